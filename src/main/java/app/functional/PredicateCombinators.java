/*
 * Central logic for the serializable predicate nodes. A call such as p.and(q) goes to andDelegate,
 * which calls p.andSerial(q); that calls andOf, and buildAnd picks the node to create. The test
 * helpers evaluate the stored operands with Java's short-circuit operators, so an operand may be
 * skipped entirely.
 */
package app.functional;

import java.util.function.Predicate;

public final class PredicateCombinators<T> {
    public static SerializablePredicate andOf(SerializablePredicate first, Predicate second) {
        // When a node passes itself as first, the result is never null.
        return buildAnd(first, second);
    }

    public static Predicate andDelegate(SerializablePredicate first, Predicate second){
        return first.andSerial(second);
    }

    public static SerializablePredicate negateOf(SerializablePredicate first) {
        // Wraps unconditionally, so negating a NegatedPredicate nests a second layer.
        return new NegatedPredicate(first);
    }

    public static Predicate negateDelegate(SerializablePredicate first){
        return first.negateSerial();
    }

    public static SerializablePredicate orOf(SerializablePredicate first, Predicate second) {
        return buildOr(first, second);
    }

    public static Predicate orDelegate(SerializablePredicate first, Predicate second){
        return first.orSerial(second);
    }

    public static boolean testNegated(SerializablePredicate predicate, Object obj){
        return !predicate.test(obj);
    }

    public static  boolean testAnd(Predicate first, Predicate second, Object obj){
        // If first.test(obj) is false, second is never called, so any side effects in second are
        // skipped.
        return first.test(obj) && second.test(obj);
    }

    public static boolean testOr(Predicate first, Predicate second, Object obj){
        return first.test(obj) || second.test(obj);
    }

    // A null operand is skipped; returns null when both are null.
    public static <DATATYPE> SerializablePredicate<DATATYPE> buildAnd(Predicate<? super DATATYPE> first,
                                                                      Predicate<? super DATATYPE> second) {
        // Example: buildAnd(p, null) gives WrappedPredicate(p), whose test returns exactly
        // p.test(obj); buildAnd(p, q) gives AndPredicate(p, q).
        if (first != null) {
            if (second != null) {
                return new AndPredicate(first, second);
            } 
            else {
                return new WrappedPredicate(first);
            }
        } 
        else {
            if (second != null) {
                return new WrappedPredicate(second);
            } else {
                return null;
            }
        }
    }

    // A null operand is skipped; returns null when both are null.
    public static <DATATYPE> SerializablePredicate<DATATYPE> buildOr(Predicate<? super DATATYPE> first,
                                                                      Predicate<? super DATATYPE> second) {
        // Mirrors buildAnd; only the node built for two operands differs, OrPredicate instead of
        // AndPredicate.
        if (first != null) {
            if (second != null) {
                return new OrPredicate(first, second);
            } 
            else {
                return new WrappedPredicate(first);
            }
        } 
        else {
            if (second != null) {
                return new WrappedPredicate(second);
            } else {
                return null;
            }
        }
    }
}

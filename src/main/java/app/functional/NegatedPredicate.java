/*
 * Serializable predicate that inverts the result of the one it wraps. Its and, or and negate go
 * through PredicateCombinators to build further serializable nodes, so negating this again adds a
 * second NegatedPredicate layer around it rather than unwrapping back to the inner predicate.
 */
package app.functional;

import java.io.Serializable;
import java.util.function.Predicate;

public final class NegatedPredicate implements SerializablePredicate, Serializable {
    public final SerializablePredicate predicate;

    public NegatedPredicate(SerializablePredicate predicate) {
        this.predicate = predicate;
    }

    @Override
    public SerializablePredicate andSerial(Predicate predicateIn) {
        return PredicateCombinators.andOf(this, predicateIn);
    }

    @Override
    public Predicate and(Predicate predicateIn) {
        return PredicateCombinators.andDelegate(this, predicateIn);
    }

    @Override
    public SerializablePredicate negateSerial() {
        return PredicateCombinators.negateOf(this);
    }

    @Override
    public Predicate negate() {
        return PredicateCombinators.negateDelegate(this);
    }

    @Override
    public SerializablePredicate orSerial(Predicate predicateIn) {
        return PredicateCombinators.orOf(this, predicateIn);
    }

    @Override
    public Predicate or(Predicate predicateIn) {
        return PredicateCombinators.orDelegate(this, predicateIn);
    }

    @Override
    public final boolean test(Object obj) {
        return PredicateCombinators.testNegated(predicate, obj);
    }

}

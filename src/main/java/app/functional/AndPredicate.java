/*
 * Serializable logical AND of two predicates. The standard and, or and negate are routed through
 * the matching Serial methods via PredicateCombinators, so chaining off this object returns
 * serializable nodes such as AndPredicate, OrPredicate or NegatedPredicate instead of plain
 * lambdas.
 */
package app.functional;

import java.io.Serializable;
import java.util.function.Predicate;

public final class AndPredicate implements SerializablePredicate, Serializable {
    public final Predicate first;
    public final Predicate second;

    public AndPredicate(Predicate first, Predicate second) {
        this.first = first;
        this.second = second;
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
        return PredicateCombinators.testAnd(first, second, obj);
    }
}

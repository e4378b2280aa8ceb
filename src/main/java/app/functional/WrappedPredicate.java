/*
 * Serializable node that holds one predicate and tests exactly as it does; buildAnd and buildOr
 * return it when only one operand is non-null. Its and, or and negate forward through
 * PredicateCombinators, so combining it yields further serializable nodes.
 */
package app.functional;

import java.io.Serializable;
import java.util.function.Predicate;

public final class WrappedPredicate implements SerializablePredicate, Serializable {
    public final Predicate predicate;

    public WrappedPredicate(Predicate predicate) {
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
        return predicate.test(obj);
    }
}

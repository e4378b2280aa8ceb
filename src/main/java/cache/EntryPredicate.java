/*
 * Serves as the eviction test that an EvictingMap installs on its backing map. Each test call asks
 * that map, through shouldEvict, whether it now holds more entries than its max size. The and, or
 * and negate methods pass composition on to PredicateCombinators, and the Serial variants return a
 * SerializablePredicate.
 */
package cache;

import app.functional.PredicateCombinators;
import app.functional.SerializablePredicate;

import java.io.Serializable;
import java.util.Map;
import java.util.function.Predicate;

/**
 * Serializable predicate used for the {@link EvictingMap}.
 */
public final class EntryPredicate
    implements SerializablePredicate, Serializable
{
    /**
     * The EvictingMap constructor passes itself in here, so the map and this predicate refer to
     * each other.
     */
    public final EvictingMap cache;

    public EntryPredicate( EvictingMap cache )
    {
        this.cache = cache;
    }

    @Override
    public SerializablePredicate andSerial( Predicate other )
    {
        return PredicateCombinators.andOf( this, other );
    }

    @Override
    public Predicate and( Predicate other )
    {
        return PredicateCombinators.andDelegate( this, other );
    }

    @Override
    public SerializablePredicate negateSerial()
    {
        return PredicateCombinators.negateOf( this );
    }

    @Override
    public Predicate negate()
    {
        return PredicateCombinators.negateDelegate( this );
    }

    @Override
    public SerializablePredicate orSerial( Predicate other )
    {
        return PredicateCombinators.orOf( this, other );
    }

    @Override
    public Predicate or( Predicate other )
    {
        return PredicateCombinators.orDelegate( this, other );
    }

    /**
     * Test the entry by the {@link EvictingMap}.
     */
    @Override
    public final boolean test( Object t )
    {
        // Any argument that is not a Map.Entry throws ClassCastException. A true result has
        // already run onEvict.
        return EvictingMap.shouldEvict( cache, (Map.Entry)t );
    }
}

package cache;

import app.functional.SerializablePredicate;

import com.helger.commons.hashcode.HashCodeGenerator;

import java.util.Map;
import java.util.function.Predicate;

import com.helger.commons.collection.impl.CommonsLinkedHashMap;

/**
 * Map which evicts the least recently used elements when the maximal number of elements in the map is
 * exceeded. The map also uses soft references to contents so elements will be evicted if the garbage
 * collector has claimed the elements.
 * 
 * Internally this map makes use of {@link CommonsLinkedHashMap#removeEldestEntry(java.util.Map.Entry)}.
 * 
 * The map is equal only to maps of the same class with the same content and the same max size.
 */
public class EvictingMap<K, V>
    extends SoftValueMap<K, V>
{
    /**
     * Internal access ordered map which asks a predicate whether its eldest entry is to be removed.
     */
    private static class BackingMap<K, V>
        extends CommonsLinkedHashMap<K, SoftValueMap.SoftValue<K, V>>
    {
        /**
         * Predicate deciding if the eldest element is removed from the map.
         */
        private SerializablePredicate<? super Map.Entry<K, V>> predicate;

        /**
         * Initializes the internal access ordered map.
         * 
         * @param size The initial capacity of the map.
         */
        public BackingMap( int size )
        {
            // Access ordered, so the eldest entry is the least recently used. size is only the
            // initial capacity here; the limit is enforced through the predicate.
            super( size, 0.75f, true );
        }

        /**
         * After insertion of an entry the predicate is asked if the eldest entry is to be removed.
         * 
         * @return If the predicate accepted the eldest entry for removal.
         */
        @Override
        protected final boolean removeEldestEntry( Map.Entry<K, SoftValueMap.SoftValue<K, V>> eldest )
        {
            // The eldest value may already be collected. In that case the predicate receives an
            // entry with a null value.
            V eldestValue = eldest.getValue().get();
            KeyValueEntry<K, V> eldestEntry = new KeyValueEntry<K, V>( eldest.getKey(), eldestValue );
            // predicate is assigned by the EvictingMap constructor right after this map is
            // created. Before that, a call here would fail on null.
            return ((Predicate)predicate).test( eldestEntry );
        }

        @Override
        public boolean equals( Object o )
        {
            if ( o == this )
            {
                return true;
            }
            // Only the exact same class is equal, so equality stays symmetric.
            if ( o == null || !getClass().equals( o.getClass() ) )
            {
                return false;
            }
            return super.equals( o );
        }

        @Override
        public int hashCode()
        {
            return super.hashCode();
        }

    }

    /**
     * The max size of the map.
     */
    private final int maxSize;

    /**
     * Creates a new eviction map with a max size.
     * 
     * @param size The maximal size of the map.
     */
    public EvictingMap( int size )
    {
        // this cannot be passed while calling super, so the predicate is wired on the next line.
        super( new BackingMap<K, V>( size ) );
        this.maxSize = size;
        ((BackingMap)map).predicate = new EntryPredicate( this );
    }

    /**
     * Tests if the entry should be deleted from the map.
     * 
     * @param evictingMap The context map.
     * @param eldest The eldest element.
     * @return If the element is to be evicted.
     */
    public static boolean shouldEvict( EvictingMap<?, ?> evictingMap, Map.Entry<?, ?> eldest )
    {
        // This static entry point is the path EntryPredicate uses to reach the private size check.
        return evictingMap.evictIfOver( eldest );
    }

    /**
     * Test the size of the map against the maximal size. If the size is exceeded, the method returns
     * {@code true} and the eldest element will be deleted by the {@link CommonsLinkedHashMap}.
     * 
     * @see CommonsLinkedHashMap#removeEldestEntry(java.util.Map.Entry)
     */
    private boolean evictIfOver( Map.Entry<?, ?> eldest )
    {
        // size() purges collected entries first, so entries whose values are already queued do not
        // count toward the limit.
        int size = size();
        if ( size <= maxSize )
        {
            return false;
        }
        // Called before the backing map removes eldest. For example, with maxSize 2 and a third
        // entry inserted, size is 3 here.
        onEvict( size, (Map.Entry<K, V>)eldest );
        return true;
    }

    /**
     * Tests if the object is equal and has the same max size.
     * 
     * @return The object is equal to this map.
     */
    @Override
    public boolean equals( Object o )
    {
        if ( o == this )
        {
            return true;
        }
        // super.equals already requires the exact same class, so the cast below holds.
        if ( !super.equals( o ) )
        {
            return false;
        }
        EvictingMap<?, ?> test = (EvictingMap<?, ?>)o;
        return maxSize == test.maxSize;
    }

    /**
     * Called when the eldest entry is evicted because the max size is exceeded. Can be overridden by sub
     * classes.
     * 
     * @param size The size of the current map.
     * @param eldest The eldest entry.
     */
    protected void onEvict( int size, Map.Entry<K, V> eldest )
    {
        // Do nothing
    }

    @Override
    public int hashCode()
    {
        // maxSize is included to match equals.
        return
                HashCodeGenerator.getDerived( super.hashCode() )
            .append( maxSize )
            .getHashCode();
    }

    /**
     * A new map with the same max size, holding the values of this one that are still reachable.
     */
    @Override
    public EvictingMap<K, V> getClone()
    {
        EvictingMap<K, V> ret = new EvictingMap<K, V>( maxSize );
        ret.putAll( this );
        return ret;
    }
}

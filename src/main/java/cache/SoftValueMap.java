package cache;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;
import java.util.AbstractMap;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import com.helger.commons.lang.GenericReflection;

import com.helger.commons.ValueEnforcer;

import com.helger.commons.collection.CollectionHelper;
import com.helger.commons.collection.impl.ICommonsMap;
import com.helger.commons.collection.impl.ICommonsOrderedMap;

/**
 * A soft values map implementation, built on a provided source map which is intended to be a regular
 * {@link Map}.
 * 
 * The values of the entries are stored in {@linkplain SoftReference references} and can be collected by the
 * garbage collector. Entries whose values were collected are removed from the source map.
 * 
 * Thread safety depends on the source map.
 * 
 * @see #onKeyCollected(Object)
 */
public abstract class SoftValueMap<K, V>
    extends AbstractMap<K, V>
    implements ICommonsMap<K, V>
{
    /**
     * Soft reference to a value which also keeps the key of the entry it belongs to.
     */
    protected static final class SoftValue<K, V>
        extends SoftReference<V>
    {
        /**
         * The key of the entry this value belongs to.
         */
        private final K key;

        /**
         * Creates a new soft value for the submitted data.
         * 
         * @param key The key this value is mapped to.
         * @param value The value hold by reference.
         * @param queue The reference queue the collected values are enqueued in.
         */
        private SoftValue( K key, V value, ReferenceQueue<? super V> queue )
        {
            // Registering with the queue makes this reference appear in the queue once the value
            // is collected. expungeStaleEntries depends on that.
            super( value, queue );

            // The key is kept so that a reference taken from the queue can be traced back to its
            // entry in the source map.
            this.key = key;
        }
    }

    /**
     * The queue managing the collection of entries.
     */
    private final ReferenceQueue<V> queue;

    /**
     * The source map used to store the data. The values of the map must be {@link SoftValue} instances
     * to make it possible to link key and reference.
     */
    protected final Map<K, SoftValue<K, V>> map;

    /**
     * Creates a new soft values map based on the submitted source map.
     * 
     * @param srcMap An externally provided map.
     */
    public SoftValueMap( Map<K, SoftValue<K, V>> srcMap )
    {
        // Each map has its own queue. Every SoftValue stored in this map must be registered with
        // it.
        this.queue = new ReferenceQueue<V>();
        this.map = ValueEnforcer.notNull( srcMap, "SrcMap" );
    }

    /**
     * Clears the collected entries from the source data map.
     */
    private void expungeStaleEntries()
    {
        SoftValue<K, V> value;
        // poll() does not block, so the loop ends as soon as no cleared references are pending.
        // Only SoftValue instances are registered with this queue, so the cast holds.
        while ( ( value = ((SoftValue)GenericReflection.uncheckedCast( queue.poll() )) ) != null )
        {
            map.remove( value.key );
        }
    }

    @Override
    public ICommonsOrderedMap<K, V> getSortedByKey( Comparator<? super K> comparator )
    {
        return CollectionHelper.getSortedByKey( this, comparator );
    }

    /**
     * Removes all entries from this internal map.
     */
    @Override
    public void clear()
    {
        // Drains references that are already queued, so they are not applied later to entries
        // added after the clear.
        expungeStaleEntries();
        map.clear();
    }

    /**
     * Called when {@link #get(Object)} finds that the value of an entry was collected by the garbage
     * collector and removes the entry. This method can be overridden by sub classes.
     * 
     * @param key The key of the collected value.
     */
    protected void onKeyCollected( K key )
    {
        // Do nothing
    }

    /**
     * Returns an entry set based on a wrapped source set. The returned object will be kept in sync with
     * the source.
     * 
     * @return An entry set based on the source set.
     */
    @Override
    public Set<Map.Entry<K, V>> entrySet()
    {
        // Builds a new view on each call. It works directly on the source entry set, so changes
        // show through in both directions.
        return new SoftEntrySet<K, V>( map.entrySet(), queue );
    }

    /**
     * Tests if the object is equal to this map.
     * 
     * @param o The testee.
     * @return True of the content of the maps is equal and of the same type.
     */
    @Override
    public boolean equals( Object o )
    {
        if ( o == this )
        {
            return true;
        }
        // Requiring the exact same class keeps equality symmetric between subclasses with
        // different rules.
        if ( o == null || !getClass().equals( o.getClass() ) )
        {
            // Symmetric test not possible
            return false;
        }
        // AbstractMap compares the entries, using the values read from the references.
        return super.equals( o );
    }

    /**
     * Returns the value mapped to the key.
     * 
     * @param key The key of the element.
     * @return The found element, or {@code null} if not present.
     */
    @Override
    public V get( Object key )
    {
        // get does not drain the queue. It detects a collected value directly through the
        // reference.
        SoftValue<K, V> ref = map.get( key );
        V value = null;
        if ( ref != null )
        {
            value = ref.get();
            if ( value == null )
            {
                // The callback runs only if this call removed the entry, so each collected entry
                // is reported at most once here.
                if ( map.remove( key ) != null )
                {
                    onKeyCollected( GenericReflection.uncheckedCast( key ) );
                }
            }
        }
        // Returns null both for an absent key and for a collected value.
        return value;
    }

    /**
     * Returns the hash code of this map.
     */
    @Override
    public int hashCode()
    {
        // Kept together with equals. The hash stays the AbstractMap sum of the entry hashes.
        return super.hashCode();
    }

    /**
     * Inserts the data in the map.
     * 
     * @param key The key of the element.
     * @param value The value of the element.
     * @return The previous element with this key.
     */
    @Override
    public V put( K key, V value )
    {
        // Stale entries are purged before inserting, so the source map does not keep growing with
        // dead references.
        expungeStaleEntries();

        // Each put creates a new reference registered with this map's queue. The key is held both
        // by the source map and by the reference.
        SoftValue<K, V> ref = map.put( key, new SoftValue<K, V>( key, value, queue ) );
        // The previous value may already have been collected. In that case null is returned, just
        // as for a new key.
        return ( ref != null ) ? ref.get() : null;
    }

    /**
     * Removes the data from the map.
     * 
     * @param key The key of the element.
     * @return The previous element with this key.
     */
    @Override
    public V remove( Object key )
    {
        expungeStaleEntries();

        SoftValue<K, V> ref = map.remove( key );
        // As in put, a collected previous value is reported as null.
        return ( ref == null ) ? null : ref.get();
    }

    /**
     * Returns the size of the map.
     * 
     * @return The size of the map.
     */
    @Override
    public int size()
    {
        // Purges first, so references already queued are not counted. Values that are cleared but
        // not yet queued still count.
        expungeStaleEntries();
        return map.size();
    }

    /**
     * Entry of the source map which holds its value in a {@link SoftValue}.
     */
    private static class SoftEntry<K, V>
        implements Map.Entry<K, SoftValue<K, V>>
    {
        /**
         * The key of the entry.
         */
        private final K key;

        /**
         * The value of the entry.
         */
        private SoftValue<K, V> value;

        /**
         * The raw value is wrapped in a SoftValue tied to the given queue, so entries added
         * through the entry set are purged like those added by put.
         */
        public SoftEntry( K key, V value, ReferenceQueue<V> queue )
        {
            this.key = key;
            this.value = new SoftValue<K, V>( key, value, queue );
        }

        @Override
        public K getKey()
        {
            return this.key;
        }

        @Override
        public final SoftValue<K, V> getValue()
        {
            return this.value;
        }

        @Override
        public final SoftValue<K, V> setValue( SoftValue<K, V> newValue )
        {
            SoftValue<K, V> old = this.value;
            this.value = newValue;
            return old;
        }
    }

    /**
     * Entry set view which wraps the soft values of the source set into {@link Map.Entry} instances with
     * raw values.
     * 
     * @param <K> The type of the key.
     * @param <V> The type of the raw value.
     */
    private static final class SoftEntrySet<K, V>
        implements Set<Map.Entry<K, V>>
    {
        /**
         * Iterator over a soft map key-entry set. Converts soft values into raw values.
         * 
         * @param <K> The key type.
         * @param <V> The raw value type.
         */
        private static final class EntryIterator<K, V>
            implements Iterator<Map.Entry<K, V>>
        {
            /**
             * The wrapped iterator.
             */
            private final Iterator<Map.Entry<K, SoftValue<K, V>>> it;

            /**
             * Creates a new converting iterator.
             * 
             * @param it The wrapped iterator.
             */
            private EntryIterator( Iterator<Map.Entry<K, SoftValue<K, V>>> it )
            {
                this.it = it;
            }

            /**
             * Returns the next entry with its raw value.
             * 
             * @return The next {@link KeyValueEntry}.
             */
            @Override
            public Map.Entry<K, V> next()
            {
                Map.Entry<K, SoftValue<K, V>> next = this.it.next();
                // The value is null if it was collected. The returned entry is a detached copy, so
                // setValue on it does not change the map.
                return new KeyValueEntry<K, V>( next.getKey(), next.getValue().get() );
            }

            @Override
            public boolean hasNext()
            {
                return this.it.hasNext();
            }

            @Override
            public void remove()
            {
                this.it.remove();
            }
        }

        /**
         * The set of all internal entries.
         */
        private final Set<Map.Entry<K, SoftValue<K, V>>> entries;

        /**
         * The reference queue of the submitted map.
         */
        private final ReferenceQueue<V> queue;

        private SoftEntrySet( Set<Map.Entry<K, SoftValue<K, V>>> entries, ReferenceQueue<V> queue )
        {
            this.entries = entries;
            this.queue = queue;
        }

        /**
         * The provided element is used to create a soft entry. This method may overwrite existing content.
         * 
         * @return If the operation is supported and the content has changed.
         */
        @Override
        public boolean add( Map.Entry<K, V> e )
        {
            // The result and any overwrite follow the add behaviour of the source entry set.
            return entries.add( new SoftEntry<K, V>( e.getKey(), e.getValue(), queue ) );
        }

        /**
         * @see #add(java.util.Map.Entry)
         */
        @Override
        public boolean addAll( Collection<? extends Map.Entry<K, V>> c )
        {
            boolean result = false;
            for ( Map.Entry<K, V> entry : c )
            {
                if ( add( entry ) )
                {
                    result = true;
                }
            }
            return result;
        }

        /**
         * Clears the internal entry set.
         */
        @Override
        public void clear()
        {
            entries.clear();
        }

        /**
         * Tests if the submitted test element is a {@link Map.Entry} and tests if the contained element is
         * managed by this set.
         * 
         * @return If the test element is in the set.
         */
        @Override
        public boolean contains( Object o )
        {
            if ( !( o instanceof Map.Entry ) )
            {
                // Cannot be managed...
                return false;
            }

            Map.Entry<?, ?> entry = (Map.Entry<?, ?>)GenericReflection.uncheckedCast( o );
            // The stored entries are compared by key and by the raw value read from their
            // references.
            return findEntry( entry ) != null;
        }

        /**
         * Finds the source entry with the same key and raw value as the given entry.
         */
        private Map.Entry<K, SoftValue<K, V>> findEntry( Map.Entry<?, ?> entry )
        {
            for ( Map.Entry<K, SoftValue<K, V>> e : entries )
            {
                if ( Objects.equals( e.getKey(), entry.getKey() )
                    && Objects.equals( e.getValue().get(), entry.getValue() ) )
                {
                    return e;
                }
            }
            return null;
        }

        /**
         * @see #contains(Object)
         */
        @Override
        public boolean containsAll( Collection<?> c )
        {
            for ( Object o : c )
            {
                if ( !contains( o ) )
                {
                    return false;
                }
            }
            return true;
        }

        @Override
        public boolean isEmpty()
        {
            return this.entries.isEmpty();
        }

        /**
         * Creates an entry iterator based on the source set's iterator. Does also convert all values to raw
         * values instead of soft values.
         * 
         * @return An entry iterator with raw values.
         */
        @Override
        public Iterator<Map.Entry<K, V>> iterator()
        {
            Iterator<Map.Entry<K, SoftValue<K, V>>> it = this.entries.iterator();
            return new EntryIterator<K, V>( it );
        }

        /**
         * Tries to remove an entry from the source set.
         * 
         * @param o The entry object to delete.
         * @return If the entry did exist.
         */
        @Override
        public boolean remove( Object o )
        {
            if ( !( o instanceof Map.Entry ) )
            {
                // Cannot be managed...
                return false;
            }

            Map.Entry<?, ?> entry = (Map.Entry<?, ?>)GenericReflection.uncheckedCast( o );
            Map.Entry<K, SoftValue<K, V>> found = findEntry( entry );
            return found != null && entries.remove( found );
        }

        /**
         * @see #remove(Object)
         */
        @Override
        public boolean removeAll( Collection<?> c )
        {
            boolean result = false;
            for ( Object e : c )
            {
                if ( remove( e ) )
                {
                    result = true;
                }
            }
            return result;
        }

        /**
         * Not supported by this entry set.
         */
        @Override
        public boolean retainAll( Collection<?> c )
        {
            // Rejected explicitly rather than left to a default implementation.
            throw new UnsupportedOperationException();
        }

        /**
         * @see java.util.Set#size()
         */
        @Override
        public int size()
        {
            return this.entries.size();
        }

        /**
         * @see java.util.Set#toArray()
         */
        @Override
        public Object[] toArray()
        {
            // An empty array forces a new one of exactly size() elements.
            return toArray( new KeyValueEntry[0] );
        }

        /**
         * @see java.util.Set#toArray(T[])
         */
        @Override
        public <T> T[] toArray( T[] array )
        {
            // The given array is reused only if it is a KeyValueEntry array that is large enough.
            // Otherwise a new array of size() is made. For example, with size 3 and an array of
            // length 5, the first 3 slots are filled and slots 3 and 4 keep their old contents.
            KeyValueEntry[] entries =
                ((KeyValueEntry[])(((array instanceof KeyValueEntry[]) && (array.length >= size())) ? GenericReflection.uncheckedCast( array ) :
                               GenericReflection.uncheckedCast( new KeyValueEntry[size()] )));
            // The source entries are copied once. Each value is read from its reference now and
            // may be null.
            Object[] srcEntries = this.entries.toArray();
            for ( int i = 0; i < srcEntries.length; i++ )
            {
                Map.Entry<K, SoftValue<K, V>> src = (Map.Entry<K, SoftValue<K, V>>)GenericReflection.uncheckedCast( srcEntries[i] );
                entries[i] = new KeyValueEntry<K, V>( src.getKey(), src.getValue().get() );
            }
            return (T[])GenericReflection.uncheckedCast( entries );
        }

    }
}

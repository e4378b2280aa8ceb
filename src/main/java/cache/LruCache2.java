package cache;

import com.helger.commons.annotation.UseDirectEqualsAndHashCode;

import com.helger.commons.equals.EqualsHelper;

import com.helger.commons.hashcode.HashCodeGenerator;

import java.util.Map;

import com.helger.commons.collection.impl.CommonsLinkedHashMap;
import com.helger.commons.string.ToStringGenerator;

/**
 * Limited size access ordered map. Whenever the map's maximum size is exceeded on creation of a new
 * entry, the least recently used entry in the map is removed.
 */
@UseDirectEqualsAndHashCode
public class LruCache2<KEYTYPE, VALUETYPE>
    extends CommonsLinkedHashMap<KEYTYPE, VALUETYPE>
{
    /**
     * The maximum number of entries managed in this map.
     */
    private final int maxSize;

    /**
     * Creates a new LRU Map.
     *
     * @param size The maximal number of elements in this map.
     */
    public LruCache2( int size )
    {
        // Access ordered with the default load factor
        super( size, 0.75f, true );
        // size is both the initial capacity and the limit. Access ordering makes reads move an
        // entry to the end, so the eldest entry is the least recently used one.
        maxSize = size;
    }

    /**
     * Service method called when an element gets evicted. Can be overridden by sub classes.
     * 
     * @param size The number of entries.
     * @param eldest The removed entry.
     */
    protected void onEldestRemoved( int size, Map.Entry<KEYTYPE, VALUETYPE> eldest )
    {
        // Do nothing
    }

    /**
     * Tests if the max size setting and the entries are the same as of the test element.
     * 
     * @return If the object is equal to this map.
     */
    @Override
    public boolean equals( Object o )
    {
        if ( o == this )
        {
            return true;
        }
        if ( o == null || !getClass().equals( o.getClass() ) )
        {
            // Symmetric test not possible
            return false;
        }
        LruCache2<?, ?> test = (LruCache2<?, ?>)o;
        // maxSize is part of equality, so two caches with the same entries but different limits
        // are not equal.
        return EqualsHelper.equals( maxSize, test.maxSize ) && entrySet().equals( test.entrySet() );
    }

    /**
     * Calculates the hash code based on the max size and the elements.
     * 
     * @return The hash code of this map.
     */
    @Override
    public int hashCode()
    {
        // maxSize is included to match equals.
        HashCodeGenerator builder = new HashCodeGenerator( this ).append( maxSize );
        // Entry hashes are summed so the result does not depend on access order.
        int entriesHash = 0;
        for ( Map.Entry<KEYTYPE, VALUETYPE> e : this.entrySet() )
        {
            entriesHash += e.hashCode();
        }
        return builder.append( entriesHash ).getHashCode();
    }

    /**
     * Returns {@code true} if this {@code Map} should remove its eldest entry, which is the case when the
     * map holds more than the maximal number of entries.
     * 
     * @param eldest the least recently accessed entry in this map.
     * @return {@code true} if the eldest entry should be removed.
     */
    @Override
    protected final boolean removeEldestEntry( Map.Entry<KEYTYPE, VALUETYPE> eldest )
    {
        // This runs after an insertion, so size is already one over the limit when eviction is
        // due. For example, with maxSize 2, a third put gives size 3, the eldest entry is removed
        // and size is back to 2.
        int size = size();
        if ( size <= maxSize )
        {
            return false;
        }
        // The hook runs before removal, so eldest is still counted in size.
        onEldestRemoved( size, eldest );
        return true;
    }

    /**
     * Prints the max size setting and the data of the underlying map.
     * 
     * @return The string representation of this map.
     */
    @Override
    public String toString()
    {
        return new ToStringGenerator( this ).append( "maxSize", maxSize ).append( "map", super.toString() ).getToString();
    }
}

package cache;

import com.helger.commons.equals.EqualsHelper;

import com.helger.commons.hashcode.HashCodeGenerator;

import java.util.Map;

import com.helger.commons.string.ToStringGenerator;

/**
 * Given on key and a value. Provides access to the data and supports the {@link #equals(Object)} and
 * {@link #hashCode()} methods to make it possible having entry based set structures.
 * 
 * @see #getKey()
 * @see #getValue()
 */
public class KeyValueEntry<KEYTYPE, VALUETYPE>
    implements Map.Entry<KEYTYPE, VALUETYPE>
{
    /**
     * The key of this entry.
     */
    private final KEYTYPE key;

    /**
     * The value stored in this element. Changeable by setting a new value.
     */
    private VALUETYPE value;

    /**
     * Creates a new entry, which holds a complete information on the pair of key and value.
     * 
     * @param key The key of that entry.
     * @param value The value to hold.
     */
    public KeyValueEntry( KEYTYPE key, VALUETYPE value )
    {
        this.key = key;
        this.value = value;
    }

    /**
     * Tests if the {@link #getKey()} as well as {@link #getValue()} equals to the test instance.
     */
    @Override
    public boolean equals( Object object )
    {
        if ( object == this )
        {
            return true;
        }
        // Requires the exact same class, so this entry never equals another Map.Entry
        // implementation, even one with the same key and value.
        if ( object == null || !this.getClass().equals( object.getClass() ) )
        {
            return false;
        }
        KeyValueEntry<?, ?> test = (KeyValueEntry<?, ?>)object;
        return EqualsHelper.equals( key, test.key ) && EqualsHelper.equals( value, test.value );
    }

    @Override
    public KEYTYPE getKey()
    {
        return this.key;
    }

    @Override
    public VALUETYPE getValue()
    {
        return this.value;
    }

    /**
     * The hash code includes the key and the value using the helper.
     */
    @Override
    public int hashCode()
    {
        // The hash covers the same key and value that equals compares, so equal entries hash
        // alike.
        return new HashCodeGenerator( this ).append( key ).append( value ).getHashCode();
    }

    /**
     * Replaces the value of the entry and returns the old value. Synchronization is not provided here.
     * 
     * @see Map.Entry#setValue(java.lang.Object)
     */
    @Override
    public VALUETYPE setValue( VALUETYPE newValue )
    {
        // This changes only this object. No map is written through.
        VALUETYPE old = this.value;
        this.value = newValue;
        return old;
    }

    /**
     * Returns a string representation of the element.
     */
    @Override
    public String toString()
    {
        return new ToStringGenerator( this ).append( "key", key ).append( "value", value ).getToString();
    }
}

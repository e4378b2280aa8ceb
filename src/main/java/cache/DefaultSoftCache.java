package cache;

import com.helger.commons.collection.impl.CommonsHashMap;

/**
 * The default soft cache implementation based on the {@link CommonsHashMap} class.
 * 
 * @see SoftValueMap
 * @see CommonsHashMap
 */
public class DefaultSoftCache<K, V>
    extends SoftValueMap<K, V>
{
    public DefaultSoftCache()
    {
        // The source map holds SoftValue instances, and all reference handling comes from
        // SoftValueMap.
        super( new CommonsHashMap<K, SoftValue<K, V>>() );
    }

    /**
     * A new cache holding the values of this one that are still reachable.
     */
    @Override
    public DefaultSoftCache<K, V> getClone()
    {
        DefaultSoftCache<K, V> ret = new DefaultSoftCache<K, V>();
        ret.putAll( this );
        return ret;
    }
}

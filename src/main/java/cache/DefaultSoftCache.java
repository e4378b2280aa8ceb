package cache;

import maps.BasicMap;

/**
 * The default soft cache implementation based on the {@link BasicMap} class.
 * 
 * @see SoftValueMap
 * @see BasicMap
 */
public class DefaultSoftCache<K, V>
    extends SoftValueMap<K, V>
{
    public DefaultSoftCache()
    {
        // The source map holds SoftValue instances, and all reference handling comes from
        // SoftValueMap.
        super( new BasicMap<K, SoftValue<K, V>>() );
    }
}

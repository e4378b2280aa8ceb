/*
 * Caches a list of classes per triple of data, resource and transcode classes, and lookups reuse
 * one key object instead of allocating a new one. get() returns null for a triple that was never
 * put.
 */
package app.registry;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import androidx.collection.ArrayMap;
import com.bumptech.glide.util.MultiClassKey;

public class AssignableClassesCache {
    private final AtomicReference<MultiClassKey> reusableKey = new AtomicReference<>();
    private final ArrayMap<MultiClassKey, List<Class<?>>> cache = new ArrayMap<>();

    public List<Class<?>> get(
            Class<?> dataClass, Class<?> registeredResourceClass, Class<?> transcodeClass) {
        // Taking the key out makes it exclusive to this call; a concurrent caller finds null and
        // allocates its own.
        MultiClassKey key = reusableKey.getAndSet(null);
        if (key == null) {
            key = new MultiClassKey(dataClass, registeredResourceClass, transcodeClass);
        } else {
            key.set(dataClass, registeredResourceClass, transcodeClass);
        }

        List<Class<?>> legacyClasses;
        synchronized (cache) {
            legacyClasses = cache.get(key);
        }

        // Given back only after the lookup, so the next call can change it.
        reusableKey.set(key);
        return legacyClasses;
    }

    public void put(
            Class<?> dataClass,
            Class<?> registeredResourceClass,
            Class<?> transcodeClass,
            List<Class<?>> legacyClasses) {
        synchronized (cache) {
            // Stores a fresh key, since later lookups change the reusable one.
            cache.put(
                    new MultiClassKey(dataClass, registeredResourceClass, transcodeClass), legacyClasses);
        }
    }
}

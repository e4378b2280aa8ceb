/*
 * Caches a LoadPath per triple of data, resource and transcode classes, remembering both found
 * paths and the absence of a path. put() stores null as a shared empty sentinel, so get() returns
 * null only for a triple that was never put. isEmptyPath() tells such a remembered miss apart from
 * a real path.
 */
package app.registry;

import com.bumptech.glide.load.engine.DecodePath;
import com.bumptech.glide.load.engine.LoadPath;

import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

import app.encode.IdentityTranscoder;
import androidx.collection.ArrayMap;
import com.bumptech.glide.util.MultiClassKey;

public class LoadPathCache {
    // Cached in place of null so that a missing path is remembered as well.
    private static final LoadPath<?, ?, ?> EMPTY_PATH =
            new LoadPath<Object, Object, Object>(Object.class, Object.class, Object.class,
                    Collections.singletonList(new DecodePath<Object, Object, Object>(Object.class, Object.class, Object.class,
                            Collections.emptyList(), new IdentityTranscoder<Object>(), null)), null);
    private final ArrayMap<MultiClassKey, LoadPath<?, ?, ?>> cache = new ArrayMap<>();
    private final AtomicReference<MultiClassKey> reusableKey = new AtomicReference<>();

    /**
     * Takes the shared key if it is free and otherwise allocates one; either way the key is filled
     * with the requested triple.
     */
    private MultiClassKey obtainKey(Class<?> dataClass, Class<?> resourceClass, Class<?> transcodeClass) {
        MultiClassKey key = reusableKey.getAndSet(null);
        if (key == null) {
            key = new MultiClassKey();
        }
        key.set(dataClass, resourceClass, transcodeClass);
        return key;
    }

    public <Data, TResource, Transcode> LoadPath<Data, TResource, Transcode> get(
            Class<Data> dataClass,
            Class<TResource> resourceClass,
            Class<Transcode> transcodeClass) {
        LoadPath<Data, TResource, Transcode> result;
        MultiClassKey key = obtainKey(dataClass, resourceClass, transcodeClass);
        synchronized (cache) {
            result = (LoadPath<Data, TResource, Transcode>) cache.get(key);
        }
        // Given back after the lookup so a later call can reuse it.
        reusableKey.set(key);
        return result;
    }

    public boolean isEmptyPath(LoadPath<?, ?, ?> path) {
        return EMPTY_PATH.equals(path);
    }

    public void put(
            Class<?> dataClass,
            Class<?> resourceClass,
            Class<?> transcodeClass,
            LoadPath<?, ?, ?> path) {
        synchronized (cache) {
            // A fresh key is stored, since the reusable one changes on every lookup.
            cache.put(new MultiClassKey(dataClass, resourceClass, transcodeClass), path != null ? path : EMPTY_PATH);
        }
    }
}

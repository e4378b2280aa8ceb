/*
 * Stores ResourceDecoder entries in named buckets and answers which decoders and resource classes
 * fit a given data class and resource class. The keys list fixes the bucket order: lookups walk it
 * in order and each bucket in registration order, so earlier buckets come first in the returned
 * lists. setKeyOrder rearranges that order without touching the entries. Every public method
 * synchronizes on the registry.
 */
package app.registry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.bumptech.glide.load.ResourceDecoder;

public class CoderRegistry {
    private final List<String> keys = new ArrayList<>();
    private final Map<String, List<CoderEntry<?, ?>>> entriesByKey = new HashMap();

    /**
     * A key seen for the first time is appended to the end of the order.
     */
    private synchronized List getOrCreateEntries(String key) {
        if (!this.keys.contains(key)) {
            this.keys.add(key);
        }
        List entries = (List) this.entriesByKey.get(key);
        if (entries == null) {
            entries = new ArrayList();
            this.entriesByKey.put(key, entries);
        }
        return entries;
    }

    public synchronized <T, R> void register(String key, ResourceDecoder<T, R> coder, Class<T> dataClass, Class<R> resourceClass) {
        getOrCreateEntries(key).add(new CoderEntry<>(dataClass, resourceClass, coder));
    }

    public synchronized <T, R> List<ResourceDecoder<T, R>> getCoders(Class<T> dataClass, Class<R> resourceClass) {
        List<ResourceDecoder<T, R>> coders = new ArrayList<>();
        // Keys added only through setKeyOrder have no bucket, which is why entries can be null.
        for (String key : this.keys) {
            List entries = this.entriesByKey.get(key);
            if (entries == null) {
                continue;
            } else {
                for (CoderEntry entry : (List<CoderEntry>)(entries)) {
                    if (entry.handles(dataClass, resourceClass)) {
                        coders.add(entry.coder);
                    }
                }
            }
        }
        return coders;
    }

    public synchronized <T, R> List<Class<R>> getResourceClasses(Class<T> dataClass, Class<R> resourceClass) {
        List<Class<R>> result = new ArrayList<>();
        for (String key : this.keys) {
            List entries = this.entriesByKey.get(key);
            if (entries == null) {
                continue;
            } else {
                for (CoderEntry entry : (List<CoderEntry>)entries) {
                    // Each resource class appears once, at the position of its first matching
                    // entry.
                    if (entry.handles(dataClass, resourceClass) && !result.contains(entry.resourceClass)) {
                        result.add(entry.resourceClass);
                    }
                }
            }
        }
        return result;
    }

    /**
     * For example, keys [a, b, c] with order [c, x] become [c, x, a, b].
     */
    public synchronized void setKeyOrder(List<String> order) {
        List previousKeys = new ArrayList(this.keys);
        this.keys.clear();
        for (String key : order) {
            this.keys.add(key);
        }
        // Keys missing from the new order keep their previous relative order at the end.
        for (String key : (List<String>) previousKeys) {
            if (!order.contains(key)) {
                this.keys.add(key);
            }
        }
    }

    private static class CoderEntry<T, R> {
        final ResourceDecoder<T, R> coder;
        final Class<R> resourceClass;
        private final Class<T> dataClass;

        public CoderEntry(Class<T> dataClass, Class<R> resourceClass, ResourceDecoder<T, R> coder) {
            this.dataClass = dataClass;
            this.resourceClass = resourceClass;
            this.coder = coder;
        }

        public boolean handles(Class<?> dataClass, Class<?> resourceClass) {
            // Matches when the requested data class is the entry's data class or a subtype, and
            // the entry's resource class is the requested one or a subtype. For example, an entry
            // for (InputStream, Bitmap) answers a request for (FileInputStream, Object).
            return this.dataClass.isAssignableFrom(dataClass) && resourceClass.isAssignableFrom(this.resourceClass);
        }
    }
}

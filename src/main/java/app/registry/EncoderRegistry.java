/*
 * Keeps encoders per data class and returns the first registered encoder that can take a given
 * class.
 */
package app.registry;

import java.util.ArrayList;
import java.util.List;

import com.bumptech.glide.load.Encoder;

public class EncoderRegistry {
    private final List<EncoderEntry<?>> entries = new ArrayList();

    public synchronized <Z> void register(Class<Z> dataClass, Encoder<Z> encoder) {
        this.entries.add(new EncoderEntry<>(dataClass, encoder));
    }

    /**
     * Scans in registration order, so an encoder for Object registered first shadows later, more
     * specific ones; it returns null when none matches.
     */
    public synchronized <Z> Encoder<Z> get(Class<Z> dataClass) {
        int N = this.entries.size();
        for (int i = 0; i < N; i++) {
            EncoderEntry<?> entry = this.entries.get(i);
            if (entry.handles(dataClass)) {
                return (Encoder) entry.encoder;
            }
        }
        return null;
    }

    private static final class EncoderEntry<T> {
        private final Class<T> dataClass;
        final Encoder<T> encoder;

        EncoderEntry(Class<T> dataClass, Encoder<T> encoder) {
            this.dataClass = dataClass;
            this.encoder = encoder;
        }

        /**
         * True when the requested class is this entry's class or a subtype of it.
         */
        boolean handles(Class<?> dataClass) {
            return this.dataClass.isAssignableFrom(dataClass);
        }
    }
}

package app.cache.key;

import java.security.MessageDigest;

import com.bumptech.glide.load.Key;

/**
 * A {@link com.bumptech.glide.load.Key} that adds nothing to the digest.
 */
public final class EmptyKey implements Key {
    /**
     * One shared instance. The private constructor leaves getInstance() as the only way to get it.
     */
    private static final EmptyKey INSTANCE = new EmptyKey();

    private EmptyKey() {
    }

    public static EmptyKey getInstance() {
        return INSTANCE;
    }

    /**
     * Adds no bytes, so the digest holds only what other keys put in.
     */
    @Override
    public void updateDiskCacheKey(MessageDigest messageDigest) {
        // Do nothing.
    }

    @Override
    public String toString() {
        return "EmptySignature";
    }
}

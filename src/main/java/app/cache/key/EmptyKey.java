package app.cache.key;

import java.security.MessageDigest;

import z2.e_2;

/**
 * A {@link e_2} that adds nothing to the digest.
 */
public final class EmptyKey implements e_2 {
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
    public void a(MessageDigest messageDigest) {
        // Do nothing.
    }

    @Override
    public String toString() {
        return "EmptySignature";
    }
}

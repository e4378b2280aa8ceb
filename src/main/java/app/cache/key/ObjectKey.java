package app.cache.key;

import java.security.MessageDigest;

import v3.j_2;

import z2.e_2;

/**
 * A basic {@link e_2} that uses the string representation of the given object as
 * the key.
 */
public final class ObjectKey implements e_2 {
    private final Object object;

    public ObjectKey(Object object) {
        this.object = j_2.d(object);
    }

    @Override
    public void a(MessageDigest messageDigest) {
        // Only toString() reaches the digest, so keys that are equal by equals() digest alike only
        // if their strings also match.
        messageDigest.update(object.toString().getBytes(e_2.a));
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof ObjectKey) {
            ObjectKey other = (ObjectKey) o;
            return object.equals(other.object);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return object.hashCode();
    }

    @Override
    public String toString() {
        return "ObjectKey{" + "object=" + object + '}';
    }
}

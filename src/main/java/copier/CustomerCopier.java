/*
 * Gives callers independent deep copies of Serializable objects through a full serialization round
 * trip in an in-memory byte buffer.
 */
package copier;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Deep copies of the app's Serializable models (courses, customers, homework lists, messages,
 * child settings), so a screen can change its copy while the original stays as it was.
 */
public final class CustomerCopier {

    private CustomerCopier() {
    }

    /**
     * Writes value out with Java serialization and reads it back: nothing in the copy is shared
     * with value. Null gives null; a value holding something not Serializable throws.
     */
    @SuppressWarnings("unchecked")
    public static <T extends Serializable> T copy(T value) {
        // Null returns early here, so the error message below can always call value.getClass().
        if (value == null) {
            return null;
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // The output stream is closed before toByteArray is read, so its buffered bytes are
            // flushed into the buffer first.
            try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
                out.writeObject(value);
            }
            try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
                return (T) in.readObject();
            }
        } catch (IOException | ClassNotFoundException e) {
            // A nested field that is not Serializable surfaces as NotSerializableException, an
            // IOException, so it also ends up here.
            throw new IllegalArgumentException("Cannot copy " + value.getClass().getName(), e);
        }
    }
}

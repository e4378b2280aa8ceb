/*
 * Mutable pair of a string key and a generic value; the one-argument constructor leaves value
 * null.
 */
package app.bytes;

public class KeyValue <T> {
    public String key;
    public T value;

    public KeyValue(String key) {
        this(key, null);
    }

    public KeyValue(String key, T value) {
        this.key = key;
        this.value = value;
    }
}

/*
 * Wraps a non-null byte array as a Glide resource whose size is the array length. get returns the
 * same array every time and recycle leaves it untouched, so the caller keeps ownership of its
 * contents.
 */
package app.data;

import com.bumptech.glide.load.engine.Resource;

import com.bumptech.glide.util.Preconditions;

public class ByteArrayResource implements Resource<byte[]> {
    private final byte[] bytes;

    public ByteArrayResource(byte[] bytes) {
        this.bytes = Preconditions.checkNotNull(bytes);
    }

    @Override
    public Class<byte[]> getResourceClass() {
        return byte[].class;
    }

    @Override
    public int getSize() {
        return bytes.length;
    }

    @Override
    public byte[] get() {
        return bytes;
    }

    @Override
    public void recycle() {
        // Do nothing.
    }
}

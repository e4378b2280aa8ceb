package app.data;

import app.holder2.TypedHolder;

import app.checks.Checks;

public class ByteArrayResource implements TypedHolder<byte[]> {
    private final byte[] bytes;

    public ByteArrayResource(byte[] bytes) {
        this.bytes = Checks.checkNotNull(bytes);
    }

    @Override
    public Class<byte[]> getValueType() {
        return byte[].class;
    }

    @Override
    public int getCount() {
        return bytes.length;
    }

    @Override
    public byte[] get() {
        return bytes;
    }

    @Override
    public void invalidate() {
        // Do nothing.
    }
}

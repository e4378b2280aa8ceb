package app.data;

import app.load.Rewinder;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class ByteBufferResource implements Rewinder<ByteBuffer> {
    private final ByteBuffer buffer;

    public ByteBufferResource(ByteBuffer buffer) {
        this.buffer = buffer;
    }

    @Override
    public ByteBuffer rewind() {
        ((Buffer) buffer).position(0);
        return buffer;
    }

    @Override
    public void cleanup() {
        // no-op
    }

    public static class ByteBufferResourceFactory implements Rewinder.Factory<ByteBuffer> {

        @Override
        public Class<ByteBuffer> getDataClass() {
            return ByteBuffer.class;
        }

        @Override
        public Rewinder<ByteBuffer> build(ByteBuffer modelType) {
            return new ByteBufferResource(modelType);
        }
    }
}

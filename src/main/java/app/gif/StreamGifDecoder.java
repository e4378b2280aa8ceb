/*
 * Decodes a GIF for Glide from an InputStream by reading the whole stream into memory, wrapping
 * the bytes in a ByteBuffer and passing them to the ByteBuffer GIF decoder given at construction.
 * Glide first calls handles, which checks the animation option and then reads the header through
 * the shared parser list and array pool. The decode call then consumes the stream.
 */
package app.gif;

import android.util.Log;

import com.bumptech.glide.load.ImageHeaderParser;
import com.bumptech.glide.load.ImageHeaderParserUtils;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.ResourceDecoder;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.engine.bitmap_recycle.ArrayPool;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.load.resource.gif.GifOptions;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.List;

public class StreamGifDecoder implements ResourceDecoder<InputStream, GifDrawable> {
    private final List<ImageHeaderParser> parsers;
    private final ResourceDecoder<ByteBuffer, GifDrawable> byteBufferDecoder;
    private final ArrayPool arrayPool;


    public StreamGifDecoder(List<ImageHeaderParser> parsers, ResourceDecoder<ByteBuffer, GifDrawable> byteBufferDecoder, ArrayPool arrayPool) {
        this.parsers = parsers;
        this.byteBufferDecoder = byteBufferDecoder;
        this.arrayPool = arrayPool;
    }

    /**
     * Copies the stream into a growing byte array in 16384-byte chunks until read returns -1. For
     * example, 40000 bytes delivered in full reads arrive as 16384, 16384 and 7232, then -1. On an
     * IOException it logs a warning when that level is enabled and returns null, so callers must
     * check for null.
     */
    private static byte[] readStream(InputStream is) {
        final int bufferSize = 16384;

        ByteArrayOutputStream buffer = new ByteArrayOutputStream(bufferSize);

        try {
            byte[] data = new byte[bufferSize];
            int nRead;
            while ((nRead = is.read(data)) != -1) {
                buffer.write(data, 0, nRead);
            }

            buffer.flush();
        } catch (IOException e) {
            if (Log.isLoggable("StreamGifDecoder", Log.WARN)) {
                Log.w("StreamGifDecoder", "Error reading data from stream", e);
            }
            return null;
        }

        return buffer.toByteArray();
    }

    @Override
    public Resource<GifDrawable> decode(InputStream source, int width, int height, Options options) throws IOException {
        // A failed read yields null, which is returned in place of a resource, so the ByteBuffer
        // decoder never sees partial data.
        byte[] data = readStream(source);
        if (data == null) {
            return null;
        }
        ByteBuffer byteBuffer = ByteBuffer.wrap(data);
        return byteBufferDecoder.decode(byteBuffer, width, height, options);
    }

    /**
     * The && short-circuits: when animation is disabled the header parsers are never run on the
     * stream.
     */
    @Override
    public boolean handles(InputStream source, Options options) throws IOException {
        // Only handled when the option flag is off and the header says GIF
        return !options.get(GifOptions.DISABLE_ANIMATION)
                && ImageHeaderParserUtils.getType(this.parsers, source, arrayPool) == ImageHeaderParser.ImageType.GIF;
    }
}

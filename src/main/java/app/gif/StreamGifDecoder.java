package app.gif;

import android.util.Log;

import com.bumptech.glide.load.ImageHeaderParser;
import com.bumptech.glide.load.ImageHeaderParserUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.List;

/**
 * Reads the whole stream into memory and passes the bytes, wrapped in a ByteBuffer, to the decoder
 * given at construction.
 */
public class StreamGifDecoder implements z2.i_2<InputStream, m3.c_2> {
    private final List<ImageHeaderParser> parsers;
    private final z2.i_2<ByteBuffer, m3.c_2> byteBufferDecoder;
    private final d3.b_2 arrayPool;


    public StreamGifDecoder(List<ImageHeaderParser> parsers, z2.i_2<ByteBuffer, m3.c_2> byteBufferDecoder, d3.b_2 arrayPool) {
        this.parsers = parsers;
        this.byteBufferDecoder = byteBufferDecoder;
        this.arrayPool = arrayPool;
    }

    /**
     * Returns every byte up to end of stream, or null if any read fails. Bytes read before a
     * failure are dropped. The stream is not closed here.
     */
    private static byte[] readStream(InputStream is) {
        // 16 KiB is both the read chunk size and the starting capacity. The output grows past it
        // as needed.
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
    public c3.c_2<m3.c_2> b(InputStream source, int width, int height, z2.g_2 options) throws IOException {
        byte[] data = readStream(source);
        // A failed read gives null rather than an exception, so this decode returns null as well.
        if (data == null) {
            return null;
        }
        ByteBuffer byteBuffer = ByteBuffer.wrap(data);
        return byteBufferDecoder.b(byteBuffer, width, height, options);
    }

    @Override
    public boolean a(InputStream source, z2.g_2 options) throws IOException {
        // Only handled when the option flag is off and the header says GIF
        return !options.c(m3.i_2.b)
                && ImageHeaderParserUtils.getType(this.parsers, source, arrayPool) == ImageHeaderParser.ImageType.GIF;
    }
}

/*
 * Encodes an Android Bitmap as PNG in memory, returning the bytes or a stream over them.
 */
package app.bitmap;

import android.graphics.Bitmap;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

public final class BitmapBytes {

    public static byte[] toPngBytes(Bitmap bitmap) {
        if (bitmap == null) return null;
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // Quality 100 is ignored for lossless PNG; a false return means encoding failed, which
        // gives null.
        if (bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)) {
            return stream.toByteArray();
        }
        return null;
    }

    public static ByteArrayInputStream toPngStream(Bitmap bitmap) {
        return new ByteArrayInputStream(toPngBytes(bitmap));
    }
}

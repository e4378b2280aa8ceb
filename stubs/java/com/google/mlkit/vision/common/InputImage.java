// Stand-in for ML Kit's InputImage (com.google.mlkit:vision-common; the served ML Kit needs AndroidX
// newer than this build's): the image handed to a detector, read from a file or content URI.
package com.google.mlkit.vision.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

public class InputImage {
    private final Bitmap bitmap;

    private InputImage(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    /** Decodes the image at the URI; IOException when it cannot be read or is no image. */
    public static InputImage fromFilePath(Context context, Uri imageUri) throws IOException {
        try (InputStream in = context.getContentResolver().openInputStream(imageUri)) {
            if (in == null) throw new IOException("Cannot open " + imageUri);
            // Decodes without EXIF rotation, unlike ML Kit, which turns the image by its recorded
            // orientation.
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            if (bitmap == null) throw new IOException("Not an image: " + imageUri);
            return new InputImage(bitmap);
        }
    }
}

/*
 * Gives the upload code a readable file path for a picked attachment. getFilePath returns the path
 * of a file Uri as it is. Any other Uri is copied through the ContentResolver into the cache
 * directory, with displayName choosing the copy's name. displayName asks the provider for
 * OpenableColumns.DISPLAY_NAME and falls back to the Uri. Failures come back as null rather than
 * as exceptions.
 */
package app.chat;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.io.IOUtils;

/**
 * Turns a picked attachment's Uri into a file the upload can read.
 */
public class Timetable {

    /**
     * A file Uri gives its own path. Any other Uri (a content Uri from the file picker) is copied
     * into the cache directory "uploads" under the name the provider shows for it, replacing an
     * earlier copy of the same name, and the copy's path is returned. Null when the content cannot
     * be read.
     */
    public static String getFilePath(Context context, Uri uri) {
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return uri.getPath();
        }
        File dir = new File(context.getCacheDir(), "uploads");
        // The directory is created only when it is missing. If mkdirs fails there is nowhere to
        // copy to, so the result is null.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            return null;
        }
        File target = new File(dir, displayName(context, uri));
        // A Uri the app has no permission for makes openInputStream throw SecurityException; the
        // catch below turns that into null, like an IOException.
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            if (in == null) {
                return null;
            }
            // The nested try-with-resources closes the output before the input, so the copy is
            // complete on disk before its path is returned.
            try (OutputStream out = new FileOutputStream(target)) {
                IOUtils.copy(in, out);
            }
        } catch (IOException | SecurityException e) {
            e.printStackTrace();
            return null;
        }
        return target.getAbsolutePath();
    }

    /**
     * The provider's display name, else the Uri's last path segment, else "attachment"; reduced to
     * a plain file name.
     */
    private static String displayName(Context context, Uri uri) {
        String name = null;
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) {
                name = cursor.getString(0);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        if (name == null || name.trim().isEmpty()) {
            name = uri.getLastPathSegment();
        }
        if (name != null) {
            // getName keeps only the part after the last separator, so "a/b/report.pdf" becomes
            // "report.pdf" and the copy stays directly inside "uploads".
            name = new File(name).getName();
        }
        // "." and ".." would point at a directory rather than a file, so they get the fallback
        // name too.
        if (name == null || name.trim().isEmpty() || name.equals(".") || name.equals("..")) {
            name = "attachment";
        }
        return name;
    }
}

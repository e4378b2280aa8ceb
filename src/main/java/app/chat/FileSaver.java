/*
 * Runs a bitmap save or a URL download on an AsyncTask and reports the result to a callback. Each
 * background step returns one value: the target File on success or the caught Exception on
 * failure. onPostExecute, which runs on the main thread, uses instanceof to send that value to
 * onError or to the success method.
 */
package app.chat;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

public class FileSaver {

    /**
     * Returns at once; the callback fires later on the main thread.
     */
    public static void saveBitmap(Bitmap bitmap, File file, SaveCallback callback) {
        new BitmapSaveTask(file, bitmap, callback).execute();
    }

    public static void downloadFile(String url, File file, DownloadCallback downloadCallback) {
        new UrlDownloadTask(file, url, downloadCallback).execute();
    }

    private static class BitmapSaveTask extends AsyncTask<String, String, Object> {
        private final File file;
        private final Bitmap bitmap;
        private final SaveCallback callback;

        public BitmapSaveTask(File file, Bitmap bitmap, SaveCallback callback) {
            this.file = file;
            this.bitmap = bitmap;
            this.callback = callback;
        }

        @Override
        protected Object doInBackground(String... strings) {
            // Writes the bitmap as JPEG at quality 100, replacing any existing file content;
            // try-with-resources closes the stream on every path.
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            } catch (IOException e) {
                e.printStackTrace();
                // The exception is returned rather than thrown so that onPostExecute can hand it
                // to the callback.
                return e;
            } catch (Exception e) {
                return e;
            }

            return file;
        }

        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);
            if (o instanceof Exception) {
                callback.onError((Exception) o);
                return;
            }
            callback.onSuccess((File) o);
        }
    }

    private static class UrlDownloadTask extends AsyncTask<String, String, Object> {
        private final File file;
        private final String url;
        private final DownloadCallback callback;

        public UrlDownloadTask(File file, String url, DownloadCallback callback) {
            this.file = file;
            this.url = url;
            this.callback = callback;
        }

        @Override
        protected Object doInBackground(String... strings) {
            // Both streams are closed by try-with-resources, the file stream first because it was
            // opened last.
            try (InputStream in = new URL(url).openStream();
                 OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[4096];
                int length;

                // read returns -1 only at end of stream, so the loop copies chunks of up to 4096
                // bytes until then; any network or file error ends the copy and is returned as the
                // result.
                while ((length = in.read(buffer, 0, 4096)) >= 0) {
                    out.write(buffer, 0, length);
                }
            } catch (Exception e) {
                return e;
            }
            return file;
        }

        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);
            if (o instanceof Exception) {
                callback.onError((Exception) o);
                return;
            }
            callback.onDownloaded((File) o);
        }
    }

    public interface SaveCallback {
        void onSuccess(File file);

        void onError(Exception e);
    }

    public interface DownloadCallback {
        void onDownloaded(File file);

        void onError(Exception e);
    }
}

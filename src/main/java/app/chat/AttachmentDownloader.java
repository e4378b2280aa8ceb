/*
 * Downloads one URL into the public Downloads folder on a background thread, showing progress in a
 * ProgressDialog and reporting the outcome to a DownloadCallback. onPreExecute takes a partial
 * wake lock with a timeout and shows the dialog. doInBackground streams the response body to a
 * file and returns null on success or cancel, or an error message otherwise. onProgressUpdate
 * makes the dialog determinate, and onPostExecute releases the lock, dismisses the dialog and
 * passes the result string to the callback. The wakeLock field is set only in onPreExecute and
 * read in onPostExecute, so the task has to be started through execute.
 */
package app.chat;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.PowerManager;

import com.lorvavo.alrara.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The type arguments are the URL as input, a percentage from 0 to 100 as progress, and an error
 * message as the result, where null means success.
 */
public class AttachmentDownloader extends AsyncTask<String, Integer, String> {
    private Context context;
    private PowerManager.WakeLock wakeLock;
    private ProgressDialog progressDialog;
    private DownloadCallback callback;

    /**
     * The context is used for the power service and for string resources; the dialog is shown and
     * dismissed by this task, not by the caller.
     */
    public AttachmentDownloader(Context context, ProgressDialog progressDialog, DownloadCallback callback) {
        this.context = context;
        this.progressDialog = progressDialog;
        this.callback = callback;
    }


    /**
     * Only params[0] is read; any further arguments are ignored.
     */
    @Override
    protected String doInBackground(String... params) {
        InputStream input = null;
        OutputStream output = null;
        HttpURLConnection connection = null;
        try {
            URL url = new URL(params[0]);
            connection = (HttpURLConnection) url.openConnection();
            connection.connect();
            String mOutputFilename;
            // The filename is the text after the first '=' with quotes removed, so `attachment;
            // filename="notes.pdf"` gives notes.pdf.
            String c_dis = connection.getHeaderField("Content-Disposition");
            if (c_dis != null && c_dis.contains("=")) {
                // keep only the last path segment so the file stays in the downloads folder
                mOutputFilename = new File(c_dis.split("=")[1].replace("\"", "")).getName();
            } else {
                // This fixed name is used when the header is absent or has no '='.
                mOutputFilename = "alrara-liite";
            }
            // expect HTTP 200 OK, so we don't mistakenly save error report
            // instead of the file
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                return "Server returned HTTP " + connection.getResponseCode()
                        + " " + connection.getResponseMessage();

            // this will be useful to display download percentage
            // might be -1: server did not report the length
            int fileLength = connection.getContentLength();

            // download the file
            input = connection.getInputStream();
            File output_file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/" + mOutputFilename);
            // An existing file with the same name is deleted and recreated, so every download
            // starts from an empty file; each failed step returns a localized error message
            // instead of throwing.
            if (!output_file.exists()) {
                if (!output_file.createNewFile())
                    return context.getString(R.string.wilma_attachment_file_create_error);
            } else {
                if (!output_file.delete())
                    return context.getString(R.string.wilma_attachment_file_delete_error);
                else {
                    if (!output_file.createNewFile())
                        return context.getString(R.string.wilma_attachment_file_create_error);
                }
            }
            output = new FileOutputStream(output_file);

            // total is a long so that total * 100 cannot overflow an int on large files; for
            // example, 1,048,576 bytes read of 2,097,152 publishes 50.
            byte[] data = new byte[4096];
            long total = 0;
            int count;
            while ((count = input.read(data)) != -1) {
                // allow canceling
                if (isCancelled()) {
                    input.close();
                    // Cancel returns null like success, and the finally block still closes the
                    // streams and disconnects.
                    return null;
                }
                total += count;
                // publishing the progress....
                if (fileLength > 0) // only if total length is known
                    publishProgress((int) (total * 100 / fileLength));
                output.write(data, 0, count);
            }
        } catch (Exception e) {
            // Any exception, such as a malformed URL or an I/O failure, becomes its toString text
            // and reaches onDownloadError.
            e.printStackTrace();
            e.fillInStackTrace();
            return e.toString();
        } finally {
            // Close failures are swallowed so that disconnect still runs.
            try {
                if (output != null)
                    output.close();
                if (input != null)
                    input.close();
            } catch (IOException ignored) {
            }

            if (connection != null)
                connection.disconnect();
        }
        return null;
    }

    @Override
    protected void onPostExecute(String result) {
        // This runs on the UI thread with doInBackground's return value: non-null goes to
        // onDownloadError, null to onDownloadSuccess.
        wakeLock.release();
        progressDialog.dismiss();
        if (result != null)
            callback.onDownloadError(result);
        else
            callback.onDownloadSuccess();
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        // This is called only when the content length was positive, so the first update switches
        // the dialog from indeterminate to a 0 to 100 scale.
        super.onProgressUpdate(progress);
        // if we get here, length is known, now set indeterminate to false
        progressDialog.setIndeterminate(false);
        progressDialog.setMax(100);
        progressDialog.setProgress(progress[0]);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
        // With the 10,000 ms timeout the lock releases itself even on a path that never reaches
        // onPostExecute.
        wakeLock.acquire(10 * 1000L);
        progressDialog.show();
    }

    public interface DownloadCallback {
        void onDownloadSuccess();

        void onDownloadError(String error);
    }
}

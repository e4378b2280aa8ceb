/*
 * Receives the network time fetched after an upload key arrives and uses it to sign and start the
 * upload. onTime signs the time, the profile's cookies, the server URL and the key. It then
 * switches the bar to a determinate scale from 0 and calls uploadFiles with an
 * UploadResultListener and a ProgressReporter. Last, it turns the button into a cancel control for
 * the returned client. onError and both caught signing failures end the same way: bar hidden, row
 * in its error state, and the map passed to listener.onOpen.
 */
package app.wilma.adapters;

import android.view.View;

import app.chat.TokenSigner;
import app.sync.ApiSigner;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.HashMap;

class SigningCallback implements ApiSigner.TimeCallback {
    final UploadListener uploadListener;
    final String key;

    SigningCallback(UploadListener uploadListener, String key) {
        this.uploadListener = uploadListener;
        this.key = key;
    }

    @Override
    public void onError(Exception e) {
        HashMap<String, String> exception = new HashMap<>();
        exception.put("Exception", e.getMessage());
        uploadListener.compressedFileHandler.holder.progressBar.setVisibility(View.GONE);
        uploadListener.compressedFileHandler.holder.showError(
                uploadListener.compressedFileHandler.position,
                uploadListener.compressedFileHandler.item,
                uploadListener.compressedFileHandler.listener,
                exception
        );
        uploadListener.compressedFileHandler.listener.onOpen(
                uploadListener.compressedFileHandler.position,
                uploadListener.compressedFileHandler.item,
                exception
        );
    }

    @Override
    public void onTime(Date time) {
        try {
            String signature = new TokenSigner().createSignature(
                    time,
                    uploadListener.compressedFileHandler.profile.getCookies(),
                    uploadListener.compressedFileHandler.profile.getOrigServerUrl(),
                    key
            );
            // show progress
            uploadListener.compressedFileHandler.holder.setProgressMax(uploadListener.compressedFileHandler.holder.progressBar, 100);
            // setProgressMax above made the max 10000, matching animateProgress's scaling of each
            // percent by 100. The bar must leave indeterminate mode for these values to show.
            uploadListener.compressedFileHandler.holder.progressBar.setIndeterminate(false);
            uploadListener.compressedFileHandler.holder.progressBar.setProgress(0);
            // uploadFiles returns the OkHttp client carrying the request, which is kept only for
            // the cancel listener. Results arrive through UploadResultListener and byte counts
            // through ProgressReporter, and both reach the row through this callback.
            okhttp3.OkHttpClient uploadClient = uploadListener.compressedFileHandler.client.uploadFiles(
                    new UploadResultListener(this),
                    uploadListener.compressedFileHandler.files,
                    uploadListener.compressedFileHandler.profile.getOrigServerUrl(),
                    signature,
                    uploadListener.compressedFileHandler.profile.getCookies(),
                    new ProgressReporter(this)
            );
            // The button was hidden in bindAttachment during compression. It reappears now with a
            // listener that cancels this client's calls instead of the close action.
            uploadListener.compressedFileHandler.holder.removeButton.setVisibility(View.VISIBLE);
            uploadListener.compressedFileHandler.holder.removeButton.setOnClickListener(
                    new CancelClickListener(this, uploadClient)
            );
        } catch (UnsupportedEncodingException e) {
            // Signing failures are stored under "E2WException", unlike onError's "Exception" key.
            // The handling otherwise matches onError, with an added stack trace.
            HashMap<String, String> exception = new HashMap<>();
            exception.put("E2WException", e.getMessage());
            uploadListener.compressedFileHandler.holder.progressBar.setVisibility(View.GONE);
            uploadListener.compressedFileHandler.holder.showError(
                    uploadListener.compressedFileHandler.position,
                    uploadListener.compressedFileHandler.item,
                    uploadListener.compressedFileHandler.listener,
                    exception
            );
            uploadListener.compressedFileHandler.listener.onOpen(
                    uploadListener.compressedFileHandler.position,
                    uploadListener.compressedFileHandler.item,
                    exception
            );
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            HashMap<String, String> exception = new HashMap<>();
            exception.put("E2WException", e.getMessage());
            uploadListener.compressedFileHandler.holder.progressBar.setVisibility(View.GONE);
            uploadListener.compressedFileHandler.holder.showError(
                    uploadListener.compressedFileHandler.position,
                    uploadListener.compressedFileHandler.item,
                    uploadListener.compressedFileHandler.listener,
                    exception
            );
            uploadListener.compressedFileHandler.listener.onOpen(
                    uploadListener.compressedFileHandler.position,
                    uploadListener.compressedFileHandler.item,
                    exception
            );
            e.printStackTrace();
        }
    }
}

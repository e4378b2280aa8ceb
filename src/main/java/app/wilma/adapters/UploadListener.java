/*
 * Links the upload key request to signing. An error hides the bar and passes the map straight to
 * listener.onOpen without showError. A key starts an NtpTimeTask, whose time goes to a new
 * SigningCallback holding that key.
 */
package app.wilma.adapters;

import android.view.View;

import app.sync.NtpTimeTask;
import app.wilma.WilmaClient2;

import java.util.HashMap;

class UploadListener implements WilmaClient2.RequestCallback {
    final CompressedFileHandler compressedFileHandler;

    UploadListener(CompressedFileHandler compressedFileHandler) {
        this.compressedFileHandler = compressedFileHandler;
    }

    @Override
    public void onError(HashMap<String, String> exception, int subAction) {
        compressedFileHandler.holder.progressBar.setVisibility(View.GONE);
        compressedFileHandler.listener.onOpen(compressedFileHandler.position, compressedFileHandler.item, exception);
    }

    @Override
    public void onResponse(String key, int subAction) {
        new NtpTimeTask(new SigningCallback(this, key)).execute();
    }
}

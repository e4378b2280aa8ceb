/*
 * Cancels a running upload when the row's button is tapped. It cancels every call on the upload
 * client's dispatcher, clears the item's active flag, and hands the item and its position to
 * listener.onSave.
 */
package app.wilma.adapters;

import android.view.View;

class CancelClickListener implements View.OnClickListener {
    final SigningCallback signingCallback;
    final okhttp3.OkHttpClient uploadClient;

    CancelClickListener(SigningCallback signingCallback, okhttp3.OkHttpClient uploadClient) {
        this.signingCallback = signingCallback;
        this.uploadClient = uploadClient;
    }

    @Override
    public void onClick(View view) {
        uploadClient.dispatcher().cancelAll();
        signingCallback.uploadListener.compressedFileHandler.item.setActive(false);
        signingCallback.uploadListener.compressedFileHandler.listener.onSave(
                signingCallback.uploadListener.compressedFileHandler.position,
                signingCallback.uploadListener.compressedFileHandler.item
        );
    }
}

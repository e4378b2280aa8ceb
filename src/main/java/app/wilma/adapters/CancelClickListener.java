package app.wilma.adapters;

import android.view.View;

/**
 * Attached to the remove button only after the upload request exists.
 */
class CancelClickListener implements View.OnClickListener {
    final SigningCallback signingCallback;
    final gr.b0_2 request;

    CancelClickListener(SigningCallback signingCallback, gr.b0_2 request) {
        this.signingCallback = signingCallback;
        this.request = request;
    }

    @Override
    public void onClick(View view1) {
        request.w().a();
        // The item is marked inactive before onSave runs, so the listener sees it inactive.
        signingCallback.uploadListener.compressedFileHandler.item.setActive(false);
        signingCallback.uploadListener.compressedFileHandler.listener.onSave(
                signingCallback.uploadListener.compressedFileHandler.position,
                signingCallback.uploadListener.compressedFileHandler.item
        );
    }
}

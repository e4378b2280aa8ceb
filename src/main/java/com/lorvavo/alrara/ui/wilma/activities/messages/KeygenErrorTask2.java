/*
 * Shows a KeyRequestCallback error on the UI thread. It hides the progress indicator, sets the
 * error title and shows the status text in the sheet dialog. The dialog stays open and the
 * messages are not refreshed.
 */
package com.lorvavo.alrara.ui.wilma.activities.messages;

import com.lorvavo.alrara.R;

class KeygenErrorTask2 implements Runnable {
    final KeyRequestCallback callback;
    final String status;
    KeygenErrorTask2(KeyRequestCallback callback, String status) {
        this.callback = callback;
        this.status = status;
    }

    @Override
    public void run() {
        callback.sheetDialog.setProgressVisible(false);
        callback.sheetDialog.setTitle(callback.viewer.getString(R.string.wilma_keygen_error));
        callback.sheetDialog.setMessage(status);
    }
}

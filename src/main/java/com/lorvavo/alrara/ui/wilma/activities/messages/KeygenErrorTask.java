/*
 * Shows a key generation failure from KeygenCallback on the UI thread. It hides the progress
 * indicator, sets the error title and the status text, and then refreshes the viewer's messages.
 * The dialog itself stays open.
 */
package com.lorvavo.alrara.ui.wilma.activities.messages;

import com.lorvavo.alrara.R;

class KeygenErrorTask implements Runnable {
    final KeygenCallback callback;
    final String status;
    KeygenErrorTask(KeygenCallback callback, String status) {
        this.callback = callback;
        this.status = status;
    }

    @Override
    public void run() {
        callback.sheetDialog.setProgressVisible(false);
        callback.sheetDialog.setTitle(callback.viewer.getString(R.string.wilma_keygen_error));
        callback.sheetDialog.setMessage(status);
        // The message list is reloaded even after a failed key generation.
        callback.viewer.refreshMessages();
    }
}

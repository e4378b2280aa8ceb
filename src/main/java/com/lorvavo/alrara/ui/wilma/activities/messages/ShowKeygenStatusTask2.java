/*
 * Replaces the sheet dialog's message with the latest status from KeyRequestCallback; a new task
 * is posted to the UI thread for each status update.
 */
package com.lorvavo.alrara.ui.wilma.activities.messages;

class ShowKeygenStatusTask2 implements Runnable {
    final KeyRequestCallback callback;
    final String status;
    ShowKeygenStatusTask2(KeyRequestCallback callback, String status) {
        this.callback = callback;
        this.status = status;
    }

    @Override
    public void run() {
        callback.sheetDialog.setMessage(status);
    }
}

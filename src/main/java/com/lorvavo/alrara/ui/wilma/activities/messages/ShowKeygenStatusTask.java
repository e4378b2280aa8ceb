/*
 * Replaces the sheet dialog's message with the latest key generation status from KeygenCallback; a
 * new task is posted to the UI thread for each update.
 */
package com.lorvavo.alrara.ui.wilma.activities.messages;

class ShowKeygenStatusTask implements Runnable {
    final KeygenCallback callback;
    final String status;
    ShowKeygenStatusTask(KeygenCallback callback, String status) {
        this.callback = callback;
        this.status = status;
    }

    @Override
    public void run() {
        callback.sheetDialog.setMessage(status);
    }
}

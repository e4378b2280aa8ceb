/*
 * Maps upload byte counts to a whole percentage and animates the sending dialog's progress bar for
 * a text message upload.
 */
package com.lorvavo.alrara.ui.wilma.activities.messages;

import progress.MainThreadProgressListener;

class UploadProgressListener extends MainThreadProgressListener {

    final TextEncryptedSendCallback callback;

    UploadProgressListener(TextEncryptedSendCallback callback) {
        this.callback = callback;
    }

    @Override
    public void notifyUpdate(long bytesWritten, long totalBytes, float progress, float speed) {
        // Multiplying first keeps the result exact in long arithmetic. For example, 300 of 1200
        // bytes gives 30000 / 1200 = 25.
        int percent = (int) (bytesWritten * 100 / totalBytes);
        callback.handler.action.activity.animateProgress(callback.handler.action.activity.sendingDialog.getProgressBar(), percent);
        new StringBuilder().append("Upload percent: ").append(percent);
        // Once the upload reaches 100 the bar becomes indeterminate until the request completes.
        // Any lower value keeps it determinate.
        callback.handler.action.activity.sendingDialog.getProgressBar().setIndeterminate(percent == 100);
    }
}

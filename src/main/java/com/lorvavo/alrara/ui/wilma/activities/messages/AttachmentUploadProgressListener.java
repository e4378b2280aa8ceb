/*
 * Turns byte counts from an attachment upload into a percentage and animates the sending dialog's
 * progress bar with it.
 */
package com.lorvavo.alrara.ui.wilma.activities.messages;

import progress.MainThreadProgressListener;

class AttachmentUploadProgressListener extends MainThreadProgressListener {

    final AttachmentEncryptedSendCallback callback;

    AttachmentUploadProgressListener(AttachmentEncryptedSendCallback callback) {
        this.callback = callback;
    }

    @Override
    public void notifyUpdate(long bytesWritten, long totalBytes, float progress, float speed) {
        // Multiplying before dividing keeps precision in long arithmetic. For example, 512 of 2048
        // bytes gives 51200 / 2048 = 25.
        int percent = (int) (bytesWritten * 100 / totalBytes);
        callback.handler.action.activity.animateProgress(callback.handler.action.activity.sendingDialog.getProgressBar(), percent);
        new StringBuilder().append("Upload percent: ").append(percent);
        // At 100 percent the bar switches to indeterminate while the request finishes, and below
        // that it stays determinate.
        callback.handler.action.activity.sendingDialog.getProgressBar().setIndeterminate(percent == 100);
    }
}

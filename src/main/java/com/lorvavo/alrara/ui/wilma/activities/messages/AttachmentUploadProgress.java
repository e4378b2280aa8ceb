/*
 * Turns upload byte counts into a whole percentage and shows it on the viewer's sheet dialog
 * progress bar, reaching the viewer through the encrypt callback and its send listener.
 */
package com.lorvavo.alrara.ui.wilma.activities.messages;

import progress.MainThreadProgressListener;

class AttachmentUploadProgress extends MainThreadProgressListener {
    final AttachmentEncryptCallback encryptCallback;
    AttachmentUploadProgress(AttachmentEncryptCallback encryptCallback) {
        this.encryptCallback = encryptCallback;
    }


    @Override
    public void notifyUpdate(long bytes, long total, float v, float v2) {
        // Multiplying before dividing keeps integer division from cutting small fractions to 0;
        // for example, 512 of 2048 bytes gives 51200 / 2048 = 25.
        int percent =  (int)((bytes * 100)/total);
        encryptCallback.sendListener.viewer.setUploadProgress(encryptCallback.sendListener.viewer.sheetDialog.getProgressBar(), percent);
        new StringBuilder().append("Upload percent: ").append(percent);
        // The bar becomes indeterminate at exactly 100 and determinate at any lower value.
        encryptCallback.sendListener.viewer.sheetDialog.getProgressBar().setIndeterminate((percent == 100));
    }
}

/*
 * Converts text upload byte counts into a whole percentage for the viewer's sheet dialog progress
 * bar, reaching the viewer through the encrypt callback and its send listener.
 */
package com.lorvavo.alrara.ui.wilma.activities.messages;

import progress.MainThreadProgressListener;

class TextUploadProgress extends MainThreadProgressListener {
    final TextEncryptCallback encryptCallback;
    TextUploadProgress(TextEncryptCallback timeCallback) {
        encryptCallback = timeCallback;
    }

    @Override
    public void notifyUpdate(long bytes, long total, float v, float v2) {
        // For example, 300 of 1200 bytes gives 30000 / 1200 = 25; multiplying first keeps integer
        // division from dropping to 0.
        int percent =  (int)((bytes * 100)/total);
        encryptCallback.sendListener.viewer.setUploadProgress(encryptCallback.sendListener.viewer.sheetDialog.getProgressBar(), percent);
        new StringBuilder().append("Upload percent: ").append(percent);
        // The bar is indeterminate only at exactly 100 percent.
        encryptCallback.sendListener.viewer.sheetDialog.getProgressBar().setIndeterminate((percent == 100));
    }
}

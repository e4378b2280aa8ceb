/*
 * Turns upload byte counts into a whole percent and animates the row's bar to it. Multiplying
 * before dividing keeps small ratios from rounding down, so 512 of 2048 bytes gives 25 and a
 * target of 2500 on the 10000 max.
 */
package app.wilma.adapters;

import progress.MainThreadProgressListener;

class ProgressReporter extends MainThreadProgressListener {
    final SigningCallback signingCallback;

    ProgressReporter(SigningCallback signingCallback) {
        this.signingCallback = signingCallback;
    }

    @Override
    public void notifyUpdate(long current, long max, float progress, float speed) {
        int percent = (int) ((current * 100) / max);
        signingCallback.uploadListener.compressedFileHandler.holder.animateProgress(
                signingCallback.uploadListener.compressedFileHandler.holder.progressBar, percent
        );
    }
}

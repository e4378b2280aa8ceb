/*
 * Turns the server's reply to the upload into row state. A failure hides the bar, shows the error
 * with a retry button and tells listener.onOpen. A reply with files makes the first FileInfo the
 * item's entry, clears the file-only flag and rebinds, so the row moves from the upload path of
 * bindAttachment to its entry path.
 */
package app.wilma.adapters;

import android.view.View;

import app.homework3.Homework;
import app.model2.FileInfo;
import app.schedule2.DashboardData;
import app.wilma.WilmaClient2;

import java.util.HashMap;
import java.util.List;

/**
 * Last link. Only onError and onAttachmentsLoaded act; the other HomeworkCallback events are ignored.
 */
class UploadResultListener implements WilmaClient2.HomeworkCallback {
    final SigningCallback signingCallback;

    UploadResultListener(SigningCallback signingCallback) {
        this.signingCallback = signingCallback;
    }

    @Override
    public void onError(HashMap<String, String> exception, int code) {
        // Same order as the other failure handlers: the bar is hidden, then showError, then
        // onOpen.
        signingCallback.uploadListener.compressedFileHandler.holder.progressBar.setVisibility(View.GONE);
        signingCallback.uploadListener.compressedFileHandler.holder.showError(
                signingCallback.uploadListener.compressedFileHandler.position,
                signingCallback.uploadListener.compressedFileHandler.item,
                signingCallback.uploadListener.compressedFileHandler.listener,
                exception
        );
        signingCallback.uploadListener.compressedFileHandler.listener.onOpen(
                signingCallback.uploadListener.compressedFileHandler.position,
                signingCallback.uploadListener.compressedFileHandler.item,
                exception
        );
    }

    @Override
    public void onDashboardLoaded(DashboardData dashboardData, int code) {

    }

    @Override
    public void onHomeworkEdited(Homework homework, int code) {

    }

    @Override
    public void onHomeworkAdded(Homework homework, int code) {

    }

    @Override
    public void onHomeworkDeleted(int code) {

    }

    @Override
    public void onAttachmentsLoaded(List<FileInfo> files, int code) {
        // loaded
        signingCallback.uploadListener.compressedFileHandler.holder.progressBar.setVisibility(View.GONE);
        // The flag is cleared before either branch, so the item is inactive whether the reply is
        // empty or not.
        signingCallback.uploadListener.compressedFileHandler.item.setActive(false);
        // An empty list counts as a failure: "Attachment empty" under "Exception" goes through the
        // same showError and onOpen steps as onError.
        if (files.isEmpty()) {
            HashMap<String, String> exception = new HashMap<>();
            exception.put("Exception", "Attachment empty");
            signingCallback.uploadListener.compressedFileHandler.holder.showError(
                    signingCallback.uploadListener.compressedFileHandler.position,
                    signingCallback.uploadListener.compressedFileHandler.item,
                    signingCallback.uploadListener.compressedFileHandler.listener,
                    exception
            );
            signingCallback.uploadListener.compressedFileHandler.listener.onOpen(
                    signingCallback.uploadListener.compressedFileHandler.position,
                    signingCallback.uploadListener.compressedFileHandler.item,
                    exception
            );
        } else {
            // Only the first FileInfo is used, even if several come back. With an entry set and
            // isFileOnly false, the rebind takes the entry branch and starts no new compression.
            signingCallback.uploadListener.compressedFileHandler.item.setEntry(files.get(0));
            signingCallback.uploadListener.compressedFileHandler.item.setFileOnly(false);
            signingCallback.uploadListener.compressedFileHandler.holder.bindAttachment(
                    signingCallback.uploadListener.compressedFileHandler.position,
                    signingCallback.uploadListener.compressedFileHandler.item,
                    signingCallback.uploadListener.compressedFileHandler.listener
            );
        }
    }
}

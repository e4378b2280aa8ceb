/*
 * Last step after KeygenCallback finishes, on the UI thread: it closes the sheet dialog if one
 * exists, then reloads the viewer's messages.
 */
package com.lorvavo.alrara.ui.wilma.activities.messages;

class ReloadAfterKeygenTask implements Runnable {
    final KeygenCallback callback;
    ReloadAfterKeygenTask(KeygenCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        // The null check means a missing dialog skips the dismiss but still allows the reload.
        if (callback.sheetDialog.getDialog() != null) callback.sheetDialog.getDialog().dismiss();
        callback.viewer.refreshMessages();
    }
}

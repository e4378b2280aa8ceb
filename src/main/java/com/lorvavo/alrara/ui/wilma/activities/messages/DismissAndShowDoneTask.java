/*
 * Runs on the UI thread when key generation through KeyRequestCallback finishes: it closes the
 * sheet dialog, marks the viewer done and notifies it.
 */
package com.lorvavo.alrara.ui.wilma.activities.messages;

class DismissAndShowDoneTask implements Runnable {
    final KeyRequestCallback callback;
    DismissAndShowDoneTask(KeyRequestCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        callback.sheetDialog.getDialog().dismiss();
        // The flag is set before the completion call, so onKeygenComplete already sees it as true.
        callback.viewer.keygenDone = true;
        callback.viewer.onKeygenComplete();
    }
}

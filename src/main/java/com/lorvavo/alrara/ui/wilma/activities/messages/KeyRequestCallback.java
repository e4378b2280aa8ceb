/*
 * Forwards key manager progress events to the viewer's UI thread as small Runnable tasks that
 * update the shared sheet dialog. Status shows text, error shows a failure title and text, and
 * finish closes the dialog and completes key generation. The start and key-ready events do
 * nothing.
 */
package com.lorvavo.alrara.ui.wilma.activities.messages;

import app.crypto.KeyManager;

import app.dialog.SheetDialog;

class KeyRequestCallback implements KeyManager.ProgressListener {
    final MessageViewer viewer;
    final SheetDialog sheetDialog;
    KeyRequestCallback(MessageViewer viewer, SheetDialog sheetDialog) {
        this.viewer = viewer;
        this.sheetDialog = sheetDialog;
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onStatus(String s) {
        // runOnUiThread runs the task on the UI thread, directly if the call is already there,
        // because dialog views are touched.
        viewer.runOnUiThread(new ShowKeygenStatusTask2(this, s));
    }

    @Override
    public void onError(String s) {
        viewer.runOnUiThread(new KeygenErrorTask2(this, s));
    }

    @Override
    public void onFinish() {
        viewer.runOnUiThread(new DismissAndShowDoneTask(this));
    }

    @Override
    public void onKeyReady(String s) {

    }
}

/*
 * Forwards key manager progress events to the viewer's UI thread and drives the sheet dialog.
 * Unlike KeyRequestCallback, an error also refreshes the messages. On finish it sets a flag shared
 * with its creator, then posts a task that closes the dialog and reloads the messages.
 */
package com.lorvavo.alrara.ui.wilma.activities.messages;

import app.crypto.KeyManager;

import app.dialog.SheetDialog;

class KeygenCallback implements KeyManager.ProgressListener {
    final MessageViewer viewer;
    /**
     * A one-element array, so the creator holding the same array can read the finished flag after
     * this callback sets it.
     */
    final boolean[] done;
    final SheetDialog sheetDialog;
    KeygenCallback(MessageViewer viewer, boolean[] done, SheetDialog sheetDialog) {
        this.viewer = viewer;
        this.done = done;
        this.sheetDialog = sheetDialog;
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onStatus(String s) {
        viewer.runOnUiThread(new ShowKeygenStatusTask(this, s));
    }

    @Override
    public void onError(String s) {
        viewer.runOnUiThread(new KeygenErrorTask(this, s));
    }

    @Override
    public void onFinish() {
        // The flag is set on the calling thread before the UI task is queued, not when that task
        // runs.
        done[0] = true;
        viewer.runOnUiThread(new ReloadAfterKeygenTask(this));
    }

    @Override
    public void onKeyReady(String s) {

    }
}

/*
 * Relays KeyManager progress events to the EncryptionFragment's UI. Error, status and finish
 * events are each wrapped in a runnable and posted with runOnUiThread, so the sheet and switch are
 * touched on the main thread. The runnables keep this callback to reach both the fragment and the
 * progress sheet. Start and key-ready events are ignored.
 */
package app.settings3;

import app.crypto.KeyManager;

import app.dialog.SheetDialog;

class SessionStatusCallback implements KeyManager.ProgressListener {
    final EncryptionFragment fragment;
    final SheetDialog sheet;

    SessionStatusCallback(EncryptionFragment fragment, SheetDialog sheetDialog) {
        this.fragment = fragment;
        this.sheet = sheetDialog;
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onError(String error) {
        this.fragment.getActivity().runOnUiThread(new ShowExceptionRunnable(this, error));
    }

    @Override
    public void onStatus(String status) {
        this.fragment.getActivity().runOnUiThread(new ShowMessageRunnable(this, status));
    }

    @Override
    public void onFinish() {
        this.fragment.getActivity().runOnUiThread(new DismissSessionRunnable(this));
    }

    @Override
    public void onKeyReady(String key) {
    }
}

/*
 * Answers the password dialog opened by DeleteActionListener: on success it caches a rebuilt
 * profile in fragment.credentials and retries, and on cancel it does nothing.
 */
package app.messages2;

import mfa.MfaDialog;

class DeleteReloadCallback implements MfaDialog.DialogListener {

    final DeleteActionListener deleteActionListener;

    DeleteReloadCallback(DeleteActionListener listener) {
        this.deleteActionListener = listener;
    }

    @Override
    public void onCancelled() {
    }

    @Override
    public void onSuccess() {
        deleteActionListener.fragment.credentials = deleteActionListener.fragment.accountManager.buildProfile(deleteActionListener.fragment.account);
        // DeleteActionListener.onRetry never reads its anchor, so null is passed.
        deleteActionListener.onRetry(null);
    }
}

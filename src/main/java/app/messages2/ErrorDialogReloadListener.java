/*
 * After the password dialog from ErrorDialogCallback succeeds, re-reads the merged current
 * profile, then reloads through onRetry with a null button. Cancelling does nothing.
 */
package app.messages2;

import mfa.MfaDialog;

class ErrorDialogReloadListener implements MfaDialog.DialogListener {
    final ErrorDialogCallback callback;

    ErrorDialogReloadListener(ErrorDialogCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onCancelled() {

    }

    @Override
    public void onSuccess() {
        this.callback.fragment.account = this.callback.fragment.session.getMergedCurrentProfile();
        this.callback.onRetry(null);
    }
}

/*
 * Finishes the password-dialog path started by ErrorDialogListener: on success it rereads the
 * fragment's merged profile, then reuses onRetry to reload the trays. Cancelling does nothing.
 */
package app.messages2;

import mfa.MfaDialog;

class ReloadAfterErrorListener implements MfaDialog.DialogListener {
    final ErrorDialogListener errorDialogListener;

    ReloadAfterErrorListener(ErrorDialogListener errorDialogListener) {
        this.errorDialogListener = errorDialogListener;
    }

    @Override
    public void onCancelled() {

    }

    @Override
    public void onSuccess() {
        errorDialogListener.fragment.account = errorDialogListener.fragment.wilmaSession.getMergedCurrentProfile();
        errorDialogListener.onRetry(null);
    }
}

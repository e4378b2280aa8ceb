/*
 * Bridges a password dialog back to SessionDialogListener. A successful dialog triggers its retry
 * with a null view, and cancelling does nothing.
 */
package app.settings3;

import mfa.MfaDialog;

class RetryAfterLoginListener implements MfaDialog.DialogListener {
    final SessionDialogListener sessionListener;

    RetryAfterLoginListener(SessionDialogListener sessionDialogListener) {
        this.sessionListener = sessionDialogListener;
    }

    @Override
    public void onCancelled() {
    }

    @Override
    public void onSuccess() {
        this.sessionListener.onRetry(null);
    }
}

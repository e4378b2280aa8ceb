/*
 * Bridges a password dialog back to ExceptionDialogListener. A successful dialog triggers its
 * retry with a null view, and cancelling does nothing.
 */
package app.settings3;

import mfa.MfaDialog;

class ConfirmListener implements MfaDialog.DialogListener {
    final ExceptionDialogListener exceptionListener;

    ConfirmListener(ExceptionDialogListener exceptionDialogListener) {
        this.exceptionListener = exceptionDialogListener;
    }

    @Override
    public void onCancelled() {
    }

    @Override
    public void onSuccess() {
        this.exceptionListener.onRetry(null);
    }
}

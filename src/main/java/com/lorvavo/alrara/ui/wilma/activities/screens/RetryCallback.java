/*
 * Passes a successful password dialog to ErrorDialogCallback.onSuccess, which checks the session
 * again and resends; cancelling does nothing.
 */
package com.lorvavo.alrara.ui.wilma.activities.screens;

import mfa.MfaDialog;

class RetryCallback implements MfaDialog.DialogListener {
    final ErrorDialogCallback callback;

    RetryCallback(ErrorDialogCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onCancelled() {
        // No op
    }

    @Override
    public void onSuccess() {
        callback.onSuccess();
    }
}

package com.lorvavo.alrara.ui.wilma.activities.screens;

import mfa.MfaDialog;

class LoginRetryCallback implements MfaDialog.DialogListener {
    final LoginDialogCallback callback;

    LoginRetryCallback(LoginDialogCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onCancelled() {
        // No op
    }

    @Override
    public void onSuccess() {
        // Rebuilds the host's profile from the current account, the one the password dialog
        // checked; LoginDialogCallback.onRetry then sends again with it.
        callback.host.activeAccount = callback.host.sessionStore.buildProfile(callback.host.sessionStore.getCurrentAccount());
        callback.onRetry(null);
    }
}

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
        // Rebuilds the host's profile from the first account; LoginDialogCallback.onRetry then
        // sends again with it.
        callback.host.activeAccount = callback.host.sessionStore.buildProfile(callback.host.sessionStore.getAccounts()[0]);
        callback.onRetry(null);
    }
}

package com.lorvavo.alrara.ui.wilma.foodtable.providers.amica.activities;

import mfa.MfaDialog;

/**
 * Bridges the password dialog to the login-error flow. Success signs in again, and cancelling
 * does nothing.
 */
class RetryCallback implements MfaDialog.DialogListener {
    final LoginErrorCallback loginCallback;

    RetryCallback(LoginErrorCallback callback) {
        loginCallback = callback;
    }

    @Override
    public void onSuccess() {
        loginCallback.onSuccess();
    }

    @Override
    public void onCancelled() {
    }
}

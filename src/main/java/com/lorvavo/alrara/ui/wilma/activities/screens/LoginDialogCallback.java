/*
 * Handles the timed retry prompt shown when sending a feature request fails with a session error.
 * Retry resends as is; success and a new password check the session first. Redirect restarts
 * authorization for the first stored account, and a missing schedule opens the password dialog,
 * whose success goes through LoginRetryCallback.
 */
package com.lorvavo.alrara.ui.wilma.activities.screens;

import android.view.View;

import app.session.SessionDialogs;

import password.PasswordDialog;

class LoginDialogCallback implements SessionDialogs.SessionCallback {
    final RequestFeatureActivity host;

    LoginDialogCallback(RequestFeatureActivity host) {
        this.host = host;
    }

    @Override
    public void onRetry(View v) {
        host.submitRequest();
    }

    @Override
    public void onSuccess() {
        host.authenticateAndSubmit();
    }

    @Override
    public void onPasswordEntered(String password) {
        host.sessionStore.setPassword(password, host.sessionStore.getAccounts()[0]);
        host.authenticateAndSubmit();
    }

    @Override
    public void onRedirect() {
        host.startAuthorization(host.sessionStore.getSettings(host.sessionStore.getAccounts()[0]));
    }

    @Override
    public void onScheduleMissing() {
        PasswordDialog.show(host.getSupportFragmentManager(), new LoginRetryCallback(this), host.sessionStore.getCurrentAccount());
    }
}

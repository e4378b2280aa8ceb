/*
 * Acts on the choices in the retry dialog that ErrorDialogRunnable opens after an authorization
 * error. It uses the host activity reached through that runnable and the account captured when the
 * dialog was built. Retry and redirect restart authorization with that account's settings, while
 * success and an entered password check the session again and resend.
 */
package com.lorvavo.alrara.ui.wilma.activities.screens;

import android.view.View;

import account2.SchoolAccount;

import app.session.SessionDialogs;

import password.PasswordDialog;

class ErrorDialogCallback implements SessionDialogs.SessionCallback {
    final ErrorDialogRunnable runnable;
    final SchoolAccount account;

    ErrorDialogCallback(ErrorDialogRunnable runnable, SchoolAccount account) {
        this.runnable = runnable;
        this.account = account;
    }

    @Override
    public void onRetry(View v) {
        runnable.host.startAuthorization(runnable.host.sessionStore.getSettings(account));
    }

    @Override
    public void onSuccess() {
        runnable.host.authenticateAndSubmit();
    }

    @Override
    public void onPasswordEntered(String password) {
        // Stored first so the session check that follows uses the new password, for the same first
        // stored account that authenticateAndSubmit checks.
        runnable.host.sessionStore.setPassword(password, account);
        runnable.host.authenticateAndSubmit();
    }

    @Override
    public void onRedirect() {
        runnable.host.startAuthorization(runnable.host.sessionStore.getSettings(account));
    }

    @Override
    public void onScheduleMissing() {
        // Success in the password dialog leads through RetryCallback to onSuccess, which signs in
        // again and resends.
        PasswordDialog.show(runnable.host.getSupportFragmentManager(), new RetryCallback(this), account);
    }
}

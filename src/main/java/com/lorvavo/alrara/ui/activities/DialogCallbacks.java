/*
 * Passes the retry dialog's callbacks back to the login screen held by the ErrorDialogRunnable.
 * Retry reruns attemptLogin, and a missing schedule opens PasswordDialog for the current account
 * with a ChildLoginRetryListener. The other callbacks do nothing.
 */
package com.lorvavo.alrara.ui.activities;

import android.view.View;

import app.session.SessionDialogs;

import password.PasswordDialog;

class DialogCallbacks implements SessionDialogs.SessionCallback {
    final ErrorDialogRunnable runnable;

    DialogCallbacks(ErrorDialogRunnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public void onRetry(View v) {
        this.runnable.activity.attemptLogin();
    }

    @Override
    public void onSuccess() {
    }

    @Override
    public void onPasswordEntered(String s) {
    }

    @Override
    public void onRedirect() {
    }

    @Override
    public void onScheduleMissing() {
        PasswordDialog.show(this.runnable.activity.getSupportFragmentManager(), new ChildLoginRetryListener(this), this.runnable.activity.userSession.getCurrentAccount());
    }
}

/*
 * Answers the session retry dialog opened after an authorization error, acting on its
 * ErrorDialogRunnable's activity and on the account captured when the dialog was built. Retry and
 * redirect both restart authorization with that account's settings. Success or a new password runs
 * the activity's reauthenticate, and a missing schedule opens the password dialog, whose success
 * comes back to onSuccess.
 */
package com.lorvavo.alrara.ui.wilma.foodtable.providers.aroma.activities;

import android.view.View;

import account2.SchoolAccount;

import app.session.SessionDialogs;

import password.PasswordDialog;

class ErrorDialogCallback implements SessionDialogs.SessionCallback {
    final ErrorDialogRunnable runnable;
    final SchoolAccount account;

    ErrorDialogCallback(ErrorDialogRunnable rn, SchoolAccount account) {
        this.runnable = rn;
        this.account = account;
    }

    @Override
    public void onRetry(View v) {
        runnable.activity.startAuthorization(runnable.activity.account.getSettings(account));
    }

    @Override
    public void onSuccess() {
        this.runnable.activity.reauthenticate();
    }

    @Override
    public void onPasswordEntered(String password) {
        runnable.activity.account.setPassword(password, account);
        runnable.activity.reauthenticate();
    }

    @Override
    public void onRedirect() {
        runnable.activity.startAuthorization(runnable.activity.account.getSettings(account));
    }

    @Override
    public void onScheduleMissing() {
        PasswordDialog.show(this.runnable.activity.getSupportFragmentManager(), new DismissRetryListener(this), account);
    }
}

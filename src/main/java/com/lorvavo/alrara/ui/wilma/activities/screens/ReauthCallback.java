/*
 * Answers the retry dialog that AuthRunnable shows after an authorization error, for the account
 * captured there. Success or a new password leads to authenticate(). A missing schedule opens the
 * password dialog, whose success DismissRetryListener turns into a rebuilt profile and
 * onSuccess().
 */
package com.lorvavo.alrara.ui.wilma.activities.screens;

import android.view.View;

import account2.SchoolAccount;

import app.session.SessionDialogs;

import password.PasswordDialog;

class ReauthCallback implements SessionDialogs.SessionCallback {
    final AuthRunnable runnable;
    final SchoolAccount account;

    ReauthCallback(final AuthRunnable runnable, final SchoolAccount account) {
        this.runnable = runnable;
        this.account = account;
    }

    @Override
    public void onRetry(View v) {
        // Retry restarts the authorization flow with this account's settings, the same as a
        // redirect, rather than replaying the pending load or delete.
        runnable.activity.startAuthorization(runnable.activity.session.getSettings(account));
    }

    @Override
    public void onSuccess() {
        runnable.activity.authenticate();
    }

    @Override
    public void onPasswordEntered(String password) {
        runnable.activity.session.setPassword(password, account);
        runnable.activity.authenticate();
    }

    @Override
    public void onRedirect() {
        runnable.activity.startAuthorization(runnable.activity.session.getSettings(account));
    }

    @Override
    public void onScheduleMissing() {
        PasswordDialog.show(runnable.activity.getSupportFragmentManager(),
                new DismissRetryListener(this), account);
    }
}

/*
 * Handles the user's choice in the retry dialog shown after an authorization error, acting on the
 * MenuItemActivity reached through the LoginErrorRunnable that built it. A typed password is
 * stored for the account before sign-in runs again. A redirect or retry restarts external
 * authorization with that account's settings. A missing schedule opens the password dialog, and
 * that dialog's success comes back here through onSuccess.
 */
package com.lorvavo.alrara.ui.wilma.foodtable.providers.amica.activities;

import android.view.View;

import account2.SchoolAccount;

import app.session.SessionDialogs;

import password.PasswordDialog;

class LoginErrorCallback
        implements
        SessionDialogs.SessionCallback {
    final LoginErrorRunnable runnable;
    /**
     * Account captured when the dialog was built; every action here uses it instead of reading the
     * current account again.
     */
    final SchoolAccount account;

    LoginErrorCallback(LoginErrorRunnable runnable, SchoolAccount account) {
        this.runnable = runnable;
        this.account = account;
    }

    @Override
    public void onPasswordEntered(String password) {
        runnable.activity.session.setPassword(password, account);
        runnable.activity.login();
    }

    @Override
    public void onRedirect() {
        MenuItemActivity activ = runnable.activity;
        activ.startAuthorization(activ.session.getSettings(account));
    }

    @Override
    public void onScheduleMissing() {
        PasswordDialog.show(runnable.activity.getSupportFragmentManager(), new RetryCallback(this), account);
    }

    /**
     * A retry restarts the external authorization, not the password login. Password success from
     * RetryCallback goes to onSuccess instead.
     */
    @Override
    public void onRetry(View view) {
        MenuItemActivity activ = runnable.activity;
        activ.startAuthorization(activ.session.getSettings(account));
    }

    @Override
    public void onSuccess() {
        runnable.activity.login();
    }
}

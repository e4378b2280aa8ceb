/*
 * Handles the user's choice in the session retry dialog shown after an authorization error, acting
 * on the runnable's activity and on the account captured when the dialog opened. Retry and
 * redirect both restart authorization with that account's settings. Success runs the session check
 * again, and so does an entered password once it has been stored. A missing schedule opens the
 * password dialog, and its success signs in again through ConfirmListener.
 */
package com.lorvavo.alrara.ui.wilma.foodtable.providers.jamix.activities;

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
    public void onRetry(View view) {
        runnable.activity.startAuthorization(runnable.activity.accountRepository.getSettings(this.account));
    }

    @Override
    public void onSuccess() {
        runnable.activity.attemptSignIn();
    }

    @Override
    public void onPasswordEntered(String password) {
        runnable.activity.accountRepository.setPassword(password, this.account);
        runnable.activity.attemptSignIn();
    }

    @Override
    public void onRedirect() {
        runnable.activity.startAuthorization(runnable.activity.accountRepository.getSettings(this.account));
    }

    @Override
    public void onScheduleMissing() {
        // On success, ConfirmListener calls onSuccess, which signs in again.
        PasswordDialog.show(runnable.activity.getSupportFragmentManager(), new ConfirmListener(this), this.account);
    }
}

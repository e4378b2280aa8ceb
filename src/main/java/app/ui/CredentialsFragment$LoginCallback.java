package app.ui;

import android.view.View;

import account2.SchoolAccount;

import app.session.SessionDialogs;

import mfa.MfaDialog;

import password.PasswordDialog;

/**
 * Session callback for the credentials screen. It is bound to one account, and that account's
 * stored settings restart sign-in.
 */
class CredentialsFragment$LoginCallback implements SessionDialogs.SessionCallback {
    final CredentialsFragment this$0;
    final SchoolAccount account;

    CredentialsFragment$LoginCallback(CredentialsFragment fragment, SchoolAccount account) {
        this.this$0 = fragment;
        this.account = account;
    }

    @Override
    public void onRetry(View view) {
        // Retry and redirect both restart sign-in from the bound account's settings.
        this.this$0.startSignIn(this.this$0.accountStore.getSettings(this.account));
    }

    @Override
    public void onSuccess() {
        this.this$0.onLoginSuccess();
    }

    @Override
    public void onPasswordEntered(String password) {
        // Saves the password for the bound account before success is reported.
        this.this$0.accountStore.setPassword2(password, this.account);
        this.this$0.onLoginSuccess();
    }

    @Override
    public void onRedirect() {
        this.this$0.startSignIn(this.this$0.accountStore.getSettings(this.account));
    }

    @Override
    public void onScheduleMissing() {
        // Opens the password dialog for the store's current account. Its success rebuilds the
        // profile and retries.
        PasswordDialog.show(this.this$0.getChildFragmentManager(), new SessionRefreshCallback(this), this.this$0.accountStore.getCurrentAccount());
    }

    static class SessionRefreshCallback implements MfaDialog.DialogListener {
        final CredentialsFragment$LoginCallback this$1;

        SessionRefreshCallback(CredentialsFragment$LoginCallback callback) {
            this.this$1 = callback;
        }

        @Override
        public void onCancelled() {
        }

        /**
         * Rebuilds the fragment's profile from the bound account, then retries sign-in. Cancelling
         * does nothing.
         */
        @Override
        public void onSuccess() {
            this.this$1.this$0.currentAccount = this.this$1.this$0.accountStore.buildProfile(this.this$1.account);
            this.this$1.onRetry(null);
        }
    }
}

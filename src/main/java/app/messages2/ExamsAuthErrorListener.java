/*
 * Recovers ExamsFragment from session errors for the account captured at construction, so a later
 * account switch does not change whose session is recovered. Success and password entry log in
 * again, and retry and redirect restart sign-in with that account's settings. A missing schedule
 * asks for the password first, and ReauthListener then rebuilds the profile before restarting
 * sign-in.
 */
package app.messages2;

import android.view.View;

import account2.SchoolAccount;
import app.session.SessionDialogs;
import mfa.MfaDialog;
import password.PasswordDialog;

/**
 * Session callback bound to one fixed account. Unlike the other callbacks, a retry restarts OIDC
 * sign-in rather than reloading.
 */
class ExamsAuthErrorListener implements SessionDialogs.SessionCallback {
    final ExamsFragment fragment;
    final SchoolAccount account;

    ExamsAuthErrorListener(ExamsFragment fragment, SchoolAccount account) {
        this.fragment = fragment;
        this.account = account;
    }

    @Override
    public void onSuccess() {
        fragment.login();
    }

    @Override
    public void onPasswordEntered(String password) {
        // The password goes to the captured account, not necessarily the current one.
        fragment.sessionStore.setPassword(password, account);
        // Stored first, so the store already holds the new password by the time login runs.
        fragment.login();
    }

    @Override
    public void onRetry(View anchor) {
        fragment.startSignIn(fragment.sessionStore.getSettings(account));
    }

    @Override
    public void onScheduleMissing() {
        PasswordDialog.show(fragment.getChildFragmentManager(), new ReauthListener(), account);
    }

    @Override
    public void onRedirect() {
        fragment.startSignIn(fragment.sessionStore.getSettings(account));
    }

    /**
     * Inner, not static, so it reaches the outer fragment and account, and its onRetry call goes
     * to the outer listener.
     */
    class ReauthListener implements MfaDialog.DialogListener {
        @Override
        public void onSuccess() {
            // The profile is built from the captured account, then sign-in is started again.
            fragment.account = fragment.sessionStore.buildProfile(account);
            onRetry(null);
        }

        @Override
        public void onCancelled() {
        }
    }
}

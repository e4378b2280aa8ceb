/*
 * Handles the choices from the retry dialog that NewsFragment shows after an authorization error,
 * for the school account captured when the error occurred. Retry and redirect restart sign-in with
 * that account's settings. Success re-runs signIn, and an entered password is stored for the
 * account first. A missing schedule opens the password dialog.
 */
package app.messages2;

import android.view.View;

import account2.SchoolAccount;
import app.session.SessionDialogs;
import password.PasswordDialog;

class AuthErrorCallback implements SessionDialogs.SessionCallback {
    final NewsFragment fragment;
    final SchoolAccount account;

    AuthErrorCallback(NewsFragment fragment, SchoolAccount account) {
        this.fragment = fragment;
        this.account = account;
    }

    @Override
    public void onRetry(View button) {
        fragment.startSignIn(fragment.session.getSettings(account));
    }

    @Override
    public void onSuccess() {
        fragment.signIn();
    }

    @Override
    public void onPasswordEntered(String password) {
        fragment.session.setPassword(password, account);
        fragment.signIn();
    }

    @Override
    public void onRedirect() {
        fragment.startSignIn(fragment.session.getSettings(account));
    }

    @Override
    public void onScheduleMissing() {
        PasswordDialog.show(fragment.getChildFragmentManager(), new AuthErrorReloadListener(this), account);
    }
}

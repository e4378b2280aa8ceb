/*
 * Receives the user's choice from a session retry dialog raised after an authorization error, and
 * turns it into the next sign-in step for one account fixed at construction. Retry and redirect
 * restart sign-in with that account's settings. An entered password is stored for that account
 * before a login check. A missing schedule opens the password dialog.
 */
package app.messages2;

import android.view.View;

import account2.SchoolAccount;
import app.session.SessionDialogs;
import password.PasswordDialog;

class AuthErrorListener implements SessionDialogs.SessionCallback {

    final GradebookFragment fragment;
    final SchoolAccount account;

    AuthErrorListener(GradebookFragment fragment, SchoolAccount account) {
        this.fragment = fragment;
        this.account  = account;
    }

    public void onScheduleMissing() {
        PasswordDialog.show(
                fragment.getChildFragmentManager(),
                new AuthErrorRetryCallback(this),
                account
        );
    }

    @Override public void onRetry(View view) {
        fragment.startSignIn(fragment.sessionManager.getSettings(account));
    }

    @Override public void onSuccess() {
        fragment.startLogin();
    }

    @Override public void onPasswordEntered(String password) {
        fragment.sessionManager.setPassword(password, account);
        fragment.startLogin();
    }

    @Override public void onRedirect() {
        fragment.startSignIn(fragment.sessionManager.getSettings(account));
    }

}

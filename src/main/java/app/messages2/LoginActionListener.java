/*
 * Handles the session dialog outcomes after a failed login. A retry or a newly entered password
 * calls signIn again with the original signInCallback, and a success does nothing. A redirect
 * reloads with a rebuilt profile. A missing schedule opens PasswordDialog with
 * ReloadFirstCallback, which finishes the sign-in directly instead of retrying.
 */
package app.messages2;

import android.view.View;

import app.session.SessionDialogs;

import password.PasswordDialog;

class LoginActionListener implements SessionDialogs.SessionCallback {

    final LoginCallback loginCallback;

    LoginActionListener(LoginCallback callback) {
        this.loginCallback = callback;
    }

    @Override
    public void onRetry(View anchor) {
        loginCallback.fragment.signIn(loginCallback.signInCallback);
    }

    @Override
    public void onSuccess() {
    }

    @Override
    public void onPasswordEntered(String password) {
        // The password is stored before signIn starts, so the new attempt uses it.
        loginCallback.fragment.accountManager.setPassword(password, loginCallback.fragment.account);
        loginCallback.fragment.signIn(loginCallback.signInCallback);
    }

    @Override
    public void onRedirect() {
        loginCallback.fragment.loadWithCredentials(loginCallback.fragment.accountManager.buildProfile(loginCallback.fragment.account));
    }

    @Override
    public void onScheduleMissing() {
        PasswordDialog.show(loginCallback.fragment.getChildFragmentManager(),
                new ReloadFirstCallback(this), loginCallback.fragment.account);
    }
}

/*
 * Handles the session dialog outcomes for a given SchoolAccount, which is held apart from the
 * fragment's own account field. A retry or a redirect reloads with a profile rebuilt for that
 * account. A sign-in success or a new password calls signIn with the fragment's signInCallback. A
 * missing schedule opens PasswordDialog with DialogReloadCallback.
 */
package app.messages2;

import android.view.View;

import account2.SchoolAccount;

import app.session.SessionDialogs;

import password.PasswordDialog;

class DialogActionListener implements SessionDialogs.SessionCallback {

    final MessagesFragment fragment;
    final SchoolAccount account;

    DialogActionListener(MessagesFragment fragment, SchoolAccount account) {
        this.fragment = fragment;
        this.account = account;
    }

    @Override
    public void onRetry(View anchor) {
        fragment.loadWithCredentials(fragment.accountManager.buildProfile(account));
    }

    @Override
    public void onSuccess() {
        fragment.signIn(fragment.signInCallback);
    }

    @Override
    public void onPasswordEntered(String password) {
        // The password is saved for the held account, not for fragment.account.
        fragment.accountManager.setPassword(password, account);
        fragment.signIn(fragment.signInCallback);
    }

    @Override
    public void onRedirect() {
        fragment.loadWithCredentials(fragment.accountManager.buildProfile(account));
    }

    @Override
    public void onScheduleMissing() {
        PasswordDialog.show(fragment.getChildFragmentManager(),
                new DialogReloadCallback(this), account);
    }
}

/*
 * Handles the retry dialog that appears after an OpenID authorization error on the groups screen,
 * bound to the account captured when the error happened. Retry and redirect restart sign-in with
 * that account's settings. Success or a new password reruns GroupsFragment's session check. The
 * missing-schedule case asks for a password, rebuilds the profile with buildProfile and restarts
 * sign-in. It uses the fragment's package-private sessionManager and userInfo, which are set in
 * onViewCreated.
 */
package app.messages2;

import android.view.View;

import account2.SchoolAccount;

import app.session.SessionDialogs;

import mfa.MfaDialog;

import password.PasswordDialog;

class GroupsAuthErrorListener implements SessionDialogs.SessionCallback {
    /**
     * Fragment whose sign-in, session check and profile this listener drives.
     */
    final GroupsFragment fragment;
    /**
     * Account that failed authorization, fixed at construction so every callback targets it.
     */
    final SchoolAccount account;

    GroupsAuthErrorListener(GroupsFragment fragment, SchoolAccount account) {
        this.fragment = fragment;
        this.account = account;
    }

    @Override
    public void onRetry(View view) {
        // Restarts sign-in, not a groups reload, because the failure was an authorization error.
        fragment.startSignIn(fragment.sessionManager.getSettings(account));
    }

    @Override
    public void onSuccess() {
        fragment.showLoginDialog();
    }

    @Override
    public void onPasswordEntered(String password) {
        // The password is stored for the captured account, then the session check reruns.
        fragment.sessionManager.setPassword(password, account);
        fragment.showLoginDialog();
    }

    @Override
    public void onRedirect() {
        fragment.startSignIn(fragment.sessionManager.getSettings(account));
    }

    @Override
    public void onScheduleMissing() {
        PasswordDialog.show(fragment.getChildFragmentManager(), new MfaDialog.DialogListener() {
            @Override
            public void onCancelled() {

            }

            @Override
            public void onSuccess() {
                // The profile is rebuilt from the captured account, not from the merged current
                // profile.
                fragment.userInfo = fragment.sessionManager.buildProfile(account);
                // The view argument is ignored, so null is passed.
                onRetry(null);
            }
        }, account);
    }
}

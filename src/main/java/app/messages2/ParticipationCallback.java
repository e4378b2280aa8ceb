/*
 * Routes the choices made in the retry dialog from showAuthError back into the fragment, for one
 * account fixed at construction. Retry and redirect both restart OIDC sign-in with that account's
 * settings. Success reruns startLogin, a new password is stored before startLogin reruns, and a
 * missing schedule opens the password dialog.
 */
package app.messages2;

import android.view.View;

import account2.SchoolAccount;
import password.PasswordDialog;
import app.session.SessionDialogs;

class ParticipationCallback implements SessionDialogs.SessionCallback {
    final EventJoinDialogFragment fragment;
    final SchoolAccount account;

    ParticipationCallback(EventJoinDialogFragment fragment, SchoolAccount account) {
        this.fragment = fragment;
        this.account = account;
    }

    @Override
    public void onRetry(View dialogView) {
        fragment.startSignIn(fragment.wilmaSession.getSettings(account));
    }

    @Override
    public void onSuccess() {
        fragment.startLogin();
    }

    @Override
    public void onPasswordEntered(String password) {
        fragment.wilmaSession.setPassword(password, account);
        fragment.startLogin();
    }

    @Override
    public void onRedirect() {
        fragment.startSignIn(fragment.wilmaSession.getSettings(account));
    }

    @Override
    public void onScheduleMissing() {
        // ReturnCallback turns a successful password entry into onRetry.
        PasswordDialog.show(fragment.getChildFragmentManager(), new ReturnCallback(this), account);
    }
}

/*
 * Routes the session-error callbacks of GradebookFragment to a reload, a login or a new sign-in.
 * Every call reads the fragment's current account at the moment it runs, so these paths follow an
 * account switch made after the error appeared.
 */
package app.messages2;

import android.view.View;

import app.session.SessionDialogs;
import password.PasswordDialog;

/**
 * Callbacks for a failed school load. Retry only reloads the data. The password, redirect and
 * success paths log in again for whichever account is current when they run.
 */
class GradebookErrorListener implements SessionDialogs.SessionCallback {

    final GradebookFragment fragment;

    GradebookErrorListener(GradebookFragment fragment) {
        this.fragment = fragment;
    }

    @Override public void onRetry(View v) {
        fragment.loadData(true);
    }

    @Override public void onSuccess() {
        fragment.startLogin();
    }

    @Override public void onPasswordEntered(String password) {
        // Saved before startLogin, so the login that follows finds the new password in place.
        fragment.sessionManager.setPassword(password,
                fragment.sessionManager.getCurrentAccount());
        fragment.startLogin();
    }

    @Override public void onRedirect() {
        fragment.startSignIn(fragment.sessionManager
                .getSettings(fragment.sessionManager.getCurrentAccount()));
    }

    public void onScheduleMissing() {
        // The password dialog's result goes to ReloadCallback, which is given this listener.
        PasswordDialog.show(
                fragment.getChildFragmentManager(),
                new ReloadCallback(this),
                fragment.sessionManager.getCurrentAccount()
        );
    }

}

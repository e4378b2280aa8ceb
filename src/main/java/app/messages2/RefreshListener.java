/*
 * Each callback either reloads observations or authenticates the current account again. Retry
 * reloads with the swipe spinner, success and a new password run startLogin, redirect starts the
 * sign-in flow, and a missing schedule opens the password dialog with RefreshCallback.
 */
package app.messages2;

import android.view.View;

import app.session.SessionDialogs;

import password.PasswordDialog;

/**
 * SessionCallback for the error shown when cached observations exist.
 */
class RefreshListener implements SessionDialogs.SessionCallback {
    final ObservationsFragment2 fragment;

    RefreshListener(ObservationsFragment2 fragment) {
        this.fragment = fragment;
    }

    @Override public void onRetry(View ignored) { fragment.loadObservations(false); }
    @Override public void onSuccess() { fragment.startLogin(); }

    @Override
    public void onPasswordEntered(String password) {
        // The password is stored on the current account first, so startLogin's session check uses
        // it.
        fragment.session.setPassword(password, fragment.session.getCurrentAccount());
        fragment.startLogin();
    }

    @Override
    public void onRedirect() {
        fragment.startSignIn(fragment.session.getSettings(fragment.session.getCurrentAccount()));
    }

    @Override
    public void onScheduleMissing() {
        PasswordDialog.show(fragment.getChildFragmentManager(), new RefreshCallback(this), fragment.session.getCurrentAccount());
    }
}

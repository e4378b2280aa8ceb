/*
 * Recovers ObservationsFragment2 from a session error: retry reloads with the full progress bar,
 * success and password entry log in again, and redirect restarts sign-in. The account is looked up
 * from the session at each call rather than captured, so whatever account is current then is the
 * one used.
 */
package app.messages2;

import android.view.View;

import app.session.SessionDialogs;

import password.PasswordDialog;

/**
 * SessionCallback for the error shown when no cached observations exist.
 */
class Observations2ErrorListener implements SessionDialogs.SessionCallback {
    final ObservationsFragment2 fragment;

    Observations2ErrorListener(ObservationsFragment2 fragment) {
        this.fragment = fragment;
    }

    /**
     * True because showErrorDialog hid the content, so the progress bar is the only visible
     * indicator.
     */
    @Override public void onRetry(View ignored) { fragment.loadObservations(true); }
    @Override public void onSuccess() { fragment.startLogin(); }

    @Override
    public void onPasswordEntered(String password) {
        // Saved ahead of startLogin, so the login runs with the new password in place.
        fragment.session.setPassword(password, fragment.session.getCurrentAccount());
        fragment.startLogin();
    }

    @Override
    public void onRedirect() {
        fragment.startSignIn(fragment.session.getSettings(fragment.session.getCurrentAccount()));
    }

    @Override
    public void onScheduleMissing() {
        // On success Observations2RetryCallback rebuilds the profile and reloads with the full
        // progress bar.
        PasswordDialog.show(fragment.getChildFragmentManager(), new Observations2RetryCallback(this), fragment.session.getCurrentAccount());
    }
}

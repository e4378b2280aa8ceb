/*
 * Maps each session dialog outcome onto an ExamsFragment call. Success or a new password leads to
 * login, a redirect to sign-in with the current account's settings, and a missing schedule to a
 * password dialog.
 */
package app.messages2;

import android.view.View;

import app.session.SessionDialogs;
import mfa.MfaDialog;
import password.PasswordDialog;

/**
 * Session callback for the error state shown when nothing is cached and for the prompt shown over
 * cached exams. A retry reloads starting from the cache.
 */
class RetryCallback implements SessionDialogs.SessionCallback {
    final ExamsFragment fragment;

    RetryCallback(ExamsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onSuccess() {
        fragment.login();
    }

    @Override
    public void onPasswordEntered(String password) {
        // The password is saved for the current account before login is called.
        fragment.sessionStore.setPassword(password, fragment.sessionStore.getCurrentAccount());
        fragment.login();
    }

    @Override
    public void onRetry(View anchor) {
        fragment.loadExams();
    }

    @Override
    public void onScheduleMissing() {
        PasswordDialog.show(fragment.getChildFragmentManager(), new ReauthListener(), fragment.sessionStore.getCurrentAccount());
    }

    @Override
    public void onRedirect() {
        fragment.startSignIn(fragment.sessionStore.getSettings(fragment.sessionStore.getCurrentAccount()));
    }

    class ReauthListener implements MfaDialog.DialogListener {

        @Override
        public void onSuccess() {
            // The profile is re-read first, so the reload started by onRetry reads the cache and
            // fetches with the refreshed account.
            fragment.account = fragment.sessionStore.getMergedCurrentProfile();
            onRetry(null);
        }

        @Override
        public void onCancelled() {
        }
    }
}

/*
 * Maps session dialog outcomes onto ExamsFragment calls. Success and a new password start a login,
 * a retry restarts the cache-first exam load, a missing schedule opens a password dialog, and a
 * redirect starts sign-in with the current account's settings.
 */
package app.messages2;

import android.view.View;

import app.session.SessionDialogs;
import mfa.MfaDialog;
import password.PasswordDialog;

class CredentialsCallback implements SessionDialogs.SessionCallback {
    final ExamsFragment fragment;

    CredentialsCallback(ExamsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onSuccess() {
        fragment.login();
    }

    @Override
    public void onPasswordEntered(String password) {
        // The password is stored for the current account before login is called.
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
            // The profile is re-read before retrying, so the reload works from the current
            // account's data.
            fragment.account = fragment.sessionStore.getMergedCurrentProfile();
            onRetry(null);
        }

        @Override
        public void onCancelled() {
        }
    }
}

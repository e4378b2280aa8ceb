/*
 * Handles the choices from the timed retry that NewsFragment shows when a refresh fails while
 * cached news is on screen. Retry reloads through startLoading, and success re-runs signIn.
 * Redirect restarts sign-in with the current account's settings. A missing schedule opens the
 * password dialog, whose listener reloads the profile and retries.
 */
package app.messages2;

import android.view.View;

import app.session.SessionDialogs;
import password.PasswordDialog;

class ErrorDialogCallback implements SessionDialogs.SessionCallback {
    final NewsFragment fragment;

    ErrorDialogCallback(NewsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onRetry(View button) {
        this.fragment.startLoading();
    }

    @Override
    public void onSuccess() {
        this.fragment.signIn();
    }

    @Override
    public void onPasswordEntered(String password) {

    }

    @Override
    public void onRedirect() {
        this.fragment.startSignIn(this.fragment.session.getSettings(
                this.fragment.session.getCurrentAccount()));
    }

    @Override
    public void onScheduleMissing() {
        PasswordDialog.show(this.fragment.getChildFragmentManager(),
                new ErrorDialogReloadListener(this), this.fragment.session.getCurrentAccount());
    }
}

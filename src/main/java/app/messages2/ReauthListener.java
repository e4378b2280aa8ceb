package app.messages2;

import android.view.View;

import account2.SchoolAccount;

import app.session.SessionDialogs;

import password.PasswordDialog;

/**
 * Callback for the authorization error dialog; acts on the account that was
 * current when the error occurred.
 */
class ReauthListener implements SessionDialogs.SessionCallback {
    /**
     * Set once at construction; later account switches do not change which account these callbacks
     * use.
     */
    final ObservationsFragment2 fragment;
    final SchoolAccount account;

    ReauthListener(ObservationsFragment2 fragment, SchoolAccount account) {
        this.fragment = fragment;
        this.account = account;
    }

    /**
     * Retry starts a fresh sign-in with the settings of the captured account.
     */
    @Override public void onRetry(View view) { fragment.startSignIn(fragment.session.getSettings(account)); }
    @Override public void onSuccess() { fragment.startLogin(); }

    @Override
    public void onPasswordEntered(String password) {
        fragment.session.setPassword(password, account);
        fragment.startLogin();
    }

    @Override
    public void onRedirect() {
        fragment.startSignIn(fragment.session.getSettings(account));
    }

    /** Shows the dialog; on success the profile is rebuilt and onRetry runs again. */
    @Override
    public void onScheduleMissing() {
        PasswordDialog.show(
                fragment.getChildFragmentManager(),
                new ReauthCallback(this),
                account);
    }
}

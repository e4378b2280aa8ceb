/*
 * Handles the retry dialog that showAuthError opens and acts on the SchoolAccount captured at that
 * moment. Retry and redirect both restart the OIDC sign-in, whose tokens return through
 * onTokensReady.
 */
package app.messages2;

import android.view.View;

import account2.SchoolAccount;
import password.PasswordDialog;
import app.session.SessionDialogs;

class RetryListener implements SessionDialogs.SessionCallback {
    final CourseTrayFragment fragment;
    final SchoolAccount schoolAccount;

    RetryListener(CourseTrayFragment courseTrayFragment, SchoolAccount schoolAccount) {
        this.fragment = courseTrayFragment;
        this.schoolAccount = schoolAccount;
    }

    @Override
    public void onRetry(View dialog_view) {
        fragment.startSignIn(fragment.wilmaSession.getSettings(schoolAccount));
    }

    @Override
    public void onSuccess() {
        fragment.signIn();
    }

    @Override
    public void onPasswordEntered(String password) {
        fragment.wilmaSession.setPassword(password, schoolAccount);
        fragment.signIn();
    }

    @Override
    public void onRedirect() {
        fragment.startSignIn(fragment.wilmaSession.getSettings(schoolAccount));
    }

    @Override
    public void onScheduleMissing() {
        // ReloadListener calls onRetry after the dialog succeeds, so this path also ends in a new
        // OIDC sign-in.
        PasswordDialog.show(fragment.getChildFragmentManager(), new ReloadListener(this), schoolAccount);
    }
}

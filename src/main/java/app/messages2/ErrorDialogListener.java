/*
 * Turns the choice made in the error layout from CourseTrayFragment.onError into fragment calls:
 * retry reloads the trays with the progress bar, and success or a new password runs signIn again.
 * The password-dialog path finishes in ReloadAfterErrorListener, and redirect does nothing.
 */
package app.messages2;

import android.view.View;

import password.PasswordDialog;
import app.session.SessionDialogs;

class ErrorDialogListener implements SessionDialogs.SessionCallback {
    final CourseTrayFragment fragment;

    ErrorDialogListener(CourseTrayFragment courseTrayFragment) {
        this.fragment = courseTrayFragment;
    }

    @Override
    public void onRetry(View view) {
        fragment.loadTrays(true);
    }

    @Override
    public void onSuccess() {
        fragment.signIn();
    }

    @Override
    public void onPasswordEntered(String password) {
        fragment.wilmaSession.setPassword(password, fragment.wilmaSession.getCurrentAccount());
        fragment.signIn();
    }

    @Override
    public void onRedirect() {

    }

    @Override
    public void onScheduleMissing() {
        PasswordDialog.show(fragment.getChildFragmentManager(),
                new ReloadAfterErrorListener(this),
                fragment.wilmaSession.getCurrentAccount());
    }
}

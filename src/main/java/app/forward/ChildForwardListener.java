package app.forward;

import android.view.View;

import app.session.SessionDialogs;

import password.PasswordDialog;

/**
 * Callback for session errors while loading or forwarding child accounts: resumes the
 * pending request, signs in again or asks for verification.
 */
class ChildForwardListener implements SessionDialogs.SessionCallback {

    final ForwardChildDialog dialog;

    ChildForwardListener(ForwardChildDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onRetry(View v) {
        // -2 and -3 mirror REQUEST_KEYS_CHILD and REQUEST_FORWARD_CHILD; any other value does
        // nothing.
        if (dialog.pendingAction == -2) {
            dialog.requestKeys();
        } else if (dialog.pendingAction == -3) {
            dialog.forwardSelectedChild();
        }
    }

    @Override
    public void onSuccess() {
        dialog.showLoginDialog();
    }

    @Override
    public void onPasswordEntered(String newPassword) {
        // The password is stored for the dialog's credentials, not for the session's current
        // account.
        dialog.session.setPassword(newPassword, dialog.credentials);
        dialog.showLoginDialog();
    }

    @Override
    public void onRedirect() {
        dialog.startSignIn(dialog.session.getSettings(dialog.session.getCurrentAccount()));
    }

    @Override
    public void onScheduleMissing() {
        // After verification, RetryListener resumes the pending request through onRetry.
        PasswordDialog.show(dialog.getChildFragmentManager(), new RetryListener(this), dialog.session.getCurrentAccount());
    }
}

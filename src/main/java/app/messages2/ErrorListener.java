/*
 * Handles session dialog callbacks for the observations fragment. A retry restarts its
 * cache-then-network load. A missing schedule opens the password dialog for the current account,
 * whose ConfirmListener refreshes the profile and retries after success; the remaining callbacks
 * do nothing.
 */
package app.messages2;

import android.view.View;

import password.PasswordDialog;
import app.session.SessionDialogs;

class ErrorListener implements SessionDialogs.SessionCallback {

    final ObservationsFragment fragment;

    ErrorListener(ObservationsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onRetry(View view) {
        fragment.startLoadTask();
    }

    @Override
    public void onScheduleMissing() {
        // The ConfirmListener is given this listener so that it can reach the fragment and reuse
        // onRetry.
        PasswordDialog.show(fragment.getChildFragmentManager(), new ConfirmListener(this), fragment.accountSession.getCurrentAccount());
    }

    @Override
    public void onRedirect() {

    }

    @Override
    public void onPasswordEntered(String newPassword) {

    }

    @Override
    public void onSuccess() {

    }
}

/*
 * Password-dialog listener for ReauthListener: cancel does nothing, success rebuilds the
 * fragment's profile from the stored account and calls onRetry, which starts sign-in again.
 */
package app.messages2;

import mfa.MfaDialog;

/**
 * Holder for the MfaDialog.DialogListener inside ReauthListener.
 */
class ReauthCallback implements MfaDialog.DialogListener {
    final ReauthListener listener;

    ReauthCallback(ReauthListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCancelled() { }

    @Override
    public void onSuccess() {
        listener.fragment.user = listener.fragment.session.buildProfile(listener.account);
        listener.onRetry(null);
    }
}

package app.forward;

import mfa.MfaDialog;

/**
 * Dialog listener for password verification during child forwarding.
 */
class RetryListener implements MfaDialog.DialogListener {

    final ChildForwardListener listener;

    RetryListener(ChildForwardListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCancelled() {
    }

    @Override
    public void onSuccess() {
        // The profile is refreshed before resuming, so the repeated request uses the verified
        // session.
        listener.dialog.currentKeys = listener.dialog.session.getMergedCurrentProfile();
        // onRetry does not use the view, so null is enough.
        listener.onRetry(null);
    }
}

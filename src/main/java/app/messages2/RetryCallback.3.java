package app.messages2;

import mfa.MfaDialog;

/**
 * Holder for the MfaDialog.DialogListener inside RetryListener.
 */
class RetryCallback implements MfaDialog.DialogListener {
    final RetryListener listener;

    RetryCallback(RetryListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCancelled() { }

    @Override
    public void onSuccess() {
        // Refreshed before retrying, because loadObservations reads the server URL and cookies
        // from user.
        listener.fragment.user = listener.fragment.session.getMergedCurrentProfile();
        listener.onRetry(null);
    }
}

/*
 * Password-dialog listener for Observations2ErrorListener: on success it replaces the fragment's
 * user with the merged current profile, then runs the listener's retry. Cancelling does nothing
 * and leaves the error as shown.
 */
package app.messages2;

import mfa.MfaDialog;

/**
 * Holder for the MfaDialog.DialogListener inside Observations2ErrorListener.
 */
class Observations2RetryCallback implements MfaDialog.DialogListener {
    final Observations2ErrorListener listener;

    Observations2RetryCallback(Observations2ErrorListener listener) {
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

/*
 * Links the password dialog back to ParticipationCallback: success restarts OIDC sign-in through
 * onRetry, and cancelling does nothing.
 */
package app.messages2;

import mfa.MfaDialog;

class ReturnCallback implements MfaDialog.DialogListener {
    final ParticipationCallback callback;

    ReturnCallback(ParticipationCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onCancelled() {}

    @Override
    public void onSuccess() {
        callback.onRetry(null);
    }
}

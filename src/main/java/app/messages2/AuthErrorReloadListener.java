/*
 * After the password dialog from AuthErrorCallback succeeds, rebuilds the fragment's profile from
 * the captured account, then restarts sign-in through onRetry. Cancelling does nothing.
 */
package app.messages2;

import mfa.MfaDialog;

class AuthErrorReloadListener implements MfaDialog.DialogListener {
    final AuthErrorCallback callback;

    AuthErrorReloadListener(AuthErrorCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onCancelled() {

    }

    @Override
    public void onSuccess() {
        callback.fragment.account =
                callback.fragment.session.buildProfile(callback.account);
        callback.onRetry(null);
    }
}

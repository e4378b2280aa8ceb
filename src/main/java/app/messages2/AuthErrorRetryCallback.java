/*
 * Password-dialog listener created by an AuthErrorListener: it reaches that listener's fragment
 * and account, and a success feeds back into the listener's retry with a null anchor.
 */
package app.messages2;

import mfa.MfaDialog;

class AuthErrorRetryCallback implements MfaDialog.DialogListener {

    final AuthErrorListener listener;

    AuthErrorRetryCallback(AuthErrorListener listener) {
        this.listener = listener;
    }

    @Override public void onCancelled() {}

    /**
     * After the password dialog succeeds, the profile is rebuilt for the captured account and OIDC
     * sign-in starts again.
     */
    @Override public void onSuccess() {
        listener.fragment.gradeBook =
                listener.fragment.sessionManager.buildProfile(listener.account);
        listener.onRetry(null);
    }

}

/*
 * Password-dialog callback for RetryListener: on success it builds the fragment's account from the
 * saved SchoolAccount, then calls onRetry, which starts the OIDC sign-in. Cancelling does nothing.
 */
package app.messages2;

import mfa.MfaDialog;

class ReloadListener implements MfaDialog.DialogListener {
    final RetryListener retryListener;

    ReloadListener(RetryListener retryListener) {
        this.retryListener = retryListener;
    }

    @Override
    public void onCancelled() {

    }

    @Override
    public void onSuccess() {
        retryListener.fragment.account = retryListener.fragment.wilmaSession.buildProfile(retryListener.schoolAccount);
        retryListener.onRetry(null);
    }
}

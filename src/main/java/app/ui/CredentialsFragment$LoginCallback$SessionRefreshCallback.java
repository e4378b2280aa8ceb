package app.ui;

import mfa.MfaDialog;

class CredentialsFragment$LoginCallback$SessionRefreshCallback implements MfaDialog.DialogListener {
    final CredentialsFragment$LoginCallback this$1;

    CredentialsFragment$LoginCallback$SessionRefreshCallback(CredentialsFragment$LoginCallback callback) {
        this.this$1 = callback;
    }

    @Override
    public void onCancelled() {
    }

    /**
     * Rebuilds the fragment's profile from the bound account, then retries sign-in. Cancelling
     * does nothing.
     */
    @Override
    public void onSuccess() {
        this.this$1.this$0.currentAccount = this.this$1.this$0.accountStore.buildProfile(this.this$1.account);
        this.this$1.onRetry(null);
    }
}

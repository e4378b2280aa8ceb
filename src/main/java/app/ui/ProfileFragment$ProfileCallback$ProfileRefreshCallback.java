package app.ui;

import mfa.MfaDialog;

class ProfileFragment$ProfileCallback$ProfileRefreshCallback implements MfaDialog.DialogListener {
    final ProfileFragment$ProfileCallback this$1;

    ProfileFragment$ProfileCallback$ProfileRefreshCallback(ProfileFragment$ProfileCallback callback) {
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

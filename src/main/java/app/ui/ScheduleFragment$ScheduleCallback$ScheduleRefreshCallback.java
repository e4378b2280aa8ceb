package app.ui;

import mfa.MfaDialog;

class ScheduleFragment$ScheduleCallback$ScheduleRefreshCallback implements MfaDialog.DialogListener {
    final ScheduleFragment$ScheduleCallback this$1;

    ScheduleFragment$ScheduleCallback$ScheduleRefreshCallback(ScheduleFragment$ScheduleCallback callback) {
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

package app.ui;

import mfa.MfaDialog;

class PeriodStatsFragment$PeriodStatsRetryCallback$PeriodStatsRetryRefreshCallback implements MfaDialog.DialogListener {
    final PeriodStatsFragment$PeriodStatsRetryCallback this$1;

    PeriodStatsFragment$PeriodStatsRetryCallback$PeriodStatsRetryRefreshCallback(PeriodStatsFragment$PeriodStatsRetryCallback callback) {
        this.this$1 = callback;
    }

    @Override
    public void onCancelled() {
    }

    /**
     * Rereads the merged current profile instead of building one from a single account, then
     * reloads exams through onRetry.
     */
    @Override
    public void onSuccess() {
        this.this$1.this$0.currentAccount = this.this$1.this$0.accountStore.getMergedCurrentProfile();
        this.this$1.onRetry(null);
    }
}

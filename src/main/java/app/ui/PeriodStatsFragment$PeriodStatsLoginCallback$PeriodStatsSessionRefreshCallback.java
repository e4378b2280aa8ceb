package app.ui;

import mfa.MfaDialog;

class PeriodStatsFragment$PeriodStatsLoginCallback$PeriodStatsSessionRefreshCallback implements MfaDialog.DialogListener {
    final PeriodStatsFragment$PeriodStatsLoginCallback this$1;

    PeriodStatsFragment$PeriodStatsLoginCallback$PeriodStatsSessionRefreshCallback(PeriodStatsFragment$PeriodStatsLoginCallback callback) {
        this.this$1 = callback;
    }

    @Override
    public void onCancelled() {
    }

    /**
     * Rebuilds the profile from the bound account, then onRetry restarts sign-in with that
     * account's stored settings.
     */
    @Override
    public void onSuccess() {
        this.this$1.this$0.currentAccount = this.this$1.this$0.accountStore.buildProfile(this.this$1.account);
        this.this$1.onRetry(null);
    }
}

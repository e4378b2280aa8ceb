package app.ui;

import android.view.View;

import app.session.SessionDialogs;

import password.PasswordDialog;

/**
 * Handles session errors while exams load. Retry only reloads, while success and a new password
 * run a full signIn.
 */
class PeriodStatsFragment$PeriodStatsRetryCallback implements SessionDialogs.SessionCallback {
    final PeriodStatsFragment this$0;

    PeriodStatsFragment$PeriodStatsRetryCallback(PeriodStatsFragment fragment) {
        this.this$0 = fragment;
    }

    @Override
    public void onRetry(View view) {
        // Content is shown again before reloading because onSessionError hid it.
        this.this$0.showContent();
        this.this$0.requestExams();
    }

    @Override
    public void onSuccess() {
        this.this$0.signIn();
    }

    @Override
    public void onPasswordEntered(String password) {
        // Saves the password for the store's current account, then runs a full signIn.
        this.this$0.accountStore.setPassword2(password, this.this$0.accountStore.getCurrentAccount());
        this.this$0.signIn();
    }

    @Override
    public void onRedirect() {
    }

    @Override
    public void onScheduleMissing() {
        PasswordDialog.show(this.this$0.getChildFragmentManager(), new PeriodStatsFragment$PeriodStatsRetryCallback$PeriodStatsRetryRefreshCallback(this), this.this$0.accountStore.getCurrentAccount());
    }
}

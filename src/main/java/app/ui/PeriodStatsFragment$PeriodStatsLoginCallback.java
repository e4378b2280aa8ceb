package app.ui;

import android.view.View;

import account2.SchoolAccount;

import app.session.SessionDialogs;

import password.PasswordDialog;

/**
 * Used after an authorization error. It is bound to the account that was current then, and retries
 * and redirects sign that account in again.
 */
class PeriodStatsFragment$PeriodStatsLoginCallback implements SessionDialogs.SessionCallback {
    final PeriodStatsFragment this$0;
    final SchoolAccount account;

    PeriodStatsFragment$PeriodStatsLoginCallback(PeriodStatsFragment fragment, SchoolAccount account) {
        this.this$0 = fragment;
        this.account = account;
    }

    @Override
    public void onRetry(View view) {
        this.this$0.startSignIn(this.this$0.accountStore.getSettings(this.account));
    }

    @Override
    public void onSuccess() {
        this.this$0.signIn();
    }

    @Override
    public void onPasswordEntered(String password) {
        // Saves the password for the bound account, but the signIn that follows checks the store's
        // current account.
        this.this$0.accountStore.setPassword2(password, this.account);
        this.this$0.signIn();
    }

    @Override
    public void onRedirect() {
        this.this$0.startSignIn(this.this$0.accountStore.getSettings(this.account));
    }

    @Override
    public void onScheduleMissing() {
        PasswordDialog.show(this.this$0.getChildFragmentManager(), new PeriodStatsFragment$PeriodStatsLoginCallback$PeriodStatsSessionRefreshCallback(this), this.this$0.accountStore.getCurrentAccount());
    }
}

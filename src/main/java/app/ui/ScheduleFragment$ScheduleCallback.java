package app.ui;

import android.view.View;

import account2.SchoolAccount;

import app.session.SessionDialogs;

import password.PasswordDialog;

/**
 * Session callback for the schedule screen. It is bound to one account, and that account's stored
 * settings restart sign-in.
 */
class ScheduleFragment$ScheduleCallback implements SessionDialogs.SessionCallback {
    final ScheduleFragment this$0;
    final SchoolAccount account;

    ScheduleFragment$ScheduleCallback(ScheduleFragment fragment, SchoolAccount account) {
        this.this$0 = fragment;
        this.account = account;
    }

    @Override
    public void onRetry(View view) {
        // Retry and redirect both restart sign-in from the bound account's settings.
        this.this$0.startSignIn(this.this$0.accountStore.getSettings(this.account));
    }

    @Override
    public void onSuccess() {
        this.this$0.onLoginSuccess();
    }

    @Override
    public void onPasswordEntered(String password) {
        // Saves the password for the bound account before success is reported.
        this.this$0.accountStore.setPassword2(password, this.account);
        this.this$0.onLoginSuccess();
    }

    @Override
    public void onRedirect() {
        this.this$0.startSignIn(this.this$0.accountStore.getSettings(this.account));
    }

    @Override
    public void onScheduleMissing() {
        // Opens the password dialog for the store's current account. Its success rebuilds the
        // profile and retries.
        PasswordDialog.show(this.this$0.getChildFragmentManager(), new ScheduleFragment$ScheduleCallback$ScheduleRefreshCallback(this), this.this$0.accountStore.getCurrentAccount());
    }
}

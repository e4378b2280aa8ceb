/*
 * Handles session dialog outcomes for an EncryptionFragment and one account fixed at construction.
 * Retry and redirect reapply that account's stored settings, and success rechecks the session. An
 * entered password is saved to the account before the recheck. A missing schedule opens
 * PasswordDialog, whose success loops back into onRetry through RetryAfterLoginListener.
 */
package app.settings3;

import android.view.View;

import account2.SchoolAccount;

import app.session.SessionDialogs;

import password.PasswordDialog;

class SessionDialogListener implements SessionDialogs.SessionCallback {
    final EncryptionFragment fragment;
    /**
     * The account whose settings are reapplied and whose password is set by the callbacks below.
     */
    final SchoolAccount account;

    SessionDialogListener(EncryptionFragment encryptionFragment, SchoolAccount schoolAccount) {
        this.fragment = encryptionFragment;
        this.account = schoolAccount;
    }

    @Override
    public void onRetry(View v) {
        this.fragment.applySettings(this.fragment.accountRepository.getSettings(this.account));
    }

    @Override
    public void onPasswordEntered(String password) {
        this.fragment.accountRepository.setPassword(password, this.account);
        this.fragment.recheckSession();
    }

    @Override
    public void onSuccess() {
        this.fragment.recheckSession();
    }

    @Override
    public void onRedirect() {
        this.fragment.applySettings(this.fragment.accountRepository.getSettings(this.account));
    }

    @Override
    public void onScheduleMissing() {
        PasswordDialog.show(this.fragment.getChildFragmentManager(), new RetryAfterLoginListener(this), this.fragment.accountRepository.getCurrentAccount());
    }
}

/*
 * Finishes the PasswordDialog opened by AuthDialogCallback. On success it rebuilds the fragment's
 * account from the captured SchoolAccount, then restarts sign-in through onRetry. Cancelling does
 * nothing.
 */
package app.homework2;

import account.AccountRepository;
import account2.SchoolAccount;

import mfa.MfaDialog;

class AuthDialogDoneCallback implements MfaDialog.DialogListener {
    final AuthDialogCallback callback;

    AuthDialogDoneCallback(AuthDialogCallback callback) {
        this.callback = callback;
    }

    public void onCancelled() {
    }

    public void onSuccess() {
        AuthDialogCallback authDialogCallback = this.callback;
        HomeworksFragment homeworksFragment = authDialogCallback.fragment;
        AccountRepository aRepository = homeworksFragment.userSession;
        SchoolAccount dAccount = this.callback.schoolAccount;
        homeworksFragment.account = aRepository.buildProfile(dAccount);
        this.callback.onRetry(null);
    }
}

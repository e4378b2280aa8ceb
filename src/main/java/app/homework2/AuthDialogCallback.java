/*
 * Handles the choices a user makes in the session dialog that HomeworksFragment.showAuthError
 * opens after an authorization failure. It is bound to the SchoolAccount captured when that error
 * appeared. Retry and redirect restart sign-in with that account's settings. Success runs login.
 * An entered password is saved for the account before login. A missing schedule opens
 * PasswordDialog, whose result goes to AuthDialogDoneCallback.
 */
package app.homework2;

import android.view.View;

import account.AccountRepository;
import account2.SchoolAccount;

import app.session.SessionDialogs;

import password.PasswordDialog;

class AuthDialogCallback implements SessionDialogs.SessionCallback {
    final HomeworksFragment fragment;

    final SchoolAccount schoolAccount;

    AuthDialogCallback(final HomeworksFragment fragment, final SchoolAccount schoolAccount) {
        this.fragment = fragment;
        this.schoolAccount = schoolAccount;
    }

    public void onRetry(View v) {
        HomeworksFragment homeworksFragment = this.fragment;
        AccountRepository aRepository = homeworksFragment.userSession;
        SchoolAccount dAccount = this.schoolAccount;
        // The settings come from the captured schoolAccount, not from getCurrentAccount, so
        // sign-in restarts for the account that failed.
        homeworksFragment.startSignIn(aRepository.getSettings(dAccount));
    }

    public void onSuccess() {
        HomeworksFragment homeworksFragment = this.fragment;
        homeworksFragment.login();
    }

    public void onPasswordEntered(String password) {
        HomeworksFragment homeworksFragment = this.fragment;
        AccountRepository aRepository = homeworksFragment.userSession;
        SchoolAccount dAccount = this.schoolAccount;
        // The password is stored before login, so the session check that login starts can use it.
        aRepository.setPassword(password, dAccount);
        homeworksFragment = this.fragment;
        homeworksFragment.login();
    }

    public void onRedirect() {
        HomeworksFragment homeworksFragment = this.fragment;
        AccountRepository aRepository = homeworksFragment.userSession;
        SchoolAccount dAccount = this.schoolAccount;
        homeworksFragment.startSignIn(aRepository.getSettings(dAccount));
    }

    public void onScheduleMissing() {
        HomeworksFragment homeworksFragment = this.fragment;
        AccountRepository aRepository = homeworksFragment.userSession;
        PasswordDialog.show(homeworksFragment.getChildFragmentManager(), new AuthDialogDoneCallback(this), aRepository.getCurrentAccount());

    }
}

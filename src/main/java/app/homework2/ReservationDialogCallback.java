/*
 * Handles the choices made in the session dialog that HomeworksFragment.onError shows when a
 * homework fetch fails. Each action reads the repository's current account at the time of the
 * call. Retry reloads with full-screen progress. Success and an entered password both run login,
 * and the password is saved first. A redirect starts sign-in. A missing schedule opens
 * PasswordDialog, whose result goes to ReservationDialogDoneCallback.
 */
package app.homework2;

import android.view.View;

import account.AccountRepository;

import app.session.SessionDialogs;

import password.PasswordDialog;

class ReservationDialogCallback implements SessionDialogs.SessionCallback {
    final HomeworksFragment fragment;

    ReservationDialogCallback(final HomeworksFragment fragment) {
        this.fragment = fragment;
    }

    public void onRetry(View view) {
        HomeworksFragment homeworksFragment = this.fragment;
        homeworksFragment.refresh(true);
    }

    public void onSuccess() {
        HomeworksFragment homeworksFragment = this.fragment;
        homeworksFragment.login();
    }

    public void onPasswordEntered(String password) {
        HomeworksFragment homeworksFragment = this.fragment;
        AccountRepository aRepository = homeworksFragment.userSession;
        // The password is saved for the current account before login, so the session check can use
        // it.
        aRepository.setPassword(password, aRepository.getCurrentAccount());
        homeworksFragment = this.fragment;
        homeworksFragment.login();
    }

    public void onRedirect() {
        HomeworksFragment homeworksFragment = this.fragment;
        AccountRepository aRepository = homeworksFragment.userSession;
        homeworksFragment.startSignIn(aRepository.getSettings(aRepository.getCurrentAccount()));
    }

    public void onScheduleMissing() {
        HomeworksFragment homeworksFragment = this.fragment;
        AccountRepository aRepository = homeworksFragment.userSession;
        PasswordDialog.show(homeworksFragment.getChildFragmentManager(), new ReservationDialogDoneCallback(this), aRepository.getCurrentAccount());
    }
}

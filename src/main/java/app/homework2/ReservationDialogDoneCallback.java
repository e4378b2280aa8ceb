/*
 * Finishes the PasswordDialog opened by ReservationDialogCallback. On success it rebuilds the
 * fragment's account from the merged current profile, then retries through onRetry, which runs
 * refresh(true). Cancelling does nothing.
 */
package app.homework2;

import account.AccountRepository;

import mfa.MfaDialog;

class ReservationDialogDoneCallback implements MfaDialog.DialogListener {
    final ReservationDialogCallback callback;

    ReservationDialogDoneCallback(ReservationDialogCallback callback) {
        this.callback = callback;
    }

    public void onCancelled() {
    }

    public void onSuccess() {
        ReservationDialogCallback reservationDialogCallback = this.callback;
        HomeworksFragment homeworksFragment = reservationDialogCallback.fragment;
        AccountRepository aRepository = homeworksFragment.userSession;
        homeworksFragment.account = aRepository.getMergedCurrentProfile();
        this.callback.onRetry(null);
    }
}

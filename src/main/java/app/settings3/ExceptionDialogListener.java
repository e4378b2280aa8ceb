/*
 * Handles the choices in the retry dialog that ShowExceptionRunnable shows after a key error,
 * reaching the EncryptionFragment through that runnable's callback. Retry calls retrySession and
 * success calls recheckSession. A missing schedule opens PasswordDialog with a ConfirmListener,
 * whose success comes back here as onRetry. Password and redirect results do nothing.
 */
package app.settings3;

import android.view.View;

import app.session.SessionDialogs;

import password.PasswordDialog;

class ExceptionDialogListener implements SessionDialogs.SessionCallback {
    final ShowExceptionRunnable showExceptionRunnable;

    ExceptionDialogListener(ShowExceptionRunnable runnable) {
        this.showExceptionRunnable = runnable;
    }

    @Override
    public void onRetry(View v) {
        this.showExceptionRunnable.callback.fragment.retrySession();
    }

    @Override
    public void onSuccess() {
        this.showExceptionRunnable.callback.fragment.recheckSession();
    }

    @Override
    public void onPasswordEntered(String password) {
    }

    @Override
    public void onRedirect() {
    }

    @Override
    public void onScheduleMissing() {
        PasswordDialog.show(this.showExceptionRunnable.callback.fragment.getChildFragmentManager(), new ConfirmListener(this), this.showExceptionRunnable.callback.fragment.accountRepository.getCurrentAccount());
    }
}

/*
 * Runs on the main thread when key work finishes. It stores encEnabledKey as true for the current
 * account, sets the fragment's debugSwitch from the value read back, and closes the progress
 * sheet.
 */
package app.settings3;

import com.lorvavo.alrara.api.auth.AuthenticatorService;

class DismissSessionRunnable implements Runnable {
    final SessionStatusCallback callback;

    DismissSessionRunnable(SessionStatusCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        this.callback.fragment.accountRepository.putUserData(AuthenticatorService.encEnabledKey, String.valueOf(true), this.callback.fragment.accountRepository.getCurrentAccount());
        this.callback.fragment.debugSwitch.setChecked(Boolean.parseBoolean(this.callback.fragment.accountRepository.getCurrentUserString(AuthenticatorService.encEnabledKey)));
        this.callback.sheet.getDialog().dismiss();
    }
}

package com.lorvavo.alrara.ui.wilma.foodtable.providers.jamix.activities;

import mfa.MfaDialog;

/**
 * Password dialog listener: success signs in again through the callback; cancel does nothing.
 */
class ConfirmListener implements MfaDialog.DialogListener {
    final ErrorDialogCallback callback;

    ConfirmListener(ErrorDialogCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onCancelled() {

    }

    @Override
    public void onSuccess() {
        callback.onSuccess();
    }
}

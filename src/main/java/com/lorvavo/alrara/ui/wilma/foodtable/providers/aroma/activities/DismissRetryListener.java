package com.lorvavo.alrara.ui.wilma.foodtable.providers.aroma.activities;

import mfa.MfaDialog;

/**
 * After the password dialog succeeds, the session check runs again. Cancelling does nothing.
 */
class DismissRetryListener implements MfaDialog.DialogListener {
    final ErrorDialogCallback cb;

    DismissRetryListener(ErrorDialogCallback callback) {
        this.cb = callback;
    }

    @Override
    public void onCancelled() {

    }

    @Override
    public void onSuccess() {
        cb.onSuccess();
    }
}

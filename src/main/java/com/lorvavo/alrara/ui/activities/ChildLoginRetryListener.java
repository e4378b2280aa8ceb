/*
 * Adapts the outcome of the MFA dialog to DialogCallbacks: onRetry receives a null view, so the
 * callback must not rely on one.
 */
package com.lorvavo.alrara.ui.activities;

import mfa.MfaDialog;

/**
 * A successful dialog retries the login; a cancelled one does nothing.
 */
class ChildLoginRetryListener implements MfaDialog.DialogListener {
    final DialogCallbacks callbacks;

    ChildLoginRetryListener(DialogCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    @Override
    public void onSuccess() {
        this.callbacks.onRetry(null);
    }

    @Override
    public void onCancelled() {
    }
}

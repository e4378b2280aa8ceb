/*
 * Returns the password dialog's outcome to AuthFlowCallback: cancelling counts as dismissing the
 * error, and success rebuilds the first account's profile before replaying the pending action
 * through onRetry, which ignores its view argument.
 */
package com.lorvavo.alrara.ui.wilma.activities.screens;

import mfa.MfaDialog;

class RetryListener implements MfaDialog.DialogListener {
    final AuthFlowCallback callback;

    RetryListener(final AuthFlowCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onCancelled() {
        callback.onDismiss();
    }

    @Override
    public void onSuccess() {
        callback.activity.currentUser = callback.activity.session.buildProfile(callback.activity.session.getAccounts()[0]);
        callback.onRetry(null);
    }
}

package com.lorvavo.alrara.ui.wilma.activities.screens;

import mfa.MfaDialog;

/**
 * If the password dialog succeeds, rebuilds the profile and signs in again. Cancelling does
 * nothing.
 */
class DismissRetryListener implements MfaDialog.DialogListener {
    final ReauthCallback callback;

    DismissRetryListener(final ReauthCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onCancelled() {
    }

    @Override
    public void onSuccess() {
        callback.runnable.activity.currentUser = callback.runnable.activity.session.buildProfile(callback.account);
        callback.onSuccess();
    }
}

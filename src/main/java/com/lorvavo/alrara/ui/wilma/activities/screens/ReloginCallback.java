/*
 * Password dialog listener for DialogCallback: cancelling counts as dismissing the retry sheet,
 * and success reloads the merged profile and repeats the pending request.
 */
package com.lorvavo.alrara.ui.wilma.activities.screens;

import mfa.MfaDialog;

class ReloginCallback implements MfaDialog.DialogListener {
    private final DialogCallback __callback;

    ReloginCallback(DialogCallback callback) {
        this.__callback = callback;
    }

    @Override
    public void onCancelled() {
        __callback.onDismiss();
    }

    @Override
    public void onSuccess() {
        __callback.__owner.userSession = __callback.__owner.accountStore.getMergedCurrentProfile();
        __callback.onRetry(null);
    }
}

/*
 * Backs the retry dialog shown when the select-school request fails without a response. Retry does
 * not resend the selection but calls loadUserInfo to refetch user info and the provider list.
 */
package com.lorvavo.alrara.ui.ceepos.activities;

import android.view.View;

import app.session.SessionDialogs;

class ProviderSelectFailureRetryListener implements SessionDialogs.SessionCallback {
    final ProviderSelectCallback callback;

    ProviderSelectFailureRetryListener(ProviderSelectCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onRetry(View layout) {
        callback.settingsDialog.loadUserInfo();
    }

    @Override
    public void onSuccess() {

    }

    @Override
    public void onPasswordEntered(String password) {

    }

    @Override
    public void onRedirect() {

    }

    @Override
    public void onScheduleMissing() {

    }
}

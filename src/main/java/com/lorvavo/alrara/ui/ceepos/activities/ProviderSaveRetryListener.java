/*
 * Handles the retry dialog shown when the activate-provider request fails without a response.
 * Choosing retry does not repeat the activation but calls loadUserInfo, which refetches user info
 * and the provider list.
 */
package com.lorvavo.alrara.ui.ceepos.activities;

import android.view.View;

import app.session.SessionDialogs;

class ProviderSaveRetryListener implements SessionDialogs.SessionCallback {
    final ProviderSelectResultCallback resultCallback;

    ProviderSaveRetryListener(ProviderSelectResultCallback resultCallback) {
        this.resultCallback = resultCallback;
    }

    @Override
    public void onRetry(View layout) {
        resultCallback.callback.settingsDialog.loadUserInfo();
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

/*
 * Gives a session dialog callback set that ignores every event, including retry, so such a dialog
 * only informs the user. It stores the ProviderSelectResultCallback passed to its constructor.
 */
package com.lorvavo.alrara.ui.ceepos.activities;

import android.view.View;

import app.session.SessionDialogs;

class ProviderSelectUnknownErrorListener implements SessionDialogs.SessionCallback {
    final ProviderSelectResultCallback resultCallback;

    ProviderSelectUnknownErrorListener(ProviderSelectResultCallback resultCallback) {
        this.resultCallback = resultCallback;
    }

    @Override
    public void onRetry(View layout) {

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

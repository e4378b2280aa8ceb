package com.lorvavo.alrara.ui.ceepos.activities;

import android.view.View;

import app.session.SessionDialogs;

/**
 * Callbacks for the dialog shown when activation fails, with or without an error object. Every
 * method returns at once, so retry repeats nothing.
 */
class ProviderSelectErrorListener implements SessionDialogs.SessionCallback {
    final ProviderSelectResultCallback resultCallback;

    ProviderSelectErrorListener(ProviderSelectResultCallback resultCallback) {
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

package com.lorvavo.alrara.ui.ceepos.activities;

import android.view.View;

import app.session.SessionDialogs;

/**
 * Callbacks for the dialog shown when selectSchool fails, with or without an error object. All
 * methods are empty, so the dialog only informs the user.
 */
class ProviderSelectDismissListener implements SessionDialogs.SessionCallback {
    final ProviderSelectCallback callback;

    ProviderSelectDismissListener(ProviderSelectCallback callback) {
        this.callback = callback;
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

/*
 * Callback for the login retry dialog. Retry reruns whichever flow the activity's loginState
 * records, and a missing schedule opens a password dialog for the current account whose success
 * leads back into retry.
 */
package com.lorvavo.alrara.ui.activities;

import android.view.View;

import password.PasswordDialog;

import app.session.SessionDialogs;

class LoginActionListener implements SessionDialogs.SessionCallback {
    final BasicLoginActivity loginActivity;

    LoginActionListener(BasicLoginActivity activity) {
        this.loginActivity = activity;
    }

    @Override
    public void onRetry(View view) {
        // 1: password login, 2: OIDC login
        if (loginActivity.loginState == 1) {
            loginActivity.doLogin();
        } else if (loginActivity.loginState == 2 && loginActivity.selectedProvider != null) {
            loginActivity.onProviderSelected(loginActivity.selectedProvider);
        }
    }

    @Override
    public void onSuccess() {

    }

    @Override
    public void onPasswordEntered(String newPassword) {

    }

    @Override
    public void onRedirect() {

    }

    @Override
    public void onScheduleMissing() {
        PasswordDialog.show(loginActivity.getSupportFragmentManager(), new DialogDismissListener(this), loginActivity.wilmaStore.getCurrentAccount());
    }
}

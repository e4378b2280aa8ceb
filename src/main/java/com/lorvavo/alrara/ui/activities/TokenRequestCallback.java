/*
 * Continues OIDC login after requestOidcSession. When the server returns a login session, it logs
 * in with the selected provider and the tokens in authState and hands the outcome to
 * TokenResultHandler. Errors go straight to the activity's onError.
 */
package com.lorvavo.alrara.ui.activities;

import java.util.HashMap;

import app.model2.LoginResponse;

import app.wilma.WilmaClient2;

class TokenRequestCallback implements WilmaClient2.LoginListener {
    final BasicLoginActivity loginActivity;
    /**
     * The email from the token or the server lookup, later stored as the account's username.
     */
    final String email;

    TokenRequestCallback(BasicLoginActivity basicLoginActivity, String email) {
        this.loginActivity = basicLoginActivity;
        this.email = email;
    }

    @Override
    public void onLoginSuccess(String mfaSession, LoginResponse loginResponse, int status) {

    }

    @Override
    public void onError(HashMap<String, String> errors, int status) {
        loginActivity.onError(errors, status);

    }

    @Override
    public void onLoginStatus(String loginSession, String passwordRenewNotAllowed, int status) {

        // The login session from the session request is sent together with the selected provider and
        // values from authState.
        loginActivity.loginClient.loginWithOidc(new TokenResultHandler(this),
                loginActivity.serverUrl,
                loginActivity.selectedProvider,
                loginActivity.authState.getAccessToken(),
                loginSession,
                loginActivity.authState.getIdToken());
    }
}

/*
 * Finishes OIDC login. On success it saves the account with the email as username, together with
 * the provider and authState, then replaces the task with WilmaClient. Errors go to
 * BasicLoginActivity.onError like any other login failure.
 */
package com.lorvavo.alrara.ui.activities;

import android.content.Intent;
import android.view.View;

import java.util.HashMap;

import app.model2.LoginResponse;
import app.model2.Role;

import app.wilma.WilmaClient2;

class TokenResultHandler implements WilmaClient2.LoginListener {
    final TokenRequestCallback callback;

    TokenResultHandler(TokenRequestCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onLoginSuccess(String mfaSession, LoginResponse loginResponse, int status) {
        // The session is written onto the activity first because the account calls below read it
        // back from there.
        callback.loginActivity.mfaSession = mfaSession;
        callback.loginActivity.progressBar.setVisibility(View.INVISIBLE);
        callback.loginActivity.usernameField.setEnabled(true);
        callback.loginActivity.passwordField.setEnabled(true);
        callback.loginActivity.reportButton.setEnabled(true);
        // Unlocks every input, including forgot-password, before the activity is closed.
        callback.loginActivity.forgotPasswordButton.setEnabled(true);


        // Uses the same matching as the password flow: one account for each role whose form key
        // equals the user's form key. For example, user key B with roles A and B stores only role
        // B.
        if (!loginResponse.getRoles().isEmpty()) {
            for (Role role : loginResponse.getRoles()) {
                if (role.getFormKey().equals(loginResponse.getUser().getFormKey())) {
                    // Unlike the password flow, this variant also stores the selected provider and
                    // authState with the account.
                    callback.loginActivity.wilmaStore.createAccountWithSettings(role,
                            callback.email,
                            callback.loginActivity.passwordField.getText().toString(),
                            loginResponse.getRoles(),
                            loginResponse.getPhotoBitmap(),
                            loginResponse.getSchool(),
                            callback.loginActivity.mfaSession,
                            callback.loginActivity.serverUrl ,
                            callback.loginActivity.selectedProvider,
                            callback.loginActivity.authState
                    );
                }
            }
        } else {
            // With no roles, the account is built from the user profile, again with provider and
            // authState attached.
            callback.loginActivity.wilmaStore.createAccountFromProfileWithSettings(loginResponse.getUser(),
                    callback.email ,
                    callback.loginActivity.passwordField.getText().toString(),
                    loginResponse.getRoles(),
                    loginResponse.getPhotoBitmap(),
                    loginResponse.getSchool(),
                    callback.loginActivity.mfaSession,
                    callback.loginActivity.serverUrl,
                    callback.loginActivity.selectedProvider,
                    callback.loginActivity.authState
            );
        }
        callback.loginActivity.finish();
        // NEW_TASK with CLEAR_TASK clears the back stack, so the login screen cannot be returned
        // to.
        Intent intent = new Intent(callback.loginActivity.getApplicationContext(), WilmaClient.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        callback.loginActivity.startActivity(intent);
    }

    @Override
    public void onError(HashMap<String, String> errors, int status) {
        callback.loginActivity.onError(errors, status);

    }

    @Override
    public void onLoginStatus(String loginResult, String passwordResetNotAllowed, int status) {

    }
}

/*
 * Collects an activation code for the user passed in the "auth" intent extra, activates the
 * account with it, then logs in with that user's username and password. On full success the
 * combined LoginSession is stored as JSON under the ceepos auth key in AccountRepository, and the
 * screen is replaced by SettingsDialog. If that key already holds data when the screen opens, it
 * goes straight to SettingsDialog. Network failures and rejected logins show a timed retry dialog
 * whose retry starts again from activation, while a rejected activation marks the code field
 * instead.
 */
package com.lorvavo.alrara.ui.ceepos.activities;

import account.AccountRepository;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;

import androidx.appcompat.widget.Toolbar;

import com.lorvavo.alrara.R;
import com.lorvavo.alrara.api.auth.AuthenticatorService;

import api.AuthApi;
import app.auth.LoginSession;
import app.auth.UserInfo;
import app.base.SignInActivity2;
import app.chat.ThemeUtils;
import app.auth2.AuthErrors;
import com.google.gson.Gson;
import app.model4.ErrorResponse;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import requests.AuthRequest;
import app.session.SessionDialogs;
import app.wilma.WilmaClient2;

import java.util.HashMap;

public class ActivateActivity extends SignInActivity2 {
    /**
     * Read from the "auth" extra; supplies username and password for both requests and collects
     * the user info and login response before being stored.
     */
    private LoginSession authData;
    /**
     * Built from WilmaClient2.signedRequest and used for both the activate and login calls.
     */
    private AuthApi activationApi;
    private AccountRepository authStore;
    // Views
    private EditText codeField;
    /**
     * The submit button; pressing it runs submitCode.
     */
    private View reportButton;
    private ProgressBar progressBar;

    private void onNavigationClick(View view) {
        onBackPressed();
    }

    private void submitCode() {
        // An empty field gets an error and no request is sent.
        if (codeField.getText().length() < 1) {
            codeField.setError(getString(R.string.field_empty));
        } else {
            // Loading stays on across both chained calls, and every final branch turns it off.
            setLoading(true);
            // Step one activates with the username and the typed code; only a successful response
            // starts step two, the login.
            activationApi.activate(authData.getUsername(), codeField.getText().toString())
                    .enqueue(new Callback<>() {
                        @Override
                        public void onFailure(Call<UserInfo> call, Throwable t) {
                            setLoading(false);
                            // Only onRetry acts; it reruns submitCode, which re-reads the code
                            // field and starts again at activation.
                            SessionDialogs.showTimedRetry(getSupportFragmentManager(), findViewById(android.R.id.content), ioErrorParams(t.getMessage()), new SessionDialogs.SessionCallback() {
                                @Override
                                public void onSuccess() {

                                }

                                @Override
                                public void onPasswordEntered(String password) {

                                }

                                @Override
                                public void onRetry(View container) {
                                    submitCode();
                                }

                                @Override
                                public void onRedirect() {

                                }

                                @Override
                                public void onScheduleMissing() {

                                }
                            });
                        }

                        @Override
                        public void onResponse(Call<UserInfo> call, Response<UserInfo> response) {
                            if (response.isSuccessful()) {
                                UserInfo userInfo = response.body();
                                // The user info is stored in authData before login so it ends up
                                // in the saved JSON.
                                authData.setUserInfo(userInfo);
                                // Login uses the credentials from the intent extra, not the
                                // activation code.
                                activationApi.login(new AuthRequest(authData.getUsername(), authData.getPassword()))
                                        .enqueue(new Callback<app.model4.LoginSession>() {
                                            @Override
                                            public void onFailure(Call<app.model4.LoginSession> call, Throwable t) {
                                                setLoading(false);
                                                SessionDialogs.showTimedRetry(getSupportFragmentManager(), findViewById(android.R.id.content), ioErrorParams(t.getMessage()), new SessionDialogs.SessionCallback() {
                                                    @Override
                                                    public void onSuccess() {

                                                    }

                                                    @Override
                                                    public void onPasswordEntered(String password) {

                                                    }

                                                    @Override
                                                    public void onRetry(View container) {
                                                        // Retrying after a failed login repeats activation
                                                        // as well, not only the login.
                                                        submitCode();
                                                    }

                                                    @Override
                                                    public void onRedirect() {

                                                    }

                                                    @Override
                                                    public void onScheduleMissing() {

                                                    }
                                                });
                                            }

                                            @Override
                                            public void onResponse(Call<app.model4.LoginSession> call, Response<app.model4.LoginSession> response) {
                                                // Loading is cleared before the success check, so
                                                // both branches leave the form usable.
                                                setLoading(false);
                                                if (response.isSuccessful()) {
                                                    app.model4.LoginSession authResponse = response.body();
                                                    authData.setAuthResponse(authResponse);
                                                    // The whole authData, with credentials, user info
                                                    // and auth response, is serialized with Gson under
                                                    // the ceepos key; onCreate later finds this
                                                    // non-empty string and skips ahead.
                                                    authStore.setCurrentKeyValue(AuthenticatorService.ceeposAuthKey, new Gson().toJson(authData));
                                                    // Finishing before starting SettingsDialog removes
                                                    // this screen from the back stack.
                                                    finish();
                                                    startActivity(new Intent(ActivateActivity.this, SettingsDialog.class));
                                                    new Gson().toJson(userInfo);
                                                } else {
                                                    ErrorResponse errorResponse = AuthErrors.parseError(response);
                                                    // The message falls back to the unknown-error string
                                                    // when the parsed response has no error object.
                                                    SessionDialogs.showTimedRetry(getSupportFragmentManager(), findViewById(android.R.id.content), exceptionParams(errorResponse.getError() != null ? errorResponse.getError().getMessage() : getString(R.string.wilma_unknown_error)), new SessionDialogs.SessionCallback() {
                                                        @Override
                                                        public void onSuccess() {

                                                        }

                                                        @Override
                                                        public void onPasswordEntered(String password) {

                                                        }

                                                        @Override
                                                        public void onRetry(View container) {
                                                            submitCode();
                                                        }

                                                        @Override
                                                        public void onRedirect() {

                                                        }

                                                        @Override
                                                        public void onScheduleMissing() {

                                                        }
                                                    });
                                                }
                                            }
                                        });
                            } else {
                                setLoading(false);
                                ErrorResponse errorResponse = AuthErrors.parseError(response);
                                new Gson().toJson(errorResponse);
                                // Any unsuccessful activation response shows the invalid-code
                                // error on the field, whatever the parsed error contains.
                                codeField.setError(getString(R.string.invalid_code));
                            }
                        }
                    });
        }
    }

    /**
     * Wraps a transport failure message in a one-entry map keyed "IOException" for the retry
     * dialog; exceptionParams does the same under "Exception" for rejected logins.
     */
    private HashMap<String, String> ioErrorParams(String exceptionMsg) {
        HashMap<String, String> params = new HashMap<>();
        params.put("IOException", exceptionMsg);
        return params;
    }

    private HashMap<String, String> exceptionParams(String exceptionMsg) {
        HashMap<String, String> params = new HashMap<>();
        params.put("Exception", exceptionMsg);
        return params;
    }

    private void setLoading(boolean loading) {
        // INVISIBLE keeps the progress bar's layout space so the form does not shift; disabling
        // the field and button blocks a second submission while requests run.
        progressBar.setVisibility(loading ? View.VISIBLE : View.INVISIBLE);
        codeField.setEnabled(!loading);
        reportButton.setEnabled(!loading);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The repository is needed before the stored-session check below.
        authStore = AccountRepository.getInstance(this);
        ThemeUtils.applyTheme(this);
        setContentView(R.layout.activity_ceepos_activate);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_close);
        toolbar.setNavigationOnClickListener(this::onNavigationClick);
        String authDataString = authStore.getCurrentUserString(AuthenticatorService.ceeposAuthKey);
        // A non-empty stored string means activation already finished, so the screen forwards to
        // SettingsDialog and returns before any views are bound.
        if (!authDataString.isEmpty()) {
            finish();
            startActivity(new Intent(ActivateActivity.this, SettingsDialog.class));
            return;
        }
        Intent activityIntent = getIntent();
        // Without the extra the activity finishes at once; the API and views are set up only on
        // this branch, and submitCode depends on them.
        if (activityIntent.hasExtra("auth")) {
            authData = (LoginSession) activityIntent.getSerializableExtra("auth");
            activationApi = WilmaClient2.signedRequest.create(AuthApi.class);
            codeField = findViewById(R.id.activationCode);
            reportButton = findViewById(R.id.report);
            progressBar = findViewById(R.id.progressBar2);
            reportButton.setOnClickListener(v -> submitCode());
        } else {
            finish();
        }
    }
}

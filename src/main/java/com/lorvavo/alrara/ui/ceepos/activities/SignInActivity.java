/*
 * Sign-in screen for the Ceepos account: it checks that both fields are filled, posts the
 * credentials through AuthApi.login and, on success, fetches the user's details with the returned
 * user and session ids. The session, the user details and the typed credentials are then saved as
 * JSON in AccountRepository under AuthenticatorService.ceeposAuthKey, and SettingsDialog replaces
 * the screen. If a non-empty value is already stored under that key, onCreate skips the form
 * entirely. Failures show a timed retry dialog whose retry re-runs attemptSignIn, an unverified
 * email opens ActivateActivity, and setLoading locks the form while a request is in flight.
 */
package com.lorvavo.alrara.ui.ceepos.activities;

import account.AccountRepository;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;

import androidx.appcompat.widget.Toolbar;

import api.AuthApi;

import app.auth.UserInfo;

import app.base.SignInActivity2;

import com.lorvavo.alrara.R;
import com.lorvavo.alrara.api.auth.AuthenticatorService;

import com.google.gson.Gson;

import app.auth2.AuthErrors;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.util.HashMap;

import requests.AuthRequest;

import app.model4.ErrorResponse;
import app.model4.LoginSession;

import app.session.SessionDialogs;

import app.chat.ThemeUtils;

import app.wilma.WilmaClient2;

public class SignInActivity extends SignInActivity2 {

    private EditText usernameField;
    private EditText passwordField;
    private ProgressBar progressBar;
    private AccountRepository sessionStore;
    private AuthApi authApi;
    private View reportView;
    private Button registerButton;
    /**
     * Builds the extra parameters passed to SessionDialogs.showTimedRetry on transport failures:
     * one entry keyed "IOException" holding the throwable's message, which may be null.
     */
    private HashMap<String, String> ioErrorParams(String msg) {
        HashMap<String, String> map = new HashMap<>();
        map.put("IOException", msg);
        return map;
    }

    /**
     * Same shape as ioErrorParams but keyed "Exception"; used when the server returned an error
     * object that has a message.
     */
    private HashMap<String, String> exceptionParams(String msg) {
        HashMap<String, String> map = new HashMap<>();
        map.put("Exception", msg);
        return map;
    }

    /**
     * Handler for the toolbar close icon; it behaves like the back button.
     */
    private void onCloseClicked(View view) {
        onBackPressed();
    }

    /**
     * Validates the fields, then runs the two-step login chain. Every retry path calls back into
     * this method, so it re-reads the fields each time rather than reusing earlier input.
     */
    private void attemptSignIn() {
        // Only the first empty field is flagged: with both fields empty, the username gets the
        // error and the password check is never reached.
        if (usernameField.getText().length() < 1) {
            usernameField.setError(getString(R.string.field_empty));
            return;
        } else if (passwordField.getText().length() < 1) {
            passwordField.setError(getString(R.string.field_empty));
            return;
        }

        // The form is locked before the call is queued, so the sign-in control cannot start a
        // second login meanwhile; each terminal branch below unlocks it.
        setLoading(true);

        // Retrofit's enqueue runs the request off the main thread and, on Android, delivers these
        // callbacks on the main thread, which is why they can touch views directly.
        authApi.login(new AuthRequest(usernameField.getText().toString(), passwordField.getText().toString())).enqueue(new Callback<LoginSession>() {
            @Override
            public void onFailure(Call<LoginSession> call, Throwable t) {
                setLoading(false);
                // Failure of the login call itself: only onRetry acts, and it re-enters
                // attemptSignIn with whatever the fields hold now.
                SessionDialogs.showTimedRetry(getSupportFragmentManager(), findViewById(android.R.id.content), ioErrorParams(t.getMessage()),
                        new SessionDialogs.SessionCallback() {
                            @Override
                            public void onRedirect() {

                            }

                            @Override
                            public void onSuccess() {

                            }

                            @Override
                            public void onRetry(View ctx) {
                                attemptSignIn();
                            }

                            @Override
                            public void onPasswordEntered(String password) {

                            }

                            @Override
                            public void onScheduleMissing() {

                            }
                        });
            }

            @Override
            public void onResponse(Call<LoginSession> call, Response<LoginSession> response) {
                // A 2xx login response: its body carries the user and session ids needed for the
                // second request.
                if (response.isSuccessful()) {
                    LoginSession session = response.body();
                    Gson mapper = new Gson();
                    String sesString = mapper.toJson(session);

                    // Second step; the form stays locked until this call finishes.
                    authApi.getUserInfo(session.getUserId(), session.getSessionId()).enqueue(new Callback<UserInfo>() {
                        @Override
                        public void onFailure(Call<UserInfo> call, Throwable t) {
                            setLoading(false);
                            SessionDialogs.showTimedRetry(getSupportFragmentManager(), findViewById(android.R.id.content), ioErrorParams(t.getMessage()),
                                    new SessionDialogs.SessionCallback() {
                                        @Override
                                        public void onRedirect() {

                                        }

                                        @Override
                                        public void onSuccess() {

                                        }

                                        @Override
                                        public void onRetry(View ctx) {
                                            attemptSignIn();
                                        }

                                        @Override
                                        public void onPasswordEntered(String password) {

                                        }

                                        @Override
                                        public void onScheduleMissing() {

                                        }
                                    });
                        }

                        @Override
                        public void onResponse(Call<UserInfo> call, Response<UserInfo> response) {
                            setLoading(false);

                            // An unsuccessful or empty user-info response is routed to this
                            // callback's own onFailure, so it gets the same retry dialog carrying
                            // the HTTP status message.
                            if (!response.isSuccessful() || response.body() == null) {
                                onFailure(call, new Exception(response.message()));
                                return;
                            }

                            UserInfo userInfo = response.body();
                            // The stored record combines the typed username and password with the
                            // login session and user details; the field text is read again here,
                            // after both requests.
                            app.auth.LoginSession mSession = new app.auth.LoginSession(usernameField.getText().toString(), passwordField.getText().toString(), session, userInfo);
                            // Writing a non-empty value under this key is what makes onCreate skip
                            // the form the next time.
                            sessionStore.setCurrentKeyValue(AuthenticatorService.ceeposAuthKey, new Gson().toJson(mSession));
                            // Finishing before starting SettingsDialog takes this screen off the
                            // back stack, so going back from settings does not return here.
                            finish();
                            startActivity(new Intent(SignInActivity.this, SettingsDialog.class));

                            String userStr = "User Details: " + new Gson().toJson(userInfo);

                        }
                    });
                } else {
                    setLoading(false);
                    // Non-2xx login: AuthErrors.parseError reads the error body into an
                    // ErrorResponse, whose getError may be null.
                    ErrorResponse errorResponse = AuthErrors.parseError(response);
                    Gson mapper = new Gson();
                    String errorResStr = mapper.toJson(errorResponse);
                    if (errorResponse.getError() != null) {
                        // Unverified email: the credentials, with no session or user info, go to
                        // ActivateActivity as the "auth" extra, and this screen stays open
                        // underneath.
                        if (errorResponse.getError().getCode().equals(AuthErrors.emailNotVerifiedError)) {
                            app.auth.LoginSession session = new app.auth.LoginSession(usernameField.getText().toString(),
                                    passwordField.getText().toString(), null, null);
                            Intent activateIntent = new Intent(SignInActivity.this, ActivateActivity.class);
                            activateIntent.putExtra("auth", session);
                            startActivity(activateIntent);
                        } else {
                            // Any other coded error shows the server's message in the retry
                            // dialog.
                            SessionDialogs.showTimedRetry(getSupportFragmentManager(), findViewById(android.R.id.content), exceptionParams(errorResponse.getError().getMessage()),
                                    new SessionDialogs.SessionCallback() {
                                        @Override
                                        public void onRedirect() {

                                        }

                                        @Override
                                        public void onSuccess() {

                                        }

                                        @Override
                                        public void onRetry(View ctx) {
                                            attemptSignIn();
                                        }

                                        @Override
                                        public void onPasswordEntered(String password) {

                                        }

                                        @Override
                                        public void onScheduleMissing() {

                                        }
                                    });
                        }

                    } else {
                        // An error body without an error object is treated as bad credentials, and
                        // both fields are marked.
                        usernameField.setError(getString(R.string.wilma_password_invalid));
                        passwordField.setError(getString(R.string.wilma_password_invalid));
                    }
                }
            }
        });
    }

    /**
     * The progress bar uses INVISIBLE rather than GONE, so the layout keeps its space; reportView,
     * which starts sign-in, is disabled together with the fields and the register button.
     */
    private void setLoading(boolean isLoading) {
        progressBar.setVisibility(isLoading ? View.VISIBLE : View.INVISIBLE);
        usernameField.setEnabled(!isLoading);
        passwordField.setEnabled(!isLoading);
        reportView.setEnabled(!isLoading);
        registerButton.setEnabled(!isLoading);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The store is fetched before the layout because the stored-session check below decides
        // whether the form is shown at all.
        sessionStore = AccountRepository.getInstance(this);

        ThemeUtils.applyTheme(this);

        setContentView(R.layout.activity_ceepos_signin);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        toolbar.setNavigationIcon(R.drawable.ic_close);
        toolbar.setNavigationOnClickListener(this::onCloseClicked);

        // Already signed in: go straight to SettingsDialog. The fields, authApi and listeners are
        // then never set up, so nothing on this path may call attemptSignIn or setLoading.
        if (!sessionStore.getCurrentUserString(AuthenticatorService.ceeposAuthKey).isEmpty()) {
            finish();
            startActivity(new Intent(SignInActivity.this, SettingsDialog.class));
        } else {
            // authApi is created only when the form is shown.
            authApi = WilmaClient2.signedRequest.create(AuthApi.class);

            usernameField = findViewById(R.id.username);
            passwordField = findViewById(R.id.password);
            progressBar = findViewById(R.id.progressBar2);

            reportView = findViewById(R.id.report);
            registerButton = findViewById(R.id.register);

            registerButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Finishing first means going back from registration does not return to this
                    // screen.
                    finish();
                    startActivity(new Intent(SignInActivity.this, RegisterActivity.class));
                }
            });

            reportView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // reportView is the control that starts sign-in.
                    attemptSignIn();
                }
            });
        }

    }
}

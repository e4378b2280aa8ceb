/*
 * Collects registration details in a form, checks them locally and sends them to the server
 * through AuthApi.register. onCreate first looks for a stored session under ceeposAuthKey: if one
 * exists it goes straight to SettingsDialog, otherwise it binds the fields and wires the submit
 * button to submitRegistration. While the request runs, setFormEnabled(true) locks the form. On
 * success, a LoginSession built from the typed username and password plus the returned UserInfo is
 * passed to ActivateActivity. On failure the form is unlocked and either a retry dialog or field
 * errors are shown.
 */
package com.lorvavo.alrara.ui.ceepos.activities;

import account.AccountRepository;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;

import androidx.appcompat.widget.Toolbar;

import api.AuthApi;

import app.auth.LoginSession;
import app.auth.UserInfo;
import app.auth2.AuthErrors;
import app.base.SignInActivity2;
import app.chat.ThemeUtils;
import app.model4.ErrorResponse;
import app.session.SessionDialogs;
import app.wilma.WilmaClient2;

import com.lorvavo.alrara.R;
import com.lorvavo.alrara.api.auth.AuthenticatorService;

import com.google.gson.Gson;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import requests.RegisterRequest;

import java.util.HashMap;

public class RegisterActivity extends SignInActivity2 {

    private EditText usernameField;
    private EditText passwordField;
    private EditText firstNameField;
    private EditText lastNameField;
    private EditText pinCodeField;
    private EditText phoneNumberField;
    /**
     * The submit button; it is locked along with the fields while a request is in flight.
     */
    private View reportButton;

    private ProgressBar progressBar;
    private AuthApi apiService;
    private AccountRepository authStore;

    /**
     * Transport failures use a map keyed "IOException"; error bodies from the server go through
     * buildExceptionMap with the key "Exception" instead.
     */
    private HashMap<String, String> buildIoExceptionMap(String message) {
        HashMap<String, String> map = new HashMap<>();
        map.put("IOException", message);
        return map;
    }

    private HashMap<String, String> buildExceptionMap(String message) {
        HashMap<String, String> map = new HashMap<>();
        map.put("Exception", message);
        return map;
    }

    /**
     * The toolbar's close icon acts exactly like the back button.
     */
    private void onNavigationClick(View v) {
        onBackPressed();
    }

    /**
     * Fields are checked in a fixed order and the first invalid one stops the method, so only one
     * error shows at a time. Every field except the PIN needs at least one character. The PIN must
     * have exactly four characters, so "123" and "12345" are both rejected.
     */
    private void submitRegistration() {
        if (usernameField.getText().length() < 1) {
            usernameField.setError(getString(R.string.field_empty));
            return;
        }

        if (passwordField.getText().length() < 1) {
            passwordField.setError(getString(R.string.field_empty));
            return;
        }

        if (firstNameField.getText().length() < 1) {
            firstNameField.setError(getString(R.string.field_empty));
            return;
        }

        if (lastNameField.getText().length() < 1) {
            lastNameField.setError(getString(R.string.field_empty));
            return;
        }

        if (phoneNumberField.getText().length() < 1) {
            phoneNumberField.setError(getString(R.string.field_empty));
            return;
        }

        if (pinCodeField.getText().length() != 4) {
            pinCodeField.setError(getString(R.string.field_invalid_ceepospin));
            return;
        }

        // The parameter means disabled, so true shows the progress bar and locks every input and
        // the button, which blocks a second submit while this one is running.
        setFormEnabled(true);

        apiService.register(new RegisterRequest(
                firstNameField.getText().toString(),
                lastNameField.getText().toString(),
                usernameField.getText().toString(),
                passwordField.getText().toString(),
                pinCodeField.getText().toString(),
                phoneNumberField.getText().toString()
        )).enqueue(new Callback<UserInfo>() {
            @Override
            public void onResponse(Call<UserInfo> call, Response<UserInfo> response) {
                if (response.isSuccessful()) {
                    // Finishing first keeps the form out of the back stack. The field views can
                    // still be read until the activity is destroyed.
                    finish();
                    UserInfo userInfo = response.body();

                    Gson mapper = new Gson();
                    mapper.toJson(userInfo);
                    // The auth response is null because no login has happened yet; only the
                    // credentials and the returned UserInfo are passed on under the extra "auth".
                    LoginSession loginSession = new LoginSession(usernameField.getText().toString(), passwordField.getText().toString(), null, userInfo);
                    Intent activateIntent = new Intent(RegisterActivity.this, ActivateActivity.class);
                    activateIntent.putExtra("auth", loginSession);
                    startActivity(activateIntent);
                } else {
                    // Unlocks the form before any error is shown, so the user can edit fields and
                    // submit again.
                    setFormEnabled(false);

                    // Handle error response
                    ErrorResponse errorResponse = AuthErrors.parseError(response);

                    Gson mapper = new Gson();
                    mapper.toJson(errorResponse);

                    if (errorResponse.getError() != null) {
                        // With an error body, the retry dialog's onRetry resubmits, reading the
                        // fields again so any edits are used.
                        SessionDialogs.showTimedRetry(getSupportFragmentManager(), RegisterActivity.this.findViewById(android.R.id.content), RegisterActivity.this.buildExceptionMap(errorResponse.getError().getMessage()), new SessionDialogs.SessionCallback() {
                            @Override
                            public void onRetry(View viewFinal) {
                                RegisterActivity.this.submitRegistration();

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
                        });
                    } else {
                        // With no error body, both credential fields are marked with the
                        // invalid-password message.
                        usernameField.setError(getString(R.string.wilma_password_invalid));
                        passwordField.setError(getString(R.string.wilma_password_invalid));
                    }
                }
            }

            @Override
            public void onFailure(Call<UserInfo> call, Throwable t) {
                setFormEnabled(false);
                // Reached when no HTTP response arrived; the form is unlocked and a retry
                // resubmits the current field values.
                SessionDialogs.showTimedRetry(getSupportFragmentManager(), RegisterActivity.this.findViewById(android.R.id.content), RegisterActivity.this.buildIoExceptionMap(t.getMessage()), new SessionDialogs.SessionCallback() {
                    @Override
                    public void onRetry(View viewFinal) {
                        RegisterActivity.this.submitRegistration();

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
                });
            }
        });
    }

    /**
     * true shows the progress bar and disables every input. false sets the bar to INVISIBLE, which
     * keeps its layout space, and re-enables the inputs.
     */
    private void setFormEnabled(boolean isDisabled) {
        progressBar.setVisibility(isDisabled ? View.VISIBLE : View.INVISIBLE);
        usernameField.setEnabled(!isDisabled);
        passwordField.setEnabled(!isDisabled);
        firstNameField.setEnabled(!isDisabled);
        lastNameField.setEnabled(!isDisabled);
        pinCodeField.setEnabled(!isDisabled);
        phoneNumberField.setEnabled(!isDisabled);
        reportButton.setEnabled(!isDisabled);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        authStore = AccountRepository.getInstance(this);
        // The theme is applied before setContentView so that the inflated views pick it up.
        ThemeUtils.applyTheme(this);
        setContentView(R.layout.activity_ceepos_register);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_close);
        toolbar.setNavigationOnClickListener(this::onNavigationClick);

        // Any non-empty stored session counts as signed in and leads to SettingsDialog. An empty
        // string, such as the one QRCodeFoodCardDialog writes after a failed re-login, shows the
        // form.
        if (!authStore.getCurrentUserString(AuthenticatorService.ceeposAuthKey).isEmpty()) {
            finish();
            startActivity(new Intent(RegisterActivity.this, SettingsDialog.class));
        } else {
            apiService = WilmaClient2.signedRequest.create(AuthApi.class);

            usernameField = findViewById(R.id.username);
            passwordField = findViewById(R.id.password);
            firstNameField = findViewById(R.id.firstname);
            lastNameField = findViewById(R.id.lastname);
            pinCodeField = findViewById(R.id.pincode);
            phoneNumberField = findViewById(R.id.pnum);
            progressBar = findViewById(R.id.progressBar2);
            reportButton = findViewById(R.id.report);

            reportButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    submitRegistration();
                }
            });
        }
    }
}

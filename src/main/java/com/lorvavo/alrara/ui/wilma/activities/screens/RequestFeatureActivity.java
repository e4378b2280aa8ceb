/*
 * Lets the user write a feature request, sends it for the first stored account, and returns the
 * created message to the caller. submitRequest sends with the profile in activeAccount, and
 * WilmaClient2 answers through the listener methods. A created request finishes with RESULT_OK,
 * while a session error re-enables the form and offers a retry through LoginDialogCallback.
 * authenticateAndSubmit checks the session again, refreshes the cookie and profile, then sends;
 * authorization errors go through ErrorDialogRunnable and ErrorDialogCallback, which call back
 * into this activity's package-private members.
 */
package com.lorvavo.alrara.ui.wilma.activities.screens;

import account.AccountRepository;

import account2.SchoolAccount;

import app.base.SignInActivity2;
import app.chat.ThemeUtils;
import app.chat.WilmaFormUtils;
import app.dialog.SheetDialog;
import app.model2.ChildProfile;
import app.model2.LoginResponse;
import app.session.SessionDialogs;
import app.wilma.WilmaClient2;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;

import androidx.appcompat.widget.Toolbar;

import com.lorvavo.alrara.R;
import com.lorvavo.alrara.api.auth.AuthenticatorService;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import mfa.MfaDialog;

import model.Message2;

import password.PasswordDialog;

import roles.RoleStore;

import java.util.HashMap;
import java.util.List;

import net.openid.appauth.AuthorizationException;

public class RequestFeatureActivity extends SignInActivity2 implements WilmaClient2.FeatureRequestListener {
    private FloatingActionButton submitButton;
    private EditText contentEditText;
    private ProgressBar progressBar;
    private WilmaClient2 wilmaService;
    /**
     * Package-private so the callback classes in this package can reach them; activeAccount is the
     * profile each send uses and is rebuilt after every successful sign-in.
     */
    AccountRepository sessionStore;
    ChildProfile activeAccount;

    void submitRequest() {
        // Only zero-length text is refused, with a field error and no send; text of spaces alone
        // is not empty here and is sent.
        if (!contentEditText.getText().toString().isEmpty()) {
            // The field and button stay disabled while the send runs, so it can't be tapped again;
            // onSessionError turns them back on, and onRequestCreated closes the screen.
            progressBar.setVisibility(View.VISIBLE);
            contentEditText.setEnabled(false);
            submitButton.setEnabled(false);

            wilmaService.sendFeatureRequest(this, activeAccount, contentEditText.getText().toString());
        } else {
            // Handle error when content is empty
            contentEditText.setError(getString(R.string.feature_empty));
        }
    }

    /**
     * Shows a progress sheet, checks the first stored account's session, and on success stores the
     * new cookie and rebuilds activeAccount before sending. On failure the sheet is dismissed and
     * a retry dialog offers another attempt, a new password, authorization, or the password
     * dialog.
     */
    final void authenticateAndSubmit() {
        SheetDialog.Builder builder = new SheetDialog.Builder(RequestFeatureActivity.this);
        new SheetDialog.Builder(RequestFeatureActivity.this)
                .setTitle(getString(R.string.wilma_loginerror))
                .setDoneText(getString(R.string.wilma_tryagain));

        builder
                .setProgressVisible(true)
                .setTitle(this.getString(R.string.wilma_signing_in))
                .setMessage(getString(R.string.wilma_please_wait));

        var dialog = builder.build();
        dialog.show();
        dialog.getProgressBar().setIndeterminate(true);
        // Not cancelable, so the sheet closes only in onLoginSuccess or onError.
        dialog.setCancelable(false);

        // Read on each call, so getAccounts() must hold at least one account; the same account is
        // used for every step below.
        final SchoolAccount account = sessionStore.getAccounts()[0];
        sessionStore.checkSession(account,
                new WilmaClient2.LoginListener() {
                    @Override
                    public void onLoginSuccess(String cookie, LoginResponse fullResponse, int productCode) {
                        WilmaFormUtils.writeFormFields(fullResponse, sessionStore, new RoleStore(RequestFeatureActivity.this));

                        dialog.getDialog().dismiss();

                        // The cookie is stored before buildProfile, so the profile is rebuilt
                        // after the store holds the new cookie.
                        sessionStore.putUserData(AuthenticatorService.allKeys[5], cookie, account);
                        activeAccount = sessionStore.buildProfile(account);

                        submitRequest();
                    }

                    @Override
                    public void onLoginStatus(String loginSession, String passwordRenewNotAllowed, int code) {
                        // Not used in this context
                    }

                    @Override
                    public void onError(HashMap<String, String> errorCode, int productCode) {
                        dialog.getDialog().dismiss();

                        // Retry and a new password run this whole method again, redirect starts
                        // authorization, and a missing schedule opens the password dialog.
                        SessionDialogs.showRetryDialog(RequestFeatureActivity.this, errorCode, new SessionDialogs.SessionCallback() {
                            @Override
                            public void onRetry(View view) {
                                authenticateAndSubmit();
                            }

                            @Override
                            public void onSuccess() {

                            }

                            @Override
                            public void onPasswordEntered(String password) {
                                sessionStore.setPassword(password, account);
                                authenticateAndSubmit();
                            }

                            @Override
                            public void onRedirect() {
                                // The authorization result comes back to onAuthSuccess or
                                // onAuthError.
                                startAuthorization(sessionStore.getSettings(account));
                            }

                            @Override
                            public void onScheduleMissing() {
                                PasswordDialog.show(getSupportFragmentManager(), new MfaDialog.DialogListener() {
                                    @Override
                                    public void onCancelled() {
                                        // No op
                                    }

                                    @Override
                                    public void onSuccess() {
                                        // Here the profile is rebuilt and the request sent without
                                        // another session check.
                                        activeAccount = sessionStore.buildProfile(account);
                                        submitRequest();
                                    }
                                }, account);
                            }
                        });
                    }
                });
    }

    @Override
    public void onAuthSuccess(net.openid.appauth.AuthState state) {
        // The new auth state is saved on the first stored account before authenticateAndSubmit
        // checks that account's session with it.
        sessionStore.setAuthState(sessionStore.getAccounts()[0], state);
        authenticateAndSubmit();
    }

    @Override
    public void onAuthError(AuthorizationException error, HashMap<String, String> errorCode) {
        super.onAuthError(error, errorCode);

        // super.onAuthError runs first; runOnUiThread then shows the dialog on the main thread,
        // running at once if already there and posting otherwise.
        runOnUiThread(new ErrorDialogRunnable(this, errorCode));
    }

    @Override
    public void onSessionError(HashMap<String, String> errorVal, int productCode) {
        // Undoes what submitRequest disabled, so the text can be edited or sent again while the
        // retry prompt is up.
        progressBar.setVisibility(View.INVISIBLE);
        contentEditText.setEnabled(true);
        submitButton.setEnabled(true);

        SessionDialogs.showTimedRetry(getSupportFragmentManager(), findViewById(android.R.id.content), errorVal, new LoginDialogCallback(this));
    }

    @Override
    public void onRequestDeleted(int productCode) {

    }

    @Override
    public void onBackPressed() {
        // Empty text leaves at once. Otherwise a sheet asks first: its close button dismisses and
        // finishes, dropping the text, and its done button only dismisses so editing goes on.
        if (contentEditText.getText().toString().isEmpty()) {
            finish();
        } else {
            SheetDialog.Builder builder = new SheetDialog.Builder(this);
            builder.setTitle(this.getString(R.string.unsaved_frequest));
            builder.setMessage(this.getString(R.string.freditor_undone_msg));
            builder.setDoneText(this.getString(R.string.wilma_continue_editing));
            builder.setCloseText(this.getString(R.string.exit_editor));
            builder.setCloseListener(new SheetDialog.Builder.OnSheetButtonClickListener() {
                @Override
                public void onClick2(SheetDialog sheetDialog, View v) {
                    sheetDialog.getDialog().dismiss();
                    finish();
                }
            });
            builder.setDoneListener(new SheetDialog.Builder.OnSheetButtonClickListener() {
                @Override
                public void onClick2(SheetDialog sheetDialog, View v) {
                    sheetDialog.getDialog().dismiss();
                }
            });
        builder.build().show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        wilmaService = WilmaClient2.getInstance(this);
        sessionStore = AccountRepository.getInstance(this);
        ThemeUtils.applyTheme(this);
        setContentView(R.layout.activity_add_feature_request);

        contentEditText = (EditText) findViewById(R.id.content_et);
        // sessionStore must be set above before this; the first stored account gives the starting
        // profile, which later sign-ins replace.
        activeAccount = sessionStore.buildProfile(sessionStore.getAccounts()[0]);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_arrow);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        progressBar = (ProgressBar) findViewById(R.id.addprogress);
        submitButton = (FloatingActionButton) findViewById(R.id.add);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitRequest();
            }
        });

        // Set result to cancelled by default
        setResult(RESULT_CANCELED);
    }

    @Override
    public void onRequestSaved(Message2 message2, int productCode) {

    }

    @Override
    public void onRequestCreated(Message2 message2, int productCode) {
        // Return the new feature request back to the calling activity
        Intent resultIntent = new Intent();
        // The created message goes back under "featurerequest", and RESULT_OK replaces the
        // RESULT_CANCELED set in onCreate.
        resultIntent.putExtra("featurerequest", message2);
        setResult(RESULT_OK, resultIntent);
        finish();
    }

    @Override
    public void onRequestsLoaded(List<Message2> messages, int productCode) {
        // Not needed in this activity
    }
}

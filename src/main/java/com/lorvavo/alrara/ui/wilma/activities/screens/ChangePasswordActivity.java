/*
 * Lets the user change their school-service password in one of two modes, chosen in onCreate. In
 * normal mode, the typed old password must match the stored one. Submit then runs startLogin, and
 * onLoaded sends the change using the current profile's server and cookies. In forced mode, set by
 * a "forced" extra, the old-password field is hidden and the server, username and password come
 * from the starting intent. Submit requests a form key, and onLoginStatus, onLoginSuccess and
 * onFormKeyReceived chain a password login and a form-key login before the change is sent.
 * Failures reach onError, whose dialogs can retry, re-check the session or start authorization.
 */
package com.lorvavo.alrara.ui.wilma.activities.screens;

import account.AccountRepository;

import account2.SchoolAccount;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.widget.Toolbar;

import app.base.SignInActivity2;

import app.chat.ThemeUtils;

import app.chat.WilmaFormUtils;

import app.dialog.SheetDialog;

import app.model2.ChildProfile;

import app.model2.LoginResponse;

import password.PasswordDialog;

import app.session.SessionDialogs;

import app.wilma.WilmaClient2;

import com.lorvavo.alrara.R;
import com.lorvavo.alrara.api.auth.AuthenticatorService;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textfield.TextInputEditText;

import com.google.gson.Gson;

import mfa.MfaDialog;

import net.openid.appauth.AuthorizationException;

import java.util.HashMap;
import java.util.List;

import roles.RoleStore;

/**
 * Every request this screen starts passes the activity itself as the listener, so all results come
 * back through the overridden callbacks below; the mode decides which of them take part.
 */
public class ChangePasswordActivity extends SignInActivity2 implements WilmaClient2.ExcuseStatusListener, WilmaClient2.ChangePasswordListener, WilmaClient2.LoginListener {
    /**
     * Shared account store: supplies the current account, merged profile, stored password and
     * settings, and receives the new password after a normal-mode change.
     */
    AccountRepository wilmaSession;
    private TextInputEditText oldPasswordInput;
    private TextInputEditText newPasswordInput;
    private TextInputEditText confirmPasswordInput;
    private WilmaClient2 accountService;
    private FloatingActionButton submitButton;
    /**
     * Set when a request starts and cleared only in onPasswordChanged; while it is true, back and
     * the toolbar close icon do nothing.
     */
    private boolean submitting = false;
    /**
     * server, username and password are filled only in forced mode, from the starting intent;
     * normal mode leaves them null and takes server and cookies from the profile instead.
     */
    private String server;
    private String username;
    private String password;
    /**
     * Cookies from the forced-mode password login, reused for the form-key login and for the
     * change request itself.
     */
    private String sessionCookies;
    /**
     * Its visibility marks the mode: GONE means forced, and onError and onPasswordChanged test it
     * to pick their branch.
     */
    private View oldPasswordLayout;
    private ProgressBar progressBar;

    private final String logTag = getClass().getSimpleName();

    /**
     * Locks every input and shows progress, then logs in with the merged current profile's
     * original server URL and cookies. This is the normal-mode start, the normal-mode retry, and
     * the step after a successful session check.
     */
    final void startLogin() {
        submitButton.setEnabled(false);
        oldPasswordInput.setEnabled(false);
        newPasswordInput.setEnabled(false);
        confirmPasswordInput.setEnabled(false);
        submitting = true;
        progressBar.setVisibility(View.VISIBLE);

        ChildProfile ks = wilmaSession.getMergedCurrentProfile();

        accountService.loginWithCookies(this, ks.getOrigServerUrl(), ks.getCookies());
    }

    /**
     * Applies the same lock as startLogin, then asks the intent's server for a form key; only
     * forced mode reaches this, from submit and from the retry in onError.
     */
    final void requestFormKey() {
        submitButton.setEnabled(false);
        oldPasswordInput.setEnabled(false);
        newPasswordInput.setEnabled(false);
        confirmPasswordInput.setEnabled(false);
        submitting = true;
        progressBar.setVisibility(View.VISIBLE);
        accountService.fetchFormKey(this, server);
    }

    private void onSubmitClicked(View v) {
        requestFormKey();
    }

    /**
     * Shows a non-cancelable spinner sheet while checkSession re-validates the current account,
     * then continues with startLogin. Every retry path in the error dialog calls this method
     * again, so a fresh sheet is built for each attempt.
     */
    final void showSigningInDialog() {
        SheetDialog.Builder loadingDlgBuilder = new SheetDialog.Builder(this);
        SheetDialog.Builder errorDlgBuilder = new SheetDialog.Builder(this);
        errorDlgBuilder.setTitle(getString(R.string.wilma_loginerror));
        errorDlgBuilder.setDoneText(getString(R.string.wilma_tryagain));

        loadingDlgBuilder.setProgressVisible(true);
        loadingDlgBuilder.setTitle(getString(R.string.wilma_signing_in)).setMessage(getString(R.string.wilma_please_wait));
        SheetDialog sessionDialog = loadingDlgBuilder.build();


        sessionDialog.show();
        sessionDialog.getProgressBar().setIndeterminate(true);
        sessionDialog.setCancelable(false);
        SchoolAccount account = wilmaSession.getCurrentAccount();

        wilmaSession.checkSession(account, new WilmaClient2.LoginListener() {
            @Override
            public void onLoginSuccess(String cookies, LoginResponse response, int connectionID) {
                // Dismissed first in both outcomes, so a later retry can open its own sheet.
                sessionDialog.getDialog().dismiss();
                WilmaFormUtils.writeFormFields(response, wilmaSession, new RoleStore(ChangePasswordActivity.this));
                // The fresh cookies are stored on the account under one of AuthenticatorService's
                // keys before the change login starts.
                wilmaSession.putUserData(AuthenticatorService.allKeys[5], cookies, account);
                startLogin();
            }

            @Override
            public void onLoginStatus(String loginSession, String passwordRenewNotAllowed, int code) {

            }

            @Override
            public void onError(HashMap<String, String> errorResult, int connectionId) {
                sessionDialog.getDialog().dismiss();
                SessionDialogs.showRetryDialog(ChangePasswordActivity.this, errorResult, new SessionDialogs.SessionCallback() {
                    @Override
                    public void onRetry(View view) {
                        showSigningInDialog();
                    }

                    @Override
                    public void onSuccess() {

                    }

                    @Override
                    public void onPasswordEntered(String password) {
                        // A password typed into the dialog is stored on the account, and the
                        // session check is repeated with it.
                        wilmaSession.setPassword(password, account);
                        showSigningInDialog();
                    }

                    @Override
                    public void onRedirect() {
                        // onAuthSuccess and onAuthError below are this class's handlers for the
                        // authorization result.
                        startAuthorization(wilmaSession.getSettings(account));
                    }

                    @Override
                    public void onScheduleMissing() {
                        // Confirming the password dialog re-runs the session check through
                        // onRetry; cancelling it does nothing.
                        PasswordDialog.show(getSupportFragmentManager(), new MfaDialog.DialogListener() {
                            @Override
                            public void onCancelled() {

                            }

                            @Override
                            public void onSuccess() {
                                onRetry(null);
                            }
                        }, wilmaSession.getCurrentAccount());
                    }
                });
            }

        });
    }

    @Override
    public void onLoginSuccess(String cookies, LoginResponse response, int connectionID) {
        // The cookies are kept in sessionCookies because onFormKeyReceived sends them with the change
        // request.
        // This callback must therefore arrive before that one.
        sessionCookies = cookies;
        // Continues the forced chain with a form-key login on the intent's server, using the
        // cookies just stored.
        accountService.loginWithFormKey(this, server, sessionCookies);
    }

    @Override
    public void onAuthSuccess(net.openid.appauth.AuthState authState) {
        // The new auth state is saved on the current account before the session is checked again
        // with it.
        wilmaSession.setAuthState(wilmaSession.getCurrentAccount(), authState);
        showSigningInDialog();
    }

    @Override
    public void onAuthError(AuthorizationException error, HashMap<String, String> errorResult) {
        super.onAuthError(error, errorResult);

        // The retry dialog is posted with runOnUiThread because dialogs have to be shown on the
        // main thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SchoolAccount account = wilmaSession.getCurrentAccount();
                SessionDialogs.showRetryDialog(ChangePasswordActivity.this, errorResult, new SessionDialogs.SessionCallback() {
                    @Override
                    public void onRetry(View view) {
                        // Here retry repeats the authorization, since that is the step that
                        // failed.
                        startAuthorization(wilmaSession.getSettings(account));
                    }

                    @Override
                    public void onSuccess() {
                        showSigningInDialog();
                    }

                    @Override
                    public void onPasswordEntered(String password) {
                        wilmaSession.setPassword(password, account);
                        showSigningInDialog();
                    }

                    @Override
                    public void onRedirect() {
                        startAuthorization(wilmaSession.getSettings(account));

                    }

                    @Override
                    public void onScheduleMissing() {
                        PasswordDialog.show(getSupportFragmentManager(), new MfaDialog.DialogListener() {
                            @Override
                            public void onCancelled() {

                            }

                            @Override
                            public void onSuccess() {
                                onRetry(null);
                            }
                        }, account);
                    }
                });

            }
        });
    }


    /**
     * Normal-mode step after startLogin: sends the old, new and confirm values straight from the
     * three fields, together with the user from the response, again using the profile's server and
     * cookies.
     */
    @Override
    public void onLoaded(LoginResponse response, int connectionID) {
        ChildProfile ks = wilmaSession.getMergedCurrentProfile();
        accountService.changePassword(this, ks.getOrigServerUrl(), ks.getCookies(), oldPasswordInput.getText().toString(), newPasswordInput.getText().toString(), confirmPasswordInput.getText().toString(), response.getUser());
    }

    @Override
    public void onError(HashMap<String, String> errorResult, int connectionId) {
        // Only the spinner is hidden; the inputs stay disabled and submitting stays true until a
        // later request reaches onPasswordChanged.
        progressBar.setVisibility(View.INVISIBLE);
        // Forced mode uses a cancelable dialog. Its retry restarts from requestFormKey, and
        // dismissing it closes the screen with the RESULT_CANCELED set in onCreate.
        if (oldPasswordLayout.getVisibility() == View.GONE) {
            SessionDialogs.showCancelableRetryDialog(ChangePasswordActivity.this, errorResult, new SessionDialogs.DismissableSessionCallback() {
                @Override
                public void onRetry(View view) {
                    requestFormKey();
                }

                @Override
                public void onSuccess() {
                    showSigningInDialog();
                }

                @Override
                public void onPasswordEntered(String password) {
                    wilmaSession.setPassword(password, wilmaSession.getCurrentAccount());
                    showSigningInDialog();
                }

                @Override
                public void onRedirect() {
                    startAuthorization(wilmaSession.getSettings(wilmaSession.getCurrentAccount()));
                }

                @Override
                public void onScheduleMissing() {
                    PasswordDialog.show(getSupportFragmentManager(), new MfaDialog.DialogListener() {
                        @Override
                        public void onCancelled() {
                            // Cancelling the password dialog counts as dismissing, which finishes
                            // the activity.
                            onDismiss();
                        }

                        @Override
                        public void onSuccess() {
                            onRetry(null);
                        }
                    }, wilmaSession.getCurrentAccount());
                }

                @Override
                public void onDismiss() {
                    ChangePasswordActivity.this.finish();
                }
            });
        } else {
            // Normal mode uses a non-cancelable dialog whose retry restarts from startLogin.
            SessionDialogs.showRetryDialog(ChangePasswordActivity.this, errorResult, new SessionDialogs.SessionCallback() {
                @Override
                public void onRetry(View view) {
                    startLogin();
                }

                @Override
                public void onSuccess() {
                    showSigningInDialog();
                }

                @Override
                public void onPasswordEntered(String password) {
                    wilmaSession.setPassword(password, wilmaSession.getCurrentAccount());
                    showSigningInDialog();
                }

                @Override
                public void onRedirect() {
                    startAuthorization(wilmaSession.getSettings(wilmaSession.getCurrentAccount()));
                }

                @Override
                public void onScheduleMissing() {

                }
            });
        }
    }

    @Override
    public void onLoginStatus(String errorMsg, String wilmaName, int connectionId) {
        // Forced-mode step: answers the status with a password login using the intent's server,
        // username and password, passing errorMsg on as the last argument.
        accountService.loginWithPassword(this, server, username, password, errorMsg);
    }

    @Override
    public void onPasswordChanged(String newPassword, int connectionID) {
        // In forced mode, the caller gets the new password back as the "newPassword" extra with
        // RESULT_OK. In normal mode, it is stored on the current account instead. Either way, the
        // lock set by startLogin or requestFormKey is released before finishing.
        progressBar.setVisibility(View.INVISIBLE);
        if (oldPasswordLayout.getVisibility() == View.GONE) {
            Intent i = new Intent();
            i.putExtra("newPassword", newPassword);
            setResult(RESULT_OK, i);
        } else {
            wilmaSession.setPassword(newPassword, wilmaSession.getCurrentAccount());
        }

        submitButton.setEnabled(true);
        oldPasswordInput.setEnabled(true);
        newPasswordInput.setEnabled(true);
        confirmPasswordInput.setEnabled(true);
        submitting = false;
        finish();
    }

    @Override
    public void onFormKeyReceived(LoginResponse response, int connectionID) {
        new StringBuilder().append("Got FORMKEY: ").append(new Gson().toJson(response.getUser()));
        // The intent's password serves as the old one, because forced mode hides the old-password
        // field. The cookies are those saved in onLoginSuccess.
        accountService.changePassword(this, server, sessionCookies, password, newPasswordInput.getText().toString(), confirmPasswordInput.getText().toString(), response.getUser());
    }

    @Override
    public void onNamesReceived(List<String> list, int statusCode) {

    }

    @Override
    public void onBackPressed() {
        // Ignored while a request is running, so the screen cannot close in the middle of a
        // change.
        if (!submitting) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be set before any watcher or callback below reads the stored password or profile.
        wilmaSession = AccountRepository.getInstance(this);
        ThemeUtils.applyTheme(this);
        setContentView(R.layout.activity_change_password);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_close);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!submitting) {
                    finish();

                }
            }
        });

        accountService = WilmaClient2.getInstance(this);

        submitButton = findViewById(R.id.fab);
        progressBar = findViewById(R.id.changeProgressbar);
        oldPasswordInput = findViewById(R.id.oldPassword);
        newPasswordInput = findViewById(R.id.newPassword);
        confirmPasswordInput = findViewById(R.id.confirmPassword);
        oldPasswordLayout = findViewById(R.id.oldPassLayout);

        // New, confirm and submit start disabled. Normal mode unlocks them through the
        // old-password watcher; forced mode enables only the new field.
        newPasswordInput.setEnabled(false);
        confirmPasswordInput.setEnabled(false);
        submitButton.setEnabled(false);

        newPasswordInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // The confirmation opens once the new field has text. An error shows only when the
                // new field is non-empty and differs from the confirmation. For example, new "abc"
                // with confirm "ab" disables submit and marks both fields; changing confirm to
                // "abc" clears both errors and enables submit.
                confirmPasswordInput.setEnabled(newPasswordInput.getText().length() > 0);
                if (!newPasswordInput.getText().toString().isEmpty() && !newPasswordInput.getText().toString().equals(confirmPasswordInput.getText().toString())) {
                    submitButton.setEnabled(false);
                    confirmPasswordInput.setError(getString(R.string.wilma_passwords_match_error));
                    newPasswordInput.setError(getString(R.string.wilma_passwords_match_error));
                } else {
                    confirmPasswordInput.setError(null);
                    newPasswordInput.setError(null);
                    submitButton.setEnabled(true);

                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        confirmPasswordInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Mirrors the check above but is keyed on the confirmation being non-empty, so no
                // mismatch error appears before anything is typed there.
                if (!confirmPasswordInput.getText().toString().isEmpty() && !newPasswordInput.getText().toString().equals(confirmPasswordInput.getText().toString())) {
                    submitButton.setEnabled(false);
                    confirmPasswordInput.setError(getString(R.string.wilma_passwords_match_error));
                    newPasswordInput.setError(getString(R.string.wilma_passwords_match_error));
                } else {
                    confirmPasswordInput.setError(null);
                    newPasswordInput.setError(null);
                    submitButton.setEnabled(true);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        // Normal-mode submit; forced mode replaces this listener further down.
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startLogin();
            }
        });

        Intent startIntent = getIntent();

        if (startIntent.getExtras() != null) {
            // "forced" is read only when the intent has extras; without extras the screen runs in
            // normal mode.
            boolean isForced = startIntent.getBooleanExtra("forced", false);
            if (isForced) {
                // Set up front, so any exit except a successful change reports cancellation to the
                // caller.
                setResult(RESULT_CANCELED);
                server = startIntent.getStringExtra("server");
                username = startIntent.getStringExtra("username");
                password = startIntent.getStringExtra("password");
                oldPasswordLayout.setVisibility(View.GONE);
                // Swaps the startLogin listener for the form-key path, which works from the
                // intent's credentials instead of the stored profile.
                submitButton.setOnClickListener(this::onSubmitClicked);
                newPasswordInput.setEnabled(true);
                // Returning here skips the old-password watcher, since that field is hidden in
                // this mode.
                return;
            }
        }

        oldPasswordInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Until the typed old password equals getCurrentPassword(), the new,
                // confirm and submit controls stay disabled. On a match, submit is enabled only
                // for a non-empty new password that equals the confirmation.
                if (oldPasswordInput.getText().toString().equals(wilmaSession.getCurrentPassword())) {
                    oldPasswordInput.setError(null);
                    newPasswordInput.setEnabled(true);
                    confirmPasswordInput.setEnabled(newPasswordInput.getText().length() > 0);
                    submitButton.setEnabled(!newPasswordInput.getText().toString().isEmpty() && !confirmPasswordInput.getText().toString().isEmpty() && newPasswordInput.getText().toString().equals(confirmPasswordInput.getText().toString()));
                } else {
                    newPasswordInput.setEnabled(false);
                    confirmPasswordInput.setEnabled(false);
                    submitButton.setEnabled(false);
                    // Any mismatch locks the rest of the form again and marks the old-password
                    // field.
                    oldPasswordInput.setError(getString(R.string.wilma_password_invalid));
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
    }

    @Override
    public void onMessage(String message, int connectionID) {

    }

}

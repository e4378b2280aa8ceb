/*
 * Signs a child account into the Wilma server named by a string resource, in two steps. startLogin
 * sends only the username; onLoginStatus then returns a session that loginWithCredentials uses
 * with the username and password. onLoginSuccess accepts only the result "Ok" and hands off to
 * completeLogin, which stores the account and restarts the app in a new task. onError sorts
 * failures three ways. A "LoginResult" key marks wrong credentials. A response that
 * ResponseErrorMapper maps to LogoutRequest turns the form into a password-change form. Anything
 * else opens a retry dialog through ErrorDialogRunnable. Intent extras can prefill the form and
 * start login at once.
 */
package com.lorvavo.alrara.ui.activities;

import account.AccountRepository;

import account2.SchoolAccount;

import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.transition.Slide;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import app.base.SignInActivity2;

import app.chat.ThemeUtils;
import app.chat.WilmaFormUtils;

import app.model2.LoginResponse;

import app.wilma.WilmaClient2;

import com.lorvavo.alrara.R;
import com.google.android.material.textfield.TextInputLayout;

import java.util.HashMap;

import roles.RoleStore;

import ru.dimorinny.floatingtextbutton.FloatingTextButton;

import norvotia.ResponseErrorMapper;

import app.auth.request.LogoutRequest;

public class ChildLoginActivity extends SignInActivity2 implements WilmaClient2.LoginListener, WilmaClient2.LoginFlowListener {
    private final String tag = getClass().getSimpleName();

    private WilmaClient2 serverApi;
    AccountRepository userSession;
    private EditText usernameField;
    private EditText passwordField;
    private ProgressBar progressBar;
    private View reportButton;
    private String serverName;
    private String sessionCookie;
    private LoginResponse loginResult;
    /**
     * Chooses which username and password onLoginStatus sends. onLoginFlowRetry sets it to true to
     * use the saved pair, and attemptLogin sets it back to false to use the field text.
     */
    private boolean usingSavedCredentials = false;
    private String savedPassword;
    private String savedUsername;
    /**
     * The password of the latest attempt. It is sent as the old password when a password change is
     * required.
     */
    private String currentPassword = "";

    /**
     * Package-private because the retry dialog's DialogCallbacks calls it. It rejects empty fields
     * with an error on the field, then locks the form and the up arrow until a callback unlocks
     * them, and starts only the first login step.
     */
    final void attemptLogin() {
        usernameField.setError(null);
        passwordField.setError(null);

        String username = usernameField.getText().toString();
        String password = passwordField.getText().toString();

        if (username.isEmpty()) {
            usernameField.setError(getString(R.string.wilma_blank_not_allowed));
            return;
        }
        if (password.isEmpty()) {
            passwordField.setError(getString(R.string.wilma_blank_not_allowed));
            return;
        }
        progressBar.setVisibility(View.VISIBLE);
        usernameField.setEnabled(false);
        passwordField.setEnabled(false);
        reportButton.setEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        currentPassword = passwordField.getText().toString();
        usingSavedCredentials = false;
        serverApi.startLogin(this, usernameField.getText().toString(), getString(R.string.alrara_child_wilmaserver));
    }

    /**
     * In the password-change form, usernameField holds the new password and passwordField holds
     * its repetition, so the equality check compares the two entries. The username argument is the
     * login name captured before the fields were cleared.
     */
    private void submitPasswordChange(final String username, String oldPassword) {
        usernameField.setError(null);
        passwordField.setError(null);
        if (usernameField.getText().toString().isEmpty()) {
            usernameField.setError(getString(R.string.wilma_blank_not_allowed));
            return;
        } else if (passwordField.getText().toString().isEmpty()) {
            passwordField.setError(getString(R.string.wilma_blank_not_allowed));
            return;
        } else if (!passwordField.getText().toString().equals(usernameField.getText().toString())) {
            passwordField.setError(getString(R.string.wilma_passwords_match_error));
            return;
        }

        progressBar.setVisibility(View.VISIBLE);
        usernameField.setEnabled(false);
        passwordField.setEnabled(false);
        reportButton.setEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        serverApi.changePassword(ChildLoginActivity.this, username, oldPassword, passwordField.getText().toString());
    }

    /**
     * Reuses the login form for a password change. The first field becomes a hidden password
     * input, both fields are cleared, and the labels and button text change. The button's click
     * listener is replaced so that it submits the change.
     */
    private void showPasswordChangeForm(final String username) {

        TextInputLayout usernameInputlayout = findViewById(R.id.usernameLayout);
        usernameInputlayout.setHint(getString(R.string.wilma_new_password));
        usernameField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        usernameField.setText("");
        passwordField.setText("");
        TextInputLayout passwordInputLayout = findViewById(R.id.passwordLayout);
        passwordInputLayout.setHint(getString(R.string.wilma_repeat_new_password));
        TextView loginText = findViewById(R.id.textView11);
        loginText.setText(R.string.wilma_change_password);

        // The report view is cast to FloatingTextButton above Lollipop and to Button otherwise, so
        // the layout must provide the matching type for each API level.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
            ((FloatingTextButton) findViewById(R.id.report)).setTitle(getString(R.string.wilma_change_password));
        } else {
            ((Button) findViewById(R.id.report)).setText(getString(R.string.wilma_change_password));
        }

        reportButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitPasswordChange(username, currentPassword);
            }
        });
    }

    /**
     * Builds the stored account from the login response and the credentials that were used. Form
     * fields are written only when an account was created. Starting the next screen with NEW_TASK
     * and CLEAR_TASK removes this screen and the earlier ones from the back stack.
     */
    private void completeLogin(String user, String pass) {
        SchoolAccount schoolAccount = userSession.createAccountFromProfile(
                loginResult.getUser(),
                user,
                pass,
                loginResult.getRoles(),
                loginResult.getPhotoBitmap(),
                loginResult.getSchool(),
                sessionCookie,
                serverName,
                null
        );

        if (schoolAccount != null) {
            WilmaFormUtils.writeFormFieldsForUser(loginResult, userSession, new RoleStore(ChildLoginActivity.this), schoolAccount);
        }

        finish();

        Intent intent = new Intent(getApplicationContext(), WilmaClient.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    @Override
    public void onLoginSuccess(String sessionCookie, LoginResponse loginResponse, int status) {
        this.sessionCookie = sessionCookie;
        progressBar.setVisibility(View.INVISIBLE);
        usernameField.setEnabled(true);
        passwordField.setEnabled(true);
        reportButton.setEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        if (loginResponse.getLoginResult().equals("Ok")) {
            loginResult = loginResponse;
            // The fields hold the pair that was sent, including after onLoginFlowRetry, which
            // writes the saved pair into them.
            completeLogin(usernameField.getText().toString(), passwordField.getText().toString());
        } else {
            usernameField.setError(getString(R.string.wilma_check_again));
            passwordField.setError(getString(R.string.wilma_check_again));
        }
    }

    @Override
    public void onError(HashMap<String, String> data, int status) {
        // Returns at once when the activity has no window, so no views are touched.
        if (getWindow() == null) {
            return;
        }
        progressBar.setVisibility(View.INVISIBLE);
        usernameField.setEnabled(true);
        passwordField.setEnabled(true);
        reportButton.setEnabled(true);
        if (data.containsKey("LoginResult")) {
            usernameField.setError(getString(R.string.wilma_check_again));
            passwordField.setError(getString(R.string.wilma_check_again));
        } else if (ResponseErrorMapper.parseWebResponse(ChildLoginActivity.this, data) instanceof LogoutRequest) {
            showPasswordChangeForm(usernameField.getText().toString());
        } else {
            // The dialog is shown through runOnUiThread so it is posted to the UI thread.
            runOnUiThread(new ErrorDialogRunnable(ChildLoginActivity.this, data));
        }
    }

    @Override
    public void onLoginStatus(String loginSession, String passwordRenewNotAllowed, int code) {
        if (!this.usingSavedCredentials) {
            serverApi.loginWithCredentials(this, getString(R.string.alrara_child_wilmaserver), this.usernameField.getText().toString(), this.passwordField.getText().toString(), loginSession, passwordRenewNotAllowed);
            return;
        }
        serverApi.loginWithCredentials(this, getString(R.string.alrara_child_wilmaserver), savedUsername, savedPassword, loginSession, passwordRenewNotAllowed);
    }

    /**
     * Both entering and leaving slide from the right over 400 ms.
     */
    public void setupTransitions() {
        Slide transition = new Slide(Gravity.RIGHT);
        transition.setDuration(400);
        transition.setInterpolator(new AccelerateDecelerateInterpolator());
        getWindow().setExitTransition(transition);
        getWindow().setEnterTransition(transition);
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        userSession = AccountRepository.getInstance(this);
        ThemeUtils.applyTheme(this);

        setupTransitions();

        setContentView(R.layout.activity_child_login);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setBackground(getResources().getDrawable(R.drawable.wilma_toolbar_gradient));
        setSupportActionBar(toolbar);

        setTitle(null);
        toolbar.setNavigationIcon(R.drawable.ic_arrow);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        // Kept for completeLogin, which stores it with the account.
        serverName = getString(R.string.alrara_child_wilmaserver);
        serverApi = WilmaClient2.getInstance(this);

        usernameField = findViewById(R.id.username);
        passwordField = findViewById(R.id.password);
        progressBar = findViewById(R.id.progressBar2);
        reportButton = findViewById(R.id.report);

        reportButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptLogin();
            }
        });

        TextView textView11 = findViewById(R.id.textView11);
        if (ThemeUtils.isDarkMode(ChildLoginActivity.this)) {
            textView11.setTextColor(Color.WHITE);
        }

        if (getIntent().getExtras() != null) {
            Bundle extras = getIntent().getExtras();

            if (extras.containsKey("username")) {
                usernameField.setText(extras.getString("username"));
            }

            if (extras.containsKey("name")) {
                setTitle(extras.getString("name"));
            }

            // A password extra logs in at once. The username extra is applied above, so
            // attemptLogin finds both fields filled.
            if (extras.containsKey("password")) {
                passwordField.setText(extras.getString("password"));
                currentPassword = extras.getString("password");
                attemptLogin();
            }
        }
    }

    @Override
    public void onLoginFlowRetry(String password, String username, int code) {
        // The password and username are saved so onLoginStatus uses them
        // instead of the fields.
        this.usingSavedCredentials = true;
        // The fields are filled as well, so the form and completeLogin show and store the same
        // pair that is sent. Login then starts again from its first step.
        this.savedPassword = password;
        this.savedUsername = username;
        this.usernameField.setText(username);
        this.passwordField.setText(password);
        this.serverApi.startLogin(this, this.savedUsername, getString(R.string.alrara_child_wilmaserver));
    }
}

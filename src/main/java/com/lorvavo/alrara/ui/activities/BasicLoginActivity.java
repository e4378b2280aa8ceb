/*
 * Signs a user in to one server, chosen by the "serverurl" extra, either with username and
 * password or through an OIDC provider, and ends by storing the account and replacing the task
 * with WilmaClient. Password login runs doLogin, then requestLoginSession, then onLoginStatus,
 * then login, and finishes in onLoginSuccess, onLoaded or onError. OIDC login runs
 * onOidcProviders, which fills the list, then onProviderSelected, which does discovery and
 * launches the browser intent. After that come onOidcAuthResult and onOidcTokenResult, and
 * onOidcEmail hands the rest to TokenRequestCallback and TokenResultHandler. onError is the shared
 * sink for both flows. It routes to a forced password change, the MFA dialog, field errors or a
 * retry dialog whose LoginActionListener restarts the flow named by loginState.
 */
package com.lorvavo.alrara.ui.activities;

import account.AccountRepository;

import app.ui.adapters.OidcProviderAdapter;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.transition.Slide;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.base.SignInActivity2;

import com.lorvavo.alrara.R;
import com.lorvavo.alrara.ui.wilma.activities.screens.ChangePasswordActivity;

import password.PasswordDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import mfa.MfaDialog;

import app.model2.LoginResponse;
import app.model2.Role;
import app.model2.ServerInfo;

import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationRequest;
import net.openid.appauth.AuthorizationResponse;
import net.openid.appauth.AuthorizationServiceConfiguration;
import net.openid.appauth.TokenResponse;

import app.dialog.TokenUtils;

import app.messages2.ResetPasswordDialog;

import oidc.OidcProvider;

import app.session.SessionDialogs;

import app.chat.ThemeUtils;

import app.wilma.WilmaClient2;

import norvotia.ResponseErrorMapper;

/**
 * The activity itself is the listener for WilmaClient2 login, status and OIDC callbacks and for
 * taps in the provider list, so each network reply re-enters one of the methods below.
 */
public class BasicLoginActivity extends SignInActivity2 implements WilmaClient2.LoginListener, WilmaClient2.ExcuseStatusListener, WilmaClient2.OidcListener, OidcProviderAdapter.OnProviderSelectedListener {

    /**
     * The view, client, session and store fields are package-private because LoginActionListener,
     * TokenRequestCallback and TokenResultHandler read and write them directly.
     */
    EditText usernameField, passwordField;
    ProgressBar progressBar;
    String serverUrl;
    WilmaClient2 loginClient;
    /**
     * Holds the MFA session from an error response until a code is entered, then the session
     * passed to onLoginSuccess, which is saved with the account; doLogin resets it to null.
     */
    String mfaSession;
    /**
     * Set from the code dialog and merged with mfaSession for loginWithMfa; cleared by doLogin so
     * a fresh password attempt never sends a key from an earlier one.
     */
    private String mfaFormKey;
    View reportButton;
    Button forgotPasswordButton;
    AccountRepository wilmaStore;
    private RecyclerView oidcSelector;
    private final int resultCode = 932;
    /**
     * The values 1 and 2 are compared as literals in LoginActionListener.onRetry, so changing them
     * here breaks retry unless that class changes too.
     */
    private final int stateDefault = 1;
    private final int stateOidc = 2;
    private final String className = getClass().getSimpleName();
    private final List<OidcProvider> oidcProviders = new ArrayList<>();
    /**
     * Kept so a retry can rerun the same provider and so the OIDC login and the stored account can
     * carry it.
     */
    OidcProvider selectedProvider = null;
    /**
     * Collects both the authorization and token responses; TokenRequestCallback reads its access
     * and ID tokens, and TokenResultHandler stores the whole object with the account.
     */
    final AuthState authState = new AuthState();
    /**
     * Filled from the discovery document's issuer and only used when the email has to be fetched
     * from the server instead of read from the token.
     */
    private String issuerUrl = "";

    private OidcProviderAdapter oidcAdapter;
    /**
     * Records which flow ran last: doLogin sets stateDefault, onProviderSelected sets stateOidc.
     */
    int loginState = stateDefault;
    /**
     * Both launchers are registered as field initializers because AndroidX requires
     * registerForActivityResult to run before the activity reaches STARTED.
     */
    private final androidx.activity.result.ActivityResultLauncher<Intent> changePasswordLauncher = registerForActivityResult(new androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult(), this::onChangePasswordResult);
    private final androidx.activity.result.ActivityResultLauncher<Intent> oidcLauncher = registerForActivityResult(new androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult(), this::onOidcAuthResult);

    /**
     * Only called once a server URL is known, since the reset dialog is built for that server.
     */
    private void setupForgotPassword() {
        forgotPasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ResetPasswordDialog resetPasswordDialog = ResetPasswordDialog.newInstance(serverUrl);
                resetPasswordDialog.show(getSupportFragmentManager(), resetPasswordDialog.getTag());
            }
        });
    }

    /**
     * A cancelled change, or one without data, leaves the fields untouched; on RESULT_OK the
     * "newPassword" extra replaces the typed password and the password login starts again at once.
     */
    private void onChangePasswordResult(ActivityResult result) {
        if (result.getResultCode() == RESULT_OK && result.getData() != null) {
            String newPassword = result.getData().getStringExtra("newPassword");
            passwordField.setText(newPassword);
            doLogin();
        }
    }

    /**
     * AppAuth delivers either a token response or an exception. Each successful path ends in
     * onOidcEmail, either directly when the token yields an email or after the server lookup calls
     * back.
     */
    private void onOidcTokenResult(TokenResponse tokenResponse, AuthorizationException ex) {
        if (tokenResponse != null) {
            // Authorization succeeded
            authState.update(tokenResponse, ex);
            String idToken = tokenResponse.accessToken;
            String email = null;
            if (idToken != null) email = TokenUtils.getEmailFromIdToken(idToken);
            if (email != null) {
                onOidcEmail(email, 0);
            } else {
                // Without an email in the token, the server is asked for it using the issuer and
                // access token; its answer arrives in onOidcEmail.
                loginClient.fetchOidcEmail(this, issuerUrl, tokenResponse.accessToken);
            }
        } else {
            ex.printStackTrace();
            // Authorization failed
            progressBar.setVisibility(View.INVISIBLE);
            usernameField.setEnabled(true);
            passwordField.setEnabled(true);
            reportButton.setEnabled(true);
            forgotPasswordButton.setEnabled(true);

            if ((ex.type == 0 && ex.code == 1)
                    || (ex.type == 1 && ex.code == 1002)) {
                // Cancelled or denied by the user
                return;
            }
            // The message goes under "Exception" with no "LoginResult" key, so onError shows the
            // retry dialog unless ResponseErrorMapper flags it for a password change or MFA.
            HashMap<String, String> errorParams = new HashMap<>();
            errorParams.put("Exception", ex.getMessage());
            onError(errorParams, 778);
        }
    }

    /**
     * Only a RESULT_OK with data is processed here.
     */
    private void onOidcAuthResult(ActivityResult result) {
        if (result.getResultCode() == RESULT_OK && result.getData() != null) {
            AuthorizationResponse response = AuthorizationResponse.fromIntent(result.getData());
            AuthorizationException ex = AuthorizationException.fromIntent(result.getData());

            // authState is updated before the branch so it records an error as well as a success.
            authState.update(response, ex);

            if (response != null && ex == null) {
                // Trades the authorization code for tokens; the reply lands in onOidcTokenResult.
                authService.performTokenRequest(response.createTokenExchangeRequest(), this::onOidcTokenResult);
            } else {
                ex.printStackTrace();
                // Authorization failed
                progressBar.setVisibility(View.INVISIBLE);
                usernameField.setEnabled(true);
                passwordField.setEnabled(true);
                reportButton.setEnabled(true);
                forgotPasswordButton.setEnabled(true);

                if ((ex.type == 0 && ex.code == 1)
                        || (ex.type == 1 && ex.code == 1002)) {
                    // Cancelled or denied by the user
                    return;
                }

                HashMap<String, String> errorParams = new HashMap<>();
                errorParams.put("Exception", ex.getMessage());
                onError(errorParams, 778);
            }
        }
    }


    @Override
    public void onBackPressed() {
        // Back closes the screen directly, like the toolbar's navigation arrow.
        finish();
    }

    /**
     * Opens the forced password change with the typed credentials and server; the new password
     * comes back through onChangePasswordResult.
     */
    private void startChangePassword() {

        Intent intent = new Intent(this, ChangePasswordActivity.class);
        intent.putExtra("forced", true);
        intent.putExtra("username", usernameField.getText().toString());
        intent.putExtra("password", passwordField.getText().toString());
        intent.putExtra("server", serverUrl);
        changePasswordLauncher.launch(intent);
    }

    /**
     * The dialog receives the server's form key and session; when the user submits, onCodeEntered
     * locks the inputs and calls loginWithMfa with the merged cookies. The reply reaches
     * onLoginSuccess or onError of this activity.
     */
    private void showMfaDialog(String mfaFormKey) {
        PasswordDialog.showMfa(getSupportFragmentManager(), new MfaDialog.CodeListener() {
            @Override
            public void onCancelled() {

            }

            @Override
            public void onSuccess() {

            }

            @Override
            public void onCodeEntered(String formkey) {
                progressBar.setVisibility(View.VISIBLE);
                usernameField.setEnabled(false);
                passwordField.setEnabled(false);
                reportButton.setEnabled(false);
                forgotPasswordButton.setEnabled(false);
                BasicLoginActivity.this.mfaFormKey = formkey;
                loginClient.loginWithMfa(BasicLoginActivity.this, serverUrl, AccountRepository.mergeCookies(mfaSession, BasicLoginActivity.this.mfaFormKey));
            }
        }, mfaSession, mfaFormKey, serverUrl);
    }

    /**
     * LoginActionListener decides from loginState whether retry reruns the password or the OIDC
     * flow.
     */
    private void showLoginErrorDialog(HashMap<String, String> result) {
        SessionDialogs.showRetryDialog(this, result, new LoginActionListener(this));
    }

    /**
     * First step of password login, package-private so LoginActionListener can call it for
     * retries. It clears any MFA state, marks the password flow and locks the inputs. It only asks
     * for a login session for the username; onLoginStatus then sends the credentials.
     */
    final void doLogin() {
        // Without a server URL the user is sent to server selection.
        if (serverUrl == null) {
            finish();
            startActivity(new Intent(this, WilmaSelectServerActivity.class));

        }
        mfaFormKey = null;
        mfaSession = null;
        loginState = stateDefault;
        progressBar.setVisibility(View.VISIBLE);
        usernameField.setEnabled(false);
        passwordField.setEnabled(false);
        reportButton.setEnabled(false);
        forgotPasswordButton.setEnabled(false);

        loginClient.requestLoginSession(this, usernameField.getText().toString(), serverUrl);
    }


    @Override
    public void onLoginSuccess(String session, LoginResponse loginResponse, int status) {
        this.mfaSession = session;
        progressBar.setVisibility(View.INVISIBLE);
        usernameField.setEnabled(true);
        passwordField.setEnabled(true);
        reportButton.setEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Any login result other than the exact string "Ok" marks both fields with the same error.
        if (loginResponse.getLoginResult().equals("Ok")) {
            String password = passwordField.getText().toString();
            // An account is created for each role whose form key equals the user's form key. For
            // example, roles keyed A and B with user key B give one account for role B, and no
            // role match gives none.
            if (!loginResponse.getRoles().isEmpty()) {
                for (Role role : loginResponse.getRoles()) {
                    if (role.getFormKey().equals(loginResponse.getUser().getFormKey())) {
                        wilmaStore.createAccount(role, usernameField.getText().toString(), passwordField.getText().toString(), loginResponse.getRoles(), loginResponse.getPhotoBitmap(), loginResponse.getSchool(), mfaSession, serverUrl, mfaFormKey);
                    }
                }
            } else {
                // With no roles at all, a single account is built from the user profile instead.
                wilmaStore.createAccountFromProfile(loginResponse.getUser(), usernameField.getText().toString(), passwordField.getText().toString(), loginResponse.getRoles(), loginResponse.getPhotoBitmap(), loginResponse.getSchool(), mfaSession, serverUrl, mfaFormKey);
            }
            finish();
            // NEW_TASK with CLEAR_TASK empties the back stack, so back from WilmaClient cannot
            // return to this login screen.
            Intent intent = new Intent(getApplicationContext(), WilmaClient.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        } else {
            usernameField.setError(getString(R.string.wilma_check_again));
            passwordField.setError(getString(R.string.wilma_check_again));
        }
    }

    /**
     * Slides the window in and out from the right over 400 ms, and is applied in onCreate before
     * the content view is set.
     */
    public void setupTransitions() {
        Slide slide = new Slide(Gravity.RIGHT);
        slide.setDuration(400);
        slide.setInterpolator(new AccelerateDecelerateInterpolator());
        getWindow().setExitTransition(slide);
        getWindow().setEnterTransition(slide);
    }


    @Override
    public void onLoaded(LoginResponse loginResponse, int status) {
        progressBar.setVisibility(View.INVISIBLE);
        usernameField.setEnabled(true);
        passwordField.setEnabled(true);
        reportButton.setEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        if (loginResponse.getLoginResult().equals("Ok")) {
            String password = passwordField.getText().toString();
            if (!loginResponse.getRoles().isEmpty()) {
                for (Role role : loginResponse.getRoles()) {
                    if (role.getFormKey().equals(loginResponse.getUser().getFormKey())) {
                        wilmaStore.createAccount(role, usernameField.getText().toString(), passwordField.getText().toString(), loginResponse.getRoles(), loginResponse.getPhotoBitmap(), loginResponse.getSchool(), mfaSession, serverUrl, mfaFormKey);
                    }
                }
            } else {
                wilmaStore.createAccountFromProfile(loginResponse.getUser(), usernameField.getText().toString(), passwordField.getText().toString(), loginResponse.getRoles(), loginResponse.getPhotoBitmap(), loginResponse.getSchool(), mfaSession, serverUrl, mfaFormKey);
            }
            finish();
            Intent intent = new Intent(getApplicationContext(), WilmaClient.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        } else {
            usernameField.setError(getString(R.string.wilma_check_again));
            passwordField.setError(getString(R.string.wilma_check_again));
        }
    }


    @Override
    public void onError(HashMap<String, String> result, int status) {
        // Does no UI work when the activity has no window.
        if (getWindow() == null) return;

        progressBar.setVisibility(View.INVISIBLE);
        usernameField.setEnabled(true);
        passwordField.setEnabled(true);
        reportButton.setEnabled(true);
        forgotPasswordButton.setEnabled(true);
        if (ResponseErrorMapper.parseWebResponse(this, result).requiresPasswordChange()) {
            runOnUiThread(this::startChangePassword);
            return;
        }
        if (ResponseErrorMapper.parseWebResponse(this, result).requiresMfa()) {
            // The server's MFA session is saved so the entered code can later be merged with it in
            // showMfaDialog.
            this.mfaSession = result.get("MFASession");
            String mfaFormKey = result.get("MFAFormKey");
            runOnUiThread(() -> showMfaDialog(mfaFormKey));
            return;
        }

        // A response carrying a LoginResult key is shown as errors on both fields rather than in
        // the dialog.
        if (result.containsKey("LoginResult")) {
            usernameField.setError(getString(R.string.wilma_check_again));
            passwordField.setError(getString(R.string.wilma_check_again));
            return;
        }

        runOnUiThread(() -> showLoginErrorDialog(result));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Setup transitions
        setupTransitions();

        // The account store is fetched before any login can finish, since the success callbacks
        // write to it.
        wilmaStore = AccountRepository.getInstance(this);
        ThemeUtils.applyTheme(this);


        // Set content view
        setContentView(R.layout.activity_basic_login);

        // Set up toolbar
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

        // All requests on this screen go through this one client, which calls back into the
        // listeners passed to it.
        loginClient = WilmaClient2.getInstance(this);
        usernameField = findViewById(R.id.username);
        passwordField = findViewById(R.id.password);
        progressBar = findViewById(R.id.progressBar2);
        reportButton = findViewById(R.id.report);
        forgotPasswordButton = findViewById(R.id.forgot_password);
        oidcSelector = findViewById(R.id.oidcSelector);

        // The sign-in button only starts the password flow; OIDC logins start from the provider
        // list.
        reportButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                doLogin();
            }
        });

        // The adapter shares the oidcProviders list object, so onOidcProviders has to change its
        // contents in place rather than assign a new list.
        oidcAdapter = new OidcProviderAdapter(oidcProviders, this);
        oidcSelector.setAdapter(oidcAdapter);
        oidcSelector.setLayoutManager(new LinearLayoutManager(this));

        TextView toolbarTitle = findViewById(R.id.textView11);
        if (ThemeUtils.isDarkMode(this)) {
            toolbarTitle.setTextColor(Color.WHITE);
        }

        // With no extras the screen stays open without a server; extras lacking "serverurl" close
        // it.
        if (getIntent().getExtras() != null) {
            Bundle extras = getIntent().getExtras();
            if (extras.containsKey("serverurl")) {
                serverUrl = extras.getString("serverurl");
                setupForgotPassword();
                if (extras.containsKey("username")) {
                    usernameField.setText(extras.getString("username"));
                }
                if (extras.containsKey("name")) {
                    setTitle(extras.getString("name"));
                } else {
                    // A generic title is shown first; a fetched school name replaces it, and a
                    // failed fetch keeps the generic title.
                    setTitle(R.string.custom_server_name);
                    loginClient.fetchServerName(new WilmaClient2.ServerNameListener() {
                        @Override
                        public void onError(HashMap<String, String> t, int status) {

                        }

                        @Override
                        public void onServerName(String schoolName, int status) {
                            setTitle(schoolName);
                        }
                    }, serverUrl);
                }
                // The provider list is requested for every server opened here; the reply reaches
                // onOidcProviders.
                loginClient.fetchOidcProviders(this, new ServerInfo("", serverUrl));
            } else {
                finish();
            }
        }
    }

    /**
     * Only delegates; change-password and OIDC results arrive through the two launchers instead.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onLoginStatus(String loginResult, String passwordRenewNotAllowed, int status) {
        loginClient.login(this, serverUrl, usernameField.getText().toString(), passwordField.getText().toString(), loginResult, passwordRenewNotAllowed);
    }


    @Override
    public void onProviderSelected(OidcProvider provider) {
        if (progressBar.getVisibility() != View.VISIBLE) {
            progressBar.setVisibility(View.VISIBLE);
            usernameField.setEnabled(false);
            passwordField.setEnabled(false);
            reportButton.setEnabled(false);
            forgotPasswordButton.setEnabled(false);
            selectedProvider = provider;
            loginState = stateOidc;
            // Loads the provider's OpenID discovery document from its config URL before an
            // authorization request can be built.
            AuthorizationServiceConfiguration.fetchFromIssuer(Uri.parse(provider.getConfigUrl()), new AuthorizationServiceConfiguration.RetrieveConfigurationCallback() {
                @Override
                public void onFetchConfigurationCompleted(AuthorizationServiceConfiguration configuration, AuthorizationException ex) {
                    if (ex != null) {
                        ex.printStackTrace();
                        // Failed to load configuration.
                        progressBar.setVisibility(View.INVISIBLE);
                        usernameField.setEnabled(true);
                        passwordField.setEnabled(true);
                        reportButton.setEnabled(true);
                        forgotPasswordButton.setEnabled(true);
                        HashMap<String, String> param = new HashMap<>();
                        param.put("Exception", ex.getMessage());
                        onError(param, 778);
                    } else {
                        if (configuration != null) {
                            StringBuilder logBuilder = new StringBuilder();
                            logBuilder.append("config: " + configuration.authorizationEndpoint);
                            // The issuer is required because the email lookup in onOidcTokenResult
                            // needs it; without it the login stops with an error.
                            if (configuration.discoveryDoc != null && configuration.discoveryDoc.getIssuer() != null) {
                                issuerUrl = configuration.discoveryDoc.getIssuer().toString();
                                // Builds an authorization-code request for the provider's client
                                // id, using the TokenUtils redirect URI and the provider scopes
                                // merged with the required ones.
                                AuthorizationRequest authRequest = new AuthorizationRequest.Builder(configuration, provider.getClientId(), "code", TokenUtils.oauthUri).setScope(TokenUtils.withRequiredScopes(provider.getScopes())).build();

                                Intent intent = authService.getAuthorizationRequestIntent(authRequest);
                                // The browser result returns through oidcLauncher to
                                // onOidcAuthResult.
                                oidcLauncher.launch(intent);
                            } else {
                                progressBar.setVisibility(View.INVISIBLE);
                                usernameField.setEnabled(true);
                                passwordField.setEnabled(true);
                                reportButton.setEnabled(true);
                                forgotPasswordButton.setEnabled(true);
                                HashMap<String, String> param = new HashMap<>();
                                param.put("Exception", BasicLoginActivity.this.getString(R.string.oidc_config_email_failed));
                                onError(param, 778);
                            }
                        } else {
                            // A null configuration without an exception is reported with its own
                            // message.
                            progressBar.setVisibility(View.INVISIBLE);
                            usernameField.setEnabled(true);
                            passwordField.setEnabled(true);
                            reportButton.setEnabled(true);
                            forgotPasswordButton.setEnabled(true);
                            HashMap<String, String> param = new HashMap<>();
                            param.put("Exception", BasicLoginActivity.this.getString(R.string.oidc_config_failed));
                            onError(param, 778);
                        }
                    }
                }

            });
        }
    }

    @Override
    public void onOidcProviders(List<OidcProvider> providers, int status) {
        StringBuilder logBuilder = new StringBuilder();
        logBuilder.append("OIDC: " + new com.google.gson.Gson().toJson(providers));
        oidcProviders.clear();
        oidcProviders.addAll(providers);
        oidcAdapter.notifyDataSetChanged();
        oidcSelector.setVisibility(providers.isEmpty() ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onOidcEmail(String emailAddress, int status) {
        StringBuilder logBuilder = new StringBuilder();
        logBuilder.append("EMAIL: " + emailAddress);
        loginClient.requestOidcSession(new TokenRequestCallback(this, emailAddress), serverUrl);
    }
}

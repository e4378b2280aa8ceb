/*
 * Runs an OpenID Connect authorization-code sign-in with the AppAuth library inside an activity
 * whose base context is wrapped by ThemeStore. startAuthorization shows a progress dialog that the
 * user cannot cancel and fetches the issuer's discovery document. handleAuthResponse builds an
 * authorization request from that configuration and launches it through signInLauncher. The
 * launcher's callback exchanges the returned code for tokens and passes the resulting AuthState to
 * onAuthSuccess, or passes an error to onAuthError. Subclasses must override onAuthSuccess, and
 * startAuthorization needs onCreate to have run first, because the dialog and authService are
 * created there.
 */
package app.base;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.PersistableBundle;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AppCompatActivity;

import com.lorvavo.alrara.R;

import app.chat.ThemeStore;
import oidc.OidcProvider;
import androidx.activity.result.contract.ActivityResultContracts;
import app.dialog.TokenUtils;

import java.util.HashMap;

import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationRequest;
import net.openid.appauth.AuthorizationResponse;
import net.openid.appauth.AuthorizationService;
import net.openid.appauth.AuthorizationServiceConfiguration;
import net.openid.appauth.TokenResponse;

public class SignInActivity2 extends AppCompatActivity {
    /**
     * Wraps the base context in attachBaseContext and is applied again in onCreate, so resources
     * such as the dialog message resolve through it.
     */
    private final ThemeStore languageHelper = new ThemeStore();

    private ProgressDialog progressDialog;
    /**
     * Holds the context exactly as the system passed it to attachBaseContext, before ThemeStore
     * wraps it.
     */
    private Context appContext;
    /**
     * Created in onCreate and disposed in onDestroy; it builds the authorization intent and also
     * runs the token request.
     */
    public AuthorizationService authService;

    /**
     * Registered in a field initializer because activity result launchers must be registered
     * before the activity reaches the started state.
     */
    private final ActivityResultLauncher<Intent> signInLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                // An exception takes priority: its type, code and message go to onAuthError, which
                // dismisses the dialog. A token response is merged into the AuthState that was
                // built from the authorization response before the dialog closes and onAuthSuccess
                // runs. If neither is present, only the dialog is dismissed.
                private void handleTokenExchange(AuthState authState, TokenResponse response, AuthorizationException ex) {
                    if (ex != null) {
                        HashMap<String, String> exceptionHashMap = new HashMap<>();
                        exceptionHashMap.put("type", String.valueOf(ex.type));
                        exceptionHashMap.put("code", String.valueOf(ex.code));
                        exceptionHashMap.put("OIDCException", ex.getMessage());
                        onAuthError(ex, exceptionHashMap);
                    } else if (response != null) {
                        authState.update(response, null);
                        progressDialog.dismiss();
                        onAuthSuccess(authState);
                    } else {
                        progressDialog.dismiss();
                    }
                };

                @Override
                public void onActivityResult(ActivityResult result) {
                    // A result other than RESULT_OK, a missing intent, or an intent without an
                    // authorization response all fall through to the dismissal at the bottom, and
                    // onAuthError is not called.
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        Intent data = result.getData();
                        if (data != null) {
                            AuthState authState = new AuthState();
                            AuthorizationResponse response = AuthorizationResponse.fromIntent(data);
                            // Stores either the response or the error carried by the intent in a
                            // new AuthState, so the later token update has an authorization
                            // response to attach to.
                            authState.update(response, AuthorizationException.fromIntent(data));
                            if (response != null) {
                                authService.performTokenRequest(
                                        response.createTokenExchangeRequest(),
                                        (tokenResponse, ex) -> handleTokenExchange(authState, tokenResponse, ex));
                                // Returning here keeps the dialog visible while the token request
                                // runs; handleTokenExchange closes it.
                                return;
                            }
                        }
                    }

                    progressDialog.dismiss();
                }
            });

    /**
     * Receives the discovery result. An error is printed and reported to onAuthError as type, code
     * and message. A configuration starts the browser step. If neither is present, the dialog is
     * simply dismissed.
     */
    private void handleAuthResponse(OidcProvider provider, AuthorizationServiceConfiguration config, AuthorizationException ex) {
        // Discovery can finish after onDestroy has disposed authService, e.g. on rotation.
        if (isDestroyed())
            return;
        if (ex != null) {
            ex.printStackTrace();
            HashMap<String, String> exceptionHashMap = new HashMap<>();
            exceptionHashMap.put("type", String.valueOf(ex.type));
            exceptionHashMap.put("code", String.valueOf(ex.code));
            exceptionHashMap.put("OIDCException", ex.getMessage());
            onAuthError(ex, exceptionHashMap);
        } else if (config != null) {
            // Response type "code" asks for an authorization code that the launcher callback
            // exchanges for tokens; the scopes are the provider's scopes passed through
            // TokenUtils.withRequiredScopes, and the redirect goes to TokenUtils.oauthUri.
            AuthorizationRequest request = new AuthorizationRequest.Builder(config, provider.getClientId(),
                    "code", TokenUtils.oauthUri).setScope(TokenUtils.withRequiredScopes(provider.getScopes()))
                    .build();
            Intent intent = authService.getAuthorizationRequestIntent(request);
            signInLauncher.launch(intent);
        } else {
            progressDialog.dismiss();
        }
    }

    public Context getAppContext() {
        return appContext;
    }

    /**
     * The base version throws, so any subclass that calls startAuthorization must override this.
     */
    public void onAuthSuccess(AuthState authState) {
        throw new RuntimeException("Override me!");
    }

    /**
     * Only dismisses the dialog; the null check allows a call before onCreate has created it.
     */
    public void onAuthError(AuthorizationException exception, HashMap<String, String> params) {
        if (progressDialog != null)
            progressDialog.dismiss();
    }

    /**
     * Discovery runs asynchronously, and its result comes back through handleAuthResponse;
     * progressDialog must already exist here.
     */
    public void startAuthorization(OidcProvider provider) {
        progressDialog.show();
        AuthorizationServiceConfiguration.fetchFromIssuer(Uri.parse(provider.getConfigUrl()), (config,
                ex) -> handleAuthResponse(provider, config, ex));
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Keeps the unwrapped context before ThemeStore wraps the one passed to super.
        appContext = newBase;
        super.attachBaseContext(languageHelper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        languageHelper.apply(this);
        // Initialize AuthorizationService
        authService = new AuthorizationService(this);

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.wilma_signing_in));
        progressDialog.setCancelable(false);
    }

    /**
     * Performs the same dialog and authorization service setup for the overload that receives a
     * persistent state.
     */
    @Override
    public void onCreate(Bundle savedInstanceState, PersistableBundle persistentState) {
        super.onCreate(savedInstanceState, persistentState);
        languageHelper.apply(this);
        // Initialize AuthorizationService
        authService = new AuthorizationService(this);

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.wilma_signing_in));
        progressDialog.setCancelable(false);
    }

    @Override
    protected void onDestroy() {
        // Disposing the service here is why handleAuthResponse returns early once the activity is
        // destroyed.
        if (authService != null)
            authService.dispose();
        super.onDestroy();
    }

}

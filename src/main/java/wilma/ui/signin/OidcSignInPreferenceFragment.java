/*
 * Runs an OpenID Connect authorization-code sign-in from a preference screen, following the same
 * steps as the other sign-in fragments. startSignIn fetches the provider's discovery document,
 * onAuthResponse launches the authorization intent, and onSignInResult exchanges the returned code
 * for tokens and passes the AuthState to onTokensReady. Any result that has data but no
 * authorization response only dismisses the progress dialog. A successful exchange leaves the
 * dialog showing for onTokensReady. onCreatePreferences adds no preferences.
 */
package wilma.ui.signin;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.preference.PreferenceFragmentCompat;

import com.lorvavo.alrara.R;

import oidc.OidcProvider;

import app.dialog.TokenUtils;

import java.util.HashMap;

import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationRequest;
import net.openid.appauth.AuthorizationResponse;
import net.openid.appauth.AuthorizationService;
import net.openid.appauth.AuthorizationServiceConfiguration;

public class OidcSignInPreferenceFragment extends PreferenceFragmentCompat {

    public AuthorizationService authService;
    private ProgressDialog progressDialog;
    private final int requestCode = 5574;

    /**
     * Registered in a field initializer because AndroidX requires activity-result launchers to be
     * registered before the fragment is created.
     */
    private final ActivityResultLauncher<Intent> signInLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
        onSignInResult(result);
    });

    /**
     * Only token-exchange failures reach showAuthError from here. A missing intent, a missing
     * authorization response or a null token response just dismisses the progress dialog.
     */
    private void onSignInResult(ActivityResult result) {
        if (result.getData() != null) {
            AuthState authState = new AuthState();
            AuthorizationResponse authResponse = AuthorizationResponse.fromIntent(result.getData());
            AuthorizationException authException = AuthorizationException.fromIntent(result.getData());
            // Records the authorization outcome; the token response is added later, before the
            // state is handed on.
            authState.update(authResponse, authException);
            if (authResponse != null) {
                authService.performTokenRequest(authResponse.createTokenExchangeRequest(), (tokenResponse, tokenException) -> {
                    if (tokenException != null) {
                        HashMap<String, String> payload = new HashMap<>();
                        payload.put("type", String.valueOf(tokenException.type));
                        payload.put("code", String.valueOf(tokenException.code));
                        payload.put("OIDCException", tokenException.getMessage());
                        showAuthError(tokenException, payload);
                    } else {
                        if (tokenResponse != null) {
                            authState.update(tokenResponse, null);
                            onTokensReady(authState);
                        } else {
                            progressDialog.dismiss();
                        }
                    }
                });
            } else {
                progressDialog.dismiss();
            }
        } else {
            progressDialog.dismiss();
        }
    }

    /**
     * Builds an authorization-code request with the provider's client ID, TokenUtils.oauthUri as
     * redirect and the provider's scopes passed through TokenUtils.withRequiredScopes, then
     * launches it. A discovery error is logged and reported; a null configuration alone only
     * dismisses the progress dialog.
     */
    private void onAuthResponse(OidcProvider provider, AuthorizationServiceConfiguration serviceConfiguration, AuthorizationException exception) {
        // Discovery can finish after onDestroy has disposed authService.
        if (!isAdded())
            return;
        if (exception != null) {
            exception.printStackTrace();

            HashMap<String, String> payload = new HashMap<>();
            payload.put("type", String.valueOf(exception.type));
            payload.put("code", String.valueOf(exception.code));
            payload.put("OIDCException", exception.getMessage());

            showAuthError(exception, payload);
        } else {
            if (serviceConfiguration != null) {
                AuthorizationRequest authRequest = new AuthorizationRequest.Builder(serviceConfiguration,
                        provider.getClientId(),
                        "code",
                        TokenUtils.oauthUri)
                        .setScope(TokenUtils.withRequiredScopes(provider.getScopes()))
                        .build();

                Intent intent = authService.getAuthorizationRequestIntent(authRequest);

                signInLauncher.launch(intent);
            } else {
                progressDialog.dismiss();
            }
        }
    }

    /**
     * Receives an AuthState holding the exchanged tokens; the base version throws, so any instance
     * that completes a sign-in must override it.
     */
    public void onTokensReady(AuthState authState) {
        throw new RuntimeException("Override me!");
    }

    /**
     * The base version only dismisses the non-cancelable progress dialog.
     */
    public void showAuthError(AuthorizationException exception, HashMap<String, String> payload) {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /**
     * Depends on onCreate having created progressDialog; the discovery result arrives
     * asynchronously in onAuthResponse.
     */
    public void startSignIn(OidcProvider provider) {
        progressDialog.show();
        AuthorizationServiceConfiguration.fetchFromIssuer(Uri.parse(provider.getConfigUrl()),
                (serviceConfiguration, ex) -> onAuthResponse(provider, serviceConfiguration, ex));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created here and disposed in onDestroy, which ties the service's lifetime to this
        // fragment.
        authService = new AuthorizationService(requireContext());
        progressDialog = new ProgressDialog(requireContext());
        progressDialog.setMessage(getString(R.string.wilma_signing_in));
        progressDialog.setCancelable(false);
    }

    @Override
    public void onDestroy() {
        if (authService != null)
            authService.dispose();
        super.onDestroy();
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

    }
}

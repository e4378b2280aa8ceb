/*
 * Runs the same OpenID Connect authorization-code sign-in as the bottom-sheet variant, hosted in a
 * plain Fragment, and applies a ThemeStore to the context in onCreate. startSignIn fetches
 * discovery, onAuthResponse launches the authorization intent, and onSignInResult exchanges the
 * code and passes the AuthState to onTokensReady, which subclasses must override. This variant
 * processes only results returned with RESULT_OK, and it dismisses the progress dialog itself
 * before onTokensReady runs. An authorization error that arrives without a response is not sent to
 * showAuthError.
 */
package wilma.ui.signin;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.Fragment;

import com.lorvavo.alrara.R;

import oidc.OidcProvider;

import app.chat.ThemeStore;

import app.dialog.TokenUtils;

import java.util.HashMap;

import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationRequest;
import net.openid.appauth.AuthorizationResponse;
import net.openid.appauth.AuthorizationService;
import net.openid.appauth.AuthorizationServiceConfiguration;

public class OidcSignInFragment extends Fragment {
    public AuthorizationService authService;
    private ProgressDialog progressDialog;

    /**
     * Applied in onCreate before the AuthorizationService and progress dialog are created from the
     * same context.
     */
    private final ThemeStore stateStore = new ThemeStore();

    /**
     * Registered in a field initializer because AndroidX requires activity-result launchers to be
     * registered before the fragment is created.
     */
    private final ActivityResultLauncher<Intent> signInLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
        onSignInResult(result);
    });

    /**
     * A non-OK result, a missing intent, or an intent without an authorization response only
     * closes the progress dialog; only discovery and token-exchange failures reach showAuthError.
     */
    private void onSignInResult(ActivityResult result) {
        if (result.getResultCode() == Activity.RESULT_OK) {
            Intent intent = result.getData();
            if (intent != null) {
                AuthState authState = new AuthState();
                AuthorizationResponse authResponse = AuthorizationResponse.fromIntent(intent);
                AuthorizationException authException =
                        AuthorizationException.fromIntent(intent);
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
                                // Dismissed before the handoff, so onTokensReady starts with no
                                // progress dialog showing.
                                progressDialog.dismiss();
                                onTokensReady(authState);
                            } else {
                                progressDialog.dismiss();
                            }
                        }
                    });
                } else {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                }
            } else {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
            }
        } else {
            if (progressDialog != null) {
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
     * The base version only dismisses the progress dialog, which is non-cancelable, so on error
     * paths this is what closes it.
     */
    public void showAuthError(AuthorizationException exception, HashMap<String, String> payload) {
        if (progressDialog != null) {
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
        stateStore.apply(requireContext());
        authService = new AuthorizationService(requireContext());
        progressDialog = new ProgressDialog(requireContext());
        progressDialog.setMessage(getString(R.string.wilma_signing_in));
        // Not cancelable by the user, so it closes only through the dismiss calls in the sign-in
        // paths.
        progressDialog.setCancelable(false);
    }

    @Override
    public void onDestroy() {
        if (authService != null)
            authService.dispose();
        super.onDestroy();
    }
}

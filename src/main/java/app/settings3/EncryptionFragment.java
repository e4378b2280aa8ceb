/*
 * Settings screen that turns message encryption on or off for the current account and can publish
 * the public key again. Turning the switch on or tapping "publish" runs the same chain:
 * recheckSession signs in, retrySession starts the KeyManager work, and the callbacks close the
 * progress sheets. forcePublish is the state shared along that chain; it is set before
 * recheckSession and read when retrySession picks which KeyManager call to make. When the browser
 * sign-in is needed, applySettings starts it and onTokensReady re-enters the chain. All sign-in
 * errors end in the same retry dialog.
 */
package app.settings3;

import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.preference.Preference;
import androidx.preference.SwitchPreference;

import com.lorvavo.alrara.R;
import com.lorvavo.alrara.api.auth.AuthenticatorService;

import java.util.HashMap;

import account.AccountRepository;
import account2.SchoolAccount;
import app.base.SignInActivity2;
import app.chat.WilmaFormUtils;
import app.crypto.KeyManager;
import app.dialog.SheetDialog;
import app.model2.LoginResponse;
import app.session.SessionDialogs;
import app.wilma.WilmaClient2;
import net.openid.appauth.AuthState;
import oidc.OidcProvider;
import roles.RoleStore;
import wilma.ui.signin.OidcSignInPreferenceFragment;

/**
 * Encryption settings. Turning the switch on signs in to the school service, then creates (or
 * loads) this profile's key pair and publishes its public key; the switch is checked only once
 * that has finished (DismissSessionRunnable). Turning it off is stored and shown at once; the keys
 * stay stored.
 */
public class EncryptionFragment extends OidcSignInPreferenceFragment {

    /**
     * Shared account store; it reads and writes the stored encryption flag and the session and
     * hands out the API client.
     */
    AccountRepository accountRepository;
    /**
     * The "enc_enabled" switch; its checked state always comes from the stored flag, never from
     * the tap itself.
     */
    SwitchPreference debugSwitch;
    /**
     * True when the key work should always publish the public key (the "publish again" entry),
     * false when it publishes only a new or unpublished key.
     */
    private boolean forcePublish = false;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences_encryption);

        accountRepository = AccountRepository.getInstance(getContext());
        debugSwitch = (SwitchPreference) findPreference("enc_enabled");
        // A missing flag parses as false, so an account that never enabled encryption shows the
        // switch off.
        debugSwitch.setChecked(Boolean.parseBoolean(accountRepository.getCurrentUserString(AuthenticatorService.encEnabledKey)));
        // Returning false from this listener stops the preference from changing itself, so the
        // code below sets the state.
        debugSwitch.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Switching on only starts the sign-in; the switch stays off until the key work
                // reports success.
                if ((Boolean) newValue) {
                    // Checked by DismissSessionRunnable once the keys are ready.
                    forcePublish = false;
                    recheckSession();
                } else {
                    // The flag is written as the text "false" on the current account and then read
                    // back, so the switch always shows what was stored.
                    accountRepository.putUserData(AuthenticatorService.encEnabledKey, String.valueOf(false), accountRepository.getCurrentAccount());
                    debugSwitch.setChecked(Boolean.parseBoolean(accountRepository.getCurrentUserString(AuthenticatorService.encEnabledKey)));
                }
                return false;
            }
        });

        Preference publish = findPreference("enc_publish");
        publish.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Set before recheckSession so that retrySession, run after sign-in, takes the
                // publish path.
                forcePublish = true;
                recheckSession();
                return true;
            }
        });
    }

    /**
     * Signs the current account in again (the key is published with that session), then starts
     * the key work. Errors go to a retry dialog whose callbacks are SessionDialogListener.
     */
    final void recheckSession() {
        // No activity means the fragment is detached; nothing is shown and no check starts.
        if (getActivity() == null) return;
        final SchoolAccount account = accountRepository.getCurrentAccount();
        SheetDialog progress = new SheetDialog.Builder(getActivity()).setProgressVisible(true).setTitle(getString(R.string.wilma_signing_in)).setMessage(getString(R.string.wilma_please_wait)).build();
        progress.show();
        progress.getProgressBar().setIndeterminate(true);
        // The sheet cannot be cancelled, so a second check cannot start while this one runs.
        progress.setCancelable(false);
        accountRepository.checkSession(account, new WilmaClient2.LoginListener() {
            @Override
            public void onLoginSuccess(String session, LoginResponse loginResponse, int code) {
                // Dismissed before the context check, so the sheet closes even if the fragment has
                // been detached meanwhile.
                progress.getDialog().dismiss();
                if (getContext() == null) return;
                // The form fields from the login response and the new session are stored first, so
                // the key work that follows runs with this sign-in.
                WilmaFormUtils.writeFormFields(loginResponse, accountRepository, new RoleStore(getContext()));
                accountRepository.putUserData(AuthenticatorService.allKeys[5], session, account);
                retrySession();
            }

            // Intermediate status reports are ignored; only success or error moves on.
            @Override
            public void onLoginStatus(String status, String detail, int code) {
            }

            @Override
            public void onError(HashMap<String, String> errors, int code) {
                progress.getDialog().dismiss();
                if (getActivity() == null) return;
                // The listener gets this fragment and the account checked here, so a retry goes
                // back through this fragment.
                SessionDialogs.showRetryDialog(getActivity(), errors, new SessionDialogListener(EncryptionFragment.this, account));
            }
        });
    }

    /**
     * Creates or loads the key pair of the current profile and publishes it when needed. Progress
     * is shown on a sheet that SessionStatusCallback updates and closes.
     */
    final void retrySession() {
        if (getActivity() == null) return;
        SheetDialog sheet = new SheetDialog.Builder(getActivity()).setProgressVisible(true).setTitle(getString(R.string.encryption_keys)).setMessage(getString(R.string.wpluscrypt_enabling)).build();
        sheet.show();
        sheet.getProgressBar().setIndeterminate(true);
        sheet.setCancelable(false);
        SessionStatusCallback callback = new SessionStatusCallback(this, sheet);
        // A failure while building KeyManager or starting the work goes to the same callback, so
        // the sheet is still closed and the error shown.
        try {
            KeyManager keyManager = new KeyManager(accountRepository, accountRepository.getApiClient());
            if (forcePublish) {
                keyManager.publishKeysAsync(callback, requireContext());
            } else {
                keyManager.generateKeysAsync(callback, requireContext());
            }
        } catch (Exception e) {
            // String.valueOf turns a null message into the text "null" instead of throwing.
            callback.onError(String.valueOf(e.getMessage()));
        }
    }

    /**
     * Starts the browser sign-in with the account's identity provider; onTokensReady resumes.
     */
    final void applySettings(OidcProvider provider) {
        startSignIn(provider);
    }

    @Override
    public void onTokensReady(AuthState authState) {
        // The new tokens are stored on the current account first, and then the session check runs
        // again.
        accountRepository.setAuthState(accountRepository.getCurrentAccount(), authState);
        recheckSession();
    }

    @Override
    public void showAuthError(net.openid.appauth.AuthorizationException exception, HashMap<String, String> payload) {
        // The superclass handles the error first; the retry dialog is added only while an activity
        // is attached.
        super.showAuthError(exception, payload);
        if (getActivity() == null) return;
        SessionDialogs.showRetryDialog(getActivity(), payload, new SessionDialogListener(this, accountRepository.getCurrentAccount()));
    }

    @Override
    public void onResume() {
        ((SignInActivity2) getActivity()).getSupportActionBar().setTitle(R.string.pref_encryption);
        // The action bar title is set before super.onResume.
        super.onResume();
    }
}

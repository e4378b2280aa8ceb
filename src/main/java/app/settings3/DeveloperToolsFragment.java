/*
 * Builds a developer settings screen. It holds switches and text fields that write to per-account
 * data or to PreferenceStore, entries that open an error log viewer or a notification key cleaner,
 * a crash trigger, and a session sharing action. Sharing is guarded: a click sets state, then asks
 * for the device credential through the activity result launcher, or for the account password when
 * the device has no secure lock screen. On success, retry runs createSharedSession, which logs in
 * again and offers the server URL and session cookie as JSON through a share chooser. A login
 * failure shows a retry snackbar that restarts the same login.
 */
package app.settings3;

import account.AccountRepository;
import account2.SchoolAccount;

import android.app.Activity;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.annotation.Nullable;
import androidx.preference.EditTextPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreference;

import app.chat.NotificationSettings;
import app.chat.WilmaFormUtils;
import app.messages2.AuthenticateDialog;
import app.model2.LoginResponse;
import app.session.SessionDialogs;
import app.dialog.SheetDialog;
import app.wilma.WilmaClient2;
import roles.RoleStore;
import json.JsonObjectWrapper;
import prefs.PreferenceStore;
import androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult;

import com.lorvavo.alrara.R;
import com.lorvavo.alrara.api.auth.AuthenticatorService;
import com.lorvavo.alrara.ui.wilma.activities.utilities.ErrorLogViewer;
import com.lorvavo.alrara.ui.wilma.activities.utilities.NotifyKeysCleaner;

import java.util.HashMap;

import app.base.SignInActivity2;

import org.json.JSONException;

public class DeveloperToolsFragment extends PreferenceFragmentCompat {

    /**
     * Account store for the signed-in user; set in onCreate and read by every listener and by the
     * session flow.
     */
    private AccountRepository accountSettings;
    private WilmaClient2 wilma;
    /**
     * Chooses what retry runs once the user is confirmed; only 0, sharing the session, is handled,
     * so any other value does nothing.
     */
    private int state = 0;

    /**
     * Registered as a field initializer because the Activity Result API requires registration
     * before the fragment is created; every result goes to credentialCallback.
     */
    private final ActivityResultLauncher<Intent> credentialResultLauncher =
            registerForActivityResult(
                    new StartActivityForResult(),
                    this::credentialCallback
            );

    /**
     * Left empty; the screen is loaded in onCreate with addPreferencesFromResource instead.
     */
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

    }


    /**
     * Called after a passed device credential or password check, from either path of
     * confirmWithDeviceCredentials.
     */
    private void retry() {
        switch (state) {
            case 0:
                createSharedSession();
                break;
        }
    }

    /**
     * Any result other than RESULT_OK, such as the user backing out of the lock screen, leaves the
     * pending action undone.
     */
    private void credentialCallback(ActivityResult result) {
        if (result.getResultCode() == Activity.RESULT_OK) {
            retry();
        }
    }

    /**
     * Saves the typed URL under wbpUrlKey and shows it in the field; returning false keeps the
     * preference framework from also storing it under the preference's own key. The cast relies on
     * EditTextPreference passing its new value as a String.
     */
    private static boolean onWbpUrlChanged(PreferenceStore store, EditTextPreference wbpPref, Preference preference, Object o) {
        String newValue = (String) o;
        store.getPreferences().edit().putString(PreferenceStore.PreferenceKeys.wbpUrlKey, newValue).apply();
        wbpPref.setText(newValue);
        return false;
    }

    /**
     * Works like onWbpUrlChanged, but stores under wnsUrlKey.
     */
    private static boolean onWnsUrlChanged(PreferenceStore store, EditTextPreference wnsPref, Preference preference, Object o) {
        String newValue = (String) o;
        store.getPreferences().edit().putString(PreferenceStore.PreferenceKeys.wnsUrlKey, newValue).apply();
        wnsPref.setText(newValue);
        return false;
    }

    private boolean openErrorLog(Preference preference) {
        startActivity(new Intent(getContext(), ErrorLogViewer.class));
        return false;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Preferences must be loaded before the findPreference calls below, which would otherwise
        // find nothing.
        addPreferencesFromResource(R.xml.preferences_devtools);
        accountSettings = AccountRepository.getInstance(getContext());
        wilma = WilmaClient2.getInstance(getContext());
        boolean isSyncing = false;
        // An empty value leaves isSyncing false; otherwise Boolean.valueOf counts only "true",
        // ignoring case, as true. When it is true, both the session sharing entry and the
        // notification key cleaner entry are hidden instead of wired.
        String syncAdapterEnabled = accountSettings.getCurrentUserValue(18);
        if (!syncAdapterEnabled.isEmpty())
            isSyncing = Boolean.valueOf(syncAdapterEnabled);

        Preference sendSession = findPreference("sendsession");
        if (!isSyncing) {
            sendSession.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Sets the pending action before the confirmation starts, since retry reads
                    // state only after the check succeeds.
                    state = 0;
                    confirmWithDeviceCredentials();
                    return false;
                }
            });
        } else {
            sendSession.setVisible(false);
        }

        SwitchPreference useWbpDebug;
        PreferenceStore store = new PreferenceStore(requireContext());
        useWbpDebug = (SwitchPreference) findPreference("push_debug");
        // One-element arrays let the anonymous listeners update these captured values, because
        // captured locals must be effectively final.
        final boolean[] pushDebug = {NotificationSettings.isDefaultOptionEnabled(accountSettings)};
        useWbpDebug.setChecked(pushDebug[0]);

        useWbpDebug.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {
                Boolean newValue = (Boolean) o;
                // Stores the switch value under defaultOptionKey for the current account, then
                // reads it back through NotificationSettings so the switch shows the stored
                // result.
                accountSettings.putUserData(AuthenticatorService.defaultOptionKey, String.valueOf(newValue), accountSettings.getCurrentAccount());
                pushDebug[0] = NotificationSettings.isDefaultOptionEnabled(accountSettings);
                useWbpDebug.setChecked(pushDebug[0]);
                // Returning false stops the framework from also persisting or applying the change;
                // the switch was already set by hand from the stored value.
                return false;
            }
        });
        EditTextPreference wbpUrlPref = (EditTextPreference) findPreference("wbp_url");
        // An unset URL defaults to "" and shows as an empty field.
        String wbpUrl = store.getPreferences().getString(PreferenceStore.PreferenceKeys.wbpUrlKey, "");
        wbpUrlPref.setText(wbpUrl);
        wbpUrlPref.setOnPreferenceChangeListener((preference, o) -> onWbpUrlChanged(store, wbpUrlPref, preference, o));

        EditTextPreference wnsUrlPref = (EditTextPreference) findPreference("wns_url");
        String wnsUrl = store.getPreferences().getString(PreferenceStore.PreferenceKeys.wnsUrlKey, "");
        wnsUrlPref.setText(wnsUrl);
        wnsUrlPref.setOnPreferenceChangeListener((preference, o) -> onWnsUrlChanged(store, wnsUrlPref, preference, o));

        Preference logViewer = findPreference("logviewer");
        logViewer.setOnPreferenceClickListener(this::openErrorLog);

        if (!syncAdapterEnabled.isEmpty()) {
            isSyncing = Boolean.valueOf(syncAdapterEnabled);
        }
        Preference notificationkeys = findPreference("cleatnotifkeys");
        if (!isSyncing) {
            notificationkeys.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    startActivity(new Intent(getContext(), NotifyKeysCleaner.class));
                    return false;
                }
            });
        } else {
            notificationkeys.setVisible(false);
        }
        SwitchPreference enableErrors = (SwitchPreference) findPreference("errors");
        final String[] enableErrorsValue = {accountSettings.getCurrentUserString(AuthenticatorService.showErrorsKey)};
        // A missing or empty value is written as "false" first, so the switch starts off and the
        // read below always finds a stored value.
        if (enableErrorsValue[0] == null || enableErrorsValue[0].isEmpty()) {
            accountSettings.setCurrentKeyValue(AuthenticatorService.showErrorsKey, "false");
        }
        enableErrorsValue[0] = accountSettings.getCurrentUserString(AuthenticatorService.showErrorsKey);
        // Boolean.parseBoolean ignores case and gives false for null or any text other than
        // "true".
        final boolean[] value = {Boolean.parseBoolean(enableErrorsValue[0])};
        enableErrors.setChecked(value[0]);
        enableErrors.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {
                Boolean newValue = (Boolean) o;
                accountSettings.putUserData(AuthenticatorService.showErrorsKey, String.valueOf(newValue), accountSettings.getCurrentAccount());
                enableErrorsValue[0] = accountSettings.getCurrentUserString(AuthenticatorService.showErrorsKey);
                value[0] = Boolean.parseBoolean(enableErrorsValue[0]);
                enableErrors.setChecked(value[0]);
                return false;
            }
        });
        SwitchPreference enableshowstudentlist = (SwitchPreference) findPreference("wplus_studentlist");
        String wbpPUshEnabledStudentName = accountSettings.getCurrentUserString(AuthenticatorService.studentListShowOverrideKey);
        // The student list override gets the same "false" default when missing or empty.
        if (wbpPUshEnabledStudentName == null || wbpPUshEnabledStudentName.isEmpty()) {
            accountSettings.setCurrentKeyValue(AuthenticatorService.studentListShowOverrideKey, "false");
        }

        enableshowstudentlist.setChecked(Boolean.valueOf(accountSettings.getCurrentUserString(AuthenticatorService.studentListShowOverrideKey)));
        enableshowstudentlist.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {
                Boolean newValue = (Boolean) o;
                accountSettings.putUserData(AuthenticatorService.studentListShowOverrideKey, String.valueOf(newValue), accountSettings.getCurrentAccount());
                enableshowstudentlist.setChecked(Boolean.valueOf(accountSettings.getCurrentUserString(AuthenticatorService.studentListShowOverrideKey)));

                return false;
            }
        });

        Preference crash = findPreference("crash");

        crash.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Throws from the click listener, so a tap ends in an uncaught RuntimeException.
                throw new RuntimeException("No ny tää paska kaatu");
            }
        });
    }

    // Logs in again and shares the server address and the new session as JSON
    private void createSharedSession() {
        final SheetDialog.Builder errorBuilder = new SheetDialog.Builder(getActivity())
                .setTitle(getString(R.string.wilma_loginerror))
                .setDoneText(getString(R.string.wilma_tryagain));

        // A non-cancelable progress sheet covers the login; both the success and the error path
        // dismiss it through getDialog.
        final SheetDialog sheet = new SheetDialog.Builder(getActivity())
                .setProgressVisible(true)
                .setTitle(getString(R.string.wilma_creating_session))
                .setMessage(getString(R.string.wilma_please_wait))
                .build();
        sheet.show();
        sheet.getProgressBar().setIndeterminate(true);
        sheet.setCancelable(false);

        SchoolAccount account = accountSettings.getCurrentAccount();
        // checkSession logs in for the current account and reports through this listener; status
        // updates are ignored.
        accountSettings.checkSession(account, new WilmaClient2.LoginListener() {
            @Override
            public void onLoginSuccess(String cookie, LoginResponse response, int responseCode) {
                // Writes fields from the login response into the account and role stores before
                // the sheet is closed and the session is shared.
                WilmaFormUtils.writeFormFields(response, accountSettings, new RoleStore(getContext()));
                sheet.getDialog().dismiss();
                // The shared text is a JSON object with two keys, for example {"server": <server
                // URL>, "session": <cookie>}.
                JsonObjectWrapper wilmaSessionJsonObject = new JsonObjectWrapper();
                try {
                    wilmaSessionJsonObject.put("server", accountSettings.getMergedCurrentProfile().getWilmaServerUrl());
                    wilmaSessionJsonObject.put("session", cookie);
                    Intent sendIntent = new Intent(Intent.ACTION_SEND);
                    sendIntent.setType("text/plain");
                    sendIntent.putExtra(Intent.EXTRA_TEXT, wilmaSessionJsonObject.toString());
                    // createChooser makes the platform show its app picker rather than sending
                    // straight to a default app.
                    startActivity(Intent.createChooser(sendIntent, getResources().getString(R.string.wilma_share_session)));
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A JSON failure is rethrown as an unchecked exception carrying the error
                    // message in a localized string.
                    throw new RuntimeException(getString(R.string.wilma_error_create_session_json, e.getMessage()));
                }
            }

            @Override
            public void onLoginStatus(String status, String detail, int code) {

            }

            @Override
            public void onError(HashMap<String, String> hashMap, int responseCode) {
                // Closes the progress sheet, then shows a snackbar built from the error map.
                sheet.getDialog().dismiss();
                SessionDialogs.showRetrySnackbar(getActivity(), hashMap, new SessionDialogs.SessionCallback() {
                    @Override
                    public void onRetry(View v) {
                        // Retry starts the whole login again with a new progress sheet; there is
                        // no attempt limit, but each retry needs a user action.
                        createSharedSession();
                    }

                    @Override
                    public void onSuccess() {

                    }

                    @Override
                    public void onPasswordEntered(String password) {
                        // A newly entered password is stored for the current account before
                        // logging in again.
                        accountSettings.setPassword(password, accountSettings.getCurrentAccount());
                        createSharedSession();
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

    // Asks for the device credential, or for the account password when the device has none
    private void confirmWithDeviceCredentials() {
        // createConfirmDeviceCredentialIntent returns null when the device has no secure lock
        // screen, which sends the flow to the password dialog.
        KeyguardManager km = (KeyguardManager) getContext().getSystemService(Context.KEYGUARD_SERVICE);
        Intent credentialIntent = km.createConfirmDeviceCredentialIntent(null, null);
        if (credentialIntent != null) {
            credentialResultLauncher.launch(credentialIntent);
        } else {
            AuthenticateDialog dialog = new AuthenticateDialog(new AuthenticateDialog.AuthenticateListener() {
                @Override
                public void onCancelled() {

                }

                @Override
                public void onSubmit(String decPin, EditText pin, Dialog dialog) {

                    // The entered text is compared exactly with the stored account password; on a
                    // match the dialog closes and the pending action runs, otherwise the field
                    // shows an error and the dialog stays open.
                    if (accountSettings.getCurrentPassword().equals(decPin)) {
                        dialog.dismiss();
                        retry();
                    } else {
                        pin.setError(getString(R.string.wilma_password_invalid));
                    }
                }
            });
            dialog.setTitle(getString(R.string.wilma_confirm_password));
            dialog.show(getActivity().getSupportFragmentManager(), dialog.getTag());
        }
    }

    /**
     * Casts the host to SignInActivity2 to set the toolbar title, so this fragment works only
     * inside that activity.
     */
    @Override
    public void onResume() {
        super.onResume();
        ((SignInActivity2) getActivity()).getSupportActionBar().setTitle(R.string.title_activity_developer_tools);
    }
}

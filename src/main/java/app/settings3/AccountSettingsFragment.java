/*
 * Shows the account preferences and routes their clicks: child accounts open ChildAccountExplain,
 * password change opens ChangePasswordActivity, and forwarding runs a chain of steps.
 * askForwardTarget collects the receiver's credentials, and showForwardDialog builds a KeyManager
 * and generates keys in the background. Only when that finishes does openForwardDialog, back on
 * the UI thread, hand the school address, the credentials and the key manager to
 * ForwardChildDialog. Each asynchronous step checks that the fragment still has an activity and is
 * still added before it touches views.
 */
package app.settings3;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.lorvavo.alrara.R;
import com.lorvavo.alrara.ui.wilma.activities.screens.ChangePasswordActivity;
import com.lorvavo.alrara.ui.wilma.activities.screens.ChildAccountExplain;

import account.AccountRepository;
import app.base.SignInActivity2;
import app.crypto.KeyManager;
import app.dialog.AppUtils;
import app.forward.ForwardChildDialog;
import app.model2.ChildProfile;

/**
 * Account settings: the child accounts (intro, then the list), forwarding a child account to
 * another guardian, and changing the password. A child account's own sign-in sees only the
 * password entry.
 */
public class AccountSettingsFragment extends PreferenceFragmentCompat {

    private AccountRepository accountRepository;

    /**
     * Left empty: the preferences are loaded in onCreate instead.
     */
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Loaded before the lookups below, which need these preferences to exist.
        addPreferencesFromResource(R.xml.preferences_account);

        accountRepository = AccountRepository.getInstance(getContext());
        boolean childAccount = accountRepository.isChildAccountCurrent();

        Preference children = findPreference("childaccounts");
        Preference forward = findPreference("forwardchild");
        // With a child account current, both child-related entries are hidden; password change
        // stays visible for every account.
        children.setVisible(!childAccount);
        forward.setVisible(!childAccount);

        // ChildAccountExplain skips its intro by itself once "childTour" is set and opens the list.
        children.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                startActivity(new Intent(getActivity(), ChildAccountExplain.class));
                return true;
            }
        });
        forward.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                askForwardTarget();
                return true;
            }
        });
        findPreference("changepassword").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                startActivity(new Intent(getActivity(), ChangePasswordActivity.class));
                return true;
            }
        });
    }

    /**
     * Asks for the receiving guardian's username and password, then opens ForwardChildDialog,
     * where the child is picked and forwarded.
     */
    private void askForwardTarget() {
        final EditText username = new EditText(getActivity());
        username.setHint(R.string.account_settings_fragment_forward_username);
        username.setInputType(InputType.TYPE_CLASS_TEXT);
        final EditText password = new EditText(getActivity());
        password.setHint(R.string.account_settings_fragment_forward_password);
        password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        LinearLayout form = new LinearLayout(getActivity());
        form.setOrientation(LinearLayout.VERTICAL);
        // 16 dp in pixels: at density 2.0 this is 32, giving 32 px at the sides and 16 at the top.
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        form.setPadding(pad, pad / 2, pad, 0);
        form.addView(username);
        form.addView(password);

        new MaterialAlertDialogBuilder(requireActivity())
                .setTitle(R.string.account_settings_fragment_forward)
                .setView(form)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.wilma_continue, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        String user = username.getText().toString().trim();
                        // An empty or blank username closes the dialog without doing anything; the
                        // password is passed on untrimmed.
                        if (user.isEmpty()) return;
                        showForwardDialog(user, password.getText().toString());
                    }
                }).show();
    }

    /** The dialog encrypts with the key manager, so this profile's keys are made ready (loaded, or made and published) first. */
    private void showForwardDialog(String username, String password) {
        final KeyManager keyManager;
        try {
            keyManager = new KeyManager(accountRepository, accountRepository.getApiClient());
        } catch (Exception e) {
            // If the key manager cannot be built, the flow ends with a short error snackbar and no
            // dialog.
            AppUtils.showSnackbar(getView(), getString(R.string.error_occurred), 2000);
            return;
        }
        keyManager.generateKeysAsync(new KeyManager.ProgressListener() {
            // The start, status and key callbacks are not used here; only the final error or
            // finish matters.
            @Override
            public void onStart() {
            }

            @Override
            public void onError(String error) {
                // Results are posted to the UI thread before they touch views; a null activity
                // means the fragment has left, and the result is dropped.
                Activity activity = getActivity();
                if (activity == null) return;
                // isAdded is checked inside the posted task, since the fragment may be detached
                // between posting and running.
                activity.runOnUiThread(() -> {
                    if (isAdded()) AppUtils.showSnackbar(getView(), error, 2000);
                });
            }

            @Override
            public void onFinish() {
                Activity activity = getActivity();
                if (activity == null) return;
                // The key manager built above is handed on, so the dialog uses the keys just made
                // ready.
                activity.runOnUiThread(() -> openForwardDialog(username, password, keyManager));
            }

            @Override
            public void onStatus(String status) {
            }

            @Override
            public void onKeyReady(String key) {
            }
        }, requireContext());
    }

    private void openForwardDialog(String username, String password, KeyManager keyManager) {
        // Stops if the fragment left before the key generation finished.
        if (!isAdded()) return;
        // Read at the moment the dialog opens, so it reflects the account current then.
        ChildProfile profile = accountRepository.getMergedCurrentProfile();
        ForwardChildDialog dialog = new ForwardChildDialog();
        // The school address is the data encrypted for the receiver's keys.
        dialog.setLoginParams(profile.getOrigServerUrl(), username, password);
        dialog.setAccountData(accountRepository.getCurrentAccount(), profile, keyManager);
        dialog.show(getChildFragmentManager(), dialog.getTag());
    }

    /**
     * The host must be a SignInActivity2 with an action bar; the title is set again on every
     * resume.
     */
    @Override
    public void onResume() {
        ((SignInActivity2) getActivity()).getSupportActionBar().setTitle(R.string.pref_accountsettings);
        super.onResume();
    }
}

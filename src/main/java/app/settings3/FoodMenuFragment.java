/*
 * Builds the food menu settings screen from an XML resource and wires each entry to an action. The
 * entries pick a food provider, toggle a per-account switch for hiding expired items, mail a
 * request for a missing provider, and open two food card screens. The switch value lives in the
 * account store from AccountRepository; the other entries only launch activities or dialogs.
 */
package app.settings3;

import account.AccountRepository;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreference;

import app.base.SignInActivity2;
import app.chat.ProviderPicker;
import app.dialog.AppUtils;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import com.lorvavo.alrara.R;
import com.lorvavo.alrara.api.auth.AuthenticatorService;
import com.lorvavo.alrara.ui.ceepos.activities.SettingsDialog;
import com.lorvavo.alrara.ui.ceepos.activities.SignInActivity;
import com.lorvavo.alrara.ui.wilma.activities.screens.foodcard_setup.FoodCardSetup;

public class FoodMenuFragment extends PreferenceFragmentCompat {

    /**
     * Set in onCreate before any listener is attached; every listener reads it.
     */
    private AccountRepository accountSettings;

    /**
     * Left empty; the screen is loaded in onCreate with addPreferencesFromResource instead.
     */
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

    }

    private boolean openFoodCardSetup(Preference preference) {
        startActivity(new Intent(getActivity(), FoodCardSetup.class));
        return false;
    }

    /**
     * An empty value under ceeposAuthKey means no sign-in yet, so SignInActivity opens; any stored
     * value opens SettingsDialog instead.
     */
    private boolean openCeeposSettings(Preference preference) {
        if (accountSettings.getCurrentUserString(AuthenticatorService.ceeposAuthKey).isEmpty()) {
            startActivity(new Intent(getContext(), SignInActivity.class));
        } else {
            startActivity(new Intent(getContext(), SettingsDialog.class));
        }
        return false;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences_foodmenu);
        accountSettings = AccountRepository.getInstance(getContext());

        Preference foodProvider = findPreference("foodprovider");
        foodProvider.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                ProviderPicker.showProviderPicker(getActivity(), accountSettings);
                return false;
            }
        });

        SwitchPreference hideExpiredPref = (SwitchPreference) findPreference("food_hide_expired");
        String hideExpiredValue = accountSettings.getCurrentUserString(AuthenticatorService.custFtdHideExpiredKey);

        // A missing or empty value is stored as "true", so hiding expired items starts on for a
        // new account.
        if (hideExpiredValue == null || hideExpiredValue.isEmpty()) {
            accountSettings.setCurrentKeyValue(AuthenticatorService.custFtdHideExpiredKey, "true");
        }
        hideExpiredPref.setChecked(Boolean.valueOf(accountSettings.getCurrentUserString(AuthenticatorService.custFtdHideExpiredKey)));
        // Writes the new value to the account, then sets the switch from the value read back, so
        // it shows what was stored.
        hideExpiredPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {
                Boolean newValue = (Boolean) o;
                accountSettings.putUserData(AuthenticatorService.custFtdHideExpiredKey, String.valueOf(newValue), accountSettings.getCurrentAccount());
                hideExpiredPref.setChecked(Boolean.valueOf(accountSettings.getCurrentUserString(AuthenticatorService.custFtdHideExpiredKey)));

                // Returning false stops the preference framework from saving or applying the
                // change itself, since the account store holds the value.
                return false;
            }
        });

        Preference foodProvider1 = findPreference("requestprovider");
        foodProvider1.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                final EditText input = new EditText(getContext());
                // Sets a single-line text keyboard with the URI variation for typing the
                // provider's address.
                input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);

                final MaterialAlertDialogBuilder dialog = new MaterialAlertDialogBuilder(getContext());
                input.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
                dialog.setTitle(getString(R.string.wilma_food_menu_provider_not_found));
                dialog.setMessage(R.string.wilma_food_menu_provider_not_found_desc);
                dialog.setView(input);
                dialog.setPositiveButton(R.string.send, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Opens a mail app with the typed provider request
                        Intent intent = new Intent(Intent.ACTION_SENDTO);
                        // Builds a mailto URI with the app name and fixed subject text, and the
                        // typed text as the body. Uri.encode escapes spaces and symbols so they
                        // cannot break the query; for example "a b&c" becomes a%20b%26c.
                        intent.setData(Uri.parse("mailto:support@app.example" +
                                "?subject=" +
                                Uri.encode(getString(R.string.app_name)) +
                                " 463 Food menu request" +
                                "&body=" +
                                Uri.encode(input.getText().toString()))
                        );
                        // ActivityNotFoundException means no installed app handles mailto, so a
                        // snackbar with duration 3500 shows instead of an uncaught exception.
                        try {
                            startActivity(intent);
                        } catch (ActivityNotFoundException ex) {
                            AppUtils.showSnackbar(getView(), getString(R.string.wilma_no_mail_app), 3500);
                        }
                    }
                });
                // A null listener lets the cancel button just close the dialog.
                dialog.setNegativeButton(R.string.cancel, null);
                dialog.show();
                return false;
            }
        });

        Preference foodPassPreference = findPreference("foodpass");
        foodPassPreference.setOnPreferenceClickListener(this::openFoodCardSetup);


        Preference ceeposFoodPass = findPreference("ceepos_foodpass");
        ceeposFoodPass.setOnPreferenceClickListener(this::openCeeposSettings);
    }

    /**
     * Casts the host to SignInActivity2 to set the toolbar title before super.onResume, so the
     * fragment works only inside that activity.
     */
    @Override
    public void onResume() {
        ((SignInActivity2) getActivity()).getSupportActionBar().setTitle(R.string.wilma_food_menu);
        super.onResume();
    }
}

/*
 * Shows the homework preference screen with a single switch, stored as a per-account value under
 * hwVisibleToClassmatesKey. A missing or empty value is first written as "true", so a new account
 * starts with the switch on. Changes go to the account store rather than the preference's own
 * storage, and the switch is then set from the value read back.
 */
package app.settings3;

import account.AccountRepository;

import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreference;

import com.lorvavo.alrara.R;
import com.lorvavo.alrara.api.auth.AuthenticatorService;

import app.base.SignInActivity2;

public class HomeworkFragment extends PreferenceFragmentCompat {

    private AccountRepository accountSettings;
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences_homework);

        accountSettings = AccountRepository.getInstance(getContext());
        SwitchPreference allowRoommates = (SwitchPreference) findPreference("share_roommates");
        String allowRoommatesValue = accountSettings.getCurrentUserString(AuthenticatorService.hwVisibleToClassmatesKey);

        if (allowRoommatesValue == null || allowRoommatesValue.isEmpty()) {
            accountSettings.putUserData(AuthenticatorService.hwVisibleToClassmatesKey, String.valueOf(true), accountSettings.getCurrentAccount());
            allowRoommatesValue = String.valueOf(true);
        }
        // Compares exactly with "true", so "TRUE" shows the switch off here, unlike the
        // case-insensitive Boolean.parseBoolean read in the listener.
        allowRoommates.setChecked(allowRoommatesValue.equals("true"));
        allowRoommates.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {
                Boolean newValue = (Boolean) o;
                accountSettings.putUserData(AuthenticatorService.hwVisibleToClassmatesKey, String.valueOf(newValue), accountSettings.getCurrentAccount());
                allowRoommates.setChecked(Boolean.parseBoolean(accountSettings.getCurrentUserString(AuthenticatorService.hwVisibleToClassmatesKey)));

                // Returning false stops the preference framework from saving or applying the
                // change itself; setChecked above already showed the stored value.
                return false;
            }
        });
    }

    /**
     * Casts the host to SignInActivity2 to set the title, so this fragment works only inside that
     * activity.
     */
    @Override
    public void onResume() {
        ((SignInActivity2) getActivity()).getSupportActionBar().setTitle(R.string.wilma_homeworks_title);
        super.onResume();
    }
}

/*
 * Settings for the current account's timetable: whether it syncs automatically, an immediate sync,
 * and creating a phone calendar. All three use the same account and the sync authority
 * SyncConfig.packageName. A manual sync and calendar creation both go through requestSync;
 * calendar creation only adds the "new_calendar" extra to that request. When calendar permission
 * is missing, the typed name waits in pendingCalendarName until the permission result arrives.
 */
package app.settings3;

import android.Manifest;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreference;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.lorvavo.alrara.R;

import java.util.Map;

import account.AccountRepository;
import account.SyncConfig;
import account2.SchoolAccount;
import app.base.SignInActivity2;
import app.dialog.AppUtils;

/**
 * Timetable settings of the current account: background sync through the sync adapter
 * (SyncConfig.packageName), an update right now, and a phone calendar that the sync adapter
 * creates ("new_calendar") and fills with the lessons.
 */
public class ScheduleFragment extends PreferenceFragmentCompat {

    /**
     * Source of the current account; the code reads it again on each action, because the current
     * account can change while the screen is open.
     */
    private AccountRepository accountRepository;
    /**
     * Shows ContentResolver's automatic-sync setting for the account and sync authority; it is
     * never the source of truth.
     */
    private SwitchPreference autoSync;
    /** Name typed for the new calendar while the calendar permission is being asked. */
    private String pendingCalendarName;

    /**
     * Registered when the fragment is constructed, because the Activity Result API needs
     * registration before the fragment is started.
     */
    private final ActivityResultLauncher<String[]> calendarPermission = registerForActivityResult(
            new ActivityResultContracts.RequestMultiplePermissions(), this::onCalendarPermission);

    /**
     * Left empty; the preferences are added from XML in onCreate.
     */
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences_schedule);

        accountRepository = AccountRepository.getInstance(getContext());

        autoSync = (SwitchPreference) findPreference("schedule_autosync");
        SchoolAccount account = accountRepository.getCurrentAccount();
        // With no current account the switch shows off.
        autoSync.setChecked(account != null && ContentResolver.getSyncAutomatically(account.getAccount(), SyncConfig.packageName));
        autoSync.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                SchoolAccount current = accountRepository.getCurrentAccount();
                // Without an account nothing changes and the switch keeps its state.
                if (current == null) return false;
                ContentResolver.setSyncAutomatically(current.getAccount(), SyncConfig.packageName, (Boolean) newValue);
                // The switch shows what the sync framework reports back.
                autoSync.setChecked(ContentResolver.getSyncAutomatically(current.getAccount(), SyncConfig.packageName));
                // False, so the preference does not change itself; the line above has already set
                // it.
                return false;
            }
        });

        findPreference("schedule_syncnow").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // An empty bundle: requestSync adds the manual and expedited flags itself.
                if (requestSync(new Bundle())) {
                    AppUtils.showSnackbar(getView(), getString(R.string.schedule_fragment_syncnow_started), 2000);
                }
                return true;
            }
        });

        findPreference("schedule_calendar").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                askCalendarName();
                return true;
            }
        });
    }

    /**
     * Asks for the calendar name in a dialog. A name that is empty after trimming is dropped
     * without a message. Otherwise the calendar is created at once, or after the permission
     * request if permission is missing.
     */
    private void askCalendarName() {
        final EditText editText = new EditText(getActivity());
        editText.setHint(R.string.calendar_name);
        editText.setInputType(InputType.TYPE_CLASS_TEXT);
        new MaterialAlertDialogBuilder(requireActivity())
                .setTitle(R.string.wilma_create_calendar)
                .setView(editText)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.wilma_continue, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        String name = editText.getText().toString().trim();
                        if (name.isEmpty()) return;
                        if (hasCalendarPermission()) {
                            createCalendar(name);
                        } else {
                            // Kept in a field because the permission result comes back in a
                            // separate callback, onCalendarPermission.
                            pendingCalendarName = name;
                            calendarPermission.launch(new String[]{Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR});
                        }
                    }
                }).show();
    }

    /**
     * Both read and write calendar permission are needed; either one alone gives false.
     */
    private boolean hasCalendarPermission() {
        return ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.WRITE_CALENDAR) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED;
    }

    private void onCalendarPermission(Map<String, Boolean> granted) {
        // The pending name is cleared before use, so a repeated result cannot create the calendar
        // twice.
        String name = pendingCalendarName;
        pendingCalendarName = null;
        // The granted map is not read; the permission is checked again. The name is dropped if the
        // fragment is detached or if any permission was refused.
        if (name != null && getContext() != null && hasCalendarPermission()) {
            createCalendar(name);
        }
    }

    /**
     * The sync adapter creates the calendar under the account and then fills it in the same run.
     */
    private void createCalendar(String name) {
        Bundle extras = new Bundle();
        // The sync adapter reads this extra key and uses it as the new calendar's name.
        extras.putString("new_calendar", name);
        if (requestSync(extras)) {
            AppUtils.showSnackbar(getView(), getString(R.string.schedule_fragment_syncnow_started), 2000);
        }
    }

    /**
     * Manual and expedited, so the sync runs now rather than on the sync schedule. False when
     * there is no account to sync.
     */
    private boolean requestSync(Bundle extras) {
        SchoolAccount account = accountRepository.getCurrentAccount();
        // Both the account wrapper and its system Account must be present; otherwise no sync is
        // requested and the caller shows nothing.
        if (account == null || account.getAccount() == null) return false;
        extras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
        extras.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
        ContentResolver.requestSync(account.getAccount(), SyncConfig.packageName, extras);
        return true;
    }

    @Override
    public void onResume() {
        ((SignInActivity2) getActivity()).getSupportActionBar().setTitle(R.string.pref_schedule);
        // The action bar title is set before super.onResume.
        super.onResume();
    }
}

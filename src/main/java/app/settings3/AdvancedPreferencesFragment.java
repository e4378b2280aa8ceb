/*
 * Advanced settings screen, built from an XML preference resource in onCreate, that opens feature
 * requests, runs a SaaS migration check and changes the app language. Clicking the migration item
 * calls startMigration, which builds a progress dialog, shows it 300 ms later through
 * showProgress, and asks LoginManager to check. LoginManager answers through showError or
 * onFinished; both close the progress dialog and set checkPending so a show still waiting on its
 * delay is skipped. A finished check or a language change offers a restart that relaunches
 * SplashScreen.
 */
package app.settings3;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.lorvavo.alrara.R;
import com.lorvavo.alrara.ui.activities.SplashScreen;
import com.lorvavo.alrara.ui.wilma.activities.screens.FeatureRequests;

import account.AccountRepository;

import app.base.SignInActivity2;

import prefs.PreferenceStore;

import app.dialog.FragmentDialog;

import app.saas.LoginManager;

/**
 * Implements LoginListener so the LoginManager made in onCreate can report the check result back
 * to this fragment.
 */
public class AdvancedPreferencesFragment extends PreferenceFragmentCompat implements LoginManager.LoginListener {
    /**
     * Created in onCreate with this fragment as listener, so startMigration only works after
     * onCreate.
     */
    private LoginManager migration;
    /**
     * False while a check runs; set true once a result arrives, which makes a not-yet-run
     * showProgress skip showing the dialog.
     */
    private boolean checkPending = false;
    /**
     * Rebuilt by each showCheckingDialog call and shown only by showProgress.
     */
    private FragmentDialog checkingDialog;

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
    }

    /**
     * The flag is reset before the dialog is built so the delayed show can run, and the check
     * starts last.
     */
    private void startMigration() {
        checkPending = false;
        showCheckingDialog();
        migration.checkMigration();
    }

    @Override
    public void showError(String msg) {
        // Set before dismissing so a showProgress still waiting on its 300 ms delay does nothing.
        checkPending = true;
        if (checkingDialog != null && checkingDialog.getDialog() != null && checkingDialog.getDialog().isShowing()) {
            checkingDialog.getDialog().dismiss();
        }
        // A detached fragment shows no error dialog, since getString and getActivity need a host.
        if (!isAdded()) {
            return;
        }

        // Cancel only closes this dialog; Try again closes it and reruns startMigration, which
        // resets the flag and builds a new progress dialog.
        new FragmentDialog.Builder(getActivity()).setTitle(getString(R.string.saas_url_check_failed)).setMessage(getString(R.string.saas_url_check_failed_desc, msg)).setCloseText(getString(R.string.cancel)).setCloseListener((dialog, v) -> dismissDialog(dialog, v)).setDoneText(getString(R.string.try_again)).setDoneListener((dialog, v) -> retryMigration(dialog, v)).build().show();
    }

    private static void dismissDialog(FragmentDialog dialog, View v) {
        dialog.getDialog().dismiss();
    }

    /**
     * Dismisses the error dialog before a fresh check so the two dialogs do not stack.
     */
    private void retryMigration(FragmentDialog dialog, View v) {
        dialog.getDialog().dismiss();
        startMigration();
    }

    /**
     * Success path: closes the progress dialog if it was shown, then offers a restart only while
     * the fragment is attached.
     */
    @Override
    public void onFinished() {
        if (checkingDialog != null && checkingDialog.getDialog() != null && checkingDialog.getDialog().isShowing()) {
            checkingDialog.getDialog().dismiss();
        }
        checkPending = true;
        if (isAdded()) {
            showSaasRestartDialog();
        }
    }

    /**
     * Runs 300 ms after showCheckingDialog; if the check ends at 100 ms, checkPending is already
     * true and nothing is shown.
     */
    private void showProgress() {
        if (!checkPending && isAdded()) {
            checkingDialog.show();
            // The sheet's dialog exists once its fragment is made, so the pending show runs now.
            requireActivity().getSupportFragmentManager().executePendingTransactions();

            if (checkingDialog != null) {
                // Once shown, the progress dialog cannot be cancelled by the user and its bar
                // spins without a fixed value.
                checkingDialog.getDialog().setCancelable(false);
                checkingDialog.getProgressBar().setIndeterminate(true);
            }
        }
    }

    private void showCheckingDialog() {
        checkingDialog = new FragmentDialog.Builder(getActivity()).setTitle(getString(R.string.checking_for_migration_saas)).setMessage(getString(R.string.please_wait_critical, getString(R.string.critical_saas_change))).setProgressVisible(true).build();
        // The 300 ms delay keeps a quick check from flashing the dialog on screen.
        new Handler().postDelayed((Runnable) this::showProgress, 300L);
    }

    /**
     * Close is labelled as restart and relaunches the app; Done, labelled restart later, only
     * dismisses.
     */
    private void showLangRestartDialog() {
        FragmentDialog dialog = new FragmentDialog.Builder(getActivity()).setTitle(getString(R.string.restart_needed)).setMessage(getString(R.string.restart_needed_langchange)).setDoneText(getString(R.string.restart_later)).setCloseText(getString(R.string.wilma_restart)).setCloseListener(new FragmentDialog.Builder.OnDialogButtonClickListener() {
            @Override
            public void onClick3(FragmentDialog dialog, View v) {
                if (getActivity() != null) {
                    getActivity().setTheme(R.style.AppTheme_Launcher);
                    getActivity().finish();
                    getActivity().setTheme(R.style.AppTheme_Launcher);
                    Intent intent = new Intent(getContext(), SplashScreen.class);
                    // Clears activities above SplashScreen if it is already in the task.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }
            }
        }).setDoneListener(new FragmentDialog.Builder.OnDialogButtonClickListener() {
            @Override
            public void onClick3(FragmentDialog dialog, View v) {
                dialog.getDialog().dismiss();
            }
        }).build();

        dialog.show();
        // Makes the dialog non-cancellable 300 ms after show, the same delay used for the progress
        // dialog.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                dialog.setCancelable(false);
            }
        }, 300);
    }

    /**
     * Same restart offer as the language dialog but with the SaaS check message; reached from
     * onFinished.
     */
    private void showSaasRestartDialog() {
        FragmentDialog dialog = new FragmentDialog.Builder(getActivity()).setTitle(getString(R.string.restart_needed)).setMessage(getString(R.string.restart_needed_saascheck)).setDoneText(getString(R.string.restart_later)).setCloseText(getString(R.string.wilma_restart)).setCloseListener(new FragmentDialog.Builder.OnDialogButtonClickListener() {
            @Override
            public void onClick3(FragmentDialog dialog, View v) {
                if (getActivity() != null) {
                    getActivity().setTheme(R.style.AppTheme_Launcher);
                    getActivity().finish();
                    getActivity().setTheme(R.style.AppTheme_Launcher);
                    Intent intent = new Intent(getContext(), SplashScreen.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }
            }
        }).setDoneListener(new FragmentDialog.Builder.OnDialogButtonClickListener() {
            @Override
            public void onClick3(FragmentDialog dialog, View v) {
                dialog.getDialog().dismiss();
            }
        }).build();
        dialog.show();
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                dialog.setCancelable(false);
            }
        }, 300);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before the findPreference calls below, which look up keys defined in this
        // resource.
        addPreferencesFromResource(R.xml.preferences_advanced);

        PreferenceStore config = new PreferenceStore(getContext());
        migration = new LoginManager(getContext(), AccountRepository.getInstance(getContext()), this);
        findPreference("feature_requests").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                startActivity(new Intent(getActivity(), FeatureRequests.class));
                // Returning false leaves the click unconsumed, so default handling still runs.
                return false;
            }
        });

        findPreference("saas_migration").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                startMigration();
                return false;
            }
        });
        // One-element array so the listeners below can read and replace the current language;
        // "default" when nothing is stored.
        final String[] language = {config.getPreferences().getString(PreferenceStore.PreferenceKeys.LANGUAGE, "default")};
        ListPreference x = ((ListPreference) findPreference("lang"));
        // Index into R.array.langs: 0 = default, 1 = "fi", 2 = "en"
        int currentSummaryItem = 0;
        // For "en" the value becomes 2; any other value, including "default", stays 0.
        currentSummaryItem = language[0].equals("fi") ? 1 : currentSummaryItem;
        currentSummaryItem = language[0].equals("en") ? 2 : currentSummaryItem;
        if (x != null) {
            x.setSummary(getResources().getStringArray(R.array.langs)[currentSummaryItem]);
            x.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {

                    ((ListPreference) preference).setValue(language[0]);
                    // On click, the list selection is reset to the stored language before the
                    // choices open.
                    return true;

                }
            });
            x.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    language[0] = (String) newValue;
                    // Stores the choice with apply, which writes without blocking; the new
                    // language needs a restart.
                    config.getPreferences().edit().putString(PreferenceStore.PreferenceKeys.LANGUAGE, language[0]).apply();
                    ((ListPreference) preference).setValue(language[0]);
                    // Same mapping as above so the summary follows the new choice.
                    int x = 0;
                    x = language[0].equals("fi") ? 1 : x;
                    x = language[0].equals("en") ? 2 : x;
                    preference.setSummary(getResources().getStringArray(R.array.langs)[x]);
                    showLangRestartDialog();
                    // Returning true accepts the change into the preference.
                    return true;

                }
            });
        }
    }

    /**
     * Casts the host to SignInActivity2, so this fragment must be hosted by that activity to set
     * the bar title.
     */
    @Override
    public void onResume() {
        ((SignInActivity2) getActivity()).getSupportActionBar().setTitle(R.string.wilma_advanced);
        super.onResume();
    }
}

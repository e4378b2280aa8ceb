/*
 * Runs the settings screen: onCreate themes the window, sends the toolbar arrow through the same
 * back handling as the system button, and places the category list as the base page. Tapping a
 * category row either starts another activity or slides that category's page over the list,
 * recording it on the back stack under the category key. On re-creation, onCreate also walks the
 * back stack and rebuilds an entry named "accountcustomize". The developer tools row follows the
 * developerMode preference and is refreshed when the about screen returns RESULT_OK.
 */
package com.lorvavo.alrara.ui.wilma.activities.screens;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.View;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import app.base.SignInActivity2;
import app.chat.ThemeUtils;
import app.settings3.AccountSettingsFragment;
import app.settings3.AdvancedPreferencesFragment;
import app.settings3.CustomizePreferencesFragment;
import app.settings3.DeveloperToolsFragment;
import app.settings3.EncryptionFragment;
import app.settings3.FoodMenuFragment;
import app.settings3.HomeworkFragment;
import app.settings3.NotificationSettingsFragment;
import app.settings3.ScheduleFragment;
import app.settings3.SupportFragment;
import app.wilma.WilmaClient2;

import com.lorvavo.alrara.R;
import com.lorvavo.alrara.ui.activities.WilmaClient;
import com.lorvavo.alrara.ui.oauth.activities.AuthenticationActivity;
import com.lorvavo.alrara.ui.wilma.activities.others.AboutScreen;

import java.util.Locale;

/**
 * Settings screen. It hosts PreferencesFragment in R.id.content and swaps category pages into the
 * same container. Back stays in this activity while getBackStackEntryCount() is positive, then returns to WilmaClient.
 */
public class PreferencesActivity extends SignInActivity2 {
    private final String tag = this.getClass().getSimpleName();

    protected <T extends Fragment> T addFragment(int id, T formFragment) {
        return addFragmentLocalized(id, formFragment, null);
    }

    protected <T extends Fragment> T addFragmentLocalized(int id, T formFragment, Locale locale) {
        return addFragmentWithArguments(id, formFragment, locale, null);
    }

    /**
     * Copies arguments, when given, into a new Bundle, so the fragment always gets non-null
     * arguments; it then replaces whatever is in container id and returns the same instance. The
     * change is kept off the back stack, so this page is a base that back never pops.
     * commitAllowingStateLoss lets it run even after state is saved, in which case the change can
     * be lost on restore.
     */
    protected <T extends Fragment> T addFragmentWithArguments(int id, T formFragment, Locale locale, Bundle arguments) {
        Bundle extra = new Bundle();
        if (arguments != null) {
            extra.putAll(arguments);
        }
        formFragment.setArguments(extra);

        getSupportFragmentManager().beginTransaction()
                .replace(id, formFragment)
                .commitAllowingStateLoss();

        return formFragment;
    }

    @Override
    public void onBackPressed() {
        final FragmentManager fm = getSupportFragmentManager();
        // When getBackStackEntryCount() is positive, back calls popBackStack() and this activity stays open.
        if (fm.getBackStackEntryCount() > 0) {
            fm.popBackStack();
        } else {
            // Reached on the list page: FLAG_ACTIVITY_CLEAR_TOP brings a running WilmaClient to
            // the front and closes the activities above it, and finish() removes this screen.
            Intent myIntent = new Intent(this, WilmaClient.class);
            myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(myIntent);
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Called before setContentView, so whatever theme it applies is in place when the layout
        // is inflated.
        ThemeUtils.applyTheme(this);

        setContentView(R.layout.activity_preferences);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_arrow);
        // The arrow goes through onBackPressed, so it pops a category page or leaves settings just
        // as the back button does.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        // Placed on every onCreate, including re-creation, and kept off the back stack, so the
        // back stack entries are only the category pages pushed over it.
        addFragment(R.id.content, new PreferencesFragment());

        FragmentManager manager = getSupportFragmentManager();
        new StringBuilder().append("Count: ").append(manager.getBackStackEntryCount());

        // Walks the entries after the list is added. An entry is handled only when getBackStackEntryCount() + 1
        // exceeds getFragments().size().
        for (int i = 0; i < manager.getBackStackEntryCount(); i++) {
            FragmentManager.BackStackEntry backEntry = manager.getBackStackEntryAt(i);

            new StringBuilder().append("Title: ").append(backEntry.getName());
            new StringBuilder().append("Fragments: ").append(manager.getFragments().size());

            // For example, one entry with one attached fragment gives 1 + 1 > 1, so the entry is
            // handled; one entry with two attached fragments gives 2 > 2, which is false, and the
            // entry is left alone.
            if (manager.getBackStackEntryCount() + 1 > manager.getFragments().size()) {
                // backEntry was read before this call, so its name is still usable below;
                // popBackStack() queues the pop rather than running it at once.
                manager.popBackStack();
                switch (backEntry.getName()) {
                    // Only an entry named "accountcustomize" is rebuilt, as a fresh
                    // CustomizePreferencesFragment with empty arguments, the list's slide
                    // animations and the same back stack name, so it matches again on a later
                    // re-creation. Entries with any other name are popped and not replaced.
                    case "accountcustomize" -> {
                        Bundle bundle = new Bundle();
                        Fragment fragment = new CustomizePreferencesFragment();
                        fragment.setArguments(bundle);

                        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                        transaction.setCustomAnimations(R.anim.slide_from_end, R.anim.slide_to_start, R.anim.slide_from_start, R.anim.slide_to_end);
                        transaction.replace(R.id.content, fragment);
                        transaction.addToBackStack(backEntry.getName());
                        transaction.commit();
                    }
                }
            }
        }
    }

    public static class PreferencesFragment extends PreferenceFragmentCompat {
        /**
         * Registered in the constructor because the Activity Result API requires registration
         * before the fragment is created; only the about row launches it, and its results go to
         * onDeveloperModeResult.
         */
        private final ActivityResultLauncher<Intent> intentLauncher;

        public PreferencesFragment() {
            intentLauncher = registerForActivityResult(new androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult(), this::onDeveloperModeResult);
        }

        /**
         * Only RESULT_OK re-reads developerMode, defaulting to false, and shows or hides the
         * devtools row to match; any other result leaves the row as it was.
         */
        private void onDeveloperModeResult(ActivityResult result) {
            if (result.getResultCode() == Activity.RESULT_OK) {
                boolean developerMode = WilmaClient2.getInstance(getContext()).getPreferences().getBoolean("developerMode", false);
                Preference developerToolsPref = findPreference("devtools");
                developerToolsPref.setVisible(developerMode);
            }
        }

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            // Every key that onCreate looks up must be defined in this resource, since each
            // findPreference result is used without a null check.
            addPreferencesFromResource(R.xml.preferences);
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            // super.onCreate runs onCreatePreferences, so the preference tree exists before the
            // findPreference calls below.
            super.onCreate(savedInstanceState);

            // The devtools row starts hidden unless developerMode is true; a missing value counts
            // as false.
            boolean developerMode = WilmaClient2.getInstance(getContext()).getPreferences().getBoolean("developerMode", false);

            Preference developerToolsPref = findPreference("devtools");
            developerToolsPref.setVisible(developerMode);

            // Each row gets a listener holding its own key, which onPreferenceClick switches on;
            // all twelve keys registered here have a case there.
            findPreference("accountsettings").setOnPreferenceClickListener(new CategoryClickListener("accountsettings"));
            findPreference("advanced").setOnPreferenceClickListener(new CategoryClickListener("advanced"));
            findPreference("foodmenu").setOnPreferenceClickListener(new CategoryClickListener("foodmenu"));
            findPreference("accountcustomize").setOnPreferenceClickListener(new CategoryClickListener("accountcustomize"));
            findPreference("devtools").setOnPreferenceClickListener(new CategoryClickListener("devtools"));
            findPreference("notifications").setOnPreferenceClickListener(new CategoryClickListener("notifications"));
            findPreference("homework").setOnPreferenceClickListener(new CategoryClickListener("homework"));
            findPreference("encryption").setOnPreferenceClickListener(new CategoryClickListener("encryption"));
            findPreference("schedule").setOnPreferenceClickListener(new CategoryClickListener("schedule"));
            findPreference("support").setOnPreferenceClickListener(new CategoryClickListener("support"));
            findPreference("about").setOnPreferenceClickListener(new CategoryClickListener("about"));
            findPreference("authenticate").setOnPreferenceClickListener(new CategoryClickListener("authenticate"));

            // In dark mode each of the twelve category icons is tinted white; SRC_IN keeps the
            // icon's shape from its alpha and replaces its colour.
            if (ThemeUtils.isDarkMode(getContext())) {
                findPreference("accountsettings").getIcon().setColorFilter(getResources().getColor(android.R.color.white), PorterDuff.Mode.SRC_IN);
                findPreference("advanced").getIcon().setColorFilter(getResources().getColor(android.R.color.white), PorterDuff.Mode.SRC_IN);
                findPreference("devtools").getIcon().setColorFilter(getResources().getColor(android.R.color.white), PorterDuff.Mode.SRC_IN);
                findPreference("accountcustomize").getIcon().setColorFilter(getResources().getColor(android.R.color.white), PorterDuff.Mode.SRC_IN);
                findPreference("foodmenu").getIcon().setColorFilter(getResources().getColor(android.R.color.white), PorterDuff.Mode.SRC_IN);
                findPreference("notifications").getIcon().setColorFilter(getResources().getColor(android.R.color.white), PorterDuff.Mode.SRC_IN);
                findPreference("homework").getIcon().setColorFilter(getResources().getColor(android.R.color.white), PorterDuff.Mode.SRC_IN);
                findPreference("encryption").getIcon().setColorFilter(getResources().getColor(android.R.color.white), PorterDuff.Mode.SRC_IN);
                findPreference("schedule").getIcon().setColorFilter(getResources().getColor(android.R.color.white), PorterDuff.Mode.SRC_IN);
                findPreference("support").getIcon().setColorFilter(getResources().getColor(android.R.color.white), PorterDuff.Mode.SRC_IN);
                findPreference("about").getIcon().setColorFilter(getResources().getColor(android.R.color.white), PorterDuff.Mode.SRC_IN);
                findPreference("authenticate").getIcon().setColorFilter(getResources().getColor(android.R.color.white), PorterDuff.Mode.SRC_IN);
            }
        }

        /**
         * Sets the title before super.onResume each time the list comes back to the front, such as
         * after back pops a category page, so the list shows the settings title again.
         */
        @Override
        public void onResume() {
            ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.wilma_settings);
            super.onResume();
        }

        /**
         * Built once per row in onCreate; category is that row's preference key and picks the
         * action when the row is tapped.
         */
        private class CategoryClickListener implements Preference.OnPreferenceClickListener {
            private final String category;

            CategoryClickListener(String category) {
                this.category = category;
            }

            @Override
            public boolean onPreferenceClick(Preference preference) {
                new StringBuilder().append("Category: ").append(category);

                Fragment fragment;
                // Becomes the back stack entry name. Every case that pushes a page sets it to its
                // own key except notifications, which keeps this starting value. So each entry is
                // named after its category, and PreferencesActivity.onCreate can match
                // "accountcustomize".
                String tag = "notifications";

                switch (category) {
                    case "accountsettings" -> {
                        fragment = new AccountSettingsFragment();
                        tag = "accountsettings";
                    }
                    case "advanced" -> {
                        fragment = new AdvancedPreferencesFragment();
                        tag = "advanced";
                    }
                    case "support" -> {
                        fragment = new SupportFragment();
                        tag = "support";
                    }
                    case "homework" -> {
                        fragment = new HomeworkFragment();
                        tag = "homework";
                    }
                    case "schedule" -> {
                        fragment = new ScheduleFragment();
                        tag = "schedule";
                    }
                    case "foodmenu" -> {
                        fragment = new FoodMenuFragment();
                        tag = "foodmenu";
                    }
                    case "accountcustomize" -> {
                        fragment = new CustomizePreferencesFragment();
                        tag = "accountcustomize";
                    }
                    case "devtools" -> {
                        fragment = new DeveloperToolsFragment();
                        tag = "devtools";
                    }
                    case "encryption" -> {
                        fragment = new EncryptionFragment();
                        tag = "encryption";
                    }
                    case "notifications" -> {
                        fragment = new NotificationSettingsFragment();
                        requireActivity().setTitle("notifications");
                    }
                    // authenticate and about open activities and return before the transaction, so
                    // nothing goes on the back stack; only about goes through intentLauncher, so
                    // only its result can refresh the devtools row.
                    case "authenticate" -> {
                        startActivity(new Intent(getActivity(), AuthenticationActivity.class));
                        return true;
                    }
                    case "about" -> {
                        intentLauncher.launch(new Intent(getActivity(), AboutScreen.class));
                        return true;
                    }
                    // Reached only for a key without a case; every key registered in onCreate has
                    // one.
                    default -> throw new AssertionError();
                }

                if (fragment != null) {
                    Bundle bundle = new Bundle();
                    fragment.setArguments(bundle);

                    FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                    // The four animations apply, in order, to the entering page, the leaving list,
                    // and the list and page again when back pops this entry.
                    transaction.setCustomAnimations(R.anim.slide_from_end, R.anim.slide_to_start, R.anim.slide_from_start, R.anim.slide_to_end);
                    transaction.replace(R.id.content, fragment);
                    // Putting the page on the back stack makes back pop it and show the list again
                    // instead of leaving settings.
                    transaction.addToBackStack(tag);
                    transaction.commit();
                }

                // true tells the preference framework the click was handled.
                return true;
            }
        }
    }
}

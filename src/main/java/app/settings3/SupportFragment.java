/*
 * Support screen: two entries each open a screen of their own, and a third only shows version text
 * in its summary. Nothing is stored.
 */
package app.settings3;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.lorvavo.alrara.R;
import com.lorvavo.alrara.ui.wilma.activities.screens.FeatureRequests;
import com.lorvavo.alrara.ui.wilma.activities.utilities.ErrorLogViewer;

import app.base.SignInActivity2;

/**
 * Support page: feedback and feature requests, the error log (which can be emailed from there),
 * and the app and Android version to quote when asking for help.
 */
public class SupportFragment extends PreferenceFragmentCompat {

    /**
     * Left empty; the preferences are added from XML in onCreate.
     */
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences_support);

        findPreference("support_requests").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Opens the feature request screen.
                startActivity(new Intent(getActivity(), FeatureRequests.class));
                return true;
            }
        });
        findPreference("support_errorlog").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Opens the error log viewer screen.
                startActivity(new Intent(getActivity(), ErrorLogViewer.class));
                return true;
            }
        });

        Preference version = findPreference("support_version");
        try {
            // Flag 0 asks only for the basic package info, which is enough for versionName and
            // versionCode.
            PackageInfo info = requireContext().getPackageManager().getPackageInfo(requireContext().getPackageName(), 0);
            // The format string gets the version name, where String.valueOf writes a missing name
            // as "null", then the version code and the Android release.
            version.setSummary(getString(R.string.support_fragment_version_value, String.valueOf(info.versionName), info.versionCode, Build.VERSION.RELEASE));
        } catch (PackageManager.NameNotFoundException e) {
            // If the app's own package cannot be found, the summary shows only the Android
            // release.
            version.setSummary(Build.VERSION.RELEASE);
        }
    }

    @Override
    public void onResume() {
        ((SignInActivity2) getActivity()).getSupportActionBar().setTitle(R.string.pref_support);
        // The action bar title is set before super.onResume.
        super.onResume();
    }
}

/*
 * Handles turning the homepage class-name switch on or off. Turning it off saves "false" at once
 * and lets the switch flip. Turning it on saves "true", disables the switch and starts a
 * class-name fetch, and ClassnameUpdateCallback finishes or undoes the change.
 */
package app.settings3;

import androidx.preference.Preference;
import androidx.preference.SwitchPreference;

import com.lorvavo.alrara.api.auth.AuthenticatorService;

import app.classname.cache.ClassNameStore;
import app.model2.ChildProfile;

/**
 * ClassnameUpdateCallback reads these package-visible fields directly to reach the fragment, the
 * switch, the store and the profile.
 */
class ClassnameToggleListener implements Preference.OnPreferenceChangeListener {
    final CustomizePreferencesFragment fragment;
    final SwitchPreference preference;
    final ClassNameStore classNameStore;
    final ChildProfile childProfile;

    ClassnameToggleListener(CustomizePreferencesFragment fragment, SwitchPreference preference, ClassNameStore classNameStore, ChildProfile childProfile) {
        this.fragment = fragment;
        this.preference = preference;
        this.classNameStore = classNameStore;
        this.childProfile = childProfile;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        String value = String.valueOf((boolean) newValue);
        if (value.equals("true")) {
            // The switch is only checked once the class names have been fetched
            fragment.prefs.setCurrentKeyValue(AuthenticatorService.custHomepageClassnameKey, value);
            // Disabling the switch blocks further toggles while the fetch is pending, and the
            // callback enables it again.
            preference.setEnabled(false);
            fragment.prefs.getApiClient().fetchClassName(new ClassnameUpdateCallback(this), childProfile);
            // False leaves the switch unchecked until onClassName checks it.
            return false;
        } else {
            fragment.prefs.setCurrentKeyValue(AuthenticatorService.custHomepageClassnameKey, value);
            return true;
        }
    }
}

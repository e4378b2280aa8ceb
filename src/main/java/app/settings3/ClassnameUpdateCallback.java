/*
 * Completes the class-name fetch that starts when the switch is turned on. On success it stores
 * the fetched name for the current account and profile, then enables and checks the switch. On
 * error it saves "false", enables the switch again and shows an error snackbar.
 */
package app.settings3;

import com.lorvavo.alrara.R;
import com.lorvavo.alrara.api.auth.AuthenticatorService;

import java.util.HashMap;

import app.dialog.AppUtils;
import app.wilma.WilmaClient2;

class ClassnameUpdateCallback implements WilmaClient2.ClassNameListener {
    final ClassnameToggleListener toggleListener;

    ClassnameUpdateCallback(ClassnameToggleListener toggleListener) {
        this.toggleListener = toggleListener;
    }

    @Override
    public void onError(HashMap<String, String> errors, int responseCode) {
        errors.toString();
        // The switch stays unchecked, so the setting saved when it was turned on is put back.
        toggleListener.fragment.prefs.setCurrentKeyValue(AuthenticatorService.custHomepageClassnameKey, "false");
        // The fetch can finish after the fragment has lost its context; in that case the switch
        // and the view are left untouched.
        if ((toggleListener.fragment.getContext() == null)) return;
        toggleListener.preference.setEnabled(true);
        AppUtils.showSnackbar(toggleListener.fragment.getView(), toggleListener.fragment.getString(R.string.error_occurred), 2000);
    }

    @Override
    public void onClassName(String data) {
        if ((toggleListener.fragment.getContext() == null)) return;
        toggleListener.classNameStore.replaceClassName(data, toggleListener.fragment.prefs.getCurrentAccount(), toggleListener.childProfile);
        toggleListener.preference.setEnabled(true);
        toggleListener.preference.setChecked(true);
    }
}

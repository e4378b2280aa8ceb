/*
 * Decides which sender types a notification filter lets through and whether the filter is switched
 * on. Values come either from per-role settings in NotificationSettingsStore or from account-level
 * values in AccountRepository. The per-role path is taken only when the account's per-role flag is
 * the string "true" and a role is given. Missing values are first written with defaults, so later
 * reads find them: all sender types from the personTypes_notif_values resource, or a status of
 * "false".
 */
package app.util2;

import android.content.Context;

import com.lorvavo.alrara.R;
import com.lorvavo.alrara.api.auth.AuthenticatorService;

import account.AccountRepository;
import account2.SchoolAccount;
import app.model2.Role;
import com.google.gson.Gson;
import notifications.NotificationSettingsStore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

public class NotificationSettings {

    /**
     * Converts in list order; a non-numeric string makes Integer.parseInt throw
     * NumberFormatException, which is not caught here.
     */
    public static List<Integer> toIntegerList(List<String> stringList) {
        List<Integer> intList = new ArrayList<>();
        for (String str : stringList) {
            intList.add(Integer.parseInt(str));
        }
        return intList;
    }

    public static List<Integer> loadPersonTypes(SchoolAccount wilmaAccount, Role wilmaUser, AccountRepository wilmaPrefs, Context context) {
        boolean isPerRoleConfig = "true".equals(wilmaPrefs.getUserString(wilmaAccount,
                AuthenticatorService.perRoleConfigEnabledKey));

        String[] personTypeValues = context.getResources().getStringArray(R.array.personTypes_notif_values);
        if (isPerRoleConfig && wilmaUser != null) {
            NotificationSettingsStore store = new NotificationSettingsStore(context);
            app.settings2.NotificationSettings settings = store.load(wilmaAccount, wilmaUser);
            // A null set means nothing was ever chosen, so every sender type from the resource
            // array is stored and returned.
            if (settings.getFilterSenderValue() == null) {
                settings.setFilterSenderValue(new HashSet<>());
                settings.getFilterSenderValue().clear();
                settings.getFilterSenderValue().addAll(new ArrayList<>(Arrays.asList(personTypeValues)));
                store.save(wilmaAccount, wilmaUser, settings);
            }
            ArrayList<String> personTypesEnabled = new ArrayList<>(settings.getFilterSenderValue());
            return toIntegerList(personTypesEnabled);
        }
        List<String> types = new ArrayList<>();
        // This fallback reads and writes the filter for the current user rather than for
        // wilmaAccount.
        String strArr = wilmaPrefs.getCurrentUserString(AuthenticatorService.notifTypeFilterKey);
        if (strArr == null || strArr.isEmpty()) {
            wilmaPrefs.setCurrentKeyValue(AuthenticatorService.notifTypeFilterKey,
                    new Gson().toJson(personTypeValues));
            types.addAll(new ArrayList<>(Arrays.asList(personTypeValues)));
        } else {
            Gson mapper = new Gson();
            // A stored JSON array such as ["1","3"] gives the list 1, 3.
            String[] types_json = mapper.fromJson(strArr, String[].class);
            ArrayList<String> personTypesEnabled = new ArrayList<>(Arrays.asList(types_json));
            types.addAll(personTypesEnabled);
        }
        return toIntegerList(types);
    }

    public static boolean isNotificationEnabled(Context context, AccountRepository wilmaPrefs, SchoolAccount wilmaAccount, Role currentUser) {
        boolean isPerRoleConfig = "true".equals(wilmaPrefs.getUserString(wilmaAccount,
                AuthenticatorService.perRoleConfigEnabledKey));
        if (isPerRoleConfig && currentUser != null) {
            NotificationSettingsStore store = new NotificationSettingsStore(context);
            app.settings2.NotificationSettings settings = store.load(wilmaAccount, currentUser);
            return settings.isFilterSender();
        }
        String isEnabled = wilmaPrefs.getUserString(wilmaAccount, AuthenticatorService.notifTypeFilterStatusKey);
        if (isEnabled == null || isEnabled.isEmpty()) {
            wilmaPrefs.putUserData(AuthenticatorService.notifTypeFilterStatusKey,
                    "false", wilmaAccount);
        }
        // The value is read again after the default write, so the result is whatever the
        // repository now holds. Boolean.parseBoolean is true only for "true", ignoring case, so a
        // missing value yields false.
        isEnabled = wilmaPrefs.getUserString(wilmaAccount, AuthenticatorService.notifTypeFilterStatusKey);
        return Boolean.parseBoolean(isEnabled);
    }
}

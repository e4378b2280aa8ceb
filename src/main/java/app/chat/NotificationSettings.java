/*
 * Answers whether notification types are enabled, for the current account or a given one, using
 * one of two storage schemes picked by the account's perRoleConfigEnabledKey string. When that
 * string is "true", flags come from a NotificationSettingsStore record loaded for the account and
 * its child or role. Otherwise each type is a separate "true"/"false" string, and a missing or
 * empty value is first written back as a default. Reading a setting can therefore persist a value.
 */
package app.chat;

import android.content.Context;

import com.lorvavo.alrara.api.auth.AuthenticatorService;

import account.AccountRepository;
import account2.SchoolAccount;
import app.model2.Role;
import notifications.NotificationSettingsStore;

public class NotificationSettings {
    public static String observationsKey = "observations";
    public static String examsKey = "exams";
    public static String newsKey = "news";
    public static String reserveMessagesKey = "reservemessages";

    /**
     * Writes only when the stored value is null or empty; any other existing text is kept even if
     * it is not a boolean.
     */
    private static void setDefaultIfEmpty(AccountRepository loginDataRepository, String key, String defaultValue) {
        if (loginDataRepository.getCurrentUserString(key) == null ||
                loginDataRepository.getCurrentUserString(key).isEmpty()) {
            loginDataRepository.setCurrentKeyValue(key, defaultValue);
        }
    }

    /**
     * When perRoleConfigEnabledKey is not "true", the per-key strings are used and each missing
     * one defaults to "true", so an account with nothing stored counts as enabled. Messages are
     * not counted in either branch.
     */
    public static boolean hasAnyNotificationEnabled(Context mContext, AccountRepository loginDataRepository) {
        if (!loginDataRepository.getCurrentUserString(AuthenticatorService.perRoleConfigEnabledKey).equals("true")) {
            setDefaultIfEmpty(loginDataRepository, AuthenticatorService.notifExamsKey, "true");
            setDefaultIfEmpty(loginDataRepository, AuthenticatorService.notifObsKey, "true");
            setDefaultIfEmpty(loginDataRepository, AuthenticatorService.notifNewsKey, "true");

            // parseBoolean is true only for "true" in any letter case, so any other stored text
            // counts as disabled.
            boolean res1 = Boolean.parseBoolean(loginDataRepository.getCurrentUserString(AuthenticatorService.notifExamsKey));
            boolean res2 = Boolean.parseBoolean(loginDataRepository.getCurrentUserString(AuthenticatorService.notifObsKey));
            boolean res3 = Boolean.parseBoolean(loginDataRepository.getCurrentUserString(AuthenticatorService.notifNewsKey));

            return res1 || res2 || res3;
        } else {
            app.settings2.NotificationSettings notificationSettings = new NotificationSettingsStore(mContext).load(loginDataRepository.getCurrentAccount(), loginDataRepository.getCurrentChild());
            return notificationSettings.isObservations() || notificationSettings.isExams() || notificationSettings.isAnnouncements();
        }
    }

    /**
     * Defaults to "false", unlike the notification keys, and reads the per-key string whether or
     * not per-role config is on.
     */
    public static boolean isDefaultOptionEnabled(AccountRepository loginDataRepository) {
        setDefaultIfEmpty(loginDataRepository, AuthenticatorService.defaultOptionKey, "false");
        return Boolean.parseBoolean(loginDataRepository.getCurrentUserString(AuthenticatorService.defaultOptionKey));
    }

    /**
     * In the per-role branch, only the five known keys map to a flag and any other key gives
     * false. In the other branch, any key is accepted and defaults to "true".
     */
    public static boolean isNotificationEnabled(Context mContext, AccountRepository loginDataRepository, String key) {
        if (loginDataRepository.getCurrentUserString(AuthenticatorService.perRoleConfigEnabledKey).equals("true")) {
            app.settings2.NotificationSettings notificationSettings = new NotificationSettingsStore(mContext).load(loginDataRepository.getCurrentAccount(), loginDataRepository.getCurrentChild());
            if (AuthenticatorService.notifExamsKey.equals(key)) {
                return notificationSettings.isExams();
            } else if (AuthenticatorService.notifNewsKey.equals(key)) {
                return notificationSettings.isAnnouncements();
            } else if (AuthenticatorService.notifMsgKey.equals(key)) {
                return notificationSettings.isMessages();
            } else if (AuthenticatorService.notifObsKey.equals(key)) {
                return notificationSettings.isObservations();
            } else if (AuthenticatorService.notifTypeFilterStatusKey.equals(key)) {
                return notificationSettings.isFilterSender();
            }
            return false;
        } else {
            setDefaultIfEmpty(loginDataRepository, key, "true");
            return Boolean.parseBoolean(loginDataRepository.getCurrentUserString(key));
        }
    }

    /**
     * Checks the per-role flag of the given account rather than the current one, and loads the
     * record for the given role.
     */
    public static boolean isNotificationEnabledFor(Context mContext, AccountRepository loginDataRepository, String key, SchoolAccount account, Role role) {
        if (loginDataRepository.getUserString(account, AuthenticatorService.perRoleConfigEnabledKey).equals("true")) {
            app.settings2.NotificationSettings notificationSettings = new NotificationSettingsStore(mContext).load(account, role);
            if (AuthenticatorService.notifExamsKey.equals(key)) {
                return notificationSettings.isExams();
            } else if (AuthenticatorService.notifNewsKey.equals(key)) {
                return notificationSettings.isAnnouncements();
            } else if (AuthenticatorService.notifMsgKey.equals(key)) {
                return notificationSettings.isMessages();
            } else if (AuthenticatorService.notifObsKey.equals(key)) {
                return notificationSettings.isObservations();
            } else if (AuthenticatorService.notifTypeFilterStatusKey.equals(key)) {
                return notificationSettings.isFilterSender();
            }
            return false;
        } else {
            setDefaultIfEmpty(loginDataRepository, key, "true");
            String value = loginDataRepository.getUserString(account, key);
            return value == null || value.isEmpty() || Boolean.parseBoolean(value);
        }
    }

    /**
     * Defaults to "false" when unset, like the default option.
     */
    public static boolean isMessageOptionEnabled(AccountRepository loginDataRepository) {
        setDefaultIfEmpty(loginDataRepository, AuthenticatorService.messageOptionKey, "false");
        return Boolean.parseBoolean(loginDataRepository.getCurrentUserString(AuthenticatorService.messageOptionKey));
    }

}

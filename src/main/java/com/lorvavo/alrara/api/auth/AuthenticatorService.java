/*
 * Android service that gives the system the binder of a WilmaAccountAuthenticator, which it builds
 * in onCreate. It also holds the string keys for account data, together with allKeys, an array of
 * all those key values plus further literal names. enablePeriodicSync registers repeating sync for
 * an account under SyncConfig.packageName.
 */
package com.lorvavo.alrara.api.auth;

import account.SyncConfig;
import account.WilmaAccountAuthenticator;

import android.accounts.Account;
import android.app.Service;
import android.content.ContentResolver;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

public class AuthenticatorService extends Service {

    /**
     * The stored string is each field's value, which can differ from its name: showErrorsKey is
     * "notif_errors" and defaultOptionKey is "notif_debug_dev". The fields are not final, so code
     * can assign new strings to them.
     */
    public static String ceeposAuthKey = "ceepos_auth";
    public static String migUrlKey = "mig_url";
    public static String migCheckTimestampKey = "mig_check_tstamp";
    public static String mfaCookiesKey = "mfa_cookies";
    public static String custMsgShowDisabledKey = "cust_msg_show_disabled";
    public static String custMsgHideDisabledRecipientsKey = "cust_msg_hide_disabled_recipients";
    public static String custFtdHideExpiredKey = "cust_ftd_hide_expired";
    public static String custExamsStyleKey = "cust_exams_style";
    public static String custScheduleLbgKey = "cust_schedule_lbg";
    public static String custHomeworkBgKey = "cust_homework_bg";
    public static String custExamsBgKey = "cust_exams_bg";
    public static String custHomepageTabsKey = "cust_homepage_tabs";
    public static String statsTabsKey = "cust_stats_tabs";
    public static String custFireworksNewyearKey = "cust_fireworks_newyear";
    public static String custSnowflakesKey = "cust_snowflakes";
    public static String custHomepageVismaStyleRoleChangerKey = "cust_homepage_vismastylerolechanger";
    public static String custHomepageClassnameKey = "cust_homepage_classname";
    public static String custHomepageMsgInboxKey = "cust_homepage_msg_inbox";
    public static String custHomepageFoodcardPimgKey = "cust_homepage_foodcard_pimg";
    public static String formKey = "FormKey";
    public static String nameKey = "name";
    public static String typeKey = "Type";
    public static String primusIdKey = "primusID";
    /**
     * Holds the same value as formKey, so both name one entry. allKeys lists that value once,
     * through formKey.
     */
    public static String formKeyAttribute = "FormKey";
    public static String rolesKey = "Roles";
    public static String schoolKey = "school";
    public static String cookiesKey = "Cookies";
    public static String serverUrlKey = "serverurl";
    public static String photoKey = "photo";
    public static String oidcConfigKey = "oidc_config";
    public static String oidcSessionKey = "oidc_session";
    public static String notifMsgKey = "notif_msg";
    public static String notifObsKey = "notif_obs";
    public static String notifNewsKey = "notif_news";
    public static String notifExamsKey = "notif_exams";
    public static String showErrorsKey = "notif_errors";
    public static String defaultOptionKey = "notif_debug_dev";
    public static String notifTypeFilterKey = "notif_type_filter";
    public static String notifTypeFilterStatusKey = "notif_type_filter_status";
    public static String minimalisticNotifKey = "minimalisticNotif";
    public static String perRoleConfigEnabledKey = "perRoleConfigEnabled";
    public static String studentListShowOverrideKey = "student_list_show_override";
    public static String encKeygenKey = "enc_keygen";
    public static String encEnabledKey = "enc_enabled";
    public static String custDarkKey = "cust_dark";
    public static String statsLvTabKey = "stats_lv_tab";
    public static String hwVisibleToClassmatesKey = "hw_visible_to_classmates";
    public static String foodAromiProviderKey = "food_aromi_provider";
    public static String foodDfjProviderKey = "food_dfj_provider";
    public static String messageOptionKey = "messageOptionKey";

    /**
     * Built once at class initialization from the key fields' values at that moment, so assigning
     * a new string to a field later leaves this array unchanged. Every key field above has its
     * value here, next to literal names such as "Settings" and "login_fail" that have no field.
     */
    public static String[] allKeys = {nameKey, typeKey, primusIdKey, formKey, rolesKey, cookiesKey, "Settings", photoKey, schoolKey, serverUrlKey, "selectedRole", "fullscreenHomepage",
            "fingerprintAuth", "messageReceivedColor", "messageSentColor", "sendFabButton", "composeCardColor", "messageBackground", "childAccount",
            "darkTheme", "childSettings", "foodProvider", "foodMenu", "roleChange", "notifName", minimalisticNotifKey, "examDefSection",
            custMsgShowDisabledKey, custMsgHideDisabledRecipientsKey, custFtdHideExpiredKey, custExamsStyleKey, custScheduleLbgKey, custHomeworkBgKey,
            custExamsBgKey, custHomepageTabsKey, custFireworksNewyearKey, notifExamsKey, notifObsKey, custSnowflakesKey, showErrorsKey, notifNewsKey,
            defaultOptionKey, encKeygenKey, custDarkKey, "notif_debug_log", notifTypeFilterKey, notifMsgKey, notifTypeFilterStatusKey, studentListShowOverrideKey,
            custHomepageVismaStyleRoleChangerKey, statsLvTabKey, hwVisibleToClassmatesKey, foodAromiProviderKey, "visma_photocopiers",
            custHomepageClassnameKey, encEnabledKey, custHomepageMsgInboxKey, migUrlKey, migCheckTimestampKey, custHomepageFoodcardPimgKey, "mfa_warning_shown",
            statsTabsKey, foodDfjProviderKey, oidcConfigKey, oidcSessionKey, ceeposAuthKey, mfaCookiesKey, perRoleConfigEnabledKey, "login_fail", messageOptionKey};

    private WilmaAccountAuthenticator authenticator;

    /**
     * Simple name of the runtime class, evaluated per instance at construction.
     */
    private final String className = getClass().getSimpleName();

    /**
     * Asks the platform to sync this account for the SyncConfig.packageName authority with empty
     * extras. The last argument is the poll period in seconds, here 2.
     */
    public void enablePeriodicSync(Account account) {
        ContentResolver.addPeriodicSync(
                account,
                SyncConfig.packageName,
                Bundle.EMPTY,
                2L);
    }

    /**
     * The platform calls onCreate before onBind, so authenticator is already set when its binder
     * is returned.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return authenticator.getIBinder();
    }

    /**
     * Builds the authenticator with this service as its context, before any bind can happen.
     */
    @Override
    public void onCreate() {
        Log.i("APP", "Service created");
        authenticator = new WilmaAccountAuthenticator(this);
    }

    /**
     * Only logs; the authenticator is not released or cleared here.
     */
    @Override
    public void onDestroy() {
        Log.i("APP", "Service destroyed");
    }
}

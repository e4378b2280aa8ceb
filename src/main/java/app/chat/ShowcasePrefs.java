/*
 * Records which showcase hints have been shown as booleans in the PreferenceStore preferences,
 * each keyed "sc_" plus its id. A separate skip flag, stored the same way, makes every id read as
 * shown. With a null context the checks return false and the marks do nothing.
 */
package app.chat;

import android.content.Context;
import android.content.SharedPreferences;

import prefs.PreferenceStore;

public class ShowcasePrefs {
    /**
     * Ids to pass to isShowcaseShown and markShowcaseShown.
     */
    public static class ShowcaseIds {
        public static String welcomeId = "welcome";
        public static String homeId = "home";
        public static String roleChangerId = "role_changer";
        public static String scheduleCtrlCardId = "schedule_ctrlcard";
        public static String composeMessageBtnId = "compose_message_btn";
        public static String composeMessageId = "compose_message";
        public static String composeMessageAttachmentId = "compose_message_attachment";
        public static String hwDoneId = "hw_done";
        public static String hwAddId = "hw_add";
        public static String hwAudioId = "hw_audio";
        public static String hwImgRecogId = "hw_img_recog";
        public static String obsMarkAbsenceId = "obs_mark_absence";
    }

    private static class SkipKeys {
        public static String skipKey = "skip";
    }

    public static boolean isShowcaseShown(String id, Context context) {
        if (context == null) return false;
        PreferenceStore store = new PreferenceStore(context);
        // This is checked first, so after markSkipped every showcase reports shown, even ones
        // never marked.
        if (isSkipped(context)) {
            return true;
        }
        SharedPreferences preferences = store.getPreferences();
        new StringBuilder().append("Showcase: ").append(preferences.getBoolean("sc_" + id, false));
        return preferences.getBoolean("sc_" + id, false);
    }

    public static void markShowcaseShown(String id, Context context) {
        if (context == null) return;
        PreferenceStore store = new PreferenceStore(context);
        // apply updates the in-memory value at once and writes to disk in the background.
        store.getPreferences().edit().putBoolean("sc_" + id, true).apply();
    }

    public static boolean isSkipped(Context context) {
        if (context == null) return false;
        // The skip flag lives under "sc_skip", the same key a showcase id of "skip" would use.
        return new PreferenceStore(context).getPreferences().getBoolean("sc_" + SkipKeys.skipKey, false);
    }

    public static void markSkipped(Context context) {
        if (context == null) return;
        PreferenceStore store = new PreferenceStore(context);
        store.getPreferences().edit().putBoolean("sc_" + SkipKeys.skipKey, true).apply();
    }
}

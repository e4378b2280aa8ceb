/*
 * Reads the account's whole JSON map of child settings, changes one child's entry and writes the
 * whole map back. The child key comes from a Role in load and save, and from a ChildProfile in
 * clearSettings. Both must carry the same primus id and type, or clearing misses the saved entry.
 * The methods are synchronized, so the read-modify-write cycles of one instance never interleave.
 */
package notifications;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lorvavo.alrara.api.auth.AuthenticatorService;

import java.util.LinkedHashMap;
import java.util.Map;

import account.AccountRepository;
import account2.SchoolAccount;
import app.model2.ChildProfile;
import app.model2.Role;
import app.settings2.NotificationSettings;

/**
 * Notification settings of each child of an account, used when the account has per-role
 * configuration on. They are kept in the account's "childSettings" user data (allKeys[20]) as a
 * JSON object keyed by the child's primus id and type, so a backup with settings carries them.
 */
public class NotificationSettingsStore {

    /**
     * Taken from the authenticator's key table, so this value travels with the account's other
     * user data.
     */
    private static final String CHILD_SETTINGS_KEY = AuthenticatorService.allKeys[20];

    private final AccountRepository accounts;

    public NotificationSettingsStore(Context context) {
        accounts = AccountRepository.getInstance(context);
    }

    /**
     * Example: primus id 12 and type 2 give "12_2".
     */
    private static String childKey(int primusId, int type) {
        // Primus id and type together tell apart two roles of the same child, which share the id.
        return primusId + "_" + type;
    }

    /**
     * A missing or unreadable value holds no settings.
     */
    private Map<String, NotificationSettings> read(SchoolAccount account) {
        Map<String, NotificationSettings> settings = null;
        try {
            settings = new Gson().fromJson(accounts.getUserString(account, CHILD_SETTINGS_KEY),
                    TypeToken.getParameterized(Map.class, String.class, NotificationSettings.class).getType());
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Copied so that callers always get a modifiable map in insertion order, even when nothing
        // was stored.
        return settings == null ? new LinkedHashMap<>() : new LinkedHashMap<>(settings);
    }

    private void write(SchoolAccount account, Map<String, NotificationSettings> settings) {
        // Overwrites the whole stored value. Any key that is absent from settings is dropped from
        // storage.
        accounts.putUserData(CHILD_SETTINGS_KEY, new Gson().toJson(settings), account);
    }

    /**
     * A child with nothing stored gets what the account-wide keys give when unset: every kind of
     * notification on, the sender filter off and no sender types chosen yet (the first read of the
     * types fills them in and saves them).
     */
    public synchronized NotificationSettings load(SchoolAccount account, Role role) {
        // A damaged value reads as an empty map, so it falls through to the defaults below.
        NotificationSettings settings = read(account).get(childKey(role.getPrimusId(), role.getType()));
        if (settings == null) {
            settings = new NotificationSettings(true, true, true, true, false, null);
        }
        return settings;
    }

    public synchronized void save(SchoolAccount account, Role role, NotificationSettings settings) {
        Map<String, NotificationSettings> all = read(account);
        // Replaces any earlier settings for this child. Every other child's entry is kept, because
        // the whole map was read first.
        all.put(childKey(role.getPrimusId(), role.getType()), settings);
        write(account, all);
    }

    /**
     * Drops the settings of the profile's child; the others stay.
     */
    public synchronized void clearSettings(SchoolAccount account, ChildProfile profile) {
        Map<String, NotificationSettings> all = read(account);
        // Writes only when an entry was really removed, so clearing a child with nothing stored
        // leaves the account data untouched.
        if (all.remove(childKey(profile.getPrimusId(), profile.getType())) != null) {
            write(account, all);
        }
    }
}

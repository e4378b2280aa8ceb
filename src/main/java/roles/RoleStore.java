/*
 * Caches a school account's roles in the local database so that each account and its current child
 * profile sees only its own rows. Public methods open the shared writable connection on demand,
 * then read, count, clear or rebuild the roles rows for the account key. They attach each role's
 * photo by matching its role key in role_photos and loading the bitmap from AvatarRepository.
 * Private helpers take an openCloseDatabase flag so they can run inside an operation that already
 * opened the connection; insertRole has no flag and needs its caller to have opened it.
 */
package roles;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import account.AccountRepository;
import account2.SchoolAccount;
import app.model2.ChildProfile;
import app.model2.Role;
import avatar.AvatarRepository;

/**
 * Provides a number of access and modification methods for roles and their related
 * data within the local database.
 */

public class RoleStore {
    private final RoleDatabaseHelper dbHelper;
    /**
     * Supplies the child profile whose primus id and type go into every account key, so a profile
     * change switches which rows are visible.
     */
    private final AccountRepository accountProvider;
    private final AvatarRepository photoCache;
    /**
     * Null until openDatabase runs, then reused; the shown methods never close it.
     */
    private SQLiteDatabase database;

    public RoleStore(Context context) {
        dbHelper = RoleDatabaseHelper.getInstance(context);
        accountProvider = AccountRepository.getInstanceWithDao(null, context);
        photoCache = new AvatarRepository(context);
    }

    public RoleStore(Context context, AccountRepository provider) {
        dbHelper = RoleDatabaseHelper.getInstance(context);
        accountProvider = provider;
        photoCache = new AvatarRepository(context);
    }

    /**
     * Needs the database already open; a role with no slug is skipped and writes nothing.
     */
    private synchronized void insertRole(Role role, SchoolAccount account, ChildProfile profile) {
        if (role.getSlug() == null)
            return;

        String roleId = roleKey(role, account);
        ContentValues values = new ContentValues();
        values.put("slug", role.getSlug());
        values.put("name", role.getName());
        values.put("type", role.getType());
        values.put("primus_id", role.getPrimusId());
        values.put("form_key", role.getFormKey());
        values.put("early_edu_user", role.isEarlyEduUser());
        values.put("school", role.getSchool());
        values.put("role_id", roleId);
        values.put("account", accountKey(account, profile));

        String filename;
        // Save photos

        HashMap<String, String> photos = readPhotos(false, role, account);

        if (role.getPhoto() != null) {
            // A new role key gets a photo file from savePhoto and a role_photos row; a known key
            // reuses its filename and overwrites the file, so repeated replacements keep one photo
            // row per role key.
            if (photos.isEmpty()) {
                // Add the photo

                ContentValues photoValues = new ContentValues();
                filename = savePhoto(null, role.getPhoto());
                photoValues.put("filename", filename);

                photoValues.put("role_id", roleId);
                database.insert("role_photos", null, photoValues);
            } else {
                // Overwrite the existing photo
                filename = photos.get(roleId);
                photoCache.putPhoto(filename, role.getPhoto());
            }
        }

        // Finally insert the role
        database.insert("roles", null, values);
    }

    private synchronized void insertRoles(List<Role> roles, SchoolAccount account, boolean openCloseDatabase) {
        if (openCloseDatabase)
            openDatabase();
        ChildProfile profile = accountProvider.getProfileFor(account);
        // All inserts share one transaction: if any insert throws, setTransactionSuccessful is
        // skipped and endTransaction rolls them all back.
        database.beginTransaction();
        try {
            for (Role role : roles) {
                insertRole(role, account, profile);
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
        if (openCloseDatabase) {
            endOperation();
        }
    }

    /**
     * Empty, so the connection stays open for the next call.
     */
    private synchronized void endOperation() {
        // Nothing to release after an operation.
    }

    private Role readRole(Cursor cursor, SchoolAccount account, HashMap<String, String> photos) {
        String slug = getString(cursor, "slug");
        String name = getString(cursor, "name");
        // type and primus_id are TEXT columns read as ints; SQLite converts numeric text on read.
        int type = getInt(cursor, "type");
        int primusId = getInt(cursor, "primus_id");
        String formKey = getString(cursor, "form_key");
        boolean earlyEduUser = getBoolean(cursor, "early_edu_user");
        String school = getString(cursor, "school");

        // photoKey builds the same string as roleKey: slug "a", primus id 4, type 1 and account
        // name "s" give "a_4_1_s", so it finds the filename that insertRole stored.
        String filename = photos.get(photoKey(slug, primusId, type, account));
        Bitmap photo = photoCache.getPhoto(filename);

        return new Role(slug, name, type, primusId, formKey, photo, earlyEduUser, school);
    }

    private synchronized void deleteRoles(boolean openCloseDatabase, SchoolAccount account) {
        if (openCloseDatabase)
            openDatabase();
        String[] arg = new String[1];
        arg[0] = accountKey(account, accountProvider.getProfileFor(account));
        // Only roles rows are deleted; role_photos rows and their files stay for reuse by a later
        // insert.
        database.delete("roles", "account = ?", arg);
        if (openCloseDatabase)
            endOperation();
    }

    private String photoKey(String slug, int primusId, int type, SchoolAccount account) {
        return slug + "_" + primusId + "_" + type + "_" + account.name;
    }

    private String roleKey(Role role, SchoolAccount account) {
        return role.getSlug() + "_" + role.getPrimusId() + "_" + role.getType() + "_" + account.name;
    }

    private String accountKey(SchoolAccount account, ChildProfile profile) {
        // For example, account name "s" with profile primus id 7 and type 2 gives "s_7_2"; the
        // profile must not be null.
        return account.name + "_" + profile.getPrimusId() + "_" + profile.getType();
    }

    /**
     * A boolean put into ContentValues is stored as 1 or 0; any non-zero value reads as true and
     * null reads as false.
     */
    private boolean getBoolean(Cursor cursor, String key) {
        return cursor.getInt(cursor.getColumnIndex(key)) != 0;
    }

    private int getInt(Cursor cursor, String key) {
        return cursor.getInt(cursor.getColumnIndex(key));
    }

    private synchronized HashMap<String, String> readPhotos(boolean openCloseDatabase, Role role, SchoolAccount account) {
        if (openCloseDatabase)
            openDatabase();
        String query = "role_id = ?";
        String[] args = new String[]{roleKey(role, account)};
        Cursor cursor = database.query("role_photos", null, query, args, null, null, null);
        HashMap<String, String> photos = new HashMap<>();
        // The query matches a single role key, so the map holds at most that key; if there are
        // duplicate photo rows, the last filename read wins.
        while (cursor.moveToNext()) {
            photos.put(getString(cursor, "role_id"), getString(cursor, "filename"));
        }
        cursor.close();
        if (openCloseDatabase)
            endOperation();
        return photos;
    }

    private String getString(Cursor cursor, String key) {
        return cursor.getString(cursor.getColumnIndex(key));
    }

    private void openDatabase() {
        if (database == null || !database.isOpen())
            database = dbHelper.getWritableDatabase();
    }

    private String savePhoto(String filename, Bitmap photo) {
        // A null filename lets the photo cache pick a new name; otherwise the named file is
        // overwritten. The returned name is what role_photos stores.
        if (filename == null) {
            filename = photoCache.addPhoto(photo);
        } else {
            photoCache.putPhoto(filename, photo);
        }

        return filename;
    }

    public synchronized void clearRoles(SchoolAccount account) {
        deleteRoles(true, account);
    }

    public synchronized Role getRole(Role role, SchoolAccount account) {
        ChildProfile profile = accountProvider.getProfileFor(account);
        String query = "role_id = ? AND account = ?";
        // Matches on both the role key and the account key, so the same role under another child
        // profile is not returned.
        String[] args = new String[]{roleKey(role, account), accountKey(account, profile)};
        openDatabase();
        Cursor cursor = database.query("roles", null, query, args, null, null, null);
        HashMap<String, String> photos = readPhotos(false, role, account);
        Role result = null;
        // Only the first matching row is read; with no match the result stays null.
        if (cursor.moveToFirst()) {
            result = readRole(cursor, account, photos);
        }
        cursor.close();
        endOperation();
        return result;
    }

    public synchronized List<Role> getRoles(SchoolAccount account) {
        String query = "account = ?";
        String[] args = new String[]{accountKey(account, accountProvider.getProfileFor(account))};
        openDatabase();
        Cursor cursor = database.query("roles", null, query, args, null, null, null);
        // Every photo row is loaded, not just this account's; readRole looks up keys ending in
        // this account's name, so other entries go unmatched. With no matching roles the list is
        // empty.
        Cursor photoCursor = database.query("role_photos", null, null, null, null, null, null);
        HashMap<String, String> photos = new HashMap<>();
        while (photoCursor.moveToNext()) {
            photos.put(getString(photoCursor, "role_id"), getString(photoCursor, "filename"));
        }
        List<Role> result = new ArrayList<>();
        while (cursor.moveToNext()) {
            result.add(readRole(cursor, account, photos));
        }
        cursor.close();
        photoCursor.close();
        endOperation();
        return result;
    }

    public synchronized void replaceRoles(List<Role> roles, SchoolAccount account) {
        List<Role> withChildProfile = new ArrayList<>();
        for (Role role : roles) {
            // Keeps only roles whose form key differs from the current profile's, so the profile's
            // own role is left out; a role with a null form key throws NullPointerException.
            if (!role.getFormKey().equals(accountProvider.getProfileFor(account).getFormKey())) {
                withChildProfile.add(role);
            }
        }

        // The delete runs outside insertRoles' transaction, so between the two calls the account
        // has no cached roles.
        deleteRoles(true, account);
        insertRoles(withChildProfile, account, true);
    }

    public synchronized boolean hasRoles(SchoolAccount account) {
        String query = "account = ?";
        String[] args = new String[]{accountKey(account, accountProvider.getProfileFor(account))};
        openDatabase();
        Cursor cursor = database.query("roles", null, query, args, null, null, null);
        // Counts the matching rows without reading any of them.
        boolean result = cursor.getCount() > 0;
        cursor.close();
        endOperation();
        return result;
    }
}

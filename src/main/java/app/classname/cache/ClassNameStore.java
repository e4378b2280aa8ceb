/*
 * Keeps one class name for each school and child-profile pair in the classnames table, keyed by a
 * string built from the school name, the profile's primus id and its type. Each public method
 * calls openDatabase first, which fetches the writable database only when no open handle exists
 * and otherwise reuses it. close does nothing, so the handle stays open between calls.
 * replaceClassName deletes the key's row before inserting, so when every write goes through it
 * each key has at most one row.
 */
package app.classname.cache;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import account.AccountRepository;
import account2.SchoolAccount;
import app.model2.ChildProfile;
import avatar.AvatarRepository;

/**
 * Persistence layer.
 */

public class ClassNameStore {

    private final ClassNameDbHelper dbHelper;
    private final AccountRepository settings;
    private final AvatarRepository dataStore;
    private SQLiteDatabase database;

    private boolean initialized = true;

    @SuppressWarnings("ConstantConditions")
    public ClassNameStore(final Context context) {
        dbHelper = ClassNameDbHelper.getInstance(context);
        settings = AccountRepository.getInstanceWithDao(null,context);
        dataStore = new AvatarRepository(context);
    }

    /**
     * A null name returns before the insert, so replaceClassName with null just clears the key's
     * existing row.
     */
    private void insertClassName(final String className, final SchoolAccount school, final ChildProfile profile) {
        if (className == null) {
            return;
        }
        final ContentValues values = new ContentValues();
        values.put("class_name", className);
        values.put("news_owner", buildKey(school,profile));
        database.insert("classnames", null, values);
    }

    /**
     * Example: school name "North", primus id 42 and type "T" give "North_42_T". The lookup,
     * delete and insert all use this same string, so changing the format orphans rows that are
     * already stored.
     */
    private String buildKey(final SchoolAccount school,final ChildProfile profile) {
        return school.name + "_" + profile.getPrimusId() + "_" + profile.getType();
    }

    private String readString(final Cursor cursor, final String field) {
        final int index = cursor.getColumnIndex(field);
        return cursor.getString(index);
    }

    private boolean isOpen() {
        return database != null && database.isOpen();
    }

    public void close() {
        // No-op
    }

    // May return null
    public String findClassName(final SchoolAccount school, final ChildProfile profile) {
        final String[] search = new String[] {
                buildKey(school,profile)
        };
        // database stays null until the first open, so the query must come after this call.
        openDatabase();
        final Cursor cursor = database.query("classnames", null, "news_owner = ?", search, null, null, null);
        // On a fresh cursor, moveToNext moves to the first row. It returns false when no row
        // matches the key, and the method then returns null. Only the first match is read.
        if (cursor.moveToNext()) {
            final String className = readString(cursor,"class_name");
            cursor.close();
            return className;
        }
        cursor.close();
        close();
        return null;
    }

    /**
     * getWritableDatabase creates the file and runs onCreate the first time it is used.
     */
    public void openDatabase() {
        if (!isOpen()) {
            database = dbHelper.getWritableDatabase();
        }
    }

    public void removeClassName(final SchoolAccount school, final ChildProfile profile) {
        final String[] search = new String[] {
                buildKey(school, profile)
        };
        openDatabase();
        // When no row matches the key, the delete removes nothing and raises no error.
        database.delete("classnames", "news_owner = ?", search);
        close();
    }

    public void replaceClassName(final String className, final SchoolAccount school, final ChildProfile profile) {
        openDatabase();
        // removeClassName calls openDatabase again, finds the handle already open and reuses it.
        removeClassName(school,profile);
        insertClassName(className,school,profile);
        close();
    }
}

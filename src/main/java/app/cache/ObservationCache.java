/*
 * Stores each observation as a JSON row tagged with an owner key, and reads the rows back in
 * insertion order. All methods are synchronized on the instance and open the database lazily, so
 * one instance can serve several threads. save replaces the whole set for an owner. hasCache only
 * checks for at least one row, so an owner saved with an empty list counts as not cached.
 */
package app.cache;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.List;

import account2.SchoolAccount;
import app.model2.ChildProfile;
import app.model2.LessonEvent;

/**
 * Offline copy of the observations last loaded for an account and child profile, so the list can
 * be shown before the server answers. Rows are scoped by the owner key, as in the other stores.
 */
public class ObservationCache {

    private final ObservationDbHelper dbHelper;
    /**
     * Opened on first use and reopened if it was closed; shared by every method of this instance.
     */
    private SQLiteDatabase database;

    public ObservationCache(Context context) {
        dbHelper = ObservationDbHelper.getInstance(context);
    }

    private void openDatabase() {
        if (database == null || !database.isOpen()) {
            database = dbHelper.getWritableDatabase();
        }
    }

    /**
     * Example: account "a", primus id 7 and type 1 give "a_7_1".
     */
    private static String ownerKey(SchoolAccount account, ChildProfile profile) {
        return account.name + "_" + profile.getPrimusId() + "_" + profile.getType();
    }

    /**
     * Dates are written in the pattern the other stores use, so reading does not depend on the
     * device locale.
     */
    private static Gson mapper() {
        return new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
    }

    public synchronized boolean hasCache(SchoolAccount account, ChildProfile profile) {
        openDatabase();
        Cursor cursor = database.query("observations", null, "obs_owner = ?",
                new String[]{ownerKey(account, profile)}, null, null, null);
        // Counts only this owner's rows; a single row is enough to report a cache.
        boolean found = cursor.getCount() > 0;
        cursor.close();
        return found;
    }

    /**
     * In the order they were saved. A row that no longer parses is skipped.
     */
    public synchronized List<LessonEvent> load(SchoolAccount account, ChildProfile profile) {
        openDatabase();
        Cursor cursor = database.query("observations", null, "obs_owner = ?",
                new String[]{ownerKey(account, profile)}, null, null, "_id");
        Gson mapper = mapper();
        List<LessonEvent> observations = new ArrayList<>();
        while (cursor.moveToNext()) {
            try {
                // A row that holds the JSON literal null parses to null and is left out, just like
                // a row that fails to parse.
                LessonEvent observation = mapper.fromJson(cursor.getString(cursor.getColumnIndex("observation")), LessonEvent.class);
                if (observation != null) {
                    observations.add(observation);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        cursor.close();
        return observations;
    }

    /**
     * Replaces what is stored for this owner. Delete and inserts share one transaction, so a
     * failure keeps the previous copy.
     */
    public synchronized void save(List<LessonEvent> observations, SchoolAccount account, ChildProfile profile) {
        openDatabase();
        String owner = ownerKey(account, profile);
        Gson mapper = mapper();
        database.beginTransaction();
        try {
            // The old rows go first so that the new list is not appended to them; saving an empty
            // list leaves the owner with no rows.
            database.delete("observations", "obs_owner = ?", new String[]{owner});
            for (LessonEvent observation : observations) {
                ContentValues values = new ContentValues();
                values.put("observation", mapper.toJson(observation));
                values.put("obs_owner", owner);
                database.insert("observations", null, values);
            }
            // Without this call endTransaction rolls back, which is what happens when the delete
            // or serialization throws.
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Runs outside any transaction and touches only this owner's rows, so other accounts and
     * children keep their copies.
     */
    public synchronized void clearObservations(SchoolAccount account, ChildProfile profile) {
        openDatabase();
        database.delete("observations", "obs_owner = ?", new String[]{ownerKey(account, profile)});
    }
}

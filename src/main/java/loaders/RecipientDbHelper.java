/*
 * Opens the SQLite file in which RecipientLoader caches recipients. Every caller shares one
 * instance, created on first use, and its single recipients table holds one JSON row per owner
 * key.
 */
package loaders;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * One helper per process, built on the application context so it holds no Activity.
 */
public final class RecipientDbHelper extends SQLiteOpenHelper {

    private static RecipientDbHelper instance;

    private RecipientDbHelper(Context context) {
        // No CursorFactory is given, so SQLite's default cursors are used. Version 1 is the schema
        // that onCreate builds.
        super(context, "wplus_message_recipients.db", null, 1);
    }

    public static RecipientDbHelper getInstance(Context context) {
        if (instance == null) {
            instance = new RecipientDbHelper(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // One row per owner (account and child profile): the flat recipient list and the groups,
        // each as JSON.
        db.execSQL("CREATE TABLE recipients (_id INTEGER PRIMARY KEY," +
                "recipients TEXT," +
                "recipient_groups TEXT," +
                "recipient_owner TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}

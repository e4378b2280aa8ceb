/*
 * Creates and opens the SQLite file that ObservationCache reads and writes: schema version 1, with
 * a single table.
 */
package app.cache;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * One helper per process, built on the application context so it holds no Activity.
 */
public class ObservationDbHelper extends SQLiteOpenHelper {

    private static ObservationDbHelper instance;

    private ObservationDbHelper(Context context) {
        // SQLiteOpenHelper calls onUpgrade only when this version number is raised, so changing
        // the table also means raising the number and handling the old schema there.
        super(context, "wplus_obs.db", null, 1);
    }

    public static ObservationDbHelper getInstance(Context context) {
        if (instance == null) {
            instance = new ObservationDbHelper(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // One row per observation: the observation as JSON and the owner key of account and child
        // profile, the only column queries filter on.
        db.execSQL("CREATE TABLE observations (_id INTEGER PRIMARY KEY," +
                "observation TEXT," +
                "obs_owner TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}

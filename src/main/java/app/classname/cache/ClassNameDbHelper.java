/*
 * Opens the SQLite file that holds one classnames table, which maps an owner key string to a class
 * name, through a single process-wide helper. getInstance creates the helper lazily. onCreate
 * builds the table at schema version 1, and onUpgrade leaves existing rows untouched.
 */
package app.classname.cache;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class ClassNameDbHelper extends SQLiteOpenHelper {

    private static ClassNameDbHelper instance;

    private ClassNameDbHelper(final Context context) {
        super(context, "wplus_classnames.db", null, 1);
    }

    public static ClassNameDbHelper getInstance(final Context context) {
        if (instance == null) {
            // Passing the application context lets the long-lived singleton avoid keeping whatever
            // shorter-lived context the first caller supplied.
            instance = new ClassNameDbHelper(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(final SQLiteDatabase database) {
        database.execSQL("CREATE TABLE classnames (" +
                "_id INTEGER PRIMARY KEY," +
                "class_name TEXT," +
                "news_owner TEXT)");
    }

    @Override
    public void onUpgrade(final SQLiteDatabase database, final int oldVersion, final int newVersion) {
        // No-op
    }
}

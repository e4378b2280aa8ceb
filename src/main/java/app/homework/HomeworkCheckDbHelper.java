/*
 * SQLite helper for one homework_check table, whose rows link a homework id, course and type to an
 * owner key. getInstance lazily creates a single instance bound to the application context.
 */
package app.homework;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class HomeworkCheckDbHelper extends SQLiteOpenHelper {
    private static HomeworkCheckDbHelper instance = null;

    private HomeworkCheckDbHelper(Context context) {
        super(context, "wplus_hwcheck.db", null, 1);
    }

    public static HomeworkCheckDbHelper getInstance(Context context) {
        if (instance == null)
            instance = new HomeworkCheckDbHelper(context.getApplicationContext());
        return instance;
    }

    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE homework_check (_id INTEGER PRIMARY KEY,hw_id TEXT,hw_course_id TEXT,hw_type TEXT,exam_owner TEXT)");
    }

    /**
     * The schema version is 1, so no upgrade step runs.
     */
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
}

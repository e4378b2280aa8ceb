/*
 * Opens the SQLite file that caches exams and creates its single exams table on first use.
 * getInstance hands out one shared helper, so every ExamStore opens its database through the same
 * object.
 */
package exams;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class ExamDbHelper extends SQLiteOpenHelper {

    /**
     * Created by the first getInstance call and then reused for the rest of the process.
     */
    private static ExamDbHelper instance;

    private static final String DATABASE_NAME = "wplus_exams.db";
    private static final int DATABASE_VERSION = 1;

    private ExamDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    public static ExamDbHelper getInstance(Context context) {
        if (instance == null) {
            // The application context is kept instead of the caller's, so the static helper does
            // not hold on to an activity.
            instance = new ExamDbHelper(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        String SQL_CREATE_EXAMS_TABLE = "CREATE TABLE exams (" +
                "_id INTEGER PRIMARY KEY," +
                "visma_nespitbs_id TEXT," +
                "exam_id TEXT," +
                "course TEXT," +
                "name TEXT," +
                "grade TEXT," +
                "verbal_grade TEXT," +
                "teachers TEXT," +
                "date TEXT," +
                "info TEXT," +
                "exam_owner TEXT" +
                ")";
        // The exam_owner column holds the key from ExamMapper.ownerKey, so one table keeps exams
        // for every account and child profile apart.
        db.execSQL(SQL_CREATE_EXAMS_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
}

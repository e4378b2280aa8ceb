/*
 * Caches exams per account and child profile in the shared exams table. Each public method opens
 * the writable database through openDatabase, works through private insert and delete helpers, and
 * then calls release. The helpers take an autoOpen flag. With true they open and release the
 * database themselves; with false, a method such as replaceExams or updateExam runs several steps
 * on the handle it already opened. Rows are written with the owner key from ExamMapper.ownerKey,
 * and every query and delete filters on that key.
 */
package exams;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import account2.SchoolAccount;
import app.model2.ChildProfile;
import app.model2.Exam;

public class ExamStore {
    private final ExamDbHelper dbHelper;

    /**
     * Null until the first openDatabase call, then kept across calls and reused while it reports
     * isOpen.
     */
    private SQLiteDatabase database;

    public ExamStore(Context context) {
        dbHelper = ExamDbHelper.getInstance(context);
    }

    // Database Utils
    private void insertExam(
            Exam exam,
            SchoolAccount account,
            ChildProfile profile
    ) {
        // The caller must have opened the database first; this helper does not check.
        database.insert(
                "exams",
                null,
                ExamMapper.toContentValues(exam, account, profile)
        );
    }

    private void insertAll(
            List<Exam> exams,
            SchoolAccount account,
            ChildProfile profile,
            boolean autoOpen
    ) {
        if (autoOpen) {
            openDatabase();
        }

        // Inside the transaction the batch is all or nothing: if the loop throws, endTransaction
        // runs without setTransactionSuccessful and the inserts made so far are rolled back.
        database.beginTransaction();

        try {
            for (Exam exam : exams) {
                insertExam(exam, account, profile);
            }

            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }

        if (autoOpen) {
            release();
        }
    }

    private void release() {
    }

    private void deleteExam(
            boolean autoOpen,
            SchoolAccount account,
            ChildProfile profile,
            Exam exam
    ) {
        if (autoOpen) {
            openDatabase();
        }

        // Every row of this owner with the same exam id is removed, including duplicates. For exam
        // id 5 the arguments are the owner key and "5".
        String whereClause = "exam_owner = ? AND exam_id = ?";
        String[] whereArgs = {
                ExamMapper.ownerKey(account, profile),
                String.valueOf(exam.getExamId())
        };

        database.delete("exams", whereClause, whereArgs);

        if (autoOpen) {
            release();
        }
    }

    private void deleteAll(
            boolean autoOpen,
            SchoolAccount account,
            ChildProfile profile
    ) {
        if (autoOpen) {
            openDatabase();
        }

        String whereClause = "exam_owner = ?";
        String[] whereArgs = {
                ExamMapper.ownerKey(account, profile)
        };

        database.delete("exams", whereClause, whereArgs);


        if (autoOpen) {
            release();
        }
    }

    private void openDatabase() {
        // Reuses the current handle while it is open and asks the helper for a writable one
        // otherwise.
        if (database != null && database.isOpen()) {
            return;
        }

        database = dbHelper.getWritableDatabase();
    }

    private void ensureOpen() {
        if (database != null && database.isOpen()) {
            return;
        }

        openDatabase();
    }


    // Public api
    public void saveExam(
            Exam exam,
            SchoolAccount account,
            ChildProfile profile
    ) {
        // saveExam adds a row without checking for an existing one, so saving the same exam twice
        // stores two rows.
        openDatabase();
        insertExam(exam, account, profile);
        release();
    }

    public void clearExams(
            SchoolAccount account,
            ChildProfile profile
    ) {
        deleteAll(true, account, profile);
    }

    public boolean hasExams(SchoolAccount account, ChildProfile profile) {
        String[] columns = null;

        String selection = "exam_owner = ?";
        String[] selectionArgs = {ExamMapper.ownerKey(account, profile)};

        ensureOpen();

        // A null column list selects every column, but only the row count is used here.
        Cursor cursor = database.query(
                "exams",
                columns,
                selection,
                selectionArgs,
                null,
                null,
                null
        );

        boolean found = cursor.getCount() > 0;

        cursor.close();


        release();

        return found;
    }

    public List<Exam> loadExams(
            SchoolAccount account,
            ChildProfile profile
    ) {
        String[] columns = null;

        String selection = "exam_owner = ?";
        String[] selectionArgs = {ExamMapper.ownerKey(account, profile)};

        openDatabase();
        Cursor cursor = database.query(
                "exams",
                columns,
                selection,
                selectionArgs,
                null,
                null,
                null
        );

        List<Exam> exams = new ArrayList<>();

        // The cursor starts before the first row. A row whose date fails to parse is skipped, so
        // the list can be shorter than the stored row count.
        while (cursor.moveToNext()) {
            try {
                exams.add(ExamMapper.fromCursor(cursor));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        cursor.close();
        release();

        return exams;
    }

    public void replaceExams(
            List<Exam> exams,
            SchoolAccount account,
            ChildProfile profile
    ) {
        openDatabase();
        // The delete runs outside the insert transaction, so it is committed on its own before the
        // new rows are inserted.
        deleteAll(false, account, profile);
        insertAll(exams, account, profile, false);
        release();
    }

    public void updateExam(
            Exam exam,
            SchoolAccount account,
            ChildProfile profile
    ) {
        openDatabase();
        // An update replaces the owner's rows that share this exam id with a single freshly mapped
        // row.
        deleteExam(false, account, profile, exam);
        insertExam(exam, account, profile);
        release();
    }
}

/*
 * Records, queries and deletes homework_check rows, matching them by the owner key from
 * HomeworkCheckHelper and by homework id. Public methods open the shared writable database through
 * openDatabase, which reuses the handle while it is open. releaseDatabase is empty, so the handle
 * stays open after each call. Private helpers take a manageDb flag so that recordCheck can open
 * the database once and run hasCheck and insertCheck on the same handle. markChecked loads every
 * check for the owner and sets the marked flag on matching homeworks in the given list.
 */
package app.homework;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import account2.SchoolAccount;
import app.homework3.Homework;
import app.model2.ChildProfile;

import java.util.ArrayList;
import java.util.List;

/**
 * Store for tracking which homeworks have been checked.
 */
public class HomeworkCheckStore {
    private final HomeworkCheckDbHelper helper;
    private SQLiteDatabase database;

    public HomeworkCheckStore(Context context) {
        this.helper = HomeworkCheckDbHelper.getInstance(context);
    }

    /**
     * Needs database to be open already, so callers must run openDatabase first.
     */
    private void insertCheck(Object set, SchoolAccount account, ChildProfile profile) {
        database.insert("homework_check", null, HomeworkCheckHelper.toContentValues(set, account, profile));
    }

    private void releaseDatabase() {
    }

    private void deleteCheck(boolean manageDb, SchoolAccount account, ChildProfile profile, Object hw) {
        if (manageDb)
            openDatabase();

        String uuid = HomeworkCheckHelper.buildExamOwnerKey(account, profile);
        String hwId = HomeworkCheckHelper.homeworkId(hw);
        String[] args = {
                uuid, hwId
        };

        database.delete("homework_check", "exam_owner = ? AND hw_id = ?", args);

        if (manageDb)
            releaseDatabase();
    }

    private void deleteChecksForExam(boolean manageDb, SchoolAccount account, ChildProfile profile) {
        if (manageDb)
            openDatabase();

        String uuid = HomeworkCheckHelper.buildExamOwnerKey(account, profile);
        String[] args = {
                uuid
        };

        // Removes every check for this owner, across both homework types.
        database.delete("homework_check", "exam_owner = ?", args);

        if (manageDb)
            releaseDatabase();
    }

    /**
     * The key and id are built before opening, so an unrecognized hw throws before the database is
     * touched.
     */
    private boolean hasCheck(boolean manageDb, Object hw, SchoolAccount account, ChildProfile profile) {
        String uuid = HomeworkCheckHelper.buildExamOwnerKey(account, profile);
        String hwId = HomeworkCheckHelper.homeworkId(hw);
        String[] args = {uuid, hwId};

        if (manageDb)
            openDatabase();

        Cursor cur = database.query("homework_check", null, "exam_owner = ? AND hw_id = ?", args, null, null, null);
        boolean result = cur.getCount() > 0;
        cur.close();

        if (manageDb)
            releaseDatabase();

        return result;
    }

    private void openDatabase() {
        // Reopens only when no handle exists or the existing one has been closed.
        if (database == null || !database.isOpen())
            database = helper.getWritableDatabase();
    }

    public void recordCheck(Object set, SchoolAccount account, ChildProfile profile) {

        openDatabase();

        // Checking for an existing row first means repeated calls add no duplicate row for the
        // same owner and homework id.
        boolean hasCheck = hasCheck(false, set, account, profile);
        if (!hasCheck)
            insertCheck(set, account, profile);

        releaseDatabase();
    }

    public void clearChecks(SchoolAccount account, ChildProfile profile) {
        deleteChecksForExam(true, account, profile);
    }

    public boolean isChecked(Object set, SchoolAccount account, ChildProfile profile) {
        return hasCheck(true, set, account, profile);
    }

    public void removeCheck(Object set, SchoolAccount account, ChildProfile profile) {
        deleteCheck(true, account, profile, set);
    }

    public List<Homework> markChecked(SchoolAccount account, ChildProfile profile, List<Homework> sets) {
        String uuid = HomeworkCheckHelper.buildExamOwnerKey(account, profile);
        String[] args = {uuid};

        openDatabase();

        Cursor cur = database.query("homework_check", null, "exam_owner = ?", args, null, null, null);
        List<HomeworkCheck> checkedItems = new ArrayList<HomeworkCheck>();

        while (cur.moveToNext()) {
            checkedItems.add(HomeworkCheckHelper.readRow(cur));
        }

        cur.close();
        releaseDatabase();

        new StringBuilder().append("Check items: ").append(checkedItems.size());
        // The nested loops make checks times sets comparisons. Matching sets are set to true, and
        // all others keep their current marked state rather than being reset to false.
        for (HomeworkCheck item : checkedItems) {
            for (Homework set : sets) {
                String setId = HomeworkCheckHelper.homeworkId(set);
                if (setId.equals(item.getHomeworkId())) {
                    set.setMarked(true);
                }
            }
        }

        return sets;
    }
}

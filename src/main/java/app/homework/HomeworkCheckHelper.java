/*
 * Converts between homework objects and homework_check rows. app.homework3.Homework rows use its
 * own id and the type wplus. app.model2.Homework rows use a digest of getHomework() and the type
 * wilma. Any other object raises a RuntimeException. Each row also carries an owner key built from
 * the account name and the profile.
 */
package app.homework;

import android.content.ContentValues;
import android.database.Cursor;

import account2.SchoolAccount;
import app.chat.Digests;
import app.model2.ChildProfile;
import app.model2.Homework;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;

public class HomeworkCheckHelper {
    public static String typeWplus = "wplus";
    public static String typeWilma = "wilma";

    /**
     * Reads only the id, course id and type, so exam_owner is not copied into the HomeworkCheck.
     */
    public static HomeworkCheck readRow(Cursor cur) {
        String hwId = getString(cur, "hw_id");
        String courseId = getString(cur, "hw_course_id");
        String type = getString(cur, "hw_type");

        return new HomeworkCheck(hwId, courseId, type);
    }

    public static ContentValues toContentValues(Object hw, SchoolAccount account, ChildProfile profile) {
        ContentValues values = new ContentValues();

        String type;
        if (hw instanceof app.homework3.Homework) {
            var wplusHomework = (app.homework3.Homework) hw;
            values.put("hw_id", wplusHomework.getId());
            values.put("hw_course_id", wplusHomework.getCourse().getCourseId());
            type = typeWplus;
        } else if (hw instanceof Homework) {
            var wilmaHomework = (Homework) hw;
            values.put("hw_id", hashHomeworkId(wilmaHomework));
            values.put("hw_course_id", wilmaHomework.getCourseId());
            type = typeWilma;
        } else {
            throw new RuntimeException("HW Object not recognized");
        }

        values.put("hw_type", type);
        values.put("exam_owner", buildExamOwnerKey(account, profile));
        return values;
    }

    public static String buildExamOwnerKey(SchoolAccount account, ChildProfile profile) {
        // For example, account name a, primus id 5 and type t give "a_5_t".
        return account.name + "_" + profile.getPrimusId() + "_" + profile.getType();
    }

    public static String hashHomeworkId(Homework hw) {
        try {
            return Digests.digest(hw.getHomework());
        } catch (UnsupportedEncodingException | NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        // Used when the digest throws: the result is the hex form of getHomework().hashCode(),
        // which differs from the digest-based id for the same homework.
        return Integer.toHexString(hw.getHomework().hashCode());
    }


    public static String homeworkId(Object hw) {
        if (hw instanceof app.homework3.Homework)
            return ((app.homework3.Homework) hw).getId();
        else if (hw instanceof Homework)
            return HomeworkCheckHelper.hashHomeworkId((Homework) hw);

        throw new RuntimeException("HW Object not recognized");
    }

    private static String getString(Cursor cur, String idCol) {
        return cur.getString(cur.getColumnIndex(idCol));
    }
}

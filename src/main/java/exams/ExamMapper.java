/*
 * Converts exams to rows of the exams table and back. On write, the course and teacher list become
 * Gson JSON text, the date becomes text in a fixed pattern, and an owner key built from account
 * and profile is added. On read, those values are parsed back. JSON that cannot be parsed turns
 * the field into null, while a date that cannot be parsed throws ParseException to the caller.
 * ExamStore uses the same owner key to scope its queries and deletes.
 */
package exams;

import android.content.ContentValues;
import android.database.Cursor;

import com.google.gson.Gson;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import account2.SchoolAccount;
import app.model2.ChildProfile;
import app.model2.Course;
import app.model2.Exam;
import app.model2.TeacherRecipient;
import com.google.gson.reflect.TypeToken;

public class ExamMapper {

    public static ContentValues toContentValues(Exam exam, SchoolAccount account, ChildProfile profile) {
        ContentValues values = new ContentValues();

        // getId is written to visma_nespitbs_id and getExamId to exam_id; ExamStore.deleteExam
        // matches rows on exam_id, not on this id.
        values.put("visma_nespitbs_id", exam.getId());
        values.put("exam_id", exam.getExamId());
        values.put("course", toJson(exam.getCourse()));
        values.put("name", exam.getName());
        values.put("grade", exam.getGrade());
        values.put("verbal_grade", exam.getVerbalGrade());
        values.put("teachers", toJson(exam.getTeachers()));
        values.put("date", dateFormat().format(exam.getDate()));
        values.put("info", exam.getInfo());
        // Tags the row with its owner, so loadExams, hasExams and the deletes only see rows for
        // this account and profile pair.
        values.put("exam_owner", ownerKey(account, profile));

        return values;
    }

    private static String toJson(Object object) {
        Gson mapper = new Gson();

        return mapper.toJson(object);
    }

    private static <T> T fromJson(String jsonString, Class<T> clazz) {
        Gson mapper = new Gson();

        try {
            return mapper.fromJson(jsonString, clazz);
        } catch (Exception e) {
            return null;
        }
    }

    public static Exam fromCursor(Cursor cursor) throws ParseException {
        // Both ids were written into TEXT columns; getInt relies on SQLite converting numeric
        // text, so "42" reads back as 42.
        int id = getInt(cursor, "visma_nespitbs_id");
        int examId = getInt(cursor, "exam_id");
        Course course = fromJson(getString(cursor, "course"), Course.class);
        String name = getString(cursor, "name");
        String grade = getString(cursor, "grade");
        String verbalGrade = getString(cursor, "verbal_grade");
        // The anonymous TypeToken subclass keeps the generic element type, so Gson builds
        // TeacherRecipient objects rather than plain maps.
        List<TeacherRecipient> teachers = fromJsonType(getString(cursor, "teachers"), new TypeToken<List<TeacherRecipient>>() {
        }.getType());
        // Text that does not match the pattern throws ParseException out of this method; loadExams
        // catches it and skips that row.
        Date date = dateFormat().parse(getString(cursor, "date"));
        String info = getString(cursor, "info");

        return new Exam(id, examId, course, name, grade, verbalGrade, teachers, date, info);
    }

    public static String ownerKey(SchoolAccount account, ChildProfile profile) {
        // For an account named "acc" and a profile whose primus id is 12 and type is 2, the key is
        // "acc_12_2".
        return account.name + "_" + profile.getPrimusId() + "_" + profile.getType();
    }

    private static SimpleDateFormat dateFormat() {
        // A new formatter is made on each call because SimpleDateFormat keeps mutable state. The
        // same pattern and default locale are used to write and to parse.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
    }

    private static String getString(Cursor cursor, String column) {
        // The column must be part of the cursor's result; the store's queries request all columns.
        int index = cursor.getColumnIndex(column);
        return cursor.getString(index);
    }

    private static int getInt(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        return cursor.getInt(index);
    }

    /**
     * Same as fromJson, but takes a reflective Type so generic targets such as lists can be
     * decoded.
     */
    private static <T> T fromJsonType(String json, Type type) {
        Gson mapper = new Gson();

        try {
            return mapper.fromJson(json, type);
        } catch (Exception e) {
            return null;
        }
    }
}

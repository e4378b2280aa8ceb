/*
 * Represents a teacher as a message recipient. It passes the id as a string, the type "r_teacher",
 * the name, the code and the encryption key data up to Recipient, and also keeps its own
 * Gson-mapped copies. The overrides answer from these local fields: the caption is the teacher
 * code, the id is the teacher id as a string, and enabled mirrors allowTeacher.
 */
package app.model2;

import android.content.Context;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class TeacherRecipient extends Recipient {
    @SerializedName("AllowTeacher")
    private boolean allowTeacher = false;
    @SerializedName("TeacherId")
    private int teacherId;
    @SerializedName("TeacherName")
    private String teacherName;
    @SerializedName("TeacherCode")
    private String teacherCode;

    public TeacherRecipient(int teacherId, String teacherName, String teacherCode, boolean allowTeacher, boolean pgpEncrypted, List<String> keyIds, List<String> fingerPrints) {
        super(String.valueOf(teacherId), "r_teacher", teacherName, teacherCode, null, allowTeacher, pgpEncrypted, keyIds, fingerPrints);
        this.teacherId = teacherId;
        this.teacherName = teacherName;
        this.teacherCode = teacherCode;
        this.allowTeacher = allowTeacher;
    }

    /**
     * Without an allowTeacher argument the superclass receives true, but the local allowTeacher
     * field keeps its default of false. So isEnabled returns false for objects built this way.
     */
    public TeacherRecipient(int teacherId, String teacherName, String teacherCode, boolean pgpEncrypted, List<String> keyIds, List<String> fingerPrints) {
        super(String.valueOf(teacherId), "r_teacher", teacherName, teacherCode, null, true, pgpEncrypted, keyIds, fingerPrints);
        this.teacherId = teacherId;
        this.teacherName = teacherName;
        this.teacherCode = teacherCode;
    }

    @Override
    public String getCaption(Context context) {
        return teacherCode;
    }

    @Override
    public String getId() {
        return String.valueOf(getTeacherId());
    }

    @Override
    public String getType() {
        return "r_teacher";
    }

    @Override
    public boolean isEnabled() {
        return isAllowTeacher();
    }

    public String getTeacherCode() {
        return teacherCode;
    }

    public int getTeacherId() {
        return teacherId;
    }

    public String getTeacherName() {
        return teacherName;
    }

    public boolean isAllowTeacher() {
        return allowTeacher;
    }
}

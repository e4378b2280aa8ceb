/*
 * Serializable Gson model of one lesson event: id, time stamp, duration, teacher and course, the
 * event type as id, code, short and long name, foreground and background colours, a clearance flag
 * and observation text. Category.fromLesson reads the type id, type name and background colour.
 * setBackgroundColor and setCourse let callers change those values after parsing.
 */
package app.model2;

import java.io.Serializable;
import java.util.Date;

import com.google.gson.annotations.SerializedName;

public class LessonEvent implements Serializable {

    @SerializedName("Id")
    private int id;
    @SerializedName("TimeStamp")
    private Date timestamp;
    @SerializedName("Duration")
    private int duration;
    @SerializedName("Teacher")
    private TeacherRecipient teacher;
    @SerializedName("Course")
    private Course course;
    @SerializedName("TypeId")
    private int typeId;
    @SerializedName("TypeCode")
    private String typeCode;
    @SerializedName("TypeShort")
    private String typeShort;
    @SerializedName("TypeName")
    private String typeName;
    @SerializedName("ForegroundColor")
    private String foregroundColor;
    /**
     * When non-null, Category.fromLesson passes this to Color.parseColor, so it must be a colour
     * string that method accepts; null makes the category fall back to a colour hashed from the
     * type id.
     */
    @SerializedName("BackgroundColor")
    private String backgroundColor;
    @SerializedName("RequiresClearance")
    private boolean requiresClearance;
    @SerializedName("ObservationInfo")
    private String observationInfo;

    /**
     * Has no SerializedName, so Gson reads and writes it under its field name; it starts false for
     * constructed objects.
     */
    private boolean checked = false;

    public LessonEvent(int id, Date timestamp, int duration, TeacherRecipient teacher, Course course,
                       int typeId, String typeCode, String typeShort, String typeName,
                       String foregroundColor, String backgroundColor, boolean requiresClearance,
                       String observationInfo) {
        this.id = id;
        this.timestamp = timestamp;
        this.duration = duration;
        this.teacher = teacher;
        this.course = course;
        this.typeId = typeId;
        this.typeCode = typeCode;
        this.typeShort = typeShort;
        this.typeName = typeName;
        this.foregroundColor = foregroundColor;
        this.backgroundColor = backgroundColor;
        this.requiresClearance = requiresClearance;
        this.observationInfo = observationInfo;
    }

    public String getBackgroundColor() {
        return backgroundColor;
    }

    public Course getCourse() {
        return course;
    }

    public int getDuration() {
        return duration;
    }

    public String getForegroundColor() {
        return foregroundColor;
    }

    public int getId() {
        return id;
    }

    public String getObservationInfo() {
        return observationInfo;
    }

    public TeacherRecipient getTeacher() {
        return teacher;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public String getTypeCode() {
        return typeCode;
    }

    public int getTypeId() {
        return typeId;
    }

    public String getTypeName() {
        return typeName;
    }

    public String getTypeShort() {
        return typeShort;
    }

    public boolean isChecked() {
        return checked;
    }

    public boolean isRequiresClearance() {
        return requiresClearance;
    }

    public void setBackgroundColor(String backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public void setCourse(Course course) {
        this.course = course;
    }
}

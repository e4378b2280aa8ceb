/*
 * A calendar entry holding times, texts, colour, student count, teachers and the reserving party
 * under JSON keys. The constructor copies every argument, lists by reference, and getters read
 * them back. type is a plain string, so comparisons against TYPE_RESERVATION or TYPE_TEACHING must
 * use equals.
 */
package app.model2;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import com.google.gson.annotations.SerializedName;

public class Lesson implements Serializable {
    @SerializedName("TYPE_RESERVATION")
    public static final String TYPE_RESERVATION = "Reservation";
    @SerializedName("TYPE_TEACHING")
    public static final String TYPE_TEACHING = "Teaching";
    @SerializedName("id")
    private String id;
    @SerializedName("type")
    private String type;
    /**
     * date is kept apart from start and end; nothing in this class derives one from the others.
     */
    @SerializedName("date")
    private Date date;
    @SerializedName("start")
    private Date start;
    @SerializedName("end")
    private Date end;
    @SerializedName("text")
    private String text;
    @SerializedName("longText")
    private String longText;
    /**
     * The JSON key "lk" fills link; link, extraInfo and notes have no getters in this class.
     */
    @SerializedName("lk")
    private String link;
    /**
     * Kept as the int received; no conversion or range check is done here.
     */
    @SerializedName("color")
    private int color;
    @SerializedName("lisatieto")
    private String extraInfo;
    @SerializedName("muistiinpanot")
    private String notes;
    @SerializedName("studentsCount")
    private int studentsCount;
    @SerializedName("teachers")
    private List<TeacherRecipient> teachers;
    @SerializedName("reservator")
    private String reservator;

    /**
     * Arguments are stored as given with no null checks. teachers is kept by reference, so later
     * changes to the caller's list show through getTeachers.
     */
    public Lesson(String id, String type, Date date, Date start, Date end, String text, String longText, String link, int color, String extraInfo, String notes, int studentsCount, List<TeacherRecipient> teachers, String reservator) {
        this.id = id;
        this.type = type;
        this.date = date;
        this.start = start;
        this.end = end;
        this.text = text;
        this.longText = longText;
        this.link = link;
        this.color = color;
        this.extraInfo = extraInfo;
        this.notes = notes;
        this.studentsCount = studentsCount;
        this.teachers = teachers;
        this.reservator = reservator;
    }

    public int getColor() {
        return color;
    }

    public Date getDate() {
        return date;
    }

    public Date getEnd() {
        return end;
    }

    public String getLongText() {
        return longText;
    }

    public String getReservator() {
        return reservator;
    }

    public Date getStart() {
        return start;
    }

    public int getStudentsCount() {
        return studentsCount;
    }

    public List<TeacherRecipient> getTeachers() {
        return teachers;
    }

    public String getText() {
        return text;
    }

    public String getType() {
        return type;
    }
}

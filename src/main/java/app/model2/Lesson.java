package app.model2;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import ej.c_2;

/**
 * A lesson or reservation entry. The type is meant to be TYPE_RESERVATION or TYPE_TEACHING, but
 * the constructor accepts any string.
 */
public class Lesson implements Serializable {
    @c_2("TYPE_RESERVATION")
    public static final String TYPE_RESERVATION = "Reservation";
    @c_2("TYPE_TEACHING")
    public static final String TYPE_TEACHING = "Teaching";
    @c_2("id")
    private String id;
    @c_2("type")
    private String type;
    @c_2("date")
    private Date date;
    @c_2("start")
    private Date start;
    @c_2("end")
    private Date end;
    @c_2("text")
    private String text;
    @c_2("longText")
    private String longText;
    @c_2("lk")
    private String link;
    @c_2("color")
    private int color;
    /**
     * Here, as with link under "lk", the key differs from the field name, so search by key rather
     * than by field.
     */
    @c_2("lisatieto")
    private String extraInfo;
    @c_2("muistiinpanot")
    private String notes;
    @c_2("studentsCount")
    private int studentsCount;
    @c_2("teachers")
    private List<TeacherRecipient> teachers;
    @c_2("reservator")
    private String reservator;

    /**
     * Stores every argument as given and keeps the teachers list by reference. Date, start and end
     * are separate values, and nothing ties start and end to date.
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

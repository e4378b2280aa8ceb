/*
 * A reservation slot from JSON with ids, a day number, start and end as strings, colour, four
 * coordinates, class name, edit permissions, groups and concrete dates. The constructor copies
 * every argument, lists by reference. Getters expose only dates, day, start, end and groups.
 */
package app.model2;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import com.google.gson.annotations.SerializedName;

public class Reservation implements Serializable {
    @SerializedName("ReservationID")
    private int reservationId;
    @SerializedName("ScheduleID")
    private int scheduleId;
    /**
     * Kept as the int received; its range isn't checked here.
     */
    @SerializedName("Day")
    private int day;
    /**
     * start and end stay strings, unlike Lesson's Date fields, so any time parsing happens outside
     * this class.
     */
    @SerializedName("Start")
    private String start;
    @SerializedName("End")
    private String end;
    @SerializedName("Color")
    private String color;
    /**
     * X1, Y1, X2 and Y2 are kept as plain ints with no getters here.
     */
    @SerializedName("X1")
    private int x1;
    @SerializedName("Y1")
    private int y1;
    @SerializedName("X2")
    private int x2;
    @SerializedName("Y2")
    private int y2;
    /**
     * The JSON key "Class" maps to className because class is a reserved word in Java.
     */
    @SerializedName("Class")
    private String className;
    @SerializedName("AllowEdit")
    private boolean allowEdit;
    @SerializedName("AllowAddMoveRemove")
    private boolean allowAddMoveRemove;
    @SerializedName("Groups")
    private List<Course> groups;
    @SerializedName("Dates")
    private List<Date> dates;

    /**
     * No validation is done. groups and dates are kept by reference, so a caller that changes its
     * list afterwards changes what getGroups and getDates return.
     */
    public Reservation(int reservationId, int scheduleId, int day, String start, String end, String color, int x1, int y1, int x2, int y2, String className, boolean allowEdit, boolean allowAddMoveRemove, List<Course> groups, List<Date> dates) {
        this.reservationId = reservationId;
        this.scheduleId = scheduleId;
        this.day = day;
        this.start = start;
        this.end = end;
        this.color = color;
        this.x1 = x1;
        this.y1 = y1;
        this.x2 = x2;
        this.y2 = y2;
        this.className = className;
        this.allowEdit = allowEdit;
        this.allowAddMoveRemove = allowAddMoveRemove;
        this.groups = groups;
        this.dates = dates;
    }

    public List<Date> getDates() {
        return dates;
    }

    public int getDay() {
        return day;
    }

    public String getEnd() {
        return end;
    }

    public List<Course> getGroups() {
        return groups;
    }

    public String getStart() {
        return start;
    }
}

package app.model2;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import ej.c_2;

/**
 * One schedule block. Start and end are plain strings and x1, y1, x2, y2 plain ints; nothing here
 * checks that start precedes end or that the corners are ordered.
 */
public class Reservation implements Serializable {
    @c_2("ReservationID")
    private int reservationId;
    @c_2("ScheduleID")
    private int scheduleId;
    @c_2("Day")
    private int day;
    @c_2("Start")
    private String start;
    @c_2("End")
    private String end;
    @c_2("Color")
    private String color;
    @c_2("X1")
    private int x1;
    @c_2("Y1")
    private int y1;
    @c_2("X2")
    private int x2;
    @c_2("Y2")
    private int y2;
    @c_2("Class")
    private String className;
    @c_2("AllowEdit")
    private boolean allowEdit;
    @c_2("AllowAddMoveRemove")
    private boolean allowAddMoveRemove;
    @c_2("Groups")
    private List<Course> groups;
    @c_2("Dates")
    private List<Date> dates;

    /**
     * Every argument is stored as given. The lists are kept by reference, so later changes by the
     * caller show through getDates and getGroups.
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

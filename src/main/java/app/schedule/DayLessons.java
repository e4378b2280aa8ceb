/*
 * Pairs a date with that day's lessons; the list is kept as passed, so later changes to it show
 * through getLessons.
 */
package app.schedule;

import java.util.Date;
import java.util.List;

import app.teacher.TeacherDetail;

public class DayLessons {
    private List<TeacherDetail> lessons;
    private Date date;

    public DayLessons(List<TeacherDetail> lessons, Date date) {
        this.lessons = lessons;
        this.date = date;
    }

    public List<TeacherDetail> getLessons() {
        return lessons;
    }

    public Date getDate() {
        return date;
    }
}

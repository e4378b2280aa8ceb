/*
 * Holds one day's lessons together with their date. `DayScheduleAdapter` uses the date for the row
 * header and the first and last lessons for the time span.
 */
package app.lessons;

import java.util.Date;
import java.util.List;

import app.model2.Lesson;

public class DaySchedule {
    private List<Lesson> lessons;
    private Date date;

    public DaySchedule(List<Lesson> lessons, Date date) {
        this.lessons = lessons;
        this.date = date;
    }

    public List<Lesson> getLessons() {
        return lessons;
    }

    public Date getDate() {
        return date;
    }
}

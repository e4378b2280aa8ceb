/*
 * Holds a list of Exam objects named courses together with a SchoolSchedule, both stored and
 * returned as the references passed in.
 */
package tabs;

import app.model2.Exam;
import app.model2.SchoolSchedule;

import java.util.List;

public class TimetableData {
    private List<Exam> courses;
    private SchoolSchedule schedule;

    public TimetableData(List<Exam> courses, SchoolSchedule schedule) {
        this.courses = courses;
        this.schedule = schedule;
    }

    public List<Exam> getCourses() {
        return courses;
    }

    public SchoolSchedule getSchedule() {
        return schedule;
    }
}

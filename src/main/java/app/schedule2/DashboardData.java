/*
 * Bundles the homework lists, the course list and the school schedule into one object. Either Gson
 * builds it from the homeworks, courses and schedule keys, or the constructor takes the three
 * values. The getters return the stored references, so a missing key gives null.
 */
package app.schedule2;

import java.util.List;

import app.homework3.Course;
import app.homework3.HomeworkLists;

import app.model2.SchoolSchedule;

import com.google.gson.annotations.SerializedName;

public class DashboardData {
    @SerializedName("homeworks")
    private HomeworkLists homeworks;
    @SerializedName("courses")
    private List<Course> courses;
    @SerializedName("schedule")
    private SchoolSchedule schedule;

    public DashboardData(HomeworkLists homeworks, List<Course> courses, SchoolSchedule schedule) {
        this.homeworks = homeworks;
        this.courses = courses;
        this.schedule = schedule;
    }

    public List<Course> getCourses() {
        return courses;
    }

    public HomeworkLists getHomeworks() {
        return homeworks;
    }

    public SchoolSchedule getSchedule() {
        return schedule;
    }
}

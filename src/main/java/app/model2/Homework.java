package app.model2;

import java.io.Serializable;
import java.util.Date;

import ej.c_2;

/**
 * One homework entry tied to a course by courseId. Date, text and course are set only in the
 * constructor.
 */
public class Homework implements Serializable {
    @c_2("Date")
    private Date date;
    @c_2("Homework")
    private String homework;
    @c_2("courseID")
    private int courseId;

    private boolean completed = false;

    public Homework(Date date, String homework, int courseId) {
        this.date = date;
        this.homework = homework;
        this.courseId = courseId;
    }

    public int getCourseId() {
        return courseId;
    }

    public Date getDate() {
        return date;
    }

    public String getHomework() {
        return homework;
    }
}

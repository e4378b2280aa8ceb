/*
 * One homework entry whose date, text and course id come from the JSON keys Date, Homework and
 * courseID. They are set once in the constructor and exposed by getters; completed has no JSON key
 * and starts false.
 */
package app.model2;

import java.io.Serializable;
import java.util.Date;

import com.google.gson.annotations.SerializedName;

public class Homework implements Serializable {
    @SerializedName("Date")
    private Date date;
    @SerializedName("Homework")
    private String homework;
    @SerializedName("courseID")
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

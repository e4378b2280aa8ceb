/*
 * Tree node that groups a list of homework under an app.model2.Course, exposing that list as its
 * TreeParent items and never reporting itself as expanded. The teachersOriginal object, of either
 * homework type, decides the node's key.
 */
package app.homework3;

import java.io.Serializable;
import java.util.List;

import app.model2.Course;
import com.google.gson.annotations.SerializedName;
import tree.TreeParent;

public class HomeworkItem implements TreeParent<Homework>, Serializable {
    @SerializedName("course")
    private Course course;
    @SerializedName("expanded")
    private final boolean expanded = false;

    @SerializedName("othersHomeworks")
    private List<Homework> othersHomeworks;

    @SerializedName("teachersOriginal")
    private Object teachersOriginal;

    public HomeworkItem(Object teachersOriginal, Course course, List<Homework> othersHomeworks) {
        this.teachersOriginal = teachersOriginal;
        this.course = course;
        this.othersHomeworks = othersHomeworks;
    }

    @Override
    public List<Homework> getItems() {
        return othersHomeworks;
    }

    /**
     * expanded is final and set to false, so this always returns false.
     */
    @Override
    public boolean isActive() {
        return expanded;
    }

    public Course getCourse() {
        return course;
    }

    public Object getTeachersOriginal() {
        return teachersOriginal;
    }


    /**
     * Uses the homework id for an app.homework3.Homework, the course id as text for an
     * app.model2.Homework (course 42 gives "42"), and otherwise, including null, this item's hash
     * code as text.
     */
    public String getKey() {
        if (teachersOriginal instanceof Homework) {
            return ((Homework) teachersOriginal).getId();
        } else if (teachersOriginal instanceof app.model2.Homework) {
            return String.valueOf((((app.model2.Homework) teachersOriginal).getCourseId()));
        }
        return String.valueOf(hashCode());
    }


    public void setCourse(Course course) {
        this.course = course;
    }

    public void setTeachersOriginal(Object teachersOriginal) {
        this.teachersOriginal = teachersOriginal;
    }
}

/*
 * A named group of courses that acts as a parent row for the expandable RecyclerView library,
 * which shows its course list as the child rows.
 */
package app.courses;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * getChildList() and getCourseList() both return the list the constructor received, not a copy.
 */
public class CourseGroup implements com.bignerdranch.expandablerecyclerview.model.Parent<Course> {
    @SerializedName("groupName")
    private String groupName;

    @SerializedName("courses")
    private List<Course> courses;

    public CourseGroup(String groupName, List<Course> courses) {
        this.groupName = groupName;
        this.courses = courses;
    }

    @Override
    public List<Course> getChildList() {
        return courses;
    }

    /**
     * Returning false makes every group start collapsed until the user expands it.
     */
    @Override
    public boolean isInitiallyExpanded() {
        return false;
    }

    public List<Course> getCourseList() {
        return courses;
    }


    public String getGroupName() {
        return groupName;
    }
}

/*
 * An immutable value that holds the three columns of one checked-homework row. The constructor
 * does no validation, so any field may be null. equals is not overridden, so two instances compare
 * by identity.
 */
package app.homework;

/**
 * One row of the homework_check table: a homework the user has marked as checked, with its
 * course and the model it came from (HomeworkCheckHelper.typeWplus or typeWilma).
 */
public class HomeworkCheck {
    private final String homeworkId;
    private final String courseId;
    private final String type;

    public HomeworkCheck(String homeworkId, String courseId, String type) {
        this.homeworkId = homeworkId;
        this.courseId = courseId;
        this.type = type;
    }

    public String getHomeworkId() {
        return homeworkId;
    }

    public String getCourseId() {
        return courseId;
    }

    public String getType() {
        return type;
    }
}

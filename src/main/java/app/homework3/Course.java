/*
 * Serializable course as received from JSON, holding its homework, exams, rooms, students,
 * teachers and diary alongside ids, names and dates. toInfo converts it to the app.model2.Course
 * type, turning each Student into a SchoolClass and passing the other lists on as the same
 * objects. toString builds a display label from the name and a caption. The three-argument
 * constructor creates a lightweight course whose lists stay empty.
 */
package app.homework3;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import app.model2.DiaryEntry;
import app.model2.Exam;
import app.model2.Homework;
import app.model2.Room;
import app.model2.SchoolClass;
import app.model2.TeacherRecipient;
import com.google.gson.annotations.SerializedName;

public class Course implements Serializable {

    /**
     * The empty-list defaults hold when the three-argument constructor is used; the full
     * constructor replaces them with whatever it receives, including null.
     */
    @SerializedName("Homework")
    private List<Homework> homework = new ArrayList<>();

    @SerializedName("Exams")
    private List<Exam> exams = new ArrayList<>();

    @SerializedName("Rooms")
    private List<Room> rooms = new ArrayList<>();

    @SerializedName("Students")
    private List<Student> students = new ArrayList<>();

    @SerializedName("Id")
    private int id;

    @SerializedName("CourseId")
    private int courseId;

    @SerializedName("CourseName")
    private String courseName;

    @SerializedName("CourseCode")
    private String courseCode;

    @SerializedName("Name")
    private String name;

    @SerializedName("Caption")
    private String caption;

    @SerializedName("ShortCaption")
    private String shortCaption;

    @SerializedName("StartDate")
    private Date startDate;

    @SerializedName("EndDate")
    private Date endDate;

    @SerializedName("Committed")
    private boolean committed;

    /**
     * Unlike the other lists, teachers has no default and stays null unless the full constructor
     * sets it.
     */
    @SerializedName("Teachers")
    private List<TeacherRecipient> teachers;

    @SerializedName("Diary")
    private List<DiaryEntry> diary = new ArrayList<>();

    /**
     * shortCaption is not a parameter here, so it stays null and toString shows caption instead.
     */
    public Course(int id, int courseId, String courseName, String courseCode, String name, String caption, Date startDate, Date endDate, boolean committed, List<TeacherRecipient> teachers, List<Homework> homework, List<Exam> exams, List<Room> rooms, List<Student> students, List<DiaryEntry> diary) {
        this.id = id;
        this.courseId = courseId;
        this.courseName = courseName;
        this.courseCode = courseCode;
        this.name = name;
        this.caption = caption;
        this.startDate = startDate;
        this.endDate = endDate;
        this.committed = committed;
        this.teachers = teachers;
        this.homework = homework;
        this.exams = exams;
        this.rooms = rooms;
        this.students = students;
        this.diary = diary;
    }

    public Course(String caption, String courseName, int courseId) {
        this.courseName = courseName;
        this.caption = caption;
        this.courseId = courseId;
    }

    public String getCaption() {
        return caption;
    }

    public int getCourseId() {
        return courseId;
    }

    public String getCourseName() {
        return courseName;
    }

    public List<Homework> getHomework() {
        return homework;
    }

    public String getShortCaption() {
        return shortCaption;
    }

    /**
     * A null students list gives an empty studentInfos list rather than null; every other field,
     * including shortCaption, is handed over unchanged.
     */
    public app.model2.Course toInfo() {
        List<SchoolClass> studentInfos = new ArrayList<>();
        if (students != null) {
            for (Student student : students) {
                studentInfos.add(student.toStudentInfo());
            }
        }
        return new app.model2.Course(id, courseId, courseName, courseCode, name, caption, shortCaption, startDate, endDate, committed, teachers, homework, exams, rooms, studentInfos, diary);
    }

    /**
     * Example: courseName "Math" with shortCaption null and caption "A1" gives "Math (A1)"; with
     * both captions null it gives just "Math", and a null courseName prints as "null".
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(getCourseName());
        if (getShortCaption() != null) {
            sb.append(" ");
            sb.append("(");
            sb.append(getShortCaption());
            sb.append(")");
        } else if (getCaption() != null) {
            sb.append(" ");
            sb.append("(");
            sb.append(getCaption());
            sb.append(")");
        }
        return sb.toString();
    }
}

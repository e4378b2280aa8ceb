/*
 * Describes one course with its identifiers, names, captions, date range, commit flag, and lists
 * of teachers, homework, exams, rooms, student classes and diary entries. Four constructors cover
 * full construction and partial forms that set only an id, a name, or a caption with a course
 * name. Every list field except teachers starts empty, so partial courses give empty lists, while
 * the full constructor stores whatever lists it receives, nulls included. Getters return the
 * stored lists themselves, so changes made through them alter the course.
 */
package app.model2;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Course implements Serializable {
    @com.google.gson.annotations.SerializedName("Id")
    private int id;
    @com.google.gson.annotations.SerializedName("CourseId")
    private int courseId;
    @com.google.gson.annotations.SerializedName("CourseName")
    private String courseName;
    @com.google.gson.annotations.SerializedName("CourseCode")
    private String courseCode;
    @com.google.gson.annotations.SerializedName("Name")
    private String name;
    @com.google.gson.annotations.SerializedName("Caption")
    private String caption;
    @com.google.gson.annotations.SerializedName("ShortCaption")
    private String shortCaption;
    @com.google.gson.annotations.SerializedName("StartDate")
    private Date startDate;
    @com.google.gson.annotations.SerializedName("EndDate")
    private Date endDate;
    @com.google.gson.annotations.SerializedName("Committed")
    private boolean committed;
    /**
     * No default value: stays null unless the full constructor supplied a list.
     */
    @com.google.gson.annotations.SerializedName("Teachers")
    private List<TeacherRecipient> teachers;
    @com.google.gson.annotations.SerializedName("Homework")
    private List<Homework> homework = new ArrayList<>();
    @com.google.gson.annotations.SerializedName("Exams")
    private List<Exam> exams = new ArrayList<>();
    @com.google.gson.annotations.SerializedName("Rooms")
    private List<Room> rooms = new ArrayList<>();
    @com.google.gson.annotations.SerializedName("Students")
    private List<SchoolClass> students = new ArrayList<>();
    @com.google.gson.annotations.SerializedName("Diary")
    private List<DiaryEntry> diary = new ArrayList<>();

    public Course(int id, int courseId, String courseName, String courseCode, String name, String caption,
                  String shortCaption, Date startDate, Date endDate, boolean committed, List<TeacherRecipient> teachers, List<Homework> homework,
                  List<Exam> exams, List<Room> rooms, List<SchoolClass> students, List<DiaryEntry> diary) {
        this.id = id;
        this.courseId = courseId;
        this.courseName = courseName;
        this.courseCode = courseCode;
        this.name = name;
        this.caption = caption;
        this.shortCaption = shortCaption;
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

    /**
     * Leaves every name null, so toString returns null for such a course.
     */
    public Course(int id) {
        this.id = id;
    }


    /**
     * Uses the same text for courseName and name; caption, short caption and dates stay null.
     */
    public Course(String name, int courseId) {
        this.courseName = name;
        this.name = name;
        this.courseId = courseId;
    }

    public String getCaption() {
        return caption;
    }

    public String getCourseCode() {
        return courseCode;
    }

    public int getCourseId() {
        return courseId;
    }

    public String getCourseName() {
        return courseName;
    }

    public List<DiaryEntry> getDiary() {
        return diary;
    }

    public Date getEndDate() {
        return endDate;
    }

    public List<Exam> getExams() {
        return exams;
    }

    public List<Homework> getHomework() {
        return homework;
    }


    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public List<Room> getRooms() {
        return rooms;
    }

    public String getShortCaption() {
        return shortCaption;
    }

    public Date getStartDate() {
        return startDate;
    }

    public List<SchoolClass> getStudents() {
        return students;
    }

    public List<TeacherRecipient> getTeachers() {
        return teachers;
    }

    /**
     * Unlike the two-argument form, sets the caption and leaves name null; toString still has a
     * value because it reads courseName.
     */
    public Course(String caption, String courseName, int courseId) {
        this.caption = caption;
        this.courseName = courseName;
        this.courseId = courseId;
    }

    /**
     * Returns courseName only, so two courses with the same name but ids 3 and 7 print
     * identically.
     */
    @Override
    public String toString() {
        return getCourseName();
    }

    /**
     * Returns the same list as getHomework, not a copy.
     */
    public List<Homework> getHomeworkItems() {
        return homework;
    }
}

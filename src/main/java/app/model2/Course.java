package app.model2;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A course with its teachers, homework, exams, rooms, classes and diary entries.
 */
public class Course implements Serializable {
    @ej.c_2("Id")
    private int id;
    @ej.c_2("CourseId")
    private int courseId;
    @ej.c_2("CourseName")
    private String courseName;
    @ej.c_2("CourseCode")
    private String courseCode;
    @ej.c_2("Name")
    private String name;
    @ej.c_2("Caption")
    private String caption;
    @ej.c_2("ShortCaption")
    private String shortCaption;
    @ej.c_2("StartDate")
    private Date startDate;
    @ej.c_2("EndDate")
    private Date endDate;
    @ej.c_2("Committed")
    private boolean committed;
    @ej.c_2("Teachers")
    private List<TeacherRecipient> teachers;
    /**
     * These lists start empty in the short constructors. The full constructor replaces them with
     * whatever is passed, null included. teachers has no default and stays null unless passed.
     */
    @ej.c_2("Homework")
    private List<Homework> homework = new ArrayList<>();
    @ej.c_2("Exams")
    private List<Exam> exams = new ArrayList<>();
    @ej.c_2("Rooms")
    private List<Room> rooms = new ArrayList<>();
    @ej.c_2("Students")
    private List<SchoolClass> students = new ArrayList<>();
    @ej.c_2("Diary")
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
     * Only id is set. Strings, dates and teachers stay null, and courseId is 0.
     */
    public Course(int id) {
        this.id = id;
    }


    /**
     * courseName and name get the same value, so either getter returns it. caption stays null.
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
     * name stays null here, unlike the two-argument constructor.
     */
    public Course(String caption, String courseName, int courseId) {
        this.caption = caption;
        this.courseName = courseName;
        this.courseId = courseId;
    }

    @Override
    public String toString() {
        // Returns null for courses built without a course name, such as by Course(int).
        return getCourseName();
    }

    /**
     * Returns the same list as getHomework.
     */
    public List<Homework> getHomeworkItems() {
        return homework;
    }
}

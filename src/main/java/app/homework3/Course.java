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
import app.model2.Teacher;
import ej.c_2;

public class Course implements Serializable {

    @c_2("Homework")
    private List<Homework> homework = new ArrayList<>();

    @c_2("Exams")
    private List<Exam> exams = new ArrayList<>();

    @c_2("Rooms")
    private List<Room> rooms = new ArrayList<>();

    @c_2("Students")
    private List<Student> students = new ArrayList<>();

    @c_2("Id")
    private int id;

    @c_2("CourseId")
    private int courseId;

    @c_2("CourseName")
    private String courseName;

    @c_2("CourseCode")
    private String courseCode;

    @c_2("Name")
    private String name;

    @c_2("Caption")
    private String caption;

    @c_2("ShortCaption")
    private String shortCaption;

    @c_2("StartDate")
    private Date startDate;

    @c_2("EndDate")
    private Date endDate;

    @c_2("Committed")
    private boolean committed;

    @c_2("Teachers")
    private List<Teacher> teachers;

    @c_2("Diary")
    private List<DiaryEntry> diary = new ArrayList<>();

    public Course(int id, int courseId, String courseName, String courseCode, String name, String caption, Date startDate, Date endDate, boolean committed, List<Teacher> teachers, List<Homework> homework, List<Exam> exams, List<Room> rooms, List<Student> students, List<DiaryEntry> diary) {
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

    public app.model2.Course toInfo() {
        List<SchoolClass> studentInfos = new ArrayList<>();
        if (students != null) {
            for (Student student : students) {
                studentInfos.add(student.toStudentInfo());
            }
        }
        return new app.model2.Course(id, courseId, courseName, courseCode, name, caption, shortCaption, startDate, endDate, committed, teachers, homework, exams, rooms, studentInfos, diary);
    }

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

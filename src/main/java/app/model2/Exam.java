/*
 * Holds one exam entry: row and exam identifiers, the owning course, name, grade, verbal grade,
 * teachers, date and info. Only the course and the teacher list can be replaced after
 * construction, through their setters. The short constructor leaves most fields unset.
 */
package app.model2;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

public class Exam implements Serializable {
    @com.google.gson.annotations.SerializedName("Id")
    private int id;
    @com.google.gson.annotations.SerializedName("ExamId")
    private int examId;
    @com.google.gson.annotations.SerializedName("Course")
    private Course course;
    @com.google.gson.annotations.SerializedName("Name")
    private String name;
    @com.google.gson.annotations.SerializedName("Grade")
    private String grade;
    @com.google.gson.annotations.SerializedName("Teachers")
    private List<TeacherRecipient> teachers;
    @com.google.gson.annotations.SerializedName("Date")
    private Date date;
    @com.google.gson.annotations.SerializedName("Info")
    private String info;
    @com.google.gson.annotations.SerializedName("VerbalGrade")
    private String verbalGrade;

    /**
     * Watch the argument order: verbalGrade comes before teachers here, although it is stored
     * last.
     */
    public Exam(int id, int examId, Course course, String name, String grade, String verbalGrade, List<TeacherRecipient> teachers, Date date, String info) {
        this.id = id;
        this.examId = examId;
        this.course = course;
        this.name = name;
        this.grade = grade;
        this.teachers = teachers;
        this.date = date;
        this.info = info;
        this.verbalGrade = verbalGrade;
    }

    /**
     * Builds a minimal exam with only course and grade; both ids stay 0 and every other reference
     * stays null.
     */
    public Exam(Course course, String grade) {
        this.course = course;
        this.grade = grade;
    }

    public Course getCourse() {
        return course;
    }

    public Date getDate() {
        return date;
    }

    public int getExamId() {
        return examId;
    }

    public String getGrade() {
        return grade;
    }

    public int getId() {
        return id;
    }

    public String getInfo() {
        return info;
    }

    public String getName() {
        return name;
    }

    public List<TeacherRecipient> getTeachers() {
        return teachers;
    }


    /**
     * Null-safe form of the grade: null becomes an empty string, any other value is returned
     * unchanged.
     */
    public String getGradeText() {
        return grade == null ? "" : grade;
    }

    public String getVerbalGrade() {
        return verbalGrade;
    }

    public void setCourse(Course course) {
        this.course = course;
    }

    public void setTeachers(List<TeacherRecipient> teachers) {
        this.teachers = teachers;
    }
}

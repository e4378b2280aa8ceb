package app.model2;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

public class Exam implements Serializable {
    @ej.c_2("Id")
    private int id;
    @ej.c_2("ExamId")
    private int examId;
    @ej.c_2("Course")
    private Course course;
    @ej.c_2("Name")
    private String name;
    @ej.c_2("Grade")
    private String grade;
    @ej.c_2("Teachers")
    private List<TeacherRecipient> teachers;
    @ej.c_2("Date")
    private Date date;
    @ej.c_2("Info")
    private String info;
    @ej.c_2("VerbalGrade")
    private String verbalGrade;

    /**
     * verbalGrade comes before teachers here, unlike the field order, so keep positional arguments
     * in this order.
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
     * Sets only course and grade. Ids are 0, and name, date, info, teachers and verbalGrade stay
     * null.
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


    public String getGradeText() {
        // Never null: a missing grade becomes an empty string.
        return grade == null ? "" : grade;
    }

    public String getVerbalGrade() {
        return verbalGrade;
    }

    /**
     * Replaces the reference. The previous course is not updated.
     */
    public void setCourse(Course course) {
        this.course = course;
    }

    public void setTeachers(List<TeacherRecipient> teachers) {
        this.teachers = teachers;
    }
}

package app.courses;

import ej.c_2;

import java.util.Date;

public class Course {
    @c_2("codename")
    private String codename;

    @c_2("name")
    private String name;

    @c_2("teacherName")
    private String teacherName;

    @c_2("graduate_date")
    private Date graduateDate;

    @c_2("grade")
    private String grade;

    /**
     * Argument order is codename, name, teacher, grade, date, which differs from the field order.
     */
    public Course(String cn, String n, String tn, String g, Date gg) {
        codename = cn;
        name = n;
        grade = g;
        graduateDate = gg;
        teacherName = tn;
    }

    public String getCodename() {
        return codename;
    }

    public Date getGraduateDate() {
        return graduateDate;
    }

    public String getGrade() {
        return grade;
    }

    public String getName() {
        return name;
    }

    public String getTeacherName() {
        return teacherName;
    }

    @Override
    public String toString() {
        // graduateDate must be non-null here, since getTime() is called on it.
        return "Codename: " + codename + ", Name: " + name + ", Teacher name: " + (teacherName == null ? "null" : teacherName) + ", Grade: " + grade + ", GraduateDate: " + graduateDate.getTime();
    }
}

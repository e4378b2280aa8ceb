/*
 * Holds one course record that Gson fills from or writes to JSON using the keys in the
 * SerializedName annotations. Code can set the fields only through the constructor, and reads them
 * back through getters.
 */
package app.courses;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class Course {
    @SerializedName("codename")
    private String codename;

    @SerializedName("name")
    private String name;

    @SerializedName("teacherName")
    private String teacherName;

    @SerializedName("graduate_date")
    private Date graduateDate;

    @SerializedName("grade")
    private String grade;

    public Course(String codename, String name, String teacherName, String grade, Date graduateDate) {
        this.codename = codename;
        this.name = name;
        this.grade = grade;
        this.graduateDate = graduateDate;
        this.teacherName = teacherName;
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
        // graduateDate must be non-null here or this throws NullPointerException. The date is
        // printed as epoch milliseconds, not as a formatted date.
        return "Codename: " + codename + ", Name: " + name + ", Teacher name: " + (teacherName == null ? "null" : teacherName) + ", Grade: " + grade + ", GraduateDate: " + graduateDate.getTime();
    }
}

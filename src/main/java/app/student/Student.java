/*
 * Gson-mapped student record whose annotated fields take the JSON keys named on them. Courses and
 * the school entry are attached later through their setters. schoolName has no setter and keeps
 * its null default unless deserialization sets it.
 */
package app.student;

import java.util.List;

import app.model2.LessonEvent;

import com.google.gson.annotations.SerializedName;

import absence.AbsenceEntry;

public class Student {

    @SerializedName("id")
    private int id;

    @SerializedName("firstname")
    private String firstName;

    @SerializedName("lastname")
    private String lastName;

    @SerializedName("phone")
    private String phone;

    @SerializedName("address")
    private String address;

    @SerializedName("postAddress")
    private String postAddress;

    @SerializedName("eMail")
    private String email;

    @SerializedName("guardians")
    private List<Object> guardians;

    private List<LessonEvent> courses;

    private String schoolName = null;

    private AbsenceEntry school = null;

    public AbsenceEntry getSchool() {
        return school;
    }

    /**
     * Leaves courses and school null until their setters are called.
     */
    public Student(int id, String firstName, String lastName, String phone, String address, String postAddress, String email, List<Object> guardians) {
        this.id = id;
        this.firstName = firstName;
        this.lastName = lastName;
        this.phone = phone;
        this.address = address;
        this.postAddress = postAddress;
        this.email = email;
        this.guardians = guardians;
    }

    /**
     * A null name part appears as the literal text null, so a missing last name yields the first
     * name followed by " null".
     */
    public String getFullName() {
        return firstName + " " + lastName;
    }

    public int getId() {
        return id;
    }

    public List<LessonEvent> getCourses() {
        return courses;
    }

    public String getSchoolName() {
        return schoolName;
    }

    public void setSchool(AbsenceEntry school) {
        this.school = school;
    }

    public void setCourses(List<LessonEvent> courses) {
        this.courses = courses;
    }
}

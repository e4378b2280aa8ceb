package app.student;

import java.util.List;

import app.model2.LessonEvent;

import ej.c_2;

import school.School;

public class Student {

    @c_2("id")
    private int id;

    @c_2("firstname")
    private String firstName;

    @c_2("lastname")
    private String lastName;

    @c_2("phone")
    private String phone;

    @c_2("address")
    private String address;

    @c_2("postAddress")
    private String postAddress;

    @c_2("eMail")
    private String email;

    @c_2("guardians")
    private List<Object> guardians;

    /**
     * courses and school are not set by the constructor. They stay null until their setters are
     * called.
     */
    private List<LessonEvent> courses;

    private String schoolName = null;

    private School school = null;

    public School getSchool() {
        return school;
    }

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
     * A null name part shows as the text "null" in the result.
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

    public void setSchool(School school) {
        this.school = school;
    }

    public void setCourses(List<LessonEvent> courses) {
        this.courses = courses;
    }
}

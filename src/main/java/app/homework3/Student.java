package app.homework3;

import java.io.Serializable;

import app.model2.SchoolClass;
import ej.c_2;

public class Student implements Serializable {

    @c_2("Id")
    private int id;

    @c_2("Name")
    private String name;

    @c_2("Class")
    private int classNumber;

    @c_2("ClassName")
    private String className;

    @c_2("SchoolId")
    private int schoolId;

    public Student(int id, String name, int classNumber, String className, int schoolId) {
        this.id = id;
        this.name = name;
        this.classNumber = classNumber;
        this.className = className;
        this.schoolId = schoolId;
    }

    public SchoolClass toStudentInfo() {
        return new SchoolClass(id, name, classNumber, className, schoolId);
    }
}

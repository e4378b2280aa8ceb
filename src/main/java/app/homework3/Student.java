/*
 * Serializable student parsed from JSON that toStudentInfo copies into an app.model2.SchoolClass,
 * which Course.toInfo does for each of its students.
 */
package app.homework3;

import java.io.Serializable;

import app.model2.SchoolClass;
import com.google.gson.annotations.SerializedName;

public class Student implements Serializable {

    @SerializedName("Id")
    private int id;

    @SerializedName("Name")
    private String name;

    @SerializedName("Class")
    private int classNumber;

    @SerializedName("ClassName")
    private String className;

    @SerializedName("SchoolId")
    private int schoolId;

    public Student(int id, String name, int classNumber, String className, int schoolId) {
        this.id = id;
        this.name = name;
        this.classNumber = classNumber;
        this.className = className;
        this.schoolId = schoolId;
    }

    /**
     * Arguments go in constructor order id, name, classNumber, className, schoolId; since three
     * are ints, a swap among them would still compile.
     */
    public SchoolClass toStudentInfo() {
        return new SchoolClass(id, name, classNumber, className, schoolId);
    }
}

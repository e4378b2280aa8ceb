package app.model2;

import java.io.Serializable;

import ej.c_2;

/**
 * A class record with separate name and className fields. primusId, classId and schoolId are
 * stored but have no getters.
 */
public class SchoolClass implements Serializable {
    @c_2("primusID")
    private int primusId;
    @c_2("Name")
    private String name;
    @c_2("classID")
    private int classId;
    @c_2("className")
    private String className;
    @c_2("schoolID")
    private int schoolId;

    public SchoolClass(int primusId, String name, int classId, String className, int schoolId) {
        this.primusId = primusId;
        this.name = name;
        this.classId = classId;
        this.className = className;
        this.schoolId = schoolId;
    }

    public String getClassName() {
        return className;
    }

    public String getName() {
        return name;
    }
}

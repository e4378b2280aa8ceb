package app.model2;

import java.io.Serializable;

import com.google.gson.annotations.SerializedName;

/**
 * A class record with separate name and className fields. primusId holds the record's "Id" (a
 * student's id in a course list, a class's id in a school's class list); classId and schoolId
 * are stored but have no getters.
 */
public class SchoolClass implements Serializable {
    @SerializedName(value = "primusID", alternate = {"Id"})
    private int primusId;
    @SerializedName("Name")
    private String name;
    @SerializedName("classID")
    private int classId;
    @SerializedName("className")
    private String className;
    @SerializedName("schoolID")
    private int schoolId;

    public SchoolClass(int primusId, String name, int classId, String className, int schoolId) {
        this.primusId = primusId;
        this.name = name;
        this.classId = classId;
        this.className = className;
        this.schoolId = schoolId;
    }

    public int getId() {
        return primusId;
    }

    public String getClassName() {
        return className;
    }

    public String getName() {
        return name;
    }
}

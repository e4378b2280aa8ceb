/*
 * Holds one student's absence data for a day, filled by Gson from the JSON keys named in the
 * annotations or built by hand through the constructor. Only the student id, the observations and
 * the absent flag can be read back; the other fields are only written.
 */
package absence;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import app.model2.LessonEvent;

/**
 * One student's absences on the day: the absence marks of the lessons, the summary, and the
 * student record (the same keys as a class's student list). SchoolClassStudentsViewer gives a
 * student without an entry a placeholder with -1 ids.
 */
public class AbsenceEntry {
    /**
     * Gson leaves a field unset when its key is missing, so getObservations can return null as
     * well as an empty list.
     */
    @SerializedName("Observations")
    private List<LessonEvent> observations;

    @SerializedName("Info")
    private AbsenceInfo info;

    @SerializedName("Id")
    private int studentId;

    @SerializedName("Name")
    private String name;

    @SerializedName("Class")
    private int classId;

    @SerializedName("ClassName")
    private String className;

    @SerializedName("SchoolId")
    private int schoolId;

    /**
     * Read through isAbsent and stored apart from the info's count; nothing here checks the two
     * against each other.
     */
    @SerializedName("Absent")
    private boolean absent;

    public AbsenceEntry(List<LessonEvent> observations, AbsenceInfo info, int studentId, String name, int classId, String className, int schoolId, boolean absent) {
        this.observations = observations;
        this.info = info;
        this.studentId = studentId;
        this.name = name;
        this.classId = classId;
        this.className = className;
        this.schoolId = schoolId;
        this.absent = absent;
    }

    public int getStudentId() {
        return studentId;
    }

    public List<LessonEvent> getObservations() {
        return observations;
    }

    public boolean isAbsent() {
        return absent;
    }
}

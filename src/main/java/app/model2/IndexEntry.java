/*
 * Groups one index section under an id and caption, with a teacher-display flag and three
 * recipient lists: teachers, personnel and classes. The constructor sets everything once, and the
 * getters expose the caption and the three lists as stored.
 */
package app.model2;

import java.util.List;

public class IndexEntry {
    @com.google.gson.annotations.SerializedName("Id")
    private String id;
    @com.google.gson.annotations.SerializedName("Caption")
    private String caption;
    @com.google.gson.annotations.SerializedName("ShowTeachers")
    private boolean showTeachers;
    @com.google.gson.annotations.SerializedName("TeacherRecords")
    private List<TeacherRecipient> teacherRecords;
    @com.google.gson.annotations.SerializedName("PersonnelRecords")
    private List<PersonnelRecipient> personnelRecords;
    @com.google.gson.annotations.SerializedName("ClassRecords")
    private List<ClassRecipient> classRecords;

    public IndexEntry(String id, String caption, boolean showTeachers, List<TeacherRecipient> teacherRecords,
                      List<PersonnelRecipient> personnelRecords, List<ClassRecipient> classRecords) {
        this.id = id;
        this.caption = caption;
        this.showTeachers = showTeachers;
        this.teacherRecords = teacherRecords;
        this.personnelRecords = personnelRecords;
        this.classRecords = classRecords;
    }

    public String getCaption() {
        return caption;
    }

    /**
     * Each ClassRecipient is itself a tree parent, so these entries can expand into supervisors
     * and students.
     */
    public List<ClassRecipient> getClassRecords() {
        return classRecords;
    }

    public List<PersonnelRecipient> getPersonnelRecords() {
        return personnelRecords;
    }

    public List<TeacherRecipient> getTeacherRecords() {
        return teacherRecords;
    }
}

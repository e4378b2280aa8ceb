/*
 * Gathers, in one object mapped from JSON, three visibility flags, id and title strings for a
 * guardian, a teacher and a student, lists of guardians, index entries and teachers, a student
 * encryption flag with key and name lists, and a group set. Everything is set once in the
 * constructor and there are no setters. Getters cover part of the fields and hand back the stored
 * lists themselves.
 */
package app.model2;

import java.util.List;

public class GuardianDetails {
    @com.google.gson.annotations.SerializedName("ShowMyGuardian")
    private boolean showMyGuardian;

    @com.google.gson.annotations.SerializedName("ShowAnotherGuardian")
    private boolean showAnotherGuardian;

    @com.google.gson.annotations.SerializedName("MyGuardianID")
    private String myGuardianId;

    @com.google.gson.annotations.SerializedName("MyGuardianTitle")
    private String myGuardianTitle;

    @com.google.gson.annotations.SerializedName("GuardianRecords")
    private List<Guardian> guardianRecords;

    @com.google.gson.annotations.SerializedName("MyTeacherID")
    private String myTeacherId;

    @com.google.gson.annotations.SerializedName("MyTeacherTitle")
    private String myTeacherTitle;

    @com.google.gson.annotations.SerializedName("MyTeacherCaption")
    private String myTeacherCaption;

    @com.google.gson.annotations.SerializedName("IndexRecords")
    private List<IndexEntry> indexRecords;

    @com.google.gson.annotations.SerializedName("MyStudentID")
    private String myStudentId;

    @com.google.gson.annotations.SerializedName("MyStudentTitle")
    private String myStudentTitle;

    @com.google.gson.annotations.SerializedName("ShowMyStudent")
    private boolean showMyStudent;

    @com.google.gson.annotations.SerializedName("myTeachers")
    private List<TeacherRecipient> myTeachers;

    @com.google.gson.annotations.SerializedName("studentEncryption")
    private boolean studentEncryption;

    @com.google.gson.annotations.SerializedName("studentPGPKeys")
    private List<String> studentPgpKeys;

    @com.google.gson.annotations.SerializedName("studentPGPNames")
    private List<String> studentPgpNames;

    @com.google.gson.annotations.SerializedName("groups")
    private GroupSet groups;

    /**
     * The argument order does not follow the field order. The three flags come first (my guardian,
     * another guardian, my student). Next comes the student title before the student id, then
     * guardian id before guardian title. Then come teacher id, title and caption, the record
     * lists, and last the encryption flag, keys, names and groups. Swapping the student id and
     * title arguments still compiles, since both are strings.
     */
    public GuardianDetails(boolean showMyGuardian, boolean showAnotherGuardian, boolean showMyStudent, String myStudentTitle, String myStudentId,
                           String myGuardianId, String myGuardianTitle, List<Guardian> guardianRecords, String myTeacherId, String myTeacherTitle, String myTeacherCaption, List<IndexEntry> indexRecords, List<TeacherRecipient> myTeachers, boolean studentEncryption, List<String> studentPgpKeys, List<String> studentPgpNames, GroupSet groups) {
        this.showMyGuardian = showMyGuardian;
        this.showAnotherGuardian = showAnotherGuardian;
        this.myGuardianId = myGuardianId;
        this.myGuardianTitle = myGuardianTitle;
        this.guardianRecords = guardianRecords;
        this.myTeacherId = myTeacherId;
        this.myTeacherTitle = myTeacherTitle;
        this.myTeacherCaption = myTeacherCaption;
        this.indexRecords = indexRecords;
        this.myStudentId = myStudentId;
        this.myStudentTitle = myStudentTitle;
        this.showMyStudent = showMyStudent;
        this.myTeachers = myTeachers;
        this.studentEncryption = studentEncryption;
        this.studentPgpKeys = studentPgpKeys;
        this.studentPgpNames = studentPgpNames;
        this.groups = groups;
    }

    public GroupSet getGroups() {
        return groups;
    }

    /**
     * Returns the stored list itself, not a copy, so edits made by a caller change this object.
     */
    public List<Guardian> getGuardianRecords() {
        return guardianRecords;
    }

    public List<IndexEntry> getIndexRecords() {
        return indexRecords;
    }

    public String getMyStudentId() {
        return myStudentId;
    }

    public String getMyStudentTitle() {
        return myStudentTitle;
    }

    public List<TeacherRecipient> getMyTeachers() {
        return myTeachers;
    }

    public List<String> getStudentPgpKeys() {
        return studentPgpKeys;
    }

    public List<String> getStudentPgpNames() {
        return studentPgpNames;
    }

    public boolean isShowAnotherGuardian() {
        return showAnotherGuardian;
    }

    public boolean isShowMyGuardian() {
        return showMyGuardian;
    }

    public boolean isStudentEncryption() {
        return studentEncryption;
    }

    public boolean isShowMyStudent() {
        return showMyStudent;
    }
}

package app.model2;

import java.util.List;

/**
 * Flags and records for the guardian, student and teacher views, plus the student's encryption
 * setting and key lists. All lists are stored as given, not copied, and may be null.
 */
public class GuardianDetails {
    @ej.c_2("ShowMyGuardian")
    private boolean showMyGuardian;

    @ej.c_2("ShowAnotherGuardian")
    private boolean showAnotherGuardian;

    @ej.c_2("MyGuardianID")
    private String myGuardianId;

    @ej.c_2("MyGuardianTitle")
    private String myGuardianTitle;

    @ej.c_2("GuardianRecords")
    private List<Guardian> guardianRecords;

    @ej.c_2("MyTeacherID")
    private String myTeacherId;

    @ej.c_2("MyTeacherTitle")
    private String myTeacherTitle;

    @ej.c_2("MyTeacherCaption")
    private String myTeacherCaption;

    @ej.c_2("IndexRecords")
    private List<IndexEntry> indexRecords;

    @ej.c_2("MyStudentID")
    private String myStudentId;

    @ej.c_2("MyStudentTitle")
    private String myStudentTitle;

    @ej.c_2("ShowMyStudent")
    private boolean showMyStudent;

    @ej.c_2("myTeachers")
    private List<TeacherRecipient> myTeachers;

    @ej.c_2("studentEncryption")
    private boolean studentEncryption;

    @ej.c_2("studentPGPKeys")
    private List<String> studentPgpKeys;

    @ej.c_2("studentPGPNames")
    private List<String> studentPgpNames;

    @ej.c_2("groups")
    private GroupSet groups;

    /**
     * The parameter order differs from the field order. showMyStudent, myStudentTitle and
     * myStudentId come right after the two guardian flags, before myGuardianId. The teacher id,
     * title and caption follow guardianRecords. Positional calls that swap adjacent strings
     * compile silently.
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

    /**
     * Returns the stored group set, possibly null.
     */
    public GroupSet getGroups() {
        return groups;
    }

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

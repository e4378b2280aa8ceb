/*
 * Represents a student as a recipient of type r_student, adding a caption, parent and student
 * permission flags and a guardian. Name, caption, type and enabled state come from this class's
 * own fields rather than the base ones.
 */
package app.model2;

import android.content.Context;

import java.util.List;

public class StudentRecipient extends Recipient {
    @com.google.gson.annotations.SerializedName("Caption")
    private String caption;
    @com.google.gson.annotations.SerializedName("StudentTitle")
    private String studentTitle;
    @com.google.gson.annotations.SerializedName("parentAllowed")
    private boolean parentAllowed;
    @com.google.gson.annotations.SerializedName("studentAllowed")
    private boolean studentAllowed;
    @com.google.gson.annotations.SerializedName("guardian")
    private Guardian guardian;

    /**
     * Passes an empty code to the base, so the base caption would be empty; getCaption is
     * overridden to return the caption argument instead.
     */
    public StudentRecipient(String id, boolean studentAllowed, boolean parentAllowed, Guardian guardian, String name, String caption, boolean encryption,
                            List<String> pgpKeys, List<String> pgpNames) {
        super(id,
                "r_student",
                name,
                "",
                null,
                studentAllowed,
                encryption, pgpKeys, pgpNames);
        this.studentAllowed = studentAllowed;
        this.studentTitle = name;
        this.caption = caption;
        this.parentAllowed = parentAllowed;
        this.guardian = guardian;
    }

    @Override
    public String getCaption(Context context) {
        return caption;
    }

    @Override
    public String getName() {
        return studentTitle;
    }

    @Override
    public String getType() {
        return "r_student";
    }

    /**
     * Reads studentAllowed, so setEnabled on the base class does not change what this returns.
     */
    @Override
    public boolean isEnabled() {
        return studentAllowed;
    }

    /**
     * Updates both the base name and studentTitle; getName reads studentTitle, so without the
     * second assignment the old name would still be shown.
     */
    @Override
    public void setName(String name) {
        super.setName(name);
        studentTitle = name;
    }

    public Guardian getGuardian() {
        return guardian;
    }

    public boolean isParentAllowed() {
        return parentAllowed;
    }
}

/*
 * Represents a school class as a recipient that is also a tree parent, whose children are its
 * optional supervisor followed by its student recipients. Its fields are filled from JSON. Its
 * overrides replace the empty base values with class data: name from the class title, caption from
 * the caption field, type r_class, and enabled from classAllowed.
 */
package app.model2;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import tree.TreeParent;

public class ClassRecipient extends Recipient implements TreeParent<Recipient> {
    @com.google.gson.annotations.SerializedName("Caption")
    private String caption;
    @com.google.gson.annotations.SerializedName("ClassTitle")
    private String classTitle;
    @com.google.gson.annotations.SerializedName("supervisor")
    private SupervisorRecipient supervisor;
    @com.google.gson.annotations.SerializedName("classAllowed")
    private boolean classAllowed;
    @com.google.gson.annotations.SerializedName("StudentRecords")
    private List<StudentRecipient> studentRecords;

    /**
     * Passes nulls and false to the base constructor; Gson can use this no-argument constructor
     * and then fill the annotated fields of this class.
     */
    protected ClassRecipient() {
        super(null,
                null,
                null,
                null,
                null,
                false,
                false,
                null,
                null);
    }

    /**
     * Builds a new list on each call, supervisor first when present, then all students in stored
     * order; a class with a supervisor and 25 students yields 26 items. studentRecords must be
     * non-null here.
     */
    @Override
    public List<Recipient> getItems() {
        List<Recipient> recipients = new ArrayList<>();
        if (supervisor != null) {
            recipients.add(supervisor);
        }
        recipients.addAll(studentRecords);
        return recipients;
    }

    /**
     * A class node is never reported active.
     */
    @Override
    public boolean isActive() {
        return false;
    }

    @Override
    public String getCaption(Context context) {
        return caption;
    }

    @Override
    public String getName() {
        return classTitle;
    }

    @Override
    public String getType() {
        return "r_class";
    }

    @Override
    public boolean isClass() {
        return true;
    }

    @Override
    public boolean isEnabled() {
        return classAllowed;
    }

    public String getCaptionText() {
        return caption;
    }

    public List<StudentRecipient> getStudentRecords() {
        return studentRecords;
    }

    public String getClassTitle() {
        return classTitle;
    }

    public boolean isClassAllowed() {
        return classAllowed;
    }
}

/*
 * Represents a class supervisor as a teacher recipient whose permission comes from
 * supervisorAllowed and whose teacher id is parsed from a string id.
 */
package app.model2;

import android.content.Context;

public class SupervisorRecipient extends TeacherRecipient {
    @com.google.gson.annotations.SerializedName("id")
    private String recipientId;
    @com.google.gson.annotations.SerializedName("supervisorAllowed")
    private boolean supervisorAllowed;

    protected SupervisorRecipient() {
        super(0,
                null,
                null,
                false,
                null,
                null);
    }

    // The stored name holds the name followed by the caption in parentheses
    @Override
    public String getCaption(Context context) {
        return super.getName().split("[()]")[1];
    }

    /**
     * With a stored name "Name (AB)", this returns "Name " and getCaption returns "AB".
     */
    @Override
    public String getName() {
        return super.getName().split("[()]")[0];
    }

    /**
     * Always true, so a supervisor counts as a class control whatever the base flag holds.
     */
    @Override
    public boolean isClassControl() {
        return true;
    }


    @Override
    public boolean isEnabled() {
        return supervisorAllowed;
    }

    /**
     * Integer.parseInt on the string id: "17" gives 17, while a null or non-numeric id throws
     * NumberFormatException.
     */
    @Override
    public int getTeacherId() {
        return Integer.parseInt(recipientId);
    }

    @Override
    public boolean isAllowTeacher() {
        return supervisorAllowed;
    }
}

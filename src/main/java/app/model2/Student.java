package app.model2;

import android.content.Context;

import java.util.List;

import ej.c_2;

public class Student extends Recipient {
    @c_2("Caption")
    private String caption;
    @c_2("GuardianRecords")
    private List<Guardian> guardianRecords;

    @c_2("studentAllowed")
    private boolean studentAllowed;
    @c_2("parentAllowed")
    private boolean parentAllowed;

    @c_2("guardiansAllowed")
    private boolean guardiansAllowed;

    @c_2("StudentTitle")
    private String studentTitle;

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
     * Enabled follows studentAllowed alone; parentAllowed and guardiansAllowed are not consulted.
     */
    @Override
    public boolean isEnabled() {
        return studentAllowed;
    }

    /**
     * Keeps studentTitle in step with the parent name, because getName reads studentTitle rather
     * than the parent field.
     */
    @Override
    public void setName(String name) {
        super.setName(name);
        this.studentTitle = name;
    }

    public List<Guardian> getGuardianRecords() {
        return guardianRecords;
    }

    protected Student() {
        super(null, null, null, null, null, false, false, null, null);
    }
}

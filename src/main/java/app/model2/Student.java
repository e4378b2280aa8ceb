/*
 * A student recipient read from JSON with caption, title, guardian records and permission flags.
 * getCaption ignores its Context and returns the raw caption, getName returns the title, and
 * isEnabled follows studentAllowed.
 */
package app.model2;

import android.content.Context;

import java.util.List;

import com.google.gson.annotations.SerializedName;

public class Student extends Recipient {
    @SerializedName("Caption")
    private String caption;
    @SerializedName("GuardianRecords")
    private List<Guardian> guardianRecords;

    @SerializedName("studentAllowed")
    private boolean studentAllowed;
    @SerializedName("parentAllowed")
    private boolean parentAllowed;

    @SerializedName("guardiansAllowed")
    private boolean guardiansAllowed;

    @SerializedName("StudentTitle")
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


    @Override
    public boolean isEnabled() {
        return studentAllowed;
    }

    /**
     * Updates studentTitle as well as Recipient's name, because getName reads studentTitle;
     * calling only the parent would leave getName unchanged.
     */
    @Override
    public void setName(String name) {
        super.setName(name);
        this.studentTitle = name;
    }

    public List<Guardian> getGuardianRecords() {
        return guardianRecords;
    }

    /**
     * Passes null and false for every Recipient argument; the overrides above answer from this
     * class's own fields.
     */
    protected Student() {
        super(null, null, null, null, null, false, false, null, null);
    }
}

/*
 * Gson-mapped marking entry holding a name and its initials, which can only be read through
 * getters.
 */
package app.menu3;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Marking implements Serializable {
    @SerializedName("Name")
    private String Name;

    @SerializedName("Initials")
    private String Initials;

    public Marking() {
    }

    public String getInitials() {
        return Initials;
    }

    public String getName() {
        return Name;
    }
}

/*
 * Holds groups in three lists keyed past, current and futureGroups; only the current list has a
 * getter.
 */
package app.model2;

import java.util.List;

import com.google.gson.annotations.SerializedName;

public class GroupSet {
    @SerializedName("past")
    private List<Group> past;
    @SerializedName("current")
    private List<Group> current;
    @SerializedName("futureGroups")
    private List<Group> futureGroups;

    public List<Group> getCurrent() {
        return current;
    }
}

package app.model2;

import java.util.List;

import ej.c_2;

/**
 * Groups split by time; only current has a getter.
 */
public class GroupSet {
    @c_2("past")
    private List<Group> past;
    @c_2("current")
    private List<Group> current;
    @c_2("futureGroups")
    private List<Group> futureGroups;

    public List<Group> getCurrent() {
        return current;
    }
}

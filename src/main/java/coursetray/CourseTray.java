/*
 * Holds one parsed course tray whose fields are set once in the constructor. It is Serializable,
 * so the whole tray, down to its TrayGroups and TrayItems, can go through Java serialization as
 * long as those are too.
 */
package coursetray;

import java.io.Serializable;
import java.util.List;

/**
 * One course tray page, as CoursePageParser builds it from the tray script's TRAY entry: the
 * tray id, its title and description, and its groups of selectable courses.
 */
public class CourseTray implements Serializable {
    private final String id;
    private final String title;
    private final String description;
    private final List<TrayGroup> groups;

    public CourseTray(String id, String title, String description, List<TrayGroup> groups) {
        this.id = id;
        this.title = title;
        this.description = description;
        this.groups = groups;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Returns the stored list itself, so changes made through it reach this tray.
     */
    public List<TrayGroup> getGroups() {
        return groups;
    }
}

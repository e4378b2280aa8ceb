/*
 * Holds one tray group, read through its name and item getters; like CourseTray, it relies on
 * every TrayItem being Serializable.
 */
package coursetray;

import java.io.Serializable;
import java.util.List;

/**
 * A captioned group of a course tray with its course links. limit is the value of the group's
 * "tray-others" element, "" when it has none.
 */
public class TrayGroup implements Serializable {
    private final String name;
    private final List<TrayItem> items;
    private final String limit;

    public TrayGroup(String name, List<TrayItem> items, String limit) {
        this.name = name;
        this.items = items;
        this.limit = limit;
    }

    public String getName() {
        return name;
    }

    /**
     * Returns the stored list itself, so setSelected on an item from it changes this group's item.
     */
    public List<TrayItem> getItems() {
        return items;
    }
}

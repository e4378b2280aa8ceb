/*
 * An immutable pair of strings, Serializable so it can be put into a Bundle or an Intent; neither
 * value is checked, so either may be null.
 */
package traydetail;

import java.io.Serializable;

/**
 * A name and value pair of a course tray page: a course title and its id from the course list,
 * or a detail row whose value TrayDetailAdapter shows as HTML.
 */
public class TrayDetail implements Serializable {
    private final String name;
    private final String value;

    public TrayDetail(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}

package app.menu.model;

import ej.c_2;

/**
 * Not Serializable; held in Region's list and by LocationPath.
 */
public class Municipality {

    @c_2("Name")
    private String name;
    @c_2("Code")
    private String code;

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }
}

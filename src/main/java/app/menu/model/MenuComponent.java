package app.menu.model;

import java.io.Serializable;

import ej.c_2;

/**
 * Menu component
 */

public class MenuComponent implements Serializable {

    /**
     * The key given to c_2 is "Name", capitalised unlike the field.
     */
    @c_2("Name")
    private String name;

    public String getName() {
        return name;
    }
}

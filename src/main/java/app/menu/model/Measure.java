package app.menu.model;

import java.io.Serializable;

import ej.c_2;

/**
 * Menu item measure
 */

public class Measure implements Serializable {

    /**
     * Only code and value have getters; name is held but not exposed.
     */
    @c_2("Value")
    private double value;
    @c_2("Code")
    private String code;
    @c_2("Name")
    private String name;

    public String getCode() {
        return code;
    }

    public double getValue() {
        return value;
    }
}

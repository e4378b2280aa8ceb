package app.menu.model;

import java.util.List;

import ej.c_2;

public class Region {

    @c_2("Name")
    private String name;
    @c_2("Code")
    private String code;
    /**
     * getMunicipalities returns this list itself, not a copy.
     */
    @c_2("Municipalities")
    private List<Municipality> municipalities;

    public String getCode() {
        return code;
    }

    public List<Municipality> getMunicipalities() {
        return municipalities;
    }

    public String getName() {
        return name;
    }
}

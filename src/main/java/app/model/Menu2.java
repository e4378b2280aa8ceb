package app.model;

import ej.c_2;

import java.io.Serializable;
import java.util.List;

/**
 * A named menu with its days. menuId is stored but has no getter here.
 */
public class Menu2 implements Serializable {
    @c_2("menuName")
    private String menuName;
    @c_2("menuAdditionalName")
    private String menuAdditionalName;
    @c_2("menuId")
    private int menuId;
    @c_2("days")
    private List<Day> days;

    public String getMenuAdditionalName() {
        return menuAdditionalName;
    }

    public List<Day> getDays() {
        return days;
    }

    public String getMenuName() {
        return menuName;
    }
}

package app.model;

import ej.c_2;

import java.io.Serializable;
import java.util.List;

/**
 * A menu type grouping its menus, with id and name kept as received.
 */
public class MenuType implements Serializable {
    @c_2("menuTypeId")
    private int menuTypeId;
    @c_2("menuTypeName")
    private String menuTypeName;
    @c_2("menus")
    private List<Menu2> menus;

    public List<Menu2> getMenus() {
        return menus;
    }

    public int getMenuTypeId() {
        return menuTypeId;
    }

    public String getMenuTypeName() {
        return menuTypeName;
    }
}

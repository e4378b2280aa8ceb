package app.menu3;

import ej.c_2;

import java.io.Serializable;
import java.util.Date;

/**
 * Listed in RestaurantEntry's Menus and attached to a MenuPeriod through setMenu.
 */
public class Menu2 implements Serializable {
    @c_2("Start")
    private Date Start;

    @c_2("End")
    private Date End;

    @c_2("MenuId")
    private String MenuId;

    @c_2("LinkUrl")
    private String LinkUrl;

    public Menu2() {
    }

    public String getMenuId() {
        return MenuId;
    }
}

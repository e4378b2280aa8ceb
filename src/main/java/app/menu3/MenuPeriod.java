package app.menu3;

import ej.c_2;

import java.util.Date;
import java.util.List;

public class MenuPeriod {
    @c_2("Name")
    private String name;

    @c_2("Start")
    private Date Start;

    @c_2("End")
    private Date End;

    @c_2("Selected")
    private boolean Selected;

    @c_2("Days")
    private List<MenuDay> Days;

    /**
     * Unlike the other fields this has no c_2 annotation. It is set only through setMenu and is
     * null before that.
     */
    private Menu2 menu;

    public MenuPeriod() {
    }

    public List<MenuDay> getDays() {
        return Days;
    }

    public Date getEnd() {
        return End;
    }

    public Menu2 getMenu() {
        return menu;
    }

    public Date getStart() {
        return Start;
    }

    public void setMenu(Menu2 menu) {
        this.menu = menu;
    }
}

package app.menu3;

import ej.c_2;

import java.util.Date;
import java.util.List;

public class MenuDay {
    @c_2("DateStr")
    private String DateStr;

    @c_2("IsVisible")
    private boolean IsVisible;

    /**
     * In expressions inside this class the name Date refers to this field, not java.util.Date, so
     * qualify the type there.
     */
    @c_2("Date")
    private Date Date;

    @c_2("Meals")
    private List<Meal> Meals;

    @c_2("WeekDay")
    private String WeekDay;

    public MenuDay() {
    }

    public Date getDate() {
        return Date;
    }

    public List<Meal> getMeals() {
        return Meals;
    }
}

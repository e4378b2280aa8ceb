/*
 * One day of a menu as Gson maps it: a parsed date, a display string, a visibility flag, a weekday
 * name and the meals. Only the date and the meals are exposed.
 */
package app.menu3;

import com.google.gson.annotations.SerializedName;

import java.util.Date;
import java.util.List;

public class MenuDay {
    @SerializedName("DateStr")
    private String DateStr;

    @SerializedName("IsVisible")
    private boolean IsVisible;

    @SerializedName("Date")
    private Date Date;

    @SerializedName("Meals")
    private List<Meal> Meals;

    @SerializedName("WeekDay")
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

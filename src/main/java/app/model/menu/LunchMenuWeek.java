/*
 * Holds one week of lunch menus as Gson fills it from the JSON keys given by the SerializedName
 * annotations. It carries the daily menus, the week number, the diet options to require or
 * exclude, and the next week's start date, which stays text until its getter parses it.
 */
package app.model.menu;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import app.menus.DailyMenu;
import app.menus.DietaryOption;
import com.google.gson.annotations.SerializedName;

public class LunchMenuWeek {
    @SerializedName("LunchMenus")
    private List<DailyMenu> lunchMenus;
    @SerializedName("WeekNumber")
    private int weekNumber;
    @SerializedName("RequireDietFilters")
    private List<DietaryOption> requireDietFilters;
    @SerializedName("ExcludeDietFilters")
    private List<DietaryOption> excludeDietFilters;

    @SerializedName("NextWeekMenuStartDate")
    private String nextWeekMenuStartDate;

    public List<DietaryOption> getExcludeDietFilters() {
        return excludeDietFilters;
    }

    public List<DailyMenu> getLunchMenus() {
        return lunchMenus;
    }

    /**
     * Builds a new formatter on each call and parses yyyy-MM-dd into midnight of that day in the
     * default time zone. No stored date gives null, and text in another shape throws
     * ParseException.
     */
    public Date getNextWeekMenuStartDate() throws ParseException {
        SimpleDateFormat inputDateFormat_utc = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        return nextWeekMenuStartDate != null ? inputDateFormat_utc.parse(nextWeekMenuStartDate) : null;
    }

    public List<DietaryOption> getRequireDietFilters() {
        return requireDietFilters;
    }

    public int getWeekNumber() {
        return weekNumber;
    }
}

package app.model.menu;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import app.menus.DailyMenu;
import app.menus.DietaryOption;
import ej.c_2;

/**
 * One week of lunch menus, with the diet filters to require and to exclude.
 */
public class LunchMenuWeek {
    @c_2("LunchMenus")
    private List<DailyMenu> lunchMenus;
    @c_2("WeekNumber")
    private int weekNumber;
    @c_2("RequireDietFilters")
    private List<DietaryOption> requireDietFilters;
    @c_2("ExcludeDietFilters")
    private List<DietaryOption> excludeDietFilters;

    @c_2("NextWeekMenuStartDate")
    private String nextWeekMenuStartDate;

    public List<DietaryOption> getExcludeDietFilters() {
        return excludeDietFilters;
    }

    public List<DailyMenu> getLunchMenus() {
        return lunchMenus;
    }

    /**
     * Reads a plain yyyy-MM-dd date as midnight in the default time zone. Returns null when the
     * field is absent and throws ParseException for any other format.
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

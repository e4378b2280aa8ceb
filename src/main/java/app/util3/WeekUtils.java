package app.util3;

import java.util.Calendar;
import java.util.Date;

public class WeekUtils {
    /**
     * Time of day is kept from the current moment. Week numbering follows the default locale's
     * calendar rules.
     */
    public static Date getMondayOfWeek(int week) {
        Calendar calendar = Calendar.getInstance();
        // A week number already passed this year is taken to mean next year
        if(week<calendar.get(Calendar.WEEK_OF_YEAR)){
            calendar.add(Calendar.YEAR, 1);
        }
        // For example, with the current week at 40, asking for week 2 gives week 2 of next year.
        calendar.set(Calendar.WEEK_OF_YEAR, week);
        calendar.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
        return calendar.getTime();
    }
}

/*
 * Calendar comparisons in the device's default time zone and locale. isSameDay compares year and
 * day-of-year. isSameWeek moves each date back to the start of its week, using the locale's first
 * weekday, and compares those start dates the same way. A week spanning New Year therefore still
 * matches.
 */
package app.sync;

import java.util.Calendar;
import java.util.Date;

public class DateUtils2 {
    public static boolean isSameDay(Date date1, Date date2) {
        Calendar cal1 = Calendar.getInstance();
        Calendar cal2 = Calendar.getInstance();
        cal1.setTime(date1);
        cal2.setTime(date2);
        boolean sameDay = cal1.get(Calendar.DAY_OF_YEAR) ==
                cal2.get(Calendar.DAY_OF_YEAR);
        boolean sameYear=cal1.get(Calendar.YEAR) ==
                cal2.get(Calendar.YEAR);
        return sameDay && sameYear;
    }

    public static boolean isSameWeek(Date date1, Date date2) {
        Calendar cal1 = Calendar.getInstance();
        cal1.setTime(date1);
        // Days to step back are (DAY_OF_WEEK - first + 7) % 7. With Monday first (2), a Thursday
        // (5) gives 3 and lands on Monday; the +7 keeps Sunday (1) non-negative, since (1-2+7)%7
        // is 6.
        cal1.add(Calendar.DAY_OF_MONTH, -((cal1.get(Calendar.DAY_OF_WEEK) - cal1.getFirstDayOfWeek() + 7) % 7));
        int curYear = cal1.get(Calendar.YEAR);

        int week=cal1.get(Calendar.DAY_OF_YEAR);

        Calendar priorCal=Calendar.getInstance();
        priorCal.setTime(date2);
        priorCal.add(Calendar.DAY_OF_MONTH, -((priorCal.get(Calendar.DAY_OF_WEEK) - priorCal.getFirstDayOfWeek() + 7) % 7));
        int priorYear=priorCal.get(Calendar.YEAR);
        int priorWeek= priorCal.get(Calendar.DAY_OF_YEAR);


        if(curYear==priorYear){
            if (week==priorWeek) return true;
        }
        return false;
    }
}

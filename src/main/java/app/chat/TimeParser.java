/*
 * Turns a count of minutes since midnight into a Date holding only that clock time.
 */
package app.chat;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TimeParser {
    
    /**
     * For example, 135 minutes gives 2 hours and 15 minutes, which is padded to "02:15" and parsed
     * with HH:mm in the default locale.
     */
    public static Date parseMinutesToDate(int minutes) throws ParseException {
        int hours = (int) Math.floor(minutes/60);
        String hrs = String.valueOf(hours);
        if (hours < 10) hrs = "0" + hours;
        int mins = minutes % 60;
        String mns = String.valueOf(mins);
        if (mins < 10) mns = "0" + mins;
        String timeString = hrs + ":" + mns;
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
        return simpleDateFormat.parse(timeString);
    }
    
}

/*
 * Decides how lesson captions are shown and which of today's lessons are still to come. The
 * caption check needs a dot with text on both sides of it. The lesson filter turns the "HH:mm"
 * start and end strings into minutes since midnight through minutesOfDay, keeps lessons that end
 * after the current minute, and sorts that new list by start. prefersShortCaption and
 * filterLessons only forward to shouldUseShortCaption and getRemainingLessons.
 */
package app.chat;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import app.model2.Reservation;

/**
 * Helpers for the lesson lists of the schedule screens and the lesson widget.
 */
public class LessonUtils {

    /**
     * A caption such as "ENA6.3" names a course ("ENA6") and one of its teaching groups (".3");
     * for those the shorter course caption reads better. Captions without a group part are shown
     * as they are.
     */
    public static boolean shouldUseShortCaption(String caption) {
        if (caption == null) {
            return false;
        }
        String trimmed = caption.trim();
        // lastIndexOf finds the dot of the group part even when the course part holds dots of its
        // own, so "A.B.3" also counts.
        int dot = trimmed.lastIndexOf('.');
        // "ENA6.3" has its dot at 4 of length 6, and 4 > 0 and 4 < 5 gives true. "ENA6." (dot
        // last) and ".3" (dot first) give false.
        return dot > 0 && dot < trimmed.length() - 1;
    }

    /**
     * Same rule as shouldUseShortCaption.
     */
    public static boolean prefersShortCaption(String caption) {
        return shouldUseShortCaption(caption);
    }

    /**
     * Today's lessons that have not ended yet, ongoing ones included, ordered by start time. Times
     * are the "HH:mm" strings of the schedule, compared with the current time of day. A lesson
     * whose end time cannot be read is kept. The given list is not changed.
     */
    public static List<Reservation> getRemainingLessons(List<Reservation> lessons) {
        Calendar now = Calendar.getInstance();
        // Minutes since midnight in the device's time zone, on the same scale as minutesOfDay:
        // 14:05 gives 845.
        int nowMinutes = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
        List<Reservation> remaining = new ArrayList<>();
        for (Reservation lesson : lessons) {
            int end = minutesOfDay(lesson.getEnd());
            // An end of -1 (unreadable) keeps the lesson. A lesson ending exactly this minute is
            // dropped: an end of "14:05" gives 845, which is not greater than 845.
            if (end < 0 || end > nowMinutes) {
                remaining.add(lesson);
            }
        }
        Collections.sort(remaining, new Comparator<Reservation>() {
            @Override
            public int compare(Reservation o1, Reservation o2) {
                // Unreadable starts give -1 and sort first. Collections.sort is stable, so lessons
                // with equal starts keep their input order.
                return Integer.compare(minutesOfDay(o1.getStart()), minutesOfDay(o2.getStart()));
            }
        });
        return remaining;
    }

    /**
     * Same as getRemainingLessons.
     */
    public static List<Reservation> filterLessons(ArrayList<Reservation> lessons) {
        return getRemainingLessons(lessons);
    }

    /**
     * "08:15" gives 495; null or anything not "H:mm"/"HH:mm" gives -1.
     */
    private static int minutesOfDay(String time) {
        if (time == null) {
            return -1;
        }
        String[] parts = time.trim().split(":");
        if (parts.length < 2) {
            return -1;
        }
        try {
            // Neither part is range-checked, so "25:99" gives 1599. Parts after the second are
            // ignored, so "08:15:30" gives 495.
            int hours = Integer.parseInt(parts[0]);
            int minutes = Integer.parseInt(parts[1]);
            return hours * 60 + minutes;
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}

/*
 * Holds the school's term ranges and a list of reservation days. It can pick the day that matches
 * the current date, or merge all days into one Schedule carrying every lesson, the terms and a
 * reference date.
 */
package app.model2;

import app.sync.DateUtils2;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SchoolSchedule implements Serializable {
    @com.google.gson.annotations.SerializedName("terms")
    private List<DateRange> terms;
    @com.google.gson.annotations.SerializedName("scheduleDays")
    private List<ReservationDay> scheduleDays;

    public SchoolSchedule(List<ReservationDay> scheduleDays, List<DateRange> terms) {
        this.scheduleDays = scheduleDays;
        this.terms = terms;
    }

    /**
     * Returns the first day for which DateUtils2.isSameDay holds against now. Never returns null:
     * with no match it returns an empty day dated now.
     */
    public ReservationDay getCurrentScheduleDay() {
        for (ReservationDay day : scheduleDays) {
            if (DateUtils2.isSameDay(new Date(), day.getDay())) {
                return day;
            }
        }
        return new ReservationDay(new ArrayList<>(), new Date());
    }

    public List<ReservationDay> getScheduleDays() {
        return scheduleDays;
    }

    public List<DateRange> getTerms() {
        return terms;
    }

    /**
     * Concatenates lessons in day order and takes the first day's date as the reference; with days
     * holding 3 and 2 lessons, the schedule gets 5 lessons dated by the first day. An empty day
     * list yields no lessons and the current date.
     */
    public Schedule buildTimetable() {
        List<Reservation> allLessons = new ArrayList<>();
        Date commonDate = null;
        for (ReservationDay current : scheduleDays) {
            if (commonDate == null) {
                commonDate = current.getDay();
            }
            allLessons.addAll(current.getLessons());
        }


        if (commonDate == null) {
            commonDate = new Date();
        }
        return new Schedule(allLessons, terms, commonDate);
    }
}

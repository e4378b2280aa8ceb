/*
 * Pairs a SchoolSchedule with term dates. Unlike in Schedule, terms here are single Date values
 * rather than DateRange, and both fields are set once and returned by reference.
 */
package app.model2;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import com.google.gson.annotations.SerializedName;

public class ScheduleWithTerms implements Serializable {
    @SerializedName("schedule")
    private SchoolSchedule schedule;
    @SerializedName("terms")
    private List<Date> terms;

    public ScheduleWithTerms(SchoolSchedule schedule, List<Date> terms) {
        this.schedule = schedule;
        this.terms = terms;
    }

    public SchoolSchedule getSchedule() {
        return schedule;
    }

    public List<Date> getTerms() {
        return terms;
    }
}

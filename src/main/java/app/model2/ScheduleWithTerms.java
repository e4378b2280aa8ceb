package app.model2;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import ej.c_2;

/**
 * A school schedule paired with its term dates; both are stored as given and never replaced.
 */
public class ScheduleWithTerms implements Serializable {
    @c_2("schedule")
    private SchoolSchedule schedule;
    @c_2("terms")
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

package app.model2;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import ej.c_2;

/**
 * Reservations and term ranges for one schedule date. After construction, only terms can be
 * replaced, through setTerms.
 */
public class Schedule implements Serializable {
    @c_2("scheduleDate")
    private Date scheduleDate;
    @c_2("reservations")
    private List<Reservation> reservations;

    @c_2("terms")
    private List<DateRange> terms;

    public Schedule(List<Reservation> reservations, List<DateRange> terms, Date scheduleDate) {
        this.terms = terms;
        this.reservations = reservations;
        this.scheduleDate = scheduleDate;
    }

    public List<Reservation> getReservations() {
        return reservations;
    }

    public Date getScheduleDate() {
        return scheduleDate;
    }

    public List<DateRange> getTerms() {
        return terms;
    }

    public void setTerms(List<DateRange> terms) {
        this.terms = terms;
    }
}

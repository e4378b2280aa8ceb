/*
 * Reservations for a schedule date together with term ranges. Only terms can be replaced after
 * construction, through setTerms, and all lists are held by reference.
 */
package app.model2;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import com.google.gson.annotations.SerializedName;

public class Schedule implements Serializable {
    @SerializedName("scheduleDate")
    private Date scheduleDate;
    @SerializedName("reservations")
    private List<Reservation> reservations;

    @SerializedName("terms")
    private List<DateRange> terms;

    /**
     * Arguments arrive as reservations, terms, scheduleDate, which differs from the field
     * declaration order.
     */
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

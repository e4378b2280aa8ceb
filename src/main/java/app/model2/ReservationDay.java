package app.model2;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import com.google.gson.annotations.SerializedName;

/**
 * Reservations for one day. The list is stored and returned by reference and can be swapped
 * through setLessons.
 */
public class ReservationDay implements Serializable {
    @SerializedName("reservationList")
    private List<Reservation> reservationList;
    @SerializedName("day")
    private Date day;

    public ReservationDay(List<Reservation> reservationList, Date day) {
        this.reservationList = reservationList;
        this.day = day;
    }

    public Date getDay() {
        return day;
    }

    public List<Reservation> getLessons() {
        return reservationList;
    }

    public void setLessons(List<Reservation> reservationList) {
        this.reservationList = reservationList;
    }
}

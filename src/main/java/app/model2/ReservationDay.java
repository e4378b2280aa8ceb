package app.model2;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import ej.c_2;

/**
 * Reservations for one day. The list is stored and returned by reference and can be swapped
 * through setReservationList.
 */
public class ReservationDay implements Serializable {
    @c_2("reservationList")
    private List<Reservation> reservationList;
    @c_2("day")
    private Date day;

    public ReservationDay(List<Reservation> reservationList, Date day) {
        this.reservationList = reservationList;
        this.day = day;
    }

    public Date getDay() {
        return day;
    }

    public List<Reservation> getReservationList() {
        return reservationList;
    }

    public void setReservationList(List<Reservation> reservationList) {
        this.reservationList = reservationList;
    }
}

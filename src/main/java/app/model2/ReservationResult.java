/*
 * A reservation result built one of two ways. The first constructor sets an id and term and leaves
 * the list and timestamp null; the second sets the list and timestamp, leaves term null and takes
 * its id from defaultId.
 */
package app.model2;

import java.util.Date;
import java.util.List;

import com.google.gson.annotations.SerializedName;

public class ReservationResult {


    /**
     * Mutable statics shared by all instances.
     */
    public static int defaultType = 1;
    public static int defaultId = 0;

    @SerializedName("reservationList")
    private List<Reservation> reservationList;
    @SerializedName("timeStamp")
    private Date timeStamp;
    private DateRange term;

    private int id;

    public ReservationResult(int id, DateRange term) {
        this.id = id;
        this.term = term;
    }

    /**
     * Reads defaultId at construction time, so later changes to defaultId affect only objects
     * built afterwards.
     */
    public ReservationResult(List<Reservation> reservationList, Date timeStamp){
        this.id = defaultId;
        this.reservationList = reservationList;
        this.timeStamp = timeStamp;
    }

    public DateRange getTerm() {
        return term;
    }

    public List<Reservation> getReservationList() {
        return reservationList;
    }

    public Date getTimeStamp() {
        return timeStamp;
    }

    public int getId() {
        return id;
    }
}

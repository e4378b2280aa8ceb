package app.model2;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Calendar event with no constructor or setters, so fields are read only through getters.
 */
public class CalendarEvent implements Serializable {
    /**
     * Shared static SimpleDateFormat with the pattern day.month.year and 24-hour time. The locale
     * is fixed when the class loads. It must not be used by two threads at once.
     */
    public static SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault());
    @ej.c_2("EventID")
    private int eventId;
    @ej.c_2("MsgID")
    private String msgId;
    @ej.c_2("Start")
    private Date start;
    @ej.c_2("End")
    private Date end;
    @ej.c_2("EnrollStart")
    private Date enrollStart;
    @ej.c_2("EnrollEnd")
    private Date enrollEnd;
    @ej.c_2("CancelDate")
    private Date cancelDate;
    @ej.c_2("PeopleCount")
    private int peopleCount;
    @ej.c_2("Info")
    private String info;
    @ej.c_2("MaxPeople")
    private int maxPeople;
    @ej.c_2("State")
    private String state;
    @ej.c_2("Subject")
    private String subject;
    @ej.c_2("CanDismissEvent")
    private boolean canDismissEvent;
    @ej.c_2("IsDismissed")
    private boolean isDismissed;
    @ej.c_2("StartDayName")
    private String startDayName;
    @ej.c_2("EndDayName")
    private String endDayName;

    public Date getCancelDate() {
        return cancelDate;
    }

    public String getState() {
        return state;
    }

    public Date getEnd() {
        return end;
    }

    public Date getEnrollEnd() {
        return enrollEnd;
    }

    public Date getEnrollStart() {
        return enrollStart;
    }

    public int getEventId() {
        return eventId;
    }

    public String getInfo() {
        return info;
    }

    public int getMaxPeople() {
        return maxPeople;
    }

    public String getMsgId() {
        return msgId;
    }

    public Date getStart() {
        return start;
    }

    /**
     * Returns the IsDismissed field.
     */
    public boolean isDismissed() {
        return isDismissed;
    }
}

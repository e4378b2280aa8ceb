/*
 * Carries one calendar event read from JSON: identifiers, start and end times, an enrolment
 * window, a cancel date, people counts, text fields and dismissal flags. The code shown has no
 * explicit constructor or setter, so values arrive through Gson filling the annotated keys.
 * Getters expose part of the fields read-only.
 */
package app.model2;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class CalendarEvent implements Serializable {
    /**
     * Public and static, so one formatter is shared by every event and every caller; it formats
     * and parses day.month.year followed by 24-hour hours and minutes, using the device's default
     * locale.
     */
    public static SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault());
    @com.google.gson.annotations.SerializedName("EventID")
    private int eventId;
    @com.google.gson.annotations.SerializedName("MsgID")
    private String msgId;
    @com.google.gson.annotations.SerializedName("Start")
    private Date start;
    @com.google.gson.annotations.SerializedName("End")
    private Date end;
    @com.google.gson.annotations.SerializedName("EnrollStart")
    private Date enrollStart;
    @com.google.gson.annotations.SerializedName("EnrollEnd")
    private Date enrollEnd;
    @com.google.gson.annotations.SerializedName("CancelDate")
    private Date cancelDate;
    @com.google.gson.annotations.SerializedName("PeopleCount")
    private int peopleCount;
    @com.google.gson.annotations.SerializedName("Info")
    private String info;
    @com.google.gson.annotations.SerializedName("MaxPeople")
    private int maxPeople;
    @com.google.gson.annotations.SerializedName("State")
    private String state;
    @com.google.gson.annotations.SerializedName("Subject")
    private String subject;
    @com.google.gson.annotations.SerializedName("CanDismissEvent")
    private boolean canDismissEvent;
    @com.google.gson.annotations.SerializedName("IsDismissed")
    private boolean isDismissed;
    @com.google.gson.annotations.SerializedName("StartDayName")
    private String startDayName;
    @com.google.gson.annotations.SerializedName("EndDayName")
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

    public boolean isDismissed() {
        return isDismissed;
    }
}

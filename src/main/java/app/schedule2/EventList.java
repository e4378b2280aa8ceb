/*
 * Serializable Gson model of a calendar event list read from the capitalised keys MustApply and
 * Events; a missing MustApply leaves the flag false.
 */
package app.schedule2;

import java.io.Serializable;
import java.util.List;

import app.model2.CalendarEvent;

import com.google.gson.annotations.SerializedName;

public class EventList implements Serializable {
    @SerializedName("MustApply")
    private boolean mustApply;

    @SerializedName("Events")
    private List<CalendarEvent> events;

    public List<CalendarEvent> getEvents() {
        return events;
    }

    public boolean isMustApply() {
        return mustApply;
    }
}

/*
 * Holds a user's notification choices as a Serializable object whose fields Gson maps to JSON keys
 * of the same names. It has four category switches, a sender-filter flag and the set of sender
 * values. Every field is set through the constructor. Afterwards only the sender set can be
 * replaced, and the flags can only be read.
 */
package app.settings2;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Set;

public class NotificationSettings implements Serializable {
    @SerializedName("exams")
    private boolean exams;
    @SerializedName("observations")
    private boolean observations;
    @SerializedName("announcements")
    private boolean announcements;
    @SerializedName("messages")
    private boolean messages;
    @SerializedName("filterSender")
    private boolean filterSender;
    /**
     * The getter returns this stored set itself, so any changes made through it reach this object.
     */
    @SerializedName("filterSenderValue")
    private Set<String> filterSenderValue;

    public Set<String> getFilterSenderValue() {
        return filterSenderValue;
    }

    public NotificationSettings(boolean exams, boolean observations, boolean announcements, boolean messages, boolean filterSender, Set<String> filterSenderValue) {
        this.exams = exams;
        this.observations = observations;
        this.announcements = announcements;
        this.messages = messages;
        this.filterSender = filterSender;
        this.filterSenderValue = filterSenderValue;
    }

    public boolean isAnnouncements() {
        return announcements;
    }

    public boolean isExams() {
        return exams;
    }

    public boolean isFilterSender() {
        return filterSender;
    }

    public boolean isMessages() {
        return messages;
    }

    public boolean isObservations() {
        return observations;
    }

    public void setFilterSenderValue(Set<String> filterSenderValue) {
        this.filterSenderValue = filterSenderValue;
    }
}

/*
 * Serializable record of a title, a note and a date, set once in the constructor; the date object
 * is stored and returned as given.
 */
package model2;

import java.io.Serializable;
import java.util.Date;

public class DatedEntry implements Serializable {
    private String title;
    private String note;
    private Date date;

    public DatedEntry(String title, String note, Date date) {
        this.title = title;
        this.note = note;
        this.date = date;
    }

    public Date getDate() {
        return date;
    }

    public String getTitle() {
        return title;
    }

    public String getNote() {
        return note;
    }
}

/*
 * Gson-mapped task with a name, a description read from the JSON key "desc", a date, a start and
 * end, and a done flag. Getters exist only for the description, start, end and done.
 */
package alrara.task;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class Assignment {

    @SerializedName("name")
    private String name;

    @SerializedName("desc")
    private String description;

    @SerializedName("date")
    private Date date;

    @SerializedName("start")
    private Date start;

    @SerializedName("end")
    private Date end;

    @SerializedName("done")
    private boolean done;

    public String getDescription() {
        return description;
    }

    public Date getEnd() {
        return end;
    }

    public Date getStart() {
        return start;
    }

    public boolean isDone() {
        return done;
    }
}

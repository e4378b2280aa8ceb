/*
 * Holds a named period with a start and an end date, mapped to and from JSON by Gson under the
 * annotated keys; the constructor sets all three values and the class only reads them afterwards.
 */
package app.model2;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Date;

public class DateRange implements Serializable {

    @SerializedName("Name")
    private String name;
    @SerializedName("StartDate")
    private Date startDate;
    @SerializedName("EndDate")
    private Date endDate;

    public DateRange(String name, Date startDate, Date endDate) {
        this.name = name;
        this.startDate = startDate;
        this.endDate = endDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public String getName() {
        return name;
    }

    public Date getStartDate() {
        return startDate;
    }
}

/*
 * Gson model of a report read from capitalised JSON keys. The report date arrives as an int, so a
 * missing ReportDate leaves it at zero. The current report text is read but has no getter, and
 * every other getter returns null when its key is missing.
 */
package app.schedule2;

import java.util.List;

import app.model2.ChoiceItem;

import com.google.gson.annotations.SerializedName;

public class Report {
    @SerializedName("ReportHeading")
    private String reportHeading;

    @SerializedName("CurrentReportText")
    private String currentReportText;

    @SerializedName("DateMessage")
    private String dateMessage;

    @SerializedName("ReportDate")
    private int reportDate;

    @SerializedName("Excuses")
    private List<ChoiceItem> excuses;

    public String getDateMessage() {
        return dateMessage;
    }

    public List<ChoiceItem> getExcuses() {
        return excuses;
    }

    public int getReportDate() {
        return reportDate;
    }

    public String getReportHeading() {
        return reportHeading;
    }
}

/*
 * Gson model of a term: its number, kept as a string, and the list of date ranges read from the
 * JSON key termGroup.
 */
package app.model2;

import java.util.List;

import com.google.gson.annotations.SerializedName;

public class TermInfo {
    @SerializedName("termGroup")
    private List<DateRange> termGroups;
    @SerializedName("termNumber")
    private String termNumber;

    public TermInfo(List<DateRange> termGroups, String termNumber) {
        this.termGroups = termGroups;
        this.termNumber = termNumber;
    }

    public List<DateRange> getTermGroups() {
        return termGroups;
    }

    public String getTermNumber() {
        return termNumber;
    }
}

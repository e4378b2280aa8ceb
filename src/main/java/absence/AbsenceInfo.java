/*
 * Carries the summary Gson fills from an entry's Info object. It has no getters, so in the code
 * shown its values are only written, by Gson or by the constructor.
 */
package absence;

import com.google.gson.annotations.SerializedName;

/**
 * Summary of a student's absence on the day: the number of absence marks, whether a guardian
 * has reported the absence, the report's text and whether it is excused.
 */
public class AbsenceInfo {
    @SerializedName("Count")
    private int count;

    @SerializedName("Reported")
    private boolean reported;

    @SerializedName("ReportText")
    private String reportText;

    @SerializedName("Excused")
    private boolean excused;

    public AbsenceInfo(int count, boolean reported, String reportText, boolean excused) {
        this.count = count;
        this.reported = reported;
        this.reportText = reportText;
        this.excused = excused;
    }
}

/*
 * Top-level object Gson builds from one day's absence response. Both lists are null when their key
 * is absent, and the getters return the stored lists as they are.
 */
package absence;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The absences of a class on one day: an entry per student and the absence types the entries'
 * marks use.
 */
public class AbsenceRecord {
    @SerializedName("Entries")
    private List<AbsenceEntry> entries;

    @SerializedName("Reasons")
    private List<AbsenceReason> reasons;

    public List<AbsenceEntry> getEntries() {
        return entries;
    }

    public List<AbsenceReason> getReasons() {
        return reasons;
    }
}

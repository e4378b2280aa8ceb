/*
 * Gson-serialisable list of SessionItem entries that also serves as a BackupSource, so the restore
 * reads the same entries the sender put in.
 */
package app.migration;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import app.backup.BackupSource;
import session.SessionItem;

/**
 * The preference files or databases the old device sends in one DataMessage, and that the new
 * device reads back from the message's JSON and restores.
 */
public class DataPayload implements BackupSource {
    @SerializedName("entries")
    private final List<SessionItem> entries;

    public DataPayload(List<SessionItem> entries) {
        // Kept as given, not copied.
        this.entries = entries;
    }

    @Override
    public List<SessionItem> getEntries() {
        return entries;
    }
}

/*
 * Reads and deletes the log files of each owner. The owner key is Base64-encoded into a directory
 * name, and each log id into a file name inside it. getLogs puts the id in the entry's title, and
 * buildExportText turns that title back into the same file path. Every public method is
 * synchronized on the repository, so on one instance a delete never runs during a listing. A
 * missing directory or file reads as no logs or as empty text, not as an error.
 */
package logstore;

import android.content.Context;
import android.util.Base64;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import account2.SchoolAccount;
import app.model2.ChildProfile;
import model2.DatedEntry;

/**
 * Error and debug logs kept for an account and child profile, for the log viewer in developer
 * tools. Each log is a JSON file under filesDir/errorlogs/&lt;owner&gt;/ holding its id, its name
 * (such as "notif_exception", "notif_error" or "notif_debug"), its time and its text. A log is
 * listed as a DatedEntry: title = id, note = name, date = time.
 */
public class ErrorLogRepository {

    private static final String LOGS_DIR = "errorlogs";

    /**
     * Only a path. Nothing here creates the directory, and the methods cope with it being absent.
     */
    private final File baseDir;

    public ErrorLogRepository(Context context) {
        baseDir = new File(context.getFilesDir(), LOGS_DIR);
    }

    /**
     * One stored log.
     */
    private static class LogRecord {
        @SerializedName("id")
        private String id;
        @SerializedName("name")
        private String name;
        @SerializedName("date")
        private long date;
        @SerializedName("text")
        private String text;
    }

    /**
     * Example: account "a", primus id 7 and type 1 give "a_7_1".
     */
    private static String ownerKey(SchoolAccount account, ChildProfile profile) {
        return account.name + "_" + profile.getPrimusId() + "_" + profile.getType();
    }

    /**
     * URL-safe Base64 keeps "/" and ":" of account names and ids out of the file names.
     */
    private static String encode(String value) {
        // NO_WRAP and NO_PADDING keep line breaks and "=" out of the names. The same input always
        // gives the same name, so a path can be rebuilt from the key.
        return Base64.encodeToString(value.getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }

    private File ownerDir(SchoolAccount account, ChildProfile profile) {
        // Each owner gets its own directory, so deleteAll removes one owner's logs and no one
        // else's.
        return new File(baseDir, encode(ownerKey(account, profile)));
    }

    private File logFile(String id, SchoolAccount account, ChildProfile profile) {
        // The id is encoded too, so an id containing "/" still names a single file inside the
        // owner's directory.
        return new File(ownerDir(account, profile), encode(id) + ".json");
    }

    /**
     * Null when the file is missing or does not parse.
     */
    private static LogRecord read(File file) {
        // Skips directories and missing paths, so a stray subdirectory inside an owner's folder is
        // ignored by getLogs.
        if (!file.isFile()) {
            return null;
        }
        try {
            return new Gson().fromJson(FileUtils.readFileToString(file, StandardCharsets.UTF_8), LogRecord.class);
        } catch (Exception e) {
            // Both read errors and JSON errors land here, so one damaged file does not hide the
            // rest of the list.
            e.printStackTrace();
            return null;
        }
    }

    /**
     * In no particular order; the viewer sorts them. Files that do not parse are left out.
     */
    public synchronized List<DatedEntry> getLogs(SchoolAccount account, ChildProfile profile) {
        List<DatedEntry> logs = new ArrayList<>();
        File[] files = ownerDir(account, profile).listFiles();
        // listFiles gives null when the owner directory does not exist. That case yields an empty
        // list.
        if (files == null) {
            return logs;
        }
        for (File file : files) {
            LogRecord record = read(file);
            // A record without an id is left out, because its entry could not be found again by
            // delete or buildExportText.
            if (record != null && record.id != null) {
                // The stored date is taken as milliseconds since the epoch.
                logs.add(new DatedEntry(record.id, record.name, new Date(record.date)));
            }
        }
        return logs;
    }

    public synchronized void delete(String id, SchoolAccount account, ChildProfile profile) {
        // deleteQuietly ignores a file that is already gone and does not throw on failure.
        FileUtils.deleteQuietly(logFile(id, account, profile));
    }

    public synchronized void deleteAll(SchoolAccount account, ChildProfile profile) {
        // Removes the owner's directory together with every log in it.
        FileUtils.deleteQuietly(ownerDir(account, profile));
    }

    /**
     * The stored text of the log, for showing and mailing it; empty when the log is gone.
     */
    public synchronized String buildExportText(DatedEntry log, SchoolAccount account, ChildProfile profile) {
        // The entry's title is the log id, because getLogs set it that way. An entry built with
        // any other title finds no file.
        LogRecord record = read(logFile(log.getTitle(), account, profile));
        if (record == null || record.text == null) {
            return "";
        }
        return record.text;
    }
}

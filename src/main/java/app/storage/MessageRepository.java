/*
 * Stores each owner's message list in SQLite and keeps each message's HTML content in a separate
 * file through AvatarRepository. A write removes a message's content file, content row and message
 * row, then inserts new ones; a read joins the rows back to the file text by message id. All
 * public methods are synchronized and wrap their work in begin() and end(). That pair either opens
 * and releases the database for each call, or uses the handle a background sync already holds. The
 * private helpers use the database field directly, so they only work inside such a call.
 */
package app.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import account2.SchoolAccount;
import app.model2.ChildProfile;
import app.model2.Message3;
import avatar.AvatarRepository;

/**
 * Offline copy of the message list of an account and child profile. Rows are scoped by the owner
 * key, as in the other stores; the HTML content of a message goes to a file of its own.
 *
 * <p>Used from a screen, every call opens the database and lets it go again. A background sync
 * calls open() once, setBackgroundSync(true), runs its calls on that handle and ends with close().
 */
public class MessageRepository {

    private static final String MESSAGES = "messages";
    private static final String CONTENTS = "message_contents";
    private static final String OWNER = "message_owner";
    /** The JSON name of Message3's content, left out of the stored row. */
    private static final String CONTENT_FIELD = "ContentHtml";

    /**
     * Shared process-wide helper; several repositories can hold references to its one database.
     */
    private final MessageDbHelper dbHelper;
    /**
     * Saves, reads and deletes the HTML content files by the name it returns.
     */
    private final AvatarRepository fileStore;
    /**
     * Set by open() and kept after close(); the helpers use it only between begin() and end().
     */
    private SQLiteDatabase database;
    /**
     * True between open() and close(), while this repository holds a reference on the database.
     */
    private boolean held = false;
    private boolean backgroundSync = false;

    public MessageRepository(Context context) {
        dbHelper = MessageDbHelper.getInstance(context);
        fileStore = new AvatarRepository(context);
    }

    /**
     * Takes a reference on the shared database, so it stays open until close() even if another
     * user of the helper closes its own. Calling it again while open does nothing.
     */
    public synchronized void open() {
        // A handle the framework has closed is opened again even if held is still true.
        if (held && database.isOpen()) {
            return;
        }
        database = dbHelper.getWritableDatabase();
        // The reference taken here is released by close().
        database.acquireReference();
        held = true;
    }

    /**
     * Gives back the reference taken by open(). Without an open() first it does nothing.
     */
    public synchronized void close() {
        if (!held) {
            return;
        }
        held = false;
        database.releaseReference();
    }

    /**
     * true: the caller opens and closes the database around its calls. false: each call does it
     * itself.
     */
    public synchronized void setBackgroundSync(boolean backgroundSync) {
        this.backgroundSync = backgroundSync;
    }

    private void begin() {
        // Opens unless a background sync already holds the handle. If background mode is on but
        // nothing is held yet, it opens here, and end() then keeps the handle until the caller's
        // close().
        if (!backgroundSync || !held) {
            open();
        }
    }

    private void end() {
        if (!backgroundSync) {
            close();
        }
    }

    /**
     * Example: account "a", primus id 7 and type 1 give "a_7_1".
     */
    private static String ownerKey(SchoolAccount account, ChildProfile profile) {
        return account.name + "_" + profile.getPrimusId() + "_" + profile.getType();
    }

    /**
     * Dates are written in the pattern the other stores use, so reading does not depend on the
     * device locale.
     */
    private static Gson mapper() {
        // A new Gson is built on each call; reading and writing use the same date pattern.
        return new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
    }

    /**
     * Writes the message's content to a file of its own and names it in message_contents. Returns
     * the file name, or null for a message without content.
     */
    private String insertContent(Message3 message, String owner) throws IOException {
        if (message.getContentHtml() == null) {
            return null;
        }
        // The file is written before any row is inserted, so a failed write leaves no content row.
        String filename = fileStore.saveFile(message.getContentHtml());
        ContentValues content = new ContentValues();
        content.put("message_id", String.valueOf(message.getId()));
        content.put("filename", filename);
        content.put(OWNER, owner);
        database.insert(CONTENTS, null, content);
        return filename;
    }

    /**
     * The message row, without the content.
     */
    private void insertMessageRow(Message3 message, String owner) {
        // The message is serialized by Gson field names; the content field is taken out, because
        // the text is kept in its file.
        JsonObject json = mapper().toJsonTree(message).getAsJsonObject();
        json.remove(CONTENT_FIELD);
        ContentValues values = new ContentValues();
        values.put("message_id", String.valueOf(message.getId()));
        values.put("folder", message.getFolder());
        values.put("status", message.getStatus());
        values.put("message", json.toString());
        values.put(OWNER, owner);
        database.insert(MESSAGES, null, values);
    }

    /**
     * Replaces any stored message with the same id. If the content cannot be written, the message
     * is stored without it.
     */
    private void replaceMessage(Message3 message, String owner) {
        // Removing first means the new rows get new _id values, so the message moves to the end of
        // the saved order.
        removeMessage(owner, String.valueOf(message.getId()));
        try {
            // A failed content write is only logged; the message row is still inserted, without
            // content.
            insertContent(message, owner);
        } catch (IOException e) {
            e.printStackTrace();
        }
        insertMessageRow(message, owner);
    }

    /**
     * Content file names of the owner, by message id; with a message id, only that message's.
     */
    private Map<String, String> contentFiles(String owner, String messageId) {
        String selection = messageId == null ? OWNER + " = ?" : OWNER + " = ? AND message_id = ?";
        String[] args = messageId == null ? new String[]{owner} : new String[]{owner, messageId};
        Cursor cursor = database.query(CONTENTS, null, selection, args, null, null, null);
        Map<String, String> files = new HashMap<>();
        while (cursor.moveToNext()) {
            // One entry per message id; a second content row with the same id overwrites the first
            // in the map.
            files.put(cursor.getString(cursor.getColumnIndex("message_id")), cursor.getString(cursor.getColumnIndex("filename")));
        }
        cursor.close();
        return files;
    }

    private void removeContents(String owner, String messageId) {
        // The files are deleted before their rows, while the rows can still name them.
        for (String filename : contentFiles(owner, messageId).values()) {
            fileStore.deleteFile(filename);
        }
        if (messageId == null) {
            database.delete(CONTENTS, OWNER + " = ?", new String[]{owner});
        } else {
            database.delete(CONTENTS, OWNER + " = ? AND message_id = ?", new String[]{owner, messageId});
        }
    }

    private void removeMessage(String owner, String messageId) {
        removeContents(owner, messageId);
        // The content goes first, because removeContents needs the message id, which the message
        // row shares.
        database.delete(MESSAGES, OWNER + " = ? AND message_id = ?", new String[]{owner, messageId});
    }

    /**
     * In the order they were saved, each with its content if one was stored. A row that no longer
     * parses is skipped.
     */
    public synchronized List<Message3> getMessages(SchoolAccount account, ChildProfile profile) {
        begin();
        String owner = ownerKey(account, profile);
        // All of the owner's file names are read once up front rather than once per row.
        Map<String, String> files = contentFiles(owner, null);
        // Sorted by _id ascending, which is insertion order.
        Cursor cursor = database.query(MESSAGES, null, OWNER + " = ?", new String[]{owner}, null, null, "_id");
        Gson mapper = mapper();
        List<Message3> messages = new ArrayList<>();
        while (cursor.moveToNext()) {
            try {
                Message3 message = mapper.fromJson(cursor.getString(cursor.getColumnIndex("message")), Message3.class);
                String filename = files.get(cursor.getString(cursor.getColumnIndex("message_id")));
                if (filename != null) {
                    // A failed file read throws inside the try, so that message is left out
                    // entirely rather than listed without content.
                    message.setContentHtml(fileStore.readFile(filename));
                }
                messages.add(message);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        cursor.close();
        end();
        return messages;
    }

    /**
     * Replaces what is stored for this owner. The rows change in one transaction; if a content
     * file cannot be written, the previous rows stay and the files written so far are removed.
     */
    public synchronized void saveMessages(List<Message3> messages, SchoolAccount account, ChildProfile profile) throws IOException {
        begin();
        String owner = ownerKey(account, profile);
        List<String> written = new ArrayList<>();
        try {
            // The old file names are read before the transaction so their files can be deleted
            // only after the new rows are committed.
            Map<String, String> previous = contentFiles(owner, null);
            database.beginTransaction();
            try {
                database.delete(CONTENTS, OWNER + " = ?", new String[]{owner});
                database.delete(MESSAGES, OWNER + " = ?", new String[]{owner});
                for (Message3 message : messages) {
                    String filename = insertContent(message, owner);
                    if (filename != null) {
                        written.add(filename);
                    }
                    insertMessageRow(message, owner);
                }
                database.setTransactionSuccessful();
            } finally {
                // Without setTransactionSuccessful, for example when insertContent throws, ending
                // the transaction rolls the deletes and inserts back.
                database.endTransaction();
            }
            // Example: two old messages with files f1 and f2 are replaced by three new ones. f1
            // and f2 are deleted only after the commit, so a failed save still has its old files.
            for (String filename : previous.values()) {
                fileStore.deleteFile(filename);
            }
        } catch (IOException e) {
            // Example: if the second of three new messages fails to write its file, the first
            // message's new file is deleted here, the rollback keeps the old rows, and the
            // exception goes on to the caller.
            for (String filename : written) {
                fileStore.deleteFile(filename);
            }
            throw e;
        } finally {
            end();
        }
    }

    /**
     * Adds one message, as when a deleted one is restored. A stored message with the same id is
     * replaced, so it is never listed twice.
     */
    public synchronized void insertMessage(Message3 message, SchoolAccount account, ChildProfile profile) {
        begin();
        replaceMessage(message, ownerKey(account, profile));
        end();
    }

    /**
     * Replaces the stored message with the same id, for example after it moved to another folder.
     * A message that is not stored stays unstored. The row moves to the end of the saved order.
     */
    public synchronized void updateMessage(Message3 message, SchoolAccount account, ChildProfile profile) {
        begin();
        String owner = ownerKey(account, profile);
        // Counts the rows with this owner and message id; only an existing message is replaced.
        long stored = DatabaseUtils.queryNumEntries(database, MESSAGES, OWNER + " = ? AND message_id = ?",
                new String[]{owner, String.valueOf(message.getId())});
        if (stored > 0) {
            replaceMessage(message, owner);
        }
        end();
    }

    public synchronized void deleteMessage(Message3 message, SchoolAccount account, ChildProfile profile) {
        begin();
        // Removes the content file, the content row and the message row for this id; a message
        // that is not stored changes nothing.
        removeMessage(ownerKey(account, profile), String.valueOf(message.getId()));
        end();
    }

    /**
     * Removes the owner's message rows. The content files go with deleteMessages.
     */
    public synchronized void clearMessages(SchoolAccount account, ChildProfile profile) {
        begin();
        database.delete(MESSAGES, OWNER + " = ?", new String[]{ownerKey(account, profile)});
        end();
    }

    /**
     * Removes the owner's content files and their rows.
     */
    public synchronized void deleteMessages(SchoolAccount account, ChildProfile profile) {
        begin();
        removeContents(ownerKey(account, profile), null);
        end();
    }

    public synchronized int getMessageCount(SchoolAccount account, ChildProfile profile) {
        begin();
        // Counts every stored message of the owner, whatever its folder or status.
        int count = (int) DatabaseUtils.queryNumEntries(database, MESSAGES, OWNER + " = ?", new String[]{ownerKey(account, profile)});
        end();
        return count;
    }

    /**
     * Inbox messages with status 1, the unread mark the message list shows in bold.
     */
    public synchronized int getUnreadCount(SchoolAccount account, ChildProfile profile) {
        begin();
        // The "1" is bound as text; the column's integer affinity makes it compare as the number
        // 1. LIKE with %inbox% matches any folder name containing "inbox", ignoring ASCII case.
        int count = (int) DatabaseUtils.queryNumEntries(database, MESSAGES, OWNER + " = ? AND status = ? AND folder LIKE ?",
                new String[]{ownerKey(account, profile), "1", "%inbox%"});
        end();
        return count;
    }
}

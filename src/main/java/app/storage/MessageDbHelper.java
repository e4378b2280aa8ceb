/*
 * Creates and opens the SQLite file for stored messages and their content file names, through one
 * shared helper instance.
 */
package app.storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * One helper per process, built on the application context so it holds no Activity.
 */
public final class MessageDbHelper extends SQLiteOpenHelper {

    private static MessageDbHelper instance;

    private MessageDbHelper(Context context) {
        // Schema version 1; SQLiteOpenHelper calls onCreate when the file is first opened and
        // onUpgrade only when a higher version is passed here.
        super(context, "wplus_messages.db", null, 1);
    }

    public static MessageDbHelper getInstance(Context context) {
        if (instance == null) {
            // The instance is created on the first call and returned by every later one, whatever
            // context those calls pass.
            instance = new MessageDbHelper(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // A message row holds the message as JSON without its HTML content; the content lives in a
        // file named in message_contents, as news contents do. message_owner holds the owner key
        // of account and child profile.
        db.execSQL("CREATE TABLE messages (_id INTEGER PRIMARY KEY," +
                "message_id TEXT," +
                "folder TEXT," +
                "status INTEGER," +
                "message TEXT," +
                "message_owner TEXT)");
        // Links a message id and owner to the content file name; the HTML itself is never kept in
        // the database.
        db.execSQL("CREATE TABLE message_contents (_id INTEGER PRIMARY KEY," +
                "message_id TEXT," +
                "filename TEXT," +
                "message_owner TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}

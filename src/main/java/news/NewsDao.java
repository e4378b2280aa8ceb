/*
 * Caches news posts in SQLite for one parent account and child, and keeps each post's content body
 * in a separate file. Each row carries an owner key built by ownerKey, and every query and delete
 * filters on it, so rows of different accounts or children are kept apart. Public methods open the
 * database, do their work and call release; replaceNews and insertAll share one open through the
 * openClose flag. Post metadata goes in the news table, while news_contents maps a post id and
 * owner to a filename kept by the AvatarRepository file store.
 */
package news;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import account.AccountRepository;
import account2.SchoolAccount;
import app.model2.ChildProfile;
import app.model2.Post;
import avatar.AvatarRepository;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class NewsDao {

    /**
     * Shared singleton helper for the news database.
     */
    private final NewsDbHelper dbHelper;
    private final AccountRepository repository;
    private final AvatarRepository fileStore;
    /**
     * Opened lazily by openDb and reused while it is still open.
     */
    private SQLiteDatabase database;
    private boolean enabled = true;


    public NewsDao(Context context) {
        dbHelper = NewsDbHelper.getInstance(context);
        repository = AccountRepository.getInstanceWithDao(null, context);
        fileStore = new AvatarRepository(context);
    }


    /**
     * Reuses the current handle when it is open and otherwise asks the helper for a writable
     * database.
     */
    private void openDb() {
        if (!isDbOpen()) {
            database = dbHelper.getWritableDatabase();
        }
    }

    private boolean isDbOpen() {
        return database != null && database.isOpen();
    }

    /**
     * All rows go in one transaction, so an exception during the loop rolls back every row of the
     * batch. openClose false lets a caller that already opened the database run this as one of its
     * own steps.
     */
    private void insertAll(List<Post> posts, SchoolAccount parentAccount, ChildProfile child, boolean openClose) {
        if (openClose) {
            openDb();
        }
        database.beginTransaction();
        try {
            for (Post post : posts) {
                insertNews(post, parentAccount, child);
            }
            // Only reached when no insert threw, so endTransaction commits; otherwise it rolls
            // back.
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
        if (openClose) {
            release();
        }
    }


    private void insertNews(Post post, SchoolAccount parentAccount, ChildProfile child) {
        ContentValues contentValues = new ContentValues();

        contentValues.put("news_id", post.getId());
        contentValues.put("topic", post.getTopic());

        // Missing dates are stored as the literal text "null", which readDate turns back into
        // null.
        if (post.getStartDate() != null) {
            contentValues.put("start_date", dateFormat().format(post.getStartDate()));
        } else {
            contentValues.put("start_date", "null");

        }
        if (post.getEndDate() != null) {
            contentValues.put("end_date", dateFormat().format(post.getEndDate()));
        } else {
            contentValues.put("end_date", "null");
        }

        contentValues.put("description", post.getDescription());
        contentValues.put("creator", post.getCreator());

        if (post.getCreated() != null) {
            contentValues.put("created", dateFormat().format(post.getCreated()));
        } else {
            contentValues.put("created", "null");
        }

        // Ties the row to this account and child for later lookups and deletes.
        contentValues.put("news_owner", ownerKey(parentAccount, child));

        database.insert("news", null, contentValues);
    }


    /**
     * The content body is written to a file first and only its filename is stored. news_id is
     * stored as text to match the String.valueOf lookups elsewhere.
     */
    private void insertContent(Post post, SchoolAccount parentAccount, ChildProfile child) throws IOException {
        String filename = fileStore.saveFile(post.getContent());

        ContentValues contentValues = new ContentValues();


        contentValues.put("filename", filename);
        contentValues.put("news_id", String.valueOf(post.getId()));
        contentValues.put("news_owner", ownerKey(parentAccount, child));

        database.insert("news_contents", null, contentValues);
    }

    private Post readNews(Cursor cursor) {


        int id = readInt(cursor, "news_id");
        String topic = readString(cursor, "topic");
        Date startDate = readDate(cursor, "start_date");
        Date endDate = readDate(cursor, "end_date");

        String description = readString(cursor, "description");
        String creator = readString(cursor, "creator");
        Date created = readDate(cursor, "created");

        return new Post(id, startDate, endDate, topic, description, creator, created, "");
    }

    /**
     * Removes only this owner's news rows; news_contents rows and their files are handled by
     * deleteContents.
     */
    private void deleteNews(boolean openClose, SchoolAccount parentAccount, ChildProfile child) {
        if (openClose) {
            openDb();
        }
        String selection = "news_owner = ?";
        String[] selectionArgs = {ownerKey(parentAccount, child)};
        database.delete("news", selection, selectionArgs);

        if (openClose) {
            release();
        }


    }



    /**
     * Joins the account name, the child's primus id and the child's type with underscores. For
     * example name "acct", id 12 and type 2 give "acct_12_2".
     */
    private String ownerKey(SchoolAccount parentAccount, ChildProfile child) {
        return parentAccount.name + "_" + child.getPrimusId() + "_" + child.getType();
    }

    /**
     * A stored "null" gives null. Text that doesn't match the format prints the stack trace and
     * falls back to the current time.
     */
    private Date readDate(Cursor cursor, String column) {
        try {
            String dateAsString = readString(cursor, column);
            if (dateAsString.equals("null")) {
                return null;
            }
            return dateFormat().parse(dateAsString);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return new Date();
    }

    /**
     * A new formatter on each call. Dates are both written and parsed with this pattern in the
     * default locale, so the two directions must keep the same pattern.
     */
    private SimpleDateFormat dateFormat() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
    }

    /**
     * Columns are looked up by name on each read, so the cursor must include the column; every
     * query here selects all columns.
     */
    private int readInt(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        return cursor.getInt(index);
    }

    private String readString(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        return cursor.getString(index);
    }

    public void release() {
    }

    public void deleteAll(SchoolAccount parentAccount, ChildProfile child) {
        deleteNews(true, parentAccount, child);

    }

    /**
     * One open covers both steps. This owner's old rows are deleted first, outside the insert
     * transaction, so afterwards only the given posts remain for this owner.
     */
    public void replaceNews(List<Post> posts, SchoolAccount parentAccount, ChildProfile child) {
        openDb();
        deleteNews(false, parentAccount, child);
        insertAll(posts, parentAccount, child, false);
        release();
    }


    /**
     * Collects each stored filename of this owner, deletes those files, then removes the owner's
     * rows from news_contents.
     */
    public void deleteContents(SchoolAccount parentAccount, ChildProfile child) {
        openDb();
        String selection = "news_owner = ?";
        String[] selectionArgs = {ownerKey(parentAccount, child)};
        Cursor cursor = database.query("news_contents", null, selection, selectionArgs, null, null, null);
        Map<String, String> contents = new HashMap<>();

        while (cursor.moveToNext()) {
            contents.put(readString(cursor, "news_id"), readString(cursor, "filename"));
        }
        cursor.close();

        // Only the file deletions run inside this transaction; the row delete comes after it.
        database.beginTransaction();


        try {
            for (Map.Entry<String, String> entry : contents.entrySet()) {
                String filename = entry.getValue();
                fileStore.deleteFile(filename);
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }

        // Uses the same owner filter as the query above.
        database.delete("news_contents", selection, selectionArgs);
        release();
    }

    /**
     * Rows come back in whatever order the query yields, since no sort clause is given.
     */
    public List<Post> getNews(SchoolAccount parentAccount, ChildProfile child) {
        String selection = "news_owner = ?";
        String[] selectionArgs = {ownerKey(parentAccount, child)};
        openDb();
        Cursor cursor = database.query("news", null, selection, selectionArgs, null, null,  null);
        List<Post> posts = new ArrayList<>();

        while (cursor.moveToNext()) {
            posts.add(readNews(cursor));
        }

        cursor.close();
        release();

        return posts;
    }

    /**
     * Takes the first matching row's filename and returns that file's content through the file
     * store, or null when no row matches.
     */
    public String getContentFile(Post post, SchoolAccount parentAccount, ChildProfile child) {
        String selection = "news_id = ? AND news_owner = ?";
        String[] selectionArgs = {String.valueOf(post.getId()), ownerKey(parentAccount, child)};
        openDb();
        Cursor cursor = database.query("news_contents", null, selection, selectionArgs, null, null, null);

        String filename = null;

        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            filename = readString(cursor, "filename");
        }

        cursor.close();
        release();

        if (filename != null) {
            return fileStore.readFile(filename);
        } else {
            return null;
        }
    }

    /**
     * True when at least one content row exists for this post id and owner.
     */
    public boolean hasContent(Post post, SchoolAccount parentAccount, ChildProfile child) {
        String selection = "news_id = ? AND news_owner = ?";
        String[] selectionArgs = {String.valueOf(post.getId()), ownerKey(parentAccount, child)};
        openDb();

        Cursor cursor = database.query("news_contents", null, selection, selectionArgs, null, null, null);

        boolean hasContent = cursor.getCount() > 0;

        cursor.close();
        release();
        return hasContent;
    }

    /**
     * True when this owner has at least one cached news row.
     */
    public boolean hasNews(SchoolAccount parentAccount, ChildProfile child) {
        String selection = "news_owner = ?";
        String[] selectionArgs = {ownerKey(parentAccount, child)};
        openDb();

        Cursor cursor = database.query("news", null, selection, selectionArgs, null, null, null);

        boolean hasNews = cursor.getCount() > 0;

        cursor.close();
        release();
        return hasNews;
    }


    /**
     * Adds a new file and row without checking for an existing one; saveOrUpdateContent reuses an
     * existing file instead.
     */
    public void saveContent(Post post, SchoolAccount parentAccount, ChildProfile child) throws IOException {
        openDb();
        insertContent(post, parentAccount, child);
        release();
    }

    public void saveOrUpdateContent(Post post, SchoolAccount parentAccount, ChildProfile child) throws IOException {
        String selection = "news_id = ? AND news_owner = ?";
        String[] selectionArgs = {String.valueOf(post.getId()), ownerKey(parentAccount, child)};
        openDb();

        Cursor cursor = database.query("news_contents", null, selection, selectionArgs, null, null, null);

        String filename = null;

        // An existing row means the file is overwritten in place and the row kept; otherwise a new
        // file and row are created.
        if (cursor.moveToFirst()) {
            filename = readString(cursor, "filename");
        }

        cursor.close();
        release();

        if (filename != null) {
            fileStore.updateFile(filename, post.getContent());
        } else {
            insertContent(post, parentAccount, child);
        }


    }
}

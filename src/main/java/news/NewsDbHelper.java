/*
 * Opens the SQLite database that NewsDao uses and creates its two tables on first open. The news
 * table holds one row per cached post, with dates stored as text. news_contents maps a post id and
 * owner key to the name of the file holding that post's content.
 */
package news;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class NewsDbHelper extends SQLiteOpenHelper {

    private static NewsDbHelper instance = null;

    private NewsDbHelper(Context context) {
        super(context, "wplus_news.db", null, 1);
    }

    /**
     * Keeps one instance built on the application context, so every caller shares it.
     */
    public static NewsDbHelper getInstance(Context context) {
        if (instance == null) {
            instance = new NewsDbHelper(context.getApplicationContext());
        }
        return instance;
    }



    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE news (_id INTEGER PRIMARY KEY," +
                "news_id TEXT," +
                "topic TEXT," +
                "start_date TEXT," +
                "end_date TEXT," +
                "description TEXT," +
                "creator TEXT," +
                "created TEXT," +
                "news_owner TEXT)");


        db.execSQL("CREATE TABLE news_contents (_id INTEGER PRIMARY KEY," +
                "news_owner TEXT," +
                "news_id TEXT," +
                "filename TEXT)");
    }


    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}

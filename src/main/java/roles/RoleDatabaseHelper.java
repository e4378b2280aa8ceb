/*
 * Creates and upgrades the local SQLite database that holds cached roles and the mapping from role
 * keys to photo filenames, with one shared helper per process.
 */
package roles;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class RoleDatabaseHelper extends SQLiteOpenHelper {
    private static RoleDatabaseHelper instance;

    private RoleDatabaseHelper(Context context) {
        // Schema version 2; a database created at version 1 reaches onUpgrade with oldVersion 1.
        super(context, "wplus_roles.db", null, 2);
    }

    public static RoleDatabaseHelper getInstance(Context context) {
        // The first call fixes the context; contexts passed to later calls are ignored.
        if (instance == null)
            instance = new RoleDatabaseHelper(context.getApplicationContext());
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        database.execSQL("CREATE TABLE roles (_id INTEGER PRIMARY KEY,slug TEXT,name TEXT,type TEXT,primus_id TEXT,form_key TEXT,early_edu_user TEXT,school TEXT,account TEXT,role_id TEXT)");
        database.execSQL("CREATE TABLE role_photos (_id INTEGER PRIMARY KEY,role_id TEXT,filename TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        // Only the 1 to 2 step is handled: cached roles are dropped and recreated with the new
        // schema, while role_photos rows are kept.
        if (oldVersion == 1 && newVersion == 2) {
            database.execSQL("DROP TABLE IF EXISTS roles");
            database.execSQL("CREATE TABLE roles (_id INTEGER PRIMARY KEY,slug TEXT,name TEXT,type TEXT,primus_id TEXT,form_key TEXT,early_edu_user TEXT,school TEXT,account TEXT,role_id TEXT)");
        }
    }
}

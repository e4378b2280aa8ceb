/*
 * Owns the CHILDACCOUNTS.db SQLite file through a single shared SQLiteOpenHelper, so every DAO
 * uses one helper. Version 2 creates the CHILDACCOUNTS table. An upgrade from version 1 drops the
 * old table, discarding its rows, and recreates it with the same schema.
 */
package app.storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public final class ChildAccountDbHelper extends SQLiteOpenHelper {
	private final static int DATABASE_VERSION = 2;
	private final static String DATABASE_NAME = "CHILDACCOUNTS.db";
	private static ChildAccountDbHelper instance = null;

	private ChildAccountDbHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	public static ChildAccountDbHelper getInstance(Context c) {
		// Created on the first call; later calls ignore their Context argument and return the same
		// helper.
		if(instance == null)
			instance = new ChildAccountDbHelper(c.getApplicationContext());
		return instance;
	}

	@Override
	public final void onCreate(SQLiteDatabase db) {
		// account stores the serialized ChildAccount, username the child's username, and owner the
		// owning SchoolAccount name.
		db.execSQL("CREATE TABLE CHILDACCOUNTS (_id INTEGER PRIMARY KEY,account TEXT,username TEXT,owner TEXT)");
		setWriteAheadLoggingEnabled(true);
	}

	@Override
	public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Only the exact 1-to-2 step is handled; any other version pair leaves the schema as it
		// is.
		if (oldVersion == 1 && newVersion == 2) {
			db.execSQL("DROP TABLE CHILDACCOUNTS");
			db.execSQL("CREATE TABLE CHILDACCOUNTS (_id INTEGER PRIMARY KEY,account TEXT,username TEXT,owner TEXT)");
		}
	}
}

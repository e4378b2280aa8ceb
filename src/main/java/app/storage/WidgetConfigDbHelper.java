/*
 * Owns WidgetConfig.db through a single shared SQLiteOpenHelper created with the application
 * context. Version 3 creates WIDGETCONFIG with an autoincrement id and text widget id, params and
 * owner columns. An upgrade from version 2 only adds OWNER, so existing rows keep their params
 * with a null owner, which WidgetConfigDao reads as no entry.
 */
package app.storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public final class WidgetConfigDbHelper extends SQLiteOpenHelper {
	private static final int DATABASE_VERSION = 3;
	private static final String DATABASE_NAME = "WidgetConfig.db";
	private static WidgetConfigDbHelper instance = null;

	private WidgetConfigDbHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	public static WidgetConfigDbHelper getInstance(Context c) {
		if(instance == null) {
			instance = new WidgetConfigDbHelper(c.getApplicationContext());
		}
		return instance;
	}

	@Override
	public final void onCreate(SQLiteDatabase db) {
		db.execSQL("create table WIDGETCONFIG(ID integer primary key autoincrement,WIDGETID text, PARAMS text, OWNER text)");
	}

	@Override
	public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Only the exact 2-to-3 step is handled; other version pairs change nothing.
		if (oldVersion == 2 && newVersion == 3) {
			db.execSQL("ALTER TABLE WIDGETCONFIG ADD COLUMN OWNER TEXT");
		}
	}
}

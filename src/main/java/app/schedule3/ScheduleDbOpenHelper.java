/*
 * Singleton SQLite helper for the schedule database file at version 1; on first open it creates
 * two tables. One table holds terms, with a name and start and end dates; the other holds schedule
 * days, with a day and a serialized reservation list. Both tables store every value as TEXT and
 * tag each row with an owner column, which the mapper and repository use to keep each account and
 * profile's rows apart.
 */
package app.schedule3;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class ScheduleDbOpenHelper extends SQLiteOpenHelper {
	private static ScheduleDbOpenHelper instance;


	private ScheduleDbOpenHelper(Context context) {
		super(context, "wplus_schedule.db", null, 1);
	}

	/**
	 * Wraps the application context, so the singleton does not keep a caller's activity alive.
	 */
	public static ScheduleDbOpenHelper getInstance(Context context) {
		if (instance == null)
			instance = new ScheduleDbOpenHelper(context.getApplicationContext());

		return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + TERMS_TABLE + " (" +
				"_id INTEGER PRIMARY KEY," +
				FIELD_NAME + " TEXT," +
				FIELD_START_DATE + " TEXT," +
				FIELD_END_DATE + " TEXT," +
				FIELD_OWNER + " TEXT)");

		db.execSQL("CREATE TABLE " + DAYS_TABLE + " (" +
				"_id INTEGER PRIMARY KEY," +
				FIELD_RESERVATION_LIST + " TEXT," +
				FIELD_DAY + " TEXT," +
				FIELD_OWNER + " TEXT)");

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {


	}

	static final String TERMS_TABLE = "terms";
	static final String DAYS_TABLE = "schedule_days";
	static final String FIELD_NAME = "name";
	static final String FIELD_START_DATE = "start_date";
	static final String FIELD_END_DATE = "end_date";
	static final String FIELD_DAY = "day";
	static final String FIELD_RESERVATION_LIST = "reservation_list";
	static final String FIELD_OWNER = "owner";

}

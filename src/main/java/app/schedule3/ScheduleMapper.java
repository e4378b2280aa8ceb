/*
 * Converts schedule days and terms to and from rows of the two schedule tables. Dates are written
 * and parsed as "yyyy-MM-dd HH:mm:ss" text in the device locale, and a day's reservations are
 * stored as one Gson JSON string. Every row carries an owner key built from the account and the
 * child profile. The repository uses the value builders for inserts, the key for its WHERE
 * clauses, and the read methods on each cursor row.
 */
package app.schedule3;

import android.content.ContentValues;
import android.database.Cursor;

import com.google.gson.Gson;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import account2.SchoolAccount;

import app.model2.ChildProfile;
import app.model2.Reservation;
import app.model2.ReservationDay;
import app.model2.DateRange;

public class ScheduleMapper {
	public static ContentValues dayValues(ReservationDay scheduleDay, SchoolAccount account, ChildProfile profile) {
		ContentValues contentValues = new ContentValues();
		contentValues.put(ScheduleDbOpenHelper.FIELD_DAY, dateFormat().format(scheduleDay.getDay()));
		// The JSON written here is parsed back in readDay as a List of Reservation, so the two
		// sides must agree on that shape.
		contentValues.put(ScheduleDbOpenHelper.FIELD_RESERVATION_LIST, new Gson().toJson(scheduleDay.getLessons()));
		contentValues.put(ScheduleDbOpenHelper.FIELD_OWNER, ownerKey(account, profile));
		return contentValues;
	}

	public static ContentValues termValues(DateRange scheduleTerm, SchoolAccount account, ChildProfile profile) {
		ContentValues contentValues = new ContentValues();
		contentValues.put(ScheduleDbOpenHelper.FIELD_NAME, scheduleTerm.getName());
		contentValues.put(ScheduleDbOpenHelper.FIELD_START_DATE, dateFormat().format(scheduleTerm.getStartDate()));
		contentValues.put(ScheduleDbOpenHelper.FIELD_END_DATE, dateFormat().format(scheduleTerm.getEndDate()));
		contentValues.put(ScheduleDbOpenHelper.FIELD_OWNER, ownerKey(account, profile));
		return contentValues;
	}

	/**
	 * Joins the account name, primus id and type with underscores, so name "acc", id 12 and type
	 * "child" give "acc_12_child"; changing this format leaves rows stored under the old key
	 * unreachable.
	 */
	public static String ownerKey(SchoolAccount account, ChildProfile profile) {
		String key = account.name + "_" + profile.getPrimusId() + "_" + profile.getType();
		return key;
	}

	public static ReservationDay readDay(Cursor cursor) {
		final Date day = readDate(cursor, ScheduleDbOpenHelper.FIELD_DAY);
		String reservationString = readString(cursor, ScheduleDbOpenHelper.FIELD_RESERVATION_LIST);

		// Malformed JSON makes fromJson return null instead of throwing, so the day can end up
		// with a null reservation list.
		List<Reservation> reservationList = fromJson(reservationString, TypeToken.getParameterized(List.class, Reservation.class).getType());

		return new ReservationDay(reservationList, day);
	}

	public static DateRange readTerm(Cursor cursor) {
		final String name = readString(cursor, ScheduleDbOpenHelper.FIELD_NAME);
		final Date startDate = readDate(cursor, ScheduleDbOpenHelper.FIELD_START_DATE);
		final Date endDate = readDate(cursor, ScheduleDbOpenHelper.FIELD_END_DATE);

		return new DateRange(name, startDate, endDate);
	}

	private static Date readDate(Cursor cursor, String columnName) {
		try {
			final String dateString = readString(cursor, columnName);

			// The literal text "null" reads back as a null date instead of failing to parse.
			if (dateString.equals("null"))
				return null;

			return dateFormat().parse(dateString);
		} catch (ParseException e) {
			e.printStackTrace();
		}

		// A string that fails to parse falls back to the current time, not to null.
		return new Date();
	}

	private static String readString(Cursor cursor, String columnName) {
		// getColumnIndex gives -1 for an unknown column, so every name passed here must be a
		// column created by the helper.
		return cursor.getString(cursor.getColumnIndex(columnName));
	}

	private static SimpleDateFormat dateFormat() {
		// A new formatter on each call, since SimpleDateFormat instances are not thread-safe; the
		// pattern stops at seconds, so stored dates lose their milliseconds.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
	}

	private static <T> T fromJson(String json, Type type) {
		T result = null;
		try {
			result = new Gson().fromJson(json, type);
		} catch (Exception e) {
			// Unparseable data is treated as missing.
		}

		return result;
	}
}

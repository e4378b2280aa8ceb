/*
 * Stores and loads one school schedule, made of reservation days and date-range terms, for each
 * account and child profile. Each private helper takes a flag: true makes the helper open the
 * database itself, and false means the caller has already opened it. This lets load, save and
 * hasSavedData open the database once and then chain several helpers. The database helpers are
 * synchronized on the repository, and every query filters rows by the mapper's owner key. Saving
 * replaces rather than merges, deleting the owner's days and terms before inserting the new ones.
 */
package app.schedule3;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import account2.SchoolAccount;

import app.model2.ChildProfile;
import app.model2.SchoolSchedule;
import app.model2.ReservationDay;
import app.model2.DateRange;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ScheduleRepository {
	/**
	 * Set lazily by openDatabase and reused across calls; it stays null until something opens it,
	 * so a helper called with false needs a caller that has already done so.
	 */
	private SQLiteDatabase database;
	private final ScheduleDbOpenHelper helper;

	public ScheduleRepository(Context context) {
		helper = ScheduleDbOpenHelper.getInstance(context);
	}

	private synchronized void insertDay(boolean meraBroKurva, ReservationDay testDay, SchoolAccount testAccount, ChildProfile testProfile) {
		if (meraBroKurva)
			openDatabase();

		ContentValues values = ScheduleMapper.dayValues(testDay, testAccount, testProfile);
		database.insert(ScheduleDbOpenHelper.DAYS_TABLE, null, values);

		if (meraBroKurva)
			finishOperation();
	}

	private synchronized void insertDays(boolean meraBroKurva, List<ReservationDay> days, SchoolAccount testAccount, ChildProfile testProfile) {
		if (meraBroKurva)
			openDatabase();

		// One transaction around the loop makes all the inserts commit together; if any insert
		// throws, setTransactionSuccessful is skipped and endTransaction rolls every row back.
		database.beginTransaction();
		try {

			for (ReservationDay testDay : days) {
				// Passes false because the database is already open and this transaction is
				// active.
				insertDay(false, testDay, testAccount, testProfile);
			}

			database.setTransactionSuccessful();

		} finally {
			database.endTransaction();
		}
		if (meraBroKurva)
			finishOperation();


	}

	private synchronized void insertTerm(boolean meraBroKurva, DateRange testTerm, SchoolAccount account, ChildProfile profile) {
		if (meraBroKurva)
			openDatabase();

		ContentValues values = ScheduleMapper.termValues(testTerm, account, profile);
		database.insert(ScheduleDbOpenHelper.TERMS_TABLE, null, values);

		if (meraBroKurva)
			finishOperation();
	}

	private synchronized void insertTerms(boolean meraBroKurva, List<DateRange> terms, SchoolAccount testAccount, ChildProfile testProfile) {
		if (meraBroKurva)
			openDatabase();


		database.beginTransaction();
		try {

			for (DateRange testTerm : terms) {
				// Terms missing either date are dropped, which keeps a null date away from
				// termValues, which formats both dates, and from compareTerms.
				if (testTerm.getEndDate() != null && testTerm.getStartDate() != null) {
					insertTerm(false, testTerm, testAccount, testProfile);
				}
			}

			database.setTransactionSuccessful();

		} finally {
			database.endTransaction();
		}
		if (meraBroKurva)
			finishOperation();

	}

	/**
	 * Empty, so the database opened by openDatabase stays open and is reused by the next call.
	 */
	private void finishOperation() {

	}

	/**
	 * Only deletes: the owner's days and terms are both removed and nothing is inserted, so
	 * hasSavedData returns false for that owner afterwards.
	 */
	private synchronized void replaceAll(boolean meraBroKurva, SchoolAccount account, ChildProfile profile) {
		if (meraBroKurva)
			openDatabase();

		deleteDays(false, account, profile);
		deleteTerms(false, account, profile);

		if (meraBroKurva)
			finishOperation();

	}

	private synchronized void deleteDays(boolean meraBroKurva, SchoolAccount account, ChildProfile profile) {
		if (meraBroKurva)
			openDatabase();

		String owner = ScheduleMapper.ownerKey(account, profile);
		String[] params = new String[]{owner};
		// The owner is bound as a parameter, so only rows for this account and profile are
		// removed.
		database.delete(ScheduleDbOpenHelper.DAYS_TABLE, ScheduleDbOpenHelper.FIELD_OWNER + " = ?", params);

		if (meraBroKurva)
			finishOperation();
	}

	private synchronized void deleteTerms(boolean meraBroKurva, SchoolAccount account, ChildProfile profile) {
		if (meraBroKurva)
			openDatabase();

		String owner = ScheduleMapper.ownerKey(account, profile);
		String[] params = new String[]{owner};
		database.delete(ScheduleDbOpenHelper.TERMS_TABLE, ScheduleDbOpenHelper.FIELD_OWNER + " = ?", params);

		if (meraBroKurva)
			finishOperation();
	}

	private synchronized List<ReservationDay> loadDays(boolean meQueBaseIdeia, SchoolAccount testAccount, ChildProfile testProfile) {
		final String key = ScheduleMapper.ownerKey(testAccount, testProfile);
		final String[] selectionArgs = new String[]{key};
		if (meQueBaseIdeia)
			openDatabase();

		// A null column list selects every column, including the day and reservation list that
		// readDay reads.
		final Cursor cursor = database.query(ScheduleDbOpenHelper.DAYS_TABLE, null, ScheduleDbOpenHelper.FIELD_OWNER + " = ?", selectionArgs, null, null, null);
		final List<ReservationDay> days = new ArrayList<>();

		while (cursor.moveToNext()) {
			days.add(ScheduleMapper.readDay(cursor));
		}

		cursor.close();

		// Without ORDER BY the query returns rows in no guaranteed order, so the days are sorted
		// ascending by date here.
		Collections.sort(days, (scheduleDay, scheduleDay2) -> compareDays(scheduleDay, scheduleDay2));

		if (meQueBaseIdeia)
			finishOperation();

		return days;
	}


	private synchronized List<DateRange> loadTerms(boolean manageConnection, SchoolAccount testAccount, ChildProfile testProfile) {
		final String key = ScheduleMapper.ownerKey(testAccount, testProfile);
		final String[] selectionArgs = new String[]{key};
		if (manageConnection)
			openDatabase();

		final Cursor cursor = database.query(ScheduleDbOpenHelper.TERMS_TABLE, null, ScheduleDbOpenHelper.FIELD_OWNER + " = ?", selectionArgs, null, null, null);
		final List<DateRange> terms = new ArrayList<>();

		while (cursor.moveToNext()) {
			terms.add(ScheduleMapper.readTerm(cursor));
		}

		cursor.close();

		// Ordered by start date, with ties broken by end date through compareTerms.
		Collections.sort(terms, (scheduleTerm, scheduleTerm2) -> compareTerms(scheduleTerm, scheduleTerm2));

		if (manageConnection)
			finishOperation();

		return terms;
	}

	private static int compareDays(ReservationDay scheduleDay, ReservationDay scheduleDay2) {
		return scheduleDay.getDay().compareTo(scheduleDay2.getDay());
	}

	private static int compareTerms(DateRange scheduleTerm, DateRange scheduleTerm2) {
		// For two terms that start at the same moment, the one that ends earlier sorts first;
		// otherwise the start dates alone decide.
		int byStart = scheduleTerm.getStartDate().compareTo(scheduleTerm2.getStartDate());
		return byStart != 0 ? byStart : scheduleTerm.getEndDate().compareTo(scheduleTerm2.getEndDate());
	}

	private void openDatabase() {
		// Reopens the database if the cached one was closed elsewhere, and otherwise keeps the
		// same instance; the first getWritableDatabase call also runs the helper's onCreate.
		if (database == null || !database.isOpen()) {
			database = helper.getWritableDatabase();
		}
	}

	private synchronized boolean hasDays(boolean meQueBaseIdeia, SchoolAccount testAccount, ChildProfile testProfile) {
		final String key = ScheduleMapper.ownerKey(testAccount, testProfile);
		final String[] selectionArgs = new String[]{key};
		if (meQueBaseIdeia)
			openDatabase();

		final Cursor cursor = database.query(ScheduleDbOpenHelper.DAYS_TABLE, null, ScheduleDbOpenHelper.FIELD_OWNER + " = ?", selectionArgs, null, null, null);
		// Only whether any row matches the owner matters here, not the rows themselves.
		boolean hasDays = cursor.getCount() > 0;

		cursor.close();
		if (meQueBaseIdeia)
			finishOperation();

		return hasDays;
	}

	private synchronized boolean hasTerms(boolean manageConnection, SchoolAccount testAccount, ChildProfile testProfile) {
		final String key = ScheduleMapper.ownerKey(testAccount, testProfile);
		final String[] selectionArgs = new String[]{key};
		if (manageConnection)
			openDatabase();

		final Cursor cursor = database.query(ScheduleDbOpenHelper.TERMS_TABLE, null, ScheduleDbOpenHelper.FIELD_OWNER + " = ?", selectionArgs, null, null, null);
		boolean hasTerms = cursor.getCount() > 0;

		cursor.close();
		if (manageConnection)
			finishOperation();

		return hasTerms;
	}

	/**
	 * Not synchronized itself, but replaceAll takes the lock and opens the database.
	 */
	public void replaceSchedule(SchoolAccount account, ChildProfile profile) {
		replaceAll(true, account, profile);
	}

	public synchronized SchoolSchedule load(SchoolAccount account, ChildProfile profile) {
		// Opens the database once here, so both loaders run with false and share the connection.
		openDatabase();

		List<DateRange> terms = loadTerms(false, account, profile);
		List<ReservationDay> days = loadDays(false, account, profile);

		finishOperation();
		// The constructor takes days first and terms second, the reverse of the load order above.
		return new SchoolSchedule(days, terms);
	}

	/**
	 * The deletes commit on their own, and each insert batch has its own transaction; if
	 * insertTerms fails, the old data is already gone and the new days stay saved without terms.
	 */
	public synchronized void save(SchoolSchedule schedule, SchoolAccount account, ChildProfile profile) {
		openDatabase();

		deleteDays(false, account, profile);
		deleteTerms(false, account, profile);

		insertDays(false, schedule.getScheduleDays(), account, profile);
		insertTerms(false, schedule.getTerms(), account, profile);

		finishOperation();
	}

	public synchronized boolean hasSavedData(SchoolAccount account, ChildProfile profile) {
		openDatabase();

		final boolean hasDays = hasDays(false, account, profile);
		final boolean hasTerms = hasTerms(false, account, profile);
		finishOperation();

		// True if the owner has either days or terms, so a schedule with only terms still counts
		// as saved.
		return hasDays || hasTerms;
	}
}

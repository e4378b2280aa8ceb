/*
 * Persists app widget configuration in the WIDGETCONFIG table: a JSON params string and an owner
 * key per widget id. Writes build the owner key from a SchoolAccount and a ChildProfile. getEntry
 * reverses it, looking up the account and the matching child role through AccountRepository to
 * produce a NewsAction. ensureOpen opens the database handle before every query, and updateWidget
 * replaces a widget by deleting all its rows before inserting.
 */
package app.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import account.AccountRepository;

import account2.SchoolAccount;

import app.model2.ChildProfile;
import app.model2.Role;

import json.JsonObjectWrapper;
import org.json.JSONException;

import actions.NewsAction;

public final class WidgetConfigDao {
	private final WidgetConfigDbHelper dbHelper;
	/**
	 * Columns are addressed by index throughout: 0 row id, 1 widget id, 2 params JSON, 3 owner
	 * key.
	 */
	public final static String[] COLUMNS = {
			"ID",
			"WIDGETID",
			"PARAMS",
			"OWNER"
	};
	/**
	 * Not final, because ensureOpen assigns it on first use and reopens it if it has been closed.
	 */
	private SQLiteDatabase db;
	private final Context context;
	private final AccountRepository accountRepository;

	public WidgetConfigDao(Context c) {
		dbHelper = WidgetConfigDbHelper.getInstance(c);
		context = c;
		accountRepository = AccountRepository.getInstance(c);
	}

	/**
	 * Closes the cursor it is given once parsing succeeds, so callers must not use or close it
	 * afterwards. The cursor must already sit on a row.
	 */
	private JsonObjectWrapper parseParams(Cursor cursor) throws JSONException {
		JsonObjectWrapper params = new JsonObjectWrapper(cursor.getString(cursor.getColumnIndex(COLUMNS[2])));
		cursor.close();
		return params;
	}

	private void ensureOpen() {
		if(db == null || !db.isOpen()) {
			db = dbHelper.getWritableDatabase();
		}
	}

	// The owner key holds the account name, primus id and type, joined by '_'
	private NewsAction cursorToEntry(Cursor cursor) {
		String ownerString = cursor.getString(cursor.getColumnIndex(COLUMNS[3]));
		if(ownerString == null) {
			cursor.close();
			return null;
		}
		// For example "school1_42_1" splits into account name "school1", primus id 42 and type 1.
		// Only the text before the first '_' is used as the account name.
		String [] ownerKeyItems = ownerString.split("_");
		SchoolAccount account = null;
		if(ownerKeyItems.length > 0) {
			account = accountRepository.findByAccountName(ownerKeyItems[0]);
		}
		// The cursor is closed here after the owner string is read, so it is closed on every path,
		// including the early null return.
		cursor.close();

		if(account != null) {
			// Both pieces must parse as integers, or parseInt throws NumberFormatException.
			int primusId = Integer.parseInt(ownerKeyItems[1]);
			int roleType = Integer.parseInt(ownerKeyItems[2]);

			Role role = null;
			// For a valid account, a child must match both primus id and type, or the result is
			// null. For an invalid account the role is ignored and a role-less NewsAction is
			// returned.
			if(accountRepository.isValid(account)) {
				for(Role r : accountRepository.getChildren(account)) {
					if(r.getPrimusId() == primusId && roleType == r.getType()) {
						role = r;
						break;
					}
				}
				return (role != null ? new NewsAction(account, role) : null);
			} else {
				return new NewsAction(account);
			}
		}
		return null;
	}

	public final static String buildOwnerKey(SchoolAccount account, ChildProfile role) {
		return account.name + "_" + role.getPrimusId() + "_" + role.getType();
	}

	public final boolean insertWidget(String params, int appWidgetId, SchoolAccount account, ChildProfile role) {
		ContentValues values = new ContentValues();
		// The widget id is stored as text, matching the WIDGETID column type and the string
		// arguments the queries bind.
		values.put(COLUMNS[1], String.valueOf(appWidgetId));
		values.put(COLUMNS[2], params);
		values.put(COLUMNS[3], buildOwnerKey(account, role));

		ensureOpen();

		String selection = COLUMNS[0] + " = " + db.insert("WIDGETCONFIG", null, values);
		Cursor cursor = db.query("WIDGETCONFIG", COLUMNS, selection, null, null, null, null);
		cursor.close();
		return true;
	}

	public final void deleteByWidgetId(int id) {
		ensureOpen();
		db.delete("WIDGETCONFIG", "WIDGETID = ?", new String[]{String.valueOf(id)});
	}

	public final NewsAction getEntry(int appWidgetId) {
		ensureOpen();

		Cursor cursor =
				db.query(
						"WIDGETCONFIG",
						COLUMNS,
						COLUMNS[1] + "=?",
						new String[]{String.valueOf(appWidgetId)},
						null,
						null,
						null);

		cursor.moveToFirst();
		// An empty result means no widget has this id.
		if (cursor.getCount() == 0) {
			cursor.close();
			return null;
		}

		// If several rows share the widget id, only the first is read. cursorToEntry closes the
		// cursor.
		if (!cursor.isAfterLast()) {
			return cursorToEntry(cursor);
		}

		cursor.close();
		return null;
	}

	public final JsonObjectWrapper getParams(int appWidgetId) throws JSONException {
		ensureOpen();
		Cursor cursor =
				db.query(
						"WIDGETCONFIG",
						COLUMNS,
						COLUMNS[1] + "=?",
						new String[]{String.valueOf(appWidgetId)},
						null,
						null,
						null);
		cursor.moveToFirst();
		if (cursor.getCount() == 0) {
			cursor.close();
			return null;
		}

		if (!cursor.isAfterLast()) {
			// parseParams reads the PARAMS column. Malformed JSON throws JSONException to the
			// caller.
			return parseParams(cursor);
		}

		cursor.close();
		return null;
	}

	public final boolean hasWidget(int appWidgetId) {
		ensureOpen();
		Cursor cursor =
				db.query(
						"WIDGETCONFIG",
						COLUMNS,
						COLUMNS[1] + "=?",
						new String[]{String.valueOf(appWidgetId)},
						null,
						null,
						null);
		cursor.moveToFirst();
		if (cursor.getCount() == 0) {
			cursor.close();
			return false;
		}

		// Any matching row makes this true; the row's contents are not inspected.
		boolean hasWidget = !cursor.isAfterLast();
		cursor.close();
		return hasWidget;
	}

	public final boolean updateWidget(String params, int appWidgetId, SchoolAccount account, ChildProfile role) {
		ensureOpen();

		// Removing every row for the widget id first leaves the widget with just the newly
		// inserted row.
		db.delete("WIDGETCONFIG", "WIDGETID = ?", new String[]{String.valueOf(appWidgetId)});
		return insertWidget(params, appWidgetId, account, role);
	}
}

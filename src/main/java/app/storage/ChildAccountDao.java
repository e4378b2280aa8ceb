/*
 * Stores ChildAccount objects as Gson JSON in the CHILDACCOUNTS table, one row per child, tagged
 * with the child's username and the owning SchoolAccount's name. The constructor opens a writable
 * database from the shared ChildAccountDbHelper and keeps it for the object's lifetime. Reads
 * deserialize the account column. The replace methods delete matching rows, then reinsert through
 * insertAccount.
 */
package app.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import account2.SchoolAccount;

import app.model2.ChildAccount;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

public final class ChildAccountDao {
	private final SQLiteDatabase db;
	private final ChildAccountDbHelper dbHelper;

	public ChildAccountDao(Context context) {
		dbHelper = ChildAccountDbHelper.getInstance(context);
		db = dbHelper.getWritableDatabase();
	}

	private ChildAccount cursorToAccount(Cursor cursor) {
		// Only the JSON column is read; username and owner serve as lookup keys and are not merged
		// back into the object.
		String accountString = cursor.getString(cursor.getColumnIndex("account"));
		Gson mapper = new Gson();
		return mapper.fromJson(accountString, ChildAccount.class);
	}

	public final boolean insertAccount(ChildAccount account, SchoolAccount owner) {
		ContentValues values = new ContentValues();
		Gson mapper = new Gson();
		mapper.toJson(account);
		values.put("account", mapper.toJson(account));
		values.put("username", account.getChildUsername());
		values.put("owner", owner.name);
		db.insert("CHILDACCOUNTS", null, values);
		// The row id returned by insert is not checked, so the result is true in every case.
		return true;
	}

	public final List<ChildAccount> getAccounts(SchoolAccount account) {
		List<ChildAccount> adminaccountList = new ArrayList<>();

		String selection = "owner=?";
		String[] selectionArgs = new String[]{
				account.name
		};
		Cursor cursor = db.query("CHILDACCOUNTS", null, selection, selectionArgs, null, null, null);
		// With zero rows, moveToFirst leaves no current row, hence the count check before the
		// loop.
		cursor.moveToFirst();

		if (cursor.getCount() == 0) {
			cursor.close();
			return adminaccountList;
		}

		while (!cursor.isAfterLast()) {
			ChildAccount adminaccount = cursorToAccount(cursor);
			adminaccountList.add(adminaccount);
			cursor.moveToNext();
		}
		// Make sure to close the cursor
		cursor.close();

		return adminaccountList;
	}

	public final boolean replaceAccount(ChildAccount account, SchoolAccount owner) {
		db.delete("CHILDACCOUNTS", "username = ? AND owner = ?", new String[]{
				account.getChildUsername(), owner.name
		});
		// Rows are matched on both username and owner, so the same child username under another
		// owner is left alone. If nothing matched, this acts as a plain insert.
		return insertAccount(account, owner);
	}

	public final void replaceAllAccounts(List<ChildAccount> accounts, SchoolAccount owner) {
		// Every row for this owner goes first, so the list becomes the owner's full set; an empty
		// list leaves the owner with no rows.
		db.delete("CHILDACCOUNTS", "owner=?", new String[]{
				owner.name
		});
		for (ChildAccount acc: accounts) {
			insertAccount(acc, owner);
		}
	}
}

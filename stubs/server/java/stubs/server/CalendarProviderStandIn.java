package stubs.server;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the phone's calendar provider (authority com.android.calendar), which Robolectric
 * does not have: calendars and events as rows of named columns, kept in memory. It starts with one
 * calendar (_ID 1, "Personal", a local account); events are inserted, listed (optionally by
 * "calendar_id=?") and deleted by id. Register from a test with
 * {@code Robolectric.setupContentProvider(CalendarProviderStandIn.class, "com.android.calendar")}.
 */
public class CalendarProviderStandIn extends ContentProvider {
    public final List<Map<String, Object>> calendars = new ArrayList<>();
    public final List<Map<String, Object>> events = new ArrayList<>();
    private long nextId = 1;

    @Override
    public boolean onCreate() {
        Map<String, Object> personal = new LinkedHashMap<>();
        personal.put("_id", nextId++);
        personal.put("calendar_displayName", "Personal");
        personal.put("ownerAccount", "me@phone.example");
        personal.put("account_name", "me@phone.example");
        personal.put("account_type", "LOCAL");
        calendars.add(personal);
        return true;
    }

    private List<Map<String, Object>> table(Uri uri) {
        return uri.getPathSegments().get(0).equals("calendars") ? calendars : events;
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        List<Map<String, Object>> rows = table(uri);
        List<String> columns = new ArrayList<>();
        if (projection != null) {
            columns.addAll(List.of(projection));
        } else {
            for (Map<String, Object> row : rows) for (String c : row.keySet()) if (!columns.contains(c)) columns.add(c);
            if (columns.isEmpty()) columns.add("_id");
        }
        MatrixCursor cursor = new MatrixCursor(columns.toArray(new String[0]));
        for (Map<String, Object> row : rows) {
            // The selections the app uses: "<column>=?" with one argument.
            if (selection != null && !String.valueOf(row.get(selection.replace("=?", "").trim())).equals(args[0])) continue;
            Object[] values = new Object[columns.size()];
            for (int i = 0; i < values.length; i++) values[i] = row.get(columns.get(i));
            cursor.addRow(values);
        }
        return cursor;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("_id", nextId);
        for (String key : values.keySet()) row.put(key, values.get(key));
        table(uri).add(row);
        return ContentUris.withAppendedId(uri, nextId++);
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] args) {
        // Selection and args are ignored, so only the id ending the URI deletes a row, unlike
        // Android's provider.
        long id = ContentUris.parseId(uri);
        int before = table(uri).size();
        table(uri).removeIf(row -> ((Number) row.get("_id")).longValue() == id);
        return before - table(uri).size();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }

    @Override
    public String getType(Uri uri) { return null; }
}

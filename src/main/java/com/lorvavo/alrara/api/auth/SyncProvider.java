/*
 * Every operation is a stub: onCreate reports success, query, getType and insert return null, and
 * delete and update report zero rows. Anything that calls this provider therefore gets no data
 * back, and nothing is stored.
 */
package com.lorvavo.alrara.api.auth;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

/**
 * The content provider of the sync authority (SyncConfig.packageName). The sync adapter keeps its
 * data in its own databases, so this provider holds nothing; the system needs one for the
 * authority before it runs the adapter.
 */
public class SyncProvider extends ContentProvider {

    @Override
    public boolean onCreate() {
        // Returning true tells the system the provider loaded, which it needs before it starts the
        // sync adapter for this authority.
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}

/*
 * An in-memory SQLite table stands in for the call log. The table is created by onCreate, which
 * runs when install registers a fresh provider. query, update and delete share the where helper to
 * narrow to one row when the URI carries an id. Each change then tells observers of
 * Calls.CONTENT_URI. All four data methods are synchronized on the provider, so callers on
 * different threads take turns on the one database.
 */
package com.sellalor.wificall;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.CallLog.Calls;

import org.robolectric.Robolectric;

/**
 * The phone's call log for tests (Robolectric has none): the calls table in memory, queried, changed and observed
 * through {@link Calls#CONTENT_URI} and its rows as the platform's provider does. {@link #install()} registers it.
 */
public class PhoneCallLog extends ContentProvider {
    /**
     * Created with a null path, so the table lives only in memory and starts empty with each
     * provider instance.
     */
    private SQLiteDatabase db;

    public static void install() {
        ProviderInfo info = new ProviderInfo();
        info.authority = CallLog.AUTHORITY;
        Robolectric.buildContentProvider(PhoneCallLog.class).create(info);
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        // Rows that omit numbertype get 0 and rows that omit presentation get 1.
        db.execSQL("CREATE TABLE calls (_id INTEGER PRIMARY KEY, number TEXT, date INTEGER, duration INTEGER, type INTEGER,"
                + " new INTEGER, is_read INTEGER, name TEXT, numbertype INTEGER DEFAULT 0, numberlabel TEXT, presentation INTEGER DEFAULT 1)");
        return true;
    }

    /**
     * A URI with two or more path segments, such as calls/7, turns selection "type = ?" into
     * "(type = ?) AND _id = 7". The parentheses keep an OR in the selection from escaping the id
     * test. With a plain calls URI the selection passes unchanged, and a null one means every row.
     */
    private static String where(Uri uri, String selection) {
        if (uri.getPathSegments().size() < 2) {
            return selection;
        }
        String id = "_id = " + ContentUris.parseId(uri);
        return selection == null ? id : "(" + selection + ") AND " + id;
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Without the limit parameter, getQueryParameter gives null and the query is unlimited.
        return db.query("calls", projection, where(uri, selection), selectionArgs, null, null, sortOrder,
                uri.getQueryParameter(Calls.LIMIT_PARAM_KEY));
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        // The returned URI is always built on Calls.CONTENT_URI, whatever URI was passed in.
        Uri row = ContentUris.withAppendedId(Calls.CONTENT_URI, db.insert("calls", null, values));
        // Observers are told about the whole calls URI, not the new row's URI, and so are they for
        // update and delete.
        getContext().getContentResolver().notifyChange(Calls.CONTENT_URI, null);
        return row;
    }

    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int rows = db.update("calls", values, where(uri, selection), selectionArgs);
        getContext().getContentResolver().notifyChange(Calls.CONTENT_URI, null);
        return rows;
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        int rows = db.delete("calls", where(uri, selection), selectionArgs);
        getContext().getContentResolver().notifyChange(Calls.CONTENT_URI, null);
        return rows;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}

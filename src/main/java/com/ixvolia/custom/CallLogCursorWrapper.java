/*
 * Wraps a call log query cursor that is limited to the newest row and gives a typed getter for
 * each column. The getters read the cursor's current row, so the caller must move it (for example
 * with moveToFirst) before reading and close it afterwards. Each getter looks its column up by
 * name.
 */
package com.ixvolia.custom;

import android.content.Context;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.net.Uri;
import android.provider.CallLog;

/**
 * A call log cursor with typed getters for the columns the handover call log fix-up reads.
 */
public class CallLogCursorWrapper extends CursorWrapper {

    /**
     * The getters work only for these columns, because getColumnIndexOrThrow throws
     * IllegalArgumentException for any column outside the projection.
     */
    private static final String[] PROJECTION = new String[] {
            CallLog.Calls._ID,
            CallLog.Calls.NUMBER,
            CallLog.Calls.TYPE,
            CallLog.Calls.DURATION,
            CallLog.Calls.CACHED_NAME,
            CallLog.Calls.CACHED_NUMBER_TYPE,
            CallLog.Calls.CACHED_NUMBER_LABEL
    };

    /**
     * Private, so every instance comes from getMostRecentRow and carries this projection.
     */
    private CallLogCursorWrapper(Cursor cursor) {
        super(cursor);
    }

    /**
     * The newest call log row (by date), or null when the call log cannot be queried.
     */
    public static CallLogCursorWrapper getMostRecentRow(Context context) {
        // LIMIT 1 together with the DATE DESC sort yields at most one row, the newest. An empty
        // call log gives a cursor with zero rows, not null.
        Uri uri = CallLog.Calls.CONTENT_URI.buildUpon()
                .appendQueryParameter(CallLog.Calls.LIMIT_PARAM_KEY, "1").build();
        Cursor cursor = context.getContentResolver().query(uri, PROJECTION, null, null,
                CallLog.Calls.DATE + " DESC");
        return cursor == null ? null : new CallLogCursorWrapper(cursor);
    }

    public long getId() {
        return getLong(getColumnIndexOrThrow(CallLog.Calls._ID));
    }

    public String getNumber() {
        return getString(getColumnIndexOrThrow(CallLog.Calls.NUMBER));
    }

    public int getCallType() {
        return getInt(getColumnIndexOrThrow(CallLog.Calls.TYPE));
    }

    /** Duration in seconds. */
    public long getDuration() {
        return getLong(getColumnIndexOrThrow(CallLog.Calls.DURATION));
    }

    public String getCachedName() {
        return getString(getColumnIndexOrThrow(CallLog.Calls.CACHED_NAME));
    }

    public int getCachedNumberType() {
        return getInt(getColumnIndexOrThrow(CallLog.Calls.CACHED_NUMBER_TYPE));
    }

    public String getCachedNumberLabel() {
        return getString(getColumnIndexOrThrow(CallLog.Calls.CACHED_NUMBER_LABEL));
    }
}

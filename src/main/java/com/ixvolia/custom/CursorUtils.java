package com.ixvolia.custom;

import android.database.Cursor;
import android.database.DatabaseUtils;

import com.selnevan.ello.activation.dto.KinLog;

/**
 * Debug helpers for cursors.
 */
public class CursorUtils {

    private CursorUtils() {
    }

    /**
     * Logs the columns of the cursor's current row under the given tag. The position is not moved.
     */
    public static void dumpCursor(String tag, Cursor cursor) {
        KinLog.d(tag, "dumpCursor: position " + cursor.getPosition() + " of " + cursor.getCount() + " "
                + DatabaseUtils.dumpCurrentRowToString(cursor));
    }
}

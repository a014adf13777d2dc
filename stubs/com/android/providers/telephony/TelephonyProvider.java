// Stand-in for the platform's SMS/MMS provider (authorities sms, mms and mms-sms), which a device has and Robolectric
// lacks: messages, MMS parts and addresses, the conversation threads with their canonical addresses, kept in memory.
// A test registers it: Robolectric.buildContentProvider(TelephonyProvider.class).create(TelephonyProvider.AUTHORITIES).
package com.android.providers.telephony;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TelephonyProvider extends ContentProvider {
    public static final String AUTHORITIES = "sms;mms;mms-sms";

    private static final String[] SMS_BOXES = {"", "inbox", "sent", "draft", "outbox", "failed", "queued"};
    private static final String[] MMS_BOXES = {"", "inbox", "sent", "drafts", "outbox", "failed"};

    private SQLiteOpenHelper mHelper;

    @Override
    public boolean onCreate() {
        mHelper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // The tables live in a database with no name, so they exist only while this
                // provider's helper is alive. The platform keeps them in a database file that
                // survives restarts.
                db.execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY, thread_id INTEGER, address TEXT, person INTEGER,"
                        + " date INTEGER, date_sent INTEGER DEFAULT 0, protocol INTEGER, read INTEGER DEFAULT 0,"
                        + " seen INTEGER DEFAULT 0, status INTEGER DEFAULT -1, type INTEGER, reply_path_present INTEGER,"
                        + " subject TEXT, body TEXT, service_center TEXT, locked INTEGER DEFAULT 0, sub_id INTEGER DEFAULT -1,"
                        + " error_code INTEGER DEFAULT 0, creator TEXT)");
                db.execSQL("CREATE TABLE pdu (_id INTEGER PRIMARY KEY, thread_id INTEGER, date INTEGER, date_sent INTEGER DEFAULT 0,"
                        + " msg_box INTEGER, read INTEGER DEFAULT 0, seen INTEGER DEFAULT 0, m_id TEXT, sub TEXT, sub_cs INTEGER,"
                        + " ct_t TEXT, ct_l TEXT, exp INTEGER, m_cls TEXT, m_type INTEGER, v INTEGER, m_size INTEGER, pri INTEGER,"
                        + " rr INTEGER, rpt_a INTEGER, resp_st INTEGER, st INTEGER, tr_id TEXT, retr_st INTEGER, retr_txt TEXT,"
                        + " retr_txt_cs INTEGER, read_status INTEGER, ct_cls INTEGER, resp_txt TEXT, d_tm INTEGER, d_rpt INTEGER,"
                        + " locked INTEGER DEFAULT 0, sub_id INTEGER DEFAULT -1, text_only INTEGER DEFAULT 0, creator TEXT)");
                db.execSQL("CREATE TABLE part (_id INTEGER PRIMARY KEY, mid INTEGER, seq INTEGER DEFAULT 0, ct TEXT, name TEXT,"
                        + " chset INTEGER, cd TEXT, fn TEXT, cid TEXT, cl TEXT, ctt_s INTEGER, ctt_t TEXT, _data TEXT, text TEXT)");
                db.execSQL("CREATE TABLE addr (_id INTEGER PRIMARY KEY, msg_id INTEGER, contact_id INTEGER, address TEXT,"
                        + " type INTEGER, charset INTEGER)");
                db.execSQL("CREATE TABLE threads (_id INTEGER PRIMARY KEY, date INTEGER DEFAULT 0, message_count INTEGER DEFAULT 0,"
                        + " recipient_ids TEXT, snippet TEXT, snippet_cs INTEGER DEFAULT 0, read INTEGER DEFAULT 1,"
                        + " archived INTEGER DEFAULT 0, type INTEGER DEFAULT 0, error INTEGER DEFAULT 0, has_attachment INTEGER DEFAULT 0)");
                db.execSQL("CREATE TABLE canonical_addresses (_id INTEGER PRIMARY KEY, address TEXT)");
                db.execSQL("CREATE TABLE pending_msgs (_id INTEGER PRIMARY KEY, proto_type INTEGER, msg_id INTEGER,"
                        + " msg_type INTEGER, err_type INTEGER, err_code INTEGER, retry_index INTEGER DEFAULT 0,"
                        + " due_time INTEGER, last_try INTEGER, sub_id INTEGER DEFAULT -1)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    /** Where a URI points: the table, the row id (or -1), and the box a message inserted there goes into. */
    private static final class Target {
        String table;
        long id = -1;
        int box;
        String where;
        String[] whereArgs;
    }

    private static Target target(Uri uri) {
        Target t = new Target();
        List<String> seg = uri.getPathSegments();
        String authority = uri.getAuthority();
        String first = seg.isEmpty() ? "" : seg.get(0);
        if ("sms".equals(authority)) {
            t.table = "sms";
            int box = indexOf(SMS_BOXES, first);
            if (box > 0) {
                t.box = box;
                t.where = "type = ?";
                t.whereArgs = new String[] {String.valueOf(box)};
                if (seg.size() > 1) {
                    t.id = Long.parseLong(seg.get(1));
                }
            } else if (isId(first)) {
                t.id = Long.parseLong(first);
            }
        } else if ("mms".equals(authority)) {
            t.table = "pdu";
            int box = indexOf(MMS_BOXES, first);
            if ("part".equals(first)) {
                t.table = "part";
                if (seg.size() > 1) {
                    t.id = Long.parseLong(seg.get(1));
                }
            } else if (box > 0) {
                t.box = box;
                t.where = "msg_box = ?";
                t.whereArgs = new String[] {String.valueOf(box)};
                if (seg.size() > 1) {
                    t.id = Long.parseLong(seg.get(1));
                }
            } else if (isId(first) && seg.size() > 1) {
                t.table = seg.get(1);
                t.where = ("part".equals(t.table) ? "mid" : "msg_id") + " = ?";
                t.whereArgs = new String[] {first};
            } else if (isId(first)) {
                t.id = Long.parseLong(first);
            } else if (!first.isEmpty()) {
                t.table = null;
            }
        } else if ("mms-sms".equals(authority)) {
            if ("conversations".equals(first)) {
                t.table = "threads";
                // A conversation's messages come from the sms table alone here. The platform's
                // mms-sms provider answers conversations/<id> with SMS and MMS rows together.
                if (seg.size() > 1) {
                    t.table = "sms";
                    t.where = "thread_id = ?";
                    t.whereArgs = new String[] {seg.get(1)};
                }
            } else if ("canonical-addresses".equals(first)) {
                t.table = "canonical_addresses";
            } else if ("canonical-address".equals(first)) {
                t.table = "canonical_addresses";
                t.id = Long.parseLong(seg.get(1));
            } else if ("pending".equals(first)) {
                t.table = "pending_msgs";
            }
        }
        return t;
    }

    private static int indexOf(String[] names, String name) {
        for (int i = 1; i < names.length; i++) {
            if (names[i].equals(name)) {
                return i;
            }
        }
        return -1;
    }

    private static boolean isId(String segment) {
        return !segment.isEmpty() && TextUtils.isDigitsOnly(segment);
    }

    private static String where(Target t, String selection) {
        String where = DatabaseUtils.concatenateWhere(t.where, selection);
        return t.id >= 0 ? DatabaseUtils.concatenateWhere("_id = ?", where) : where;
    }

    private static String[] args(Target t, String[] selectionArgs) {
        String[] args = selectionArgs == null ? t.whereArgs : DatabaseUtils.appendSelectionArgs(t.whereArgs, selectionArgs);
        return t.id < 0 ? args : DatabaseUtils.appendSelectionArgs(new String[] {String.valueOf(t.id)},
                args == null ? new String[0] : args);
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if ("mms-sms".equals(uri.getAuthority()) && "threadID".equals(uri.getLastPathSegment())) {
            MatrixCursor c = new MatrixCursor(new String[] {"_id"});
            c.addRow(new Object[] {threadIdFor(mHelper.getWritableDatabase(), uri.getQueryParameters("recipient"))});
            return c;
        }
        Target t = target(uri);
        if (t.table == null) {
            return null;
        }
        if ("canonical_addresses".equals(t.table) && t.id >= 0) {
            projection = new String[] {"address"};
        }
        return mHelper.getReadableDatabase().query(t.table, projection, where(t, selection), args(t, selectionArgs),
                null, null, sortOrder);
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues initial) {
        Target t = target(uri);
        if (t.table == null) {
            return null;
        }
        SQLiteDatabase db = mHelper.getWritableDatabase();
        ContentValues values = new ContentValues(initial);
        if (t.whereArgs != null && t.box == 0) {
            values.put("part".equals(t.table) ? "mid" : "msg_id", t.whereArgs[0]);
        }
        if ("sms".equals(t.table) || "pdu".equals(t.table)) {
            String box = "sms".equals(t.table) ? "type" : "msg_box";
            if (t.box > 0) {
                values.put(box, t.box);
            }
            if (!values.containsKey("date")) {
                long now = System.currentTimeMillis();
                values.put("date", "sms".equals(t.table) ? now : now / 1000);
            }
            Long thread = values.getAsLong("thread_id");
            if ((thread == null || thread <= 0) && values.getAsString("address") != null) {
                values.put("thread_id", threadIdFor(db, Collections.singletonList(values.getAsString("address"))));
            }
        }
        long id = db.insert(t.table, null, values);
        if (id < 0) {
            return null;
        }
        changed(db);
        String base = "sms".equals(t.table) ? "content://sms" : "pdu".equals(t.table) ? "content://mms"
                : "part".equals(t.table) ? "content://mms/part" : uri.toString();
        return ContentUris.withAppendedId(Uri.parse(base), id);
    }

    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        Target t = target(uri);
        if (t.table == null) {
            return 0;
        }
        SQLiteDatabase db = mHelper.getWritableDatabase();
        int rows = db.update(t.table, values, where(t, selection), args(t, selectionArgs));
        if (rows > 0) {
            changed(db);
        }
        return rows;
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        Target t = target(uri);
        if (t.table == null) {
            return 0;
        }
        SQLiteDatabase db = mHelper.getWritableDatabase();
        int rows = db.delete(t.table, where(t, selection), args(t, selectionArgs));
        if (rows > 0) {
            db.execSQL("DELETE FROM threads WHERE message_count > 0 AND _id NOT IN (SELECT thread_id FROM sms"
                    + " WHERE thread_id IS NOT NULL UNION SELECT thread_id FROM pdu WHERE thread_id IS NOT NULL)");
            changed(db);
        }
        return rows;
    }

    /** A part's data lives in a file named by the part, as the platform keeps it. */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
        Target t = target(uri);
        if (!"part".equals(t.table) || t.id < 0) {
            throw new java.io.FileNotFoundException(uri.toString());
        }
        java.io.File file = new java.io.File(getContext().getFilesDir(), "mms-part-" + t.id);
        ContentValues data = new ContentValues();
        data.put("_data", file.getPath());
        mHelper.getWritableDatabase().update("part", data, "_id = ?", new String[] {String.valueOf(t.id)});
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public String getType(Uri uri) {
        // This stub gives no MIME type for any URI. The platform's SMS and MMS providers return
        // directory or item types for their URIs.
        return null;
    }

    /** The thread of exactly these recipients, made with their canonical addresses when there is none yet. */
    private static long threadIdFor(SQLiteDatabase db, List<String> recipients) {
        List<Long> ids = new ArrayList<Long>();
        for (String recipient : recipients) {
            long id = -1;
            Cursor c = db.query("canonical_addresses", new String[] {"_id", "address"}, null, null, null, null, null);
            try {
                while (c.moveToNext() && id < 0) {
                    if (recipient.equals(c.getString(1)) || PhoneNumberUtils.compare(recipient, c.getString(1))) {
                        id = c.getLong(0);
                    }
                }
            } finally {
                c.close();
            }
            if (id < 0) {
                ContentValues v = new ContentValues();
                v.put("address", recipient);
                id = db.insert("canonical_addresses", null, v);
            }
            if (!ids.contains(id)) {
                ids.add(id);
            }
        }
        Collections.sort(ids);
        String recipientIds = TextUtils.join(" ", ids);
        Cursor c = db.query("threads", new String[] {"_id"}, "recipient_ids = ?", new String[] {recipientIds}, null, null, null);
        try {
            if (c.moveToFirst()) {
                return c.getLong(0);
            }
        } finally {
            c.close();
        }
        ContentValues v = new ContentValues();
        v.put("recipient_ids", recipientIds);
        v.put("date", System.currentTimeMillis());
        return db.insert("threads", null, v);
    }

    /** Brings each thread's count, date, snippet and read state up to its messages, and tells the observers. */
    private void changed(SQLiteDatabase db) {
        // The snippet here comes only from SMS bodies, so a thread whose newest message is an MMS
        // keeps the body of its newest SMS, or gets null if it has no SMS. The platform's thread
        // update also takes an MMS subject as the snippet.
        db.execSQL("UPDATE threads SET"
                + " message_count = (SELECT COUNT(*) FROM sms WHERE thread_id = threads._id AND type != 3)"
                + " + (SELECT COUNT(*) FROM pdu WHERE thread_id = threads._id AND msg_box != 3),"
                + " date = COALESCE((SELECT MAX(d) FROM (SELECT date AS d FROM sms WHERE thread_id = threads._id AND type != 3"
                + " UNION ALL SELECT date * 1000 AS d FROM pdu WHERE thread_id = threads._id AND msg_box != 3)), date),"
                + " snippet = (SELECT body FROM sms WHERE thread_id = threads._id AND type != 3 ORDER BY date DESC, _id DESC LIMIT 1),"
                + " read = (SELECT COUNT(*) FROM sms WHERE thread_id = threads._id AND read = 0) = 0"
                + " AND (SELECT COUNT(*) FROM pdu WHERE thread_id = threads._id AND read = 0) = 0");
        for (String changed : new String[] {"content://sms", "content://mms", "content://mms-sms/conversations"}) {
            getContext().getContentResolver().notifyChange(Uri.parse(changed), null);
        }
    }
}

// Stand-in for the MMS library's TransactionService (com.android.mms.transaction, local variant) and for the
// carrier's MMSC behind it: an in-process MMSC that keeps messages by content location, and the provider writes
// (content://mms rows, addr rows, parts) and com.ixvolia.mmslib broadcasts the library makes.
package com.android.mms.transaction;

import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.IBinder;
import android.provider.Telephony;
import android.util.Log;

import com.klinker.android.send_message.Message;
import com.klinker.android.send_message.Settings;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public class TransactionService extends Service {
    private static final String TAG = "TransactionService";
    private static final int TYPE_RETRIEVE = 1;

    public static final String MMS_SENT = "com.ixvolia.mmslib.MMS_SENT";
    public static final String MMS_SEND_PROGRESS = "com.ixvolia.mmslib.MMS_SEND_PROGRESS";
    public static final String MMS_RECEIVED = "com.ixvolia.mmslib.MMS_RECEIVED";
    public static final String MMS_DOWNLOADED = "com.ixvolia.mmslib.MMS_DOWNLOADED";
    /** Action of the error broadcast, and the key of its int extra with the error code. */
    public static final String MMS_ERROR = "com.ixvolia.mmslib.MMS_ERROR";
    public static final String MSG_URI = "com.ixvolia.mms.MSG_URI";
    public static final String MSG_ID = "com.ixvolia.mms.MSG_ID";

    public static final int SEND_FAILED = 5010;
    public static final int MMS_ATTACHMENT_DOWNLOAD_FAILED = 5210;
    public static final int MMS_ATTACHMENT_EXPIRED = 5310;

    public static final int M_TYPE_SEND_REQ = 0x80;
    public static final int M_TYPE_NOTIFICATION_IND = 0x82;
    public static final int M_TYPE_RETRIEVE_CONF = 0x84;
    public static final int ADDR_FROM = 0x89;
    public static final int ADDR_TO = 0x97;
    private static final int CHARSET_UTF8 = 106;

    /** The stand-in MMSC: message content by content location. */
    private static final Map<String, Message> mmsc = new HashMap<String, Message>();

    /**
     * The retrieve runs synchronously on the calling thread here, and the service stops as soon as
     * it returns. The MMS library's service instead queues each transaction on its own worker
     * thread and fetches the message over a mobile data connection.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Only a retrieve request is handled; any other type is just logged. The library's service
        // also runs notification, send and read-report transactions.
        if (intent != null && intent.getIntExtra("type", -1) == TYPE_RETRIEVE) {
            if ("Y".equals(intent.getStringExtra("ignoreAutodownload")) || Settings.getAutoDownloadState(this)) {
                retrieve(this, Uri.parse(intent.getStringExtra("uri")));
            }
        } else {
            Log.w(TAG, "unsupported transaction " + intent);
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /** Puts a message at the stand-in MMSC, where a notification with this content location finds it. */
    public static void putRetrievable(String contentLocation, Message message) {
        synchronized (mmsc) {
            mmsc.put(contentLocation, message);
        }
    }

    /** Fetches the message a stored notification points at and turns the notification into the received MMS. */
    static void retrieve(Context context, Uri notificationUri) {
        ContentResolver cr = context.getContentResolver();
        String location = null;
        Cursor c = cr.query(notificationUri, new String[] { Telephony.Mms.CONTENT_LOCATION }, null, null, null);
        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    location = c.getString(0);
                }
            } finally {
                c.close();
            }
        }
        if (location == null) {
            Log.e(TAG, "no notification at " + notificationUri);
            broadcast(context, MMS_ERROR, notificationUri, MMS_ATTACHMENT_DOWNLOAD_FAILED);
            return;
        }
        Message message;
        synchronized (mmsc) {
            message = mmsc.get(location);
        }
        if (message == null) {
            Log.e(TAG, "MMSC has nothing at " + location);
            broadcast(context, MMS_ERROR, notificationUri, MMS_ATTACHMENT_EXPIRED);
            return;
        }
        long id = ContentUris.parseId(notificationUri);
        try {
            long size = storeParts(context, id, message);
            ContentValues values = new ContentValues();
            values.put(Telephony.Mms.MESSAGE_TYPE, M_TYPE_RETRIEVE_CONF);
            values.put(Telephony.Mms.SUBJECT, message.getSubject());
            values.put(Telephony.Mms.SUBJECT_CHARSET, CHARSET_UTF8);
            values.put(Telephony.Mms.MESSAGE_SIZE, size);
            values.put(Telephony.Mms.CONTENT_TYPE, "application/vnd.wap.multipart.related");
            values.put(Telephony.Mms.DATE, System.currentTimeMillis() / 1000);
            cr.update(notificationUri, values, null, null);
        } catch (IOException e) {
            Log.e(TAG, "cannot store " + location + ": " + e);
            broadcast(context, MMS_ERROR, notificationUri, MMS_ATTACHMENT_DOWNLOAD_FAILED);
            return;
        }
        broadcast(context, MMS_DOWNLOADED, notificationUri, 0);
    }

    /** Writes the text and image of the message as parts of MMS msgId; returns their size in bytes. */
    public static long storeParts(Context context, long msgId, Message message) throws IOException {
        ContentResolver cr = context.getContentResolver();
        Uri partsUri = Uri.parse("content://mms/" + msgId + "/part");
        long size = 0;
        int seq = 0;
        if (message.getText() != null) {
            ContentValues text = part(msgId, seq++, "text/plain", "text_0.txt");
            text.put(Telephony.Mms.Part.CHARSET, CHARSET_UTF8);
            text.put(Telephony.Mms.Part.TEXT, message.getText());
            if (cr.insert(partsUri, text) == null) {
                throw new IOException("part not stored");
            }
            size += message.getText().getBytes(StandardCharsets.UTF_8).length;
        }
        Bitmap image = message.getImage();
        if (image != null) {
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            image.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
            Uri partUri = cr.insert(partsUri, part(msgId, seq, "image/jpeg", "image_0.jpg"));
            if (partUri == null) {
                throw new IOException("part not stored");
            }
            OutputStream out = cr.openOutputStream(partUri);
            try {
                jpeg.writeTo(out);
            } finally {
                out.close();
            }
            size += jpeg.size();
        }
        return size;
    }

    private static ContentValues part(long msgId, int seq, String contentType, String name) {
        ContentValues values = new ContentValues();
        values.put(Telephony.Mms.Part.MSG_ID, msgId);
        values.put(Telephony.Mms.Part.SEQ, seq);
        values.put(Telephony.Mms.Part.CONTENT_TYPE, contentType);
        values.put(Telephony.Mms.Part.CONTENT_ID, "<" + name + ">");
        values.put(Telephony.Mms.Part.CONTENT_LOCATION, name);
        values.put(Telephony.Mms.Part.NAME, name);
        return values;
    }

    public static void addAddress(Context context, long msgId, String address, int type) throws IOException {
        ContentValues values = new ContentValues();
        values.put(Telephony.Mms.Addr.MSG_ID, msgId);
        values.put(Telephony.Mms.Addr.ADDRESS, address);
        values.put(Telephony.Mms.Addr.TYPE, type);
        values.put(Telephony.Mms.Addr.CHARSET, CHARSET_UTF8);
        if (context.getContentResolver().insert(Uri.parse("content://mms/" + msgId + "/addr"), values) == null) {
            throw new IOException("address not stored");
        }
    }

    /** The platform's thread for these recipients, or the given one where the platform keeps no threads. */
    public static long threadIdFor(Context context, String[] recipients, long fallback) {
        try {
            return Telephony.Threads.getOrCreateThreadId(context, new HashSet<String>(Arrays.asList(recipients)));
        } catch (IllegalArgumentException e) {
            Log.w(TAG, "no thread for " + Arrays.toString(recipients) + ": " + e.getMessage());
            return fallback;
        }
    }

    /** Tells the app about MMS msgUri; an error code other than 0 goes in the MMS_ERROR extra. */
    public static void broadcast(Context context, String action, Uri msgUri, int errorCode) {
        Intent intent = new Intent(action);
        if (msgUri != null) {
            intent.putExtra(MSG_URI, msgUri.toString());
            intent.putExtra(MSG_ID, String.valueOf(ContentUris.parseId(msgUri)));
        }
        if (errorCode != 0) {
            intent.putExtra(MMS_ERROR, errorCode);
        }
        context.sendBroadcast(intent);
    }
}

// Stand-in for the MMS library's MmsReceiverTask (com.android.mms.transaction, local variant): reads the
// m-notification-ind PDU of a WAP push (OMA MMS encapsulation), stores the notification in the platform's MMS
// provider, broadcasts MMS_RECEIVED and, when auto-download applies, retrieves it from TransactionService's MMSC.
package com.android.mms.transaction;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.Telephony;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.klinker.android.send_message.Settings;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class MmsReceiverTask extends AsyncTask<Intent, Void, Void> {
    private static final String TAG = "MmsReceiverTask";
    private static final int MMS_PERMANENT_ERROR = 5510;
    private static final String[] MESSAGE_CLASSES = { "personal", "advertisement", "informational", "auto" };

    private final Context context;

    public MmsReceiverTask(Context context) {
        this.context = context;
    }

    @Override
    protected Void doInBackground(Intent... intents) {
        for (Intent intent : intents) {
            receive(intent.getByteArrayExtra("data"), intent.getBooleanExtra("isWiFiCallActive", false));
        }
        return null;
    }

    private void receive(byte[] pdu, boolean wifiCallActive) {
        ContentValues values = new ContentValues();
        String from;
        try {
            from = parseNotification(pdu, values);
        } catch (IndexOutOfBoundsException e) {
            Log.e(TAG, "truncated MMS PDU");
            return;
        }
        if (values.getAsInteger(Telephony.Mms.MESSAGE_TYPE) == null
                || values.getAsInteger(Telephony.Mms.MESSAGE_TYPE) != TransactionService.M_TYPE_NOTIFICATION_IND) {
            Log.w(TAG, "not an MMS notification: " + values);
            return;
        }
        if (from == null) {
            from = "insert-address-token";
        }
        values.put(Telephony.Mms.THREAD_ID, TransactionService.threadIdFor(context, new String[] { from }, 0));
        values.put(Telephony.Mms.MESSAGE_BOX, Telephony.Mms.MESSAGE_BOX_INBOX);
        values.put(Telephony.Mms.DATE, System.currentTimeMillis() / 1000);
        values.put(Telephony.Mms.READ, 0);
        values.put(Telephony.Mms.SEEN, 0);
        Uri inserted = context.getContentResolver().insert(Telephony.Mms.Inbox.CONTENT_URI, values);
        if (inserted == null) {
            Log.e(TAG, "MMS notification not stored");
            TransactionService.broadcast(context, TransactionService.MMS_ERROR, null, MMS_PERMANENT_ERROR);
            return;
        }
        Uri msgUri = ContentUris.withAppendedId(Telephony.Mms.CONTENT_URI, ContentUris.parseId(inserted));
        try {
            TransactionService.addAddress(context, ContentUris.parseId(msgUri), from, TransactionService.ADDR_FROM);
        } catch (IOException e) {
            Log.e(TAG, "sender of " + msgUri + " not stored: " + e);
        }
        TransactionService.broadcast(context, TransactionService.MMS_RECEIVED, msgUri, 0);

        boolean roaming = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).isNetworkRoaming();
        if (!wifiCallActive && Settings.getAutoDownloadState(context)
                && (!roaming || Settings.getAutoDownloadRoamingState(context))) {
            TransactionService.retrieve(context, msgUri);
        }
    }

    /**
     * Reads the headers of the MMS PDU (which starts at its X-Mms-Message-Type header, after any WSP push header)
     * into provider columns; returns the sender address without its /TYPE= suffix, or null if hidden or absent.
     */
    private static String parseNotification(byte[] pdu, ContentValues values) {
        int[] pos = { 0 };
        while (!(pdu[pos[0]] == (byte) 0x8C && (pdu[pos[0] + 1] & 0x80) != 0)) {
            pos[0]++;
        }
        String from = null;
        while (pos[0] < pdu.length) {
            int field = pdu[pos[0]++] & 0xFF;
            switch (field) {
            case 0x8C:
                values.put(Telephony.Mms.MESSAGE_TYPE, pdu[pos[0]++] & 0xFF);
                break;
            case 0x98:
                values.put(Telephony.Mms.TRANSACTION_ID, textString(pdu, pos));
                break;
            case 0x8D:
                values.put(Telephony.Mms.MMS_VERSION, pdu[pos[0]++] & 0x7F);
                break;
            case 0x89: {
                int end = valueLength(pdu, pos);
                end += pos[0];
                if ((pdu[pos[0]++] & 0xFF) == 0x80) {
                    from = encodedString(pdu, pos);
                    int type = from.indexOf("/TYPE=");
                    if (type >= 0) {
                        from = from.substring(0, type);
                    }
                }
                pos[0] = end;
                break;
            }
            case 0x96:
                values.put(Telephony.Mms.SUBJECT, encodedString(pdu, pos));
                values.put(Telephony.Mms.SUBJECT_CHARSET, 106);
                break;
            case 0x8A: {
                int cls = pdu[pos[0]] & 0xFF;
                if (cls >= 0x80) {
                    pos[0]++;
                    values.put(Telephony.Mms.MESSAGE_CLASS, cls - 0x80 < MESSAGE_CLASSES.length
                            ? MESSAGE_CLASSES[cls - 0x80] : null);
                } else {
                    values.put(Telephony.Mms.MESSAGE_CLASS, textString(pdu, pos));
                }
                break;
            }
            case 0x8E:
                values.put(Telephony.Mms.MESSAGE_SIZE, longInteger(pdu, pos));
                break;
            case 0x88: {
                int end = valueLength(pdu, pos);
                end += pos[0];
                boolean relative = (pdu[pos[0]++] & 0xFF) == 0x81;
                long seconds = longInteger(pdu, pos);
                values.put(Telephony.Mms.EXPIRY, relative ? System.currentTimeMillis() / 1000 + seconds : seconds);
                pos[0] = end;
                break;
            }
            case 0x83:
                values.put(Telephony.Mms.CONTENT_LOCATION, textString(pdu, pos));
                break;
            default:
                if (field < 0x80) {
                    pos[0]--;
                    textString(pdu, pos);
                    textString(pdu, pos);
                } else {
                    skipValue(pdu, pos);
                }
            }
        }
        return from;
    }

    private static String textString(byte[] pdu, int[] pos) {
        if (pdu[pos[0]] == 0x7F) {
            pos[0]++;
        }
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        while (pdu[pos[0]] != 0) {
            text.write(pdu[pos[0]++]);
        }
        pos[0]++;
        return new String(text.toByteArray(), StandardCharsets.UTF_8);
    }

    /** Encoded-string-value: a text string, or a length, a charset and a text string (read as UTF-8). */
    private static String encodedString(byte[] pdu, int[] pos) {
        if ((pdu[pos[0]] & 0xFF) <= 31) {
            int end = valueLength(pdu, pos);
            end += pos[0];
            if ((pdu[pos[0]] & 0x80) != 0) {
                pos[0]++;
            } else {
                longInteger(pdu, pos);
            }
            String text = textString(pdu, pos);
            pos[0] = end;
            return text;
        }
        return textString(pdu, pos);
    }

    private static int valueLength(byte[] pdu, int[] pos) {
        int first = pdu[pos[0]++] & 0xFF;
        if (first < 31) {
            return first;
        }
        int length = 0;
        int b;
        do {
            b = pdu[pos[0]++] & 0xFF;
            length = (length << 7) | (b & 0x7F);
        } while ((b & 0x80) != 0);
        return length;
    }

    private static long longInteger(byte[] pdu, int[] pos) {
        int count = pdu[pos[0]++] & 0xFF;
        long value = 0;
        for (int i = 0; i < count; i++) {
            value = (value << 8) | (pdu[pos[0]++] & 0xFF);
        }
        return value;
    }

    private static void skipValue(byte[] pdu, int[] pos) {
        int first = pdu[pos[0]] & 0xFF;
        if (first <= 31) {
            int length = valueLength(pdu, pos);
            pos[0] += length;
        } else if (first < 0x80) {
            textString(pdu, pos);
        } else {
            pos[0]++;
        }
    }
}

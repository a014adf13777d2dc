// Stand-in for the MMS sending library's Transaction (com.klinker.android.send_message, local variant): stores the
// MMS in the platform's MMS provider, takes the carrier MMSC's acceptance as given (no network), moves it to the
// sent box and reports back with the com.ixvolia.mmslib broadcasts.
package com.klinker.android.send_message;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.provider.Telephony;
import android.util.Log;

import com.android.mms.transaction.TransactionService;

import java.io.IOException;
import java.util.UUID;

/**
 * Writes the message row first, then its addresses and parts; a failure at either step broadcasts
 * an error and stops.
 */
public class Transaction {
    private static final String TAG = "Transaction";
    private static final int MMS_VERSION_1_2 = 0x12;

    private final Context context;
    private final Settings settings;

    public Transaction(Context context, Settings settings) {
        this.context = context;
        this.settings = settings;
    }

    public void sendNewMessage(Message message, long threadId) {
        ContentResolver cr = context.getContentResolver();
        String[] recipients = message.getAddresses();
        String transactionId = UUID.randomUUID().toString();

        ContentValues values = new ContentValues();
        values.put(Telephony.Mms.THREAD_ID, TransactionService.threadIdFor(context, recipients, threadId));
        values.put(Telephony.Mms.DATE, System.currentTimeMillis() / 1000);
        values.put(Telephony.Mms.MESSAGE_BOX, Telephony.Mms.MESSAGE_BOX_OUTBOX);
        values.put(Telephony.Mms.MESSAGE_TYPE, TransactionService.M_TYPE_SEND_REQ);
        values.put(Telephony.Mms.MMS_VERSION, MMS_VERSION_1_2);
        values.put(Telephony.Mms.READ, 1);
        values.put(Telephony.Mms.SEEN, 1);
        values.put(Telephony.Mms.SUBJECT, message.getSubject());
        values.put(Telephony.Mms.CONTENT_TYPE, "application/vnd.wap.multipart.related");
        values.put(Telephony.Mms.MESSAGE_CLASS, "personal");
        values.put(Telephony.Mms.TRANSACTION_ID, transactionId);
        Uri inserted = cr.insert(Telephony.Mms.Outbox.CONTENT_URI, values);
        if (inserted == null) {
            Log.e(TAG, "MMS not stored");
            TransactionService.broadcast(context, TransactionService.MMS_ERROR, null, TransactionService.SEND_FAILED);
            return;
        }
        Uri msgUri = ContentUris.withAppendedId(Telephony.Mms.CONTENT_URI, ContentUris.parseId(inserted));
        long id = ContentUris.parseId(msgUri);

        ContentValues result = new ContentValues();
        try {
            TransactionService.addAddress(context, id, "insert-address-token", TransactionService.ADDR_FROM);
            for (String recipient : recipients) {
                TransactionService.addAddress(context, id, recipient, TransactionService.ADDR_TO);
            }
            result.put(Telephony.Mms.MESSAGE_SIZE, TransactionService.storeParts(context, id, message));
        } catch (IOException e) {
            Log.e(TAG, "MMS " + msgUri + " not stored: " + e);
            result.put(Telephony.Mms.MESSAGE_BOX, Telephony.Mms.MESSAGE_BOX_FAILED);
            cr.update(msgUri, result, null, null);
            TransactionService.broadcast(context, TransactionService.MMS_ERROR, msgUri, TransactionService.SEND_FAILED);
            return;
        }
        TransactionService.broadcast(context, TransactionService.MMS_SEND_PROGRESS, msgUri, 0);

        // Only the MMSC is read, for this log; the proxy and port, which the library uses for its
        // HTTP send, are ignored.
        Log.d(TAG, "MMS " + msgUri + " accepted by the stand-in MMSC for " + settings.getMmsc());
        result.put(Telephony.Mms.MESSAGE_BOX, Telephony.Mms.MESSAGE_BOX_SENT);
        // The message id is the local transaction id, since no MMSC send confirmation supplies
        // one.
        result.put(Telephony.Mms.MESSAGE_ID, transactionId);
        result.put(Telephony.Mms.RESPONSE_STATUS, 0x80);
        cr.update(msgUri, result, null, null);
        TransactionService.broadcast(context, TransactionService.MMS_SENT, msgUri, 0);
    }
}

package com.ixvolia.custom;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.PhoneLookup;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;

import com.ixvolia.android.incallui.R;
import com.selnevan.ello.activation.dto.KinLog;

import java.util.ArrayList;

/**
 * Temporary local contacts that give the native call log a name for a handed-over call (CNAP
 * name, private number, payphone). Each has one number of custom type (0) with the label " ", by
 * which the call log row is later recognised, and is deleted once the row has been fixed up.
 */
public class ContactsHelper {
    private static final String TAG = "SmartChat:ContactsHelper";

    /** Number stored for the private-number contact. */
    private static final String PRIVATE_NUMBER = "0000000000";
    private static final String TEMP_LABEL = " ";

    public enum PresentationType {
        PRIVATE(R.string.private_num),
        PAYPHONE(R.string.payphone);

        public final int mStringResId;

        PresentationType(int stringResId) {
            mStringResId = stringResId;
        }
    }

    private ContactsHelper() {
    }

    /**
     * Inserts a contact named after the CNAP name unless a contact already has this number.
     * Returns the raw contact uri, or null when none was inserted.
     */
    public static Uri searchAndinsertCnapContact(Context context, String cnapName, String number) {
        if (!TextUtils.isEmpty(number)) {
            Uri lookupUri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
            Cursor cursor = context.getContentResolver().query(lookupUri,
                    new String[] { PhoneLookup._ID }, null, null, null);
            if (cursor != null) {
                try {
                    if (cursor.getCount() > 0) {
                        KinLog.d(TAG, "searchAndinsertCnapContact: number already has a contact");
                        return null;
                    }
                } finally {
                    cursor.close();
                }
            }
        }
        return insertContact(context, cnapName, number);
    }

    public static Uri insertPrivateNumberContact(Context context) {
        return insertContact(context, context.getString(PresentationType.PRIVATE.mStringResId), PRIVATE_NUMBER);
    }

    public static Uri insertPayphoneContact(Context context, String number) {
        return insertContact(context, context.getString(PresentationType.PAYPHONE.mStringResId), number);
    }

    /** Removes the raw contact and its data for good (not just marked deleted). */
    public static void deleteContact(Context context, Uri rawContactUri) {
        Uri uri = rawContactUri.buildUpon()
                .appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build();
        int rows = context.getContentResolver().delete(uri, null, null);
        KinLog.d(TAG, "deleteContact: " + rawContactUri + " rows=" + rows);
    }

    private static Uri insertContact(Context context, String name, String number) {
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        ops.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI)
                .withValue(RawContacts.ACCOUNT_TYPE, null)
                .withValue(RawContacts.ACCOUNT_NAME, null)
                .build());
        ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
                .withValueBackReference(Data.RAW_CONTACT_ID, 0)
                .withValue(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE)
                .withValue(StructuredName.DISPLAY_NAME, name)
                .build());
        ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
                .withValueBackReference(Data.RAW_CONTACT_ID, 0)
                .withValue(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE)
                .withValue(Phone.NUMBER, number)
                .withValue(Phone.TYPE, Phone.TYPE_CUSTOM)
                .withValue(Phone.LABEL, TEMP_LABEL)
                .build());
        try {
            ContentProviderResult[] results = context.getContentResolver()
                    .applyBatch(ContactsContract.AUTHORITY, ops);
            KinLog.d(TAG, "insertContact: " + name + " -> " + results[0].uri);
            return results[0].uri;
        } catch (Exception e) {
            KinLog.e(TAG, "insertContact failed: " + e);
            return null;
        }
    }
}

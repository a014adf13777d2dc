package com.sellalor.wificall;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;

/** The phone's contacts as the platform's contacts provider gives them: phone numbers and structured names. */
public class PhoneBook extends ContentProvider {
    private static final String[] PHONE = {Phone._ID, Phone.NUMBER, Phone.NORMALIZED_NUMBER, Phone.TYPE, Phone.LABEL,
            Phone.DISPLAY_NAME, Phone.PHOTO_ID, Phone.STARRED, Phone.CONTACT_ID, Phone.RAW_CONTACT_ID};
    private static final String[] NAME = {ContactsContract.Data.RAW_CONTACT_ID, StructuredName.DISPLAY_NAME,
            StructuredName.PREFIX, StructuredName.GIVEN_NAME, StructuredName.MIDDLE_NAME, StructuredName.FAMILY_NAME,
            StructuredName.SUFFIX};

    private final List<Object[]> mPhones = new ArrayList<Object[]>();
    private final List<Object[]> mNames = new ArrayList<Object[]>();

    public static PhoneBook install() {
        return Robolectric.buildContentProvider(PhoneBook.class).create(ContactsContract.AUTHORITY).get();
    }

    /** Adds a contact (id) with one mobile number and tells the observers of the phone numbers. */
    public PhoneBook add(int id, String first, String last, String number) {
        String name = first + " " + last;
        mPhones.add(new Object[] {id * 10, number, number.startsWith("+") ? number : null, Phone.TYPE_MOBILE, null, name,
                0, 0, id, id});
        mNames.add(new Object[] {id, name, null, first, null, last, null});
        getContext().getContentResolver().notifyChange(Phone.CONTENT_URI, null);
        Messaging.settle();
        return this;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        boolean phones = uri.getPath().startsWith(Phone.CONTENT_URI.getPath());
        boolean names = !phones && uri.getPath().equals(ContactsContract.Data.CONTENT_URI.getPath());
        String[] columns = phones ? PHONE : NAME;
        MatrixCursor cursor = new MatrixCursor(projection != null ? projection : columns);
        if (phones || names) {
            for (Object[] row : phones ? mPhones : mNames) {
                MatrixCursor.RowBuilder out = cursor.newRow();
                for (String column : cursor.getColumnNames()) {
                    int i = java.util.Arrays.asList(columns).indexOf(column);
                    out.add(i >= 0 ? row[i] : null);
                }
            }
        }
        return cursor;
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

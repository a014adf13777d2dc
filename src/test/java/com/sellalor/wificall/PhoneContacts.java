/*
 * A contacts provider for tests keeps its rows in static lists and counters, so the instance that
 * install registers and the static add and remove see the same data. query first works out what
 * kind of request it has from the URI and the selection. It then picks a projection, or a default
 * one for that kind. Each matching row is filled column by column through phoneColumn or
 * nameColumn, and unknown URIs get an empty cursor.
 */
package com.sellalor.wificall;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.telephony.PhoneNumberUtils;

import com.selnevan.ello.Engine;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

/**
 * The phone's address book for tests: a contacts provider (which Robolectric lacks) with one mobile number a contact,
 * answering the phone, phone-lookup, structured-name and single-contact (a picker's result) queries and telling
 * observers of the phones URI about each change.
 * {@link #install(Context)} registers it ({@link #installLoaded} with contacts the app has loaded); {@link #add} and
 * {@link #remove} change it.
 */
public class PhoneContacts extends ContentProvider {
    /**
     * Each row is three strings: the id (also used as contact, raw contact and phone id), the name
     * and the number.
     */
    private static final List<String[]> rows = new ArrayList<String[]>(); // id, name, number
    /**
     * Reset to 1 by install and only ever incremented, so an id is not reused within one install
     * even after remove.
     */
    private static int nextId = 1;
    /**
     * Set by install, which must run before add or remove since both notify through it.
     */
    private static Context context;

    public static void install(Context c) {
        context = c;
        rows.clear();
        nextId = 1;
        ProviderInfo info = new ProviderInfo();
        info.authority = ContactsContract.AUTHORITY;
        Robolectric.buildContentProvider(PhoneContacts.class).create(info);
    }

    /** Registers the address book with these (name, number) pairs and waits until the app's contacts hold them all. */
    public static void installLoaded(Context c, final String... namesAndNumbers) throws Exception {
        install(c);
        // Arguments are read two at a time, so the count must be even. For example, ("Ann",
        // "5550100", "Bob", "5550101") adds rows with ids 1 and 2.
        for (int i = 0; i < namesAndNumbers.length; i += 2) {
            add(namesAndNumbers[i], namesAndNumbers[i + 1]);
        }
        Activation.awaitAsTimePasses("the address book loaded", new Activation.Condition() {
            @Override
            public boolean met() {
                // The test is equality, so with two pairs it waits for exactly two contacts in the
                // app's list.
                return Engine.getInstance().getContactService().getObservableContacts().getList().size()
                        == namesAndNumbers.length / 2;
            }
        });
    }

    public static synchronized void add(String name, String number) {
        rows.add(new String[]{String.valueOf(nextId++), name, number});
        context.getContentResolver().notifyChange(Phone.CONTENT_URI, null);
    }

    public static synchronized void remove(String number) {
        // Walking backward keeps the removal at i from shifting entries not yet visited. Every row
        // whose number equals the string exactly is removed, with no number comparison rules.
        for (int i = rows.size() - 1; i >= 0; i--) {
            if (rows.get(i)[2].equals(number)) {
                rows.remove(i);
            }
        }
        // Observers are told even when no row matched.
        context.getContentResolver().notifyChange(Phone.CONTENT_URI, null);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // For a phone-lookup filter URI, the last path segment is the number looked up; any other
        // URI gives null.
        String lookup = uri.toString().startsWith(ContactsContract.PhoneLookup.CONTENT_FILTER_URI.toString())
                ? uri.getLastPathSegment() : null;
        boolean phones = uri.equals(Phone.CONTENT_URI) || lookup != null;
        // One contact as the contacts app's picker returns it (contacts/<id>), or the phones of one contact.
        boolean contact = uri.getPathSegments().size() == 2 && uri.getPathSegments().get(0).equals("contacts");
        // contacts/5 takes 5 from the path. A phones query whose selection is exactly "contact_id
        // = ?" takes its first argument. Any other selection is not applied and all rows come
        // back.
        String only = contact ? uri.getLastPathSegment()
                : phones && (Phone.CONTACT_ID + " = ?").equals(selection) ? selectionArgs[0] : null;
        // A single-contact query fills its row through phoneColumn, which also answers the contact
        // columns it uses.
        phones |= contact;
        // A structured-name query is recognised only by the Data URI plus the name MIME type as
        // its first selection argument.
        boolean names = uri.equals(ContactsContract.Data.CONTENT_URI) && selectionArgs != null
                && selectionArgs.length > 0 && StructuredName.CONTENT_ITEM_TYPE.equals(selectionArgs[0]);
        if (projection == null) {
            projection = names ? new String[]{ContactsContract.Data.RAW_CONTACT_ID, StructuredName.DISPLAY_NAME,
                    StructuredName.PREFIX, StructuredName.GIVEN_NAME, StructuredName.MIDDLE_NAME, StructuredName.FAMILY_NAME,
                    StructuredName.SUFFIX} : contact ? new String[]{ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME,
                    ContactsContract.Contacts.HAS_PHONE_NUMBER} : new String[]{Phone._ID, Phone.NUMBER, Phone.DISPLAY_NAME, Phone.CONTACT_ID};
        }
        MatrixCursor cursor = new MatrixCursor(projection);
        if (phones || names) {
            for (String[] row : rows) {
                // && binds tighter than ||, so a row is skipped when the looked-up number does not
                // match it by PhoneNumberUtils.compare, or when an id filter names another row.
                if (lookup != null && !PhoneNumberUtils.compare(lookup, row[2]) || only != null && !only.equals(row[0])) {
                    continue;
                }
                Object[] values = new Object[cursor.getColumnCount()];
                for (int i = 0; i < values.length; i++) {
                    // A column neither mapper knows gets null.
                    values[i] = phones ? phoneColumn(cursor.getColumnName(i), row) : nameColumn(cursor.getColumnName(i), row);
                }
                cursor.addRow(values);
            }
        }
        return cursor;
    }

    private static Object phoneColumn(String column, String[] row) {
        if (column.equals(Phone._ID) || column.equals(Phone.CONTACT_ID) || column.equals(Phone.RAW_CONTACT_ID)
                || column.equals(Phone.LOOKUP_KEY)) {
            // All four id-like columns give the same number, so each contact has one raw contact,
            // one phone and one lookup key.
            return Integer.valueOf(row[0]);
        } else if (column.equals(Phone.NUMBER)) {
            return row[2];
        } else if (column.equals(Phone.NORMALIZED_NUMBER)) {
            return PhoneNumberUtils.formatNumberToE164(row[2], "US"); // E.164 in the phone's country, as the platform keeps it
        } else if (column.equals(Phone.TYPE)) {
            // Every number is reported as mobile.
            return Phone.TYPE_MOBILE;
        } else if (column.equals(Phone.DISPLAY_NAME)) {
            return row[1];
        } else if (column.equals(ContactsContract.Contacts.HAS_PHONE_NUMBER)) {
            return 1;
        } else if (column.equals(Phone.PHOTO_ID) || column.equals(Phone.STARRED)) {
            // No row has a photo or is starred.
            return 0;
        }
        return null;
    }

    private static Object nameColumn(String column, String[] row) {
        if (column.equals(ContactsContract.Data.RAW_CONTACT_ID) || column.equals(ContactsContract.Data.CONTACT_ID)) {
            // Both the contact id and the raw contact id are the row id, and the display and given
            // name are both the stored name. The other name parts are null.
            return Integer.valueOf(row[0]);
        } else if (column.equals(StructuredName.DISPLAY_NAME) || column.equals(StructuredName.GIVEN_NAME)) {
            return row[1];
        }
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /**
     * Writes through the resolver are ignored: insert returns null, and delete and update report 0
     * rows. Only add and remove change the rows.
     */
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

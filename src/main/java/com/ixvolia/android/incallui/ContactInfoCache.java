/*
 * Resolves caller details for each call id by querying the contacts provider on a background
 * thread, and caches the result for the process. findInfo answers from mInfoMap when it can.
 * Otherwise it records the caller in mCallBacks and runs lookup off the main thread, followed by
 * loadPhoto when the contact has a photo. Each result is posted to the main looper, where the
 * entry is stored and the waiting callbacks are told. A call id stays in mCallBacks from the start
 * of its lookup until its last result is delivered, so repeated requests join the running lookup
 * instead of starting another.
 */
package com.ixvolia.android.incallui;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.PhoneLookup;
import android.text.TextUtils;

import com.ixvolia.android.services.telephony.common.Call;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * Looks up the contact (name, number type, photo) of each call's number in the contacts provider
 * and keeps the result per call id.
 */
public class ContactInfoCache {

    /**
     * Column order matters: lookup reads these by index 0 to 5, so a new or moved column must be
     * matched there.
     */
    private static final String[] PHONE_LOOKUP_PROJECTION = {
            PhoneLookup._ID,
            PhoneLookup.DISPLAY_NAME,
            PhoneLookup.TYPE,
            PhoneLookup.LABEL,
            PhoneLookup.LOOKUP_KEY,
            PhoneLookup.PHOTO_URI
    };

    private static ContactInfoCache sCache;

    private final Context mContext;
    /**
     * Results are posted here, so the map updates and the callbacks run on the main thread rather
     * than the lookup thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Finished lookups by call id. An entry is stored before its photo arrives and is then filled
     * in place.
     */
    private final HashMap<Integer, ContactCacheEntry> mInfoMap = new HashMap<Integer, ContactCacheEntry>();
    /** Callbacks of lookups still running, by call id. */
    private final HashMap<Integer, Set<ContactInfoCacheCallback>> mCallBacks =
            new HashMap<Integer, Set<ContactInfoCacheCallback>>();

    public interface ContactInfoCacheCallback {
        void onContactInfoComplete(int callId, ContactCacheEntry entry);

        void onImageLoadComplete(int callId, ContactCacheEntry entry);
    }

    public static class ContactCacheEntry {
        public String name;
        public String number;
        /** Type of the number in the contact, e.g. "Mobile". */
        public String label;
        public Drawable photo;
        /** True once photo holds the contact's own picture. */
        public boolean photoIsPicture;
        /** The contact, or null when the number belongs to none. */
        public Uri personUri;
    }

    public static synchronized ContactInfoCache getInstance(Context context) {
        if (sCache == null) {
            // The application context is kept, so the process-wide instance holds no activity.
            sCache = new ContactInfoCache(context.getApplicationContext());
        }
        return sCache;
    }

    private ContactInfoCache(Context context) {
        mContext = context;
    }

    public ContactCacheEntry getInfo(int callId) {
        return mInfoMap.get(callId);
    }

    /**
     * Reports the contact of the call to the callback, from the cache or once the lookup is
     * done; onImageLoadComplete follows when the contact has a photo.
     */
    public void findInfo(final Call.Identification identification, boolean isIncoming,
            ContactInfoCacheCallback callback) {
        final int callId = identification.getCallId();
        final ContactCacheEntry cached = mInfoMap.get(callId);
        Set<ContactInfoCacheCallback> callBacks = mCallBacks.get(callId);
        // A lookup for this call is still running, so the caller joins it. If the text is already
        // cached and only the photo is pending, the caller gets the text now and the image later
        // along with the others.
        if (callBacks != null) {
            callBacks.add(callback);
            if (cached != null) {
                callback.onContactInfoComplete(callId, cached);
            }
            return;
        }
        // No lookup is running but an entry is cached, so the answer comes at once and no image
        // callback follows.
        if (cached != null) {
            callback.onContactInfoComplete(callId, cached);
            return;
        }
        Log.d(this, "findInfo: looking up call " + callId + " isIncoming: " + isIncoming);
        callBacks = new HashSet<ContactInfoCacheCallback>();
        callBacks.add(callback);
        mCallBacks.put(callId, callBacks);

        // A new thread is started for each lookup, since both the query and the photo decoding
        // read from the contacts provider.
        new Thread() {
            @Override
            public void run() {
                final ContactCacheEntry entry = new ContactCacheEntry();
                final Uri photoUri = lookup(identification, entry);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mInfoMap.put(callId, entry);
                        for (ContactInfoCacheCallback cb : getCallBacks(callId)) {
                            cb.onContactInfoComplete(callId, entry);
                        }
                        // With no photo to load this is the last result, so the call id leaves
                        // mCallBacks. Otherwise it stays, so callers arriving in the meantime also
                        // get the image.
                        if (photoUri == null) {
                            mCallBacks.remove(callId);
                        }
                    }
                });
                if (photoUri != null) {
                    final Drawable photo = loadPhoto(photoUri);
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            entry.photo = photo;
                            // A photo that fails to load leaves photo null and photoIsPicture
                            // false, but the image callback still fires for every waiter.
                            entry.photoIsPicture = photo != null;
                            for (ContactInfoCacheCallback cb : getCallBacks(callId)) {
                                cb.onImageLoadComplete(callId, entry);
                            }
                            mCallBacks.remove(callId);
                        }
                    });
                }
            }
        }.start();
    }

    /**
     * Forgets every entry; called when the last call is gone.
     */
    public void clearCache() {
        mInfoMap.clear();
        mCallBacks.clear();
    }

    private ArrayList<ContactInfoCacheCallback> getCallBacks(int callId) {
        Set<ContactInfoCacheCallback> callBacks = mCallBacks.get(callId);
        // A copy is returned, so a callback may call findInfo and add to the set while the list is
        // being walked.
        return callBacks == null ? new ArrayList<ContactInfoCacheCallback>()
                : new ArrayList<ContactInfoCacheCallback>(callBacks);
    }

    /**
     * Fills the entry (background thread) and returns the contact's photo uri, if any.
     */
    private Uri lookup(Call.Identification identification, ContactCacheEntry entry) {
        final String number = identification.getNumber();
        entry.number = number;
        // Restricted, payphone and empty numbers get a fixed name and no contact query; the number
        // is still stored as given.
        if (identification.getNumberPresentation() == Call.PRESENTATION_RESTRICTED) {
            entry.name = mContext.getString(R.string.private_num);
            return null;
        }
        if (identification.getNumberPresentation() == Call.PRESENTATION_PAYPHONE) {
            entry.name = mContext.getString(R.string.payphone);
            return null;
        }
        if (TextUtils.isEmpty(number)) {
            entry.name = mContext.getString(R.string.unknown);
            return null;
        }
        // The CNAP name is only a fallback. If the query below finds a contact, its display name
        // replaces the CNAP name.
        if (identification.getCnapNamePresentation() == Call.PRESENTATION_ALLOWED) {
            entry.name = identification.getCnapName();
        }

        Uri photoUri = null;
        Cursor cursor = null;
        try {
            // Uri.encode keeps characters such as # or + from breaking the path of the filter URI.
            final Uri uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
            cursor = mContext.getContentResolver().query(uri, PHONE_LOOKUP_PROJECTION, null, null, null);
            // Only the first matching row is used when several contacts share the number.
            if (cursor != null && cursor.moveToFirst()) {
                entry.name = cursor.getString(1);
                // getTypeLabel turns the numeric type into text such as Mobile, and uses the
                // custom LABEL column when the type is custom.
                entry.label = Phone.getTypeLabel(mContext.getResources(), cursor.getInt(2),
                        cursor.getString(3)).toString();
                entry.personUri = Contacts.getLookupUri(cursor.getLong(0), cursor.getString(4));
                final String photo = cursor.getString(5);
                if (photo != null) {
                    photoUri = Uri.parse(photo);
                }
            }
        } catch (SecurityException e) {
            Log.w(this, "lookup: no access to contacts: " + e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return photoUri;
    }

    private Drawable loadPhoto(Uri photoUri) {
        InputStream stream = null;
        try {
            stream = mContext.getContentResolver().openInputStream(photoUri);
            // Any failure to open or decode yields null rather than an exception, and the stream
            // is closed in every case.
            final Bitmap bitmap = stream == null ? null : BitmapFactory.decodeStream(stream);
            return bitmap == null ? null : new BitmapDrawable(mContext.getResources(), bitmap);
        } catch (IOException | SecurityException e) {
            Log.w(this, "loadPhoto: " + e);
            return null;
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    Log.w(this, "loadPhoto close: " + e);
                }
            }
        }
    }
}

package com.ixvolia.custom;

import android.annotation.TargetApi;
import android.content.ContentValues;
import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Build;
import android.provider.CallLog;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.util.Log;

import com.google.common.base.Preconditions;
import com.ixvolia.android.incallui.CallList;
import com.ixvolia.android.incallui.R;
import com.ixvolia.android.services.telephony.common.Call;

/**
 * Manages caller id and call log entries for calls that can be handed over.
 * Temporary contacts are created for CNAP, private and payphone callers and
 * deleted again once the call log has been updated.
 */
@TargetApi(19)
public class HandoverCallerIdPresenter implements CallList.Listener {
    private static final String TAG = HandoverCallerIdPresenter.class.getSimpleName();
    private static final boolean DBG = true;

    /* Calls that can be handed over, keyed by call id.
     * Guarded by sHandoverCallsLock. */
    private static CallsSparseArray sHandoverCalls;
    private static Object sHandoverCallsLock = new Object();

    /** Initial capacity of sHandoverCalls. */
    private static final int MAX_CALLS = 3;

    private static CallLogObserver sCallLogObserver;
    private static HandoverCallerIdPresenter sInstance = null;
    private static Context sContext;

    /** Use this to detect if doDestroy() should be called. */
    private static boolean sIsDestroyed = false;

    /**
     * Watches the whole call log. The null Handler means onChange runs on a binder thread, so any
     * provider work is passed to a new background thread.
     */
    private static class CallLogObserver extends ContentObserver {
        public CallLogObserver() {
            super(null);
        }

        @Override
        public void onChange(boolean selfChange) {
            // Callbacks that arrive without a uri are forwarded here, so both overloads share one
            // code path.
            onChange(selfChange, null);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            if (!selfChange) {
                // Deleting temporary contacts takes priority. The plain call log update runs only
                // when no tracked call holds a raw contact but some calls are still tracked.
                if (tempContactsToBeDeleted()) {
                    Thread t = new BackgroundDeleter(sContext);
                    t.start();
                } else {
                    boolean handovers = false;
                    synchronized (sHandoverCallsLock) {
                        if (sHandoverCalls.size() > 0) {
                            handovers = true;
                        }
                    }

                    if (handovers) {
                        Thread t = new BackgroundCallLogUpdater(sContext);
                        t.start();
                    }
                }
            }
        }
    };

    /** Singleton Constructor */
    public static synchronized HandoverCallerIdPresenter getInstance(Context context) {
        // The context is only used on the first call. Later calls ignore it and return the
        // existing instance.
        if (null == sInstance) {
            Preconditions.checkArgument(context != null);
            sInstance = new HandoverCallerIdPresenter(context);
        }
        return sInstance;
    }

    private HandoverCallerIdPresenter(Context context) {
        if (DBG) Log.d(TAG, "constructor");
        // Static fields keep the application context so they do not hold a shorter-lived context.
        sContext = context.getApplicationContext();
        sIsDestroyed = false;
        sHandoverCalls = new CallsSparseArray(MAX_CALLS);
        sCallLogObserver = new CallLogObserver();

        // notifyForDescendants is true, so updates to single rows (CONTENT_URI/id) also reach the
        // observer.
        context.getContentResolver().registerContentObserver(
                CallLog.CONTENT_URI, true, sCallLogObserver);
    }

    public void destroy() {
        if (null == sInstance) {
            // already destroyed
            return;
        }
        // If calls are still tracked, doDestroy is deferred. CallsSparseArray.delete runs it once
        // the last entry is removed while this flag is set.
        sIsDestroyed = true;
        synchronized (sHandoverCallsLock) {
            if (sHandoverCalls.size() == 0) {
                doDestroy();
            }
        }
    }

    /**
     * Inserts a temporary contact for the CNAP name in the background and
     * remembers its raw contact uri so that it can be deleted later.
     */
    private void handleCnapCallerId(final Call call) {
        if(DBG) Log.d(TAG, "handleCnapCallerId() callId=" + call.getCallId());
        // The contact insert runs off the calling thread. The entry is looked up again by call id
        // under the lock. onIncomingCall puts it before this thread starts.
        Thread t = new Thread() {
            @Override
            public void run() {
                final Context context = sContext;
                Uri rawContactUri = ContactsHelper.searchAndinsertCnapContact(
                        sContext, call.getCnapName(), call.getNumber());
                // If no contact is inserted, mRawContactUri stays null and tempContactsToBeDeleted
                // ignores this call. The private and payphone variants store the result without a
                // null check.
                if (null != rawContactUri) {
                    storeRawContactUri(context, call.getCallId(), rawContactUri);
                }
            }
        };
        t.start();
    }

    /** Used to process the "Private Num" case. */
    private void handlePrivateCallerId(final Call call) {
        if(DBG) Log.d(TAG, "handlePrivateCallerId() callId=" + call.getCallId());
        Thread t = new Thread() {
            @Override
            public void run() {
                final Context context = sContext;
                Uri rawContactUri = ContactsHelper.insertPrivateNumberContact(sContext);
                storeRawContactUri(context, call.getCallId(), rawContactUri);
            }
        };
        t.start();
    }

    /** Used to process the "Payphone" case. */
    private void handlePayphoneCallerId(final Call call) {
        if(DBG) Log.d(TAG, "handlePayphoneCallerId() callId=" + call.getCallId());
        Thread t = new Thread() {
            @Override
            public void run() {
                final Context context = sContext;
                Uri rawContactUri = ContactsHelper.insertPayphoneContact(sContext, call.getNumber());
                storeRawContactUri(context, call.getCallId(), rawContactUri);
            }
        };
        t.start();
    }

    /** Stores the uri on the tracked call, or deletes the contact if the call is no longer tracked. */
    private static void storeRawContactUri(Context context, int callId, Uri rawContactUri) {
        synchronized (sHandoverCallsLock) {
            CallInfo callInfo = (null != sHandoverCalls) ? sHandoverCalls.get(callId) : null;
            if (null != callInfo) {
                callInfo.mRawContactUri = rawContactUri;
                return;
            }
        }
        if (null != rawContactUri) {
            ContactsHelper.deleteContact(context, rawContactUri);
        }
    }

    /**
     * Tracks a copy of a call together with the temporary contact created
     * for it and the time it was disconnected.
     */
    private class CallInfo {
        /** Can be null if no temporary contact is needed for this call. */
        public Uri mRawContactUri = null;
        public Call mCall;
        /** This should be set using System.currentTimeMillis().  0 used to indicate null. */
        public long mDisconnectTime;

        public CallInfo(Call callCopy) {
            // Keeps its own Call built from the given one. Matching and call log updates read
            // number, presentation and connect time from this object.
            mCall = new Call(callCopy);
            mDisconnectTime = 0;
        }
    }

    /**
     * Iterate through calls and determine if there are any calls that require
     * temporary contacts to be deleted. If any call has a raw contact
     * associated with it then it needs to be deleted.
     */
    public static boolean tempContactsToBeDeleted() {
        boolean allocations = false;
        // After doDestroy the array is null, and this reports no temporary contacts.
        if (null != sHandoverCalls) {
            synchronized (sHandoverCallsLock) {
                for (CallInfo callInfo : sHandoverCalls) {
                    if (null != callInfo.mRawContactUri) {
                        allocations = true;
                        break; // found an existing temp contact, break out right away
                    }
                }
            }
        }
        return allocations;
    }

    @Override
    public void onIncomingCall(Call call) {
        if (DBG) Log.d(TAG, "onIncomingCall() callId=" + call.getCallId());

        // Only calls that can be handed out are tracked. The entry is put before any contact
        // thread starts, so that thread's get() finds it.
        if (call.canHandout()) {
            synchronized (sHandoverCallsLock) {
                if (null != sHandoverCalls) {
                    sHandoverCalls.put(call.getCallId(), new CallInfo(call));
                }
            }

            // An allowed, non-empty CNAP name wins over number presentation, so a restricted
            // number with a CNAP name gets a CNAP contact. Any other presentation gets no
            // temporary contact.
            if (call.getCnapNamePresentation() == Call.PRESENTATION_ALLOWED
                && !TextUtils.isEmpty(call.getCnapName())) {
                handleCnapCallerId(call);
            } else if (call.getNumberPresentation() == Call.PRESENTATION_RESTRICTED) {
                handlePrivateCallerId(call);
            } else if (call.getNumberPresentation() == Call.PRESENTATION_PAYPHONE) {
                handlePayphoneCallerId(call);
            }
        } else {
            if (DBG) Log.d(TAG, "onIncomingCall() call cannot handout, returning");
        }
    }

    @Override
    public void onCallListChange(CallList callList) {
        if (DBG) Log.d(TAG, "onCallListChange()");

        Call outgoingCall = callList.getOutgoingCall();
        if (null != outgoingCall && outgoingCall.canHandout()) {

            if (null != sHandoverCalls) {
                synchronized (sHandoverCallsLock) {
                    // An outgoing call already tracked keeps its existing CallInfo. Repeated list
                    // changes do not replace it or drop its raw contact uri.
                    CallInfo callInfo = sHandoverCalls.get(outgoingCall.getCallId());
                    if (null == callInfo) {
                        sHandoverCalls.put(outgoingCall.getCallId(), new CallInfo(outgoingCall));
                    } else {
                        Log.w(TAG, "Outgoing call Id="+outgoingCall.getCallId()
                                +" is already on list of HandoverCalls");
                    }
                }
            }
        }
    }

    /**
     * Records the disconnect time of calls that were handed over, and forgets
     * other tracked calls, deleting their temporary contact if there is one.
     */
    @Override
    public void onDisconnect(Call call) {
        if (DBG) Log.d(TAG,
                "onDisconnect() callId=" + call.getCallId()
                + " reason=" + call.getDisconnectCause().name());

        if (null == sHandoverCalls) {
            if (DBG) Log.d(TAG, "null == sHandoverCalls");
            return;
        }

        CallInfo callInfo;
        // The entry is read under the lock but used after the lock is released.
        synchronized (sHandoverCallsLock) {
            callInfo = sHandoverCalls.get(call.getCallId());
        }

        // A handover disconnect keeps the entry and stamps the time. updateCallLog uses it for the
        // Wi-Fi part of the duration. The entry is removed later, when a call log row matches it.
        if (call.getDisconnectCause() == Call.DisconnectCause.HANDOVER) {
            if (null != callInfo) {
                synchronized (sHandoverCallsLock) {
                    // The call as it ended carries its connect time, which the copy taken while
                    // it rang or dialled lacks.
                    callInfo.mCall = new Call(call);
                    callInfo.mDisconnectTime = System.currentTimeMillis();
                }
            } else {
                Log.w(TAG, "onDisconnect()call Id="+call.getCallId()
                        +" not on list of HandoverCalls");

                // track the call so the observer can still match it by number
                synchronized (sHandoverCallsLock) {
                    CallInfo newCallInfo = new CallInfo(call);
                    newCallInfo.mDisconnectTime = System.currentTimeMillis();
                    sHandoverCalls.put(call.getCallId(), newCallInfo);
                }
            }
        } else {
            // Any other cause forgets the call. If a temporary contact exists, removal waits until
            // the contact is deleted. Until then tempContactsToBeDeleted still sees the entry.
            // Each removal may complete a pending destroy.
            if (null != callInfo) {
                if (null != callInfo.mRawContactUri) {
                    Thread t = new Thread() {
                        @Override
                        public void run() {
                            ContactsHelper.deleteContact(sContext, callInfo.mRawContactUri);
                            synchronized (sHandoverCallsLock) {
                                sHandoverCalls.remove(call.getCallId());
                            }
                        }
                    };
                    t.start();
                } else {
                    synchronized (sHandoverCallsLock) {
                        sHandoverCalls.remove(call.getCallId());
                    }
                }
            }
        }
    }

    /**
     * Updates the type, duration and presentation of the given call log row.
     */
    private static void updateCallLog(Context context,
            CallInfo callInfo, long callLogRowId, long cellularDurationSeconds) {

        if(DBG) Log.d(TAG, "callLogRowId=" + callLogRowId
                + "  incoming=" + callInfo.mCall.isIncomingCall()
                + " numberPresentation=" + callInfo.mCall.getNumberPresentation()
                + " cellularDuration=" + cellularDurationSeconds);

        // The row is addressed as CallLog.Calls.CONTENT_URI + "/" + id.
        Uri uri = Uri.withAppendedPath(CallLog.Calls.CONTENT_URI, Long.toString(callLogRowId));
        ContentValues cv = new ContentValues(4);
        cv.put(CallLog.Calls.TYPE,
                callInfo.mCall.isIncomingCall()
                    ? CallLog.Calls.INCOMING_TYPE
                    : CallLog.Calls.OUTGOING_TYPE);
        // Duration is the sum of cellular + VoWiFi
        long totalDuration =
                cellularDurationSeconds
                        + ((callInfo.mDisconnectTime - callInfo.mCall.getConnectTime()) / 1000L);

        Log.d(TAG, "updateCallLog()  callConnectTime=" + callInfo.mCall.getConnectTime());
        Log.d(TAG, "updateCallLog()  callDiconnectTime=" + callInfo.mDisconnectTime);
        Log.d(TAG, "updateCallLog()  wifiDuration="
                + ((callInfo.mDisconnectTime - callInfo.mCall.getConnectTime()) / 1000L));
        Log.d(TAG, "updateCallLog()  cellularDuration=" + cellularDurationSeconds);
        Log.d(TAG, "updateCallLog()  totalDuration=" + totalDuration);
        // Example: connect 1,000,000 ms and handover disconnect 1,045,500 ms give 45 s of Wi-Fi
        // time (integer division drops the 500 ms). With 30 s cellular, DURATION is 75.
        cv.put(CallLog.Calls.DURATION, totalDuration);

        // On Samsung devices a private number is written as the localized
        // private number string.
        if (callInfo.mCall.getNumberPresentation() == Call.PRESENTATION_RESTRICTED
                && DeviceInfo.isSamsung()) {
            cv.put(CallLog.Calls.NUMBER, context.getString(R.string.private_num));
        }

        // The PRESENTATION column is written only from API 19. Every presentation other than
        // restricted and payphone is written as allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if (callInfo.mCall.getNumberPresentation() == Call.PRESENTATION_RESTRICTED) {
                cv.put(CallLog.Calls.NUMBER_PRESENTATION, CallLog.Calls.PRESENTATION_RESTRICTED);
            } else if (callInfo.mCall.getNumberPresentation() == Call.PRESENTATION_PAYPHONE) {
                cv.put(CallLog.Calls.NUMBER_PRESENTATION, CallLog.Calls.PRESENTATION_PAYPHONE);
            } else {
                cv.put(CallLog.Calls.NUMBER_PRESENTATION, CallLog.Calls.PRESENTATION_ALLOWED);
            }
        }

        // No selection is passed, so only the row with this id is changed. The update notifies the
        // observer again, and the matched entry has already been removed by then.
        int numRowsUpdated = context.getContentResolver().update(uri, cv, null, null);
        if (DBG) Log.d(TAG, "updateCallLog() updated rows=" + numRowsUpdated
                   + "  for _ID=" + callLogRowId);

        // The newest row is re-read only to log it. Nothing is changed here.
        CallLogCursorWrapper cursor = CallLogCursorWrapper.getMostRecentRow(context);
        if (null == cursor) {
            Log.e(TAG, "BackgroundCallLogUpdater() CallLog query returned a null cursor.");
            return;
        }
        cursor.moveToFirst();
        CursorUtils.dumpCursor(TAG, cursor);
        cursor.close();
    }

    /**
     * Sparse array of calls that completes a pending destroy once the last
     * call has been removed.
     */
    private class CallsSparseArray extends IterableSparseArray<CallInfo>{

        public CallsSparseArray(int maxCalls) {
            super(maxCalls);
        }

        /**
         * remove and delete both go through delete, so the pending-destroy check runs whichever is
         * called. The argument is a key (call id), as in SparseArray.
         */
        @Override
        public void remove(int index) {
            delete(index);
        }

        @Override
        public void delete(int index) {
            super.delete(index);
            // Completes a destroy() that was deferred while calls were still tracked.
            if (size() == 0 && sIsDestroyed) {
                doDestroy();
            }
        }
    }

    /** Performs the actual destruction routines in the class including
     * removing the content observer from the contentresolver,
     * making members null, and so forth. */
    private static void doDestroy() {
        // Afterwards every static is null, so the next getInstance builds a new instance and
        // registers a new observer.
        if (null != sCallLogObserver) {
            sContext.getContentResolver().unregisterContentObserver(sCallLogObserver);
        }
        sCallLogObserver = null;
        sHandoverCalls = null;
        sContext = null;
        sInstance = null;
    }

    /**
     * Runs after the call log changed: queries the most recent call log row,
     * matches it to a tracked call by number and updates its duration/call
     * type fields.
     */
    private static class BackgroundCallLogUpdater extends Thread {
        private final Context mContext;

        public BackgroundCallLogUpdater(Context context) {
            mContext = context;
        }

        @Override
        public void run() {
            // Only the single newest call log row is examined, whatever change caused the
            // notification.
            CallLogCursorWrapper cursor = CallLogCursorWrapper.getMostRecentRow(mContext);
            if (null == cursor) {
                Log.e(TAG, "BackgroundCallLogUpdater() CallLog query returned a null cursor.");
                return;
            }

            cursor.moveToFirst();
            if (cursor.getCount() != 1) {
                Log.e(TAG, "BackgroundCallLogUpdater() CallLog query returned unexpected number "
                        + "of rows in the cursor. count=" + cursor.getCount());
                cursor.close();
                return;
            }
            CursorUtils.dumpCursor(TAG, cursor);

            CallInfo callInfo = null;
            synchronized (sHandoverCallsLock) {
                // Only outgoing-type rows match. Numbers are compared with
                // PhoneNumberUtils.compare, which tolerates formatting differences. If two tracked
                // calls share a number, the one with the lower call id wins.
                for (CallInfo c : sHandoverCalls) {
                    // put a filter in here so only OUTGOING_TYPE(2) calls are found
                    if (CallLog.Calls.OUTGOING_TYPE == cursor.getCallType()
                            && PhoneNumberUtils.compare(c.mCall.getNumber(), cursor.getNumber())){
                        if (DBG) Log.d(TAG, "BackgroundCallLogUpdater found a match");
                        callInfo = c;
                        break;
                    }
                }
            }

            if (null != callInfo) {
                    Log.w(TAG,"BackgroundCallLogUpdater updating CallLog row=" + cursor.getId());
                    synchronized (sHandoverCallsLock) {
                        if (DBG) Log.d(TAG,
                                "BackgroundCallLogUpdater() removing CallInfo from sHandoverCalls");
                        // Removing before updateCallLog means the notification caused by that
                        // update no longer finds this entry.
                        sHandoverCalls.remove(callInfo.mCall.getCallId());
                    }

                    updateCallLog(mContext, callInfo, cursor.getId(), cursor.getDuration());
            } else {
                Log.w(TAG, "BackgroundCallLogUpdater didn't find a match with any CallInfo");
            }
            cursor.close();
        }
    }


    /**
     * Runs after the call log changed while temporary contacts exist: matches
     * the most recent call log row to a call with a temporary contact, deletes
     * that contact and updates the call log row.
     */
    private static class BackgroundDeleter extends Thread {

        private Context mContext;

        public BackgroundDeleter(Context context) {
            mContext = context;
        }

        @Override
        public void run() {
            CallLogCursorWrapper cursor = CallLogCursorWrapper.getMostRecentRow(mContext);
            if (null == cursor) {
                Log.e(TAG, "BackgroundDeleter: CallLog query returned a null cursor.");
                return;
            }

            cursor.moveToFirst();
            if (cursor.getCount() != 1) {
                Log.e(TAG, "BackgroundDeleter: CallLog query returned unexpected number "
                        + "of rows in the cursor. count=" + cursor.getCount());
                cursor.close();
                return;
            }

            // name and number carry over between iterations. A call with a raw contact that fits
            // none of the three cases is checked with the previous call's values.
            String name = "";
            String number = "";

            CallInfo callInfo = null;
            CursorUtils.dumpCursor(TAG, cursor);
            synchronized (sHandoverCallsLock) {
                for (CallInfo c : sHandoverCalls) {
                    if (null != c.mRawContactUri) {
                        if (DBG)
                            Log.w(TAG, "BackgroundDeleter some temp contacts to be deleted");

                    if (c.mCall.getCnapNamePresentation() == Call.PRESENTATION_ALLOWED
                            && !TextUtils.isEmpty(c.mCall.getCnapName())) {
                        name = c.mCall.getCnapName();
                        number = c.mCall.getNumber();
                    } else if (c.mCall.getNumberPresentation() == Call.PRESENTATION_RESTRICTED) {
                        name = mContext.getString(ContactsHelper.PresentationType.PRIVATE.mStringResId);
                        // A private call is matched by this fixed number and the localized private
                        // label, not by the call's own number.
                        number = "0000000000";
                    } else  if (c.mCall.getNumberPresentation() == Call.PRESENTATION_PAYPHONE) {
                        name = mContext.getString(ContactsHelper.PresentationType.PAYPHONE.mStringResId);
                        number = c.mCall.getNumber();
                    }

                    // A row matches only if it is outgoing and has cached number type 0. Its
                    // cached label must be a single space and its cached name must equal the name
                    // built above.
                    if (DBG) Log.w(TAG, "BackgroundDeleter name=" + name + "  number=" + number);

                        // put a filter in here so only OUTGOING_TYPE(2) calls are found
                        if (CallLog.Calls.OUTGOING_TYPE == cursor.getCallType()
                                && cursor.getCachedNumberType() == 0
                                && " ".equals(cursor.getCachedNumberLabel())
                                && name.equals(cursor.getCachedName())
                                && PhoneNumberUtils.compare(number, cursor.getNumber())){
                            Log.w(TAG, "BackgroundDeleter found a match");
                            callInfo = c;
                            break;
                        } else {
                            Log.w(TAG, "BackgroundDeleter no match for name=" + name
                                    + "  number=" + number);
                        }
                    }
                }
            }

            if (null != callInfo) {
                Log.w(TAG,"BackgroundDeleter deleting contact=" + callInfo.mRawContactUri);
                // The contact is deleted outside the lock, before the entry is removed. The
                // cursor's duration is then passed to updateCallLog as the cellular seconds.
                ContactsHelper.deleteContact(mContext, callInfo.mRawContactUri);

                synchronized (sHandoverCallsLock) {
                    if (DBG) Log.d(TAG, "BackgroundDeleter() removing CallInfo from sHandoverCalls");
                    sHandoverCalls.remove(callInfo.mCall.getCallId());
                }

                updateCallLog(mContext, callInfo, cursor.getId(), cursor.getDuration());
            } else {
                Log.w(TAG, "BackgroundDeleter didn't find a match with any temp contacts");
            }
            cursor.close();
        }
    }
}

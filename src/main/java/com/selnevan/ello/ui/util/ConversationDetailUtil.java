package com.selnevan.ello.ui.util;

import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

import com.selnevan.ello.activation.dto.KinLog;
import com.selnevan.ello.ngn.NgnApplication;
import com.selnevan.ello.ngn.NgnEngine;
import com.selnevan.ello.ngn.model.NgnConversationDetail;
import com.selnevan.ello.ngn.model.NgnPhoneNumber;
import com.selnevan.ello.ngn.utils.NgnIntentUtils;
import com.selnevan.ello.provider.ProviderUtil;
import com.selnevan.ello.services.messaging.util.IxvoliaMessagingUtil;

import java.util.ArrayList;

public class ConversationDetailUtil {
    /**
     * Giving two lines for event day in CDV
     */
    public static final int CDV_DATE_BREAKER = 12;
    /**
     * Giving two lines for event day in GCDV
     */
    public static final int GCDV_DATE_BREAKER = 5;
    public static final String TAG = "SmartChat:ConversationDetailUtil";

    /**
     * This function used to form conversation detail from given list.If we
     * get BULK change fetch the data from db, otherwise the given list is
     * returned as it is
     *
     * @param mNgnConversationDetail
     * @param ngnPhoneNumber
     * @param eventId
     * @param eventType
     * @param dbChangeType
     * @param contactId
     * @param receivedNumber
     * @return
     */
    public static ArrayList<NgnConversationDetail> formConversationDetailList(
            ArrayList<NgnConversationDetail> mNgnConversationDetail,
            NgnPhoneNumber ngnPhoneNumber, int eventId, int eventType,
            int dbChangeType, int contactId, String receivedNumber, int threadId) {

        KinLog.i(TAG,
                "Enter formConversationDetailList contactId: " + contactId
                        + " receivedNumber: " + receivedNumber + " eventId: "
                        + eventId + " eventType: " + eventType
                        + " dbChangeType: " + dbChangeType + " threadId : " + threadId);

        // A null input becomes an empty list, so the result is never null for non-BULK changes.
        if (mNgnConversationDetail == null) {
            mNgnConversationDetail = new ArrayList<NgnConversationDetail>();
        }
        // Only a BULK change reloads from the database, and it replaces the input list. For any
        // other type the list is returned unchanged, and eventId and eventType are only logged.
        if (dbChangeType == NgnIntentUtils.DBChangeType.BULK.ordinal()) {
            mNgnConversationDetail = handleBulkChange(mNgnConversationDetail, ngnPhoneNumber, contactId, receivedNumber,threadId);
        }

        KinLog.i(TAG, "Exit formConversationDetailList");
        return mNgnConversationDetail;
    }

    /**
     * This function used to fetch the conversation detail for the given
     * contact from db
     *
     * @param mNgnConversationDetail
     * @param ngnPhoneNumber
     * @param contactId
     * @param receviedNumber
     * @param threadId
     * @return
     */
    private static ArrayList<NgnConversationDetail> handleBulkChange(
            ArrayList<NgnConversationDetail> mNgnConversationDetail,
            NgnPhoneNumber ngnPhoneNumber, int contactId, String receviedNumber, int threadId) {


        KinLog.i(TAG, "Enter handleBulkChange : ");

        // With no received number the query runs with a null phone number, so ngnPhoneNumber is
        // ignored.
        if (receviedNumber == null) {
            // ProviderUtil must return a non-null ArrayList, because the cast and the size() log
            // below rely on it.
            mNgnConversationDetail = ProviderUtil.getConversationDetail(contactId, null,threadId);
        } else {
            mNgnConversationDetail = ProviderUtil.getConversationDetail(contactId, ngnPhoneNumber,threadId);
        }
        KinLog.d(TAG, "Exit handleBulkChange mNgnConversationDetail size: "+ mNgnConversationDetail.size());
        return mNgnConversationDetail;
    }

    /**
     * This function used to form group conversation for the given group id
     *
     * @param mNgnConversationDetail
     * @param eventId
     * @param eventType
     * @param dbChangeType
     * @param groupId
     * @return
     */
    public static ArrayList<NgnConversationDetail> formGroupConversationDetail(
            ArrayList<NgnConversationDetail> mNgnConversationDetail,
            int eventId, int eventType, int dbChangeType, int groupId, ArrayList<NgnPhoneNumber> memberList, int threadId) {

        KinLog.d(TAG, "Enter formGroupConversationDetail groupId: " + groupId
                + " eventId: " + eventId + " eventType: " + eventType
                + " dbChangeType: " + dbChangeType + " threadId : "+ threadId);

        // A null input becomes an empty list, as in formConversationDetailList.
        if (mNgnConversationDetail == null) {
            mNgnConversationDetail = new ArrayList<NgnConversationDetail>();
        }
        // Same rule as the one-to-one case: only BULK replaces the list with the group query
        // result, and memberList is passed through to it.
        if (dbChangeType == NgnIntentUtils.DBChangeType.BULK.ordinal()) {
            mNgnConversationDetail = handleBulkChangeInGroup(
                    mNgnConversationDetail, groupId, memberList, threadId);
        }

        KinLog.i(TAG, "Exit formGroupConversationDetail");
        return mNgnConversationDetail;
    }

    /**
     * This function used to form group of data for group conversation
     * detail
     *
     * @param mNgnConversationDetail
     * @param groupId
     * @param memberList
     * @param threadId
     * @return
     */
    private static ArrayList<NgnConversationDetail> handleBulkChangeInGroup(
            ArrayList<NgnConversationDetail> mNgnConversationDetail,
            int groupId, ArrayList<NgnPhoneNumber> memberList, int threadId) {

        KinLog.i(TAG, "Enter handleBulkChangeInGroup : "
                + "groupId : " + groupId + " threadId : "+ threadId);
        mNgnConversationDetail = ProviderUtil.getGroupConversationDetail(groupId, memberList, threadId);
        KinLog.i(TAG, "Exit handleBulkChangeInGroup");
        return mNgnConversationDetail;
    }

    public static void lockUnlockEvent(NgnConversationDetail conversationDetailItem, boolean setFlag) {
        KinLog.i(TAG, "Enter lockUnlockEvent " + "lockUnlockEvent.eventId: "
                + conversationDetailItem.eventId + " conversationDetailItem.nativeEventId: "
                + conversationDetailItem.nativeEventId + " conversationDetailItem.eventType: "
                + conversationDetailItem.eventType);

        // The native lock state changes first. The "lock_unlock" broadcast then goes to the item's
        // own number, whereas deleteEvent uses the caller's receivedNumber.
        NgnEngine.getInstance().getIxvoliaMessagingService().lockUnlockEventFromNative(
                conversationDetailItem.nativeEventId,
                conversationDetailItem.conversationDetailEventType, setFlag);
        IxvoliaMessagingUtil.sendMessageUpdateBroadcast(
                conversationDetailItem.number,
                "lock_unlock");
    }

    /**
     * This function used to delete particular event from given list
     *
     * @param contactId
     * @param receivedNumber
     * @param conversationDetailItem
     */
    public static void deleteEvent(int contactId, String receivedNumber,
                                   NgnConversationDetail conversationDetailItem) {

        KinLog.i(TAG, "Enter deleteEvent " + "conversationDetailItem.eventId: "
                + conversationDetailItem.eventId
                + " conversationDetailItem.nativeEventId: "
                + conversationDetailItem.nativeEventId
                + " conversationDetailItem.eventType: "
                + conversationDetailItem.eventType);

        // locked == 0 means the event is unlocked. Any other value skips both the native delete
        // and the "delete" broadcast.
        if (0 == conversationDetailItem.locked) {
            NgnEngine.getInstance()
                    .getIxvoliaMessagingService()
                    .deleteEventFromNative(
                            conversationDetailItem.nativeEventId,
                            conversationDetailItem.conversationDetailEventType);
            IxvoliaMessagingUtil
                    .sendMessageUpdateBroadcast(
                            receivedNumber,
                            "delete");
        } else {
            KinLog.i(TAG, "Event is in locked state so cannot be deleted");
        }
    }

    /**
     * Builds a custom toast view from the application context, so no activity is needed. It must
     * run on a thread with a Looper, normally the main thread, because Toast requires one.
     */
    public static void displayToast(int resID) {
        TextView detailTxt = new TextView( NgnApplication.getContext());
        detailTxt.setText(resID);
        detailTxt.setBackgroundColor(Color.DKGRAY);
        detailTxt.setTextColor(Color.WHITE);
        // Padding is 10 pixels on every side, so it does not scale with screen density.
        detailTxt.setPadding(10, 10, 10, 10);
        detailTxt.setGravity(Gravity.CENTER);

        // create a Toast
        Toast myToast = new Toast( NgnApplication.getContext());
        myToast.setView(detailTxt);
        myToast.setDuration(Toast.LENGTH_SHORT);

        myToast.show();
    }
}

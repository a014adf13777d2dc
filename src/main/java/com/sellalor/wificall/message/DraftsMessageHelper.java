/*
 * Carries out draft operations against the message provider. handleCommand dispatches a command
 * code to insert, fetch, delete or load recent drafts. Inserting builds either an MMS or an SMS
 * draft event, resolves the thread id, writes the event through ProviderUtil and sends a
 * broadcast. Fetching and the recent list reply through the ResultReceiver using codes from
 * DraftMessageResultReceiver, while deleting sends a refresh broadcast. The service creates the
 * helper with new and does not start it as a service; it extends BaseDraftHelperService and uses
 * that class's command constants.
 */
package com.sellalor.wificall.message;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.selnevan.ello.activation.dto.KinLog;
import com.selnevan.ello.ngn.NgnApplication;
import com.selnevan.ello.ngn.NgnEngine;
import com.selnevan.ello.ngn.model.NgnConversationDetail;
import com.selnevan.ello.ngn.model.NgnEventMms;
import com.selnevan.ello.ngn.model.NgnEventSMS;
import com.selnevan.ello.ngn.model.NgnPhoneNumber;
import com.selnevan.ello.provider.ProviderUtil;
import com.selnevan.ello.services.messaging.util.IxvoliaMessagingUtil;
import com.selnevan.ello.ui.model.AttachmentInfo;
import com.selnevan.ello.ui.model.AudioAttachmentModel;
import com.selnevan.ello.ui.model.ContactAttachmentModel;
import com.selnevan.ello.ui.model.ImageAttachmentModel;
import com.selnevan.ello.ui.model.LocationAttachmentModel;
import com.selnevan.ello.ui.model.VideoAttachmentModel;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;

public class DraftsMessageHelper extends BaseDraftHelperService {
    private static final String TAG ="SmartChat:DraftsMessageHelper";

    /**
     * Only the retrieve and recent-list commands use the receiver. Any other code, such as the
     * default -1, matches no case and does nothing.
     */
    protected void handleCommand(int command, ResultReceiver receiver,DraftsMessageModel draftsDataModel) {

        KinLog.d(TAG, "handleCommand command: " + command);
        switch (command) {
            case COMMAND_CREATE:
                insertDraftEvent(draftsDataModel);
                break;

            case COMMAND_RETREIVE:
                getConversationDetail(draftsDataModel,receiver);
                break;

            case COMMAND_DELETE:
                deleteDraftConversation(draftsDataModel);
                break;

            case COMMAND_GET_RECENT:
                getRecentsForDraft(receiver);
                break;

        }
    }

    /**
     * Loads recents through the messaging service, then sends SHOW_DRAFT_RECENTS with a null
     * bundle, so the result carries no data.
     */
    private void getRecentsForDraft(ResultReceiver receiver) {
        KinLog.d(TAG,"Enter getRecentsForDraft..");
        NgnEngine.getInstance().getIxvoliaMessagingService().loadRecentsForDrafts();
        receiver.send(DraftMessageResultReceiver.SHOW_DRAFT_RECENTS,null);
    }

    /**
     * Fills an MMS draft in the drafts box, marked read and unlocked and timestamped now.
     * contactId is set only when positive. An attachment model is built only when both uri and
     * type are present: AttachmentInfo.getAttachmentType maps the type to 1 to 5. The location
     * model is built from the application context and does not use the uri. Any other value only
     * logs and leaves mAttachmentModel unset.
     */
    private void createNgnMmsEvent(NgnEventMms ngnEventMms, String recipient, Uri uri, String type, String text,int threadId,int contactId) {
        // Create the NGN event
        KinLog.d(TAG,"Enter createNgnMmsEvent : threadId : "+threadId);
        ngnEventMms.number = recipient;
        ngnEventMms.read = 1;
        ngnEventMms.mmsText = text;
        ngnEventMms.timestamp = System.currentTimeMillis();
        ngnEventMms.mmsType = android.provider.Telephony.Mms.MESSAGE_BOX_DRAFTS;
        ngnEventMms.locked = 0;
        ngnEventMms.status = 9;
        if(contactId > 0  ) {
            ngnEventMms.contactId = contactId;
        }

        if(uri != null && type != null) {
            ngnEventMms.mAttachmentInfo = new AttachmentInfo();
            ngnEventMms.mAttachmentInfo.mAttachmentType = type;
            int attachmentModelType = AttachmentInfo.getAttachmentType(type);
            switch (attachmentModelType) {
                case 1:
                    ngnEventMms.mAttachmentInfo.mAttachmentModel = new ImageAttachmentModel(uri);
                    break;

                case 2:
                    ngnEventMms.mAttachmentInfo.mAttachmentModel = new VideoAttachmentModel(uri);
                    break;

                case 3:
                    ngnEventMms.mAttachmentInfo.mAttachmentModel = new AudioAttachmentModel(uri);
                    break;

                case 4:
                    ngnEventMms.mAttachmentInfo.mAttachmentModel = new ContactAttachmentModel(uri);
                    break;
                case 5:
                    ngnEventMms.mAttachmentInfo.mAttachmentModel = new LocationAttachmentModel(NgnApplication.getContext());
                    break;

                default:
                    KinLog.i(TAG, "unsupported content type!"+type);
                    break;

            }

        }
        // threadId may still be the model's -1 when no members were given.
        ngnEventMms.groupId = threadId;
    }


    /**
     * The SMS counterpart of createNgnMmsEvent. It writes the draft as a read, unlocked,
     * draft-type SMS timestamped now, and sets contactId only when positive.
     */
    private void createNgnSmsEvent(NgnEventSMS ngnEventSMS, String number, String text, int threadId, int contactId) {
        KinLog.d(TAG,"Enter createNgnSmsEvent : threadId : "+threadId);
        ngnEventSMS.number = number;
        ngnEventSMS.read = 1;
        ngnEventSMS.smsPath = 1;
        ngnEventSMS.smsText = text;
        ngnEventSMS.timestamp = System.currentTimeMillis();
        ngnEventSMS.locked = 0;
        ngnEventSMS.smsType = android.provider.Telephony.Sms.MESSAGE_TYPE_DRAFT;
        ngnEventSMS.status = 7;
        if(contactId > 0  ) {
            ngnEventSMS.contactId = contactId;
        }
        ngnEventSMS.groupId = threadId;

    }


    public void insertDraftEvent(DraftsMessageModel data) {

        KinLog.d(TAG, "Enter insertDraftEvent..");

        ArrayList<NgnPhoneNumber> memberList = data.getMemberList();

        String text = data.getMessage();
        Uri attachmentUri = data.getAttachmentUri();
        String contentType = data.getAttachmentType();
        int contactId = data.getContactId();
        KinLog.d(TAG, "contactId: " + contactId);
        // Returns early only when all three are missing: members, text and a complete
        // uri-plus-type attachment.
        if (memberList == null && text == null && (attachmentUri == null || contentType == null)) {
            KinLog.d(TAG, "insertDraftsEvent no drafts message to save!");
            return;
        }
        String contactNumber = "";
        int threadId = data.getGroupId();

        boolean isGroupMessage = false;

        // With more than one member, the list is copied into a LinkedHashSet, which keeps order
        // and drops duplicates. contactNumber stays "" for groups. A thread id is looked up or
        // created only when the model carries none (<= 0, default -1).
        if (memberList.size() > 1) {

            isGroupMessage = true;

            LinkedHashSet<NgnPhoneNumber> members = new LinkedHashSet<NgnPhoneNumber>();
            for (Iterator<NgnPhoneNumber> iter = memberList.iterator(); iter.hasNext(); ) {
                members.add(iter.next());
            }
            if (threadId <= 0) {
                threadId = IxvoliaMessagingUtil.getOrCreateThreadId(NgnApplication.getContext(), members);
            }
        }
        else if (memberList.size() >0) {
            isGroupMessage = false;
            // With one member, only its number is used, wrapped in a new NgnPhoneNumber to resolve
            // the thread id.
            Iterator<NgnPhoneNumber> iterator = memberList.iterator();
            NgnPhoneNumber ngnPhoneNumber = iterator.next();
            contactNumber = ngnPhoneNumber.getNumber();
            LinkedHashSet<NgnPhoneNumber> members = new LinkedHashSet<NgnPhoneNumber>();
            members.add(new NgnPhoneNumber(contactNumber));
            if (threadId <= 0) {
                threadId = IxvoliaMessagingUtil.getOrCreateThreadId(NgnApplication.getContext(), members);
            }
            KinLog.d(TAG, "insertDraftsEvent number: " + contactNumber);

        }
        else {
            // With no members, contactNumber stays "" and threadId keeps the model's value.
            KinLog.w(TAG, "insertDraftsEvent memberlist size is 0!");
        }

        boolean isGroupMessaging = NgnEngine.getInstance().getConfigurationService().getBoolean("MMS_GROUP_MMS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry",
                true);
        KinLog.d(TAG, "insertDraftsEvent isGroupMessaging : " + isGroupMessaging);
        boolean draftMmsEvent = false;
        // Chooses MMS when there is a complete attachment, or when group messaging is on (default
        // true), there is a group and text is non-empty. Example: 3 members, text "hi", no
        // attachment, config true gives MMS. The same input with config false goes to the SMS
        // branch with contactNumber "".
        if ((attachmentUri != null && contentType != null) ||
                (isGroupMessaging && isGroupMessage && !text.isEmpty())) {
            draftMmsEvent = true;
        }

        if(draftMmsEvent) {
            KinLog.d(TAG, "insertDraftsEvent mms event attachmentUri : " + (attachmentUri == null ? "null" : attachmentUri) + " message: " + text + " threadId : " + threadId);

            NgnEventMms ngnEventMms = new NgnEventMms();
            createNgnMmsEvent(ngnEventMms, contactNumber, attachmentUri, contentType, text, threadId, contactId);
            ProviderUtil.insertDraftMmsEventToDB(ngnEventMms);

        }
        else {
            // An empty text ends here without writing or broadcasting.
            if(contactNumber == null || text.isEmpty()) {
                KinLog.d(TAG, "insertDraftsEvent neither mms or sms!");
                return;
            }

            KinLog.d(TAG, "insertDraftsEvent Sms event number : " + contactNumber +  " message : " + text + " threradId : " +
                    threadId + " contactId: " + contactId);

            NgnEventSMS ngnEventSMS = new NgnEventSMS();

            createNgnSmsEvent(ngnEventSMS, contactNumber, text, threadId, contactId);
            ProviderUtil.insertDraftSmsEventToDB(ngnEventSMS);

        }
        // Sent after either insert, but not after the early returns.
        sendDraftsBroadcast("com.ixvolia.ello.draftscreated");

    }

    /**
     * A group lookup happens only when contactId is -1, no number is set and there are more than
     * one member. In that case the group id is resolved as in insertDraftEvent. Otherwise the
     * contact lookup gets contactId and number, either of which may be unset. When neither lookup
     * runs, a null detail is still put in the bundle and sent.
     */
    public void getConversationDetail(DraftsMessageModel data, ResultReceiver receiver) {
        KinLog.d(TAG,"Enter getConversationDetail..");

        NgnConversationDetail conversationDetail = null;

        Bundle bundle = new Bundle();
        if ((data.getContactId() == -1) && (data.getNgnPhoneNumber() == null)) {

            if (data.getMemberList() != null && data.getMemberList().size() > 1) {

                int groupId = data.getGroupId();
                KinLog.d(TAG, "getConversationDetail for group groupId: " + groupId);
                if (groupId <= 0) {
                    KinLog.i(TAG, "groupId ID is invalid read from Native");
                    groupId = IxvoliaMessagingUtil.getOrCreateThreadId(NgnApplication.getContext(),
                            new LinkedHashSet<NgnPhoneNumber>(data.getMemberList()));
                }
                conversationDetail = ProviderUtil.getDraftConversationDetailForGroup(groupId);

            } else {
                    KinLog.i(TAG,"Could not get the conversation as we do not have contact information.");

                }
        }
        else {
            KinLog.d(TAG, "getConversationDetail for contact contactId : " + data.getContactId() + " number: " +
                    (data.getNgnPhoneNumber() == null ? "null" : data.getNgnPhoneNumber().getNumber()));
            conversationDetail = ProviderUtil.getDraftConversationDetail(data.getContactId(), data.getNgnPhoneNumber());
        }
        bundle.putSerializable("ngnConversationDetail", conversationDetail);
        // With a null receiver the lookup runs but nothing is returned.
        if (receiver != null) {
            receiver.send(DraftMessageResultReceiver.SHOW_DRAFT_MESSAGE, bundle);
        }


    }

    /**
     * Resolves a group id only for multi-member drafts that lack one. It then passes contactId,
     * number and group id together to the provider delete and always sends a refresh broadcast
     * afterward.
     */
    public void deleteDraftConversation(DraftsMessageModel data ) {

        KinLog.d(TAG,"Enter deleteDraftConversation");
        int groupId = data.getGroupId();
        KinLog.d(TAG, "deleteDraftConversation for group groupId: " + groupId);
        if(data.getMemberList() != null && data.getMemberList().size() > 1 && groupId <= 0) {
            groupId = IxvoliaMessagingUtil.getOrCreateThreadId(NgnApplication.getContext(),
                    new LinkedHashSet<NgnPhoneNumber>(data.getMemberList()));
        }
        KinLog.d(TAG,"groupId : "+groupId);
        ProviderUtil.deleteDraftEvent(data.getContactId(),data.getNgnPhoneNumber(), groupId);

        sendDraftsBroadcast("com.ixvolia.ello.draftsrefresh");

    }

    /**
     * Sends an implicit broadcast from the application context. A null action leaves the intent
     * without an action.
     */
    private void sendDraftsBroadcast(String action) {

        KinLog.d(TAG,"Enter sendDraftsCreatedBroadcast");
        Intent sendDraftsBroadCast = new Intent();
        if(action != null) {
            sendDraftsBroadCast.setAction(action);
        }
        NgnApplication.getContext().sendBroadcast(sendDraftsBroadCast);
        KinLog.d(TAG,"Exit sendDraftsCreatedBroadcast");

    }
}

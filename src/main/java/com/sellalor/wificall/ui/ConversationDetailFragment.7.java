package com.sellalor.wificall.ui;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.sellalor.wificall.R;
import com.sellalor.wificall.message.DraftMessageResultReceiver;
import com.ixvolia.mmslib.MMSLibWrapper;
import com.selnevan.ello.activation.KinetoPhoneStateListener;
import com.selnevan.ello.activation.dto.DtoUtils;
import com.selnevan.ello.activation.dto.KinLog;
import com.selnevan.ello.analytics.AnalyticsLogger;
import com.selnevan.ello.ngn.NgnApplication;
import com.selnevan.ello.ngn.NgnEngine;
import com.selnevan.ello.ngn.model.NgnConversationDetail;
import com.selnevan.ello.ngn.model.NgnPhoneNumber;
import com.selnevan.ello.ngn.services.INgnConfigurationService;
import com.selnevan.ello.ngn.services.INgnSipService;
import com.selnevan.ello.ngn.services.impl.NgnNetworkService;
import com.selnevan.ello.ngn.services.impl.NgnSipService;
import com.selnevan.ello.ngn.sip.NgnMsrpSession;
import com.selnevan.ello.ngn.utils.NgnIntentUtils;
import com.selnevan.ello.ngn.utils.NgnMsrpUtil;
import com.selnevan.ello.ngn.utils.NgnStringUtils;
import com.selnevan.ello.ui.model.AttachmentInfo;
import com.selnevan.ello.ui.util.AVChat;
import com.selnevan.ello.ui.util.ConversationDetailUtil;
import com.selnevan.ello.ui.util.RegistrationRulesUtil;
import com.selnevan.ello.ui.util.UIUtils;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Activity for a single conversation thread: it lists messages, composes SMS/MMS and starts
 * cellular or Wi-Fi calls for one contact or number.
 */
@SuppressLint({ "ValidFragment", "NewApi" })
public class ConversationDetailFragment extends FragmentActivity implements
        View.OnClickListener, DraftMessageResultReceiver.DraftResultReceiver {

    private ConversationDetailAdapter mConversationDetailAdapter;

    private NgnMsrpSession mMsrpSession;

    private boolean hasAttachment = false;
    private LinearLayout bottomIconBar = null;

    // Global variables
    private EditTextBackEvent typeMessage = null;
    private EditTextBackEvent textMessageAttachment = null;

    private int contactId = -1;
    private AttachmentInfo mAttachmentInfo = null;

    private ListView listView = null;

    private String displayName;

    // These lists are public and static and are replaced on every resume. Readers see whatever the
    // most recently resumed instance set.
    public static List<NgnPhoneNumber> cdvNumberList;
    public static List<NgnPhoneNumber> cdvScrollNumberList;

    private List<NgnPhoneNumber> numberList = null;

    private static String messageBkp = null; // backup of the message text, used when the composer is empty

    private MarkAsReadHandler mMarkAsReadHandler;

    // These static flags are shared by all instances and persist for the life of the process.
    public static  boolean isActivityResumed = false;
    private static int timesEntered = 0;
    private static boolean isActivityFinished = false;

    private ImageButton shareButton = null;

    public static  DialogFragment mdialogFragment = null;
    private ResendMessageClickListener mResendMessageClickListener;

    public static String nonContactNumber = null;
    private DraftMessageResultReceiver mDraftsReceiver;

    @Override
    protected void onResume() {
        super.onResume();

        KinLog.i("SmartChat::ConversationDetailFragment", "onResume()");

        boolean isAttachmentEnabled = KinetoPhoneStateListener.enableAttachment();
        if (shareButton != null && isAttachmentEnabled) {
            shareButton.setVisibility(View.VISIBLE);
        } else {
            shareButton.setVisibility(View.GONE);
        }


        isActivityResumed = true;

        // The lists are rebuilt on every resume. onStop sets cdvNumberList back to null.
        cdvNumberList = new ArrayList<NgnPhoneNumber>();
        cdvScrollNumberList = new ArrayList<NgnPhoneNumber>();

        if (contactId > 0) {

            cdvNumberList = NgnEngine.getInstance().getContactService().getContactInformation(contactId);
            // For a contact, both static lists refer to the same list object, so changing one also
            // changes the other.
            cdvScrollNumberList = cdvNumberList;
        }
        else if (nonContactNumber != null) {
            // For a non-contact, the two lists are separate but hold the same NgnPhoneNumber
            // instance. When there is neither a contact id nor a number, both lists stay empty.
            NgnPhoneNumber number = new NgnPhoneNumber(nonContactNumber);
            cdvNumberList.add(number);
            cdvScrollNumberList.add(number);
        }

        // timesEntered is static, so this initial scroll to the last message runs only once per
        // process, not once per visit. With an empty adapter the size is -1.
        if (timesEntered == 0) {
            int size = mConversationDetailAdapter.getCount()-1;
            KinLog.i("SmartChat::ConversationDetailFragment", "onResume() ::timesEntered == 0:size: " + size);
            listView.setSelection(size);

            timesEntered = 1;
        }

        /**
         * To dismiss dialog when activity is resumed
         */
        if(mdialogFragment!=null && mdialogFragment.isMenuVisible())
        mdialogFragment.dismiss();
    }

    @Override
    protected void onStart() {

        super.onStart();

        KinLog.i("SmartChat::ConversationDetailFragment", "onStart()");

        /**
         * Delete message Buffer to ensure any older messages are not set
         * for a new Conversation
         */


        deleteDraftMessage();

        // Update WiFi Calling button
        updateWiFiCallingButton();

        boolean status = setViewForContactOrNonContact();

        if (status) {

            mConversationDetailAdapter = new ConversationDetailAdapter(this,contactId,nonContactNumber,mResendMessageClickListener);

            // nonContactNumber may be null here when the conversation belongs to a contact.
            NgnPhoneNumber ngnPhoneNumber = new NgnPhoneNumber(nonContactNumber);

            // -1, -1 and the BULK ordinal ask for the whole thread to be loaded at once.
            formConversationDetailList(ngnPhoneNumber, -1, -1,
                    NgnIntentUtils.DBChangeType.BULK.ordinal());

            listView = (ListView) findViewById(R.id.conversation_list);
            // added dummy footer view. otherwise last chat msg hides behind the
            // keyboard.
            View footerView = getLayoutInflater()
                    .inflate(R.layout.list_footer, null);
            KinLog.d("SmartChat::ConversationDetailFragment",
                    "listView.getFooterViewsCount() : "
                            + listView.getFooterViewsCount());
            // onStart runs on every restart. Adding the footer only when none exists keeps footers
            // from stacking up.
            if ((listView != null)
                    && (listView.getFooterViewsCount() <= 0)) {
                listView.addFooterView(footerView);
            }


            if (listView != null) {
                listView.setAdapter(mConversationDetailAdapter);
            }

            KinLog.i("SmartChat::ConversationDetailFragment", "setSelection # 3 @ "
                    + mConversationDetailAdapter.getCount());
            // Position getCount() is the footer's position, because the footer follows the adapter
            // rows. Selecting it scrolls past the last message.
            listView.setSelection(mConversationDetailAdapter.getCount());

            // The mark-as-read handler is triggered with message code 10 once the list is filled.
            mMarkAsReadHandler.sendEmptyMessage(10);

            displayClientVersionPopUp(this);
        }

    }

    @Override
    protected void onStop() {
        super.onStop();
        KinLog.i("SmartChat::ConversationDetailFragment", "onStop()");

        cdvNumberList = null;

        // The draft receiver is detached from this activity before it stops.
        if (mDraftsReceiver != null) {
            mDraftsReceiver.setReceiver(null);
        }

        // A draft is stored only when the thread already has at least one message.
        if (mConversationDetailAdapter.getCount() > 0) {
            saveDraftsMessage();
        } else {
            KinLog.w("SmartChat::ConversationDetailFragment", "No Conversations exists for the thread. So don't store draft message");
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        KinLog.d("SmartChat::ConversationDetailFragment", "onClick(View " + v + ", id " + id + ")...");

        switch (id) {

            case R.id.share_button:
                KinLog.i("SmartChat::ConversationDetailFragment", "Share button clicked");

                // Attachments are refused while an AV session is active and pullback is enabled.
                // The break skips updating and opening the share button.
                if (AVChat.isActiveSession() && RegistrationRulesUtil.isPullbackEnabled()) {
                    Toast.makeText(this, R.string.toast_mms_attachment_during_wifi_call,
                            Toast.LENGTH_SHORT).show();

                    KinLog.i("SmartChat::ConversationDetailFragment", "MMS feature is not available during WiFi call.");
                    break;

                }
                updateShareButton();
                handleShareButtonClick();
                break;

            case R.id.conversation_detail_photo:
                List<Integer> contactIds = UIUtils.getContactIdsForNgnPhoneNumber(new NgnPhoneNumber(
                        nonContactNumber));

                // When several contacts share the number, the detail screen opens for the first id
                // the iterator returns.
                if (contactIds != null && contactIds.size() > 1) {
                    int firstMultiContactId = contactIds.iterator().next();
                    KinLog.i("SmartChat::ConversationDetailFragment", "Contact exists launch multi contact detail activity firstMultiContactId: " + firstMultiContactId);
                    ConversationListUtil.startActivity(this, 10,
                            firstMultiContactId);
                }
                else if ((contactId > 0)) {

                    ConversationListUtil.startActivity(this, 10,
                            contactId);
                }
                else{
                    // The literal "Private Number" makes the photo tap do nothing but log.
                    if(nonContactNumber!=null && nonContactNumber.equals("Private Number")){
                        KinLog.i("SmartChat::ConversationDetailFragment","conversation_detail_photo click for private Num");
                    }else
                        ConversationListUtil.startContactActivity(this,displayName);
                }
                break;

            case R.id.cellular_call_layout:

                KinLog.i("SmartChat::ConversationDetailFragment", "Cellular Call");

                if (contactId > 0 && numberList != null && numberList.size() > 1) {

                    KinLog.i("SmartChat::ConversationDetailFragment",
                            "contactId > 0 && numberList != null && numberList.size() > 1");
                    String defaultCallNumber = null;

                    // Default number to call to contact
                    ArrayList<NgnPhoneNumber> tempNumberList = new ArrayList<NgnPhoneNumber>();
                    // Duplicates are dropped using NgnPhoneNumber.equals, so repeated entries
                    // count as one number.
                    for (NgnPhoneNumber phnum : numberList) {
                        if (!tempNumberList.contains(phnum)) {
                            tempNumberList.add(phnum);
                        }
                    }

                    if (tempNumberList != null && tempNumberList.size() > 1) {

                        Iterator<NgnPhoneNumber> iterator = tempNumberList.iterator();
                        while (iterator.hasNext()) {

                            NgnPhoneNumber num = iterator.next();
                            // Only a number flagged as default is called. If none is flagged, no
                            // call is made and only a warning is logged.
                            if (num.isDefaultCallingNumber()) {

                                defaultCallNumber = num.getNumber();
                                break;
                            }

                        }
                    } else if (tempNumberList != null && 1 == tempNumberList.size()) {
                        defaultCallNumber = tempNumberList.get(0).getNumber();
                    }

                    KinLog.d("SmartChat::ConversationDetailFragment","defaultCallNumber : " + defaultCallNumber);
                    if(defaultCallNumber != null) {
                        makeCall(defaultCallNumber);
                    }
                    else{
                        KinLog.w("SmartChat::ConversationDetailFragment","defaultCallNumber == null");
                    }
                }
                else if (contactId > 0) {

                    // A contact with no numbers shows a toast and closes the screen.
                    if(numberList.size()==0){
                        KinLog.d("SmartChat::ConversationDetailFragment","numberListnumberList in the contact is zero....displaying toast and exiting.");
                        Toast.makeText(this,getString(R.string.no_contact), Toast.LENGTH_LONG).show();
                        // This static flag is shared across instances and outlives this activity.
                        isActivityFinished = true;

                        finish();
                        break;
                    }

                    String numberToCall = numberList.get(0).getNumber();
                    makeCall(numberToCall);
                }
                else {

                    // With no contact id, the raw conversation number is called as it is.
                    makeCall(nonContactNumber);
                }

                break;


            case R.id.ello_call_layout:
                KinLog.i("SmartChat::ConversationDetailFragment", "Ello Call");

                // Emergency numbers always go over cellular through the dialer, even when
                // registered.
                if (PhoneNumberUtils.isEmergencyNumber(nonContactNumber)) {
                    KinLog.i("SmartChat::ConversationDetailFragment","EmergencyNumber : Place over Cellular");
                    try {
                        Intent callIntent = new Intent(Intent.ACTION_DIAL);
                        callIntent.setData(Uri.parse("tel:" + nonContactNumber));
                        callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                        NgnApplication.getContext().startActivity(callIntent);
                    } catch (ActivityNotFoundException activityException) {
                        KinLog.e("SmartChat::ConversationDetailFragment","Cellular Call failed" + activityException.toString());
                    }

                } else if (AVChat.getPhoneState() != TelephonyManager.CALL_STATE_IDLE) {
                    KinLog.w("SmartChat::ConversationDetailFragment","in cellular call");
                    Toast.makeText(
                            NgnApplication.getContext(),
                            SmartChatApplication.getInstance().getResources()
                                    .getString(R.string.toast_in_cellular_call),
                            Toast.LENGTH_SHORT).show();
                } else if (NgnSipService.isAppRegistered) {

                    final INgnConfigurationService configurationService = NgnEngine.getInstance().getConfigurationService();
                    final String impu = configurationService.getString("IDENTITY_IMPU.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry",
                            "");

                    // will be used for self call checking
                    final String realm = NgnEngine.getInstance().getConfigurationService().getString(
                            "NETWORK_REALM.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", "voicecloud.example");
                    String phoneNumber;
                    if (impu.contains("sip:") || impu.contains(realm)) {
                        String[] split = impu.split("@" + realm);
                        phoneNumber = split[0].substring(
                                split[0].indexOf("sip:") + 4,
                                split[0].length());
                    } else {
                        // A "tel:" IMPU keeps everything after the scheme, so "tel:+4812345" gives
                        // "+4812345". Without "tel:" the substring also starts at index 3.
                        phoneNumber = impu.substring(impu.indexOf("tel:") + 4, impu.length());
                    }
                    KinLog.d("SmartChat::ConversationDetailFragment", "phoneNumber : " + phoneNumber + " nonContactNumber : " + nonContactNumber);
                    // The comparison ignores case and needs the exact same format on both sides.
                    // "+4812345" does not match "4812345".
                    if (phoneNumber.equalsIgnoreCase(nonContactNumber)) {
                        KinLog.w("SmartChat::ConversationDetailFragment","calling to self is not allowed");
                        ConversationDetailUtil.displayToast(R.string.toast_self_call);
                        // Returning here leaves onClick directly, so no call is started for a
                        // self-call.
                        return;
                    }

                    // Launch AVChatPage as a call is initiated.
                    initiateVoiceChat(nonContactNumber, 1);

                } else {
                    KinLog.w("SmartChat::ConversationDetailFragment", "device not registered");

                    typeMessage.setText(R.string.invite_message);
                    updateViewFocus(typeMessage, true);
                    updateVisibility(bottomIconBar, View.GONE);
                }

                break;

            default:
                // Nothing to do;
                break;

        }

    }

    /**
     * invoked when the reSend option is clicked from context menu.
     */
    private void resendMessage(final NgnConversationDetail conversationDetailItem) {
        KinLog.i("SmartChat::ConversationDetailFragment", "resendMessage()");
        // Resends with an attachment restore the caption into the attachment field. Plain text
        // goes back into the main composer.
        if (conversationDetailItem.attachmentUri != null) {
            KinLog.d("SmartChat::ConversationDetailFragment", "conversationDetailItem.attachmentUri : "
                    + conversationDetailItem.attachmentUri);

            if (conversationDetailItem.snippet != null) {
                textMessageAttachment.setText(conversationDetailItem.snippet);
            }
            // long chat event
            if (conversationDetailItem.conversationDetailEventType == 7) {
                KinLog.i("SmartChat::ConversationDetailFragment", "resendMessage  LONG_CHAT ");

                displayAttachmentView(
                        conversationDetailItem.attachmentUri,
                        AttachmentInfo
                                .getAttachmentType(conversationDetailItem.attachmentType),
                        false, conversationDetailItem.attachmentType,
                        conversationDetailItem.eventId);
            } else {
                KinLog.i("SmartChat::ConversationDetailFragment", "resendMessage  MMS event ");
                // set text and type , so send message can pick it
                displayAttachmentView(
                        conversationDetailItem.attachmentUri,
                        AttachmentInfo
                                .getAttachmentType(conversationDetailItem.attachmentType),
                        true, conversationDetailItem.attachmentType, 0);
            }

        } else {
            typeMessage.setText(conversationDetailItem.snippet);
        }

    }

    private void updateMenuItemStatus(final int status) {

        KinLog.d("SmartChat::ConversationDetailFragment", "updateMenuItemStatus: status " + status);

        // Status 0 resets the tone flag and status 1 handles deregistration. Every status, known
        // or not, still refreshes the hint and the send button.
        switch (status) {

            case 0:
                RegistrationRulesUtil.isTonePlayed = false;
                break;

            case 1:
                handleDeviceDeregistered();
                updateWiFiCallingButton();
                break;

            default:
                break;

        }

        // update Hint message
        setTextHintEllo();

        updateSendButton();
    }

    private void initiateCall(String num) {
        KinLog.d("SmartChat::ConversationDetailFragment", "initiateCall :");
        if (num != null) {
            try {

                // An unencoded '#' would be parsed as the start of a URI fragment and cut the
                // number short. Encoding it turns "*100#" into "*100%23".
                if(num.contains("#")){
                    String encoded = Uri.encode("#");
                    num = num.replace("#", encoded);
                }
                Intent callIntent;
                // ACTION_CALL cannot place emergency calls for ordinary apps, so emergency numbers
                // open the dialer and the user must press call.
                if (PhoneNumberUtils.isEmergencyNumber(num)) {
                    KinLog.i("SmartChat::ConversationDetailFragment","EmergencyNumber : Place over Cellular");
                    callIntent = new Intent(Intent.ACTION_DIAL);
                } else {
                    callIntent = new Intent(Intent.ACTION_CALL);
                }
                callIntent.setData(Uri.parse("tel:" + num));
                // NEW_TASK is required because the activity is started from the application
                // context, not from an activity.
                callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                NgnApplication.getContext().startActivity(callIntent);
                AnalyticsLogger.logAppMoCs();
            } catch (ActivityNotFoundException activityException) {
                KinLog.e("Calling a Phone Number", "Call failed"
                        + activityException.toString());
            }
        }

    }

    private String getValidPhoneNumber(String phoneNum) {
        // Only digits and '+' are kept. For example, "+48 (601) 234-567" becomes "+48601234567".
        String retainer = "[^0-9+]";
        String replace_with = "";
        return phoneNum.replaceAll(retainer, replace_with);
    }

    private void sendMessage(final String phoneNumber, int threadId) {
        KinLog.d("SmartChat::ConversationDetailFragment", "sendMessage() : threadId : " + threadId
                + " phone number : " + phoneNumber);
        // An invalid recipient shows a dialog and nothing is sent.
        if (!Utils.isValidNumber(phoneNumber)) {
            KinLog.d("SmartChat::ConversationDetailFragment", "Invalid recipient found while sending the message");
            displayInvalidRecipientDialog();
        }
        else{
        String toPhoneNumber = getValidPhoneNumber(phoneNumber);
        // Used to log the SIP Service registered status
        INgnSipService mSipService = NgnEngine.getInstance().getSipService();
        KinLog.d("SmartChat::ConversationDetailFragment", "mSipService.isRegistered() : "
                + mSipService.isRegistered() + " ; NgnSipService.isAppRegistered : "
                + NgnSipService.isAppRegistered);
        // The main text and the attachment caption are joined. If both are empty, the static
        // backup text is used.
        String message = typeMessage.getText().toString()
                + textMessageAttachment.getText().toString();
        if (message.isEmpty() && messageBkp != null) {
            message = messageBkp;
        }

        // Only attachments need mobile data. Plain SMS is sent regardless.
        if (hasAttachment && !NgnNetworkService.isDataConnected()) {
            // If offline then don't accept the message instead give a toast.
            KinLog.d("SmartChat::ConversationDetailFragment", "Mobile data is off");
            Toast.makeText(this, getString(R.string.toast_no_mobile_data),
                    Toast.LENGTH_LONG).show();
        } else {
                if (hasAttachment) {

                    // The second sendMms argument depends on whether the attachment path contains
                    // "com.ixvolia.ello".
                    if (mAttachmentInfo.mAttachmentModel
                            .getAttachmentUri().getPath().contains("com.ixvolia.ello")) {
                        sendMms(toPhoneNumber, true);

                    } else {
                        sendMms(toPhoneNumber, false);

                    }
                    clearMessageComposerMMS();
                    // The draft is deleted after a send so the sent text does not come back on the
                    // next start.
                    deleteDraftMessage();

                }
                else {
                    sendSMS(toPhoneNumber, message);
                    clearMessageComposer();
                    deleteDraftMessage();
                }
                KinLog.i("SmartChat::ConversationDetailFragment", "Exit sendMessage");
        }
        }
    }

    private void clearMessageComposer() {

        KinLog.i("SmartChat::ConversationDetailFragment", "clearMessageComposer");

        /**
         * Reset the views and clear off the EditText
         */

        if (typeMessage != null
                && !typeMessage.getText().toString().isEmpty()) {
            typeMessage.setText("");
        }
        if (textMessageAttachment != null
                && !textMessageAttachment.getText().toString()
                .isEmpty()) {
            textMessageAttachment.setText("");
        }


        // Clearing the backup stops a later empty send from resending this text.
        messageBkp = null;
    }

    private void resetRCSVariables() {

        KinLog.i("SmartChat::ConversationDetailFragment", "resetRCSVariables");

        clearMSRPParameters();

    }

    private void clearMessageComposerMMS() {
        if (typeMessage != null) {
            typeMessage.setText("");
        }
        if (textMessageAttachment != null) {
            textMessageAttachment.setText("");
        }
        // remove attachment
        removeAttachment();

        messageBkp = null;
    }

    private void setExistingMsrpSession() {
        KinLog.i("SmartChat::ConversationDetailFragment", "Enter setExistingMsrpSession nonContactNumber : "
                + nonContactNumber);
        // An MSRP session is only looked up while registered. Otherwise mMsrpSession keeps its
        // previous value.
        if (!NgnSipService.isAppRegistered) {
            KinLog.i("SmartChat::ConversationDetailFragment", "Exit setExistingMsrpSession as device is deregistered");
            return;
        }
        String uriNumber = getCDVUri();

        if (uriNumber != null) {
            // The number is converted to E.164 before the SIP URI is built, so sessions are
            // matched in one format.
            String validUri = NgnMsrpUtil.getValidSipUri(DtoUtils.ConvertNumberToE164(uriNumber));
            KinLog.d("SmartChat::ConversationDetailFragment", "validUri in setExistingMsrpSession  " + validUri);

            // On an empty URI the previous mMsrpSession is kept unchanged.
            if (!NgnStringUtils.isNullOrEmpty(validUri)) {
                mMsrpSession = NgnMsrpSession.hasSendRecvSession(validUri);

            } else {
                KinLog.d("SmartChat::ConversationDetailFragment", "InValid Uri " + validUri);
            }
            KinLog.i("SmartChat::ConversationDetailFragment", "Exit setExistingMsrpSession mMsrpSession:"
                    + mMsrpSession);
        }

    }

    private void sendMMSAsDefaultApp(String number) {

        KinLog.d("SmartChat::ConversationDetailFragment", "sendMMSAsDefaultApp");

        String messageText = null;
        // The message text comes from the caption field when an attachment is present and from the
        // main composer otherwise.
        if (!hasAttachment) {
            messageText = typeMessage.getText().toString();
        } else {
            messageText = textMessageAttachment.getText().toString();
        }


        Bitmap image = null;
        // Without a stored image path, the bitmap is taken from the attachment model. Otherwise it
        // is decoded from the file.
        if (mAttachmentInfo.mAttachmentImagePath == null) {
            KinLog.d("SmartChat::ConversationDetailFragment",
                    "mAttachmentInfo.mAttachmentImagePath is null: ");

            image = mAttachmentInfo.mAttachmentModel
                    .getAttachmentBitmap();

        } else {
            KinLog.d("SmartChat::ConversationDetailFragment",
                    "mAttachmentInfo.mAttachmentImagePath : "
                            + mAttachmentInfo.mAttachmentImagePath);
            image = getBitmapFromFile(SmartChatApplication.getContext(),
                    mAttachmentInfo.mAttachmentImagePath);
        }
        KinLog.d("SmartChat::ConversationDetailFragment", "image : " + image);

        MMSLibWrapper mmsLibWrapper = MMSLibWrapper.getInstance();
        KinLog.i("SmartChat::ConversationDetailFragment", "sendMMSAsDefaultApp : this : " + this);
        mmsLibWrapper.sendMMSMessage(this, image, number, null, messageText);


    }

}

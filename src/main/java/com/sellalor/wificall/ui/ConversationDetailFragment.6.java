package com.sellalor.wificall.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.sellalor.wificall.R;
import com.sellalor.wificall.message.DraftMessageResultReceiver;
import com.sellalor.wificall.ui.emoji.EmoticonsViewHelper;
import com.sellalor.wificall.ui.factory.DialogFactory;
import com.selnevan.ello.Engine;
import com.selnevan.ello.activation.dto.KinLog;
import com.selnevan.ello.ngn.NgnApplication;
import com.selnevan.ello.ngn.NgnEngine;
import com.selnevan.ello.ngn.model.NgnContact;
import com.selnevan.ello.ngn.model.NgnConversationDetail;
import com.selnevan.ello.ngn.model.NgnPhoneNumber;
import com.selnevan.ello.ngn.services.INgnConfigurationService;
import com.selnevan.ello.ngn.services.impl.NgnSipService;
import com.selnevan.ello.ngn.sip.NgnAVSession;
import com.selnevan.ello.ngn.sip.NgnMsrpSession;
import com.selnevan.ello.ngn.utils.NgnConfigurationEntry;
import com.selnevan.ello.ngn.utils.NgnIntentUtils;
import com.selnevan.ello.ui.util.FeaturesUtil;
import com.selnevan.ello.ui.util.RegistrationRulesUtil;
import com.selnevan.ello.ui.util.UIUtils;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * This is an activity despite its name. Several static fields (nonContactNumber,
 * cdvScrollNumberList, homeLineCallDialog, messageBkp) are shared by every instance and reset in
 * onDestroy.
 */
@SuppressLint({"ValidFragment", "NewApi"})
public class ConversationDetailFragment extends FragmentActivity implements View.OnClickListener, DraftMessageResultReceiver.DraftResultReceiver {

    // Passed to the adapter so a message row can ask the activity to resend that message.
    protected interface ResendMessageClickListener {
        void onResendMessageClick(final NgnConversationDetail messageItem);
    }

    public static List<NgnPhoneNumber> cdvScrollNumberList;
    private static int event_Id = 0;
    private static boolean isWarningPopUp = false;
    private static String messageBkp = null;
    private static boolean isActivityFinished = false;
    public static AlertDialog homeLineCallDialog = null;
    private ListView listView = null;
    private MarkAsReadHandler mMarkAsReadHandler;
    private String displayName;
    private LinearLayout bottomIconBar = null;
    //Added for Inline Sip Invite
    private Dialog progressDialog;
    public static String nonContactNumber = null;
    private long avSessionId;
    private NgnContact contact;
    private AlertDialog dialog;
    private EmoticonsViewHelper helper;
    boolean isForMoCall;
    private NgnAVSession mAVSession;
    private AlertDialog mAlertDialog;
    private ConversationDetailAdapter mConversationDetailAdapter;
    private NgnMsrpSession mMsrpSession;
    private ResendMessageClickListener mResendMessageClickListener;
    private String notify_type;
    private ImageButton switchKeyboardButton;
    private boolean hasAttachment = false;
    private ImageButton sendButton = null;
    private EditTextBackEvent typeMessage = null;
    private EditTextBackEvent textMessageAttachment = null;
    private int contactId = -1;
    private boolean isSoftKBVisible = false;
    private boolean isEmojiVisible = false;
    private boolean mReceiverRegistered = false;
    private int mThreadId = -1;

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        KinLog.i("SmartChat::ConversationDetailFragment", "Enter onNewIntent");
        // An intent carrying EXIT=true only closes the activity. None of the conversation setup
        // below runs.
        if (intent.getBooleanExtra("EXIT", false)) {
            KinLog.i("SmartChat::ConversationDetailFragment", "Exit CDV Activity()");
            finish();

        } else {
            processIntentParams(intent);

            // This is decided right after the intent's values are loaded. It drives whether the
            // composer, keyboards and attachment view are reset for a different conversation.
            boolean isActiveUser = isActiveUser(contactId, nonContactNumber);

            if (!isActiveUser) {
                clearMessageComposer();
                clearMessageComposerMMS();

                // On pre-KitKat devices the emoji keyboard is hidden explicitly when switching
                // conversations.
                if (isEmojiVisible && !UIUtils.hasKitKat()) {
                    helper.hideEmojiKeyboard();
                    isEmojiVisible = false;
                    KinLog.d("SmartChat::ConversationDetailFragment", "set   isEmojiVisible:" + isEmojiVisible);
                } else {
                    KinLog.i("SmartChat::ConversationDetailFragment", "This is Kit Kat device");
                }
                // The focus change goes to whichever field is in use: the attachment caption when
                // an attachment is present, otherwise the plain text field.
                if (isSoftKBVisible) {
                    if (hasAttachment) {
                        textMessageAttachment.setTag(false);
                        updateViewFocus(textMessageAttachment, false);
                    } else {
                        typeMessage.setTag(false);
                        updateViewFocus(typeMessage, false);
                    }
                    isSoftKBVisible = false;
                    KinLog.d("SmartChat::ConversationDetailFragment", "set   isSoftKBVisible:" + isSoftKBVisible);
                }

                if (!bottomIconBar.isShown()) {
                    updateVisibility(bottomIconBar, View.VISIBLE);
                    KinLog.i("SmartChat::ConversationDetailFragment", "!bottomIconBar.isShown() ");
                }
            }

            updateShareButton();

            resetRCSVariables();

            /*
             * If notification type is Decline,
             * we will show the keyboard in this case
             */
            if (notify_type != null && notify_type.equalsIgnoreCase("decline")) {
                isSoftKBVisible = notify_type.equalsIgnoreCase("decline");
            } 

            KinLog.d("SmartChat::ConversationDetailFragment", "nonContactNumber : " + nonContactNumber + " isSoftKBVisible: "+ isSoftKBVisible);

            // A "notify" type clears all of the app's notifications, not just this conversation's.
            if (notify_type != null && notify_type.equalsIgnoreCase("notify")) {
                Notifications.clearNotifications(NgnApplication.getContext());
            }

            ((LinearLayout) findViewById(R.id.cellular_call_layout)).setEnabled(true);
            ((LinearLayout) findViewById(R.id.ello_call_layout)).setEnabled(true);

            setTextHintEllo();
            updateWiFiCallingButton();
            // Any MSRP session from the previous conversation is dropped before the new one is set
            // up.
            mMsrpSession = null;

            mResendMessageClickListener = new ResendMessageClickListener() {

                @Override
                public void onResendMessageClick(final NgnConversationDetail conversationDetailItem) {
                    resendMessage(conversationDetailItem);
                }
            };
            
            if(!isActiveUser){
            	hideAttachmentView();
            	hasAttachment = false;
            }

            // The send listener is rebuilt because it captures the number and contactId of the
            // conversation now shown.
            sendButton.setOnClickListener(null);
            sendButton.setOnClickListener(new SendButtonListner(nonContactNumber, contactId));

            // Without a name, the raw number is used as the display name.
            if (displayName == null) {
                displayName = nonContactNumber;
            }

            if (setViewForContactOrNonContact()) {

                mConversationDetailAdapter = new ConversationDetailAdapter(this, contactId, nonContactNumber, mResendMessageClickListener);
                NgnPhoneNumber ngnPhoneNumber = new NgnPhoneNumber(nonContactNumber);
                // Call method to form list.
                formConversationDetailList(ngnPhoneNumber, -1, -1, NgnIntentUtils.DBChangeType.BULK.ordinal());

                listView = (ListView) findViewById(R.id.conversation_list);
                View footer = getLayoutInflater().inflate(R.layout.list_footer, null);
                KinLog.d("SmartChat::ConversationDetailFragment", "listView.getFooterViewsCount() : " + listView.getFooterViewsCount());
                // onNewIntent can run many times on the same ListView, so the footer is added only
                // when none exists yet.
                if (listView != null && listView.getFooterViewsCount() <= 0) {
                    listView.addFooterView(footer);
                }
                if (listView != null) {
                    listView.setAdapter(mConversationDetailAdapter);
                }                
                KinLog.i("SmartChat::ConversationDetailFragment", "setSelection # 4 @ " + mConversationDetailAdapter.getCount());
                // Selecting index getCount() scrolls to the end of the list, past the last message
                // and onto the footer.
                listView.setSelection(mConversationDetailAdapter.getCount());
                updateSendButton();
                // 10: mark-as-read message
                mMarkAsReadHandler.sendEmptyMessage(10);
                if (FeaturesUtil.isMMTelOnlyFeatureEnabled()) {
                    switchKeyboardButton.setVisibility(View.GONE);
                }
                displayClientVersionPopUp(ConversationDetailFragment.this);

                LinearLayout bottomBarLayout = (LinearLayout) findViewById(R.id.input_bar);

                // The literal "Private Number" hides the input bar, so no reply can be composed.
                // Any other value, including null, keeps it visible.
                if(nonContactNumber != null){
                    if(nonContactNumber.equals("Private Number") ){
                        bottomBarLayout.setVisibility(View.GONE);
                    }else
                    {
                        bottomBarLayout.setVisibility(View.VISIBLE);
                    }
                }else{
                    bottomBarLayout.setVisibility(View.VISIBLE);
                }

                Bundle b = intent.getExtras();
                KinLog.i("SmartChat::ConversationDetailFragment", " isForMoCall  "+isForMoCall);
                // For an outgoing call request, a voice chat starts with the dialed number and
                // call category from the extras.
                if (isForMoCall) {
                	initiateVoiceChat(b.getString("number_dialed"), b.getInt("call_category"));
                }     
            }
        }
    }

    private void showOptionMenu() {

        boolean isDisplayDefaultNumberSelection = false;

        List<Integer> contactIdList = UIUtils.getContactIdsForNgnPhoneNumber(new NgnPhoneNumber(nonContactNumber));

        boolean isContactExists = false;
        // Any non-null result from the lookup counts as an existing contact, even an empty list. A
        // positive contactId counts as well.
        if (contactId > 0 || contactIdList != null) {
            isContactExists = true;
        }
        KinLog.d("SmartChat::ConversationDetailFragment", "isContactExists : " + isContactExists);
        final boolean contactExists = isContactExists;

        boolean isContactFavorite = false;
        // Favorite state is read only for a known contact with a loaded NgnContact. Otherwise it
        // stays false.
        if (isContactExists && contact != null) {
            isContactFavorite = Engine.getInstance().getDatabaseService().isContactFavorite(contactId);
            KinLog.d("SmartChat::ConversationDetailFragment", "favorite : " + isContactFavorite);
        }
        final boolean isFavorite = isContactFavorite;

        KinLog.d("SmartChat::ConversationDetailFragment", "isFavorite : " + isFavorite);

        // A private number gets a menu without the contact and favorite entries.
        final boolean privateNumber = (nonContactNumber != null && nonContactNumber.equals("Private Number")) ? true
                : false;
        ConversationDetailOptionMenuAdapter adapter = new ConversationDetailOptionMenuAdapter(this, privateNumber,
                isContactExists, isDisplayDefaultNumberSelection, isFavorite);

        AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, final View arg1, int position, long arg3) {
                // Rows are renumbered so that one switch serves both menus. A private number keeps
                // its row index, so row 0 erases history. Any other number is shifted by one: row
                // 0 opens the contact (case 1), row 1 creates the shortcut (case 2) and row 2
                // erases history (case 3).
                KinLog.d("SmartChat::ConversationDetailFragment", "position : " + position);
                if (!privateNumber) {
                    position++;
                }
                switch (position) {
                case 0:
                    if (privateNumber) {
                        KinLog.i("SmartChat::ConversationDetailFragment", "privateNumber :Do erase history");
                        dialog.dismiss();
                        // The thread's history is erased. On success the activity closes. On
                        // failure a toast is shown and the menu is closed.
                        boolean eraseStatus = NgnEngine.getInstance().getIxvoliaMessagingService().eraseHistoryFromNative(mThreadId);
                        if (eraseStatus) {
                            KinLog.i("SmartChat::ConversationDetailFragment", "Erase History Success. Finish and close the activity");                            
                            finish();
                            break;
                        } else {
                            KinLog.w("SmartChat::ConversationDetailFragment", "Erase History Failed");
                            Toast.makeText(ConversationDetailFragment.this ,getResources().getString(R.string.toast_could_not_erase_history), Toast.LENGTH_LONG).show();
                        }                               
                    } else if (isFavorite) {
                        KinLog.i("SmartChat::ConversationDetailFragment", "Contact is Favorite : Mark as unFavorite");
                        NgnEngine.getInstance().getDatabaseService().updateFavoriteUnfavoriteToDB(contactId, false);
                    } else {
                        KinLog.i("SmartChat::ConversationDetailFragment", "Contact is UnFavorite : Mark as Favorite");
                        NgnEngine.getInstance().getDatabaseService().updateFavoriteUnfavoriteToDB(contactId, true);
                    }
                    dialog.dismiss();
                    break;
                case 1:
                    // Check if more than one contact exists for the number
                	List<Integer> contactIdList = UIUtils.getContactIdsForNgnPhoneNumber(new NgnPhoneNumber(
							nonContactNumber));
					// When several contacts share this number, the first id the list's iterator
					// yields is opened.
					if (contactIdList != null && contactIdList.size() > 1) {
						int firstMultiContactId = contactIdList.iterator().next();
						KinLog.i("SmartChat::ConversationDetailFragment", "Contact exists launch multi contact detail activity firstMultiContactId: " + firstMultiContactId);
						ConversationListUtil.startActivity(ConversationDetailFragment.this, 10, firstMultiContactId);
					} else if (contactExists) {
                        KinLog.i("SmartChat::ConversationDetailFragment", "Contact exists launch detail activity");
                        ConversationListUtil.startActivity(ConversationDetailFragment.this, 10, contactId);
                    } else {
                        KinLog.i("SmartChat::ConversationDetailFragment", "Contact does not exists launch add contact activity");
                        ConversationListUtil.startContactActivity(ConversationDetailFragment.this, nonContactNumber);
                    }
                    dialog.dismiss();
                    break;
                case 2:
                    KinLog.i("SmartChat::ConversationDetailFragment", "Create Shortcut");
                    // A home-screen shortcut is created for this contact, number and thread.
                    Utils.homeScreenShortcut(ConversationDetailFragment.this, contactId, displayName, nonContactNumber, mThreadId,  false,true);
                    dialog.dismiss();
                    break;
                case 3:
                    KinLog.i("SmartChat::ConversationDetailFragment", "Erase History");
                    dialog.dismiss();
                    boolean eraseStatus = NgnEngine.getInstance().getIxvoliaMessagingService().eraseHistoryFromNative(mThreadId);
                    if (eraseStatus) {
                        KinLog.i("SmartChat::ConversationDetailFragment", "Erase History Success. Finish and close the activity");                        
                        finish();
                    } else {
                        KinLog.w("SmartChat::ConversationDetailFragment", "Erase History Failed");
                        Toast.makeText(ConversationDetailFragment.this,getResources().getString(R.string.toast_could_not_erase_history), Toast.LENGTH_LONG).show();
                    }                                    
                    break;
                default:
                    break;
                }
            }
        };

        dialog = (AlertDialog) DialogFactory.dialogWithTitle(this, adapter, listener,
                getString(R.string.menu_choose), null);
        dialog.show();
    }

    @Override
    public void onBackPressed() {
        KinLog.i("SmartChat::ConversationDetailFragment", "onBackPressed()");
        super.onBackPressed();
    }

    private void updateVisibility(View view, int visibility) {
        KinLog.i("SmartChat::ConversationDetailFragment", "updateVisibility : " + visibility + " isSoftKBVisible: " + isSoftKBVisible);
        // "Private Number" only skips refreshing the send button. The view is hidden in every
        // branch.
        if(nonContactNumber != null){
            if(nonContactNumber.equals("Private Number") ){
                view.setVisibility(View.GONE);
                KinLog.i("SmartChat::ConversationDetailFragment", "updateVisibility :return for Private number");
            }else
            {
                view.setVisibility(View.GONE);
                updateSendButton();
            }
        }else{
            view.setVisibility(View.GONE);
            updateSendButton();
        }
    }
    /**
     * display client version pop-up
     * @param context
     */
    public void displayClientVersionPopUp(Context context) {
        KinLog.i("SmartChat::ConversationDetailFragment", "displayClientVersionPopUp");
        // Nothing is checked or shown unless a configured deadline string is present.
        if (!TextUtils.isEmpty(ConversationLists.configVersionDate)) {
            Calendar cal = Calendar.getInstance();
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
            String formattedDate = format.format(cal.getTime()); // Formatted Datetime
            KinLog.d("SmartChat::ConversationDetailFragment", "Formatted Date Time => " + formattedDate);
            SimpleDateFormat trackformat = new SimpleDateFormat("yyyy-MM-dd");
            String trackDate = trackformat.format(cal.getTime()); // Track Date (the day the popup was last displayed)
            KinLog.v("SmartChat::ConversationDetailFragment", "track Date => " + trackDate);
            // The current time is passed through the same pattern as the deadline string before
            // the two are compared.
            Date currentDate = ConversationLists.convertStringToDate(formattedDate, format); // Current Date
            INgnConfigurationService configService = NgnEngine.getInstance().getConfigurationService();
            String previousDate = configService
                    .getString("EXPIRY_POPUP_DISPLAY_DATE.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", NgnConfigurationEntry.DEFAULT_EXPIRY_POPUP_DISPLAY_DATE);
            Date expiryDate = ConversationLists.convertStringToDate(ConversationLists.configVersionDate, format); // Dead Line Date
            DateFormat expiryFormat = new SimpleDateFormat("EEE, dd MMM yyyy");
            String dateToDisplay = expiryFormat.format(expiryDate); // Display Date (Format of the Date to be displayed on the popup)
            KinLog.v("SmartChat::ConversationDetailFragment", "displayClientVersionPopUp in CDV dateToDisplay: "+dateToDisplay);
            KinLog.v("SmartChat::ConversationDetailFragment", "displayClientVersionPopUp DeadLDate: " + expiryDate + " curDate" + currentDate);
            KinLog.v("SmartChat::ConversationDetailFragment", "displayClientVersionPopUp PreviousDate: " + previousDate);
            // There are four outcomes, checked in order. A deadline later than warningDate shows
            // nothing. A passed deadline removes any open warning and unregisters from SIP. A
            // warning already on screen is left alone. Otherwise the warning is shown at most once
            // per calendar day.
            if (expiryDate.compareTo(ConversationLists.warningDate) > 0) {
                KinLog.i("SmartChat::ConversationDetailFragment", "Date difference is more cant display the popup");
            } else if (currentDate.compareTo(expiryDate) > 0) {
                KinLog.i("SmartChat::ConversationDetailFragment", "Deadline date crossed");
                if (isWarningPopUp && mAlertDialog != null) {
                    mAlertDialog.dismiss();
                    ConversationLists.clearNotification();
                    isWarningPopUp = false;
                }
                // Unregistering happens only while registered, and runs on every call once the
                // deadline has passed.
                if(NgnSipService.isAppRegistered){
                    Engine.getInstance().getSipService().unRegister();
                }
                
                
            } else if (isWarningPopUp) {
                KinLog.v("SmartChat::ConversationDetailFragment", "Popup is already there no need to display");
            } else {                
            	// The last display day is stored as yyyy-MM-dd. If the stored day equals today's,
            	// no popup appears. On a later day the strings differ, so the popup shows once and
            	// the stored day is overwritten. If nothing is stored yet, the popup shows and
            	// today is recorded.
            	if (previousDate == null) {
                	displayPopUp(dateToDisplay, context);
                	previousDate = trackDate;
                } else if (!trackDate.equalsIgnoreCase(previousDate)) {
                    displayPopUp(dateToDisplay, context);
                    previousDate = trackDate;
                    
                }
                // This is always non-null after a display. Otherwise it is the stored day, which
                // is written back unchanged.
                if (previousDate != null) {
                	configService.putString("EXPIRY_POPUP_DISPLAY_DATE.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", previousDate);
                    configService.commit();
                }
            }
        }
    }
    
    // Shows the update warning, with the deadline appended to the message.
    public void displayPopUp(String date, Context context){        
    	String message = new StringBuilder()
        .append(context.getString(R.string.version_update_message_38))
        .append(" ").append(date).toString();

    	View.OnClickListener negListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mAlertDialog.dismiss();
                isWarningPopUp = false;                   
            }
        };
        View.OnClickListener posListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mAlertDialog.dismiss();
                isWarningPopUp = false;
                final String appPackageName = SmartChatApplication.sPackageName;
                // The Play Store app handles the market: scheme. If no activity can handle it, the
                // https-less web store URL is opened instead.
                try {
                    Intent webIntent = new Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=" + appPackageName));
                    startActivity(webIntent);
                } catch (ActivityNotFoundException anfe) {
                    Intent webIntent = new Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName));
                    startActivity(webIntent);
                }

            }
        };
        mAlertDialog = (AlertDialog)DialogFactory.dialogWithTwoButtonsAndBoldMessage(context, context.getString(R.string.update_ello_38),message, null, posListener, negListener, 0,
                              R.string.update_button, R.string.alert_button_cancel);

        mAlertDialog.show();
        // isWarningPopUp is static, so one open warning suppresses the popup in every instance.
        // Both buttons and the cancel listener clear it again.
        isWarningPopUp = true;
        mAlertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {            
            @Override
            public void onCancel(DialogInterface dialog) {
            	isWarningPopUp = false;
            	mAlertDialog.dismiss();                
            }
        });
    }  
    

    @Override
    protected void onDestroy() {
        KinLog.i("SmartChat::ConversationDetailFragment", "onDestroy()");
        super.onDestroy();

        SmartChatApplication.activityDestroyed();
        isActivityFinished = true;
        
        ConversationListUtil.resetItemClickable();
        // unregisterReceiver throws on a receiver that is not registered. The flag makes sure
        // these four are removed only once and only after registration.
        if (mReceiverRegistered) {
            unregisterReceiver(mSipReceiver);
            unregisterReceiver(mEventReceiver);
            unregisterReceiver(mMessageUpdateReceiver);
            unregisterReceiver(mMMSUpdateReceiver);
            mReceiverRegistered = false;
        }

        // The session's context is cleared before this activity's reference is released.
        if (mAVSession != null) {
            mAVSession.setContext(null);
            mAVSession.decRef();
        }        
        // Text from both composers is concatenated into the static messageBkp so it outlives the
        // activity. An empty draft leaves any earlier backup in place.
        if(null != typeMessage && null != typeMessage.getText() && null != textMessageAttachment && null != textMessageAttachment.getText()) {        	
        	String message = typeMessage.getText().toString() + textMessageAttachment.getText().toString();
        	if (!message.isEmpty()){
        		messageBkp = typeMessage.getText().toString() + textMessageAttachment.getText().toString();
        	}        	
        }        
        // Static and per-conversation state is reset so that a new instance does not start with
        // this conversation's number, event or scroll list.
        contactId = 0;
        nonContactNumber = null;
        event_Id = 0;
        cdvScrollNumberList = null;
        avSessionId=0;
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        // homeLineCallDialog is static and may still be showing. It is dismissed only if visible.
        if(homeLineCallDialog!= null && homeLineCallDialog.isShowing()) {
            homeLineCallDialog.dismiss();
        }
        setText("");
        RegistrationRulesUtil.isTonePlayed = false;
    }

    private boolean isActiveUser(int contactUID, String recNumber) {
        boolean isActiveUser = false;
        // With a positive contact id, identity is decided by id alone. Without one, the phone
        // numbers are compared with NgnPhoneNumber.isEqual, and a null number on either side gives
        // false.
        if (contactUID > 0) {
            if (contactUID == contactId) {
                isActiveUser = true;
            } else {
                isActiveUser = false;
            }
        } else {
            if (nonContactNumber != null && recNumber != null) {
                isActiveUser = NgnPhoneNumber.isEqual(recNumber, nonContactNumber);
            }
        }
        KinLog.i("SmartChat::ConversationDetailFragment", "isActiveUser() : " + isActiveUser);
        return isActiveUser;
    }
}

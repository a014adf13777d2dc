package com.sellalor.wificall.ui;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;
import com.sellalor.wificall.R;
import com.sellalor.wificall.ui.adhoc.custom.views.BubbleEditText;
import com.sellalor.wificall.ui.adhoc.data.AdHocContact;
import com.sellalor.wificall.ui.emoji.EmoticonsViewHelper;
import com.sellalor.wificall.ui.factory.DialogFactory;
import com.selnevan.ello.activation.KinetoPhoneStateListener;
import com.selnevan.ello.activation.dto.KinLog;
import com.selnevan.ello.analytics.AnalyticsUtil;
import com.selnevan.ello.ngn.NgnEngine;
import com.selnevan.ello.ngn.model.NgnContact;
import com.selnevan.ello.ngn.model.NgnConversations;
import com.selnevan.ello.ngn.model.NgnPhoneNumber;
import com.selnevan.ello.ngn.services.INgnContactService;
import com.selnevan.ello.ngn.services.impl.NgnNetworkService;
import com.selnevan.ello.ngn.services.impl.NgnSipService;
import com.selnevan.ello.ui.util.AVChat;
import com.selnevan.ello.ui.util.RegistrationRulesUtil;
import com.selnevan.ello.ui.util.UIUtils;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class AdHocMessageFragment extends FragmentActivity implements View.OnClickListener, BubbleEditText.TokenListener {
	
	private ImageButton shareButton = null;
	private ContactsBubbleEditText searchContact = null;
	private EditTextBackEvent typeTextMsg = null;
	private EditTextBackEvent typeTextMsgAttach = null;
	
	private String sendToNumber = null;
	private String sendToName = null;
	private int sendTocontactId= 0;
	private boolean isTextInTypeMessage = false;
	private boolean isContButtonVisible = false;
	private boolean hasAttachment = false;
	private boolean isMessageSent = false;
	private boolean isSoftKBVisible = false;
	private boolean isEmojiVisible = false;
	private List<NgnContact> mSortedList = new ArrayList<NgnContact>();
	private boolean mReceiverRegistered = false;
	private boolean mSipReceiverRegistered = false;
	private boolean mEventReceiverRegistered = false;
	private ImageView attachedThumbnail = null;
	private static boolean isActivityFinished = false;
	private boolean showInvalidRecipientDialog = true;
	private boolean isValidRecipient = true;
	private EmoticonsViewHelper helper;
	private EditTextBackEvent editText;
	public static boolean isEmojiAdded = false;
	private BroadcastReceiver mBroadCastRecv;
	private AlertDialog alertDialog;

	private void deleteImage() {
		KinLog.d("SmartChat::AdHocMessageFrraagment", "Enter deleteImage");
		// Yes removes the attachment, and no only clears the thumbnail's background. Both read
		// alertDialog, which is assigned before the dialog is shown.
		View.OnClickListener yesButton = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				KinLog.d("SmartChat::AdHocMessageFrraagment", "yesButton onClick");
				AdHocMessageFragment.this.removeAttachment();
				alertDialog.dismiss();
			}
		};
		View.OnClickListener noButton = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				KinLog.d("SmartChat::AdHocMessageFrraagment", "noButton onClick");
				attachedThumbnail.setBackgroundResource(0);
				alertDialog.dismiss();
			}
		};
		alertDialog = (AlertDialog) DialogFactory.dialogWithTwoButtonsAndBoldMessage(this,
				getString(R.string.delete_msg_title),
				getString(R.string.delete_msg), null, yesButton, noButton, 0,
				R.string.yes, R.string.no);
		alertDialog.show();
	}


	private void handleCustomRejectMessage(Intent intent){
		KinLog.d("SmartChat::AdHocMessageFrraagment", "Enter handleActionMainIntent");
		// The number comes from the intent's "number" extra. The contact is used only if that
		// number is still among its phone numbers.
		String phnum = intent.getExtras().getString("number");
		boolean numExists = false;
		KinLog.i("SmartChat::AdHocMessageFrraagment", "phnum : "+phnum);
		sendToNumber = phnum;
		NgnContact contact = NgnEngine.getInstance().getContactService().getContactByPhoneNumber(sendToNumber);
		if(contact != null){
			NgnPhoneNumber ngnPhNum = new NgnPhoneNumber(sendToNumber);
			List<NgnPhoneNumber> numbers = contact.getPhoneNumbers();
			for(NgnPhoneNumber phNum : numbers){
				if(ngnPhNum.equals(phNum)){
					sendTocontactId = contact.getId();
					numExists = true;
				}
			}
			KinLog.i("SmartChat::AdHocMessageFrraagment", "numExists : "+numExists);
			// A contact that no longer lists the number, or no contact at all, is resolved again
			// through the number map.
			if(!numExists){
				KinLog.i("SmartChat::AdHocMessageFrraagment", "User has removed the number from contact");
				UpdatetheNameForNewContact();
				updateViewFocus(typeTextMsg,true);
			} else {
				KinLog.i("SmartChat::AdHocMessageFrraagment", "User has not been removed the number from contact");
				sendToName = contact.getDisplayNameByOrder();
				KinLog.i("SmartChat::AdHocMessageFrraagment", "sendToName : "+sendToName);
				AdHocContact adHocContact = new AdHocContact(sendToName, sendToNumber, sendTocontactId);
				searchContact.addObject(adHocContact);
				updateViewFocus(typeTextMsg,true);
			}
		} else {
			KinLog.i("SmartChat::AdHocMessageFrraagment", "Contact has been deleted");
			UpdatetheNameForNewContact();
			updateViewFocus(typeTextMsg,true);
		}
	}

	private void switchKeyboardAction(){
		KinLog.i("SmartChat::AdHocMessageFrraagment", "Enter switchKeyboardAction");
		ImageButton switchKeyboardButton = (ImageButton)findViewById(R.id.switch_keyboard_button);
		final View keyboardBufferView = findViewById(R.id.emoji_keyboard_buffer);
		KinLog.i("SmartChat::AdHocMessageFrraagment", "UIUtils.hasKitKat() :"+UIUtils.hasKitKat()+"    helper.isEmojiKeyboardVisible() : "+helper.isEmojiKeyboardVisible());

		// The emoji switch exists only before KitKat. From KitKat on, the button is hidden.
		if(!UIUtils.hasKitKat()){
			// Emoji keyboard showing: hide it and its buffer, then bring up the soft keyboard on
			// editText if it is not already up.
			if(helper.isEmojiKeyboardVisible()){
				KinLog.d("SmartChat::AdHocMessageFrraagment", "Emoji keyboard is not visible");
				helper.toggleEmojiKeyboard();
				keyboardBufferView.setVisibility(View.GONE);

				isEmojiVisible = false;
				switchKeyboardButton.setImageDrawable(getResources().getDrawable(R.drawable.switch_keyboard_emoticon_imageview));
				switchKeyboardButton.setVisibility(View.VISIBLE);

				if(!isSoftKBVisible){
					KinLog.d("SmartChat::AdHocMessageFrraagment", "Soft keyboard is not visible");
					final InputMethodManager manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					if (editText.isShown()) {
						editText.setFocusable(true);
						editText.setFocusableInTouchMode(true);
						editText.requestFocus();
						manager.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
						isSoftKBVisible = true;
					}
				}
			} else {

				// Emoji keyboard hidden: show it. If the recipient field has focus, move focus to
				// the attachment caption field when an attachment exists, otherwise to the text
				// field.
				helper.toggleEmojiKeyboard();
				// checking the if searchContact is in focus before requesting the focus
				if(searchContact.hasFocus()) {
					updateViewFocus(typeTextMsg, true);
					KinLog.d("SmartChat::AdHocMessageFrraagment", "Emoji keyboard is visible");
					if (hasAttachment && !typeTextMsgAttach.isFocused()) {
						typeTextMsgAttach.setFocusable(true);
						typeTextMsgAttach.setFocusableInTouchMode(true);
						typeTextMsgAttach.requestFocus();
						KinLog.d("SmartChat::AdHocMessageFrraagment", "request forcus for typeTextMsgAttach");
					} else if (!typeTextMsg.isFocused()
							&& !hasAttachment) {
						typeTextMsg.setFocusable(true);
						typeTextMsg.setFocusableInTouchMode(true);
						typeTextMsg.requestFocus();
						KinLog.d("SmartChat::AdHocMessageFrraagment", "request forcus for typeTextMsg");
					}
				} else {
					KinLog.d("SmartChat::AdHocMessageFrraagment", "searchContact not is focus");
				}

				if(!isSoftKBVisible){
					KinLog.d("SmartChat::AdHocMessageFrraagment", "!isSoftKBVisible keyboardBufferView: "+keyboardBufferView);

					// The buffer takes the soft keyboard's height. Its LayoutParams must match the
					// parent's layout type, so there is one branch per container.
					if (keyboardBufferView.getParent() instanceof FrameLayout) {
						KinLog.d("SmartChat::AdHocMessageFrraagment","keyboardBufferView.getParent() instanceof FrameLayout");
						FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, helper.getKeyboardHeight());
						keyboardBufferView.setLayoutParams(params);
					} else if (keyboardBufferView.getParent() instanceof RelativeLayout) {
						KinLog.d("SmartChat::AdHocMessageFrraagment","keyboardBufferView.getParent() instanceof RelativeLayout");
						RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, helper.getKeyboardHeight());
						keyboardBufferView.setLayoutParams(params);
					} else if (keyboardBufferView.getParent() instanceof LinearLayout) {
						KinLog.d("SmartChat::AdHocMessageFrraagment","keyboardBufferView.getParent() instanceof LinearLayout");
						LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, helper.getKeyboardHeight());
						keyboardBufferView.setLayoutParams(params);
					}
					keyboardBufferView.setVisibility(View.VISIBLE);
					if (editText.getText() != null
							&& !editText.getText().toString().isEmpty()) {
						KinLog.d("SmartChat::AdHocMessageFrraagment","editText.getText() != null && !editText.getText().toString().isEmpty() Length: "+ editText.getText().toString().length());
						// The cursor move to the end of the text is posted so it runs after the
						// visibility and layout changes above are handled.
						editText.post(new Runnable() {
							@Override
							public void run() {
								editText.setSelection(editText.getText().toString().length());
							}
						});
					}

				}
				isEmojiVisible = true;
				switchKeyboardButton.setImageDrawable(getResources().getDrawable(R.drawable.switch_keyboard_softkeyboard_imageview));
			}
		} else {
			KinLog.i("SmartChat::AdHocMessageFrraagment", "This is a Kit-Kat device donot show Emoticons icon");
			switchKeyboardButton.setVisibility(View.GONE);
		}
	}
	private void registerForEvents(){

		KinLog.i("SmartChat::AdHocMessageFrraagment", "registerForEvents()");

		// register to listen for contact updates
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.selnevan.ello.ACTION_CONTACT_UPDATE");
		registerReceiver(mEventReceiver, intentFilter);
		// Lets onDestroy know this receiver has to be unregistered.
		mEventReceiverRegistered = true;

	}

	private void UpdatetheNameForNewContact(){
		KinLog.i("SmartChat::AdHocMessageFrraagment", "Enter UpdatetheNameForNewContact");
		HashMap<NgnPhoneNumber, List<Integer>> mNumberContactMap = NgnEngine.getInstance().getContactService().getNumberContactMap();
		INgnContactService mContactService = NgnEngine.getInstance().getContactService();

		List<Integer> contactIdList = null;
		NgnContact ngnContact = null;
		// Lookups in the shared number map are done while holding its lock.
		synchronized (mNumberContactMap) {
			contactIdList = mNumberContactMap.get(new NgnPhoneNumber(sendToNumber));
			if(contactIdList != null && contactIdList.size() > 0){
				Iterator<Integer> idList = contactIdList.iterator();
				// Only the first contact id mapped to the number is used.
				sendTocontactId = idList.next().intValue();

				ngnContact = mContactService.getContactById(sendTocontactId);

				sendToName = ngnContact.getDisplayNameByOrder();

				AdHocContact contact = new AdHocContact(sendToName, sendToNumber, sendTocontactId);

				searchContact.addObject(contact);

				KinLog.i("SmartChat::AdHocMessageFrraagment", "number has been added to contact");

			} else if(sendToNumber == null){

				KinLog.d("SmartChat::AdHocMessageFrraagment", "no number so not updating the edittext!");

			} else {

				// The number doubles as the bubble label. Id and name are then cleared, so a
				// conversation opened after sending is labelled by the number.
				sendToName = sendToNumber;
				AdHocContact contact = new AdHocContact(sendToName, sendToNumber, sendTocontactId);

				searchContact.addObject(contact);

				sendTocontactId = 0;
				sendToName = null;


				KinLog.i("SmartChat::AdHocMessageFrraagment", "number does not belong to contact");
			}
		}

	}

	@Override
	protected void onResume() {
		KinLog.i("SmartChat::AdHocMessageFrraagment", "onResume called ");


		// The sorted contact list is loaded off the main thread. mSortedList keeps its old
		// contents until that thread clears it and refills it from the service.
		new Thread(new Runnable() {
			public void run() {
				List<NgnContact> mSortedList = NgnEngine.getInstance().getContactService().getSortedContactList();
				AdHocMessageFragment.this.mSortedList.clear();
				AdHocMessageFragment.this.mSortedList.addAll(mSortedList);

			}
		}).start();

		final boolean isEnabledAttachment = KinetoPhoneStateListener.enableAttachment();
		if(null!=shareButton && isEnabledAttachment){
			shareButton.setVisibility(View.VISIBLE);
		}else{
			shareButton.setVisibility(View.GONE);
		}

		// After a message was sent, coming back here opens its conversation and closes this
		// screen. The display name falls back to the number when no contact name is known.
		if(isMessageSent){

			final NgnConversations conversationdetail = new NgnConversations();
			if(null==sendToName){
				conversationdetail.displayName = sendToNumber;
			}else{
				conversationdetail.displayName = sendToName;
			}

			conversationdetail.contactId = sendTocontactId;
			conversationdetail.number = sendToNumber;

			showConversationDetailScreen(conversationdetail);
			isMessageSent = false;
			// finish() only schedules the close, so the receiver registration and send button
			// update below still run.
			finish();
		}

		registerForSipEvents();
		updateSendButton();
		super.onResume();
	}

	@Override
	protected void onDestroy() {

		KinLog.i("SmartChat::AdHocMessageFrraagment", "Enter onDestroy");

		sendTocontactId = 0;
		sendToName = null;
		sendToNumber = null;
		isContButtonVisible = false;
		// Static, so the value is shared by every instance of this screen and outlives this one.
		isActivityFinished = true;
		isEmojiAdded = false;

		// Each receiver is unregistered only if its flag says it was registered, because
		// unregistering a receiver that is not registered throws IllegalArgumentException.
		if(mSipReceiverRegistered){
			unregisterReceiver(mSipReceiver); 
			mSipReceiverRegistered = false;
		}

		if(mEventReceiverRegistered) {
			unregisterReceiver(mEventReceiver);  
			mEventReceiverRegistered = false;
		}

		if(mReceiverRegistered){
			unregisterReceiver(mBroadCastRecv);
			mReceiverRegistered = false;
		}
		super.onDestroy();
	}

	@Override
	protected void onStop() {

		KinLog.i("SmartChat::AdHocMessageFrraagment", "Enter onStop");

		super.onStop();
	}

	@Override
	public void onClick(View view) {

		final int viewId = view.getId();

		switch (viewId) {

		case R.id.discard_but:

			handleDiscardEvent();
			break;

		case R.id.add_recipient:
			// handling of dialog when recipient is invalid
			showInvalidRecipientDialog = false;
			searchContact.clearFocus();
			if(isValidRecipient){
				showPhoneContactList();
			}
			showInvalidRecipientDialog = true;
			break;

		case R.id.share_button:


			KinLog.i("SmartChat::AdHocMessageFrraagment", "Share button clicked");
			// if active wifi call then mms is not supported
			if(AVChat.isActiveSession() && RegistrationRulesUtil.isPullbackEnabled()){

				Toast.makeText(AdHocMessageFragment.this,R.string.toast_mms_attachment_during_wifi_call, Toast.LENGTH_SHORT).show();
				KinLog.i("SmartChat::AdHocMessageFrraagment", "MMS feature is not available during WiFi call.");

			}else{
				searchContact.clearFocus();
				updateShareButton();
				if(isValidRecipient){
					KinLog.d("SmartChat::AdHocMessageFrraagment", "isValidRecipient: " + isValidRecipient +"handleShareButtonClick");
					handleShareButtonClick();
				}else{
					// invalid users
					KinLog.d("SmartChat::AdHocMessageFrraagment", "isValidRecipient: " + isValidRecipient +"not handling handleShareButtonClick");
					displayInvalidRecipientDialog();
				}
			}

			break;

		case R.id.send_message:
			KinLog.d("SmartChat::AdHocMessageFrraagment", "send message button clicked");
			searchContact.clearFocus();
			int recipientsCount = searchContact.getRecipientsCount();
			KinLog.d("SmartChat::AdHocMessageFrraagment", "recipientsCount : "+recipientsCount);
			// Group MMS counts as enabled when the configuration has no value for this key.
			final boolean isGroupMessaging = NgnEngine.getInstance().getConfigurationService().getBoolean("MMS_GROUP_MMS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", true);


			// && binds tighter than ||, so this reads: (MMTel registration, text typed, no
			// attachment, group MMS off) or (no MMTel registration or no pullback, with text or an
			// attachment). Either way the message is sent right here, not through sendMMSHandler.
			if (RegistrationRulesUtil.FeatureTagTypeForRegRes.isRegResWithMmtell && isTextInTypeMessage && !hasAttachment && !isGroupMessaging || (!RegistrationRulesUtil.FeatureTagTypeForRegRes.isRegResWithMmtell || !RegistrationRulesUtil.isPullbackEnabled()) && ( hasAttachment || isTextInTypeMessage)) {

				// More than one recipient takes the group path, which needs every recipient valid.
				// A single recipient uses sendToNumber and the plain text field.
				if(recipientsCount > 1) {
					// sending message to multiple recipients i.e group messaging
					KinLog.d("SmartChat::AdHocMessageFrraagment", "isValidRecipient: " + isValidRecipient);
					if(isValidRecipient){
						KinLog.d("SmartChat::AdHocMessageFrraagment", "Send_message to group");
						sendGroupMms();
					}else {
						// send alert telling that invalid recipient is there in list so please remove that
						KinLog.d("SmartChat::AdHocMessageFrraagment","Invalid recipient found while sending the message");
						displayInvalidRecipientDialog();
					}
				}else {
					KinLog.d("SmartChat::AdHocMessageFrraagment", "sendMessage to : "+sendToNumber);
					sendMessage(sendToNumber, typeTextMsg.getText().toString());
				}

			} else if (!RegistrationRulesUtil.FeatureTagTypeForRegRes.isRegResWithMmtell && !RegistrationRulesUtil.isPullbackEnabled() || !hasAttachment && !isTextInTypeMessage) {

				// Some un-supported usecase deny it
				Toast.makeText(AdHocMessageFragment.this,getString(R.string.str_attachments_not_supported), Toast.LENGTH_SHORT).show();
			} else {
				// Reads as (attachment and at least one recipient) or (group MMS on, text typed
				// and more than one recipient). Only then are the in-call check, analytics and
				// onMMSProcessingStarted run. The delayed message below is queued either way.
				if (hasAttachment && searchContact.getRecipientsCount() >= 1 || isGroupMessaging && isTextInTypeMessage && searchContact.getRecipientsCount() > 1) {
					// if active wifi call then mms is not supported
					if(AVChat.isActiveSession() && RegistrationRulesUtil.isPullbackEnabled()){
						Toast.makeText(AdHocMessageFragment.this,R.string.toast_mms_attachment_during_wifi_call, Toast.LENGTH_SHORT).show();
						KinLog.i("SmartChat::AdHocMessageFrraagment", "MMS feature is not available during WiFi call.");
						// Leaves the switch, so MMS processing is not started and no message is
						// queued.
						break;
					}
					KinLog.d("SmartChat::AdHocMessageFrraagment","App id register: "+NgnSipService.isAppRegistered);
					// Nothing is counted unless the app is registered. From KitKat on, the MO MMS
					// event is counted only when this app is the default SMS app.
					if(NgnSipService.isAppRegistered){
						int connNetType = NgnNetworkService.getNetworkTypeConnect();
						KinLog.i("SmartChat::AdHocMessageFrraagment", "connNetType "+connNetType);
						if(UIUtils.hasKitKat()){
							if(UIUtils.isDefaultSmsApp()){
								AnalyticsUtil.onMMSEvent(AnalyticsUtil.EventType.MO,connNetType);
							}
						}else{
							AnalyticsUtil.onMMSEvent(AnalyticsUtil.EventType.MO,connNetType);
						}
					}
					RegistrationRulesUtil.onMMSProcessingStarted();
				}
				// Message 102 goes to sendMMSHandler after 500 ms instead of the send happening in
				// this click.
				Message msg = sendMMSHandler.obtainMessage(102);
				sendMMSHandler.sendMessageDelayed(msg,500);
			}
			break;
		}

	}

}

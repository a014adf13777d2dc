package com.sellalor.wificall.ui;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Telephony;
import android.support.v4.app.FragmentActivity;
import android.telephony.PhoneNumberUtils;
import android.text.Editable;
import android.text.Selection;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;
import com.sellalor.wificall.R;
import com.sellalor.wificall.ui.adhoc.custom.views.BubbleEditText;
import com.sellalor.wificall.ui.emoji.EmoticonsViewHelper;
import com.ixvolia.mmslib.MMSLibWrapper;
import com.selnevan.ello.activation.KinetoPhoneStateListener;
import com.selnevan.ello.activation.dto.KinLog;
import com.selnevan.ello.analytics.AnalyticsLogger;
import com.selnevan.ello.analytics.AnalyticsUtil;
import com.selnevan.ello.ngn.NgnApplication;
import com.selnevan.ello.ngn.NgnEngine;
import com.selnevan.ello.ngn.model.NgnContact;
import com.selnevan.ello.ngn.model.NgnConversations;
import com.selnevan.ello.ngn.model.NgnPhoneNumber;
import com.selnevan.ello.ngn.services.impl.NgnNetworkService;
import com.selnevan.ello.ngn.services.impl.NgnSipService;
import com.selnevan.ello.provider.ProviderUtil;
import com.selnevan.ello.services.messaging.util.IxvoliaMessagingUtil;
import com.selnevan.ello.ui.model.AttachmentInfo;
import com.selnevan.ello.ui.util.FeaturesUtil;
import com.selnevan.ello.ui.util.SendSMSMessage;
import com.selnevan.ello.ui.util.UIUtils;
import java.util.LinkedHashSet;
import java.util.List;

public class AdHocMessageFragment extends FragmentActivity	implements View.OnClickListener, BubbleEditText.TokenListener{

	private ContactsBubbleEditText searchContact = null; 
	private EditTextBackEvent typeTextMsg = null;
	private EditTextBackEvent typeTextMsgAttach = null;
	private EditTextBackEvent editText; 
	private TextView transitionText = null; 
	private String sendToNumber = null;
	private String sendToName = null;
	private int sendTocontactId = 0;
	private boolean hasAttachment = false;
	private boolean isMessageSent = false;
	private AttachmentInfo mAttachmentInfo = null;
	private boolean isSoftKBVisible = false;
	private EmoticonsViewHelper helper;
	private boolean isEmojiVisible = false;
	private boolean isValidRecipient = true;
	
	/**
	 * Sets the transition text based on group messaging
	 */
	private void setTransitionText() {
		KinLog.d("SmartChat::AdHocMessageFrraagment", "setTransitionText()");
		boolean isGroupMessaging = NgnEngine.getInstance()
				.getConfigurationService()
				.getBoolean("MMS_GROUP_MMS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", true);
		
		KinLog.d("SmartChat::AdHocMessageFrraagment", "isGroupMessaging : " + isGroupMessaging
				+ " hasAttachment : " + hasAttachment + " searchContact.getRecipientsCount() : " + searchContact.getRecipientsCount());
		// The group flag defaults to true when unset. For example, two recipients with no
		// attachment give the MMS hint with the flag on and the SMS hint with it off, while an
		// attachment always gives MMS.
		if (isGroupMessaging && (hasAttachment || searchContact.getRecipientsCount() > 1 )) {
			typeTextMsg.setHint(R.string.text_mms_hint);
			transitionText.setText(R.string.transition_text_mms); 
		} else if (hasAttachment){
			typeTextMsg.setHint(R.string.text_mms_hint);
			transitionText.setText(R.string.transition_text_mms);
		} else {
			setTextHintEllo();
			transitionText.setText(R.string.transition_text_sms); 
		}		
	}

	/**
	 * Sends the message to the relevant number
	 */
	private void sendMessage(String number, String message) {
		KinLog.d("SmartChat::AdHocMessageFrraagment", "Enter sendMessage for number : " + number + " message ; " + message);
		
        /*
         * Warn when an attachment is to be sent while mobile data is off
         */
        if (hasAttachment && (!NgnNetworkService.isDataConnected())) {
            KinLog.d("SmartChat::AdHocMessageFrraagment", "Mobile data is off");
            Toast.makeText(this, getString(R.string.toast_no_mobile_data), Toast.LENGTH_LONG).show();
        }                     
		
		// Both checks must pass. A failure leaves isValidRecipient false, which
		// onWindowFocusChanged reads before refocusing.
		if (Utils.isValidNumber(number) && isValidRecipient) {
			if (hasAttachment) {
				sendMms(number);				
			} else {
				sendSMS(number, message);
			}
			// finish() inside the send paths does not return early, so the composer is cleared
			// here even when sendSMS rejected an over-long number or sendMms returned for lack of
			// cellular service.
			clearMessageComposer();
			KinLog.i("SmartChat::AdHocMessageFrraagment", " Message is sent, close Activity");
		} else {
			KinLog.d("SmartChat::AdHocMessageFrraagment", "Invalid recipient found while sending the message");
			isValidRecipient = false;
			displayInvalidRecipientDialog();
		}		
	}	
	
	private void clearMessageComposer() {
		if (typeTextMsg != null) {
			typeTextMsg.setText("");
		}
		if (typeTextMsgAttach != null) {
			typeTextMsgAttach.setText("");
		}
		hasAttachment = false;
		hideAttachmentView();
		removeAttachment();
	}
	
	private void sendSMS(String number, String message) {
		KinLog.i("SmartChat::AdHocMessageFrraagment", "Enter sendSMS");
		int capcity = 20;
		final boolean canSendViaSip = true;
		// Numbers longer than 20 characters are refused with a toast, and the screen stays open
		// because finish() is skipped.
		if(number.length() > capcity){
			Toast.makeText(this, getResources().getString(R.string.str_max_digit_crossed), Toast.LENGTH_LONG).show();
		} else {
			// From KitKat on, only the default SMS app can write to the SMS provider, so otherwise
			// the text is handed to that app through SENDTO.
			if (UIUtils.hasKitKat() && !UIUtils.isDefaultSmsApp()) {
				sendMsgAsIntent(number, message);
			} else {
				// The last argument is true only with Wi-Fi SMS enabled and SIP registered;
				// canSendViaSip is always true, so it never changes the result.
				SendSMSMessage.sendSMSFromEllo(AdHocMessageFragment.this, number, message,
						FeaturesUtil.isWiFiSMSEnabled(getApplicationContext())
								&& NgnSipService.isAppRegistered && canSendViaSip);
				
				final NgnConversations conversationdetail = new NgnConversations();
				if (sendToName == null) {
					conversationdetail.displayName = sendToNumber;
				} else {
					conversationdetail.displayName = sendToName;
				}
				conversationdetail.contactId = sendTocontactId;
				conversationdetail.number = sendToNumber;
				
				final LinkedHashSet<NgnPhoneNumber> recipients = new LinkedHashSet<NgnPhoneNumber>();
				recipients.add(new NgnPhoneNumber(sendToNumber));
				// The thread is looked up by sendToNumber, not by the number argument, with it as
				// the only recipient.
				int threadId = IxvoliaMessagingUtil.getOrCreateThreadId(NgnApplication.getContext(), recipients);
				conversationdetail.threadId = threadId;
				showConversationDetailScreen(conversationdetail);
			}
			
			// Close the AdHoc screen once the message is handed over.
			finish();
		}
	}
	
	
	/**
	 * getDefaultSmsPackage needs API 19, and the only caller reaches this method after hasKitKat()
	 * is true.
	 */
	@SuppressLint("NewApi")
	private void sendMsgAsIntent(String number, String message) {
		KinLog.i("SmartChat::AdHocMessageFrraagment", "Enter sendMsgAsIntent");
		String smsTo = "smsto:" + number;
		String defaultSmsPackageName = Telephony.Sms.getDefaultSmsPackage(NgnApplication.getContext());
		Uri uri = Uri.parse(smsTo);
		Intent sendIntent = new Intent("android.intent.action.SENDTO", uri);
		sendIntent.putExtra("sms_body", message);
		
		// With no default SMS app the intent stays open to any handler of SENDTO.
		if (defaultSmsPackageName != null) {
		    sendIntent.setPackage(defaultSmsPackageName);
		}
		startActivity(sendIntent);
		KinLog.i("SmartChat::AdHocMessageFrraagment", "Exit sendMsgAsIntent");
	}
	
	private void sendMMSAsDefaultApp(String number) {
		KinLog.d("SmartChat::AdHocMessageFrraagment", "sendMMSAsDefaultApp");
		// Both fields are joined with no separator: "Hi" and "there" give "Hithere".
		String messageText = new StringBuilder(typeTextMsg.getText().toString())
				.append(typeTextMsgAttach.getText().toString()).toString();
        Bitmap image;
        // Without a file path the bitmap comes from the attachment model; otherwise it is decoded
        // from the file.
        if (mAttachmentInfo.mAttachmentImagePath == null) {
        KinLog.d("SmartChat::AdHocMessageFrraagment", "mAttachmentInfo.mAttachmentImagePath is null: ");
         image = mAttachmentInfo.mAttachmentModel.getAttachmentBitmap();
        }else {
            KinLog.d("SmartChat::AdHocMessageFrraagment", "mAttachmentInfo.mAttachmentImagePath : " + mAttachmentInfo.mAttachmentImagePath);
        image = Utils.getBitmapFromFile(SmartChatApplication.getContext(),
                mAttachmentInfo.mAttachmentImagePath);
    }

		KinLog.d("SmartChat::AdHocMessageFrraagment", "image : " + image);
		 MMSLibWrapper mmsLibWrapper = MMSLibWrapper.getInstance();
	     mmsLibWrapper.sendMMSMessage(this, image, number, null,
	    		 messageText);
	     // The MMS analytics event is sent only while SIP is registered.
	     if(NgnSipService.isAppRegistered) {
	     int connNetType = NgnNetworkService.getNetworkTypeConnect();
         KinLog.i("SmartChat::AdHocMessageFrraagment", "connNetType " + connNetType);
         AnalyticsUtil.onMMSEvent(AnalyticsUtil.EventType.MO, connNetType);
	     }
	}
	
	private void sendMms(String number) {
		KinLog.d("SmartChat::AdHocMessageFrraagment", "Enter sendMms for number : " + number);
		
        // Without cellular service this returns without sending or finishing, and no message is
        // shown to the user.
        if (!KinetoPhoneStateListener.isCellularServiceAvailable) {
            KinLog.i("SmartChat::AdHocMessageFrraagment", "isCellularServiceAvailable unable to send mms: " + KinetoPhoneStateListener.isCellularServiceAvailable);
            return;
        }		
		// attachType is read before the null check below, so mAttachmentInfo has to be set
		// whenever hasAttachment is true.
		int attachType = AttachmentInfo.getAttachmentType(mAttachmentInfo.mAttachmentType);
		if (mAttachmentInfo != null) {
			switch (attachType) {
			// Supported attachment types
			case 1:
			case 2:
			case 3:
			case 4:
				if (UIUtils.hasKitKat()) {
					if (UIUtils.isDefaultSmsApp()) {
						sendMMSAsDefaultApp(number);
						
						final NgnConversations conversationdetail = new NgnConversations();
						if (sendToName == null) {
							conversationdetail.displayName = sendToNumber;
						} else {
							conversationdetail.displayName = sendToName;
						}
						conversationdetail.contactId = sendTocontactId;
						conversationdetail.number = sendToNumber;
						
						final LinkedHashSet<NgnPhoneNumber> recipients = new LinkedHashSet<NgnPhoneNumber>();
						recipients.add(new NgnPhoneNumber(sendToNumber));
						int threadId = IxvoliaMessagingUtil.getOrCreateThreadId(NgnApplication.getContext(), recipients);
						conversationdetail.threadId = threadId;
						
						showConversationDetailScreen(conversationdetail);
					} else {
						String buildModel = Build.MODEL;
						KinLog.d("SmartChat::AdHocMessageFrraagment", "buildModel : " + buildModel);
						Intent sendIntent;
						
						if (NgnApplication.isHTC()) { // HTC devices use their own send action
							sendIntent = new Intent("android.intent.action.SEND_MSG");
						} else {
							sendIntent = new Intent(Intent.ACTION_SEND);
						}
						sendIntent.putExtra(Intent.EXTRA_STREAM, mAttachmentInfo.mAttachmentModel.getAttachmentUri());
						final String messageText = new StringBuilder(
								typeTextMsg.getText().toString()).append(
								typeTextMsgAttach.getText().toString())
								.toString();
						
						KinLog.d("SmartChat::AdHocMessageFrraagment", "messageText: " + messageText);
					    // sms_body is never empty; an empty composer sends a single space.
					    if(!messageText.isEmpty()) {
					            sendIntent.putExtra("sms_body", messageText);
					        }
					        else {
					            sendIntent.putExtra("sms_body", " ");    
					        }
					    
						sendIntent.putExtra("address", number);
						sendIntent.putExtra("exit_on_sent", true);
						sendIntent.setType(mAttachmentInfo.mAttachmentType);
						startActivity(sendIntent);
						
						AnalyticsLogger.logAppMoMms();
						KinLog.d("SmartChat::AdHocMessageFrraagment", "mAttachmentInfo.mAttachmentModel.getAttachmentUri() :: "+ mAttachmentInfo.mAttachmentModel.getAttachmentUri());
						isMessageSent = true;
					}
				} else {
					sendMMSAsDefaultApp(number);
					
					final NgnConversations conversationdetail = new NgnConversations();
					if (sendToName == null) {
						conversationdetail.displayName = sendToNumber;
					} else {
						conversationdetail.displayName = sendToName;
					}
					conversationdetail.contactId = sendTocontactId;
					conversationdetail.number = sendToNumber;
					
					final LinkedHashSet<NgnPhoneNumber> recipients = new LinkedHashSet<NgnPhoneNumber>();
					recipients.add(new NgnPhoneNumber(sendToNumber));
					int threadId = IxvoliaMessagingUtil.getOrCreateThreadId(NgnApplication.getContext(), recipients);
					conversationdetail.threadId = threadId;
					
					showConversationDetailScreen(conversationdetail);
				}
				AnalyticsLogger.logAppMoMms();
			}
			// This runs for every attachment type, including ones outside 1 to 4, for which
			// nothing is sent.
			finish();
		}
	}
	
	
	private void showConversationDetailScreen(NgnConversations conversationdetail) {
		KinLog.d("SmartChat::AdHocMessageFrraagment", "number : " + conversationdetail.number + " contactId : " + conversationdetail.contactId + " threradId : " + conversationdetail.threadId);
		try {
			final Intent intentConverstaionDetail = new Intent(AdHocMessageFragment.this, ConversationDetailFragment.class);
			intentConverstaionDetail.putExtra("contact_name", conversationdetail.displayName);
			intentConverstaionDetail.putExtra("contact_number", conversationdetail.number);
			intentConverstaionDetail.putExtra("contact_id", conversationdetail.contactId);
			intentConverstaionDetail.putExtra("thread_id", conversationdetail.threadId);
			startActivity(intentConverstaionDetail);
		} catch (ActivityNotFoundException e) {
			KinLog.e("SmartChat::AdHocMessageFrraagment", "showConversationDetailScreen: " + e.toString());
		}
	}

	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// On pre-KitKat devices with the emoji panel showing, Back only closes that panel and
		// restores the switch icon, and the key is consumed. In every other case it goes on to the
		// default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			KinLog.i("SmartChat::AdHocMessageFrraagment", "onKeyDown: KEYCODE_BACK");
			isSoftKBVisible = false;
			if (!UIUtils.hasKitKat() && isEmojiVisible) {
				KinLog.i("SmartChat::AdHocMessageFrraagment", "onKeyDown: KEYCODE_BACK hide EmojiKeyboard ");
				isEmojiVisible = false;

				final ImageButton switchKeyboardButton = (ImageButton) findViewById(
						R.id.switch_keyboard_button);
				switchKeyboardButton.setImageDrawable(getResources().getDrawable(R.drawable.switch_keyboard_emoticon_imageview));
				return true;
			}
			KinLog.i("SmartChat::AdHocMessageFrraagment", " KitKat device Adhoc 1");
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Called when back button is pressed
	 */
	@Override
	public void onBackPressed() {
		// super is not called, so Back never closes the screen directly; handleDiscardEvent
		// decides what happens.
		KinLog.i("SmartChat::AdHocMessageFrraagment", "Enter onBackPressed");
		handleDiscardEvent();
	}	
	
	private void changeETRef(EditTextBackEvent et) {
		editText = et;
		if (UIUtils.hasKitKat()) {
			KinLog.i("SmartChat::AdHocMessageFrraagment", " KitKat device Adhoc 2");
		}
	}


	private void updateViewFocus(View view, boolean enable) {
		final InputMethodManager manager = (InputMethodManager) getSystemService  ( Context.INPUT_METHOD_SERVICE );
		if(enable) {
		    view.setFocusable(enable);
			view.setFocusableInTouchMode(enable);
			if (view.requestFocus()) {
				KinLog.d("SmartChat::AdHocMessageFrraagment", "Enter updateViewFocus requestFocus success");
				manager.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
			}
			// The view must be an EditTextBackEvent or a ContactsBubbleEditText, or the cast
			// throws. The cursor is placed at the end of the text.
			if(view instanceof EditTextBackEvent){
                ((EditTextBackEvent) view).setSelection(((EditTextBackEvent) view).getText().toString().length());
            }else{
                ((ContactsBubbleEditText) view).setSelection(((ContactsBubbleEditText) view).getText().toString().length());
            }
			
		} else {
			view.setFocusable((enable));
			view.setFocusableInTouchMode(enable);
			// The keyboard is hidden only when the service, an input subtype and a focused view
			// all exist. It uses the focused view's token, which may not belong to view.
			if (manager != null && manager.getCurrentInputMethodSubtype() != null
                    && getCurrentFocus() != null) {
				KinLog.d("SmartChat::AdHocMessageFrraagment", "updateViewFocus hide soft input");
				manager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
            }
		}		
	}
	
	private static String getNumberFrom(NgnContact ngnContact) {
		KinLog.i("SmartChat::AdHocMessageFrraagment", " Enter getNumberFrom");
		String contactNum = null;
		final List<NgnPhoneNumber> phoneNumbers = ngnContact.getPhoneNumbers();
		// With several numbers, each non-null one overwrites contactNum, so the last one before
		// any null entry is returned, formatted and normalized. The type check only logs.
		if(phoneNumbers.size() > 1){
			for (NgnPhoneNumber phoneNumber : phoneNumbers) {
				if (phoneNumber.getNumber() == null) {
					KinLog.i("SmartChat::AdHocMessageFrraagment", " phoneNumber.getNumber() is null");
					break;
				}
				
				String number = phoneNumber.getNumber();
				if (phoneNumber.getPhoneType() != NgnPhoneNumber.PhoneType.HOME && phoneNumber.getPhoneType() != NgnPhoneNumber.PhoneType.WORK && phoneNumber.getPhoneType() != NgnPhoneNumber.PhoneType.MOBILE) {
					KinLog.i("SmartChat::AdHocMessageFrraagment", "contact type is not valid");
				}
				contactNum = ProviderUtil.getNormalizedNumber(PhoneNumberUtils.formatNumber(number));
			}
		} else {
			// A single number is returned unnormalized, and the list must not be empty.
			contactNum = ngnContact.getPhoneNumbers().get(0).getNumber();
		}		
		
		KinLog.i("SmartChat::AdHocMessageFrraagment", "Return getNumberFrom:"+contactNum);
		return contactNum;
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		KinLog.i("SmartChat::AdHocMessageFrraagment", "Enter onWindowFocusChanged, hasFocus: " + hasFocus + " isSoftKBVisible:" + isSoftKBVisible + " isEmojiVisible:" + isEmojiVisible);
		ConversationListUtil.resetItemClickable();
		if (hasFocus && (isSoftKBVisible || isEmojiVisible)) {
			KinLog.i("SmartChat::AdHocMessageFrraagment", "onWindowFocusChanged");
			// The runnable runs 200 ms later and reads the flags at that time. editText must
			// already be set through changeETRef.
			editText.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (!UIUtils.hasKitKat() && isEmojiVisible
							&& !helper.isEmojiKeyboardVisible()) {
						KinLog.i("SmartChat::AdHocMessageFrraagment", "onWindowFocusChanged : isEmojiVisible true");
						helper.hideEmojiKeyboard();
						isEmojiVisible = false;
						switchKeyboardAction();
					} else if (!isEmojiVisible) {
						KinLog.i("SmartChat::AdHocMessageFrraagment", "onWindowFocusChanged : isEmojiKeyboardVisible false");
					}

					if(isValidRecipient) {
						// Re-focus the attachment text field with a simulated tap
						if (hasAttachment) {
							editText.requestFocus();
							// A synthetic tap at (0,0), down then up, makes the attachment text
							// field take input as if the user had touched it.
							editText.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, 0, 0));
					        editText.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0));
						}
						int position = editText.length();
						Editable eText = editText.getText();
						Selection.setSelection(eText, position);
						// Both message fields get their tag reset to false after each refocus.
						typeTextMsgAttach.setTag(false);
						typeTextMsg.setTag(false);
					} else {
						KinLog.d("SmartChat::AdHocMessageFrraagment", "not processing onwindowfocuschange as recipient is not valid.");
					}
				}
			}, 200);			
		}
		else {
			KinLog.i("SmartChat::AdHocMessageFrraagment", "Return onWindowFocusChanged, hasFocus false");
		}
	}
}

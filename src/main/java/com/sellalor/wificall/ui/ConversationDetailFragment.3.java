package com.sellalor.wificall.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.sellalor.wificall.R;
import com.sellalor.wificall.incallui.TelephoneService;
import com.sellalor.wificall.message.DraftMessageResultReceiver;
import com.selnevan.ello.activation.dto.KinLog;
import com.selnevan.ello.ngn.NgnApplication;
import com.selnevan.ello.ngn.NgnEngine;
import com.selnevan.ello.ngn.events.NgnInviteEventArgs;
import com.selnevan.ello.ngn.media.NgnMediaType;
import com.selnevan.ello.ngn.model.NgnConversationDetail;
import com.selnevan.ello.ngn.model.NgnEventMms;
import com.selnevan.ello.ngn.model.NgnPhoneNumber;
import com.selnevan.ello.ngn.services.INgnConfigurationService;
import com.selnevan.ello.ngn.services.impl.NgnSipService;
import com.selnevan.ello.ngn.sip.NgnAVSession;
import com.selnevan.ello.ngn.sip.NgnSipStack;
import com.selnevan.ello.ui.model.ImageAttachmentModel;
import com.selnevan.ello.ui.util.AVChat;
import com.selnevan.ello.ui.util.UIUtils;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

@SuppressLint({ "ValidFragment", "NewApi" })
public class ConversationDetailFragment extends FragmentActivity implements View.OnClickListener,
		DraftMessageResultReceiver.DraftResultReceiver {

	private ConversationDetailAdapter mConversationDetailAdapter;
	private String selectedImagePath;
	private Uri mCameraImageUri;
	private RelativeLayout conversationDetailBackground;
	private EditTextBackEvent editText = null;
	// This field is static, so it is shared by every instance and outlives this one.
	public static String nonContactNumber = null;
	private int contactId = -1;

	private long avSessionId;
	private NgnAVSession mAVSession;
	private BitmapDrawable background = null;
	private ListView listView = null;
	// This field is static and is read by refreshAllConversationDetailView when it decides whether
	// to clear isChangeReflected.
	public static boolean isActivityResumed = false;

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		KinLog.i("SmartChat::ConversationDetailFragment", "Enter onActivityResult");
		if (resultCode == Activity.RESULT_OK) {
			Uri uri;
			int type;
			switch (requestCode) {
			/** CAMERA PHOTO CLICKED FROM CAMERA APPLICATION */
			case 10: {
				// A result that carries a Uri is used as is; otherwise the Uri prepared before the
				// camera was launched is used, which restoreCameraPictureUri brings back if the
				// activity was recreated meanwhile.
				if (data != null && (data == null || data.getData() != null))
				{
					uri = data.getData();
					if(uri == null && data.getExtras() != null && data.getExtras().get("data") instanceof Bitmap)
					{
						KinLog.d("SmartChat::ConversationDetailFragment", "imageUri = null, Create URI from Intent" );
						uri = createUriFromPhotoIntent(data);
					}
				}
				else
				{
					// This Uri is used only once, so the field is cleared after it has been read.
					uri = mCameraImageUri;
					KinLog.d("SmartChat::ConversationDetailFragment", "REQUEST_CODE_TAKE_PICTURE uri with data null: " + uri);
					// reset this variable because it's no longer needed
					mCameraImageUri = null;
				}

				KinLog.d("SmartChat::ConversationDetailFragment", "imageUri : " + uri);
				type = 1; // image
				displayAttachmentView(uri, type, false, null, 0);
				break;
			}

			case 12:
				/** PHOTO CHOOSE FROM GALLERY APPLICATION */
				uri = data.getData();
				KinLog.d("SmartChat::ConversationDetailFragment", "REQUEST_CODE_CHOOSE_PHOTO; imageUri : " + uri);
				type = 1; // image
				displayAttachmentView(uri, type, false, null, 0);
				break;

			case 1: {
				/** WALLPAPER ATTACH THROUGH FILE EXPLORER COMPONENT */
				uri = data.getData();
				selectedImagePath = ImageAttachmentModel.getPath(this, uri);
				if (selectedImagePath != null) {
					KinLog.d("SmartChat::ConversationDetailFragment", "selectedImagePath : " + selectedImagePath);
					INgnConfigurationService ngnConfigService = NgnEngine.getInstance()
							.getConfigurationService();
					// The wallpaper path is stored and committed before decoding, so the choice is
					// kept even when decoding below runs out of memory.
					ngnConfigService.putString("PREF_SELECTED_WALLPAPER.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry",
							selectedImagePath);
					ngnConfigService.commit();
					try {
						BitmapDrawable background = new BitmapDrawable(selectedImagePath);
						conversationDetailBackground.setBackgroundDrawable(background);
					} catch (OutOfMemoryError e) {
						KinLog.e("SmartChat::ConversationDetailFragment", "OutOfMemoryError : " + e.toString());
						System.gc();
						try {
							BitmapDrawable background = new BitmapDrawable(selectedImagePath);
							conversationDetailBackground.setBackgroundDrawable(background);
						} catch (OutOfMemoryError e1) {
							KinLog.e("SmartChat::ConversationDetailFragment", "OutOfMemoryError : " + e.toString());
							System.gc();
							BitmapDrawable background = new BitmapDrawable(selectedImagePath);
							conversationDetailBackground.setBackgroundDrawable(background);
						}
					}

				} else {
					KinLog.i("SmartChat::ConversationDetailFragment", "selectedImagePath is null");
				}
				break;
			}

			// Recorded video and video picked from the gallery are handled the same way.
			case 11:
			case 13: {
				/** VIDEO CLICK FROM CAMERA AND FROM GALLERY APPLICATION */
				uri = data.getData();
				KinLog.d("SmartChat::ConversationDetailFragment", "REQUEST_CODE_SHOOT_VIDEO||REQUEST_CODE_CHOOSE_VIDEO: " + "videoUri : " + uri);
				type = 2; // video
				displayAttachmentView(uri, type, false, null, 0);
				break;
			}

			case 16: {
				/** AUDIO SONG ATTACH FROM FILE EXPLORER */
				uri = data.getData();
				KinLog.d("SmartChat::ConversationDetailFragment", "audioUri : " + uri);
				type = 3; // audio
				displayAttachmentView(uri, type, false, null, 0);
				break;
			}
			case 14: {
				/** AUDIO SONG ATTACH FROM AUDIO CHOOSER */
				uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
				KinLog.d("SmartChat::ConversationDetailFragment", "REQUEST_CODE_SEND_SONG: uri : " + uri);
				// Picking the system default ringtone attaches nothing; only a specific tone
				// becomes an audio attachment.
				if (Settings.System.DEFAULT_RINGTONE_URI.equals(uri)) {
					KinLog.i("SmartChat::ConversationDetailFragment", "Settings.System.DEFAULT_RINGTONE_URI.equals(audioUri)");
				} else {
					type = 3; // audio
					displayAttachmentView(uri, type, false, null, 0);
				}
				break;
			}
			case 17: {
				KinLog.d("SmartChat::ConversationDetailFragment", "REQUEST_CODE_SHARE_CONTACT contact data : " + data.getData());
				/** CONTACT SHARE */
				uri = data.getData();
				type = 4; // contact
				displayAttachmentView(uri, type, false, null, 0);
				break;
			}

			default:
				break;
			}
		} else {
			// Any result other than RESULT_OK, including a cancel, only restores the edit text
			// reference.
			changeETReference(editText);
		}
		KinLog.i("SmartChat::ConversationDetailFragment", "Exit onActivityResult");
	}

	// Writes the intent's "data" bitmap to a new temporary JPEG at quality 90 in the cache
	// directory and returns its file Uri. Returns null if the file cannot be created or written.
	// The stream is closed in every case.
	private static Uri createUriFromPhotoIntent(Intent data) {
		KinLog.d("SmartChat::ConversationDetailFragment", "createUriFromPhotoIntent");
		FileOutputStream fOut = null;
		Uri uri = null;
		try {
			Bitmap bitmap = (Bitmap) data.getExtras().get("data");
			KinLog.d("SmartChat::ConversationDetailFragment", "bitmap : " + bitmap);
			
			File outputDir = SmartChatApplication.getContext().getCacheDir();
	        File outputFile = File.createTempFile("Photo-", ".jpg", outputDir);
	        
	        fOut = new FileOutputStream(outputFile);

	        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fOut);
	        uri = Uri.fromFile(outputFile);
	        KinLog.d("SmartChat::ConversationDetailFragment", "uri : " + uri);
		} catch (IOException e) {
			KinLog.e("SmartChat::ConversationDetailFragment", "Error creating temp file");
		}
		finally
		{
			
			if(fOut != null)
			{

				try {
					fOut.close();
				}
				catch (IOException e)
				{

					KinLog.e("SmartChat::ConversationDetailFragment", "Error closing temp file");
				}
			}

		}
		
		return uri;
	}

	private void refreshAllConversationDetailView(boolean isNeedsRefresh, boolean isNoRefresh, int eventId,
			int eventType, int dbChangeType) {
		KinLog.d("SmartChat::ConversationDetailFragment", "refreshAllConversationDetailView() : contactId " + contactId + " nonContactNumber : "
				+ nonContactNumber);
		// Nothing is shown when contactId is 0 and there is no number. The default contactId is
		// -1, so this check does not apply to it.
		if (contactId == 0 && nonContactNumber == null) {
			KinLog.w("SmartChat::ConversationDetailFragment", "contactId == 0 || number == null : return from here");
			return;
		} else {
			KinLog.i("SmartChat::ConversationDetailFragment", "null != mConversationDetailAdapter");
			// The list is rebuilt only while isChangeReflected is true. It is cleared again at the
			// end of this method.
			if (!mConversationDetailAdapter.isChangeReflected) {
				KinLog.d("SmartChat::ConversationDetailFragment", "Skip refreshing CDV");
				return;
			} else {
				NgnPhoneNumber ngnPhoneNumber = new NgnPhoneNumber(nonContactNumber);
				formConversationDetailList(ngnPhoneNumber, eventId, eventType, dbChangeType);
				// The first visible row and its pixel offset are read before setAdapter, so the
				// same view can be restored afterwards. For example, row 5 at top -40 is shown
				// again with 40 px scrolled off.
				int currentListPosition = listView.getFirstVisiblePosition();
				View firstView = listView.getChildAt(0);
				int topValue = (firstView == null) ? 0 : firstView.getTop();
				View footerView = this.getLayoutInflater().inflate(R.layout.list_footer, null);
				KinLog.d("SmartChat::ConversationDetailFragment", "listView.getFooterViewsCount() : " + listView.getFooterViewsCount());

				// The footer is added only when the list has none, so repeated refreshes do not
				// stack footers.
				if(listView != null && listView.getFooterViewsCount()<=0) {
					listView.addFooterView(footerView);
				}

				if (listView != null){
					listView.setAdapter(mConversationDetailAdapter);
				}
				if (null != mConversationDetailAdapter) {
					KinLog.d("SmartChat::ConversationDetailFragment", "isNeedsRefresh() " + isNeedsRefresh + " isNoRefresh : " + isNoRefresh);
					if (mConversationDetailAdapter.getCount() > 0) {
						// isNeedsRefresh scrolls to the last row. isNoRefresh restores the saved
						// position. If neither is set, the list stays where setAdapter leaves it.
						if (isNeedsRefresh) {
							KinLog.i("SmartChat::ConversationDetailFragment", "setSelection # 1 @ " + mConversationDetailAdapter.getCount());
							listView.setSelection(mConversationDetailAdapter.getCount());
						} else if (isNoRefresh) {
							KinLog.i("SmartChat::ConversationDetailFragment", "index " + currentListPosition + " top : " + topValue);
							listView.setSelectionFromTop(currentListPosition, topValue);
						} else {
							KinLog.i("SmartChat::ConversationDetailFragment", "Scroll To Top Position Hit");
						}
					}
				}

				mConversationDetailAdapter.notifyDataSetChanged();
			}
			// The flag is cleared only when the list has items and the activity is resumed. Later
			// refreshes are skipped until it is set true again.
			if (mConversationDetailAdapter.getCount() != 0 && isActivityResumed)
				mConversationDetailAdapter.isChangeReflected = false;
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		KinLog.i("SmartChat::ConversationDetailFragment", "onConfigurationChanged()");
	}

	private void registerMessageUpdateReceiver() {
		KinLog.i("SmartChat::ConversationDetailFragment", "registerMessageUpdateReceiver()");
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.selnevan.ello.INTENT_MESSAGING_EVENT_UPDATE");
		registerReceiver(mMessageUpdateReceiver, intentFilter);
	}

	private void registerForEvents() {
		KinLog.i("SmartChat::ConversationDetailFragment", "registerForEvents()");
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.selnevan.ello.ACTION_CONTACT_UPDATE");
		intentFilter.addAction("ACTION_IP_DISCONNECT_EVENT");
		intentFilter.addAction("CELLULAR_SERVICE_STATUS");
		intentFilter.addAction("DATA_CONNECTION_STATUS");
		intentFilter.addAction("com.selnevan.ello.INTENT_RECEIVED_IS_COMPOSING");
		intentFilter.addAction("com.selnevan.ello.INTENT_VOICE_CHAT_TERMINATED");
		intentFilter.addAction("SmartChat:PhoneStateListener.network_service_state");
		registerReceiver(mEventReceiver, intentFilter);
	}

	private void updateContactId(ArrayList<NgnPhoneNumber> updatedNumberList, int updatedContactId) {
		KinLog.i("SmartChat::ConversationDetailFragment", "updatedContactId : " + updatedContactId + " oldContactId : " + contactId);
		// A null or empty list resets contactId to -1. Otherwise contactId changes only on the
		// first number whose E.164 form matches the current number, and only for a positive id.
		if (updatedNumberList != null && updatedNumberList.size() > 0) {
			Iterator<NgnPhoneNumber> ngnNumbers = updatedNumberList.iterator();
			while (ngnNumbers.hasNext()) {
				NgnPhoneNumber phoneNumber = ngnNumbers.next();
				String currentNumber = new NgnPhoneNumber(nonContactNumber).getE164Number();
				String numberFromList = phoneNumber.getE164Number();
				KinLog.d("SmartChat::ConversationDetailFragment", "number from updateList : " + numberFromList + " current number: "
						+ currentNumber);
				if (numberFromList.equals(currentNumber)) {
					if (updatedContactId > 0) {
						contactId = updatedContactId;
						break;
					}
				}
			}
		} else {
			contactId = -1;
		}
		KinLog.i("SmartChat::ConversationDetailFragment", "Contact updated contactId: " + contactId);
	}

	private void registerMMSUpdates() {

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.ixvolia.mmslib.MMS_SEND_PROGRESS");
		intentFilter.addAction("com.ixvolia.mmslib.MMS_SAVED");
		intentFilter.addAction("com.ixvolia.mmslib.MMS_SENT");
		intentFilter.addAction("com.ixvolia.mmslib.MMS_ERROR");
		intentFilter.addAction("com.ixvolia.mmslib.MMS_RECEIVED");
		intentFilter.addAction("com.ixvolia.mmslib.MMS_DOWNLOADED");
		intentFilter.addAction("com.ixvolia.mmslib.MMS_DOWNLOAD_PROGRESS");
		registerReceiver(mMMSUpdateReceiver, intentFilter);

	}

	// Builds one entry from the native MMS record for msgId and appends it without reloading the
	// list. The same id serves as both nativeEventId and pduId.
	private void updateConversationDetailList(int msgId) {
		KinLog.i("SmartChat::ConversationDetailFragment", "updateConversationDetailList : msgId : " + msgId + " mConversationDetailAdapter.getCount() : "
				+ mConversationDetailAdapter.getCount());
		NgnEventMms ngnEventMms = NgnEngine.getInstance().getIxvoliaMessagingService()
				.loadMmsInformationFromNativeDbForMsgId(NgnApplication.getContext(), msgId);
		NgnConversationDetail detailItem = new NgnConversationDetail();
		detailItem.nativeEventId = msgId;
		detailItem.timestamp = ngnEventMms.timestamp;
		detailItem.eventDirection = 1;
		detailItem.eventType = 1;
		detailItem.status = 3;
		detailItem.snippet = ngnEventMms.mmsText;
		detailItem.conversationDetailEventType = 3;
		detailItem.number = ngnEventMms.number;
		detailItem.threadId = ngnEventMms.threadId;
		detailItem.partUri = ngnEventMms.partUri;
		detailItem.pduId = msgId;
		mConversationDetailAdapter.add(detailItem);
		mConversationDetailAdapter.notifyDataSetChanged();
	}

	private void initiateVoiceChat(String Innumber, int callCategory) {
		KinLog.e("SmartChat::ConversationDetailFragment", "initiateVoiceChat : Innumber : " + Innumber);
		// Since && binds tighter than ||, this blocks the call when an existing stack is not
		// STARTED or when the app is not registered.
		if (null != NgnSipService.mSipStack && NgnSipService.mSipStack.getState() != NgnSipStack.STACK_STATE.STARTED || !NgnSipService.isAppRegistered) {

			KinLog.e("SmartChat::ConversationDetailFragment", "initiateVoiceChat : Stack is not started or app is not registered");
		}
		else if(NgnAVSession.getSize() == 2){
			KinLog.i("SmartChat::ConversationDetailFragment", "Can't allow more than 2 Call");
			String str = getString(R.string.toast_cannot_add_call);
			Toast.makeText(this, str, Toast.LENGTH_LONG).show();
		}
		else if ((AVChat.hasRingingSession() || AVChat.isIncomingSession() || AVChat.isInProgressSession())) {
			String str = getString(R.string.toast_incorrect_state);
			Toast.makeText(this, str, Toast.LENGTH_LONG).show();
		} else {
			if (null == Innumber) {
				KinLog.e("SmartChat::ConversationDetailFragment", "initiateVoiceChat : Innumber is null");
			} else {
				// Numbers longer than 32 characters are rejected before any session is made.
				if(Innumber.length() > 32)
				{
					Toast.makeText(this, getResources().getString(R.string.str_max_digit_crossed), Toast.LENGTH_LONG).show();
					return;
				}
				// Expand the number to E.164 for station calls when number expansion is enabled
				String number = Innumber;
				String numExpAuth = NgnEngine.getInstance().getConfigurationService().getString("NUMBER_EXPANSION_AUTH.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", "true");
				// By default expansion is "true" and the minimum is 6 digits.
				int miniDigits = NgnEngine.getInstance().getConfigurationService().getInt("CONVERSION_MIN_DIGITS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", 6);
				KinLog.d("SmartChat::ConversationDetailFragment", "numExpAuth " +numExpAuth +"  miniDigits " +miniDigits);

				// Expansion applies only to categories 2 and 3, to numbers not already in E.164,
				// and only when the length is strictly above the minimum. With the defaults, a
				// 7-digit number is expanded and a 6-digit one is not.
				if ((callCategory == 3) || (callCategory == 2)) {
					if (!SmartChatDialer.checkIfNumberInE164Format(Innumber) && numExpAuth.equalsIgnoreCase("true") && Innumber.length()>miniDigits) {
						number = UIUtils.getE164Number(Innumber);
					}
				}

				// The id returned by makeCall is handed to TelephoneService together with the
				// number it should place.
				avSessionId = AVChat.makeCall(number, NgnMediaType.Audio, callCategory, false);
				Intent avCallIntent = new Intent(
						"com.ixvolia.ello.incallui.TelephoneService.ACTION_PLACE_MO_CALL");
				avCallIntent.putExtra("com.ixvolia.ello.incallui.TelephoneService.EXTRA_NUMBER",
						number);
				avCallIntent.putExtra("com.ixvolia.ello.incallui.TelephoneService.EXTRA_SESSIONID",
						avSessionId);
				avCallIntent.setClass(SmartChatApplication.getContext(),
						TelephoneService.class);
				SmartChatApplication.getContext().startService(avCallIntent);

				// The session is looked up through AVChat.getSessionId() and not through
				// avSessionId. incRef keeps it referenced while this activity holds it.
				mAVSession = NgnAVSession.getSession(AVChat.getSessionId());

				if(mAVSession != null){
					mAVSession.incRef();
					mAVSession.setContext(this);
				}
				KinLog.i("SmartChat::ConversationDetailFragment", "Exit on initiateVoiceChat");
			}
		}
	}

	private void registerForSipEvents() {
		KinLog.i("SmartChat::ConversationDetailFragment", "registerForSipEvents()");
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("SmartChat:NgnRegistrationEventArgs.ACTION_REGISTRATION_CHANGED");
		intentFilter.addAction("com.selnevan.ello.INTENT_WIFI_CALLING_STATE_CHANGED");
		intentFilter.addAction(NgnInviteEventArgs.ACTION_INVITE_EVENT);
		registerReceiver(mSipReceiver, intentFilter);
	}

	// Brings back the camera output Uri after recreation, because the camera result in
	// onActivityResult may arrive without a Uri of its own.
	private void restoreCameraPictureUri(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			KinLog.d("SmartChat::ConversationDetailFragment", "savedinstance state is not null " + savedInstanceState.getParcelable("cameraPictureUri"));
			if (savedInstanceState.getParcelable("cameraPictureUri") != null) {
				mCameraImageUri = (Uri) savedInstanceState.getParcelable("cameraPictureUri");
				KinLog.d("SmartChat::ConversationDetailFragment", "restoreCameraPictureUri : mCameraImageUri: " + mCameraImageUri);
			}
		} else {
			KinLog.d("SmartChat::ConversationDetailFragment", "restoreCameraPictureUri : savedinstance state is null");
		}
	}
}

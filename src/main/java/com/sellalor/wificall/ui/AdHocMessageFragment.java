package com.sellalor.wificall.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import com.sellalor.wificall.R;
import com.sellalor.wificall.ui.adhoc.custom.views.BubbleEditText;
import com.sellalor.wificall.ui.emoji.EmoticonsViewHelper;
import com.sellalor.wificall.ui.emoji.SoftKeyboardChangeListener;
import com.selnevan.ello.activation.dto.KinLog;
import com.selnevan.ello.ngn.NgnEngine;
import com.selnevan.ello.ngn.events.NgnEventArgs;
import com.selnevan.ello.ngn.events.NgnRegistrationEventArgs;
import com.selnevan.ello.ngn.model.NgnContact;
import com.selnevan.ello.ngn.model.NgnPhoneNumber;
import com.selnevan.ello.ui.model.AttachmentInfo;
import com.selnevan.ello.ui.util.UIUtils;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

public class AdHocMessageFragment extends FragmentActivity implements
		View.OnClickListener, BubbleEditText.TokenListener {
	private static final String TAG = "SmartChat::AdHocMessageFrraagment";

	/**
	 * ACTION_GET_CONTENT, PICK_CONTACT and OPEN_EDIT_CONTACT all equal 1, so they cannot be told
	 * apart if used in the same request or message channel.
	 */
	private static final int ACTION_GET_CONTENT = 1;
	private static final int APP_DEREGISTERED = 1;
	private static final int APP_REGISTERED = 0;
	private static final int PICK_CONTACT = 1;
	private static final int REMOVE_CONTACT = 0;

	private ContactsBubbleEditText searchContact = null;

	private EditTextBackEvent typeTextMsg = null;
	private EditTextBackEvent typeTextMsgAttach = null;
	private EditTextBackEvent editText;

	/**
	 * Static, so the camera output URI outlives a recreated instance of this activity within the
	 * same process.
	 */
	private static Uri mCameraImageUri;

	
	private TextView transitionText = null;

	private String sendToNumber = null;
	private String sendToName = null;
	private int sendTocontactId = 0;
	
	private AlertDialog alertDialog;
	private AlertDialog.Builder builder;
	private AddHocMessageListAdapter mAddHocMessageListAdapter;

	private boolean isTextInTypeMessage = false;
	private boolean isContButtonVisible = false;
	private boolean hasAttachment = false;
	private boolean isMessageSent = false;
    
	private AttachmentInfo mAttachmentInfo = null;
	
	private BroadcastReceiver mBroadCastRecv;

	private boolean isSoftKBVisible = false;
	private boolean isEmojiVisible = false;

	private boolean isMMSToastAlreadyShown;

	private static final int REQUEST_CODE_TAKE_PICTURE = 10;
	private static final int REQUEST_CODE_SHOOT_VIDEO = 11;
	private static final int REQUEST_CODE_CHOOSE_PHOTO = 12;
	private static final int REQUEST_CODE_CHOOSE_VIDEO = 13;
	private static final int REQUEST_CODE_SEND_SONG = 14;
	private static final int REQUEST_CODE_RECORD_MESSAGE = 16;
	private static final int REQUEST_CODE_SHARE_CONTACT = 17;

	public static boolean isEmojiAdded = false;

	private static final int SELECT_CONTACT = 20;

	private SearchNumberFormattingTextWatcher mSearchNumberFormattingTextWatcher;

	private ImageButton sendButton = null;

	private static final int OPEN_EDIT_CONTACT = 1;
	private List<NgnContact> mSortedList = new ArrayList<NgnContact>();

	// Progress Dialog
	private Dialog progressDialog;

	// Emoji View
	private EmoticonsViewHelper helper;

	/**
	 * Values 100 to 102 are distinct from each other and are posted to different handlers.
	 */
	private static final int SHOW_PROGRESS_DIALOG = 100;
	private static final int DISMISS_PROGRESS_DIALOG = 101;
	private static final int SEND_MESSAGE = 102;


	private boolean isCompressInProgress = false;

	private static boolean isActivityFinished = false;

	private int maxEmojiLen = 0;
	private int maxTextLen = 0;

	private static final int MAX_VIDEO_SIZE = 256000;

	private static final int DELAYED_SEND_MMS_TIMER = 500;
	
	private boolean mReceiverRegistered = false;
	private boolean mSipReceiverRegistered = false;
	private boolean mEventReceiverRegistered = false;

	// Private Group Chat Feature
	ArrayList<String> recipientList = new ArrayList<String>();
	public int groupId = -1;
	/**
	 * LinkedHashSet keeps members in insertion order and drops a number that is already present by
	 * NgnPhoneNumber equality.
	 */
	LinkedHashSet<NgnPhoneNumber> memberList = new LinkedHashSet<NgnPhoneNumber>();

	// Attachments
	private ImageView attachedThumbnail = null;
	private ImageButton shareButton;

	private boolean showInvalidRecipientDialog = true;
	private boolean isValidRecipient = true;

	ImageButton addRecipient;

	AlertDialog dialog;

	private AlertDialog mDialog;
	
	
	private final View.OnClickListener switchKeyboardListener = new View.OnClickListener() {
		public void onClick(final View v) {
			KinLog.i(TAG, "Enter switchKeyboardListener View:" + v);
			switchKeyboardAction();
		}

	};

	private final View.OnFocusChangeListener mOnFocusChangeListener = new View.OnFocusChangeListener() {
		public void onFocusChange(final View v, final boolean hasFocus) {
			KinLog.i(TAG, " onFocusChange() hasFocus: " + hasFocus);

			// Below KitKat, hide the emoji keyboard buffer when the view gains focus
			if (hasFocus && !UIUtils.hasKitKat()) {
				KinLog.i(TAG, "onFocusChange(): isSoftKeyboardVisible visible");
				findViewById(R.id.emoji_keyboard_buffer).setVisibility(
						View.GONE);
			} else {
				KinLog.i(TAG, "Is KITKAT");
			}
		}
	};

	private final View.OnTouchListener onSearchContactTouchListener = new View.OnTouchListener() {

		public boolean onTouch(View v, MotionEvent event) {
			// Only the finger lift counts, so a single tap runs this once rather than on every
			// move event.
			if (event.getAction() == MotionEvent.ACTION_UP) {
				KinLog.i(TAG,
						"onSearchContactTouchListener: onTouchListener() onTouch");
				isSoftKBVisible = true;

				updateViewFocus(searchContact, true);

				if (!UIUtils.hasKitKat() && isEmojiVisible) {
					helper.hideEmojiKeyboard();
					isEmojiVisible = false;
				} else {
					KinLog.i(TAG, " KitKat device Adhoc 3");
				}
				findViewById(R.id.emoji_keyboard_buffer).setVisibility(
						View.GONE);

			}

			// Returning false lets the touch continue to the view's own handling, such as placing
			// the cursor and opening the keyboard.
			return false;
		}
	};

	private final BroadcastReceiver mEventReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(final Context context, final Intent intent) {
			KinLog.i(TAG, "mEventReceiver : onReceive Enter");
			final String action = intent.getAction();

			KinLog.d(TAG, "mEventReceiver onReceive : action : " + action);

			if (action.equals("com.selnevan.ello.ACTION_CONTACT_UPDATE")) {
				KinLog.d(TAG, "ACTION_CONTACT_UPDATE sendTocontactId : "
						+ sendTocontactId + "  sendToNumber:" + sendToNumber);

				// The list refresh runs on its own thread, so the name update below does not wait
				// for it and mSortedList may still hold the previous entries when it runs.
				new Thread(new Runnable() {

					@Override
					public void run() {
						List<NgnContact> mList = NgnEngine.getInstance()
								.getContactService().getSortedContactList();
						mSortedList.clear();
						mSortedList.addAll(mList);
					}
				}).start();

				// A contact id of zero or below means the recipient is not tied to a saved
				// contact, so the name is resolved from the number instead.
				if (sendTocontactId <= 0) {
					UpdatetheNameForNewContact();
				} else {
					NgnContact contact = NgnEngine.getInstance()
							.getContactService()
							.getContactById(sendTocontactId);
					if (contact != null) {
						boolean numExists = false;
						NgnPhoneNumber ngnPhNum = new NgnPhoneNumber(
								sendToNumber);
						// The loop only records whether any stored number equals sendToNumber
						// under NgnPhoneNumber.equals; it keeps scanning after a match.
						for (NgnPhoneNumber phNum : contact.getPhoneNumbers()) {
							if (ngnPhNum.equals(phNum)) {
								numExists = true;
							}
						}

						if (numExists == false) {
							KinLog.i(TAG,
									"User has removed the number from contact");
							UpdatetheNameForNewContact();
						} else {
							KinLog.i(TAG,
									"User has not been removed the number from contact");
							sendToName = contact.getDisplayNameByOrder();
						}
					} else {
						// A null lookup means the contact no longer exists, so it is handled like
						// a removed number.
						KinLog.i(TAG, "Contcat has been deleted");
						UpdatetheNameForNewContact();

					}
				}
			}

		}

	};

	private final Handler sendMMSHandler = new Handler() {

		@Override
		public void handleMessage(final Message msg) {
			KinLog.d(TAG, "sendMMSHandler called : msg.what : " + msg.what);

			int recipientsCount = searchContact.getRecipientsCount();

			KinLog.d(TAG, "recipientsCount : " + recipientsCount);

			switch (msg.what) {
			case SEND_MESSAGE:
				KinLog.i(TAG, "handleMessage : SEND_MESSAGE");
				// More than one recipient takes the group path; one recipient or none uses
				// sendToNumber and the text from typeTextMsg.
				if (recipientsCount > 1) {
					KinLog.d(TAG, "isValidRecipient: " + isValidRecipient);
					if (isValidRecipient) {
						KinLog.d(TAG, "Send_message to group");
						sendGroupMms();
					} else {
						KinLog.d(TAG,
								"Invalid recipient found while sending the message");
						// An invalid group recipient shows the dialog and returns, so nothing is
						// sent for this message.
						displayInvalidRecipientDialog();
						return;
					}
				} else {
					KinLog.d(TAG, "sendMMSHandler sendMessage to : "
							+ sendToNumber);
					sendMessage(sendToNumber, typeTextMsg.getText().toString());
				}

				break;

			default:
				super.handleMessage(msg);
				break;
			}
		}
	};

	/**
	 * Broadcast receiver for registration events; forwards registration state
	 * changes to the view update handler.
	 */
	private final BroadcastReceiver mSipReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			KinLog.i(TAG, "mSipReceiver : onReceive Enter; isActivityFinished : "+isActivityFinished);
			// isActivityFinished is static, so its value is shared by every instance of this
			// activity in the process.
			if(!isActivityFinished){
			final String action = intent.getAction();

			KinLog.d(TAG, "mSipReceiver onReceive : action : " + action);

			if ("SmartChat:NgnRegistrationEventArgs.ACTION_REGISTRATION_CHANGED"
					.equals(action)) {
				final NgnRegistrationEventArgs args = intent
						.getParcelableExtra(NgnEventArgs.EXTRA_EMBEDDED);
				// Without the embedded event args the broadcast carries no state, so it is
				// dropped.
				if (args == null) {
					KinLog.e(TAG, "Invalid event args");
					return;
				}
				KinLog.d(TAG, "Inside onReceive event type = " + args.getEventType());
				switch (args.getEventType()) {
				case REGISTRATION_OK:

					myViewUpdateHandler.sendMessage(myViewUpdateHandler
							.obtainMessage(APP_REGISTERED));
					break;

				// In-progress states change nothing on screen; only final outcomes post a message.
				case REGISTRATION_INPROGRESS:

					break;

				case UNREGISTRATION_INPROGRESS:

					break;

				case UNREGISTRATION_OK:
					myViewUpdateHandler.sendMessage(myViewUpdateHandler
							.obtainMessage(APP_DEREGISTERED));
					break;

				// A failed registration is shown the same way as a completed unregistration.
				case REGISTRATION_NOK:
					myViewUpdateHandler.sendMessage(myViewUpdateHandler
							.obtainMessage(APP_DEREGISTERED));
					break;
				default:
					break;
				}
			}
			}else{ KinLog.i(TAG, "mSipReceiver : out of loop :: isActivityFinished : "+isActivityFinished);}
		}
	};

	/**
	 * Update buttons view whether app registered or unregistered
	 */
	final Handler myViewUpdateHandler = new Handler() {

		@Override
		public void handleMessage(final Message msg) {
			KinLog.d(TAG, "myViewUpdateHandler handleMessage : " + msg.what);
			switch (msg.what) {

			// Both states lead to the same refresh, so the message only triggers setTransitionText
			// and carries no state of its own.
			case APP_REGISTERED:
				setTransitionText();
				break;

			case APP_DEREGISTERED:
				setTransitionText();
				break;

			default:
				break;
			}
		}
	};

	/**
	 * Handlers built without a Looper bind to the creating thread's Looper, which for activity
	 * fields is the main thread, so their callbacks may touch views.
	 */
	private Handler mHandler = new Handler();
	Runnable mSearchTask = new Runnable() {
		@Override
		public void run() {
			mSearchNumberFormattingTextWatcher.performSearch();
		}
	};

	private final SoftKeyboardChangeListener softKeyboardChangeListener = new SoftKeyboardChangeListener() {
		@Override
		public void onSoftKeyboardChange(boolean isVisible) {
			KinLog.i(TAG, "onSoftKeyboardChange isVisible: " + isVisible);
			// The buffer is hidden only when the soft keyboard appears; hiding the keyboard leaves
			// the buffer as it is.
			if (isVisible) {
				findViewById(R.id.emoji_keyboard_buffer).setVisibility(View.GONE);
			}

		}
	};

	private final Handler progressDialogHandler = new Handler() {

		@Override
		public void handleMessage(final Message msg) {
			KinLog.d(TAG, "progressDialogHandler called : msg.what : "
					+ msg.what);

			switch (msg.what) {
			case SHOW_PROGRESS_DIALOG:
				KinLog.i(TAG, "handleMessage : SHOW_PROGRESS_DIALOG");
				showProgressDialog();
				break;

			case DISMISS_PROGRESS_DIALOG:
				KinLog.i(TAG, "handleMessage : DISMISS_PROGRESS_DIALOG");
				// A dismiss message can arrive before any progress dialog was created.
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
				break;

			default:
				super.handleMessage(msg);
				break;
			}
		}
	};

	private void restoreCameraPictureUri(final Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			KinLog.d(TAG, "savedinstance state is not null "
					+ savedInstanceState.getParcelable("cameraPictureUri"));
			// The field is overwritten only when the bundle holds a URI; otherwise any earlier
			// static value is kept.
			if (savedInstanceState.getParcelable("cameraPictureUri") != null) {
				mCameraImageUri = (Uri) savedInstanceState
						.getParcelable("cameraPictureUri");
				KinLog.d(TAG, "restoreCameraPictureUri : mCameraImageUri: "
						+ mCameraImageUri);
			}

		} else {
			KinLog.d(TAG,
					"restoreCameraPictureUri : savedinstance state is null");
		}
	}

}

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
import android.app.ActionBar;
import android.content.IntentFilter;
import android.graphics.Point;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.ScrollingMovementMethod;
import android.view.Display;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;
import com.sellalor.wificall.ui.factory.DialogFactory;
import com.selnevan.ello.Engine;
import com.selnevan.ello.NativeService;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import com.sellalor.wificall.ui.adhoc.data.AdHocContact;
import com.selnevan.ello.activation.KinetoPhoneStateListener;
import com.selnevan.ello.analytics.AnalyticsUtil;
import com.selnevan.ello.ngn.model.NgnConversations;
import com.selnevan.ello.ngn.services.INgnContactService;
import com.selnevan.ello.ngn.services.impl.NgnNetworkService;
import com.selnevan.ello.ngn.services.impl.NgnSipService;
import com.selnevan.ello.ui.util.AVChat;
import com.selnevan.ello.ui.util.RegistrationRulesUtil;
import java.util.HashMap;
import java.util.Iterator;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.CamcorderProfile;
import android.media.RingtoneManager;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.PhoneNumberUtils;
import android.view.Window;
import android.widget.AdapterView;
import com.selnevan.ello.ngn.NgnApplication;
import com.selnevan.ello.provider.ProviderUtil;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import android.content.ActivityNotFoundException;
import com.selnevan.ello.ngn.utils.NgnObservableList;
import com.selnevan.ello.ui.model.AudioAttachmentModel;
import com.selnevan.ello.ui.model.ContactAttachmentModel;
import com.selnevan.ello.ui.model.IAttachmentModel;
import com.selnevan.ello.ui.model.LocationAttachmentModel;
import com.selnevan.ello.ui.model.VideoAttachmentModel;
import com.selnevan.ello.ui.util.FeaturesUtil;
import android.annotation.SuppressLint;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Telephony;
import android.text.Selection;
import com.ixvolia.mmslib.MMSLibWrapper;
import com.selnevan.ello.analytics.AnalyticsLogger;
import com.selnevan.ello.ngn.utils.NgnConfigurationEntry;
import com.selnevan.ello.services.messaging.util.IxvoliaMessagingUtil;
import com.selnevan.ello.ui.util.SendSMSMessage;
import android.content.ContentUris;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import com.sellalor.wificall.message.MessageSender;
import com.sellalor.wificall.ui.emoji.EmoticonsParser;
import android.os.AsyncTask;
import android.view.Gravity;
import com.google.i18n.phonenumbers.AsYouTypeFormatter;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.selnevan.ello.ngn.utils.NgnMsrpUtil;
import com.selnevan.ello.ui.model.ImageAttachmentModel;
import com.selnevan.ello.ui.util.ExceedMessageSizeException;

public class AdHocMessageFragment extends FragmentActivity implements
		View.OnClickListener, BubbleEditText.TokenListener {
	/**
	 * Log tag used by the field-level listeners, receivers and handlers; the methods further down
	 * pass the same text as a literal, so changing one does not change the other.
	 */
	private static final String TAG = "SmartChat::AdHocMessageFrraagment";

	/**
	 * Small constants share values across unrelated uses: ACTION_GET_CONTENT, APP_DEREGISTERED,
	 * PICK_CONTACT and OPEN_EDIT_CONTACT are all 1, and onActivityResult matches the
	 * contact-picker result with a literal case 1, so the picker's request code must stay 1 or
	 * that case must change with it.
	 */
	private static final int ACTION_GET_CONTENT = 1;
	/**
	 * Message codes that mSipReceiver posts to myViewUpdateHandler; both values currently lead to
	 * the same setTransitionText refresh.
	 */
	private static final int APP_DEREGISTERED = 1;
	private static final int APP_REGISTERED = 0;
	private static final int PICK_CONTACT = 1;
	private static final int REMOVE_CONTACT = 0;

	/**
	 * The "To" field. Its token list (getObjects, getRecipientsCount) is the recipient list that
	 * every send path reads, and the first token's values are mirrored into sendToName,
	 * sendToNumber and sendTocontactId.
	 */
	private ContactsBubbleEditText searchContact = null;

	/**
	 * Editor shown when there is no attachment. Its TextWatcher is the only place
	 * isTextInTypeMessage is set.
	 */
	private EditTextBackEvent typeTextMsg = null;
	/**
	 * Editor shown beside the attachment thumbnail. displayAttachmentView moves typed text into it
	 * and hideAttachmentView moves it back, so text normally sits in only one of the two editors.
	 */
	private EditTextBackEvent typeTextMsgAttach = null;
	/**
	 * The editor the emoji keyboard and focus code act on; changeETRef and changeETReference
	 * switch it between typeTextMsg and typeTextMsgAttach.
	 */
	private EditTextBackEvent editText;

	/**
	 * Static so the output location chosen before launching the camera survives a recreated
	 * instance; it is also written to the saved state bundle and read back in onCreate, and it is
	 * set to null once a camera result has consumed it.
	 */
	private static Uri mCameraImageUri;

	
	private TextView transitionText = null;

	/**
	 * Single-recipient target used by sendMessage and the conversation screen. The three fields
	 * are set together from the first token, a picked contact or a selected search row.
	 */
	private String sendToNumber = null;
	private String sendToName = null;
	/**
	 * Contact id of the recipient; 0 or below means the number has no matching contact, which the
	 * contact-update receiver and the token menu test with <= 0.
	 */
	private int sendTocontactId = 0;
	
	/**
	 * Shared between the delete-attachment confirmation and the invalid-recipient dialog;
	 * displayInvalidRecipientDialog reuses whatever dialog is stored here and builds a new one
	 * only when it is null.
	 */
	private AlertDialog alertDialog;
	private AlertDialog.Builder builder;
	private AddHocMessageListAdapter mAddHocMessageListAdapter;

	/**
	 * Tracks only typeTextMsg; text in typeTextMsgAttach does not set it, so with an attachment
	 * shown the send button relies on hasAttachment.
	 */
	private boolean isTextInTypeMessage = false;
	/**
	 * When true, searchForName adds no rows and makes the recipient field non-focusable, and
	 * searchForNumber adds no rows. Reset to false in onDestroy.
	 */
	private boolean isContButtonVisible = false;
	/**
	 * True from createOrReplaceAttachment until removeAttachment or clearMessageComposer; drives
	 * the send button, the hints and the SMS or MMS choice in sendMessage.
	 */
	private boolean hasAttachment = false;
	/**
	 * Set when an MMS is handed to another application through a send intent; on returning,
	 * onResume opens the conversation screen and finishes this one.
	 */
	private boolean isMessageSent = false;
    
	/**
	 * Null when there is no attachment. Holds the content type, the attachment model and, for
	 * compressed images, the path of the compressed copy.
	 */
	private AttachmentInfo mAttachmentInfo = null;
	
	/**
	 * Created only when a shared intent arrives before the engine has started; mReceiverRegistered
	 * records that it needs unregistering.
	 */
	private BroadcastReceiver mBroadCastRecv;

	/**
	 * Kept by hand from touches, back presses and keyboard-switch clicks rather than read from the
	 * input method, so every path that shows or hides a keyboard must update it.
	 */
	private boolean isSoftKBVisible = false;
	/**
	 * Only meaningful below KitKat, where the emoji keyboard from EmoticonsViewHelper exists.
	 */
	private boolean isEmojiVisible = false;

	/**
	 * Ensures the "converting to multimedia message" toast appears once; onTokenRemoved clears it
	 * when no attachment is present, and removeAttachment clears it when at most one recipient
	 * remains.
	 */
	private boolean isMMSToastAlreadyShown;

	/**
	 * Request codes given to startActivityForResult by the share menu; onActivityResult switches
	 * on the same constants.
	 */
	private static final int REQUEST_CODE_TAKE_PICTURE = 10;
	private static final int REQUEST_CODE_SHOOT_VIDEO = 11;
	private static final int REQUEST_CODE_CHOOSE_PHOTO = 12;
	private static final int REQUEST_CODE_CHOOSE_VIDEO = 13;
	private static final int REQUEST_CODE_SEND_SONG = 14;
	private static final int REQUEST_CODE_RECORD_MESSAGE = 16;
	private static final int REQUEST_CODE_SHARE_CONTACT = 17;

	/**
	 * Static flag reset in both onCreate and onDestroy, so it never carries over from a previous
	 * screen.
	 */
	public static boolean isEmojiAdded = false;

	/**
	 * Result code for a contact picker that returns name, number and contactId as extras.
	 */
	private static final int SELECT_CONTACT = 20;

	/**
	 * Watches the recipient field and schedules mSearchTask; performSearch reads the Editable it
	 * stored.
	 */
	private SearchNumberFormattingTextWatcher mSearchNumberFormattingTextWatcher;

	private ImageButton sendButton = null;

	private static final int OPEN_EDIT_CONTACT = 1;
	/**
	 * Replaced as a whole by background threads from onResume and from the contact-update
	 * receiver, never edited in place; volatile makes the new reference visible to the UI thread,
	 * and a search that starts before a reload finishes iterates the old list.
	 */
	private volatile List<NgnContact> mSortedList = new ArrayList<NgnContact>();

	// Progress Dialog
	private Dialog progressDialog;

	// Emoji View
	private EmoticonsViewHelper helper;

	/**
	 * what codes for progressDialogHandler (show, dismiss) and sendMMSHandler (send).
	 */
	private static final int SHOW_PROGRESS_DIALOG = 100;
	private static final int DISMISS_PROGRESS_DIALOG = 101;
	private static final int SEND_MESSAGE = 102;


	/**
	 * True while the image thumbnail is being built or a large image is being compressed;
	 * updateSendButton keeps the send button disabled for as long as it is set.
	 */
	private boolean isCompressInProgress = false;

	/**
	 * Static, so all instances share it: onCreate sets it false and onDestroy sets it true, and
	 * mSipReceiver drops registration events while it is true.
	 */
	private static boolean isActivityFinished = false;

	/**
	 * Lengths of the message text at the last change that was still within the emoji and text
	 * limits; emojiRestrict and restrictText cut the text back to them.
	 */
	private int maxEmojiLen = 0;
	private int maxTextLen = 0;

	/**
	 * Maximum video size in bytes; the video capture request passes the same figure as 1024 * 250.
	 */
	private static final int MAX_VIDEO_SIZE = 256000;

	/**
	 * Delay in milliseconds before sendMMSHandler runs a send queued from the send button.
	 */
	private static final int DELAYED_SEND_MMS_TIMER = 500;
	
	/**
	 * Each flag is set right after its registerReceiver call, so onDestroy unregisters only
	 * receivers that were registered; a screen that finishes early in onCreate leaves all three
	 * false.
	 */
	private boolean mReceiverRegistered = false;
	private boolean mSipReceiverRegistered = false;
	private boolean mEventReceiverRegistered = false;

	// Private Group Chat Feature
	ArrayList<String> recipientList = new ArrayList<String>();
	/**
	 * Passed to the group conversation screen as the group_id extra.
	 */
	public int groupId = -1;
	/**
	 * Insertion-ordered and duplicate-free (by NgnPhoneNumber equality) set of group recipients,
	 * filled by sendGroupMms and used for the thread id and the member_list extra.
	 */
	LinkedHashSet<NgnPhoneNumber> memberList = new LinkedHashSet<NgnPhoneNumber>();

	// Attachments
	private ImageView attachedThumbnail = null;
	private ImageButton shareButton;

	/**
	 * Lowered only for the duration of the add-recipient click, so the invalid-recipient dialog
	 * does not pop up while focus leaves the recipient field.
	 */
	private boolean showInvalidRecipientDialog = true;
	/**
	 * Set by handleInvalidRecipient from the recipient field and to false by sendMessage for a bad
	 * number; while false, sending, sharing and the contact picker are refused.
	 */
	private boolean isValidRecipient = true;

	ImageButton addRecipient;

	/**
	 * Reused for the multi-number picker, the token menu and the discard confirmation; each new
	 * dialog overwrites the reference, and the click handlers dismiss whatever it currently holds.
	 */
	AlertDialog dialog;

	/**
	 * The share menu dialog; each menu item dismisses it after starting its picker.
	 */
	private AlertDialog mDialog;
	
	
	/**
	 * Attached to the switch-keyboard button and also passed to EmoticonsViewHelper, so taps from
	 * either place go through switchKeyboardAction.
	 */
	private final View.OnClickListener switchKeyboardListener = new View.OnClickListener() {
		public void onClick(final View v) {
			KinLog.i(TAG, "Enter switchKeyboardListener View:" + v);
			switchKeyboardAction();
		}

	};

	/**
	 * Shared by both message editors. Below KitKat, gaining focus hides the spacer that reserves
	 * room for the emoji keyboard.
	 */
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

	/**
	 * On finger lift in the recipient field: marks the soft keyboard shown, focuses the field and
	 * opens the input method, closes the emoji keyboard if it was open below KitKat, and hides the
	 * spacer. Returning false lets the field still handle the touch, such as placing the cursor.
	 */
	private final View.OnTouchListener onSearchContactTouchListener = new View.OnTouchListener() {

		public boolean onTouch(View v, MotionEvent event) {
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

			return false;
		}
	};

	/**
	 * Reacts to contact changes: the sorted list is reloaded and the current recipient's display
	 * name is checked against the updated contact, falling back to UpdatetheNameForNewContact when
	 * the number no longer belongs to it.
	 */
	private final BroadcastReceiver mEventReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(final Context context, final Intent intent) {
			KinLog.i(TAG, "mEventReceiver : onReceive Enter");
			final String action = intent.getAction();

			KinLog.d(TAG, "mEventReceiver onReceive : action : " + action);

			if (action.equals("com.selnevan.ello.ACTION_CONTACT_UPDATE")) {
				KinLog.d(TAG, "ACTION_CONTACT_UPDATE sendTocontactId : "
						+ sendTocontactId + "  sendToNumber:" + sendToNumber);

				// The reload runs on its own thread; the checks below go straight to the contact
				// service and do not wait for it.
				new Thread(new Runnable() {

					@Override
					public void run() {
						mSortedList = NgnEngine.getInstance()
								.getContactService().getSortedContactList();
					}
				}).start();

				// No known contact for the recipient, so the number is looked up again in case it
				// was just added to a contact.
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
						// Compares with NgnPhoneNumber.equals and does not stop at the first
						// match; any equal entry marks the number as still present.
						for (NgnPhoneNumber phNum : contact.getPhoneNumbers()) {
							if (ngnPhNum.equals(phNum)) {
								numExists = true;
							}
						}

						// Number edited out of the contact: it is re-resolved as a plain number or
						// under another contact.
						if (numExists == false) {
							KinLog.i(TAG,
									"User has removed the number from contact");
							UpdatetheNameForNewContact();
						} else {
							KinLog.i(TAG,
									"User has not been removed the number from contact");
							// Number still present: only the display name is refreshed, using the
							// contact's name ordering.
							sendToName = contact.getDisplayNameByOrder();
						}
					} else {
						KinLog.i(TAG, "Contcat has been deleted");
						UpdatetheNameForNewContact();

					}
				}
			}

		}

	};

	/**
	 * Runs the send that the send button queued with DELAYED_SEND_MMS_TIMER; the recipient count
	 * is read when the message arrives, so tokens added or removed during the delay are counted.
	 */
	private final Handler sendMMSHandler = new Handler() {

		@Override
		public void handleMessage(final Message msg) {
			KinLog.d(TAG, "sendMMSHandler called : msg.what : " + msg.what);

			int recipientsCount = searchContact.getRecipientsCount();

			KinLog.d(TAG, "recipientsCount : " + recipientsCount);

			switch (msg.what) {
			case SEND_MESSAGE:
				KinLog.i(TAG, "handleMessage : SEND_MESSAGE");
				// More than one recipient goes to group sending only while every recipient is
				// valid; otherwise the invalid-recipient dialog is shown and nothing is sent.
				if (recipientsCount > 1) {
					KinLog.d(TAG, "isValidRecipient: " + isValidRecipient);
					if (isValidRecipient) {
						KinLog.d(TAG, "Send_message to group");
						sendGroupMms();
					} else {
						KinLog.d(TAG,
								"Invalid recipient found while sending the message");
						displayInvalidRecipientDialog();
						return;
					}
				} else {
					KinLog.d(TAG, "sendMMSHandler sendMessage to : "
							+ sendToNumber);
					// Single recipient: the text comes from typeTextMsg only, and sendMessage
					// decides between SMS and MMS from hasAttachment.
					AdHocMessageFragment.this.sendMessage(sendToNumber, typeTextMsg.getText().toString());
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
			// isActivityFinished is static, so a receiver still attached to a destroyed instance
			// ignores events once onDestroy has run.
			KinLog.i(TAG, "mSipReceiver : onReceive Enter; isActivityFinished : "+isActivityFinished);
			if(!isActivityFinished){
			final String action = intent.getAction();

			KinLog.d(TAG, "mSipReceiver onReceive : action : " + action);

			// Must match the action added in registerForSipEvents.
			if ("SmartChat:NgnRegistrationEventArgs.ACTION_REGISTRATION_CHANGED"
					.equals(action)) {
				final NgnRegistrationEventArgs args = intent
						.getParcelableExtra(NgnEventArgs.EXTRA_EMBEDDED);
				// Events without the embedded registration arguments are dropped.
				if (args == null) {
					KinLog.e(TAG, "Invalid event args");
					return;
				}
				KinLog.d(TAG, "Inside onReceive event type = " + args.getEventType());
				// The two in-progress states change nothing; REGISTRATION_OK posts APP_REGISTERED,
				// while UNREGISTRATION_OK and REGISTRATION_NOK post APP_DEREGISTERED.
				switch (args.getEventType()) {
				case REGISTRATION_OK:

					myViewUpdateHandler.sendMessage(myViewUpdateHandler
							.obtainMessage(APP_REGISTERED));
					break;

				case REGISTRATION_INPROGRESS:

					break;

				case UNREGISTRATION_INPROGRESS:

					break;

				case UNREGISTRATION_OK:
					myViewUpdateHandler.sendMessage(myViewUpdateHandler
							.obtainMessage(APP_DEREGISTERED));
					break;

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

		// Both codes refresh the hint and transition text; setTextHintEllo reads
		// NgnSipService.isAppRegistered directly, so the message code itself carries no state.
		@Override
		public void handleMessage(final Message msg) {
			KinLog.d(TAG, "myViewUpdateHandler handleMessage : " + msg.what);
			switch (msg.what) {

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
	 * Main-thread handler for the debounced search; afterTextChanged removes any pending
	 * mSearchTask before posting a new one.
	 */
	private Handler mHandler = new Handler();
	Runnable mSearchTask = new Runnable() {
		@Override
		public void run() {
			mSearchNumberFormattingTextWatcher.performSearch();
		}
	};

	/**
	 * Given to EmoticonsViewHelper; when the system keyboard appears, the spacer that stood in for
	 * it is hidden so the layout does not reserve the space twice.
	 */
	private final SoftKeyboardChangeListener softKeyboardChangeListener = new SoftKeyboardChangeListener() {
		@Override
		public void onSoftKeyboardChange(boolean isVisible) {
			KinLog.i(TAG, "onSoftKeyboardChange isVisible: " + isVisible);
			if (isVisible) {
				findViewById(R.id.emoji_keyboard_buffer).setVisibility(View.GONE);
			}

		}
	};

	/**
	 * Shows or dismisses the thumbnail progress dialog through messages, so CreateImageThumbnail
	 * can request it from its callbacks; dismiss is skipped when no dialog was created.
	 */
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

	/**
	 * Only overwrites the static URI when the bundle holds one; with no bundle, or a bundle
	 * without the key, the value already in the static field is kept.
	 */
	private void restoreCameraPictureUri(final Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			KinLog.d(TAG, "savedinstance state is not null "
					+ savedInstanceState.getParcelable("cameraPictureUri"));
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
	
	/**
	 * Callback from AddHocMessageListAdapter when a search result row is chosen; onCreate routes
	 * it to setNumberForTofield.
	 */
	interface SelectNumberListener {
		void onSelectNumber(String name, String number, int contactId);
	}

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		 KinLog.i("SmartChat::AdHocMessageFrraagment", "onCreate()");
		// The theme is set before super.onCreate so the window is created with it.
		setTheme(R.style.AdHocTheme);
		super.onCreate(savedInstanceState);
		Intent i = getIntent();
		// A shared attachment can only be sent as the default SMS app; otherwise the screen shows
		// a toast and finishes, skipping all view setup and receiver registration below.
		if(i != null && i.getAction() != null && i.getAction().equals(Intent.ACTION_SEND) && !(UIUtils.isDefaultSmsApp())){
			KinLog.i("SmartChat::AdHocMessageFrraagment","Attachments are being shared using SC and SC is not default app.show toast and return ");
			Toast.makeText(this, getResources().getString(R.string.toast_ello_is_not_a_default_app), Toast.LENGTH_SHORT).show();
			finish();
		}
		else{
			Point size = new Point();
			// Static flags are reset here because they may still hold values from an earlier
			// instance in the same process.
			isActivityFinished = false;
			isEmojiAdded = false;
			WindowManager w = getWindowManager();
 			restoreCameraPictureUri(savedInstanceState);
			progressDialog = DialogFactory.progressDialog(this,
					getResources().getString(R.string.progress_creating_thumbnail));
			int Measuredwidth;
			// getSize needs API level 13; older releases fall back to the deprecated getWidth.
			// Both give the width in pixels.
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB_MR2) {
				w.getDefaultDisplay().getSize(size);
				Measuredwidth = size.x;
			} else {
				Display d = w.getDefaultDisplay();
				Measuredwidth = d.getWidth();
			}

			// Screens 480 pixels wide or narrower use the compact layout; for example a 480 x 800
			// screen gets ad_hoc_message_layout_s2 and a 720 x 1280 screen the regular one. Both
			// layouts must contain every view id looked up below.
			if (Measuredwidth <= 480) {
				KinLog.d("SmartChat::AdHocMessageFrraagment","picking mmtel layout & <=480");
				 setContentView(R.layout.ad_hoc_message_layout_s2);	
			} else {							
				setContentView(R.layout.ad_hoc_message_layout);
			}

			RelativeLayout adhocMessageLayout = (RelativeLayout) findViewById(R.id.adhocMessageLayout);
			ActionBar mActionBar = getActionBar();

			// Without an action bar, setup stops here and none of the views below get listeners.
			if (null == mActionBar) {
				KinLog.e("SmartChat::AdHocMessageFrraagment","null == mActionBar");
				return;
			}
			mActionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
			mActionBar.setCustomView(R.layout.ad_hoc_message_actionbar_layout);
			mActionBar.setDisplayShowCustomEnabled(true);
			mActionBar.setDisplayShowTitleEnabled(false);
			mActionBar.setDisplayUseLogoEnabled(false);
			mActionBar.setDisplayShowHomeEnabled(false);

			isMessageSent = false;
			
			RelativeLayout toLayout = (RelativeLayout) findViewById(R.id.to_tab);
			addRecipient = (ImageButton) findViewById(R.id.add_recipient);
			Utils.increaseClickArea(toLayout, addRecipient, 200);
			addRecipient.setOnClickListener(this);
			
			shareButton = (ImageButton) findViewById(R.id.share_button);
			// Sets the share button's enabled state from the registration rules before it is
			// shown.
			updateShareButton();
			shareButton.setOnClickListener(this);
			shareButton.setVisibility(View.VISIBLE);

			sendButton = (ImageButton) findViewById(R.id.send_message);
			sendButton.setOnClickListener(this);

			transitionText = (TextView) findViewById(R.id.transition_text_adhoc);
			Button discardButton = (Button) findViewById(R.id.discard_but);
			discardButton.setOnClickListener(this);

			
			// A row picked from the search results becomes a recipient token through
			// setNumberForTofield.
			SelectNumberListener selectNumberListener = new SelectNumberListener() {
				public void onSelectNumber(String name, String number, int contactId) {
					setNumberForTofield(name, number, contactId);
				}
			};
			mAddHocMessageListAdapter = new AddHocMessageListAdapter(this, selectNumberListener);
			ListView toSearchList = (ListView) findViewById(android.R.id.list);
			toSearchList.setAdapter(mAddHocMessageListAdapter);
			searchContact = (ContactsBubbleEditText) findViewById(R.id.search_contact);
			searchContact.setTokenListener(this);
			searchContact.setVerticalScrollBarEnabled(true);
			searchContact.setMovementMethod(ScrollingMovementMethod.getInstance());
			mSearchNumberFormattingTextWatcher = new SearchNumberFormattingTextWatcher();
			// The watcher only debounces and runs the search; it does not rewrite the text.
			searchContact.addTextChangedListener(mSearchNumberFormattingTextWatcher);
			 
			
			// Back with the input method open in the recipient field: the soft keyboard is noted
			// as hidden; below KitKat the emoji keyboard is closed and the switch button shows the
			// emoticon icon, on KitKat and later the switch button is hidden.
			searchContact.setOnEditTextImeBackListener(new EditTextImeBackListener() {
				@Override
				public void onImeBack(EditText ctrl, String text) {
					KinLog.i("SmartChat::AdHocMessageFrraagment", "searchContact onImeBack");

					isSoftKBVisible = false;
					ImageButton switchKeyboardButton = (ImageButton) findViewById(R.id.switch_keyboard_button);
					if(!UIUtils.hasKitKat()){
						if(isEmojiVisible){	
							helper.hideEmojiKeyboard();
							isEmojiVisible = false;
						}
						switchKeyboardButton.setVisibility(View.VISIBLE);
						switchKeyboardButton.setImageDrawable(getResources().getDrawable(R.drawable.switch_keyboard_emoticon_imageview));
					}else{
						KinLog.i("SmartChat::AdHocMessageFrraagment", "It is Kit-Kat device. Do not show Emoticons icon");
						switchKeyboardButton.setVisibility(View.GONE);
					}
				}
			});

			
			// Moving focus forward from the recipient field goes to the message editor.
			searchContact.setNextFocusForwardId(R.id.editText);
			searchContact.setOnTouchListener(onSearchContactTouchListener);
		
			typeTextMsg = (EditTextBackEvent) findViewById(R.id.editText);
			// The tag holds a Boolean meaning "a text range is selected"; the selection listener
			// sets it and the IME-back handler reads and clears it.
			typeTextMsg.setTag(Boolean.valueOf(false));
			// Start with the cursor at the end of any preset text.
			typeTextMsg.setSelection(typeTextMsg.getText().length());
			typeTextMsg.addTextChangedListener(new TextWatcher() {
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}
				// The emoji limit is checked while the text changes, only on KitKat and later; the
				// text limit is checked afterwards on every release.
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					if(UIUtils.hasKitKat())
						emojiRestrict(s,typeTextMsg);
				}
				public void afterTextChanged(Editable s) {
					KinLog.i("SmartChat::AdHocMessageFrraagment", "typeTextMsg afterTextChanged");
					// Whitespace counts as text, so a message of spaces still enables sending.
					if (s != null && !s.toString().isEmpty()) {
						isTextInTypeMessage = true;
					} else {
						isTextInTypeMessage = false;
					}	
					restrictText(s,typeTextMsg);
					updateSendButton();
				}
			});

			// Touching the editor marks the soft keyboard as shown and refocuses the editor, which
			// also moves the cursor to the end; below KitKat, with no emoji keyboard open, the
			// spacer is hidden. Returning false keeps normal touch handling.
			typeTextMsg.setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_UP) {
						isSoftKBVisible = true;
						updateViewFocus(typeTextMsg, true);
						if(!UIUtils.hasKitKat() && !isEmojiVisible) {
							
							if(typeTextMsg.hasFocus()){
								KinLog.i("SmartChat::AdHocMessageFrraagment", "typeTextMsg.hasFocus()");
							}
							findViewById(R.id.emoji_keyboard_buffer).setVisibility(View.GONE);
						} 
					}
					return false;
				}
			});
			
		typeTextMsg.setOnFocusChangeListener(mOnFocusChangeListener);
			
			typeTextMsg.setOnEditTextImeBackListener(new EditTextImeBackListener() {
				
				@Override
				public void onImeBack(EditText ctrl, String text) {
					
					KinLog.i("SmartChat::AdHocMessageFrraagment", "typeTextMsg onImeBack");
					// A back press while the tag says text is selected clears the tag and keeps
					// focus and keyboard instead of closing them.
					if(typeTextMsg.getTag() != null && (Boolean) typeTextMsg.getTag()){
						KinLog.i("SmartChat::AdHocMessageFrraagment", "typeTextMsg has been long pressed");
						typeTextMsg.setTag(Boolean.valueOf(false));
						updateViewFocus(typeTextMsg, true);
					}
					else
					if(isSoftKBVisible || isEmojiVisible){
						// Otherwise the editor loses focusability and the input method is hidden;
						// the next touch makes it focusable again through updateViewFocus.
						updateViewFocus(typeTextMsg, false);
						isSoftKBVisible = false;
						ImageButton switchKeyboardButton = (ImageButton) findViewById(R.id.switch_keyboard_button);
						if(!UIUtils.hasKitKat()){
							if(isEmojiVisible){
								isEmojiVisible = false;
							}
							switchKeyboardButton.setVisibility(View.VISIBLE);
							switchKeyboardButton.setImageDrawable(getResources().getDrawable(R.drawable.switch_keyboard_emoticon_imageview));
						}
						else{
							KinLog.i("SmartChat::AdHocMessageFrraagment", "It is Kit-Kat device. Do not show Emoticons icon");
							switchKeyboardButton.setVisibility(View.GONE);
						}
					}
				}
			});
			
			typeTextMsg.setOnTextSelectionChangeListener(new EditTextSelectionChangeListener(){
				public void onTextSelectionChange(int selectionStart, int selectionEnd){
					KinLog.d("SmartChat::AdHocMessageFrraagment", "Enter onTextSelectionChange : typeTextMsg selectionStart: "+selectionStart+" selectionEnd: "+ selectionEnd);						
					// Any non-empty selection marks the editor as selected for the next IME-back
					// event.
					if(selectionStart!=selectionEnd){
						typeTextMsg.setTag(Boolean.valueOf(true));
					}
				}
			});
			
			// The emoji helper exists only below KitKat; every use of helper sits behind the same
			// version check or behind the switch button, which is hidden on KitKat and later.
			if(!UIUtils.hasKitKat()){
				helper = new EmoticonsViewHelper(this, adhocMessageLayout, typeTextMsg, this.getSupportFragmentManager(), this, switchKeyboardListener, softKeyboardChangeListener);
			}
			else{
				KinLog.i("SmartChat::AdHocMessageFrraagment", "Kitkat device adhoc 6");
			}
			
			attachedThumbnail = (ImageView) findViewById(R.id.attached_thumbnail);
			attachedThumbnail.setOnClickListener(this);
			// A long press highlights the thumbnail and asks whether to delete the attachment;
			// returning false lets normal long-click handling continue.
			attachedThumbnail.setOnLongClickListener(new View.OnLongClickListener() {
				public boolean onLongClick(View v) {
					KinLog.d("SmartChat::AdHocMessageFrraagment", "attachedThumbnail onLongClick");
					attachedThumbnail.setBackgroundResource(R.drawable.attachment_imageview_highlighted);

					deleteImage();
					return false;
				}
			});

			typeTextMsgAttach = (EditTextBackEvent) findViewById(R.id.editTextAttach);
			typeTextMsgAttach.setTag(Boolean.valueOf(false));

			// Two-step delete of the attachment from the keyboard: with the attachment editor
			// empty or its cursor at position 0, the first DEL highlights the thumbnail and the
			// second removes the attachment.
			View.OnKeyListener listener = new View.OnKeyListener() {
				//0 - first delete press ---> 1 - image highlighted ---> 2 - last second delete press    
				int deletePressed = 0;
				int cursorPosition = 0;
				public boolean onKey(View view, int keyCOde, KeyEvent event) {
					if (event.getAction() == KeyEvent.ACTION_DOWN) {
						if (keyCOde == KeyEvent.KEYCODE_DEL) {
							KinLog.d("SmartChat::AdHocMessageFrraagment", "KEYCODE_DEL : deletePressed : "+deletePressed);
							cursorPosition = typeTextMsgAttach.getSelectionStart();
							KinLog.d("SmartChat::AdHocMessageFrraagment", "Cursor Position :: "+cursorPosition);

							// Example: text "hi" with the cursor at 0; the first DEL sets
							// deletePressed to 1 and highlights, the second resets it to 0,
							// removes the attachment, moves "hi" back into typeTextMsg and puts
							// its cursor at the start.
							if (typeTextMsgAttach != null && (typeTextMsgAttach.getText().toString().isEmpty() || cursorPosition == 0) ){
								if(deletePressed==0) {
									KinLog.i("SmartChat::AdHocMessageFrraagment", "Highlight image");
									deletePressed++;
									((ImageView)findViewById(R.id.attached_thumbnail)).setBackgroundResource(R.drawable.attachment_imageview_highlighted);
								}else if(deletePressed==1) {
									KinLog.i("SmartChat::AdHocMessageFrraagment", "Remove attachment");
									deletePressed=0;
									removeAttachment();
									if(typeTextMsg != null) {
										KinLog.i("SmartChat::AdHocMessageFrraagment", "Set selection at start");
										typeTextMsg.setSelection(0);
									}
								}else {
									KinLog.i("SmartChat::AdHocMessageFrraagment", "KEYCODE_DEL : Do nothing");
								}
							}else{
								KinLog.i("SmartChat::AdHocMessageFrraagment", "KEYCODE_DEL : typeTextMsgAttach is not empty");
							}
						}											
					}
					// Returning false lets the editor process the key as usual, so a DEL in
					// non-empty text still deletes a character.
					return false;
				}

			};
			typeTextMsgAttach.setOnKeyListener(listener);
			typeTextMsgAttach.addTextChangedListener(new TextWatcher() {
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {

				}

				public void onTextChanged(CharSequence s, int start, int before, int count) {

				}

				// Any typed text puts the thumbnail back to its normal background, undoing the
				// delete highlight.
				public void afterTextChanged(Editable s) {
					if (s != null && !s.toString().isEmpty()) {
						((ImageView)findViewById(R.id.attached_thumbnail)).setBackgroundResource(R.drawable.attachment_imageview_normal);
					}
				}
			});

			// Same touch handling as typeTextMsg, applied to the attachment editor.
			typeTextMsgAttach.setOnTouchListener(new View.OnTouchListener() {
				
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_UP) {
						KinLog.i("SmartChat::AdHocMessageFrraagment", "typeTextMsgAttach : onTouchListener() onTouch");

						isSoftKBVisible = true;
						updateViewFocus(typeTextMsgAttach, true);
						if(!UIUtils.hasKitKat() && !isEmojiVisible){
							findViewById(R.id.emoji_keyboard_buffer).setVisibility(View.GONE);
						} 
					}
					return false;
				}
			});
			typeTextMsgAttach.setOnEditTextImeBackListener(new EditTextImeBackListener() {
				
				public void onImeBack(EditText ctrl, String text) {
					KinLog.i("SmartChat::AdHocMessageFrraagment", "typeTextMsgAttach onImeBack");
					// Same selected-text rule as typeTextMsg: a back press while the tag is set
					// keeps the keyboard up.
					if(typeTextMsgAttach.getTag()!= null && (Boolean) typeTextMsgAttach.getTag()){
						KinLog.i("SmartChat::AdHocMessageFrraagment", "typeTextMsgAttach has been long pressed");
						typeTextMsgAttach.setTag(Boolean.valueOf(false));
						updateViewFocus(typeTextMsgAttach, true);
					}
					else{
					
						// Here the emoji keyboard is hidden through the helper before the switch
						// button is reset.
						if(isSoftKBVisible || isEmojiVisible){
							isSoftKBVisible = false;
							ImageButton switchKeyboardButton = (ImageButton) findViewById(R.id.switch_keyboard_button);
							if(!UIUtils.hasKitKat()){
								if(isEmojiVisible){	
									helper.hideEmojiKeyboard();
									isEmojiVisible = false;
								}
								switchKeyboardButton.setVisibility(View.VISIBLE);
								switchKeyboardButton.setImageDrawable(getResources().getDrawable(R.drawable.switch_keyboard_emoticon_imageview));
							}
							else{
								KinLog.i("SmartChat::AdHocMessageFrraagment", "It is Kit-Kat device. Do not show Emoticons icon");
								switchKeyboardButton.setVisibility(View.GONE);
							}
						}
					}
				}
			});
			
			typeTextMsgAttach.setOnTextSelectionChangeListener(new EditTextSelectionChangeListener(){
				public void onTextSelectionChange(int selectionStart, int selectionEnd){
					KinLog.d("SmartChat::AdHocMessageFrraagment", "Enter onTextSelectionChange : typeTextMsgAttach selectionStart: "+selectionStart+" selectionEnd: "+ selectionEnd);						
					if(selectionStart!=selectionEnd){
						typeTextMsgAttach.setTag(Boolean.valueOf(true));
					}
				}
			});
			typeTextMsgAttach.setOnFocusChangeListener(mOnFocusChangeListener);
			
			final ImageButton switchKeyboardButton = (ImageButton) findViewById(R.id.switch_keyboard_button);
			switchKeyboardButton.setOnClickListener(switchKeyboardListener);
			if(!UIUtils.hasKitKat()){
				switchKeyboardButton.setVisibility(View.VISIBLE);

				// Gives the switch button a pressed look for key navigation: pressed background on
				// key down, transparent on key up; returning false leaves the click handling to
				// the button.
				switchKeyboardButton.setOnKeyListener(new View.OnKeyListener() { 
					public boolean onKey(View v, int keyCode, KeyEvent event) {
						if(event.getAction()==KeyEvent.ACTION_DOWN){
							switchKeyboardButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.conversation_list_background_pressed));
						}
						else if(event.getAction()==KeyEvent.ACTION_UP){
							switchKeyboardButton.setBackgroundColor(getResources().getColor(android.R.color.transparent));
						}	
						return false;
					}
				});
			}
			else{
				KinLog.i("SmartChat::AdHocMessageFrraagment", " KitKat device 7");
				switchKeyboardButton.setVisibility(View.GONE);
			}
			// The plain editor is active until an attachment is added.
			editText = typeTextMsg;
			// The screen starts as though the soft keyboard is up, so onWindowFocusChanged
			// refocuses the editor on the first window focus.
			isSoftKBVisible = true;
			hasAttachment = false;
			isMMSToastAlreadyShown = false;
			// Puts the views into the no-attachment state: attachment layout hidden, typeTextMsg
			// shown and active.
			hideAttachmentView();
			updateSendButton();
			// Contact updates are registered once here; registration events are registered in
			// onResume.
			registerForEvents();

			// A shared attachment is handled at once if the engine is running, otherwise after it
			// reports its state; a "custom reject message" intent prefills the recipient from its
			// number extra.
			if(i != null && i.getAction() != null){
				if (i.getAction().equals(Intent.ACTION_SEND)) {
					if(!Engine.getInstance().isStarted()){
						KinLog.w("SmartChat::AdHocMessageFrraagment", "Engine not started, start the Engine");

						final Intent sendIntent = i;
						// This receiver stays registered until onDestroy, so every
						// ACTION_STATE_EVENT received before then calls handleSendIntent again,
						// each time only if the app is the default SMS app.
						mBroadCastRecv = new BroadcastReceiver() {

							@Override
							public void onReceive(Context context, Intent intent) {
								String action = intent.getAction();
								KinLog.i("SmartChat::AdHocMessageFrraagment", "onReceive()");
								if (NativeService.ACTION_STATE_EVENT.equals(action)) {
									KinLog.i("SmartChat::AdHocMessageFrraagment","ACTION_STATE_EVENT");
									if(UIUtils.isDefaultSmsApp())
										handleSendIntent(sendIntent);
								}
							}
						};

						IntentFilter intentFilter = new IntentFilter();
						intentFilter.addAction(NativeService.ACTION_STATE_EVENT);
						registerReceiver(mBroadCastRecv, intentFilter);
						mReceiverRegistered = true;						
						// The engine is started only after the receiver is registered, so its
						// state event cannot arrive before anything is listening.
						Engine.getInstance().start();
					}
					else {
						handleSendIntent(i);
					}
				}
				else if(i.getAction().equals("intent_custom_reject_message")){
					handleCustomRejectMessage(i);
				}
			}
		}
	}

	/**
	 * Confirms removal of the attachment. Yes removes it; No clears the highlight set by the long
	 * press. Both dismiss through the shared alertDialog field.
	 */
	private void deleteImage() {
		KinLog.d("SmartChat::AdHocMessageFrraagment", "Enter deleteImage");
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


	/**
	 * Builds the recipient token from the intent's "number" extra; getExtras() must not be null
	 * here. Only an exact NgnPhoneNumber match within the found contact gives the contact's name,
	 * and every other case goes through UpdatetheNameForNewContact. The message editor is focused
	 * in every case.
	 */
	private void handleCustomRejectMessage(Intent intent){
		KinLog.d("SmartChat::AdHocMessageFrraagment", "Enter handleActionMainIntent");
		String phnum = intent.getExtras().getString("number");
		boolean numExists = false;
		KinLog.i("SmartChat::AdHocMessageFrraagment", "phnum : "+phnum);
		sendToNumber = phnum;
		// sendTocontactId is assigned only when a number matches; otherwise it keeps its earlier
		// value, 0 on a fresh screen.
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

	/**
	 * Swaps between the emoji keyboard and the soft keyboard below KitKat, updating
	 * isEmojiVisible, isSoftKBVisible, the spacer and the switch button icon. On KitKat and later
	 * it only hides the button.
	 */
	private void switchKeyboardAction(){
		KinLog.i("SmartChat::AdHocMessageFrraagment", "Enter switchKeyboardAction");
		ImageButton switchKeyboardButton = (ImageButton)findViewById(R.id.switch_keyboard_button);
		final View keyboardBufferView = findViewById(R.id.emoji_keyboard_buffer);
		KinLog.i("SmartChat::AdHocMessageFrraagment", "UIUtils.hasKitKat() :"+UIUtils.hasKitKat()+"    helper.isEmojiKeyboardVisible() : "+helper.isEmojiKeyboardVisible());

		if(!UIUtils.hasKitKat()){
			// Emoji keyboard open: close it, hide the spacer, show the emoticon icon, and if the
			// soft keyboard was not up, focus the active editor and open it, provided that editor
			// is on screen.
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

				// Emoji keyboard closed: open it, and if the recipient field had focus move focus
				// to the editor that matches hasAttachment.
				helper.toggleEmojiKeyboard();
				// checking the if searchContact is in focus before requesting the focus
				if(searchContact.hasFocus()) {
					// The message editor is focused first; with an attachment shown, the
					// attachment editor then takes focus instead.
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

				// With no soft keyboard on screen, the spacer is sized to the keyboard height
				// reported by the helper so the layout keeps the same room; the LayoutParams class
				// must match the spacer's parent, and any other parent type keeps its existing
				// parameters.
				if(!isSoftKBVisible){
					KinLog.d("SmartChat::AdHocMessageFrraagment", "!isSoftKBVisible keyboardBufferView: "+keyboardBufferView);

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
						// Posted so the cursor moves to the end after the layout change has been
						// applied.
						editText.post(new Runnable() {
							@Override
							public void run() {
								editText.setSelection(editText.getText().toString().length());
							}
						});
					}

				}
				// Reached whether or not the spacer was resized, so the icon always shows the soft
				// keyboard as the next choice.
				isEmojiVisible = true;
				switchKeyboardButton.setImageDrawable(getResources().getDrawable(R.drawable.switch_keyboard_softkeyboard_imageview));
			}
		} else {
			KinLog.i("SmartChat::AdHocMessageFrraagment", "This is a Kit-Kat device donot show Emoticons icon");
			switchKeyboardButton.setVisibility(View.GONE);
		}
	}
	/**
	 * Listens for the contact-update action handled by mEventReceiver; the flag lets onDestroy
	 * release it.
	 */
	private void registerForEvents(){

		KinLog.i("SmartChat::AdHocMessageFrraagment", "registerForEvents()");

		// register to listen for contact updates
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.selnevan.ello.ACTION_CONTACT_UPDATE");
		registerReceiver(mEventReceiver, intentFilter);
		mEventReceiverRegistered = true;

	}

	/**
	 * Resolves sendToNumber against the contact service's number-to-contact-id map and adds it as
	 * a token. A mapped number uses the first listed contact's name and id; a null number adds
	 * nothing; an unmapped number becomes a token named by the number itself.
	 */
	private void UpdatetheNameForNewContact(){
		KinLog.i("SmartChat::AdHocMessageFrraagment", "Enter UpdatetheNameForNewContact");
		HashMap<NgnPhoneNumber, List<Integer>> mNumberContactMap = NgnEngine.getInstance().getContactService().getNumberContactMap();
		INgnContactService mContactService = NgnEngine.getInstance().getContactService();

		List<Integer> contactIdList = null;
		NgnContact ngnContact = null;
		// Holds the map's monitor for the lookup and token creation, so the id list is read under
		// the same lock as the map.
		synchronized (mNumberContactMap) {
			// The lookup uses NgnPhoneNumber equality, not string equality.
			contactIdList = mNumberContactMap.get(new NgnPhoneNumber(sendToNumber));
			if(contactIdList != null && contactIdList.size() > 0){
				Iterator<Integer> idList = contactIdList.iterator();
				// Several contacts may share a number; only the first id in the list is used.
				sendTocontactId = idList.next().intValue();

				ngnContact = mContactService.getContactById(sendTocontactId);

				sendToName = ngnContact.getDisplayNameByOrder();

				AdHocContact contact = new AdHocContact(sendToName, sendToNumber, sendTocontactId);

				searchContact.addObject(contact);

				KinLog.i("SmartChat::AdHocMessageFrraagment", "number has been added to contact");

			} else if(sendToNumber == null){

				KinLog.d("SmartChat::AdHocMessageFrraagment", "no number so not updating the edittext!");

			} else {

				sendToName = sendToNumber;
				// The token is built with whatever sendTocontactId held before; the fields are
				// reset to null and 0 only afterwards, leaving the token as the only record of the
				// number.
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


		// The sorted contact list is loaded off the main thread. mSortedList keeps the old list
		// until that thread replaces it with the service's new one.
		new Thread(new Runnable() {
			public void run() {
				mSortedList = NgnEngine.getInstance().getContactService().getSortedContactList();

			}
		}).start();

		// Attachment support is rechecked on each resume and overrides the VISIBLE state set in
		// onCreate.
		final boolean isEnabledAttachment = KinetoPhoneStateListener.enableAttachment();
		if(null!=shareButton && isEnabledAttachment){
			shareButton.setVisibility(View.VISIBLE);
		}else{
			shareButton.setVisibility(View.GONE);
		}

		// Returning from an application that was given an MMS through a send intent: open the
		// conversation for the recipient and close this screen.
		if(isMessageSent){

			final NgnConversations conversationdetail = new NgnConversations();
			// Without a contact name, the number is shown as the conversation title.
			if(null==sendToName){
				conversationdetail.displayName = sendToNumber;
			}else{
				conversationdetail.displayName = sendToName;
			}

			conversationdetail.contactId = sendTocontactId;
			conversationdetail.number = sendToNumber;

			showConversationDetailScreen(conversationdetail);
			isMessageSent = false;
			finish();
		}

		// Registered on every resume and released only in onDestroy.
		registerForSipEvents();
		updateSendButton();
		super.onResume();
	}

	@Override
	protected void onDestroy() {

		KinLog.i("SmartChat::AdHocMessageFrraagment", "Enter onDestroy");

		// Clears the recipient and marks the static finished flag, so a receiver that still fires
		// sees a finished screen.
		sendTocontactId = 0;
		sendToName = null;
		sendToNumber = null;
		isContButtonVisible = false;
		isActivityFinished = true;
		isEmojiAdded = false;

		// Each receiver is unregistered only if its flag says it was registered; unregistering one
		// that was not would throw.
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

			// Finishes at once if nothing was typed or attached, otherwise asks for confirmation.
			handleDiscardEvent();
			break;

		case R.id.add_recipient:
			// handling of dialog when recipient is invalid
			showInvalidRecipientDialog = false;
			// While the dialog flag is down, any handleInvalidRecipient call made during
			// clearFocus updates isValidRecipient without showing the dialog; the picker opens
			// only if the recipient is still valid.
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
				// The share button state is recomputed after the focus change above.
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
			// The recipient field loses focus before its token count is read, so any callbacks it
			// runs on focus loss happen first.
			searchContact.clearFocus();
			int recipientsCount = searchContact.getRecipientsCount();
			KinLog.d("SmartChat::AdHocMessageFrraagment", "recipientsCount : "+recipientsCount);
			// Group messaging is on unless the configuration says otherwise.
			final boolean isGroupMessaging = NgnEngine.getInstance().getConfigurationService().getBoolean("MMS_GROUP_MMS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", true);


			// Immediate send when either text-only messaging is allowed under isRegResWithMmtell
			// with group messaging off, or isRegResWithMmtell is false or pullback is disabled and
			// there is something to send. Example: isRegResWithMmtell false, text only, one
			// recipient: the second part holds and sendMessage runs now.
			if (RegistrationRulesUtil.FeatureTagTypeForRegRes.isRegResWithMmtell && isTextInTypeMessage && !hasAttachment && !isGroupMessaging || (!RegistrationRulesUtil.FeatureTagTypeForRegRes.isRegResWithMmtell || !RegistrationRulesUtil.isPullbackEnabled()) && ( hasAttachment || isTextInTypeMessage)) {

				// Several recipients are sent as a group only while all are valid.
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
					// One recipient: the token's number was copied into sendToNumber by
					// onTokenAdded or onTokenRemoved.
					sendMessage(sendToNumber, typeTextMsg.getText().toString());
				}

			} else if (!RegistrationRulesUtil.FeatureTagTypeForRegRes.isRegResWithMmtell && !RegistrationRulesUtil.isPullbackEnabled() || !hasAttachment && !isTextInTypeMessage) {

				// Some un-supported usecase deny it
				Toast.makeText(AdHocMessageFragment.this,getString(R.string.str_attachments_not_supported), Toast.LENGTH_SHORT).show();
			} else {
				// The unsupported-case toast branch above only catches a message with no text and
				// no attachment: with both flags off the first test would already have passed had
				// there been content. So this branch means isRegResWithMmtell and pullback both
				// hold and there is content; MMS bookkeeping runs for an attachment, or for group
				// text to more than one recipient, before the delayed send.
				if (hasAttachment && searchContact.getRecipientsCount() >= 1 || isGroupMessaging && isTextInTypeMessage && searchContact.getRecipientsCount() > 1) {
					// if active wifi call then mms is not supported
					if(AVChat.isActiveSession() && RegistrationRulesUtil.isPullbackEnabled()){
						Toast.makeText(AdHocMessageFragment.this,R.string.toast_mms_attachment_during_wifi_call, Toast.LENGTH_SHORT).show();
						KinLog.i("SmartChat::AdHocMessageFrraagment", "MMS feature is not available during WiFi call.");
						// Leaves the switch without queuing the send.
						break;
					}
					KinLog.d("SmartChat::AdHocMessageFrraagment","App id register: "+NgnSipService.isAppRegistered);
					// The MMS analytics event counts only while registered, and on KitKat and
					// later only when this app is the default SMS app.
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
				// SEND_MESSAGE goes to sendMMSHandler after DELAYED_SEND_MMS_TIMER ms instead of the send happening in
				// this click.
				Message msg = sendMMSHandler.obtainMessage(SEND_MESSAGE);
				// The queued send is posted in this branch even when the MMS bookkeeping above was
				// skipped.
				sendMMSHandler.sendMessageDelayed(msg,DELAYED_SEND_MMS_TIMER);
			}
			break;
		}

	}

    /**
     * Shows the attachment menu; each row starts a picker or capture activity with its own request
     * code and closes the menu. Rows are matched by position, so the switch depends on
     * ShareMenuAdapter keeping the same row order.
     */
    private void handleShareButtonClick() {
        KinLog.i("SmartChat::AdHocMessageFrraagment", "Enter handleShareButtonClick");
        final ShareMenuAdapter shareMenuAdapter = new ShareMenuAdapter(this);

        AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                KinLog.d("SmartChat::AdHocMessageFrraagment", "position : " + position);
                Intent intent;

                switch (position) {
                    case 0:
                        KinLog.i("SmartChat::AdHocMessageFrraagment", "Take picture");
                        intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

                        // With external storage allowed on KitKat and later, the camera is told to
                        // write into a new MediaStore entry whose URI is kept in mCameraImageUri;
                        // otherwise no output location is given and onActivityResult takes the
                        // image from the returned intent.
                        if (UIUtils.hasKitKat() && NgnApplication.isExternalStorageAllowed()) {
                            KinLog.d("SmartChat::AdHocMessageFrraagment", "On Kit-Kat devices and NonSamsung store camera content into External Media");
                            ContentValues values = new ContentValues();
                            values.put(MediaStore.Images.Media.TITLE, "camera.png");
                            mCameraImageUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                            intent.putExtra(MediaStore.EXTRA_OUTPUT, mCameraImageUri);
                            KinLog.i("SmartChat::AdHocMessageFrraagment", "Take picture mImageUri" + mCameraImageUri.getPath() + "----" + mCameraImageUri);
                        }

                        startActivityForResult(intent, REQUEST_CODE_TAKE_PICTURE);
                        mDialog.dismiss();
                        break;

                    case 1:
                        KinLog.i("SmartChat::AdHocMessageFrraagment", "Choose picture");
                        if (UIUtils.hasKitKat()) {
                            // Multiple selection is allowed, but onActivityResult uses only the
                            // first item.
                            intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                            intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
                        }
                        else {
                            intent = new Intent(Intent.ACTION_GET_CONTENT);
                        }
                        intent.setType("image/*");
                        Intent wrapperIntent = Intent.createChooser(intent, null);
                        startActivityForResult(wrapperIntent, REQUEST_CODE_CHOOSE_PHOTO);
                        mDialog.dismiss();
                        break;

                    case 2:
                        KinLog.i("SmartChat::AdHocMessageFrraagment", "Shoot Video");

                        // Video is limited to low quality (extra value 0), 256000 bytes, and the
                        // duration of the low-quality camcorder profile.
                        int durationLimit = getVideoCaptureDurationLimit();
                        intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);

                        intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);
                        intent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, 1024 * 250L);
                        intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, durationLimit);

                        startActivityForResult(intent, REQUEST_CODE_SHOOT_VIDEO);
                        mDialog.dismiss();
                        break;

                    case 3:
                        KinLog.i("SmartChat::AdHocMessageFrraagment", "Choose Video");
                        intent = new Intent(Intent.ACTION_GET_CONTENT);
                        intent.setType("video/*");
                        wrapperIntent = Intent.createChooser(intent, null);
                        startActivityForResult(wrapperIntent, REQUEST_CODE_CHOOSE_VIDEO);
                        mDialog.dismiss();
                        break;
                    case 4:
                        KinLog.i("SmartChat::AdHocMessageFrraagment", "Record audio");
                        intent = new Intent(MediaStore.Audio.Media.RECORD_SOUND_ACTION);
                        startActivityForResult(intent, REQUEST_CODE_RECORD_MESSAGE);
                        mDialog.dismiss();
                        break;

                    case 5:
                        KinLog.i("SmartChat::AdHocMessageFrraagment", "Send song");
                        // Picks audio through the ringtone picker with the default, silent and DRM
                        // entries excluded.
                        intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
                        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, false);
                        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
                        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_INCLUDE_DRM, false);
                        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, "Select audio");
                        wrapperIntent = Intent.createChooser(intent, null);
                        startActivityForResult(wrapperIntent, REQUEST_CODE_SEND_SONG);
                        mDialog.dismiss();
                        break;
                    case 6:
                        KinLog.i("SmartChat::AdHocMessageFrraagment", "Contact");
                        // The contact is attached as a vCard, not added as a recipient; adding a
                        // recipient uses showPhoneContactList.
                        intent = new Intent(Intent.ACTION_PICK);
                        intent.setType(ContactsContract.Contacts.CONTENT_TYPE);
                        wrapperIntent = Intent.createChooser(intent, null);
                        startActivityForResult(wrapperIntent, REQUEST_CODE_SHARE_CONTACT);
                        mDialog.dismiss();
                        break;
                    default:
                        break;
                }
            }
        };

        mDialog = (AlertDialog) DialogFactory.dialogWithTitle(this, shareMenuAdapter, itemClickListener,
                getString(R.string.menu_choose), null);
        mDialog.show();
    }

    /**
     * Duration in seconds of the device's low-quality camcorder profile, used as the capture
     * duration limit.
     */
    private int getVideoCaptureDurationLimit() {
        CamcorderProfile camcorder = CamcorderProfile.get(CamcorderProfile.QUALITY_LOW);
        return camcorder.duration;
    }

    private void showPhoneContactList() {
        KinLog.i("SmartChat::AdHocMessageFrraagment", "showPhoneContactList");
        Intent i = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
        // Request code PICK_CONTACT, which is 1 and so handled by case 1 in onActivityResult.
        startActivityForResult(i, PICK_CONTACT);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent imagedata) {
        KinLog.d("SmartChat::AdHocMessageFrraagment", "Enter onActivityResult : requestCode : " + requestCode + " resultCode : " + resultCode);
        // Cancelled or failed results are ignored, so a camera URI set before a cancelled capture
        // stays in mCameraImageUri.
        if (resultCode == RESULT_OK) {

            switch (requestCode) {
            // Result of the contact picker. The name and _ID come from the returned contact row; a
            // contact with more than one number gets a dialog to choose one, otherwise the phone
            // table supplies the number.
            case 1:
                KinLog.d("SmartChat::AdHocMessageFrraagment", "Action Get Content : 1");
                Uri contactData = imagedata.getData();
                Cursor c = getContentResolver().query(contactData, null, null, null, null);

                String name = null;

                if (c.moveToFirst()) {
                    name = c.getString(c.getColumnIndexOrThrow(ContactsContract.Contacts.DISPLAY_NAME));
                }
                sendToName = name;
                sendTocontactId = c.getInt(c.getColumnIndexOrThrow(ContactsContract.Contacts._ID));

                NgnContact ngnContact = NgnEngine.getInstance().getContactService().getContactById(sendTocontactId);
                List<NgnPhoneNumber> contactPhoneNumberList = null;
                // The contact is looked up in the engine's contact service by the same id as the
                // platform's contact row.
                if (ngnContact != null) contactPhoneNumberList = ngnContact.getPhoneNumbers();

                if (contactPhoneNumberList != null && contactPhoneNumberList.size() > 1) {
                    KinLog.i("SmartChat::AdHocMessageFrraagment", "multi number for a contact");
                    ArrayList<String> contactNum = new ArrayList<String>();
                    ArrayList<String> contactType = new ArrayList<String>();

                    for (NgnPhoneNumber aphone : contactPhoneNumberList) {
                        // A null number stops the loop, so numbers after it are not offered.
                        if (aphone.getNumber() == null) {
                            KinLog.i("SmartChat::AdHocMessageFrraagment", " phoneNumber.getNumber() is null");
                            break;
                        }
                        else {
                            String number = aphone.getNumber();
                            String type;
                            // Only HOME, WORK and MOBILE get their own label; every other type is
                            // listed as OTHER.
                            if (aphone.getPhoneType() == NgnPhoneNumber.PhoneType.HOME) type = "HOME";
                            else if (aphone.getPhoneType() == NgnPhoneNumber.PhoneType.WORK) type = "WORK";
                            else if (aphone.getPhoneType() == NgnPhoneNumber.PhoneType.MOBILE) type = "MOBILE";
                            else {
                                KinLog.i("SmartChat::AdHocMessageFrraagment", "contact type is not valid");
                                type = "OTHER";
                            }
                            // Numbers are shown formatted; the chosen one is normalized again
                            // before use.
                            number = PhoneNumberUtils.formatNumber(number);
                            contactNum.add(number);
                            contactType.add(type);
                        }
                    }

                    MultiNumContactListAdapter mContactNumListAdapter = new MultiNumContactListAdapter(this, contactNum, contactType);
                    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                            String number = ProviderUtil.getNormalizedNumber(
                                    contactNum.get(position));

                            setNumberForTofield(sendToName, number, sendTocontactId);
                            dialog.dismiss();
                        }
                    };

                    dialog = (AlertDialog) DialogFactory.dialogWithTitle(this,
                            mContactNumListAdapter, itemClickListener, sendToName,
                            getString(R.string.select_messaging_number));
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    KinLog.i("SmartChat::AdHocMessageFrraagment", "dialog.show()");
                    dialog.show();
                }
                else {
                    // With no phone number flagged on the contact, sendToNumber keeps its previous
                    // value.
                    if (Integer.parseInt(c.getString(c.getColumnIndex("has_phone_number"))) > 0) {
                        Cursor pCur = getContentResolver().query(
                                ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                                ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
                                new String[]{String.valueOf(sendTocontactId)}, null);

                        while (pCur.moveToNext()) {
                            String tempNum = pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                            // The loop keeps the last phone row, with parentheses, whitespace and
                            // hyphens removed; for example "(555) 010-1234" becomes "5550101234".
                            sendToNumber = tempNum.replaceAll("[()\\s-]+", "");
                        }
                    }
                    KinLog.d("SmartChat::AdHocMessageFrraagment", "Name: " + sendToName + "---Number: " + sendToNumber + "---ContactId: " + sendTocontactId);
                    AdHocContact adHoccontact = new AdHocContact(sendToName, sendToNumber, sendTocontactId);
                    // Only warns with a toast when the contact is already a recipient; the add
                    // below still runs.
                    handleDuplicateRecipient(adHoccontact);
                    searchContact.addObject(adHoccontact);
                }
                break;

            case REQUEST_CODE_TAKE_PICTURE:
                Uri imageUri;

                // No intent, or an intent without data while a MediaStore output URI was prepared:
                // the photo is at that URI, which is then cleared so a later result cannot reuse
                // it.
                if (imagedata == null
                        || (imagedata.getData() == null && mCameraImageUri != null)) {

                    KinLog.d("SmartChat::AdHocMessageFrraagment", "REQUEST_CODE_TAKE_PICTURE uri with data null: " + mCameraImageUri);
                    imageUri = mCameraImageUri;
                    mCameraImageUri = null;
                }
                else {
                    KinLog.d("SmartChat::AdHocMessageFrraagment", "REQUEST_CODE_TAKE_PICTURE uri with data not null: " + imagedata.getData());
                    imageUri = imagedata.getData();
                    // With no data URI but a Bitmap under the "data" extra, the bitmap is written
                    // to a cache JPEG and that file's URI is used.
                    if (imageUri == null) {
                        if (imagedata.getExtras() != null)
                        {
                            Object obj = imagedata.getExtras().get("data");
                            if (obj instanceof Bitmap)
                            {
                                KinLog.d("SmartChat::AdHocMessageFrraagment", "imageUri = null, Create URI from Intent");
                                imageUri = createUriFromPhotoIntent(imagedata);
                            }
                        }
                    }
                }
                KinLog.d("SmartChat::AdHocMessageFrraagment", "REQUEST_CODE_TAKE_PICTURE uri : " + imageUri);
                // Type 1 is an image; displayAttachmentView lists the codes.
                displayAttachmentView(imageUri, 1);
                break;
            case REQUEST_CODE_SHOOT_VIDEO:
            case REQUEST_CODE_CHOOSE_VIDEO:
                Uri videoUri = imagedata.getData();
                KinLog.d("SmartChat::AdHocMessageFrraagment", "REQUEST_CODE_SHOOT_VIDEO||REQUEST_CODE_CHOOSE_VIDEO: videoUri : " + videoUri);
                displayAttachmentView(videoUri, 2);
                break;

            case REQUEST_CODE_CHOOSE_PHOTO:
                Uri imageuri = imagedata.getData();
                // Pickers that allow multiple selection may return the items in ClipData instead
                // of getData(); the first item is taken.
                if (imageuri == null && imagedata.getClipData() != null && imagedata.getClipData().getItemCount() > 0) {
                    imageuri = imagedata.getClipData().getItemAt(0).getUri();
                }
                KinLog.d("SmartChat::AdHocMessageFrraagment", "REQUEST_CODE_CHOOSE_PHOTO; imageUri : " + imageuri);
                if (imageuri != null) {
                    displayAttachmentView(imageuri, 1);
                }
                else {
                    KinLog.e("SmartChat::AdHocMessageFrraagment", "REQUEST_CODE_CHOOSE_PHOTO; imageUri is NULL");
                }

                break;

            case REQUEST_CODE_SEND_SONG:
                Uri uri = imagedata.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                KinLog.d("SmartChat::AdHocMessageFrraagment", "REQUEST_CODE_SEND_SONG: uri : " + uri);

                // The default-ringtone URI is the system's alias for whatever ringtone is set
                // rather than a specific file, so it is not attached.
                if (Settings.System.DEFAULT_RINGTONE_URI.equals(uri)) {
                    KinLog.i("SmartChat::AdHocMessageFrraagment", "Settings.System.DEFAULT_RINGTONE_URI.equals(audioUri)");
                }
                else {
                    displayAttachmentView(uri, 3);
                }
                break;
            case REQUEST_CODE_RECORD_MESSAGE:
                Uri audioUri = imagedata.getData();

                KinLog.d("SmartChat::AdHocMessageFrraagment", "audioUri : " + audioUri);
                displayAttachmentView(audioUri, 3);
                break;

            case REQUEST_CODE_SHARE_CONTACT:
                KinLog.i("SmartChat::AdHocMessageFrraagment", "REQUEST_CODE_SHARE_CONTACT");
                KinLog.d("SmartChat::AdHocMessageFrraagment", "contact data : " + imagedata.getData());
                Uri contact_data = imagedata.getData();
                displayAttachmentView(contact_data, 4);
                break;

            case SELECT_CONTACT:
                // A picker that returns name, number and contact id directly; the values become
                // the recipient fields and a token.
                sendToName = imagedata.getStringExtra("name");
                sendToNumber = imagedata.getStringExtra("number");
                sendTocontactId = imagedata.getIntExtra("contactId", 0);

                KinLog.d("SmartChat::AdHocMessageFrraagment", "Select Contact : name : " + sendToName + " sendToNumber : " + sendToNumber + " SendToConactId: " + sendTocontactId);
                AdHocContact contact = new AdHocContact(sendToName, sendToNumber, sendTocontactId);
                handleDuplicateRecipient(contact);
                searchContact.addObject(contact);
                break;

            default:
                break;
            }
        }
    }

    /**
     * Creates a Photo-JPEG file from the given Intent.
     *
     * @param intent to analyze for containing Bitmap
     * @return photo Uri
     */
    private static Uri createUriFromPhotoIntent(Intent intent) {
        // Writes the "data" bitmap as a JPEG at quality 90 to a new "Photo-*.jpg" file in the
        // application cache directory and returns its file URI, or null if the file could not be
        // created or written.
        KinLog.d("SmartChat::AdHocMessageFrraagment", "createUriFromPhotoIntent");
        Uri uri = null;
        FileOutputStream fos = null;
        try {
            Bitmap photo = (Bitmap) intent.getExtras().get("data");
            KinLog.d("SmartChat::AdHocMessageFrraagment", "bitmap : " + photo);
            final File cacheDir = SmartChatApplication.getContext().getCacheDir();
            File photoFile = File.createTempFile("Photo-", ".jpg", cacheDir);
            fos = new FileOutputStream(photoFile);
            photo.compress(Bitmap.CompressFormat.JPEG, 90, fos);
            uri = Uri.fromFile(photoFile);
            KinLog.d("SmartChat::AdHocMessageFrraagment", "uri : " + uri);
        }
        catch (IOException e)
        {
            KinLog.e("SmartChat::AdHocMessageFrraagment", "Error creating temp file");
        }
        finally {
            try {
                if (fos != null) {
                    // The stream is closed in finally whether or not compression succeeded.
                    fos.close();
                }
            } catch (IOException e) {
                KinLog.e("SmartChat::AdHocMessageFrraagment", "Error closing temp file");
            }
        }
        return uri;
    }	

	/**
	 * Carries the attachment URI into CreateImageThumbnail, whose doInBackground receives it as
	 * params[0].
	 */
	private class DisplayAttachmentInfo
	{
		Uri mAttachmentUri;

		public DisplayAttachmentInfo(Uri attachmentUri)
		{
			mAttachmentUri = attachmentUri;
			KinLog.i("SmartChat::AdHocMessageFrraagment",
					"DisplayAttachmentInfo: mAttachmentUri : "
							+ mAttachmentUri);
		}
	}

	/**
	 * Shows an attachment of the given type: 1 image, 2 video, 3 audio, 4 vCard, 5 location.
	 * Images are built asynchronously by CreateImageThumbnail; the other types create their model,
	 * thumbnail and long-press viewer here. Any other type matches no case and only refocuses the
	 * editor and refreshes the send button.
	 */
	private void displayAttachmentView(final Uri attachmentUri,
			final int attachmentType)
	{
		KinLog.d("SmartChat::AdHocMessageFrraagment",
				"Enter displayAttachmentView attachmentUri: " + attachmentUri
						+ " attachmentType : " + attachmentType);

		ImageView attachedThumbnail = (ImageView) findViewById(R.id.attached_thumbnail);
		FrameLayout mAttachmentLayout = (FrameLayout) findViewById(R.id.attachment_layout);
		final ImageView mVideoPlayIcon = (ImageView) findViewById(R.id.video_play_icon);

		// 1 image, 2 video, 3 audio, 4 vCard, 5 location
		switch (attachmentType)
		{
			case 1:
			{
				DisplayAttachmentInfo thumbnailInfo = new DisplayAttachmentInfo(
						attachmentUri);
				CreateImageThumbnail asyncTask1 = new CreateImageThumbnail();
				asyncTask1.execute(thumbnailInfo);
				// This enable is short-lived: execute() runs the task's onPreExecute
				// synchronously, which sets isCompressInProgress, so the updateSendButton call at
				// the end of this method disables the button again until the thumbnail is ready.
				sendButton.setEnabled(true);
				break;
			}

			case 2:
			{
				final VideoAttachmentModel videoModel = new VideoAttachmentModel(
						this, attachmentUri);
				
				// Registers the model first, which sets hasAttachment and focuses the attachment
				// editor before the views change.
				createOrReplaceAttachment(videoModel);				
				attachedThumbnail.setImageBitmap(videoModel
						.getAttachmentBitmap());
				attachedThumbnail
						.setBackgroundResource(R.drawable.attachment_imageview_normal);

				if (typeTextMsg != null)
				{
					typeTextMsg.setVisibility(View.GONE);
					
					// Text already typed moves into the attachment editor so it stays with the
					// message; the plain editor is emptied and hidden.
					if ((!typeTextMsg.getText().toString().isEmpty()) && (typeTextMsgAttach != null))
					{						
						typeTextMsgAttach.setText(typeTextMsg.getText());
						typeTextMsg.setText("");
					}					
				}

				if (typeTextMsgAttach != null)
				{
					typeTextMsgAttach.setVisibility(View.VISIBLE);
					// From here on the emoji and focus code act on the attachment editor.
					changeETRef(typeTextMsgAttach);
				}
				if (mVideoPlayIcon != null)
					mVideoPlayIcon.setVisibility(View.VISIBLE);

				if (mAttachmentLayout != null)
				{
					mAttachmentLayout.setVisibility(View.VISIBLE);
					// A long press on the attachment opens it in a viewer for its content type; a
					// missing viewer shows a toast instead of crashing. Returning true consumes
					// the long press.
					mAttachmentLayout
							.setOnLongClickListener(new View.OnLongClickListener()
							{
								public boolean onLongClick(View v)
								{
									Intent it = new Intent(Intent.ACTION_VIEW);
									it.setDataAndType(attachmentUri,
											videoModel
													.getAttachmentContentType());
									try
									{
										startActivity(it);
									}
									catch (ActivityNotFoundException ex)
									{
										KinLog.e(
												"SmartChat::AdHocMessageFrraagment",
												"Could not play video : "
														+ ex.toString());
										Toast toast = Toast
												.makeText(
														AdHocMessageFragment.this,
														getText(R.string.toast_activity_not_found),
														Toast.LENGTH_SHORT);
										toast.show();
									}
									return true;
								}
							});
				}
				break;
			}
			case 3:
			{
				final AudioAttachmentModel audioModel = new AudioAttachmentModel(
						this, attachmentUri);
				
				createOrReplaceAttachment(audioModel);
				attachedThumbnail
						.setImageResource(R.drawable.ic_event_attachment_song_small);
				attachedThumbnail
						.setBackgroundResource(R.drawable.attachment_imageview_normal);

				audioModel.getAttachmentName();

				if (typeTextMsg != null)
				{
					typeTextMsg.setVisibility(View.GONE);
					
					if ((!typeTextMsg.getText().toString().isEmpty()) && (typeTextMsgAttach != null))
					{						
						typeTextMsgAttach.setText(typeTextMsg.getText());
						typeTextMsg.setText("");						
					}					
				}
				
				if (typeTextMsgAttach != null)
				{
					typeTextMsgAttach.setVisibility(View.VISIBLE);
					changeETRef(typeTextMsgAttach);
				}

				if (mAttachmentLayout != null)
				{
					mAttachmentLayout.setVisibility(View.VISIBLE);
					mAttachmentLayout
							.setOnLongClickListener(new View.OnLongClickListener()
							{
								public boolean onLongClick(View v)
								{
									Intent it = new Intent(Intent.ACTION_VIEW);
									it.setDataAndType(attachmentUri,
											audioModel
													.getAttachmentContentType());
									try
									{
										startActivity(it);
									}
									catch (ActivityNotFoundException ex)
									{
										KinLog.e(
												"SmartChat::AdHocMessageFrraagment",
												"ActivityNotFoundException : "
														+ ex.toString());
										Toast toast = Toast
												.makeText(
														AdHocMessageFragment.this,
														getText(R.string.toast_activity_not_found),
														Toast.LENGTH_SHORT);
										toast.show();										
									}
									return true;
								}
							});
				}
				if (mVideoPlayIcon != null)
					mVideoPlayIcon.setVisibility(View.GONE);
				break;
			}

			case 4:
			{

				// Unlike the other types, the thumbnail is set before the model is created, using
				// a fixed vCard icon.
				attachedThumbnail
						.setImageResource(R.drawable.ic_event_attachment_vcard_small);
				attachedThumbnail
						.setBackgroundResource(R.drawable.attachment_imageview_normal);
				ContactAttachmentModel contactAttachmentModel = new ContactAttachmentModel(
						this, attachmentUri);
				createOrReplaceAttachment(contactAttachmentModel);
				String contactName = contactAttachmentModel
						.getAttachmentName();

				// A missing contact name is only logged; the vCard is still attached.
				if (contactName == null)
				{
					KinLog.w("SmartChat::AdHocMessageFrraagment",
							"contactName == null");
				}
				if (typeTextMsg != null)
				{
					typeTextMsg.setVisibility(View.GONE);
					
					if ((!typeTextMsg.getText().toString().isEmpty()) && (typeTextMsgAttach != null))
					{						
						typeTextMsgAttach.setText(typeTextMsg.getText());
						typeTextMsg.setText("");
					}
				}
				
				if (typeTextMsgAttach != null)
				{
					typeTextMsgAttach.setVisibility(View.VISIBLE);
					changeETRef(typeTextMsgAttach);
				}


				if (mAttachmentLayout != null)
				{
					mAttachmentLayout.setVisibility(View.VISIBLE);
					mAttachmentLayout
							.setOnLongClickListener(new View.OnLongClickListener()
							{
								public boolean onLongClick(View v)
								{
									Intent it = new Intent(Intent.ACTION_VIEW);
									it.setData(attachmentUri);
									try
									{
										startActivity(it);
									}
									catch (ActivityNotFoundException ex)
									{
										KinLog.e(
												"SmartChat::AdHocMessageFrraagment",
												"Could not display contact : "
														+ ex.toString());
										Toast toast = Toast
												.makeText(
														AdHocMessageFragment.this,
														getText(R.string.toast_activity_not_found),
														Toast.LENGTH_SHORT);
										toast.show();
									}
									return true;
								}
							});
				}
				if (mVideoPlayIcon != null)
					mVideoPlayIcon.setVisibility(View.GONE);
				break;
			}
			case 5:
			{
				// LocationAttachmentModel is built without a URI; a null name is treated as the
				// location not being found.
				LocationAttachmentModel locationModel = new LocationAttachmentModel(this);
				String locationName = locationModel.getAttachmentName();	
				
				if (locationName == null)
				{
					Toast toast = Toast.makeText(this, "Location could not be detected", Toast.LENGTH_SHORT);
					toast.show();	
					// No attachment is created in that case, so the views and flags are unchanged.
					break;
				}
				
				createOrReplaceAttachment(locationModel);
				attachedThumbnail.setBackgroundResource(R.drawable.attachment_imageview_normal);
				
				if (typeTextMsg != null)
				{
					typeTextMsg.setVisibility(View.GONE);
					
					if ((!typeTextMsg.getText().toString().isEmpty()) && (typeTextMsgAttach != null))
					{						
						typeTextMsgAttach.setText(typeTextMsg.getText());
						typeTextMsg.setText("");
					}					
				}
				
				if (mAttachmentLayout != null)
				{
					mAttachmentLayout.setVisibility(View.VISIBLE);
				}

				if (typeTextMsgAttach != null)
				{
					typeTextMsgAttach.setVisibility(View.VISIBLE);
					changeETRef(typeTextMsgAttach);
				}
				if (mVideoPlayIcon != null)
					mVideoPlayIcon.setVisibility(View.GONE);

			}
		}
		
		// Gives focus to the attachment editor whenever it is on screen, including when an earlier
		// attachment already showed it.
		if (typeTextMsgAttach != null){
			if (typeTextMsgAttach.getVisibility() == View.VISIBLE){
				typeTextMsgAttach.setFocusable(true);
				typeTextMsgAttach.setFocusableInTouchMode(true);
				typeTextMsgAttach.requestFocus();			
			}
		}
		
		updateSendButton();
		
		
	}
	
	/**
	 * Marks the screen as having an attachment and stores the model, replacing any earlier one.
	 * The existing AttachmentInfo object is reused; only its type and model are replaced here.
	 */
	private AttachmentInfo createOrReplaceAttachment(IAttachmentModel attachmentModel){
		KinLog.i("SmartChat::AdHocMessageFrraagment",
				"Enter createOrReplaceAttachment ");
		
		hasAttachment = true;
		typeTextMsgAttach.setFocusable(true);
		typeTextMsgAttach.setFocusableInTouchMode(true);
		typeTextMsgAttach.requestFocus();
				
		if (mAttachmentInfo == null)
			mAttachmentInfo = new AttachmentInfo();
		
		// Runs after hasAttachment is set, so the share button reflects the new attachment.
		updateShareButton();
		
		mAttachmentInfo.mAttachmentType = attachmentModel.getAttachmentContentType();	
		mAttachmentInfo.mAttachmentModel = attachmentModel;
				
		return mAttachmentInfo;
	}

	/**
	 * Drops the attachment: flags, share button and views return to the no-attachment state, and
	 * the AttachmentInfo is released last.
	 */
	private void removeAttachment()
	{
		KinLog.i("SmartChat::AdHocMessageFrraagment",
				"Enter removeAttachment");
		
		// With at most one recipient the multimedia toast may appear again for the next
		// attachment.
		if (searchContact.getObjects().size() <= 1)
			isMMSToastAlreadyShown  = false;		
		
		hasAttachment = false;
		updateShareButton();
		
		hideAttachmentView();
		
		mAttachmentInfo = null;		
	}

	/**
	 * Returns the views to the no-attachment layout. Text from the attachment editor is appended
	 * to the plain editor on a new line when that editor already has text; for example "Hi" and
	 * "there" become "Hi\nthere".
	 */
	private void hideAttachmentView()
	{
		FrameLayout mAttachmentLayout = (FrameLayout) findViewById(R.id.attachment_layout);
		if (mAttachmentLayout != null)
			mAttachmentLayout.setVisibility(View.GONE);

		if (typeTextMsgAttach != null)
		{
			if ((typeTextMsgAttach.getText() != null)
					&& !typeTextMsgAttach.getText().toString().isEmpty())
			{
				KinLog.d(
						"SmartChat::AdHocMessageFrraagment",
						"textMessageAttachment.getText().toString() ; "
								+ typeTextMsgAttach.getText().toString());
				KinLog.d(
						"SmartChat::AdHocMessageFrraagment",
						"typeMessage.getText().toString() ; "
								+ typeTextMsg.getText().toString());
				CharSequence attachmentText = typeTextMsgAttach.getText()
						.toString();
				if (typeTextMsg.getText().length() > 0)
					typeTextMsg.append("\n");
				typeTextMsg.append(attachmentText);
				typeTextMsgAttach.setText("");
			}
			typeTextMsgAttach.setVisibility(View.GONE);
		}
		if (typeTextMsg != null)
		{
			typeTextMsg.setVisibility(View.VISIBLE);
			changeETRef(typeTextMsg);
			// Setting the text again fires typeTextMsg's watcher, so isTextInTypeMessage and the
			// text limit are recomputed for the merged text.
			typeTextMsg.setText("" + typeTextMsg.getText());
		}
		
		updateSendButton();
	}

	/**
	 * Refreshes the transition text and enables the send button only when no image work is running
	 * and there is plain text or an attachment.
	 */
	private void updateSendButton()
	{
		KinLog.i("SmartChat::AdHocMessageFrraagment", "updateSendButton");
		setTransitionText();
		// The field sendButton is shadowed here; the same view is looked up again by id.
		ImageButton sendButton = (ImageButton) findViewById(R.id.send_message);

		if (isCompressInProgress)
		{
			KinLog.i("SmartChat::AdHocMessageFrraagment",
					"Image compression in progress");
			sendButton.setEnabled(false);
		}
		else
		{
			if (!isTextInTypeMessage && !hasAttachment)
				sendButton.setEnabled(false);
			else
				sendButton.setEnabled(true);
		}
	}

	/**
	 * Adds every contact whose display name contains the input, ignoring case, to the result list;
	 * the caller has already cleared the adapter. Rows alternate between the even and odd colours
	 * by match position, not by contact position.
	 */
	private void searchForName(String stringInput)
	{
		KinLog.i("SmartChat::AdHocMessageFrraagment",
				" Enter searchForName for stringInput : " + stringInput);
		if (!isContButtonVisible)
		{

			int position = 0;
			KinLog.i("SmartChat::AdHocMessageFrraagment",
					" mSortedList size : " + mSortedList.size());
			for (NgnContact mNgnContact : mSortedList)
			{
				KinLog.i("SmartChat::AdHocMessageFrraagment",
						" displayname : " + mNgnContact.getDisplayName());
				if (mNgnContact.getDisplayName().toUpperCase()
						.contains(stringInput.toUpperCase()))
				{
					NgnConversations ngnConversation = new NgnConversations();
					// Event type 15 marks a row found by name; number matches use 20.
					ngnConversation.eventType = 15;
					ngnConversation.searchSnippet = stringInput;
					ngnConversation.displayName = mNgnContact.getDisplayName();
					ngnConversation.contactId = mNgnContact.getId();
					ngnConversation.contactPicture = mNgnContact.getPhoto();

					KinLog.i("SmartChat::AdHocMessageFrraagment",
							" Displayname : " + ngnConversation.displayName
									+ " starts with : " + stringInput);
					if (position % 2 == 0)
					{
						ngnConversation.rowColor = R.color.converstion_list_even_bg;
					}
					else
					{
						ngnConversation.rowColor = R.color.converstion_list_odd_bg;
					}
					mAddHocMessageListAdapter.add(ngnConversation);
					position++;
				}

			}
			mAddHocMessageListAdapter.notifyDataSetChanged();
			KinLog.i("SmartChat::AdHocMessageFrraagment",
					" Exit searchForName ");
		}

		else
		{
			KinLog.d("SmartChat::AdHocMessageFrraagment",
					" return searchForName isContButtonVisible");
			searchContact.setFocusable(false);

		}

	}

	/**
	 * Lists contacts with a positive id that have a number containing the typed digits, with or
	 * without a leading plus. For input "(555) 01" the digits are "55501" and the plus form
	 * "+55501"; a number "+15550123" matches through "55501", does not start with "+55501", and so
	 * is shown with the snippet "55501".
	 */
	private void searchForNumber(String numberSearched)
	{
		KinLog.i("SmartChat::AdHocMessageFrraagment",
				"Enter searchForNumber for numberSearched >" + numberSearched
						+ "<");

		String numberDialed = replaceExtraInput(numberSearched);

		KinLog.d("SmartChat::AdHocMessageFrraagment",
				"searchForNumber for numberDialed >" + numberDialed + "<");

		final NgnObservableList<NgnContact> mNgnContactsList = NgnEngine
				.getInstance().getContactService().getObservableContacts();

		if (!isContButtonVisible)
		{
			int position = 0;
			final String numModified = "+" + numberDialed;
			// The loop runs under the observable contact list's monitor while iterating
			// mSortedList.
			synchronized (mNgnContactsList)
			{

				for (NgnContact mNgnContact : mSortedList)
				{

					int tempContactId = mNgnContact.getId();

					if (tempContactId > 0)
					{
						List<NgnPhoneNumber> phoneNumbers = mNgnContact
								.getPhoneNumbers();

						// Only the first matching number of a contact is listed
						for (NgnPhoneNumber phoneNumber : phoneNumbers)
						{

							// Only the first matching number of each contact is added; the break
							// below ends the inner loop.
							if (phoneNumber.getNumber().contains(numModified)
									|| phoneNumber.getNumber().contains(
											numberDialed))
							{
								NgnConversations ngnConversation = new NgnConversations();
								ngnConversation.eventType = 20;
								ngnConversation.contactId = tempContactId;
								ngnConversation.contactPicture = mNgnContact
										.getPhoto();

								// A number that begins with the plus form is highlighted with it,
								// otherwise with the bare digits.
								if (phoneNumber.getNumber().startsWith(
										numModified))
								{
									ngnConversation.number = phoneNumber
											.getNumber();
									KinLog.v("SmartChat::AdHocMessageFrraagment",
											"searchForNumber added 1 >"
													+ ngnConversation.number
													+ "<");
									ngnConversation.searchSnippet = numModified;
									KinLog.v("SmartChat::AdHocMessageFrraagment",
											"searchsnippet for numModified : "
													+ ngnConversation.searchSnippet);
								}
								else
								{
									ngnConversation.number = phoneNumber
											.getNumber();
									KinLog.v("SmartChat::AdHocMessageFrraagment",
											"searchForNumber added 2 >"
													+ ngnConversation.number
													+ "<");
									ngnConversation.searchSnippet = numberDialed;
									KinLog.v("SmartChat::AdHocMessageFrraagment",
											"searchsnippet for numberDialed : "
													+ ngnConversation.searchSnippet);
								}

								ngnConversation.displayName = mNgnContact
										.getDisplayNameByOrder();
								ngnConversation.contactId = tempContactId;

								if (position % 2 == 0)
								{
									ngnConversation.rowColor = R.color.converstion_list_even_bg;
								}
								else
								{
									ngnConversation.rowColor = R.color.converstion_list_odd_bg;
								}
								ngnConversation.contactPicture = mNgnContact
										.getPhoto();
								mAddHocMessageListAdapter.add(ngnConversation);
								position++;
								break;
							}

						}
					}
				}
			}

			mAddHocMessageListAdapter.notifyDataSetChanged();
			KinLog.i("SmartChat::AdHocMessageFrraagment",
					"Exit searchForNumber");
		}

	}

	/**
	 * Strips everything but digits from the input and keeps a leading plus: "+1 (555) 01" gives
	 * "+155501", "555-01" gives "55501".
	 */
	private String replaceExtraInput(String numberSearched)
	{

		String input = new String(numberSearched);
		KinLog.d("SmartChat::AdHocMessageFrraagment",
				"replaceExtraInput: numberSearched >" + input + "<");
		String temp = null;

		if (input.startsWith("+"))
		{
			temp = input.replaceAll("\\s", "")
					.replaceAll("\\D+", "");
			KinLog.d("SmartChat::AdHocMessageFrraagment",
					"replaceExtraInput: returning temp >" + temp + "<");
			temp = "+" + temp;
			KinLog.d("SmartChat::AdHocMessageFrraagment",
					"replaceExtraInput: after adding plus >" + temp + "<");
			return temp;
		}

		else
		{
			temp = input.replaceAll("\\s", "")
					.replaceAll("\\D+", "");
			KinLog.d("SmartChat::AdHocMessageFrraagment",
					"replaceExtraInput: returning temp >" + temp + "<");
			return temp;
		}
	}

	/**
	 * Makes the chosen contact a recipient: the fields are set, the contact is handed to the
	 * recipient field as the pending completion, completion turns it into a token, and the pending
	 * value is cleared so later typing completes normally. The result list is then emptied.
	 */
	public void setNumberForTofield(String name, String number, int contactId)
	{
		KinLog.d("SmartChat::AdHocMessageFrraagment",
				"Enter setNumberForTofield with name : " + name
						+ " & number : " + number);

		sendToName = name;
		sendToNumber = number;
		sendTocontactId = contactId;

		AdHocContact contact = new AdHocContact(sendToName, sendToNumber,
				sendTocontactId);

		searchContact.setSearchedContact(contact);
		searchContact.performCompletion();
		searchContact.setSearchedContact(null);

		mAddHocMessageListAdapter.clear();

	}

	/**
	 * Registers the SIP receiver for registration changed events.
	 */
	private void registerForSipEvents()
	{
		KinLog.i("SmartChat::AdHocMessageFrraagment",
				"registerForSipEvents()");

		IntentFilter intentFilter = new IntentFilter();

		// Same action string that mSipReceiver compares against.
		intentFilter.addAction("SmartChat:NgnRegistrationEventArgs.ACTION_REGISTRATION_CHANGED");

		registerReceiver(mSipReceiver, intentFilter);
		mSipReceiverRegistered = true;

	}

	/**
	 * The Wi-Fi hint is used only when registered with isRegResWithWiFiSms and IP calling is off;
	 * every other case gets the SMS hint.
	 */
	private void setTextHintEllo()
	{

		KinLog.d("SmartChat::AdHocMessageFrraagment",
				"setTextHintEllo() "
						+ FeaturesUtil.isIPCallingEnabled());
		if (RegistrationRulesUtil.FeatureTagTypeForRegRes.isRegResWithWiFiSms
				&& NgnSipService.isAppRegistered
				&& !FeaturesUtil.isIPCallingEnabled())
		{
			KinLog.d("SmartChat::AdHocMessageFrraagment",
					"setTextHintEllo() set hint text_message_hint_wifi");

			typeTextMsg.setHint(R.string.text_message_hint_wifi);

		}
		else
		{
			KinLog.d("SmartChat::AdHocMessageFrraagment",
					"setTextHintEllo() set hint text_message_hint");
			typeTextMsg.setHint(R.string.text_sms_hint);

		}

	}
	
	/**
	 * Sets the transition text based on group messaging
	 */
	private void setTransitionText() {
		KinLog.d("SmartChat::AdHocMessageFrraagment", "setTransitionText()");
		// Multimedia hint and label when there is an attachment, or when group messaging is on and
		// there are at least two recipients; otherwise the registration-dependent SMS hint.
		// Example: group messaging on, two recipients, no attachment gives the multimedia label.
		boolean isGroupMessaging = NgnEngine.getInstance()
				.getConfigurationService()
				.getBoolean("MMS_GROUP_MMS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", true);
		
		KinLog.d("SmartChat::AdHocMessageFrraagment", "isGroupMessaging : " + isGroupMessaging
				+ " hasAttachment : " + hasAttachment + " searchContact.getRecipientsCount() : " + searchContact.getRecipientsCount());
		if (isGroupMessaging && (hasAttachment || searchContact.getRecipientsCount() > 1 )) {
			typeTextMsg.setHint(R.string.text_mms_hint);
			transitionText.setText(R.string.transition_text_mms); 
		} else if (hasAttachment){
			// Reached with group messaging off; an attachment still means a multimedia message.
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
		// Sends to one recipient. A missing data connection with an attachment only warns; the
		// send is still attempted. An invalid number or recipient marks the recipient invalid and
		// shows the dialog instead of sending.
		KinLog.d("SmartChat::AdHocMessageFrraagment", "Enter sendMessage for number : " + number + " message ; " + message);
		
        /*
         * Warn when an attachment is to be sent while mobile data is off
         */
        if (hasAttachment && (!NgnNetworkService.isDataConnected())) {
            KinLog.d("SmartChat::AdHocMessageFrraagment", "Mobile data is off");
            Toast.makeText(this, getString(R.string.toast_no_mobile_data), Toast.LENGTH_LONG).show();
        }                     
		
		// Utils.isValidNumber checks the number passed in, normally sendToNumber.
		if (Utils.isValidNumber(number) && isValidRecipient) {
			if (hasAttachment) {
				sendMms(number);				
			} else {
				sendSMS(number, message);
			}
			// The send paths finish the screen once the message is handed over. When sendSMS
			// rejected an over-long number or sendMms returned for lack of cellular service, the
			// composer keeps the text and attachment.
			if (isFinishing()) {
				clearMessageComposer();
			}
			KinLog.i("SmartChat::AdHocMessageFrraagment", " Message is sent, close Activity");
		} else {
			KinLog.d("SmartChat::AdHocMessageFrraagment", "Invalid recipient found while sending the message");
			isValidRecipient = false;
			displayInvalidRecipientDialog();
		}		
	}	
	
	/**
	 * Empties both editors before hiding the attachment view, so hideAttachmentView has no text to
	 * move back, then releases the attachment.
	 */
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
	
	/**
	 * Numbers over 20 characters are refused with a toast and the screen stays. Otherwise, on
	 * KitKat and later when this app is not the default SMS app, the default app is asked to send;
	 * else the message is sent here and the conversation screen opened. The screen then finishes
	 * in both cases.
	 */
	private void sendSMS(String number, String message) {
		KinLog.i("SmartChat::AdHocMessageFrraagment", "Enter sendSMS");
		int capcity = 20;
		// Always true, so the flag passed below depends only on Wi-Fi SMS being enabled and the
		// app being registered.
		final boolean canSendViaSip = true;
		if(number.length() > capcity){
			Toast.makeText(this, getResources().getString(R.string.str_max_digit_crossed), Toast.LENGTH_LONG).show();
		} else {
			if (UIUtils.hasKitKat() && !UIUtils.isDefaultSmsApp()) {
				sendMsgAsIntent(number, message);
			} else {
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
				// The thread id for this single recipient is looked up or created so the
				// conversation screen opens on that thread.
				int threadId = IxvoliaMessagingUtil.getOrCreateThreadId(NgnApplication.getContext(), recipients);
				conversationdetail.threadId = threadId;
				showConversationDetailScreen(conversationdetail);
			}
			
			// Close the AdHoc screen once the message is handed over.
			finish();
		}
	}
	
	
	@SuppressLint("NewApi")
	private void sendMsgAsIntent(String number, String message) {
		KinLog.i("SmartChat::AdHocMessageFrraagment", "Enter sendMsgAsIntent");
		String smsTo = "smsto:" + number;
		String defaultSmsPackageName = Telephony.Sms.getDefaultSmsPackage(NgnApplication.getContext());
		Uri uri = Uri.parse(smsTo);
		Intent sendIntent = new Intent("android.intent.action.SENDTO", uri);
		sendIntent.putExtra("sms_body", message);
		
		// The intent is aimed at the default SMS package when it is known; otherwise any app that
		// handles SENDTO may receive it.
		if (defaultSmsPackageName != null) {
		    sendIntent.setPackage(defaultSmsPackageName);
		}
		startActivity(sendIntent);
		KinLog.i("SmartChat::AdHocMessageFrraagment", "Exit sendMsgAsIntent");
	}
	
	/**
	 * Sends the MMS through MMSLibWrapper as this app. The text is the two editors joined, one of
	 * which is normally empty. The image is the compressed copy when one was written, otherwise
	 * the model's bitmap.
	 */
	private void sendMMSAsDefaultApp(String number) {
		KinLog.d("SmartChat::AdHocMessageFrraagment", "sendMMSAsDefaultApp");
		String messageText = new StringBuilder(typeTextMsg.getText().toString())
				.append(typeTextMsgAttach.getText().toString()).toString();
        Bitmap image;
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
	     // The analytics event is counted only while registered.
	     if(NgnSipService.isAppRegistered) {
	     int connNetType = NgnNetworkService.getNetworkTypeConnect();
         KinLog.i("SmartChat::AdHocMessageFrraagment", "connNetType " + connNetType);
         AnalyticsUtil.onMMSEvent(AnalyticsUtil.EventType.MO, connNetType);
	     }
	}
	
	/**
	 * Sends a single-recipient MMS. Without cellular service it returns before finish(), so the
	 * composer keeps its content. On KitKat and later, if this is not the default SMS app, the
	 * attachment is handed to another app through a send intent and isMessageSent makes onResume
	 * open the conversation afterwards.
	 */
	private void sendMms(String number) {
		KinLog.d("SmartChat::AdHocMessageFrraagment", "Enter sendMms for number : " + number);
		
        if (!KinetoPhoneStateListener.isCellularServiceAvailable) {
            KinLog.i("SmartChat::AdHocMessageFrraagment", "isCellularServiceAvailable unable to send mms: " + KinetoPhoneStateListener.isCellularServiceAvailable);
            return;
        }		
		// Converts the stored content type to the numeric attachment type the switch uses.
		int attachType = AttachmentInfo.getAttachmentType(mAttachmentInfo.mAttachmentType);
		if (mAttachmentInfo != null) {
			switch (attachType) {
			// Supported attachment types
			case 1:
			// Types 1 to 4 share the same send path.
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
						
						// Devices flagged by NgnApplication use their own send action; others use
						// ACTION_SEND.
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
					    // An empty body is replaced by a single space so the extra always holds
					    // text.
					    if(!messageText.isEmpty()) {
					            sendIntent.putExtra("sms_body", messageText);
					        }
					        else {
					            sendIntent.putExtra("sms_body", " ");    
					        }
					    
						sendIntent.putExtra("address", number);
						// The exit_on_sent extra goes to the receiving app; when the user comes
						// back, onResume handles isMessageSent.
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
			finish();
		}
	}
	
	
	/**
	 * Opens the single-recipient conversation screen with name, number, contact id and thread id
	 * extras; a missing activity is only logged.
	 */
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
		// Back below KitKat with the emoji keyboard open only resets the emoji state and icon and
		// consumes the key, so the discard logic in onBackPressed does not run for that press.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			KinLog.i("SmartChat::AdHocMessageFrraagment", "onKeyDown: KEYCODE_BACK");
			// Any back press that reaches the activity marks the soft keyboard as hidden.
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
		// Back goes through the same discard check as the discard button instead of closing
		// directly.
		KinLog.i("SmartChat::AdHocMessageFrraagment", "Enter onBackPressed");
		handleDiscardEvent();
	}	
	
	/**
	 * Switches the editor the emoji and focus code act on; the version check only logs.
	 */
	private void changeETRef(EditTextBackEvent et) {
		editText = et;
		if (UIUtils.hasKitKat()) {
			KinLog.i("SmartChat::AdHocMessageFrraagment", " KitKat device Adhoc 2");
		}
	}


	/**
	 * With enable, makes the view focusable, requests focus, opens the input method only if focus
	 * was granted, and moves the cursor to the end; the cast requires the view to be an
	 * EditTextBackEvent or a ContactsBubbleEditText. Without enable, the view stops being
	 * focusable and the input method is hidden from the focused window.
	 */
	private void updateViewFocus(View view, boolean enable) {
		final InputMethodManager manager = (InputMethodManager) getSystemService  ( Context.INPUT_METHOD_SERVICE );
		if(enable) {
		    view.setFocusable(enable);
			view.setFocusableInTouchMode(enable);
			if (view.requestFocus()) {
				KinLog.d("SmartChat::AdHocMessageFrraagment", "Enter updateViewFocus requestFocus success");
				manager.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
			}
			if(view instanceof EditTextBackEvent){
                ((EditTextBackEvent) view).setSelection(((EditTextBackEvent) view).getText().toString().length());
            }else{
                ((ContactsBubbleEditText) view).setSelection(((ContactsBubbleEditText) view).getText().toString().length());
            }
			
		} else {
			view.setFocusable((enable));
			view.setFocusableInTouchMode(enable);
			// Hiding is attempted only when an input method subtype is active and some view has
			// focus, since the window token comes from the focused view.
			if (manager != null && manager.getCurrentInputMethodSubtype() != null
                    && getCurrentFocus() != null) {
				KinLog.d("SmartChat::AdHocMessageFrraagment", "updateViewFocus hide soft input");
				manager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
            }
		}		
	}
	
	/**
	 * Returns the recipient number of a contact. With several numbers the loop overwrites its
	 * result, so the last number before any null entry wins, formatted then normalized; with one
	 * number the stored number is returned unchanged. An empty list fails at get(0).
	 */
	private static String getNumberFrom(NgnContact ngnContact) {
		KinLog.i("SmartChat::AdHocMessageFrraagment", " Enter getNumberFrom");
		String contactNum = null;
		final List<NgnPhoneNumber> phoneNumbers = ngnContact.getPhoneNumbers();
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
			editText.postDelayed(new Runnable() {
				@Override
				public void run() {
					// The flag says the emoji keyboard is up but the helper says it is not: the
					// state is cleared, and switchKeyboardAction, finding the emoji keyboard
					// hidden, opens it again and sets the flag back.
					if (!UIUtils.hasKitKat() && isEmojiVisible
							&& !helper.isEmojiKeyboardVisible()) {
						KinLog.i("SmartChat::AdHocMessageFrraagment", "onWindowFocusChanged : isEmojiVisible true");
						helper.hideEmojiKeyboard();
						isEmojiVisible = false;
						switchKeyboardAction();
					} else if (!isEmojiVisible) {
						KinLog.i("SmartChat::AdHocMessageFrraagment", "onWindowFocusChanged : isEmojiKeyboardVisible false");
					}

					// Skipped while the recipient is invalid, so the invalid-recipient dialog
					// keeps focus.
					if(isValidRecipient) {
						// Re-focus the attachment text field with a simulated tap
						if (hasAttachment) {
							editText.requestFocus();
							// Down and up events at (0, 0) in the editor's coordinates act as a
							// tap, which also runs the editor's touch listener.
							editText.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, 0, 0));
					        editText.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0));
						}
						// The cursor goes to the end of the active editor and both selection tags
						// are cleared.
						int position = editText.length();
						Editable eText = editText.getText();
						Selection.setSelection(eText, position);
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

    /**
     * Attaches the content of a shared intent. Images are accepted at any size, since oversized
     * images are compressed later; audio and video above the configured maximum MMS file size, and
     * any other MIME type, are refused with a toast. A null type keeps code 6, which
     * displayAttachmentView does not handle, so only the text is taken.
     */
    public void handleSendIntent(Intent intent) {
        KinLog.i("SmartChat::AdHocMessageFrraagment", "handleSendIntent");

        String type = intent.getType();
        String messageText = intent.getStringExtra("sms_body");
        String number = intent.getStringExtra("address");
        String subject = intent.getStringExtra("subject");
        Uri imageUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        // The size is read before the type is known; it matters only for audio and video.
        long fileSize = UIUtils.getFileSize(getContentResolver(), imageUri, false);
        int mmsMaxFileSize = NgnEngine.getInstance().getConfigurationService()
                .getInt("MMS_MAX_FILE_SIZE_CONFIG_SETTINGS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry",
                        NgnConfigurationEntry.DEFAULT_MMS_MAX_FILE_SIZE_CONFIG_SETTINGS);
        KinLog.i("SmartChat::AdHocMessageFrraagment", "type : " + type + " messageText : " + messageText
                + " number : "
                + number + " subject : " + subject + " imageUri : "
                + imageUri + " fileSize : " + fileSize + " mmsMaxFileSize: " + mmsMaxFileSize);

        int imageType = 6;

        if (type != null) {
            if (type.startsWith("image/")) {
                imageType = 1;
            } else if (type.startsWith("audio/")) {
                if (fileSize > mmsMaxFileSize) {
                    Toast.makeText(this, R.string.toast_file_not_supported, Toast.LENGTH_SHORT)
                            .show();
                    return;
                }
                imageType = 3;
            } else if (type.startsWith("video/")) {
                if (fileSize > mmsMaxFileSize) {
                    Toast.makeText(this, R.string.toast_file_not_supported, Toast.LENGTH_SHORT)
                            .show();
                    return;
                }
                imageType = 2;
            } else {
                Toast.makeText(this, R.string.toast_file_not_supported, Toast.LENGTH_SHORT).show();
                return;
            }
        }

        displayAttachmentView(imageUri, imageType);
        // Shared text goes into the attachment editor and the plain editor is cleared, matching
        // the attachment layout.
        if(messageText != null && typeTextMsgAttach != null)
        {
            typeTextMsgAttach.setText(messageText);
            typeTextMsg.setText("");
        }
    }

    public void showProgressDialog() {
        KinLog.i("SmartChat::AdHocMessageFrraagment", "showProgressDialog()");
        // The dialog cannot be cancelled by the user and dims the screen behind it;
        // DISMISS_PROGRESS_DIALOG closes it.
        if (progressDialog != null) {
            progressDialog.setCancelable(false);
            progressDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            progressDialog.show();
        } else {
            KinLog.w("SmartChat::AdHocMessageFrraagment", "progressDialog == null : cannot show progress dialog");
        }
    }

    /**
     * Same effect as changeETRef; the version check result is not used.
     */
    private void changeETReference(EditTextBackEvent et) {
        editText = et;
        UIUtils.hasKitKat();
    }

    /*
     * Displays the Max Emoji Limit in Composer When User tries to enter more
     * Emoji
     */
    public void emojiRestrict(final CharSequence text, EditTextBackEvent et) {
        // countTextAndEmoji returns a list whose first entry is the emoji count and whose second
        // is the text count.
        int countEmoji = EmoticonsParser.getInstance().countTextAndEmoji(text.toString()).get(0);
        int emoticonsLimit = Engine.getInstance().getConfigurationService()
                .getInt("GENERAL_EMOTICONS_LIMIT_PER_MESSAGE.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", 50);

        Editable editable = et.getText();

        // maxEmojiLen records the length while the count is within the limit. An overflow
        // truncates back to that recorded length, the last one within the limit.
        if (countEmoji <= emoticonsLimit) {
            maxEmojiLen = editable.toString().length();
        }
        else if (countEmoji > emoticonsLimit) {
            int selEndIndex = Selection.getSelectionEnd(editable);
            String fullEmojiStr = editable.toString();
            // Example with a limit of 50: after the 50th emoji the text is 100 characters and
            // maxEmojiLen is 100; adding a 51st makes it 102, and the text is cut back to its
            // first 100 characters. Because a prefix is kept, an emoji inserted mid-text drops the
            // end of the text rather than the insertion.
            String newStr = fullEmojiStr.substring(0, maxEmojiLen);
            // setText fires the watcher again; the shorter text is within the limit, so
            // maxEmojiLen is set to its length on that nested call.
            et.setText(newStr);
            editable = et.getText();

            int newLen = editable.toString().length();

            // The old cursor position is clamped to the new length before it is restored.
            if (selEndIndex > newLen) {
                selEndIndex = editable.toString().length();
            }
            Selection.setSelection(editable, selEndIndex);

            Toast.makeText(
                    SmartChatApplication.getContext(),
                    SmartChatApplication.getContext().getString(
                            R.string.max_emoticons_in_message_reached, emoticonsLimit),
                    Toast.LENGTH_SHORT).show();
        }
    }

    /*
     * Displays the Max Text Limit in Composer When User tries to enter more
     * Text
     */
    public void restrictText(Editable text, EditTextBackEvent typeTextMsg) {
        // The text count is the second entry of countTextAndEmoji's result.
        int countText = EmoticonsParser.getInstance().countTextAndEmoji(text.toString()).get(1);
        int textLimit = 0;
        // The configured limit applies in both cases; only the fallback differs, 512 when
        // isMMTelOnlyFeatureEnabled holds and 10000 otherwise.
        if (FeaturesUtil.isMMTelOnlyFeatureEnabled()) {
            textLimit = Engine.getInstance().getConfigurationService()
                    .getInt("GENERAL_TEXT_LIMIT_PER_MESSAGE.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", 512);
        } else {
            textLimit = Engine.getInstance().getConfigurationService()
                    .getInt("GENERAL_TEXT_LIMIT_PER_MESSAGE.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", 10000);
        }

        Editable editable = typeTextMsg.getText();

        // This uses the same rule as emojiRestrict: maxTextLen is recorded while the count is
        // within the limit, and an overflow cuts back to that length.
        if (countText <= textLimit) {
            maxTextLen = editable.toString().length();
        }
        else if (countText > textLimit) {
            int selEndIndex = Selection.getSelectionEnd(editable);
            String fullTextStr = editable.toString();
            // Example with a limit of 512: at 512 counted characters maxTextLen holds that length;
            // a paste that pushes the count to 530 cuts the text back to the recorded length, and
            // the nested watcher call then records the new length.
            String newStr = fullTextStr.substring(0, maxTextLen);
            typeTextMsg.setText(newStr);
            editable = typeTextMsg.getText();

            int newLen = editable.toString().length();

            if (selEndIndex > newLen) {
                selEndIndex = editable.toString().length();
            }
            Selection.setSelection(editable, selEndIndex);

            Toast.makeText(
                    SmartChatApplication.getContext(),
                    SmartChatApplication.getContext().getString(
                            R.string.max_text_char_in_message_reached, textLimit),
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The share button is disabled only when isRegResWithMmtell is false, pullback is enabled and
     * an attachment is already present; every other combination enables it.
     */
    private void updateShareButton() {
        KinLog.d("SmartChat::AdHocMessageFrraagment", "updateShareButton()");
        if (shareButton != null) {
            if (!RegistrationRulesUtil.FeatureTagTypeForRegRes.isRegResWithMmtell
                    && RegistrationRulesUtil.isPullbackEnabled()) {
                if (!RegistrationRulesUtil.FeatureTagTypeForRegRes.isRegResWithMmtell
                        && hasAttachment) {
                    KinLog.d("SmartChat::AdHocMessageFrraagment",
                            "setAttachmentButtonState: shareButton set to false because hasAttachment = "
                                    + hasAttachment);
                    shareButton.setEnabled(false);
                } else {
                    KinLog.d("SmartChat::AdHocMessageFrraagment", "setAttachmentButtonState: ");
                    shareButton.setEnabled(true);
                }
            } else {
                shareButton.setEnabled(true);
            }
        }
    }

    /*
     * Save the Instance State.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Only the camera output URI is saved; onCreate restores it through
        // restoreCameraPictureUri.
        super.onSaveInstanceState(outState);
        if (mCameraImageUri != null) {
            KinLog.d("SmartChat::AdHocMessageFrraagment", "mCameraImageUri != null");
            outState.putParcelable("cameraPictureUri", mCameraImageUri);
        }
    }

    /**
     * Called as a token is added. The first token fills the recipient fields and later tokens
     * leave them. The multimedia toast appears when group messaging is on and the count reaches
     * exactly 2, once per isMMSToastAlreadyShown cycle.
     */
    @Override
    public void onTokenAdded(Object token) {
        KinLog.d("SmartChat::AdHocMessageFrraagment", "onTokenAdded number of recipients: "
                + searchContact.getObjects().size());
        if (searchContact.getObjects().size() == 1) {
            sendToName = ((AdHocContact) token).getContactName();
            sendToNumber = ((AdHocContact) token).getContactNumber();
            sendTocontactId = ((AdHocContact) token).getContactId();
            KinLog.d("SmartChat::AdHocMessageFrraagment", "onTokenAdded sendToName: " + sendToName
                    + " sendToNumber: " + sendToNumber
                    + " sendTocontactId: " + sendTocontactId);
        }
        boolean isGroupMessaging = NgnEngine.getInstance().getConfigurationService().getBoolean(
                        "MMS_GROUP_MMS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", true);
        KinLog.d("SmartChat::AdHocMessageFrraagment",
                "isGroupMessaging : " + isGroupMessaging + " hasAttachment : " + hasAttachment
                        + " searchContact.getRecipientsCount() : "
                        + searchContact.getRecipientsCount());
        // With the count equal to 2 the "more than one recipient" test is already true, so
        // hasAttachment does not change the outcome here.
        if (isGroupMessaging && (hasAttachment || searchContact.getRecipientsCount() > 1)
                && searchContact.getRecipientsCount() == 2 && !isMMSToastAlreadyShown) {
            Toast.makeText(NgnApplication.getContext(), R.string.toast_converting_to_mm_message,
                    Toast.LENGTH_SHORT).show();
            isMMSToastAlreadyShown = true;
        }
        setTransitionText();
    }

    /**
     * Called after a token is removed; clears the toast flag when there is no attachment and
     * copies the first remaining token into the recipient fields.
     */
    @Override
    public void onTokenRemoved(Object token) {
        KinLog.d("SmartChat::AdHocMessageFrraagment", "onTokenRemoved number of recipients: "
                + searchContact.getObjects().size());
        if (!hasAttachment) {
            isMMSToastAlreadyShown = false;
        }
        // The fields take the values of the first remaining recipient. With none left they are
        // reset, with 0 as the empty contact id.
        if (!searchContact.getObjects().isEmpty()) {
            AdHocContact contact = (AdHocContact) searchContact.getObjects().get(0);
            sendToName = contact.getContactName();
            sendToNumber = contact.getContactNumber();
            sendTocontactId = contact.getContactId();
            KinLog.d("SmartChat::AdHocMessageFrraagment", "onTokenRemoved sendToName: " + sendToName
                    + " sendToNumber: " + sendToNumber
                    + " sendTocontactId: " + sendTocontactId);
        }
        else
        {
            sendToName      = null;
            sendToNumber    = null;
            sendTocontactId = 0;
        }
        setTransitionText();
    }

    /**
     * Shows a two-item menu for a token: item 0 removes it, item 1 opens the contact editor, as an
     * insert-or-edit for a number without a contact or as the contact's page when it has an id.
     * The transition text is refreshed when the menu opens, before any removal.
     */
    @Override
    public void onTokenToBeRemoved(final Object token) {
        final String[] menuItem = getResources().getStringArray(
                R.array.adhoc_message_contact);
        // The menu icons are decoded from resources each time the menu opens.
        final Bitmap mIcons[] = {
                BitmapFactory.decodeResource(getResources(), R.drawable.ic_menu_delete),
                BitmapFactory.decodeResource(getResources(), R.drawable.ic_menu_contact) };
        MenuItemListAdapter mMenuItemListAdapter = new MenuItemListAdapter(this, menuItem, mIcons);
        AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                switch (position) {
                    case 0:
                        searchContact.removeObject(token);

                        dialog.dismiss();
                        break;
                    case 1:
                        if (token != null) {
                            AdHocContact contact = (AdHocContact) token;
                            // Local variables shadow the fields, so the recipient fields are not
                            // changed by this menu.
                            String sendToNumber = contact.getContactNumber();
                            int sendTocontactId = contact.getContactId();
                            KinLog.d("SmartChat::AdHocMessageFrraagment",
                                    "ACTION_INSERT_OR_EDIT numberDialed : "
                                            + sendToNumber + " toString : "
                                            + sendToNumber);
                            KinLog.d("SmartChat::AdHocMessageFrraagment",
                                    "ACTION_INSERT_OR_EDIT sendTocontactId:" + sendTocontactId);
                            // Contact id 0 or below: offer to create or edit a contact with this
                            // number prefilled.
                            if (sendTocontactId <= 0) {
                                Intent intent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
                                intent.setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);
                                intent.putExtra(ContactsContract.Intents.Insert.PHONE, sendToNumber);
                                startActivity(intent);
                            } else {
                                try {
                                    Uri contactUri = ContentUris.withAppendedId(
                                            ContactsContract.Contacts.CONTENT_URI, sendTocontactId);
                                    Intent intentAddContact = new Intent(Intent.ACTION_VIEW,
                                            contactUri);
                                    startActivity(intentAddContact);
                                } catch (ActivityNotFoundException e) {
                                    KinLog.e("SmartChat::AdHocMessageFrraagment",
                                            "showAddContactActivity: " + e.toString());
                                }
                            }
                            dialog.dismiss();

                        }
                        dialog.dismiss();
                        break;
                    default:
                        break;
                }
            }
        };
        dialog = (AlertDialog) DialogFactory.dialogWithTitleAndList(this, mMenuItemListAdapter, listener, null);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.show();
        setTransitionText();
    }

    /**
     * sendGroupMms() - It is used to send group mms
     * based on attachments and number of members
     */
    public void sendGroupMms() {
        // Sends one message to all tokens through MessageSender. The numbers are read from the
        // tokens, converted to E.164 and added to memberList; the image is the compressed copy or
        // the model bitmap. After sending, the composer is cleared, the group conversation screen
        // opened and this screen finished.
        KinLog.d("SmartChat::AdHocMessageFrraagment", "sendGroupMms");

        List<Object> contactObjs = searchContact.getObjects();

        // Only a warning; sending continues.
        if (hasAttachment
                && !NgnNetworkService.isDataConnected()) {
            KinLog.d("SmartChat::AdHocMessageFrraagment", "Mobile data is off");
            Toast.makeText(this, getString(R.string.toast_no_mobile_data),
                    Toast.LENGTH_LONG).show();
        }
        KinLog.d("SmartChat::AdHocMessageFrraagment", "contactObjs.size() : " + contactObjs.size());

        Iterator<Object> it = contactObjs.iterator();

        recipientList.clear();
        while (it.hasNext()) {
            AdHocContact contactObj = (AdHocContact) it.next();
            recipientList.add(contactObj.getContactNumber());

        }
        KinLog.i("SmartChat::AdHocMessageFrraagment", "recipientList.size : " + recipientList.size());

        String[] recipients = new String[recipientList.size()];
        String[] recepientList = recipientList.toArray(recipients);

        // Plain text followed by attachment-editor text; normally one of them is empty.
        String messageText = typeTextMsg.getText().toString() + typeTextMsgAttach.getText().toString();
        KinLog.d("SmartChat::AdHocMessageFrraagment", "messageText : " + messageText);
        Bitmap image = null;
        if (hasAttachment && mAttachmentInfo != null) {
            if (mAttachmentInfo.mAttachmentImagePath == null) {
                KinLog.d("SmartChat::AdHocMessageFrraagment", "mAttachmentInfo.mAttachmentImagePath is null: ");
                image = mAttachmentInfo.mAttachmentModel.getAttachmentBitmap();
            } else {
                KinLog.d("SmartChat::AdHocMessageFrraagment", "mAttachmentInfo.mAttachmentImagePath : "
                        + mAttachmentInfo.mAttachmentImagePath);
                image = Utils.getBitmapFromFile(SmartChatApplication.getContext(),
                        mAttachmentInfo.mAttachmentImagePath);
            }
            KinLog.d("SmartChat::AdHocMessageFrraagment", "image : " + image);
        }

        // Because && binds before ||, the send goes ahead if group messaging is off and there is
        // no image, or else if cellular service is available. Example: group messaging on, text
        // only, no cellular service: both parts fail, nothing is sent and the composer keeps its
        // content.
        boolean isGroupMessaging = NgnEngine.getInstance().getConfigurationService()
                .getBoolean("MMS_GROUP_MMS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", true);

        // Send only for a plain message without group messaging, or when
        // cellular service is available
        if (!isGroupMessaging && image == null
                || KinetoPhoneStateListener.isCellularServiceAvailable) {
            ArrayList<String> recepientsInE164Format = new ArrayList<String>();
            for (String recipient : recipientList) {
                KinLog.d("SmartChat::AdHocMessageFrraagment", "recipient : " + recipient);
                memberList.add(new NgnPhoneNumber(recipient));
                // getE164Number gives each number in international form.
                recepientsInE164Format.add((new NgnPhoneNumber(recipient)).getE164Number());
            }

            String[] recipientsFmt = new String[recepientsInE164Format.size()];
            recepientList = recepientsInE164Format.toArray(recipientsFmt);

            KinLog.d("SmartChat::AdHocMessageFrraagment", "recepientList.length : " + recepientList.length);
            MessageSender.getInstance().sendMessage(this, image, recepientList, null, messageText);
            // Cleared before finishing so the attachment view and flags are reset.
            clearMessageComposer();
            showGroupConversationDetailFragment();
            finish();

        }
        else
        {
            KinLog.i("SmartChat::AdHocMessageFrraagment", "isCellularServiceAvailable unable to send mms: "
                    + KinetoPhoneStateListener.isCellularServiceAvailable);
        }
    }

    /**
     * Opens the group conversation screen with groupId, the members in send order and a thread id
     * derived from the same member set.
     */
    private void showGroupConversationDetailFragment() {
        KinLog.d("SmartChat::AdHocMessageFrraagment", "showGroupConversationDetailFragment");
        ArrayList<NgnPhoneNumber> memList = new ArrayList<NgnPhoneNumber>(memberList);
        try {
            Intent intentGroupConverstaionDetail = new Intent(this, GroupConversationDetailFragment.class);
                intentGroupConverstaionDetail.putExtra("group_id", groupId);
                intentGroupConverstaionDetail.putExtra("member_list", memList);
                int threadId = IxvoliaMessagingUtil.getOrCreateThreadId(NgnApplication.getContext(), memberList);
                intentGroupConverstaionDetail.putExtra("thread_id", threadId);
            startActivity(intentGroupConverstaionDetail);
        } catch (ActivityNotFoundException e) {
            KinLog.e("SmartChat::AdHocMessageFrraagment",
                    "showGroupConversationDetailFragment: " + e.toString());
        }

    }

    /** onMaximumRecipientLimitReached() - Disable/Enable add recipient button
     *  based on recipientCount
     *
     */
    @Override
    public void onMaximumRecipientLimitReached(int recipientCount) {
        // Disables the add-recipient button when the count equals the configured maximum and
        // re-enables it when the count is one below; other counts leave it as it is. Example with
        // a maximum of 10: reaching 10 greys it out, dropping to 9 enables it.
        KinLog.d("SmartChat::AdHocMessageFrraagment",
                "onMaximumRecipientLimitReached recipientCount: "
                        + recipientCount);
        int maxGroupUsers = NgnEngine.getInstance().getConfigurationService()
                .getInt("ACTIVATION_MAX_GROUP_RECIPIENTS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", NgnConfigurationEntry.DEFAULT_ACTIVATION_MAX_GROUP_RECIPIENTS);
        KinLog.i("SmartChat::AdHocMessageFrraagment", "MaxGroupUsers : " + maxGroupUsers);
        if (recipientCount == maxGroupUsers) {
            addRecipient.setClickable(false);
            addRecipient.setAlpha(0.5f);
        }
        if (recipientCount == (maxGroupUsers - 1)) {
            addRecipient.setClickable(true);
            addRecipient.setAlpha(1.0f);
        }
    }

    /**
     * Warns when the token is already a recipient; it does not remove or block it.
     */
    @Override
    public void handleDuplicateRecipient(Object token) {
        if (searchContact.getObjects().contains(token)) {
            Toast.makeText(this, getString(R.string.str_duplicate_recipient), Toast.LENGTH_LONG)
                    .show();
        }

    }

    /**
     * Records the field's verdict and shows the dialog, which itself appears only for an invalid
     * recipient while showInvalidRecipientDialog allows it.
     */
    @Override
    public void handleInvalidRecipient(boolean isValidRecipient) {
        this.isValidRecipient = isValidRecipient;
        displayInvalidRecipientDialog();
    }

    /**
     * Builds the invalid-recipient dialog only when alertDialog is null and shows it only if it is
     * not already on screen. Its OK button cancels it, re-enables and focuses the recipient field,
     * and sets alertDialog to null so the next call builds a fresh one.
     */
    private void displayInvalidRecipientDialog() {

        KinLog.d("SmartChat::AdHocMessageFrraagment", "Enter displayInvalidRecipientDialog");

        if (!isValidRecipient && showInvalidRecipientDialog) {
            if (alertDialog == null) {
                KinLog.d("SmartChat::AdHocMessageFrraagment", "Creating alert dialog.");
                LayoutInflater inflater = (LayoutInflater) this
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View layout = inflater.inflate(R.layout.common_alert_dialog_single_but, null);

                TextView text = (TextView) layout.findViewById(R.id.body_text);
                text.setText(R.string.str_error_msg);
                Button okButton = (Button) layout.findViewById(R.id.default_ok);

                builder = new AlertDialog.Builder(this);
                builder.setView(layout);
                alertDialog = builder.create();

                okButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        alertDialog.cancel();
                        searchContact.setEnabled(true);
                        searchContact.requestFocus();
                        alertDialog = null;
                    }
                });
            }

            KinLog.d("SmartChat::AdHocMessageFrraagment", "alert dialog isShowing: " + alertDialog.isShowing());
            if (!alertDialog.isShowing()) {
                KinLog.d("SmartChat::AdHocMessageFrraagment", "Displaying alert dialog as it is not shown.");
                alertDialog.show();
            }
        }
        else
        {
            KinLog.d("SmartChat::AdHocMessageFrraagment", "Not displaying alert dialog.");
        }
    }
	/**
	 * Finishes at once when both editors are empty and there is no attachment; otherwise asks
	 * before discarding, and OK finishes.
	 */
	private void handleDiscardEvent() {
		KinLog.d("SmartChat::AdHocMessageFrraagment", "Enter showDiscardDialog..");

		String str = typeTextMsg.getText().toString() + typeTextMsgAttach.getText().toString();
		if ((str == null || str.isEmpty()) && hasAttachment == false){

			finish();
		} else {
			View.OnClickListener okBtnListner = new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					dialog.dismiss();
					finish();
				}
			};
			View.OnClickListener cancelBtnListner = new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					dialog.dismiss();
				}
			};
			dialog = (AlertDialog) DialogFactory.dialogWithTwoButtons(this, 
					getResources().getString(R.string.str_discard_dialog_title), 
					getResources().getString(R.string.str_discard_dialog_message), 
					okBtnListner, cancelBtnListner, 0, R.string.str_discard_dialog_ok_btn, R.string.str_discard_dialog_cancel_btn);
			dialog.show();
		}
	}

	/**
	 * Bundle of source URI, destination file, image flag and model passed to CompressImageTask.
	 */
	private class ImageCompressionInfo{
		Uri mUri;
		File mFile;
		boolean mIsImage;
		ImageAttachmentModel mModel;
		public ImageCompressionInfo(Uri attachmentUri, File filePath, boolean isImageAttch, ImageAttachmentModel model){
			mUri = attachmentUri;
			mFile = filePath;
			mIsImage = isImageAttch;
			mModel = model;
		}
	}

	/**
	 * Copies the image into the destination file through the model's copyFile on a background
	 * thread; a size exception yields false, which shows a failure toast and removes the
	 * attachment. A null source URI skips the copy and counts as success.
	 */
	private class CompressImageTask extends AsyncTask<ImageCompressionInfo, Void, Boolean>{
		@Override
		protected Boolean doInBackground(ImageCompressionInfo... params) {
			if(params[0].mUri != null){//copy the file..
				KinLog.d("SmartChat::AdHocMessageFrraagment", " doInBackground params[0].mFile = " + params[0].mFile);
				try{
					ImageAttachmentModel model = params[0].mModel;
					model.copyFile(AdHocMessageFragment.this, params[0].mUri, params[0].mFile, params[0].mIsImage);
				}catch (ExceedMessageSizeException e) {
					return false;
				}
			}
			return true;
		}
		@Override
		protected void onPreExecute() {
			KinLog.i("SmartChat::AdHocMessageFrraagment", " doInBackground onPreExecute(): ");
			// Keeps the send button disabled while compression runs; onPostExecute clears the flag
			// and refreshes the button.
			isCompressInProgress = true;
			Toast lToast = Toast.makeText(AdHocMessageFragment.this, R.string.toast_compression_inprogress, Toast.LENGTH_LONG);
			// With either keyboard up, the toast is centred on screen.
			if(isSoftKBVisible || isEmojiVisible){
				lToast.setGravity(Gravity.CENTER, 0, 0);
			}
			lToast.show();
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if(result){
				KinLog.i("SmartChat::AdHocMessageFrraagment", " Image comprssed successfully ");
				updateShareButton();

			} else {
				Toast lToast = Toast.makeText(AdHocMessageFragment.this, R.string.toast_compression_fail, Toast.LENGTH_LONG);
				if(isSoftKBVisible || isEmojiVisible){
					lToast.setGravity(Gravity.CENTER, 0, 0);
				}
				lToast.show();
				removeAttachment();
			}
			isCompressInProgress =false;
			updateSendButton();
			// The multimedia toast is shown after compression whatever the result, unless it
			// already appeared.
			if(!isMMSToastAlreadyShown){
				Toast.makeText(NgnApplication.getContext(), R.string.toast_converting_to_mm_message, Toast.LENGTH_SHORT).show();
				isMMSToastAlreadyShown = true;
			}
			super.onPostExecute(result);
		}
	}
	/**
	 * Builds the image model on a background thread, then on the main thread checks it, shows a
	 * scaled thumbnail, moves text into the attachment editor, and starts CompressImageTask when
	 * the image exceeds the configured maximum MMS size.
	 */
	private class CreateImageThumbnail extends AsyncTask<DisplayAttachmentInfo, Void, ImageAttachmentModel>{
		Uri attachUri = null;
		@Override
		protected ImageAttachmentModel doInBackground(DisplayAttachmentInfo... params) {
			KinLog.i("SmartChat::AdHocMessageFrraagment", "CreateImageThumbnail: doInBackground()");
			// Stored on the task so the long-press viewer in onPostExecute can open the same URI.
			attachUri = params[0].mAttachmentUri;
			ImageAttachmentModel imageAttachmentModel = new ImageAttachmentModel(AdHocMessageFragment.this, params[0].mAttachmentUri);
			return imageAttachmentModel;
		}

		@Override
		protected void onPreExecute() {
			KinLog.i("SmartChat::AdHocMessageFrraagment", "CreateImageThumbnail: onPreExecute() ");
			isCompressInProgress = true;
			// Paired with the DISMISS_PROGRESS_DIALOG message sent at the start of onPostExecute.
			progressDialogHandler.sendMessage(progressDialogHandler.obtainMessage(SHOW_PROGRESS_DIALOG));
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(final ImageAttachmentModel result) {
			KinLog.i("SmartChat::AdHocMessageFrraagment", "CreateImageThumbnail: onPostExecute() ");
			progressDialogHandler.sendMessage(progressDialogHandler.obtainMessage(DISMISS_PROGRESS_DIALOG));
			ImageView attachedThumbnail = (ImageView) findViewById(R.id.attached_thumbnail);
			ImageView mVideoPlayIcon = (ImageView) findViewById(R.id.video_play_icon);
			FrameLayout mAttachmentLayout = (FrameLayout) findViewById(R.id.attachment_layout);
			// Accepted only when the content type is an image type, the size is positive and a
			// bitmap was decoded; anything else shows an unsupported-file toast.
			String contentType = result.getAttachmentContentType();
			Bitmap bitmap = result.getAttachmentBitmap();
			if( (contentType != null) && (ImageAttachmentModel.isImageType(contentType)) && 
					(result.getAttachmentSize() > 0)  && (bitmap != null) ) {
				createOrReplaceAttachment(result);
				int deviceScaledWidth = UIUtils.getDeviceScaledWidth(AdHocMessageFragment.this);
				int deviceScaledHeight = UIUtils.getDeviceScaledHeight(AdHocMessageFragment.this);

				int imageWidth = bitmap.getWidth();
				int imageHeight = bitmap.getHeight();
				int targetImageWidth = imageWidth;
				int targetImageHeight = imageHeight;

				// The longer side is fitted: landscape images take the device-scaled width and
				// portrait or square ones the device-scaled height, the other side scaled in
				// proportion with integer division. Example: a 4000 x 3000 image with a scaled
				// width of 720 becomes 720 x 540; a 3000 x 4000 image with a scaled height of 1280
				// becomes 960 x 1280.
				if(imageWidth > imageHeight){
					targetImageWidth = deviceScaledWidth;
					targetImageHeight = (imageHeight * targetImageWidth / imageWidth) ;
				} else {
					targetImageHeight = deviceScaledHeight;
					targetImageWidth = (imageWidth * targetImageHeight / imageHeight) ;
				}
				KinLog.d("SmartChat::AdHocMessageFrraagment", "imageWidth : " + imageWidth + " imageHeight : " + imageHeight 
						+ " targetImageWidth : " + targetImageWidth + " targetImageHeight : " + targetImageHeight);

				FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(targetImageWidth, targetImageHeight);
				attachedThumbnail.setLayoutParams(layoutParams);
				attachedThumbnail.setImageBitmap(bitmap);
				attachedThumbnail.setBackgroundResource(R.drawable.attachment_imageview_normal);

				if(typeTextMsg!=null){
					typeTextMsg.setVisibility(View.GONE);
					if(!typeTextMsg.getText().toString().isEmpty()){
						if(typeTextMsgAttach!=null){
							typeTextMsgAttach.setText(typeTextMsg.getText());
							typeTextMsg.setText("");
						}
					}
				}
				if(typeTextMsgAttach!=null){
					typeTextMsgAttach.setVisibility(View.VISIBLE);
					// Switches the active editor to the attachment editor, as changeETRef does.
					changeETReference(typeTextMsgAttach);
				}

				if(mVideoPlayIcon!=null){
					mVideoPlayIcon.setVisibility(View.GONE);
				}
				if(mAttachmentLayout!=null){
					mAttachmentLayout.setVisibility(View.VISIBLE);
					mAttachmentLayout.setOnLongClickListener(new View.OnLongClickListener() {

						@Override
						public boolean onLongClick(View arg0) {
							Intent it = new Intent(Intent.ACTION_VIEW);
							it.setDataAndType(attachUri, result.getAttachmentContentType());
							try {
								startActivity(it);
							} catch (ActivityNotFoundException ex) {
								KinLog.e("SmartChat::AdHocMessageFrraagment", "Could not display image : " + ex.toString());
								Toast.makeText(AdHocMessageFragment.this, getText(R.string.toast_activity_not_found), Toast.LENGTH_SHORT).show();
							}
							return true;
						}
					});					
					/**
					 *  compress the image if size of the attachment is
					 *  greater than the max file size config setting
					 */
					int mmsMaxFileSize = NgnEngine.getInstance().getConfigurationService()
							.getInt("MMS_MAX_FILE_SIZE_CONFIG_SETTINGS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", 
									NgnConfigurationEntry.DEFAULT_MMS_MAX_FILE_SIZE_CONFIG_SETTINGS);
					KinLog.d("SmartChat::AdHocMessageFrraagment", "result.getAttachmentSize() : " + result.getAttachmentSize());
					// Oversized images get a destination path under the app's files directory in
					// "RCSAttachment", named by the current time in milliseconds and the MIME
					// subtype; for image/jpeg that is "<millis>.jpeg". The path is stored before
					// compression, and the send paths use it whenever it is set.
					if(result.getAttachmentSize() > mmsMaxFileSize){
						String fileExtension = contentType.substring(contentType.indexOf("/")+1, contentType.length());
						long timestamp = NgnMsrpUtil.getCurrentTimeMillis();
						KinLog.d("SmartChat::AdHocMessageFrraagment", "contentType = " + contentType + " fileExtension = " + fileExtension);
						String dir = getFilesDir().getAbsolutePath()
								+ File.separator
								+ "RCSAttachment";
						KinLog.d("SmartChat::AdHocMessageFrraagment", "getAbsolutePath = " + getFilesDir().getAbsolutePath() + " dirPath = " + dir);
						File projDir = new File(dir);
						// The directory is created on first use.
						if (!projDir.exists()) {
							projDir.mkdirs();
						} else {
							KinLog.i("SmartChat::AdHocMessageFrraagment", "directory already exists");							
						}
						String fileName = timestamp + "." + fileExtension;
						mAttachmentInfo.mAttachmentImagePath = projDir+"/"+fileName;
						KinLog.d("SmartChat::AdHocMessageFrraagment", "mAttachmentInfo.mAttachmentImagePath  : " + mAttachmentInfo.mAttachmentImagePath);

						File filePathDest =  new File (mAttachmentInfo.mAttachmentImagePath);
						ImageCompressionInfo messageInfo = new ImageCompressionInfo(attachUri, filePathDest, true, result);
						CompressImageTask asyncTask = new CompressImageTask();
						asyncTask.execute(new ImageCompressionInfo[]{messageInfo});
						// Stays true until CompressImageTask finishes, so the send button remains
						// disabled.
						isCompressInProgress = true;
					} else {
						// No compression needed: the send button can be enabled now.
						isCompressInProgress = false;
						updateSendButton();
						KinLog.i("SmartChat::AdHocMessageFrraagment","doInBackground size of the image = " + result.getAttachmentSize());
					}					
				}
			} else {
				KinLog.w("SmartChat::AdHocMessageFrraagment","The ImageAttachmentModel is null");
				Toast.makeText(AdHocMessageFragment.this, R.string.toast_file_not_supported, Toast.LENGTH_SHORT).show();
				// Clears the flag set in onPreExecute; no attachment was created, so hasAttachment
				// keeps its previous value.
				isCompressInProgress = false;
				updateSendButton();
			}
			super.onPostExecute(result);
		}
	}
	/**
	 * Recipient field watcher: every edit reschedules a search 200 ms out, and performSearch picks
	 * a name or number search for the current text. It also holds an as-you-type phone formatter
	 * for the region from NgnPhoneNumber.getCountryRegionCode, plus a reformat helper that feeds
	 * it the text's digits.
	 */
	private class SearchNumberFormattingTextWatcher implements TextWatcher{

		public static final String TAG = "SmartChat:SearchNumberFormattingTextWatcher";
		private final AsYouTypeFormatter mFormatter;
		private boolean mSelfChange = false;
		private boolean mStopFormatting;
		private Editable searchText;

		public SearchNumberFormattingTextWatcher(String countryCode) {
			KinLog.i(TAG, "SearchNumberFormattingTextWatcher called : countryCode = " + countryCode);
			// A null region code is refused with IllegalArgumentException.
			if (countryCode == null) {
				throw new IllegalArgumentException();
			}
			mFormatter = PhoneNumberUtil.getInstance().getAsYouTypeFormatter(countryCode);
		}

		public SearchNumberFormattingTextWatcher() {
			this(NgnPhoneNumber.getCountryRegionCode());
			KinLog.i(TAG, "SearchNumberFormattingTextWatcher called");
		}	

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			KinLog.i(TAG, "SearchNumberFormattingTextWatcher : beforeTextChanged >"+s);
			// When the changed range contains a separator character, stopFormatting is called; the
			// self-change and stopped states skip the check.
			if (mSelfChange || mStopFormatting) {
				KinLog.i(TAG, "SearchNumberFormattingTextWatcher : beforeTextChanged > return = " + mSelfChange + " - " + mStopFormatting);
				return;
			}
			if (count > 0 && hasSeparator(s, start, count)) {
				KinLog.i(TAG, "SearchNumberFormattingTextWatcher : beforeTextChanged > mStopFormatting");
				stopFormatting();
			}
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			KinLog.i(TAG, "SearchNumberFormattingTextWatcher : onTextChanged >"+s);
			if (mSelfChange || mStopFormatting) {
				KinLog.i(TAG, "SearchNumberFormattingTextWatcher : onTextChanged > return");
				return;
			}
			if (count > 0 && hasSeparator(s, start, count)) {
				KinLog.i(TAG, "SearchNumberFormattingTextWatcher : onTextChanged > mStopFormatting");
				stopFormatting();
			}
		}

		/**
		 * synchronized on the watcher, so searchText and the rescheduling are updated together.
		 */
		@Override
		public synchronized void afterTextChanged(Editable s) {
			searchText = s;
			// Debounce: run the search once typing pauses
			mHandler.removeCallbacks(mSearchTask);
			// Example: typing "ann" with keys 150 ms apart removes each pending run, so only one
			// search, for "ann", runs 200 ms after the last key.
			mHandler.postDelayed(mSearchTask, 200);
		}

		/**
		 * Feeds each non-separator character of s to the formatter in order, one step late, so the
		 * last non-separator at or left of index cursor - 1 is fed with
		 * inputDigitAndRememberPosition. Example: s "12", cursor 1: '1' is marked at index 0 and
		 * fed with its position remembered when '2' arrives, then '2' is fed plainly. Returns the
		 * last formatted string, or null if s has no non-separators.
		 */
		private String reformat(CharSequence s, int cursor) {
			// The index of char to the left of the cursor.
			// e.g. if cursor is 0, curIndex is -1
			int curIndex = cursor - 1;
			String formatted = null;
			// Clears the formatter so every call starts from an empty number.
			mFormatter.clear();
			char lastNonSeparator = 0;
			boolean hasCursor = false;
			int len = s.length();
			for (int i = 0; i < len; i++) {
				char c = s.charAt(i);
				if (PhoneNumberUtils.isNonSeparator(c)) {
					if (lastNonSeparator != 0) {
						formatted = getFormattedNumber(lastNonSeparator, hasCursor);
						hasCursor = false;
					}
					lastNonSeparator = c;
				}
				if (i == curIndex)
					hasCursor = true;
			}
			if (lastNonSeparator != 0) {
				formatted = getFormattedNumber(lastNonSeparator, hasCursor);
			}
			return formatted;
		}

		private String getFormattedNumber(char lastNonSeparator, boolean hasCursor) {
			return hasCursor ? mFormatter.inputDigitAndRememberPosition(lastNonSeparator)
					: mFormatter.inputDigit(lastNonSeparator);
		}

		private void stopFormatting() {
		}	

		/**
		 * True if any character in the changed range [start, start + count) is a separator
		 * according to PhoneNumberUtils.isNonSeparator.
		 */
		private boolean hasSeparator(final CharSequence s, final int start, final int count) {
			for (int i = start; i < start + count; i++) {
				char c = s.charAt(i);
				if (!PhoneNumberUtils.isNonSeparator(c)) {
					return true;
				}
			}
			return false;
		}

		/**
		 * Runs on the main thread through mHandler. Empties the results, then ignores empty input.
		 * Commas and, when a comma is present, all whitespace are removed; any letter selects a
		 * name search, otherwise a number search. Example: "Ann, " becomes "Ann" and is searched
		 * by name; "555 01" keeps its space here and replaceExtraInput drops it in the number
		 * search.
		 */
		private void performSearch() {
			KinLog.i(TAG, "SearchNumberFormattingTextWatcher : afterTextChanged >"+searchText);

			boolean hasAlphabet = false;
			mAddHocMessageListAdapter.clear();
			if(searchText.toString().isEmpty()){
				KinLog.i(TAG,"searchContact afterTextChanged string is empty");					
			}else{		        	
				final String pattern = ",";
				String str = searchText.toString().trim();
	        	// Without a comma, inner spaces stay, so a name search can span two words of a
	        	// display name.
	        	if(str.contains(pattern)){
	        		KinLog.d(TAG, "contains the pattern.");
	        		str = str.replaceAll(pattern, "").replaceAll("\\s+","");
	        	}
	        	KinLog.d(TAG, "str: " + str);
	        	KinLog.d(TAG, "str length: " + str.length());
	        	
				if (!str.isEmpty()) {
					KinLog.i(TAG, "SearchNumberFormattingTextWatcher : checking : str >" + str);
					for(int i = 0; i < str.length(); i++){
						char c = str.charAt(i);
						KinLog.i(TAG, "char at " + i + ": " + c);
						if (Character.isLetter(c)){
							hasAlphabet = true;
							break;
						}
					}
					if(hasAlphabet){

						KinLog.i(TAG, "SearchNumberFormattingTextWatcher : searchForName : str>"+str);
						searchForName(new String(str));
						return;
						
					} else {
						
						KinLog.i(TAG, "SearchNumberFormattingTextWatcher : searchForNumber : str>"+str);
						searchForNumber(new String(str));
						
					}
				}
				// Only number searches and inputs that became empty reach this point; name
				// searches return above.
				if (mStopFormatting) {
					mStopFormatting = str.length() != 0;
					KinLog.i(TAG, "SearchNumberFormattingTextWatcher : mStopFormatting");
				} else if (mSelfChange) {
					KinLog.i(TAG, "SearchNumberFormattingTextWatcher : mSelfChange");
				}
			}
		}
	}
}

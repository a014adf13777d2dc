/*
 * Shows one message conversation, with either a saved contact or a bare number, as an Android
 * activity: the history list with day separators, a composer for SMS or for an MMS with one
 * attachment, and buttons that place cellular, Wi-Fi or home-line calls. onCreate reads the launch
 * extras, builds the views and registers four broadcast receivers; onStart and onNewIntent rebuild
 * the ConversationDetailAdapter from ConversationDetailUtil and ask a background HandlerThread to
 * mark the thread as read. The receivers post what-codes to myViewUpdateHandler, which updates the
 * list, the call icon and the send button on the main thread. Keyboard, emoji and attachment state
 * lives in flags that updateSendButton and updateShareButton read, and several static fields
 * (nonContactNumber, isActivityFinished, messageBkp) are shared across instances and reset in
 * onDestroy. Drafts go through BaseDraftHelperService: deleted on start, fetched after create and
 * saved on stop.
 */
package com.sellalor.wificall.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.sellalor.wificall.R;
import com.sellalor.wificall.message.DraftMessageResultReceiver;
import com.sellalor.wificall.ui.emoji.EmoticonsViewHelper;
import com.selnevan.ello.activation.KinetoPhoneStateListener;
import com.selnevan.ello.activation.dto.KinLog;
import com.selnevan.ello.ngn.NgnApplication;
import com.selnevan.ello.ngn.NgnEngine;
import com.selnevan.ello.ngn.model.NgnContact;
import com.selnevan.ello.ngn.model.NgnConversationDetail;
import com.selnevan.ello.ngn.model.NgnPhoneNumber;
import com.selnevan.ello.ngn.services.INgnContactService;
import com.selnevan.ello.ngn.sip.NgnAVSession;
import com.selnevan.ello.ngn.sip.NgnMsrpSession;
import com.selnevan.ello.services.messaging.util.IxvoliaMessagingUtil;
import com.selnevan.ello.ui.model.AttachmentInfo;
import com.selnevan.ello.ui.model.IAttachmentModel;
import com.selnevan.ello.ui.util.RegistrationRulesUtil;
import com.selnevan.ello.ui.util.UIUtils;
import java.util.ArrayList;
import java.util.List;
import android.view.inputmethod.InputMethodManager;
import com.sellalor.wificall.ui.emoji.SoftKeyboardChangeListener;
import com.selnevan.ello.ngn.events.NgnEventArgs;
import com.selnevan.ello.ngn.events.NgnInviteEventArgs;
import com.selnevan.ello.ngn.events.NgnInviteEventTypes;
import com.selnevan.ello.ngn.events.NgnRegistrationEventArgs;
import com.selnevan.ello.ngn.events.NgnRegistrationEventTypes;
import com.selnevan.ello.ngn.media.NgnMediaType;
import com.selnevan.ello.ngn.utils.NgnIntentUtils;
import android.app.Activity;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.media.RingtoneManager;
import android.provider.Settings;
import com.sellalor.wificall.incallui.TelephoneService;
import com.selnevan.ello.ngn.model.NgnEventMms;
import com.selnevan.ello.ngn.services.INgnConfigurationService;
import com.selnevan.ello.ngn.services.impl.NgnSipService;
import com.selnevan.ello.ngn.sip.NgnSipStack;
import com.selnevan.ello.ui.model.ImageAttachmentModel;
import com.selnevan.ello.ui.util.AVChat;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;
import android.app.ActionBar;
import android.graphics.Point;
import android.os.Build;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.EditText;
import com.selnevan.ello.ngn.utils.NgnConfigurationEntry;
import com.selnevan.ello.ui.util.FeaturesUtil;
import android.os.HandlerThread;
import android.view.ViewGroup;
import com.sellalor.wificall.ui.factory.DialogFactory;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.widget.AdapterView;
import com.selnevan.ello.Engine;
import com.selnevan.ello.NativeService;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import com.ixvolia.mmslib.MMSLibWrapper;
import com.selnevan.ello.activation.dto.DtoUtils;
import com.selnevan.ello.analytics.AnalyticsLogger;
import com.selnevan.ello.ngn.services.INgnSipService;
import com.selnevan.ello.ngn.services.impl.NgnNetworkService;
import com.selnevan.ello.ngn.utils.NgnMsrpUtil;
import com.selnevan.ello.ngn.utils.NgnStringUtils;
import com.selnevan.ello.ui.util.ConversationDetailUtil;
import android.content.ContentValues;
import android.media.CamcorderProfile;
import android.provider.ContactsContract.Contacts;
import android.provider.MediaStore;
import android.provider.Telephony;
import com.selnevan.ello.ui.model.AudioAttachmentModel;
import com.selnevan.ello.ui.model.ContactAttachmentModel;
import com.selnevan.ello.ui.model.LocationAttachmentModel;
import com.selnevan.ello.ui.model.VideoAttachmentModel;
import com.selnevan.ello.ui.util.SendSMSMessage;
import android.media.AudioManager;
import android.os.SystemClock;
import android.text.Selection;
import com.selnevan.ello.provider.ProviderUtil;
import java.util.LinkedHashMap;
import java.util.Map;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.widget.Button;
import com.sellalor.wificall.message.BaseDraftHelperService;
import com.sellalor.wificall.message.DraftsMessageModel;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import android.os.AsyncTask;
import android.view.Gravity;
import com.selnevan.ello.analytics.AnalyticsUtil;
import com.selnevan.ello.ui.util.ExceedMessageSizeException;

@SuppressLint({ "ValidFragment", "NewApi" })
public class ConversationDetailFragment extends FragmentActivity implements View.OnClickListener,
        DraftMessageResultReceiver.DraftResultReceiver {

    private static final String TAG = "SmartChat::ConversationDetailFragment";

    // eventType value given to the synthetic separator rows that formConversationDetailList
    // inserts before the first message of each new day. It is public so code outside this class
    // can tell these rows apart from real messages.
    public static final int DATE_BREAKER = 2;

    private static final int HOMELINE_CALLING = 0;

    private static final int WIFI_CALLING = 1;

    // Holds the same 256000 bytes that handleShareButtonClick passes to the video capture intent,
    // where it is written out literally as 256 * 1000L.
    private static final int MAX_VIDEO_SIZE = 256000;

    // Request code 1. onActivityResult handles it as a wallpaper pick, but its case label is the
    // literal 1, not this name.
    private static final int SELECT_PICTURE = 1;

    // Request codes for startActivityForResult from the share menu. onActivityResult switches on
    // the same values to choose the attachment type passed to displayAttachmentView.
    private static final int REQUEST_CODE_TAKE_PICTURE = 10;

    private static final int REQUEST_CODE_SHOOT_VIDEO = 11;

    private static final int REQUEST_CODE_CHOOSE_PHOTO = 12;

    private static final int REQUEST_CODE_CHOOSE_VIDEO = 13;

    private static final int REQUEST_CODE_SEND_SONG = 14;

    private static final int REQUEST_CODE_RECORD_MESSAGE = 16;

    private static final int REQUEST_CODE_SHARE_CONTACT = 17;

    // Message.what codes for myViewUpdateHandler. Registration changes arrive from mSipReceiver as
    // APP_REGISTERED or APP_DEREGISTERED, cellular status from mEventReceiver as the CELL_SERVICE
    // pair, and updateWiFiCallingButton posts the WIFI_CALLING pair.
    private static final int APP_REGISTERED = 0;

    private static final int APP_DEREGISTERED = 1;

    private static final int WIFI_CALLING_ENABLE = 7;

    private static final int WIFI_CALLING_DISABLE = 8;

    private static final int CELL_SERVICE_AVAILABLE = 5;

    private static final int CELL_SERVICE_NOTAVAILABLE = 6;

    // Used only as the what-code of SendButtonListner.sendMMSHandler, so sharing the value 11 with
    // REQUEST_CODE_SHOOT_VIDEO does not mix the two, which travel through different channels.
    private static final int SEND_MESSAGE = 11;

    // Numbers of the open conversation, rebuilt in each onResume from the contact's details, or
    // from nonContactNumber alone, and set to null in onStop. It is public and static so other
    // classes can read it.
    public static List<NgnPhoneNumber> cdvNumberList;

    // Filled together with cdvNumberList in onResume; when contactId > 0 both fields point at the
    // same list object. Only onDestroy clears it, so it outlives cdvNumberList between onStop and
    // onDestroy.
    public static List<NgnPhoneNumber> cdvScrollNumberList;

    // Static so it is shared by every instance. In this class it is only released and set to null,
    // by handleDeviceDeregistered, and only while it is held.
    private static PowerManager.WakeLock mWakeLock;

    // Event id of an RCS image being resent, recorded by displayAttachmentView when a type string
    // comes with a non-MMS resend; onDestroy puts it back to 0.
    private static int event_Id = 0;

    // True while the version-expiry popup from displayPopUp is on screen. It is static so a new
    // instance of this screen does not stack a second popup; every dismiss path clears it.
    private static boolean isWarningPopUp = false;

    // Unsent composer text kept across instances. onDestroy stores it when either composer has
    // text, sendMessage falls back to it when both composers are empty, and any clearing of the
    // composer or a contact refresh sets it back to null.
    private static String messageBkp = null;

    // Lets onResume jump to the last list row only the first time. It is static and this class
    // only ever sets it to 1, so the jump happens once per process, not once per instance.
    private static int timesEntered = 0;

    // Static guard read by every receiver and by updateSendButton so work stops once the screen is
    // finishing. onCreate clears it, and onDestroy and the early-finish paths (missing thread,
    // contact with no numbers) set it.
    private static boolean isActivityFinished = false;

    // True between onResume and onPause. refreshAllConversationDetailView only resets the
    // adapter's isChangeReflected flag while the screen is in front.
    public static boolean isActivityResumed = false;

    // Static so onDestroy can close the line-choice dialog that makeCall builds, even though its
    // item listener closes it itself.
    public static AlertDialog homeLineCallDialog = null;

    public static DialogFragment mdialogFragment = null;

    // When true, the switch-keyboard button and touches on the attachment caption are ignored;
    // this class only reads it.
    public static boolean isDTMFKeyPadVisible = false;

    // Address of the conversation, taken from the "contact_number" extra. It keys the number
    // lookups, MSRP lookups, drafts and sends. The literal "Private Number" is treated specially:
    // no input bar and no add-contact action. onDestroy sets it to null.
    public static String nonContactNumber = null;

    // Messaging thread id from the "thread_id" extra. It defaults to -1 before processIntentParams
    // runs and to 0 when the extra is missing, since Bundle.getInt returns 0 for absent keys.
    private int mThreadId = -1;

    private static final int DELAYED_SEND_MMS_TIMER = 500;

    // Set from the "launch_from_dialer" extra. When true, onCreate and onNewIntent start a voice
    // chat with the "number_dialed" and "call_category" extras.
    boolean isForMoCall;

    // Spacer sized to the soft keyboard height in switchKeyboardAction and shown while the emoji
    // keyboard takes that space; several listeners hide it again once the real keyboard is up.
    private LinearLayout keyboardBufferView;

    // Composer that currently takes input: typeMessage with no attachment, textMessageAttachment
    // with one. changeETReference swaps it and re-points the emoji helper at it.
    private EditTextBackEvent editText = null;

    private TextView numberDialedfld;

    // Reused by the delete-attachment confirmation and the invalid-recipient dialog. Each close
    // path sets it back to null, because displayInvalidRecipientDialog only builds a new dialog
    // when the field is null.
    private AlertDialog alertDialog;

    // Holds whichever list dialog is showing, the options menu or the share menu; their item
    // listeners dismiss it through this field.
    private AlertDialog dialog;

    private AlertDialog mAlertDialog;

    // Built once in startHandlerThreads and shown or hidden only through progressDialogHandler
    // messages; onDestroy dismisses it and sets it to null.
    private Dialog progressDialog;

    private ImageButton switchKeyboardButton;

    private String selectedImagePath;

    // MediaStore row created before starting the camera so the photo is written there.
    // onSaveInstanceState keeps it if the activity is recreated while the camera is open, and
    // onActivityResult uses it once and then clears it.
    private Uri mCameraImageUri;

    private DraftMessageResultReceiver mDraftsReceiver;

    // True while an attachment is staged. It decides which composer holds the text, the MMS hint,
    // share-button enabling, send-button state and whether saveDraftsMessage reads the caption.
    private boolean hasAttachment = false;

    // Set while an image thumbnail loads or an oversized image is compressed. updateSendButton
    // keeps the send button disabled until the task clears it.
    private boolean isCompressInProgress = false;

    // In this class it is only used for its emojiRestrict and restrictText helpers, applied to
    // typeMessage from the text watcher.
    private AdHocMessageFragment mAdHocMessageFragment = new AdHocMessageFragment();

    private ImageButton sendButton = null;

    private static final int HIDE_SOFT_KEYBOARD = 3;

    private LinearLayout bottomIconBar = null;

    private ImageView conversationDetailStatus = null;

    // Value of the "type" extra, compared without case against "notify" (clear notifications),
    // "decline" (open the composer), "mocallintent" (place a call) and "smscallintent" (focus the
    // composer).
    private String notify_type;

    private static final int REFRESH_LIST = 4;

    private static final int SHOW_PROGRESS_DIALOG = 9;

    private static final int DISMISS_PROGRESS_DIALOG = 10;

    // Plain-text composer shown when no attachment is staged; hidden and emptied into the caption
    // field once one is added.
    private EditTextBackEvent typeMessage = null;

    private ImageView attachedThumbnail = null;

    private FrameLayout mAttachmentLayout = null;

    private ImageView mVideoPlayIcon = null;

    // Caption composer shown beside an attachment thumbnail. hideAttachmentView moves its text
    // back into typeMessage.
    private EditTextBackEvent textMessageAttachment = null;

    private ImageView btnCall = null;

    private ConversationDetailAdapter mConversationDetailAdapter;

    // Call session this screen follows. 0 means none: the first invite event then adopts its
    // session id. initiateVoiceChat sets it from AVChat.makeCall and onDestroy resets it.
    private long avSessionId;

    private NgnAVSession mAVSession;

    private NgnMsrpSession mMsrpSession;

    // Contact id from the "contact_id" extra. A positive value means a saved contact and -1 means
    // none; onDestroy sets 0, which together with a null nonContactNumber makes
    // refreshAllConversationDetailView return at once.
    private int contactId = -1;

    // Rows returned by ConversationDetailUtil. The list object is also the lock held while it is
    // replaced and while it is iterated.
    private ArrayList<NgnConversationDetail> mNgnConversationDetail = null;

    // Tracked by the listeners here rather than asked of the input method. Together with
    // isEmojiVisible it decides focus handling and send-button state.
    private boolean isSoftKBVisible = false;

    private boolean isEmojiVisible = false;

    // Emoji keyboard helper, created only when UIUtils.hasKitKat() is false. Uses of it sit behind
    // hasKitKat checks, some through short-circuit evaluation.
    private EmoticonsViewHelper helper;

    // Staged attachment for sending: its model, content type and, after compression, the path of
    // the smaller copy. It is null when nothing is staged.
    private AttachmentInfo mAttachmentInfo = null;

    private BitmapDrawable background = null;

    private TextView name = null;

    private ListView listView = null;

    private ResendMessageClickListener mResendMessageClickListener;

    // Phone numbers of the resolved contact, loaded only by updateDisplayInfoOnContactUpdate. Call
    // placement and draft addressing branch on whether it holds one number or several.
    private List<NgnPhoneNumber> numberList = null;

    private Bitmap contactPicture = null;

    // True when typeMessage has text. Only typeMessage's watcher updates it, so caption text does
    // not set it.
    private boolean isTextInTypeMessage = false;

    private ImageButton shareButton = null;

    // onCreate only registers the receivers when the thread exists, so onDestroy checks this flag
    // before unregistering them.
    private boolean mReceiverRegistered = false;

    private TextView transitionText = null;

    // Attachment model written into a saved draft. It is cleared after a save, after an MMS send,
    // and whenever typeMessage changes while no attachment is staged.
    private IAttachmentModel mAttachmentModel = null;

    private INgnContactService mNgnContactService = NgnEngine.getInstance().getContactService();

    // Looper of the mark-as-read HandlerThread; onDestroy quits it, which ends that thread.
    private Looper mMarkAsReadLooper;

    private MarkAsReadHandler mMarkAsReadHandler;

    private RelativeLayout conversationDetailBackground;

    private String displayName;

    // Contact resolved by updateDisplayInfoOnContactUpdate. refreshContactPhoto and showOptionMenu
    // read it; setViewForContactOrNonContact uses its own local variable.
    private NgnContact contact;

    // Handles messaging updates. A final MMS status releases the registration hold set in
    // SendButtonListner, and a REFRESH_LIST with needs_refresh is posted so the list reloads and
    // scrolls to the bottom.
    private final BroadcastReceiver mMessageUpdateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            KinLog.i(TAG, "mMessageUpdateReceiver : onReceive Enter; isActivityFinished : "
                    + isActivityFinished);
            if (!isActivityFinished) {
                String action = intent.getAction();
                KinLog.d(TAG, "mMessageUpdateReceiver onReceive : action : " + action);
                NgnEngine.getInstance().getConfigurationService();
                String messageStatus = intent
                        .getStringExtra("message_status");
                KinLog.i(TAG, "messageStatus : " + messageStatus);
                // "sent", "error" and "downloaded" each count as the end of MMS processing,
                // matching the onMMSProcessingStarted call made before a delayed MMS send.
                if (messageStatus.equals("sent") || messageStatus.equals("error")
                        || messageStatus.equals("downloaded")) {
                    KinLog.d(TAG, "Start registration as MMS sent successfully");
                    // Start registration as MMS sent successfully
                    RegistrationRulesUtil.onMMSProcessingEnded();
                }
                if (action
                        .equals("com.selnevan.ello.INTENT_MESSAGING_EVENT_UPDATE")) {

                    if (mConversationDetailAdapter != null) {
                        Message message = myViewUpdateHandler
                                .obtainMessage(REFRESH_LIST);
                        Bundle b = new Bundle();
                        b.putString("message_status",
                                messageStatus);
                        b.putBoolean("needs_refresh", true);
                        message.setData(b);

                        // When UIUtils.hasKitKat() is false, both the mark-as-read and the refresh
                        // run 2000 ms later. MarkAsReadHandler ignores msg.what, so the
                        // DISMISS_PROGRESS_DIALOG code sent to it simply triggers marking.
                        // Otherwise the refresh is posted at once.
                        if (!UIUtils.hasKitKat()) {
                            mMarkAsReadHandler
                                    .sendEmptyMessageDelayed(
                                            DISMISS_PROGRESS_DIALOG, 2000);
                            myViewUpdateHandler.sendMessageDelayed(message,
                                    2000);
                        } else {
                            KinLog.i(TAG, "no need to handle for kit kat, marked bas read by library.");
                            myViewUpdateHandler.sendMessage(message);
                        }

                    }
                }
            } else {
                KinLog.w(TAG, "Activity does not exists to handle the intent");
            }
        }
    };

    // Handles contact changes, cellular availability and network service state. The other actions
    // registered in registerForEvents match no branch here, so they have no effect.
    private final BroadcastReceiver mEventReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            KinLog.i(TAG, "mEventReceiver : onReceive Enter; isActivityFinished : "
                    + isActivityFinished);
            if (!isActivityFinished) {
                String action = intent.getAction();
                KinLog.d(TAG, "mEventReceiver onReceive : action : " + action);
                if (action.equals("com.selnevan.ello.ACTION_CONTACT_UPDATE")) {
                    KinLog.i(TAG, "ACTION_CONTACT_UPDATE");
                    // A contact update can carry the new contact id and numbers; updateContactId
                    // adopts the id only when one of the numbers matches this conversation.
                    Bundle b = intent
                            .getBundleExtra("contact_update");
                    if (b != null) {
                        KinLog.i(TAG,
                                "contactUpdate recieved so updating contact Id");
                        int updatedContactId = b
                                .getInt("contactId");
                        ArrayList<NgnPhoneNumber> updatedNumberList = b
                                .getParcelableArrayList("numberList");

                        updateContactId(updatedNumberList, updatedContactId);
                    }
                    // This receiver runs on the main thread, so the runOnUiThread inside this call
                    // runs at once, before the display-name bundle below is read.
                    updateDisplayInfoOnContactUpdate();

                    Bundle bb = intent
                            .getBundleExtra("display_name_update");
                    if (bb != null) {
                        KinLog.i(TAG,
                                "displayNameUpdate recieved so updating contact Id");
                        int updatedContactId = bb
                                .getInt("contactId");
                        ArrayList<NgnPhoneNumber> updatedNumberList = bb
                                .getParcelableArrayList("numberList");

                        updateContactId(updatedNumberList, updatedContactId);

                        refreshDisplayName();
                    }

                    boolean isContactPictureUpdated = intent
                            .getBooleanExtra("contact_picture", false);
                    if (isContactPictureUpdated) {
                        refreshContactPhoto();
                    }
                } else if (action.equals("CELLULAR_SERVICE_STATUS")) {
                    // Both outcomes end in updateSendButton through myViewUpdateHandler; the two
                    // codes differ only in the log.
                    boolean dataConnectStatus = intent.getBooleanExtra("isCellularServiceAvailable", false);
                    if (dataConnectStatus) {
                        myViewUpdateHandler.sendMessage(myViewUpdateHandler.obtainMessage(CELL_SERVICE_AVAILABLE));
                    } else {
                        myViewUpdateHandler.sendMessage(myViewUpdateHandler.obtainMessage(CELL_SERVICE_NOTAVAILABLE));
                    }
                } else if (action.equals("SmartChat:PhoneStateListener.network_service_state")) {
                    // The share button follows KinetoPhoneStateListener.enableAttachment() each
                    // time the network service state changes.
                    boolean isAttachmentEnabled = KinetoPhoneStateListener.enableAttachment();
                    if ((shareButton != null) && (isAttachmentEnabled)) {
                        shareButton.setEnabled(true);
                    } else if (shareButton != null) {
                        shareButton.setEnabled(false);
                    }
                }
            } else {
                KinLog.i(TAG, "mEventReceiver : out of loop :: isActivityFinished : "
                        + isActivityFinished);
            }
        }
    };

    // Handles MMS library broadcasts. Send progress with a positive message id appends a row;
    // saved and sent are only logged; two error codes show a toast; received, downloaded and
    // download-progress do nothing.
    private final BroadcastReceiver mMMSUpdateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            KinLog.i(TAG, "mMMSUpdateReceiver : onReceive Enter; isActivityFinished : "
                    + isActivityFinished);
            if (!isActivityFinished) {
                String action = intent.getAction();
                KinLog.d(TAG, "mMMSUpdateReceiver onReceive : action : " + action);
                if (action.equals("com.ixvolia.mmslib.MMS_SEND_PROGRESS")) {
                    String mmsMsgId = intent
                            .getStringExtra("com.ixvolia.mms.MSG_ID");
                    KinLog.d(TAG, "mMMSUpdateReceiver onReceive : mmsMsgId : " + mmsMsgId);

                    // Message ids of 0 or less are only logged, so nothing is appended for them.
                    int msgId = Integer.parseInt(mmsMsgId);
                    if (msgId > 0) {
                        updateConversationDetailList(msgId);
                    } else {
                        KinLog.d(TAG, "Ignoring INTENT_MMS_SEND_PROGRESS as msgId is "
                                + msgId);
                    }

                } else if (action.equals("com.ixvolia.mmslib.MMS_SAVED")) {
                    String mmsMsgId = intent
                            .getStringExtra("com.ixvolia.mms.MSG_ID");

                    if (mmsMsgId == null || mmsMsgId.isEmpty()) {
                        KinLog.d(TAG, " MSG_SAVED mmsMsgId is null or empty");

                    } else {
                        KinLog.d(TAG, "MSG_SAVED mmsMsgId : " + mmsMsgId);
                    }

                } else if (action.equals("com.ixvolia.mmslib.MMS_SENT")) {
                    String mmsMsgId = intent
                            .getStringExtra("com.ixvolia.mms.MSG_ID");

                    if (mmsMsgId == null || mmsMsgId.isEmpty()) {
                        KinLog.d(TAG, "INTENT_MMS_SENT mmsMsgId is null or empty");

                    } else {
                        KinLog.d(TAG, "INTENT_MMS_SENT mmsMsgId : " + mmsMsgId);
                    }
                } else if (action.equals("com.ixvolia.mmslib.MMS_ERROR")) {
                    // 5310: MMS expired, 1520: MMSC not reachable
                    if (intent.getIntExtra("com.ixvolia.mmslib.ERROR_CODE", 0) == MMSLibWrapper.MMS_ATTACHMENT_EXPIRED) {
                        Toast.makeText(
                                NgnApplication.getContext(),
                                SmartChatApplication
                                        .getInstance()
                                        .getResources()
                                        .getString(
                                                R.string.toast_mms_expired_will_be_deleted),
                                Toast.LENGTH_LONG).show();
                    } else if (intent.getIntExtra("com.ixvolia.mmslib.ERROR_CODE", 0) == MMSLibWrapper.MMSC_NOT_REACHABLE) {
                        Toast.makeText(
                                NgnApplication.getContext(),
                                SmartChatApplication.getInstance()
                                        .getResources()
                                        .getString(R.string.toast_mmsc_not_reachable),
                                Toast.LENGTH_LONG).show();
                    }
                } else if (action.equals("com.ixvolia.mmslib.MMS_RECEIVED")
                        || action.equals("com.ixvolia.mmslib.MMS_DOWNLOADED")) {
                } else if (action
                        .equals("com.ixvolia.mmslib.MMS_DOWNLOAD_PROGRESS")) {
                }
            } else {
                KinLog.i(TAG, "mMMSUpdateReceiver : out of loop :: isActivityFinished : "
                        + isActivityFinished);
            }
        }
    };

    // Runs on the background looper from startHandlerThreads so the database work stays off the
    // main thread. Every message, whatever its what-code, marks the thread read with contactId,
    // getCDVUri() and mThreadId, then broadcasts a notification update.
    private class MarkAsReadHandler extends Handler {

        public MarkAsReadHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            NgnEngine.getInstance().getIxvoliaMessagingService().markMessagesAsRead(contactId, getCDVUri(), mThreadId);
            KinLog.i(TAG, "marked message as read conversationdetail");
            IxvoliaMessagingUtil.sendNotificationUpdateBroacast(false, false);
        }
    }

    // Given to the adapter so a resend choice on a row refills this screen's composer through
    // resendMessage.
    protected interface ResendMessageClickListener {
        public void onResendMessageClick(NgnConversationDetail msg);
    }

	public ConversationDetailFragment() {

		super();
		KinLog.i("SmartChat::ConversationDetailFragment", "ConversationDetailFragment()");
	}

	// To handle the SIP related broadcasts
	private final BroadcastReceiver mSipReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			KinLog.i("SmartChat::ConversationDetailFragment",
					"mSipReceiver : onReceive Enter; isActivityFinished : "
							+ isActivityFinished);
			// Checked first so a receiver still registered during teardown does not touch views.
			if (isActivityFinished) {

				KinLog.i("SmartChat::ConversationDetailFragment",
						"mSipReceiver : out of loop :: isActivityFinished : "
								+ isActivityFinished);
				return;
			}

			String action = intent.getAction();

			KinLog.d("SmartChat::ConversationDetailFragment", "mSipReceiver onReceive : action : " + action);

			/*
			 * Registration Event
			 */
			if ("SmartChat:NgnRegistrationEventArgs.ACTION_REGISTRATION_CHANGED"
					.equals(action)) {
				NgnRegistrationEventArgs args = intent
						.getParcelableExtra(NgnEventArgs.EXTRA_EMBEDDED);
				if (args == null) {
					KinLog.e("SmartChat::ConversationDetailFragment", "Invalid event args");
					return;
				}
				KinLog.d("SmartChat::ConversationDetailFragment",
						"Inside onReceive event type = " + args.getEventType());
				NgnRegistrationEventTypes type = args.getEventType();
				switch (type) {
				case REGISTRATION_OK:
					// REGISTRATION_NOK and UNREGISTRATION_OK both post APP_DEREGISTERED. The UI treats a
					// failed registration and an unregistration the same way.
					myViewUpdateHandler.sendMessage(myViewUpdateHandler
							.obtainMessage(APP_REGISTERED));
					break;
				case REGISTRATION_NOK:
					myViewUpdateHandler.sendMessage(myViewUpdateHandler
							.obtainMessage(APP_DEREGISTERED));
					break;
				case UNREGISTRATION_OK:
					myViewUpdateHandler.sendMessage(myViewUpdateHandler
							.obtainMessage(APP_DEREGISTERED));
					break;
				default:
					break;
				}
			}

			/*
			 * WiFi calling event
			 */
			else if ("com.selnevan.ello.INTENT_WIFI_CALLING_STATE_CHANGED"
					.equals(action)) {
				updateWiFiCallingButton();
			}

			/*
			 * Invite Event.
			 */
			else if (action.equals(NgnInviteEventArgs.ACTION_INVITE_EVENT)) {
				NgnInviteEventArgs args = intent
						.getParcelableExtra(NgnEventArgs.EXTRA_EMBEDDED);
				if (args == null) {
					KinLog.e("SmartChat::ConversationDetailFragment", "Invalid event args");
					return;
				}

				KinLog.e("SmartChat::ConversationDetailFragment",
						"Intent ACTION_INVITE_EVENT received for other session Id "
								+ args.getSessionId() + " My SessionId"
								+ avSessionId);

				// Events for other calls are dropped once a session is known. Example: avSessionId
				// is 0 and an event for session 7 arrives, so avSessionId becomes 7; a later event
				// for session 9 returns here.
				if (avSessionId != 0 && args.getSessionId() != avSessionId) {
					return;
				}

				if (avSessionId == 0) {
					avSessionId = args.getSessionId();
				}

				NgnMediaType mediaType = args.getMediaType();
				KinLog.d("SmartChat::ConversationDetailFragment",
						"mediaType : " + mediaType + "args.getEventType() : "
								+ args.getEventType());
				updateSendButton();
				NgnInviteEventTypes evenType = args.getEventType();

				switch (evenType) {

				case CONNECTED:

					// Only MSRP sessions matter here. The state check and sendPendingMessages run
					// while holding the session object's monitor, so both see the same state.
					if (NgnMediaType.isMsrpType(mediaType)
							&& args.getEventType() == NgnInviteEventTypes.CONNECTED) {
						KinLog.i("SmartChat::ConversationDetailFragment", "Sending Pending MSRP messages if any");
						if (mMsrpSession != null) {
							synchronized (mMsrpSession) {
								if (mMsrpSession.msrpState == NgnMsrpSession.MSRPConnectionState.CONNECTED) {
									KinLog.i("SmartChat::ConversationDetailFragment",
											"MSRP State is connected, send any pending messages");
									mMsrpSession.sendPendingMessages();
								}
							}

						}
					}
					break;
				// A terminate event clears mMsrpSession only when it is for MSRP media and carries
				// the id of the session held here.
				case TERMINATED:
				case TERMWAIT:

					// Close the running session
					if (mMsrpSession == null) {
						KinLog.i("SmartChat::ConversationDetailFragment",
								"TERMINATED received while mMsrpSession is null ");
						return;
					}
					if (NgnMediaType.isMsrpType(mediaType)) {
						// Not for this session
						if (args.getSessionId() != mMsrpSession.getId()) {

							KinLog.i("SmartChat::ConversationDetailFragment",
									"TERMINATED is not for this session ");
							return;
						}
						closeRunningSession();
					}
					break;
				default:
					break;
				}
			}
		}
	};

	// Switch keyboard on click
	View.OnClickListener switchKeyboardListener = new View.OnClickListener(

	) {
		@Override
		public void onClick(View v) {

			KinLog.i("SmartChat::ConversationDetailFragment", "switchKeyboardListener:  onClick  ");

			// The send button is refreshed after a swap because the keyboard flags it reads have
			// changed.
			if (!isDTMFKeyPadVisible) {

				// Swap the keypad and soft-keyboard
				switchKeyboardAction();
				updateSendButton();
			} else {
				KinLog.i("SmartChat::ConversationDetailFragment",
						"DTMF keypad visible... Do not handle this touch");
			}
		}
	};

	// Hides the keyboard buffer once the soft keyboard is shown
	SoftKeyboardChangeListener softKeyboardChangeListener = new SoftKeyboardChangeListener() {

		public void onSoftKeyboardChange(boolean isSoftKeyboardVisible) {

			if (isSoftKeyboardVisible) {

				keyboardBufferView.setVisibility(View.GONE);

			}
		}
	};

	// Used when UIUtils.hasKitKat() is false: when a composer gains focus while the helper already
	// reports the soft keyboard, the spacer is hidden so the keyboard height is not reserved
	// twice.
	View.OnFocusChangeListener mOnFocusChangeListener = new View.OnFocusChangeListener() {

		public void onFocusChange(View v, boolean hasFocus) {

			if (hasFocus && !UIUtils.hasKitKat()
					&& helper.isSoftKeyboardVisible()) {
				KinLog.i("SmartChat::ConversationDetailFragment", "onFocusChange: isSoftKeyboardVisible true");
				keyboardBufferView.setVisibility(View.GONE);
			} else {

				KinLog.i("SmartChat::ConversationDetailFragment", "This is Kit Kat device");
			}
		}
	};

	View.OnClickListener optionsMenuListener = new View.OnClickListener() {

		public void onClick(View v) {

			showOptionMenu();
		}
	};
	
	// Created in a field initializer on the main thread, so it is bound to the main looper.
	// Receivers and helpers post here so view changes happen on that thread.
	final Handler myViewUpdateHandler = new Handler() {
		public void handleMessage(Message msg) {
			KinLog.d("SmartChat::ConversationDetailFragment", "myViewUpdateHandler handleMessage : " + msg.what);

			// Looked up for every message but used only by HIDE_SOFT_KEYBOARD, as the source of a
			// window token when typeMessage is not shown.
			RelativeLayout typeMessageLayout = (RelativeLayout) findViewById(R.id.editTextLayout);

			switch (msg.what) {
			// Registration and deregistration both go through updateMenuItemStatus and then
			// refresh the SMS/MMS transition label.
			case APP_REGISTERED:

				updateMenuItemStatus(0);
				setTransitionText();
				break;

			case APP_DEREGISTERED:

				updateMenuItemStatus(1);
				setTransitionText();
				break;

			// Hides the input method using whichever composer view is on screen, then brings back
			// the bottom icon bar if it was hidden.
			case HIDE_SOFT_KEYBOARD:

				final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

				if (typeMessage.isShown()) {

					imm.hideSoftInputFromWindow(typeMessage.getWindowToken(), 0);

				} else if (typeMessageLayout.isShown()) {

					imm.hideSoftInputFromWindow(
							typeMessageLayout.getWindowToken(), 0);
				}
				if (!bottomIconBar.isShown()) {

					updateVisibility(bottomIconBar, View.VISIBLE);
				}
				break;

			// Extras: needs_refresh scrolls to the bottom, no_refresh keeps the scroll position,
			// and the event fields default to -1 and BULK when absent.
			case REFRESH_LIST:
				KinLog.i("SmartChat::ConversationDetailFragment", "REFRESH_LIST called");
				Bundle bundle = msg.getData();
				boolean isNeedsRefresh = bundle
						.getBoolean("needs_refresh");
				boolean isNoRefresh = bundle
						.getBoolean("no_refresh");
				int eventId = bundle.getInt("event_id", -1);
				int eventType = bundle
						.getInt("event_type", -1);
				int dbChangeType = bundle.getInt("db_change_type",
						NgnIntentUtils.DBChangeType.BULK.ordinal());
				refreshAllConversationDetailView(isNeedsRefresh, isNoRefresh,
						eventId, eventType, dbChangeType);

				break;

			case CELL_SERVICE_AVAILABLE:

				updateSendButton();
				break;

			case CELL_SERVICE_NOTAVAILABLE:

				updateSendButton();
				break;

			// Only the call icon changes; what the call button does is decided in makeCall when it
			// is pressed.
			case WIFI_CALLING_ENABLE:
				if (btnCall != null) {
					btnCall.setImageResource(R.drawable.ic_wifi_call_normal);
				}
				break;

			case WIFI_CALLING_DISABLE:
				if (btnCall != null) {
					btnCall.setImageResource(R.drawable.ic_call_normal);
				}
				break;

			default:
				break;
			}
		}
	};
	// SHOW_PROGRESS_DIALOG shows the progress dialog and DISMISS_PROGRESS_DIALOG dismisses it.
	private final Handler progressDialogHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			KinLog.d("SmartChat::ConversationDetailFragment", "progressDialogHandler called : msg.what : "
					+ msg.what);
			switch (msg.what) {

			case SHOW_PROGRESS_DIALOG:

				KinLog.i("SmartChat::ConversationDetailFragment", "handleMessage : SHOW_PROGRESS_DIALOG");

				showProgressDialog();
				break;

			case DISMISS_PROGRESS_DIALOG:

				KinLog.i("SmartChat::ConversationDetailFragment", "handleMessage : DISMISS_PROGRESS_DIALOG");

				// DISMISS_PROGRESS_DIALOG may arrive before any dialog has been created, so it must tolerate a
				// null dialog.
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
				break;

			default:
				super.handleMessage(msg);
			}
		}
	};

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		KinLog.i("SmartChat::ConversationDetailFragment", "Enter onActivityResult");
		if (resultCode == Activity.RESULT_OK) {
			Uri uri;
			int type;
			switch (requestCode) {
			/** CAMERA PHOTO CLICKED FROM CAMERA APPLICATION */
			case REQUEST_CODE_TAKE_PICTURE: {
				// Three sources for the photo: a URI in the result; a bitmap in the "data" extra,
				// written to a temp file; or, when there is no result data, or a MediaStore row
				// was pre-created and the result has no URI, the mCameraImageUri row.
				if (data != null && (mCameraImageUri == null || data.getData() != null))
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

			case REQUEST_CODE_CHOOSE_PHOTO:
				/** PHOTO CHOOSE FROM GALLERY APPLICATION */
				uri = data.getData();
				// The KitKat chooser allows multiple selection, which can return ClipData instead
				// of a URI; only the first item is attached.
				if (uri == null && data.getClipData() != null && data.getClipData().getItemCount() > 0) {
					uri = data.getClipData().getItemAt(0).getUri();
				}
				KinLog.d("SmartChat::ConversationDetailFragment", "REQUEST_CODE_CHOOSE_PHOTO; imageUri : " + uri);
				type = 1; // image
				displayAttachmentView(uri, type, false, null, 0);
				break;

			case 1: {
				/** WALLPAPER ATTACH THROUGH FILE EXPLORER COMPONENT */
				uri = data.getData();
				// The wallpaper path is saved under the same configuration key onCreate reads, so
				// the background survives restarts. On OutOfMemoryError the decode is retried
				// after System.gc(), up to three attempts in all.
				selectedImagePath = ImageAttachmentModel.getPath(this, uri);
				if (selectedImagePath != null) {
					KinLog.d("SmartChat::ConversationDetailFragment", "selectedImagePath : " + selectedImagePath);
					INgnConfigurationService ngnConfigService = NgnEngine.getInstance()
							.getConfigurationService();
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

			case REQUEST_CODE_SHOOT_VIDEO:
			case REQUEST_CODE_CHOOSE_VIDEO: {
				/** VIDEO CLICK FROM CAMERA AND FROM GALLERY APPLICATION */
				uri = data.getData();
				KinLog.d("SmartChat::ConversationDetailFragment", "REQUEST_CODE_SHOOT_VIDEO||REQUEST_CODE_CHOOSE_VIDEO: " + "videoUri : " + uri);
				type = 2; // video
				displayAttachmentView(uri, type, false, null, 0);
				break;
			}

			case REQUEST_CODE_RECORD_MESSAGE: {
				/** AUDIO SONG ATTACH FROM FILE EXPLORER */
				uri = data.getData();
				KinLog.d("SmartChat::ConversationDetailFragment", "audioUri : " + uri);
				type = 3; // audio
				displayAttachmentView(uri, type, false, null, 0);
				break;
			}
			case REQUEST_CODE_SEND_SONG: {
				/** AUDIO SONG ATTACH FROM AUDIO CHOOSER */
				uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
				KinLog.d("SmartChat::ConversationDetailFragment", "REQUEST_CODE_SEND_SONG: uri : " + uri);
				// Picking the default ringtone entry attaches nothing; only a concrete tone URI is
				// attached as audio.
				if (Settings.System.DEFAULT_RINGTONE_URI.equals(uri)) {
					KinLog.i("SmartChat::ConversationDetailFragment", "Settings.System.DEFAULT_RINGTONE_URI.equals(audioUri)");
				} else {
					type = 3; // audio
					displayAttachmentView(uri, type, false, null, 0);
				}
				break;
			}
			case REQUEST_CODE_SHARE_CONTACT: {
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
			changeETReference(editText);
		}
		KinLog.i("SmartChat::ConversationDetailFragment", "Exit onActivityResult");
	}

	// Writes the camera's bitmap extra as JPEG at quality 90 to a "Photo-*.jpg" temp file in the
	// cache directory and returns its file URI. It returns null if the file cannot be created; the
	// stream is closed in finally either way.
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

	// Rebuilds the list after an update. It returns early when the screen has been torn down
	// (contactId 0, no number) or when the adapter reports isChangeReflected false. Otherwise it
	// reloads rows, reattaches the adapter and picks a scroll position from the flags.
	private void refreshAllConversationDetailView(boolean isNeedsRefresh, boolean isNoRefresh, int eventId,
			int eventType, int dbChangeType) {
		KinLog.d("SmartChat::ConversationDetailFragment", "refreshAllConversationDetailView() : contactId " + contactId + " nonContactNumber : "
				+ nonContactNumber);
		if (contactId == 0 && nonContactNumber == null) {
			KinLog.w("SmartChat::ConversationDetailFragment", "contactId == 0 || number == null : return from here");
			return;
		} else {
			KinLog.i("SmartChat::ConversationDetailFragment", "null != mConversationDetailAdapter");
			if (!mConversationDetailAdapter.isChangeReflected) {
				KinLog.d("SmartChat::ConversationDetailFragment", "Skip refreshing CDV");
				return;
			} else {
				NgnPhoneNumber ngnPhoneNumber = new NgnPhoneNumber(nonContactNumber);
				formConversationDetailList(ngnPhoneNumber, eventId, eventType, dbChangeType);
				// Read before setAdapter, which returns the list to the top. Example: first
				// visible row 12 with top -30 is restored by setSelectionFromTop(12, -30) when
				// no_refresh is set.
				int currentListPosition = listView.getFirstVisiblePosition();
				View firstView = listView.getChildAt(0);
				int topValue = (firstView == null) ? 0 : firstView.getTop();
				View footerView = this.getLayoutInflater().inflate(R.layout.list_footer, null);
				KinLog.d("SmartChat::ConversationDetailFragment", "listView.getFooterViewsCount() : " + listView.getFooterViewsCount());

				// A new footer is inflated each call but added only if none is present, so footers
				// do not pile up over repeated refreshes.
				if(listView != null && listView.getFooterViewsCount()<=0) {
					listView.addFooterView(footerView);
				}

				if (listView != null){
					listView.setAdapter(mConversationDetailAdapter);
				}
				if (null != mConversationDetailAdapter) {
					KinLog.d("SmartChat::ConversationDetailFragment", "isNeedsRefresh() " + isNeedsRefresh + " isNoRefresh : " + isNoRefresh);
					if (mConversationDetailAdapter.getCount() > 0) {
						if (isNeedsRefresh) {
							KinLog.i("SmartChat::ConversationDetailFragment", "setSelection # 1 @ " + mConversationDetailAdapter.getCount());
							// Selecting index getCount() aims past the last message at the footer,
							// which shows the newest row.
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
			// Clearing isChangeReflected stops further refreshes until the adapter sets it back to
			// true; it is only cleared while the screen is resumed and the list has rows.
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

	// Adopts updatedContactId when it is positive and one of the updated numbers has the same
	// E.164 form as nonContactNumber; with no match contactId keeps its value. A null or empty
	// list resets contactId to -1.
	private void updateContactId(ArrayList<NgnPhoneNumber> updatedNumberList, int updatedContactId) {
		KinLog.i("SmartChat::ConversationDetailFragment", "updatedContactId : " + updatedContactId + " oldContactId : " + contactId);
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

	// Appends one row built from the MMS record in the native store. It is added at the end
	// without a day separator; the next full rebuild places it normally.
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

	// Starts an IP voice call only when the stack and registration allow it, fewer than two
	// sessions exist and no call is ringing, incoming or in progress; each refusal is a log or a
	// toast. callCategory 1 comes from the call button here, 2 and 3 from makeCall's Wi-Fi and
	// home-line routes.
	private void initiateVoiceChat(String Innumber, int callCategory) {
		KinLog.e("SmartChat::ConversationDetailFragment", "initiateVoiceChat : Innumber : " + Innumber);
		// && binds tighter than ||, so a null stack alone does not stop the call; the guard trips
		// when a non-null stack is not STARTED or when the app is not registered.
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
				// Numbers longer than 32 characters are refused with a toast before any call
				// setup.
				if(Innumber.length() > 32)
				{
					Toast.makeText(this, getResources().getString(R.string.str_max_digit_crossed), Toast.LENGTH_LONG).show();
					return;
				}
				// Expand the number to E.164 for station calls when number expansion is enabled
				String number = Innumber;
				String numExpAuth = NgnEngine.getInstance().getConfigurationService().getString("NUMBER_EXPANSION_AUTH.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", "true");
				int miniDigits = NgnEngine.getInstance().getConfigurationService().getInt("CONVERSION_MIN_DIGITS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", NgnConfigurationEntry.DEFAULT_CONVERSION_MIN_DIGITS);
				KinLog.d("SmartChat::ConversationDetailFragment", "numExpAuth " +numExpAuth +"  miniDigits " +miniDigits);

				// Only categories 2 and 3 expand. Example: "5551234" has 7 characters, is not
				// E.164, and with the flag "true" and a minimum of 6 digits it is converted by
				// UIUtils.getE164Number; with a minimum of 7 it is dialled unchanged.
				if ((callCategory == 3) || (callCategory == 2)) {
					if (!SmartChatDialer.checkIfNumberInE164Format(Innumber) && numExpAuth.equalsIgnoreCase("true") && Innumber.length()>miniDigits) {
						number = UIUtils.getE164Number(Innumber);
					}
				}

				// The session id from makeCall goes to TelephoneService with the number so the
				// in-call service handles the outgoing call.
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

				mAVSession = NgnAVSession.getSession(AVChat.getSessionId());

				if(mAVSession != null){
					// incRef keeps the session alive for this screen; onDestroy pairs it with
					// setContext(null) and decRef.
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
		// Only senders holding NativeService.INTERNAL_BROADCAST_PERMISSION can deliver SIP events
		// to mSipReceiver.
		registerReceiver(mSipReceiver, intentFilter, NativeService.INTERNAL_BROADCAST_PERMISSION, null);
	}

	// Restores the pre-created camera URI saved by onSaveInstanceState, so a photo taken while the
	// activity was recreated can still be found in onActivityResult.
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

    /**
     * When activity starts up.
     *
     * @param savedInstanceState
     *            the saved instance state
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        KinLog.i("SmartChat::ConversationDetailFragment", "Enter onCreate()");

        // Run before super.onCreate so mCameraImageUri is set before anything else in creation
        // reads it.
        restoreCameraPictureUri(savedInstanceState);
        setTheme(R.style.ConversationDetailTheme);
        super.onCreate(savedInstanceState);
        // The flag is static and a previous instance's onDestroy left it true, so each new
        // instance clears it before registering receivers.
        isActivityFinished = false;
        // Creates the progress dialog and the mark-as-read looper before any receiver or lifecycle
        // call can post to them.
        startHandlerThreads();

        // Get the screen dimensions
        Point size = new Point();
        WindowManager w = getWindowManager();
        int Measuredwidth = 0;
        if (Build.VERSION.SDK_INT >= 13) {
            w.getDefaultDisplay().getSize(size);
            Measuredwidth = size.x;
        } else {
            Display d = w.getDefaultDisplay();
            Measuredwidth = d.getWidth();
        }

        // Screens 480 pixels wide or less get the compact layout; both layouts are expected to
        // provide the same view ids.
        if (Measuredwidth <= 480) { // small
            KinLog.d("SmartChat::ConversationDetailFragment", "picking layout & <=480");
            setContentView(R.layout.conversation_detail_layout_s2);
        } else { // large
            KinLog.d("SmartChat::ConversationDetailFragment", "picking normal layout");
            setContentView(R.layout.conversation_detail_layout);
        }

        Intent intent = getIntent();
        boolean isExit = intent.getBooleanExtra("EXIT", false);
        if (isExit == true) {
            KinLog.i("SmartChat::ConversationDetailFragment", "Exit CDV Activity()");
            finish();
        } else {
            // processIntentParams must run before handleThreadIfNotExists, which needs mThreadId;
            // if the thread is missing, nothing is registered and the rest of setup is skipped.
            processIntentParams(getIntent());
            boolean returnAct = handleThreadIfNotExists();
            if (!returnAct) {
                registerForEvents();
                registerForSipEvents();
                registerMessageUpdateReceiver();
                registerMMSUpdates();
                mReceiverRegistered = true;
                
                /*
                 * Establish the setting
                 */
                INgnConfigurationService mConfigurationService = NgnEngine.getInstance()
                        .getConfigurationService();

                /*
                 * Configure the Action Bar
                 */
                ActionBar mActionBar = getActionBar();
                if (null == mActionBar) {
                    KinLog.e("SmartChat::ConversationDetailFragment", "null == mActionBar");
                } else {
                    mActionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
                    mActionBar.setCustomView(R.layout.conversation_detail_actionbar_layout);
                    mActionBar.setDisplayShowCustomEnabled(true);
                    mActionBar.setDisplayShowTitleEnabled(false);
                    mActionBar.setDisplayUseLogoEnabled(false);
                    mActionBar.setDisplayShowHomeEnabled(false);
    
                    /* clear what was earlier there in notification bar */
                    if (notify_type != null && notify_type.equalsIgnoreCase("notify")) {
                        KinLog.d("SmartChat::ConversationDetailFragment", "clear notifications");
                        Notifications.clearNotifications(NgnApplication.getContext());
                    }
    
                    /*
                     * Configure the widgets on the custom action bar
                     */
                    conversationDetailBackground = (RelativeLayout) this
                            .findViewById(R.id.conversation_detail_bg);
                    // Both fields start as the plain composer; editText moves to the caption when
                    // an attachment is staged.
                    editText = typeMessage = (EditTextBackEvent) this
                            .findViewById(R.id.editText);
    
                    btnCall = (ImageView) this.findViewById(R.id.cellular_call_img);
    
                    KinLog.d("SmartChat::ConversationDetailFragment", "NgnSipService.isAppRegistered : typeMessage : " + typeMessage);
                    String imagePath = mConfigurationService
                            .getString(
                                    "PREF_SELECTED_WALLPAPER.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry",
                                    NgnConfigurationEntry.DEFAULT_PREF_SELECTED_WALLPAPER);
                    if (imagePath != null) {
                        KinLog.d("SmartChat::ConversationDetailFragment", "imagePath : " + imagePath);
                        try {
                            background = new BitmapDrawable(imagePath);
                            conversationDetailBackground.setBackgroundDrawable(background);
                        } catch (OutOfMemoryError e) {
                            KinLog.e("SmartChat::ConversationDetailFragment", "OutOfMemoryError : " + e.toString());
                            System.gc();
                            try {
                                background = new BitmapDrawable(
                                        imagePath);
                                conversationDetailBackground.setBackgroundDrawable(background);
                            } catch (OutOfMemoryError ex) {
                                KinLog.e("SmartChat::ConversationDetailFragment", "OutOfMemoryError : " + e.toString());
                                System.gc();
                                background = new BitmapDrawable(
                                        imagePath);
                                conversationDetailBackground.setBackgroundDrawable(background);
                            }
                        }
                    } else {
                        KinLog.i("SmartChat::ConversationDetailFragment", "imagePath is null");
                    }
    
                    RelativeLayout mview = (RelativeLayout) mActionBar
                            .getCustomView();
                    ImageButton conversationDetailPhoto = (ImageButton) mview
                            .findViewById(R.id.conversation_detail_photo);
                    conversationDetailPhoto.setOnClickListener(this);
    
                    conversationDetailStatus = (ImageView) mview
                            .findViewById(R.id.conversation_detail_status);
                    conversationDetailStatus.setVisibility(View.GONE);
    
                    ImageButton conversationDetailMenu = (ImageButton) mview
                            .findViewById(R.id.conversation_detail_menu);
                    conversationDetailMenu
                            .setOnClickListener(optionsMenuListener);
    
                    shareButton = (ImageButton) this.findViewById(R.id.share_button);
                    shareButton.setOnClickListener(this);
                    shareButton.setVisibility(View.VISIBLE);
    
                    // The attachment button image depends on whether registration included the
                    // chat feature tag.
                    if (RegistrationRulesUtil.FeatureTagTypeForRegRes.isRegResWithChat) {
                        shareButton
                                .setImageResource(R.drawable.button_add_rcs_attachachment);
                    } else {
                        shareButton
                                .setImageResource(R.drawable.button_add_attachachment);
                    }
    
                    sendButton = (ImageButton) this.findViewById(R.id.send_message);
                    mAttachmentLayout = (FrameLayout) this
                            .findViewById(R.id.attachment_layout);
    
                    final View.OnTouchListener lowerButtonListener = new View.OnTouchListener() {
                        // Only the top 80 percent of a call button's height counts as a hit.
                        // Example: height 100 accepts y from 0 to 80; a touch at y 85 is ignored.
                        private final static double BUTTON_HIT_LOWEST_LIMIT = 0.8;
    
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
    
                            boolean handled = false;
                            int action = event.getAction();
                            int y = (int) event.getY();
                            int h = v.getHeight();
                            boolean onHitArea = (0 <= y) && (y <= h * BUTTON_HIT_LOWEST_LIMIT);
    
                            KinLog.i("SmartChat::ConversationDetailFragment", "cellularCallLayout onTouch; action : " + 
                                                                              action      + 
                                                                              " ; onHitArea : " + onHitArea);
                            
                            switch (action) {
                            case MotionEvent.ACTION_DOWN:
                                if (onHitArea) {
                                    v.setBackgroundResource(R.drawable.call_button_pressed_background);
    
                                    // Since we handled the event, and don't want
                                    // to do anything else with it, return true.
                                    handled = true;
                                }
    
                                KinLog.i("SmartChat::ConversationDetailFragment","handled : " + handled);
                                break;
    
                            case MotionEvent.ACTION_MOVE:
                                if (!onHitArea) {
                                    v.setBackgroundResource(R.drawable.call_button_normal_background);
    
                                    // Since we handled the event, and don't want
                                    // to do anything else with it, return true.
                                    handled = true;
                                }
    
                                break;
    
                            // A release inside the hit area calls the activity's onClick, so the
                            // call layouts respond through this touch listener rather than a click
                            // listener.
                            case MotionEvent.ACTION_UP:
                                if (onHitArea) {
                                    v.setBackgroundResource(R.drawable.call_button_normal_background);
    
                                    // Since we handled the event, and don't want
                                    // to do anything else with it, return true.
                                    handled = true;
                                            
                                    KinLog.i("SmartChat::ConversationDetailFragment", "onClick is triggered");
    
                                    // Call onClick event on button up event
                                    onClick(v);
                                }
    
                                KinLog.i("SmartChat::ConversationDetailFragment","handled : " + handled);
                                break;
    
                            default:
                                break;
                            }
    
                            return handled;
                        }
    
                    };
    
                    LinearLayout cellularCallLayout = (LinearLayout) this
                            .findViewById(R.id.cellular_call_layout);
                    cellularCallLayout.setOnTouchListener(lowerButtonListener);
                    cellularCallLayout.setEnabled(true);
    
                    // The Wi-Fi call icon needs the feature enabled, the app registered and the
                    // registration tag for IP telephony; otherwise the cellular icon is shown.
                    if (FeaturesUtil
                            .isWiFiCallingFeatureEnabled(ConversationDetailFragment.this)
                            && NgnSipService.isAppRegistered
                            && RegistrationRulesUtil.FeatureTagTypeForRegRes.isRegResWithMmtell) {
                        btnCall.setImageResource(R.drawable.ic_wifi_call_normal);
                    } else {
                        btnCall.setImageResource(R.drawable.ic_call_normal);
                    }
    
                    LinearLayout elloCallLayout = (LinearLayout) this
                            .findViewById(R.id.ello_call_layout);
                    elloCallLayout.setOnTouchListener(lowerButtonListener);
    
                    keyboardBufferView = (LinearLayout) findViewById(R.id.emoji_keyboard_buffer);
                    bottomIconBar = (LinearLayout) this.findViewById(R.id.bottom_icon_bar);
                    updateVisibility(bottomIconBar, View.VISIBLE);
                    KinLog.d("SmartChat::ConversationDetailFragment", "NgnSipService.isAppRegistered : " + NgnSipService.isAppRegistered);
    
                    setTextHintEllo();
                    // The emoji helper exists only when UIUtils.hasKitKat() is false; there the
                    // spacer and switch button work with it.
                    if (!UIUtils.hasKitKat()) {
                        helper = new EmoticonsViewHelper(this, conversationDetailBackground,
                                typeMessage, getSupportFragmentManager(), this, switchKeyboardListener,
                                softKeyboardChangeListener);
                    } else {
                        KinLog.i("SmartChat::ConversationDetailFragment", "KitKat device ");
                    }
                    // The tag marks a text selection (long press) in progress
                    typeMessage.setTag(false);
                    // On release the plain composer takes focus and forces the keyboard up, hiding
                    // the icon bar. Returning false lets the EditText still handle the touch, for
                    // example placing the cursor.
                    typeMessage.setOnTouchListener(new View.OnTouchListener() {
    
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            KinLog.i("SmartChat::ConversationDetailFragment", "typeMessage onTouch event.getAction(): " + event.getAction());
    
                            if (event.getAction() == MotionEvent.ACTION_UP) {
                                KinLog.i("SmartChat::ConversationDetailFragment", "onTouch isEmojiKeyboardVisible bottomIconBar remove ");
                                isSoftKBVisible = true;
                                updateVisibility(bottomIconBar, View.GONE);
                                typeMessage.setTextColor(getResources().getColor(
                                        R.color.message_input_text));
                                updateViewFocus(typeMessage, true);
    
                                if (!isEmojiVisible && !UIUtils.hasKitKat()) {
                                    KinLog.i("SmartChat::ConversationDetailFragment", "onTouch isEmojiKeyboardVisible false ");
                                    keyboardBufferView.setVisibility(View.GONE);
                                } else {
                                    KinLog.i("SmartChat::ConversationDetailFragment", "onTouch isEmojiKeyboardVisible true ");
                                }
                                updateSendButton();
                            }
                            return false;
                        }
                    });
    
                    // When a text selection was active (tag true) the back key only ends the
                    // selection, keeping focus; otherwise it closes the emoji keyboard, drops
                    // focus and the input method, and restores the emoticon switch icon.
                    typeMessage.setOnEditTextImeBackListener(new EditTextImeBackListener() {
    
                        @Override
                        public void onImeBack(EditText ctrl, String text) {
                            KinLog.i("SmartChat::ConversationDetailFragment", "typeMessage onImeBack");
    
                            if (typeMessage.getTag() != null && (boolean) typeMessage.getTag()) {
                                KinLog.i("SmartChat::ConversationDetailFragment", "typeMessage has been long pressed");
                                updateViewFocus(typeMessage, true);
                                typeMessage.setTag(false);
                            } else {
                                KinLog.i("SmartChat::ConversationDetailFragment", "typeMessage onImeBack Set isSoftKBVisible/isEmojiVisible false");
                                if (!UIUtils.hasKitKat() && isEmojiVisible) {
                                    helper.hideEmojiKeyboard();
                                    isEmojiVisible = false;
                                } else {
                                    KinLog.i("SmartChat::ConversationDetailFragment", "typeMessage + This is Kit Kat device");
                                }
                                updateViewFocus(typeMessage, false);
                                isSoftKBVisible = false;
                                updateSendButton();
                                if (UIUtils.hasKitKat()) {
                                    KinLog.i("SmartChat::ConversationDetailFragment", "This is Kit Kat device donot show Emoticons icon");
                                    switchKeyboardButton.setVisibility(View.GONE);
                                } else if (!isEmojiVisible) {
                                    switchKeyboardButton.setVisibility(View.VISIBLE);
                                    switchKeyboardButton
                                            .setImageDrawable(getResources()
                                                    .getDrawable(
                                                            R.drawable.switch_keyboard_emoticon_imageview));
                                }
                            }
                        }
                    });
    
                    // Tracks whether typeMessage has text for the send and share buttons. An empty
                    // field gets its hint again.
                    typeMessage.addTextChangedListener(new TextWatcher() {
    
                        @Override
                        public void beforeTextChanged(CharSequence s, int start,
                                int count, int after) {
                            KinLog.i("SmartChat::ConversationDetailFragment",
                                    "Enter beforeTextChanged : typeMessage");
                        }
    
                        @Override
                        public void onTextChanged(CharSequence s, int start,
                                int before, int count) {
                            KinLog.i("SmartChat::ConversationDetailFragment",
                                    "Enter onTextChanged : typeMessage");
                            if (UIUtils.hasKitKat()) {
                                mAdHocMessageFragment.emojiRestrict(s, typeMessage);
                            }
    
                            if (s.toString().length() == 0) {
                                setTextHintEllo();
                            }
                        }
    
                        @Override
                        public void afterTextChanged(Editable s) {
                            KinLog.i("SmartChat::ConversationDetailFragment",
                                    "Enter afterTextChanged : typeMessage");
                            // Short-circuit evaluation keeps helper from being touched when
                            // UIUtils.hasKitKat() is true, where it was never created.
                            if (UIUtils.hasKitKat() || helper.isAddingSpan()) {
                                KinLog.i("SmartChat::ConversationDetailFragment",
                                        "This is Kit Kat device");
                                mAdHocMessageFragment.restrictText(s, typeMessage);
                                if (s != null && !s.toString().isEmpty()) {
                                    isTextInTypeMessage = true;
                                } else {
                                    isTextInTypeMessage = false;
                                }
                                updateSendButton();
                            } else {
                                if (s != null && !s.toString().isEmpty()) {
                                    isTextInTypeMessage = true;
                                } else {
                                    isTextInTypeMessage = false;
                                }
                                updateSendButton();
                            }
                            // removing reference of file here
                            if (!hasAttachment)
                                mAttachmentModel = null;
                        }
                    });
                    // A non-empty selection marks the field with tag true so the next back press
                    // only ends the selection, and hides the icon bar.
                    typeMessage
                            .setOnTextSelectionChangeListener(new EditTextSelectionChangeListener() {
    
                                @Override
                                public void onTextSelectionChange(
                                        int selectionStart, int selectionEnd) {
                                    KinLog.d("SmartChat::ConversationDetailFragment",
                                            "Enter onTextSelectionChange : typeMessage selectionStart: "
                                                    + selectionStart
                                                    + " selectionEnd: "
                                                    + selectionEnd);
    
                                    if (selectionStart != selectionEnd) {
                                        KinLog.d("SmartChat::ConversationDetailFragment",
                                                "Enter onTextSelectionChange : setTag set true");
                                        typeMessage.setTag(true);
                                        if (bottomIconBar.getVisibility() == View.VISIBLE) {
                                            KinLog.d("SmartChat::ConversationDetailFragment",
                                                    "bottomIconBar is visible");
                                            updateVisibility(bottomIconBar, View.GONE);
                                        }
                                    }
                                }
                            });
                    typeMessage.setOnFocusChangeListener(mOnFocusChangeListener);
                    attachedThumbnail = (ImageView) findViewById(R.id.attached_thumbnail);
                    attachedThumbnail.setOnClickListener(this);
                    // A long press highlights the thumbnail and asks, through deleteImage, whether
                    // to remove the attachment.
                    attachedThumbnail
                            .setOnLongClickListener(new View.OnLongClickListener() {
    
                                @Override
                                public boolean onLongClick(View v) {
                                    KinLog.d("SmartChat::ConversationDetailFragment", "attachedThumbnail onLongClick");
                                    attachedThumbnail
                                            .setBackgroundResource(R.drawable.attachment_imageview_highlighted);
                                    deleteImage();
                                    return false;
                                }
                            });
    
                    textMessageAttachment = (EditTextBackEvent) findViewById(R.id.editTextAttach);
                    textMessageAttachment.setTag(false);
    
                    // Removes an attachment with two deletes at the start of the caption: the
                    // first highlights the thumbnail, the second removes it. Example: empty
                    // caption, DEL sets deletePressed to 1; DEL again resets it to 0 and removes
                    // the attachment. Returning false lets the key still edit text.
                    View.OnKeyListener listener = new View.OnKeyListener() {
    
                        int deletePressed = 0;
                        int cursorPosition = 0;
    
                        @Override
                        public boolean onKey(View v, int keyCOde, KeyEvent event) {
                            if ((event.getAction() == KeyEvent.ACTION_DOWN)
                                    && (keyCOde == KeyEvent.KEYCODE_DEL)) {
                                KinLog.d("SmartChat::ConversationDetailFragment", "KEYCODE_DEL : deletePressed:: "
                                        + deletePressed);
                                cursorPosition = textMessageAttachment.getSelectionStart();
                                KinLog.d("SmartChat::ConversationDetailFragment",
                                        "Cursor Position :: " + cursorPosition);
                                if (textMessageAttachment != null
                                        && (textMessageAttachment
                                        .getText()
                                        .toString()
                                        .isEmpty() || cursorPosition == 0)) {
                                    if (deletePressed == 0) {
                                        KinLog.i("SmartChat::ConversationDetailFragment", "Highlight image");
                                        deletePressed++;
                                        attachedThumbnail
                                                .setBackgroundResource(R.drawable.attachment_imageview_highlighted);
                                    } else if (deletePressed == 1) {
                                        KinLog.i("SmartChat::ConversationDetailFragment", "Remove attachment");
                                        deletePressed = 0;
                                        removeAttachment();
                                        if (typeMessage != null) {
                                            KinLog.i("SmartChat::ConversationDetailFragment", "Set selection at start");
                                            typeMessage.setSelection(0);
                                        }
                                    } else
                                        KinLog.i("SmartChat::ConversationDetailFragment", "KEYCODE_DEL : Do nothing");
                                } else
                                    KinLog.i("SmartChat::ConversationDetailFragment",
                                            "KEYCODE_DEL : textMessageAttachment is not empty");
                            }
                            return false;
                        }
                    };
                    // Same back-key handling as typeMessage, applied to the caption field.
                    textMessageAttachment
                            .setOnEditTextImeBackListener(new EditTextImeBackListener() {
    
                                @Override
                                public void onImeBack(EditText ctrl, String text) {
                                    KinLog.i("SmartChat::ConversationDetailFragment", "textMessageAttachment onImeBack");
                                    if (textMessageAttachment.getTag() != null && (boolean) textMessageAttachment.getTag()) {
                                        updateViewFocus(textMessageAttachment, true);
                                        textMessageAttachment.setTag(false);
                                        KinLog.i("SmartChat::ConversationDetailFragment", "textMessageAttachment onImeBack updateViewFocus ");
                                    } else {
                                        if (!UIUtils.hasKitKat() && isEmojiVisible) {
                                            helper.hideEmojiKeyboard();
                                            isEmojiVisible = false;
                                        } else {
                                            KinLog.i("SmartChat::ConversationDetailFragment", "This is Kit Kat device");
                                        }
                                        updateViewFocus(textMessageAttachment, false);
                                        isSoftKBVisible = false;
                                        KinLog.i("SmartChat::ConversationDetailFragment", "textMessageAttachment onImeBack " + "Set isSoftKBVisible/isEmojiVisible false ");
                                        if (UIUtils.hasKitKat()) {
                                            KinLog.i("SmartChat::ConversationDetailFragment", "This is Kit Kat device donot show Emoticons icon");
                                            switchKeyboardButton.setVisibility(View.GONE);
                                        } else {
                                            switchKeyboardButton.setVisibility(View.VISIBLE);
                                            switchKeyboardButton
                                                    .setImageDrawable(getResources()
                                                            .getDrawable(
                                                                    R.drawable.switch_keyboard_emoticon_imageview));
                                        }
                                    }
                                }
                            });
    
                    // While the DTMF keypad is visible the touch is consumed (returns true);
                    // otherwise a release focuses the caption and hides the icon bar, and
                    // returning false leaves normal EditText handling in place.
                    textMessageAttachment.setOnTouchListener(new View.OnTouchListener() {
    
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            KinLog.i("SmartChat::ConversationDetailFragment", "textMessageAttachment onTouch");
                            boolean result = true;
                            if (!isDTMFKeyPadVisible) {
                                if (event.getAction() == MotionEvent.ACTION_UP) {
                                    KinLog.i("SmartChat::ConversationDetailFragment", "textMessageAttachment onTouch ACTION_UP ");
                                    isSoftKBVisible = true;
                                    updateVisibility(bottomIconBar, View.GONE);
                                    updateViewFocus(textMessageAttachment, true);
                                    if(!UIUtils.hasKitKat() && !isEmojiVisible)
                                        keyboardBufferView.setVisibility(View.GONE);
                                    else
                                        if (!UIUtils.hasKitKat())
                                            isEmojiVisible = true;
                                }
                                result = false;
                              } else {
                                  KinLog.i("SmartChat::ConversationDetailFragment", "DTMF keypad visible... Do not handle this touch");
                              }
                             return result;
                        }
                    });
    
                    textMessageAttachment.setOnKeyListener(listener);
                    textMessageAttachment.addTextChangedListener(new TextWatcher() {
    
                        @Override
                        public void beforeTextChanged(CharSequence s, int start,
                                int count, int after) {
                            KinLog.i("SmartChat::ConversationDetailFragment",
                                    "Enter beforeTextChanged : textMessageAttachment s: " + s);
                        }
    
                        @Override
                        public void onTextChanged(CharSequence s, int start,
                                int before, int count) {
                            KinLog.i("SmartChat::ConversationDetailFragment",
                                    "Enter onTextChanged : textMessageAttachment : " + s);
                        }
    
                        @Override
                        public void afterTextChanged(Editable s) {
                            KinLog.i("SmartChat::ConversationDetailFragment",
                                    "Enter afterTextChanged : textMessageAttachment : " + s);
    
                            // When the caption gains text the thumbnail loses its delete
                            // highlight.
                            if (UIUtils.hasKitKat() || helper.isAddingSpan()) {
                                KinLog.i("SmartChat::ConversationDetailFragment",
                                        "textMessageAttachment This is Kit Kat device");
                            } else {
                                if (s != null && !s.toString().isEmpty()) {
                                    attachedThumbnail
                                            .setBackgroundResource(R.drawable.attachment_imageview_normal);
                                }
    
                            }
                        }
                    });
                    textMessageAttachment
                            .setOnTextSelectionChangeListener(new EditTextSelectionChangeListener() {
    
                                @Override
                                public void onTextSelectionChange(
                                        int selectionStart, int selectionEnd) {
                                    KinLog.d("SmartChat::ConversationDetailFragment",
                                            "Enter onTextSelectionChange : textMessageAttachment selectionStart: "
                                                    + selectionStart
                                                    + " selectionEnd: "
                                                    + selectionEnd);
                                    if (selectionStart != selectionEnd) {
                                        textMessageAttachment.setTag(true);
                                        KinLog.d("SmartChat::ConversationDetailFragment",
                                                "textMessageAttachment onTextSelectionChange : set setTag true");
                                        if (bottomIconBar.getVisibility() == View.VISIBLE) {
                                            KinLog.d("SmartChat::ConversationDetailFragment",
                                                    "bottomIconBar is visible");
                                            updateVisibility(bottomIconBar, View.GONE);
                                        }
                                    }
                                }
                            });
                    textMessageAttachment
                            .setOnFocusChangeListener(mOnFocusChangeListener);
    
                    mVideoPlayIcon = (ImageView) findViewById(R.id.video_play_icon);
    
                    mResendMessageClickListener = new ResendMessageClickListener() {
    
                        @Override
                        public void onResendMessageClick(
                                NgnConversationDetail conversationDetailItem) {
                            resendMessage(conversationDetailItem);
                        }
                    };
    
                    // A "decline" launch opens the composer straight away, so the icon bar starts
                    // hidden.
                    if (notify_type != null 
                            && notify_type.equalsIgnoreCase("decline")) {
                            isSoftKBVisible = true;
                            updateVisibility(bottomIconBar, View.GONE);
                    }
    
                    numberDialedfld = (TextView) findViewById(R.id.keypad_dialed_digit_number);
                    // Clears the dialed-digits field.
                    setText("");
    
                    // switch button keyboard
                    switchKeyboardButton = (ImageButton) findViewById(R.id.switch_keyboard_button);
                    switchKeyboardButton.setOnClickListener(switchKeyboardListener);
    
                    // The switch-keyboard button appears only when UIUtils.hasKitKat() is false,
                    // since the emoji keyboard exists only there. Its key listener changes the
                    // background for key codes 0 and 1 and returns false so the key is not
                    // consumed.
                    if (!UIUtils.hasKitKat()) {
                        switchKeyboardButton.setVisibility(View.VISIBLE);
                        switchKeyboardButton.setOnKeyListener(new View.OnKeyListener() {
    
                            @Override
                            public boolean onKey(View v, int keyCode,
                                    KeyEvent event) {
                                if (keyCode == 0) {
                                    switchKeyboardButton
                                            .setBackgroundDrawable(getResources()
                                                    .getDrawable(
                                                    R.drawable.conversation_list_background_pressed));
                                } else if (keyCode == 1) {
                                    switchKeyboardButton
                                            .setBackgroundColor(getResources()
                                                    .getColor(
                                                    android.R.color.transparent));
                                }
                                return false;
                            }
                        });
                    } else {
                        KinLog.i("SmartChat::ConversationDetailFragment", "This is Kit Kat device donot show Emoticons icon");
                        switchKeyboardButton.setVisibility(View.GONE);
                    }
    
                    // "mocallintent" places a call through makeCall's routing; "smscallintent"
                    // only focuses the composer.
                    if (notify_type != null
                            && notify_type.equalsIgnoreCase("mocallintent")) {
                        makeCall(nonContactNumber);
                    } else if (notify_type != null
                            && notify_type.equalsIgnoreCase("smscallintent")) {
                        updateViewFocus(typeMessage, true);
                    }
    
                    // Each creation starts with no attachment; a stored draft may add one later
                    // through onReceiveResult.
                    hasAttachment = false;
                    hideAttachmentView();
                    updateSendButton();
    
                    Bundle b = intent.getExtras();
    
                    if (isForMoCall) {
                        initiateVoiceChat(b.getString("number_dialed"),
                                b.getInt("call_category"));
                    }
                    
                    // Asks the draft service for this thread's draft; the answer arrives in
                    // onReceiveResult on the main thread.
                    getDraftMessage();
                }
            }
        }
    }

	private static final String TAG_CONVERSATIONDETAIL = "SmartChat::ConversationDetailFragment";
	// Holder returned by Utils.getDefaultNumber: the chosen number and its type.
	public static class DefaultNumber {
		int numberType;
		public String number;

		public DefaultNumber(int type, String num) {
			this.numberType = type;
			this.number = num;
		}
	}

	// Picks the address used for mark-as-read and MSRP lookup: nonContactNumber when set;
	// otherwise the single contact number; otherwise the default from Utils.getDefaultNumber. It
	// returns null when numberList is null or no default exists.
	private String getCDVUri() {
		String cdvUri = null;
		KinLog.d(TAG_CONVERSATIONDETAIL, "Enter getCDVUri");
		if (ConversationDetailFragment.nonContactNumber != null) {
			cdvUri = ConversationDetailFragment.nonContactNumber;
		} else {
			if (numberList == null) {
				return cdvUri;
			}

			if (numberList.size() == 1) {
				cdvUri = numberList.get(0).getNumber();
			} else {
				DefaultNumber defaultNumber =Utils.getDefaultNumber(numberList, false, true);
				if (defaultNumber == null) {
					KinLog.d(TAG_CONVERSATIONDETAIL, "defaultNumber is null, not sending options request");
					return cdvUri;
				}
				cdvUri = defaultNumber.number;
			}
		}
		KinLog.d(TAG_CONVERSATIONDETAIL, "Exit getCDVUri: " + cdvUri + " nonContactNumber: "+ ConversationDetailFragment.nonContactNumber );
		return cdvUri;
	}

	// Confirms attachment removal. Yes removes it and No clears the thumbnail highlight; both
	// dismiss the dialog and set alertDialog back to null so the field can be reused.
	private void deleteImage() {
		KinLog.d(TAG_CONVERSATIONDETAIL, "Enter deleteImage");
		View.OnClickListener yesButton = new View.OnClickListener() {

			public void onClick(View v) {

				KinLog.d(TAG_CONVERSATIONDETAIL,
						"enableListener onClick");

				removeAttachment();
				alertDialog.dismiss();
				alertDialog = null;
			}
		};

		View.OnClickListener noButton = new View.OnClickListener() {

			public void onClick(View v) {

				KinLog.d(TAG_CONVERSATIONDETAIL,
						"cancelButton onClick");
				attachedThumbnail.setBackgroundResource(0);

				alertDialog.dismiss();
				alertDialog = null;
			}
		};
		alertDialog = (AlertDialog) DialogFactory.dialogWithTwoButtonsAndBoldMessage(
				ConversationDetailFragment.this, getString(R.string.delete_msg_title), getString(R.string.delete_msg), null, yesButton,
				noButton, 0, R.string.yes, R.string.no);

		alertDialog.show();

	}

	// Shows the dialed digits, keeping at most the last 16 characters. Example: a 20-character
	// string loses its first 4 characters.
	private void setText(String text) {
		KinLog.i(TAG_CONVERSATIONDETAIL, "setText : before text : " + text);

		Display d;
		int Measuredwidth = 0;

		Point size = new Point();

		WindowManager w = getWindowManager();

		if (android.os.Build.VERSION.SDK_INT >= 13) {
			w.getDefaultDisplay().getSize(size);
			Measuredwidth = size.x;
		} else {
			d = w.getDefaultDisplay();
			Measuredwidth = d.getWidth();
		}

		int maxTextLen;
		if (Measuredwidth <= 480)
			maxTextLen = 16;
		else
			maxTextLen = 16;

		if (text.length() > maxTextLen) {

			int trimLength = text.length() - maxTextLen;
			text = text.substring(trimLength);
		}

		KinLog.i(TAG_CONVERSATIONDETAIL, "setText : after text : " + text);
		if (numberDialedfld != null) {
			numberDialedfld.setText(text);
		}
	}

	// Builds the progress dialog and starts a foreground-priority HandlerThread whose looper backs
	// MarkAsReadHandler; onDestroy quits that looper.
	private void startHandlerThreads() {
		KinLog.i(TAG_CONVERSATIONDETAIL, "startHandlerThreads");

		progressDialog = DialogFactory
				.progressDialog(ConversationDetailFragment.this, getResources().getString(
						R.string.progress_creating_thumbnail));

		// Create handler thread for marking messages as read
		HandlerThread handleMarkAsReadThread = new HandlerThread(
				"MarkAsReadThread", android.os.Process.THREAD_PRIORITY_FOREGROUND);
		handleMarkAsReadThread.start();
		mMarkAsReadLooper = handleMarkAsReadThread.getLooper();
		mMarkAsReadHandler = new MarkAsReadHandler(mMarkAsReadLooper);
	}

	// Looks up contacts for nonContactNumber on the UI thread. With a match it takes the first id,
	// loads the contact and its numbers, and finishes the screen with a toast if the contact has
	// none. With no match it falls back to the number. Then the photo, the name and the send
	// listener are refreshed.
	private void updateDisplayInfoOnContactUpdate() {
		KinLog.i(TAG_CONVERSATIONDETAIL, "updateDisplayInfoOnContactUpdate");
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				List<Integer> contactIdList =
						UIUtils.getContactIdsForNgnPhoneNumber(new NgnPhoneNumber(nonContactNumber));
				if (contactIdList != null && contactIdList.size() > 0) {

					contactId = contactIdList.iterator().next();
					contact =mNgnContactService.getContactById(contactId);
					if (contact != null) {
						numberList = contact.getPhoneNumbers();
					}

					if(contact!=null)
					{
						if ( numberList.size() == 0 ||  contact.getPhoneNumbers()==null ||
								contact.getPhoneNumbers().size() == 0) {
							// Contact has no numbers
							KinLog.d(
									TAG_CONVERSATIONDETAIL,
									"numberListnumberList in the contact is zero....displaying toast and exiting.");
							Toast toast = Toast.makeText(
									ConversationDetailFragment.this,
									getString(R.string.no_contact), Toast.LENGTH_LONG);
							toast.show();
							isActivityFinished = true;
							finish();
						}
						displayName=contact.getDisplayNameByOrder();
					}

				}
				else {
					contactId = -1;
					displayName = ConversationDetailFragment.nonContactNumber;
				}

				refreshContactPhoto();
				refreshDisplayName();
				// A new listener is built because SendButtonListner copies the number and id at
				// construction.
				sendButton.setOnClickListener(new SendButtonListner(
						nonContactNumber,
						contactId));
				messageBkp = null;
			}

		});
	}

	// Resolves the display name and action-bar avatar by contactId or, failing that, by a number
	// lookup; it returns true in every case. The photo is only loaded on the contactId path.
	private boolean setViewForContactOrNonContact() {
		KinLog.i(
				TAG_CONVERSATIONDETAIL,
				"setViewForContactOrNonContact "
						+ contactId);

		boolean isLauncedFromConversation = false;
		Bitmap thumbnail = null;

		NgnContact contact = null;

		if (contactId > 0) {
			contact=NgnEngine.getInstance().getContactService().getContactById(contactId);
			if (contact != null) {
				if (!isLauncedFromConversation) {
					thumbnail = contact.getPhoto();
				}
				displayName = contact.getDisplayName();
			} else {
				displayName = ConversationDetailFragment.nonContactNumber;
			}
		} else {
			ArrayList<NgnContact> contactList=NgnEngine.getInstance().getContactService().getContactListByNumber(new NgnPhoneNumber(nonContactNumber));

			if (contactList != null && contactList.size()>0) {
				contact = contactList.iterator().next();
				displayName = contact.getDisplayName();
			} else {
				displayName = ConversationDetailFragment.nonContactNumber;
			}
		}

		ActionBar mActionBar = getActionBar();
		RelativeLayout mview = (RelativeLayout) mActionBar.getCustomView();
		ImageButton conversationDetailPhoto = (ImageButton) mview
				.findViewById(R.id.conversation_detail_photo);

		if (thumbnail != null) {
			contactPicture = UIUtils.getRoundedCornerBitmap(
					thumbnail, thumbnail.getWidth(),
					thumbnail.getHeight(), 1, 1);
			background = new BitmapDrawable(contactPicture);
			conversationDetailPhoto.setBackgroundDrawable(background);
		} else {
			// Without a photo a known contact or "Private Number" gets the plain avatar; any other
			// number gets the add-contact avatar.
			if(contactId > 0)
			{
				conversationDetailPhoto.setBackgroundResource(R.drawable.ic_avatar_contact);
			}
			else if(displayName!=null && displayName.equals("Private Number"))
			{
				conversationDetailPhoto.setBackgroundResource(R.drawable.ic_avatar_contact);
			}
			else
			{
				conversationDetailPhoto.setBackgroundResource(R.drawable.ic_avatar_add_contact);
			}
		}
		sendButton
		.setOnClickListener(new SendButtonListner(
				ConversationDetailFragment.nonContactNumber,
				contactId));
		messageBkp = null;

		name = (TextView) mview
				.findViewById(R.id.conversation_detail_info);
		UIUtils utilObj = new UIUtils();
		name.setText(utilObj.reformatString(displayName));

		return true;
	}

	// Toggles between the soft keyboard and the emoji keyboard when UIUtils.hasKitKat() is false;
	// on those devices it only hides the switch button. The branch depends on what the helper
	// reports about the emoji keyboard; in one the input method is forced up, in the other the
	// spacer takes the keyboard's height.
	private void switchKeyboardAction() {
		KinLog.i(TAG_CONVERSATIONDETAIL, "Enter switchKeyboardAction "
				+ "isSoftKBVisible: " + isSoftKBVisible + " isEmojiVisible:"
				+ isEmojiVisible);

		if (!UIUtils.hasKitKat()) {
			if (!helper.isEmojiKeyboardVisible()) {
				helper.toggleEmojiKeyboard();
				KinLog.d(TAG_CONVERSATIONDETAIL, "Emoji keyboard is not visible");
				keyboardBufferView.setVisibility(View.GONE);
				isEmojiVisible = false;
				switchKeyboardButton.setVisibility(View.VISIBLE);
				switchKeyboardButton
						.setImageDrawable(getResources()
								.getDrawable(
										R.drawable.switch_keyboard_softkeyboard_imageview));

				if (!isSoftKBVisible) {
					KinLog.d(TAG_CONVERSATIONDETAIL, "Soft keyboard is not visible");
					InputMethodManager inputMethodManager = (InputMethodManager) this
							.getSystemService(Context.INPUT_METHOD_SERVICE);

					// The input method is only forced up when the composer is on screen, and the
					// flags are only updated in that case.
					if (editText.isShown()) {
						KinLog.d(TAG_CONVERSATIONDETAIL, "editText.isShown");
						editText.setFocusable(true);
						editText.setFocusableInTouchMode(true);
						editText.requestFocus();
						inputMethodManager.showSoftInput(editText,
								InputMethodManager.SHOW_FORCED);
						updateVisibility(bottomIconBar, View.GONE);
						isSoftKBVisible = true;
					}
				}
			} else { // handle Emojicons visible state
				KinLog.d(TAG_CONVERSATIONDETAIL, "Emoji keyboard is visible");
				helper.toggleEmojiKeyboard();
				updateViewFocus(editText, true);
				KinLog.d(TAG_CONVERSATIONDETAIL, "Emoji keyboard is visible");
				// After toggling, focus goes to the caption when an attachment is staged,
				// otherwise to the plain composer.
				if (hasAttachment && !textMessageAttachment.isFocused()) {
					textMessageAttachment.setFocusable(true);
					textMessageAttachment.setFocusableInTouchMode(true);
					textMessageAttachment.requestFocus();
					KinLog.d(TAG_CONVERSATIONDETAIL, "request forcus for typeTextMsgAttach");

				} else if (!editText.isFocused() && !hasAttachment) {
					editText.setFocusable(true);
					editText.setFocusableInTouchMode(true);
					editText.requestFocus();
					KinLog.d(TAG_CONVERSATIONDETAIL, "request forcus for typeTextMsg");
				}

				if (!isSoftKBVisible) {
					KinLog.d(
							TAG_CONVERSATIONDETAIL,
							"!isSoftKBVisible keyboardBufferView: "
									+ keyboardBufferView);

					// Size the buffer view to the keyboard height for its parent layout type
					if (keyboardBufferView.getParent() instanceof FrameLayout) {
						KinLog.d(TAG_CONVERSATIONDETAIL,
								"keyboardBufferView.getParent() instanceof FrameLayout");
						FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
								ViewGroup.LayoutParams.MATCH_PARENT,
								helper.getKeyboardHeight());
						keyboardBufferView.setLayoutParams(layoutParams);
					} else if (keyboardBufferView.getParent() instanceof RelativeLayout) {
						KinLog.d(TAG_CONVERSATIONDETAIL,
								"keyboardBufferView.getParent() instanceof RelativeLayout");
						RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
								ViewGroup.LayoutParams.MATCH_PARENT,
								helper.getKeyboardHeight());
						keyboardBufferView.setLayoutParams(layoutParams);
					} else if (keyboardBufferView.getParent() instanceof LinearLayout) {
						KinLog.d(TAG_CONVERSATIONDETAIL,
								"keyboardBufferView.getParent() instanceof LinearLayout");
						LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
								ViewGroup.LayoutParams.MATCH_PARENT,
								helper.getKeyboardHeight());
						keyboardBufferView.setLayoutParams(layoutParams);
					}
					keyboardBufferView.setVisibility(View.VISIBLE);

					if (editText.getText() != null
							&& !editText.getText().toString().isEmpty()) {
						KinLog.d(
								TAG_CONVERSATIONDETAIL,
								"editText.getText() != null && !editText.getText().toString().isEmpty() "
										+ "Length: "
										+ editText.getText().toString()
												.length());

						// Posted so the cursor moves to the end after the focus change already
						// queued.
						editText.post(new Runnable() {
							public void run() {
								editText.setSelection(editText.getText()
										.toString().length());
							}
						});
					}
					updateSendButton();
					isEmojiVisible = true;
					switchKeyboardButton
							.setImageDrawable(getResources()
									.getDrawable(
											R.drawable.switch_keyboard_softkeyboard_imageview));
				}
			}
		} else {
			KinLog.i(
					TAG_CONVERSATIONDETAIL,
					"This is Kit Kat device donot show Emoticons icon");
			switchKeyboardButton.setVisibility(View.GONE);
		}
	}

	// Giving focus makes the view focusable and shows the input method only if requestFocus
	// succeeds. Taking focus away hides it using the window token of the currently focused view,
	// so some view must still hold focus.
	private void updateViewFocus(View view, boolean isFocused) {
		KinLog.d(TAG_CONVERSATIONDETAIL, "Enter updateViewFocus view:" + view + " enable:" + isFocused);
		InputMethodManager manager = (InputMethodManager) this
				.getSystemService(Context.INPUT_METHOD_SERVICE);

		if (isFocused) {
			view.setFocusable(isFocused);
			view.setFocusableInTouchMode(isFocused);

			if (view.requestFocus()) {
				KinLog.d(TAG_CONVERSATIONDETAIL, "Enter updateViewFocus requestFocus success");
				manager.showSoftInput(view, InputMethodManager.SHOW_FORCED);
			}
		} else {
			view.setFocusable(isFocused);
			view.setFocusableInTouchMode(isFocused);
			manager.hideSoftInputFromWindow(this.getCurrentFocus()
					.getWindowToken(), 0);
		}
	}

	// Copies the launch extras into fields. Missing strings become null and missing ints 0, as
	// Bundle returns them. It also finds transitionText, so it must run after setContentView.
	private void processIntentParams(Intent intent) {
		Bundle b = intent.getExtras();
		displayName = b.getString("contact_name");
		nonContactNumber= b.getString("contact_number");
		contactId = b.getInt("contact_id");
		isForMoCall = b.getBoolean("launch_from_dialer");
		transitionText = (TextView)findViewById(R.id.transition_text_cdv);
		mThreadId = b.getInt("thread_id");
		notify_type = b.getString("type");

		KinLog.d(
				TAG_CONVERSATIONDETAIL,
				"nonContactNumber : "
						+ nonContactNumber
						+ " contactId: "
						+ contactId
						+ " displayName: "
						+ displayName
						+ " mThreadId : "+ mThreadId);
	}

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        KinLog.i("SmartChat::ConversationDetailFragment", "Enter onNewIntent");
        if (intent.getBooleanExtra("EXIT", false)) {
            KinLog.i("SmartChat::ConversationDetailFragment", "Exit CDV Activity()");
            finish();

        } else {
            // This is decided just before the intent's values are loaded, by comparing them with
            // the conversation now shown. It drives whether the
            // composer, keyboards and attachment view are reset for a different conversation.
            boolean isActiveUser = isActiveUser(intent.getExtras().getInt("contact_id"),
                    intent.getExtras().getString("contact_number"));
            processIntentParams(intent);

            if (!isActiveUser) {
                clearMessageComposer();
                clearMessageComposerMMS();

                if (isEmojiVisible && !UIUtils.hasKitKat()) {
                    helper.hideEmojiKeyboard();
                    isEmojiVisible = false;
                    KinLog.d("SmartChat::ConversationDetailFragment", "set   isEmojiVisible:" + isEmojiVisible);
                } else {
                    KinLog.i("SmartChat::ConversationDetailFragment", "This is Kit Kat device");
                }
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
                // A "decline" launch marks the soft keyboard as visible so the focus logic treats
                // the composer as open.
                isSoftKBVisible = notify_type.equalsIgnoreCase("decline");
            } 

            KinLog.d("SmartChat::ConversationDetailFragment", "nonContactNumber : " + nonContactNumber + " isSoftKBVisible: "+ isSoftKBVisible);

            if (notify_type != null && notify_type.equalsIgnoreCase("notify")) {
                Notifications.clearNotifications(NgnApplication.getContext());
            }

            ((LinearLayout) findViewById(R.id.cellular_call_layout)).setEnabled(true);
            ((LinearLayout) findViewById(R.id.ello_call_layout)).setEnabled(true);

            setTextHintEllo();
            updateWiFiCallingButton();
            // Any MSRP session belongs to the previous conversation; formConversationDetailList
            // looks up the new one.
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

            // Replaced because the old listener still holds the previous number and contact id.
            sendButton.setOnClickListener(null);
            sendButton.setOnClickListener(new SendButtonListner(nonContactNumber, contactId));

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
                if (listView != null && listView.getFooterViewsCount() <= 0) {
                    listView.addFooterView(footer);
                }
                if (listView != null) {
                    listView.setAdapter(mConversationDetailAdapter);
                }                
                KinLog.i("SmartChat::ConversationDetailFragment", "setSelection # 4 @ " + mConversationDetailAdapter.getCount());
                listView.setSelection(mConversationDetailAdapter.getCount());
                updateSendButton();
                // 10: mark-as-read message
                mMarkAsReadHandler.sendEmptyMessage(10);
                if (FeaturesUtil.isMMTelOnlyFeatureEnabled()) {
                    switchKeyboardButton.setVisibility(View.GONE);
                }
                displayClientVersionPopUp(ConversationDetailFragment.this);

                LinearLayout bottomBarLayout = (LinearLayout) findViewById(R.id.input_bar);

                // A "Private Number" conversation gets no input bar, so nothing can be typed to
                // it.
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
                if (isForMoCall) {
                	initiateVoiceChat(b.getString("number_dialed"), b.getInt("call_category"));
                }     
            }
        }
    }

    // Builds the options menu from the contact and favourite state. When the number is not private
    // the tapped position is shifted by one before the switch. Example: not private, tapping row 2
    // runs case 3, which erases the history; for a private number row 0 runs case 0.
    private void showOptionMenu() {

        boolean isDisplayDefaultNumberSelection = false;

        List<Integer> contactIdList = UIUtils.getContactIdsForNgnPhoneNumber(new NgnPhoneNumber(nonContactNumber));

        boolean isContactExists = false;
        // A contact counts as existing when contactId is positive or the number lookup returned
        // any list, even an empty one.
        if (contactId > 0 || contactIdList != null) {
            isContactExists = true;
        }
        KinLog.d("SmartChat::ConversationDetailFragment", "isContactExists : " + isContactExists);
        final boolean contactExists = isContactExists;

        boolean isContactFavorite = false;
        if (isContactExists && contact != null) {
            isContactFavorite = Engine.getInstance().getDatabaseService().isContactFavorite(contactId);
            KinLog.d("SmartChat::ConversationDetailFragment", "favorite : " + isContactFavorite);
        }
        final boolean isFavorite = isContactFavorite;

        KinLog.d("SmartChat::ConversationDetailFragment", "isFavorite : " + isFavorite);

        final boolean privateNumber = (nonContactNumber != null && nonContactNumber.equals("Private Number")) ? true
                : false;
        ConversationDetailOptionMenuAdapter adapter = new ConversationDetailOptionMenuAdapter(this, privateNumber,
                isContactExists, isDisplayDefaultNumberSelection, isFavorite);

        AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, final View arg1, int position, long arg3) {
                KinLog.d("SmartChat::ConversationDetailFragment", "position : " + position);
                if (!privateNumber) {
                    position++;
                }
                switch (position) {
                case 0:
                    if (privateNumber) {
                        KinLog.i("SmartChat::ConversationDetailFragment", "privateNumber :Do erase history");
                        dialog.dismiss();
                        boolean eraseStatus = NgnEngine.getInstance().getIxvoliaMessagingService().eraseHistoryFromNative(mThreadId);
                        if (eraseStatus) {
                            KinLog.i("SmartChat::ConversationDetailFragment", "Erase History Success. Finish and close the activity");                            
                            finish();
                            // On success the activity finishes and break leaves the switch,
                            // skipping the dismiss below; on failure a toast is shown.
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
					// When several contacts share the number, the first of them is opened.
					if (contactIdList != null && contactIdList.size() > 1) {
						int firstMultiContactId = contactIdList.iterator().next();
						KinLog.i("SmartChat::ConversationDetailFragment", "Contact exists launch multi contact detail activity firstMultiContactId: " + firstMultiContactId);
						ConversationListUtil.startActivity(ConversationDetailFragment.this, ConversationListUtil.SCREEN_CONTACT_DETAIL, firstMultiContactId);
					} else if (contactExists) {
                        KinLog.i("SmartChat::ConversationDetailFragment", "Contact exists launch detail activity");
                        ConversationListUtil.startActivity(ConversationDetailFragment.this, ConversationListUtil.SCREEN_CONTACT_DETAIL, contactId);
                    } else {
                        KinLog.i("SmartChat::ConversationDetailFragment", "Contact does not exists launch add contact activity");
                        ConversationListUtil.startContactActivity(ConversationDetailFragment.this, nonContactNumber);
                    }
                    dialog.dismiss();
                    break;
                case 2:
                    KinLog.i("SmartChat::ConversationDetailFragment", "Create Shortcut");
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
        // "Private Number" only skips refreshing the send button.
        if(nonContactNumber != null){
            if(nonContactNumber.equals("Private Number") ){
                view.setVisibility(visibility);
                KinLog.i("SmartChat::ConversationDetailFragment", "updateVisibility :return for Private number");
            }else
            {
                view.setVisibility(visibility);
                updateSendButton();
            }
        }else{
            view.setVisibility(visibility);
            updateSendButton();
        }
    }
    /**
     * display client version pop-up
     * @param context
     */
    public void displayClientVersionPopUp(Context context) {
        KinLog.i("SmartChat::ConversationDetailFragment", "displayClientVersionPopUp");
        if (!TextUtils.isEmpty(ConversationLists.configVersionDate)) {
            Calendar cal = Calendar.getInstance();
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
            format.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
            String formattedDate = format.format(cal.getTime()); // Formatted Datetime
            KinLog.d("SmartChat::ConversationDetailFragment", "Formatted Date Time => " + formattedDate);
            SimpleDateFormat trackformat = new SimpleDateFormat("yyyy-MM-dd");
            String trackDate = trackformat.format(cal.getTime()); // Track Date (the day the popup was last displayed)
            KinLog.v("SmartChat::ConversationDetailFragment", "track Date => " + trackDate);
            // Today is formatted and parsed back with the same UTC format so it compares with the
            // deadline parsed from the configuration.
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
            if (expiryDate.compareTo(ConversationLists.warningDate) > 0) {
                KinLog.i("SmartChat::ConversationDetailFragment", "Date difference is more cant display the popup");
            } else if (currentDate.compareTo(expiryDate) > 0) {
                KinLog.i("SmartChat::ConversationDetailFragment", "Deadline date crossed");
                if (isWarningPopUp && mAlertDialog != null) {
                    mAlertDialog.dismiss();
                    ConversationLists.clearNotification();
                    isWarningPopUp = false;
                }
                if(NgnSipService.isAppRegistered){
                    Engine.getInstance().getSipService().unRegister();
                }
                
                
            } else if (isWarningPopUp) {
                KinLog.v("SmartChat::ConversationDetailFragment", "Popup is already there no need to display");
            } else {                
            	if (previousDate == null) {
                	displayPopUp(dateToDisplay, context);
                	previousDate = trackDate;
                } else if (!trackDate.equalsIgnoreCase(previousDate)) {
                    displayPopUp(dateToDisplay, context);
                    previousDate = trackDate;
                    
                }
                if (previousDate != null) {
                	configService.putString("EXPIRY_POPUP_DISPLAY_DATE.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", previousDate);
                    configService.commit();
                }
            }
        }
    }
    
    // Shows the update prompt with the deadline date. Update opens the app's page through a
    // market: URI, falling back to an http store page when nothing handles that URI. Every close
    // path clears isWarningPopUp.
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
        if (mReceiverRegistered) {
            unregisterReceiver(mSipReceiver);
            unregisterReceiver(mEventReceiver);
            unregisterReceiver(mMessageUpdateReceiver);
            unregisterReceiver(mMMSUpdateReceiver);
            mReceiverRegistered = false;
        }
        if (mMarkAsReadLooper != null) {
            mMarkAsReadLooper.quit();
        }

        if (mAVSession != null) {
            mAVSession.setContext(null);
            mAVSession.decRef();
        }        
        // Unsent text from both composers is kept in the static messageBkp; sendMessage uses it if
        // both composers are empty.
        if(null != typeMessage && null != typeMessage.getText() && null != textMessageAttachment && null != textMessageAttachment.getText()) {        	
        	String message = typeMessage.getText().toString() + textMessageAttachment.getText().toString();
        	if (!message.isEmpty()){
        		messageBkp = typeMessage.getText().toString() + textMessageAttachment.getText().toString();
        	}        	
        }        
        contactId = 0;
        nonContactNumber = null;
        event_Id = 0;
        cdvScrollNumberList = null;
        avSessionId=0;
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        if(homeLineCallDialog!= null && homeLineCallDialog.isShowing()) {
            homeLineCallDialog.dismiss();
        }
        setText("");
        RegistrationRulesUtil.isTonePlayed = false;
    }

    // With a positive incoming id, the same conversation means the same contactId; otherwise the
    // numbers are compared with NgnPhoneNumber.isEqual, and a null on either side gives false.
    // Example: current contactId 5 and incoming id 5 give true; incoming id 0 with a matching
    // number also gives true.
    private boolean isActiveUser(int contactUID, String recNumber) {
        boolean isActiveUser = false;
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

    @Override
    protected void onResume() {
        super.onResume();

        KinLog.i("SmartChat::ConversationDetailFragment", "onResume()");

        // The share button is shown only while attachments are allowed.
        boolean isAttachmentEnabled = KinetoPhoneStateListener.enableAttachment();
        if (shareButton != null && isAttachmentEnabled) {
            shareButton.setVisibility(View.VISIBLE);
        } else {
            shareButton.setVisibility(View.GONE);
        }


        isActivityResumed = true;

        cdvNumberList = new ArrayList<NgnPhoneNumber>();
        cdvScrollNumberList = new ArrayList<NgnPhoneNumber>();

        // A saved contact contributes all its numbers; a bare number contributes itself; with
        // neither both lists stay empty.
        if (contactId > 0) {

            cdvNumberList = NgnEngine.getInstance().getContactService().getContactInformation(contactId);
            cdvScrollNumberList = cdvNumberList;
        }
        else if (nonContactNumber != null) {
            NgnPhoneNumber number = new NgnPhoneNumber(nonContactNumber);
            cdvNumberList.add(number);
            cdvScrollNumberList.add(number);
        }

        // Selects the last row, index getCount() - 1, on the first resume in the process only.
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

            // The adapter must exist before formConversationDetailList, which clears it and fills
            // it.
            mConversationDetailAdapter = new ConversationDetailAdapter(this,contactId,nonContactNumber,mResendMessageClickListener);

            NgnPhoneNumber ngnPhoneNumber = new NgnPhoneNumber(nonContactNumber);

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
            if ((listView != null)
                    && (listView.getFooterViewsCount() <= 0)) {
                listView.addFooterView(footerView);
            }


            if (listView != null) {
                listView.setAdapter(mConversationDetailAdapter);
            }

            KinLog.i("SmartChat::ConversationDetailFragment", "setSelection # 3 @ "
                    + mConversationDetailAdapter.getCount());
            listView.setSelection(mConversationDetailAdapter.getCount());

            // MarkAsReadHandler ignores the what-code, so any message marks the thread read on its
            // own thread.
            mMarkAsReadHandler.sendEmptyMessage(10);

            displayClientVersionPopUp(this);
        }

    }

    // Stops draft results from reaching a stopped screen, then saves the composer as a draft, but
    // only for a conversation that already has rows.
    @Override
    protected void onStop() {
        super.onStop();
        KinLog.i("SmartChat::ConversationDetailFragment", "onStop()");

        cdvNumberList = null;

        if (mDraftsReceiver != null) {
            mDraftsReceiver.setReceiver(null);
        }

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

                // Attachments are refused during an active call when pullback is enabled.
                if (AVChat.isActiveSession() && RegistrationRulesUtil.isPullbackEnabled()) {
                    Toast.makeText(this, R.string.toast_mms_attachment_during_wifi_call,
                            Toast.LENGTH_SHORT).show();

                    KinLog.i("SmartChat::ConversationDetailFragment", "MMS feature is not available during WiFi call.");
                    break;

                }
                updateShareButton();
                handleShareButtonClick();
                break;

            // Opens contact details: the first of several contacts sharing the number, or the
            // saved contact, or add-contact with the name. A "Private Number" does nothing.
            case R.id.conversation_detail_photo:
                List<Integer> contactIds = UIUtils.getContactIdsForNgnPhoneNumber(new NgnPhoneNumber(
                        nonContactNumber));

                if (contactIds != null && contactIds.size() > 1) {
                    int firstMultiContactId = contactIds.iterator().next();
                    KinLog.i("SmartChat::ConversationDetailFragment", "Contact exists launch multi contact detail activity firstMultiContactId: " + firstMultiContactId);
                    ConversationListUtil.startActivity(this, ConversationListUtil.SCREEN_CONTACT_DETAIL,
                            firstMultiContactId);
                }
                else if ((contactId > 0)) {

                    ConversationListUtil.startActivity(this, ConversationListUtil.SCREEN_CONTACT_DETAIL,
                            contactId);
                }
                else{
                    if(nonContactNumber!=null && nonContactNumber.equals("Private Number")){
                        KinLog.i("SmartChat::ConversationDetailFragment","conversation_detail_photo click for private Num");
                    }else
                        ConversationListUtil.startContactActivity(this,displayName);
                }
                break;

            case R.id.cellular_call_layout:

                KinLog.i("SmartChat::ConversationDetailFragment", "Cellular Call");

                // Removes duplicates, relying on NgnPhoneNumber.equals, then calls the number
                // marked as default. Example: numbers [A, A, B] become [A, B]; if B is the default
                // calling number B is called, and if neither is marked no call is made.
                if (contactId > 0 && numberList != null && numberList.size() > 1) {

                    KinLog.i("SmartChat::ConversationDetailFragment",
                            "contactId > 0 && numberList != null && numberList.size() > 1");
                    String defaultCallNumber = null;

                    // Default number to call to contact
                    ArrayList<NgnPhoneNumber> tempNumberList = new ArrayList<NgnPhoneNumber>();
                    for (NgnPhoneNumber phnum : numberList) {
                        if (!tempNumberList.contains(phnum)) {
                            tempNumberList.add(phnum);
                        }
                    }

                    if (tempNumberList != null && tempNumberList.size() > 1) {

                        Iterator<NgnPhoneNumber> iterator = tempNumberList.iterator();
                        while (iterator.hasNext()) {

                            NgnPhoneNumber num = iterator.next();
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
                else if (contactId > 0 && numberList != null) {

                    if(numberList.size()==0){
                        KinLog.d("SmartChat::ConversationDetailFragment","numberListnumberList in the contact is zero....displaying toast and exiting.");
                        Toast.makeText(this,getString(R.string.no_contact), Toast.LENGTH_LONG).show();
                        isActivityFinished = true;

                        finish();
                        break;
                    }

                    String numberToCall = numberList.get(0).getNumber();
                    makeCall(numberToCall);
                }
                else {

                    // With no contact id or no loaded numbers, the raw conversation number is called as it is.
                    makeCall(nonContactNumber);
                }

                break;


            case R.id.ello_call_layout:
                KinLog.i("SmartChat::ConversationDetailFragment", "Ello Call");

                // Emergency numbers go to the system dialer instead of an IP call.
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

                    // Works out the user's own number from the IMPU for a self-call check.
                    // Example: "sip:+15550001@" followed by the realm splits to "sip:+15550001"
                    // and yields "+15550001"; "tel:+15550001" yields "+15550001".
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
                        phoneNumber = impu.substring(impu.indexOf("tel:") + 4, impu.length());
                    }
                    KinLog.d("SmartChat::ConversationDetailFragment", "phoneNumber : " + phoneNumber + " nonContactNumber : " + nonContactNumber);
                    if (phoneNumber.equalsIgnoreCase(nonContactNumber)) {
                        KinLog.w("SmartChat::ConversationDetailFragment","calling to self is not allowed");
                        ConversationDetailUtil.displayToast(R.string.toast_self_call);
                        return;
                    }

                    // Launch AVChatPage as a call is initiated.
                    initiateVoiceChat(nonContactNumber, 1);

                } else {
                    KinLog.w("SmartChat::ConversationDetailFragment", "device not registered");

                    // When not registered the call button instead puts an invite message in the
                    // composer and opens it.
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

    // Status 0 (registered) resets the tone flag; status 1 (deregistered) drops call and MSRP
    // state and refreshes the call icon. Both then refresh the hint and the send button.
    private void updateMenuItemStatus(final int status) {

        KinLog.d("SmartChat::ConversationDetailFragment", "updateMenuItemStatus: status " + status);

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

    // Places a cellular call. '#' is encoded as "%23" so Uri.parse does not read it as a fragment.
    // Example: "*72#" becomes "tel:*72%23". Emergency numbers open the dialer with ACTION_DIAL;
    // other numbers use ACTION_CALL.
    private void initiateCall(String num) {
        KinLog.d("SmartChat::ConversationDetailFragment", "initiateCall :");
        if (num != null) {
            try {

                if(num.contains("#")){
                    String encoded = Uri.encode("#");
                    num = num.replace("#", encoded);
                }
                Intent callIntent;
                if (PhoneNumberUtils.isEmergencyNumber(num)) {
                    KinLog.i("SmartChat::ConversationDetailFragment","EmergencyNumber : Place over Cellular");
                    callIntent = new Intent(Intent.ACTION_DIAL);
                } else {
                    callIntent = new Intent(Intent.ACTION_CALL);
                }
                callIntent.setData(Uri.parse("tel:" + num));
                callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                NgnApplication.getContext().startActivity(callIntent);
                AnalyticsLogger.logAppMoCs();
            } catch (ActivityNotFoundException activityException) {
                KinLog.e("Calling a Phone Number", "Call failed"
                        + activityException.toString());
            }
        }

    }

    // Keeps only digits and '+'. Example: "(555) 123-4567" becomes "5551234567" and "+1 555"
    // becomes "+1555".
    private String getValidPhoneNumber(String phoneNum) {
        String retainer = "[^0-9+]";
        String replace_with = "";
        return phoneNum.replaceAll(retainer, replace_with);
    }

    // Sends the composer's content to the conversation address: MMS when an attachment is staged,
    // SMS otherwise. An invalid recipient shows a dialog instead, and an attachment without mobile
    // data shows a toast. After a send the composer is cleared and the stored draft deleted.
    private void sendMessage(final String phoneNumber, int threadId) {
        KinLog.d("SmartChat::ConversationDetailFragment", "sendMessage() : threadId : " + threadId
                + " phone number : " + phoneNumber);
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
        // Both composers are joined because only one holds text at a time; an empty result falls
        // back to the backup kept by onDestroy.
        String message = typeMessage.getText().toString()
                + textMessageAttachment.getText().toString();
        if (message.isEmpty() && messageBkp != null) {
            message = messageBkp;
        }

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

    // Empties both composers, only touching the ones that have text, and drops the static backup;
    // a staged attachment stays.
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


        messageBkp = null;
    }

    private void resetRCSVariables() {

        KinLog.i("SmartChat::ConversationDetailFragment", "resetRCSVariables");

        clearMSRPParameters();

    }

    // Empties both composers unconditionally and removes the staged attachment, used after an MMS
    // send and when switching conversation.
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

    // Looks for an existing send/receive MSRP session for this conversation's address, converted
    // to E.164 and to a SIP URI. It does nothing while deregistered; an invalid URI leaves
    // mMsrpSession unchanged.
    private void setExistingMsrpSession() {
        KinLog.i("SmartChat::ConversationDetailFragment", "Enter setExistingMsrpSession nonContactNumber : "
                + nonContactNumber);
        if (!NgnSipService.isAppRegistered) {
            KinLog.i("SmartChat::ConversationDetailFragment", "Exit setExistingMsrpSession as device is deregistered");
            return;
        }
        String uriNumber = getCDVUri();

        if (uriNumber != null) {
            String validUri = NgnMsrpUtil.getValidSipUri(DtoUtils.ConvertNumberToE164(uriNumber));
            KinLog.d("SmartChat::ConversationDetailFragment", "validUri in setExistingMsrpSession  " + validUri);

            if (!NgnStringUtils.isNullOrEmpty(validUri)) {
                mMsrpSession = NgnMsrpSession.hasSendRecvSession(validUri);

            } else {
                KinLog.d("SmartChat::ConversationDetailFragment", "InValid Uri " + validUri);
            }
            KinLog.i("SmartChat::ConversationDetailFragment", "Exit setExistingMsrpSession mMsrpSession:"
                    + mMsrpSession);
        }

    }

    // Sends through the MMS library. The text comes from the caption when an attachment is staged,
    // otherwise from typeMessage. The image is the compressed copy when mAttachmentImagePath was
    // set, otherwise the model's own bitmap.
    private void sendMMSAsDefaultApp(String number) {

        KinLog.d("SmartChat::ConversationDetailFragment", "sendMMSAsDefaultApp");

        String messageText = null;
        if (!hasAttachment) {
            messageText = typeMessage.getText().toString();
        } else {
            messageText = textMessageAttachment.getText().toString();
        }


        Bitmap image = null;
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

     // Carries the URI, resend flag and type string from displayAttachmentView to
     // CreateImageThumbnail.
     private class DisplayAttachmentInfo
    {
        Uri mAttachmentUri;
        boolean mIsMMSResend;
        String mAttachTypeString;

        public DisplayAttachmentInfo(String attachTypeString,boolean IsMMSResend,Uri attachmentUri) {
            mAttachmentUri = attachmentUri;
            mIsMMSResend = IsMMSResend;
            mAttachTypeString = attachTypeString;
            KinLog.i("SmartChat::ConversationDetailFragment", "DisplayAttachmentInfo: mAttachmentUri="+ mAttachmentUri + " mIsMMSResend="+mIsMMSResend +" mAttachTypeString= "+ mAttachTypeString);
        }
    }

    /**
     * Sends an MMS with the current attachment.
     * @param number recipient number
     * @param ResendFrmLongChat resend flag (not used here)
     */
    private void sendMms(String number, boolean ResendFrmLongChat){
        // Needs cellular service; without it a toast is shown.
        KinLog.d("SmartChat::ConversationDetailFragment", "Enter sendMms for number : "+ number);
        Intent sendIntent = null;
        if(KinetoPhoneStateListener.isCellularServiceAvailable != true)
        {
             KinLog.i("SmartChat::ConversationDetailFragment","isCellularServiceAvailable unable to send mms: "+ KinetoPhoneStateListener.isCellularServiceAvailable);
                Toast.makeText(this, R.string.str_toast_unable_to_send_mms, Toast.LENGTH_LONG).show();

        }else {
            if(mAttachmentInfo != null){
                int attachType = AttachmentInfo.getAttachmentType(mAttachmentInfo.mAttachmentType);
                // Only attachment types 1, 2 and 3 lead to a send; other types leave the switch
                // without one.
                switch(attachType){

                case 1:
                case 2:
                case 3:
                    if(UIUtils.hasKitKat())
                    {
                        // As the default SMS app the library sends directly; otherwise the
                        // attachment, body, address and type are handed to another app through a
                        // send intent, with a device check choosing the action string.
                        if(UIUtils.isDefaultSmsApp())
                        {
                            sendMMSAsDefaultApp(number);
                        }
                        else{
                            /*if it is not the default SMS application, open intent fot example in jelly bean*/
                            String buildModel =  Build.MODEL ;
                            KinLog.d("SmartChat::ConversationDetailFragment", "buildModel : "+ buildModel);
                            if(NgnApplication.isHTC())
                            {
                            sendIntent = new Intent("android.intent.action.SEND_MSG");
                            }
                            else {
        
                                sendIntent = new Intent(Intent.ACTION_SEND);
                            }
                            sendIntent.putExtra(Intent.EXTRA_STREAM, mAttachmentInfo.mAttachmentModel.getAttachmentUri());
                            String messageText = typeMessage.getText().toString() + textMessageAttachment.getText().toString();
                            KinLog.d("SmartChat::ConversationDetailFragment", "messageText: "+ messageText);
                            if(!messageText.isEmpty()){
                                sendIntent.putExtra("sms_body", messageText);
                            }
                            else{
                                // A single space is used as the body when there is no text.
                                sendIntent.putExtra("sms_body", " ");
                            }
                            sendIntent.putExtra("address", number);
                            sendIntent.putExtra("exit_on_sent", true);
                            sendIntent.setType(mAttachmentInfo.mAttachmentType);
                            startActivity(sendIntent);
                            AnalyticsLogger.logAppMoMms();
                            KinLog.d("SmartChat::ConversationDetailFragment", "mAttachmentInfo.mAttachmentModel.getAttachmentUri() :: "+ (mAttachmentInfo.mAttachmentModel.getAttachmentUri()));
                        }
                    }
                    else
                    {
                        sendMMSAsDefaultApp(number);
                    }
                    mAttachmentModel = null;
                    AnalyticsLogger.logAppMoMms();
                    break;
                }
            }
        }
    }

    // Refuses addresses longer than 20 characters. When this app is not the default SMS app the
    // message is handed to that app; otherwise the number is converted to E.164 if needed and sent
    // here, over Wi-Fi only when the Wi-Fi SMS feature and its registration tag are both on.
    private void sendSMS(String number, String message) {
        KinLog.i("SmartChat::ConversationDetailFragment", "Enter sendSMS message: "+ message);
        boolean wifiSmsRequired = true;
        if(number.length()>20)
        {
            Toast.makeText(this, getResources().getString(R.string.str_max_digit_crossed), Toast.LENGTH_LONG).show();
            return;
        }
        if(!UIUtils.isDefaultSmsApp())
        {
            sendMsgAsIntent(number, message);
        }
        else{
            if(!SmartChatDialer.checkIfNumberInE164Format(number)){
                KinLog.e("SmartChat::ConversationDetailFragment", "sendSMS message : NUmber is not formatted"+number);
                number = DtoUtils.ConvertNumberToE164(number);
            }
            else
            {
                KinLog.e("SmartChat::ConversationDetailFragment", "sendSMS message : NUmber is already formatted"+number);
            }
            SendSMSMessage.sendSMSFromEllo(this, number, message, (!FeaturesUtil.isWiFiSMSEnabled(getApplicationContext())||!RegistrationRulesUtil.FeatureTagTypeForRegRes.isRegResWithWiFiSms)?false:wifiSmsRequired);
        }
        
    }

    @SuppressLint("NewApi")
    private void sendMsgAsIntent(String number, String message) {
        KinLog.i("SmartChat::ConversationDetailFragment", "Enter sendMsgAsIntent");
        String smsTo = "smsto:"+number;
        String defaultSmsPackageName = Telephony.Sms.getDefaultSmsPackage(NgnApplication.getContext());
        Uri uri = Uri.parse(smsTo);
        Intent sendIntent = new Intent(Intent.ACTION_SENDTO, uri);
        sendIntent.putExtra("sms_body", message);
        if (defaultSmsPackageName != null)
        {
            sendIntent.setPackage(defaultSmsPackageName);
        }
        startActivity(sendIntent);
        KinLog.i("SmartChat::ConversationDetailFragment", "Exit sendMsgAsIntent");
    }

    

    private void closeRunningSession() {
        KinLog.i("SmartChat::ConversationDetailFragment", " Enter closeRunningSession");
        this.clearMSRPParameters();
    }

    // Shows the share menu; rows 0 to 6 start a camera photo, photo pick, video capture, video
    // pick, audio recording, tone pick or contact pick, each with the request code that
    // onActivityResult expects.
    private void handleShareButtonClick() {
        KinLog.i("SmartChat::ConversationDetailFragment", "Enter handleShareButtonClick");
        ShareMenuAdapter adapter = new ShareMenuAdapter(this);

        AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                KinLog.d("SmartChat::ConversationDetailFragment", "position : "+position);
                switch(position){
                case 0:
                    KinLog.i("SmartChat::ConversationDetailFragment", "Take picture");
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    // With UIUtils.hasKitKat() true and external storage allowed, a MediaStore row
                    // is created first and passed as EXTRA_OUTPUT, so the camera writes the full
                    // photo there.
                    if(UIUtils.hasKitKat() && NgnApplication.isExternalStorageAllowed()){
                        KinLog.d("SmartChat::ConversationDetailFragment", "On Kit-Kat devices and NonSamsung store camera content into External Media");
                        ContentValues values = new ContentValues();
                        values.put(MediaStore.Images.Media.TITLE, "camera.png");
                        mCameraImageUri = getContentResolver().
                                insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, mCameraImageUri);
                        KinLog.i("SmartChat::ConversationDetailFragment", "Take picture mImageUri"+mCameraImageUri.getPath());
                    }
                    startActivityForResult(intent,REQUEST_CODE_TAKE_PICTURE);
                    dialog.dismiss();
                    break;
                case 1:
                    KinLog.i("SmartChat::ConversationDetailFragment", "Choose picture");
                    Intent imageIntent;
                    if (UIUtils.hasKitKat()){
                        imageIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT);

                        imageIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                        imageIntent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
                    }
                    else{
                        imageIntent = new Intent(Intent.ACTION_GET_CONTENT);
                    }
                    imageIntent.setType("image/*");
                    String title = null;
                    Intent chooserIntent = Intent.createChooser(imageIntent, title);
                    startActivityForResult(chooserIntent,REQUEST_CODE_CHOOSE_PHOTO);
                    dialog.dismiss();
                    break;
                case 2:
                    KinLog.i("SmartChat::ConversationDetailFragment", "Shoot Video");
                    // Video capture is limited to the lowest quality, 256000 bytes and the low
                    // camcorder profile's default duration.
                    int durationLimit = getVideoCaptureDurationLimit();
                    Intent videoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
                    videoIntent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);
                    videoIntent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, 256 * 1000L);  // 256 kB limit
                    videoIntent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, durationLimit);

                    startActivityForResult(videoIntent, REQUEST_CODE_SHOOT_VIDEO);
                    dialog.dismiss();
                    break;
                case 3:
                    KinLog.i("SmartChat::ConversationDetailFragment", "Choose Video");
                    Intent videoIntent1 = new Intent(Intent.ACTION_GET_CONTENT);
                    videoIntent1.setType("video/*");
                    String title1 = null;
                    Intent chooserIntent1 = Intent.createChooser(videoIntent1, title1);
                    startActivityForResult(chooserIntent1,REQUEST_CODE_CHOOSE_VIDEO);
                    dialog.dismiss();
                    break;
                case 4:
                    KinLog.i("SmartChat::ConversationDetailFragment", "Record audio");
                    Intent recordAudioIntent = new Intent("android.provider.MediaStore.RECORD_SOUND");
                    startActivityForResult(recordAudioIntent, REQUEST_CODE_RECORD_MESSAGE);
                    dialog.dismiss();
                    break;
                case 5:
                    KinLog.i("SmartChat::ConversationDetailFragment", "Send song");
                    Intent pickMusicIntent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
                    pickMusicIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, false);
                    pickMusicIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
                    pickMusicIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_INCLUDE_DRM, false);
                    pickMusicIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, "Select audio");
                    Intent chooserIntent2 = Intent.createChooser(pickMusicIntent, null);
                    startActivityForResult(chooserIntent2, REQUEST_CODE_SEND_SONG);
                    dialog.dismiss();
                    break;
                case 6:
                    KinLog.i("SmartChat::ConversationDetailFragment", "Contact");
                    Intent contactIntent = new Intent(Intent.ACTION_PICK);
                    contactIntent.setType(Contacts.CONTENT_TYPE);
                    Intent chooserIntent3 = Intent.createChooser(contactIntent, null);
                    startActivityForResult(chooserIntent3, REQUEST_CODE_SHARE_CONTACT);
                    dialog.dismiss();
                    break;
                }
            }
        };

        dialog = (AlertDialog)DialogFactory.dialogWithTitle(this, adapter, onItemClickListener,
                getString(R.string.menu_choose), null);

        dialog.show();
    }

    // Returns the default recording duration, in seconds, of the low-quality camcorder profile.
    private int getVideoCaptureDurationLimit() {
        CamcorderProfile camcorder = CamcorderProfile.get(CamcorderProfile.QUALITY_LOW);
        return camcorder.duration;
    }

    // Stages an attachment and switches the composer to caption mode. Images load asynchronously
    // through CreateImageThumbnail; video, audio, contact and location build their model here.
    // Typed text moves into the caption, the thumbnail and long-press viewer are set up, and the
    // send button is refreshed at the end.
    private void displayAttachmentView(final Uri attachmentUri, int attachmentType, boolean IsMMSResend, String attachTypeString, int eventId) {
        KinLog.d("SmartChat::ConversationDetailFragment", "Enter displayAttachmentView attachmentUri : "+ attachmentUri +" attachmentType : "+ attachmentType);
        
        switch(attachmentType){
        case 1: {
            // The event id is only recorded for an RCS image resend, where a type string comes
            // without the MMS-resend flag.
            if((attachTypeString != null)&&(IsMMSResend == false))
            {
                event_Id = eventId;
                KinLog.d("SmartChat::ConversationDetailFragment", "event_Id : "+event_Id);
            }
            KinLog.d("SmartChat::ConversationDetailFragment", "attachTypeString = "+attachTypeString +" IsMMSResend = "+IsMMSResend +" attachmentUri= "+attachmentUri);
            DisplayAttachmentInfo thumbnailInfo = new  DisplayAttachmentInfo(attachTypeString, IsMMSResend, attachmentUri);
            CreateImageThumbnail asyncTask = new CreateImageThumbnail();
            asyncTask.execute(new DisplayAttachmentInfo[]{thumbnailInfo});
            // AsyncTask.execute runs onPreExecute on this thread before returning, so
            // isCompressInProgress is already true and the updateSendButton below disables the
            // button again until the thumbnail is ready.
            sendButton.setEnabled(true);
            break;
        }
        case 2: {
            final VideoAttachmentModel videoModel = new VideoAttachmentModel(this, attachmentUri);
            mAttachmentModel = videoModel;
            createOrReplaceAttachment(videoModel);

            Bitmap imageThumbnail = videoModel.getAttachmentBitmap();

            attachedThumbnail.setImageBitmap(imageThumbnail);
            attachedThumbnail.setBackgroundResource(R.drawable.attachment_imageview_normal);
            if(typeMessage != null){
                typeMessage.setVisibility(View.GONE);
                // The typed text moves into the caption and the plain composer is emptied, so the
                // text is not sent twice.
                if(!typeMessage.getText().toString().isEmpty() && textMessageAttachment != null){
                    textMessageAttachment.setText(typeMessage.getText());
                    //To prevent double sending typed message and caption written.
                    typeMessage.setText("");
                }
            }
            if(textMessageAttachment != null){
                textMessageAttachment.setVisibility(View.VISIBLE);
                changeETReference(textMessageAttachment);
            }
            if (mVideoPlayIcon!=null){
                mVideoPlayIcon.setVisibility(View.VISIBLE);
            }
            if (mAttachmentLayout!=null){
                mAttachmentLayout.setVisibility(View.VISIBLE);
                mAttachmentLayout.setOnLongClickListener(new View.OnLongClickListener() {
                    public boolean onLongClick(View v) {
                        Intent intent = new Intent("android.intent.action.VIEW");
                        intent.setDataAndType(attachmentUri, videoModel.getAttachmentContentType());

                        try {
                            startActivity(intent);
                        }
                        catch(ActivityNotFoundException ex) {
                            KinLog.e("SmartChat::ConversationDetailFragment", "Could not play video : "+ex.toString());
                            Toast.makeText(ConversationDetailFragment.this,
                                    getText(R.string.toast_activity_not_found), Toast.LENGTH_SHORT).show();
                        }

                        return true;
                    }
                
                });
            }
            break;
        }
        case 3: {
            final AudioAttachmentModel audioModel = new AudioAttachmentModel(this, attachmentUri);
            mAttachmentModel = audioModel;
            createOrReplaceAttachment(audioModel);

            attachedThumbnail.setImageResource(R.drawable.ic_attachement_song);
            attachedThumbnail.setBackgroundResource(R.drawable.attachment_imageview_normal);

            audioModel.getAttachmentName();
            if(typeMessage != null){
                typeMessage.setVisibility(View.GONE);
                if(!typeMessage.getText().toString().isEmpty() && textMessageAttachment != null){
                    textMessageAttachment.setText(typeMessage.getText());
                    //To prevent double sending typed message and caption written.
                    typeMessage.setText("");
                }
            }
            if(textMessageAttachment != null){
                textMessageAttachment.setVisibility(View.VISIBLE);
                changeETReference(textMessageAttachment);
            }
            if (mAttachmentLayout!=null){
                mAttachmentLayout.setVisibility(View.VISIBLE);
                mAttachmentLayout.setOnLongClickListener(new View.OnLongClickListener() {
                    public boolean onLongClick(View v) {
                        Intent intent = new Intent("android.intent.action.VIEW");
                        intent.setDataAndType(attachmentUri, audioModel.getAttachmentContentType());

                        try {
                            startActivity(intent);
                        }
                        catch(ActivityNotFoundException ex) {
                            KinLog.e("SmartChat::ConversationDetailFragment", "Could not play audio : "+ex.toString());
                            Toast.makeText(ConversationDetailFragment.this,
                                    getText(R.string.toast_activity_not_found), Toast.LENGTH_SHORT).show();
                        }

                        return true;
                    }
                });
            }
            if (mVideoPlayIcon!=null){
                mVideoPlayIcon.setVisibility(View.GONE);
            }
            break;
        }
        case 4: {
            attachedThumbnail.setImageResource(R.drawable.ic_event_attachment_vcard_small);
            attachedThumbnail.setBackgroundResource(R.drawable.attachment_imageview_normal);
            final ContactAttachmentModel contactAttachmentModel = new ContactAttachmentModel(this,
                    attachmentUri);
            mAttachmentModel = contactAttachmentModel;
            createOrReplaceAttachment(contactAttachmentModel);

            contactAttachmentModel.getAttachmentName();
            if(typeMessage != null){
                typeMessage.setVisibility(View.GONE);
                if(!typeMessage.getText().toString().isEmpty() && textMessageAttachment != null){
                    textMessageAttachment.setText(typeMessage.getText());
                    //To prevent double sending typed message and caption written.
                    typeMessage.setText("");
                }
            }
            if(textMessageAttachment != null){
                textMessageAttachment.setVisibility(View.VISIBLE);
                changeETReference(textMessageAttachment);
            }
            if (mAttachmentLayout!=null){
                mAttachmentLayout.setVisibility(View.VISIBLE);
                mAttachmentLayout.setOnLongClickListener(new View.OnLongClickListener() {
                    public boolean onLongClick(View v) {
                        Intent intent = new Intent("android.intent.action.VIEW");
                        intent.setData(attachmentUri);

                        try {
                            startActivity(intent);
                        }
                        catch(ActivityNotFoundException ex) {
                            KinLog.e("SmartChat::ConversationDetailFragment", "Could not display contact : "+ex.toString());
                            Toast.makeText(ConversationDetailFragment.this,
                                    getText(R.string.toast_activity_not_found), Toast.LENGTH_SHORT).show();
                        }

                        return true;
                    }
                });
            }
            if (mVideoPlayIcon!=null){
                mVideoPlayIcon.setVisibility(View.GONE);
            }
            break;
        }
        case 5: {
            LocationAttachmentModel locationModel = new LocationAttachmentModel(this);
            // A location that could not be found shows a toast and stages nothing; the send button
            // is still refreshed after the switch.
            if (locationModel.getAttachmentName() == null) {
                Toast.makeText(this,SmartChatApplication.getInstance().getResources().getString(R.string.toast_location_could_not_be_detected), Toast.LENGTH_SHORT).show();
                break;
            }
            createOrReplaceAttachment(locationModel);
            attachedThumbnail.setImageResource(R.drawable.ic_event_attachment_location_small);
            attachedThumbnail.setBackgroundResource(R.drawable.attachment_imageview_normal);
            if(typeMessage != null){
                typeMessage.setVisibility(View.GONE);
                if(!typeMessage.getText().toString().isEmpty() && textMessageAttachment != null){
                    textMessageAttachment.setText(typeMessage.getText());
                    //To prevent double sending typed message and caption written.
                    typeMessage.setText("");
                }
            }
            if (mAttachmentLayout!=null){
                mAttachmentLayout.setVisibility(View.VISIBLE);
            }
            if(textMessageAttachment != null){
                textMessageAttachment.setVisibility(View.VISIBLE);
                changeETReference(textMessageAttachment);
            }
            if (mVideoPlayIcon!=null){
                mVideoPlayIcon.setVisibility(View.GONE);            }
            break;
        }
        default: {
            break;
        }
        }

        updateSendButton();
    }
    
    // Leaves caption mode. Caption text is appended to typeMessage on a new line, the caption is
    // hidden, typeMessage becomes the input target again, and the cursor goes to the end. Example:
    // "Hi" plus caption "there" becomes "Hi\nthere".
    private void hideAttachmentView() {

	if (mAttachmentLayout != null) {
	    mAttachmentLayout.setVisibility(View.GONE);
	}

	// Remove attachments in diff cases

	if (textMessageAttachment != null) {
	    if (textMessageAttachment.getText() != null && !textMessageAttachment.getText().toString().isEmpty()) {
		KinLog.d("SmartChat::ConversationDetailFragment", "textMessageAttachment.getText().toString() : " + textMessageAttachment.getText().toString());
		KinLog.d("SmartChat::ConversationDetailFragment", "typeMessage.getText().toString() : " + typeMessage.getText().toString());

		CharSequence attachmentText = textMessageAttachment.getText().toString();

		if (typeMessage.getText().length() > 0) {
		    typeMessage.append("\n");
		}
		typeMessage.append(attachmentText);
		// Remove the text from the attachment EditText
		textMessageAttachment.setText("");
	    }
	    textMessageAttachment.setVisibility(View.GONE);
	}

	if (typeMessage != null) {
	    changeETReference(typeMessage);
	    typeMessage.setVisibility(View.VISIBLE);
	    // Setting the string form of the text drops any spans it held.
	    typeMessage.setText("" + typeMessage.getText());

	    int position = typeMessage.length();
	    Editable eText = typeMessage.getText();
	    // Focus and the input method come back only if a keyboard was open.
	    if (isSoftKBVisible || isEmojiVisible) {
		updateViewFocus(typeMessage, true);
	    }
	    Selection.setSelection(eText, position);
	}

	updateSendButton();
    }

    /**
     * Creates the attachment info if needed and replaces its model with the
     * given one.
     * 
     * @param attachmentModel
     *            {@link IAttachmentModel}
     * @return the {@link AttachmentInfo} holding the given attachment model
     */
    public AttachmentInfo createOrReplaceAttachment(final IAttachmentModel attachmentModel) {
	KinLog.i("SmartChat::ConversationDetailFragment", "Enter createOrReplaceAttachment ");
	// Marks an attachment as staged and refreshes the share button before building the info. The
	// AttachmentInfo object is reused, and the compressed-image path is cleared so a copy made for
	// an earlier attachment is not sent.
	hasAttachment = true;
	updateShareButton();

	if (mAttachmentInfo == null) {
	    mAttachmentInfo = new AttachmentInfo();
	}
	mAttachmentInfo.mAttachmentType = attachmentModel.getAttachmentContentType();
	mAttachmentInfo.mAttachmentModel = attachmentModel;
	mAttachmentInfo.mAttachmentImagePath = null;

	return mAttachmentInfo;
    }

    // The flag is cleared before hideAttachmentView so the send-button refresh inside sees no
    // attachment; the info is dropped last.
    private void removeAttachment() {
	KinLog.i("SmartChat::ConversationDetailFragment", "Enter removeAttachment()");
	hasAttachment = false;
	updateShareButton();
	hideAttachmentView();
	mAttachmentInfo = null;
    }

    // Sets the send button's enabled state and image. While a thumbnail loads or compresses it
    // stays disabled. With keyboards closed and nothing typed or attached it is enabled as a call
    // button: the Wi-Fi image when the Wi-Fi feature is on, the app registered and IP calling off,
    // otherwise the cellular image. Example: typing one letter sets isTextInTypeMessage and
    // switches to the SMS image.
    private synchronized void updateSendButton() {
	KinLog.i("SmartChat::ConversationDetailFragment", "updateSendButton()");
	if (!isActivityFinished) {
	    if (isCompressInProgress) {
		KinLog.i("SmartChat::ConversationDetailFragment", "Image compression in progress");
		sendButton.setEnabled(false);
	    } else {

		setTransitionText();

		if (!FeaturesUtil.isWiFiCallingFeatureEnabled(NgnApplication.getContext())) {
		    KinLog.i("SmartChat::ConversationDetailFragment", "WiFiCallingFeature NOT Enabled");
		    if (!UIUtils.hasKitKat()) {
			if (isSoftKBVisible || isEmojiVisible) {
			    if (isTextInTypeMessage || hasAttachment) {
				sendButton.setEnabled(true);
			    } else {
				sendButton.setEnabled(false);
			    }
			    setSendImage();
			}
		    } else {
			if (isSoftKBVisible && (isTextInTypeMessage || hasAttachment)) {
			    sendButton.setEnabled(true);
			} else {
			    sendButton.setEnabled(false);
			}

			setSendImage();
		    }

		    if (!isSoftKBVisible && !isEmojiVisible && !isTextInTypeMessage && !hasAttachment) {
			sendButton.setEnabled(true);
			sendButton.setImageResource(R.drawable.button_send_cellular_bg);
		    } else {
			if (isTextInTypeMessage || hasAttachment) {
			    sendButton.setEnabled(true);
			    setSendImage();
			} else {
			    sendButton.setEnabled(false);
			}
		    }
		} else { // wifi calling feature enabled
		    KinLog.i("SmartChat::ConversationDetailFragment", "WiFiCallingFeature Enabled");
		    KinLog.i("SmartChat::ConversationDetailFragment", "isSoftKBVisible : " + isSoftKBVisible + " isEmojiVisible : " + isEmojiVisible
			    + " isTextInTypeMessage : " + isTextInTypeMessage + " hasAttachment : " + hasAttachment);

		    if (!UIUtils.hasKitKat()) {
			if (isSoftKBVisible || isEmojiVisible) {
			    // With Wi-Fi calling enabled and UIUtils.hasKitKat() false, an attachment alone
			    // only enables sending when no call session is active.
			    if (isTextInTypeMessage || (hasAttachment && !AVChat.isActiveSession())) {
				sendButton.setEnabled(true);
			    } else {
				sendButton.setEnabled(false);
			    }
			    setSendImage();
			}
		    } else {
			if (isSoftKBVisible && (isTextInTypeMessage || hasAttachment)) {
			    sendButton.setEnabled(true);
			} else {
			    sendButton.setEnabled(false);
			}
			setSendImage();
		    }

		    if (!isSoftKBVisible && !isEmojiVisible && !isTextInTypeMessage && !hasAttachment) {
			if (NgnSipService.isAppRegistered && !FeaturesUtil.isIPCallingEnabled()) {
			    sendButton.setEnabled(true);
			    sendButton.setImageResource(R.drawable.button_send_wifi_bg);
			} else {
			    sendButton.setEnabled(true);
			    sendButton.setImageResource(R.drawable.button_send_cellular_bg);
			}
		    } else {
			if (isTextInTypeMessage || hasAttachment) {
			    sendButton.setEnabled(true);
			    setSendImage();
			} else {
			    sendButton.setEnabled(false);
			    setSendImage();
			}
		    }
		}
	    }
	}
    }

    /**
     * Builds the thumbnail caches of the RCS and MMS media messages of the
     * conversation and passes them to the adapter.
     * 
     */
    private void processMessageThumbnailAsync() {
	KinLog.i("SmartChat::ConversationDetailFragment", "Enter processMessageThumbnailAsync");
	// Access-ordered caches keeping at most 50 thumbnails each
	LinkedHashMap<Integer, Bitmap> mRCSMessageItemCache = new LinkedHashMap<Integer, Bitmap>(10,
		(float) 1.0,
		true) {
	    @Override
	    protected boolean removeEldestEntry(Map.Entry eldest) {
		return size() > 50;
	    }
	};
	LinkedHashMap<Integer, Bitmap> mMMSMessageItemCache = new LinkedHashMap<Integer, Bitmap>(
		10,
		(float) 1.0, true) {
	    @Override
	    protected boolean removeEldestEntry(Map.Entry eldest) {
		return size() > 50;
	    }
	};

	// Builds thumbnails for rows with conversationDetailEventType 7 or 3 while holding the list's
	// lock. Type 7 rows load from the full attachment URI and type 3 rows from its last path
	// segment; the bitmaps go into separate caches keyed by eventId.
	synchronized (mNgnConversationDetail) {
	    for (Iterator<NgnConversationDetail> conversationDetailIterator = mNgnConversationDetail.iterator(); conversationDetailIterator
		    .hasNext();) {
		NgnConversationDetail conversationDetailItem = conversationDetailIterator
			.next();
		KinLog.i("SmartChat::ConversationDetailFragment",
			" processMessageThumbnailAsync conversationDetailEventType: "
				+ conversationDetailItem.conversationDetailEventType);
		if ((conversationDetailItem.conversationDetailEventType == 7)
			|| (conversationDetailItem.conversationDetailEventType == 3)) {
		    NgnConversationDetail eventMessage = ProviderUtil.getEventById(this,
			    conversationDetailItem.conversationDetailEventType, conversationDetailItem.eventId);
		    Bitmap bitmap = null;
		    if ((eventMessage.attachmentType != null) && (eventMessage.attachmentUri != null)) {
			switch (AttachmentInfo.getAttachmentType(eventMessage.attachmentType)) {
			case 1:
			    KinLog.v("SmartChat::ConversationDetailFragment", "AttachmentType.IMAGE  conversationDetailEventType : " + conversationDetailItem.conversationDetailEventType);
			    ImageAttachmentModel imageUtil;
			    if (conversationDetailItem.conversationDetailEventType == 7) {
				imageUtil = new ImageAttachmentModel(
				    this, eventMessage.attachmentUri,
					eventMessage.attachmentType);
			    } else {
				imageUtil = new ImageAttachmentModel(this,
					eventMessage.attachmentUri.getLastPathSegment(),
					    eventMessage.attachmentType);
			    }
			    if (imageUtil.getAttachmentBitmap() != null) {
				bitmap = imageUtil.getAttachmentBitmap();
			    }
			    break;
			case 2:
			    KinLog.v("SmartChat::ConversationDetailFragment", "AttachmentType.VIDEO");
			    VideoAttachmentModel videoAttachmentUtil;
			    if (conversationDetailItem.conversationDetailEventType == 7) {
				videoAttachmentUtil = new VideoAttachmentModel(
				    this, eventMessage.attachmentUri,
					eventMessage.attachmentType);
			    } else {
				videoAttachmentUtil = new VideoAttachmentModel(
				    this,
					eventMessage.attachmentUri.getLastPathSegment(),
				    eventMessage.attachmentType);
			    }
			    if (videoAttachmentUtil.getAttachmentBitmap() != null) {
				bitmap = videoAttachmentUtil.getAttachmentBitmap();
			    }
			break;
			}
			if (bitmap != null) {
			    if (conversationDetailItem.conversationDetailEventType == 7) {
				mRCSMessageItemCache
				    .put((eventMessage.eventId), bitmap);
			    } else {
				mMMSMessageItemCache.put((eventMessage.eventId), bitmap);
			    }
			}
		    }
		}
	    }
	}
	// Both caches are handed to the adapter at once.
	if (mConversationDetailAdapter != null) {
	    KinLog.d("SmartChat::ConversationDetailFragment", "mMessageItemCache size  : " + mRCSMessageItemCache.size()
		    + " mMMSMessageItemCache size:" + mMMSMessageItemCache.size());

	    mConversationDetailAdapter.updateThumbnailCache(mRCSMessageItemCache, mMMSMessageItemCache);
	}

	KinLog.i("SmartChat::ConversationDetailFragment", "Exit processMessageThumbnailAsync");
    }

    // Reloads the rows for this conversation, looks up any MSRP session, then refills the adapter.
    // The adapter must already exist, since it is cleared here.
    private void formConversationDetailList(final NgnPhoneNumber ngnPhoneNumber,
	    final int messageId,
	    final int eventType, final int dbChangeType) {

	KinLog.i("SmartChat::ConversationDetailFragment", "Enter formConversationDetailList");
	if (mNgnConversationDetail == null) {
	    mNgnConversationDetail = new ArrayList<NgnConversationDetail>();
	}
	synchronized (mNgnConversationDetail) {
	    mNgnConversationDetail = ConversationDetailUtil.formConversationDetailList(mNgnConversationDetail,
		    ngnPhoneNumber,
		    messageId, eventType, NgnIntentUtils.DBChangeType.BULK.ordinal(), contactId, nonContactNumber,
		    mThreadId);
	}

	setExistingMsrpSession();

	String currDateFormat;
	long lTimeStamp;
	SimpleDateFormat inputFormat = ConversationListUtil.getDateFormat();
	long prevDate = 0;
	// Rows are added again in order; eventDirection 3 rows are skipped. A separator row comes
	// before any message for which UIUtils.iscurrDateAfterPrevDate is true against the previous
	// message's timestamp; prevDate starts at 0 for the first message.
	mConversationDetailAdapter.clear();

	if (mNgnConversationDetail != null) {
	    synchronized (mNgnConversationDetail) {
		if (mNgnConversationDetail.size() != 0) {

		    for (Iterator<?> mIterator = mNgnConversationDetail.iterator(); mIterator.hasNext();) {

			NgnConversationDetail ngnConversationDetail = (NgnConversationDetail) mIterator
				.next();
			KinLog.d("SmartChat::ConversationDetailFragment", "eventDirection: " + ngnConversationDetail.eventDirection);
			if (ngnConversationDetail.eventDirection != 3) {
			    lTimeStamp = ngnConversationDetail.timestamp;
			    currDateFormat = inputFormat.format(new Date((lTimeStamp)));
			    if (UIUtils.iscurrDateAfterPrevDate(lTimeStamp, prevDate)) {
				// Date separator item shown before the first message of a new day
				NgnConversationDetail timeConversationDetail;
				// Separator row: eventType DATE_BREAKER, with dateBreaker holding the date formatted by
				// ConversationListUtil's format.
				timeConversationDetail = new NgnConversationDetail();
				timeConversationDetail.eventType = DATE_BREAKER;
				timeConversationDetail.dateBreaker = currDateFormat;
				mConversationDetailAdapter.add(timeConversationDetail);
			    }
			    prevDate = lTimeStamp;
			    mConversationDetailAdapter.add(ngnConversationDetail);
			}
		    }
		    KinLog.d("SmartChat::ConversationDetailFragment",
			    "mNgnConversationDetail size before updating cache : "
				    + mNgnConversationDetail.size());
		} else {
		    KinLog.i("SmartChat::ConversationDetailFragment", "Empty Thread. Displaying empty CDV");
		}
	    }
	}
	KinLog.i("SmartChat::ConversationDetailFragment", "Exit formConversationDetailList");
    }

    /**
     * Handler to handle the Device deregistration
     */
    private void handleDeviceDeregistered() {
	KinLog.i("SmartChat::ConversationDetailFragment", "Enter handleDeviceDeregistered");
	// With a call active, the icon bar is restored unless a keyboard is open, the wake lock is
	// released, the lock-screen window flags are cleared and both ring tones are stopped. The
	// session and MSRP references are dropped in every case.
	if (AVChat.isActiveSession()) {
	    KinLog.i("SmartChat::ConversationDetailFragment", "Active Session is present, reset the resources");
	    if (!isSoftKBVisible && !isEmojiVisible) {
		updateVisibility(bottomIconBar, View.VISIBLE);
	    }

	    if ((mWakeLock != null) && mWakeLock.isHeld()) {
		mWakeLock.release();
		mWakeLock = null;
	    }
	    getWindow().clearFlags(
		    WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

	    NgnEngine.getInstance().getSoundService().stopRingBackTone();
	    NgnEngine.getInstance().getSoundService().stopRingTone();
	} else {
	    KinLog.i("SmartChat::ConversationDetailFragment", "No Active Session");
	}
	mAVSession = null;
	clearMSRPParameters();
	KinLog.i("SmartChat::ConversationDetailFragment", "Exit handleDeviceDeregistered");
    }

    /**
     * Method to show the progress dialog
     */
    public void showProgressDialog() {
	KinLog.i("SmartChat::ConversationDetailFragment", "showProgressDialog()");

	if (progressDialog != null) {
	    progressDialog.setCancelable(false);
	    progressDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
	    progressDialog.show();

	} else {
	    KinLog.w("SmartChat::ConversationDetailFragment", "progressDialog == null : cannot show progress dialog");
	}
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
	KinLog.i("SmartChat::ConversationDetailFragment", "onKeyDown: called keyCode: " + keyCode);
	AudioManager audioManager = ((AudioManager) getSystemService(Context.AUDIO_SERVICE));
	switch (keyCode) {
	case KeyEvent.KEYCODE_BACK:
	    KinLog.i("SmartChat::ConversationDetailFragment", "onKeyDown: KEYCODE_BACK");
	    isSoftKBVisible = false;
	    if (!UIUtils.hasKitKat()) {
		if (helper.isEmojiKeyboardVisible() || isEmojiVisible) {
		    helper.hideEmojiKeyboard();
		    isEmojiVisible = false;
			switchKeyboardButton.setVisibility(View.VISIBLE);
			switchKeyboardButton.setImageDrawable(getResources().getDrawable(
	    			R.drawable.switch_keyboard_emoticon_imageview));
		    return true;
		}
	    } else {
		KinLog.i("SmartChat::ConversationDetailFragment", "This is Kit Kat device donot show Emoticons icon");
		switchKeyboardButton.setVisibility(View.GONE);
	    }
	    break;
	case KeyEvent.KEYCODE_MENU:
	    showOptionMenu();
	    break;
	case KeyEvent.KEYCODE_VOLUME_UP:
	    KinLog.i("SmartChat::ConversationDetailFragment", "onKeyDown: Volume UP trigger");
	    if (AVChat.isActiveSession()) {
		audioManager.adjustStreamVolume(AudioManager.STREAM_VOICE_CALL, AudioManager.ADJUST_RAISE,
			AudioManager.FLAG_SHOW_UI);
		return true;
	    }
	    break;
	case KeyEvent.KEYCODE_VOLUME_DOWN:
	    KinLog.i("SmartChat::ConversationDetailFragment", "onKeyDown: Volume down trigger");
	    if (AVChat.isActiveSession()) {
		audioManager.adjustStreamVolume(AudioManager.STREAM_VOICE_CALL, AudioManager.ADJUST_LOWER,
			AudioManager.FLAG_SHOW_UI);
		return true;
	    }
	    break;
	}

	return super.onKeyDown(keyCode, event);
    }

    @SuppressWarnings("deprecation")
    private void setSendImage() {
	KinLog.d("SmartChat::ConversationDetailFragment", "setSendImage()");
	sendButton.setImageResource(R.drawable.button_send_sms_bg);
    }

    // Shows the Wi-Fi hint when registration has the Wi-Fi SMS tag, the app is registered and IP
    // calling is off; otherwise the SMS hint.
    private void setTextHintEllo() {
	KinLog.d("SmartChat::ConversationDetailFragment", "setTextHintEllo()");
	if (RegistrationRulesUtil.FeatureTagTypeForRegRes.isRegResWithWiFiSms && NgnSipService.isAppRegistered
		&& !FeaturesUtil.isIPCallingEnabled()) {
	    KinLog.d("SmartChat::ConversationDetailFragment", "setTextHintEllo() set hint text_message_hint_wifi");
	    typeMessage.setHint(R.string.text_message_hint_wifi);
	} else {
	    KinLog.d("SmartChat::ConversationDetailFragment", "setTextHintEllo() set hint text_message_hint");
	    typeMessage.setHint(R.string.text_sms_hint);
	}
    }
    
    // With an attachment staged the composer gets the MMS hint and MMS label; without one it gets
    // the SMS label and the hint from setTextHintEllo.
    private void setTransitionText() {
	KinLog.d("SmartChat::ConversationDetailFragment", "setTransitionText()");
	boolean isGroupMessaging = NgnEngine.getInstance().getConfigurationService()
		.getBoolean("MMS_GROUP_MMS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry",
			true);
	KinLog.d("SmartChat::ConversationDetailFragment", "isGroupMessaging : " + isGroupMessaging + " hasAttachment : " + hasAttachment);
	if (isGroupMessaging && hasAttachment) {
	    typeMessage.setHint(R.string.text_mms_hint);
	    transitionText.setText(R.string.transition_text_mms);
	} else {

	    if (hasAttachment) {
		typeMessage.setHint(R.string.text_mms_hint);
		transitionText.setText(R.string.transition_text_mms);
	    } else {
		setTextHintEllo();
		transitionText.setText(R.string.transition_text_sms);
	    }
	}
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
	super.onWindowFocusChanged(hasFocus);
	KinLog.i("SmartChat::ConversationDetailFragment", "Return onWindowFocusChanged, hasFocus: " + hasFocus + " isSoftKBVisible:" + isSoftKBVisible
		+ " isEmojiVisible:" + isEmojiVisible);
	ConversationListUtil.resetItemClickable();
	if (hasFocus && (isSoftKBVisible || isEmojiVisible)) {
	    KinLog.i("SmartChat::ConversationDetailFragment", "onWindowFocusChanged");
	    editText.postDelayed(new Runnable() {
		public void run() {
		    editText.requestFocus();
		    editText.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(),
			    SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, 0, 0));
		    editText.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(),
			    SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0));
		    int position = editText.length();
		    Editable eText = editText.getText();
		    Selection.setSelection(eText, position);

		    textMessageAttachment.setTag(false);
		    typeMessage.setTag(false);
		    if ((!UIUtils.hasKitKat() && isEmojiVisible)) {
			KinLog.d("SmartChat::ConversationDetailFragment", "isEmojiVisible so hide it");
			helper.hideEmojiKeyboardHandler();
			isEmojiVisible = false;
			switchKeyboardAction();
		    } else {
			KinLog.i("SmartChat::ConversationDetailFragment", "onWindowFocusChanged : isEmojiKeyboardVisible false");
		    }
		}
	    }, 200L);
	} else {
	    KinLog.i("SmartChat::ConversationDetailFragment", "Return onWindowFocusChanged, hasFocus false");
	}
    }

    // Keeps editText and the emoji helper pointed at the same composer; the helper is only updated
    // when UIUtils.hasKitKat() is false.
    private void changeETReference(EditTextBackEvent et) {
	editText = et;
	if (!UIUtils.hasKitKat()) {
	    helper.updateTargetEditText(et);
	} else {
	    KinLog.i("SmartChat::ConversationDetailFragment", "This is Kit Kat device");
	}
    }

	/* cleanup MSRP parameters */
	private void clearMSRPParameters() {
		KinLog.i("SmartChat::ConversationDetailFragment", "Enter clearMSRPParameters");
		mMsrpSession = null;
	}

	/**
	 * Activity Paused
	 **/
	@Override
	protected void onPause() {
		super.onPause();
		isActivityResumed = false;

	}

	// Chooses the call icon. Posting to myViewUpdateHandler makes the change on the main thread.
	// The Wi-Fi icon needs the feature enabled, status STATUS_REGISTERED and the registration tag
	// for IP telephony.
	private void updateWiFiCallingButton() {
		KinLog.d("SmartChat::ConversationDetailFragment","setWiFiCallingButton() ");
		if (btnCall == null) {
			return;
		}
		if (FeaturesUtil.isWiFiCallingFeatureEnabled(getApplicationContext())
				&& RegistrationRulesUtil.getCurrentRegStatus() ==
				RegistrationRulesUtil.RegistrationStatus.STATUS_REGISTERED
				&& RegistrationRulesUtil.FeatureTagTypeForRegRes.isRegResWithMmtell) {
			myViewUpdateHandler.sendMessage(myViewUpdateHandler.obtainMessage(WIFI_CALLING_ENABLE));
		} else {
			myViewUpdateHandler.sendMessage(myViewUpdateHandler.obtainMessage(WIFI_CALLING_DISABLE));
		}
	}

	// Looks the name view up in the action bar again and shows the reformatted displayName.
	private void refreshDisplayName() {
		KinLog.i("SmartChat::ConversationDetailFragment", "refreshDisplayName" );
		ActionBar mActionBar = getActionBar();
		name = (TextView)((RelativeLayout)mActionBar.getCustomView()).findViewById(R.id.conversation_detail_info);
		UIUtils utilObj = new UIUtils();
		name.setText(utilObj.reformatString(displayName));
	}

	// Uses the contact field set by updateDisplayInfoOnContactUpdate; without a photo it chooses
	// the avatar the same way as setViewForContactOrNonContact.
	private void refreshContactPhoto() {
		KinLog.i("SmartChat::ConversationDetailFragment", "refreshContactPhoto" );
		Bitmap contactPhoto = null;

		if(contact != null) {
			KinLog.i("SmartChat::ConversationDetailFragment","fetching contact photo");

			contactPhoto = contact.getPhoto();
		}
		ActionBar mActionBar = getActionBar();
		ImageButton conversationDetailPhoto = (ImageButton) ((RelativeLayout)mActionBar.getCustomView()).findViewById(R.id.conversation_detail_photo);
		if(contactPhoto != null) {
			// making rounded image from the contact photo.
			contactPicture = UIUtils.getRoundedCornerBitmap(
					contactPhoto, contactPhoto.getWidth(),
					contactPhoto.getHeight(), 1, 1);
			
			background = new BitmapDrawable(contactPicture);
			conversationDetailPhoto.setBackgroundDrawable(background);
			
		} else {
			
			if(contactId > 0) {
				conversationDetailPhoto.setBackgroundResource(R.drawable.ic_avatar_contact);
				
			} else if(displayName != null && displayName.equals("Private Number")) {
				conversationDetailPhoto.setBackgroundResource(R.drawable.ic_avatar_contact);
			} else {
				conversationDetailPhoto.setBackgroundResource(R.drawable.ic_avatar_add_contact);
			}
		}
		
	}

	// Routes a call. Emergency numbers, and * or # codes without Wi-Fi calling, open the dialer. A
	// non-idle phone state (0 is TelephonyManager.CALL_STATE_IDLE, as compared in onClick) shows a
	// toast. Wi-Fi without a configured home line goes over Wi-Fi when registered; Wi-Fi with a
	// home line asks which line; anything else goes cellular. Example: Wi-Fi on, no home line, not
	// registered gives a cellular call.
	private void makeCall(final String num) {
		KinLog.i("SmartChat::ConversationDetailFragment", "Enter  makeCall num : "+ num );

		boolean mWiFiCallingFlag = false; 
		boolean mHomeLineCallingFlag = false;

		if(FeaturesUtil.isWiFiCallingFeatureEnabled(getApplicationContext())&&
				RegistrationRulesUtil.FeatureTagTypeForRegRes.isRegResWithMmtell){
			mWiFiCallingFlag = true;
		}		
		mHomeLineCallingFlag = FeaturesUtil.isHomeLineCallingFeatureEnabled(this);	
		String homeLineNumber = Engine.getInstance().getConfigurationService().getString("HOME_LINE_URI.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry",NgnConfigurationEntry.DEFAULT_HOME_LINE_URI);

		boolean featureCodeDialed=num.contains("*")||num.contains("#")?true:false;
		KinLog.i("SmartChat::ConversationDetailFragment", "makeCall featureCodeDialed : "+ featureCodeDialed );

		if(PhoneNumberUtils.isEmergencyNumber(num) || (!mWiFiCallingFlag && featureCodeDialed)) {
			KinLog.i("SmartChat::ConversationDetailFragment", "EmergencyNumber : Place over Cellular" );
			Intent callIntent = new Intent(Intent.ACTION_DIAL);
			callIntent.setData(Uri.parse("tel:" + num));
			callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			NgnApplication.getContext().startActivity(callIntent);
		} else if(AVChat.getPhoneState() != 0){
			KinLog.w("SmartChat::ConversationDetailFragment", "in cellular call" );
			Toast.makeText(NgnApplication.getContext(), 
					SmartChatApplication.getInstance().getResources().getString(R.string.toast_in_cellular_call),
					Toast.LENGTH_SHORT).show();
		} else if (mWiFiCallingFlag && !(mHomeLineCallingFlag && homeLineNumber != null) 
				&& NgnSipService.isAppRegistered){
			KinLog.i("SmartChat::ConversationDetailFragment", "makeCall : Wi-Fi Calling");
			initiateVoiceChat(num,2);
		} else if(mWiFiCallingFlag && mHomeLineCallingFlag && 
				homeLineNumber != null&& RegistrationRulesUtil.FeatureTagTypeForRegRes.isRegResWithMmtell){
			String numberHL = NgnMsrpUtil.getNumberFromUri(homeLineNumber);
			String [] menuItem = new String[2];
			menuItem[0] = NgnApplication.getContext().getResources().getString(
					R.string.home_line, numberHL.trim());
			menuItem[1] = NgnApplication.getContext().getResources().getString(
					R.string.mobile_line, NgnMsrpUtil.getSelfNumber());
			Bitmap[] mIcons = new Bitmap[2];
			mIcons[0]=BitmapFactory.decodeResource(getResources(), R.drawable.home);
			mIcons[1]=BitmapFactory.decodeResource(getResources(), R.drawable.phone);
			MenuItemListAdapter mMenuItemListAdapter = new MenuItemListAdapter(
					this, menuItem, mIcons);

			AdapterView.OnItemClickListener listener;
			listener = new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {

					// Row 0 calls on the home line (category 3) and row 1 on the mobile line over
					// Wi-Fi (category 2).
					switch (position) {
					case 0:
						KinLog.i("SmartChat::ConversationDetailFragment", "makeCall : Home Line Calling with Disambigous");
						initiateVoiceChat(num,3);
						homeLineCallDialog.dismiss();
						break;

					case 1:
						KinLog.i("SmartChat::ConversationDetailFragment", "makeCall : Wi-Fi Line Calling with Disambigous");
						initiateVoiceChat(num,2);
						homeLineCallDialog.dismiss();
						break;
					}
				}
			};
			homeLineCallDialog = (AlertDialog) DialogFactory
					.dialogWithTitleAndList(this, mMenuItemListAdapter, listener,
							getResources().getString(R.string.home_line_header));

			homeLineCallDialog.show();
		} else {
			KinLog.i("SmartChat::ConversationDetailFragment", "makeCall : Cellular Call" );
			initiateCall(num);
		}
	}

	// Loads a bitmap from a file path through MediaStore, returning null when the file cannot be
	// read.
	public static Bitmap getBitmapFromFile(Context ctx,
			String picturePath) {
		File file = new File(picturePath);
		Uri outputFileUri = Uri.fromFile(file);

		ByteArrayOutputStream os = new ByteArrayOutputStream();

		Bitmap b = null;
		try {
			b = MediaStore.Images.Media.getBitmap(
					ctx.getContentResolver(), outputFileUri);
			b.compress(Bitmap.CompressFormat.PNG, 90, os);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return b;
	}
		
	// When registration lacks the IP telephony tag and pullback is enabled, the share button is
	// enabled only while nothing is typed or attached. Example: text typed and no attachment
	// disables it. In all other cases it is enabled.
	private void updateShareButton() {
		KinLog.d("SmartChat::ConversationDetailFragment", "updateShareButton()");
		KinLog.d("SmartChat::ConversationDetailFragment", "FeatureTagTypeForRegRes.isRegResWithMmtell : "+ RegistrationRulesUtil.FeatureTagTypeForRegRes.isRegResWithMmtell+
				"   hasAttachment : " + hasAttachment);
		if (shareButton != null) {
			if (!RegistrationRulesUtil.FeatureTagTypeForRegRes.isRegResWithMmtell && RegistrationRulesUtil.isPullbackEnabled()) {
				if(!RegistrationRulesUtil.FeatureTagTypeForRegRes.isRegResWithMmtell && hasAttachment){
					KinLog.d("SmartChat::ConversationDetailFragment", "setAttachmentButtonState: "+ "shareButton set to false because hasAttachment = "+hasAttachment);
					shareButton.setEnabled(false);
				} else if (!isTextInTypeMessage && !hasAttachment) {
					KinLog.d("SmartChat::ConversationDetailFragment", "setAttachmentButtonState: ");
					shareButton.setEnabled(true);
				} else {
					KinLog.d("SmartChat::ConversationDetailFragment", "setAttachmentButtonState: "+ "shareButton set to false"
							+ " because hasAttachment = "+hasAttachment +
							" or isTextIn = "+ isTextInTypeMessage);
					shareButton.setEnabled(false);
				}
			} else {
				KinLog.d("SmartChat::ConversationDetailFragment", "updateShareButton() : FeatureTagTypeForRegRes.isRegResWithMmtell");
				shareButton.setEnabled(true); 
            }
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (mCameraImageUri != null) {
			KinLog.d("SmartChat::ConversationDetailFragment", "mCameraImageUri != null");
			outState.putParcelable("cameraPictureUri", mCameraImageUri);
		}
	}

	@Override
	public void onReceiveResult(int resultCode, Bundle resultData) {
		KinLog.d("SmartChat::ConversationDetailFragment", "Enter onReceiveResult..");
		KinLog.d("SmartChat::ConversationDetailFragment", "resultCode : "+ resultCode);
		NgnConversationDetail conversationDetail = null;

		switch (resultCode) {
		case 2:
			conversationDetail = (NgnConversationDetail) resultData
			.getSerializable("ngnConversationDetail");
			displayDraftMessage(conversationDetail);
			break;
		}
	}

	// Asks BaseDraftHelperService with command 3 to delete this thread's draft. A contact with
	// several numbers is addressed by the thread's mapped address, a single number directly,
	// otherwise nonContactNumber.
	private void deleteDraftMessage() {
		KinLog.d("SmartChat::ConversationDetailFragment", "Enter deleteDraftMessage");

		DraftsMessageModel draftsModel = new DraftsMessageModel();
		draftsModel.setGroupId(mThreadId);

		if(numberList != null && numberList.size() > 0 && numberList.get(0) != null) {
			if(numberList.size() > 1) {
				try {
					String messagingNumber =
						NgnEngine.getInstance().getIxvoliaMessagingService().
						getAddressFromThreadIdAddressMap(mThreadId);
					KinLog.i("SmartChat::ConversationDetailFragment", "getDraftMessage messagingNumber: "+messagingNumber);
					draftsModel.setNgnPhoneNumber(new NgnPhoneNumber(messagingNumber));

				} catch(NumberFormatException nfe) {
					KinLog.w("SmartChat::ConversationDetailFragment", "getDraftMessage Invalid thread Id so not proceeding.");
					nfe.printStackTrace();
				}
			} else {
				KinLog.i("SmartChat::ConversationDetailFragment", "getDraftMessage contactNumber: "+
						String.valueOf(numberList.get(0)));
				draftsModel.setNgnPhoneNumber(numberList.get(0));
			}
		} else if (nonContactNumber != null) {
			draftsModel.setNgnPhoneNumber(new NgnPhoneNumber(nonContactNumber));
		}

		Intent intent = new Intent(this, BaseDraftHelperService.class);
		intent.putExtra("command", 3);
		intent.putExtra("draftsDataModel", draftsModel);
		startService( intent );
	}

	// Restores draft text into typeMessage and, when there is one, stages the draft's attachment
	// again.
	private void displayDraftMessage(NgnConversationDetail conversationDetail) {
		KinLog.d("SmartChat::ConversationDetailFragment", "Enter displayDraftMessage..");
		if( (conversationDetail != null)) {
			if(conversationDetail.snippet != null && (!(conversationDetail.snippet.isEmpty()))) {
				KinLog.d("SmartChat::ConversationDetailFragment", "snippet: "+conversationDetail.snippet);
				typeMessage.setText(conversationDetail.snippet);
			}

			if( (conversationDetail.attachmentUri != null)) {
				KinLog.d("SmartChat::ConversationDetailFragment", "attachmentUri: "+conversationDetail.attachmentUri);
				displayAttachmentView(conversationDetail.attachmentUri,
						AttachmentInfo.getAttachmentType(conversationDetail.attachmentType),
						false, null, 0);
			}
		}
	}

	// Requests the stored draft with command 2. The receiver's Handler is created here on the main
	// thread, so onReceiveResult runs there; onStop detaches it.
	private void getDraftMessage() {
		KinLog.d("SmartChat::ConversationDetailFragment", "Enter getDraftMessage..");
		mDraftsReceiver = new DraftMessageResultReceiver(new Handler());
		mDraftsReceiver.setReceiver(this);

		DraftsMessageModel draftsModel = new DraftsMessageModel();
		draftsModel.setGroupId(mThreadId);

		if(numberList != null && numberList.size() > 0 && numberList.get(0) != null) {
			if(numberList.size() > 1) {
				try {
					String messagingNumber =
						NgnEngine.getInstance().getIxvoliaMessagingService().
						getAddressFromThreadIdAddressMap(mThreadId);
					KinLog.i("SmartChat::ConversationDetailFragment", "getDraftMessage messagingNumber: "+messagingNumber);
					draftsModel.setNgnPhoneNumber(new NgnPhoneNumber(messagingNumber));

				} catch(NumberFormatException nfe) {
					KinLog.w("SmartChat::ConversationDetailFragment", "getDraftMessage Invalid thread Id so not proceeding.");
					nfe.printStackTrace();
				}
			} else {
				KinLog.i("SmartChat::ConversationDetailFragment", "getDraftMessage contactNumber: "+
						String.valueOf(numberList.get(0)));
				draftsModel.setNgnPhoneNumber(numberList.get(0));
			}
		} else if (nonContactNumber != null) {
			draftsModel.setNgnPhoneNumber(new NgnPhoneNumber(nonContactNumber));
		}


		Intent intent = new Intent(this, BaseDraftHelperService.class);
		intent.putExtra("draftsDataModel", draftsModel);
		intent.putExtra("command", 2);
		intent.putExtra("receiver", mDraftsReceiver);
		startService( intent );
	}

	// Saves the trimmed text of the active composer, the staged attachment model and the addressee
	// with command 1, then forgets the model.
	private void saveDraftsMessage(){
		KinLog.d("SmartChat::ConversationDetailFragment", "Enter saveDraftsMessage..");

		ArrayList<NgnPhoneNumber> memberList = new ArrayList<NgnPhoneNumber>();

		if(numberList != null && numberList.size() > 0 && numberList.get(0) != null) {
			if(numberList.size() > 1) {
				try {
					String messagingNumber =
						NgnEngine.getInstance().getIxvoliaMessagingService().
						getAddressFromThreadIdAddressMap(mThreadId);
					KinLog.i("SmartChat::ConversationDetailFragment", "saveDraftsMessage multi number messagingNumber: "+messagingNumber);
					NgnPhoneNumber ngnPhoneNumber = new NgnPhoneNumber(messagingNumber);
					memberList.add(ngnPhoneNumber);
				} catch(NumberFormatException nfe) {
					KinLog.w("SmartChat::ConversationDetailFragment", "saveDraftsMessage Invalid thread Id so not proceeding.");
					nfe.printStackTrace();
				}
			} else {
				KinLog.d("SmartChat::ConversationDetailFragment", "saveDraftsMessage contactNumber: "+
						String.valueOf(numberList.get(0)));
				memberList.add(numberList.get(0));
			}
		} else if (nonContactNumber != null) {
			KinLog.d("SmartChat::ConversationDetailFragment", "saveDraftsMessage mNonContactNumber: "+nonContactNumber);
			memberList.add(new NgnPhoneNumber(nonContactNumber));
		} else {
			KinLog.d("SmartChat::ConversationDetailFragment", "should not come here.. Something wrong with contact!");
		}

		String message;
		if (!hasAttachment) {
			message = typeMessage.getText().toString().trim();
		} else {
			message = textMessageAttachment.getText().toString().trim();
		}

		KinLog.d("SmartChat::ConversationDetailFragment", "message: "+message);

		DraftsMessageModel draftsModel = new DraftsMessageModel();
		draftsModel.setGroupId(mThreadId);
		draftsModel.setMemberList(memberList);

		if(null != mAttachmentModel){
			KinLog.d("SmartChat::ConversationDetailFragment", "attachmentUri: "+mAttachmentModel.getAttachmentUri()+
					" attachment contentType: "+mAttachmentModel.getAttachmentContentType());
			draftsModel.setAttachmentUri(mAttachmentModel.getAttachmentUri());
			draftsModel.setAttachmentType(mAttachmentModel.getAttachmentContentType());
		}

		draftsModel.setMessage(message);

		Intent intent = new Intent(this, BaseDraftHelperService.class);
		intent.putExtra("command", 1);
		intent.putExtra("draftsDataModel", draftsModel);
		startService( intent );
		mAttachmentModel = null;

	}

	/**
	 * Display Invalid Recipient dialog
	 */
	private void displayInvalidRecipientDialog() {
		KinLog.d("SmartChat::ConversationDetailFragment", "Enter displayInvalidRecipientDialog");

		if (alertDialog == null) {
			KinLog.d("SmartChat::ConversationDetailFragment", "Creating alert dialog.");

			LayoutInflater inflater = (LayoutInflater) getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
			View layout = inflater.inflate(R.layout.common_alert_dialog_single_but, null);
			TextView textView;

			//Code for setting the view of the dialog.
			textView = (TextView) layout.findViewById(R.id.body_text);
			textView.setText(R.string.str_invalid_recipient_msg);

			Button okButton = (Button) layout.findViewById(R.id.default_ok);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setView(layout);
			alertDialog = builder.create();

			okButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					alertDialog.cancel();
					alertDialog = null;
				}
			});
		}

		KinLog.d("SmartChat::ConversationDetailFragment", "alert dialog isShowing: "+alertDialog.isShowing());
		if(!alertDialog.isShowing()) {
			KinLog.d("SmartChat::ConversationDetailFragment", "Displaying alert dialog as it is not shown.");
			alertDialog.show();
		}
	}

	/**
	 * Check whether thread exists and if it does not, then close the conversation detail screen.
	 *
	 * @return whether the thread does not exist
	 */
	private boolean handleThreadIfNotExists() {
		boolean isThreadDoesNotExists =
			!(NgnEngine.getInstance().getIxvoliaMessagingService().checkIfThreadExists(mThreadId));
		KinLog.d("SmartChat::ConversationDetailFragment", "isThreadDoesNotExists: "+isThreadDoesNotExists);

		// Marks the screen finished so receivers and updateSendButton stop acting during teardown.
		if (isThreadDoesNotExists) {
			Toast toast = Toast.makeText(this,
					getString(R.string.toast_no_conversation),
					Toast.LENGTH_LONG);

			toast.show();
			// conversation is not available with this threadId, so exit conversation detail
			isActivityFinished = true;
			finish();
		}

		return isThreadDoesNotExists;
	}

	// Send-button handler that either sends, places a call, or refuses. Example: registration with
	// the IP telephony tag and pullback on, no call session, an attachment staged: the first two
	// tests fail, so the MMS path runs, holding registration and sending after
	// DELAYED_SEND_MMS_TIMER (500 ms). With nothing typed or attached and keyboards closed it
	// places a call.
	public class SendButtonListner implements View.OnClickListener {

		String mNonContactNumber;
		int mContactId;

		/**
		 * Created with the listener on the main thread, so the delayed send runs there.
		 */
		private final Handler sendMMSHandler = new Handler() {
			// Sends the message once the delayed send request arrives
			@Override
			public void handleMessage(Message msg) {
				KinLog.d("SmartChat::ConversationDetailFragment", "sendMMSHandler called : msg.what : " + msg.what);

				// Only what == SEND_MESSAGE, posted by onClick, triggers a send. Other codes go to the
				// default handling.
				switch (msg.what) {
				case SEND_MESSAGE: {
					KinLog.i("SmartChat::ConversationDetailFragment", "handleMessage : SEND_MESSAGE");
					ConversationDetailFragment.this.sendMessage(nonContactNumber, mThreadId);
					break;
				}
				default:
					super.handleMessage(msg);
				}

			}
		};

		public SendButtonListner(String pNonContactNumber, int pContactId) {
			mNonContactNumber = pNonContactNumber;
			mContactId = pContactId;
		}

		@Override
		public void onClick(View v) {
			KinLog.d("SmartChat::ConversationDetailFragment", "onClick() : mNonContactNumber : " + mNonContactNumber + " mContactId : " + mContactId);
			KinLog.i("SmartChat::ConversationDetailFragment", "isSoftKBVisible : " + isSoftKBVisible + "  isEmojiVisible :" + isEmojiVisible + "  isTextInTypeMessage :" + isTextInTypeMessage + "   hasAttachment :" + hasAttachment);
			if (RegistrationRulesUtil.FeatureTagTypeForRegRes.isRegResWithMmtell && isTextInTypeMessage && !hasAttachment
					|| (!RegistrationRulesUtil.FeatureTagTypeForRegRes.isRegResWithMmtell || !RegistrationRulesUtil.isPullbackEnabled())
					&& (hasAttachment || isTextInTypeMessage)) {

				sendMessage(nonContactNumber, mThreadId);
			} else if (!RegistrationRulesUtil.FeatureTagTypeForRegRes.isRegResWithMmtell && !RegistrationRulesUtil.isPullbackEnabled()
					|| !hasAttachment && !isTextInTypeMessage) {

				// The call path shows an attachments-not-supported toast when Wi-Fi calling is off
				// while the other calling feature is on, or when a keyboard is open or content is
				// present.
				if (!FeaturesUtil.isWiFiCallingFeatureEnabled(getApplicationContext()) && FeaturesUtil.isElloCallingFeatureEnabled(getApplicationContext()) || isSoftKBVisible || isEmojiVisible || isTextInTypeMessage || hasAttachment) {
					// Alert for attachments not supported.
					Toast.makeText(ConversationDetailFragment.this, getString(R.string.str_attachments_not_supported), Toast.LENGTH_SHORT).show();
				} else {

					if ((contactId > 0) && (numberList != null) && (numberList.size() > 1)) {
						KinLog.i("SmartChat::ConversationDetailFragment", "contactId > 0 && numberList != null && numberList.size() > 1");

						// Collect the numbers of numberList without duplicates.
						ArrayList<NgnPhoneNumber> tempNumberList = new ArrayList<NgnPhoneNumber>();
						for (NgnPhoneNumber phnum : numberList) {
							if (!tempNumberList.contains(phnum)) {
								tempNumberList.add(phnum);
							}
						}

						String defaultCallNumber = null;
						if (numberList.size() > 1) {
							try {

								// For a contact with several numbers the thread's mapped address
								// is called; when none is found nothing is dialled.
								defaultCallNumber = NgnEngine.getInstance().getIxvoliaMessagingService().getAddressFromThreadIdAddressMap(mThreadId);
								KinLog.d("SmartChat::ConversationDetailFragment", "sendMessage multi number defaultCallNumber: " + defaultCallNumber);
							} catch (NumberFormatException nfe) {
								KinLog.w("SmartChat::ConversationDetailFragment", "sendMessage Invalid thread Id so not proceeding.");
								nfe.printStackTrace();
							}
						}

						KinLog.d("SmartChat::ConversationDetailFragment", "defaultCallNumber : " + defaultCallNumber);

						if (defaultCallNumber != null) {
							makeCall(defaultCallNumber);
						}
						return;
					}
					if (nonContactNumber != null) {
						makeCall(nonContactNumber);
					} else {
						Toast.makeText(ConversationDetailFragment.this, getString(R.string.no_contact), Toast.LENGTH_LONG).show();
					}
				}
			} else if (AVChat.isActiveSession() && RegistrationRulesUtil.isPullbackEnabled()) {
				Toast.makeText(ConversationDetailFragment.this, R.string.toast_mms_attachment_during_wifi_call, Toast.LENGTH_SHORT).show();
				KinLog.i("SmartChat::ConversationDetailFragment", "MMS feature is not available during WiFi call.");
			} else {
				KinLog.d("SmartChat::ConversationDetailFragment", "App registered state : " + NgnSipService.isAppRegistered);
				if (NgnSipService.isAppRegistered) {
					int connNetType = NgnNetworkService.getNetworkTypeConnect();
					KinLog.i("SmartChat::ConversationDetailFragment", "connNetType " + connNetType);
					if (UIUtils.hasKitKat()) {
						if (UIUtils.isDefaultSmsApp()) {
							AnalyticsUtil.onMMSEvent(AnalyticsUtil.EventType.MO, connNetType);
						}
					} else {
						AnalyticsUtil.onMMSEvent(AnalyticsUtil.EventType.MO, connNetType);
					}
				}
				if (Utils.isValidNumber(nonContactNumber)) {
					KinLog.d("SmartChat::ConversationDetailFragment", "Valid number so deregistering");
					// Holds registration while the MMS is processed; mMessageUpdateReceiver
					// releases it when the message reaches sent, error or downloaded.
					RegistrationRulesUtil.onMMSProcessingStarted();
				}
				// Send the message after a short delay
				Message message = sendMMSHandler.obtainMessage(SEND_MESSAGE);
				sendMMSHandler.sendMessageDelayed(message, DELAYED_SEND_MMS_TIMER);
			}
		}
	}

	// Carries the source URI, the destination file, the image flag and the model from the
	// thumbnail task to CompressImageTask.
	private class ImageCompressionInfo {
		Uri mUri;
		File mFile;
		boolean mIsImage;
		ImageAttachmentModel mModel;

		public ImageCompressionInfo(Uri attachmentUri, File filePath, boolean isImageAttch, ImageAttachmentModel model) {
			mUri = attachmentUri;
			mFile = filePath;
			mIsImage = isImageAttch;
			mModel = model;
		}
	}

	/**
	 * Asynchronous task that loads the image attachment in background and
	 * shows its thumbnail, compressing the image when it is too large for MMS.
	 */
	private class CreateImageThumbnail extends AsyncTask<DisplayAttachmentInfo, Void, ImageAttachmentModel> {

		Uri attachUri = null;
		boolean getFrmRcsPath = false;

		@Override
		protected void onPostExecute(final ImageAttachmentModel result) {

			KinLog.i("SmartChat::ConversationDetailFragment", "CreateImageThumbnail: onPostExecute() ");
			// Sent before the result is checked, so the SHOW_PROGRESS_DIALOG posted in onPreExecute is always
			// followed by DISMISS_PROGRESS_DIALOG, even when the attachment is rejected.
			progressDialogHandler.sendMessage(progressDialogHandler.obtainMessage(DISMISS_PROGRESS_DIALOG));
			// The model is accepted only with an image content type, a positive size and a
			// decodable bitmap; otherwise a toast shows and sending is re-enabled.
			String contentType = result.getAttachmentContentType();
			final Bitmap bitmap = result.getAttachmentBitmap();
			KinLog.i("SmartChat::ConversationDetailFragment", "contentType : " + contentType + " isImage : " + ImageAttachmentModel.isImageType(contentType) + " size : " + result.getAttachmentSize() + " bitmap : " + bitmap);

			if (contentType != null && ImageAttachmentModel.isImageType(contentType) && result.getAttachmentSize() > 0 && bitmap != null) {

				mAttachmentModel = result;
				createOrReplaceAttachment(result);
				final FrameLayout.LayoutParams layoutParams;
				int imageWidth, imageHeight;

				int maxWidth = UIUtils.getDeviceScaledWidth(ConversationDetailFragment.this);
				int maxHeight = UIUtils.getDeviceScaledHeight(ConversationDetailFragment.this);

				imageWidth = bitmap.getWidth();
				imageHeight = bitmap.getHeight();

				int targetImageWidth;
				int targetImageHeight;

				// Scale the thumbnail to the device width or height, keeping
				// the aspect ratio
				if (imageWidth > imageHeight) {
					targetImageWidth = maxWidth;
					targetImageHeight = (imageHeight * maxWidth) / imageWidth;
				} else {
					targetImageHeight = maxHeight;
					targetImageWidth = (imageWidth * maxHeight) / imageHeight;
				}

				KinLog.d("SmartChat::ConversationDetailFragment", "imageWidth : " + imageWidth + " imageHeight : " + imageHeight + " targetImageWidth : " + targetImageWidth + " targetImageHeight : " + targetImageHeight);
				layoutParams = new FrameLayout.LayoutParams(targetImageWidth, targetImageHeight);
				attachedThumbnail.setLayoutParams(layoutParams);
				attachedThumbnail.setImageBitmap(bitmap);
				attachedThumbnail.setBackgroundResource(R.drawable.attachment_imageview_normal);

				// Show the textMessageAttachment which can handle the
				// attachments
				// as well as images.

				if (typeMessage != null) {
					typeMessage.setVisibility(View.GONE);

					if (!typeMessage.getText().toString().isEmpty() && textMessageAttachment != null) {
						textMessageAttachment.setText(typeMessage.getText());
						typeMessage.setText("");
					}

				}

				if (textMessageAttachment != null) {
					textMessageAttachment.setVisibility(View.VISIBLE);
					changeETReference(textMessageAttachment);
				}

				if (mVideoPlayIcon != null)
					mVideoPlayIcon.setVisibility(View.GONE);
				if (mAttachmentLayout != null) {
					mAttachmentLayout.setVisibility(View.VISIBLE);
					mAttachmentLayout.setOnLongClickListener(new View.OnLongClickListener() {

						@Override
						public boolean onLongClick(View v) {
							Intent it = new Intent(Intent.ACTION_VIEW);
							it.setDataAndType(attachUri, result.getAttachmentContentType());
							try {
								startActivity(it);
							} catch (ActivityNotFoundException ex) {
								KinLog.e("SmartChat::ConversationDetailFragment", "Could not display image : " + ex.toString());
								Toast.makeText(ConversationDetailFragment.this, getText(R.string.toast_activity_not_found), Toast.LENGTH_SHORT).show();
							}
							return true;
						}
					});
					int mmsMaxFileSize = NgnEngine.getInstance().getConfigurationService().getInt("MMS_MAX_FILE_SIZE_CONFIG_SETTINGS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", NgnConfigurationEntry.DEFAULT_MMS_MAX_FILE_SIZE_CONFIG_SETTINGS);
					KinLog.d("SmartChat::ConversationDetailFragment", "result.getAttachmentSize() : " + result.getAttachmentSize());
					// An image over the configured MMS size is copied into files/RCSAttachment as
					// <timestamp>.<subtype>, for example ".png" for "image/png". Its path is
					// stored in mAttachmentInfo so sendMMSAsDefaultApp sends that copy.
					if (result.getAttachmentSize() > mmsMaxFileSize) {
						String suffix = null;
						String dirPath = null;
						String fileName = null;
						File filePathDest = null;

						int index = contentType.indexOf("/");
						suffix = contentType.substring(index + 1, contentType.length());
						long timeStamp = NgnMsrpUtil.getCurrentTimeMillis();

						KinLog.d("SmartChat::ConversationDetailFragment", "contentType = " + contentType + " fileExtension = " + suffix);

						dirPath = getFilesDir().getAbsolutePath() + File.separator + "RCSAttachment";
						KinLog.d("SmartChat::ConversationDetailFragment", "getAbsolutePath = " + getFilesDir().getAbsolutePath() + " dirPath = " + dirPath);

						File projDir = new File(dirPath);
						if (!projDir.exists()) {
							projDir.mkdirs();
						} else {
							KinLog.i("SmartChat::ConversationDetailFragment", "directory already exists");
						}

						fileName = new StringBuilder(String.valueOf(timeStamp)).append(".").append(suffix).toString();
						mAttachmentInfo.mAttachmentImagePath = projDir + "/" + fileName;
						KinLog.d("SmartChat::ConversationDetailFragment", "mAttachmentInfo.mAttachmentImagePath  : " + mAttachmentInfo.mAttachmentImagePath);

						filePathDest = new File(mAttachmentInfo.mAttachmentImagePath);
						ImageCompressionInfo messageInfo = new ImageCompressionInfo(attachUri, filePathDest, true, result);
						CompressImageTask asyncTask = new CompressImageTask();
						asyncTask.execute(messageInfo);
						isCompressInProgress = true;
					} else {
						isCompressInProgress = false;
						updateSendButton();
						KinLog.i("SmartChat::ConversationDetailFragment", "doInBackground size of the image = " + result.getAttachmentSize());
					}
				}

			} else {
				KinLog.w("SmartChat::ConversationDetailFragment", "The ImageAttachmentModel is null");
				Toast.makeText(ConversationDetailFragment.this, R.string.toast_file_not_supported, Toast.LENGTH_SHORT).show();
				isCompressInProgress = false;
				updateSendButton();
			}

			super.onPostExecute(result);
		}

		@Override
		protected ImageAttachmentModel doInBackground(DisplayAttachmentInfo... params) {
			KinLog.i("SmartChat::ConversationDetailFragment", "CreateImageThumbnail : doInBackground()");
			ImageAttachmentModel attachmentModel;
			attachUri = params[0].mAttachmentUri;
			// A type string means a resend: an MMS resend builds the model from the last path
			// segment, an RCS resend from the full URI. Fresh picks use the URI alone.
			if (params[0].mAttachTypeString != null) {
				if (params[0].mIsMMSResend) {
					KinLog.i("SmartChat::ConversationDetailFragment", "Resend the MMS message");
					attachmentModel = new ImageAttachmentModel(ConversationDetailFragment.this, params[0].mAttachmentUri.getLastPathSegment(), params[0].mAttachTypeString);
				} else {
					attachmentModel = new ImageAttachmentModel(ConversationDetailFragment.this, params[0].mAttachmentUri, params[0].mAttachTypeString);
					getFrmRcsPath = true;
				}

			} else {
				attachmentModel = new ImageAttachmentModel(ConversationDetailFragment.this, params[0].mAttachmentUri);

			}
			return attachmentModel;

		}

		@Override
		protected void onPreExecute() {
			KinLog.i("SmartChat::ConversationDetailFragment", "CreateImageThumbnail: onPreExecute() ");
			// Runs on the calling thread before execute returns, so sending is blocked and the
			// progress dialog requested before the background load starts.
			isCompressInProgress = true;
			progressDialogHandler.sendMessage(progressDialogHandler.obtainMessage(SHOW_PROGRESS_DIALOG));
			super.onPreExecute();
		}

	}

	// Writes the smaller copy off the main thread. An ExceedMessageSizeException returns false,
	// which shows a failure toast and removes the attachment. Either way the compression flag is
	// cleared, the send button refreshed and a conversion toast shown.
	private class CompressImageTask extends AsyncTask<ImageCompressionInfo, Void, Boolean> {
		@Override
		protected Boolean doInBackground(ImageCompressionInfo... params) {

			if (params[0].mUri != null) {
				KinLog.d("SmartChat::ConversationDetailFragment", " doInBackground params[0].mFile = " + params[0].mFile);
				try {
					params[0].mModel.copyFile(ConversationDetailFragment.this, params[0].mUri, params[0].mFile, params[0].mIsImage);
				} catch (ExceedMessageSizeException e) {
					return false;
				}
			}
			return true;
		}

		@Override
		protected void onPreExecute() {
			KinLog.i("SmartChat::ConversationDetailFragment", " doInBackground onPreExecute(): ");
			isCompressInProgress = true;
			Toast instructionToast = Toast.makeText(ConversationDetailFragment.this, R.string.toast_compression_inprogress, Toast.LENGTH_LONG);
			if ((isSoftKBVisible) || (isEmojiVisible)) {

				instructionToast.setGravity(Gravity.CENTER, 0, 0);
			}
			instructionToast.show();
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (result) {
				KinLog.i("SmartChat::ConversationDetailFragment", " Image comprssed successfully ");
				updateShareButton();
			} else {
				Toast instructionToast = Toast.makeText(ConversationDetailFragment.this, R.string.toast_compression_fail, Toast.LENGTH_LONG);
				if ((isSoftKBVisible) || (isEmojiVisible)) {

					instructionToast.setGravity(Gravity.CENTER, 0, 0);
				}
				instructionToast.show();
				removeAttachment();
			}

			isCompressInProgress = false;
			updateSendButton();
			Toast.makeText(NgnApplication.getContext(), R.string.toast_converting_to_mm_message, Toast.LENGTH_SHORT).show();
			super.onPostExecute(result);
		}
	}

	// Runs processMessageThumbnailAsync on its own named thread so the bitmap decoding does not
	// block the main thread.
	class ThumbnailCacheThread extends Thread {
		public ThumbnailCacheThread() {
			super("ThumbnailCacheThread");
		}

		@Override
		public void run() {
			processMessageThumbnailAsync();
		}
	}
}

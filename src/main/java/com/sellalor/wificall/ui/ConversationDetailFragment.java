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

/**
 * The class is an activity, not a fragment. It listens for clicks on its own views and takes
 * results from DraftMessageResultReceiver.
 */
@SuppressLint({ "ValidFragment", "NewApi" })
public class ConversationDetailFragment extends FragmentActivity implements View.OnClickListener,
        DraftMessageResultReceiver.DraftResultReceiver {

    private static final String TAG = "SmartChat::ConversationDetailFragment";

    public static final int DATE_BREAKER = 2;

    private static final int HOMELINE_CALLING = 0;

    private static final int WIFI_CALLING = 1;

    private static final int MAX_VIDEO_SIZE = 256000;

    private static final int SELECT_PICTURE = 1;

    private static final int REQUEST_CODE_TAKE_PICTURE = 10;

    private static final int REQUEST_CODE_SHOOT_VIDEO = 11;

    private static final int REQUEST_CODE_CHOOSE_PHOTO = 12;

    private static final int REQUEST_CODE_CHOOSE_VIDEO = 13;

    private static final int REQUEST_CODE_SEND_SONG = 14;

    private static final int REQUEST_CODE_RECORD_MESSAGE = 16;

    private static final int REQUEST_CODE_SHARE_CONTACT = 17;

    private static final int APP_REGISTERED = 0;

    private static final int APP_DEREGISTERED = 1;

    private static final int WIFI_CALLING_ENABLE = 7;

    private static final int WIFI_CALLING_DISABLE = 8;

    private static final int CELL_SERVICE_AVAILABLE = 5;

    private static final int CELL_SERVICE_NOTAVAILABLE = 6;

    private static final int SEND_MESSAGE = 11;

    public static List<NgnPhoneNumber> cdvNumberList;

    public static List<NgnPhoneNumber> cdvScrollNumberList;

    // Static fields from here down are shared by every instance of this screen and outlive any
    // single one, so a new instance starts with whatever the last one left.
    private static PowerManager.WakeLock mWakeLock;

    private static int event_Id = 0;

    private static boolean isWarningPopUp = false;

    private static String messageBkp = null;

    private static int timesEntered = 0;

    // All three broadcast receivers check this flag first and do nothing while it is true, so no
    // UI work is queued for a finished screen.
    private static boolean isActivityFinished = false;

    public static boolean isActivityResumed = false;

    public static AlertDialog homeLineCallDialog = null;

    public static DialogFragment mdialogFragment = null;

    public static boolean isDTMFKeyPadVisible = false;

    public static String nonContactNumber = null;

    // Stays -1 until a thread is known. It is passed as is to markMessagesAsRead.
    private int mThreadId = -1;

    private static final int DELAYED_SEND_MMS_TIMER = 500;

    boolean isForMoCall;

    private LinearLayout keyboardBufferView;

    private EditTextBackEvent editText = null;

    private TextView numberDialedfld;

    private AlertDialog alertDialog;

    private AlertDialog dialog;

    private AlertDialog mAlertDialog;

    private Dialog progressDialog;

    private ImageButton switchKeyboardButton;

    private String selectedImagePath;

    private Uri mCameraImageUri;

    private DraftMessageResultReceiver mDraftsReceiver;

    private boolean hasAttachment = false;

    private boolean isCompressInProgress = false;

    private AdHocMessageFragment mAdHocMessageFragment = new AdHocMessageFragment();

    private ImageButton sendButton = null;

    private static final int HIDE_SOFT_KEYBOARD = 3;

    private LinearLayout bottomIconBar = null;

    private ImageView conversationDetailStatus = null;

    private String notify_type;

    private static final int REFRESH_LIST = 4;

    private static final int SHOW_PROGRESS_DIALOG = 9;

    private static final int DISMISS_PROGRESS_DIALOG = 10;

    private EditTextBackEvent typeMessage = null;

    private ImageView attachedThumbnail = null;

    private FrameLayout mAttachmentLayout = null;

    private ImageView mVideoPlayIcon = null;

    private EditTextBackEvent textMessageAttachment = null;

    private ImageView btnCall = null;

    private ConversationDetailAdapter mConversationDetailAdapter;

    private long avSessionId;

    private NgnAVSession mAVSession;

    private NgnMsrpSession mMsrpSession;

    // Stays -1 until a contact is resolved. Contact-update broadcasts can replace it later.
    private int contactId = -1;

    private ArrayList<NgnConversationDetail> mNgnConversationDetail = null;

    private boolean isSoftKBVisible = false;

    private boolean isEmojiVisible = false;

    private EmoticonsViewHelper helper;

    private AttachmentInfo mAttachmentInfo = null;

    private BitmapDrawable background = null;

    private TextView name = null;

    private ListView listView = null;

    private ResendMessageClickListener mResendMessageClickListener;

    private List<NgnPhoneNumber> numberList = null;

    private Bitmap contactPicture = null;

    private boolean isTextInTypeMessage = false;

    private ImageButton shareButton = null;

    private boolean mReceiverRegistered = false;

    private TextView transitionText = null;

    private IAttachmentModel mAttachmentModel = null;

    // This is evaluated when the activity object is constructed, so NgnEngine must already be
    // usable by then.
    private INgnContactService mNgnContactService = NgnEngine.getInstance().getContactService();

    private Looper mMarkAsReadLooper;

    private MarkAsReadHandler mMarkAsReadHandler;

    private RelativeLayout conversationDetailBackground;

    private String displayName;

    private NgnContact contact;

    // Reacts to messaging status broadcasts. It ends MMS processing for registration, then
    // refreshes the conversation list.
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
                // "sent", "error" and "downloaded" all count as the end of MMS work, so
                // registration can resume whatever the outcome.
                if (messageStatus.equals("sent") || messageStatus.equals("error")
                        || messageStatus.equals("downloaded")) {
                    KinLog.d(TAG, "Start registration as MMS sent successfully");
                    // Start registration as MMS sent successfully
                    RegistrationRulesUtil.onMMSProcessingEnded();
                }
                if (action
                        .equals("com.selnevan.ello.INTENT_MESSAGING_EVENT_UPDATE")) {

                    // With no adapter yet there is nothing to refresh, so the update is dropped
                    // rather than queued.
                    if (mConversationDetailAdapter != null) {
                        Message message = myViewUpdateHandler
                                .obtainMessage(REFRESH_LIST);
                        Bundle b = new Bundle();
                        b.putString("message_status",
                                messageStatus);
                        // The status travels in the message bundle so the REFRESH_LIST handler can
                        // act on it.
                        b.putBoolean("needs_refresh", true);
                        message.setData(b);

                        // Before KitKat the app marks messages read itself. Both the mark-as-read
                        // and the refresh are delayed by 2000 ms. From KitKat on, the library
                        // marks them, so the refresh is sent at once.
                        if (!UIUtils.hasKitKat()) {
                            // MarkAsReadHandler does not look at msg.what, so any message
                            // delivered to it marks the thread read.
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

    // Handles contact changes, cellular service state and network service state for this
    // conversation.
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
                    Bundle b = intent
                            .getBundleExtra("contact_update");
                    if (b != null) {
                        KinLog.i(TAG,
                                "contactUpdate recieved so updating contact Id");
                        int updatedContactId = b
                                .getInt("contactId");
                        ArrayList<NgnPhoneNumber> updatedNumberList = b
                                .getParcelableArrayList("numberList");

                        // The contact id and numbers are updated before the display info is
                        // rebuilt, so the rebuild uses the new contact.
                        updateContactId(updatedNumberList, updatedContactId);
                    }
                    // This runs whether or not the contact_update bundle was present.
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

                        // Same order as above: the id first, then the name that depends on it.
                        updateContactId(updatedNumberList, updatedContactId);

                        refreshDisplayName();
                    }

                    // A missing extra counts as "picture unchanged".
                    boolean isContactPictureUpdated = intent
                            .getBooleanExtra("contact_picture", false);
                    if (isContactPictureUpdated) {
                        refreshContactPhoto();
                    }
                } else if (action.equals("CELLULAR_SERVICE_STATUS")) {
                    // A missing extra is treated as service unavailable.
                    boolean dataConnectStatus = intent.getBooleanExtra("isCellularServiceAvailable", false);
                    if (dataConnectStatus) {
                        myViewUpdateHandler.sendMessage(myViewUpdateHandler.obtainMessage(CELL_SERVICE_AVAILABLE));
                    } else {
                        myViewUpdateHandler.sendMessage(myViewUpdateHandler.obtainMessage(CELL_SERVICE_NOTAVAILABLE));
                    }
                } else if (action.equals("SmartChat:PhoneStateListener.network_service_state")) {
                    // The share button follows the attachment rule on every state change. With no
                    // button yet, nothing happens.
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

    // Reacts to MMS library broadcasts. Only send progress and the two error codes below change
    // the UI. The other actions are logged or ignored.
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

                    // The id extra must be a decimal integer. Ids of zero or below are logged and
                    // skipped.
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

                    // Saved and sent events are only logged here. The list is refreshed by
                    // progress events.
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
                    if (intent.getIntExtra("com.ixvolia.mmslib.ERROR_CODE", 0) == 5310) {
                        // The application context is used, so the toast does not depend on this
                        // activity still being shown.
                        Toast.makeText(
                                NgnApplication.getContext(),
                                SmartChatApplication
                                        .getInstance()
                                        .getResources()
                                        .getString(
                                                R.string.toast_mms_expired_will_be_deleted),
                                Toast.LENGTH_LONG).show();
                    } else if (intent.getIntExtra("com.ixvolia.mmslib.ERROR_CODE", 0) == 1520) {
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

    // Runs on the thread of the looper it is given, not necessarily the main thread.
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
    };

    // Callback for a tap on a message's resend control. It receives that message.
    protected interface ResendMessageClickListener {
        public void onResendMessageClick(NgnConversationDetail msg);
    }
}

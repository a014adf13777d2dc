/*
 * Runs the screen for one group message thread. It loads the thread's events into a list with date
 * separator rows. It lets the user type text or attach one image, video, audio clip, contact or
 * location, and passes the result to MessageSender as a group MMS. Broadcast receivers registered
 * in onCreate turn registration, MSRP invite, message-update and MMS-library events into messages
 * on main-thread handlers, which refresh the list or the share button. A background looper marks
 * the thread as read, and drafts go through BaseDraftHelperService: fetched in onCreate, deleted
 * in onStart, saved in onStop. The send button state is derived in updateSendButton from
 * hasAttachment, isTextInTypeMessage and isCompressInProgress, which the text watchers, attachment
 * helpers and image tasks keep up to date.
 */
package com.sellalor.wificall.ui;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.media.CamcorderProfile;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixvolia.mmslib.MMSLibWrapper;
import com.sellalor.wificall.R;
import com.sellalor.wificall.message.BaseDraftHelperService;
import com.sellalor.wificall.message.DraftMessageResultReceiver;
import com.sellalor.wificall.message.DraftsMessageModel;
import com.sellalor.wificall.message.MessageSender;
import com.sellalor.wificall.ui.emoji.EmoticonsViewHelper;
import com.sellalor.wificall.ui.emoji.SoftKeyboardChangeListener;
import com.sellalor.wificall.ui.factory.DialogFactory;
import com.selnevan.ello.Engine;
import com.selnevan.ello.NativeService;
import com.selnevan.ello.activation.KinetoPhoneStateListener;
import com.selnevan.ello.activation.dto.KinLog;
import com.selnevan.ello.ngn.NgnApplication;
import com.selnevan.ello.ngn.NgnEngine;
import com.selnevan.ello.ngn.events.NgnEventArgs;
import com.selnevan.ello.ngn.events.NgnInviteEventArgs;
import com.selnevan.ello.ngn.events.NgnInviteEventTypes;
import com.selnevan.ello.ngn.events.NgnRegistrationEventArgs;
import com.selnevan.ello.ngn.events.NgnRegistrationEventTypes;
import com.selnevan.ello.ngn.media.NgnMediaType;
import com.selnevan.ello.ngn.model.NgnConversationDetail;
import com.selnevan.ello.ngn.model.NgnEventMms;
import com.selnevan.ello.ngn.model.NgnPhoneNumber;
import com.selnevan.ello.ngn.services.INgnConfigurationService;
import com.selnevan.ello.ngn.services.impl.NgnNetworkService;
import com.selnevan.ello.ngn.services.impl.NgnSipService;
import com.selnevan.ello.ngn.sip.NgnMsrpSession;
import com.selnevan.ello.ngn.utils.NgnConfigurationEntry;
import com.selnevan.ello.ngn.utils.NgnIntentUtils;
import com.selnevan.ello.ngn.utils.NgnMsrpUtil;
import com.selnevan.ello.provider.ProviderUtil;
import com.selnevan.ello.services.messaging.util.IxvoliaMessagingUtil;
import com.selnevan.ello.ui.model.AttachmentInfo;
import com.selnevan.ello.ui.model.AudioAttachmentModel;
import com.selnevan.ello.ui.model.ContactAttachmentModel;
import com.selnevan.ello.ui.model.IAttachmentModel;
import com.selnevan.ello.ui.model.ImageAttachmentModel;
import com.selnevan.ello.ui.model.LocationAttachmentModel;
import com.selnevan.ello.ui.model.VideoAttachmentModel;
import com.selnevan.ello.ui.util.AVChat;
import com.selnevan.ello.ui.util.ConversationDetailUtil;
import com.selnevan.ello.ui.util.ExceedMessageSizeException;
import com.selnevan.ello.ui.util.FeaturesUtil;
import com.selnevan.ello.ui.util.RegistrationRulesUtil;
import com.selnevan.ello.ui.util.UIUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;

/**
 * An activity that acts as the click listener for the share button, the send button and the
 * attached thumbnail. It also receives fetched drafts through DraftResultReceiver.onReceiveResult.
 * Its public static fields are shared by every instance and can be read outside the class.
 */
@SuppressLint("ValidFragment")
public class GroupConversationDetailFragment extends FragmentActivity implements
        View.OnClickListener, DraftMessageResultReceiver.DraftResultReceiver {

    private static final String TAG = "SmartChat::GroupConversationDetailFragment";
    /**
     * Static, so it holds the thread of the most recently created instance. It is set from
     * "thread_id" in onCreate and onNewIntent and used for drafts and mark-as-read.
     */
    public static int mThreadId = -1;
    /**
     * Holds the rows the list shows: formGroupConversationDetailList fills it from
     * mNgnConversationDetail with DATE_BREAKER rows in between. Its isChangeReflected flag decides
     * whether refreshAllConversationDetailView does any work.
     */
    private GroupConversationDetailAdapter mGroupConversationDetailAdapter;
    /**
     * Indexes of the clicked row in the option menu dialog, matched in the item click switch of
     * showOptionMenu.
     */
    private static final int VIEW_GROUP_PROFILE = 0;
    private static final int CREATE_SHORTCUT = 1;
    private static final int ERASE_GROUP_HISTORY = 2;
    /**
     * eventType value that marks a synthetic date separator row, which carries only the formatted
     * day in dateBreaker.
     */
    private static final int DATE_BREAKER = 5;
    /**
     * Request code whose result carries a "type" of "finish", which closes this screen, or a
     * "group_id" whose photo is reloaded into the action bar.
     */
    private static final int GROUP_PROFILE_REQUEST_CODE = 200;

    /**
     * Message codes for myViewUpdateHandler. They share that handler with APP_REGISTERED (0) and
     * APP_DEREGISTERED (1), so all four values must stay distinct.
     */
    private static final int HIDE_SOFT_KEYBOARD = 3;
    private static final int REFRESH_LIST = 4;
    /**
     * Recipients of the group. They come from the intent's "member_list" or, failing that, from
     * the addresses of mThreadId. They are used for the group label, send recipients, drafts and
     * marking as read.
     */
    private ArrayList<NgnPhoneNumber> mGroupMemberList;
    /**
     * Set only after all four receivers are registered in onCreate. onDestroy unregisters them
     * only when it is true, because onCreate can finish early without registering any.
     */
    private boolean mReceiverRegistered = false;
    /**
     * True while an attachment is in the composer. It decides whether message text is read from
     * groupTextMessageAttachment or groupTypeMessage when sending or saving a draft.
     */
    private boolean hasAttachment = false;

    /**
     * Request code for picking a wallpaper image. It equals CREATE_SHORTCUT, but the two are
     * matched in different switches, so they do not collide.
     */
    private static final int SELECT_PICTURE = 1;
    /**
     * Set to groupId on resume and on each new intent, and reset to 0 in onStop. onNewIntent
     * compares it with the incoming group id to decide whether to clear the composer.
     */
    public static int gcdvGrpId = 0;
    /**
     * Holds groupId while the screen is resumed and -1 after it is destroyed.
     */
    public static int gcdvScrollGrpId = 0;
    /**
     * Event id remembered when displayAttachmentView gets an image with a type string that is not
     * an MMS resend, as for a long-chat resend.
     */
    private int event_Id = 0;

    /**
     * While true, updateSendButton keeps the send button disabled. It is set by both image tasks
     * before they start and cleared when the thumbnail or compression result is handled.
     */
    private boolean isCompressInProgress = false;

    /**
     * Starts false in onCreate and turns true in onDestroy. Three of the receivers check it and
     * ignore broadcasts once it is true.
     */
    private boolean isGroupActivityFinished = false;
    /**
     * For the number of times entered in the onResume().
     * Initially set it to zero to indicate that we haven't resumed this activity at all.
     **/
    private static int timesEntered = 0;
    /**
     * Its enabled state is set by updateSendButton and by the image tasks while they run.
     */
    private ImageButton groupSendButton = null;
    private ImageButton groupConversationDetailPhoto = null;
    private TextView groupMembersView = null;
    /**
     * Main text field, shown when no attachment is present. Its text watcher is the only place
     * that updates isTextInTypeMessage.
     */
    private EditTextBackEvent groupTypeMessage = null;
    /**
     * Static, so it reflects whichever instance ran onResume or onPause last.
     * refreshAllConversationDetailView checks it before clearing the adapter's isChangeReflected
     * flag.
     */
    public static boolean isActivityResumed;

    /**
     * Label that setTransitionText sets to the MMS or the SMS transition string.
     */
    private TextView transitionText = null;

    /**
     * Group id from the intent: -1 when absent in onCreate, 0 when absent in onNewIntent. It is
     * passed to the adapter, the shortcut and the MSRP group session lookup, and is mirrored into
     * gcdvGrpId and gcdvScrollGrpId.
     */
    private int groupId = -1;
    /**
     * Bound to the looper of the "MarkAsReadThread" started in onCreate, so marking messages as
     * read runs off the main thread. onDestroy quits that looper.
     */
    private MarkAsReadHandler mMarkAsReadHandler;
    /**
     * Background thread started in onCreate at background priority and quit in onDestroy.
     */
    private HandlerThread handlerThread;

    /**
     * Request codes for the pickers launched from handleShareButtonClick. In onActivityResult, 10
     * and 12 become image attachments (type 1), 11 and 13 video (type 2), 14 and 15 audio (type
     * 3), and 16 a contact (type 4).
     */
    private static final int REQUEST_CODE_TAKE_PICTURE = 10;
    private static final int REQUEST_CODE_SHOOT_VIDEO = 11;
    private static final int REQUEST_CODE_CHOOSE_PHOTO = 12;
    private static final int REQUEST_CODE_CHOOSE_VIDEO = 13;
    private static final int REQUEST_CODE_SEND_SONG = 14;
    private static final int REQUEST_CODE_RECORD_MESSAGE = 15;
    private static final int REQUEST_CODE_SHARE_CONTACT = 16;
    /**
     * Byte limit passed to the camera as EXTRA_SIZE_LIMIT: 256000 bytes is 250 KiB, since 256000 /
     * 1024 = 250.
     */
    private static final int MAX_VIDEO_SIZE = 256000;

    /**
     * Codes posted to myViewUpdateHandler by mSipReceiver when registration succeeds or is lost.
     */
    private static final int APP_REGISTERED = 0;
    private static final int APP_DEREGISTERED = 1;

    /**
     * Codes for progressDialogHandler (100, 101) and sendMMSHandler (102), which run on the main
     * thread.
     */
    private static final int SHOW_PROGRESS_DIALOG = 100;
    private static final int DISMISS_PROGRESS_DIALOG = 101;
    private static final int SEND_MESSAGE = 102;

    /**
     * Milliseconds between RegistrationRulesUtil.onMMSProcessingStarted and the actual
     * sendGroupMMS call in onClick.
     */
    private static final int DELAYED_SEND_MMS_TIMER = 500;
    /**
     * Events of the thread as returned by ConversationDetailUtil. The field is replaced on every
     * rebuild, and rows are created only for events whose eventDirection is not 3.
     */
    private ArrayList<NgnConversationDetail> mNgnConversationDetail = null;
    /**
     * Tracks whether the soft keyboard and the emoji panel are believed to be shown. The touch,
     * back-key and switch handlers update them, and onWindowFocusChanged uses them to restore
     * input after focus returns.
     */
    private boolean isSoftKBVisible = false;
    private boolean isEmojiVisible = false;
    /**
     * Emoji panel helper, built in onCreate. It reports the keyboard height and whether the soft
     * or the emoji keyboard is visible.
     */
    private EmoticonsViewHelper helper;
    /**
     * Built once in onCreate, shown and dismissed through progressDialogHandler while a thumbnail
     * is created, and dismissed in onDestroy.
     */
    private Dialog progressDialog;
    /**
     * Visible only when KinetoPhoneStateListener.enableAttachment() returns true, which is checked
     * in onResume and on registration.
     */
    private ImageButton groupShareButton = null;
    /**
     * MediaStore row created before the camera is launched, so the full-size photo has a known
     * destination. It is saved under "cameraPictureUri" in onSaveInstanceState and restored in
     * onCreate, so a result delivered to a recreated activity still finds it.
     */
    private Uri mCameraImageUri;
    private ImageView groupAttachedThumbnail = null;
    private FrameLayout mGroupAttachmentLayout = null;

    private ImageView mGroupVideoPlayIcon = null;
    /**
     * Text field shown next to an attachment. Text moves into it when an attachment appears and
     * back into groupTypeMessage when the attachment is hidden.
     */
    private EditTextBackEvent groupTextMessageAttachment = null;
    /**
     * Combined text of both fields, captured in onDestroy. sendGroupMMS uses it when the active
     * field is empty, and every composer clear resets it to null.
     */
    private String groupMessageBkp = null;
    /**
     * Created or refilled by createOrReplaceAttachment and set to null by removeAttachment. Its
     * mAttachmentImagePath is set only when a compressed copy of an image is being written.
     */
    private AttachmentInfo mGroupAttachmentInfo = null;
    private ListView listView = null;
    /**
     * True when groupTypeMessage holds any text. Text typed into the attachment field does not
     * change it.
     */
    private boolean isTextInTypeMessage = false;

    /**
     * The field that is currently visible, switched by changeETRef. Keyboard switching and focus
     * restore act on it.
     */
    private EditTextBackEvent editText;
    /**
     * Placeholder view sized to the keyboard height. It is shown while the emoji panel is open
     * without the soft keyboard, so the layout keeps the space the panel covers.
     */
    private View keyboardBufferView;
    private ImageButton switchKeyboardButton;

    /**
     * Attachment model that saveDraftsMessage stores with a draft. It is set for image, video,
     * audio and contact attachments but not for location, and cleared after a send or when text
     * changes with no attachment present.
     */
    private IAttachmentModel mAttachmentModel = null;
    private String selectedImagePath;

    /**
     * MSRP session of this screen. A TERMINATED or TERMWAIT invite event with its id calls
     * closeRunningSession, and clearMSRPParameters sets it back to null.
     */
    private NgnMsrpSession mMsrpSession;
    /**
     * Root layout of the screen. A picked wallpaper is drawn on it, and it is handed to the emoji
     * helper.
     */
    private RelativeLayout conversationDetailBackground;
    /**
     * Receives the fetched draft. onStop detaches this activity from it, so results that arrive
     * after the screen stops are not applied.
     */
    private DraftMessageResultReceiver mReceiver;
    /**
     * Shared by the delete dialog, the option menu and the share menu. Each new dialog replaces
     * the reference, so their listeners dismiss whichever dialog was created last.
     */
    private AlertDialog alertDialog;

    /**
     * Only logs. All setup happens in onCreate.
     */
    public GroupConversationDetailFragment() {
        KinLog.i(TAG, "GroupConversationDetailFragment()");
    }

    /**
     * Registered in registerMessageUpdateReceiver for INTENT_MESSAGING_EVENT_UPDATE. It ends the
     * MMS processing window on final statuses and schedules a list refresh that scrolls to the
     * newest row.
     */
    private final BroadcastReceiver mMessageUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            KinLog.i(TAG,
                    "mMessageUpdateReceiver : onReceive Enter; isGroupActivityFinished : "
                            + isGroupActivityFinished);
            // isGroupActivityFinished belongs to this instance. onCreate sets it false and
            // onDestroy sets it true.
            if (!isGroupActivityFinished) {
                String action = intent.getAction();
                KinLog.d(TAG, "mMessageUpdateReceiver onReceive : action : "
                        + action);
                // The returned service is not used here.
                NgnEngine.getInstance().getConfigurationService();
                String messageStatus = intent.getStringExtra("message_status");
                KinLog.i(TAG, "messageStatus : " + messageStatus);
                // Only the statuses "sent", "error" and "downloaded" end the processing window
                // that onClick opens with onMMSProcessingStarted; any other status, or none,
                // leaves it open.
                if ("sent".equals(messageStatus)
                        || "error".equals(messageStatus)
                        || "downloaded".equals(messageStatus)) {
                    KinLog.d(TAG,
                            "Start registration as MMS sent successfully");
                    RegistrationRulesUtil.onMMSProcessingEnded();
                }
                // The refresh goes through myViewUpdateHandler as REFRESH_LIST. The handler calls
                // refreshAllConversationDetailView with needs_refresh true, which moves the list
                // to its end.
                if (action.equals("com.selnevan.ello.INTENT_MESSAGING_EVENT_UPDATE")) {
                    if (mGroupConversationDetailAdapter != null) {
                        Message message = myViewUpdateHandler.obtainMessage(REFRESH_LIST);
                        Bundle bundle = new Bundle();
                        bundle.putString("message_status", messageStatus);
                        // Select the last entry in the list after refreshing.
                        bundle.putBoolean("needs_refresh", true);
                        message.setData(bundle);
                        // Before KitKat, both the read marking and the refresh wait 2000 ms. From
                        // KitKat on, the refresh is sent at once and no separate marking is queued
                        // here, although a completed refresh still sends MARK_GROUP_AS_READ at its
                        // end.
                        if (!UIUtils.hasKitKat()) {
                            mMarkAsReadHandler.sendEmptyMessageDelayed(MarkAsReadHandler.MARK_GROUP_AS_READ, 2000);
                            myViewUpdateHandler.sendMessageDelayed(message, 2000);
                        } else {
                            KinLog.i(TAG,"no need to handle for kit kat, marked bas read by library.");
                            myViewUpdateHandler.sendMessage(message);
                        }
                    }
                }
            } else {
                KinLog.w(TAG,
                        "Activity does not exists to handle the intent");
            }
        }
    };
    /**
     * Registered in registerForEvents for seven actions, but only ACTION_CONTACT_UPDATE changes
     * anything: it rebuilds the group label from the current member list.
     */
    private final BroadcastReceiver mEventReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            KinLog.i(TAG, "mEventReceiver : onReceive Enter; isGroupActivityFinished : "
                    + isGroupActivityFinished);
            if (!isGroupActivityFinished) {
                String action = intent.getAction();

                KinLog.d(TAG, "onReceive : action : " +
                        action);
                // The default-number update is matched and deliberately does nothing.
                if (action.equals("com.selnevan.ello.ACTION_DEFAULT_NUMBER_UPDATE")) {

                } else if (action.equals("com.selnevan.ello.ACTION_CONTACT_UPDATE")) {
                    KinLog.i(TAG, "ACTION_CONTACT_UPDATE");
                    // A LinkedHashSet keeps members in their first-seen order and drops entries
                    // equal to earlier ones before the label is built.
                    LinkedHashSet<NgnPhoneNumber> groupMemberSet = new LinkedHashSet<NgnPhoneNumber>(
                            mGroupMemberList);
                    String groupMemberInfo = Utils
                            .createGroupNameFromMemberList(groupMemberSet);
                    groupMembersView.setText(groupMemberInfo);
                }
            }
        }
    };

    /**
     * Registered with NativeService.INTERNAL_BROADCAST_PERMISSION, so only senders holding that
     * permission reach it. It converts registration changes into handler messages and reacts to
     * MSRP invite events.
     */
    private final BroadcastReceiver mSipReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            KinLog.i(TAG,
                    "mEventReceiver : onReceive Enter; isGroupActivityFinished : "
                            + isGroupActivityFinished);
            if (!isGroupActivityFinished) {
                String action = intent.getAction();
                KinLog.d(TAG, "onReceive : action : " +
                        action);
                // REGISTRATION_OK maps to APP_REGISTERED; UNREGISTRATION_OK and REGISTRATION_NOK
                // map to APP_DEREGISTERED; every other registration event type is ignored.
                if ("SmartChat:NgnRegistrationEventArgs.ACTION_REGISTRATION_CHANGED"
                        .equals(action)) {
                    NgnRegistrationEventArgs args = intent
                            .getParcelableExtra(NgnEventArgs.EXTRA_EMBEDDED);
                    if (args == null) {
                        KinLog.e(TAG, "Invalid event args");
                    } else {
                        KinLog.d(TAG,
                                "Inside onReceive event type = "
                                        +
                                        args.getEventType());
                        NgnRegistrationEventTypes type = args.getEventType();
                        switch (type) {
                            case REGISTRATION_OK:
                                myViewUpdateHandler
                                        .sendMessage(myViewUpdateHandler
                                                .obtainMessage(APP_REGISTERED));
                                break;

                            case UNREGISTRATION_OK:
                            case REGISTRATION_NOK:
                                myViewUpdateHandler
                                        .sendMessage(myViewUpdateHandler
                                                .obtainMessage(APP_DEREGISTERED));
                                break;
                            default:
                                break;
                        }
                    }
                } else if (action.equals(NgnInviteEventArgs.ACTION_INVITE_EVENT)) {
                    NgnInviteEventArgs inviteEventArg = intent
                            .getParcelableExtra(NgnEventArgs.EXTRA_EMBEDDED);
                    if (inviteEventArg == null) {
                        KinLog.e(TAG, "Invalid event args");
                    } else {
                        NgnMediaType mediaType = inviteEventArg.getMediaType();
                        // The session is looked up by the event's id and can be null; the
                        // CONNECTED branch checks for that before using it.
                        NgnMsrpSession mSession = NgnMsrpSession
                                .getSession(inviteEventArg.getSessionId());
                        KinLog.d(TAG, "mediaType : "
                                + mediaType);
                        KinLog.d(TAG,
                                "args.getEventType() : "
                                        + inviteEventArg.getEventType());
                        switch (inviteEventArg.getEventType()) {
                            case EARLY_MEDIA:
                            case CONNECTED:
                                // Send pending MSRP messages once the session is connected
                                if (NgnMediaType.isMsrpType(mediaType)
                                        && (inviteEventArg.getEventType() == NgnInviteEventTypes.CONNECTED)) {
                                    KinLog.i(TAG,
                                            "Sending Pending MSRP messages if any");
                                    if (mSession != null) {
                                        // Locking the session object makes the state check and
                                        // both pending-message sends one step with respect to
                                        // other code that locks the same object.
                                        synchronized (mSession) {
                                            if (mSession.msrpState == NgnMsrpSession.MSRPConnectionState.CONNECTED) {
                                                KinLog.i(TAG,
                                                        "MSRP State is connected, send any pending messages");
                                                mSession.sendGroupPendingMessages();
                                                mSession.sendGroupLongPendingMessages();
                                            }
                                        }
                                    }
                                }
                                break;

                            // Termination is handled only when it belongs to this screen's
                            // mMsrpSession and the media type is MSRP; any other termination is
                            // just logged.
                            case TERMINATED:
                            case TERMWAIT:
                                if (mMsrpSession == null) {
                                    KinLog.i(TAG,
                                            "TERMINATED received while mMsrpSession is null ");
                                    break;
                                }
                                if (inviteEventArg.getSessionId() == mMsrpSession
                                        .getId()) {
                                    if (NgnMediaType.isMsrpType(mediaType)) {
                                        closeRunningSession();
                                    }
                                } else {
                                    KinLog.i(TAG,
                                            "TERMINATED is not for this session ");
                                }
                                break;
                            default:
                                break;
                        }
                    }
                }
            } else {
                KinLog.i(TAG,
                        "mSipReceiver : out of loop :: isGroupActivityFinished : "
                                + isGroupActivityFinished);
            }
        }
    };

    /**
     * Registered in registerMMSUpdates and not gated by isGroupActivityFinished. Only
     * MMS_SEND_PROGRESS changes the list and only MMS_ERROR shows anything; the other actions only
     * log.
     */
    private final BroadcastReceiver mMMSUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            KinLog.i(TAG, "mMMSUpdateReceiver : onReceive Enter");
            String action = intent.getAction();
            KinLog.d(TAG, "mMMSUpdateReceiver onReceive : action : " +
                    action);
            if (action.equals("com.ixvolia.mmslib.MMS_SEND_PROGRESS")) {
                String mmsMsgId = intent
                        .getStringExtra("com.ixvolia.mms.MSG_ID");
                KinLog.d(TAG,
                        "mMMSUpdateReceiver onReceive : mmsMsgId : "
                                + mmsMsgId);
                // msgId stays 0 when the extra is missing or not a number, and values of 0 or less
                // are ignored. For example, "  42 " trims to 42 and is looked up.
                int msgId = 0;
                if (mmsMsgId != null) {
                    try {
                        msgId = Integer.parseInt(mmsMsgId.trim());
                    } catch (NumberFormatException e) {
                        KinLog.w(TAG, "Invalid mmsMsgId : " + mmsMsgId);
                    }
                }
                if (msgId > 0) {
                    updateGroupConversationDetailList(msgId);
                } else {
                    KinLog.d(TAG, "Ignoring INTENT_MMS_SEND_PROGRESS as msgId is "
                            + msgId);
                }
            } else if (action.equals("com.ixvolia.mmslib.MMS_SAVED")) {
                String mmsMsgId = intent
                        .getStringExtra("com.ixvolia.mms.MSG_ID");
                if (mmsMsgId != null && !mmsMsgId.isEmpty()) {
                    KinLog.d(TAG, "MSG_SAVED mmsMsgId : "
                            + mmsMsgId);
                } else {
                    KinLog.d(TAG,
                            " MSG_SAVED mmsMsgId is null or empty");
                }
            } else if (action.equals("com.ixvolia.mmslib.MMS_SENT")) {
                String mmsMsgId = intent
                        .getStringExtra("com.ixvolia.mms.MSG_ID");
                if (mmsMsgId != null && !mmsMsgId.isEmpty()) {
                    KinLog.d(TAG, "INTENT_MMS_SENT mmsMsgId : "
                            + mmsMsgId);
                } else {
                    KinLog.d(TAG,
                            "INTENT_MMS_SENT mmsMsgId is null or empty");
                }
            } else if (action.equals("com.ixvolia.mmslib.MMS_ERROR")) {
                // The error code defaults to 0 when absent, and only the attachment-expired and
                // MMSC-unreachable codes produce a toast.
                int errorCode = intent.getIntExtra("com.ixvolia.mmslib.ERROR_CODE", 0);
                if (errorCode == MMSLibWrapper.MMS_ATTACHMENT_EXPIRED) {
                    Toast.makeText(
                            NgnApplication.getContext(),
                            SmartChatApplication.getInstance().getResources()
                                    .getString(R.string.toast_mms_expired_will_be_deleted),
                            Toast.LENGTH_LONG).show();
                } else if (errorCode == MMSLibWrapper.MMSC_NOT_REACHABLE) {
                    Toast.makeText(
                            NgnApplication.getContext(),
                            SmartChatApplication.getInstance().getResources()
                                    .getString(R.string.toast_mmsc_not_reachable),
                            Toast.LENGTH_LONG).show();
                }
            } else if (action.equals("com.ixvolia.mmslib.MMS_RECEIVED") ||
                    action.equals("com.ixvolia.mmslib.MMS_DOWNLOADED")) {
            } else if (action
                    .equals("com.ixvolia.mmslib.MMS_DOWNLOAD_PROGRESS")) {

            }
        }
    };

    /**
     * Only RESULT_OK results are handled, so a cancelled picker changes nothing and a cancelled
     * camera leaves mCameraImageUri set. Every branch except SELECT_PICTURE and
     * GROUP_PROFILE_REQUEST_CODE ends in displayAttachmentView with the attachment type for that
     * request.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        KinLog.d(TAG, "Enter onActivityResult : requestCode : " + requestCode);
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case SELECT_PICTURE:
                    Uri selectedImageUri = data.getData();
                    // getPath returns null when the provider gives no cursor, and then the
                    // wallpaper is left unchanged.
                    selectedImagePath = getPath(selectedImageUri);
                    if (selectedImagePath != null) {
                        KinLog.d(TAG, "selectedImagePath : "
                                + selectedImagePath);
                        INgnConfigurationService mConfiguration = NgnEngine.getInstance()
                                .getConfigurationService();
                        // The path is stored in configuration and committed before decoding, so it
                        // is saved even if building the drawable fails.
                        mConfiguration.putString("PREF_SELECTED_WALLPAPER.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry",
                                selectedImagePath);
                        mConfiguration.commit();

                        // Decoding is tried up to three times with a garbage collection between
                        // attempts. The third attempt is not wrapped in a catch, so an
                        // OutOfMemoryError there propagates.
                        try {
                            BitmapDrawable background = new BitmapDrawable(
                                    selectedImagePath);
                            conversationDetailBackground.setBackgroundDrawable(background);
                        } catch (java.lang.OutOfMemoryError e) {
                            KinLog.e(TAG, "OutOfMemoryError : "
                                    + e.toString());
                            System.gc();
                            try {
                                BitmapDrawable background = new BitmapDrawable(selectedImagePath);
                                conversationDetailBackground.setBackgroundDrawable(background);
                            } catch (java.lang.OutOfMemoryError e1) {
                                KinLog.e(TAG, "OutOfMemoryError : "
                                        + e.toString());
                                System.gc();
                                BitmapDrawable background = new BitmapDrawable(
                                        selectedImagePath);
                                conversationDetailBackground.setBackgroundDrawable(background);
                            }
                        }
                    } else {
                        KinLog.i(TAG, "selectedImagePath is null");

                    }
                    break;
                case REQUEST_CODE_TAKE_PICTURE:
                    Uri imageUri;
                    // When the result has no intent, or has no data URI while an output URI was
                    // requested, the photo was written to mCameraImageUri. That URI is used once
                    // and then cleared, and it is null when no output URI was requested.
                    if (data == null || (data.getData() == null && mCameraImageUri != null)) {
                        imageUri = mCameraImageUri;
                        KinLog.d(TAG,
                                "REQUEST_CODE_TAKE_PICTURE uri with data null: "
                                        + imageUri);
                        mCameraImageUri = null;
                    } else {
                        imageUri = data.getData();
                        // When the result has no URI but its extras carry a Bitmap under "data",
                        // as with a camera launched without EXTRA_OUTPUT, the bitmap is written to
                        // a cache file so a URI can be passed on.
                        if (imageUri == null
                                && data.getExtras() != null
                                && data.getExtras().get("data") instanceof Bitmap) {
                            KinLog.d(TAG,
                                    "imageUri = null, Create URI from Intent");
                            imageUri = createUriFromPhotoIntent(data);
                        }
                    }
                    KinLog.d(TAG, "imageUri : "
                            + imageUri);
                    // Type 1 makes displayAttachmentView build the image model on a background
                    // task.
                    displayAttachmentView(imageUri,
                            1, false, null, 0);
                    break;
                case REQUEST_CODE_SHOOT_VIDEO:
                case REQUEST_CODE_CHOOSE_VIDEO:
                    Uri videoUri = data.getData();
                    KinLog.d(TAG,
                            "REQUEST_CODE_SHOOT_VIDEO||REQUEST_CODE_CHOOSE_VIDEO: videoUri : "
                                    + videoUri);
                    displayAttachmentView(videoUri,
                            2, false, null, 0);
                    break;
                case REQUEST_CODE_CHOOSE_PHOTO:
                    Uri imageUriChosen = data.getData();
                    // With EXTRA_ALLOW_MULTIPLE, the picker can return its selection only in
                    // ClipData; only the first chosen item is used.
                    if (imageUriChosen == null && data.getClipData() != null && data.getClipData().getItemCount() > 0) {
                        imageUriChosen = data.getClipData().getItemAt(0).getUri();
                    }
                    KinLog.d(TAG,
                            "REQUEST_CODE_CHOOSE_PHOTO; imageUri : "
                                    + imageUriChosen);
                    displayAttachmentView(imageUriChosen,
                            1, false, null, 0);
                    break;
                case REQUEST_CODE_SEND_SONG:
                    Uri audioUri = (Uri) data
                            .getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                    KinLog.d(TAG,
                            "REQUEST_CODE_SEND_SONG: uri : "
                                    + audioUri);
                    // The default-ringtone URI is the settings alias rather than a concrete track,
                    // so picking it attaches nothing.
                    if (Settings.System.DEFAULT_RINGTONE_URI.equals(audioUri)) {
                        KinLog.i(TAG,
                                "Settings.System.DEFAULT_RINGTONE_URI.equals(audioUri)");
                        break;
                    }
                    displayAttachmentView(audioUri,
                            3, false, null, 0);
                    break;

                case REQUEST_CODE_RECORD_MESSAGE:
                    Uri audioUri1 = data.getData();
                    KinLog.d(TAG, "audioUri : "
                            + audioUri1);
                    displayAttachmentView(audioUri1,
                            3,
                            false, null, 0);
                    break;
                case REQUEST_CODE_SHARE_CONTACT:
                    KinLog.i(TAG, "REQUEST_CODE_SHARE_CONTACT");
                    KinLog.d(TAG, "contact data : "
                            + data.getData());
                    Uri contactData = data.getData();
                    displayAttachmentView(contactData,
                            4, false, null, 0);
                    break;
                case GROUP_PROFILE_REQUEST_CODE:
                    Bundle b = data.getExtras();
                    String type = b.getString("type");
                    // This local groupId shadows the field, so the screen's groupId is not changed
                    // by the result.
                    int groupId = b.getInt("group_id");
                    if (type != null && type.equalsIgnoreCase("finish")) {
                        finish();
                    } else {
                        Bitmap groupBitmap = null;
                        KinLog.d(TAG, "groupId : "
                                + groupId);
                        if (groupId > 0) {
                            groupBitmap = ProviderUtil.getGroupPhotoById(this,
                                    groupId);
                        }
                        // Without a stored photo, the default group avatar is used as the image
                        // and the background is removed. A stored photo is rounded and used as the
                        // background with the image cleared, so only one of the two layers is ever
                        // drawn.
                        if (groupBitmap == null) {
                            BitmapDrawable drawable = (BitmapDrawable) NgnApplication
                                    .getContext().getResources()
                                    .getDrawable(R.drawable.ic_avatar_group);
                            groupBitmap = drawable.getBitmap();
                            groupConversationDetailPhoto
                                    .setImageBitmap(groupBitmap);
                            groupConversationDetailPhoto
                                    .setBackgroundDrawable(null);

                        } else {
                            Bitmap roundedBitmap = Utils
                                    .getRoundedCornerBitmap(groupBitmap,
                                            groupBitmap.getWidth(),
                                            groupBitmap.getHeight(), 1, 1);
                            BitmapDrawable background = new BitmapDrawable(roundedBitmap);
                            groupConversationDetailPhoto
                                    .setBackgroundDrawable(background);
                            groupConversationDetailPhoto.setImageBitmap(null);
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Queries only MediaStore's DATA column for the URI and returns the value of the first row. It
     * returns null when the query gives no cursor, and the cursor is closed in the finally block.
     */
    private String getPath(Uri uri) {
        String[] projection = {
                MediaStore.Images.Media.DATA
        };
        String result = null;
        ContentResolver cr = getContentResolver();
        Cursor cursor = cr
                .query(uri, projection, null, null, null);
        if (cursor != null) {
            try {
                cursor.moveToFirst();
                int column_index = cursor
                        .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                result = cursor.getString(column_index);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        } else if (cursor != null) {
            cursor.close();
        }
        return result;
    }

    /**
     * Writes the Bitmap from the "data" extra as a JPEG at quality 90 into a new "Photo-" temp
     * file in the application cache and returns its file URI. It returns null if creating or
     * writing the file throws IOException.
     */
    private static Uri createUriFromPhotoIntent(Intent intent) {
        KinLog.d(TAG, "createUriFromPhotoIntent");
        FileOutputStream fos = null;
        Uri result = null;

        try {
            Bitmap bitmap = (Bitmap) intent.getExtras().get("data");
            KinLog.d(TAG, "bitmap : "
                    + bitmap);
            File outputDir = SmartChatApplication.getContext().getCacheDir();
            File outputFile = File.createTempFile("Photo-", ".jpg", outputDir);

            fos = new FileOutputStream(outputFile);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
            result = Uri.fromFile(outputFile);
            KinLog.d(TAG, "uri : "
                    + result);
        } catch (IOException e) {
            KinLog.e(TAG, "Error creating temp file");
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    KinLog.e(TAG, "Error closing temp file");
                }
            }
        }

        return result;
    }

    /**
     * Rebuilds the rows and re-attaches the adapter. Only the two flags affect the result:
     * needs_refresh jumps to the end, otherwise no_refresh restores the previous scroll position.
     * It does nothing while the adapter's isChangeReflected is false.
     */
    private void refreshAllConversationDetailView(boolean isNeedsRefresh, boolean isNoRefresh,
            int eventId,
            int eventType, int dbChangeType) {

        KinLog.d(TAG, "refreshGroupConversationDetailView() : groupId "
                + groupId);

        if (!mGroupConversationDetailAdapter.isChangeReflected) {
            KinLog.d(TAG, "Skip refreshing GCDV");
            return;
        }

        KinLog.i(TAG, "null != mmGroupConversationDetailAdapter");
        formGroupConversationDetailList();
        // The position is captured before setAdapter, which resets scrolling. For example, first
        // visible index 12 with its top at -30 px is restored by setSelectionFromTop(12, -30).
        int index = listView.getFirstVisiblePosition();
        View v;
        v = listView.getChildAt(0);
        int top = 0;
        if (v == null) {
            top = 0;
        } else {
            top = v.getTop();
        }

        View footer = getLayoutInflater().inflate(R.layout.list_footer, null);
        KinLog.d(TAG, "listView.getFooterViewsCount() : "
                + listView.getFooterViewsCount());
        // Checking the footer count keeps repeated refreshes from stacking extra footers.
        if (listView != null && listView.getFooterViewsCount() <= 0) {
            listView.addFooterView(footer);
        }
        if (listView != null) {
            listView.setAdapter(mGroupConversationDetailAdapter);
        }
        if (mGroupConversationDetailAdapter != null) {
            KinLog.d(TAG, "isNeedsRefresh() " + isNeedsRefresh
                    + " isNoRefresh : " + isNoRefresh);
            if (mGroupConversationDetailAdapter.getCount() > 0) {
                if (isNeedsRefresh) {
                    // getCount() is one past the last adapter row, which is the footer's position,
                    // so the list shows its very end.
                    listView.setSelection(mGroupConversationDetailAdapter.getCount());
                } else if (isNoRefresh) {
                    listView.setSelectionFromTop(index, top);
                }
            }
        }
        mGroupConversationDetailAdapter.notifyDataSetChanged();
        // The flag is cleared only when rows exist and the screen is resumed. While paused it
        // stays true, so later refreshes still rebuild the list.
        if (mGroupConversationDetailAdapter.getCount() != 0 && isActivityResumed) {
            mGroupConversationDetailAdapter.isChangeReflected = false;
        }
        // Every refresh that reaches this point queues a mark-as-read on the background looper.
        mMarkAsReadHandler.sendEmptyMessage(MarkAsReadHandler.MARK_GROUP_AS_READ);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        KinLog.i(TAG, "onConfigurationChanged()");
    }

    /**
     * Listens for seven actions, but mEventReceiver acts only on ACTION_CONTACT_UPDATE and ignores
     * ACTION_DEFAULT_NUMBER_UPDATE. The other five match no branch in the receiver.
     */
    private void registerForEvents() {
        KinLog.i(TAG, "registerForEvents()");
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("ACTION_OPTION_RESPONSE");
        intentFilter.addAction("com.selnevan.ello.ACTION_DEFAULT_NUMBER_UPDATE");
        intentFilter.addAction("com.selnevan.ello.ACTION_CONTACT_UPDATE");
        intentFilter.addAction("ACTION_IP_DISCONNECT_EVENT");
        intentFilter.addAction("CELLULAR_SERVICE_STATUS");
        intentFilter.addAction("com.selnevan.ello.INTENT_RECEIVED_IS_COMPOSING");
        intentFilter.addAction("DATA_CONNECTION_STATUS");
        registerReceiver(mEventReceiver, intentFilter);
    }

    private void registerMessageUpdateReceiver() {
        KinLog.i(TAG, "registerMessageUpdateReceiver()");
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.selnevan.ello.INTENT_MESSAGING_EVENT_UPDATE");
        registerReceiver(mMessageUpdateReceiver, intentFilter);
    }

    /**
     * The permission argument limits these broadcasts to senders holding the internal permission.
     */
    public void registerForSipEvents() {
        KinLog.i(TAG, "registerForSipEvents()");
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("SmartChat:NgnRegistrationEventArgs.ACTION_REGISTRATION_CHANGED");
        intentFilter.addAction(NgnInviteEventArgs.ACTION_INVITE_EVENT);
        registerReceiver(mSipReceiver, intentFilter, NativeService.INTERNAL_BROADCAST_PERMISSION, null);
    }

    /**
     * Opens the recipient screen with this group's id and member list.
     */
    private void showRecipientActivity() {
        KinLog.i(TAG, "showRecipientActivity()");
        Intent intent = new Intent(this, RecipientFragment.class);
        intent.putExtra("group_id", groupId);
        intent.putExtra("member_list", mGroupMemberList);
        startActivity(intent);
    }

    /**
     * Counterpart of onSaveInstanceState: it brings back the camera output URI only when one was
     * saved.
     */
    private void restoreCameraPictureUri(Bundle savedInstanceState) {
        KinLog.i(TAG, "restoreCameraPictureUri()");
        if (savedInstanceState != null) {
            KinLog.d(TAG, "savedinstance state is not null "
                    + String.valueOf(savedInstanceState
                            .getParcelable("cameraPictureUri")));
            if (savedInstanceState.getParcelable("cameraPictureUri") != null) {
                mCameraImageUri = savedInstanceState.getParcelable("cameraPictureUri");
                KinLog.d(TAG, "restoreCameraPictureUri : mCameraImageUri: "
                        + mCameraImageUri);
            }
        } else {
            KinLog.d(TAG,
                    "restoreCameraPictureUri : savedinstance state is null");
        }
    }

    /**
     * Setup proceeds only when the engine's phase 2 has started and the thread exists. Otherwise
     * the activity finishes without registering receivers, starting threads or finding views.
     * Views, listeners, list and draft fetch are set up only when an action bar is present and a
     * member list can be found.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        KinLog.i(TAG, "onCreate()");
        super.onCreate(savedInstanceState);
        // Restored first, so a camera result delivered to a recreated activity can use the saved
        // URI.
        restoreCameraPictureUri(savedInstanceState);
        if (!Engine.getInstance().isPhase2Started()) {
            KinLog.i(TAG,
                    "onCreate() called while Engine has not started.");
            Toast.makeText(this, R.string.toast_app_not_started, Toast.LENGTH_SHORT)
                    .show();
            finish();
        } else {
            setTheme(R.style.ConversationDetailTheme);
            isGroupActivityFinished = false;

            Bundle bundle = getIntent().getExtras();
            // Without the app's class loader the Bundle cannot unparcel the NgnPhoneNumber list.
            bundle.setClassLoader(NgnPhoneNumber.class.getClassLoader());

            // The empty list is replaced at once by the bundle value, which may be null.
            ArrayList<NgnPhoneNumber> memberList = new ArrayList<NgnPhoneNumber>();
            memberList = bundle.getParcelableArrayList("member_list");
            // getInt yields 0 when "thread_id" is missing.
            mThreadId = bundle.getInt("thread_id");
            groupId = bundle.getInt("group_id", -1);
            KinLog.d(TAG, "mThreadId : "
                    + mThreadId);
            // When the thread is missing, handleThreadIfNotExists shows a toast, calls finish and
            // returns true.
            boolean isThreadDoesNotExists = handleThreadIfNotExists();
            if (!isThreadDoesNotExists) {
                registerForEvents();
                registerForSipEvents();
                registerMMSUpdates();
                registerMessageUpdateReceiver();
                // Set after all four registrations, so onDestroy unregisters exactly these four
                // receivers.
                mReceiverRegistered = true;
                Bitmap groupBitmap = null;

                handlerThread = new HandlerThread("SmartChat::GroupConversationDetailFragment",
                        Process.THREAD_PRIORITY_BACKGROUND);
                handlerThread.start();
                progressDialog = DialogFactory.progressDialog(this,
                        getResources().getString(R.string.progress_creating_thumbnail));
                // Its looper lives until onDestroy calls quit on it through mMarkAsReadHandler.
                HandlerThread handleMarkAsReadThread = new HandlerThread("MarkAsReadThread",
                        Process.THREAD_PRIORITY_BACKGROUND);
                handleMarkAsReadThread.start();
                Looper mMarkAsReadLooper = handleMarkAsReadThread.getLooper();
                mMarkAsReadHandler = new MarkAsReadHandler(mMarkAsReadLooper);

                // Displays 480 px wide or narrower get the compact layout: a width of 480 picks
                // the _s2 layout, while 720 picks the standard one.
                int Measuredwidth = 0;

                Point size = new Point();
                WindowManager w = getWindowManager();
                // Display.getSize needs HONEYCOMB_MR2 or later; older versions use the deprecated
                // getWidth.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
                    w.getDefaultDisplay().getSize(size);
                    Measuredwidth = size.x;
                } else {
                    @SuppressWarnings("deprecation")
                    int width = w.getDefaultDisplay().getWidth();
                    Measuredwidth = width;
                }
                if (Measuredwidth <= 480) {
                    KinLog.d(TAG, "picking mmtel layout & <=480");
                    setContentView(R.layout.group_conversation_detail_layout_s2);
                } else {
                    setContentView(R.layout.group_conversation_detail_layout);
                }
                ActionBar mActionBar = getActionBar();
                if (mActionBar == null) {
                    KinLog.e(TAG, "null == mActionBar");
                } else {
                    mActionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
                    mActionBar.setCustomView(R.layout.group_conversation_detail_actionbar_layout);
                    mActionBar.setDisplayShowCustomEnabled(true);
                    mActionBar.setDisplayShowTitleEnabled(false);
                    mActionBar.setDisplayUseLogoEnabled(false);
                    mActionBar.setDisplayShowHomeEnabled(false);

                    conversationDetailBackground = (RelativeLayout) findViewById(R.id.group_conversation_detail_bg);
                    groupMessageBkp = null;

                    groupTypeMessage = (EditTextBackEvent) findViewById(R.id.group_editText);
                    KinLog.d(TAG, "NgnSipService.isAppRegistered : typeMessage : "
                            + groupTypeMessage);

                    transitionText = (TextView) findViewById(R.id.transition_text_gcdv);

                    RelativeLayout mview = (RelativeLayout) mActionBar.getCustomView();
                    groupConversationDetailPhoto = (ImageButton) mview
                            .findViewById(R.id.group_conversation_detail_photo);

                    // groupBitmap is still null here, so the default group avatar is always shown
                    // at creation.
                    if (groupBitmap == null) {
                        BitmapDrawable drawable = (BitmapDrawable) NgnApplication.getContext()
                                .getResources()
                                .getDrawable(R.drawable.ic_avatar_group);
                        groupBitmap = drawable.getBitmap();
                        groupConversationDetailPhoto.setImageBitmap(groupBitmap);

                    }
                    groupMembersView = (TextView) mview.findViewById(R.id.group_members);

                    LinearLayout groupNameMemberLayout = (LinearLayout) mview
                            .findViewById(R.id.group_conversation_name_info);

                    groupNameMemberLayout.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            KinLog.i(TAG, "groupNameMemberLayout : onClick");
                            showRecipientActivity();
                        }
                    });

                    // A null "member_list" extra falls back to the addresses stored for the
                    // thread.
                    if (memberList == null) {
                        mGroupMemberList = IxvoliaMessagingUtil.getAddressFromThreadId(mThreadId);
                    } else {
                        mGroupMemberList = memberList;
                    }

                    // With no members the screen cannot label or send, so it finishes.
                    if (mGroupMemberList == null) {
                        Toast.makeText(this, R.string.no_group, Toast.LENGTH_SHORT).show();
                        KinLog.w(TAG, "Invalid Member List");
                        finish();
                    } else {
                        String groupMemberInfo = Utils
                                .createGroupNameFromMemberList(new LinkedHashSet<NgnPhoneNumber>(
                                        mGroupMemberList));
                        groupMembersView.setText(groupMemberInfo);
                        ImageButton groupConversationDetailMenu = (ImageButton) mview
                                .findViewById(R.id.group_conversation_detail_menu);
                        groupConversationDetailMenu.setOnClickListener(optionsMenuListener);

                        groupShareButton = (ImageButton) findViewById(R.id.group_share_button);
                        groupShareButton.setOnClickListener(this);
                        groupShareButton.setVisibility(View.VISIBLE);

                        groupSendButton = (ImageButton) findViewById(R.id.group_send_message);
                        groupSendButton.setOnClickListener(this);

                        mGroupAttachmentLayout = (FrameLayout) findViewById(
                                R.id.group_attachment_layout);

                        // Long press on send only hides the soft keyboard of whichever field is
                        // shown. Returning false leaves the long press unconsumed, so the release
                        // can still be handled as a click.
                        groupSendButton.setOnLongClickListener(new View.OnLongClickListener() {

                            @Override
                            public boolean onLongClick(View v) {
                                KinLog.i(TAG, "Call: showDialog in onLongClick");
                                RelativeLayout groupTypeMessageLayout = (RelativeLayout) findViewById(
                                        R.id.group_editTextLayout);
                                InputMethodManager imm = (InputMethodManager) getSystemService(
                                        Context.INPUT_METHOD_SERVICE);
                                if (groupTypeMessage.isShown()) {
                                    imm.hideSoftInputFromWindow(groupTypeMessage.getWindowToken(),
                                            0);
                                } else {
                                    if (groupTypeMessageLayout.isShown()) {
                                        imm.hideSoftInputFromWindow(
                                                groupTypeMessageLayout.getWindowToken(), 0);
                                    }
                                }
                                return false;
                            }
                        });
                        // Starts pointing at the main field; changeETRef moves it when an
                        // attachment field is shown or hidden.
                        editText = groupTypeMessage;

                        keyboardBufferView = findViewById(
                                R.id.emoji_keyboard_buffer);
                        // Built after editText and keyboardBufferView are assigned, with the
                        // background layout as its root and this activity's switch and
                        // soft-keyboard listeners.
                        helper = new EmoticonsViewHelper(this, conversationDetailBackground,
                                editText, getSupportFragmentManager(), this, switchKeyboardListener,
                                softKeyboardChangeListener);

                        // The tag is a Boolean that marks "text selected by a long press": the
                        // selection listener sets it and the back and focus handlers reset it.
                        groupTypeMessage.setTag(false);
                        groupTypeMessage.setOnTouchListener(new View.OnTouchListener() {

                            @Override
                            public boolean onTouch(View v, MotionEvent event) {
                                KinLog.i(TAG,
                                        "groupTypeMessage onTouch event.getAction(): "
                                                + event.getAction());
                                // On release, the hint is cleared and the field takes focus. The
                                // buffer view is hidden unless the emoji panel is open, since the
                                // soft keyboard then takes the space.
                                if (event.getAction() == MotionEvent.ACTION_UP) {
                                    isSoftKBVisible = true;
                                    groupTypeMessage.setHint("");
                                    groupTypeMessage.setTextColor(getResources().getColor(
                                            R.color.message_input_text));
                                    updateViewFocus(groupTypeMessage, true);
                                    if (!isEmojiVisible) {
                                        keyboardBufferView.setVisibility(View.GONE);
                                    }
                                }
                                return false;
                            }
                        });

                        groupTypeMessage
                                .setOnEditTextImeBackListener(new EditTextImeBackListener() {

                                    @Override
                                    public void onImeBack(EditText ctrl, String text) {
                                        KinLog.i(TAG,
                                                "groupTypeMessage onImeBack");
                                        // If a selection was active, back only ends it and keeps
                                        // focus. Otherwise it closes the emoji panel, restores the
                                        // emoji icon and marks the soft keyboard as hidden.
                                        if (groupTypeMessage.getTag() != null && (boolean) groupTypeMessage.getTag()) {
                                        KinLog.i(TAG,
                                                "groupTypeMessage has been long pressed");
                                        groupTypeMessage.setTag(false);
                                        updateViewFocus(groupTypeMessage, true);
                                    } else {
                                        if (isEmojiVisible) {
                                            helper.hideEmojiKeyboard();
                                            isEmojiVisible = false;
                                        }
                                        switchKeyboardButton.setImageDrawable(getResources()
                                                .getDrawable(
                                                        R.drawable.switch_keyboard_emoticon_imageview));
                                        isSoftKBVisible = false;
                                    }
                                }
                            });

                        groupTypeMessage.addTextChangedListener(new TextWatcher() {

                            public void onTextChanged(CharSequence s, int start, int before,
                                    int count) {
                                if (s.toString().length() == 0) {

                                    KinLog.i(TAG, "Text length 0");
                                }
                            }

                            public void beforeTextChanged(CharSequence s, int start, int count,
                                    int after) {

                            }

                            public void afterTextChanged(Editable s) {
                                // An empty field clears isTextInTypeMessage. With no attachment
                                // the model is also dropped, so a plain-text draft stores no
                                // attachment; updateSendButton then recomputes the button.
                                if (s == null || s.toString().isEmpty()) {
                                    isTextInTypeMessage = false;
                                    if (!hasAttachment) {
                                        KinLog.i(TAG,
                                                "Call sendIsComposing false when hasAttachment != true : typeMessage");
                                    }
                                } else {
                                    isTextInTypeMessage = true;
                                    KinLog.i(TAG,
                                            "Call sendIsComposing true : groupTypeMessage");
                                }
                                if (hasAttachment != true) {
                                    mAttachmentModel = null;
                                }
                                updateSendButton();
                            }
                        });
                        groupTypeMessage
                                .setOnTextSelectionChangeListener(new EditTextSelectionChangeListener() {

                                    @Override
                                    public void onTextSelectionChange(int selectionStart,
                                            int selectionEnd) {
                                        KinLog.d(TAG,
                                                "Enter onTextSelectionChange : groupTypeMessage"
                                                        + " selectionStart: "
                                                        + selectionStart + " selectionEnd: "
                                                        + selectionEnd);
                                        // A non-empty selection, for example start 2 and end 6,
                                        // marks the long-press state and hides the buffer view.
                                        if (selectionStart != selectionEnd) {
                                            isSoftKBVisible = true;
                                            groupTypeMessage.setTag(true);
                                            keyboardBufferView.setVisibility(View.GONE);
                                        }
                                    }
                                });
                        groupTypeMessage.setOnFocusChangeListener(mOnFocusChangeListener);

                        groupAttachedThumbnail = (ImageView) findViewById(
                                R.id.group_attached_thumbnail);
                        groupAttachedThumbnail.setOnClickListener(this);
                        // Long press highlights the thumbnail and opens the delete confirmation;
                        // answering no clears the highlight.
                        groupAttachedThumbnail.setOnLongClickListener(new View.OnLongClickListener() {

                            @Override
                            public boolean onLongClick(View v) {
                                KinLog.d(TAG,
                                        "groupAttachedThumbnail onLongClick");
                                groupAttachedThumbnail
                                        .setBackgroundResource(R.drawable.attachment_imageview_highlighted);
                                deleteImage();
                                return false;
                            }
                        });
                        groupTextMessageAttachment = (EditTextBackEvent) findViewById(
                                R.id.group_editTextAttach);
                        groupTextMessageAttachment.setTag(false);

                        // First delete at the start highlights the attachment, the second removes it
                        View.OnKeyListener listener = new View.OnKeyListener() {
                            // Per-listener state: deletePressed counts delete presses made at the
                            // start of the attachment text.
                            int	deletePressed	= 0;
                            int	cursorPosition	= 0;

                            @Override
                            public boolean onKey(View view, int keyCode, KeyEvent event) {
                                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                                    if (keyCode == KeyEvent.KEYCODE_DEL) {
                                        KinLog.d(TAG,
                                                "KEYCODE_DEL : deletePressed:: "
                                                        + deletePressed);
                                        cursorPosition = groupTextMessageAttachment
                                                .getSelectionStart();
                                        KinLog.d(TAG,
                                                "Cursor Position :: "
                                                        + cursorPosition);
                                        // Only deletes at the very start, or in an empty field,
                                        // count. The first press highlights the thumbnail and the
                                        // second removes the attachment, after which the counter
                                        // is back at 0.
                                        if (groupTextMessageAttachment != null
                                                && (groupTextMessageAttachment.getText().toString()
                                                        .isEmpty()
                                                        || cursorPosition == 0)) {
                                            if (deletePressed == 0) {
                                                KinLog.i(TAG,
                                                        "Highlight image");
                                                deletePressed++;
                                                groupAttachedThumbnail
                                                        .setBackgroundResource(
                                                                R.drawable.attachment_imageview_highlighted);
                                            } else if (deletePressed == 1) {
                                                KinLog.i(TAG,
                                                        "Remove attachment");
                                                deletePressed = 0;
                                                // removeAttachment hides the attachment view, which
                                                // moves any leftover attachment text into
                                                // groupTypeMessage.
                                                removeAttachment();
                                                if (groupTypeMessage != null) {
                                                    KinLog.i(TAG,
                                                            "Set selection at start");
                                                    // Puts the cursor at the start of the main field
                                                    // after the text has moved.
                                                    groupTypeMessage.setSelection(0);
                                                }
                                            } else {
                                                KinLog.i(TAG,
                                                        "KEYCODE_DEL : Do nothing");
                                            }
                                        } else {
                                            KinLog.i(TAG,
                                                    "KEYCODE_DEL : textMessageAttachment is not empty");
                                        }
                                    }
                                }
                                return false;
                            }
                        };

                        groupTextMessageAttachment.setOnKeyListener(listener);

                        groupTextMessageAttachment.addTextChangedListener(new TextWatcher() {
                            public void onTextChanged(CharSequence s, int start, int before,
                                    int count) {

                            }

                            public void beforeTextChanged(CharSequence s, int start, int count,
                                    int after) {

                            }

                            public void afterTextChanged(Editable s) {
                                // Any typed text returns the thumbnail to its normal background;
                                // the delete counter in the key listener is left as it is.
                                if (s != null && !s.toString().isEmpty()) {
                                    groupAttachedThumbnail
                                            .setBackgroundResource(
                                                    R.drawable.attachment_imageview_normal);
                                }
                            }
                        });

                        // Same tap handling as the main field, without clearing a hint or changing
                        // the text color.
                        groupTextMessageAttachment.setOnTouchListener(new View.OnTouchListener() {

                            @Override
                            public boolean onTouch(View v, MotionEvent event) {
                                KinLog.i(TAG,
                                        "groupTextMessageAttachment onTouch");
                                if (event.getAction() == MotionEvent.ACTION_UP) {
                                    isSoftKBVisible = true;
                                    updateViewFocus(groupTextMessageAttachment, true);
                                    if (!isEmojiVisible) {
                                        keyboardBufferView.setVisibility(View.GONE);
                                    }
                                }
                                return false;
                            }
                        });

                        groupTextMessageAttachment
                                .setOnEditTextImeBackListener(new EditTextImeBackListener() {

                                    @Override
                                    public void onImeBack(EditText ctrl, String text) {
                                        KinLog.i(TAG,
                                                "groupTextMessageAttachment onImeBack");
                                        // Mirrors the main field's back handling: it ends
                                        // selection mode if one was active, otherwise it closes
                                        // the emoji panel.
                                        if (groupTextMessageAttachment
                                                .getTag() != null
                                                && (boolean) groupTextMessageAttachment
                                                        .getTag()) {
                                            groupTextMessageAttachment.setTag(false);
                                            updateViewFocus(groupTextMessageAttachment, true);
                                        } else {
                                            if (isEmojiVisible) {
                                                helper.hideEmojiKeyboard();
                                                isEmojiVisible = false;
                                            }
                                            switchKeyboardButton
                                                    .setImageDrawable(getResources()
                                                            .getDrawable(
                                                                    R.drawable.switch_keyboard_emoticon_imageview));
                                            isSoftKBVisible = false;
                                        }
                                    }
                                });

                        groupTextMessageAttachment
                                .setOnTextSelectionChangeListener(
                                        new EditTextSelectionChangeListener() {

                                            @Override
                                            public void onTextSelectionChange(int selectionStart,
                                                    int selectionEnd) {
                                                KinLog.d(TAG,
                                                        "Enter onTextSelectionChange : groupTextMessageAttachment"
                                                                +
                                                                " selectionStart: "
                                                                + selectionStart
                                                                +
                                                                " selectionEnd: "
                                                                + selectionEnd);
                                                // Unlike the main field, a selection here only sets
                                                // the tag and leaves the keyboard flags and buffer
                                                // as they are.
                                                if (selectionStart != selectionEnd) {
                                                    groupTextMessageAttachment.setTag(true);
                                                }
                                            }
                                        });
                        groupTextMessageAttachment.setOnFocusChangeListener(mOnFocusChangeListener);

                        mGroupVideoPlayIcon = (ImageView) findViewById(
                                R.id.group_video_play_icon);

                        switchKeyboardButton = (ImageButton) findViewById(
                                R.id.switch_keyboard_button);
                        switchKeyboardButton.setOnClickListener(switchKeyboardListener);

                        // Resend taps on a row are routed to resendMessage, which puts the old
                        // message back into the composer.
                        ConversationDetailFragment.ResendMessageClickListener mResentMessageClickListener = new ConversationDetailFragment.ResendMessageClickListener() {

                            @Override
                            public void onResendMessageClick(NgnConversationDetail conversationDetailItem) {
                                            GroupConversationDetailFragment.this
                                                    .resendMessage(conversationDetailItem);
                                        }
                                    };

                        // The adapter must exist before formGroupConversationDetailList, which
                        // clears it and adds rows to it.
                        mGroupConversationDetailAdapter = new GroupConversationDetailAdapter(
                                GroupConversationDetailFragment.this, groupId,
                                mResentMessageClickListener, getSupportFragmentManager());
                        formGroupConversationDetailList();
                        listView = (ListView) findViewById(R.id.group_conversation_list);
                        View footer = getLayoutInflater().inflate(R.layout.list_footer, null);
                        KinLog.d(TAG,
                                "listView.getFooterViewsCount() : "
                                        + listView.getFooterViewsCount());
                        if (listView != null && listView.getFooterViewsCount() <= 0) {
                            listView.addFooterView(footer);
                        }
                        if (listView != null) {
                            listView.setAdapter(mGroupConversationDetailAdapter);
                        }
                        KinLog.d(TAG,
                                "mNgnConversationDetail size before updating cache : "
                                        + mNgnConversationDetail.size());

                        // Scrolls to the footer position so the newest messages are visible.
                        listView.setSelection(mGroupConversationDetailAdapter.getCount());
                        // The composer starts with no attachment. Any leftover attachment text
                        // moves into the main field, and the send button is recomputed.
                        hasAttachment = false;
                        hideAttachmentView();
                        updateSendButton();

                        // The draft arrives later through onReceiveResult with result code 2.
                        getDraftMessage();
                    }
                }
            }
        }
    }

    /**
     * Asks whether to delete the attachment: yes removes it, no only clears the highlight. Both
     * buttons dismiss the dialog held in alertDialog.
     */
    private void deleteImage() {
        KinLog.d(TAG,
                "Enter deleteImage");
        View.OnClickListener yesButton = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                KinLog.d(TAG,
                        "enableListener onClick");
                removeAttachment();
                alertDialog.dismiss();
            }
        };
        View.OnClickListener noButton = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                KinLog.d(TAG,
                        "disableListener onClick");
                groupAttachedThumbnail.setBackgroundResource(0);
                alertDialog.dismiss();
            }
        };
        alertDialog = (AlertDialog) DialogFactory.dialogWithTwoButtonsAndBoldMessage(
                this, getString(R.string.delete_msg_title),
                getString(R.string.delete_msg), null,
                yesButton, noButton, 0, R.string.yes, R.string.no);
        alertDialog.show();
    }

    /**
     * Covers seven MMS-library actions, all handled by mMMSUpdateReceiver.
     */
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

    /**
     * Loads an MMS from the native store by message id and appends it as a row unless it belongs
     * to another thread or a row with that pduId already exists. For example, msgId 42 in thread 7
     * while mThreadId is 7 and no row has pduId 42 appends one row; a repeat broadcast for 42 is
     * ignored.
     */
    private void updateGroupConversationDetailList(int msgId) {
        KinLog.i(TAG, "updateGroupConversationDetailList : msgId : " +
                msgId + " mGroupConversationDetailAdapter.getCount() : "
                + mGroupConversationDetailAdapter
                        .getCount());
        NgnEventMms eventMms = NgnEngine.getInstance()
                .getIxvoliaMessagingService()
                .loadMmsInformationFromNativeDbForMsgId(
                        NgnApplication.getContext(), msgId);
        if (eventMms == null || eventMms.threadId != mThreadId) {
            KinLog.d(TAG, "Ignoring msgId not in this thread : " + msgId);
            return;
        }
        // Linear scan over every adapter row, separators included.
        for (int i = 0; i < mGroupConversationDetailAdapter.getCount(); i++) {
            Object item = mGroupConversationDetailAdapter.getItem(i);
            if (item instanceof NgnConversationDetail
                    && ((NgnConversationDetail) item).pduId == msgId) {
                return;
            }
        }
        // The new row gets fixed direction 1, type 1, status 3 and detail type 3, and no date
        // separator is inserted before it.
        NgnConversationDetail ngnConversationDetail = new NgnConversationDetail();
        ngnConversationDetail.nativeEventId = msgId;
        ngnConversationDetail.timestamp = eventMms.timestamp;
        ngnConversationDetail.eventDirection = 1;
        ngnConversationDetail.eventType = 1;
        ngnConversationDetail.status = 3;
        ngnConversationDetail.snippet = eventMms.mmsText;
        ngnConversationDetail.conversationDetailEventType = 3;
        ngnConversationDetail.number = eventMms.number;
        ngnConversationDetail.threadId = eventMms.threadId;
        ngnConversationDetail.partUri = eventMms.partUri;
        ngnConversationDetail.pduId = msgId;
        mGroupConversationDetailAdapter.add(ngnConversationDetail);
        mGroupConversationDetailAdapter.notifyDataSetChanged();
    }

    View.OnClickListener switchKeyboardListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switchKeyboardAction();
        }
    };

    View.OnClickListener optionsMenuListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            showOptionMenu();
        }
    };

    /**
     * A no-argument Handler binds to the looper of the thread that builds it; the activity is
     * built on the main thread, so every case here runs on the UI thread.
     */
    final Handler myViewUpdateHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            KinLog.d(TAG, "handleMessage : " + msg.what);
            switch (msg.what) {
                case APP_REGISTERED:
                    updateMenuItemStatus(APP_REGISTERED);
                    break;
                case APP_DEREGISTERED:
                    updateMenuItemStatus(APP_DEREGISTERED);
                    break;
                // Hides the keyboard of whichever field is shown, the main one first.
                case HIDE_SOFT_KEYBOARD: {
                    InputMethodManager imm = (InputMethodManager) getSystemService(
                            Context.INPUT_METHOD_SERVICE);
                    RelativeLayout groupTypeMessageLayout = (RelativeLayout) findViewById(
                            R.id.group_editTextLayout);
                    if (groupTypeMessage.isShown()) {
                        imm.hideSoftInputFromWindow(groupTypeMessage.getWindowToken(), 0);
                    } else if (groupTypeMessageLayout.isShown()) {
                        imm.hideSoftInputFromWindow(groupTypeMessageLayout.getWindowToken(), 0);
                    }
                }
                    break;
                // Missing bundle keys default to false flags, ids of -1 and a BULK change type.
                case REFRESH_LIST: {
                    KinLog.i(TAG, "REFRESH_LIST called");
                    Bundle bundle = msg.getData();
                    boolean isNeedsRefresh = bundle.getBoolean("needs_refresh");
                    boolean isNoRefresh = bundle.getBoolean("no_refresh");
                    int eventId = bundle.getInt("event_id", -1);
                    int eventType = bundle.getInt("event_type", -1);
                    int dbChangeType = bundle.getInt("db_change_type",
                            NgnIntentUtils.DBChangeType.BULK.ordinal());
                    refreshAllConversationDetailView(isNeedsRefresh, isNoRefresh, eventId,
                            eventType, dbChangeType);
                }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Toggles the emoji panel and then checks the result. If the panel has just closed, the buffer
     * is hidden and the soft keyboard is opened on the visible field. Otherwise, with no soft
     * keyboard showing, the buffer is sized to the keyboard height, and isEmojiVisible becomes
     * true.
     */
    private void switchKeyboardAction() {
        KinLog.i(TAG,
                "Enter switchKeyboardAction");
        helper.toggleEmojiKeyboard();

        if (!helper.isEmojiKeyboardVisible() && isEmojiVisible) {
            KinLog.d(TAG,
                    "Emoji keyboard is not visible");
            isEmojiVisible = false;
            keyboardBufferView.setVisibility(View.GONE);
            switchKeyboardButton.setImageDrawable(getResources().getDrawable(
                    R.drawable.switch_keyboard_emoticon_imageview));
            if (!isSoftKBVisible) {
                InputMethodManager manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (editText.isShown()) {
                    editText.setFocusable(true);
                    editText.setFocusableInTouchMode(true);
                    editText.requestFocus();
                    manager.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
                    isSoftKBVisible = true;
                }
            }
        } else {
            KinLog.d(TAG,
                    "Emoji keyboard is visible");
            if (!isSoftKBVisible) {
                KinLog.d(TAG,
                        "!isSoftKBVisible keyboardBufferView: "
                                + keyboardBufferView);
                // Layout params must match the parent's layout class, hence one branch per
                // supported parent. With any other parent, the buffer keeps its current params.
                if (keyboardBufferView.getParent() instanceof FrameLayout) {
                    KinLog.d(TAG,
                            "keyboardBufferView.getParent() instanceof FrameLayout");
                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT, helper.getKeyboardHeight());
                    keyboardBufferView.setLayoutParams(params);
                } else if (keyboardBufferView.getParent() instanceof RelativeLayout) {
                    KinLog.d(TAG,
                            "keyboardBufferView.getParent() instanceof RelativeLayout");
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.MATCH_PARENT, helper.getKeyboardHeight());
                    keyboardBufferView.setLayoutParams(params);
                } else if (keyboardBufferView.getParent() instanceof LinearLayout) {
                    KinLog.d(TAG,
                            "keyboardBufferView.getParent() instanceof LinearLayout");
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT, helper.getKeyboardHeight());
                    keyboardBufferView.setLayoutParams(params);
                }
                keyboardBufferView.setVisibility(View.VISIBLE);
            }
            isEmojiVisible = true;
            switchKeyboardButton
                    .setImageDrawable(getResources().getDrawable(
                            R.drawable.switch_keyboard_softkeyboard_imageview));
        }
    }

    /**
     * Rebuilds the adapter rows from the thread's events, inserting a DATE_BREAKER row before the
     * first event of each new day. An empty thread toasts and finishes the screen.
     */
    private void formGroupConversationDetailList() {
        KinLog.i(TAG, "formGroupConversationDetailList");

        if (mNgnConversationDetail == null) {
            mNgnConversationDetail = new ArrayList<NgnConversationDetail>();
        }

        // The lock is taken on the list object that exists before the call; the call's return
        // value then replaces the field.
        synchronized (mNgnConversationDetail) {
            mNgnConversationDetail = ConversationDetailUtil.formGroupConversationDetail(
                    mNgnConversationDetail, -1, -1,
                    NgnIntentUtils.DBChangeType.BULK.ordinal(), groupId, mGroupMemberList, mThreadId);
        }

        SimpleDateFormat dateFormat = ConversationListUtil.getDateFormat();

        // previousTime starts at 0 and then holds the timestamp of the last shown event, so each
        // event is compared with the one before it.
        long currentTime = 0, previousTime = 0;
        int eventDirection = 0;
        mGroupConversationDetailAdapter.clear();

        if (groupId > 0) {
            mGroupConversationDetailAdapter.setGroupConversationDetailFragment(groupId);
        }

        if (mNgnConversationDetail.size() != 0) {
            for (NgnConversationDetail ngnConversationDetail : mNgnConversationDetail) {
                KinLog.d(TAG,
                        "eventDirection: "
                                + ngnConversationDetail.eventDirection);
                eventDirection = ngnConversationDetail.eventDirection;
                // Events with direction 3 get no row and do not advance previousTime.
                if (eventDirection != 3) {

                    long lTimeStamp = ngnConversationDetail.timestamp;
                    String currentDateFormat = dateFormat.format(new Date(lTimeStamp));
                    currentTime = lTimeStamp;
                    // Insert a date separator when the day changes
                    if (UIUtils.iscurrDateAfterPrevDate(currentTime, previousTime)) {
                        NgnConversationDetail timeConversationDetail = new NgnConversationDetail();
                        timeConversationDetail.eventType = DATE_BREAKER;
                        timeConversationDetail.dateBreaker = currentDateFormat;
                        mGroupConversationDetailAdapter.add(timeConversationDetail);
                    }
                    previousTime = currentTime;
                    mGroupConversationDetailAdapter.add(ngnConversationDetail);
                }
            }
        } else if (mNgnConversationDetail != null && mNgnConversationDetail.size() <= 0) {
            Toast.makeText(this, R.string.no_group, Toast.LENGTH_SHORT).show();
            KinLog.i(TAG,
                    "Empty Thread. Finishing activity and returning from here");
            finish();
        }
    }

    /**
     * Reuses this screen for a new launch. "group_id", "thread_id" and "member_list" are read from
     * the new intent, and a missing thread id or member list keeps the current one.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        // Reuses the existing views and adapter: it resets MSRP state, reads the new ids, clears
        // the composer when the group differs from gcdvGrpId, rebuilds the list, then marks the
        // thread as read.
        super.onNewIntent(intent);
        KinLog.i(TAG, "Enter onNewIntent");

        Bitmap groupBitmap = null;

        // Drops the current MSRP session reference and this group's compose timer before
        // switching.
        resetRCSVariables();

        Bundle b = intent.getExtras();
        b.setClassLoader(NgnPhoneNumber.class.getClassLoader());
        String type = b.getString("type");
        // Unlike onCreate, a missing "group_id" yields 0 here.
        groupId = b.getInt("group_id");
        mThreadId = b.getInt("thread_id", mThreadId);
        ArrayList<NgnPhoneNumber> memberList = b.getParcelableArrayList("member_list");
        if (memberList == null) {
            memberList = IxvoliaMessagingUtil.getAddressFromThreadId(mThreadId);
        }
        // A null list from both the intent and the thread keeps the current members.
        if (memberList != null) {
            mGroupMemberList = memberList;
        }

        KinLog.d(TAG,
                "type : " + type + " groupId :" + groupId);

        // gcdvGrpId is 0 after onStop, so after the screen was stopped any non-zero group clears
        // the composer. For example, stopped and then opened for group 5: 0 differs from 5, so the
        // composer is cleared.
        if (gcdvGrpId != groupId) {
            KinLog.d(TAG, "group ID is different clear composer");
            clearMessageComposer();
            clearMessageComposerMMS();
        }

        gcdvGrpId = groupId;
        LinkedHashSet<NgnPhoneNumber> groupMemberSet = new LinkedHashSet<NgnPhoneNumber>(
                mGroupMemberList);
        String groupMemberInfo = Utils
                .createGroupNameFromMemberList(groupMemberSet);
        groupMembersView.setText(groupMemberInfo);
        // groupBitmap is always null here, so the default avatar is shown.
        if (groupBitmap == null) {
            BitmapDrawable drawable = (BitmapDrawable) NgnApplication.getContext()
                    .getResources()
                    .getDrawable(R.drawable.ic_avatar_group);
            groupBitmap = drawable.getBitmap();
            groupConversationDetailPhoto
                    .setImageBitmap(groupBitmap);
        }

        KinLog.d(TAG,
                "NgnSipService.isAppRegistered : "
                        + NgnSipService.isAppRegistered);

        groupTypeMessage = (EditTextBackEvent) findViewById(R.id.group_editText);

        formGroupConversationDetailList();

        View footer = getLayoutInflater().inflate(R.layout.list_footer, null);
        KinLog.d(TAG, "listView.getFooterViewsCount() : "
                + listView.getFooterViewsCount());
        if (listView != null && listView.getFooterViewsCount() <= 0) {
            listView.addFooterView(footer);
        }
        if (listView != null) {
            listView.setAdapter(mGroupConversationDetailAdapter);
        }
        KinLog.d(TAG,
                "mNgnConversationDetail size before updating cache : "
                        + mNgnConversationDetail.size());

        // Same end state as onCreate: scrolled to the end, with no attachment and a recomputed
        // send button.
        listView.setSelection(mGroupConversationDetailAdapter.getCount());
        hasAttachment = false;
        hideAttachmentView();
        updateSendButton();
        groupMessageBkp = null;
        mMarkAsReadHandler.sendEmptyMessage(MarkAsReadHandler.MARK_GROUP_AS_READ);
    }

    /**
     * Shows the option dialog: row 0 opens the recipients, row 1 creates a home-screen shortcut,
     * row 2 erases the thread history. A successful erase finishes the screen; a failed one shows
     * a toast.
     */
    void showOptionMenu() {
        KinLog.i(TAG, "Enter showOptionMenu:");
        GroupConversationDetailOptionMenuAdapter groupOptionMenuDialogAdapter = new GroupConversationDetailOptionMenuAdapter(
                GroupConversationDetailFragment.this);
        AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                    long id) {
                KinLog.d(TAG, "position : "
                        + position);
                switch (position) {
                    case VIEW_GROUP_PROFILE:
                        KinLog.i(TAG,
                                "VIEW_GROUP_PROFILE/RECIPIENT_LIST");
                        showRecipientActivity();
                        alertDialog.dismiss();
                        break;
                    case CREATE_SHORTCUT:
                        KinLog.i(TAG,
                                "CREATE_SHORTCUT");

                        // The shortcut label is built the same way as the action bar label.
                        String groupName = Utils
                                .createGroupNameFromMemberList(new LinkedHashSet<NgnPhoneNumber>(
                                        mGroupMemberList));
                        Utils.homeScreenShortcut(SmartChatApplication.getContext(), groupId,
                                groupName, null,
                                mThreadId, true, true);

                        alertDialog.dismiss();
                        break;
                    case ERASE_GROUP_HISTORY:
                        KinLog.i(TAG,
                                "ERASE_GROUP_HISTORY");
                        // Dismissed before erasing, so a failure toast is not shown over the
                        // dialog.
                        alertDialog.dismiss();
                        boolean isEraseGroupSuccess = NgnEngine.getInstance()
                                .getIxvoliaMessagingService()
                                .eraseGroupHistoryFromNative(
                                        mThreadId);

                        if (isEraseGroupSuccess) {
                            KinLog.i(TAG,
                                    "Group Erase History Success. Finish and close the activity");
                            finish();
                        } else {
                            KinLog.w(TAG,
                                    "Group Erase History Failed");
                            Toast.makeText(
                                    GroupConversationDetailFragment.this,
                                    getResources().getString(
                                            R.string.toast_could_not_erase_history),
                                    Toast.LENGTH_LONG).show();
                        }

                        break;
                    default:
                        break;
                }
            }
        };
        alertDialog = (AlertDialog) DialogFactory.dialogWithTitle(this, groupOptionMenuDialogAdapter,
                listener, getString(R.string.menu_choose), null);
        alertDialog.show();
        KinLog.i(TAG, "Exit showOptionMenu:");
    }

    /**
     * Menu opens the option dialog and then falls through to the default handling. Back first
     * closes an open emoji panel and consumes the key; otherwise the default back handling runs.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            KinLog.i(TAG, "Enter onKeyDown: KEYCODE_MENU");
            showOptionMenu();
        } else if (keyCode == KeyEvent.KEYCODE_BACK) {
            KinLog.i(TAG, "onKeyDown: KEYCODE_BACK");
            isSoftKBVisible = false;
            if (isEmojiVisible) {
                helper.hideEmojiKeyboardHandler();
                isEmojiVisible = false;
                switchKeyboardButton.setImageDrawable(getResources().getDrawable(
                        R.drawable.switch_keyboard_emoticon_imageview));
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * When the engine is running, it flags the instance finished so receivers ignore late
     * broadcasts, keeps both fields' combined text in groupMessageBkp, and dismisses the dialog.
     * Receivers are then unregistered if registered, and both background threads are quit.
     */
    @Override
    protected void onDestroy() {
        KinLog.i(TAG, "onDestroy()");
        super.onDestroy();
        if (!Engine.getInstance().isPhase2Started()) {
            KinLog.i(TAG,
                    "onStart() called while Engine has not started.");
        } else {
            isGroupActivityFinished = true;
            // Both fields and their texts must be non-null before concatenating. For example, "hi"
            // plus "" gives "hi".
            if (groupTypeMessage != null && groupTypeMessage.getText() != null
                    && groupTextMessageAttachment != null
                    && groupTextMessageAttachment.getText() != null) {
                String groupMessage = groupTypeMessage.getText().toString()
                        + groupTextMessageAttachment.getText().toString();
                if (!groupMessage.isEmpty()) {
                    groupMessageBkp = groupTypeMessage.getText().toString()
                            + groupTextMessageAttachment.getText().toString();
                }
            }
            gcdvScrollGrpId = -1;
            KinLog.i(TAG,
                    "cancelling timertask and timerincall");
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        }
        if (mReceiverRegistered) {
            unregisterReceiver(mSipReceiver);
            unregisterReceiver(mEventReceiver);
            unregisterReceiver(mMessageUpdateReceiver);
            unregisterReceiver(mMMSUpdateReceiver);
            mReceiverRegistered = false;
        }
        if (handlerThread != null) {
            handlerThread.quit();
        }
        // mMarkAsReadHandler is bound to the mark-as-read thread, so quitting its looper stops
        // that thread.
        if (mMarkAsReadHandler != null) {
            mMarkAsReadHandler.getLooper().quit();
        }
    }

    /**
     * Updates share button visibility and the resumed flags. On the first resume in the process it
     * scrolls to the last row.
     */
    @Override
    protected void onResume() {
        super.onResume();
        KinLog.i(TAG, "onResume()");
        boolean isEnabledAttachment = KinetoPhoneStateListener
                .enableAttachment();
        if (groupShareButton != null
                && isEnabledAttachment) {
            groupShareButton.setVisibility(View.VISIBLE);
        } else {
            groupShareButton.setVisibility(View.GONE);
        }
        isActivityResumed = true;

        if (!Engine.getInstance().isPhase2Started()) {
            KinLog.i(TAG,
                    "onResume() called while Engine has not started.");
        } else {
            gcdvGrpId = groupId;
            gcdvScrollGrpId = groupId;

            // timesEntered is static, so this scroll happens once per process, not once per
            // instance. With 20 rows, size is 19.
            if (timesEntered == 0) {
                int size = mGroupConversationDetailAdapter
                        .getCount() - 1;
                KinLog.i(TAG, "onResume() ::timesEntered == 0:size: " + size);
                listView.setSelection(size);
                timesEntered = 1;
            }
        }
    }

    /**
     * Runs sendGroupMMS on the main thread when SEND_MESSAGE arrives after the 500 ms delay set in
     * onClick.
     */
    private final Handler sendMMSHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            KinLog.d(TAG,
                    "sendMMSHandler called : msg.what : " + msg.what);
            switch (msg.what) {
                case SEND_MESSAGE:
                    KinLog.i(TAG,
                            "handleMessage : SEND_MESSAGE");
                    sendGroupMMS();
                    break;
                default:
                    super.handleMessage(msg);
                    break;
            }
        }
    };

    /**
     * Shows or dismisses progressDialog on the main thread for CreateImageThumbnail.
     */
    private final Handler progressDialogHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            KinLog.d(TAG,
                    "progressDialogHandler called : msg.what : " + msg.what);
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
     * The stored draft is deleted every time the screen starts, before the engine check; onStop
     * saves a new one from the composer.
     */
    @Override
    protected void onStart() {
        super.onStart();
        KinLog.i(TAG, "onStart()");
        deleteDraftMessage();

        if (!Engine.getInstance().isPhase2Started()) {
            KinLog.i(TAG,
                    "onStart() called while Engine has not started.");
        } else {
            // Null when onCreate finished early, so the check avoids posting to a missing handler.
            if (mMarkAsReadHandler != null) {
                mMarkAsReadHandler.sendEmptyMessage(MarkAsReadHandler.MARK_GROUP_AS_READ);
            }
            KinLog.d(TAG, "groupId :" + gcdvGrpId);
        }
    }

    /**
     * Resets gcdvGrpId, detaches the draft receiver and saves the composer as a draft, but only
     * when the thread has rows.
     */
    @Override
    protected void onStop() {
        super.onStop();
        KinLog.i(TAG, "onStop()");
        if (!Engine.getInstance().isPhase2Started()) {
            KinLog.i(TAG,
                    "onStart() called while Engine has not started.");
        } else {
            gcdvGrpId = 0;
            if (mReceiver != null) {
                mReceiver.setReceiver(null);
            }
            if (mGroupConversationDetailAdapter.getCount() > 0) {
                saveDraftsMessage();
            } else {
                KinLog.w(TAG,
                        "No Group Conversations exists for the thread. So don't store draft message");
            }
        }
    }

    /**
     * The share button opens the attachment menu unless a call session is active while pullback is
     * enabled. The send button picks between an immediate send, a delayed send and a not-supported
     * toast.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        KinLog.d(TAG, "onClick(View " + v + ", id " + id +
                ")...");
        switch (id) {
            case R.id.group_share_button:
                KinLog.i(TAG, "Share button clicked");
                if (AVChat.isActiveSession() && RegistrationRulesUtil.isPullbackEnabled()) {
                    Toast.makeText(this, R.string.toast_mms_attachment_during_wifi_call,
                            Toast.LENGTH_SHORT).show();
                    KinLog.i(TAG,
                            "MMS feature is not available during WiFi call.");

                } else {
                    handleShareButtonClick();
                }
                break;
            case R.id.group_send_message:
                KinLog.d(TAG, "group_send_message clicked");
                INgnConfigurationService mConfiguration = NgnEngine.getInstance()
                        .getConfigurationService();

                // The group MMS flag defaults to true when unset.
                boolean isGroupMessaging = mConfiguration.getBoolean(
                        "MMS_GROUP_MMS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", true);
                // Immediate send when MMTel registration applies with text only and group MMS off,
                // or when MMTel registration or pullback is absent and something is composed. For
                // example, MMTel false with text sends now. MMTel true, pullback true, group MMS
                // on and text only takes the delayed branch instead.
                if (RegistrationRulesUtil.FeatureTagTypeForRegRes.isRegResWithMmtell && isTextInTypeMessage
                        && !hasAttachment && !isGroupMessaging
                        || (!RegistrationRulesUtil.FeatureTagTypeForRegRes.isRegResWithMmtell
                                || !RegistrationRulesUtil.isPullbackEnabled())
                                && (hasAttachment || isTextInTypeMessage)) {
                    KinLog.d(TAG, "GCDV sendGroupMms");
                    sendGroupMMS();
                } else if ((RegistrationRulesUtil.FeatureTagTypeForRegRes.isRegResWithMmtell || RegistrationRulesUtil
                        .isPullbackEnabled()) && (hasAttachment || isTextInTypeMessage)) {
                    if (AVChat.isActiveSession() && RegistrationRulesUtil.isPullbackEnabled()) {
                        Toast.makeText(this, R.string.toast_mms_attachment_during_wifi_call,
                                Toast.LENGTH_SHORT).show();
                        KinLog.i(TAG,
                                "MMS feature is not available during WiFi call.");
                    } else {
                        // Opens the MMS processing window that mMessageUpdateReceiver closes on
                        // sent, error or downloaded statuses.
                        RegistrationRulesUtil.onMMSProcessingStarted();
                        Message message = sendMMSHandler.obtainMessage(SEND_MESSAGE);
                        sendMMSHandler.sendMessageDelayed(message, DELAYED_SEND_MMS_TIMER);
                    }
                } else {
                    Toast.makeText(this, getString(R.string.str_attachments_not_supported),
                            Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Puts a message back in the composer. With an attachment, the snippet goes into the
     * attachment field and the attachment is rebuilt: type 7 (long chat) keeps its event id, an
     * MMS is flagged as a resend. Without one, the snippet goes into the main field.
     */
    private void resendMessage(NgnConversationDetail conversationDetailItem) {
        KinLog.i(TAG, "resendMessage()");
        if (conversationDetailItem.attachmentUri != null) {
            KinLog.d(TAG,
                    "conversationDetailItem.attachmentUri : "
                            + conversationDetailItem.attachmentUri);
            if (conversationDetailItem.snippet != null) {
                groupTextMessageAttachment.setText(conversationDetailItem.snippet);
            }
            if (conversationDetailItem.conversationDetailEventType == 7) {
                KinLog.i(TAG,
                        "resendMessage  LONG_CHAT ");
                displayAttachmentView(conversationDetailItem.attachmentUri,
                        AttachmentInfo
                                .getAttachmentType(conversationDetailItem.attachmentType),
                        false, conversationDetailItem.attachmentType,
                        conversationDetailItem.eventId);
            } else {
                KinLog.i(TAG,
                        "resendMessage  MMS event ");
                displayAttachmentView(conversationDetailItem.attachmentUri,
                        AttachmentInfo
                                .getAttachmentType(conversationDetailItem.attachmentType),
                        true, conversationDetailItem.attachmentType, 0);
            }

        } else {
            groupTypeMessage.setText(conversationDetailItem.snippet);
        }
    }

    /**
     * Builds an ImageAttachmentModel off the main thread. Back on the main thread it checks the
     * model, shows a scaled thumbnail, and either marks the attachment ready or starts a
     * compressed copy when the image exceeds the configured MMS size.
     */
    private class CreateImageThumbnail extends
            AsyncTask<DisplayAttachmentInfo, Void, ImageAttachmentModel> {
        Uri	attachUri	= null;

        @Override
        protected ImageAttachmentModel doInBackground(DisplayAttachmentInfo... params) {
            KinLog.i(TAG, "CreateImageThumbnail: doInBackground()");
            ImageAttachmentModel mImageAttachmentModel;
            attachUri = params[0].mAttachmentUri;

            // Three cases: a type string without resend uses the full URI, a resend uses only its
            // last path segment, and no type string uses the URI alone.
            if (params[0].mAttachTypeString != null) {
                if (params[0].mIsMMSResend == false) {
                    mImageAttachmentModel = new ImageAttachmentModel(
                            GroupConversationDetailFragment.this, params[0].mAttachmentUri,
                            params[0].mAttachTypeString);
                } else {
                    KinLog.i(TAG,
                            "Resend the MMS message");
                    mImageAttachmentModel = new ImageAttachmentModel(
                            GroupConversationDetailFragment.this,
                            params[0].mAttachmentUri.getLastPathSegment(),
                            params[0].mAttachTypeString);
                }
            } else {
                mImageAttachmentModel = new ImageAttachmentModel(
                        GroupConversationDetailFragment.this, params[0].mAttachmentUri);
            }
            return mImageAttachmentModel;
        }

        @Override
        protected void onPostExecute(ImageAttachmentModel result) {
            KinLog.i(TAG, "CreateImageThumbnail: onPostExecute() ");
            progressDialogHandler.sendMessage(progressDialogHandler
                    .obtainMessage(DISMISS_PROGRESS_DIALOG));

            String contentType = result.getAttachmentContentType();
            Bitmap bitmap = result.getAttachmentBitmap();

            // The attachment is accepted only with an image content type, a size above 0 and a
            // decoded bitmap.
            if (contentType != null
                    && ImageAttachmentModel.isImageType(contentType)
                    && result.getAttachmentSize() > 0
                    && bitmap != null) {
                mAttachmentModel = result;
                createOrReplaceAttachment(result);

                int deviceScaledWidth = UIUtils.getDeviceScaledWidth(GroupConversationDetailFragment.this);
                int deviceScaledHeight = UIUtils.getDeviceScaledHeight(GroupConversationDetailFragment.this);

                int imageWidth = bitmap.getWidth();
                int imageHeight = bitmap.getHeight();
                int targetImageWidth;
                int targetImageHeight;
                // Landscape images fit the scaled width and portrait images the scaled height,
                // keeping the aspect ratio with integer division. An 800x600 image at width 400
                // becomes 400x300; a 600x800 image at height 400 becomes 300x400.
                if (imageWidth > imageHeight) {
                    targetImageWidth = deviceScaledWidth;
                    targetImageHeight = (imageHeight * targetImageWidth) / imageWidth;
                } else {
                    targetImageHeight = deviceScaledHeight;
                    targetImageWidth = (imageWidth * targetImageHeight) / imageHeight;
                }
                KinLog.d(TAG, "imageWidth : " + imageWidth
                        + " imageHeight : " + imageHeight
                        + " targetImageWidth : " + targetImageWidth + " targetImageHeight : "
                        + targetImageHeight);
                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                        targetImageWidth,
                        targetImageHeight);
                groupAttachedThumbnail.setLayoutParams(layoutParams);

                groupAttachedThumbnail.setImageBitmap(bitmap);

                groupAttachedThumbnail.setBackgroundResource(R.drawable.attachment_imageview_normal);
                if (groupTypeMessage != null) {
                    groupTypeMessage.setVisibility(View.GONE);
                    // Text typed before attaching moves into the attachment field and the main
                    // field is emptied.
                    if (!groupTypeMessage.getText().toString().isEmpty()
                            && groupTextMessageAttachment != null) {
                        groupTextMessageAttachment.setText(groupTypeMessage.getText());
                        groupTypeMessage.setText("");
                    }
                }
                if (groupTextMessageAttachment != null) {
                    groupTextMessageAttachment.setVisibility(View.VISIBLE);
                    changeETRef(groupTextMessageAttachment);
                }
                if (mGroupVideoPlayIcon != null) {
                    mGroupVideoPlayIcon.setVisibility(View.GONE);
                }
                if (mGroupAttachmentLayout != null) {
                    mGroupAttachmentLayout
                            .setVisibility(View.VISIBLE);
                    // Long press opens the original image in a viewer chosen by the system, with a
                    // toast if none exists.
                    mGroupAttachmentLayout.setOnLongClickListener(new View.OnLongClickListener() {

                        @Override
                        public boolean onLongClick(View view) {
                            Intent it = new Intent(Intent.ACTION_VIEW);
                            it.setDataAndType(attachUri, result.getAttachmentContentType());
                            try {
                                startActivity(it);
                            } catch (ActivityNotFoundException ex) {
                                KinLog.e(TAG,
                                        "Could not display image : "
                                                + ex.toString());
                                Toast.makeText(GroupConversationDetailFragment.this,
                                        getText(R.string.toast_activity_not_found),
                                        Toast.LENGTH_SHORT).show();
                            }
                            return true;
                        }
                    });

                    INgnConfigurationService mConfiguration = NgnEngine.getInstance()
                            .getConfigurationService();

                    // Maximum MMS size from configuration, with the library default when unset.
                    int nMaxMMSSize = mConfiguration.getInt(
                            "MMS_MAX_FILE_SIZE_CONFIG_SETTINGS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry",
                            NgnConfigurationEntry.DEFAULT_MMS_MAX_FILE_SIZE_CONFIG_SETTINGS);

                    // Images above the MMS size limit are compressed into a copy in the app's files dir
                    if (result.getAttachmentSize() > nMaxMMSSize) {
                        // The file extension is the content subtype: "image/jpeg" gives "jpeg".
                        String fileType = contentType.substring(contentType.indexOf("/") + 1,
                                contentType.length());

                        long filename = NgnMsrpUtil.getCurrentTimeMillis();
                        KinLog.d(TAG,
                                "contentType = " + contentType
                                        + " fileExtension = " + fileType);
                        String destType = fileType;
                        String dirPath = getFilesDir().getAbsolutePath() + File.separator
                                + "RCSAttachment";

                        KinLog.d(TAG, "getAbsolutePath = "
                                + getFilesDir()
                                        .getAbsolutePath()
                                + " dirPath = " + dirPath);
                        File projDir = new File(dirPath);
                        if (!projDir.exists()) {
                            projDir.mkdirs();
                        } else {
                            KinLog.i(TAG,
                                    "directory already exists");
                        }
                        String filePathDest = filename + "." + destType;
                        // Recording the path makes sendGroupMMS read the compressed copy from disk
                        // instead of the model's bitmap.
                        mGroupAttachmentInfo.mAttachmentImagePath = projDir + "/" + filePathDest;
                        KinLog.d(TAG,
                                "mAttachmentInfo.mAttachmentImagePath  : "
                                        + mGroupAttachmentInfo.mAttachmentImagePath);

                        File filePathDestAbsolute = new File(
                                mGroupAttachmentInfo.mAttachmentImagePath);
                        ImageCompressionInfo messageInfo = new ImageCompressionInfo(attachUri,
                                filePathDestAbsolute, true, result);
                        // The send button stays disabled until CompressImageTask reports back.
                        new CompressImageTask().execute(messageInfo);
                        isCompressInProgress = true;
                        groupSendButton.setEnabled(false);
                    } else {
                        // Within the limit no copy is made; mAttachmentImagePath stays null from
                        // createOrReplaceAttachment, so sending uses the model bitmap.
                        isCompressInProgress = false;
                        updateSendButton();

                        KinLog.i(TAG, " doInBackground size of the image = "
                                        + result.getAttachmentSize());
                    }
                }
            } else {
                // Rejected images never reach createOrReplaceAttachment, so any earlier attachment
                // state is kept.
                KinLog.w(TAG,
                        "The  ImageAttachmentModel is null");
                Toast.makeText(GroupConversationDetailFragment.this,
                        R.string.toast_file_not_supported, Toast.LENGTH_SHORT)
                        .show();
                isCompressInProgress = false;
                updateSendButton();
            }
            super.onPostExecute(result);
        }

        /**
         * Runs synchronously inside execute on the calling thread, so the button is disabled and
         * isCompressInProgress is set before displayAttachmentView continues.
         */
        @Override
        protected void onPreExecute() {
            KinLog.i(TAG, "CreateImageThumbnail: onPreExecute() ");
            groupSendButton.setEnabled(false);
            isCompressInProgress = true;
            progressDialogHandler.sendMessage(progressDialogHandler
                    .obtainMessage(SHOW_PROGRESS_DIALOG));
            super.onPreExecute();
        }
    }

    /**
     * Inputs for CompressImageTask: source URI, destination file, whether it is an image, and the
     * model that performs the copy.
     */
    private class ImageCompressionInfo {
        Uri	mUri;
        File mFile;
        boolean	mIsImage;
        ImageAttachmentModel mModel;

        public ImageCompressionInfo(Uri attachmentUri, File filePath, boolean isImageAttch,
                ImageAttachmentModel model) {
            mUri = attachmentUri;
            mFile = filePath;
            mIsImage = isImageAttch;
            mModel = model;
        }
    }

    /**
     * Inputs for CreateImageThumbnail: the URI, whether this is an MMS resend, and the attachment
     * type string, which may be null.
     */
    private class DisplayAttachmentInfo {
        Uri	mAttachmentUri;
        boolean	mIsMMSResend;
        String mAttachTypeString;

        public DisplayAttachmentInfo(String attachTypeString, boolean IsMMSResend,
                Uri attachmentUri) {
            this.mAttachmentUri = attachmentUri;
            this.mIsMMSResend = IsMMSResend;
            this.mAttachTypeString = attachTypeString;
            KinLog.i(TAG,
                    "DisplayAttachmentInfo: mAttachmentUri=" + mAttachmentUri
                            + " mIsMMSResend=" + mIsMMSResend
                            + " mAttachTypeString= "
                            + mAttachTypeString);
        }
    }

    /**
     * Calls the model's copyFile to write the destination file off the main thread. It returns
     * false only on ExceedMessageSizeException, and a null URI counts as success without copying.
     */
    private class CompressImageTask
            extends AsyncTask<ImageCompressionInfo, Void, Boolean> {
        @Override
        protected Boolean doInBackground(ImageCompressionInfo... params) {
            if (params[0].mUri != null) {
                KinLog.d(TAG, " doInBackground params[0].mFile = " + params[0].mFile);
                try {
                    params[0].mModel.copyFile(GroupConversationDetailFragment.this, params[0].mUri,
                            params[0].mFile, params[0].mIsImage);
                } catch (ExceedMessageSizeException e) {
                    return false;
                }
            }
            return true;
        }

        @Override
        protected void onPreExecute() {
            KinLog.i(TAG,
                    " doInBackground onPreExecute(): ");
            groupSendButton.setEnabled(false);
            isCompressInProgress = true;
            Toast.makeText(GroupConversationDetailFragment.this,
                    R.string.toast_compression_inprogress, Toast.LENGTH_LONG).show();
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (result) {
                KinLog.i(TAG, " Image comprssed successfully ");
            } else {
                Toast.makeText(GroupConversationDetailFragment.this,
                        R.string.toast_compression_fail, Toast.LENGTH_LONG).show();
                hasAttachment = false;
                hideAttachmentView();
                removeAttachment();
            }
            isCompressInProgress = false;
            updateSendButton();

            INgnConfigurationService mConfiguration = NgnEngine.getInstance()
                    .getConfigurationService();

            // Here the flag defaults to false, while onClick, sendGroupMMS and setTransitionText
            // default it to true. With no stored value, only this toast treats group MMS as off.
            Boolean isEnableGroupMessage = mConfiguration.getBoolean(
                    "MMS_GROUP_MMS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry",
                    false);

            if (isEnableGroupMessage == false) {

                Toast.makeText(NgnApplication.getContext(),
                        R.string.toast_converting_to_mm_message,
                        Toast.LENGTH_SHORT)
                        .show();
            }
            super.onPostExecute(result);
        }

    }

    /**
     * Registration shows or hides the share button; deregistration drops MSRP state. Both end by
     * recomputing the send button.
     */
    private void updateMenuItemStatus(int status) {
        KinLog.d(TAG, "updateMenuItemStatus: status "
                + status);

        switch (status) {
            case APP_REGISTERED:
                boolean isEnabledAttachment = KinetoPhoneStateListener
                        .enableAttachment();
                if (groupShareButton != null
                        && isEnabledAttachment) {
                    groupShareButton.setVisibility(View.VISIBLE);
                } else {
                    groupShareButton.setVisibility(View.GONE);
                }
                break;
            case APP_DEREGISTERED:
                handleDeviceDeregistered();
                break;
            default:
                break;
        }
        updateSendButton();
    }

    /**
     * Reads the text of the active field, builds the recipient array from the members, takes the
     * attachment bitmap if any, requires cellular service when group MMS is on or an image is
     * attached, then sends. After sending it clears the composer and the draft.
     */
    private void sendGroupMMS() {
        KinLog.i(TAG, "Enter sendGroupMMS");
        INgnConfigurationService mConfiguration = NgnEngine.getInstance()
                .getConfigurationService();

        // A missing data connection only produces a warning toast; sending still proceeds.
        if (hasAttachment && !NgnNetworkService.isDataConnected()) {
            KinLog.d(TAG,
                    "Mobile data is off");
            Toast.makeText(this,
                    getString(R.string.toast_no_mobile_data), Toast.LENGTH_LONG)
                    .show();
        }

        String message = "";
        if (hasAttachment != true) {
            message = groupTypeMessage.getText().toString();
        } else {
            message = groupTextMessageAttachment.getText().toString();
        }

        // Falls back to the text saved in onDestroy when the field is empty.
        if (message.isEmpty() && groupMessageBkp != null) {
            message = groupMessageBkp;
        }

        if (mGroupMemberList != null) {
            ArrayList<String> recipientsList = new ArrayList<String>();
            for (NgnPhoneNumber number : mGroupMemberList) {
                recipientsList.add(number.getNumber());
            }

            KinLog.i(TAG,
                    "recipientsList.size : " + recipientsList.size());

            // The array is sized exactly, so toArray fills it in member order.
            String adressList[] = new String[recipientsList.size()];
            adressList = recipientsList.toArray(adressList);

            KinLog.i(TAG,
                    "adressList.length : " + adressList.length);

            for (String numberRecipient : adressList) {
                KinLog.i(TAG,
                        "recipient : " + numberRecipient);
            }
            // A byte length cannot be negative, so this test holds for every message, including an
            // empty one.
            if (message.getBytes().length >= 0) {
                Bitmap image = null;
                if (hasAttachment) {
                    // Without a compressed copy the model's bitmap is used; otherwise the copy is
                    // decoded from mAttachmentImagePath.
                    if (mGroupAttachmentInfo.mAttachmentImagePath == null) {
                        KinLog.d(TAG,
                                "mGroupAttachmentInfo.mAttachmentImagePath is null: ");
                        image = mGroupAttachmentInfo.mAttachmentModel.getAttachmentBitmap();
                    } else {
                        KinLog.d(TAG,
                                "mGroupAttachmentInfo.mAttachmentImagePath : "
                                        + mGroupAttachmentInfo.mAttachmentImagePath);
                        image = Utils.getBitmapFromFile(SmartChatApplication.getContext(),
                                mGroupAttachmentInfo.mAttachmentImagePath);
                    }
                    KinLog.d(TAG, "image : " + image);
                }

                boolean isGroupMessaging = mConfiguration
                        .getBoolean("MMS_GROUP_MMS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", true);
                if (isGroupMessaging || image != null) {
                    // Without cellular service the processing window is closed and the method
                    // returns, leaving the composer and the draft as they are.
                    if (!KinetoPhoneStateListener.isCellularServiceAvailable) {
                        KinLog.i(TAG,
                                "isCellularServiceAvailable unable to send mms: "
                                        + KinetoPhoneStateListener.isCellularServiceAvailable);
                        RegistrationRulesUtil.onMMSProcessingEnded();
                        return;
                    }
                }

                MessageSender.getInstance().sendMessage(this, image,
                        adressList, null, message);

                clearMessageComposerMMS();
                deleteDraftMessage();

            } else {
                clearMessageComposer();
                deleteDraftMessage();
            }

        } else {
            KinLog.e(TAG,
                    "groupMembersList is Null");
        }
        mAttachmentModel = null;
        KinLog.i(TAG, "Exit sendMessage");
    }

    /**
     * Clears both text fields and the backup but keeps any attachment.
     */
    private void clearMessageComposer() {
        if (groupTypeMessage != null) {
            groupTypeMessage.setText("");
        }
        if (groupTextMessageAttachment != null) {
            groupTextMessageAttachment.setText("");
        }
        groupMessageBkp = null;
    }

    private void resetRCSVariables() {

        KinLog.i(TAG, "resetRCSVariables");

        clearMSRPParameters();
    }

    /**
     * Also drops the attachment. Both fields are cleared first, so hideAttachmentView has no text
     * to move back.
     */
    private void clearMessageComposerMMS() {
        if (groupTypeMessage != null) {
            groupTypeMessage.setText("");
        }
        if (groupTextMessageAttachment != null) {
            groupTextMessageAttachment.setText("");
        }
        hasAttachment = false;
        hideAttachmentView();
        removeAttachment();
        groupMessageBkp = null;
    }

    private void closeRunningSession() {
        KinLog.i(TAG, " Enter closeRunningSession");
        clearMSRPParameters();
    }

    /**
     * Opens the share menu, where each row launches a picker whose result comes back through
     * onActivityResult: 0 camera, 1 photo, 2 record video, 3 choose video, 4 record audio, 5 pick
     * a song, 6 pick a contact.
     */
    private void handleShareButtonClick() {
        KinLog.i(TAG, "Enter handleShareButtonClick");
        ShareMenuAdapter mAdapter = new ShareMenuAdapter(this);
        AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                KinLog.d(TAG, "position : " + position);
                switch (position) {
                    case 0: {
                        KinLog.i(TAG,
                                "Take picture");
                        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        // On KitKat and later with external storage allowed, a MediaStore row is
                        // created and passed as EXTRA_OUTPUT, so the full photo is written there.
                        // Otherwise the camera returns only a bitmap, which
                        // createUriFromPhotoIntent saves.
                        if (UIUtils.hasKitKat() && NgnApplication.isExternalStorageAllowed()) {
                            KinLog.d(TAG,
                                    "On Kit-Kat devices and NonSamsung store camera content into External Media");
                            ContentValues values = new ContentValues();
                            values.put(MediaStore.Images.Media.TITLE, "camera.png");
                            mCameraImageUri = getContentResolver().insert(
                                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                            intent.putExtra(MediaStore.EXTRA_OUTPUT, mCameraImageUri);
                            KinLog.i(TAG, "Take picture mImageUri"
                                    + mCameraImageUri.getPath());
                        }
                        startActivityForResult(intent, REQUEST_CODE_TAKE_PICTURE);
                        alertDialog.dismiss();
                    }
                        break;
                    case 1: {
                        KinLog.i(TAG,
                                "Choose picture");
                        Intent innerIntent;
                        // On KitKat and later, ACTION_OPEN_DOCUMENT with multiple selection, where
                        // onActivityResult reads ClipData if no data URI is set. Older versions
                        // use ACTION_GET_CONTENT.
                        if (UIUtils.hasKitKat()) {
                            innerIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                            innerIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                            innerIntent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
                        } else {
                            innerIntent = new Intent(Intent.ACTION_GET_CONTENT);
                        }
                        innerIntent.setType("image/*");
                        Intent wrapperIntent = Intent.createChooser(innerIntent,
                                null);
                        startActivityForResult(wrapperIntent, REQUEST_CODE_CHOOSE_PHOTO);
                        alertDialog.dismiss();
                    }
                        break;
                    case 2: {
                        KinLog.i(TAG, "Shoot Video");
                        int durationLimit = getVideoCaptureDurationLimit();
                        Intent intent = new Intent(
                                MediaStore.ACTION_VIDEO_CAPTURE);
                        // A quality value of 0 asks for low quality, and the size and duration
                        // limits keep the clip small enough for MMS.
                        intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);
                        intent.putExtra(MediaStore.EXTRA_SIZE_LIMIT,
                                (long) MAX_VIDEO_SIZE);
                        intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, durationLimit);
                        startActivityForResult(intent, REQUEST_CODE_SHOOT_VIDEO);
                        alertDialog.dismiss();
                    }
                        break;
                    case 3: {
                        KinLog.i(TAG, "Choose Video");
                        Intent innerIntent = new Intent(Intent.ACTION_GET_CONTENT);
                        innerIntent.setType("video/*");
                        Intent wrapperIntent = Intent.createChooser(innerIntent,
                                null);
                        startActivityForResult(wrapperIntent, REQUEST_CODE_CHOOSE_VIDEO);
                        alertDialog.dismiss();
                    }
                        break;

                    case 4: {
                        KinLog.i(TAG, "Record audio");
                        Intent intent = new Intent(
                                android.provider.MediaStore.Audio.Media.RECORD_SOUND_ACTION);
                        startActivityForResult(intent, REQUEST_CODE_RECORD_MESSAGE);
                        alertDialog.dismiss();
                    }
                        break;
                    case 5: {
                        KinLog.i(TAG, "Send song");

                        // The default, silent and DRM entries are excluded from the list.
                        Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
                        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, false);
                        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
                        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_INCLUDE_DRM, false);
                        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, "Select audio");

                        Intent wrapperIntent = Intent.createChooser(intent, null);
                        startActivityForResult(wrapperIntent, REQUEST_CODE_SEND_SONG);
                        alertDialog.dismiss();
                    }
                        break;
                    case 6: {
                        KinLog.i(TAG, "Contact");
                        Intent innerIntent = new Intent(Intent.ACTION_PICK);
                        innerIntent.setType(ContactsContract.Contacts.CONTENT_TYPE);

                        Intent wrapperIntent = Intent.createChooser(innerIntent,
                                null);

                        startActivityForResult(wrapperIntent, REQUEST_CODE_SHARE_CONTACT);
                        alertDialog.dismiss();
                    }
                        break;
                    default:
                        break;
                }
            }
        };

        alertDialog = (AlertDialog) DialogFactory.dialogWithTitle(this, mAdapter, listener,
                getString(R.string.menu_choose), null);
        alertDialog.show();
    }

    /**
     * Recording length of the low-quality camcorder profile, in seconds, which is the unit
     * EXTRA_DURATION_LIMIT expects.
     */
    private int getVideoCaptureDurationLimit() {
        CamcorderProfile camcorder = CamcorderProfile.get(CamcorderProfile.QUALITY_LOW);
        return camcorder.duration;
    }

    /**
     * Shows one attachment of type 1 image, 2 video, 3 audio, 4 contact or 5 location. Images are
     * handed to CreateImageThumbnail; the other types are built here, recorded through
     * createOrReplaceAttachment, and move typed text into the attachment field. Unknown types only
     * recompute the send button.
     */
    private void displayAttachmentView(Uri attachmentUri, int attachmentType, boolean IsMMSResend,
            String attachTypeString, int eventId) {
        KinLog.d(TAG,
                "Enter displayAttachmentView attachmentUri : " + attachmentUri +
                        " attachmentType : " + attachmentType);
        switch (attachmentType) {
        // Image
            case 1:
                if (attachTypeString != null && !IsMMSResend) {
                    event_Id = eventId;
                    KinLog.d(TAG, "event_Id : "
                            + event_Id);
                }

                KinLog.d(TAG,
                        "attachTypeString = " + attachTypeString
                                + " IsMMSResend = " + IsMMSResend
                                + " attachmentUri = " + attachmentUri);
                DisplayAttachmentInfo displayAttachmentInfo = new DisplayAttachmentInfo(
                        attachTypeString,
                        IsMMSResend, attachmentUri);
                CreateImageThumbnail createImageThumbnail = new CreateImageThumbnail();
                createImageThumbnail.execute(displayAttachmentInfo);
                // Kept disabled until the thumbnail task decides whether the image can be sent.
                groupSendButton.setEnabled(false);

                break;
            // Video
            case 2:
                VideoAttachmentModel videoAttachmentModel = new VideoAttachmentModel(
                        GroupConversationDetailFragment.this, attachmentUri);
                mAttachmentModel = videoAttachmentModel;
                createOrReplaceAttachment(videoAttachmentModel);

                groupAttachedThumbnail.setImageBitmap(videoAttachmentModel
                        .getAttachmentBitmap());
                groupAttachedThumbnail
                        .setBackgroundResource(R.drawable.attachment_imageview_normal);
                // Text typed before attaching moves into the attachment field and the main field
                // is emptied.
                if (groupTypeMessage != null) {
                    groupTypeMessage.setVisibility(View.GONE);
                    if (!groupTypeMessage.getText().toString().isEmpty()
                            && groupTextMessageAttachment != null) {
                        groupTextMessageAttachment
                                .setText(groupTypeMessage.getText());
                        groupTypeMessage.setText("");
                    }
                }
                if (groupTextMessageAttachment != null) {
                    groupTextMessageAttachment.setVisibility(View.VISIBLE);
                    changeETRef(groupTextMessageAttachment);
                }
                if (mGroupVideoPlayIcon != null) {
                    // Only video shows the play overlay; the other types hide it.
                    mGroupVideoPlayIcon.setVisibility(View.VISIBLE);
                }
                if (mGroupAttachmentLayout != null) {
                    mGroupAttachmentLayout.setVisibility(View.VISIBLE);
                    mGroupAttachmentLayout
                            .setOnLongClickListener(new View.OnLongClickListener() {

                                @Override
                                public boolean onLongClick(View view) {
                                    Intent it = new Intent(Intent.ACTION_VIEW);
                                    it.setDataAndType(attachmentUri,
                                            videoAttachmentModel
                                                    .getAttachmentContentType());
                                    try {
                                        startActivity(it);
                                    } catch (ActivityNotFoundException ex) {
                                        KinLog.e(TAG,
                                                "Could not play video : "
                                                        + ex.toString());
                                        Toast.makeText(GroupConversationDetailFragment.this,
                                                getText(R.string.toast_activity_not_found),
                                                Toast.LENGTH_SHORT).show();
                                    }
                                    return true;
                                }
                            });
                }
                break;

            // Audio
            case 3:
                AudioAttachmentModel audioAttachmentModel = new AudioAttachmentModel(
                        GroupConversationDetailFragment.this, attachmentUri);
                mAttachmentModel = audioAttachmentModel;
                createOrReplaceAttachment(audioAttachmentModel);

                groupAttachedThumbnail
                        .setImageResource(R.drawable.ic_attachement_song);
                groupAttachedThumbnail.setBackgroundResource(R.drawable.attachment_imageview_normal);
                audioAttachmentModel.getAttachmentName();
                if (groupTypeMessage != null) {
                    groupTypeMessage.setVisibility(View.GONE);
                    if (!groupTypeMessage.getText().toString().isEmpty()
                            && groupTextMessageAttachment != null) {
                        groupTextMessageAttachment
                                .setText(groupTypeMessage.getText());
                        groupTypeMessage.setText("");
                    }
                }
                if (groupTextMessageAttachment != null) {
                    groupTextMessageAttachment.setVisibility(View.VISIBLE);
                    changeETRef(groupTextMessageAttachment);
                }

                if (mGroupAttachmentLayout != null) {
                    mGroupAttachmentLayout
                            .setVisibility(View.VISIBLE);
                    mGroupAttachmentLayout
                            .setOnLongClickListener(new View.OnLongClickListener() {

                                @Override
                                public boolean onLongClick(View view) {
                                    Intent it = new Intent(Intent.ACTION_VIEW);
                                    it.setDataAndType(attachmentUri,
                                            audioAttachmentModel
                                                    .getAttachmentContentType());
                                    try {
                                        startActivity(it);
                                    } catch (ActivityNotFoundException ex) {
                                        KinLog.e(TAG,
                                                "Could not play audio : "
                                                        + ex.toString());
                                        Toast.makeText(GroupConversationDetailFragment.this,
                                                getText(R.string.toast_activity_not_found),
                                                Toast.LENGTH_SHORT).show();
                                    }
                                    return true;
                                }
                            });
                }

                if (mGroupVideoPlayIcon != null) {
                    mGroupVideoPlayIcon.setVisibility(View.GONE);
                }
                break;

            // Contact Attachment
            case 4:
                groupAttachedThumbnail
                        .setImageResource(R.drawable.ic_event_attachment_vcard_small);
                groupAttachedThumbnail.setBackgroundResource(R.drawable.attachment_imageview_normal);
                ContactAttachmentModel contactAttachmentModel = new ContactAttachmentModel(
                        GroupConversationDetailFragment.this, attachmentUri);
                mAttachmentModel = contactAttachmentModel;
                createOrReplaceAttachment(contactAttachmentModel);

                contactAttachmentModel.getAttachmentName();
                if (groupTypeMessage != null) {
                    groupTypeMessage.setVisibility(View.GONE);
                    if (!groupTypeMessage.getText().toString().isEmpty()
                            && groupTextMessageAttachment != null) {

                        groupTextMessageAttachment
                                .setText(groupTypeMessage.getText());
                        groupTypeMessage.setText("");
                    }
                }
                if (groupTextMessageAttachment != null) {
                    groupTextMessageAttachment.setVisibility(View.VISIBLE);
                    changeETRef(groupTextMessageAttachment);
                }
                if (mGroupAttachmentLayout != null) {
                    mGroupAttachmentLayout
                            .setVisibility(View.VISIBLE);
                    mGroupAttachmentLayout
                            .setOnLongClickListener(new View.OnLongClickListener() {

                                @Override
                                public boolean onLongClick(View view) {
                                    Intent it = new Intent(Intent.ACTION_VIEW);
                                    it.setData(attachmentUri);
                                    try {
                                        startActivity(it);
                                    } catch (ActivityNotFoundException ex) {
                                        KinLog.e(TAG,
                                                "Could not display contact : "
                                                        + ex.toString());
                                        Toast.makeText(GroupConversationDetailFragment.this,
                                                getText(R.string.toast_activity_not_found),
                                                Toast.LENGTH_SHORT).show();
                                    }
                                    return true;
                                }
                            });
                }
                if (mGroupVideoPlayIcon != null) {
                    mGroupVideoPlayIcon.setVisibility(View.GONE);
                }
                break;
            // Location
            case 5:
                // Built from the current location. A null name means none was found, so only a
                // toast is shown and no attachment is recorded.
                LocationAttachmentModel locationAttachmentModel = new LocationAttachmentModel(
                        GroupConversationDetailFragment.this);
                String location = locationAttachmentModel.getAttachmentName();
                if (location == null) {
                    Toast.makeText(
                            this,
                            SmartChatApplication.getInstance().getResources()
                                    .getString(R.string.toast_location_could_not_be_detected),
                            Toast.LENGTH_SHORT).show();
                    break;
                }
                // Location does not set mAttachmentModel, so a draft saved while it is attached
                // stores no attachment.
                createOrReplaceAttachment(locationAttachmentModel);
                groupAttachedThumbnail
                        .setImageResource(R.drawable.ic_event_attachment_location_small);
                groupAttachedThumbnail
                        .setBackgroundResource(R.drawable.attachment_imageview_normal);
                if (groupTypeMessage != null) {
                    groupTypeMessage.setVisibility(View.GONE);
                    if (!groupTypeMessage.getText().toString().isEmpty()
                            && groupTextMessageAttachment != null) {
                        groupTextMessageAttachment
                                .setText(groupTypeMessage.getText());
                        groupTypeMessage.setText("");
                    }
                }
                if (mGroupAttachmentLayout != null) {
                    mGroupAttachmentLayout
                            .setVisibility(View.VISIBLE);
                }
                if (groupTextMessageAttachment != null) {
                    groupTextMessageAttachment.setVisibility(View.VISIBLE);
                    changeETRef(groupTextMessageAttachment);
                }
                if (mGroupVideoPlayIcon != null) {
                    mGroupVideoPlayIcon.setVisibility(View.GONE);
                }
                break;
            default:
                break;
        }
        // For images, the task's onPreExecute has already set isCompressInProgress, so this call
        // keeps the button disabled.
        updateSendButton();
    }

    /**
     * Hides the attachment area and moves the attachment text back into the main field, after a
     * newline when that field is not empty. For example, "hi" and "there" become "hi\nthere". It
     * then shows the main field, refocuses it if a keyboard was open, and puts the cursor at the
     * end.
     */
    private void hideAttachmentView() {
        if (mGroupAttachmentLayout != null) {
            mGroupAttachmentLayout.setVisibility(View.GONE);
        }

        if (groupTextMessageAttachment != null) {
            if (groupTextMessageAttachment.getText() != null
                    && !groupTextMessageAttachment.getText()
                            .toString()
                            .isEmpty()) {
                KinLog.d(TAG,
                        "textMessageAttachment.getText().toString() : "
                                + groupTextMessageAttachment
                                        .getText().toString());
                KinLog.d(TAG,
                        "typeMessage.getText().toString() : "
                                + groupTypeMessage.getText().toString());
                CharSequence attachmentText = groupTextMessageAttachment
                        .getText().toString();
                if (groupTypeMessage.getText().length() > 0) {
                    groupTypeMessage.append("\n");
                }
                groupTypeMessage.append(attachmentText);
                groupTextMessageAttachment.setText("");
            }

            groupTextMessageAttachment.setVisibility(View.GONE);
        }
        if (groupTypeMessage != null) {
            changeETRef(groupTypeMessage);
            groupTypeMessage.setVisibility(View.VISIBLE);
            // Setting the text again makes it a plain string and fires the text watcher, which
            // updates isTextInTypeMessage from the merged text.
            groupTypeMessage.setText("" + groupTypeMessage.getText());
            int position = groupTypeMessage.length();
            Editable eText = groupTypeMessage.getText();
            if (isSoftKBVisible || isEmojiVisible) {
                updateViewFocus(groupTypeMessage, true);
            }
            Selection.setSelection(eText, position);
        }
        updateSendButton();
    }

    /**
     * Marks the composer as holding an attachment and reuses one AttachmentInfo. The compressed
     * path is reset, so it is set again only if the new image needs compression.
     */
    private AttachmentInfo createOrReplaceAttachment(IAttachmentModel attachmentModel) {
        KinLog.i(TAG,
                "Enter createOrReplaceAttachment ");
        hasAttachment = true;
        if (mGroupAttachmentInfo == null) {
            mGroupAttachmentInfo = new AttachmentInfo();
        }
        mGroupAttachmentInfo.mAttachmentType = attachmentModel
                .getAttachmentContentType();
        mGroupAttachmentInfo.mAttachmentModel = attachmentModel;
        mGroupAttachmentInfo.mAttachmentImagePath = null;

        return mGroupAttachmentInfo;
    }

    /**
     * hasAttachment is cleared before hideAttachmentView so the recomputed send button ignores the
     * attachment. The info is dropped last.
     */
    private void removeAttachment() {
        hasAttachment = false;
        hideAttachmentView();
        mGroupAttachmentInfo = null;
    }

    /**
     * Synchronized on the activity. It refreshes the hint and transition text, then enables send
     * only when no compression is running and there is text or an attachment.
     */
    private synchronized void updateSendButton() {
        KinLog.i(TAG, "updateSendButton()");
        setTransitionText();
        if (isCompressInProgress) {
            KinLog.i(TAG,
                    "Image compression in progress");
            groupSendButton.setEnabled(false);
            return;
        } else {
            groupSendButton.setEnabled(false);
            if (isTextInTypeMessage || hasAttachment) {
                groupSendButton.setEnabled(true);
                return;
            } else {
                groupSendButton.setEnabled(false);
                return;
            }

        }
    }

    /**
     * Each message, whatever its code, marks the group's messages as read and broadcasts a
     * notification update. It runs on the background looper and reads mGroupMemberList and
     * mThreadId at that moment.
     */
    private class MarkAsReadHandler extends Handler {
        private static final int	MARK_GROUP_AS_READ	= 10;

        public MarkAsReadHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            NgnEngine.getInstance().getIxvoliaMessagingService().markGroupMessagesAsRead(
                    mGroupMemberList, mThreadId);
            KinLog.i(TAG,
                    "marked message as read conversationdetail");
            IxvoliaMessagingUtil.sendNotificationUpdateBroacast(false, false);
        }
    }

    /**
     * Builds thumbnails for image and video events and passes them to the adapter's thumbnail
     * cache. It is run by ThumbnailCacheThread off the main thread.
     */
    private void processMessageThumbnailAsync() {
        KinLog.i(TAG,
                "Enter processMessageThumbnailAsync");
        // Access order true makes this a least-recently-used map: once a put brings it to 51
        // entries, removeEldestEntry returns true and the least recently used entry is dropped.
        LinkedHashMap<Integer, Bitmap> mMessageItemCache = new LinkedHashMap<Integer, Bitmap>(10,
                1f, true) {
            private static final long	serialVersionUID	= 1L;

            @SuppressWarnings({
                    "unchecked", "rawtypes"
            })
            @Override
            protected boolean removeEldestEntry(Map.Entry eldest) {
                return size() > 50;
            }
        };
        NgnConversationDetail conversationDetailItem;
        NgnConversationDetail ngnEvent;
        IAttachmentModel att = null;
        for (int i = 0; i < mNgnConversationDetail.size(); i++) {
            conversationDetailItem = mNgnConversationDetail.get(i);
            Bitmap bitmap = null;
            // Every event type except 3 is looked up.
            if (conversationDetailItem.conversationDetailEventType != 3
                    || conversationDetailItem.conversationDetailEventType == 7) {
                ngnEvent = ProviderUtil.getEventById(this,
                        conversationDetailItem.conversationDetailEventType,
                        conversationDetailItem.eventId);
                if (ngnEvent.attachmentType != null && ngnEvent.attachmentUri != null) {
                    switch (AttachmentInfo.getAttachmentType(ngnEvent.attachmentType)) {
                        case 1:
                            KinLog.v(TAG,
                                    "AttachmentType.IMAGE");

                            // Long chat events (type 7) use the full attachment URI; others use
                            // only its last path segment.
                            if (conversationDetailItem.conversationDetailEventType == 7) {
                                att = (IAttachmentModel) new ImageAttachmentModel(
                                        GroupConversationDetailFragment.this,
                                        ngnEvent.attachmentUri,
                                        ngnEvent.attachmentType);
                            } else {
                                att = (IAttachmentModel) new ImageAttachmentModel(
                                        GroupConversationDetailFragment.this,
                                        ngnEvent.attachmentUri.getLastPathSegment(),
                                        ngnEvent.attachmentType);
                            }
                            if (((ImageAttachmentModel) att).getAttachmentBitmap() != null) {
                                bitmap = ((ImageAttachmentModel) att).getAttachmentBitmap();
                            }
                            break;
                        case 2:
                            KinLog.v(TAG,
                                    "AttachmentType.VIDEO");
                            if (conversationDetailItem.conversationDetailEventType == 7) {
                                att = (IAttachmentModel) new VideoAttachmentModel(
                                        GroupConversationDetailFragment.this,
                                        ngnEvent.attachmentUri, ngnEvent.attachmentType);
                            } else {
                                att = (IAttachmentModel) new VideoAttachmentModel(
                                        GroupConversationDetailFragment.this,
                                        ngnEvent.attachmentUri.getLastPathSegment(),
                                        ngnEvent.attachmentType);
                            }
                            if (((VideoAttachmentModel) att).getAttachmentBitmap() != null) {
                                bitmap = ((VideoAttachmentModel) att).getAttachmentBitmap();
                            }
                            break;
                        default:
                            break;
                    }
                    // Only events that produced a bitmap are cached, keyed by event id.
                    if (bitmap != null) {
                        mMessageItemCache.put(ngnEvent.eventId, bitmap);
                    }
                }
            }
        }
        if (mGroupConversationDetailAdapter != null) {
            KinLog.d(TAG, "mMessageItemCache size  : "
                    + mMessageItemCache.size());
            mGroupConversationDetailAdapter.updateThumbnailCache(mMessageItemCache);
        }
        KinLog.i(TAG, "Exit processMessageThumbnailAsync");
    }

    /**
     * Forgets this screen's session and compose timer, then releases every MSRP session.
     */
    private void handleDeviceDeregistered() {
        KinLog.i(TAG, "Enter handleDeviceDeregistered");
        clearMSRPParameters();
        NgnMsrpSession.releaseAllSession();
        KinLog.i(TAG,
                "Exit handleDeviceDeregistered");
    }

    /**
     * The dialog cannot be cancelled and dims the screen behind it; without a dialog only a
     * warning is logged.
     */
    private void showProgressDialog() {
        KinLog.i(TAG, "showProgressDialog()");
        if (progressDialog != null) {
            progressDialog.setCancelable(false);
            progressDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            progressDialog.show();
        } else {
            KinLog.w(TAG,
                    "progressDialog == null : cannot show progress dialog");
        }
    }

    /**
     * Points editText at the field that is now visible.
     */
    private void changeETRef(EditTextBackEvent et) {
        editText = et;
    }

    /**
     * Disabling only removes focusability and does not move focus elsewhere.
     */
    private void updateViewFocus(View view, boolean enable) {
        if (enable) {
            view.setFocusable(enable);
            view.setFocusableInTouchMode(enable);
            view.requestFocus();
        } else {
            view.setFocusable(enable);
            view.setFocusableInTouchMode(enable);
        }
    }

    /**
     * Resets clickability of conversation list items. When the window regains focus while a
     * keyboard was open, after 200 ms it reopens the emoji panel if needed, taps the active field
     * to bring back its keyboard, puts the cursor at the end and clears the long-press tags.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        KinLog.i(TAG, "Enter onWindowFocusChanged, hasFocus: " + hasFocus +
                " isSoftKBVisible:" + isSoftKBVisible + " isEmojiVisible:" + isEmojiVisible);

        ConversationListUtil.resetItemClickable();

        if (hasFocus && (isSoftKBVisible || isEmojiVisible)) {
            KinLog.i(TAG, "onWindowFocusChanged");
            editText.postDelayed(new Runnable() {

                @Override
                public void run() {

                    // The panel was flagged open but is not shown, so the flag is reset and
                    // switchKeyboardAction toggles it open again.
                    if (isEmojiVisible && !helper.isEmojiKeyboardVisible()) {
                        KinLog.i(TAG,
                                "onWindowFocusChanged : isEmojiVisible true");
                        helper.hideEmojiKeyboard();
                        isEmojiVisible = false;
                        switchKeyboardAction();
                    } else {
                        if (!isEmojiVisible) {
                            KinLog.i(TAG, "onWindowFocusChanged : isEmojiKeyboardVisible false");
                        }
                    }
                    // Simulate a tap so the edit text regains focus and the keyboard
                    editText.requestFocus();
                    // A synthetic down and up touch at (0, 0); the up event also runs the field's
                    // own touch listener, which sets isSoftKBVisible and requests focus.
                    editText.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(),
                            SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, 0, 0));
                    editText.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(),
                            SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0));

                    int position = editText.length();
                    Editable eText = editText.getText();

                    Selection.setSelection(eText, position);
                    groupTextMessageAttachment.setTag(false);
                    groupTypeMessage.setTag(false);
                }
            }, 200);
        } else {
            KinLog.i(TAG, "Return onWindowFocusChanged, hasFocus false");
        }
    }

    /**
     * Shared by both fields: gaining focus while the soft keyboard is visible hides the buffer
     * view.
     */
    View.OnFocusChangeListener mOnFocusChangeListener = new View.OnFocusChangeListener() {

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus) {
                if (helper.isSoftKeyboardVisible()) {
                    keyboardBufferView.setVisibility(View.GONE);
                }
            }
        }
    };

    /**
     * Ends with mMsrpSession null in every case, and removes this group's entry from the shared
     * compose timer map while holding that map's lock.
     */
    private void clearMSRPParameters() {
        KinLog.i(TAG,
                "Enter ClearMSRPParameters");

        if (mMsrpSession == null) {
            KinLog.i(TAG, "refresh: mMsrpSession is null");
            this.mMsrpSession = NgnMsrpSession.getLastGroupSession(groupId);
        }

        if (mMsrpSession != null) {
            synchronized (mMsrpSession) {
                mMsrpSession = null;
            }
        }

        synchronized (NgnMsrpSession.sGroupComposeTimer) {
            NgnMsrpSession.sGroupComposeTimer.remove(groupId);
        }

        KinLog.i(TAG,
                "ClearMSRPParameters return as all the group Sessions are closed.");
    }

    /**
     * Priority order: the chat hint when asked for and chat is enabled, then the WiFi hint when
     * WiFi SMS registration applies, the app is registered and IP calling is off, then the SMS
     * hint when IP calling is on. Otherwise the hint is left as it is.
     */
    private void setTextHintEllo(boolean isElloHint) {
        KinLog.d(TAG, "setTextHintEllo() "
                + isElloHint);

        if (isElloHint && FeaturesUtil.isChatFeatureEnabled(NgnApplication.getContext())) {
            groupTypeMessage.setHint(R.string.text_message_hint_ello);
        } else if (RegistrationRulesUtil.FeatureTagTypeForRegRes.isRegResWithWiFiSms && NgnSipService.isAppRegistered
                && !FeaturesUtil.isIPCallingEnabled()) {
            KinLog.d(TAG,
                    "setTextHintEllo() set hint text_message_hint_wifi");
            groupTypeMessage.setHint(R.string.text_message_hint_wifi);
        } else if (FeaturesUtil.isIPCallingEnabled()) {
            KinLog.d(TAG,
                    "setTextHintEllo() set hint text_message_hint");
            groupTypeMessage.setHint(R.string.text_sms_hint);
        }
    }

    /**
     * Shows the MMS hint and transition text whenever group messaging is on or an attachment
     * exists; only plain text with group messaging off gets the SMS text.
     */
    private void setTransitionText() {
        KinLog.d(TAG,
                "setTransitionText()");

        boolean isGroupMessaging = NgnEngine.getInstance().getConfigurationService()
                .getBoolean("MMS_GROUP_MMS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", true);
        KinLog.d(TAG, "isGroupMessaging : " + isGroupMessaging
                + " hasAttachment : " + hasAttachment);
        if (isGroupMessaging || (hasAttachment && !AVChat.isActiveSession())) {
            groupTypeMessage.setHint(R.string.text_mms_hint);
            transitionText.setText(R.string.transition_text_mms);
        } else {
            if (hasAttachment) {
                groupTypeMessage.setHint(R.string.text_mms_hint);
                transitionText.setText(R.string.transition_text_mms);
            } else {
                setTextHintEllo(false);
                transitionText.setText(R.string.transition_text_sms);
            }
        }
    }

    /**
     * Clearing the flag keeps refreshAllConversationDetailView from clearing isChangeReflected
     * while the screen is paused.
     */
    @Override
    protected void onPause() {
        super.onPause();
        isActivityResumed = false;
    }

    /**
     * Saves the camera output URI so the photo can be found after the activity is recreated.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mCameraImageUri != null) {
            KinLog.d(TAG,
                    "mCameraImageUri != null");
            outState.putParcelable("cameraPictureUri", mCameraImageUri);
        }
    }

    /**
     * Thread named "ThumbnailCacheThread" that runs processMessageThumbnailAsync away from the UI
     * thread.
     */
    class ThumbnailCacheThread extends Thread {
        public ThumbnailCacheThread() {
            super("ThumbnailCacheThread");
        }

        @Override
        public void run() {
            processMessageThumbnailAsync();
        }
    }

    /**
     * Hides the buffer view once the soft keyboard appears, since the real keyboard then takes
     * that space.
     */
    private SoftKeyboardChangeListener softKeyboardChangeListener = new SoftKeyboardChangeListener() {

        @Override
        public void onSoftKeyboardChange(boolean isVisible) {
            if (isVisible) {
                keyboardBufferView.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Result code 2 carries the fetched draft under "ngnConversationDetail"; any other code is
     * ignored.
     */
    @Override
    public void onReceiveResult(int resultCode, Bundle resultData) {
        KinLog.d(TAG,
                "Enter onReceiveResult..");
        KinLog.d(TAG, "resultCode : "
                + resultCode);
        switch (resultCode) {
            // Draft message fetched
            case 2:
                NgnConversationDetail conversationDetail = (NgnConversationDetail) resultData
                        .getSerializable("ngnConversationDetail");
                displayDraftMessage(conversationDetail);
                break;
            default:
                break;
        }
    }

    /**
     * Sends command 3 to BaseDraftHelperService to delete this thread's draft.
     */
    private void deleteDraftMessage() {
        KinLog.d(TAG,
                "Enter deleteDraftMessage");

        DraftsMessageModel draftsModel = new DraftsMessageModel();
        // The thread id, not groupId, is stored as the draft's group id, the same as in fetch and
        // save.
        draftsModel.setGroupId(mThreadId);
        draftsModel.setMemberList(mGroupMemberList);

        Intent mIntent = new Intent(this, BaseDraftHelperService.class);
        mIntent.putExtra("command", 3);
        mIntent.putExtra("draftsDataModel", draftsModel);
        startService(mIntent);
    }

    /**
     * Restores a fetched draft: the snippet goes into the main field first, then any attachment is
     * shown, which moves that snippet into the attachment field.
     */
    private void displayDraftMessage(NgnConversationDetail conversationDetail) {

        KinLog.d(TAG, "Enter displayDraftMessage..");

        if (conversationDetail != null) {

            if (conversationDetail.snippet != null && !conversationDetail.snippet.isEmpty()) {
                KinLog.d(TAG, "snippet: " + conversationDetail.snippet);
                groupTypeMessage.setText(conversationDetail.snippet);
            }

            if (conversationDetail.attachmentUri != null) {
                KinLog.d(TAG, "attachmentUri: "
                        + conversationDetail.attachmentUri);
                displayAttachmentView(conversationDetail.attachmentUri,
                        AttachmentInfo.getAttachmentType(conversationDetail.attachmentType),
                        false, null, 0);
            }
        }
    }

    /**
     * Sends command 2 to BaseDraftHelperService with a receiver whose results come back through
     * onReceiveResult.
     */
    private void getDraftMessage() {
        KinLog.d(TAG,
                "Enter getDraftMessage..");

        // The Handler binds to the main looper because onCreate calls this, so onReceiveResult
        // runs on the UI thread.
        mReceiver = new DraftMessageResultReceiver(new Handler());
        mReceiver.setReceiver(this);

        DraftsMessageModel draftsModel = new DraftsMessageModel();
        draftsModel.setGroupId(mThreadId);
        draftsModel.setMemberList(mGroupMemberList);

        Intent mIntent = new Intent(this, BaseDraftHelperService.class);
        mIntent.putExtra("command", 2);
        mIntent.putExtra("receiver", mReceiver);
        mIntent.putExtra("draftsDataModel", draftsModel);
        startService(mIntent);
    }

    /**
     * Saves the trimmed text of whichever field is active and, when mAttachmentModel is set, its
     * URI and content type. mAttachmentModel is cleared afterwards unless an attachment is still
     * shown. Without members nothing is saved.
     */
    private void saveDraftsMessage() {
        KinLog.d(TAG,
                "Enter saveDraftsMessage..");
        // Saving needs at least one member; an empty or null list skips it.
        if (mGroupMemberList != null && mGroupMemberList.size() > 0) {
            KinLog.d(TAG, "groupId: "
                    + groupId);
            DraftsMessageModel draftsModel = new DraftsMessageModel();
            draftsModel.setGroupId(mThreadId);
            draftsModel.setMemberList(mGroupMemberList);

            String message = "";
            // Text comes from the field that matches the current attachment state, trimmed: "  hi
            // " is saved as "hi".
            if (hasAttachment != true) {
                message = groupTypeMessage.getText().toString()
                        .trim();
            } else {
                message = groupTextMessageAttachment.getText().toString()
                        .trim();
            }

            KinLog.d(TAG, "message: "
                    + message);
            draftsModel.setMessage(message);

            if (mAttachmentModel != null) {
                KinLog.d(TAG,
                        "attachmentUri: " + mAttachmentModel.getAttachmentUri()
                                + " attachment contentType: "
                                + mAttachmentModel
                                        .getAttachmentContentType());
                draftsModel.setAttachmentUri(mAttachmentModel.getAttachmentUri());
                draftsModel.setAttachmentType(mAttachmentModel
                        .getAttachmentContentType());
            }

            Intent mIntent = new Intent(this, BaseDraftHelperService.class);
            mIntent.putExtra("command", 1);
            mIntent.putExtra("draftsDataModel", draftsModel);
            startService(mIntent);
        } else {
            KinLog.d(TAG, "no group members found!");
        }
        // The model is kept only while an attachment is still shown.
        if (!hasAttachment) {
            mAttachmentModel = null;
        }
    }

    /**
     * Asks the messaging service whether mThreadId exists. If not, it shows a toast, calls finish
     * and returns true, so onCreate skips the rest of its setup.
     */
    private boolean handleThreadIfNotExists() {

        boolean isThreadAvailable = NgnEngine.getInstance()
                .getIxvoliaMessagingService().checkIfThreadExists(mThreadId);
        boolean isThreadDoesNotExists = !isThreadAvailable;

        KinLog.d(TAG, "isThreadDoesNotExists: "
                + isThreadDoesNotExists);

        if (isThreadDoesNotExists) {
            Toast.makeText(this, getString(R.string.toast_no_conversation), Toast.LENGTH_LONG)
                    .show();
            finish();
        }

        return isThreadDoesNotExists;
    }
}

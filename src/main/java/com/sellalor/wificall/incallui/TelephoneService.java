/*
 * Runs as a sticky background service that turns call intents into call-model operations and
 * reacts to registration, invite, Wi-Fi signal and handout broadcasts. onCreate builds a
 * CallModeler and hands it to the command service and handler proxy, then registers two receivers
 * that share that modeler and the static RegistrationRulesUtil.isTonePlayed flag. onStartCommand
 * reads a number and session id from each action intent and forwards them to the modeler. The RSSI
 * receiver plays one warning tone and toast per active call when the signal drops below a
 * configured threshold, and the flag is reset on registration success, on final call termination
 * and in onDestroy. Losing registration disconnects the foreground and held calls.
 */
package com.sellalor.wificall.incallui;

import android.app.Service;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;
import android.widget.Toast;

import com.sellalor.wificall.R;
import com.sellalor.wificall.ui.ConversationDetailFragment;
import com.sellalor.wificall.ui.SmartChatApplication;
import com.ixvolia.android.services.telephony.common.Call;
import com.selnevan.ello.Engine;
import com.selnevan.ello.NativeService;
import com.selnevan.ello.activation.dto.KinLog;
import com.selnevan.ello.ngn.NgnApplication;
import com.selnevan.ello.ngn.NgnEngine;
import com.selnevan.ello.ngn.events.NgnEventArgs;
import com.selnevan.ello.ngn.events.NgnInviteEventArgs;
import com.selnevan.ello.ngn.events.NgnRegistrationEventArgs;
import com.selnevan.ello.ngn.media.NgnMediaType;
import com.selnevan.ello.ngn.model.NgnContact;
import com.selnevan.ello.ngn.services.INgnConfigurationService;
import com.selnevan.ello.ngn.sip.NgnAVSession;
import com.selnevan.ello.ngn.utils.NgnConfigurationEntry;
import com.selnevan.ello.ui.util.AVChat;
import com.selnevan.ello.ui.util.RegistrationRulesUtil;

/**
 * Clients get this instance through LocalBinder; started clients drive it through the action
 * intents below.
 */
public class TelephoneService extends Service {

    private static final String TAG = "SmartChat:TelephoneService";

    public static int SMARTCHATCALLNOTIFICATIONS = 2;
    /**
     * Returned unchanged from every onBind call, so all bound clients share one binder and one
     * service instance.
     */
    private final IBinder mBinder = new LocalBinder();
    /**
     * Null until onCreate runs; both receivers and every onStartCommand branch call through it.
     */
    private CallModeler mCallModeler;
    private CallCommandService mCallCommandService;
    private CallHandlerServiceProxy mCallHandlerServiceProxy;

    // Actions
    public static final String ACTION_START =
            "com.ixvolia.testincallui.TelephoneService.ACTION_START";
    /**
     * Each action constant below is matched in onStartCommand; ACTION_START and ACTION_LAUNCH_CDV
     * are not, and ACTION_LAUNCH_CDV is handled by mSipReceiver instead.
     */
    public static final String ACTION_MT_CALL =
            "com.ixvolia.ello.incallui.TelephoneService.ACTION_MT_CALL";
    public static final String ACTION_PLACE_MO_CALL =
            "com.ixvolia.ello.incallui.TelephoneService.ACTION_PLACE_MO_CALL";
    public static final String ACTION_CONNECTED_CALL =
            "com.ixvolia.ello.incallui.TelephoneService.ACTION_CONNECTED_CALL";
    public static final String ACTION_DISCONNECT_CALL =
            "com.ixvolia.ello.incallui.TelephoneService.ACTION_DISCONNECT_CALL";
    public static final String ACTION_CONFERENCE_CALL =
            "com.ixvolia.ello.incallui.TelephoneService.ACTION_CONFERENCE_CALL";
    public static final String ACTION_LAUNCH_CDV =
            "com.ixvolia.incallui.LAUNCH_CDV";

    // Extras
    public static final String EXTRA_NUMBER =
            "com.ixvolia.ello.incallui.TelephoneService.EXTRA_NUMBER";

    /**
     * Read with a default of 0, so an intent without it passes session id 0 to the modeler; only
     * the conference action treats 0 as missing.
     */
    public static final String EXTRA_SESSIONID =
            "com.ixvolia.ello.incallui.TelephoneService.EXTRA_SESSIONID";

    /**
     * Only read for ACTION_MT_CALL and defaults to false.
     */
    public static final String EXTRA_IS_CALL_WAITING =
            "com.ixvolia.ello.incallui.TelephoneService.EXTRA_IS_CALL_WAITING";

    /**
     * Class used for the client Binder.
     */
    public class LocalBinder extends Binder {
        /**
         * Package-private, so only binders in this package can reach the service object.
         */
        TelephoneService getService() {
            // Return this instance so clients can call public methods
            return TelephoneService.this;
        }
    }

    /**
     * Created lazily on the first low-signal warning and reused for later warnings; released and
     * cleared in onDestroy.
     */
    private ToneGenerator mToneGen;

    /**
     * Fires on every Wi-Fi RSSI change and decides whether an active call should get a one-time
     * call-drop warning.
     */
    private BroadcastReceiver mRSSIChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Kept when Wi-Fi or its connection info is unavailable; -199 then falls below any
            // threshold higher than it, so a missing reading counts as a weak signal.
            int iRSSI = -199;
            WifiManager wifiService = (WifiManager) NgnApplication.getContext()
                    .getSystemService(Context.WIFI_SERVICE);
            if (wifiService != null && wifiService.getConnectionInfo() != null) {
                iRSSI = wifiService.getConnectionInfo().getRssi();
            }
            INgnConfigurationService configService = Engine.getInstance()
                    .getConfigurationService();
            // The three thresholds are read fresh on each broadcast, so configuration changes take
            // effect on the next RSSI change without restarting the service.
            int rssiPref = configService
                    .getInt("THRESHOLD_ROVEOUT_CONFIG_SETTINGS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry",
                            NgnConfigurationEntry.DEFAULT_THRESHOLD_ROVEOUT_CONFIG_SETTINGS);

            int hoRSSIPref = configService
                    .getInt("THRESHOLD_HANDOUT_WIFI_RSSI.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry",
                            NgnConfigurationEntry.DEFAULT_THRESHOLD_HANDOUT_WIFI_RSSI);

            int hoStatus = configService
                    .getInt("HANDOUT_STATUS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry",
                            NgnConfigurationEntry.DEFAULT_HANDOUT_STATUS);

            KinLog.d(TAG, "iRSSI : " + iRSSI + " rssiPref : " + rssiPref
                    + "hoRSSIPref: " + hoRSSIPref + "hoStatus: " + hoStatus);
            // Example: iRSSI -80, rssiPref -85, hoRSSIPref -75 and manual handout status; -80 <
            // -85 is false but -80 < -75 is true with manual status, so the warning path runs.
            // With any other status the same numbers warn only below -85.
            if (iRSSI < rssiPref
                    || (iRSSI < hoRSSIPref && hoStatus == AVChat.HANDOUT_MANUAL)) {
                KinLog.d(TAG, "isTone Played : "
                        + RegistrationRulesUtil.isTonePlayed);
                // The static flag limits the warning to once until something resets it, namely
                // registration success, termination with no session left, or onDestroy, so
                // repeated RSSI broadcasts while weak do not repeat the tone.
                if (AVChat.isActiveSession()
                        && !RegistrationRulesUtil.isTonePlayed) {
                    KinLog.i(TAG,
                            "Call is Active and Toast is displayed for first time");
                    if (mToneGen == null) {
                        // Volume 100 on the music stream; the instance is cached so each warning
                        // does not allocate a new generator.
                        mToneGen = new ToneGenerator(
                                AudioManager.STREAM_MUSIC, 100);
                    }
                    mToneGen.startTone(ToneGenerator.TONE_PROP_PROMPT);
                    Toast.makeText(
                            NgnApplication.getContext(),
                            SmartChatApplication.getInstance().getResources()
                                    .getString(R.string.str_call_drop),
                            Toast.LENGTH_LONG).show();
                    // Set after the tone and toast so the next weak-signal broadcast takes the
                    // else branch.
                    RegistrationRulesUtil.isTonePlayed = true;
                } else {
                    KinLog.i(TAG,
                            "Call is InActive or Toast/Tone is not displayed for first time");
                }
            }
        }
    };

    /**
     * Receiver for registration and invite events, automatic handout triggers
     * and requests to open the conversation detail screen.
     */
    private final BroadcastReceiver mSipReceiver = new BroadcastReceiver() {

        // Dispatches on the action string; the registration action is compared constant-first,
        // while later branches call equals on the action itself.
        public void onReceive(Context context, Intent intent) {

            KinLog.i(TAG, "mSipReceiver : onReceive Enter");
            String action = intent.getAction();
            KinLog.d(TAG, "mSipReceiver onReceive : action : " + action);

            // This literal must match the one added to the filter in registerForSipEvents,
            // otherwise the branch never fires.
            if ("SmartChat:NgnRegistrationEventArgs.ACTION_REGISTRATION_CHANGED"
                    .equals(action)) {
                // Events without embedded args are logged and dropped before any state changes.
                NgnRegistrationEventArgs args = intent
                        .getParcelableExtra(NgnEventArgs.EXTRA_EMBEDDED);
                if (args == null) {
                    KinLog.e(TAG, "Invalid event args");
                    return;
                }
                KinLog.d(TAG,
                        "Inside onReceive event type = " + args.getEventType());
                switch (args.getEventType()) {
                    case REGISTRATION_OK:
                        // every time when we get Registration success make
                        // isTonePlayed as False
                        RegistrationRulesUtil.isTonePlayed = false;
                        break;
                    case UNREGISTRATION_OK:
                        // registration lost: disconnect any active calls
                        handleDeviceDeregistered();
                        break;

                    // These states fall through to default and change nothing here.
                    case UNREGISTRATION_INPROGRESS:
                    case UNREGISTRATION_NOK:
                    case REGISTRATION_INPROGRESS:
                    case REGISTRATION_NOK:

                    default:
                        break;
                }
                // Returns early so the registration event is not tested against the other actions.
                return;
            } else if (action.equals(NgnInviteEventArgs.ACTION_INVITE_EVENT)) {
                // Invite events carry their args in the same extra key as registration events.
                NgnInviteEventArgs args = intent
                        .getParcelableExtra(NgnEventArgs.EXTRA_EMBEDDED);
                if (args == null) {
                    KinLog.e(TAG, "Invalid event args");
                    return;
                }
                NgnMediaType mediaType = args.getMediaType();
                KinLog.d(TAG, "mediaType : " + mediaType
                        + "args.getEventType() : " + args.getEventType());

                switch (args.getEventType()) {
                    case INCOMING:
                        NgnMediaType.isAudioVideoType(mediaType);
                        break;
                    case INPROGRESS:
                        NgnMediaType.isAudioVideoType(mediaType);
                        break;
                    case CONNECTED:
                        NgnMediaType.isAudioVideoType(mediaType);
                        break;
                    case TERMINATED:
                    case TERMWAIT:
                        // No active call left: reset the tone flag so the
                        // next call gets the warning tone again, and stop
                        // all call tones.

                        if (NgnMediaType.isAudioVideoType(mediaType)) {
                            // Only when no session remains, e.g. ending the held call of two
                            // leaves the active one, so tones and the flag stay as they are; once
                            // the last call ends every tone is stopped and the next call can warn
                            // again.
                            if (!(AVChat.isActiveSession())) {
                                RegistrationRulesUtil.isTonePlayed = false;
                                NgnEngine.getInstance().getSoundService()
                                        .stopCallWaitingTone();
                                NgnEngine.getInstance().getSoundService()
                                        .stopRingBackTone();
                                NgnEngine.getInstance().getSoundService()
                                        .stopRingTone();
                                NgnEngine.getInstance().getSoundService()
                                        .stopBusyTone();
                                NgnEngine.getInstance().getSoundService()
                                        .stopCallDropTone();
                            }
                        }

                        break;
                    case LOCAL_HOLD_OK:
                        NgnMediaType.isAudioVideoType(mediaType);
                        break;
                    case LOCAL_HOLD_NOK:
                        NgnMediaType.isAudioVideoType(mediaType);
                        break;
                    case LOCAL_RESUME_OK:
                        NgnMediaType.isAudioVideoType(mediaType);
                        break;
                    case LOCAL_RESUME_NOK:
                        NgnMediaType.isAudioVideoType(mediaType);
                        break;
                    case REMOTE_HOLD:
                        NgnMediaType.isAudioVideoType(mediaType);
                        break;
                    case REMOTE_RESUME:
                        NgnMediaType.isAudioVideoType(mediaType);
                        break;

                    default:
                        break;
                }
            } else if (action.equals(ACTION_LAUNCH_CDV)) {
                // Uses the plain key "number", not EXTRA_NUMBER, so senders of this action must
                // use that key.
                String number = intent.getStringExtra("number");
                KinLog.i(TAG, "number : " + number);
                // While a call is active the request is ignored so the conversation screen does
                // not open over the call.
                if (!AVChat.isActiveSession()) {
                    showConversationDetailScreen(context, number);
                }
            } else if (action
                    .equals("com.selnevan.ello.TRIGGER_HANDOUT_AUTOMATIC")) {
                KinLog.i(TAG, " INTENT_TRIGGER_HANDOUT_AUTOMATIC");
                // Delegates the automatic handout to the modeler with the argument 0.
                mCallModeler.handoverCall(0);
            }
        }
    };

    public TelephoneService() {
        super();
    }

    @Override
    public void onCreate() {
        KinLog.i(TAG, "onCreate");

        // The modeler is built first because the other two objects take it; receivers are
        // registered last so no broadcast can reach a null mCallModeler.
        mCallModeler = new CallModeler();
        mCallCommandService = new CallCommandService(this, mCallModeler);
        mCallHandlerServiceProxy = new CallHandlerServiceProxy(this,
                mCallModeler, mCallCommandService);
        registerForSipEvents();
        registerForRSSIChange();
    }

    @Override
    public int onStartCommand(Intent intent, int flags,
                              int startId) {
        // Logs the start id and intent before dispatch; the intent may be null when the system
        // restarts the sticky service.
        KinLog.i("TelephoneService", "Received start id " + startId + ": " + intent);

        // A null intent, from a sticky restart, falls through to START_STICKY without touching any
        // call.
        if (intent != null) {
            if (ACTION_MT_CALL.equals(intent.getAction())) {
                String number = intent.getStringExtra(EXTRA_NUMBER);
                long sessionId = intent.getLongExtra(EXTRA_SESSIONID, 0);
                boolean isCallWaiting = intent.getBooleanExtra(
                        EXTRA_IS_CALL_WAITING, false);
                // An empty or missing number drops the request; the same guard applies to the
                // outgoing, connected and disconnect actions.
                if (!TextUtils.isEmpty(number)) {
                    makeMtCall(number, sessionId, isCallWaiting);

                }
            } else if (ACTION_PLACE_MO_CALL.equals(intent.getAction())) {
                String number = intent.getStringExtra(EXTRA_NUMBER);
                long sessionId = intent.getLongExtra(EXTRA_SESSIONID, 0);
                if (!TextUtils.isEmpty(number)) {
                    placeMoCall(number, sessionId);
                }
            } else if (ACTION_CONNECTED_CALL.equals(intent.getAction())) {
                String number = intent.getStringExtra(EXTRA_NUMBER);
                long sessionId = intent.getLongExtra(EXTRA_SESSIONID, 0);
                if (!TextUtils.isEmpty(number)) {
                    placeConnectedCall(number, sessionId);
                }
            } else if (ACTION_DISCONNECT_CALL.equals(intent.getAction())) {
                String number = intent.getStringExtra(EXTRA_NUMBER);
                long sessionId = intent.getLongExtra(EXTRA_SESSIONID, 0);
                if (!TextUtils.isEmpty(number)) {
                    disconnectCall(number, sessionId);
                }
            } else if (ACTION_CONFERENCE_CALL.equals(intent.getAction())) {
                long sessionId = intent.getLongExtra(EXTRA_SESSIONID, 0);
                // The conference action has no number, so a missing session id, read as 0, is the
                // only reason to skip it.
                if (sessionId != 0) {
                    connectConferenceCall(sessionId);
                }
            }
        }
        // Asks the system to recreate the service after it is killed, which is why a null intent
        // is handled above.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        KinLog.i(TAG, "onDestroy");
        // Stopping the service is shown to the user as a short toast.
        Toast.makeText(this, getString(R.string.toast_telephone_service_stopped),
                Toast.LENGTH_SHORT).show();
        // Reset so a later service instance starts with the warning enabled.
        RegistrationRulesUtil.isTonePlayed = false;
        // Both receivers were registered in onCreate, so each is unregistered exactly once here.
        unregisterReceiver(mSipReceiver);
        unregisterReceiver(mRSSIChangeReceiver);
        // Frees the native tone resources only if a warning ever created the generator.
        if (mToneGen != null) {
            mToneGen.release();
            mToneGen = null;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    private void makeMtCall(String number, long sessionId,
                            boolean isCallWaiting) {
        KinLog.i(TAG, "makeMtCall : number : " + number + " sessionId : "
                + sessionId + " isCallWaiting : " + isCallWaiting);
        // The session id links the call model entry to its SIP session for later lookups such as
        // getCallBySessionId.
        mCallModeler.createIncomingCall(number, sessionId, isCallWaiting);
    }

    private void placeMoCall(String number, long sessionId) {
        KinLog.i(TAG, "placeMoCall : number : " + number + " sessionId : "
                + sessionId);
        // Outgoing calls carry no call-waiting flag; the modeler receives only number and session
        // id.
        mCallModeler.createOutgoingCall(number, sessionId);
    }

    private void placeConnectedCall(String number, long sessionId) {
        KinLog.i(TAG, "placeConnectedCall : number : " + number + " sessionId : "
                + sessionId);
        // Creates a model entry for a call whose session is already connected.
        mCallModeler.createConnectedCall(number, sessionId);
    }

    private void connectConferenceCall(long sessionId) {
        KinLog.i(TAG, "connectConferenceCall : sessionId : " + sessionId);
        // Only the session id identifies the conference; no number is passed.
        mCallModeler.createConferenceCall(sessionId);
    }

    private void disconnectCall(String number, long sessionId) {
        KinLog.i(TAG, "disconnectCall : number : " + number + " sessionId : "
                + sessionId);
        // Shared by the disconnect intent and handleDeviceDeregistered, so both paths end calls
        // the same way.
        mCallModeler.disconnectCall(number, sessionId);
    }

    private void registerForRSSIChange() {
        KinLog.i(TAG, "registerForRSSIChange()");
        // Only the system RSSI change action is added, so mRSSIChangeReceiver sees nothing else.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter
                .addAction(WifiManager.RSSI_CHANGED_ACTION);
        this.registerReceiver(mRSSIChangeReceiver, intentFilter);

    }

    private void registerForSipEvents() {
        KinLog.i(TAG, "registerForSipEvents()");

        // All four actions go to one receiver, which branches on the action string.
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter
                .addAction("SmartChat:NgnRegistrationEventArgs.ACTION_REGISTRATION_CHANGED");
        intentFilter.addAction(NgnInviteEventArgs.ACTION_INVITE_EVENT);
        intentFilter
                .addAction("com.selnevan.ello.TRIGGER_HANDOUT_AUTOMATIC");
        intentFilter.addAction(ACTION_LAUNCH_CDV);
        // From API 33 the receiver is registered as not exported, so only this app can deliver
        // these actions; on older releases senders must hold the internal broadcast permission
        // instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            this.registerReceiver(mSipReceiver, intentFilter,
                    Context.RECEIVER_NOT_EXPORTED);
        } else {
            this.registerReceiver(mSipReceiver, intentFilter,
                    NativeService.INTERNAL_BROADCAST_PERMISSION, null);
        }

    }

    /**
     * Public so code holding the service through LocalBinder can trigger the same cleanup that
     * UNREGISTRATION_OK runs.
     */
    public void handleDeviceDeregistered() {
        KinLog.i(TAG, "handleDeviceDeregistered");
        // With no active session there is nothing to disconnect and no tone is stopped.
        if (AVChat.isActiveSession()) {
            // Tones are stopped before disconnecting so none keeps playing after registration is
            // gone.
            NgnEngine.getInstance().getSoundService().stopCallWaitingTone();
            NgnEngine.getInstance().getSoundService().stopRingBackTone();
            NgnEngine.getInstance().getSoundService().stopRingTone();
            NgnEngine.getInstance().getSoundService().stopBusyTone();
            NgnEngine.getInstance().getSoundService().stopCallDropTone();

            // Two sessions means one foreground and one held call, both ended here; any other
            // count ends only the active call.
            if (NgnAVSession.getSize() == 2) {
                long fgSessionId;
                long bgSessionId;

                fgSessionId = AVChat.getActiveCallSessionId();
                bgSessionId = AVChat.getHoldCallSessionId();

                Call fgCall = mCallModeler.getCallBySessionId(fgSessionId);
                Call bgCall = mCallModeler.getCallBySessionId(bgSessionId);

                // A session without a model entry is skipped instead of disconnected, since its
                // number comes from the Call object.
                if (fgCall != null) {
                    disconnectCall(fgCall.getNumber(), fgSessionId);
                }
                if (bgCall != null) {
                    disconnectCall(bgCall.getNumber(), bgSessionId);
                }
            } else {
                // With one session, or with more than two, only the active session's call is
                // disconnected.
                long SessionId = AVChat.getActiveCallSessionId();
                Call call = mCallModeler.getCallBySessionId(SessionId);
                if (call != null) {
                    disconnectCall(call.getNumber(), SessionId);
                }
            }
        }
    }

    private void showConversationDetailScreen(Context context, String num) {
        KinLog.d(TAG, "showConversationDetailScreen.number : " + num);
        // -1 marks no matching contact; contact ids of 0 or less also fall back to the number
        // below.
        int contactId = -1;

        // Looks the number up in the contact store to pass an id when one exists.
        NgnContact contact = NgnEngine.getInstance().getContactService()
                .getContactFromMSISDN(num);
        if (contact != null) {
            contactId = contact.getId();
        }
        KinLog.d(TAG, "contactId : " + contactId);
        try {
            Intent intentConverstaionDetail = new Intent(this,
                    ConversationDetailFragment.class);
            // Required because the activity is started from a receiver context outside any
            // activity task.
            intentConverstaionDetail.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Example: a contact with id 42 sends contact_id 42; an unknown number sends
            // contact_number with the raw string instead.
            if (contactId > 0) {
                intentConverstaionDetail.putExtra("contact_id", contactId);
            } else {
                intentConverstaionDetail.putExtra("contact_number", num);
            }
            context.startActivity(intentConverstaionDetail);
        } catch (ActivityNotFoundException e) {
            KinLog.e(TAG,
                    "showConversationDetailScreen : ActivityNotFoundException : "
                            + e.toString());
        }
    }
}

/*
 * Static helper that fronts audio/video call sessions for the UI. It looks sessions up by numeric
 * id in NgnAVSession and forwards speaker, mute, hold, accept, reject and hang-up requests to
 * them; when the id is unknown, the query methods return false and the other per-id calls return
 * false without acting. Outgoing calls are created at once, but the INVITE is only sent after a
 * short delay through a main-looper Handler. Cellular phone-state changes either play a handout
 * tone or end and hold the WiFi calls. The last session id, call state and phone state are kept in
 * static fields that every method shares.
 */
package com.selnevan.ello.ui.util;

import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.telephony.TelephonyManager;

import com.selnevan.ello.Engine;
import com.selnevan.ello.activation.dto.KinLog;
import com.selnevan.ello.ngn.NgnEngine;
import com.selnevan.ello.ngn.media.NgnMediaType;
import com.selnevan.ello.ngn.services.INgnConfigurationService;
import com.selnevan.ello.ngn.services.INgnSipService;
import com.selnevan.ello.ngn.services.impl.NgnSipService;
import com.selnevan.ello.ngn.sip.NgnAVSession;
import com.selnevan.ello.ngn.sip.NgnInviteSession.InviteState;
import com.selnevan.ello.ngn.sip.NgnSipStack;
import com.selnevan.ello.ngn.utils.NgnConfigurationEntry;
import com.selnevan.ello.ngn.utils.NgnMsrpUtil;
import com.selnevan.ello.ngn.utils.NgnUriUtils;
import com.selnevan.ello.provider.ProviderUtil;
import com.selnevan.ello.remotetester.SCRemoteTestUtil;

/**
 * 
 * Util class used by AVChat
 */
public class AVChat {
    /**
     * Prefix written on every log line from this class, so its output can be filtered as one
     * group.
     */
    private static final String TAG = "SmartChat::AVChat";

    /**
     * Message code that makeCall posts and the handler's switch matches to start the delayed call.
     */
    private static final int MAKE_CALL = 1;

    /**
     * Starts at -1 until makeCall or receiveCall runs, and each of them overwrites it.
     * getSessionId therefore returns the newest session in either direction, and the conference
     * check in makeCall still sees the previous call's id.
     */
    private static long sessionID = -1;// last sessionId

    /**
     * Handout modes are compared with the configured HANDOUT_STATUS integer; only the automatic
     * value is acted on here, in handlePhoneStateChanged.
     */
    public static int HANDOUT_MANUAL = 2;

    public static int HANDOUT_AUTOMATIC = 1;

    public static int HANDOUT_DISABLED = 0;

    /**
     * Written only by setCallState; isCallActive and getCallState read it, and no session event in
     * this class updates it.
     */
    private static InviteState mCallState = InviteState.NONE;

    /**
     * Stays 0 until a phone-state change arrives; afterwards it is 0 for idle and 2 for off-hook
     * or ringing. Null or unrecognised extras leave it unchanged.
     */
    private static int mPhoneState;

    public static boolean isMCSUnhold = false;

    /**
     * Tone generator for the handout prompt tone; created once and reused.
     */
    private static ToneGenerator mHandoutToneGenerator;

    /**
     * make delay call
     */
    private static Handler mMakeCallHandler = new Handler(Looper.getMainLooper()) {
        // Runs on the main thread because the handler is bound to the main looper, whatever thread
        // called makeCall.
        @Override
        public void handleMessage(Message msg) {
            KinLog.d(TAG, "mMakeCallHandler called : msg.what : "+msg.what);
            switch (msg.what) {
                case MAKE_CALL:
                    // delayed call
                    KinLog.i(TAG, "handleMessage : MAKE_CALL");
                    // msg.obj holds the session that makeCall attached, so the cast matches what
                    // was posted.
                    NgnAVSession mSession = (NgnAVSession)msg.obj;
                    // The session dials the remote URI and category that makeCall stored on it,
                    // including any ENUM-resolved SIP URI.
                    if (mSession != null)
                        mSession.makeCall(mSession.getRemotePartyUri(), mSession.getCallCategory());
                    else
                        KinLog.w(TAG, "avSession == null");
                    break;
                default:
                    // Codes other than MAKE_CALL are passed to the base Handler, which ignores
                    // them.
                    super.handleMessage(msg);
                    break;
            }//END switch
        }//END handleMessage()
    };

    /**
     * Ngn make call
     * 
     * @param remoteNumber
     * @param mediaType
     * @param callCategory
     * @param isUssd
     * @return
     */
    public static long makeCall(String remoteNumber, NgnMediaType mediaType, int callCategory,
            boolean isUssd) {
        KinLog.d(TAG, "makeCall() : remoteNumber : " + remoteNumber + " mediaType : "+mediaType+ " isUssd: " +isUssd);
        // Both services come from the engine singleton; the SIP service supplies the stack for
        // ENUM lookup and for session creation.
        INgnSipService service = NgnEngine.getInstance().getSipService();
        INgnConfigurationService configurationService = NgnEngine.getInstance()
                .getConfigurationService();

        // A null number returns 0 before any hold, lookup or session creation takes place, and
        // sessionID is left unchanged.
        if (remoteNumber == null) {
            KinLog.e(TAG, "Failed to normalised sip uri as its coming null");
            return 0;
        }
        
        /**
         * check if call has to be placed on Hold before ccreating INVITE dialog for conference
         */
        String conf_fact_uri = NgnEngine
                .getInstance()
                .getConfigurationService()
                .getString(
                        "WIFI_CALLING_CONFERENCE_FACT_URI.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry",
                        NgnConfigurationEntry.DEFAULT_WIFI_CALLING_CONFERENCE_FACT_URI);
        KinLog.d(TAG, "makeCall : remoteUri : "+remoteNumber);
        KinLog.d(TAG, "makeCall : conf_fact_uri : "+conf_fact_uri);
        // The comparison ignores case, and a null configured URI skips the hold step. Example:
        // remote "SIP:Conf@x" matches a configured "sip:conf@x".
        if (conf_fact_uri != null && remoteNumber.equalsIgnoreCase(conf_fact_uri))// If the call is to conference fact uri
        {
            // The last stored sessionID, which still belongs to the previous call, is passed in
            // when asking for an active call to put on hold.
            NgnAVSession avSession = NgnAVSession.getFirstActiveCallAndNot(sessionID);
            if (avSession != null) {
                KinLog.d(TAG, "Holding the call before creating INVITE dilaog for Conference");
                // The hold is requested before the new session exists, so the ongoing call is held
                // before the conference INVITE is sent.
                avSession.holdCall();// hold the ongoing call
            }
        }
        
        // Only tel: URIs go through ENUM resolution. If the stack, the extracted phone number or
        // the DNS result is null, the original tel: URI is kept.
        if (remoteNumber.startsWith("tel:")) {
            NgnSipStack sipStack = service.getSipStack();
            if (sipStack != null) {
                String phoneNumber = NgnUriUtils.getValidPhoneNumber(remoteNumber);
                if (phoneNumber != null) {
                    // The ENUM domain is configurable; when the key is absent, the "e164.org"
                    // literal is used.
                    String e164Domain = configurationService.getString(
                            "GENERAL_ENUM_DOMAIN.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry",
                            "e164.org");
                    // The lookup asks for the E2U+SIP service, so a successful result is a SIP URI
                    // that replaces the tel: number.
                    String sipUri = sipStack.dnsENUM("E2U+SIP", phoneNumber,
                            e164Domain);
                    if (sipUri != null) {
                        remoteNumber = sipUri;
                    }
                }
            }
        }
        // The session is created immediately, but no INVITE is sent yet; that waits for the
        // delayed handler message.
        NgnAVSession avSession = NgnAVSession.createOutgoingSession(service.getSipStack(),
                mediaType, callCategory);

        // sessionID is updated before dialling, so getSessionId returns the new id while the call
        // is still waiting in the queue.
        sessionID = avSession.getId();
        KinLog.d(TAG, "makeCall : sessionID : " + sessionID);
        avSession.setRemotePartyUri(remoteNumber);
        avSession.setCallCategory(callCategory);
        avSession.isUSSD = isUssd;

        // This lookup only logs when the new id is already counted as an active call; it does not
        // stop the call from being placed.
        NgnAVSession avsession = NgnAVSession.getActiveCall(sessionID);

        KinLog.d(TAG, "get active session");
        if (avsession != null) {
            KinLog.w(TAG, "Already inCall");
        }

        /*
         * delay for SIP Stack could already detect another call.
         */
        Message msg = mMakeCallHandler.obtainMessage(MAKE_CALL);
        // The session object travels with the message, so the handler can dial without looking the
        // session up again.
        msg.obj = avSession;
        // After 100 ms the handler calls makeCall on the session. The id is returned to the caller
        // before the INVITE goes out.
        mMakeCallHandler.sendMessageDelayed(msg, 100);
        
        return sessionID;
    }//END makeCall()
    
    /**
     * Reads the same configuration key and default that makeCall compares against, so callers see
     * the URI that triggers the hold-before-conference step.
     */
    public static String getConferenceFactoryUri()
    {
        INgnSipService service = NgnEngine.getInstance().getSipService();
        INgnConfigurationService configurationService = NgnEngine.getInstance().getConfigurationService();
        String conf_fact_uri = NgnEngine
                .getInstance()
                .getConfigurationService()
                .getString(
                        "WIFI_CALLING_CONFERENCE_FACT_URI.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry",
                        NgnConfigurationEntry.DEFAULT_WIFI_CALLING_CONFERENCE_FACT_URI);
        return conf_fact_uri;
    }

    /**
     * Check if the speaker is enabled or not
     * 
     * @param tempSession
     * @return
     */
    public static boolean isSpeakerOn(long tempSession) {
        KinLog.i(TAG, "isSpeakerOn() :" + tempSession);

        boolean speakeron = false;
        // An unknown id returns false, the same result as a speaker that is off, so callers cannot
        // tell the two apart.
        NgnAVSession mSession = NgnAVSession.getSession(tempSession);

        if (mSession == null) {
            KinLog.w(TAG, "avSession == null");
        }//END if
        else {
            speakeron = mSession.isSpeakerOn();
        }//END else

        return speakeron;
    }//END isSpeakerOn()

    /**
     * Disable/Enable the Speaker on call
     * 
     * @param isSpeakerOn
     * @param tempSession
     * @return
     */
    public static boolean setSpeakerPhoneOn(boolean isSpeakerOn, long tempSession) {
        KinLog.d(TAG, "setSpeakerPhoneOn() : tempSession : "+tempSession+" isSpeakerOn : "+ isSpeakerOn);
        // Returns true once the request has been passed to the session; it becomes false only when
        // the id has no session.
        boolean result = true;
        NgnAVSession mSession = NgnAVSession.getSession(tempSession);
        if (mSession != null) {
            if (isSpeakerOn) {
                mSession.setSpeakerphoneOn(true);
            }//END if
            else {
                mSession.setSpeakerphoneOn(false);
            }//END else
        }//END if
        else {
            KinLog.w(TAG, "avSession == null");
            result = false;
        }//END else

        return result;
    }//END setSpeakerPhoneOn()

    public static boolean isMicrophoneOnMute(long mSessionId) {
        boolean isMIcMute = false;
        KinLog.i(TAG, "isMicrophoneOnMute() mSessionId:" + mSessionId);
        // An unknown id reports false, meaning not muted.
        NgnAVSession mSession = NgnAVSession.getSession(mSessionId);
        if (mSession != null) {
            isMIcMute = mSession.isMicrophoneMute();
        }//END if
        else {
            KinLog.w(TAG, "avSession == null");
        }//END else
        return isMIcMute;
    }//END isMicrophoneOnMute()

    public static boolean setMicrophoneMute(long mSessionId, boolean isMute) {
        KinLog.d(TAG, "setMicrophoneMute() : mSessionId : "+mSessionId+" isMute : "+ isMute);
        // As with the speaker, false means only that no session exists for the id; true means the
        // mute state was forwarded.
        boolean result = true;
        NgnAVSession mSession = NgnAVSession.getSession(mSessionId);
        if (mSession != null) {
            if (isMute) {
                mSession.setMicrophoneMute(true);
            }//END if
            else {
                mSession.setMicrophoneMute(false);
            }//END else
        }//END if
        else {
            KinLog.w(TAG, "avSession == null");
            result = false;
        }//END else

        return result;
    }//END setMicrophoneMute()

    public static boolean isRemoteCallOnHold(long mSessionId) {
        KinLog.d(TAG, "isRemoteCallOnHold() : mSessionId : "+mSessionId);
        boolean retValue = false;
        // Reports whether the far end has put the call on hold; an unknown id gives false.
        NgnAVSession mSession = NgnAVSession.getSession(mSessionId);
        if (mSession != null) {
            retValue = mSession.isRemoteHeld();
        }//END if
        else {
            KinLog.w(TAG, "avSession == null");
        }//END else
        return retValue;
    }//isRemoteCallOnHold

    public static boolean isLocalCallOnHold(long avsessionId) {
        KinLog.d(TAG, "isLocalCallOnHold() : avSessionId : "+avsessionId);
        boolean retValue = false;
        // Reports whether this side has held the call. handlePhoneStateChanged uses it to avoid
        // holding a call twice.
        NgnAVSession mSession = NgnAVSession.getSession(avsessionId);
        if (mSession != null) {
            retValue = mSession.isLocalHeld();
        }//END if
        else {
            KinLog.w(TAG, "avSession == null");
        }//END else
        return retValue;
    }//END isLocalCallOnHold()

    /**
     * hold the call in remote to remote(Multicall )
     * @param mSessionId
     * @param isHold
     * @return
     */
    public static boolean holdCall(long mSessionId, boolean isHold) {

        KinLog.d(TAG, "holdCall() : mSessionId : "+mSessionId+" isHold : "+ isHold);
        NgnAVSession mSession = NgnAVSession.getSession(mSessionId);
        // Hold or resume is only sent for a session that is connected; a session that is ringing
        // or in progress just logs here.
        if (mSession != null && mSession.isConnected()) {
            if (isHold) {
                mSession.holdCall();
            }//END if
            else {
                mSession.resumeCall();
            }//END else
        }//END if
        else {
            KinLog.w(TAG, "avSession == null");
        }//END else

        return false;
    }//END holdCall()

    /**
     * The SIP response code and phrase go straight to the session. Example: receiveCall uses 486
     * "User Busy". The call-waiting tone is stopped after the reject.
     */
    public static boolean rejectCall(int responseCode, String phrase, long mSessionId) {
        KinLog.d(TAG, "rejectCall() : mSessionId : "+mSessionId );
        boolean result = true;
        NgnAVSession mSession = NgnAVSession.getSession(mSessionId);
        if (mSession != null) {
            mSession.rejectCall(responseCode, phrase);
            Engine.getInstance().getSoundService().stopCallWaitingTone();
        }//END if
        else {
            KinLog.w(TAG, "avSession == null");
            result = false;
        }//END else

        return result;
    }//END rejectCall()

    public static boolean hangUpCall(long mSessionId) {
        KinLog.d(TAG, "hangUpCall() : sessionID : "+ mSessionId);

        boolean result = true;
        // Returns false with no side effects when the id has no session; otherwise it ends the
        // call and silences all tones.
        NgnAVSession mSession = NgnAVSession.getSession(mSessionId);
        if (mSession != null) {
            
            // The number taken from the remote URI is used only for logging.
            String toUri = mSession.getRemotePartyUri();
            String toNo = NgnMsrpUtil.getNumberFromUri(toUri);
            KinLog.d(TAG, "hangUpCall() : toUri : "+toNo);
            
            //If the call is waiting
            if(mSession.getState() == InviteState.CALLWAITING){
                //To stop AlarmTimer on canceling the call
                NgnSipService.MySipCallback.stopCWAlarmTimer();
            }//END if
            
            // The home-line number is read and logged only; it does not affect how the call is
            // ended.
            String homeLineUri = Engine.getInstance().getConfigurationService()
                    .getString("HOME_LINE_URI.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", NgnConfigurationEntry.DEFAULT_HOME_LINE_URI);
            if(homeLineUri!=null){
                String homeLineNum = NgnMsrpUtil.getNumberFromUri(homeLineUri);
                KinLog.d(TAG, "hangUpCall() : homeLineNum : "+homeLineNum);
            }//END if 

            mSession.hangUpCall();
            
            // The state is set to TERMINATING right after the hang-up request, so later getState
            // calls on this session report TERMINATING.
            mSession.setState(InviteState.TERMINATING);

            // All three tones are stopped whatever phase the call was in, because the session
            // might be ringing out, ringing in or waiting.
            Engine.getInstance().getSoundService().stopRingBackTone();
            Engine.getInstance().getSoundService().stopRingTone();
            Engine.getInstance().getSoundService().stopCallWaitingTone();
        }//END if
        else {
            KinLog.w(TAG, "avSession == null");
            return false;
        }//END else
        return result;
    }//END hangUpCall()

    public static boolean acceptCall(long mSessionId) {
        KinLog.d(TAG, "acceptCall() : sessionID : "+mSessionId);

        boolean result = true;
        // Returns false when the id is unknown. Otherwise it answers the call and stops the
        // ringback and ring tones.
        NgnAVSession mSession = NgnAVSession.getSession(mSessionId);
        if (mSession != null) {
            
            // The call-waiting alarm timer is stopped before answering, just as hangUpCall stops
            // it when the call is dropped.
            if(mSession.getState() == InviteState.CALLWAITING){
                //To stop AlarmTimer on accept the call
                NgnSipService.MySipCallback.stopCWAlarmTimer();
            }//END if

            mSession.acceptCall();
            NgnEngine.getInstance().getSoundService().stopRingBackTone();
            NgnEngine.getInstance().getSoundService().stopRingTone();
        }//END if
        else {
            KinLog.w(TAG, "avSession == null");
            result = false;
        }//END else

        return result;

    }//END acceptCall()

    /**
     * Takes a TelephonyManager EXTRA_STATE string. Idle and off-hook/ringing have separate
     * branches; any other value, including null, does nothing.
     */
    public static void handlePhoneStateChanged(String phoneStateExtra) {
        KinLog.d(TAG, "handlePhoneStateChanged : " + phoneStateExtra);
        if (phoneStateExtra != null
                && TelephonyManager.EXTRA_STATE_IDLE.equals(phoneStateExtra)) {
            // Idle is stored as 0 and ringing or off-hook as 2; getPhoneState returns the stored
            // value.
            mPhoneState = 0;
            
            // After a handover, rows with the STN number are deleted from the call logs, and the
            // recent-call entry is rebuilt only when at least one row was removed.
            if(HandOverUtil.isHOTrigger()){
                int deletedRows = ProviderUtil.deleteStnNumberFromCallLogs();
                KinLog.d(TAG, "handlePhoneStateChanged deletedRows: " + deletedRows);
                if (deletedRows > 0) {
                    KinLog.d(TAG, "handlePhoneStateChanged calling updateRecentCallLogAfterHO");
                    ProviderUtil.updateRecentCallLogAfterHO();
                }
            }
            // Registration rules are told that the cellular call ended on every idle event, with
            // or without a handover.
            RegistrationRulesUtil.onCellularCallEnd(phoneStateExtra);

        } else if (phoneStateExtra != null
                && (TelephonyManager.EXTRA_STATE_OFFHOOK.equals(phoneStateExtra) || TelephonyManager.EXTRA_STATE_RINGING
                        .equals(phoneStateExtra))) {
            mPhoneState = 2;
            // While a handover is under way, the cellular call is the continuation of the WiFi
            // call, so the WiFi sessions are left alone and at most a tone is played.
            boolean isHoTriggerd = HandOverUtil.isHOTrigger();

            if (isHoTriggerd) {
                /*
                 * cellular call placed because of handout
                 */
                KinLog.i(TAG, "Place Cellular call because of Handout");
                
                int handOutStatus = NgnEngine.getInstance().getConfigurationService()
                        .getInt("HANDOUT_STATUS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", NgnConfigurationEntry.DEFAULT_HANDOUT_STATUS);
                // The prompt tone plays only in automatic handout mode; manual and disabled modes
                // stay silent here.
                if (handOutStatus == AVChat.HANDOUT_AUTOMATIC) {
                    if (mHandoutToneGenerator == null) {
                        // Created lazily and reused for later tones, on the music stream at volume
                        // 100, the top of ToneGenerator's 0 to 100 range.
                        mHandoutToneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, 100);
                    }
                    mHandoutToneGenerator.startTone(ToneGenerator.TONE_PROP_PROMPT);
                }//END if
            } 
            else {
                /*
                 * cellular call active: end or hold the WiFi calls
                 */
                long sesstionId1 = getActiveCallSessionId();
                // A result of 0 means there is no such session, so each hang-up below runs only
                // for an id that exists.
                long sesstionId2 = getHoldCallSessionId();

                if (sesstionId1 != 0) {
                    hangUpCall(sesstionId1);
                }
                if (sesstionId2 != 0) {
                    hangUpCall(sesstionId2);
                }

                // When the registration result was flagged for MMTEL, the WiFi registration is
                // dropped while the cellular call is up.
                if (RegistrationRulesUtil.FeatureTagTypeForRegRes.isRegResWithMmtell) {
                    KinLog.i(TAG,"handlePhoneStateChanged Incoming Cellularcall during WiFi Registration so roving out: ");
                    RegistrationRulesUtil.deregisterMMTELOnIncomingCellularCall();
                }//END if
                
                // Hang up the call in progress and put the connected call on hold.
                long callInprogressId = NgnAVSession.getCallInProgressSessionId();
                KinLog.d(TAG, "Call callInprogressId : " + callInprogressId);
                // A call that has not connected yet is hung up rather than held, since holdCall
                // acts only on connected sessions.
                if (callInprogressId != 0) {
                    hangUpCall(callInprogressId);
                }

                long connectedCallId = NgnAVSession.getConnectedSessionId();
                KinLog.d(TAG, "connectedCallId : " + connectedCallId);
                if (connectedCallId != 0) {
                    // A connected call that is not already on local hold is put on hold, so
                    // holdCall is not sent a second time.
                    boolean isHoldCall = AVChat.isLocalCallOnHold(connectedCallId);
                    if (isHoldCall == false) {
                        AVChat.holdCall(connectedCallId, true);
                    }//END if
                    else {
                        KinLog.d(TAG, "Call is already onHold");
                    }//END else
                }//END if
                else {
                    KinLog.d(TAG, "No Connected Call");
                }//END else

                // The UI dialogs and menu are dismissed once the WiFi calls have been dealt with.
                AppLibIntf.mAppInstance.dismissCDVHomeDialog();
                AppLibIntf.mAppInstance.dismissCDVMenu();

            }//END else
        }     
    }//END handlePhoneStateChanged()

    public static void receiveCall(Context context, NgnAVSession avSession) {
        KinLog.d(TAG, "receiveCall() : remote party URI : "+avSession.getRemotePartyUri()+" avSession.getId() : "+ avSession.getId());

        TelephonyManager mTeleManager;
        boolean isCellularcall = false;
        // The telephony service is queried for the current cellular call state, so the context
        // must be able to supply it.
        mTeleManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);

        // Check for a cellular call (outgoing or incoming)
        if ((mTeleManager.getCallState() == TelephonyManager.CALL_STATE_OFFHOOK)
                || (mTeleManager.getCallState() == TelephonyManager.CALL_STATE_RINGING)) {
            // An off-hook or ringing cellular call counts as busy; only the idle state lets the
            // WiFi call through to the UI.
            isCellularcall = true;
        }//END if

        KinLog.d(TAG, "isCellularcall : "+isCellularcall );

        if (isCellularcall != true) {
            
            KinLog.i(TAG, "No Active Call exists");
            
            // sessionID is updated only for calls that are accepted for display; rejected busy
            // calls leave it unchanged.
            sessionID = avSession.getId();
            avSession.setRemotePartyUri(avSession.getRemotePartyUri());

            // During a remote test the call goes to the test utility instead of the incoming-call
            // activity, with the same session and id.
            if ((SCRemoteTestUtil.getRemoteTestInProgress() == true)) {
                SCRemoteTestUtil.recieveCall(context, avSession, sessionID);
            }//END if
            else {
                AppLibIntf.mAppInstance.startIncomingAVChatActivityWithSession(context,
                        avSession, sessionID);
            }//END else
        }// OutofCall
        else {
            KinLog.i(TAG, "Call is Active hangup the call");
            long mutiCallSessionID = avSession.getId();
            // The session is fetched again by its id, and the busy reject is only sent if it is
            // still registered.
            NgnAVSession mSession = NgnAVSession.getSession(mutiCallSessionID);
            if (mSession != null) {
                // While a cellular call is active, the incoming WiFi call is refused with SIP 486
                // "User Busy" and never reaches the UI.
                mSession.rejectCall(486, "User Busy");
            }
        }//END else
    }//END receiveCall()

    /**
     * Set the Call State
     * 
     * @param callState
     */
    public static void setCallState(InviteState callState) {
        KinLog.d(TAG, "setCallState() : callState : "+callState);
        // Overwrites the shared state with no check; a null value would make isCallActive report
        // true.
        mCallState = callState;
    }

    /**
     * get the Call State
     */
    public static InviteState getCallState() {
        KinLog.d(TAG, "hangUpCall : mCallState : "+mCallState );
        return mCallState;
    }

    /**
     * Returns false if InviteState.NONE else returns true
     */
    public static boolean isCallActive() {
        KinLog.d(TAG, "isCallActive() : mCallState : "+mCallState);
        // Any value other than NONE counts as active. Example: after setCallState(TERMINATING) it
        // returns true until NONE is set again.
        if (mCallState != InviteState.NONE) {
            return true;
        }//END if
        return false;
    }//END isCallActive()

    public static long getSessionId() {
        KinLog.d(TAG, "getSessionId : sessionID : "+sessionID );
        // Returns -1 if no call has been made or received since startup; otherwise it is the
        // newest id from makeCall or receiveCall.
        return sessionID;
    }

    public static long getActiveCallSessionId() {
        // Callers in this class treat 0 as "no active session".
        long sessionId = NgnAVSession.getActiveSessionId();
        KinLog.d(TAG, "getActiveCallSessionId() : "+sessionId );
        return sessionId;
    }

    public static long getHoldCallSessionId() {
        // Returns 0 when no session is held, which matches the 0 check in handlePhoneStateChanged.
        long sesstionId = 0;
        NgnAVSession mSession = NgnAVSession.getHoldCallSession();
        if (mSession != null) {
            sesstionId = mSession.getId();
            KinLog.d(TAG, "getHoldCallSessionId() : "+ sesstionId);
        }
        return sesstionId;
    }

    /**
     * returns phoneState
     */
    public static int getPhoneState() {
        // Returns 0 before any phone-state event and after idle, or 2 after off-hook or ringing.
        KinLog.d(TAG, "getPhoneState() : "+mPhoneState);
        return mPhoneState;
    }//END getPhoneState()

    /**
     * returns true if there is an active session
     * 
     * @return
     * 
     */
    public static boolean isActiveSession() {
        KinLog.i(TAG, "isActiveSession()");
        // The active-session check is delegated to NgnAVSession; the count of sessions is not
        // exposed.
        boolean hasActiveSession = NgnAVSession.hasActiveSession();
        KinLog.d(TAG, "hasActiveSession : "+hasActiveSession);
        return hasActiveSession;
    }//END isActiveSession()

    /**
     * returns true if the call state is INCOMIMG
     * 
     * @return
     */
    public static boolean isIncomingSession() {
        // Delegates to NgnAVSession, which decides which sessions count as incoming.
        boolean hasIncomingSession = NgnAVSession.hasIncomingSession();
        KinLog.d(TAG, "isIncomingSession : "+ hasIncomingSession);
        return hasIncomingSession;
    }//END isIncomingSession()

    /**
     * returns true if the call state is INPROGRESS
     * 
     * @return
     */
    public static boolean isInProgressSession() {
        // Delegates to NgnAVSession for sessions in the in-progress state.
        boolean hasInProgressSession = NgnAVSession.hasInProgressSession();
        KinLog.d(TAG, "isInProgressSession : "+hasInProgressSession);
        return hasInProgressSession;
    }//END isInProgressSession()

    /**
     * returns true if the call state is REMOTERINGING
     * 
     * @return
     */
    public static boolean isRemoteRingingingSession() {
        // Delegates to NgnAVSession for sessions where the far end is ringing.
        boolean hasRemoteRingingSession = NgnAVSession.hasRemoteRingingSession();
        KinLog.d(TAG, "isRemoteRingingingSession : "+hasRemoteRingingSession);
        return hasRemoteRingingSession;
    }//END isRemoteRingingingSession()

    /**
     * returns true if the call state is CALLWAITING
     * 
     * @return
     */
    public static boolean hasCallWaitingSession() {
        // Delegates to NgnAVSession for sessions in the call-waiting state.
        boolean hasCallWaitingSession = NgnAVSession.hasCallWaitingSession();
        KinLog.d(TAG, "hasCallWaitingSession : "+hasCallWaitingSession);
        return hasCallWaitingSession;
    }//END hasCallWaitingSession()

    /**
     * returns true if the call state is RINGING
     * @return isRingingSession
     */
    public static boolean hasRingingSession(){
        // Delegates to NgnAVSession for sessions in the ringing state.
        boolean hasCallRingingSession = NgnAVSession.hasCallRingingSession();
        KinLog.d(TAG, "hasCallRingingSession : "+hasCallRingingSession);
        return hasCallRingingSession;
    }//END hasRingingSession()
    
    /*
     * distinguishes between wifi and home number calls:
     *  call category 2 is a WiFi call, 3 is a home number call
     */
    public static boolean isWiFiCall(long mSessionID){
        
        boolean isWifiCall = false;
        // An unknown id returns false, the same as a call of another category.
        NgnAVSession mSession = NgnAVSession.getSession(mSessionID);
        
        if(mSession != null){
            
            if(mSession.getCallCategory() == 2){
                KinLog.d(TAG, "isWiFiCall() return true mSessionID:" + mSessionID);
                isWifiCall = true;
            } else{
                KinLog.d(TAG, "isWiFiCall() return false mSessionID:" + mSessionID);
            }
            
        } else{
            KinLog.d(TAG , "AvSession is NULL returning from here");         
        }
        
        return isWifiCall;  
    }
    
    
    public static boolean isHomeLineCall(long mSessionID){
        
        boolean isHomeNumberCall = false;
        // Returns true only when the session's category is 3; an unknown id or any other category
        // gives false.
        NgnAVSession mSession = NgnAVSession.getSession(mSessionID);

        if(mSession != null){

            if(mSession.getCallCategory() == 3){
                KinLog.d(TAG, "isHomeLineCall() return true mSessionID:" + mSessionID);
                isHomeNumberCall = true;
            } else{
                KinLog.d(TAG, "isHomeLineCall() return false mSessionID:" + mSessionID);
            }

        } else{
            KinLog.d(TAG , "AvSession is NULL returning from here");
        }

        return isHomeNumberCall;
    }
    
    public static void conferenceCallConnected(long mSessionID) {
        KinLog.i(TAG, "conferenceCallConnected mSessionID: " + mSessionID);
        // Only forwards the session id to the app instance, which handles the UI for a connected
        // conference.
        AppLibIntf.mAppInstance.sendConferenceCallConnectedSignal(mSessionID);
    }//END conferenceCallConnected()
}//END class

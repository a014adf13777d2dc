package com.selnevan.ello.ngn.sip;

import android.content.Context;
import android.media.AudioManager;

import com.selnevan.ello.activation.dto.KinLog;
import com.selnevan.ello.ngn.NgnEngine;
import com.selnevan.ello.ngn.media.NgnMediaType;
import com.selnevan.ello.ngn.services.impl.NgnSipService;
import com.selnevan.ello.ngn.utils.NgnConfigurationEntry;
import com.selnevan.ello.ngn.utils.NgnMsrpUtil;
import com.selnevan.ello.ngn.utils.NgnObservableHashMap;
import com.selnevan.ello.ngn.utils.NgnStringUtils;
import com.selnevan.ello.ngn.utils.NgnUriUtils;
import com.selnevan.ello.ui.util.UIUtils;

import org.doubango.tinyWRAP.ActionConfig;
import org.doubango.tinyWRAP.CallSession;
import org.doubango.tinyWRAP.SipMessage;
import org.doubango.tinyWRAP.twrap_media_type_t;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A voice, video or USSD call. The static part is the registry of every call the engine holds,
 * keyed by the stack's session id, with the lookups the UI and the SIP callbacks make on it.
 */
public class NgnAVSession extends NgnInviteSession {
    private static final String TAG = "SmartChat:NgnAVSession";

    private static final String MMTEL_ICSI = "\"urn%3Aurn-7%3A3gpp-service.ims.icsi.mmtel\"";
    private static final String IPCALL_TAG = "+g.gsma.rcs.ipcall";

    private static final NgnObservableHashMap<Long, NgnAVSession> sSessions = new NgnObservableHashMap<Long, NgnAVSession>(true);
    private static long sSequence;

    /**
     * Conference participants by remote URI, with the time their call was established.
     */
    public static final Map<String, Long> conference_Member = new ConcurrentHashMap<String, Long>();
    /**
     * STN number from the Feature-Caps header of each call, by session id; null when none came.
     */
    public static final Map<Long, String> sSessionSTN = new HashMap<Long, String>();
    /**
     * The participant session last referred into the conference.
     */
    public static long mReferSessionId = -1;

    public boolean isHoldDisplay;
    public boolean isMuteDisplay;
    public boolean isUSSD;
    public boolean isMTVoiceCall;
    public boolean wasMusicPlaying;
    public boolean isElloToE164Request;
    public long wifiCallEventId;
    public String callId;
    public String fromTag;
    public String toTag;

    private final CallSession mSession;
    private final long mSequenceNo;
    private int mCallCategory;
    private String mCallerId;
    private long mSessionTime;
    private boolean mRBTPlayed;
    private boolean mMuted;

    private NgnAVSession(NgnSipStack sipStack, CallSession session, NgnMediaType mediaType, InviteState state) {
        super(sipStack);
        mSession = session;
        mMediaType = mediaType;
        setState(state);
        setSigCompId(mSipStack.getSigCompId());
        synchronized (sSessions) {
            mSequenceNo = sSequence++;
        }
    }

    @Override
    protected CallSession getSession() {
        return mSession;
    }

    /* ===== registry ===== */

    private static void addSession(NgnAVSession session) {
        synchronized (sSessions) {
            sSessions.put(session.getId(), session);
        }
    }

    private static ArrayList<NgnAVSession> snapshot() {
        synchronized (sSessions) {
            return new ArrayList<NgnAVSession>(sSessions.values());
        }
    }

    public static NgnAVSession takeIncomingSession(NgnSipStack sipStack, CallSession session, twrap_media_type_t mediaType,
            SipMessage sipMessage, int callCategory, String caller) {
        NgnAVSession avSession = new NgnAVSession(sipStack, session, toMediaType(mediaType), InviteState.INCOMING);
        avSession.isMTVoiceCall = true;
        avSession.isUSSD = mediaType == twrap_media_type_t.twrap_media_ussduri;
        avSession.mCallCategory = callCategory;
        avSession.mCallerId = caller;
        if (sipMessage != null) {
            avSession.setRemotePartyUri(uriOfHeader(sipMessage.getSipHeaderValue("f")));
        }
        KinLog.i(TAG, "takeIncomingSession id=" + avSession.getId() + " from " + avSession.getRemotePartyUri());
        addSession(avSession);
        return avSession;
    }

    public static NgnAVSession createOutgoingSession(NgnSipStack sipStack, NgnMediaType mediaType, int callCategory) {
        NgnAVSession avSession = new NgnAVSession(sipStack, new CallSession(sipStack), mediaType, InviteState.NONE);
        avSession.mCallCategory = callCategory;
        KinLog.i(TAG, "createOutgoingSession id=" + avSession.getId());
        addSession(avSession);
        return avSession;
    }

    /**
     * Drops the call from the registry and gives back the registry's reference.
     */
    public static void releaseSession(NgnAVSession session) {
        if (session == null) {
            return;
        }
        long id = session.getId();
        synchronized (sSessions) {
            sSessions.remove(id);
        }
        synchronized (sSessionSTN) {
            sSessionSTN.remove(id);
        }
        session.decRef();
    }

    public static void releaseAllSessions() {
        for (NgnAVSession session : snapshot()) {
            releaseSession(session);
        }
    }

    public static NgnAVSession getSession(long id) {
        synchronized (sSessions) {
            return sSessions.get(id);
        }
    }

    /**
     * The session at the given position of the registry, for walks over every call.
     */
    public static NgnAVSession getSession(int index) {
        synchronized (sSessions) {
            return sSessions.getAt(index);
        }
    }

    public static NgnObservableHashMap<Long, NgnAVSession> getSessions() {
        return sSessions;
    }

    public static int getSize() {
        synchronized (sSessions) {
            return sSessions.size();
        }
    }

    public static boolean hasSession(long id) {
        synchronized (sSessions) {
            return sSessions.containsKey(id);
        }
    }

    /* ===== lookups ===== */

    private static NgnAVSession findInState(InviteState... states) {
        for (NgnAVSession session : snapshot()) {
            for (InviteState state : states) {
                if (session.getState() == state) {
                    return session;
                }
            }
        }
        return null;
    }

    private static long idOf(NgnAVSession session) {
        return session != null ? session.getId() : 0;
    }

    /**
     * Any call other than the given one that has not ended.
     */
    public static NgnAVSession getActiveCall(long excludedId) {
        for (NgnAVSession session : snapshot()) {
            if (session.getId() != excludedId && session.isActive()) {
                return session;
            }
        }
        return null;
    }

    /**
     * The first call in conversation (not held) other than the given one.
     */
    public static NgnAVSession getFirstActiveCallAndNot(long excludedId) {
        for (NgnAVSession session : snapshot()) {
            if (session.getId() != excludedId && session.getState() == InviteState.INCALL) {
                return session;
            }
        }
        return null;
    }

    /**
     * The call in conversation, or 0.
     */
    public static long getActiveSessionId() {
        return idOf(findInState(InviteState.INCALL));
    }

    /**
     * A call whose dialog is up and that is not being hung up, or 0.
     */
    public static long getConnectedSessionId() {
        for (NgnAVSession session : snapshot()) {
            if (session.isConnected() && session.isActive()) {
                return session.getId();
            }
        }
        return 0;
    }

    /**
     * An outgoing call not answered yet, or 0.
     */
    public static long getCallInProgressSessionId() {
        return idOf(findInState(InviteState.INPROGRESS, InviteState.RINGING, InviteState.EARLY_MEDIA));
    }

    public static NgnAVSession getCallWaitingSession() {
        return findInState(InviteState.CALLWAITING);
    }

    public static NgnAVSession getHoldCallSession() {
        for (NgnAVSession session : snapshot()) {
            if (session.isLocalHeld() && session.isActive()) {
                return session;
            }
        }
        return null;
    }

    /**
     * The newest call already held, which a new incoming call is checked against.
     */
    public static NgnAVSession getPreviousSession() {
        NgnAVSession previous = null;
        for (NgnAVSession session : snapshot()) {
            if (previous == null || session.mSequenceNo > previous.mSequenceNo) {
                previous = session;
            }
        }
        return previous;
    }

    /**
     * The call to the conference focus: its URI from the focus' 200 OK, or the configured
     * conference factory.
     */
    public static NgnAVSession getConferenceSession() {
        String factoryUri = NgnEngine.getInstance().getConfigurationService().getString(
                "WIFI_CALLING_CONFERENCE_FACT_URI.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry",
                NgnConfigurationEntry.DEFAULT_WIFI_CALLING_CONFERENCE_FACT_URI);
        String conferenceUri = factoryUri != null ? NgnUriUtils.makeValidSipUri(NgnMsrpUtil.getNumberFromUri(factoryUri)) : null;
        for (NgnAVSession session : snapshot()) {
            String remote = session.getRemotePartyUri();
            if (remote != null && (remote.equalsIgnoreCase(NgnSipService.Conference_URI) || remote.equalsIgnoreCase(conferenceUri))) {
                return session;
            }
        }
        return null;
    }

    public static boolean isConferenceCallRunning() {
        NgnAVSession conference = getConferenceSession();
        return conference != null && conference.isActive();
    }

    public static boolean hasActiveSession() {
        return getActiveCall(-1) != null;
    }

    public static boolean hasIncomingSession() {
        return findInState(InviteState.INCOMING) != null;
    }

    public static boolean hasInProgressSession() {
        return findInState(InviteState.INPROGRESS) != null;
    }

    public static boolean hasRemoteRingingSession() {
        return findInState(InviteState.RINGING) != null;
    }

    public static boolean hasCallRingingSession() {
        return findInState(InviteState.RINGING) != null;
    }

    public static boolean hasCallRingingOrEarlyMediaSession() {
        return findInState(InviteState.RINGING, InviteState.EARLY_MEDIA) != null;
    }

    public static boolean hasCallWaitingSession() {
        return findInState(InviteState.CALLWAITING) != null;
    }

    public static String getSTNNumber(long id) {
        synchronized (sSessionSTN) {
            return sSessionSTN.get(id);
        }
    }

    /* ===== actions on several calls ===== */

    public static void hangupCalls() {
        for (NgnAVSession session : snapshot()) {
            session.hangUpCall();
        }
    }

    /**
     * Once the conference call ends, the calls that were referred into it are dropped as well.
     */
    public static void clearSingleCallSession() {
        for (NgnAVSession session : snapshot()) {
            if (session.getReferredState() == ReferredState.REFERRED) {
                releaseSession(session);
            }
        }
    }

    /**
     * Asks the conference focus, over the given call, to take over each other call: one REFER per
     * participant, whose Refer-To carries a Replaces of the participant's dialog. A participant is
     * referred once.
     */
    public static boolean sendRefer(long conferenceSessionId) {
        NgnAVSession conference = getSession(conferenceSessionId);
        if (conference == null) {
            KinLog.w(TAG, "sendRefer: no session " + conferenceSessionId);
            return false;
        }
        boolean sent = false;
        for (NgnAVSession participant : snapshot()) {
            if (participant == conference || participant.getReferredState() == ReferredState.REFERRED || !participant.isActive()) {
                continue;
            }
            String referTo = participant.getRemotePartyUri();
            if (participant.callId != null && participant.toTag != null && participant.fromTag != null) {
                referTo = referTo + "?Replaces=" + participant.callId + "%3Bto-tag%3D" + participant.toTag
                        + "%3Bfrom-tag%3D" + participant.fromTag;
            }
            KinLog.i(TAG, "sendRefer to conference " + conferenceSessionId + " Refer-To: " + referTo);
            if (conference.mSession.transfer(referTo)) {
                participant.setReferredState(ReferredState.REFERRED);
                mReferSessionId = participant.getId();
                sent = true;
            }
        }
        return sent;
    }

    /**
     * After a failed transfer the call is taken off hold again so its media flows.
     */
    public static boolean sendStartMedia(long id, NgnMediaType mediaType) {
        NgnAVSession session = getSession(id);
        if (session == null) {
            return false;
        }
        session.mMediaType = mediaType;
        return session.resumeCall();
    }

    public static void handleMediaUpdate(long id, twrap_media_type_t newMediaType) {
        NgnAVSession session = getSession(id);
        if (session != null) {
            session.mMediaType = toMediaType(newMediaType);
            KinLog.d(TAG, "handleMediaUpdate " + id + " -> " + session.mMediaType);
        }
    }

    private static NgnMediaType toMediaType(twrap_media_type_t mediaType) {
        return (mediaType == twrap_media_type_t.twrap_media_audiovideo || mediaType == twrap_media_type_t.twrap_media_video)
                ? NgnMediaType.AudioVideo : NgnMediaType.Audio;
    }

    /**
     * The URI inside a From/To style header value: the part between angle brackets, else the
     * part before the parameters.
     */
    static String uriOfHeader(String headerValue) {
        if (headerValue == null) {
            return null;
        }
        int start = headerValue.indexOf('<');
        int end = headerValue.indexOf('>');
        if (start >= 0 && end > start) {
            return headerValue.substring(start + 1, end);
        }
        int params = headerValue.indexOf(';');
        return (params > 0 ? headerValue.substring(0, params) : headerValue).trim();
    }

    /* ===== one call ===== */

    /**
     * Sends the INVITE: an IP call (category 1) carries the RCS IP-call tag, a Wi-Fi or home line
     * call (2, 3) the MMTEL service, and a home line call presents the home line identity. A call
     * whose INVITE cannot be sent is dropped from the registry.
     */
    public boolean makeCall(String remoteUri, int callCategory) {
        String validUri = NgnUriUtils.makeValidSipUri(remoteUri);
        if (validUri == null) {
            return dropCall("invalid remote URI " + remoteUri);
        }
        mCallCategory = callCategory;
        setRemotePartyUri(validUri);
        setToUri(validUri);
        if (callCategory == 1) {
            addCaps(IPCALL_TAG);
            addHeader("Accept-Contact", "*;" + IPCALL_TAG);
        } else {
            addCaps("+g.3gpp.icsi-ref", MMTEL_ICSI);
            addHeader("Accept-Contact", "*;+g.3gpp.icsi-ref=" + MMTEL_ICSI);
            if (callCategory == 3) {
                String homeLineUri = NgnEngine.getInstance().getConfigurationService().getString(
                        "HOME_LINE_URI.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", NgnConfigurationEntry.DEFAULT_HOME_LINE_URI);
                if (!NgnStringUtils.isNullOrEmpty(homeLineUri)) {
                    addHeader("P-Preferred-Identity", "<" + homeLineUri + ">");
                }
            }
        }
        twrap_media_type_t mediaType;
        ActionConfig config = null;
        if (isUSSD) {
            addHeader("Recv-Info", "g.3gpp.ussd");
            mediaType = twrap_media_type_t.twrap_media_ussduri;
            byte[] ussd = UIUtils.formUSSDXml(remoteUri).getBytes();
            ByteBuffer payload = ByteBuffer.allocateDirect(ussd.length);
            payload.put(ussd);
            config = new ActionConfig();
            config.addHeader("Content-Type", "application/vnd.3gpp.ussd+xml");
            config.addPayload(payload, ussd.length);
        } else if (mMediaType == NgnMediaType.AudioVideo) {
            mediaType = twrap_media_type_t.twrap_media_audiovideo;
        } else {
            mediaType = twrap_media_type_t.twrap_media_audio;
        }
        KinLog.i(TAG, "makeCall " + validUri + " category " + callCategory + " media " + mediaType);
        boolean sent = mSession.call(validUri, mediaType, config);
        if (config != null) {
            config.delete();
        }
        return sent || dropCall("failed to send INVITE to " + validUri);
    }

    private boolean dropCall(String reason) {
        KinLog.e(TAG, "makeCall: " + reason);
        setState(InviteState.TERMINATED);
        releaseSession(this);
        return false;
    }

    public boolean acceptCall() {
        return mSession.accept();
    }

    public boolean hangUpCall() {
        return mSession.hangup();
    }

    /**
     * Refuses an incoming or waiting call with the given final response.
     */
    public boolean rejectCall(int code, String phrase) {
        ActionConfig config = new ActionConfig();
        config.setResponseLine((short) code, phrase);
        boolean result = mSession.hangup(config);
        config.delete();
        return result;
    }

    public boolean holdCall() {
        InviteState previousState = getState();
        setState(InviteState.HOLD_INPROGRESS);
        boolean result = mSession.hold();
        if (!result) {
            setState(previousState);
        }
        return result;
    }

    public boolean resumeCall() {
        return mSession.resume();
    }

    public boolean sendDTMF(int digit) {
        return mSession.sendDTMF(digit);
    }

    /**
     * Sends an INFO in the call's dialog carrying the payload with the given content type.
     */
    public boolean sendInfo(ByteBuffer payload, String contentType) {
        ActionConfig config = new ActionConfig();
        config.addHeader("Content-Type", contentType);
        boolean result = mSession.sendInfo(payload, payload.capacity(), config);
        config.delete();
        return result;
    }

    /**
     * Subscribes, inside the call's dialog, to the event package named by the Event header the
     * caller has added.
     */
    public boolean sendSubscribe() {
        return mSession.sendSubscribe();
    }

    public void resetReferParams() {
        setReferredState(ReferredState.NONE);
    }

    public boolean isRBTPlayed() {
        return mRBTPlayed;
    }

    public void setRBTPlayed() {
        mRBTPlayed = true;
    }

    private AudioManager getAudioManager() {
        return (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
    }

    public void setSpeakerphoneOn(boolean on) {
        getAudioManager().setSpeakerphoneOn(on);
    }

    public boolean isSpeakerOn() {
        return getAudioManager().isSpeakerphoneOn();
    }

    public void setMicrophoneMute(boolean mute) {
        mMuted = mute;
        getAudioManager().setMicrophoneMute(mute);
    }

    public boolean isMicrophoneMute() {
        return getAudioManager().isMicrophoneMute();
    }

    /**
     * Whether this call was muted through setMicrophoneMute.
     */
    public boolean isOnMute() {
        return mMuted;
    }

    public int getCallCategory() {
        return mCallCategory;
    }

    public void setCallCategory(int callCategory) {
        mCallCategory = callCategory;
    }

    public String getCallerId() {
        return mCallerId;
    }

    public void setCallerId(String callerId) {
        mCallerId = callerId;
    }

    /**
     * When the call was established, in milliseconds since the epoch.
     */
    public long getSessionTime() {
        return mSessionTime;
    }

    public void setSessionTime(long sessionTime) {
        mSessionTime = sessionTime;
    }
}

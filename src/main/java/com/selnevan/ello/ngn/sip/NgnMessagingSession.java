package com.selnevan.ello.ngn.sip;

import com.selnevan.ello.activation.dto.KinLog;
import com.selnevan.ello.ngn.services.impl.NgnSipService;
import com.selnevan.ello.ngn.utils.NgnMsrpUtil;
import com.selnevan.ello.ngn.utils.NgnObservableHashMap;
import com.selnevan.ello.ngn.utils.NgnUriUtils;

import org.doubango.tinyWRAP.ActionConfig;
import org.doubango.tinyWRAP.MessagingSession;
import org.doubango.tinyWRAP.RPMessage;
import org.doubango.tinyWRAP.SMSEncoder;
import org.doubango.tinyWRAP.SipMessage;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.HashSet;
import java.util.Map;

/**
 * A SIP MESSAGE exchange: page-mode chat reports, and SMS over IP (3GPP TS 24.341), where the
 * SMS travels as an RP-DATA to the SMSC and comes back acknowledged by an RP-ACK with the same
 * message reference.
 */
public class NgnMessagingSession extends NgnSipSession {
    private static final String TAG = "SmartChat:NgnMessagingSession";

    private static final NgnObservableHashMap<Long, NgnMessagingSession> sSessions = new NgnObservableHashMap<Long, NgnMessagingSession>(true);

    /** Message reference of the last SMS sent; an RP-ACK must carry it. */
    public static int SMS_MR = -1;
    /** Id of the SMS sent with each message reference. */
    public static final NgnObservableHashMap<Integer, Integer> mWiFiMsdIdMrmap = new NgnObservableHashMap<Integer, Integer>(true);
    /** Destination number of the SMS sent with each message reference. */
    public static final NgnObservableHashMap<Integer, String> mWiFiNumMrmap = new NgnObservableHashMap<Integer, String>(true);
    /** Ids of the SMS sent over Wi-Fi, so that the scan of the phone's SMS store leaves them out. */
    public static final HashSet<Integer> mSMSSentUri = new HashSet<Integer>();

    private final MessagingSession mSession;

    private NgnMessagingSession(NgnSipStack sipStack, MessagingSession session, String remoteUri) {
        super(sipStack);
        mSession = session;
        setSigCompId(mSipStack.getSigCompId());
        setRemotePartyUri(remoteUri);
    }

    @Override
    protected MessagingSession getSession() {
        return mSession;
    }

    private static void addSession(NgnMessagingSession session) {
        synchronized (sSessions) {
            sSessions.put(session.getId(), session);
        }
    }

    public static NgnMessagingSession createOutgoingSession(NgnSipStack sipStack, String toUri) {
        NgnMessagingSession session = new NgnMessagingSession(sipStack, new MessagingSession(sipStack), toUri);
        session.setToUri(toUri);
        addSession(session);
        return session;
    }

    public static NgnMessagingSession takeIncomingSession(NgnSipStack sipStack, MessagingSession session, SipMessage sipMessage) {
        String from = (sipMessage != null) ? NgnAVSession.uriOfHeader(sipMessage.getSipHeaderValue("f")) : null;
        NgnMessagingSession imSession = new NgnMessagingSession(sipStack, session, from);
        addSession(imSession);
        return imSession;
    }

    public static NgnMessagingSession getSession(long id) {
        synchronized (sSessions) {
            return sSessions.get(id);
        }
    }

    public static boolean hasSession(long id) {
        synchronized (sSessions) {
            return sSessions.containsKey(id);
        }
    }

    public static void releaseSession(long id) {
        NgnMessagingSession session;
        synchronized (sSessions) {
            session = sSessions.remove(id);
        }
        if (session != null) {
            session.decRef();
        }
    }

    public static void releaseSession(NgnMessagingSession session) {
        if (session != null) {
            releaseSession(session.getId());
        }
    }

    /**
     * The text of a UCS-2 (UTF-16 big endian) SMS user data of the given length.
     */
    public static String getUserDataUCS2(int length, byte[] userData) {
        return new String(userData, 0, Math.min(length, userData.length), Charset.forName("UTF-16BE"));
    }

    public boolean accept() {
        return mSession.accept();
    }

    public boolean reject() {
        return mSession.reject();
    }

    public boolean reject(int code, String phrase) {
        ActionConfig config = new ActionConfig();
        config.setResponseLine((short) code, phrase);
        boolean result = mSession.reject(config);
        config.delete();
        return result;
    }

    private boolean send(byte[] content) {
        ByteBuffer payload = ByteBuffer.allocateDirect(content.length);
        payload.put(content);
        ActionConfig config = new ActionConfig();
        boolean result = mSession.send(payload, content.length, config);
        config.delete();
        return result;
    }

    /**
     * Sends a page-mode chat message, such as a delivered or displayed report.
     */
    public boolean sendTextMessage(String text, String contentType) {
        addCaps("+g.oma.sip-im");
        addHeader("Content-Type", contentType);
        KinLog.d(TAG, "sendTextMessage to " + getRemotePartyUri());
        return send(text.getBytes(Charset.forName("UTF-8")));
    }

    /**
     * Sends one SMS (or one chunk of a long one) over IP: an SMS-SUBMIT for this session's number
     * wrapped in an RP-DATA and sent to the SMSC. The encoder chooses the alphabet from the text,
     * so the UCS-2 flag of the caller is only logged. A retry keeps the message reference the SMS
     * was first sent with; a new SMS takes the next one.
     */
    public boolean SendBinaryMessage(String text, String smscUri, int messageId, boolean isUcs2, boolean retry) {
        String destination = NgnMsrpUtil.getNumberFromUri(getRemotePartyUri());
        String smscNumber = NgnUriUtils.getValidPhoneNumber(smscUri);
        if (smscNumber == null) {
            KinLog.e(TAG, "Invalid SMSC " + smscUri);
            return false;
        }
        int mr = -1;
        if (retry) {
            synchronized (mWiFiMsdIdMrmap) {
                for (Map.Entry<Integer, Integer> entry : mWiFiMsdIdMrmap.entrySet()) {
                    if (entry.getValue() == messageId) {
                        mr = entry.getKey();
                    }
                }
            }
        }
        if (mr < 0) {
            mr = (SMS_MR + 1) & 0xFF;
        }
        KinLog.i(TAG, "SendBinaryMessage id=" + messageId + " mr=" + mr + " to " + destination + " ucs2=" + isUcs2 + " retry=" + retry);
        RPMessage rpData = SMSEncoder.encodeSubmit(mr, smscNumber, destination, text);
        if (rpData == null) {
            KinLog.e(TAG, "Failed to encode the SMS");
            return false;
        }
        int length = (int) rpData.getPayloadLength();
        ByteBuffer buffer = ByteBuffer.allocateDirect(length);
        length = (int) rpData.getPayload(buffer, buffer.capacity());
        rpData.delete();
        byte[] content = new byte[length];
        buffer.rewind();
        buffer.get(content);

        setToUri(smscUri);
        addCaps("+g.3gpp.smsip");
        addHeader("Content-Type", "application/vnd.3gpp.sms");
        addHeader("Transfer-Encoding", "binary");
        if (NgnSipService.gPscfHost != null) {
            addHeader("Route", NgnSipService.gPscfHost + ";" + (NgnSipService.gServiceRoute != null ? NgnSipService.gServiceRoute : "lr"));
        }
        SMS_MR = mr;
        synchronized (mWiFiMsdIdMrmap) {
            mWiFiMsdIdMrmap.put(mr, messageId);
        }
        synchronized (mWiFiNumMrmap) {
            mWiFiNumMrmap.put(mr, destination);
        }
        synchronized (mSMSSentUri) {
            mSMSSentUri.add(messageId);
        }
        return send(content);
    }
}

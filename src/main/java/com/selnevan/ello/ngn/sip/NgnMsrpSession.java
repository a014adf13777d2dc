/*
 * Keeps a registry of RCS chat sessions over MSRP, 1-1 and group, and moves chat content between
 * the app's message store and the MSRP connection. Outgoing text is sent at once when both the
 * MSRP link and the dialog are up; otherwise the first 1-1 text rides in the INVITE and later
 * messages wait in per-session queues. When the dialog reports CONNECTED, the queues are handed to
 * the message thread, which drains them through the same send methods. Incoming MSRP requests
 * reach MsrpEventHandler and are sorted into is-composing broadcasts, delivered/displayed status
 * updates, or stored chats and long chats. Static maps keyed by session id hold each group
 * session's group id and members until releaseSession drops them.
 */
package com.selnevan.ello.ngn.sip;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;

import com.selnevan.ello.activation.dto.KinLog;
import com.selnevan.ello.ngn.NgnApplication;
import com.selnevan.ello.ngn.NgnEngine;
import com.selnevan.ello.ngn.media.NgnMediaType;
import com.selnevan.ello.ngn.model.NgnEventChat;
import com.selnevan.ello.ngn.model.NgnEventLongChat;
import com.selnevan.ello.ngn.model.NgnGroupInfo;
import com.selnevan.ello.ngn.model.NgnGroupPendingLongMessage;
import com.selnevan.ello.ngn.model.NgnGroupPendingMessage;
import com.selnevan.ello.ngn.model.NgnPendingLongMessage;
import com.selnevan.ello.ngn.model.NgnPendingMessage;
import com.selnevan.ello.ngn.model.NgnPendingSipMessages;
import com.selnevan.ello.ngn.model.NgnPhoneNumber;
import com.selnevan.ello.ngn.services.INgnCacheService;
import com.selnevan.ello.ngn.services.INgnDatabaseService;
import com.selnevan.ello.ngn.utils.NgnMsrpUtil;
import com.selnevan.ello.ngn.utils.NgnObservableHashMap;
import com.selnevan.ello.ngn.utils.NgnPendingSipUtils;
import com.selnevan.ello.ngn.utils.NgnUriUtils;
import com.selnevan.ello.provider.ProviderUtil;
import com.selnevan.ello.ui.util.RCSMessageHandler;

import org.doubango.tinyWRAP.ActionConfig;
import org.doubango.tinyWRAP.MsrpCallback;
import org.doubango.tinyWRAP.MsrpEvent;
import org.doubango.tinyWRAP.MsrpMessage;
import org.doubango.tinyWRAP.MsrpSession;
import org.doubango.tinyWRAP.SipMessage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TreeMap;

/**
 * An RCS chat (1-1 or group) over MSRP. Messages sent before the MSRP connection is up are kept
 * in the pending queues and sent once it is; the first 1-1 message travels in the INVITE itself.
 * Incoming MSRP content is stored as chats, long chats or delivery/display reports.
 */
public class NgnMsrpSession extends NgnInviteSession {
    private static final String TAG = "SmartChat:NgnMsrpSession";
    private static final Charset UTF_8 = Charset.forName("UTF-8");
    /**
     * One byte maps to one char in this charset, so any body decodes without loss, and string
     * indexes equal byte offsets.
     */
    private static final Charset ISO_8859_1 = Charset.forName("ISO-8859-1");
    private static final String CHAT_FEATURE = "+g.oma.sip-im";
    /**
     * The same quoted value goes into both the contact caps and the Accept-Contact header, so the
     * two always name the same group chat service.
     */
    private static final String GROUP_CHAT_IARI = "\"urn%3Aurn-7%3A3gpp-application.ims.iari.rcs.fullsfgroupchat\"";

    /**
     * Tracks only the MSRP link, apart from the dialog's own connection state; canSend needs both
     * to be up.
     */
    public enum MSRPConnectionState {
        CONNECTING,
        CONNECTED,
        FAILED
    }

    /** Retry count of a message not resent yet. */
    public static final int DEFAULT_MSG_RETRY_CNT = 0;
    /** Highest retry count with which an unsent chat is still resent. */
    public static final int MAX_CHAT_RETRY_CNT = 3;

    /**
     * Guards sSequence as well as the map itself; iteration goes through snapshot() so no caller
     * holds this lock while working on sessions.
     */
    private static final NgnObservableHashMap<Long, NgnMsrpSession> sSessions = new NgnObservableHashMap<Long, NgnMsrpSession>(true);
    /**
     * Increases by one for each session built; getLastGroupSession uses it to tell which session
     * is newest.
     */
    private static long sSequence;

    /** Delivered/displayed reports owed or sent, with the number they go to. */
    public static final Map<NgnPendingSipMessages, String> pendingSipMessages = new LinkedHashMap<NgnPendingSipMessages, String>();
    /** Report message ids by the id of the chat they report on. */
    public static final Map<String, String> sChatDeliveryNotification = Collections.synchronizedMap(new HashMap<String, String>());
    /**
     * Same id-to-report mapping as sChatDeliveryNotification, here for displayed reports; the two
     * long-chat maps below do the same for long chats.
     */
    public static final Map<String, String> sChatDisplayNotification = Collections.synchronizedMap(new HashMap<String, String>());
    public static final Map<String, String> sLongChatDeliveryNotification = Collections.synchronizedMap(new HashMap<String, String>());
    public static final Map<String, String> sLongChatDisplayNotification = Collections.synchronizedMap(new HashMap<String, String>());
    /** Id of the chat carried in the INVITE, by the remote number, until the INVITE is answered. */
    public static final Map<String, String> sFirstMessageId = Collections.synchronizedMap(new HashMap<String, String>());
    /** Group id of each group session, by session id. */
    public static final Map<Long, Integer> sGroupSessionsUser = new HashMap<Long, Integer>();
    /** Members of each group session, by session id. */
    public static final Map<Long, LinkedHashSet<NgnPhoneNumber>> sGroupSessionsMemberList = new HashMap<Long, LinkedHashSet<NgnPhoneNumber>>();
    /** Is-composing refresh timers of the group screens, by group id. */
    public static final Map<Integer, Timer> sGroupComposeTimer = new HashMap<Integer, Timer>();

    /**
     * Null until accept() or the first INVITE sets it to CONNECTING, and FAILED after a failed
     * INVITE or an MSRP disconnect.
     */
    public MSRPConnectionState msrpState;
    /** Ids and timestamps of the messages handed to this session and not yet sent. */
    public HashMap<String, Long> sendingMessagesList;
    /**
     * May be null; chatSent and markAllSendingMessagesAsFailed check before using it, and lock on
     * the map itself.
     */
    public HashMap<String, Long> sendingLongMessagesList;
    /**
     * These four queues are locked on the list object itself; drain() copies and clears them under
     * that lock.
     */
    public final List<NgnPendingMessage> mPendingMessages = new ArrayList<NgnPendingMessage>();
    public final List<NgnPendingLongMessage> mPendingLongMessages = new ArrayList<NgnPendingLongMessage>();
    public final List<NgnGroupPendingMessage> mGroupPendingMessages = new ArrayList<NgnGroupPendingMessage>();
    public final List<NgnGroupPendingLongMessage> mGroupPendingLongMessages = new ArrayList<NgnGroupPendingLongMessage>();
    /** Direction attribute of the MSRP media: "sendrecv", "sendonly" or "recvonly". */
    public String mAttribute = "sendrecv";

    /**
     * Final, so the callback set in the constructor stays bound to this one native session for the
     * session's life.
     */
    private final MsrpSession mSession;
    private final MsrpEventHandler mCallback = new MsrpEventHandler();
    private final long mSequenceNo;
    private String mToNumber;

    /**
     * An incoming session comes with the stack's session object; an outgoing one (null) gets a
     * new one.
     */
    private NgnMsrpSession(NgnSipStack sipStack, MsrpSession incoming, NgnMediaType mediaType, InviteState state, String remoteUri) {
        super(sipStack);
        // An outgoing session builds its own MsrpSession on the same stack; an incoming one reuses
        // the object the stack created for the INVITE.
        mSession = (incoming != null) ? incoming : new MsrpSession(sipStack);
        mSession.setCallback(mCallback);
        mMediaType = mediaType;
        setState(state);
        setRemotePartyUri(remoteUri);
        setSigCompId(mSipStack.getSigCompId());
        synchronized (sSessions) {
            // Taken under the registry lock so two sessions built on different threads never get
            // the same number.
            mSequenceNo = sSequence++;
        }
    }

    @Override
    protected MsrpSession getSession() {
        return mSession;
    }

    /* ===== registry ===== */

    private static void addSession(NgnMsrpSession session) {
        synchronized (sSessions) {
            sSessions.put(session.getId(), session);
        }
    }

    /**
     * Copied under the lock so callers can loop over sessions, and even call releaseSession,
     * without holding sSessions.
     */
    private static ArrayList<NgnMsrpSession> snapshot() {
        synchronized (sSessions) {
            return new ArrayList<NgnMsrpSession>(sSessions.values());
        }
    }

    public static NgnMsrpSession getSession(long id) {
        synchronized (sSessions) {
            return sSessions.get(id);
        }
    }

    /**
     * A 1-1 chat session to the number of the given URI, or null when none is open.
     */
    public static NgnMsrpSession hasSendRecvSession(String remoteUri) {
        String number = NgnMsrpUtil.getNumberFromUri(remoteUri);
        for (NgnMsrpSession session : snapshot()) {
            // Group sessions (positive group id) and one-way sessions (sendonly or recvonly) are
            // skipped, so only a two-way 1-1 chat can be reused. The numbers are compared, not the
            // URIs, so "sip:+123@a" and "tel:+123" match when both yield the same number.
            if (session.mGroupId <= 0 && "sendrecv".equals(session.mAttribute) && session.getRemotePartyUri() != null
                    && NgnMsrpUtil.getNumberFromUri(session.getRemotePartyUri()).equals(number)) {
                return session;
            }
        }
        return null;
    }

    /**
     * The newest session of the group, or null.
     */
    public static NgnMsrpSession getLastGroupSession(int groupId) {
        NgnMsrpSession last = null;
        for (NgnMsrpSession session : snapshot()) {
            // Example: two sessions of group 9 with sequence numbers 3 and 7; the one built later
            // (7) is returned.
            if (session.mGroupId == groupId && (last == null || session.mSequenceNo > last.mSequenceNo)) {
                last = session;
            }
        }
        return last;
    }

    public static boolean isGroupSession(long id) {
        synchronized (sGroupSessionsUser) {
            return sGroupSessionsUser.containsKey(id);
        }
    }

    public static void releaseSession(NgnMsrpSession session) {
        if (session == null) {
            return;
        }
        // The id is read once and used to clear all three registries before decRef releases this
        // object's reference.
        long id = session.getId();
        synchronized (sSessions) {
            sSessions.remove(id);
        }
        synchronized (sGroupSessionsUser) {
            sGroupSessionsUser.remove(id);
        }
        synchronized (sGroupSessionsMemberList) {
            sGroupSessionsMemberList.remove(id);
        }
        session.decRef();
    }

    /**
     * Works on a snapshot, so sessions removed while looping do not disturb the iteration.
     */
    public static void releaseAllSession() {
        for (NgnMsrpSession session : snapshot()) {
            releaseSession(session);
        }
    }

    /**
     * An outgoing chat to remoteUri; the INVITE leaves with the first message. A group chat
     * session asks for the group chat service.
     */
    public static NgnMsrpSession createOutgoingSession(NgnSipStack sipStack, NgnMediaType mediaType, String remoteUri, boolean isGroupChat) {
        // State NONE is what makes the first sendMessage carry its text in the INVITE instead of
        // queuing it.
        NgnMsrpSession session = new NgnMsrpSession(sipStack, null, mediaType, InviteState.NONE, remoteUri);
        session.addChatCaps(isGroupChat);
        addSession(session);
        KinLog.i(TAG, "createOutgoingSession id=" + session.getId() + " to " + remoteUri);
        return session;
    }

    /**
     * An outgoing group chat: to the group's conference when it has one, else to the conference
     * factory, which gets the member list with the INVITE.
     */
    public static NgnMsrpSession createOutgoingGroupSession(NgnSipStack sipStack, NgnMediaType mediaType, int groupId,
            LinkedHashSet<NgnPhoneNumber> memberList) {
        // The stored conference URI of the group is used when present; an empty string counts as
        // absent.
        NgnGroupInfo groupInfo = ProviderUtil.getGroupInfoFromDB(NgnApplication.getContext(), groupId);
        String conferenceUri = (groupInfo != null) ? groupInfo.conferenceId : null;
        if (conferenceUri == null || conferenceUri.isEmpty()) {
            // Falls back to the configured conference factory when the group has no conference
            // yet.
            conferenceUri = NgnEngine.getInstance().getConfigurationService().getString(
                    "RCS_CONF_FACT.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", "sip:Conference-Factory@conference.example");
        }
        // The session is already registered here, before its group id and members are stored, so a
        // lookup in between can see a group session with no group id.
        NgnMsrpSession session = createOutgoingSession(sipStack, mediaType, conferenceUri, true);
        session.mGroupId = groupId;
        long id = session.getId();
        synchronized (sGroupSessionsUser) {
            sGroupSessionsUser.put(id, groupId);
        }
        synchronized (sGroupSessionsMemberList) {
            sGroupSessionsMemberList.put(id, memberList);
        }
        return session;
    }

    /**
     * Wraps an incoming chat INVITE. A member list makes it a group chat, which is matched to the
     * stored group with the same members, or stored as a new unnamed group. Returns null when the
     * INVITE names no sender.
     */
    public static NgnMsrpSession takeIncomingSession(NgnSipStack sipStack, MsrpSession msrpSession, SipMessage sipMessage,
            LinkedHashSet<NgnPhoneNumber> phoneNumbers) {
        // The From header gives the remote party; for a group INVITE it is used as the conference
        // URI of a newly created group.
        String from = NgnAVSession.uriOfHeader(sipMessage.getSipHeaderValue("f"));
        if (from == null) {
            KinLog.e(TAG, "takeIncomingSession: no From");
            return null;
        }
        NgnMsrpSession session = new NgnMsrpSession(sipStack, msrpSession, NgnMediaType.Chat, InviteState.INCOMING, from);
        byte[] content = sipMessage.getSipContent();
        if (content != null) {
            String body = new String(content, ISO_8859_1);
            // Direction comes from a plain text search of the SDP body; when neither attribute
            // appears the default "sendrecv" stays.
            if (body.contains("a=sendonly")) {
                session.mAttribute = "sendonly";
            } else if (body.contains("a=recvonly")) {
                session.mAttribute = "recvonly";
            }
        }
        // A non-null member list alone marks the INVITE as a group chat; an empty list still takes
        // this path.
        if (phoneNumbers != null) {
            session.mGroupId = groupIdOf(phoneNumbers, from);
            synchronized (sGroupSessionsUser) {
                sGroupSessionsUser.put(session.getId(), session.mGroupId);
            }
            synchronized (sGroupSessionsMemberList) {
                sGroupSessionsMemberList.put(session.getId(), phoneNumbers);
            }
        }
        addSession(session);
        KinLog.i(TAG, "takeIncomingSession id=" + session.getId() + " from " + from + " group " + session.mGroupId);
        return session;
    }

    private static int groupIdOf(LinkedHashSet<NgnPhoneNumber> members, String conferenceUri) {
        INgnCacheService cacheService = NgnEngine.getInstance().getCacheService();
        // Any positive id means a stored group already has exactly these members, and it is
        // reused.
        int groupId = cacheService.getGroupIdWithSameMembers(members);
        if (groupId > 0) {
            return groupId;
        }
        NgnGroupInfo groupInfo = new NgnGroupInfo();
        TreeMap<NgnPhoneNumber, Integer> memberMap = new TreeMap<NgnPhoneNumber, Integer>();
        for (NgnPhoneNumber member : members) {
            // Each member is stored with the value 1; the TreeMap keeps members in
            // NgnPhoneNumber's order.
            memberMap.put(member, 1);
        }
        groupInfo.memberInfoMap = memberMap;
        groupInfo.groupName = "";
        groupInfo.isUnNamed = true;
        groupInfo.conferenceId = conferenceUri;
        // The id returned by the database is written back into groupInfo so the cache entry
        // carries the same id.
        groupId = NgnEngine.getInstance().getDatabaseService().createGroup(groupInfo);
        groupInfo.groupId = groupId;
        cacheService.updateCacheOnCreateGroup(groupInfo);
        return groupId;
    }

    /* ===== session ===== */

    private void addChatCaps(boolean isGroupChat) {
        addCaps(CHAT_FEATURE);
        if (isGroupChat) {
            addCaps("+g.3gpp.iari-ref", GROUP_CHAT_IARI);
            // Accept-Contact with a leading "*" asks the network to route only to devices with
            // these features.
            addHeader("Accept-Contact", "*;" + CHAT_FEATURE + ";+g.3gpp.iari-ref=" + GROUP_CHAT_IARI);
        } else {
            addHeader("Accept-Contact", "*;" + CHAT_FEATURE);
        }
    }

    /**
     * The remote party of the chat (the sender of an incoming one).
     */
    public String getToUri() {
        return getRemotePartyUri();
    }

    /**
     * The number as the user entered it; chats received in this session are stored under it.
     */
    public void setToNumber(String number) {
        mToNumber = number;
    }

    public boolean accept() {
        // Marked CONNECTING at once so the state is set before the MSRP link comes up; only a
        // dialog CONNECTED event moves it on.
        msrpState = MSRPConnectionState.CONNECTING;
        return mSession.accept();
    }

    public boolean hangUp() {
        return mSession.hangup();
    }

    /**
     * The MSRP connection comes up with the dialog; the queued messages are then sent.
     */
    @Override
    public void setConnectionState(ConnectionState state) {
        super.setConnectionState(state);
        // Only CONNECTED triggers sending; other states leave msrpState and the queues untouched.
        if (state == ConnectionState.CONNECTED) {
            msrpState = MSRPConnectionState.CONNECTED;
            postPendingMessages();
        }
    }

    /**
     * Sends the INVITE, with an optional body, and marks the MSRP connection as being set up.
     */
    private boolean invite(byte[] body, String bodyType) {
        // State is set before the request leaves, so a second send while the INVITE is out queues
        // instead of inviting again.
        setState(InviteState.INPROGRESS);
        msrpState = MSRPConnectionState.CONNECTING;
        ActionConfig config = new ActionConfig();
        if (body != null) {
            ByteBuffer payload = ByteBuffer.allocateDirect(body.length);
            payload.put(body);
            config.addHeader("Content-Type", bodyType);
            // The body goes in as an SIP payload of the INVITE; with a null body only the headers
            // are sent.
            config.addPayload(payload, body.length);
        }
        boolean result = mSession.callMsrp(getRemotePartyUri(), config);
        // The native config object is freed here whether or not the call succeeded.
        config.delete();
        if (!result) {
            KinLog.e(TAG, "Failed to send INVITE to " + getRemotePartyUri());
            // A failed INVITE leaves the session TERMINATED and the link FAILED, so later sends
            // queue but no new INVITE is sent from these methods.
            setState(InviteState.TERMINATED);
            msrpState = MSRPConnectionState.FAILED;
        }
        return result;
    }

    private boolean inviteGroup(HashSet<String> memberUris) {
        // The member list travels as an XML resource list in the INVITE body, which the conference
        // server fans out to the members.
        addHeader("Require", "recipient-list-invite");
        return invite(NgnMsrpUtil.formResourceXml(memberUris).getBytes(UTF_8), "application/resource-lists+xml");
    }

    private boolean canSend() {
        // Both checks are needed: msrpState alone may say CONNECTED after the dialog dropped, and
        // the dialog may be up before MSRP is.
        return msrpState == MSRPConnectionState.CONNECTED && isConnected();
    }

    private boolean sendOverMsrp(byte[] content) {
        ByteBuffer payload = ByteBuffer.allocateDirect(content.length);
        payload.put(content);
        return mSession.sendMessage(payload, content.length);
    }

    /**
     * Called only after a send succeeded: drops the id from the in-flight list and stores status 1
     * with the retry count reset.
     */
    private void chatSent(String messageId, boolean isLongChat) {
        HashMap<String, Long> sending = isLongChat ? sendingLongMessagesList : sendingMessagesList;
        if (sending != null) {
            synchronized (sending) {
                sending.remove(messageId);
            }
        }
        INgnDatabaseService db = NgnEngine.getInstance().getDatabaseService();
        if (isLongChat) {
            db.updateLongChatMessageStatus(messageId, 1, DEFAULT_MSG_RETRY_CNT);
        } else {
            db.updateChatMessageStatus(messageId, 1, DEFAULT_MSG_RETRY_CNT);
        }
    }

    private String remoteNumber() {
        return NgnMsrpUtil.getNumberFromUri(getRemotePartyUri());
    }

    public boolean sendMessage(String data, String messageId, long timeStamp) {
        return sendMessage(data, "message/cpim", "text/plain", messageId, timeStamp);
    }

    public boolean sendMessage(String message, String contentType, String wContentType, String messageId, long timeStamp) {
        if (canSend()) {
            boolean result = sendOverMsrp(message.getBytes(UTF_8));
            if (result) {
                // The status update runs only when the native send accepted the bytes; on failure
                // the message keeps its stored status.
                chatSent(messageId, false);
            }
            return result;
        }
        // First message of an outgoing 1-1 chat: its id is recorded by remote number so the
        // INVITE's answer can be tied back to it.
        if (getState() == InviteState.NONE) {
            sFirstMessageId.put(remoteNumber(), messageId);
            return invite(message.getBytes(UTF_8), contentType);
        }
        // INVITE already sent but the link is not up yet: the text waits and the call reports
        // success.
        synchronized (mPendingMessages) {
            mPendingMessages.add(new NgnPendingMessage(message, contentType, wContentType, messageId, timeStamp));
        }
        return true;
    }

    public boolean sendLongMessage(byte[] message, String contentType, String wContentType, String messageId, long timeStamp) {
        if (canSend()) {
            boolean result = sendOverMsrp(message);
            if (result) {
                chatSent(messageId, true);
            }
            return result;
        }
        // Unlike text, a long message never rides in the INVITE; it is queued first, then a
        // body-less INVITE is sent if none has been yet.
        synchronized (mPendingLongMessages) {
            mPendingLongMessages.add(new NgnPendingLongMessage(message, contentType, wContentType, messageId, timeStamp));
        }
        return getState() != InviteState.NONE || invite(null, null);
    }

    public boolean sendGroupMessage(String data, String messageId, HashSet<String> memList, long timeStamp) {
        return sendGroupMessage(data, "message/cpim", "text/plain", messageId, memList, timeStamp);
    }

    public boolean sendGroupMessage(String message, String contentType, String wContentType, String messageId,
            HashSet<String> memList, long timeStamp) {
        if (canSend()) {
            boolean result = sendOverMsrp(message.getBytes(UTF_8));
            if (result) {
                chatSent(messageId, false);
            }
            return result;
        }
        synchronized (mGroupPendingMessages) {
            mGroupPendingMessages.add(new NgnGroupPendingMessage(message, messageId, memList, contentType, wContentType, timeStamp));
        }
        // Returns true without inviting when an INVITE is already out; the message then waits for
        // CONNECTED.
        return getState() != InviteState.NONE || inviteGroup(memList);
    }

    public boolean sendLongGroupMessage(byte[] message, String contentType, String wContentType, String messageId,
            HashSet<String> memList, long timeStamp) {
        if (canSend()) {
            boolean result = sendOverMsrp(message);
            if (result) {
                chatSent(messageId, true);
            }
            return result;
        }
        synchronized (mGroupPendingLongMessages) {
            mGroupPendingLongMessages.add(new NgnGroupPendingLongMessage(message, contentType, wContentType, messageId, memList, timeStamp));
        }
        return getState() != InviteState.NONE || inviteGroup(memList);
    }

    /**
     * Copies and clears in one locked step, so a message re-queued while the copy is being sent
     * lands in the emptied list and is not looped over again.
     */
    private static <T> ArrayList<T> drain(List<T> queue) {
        synchronized (queue) {
            ArrayList<T> copy = new ArrayList<T>(queue);
            queue.clear();
            return copy;
        }
    }

    public void sendPendingMessages() {
        // Each entry goes back through the normal send path: sent if the link is up, queued again
        // otherwise, so none is dropped.
        for (NgnPendingMessage pending : drain(mPendingMessages)) {
            sendMessage(pending.getMessage(), pending.getContentType(), pending.getWContentType(), pending.getMessageId(),
                    pending.getTimeStamp());
        }
        for (NgnPendingLongMessage pending : drain(mPendingLongMessages)) {
            sendLongMessage(pending.getMessage(), pending.getContentType(), pending.getWContentType(), pending.getMessageId(),
                    pending.getTimeStamp());
        }
    }

    /**
     * Group texts are drained separately from group long messages; each queue has its own entry
     * point for the message thread.
     */
    public void sendGroupPendingMessages() {
        for (NgnGroupPendingMessage pending : drain(mGroupPendingMessages)) {
            sendGroupMessage(pending.getmMessage(), pending.getmContentType(), pending.getmWContentType(), pending.getmMessageId(),
                    pending.getmMemList(), pending.getTimeStamp());
        }
    }

    public void sendGroupLongPendingMessages() {
        for (NgnGroupPendingLongMessage pending : drain(mGroupPendingLongMessages)) {
            sendLongGroupMessage(pending.getmMessage(), pending.getmContentType(), pending.getmWContentType(),
                    pending.getmMessageId(), pending.getmMemList(), pending.getmTimeStamp());
        }
    }

    /**
     * Has the message thread send every queue of this session, oldest first.
     */
    private void postPendingMessages() {
        // With no message thread handler the queues are left as they are and nothing is sent.
        RCSMessageHandler.SendMessageHandler handler = NgnEngine.getInstance().getMessageHandler().getHandler();
        if (handler == null) {
            return;
        }
        Message message = handler.obtainMessage(RCSMessageHandler.SEND_PENDING_MESSAGES);
        Bundle data = new Bundle();
        // Only the session id travels with the request; the queues stay in this object.
        data.putLong("sessionId", getId());
        message.setData(data);
        handler.sendMessage(message);
    }

    /**
     * The session can no longer send: every queued message is marked failed.
     */
    public void markAllPendingMessagesAsFailed() {
        INgnDatabaseService db = NgnEngine.getInstance().getDatabaseService();
        for (NgnPendingMessage pending : drain(mPendingMessages)) {
            // Each queued entry gets status 3 with retry count 1; the queues end up empty.
            db.updateChatMessageStatus(pending.getMessageId(), 3, 1);
        }
        for (NgnPendingLongMessage pending : drain(mPendingLongMessages)) {
            db.updateLongChatMessageStatus(pending.getMessageId(), 3, 1);
        }
        for (NgnGroupPendingMessage pending : drain(mGroupPendingMessages)) {
            db.updateChatMessageStatus(pending.getmMessageId(), 3, 1);
        }
        for (NgnGroupPendingLongMessage pending : drain(mGroupPendingLongMessages)) {
            db.updateLongChatMessageStatus(pending.getmMessageId(), 3, 1);
        }
    }

    /**
     * In-flight ids are failed the same way; each list is read and cleared under its own lock so
     * no id is added between the two steps.
     */
    public void markAllSendingMessagesAsFailed() {
        INgnDatabaseService db = NgnEngine.getInstance().getDatabaseService();
        if (sendingMessagesList != null) {
            synchronized (sendingMessagesList) {
                for (String messageId : sendingMessagesList.keySet()) {
                    db.updateChatMessageStatus(messageId, 3, 1);
                }
                sendingMessagesList.clear();
            }
        }
        if (sendingLongMessagesList != null) {
            synchronized (sendingLongMessagesList) {
                for (String messageId : sendingLongMessagesList.keySet()) {
                    db.updateLongChatMessageStatus(messageId, 3, 1);
                }
                sendingLongMessagesList.clear();
            }
        }
    }

    /* ===== incoming MSRP content ===== */

    private void onIncomingContent(byte[] content) {
        String message = new String(content, UTF_8);
        // The whole MSRP body is decoded as UTF-8 and classified by NgnMsrpUtil before anything is
        // stored.
        switch (NgnMsrpUtil.getMessageType(message)) {
            case NgnMsrpUtil.MESSAGE_TYPE_COMPOSING: {
                Intent intent = new Intent("com.selnevan.ello.INTENT_RECEIVED_IS_COMPOSING");
                intent.putExtra("number", remoteNumber());
                // Limited to this app's package, so only its own receivers get the is-composing
                // event.
                intent.setPackage(getContext().getPackageName());
                getContext().sendBroadcast(intent);
                break;
            }
            case NgnMsrpUtil.MESSAGE_TYPE_NOTIFICATION_DELIVERED:
            case NgnMsrpUtil.MESSAGE_TYPE_NOTIFICATION_DISPLAYED: {
                String messageId = NgnMsrpUtil.getNotimessageid(message);
                // A delivered report sets status 4 and a displayed report status 5.
                int status = NgnMsrpUtil.getMessageType(message) == NgnMsrpUtil.MESSAGE_TYPE_NOTIFICATION_DELIVERED ? 4 : 5;
                INgnDatabaseService db = NgnEngine.getInstance().getDatabaseService();
                // In a group, a delivered report also records which member delivered, taken from
                // the report's From.
                if (mGroupId > 0 && status == 4) {
                    db.updateGroupMessageDeliveryStatus(messageId, NgnMsrpUtil.getFromUri(message));
                }
                // The report does not tell whether it is about a chat or a long chat, so both
                // tables are updated with the same id.
                db.updateChatMessageStatus(messageId, status, DEFAULT_MSG_RETRY_CNT);
                db.updateLongChatMessageStatus(messageId, status, DEFAULT_MSG_RETRY_CNT);
                break;
            }
            default:
                // Anything that is neither is-composing nor a report is handled as a chat.
                storeIncomingChat(message, content);
                break;
        }
    }

    /**
     * Stores a received chat: plain text as a chat, anything else as a long chat whose content is
     * written to a file. Answers with a delivered report when the sender asked for one.
     */
    private void storeIncomingChat(String message, byte[] content) {
        String messageId = NgnMsrpUtil.getIMDNmessageid(message);
        String senderUri;
        String number;
        // In a group the sender is the CPIM From of the message, since the session's remote party
        // is the conference; in 1-1 it is the session's remote party.
        if (mGroupId > 0) {
            number = NgnMsrpUtil.getFromUri(message);
            senderUri = (number != null) ? NgnUriUtils.makeValidSipUri(number) : null;
        } else {
            senderUri = getRemotePartyUri();
            // A number set with setToNumber wins, so received chats are stored under the same
            // number as the outgoing thread.
            number = mToNumber != null ? mToNumber : remoteNumber();
        }
        if (messageId == null || number == null) {
            KinLog.e(TAG, "Incoming chat without message id or sender");
            return;
        }
        // The same message id from the same number is stored once; a resent copy returns here with
        // no report sent.
        if (ProviderUtil.messageIdExistsInChatTable(getContext(), messageId, number)) {
            KinLog.i(TAG, "Chat " + messageId + " already stored");
            return;
        }
        long timestamp = NgnMsrpUtil.getCurrentTimeMillis();
        int deliveryRequired = NgnMsrpUtil.isDeliveryRequired(message) ? 1 : 0;
        int displayedRequired = NgnMsrpUtil.isDisplayedRequired(message) ? 1 : 0;
        String contentType = NgnMsrpUtil.getContenttype(message);
        // A missing content type counts as plain text. Example: "text/plain; charset=utf-8" stays
        // a chat, "image/jpeg" becomes a long chat.
        boolean isLongChat = contentType != null && !contentType.toLowerCase().startsWith("text/plain");
        if (isLongChat) {
            NgnEventLongChat longChat = new NgnEventLongChat();
            longChat.messageId = messageId;
            longChat.contentType = contentType;
            longChat.filePath = writeAttachment(messageId, content);
            // If the file could not be written, nothing is stored and no report is sent.
            if (longChat.filePath == null) {
                return;
            }
            longChat.number = number;
            longChat.chatType = 2;
            longChat.status = 6;
            longChat.timestamp = timestamp;
            longChat.groupId = mGroupId;
            longChat.deliveryRequired = deliveryRequired;
            longChat.displayedRequired = displayedRequired;
            longChat.retryCnt = DEFAULT_MSG_RETRY_CNT;
            NgnEngine.getInstance().getDatabaseService().insertLongChatToDB(longChat);
        } else {
            NgnEventChat chat = new NgnEventChat();
            chat.messageId = messageId;
            chat.chatText = NgnMsrpUtil.getNormalMessage(message);
            // No text could be extracted, so nothing is stored and no report is sent.
            if (chat.chatText == null) {
                return;
            }
            chat.number = number;
            chat.chatType = 2;
            chat.status = 6;
            chat.timestamp = timestamp;
            chat.groupId = mGroupId;
            chat.deliveryRequired = deliveryRequired;
            chat.displayedRequired = displayedRequired;
            chat.retryCnt = DEFAULT_MSG_RETRY_CNT;
            NgnEngine.getInstance().getDatabaseService().insertChatToDB(chat);
        }
        // Restricted to this package; sent after either insert so open screens reload.
        Intent update = new Intent("com.selnevan.ello.ACTION_MESSAGING_EVENT_UPDATE");
        update.setPackage(getContext().getPackageName());
        getContext().sendBroadcast(update);

        if (deliveryRequired == 1 && senderUri != null) {
            String senderNumber = NgnMsrpUtil.getNumberFromUri(senderUri);
            // When NgnPendingSipUtils already holds pending messages for this sender, the
            // delivered report is added to its cache behind them instead of being sent now.
            if (NgnPendingSipUtils.checkForPendingMessages(senderNumber)) {
                NgnPendingSipUtils.addEntryToCache(messageId, senderNumber, NgnPendingSipUtils.DELIVERED_MESSAGE_TOBE_SENT,
                        NgnPendingSipUtils.DISPLAYED_NEED_NOT_SEND, NgnPendingSipUtils.SIP_MSG_TOBE_SENT, mGroupId,
                        !isLongChat, isLongChat, false, false);
            } else {
                NgnPendingSipUtils.sendSipMessage(senderUri, mGroupId, NgnPendingSipUtils.DELIVERED_MESSAGE_TOBE_SENT,
                        NgnPendingSipUtils.DISPLAYED_NEED_NOT_SEND, messageId, !isLongChat, isLongChat, false, false);
            }
        }
    }

    /**
     * Writes the body that follows the inner headers of the CPIM content to a file named after
     * the message id (kept to letters, digits, '-' and '_', as the id comes from the sender);
     * returns its path, or null when it cannot be written.
     */
    private String writeAttachment(String messageId, byte[] content) {
        // ISO-8859-1 keeps one char per byte, so the indexes found in this string can be used as
        // offsets into content.
        String raw = new String(content, ISO_8859_1);
        int innerHeaders = raw.indexOf("\r\n\r\n");
        // CPIM has two header blocks: the first blank line ends the CPIM headers, the second ends
        // the inner MIME headers. Example: blank lines at 40 and 100 put the body at 104.
        int bodyStart = innerHeaders < 0 ? -1 : raw.indexOf("\r\n\r\n", innerHeaders + 4);
        if (bodyStart < 0) {
            KinLog.e(TAG, "Long chat " + messageId + " has no body");
            return null;
        }
        bodyStart += 4;
        // Sanitising maps, for example, "a/b..c" to "a_b__c", so the name cannot leave the app's
        // files directory. The same id always maps to the same file, which is overwritten.
        File file = new File(getContext().getFilesDir(), "chat_" + messageId.replaceAll("[^A-Za-z0-9_-]", "_"));
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            // Writes from the body start to the end of content, including any trailing bytes after
            // the body.
            out.write(content, bodyStart, content.length - bodyStart);
            return file.getAbsolutePath();
        } catch (IOException e) {
            KinLog.e(TAG, "Failed to store long chat " + messageId + ": " + e.getMessage());
            return null;
        } finally {
            // Closed in finally so the stream is released on both the success and the failure
            // path.
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    KinLog.e(TAG, "close: " + e.getMessage());
                }
            }
        }
    }

    /**
     * Events of the MSRP connection of this session: chunks received, or the connection lost.
     */
    private class MsrpEventHandler extends MsrpCallback {
        @Override
        public int OnEvent(MsrpEvent e) {
            switch (e.getType()) {
                case tmsrp_event_type_disconnected:
                    KinLog.i(TAG, "MSRP disconnected, session " + getId());
                    // After this, canSend is false, so new messages queue until the dialog reports
                    // CONNECTED again.
                    msrpState = MSRPConnectionState.FAILED;
                    break;
                case tmsrp_event_type_message: {
                    MsrpMessage message = e.getMessage();
                    // Only MSRP requests carry chat content; responses and other events are
                    // ignored.
                    if (message != null && message.isRequest()) {
                        int length = (int) message.getMsrpContentLength();
                        // Empty chunks are skipped, so an empty SEND stores nothing.
                        if (length > 0) {
                            ByteBuffer buffer = ByteBuffer.allocateDirect(length);
                            // Content is copied out of the native buffer into a Java array before
                            // parsing, since the buffer is only used within this call.
                            message.getMsrpContent(buffer, length);
                            byte[] content = new byte[length];
                            buffer.rewind();
                            buffer.get(content);
                            onIncomingContent(content);
                        }
                    }
                    break;
                }
                default:
                    break;
            }
            // The return value is 0 for every event type.
            return 0;
        }
    }
}

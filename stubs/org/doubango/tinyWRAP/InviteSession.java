// Stand-in for the native stack's InviteSession: one INVITE dialog, answered by the network as a far end that accepts.
package org.doubango.tinyWRAP;

public class InviteSession extends SipSession {
    private static final int IDLE = 0, EARLY = 1, CONNECTED = 2, TERMINATED = 3;

    private final MediaSessionMgr mMediaMgr = new MediaSessionMgr();
    private twrap_media_type_t mMedia;
    private SipMessage mInvite;
    private boolean mIncoming;
    private int mState = IDLE;
    private boolean mFocus;

    InviteSession(SipStack stack) {
        super(stack);
        stack.dialog(this, true);
    }

    @Override
    public void delete() {
        stack().dialog(this, false);
        super.delete();
    }

    /**
     * The 200 only goes into the sent list, with no network to carry it, so this raises the far
     * end's ACK itself.
     */
    public boolean accept() {
        if (!mIncoming || mState != EARLY) {
            return false;
        }
        SipMessage ok = answer(mInvite, 200).header("Contact", contact(-1));
        stack().sent(ok);
        mState = CONNECTED;
        stack().raise(new DialogEvent(tinyWRAPConstants.tsip_event_code_dialog_connected, "Dialog connected", this, ok));
        SipMessage ack = SipMessage.request("ACK", fromUri()).header("Call-ID", mCallId).header("CSeq", "1 ACK");
        stack().raise(new InviteEvent(tsip_invite_event_type_t.tsip_i_request, 0, "Incoming ACK", this, ack));
        return true;
    }

    public boolean hangup() {
        return hangup(null);
    }

    public boolean hangup(ActionConfig config) {
        SipMessage last;
        if (mState == CONNECTED) {
            last = answer(request("BYE", toUri(), null, config, null), 200);
            stack().raise(new DialogEvent(tinyWRAPConstants.tsip_event_code_dialog_terminating, "Dialog terminating", this, null));
        } else if (mState == EARLY && mIncoming) {
            last = answer(mInvite, config != null && config.mCode != 0 ? config.mCode : 603);
            stack().sent(last);
        } else if (mState == EARLY) {
            last = answer(request("CANCEL", toUri(), null, config, null), 487);
        } else {
            return false;
        }
        mState = TERMINATED;
        stack().raise(new DialogEvent(tinyWRAPConstants.tsip_event_code_dialog_terminated, "Dialog terminated", this, last));
        return true;
    }

    public MediaSessionMgr getMediaMgr() {
        return mMediaMgr;
    }

    twrap_media_type_t mediaType() {
        return mMedia;
    }

    /** Whether the far end of this dialog is a conference focus. */
    boolean focus() {
        return mFocus;
    }

    boolean connected() {
        return mState == CONNECTED && stack().running();
    }

    void incoming(SipMessage invite, twrap_media_type_t media) {
        mInvite = invite;
        mMedia = media;
        mIncoming = true;
        mState = EARLY;
        mCallId = invite.getSipHeaderValue("Call-ID");
        setToUri(invite.getSipHeaderValue("From"));
    }

    /**
     * The native stack sends the INVITE out and reports the far end's answers as they arrive. Here
     * the 180 and 200 are made up in place, so a dial from an idle session on a running stack
     * always connects.
     */
    boolean dial(String remoteUri, twrap_media_type_t media, ActionConfig config, boolean ringing) {
        if (!stack().running() || mState != IDLE) {
            return false;
        }
        mMedia = media;
        setToUri(remoteUri);
        mInvite = request("INVITE", remoteUri, config != null ? config.mPayload : null, config, null);
        mState = EARLY;
        stack().raise(new DialogEvent(tinyWRAPConstants.tsip_event_code_dialog_connecting, "Dialog connecting", this, null));
        if (ringing) {
            stack().raise(new InviteEvent(tsip_invite_event_type_t.tsip_ao_request, 180, "Ringing", this, answer(mInvite, 180)));
        }
        SipMessage ok = answer(mInvite, 200).header("Contact", stack().contactOf(remoteUri));
        mFocus = ok.getSipHeaderValue("Contact").endsWith(";isfocus");
        stack().raise(new InviteEvent(tsip_invite_event_type_t.tsip_ao_request, 200, "OK", this, ok));
        request("ACK", remoteUri, null, null, null);
        mState = CONNECTED;
        stack().raise(new DialogEvent(tinyWRAPConstants.tsip_event_code_dialog_connected, "Dialog connected", this, ok));
        return true;
    }

    /** A request from the far end in the dialog, answered 200: BYE ends the dialog, any other is an incoming request. */
    boolean fromFarEnd(SipMessage request) {
        if (!connected()) {
            return false;
        }
        stack().sent(answer(request, 200));
        if (request.getRequestType() == tsip_request_type_t.tsip_BYE) {
            mState = TERMINATED;
            stack().raise(new DialogEvent(tinyWRAPConstants.tsip_event_code_dialog_terminated, "Dialog terminated", this, request));
        } else {
            stack().raise(new InviteEvent(tsip_invite_event_type_t.tsip_i_request, 0, "Incoming request", this, request));
        }
        return true;
    }

    /** Sends a request in the dialog; the far end answers it with the given event and code. */
    boolean inDialog(String method, byte[] body, ActionConfig config, tsip_invite_event_type_t answer, int code, String phrase) {
        if (!connected()) {
            return false;
        }
        SipMessage response = answer(request(method, toUri(), body, config, null), code);
        if (answer != null) {
            stack().raise(new InviteEvent(answer, code, phrase, this, response));
        }
        return true;
    }
}

// Stand-in for the native stack's InviteEvent (new call, in-dialog requests, answers, hold/resume).
package org.doubango.tinyWRAP;

public class InviteEvent extends SipEvent {
    private final tsip_invite_event_type_t mType;
    private final InviteSession mIncoming;

    InviteEvent(tsip_invite_event_type_t type, int code, String phrase, InviteSession session, SipMessage message) {
        super(code, phrase, type == tsip_invite_event_type_t.tsip_i_newcall ? null : session, message);
        mType = type;
        mIncoming = type == tsip_invite_event_type_t.tsip_i_newcall ? session : null;
    }

    public tsip_invite_event_type_t getType() {
        return mType;
    }

    public InviteSession getSession() {
        return (InviteSession) getBaseSession();
    }

    public twrap_media_type_t getMediaType() {
        return (mIncoming != null ? mIncoming : getSession()).mediaType();
    }

    public CallSession takeCallSessionOwnership() {
        return mIncoming instanceof CallSession ? (CallSession) mIncoming : null;
    }

    public MsrpSession takeMsrpSessionOwnership() {
        return mIncoming instanceof MsrpSession ? (MsrpSession) mIncoming : null;
    }

    public void incrCallCount() {
        (mIncoming != null ? mIncoming : getSession()).stack().callCount(1);
    }

    public int getErrorVal() {
        return 0;
    }
}

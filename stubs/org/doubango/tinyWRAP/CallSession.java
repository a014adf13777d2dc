// Stand-in for the native stack's CallSession: audio/video/USSD calls whose far end answers.
package org.doubango.tinyWRAP;

import java.nio.ByteBuffer;

public class CallSession extends InviteSession {
    public CallSession(SipStack stack) {
        super(stack);
    }

    public boolean call(String remoteUri, twrap_media_type_t media) {
        return dial(remoteUri, media, null, true);
    }

    public boolean hold() {
        return inDialog("INVITE", null, null, tsip_invite_event_type_t.tsip_m_local_hold_ok, 200, "Local hold OK");
    }

    public boolean resume() {
        return inDialog("INVITE", null, null, tsip_invite_event_type_t.tsip_m_local_resume_ok, 200, "Local resume OK");
    }

    public boolean sendDTMF(int digit) {
        return connected() && digit >= 0 && digit <= 15;
    }

    public boolean sendInfo(ByteBuffer payload, long len, ActionConfig config) {
        return inDialog("INFO", MessagingSession.bytes(payload, len), config, null, 200, "OK");
    }

    /** SUBSCRIBE in the call's dialog, for the package of the Event header the session carries. */
    public boolean sendSubscribe() {
        return inDialog("SUBSCRIBE", null, null, tsip_invite_event_type_t.tsip_ao_request, 200, "OK");
    }

    /** REFER of the far end to referToUri: the network accepts it and reports the transfer done. */
    public boolean transfer(String referToUri) {
        ActionConfig config = new ActionConfig();
        config.addHeader("Refer-To", "<" + referToUri + ">");
        if (!inDialog("REFER", null, config, tsip_invite_event_type_t.tsip_o_ect_accepted, 202, "Accepted")) {
            return false;
        }
        SipMessage notify = SipMessage.request("NOTIFY", fromUri()).header("Event", "refer")
                .header("Content-Type", "message/sipfrag").content("SIP/2.0 200 OK".getBytes());
        stack().raise(new InviteEvent(tsip_invite_event_type_t.tsip_o_ect_notify, 200, "OK", this, notify));
        return true;
    }
}

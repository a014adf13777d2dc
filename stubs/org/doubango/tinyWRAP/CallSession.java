// Stand-in for the native stack's CallSession: audio/video/USSD calls whose far end answers; sent DTMF digits are kept as DTMF records.
package org.doubango.tinyWRAP;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class CallSession extends InviteSession {
    private final List<String> mUsers = new ArrayList<String>();

    public CallSession(SipStack stack) {
        super(stack);
        mUsers.add(stack.impu());
    }

    public boolean call(String remoteUri, twrap_media_type_t media) {
        return dial(remoteUri, media, null, true);
    }

    public boolean call(String remoteUri, twrap_media_type_t media, ActionConfig config) {
        return dial(remoteUri, media, config, true);
    }

    public boolean hold() {
        return inDialog("INVITE", null, null, tsip_invite_event_type_t.tsip_m_local_hold_ok, 200, "Local hold OK");
    }

    public boolean resume() {
        return inDialog("INVITE", null, null, tsip_invite_event_type_t.tsip_m_local_resume_ok, 200, "Local resume OK");
    }

    /** A DTMF digit (0-9, 10 '*', 11 '#', 12-15 A-D) goes to the far end as a telephone event, kept as a DTMF record. */
    public boolean sendDTMF(int digit) {
        if (!connected() || digit < 0 || digit > 15) {
            return false;
        }
        stack().sent(SipMessage.request("DTMF", toUri()).header("To", toUri()).header("From", fromUri())
                .content(String.valueOf("0123456789*#ABCD".charAt(digit)).getBytes()));
        return true;
    }

    public boolean sendInfo(ByteBuffer payload, long len, ActionConfig config) {
        return inDialog("INFO", MessagingSession.bytes(payload, len), config, null, 200, "OK");
    }

    /**
     * SUBSCRIBE in the call's dialog, for the package of the Event header the session carries; a conference focus
     * answers a subscription to its conference with a NOTIFY of the conference's users.
     */
    public boolean sendSubscribe() {
        boolean conference = focus() && "conference".equals(header("Event", null));
        if (!inDialog("SUBSCRIBE", null, null, tsip_invite_event_type_t.tsip_ao_request, 200, "OK")) {
            return false;
        }
        if (conference) {
            String users = "";
            for (String user : mUsers) {
                users += "<user entity=\"" + user + "\" state=\"full\"><endpoint><status>connected</status></endpoint></user>";
            }
            stack().deliverInDialog(getId(), "NOTIFY", "application/conference-info+xml",
                    ("<conference-info state=\"full\"><users>" + users + "</users></conference-info>").getBytes());
        }
        return true;
    }

    /**
     * REFER of the far end to referToUri: the network accepts it and reports the transfer done. Referred to a conference
     * focus, the party joins it and ends the dialog that the Replaces of the Refer-To names (or its dialog with us).
     */
    public boolean transfer(String referToUri) {
        ActionConfig config = new ActionConfig();
        config.addHeader("Refer-To", "<" + referToUri + ">");
        if (!inDialog("REFER", null, config, tsip_invite_event_type_t.tsip_o_ect_accepted, 202, "Accepted")) {
            return false;
        }
        SipMessage notify = SipMessage.request("NOTIFY", fromUri()).header("Event", "refer")
                .header("Content-Type", "message/sipfrag").content("SIP/2.0 200 OK".getBytes());
        stack().raise(new InviteEvent(tsip_invite_event_type_t.tsip_o_ect_notify, 200, "OK", this, notify));
        if (focus()) {
            int replaces = referToUri.indexOf("?Replaces=");
            String party = replaces < 0 ? referToUri : referToUri.substring(0, replaces);
            mUsers.add(party);
            InviteSession replaced = stack().dialogWith(replaces < 0 ? null
                    : referToUri.substring(replaces + 10).split("%3B")[0], party);
            if (replaced != null && replaced != this) {
                stack().deliverInDialog(replaced.getId(), "BYE", null, null);
            }
        }
        return true;
    }
}

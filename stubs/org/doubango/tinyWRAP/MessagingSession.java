// Stand-in for the native stack's MessagingSession: pager-mode MESSAGE; the network answers 200 and acknowledges SMS RP-DATA with an RP-ACK.
package org.doubango.tinyWRAP;

import java.nio.ByteBuffer;

public class MessagingSession extends SipSession {
    private final SipMessage mIncoming;
    private boolean mAnswered;

    public MessagingSession(SipStack stack) {
        super(stack);
        mIncoming = null;
    }

    MessagingSession(SipStack stack, SipMessage incoming) {
        super(stack);
        mIncoming = incoming;
        mCallId = incoming.getSipHeaderValue("Call-ID");
        setToUri(incoming.getSipHeaderValue("From"));
    }

    static byte[] bytes(ByteBuffer payload, long len) {
        byte[] b = new byte[(int) Math.min(len, payload.capacity())];
        for (int i = 0; i < b.length; i++) {
            b[i] = payload.get(i);
        }
        return b;
    }

    public boolean send(ByteBuffer payload, long len) {
        return send(payload, len, null);
    }

    public boolean send(ByteBuffer payload, long len, ActionConfig config) {
        if (!stack().running() || mIncoming != null) {
            return false;
        }
        byte[] body = bytes(payload, len);
        boolean rpData = "application/vnd.3gpp.sms".equalsIgnoreCase(header("Content-Type", config))
                && body.length > 1 && (body[0] & 0x07) == 0;
        // The branch carries the SMS's message reference, or the id of the message an IMDN report is about, which
        // the app reads back from the 200 OK.
        String text = new String(body, java.nio.charset.StandardCharsets.UTF_8);
        String reported = text.contains("<message-id>") ? text.replaceAll("(?s).*<message-id>(.*?)</message-id>.*", "$1") : null;
        SipMessage request = request("MESSAGE", toUri(), body, config, rpData ? "SUB" + (body[1] & 0xFF) : reported);
        // Unlike the native stack, where the 200 OK comes back from the far end, no request leaves
        // the device here: the answer is built locally with code 200 whatever the destination, and
        // its events are raised by this call.
        SipMessage ok = answer(request, 200);
        stack().raise(new MessagingEvent(tsip_message_event_type_t.tsip_ao_message, 200, "OK", this, ok));
        stack().raise(new DialogEvent(tinyWRAPConstants.tsip_event_code_dialog_terminated, "Dialog terminated", this, ok));
        // With the native stack the RP-ACK for an RP-DATA arrives from the network; here it is
        // made locally and handed to the stack as an incoming SMS.
        if (rpData) {
            RPMessage ack = SMSEncoder.encodeACK(body[1] & 0xFF, toUri(), fromUri(), true);
            stack().deliverMessage(toUri(), "application/vnd.3gpp.sms", ack.bytes(),
                    "In-Reply-To: " + request.getSipHeaderValue("Call-ID"));
        }
        return true;
    }

    public boolean accept() {
        return respond(200);
    }

    public boolean reject() {
        return respond(603);
    }

    public boolean reject(ActionConfig config) {
        return respond(config.mCode);
    }

    private boolean respond(int code) {
        if (mIncoming == null || mAnswered) {
            return false;
        }
        mAnswered = true;
        SipMessage response = answer(mIncoming, code);
        stack().sent(response);
        stack().raise(new DialogEvent(tinyWRAPConstants.tsip_event_code_dialog_terminated, "Dialog terminated", this, response));
        return true;
    }
}

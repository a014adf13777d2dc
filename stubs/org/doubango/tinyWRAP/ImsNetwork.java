// Stand-in for the IMS network behind the native stack: delivers incoming requests to a running stack and shows what a stack sent.
package org.doubango.tinyWRAP;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public final class ImsNetwork {
    private static final AtomicInteger sNextMr = new AtomicInteger();

    private ImsNetwork() {
    }

    /**
     * Delivers a MESSAGE (To: the stack's IMPU, From and P-Asserted-Identity: from) and returns the id of its
     * session, or 0 when the stack is not started. Each header is "Name: value" and wins over the defaults.
     */
    public static long deliverMessage(SipStack stack, String from, String contentType, byte[] content, String... headers) {
        return stack.deliverMessage(from, contentType, content, headers);
    }

    /** Delivers an SMS over IP: an RP-DATA carrying an SMS-DELIVER of the text from the originator, sent by the SMSC. */
    public static long deliverSms(SipStack stack, String smscUri, String originator, String text) {
        RPMessage rpData = SMSEncoder.encodeDeliver(sNextMr.getAndIncrement() & 0xFF, smscUri, originator, text);
        return stack.deliverMessage(smscUri, "application/vnd.3gpp.sms", rpData.bytes());
    }

    /** Delivers an INVITE for the given media (audio, USSD, MSRP chat...) and returns the id of its session, or 0. */
    public static long deliverInvite(SipStack stack, String from, twrap_media_type_t media, String contentType, byte[] content,
            String... headers) {
        return stack.deliverInvite(from, media, contentType, content, headers);
    }

    /** Delivers an MSRP SEND with the content to the connected MSRP session of that id; false when there is none. */
    public static boolean deliverMsrp(SipStack stack, long sessionId, byte[] content) {
        return stack.deliverMsrp(sessionId, content);
    }

    /**
     * Sends a request from the far end in the dialog of the call or chat session of that id (INFO or BYE with a body,
     * as a USSD service sends its ussd-data); false when that dialog is not connected. BYE ends the dialog.
     */
    public static boolean deliverInDialog(SipStack stack, long sessionId, String method, String contentType, byte[] content) {
        return stack.deliverInDialog(sessionId, method, contentType, content);
    }

    /** The network's conference factory from now on: an INVITE to this URI is answered by a conference focus. */
    public static void conferenceFactory(SipStack stack, String uri) {
        stack.conferenceFactory(uri);
    }

    /**
     * From now on the network answers each REGISTER whose Contact carries the capability (any REGISTER, when null)
     * with this final status instead of 200 and ends the registration; 0 accepts them again.
     */
    public static void refuseRegistration(SipStack stack, int code, String capability) {
        stack.refuseRegistration(code, capability);
    }

    /** The phone's connection to the network is gone: its registration ends with a transport error; false when none. */
    public static boolean loseConnection(SipStack stack) {
        return stack.loseConnection();
    }

    /** Waits until the app has handled every event that the stack raised so far (its callbacks run on the stack's thread). */
    public static void settle(SipStack stack) {
        stack.settle();
    }

    /** Every request and response the stack sent so far, oldest first (MSRP chunks appear as SEND, a call's DTMF digits as DTMF). */
    public static List<SipMessage> sent(SipStack stack) {
        return stack.sentMessages();
    }
}

// Stand-in for the native stack's SubscriptionSession: the network accepts every SUBSCRIBE with 200.
package org.doubango.tinyWRAP;

public class SubscriptionSession extends SipSession {
    private static final int DEFAULT_EXPIRES = 3600;

    private boolean mSubscribed;

    public SubscriptionSession(SipStack stack) {
        super(stack);
    }

    public boolean subscribe() {
        SipStack stack = stack();
        if (!stack.running()) {
            return false;
        }
        boolean refresh = mSubscribed;
        mSubscribed = true;
        int expires = expires(DEFAULT_EXPIRES);
        SipMessage ok = answer(request("SUBSCRIBE", toUri(), null, null, null), 200)
                .header("Expires", String.valueOf(expires)).header("Contact", "<" + toUri() + ">");
        if (!refresh) {
            stack.raise(new DialogEvent(tinyWRAPConstants.tsip_event_code_dialog_connecting, "Dialog connecting", this, null));
        }
        stack.raise(new SubscriptionEvent(tsip_subscribe_event_type_t.tsip_ao_subscribe, 200, "OK", this, ok));
        if (!refresh) {
            stack.raise(new DialogEvent(tinyWRAPConstants.tsip_event_code_dialog_connected, "Dialog connected", this, ok));
        }
        return true;
    }
}

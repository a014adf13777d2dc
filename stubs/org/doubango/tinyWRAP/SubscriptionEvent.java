// Stand-in for the native stack's SubscriptionEvent (answer to SUBSCRIBE, incoming NOTIFY).
package org.doubango.tinyWRAP;

public class SubscriptionEvent extends SipEvent {
    private final tsip_subscribe_event_type_t mType;

    SubscriptionEvent(tsip_subscribe_event_type_t type, int code, String phrase, SubscriptionSession session, SipMessage message) {
        super(code, phrase, session, message);
        mType = type;
    }

    public tsip_subscribe_event_type_t getType() {
        return mType;
    }

    public SubscriptionSession getSession() {
        return (SubscriptionSession) getBaseSession();
    }
}

// Stand-in for the native stack's MessagingEvent (incoming MESSAGE, answer to our MESSAGE).
package org.doubango.tinyWRAP;

public class MessagingEvent extends SipEvent {
    private final tsip_message_event_type_t mType;
    private final MessagingSession mIncoming;

    MessagingEvent(tsip_message_event_type_t type, int code, String phrase, MessagingSession session, SipMessage message) {
        super(code, phrase, type == tsip_message_event_type_t.tsip_i_message ? null : session, message);
        mType = type;
        mIncoming = type == tsip_message_event_type_t.tsip_i_message ? session : null;
    }

    public tsip_message_event_type_t getType() {
        return mType;
    }

    public MessagingSession getSession() {
        return (MessagingSession) getBaseSession();
    }

    public MessagingSession takeSessionOwnership() {
        return mIncoming;
    }
}

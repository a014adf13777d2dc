// Stand-in for the native stack's RegistrationEvent (answers to REGISTER).
package org.doubango.tinyWRAP;

public class RegistrationEvent extends SipEvent {
    private final tsip_register_event_type_t mType;

    RegistrationEvent(tsip_register_event_type_t type, int code, String phrase, RegistrationSession session, SipMessage message) {
        super(code, phrase, session, message);
        mType = type;
    }

    public tsip_register_event_type_t getType() {
        return mType;
    }
}

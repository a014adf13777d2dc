// Stand-in for the native stack's MsrpEvent: one event of an MSRP connection.
package org.doubango.tinyWRAP;

public class MsrpEvent {
    private final tmsrp_event_type_t mType;
    private final MsrpMessage mMessage;

    MsrpEvent(tmsrp_event_type_t type, MsrpMessage message) {
        mType = type;
        mMessage = message;
    }

    public tmsrp_event_type_t getType() {
        return mType;
    }

    public MsrpMessage getMessage() {
        return mMessage;
    }
}

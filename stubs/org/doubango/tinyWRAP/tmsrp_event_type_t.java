// Stand-in for the native stack's MSRP event types.
package org.doubango.tinyWRAP;

public enum tmsrp_event_type_t {
    tmsrp_event_type_disconnected,
    tmsrp_event_type_message
}

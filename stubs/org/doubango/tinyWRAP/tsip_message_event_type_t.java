// Stand-in for the native stack's MESSAGE event types.
package org.doubango.tinyWRAP;

public enum tsip_message_event_type_t {
    tsip_i_message,
    tsip_ao_message
}

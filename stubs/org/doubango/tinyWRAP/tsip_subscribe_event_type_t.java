// Stand-in for the native stack's SUBSCRIBE event types.
package org.doubango.tinyWRAP;

public enum tsip_subscribe_event_type_t {
    tsip_i_notify,
    tsip_ao_subscribe
}

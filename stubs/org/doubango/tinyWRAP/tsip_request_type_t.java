// Stand-in for the native stack's SIP request types.
package org.doubango.tinyWRAP;

public enum tsip_request_type_t {
    tsip_NONE,
    tsip_ACK,
    tsip_BYE,
    tsip_CANCEL,
    tsip_INFO,
    tsip_INVITE,
    tsip_MESSAGE,
    tsip_NOTIFY,
    tsip_OPTIONS,
    tsip_REFER,
    tsip_REGISTER,
    tsip_SUBSCRIBE
}

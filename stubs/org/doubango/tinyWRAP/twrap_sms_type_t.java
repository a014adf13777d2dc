// Stand-in for the native stack's RP message types (3GPP TS 24.011).
package org.doubango.tinyWRAP;

public enum twrap_sms_type_t {
    twrap_sms_type_none,
    twrap_sms_type_rpdata,
    twrap_sms_type_smma,
    twrap_sms_type_ack,
    twrap_sms_type_error
}

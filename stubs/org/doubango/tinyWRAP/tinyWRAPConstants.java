// Stand-in for the native stack's event code constants.
package org.doubango.tinyWRAP;

public interface tinyWRAPConstants {
    short tsip_event_code_dialog_transport_error = 702;
    short tsip_event_code_dialog_connecting = 900;
    short tsip_event_code_dialog_connected = 901;
    short tsip_event_code_dialog_terminating = 902;
    short tsip_event_code_dialog_terminated = 903;
    short tsip_event_code_stack_started = 951;
    short tsip_event_code_stack_stopped = 953;
    short tsip_event_code_stack_keepalive_received = 957;
    short tsip_event_code_ipsec_intf_up = 958;
    short tsip_event_code_ipsec_intf_down = 959;
    short tsip_event_code_ipsec_dpd_normal = 962;
}

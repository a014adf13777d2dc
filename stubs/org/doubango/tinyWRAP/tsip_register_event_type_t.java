// Stand-in for the native stack's REGISTER event types (the third is the answer to our REGISTER).
package org.doubango.tinyWRAP;

public enum tsip_register_event_type_t {
    tsip_i_newreg,
    tsip_i_register,
    tsip_ao_register,
    tsip_i_unregister,
    tsip_ao_unregister
}

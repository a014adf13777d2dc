// Stand-in for the native stack's QoS precondition type enum.
package org.doubango.tinyWRAP;

public enum tmedia_qos_stype_t {
    tmedia_qos_stype_none
}

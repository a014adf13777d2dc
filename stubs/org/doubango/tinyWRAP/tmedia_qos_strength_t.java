// Stand-in for the native stack's QoS precondition strength enum.
package org.doubango.tinyWRAP;

public enum tmedia_qos_strength_t {
    tmedia_qos_strength_none
}

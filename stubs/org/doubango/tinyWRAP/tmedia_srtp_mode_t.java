// Stand-in for the native stack's SRTP mode enum.
package org.doubango.tinyWRAP;

public enum tmedia_srtp_mode_t {
    tmedia_srtp_mode_none,
    tmedia_srtp_mode_optional,
    tmedia_srtp_mode_mandatory
}

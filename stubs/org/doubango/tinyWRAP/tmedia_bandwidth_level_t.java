// Stand-in for the native stack's bandwidth level enum.
package org.doubango.tinyWRAP;

public enum tmedia_bandwidth_level_t {
    tmedia_bl_unrestricted;

    public final int swigValue() {
        return ordinal();
    }
}

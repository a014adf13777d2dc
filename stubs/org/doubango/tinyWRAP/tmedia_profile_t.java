// Stand-in for the native stack's media profile enum.
package org.doubango.tinyWRAP;

public enum tmedia_profile_t {
    tmedia_profile_default
}

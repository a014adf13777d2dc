// Stand-in for the native stack's preferred video size enum.
package org.doubango.tinyWRAP;

public enum tmedia_pref_video_size_t {
    tmedia_pref_video_size_cif
}

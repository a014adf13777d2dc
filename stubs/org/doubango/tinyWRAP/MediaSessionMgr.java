// Stand-in for the native stack's MediaSessionMgr: media defaults are kept as given; audio plugins are counted per file.
package org.doubango.tinyWRAP;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class MediaSessionMgr {
    private static final Map<String, Object> sDefaults = new HashMap<String, Object>();
    MediaSessionMgr() {
    }

    /**
     * Each value is only recorded for defaultsGet, whereas the native setters configure the media
     * engine.
     */
    private static boolean set(String name, Object value) {
        synchronized (sDefaults) {
            sDefaults.put(name, value);
        }
        return true;
    }

    /** The value last given to defaultsSet{name}, e.g. defaultsGet("EchoTail"). */
    public static Object defaultsGet(String name) {
        synchronized (sDefaults) {
            return sDefaults.get(name);
        }
    }

    /** An audio plugin file provides a producer and a consumer: 2 plugins, or 0 when there is no such file. */
    public static int registerAudioPluginFromFile(String path) {
        // Loads nothing, whereas the native call loads the plugin library from the file. This only
        // checks that the path is a regular file.
        return new File(path).isFile() ? 2 : 0;
    }

    public boolean mediaMgrUnSuspend() {
        return true;
    }

    public static boolean defaultsSetProfile(tmedia_profile_t profile) {
        return set("Profile", profile);
    }

    public static boolean defaultsSetMediaType(twrap_media_type_t type) {
        return set("MediaType", type);
    }

    public static boolean defaultsSetPrefVideoSize(tmedia_pref_video_size_t size) {
        return set("PrefVideoSize", size);
    }

    public static boolean defaultsSetSRtpMode(tmedia_srtp_mode_t mode) {
        return set("SRtpMode", mode);
    }

    public static boolean defaultsSetIceEnabled(boolean enabled) {
        return set("IceEnabled", enabled);
    }

    public static boolean defaultsSetEchoSuppEnabled(boolean enabled) {
        return set("EchoSuppEnabled", enabled);
    }

    public static boolean defaultsSetEchoTail(int tail) {
        return set("EchoTail", tail);
    }

    public static boolean defaultsSetEchoSkew(long skew) {
        return set("EchoSkew", skew);
    }

    public static boolean defaultsSetAgcEnabled(boolean enabled) {
        return set("AgcEnabled", enabled);
    }

    public static boolean defaultsSetVadEnabled(boolean enabled) {
        return set("VadEnabled", enabled);
    }

    public static boolean defaultsSetNoiseSuppEnabled(boolean enabled) {
        return set("NoiseSuppEnabled", enabled);
    }

    public static boolean defaultsSetJbMargin(int margin) {
        return set("JbMargin", margin);
    }

    public static boolean defaultsSetJbMaxLateRate(int rate) {
        return set("JbMaxLateRate", rate);
    }

    public static boolean defaultsSetRtcpEnabled(boolean enabled) {
        return set("RtcpEnabled", enabled);
    }

    public static boolean defaultsSetRtcpMuxEnabled(boolean enabled) {
        return set("RtcpMuxEnabled", enabled);
    }

    public static boolean defaultsSetInviteSessionTimers(int timeout, String refresher) {
        return set("InviteSessionTimers", timeout + ";refresher=" + refresher);
    }
}

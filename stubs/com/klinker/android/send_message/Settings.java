// Stand-in for the MMS sending library's Settings (com.klinker.android.send_message, local variant): the MMSC,
// proxy and port of one send, and the auto-download flags kept in preferences for incoming MMS.
package com.klinker.android.send_message;

import android.content.Context;
import android.content.SharedPreferences;

public class Settings {
    private static final String PREFERENCES = "com.klinker.android.send_message";
    private static final String PROPERTY_AUTO_DOWNLOAD = "auto_download_mms";
    private static final String PROPERTY_AUTO_DOWNLOAD_ROAMING = "auto_download_mms_roaming";

    private String mmsc;
    private String proxy;
    private String port;

    public String getMmsc() {
        return mmsc;
    }

    public void setMmsc(String mmsc) {
        this.mmsc = mmsc;
    }

    public String getProxy() {
        return proxy;
    }

    public void setProxy(String proxy) {
        this.proxy = proxy;
    }

    public String getPort() {
        return port;
    }

    public void setPort(String port) {
        this.port = port;
    }

    public static void setAutoDownloadAndRoamingState(Context context, boolean autoDownload, boolean autoDownloadRoaming) {
        prefs(context).edit().putBoolean(PROPERTY_AUTO_DOWNLOAD, autoDownload)
                .putBoolean(PROPERTY_AUTO_DOWNLOAD_ROAMING, autoDownloadRoaming).commit();
    }

    /** Whether an incoming MMS is downloaded at once; on until the app says otherwise. */
    public static boolean getAutoDownloadState(Context context) {
        return prefs(context).getBoolean(PROPERTY_AUTO_DOWNLOAD, true);
    }

    /** Whether that also holds while roaming; off until the app says otherwise. */
    public static boolean getAutoDownloadRoamingState(Context context) {
        return prefs(context).getBoolean(PROPERTY_AUTO_DOWNLOAD_ROAMING, false);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}

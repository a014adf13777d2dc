/*
 * Holds two static references: an AppLibInterface implementation and an ICarrierRules instance.
 * Each is set by its register method. The app instance is then read straight from the public
 * mAppInstance field, and the carrier rules through getCarrierRulesInstance. Nothing is assigned
 * at class load, so both stay null until registration, and any caller reaching them earlier has to
 * cope with null. A later registration replaces the earlier one, and the class also declares a
 * block of integer toast codes.
 */
package com.selnevan.ello.ui.util;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.selnevan.ello.ICarrierRules;
import com.selnevan.ello.activation.dto.KinLog;
import com.selnevan.ello.ngn.model.NgnPhoneNumber;
import com.selnevan.ello.ngn.sip.NgnAVSession;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashSet;

public class AppLibIntf {
    private static final String TAG = "SmartChat::AppLibIntf";
    /**
     * Public and mutable, so callers read it directly; it is null until registerWithAppInstance
     * runs and can be reassigned at any time, including to null.
     */
    public static AppLibInterface mAppInstance = null;
    /**
     * Reachable only through getCarrierRulesInstance; null until registerWithCarrierRulesInstance
     * is called.
     */
    private static ICarrierRules mCarrierRulesInstance = null;


   /*
    * Function to register from UI
    */
    public static void registerWithAppInstance(AppLibInterface app) {
       KinLog.i(TAG,"registerWithAppInstance");
       // Overwrites any earlier registration without a check, and passing null clears it.
       mAppInstance = app;
    }

    public static void registerWithCarrierRulesInstance(ICarrierRules instance) {
       // Unlike registerWithAppInstance, this registration is not logged.
       mCarrierRulesInstance = instance;
    }

    public static ICarrierRules getCarrierRulesInstance() {
       // Returns null if nothing has been registered yet, so callers must check before use.
       return mCarrierRulesInstance;
    }

   /*
    * Interface to share methods between Engine and UI module
    */
    public static interface AppLibInterface {
        /**
         * These methods are only reached through whatever object was last stored in mAppInstance;
         * calling one through that field while it is null throws NullPointerException.
         */
        void stopSystemExitTimer();
        void dismissCDVMenu();
        void dismissCDVHomeDialog();
        boolean isAppRestarting();
        int getTotalCount();
        int getClearCount();
        void setClearCount(int val);
        boolean handoverCall(String sessionId, String target);
        void routeCallOverCellular(String sessionId, boolean routeFlag);
        void addBitmapTocache(String imagePath, Bitmap bitmap, long id);
        String getCDVNumber();
        int getGCDVGroupID();
        int getGCDVThreadID();
        boolean isCdvVisible();
        boolean isGcdvVisible();
        int sendGroupMMSMessage(Context context, String[] numbers, String messagePasssed);
        void clearNotifications(Context context);
        void wifiNotification();
        void startIncomingAVChatActivityWithSession(Context c, final NgnAVSession session, long srvConfId);
        void startEnbWiFiCallingActivity(Context context, String url);


        void initEmoticonsParser(Context context);
        void initMMSLib(Context context, String mmscUrl, String proxyAddress, int proxyPort, int maxMessageSize,
                boolean useProxy, boolean enabled);
        /**
         * The toastId is a plain int, so nothing in the type ties it to the TOAST_ codes declared
         * in this class.
         */
        void displayToast(int toastId, Context context);
        boolean isCLVFG();
        void finishCLVActivity(Context context);
        boolean getRecoverypendFlag();
        void setRecoverypendFlag(boolean recoverypendFlag);
        public  boolean startRecoverySer();
        public boolean isSIMChanged();
        public void startRecoveryOptionUI();
        SharedPreferences getSocialSettingAdapterPref(Context context);
        void createNotification(Context context, boolean showAlert, boolean autoCancel);
        void displayNotificationForRSSIPolling(Context context, int text);
        void setLogLevelSetting(boolean logStatus);
        void setLogLevel(int value);
        void terminateApp(Context context, boolean  errorCondition);
        void terminateMessagingAppActivities(Context context);
        String getAuthority();
        void processSMSForWifiMMSReceived(Context context, byte[] pdu);
        public void startServActActivateActivity(Context context, Bundle bundle);
        public void startServActStartActivity(Context context);
        boolean getServActActivateMTSMSFlag();
         void startAdHocActivity(Intent i);
         ArrayList<Integer> countEmojiWithLocation(String msg);
         ArrayList<Integer> getTextAndEmojiCount(String msg);
         void startCLVActivity(Context context);
         void startCDVActivity(Context context, Intent intent);
         void startGCDVActivity(Context context, Intent intent);
         void clearActiveCallNotifications(Context context);
         String createGroupNameFromMemberList(LinkedHashSet<NgnPhoneNumber> memberList);
         void connectCall(String sessionId, long srvConfId);
         void disconnectCall(String sessionId, long srvConfId);
         void sendConferenceCallConnectedSignal(long callId);
         void finRegService(Service aService, int startId);
         void finishNgnEngineService(Service service, int startId);
         public InputStream getClientCertStream(Context cntxt);
    }

    /**
     * Codes run from 101 to 123 with each value used once; a new code needs an unused value, since
     * two names sharing a number could not be told apart by whoever receives it.
     */
    public static final int TOAST_ROVE_IN = 101;
    public static final int TOAST_ROVE_OUT = 102;
    public static final int TOAST_HYSTERESIS_EXPIRY = 103;
    public static final int TOAST_CELLULAR_CALL_DISCONNECT = 104;
    public static final int TOAST_WIFI_CALL_DISCONNECT = 105;
    public static final int TOAST_WIFI_CALL_DISCONNECT_WITH_SMSRO = 106;
    public static final int TOAST_DEFAULT_APP_ENABLED = 107;
    public static final int TOAST_DEFAULT_APP_DISABLED = 108;
    public static final int TOAST_NOTIFY_SHORTEND = 109;
    public static final int TOAST_NOTIFY_DEACTIVATE = 110;
    public static final int TOAST_RP_ERROR = 111;
    public static final int TOAST_WIFI_ESTABLISHED = 112;
    public static final int TOAST_WIFI_LOST = 113;
    public static final int TOAST_SKIP_WIFI_REGISTRATION = 114;
    public static final int TOAST_NO_CELLULAR_SERVICE = 115;
    public static final int TOAST_CANNOT_ADD_CALL = 116;
    public static final int TOAST_CONFERNECE_FAILED = 117;
    public static final int TOAST_HO_FAILED = 118;
    public static final int TOAST_HO_CALL_MUTE = 119;
    public static final int TOAST_HO_CALL_ON_HOLD = 120;
    public static final int TOAST_UNABLE_TO_SEND_MMS= 121;
    public static final int TOAST_UNABLE_SIM_NOT_PRESENT = 122;
    public static final int TOAST_ACTIVATION_VERSION_EMPTY = 123;

}

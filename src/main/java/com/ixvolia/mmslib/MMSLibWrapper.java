/*
 * A single shared instance that holds MMSC connection settings and auto-retrieve flags, and uses
 * them to send one-recipient or group MMS through the klinker Transaction class, to start
 * downloads through TransactionService, and to pass received push data to MmsReceiverTask.
 * initMMSLib should run first: the send methods build their Settings from mmscUrl, mmscProxy and
 * mmscPort, and return ERR_LIB_NOT_INITIALIZED while no MMSC URL is set. getMyApnSetting caches
 * one Settings object in myApnSettings and keeps returning it once it has a non-empty MMSC. Intent
 * action names, extra keys and error codes are public constants for callers.
 */
package com.ixvolia.mmslib;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.Log;

import com.android.mms.transaction.MmsReceiverTask;
import com.android.mms.transaction.TransactionService;
import com.klinker.android.send_message.Message;
import com.klinker.android.send_message.Settings;
import com.klinker.android.send_message.Transaction;

public class MMSLibWrapper {
    
    private static final String TAG = "MMSLib:MMSLibWrapper";
    
    public static final String MSG_URI = "com.ixvolia.mms.MSG_URI";
    public static final String MSG_ID = "com.ixvolia.mms.MSG_ID";
    public static final String REFRESH = "com.klinker.android.send_message.REFRESH";
    public static final String MMS_ERROR = "com.klinker.android.send_message.MMS_ERROR";
    public static final String MMS_PROGRESS = "com.klinker.android.send_message.MMS_PROGRESS";
    public static final String PROGRESS = "com.ixvolia.mms.PROGRESS";
    public static final String NOTIFY_OF_MMS = "com.klinker.android.messaging.NEW_MMS_DOWNLOADED";
    public static final String SENDER = "com.ixvolia.send_message.SENDER";
    public static final String SENDTO = "com.ixvolia.send_message.SENDTO";
    public static final String NOTIFY_MMS_DELIVERY = "com.ixvolia.send_message.NOTIFY_MMS_DELIVERY";
    public static final String NOTIFY_MMS_CONNECTION_FAILED = "com.ixvolia.mmslib.MMS_CONNECTION_FAILED";
    public static final String NOTIFY_MMS_CONNECTION_STARTED = "com.ixvolia.mmslib.MMS_CONNECTION_STARTED";
    public static final String NOTIFY_MMS_CONNECTION_CONTINUED = "com.ixvolia.mmslib.MMS_CONNECTION_CONTINUED";
    public static final String NOTIFY_MMS_CONNECTION_ENDED = "com.ixvolia.mmslib.MMS_CONNECTION_ENDED";
    public static final String ERROR_CODE = "com.ixvolia.mmslib.ERROR_CODE";
    
    /**
     * Msg Intent for MMS Library MMS Send Success
     */
    public static final String INTENT_MMS_SENT = "com.ixvolia.mmslib.MMS_SENT";
    
    /**
     * Msg Intent for MMS Library MMS Receiving Success
     */
    public static final String INTENT_MMS_RECEIVED = "com.ixvolia.mmslib.MMS_RECEIVED";
    
    /**
     * Msg Intent for MMS Library MMS Downloaded
     */
    public static final String INTENT_MMS_DOWNLOADED = "com.ixvolia.mmslib.MMS_DOWNLOADED";
    
    /**
     * Msg Intent for MMS Library MMS Download Saved
     */
    public static final String INTENT_MMS_SAVED = "com.ixvolia.mmslib.MMS_SAVED";

    /**
     * Msg Intent for MMS Library MMS Send Progress
     */
    public static final String INTENT_MMS_SEND_PROGRESS = "com.ixvolia.mmslib.MMS_SEND_PROGRESS";

    /**
     * Msg Intent for MMS Library MMS Download Progress
     */
    public static final String INTENT_MMS_DOWNLOAD_PROGRESS = "com.ixvolia.mmslib.MMS_DOWNLOAD_PROGRESS";

    /**
     * Msg Intent for MMS Library MMS Error
     */
    public static final String INTENT_MMS_ERROR = "com.ixvolia.mmslib.MMS_ERROR";

    /**
     * Msg Intent for SMS for Wifi MMS Deliver Action
     */
    private static final String SMS_FOR_WIFI_MMS_DELIVER_ACTION = "com.ixvolia.mmslib.INTENT_SMS_FOR_WIFI_MMS_DELIVER";

    /**
     * Error Code for transient failure of MMS Send
     */
    public static final int SEND_FAILED_TEMP = 1610;

    /**
     * Error Code for permanent failure of MMS Send
     */
    public static final int SEND_FAILED = 5010;

    /**
     * Transient failure : if a destination MMS user agent cannot be reached
     * due to network problems ( see status text for the cause of the failure)
     */
    public static final int MMSC_NOT_REACHABLE = 1520;

    /**
     * Error Code for permanent MMS failure
     */
    public static final int MMS_PERMANENT_ERROR = 5510;

    /**
     * Error Code for transient failure; retry later
     */
    public static final int INCOMING_CALL_RETRY_LATER = 1010;

    /**
     * Error Code for failed download of an MMS attachment
     */
    public static final int MMS_ATTACHMENT_DOWNLOAD_FAILED = 5210;

    /**
     * Error Code for permanent failure of MMS Receive<br>
     * Permanent failure : if a message retrieval has been successfully acknowledged but
     * it is found that the message has expired. The content of the message
     * shall in this case be discarded.
     */
    public static final int MMS_ATTACHMENT_EXPIRED = 5310;

    /**
     * Error Code for Wifi Connection Error 
     */
    public static final int NO_INTERNET_CONNECTION = 1020;

    /**
     * Error Code for MMS could not be sent on this connection
     */
    public static final int NO_MMS_CONNECTION = 1030;

    /**
     * Error Code for phone roaming
     */
    public static final int PHONE_ROAMING = 1040;

    /**
     * Extra Information Error Code for no MMSC URL
     */
    public static final int NO_MMSC_URL = 5110;
    
    /**
     * Extra Information Error Code for invalid MMSC Uri
     */
    public static final int INVALID_URI = 1810;

    /**
     * Returned by both send methods when the cached Settings has no usable MMSC; unlike the result
     * codes below, it is static.
     */
    public static final int ERR_LIB_NOT_INITIALIZED = -2;
    
    /**
     * Connection values stored by initMMSLib and copied into a new Settings by getMyApnSetting;
     * before a successful init the URL and proxy are null and the port is 0.
     */
    int mmscPort;
    String mmscProxy;
    String mmscUrl;
    boolean autoRetrieve;
    boolean autoRetrieveRoaming;
    
    public final int MMSLIB_SUCCESS = 0;
    public final int NOT_IMPLEMENTED_YET = -1;
    public final int ERR_MMSCURL_CANNOT_BE_NULL = -1001;
    public final int ERR_MMSCPORT_INVALID = -1002;
    public final int ERR_MMSCMAXLEN_INVALID = -1003;
    /**
     * 300 * 1024 = 307200 bytes; initMMSLib overwrites maxLen with its mmsMaxFileLen argument.
     */
    public final long DEFAULT_MAX_ATTACHMENT_LENGTH = 300 * 1024;

    long maxLen = DEFAULT_MAX_ATTACHMENT_LENGTH;

    /**
     * Cached settings shared by downloads and sends; getMyApnSetting rebuilds it whenever it is
     * null or its MMSC is empty.
     */
    Settings myApnSettings = null;
    String mSelfNumber = "";

    private static MMSLibWrapper _instance = null;

    /**
     * Creates the instance on the first call and returns the same one afterwards, so every caller
     * shares its settings.
     */
    public static MMSLibWrapper getInstance() {
        if (_instance == null) {
            _instance = new MMSLibWrapper();
        }
        return _instance;
    }

    private MMSLibWrapper() {
    }

    /**
     * Delegates to the full overload with an empty self number, so getSelfNumber later returns "".
     */
    public int initMMSLib(Context ctx, String MMSCurl, String MMSProxy, int MMSPort, long mmsMaxFileLen, boolean autoRetrieveSettings, boolean autoRetrieveOnRoamingSettings) {
        String selfNumber = "";
        return initMMSLib(ctx, MMSCurl, MMSProxy, MMSPort, mmsMaxFileLen, autoRetrieveSettings, autoRetrieveOnRoamingSettings, selfNumber);
    }

    /**
     * Both checks run before any field is written, so a rejected call leaves the earlier settings
     * untouched. It returns -1001 for a null or empty URL and -1002 for port 0. Every other port,
     * including negative ones, any max length and a null proxy are accepted.
     */
    public int initMMSLib(Context ctx, String MMSCurl, String MMSProxy, int MMSPort, long mmsMaxFileLen, boolean autoRetrieveSettings, boolean autoRetrieveOnRoamingSettings, String selfNumber) {
        Log.i(TAG, "initMMSLib : MMSCurl : "+ MMSCurl +" MMSProxy : "+MMSProxy+" MMSPort : "+MMSPort+" mmsMaxFileLen : "+mmsMaxFileLen+" autoRetrieveSettings : "+autoRetrieveSettings+" autoRetrieveOnRoamingSettings : "+autoRetrieveOnRoamingSettings+" selfNumber : "+selfNumber);
        if (MMSCurl == null || MMSCurl.equals("")) {
            return ERR_MMSCURL_CANNOT_BE_NULL;
        }else if (MMSPort == 0) {
            return ERR_MMSCPORT_INVALID;
        }
        mmscUrl = MMSCurl;
        mmscProxy = MMSProxy;
        mmscPort = MMSPort;
        maxLen = mmsMaxFileLen;
        mSelfNumber = selfNumber;
        // Clearing the cache first makes getMyApnSetting build a new Settings from the values just
        // stored; otherwise an earlier non-empty MMSC would be returned unchanged and the new URL
        // ignored.
        myApnSettings = null;
        myApnSettings = getMyApnSetting();
        autoRetrieve = autoRetrieveSettings;
        autoRetrieveRoaming = autoRetrieveOnRoamingSettings;
        // Passes the flags on to the messaging library's Settings, so its download handling
        // follows the values stored here.
        Settings.setAutoDownloadAndRoamingState(ctx,autoRetrieve,autoRetrieveRoaming);        
        return MMSLIB_SUCCESS;
    }

    /**
     * Changes only the auto-retrieve flags and leaves the MMSC URL, proxy, port and cached
     * Settings as they are.
     */
    public void setAutoRetrieveSettings(Context ctx, boolean autoRetrieveSettings, boolean autoRetrieveOnRoamingSettings){
        Log.i(TAG, "setAutoRetrieveSettings : "+autoRetrieveSettings+ " autoRetrieveOnRoamingSettings : "+autoRetrieveOnRoamingSettings);
        autoRetrieve = autoRetrieveSettings;
        autoRetrieveRoaming = autoRetrieveOnRoamingSettings;
        Settings.setAutoDownloadAndRoamingState(ctx,autoRetrieve,autoRetrieveRoaming);        
    }

    /**
     * Starts TransactionService with the message uri and the current MMSC, proxy and port as
     * extras. A null uri throws NullPointerException at the toString call.
     */
    public void downloadMMSMessage(Context context, String uri){
        Log.d(TAG, "downloadMMSMessage : uri : "+uri);

        // getMyApnSetting never returns null. Before init it yields an MMSC of null and a port of
        // "0", and the service is started with those values, because this method does no check.
        myApnSettings = getMyApnSetting();
        Log.d(TAG, "Port : "+myApnSettings.getPort());
        Log.d(TAG, "MMSC : "+myApnSettings.getMmsc());
        Log.d(TAG, "Proxy : "+myApnSettings.getProxy());

        Intent service = new Intent(context, TransactionService.class);
        service.putExtra("uri", uri.toString());
        service.putExtra("type", 1);
        service.putExtra("mmsc-url", myApnSettings.getMmsc());
        service.putExtra("proxy-address", myApnSettings.getProxy());
        service.putExtra("proxy-port", myApnSettings.getPort());
        service.putExtra("ignoreAutodownload", "Y");
        context.startService(service);
    }

    /**
     * Returns MMSLIB_SUCCESS as soon as the message is handed to Transaction. It does not mean the
     * MMS was delivered; later progress is reported by the transaction code, not by this return
     * value.
     */
    public int sendMMSMessage(Context ctx, Bitmap image, String toNumber, String subject, String text) {
        Log.i(TAG, "sendMMSMessage : toNumber : "+ toNumber +" subject : "+subject+" text : "+text);
        int result = ERR_LIB_NOT_INITIALIZED;
        Settings apnSettings = getMyApnSetting();
        // Only a non-null, non-empty MMSC counts as initialised. A URL set by initMMSLib always
        // passes, because init rejects null and empty URLs.
        if (apnSettings != null && apnSettings.getMmsc() != null && !apnSettings.getMmsc().isEmpty()){
            Transaction trx = new Transaction(ctx, apnSettings);
            Log.d(TAG, "Sending MMS to MMSCUrl: "+apnSettings.getMmsc());
            Message msg = new Message();
            // The image is set even when it is null, unlike the group variant, which skips a null
            // image.
            msg.setImage(image);
            msg.setAddress(toNumber);
            msg.setSubject(subject);
            msg.setText(text);        
            // The calling thread's id from Process.myTid() is passed as the thread id argument of
            // sendNewMessage.
            trx.sendNewMessage(msg, android.os.Process.myTid());
            result = MMSLIB_SUCCESS;            
        }else{
            if (apnSettings == null) {
                Log.i(TAG, "Returning from Lib as APN Settings is null");
            }else{
                Log.i(TAG, "retruning from Lib as MMSC is not set");
            }
            result = ERR_LIB_NOT_INITIALIZED;
        }
        return result;
    }
    
    /**
     * Same flow as sendMMSMessage, but the recipients are set as an array through setAddresses,
     * and a null image is left unset.
     */
    public int sendGroupMMSMessage(Context ctx, Bitmap image, String [] toNumber, String subject, String text) {
        Log.i(TAG, "sendGroupMMSMessage : subject : "+subject+" text : "+text);
        int result = ERR_LIB_NOT_INITIALIZED;
        Settings apnSettings = getMyApnSetting();
        if (apnSettings != null && apnSettings.getMmsc() != null && !apnSettings.getMmsc().isEmpty()){
            Transaction trx = new Transaction(ctx, apnSettings);
            Log.d(TAG, "Sending MMS to MMSCUrl: "+apnSettings.getMmsc());
            Message msg = new Message();
            if (image != null) {
                msg.setImage(image);
            }
            msg.setAddresses(toNumber);
            msg.setSubject(subject);
            msg.setText(text);        
            trx.sendNewMessage(msg, android.os.Process.myTid());
            result = MMSLIB_SUCCESS;            
        }else{
            if (apnSettings == null) {
                Log.i(TAG, "Returning from Lib as APN Settings is null");
            }else{
                Log.i(TAG, "retruning from Lib as MMSC is not set");
            }
            result = ERR_LIB_NOT_INITIALIZED;
        }
        return result;
    }

    /**
     * Reuses the cache only when its MMSC is non-empty; otherwise it builds a new Settings from
     * the stored fields. Before init this means MMSC null, proxy null and port "0", which the send
     * methods reject, and a fresh object is made on every call until a URL is stored.
     */
    public Settings getMyApnSetting() {
        Log.i(TAG, "getMyApnSetting");
        if (myApnSettings != null && myApnSettings.getMmsc() != null && !myApnSettings.getMmsc().isEmpty()){
            return myApnSettings;
        }else{
            myApnSettings = new Settings();
            myApnSettings.setMmsc(mmscUrl);
            myApnSettings.setProxy(mmscProxy);
            // Settings takes the port as a string, so for example 8080 becomes "8080".
            myApnSettings.setPort(""+mmscPort);
            return myApnSettings;
        }
    }
    
    /**
     * Returns "" before initMMSLib has run or after the short overload was used.
     */
    public String getSelfNumber() {
        return mSelfNumber;
    }

    /**
     * Hands the raw push bytes and the Wi-Fi call flag to MmsReceiverTask, which runs
     * asynchronously. The call returns without waiting for the message to be processed.
     */
    public void processSMSForWifiMMSReceived(Context context, byte[] pushData, boolean isWiFiCallActive) {
        Log.v(TAG, "processSMSForWifiMMSReceived : pushData : "+pushData);
        Log.v(TAG, "isWiFiCallActive : "+isWiFiCallActive);

        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);

        // On API 19 and above this branch always runs. Below 19 it runs only when
        // receive_with_stock is false and override is true, which are also the defaults. For
        // example, API 18 with default preferences proceeds, while API 18 with receive_with_stock
        // set to true does nothing.
        if ((!sharedPrefs.getBoolean("receive_with_stock", false) && Build.VERSION.SDK_INT < 19 && sharedPrefs.getBoolean("override", true)) || Build.VERSION.SDK_INT >= 19) {
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            PowerManager.WakeLock optionsLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MMS Receiver");
            // The timed acquire releases itself after 5000 ms, so no release call is needed. It
            // keeps the CPU awake while the task starts.
            optionsLock.acquire(5000);
            // This Intent is never broadcast. It only serves as the task argument, carrying the
            // "data" and "isWiFiCallActive" extras under the library's Wi-Fi MMS deliver action.
            Intent mmsReceived = new Intent(SMS_FOR_WIFI_MMS_DELIVER_ACTION);
            mmsReceived.putExtra("data", pushData);
            mmsReceived.putExtra("isWiFiCallActive", isWiFiCallActive);
            Log.v(TAG, "Start MMS Receiver Task");
            new MmsReceiverTask(context).execute(mmsReceived);
        }
    }
    
}

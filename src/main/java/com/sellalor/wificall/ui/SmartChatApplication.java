/*
 * Keeps the process-wide Application object as a static singleton and starts the app when the
 * process starts. onCreate caches the package manager and name, passes the context to
 * NgnApplication, and sets up carrier rules and the app interface. Then, unless the recovery
 * service start returns true, it initializes analytics, starts the engine, sets the log level,
 * checks for an app upgrade and registers a receiver for network service-state broadcasts. Static
 * helpers read and cache device identifiers, store the screen size with the shorter side as width,
 * and keep activity visibility flags that activities set through static calls.
 */
package com.sellalor.wificall.ui;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.PowerManager;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.widget.Toast;

import com.sellalor.wificall.R;
import com.sellalor.wificall.carrier.SellalorCarrierRules;
import com.selnevan.ello.Engine;
import com.selnevan.ello.activation.KinetoPhoneStateListener;
import com.selnevan.ello.activation.dto.KinLog;
import com.selnevan.ello.analytics.AnalyticsService;
import com.selnevan.ello.analytics.AnalyticsUtil;
import com.selnevan.ello.ngn.NgnApplication;
import com.selnevan.ello.ngn.NgnEngine;
import com.selnevan.ello.ngn.utils.NgnStringUtils;
import com.selnevan.ello.ui.util.AppLibIntf;
import com.selnevan.ello.ui.util.RegistrationRulesUtil;

public class SmartChatApplication extends Application {

    /**
     * Lowercased once when the class loads, and only logged in this code.
     */
    static final String sBuildModel = Build.MODEL.toLowerCase();
    private static final String TAG = "SmartChat:SmartChatApplication";
    private static SmartChatApplication sInstance;
    private static PackageManager sPackageManager;
    private static ConnectivityManager sConnectivityManager;
    /**
     * Null until onCreate runs.
     */
    public static String sPackageName;
    private static PowerManager.WakeLock sPowerManagerLock;
    private static int sSdkVersion;
    private static String sDeviceURN;
    private static String sDeviceIMEI;
    private static int sGlEsVersion;
    private static int deviceWidth;
    private static int deviceHeight;
    private static int sVersionCode;
    /**
     * Starts true and changes only through activityResumed and activityStopped.
     */
    private static boolean activityVisible = true;
    /**
     * Starts false, is set true only by activityDestroyed and is never reset in this class.
     */
    private static boolean activityDestroyed = false;
    private static PowerManager sPowerManager;

    private static AudioManager sAudioManager;
    private static SensorManager sSensorManager;

    /**
     * The instance is stored in the constructor, so getInstance works as soon as the framework
     * builds the application, before onCreate.
     */
    public SmartChatApplication() {
        super();

        // set app singleton
        SmartChatApplication.sInstance = this;
    }

    public static SmartChatApplication getInstance() {
        return SmartChatApplication.sInstance;
    }

    /**
     * Returns null if called before the application object is built.
     */
    public static Context getContext() {
        return (Context) SmartChatApplication.getInstance();
    }

    @Override
    public void onCreate() {

        super.onCreate();
        SmartChatApplication.sPackageManager = this.getPackageManager();
        SmartChatApplication.sPackageName = this.getPackageName();

        NgnApplication.setAppContext(getContext());
        SellalorCarrierRules.getInstance().initializeCarrier();
        AppLibIntf.registerWithAppInstance(AppInterface.getInstance());

        // When startRecoverySer returns true, everything below is skipped, including the receiver
        // registration that onDestroy undoes.
        if (!AppLibIntf.mAppInstance.startRecoverySer()) {
            AnalyticsService.init(this);
            AnalyticsUtil.setNewDayEventAlarm();
            NgnEngine mEngine = Engine.getInstance();


            if (mEngine != null) {
                // The engine is started only if it is neither starting nor started. When
                // isStartPhase2OfEngine is true, the full start runs on an AsyncTask background
                // thread; otherwise both phases are called in order on the main thread.
                if (!mEngine.isStarting() && !mEngine.isStarted()) {

                    if (NgnApplication.isStartPhase2OfEngine(this)) {
                        new StartEngineTask().execute();
                    } else {
                        mEngine.startPhase1();
                        mEngine.startPhase2();
                    }
                }
            }

            // Tests the debuggable bit of the application flags: debug builds log at DEBUG, and
            // all others log only at ERROR.
            boolean isDebuggable = (0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
            if (isDebuggable) {

                KinLog.set_loglevel(KinLog.DEBUG);
            } else {
                KinLog.set_loglevel(KinLog.ERROR);
            }
            // Stays 0 if the package lookup fails, which also keeps the upgrade branch below from
            // running.
            int versionCode = 0;
            try {
                versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();

            }
            KinLog.d(TAG, "Build.MODEL : " + sBuildModel);
            KinLog.d(TAG, "Build.VERSION.SDK : " + Build.VERSION.SDK + " versionCode: " + versionCode);
            KinLog.d(TAG, "Build.VERSION code : " + NgnApplication.getVersionCode() + "Build.VERSION name : "
                    + NgnApplication.getVersionName());

            final int preAppVer = NgnEngine.getInstance().getConfigurationService()
                    .getInt("ELLO_APP_VERSION.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", 0);
            KinLog.v(TAG, "preAppVer : " + preAppVer);
            // The stored version defaults to 0, so a fresh install with a positive versionCode
            // also counts as an upgrade. For example, stored 0 and installed 1 clears
            // notifications and sets the activation expiry entry to null.
            if (preAppVer < versionCode) {
                KinLog.i(TAG, "App Upgraded Successfully");
                ConversationLists.clearNotification();

                Engine.getInstance().getConfigurationService()
                        .putString("ACTIVATION_EXPIRY.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", null);
            }

            NgnApplication.UpdateAppVersion(versionCode);

            // Registered on every start that gets this far, and it stays registered for the life
            // of the process unless onDestroy is called.
            registerForSIMEvent();

            NgnApplication.UpdateAppVersion(versionCode);
        }
    }

    /**
     * Application has no onDestroy callback, so this runs only when called directly. It must
     * follow registerForSIMEvent, because unregistering a receiver that is not registered throws
     * IllegalArgumentException.
     */
    public void onDestroy() {

        this.unregisterReceiver(mSIMEventReceiver);
    }

    /**
     * @return the sdkVersion
     */
    public static int getSDKVersion() {

        // 0 means not yet read. Build.VERSION.SDK is a string, which is parsed once and cached.
        if (SmartChatApplication.sSdkVersion == 0) {
            SmartChatApplication.sSdkVersion = Integer.parseInt(Build.VERSION.SDK);
        }
        return SmartChatApplication.sSdkVersion;
    }

    public static String getDeviceURN() {

        // A value read from the phone is cached once non-empty. A tel: URN from the line number is
        // preferred, with the device-id URN used when there is no number. Any exception, such as a
        // missing permission, yields the fixed uuid URN, which is not cached.
        if (NgnStringUtils.isNullOrEmpty(sDeviceURN)) {
            TelephonyManager telephonyMgr = null;

            try {
                final Context mContext = SmartChatApplication.getContext();

                telephonyMgr = (TelephonyManager) mContext
                        .getSystemService(Context.TELEPHONY_SERVICE);

                // Get the phone number string from TelephonyManager
                final String msisdn = telephonyMgr.getLine1Number();

                if (NgnStringUtils.isNullOrEmpty(msisdn)) {
                    sDeviceURN = String.format("urn:imei:%s",
                            telephonyMgr.getDeviceId());
                } else {
                    sDeviceURN = String.format("urn:tel:%s", msisdn);
                }

            } catch (Exception e) {
                KinLog.e(TAG, "exception : " + e.toString());

                return "urn:uuid:3ca50bcb-7a67-44f1-afd0-994a55f930f4";

            }

        }

        return sDeviceURN;
    }

    public static String getDeviceIMEI() {

        // Cached only once non-empty, so a null id is read again on the next call. Unlike
        // getDeviceURN, exceptions from the telephony call reach the caller.
        if (NgnStringUtils.isNullOrEmpty(sDeviceIMEI)) {
            final Context mContext = SmartChatApplication.getContext();
            TelephonyManager telephonyMgr = (TelephonyManager) mContext
                    .getSystemService(Context.TELEPHONY_SERVICE);
            sDeviceIMEI = telephonyMgr.getDeviceId();
        }
        return sDeviceIMEI;
    }

    public static int getDeviceWidth() {
        return deviceWidth;
    }

    public static int getDeviceHeight() {
        return deviceHeight;
    }

    /**
     * Stores the screen size in portrait terms, whatever the current orientation.
     */
    public static void setDeviceWidthAndHeight(Context mContext) {
        KinLog.i(TAG, "Enter setDeviceWidth");

        DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();
        int width;
        int height;

        // The shorter side becomes the width, so a 1920 by 1080 landscape display gives width 1080
        // and height 1920. Equal sides take the else branch with the same result.
        if (metrics.widthPixels < metrics.heightPixels) {
            width = metrics.widthPixels;
            height = metrics.heightPixels;
        } else {
            width = metrics.heightPixels;
            height = metrics.widthPixels;
        }
        deviceWidth = width;
        deviceHeight = height;

    }

    /**
     * Checks if the activity is visible.
     *
     * @return Activity is visible or not.
     */
    public static boolean isActivityVisible() {
        return activityVisible;
    }

    public static boolean isActivityDestroyed() {
        return activityDestroyed;
    }

    /**
     * Called when the activity is resumed(started and visible).
     */
    public static void activityResumed() {
        activityVisible = true;
    }

    /**
     * Called when the activity is stopped.
     */
    public static void activityStopped() {
        activityVisible = false;
    }

    /**
     * Called when the activity is destroyed.
     */
    public static void activityDestroyed() {
        activityDestroyed = true;
    }

    private final BroadcastReceiver mSIMEventReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            KinLog.i(TAG, "mSIMEventReceiver : onReceive Enter ");
            // This is the only action in the filter that registerForSIMEvent registers.
            if (intent.getAction().equals(
                    "SmartChat:PhoneStateListener.network_service_state")) {

                KinLog.i(TAG,
                        "listener State is  :  "
                                + KinetoPhoneStateListener.savedServiceState);

                final RegistrationRulesUtil.RegistrationStatus regStatus = RegistrationRulesUtil
                        .getCurrentRegStatus();
                if (regStatus == RegistrationRulesUtil.RegistrationStatus.STATUS_NOT_REGISTERED) {
                    KinLog.i(TAG, "Not Registered ");
                } else {
                    KinLog.i(TAG, " Registered ");

                }

                // The SIM error toast shows only when the last saved service state is emergency
                // only, power off or out of service and the registration status is not registered.
                // The in-service state is only logged.
                if (((KinetoPhoneStateListener.savedServiceState == ServiceState.STATE_EMERGENCY_ONLY)
                        || (KinetoPhoneStateListener.savedServiceState == ServiceState.STATE_POWER_OFF) || (KinetoPhoneStateListener.savedServiceState == ServiceState.STATE_OUT_OF_SERVICE))
                        && (regStatus == RegistrationRulesUtil.RegistrationStatus.STATUS_NOT_REGISTERED)) {
                    KinLog.i(TAG, "Not Registered Show Toast");
                    Toast.makeText(
                            SmartChatApplication.this,
                            R.string.toast_message_simcard_error_1,
                            Toast.LENGTH_SHORT).show();
                } else if (KinetoPhoneStateListener.savedServiceState == ServiceState.STATE_IN_SERVICE){
                	KinLog.i(TAG, "Registered Show Toast");
                }

            } else {
                KinLog.i(TAG,
                        "mSIMEventReceiver : out of loop :: isActivityFinished : ");
            }

        }
    };

    private void registerForSIMEvent() {
        KinLog.i(TAG, "registerForEvents()");

        IntentFilter intentFilter = new IntentFilter();
        intentFilter
                .addAction("SmartChat:PhoneStateListener.network_service_state");
        registerReceiver(mSIMEventReceiver, intentFilter);

    }

    /**
     * An inner class that runs the engine's full start off the main thread, and it holds a
     * reference to the application.
     */
    class StartEngineTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            Engine.getInstance().start();
            return null;
        }

    }

}

/*
 * Long-lived background service that starts push-messaging registration and runs retries of
 * discovery steps on its own background thread. In onCreate it checks device and manifest support,
 * starts a HandlerThread with a GCMServiceHandler, registers a receiver for the retry broadcast
 * and then starts registration through ServiceDiscovery. Each retry broadcast carries a "token"
 * string that the receiver maps to a message code. The handler then calls ServiceDiscovery or
 * GCMIntentService one message at a time, off the main thread. The last created instance is kept
 * in a static field so other code can reach it as a Context.
 */
package com.selnevan.ello.gcmclient;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;

import com.google.android.gcm.GCMRegistrar;
import com.selnevan.ello.GCMIntentService;
import com.selnevan.ello.activation.ServiceDiscovery;
import com.selnevan.ello.activation.dto.KinLog;

import java.io.UnsupportedEncodingException;

public class GcmService extends IntentService {

    /**
     * Message codes for GCMServiceHandler; the receiver pairs each code with one of the token
     * strings below.
     */
    private static final int EV_DISC_SEND_REGID_RETRY = 1;
    private static final int EV_DISC_GET_SENDERID_RETRY = 2;
    private static final int EV_DISC_UPLOAD_DB_RETRY = 3;
    private static final int EV_DISC_GCM_REG_RETRY = 4;
    private static final int EV_UPDATE_CONTACT_RETRY = 5;
    private static final int EV_GET_CONTACT_RETRY = 6;

    /**
     * Expected values of the "token" extra; they are compared with equals, so spelling and case
     * must match the sender exactly.
     */
    private String GET_SENDERID_RETRY = "GET_SENDERID_RETRY";
    private String SEND_REGID_RETRY = "SEND_REGID_RETRY";
    private String UPLOAD_DB_RETRY = "UPLOAD_DB_RETRY";
    private String GCM_REG_RETRY = "GCM_REG_RETRY";
    private String UPDATE_CONTACT_RETRY = "UPDATE_CONTACT_RETRY";
    private String GET_CONTACT_RETRY = "GET_CONTACT_RETRY";
    /**
     * Set in onCreate and never cleared by this class, so it still refers to the last instance
     * after that instance is destroyed.
     */
    private static Context mContext;
    private Looper handleGCMLooper;
    private GCMServiceHandler mGCMHandler;
    AsyncTask<Void, Void, Void> mRegisterTask;
    private final BroadcastReceiver mHandleMessageReceiver =
            new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    KinLog.d(CommonUtilities.TAG, "onReceive: " + intent.getAction() + "EXTRA_TOKEN" + intent.getStringExtra("token")
                    );
                    String token = intent.getStringExtra("token");
                    // A broadcast without a token is ignored, and a token that matches no branch
                    // is dropped silently.
                    if (token == null) {
                        return;
                    }

                    // This runs on the main thread, so it only posts a message; the actual work
                    // happens later in handleMessage on the handler thread.
                    if (token.equals(SEND_REGID_RETRY)) {
                        mGCMHandler.sendMessage(mGCMHandler.obtainMessage(EV_DISC_SEND_REGID_RETRY));
                    } else if (token.equals(GET_SENDERID_RETRY)) {
                        mGCMHandler.sendMessage(mGCMHandler.obtainMessage(EV_DISC_GET_SENDERID_RETRY));
                    } else if (token.equals(UPLOAD_DB_RETRY)) {
                        mGCMHandler.sendMessage(mGCMHandler.obtainMessage(EV_DISC_UPLOAD_DB_RETRY));
                    } else if (token.equals(GCM_REG_RETRY)) {
                        mGCMHandler.sendMessage(mGCMHandler.obtainMessage(EV_DISC_GCM_REG_RETRY));
                    } else if (token.equals(UPDATE_CONTACT_RETRY)) {
                        mGCMHandler.sendMessage(mGCMHandler.obtainMessage(EV_UPDATE_CONTACT_RETRY));
                    } else if (token.equals(GET_CONTACT_RETRY)) {
                        // This retry is the only one that carries data: the msisdn extra is copied
                        // into the message bundle and is null if the sender left it out.
                        Message msg = mGCMHandler.obtainMessage(EV_GET_CONTACT_RETRY);
                        Bundle bundle = new Bundle();
                        bundle.putString("msisdn", intent.getStringExtra("msisdn"));
                        msg.setData(bundle);
                        mGCMHandler.sendMessage(msg);
                    }
                }
            };


    public GcmService() {
        super("GcmService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        KinLog.i("SmartChat:GCM", "GcmService Oncreate Called ");
        mContext = this;

        // Both checks throw if the device lacks GCM support or the manifest is incomplete, so the
        // service fails before any thread or receiver is set up.
        GCMRegistrar.checkDevice(this);
        GCMRegistrar.checkManifest(this);

        // The handler has to exist before the receiver is registered, because the receiver posts
        // straight to mGCMHandler.
        HandlerThread handleGCMThread = new HandlerThread(
                "GCMServiceHandler", Process.THREAD_PRIORITY_BACKGROUND);
        handleGCMThread.start();
        handleGCMLooper = handleGCMThread.getLooper();
        mGCMHandler = new GCMServiceHandler(handleGCMLooper);

        // On API 33 and above the flagged form is used, and RECEIVER_NOT_EXPORTED limits delivery
        // to broadcasts from this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mHandleMessageReceiver,
                    new IntentFilter(CommonUtilities.INTENT_FOR_DISC_RETRY), Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mHandleMessageReceiver,
                    new IntentFilter(CommonUtilities.INTENT_FOR_DISC_RETRY));
        }
        // Called last, once the handler and the receiver are ready to take retry broadcasts.
        ServiceDiscovery.getDiscoveryServiceInst().startGCMRegister();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed, and the intent
        // may then be null. Because super is not called, IntentService never queues these intents.
        KinLog.d("LocalService", "Received start id : " + startId + " : " + intent);
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent arg0) {
        KinLog.i(CommonUtilities.TAG, "onBind Enter");
        // Returning null means the service can only be started, not bound.
        return null;
    }

    @Override
    public void onDestroy() {
        // Tears down in reverse order of onCreate; quitting the looper discards any retry messages
        // still queued.
        if (mRegisterTask != null) {
            mRegisterTask.cancel(true);
        }
        unregisterReceiver(mHandleMessageReceiver);
        if (handleGCMLooper != null) {
            handleGCMLooper.quit();
        }
        super.onDestroy();
    }
    /**
     * Unlike onDestroy, this also lets GCMRegistrar release its state, and it leaves the handler
     * thread running.
     */
    protected void onStopGcmService() {
        if (mRegisterTask != null) {
            mRegisterTask.cancel(true);
        }
        unregisterReceiver(mHandleMessageReceiver);
        GCMRegistrar.onDestroy(this);
        super.onDestroy();
    }
    /**
     * Returns null until the first onCreate has run.
     */
    public static Context getGCMServiceContext() {
        return mContext;
    }

    @Override
    protected void onHandleIntent(Intent arg0) {

        KinLog.i(CommonUtilities.TAG, "onHandleIntent Enter");
    }

    /**
     * Handles retry messages one at a time on the background looper; as an inner class it can
     * reach the service's fields.
     */
    class GCMServiceHandler extends Handler {
        GCMServiceHandler(Looper looper) {
            super(looper);
        }

        public void handleMessage(Message msg) {
            switch (msg.what) {
                case EV_DISC_SEND_REGID_RETRY: {
                    KinLog.i(CommonUtilities.TAG, "handleMessage : EV_DISC_SEND_REGID_RETRY, Retrying Sending Regn Id to server");
                    GCMIntentService.GCMRegCompletedHandler();
                    break;
                }
                case EV_DISC_GET_SENDERID_RETRY: {
                    KinLog.i(CommonUtilities.TAG, "handleMessage : EV_DISC_GET_SENDERID_RETRY, Calling getContactInformation");
                    // Only logs; this code triggers no retry action.
                    break;
                }
                case EV_DISC_UPLOAD_DB_RETRY: {
                    KinLog.i(CommonUtilities.TAG, "handleMessage : EV_DISC_UPLOAD_DB_RETRY," + "Retrying Upload Contacts to server");
                    // A fresh task is created before every execute, because an AsyncTask instance
                    // can run only once.
                    ServiceDiscovery.getDiscoveryServiceInst().createUploadContactsTask();
                    ServiceDiscovery.getDiscoveryServiceInst().mUploadContactsTask.execute(new Void[0]);
                    break;
                }
                case EV_DISC_GCM_REG_RETRY: {
                    KinLog.i(CommonUtilities.TAG, "handleMessage : EV_DISC_GCM_REG_RETRY,restart the GCM service");
                    // Stops, starts and then registers again, in that order, so that registration
                    // runs against a freshly started service.
                    ServiceDiscovery.getDiscoveryServiceInst().stopGCMService();
                    ServiceDiscovery.getDiscoveryServiceInst().startGCMService();
                    ServiceDiscovery.getDiscoveryServiceInst().startGCMRegister();
                    break;
                }
                case EV_UPDATE_CONTACT_RETRY: {
                    KinLog.i(CommonUtilities.TAG, "handleMessage : EV_UPDATE_CONTACT_RETRY");
                    try {
                        ServiceDiscovery.getDiscoveryServiceInst().handleUpdateContactRetry();
                    } catch (UnsupportedEncodingException e) {
                        // The exception is only printed, and the retry is not rescheduled here.
                        e.printStackTrace();
                    }
                    break;
                }
                case EV_GET_CONTACT_RETRY: {
                    KinLog.i(CommonUtilities.TAG, "handleMessage : EV_GET_CONTACT_RETRY," + "Retrying Getting Contact Info");
                    String msisdn = msg.getData().getString("msisdn");
                    // Same create-then-execute pattern as the upload retry; a null msisdn is
                    // passed through as is.
                    ServiceDiscovery.getDiscoveryServiceInst().createSendContactReqTask();
                    ServiceDiscovery.getDiscoveryServiceInst().mSendContactReqTask.execute(msisdn);
                    break;
                }
            }
            // Every message, including unknown codes, is passed on to the base Handler, whose
            // handleMessage does nothing by default.
            super.handleMessage(msg);
        }
    }
}

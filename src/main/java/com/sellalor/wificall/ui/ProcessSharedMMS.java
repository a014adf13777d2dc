/*
 * Handles a broadcast carrying a shared message. If the engine is running, the message extras go
 * to AdHocMessageFragment. Otherwise, on KitKat or later, when this app is the default SMS app and
 * activation is complete, the same intent is redirected to NgnEngineStartService.
 * beginNgnEngineService and finishNgnEngineService share one static partial wake lock, guarded by
 * a monitor object. The lock is acquired before each service start and is released only when
 * stopSelfResult confirms the given start id.
 */
package com.sellalor.wificall.ui;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.PowerManager;

import com.selnevan.ello.NgnEngineStartService;
import com.selnevan.ello.activation.ServiceActivationUtil;
import com.selnevan.ello.activation.dto.KinLog;
import com.selnevan.ello.ngn.NgnEngine;
import com.selnevan.ello.ui.util.UIUtils;

public class ProcessSharedMMS extends BroadcastReceiver {
    private static final String TAG = ("SmartChat:" + ProcessSharedMMS.class.getSimpleName());

    /**
     * Guards access to the wake lock
     */
    private static final Object mStartNgnEngineServiceSync = new Object();

    /**
     * Wake lock held while the engine start service is started
     */
    private static PowerManager.WakeLock mStartingService;

    @Override
    public void onReceive(Context context, Intent intent) {


        String action = intent.getAction();

        KinLog.d(TAG, "Enter onReceive : Action : " + action);

        // Once the engine is started, the message is forwarded at once with no wake lock.
        if (NgnEngine.getInstance().isStarted()) {
            KinLog.i(TAG, "Engine is started. Handle message");
            startAdHocActivity(intent);
        } else if (UIUtils.hasKitKat() && UIUtils.isDefaultSmsApp()) {
            KinLog.i(TAG, "Kit-Kat and Default app so start the Engine");
            // The outer test is repeated here with the activation check added; if activation is
            // incomplete, the broadcast is dropped.
            if (ServiceActivationUtil.isServiceActivationComplete(context) && UIUtils.hasKitKat() && UIUtils.isDefaultSmsApp()) {
                KinLog.i(TAG, "Kit-Kat and Default app so start the engine");
                // The incoming intent is reused, so its extras reach the start service.
                intent.setClass(context, NgnEngineStartService.class);
                beginNgnEngineService(context, intent);
            }
        }
    }

    public static void beginNgnEngineService(Context context, Intent intent) {
        synchronized (mStartNgnEngineServiceSync) {
            // The lock is created once and then shared by every later start.
            if (mStartingService == null) {
                PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                mStartingService = pm.newWakeLock(
                        PowerManager.PARTIAL_WAKE_LOCK, "StartingAlertService");
                // Without reference counting, repeated acquires do not stack, and a single release
                // frees the lock.
                mStartingService.setReferenceCounted(false);
                KinLog.d(TAG, "WakeLock created with reference count false");
            }
            KinLog.d(TAG, "BENCHMARKING Wakelock mStartingService aquired");
            // The lock is acquired before startService so the device stays awake until the service
            // runs.
            mStartingService.acquire();
            context.startService(intent);
        }
    }

    public static void finishNgnEngineService(Service service, int startId) {
        synchronized (mStartNgnEngineServiceSync) {
            if (mStartingService != null) {
                // stopSelfResult is true only when startId is the latest start, so an earlier
                // finish leaves the lock held for a newer start.
                if (service.stopSelfResult(startId)) {
                    KinLog.d(TAG, "BENCHMARKING Wakelock mStartingService released");
                    mStartingService.release();
                }
            }
        }
    }

    public static void startAdHocActivity(Intent intent) {
        KinLog.i(TAG, "startAdHocActivity");
        String type = intent.getType();
        String messageText = intent.getStringExtra("sms_body");
        String number = intent.getStringExtra("address");
        String subject = intent.getStringExtra("subject");
        Uri imageUri = (Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM);
        KinLog.d(TAG, "type : " + type + " messageText : " + messageText + " number : " + number + " subject : " + subject + " imageUri : " + imageUri);
        // Copies the type, body, address, subject and stream extras into an ACTION_SEND intent; a
        // new task is needed because the application context starts it.
        Intent intentAdHocIntent = new Intent(Intent.ACTION_SEND, null, SmartChatApplication.getContext(), AdHocMessageFragment.class);
        intentAdHocIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intentAdHocIntent.setType(type);
        intentAdHocIntent.putExtra("sms_body", messageText);
        intentAdHocIntent.putExtra("address", number);
        intentAdHocIntent.putExtra("subject", subject);
        intentAdHocIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
        SmartChatApplication.getContext().startActivity(intentAdHocIntent);
    }
}

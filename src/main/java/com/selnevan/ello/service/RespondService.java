/*
 * An IntentService whose onHandleIntent runs on the service's worker thread, one intent at a time;
 * for each non-null intent it logs the action and shows it in a long toast.
 */
package com.selnevan.ello.service;

import android.app.IntentService;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import com.selnevan.ello.activation.dto.KinLog;
import com.selnevan.ello.ui.util.UIUtils;

public class RespondService extends IntentService {

    private static final String TAG = "SmartChat::RespondService";

    
    public RespondService() {
        // TAG is passed on as the name of the worker thread.
        super(TAG);
           
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        KinLog.d(TAG, "onHandleIntent");
        if (intent != null) {
            KinLog.d(TAG, "intent Action: " + intent.getAction());
            Toast.makeText(getApplicationContext(), "intent action: "
                    + intent.getAction(), Toast.LENGTH_LONG).show();

            // The check is gated on Jelly Bean MR2 because
            // TelephonyManager.ACTION_RESPOND_VIA_MESSAGE first exists at that API level.
            if (UIUtils.hasJellyBeanMR2()) {
                // The result is not used yet
                boolean isRespondViaMessage = TelephonyManager.ACTION_RESPOND_VIA_MESSAGE
                        .equals(intent.getAction());
            }     
                    
        }
    }

}

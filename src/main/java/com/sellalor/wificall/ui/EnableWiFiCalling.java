/*
 * Shows a non-cancelable two-button dialog asking whether to enable calling on the Wi-Fi access
 * point named by the "ssid" intent extra, and stores the answer through ProviderUtil.updateAPState
 * as state 1 or 0. The activity closes itself when the extra is blank, on either button, in
 * onPause, and when its receiver sees Wi-Fi drop. Between onStart and onStop a connectivity
 * receiver watches for a connection to a different access point. When that access point is not yet
 * in the database, the receiver records it and, if the ask_to_enable setting allows, replaces this
 * prompt with a new instance for the new SSID.
 */
package com.sellalor.wificall.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;

import com.sellalor.wificall.R;
import com.sellalor.wificall.ui.factory.DialogFactory;
import com.selnevan.ello.Engine;
import com.selnevan.ello.activation.dto.KinLog;
import com.selnevan.ello.provider.ProviderUtil;
import com.selnevan.ello.ui.util.FeaturesUtil;

public class EnableWiFiCalling extends Activity {
    private static final String TAG = "SmartChat:EnableWiFiCalling";

    /**
     * SSID this prompt asks about. Both button handlers write their state for it, and the receiver
     * compares new connections against it.
     */
    private String ssidConnected;
    /**
     * Prompt built in onCreate. It stays null when the SSID extra is blank, which is why every
     * dismiss checks it for null first.
     */
    private AlertDialog mAlertDialog;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        KinLog.d(TAG, "onCreate Enter");
        
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    
        ssidConnected = getIntent().getExtras().getString("ssid");
        // A whitespace-only SSID counts as missing, so the activity finishes without showing
        // anything.
        if (ssidConnected != null && ssidConnected.trim().length() > 0) {
            KinLog.d(TAG, "ssidConnected NOT null");
            
            /* On-click listeners for the buttons */
            OnClickListener enableListener = new OnClickListener() {
                @Override
                public void onClick(View v) {
                    KinLog.d(TAG, "enableListener onClick");
                    
                    // State 1 enables the access point for calling. The dialog is dismissed before
                    // finish so it does not outlive the activity's window.
                    ProviderUtil.updateAPState(EnableWiFiCalling.this, ssidConnected, 1);
                    if (mAlertDialog != null && mAlertDialog.isShowing()) {
                        mAlertDialog.dismiss();
                    }
                    
                    finish();
                }
            };
            
            OnClickListener disableListener = new OnClickListener() {
                @Override
                public void onClick(View v) {
                    KinLog.d(TAG, "disableListener onClick");
                    
                    // Cancel stores state 0 for the same SSID, then closes the prompt the same
                    // way.
                    ProviderUtil.updateAPState(EnableWiFiCalling.this, ssidConnected, 0);
                    if (mAlertDialog != null && mAlertDialog.isShowing()) {
                        mAlertDialog.dismiss();
                    }
                    
                    finish();
                }
            };
            
            /*
             * Dialog displaying the prompt asking user to enable SmartChat from AP
             */
            
            mAlertDialog = (AlertDialog) DialogFactory.dialogWithTwoButtonsAndBoldMessage(this,
                    getString(R.string.manage_wifi_prompt_header),
                    getString(R.string.manage_wifi_prompt), ssidConnected,
                    enableListener/*Ok*/, disableListener/*Cancel*/, 0,
                    R.string.ok_button, R.string.cancel);
            /* Set the dialog NOT cancelable i.e. it cannot be dismissed by pressing the back key */
            mAlertDialog.setCancelable(false);
            mAlertDialog.show();
        } else {
            KinLog.d(TAG, "ssidConnected null");
            
            finish();
        }
        
        KinLog.d(TAG, "onCreate Exit");
    }

    /**
     * Registered in onStart and unregistered in onStop, so it reacts only while the activity is
     * started. It acts only on CONNECTIVITY_ACTION broadcasts and reads the NetworkInfo extra they
     * carry.
     */
    private final BroadcastReceiver mWifiReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            KinLog.d(TAG, "mWifiReceiver onReceive : action : " + action);

            if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                NetworkInfo info = (NetworkInfo) intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
                int netType = 0;
                // Nothing further happens when the broadcast carries no NetworkInfo.
                if (info == null) {
                    /*
                     * No Active Network
                     */
                    KinLog.d(TAG, "mWifiReceiver : No Active Network");
                } else {
                    netType = info.getType();
                    // Only a Wi-Fi network that is both connected and available goes down this
                    // path; other network types are ignored.
                    if (info != null && (netType == ConnectivityManager.TYPE_WIFI) && info.isConnected() && info.isAvailable()) {
                        KinLog.d(TAG, "mWifiReceiver : ConnectivityManager.TYPE_WIFI");
                        NetworkInfo.DetailedState detailedState = info.getDetailedState();
                        KinLog.d(TAG, "mWifiReceiver : detailedState : " + detailedState);
                        if (detailedState == NetworkInfo.DetailedState.CONNECTED) {
                            KinLog.d(TAG, "mWifiReceiver : CONNECTED");
                            WifiManager mWifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                            if (mWifiManager != null && mWifiManager.getConnectionInfo() != null) {
                                KinLog.d(TAG, "mWifiReceiver : values not null");
                                // WifiInfo.getSSID wraps UTF-8 names in double quotes, so the name
                                // passes through FeaturesUtil.removeDoubleQuotes before being
                                // compared with ssidConnected.
                                String ssidNW = mWifiManager.getConnectionInfo().getSSID();
                                String ssid = FeaturesUtil.removeDoubleQuotes(ssidNW);
                                // Reconnecting to the access point already being prompted about
                                // keeps the dialog open and changes nothing.
                                if (ssid != null && ssid.equals(ssidConnected)) {
                                    KinLog.d(TAG, "mWifiReceiver : networks same");
                                } else {
                                	/*
                                	 * Check if the connecting AP is saved in the DB
                                	 */
                                    boolean isAlreadyExistingInDB = ProviderUtil.isSSIDSavedInDB(context, ssid);
                                    KinLog.d(TAG, "mWifiReceiver : WIFI_SERVICE isAlreadyExistingInDB : "+ isAlreadyExistingInDB);
                                    // Only a network not yet in the database leads to a write.
                                    // Each new SSID is therefore recorded once with state 1 or 0,
                                    // and later connections to it do nothing here.
                                    if (!isAlreadyExistingInDB) {
                                        // The current prompt closes before the decision below,
                                        // whichever way it goes. Any new prompt is a separate
                                        // activity instance.
                                        finish();
                                        /*
                                         * Check if the "ask_to_enable" setting is TRUE.
                                         * If TRUE, prompt user to enable SmartChat.
                                         */
                                        boolean askToEnableFlag = Engine.getInstance().getConfigurationService().getBoolean("ask_to_enable", true);
                                        KinLog.d(TAG, "mWifiReceiver : WIFI_SERVICE ASK_TO_ENABLE : " + askToEnableFlag);
                                        // With ask_to_enable true (the default when unset), the
                                        // SSID is stored with state 1 before the user answers. A
                                        // new instance of this activity is then started in a new
                                        // task with the SSID extra to show the prompt.
                                        if (askToEnableFlag) {
                                            KinLog.d(TAG, "mWifiReceiver : askToEnable");
                                            ProviderUtil.addNewApToDatabase(context, ssid, 1);
                                            Intent showPopupIntent = new Intent(context, EnableWiFiCalling.class);
                                            showPopupIntent.putExtra("ssid", ssid);
                                            showPopupIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            context.startActivity(showPopupIntent);
                                        } else {
                                            KinLog.d(TAG, "mWifiReceiver : askToEnable else");
                                            // With ask_to_enable false, the SSID is stored with
                                            // state 0 and no prompt appears.
                                            ProviderUtil.addNewApToDatabase(context, ssid, 0);
                                        }
                                    } else {
                                        KinLog.d(TAG, "mWifiReceiver : DetailedState.CONNECTED");
                                    }
                                }
                            }
                        } else if (detailedState == NetworkInfo.DetailedState.DISCONNECTED) {
                            // Wi-Fi reaching DISCONNECTED closes the prompt without storing an
                            // answer.
                            KinLog.d(TAG, "mWifiReceiver : DetailedState.DISCONNECTED : dismiss popup");
                            EnableWiFiCalling.this.finish();
                        }
                    } else if (info != null && (netType == ConnectivityManager.TYPE_WIFI) && (info.isConnected() == false)) {
                        // A Wi-Fi NetworkInfo that is not connected also closes the prompt without
                        // writing any state.
                        KinLog.d(TAG, "mWifiReceiver : !networkInfo.isConnected() : dismiss popup");
                        EnableWiFiCalling.this.finish();
                    }
                }
            }
        }
    };

    @Override
    protected void onStart() {
        KinLog.d(TAG, "Enter onStart");
        super.onStart();

        // Listening starts here to pair with the unregister call in onStop.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(mWifiReceiver, intentFilter);
    }

    @Override
    protected void onPause() {
        KinLog.d(TAG, "Enter onPause");
        super.onPause();
	// Leaving the foreground dismisses and finishes the prompt, so it never resumes later. The
	// SSID then keeps whatever state was stored before the dialog appeared, such as the 1 written
	// by the receiver for a new access point.
	if (mAlertDialog != null && mAlertDialog.isShowing()) {
	    mAlertDialog.dismiss();
	}
	finish();
    }

    @Override
    protected void onStop() {
        KinLog.d(TAG, "Enter onStop");
        super.onStop();
        // Balances the registration made in onStart.
        unregisterReceiver(mWifiReceiver);
    }

    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
    	boolean ret = false;
    	
    	// The back key is consumed and does nothing, so the prompt closes only through its
    	// buttons, onPause or the connectivity paths above.
    	if (keyCode == KeyEvent.KEYCODE_BACK) {
    		KinLog.d(TAG, "KEYCODE_BACK Pressed : Extra check : NO ACTION");
    		ret = true;
    	}
    	else {
    		ret = super.onKeyDown(keyCode, event);
    	}

    	return ret;
	}
}

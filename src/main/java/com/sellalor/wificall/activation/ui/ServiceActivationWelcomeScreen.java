/*
 * Welcome screen shown during service activation that routes the user on once they tap Start. If
 * the SMS-over-IP setting is on, it opens the messaging welcome screen and closes. Otherwise it
 * waits for the engine's second phase, showing a progress dialog until a NativeService state
 * broadcast arrives and retries. It then either asks for address-book access before starting
 * service discovery, or skips discovery. In both cases it marks the ACS procedure complete,
 * launches the main screen and finishes. The progress dialog, the confirmation dialog and the
 * broadcast receiver are instance state shared by these steps.
 */
package com.sellalor.wificall.activation.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import com.sellalor.wificall.R;
import com.sellalor.wificall.ui.AboutView;
import com.sellalor.wificall.ui.ConversationLists;
import com.sellalor.wificall.ui.Utils;
import com.sellalor.wificall.ui.WiFiCallingSettingsScreen;
import com.sellalor.wificall.ui.factory.DialogFactory;
import com.selnevan.ello.Engine;
import com.selnevan.ello.NativeService;
import com.selnevan.ello.activation.ConfigurationPullOnVersion;
import com.selnevan.ello.activation.ServiceDiscovery;
import com.selnevan.ello.activation.dto.KinLog;
import com.selnevan.ello.ngn.NgnEngine;
import com.selnevan.ello.ui.util.FeaturesUtil;
import com.selnevan.ello.ui.util.RegistrationRulesUtil;

public class ServiceActivationWelcomeScreen extends Activity{
	private static final String TAG = "SmartChat:ServiceActivationWelcomeScreen";
	private static final int SHOW_PROGRESS_DIALOG = 100;
	private static final int DISMISS_PROGRESS_DIALOG = 101;
	/**
	 * Display-name identity read in onCreate; the discovery confirmation passes it to
	 * ServiceDiscovery.setParams. Being static, it keeps the last value read by any instance.
	 */
	private static String number;
	final Context mContext = this;
	private Button elloStartButton;
	private Dialog progressDialog;
	private BroadcastReceiver engineStartedReceiver;
	AlertDialog mAlertDialog;
	
	/** Shows or dismisses the progress dialog on request. */
	private final Handler progressDialogHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			KinLog.d(TAG,
					"progressDialogHandler called : msg.what : " + msg.what);
			switch (msg.what) {
				case SHOW_PROGRESS_DIALOG: {
					KinLog.i(TAG, "handleMessage : SHOW_PROGRESS_DIALOG");
					showProgressDialog();
					break;
				}
				case DISMISS_PROGRESS_DIALOG: {
					KinLog.i(TAG, "handleMessage : DISMISS_PROGRESS_DIALOG");
					// The dialog is created lazily by showProgressDialog, so a dismiss request can
					// arrive before any dialog exists.
					if (progressDialog != null) {
						progressDialog.dismiss();
					}
					break;
				}
				default: {
					super.handleMessage(msg);
					break;
				}
			}
		}
	};	
	
	/**
	 * Get the Engine instance
	 * 
	 * @return Engine instance
	 */
	protected NgnEngine getEngine() {
		return Engine.getInstance();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		KinLog.i(TAG, "Enter onCreate");

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Read through the secure getter with an empty-string default, so a missing entry yields
		// "" rather than null.
		number = Engine
				.getInstance()
				.getConfigurationService()
				.getStringSecure(
						"IDENTITY_DISPLAY_NAME.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", "");

		Point size = new Point();
		WindowManager windowManager = getWindowManager();
		int Measuredwidth = 0; 
		int Measuredheight = 0;

		// API 13 and later fill a Point via getSize; older releases fall back to the Display
		// getters.
		if(Build.VERSION.SDK_INT >= 13){
			windowManager.getDefaultDisplay().getSize(size);
			Measuredwidth = size.x;
			Measuredheight = size.y;
		} else{
			Display display = windowManager.getDefaultDisplay();
			Measuredwidth = display.getWidth();
			Measuredheight = display.getHeight();
		}

		KinLog.d(TAG, "Measuredwidth =" + Measuredwidth
				+ " Measuredheight= " + Measuredheight);
		// The layout is chosen by width alone: 480 px or less picks the normal layout, so 480x800
		// gets it and 720x1280 gets the full layout.
		if (Measuredwidth <= 480) {
			setContentView(R.layout.service_activation_welcome_screen_normal);
		} else {
			setContentView(R.layout.service_activation_welcome_screen);
		}

		elloStartButton = (Button) findViewById(R.id.btn_start_ello);
		elloStartButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				KinLog.i(TAG, "onClick()");

				boolean isSMSOverIPEnabled =Engine.getInstance().getConfigurationService()
						.getBoolean("WIFI_SMS_CONFIG_PREFS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", false);
				
				// With SMS over IP enabled, the messaging welcome screen takes over activation and
				// this screen closes.
				if(isSMSOverIPEnabled){
					startServiceActivationMessagingActivity(ServiceActivationWelcomeScreen.this);
					ServiceActivationWelcomeScreen.this.finish();
				} else {
					handleSMSOverIPDisabled();
				}				
			}
		});

		// While the progress dialog shows, the engine state event dismisses it and runs the start
		// flow again. Unregistered in onDestroy.
		engineStartedReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Broadcasts count only while the user is waiting on the progress dialog; any
				// other state event is ignored.
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialogHandler.sendMessage(progressDialogHandler.obtainMessage(DISMISS_PROGRESS_DIALOG));
					handleSMSOverIPDisabled();
				}
			}
		};
		registerReceiver(engineStartedReceiver, new IntentFilter(NativeService.ACTION_STATE_EVENT));
	}
	
	/**
	 * Until the engine reports phase 2 started, this shows the progress dialog and returns; the
	 * receiver calls it again on the next state event. After phase 2 it either asks for contact
	 * access (discovery supported) or goes straight to the main screen.
	 */
	private void handleSMSOverIPDisabled() {
		if(Engine.getInstance().isPhase2Started()){
				KinLog.i(TAG,"Engine.getInstance().isPhase2Started()");
				if(FeaturesUtil.isDiscoveryFeatureSupported()){
						final View.OnClickListener negListener = new View.OnClickListener() {
						        @Override
						        public void onClick(final View v) {
						        // Cancel only closes the dialog, so the user stays here and can
						        // tap Start again.
						        mAlertDialog.dismiss();
						        }
						    };
						    final View.OnClickListener posListener = new View.OnClickListener() {
								@Override
								public void onClick(View v) {									
									KinLog.i(TAG, " call startConvListViewActivity & startDiscovery" +
											" number: "+number);
									mAlertDialog.dismiss();
									
									// The user's consent is stored and committed before any
									// discovery work begins.
									Engine.getInstance()
									.getConfigurationService()
									.putBoolean(
											"DISCOVERY_AUTH_CONFIRMATION.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry",
											true);
								Engine.getInstance().getConfigurationService()
										.commit();

									// setParams runs first so the later discovery calls use this
									// context and number; contact loading is reported finished
									// before StartDiscovery runs.
									ServiceDiscovery.getDiscoveryServiceInst().setParams(mContext, number);
									ServiceDiscovery.getDiscoveryServiceInst().startGCMService();
							ServiceDiscovery.getDiscoveryServiceInst().new LoadContactCallBack().onLoadContactFinished(true);
									ConfigurationPullOnVersion.getConfigurationPullOnVersionInst().startActivationVersionValidityTimer();
									ServiceDiscovery.getDiscoveryServiceInst().StartDiscovery();		
									
									roveInSerActEnabled();
									launchMainActivity (mContext);
									finish();
								}
						    };
						    // Two-button dialog with OK bound to posListener and Cancel to
						    // negListener.
						    mAlertDialog = (AlertDialog) DialogFactory.dialogWithTwoButtons(
						    mContext,
						    mContext.getString(R.string.Address_book_Access_title),
						    mContext.getString(R.string.Address_book_access_message),
						    posListener,
						    negListener,
						    0,
						    R.string.ok_button,
						    R.string.Cancel_message);
						    mAlertDialog.show();
				}
				else
				{
					KinLog.i(TAG," DiscoveryAuth is false so do not do service discovery");	
					// Without discovery support the same completion steps run without asking for
					// consent.
					roveInSerActEnabled();
					launchMainActivity (this);
					ConfigurationPullOnVersion.getConfigurationPullOnVersionInst().startActivationVersionValidityTimer();
					finish();
				}
		} else{
				KinLog.d(TAG, "!Engine.getInstance().isPhase2Started()");
				progressDialogHandler.sendMessage(progressDialogHandler.obtainMessage(SHOW_PROGRESS_DIALOG));
			}
	}

	/**
	 * Show progress dialog with status message
	 */
	public void showProgressDialog() {
		KinLog.i(TAG, "showProgressDialog()");

		// One dialog instance is built and reused by later show requests.
		if (progressDialog == null) {
			progressDialog = (AlertDialog) DialogFactory.progressDialog(
					ServiceActivationWelcomeScreen.this,
					getString(R.string.progress_dialog_please_wait));
		}
		if (progressDialog != null) {
			progressDialog.show();
		} else {
			KinLog.w(TAG, "progressDialog == null : cannot show progress dialog");
		}
	}
	
	private void roveInSerActEnabled() {
		KinLog.i(TAG, "roveInSerActEnabled()");
		RegistrationRulesUtil.OnACSProcedureComplete();
	}

	/**
	 * A missing target activity is logged instead of thrown, so the caller's finish() still runs.
	 */
	private static void startServiceActivationMessagingActivity(Context mContext) {
		try {
			Intent startIntent = new Intent(
					mContext, ServiceActivationWelcomeMessagingScreen.class);
			mContext.startActivity(startIntent);
		} catch (ActivityNotFoundException e) {
			KinLog.e(TAG, "startDialerActivity: " + e);
		}
	}
	/**
	 * Picks the main screen from the launch mode: a Wi-Fi-calling launch opens AboutView when IP
	 * calling is enabled, else the Wi-Fi calling settings; any other launch opens
	 * ConversationLists.
	 */
	private static void launchMainActivity(Context mContext) {
        KinLog.i(TAG, "launchMainActivity()");
        Intent startIntent = null;
        KinLog.i(TAG,"Utils.isWiFiCallingLaunch : "+Utils.isWiFiCallingLaunch);
        if (Utils.isWiFiCallingLaunch) {
            if (FeaturesUtil.isIPCallingEnabled()) {
                startIntent = new Intent(mContext, AboutView.class);
                // Only this branch adds FLAG_ACTIVITY_NEW_TASK and the isDefaultSMSApp extra.
                startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startIntent.putExtra("isDefaultSMSApp", true);
            } else {
                startIntent = new Intent(mContext, WiFiCallingSettingsScreen.class);
            }
        } else {
            startIntent = new Intent(mContext, ConversationLists.class);
        }

        if (startIntent != null) {
            KinLog.i(TAG, "launchMainActivity() With NewTask");
            try {
                mContext.startActivity(startIntent);
            } catch (ActivityNotFoundException e) {
                KinLog.e(TAG, "startDialerActivity: " + e);
            }
        }
    }
	@Override
	public void onResume() {
		KinLog.i(TAG, "onResume Enter");
		super.onResume();
	}

	@Override
	protected void onStart() {
		KinLog.i(TAG, "onStart Enter");
		super.onStart();
	}

	@Override
	protected void onRestart() {
		KinLog.i(TAG, "onRestart Enter");
		super.onRestart();
	}

	@Override
	public void onDestroy() {
		KinLog.i(TAG, "OnDestroy");
		// Pairs with the registerReceiver call in onCreate.
		unregisterReceiver(engineStartedReceiver);
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		KinLog.i(TAG, "onBackPressed()");
		super.onBackPressed();
	}
}

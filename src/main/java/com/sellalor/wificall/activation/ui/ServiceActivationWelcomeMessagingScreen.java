/*
 * Welcome screen at the end of activation, with one launch button. If the engine's phase 2 has not
 * started, pressing it shows a progress dialog through progressDialogHandler. A receiver for
 * NativeService.ACTION_STATE_EVENT then dismisses that dialog and clicks the button again, so the
 * check runs once more when the engine reports a state change. Once phase 2 has started, the
 * button either marks the ACS procedure complete and opens the main screen directly (discovery not
 * supported), or first asks for address book access and starts service discovery.
 * launchMainActivity picks the main screen from Utils.isWiFiCallingLaunch and the IP calling
 * feature.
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

public class ServiceActivationWelcomeMessagingScreen extends Activity {
	private static final String TAG = "SmartChat:"
			+ ServiceActivationWelcomeMessagingScreen.class.getSimpleName();
	private Button elloLaunchButton;
	/**
	 * Registered in onCreate and unregistered in onDestroy; the two calls must stay paired.
	 */
	private BroadcastReceiver engineStartedReceiver;
	/**
	 * Created in onCreate; showProgressDialog replaces it with a fresh dialog each time it shows
	 * one.
	 */
	private Dialog progressDialog;
	AlertDialog mAlertDialog;
	/**
	 * Static, read from secure configuration with "" as default, and passed to
	 * ServiceDiscovery.setParams once the user accepts.
	 */
	private static String number;
	/**
	 * Message codes handled by progressDialogHandler.
	 */
	private final static int SHOW_PROGRESS_DIALOG = 100;
	private final static int DISMISS_PROGRESS_DIALOG = 101;

	protected NgnEngine getEngine() {
		return Engine.getInstance();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		KinLog.i(TAG, "Enter onCreate");
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		engineStartedReceiver = new BroadcastReceiver() {

			/**
			 * Called when the engine state event is broadcast; if the progress
			 * dialog is showing, it is dismissed and the launch button flow is
			 * run again.
			 * 
			 * @param context
			 *            the android context
			 * @param intent
			 *            the received intent
			 * 
			 */
			@Override
			public void onReceive(Context context, Intent intent) {
				// Acts only while the dialog is showing, which means launch was pressed before
				// phase 2 started; other state events are ignored.
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialogHandler.sendMessage(progressDialogHandler
							.obtainMessage(DISMISS_PROGRESS_DIALOG));
					// The click runs right away, while the dismiss is queued. If phase 2 has still
					// not started, a SHOW message queues behind the DISMISS, so the old dialog
					// closes and a new one opens.
					elloLaunchButton.performClick();
				}
			}
		};
		number = Engine
				.getInstance()
				.getConfigurationService()
				.getStringSecure(
						"IDENTITY_DISPLAY_NAME.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", "");
		// Built before the receiver is registered, so the receiver's check always finds a dialog
		// object.
		createProgressDialog();
		IntentFilter intentFilter = new IntentFilter(NativeService.ACTION_STATE_EVENT);
		registerReceiver(engineStartedReceiver, intentFilter);

		int Measuredwidth = 0;
		int Measuredheight = 0;
		Point size = new Point();
		WindowManager windowManager = this.getWindowManager();
		if (android.os.Build.VERSION.SDK_INT >= 13) {
			windowManager.getDefaultDisplay().getSize(size);
			Measuredwidth = size.x;
			Measuredheight = size.y;
		} else {
			Display display = windowManager.getDefaultDisplay();
			Measuredwidth = display.getWidth();
			Measuredheight = display.getHeight();
		}
		KinLog.d(TAG, "Measuredwidth =" + Measuredwidth + " Measuredheight= "
				+ Measuredheight);
		if (Measuredwidth <= 480) {

			setContentView(R.layout.service_activation_messaging_welcome_screen_normal);

		} else {
			setContentView(R.layout.service_activation_messaging_welcome_screen);
		}
		elloLaunchButton = (Button) findViewById(R.id.btn_launch_ello);
		// Captured because inside the nested listeners "this" refers to the listener, not the
		// activity.
		final Context screen = this;
		elloLaunchButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				
				if (Engine.getInstance().isPhase2Started()) {
					
					KinLog.i(TAG, "Engine.getInstance().isPhase2Started()");
					// Without discovery the steps are: mark ACS complete, open the main screen,
					// start the activation version validity timer, then finish.
					if (! FeaturesUtil.isDiscoveryFeatureSupported()) {
						KinLog.i(TAG, " DiscoveryAuth is false so do not do service discovery");
						roveInSerActEnabled();
						launchMainActivity(ServiceActivationWelcomeMessagingScreen.this);
						ConfigurationPullOnVersion
								.getConfigurationPullOnVersionInst()
								.startActivationVersionValidityTimer();
						finish();
					} else {

						// Cancel only closes the dialog; the user stays here and can press launch
						// again.
						View.OnClickListener negListener = new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								mAlertDialog.dismiss();
							}
						};

						View.OnClickListener posListener = new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								KinLog.i(TAG,
										" call startConvListViewActivity & startDiscovery number: " + number);
								mAlertDialog.dismiss();

								// The consent flag is put and committed before any discovery work
								// starts.
								Engine.getInstance()
								.getConfigurationService().putBoolean("DISCOVERY_AUTH_CONFIRMATION.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry",
										true);
						Engine.getInstance().getConfigurationService().commit();
								
								// Discovery is set up in this order: params, GCM service, the
								// contact load callback called directly with true, then the
								// version timer, then StartDiscovery.
								ServiceDiscovery
										.getDiscoveryServiceInst().setParams(screen, number);
								ServiceDiscovery
										.getDiscoveryServiceInst().startGCMService();
								 (ServiceDiscovery
												.getDiscoveryServiceInst()).new
										 LoadContactCallBack().onLoadContactFinished(true);
								
								ConfigurationPullOnVersion
										.getConfigurationPullOnVersionInst()
										.startActivationVersionValidityTimer();
								ServiceDiscovery
										.getDiscoveryServiceInst().StartDiscovery();
								
								roveInSerActEnabled();
								
								launchMainActivity(screen);
						
								finish();
							}

						};

						mAlertDialog = (AlertDialog) DialogFactory
								.dialogWithTwoButtons(screen,
										screen.getString(R.string.Address_book_Access_title),
										screen.getString(R.string.Address_book_access_message),
										posListener, negListener, 0,
										R.string.ok_button, R.string.Cancel_message);
						mAlertDialog.show();

					}

					
				} else {
					KinLog.d(TAG,
							"!Engine.getInstance().isPhase2Started()");
					// Phase 2 not started yet; the receiver above picks the flow up again on the
					// next state event.
					progressDialogHandler
							.sendMessage(progressDialogHandler
									.obtainMessage(SHOW_PROGRESS_DIALOG));
				}

			}
		});

	}

	/**
	 * Builds the dialog without showing it.
	 */
	private void createProgressDialog() {
		KinLog.i(TAG, "createProgressDialog()");
		progressDialog = (AlertDialog) DialogFactory
				.progressDialog(
						this,
						getString(R.string.progress_dialog_please_wait));

	}
	
	/**
	 * Called with this activity from both button paths. A WiFi calling launch with IP calling
	 * enabled opens AboutView with FLAG_ACTIVITY_NEW_TASK and an isDefaultSMSApp extra of true. A
	 * WiFi calling launch without IP calling opens the settings screen. Any other launch opens the
	 * conversation list.
	 */
	private static void launchMainActivity(Context mContext) {
		
		KinLog.i(TAG,
				"launchMainActivity()");
		KinLog.i(TAG,
				"Utils.isWiFiCallingLaunch : " + Utils.isWiFiCallingLaunch);
		
		Intent startIntent = null;

		if (Utils.isWiFiCallingLaunch) {
			if (FeaturesUtil.isIPCallingEnabled()) {
				startIntent = new Intent(mContext, AboutView.class);
				startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startIntent.putExtra("isDefaultSMSApp", true);
			} else {
				startIntent = new Intent(mContext, WiFiCallingSettingsScreen.class);
			}
		} else {
			startIntent =
					new Intent(mContext, ConversationLists.class);
		}
		if (startIntent != null) {
			KinLog.i(TAG,
					"launchMainActivity() With NewTask");
			// A missing target activity is only logged, and the callers still finish this screen.
			try {
				mContext.startActivity(startIntent);
			} catch (ActivityNotFoundException ex) {
				KinLog.e(TAG, "startDialerActivity: " + ex);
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
		super.onDestroy();
		unregisterReceiver(engineStartedReceiver);
		finish();
	}

	/**
	 * Builds a new dialog only while the field is non-null; since onCreate always sets it, the
	 * else branch only logs.
	 */
	public void showProgressDialog() {
		KinLog.i(TAG, "showProgressDialog()");

		if (progressDialog != null) {
			progressDialog = (AlertDialog) DialogFactory
					.progressDialog(this,
							getString(R.string.progress_dialog_please_wait));
			progressDialog.show();
		} else {
			KinLog.w(TAG,
					"progressDialog == null : cannot show progress dialog");
		}

	}

	@Override
	public void onBackPressed() {
		KinLog.i(TAG, "onBackPressed()");
		super.onBackPressed();
	}

	/**
	 * Called on both launch paths before the main screen is opened.
	 */
	private void roveInSerActEnabled() {
		KinLog.i(TAG, "roveInSerActEnabled()");
		RegistrationRulesUtil.OnACSProcedureComplete();
	}
	
	/**
	 * Created as this activity is constructed, so its messages run on that thread's looper; all
	 * dialog show and dismiss requests go through it.
	 */
	private final Handler progressDialogHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			KinLog.d(TAG, "progressDialogHandler called : msg.what : "
					+ msg.what);

			switch (msg.what) {
			case SHOW_PROGRESS_DIALOG:
				KinLog.i(TAG, "handleMessage : SHOW_PROGRESS_DIALOG");
				showProgressDialog();
				break;

			case DISMISS_PROGRESS_DIALOG:
				KinLog.i(TAG, "handleMessage : DISMISS_PROGRESS_DIALOG");
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
				break;

			default:
				super.handleMessage(msg);
			}
		}
	};

}

/*
 * Entry activity that starts the engine when needed and then sends the user to service activation,
 * the activation welcome screen or the main launch screen. If the engine is not running, it shows
 * a progress dialog, sets a 30-second alarm and registers a receiver for both the engine state
 * event and the alarm action, then starts the engine. A state event cancels the alarm and routes
 * the user; the alarm instead shows an error dialog that ends the app. If the engine is already
 * running, routing happens at once. onDestroy unregisters the receiver only if it was registered.
 */
package com.sellalor.wificall.ui;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.widget.Toast;

import com.sellalor.wificall.R;
import com.sellalor.wificall.activation.ui.ServiceActivationStart;
import com.sellalor.wificall.activation.ui.ServiceActivationWelcomeScreen;
import com.sellalor.wificall.recovery.impl.RecoveryOptionUI;
import com.sellalor.wificall.ui.factory.DialogFactory;
import com.selnevan.ello.Engine;
import com.selnevan.ello.NativeService;
import com.selnevan.ello.activation.ServiceActivationUtil;
import com.selnevan.ello.activation.dto.KinLog;
import com.selnevan.ello.ngn.NgnApplication;
import com.selnevan.ello.ngn.NgnRegistrationService;
import com.selnevan.ello.ui.util.FeaturesUtil;

public class WiFiCallingLauncher extends Activity {
	private static String TAG = "SmartChat:WiFiCallingLauncher";
	private Dialog progressDialog;
	private BroadcastReceiver mBroadCastRecv;
	private AlertDialog alertDialog;
	/**
	 * This action string must match both the receiver's filter and the action check in onReceive.
	 */
	static Intent isEngineNotYetStartedOnLaunch = new Intent(
			"com.selnevan.ello.ALARM_ENGINE_NOT_YET_STARTED");
	/**
	 * Built once, when the class loads, from the application context. Setting and cancelling the
	 * alarm both use this same PendingIntent, so cancel removes the alarm that was set.
	 */
	private static final PendingIntent mEngineNotStartedOnLaunch = PendingIntent
			.getBroadcast(NgnApplication.getContext(), 0,
					isEngineNotYetStartedOnLaunch, 0);

	/**
	 * Only the engine-not-started path registers the receiver, so onDestroy checks this flag to
	 * avoid unregistering a receiver that was never registered.
	 */
	private boolean mReceiverRegistered = false;
	/**
	 * Starts the engine if it is not started yet, then starts service
	 * activation if it is pending, or shows the launch screen otherwise.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		KinLog.i(TAG, "onCreate()");
		// An intent with EXIT set to true only closes this activity and does nothing else.
		if (getIntent().getBooleanExtra("EXIT", false)) {
			KinLog.i(TAG, "Exit WiFiCallingLauncher Activity()");
			finish();
		} else if (!Utils.isAppRestarting()) {
			Utils.isWiFiCallingLaunch = true;
			checkEngineState();
		} else {
			KinLog.i(TAG, "App is restarting,Please wait");
			Toast.makeText(this, R.string.progress_dialog_please_wait,
					Toast.LENGTH_SHORT).show();
			finish();
		}
	}

	private void checkEngineState() {
		KinLog.i(TAG, "checkEngineState()");
			// These flags are read once here; the receiver below captures these values and does
			// not read them again when the event arrives.
			boolean isDiscoveryEnabled= FeaturesUtil.isDiscoveryFeatureSupported();

		boolean isContactAuthDone = FeaturesUtil.isContactAuthCompleted();
		if (!Engine.getInstance().isStarted()) {
			/**
			 * Engine not started, start the engine..
			 */
			KinLog.w(TAG, "Engine not started, start the Engine");

			progressDialog = DialogFactory.progressDialog(this,
					getString(R.string.progress_dialog_please_wait));
			KinLog.d(TAG, "Show Please Wait Progress Dialog ");
			progressDialog.show();
			// Time out if the engine does not start
			startEngineTimerOnLaunch();
			mBroadCastRecv = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					final String action = intent.getAction();
					KinLog.i(TAG, "onReceive()");
					if (NativeService.ACTION_STATE_EVENT.equals(action)) {
						KinLog.i(TAG, "ACTION_STATE_EVENT");
						// Cancelling first stops the timeout from firing after the engine has
						// already reported its state.
						stopEngineStartTimer();
						if (progressDialog != null)
							progressDialog.dismiss();
						// When this flag is false, the receiver only dismisses the dialog, and the
						// activity stays open.
						if (MessagesLauncher.isSerActFlag) {
							KinLog.i(TAG, "sSerActFlag if");
							// Routing goes ahead only if the SIM has not changed and activation is
							// complete; a missing SIM then skips routing entirely. Any other case
							// restarts service activation with start_dialer set.
							if (ServiceActivationUtil.checkSimNotChanged(SmartChatApplication.getInstance()) && ServiceActivationUtil.isServiceActivationComplete(SmartChatApplication.getInstance())) {
								if (!ServiceActivationUtil
										.checkSimAbsent(SmartChatApplication
												.getInstance())) {
									KinLog.i(TAG,"starting WiFiCallingLauncher Settings Screen/Welcome Screen, from Smartchat, isDiscoveryEnabled:"+isDiscoveryEnabled+" isContactAuthDone:"+isContactAuthDone );
									if (!RecoveryOptionUI.isRecoveryPending) {
										if(isDiscoveryEnabled){
										if (isContactAuthDone) {
											KinLog.i(TAG,"Starting without service activation, starting only registration from WiFiCallingLauncher");
											// The received broadcast intent is reused and pointed
											// at the registration service, so its action and
											// extras go to that service.
											intent.setClass(
													WiFiCallingLauncher.this,NgnRegistrationService.class);
											startRegistrationService(WiFiCallingLauncher.this, intent);
											showLaunchScreen();
										} else {
											KinLog.i(TAG,"display Startactivation welcome screen " );
											Intent newIntent = new Intent(
													WiFiCallingLauncher.this,
													ServiceActivationWelcomeScreen.class);
											startActivity(newIntent);
										}}else{
											KinLog.i(TAG," discovery feature disabled, Starting without service activation, starting only registration from WiFiCalling" );

											intent.setClass(WiFiCallingLauncher.this,
													NgnRegistrationService.class);
											startRegistrationService(WiFiCallingLauncher.this, intent);
											showLaunchScreen();
											}
									} else {
										KinLog.i(TAG,"Recovery pending do not launch WiFiCallingSettingsScreen");
									}
								}
							} else {
								KinLog.i(TAG,"Action state event Starting service activation, from WiFiCallingLauncher");
								Intent newIntent = new Intent(
										WiFiCallingLauncher.this,
										ServiceActivationStart.class);
								newIntent.putExtra("start_dialer", true);
								startActivity(newIntent);
							}
							progressDialog.dismiss();
							finish();
						}
					} else if ("com.selnevan.ello.ALARM_ENGINE_NOT_YET_STARTED"
							.equals(action)) {
						onEngineStartTimerExpiry();
					}
				}
			};
			/* Register for the Engine State and engine timer Broadcast */
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(NativeService.ACTION_STATE_EVENT);
			intentFilter.addAction("com.selnevan.ello.ALARM_ENGINE_NOT_YET_STARTED");
			// The receiver is registered before the engine starts, so a state event sent during
			// startup is not missed.
			registerReceiver(mBroadCastRecv, intentFilter);
			mReceiverRegistered = true;
			/* Start the Engine */
			Engine.getInstance().start();
		} else {
			if (MessagesLauncher.isSerActFlag) {
				KinLog.i(TAG, "isSerActFlag else if");
				// Unlike the event path, a missing SIM is accepted here as an alternative to an
				// unchanged SIM, as long as activation is complete.
				if ((ServiceActivationUtil.checkSimAbsent(SmartChatApplication.getInstance()) ||
						ServiceActivationUtil.checkSimNotChanged(SmartChatApplication.getInstance())) && ServiceActivationUtil.isServiceActivationComplete(SmartChatApplication.getInstance())) {
					KinLog.i(TAG,"Starting conversation lists, Engine is started before --> isDiscoveryEnabled :" +isDiscoveryEnabled+" isContactAuthDone: " +isContactAuthDone);
					if (!RecoveryOptionUI.isRecoveryPending) {
						if(isDiscoveryEnabled){
						if (isContactAuthDone) {
							showLaunchScreen();
						} else {
							Intent newIntent = new Intent(this,
									ServiceActivationWelcomeScreen.class);
							startActivity(newIntent);
						}
						}else{
							showLaunchScreen();
						}

					} else {
						KinLog.i(TAG,"Recovery pending service activation set false");
					}
					finish();
				} else {
					// When recovery is pending, nothing is started, but the activity still
					// finishes.
					if (!RecoveryOptionUI.isRecoveryPending) {
						KinLog.i(TAG,"Starting service activation, Engine is started before");
						Intent newIntent = new Intent(this,
								ServiceActivationStart.class);
						newIntent.putExtra("start_dialer", true);
						startActivity(newIntent);
					}else {
						KinLog.i(TAG,"Engine is started before: Recovery pending service activation set false ");
					}
					finish();
				}
			} else {
				// Without the service-activation flag, the SIM and activation checks are skipped,
				// and only recovery and the feature flags decide where to go.
				KinLog.i(TAG,"isSerActFlag else");
				KinLog.i(TAG,
						"Starting conversation lists, Engine is started before isContactAuthDone: "+isContactAuthDone+" discovery" );
				if (!RecoveryOptionUI.isRecoveryPending) {
					if(isDiscoveryEnabled){
					if (isContactAuthDone) {
						showLaunchScreen();
					} else {
						Intent newIntent = new Intent(this,
								ServiceActivationWelcomeScreen.class);
						startActivity(newIntent);
					}
					}else{
						showLaunchScreen();
					}
				} else {
					KinLog.i(TAG,"Recovery pending after service activation");
				}
				finish();
			}
		}
	}

	private void startEngineTimerOnLaunch() {
		KinLog.i(TAG, "Enter startEngineTimerOnLaunch");
		// Clearing any earlier alarm first means at most one timeout is pending.
		stopEngineStartTimer();
		AlarmManager am = (AlarmManager) NgnApplication.getContext()
				.getSystemService(Context.ALARM_SERVICE);

		// ELAPSED_REALTIME counts time since boot, including sleep, but does not wake the device;
		// 30 * 1000L is 30 seconds in milliseconds.
		am.set(AlarmManager.ELAPSED_REALTIME, SystemClock
				.elapsedRealtime()
				+ 30 * 1000L, mEngineNotStartedOnLaunch);
	}

	private void stopEngineStartTimer() {
		KinLog.i(TAG, "Enter stopEngineStartTimer");
		if (NgnApplication.getContext() != null) {
			AlarmManager am = (AlarmManager) NgnApplication.getContext()
					.getSystemService(Context.ALARM_SERVICE);
			am.cancel(mEngineNotStartedOnLaunch);
		}
	}

	public static void startRegistrationService(Context context, Intent intent) {
		KinLog.i(TAG, "Enter startRegistrationService");
		context.startService(intent);
	}

	public static void finishRegistrationService(Service service, int startID) {
		KinLog.i(TAG, "Enter finishRegistrationService");
		// stopSelfResult stops the service only if startID is its most recent start ID, so a later
		// start request keeps it running.
		if (service.stopSelfResult(startID)) {
			KinLog.i(TAG, "finishRegistrationService is successful");
		}
	}

	private void showLaunchScreen() {
		KinLog.i(TAG, "showLaunchScreen");
		// With IP calling enabled, AboutView opens in a new task with isDefaultSMSApp set;
		// otherwise the settings screen opens in the current task.
		if (FeaturesUtil.isIPCallingEnabled()) {
			KinLog.i(TAG, "IP Calling Enabled");
			Intent intent = new Intent(this, AboutView.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra("isDefaultSMSApp", true);
			startActivity(intent);
		} else {
			KinLog.i(TAG, "IP Calling not Enabled");
			Intent intent = new Intent(this, WiFiCallingSettingsScreen.class);
			startActivity(intent);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		KinLog.i(TAG, "onDestroy()");
		if (mReceiverRegistered) {
			unregisterReceiver(mBroadCastRecv);
			mReceiverRegistered = false;
		}
	}

	/**
	 * Show the error dialog...on Engine Timer expiry
	 */
	public void onEngineStartTimerExpiry() {
		KinLog.d(TAG, "Enter onEngineStartTimerExpiry");
		View.OnClickListener positiveButtonListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
				alertDialog.dismiss();
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
				Utils.terminateApp(
						WiFiCallingLauncher.this, false);

			}
		};
		// The field is assigned before the dialog is shown, so the click listener can dismiss it.
		// Because the dialog cannot be cancelled, the OK button is the only way out, and it closes
		// both dialogs and terminates the app.
		alertDialog = (AlertDialog) DialogFactory.getDialogWithPositiveButton(
				this, R.string.engine_error_msg, positiveButtonListener,
				R.string.engine_error_title, 0, R.string.ok_button);
		alertDialog.setCancelable(false);
		alertDialog.show();
	}

}

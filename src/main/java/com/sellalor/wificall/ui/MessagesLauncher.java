/*
 * Routes a launch to the right screen once the SIM, the engine and service activation are checked,
 * and also opens a conversation when another app sends an sms or smsto SENDTO intent. Start-up
 * runs from onCreate through the SIM check to the engine check. If the engine is stopped, it is
 * started and a broadcast receiver waits for its state event before choosing a screen. That choice
 * is among the conversation list, the activation welcome screen and service activation, and
 * depends on the shared static flags for service activation and pending recovery. Each branch that
 * launches a screen also finishes this activity.
 */
package com.sellalor.wificall.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Service;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.StrictMode;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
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
import com.selnevan.ello.ngn.NgnEngine;
import com.selnevan.ello.ngn.NgnRegistrationService;
import com.selnevan.ello.ngn.model.NgnContact;
import com.selnevan.ello.ngn.model.NgnPhoneNumber;
import com.selnevan.ello.services.messaging.util.IxvoliaMessagingUtil;
import com.selnevan.ello.ui.util.FeaturesUtil;

import java.util.LinkedHashSet;

/**
 * Acts as a pass-through screen: it sets no content view and hands control to other activities.
 */
public class MessagesLauncher extends Activity {

	/**
	 * Log tag shared by the static helpers below as well as the instance methods.
	 */
	private static String TAG = "SmartChat:MessagesLauncher";

	/**
	 * The progress dialog currently in use; onStop dismisses it and clears the reference.
	 */
	private Dialog progressDialog;

	public static boolean _MMTEL_ICSI = true;
	/**
	 * Whether the service activation checks are run on launch.
	 */
	public static boolean isSerActFlag = true;

	/**
	 * Defines a flag which indicates whether the defined debug are enabled or
	 * not.
	 */
	public static final boolean DEBUG = true;

	/**
	 * Action: do nothing.
	 */
	public static final int ACTION_NONE = 0;
	/**
	 * Action: restore last state.
	 */
	public static final int ACTION_RESTORE_LAST_STATE = 1;
	/**
	 * Action: show audio/video screen.
	 */
	public static final int ACTION_SHOW_AVSCREEN = 2;
	/**
	 * Action: show content sharing screen.
	 */
	public static final int ACTION_SHOW_CONTSHARE_SCREEN = 3;
	/**
	 * Action: show sms screen.
	 */
	public static final int ACTION_SHOW_SMS = 4;
	/**
	 * Action: show chat screen.
	 */
	public static final int ACTION_SHOW_CHAT_SCREEN = 5;

	/**
	 * Set true only after mBroadCastRecv is registered, so onDestroy unregisters the receiver only
	 * when one was actually registered.
	 */
	private boolean mReceiverRegistered = false;
	private BroadcastReceiver mBroadCastRecv;

	@Override
	public void onStart() {
		super.onStart();
		/** GA session open */
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					EasyTracker.getInstance().activityStart(
							MessagesLauncher.this);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	@Override
	public void onStop() {
		super.onStop();

		/** Hide progress dialog if it's still showing */
		if (progressDialog != null) {
			// Nulling after dismiss means a later null check, as in the engine receiver, skips a
			// dialog that is already gone.
			progressDialog.dismiss();
			progressDialog = null;
		}
		/** GA session close */
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					EasyTracker.getInstance()
							.activityStop(MessagesLauncher.this);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		
		KinLog.i(TAG, "onCreate()");
		
		/* Do nothing while the app is restarting */
		if(!Utils.isAppRestarting()){
			
			/** If Recovery UI is pending, notify user */
			if (RecoveryOptionUI.isRecoveryPending) {
				// A pending recovery takes priority, so neither the EXIT handling nor the SIM and
				// engine checks run on this launch.
				RecoveryOptionUI.askUser();
			} else {

				Intent intent = getIntent();
				// An intent carrying EXIT=true only closes this activity, which lets other screens
				// shut it down by sending an intent to it.
				if (intent.getBooleanExtra("EXIT", false)) {
					KinLog.i(TAG, "Exit Message Launcher Activity()");
					finish();
				} else {

					/** GA tracker context */
					EasyTracker.getInstance().setContext(this);

					if (android.os.Build.VERSION.SDK_INT > 9) {
						// Above API level 9 the thread policy is replaced with permitAll, so work
						// that the default policy would flag is allowed on this thread.
						StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
								.permitAll().build();

						StrictMode.setThreadPolicy(policy);

					}
					/* Make sure the VolumeControl is for voice call */
					setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);

					// Starts the SIM and engine flow before the SENDTO handling below, so a SENDTO
					// launch runs both the routing flow and the conversation launch.
					checkStartSimState();

					Utils.isWiFiCallingLaunch = false;

					// Handle SENDTO sms intents from other apps
					KinLog.i(TAG, "intent : " + intent + " action : " + intent.getAction());
					// Only SENDTO intents with an sms or smsto scheme are handled; any other
					// action falls through to the routing started above.
					if (intent != null
							&& intent.getAction() != null
							&& intent.getAction().equalsIgnoreCase(
									"android.intent.action.SENDTO")) {

						String scheme = intent.getData().getScheme();
						KinLog.i(TAG, "scheme : " + scheme);
						if (scheme.equalsIgnoreCase("sms")
								|| scheme.equalsIgnoreCase("smsto")) {

							int getThreadId = -1;
							// The scheme-specific part is the address with separators removed, so
							// sms:+1 (555) 010-0123 yields +15550100123, which is used for both
							// the contact lookup and the thread.
							String phoneNumber = PhoneNumberUtils
									.stripSeparators(intent.getData()
											.getSchemeSpecificPart());
							KinLog.i(TAG, "phoneNumber : " + phoneNumber);
							NgnContact contact = NgnEngine.getInstance()
									.getContactService()
									.getContactFromMSISDN(phoneNumber);
							
							int contactId = -1;
							// The recipient set holds exactly one number, so getOrCreateThreadId
							// returns or creates the thread for that single address.
							LinkedHashSet<NgnPhoneNumber> recipients = new LinkedHashSet<NgnPhoneNumber>();
							recipients.add(new NgnPhoneNumber(phoneNumber));
							getThreadId = IxvoliaMessagingUtil
									.getOrCreateThreadId(
											NgnApplication.getContext(),
											recipients);
							if (contact != null) {
								contactId = contact.getId();
							}
							KinLog.d(TAG, "contactId : " + contactId);
							KinLog.d(TAG, "threadId : "+getThreadId);
							try {
								Intent intentConverstaionDetail = new Intent(
										MessagesLauncher.this,
										ConversationDetailFragment.class);
								// The contact id is added only for a positive id; when no contact
								// matches, contactId stays -1 and only the number and thread are
								// passed.
								if (contactId > 0) {
									intentConverstaionDetail.putExtra(
											"contact_id",
											contactId);
									intentConverstaionDetail.putExtra(
											"contact_number",
											phoneNumber);
								} else {
									intentConverstaionDetail.putExtra(
											"contact_number",
											phoneNumber);
								}
								intentConverstaionDetail
										.putExtra(
												"thread_id",
												getThreadId);
								intentConverstaionDetail
										.putExtra(
												"type",
												"smscallintent");

								startActivity(intentConverstaionDetail);
							} catch (ActivityNotFoundException e) {
								KinLog.e(
										TAG,
										"showConversationDetailScreen : ActivityNotFoundException : "
												+ e.toString());
							}
						}
					}
				}

			}
		}
		else{
			KinLog.i(TAG,"App is restarting,Please wait");
			Toast.makeText(this, R.string.progress_dialog_please_wait,Toast.LENGTH_SHORT).show();
			finish();
		}
		
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Every dialog id gets the same please-wait progress dialog.
		return DialogFactory.progressDialog(MessagesLauncher.this,
				getString(R.string.progress_dialog_please_wait));
	}

	private void checkStartSimState() {

		KinLog.i(TAG, "checkStartSimState()");

		// When the SIM is not ready, the engine check is deferred until the user taps OK on the
		// alert; when it is ready, the check runs immediately.
		if (!checkSIMState(MessagesLauncher.this)) {
			KinLog.e(TAG, "SimState Not Ready");
			DialogInterface.OnClickListener onClickListenerVal = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					KinLog.i(TAG, "Kineto: displayAlertForSimStateNotReady OK");
					checkEngineState();
				}
			};
			// This dialog is only created here, and the SIM alert below is shown only while it is
			// not showing.
			progressDialog = DialogFactory
					.progressDialog(
							MessagesLauncher.this,
							getString(R.string.progress_dialog_please_wait));

			if (!progressDialog.isShowing()) {
				AlertDialog mAlert = (AlertDialog) DialogFactory
						.dialogWithIconAndButton(MessagesLauncher.this,
								android.R.drawable.ic_dialog_alert,
								R.string.alert_title_sim_not_activated,
								R.string.alert_message_sim_not_activated,
								onClickListenerVal, android.R.string.ok);

				KinLog.d(TAG, "Show Please Wait Progress Dialog ");
				mAlert.show();
			}

		} else {

			KinLog.e(TAG, "SimState  Ready..Only do checkEngineState");
			checkEngineState();
		}

	}

	private void checkEngineState() {

		KinLog.i(TAG, "checkEngineState()");
		// checking if Feature is active or not
		boolean isDiscoveryEnabled = FeaturesUtil
				.isDiscoveryFeatureSupported();
		// checking if Authentication is done or not
		boolean isContactAuthDone = FeaturesUtil.isContactAuthCompleted();

		// With a stopped engine, the routing decision moves into the receiver and runs only when
		// NativeService broadcasts its state event after start() is called.
		if (!Engine.getInstance().isStarted()) {

			KinLog.w(TAG, "Engine not started, start the Engine");
			progressDialog = DialogFactory.progressDialog(MessagesLauncher.this,  
					getString(R.string.progress_dialog_please_wait));
			KinLog.d(TAG, "Show Please Wait Progress Dialog ");
			progressDialog.show();
			/* Continue once the engine reports its state */
			mBroadCastRecv = new BroadcastReceiver() {

				@Override
				public void onReceive(Context context, Intent intent) {

					String action = intent.getAction();
					KinLog.i(TAG, "onReceive()");
					
					if (NativeService.ACTION_STATE_EVENT.equals(action)) {

						KinLog.i(TAG, "ACTION_STATE_EVENT");
						// The receiver acts only when isSerActFlag is set; otherwise it leaves the
						// progress dialog showing and does not finish.
						if (isSerActFlag == true) {
							KinLog.i(TAG, "sSerActFlag if");
							// Activation counts as done only when the SIM is unchanged and
							// activation is complete; otherwise activation starts with
							// start_dialer set.
							if (ServiceActivationUtil.checkSimNotChanged(SmartChatApplication.getInstance())
									&& ServiceActivationUtil
											.isServiceActivationComplete(SmartChatApplication.getInstance())) {
								// If the SIM is absent here, no screen is launched, yet the dialog
								// is still dismissed and the activity still finishes below.
								if (!ServiceActivationUtil.checkSimAbsent(SmartChatApplication.getInstance())) {
									KinLog.i(TAG,
											"starting conversationlists/WelcomeScreen, from Smartchat, isDiscoveryEnabled : "
													+ isDiscoveryEnabled
													+ " isContactAuthDone:"
													+ isContactAuthDone);
									if (!RecoveryOptionUI.isRecoveryPending) {
										
										if (isDiscoveryEnabled){
											
											if(isContactAuthDone){
										
											KinLog.i(TAG,"Starting without service activation, starting only registration from MessagesLauncher");
											
											// Reuses the received state-event intent, redirected
											// to NgnRegistrationService, so registration starts
											// with that intent before the conversation list opens.
											intent.setClass(MessagesLauncher.this, NgnRegistrationService.class);
											startRegistrationService(MessagesLauncher.this, intent);
											
									    	Intent clvIntent = new Intent(MessagesLauncher.this, ConversationLists.class);
									    	// Only this receiver path adds the value extra to the
									    	// conversation list intent; the already-started paths
									    	// below start it without extras.
									    	clvIntent.putExtra("value", true);
									    	startActivity(clvIntent);
											}
											else{
												KinLog.i(TAG,"display Startactivation welcome screen ");
												Intent serviceActivationWelcomeScreenIntent = new Intent(MessagesLauncher.this,ServiceActivationWelcomeScreen.class);
												startActivity(serviceActivationWelcomeScreenIntent);
											}
											
										}
										else{
											
											KinLog.i(TAG," discovery feature disabled, Starting without service activation, starting only registration from Smartchat ");
											
											intent.setClass(MessagesLauncher.this, NgnRegistrationService.class);
											startRegistrationService(MessagesLauncher.this, intent);
											
									    	Intent clvIntent = new Intent(MessagesLauncher.this, ConversationLists.class);
									    	clvIntent.putExtra("value", true);
									    	startActivity(clvIntent);
											
										}

									} else {
										KinLog.i(TAG,"Recovery pending do not launch CLV");
									}
								}
							} else {
								KinLog.i(TAG,
										"Action state event Starting service activation, from MessagesLauncher");
								Intent intentServiceActivation = new Intent(
										MessagesLauncher.this,
										ServiceActivationStart.class);
								intentServiceActivation.putExtra(
										"start_dialer", true);
								startActivity(intentServiceActivation);
							}
							if (progressDialog != null) {
								progressDialog.dismiss();
							}
							finish();

						}

					}
				}
			};

			// Registration happens before Engine.start(), so a state event sent during start is
			// not missed.
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(NativeService.ACTION_STATE_EVENT);
			registerReceiver(mBroadCastRecv, intentFilter);
			mReceiverRegistered = true;
			Engine.getInstance().start();
		} else {
			if (isSerActFlag == true) {
				KinLog.i(TAG, "isSerActFlag else if");
				// This condition differs from the receiver's: an absent SIM is accepted. For
				// example, with no SIM and activation complete, the expression is (true || x) &&
				// true, which opens the conversation list instead of activation.
				if ((ServiceActivationUtil.checkSimAbsent(SmartChatApplication.getInstance()) || ServiceActivationUtil
						.checkSimNotChanged(SmartChatApplication.getInstance()))
						&& ServiceActivationUtil.isServiceActivationComplete(SmartChatApplication.getInstance())) {
					KinLog.i(TAG,
							"Starting conversation lists, Engine is started before --> isDiscoveryEnabled :"
									+ isDiscoveryEnabled + " isContactAuthDone: "
									+ isContactAuthDone);
					if (!RecoveryOptionUI.isRecoveryPending) {
						if (isDiscoveryEnabled) {
							if (isContactAuthDone) {
								startActivity(new Intent(
										MessagesLauncher.this,
										ConversationLists.class));
							} else {
								startActivity(new Intent(
										MessagesLauncher.this,
										ServiceActivationWelcomeScreen.class));
							}

						} else {
							startActivity(new Intent(MessagesLauncher.this,
									ConversationLists.class));

						}

					} else {
						KinLog.i(TAG,
								"Recovery pending service activation set false");
					}

					finish();
				} else {
					// Even when recovery is pending and nothing is launched, the activity still
					// finishes right after.
					if (!RecoveryOptionUI.isRecoveryPending) {
						KinLog.i(TAG,
								"Starting service activation, Engine is started before");
						Intent intentServiceActivation = new Intent(this,
								ServiceActivationStart.class);
						intentServiceActivation.putExtra("start_dialer", true);
						startActivity(intentServiceActivation);
					} else {
						KinLog.i(
								TAG,
								"Engine is started before: Recovery pending service activation set false ");
					}
					finish();
				}

			} else {
				// With the activation flag cleared, SIM and activation checks are skipped and only
				// the discovery and contact-authentication flags pick the screen.
				KinLog.i(TAG, "isSerActFlag else");
				KinLog.i(TAG,
						"Starting conversation lists, Engine is started before isContactAuthDone : "
								+ isContactAuthDone + " discovery");
				if (!RecoveryOptionUI.isRecoveryPending) {
					if (isDiscoveryEnabled) {
						if (isContactAuthDone) {
							startActivity(new Intent(MessagesLauncher.this,
									ConversationLists.class));

						} else {
							startActivity(new Intent(MessagesLauncher.this,
									ServiceActivationWelcomeScreen.class));

						}
					} else {
						startActivity(new Intent(MessagesLauncher.this,
								ConversationLists.class));
					}
				} else {
					KinLog.i(
							TAG,
							"Recovery pending after service activation");
				}
				finish();
			}
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		KinLog.i(TAG, "Enter onNewIntent");
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning false means no options menu is displayed.
		return false;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return false;

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Any item selection is reported as handled without doing anything.
		return true;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	protected void onDestroy() {
		KinLog.i(TAG, "onDestroy()");
		if (mReceiverRegistered) {
			unregisterReceiver(mBroadCastRecv);
			// Toggling true to false marks the receiver as unregistered so it is not unregistered
			// twice.
			mReceiverRegistered = !mReceiverRegistered;
		}
		super.onDestroy();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onPause()
	 */
	@Override
	protected void onPause() {
		KinLog.i(TAG, "onPause()");
		super.onPause();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onResume()
	 */
	@Override
	protected void onResume() {
		KinLog.i(TAG, "onResume()");
		// The back-press flag is consumed once: it is cleared and this activity finishes instead
		// of resuming.
		if (RecoveryOptionUI.isRecoveryUIBackPress) {
			RecoveryOptionUI.isRecoveryUIBackPress = false;
			finish();
		}
		super.onResume();
	}

	/**
	 * To verify SIM card is ready or not.
	 * 
	 * @param mContext
	 * @return TRUE if SIM Ready FALSE if SIM not Ready
	 */
	private boolean checkSIMState(Context mContext) {

		TelephonyManager mTelephonyManager = null;
		// Starts as ready, so a missing TelephonyManager counts as a ready SIM.
		boolean isSIMReady = Boolean.TRUE;

		mTelephonyManager = (TelephonyManager) mContext
				.getSystemService(Context.TELEPHONY_SERVICE);

		if (mTelephonyManager != null) {
			/*
			 * SIM is not ready if it is absent, network locked or has no
			 * subscriber id.
			 */
			if (mTelephonyManager.getSimState() == TelephonyManager.SIM_STATE_ABSENT
					|| mTelephonyManager.getSimState() == TelephonyManager.SIM_STATE_NETWORK_LOCKED
					|| mTelephonyManager.getSubscriberId() == null
					|| mTelephonyManager.getSubscriberId().equals("")) {
				KinLog.w(TAG, "SIM_STATE_ABSENT | SIM_STATE_NETWORK_LOCKED");

				isSIMReady = Boolean.FALSE;
			}
		}
		return isSIMReady;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		KinLog.i(TAG, "onConfigurationChanged()");
	}

	/**
	 * Returns true if the SIM has not changed, false if activation has to run.
	 */
	public static boolean standAloneSimChangeProcess() {

		KinLog.d(TAG, "Enter standAloneSimChangeProcess");
		boolean standAlnModIndctr = Boolean.FALSE;

		// The result is exactly what checkSimNotChanged returns: true keeps normal operation,
		// false means activation must run.
		if (ServiceActivationUtil.checkSimNotChanged(SmartChatApplication.getInstance())) {

			KinLog.i(TAG,
					"standAloneProcessOnSimChange both IMSIs are same so normal operation");

			standAlnModIndctr = Boolean.TRUE;

		} else {

			KinLog.i(TAG,
					"standAloneProcessOnSimChange both IMSIs are different so activation runs now");

			standAlnModIndctr = Boolean.FALSE;

			KinLog.d(TAG, "Exit standAloneSimChangeProcess");
		}
		return standAlnModIndctr;

	}

	public static void startRegistrationService(Context context, Intent intent) {

		KinLog.i(TAG, "Enter startRegistrationService");

		// start a service to perform the registration.
		context.startService(intent);

	}

	public static void finishRegistrationService(Service service, int startId) {

		KinLog.i(TAG, "Enter finishRegistrationService");

		// If 'startId' correspond to the last started intent, then stopSelf()
		// call will succeed.
		if (service.stopSelfResult(startId)) {
			KinLog.i(TAG, "finishRegistrationService is successful");
		}

	}

}

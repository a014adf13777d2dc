/*
 * Dispatches each broadcast this receiver gets by its action string through one if/else-if chain,
 * covering connectivity, Wi-Fi signal, phone-state and SIM-state system broadcasts plus the app's
 * own alarm, notification and UI actions. A branch either calls a singleton or static handler
 * directly on the receiver's thread, or retargets the same incoming intent at a service class with
 * setClass and launches it through one of the static start helpers. Services started this way call
 * the matching finish helpers with their start id to stop themselves. Shared state touched here
 * includes NgnSipService.simReady and the AppLibIntf.mAppInstance object. Actions that match no
 * branch are ignored.
 */
package com.selnevan.ello;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import com.selnevan.ello.activation.ConfigurationPullOnVersion;
import com.selnevan.ello.activation.ServiceDiscovery;
import com.selnevan.ello.activation.dto.KinLog;
import com.selnevan.ello.analytics.AnalyticsService;
import com.selnevan.ello.mmslib.MMSLibIntentUtils;
import com.selnevan.ello.ngn.NgnEngine;
import com.selnevan.ello.ngn.NgnRegistrationService;
import com.selnevan.ello.ngn.NgnWorkerService;
import com.selnevan.ello.ngn.services.impl.NgnSipService;
import com.selnevan.ello.ngn.sip.NgnSipStack;
import com.selnevan.ello.ui.util.AVChat;
import com.selnevan.ello.ui.util.AppLibIntf;
import com.selnevan.ello.ui.util.ChatResend;
import com.selnevan.ello.ui.util.RegistrationRulesUtil;

/**
 * Global broadcast receiver  - to receive all type of intents and start the service accordingly.
 */

public class GlobalBroadcastReceiver extends BroadcastReceiver {

	/**
	 * Handled in onReceive, where it opens one of the conversation screens chosen by extras.
	 */
	public static final String ACTION_NOTIFICATION_INTENT = "com.ixvolia.ello.ACTION_NOTIFICATION_INTENT";
	public static final String ACTION_CALL_NOTIFICATION_INTENT = "com.ixvolia.ello.ACTION_CALL_NOTIFICATION_INTENT";
	/**
	 * Same text as the literal checked in onReceive, so senders may use either to reach the worker
	 * service.
	 */
	public static final String ACTION_UPDATE_NOTIFICATION = "com.selnevan.ello.ACTION_UPDATE_NOTIFICATION";
	
	public static final String DISPLAY_TICKER_EXTRA = "displayTicker";
	public static final String PLAY_TONE_EXTRA = "playTone";
	
	private static final String TAG = "SmartChat:GlobalBroadcastReceiver";
	
    @Override
    public void onReceive(Context context, Intent intent) {
    	// Read once and compared against every branch in order, so the first matching branch wins.
    	String action = intent.getAction();
    	KinLog.d(TAG, "Enter onReceive : Action : " + action);
    	
    	// Both a general connectivity change and a Wi-Fi network-state change go to the same
    	// network service handler.
    	if(action.equals(ConnectivityManager.CONNECTIVITY_ACTION)
    		|| action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)){
    		
    		KinLog.i(TAG, "onReceive : android.net.conn.CONNECTIVITY_CHANGE or WIFI_STATE_CHANGE");
    		NgnEngine.getInstance().getNetworkService().handleConnectivityChange();
    	}else if(action.equals(WifiManager.RSSI_CHANGED_ACTION)){
    		// The value is read only for the log; OnRssiChanged receives just the context, so -200
    		// shows up only when the extra is absent.
    		int rssi = intent.getIntExtra(WifiManager.EXTRA_NEW_RSSI, -200);
    		KinLog.i(TAG, "RSSI_CHANGED new rssi" + rssi);
    		RegistrationRulesUtil.OnRssiChanged(context);
    		
    	}else if (action.equals(TelephonyManager.ACTION_PHONE_STATE_CHANGED)){
    		// Null when the state extra is missing, and that null is passed straight to AVChat.
    		final String state = intent.hasExtra(TelephonyManager.EXTRA_STATE) ? 
    				intent.getStringExtra(TelephonyManager.EXTRA_STATE) : null;
    		AVChat.handlePhoneStateChanged(state);
    	} else if (action.equals("com.selnevan.ello.ALARM_RECEIVED_PING")) {
    		NgnSipService.MySipCallback.handleAlarmExpiry();
    	} else if (action.equals("com.selnevan.ello.ALARM_RECEIVED_REFRESH")) {
    		// setClass keeps the action and extras, so the registration service receives the
    		// original alarm intent, now addressed to its class.
    		intent.setClass(context, NgnRegistrationService.class);
    		startRegistrationService(context,intent);
    	} else if (action.equals("com.selnevan.ello.ALARM_SENDER_ID_RETRY")) {
    		ServiceDiscovery.getDiscoveryServiceInst().DiscRetryAlarmHandler();
    	} else if (action.equals("com.selnevan.ello.ACTION_CONTACT_CHANGE_ON_REBOOT")) {
    		// Defaults to 3 when the sender did not supply an update type.
    		int type = intent.getIntExtra("updatetype", 3);
    		ServiceDiscovery.getDiscoveryServiceInst().uploadSavedContacts(type);
    	} else if (action.equals("com.selnevan.ello.ALARM_REGISTRATION_RETRY")) {
    		intent.setClass(context, NgnRegistrationService.class);
    		startRegistrationService(context,intent);
    	} else if (action.equals("com.selnevan.ello.ALARM_HYSTERESIS_TIMER")) {
    		KinLog.d(TAG, "hystersis timer triggered");
    		RegistrationRulesUtil.onHysteresisTimerExpiry();
    	} else if (action.equals("com.selnevan.ello.ALARM_SOC_TIMER")) {
    		KinLog.d(TAG, "SOC timer triggered");
    		RegistrationRulesUtil.socTimerExpiry();
    	} else if (action.equals("com.selnevan.ello.ALARM_VERSION_VALIDITY_TIMER")) {
    		KinLog.i(TAG, "Activtion Version Validity triggered");
    		// The validity flag is set before the expiry handler runs, so the handler already sees
    		// it as true.
    		ConfigurationPullOnVersion.getConfigurationPullOnVersionInst().setVersionValidityFlag(true);
    		ConfigurationPullOnVersion.getConfigurationPullOnVersionInst().ActivationVersionValidityTimerExpiry();
    	} else if(action.equals("com.selnevan.ello.ALARM_NOTIFY_EXPIRY_TIMER")){
    		KinLog.d(TAG, "Notify timer triggered");
    		RegistrationRulesUtil.stopAlarmForNotifyExpiryTimer();
    	} else if(action.equals("com.selnevan.ello.TOAST_DISPLAY_MSG_BARRED")) {
    		KinLog.i(TAG, "onReceive: com.selnevan.ello.TOAST_DISPLAY_MSG_BARRED");
    		String msg = intent.getStringExtra("display-text");
    		Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
    	} else if (action.equals("com.selnevan.ello.ALARM_MESSAGE_RESEND_ALL")) {
    		KinLog.i(TAG, "onReceive: com.kinetolib.ims.ALARM_MESSAGE_RESEND_ALL");
    		ChatResend.getChatResendInst().resendMessageHandler();
    	} else if(action.equals("com.selnevan.ello.WIFI_MESSAGE_RESEND")) {
    		KinLog.i(TAG, "onReceive: com.kinetolib.ims.INTENT_ALARM_WIFI_MESSAGE_RESEND");
    		ChatResend.getChatResendInst().resendWiFiMessageHandler();
    	} else if (action.equals("com.selnevan.ello.WIFI_RP_ACK_TIMEOUT")) {
    		KinLog.i(TAG, "onReceive: com.kinetolib.ims.INTENT_ALARM_WIFI_RP_ACK_TIMEOUT");
    		ChatResend.getChatResendInst().rpAckWiFiMessageHandler();
    	} else if (action.equals("com.selnevan.ello.CALL_WAITING_TIMER")) {
    		KinLog.i(TAG, "onReceive: com.kinetolib.ims.INTENT_CALL_WAITING_TIMER");
    		NgnSipService.MySipCallback.handleCWTimerExpiry();
    	} else if (action.equals("android.intent.action.SIM_STATE_CHANGED")) {
    		
    		String myString = intent.getStringExtra("ss");
    		KinLog.i(TAG, "intent.getStringExtra('ss')= "+ myString);
    		// A missing SIM-state extra only produces the error log at the end of this branch.
    		if(null != myString ) {
    		
    			// These three states clear simReady and start deregistration; this path skips the
    			// app-restart check that startRegistrationService applies.
    			if (myString.equals("ABSENT")
    					|| myString.equals("NOT_READY")
    					|| myString.equals("LOCKED") ) {
    				KinLog.i(TAG, " Here its deregistered and going to standalone operation ");
    				NgnSipService.simReady = false;
    				intent.setClass(context, NgnRegistrationService.class);
    				startSimDeRegistrationService(context,intent);
    			} else if (myString.equals("READY") || myString.equals("IMSI") || myString.equals("LOADED")) {
    				TelephonyManager mTelephonyManager = (TelephonyManager) context
    						.getSystemService(Context.TELEPHONY_SERVICE);
    		
    				//IF the device has cellular conectivity only then we would have to send the pending SMS.
    				//Otherwise no point in sending the SMS. 
    				if(SendPendingSms.hasCellularConnectivity(context)){
    					// The isPendingSmsSending guard keeps a second send from starting while
    					// one is in progress.
    					if(!SendPendingSms.isPendingSmsSending){
    						SendPendingSms.send();
    					}
    				}
    				else{
    					KinLog.i(TAG, " doesnot have cellular connectivity hence do not send pending SMS ");
    				}

    				// Only a GSM phone whose SIM reports ready sets simReady to true; any other
    				// phone type or SIM state just logs.
    				if ((mTelephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_GSM)
    						&& (mTelephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY)) {
    					NgnSipService.simReady = true;

    					// With the SIM unchanged, activation restarts only when isCLVFG is true,
    					// after finishing that activity; a changed SIM starts registration
    					// instead.
    					if(AppLibIntf.mAppInstance.isSIMChanged() == false){
    						if (AppLibIntf.mAppInstance.isCLVFG()) {
    							KinLog.i(TAG,
    									"Calling startActivation from from GlobalBroadcastReceiver in Sim Ready differentnumber");
    							AppLibIntf.mAppInstance.finishCLVActivity(context);
    							startActivationProcess(context);
    						}
    					} else {
    						KinLog.i(TAG,
    								"Calling startRegistrationService from GlobalBroadcastReceiver in Sim Ready number same case");
    					intent.setClass(context, NgnRegistrationService.class);
    					startSimRegistrationService(context, intent);
    					}
    				} else {
    					KinLog.i(TAG,
    							"same IMSI and handling the error cases also reverting Activation cases");
    				}
    			}
    		} else {
    			KinLog.e(TAG, "myString is null for onReceive: android.intent.action.SIM_STATE_CHANGED ");
    		}
    	} else if(action.equals("com.selnevan.ello.ACTION_UPDATE_NOTIFICATION") ||
    			action.equals("com.selnevan.ello.INTENT_SETTINGS_CHANGE")) {
    		// Both update-notification and settings-change intents go to the worker service, which
    		// starts without an app-restart check.
    		intent.setClass(context, NgnWorkerService.class);
    		startWorkerService(context,intent);
    	} else if(action.equals("com.selnevan.ello.ALARM_KEEP_ALIVE")) {
    		// Keep-alive and missed keep-alive alarms both go to the registration service, subject
    		// to the app-restart check.
    		intent.setClass(context, NgnRegistrationService.class);
    		startRegistrationService(context,intent);
    	} else if(action.equals("com.selnevan.ello.ALARM_KEEP_ALIVE_MISSED")){
    		intent.setClass(context, NgnRegistrationService.class);
    		startRegistrationService(context,intent);
    	} else if(action.equals("com.selnevan.ello.ALARM_QOS_UPDATE_MISSED")) {
    		KinLog.i(TAG, "INTENT_ALARM_QOS_UPDATE_MISSED");
    		NgnSipService.MySipCallback.handleQosUpdateTimeoutExpiry();
    	} else if (action.equals("com.selnevan.ello.ACTION_ANALYTICS_SUMMARY_SUBMIT")) {
    		AnalyticsService.dispatchAnalyticsTask();
    	} else if (action.equals("com.selnevan.ello.ACTION_NEWDAY_EVENT_ANALYTICS")) {
    		KinLog.i(TAG, "OnNewDayEvent intent");

    		intent.setClass(context, NewDayEventService.class);
    		startNewDayEventService(context,intent);
    	} else if (action.equals(ACTION_NOTIFICATION_INTENT)) {
    		// Pending recovery confirmation takes priority: nothing is opened, and notifications
    		// are left in place.
    		if(AppLibIntf.mAppInstance.getRecoverypendFlag() == true) {
    			KinLog.e(TAG, "Recovery confirmation from user is pending so return from here");
    			return;
    		}
    		// If the engine's second phase has not started, notifications are cleared instead of
    		// opening any screen.
    		if(!Engine.getInstance().isPhase2Started()) {
    			KinLog.i(TAG, "Engine is not started");
    			AppLibIntf.mAppInstance.clearNotifications(context);
    			return;
    		}

    		boolean isOpenCDV = intent.getBooleanExtra("open_cdv", false);	
    		boolean isOpenGCDV = intent.getBooleanExtra("open_gcdv", false);	
    		KinLog.d(TAG, "isOpenGCDV : "+isOpenGCDV);
    		KinLog.d(TAG, "isOpenCDV : "+isOpenCDV);



    		// open_cdv is checked first, so if both flags are true the CDV screen opens; with
    		// neither set, the CLV screen opens.
    		if (isOpenCDV) {

    			AppLibIntf.mAppInstance.startCDVActivity(context,intent);
    		} else if(isOpenGCDV) {
    			AppLibIntf.mAppInstance.startGCDVActivity(context, intent);

    		} else {

    			AppLibIntf.mAppInstance.startCLVActivity(context);
    		}
    		return;
    	} else if(action.equals("com.selnevan.ello.ALARM_RSSI_POLLING")) {
    		KinLog.i(TAG, "onReceive: com.kinetolib.ims.INTENT_ALARM_RSSI_POLLING");
    		intent.setClass(context, NgnRegistrationService.class);
    		startRegistrationService(context,intent);
    	} else if(action.contains("com.ixvolia.mmslib")) { 
    		KinLog.i(TAG, "onReceive: com.kineto.mmslib intent"); 
    		MMSLibIntentUtils.receiveMMSLibIntent(context, intent);		
    	} else if(action.equals("com.selnevan.ello.INTENT_ALARM_SUBSCRIBE_RECEIVED_REFRESH")) {
    		KinLog.i(TAG, "INTENT_ALARM_SUBSCRIBE_RECEIVED_REFRESH");
    		NgnSipService.MySipCallback.handleSubscribeAlarmExpiry();
    	} else if(action.equals(Intent.ACTION_MY_PACKAGE_REPLACED)){
    		
    		KinLog.i(TAG, "INTENT_MY_PACKAGE_REPLACED");
    		ConfigurationPullOnVersion.checkConfigPullOnUpgrade();
    		
    	} else if(action.equals("com.selnevan.ello.INTENT_ALARM_STACK_STOP")) {
    		NgnSipStack.STACK_STATE sipStackState = NgnEngine.getInstance().
					getSipService().getSipStack().getState();
    		KinLog.i(TAG, "INTENT_ALARM_STACK_STOP  Stack State = "+sipStackState);
    		// A stack still in STOPPING or STARTING when this alarm fires is treated as stuck, and
    		// the app is terminated.
    		if((sipStackState == NgnSipStack.STACK_STATE.STOPPING) || 
    				(sipStackState == NgnSipStack.STACK_STATE.STARTING)){
    			KinLog.e(TAG, "!-- SIP STACK IS HUNG - KILING THE APP --!");
    			AppLibIntf.mAppInstance.terminateApp(context,true);
    		}
    	} else if (action.equals("com.selnevan.ello.ALARM_IPSEC_DPD")) {
    		NgnSipService.MySipCallback.handleDPDAlarmExpiry();
    	}else if(action.equals("com.selnevan.ello.ALARM_USSD_EXPIRY_TIMER")){
    		  KinLog.d(TAG, "Enter onReceive : Dismiss USSD progress bar ");
    		  // Sends a new broadcast with no extras, so any listener only learns that the timer
    		  // expired.
    		  Intent dismissUssdProgressIntent = new Intent("com.selnevan.ello.DISMISS_USSD_PROGRESS");
    		  context.sendBroadcast(dismissUssdProgressIntent);
    	}

    }
    
    /**
     * While the app is restarting the intent is dropped, not queued, so that alarm is lost.
     */
    private static void startRegistrationService(Context context, Intent intent){
    	KinLog.i(TAG, "Enter startRegistrationService");
    	
    	if(!AppLibIntf.mAppInstance.isAppRestarting()) {
    		context.startService(intent);
    	} else {
    		KinLog.i(TAG, "App is restarting,Please wait");
    	}
    }
    
    /**
     * Starts unconditionally, with no app-restart check, as do the SIM registration, new-day and
     * worker helpers below.
     */
    private static void startSimDeRegistrationService(Context context, Intent intent){
    	KinLog.i(TAG, "Enter startSimDeRegistrationService");
    	context.startService(intent);
    }
    
    private static void startSimRegistrationService(Context context, Intent intent){
    	KinLog.i(TAG, "Enter startSimRegistrationService");
    	context.startService(intent);
    }
    
    private static void startNewDayEventService(Context context, Intent intent){
    	KinLog.i(TAG, "Enter startNewDayEventService");
    	context.startService(intent);
    }
    
    
    /**
     * stopSelfResult stops the service only if startId is its most recent start id, so a newer
     * pending start keeps it running.
     */
    public static void finishNewDayEventService(Service context, int startId){
    	KinLog.i(TAG, "Enter finishNewDayEventService");
    	
    	if(context.stopSelfResult(startId)){
    		KinLog.i(TAG, "finishNewDayEventService is successful");
    	}
    }
    
    public static void finishSimRegistrationService(Service context, int startId){
    	KinLog.i(TAG, "Enter finishSimRegistrationService");
    	
    	if(context.stopSelfResult(startId)){
    		KinLog.i(TAG, "finishSimRegistrationService is successful");
    	}
    }
    
    public static void finishRegistrationService(Service context, int startId){
    	KinLog.i(TAG, "Enter finishRegistrationService");
    	
    	if(context.stopSelfResult(startId)){
    		KinLog.i(TAG, "finishStartingService is successful");
    	}
    }
    	
    public static void startWorkerService(Context context, Intent intent) {
    	KinLog.i(TAG, "Enter startWorkerService");
    	context.startService(intent);
    	
    }
    
    public static void finishWorkerService(Service context, int startId){
    	KinLog.i(TAG, "Enter finishWorkerService");
    	
    	if(context.stopSelfResult(startId)){
    		KinLog.i(TAG, "finishWorkerService is successful");
    	}
    	
    }
    
    /**
     * Instance method, so it is reachable only from onReceive on this receiver object.
     */
    private  void startActivationProcess(Context context) {
    	 
    	KinLog.i(TAG, "Enter startActivationProcess"); 
    	AppLibIntf.mAppInstance.startServActStartActivity(context);
    	KinLog.i(TAG, "Exit startActivationProcess"); 
    }
}

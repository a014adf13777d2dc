/*
 * Implements AppLibIntf.AppLibInterface as a lazily created singleton through which the library
 * side asks the app to open screens, post or clear notifications, show toasts, report which
 * conversation screen is showing, and drive calls and MMS. Most methods log, then either build an
 * Intent flagged FLAG_ACTIVITY_NEW_TASK or pass the work to static helpers such as Notifications,
 * Utils, MMSLibWrapper and the conversation fragments. Call events become explicit startService
 * intents to TelephoneService that carry the remote number and session id. regAppInterface hands
 * the singleton to the library. The only per-instance state is a Handler and the pending
 * NotificationTask, which together debounce message notifications.
 */
package com.sellalor.wificall.ui;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.Toast;

import com.sellalor.wificall.R;
import com.sellalor.wificall.Screens.ScreenEngMenu;
import com.sellalor.wificall.Screens.ServiceStatusView;
import com.sellalor.wificall.activation.ui.ServiceActivationActivate;
import com.sellalor.wificall.activation.ui.ServiceActivationStart;
import com.sellalor.wificall.incallui.PhoneUtils;
import com.sellalor.wificall.incallui.TelephoneService;
import com.sellalor.wificall.recovery.RecoveryService;
import com.sellalor.wificall.recovery.impl.RecoveryOptionUI;
import com.sellalor.wificall.ui.emoji.EmoticonsParser;
import com.ixvolia.mmslib.MMSLibWrapper;
import com.selnevan.ello.activation.KinetoPhoneStateListener;
import com.selnevan.ello.activation.dto.KinLog;
import com.selnevan.ello.ngn.NgnApplication;
import com.selnevan.ello.ngn.NgnEngine;
import com.selnevan.ello.ngn.model.NgnPhoneNumber;
import com.selnevan.ello.ngn.sip.NgnAVSession;
import com.selnevan.ello.ngn.sip.NgnInviteSession;
import com.selnevan.ello.ngn.utils.NgnConfigurationEntry;
import com.selnevan.ello.ngn.utils.NgnMsrpUtil;
import com.selnevan.ello.ui.util.AVChat;
import com.selnevan.ello.ui.util.AppLibIntf;
import com.selnevan.ello.ui.util.RegistrationRulesUtil;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashSet;

/**
 * Only one instance is meant to exist: the constructor is private and getInstance creates it on
 * first use.
 */
public class AppInterface implements AppLibIntf.AppLibInterface{
	
	private static final String TAG = "SmartChat::AppInterface";
	/**
	 * Set by the constructor as well as by getInstance, so the field points at the object from the
	 * moment it is built.
	 */
	private static AppInterface sInstance = null;
	/**
	 * new Handler() binds to the Looper of the thread that creates this object, so the first
	 * getInstance call must come from a thread with a Looper. Delayed notification tasks then run
	 * on that same thread.
	 */
	private Handler mHandler = new Handler();
	/**
	 * Most recent notification request still waiting to run, kept so that a newer request can
	 * cancel it.
	 */
	private NotificationTask mNotificationTask;
	
	private AppInterface(){
		sInstance = this;
	}
	
	/**
	 * Lazy creation with no locking; the first caller's thread decides which Looper the Handler
	 * uses.
	 */
	public static AppInterface getInstance(){
		if(sInstance == null){
			sInstance = new AppInterface();
		}
		return sInstance;
	}
	
	
	/**
	 * Passes this singleton to AppLibIntf.registerWithAppInstance, which is how the library side
	 * obtains the object whose overridden methods follow.
	 */
	public void regAppInterface(){
		AppLibIntf.registerWithAppInstance(this);
	}
	
	
	@Override
	public void startServActStartActivity(Context ctx ) {
		KinLog.i(TAG, "startServActStartActivity");
		Intent intent = new Intent(ctx, ServiceActivationStart.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("sim_changed", true);
		ctx.startActivity(intent);
	}

	@Override
	public void startServActActivateActivity(Context ctx, Bundle msgBundle) {
		KinLog.i(TAG, "startServActActivateActivity");
		Intent intent = new Intent(ctx, ServiceActivationActivate.class);
		intent.putExtra("sms_message", msgBundle);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		ctx.startActivity(intent);
	}
	
	@Override
	public void startEnbWiFiCallingActivity(Context ctx, String ssideName) {
		KinLog.i(TAG, "startEnbWiFiCallingActivity : ssid : "+ssideName);
		Intent showPopupIntent = new Intent(ctx, EnableWiFiCalling.class);
		showPopupIntent.putExtra("ssid", ssideName);
		showPopupIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
		ctx.startActivity(showPopupIntent);	
	}

	@Override
	public boolean startRecoverySer() {
		KinLog.i(TAG, "startRecoverySer");
		return RecoveryService.doStart();
	}

	@Override
	public void createNotification(Context context, boolean isNewMessage, boolean htextAndRegistered) {
		KinLog.i(TAG, "createNotification");
		// Only the latest request within the delay window is posted
		if(mNotificationTask != null){
			// removeCallbacks only drops a task that is still queued; if the earlier task already
			// ran, it does nothing.
			mHandler.removeCallbacks(mNotificationTask);
		}
		mNotificationTask = new NotificationTask(context, isNewMessage, htextAndRegistered);
		mHandler.postDelayed(mNotificationTask, 500);
	}
	
	@Override
	public void clearNotifications(Context context) {
		KinLog.i(TAG, "clearNotifications");
		Notifications.clearNotifications(context);
	}

	@Override
	public void clearActiveCallNotifications(Context context) {
		KinLog.i(TAG, "clearActiveCallNotifications");
		Notifications.clearActiveCallNotifications(context);
	}

	
	@Override
	public void setLogLevel(int logVal) {
		KinLog.i(TAG, "setLogLevel : logVal : "+logVal);
		if (logVal == KinLog.WARN) {
			ScreenEngMenu.setLogLevelSettings(logVal, Log.VERBOSE);
		} else if (logVal == KinLog.INFO) {
			ScreenEngMenu.setLogLevelSettings(logVal, Log.INFO);
		} else if (logVal == KinLog.DEBUG) {
			ScreenEngMenu.setLogLevelSettings(logVal, Log.DEBUG);
		} else if (logVal == KinLog.VERBOSE) {
			ScreenEngMenu.setLogLevelSettings(logVal, Log.INFO);
		}
	}

	@Override
	public void finRegService(Service regService, int serviceID) {
		KinLog.i(TAG, "finRegService : serviceID : "+serviceID);
		// Stopping the registration service, with its start id, is delegated to MessagesLauncher.
		MessagesLauncher.finishRegistrationService(regService, serviceID);
	}

	@Override
	public boolean isCdvVisible() {
		KinLog.i(TAG, "isCdvVisible");
		return ConversationDetailFragment.isActivityResumed;
	}

	@Override
	public boolean isGcdvVisible() {
		KinLog.i(TAG, "isGcdvVisible");
		return GroupConversationDetailFragment.isActivityResumed;
	}

	@Override
	public String getCDVNumber() {
		KinLog.i(TAG, "getCDVNumber");
		return ConversationDetailFragment.nonContactNumber ;
	}
	@Override
	public int getGCDVGroupID() {
		KinLog.i(TAG, "getGCDVGroupID : "+GroupConversationDetailFragment.gcdvGrpId);
		return GroupConversationDetailFragment.gcdvGrpId ;
	}
	@Override
	public int getGCDVThreadID() {
		KinLog.i(TAG, "getGCDVThreadID : "+GroupConversationDetailFragment.mThreadId);
		return GroupConversationDetailFragment.mThreadId ;
	}

	@Override
	public void startRecoveryOptionUI() {
		KinLog.i(TAG, "startRecoveryOptionUI");
		RecoveryOptionUI.askUser();
	}

	@Override
	public void setRecoverypendFlag(boolean recovPendFlag) {
		KinLog.i(TAG, "startRecoveryOptionUI : "+recovPendFlag);
		RecoveryOptionUI.isRecoveryPending = recovPendFlag;
	}	
	
	@Override
	public boolean getRecoverypendFlag() {
		KinLog.i(TAG, "getRecoverypendFlag");
		return RecoveryOptionUI.isRecoveryPending;
	}
	
	@Override
	public void addBitmapTocache(String key, Bitmap value, long msCacheDelay) {
		KinLog.i(TAG, "addBitmapTocache");
	}

	@Override
	public SharedPreferences getSocialSettingAdapterPref(Context context) {
		KinLog.i(TAG, "getSocialSettingAdapterPref");
		return null;
	}

	@Override
	public void dismissCDVHomeDialog(){
		KinLog.i(TAG, "dismissCDVHomeDialog");
		// Dismisses only when the static dialog exists and is currently showing, so nothing is
		// called on null or on a dialog that is already closed.
		if(ConversationDetailFragment.homeLineCallDialog != null && ConversationDetailFragment.homeLineCallDialog.isShowing()){
			ConversationDetailFragment.homeLineCallDialog.dismiss();
		}
	}

	@Override
	public void dismissCDVMenu() {
		KinLog.i(TAG, "dismissCDVMenu");
		// Guards on isMenuVisible before dismissing the static dialog fragment, which also skips
		// the call when the fragment is null.
		if(ConversationDetailFragment.mdialogFragment != null && ConversationDetailFragment.mdialogFragment.isMenuVisible()){
			ConversationDetailFragment.mdialogFragment.dismiss();
		}
	}

	@Override
	public void startCDVActivity(Context context, Intent intent) {
		KinLog.i(TAG, "startCDVActivity");
		String displayName = intent.getStringExtra("contact_name");
		String contactNumber = intent.getStringExtra("contact_number");
		int contactId = intent.getIntExtra("contact_id", 0);
		int threadId = intent.getIntExtra("thread_id", 0);

		KinLog.i(TAG, "number : " + contactNumber + " contactId : " + contactId
				+ " threadId : " + threadId);
		Intent notificationIntent = new Intent(context, ConversationDetailFragment.class);
		notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		notificationIntent.putExtra("contact_name", displayName);
		notificationIntent.putExtra("contact_number",contactNumber);
		notificationIntent.putExtra("contact_id", contactId);
		notificationIntent.putExtra("thread_id", threadId);
		notificationIntent.putExtra("call_category", intent.getStringExtra("call_category"));
		notificationIntent.putExtra("type", "notify");
		context.startActivity(notificationIntent);
	}

	@Override
	public void startGCDVActivity(Context context, Intent intent) {
		KinLog.i(TAG, "startGCDVActivity");

		// group_id, thread_id and the parcelable member list are forwarded as in startCDVActivity,
		// with 0 for absent ids.
		final int groupId = intent.getIntExtra("group_id", 0);
		int threadId = intent.getIntExtra("thread_id", 0);
		ArrayList<NgnPhoneNumber> memList = intent.getParcelableArrayListExtra("member_list");
		Intent notificationIntent = new Intent(context,GroupConversationDetailFragment.class);

		notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		notificationIntent.putExtra("group_id", groupId);
		notificationIntent.putExtra("thread_id", threadId);
		notificationIntent.putExtra("member_list", memList);
		notificationIntent.putExtra("type", "notify");
		context.startActivity(notificationIntent);
	}

	@Override
	public boolean getServActActivateMTSMSFlag() {
		KinLog.i(TAG, "getServActActivateMTSMSFlag : ServiceActivationActivate.isWaitingForMTSMS : "+ServiceActivationActivate.isWaitingForMTSMS);
		return ServiceActivationActivate.isWaitingForMTSMS;
	}

	@Override
	public int getClearCount() {
		KinLog.i(TAG, "getClearCount : Notifications.valueWhenCleared : "+ Notifications.valueWhenCleared);
		return Notifications.valueWhenCleared;
	}
	@Override
	public int getTotalCount() {
		// getTotalUnreadCount is evaluated once for the log line and again for the return value.
		KinLog.i(TAG, "getTotalCount : Notifications.getTotalUnreadCount() : "+ Notifications.getTotalUnreadCount());
		return Notifications.getTotalUnreadCount();
	}
	@Override
	public void setClearCount(int count) {
		KinLog.i(TAG, "setClearCount : count : "+ count);
		Notifications.valueWhenCleared = count;
	}

	@Override
	public void setLogLevelSetting(boolean logLevel) {
		KinLog.i(TAG, "setLogLevelSetting : logLevel : "+ logLevel);
		int logValue = NgnEngine.getInstance().getConfigurationService().getInt("LOG_LEVEL_SETTINGS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry",
				NgnConfigurationEntry.DEFAULT_LOG_LEVEL_SETTINGS);
		if (logValue >= Log.INFO) {

			ScreenEngMenu.setLogLevelSettings(logValue, Log.INFO);
		} else {
			ScreenEngMenu.setLogLevelSettings(logValue,Log.VERBOSE);
		}
	}
	
	@Override
	public void startCLVActivity(Context context) {
		KinLog.i(TAG, "startCLVActivity");
		Intent notificationIntent = new Intent(context, ConversationLists.class);
		notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		notificationIntent.putExtra("tab", 1);
		context.startActivity(notificationIntent);
	}

	@Override
	public ArrayList<Integer> getTextAndEmojiCount(String message) {
		KinLog.i(TAG, "getTextAndEmojiCount : message : "+message);
		return EmoticonsParser.getInstance().countTextAndEmoji(message);
	}

	@Override
	public ArrayList<Integer> countEmojiWithLocation(String message) {
		KinLog.i(TAG, "countEmojiWithLocation : message : "+message);
		return EmoticonsParser.getInstance().countEmojiWithLocation(message);
	}

	@Override
	public void wifiNotification() {
		KinLog.i(TAG, "wifiNotification");
		Notifications.createWifiCallingNotification();
		Intent wificallingStatusIntent = new Intent("com.selnevan.ello.INTENT_REGISTRATION_STATE_CHANGED");
		NgnApplication.getContext().sendBroadcast(wificallingStatusIntent);
		KinLog.d(TAG, "INTENT_REGISTRATION_STATE_CHANGED sent");
	}
	
	@Override
	public void initEmoticonsParser(Context context) {
		KinLog.i(TAG, "initEmoticonsParser");
		EmoticonsParser.init(context);
	}

	@Override
	public boolean isSIMChanged() {
		// standAloneSimChangeProcess is evaluated twice: once for the log line and once for the
		// result.
		KinLog.i(TAG, "isSIMChanged : SmartChat.standAloneSimChangeProcess() : "+MessagesLauncher.standAloneSimChangeProcess());
		return MessagesLauncher.standAloneSimChangeProcess();
	}

	@Override
	public boolean isCLVFG() {
		KinLog.i(TAG, "isCLVFG : ConversationLists.bAppOnForeGround : "+ConversationLists.bAppOnForeGround);
		return ConversationLists.bAppOnForeGround;
	}

	@Override
	public boolean isAppRestarting() {
		KinLog.i(TAG, "isAppRestarting : "+Utils.isAppRestarting());
		return Utils.isAppRestarting();
	}
	
	@Override
	public boolean handoverCall(String numberToDial, String stn) {
		return PhoneUtils.handoutCall(numberToDial, stn);
	}

	@Override
	public void finishCLVActivity(Context context) {
		KinLog.i(TAG, "finishCLVActivity");
		ConversationLists.done(context);
	}

	@Override
	public String getAuthority() {
		KinLog.i(TAG, "getAuthority : KinetoAppProvider.MY_AUTHORITY : "+"smart-chat");
		return "smart-chat" ;
	}

	@Override
	public void displayToast(int toastID, Context context) {
		KinLog.i(TAG, "displayToast : toastID : "+toastID);
		switch (toastID) {
			case AppLibIntf.TOAST_ROVE_IN:
			Toast.makeText(context,context.getString(R.string.str_rove_in), Toast.LENGTH_LONG).show();
			break;
			case AppLibIntf.TOAST_ROVE_OUT:
			Toast.makeText(context,context.getString(R.string.str_rove_out), Toast.LENGTH_LONG).show();
			break;
			case AppLibIntf.TOAST_HYSTERESIS_EXPIRY:
			Toast.makeText(context,context.getString(R.string.str_hsteresis_expiry), Toast.LENGTH_LONG).show();
			break;
			case AppLibIntf.TOAST_CELLULAR_CALL_DISCONNECT:
			Toast.makeText(context,context.getString(R.string.str_cellular_call_Disconnect), Toast.LENGTH_LONG).show();
			break;
			case AppLibIntf.TOAST_WIFI_CALL_DISCONNECT:
			Toast.makeText(context,context.getString(R.string.str_wifi_call_Disconnect), Toast.LENGTH_LONG).show();
			break;
			case AppLibIntf.TOAST_WIFI_CALL_DISCONNECT_WITH_SMSRO:
			Toast.makeText(context,context.getString(R.string.str_wifi_call_Disconnect_withSmsro), Toast.LENGTH_LONG).show();
			break;
			case AppLibIntf.TOAST_DEFAULT_APP_ENABLED:
			Toast.makeText(context,context.getString(R.string.str_default_app_enabled), Toast.LENGTH_LONG).show();
			break;
			case AppLibIntf.TOAST_DEFAULT_APP_DISABLED:
			Toast.makeText(context,context.getString(R.string.str_default_app_disabled), Toast.LENGTH_LONG).show();
			break;
			case AppLibIntf.TOAST_NOTIFY_SHORTEND:
			Toast.makeText(context,context.getString(R.string.str_notify_shortend), Toast.LENGTH_LONG).show();
			break;
			case AppLibIntf.TOAST_NOTIFY_DEACTIVATE:
			Toast.makeText(context,context.getString(R.string.str_notify_deactivate), Toast.LENGTH_LONG).show();
			break;
			case AppLibIntf.TOAST_RP_ERROR:
			Toast.makeText(context,context.getString(R.string.str_rp_error), Toast.LENGTH_LONG).show();
			break;
			case AppLibIntf.TOAST_WIFI_ESTABLISHED:
			Toast.makeText(context,context.getString(R.string.str_wifi_establish), Toast.LENGTH_LONG).show();
			break;
			case AppLibIntf.TOAST_WIFI_LOST:
			Toast.makeText(context,context.getString(R.string.str_wifi_lost), Toast.LENGTH_LONG).show();
			break;
			case AppLibIntf.TOAST_SKIP_WIFI_REGISTRATION:
			Toast.makeText(context,context.getString(R.string.str_skip_wifi_reg), Toast.LENGTH_LONG).show();
			break;
			case AppLibIntf.TOAST_NO_CELLULAR_SERVICE:
			Toast.makeText(context,context.getString(R.string.toast_no_cellular_service), Toast.LENGTH_LONG).show();
			break;
			case AppLibIntf.TOAST_CANNOT_ADD_CALL:
			Toast.makeText(context,context.getString(R.string.toast_cannot_add_call), Toast.LENGTH_LONG).show();
			break;
			case AppLibIntf.TOAST_CONFERNECE_FAILED:
			Toast.makeText(context,context.getString(R.string.toast_conference_failed), Toast.LENGTH_LONG).show();
			break;
			case AppLibIntf.TOAST_HO_FAILED:
			Toast.makeText(context,context.getString(R.string.toast_ho_failed), Toast.LENGTH_LONG).show();
			break;
			case AppLibIntf.TOAST_HO_CALL_MUTE:
			Toast.makeText(context,context.getString(R.string.str_ho_call_mute), Toast.LENGTH_LONG).show();
			break;
			case AppLibIntf.TOAST_HO_CALL_ON_HOLD:
			Toast.makeText(context,context.getString(R.string.str_ho_call_hold), Toast.LENGTH_LONG).show();
			break;
			case AppLibIntf.TOAST_UNABLE_TO_SEND_MMS:
			Toast.makeText(context, context.getString(R.string.str_toast_unable_to_send_mms),Toast.LENGTH_SHORT).show();
			break;	
			case AppLibIntf.TOAST_UNABLE_SIM_NOT_PRESENT:
			Toast.makeText(context, context.getString(R.string.toast_message_simcard_error_2),Toast.LENGTH_SHORT).show();
			break;	
			case AppLibIntf.TOAST_ACTIVATION_VERSION_EMPTY:
			Toast.makeText(context, context.getString(R.string.toast_message_version_empty),Toast.LENGTH_SHORT).show();
			break;	
			default:
			break;
		}
		
	}

	@Override
	public InputStream getClientCertStream(Context ctx) {
		InputStream keyStoreResourceAsStream = ctx.getResources().openRawResource(R.raw.clienttruststore);
		return keyStoreResourceAsStream;
	}

	@Override
	public void initMMSLib(Context context, final String mmscUrl, final String mmsProxy, final int mmsPort, final int mmsMaxFileSize, 
				boolean autoRetriveSettings, boolean autoRoamingRetrieveSettings) {
		KinLog.i(TAG, "initMMSLib : mmscURL : "+mmscUrl+
								" mmsProxy : "+mmsProxy+
								" mmsPort : "+mmsPort+
								" mmsMaxFileSize : "+mmsMaxFileSize+
								" autoRetriveSettings : "+autoRetriveSettings+
								" autoRoamingRetriveSettings : "+autoRoamingRetrieveSettings);
		final String selfNumber = Utils.getSelfNumber();
		MMSLibWrapper mms = MMSLibWrapper.getInstance();
		mms.initMMSLib(context, mmscUrl, mmsProxy, mmsPort, mmsMaxFileSize, autoRetriveSettings, autoRoamingRetrieveSettings, selfNumber);
	}

	@Override
	public void disconnectCall(String strRemoteNo, long sessionID) {
			KinLog.i(TAG, "disconnectCall : number : "+strRemoteNo);
			Intent mtCallIntent = new Intent("com.ixvolia.ello.incallui.TelephoneService.ACTION_DISCONNECT_CALL");
			mtCallIntent.putExtra("com.ixvolia.ello.incallui.TelephoneService.EXTRA_NUMBER", strRemoteNo);
			mtCallIntent.putExtra("com.ixvolia.ello.incallui.TelephoneService.EXTRA_SESSIONID", sessionID);
			mtCallIntent.setClass(SmartChatApplication.getContext(), TelephoneService.class);
			SmartChatApplication.getContext().startService(mtCallIntent);
	}

	@Override
	public void connectCall(String strRemoteParty, long sessionID) {
		KinLog.i(TAG, "connectCall : number : "+strRemoteParty+" sessionId : "+sessionID);
		Intent connectCallIntent = new Intent("com.ixvolia.ello.incallui.TelephoneService.ACTION_CONNECTED_CALL");
		connectCallIntent.putExtra("com.ixvolia.ello.incallui.TelephoneService.EXTRA_NUMBER", strRemoteParty);
		connectCallIntent.putExtra("com.ixvolia.ello.incallui.TelephoneService.EXTRA_SESSIONID", sessionID);
		connectCallIntent.setClass(SmartChatApplication.getContext(), TelephoneService.class);
		SmartChatApplication.getContext().startService(connectCallIntent);
	}
	
	@Override
	public void startIncomingAVChatActivityWithSession(Context context,	NgnAVSession avSession, long sessionId) {
		KinLog.i(TAG, "startIncomingAVChatActivityWithSession : sessionID : "+sessionId);
		String phoneNumber = NgnMsrpUtil.getNumberFromUri(avSession.getRemotePartyUri());
		Intent mtCallIntent = new Intent("com.ixvolia.ello.incallui.TelephoneService.ACTION_MT_CALL");
		mtCallIntent.putExtra("com.ixvolia.ello.incallui.TelephoneService.EXTRA_NUMBER", phoneNumber);
		mtCallIntent.putExtra("com.ixvolia.ello.incallui.TelephoneService.EXTRA_SESSIONID", sessionId);
		if (avSession.getState() == NgnInviteSession.InviteState.INCOMING) {
			mtCallIntent.putExtra("com.ixvolia.ello.incallui.TelephoneService.EXTRA_IS_CALL_WAITING", false);
		} else
		{
			mtCallIntent.putExtra("com.ixvolia.ello.incallui.TelephoneService.EXTRA_IS_CALL_WAITING", true);
		}
		mtCallIntent.setClass(SmartChatApplication.getContext(), TelephoneService.class);
		SmartChatApplication.getContext().startService(mtCallIntent);
	}

	@Override
	public void sendConferenceCallConnectedSignal(long sessionID) {
		KinLog.i(TAG, "sendConferenceCallConnectedSignal");
		Intent connectCallIntent = new Intent("com.ixvolia.ello.incallui.TelephoneService.ACTION_CONFERENCE_CALL");
		connectCallIntent.putExtra("com.ixvolia.ello.incallui.TelephoneService.EXTRA_SESSIONID", sessionID);
		connectCallIntent.setClass(SmartChatApplication.getContext(), TelephoneService.class);
		SmartChatApplication.getContext().startService(connectCallIntent);
	}
	@Override
	public void displayNotificationForRSSIPolling(Context context, int rssiValue) {
		KinLog.i(TAG, "createNotificationForRSSIPolling");
		String message = "";
		if (KinetoPhoneStateListener.getRoamingState()) {
			message = "RSSI VAL W: " + rssiValue + " C: " + KinetoPhoneStateListener.getCellularRSSI() + " (R)";
		}
		else
		{
			message = "RSSI VAL W: " + rssiValue + " C: " + KinetoPhoneStateListener.getCellularRSSI() + " (H)";
		}
		// Nothing is posted if the NotificationManager service is unavailable.
		NotificationManager manager = (NotificationManager) NgnApplication.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
		if (manager != null) {				
			NotificationCompat.Builder notification = new NotificationCompat.Builder(NgnApplication.getContext());
			// FLAG_UPDATE_CURRENT refreshes the existing PendingIntent for request code 0 on each
			// poll instead of creating a new one; tapping the entry opens ServiceStatusView.
			PendingIntent contentIntent = PendingIntent.getActivity(NgnApplication.getContext(), 0, new Intent(NgnApplication.getContext(), ServiceStatusView.class),PendingIntent.FLAG_UPDATE_CURRENT);

			notification.setSmallIcon(R.drawable.status_notification)
					.setContentTitle(message)
					.setContentIntent(contentIntent)
					.setOngoing(true)
					.setWhen(0).build();
			// The fixed notification id makes each poll replace the previous entry instead of
			// adding one, and setOngoing keeps the entry from being swiped away.
			manager.notify(1111,notification.getNotification());	
		}
	}

	@Override
	public void terminateApp(Context context, boolean isActivateAgain) {
		KinLog.i(TAG, "terminateApp "+"appRestart: "+isActivateAgain);
		// The restart decision is passed straight to Utils.terminateApp.
		Utils.terminateApp(context, isActivateAgain);
	}

	@Override
	public void terminateMessagingAppActivities(Context context) {
		KinLog.i(TAG, "terminateMessagingAppActivities");
		Utils.terminateMessagingAppActivities(context);				
	}

	@Override
	public void startAdHocActivity(Intent intent) {
		KinLog.i(TAG, "startAdHocActivity : intent : "+ intent);
		ProcessSharedMMS.startAdHocActivity(intent);
	}

	@Override
	public void finishNgnEngineService(Service ngnService, int startID) {
		KinLog.i(TAG, "finishNgnEngineService");
		ProcessSharedMMS.finishNgnEngineService(ngnService, startID);		
	}

 	@Override
	public void processSMSForWifiMMSReceived(Context context, byte[] pdu) {
		KinLog.i(TAG, "processSMSForWifiMMSReceived : pushData : "+ pdu);
		if (RegistrationRulesUtil.FeatureTagTypeForRegRes.isRegResWithMmtell && RegistrationRulesUtil.isPullbackEnabled()&& ! AVChat.isActiveSession())
		{
			KinLog.i(TAG, "Start MMS Download Timer and De-Register");
			RegistrationRulesUtil.onMMSProcessingStarted();
		}
		boolean isWiFiCallActive = AVChat.isActiveSession();
		KinLog.i(TAG, "isWiFiCallActive : "+isWiFiCallActive);
		MMSLibWrapper.getInstance().processSMSForWifiMMSReceived(context, pdu, isWiFiCallActive);
	
	}

	@Override
	public void routeCallOverCellular(String remotePartyNumber, boolean isIncoming) {
		// Routing over the cellular network is delegated to Utils with the direction flag
		// unchanged.
		Utils.routeOverCellularNetwork(remotePartyNumber, isIncoming);
	}

	@Override
	public int sendGroupMMSMessage(Context context, String[] addresses, String message) {
		return MMSLibWrapper.getInstance().sendGroupMMSMessage(context, null, addresses, null, message);
	}

	/**
	 * Holds a snapshot of one createNotification request: it is created on the calling thread and
	 * runs later on the Handler's thread.
	 */
	class NotificationTask implements Runnable{
		boolean playTone;
		boolean displayTicker;
		Context context;
		public NotificationTask(Context context, boolean playTone, boolean displayTicker) {
			this.context = context;
			this.playTone = playTone;
			this.displayTicker = displayTicker;
		}
		@Override
		public void run() {
			KinLog.i(TAG, "Notifications createNotification");
			Notifications.createNotification(context, playTone, displayTicker);
		}
		
	}

	@Override
	public String createGroupNameFromMemberList(
			LinkedHashSet<NgnPhoneNumber> toNumbers) {
		KinLog.i(TAG, "Enter createGroupNameFromMemberList");
		final String groupName = Utils.createGroupNameFromMemberList(toNumbers);
		return groupName;
	}

	@Override
	public void stopSystemExitTimer() {
		KinLog.i(TAG, "Enter stopSystemExitTimer");
		Utils.stopSystemExitTimer();
	}
}

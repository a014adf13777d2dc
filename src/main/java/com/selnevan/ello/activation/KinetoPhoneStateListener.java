/*
 * Tracks cellular service, roaming and signal strength from telephony callbacks in one lazily
 * created instance, and keeps the results in static fields that other code reads directly or
 * through getRoamingState, getCellularRSSI and enableAttachment. Each service state callback
 * updates the availability flag, notifies registered listeners and broadcasts the status. When
 * service returns for an account that is not yet active, it either starts the activation screen
 * or, if no subscriber ID can be read yet, arms a repeating two-second IMSI alarm. Losing service
 * cancels that alarm. Signal callbacks turn raw readings into a dBm value capped at -1, and cell
 * location changes ask the location service for coverage.
 */
package com.selnevan.ello.activation;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import com.selnevan.ello.activation.dto.KinLog;
import com.selnevan.ello.ngn.NgnApplication;
import com.selnevan.ello.ngn.NgnEngine;
import com.selnevan.ello.ngn.services.INgnLocationService;
import com.selnevan.ello.ngn.services.impl.NgnSipService;
import com.selnevan.ello.ui.util.AppLibIntf;
import com.selnevan.ello.ui.util.RegistrationRulesUtil;

import java.util.ArrayList;

public class KinetoPhoneStateListener extends PhoneStateListener {

	/**
	 * Shared instance, created on the first getInstance call.
	 */
	private static KinetoPhoneStateListener instance = null;
	private static final String TAG = "SmartChat:PhoneStateListener";

	public static final String NETWORK_SERVICE_STATE = TAG + ".network_service_state";

	/**
	 * Starts true, so enableAttachment can return true before any service callback has arrived.
	 */
	public static boolean isCellularServiceAvailable = true;
	/**
	 * Last service state seen; -1 means no callback yet. Because -1 differs from STATE_IN_SERVICE,
	 * the first in-service report takes the activation branch.
	 */
	public static int savedServiceState = -1;
	/**
	 * Last computed signal level in dBm; -113 is both the initial value and the floor used for no
	 * signal or airplane mode.
	 */
	private static int savedSignalStrength = -113;
	/**
	 * Set by initRoaming from the active network and by each service state callback.
	 */
	public static boolean isRoaming = false;

	/**
	 * Listeners told of availability on every service state callback; the add method keeps entries
	 * unique by equals.
	 */
	private ArrayList<KinetoCellularServiceListener> mCellularServiceListenerList = new ArrayList<KinetoCellularServiceListener>();
	/**
	 * Ignore any network state changes.
	 */
	public static final int LISTEN_NONE = 0;

	/**
	 * Listen for changes to the network service state (cellular)
	 *
	 * @see android.telephony.ServiceState
	 */
	public static final int LISTEN_SERVICE_STATE = 1;

	/**
	 * Listen for changes to the network signal strength (cellular).
	 *
	 * @deprecated Use {@link #LISTEN_SIGNAL_STRENGTHS} to get Signal Strength.
	 */
	@Deprecated
    public static final int LISTEN_SIGNAL_STRENGTH = 1 << 1;

	/**
	 * Listen for changes to the network signal strengths (cellular).
	 *
	 * @see android.telephony.SignalStrength
	 */
	public static final int LISTEN_SIGNAL_STRENGTHS = 1 << 8;

	/**
	 * Listen for changes to the message-waiting indicator.
	 */
	public static final int LISTEN_MESSAGE_WAITING_INDICATOR = 1 << 2;

	/**
	 * Listen for changes to the call-forwarding indicator.
	 */
	public static final int LISTEN_CALL_FORWARDING_INDICATOR = 1 << 3;

	/**
	 * Listen for changes to the device's cell location.
	 */
	public static final int LISTEN_CELL_LOCATION = 1 << 4;

	/**
	 * Listen for changes in the device call state.
	 */
	public static final int LISTEN_CALL_STATE = 1 << 5;

	/**
	 * Listen for changes to the data connection state (cellular).
	 */
	public static final int LISTEN_DATA_CONNECTION_STATE = 1 << 6;

	/**
	 * Listen for changes to the direction of data traffic on the data connection (cellular).
	 */
	public static final int LISTEN_DATA_ACTIVITY = 1 << 7;

	/**
	 * The first null check skips locking once the instance exists; the second, inside the lock,
	 * stops two threads that both saw null from each creating an instance.
	 */
	public static KinetoPhoneStateListener getInstance() {
		KinLog.d(TAG, "Check if instance already created for KinetoPhoneStateListener");
		if (instance == null) {
			KinLog.d(TAG, "Instance not created for KinetoPhoneStateListener ");
			synchronized (KinetoPhoneStateListener.class) {
				if (instance == null) {
					KinLog.d(TAG, "Instance not created for KinetoPhoneStateListener . Creating instance ..");
					instance = new KinetoPhoneStateListener();
				}
			}
		}
		return instance;
	}

	/**
	 * Seeds isRoaming from the active network; with no active network the previous value is kept.
	 */
	public void initRoaming() {
		KinLog.d(TAG, "EnterinitRoaming()");
		Context context = NgnApplication.getContext();
		ConnectivityManager conMan = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = conMan.getActiveNetworkInfo();
		if(netInfo != null) {
			isRoaming = netInfo.isRoaming();
		}
	}

	@Override
	public void onServiceStateChanged(ServiceState serviceState) {
		// Only STATE_IN_SERVICE counts as available, so emergency-only and power-off both report
		// false.
		if (serviceState.getState() == ServiceState.STATE_IN_SERVICE) {
			isCellularServiceAvailable = true;
		} else {
			isCellularServiceAvailable = false;
		}
		// Listeners run before isRoaming is updated below, so a listener that calls
		// getRoamingState still sees the previous roaming value.
		updateCellularServiceListeners();
		isRoaming = serviceState.getRoaming();
		Context mContext = NgnApplication.getContext();
		KinLog.d(TAG, "Broadcast isCellularServiceAvailable " + isCellularServiceAvailable);
		// Carries the availability flag in the extra "isCellularServiceAvailable".
		Intent intent = new Intent("CELLULAR_SERVICE_STATUS");
		intent.putExtra("isCellularServiceAvailable", isCellularServiceAvailable);
		NgnApplication.getContext().sendBroadcast(intent);

		if (serviceState.getState() == ServiceState.STATE_IN_SERVICE)
			KinLog.i(TAG, "STATE_IN_SERVICE ");
		else if (serviceState.getState() == ServiceState.STATE_OUT_OF_SERVICE)
			KinLog.i(TAG, "STATE_OUT_OF_SERVICE ");
		else if (serviceState.getState() == ServiceState.STATE_POWER_OFF)
			KinLog.i(TAG, "STATE_POWER_OFF ");
		else if (serviceState.getState() == ServiceState.STATE_EMERGENCY_ONLY)
			KinLog.i(TAG, "STATE_EMERGENCY_ONLY ");

		// Handles every case except a move from not-in-service to in-service. For example,
		// IN_SERVICE followed by IN_SERVICE only records the state, while -1 followed by
		// IN_SERVICE falls to the else branch.
		if (savedServiceState == ServiceState.STATE_IN_SERVICE
				|| serviceState.getState() != ServiceState.STATE_IN_SERVICE) {
			KinLog.d(TAG, "Last state was : " + savedServiceState + " and new state is " + serviceState.getState());
			savedServiceState = serviceState.getState();
			// Losing service cancels any pending IMSI retry alarm.
			if (savedServiceState == ServiceState.STATE_OUT_OF_SERVICE
					|| savedServiceState == ServiceState.STATE_POWER_OFF
					|| savedServiceState == ServiceState.STATE_EMERGENCY_ONLY) {
				stopAlarmForImsi(mContext);
			}
		} else if (savedServiceState != ServiceState.STATE_IN_SERVICE
				&& serviceState.getState() == ServiceState.STATE_IN_SERVICE) {
			// By this point the previous state was not in service and the new one is, so this is
			// the moment service returns.
			savedServiceState = serviceState.getState();
			KinLog.i(TAG, "Last state was not in service ");
			KinLog.i(TAG, "!ServiceActivationUtil.isServiceActive(mContext):  "
					+ (!ServiceActivationUtil.isServiceActive(mContext)));
			if (!ServiceActivationUtil.isServiceActive(mContext)) {
				KinLog.i(TAG, "Previous state was not in service and new state is in service ");
				TelephonyManager mTelephonyManager = (TelephonyManager) mContext
						.getSystemService(Context.TELEPHONY_SERVICE);
				String imsi = mTelephonyManager.getSubscriberId();
				// A null or empty subscriber ID means the SIM cannot be read yet, so the else
				// branch arms the IMSI alarm to retry.
				if (imsi != null && !imsi.equals("")) {
					// isServiceActive was just false in the enclosing check, so this normally
					// proceeds only when NgnSipService.isAppRegistered is set.
					if (ServiceActivationUtil.isServiceActive(mContext)
							|| NgnSipService.isAppRegistered) {
						KinLog.i(TAG, "Starting ServiceActivationStart");
						if (AppLibIntf.mAppInstance != null) {
							AppLibIntf.mAppInstance.startServActStartActivity(mContext);
						} else {
							KinLog.w(TAG, "AppLibIntf.mAppInstance == null");
						}
					}
				} else
					startAlarmForImsi(mContext);
			}
		}
		// Sent on every callback, whatever branch ran, and carries no extras.
		mContext.sendBroadcast(new Intent(NETWORK_SERVICE_STATE));
		super.onServiceStateChanged(serviceState);
	}

	private void updateCellularServiceListeners() {
		KinLog.i(TAG, "Enter updateCellularServiceListeners");
		for(KinetoCellularServiceListener listener : mCellularServiceListenerList) {
			KinLog.i(TAG, "KinetoCellularServiceListener listener");
			listener.onCellularStateChanged(isCellularServiceAvailable);
		}
	}

	/**
	 * Cancels any earlier alarm built from the same action and request code first, so repeated
	 * calls replace rather than stack. It then fires the IMSI_ALARM broadcast 2000 ms from now and
	 * every 2000 ms after, waking the device.
	 */
	public static void startAlarmForImsi(Context context) {
		KinLog.i(TAG, "Enter startAlarmForImsi");
		if (context != null) {
			Intent intent = new Intent("com.selnevan.ello.IMSI_ALARM");
			PendingIntent mAlarmIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
			AlarmManager retryAlarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			retryAlarm.cancel(mAlarmIntent);
			long interval = 2000;
			retryAlarm.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + interval,
					interval, mAlarmIntent);
		}
	}

	/**
	 * For GSM, the level is ASU*2 - 113: ASU 10 gives 20 - 113 = -93 dBm. ASU 99 ("not known") or
	 * airplane mode gives -113. If the airplane setting is missing, airplane mode is treated as
	 * off.
	 */
	@Override
	public void onSignalStrengthsChanged(SignalStrength signalStrength) {
		KinLog.i(TAG, "onSignalStrengthsChanged " + savedSignalStrength);
		if (signalStrength.isGsm()) {
			KinLog.i(TAG, "Calculating savedSignalStrength for GSM devices");
			boolean airPlaneModeOn = false;
			try {
				airPlaneModeOn = ServiceActivationUtil.isAirplaneModeOn(NgnApplication.getContext());
			} catch (Settings.SettingNotFoundException e) {
				airPlaneModeOn = false;
				e.printStackTrace();
			}
			//    0 = -113 dBm or less
			//    1 = -111 dBm
			//    2..30 = -109 dBm .. -53 dBm
			//    31 = -51 dBm or greater
			//    99 = not known or not detectable
			int signalDbm = signalStrength.getGsmSignalStrength() * 2;

			// 198 is 99 * 2, the "not known or not detectable" code from the table above.
			if ((signalDbm == 198) || airPlaneModeOn) {
				KinLog.i(TAG, "No Celluar Signal/Airplane mode on setting to SignalStrength to default --113");
				savedSignalStrength = -113;
			}
			else
				savedSignalStrength = signalDbm - 113;
		} else {
			KinLog.i(TAG, "Calculating savedSignalStrength for CDMA  devices");
			// CDMA readings are already in dBm and are stored as they are.
			savedSignalStrength = signalStrength.getCdmaDbm();
		}

		// Keeps the value negative. A GSM maximum of ASU 31 gives -51 and is unchanged, while a
		// CDMA reading of 0 becomes -1.
		if (savedSignalStrength > -1) {
			KinLog.i(TAG, "savedSignalStrength greater than -1 "
					+ savedSignalStrength);
			savedSignalStrength = -1;
		}
		KinLog.i(TAG, "After calculating savedSignalStrength "
				+ savedSignalStrength);
		super.onSignalStrengthsChanged(signalStrength);
	}

	/**
	 * Clears the MWI-received flag and stops the SOC timer whatever the mwi value is.
	 */
	@Override
	public void onMessageWaitingIndicatorChanged(boolean mwi) {
		KinLog.i(TAG, "Enter onMessageWaitingIndicatorChanged mwi = " + mwi);
		NgnSipService.bMWIRecv = false;
		KinLog.i(TAG, "Enter onMessageWaitingIndicatorChanged reset the MWIRecv flag");
		RegistrationRulesUtil.stopSOCTimer();
	}

	/**
	 * Returns the stored flag without querying the network.
	 */
	public static boolean getRoamingState() {
		KinLog.i(TAG, "Enter getRoamingState"+isRoaming);
		return isRoaming;
	}

	/**
	 * Returns the last stored level, which stays -113 until the first signal callback.
	 */
	public static int getCellularRSSI() {
		KinLog.i(TAG, "Enter getCellularRSSI " + savedSignalStrength);
		return savedSignalStrength;
	}


	/**
	 * Builds the same action and request code as startAlarmForImsi, so the cancel matches the
	 * alarm set there.
	 */
	public static void stopAlarmForImsi(Context context) {
		KinLog.i(TAG, "Enter stopAlarmForImsi");
		if (context != null) {
			Intent intent = new Intent("com.selnevan.ello.IMSI_ALARM");
            AlarmManager retryAlarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            PendingIntent mAlarmIntent = PendingIntent.getBroadcast(context,
					0, intent, 0);
            retryAlarm.cancel(mAlarmIntent);
        }
	}

	/**
	 * Follows the same steps as the service-returned branch but without the isAppRegistered
	 * condition. With a non-empty IMSI and inactive service it starts activation, with no IMSI it
	 * re-arms the alarm, and when service is already active it only logs.
	 */
	public static void handleImsiSet(Context context) {
		KinLog.i(TAG, "Enter handleImsiSet");
		if (!ServiceActivationUtil.isServiceActive(context)) {
			KinLog.i(TAG, "Previous state was not in service and new state is in service ");
			TelephonyManager mTelephonyManager = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			String imsi = mTelephonyManager.getSubscriberId();
			if (imsi != null && !imsi.equals("")) {
				KinLog.i(TAG, "Sending fake registration request for the un-activated SIM");
				KinLog.i(TAG, "Starting ServiceActivationStart");
				if (AppLibIntf.mAppInstance != null) {
					AppLibIntf.mAppInstance.startServActStartActivity(context);
				} else {
					KinLog.w(TAG, "AppLibIntf.mAppInstance == null");
				}
			} else
				startAlarmForImsi(context);
		} else {
			KinLog.i(TAG, "Sending registration request for the already activated SIM");
		}
	}

	/**
	 * Returns true only when cellular service is flagged available and an MMSC URL is configured;
	 * the "" default makes an unset URL return false.
	 */
	public static boolean enableAttachment(){
		String mmscURL = NgnEngine.getInstance().getConfigurationService()
				.getString("MMSC_URL_CONFIG_SETTINGS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", "");
        KinLog.d(TAG, "enableAttachment mmscURL: "+ mmscURL);
		if(isCellularServiceAvailable && (mmscURL != null && !mmscURL.isEmpty())){
			KinLog.d(TAG, "MMS : Enable Attachment button");
			return true;
		} else {
			KinLog.d(TAG, "MMS : Disable Attachment button");
			return false;
		}
	}

	@Override
	public void onCellLocationChanged(CellLocation location) {
		// Exceptions from the location service are logged and not rethrown from the callback.
		try {
			KinLog.d(TAG, "onCellLocationChanged called");
			INgnLocationService mNgnLocationService = NgnEngine.getInstance().getLocationService();
			mNgnLocationService.getCoveragePani();
		} catch (Exception e) {
			KinLog.e(TAG, "Exception in onCellLocationChanged ", e);
		}
	}
	/**
	 * Adds listener on cellular state
	 * @param aObject listener to add
	 */

	public void addCellularStateListener(KinetoCellularServiceListener aObject) {
		KinLog.d(TAG, "Enter addCellularStateListener");
		if(!mCellularServiceListenerList.contains(aObject)) {
			mCellularServiceListenerList.add(aObject);
		}
	}

	public void removeCellularStateListener(KinetoCellularServiceListener aObject) {
		KinLog.d(TAG, "Enter removeCellularStateListener");
		// Removing a listener that was never added does nothing.
		if(mCellularServiceListenerList.contains(aObject)) {
			mCellularServiceListenerList.remove(aObject);
		}
	}

	/**
	 * Called with the availability flag on every service state callback, even when the value has
	 * not changed.
	 */
	public interface KinetoCellularServiceListener {
		void onCellularStateChanged(final boolean cellularState);
	}
}

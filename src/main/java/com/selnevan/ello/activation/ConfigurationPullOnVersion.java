/*
 * Keeps the app's activation configuration current by asking an activation server whether its
 * configuration version has changed, and applies or records the reply. A pull starts from
 * onUpgradeVersionCheck, from the validity-timer expiry or from startConfigPull; in the "CELL"
 * operator mode without a connected mobile data network, it first brings up the HIPRI mobile
 * feature and waits for a connectivity broadcast. ActivationVersionRequestTask sends the HTTP
 * request off the main thread and turns the reply into a result code. On the main thread it stores
 * an absolute next-pull time, re-arms the alarm and clears the pull cause. The shared singleton
 * holds the pull cause, IMSI, key, cookie and wake lock that these steps pass between them.
 */
package com.selnevan.ello.activation;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings.SettingNotFoundException;
import android.telephony.TelephonyManager;

import com.selnevan.ello.Engine;
import com.selnevan.ello.activation.dto.KinLog;
import com.selnevan.ello.ngn.NgnApplication;
import com.selnevan.ello.ngn.NgnEngine;
import com.selnevan.ello.ngn.services.INgnConfigurationService;
import com.selnevan.ello.ngn.services.INgnSipService;
import com.selnevan.ello.ngn.utils.NgnConfigurationEntry;
import com.selnevan.ello.ngn.utils.NgnStringUtils;
import com.selnevan.ello.ui.util.AVChat;
import com.selnevan.ello.ui.util.NetworkUtils;
import com.selnevan.ello.ui.util.RegistrationRulesUtil;
import com.selnevan.ello.ui.util.RegistrationRulesUtil.FeatureCapsSupported;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.conn.ConnectTimeoutException;
import org.xml.sax.SAXException;

/**
 * Singleton whose instance fields are shared between the entry points, the AsyncTask and the MMS
 * broadcast receiver, so a pull's state lives here rather than in the task.
 */
public class ConfigurationPullOnVersion {

	private static final String TAG = "SmartChat:ConfigurationPullOnVersion";

	/**
	 * Secret key fetched in doInBackground and copied into ConfigurationDetails.key when the
	 * server reports a new version.
	 */
	public String cipherKey;
	/**
	 * Subscriber ID read in doInBackground and copied into ConfigurationDetails.imsi alongside
	 * cipherKey.
	 */
	public String imsi;
	/**
	 * Wall-clock time in milliseconds of the next planned pull; also persisted under ABSOLUTE_TIME
	 * so startActivationVersionValidityTimer can rebuild the alarm from storage.
	 */
	public long absolute_time;

	/**
	 * Set to true in onPreExecute of each request task.
	 */
	public boolean VersionEventHandlerInProgress;
	/**
	 * Tracks whether the validity alarm is set, so stopActivationVersionValidityTimer only cancels
	 * an alarm this instance armed.
	 */
	public boolean isActivationVersionValidityTimerRunning = false;

	/**
	 * Used through toString() and stored as a string in pullOnCause, so comparisons are by name.
	 */
	public enum PullOnTrigger {
		NONE, ONUPGRADEVERSION, OTHER
	}

	/**
	 * Compared against the HTTP status code in doInBackground; a status of 40 maps to
	 * ERROR_OTP_INVALID_RETRY.
	 */
	public static final int INVALID_ACCESS_CODE_RESPONSE = 40;
	/**
	 * The most recent request task; each entry point replaces it with a fresh task because an
	 * AsyncTask can be executed only once.
	 */
	public static ActivationVersionRequestTask activationVersionTask = null;

	private static ConfigurationPullOnVersion mConfigurationPullOnVersionInst = null;

	/**
	 * Stores itself as the singleton so the field is set even while construction is in progress.
	 */
	private ConfigurationPullOnVersion() {
		mConfigurationPullOnVersionInst = this;
	}

	/**
	 * Creates the instance on the first call and returns that same object on later calls.
	 */
	public static ConfigurationPullOnVersion getConfigurationPullOnVersionInst() {
		if (mConfigurationPullOnVersionInst == null)
			mConfigurationPullOnVersionInst = new ConfigurationPullOnVersion();
		return mConfigurationPullOnVersionInst;
	}

	/**
	 * Runs at the end of every pull from onPostExecute. For an upgrade-triggered pull that ended
	 * with no change or completed, it records the installed versionCode so
	 * checkConfigPullOnUpgrade no longer sees an upgrade. It then resets the pull cause and tells
	 * RegistrationRulesUtil the pull has ended.
	 */
	public void updateNewAppVersion(Integer configErrorcode) {
		KinLog.i(TAG, "Enter updateNewAppVersion");
		// pullOnCause must already be set (onUpgradeVersionCheck or the timer expiry does this),
		// since equals is called on it.
		if (pullOnCause.equals(PullOnTrigger.ONUPGRADEVERSION.toString())) {
			// Only these two outcomes count as success; any error code leaves the stored version
			// unchanged, so the next checkConfigPullOnUpgrade call tries the upgrade pull again.
			if (configErrorcode == ACTIVAION_NO_CHANGE
					|| configErrorcode == ACTIVATION_COMPLETED) {
				KinLog.i(TAG,
						"UpdateNewAppVersion ACTIVAION_NO_CHANGE OR ACTIVATION_COMPLETED : "
								+ configErrorcode);
				try {
					KinLog.i(TAG,
							"Enter try updateNewAppVersion ACTIVATION_COMPLETED");
					PackageInfo pInfo = NgnApplication
							.getContext()
							.getPackageManager()
							.getPackageInfo(
									NgnApplication.getContext()
											.getPackageName(), 0);
					int packageVersion = pInfo.versionCode;
					INgnConfigurationService configurationService = NgnEngine
							.getInstance().getConfigurationService();

					// Persisting the current package versionCode is what marks this upgrade as
					// handled.
					configurationService.putInt(
							NgnConfigurationEntry.VERSION_CODE,
							packageVersion);
					configurationService.commit();

					KinLog.i(TAG, "updateNewAppVersion newPackageVersion"
							+ packageVersion);
					// Read back only to log what was stored.
					int appVersion = NgnEngine
							.getInstance()
							.getConfigurationService()
							.getInt(NgnConfigurationEntry.VERSION_CODE,
									NgnConfigurationEntry.DEFAULT_VERSION_CODE);
					KinLog.i(TAG,
							"updateNewAppVersion newPackageVersion retrieved"
									+ appVersion);
				} catch (NameNotFoundException e) {
					KinLog.e(TAG, "Exception in extractign client version " + e);
				}
			} else {
				KinLog.i(TAG, "UpdateNewAppVersion ACTIVATION ERRORS");
			}
		} else {
			KinLog.d(TAG,
					"UpdateNewAppVersion ACTIVATION with purpose = others completed");
			pullOnCause = PullOnTrigger.NONE.toString();
		}
		// Reset on every path, so a later task never runs with a stale cause.
		pullOnCause = PullOnTrigger.NONE.toString();
		RegistrationRulesUtil.onConfiguPullEnded();
	}

	/**
	 * Logs every response header and hands the body stream to XmlParser; the XML parser's
	 * exceptions go to the caller, which maps each to error code 32.
	 */
	public ConfigurationDetails handleConfigurationResponse(HttpResponse response)
			throws IllegalStateException, IOException,
			ParserConfigurationException, SAXException {

		HttpEntity entity = response.getEntity();

		InputStream is = entity.getContent();

		Header[] hd = response.getAllHeaders();

		for (Header h : hd) {
			KinLog.d(TAG, "header name : " + h.getName());
			KinLog.d(TAG, "header value : " + h.getValue());
		}

		return XmlParser.parseConfigurationXml(is);
	}

	/**
	 * Compares the server's configuration version with the stored ACTIVATION_VERSION and returns
	 * ACTIVATION_COMPLETED when they differ or ACTIVAION_NO_CHANGE when they match. Only a
	 * differing version applies the full parameter set; a matching one refreshes just expiry,
	 * validity and token values.
	 */
	public int versionProcessingMethod(ConfigurationDetails configDetails) {

		Integer ServerVersion = Integer.parseInt(configDetails.version);
		String CurrentVersion = NgnEngine
				.getInstance()
				.getConfigurationService()
				.getString(
						"ACTIVATION_VERSION.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry",
						"");
		// An empty stored version only triggers a debug toast here; execution still continues to
		// the parse below.
		if (NgnStringUtils.isNullOrEmpty(CurrentVersion)) {
			KinLog.d(TAG, "Hit empty version");
			if (KinLog.isDebuggableFlagEnabled()) {
				int animationTime = 123;
				ConfigurationDetails.showToastForActivationVersion(animationTime,
						NgnApplication.getContext());
			}
		}

		Integer ClientVersion = Integer.parseInt(CurrentVersion);

		KinLog.i(TAG, "versionProcessingMethod configDetails.version"
				+ configDetails.version + "CurrentVersion" + CurrentVersion);

		int errorCode;

		// Boxed Integers are compared with equals, so values such as 1000 compare by value, not
		// identity.
		if (!ClientVersion.equals(ServerVersion)) {

			KinLog.i(TAG,
					"Version not matching, checking for all config params");

			// Certificates are downloaded only when the reply carries their URLs; the returned
			// local path is stored on configDetails for the later save.
			if (configDetails.mSBCCert_url != null) {
				configDetails.mSBCCert_Path = ServiceActivationUtil
						.downloadAFile(NgnApplication.mContext,
								configDetails.mSBCCert_url,
								"sbcca.pem");
			}
			KinLog.d(TAG, "configDetails.mSBCCert_Path is : "
					+ configDetails.mSBCCert_Path);
			if (configDetails.mSeGWCert_url != null) {
				configDetails.mSeGWCert_Path = ServiceActivationUtil
						.downloadAFile(NgnApplication.mContext,
								configDetails.mSeGWCert_url,
								"sgwca.pem");
			}

			// Values gathered in doInBackground are attached here so validation and saving see the
			// subscriber identity and key with the new parameters.
			configDetails.imsi = imsi;
			configDetails.key = cipherKey;
			configDetails.date = System.currentTimeMillis();

			// Zero means every parameter passed; any other value is logged and the stored
			// configuration is kept as is.
			int config_errorCode = configDetails
					.validateActivationParams(configDetails);
			KinLog.d(TAG, "config_errorCode : " + config_errorCode);

			if (config_errorCode == 0) {

				KinLog.d(TAG,
						"All the params received from AcS are valid. Saving into persistance...(for config pull) ");
				configDetails.saveConfigurationInEngMenu(Engine.getInstance()
						.getConfigurationService(), configDetails);

			} else {
				KinLog.d(
						TAG,
						"AcS parameters invalid. Previous values being taken again. Invalid value : "
								+ config_errorCode);
			}
			// Committed on both the valid and invalid path; the result is ACTIVATION_COMPLETED
			// either way, so onPostExecute also runs RegistrationRulesUtil.RegistrationTask after
			// a rejected parameter set.
			NgnEngine
					.getInstance()
					.getConfigurationService()
					.commit();

			errorCode = ACTIVATION_COMPLETED;

		} else {

			// A matching version means the reply carries only bookkeeping values, so the rest of
			// the configuration is left untouched.
			KinLog.i(TAG, "Version matching");

			NgnEngine
					.getInstance()
					.getConfigurationService()
					.putString(
							"ACTIVATION_EXPIRY.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry",
							configDetails.expiryDate);

			// A validity of zero or less keeps the previously stored timer; the value is in
			// seconds, since readers multiply it by 1000.
			if (Long.parseLong(configDetails.validity) > 0) {
				NgnEngine
						.getInstance()
						.getConfigurationService()
						.putLong(
								"ACTIVATION_VERSION_VALIDITY_TIMER.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry",
								Long.parseLong(configDetails.validity));
			}

			// Token and token validity are stored only when present, keeping the old ones
			// otherwise.
			if ((configDetails.token != null) && (configDetails.token != "")) {
				NgnEngine
						.getInstance()
						.getConfigurationService()
						.putString(
								"ACTIVATION_TOKEN.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry",
								configDetails.token);
			}

			if ((configDetails.tokenValidity != null)
					&& (configDetails.tokenValidity != "")) {
				NgnEngine
						.getInstance()
						.getConfigurationService()
						.putString(
								"ACTIVATION_VALIDITY.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry",
								configDetails.tokenValidity);
			}
			NgnEngine
					.getInstance()
					.getConfigurationService()
					.commit();

			KinLog.d(TAG,
					"no need to save the rest as the reply does not contain other parameters");

			errorCode = ACTIVAION_NO_CHANGE;
		}
		return errorCode;
	}

	/**
	 * Starts an upgrade pull when no version code was ever stored or the stored one is older than
	 * the installed package. For example, stored 5 and installed 6 starts a pull, while stored 6
	 * and installed 6 does nothing. updateNewAppVersion later stores 6 once the pull succeeds.
	 */
	public static void checkConfigPullOnUpgrade() {

		KinLog.i(TAG, "Enter checkConfigPullOnUpgrade");
		int appVersion = NgnEngine.getInstance().getConfigurationService()
				.getInt(NgnConfigurationEntry.VERSION_CODE,
						NgnConfigurationEntry.DEFAULT_VERSION_CODE);

		PackageInfo pInfo;
		try {
			pInfo = NgnApplication
					.getContext()
					.getPackageManager()
					.getPackageInfo(
							NgnApplication.getContext().getPackageName(), 0);
			if (appVersion == NgnConfigurationEntry.DEFAULT_VERSION_CODE
					|| appVersion < pInfo.versionCode) {
				KinLog.i(TAG,
						"CheckConfigPullOnUpgrade Call onUpgradeVersionCheck appversion = "
								+ appVersion + "---pInfo.Version = "
								+ pInfo.versionCode);
				ConfigurationPullOnVersion
						.getConfigurationPullOnVersionInst()
						.onUpgradeVersionCheck(PullOnTrigger.ONUPGRADEVERSION.toString());
			} else {
				KinLog.i(TAG,
						"CheckConfigPullOnUpgrade Else Do not call upgradeVersionCheck");
			}

		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reports whether the active network is connected and is not of type 1; a missing context or
	 * connectivity service yields false.
	 */
	private boolean isCellularNetworkConnected() {

		ConnectivityManager mConnMgr = null;
		NetworkInfo networkInfo = null;
		Context context = NgnApplication.getContext();
		if (context != null) {
			mConnMgr = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
		}

		if (mConnMgr != null) {
			KinLog.d(TAG, "connection mgr is not null");
			networkInfo = mConnMgr.getActiveNetworkInfo();
		}

		// Short-circuit order matters: the null check must come first, before getType and
		// isConnected are called on networkInfo.
		if ((networkInfo == null) || (networkInfo.getType() == 1)
				|| !networkInfo.isConnected())
			return false;
		else {
			return true;
		}
	}

	/**
	 * Broadcast fired by the alarm set in startActivationVersionValidityTimer.
	 */
	static Intent activationVersionValidityTimer = new Intent(
			"com.selnevan.ello.ALARM_VERSION_VALIDITY_TIMER");

	/**
	 * Runs a pull with cause OTHER when the validity period has run out, unless an AV chat session
	 * is active. In "CELL" mode without a connected mobile network it goes through
	 * beginMmsConnectivity, which starts the task once the mobile network is up.
	 */
	public void ActivationVersionValidityTimerExpiry() {

		KinLog.i(TAG, "Enter ActivationVersionValidityTimerExpiry");

		if (!AVChat.isActiveSession()) {

			String oprMODE = Engine
					.getInstance()
					.getConfigurationService()
					.getString(
							"OPERATOR_MODE.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry",
							"");

			KinLog.i(TAG,
					"Enter ActivationVersionRequestTask onPreExecute oprMODE : "
							+ oprMODE);
			// Set before the task is created, because onPreExecute and updateNewAppVersion read
			// it.
			pullOnCause = PullOnTrigger.OTHER.toString();

			// The task starts right away in any mode other than "CELL" (compared without regard to
			// case), or in "CELL" mode when a mobile network is already connected.
			if ((!oprMODE.equalsIgnoreCase("CELL"))
					|| (oprMODE.equalsIgnoreCase("CELL") && isCellularNetworkConnected())) {
				// Not cellular mode, or cellular data is already connected
				activationVersionTask = null;
				activationVersionTask = new ActivationVersionRequestTask();
				activationVersionTask.execute();
			} else {

				// An IOException here only logs; no task is started and no alarm is re-armed on
				// this path.
				try {
					beginMmsConnectivity();

				} catch (IOException e) {
					KinLog.w(TAG,
							"Attempt to extend use of MMS connectivity failed");
				}
			}
		} else {
			KinLog.i(TAG,
					"Config pull(version validity) not done since call is in progress. Will be done once the call ends");
		}
	}

	/**
	 * Built once in the static initializer, so NgnApplication.getContext() must be available when
	 * this class is first loaded. The same PendingIntent is used for set and cancel, letting
	 * cancel match the armed alarm.
	 */
	private static final PendingIntent mAlarmActivationVersionValidity = PendingIntent
			.getBroadcast(NgnApplication.getContext(), 0,
					activationVersionValidityTimer, 0);

	/**
	 * Holds a PullOnTrigger name; null until the first entry point sets it.
	 */
	private String pullOnCause;

	/**
	 * Same flow as the timer expiry, but with a caller-supplied cause and no check for an active
	 * call.
	 */
	public void onUpgradeVersionCheck(String purpose) {

		KinLog.i(TAG, "Enter onUpgradeVersionCheck purpose " + purpose);
		String oprMODE = Engine
				.getInstance()
				.getConfigurationService()
				.getString(
						"OPERATOR_MODE.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry",
						"");

		KinLog.i(TAG,
				"Enter ActivationVersionRequestTask onPreExecute oprMODE : "
						+ oprMODE);
		pullOnCause = purpose;
		if ((!oprMODE.equalsIgnoreCase("CELL"))
				|| (oprMODE.equalsIgnoreCase("CELL") && isCellularNetworkConnected())) {
			// Not cellular mode, or cellular data is already connected
			activationVersionTask = null;
			activationVersionTask = new ActivationVersionRequestTask();
			activationVersionTask.execute();
		} else {

			try {
				beginMmsConnectivity();

			} catch (IOException e) {
				KinLog.w(TAG, "Attempt to extend use of MMS connectivity failed");
			}
		}
	}

	/**
	 * Runs one pull. onPreExecute snapshots the retry interval, doInBackground performs the HTTP
	 * exchange and returns a result code, and onPostExecute schedules the next pull from that
	 * code.
	 */
	public class ActivationVersionRequestTask extends
			AsyncTask<Void, Void, Integer> {

		Integer httpResponse;
		Context context = null;
		/**
		 * Overwritten in onPreExecute.
		 */
		long origVersionValidityTimer = 86400000;

		@Override
		protected void onPreExecute() {

			KinLog.i(TAG, "Enter ActivationVersionRequestTask onPreExecute");

			// Stored in seconds; multiplied by 1000 for milliseconds. The default 1728000 s gives
			// 1,728,000,000 ms (20 days). It is read before the request, so the error path retries
			// on the interval in force before this reply.
			origVersionValidityTimer = NgnEngine
					.getInstance()
					.getConfigurationService()
					.getLong(
							"ACTIVATION_VERSION_VALIDITY_TIMER.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry",
							1728000L) * 1000;

			VersionEventHandlerInProgress = true;
			if (context == null) {
				context = NgnApplication.getContext();
			}

			// Only upgrade and OTHER pulls notify RegistrationRulesUtil that a pull started,
			// matching onConfiguPullEnded in updateNewAppVersion.
			if ((pullOnCause.equals(PullOnTrigger.ONUPGRADEVERSION.toString()))
					|| (pullOnCause.equals(PullOnTrigger.OTHER.toString()))) {
				KinLog.i(TAG,
						"Enter ActivationVersionRequestTask onPreExecute "
								+ pullOnCause);
				RegistrationRulesUtil.onConfigPullStarted();
			}
			super.onPreExecute();
		}

		/**
		 * Runs off the main thread. It returns early with a specific error code for airplane mode,
		 * a missing SIM, no cellular service or a failed connectivity check. Otherwise it sends
		 * either the two-stage cellular request or the single version-validity request, and maps
		 * the HTTP status, or the exception HttpUtil recorded, to a result code.
		 */
		@Override
		protected Integer doInBackground(Void... arg0) {

			KinLog.i(TAG, "Enter ActivationVersionRequestTask doInBackground");
			HttpResponse response = null;
			// Starts at 32 (the same value as ERROR_HTTP_GET_ERROR), so a null response with no
			// recorded exception falls to the default case.
			int statusCode = 32;
			try {
				// If the airplane-mode setting cannot be read, the exception is printed and the
				// pull continues.
				if (ServiceActivationUtil.isAirplaneModeOn(context))
					 return ERROR_AIRPLANE_MODE_ON;
			}
			catch (SettingNotFoundException e1) {
				e1.printStackTrace();
			}

			String oprMODE = Engine
					.getInstance()
					.getConfigurationService()
					.getString(
							"OPERATOR_MODE.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry",
							"");

			String oprCODE = Engine
					.getInstance()
					.getConfigurationService()
					.getString(
							"OPERATOR_ID.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry",
							"");

			KinLog.i(TAG,
					"Enter ActivationVersionRequestTask onPreExecute operatorMode : "
							+ oprMODE + " oprCODE : " + oprCODE);

			// Stored on the singleton so versionProcessingMethod, which runs later on this thread,
			// can copy them into the configuration.
			cipherKey = ServiceActivationUtil.getSecrectKey(context);
			TelephonyManager mTelephonyManager = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			imsi = mTelephonyManager.getSubscriberId();

			String httpGetUrl = "";

			// Cellular mode: stage 1 obtains a session cookie and stage 2 sends it to fetch the
			// configuration.
			if (oprMODE.equalsIgnoreCase("CELL")) {

				httpGetUrl = Engine
						.getInstance()
						.getConfigurationService()
						.getString(
								"ACTIVATION_URL_STAGE1.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry",
								"http://activation.service.example/activation-server/2.0/activate");

				String msisdn = Engine
						.getInstance()
						.getConfigurationService()
						.getString(
								"ACTIVATION_MSISDN.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry",
								"");

				HttpResponse response1 = null;
				// CDMA phones send the stored MSISDN and skip stage 1 when none is stored; other
				// phone types send none.
				if (mTelephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA) {

					KinLog.d(TAG, "CDMA Phone MSISDN : " + msisdn);

					if (!NgnStringUtils.isNullOrEmpty(msisdn)) {
						response1 = HttpUtil.httpCellularActivationStage1Request(
								context, httpGetUrl, true, msisdn);
					}
				} else {
					KinLog.d(TAG, "Not CDMA Phone: ");
					response1 = HttpUtil.httpCellularActivationStage1Request(
							context, httpGetUrl, false, null);
				}

				// No stage-1 response is reported as ERROR_HTTP_NOT_FOUND.
				if (response1 == null) {
					return ERROR_HTTP_NOT_FOUND;
				}

				KinLog.d(TAG, "HTTP Response1 : " + response1);
				Header[] hd = response1.getAllHeaders();

				// The header value is kept in mCookie for the stage-2 request; if several headers
				// match, the last one wins.
				for (int i = 0; i < hd.length; i++) {
					if (hd[i].getName().contains("Set-Cookie")) {
						// The session cookie value is not written to the log
						KinLog.d(TAG, "cookie received\r\n");
						mCookie = hd[i].getValue();
					} else {
						KinLog.d(TAG,
								hd[i] + "*** " + hd[i].getName() + "*** "
										+ hd[i].getValue() + "\r\n");
					}
				}

				int mStatusCode1 = response1.getStatusLine().getStatusCode();
				KinLog.d(TAG, "Cellular StatusCode 1 : " + mStatusCode1);

				// Stage 2 runs only after a 200 from stage 1; otherwise response stays null and
				// the exception mapping below decides the code.
				if (mStatusCode1 == 200) {

					String httpGetUrl2 = Engine
							.getInstance()
							.getConfigurationService()
							.getString(
									"ACTIVATION_URL_STAGE2.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry",
									"https://activation.service.example/activation-server/2.0/activate");
					KinLog.d(TAG, "Cellular httpGetUrl2 is : " + httpGetUrl2);

					response = HttpUtil.httpCellularConfigurationRequest(
							context, httpGetUrl2, mCookie, oprCODE);

					KinLog.d(TAG,
							"HTTP Cellular Stage 2 Response is " + response);
				}
			} else {

				// Non-cellular mode sends one request that carries the client's current version
				// and device details.
				TelephonyManager teleManager = (TelephonyManager) context
						.getSystemService(Context.TELEPHONY_SERVICE);

				// Phone types NONE and SIP skip the SIM and cellular-service checks.
				boolean technologyNeedsSim = teleManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE
						&& teleManager.getPhoneType() != TelephonyManager.PHONE_TYPE_SIP;

				if (technologyNeedsSim
						&& (teleManager.getSimState() == TelephonyManager.SIM_STATE_ABSENT || teleManager
								.getSimState() == TelephonyManager.SIM_STATE_NETWORK_LOCKED)) {

					KinLog.w(TAG, "SIM_STATE_ABSENT | SIM_STATE_NETWORK_LOCKED");
					return ERROR_SIM_CARD_NOT_PRESENT;
				}
				
				// Relies on KinetoPhoneStateListener having updated its static flag beforehand.
				if(technologyNeedsSim && !KinetoPhoneStateListener.isCellularServiceAvailable){
					return ERROR_NO_CELLULAR_SERVICE;
				}

				// A failed or captive-portal connectivity check returns its own code before any
				// request is sent.
				ServiceActivationUtil.ICTState mICTState = ServiceActivationUtil.isInternetConnectivity(context);
				if (mICTState == ServiceActivationUtil.ICTState.ICT_FAILED) {
					return ERROR_ICT_FAILED;
				}
				if (mICTState == ServiceActivationUtil.ICTState.ICT_CAPTIVE_PORTAL) {
					return ERROR_ICT_CAPTIVE_PORTAL;
				}

				httpGetUrl = Engine
						.getInstance()
						.getConfigurationService()
						.getString(
								"ACTIVATION_URL_STAGE1.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry",
								"http://activation.service.example/activation-server/2.0/activate");

				String version = Engine.getInstance()
						.getConfigurationService()
						.getString(
								"ACTIVATION_VERSION.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry",
								"");

				// Used if the package lookup fails. The version name is cut to 15 characters; for
				// example, a 20-character name keeps its first 15.
				String client_version = "Android-3.5";
				try {
					PackageInfo pInfo = context.getPackageManager()
							.getPackageInfo(context.getPackageName(), 0);
					String clientVersionName = pInfo.versionName;
					if (clientVersionName.length() > 15) {
						client_version = clientVersionName.substring(0, 15);
					} else {
						client_version = clientVersionName;
					}

				} catch (NameNotFoundException e) {
					KinLog.e(TAG,
							"Exception in extractign client version " + e);
				}
				// As in versionProcessingMethod, an empty stored version only shows a debug toast;
				// the request is still sent.
				if (NgnStringUtils.isNullOrEmpty(version)) {
					KinLog.d(TAG, "Hit empty version");
					if (KinLog.isDebuggableFlagEnabled()) {
						int animationTime = 123;
						ConfigurationDetails
								.showToastForActivationVersion(animationTime,
										NgnApplication.getContext());
					}
				}

				String token = Engine
						.getInstance()
						.getConfigurationService()
						.getString(
								"ACTIVATION_TOKEN.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry",
								"");

				String rcs_version = "5.1B";
				String client_vendor = "KWI1";
				String device_type = "other";

				String terminal_sw_version = mTelephonyManager
						.getDeviceSoftwareVersion();
				String terminal_model = Build.MODEL;
				String terminal_vendor;
				// Keeps at most the first four characters; a five-letter manufacturer name becomes
				// its first four letters, and a shorter name is kept whole.
				int length = Build.MANUFACTURER.length();
				if (length > 4) {
					terminal_vendor = Build.MANUFACTURER.substring(0, 4);
				} else {
					terminal_vendor = Build.MANUFACTURER.substring(0, length);
				}

				String msisdn = Engine
						.getInstance()
						.getConfigurationService()
						.getString(
								"ACTIVATION_MSISDN.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry",
								"");

				// With no stored MSISDN, the line number is used with "+" prepended.
				if (msisdn == "") {
					msisdn = "+";
					msisdn = msisdn.concat(mTelephonyManager.getLine1Number());
				}
				KinLog.d(TAG, "Msisdn is : " + msisdn);

				response = HttpUtil.httpConfigVersionValidityrequest(context,
						httpGetUrl, version, msisdn, token, rcs_version,
						client_vendor, client_version, terminal_vendor,
						terminal_model, terminal_sw_version, device_type);
			}

			KinLog.d(TAG, "httpGetUrl : " + httpGetUrl);

			// A response, whatever its status, is used directly; only a null response falls back
			// to the exception HttpUtil recorded.
			if (response != null) {
				statusCode = response.getStatusLine().getStatusCode();

			} else {

				// Key, keystore, algorithm and certificate exceptions map to 403; a connect
				// timeout maps to 408; an IOException maps by message to 403, 404 or 408; anything
				// else maps to 404. ConnectTimeoutException is tested before IOException so it
				// gets 408.
				if (HttpUtil.exceptionType != null) {
					if ((HttpUtil.exceptionType instanceof KeyManagementException)
							|| (HttpUtil.exceptionType instanceof UnrecoverableKeyException)
							|| (HttpUtil.exceptionType instanceof KeyStoreException)
							|| (HttpUtil.exceptionType instanceof NoSuchAlgorithmException)
							|| (HttpUtil.exceptionType instanceof CertificateException)) {
						statusCode = 403;
					} else if (HttpUtil.exceptionType instanceof ConnectTimeoutException) {
						statusCode = 408;
					} else if (HttpUtil.exceptionType instanceof IOException) {
						if (String.valueOf(HttpUtil.exceptionType
								.getMessage())
								.contains("KeyStore integrity check failed")) {
							statusCode = 403;
						} else if (String.valueOf(HttpUtil.exceptionType.getMessage()).contains(
								"Unable to resolve host")) {
							KinLog.e(TAG, "Unable to resolve host ");
							statusCode = 404;
						} else {
							statusCode = 408;
						}
					} else {
						statusCode = 404;
					}
					// Cleared after use, so a later request is not mapped from this exception.
					HttpUtil.exceptionType = null;
				}
			}

			KinLog.d(TAG, "statusCode is : " + statusCode);

			// Non-200 responses are logged in full before mapping.
			if (statusCode != 200)
				NetworkUtils.logHttpResponse(response);
			// 401 and 403 both mean authorization failed; 200 parses and processes the body;
			// unknown codes return 32.
			switch (statusCode) {

			case 200:
				KinLog.d(TAG, "200 OK received for configuration pull");
				ConfigurationDetails configDetails;
				try {
					configDetails = handleConfigurationResponse(response);

					if (configDetails == null) {
						KinLog.w(TAG, "invalid configDetails");
						return 32;
					}

				} catch (IllegalStateException e) {
					KinLog.e(TAG,
							"ServiceActivationResponseTask IllegalStateException "
									+ e);
					return 32;

				} catch (ParserConfigurationException e) {
					KinLog.e(TAG,
							"ServiceActivationResponseTask ParserConfigurationException "
									+ e);

					return 32;
				} catch (SAXException e) {
					KinLog.e(TAG, "ServiceActivationResponseTask SAXException "
							+ e);
					return 32;
				} catch (IOException e) {
					KinLog.e(TAG, "ServiceActivationResponseTask IOException "
							+ e);
					return 32;
				} finally {
					// The connection is shut down whether parsing succeeded or threw.
					HttpUtil.shutdownConnection();
				}

				// Returns ACTIVATION_COMPLETED or ACTIVAION_NO_CHANGE from the version comparison.
				return versionProcessingMethod(configDetails);

			case 401:
			case 403:
				return ERROR_HTTP_AUTHORIZATION_FAILED;

			case 404:
				return ERROR_HTTP_NOT_FOUND;

			case 408:
				return ERROR_HTTP_REQUEST_TIMEOUT;

			case INVALID_ACCESS_CODE_RESPONSE:
				return ERROR_OTP_INVALID_RETRY;

			default:
				return 32;

			}

		}

		/**
		 * On the main thread: restores cellular mode's network state, picks the next pull time
		 * from the result, persists it, re-arms the alarm and finishes the pull's bookkeeping.
		 */
		@Override
		protected void onPostExecute(Integer result) {

			KinLog.i(TAG, "Enter onPostExecute");

			String oprMODE = Engine
					.getInstance()
					.getConfigurationService()
					.getString(
							"OPERATOR_MODE.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry",
							"");

			KinLog.i(TAG,
					"Enter ActivationVersionRequestTask onPostExecute oprMODE : "
							+ oprMODE);

			// In cellular mode, HIPRI is released and Wi-Fi is turned back on if
			// beginMmsConnectivity had turned it off.
			if (oprMODE.equalsIgnoreCase("CELL")) {
				endMmsConnectivity();
				if (mWasWifiActive) {
					WifiManager wifimanager = (WifiManager) NgnApplication
							.getContext().getSystemService(Context.WIFI_SERVICE);
					wifimanager.setWifiEnabled(true);
					KinLog.v(TAG, "Wifi is back online.");
				}

			}

			// Read again after the request, so a success uses any validity value the server just
			// stored.
			long versionValidityTimer = NgnEngine
					.getInstance()
					.getConfigurationService()
					.getLong(
							"ACTIVATION_VERSION_VALIDITY_TIMER.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry",
							1728000L) * 1000;

			super.onPostExecute(result);

			// equals compares the boxed result by value against the constants.
			if (result.equals(ACTIVAION_NO_CHANGE)) {
				KinLog.i(TAG, "Enter ACTIVAION_NO_CHANGE");
				absolute_time = System.currentTimeMillis()
						+ versionValidityTimer;

				NgnEngine
						.getInstance()
						.getConfigurationService()
						.putLong(
								"ABSOLUTE_TIME.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry",
								absolute_time);
				NgnEngine
						.getInstance()
						.getConfigurationService()
						.commit();

			} else if (result.equals(ACTIVATION_COMPLETED)) {
				// A completed pull also runs RegistrationRulesUtil.RegistrationTask before the
				// next time is stored.
				KinLog.i(TAG, "Enter ACTIVATION_COMPLETED");
				RegistrationRulesUtil.RegistrationTask();
				absolute_time = System.currentTimeMillis()
						+ versionValidityTimer;

				NgnEngine
						.getInstance()
						.getConfigurationService()
						.putLong(
								"ABSOLUTE_TIME.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry",
								absolute_time);
				NgnEngine
						.getInstance()
						.getConfigurationService()
						.commit();

			} else {

				// Errors schedule the retry using the interval read before the request; for
				// example, 1728000 s means the next attempt is 20 days from now.
				KinLog.i(TAG,
						"Enter ACTIVATION ERRORS. Retry in seconds "
								+ (origVersionValidityTimer / 1000));

				absolute_time = System.currentTimeMillis()
						+ origVersionValidityTimer;

				NgnEngine
						.getInstance()
						.getConfigurationService()
						.putLong(
								"ABSOLUTE_TIME.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry",
								absolute_time);
				NgnEngine
						.getInstance()
						.getConfigurationService()
						.commit();

				if (KinLog.isDebuggableFlagEnabled()) {
					int animationTime = 123;
					ConfigurationDetails
							.showToastForActivationVersion(animationTime,
									NgnApplication.getContext());
				}

			}

			KinLog.i(TAG, "absolute_time " + absolute_time);

			// The flag is cleared before the timer restarts, so startConfigPull does nothing until
			// it is set to true again.
			setVersionValidityFlag(false);
			// Rebuilds the alarm from the ABSOLUTE_TIME just committed.
			startActivationVersionValidityTimer();

			// Must run last, because it resets pullOnCause after the branches above.
			updateNewAppVersion(result);
		}
	}

	/**
	 * 
	 * @param i
	 *            value to save as the version validity flag
	 */
	public void setVersionValidityFlag(boolean i) {

		// Persisted and committed at once, so startConfigPull sees the new value even after a
		// restart.
		KinLog.d(TAG, "Enter setVersionValidityFlag. Status : " + i);
		NgnEngine
				.getInstance()
				.getConfigurationService()
				.putBoolean(NgnConfigurationEntry.FLAG_VERSION_VALIDITY, i);

		NgnEngine
				.getInstance()
				.getConfigurationService()
				.commit();
	}

	/**
	 * Runs a pull only when FLAG_VERSION_VALIDITY is set; otherwise it does nothing.
	 */
	public void startConfigPull() {
		if (NgnEngine
				.getInstance()
				.getConfigurationService()
				.getBoolean(NgnConfigurationEntry.FLAG_VERSION_VALIDITY,
						NgnConfigurationEntry.DEFAULT_FLAG_VERSION_VALIDITY)) {
			ActivationVersionValidityTimerExpiry();
		}
	}

	/**
	 * Arms a one-shot alarm for the stored ABSOLUTE_TIME, or runs the expiry at once if that time
	 * has already passed.
	 */
	public void startActivationVersionValidityTimer() {

		KinLog.i(TAG, "startActivationVersionValidityTimer");
		// Cancelling first means the running flag is false below, so each call replaces the
		// previous alarm.
		stopActivationVersionValidityTimer();

		if (!isActivationVersionValidityTimerRunning) {

			KinLog.d(TAG, " not ActivationVersionValidityTimer running");

			long triggerAt;
			long deltaTime;

			Context context = NgnApplication.getContext();

			isActivationVersionValidityTimerRunning = true;
			AlarmManager alarmManager = (AlarmManager) context
					.getSystemService(Context.ALARM_SERVICE);

			absolute_time = NgnEngine
					.getInstance()
					.getConfigurationService()
					.getLong(
							"ABSOLUTE_TIME.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry",
							0L);

			// For example, ABSOLUTE_TIME 60,000 ms ahead gives a delta of 60,000 and an alarm at
			// elapsedRealtime()+60,000. A missing value (0) gives a negative delta and an
			// immediate pull.
			deltaTime = absolute_time - System.currentTimeMillis();

			KinLog.i(TAG, "VersionValidityTimer delta" + deltaTime);
			if (deltaTime > 0) {
				// The wall-clock delay is converted to elapsed realtime, so changing the clock
				// after this point does not shift the alarm.
				triggerAt = SystemClock.elapsedRealtime() + deltaTime;
				alarmManager.set(AlarmManager.ELAPSED_REALTIME, triggerAt,
						mAlarmActivationVersionValidity);
			} else {
				// The running flag was set above even though no alarm is armed on this path.
				ActivationVersionValidityTimerExpiry();
			}
		}
	}

	/**
	 * Does nothing without an application context or when no alarm is known to be armed.
	 */
	public void stopActivationVersionValidityTimer() {
		KinLog.i(TAG, "stopActivationVersionValidityTimer");
		if (NgnApplication.getContext() != null) {

			if (isActivationVersionValidityTimerRunning) {
				AlarmManager alarmManager = (AlarmManager) NgnApplication
						.getContext().getSystemService(Context.ALARM_SERVICE);
				alarmManager.cancel(mAlarmActivationVersionValidity);
				isActivationVersionValidityTimerRunning = false;
			}
		}
	}

	/**
	 * Starts SIP registration only when a SIP service exists, it is not registered and feature
	 * capabilities are available.
	 */
	public void roveInSerActEnabled() {

		KinLog.i(TAG, "roveInSerActEnabled()");

		final INgnSipService mINgnSipService = Engine
				.getInstance().getSipService();
		if (mINgnSipService != null) {
			if (!mINgnSipService.isRegistered()) {

				FeatureCapsSupported featCapsSupp = RegistrationRulesUtil
						.getFeatureCapsSupportedStatus();

				if (featCapsSupp != null) {
					// Start Register Events
					mINgnSipService.register(
							false,
							NgnApplication.getContext(),featCapsSupp);
				} else {
					KinLog.i(TAG,
							"roveInSerActEnabled Unable to register no feature tags");
				}
			}
		}
	}

	/**
	 * 
	 * @param msisdn
	 *            number that may contain spaces, dashes or parentheses
	 * @return the number without those characters
	 */
	public static String getUnFormattedNumber(String msisdn) {
		String finalCode = "";
		if (msisdn == null || msisdn.equals("")) {
			return finalCode;
		}
		int index = 0;
		// Copies every character except spaces, dashes and parentheses; for example "(555)
		// 123-4567" becomes "5551234567". Null or empty input returns "".
		while (index < msisdn.length()) {

			if (msisdn.charAt(index) == ' ' || msisdn.charAt(index) == '-'
					|| msisdn.charAt(index) == '('
					|| msisdn.charAt(index) == ')') {
				index++;
			} else {
				finalCode = finalCode.concat(String.valueOf(msisdn
						.charAt(index)));
				index++;
			}
		}
		return finalCode;
	}

	public String apendOpTrailCode(String url, String opTrailCode) {
		KinLog.d(TAG, "Enter appendOpTrailCode");
		String ModifiedURL;
		String op = "";
		if (url.startsWith("https:")) {
			op = "https://" + opTrailCode;
			ModifiedURL = url.replace("https://", op);

		} else {
			op = "http://" + opTrailCode;
			ModifiedURL = url.replace("http://", op);
		}
		KinLog.d(TAG, "ModifiedURL : " + ModifiedURL);
		return ModifiedURL;
	}

	/**
	 * Resolves a host name and packs its address bytes into an int, then asks for a route to it
	 * over the mobile network.
	 */
	private class GetIpAddressTask extends AsyncTask<String, Void, Integer> {

		protected Integer doInBackground(String... urls) {

			String host = urls[0];

			InetAddress inetaddress1 = null;
			try {
				inetaddress1 = InetAddress.getByName(host);
				KinLog.d(TAG, "inetAddress1: " + inetaddress1);

			} catch (UnknownHostException e) {
				KinLog.d(TAG, "InetAddress Exception " + e.getMessage());
				// Resolution failure returns null as the task result.
				return null;
			}

			int addr = 0;

			for (byte b : inetaddress1.getAddress()) {
				addr = addr << 8 | (b & 0xFF);
			}
			KinLog.d(TAG, "Returned IP Address is " + inetaddress1
					+ " Host Address is " + inetaddress1.getHostAddress()
					+ "-Addr===" + addr);
			return addr;
		}

		protected void onPostExecute(Integer result) {

			KinLog.d(TAG, " Post Execute GetIpAddressTask Task " + result);
			boolean isAvailable = false;

			// Uses the mConnMgr field, which beginMmsConnectivity sets.
			isAvailable = mConnMgr.requestRouteToHost(
					ConnectivityManager.TYPE_MOBILE, result);

			if (isAvailable) {
				KinLog.d(TAG, "RequestRoutedSuccess");
			} else {
				KinLog.d(TAG, "RequestRoutedFail");
			}
		}
	}

	/**
	 * Ten-second guard started by beginMmsConnectivity; on finish it removes the connectivity
	 * receiver if that receiver is still marked as registered.
	 */
	private class MMSTimer extends CountDownTimer {

		public MMSTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {

			KinLog.d(TAG, "Timer Finished");

			// alreadySending is true from registration until the receiver starts a task.
			if (alreadySending) {
				NgnApplication.getContext().unregisterReceiver(receiver);
			}
		}

		@Override
		public void onTick(long millisUntilFinished) {
		}
	}

	/**
	 * Result codes returned by doInBackground and consumed by onPostExecute and
	 * updateNewAppVersion.
	 */
	public static final int ERROR_HTTP_GET_ERROR = 32;
	public static final Integer ERROR_INVALID_ACCESS_CODE = 33;
	public static final Integer ERROR_ICT_FAILED = 34;
	public static final Integer ERROR_ICT_CAPTIVE_PORTAL = 35;
	public static final Integer ACTIVATION_COMPLETED = 36;
	public static final Integer ERROR_HTTP_AUTHORIZATION_FAILED = 37;
	public static final Integer ERROR_HTTP_NOT_FOUND = 38;
	public static final Integer ERROR_HTTP_REQUEST_TIMEOUT = 39;
	public static final Integer ERROR_OTP_INVALID_RETRY = 41;

	public static final Integer ERROR_AIRPLANE_MODE_ON = 48;
	public static final Integer ERROR_SIM_CARD_NOT_PRESENT = 49;
	public static final Integer ERROR_NO_CELLULAR_SERVICE=50;

	public static final Integer ACTIVAION_NO_CHANGE = 51;
	public static final Integer ERROR_HTTP_VALIDATE_ERROR = 52;

	public static final int ERROR_WAITING_TIME_IN_SEC  = 3600; 	

	public static final boolean OPERATOR_TRAIL = false;

	private ConnectivityManager mConnMgr;
	private PowerManager.WakeLock mWakeLock;
	private String mCookie;
	TelephonyManager mTelephonymanager;

	private boolean mWasWifiActive;
	private boolean alreadySending = false;
	private BroadcastReceiver receiver = null;
	private com.selnevan.ello.activation.ConfigurationPullOnVersion.MMSTimer countDownTimer;
	/**
	 * Compared against startUsingNetworkFeature's return value: 0 means the feature is already
	 * active, so the task can start right away.
	 */
	private static final int HTTP_RESPONSE_OK_CELLULAR = 0;

	/**
	 * Turns Wi-Fi off, which onPostExecute restores, then requests the HIPRI mobile feature. If it
	 * is already active, the wake lock is taken and the task starts now. Otherwise a receiver
	 * waits for a connected mobile broadcast to start it. A return of -1 ends early with no
	 * receiver registered.
	 */
	protected int beginMmsConnectivity() throws IOException {

		KinLog.d(TAG, "beginMmsConnectivity");

		// 10,000 ms total with ticks every 1,000 ms; only onFinish acts.
		countDownTimer = new MMSTimer(10000, 1000);
		countDownTimer.start();

		WifiManager wifimanager = (WifiManager) NgnApplication.getContext()
				.getSystemService(Context.WIFI_SERVICE);

		// mWasWifiActive is only ever set true here, so Wi-Fi is re-enabled after a pull only if
		// this call turned it off.
		if (wifimanager.isWifiEnabled()) {
			mWasWifiActive = true;
			wifimanager.setWifiEnabled(false);
			KinLog.d(TAG, "Wifi was enabled, now Off.");
		} else {
			KinLog.d(TAG, "Wifi was already Off.");
		}

		int result = -1;

		try {
			createWakeLock();
			mConnMgr = (ConnectivityManager) NgnApplication.getContext()
					.getSystemService(Context.CONNECTIVITY_SERVICE);

			result = mConnMgr.startUsingNetworkFeature(
					ConnectivityManager.TYPE_MOBILE, "enableHIPRI");
			KinLog.d(TAG, "beginMmsConnectivity: result=" + result);

			if (result == ERROR_START_USING_NETWORK_FEATURE)
				return result;

			if (result == HTTP_RESPONSE_OK_CELLULAR) {
				KinLog.d(TAG, "MMS Connection Already Active ");

				acquireWakeLock();

				activationVersionTask = null;
				activationVersionTask = new ActivationVersionRequestTask();
				activationVersionTask.execute();

				return result;
			}

			KinLog.d(TAG,
					"Extending MMS connectivity returned " + result
							+ " instead of APN_ALREADY_ACTIVE");

			IntentFilter filter = new IntentFilter();
			filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

			// Each connectivity broadcast re-requests HIPRI. A result of 0 starts the task and
			// unregisters; a result of 1 only takes the wake lock and keeps waiting.
			receiver = new BroadcastReceiver() {

				@Override
				public void onReceive(Context context, Intent intent) {
					String action = intent.getAction();
					if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {

						NetworkInfo mNetworkInfo = (NetworkInfo) intent
								.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);

						// Only a connected mobile network reacts; Wi-Fi or disconnect broadcasts
						// are ignored.
						if ((mNetworkInfo != null)
								&& (mNetworkInfo.getType() == ConnectivityManager.TYPE_MOBILE)
								&& mNetworkInfo.isConnected()) {

							int newResult = mConnMgr.startUsingNetworkFeature(
									ConnectivityManager.TYPE_MOBILE,
									"enableHIPRI");

							if (newResult == HTTP_RESPONSE_OK_CELLULAR) {

								KinLog.d(TAG, "Received Action: " + action
										+ " Result is " + newResult);
								KinLog.d(TAG, "Ready to send Message Now");
								alreadySending = false;

								acquireWakeLock();

								activationVersionTask = null;
								activationVersionTask = new ActivationVersionRequestTask();
								activationVersionTask.execute();

								NgnApplication.getContext().unregisterReceiver(
										this);
							} else if (newResult == 1) {
								KinLog.d(TAG, "Received Action: " + action
										+ " Result is " + newResult);
								acquireWakeLock();
							}
						}
					}
				}
			};

			NgnApplication.getContext().registerReceiver(receiver, filter);

			// Marks the receiver as registered so MMSTimer.onFinish knows to unregister it.
			alreadySending = true;

		} catch (Exception e) {
			throw new IOException("Cannot establish MMS connectivity");
		}

		KinLog.d(TAG, "Exit Begin MMS Connectivity ");
		return result;
	}

	private static final int ERROR_START_USING_NETWORK_FEATURE = -1;

	/**
	 * Stops using the HIPRI mobile network feature and releases the wake
	 * lock.
	 */
	protected void endMmsConnectivity() {
		// The wake lock is released even if stopping the network feature throws.
		try {

			KinLog.d(TAG, "endMmsConnectivity");

			if (mConnMgr != null) {
				mConnMgr.stopUsingNetworkFeature(
						ConnectivityManager.TYPE_MOBILE, "enableHIPRI");
			}
		} finally {
			releaseWakeLock();
		}
	}

	public String extractAddressFromUrl(String url) {

		KinLog.d(TAG, "extractAddressFromUrl  " + url);

		int start = url.indexOf("://");
		if (start > 0) {
			url = url.substring(start + 3);

		}

		int end = url.indexOf(':');
		if (end >= 0) {
			url = url.substring(0, end);
		}

		end = url.indexOf('/');
		if (end >= 0) {
			url = url.substring(0, end);
		}

		end = url.indexOf('?');
		if (end >= 0) {
			url = url.substring(0, end);
		}

		return url;
	}

	/**
	 * Created once and not reference counted, so any number of acquire calls are undone by a
	 * single release in releaseWakeLock.
	 */
	private synchronized void createWakeLock() 
	{

		if (mWakeLock == null) 
		{
			PowerManager pm = (PowerManager) NgnApplication.getContext().getSystemService(Context.POWER_SERVICE);
			mWakeLock = pm.newWakeLock(1, "ConfigurationPullOnVersion");
			mWakeLock.setReferenceCounted(false);
			KinLog.d(TAG, "ConfigurationPullOnVersion createWakeLock with reference count false.");
		}
	}

	/**
	 * Assumes createWakeLock already ran, as beginMmsConnectivity does before any acquire.
	 */
	private void acquireWakeLock() 
	{
		KinLog.d(TAG, "BENCHMARKING Wakelock - ConfigurationPullOnVersion  acquire");
		mWakeLock.acquire();
	}

	/**
	 * Skips release when the lock was never created or is not held, so endMmsConnectivity can call
	 * this on every cellular pull.
	 */
	private void releaseWakeLock() {
		if ((mWakeLock != null) && mWakeLock.isHeld()) {
			KinLog.d(TAG, "BENCHMARKING Wakelock ConfigurationPullOnVersion releaseWakeLock");
			mWakeLock.release();
		}
	}
}

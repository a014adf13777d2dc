package com.selnevan.ello.ngn.services.impl;
import android.content.Context;
import android.os.ConditionVariable;
import android.os.PowerManager;
import android.telephony.TelephonyManager;

import com.selnevan.ello.Engine;
import com.selnevan.ello.ICarrierRules;
import com.selnevan.ello.activation.dto.KinLog;
import com.selnevan.ello.ngn.NgnApplication;
import com.selnevan.ello.ngn.NgnEngine;
import com.selnevan.ello.ngn.services.INgnConfigurationService;
import com.selnevan.ello.ngn.services.INgnNetworkService;
import com.selnevan.ello.ngn.services.INgnSipService;
import com.selnevan.ello.ngn.sip.NgnRegistrationSession;
import com.selnevan.ello.ngn.sip.NgnSipPrefrences;
import com.selnevan.ello.ngn.sip.NgnSipSession;
import com.selnevan.ello.ngn.sip.NgnSipStack;
import com.selnevan.ello.ngn.sip.NgnSubscriptionSession;
import com.selnevan.ello.ngn.utils.NgnConfigurationEntry;
import com.selnevan.ello.ngn.utils.NgnStringUtils;
import com.selnevan.ello.ui.util.AppLibIntf;
import java.util.Random;
import org.doubango.tinyWRAP.DDebugCallback;
import org.doubango.tinyWRAP.tinyWRAPConstants;

/**
 * Implements INgnSipService. The SIP stack, the registration session and the state flags are
 * static, so every instance shares them. Several interface methods return fixed values.
 */
public class NgnSipService implements INgnSipService, tinyWRAPConstants {

	private static final String TAG = "SmartChat:NgnSipService";

	private final INgnConfigurationService mConfigurationService;
	private final INgnNetworkService mNetworkService;

	public static NgnSipStack mSipStack = null;
	private final DDebugCallback mDebugCallback;
	private final MySipCallback mSipCallback;
	private ConditionVariable mCondHackAoR;
	private static NgnSubscriptionSession regSubscribeSession;
	public static NgnRegistrationSession mRegSession;
	private static PowerManager.WakeLock mRegistrationLock;
	private static NgnSipPrefrences mPreferences;
	private static final int SERVICE_UNAVAILABLE = -1;
	private static final int STANDARD_MMS_APP_PORT = 2948;

	public static final long ALARM_REG_RETRY_INTERVAL_MAX = 300000L;
	public static final long ALARM_REG_RETRY_INTERVAL_START = 5000L;
	public static final int ALARM_TIMER_DPD_IDLE = 59000;
	public static final int ALARM_TIMER_DPD_ACK_PENDING = 10000;
	private static int pingCount = 0;
	private static int gPingTimer = 0;
	private static int gRefresh = 0;
	public static boolean isAppRegistered = false;
	public static boolean isWiFiEnabled = false;
	public static boolean isRegistering = false;
	public static String routeHeader = null;
	public static String gServiceRoute = null;
	public static String gPscfHost = null;
	private static int gStackStopTimer = 15;

	public static boolean bStackCleanupAlarmRunning = false;
	public static boolean transportErrForRegDlg = false;
	public static boolean transportErrForInviteDlg = false;
	public static boolean isDeRegistering = false;
	public static boolean isTransportErrorForDeRegister = false;
	public static boolean isAppDeRegistered = true;
	public static boolean isforbiddenRegistration = false;
	public static boolean wifiDisabledDueToVoipCall = false;
	private static int retryAckMr = SERVICE_UNAVAILABLE;
	public static boolean bRegRetryAlarmRunning = false;
	public static boolean bMsgResendAlarmRunning = false;
	public static boolean bWiFiMsgResendAlarmRunning = false;
	public static boolean bWiFiRPACKMsgAlarmRunning = false;
	public static boolean simReady = false;
	public static long gRegRetryTime = 5000L;
	private static final Random random = new Random();
	public static String Conference_URI = "";
	public static int conferenceParticipantCount = 0;
	public static int MAX_CONF_PARTICIPANTS = 2;
	public static boolean bMWIRecv = false;
	private static ICarrierRules mIcrInstance = null;

	public NgnSipService() {
		mDebugCallback = new DDebugCallback();
		mSipCallback = new MySipCallback(this);
		// mPreferences is static, so each new instance replaces the one seen by all others.
		mPreferences = new NgnSipPrefrences();

		mConfigurationService = NgnEngine.getInstance().getConfigurationService();
		mNetworkService = NgnEngine.getInstance().getNetworkService();

		// The wake lock is static and is created only once per process; later instances reuse it.
		if (mRegistrationLock == null) {
			mRegistrationLock = ((PowerManager) NgnApplication.getContext()
					.getSystemService(Context.POWER_SERVICE)).newWakeLock(
					PowerManager.PARTIAL_WAKE_LOCK, "StartingRegistration");
			KinLog.d(TAG, " Wakelock mRegistrationLock created with reference count");
		}
		// The carrier rules reference is static and is overwritten by each new instance.
		mIcrInstance = AppLibIntf.getCarrierRulesInstance();

	}

	/**
	 * Only logs and always reports success.
	 */
	public boolean start() {
		KinLog.i(TAG, "starting...");

		return true;
	}

	/**
	 * Releases the registration wake lock if it is held. Returns the stack's stop result only when
	 * the stack is STARTED; with no stack, or a stack in any other state, it returns true.
	 */
	public boolean stop() {
		KinLog.i(TAG, "stopping...");
		if (mRegistrationLock != null && mRegistrationLock.isHeld()) {
			KinLog.i(TAG, "BENCHMARKING Wakelock - RegistrationLock Released wake lock");
			mRegistrationLock.release();
			mRegistrationLock.release();
		}

		return (mSipStack != null && mSipStack.getState() == NgnSipStack.STACK_STATE.STARTED) ? mSipStack
				.stop() : true;
	}

	public String getDefaultIdentity() {
		return null;
	}

	public void setDefaultIdentity(String identity) {

	}

	public NgnSipStack getSipStack() {
		return mSipStack;
	}

	/**
	 * Reports false when no registration session exists.
	 */
	public boolean isRegistered() {
		return (mRegSession != null) ? mRegSession.isConnected() : false;
	}

	@Override
	public NgnSipSession.ConnectionState getRegistrationState() {
		// Reports NONE when no registration session exists.
		return (mRegSession != null) ? mRegSession.getConnectionState() : NgnSipSession.ConnectionState.NONE;
	}

	public boolean isXcapEnabled() {
		return false;
	}

	public boolean isPublicationEnabled() {
		return false;
	}

	public boolean isSubscriptionEnabled() {
		return false;
	}

	public boolean isSubscriptionToRLSEnabled() {
		return false;
	}

	public int getCodecs() {
		return 0;
	}

	public void setCodecs(int coddecs) {

	}

	public byte[] getSubRLSContent() {
		return null;
	}

	public byte[] getSubRegContent() {
		return null;
	}

	public byte[] getSubMwiContent() {
		return null;
	}

	public byte[] getSubWinfoContent() {
		return null;
	}

	/**
	 * Always returns false, whether or not a stack was present to stop.
	 */
	public boolean stopStack() {
		if (mSipStack != null) {
			mSipStack.stop();

		}
		return false;
	}

	/**
	 * Pushes IKE phase 1 parameters, then phase 2 (ESP) parameters, then the gateway CA
	 * certificate, all into mSipStack. Returns false when there is no stack or when adding the
	 * certificate fails. A non-numeric lifetime or DPD setting makes Integer.parseInt throw a
	 * NumberFormatException.
	 */
	public boolean SetIPSecParameters(Context context) {
		String encralg;
		String hashalg;
		String prf;
		int dhgrp;
		String lifetime;
		boolean ipSecAddCertStatus = true;

		if (mSipStack == null) {
			KinLog.e(TAG, "mSipStack is null");
			return false;
		}

		// IKE Phase I parameters
		encralg = mConfigurationService.getString("IKEEncryptionAlgorithmcom.ixvolia.ello.ngn.utils.NgnConfigurationEntry",
				NgnConfigurationEntry.DEFAULT_IKE_ENCRYPTION_ALGORITHM);
		// Rewrites the configured algorithm name into the short form passed to the stack. The 3DES
		// match is case-sensitive, the hash and PRF matches ignore case, and any other value
		// passes through unchanged.
		if (encralg.equals("3DES-CBC"))
			encralg = "3des";

		hashalg = mConfigurationService.getString(NgnConfigurationEntry.DEFAULT_IKE_INTEGRITY_ALGORITHM,
				NgnConfigurationEntry.DEFAULT_IKE_INTEGRITY_ALGORITHM);
		if (hashalg.equalsIgnoreCase("HMAC-SHA1-96"))
			hashalg = "sha1";

		prf = mConfigurationService.getString(NgnConfigurationEntry.DEFAULT_IKE_PSEUDO_RANDOM_FUNCTION,
				NgnConfigurationEntry.DEFAULT_IKE_PSEUDO_RANDOM_FUNCTION);
		if (prf.equalsIgnoreCase("HMAC-SHA1"))
			prf = "sha1";

		dhgrp = mConfigurationService.getInt("IKEDiffieHellmanGroupcom.ixvolia.ello.ngn.utils.NgnConfigurationEntry",
				NgnConfigurationEntry.DEFAULT_IKE_DIFFIEHELLMANGROUP);

		lifetime = mConfigurationService.getString("IKELifeTimecom.ixvolia.ello.ngn.utils.NgnConfigurationEntry",
				NgnConfigurationEntry.DEFAULT_IKE_LIFETIME);

		String dpdStr = mConfigurationService.getString(NgnConfigurationEntry.IDLE_DPD,
				NgnConfigurationEntry.DEFAULT_IDLE_DPD);

		// Both values are parsed before the phase 1 call, so a bad string aborts before any phase
		// 1 setting is applied.
		int life = Integer.parseInt(lifetime);
		int dpd = Integer.parseInt(dpdStr);

		mSipStack.setXpressIPSecParametersForPh1(encralg, hashalg, prf, dhgrp, life);

		// IKE Phase II parameters - ESP parameters
		encralg = mConfigurationService.getString("ESPEncryptionAlgorithmcom.ixvolia.ello.ngn.utils.NgnConfigurationEntry",
				NgnConfigurationEntry.DEFAULT_ESP_ENCRYPTION_ALGORITHM);
		if (encralg.equals("3DES-CBC"))
			encralg = "3des";

		hashalg = mConfigurationService.getString(NgnConfigurationEntry.DEFAULT_ESP_INTEGRITY_ALGORITHM,
				NgnConfigurationEntry.DEFAULT_ESP_INTEGRITY_ALGORITHM);
		if (hashalg.equalsIgnoreCase("HMAC-SHA1-96"))
			hashalg = "sha1";

		lifetime = mConfigurationService.getString("ESPLifeTimecom.ixvolia.ello.ngn.utils.NgnConfigurationEntry",
				NgnConfigurationEntry.DEFAULT_ESP_LIFETIME);
		life = Integer.parseInt(lifetime);

		// The DPD value is read with the phase 1 settings but only applied in phase 2.
		mSipStack.setXpressIPSecParametersForPh2(encralg, hashalg, life, dpd);

		String caFilePath = mConfigurationService.getString("SECURITY_IPSEC_CA_FILE_NAME.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry",
				"sgwca.crt");
		// The certificate is copied out of the assets into the app's files directory, because the
		// stack is given a filesystem path. For example, "sgwca.crt" becomes
		// "<filesDir>/sgwca.crt".
		NgnStringUtils.copyFileFromassetsToData(context, caFilePath);
		caFilePath = context.getFilesDir().getPath() + '/' + caFilePath;
		ipSecAddCertStatus = mSipStack.ipsecAddCertificate(caFilePath);

		if (ipSecAddCertStatus == false) {
			KinLog.e(TAG, "Failed to add SGW certificates");
			return false;
		}

		return true;
	}

	/*
	 * Return IDi built from the IMSI and the SIM operator's MCC/MNC
	 */
	public static String getIPSECIDi() {
		TelephonyManager telephonyMgr;
		String simOperator;

		String Imsi = null;
		String mnc = null;
		String mcc = null;

		String IDi = null;

		Context mContext = NgnApplication.getContext();
		telephonyMgr = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);

		Imsi = Engine.getInstance().getConfigurationService()
				.getString("ACTIVATION_IMSI.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", "");

		simOperator = telephonyMgr.getSimOperator();

		if (simOperator != null && simOperator.isEmpty())
			KinLog.i(TAG, "getIPSECIDi() simOperator =  " + simOperator);
		// Six digits: the first three are the MCC and the remaining three are the MNC.
		if (simOperator.length() == 6) {
			KinLog.i(TAG, "2 digit mnc and 3 digit mcc available");
			mcc = simOperator.substring(0, 3);
			mnc = simOperator.substring(3);
			KinLog.i(TAG, "mcc = " + mcc + "mnc = " + mnc);
		} else if (simOperator.length() == 5) {
			KinLog.i(TAG, "2 digit mnc and 3 digit mcc available");
			mcc = simOperator.substring(0, 3);
			String mncTemp = simOperator.substring(3);
			int mccInt = Integer.parseInt(mncTemp);
			KinLog.i(TAG, "mccInt = " + mccInt);
			mnc = String.format("%03d", mccInt);
			KinLog.i(TAG, "mcc = " + mcc + "mnc = " + mnc);

		} else {
			KinLog.i(TAG, " mnc and mcc not available");
		}

		// For example, IMSI plus MCC "123" and MNC "045" gives
		// "<imsi>@nai.epc.mnc045.mcc123.3gppnetwork.org".
		IDi = Imsi + "@nai.epc.mnc" + mnc + ".mcc" + mcc + ".3gppnetwork.org";
		KinLog.i(TAG, "getIPSECIDi()  =  " + IDi);
		return IDi;
	}

}

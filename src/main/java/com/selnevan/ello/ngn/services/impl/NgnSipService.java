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
import com.selnevan.ello.ui.util.AVChat;
import com.selnevan.ello.ui.util.FeaturesUtil;
import com.selnevan.ello.ui.util.RegistrationRulesUtil;
import org.doubango.tinyWRAP.SipStack;
import com.selnevan.ello.activation.ServiceActivationUtil;
import java.util.UUID;
import org.doubango.tinyWRAP.MediaSessionMgr;
import org.doubango.tinyWRAP.tmedia_srtp_mode_t;
import com.selnevan.ello.ngn.sip.NgnPresenceStatus;
import android.content.Intent;
import com.selnevan.ello.analytics.AnalyticsLogger;
import com.selnevan.ello.ngn.events.NgnInviteEventArgs;
import com.selnevan.ello.ngn.events.NgnMessagingEventArgs;
import com.selnevan.ello.ngn.events.NgnPublicationEventArgs;
import com.selnevan.ello.ngn.events.NgnRegistrationEventArgs;
import com.selnevan.ello.ngn.events.NgnSubscriptionEventArgs;
import com.selnevan.ello.ngn.model.NgnEventChat;
import com.selnevan.ello.ngn.services.INgnDatabaseService;
import com.selnevan.ello.ngn.sip.NgnAVSession;
import com.selnevan.ello.ngn.sip.NgnMsrpSession;
import com.selnevan.ello.ngn.utils.NgnIntentUtils;
import com.selnevan.ello.ngn.utils.NgnMsrpUtil;
import com.selnevan.ello.ngn.utils.NgnPendingSipUtils;
import com.selnevan.ello.ngn.utils.NgnUriUtils;
import com.selnevan.ello.provider.ProviderUtil;
import java.util.Collection;
import java.util.Iterator;
import org.doubango.tinyWRAP.InviteEvent;
import org.doubango.tinyWRAP.SipMessage;
import org.doubango.tinyWRAP.tsip_request_type_t;
import org.doubango.tinyWRAP.twrap_media_type_t;
import android.app.PendingIntent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import com.selnevan.ello.ngn.events.NgnCamelSetUpInfo;
import com.selnevan.ello.ngn.events.NgnNotificationMessageInfo;
import com.selnevan.ello.ngn.utils.NgnObservableHashMap;
import java.util.Scanner;
import org.doubango.tinyWRAP.SipCallback;
import android.text.TextUtils;
import com.selnevan.ello.analytics.AnalyticsUtil;
import com.selnevan.ello.analytics.UnknownWifiCallIDException;
import com.selnevan.ello.ngn.events.NgnInviteEventTypes;
import com.selnevan.ello.ngn.events.NgnPublicationEventTypes;
import com.selnevan.ello.ngn.events.NgnRegistrationEventTypes;
import com.selnevan.ello.ngn.events.NgnSubscriptionEventTypes;
import com.selnevan.ello.ngn.sip.NgnInviteSession;
import com.selnevan.ello.ngn.sip.NgnInviteSession.InviteState;
import com.selnevan.ello.ngn.sip.NgnMessagingSession;
import com.selnevan.ello.ngn.sip.NgnMsrpSession.MSRPConnectionState;
import com.selnevan.ello.ngn.sip.NgnPublicationSession;
import com.selnevan.ello.ngn.sip.NgnSipSession.ConnectionState;
import com.selnevan.ello.ngn.sip.NgnSipStack.STACK_STATE;
import com.selnevan.ello.ngn.sip.NgnSubscriptionSession.EventPackageType;
import com.selnevan.ello.remotetester.SCRemoteTestUtil;
import com.selnevan.ello.remotetester.SCTestResponseSender;
import com.selnevan.ello.ui.util.HandOverUtil;
import java.io.ByteArrayOutputStream;
import java.util.Map;
import org.doubango.tinyWRAP.DialogEvent;
import org.doubango.tinyWRAP.SipSession;
import org.doubango.tinyWRAP.RegistrationEvent;
import org.doubango.tinyWRAP.tsip_register_event_type_t;
import com.selnevan.ello.NativeService;
import com.selnevan.ello.activation.dto.DtoUtils;
import com.selnevan.ello.ngn.media.NgnMediaType;
import com.selnevan.ello.ngn.model.NgnGroupInfo;
import com.selnevan.ello.ngn.model.NgnPhoneNumber;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import org.doubango.tinyWRAP.ActionConfig;
import org.doubango.tinyWRAP.CallSession;
import org.doubango.tinyWRAP.InviteSession;
import org.doubango.tinyWRAP.MsrpSession;
import org.doubango.tinyWRAP.tsip_invite_event_type_t;
import android.content.ContentValues;
import android.net.Uri;
import com.selnevan.ello.ngn.events.NgnMessagingEventTypes;
import com.selnevan.ello.ngn.utils.NgnDateTimeUtils;
import com.selnevan.ello.services.messaging.util.IxvoliaMessagingUtil;
import com.selnevan.ello.ui.util.SendSMSMessage;
import com.selnevan.ello.ui.util.UIUtils;
import java.nio.ByteBuffer;
import org.doubango.tinyWRAP.MessagingEvent;
import org.doubango.tinyWRAP.MessagingSession;
import org.doubango.tinyWRAP.RPMessage;
import org.doubango.tinyWRAP.SMSData;
import org.doubango.tinyWRAP.SMSEncoder;
import org.doubango.tinyWRAP.tsip_message_event_type_t;
import org.doubango.tinyWRAP.twrap_sms_type_t;
import android.app.AlarmManager;
import android.os.SystemClock;
import com.selnevan.ello.services.messaging.impl.IxvoliaMessagingService;
import org.doubango.tinyWRAP.StackEvent;
import org.doubango.tinyWRAP.SubscriptionEvent;
import org.doubango.tinyWRAP.SubscriptionSession;
import org.doubango.tinyWRAP.tsip_subscribe_event_type_t;
import com.selnevan.ello.activation.ConfigurationPullOnVersion;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.UnknownHostException;

public class NgnSipService implements INgnSipService, tinyWRAPConstants {

	private static final String TAG = "SmartChat:NgnSipService";

	private final INgnConfigurationService mConfigurationService;
	private final INgnNetworkService mNetworkService;

	/**
	 * Shared by every instance and by the static alarm handlers in MySipCallback. register,
	 * deRegisterHandle or the IPSec path create it lazily, and no code here sets it back to null.
	 * That is why most paths test it for null only before its first use, and why registerHandle
	 * relies on register having created it.
	 */
	public static NgnSipStack mSipStack = null;
	private final DDebugCallback mDebugCallback;
	/**
	 * Given to each NgnSipStack this service creates. It keeps a reference back to this instance
	 * so that stack events can be broadcast and can reach the configuration and network services.
	 */
	private final MySipCallback mSipCallback;
	/**
	 * Used only as a monitor for a timed Object.wait when the AoR hack is configured. It is
	 * created on demand before each wait and nulled right after.
	 */
	private ConditionVariable mCondHackAoR;
	/**
	 * Subscription to the registration event package. It is created after each successful REGISTER
	 * and deleted when the REGISTER dialog terminates or when resetParameters runs. Its refresh
	 * alarm subscribes again through this object, and the refresh stops itself once the object is
	 * gone.
	 */
	private static NgnSubscriptionSession regSubscribeSession;
	/**
	 * The REGISTER dialog. OnDialogEvent recognises registration events by comparing its stack id.
	 * resetParameters deletes and nulls it after a stack stop, and registerHandle creates a fresh
	 * one once the stack has started again.
	 */
	public static NgnRegistrationSession mRegSession;
	/**
	 * Partial wake lock that covers one registration or deregistration attempt. Each acquire here
	 * is guarded by !isHeld(), so at most one acquire is outstanding even with reference counting,
	 * and a single release frees it. It is released on every failure exit and when the REGISTER
	 * dialog connects, fails or terminates.
	 */
	private static PowerManager.WakeLock mRegistrationLock;
	/**
	 * Static, and replaced by each constructor call; register, registerHandle and deRegisterHandle
	 * fill it from configuration before pushing values into the stack. The IPSec-interface-up
	 * event also stores the tunnel's local address here.
	 */
	private static NgnSipPrefrences mPreferences;
	/**
	 * A -1 sentinel. It is the initial retryAckMr, meaning that no message reference is waited on;
	 * message references parsed from branches are never negative.
	 */
	private static final int SERVICE_UNAVAILABLE = -1;
	/**
	 * A class-2 SMS-DELIVER is accepted only when addressed to this application port. Any other
	 * class-2 message is refused.
	 */
	private static final int STANDARD_MMS_APP_PORT = 2948;

	/**
	 * Retry back-off bounds in milliseconds. setAlarmTimerForRegRetry doubles gRegRetryTime from
	 * the start value and, once the doubled value would reach five minutes, requests a
	 * configuration pull instead of setting another alarm.
	 */
	public static final long ALARM_REG_RETRY_INTERVAL_MAX = 300000L;
	public static final long ALARM_REG_RETRY_INTERVAL_START = 5000L;
	/**
	 * IPSec dead-peer-detection alarm periods in milliseconds. The idle period is restored on the
	 * normal DPD event, and the shorter period is used while an acknowledgement is pending.
	 */
	public static final int ALARM_TIMER_DPD_IDLE = 59000;
	public static final int ALARM_TIMER_DPD_ACK_PENDING = 10000;
	/**
	 * Consecutive ping attempts counted by handleAlarmExpiry. It resets after any success or after
	 * the third failure in a row.
	 */
	private static int pingCount = 0;
	/**
	 * Keep-alive period in seconds, derived from the REGISTER response in OnDialogEvent.
	 * setKeepAliveTimer multiplies it by 1000 for the alarm.
	 */
	private static int gPingTimer = 0;
	/**
	 * Refresh value in seconds from the latest 2xx to REGISTER. The refresh alarm is set
	 * gRefresh*1000 ms ahead, so a value of 600 re-registers after ten minutes.
	 */
	private static int gRefresh = 0;
	/**
	 * Set when the REGISTER dialog connects and cleared on termination and in resetParameters.
	 * broadcastRegistrationEvent reads it to choose which per-feature 'active' analytics to log,
	 * and incoming Ello and Wi-Fi calls are refused with 503 while it is false.
	 */
	public static boolean isAppRegistered = false;
	public static boolean isWiFiEnabled = false;
	/**
	 * Guards against concurrent REGISTER attempts. registerHandle sets it just before taking the
	 * wake lock. Every failure exit, the connected, terminating, terminated and transport-error
	 * dialog events, the disconnect and unreachable stack events, and resetParameters clear it.
	 */
	public static boolean isRegistering = false;
	/**
	 * Set on registration to host:port of the P-CSCF followed by ;Service-Route (or ;lr when none
	 * came back). An ACK in a group chat session overwrites it with a Record-Route value.
	 */
	public static String routeHeader = null;
	/**
	 * Both are captured when registration connects. Outgoing RP-ACK and RP-ERROR MESSAGEs build
	 * their Route header as gPscfHost;gServiceRoute, or gPscfHost;lr when no Service-Route
	 * arrived.
	 */
	public static String gServiceRoute = null;
	public static String gPscfHost = null;
	/**
	 * Seconds until the stack-cleanup alarm fires after an attempt finds the stack still stopping.
	 */
	private static int gStackStopTimer = 15;

	/**
	 * True while that cleanup alarm is pending, so registerHandle and deRegisterHandle arm it only
	 * once.
	 */
	public static boolean bStackCleanupAlarmRunning = false;
	/**
	 * Set by a transport error on the REGISTER dialog. While it is set, a terminated MSRP session
	 * is not released. registerHandle, deRegisterHandle and the stack-stopped event clear it.
	 */
	public static boolean transportErrForRegDlg = false;
	/**
	 * Set when a transport error arrives while any AV session is active. When the REGISTER dialog
	 * later terminates without a handover, this flag makes the handler report every AV session as
	 * ended abnormally, and then the flag is cleared.
	 */
	public static boolean transportErrForInviteDlg = false;
	/**
	 * Counterpart of isRegistering for un-REGISTER. It is cleared by deRegisterHandle's failure
	 * exits, by the REGISTER dialog's terminated event and by resetParameters.
	 */
	public static boolean isDeRegistering = false;
	public static boolean isTransportErrorForDeRegister = false;
	/**
	 * Starts true. It becomes true again only when a REGISTER-dialog termination completes a
	 * deregistration that was in progress, and it is cleared when registration connects.
	 */
	public static boolean isAppDeRegistered = true;
	/**
	 * Set when a REGISTER response carries 403.
	 */
	public static boolean isforbiddenRegistration = false;
	public static boolean wifiDisabledDueToVoipCall = false;
	/**
	 * Message reference whose failure is reported to the registration rules as an RP error; a
	 * match resets it to the sentinel.
	 */
	private static int retryAckMr = SERVICE_UNAVAILABLE;
	/**
	 * True while a registration-retry alarm is pending. registerHandle refuses non-alarm attempts
	 * while it is set, and handleRegRetryAlarmExpiry clears it on entry so that the next back-off
	 * step can be scheduled.
	 */
	public static boolean bRegRetryAlarmRunning = false;
	public static boolean bMsgResendAlarmRunning = false;
	public static boolean bWiFiMsgResendAlarmRunning = false;
	public static boolean bWiFiRPACKMsgAlarmRunning = false;
	public static boolean simReady = false;
	/**
	 * Current retry delay in milliseconds. A successful registration resets it to the start value.
	 */
	public static long gRegRetryTime = ALARM_REG_RETRY_INTERVAL_START;
	/**
	 * Source of the random 3 to 13 second offsets used by the resend alarms.
	 */
	private static final Random random = new Random();
	/**
	 * Focus URI taken from the Contact of a 2xx to a conference INVITE. Remote party URIs are
	 * compared with it, case-insensitively, to find conference sessions.
	 */
	public static String Conference_URI = "";
	/**
	 * Counts NOTIFY outcomes for the REFERs sent to conference participants. It resets to 0 on
	 * reaching MAX_CONF_PARTICIPANTS, or when a failure follows exactly one earlier result.
	 */
	public static int conferenceParticipantCount = 0;
	public static int MAX_CONF_PARTICIPANTS = 2;
	/**
	 * Toggled by each incoming MWI SMS so that successive MWIs are refused and accepted in turn.
	 */
	public static boolean bMWIRecv = false;
	/**
	 * Carrier-rules object used for codec priority and call analytics. It is fetched in the
	 * constructor and fetched again wherever it is found null just before an analytics call.
	 */
	private static ICarrierRules mIcrInstance = null;

	/**
	 * Takes the configuration and network services from NgnEngine, so the engine must be
	 * initialised first. The static preferences object is replaced on every construction, while
	 * the wake lock is created only once per process because of the null check.
	 */
	public NgnSipService() {
		mDebugCallback = new DDebugCallback();
		mSipCallback = new MySipCallback(this);
		mPreferences = new NgnSipPrefrences();

		mConfigurationService = NgnEngine.getInstance().getConfigurationService();
		mNetworkService = NgnEngine.getInstance().getNetworkService();

		if (mRegistrationLock == null) {
			mRegistrationLock = ((PowerManager) NgnApplication.getContext()
					.getSystemService(Context.POWER_SERVICE)).newWakeLock(
					PowerManager.PARTIAL_WAKE_LOCK, "StartingRegistration");
			KinLog.d(TAG, " Wakelock mRegistrationLock created with reference count");
		}
		mIcrInstance = AppLibIntf.getCarrierRulesInstance();

	}

	/**
	 * Only logs and reports success. The stack itself is started by registerHandle or
	 * deRegisterHandle.
	 */
	public boolean start() {
		KinLog.i(TAG, "starting...");

		return true;
	}

	/**
	 * Releases the registration wake lock first, then stops the stack only when it is STARTED.
	 * With no stack, or in any other state, it returns true without calling stop.
	 */
	public boolean stop() {
		KinLog.i(TAG, "stopping...");
		if (mRegistrationLock != null && mRegistrationLock.isHeld()) {
			KinLog.i(TAG, "BENCHMARKING Wakelock - RegistrationLock Released wake lock");
			mRegistrationLock.release();
		}

		return (mSipStack != null && mSipStack.getState() == NgnSipStack.STACK_STATE.STARTED) ? mSipStack
				.stop() : true;
	}

	/**
	 * getDefaultIdentity returns null and setDefaultIdentity ignores its argument. The preferred
	 * identity that the connected handler passes in is therefore not kept.
	 */
	public String getDefaultIdentity() {
		return null;
	}

	public void setDefaultIdentity(String identity) {

	}

	public NgnSipStack getSipStack() {
		return mSipStack;
	}

	/**
	 * Reads the REGISTER session's connection state. It is false whenever no session exists, for
	 * example after resetParameters has run following a stack stop.
	 */
	public boolean isRegistered() {
		return (mRegSession != null) ? mRegSession.isConnected() : false;
	}

	/**
	 * Reports NONE when there is no REGISTER session, in the same cases where isRegistered is
	 * false.
	 */
	@Override
	public NgnSipSession.ConnectionState getRegistrationState() {
		return (mRegSession != null) ? mRegSession.getConnectionState() : NgnSipSession.ConnectionState.NONE;
	}

	/**
	 * The capability queries from here on return fixed values: XCAP, publication and subscriptions
	 * disabled, codecs 0 and no content bodies.
	 */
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
	 * Requests a stop whatever the stack state and returns false in every case, so the result does
	 * not say whether a stop was issued.
	 */
	public boolean stopStack() {
		if (mSipStack != null) {
			mSipStack.stop();

		}
		return false;
	}

	/**
	 * Pushes IKE phase 1 and ESP phase 2 settings into the stack, then installs the
	 * security-gateway CA certificate. Configured names are mapped to the stack's short names:
	 * 3DES-CBC becomes 3des (exact case), HMAC-SHA1-96 and the HMAC-SHA1 PRF become sha1 (any
	 * case), and other names pass through unchanged. It returns false when there is no stack or
	 * the certificate cannot be added.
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
		if (encralg.equals("3DES-CBC"))
			encralg = "3des";

		hashalg = mConfigurationService.getString(NgnConfigurationEntry.IKE_INTEGRITY_ALGORITHM,
				NgnConfigurationEntry.DEFAULT_IKE_INTEGRITY_ALGORITHM);
		if (hashalg.equalsIgnoreCase("HMAC-SHA1-96"))
			hashalg = "sha1";

		prf = mConfigurationService.getString(NgnConfigurationEntry.IKE_PSEUDO_RANDOM_FUNCTION,
				NgnConfigurationEntry.DEFAULT_IKE_PSEUDO_RANDOM_FUNCTION);
		if (prf.equalsIgnoreCase("HMAC-SHA1"))
			prf = "sha1";

		dhgrp = mConfigurationService.getInt("IKEDiffieHellmanGroupcom.ixvolia.ello.ngn.utils.NgnConfigurationEntry",
				NgnConfigurationEntry.DEFAULT_IKE_DIFFIEHELLMANGROUP);

		lifetime = mConfigurationService.getString("IKELifeTimecom.ixvolia.ello.ngn.utils.NgnConfigurationEntry",
				NgnConfigurationEntry.DEFAULT_IKE_LIFETIME);

		String dpdStr = mConfigurationService.getString(NgnConfigurationEntry.IDLE_DPD,
				NgnConfigurationEntry.DEFAULT_IDLE_DPD);

		// The lifetimes and the DPD period are stored as strings. Integer.parseInt throws
		// NumberFormatException on a non-numeric value, and that exception propagates to register.
		int life = Integer.parseInt(lifetime);
		int dpd = Integer.parseInt(dpdStr);

		// Phase 1 is configured before phase 2, and the DPD period read above goes in with the
		// phase 2 call together with the ESP lifetime.
		mSipStack.setXpressIPSecParametersForPh1(encralg, hashalg, prf, dhgrp, life);

		// IKE Phase II parameters - ESP parameters
		encralg = mConfigurationService.getString("ESPEncryptionAlgorithmcom.ixvolia.ello.ngn.utils.NgnConfigurationEntry",
				NgnConfigurationEntry.DEFAULT_ESP_ENCRYPTION_ALGORITHM);
		if (encralg.equals("3DES-CBC"))
			encralg = "3des";

		hashalg = mConfigurationService.getString(NgnConfigurationEntry.ESP_INTEGRITY_ALGORITHM,
				NgnConfigurationEntry.DEFAULT_ESP_INTEGRITY_ALGORITHM);
		if (hashalg.equalsIgnoreCase("HMAC-SHA1-96"))
			hashalg = "sha1";

		lifetime = mConfigurationService.getString("ESPLifeTimecom.ixvolia.ello.ngn.utils.NgnConfigurationEntry",
				NgnConfigurationEntry.DEFAULT_ESP_LIFETIME);
		life = Integer.parseInt(lifetime);

		mSipStack.setXpressIPSecParametersForPh2(encralg, hashalg, life, dpd);

		// The CA file is named in configuration, copied from the app assets into the files
		// directory, and given to the stack as an absolute path, so sgwca.crt becomes
		// <filesDir>/sgwca.crt.
		String caFilePath = mConfigurationService.getString("SECURITY_IPSEC_CA_FILE_NAME.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry",
				"sgwca.crt");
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

		// The IMSI comes from the activation configuration and defaults to the empty string, in
		// which case the identity starts directly with @.
		Imsi = Engine.getInstance().getConfigurationService()
				.getString("ACTIVATION_IMSI.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", "");

		simOperator = telephonyMgr.getSimOperator();

		if (simOperator != null && simOperator.isEmpty())
			KinLog.i(TAG, "getIPSECIDi() simOperator =  " + simOperator);
		// A six-character operator code splits into a three-digit MCC and a three-digit MNC. A
		// five-character code has a two-digit MNC, which is padded to three digits: 31026 gives
		// mcc 310 and mnc 026, and the identity becomes
		// <imsi>@nai.epc.mnc026.mcc310.3gppnetwork.org. Any other length leaves both values null,
		// which string concatenation writes as the text null.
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

		IDi = Imsi + "@nai.epc.mnc" + mnc + ".mcc" + mcc + ".3gppnetwork.org";
		KinLog.i(TAG, "getIPSECIDi()  =  " + IDi);
		return IDi;
	}

	/**
	 * Registers to the IMS network.
	 * @return true if registration or IPSec tunnel setup was started, false otherwise.
	 */
	@Override
	public boolean register(boolean isReRegister, Context context, final RegistrationRulesUtil.FeatureCapsSupported featCapsSupp) {
		// Checks the preconditions, prepares the transport, and then either opens the IPSec tunnel
		// or calls registerHandle. It returns true when a tunnel setup is under way, and otherwise
		// passes on registerHandle's result, or false when no REGISTER path was taken.
		KinLog.i("SmartChat:NgnSipService", "register()");
		TelephonyManager mTelephonyManager = null;
		boolean status = false;

		if (context == null)
			context = NgnApplication.getContext();

		// An attempt already in progress in either direction makes this call return false with no
		// side effects. The flags are cleared by dialog events, failure exits and resetParameters.
		if (isDeRegistering) {	
			KinLog.i("SmartChat:NgnSipService", "De-Registration inProgress, return from here");
			return status;
		} else if (isRegistering) {
			KinLog.i("SmartChat:NgnSipService", "Registration inProgress, return from here");
			return status;
		} else {
			// Because && binds tighter than ||, any CDMA phone counts as SIM-ready whatever its
			// SIM state, while GSM needs SIM_STATE_READY. simReady is only ever set to true here;
			// the refresh handlers read it before sending REGISTER again.
			mTelephonyManager = (TelephonyManager)(context.getSystemService(Context.TELEPHONY_SERVICE));
			if ((mTelephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA) || 
					(mTelephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_GSM) &&
					(mTelephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY)) {
				simReady = true;
			}
			// An active voice or video session postpones registration. isWiFiOrHomelineCallActive
			// records that a registration is owed once the call ends.
			if(AVChat.isActiveSession()){
				KinLog.i("SmartChat:NgnSipService", "AvgRSSI reaches Roveout threshold Either of Wi-Fi,homeline Call is in progress,register device when call got disconnected with ipcall and rcschat.");
				NgnNetworkService.isWiFiOrHomelineCallActive = true;
				return status;
			}


			// The user-visible status moves to connecting before any configuration is read, so it
			// changes even when a later step fails.
			if (FeaturesUtil.isIPCallingEnabled()) {
				RegistrationRulesUtil.setCurrentRegStatus(RegistrationRulesUtil.RegistrationStatus.STATUS_CONNECTING_WIFI_OR_LTE);
			} else {
				RegistrationRulesUtil.setCurrentRegStatus(RegistrationRulesUtil.RegistrationStatus.STATUS_CONNECTING);
			}	
				// Transport, DSCP, IPSec and identity settings are read again on every call, so
				// configuration changes take effect on the next attempt. The transport read here
				// decides between plain SIP and the tunnel path below.
				mPreferences.setTransport(mConfigurationService.getString("NETWORK_TRANSPORT.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", 
						"tcp"));
				mPreferences.setDscpSignalling(mConfigurationService.getInt("SIPSignallingDSCPcom.ixvolia.ello.ngn.utils.NgnConfigurationEntry", 
						NgnConfigurationEntry.DEFAULT_SIP_SIGNALING_DSCP));
				mPreferences.setDscpRtp(mConfigurationService.getInt("RTPMediaDSCPcom.ixvolia.ello.ngn.utils.NgnConfigurationEntry", 
						NgnConfigurationEntry.DEFAULT_RTPMEDIA_DSCP));
				mPreferences.setIpsecFQDN(mConfigurationService.getString("IPSEC_FQDN.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", 
						"segw94.ims.example"));
				mPreferences.setIpsecKey(mConfigurationService.getString("IPSEC_PSKEY.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", 
						"null"));
				mPreferences.setIpsecpwd(mConfigurationService.getString("EAPPwdcom.ixvolia.ello.ngn.utils.NgnConfigurationEntry", 
						NgnConfigurationEntry.DEFAULT_EAP_PASSWORD));
				mPreferences.setRealm(mConfigurationService.getString("NETWORK_REALM.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", 
						"ims.example"));
				mPreferences.setIMPI(mConfigurationService.getString("IDENTITY_IMPI.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", 
						""));
				mPreferences.setIMPU(mConfigurationService.getString("IDENTITY_IMPU.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", 
						""));

				// Only TCP, UDP and TLS, in any letter case, take the plain path. Any other
				// transport string, such as the IPSec variants, goes through the tunnel states
				// below.
				if (mPreferences.getTransport().equalsIgnoreCase("TCP") ||
						mPreferences.getTransport().equalsIgnoreCase("UDP") ||
						mPreferences.getTransport().equalsIgnoreCase("TLS")) { 
					KinLog.i("SmartChat:NgnSipService", "Secure Transport Over IPSec Not Enabled");
					KinLog.d("SmartChat:NgnSipService", String.format("realm : '%s', impu : '%s', impi : '%s'", 
							mPreferences.getRealm(), mPreferences.getIMPU(), mPreferences.getIMPI()));
					// The stack is created once with the realm and identities. Later calls set
					// those three values on the existing stack instead, and a failure there clears
					// both progress flags and releases the wake lock before returning false.
					if (mSipStack == null) {
						mSipStack = new NgnSipStack(mSipCallback, mPreferences.getRealm(), mPreferences.getIMPI(), mPreferences.getIMPU());
						mSipStack.setDebugCallback(mDebugCallback);
						int levelFromSettings = NgnEngine.getInstance().getConfigurationService().getInt("LOG_LEVEL_SETTINGS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", NgnConfigurationEntry.DEFAULT_LOG_LEVEL_SETTINGS);
						KinLog.d("SmartChat:NgnSipService", "Starting log level: "+levelFromSettings);
						int levelSizeFromSettings = NgnEngine.getInstance().getConfigurationService().getInt(NgnConfigurationEntry.LOGSIZE, NgnConfigurationEntry.DEFAULT_LOGSIZE);
						mSipStack.setDebugPathAndFileSize(context.getFilesDir().getAbsolutePath(), levelSizeFromSettings);
						// A configured log level of 3 selects stack debug level 2, and every other
						// value selects level 4. Only this plain path also sets a debug file path
						// and size.
						if (levelFromSettings == 3) {
							mSipStack.setDebuglevel(2);
						} else {
							mSipStack.setDebuglevel(4);
						}
						// Codecs are set statically from configuration first, and then the carrier
						// rules may reorder their priority.
						SipStack.setCodecs_2(mConfigurationService.getInt("MEDIA_CODECS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry",
								NgnConfigurationEntry.DEFAULT_MEDIA_CODECS));
						if(mIcrInstance != null) {
							mIcrInstance.setCarrierSpecificCodecPriority();
						} else {
							KinLog.e("SmartChat:NgnSipService", "CarrierRuleInstance is null");
						}
					}
					else {
						if (!mSipStack.setRealm(mPreferences.getRealm())) {
							KinLog.e("SmartChat:NgnSipService", "Failed to set realm");
							isRegistering = false;
							isDeRegistering = false;
							if ((mRegistrationLock != null) && (mRegistrationLock.isHeld() == true)){
								KinLog.i("SmartChat:NgnSipService","BENCHMARKING Wakelock mRegistrationLock Released wake lock");
								mRegistrationLock.release();
							}
							return false;
						}

						if (!mSipStack.setIMPI(mPreferences.getIMPI())) {
							KinLog.e("SmartChat:NgnSipService", "Failed to set IMPI");
							isRegistering = false;
							isDeRegistering = false;
							if ((mRegistrationLock != null) && (mRegistrationLock.isHeld() == true)){
								KinLog.i("SmartChat:NgnSipService","BENCHMARKING Wakelock mRegistrationLock Released wake lock");
								mRegistrationLock.release();
							}
							return false;
						}
						if (!mSipStack.setIMPU(mPreferences.getIMPU())) {
							KinLog.e("SmartChat:NgnSipService", "Failed to set IMPU");
							isRegistering = false;
							isDeRegistering = false;
							if ((mRegistrationLock != null) && (mRegistrationLock.isHeld() == true)){
								KinLog.i("SmartChat:NgnSipService","BENCHMARKING Wakelock mRegistrationLock Released wake lock");
								mRegistrationLock.release();
							}
							return false;
						}
					}
				}else if (mSipStack != null && mSipStack.getIPSecState() == NgnSipStack.IPSEC_STATE.TUNNEL_UP){
					KinLog.i("SmartChat:NgnSipService", "IPSEC Tunnel is Up, going to register");
				}
				else if (mSipStack != null && mSipStack.getIPSecState() == NgnSipStack.IPSEC_STATE.TUNNEL_ONGOING){
					KinLog.i("SmartChat:NgnSipService", "IPSec Tunnel is being setup");
					return true;
				}
				else if (mSipStack != null && mSipStack.getIPSecState() != NgnSipStack.IPSEC_STATE.TUNNEL_UP){
					KinLog.i("SmartChat:NgnSipService", "IPSec Tunnel OpenTunnel Called");
					String pImei;
					mSipStack.setIPSecState(NgnSipStack.IPSEC_STATE.TUNNEL_ONGOING);
					if(!SetIPSecParameters(context)) {
						KinLog.i("SmartChat:NgnSipService", "Error setting up ipsec parameters");
						return false;
					}
					pImei = getIPSECIDi();
					if(pImei == null) return false;
					mSipStack.ipsecOpenTunnel(pImei, mPreferences.getIpsecFQDN(), mPreferences.getIpsecKey(), mPreferences.getIpsecpwd());
					return true;
				}
				else {
					if (mSipStack == null) {
						KinLog.d("SmartChat:NgnSipService", String.format("realm : '%s', impu : '%s', impi : '%s'", 
								mPreferences.getRealm(), mPreferences.getIMPU(), mPreferences.getIMPI()));
						mSipStack = new NgnSipStack(mSipCallback, mPreferences.getRealm(), mPreferences.getIMPI(), mPreferences.getIMPU());
						mSipStack.setDebugCallback(mDebugCallback);
						int levelFromSettings = NgnEngine.getInstance().getConfigurationService().getInt("LOG_LEVEL_SETTINGS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", NgnConfigurationEntry.DEFAULT_LOG_LEVEL_SETTINGS);
						KinLog.d("SmartChat:NgnSipService", "Starting log level: "+levelFromSettings);
						if (levelFromSettings == 3) {
							mSipStack.setDebuglevel(2);
						} else {
							mSipStack.setDebuglevel(4);
						}
						SipStack.setCodecs_2(mConfigurationService.getInt("MEDIA_CODECS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry",
								NgnConfigurationEntry.DEFAULT_MEDIA_CODECS));
					}
					KinLog.d("SmartChat:NgnSipService", "Calling ipsec open tunnel");
					String pImei;
					mSipStack.setIPSecState(NgnSipStack.IPSEC_STATE.TUNNEL_ONGOING);
					if(!SetIPSecParameters(context)) {
						KinLog.i("SmartChat:NgnSipService", "Error setting up ipsec parameters");
						return false;
					}
					pImei = getIPSECIDi();
					if(pImei == null) return false;
					mSipStack.ipsecOpenTunnel(pImei, mPreferences.getIpsecFQDN(), mPreferences.getIpsecKey(), mPreferences.getIpsecpwd());
					return true;
				}		

		// REGISTER is sent only from here, after the transport checks. The capability object
		// belongs to the caller and is changed in place, so its Wi-Fi flags stay false after a
		// registration made during a cellular call.
		if (NgnNetworkService.isCellularCallExists(NgnApplication.getContext()) && RegistrationRulesUtil.isPullbackEnabled()) {
			/* Set isCellularCallActive to true. */
			NgnNetworkService.isCellularCallActive = true;
			/* A cellular call is in progress: register only if no registration response
			 * towards the chat or IP call feature tag is pending. */
			if (!(RegistrationRulesUtil.FeatureTagTypeForRegRes.isRegResWithChat) 
					&& !(RegistrationRulesUtil.FeatureTagTypeForRegRes.isRegResWithIpCall)) {
				/* Register with chat and IP calling only, without Wi-Fi calling and Wi-Fi SMS. */
				if(featCapsSupp.isChatFeatureEnabled || featCapsSupp.isElloCallingFeatureEnabled) {
					featCapsSupp.isWiFiCallingFeatureEnabled = false;
					featCapsSupp.isWiFiSMSEnabled = false;
					status = registerHandle(false,isReRegister,context, featCapsSupp);
				}
			}
		} else if (!FeaturesUtil.isWiFiCallingEnabledOverCellular() && (checkCellularConnectivity()) 
				&& FeaturesUtil.isMMTelOnlyFeatureEnabled()) {
			KinLog.i("SmartChat:NgnSipService", "For MMTEL do not register over cellular");
		} else {
			status = registerHandle(false,isReRegister, context, featCapsSupp); 
		}

	}return status;
	}

    /**
     * Prepares the stack from configuration and sends REGISTER. Returns true only when REGISTER
     * was sent or a stack start was scheduled. Once isRegistering is set, every failure exit below
     * must clear it and release the wake lock.
     */
    private boolean registerHandle(boolean isAlarm, boolean intentFromActivationSuccess, Context context,RegistrationRulesUtil.FeatureCapsSupported  fcs) {
        /* get activation service value to ensure that registration is performed on services includes activation service */

        KinLog.i("SmartChat:NgnSipService", "registerHandle : isRedirect : " + isAlarm + " isReRegister : " + intentFromActivationSuccess);
        // Cleared at the start of every attempt, so a REGISTER transport error from an earlier
        // attempt no longer blocks the release of terminated MSRP sessions.
        transportErrForRegDlg = false;
        boolean isActive = false;

        if (context == null)
            context = NgnApplication.getContext();

        // without a context the activation check is skipped
        if(context!= null)
            isActive = ServiceActivationUtil.isServiceActive(context);
        else
            isActive = true;

        if (isActive) {

            // A re-register skips these three checks; the stack-started event and the SIM handler
            // pass true. An ordinary call stops when already registered, when a REGISTER is
            // already out, or, because every shown caller passes false for isAlarm, when a retry
            // alarm is pending.
            if (!intentFromActivationSuccess) {
                if (isRegistered()) {
                    KinLog.i("SmartChat:NgnSipService" , "Already registered");
                    return false;
                }
                if (isRegistering) {
                    KinLog.i("SmartChat:NgnSipService" , "register request already sent");
                    return false;
                }
                if (!isAlarm && bRegRetryAlarmRunning) {
                    KinLog.i("SmartChat:NgnSipService" , "RetryAlarmRunning is true");
                    return false;
                }
            }

            // A stack that is still stopping cannot send REGISTER. The cleanup alarm is armed once
            // so that a later expiry can retry, and nothing else changes.
            if (mSipStack != null && mSipStack.getState() == NgnSipStack.STACK_STATE.STOPPING) {
                KinLog.w("SmartChat:NgnSipService", "Stack is being stopped, will retry once the stack is stopped");
                if (!bStackCleanupAlarmRunning) {
                    MySipCallback.setStackStopTimer();
                }
                return false;
            }

            // An activation date in the past blocks registration before any flag or the wake lock
            // is touched.
            if (!MySipCallback.calculateAppExpiryDate()) {
                KinLog.i("SmartChat:NgnSipService" , "Date crossed can't do periodic register");
                return false;
            }
            /* set the flag of isRegistering, used to prevent multiple send REGISTER action in different actions.*/
            isRegistering = true;

            if (null != mRegistrationLock && !mRegistrationLock.isHeld()) {
                KinLog.i("SmartChat:NgnSipService", "BENCHMARKING Wakelock mRegistrationLock Acquired wake lock for registration");
                mRegistrationLock.acquire();
            }

            // Credentials and IMS-AKA values are pushed on every attempt. The password comes from
            // the secure store, and AMF and operator id default to zero-filled hex strings.
            mSipStack.setPassword(mConfigurationService.getStringSecure("IDENTITY_PASSWORD.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry",
                    ""));

            mSipStack.setAMF(mConfigurationService.getString("SECURITY_IMSAKA_AMF.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", "0x0000"));

            mSipStack.setOperatorId(mConfigurationService.getString("SECURITY_IMSAKA_OPID.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", "0x00000000000000000000000000000000"));

            KinLog.i("SmartChat:NgnSipService", "setting TLS");

            mSipStack.setTLSSecAgree(mConfigurationService.getBoolean("NETWORK_USE_SECAGREE_TLS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", false));

            KinLog.i("SmartChat:NgnSipService", "TLS PORT" + mPreferences.getTlsPort());
            mSipStack.setTlsPort(mConfigurationService.getInt("NETWORK_TLS_PORT.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", NgnConfigurationEntry.DEFAULT_NETWORK_TLS_PORT));

            // From this point on, each failure clears both progress flags and releases the wake
            // lock before returning false.
            if (!mSipStack.isValid()) {
                KinLog.e("SmartChat:NgnSipService" , "invalid stack");
                isRegistering = false;
                isDeRegistering = false;
                if (null != mRegistrationLock && mRegistrationLock.isHeld()) {
                    KinLog.i("SmartChat:NgnSipService", "BENCHMARKING Wakelock mRegistrationLock Released wake lock");
                    mRegistrationLock.release();
                }
                return false;
            }

            /* SET STUN-PROXY and STUN-PORT */
            if (mConfigurationService.getBoolean("NATT_USE_STUN.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", false)) {
                KinLog.i("SmartChat:NgnSipService" , "STUN=yes");
                if (mConfigurationService.getBoolean("NATT_STUN_DISCO.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", false)) {
                    String realm = mPreferences.getRealm();
                    String domain = realm.substring(realm.indexOf(':') + 1);
                    int port[] = new int[1];
                    String server = mSipStack.dnsSrv(String.format("_stun._udp.%s", domain), port);

                    if (server == null) {
                        KinLog.w("SmartChat:NgnSipService", "STUN discovery has failed");
                    }
                    KinLog.d("SmartChat:NgnSipService" , String.format("STUN1 - server : %s and port : %d",server,port[0]));
                    mSipStack.setSTUNServer(server, port[0]);
                } else {
                    String server = mConfigurationService.getString("NATT_STUN_SERVER.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", "numb.viagenie.ca");
                    int port = mConfigurationService.getInt("NATT_STUN_PORT.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", NgnConfigurationEntry.DEFAULT_NATT_STUN_PORT);
                    KinLog.d("SmartChat:NgnSipService" , String.format("STUN2 - server : %s and port : %d",server,port));
                    mSipStack.setSTUNServer(server, port);
                }
            } else {
                KinLog.i("SmartChat:NgnSipService" , "STUN=no");
                mSipStack.setSTUNServer(null, 0);
            }

            /* set the P-CSFC parameters */
            mPreferences.setPcscfHost(mConfigurationService.getString("NETWORK_PCSCF_HOST.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", "pcscf.example"));
            // P-CSCF, transport, routing, DSCP and IPSec values are loaded again into the shared
            // preferences here. Some of them repeat what register loaded a moment earlier, so both
            // places must be kept in step when keys change.
            mPreferences.setPcscfPort(mConfigurationService.getInt("NETWORK_PCSCF_PORT.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", NgnConfigurationEntry.DEFAULT_NETWORK_PCSCF_PORT));
            mPreferences.setTransport(mConfigurationService.getString("NETWORK_TRANSPORT.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", "tcp"));
            mPreferences.setTlsPort(mConfigurationService.getInt("NETWORK_TLS_PORT.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", NgnConfigurationEntry.DEFAULT_NETWORK_TLS_PORT));

            mPreferences.setResponseRouting(mConfigurationService.getString("NETWORK_RESPONSE_ROUTING.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", "proxy"));
            mPreferences.setIPVersion(mConfigurationService.getString("NETWORK_IP_VERSION.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", "ipv4"));
            mPreferences.setDscpSignalling(mConfigurationService.getInt("SIPSignallingDSCPcom.ixvolia.ello.ngn.utils.NgnConfigurationEntry", NgnConfigurationEntry.DEFAULT_SIP_SIGNALING_DSCP));

            mPreferences.setDscpRtp(mConfigurationService.getInt("RTPMediaDSCPcom.ixvolia.ello.ngn.utils.NgnConfigurationEntry", NgnConfigurationEntry.DEFAULT_RTPMEDIA_DSCP));


            mPreferences.setIpsecFQDN(mConfigurationService.getString("IPSEC_FQDN.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", "segw.example"));
            mPreferences.setIpsecKey(mConfigurationService.getString("IPSEC_PSKEY.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", "null"));
            mPreferences.setIpsecpwd(mConfigurationService.getString("IPSEC_PSKEY.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", NgnConfigurationEntry.DEFAULT_EAP_PASSWORD));

            KinLog.d("SmartChat:NgnSipService" , String.format("pcscf-host : '%s', pcscf-port : '%d', transport : '%s', response routing : %s, ipversion : '%s' , tlsport : %d"
                    , mPreferences.getPcscfHost(), mPreferences.getPcscfPort(), mPreferences.getTransport(), mPreferences.getResponseRouting(), mPreferences.getIPVersion(), mPreferences.getTlsPort()));
            KinLog.d("SmartChat:NgnSipService", String.format("SIGNALLING DSCP: '%s', RT DSCP : '%s' ",
                    mPreferences.getDscpSignalling(), mPreferences.getDscpRtp()));

            // calculate port
            int port = 0;
            // TCP and UDP, with or without the IPSec suffix, use the P-CSCF port, and TLS uses the
            // TLS port. Any other transport string leaves the port at 0.
            if (mPreferences.getTransport().equalsIgnoreCase("TCP") || mPreferences.getTransport().equalsIgnoreCase("TCPoIPSec")) {
                port = mPreferences.getPcscfPort();
            } else if (mPreferences.getTransport().equalsIgnoreCase("TLS")) {
                port = mPreferences.getTlsPort();
            } else if (mPreferences.getTransport().equalsIgnoreCase("UDP") || mPreferences.getTransport().equalsIgnoreCase("UDPoIPSec")) {
                port = mPreferences.getPcscfPort();
            }

            final String transport = mPreferences.getTransport();

            // set the local IP (IPv4 or IPv6) unless IPSec is used
            if (!transport.equalsIgnoreCase("TCPoIPSec") && !transport.equalsIgnoreCase("UDPoIPSec")) {
                // Only non-IPSec transports refresh the local address from the network service.
                // For the IPSec variants, the address stored by the IPSec-interface-up event is
                // kept.
                final boolean ipv6 = NgnStringUtils.equals(mPreferences.getIPVersion(), "ipv6", true);
                mPreferences.setLocalIP(mNetworkService.getLocalIP(ipv6));
            }
            // The stack knows only TCP and UDP, so TCPoIPSec and UDPoIPSec are mapped before
            // setProxyCSCF. The preferences keep the unmapped name.
            String strTransport = transport;

            // update transport if IPSec enabled
            if (strTransport.equalsIgnoreCase("TCPoIPSec"))
                strTransport = "TCP";
            if (strTransport.equalsIgnoreCase("UDPoIPSec"))
                strTransport = "UDP";

            if (!(mSipStack.setProxyCSCF(mPreferences.getPcscfHost(), port, strTransport, mPreferences.getIPVersion()))) {
                KinLog.e("SmartChat:NgnSipService", "Failed to set Proxy-CSCF parameters");
                isRegistering = false;
                isDeRegistering = false;
                if (null != mRegistrationLock && mRegistrationLock.isHeld()) {
                    KinLog.i("SmartChat:NgnSipService", " BENCHMARKING Wakelock mRegistrationLock Released wake lock");
                    mRegistrationLock.release();
                }
                return false;
            }
            // Set INVITE record-route processing
            final boolean isProxyRouting = NgnStringUtils.equals(mPreferences.getResponseRouting(), "proxy", true);
            // Any routing value other than proxy (any case) selects Via response routing.
            if (isProxyRouting) {
                KinLog.i("SmartChat:NgnSipService", "It is Proxy Response-Routing");
                mSipStack.setResRouting(1);
            } else {
                KinLog.i("SmartChat:NgnSipService", "It is Via Response-Routing");
                mSipStack.setResRouting(0);
            }
            
            // The stack takes the security-header switch as 1 or 0.
            final boolean usessl = NgnEngine.getInstance().getConfigurationService().getBoolean("UseSecurityHeaderscom.ixvolia.ello.ngn.utils.NgnConfigurationEntry", NgnConfigurationEntry.DEFAULT_USE_SECURITY_HEADERS);
            if (usessl) {
                mSipStack.setUseOfSecurityHeaders(1);
            } else {
                mSipStack.setUseOfSecurityHeaders(0);
            }

            // set DSCP Values.
            if (!mSipStack.setDscp(mPreferences.getDscpSignalling(), mPreferences.getDscpRtp())) {
                KinLog.i("SmartChat:NgnSipService", "DSCP Setting Failure");
                // not a mandatory, simply report an error
            }

            // Keep-alive defaults to on. The connected handler then uses the keep-alive value from
            // the response to arm setKeepAliveTimer.
            boolean isKeepAlive = mConfigurationService.getBoolean("NETWORK_USE_KEEPALIVE.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", true);

            KinLog.i("SmartChat:NgnSipService", "DP_DEBUG Send Keep feature : " + isKeepAlive);

            if (isKeepAlive) {
                mSipStack.setKeepfeature(true);
            } else {
                mSipStack.setKeepfeature(false);
            }

            /*QOS*/
            boolean isPrecondition = NgnEngine.getInstance().getConfigurationService().getBoolean("NETWORK_USE_PRECONDITION.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", false);

            // Preconditions default to off. When enabled, incoming calls whose caller has not
            // reserved QoS wait for an UPDATE under the QoS timer.
            KinLog.i("SmartChat:NgnSipService", "DP_DEBUG Send Precondition : " + isPrecondition);

            if (isPrecondition) {
                mSipStack.setQoS(true);
            } else {
                mSipStack.setQoS(false);
            }

            NgnStringUtils.equals(mPreferences.getIPVersion(), "ipv6", true);
            mPreferences.getLocalIP();

            // Fails when the stack rejects the address, for example when no local IP could be
            // found; the usual cleanup follows.
            if (!mSipStack.setLocalIP(mPreferences.getLocalIP())) {
                KinLog.e("SmartChat:NgnSipService", "Failed to set the local IP");
                isRegistering = false;
                isDeRegistering = false;
                if (null != mRegistrationLock && mRegistrationLock.isHeld()) {
                    KinLog.i("SmartChat:NgnSipService", "BENCHMARKING Wakelock mRegistrationLock Released wake lock");
                    mRegistrationLock.release();
                }
                return false;
            }

            KinLog.d("SmartChat:NgnSipService" , String.format("Local IP : '%s'", mPreferences.getLocalIP()));

            // Only the exact value DNS NAPTR+SRV (any case) enables DNS discovery of the P-CSCF.
            // None or any other value disables it.
            final String discoverType = mConfigurationService.getString("NETWORK_PCSCF_DISCOVERY.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", "None");

            final boolean isDNSNAPTR = NgnStringUtils.equals(discoverType, "DNS NAPTR+SRV", true);
            mSipStack.setDnsDiscovery(isDNSNAPTR);
            mSipStack.setEarlyIMS(mConfigurationService.getBoolean("NETWORK_USE_EARLY_IMS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", false));

            // A new random urn:uuid SigComp identifier is generated for each attempt. An existing
            // REGISTER session is given this id below.
            if (mConfigurationService.getBoolean("NETWORK_USE_SIGCOMP.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", false)) {
                final String sigcomp_id = String.format("urn:uuid:%s", UUID.randomUUID().toString());
                mSipStack.setSigCompId(sigcomp_id);
            } else {
                mSipStack.setSigCompId(null);
            }

            String pvFile = mConfigurationService.getString("SECURITY_TLS_PRIVKEY_FILE_PATH.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", NgnConfigurationEntry.DEFAULT_SECURITY_TLS_PRIVKEY_FILE_PATH);
            String pbFile = mConfigurationService.getString("SECURITY_TLS_PUBKEY_FILE_PATH.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", NgnConfigurationEntry.DEFAULT_SECURITY_TLS_PUBKEY_FILE_PATH);
            String caFile = mConfigurationService.getString("SECURITY_TLS_CA_FILE_NAME.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", "sbcca.crt");

            // Certificate verification defaults to on, and the CA file goes through the same
            // assets-to-files copy as the IPSec certificate.
            final boolean bVerifyCerts = mConfigurationService.getBoolean("SECURITY_TLS_VERIFY_CERTS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", true);

            // the CA file is copied from the assets into the app's files directory
            NgnStringUtils.copyFileFromassetsToData(context, caFile);
            caFile = context.getFilesDir().getPath() + "/" + caFile;

            KinLog.d("SmartChat:NgnSipService", String.format("TLS - pvk='%s' pbk='%s' ca='%s' verify=%s", pvFile, pbFile, caFile, bVerifyCerts));
            // This exit clears the progress flags and releases the wake lock.
            if (!mSipStack.setSSLCertificates(pvFile, pbFile, caFile, bVerifyCerts)) {
                KinLog.e("SmartChat:NgnSipService", "Failed to set TLS certificates");
                isRegistering = false;
                isDeRegistering = false;
                if (null != mRegistrationLock && mRegistrationLock.isHeld()) {
                    KinLog.i("SmartChat:NgnSipService", "BENCHMARKING Wakelock mRegistrationLock Released wake lock");
                    mRegistrationLock.release();
                }
                return false;
            }

            KinLog.i("SmartChat:NgnSipService", "registerHandle : Checking State : "+mSipStack.getState());
            // No REGISTER is sent on this path. The start runs on a separate thread and re-checks
            // the state so that a start or stop already in progress is left alone. The refresh
            // alarm is replaced by a retry alarm, and the method returns true. The start comes
            // last: the stack's started event registers, which must find this registration over.
            if (mSipStack.getState() != NgnSipStack.STACK_STATE.STARTED) {
               MySipCallback.stopRegRefreshAlarmTimer();
               MySipCallback.setAlarmTimerForRegRetry();
                isRegistering = false;
                isDeRegistering = false;
                if (null != mRegistrationLock && mRegistrationLock.isHeld()) {
                    KinLog.i("SmartChat:NgnSipService", "BENCHMARKING Wakelock mRegistrationLock Released wake lock");
                    mRegistrationLock.release();
                }
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        if (mSipStack.getState() != NgnSipStack.STACK_STATE.STARTING && mSipStack.getState() != NgnSipStack.STACK_STATE.STOPPING) {
                            KinLog.i("SmartChat:NgnSipService", "Calling Stack Start");
                            mSipStack.start();
                        }
                    }
                }).start();
                return true;
            } else if (mSipStack.getState() == NgnSipStack.STACK_STATE.STARTED && mRegSession != null) {
                // Stack started but an old REGISTER session still exists: the session is deleted
                // and the stack stopped off this thread. The stopped event then resets all state,
                // and the retry alarm leads to a clean attempt. The method returns false without
                // sending REGISTER.
                if (mRegSession != null) {
                    mRegSession.delete();
                    mRegSession = null;
                }
                KinLog.e("SmartChat:NgnSipService" , "Stack is started, stop the stack");

                new Thread(new Runnable() {
                    public void run() {
                        if (mSipStack.getState() == NgnSipStack.STACK_STATE.STARTED) {
                            KinLog.i("SmartChat:NgnSipService", "Calling Stack Stop");
                            mSipStack.stop();

                        }
                    }
                }).start();
                MySipCallback.stopRegRefreshAlarmTimer();
                MySipCallback.setAlarmTimerForRegRetry();
                isRegistering = false;
                isDeRegistering = false;
                if (null != mRegistrationLock && mRegistrationLock.isHeld()) {
                    KinLog.i("SmartChat:NgnSipService", "BENCHMARKING Wakelock mRegistrationLock Released wake lock");
                    mRegistrationLock.release();
                }
                return false;
            }

            /* Compose XCAP and RCS related Parameters and update in Preference. */
            mPreferences.setXcapEnabled(mConfigurationService.getBoolean("XCAP_ENABLED.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", false));
            mPreferences.setPresenceEnabled(mConfigurationService.getBoolean("RCS_USE_PRESENCE.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", false));
            mPreferences.setMWI(mConfigurationService.getBoolean("RCS_USE_MWI.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", false));

            // The RCS switches above are kept only in the preferences. A surviving REGISTER
            // session is reused with the new SigComp id; otherwise a new one is built with the
            // caller's feature capabilities.
            if(mRegSession == null) {
                mRegSession = new NgnRegistrationSession(mSipStack, fcs);
            }else {
                mRegSession.setSigCompId(mSipStack.getSigCompId());
            }
            if (mRegSession != null) {
                mRegSession.setFromUri(mPreferences.getIMPU());
            }

            // Session Timer
            if (!isAlarm) {
                // Invite session timers are set as UAC defaults only on non-alarm attempts, in
                // seconds as configured.
                int sessionTimer = mConfigurationService.getInt("QOS_SIP_CALLS_TIMEOUT.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", NgnConfigurationEntry.DEFAULT_QOS_SIP_CALLS_TIMEOUT);
                KinLog.d("SmartChat:NgnSipService", "SmartChat :: Session Timer value : " + sessionTimer);
                if (MediaSessionMgr.defaultsSetInviteSessionTimers(sessionTimer, "UAC")) {
                    KinLog.d("SmartChat:NgnSipService", "Session Timer is SET");
                } else {
                    KinLog.d("SmartChat:NgnSipService", "Session Timer is not set");
                }
            }

            // with the AoR hack enabled, wait for the configured timeout before registering
            mPreferences.setHackAoR(mConfigurationService.getBoolean("NATT_HACK_AOR.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", false));

            // With the AoR hack enabled, this thread waits up to the configured timeout
            // (milliseconds, per Object.wait) while isRegistering is set and the wake lock is
            // held. The wait ends early only if another thread calls notify on the same object; an
            // interrupt is logged and registration continues.
            if (mPreferences.isHackAoR()) {
                if (mCondHackAoR == null) {
                    mCondHackAoR = new ConditionVariable();
                }
                try {
                    synchronized (mCondHackAoR) {
                        mCondHackAoR.wait(mConfigurationService.getInt("NATT_HACK_AOR_TIMEOUT.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", NgnConfigurationEntry.DEFAULT_NATT_HACK_AOR_TIMEOUT));
                    }
                } catch (InterruptedException e1) {
                    KinLog.e("SmartChat:NgnSipService", "InterruptedException : " + e1.getMessage());
                }
                mCondHackAoR = null;
            }

            /* SET SRTP mode */
            KinLog.i("SmartChat:NgnSipService", "registerHandle :MediaSesionMgr-DefaultSetRTPMode");
            final INgnConfigurationService configurationService = NgnEngine.getInstance().getConfigurationService();
            // The SRTP mode is applied to the media defaults before REGISTER, so calls set up
            // after registration use it.
            org.doubango.tinyWRAP.MediaSessionMgr.defaultsSetSRtpMode(tmedia_srtp_mode_t.valueOf(configurationService.getString("SECURITY_SRTP_MODE.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", NgnConfigurationEntry.DEFAULT_SECURITY_SRTP_MODE)));
            KinLog.d("SmartChat:NgnSipService", "simReady : " + simReady);
            if (mRegSession != null) {
                // When REGISTER cannot be sent, unRegister stops the stack in the background. It
                // acts because isRegistering is still true at that moment; the flags are cleared
                // only afterwards.
                if (!mRegSession.register()) {
                    KinLog.e("SmartChat:NgnSipService" , "Failed to send REGISTER request");
                    unRegister();
                    isRegistering = false;
                    isDeRegistering = false;
                    if (null != mRegistrationLock && mRegistrationLock.isHeld()) {
                        KinLog.i("SmartChat:NgnSipService", "BENCHMARKING Wakelock mRegistrationLock Released wake lock");
                        mRegistrationLock.release();
                    }
                    return false;
                }
            }
            KinLog.i("SmartChat:NgnSipService" , "Exit registerHandle");
            return true;
        }
        else{
            return false;
        }
    }
	
	@Override
	public boolean deRegister() {
		
		// Refuses while either attempt is in progress. A cellular call does not stop
		// deregistration but is recorded; without one, an active AV session blocks it. The result
		// is true whenever deRegisterHandle was called, whatever it returned.
		KinLog.i("SmartChat:NgnSipService", "deRegister()");
		
		if(isRegistering)
		{
			KinLog.i("SmartChat:NgnSipService", "Registration inProgress, return from here");
			return false;
		}
		if(isDeRegistering)
		{
			KinLog.i("SmartChat:NgnSipService", "De-Registration inProgress, return from here");
			return false;
		}   
		// isCellularCallActive is set here so that the registration rules know a cellular call was
		// running when the deregistration started.
		if(NgnNetworkService.isCellularCallExists(NgnApplication.getContext()))
		{
			KinLog.i("SmartChat:NgnSipService", "Cellular call inProgress, send deregister. ");
			NgnNetworkService.isCellularCallActive = true;
		}
		else
		{
			if(AVChat.isActiveSession())
			{
			    KinLog.i("SmartChat:NgnSipService", "Wi-Fi call is Active. Do not trigger for De-Register");
                                NgnNetworkService.isWiFiOrHomelineCallActive = true;
			    return false;
			}
		}
		deRegisterHandle(NgnApplication.getContext());
		
		return true;
	}

	
	/**
	 * Mirrors registerHandle's stack preparation but sends un-REGISTER. Only isDeRegistering is
	 * set. The REGISTER dialog's terminated event clears it and marks the app deregistered; every
	 * failure exit clears it and releases the lock.
	 */
	private boolean deRegisterHandle(Context context){
		
		KinLog.i("SmartChat:NgnSipService", "deRegisterHandle");
		transportErrForRegDlg = false;
		if(context == null)
			context = NgnApplication.getContext();
		
		TelephonyManager mTelephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		// As in register, && binds tighter than ||, so a CDMA phone is SIM-ready whatever its SIM
		// state.
		if(mTelephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA || 
				(mTelephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_GSM && mTelephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY)){
			simReady = true;
		}

		// An inactive service returns before any flag or lock changes.
		if(!ServiceActivationUtil.isServiceActive(context)) {
			return false;
		}
		
		
		if (mSipStack != null && mSipStack.getState() == NgnSipStack.STACK_STATE.STOPPING) {
			KinLog.w("SmartChat:NgnSipService", "Stack is being stopped, will retry once the stack is stopped");
			if (!bStackCleanupAlarmRunning)
				MySipCallback.setStackStopTimer();
			return false;
		}
		
		
		// Set before the wake lock is taken, so a concurrent register call returns early while
		// un-REGISTER is prepared.
		isDeRegistering = true;
		if (mRegistrationLock!=null && !mRegistrationLock.isHeld()) {
			KinLog.i("SmartChat:NgnSipService", "BENCHMARKING Wakelock mRegistration Acquired wake lock for de-registration");
			mRegistrationLock.acquire();
		}
		
		
		// Create the stack if not already done, otherwise refresh its identity
		mPreferences.setRealm(mConfigurationService.getString("NETWORK_REALM.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", "realm.example"));
		mPreferences.setIMPI(mConfigurationService.getString("IDENTITY_IMPI.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", ""));
		mPreferences.setIMPU(mConfigurationService.getString("IDENTITY_IMPU.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", ""));
		KinLog.d("SmartChat:NgnSipService", String.format("realm : \'%s\', impu : \'%s\', impi : \'%s\'", mPreferences.getRealm(), mPreferences.getIMPU(), mPreferences.getIMPI()));
		// The default realm here is realm.example, which differs from register's default. A
		// missing stack is created with these identities; otherwise they are set on the existing
		// stack, and any refusal ends the attempt.
		if(mSipStack == null) {
			mSipStack = new NgnSipStack(this.mSipCallback, mPreferences.getRealm(),
					mPreferences.getIMPI(), mPreferences.getIMPU());
			mSipStack.setDebugCallback(this.mDebugCallback);
			
			INgnConfigurationService configService = NgnEngine.getInstance().getConfigurationService();
			int logLevel = configService.getInt("LOG_LEVEL_SETTINGS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", 
											NgnConfigurationEntry.DEFAULT_LOG_LEVEL_SETTINGS);
			KinLog.d("SmartChat:NgnSipService", "Starting log level: " + logLevel);
			// Log levels 0, 1 and 2 map to stack levels 2, 3 and 4; any other value makes no
			// setDebuglevel call.
			switch(logLevel){
				case 0 :
					mSipStack.setDebuglevel(2);
					break;
				case 1 :
					mSipStack.setDebuglevel(3);
					break;
				case 2 :
					mSipStack.setDebuglevel(4);
					break;
				default : break;
			}

			// Sets audio-video codecs
			SipStack.setCodecs_2(this.mConfigurationService.getInt("MEDIA_CODECS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", 
							NgnConfigurationEntry.DEFAULT_MEDIA_CODECS));
		}
		else { // Stack already initialized -> set the identity again
			if(!mSipStack.setRealm(mPreferences.getRealm())){
				KinLog.e("SmartChat:NgnSipService", "Failed to set realm");
				isDeRegistering = false;
				if (mRegistrationLock!=null && mRegistrationLock.isHeld()) {
					KinLog.i("SmartChat:NgnSipService", "BENCHMARKING Wakelock mRegistrationLock Released wake lock");
					mRegistrationLock.release();
				}
				return false;
			}
			if(!mSipStack.setIMPI(mPreferences.getIMPI())){
				KinLog.e("SmartChat:NgnSipService", "Failed to set IMPI");
				isDeRegistering = false;
				if (mRegistrationLock!=null && mRegistrationLock.isHeld()) {
					KinLog.i("SmartChat:NgnSipService", "Released wake lock");
					mRegistrationLock.release();
				}
				return false;
			}
			if(!mSipStack.setIMPU(mPreferences.getIMPU())){
				KinLog.e("SmartChat:NgnSipService", "Failed to set IMPU");
				isDeRegistering = false;
				if (mRegistrationLock!=null && mRegistrationLock.isHeld()) {
					KinLog.i("SmartChat:NgnSipService", "BENCHMARKING Wakelock mRegistrationLock Released wake lock");
					mRegistrationLock.release();
				}
				return false;
			}
		}
		
		
		mSipStack.setPassword(mConfigurationService.getStringSecure("IDENTITY_PASSWORD.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", ""));
		
		mSipStack.setAMF(mConfigurationService.getString("SECURITY_IMSAKA_AMF.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", "0x0000"));
		mSipStack.setOperatorId(mConfigurationService.getString("SECURITY_IMSAKA_OPID.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", "0x00000000000000000000000000000000"));
		

		// Check if the stack is valid
		if(!mSipStack.isValid()){
			KinLog.e("SmartChat:NgnSipService", "invalid stack");
			isDeRegistering = false;
			if (mRegistrationLock!=null && mRegistrationLock.isHeld()) {
				KinLog.i("SmartChat:NgnSipService", "BENCHMARKING Wakelock mRegistrationLock Released wake lock");
				mRegistrationLock.release();
			}
			return false;
		}
		
		
		// STUN Discovery code
		if(mConfigurationService.getBoolean("NATT_USE_STUN.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", false)){
			KinLog.i("SmartChat:NgnSipService", "STUN=yes");
			if(mConfigurationService.getBoolean("NATT_STUN_DISCO.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", false)){
				String realm = mPreferences.getRealm();
				String domain = realm.substring(realm.indexOf(':') +1);
				int port[] = new int[1];
				String server =  mSipStack.dnsSrv(String.format("_stun._udp.%s", domain), port);
				if(server == null){
					KinLog.w("SmartChat:NgnSipService", "STUN discovery has failed");
				}
				KinLog.d("SmartChat:NgnSipService", String.format("STUN1 - server : %s and port : %d", server, port[0]));
				mSipStack.setSTUNServer(server, port[0]);
			}
			else{
				String server = mConfigurationService.getString("NATT_STUN_SERVER.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", "numb.viagenie.ca");
				int port = mConfigurationService.getInt("NATT_STUN_PORT.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", NgnConfigurationEntry.DEFAULT_NATT_STUN_PORT);
				KinLog.d("SmartChat:NgnSipService", String.format("STUN2 - server : %s and port : %d", server, port));
				mSipStack.setSTUNServer(server, port);
			}
		}
		else{
			KinLog.i("SmartChat:NgnSipService", "STUN=no");
			mSipStack.setSTUNServer(null, 0);
		}
		

		// Proxy-CSCF, transport and routing settings
		mPreferences.setPcscfHost(mConfigurationService.getString("NETWORK_PCSCF_HOST.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", "pcscf.realm.example"));
		mPreferences.setPcscfPort(mConfigurationService.getInt("NETWORK_PCSCF_PORT.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", NgnConfigurationEntry.DEFAULT_NETWORK_PCSCF_PORT));
		mPreferences.setTransport(mConfigurationService.getString("NETWORK_TRANSPORT.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry",
																	"tcp"));
		mPreferences.setTlsPort(mConfigurationService.getInt("NETWORK_TLS_PORT.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", NgnConfigurationEntry.DEFAULT_NETWORK_TLS_PORT));
		mPreferences.setResponseRouting(mConfigurationService.getString("NETWORK_RESPONSE_ROUTING.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", "proxy"));
		mPreferences.setIPVersion(mConfigurationService.getString("NETWORK_IP_VERSION.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", "ipv4"));
		KinLog.d("SmartChat:NgnSipService", String.format("pcscf-host : \'%s\', pcscf-port : \'%d\', transport : \'%s\', response routing : %s, ipversion : \'%s\' , tlsport : %d",
				mPreferences.getPcscfHost(), mPreferences.getPcscfPort(), mPreferences.getTransport(), mPreferences.getResponseRouting(), mPreferences.getIPVersion(), mPreferences.getTlsPort()));
		// Only TCP (after mapping) and TLS choose a port here. UDP and any other transport pass 0
		// to setProxyCSCF, whereas registerHandle gives UDP the P-CSCF port.
		int mPcscfPort = 0;
		String mTransport = mPreferences.getTransport();
		
		//IPsec transports "TCPoIPSec" and "UDPoIPSec" are not recognized by
	    //the Doubango stack, so they are mapped to plain TCP and UDP
	    if(mTransport.equalsIgnoreCase("TCPoIPSec"))
	    		mTransport = "TCP";
	    else if(mTransport.equalsIgnoreCase("UDPoIPSec"))
	    		mTransport = "UDP";
	    else
	    {
		//The local IP is only taken from the network service for non-IPsec transports
	    boolean mIpv6 = NgnStringUtils.equals(mPreferences.getIPVersion(), "ipv6", true);
	    // Reached only for non-IPSec transports. For the IPSec variants the local address stays
	    // the tunnel address stored by the interface-up event.
	    mPreferences.setLocalIP(mNetworkService.getLocalIP(mIpv6));
	    }
	   

		// Without an IPSec suffix the transport string reaches setProxyCSCF unchanged, so the
		// letter case set in configuration is kept.
		if(mTransport.equalsIgnoreCase("TCP")) {
			mPcscfPort = mPreferences.getPcscfPort();
		}
		else if(mTransport.equalsIgnoreCase("TLS")) {
			mPcscfPort = mPreferences.getTlsPort();
		}

		if(!mSipStack.setProxyCSCF(mPreferences.getPcscfHost(),
				mPcscfPort,
				mTransport,
				mPreferences.getIPVersion())){
			KinLog.e("SmartChat:NgnSipService", "Failed to set Proxy-CSCF parameters");
			isDeRegistering = false;
			if (mRegistrationLock!=null && mRegistrationLock.isHeld()) {
				KinLog.i("SmartChat:NgnSipService", "BENCHMARKING Wakelock mRegistrationLock Released wake lock");
				mRegistrationLock.release();
			}
			return false;
		}
		boolean mIsProxyRouting = NgnStringUtils.equals(mPreferences.getResponseRouting(), "proxy", true);
		if(mIsProxyRouting)
		{
		    KinLog.i("SmartChat:NgnSipService", "It is Proxy Response-Routing");
		    mSipStack.setResRouting(1);
		}
		else
		{
		    KinLog.i("SmartChat:NgnSipService", "It is Via Response-Routing");
		    mSipStack.setResRouting(0);
		}

		mPreferences.getLocalIP();
		if(!mSipStack.setLocalIP(mPreferences.getLocalIP())){
			KinLog.e("SmartChat:NgnSipService", "Failed to set the local IP");
			isDeRegistering = false;
			if (mRegistrationLock!=null && mRegistrationLock.isHeld()) {
				KinLog.i("SmartChat:NgnSipService", "BENCHMARKING Wakelock mRegistrationLock Released wake lock");
				mRegistrationLock.release();
			}
			return false;
		}
		
		KinLog.d("SmartChat:NgnSipService", String.format("Local IP : \'%s\'", mPreferences.getLocalIP()));

		String mType = mConfigurationService.getString("NETWORK_PCSCF_DISCOVERY.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", "None");
        mSipStack.setDnsDiscovery(NgnStringUtils.equals(mType, "DNS NAPTR+SRV", true));
		
		mSipStack.setEarlyIMS(mConfigurationService.getBoolean("NETWORK_USE_EARLY_IMS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", false));

		// SigComp identifier
		if(mConfigurationService.getBoolean("NETWORK_USE_SIGCOMP.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", false)){
			String compId = String.format("urn:uuid:%s", UUID.randomUUID().toString());
			mSipStack.setSigCompId(compId);
		}else{
			mSipStack.setSigCompId(null);
		}

		
		String privKey = mConfigurationService.getString("SECURITY_TLS_PRIVKEY_FILE_PATH.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", NgnConfigurationEntry.DEFAULT_SECURITY_TLS_PRIVKEY_FILE_PATH);
		
		String pubKey = mConfigurationService.getString("SECURITY_TLS_PUBKEY_FILE_PATH.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", NgnConfigurationEntry.DEFAULT_SECURITY_TLS_PUBKEY_FILE_PATH);
		String caKey = mConfigurationService.getString("SECURITY_TLS_CA_FILE_NAME.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", "sbcca.crt");
		NgnStringUtils.copyFileFromassetsToData(context, caKey);
		caKey = context.getFilesDir().getPath()+"/"+caKey;
		
		boolean verify = mConfigurationService.getBoolean("SECURITY_TLS_VERIFY_CERTS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", true);
		KinLog.d("SmartChat:NgnSipService", String.format("TLS - pvk=\'%s\' pbk=\'%s\' ca=\'%s\' verify=%s", privKey, pubKey, caKey, verify));
		if(!mSipStack.setSSLCertificates(privKey, pubKey, caKey, verify)){
			KinLog.e("SmartChat:NgnSipService", "Failed to set TLS certificates");
			isDeRegistering = false;
			if (mRegistrationLock!=null && mRegistrationLock.isHeld()) {
				KinLog.i("SmartChat:NgnSipService", "BENCHMARKING Wakelock mRegistrationLock Released wake lock");
				mRegistrationLock.release();
			}
			return false;
		}
		
		
		KinLog.i("SmartChat:NgnSipService", "DeregisterHandle : Checking State : "+mSipStack.getState());
		// With the stack running, the existing REGISTER session (or a new one without feature
		// capabilities) sends un-REGISTER, after the same optional AoR wait as in registerHandle.
		if(mSipStack.getState() == NgnSipStack.STACK_STATE.STARTED){
			KinLog.i("SmartChat:NgnSipService", "DeregisterHandle : Stack is already started");
			
			boolean xcapToBeEnabled = this.mConfigurationService.getBoolean("XCAP_ENABLED.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", false);
			mPreferences.setXcapEnabled(xcapToBeEnabled);
			
			boolean presToBeEnabled = this.mConfigurationService.getBoolean("RCS_USE_PRESENCE.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", false);
			mPreferences.setPresenceEnabled(presToBeEnabled);
			
			boolean mwiToBeEnabled = this.mConfigurationService.getBoolean("RCS_USE_MWI.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", false);
			mPreferences.setMWI(mwiToBeEnabled);
			
			if(mRegSession == null){
				mRegSession = new NgnRegistrationSession(mSipStack, null);
			}
			else{
				mRegSession.setSigCompId(mSipStack.getSigCompId());
			}
			if(mRegSession != null){
				mRegSession.setFromUri(mPreferences.getIMPU());
			}
			
			
			mPreferences.setHackAoR(mConfigurationService.getBoolean("NATT_HACK_AOR.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", false));
			if(mPreferences.isHackAoR()){
				if(mCondHackAoR == null){
					mCondHackAoR = new ConditionVariable();
				}
				
				// Wait for the AoR hack to complete or time out
				try{
					synchronized (mCondHackAoR) {
						mCondHackAoR.wait(mConfigurationService.getInt("NATT_HACK_AOR_TIMEOUT.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", NgnConfigurationEntry.DEFAULT_NATT_HACK_AOR_TIMEOUT));
					}
				}catch(InterruptedException ie){
					KinLog.e("SmartChat:NgnSipService", "InterruptedException : "+ie.getMessage());
				}
				mCondHackAoR = null;
			}
			
			KinLog.d("SmartChat:NgnSipService", "simReady : " + simReady);

			// On failure the lock is released first. unRegister then stops the stack in the
			// background if still registered, and isDeRegistering is cleared last.
			if(mRegSession != null && !mRegSession.unregister()){
				KinLog.e("SmartChat:NgnSipService", "Failed to send UNREGISTER request");
				if (mRegistrationLock!=null && mRegistrationLock.isHeld()) {
					KinLog.i("SmartChat:NgnSipService", "BENCHMARKING Wakelock mRegistrationLock Released wake lock");
					mRegistrationLock.release();
				}
				unRegister();
				isDeRegistering = false;
				return false;
			}
		
		}
		else {
			// With the stack not running no un-REGISTER can be sent, so the stack is started
			// instead. Its started event calls register, so this path registers again rather than
			// deregistering. Both flags are cleared, the retry alarm is armed, and false is
			// returned.
			new Thread(new Runnable() {
				@Override
				public void run() {
					if(mSipStack.getState() == NgnSipStack.STACK_STATE.STARTING || mSipStack.getState() == NgnSipStack.STACK_STATE.STOPPING){
						return;
					}
					KinLog.i("SmartChat:NgnSipService", "Calling Stack Start");
					mSipStack.start();
				}
			}).start();
			MySipCallback.stopRegRefreshAlarmTimer();
			// Register retries if the registration does not happen in the first attempt
			MySipCallback.setAlarmTimerForRegRetry();
			isRegistering = false;
			isDeRegistering = false;
			if (mRegistrationLock!=null && mRegistrationLock.isHeld()) {
				KinLog.i("SmartChat:NgnSipService", "BENCHMARKING Wakelock mRegistrationLock Released wake lock");
				mRegistrationLock.release();
			}
			return false;
		}
		
		KinLog.i("SmartChat:NgnSipService", "Exit deRegisterHandle");
		
		return true;
	}
	
	
	@Override
	public boolean unRegister() {
		
		// Stops the whole stack on a background thread, but only while registered or while a
		// REGISTER is out. It returns true in every case. The stopped event then runs
		// resetParameters and may arm the retry alarm.
		if(isRegistered() || isRegistering) {
			  new Thread(new Runnable() {
				    @Override
					public void run() {
				    	mSipStack.stop();
					}
			  }).start();
		}
		
		return true;
	}

	@Override
	public boolean ipsecCloseTunnel() {
		// The tunnel close and the DPD-timer stop run off the caller's thread. The stack-stopped
		// handler calls this when the tunnel is still up.
		KinLog.i("SmartChat:NgnSipService", "ipsecCloseTunnel");
		
		new Thread(new Runnable() {
	    	@Override
			public void run() {
				mSipStack.ipsecCloseTunnel();
				MySipCallback.stopIpsecDPDTimer();
			}
	    }).start();
		
		return true;
	}
	
	@Override
	public boolean PresencePublish() {
		return false;
	}

	@Override
	public boolean PresencePublish(NgnPresenceStatus status) {
		return false;
	}
	
	/**
	 * Setting the package makes delivery explicit to this app's own receivers, so the event
	 * intents built below are not seen by other apps.
	 */
	private static void sendAppBroadcast(Intent intent) {
		intent.setPackage(NgnApplication.getContext().getPackageName());
		NgnApplication.getContext().sendBroadcast(intent);
	}
	
	
	/**
	 * Sends each registration event twice: once under the registration action and once as the
	 * Wi-Fi calling state change, with the same embedded args. 'Active' analytics are logged per
	 * enabled calling feature only while isAppRegistered is true, and the connected handler sets
	 * that flag before broadcasting.
	 */
	private void broadcastRegistrationEvent(NgnRegistrationEventArgs args){
		Intent intent = new Intent("SmartChat:NgnRegistrationEventArgs.ACTION_REGISTRATION_CHANGED");
		intent.putExtra(NgnRegistrationEventArgs.EXTRA_EMBEDDED, args);
		sendAppBroadcast(intent);
		
		Intent wificallingStatusIntent = new Intent("com.selnevan.ello.INTENT_WIFI_CALLING_STATE_CHANGED");
		// The status extra is the literal true for every event type, so receivers must read the
		// embedded args for the actual registration result.
		wificallingStatusIntent.putExtra("wifi_calling_status", true);
		wificallingStatusIntent.putExtra(NgnRegistrationEventArgs.EXTRA_EMBEDDED, args);
		
		/**
		 * Log an 'active' event for each enabled calling feature while the app is registered
		 */
		if(FeaturesUtil.isElloCallingFeatureEnabled(NgnApplication.getContext())
				&& isAppRegistered) {
			AnalyticsLogger.logElloActive();
		}
		if(FeaturesUtil.isWiFiCallingFeatureEnabled(NgnApplication.getContext())
				&& isAppRegistered) {
			AnalyticsLogger.logWifiActive();
		}
		if(FeaturesUtil.isHomeLineCallingFeatureEnabled(NgnApplication.getContext())
				&& isAppRegistered) {
			AnalyticsLogger.logHomeActive();
		}
		
		sendAppBroadcast(wificallingStatusIntent);
		KinLog.d("SmartChat:NgnSipService","INTENT_WIFI_CALLING_STATE_CHANGED sent");
	}
	
	/**
	 * Every broadcastInviteEvent overload uses the same action and differs only in extras. This
	 * one adds the SIP code, the remote URI and the call category under callCategory.
	 */
	private void broadcastInviteEvent(NgnInviteEventArgs args,short sipCode, String remoteUri, int callCategory){
		KinLog.d("SmartChat:NgnSipService","broadcastInviteEvent NgnInviteEventArgs msg : "+args + " sipCode: "+sipCode + " remoteUri: "+ remoteUri + " callCategory"+ callCategory);
		Intent intent = new Intent(NgnInviteEventArgs.ACTION_INVITE_EVENT);
		intent.putExtra(NgnInviteEventArgs.EXTRA_EMBEDDED, args);
		intent.putExtra("sipCode", sipCode);
		intent.putExtra("remoteUri", remoteUri);
		intent.putExtra("callCategory", callCategory);
		sendAppBroadcast(intent);
	}
	
	/**
	 * This function sends a broadcast message to display the USSD response message.
	 *
	 * @param responseXml String containing the response XML.
	 * @param responseType Response type for whether the response is to be displayed
	 * @param ussdCode ussd code to display
	 */	
	private void broadcastUssdResponse(String responseXml, NgnIntentUtils.UssdResponseType responseType, short ussdCode){
		// The response type tells receivers whether the XML is a final Success, a Failure with
		// null XML, or an Intermediate response from an in-dialog INFO, which carries code 0.
		KinLog.d("SmartChat:NgnSipService","broadcastUssdResponse");
		Intent intent = new Intent("com.selnevan.ello.USSD_RESPONSE");
		intent.putExtra("responseXML", responseXml);
		intent.putExtra("responseType", responseType);
		intent.putExtra("com.selnevan.ello.ussd_code", ussdCode);
		sendAppBroadcast(intent);
	}
	
	/**
	 * Used for terminated AV calls: callPath carries whether the call was mobile-terminated, and
	 * callTime the session duration.
	 */
	private void broadcastInviteEvent(NgnInviteEventArgs args,short sipCode, String remoteUri, int callCategory, boolean callPath, long callTime){
		KinLog.d("SmartChat:NgnSipService","broadcastInviteEvent NgnInviteEventArgs msg : "+args + " sipCode: "+sipCode + " remoteUri: "+ remoteUri + " callCategory"+ callCategory);
		Intent intent = new Intent(NgnInviteEventArgs.ACTION_INVITE_EVENT);
		intent.putExtra(NgnInviteEventArgs.EXTRA_EMBEDDED, args);
		intent.putExtra("sipCode", sipCode);
		intent.putExtra("remoteUri", remoteUri);
		intent.putExtra("callCategory", callCategory);
		intent.putExtra("callPath", callPath);
		intent.putExtra("callTime", callTime);
		sendAppBroadcast(intent);
	}
	
	private void broadcastInviteEvent(NgnInviteEventArgs args,short sipCode, String remoteUri){
		KinLog.d("SmartChat:NgnSipService","broadcastInviteEvent NgnInviteEventArgs msg : "+args + " sipCode: "+sipCode + " remoteUri: "+ remoteUri);
		Intent intent = new Intent(NgnInviteEventArgs.ACTION_INVITE_EVENT);
		intent.putExtra(NgnInviteEventArgs.EXTRA_EMBEDDED, args);
		intent.putExtra("sipCode", sipCode);
		intent.putExtra("remoteUri", remoteUri);
		sendAppBroadcast(intent);
	}

	
	/**
	 * Carries only the args and the code; used for terminating and SIP-response events.
	 */
	private void broadcastInviteEvent(NgnInviteEventArgs args,short sipCode){
		KinLog.d("SmartChat:NgnSipService","broadcastInviteEvent sipCode ");
		Intent intent = new Intent(NgnInviteEventArgs.ACTION_INVITE_EVENT);
		intent.putExtra(NgnInviteEventArgs.EXTRA_EMBEDDED, args);
		intent.putExtra("sipCode", sipCode);
		sendAppBroadcast(intent);
	}
	
	/**
	 * Sends sipCode 0, so receivers cannot tell this apart from a real code only through the
	 * extra.
	 */
	private void broadcastInviteEvent(NgnInviteEventArgs args){
		KinLog.d("SmartChat:NgnSipService","broadcastInviteEvent  ");
		Intent intent = new Intent(NgnInviteEventArgs.ACTION_INVITE_EVENT);
		intent.putExtra(NgnInviteEventArgs.EXTRA_EMBEDDED, args);
		intent.putExtra("sipCode", 0);
		sendAppBroadcast(intent);
	}

	/**
	 * Stores the category under call_category, not the callCategory key used by the other
	 * overloads, and sends sipCode 0. The incoming-call and call-waiting paths use it.
	 */
	private void broadcastInviteEvent(NgnInviteEventArgs args, int CallCategory){
		KinLog.d("SmartChat:NgnSipService","broadcastInviteEvent  : callCategory" + CallCategory);
		
		Intent intent = new Intent(NgnInviteEventArgs.ACTION_INVITE_EVENT);
		intent.putExtra(NgnInviteEventArgs.EXTRA_EMBEDDED, args);
		intent.putExtra("call_category", CallCategory);
		intent.putExtra("sipCode", 0);
		sendAppBroadcast(intent);
	}
	
	/* Below are the methods for handling 
	 * RCS CHAT features.
	 */
	/**
	 * This function parses the notification message received and updates the chat database.
	 *
	 * @param msg String containing the notification message .
	 */	
	private void updateIMDNotification(String msg) {
		KinLog.d("SmartChat:NgnSipService","updateIMDNotification msg : "+msg);

		// Every received MESSAGE body passes through here first. Only notification types 3 and 4
		// change the database; any other type is logged and ignored.
		int msgtype = NgnMsrpUtil.getMessageType(String.valueOf(msg));

		if((msgtype == 4) ||(msgtype == 3) ){

			KinLog.d("SmartChat:NgnSipService","updateIMDNotification: Received msg type : "+ msgtype );

			    String messageId = NgnMsrpUtil.getNotimessageid(msg);

			KinLog.d("SmartChat:NgnSipService","Final messageId : "+ messageId);

			String remoteParty =  NgnMsrpUtil.getFromUri(String.valueOf(msg));

			KinLog.i("SmartChat:NgnSipService","fromUri : "+ remoteParty);
			// Type 3 also records delivery for the sending group member. Both types then update
			// the message in the regular and the long-message chat tables and reset its retry
			// count to the default.
			if(msgtype == 3) {
				// Delivered: update group chat delivery status and the message status

				INgnDatabaseService db = NgnEngine.getInstance().getDatabaseService();
				db.updateGroupMessageDeliveryStatus(messageId,remoteParty);

				db.updateChatMessageStatus(messageId, 4, NgnMsrpSession.DEFAULT_MSG_RETRY_CNT);
				db.updateLongChatMessageStatus(messageId, 4,NgnMsrpSession.DEFAULT_MSG_RETRY_CNT);

			} else if(msgtype == 4) {
				// Displayed: update the message status

				INgnDatabaseService db = NgnEngine.getInstance().getDatabaseService();
				db.updateChatMessageStatus(messageId, 5, NgnMsrpSession.DEFAULT_MSG_RETRY_CNT);
				db.updateLongChatMessageStatus(messageId, 5,NgnMsrpSession.DEFAULT_MSG_RETRY_CNT);
			}
		} else {// Not for Delivered/Displayed
			KinLog.d("SmartChat:NgnSipService","updateIMDNotification: Not for delivered msg : "+ msgtype );
		}
	}
	
	private void displayFirstMsrpMessage(String uri, NgnMsrpSession mySession,int group_id, String msg){
		KinLog.i("SmartChat:NgnSipService","displayFirstMsrpMessage : toUri : "+uri + " groupId: "+group_id);
		if(msg == null) {
			KinLog.i("SmartChat:NgnSipService","Message is null hence return from method");
			return;
		}
		// Stores the chat text carried by the INVITE that opened an MSRP session. The body must
		// contain the exact text/plain UTF-8 content-type line and be message type 1, otherwise it
		// is only logged. A missing Content-Length is logged too but does not stop processing.
		int mesg_type = NgnMsrpUtil.getMessageType(msg);

		int ContentLength =  msg.lastIndexOf("Content-Length" );
		if(ContentLength < 0) {
			KinLog.e("SmartChat:NgnSipService","ContentLength < 0, return from here");
		}

		int contenttype = msg.lastIndexOf("Content-Type: text/plain; charset=utf-8"); 
		if( contenttype < 0) {
			KinLog.e("SmartChat:NgnSipService","Not getting text as first MSRP packet");
		} else if(mesg_type != 1) {
			KinLog.e("SmartChat:NgnSipService","displayFirstMsrpMessage: Not normal msg : "+   mesg_type);
		} else {
			KinLog.i("SmartChat:NgnSipService","DisplayFirstMsrpMessage");
			String id = NgnMsrpUtil.getIMDNmessageid(msg);

			KinLog.d("SmartChat:NgnSipService"," DisplayFirstMsrpMessage id : "+id ) ;


			/* Now save the message into the local database*/
			NgnEventChat chat = new NgnEventChat();
			chat.messageId = id;
			chat.chatText  = NgnMsrpUtil.getNormalMessage(new String(msg));

			if(chat.chatText == null){
				KinLog.d("SmartChat:NgnSipService"," DisplayFirstMsrpMessage Data is null, so returning" ) ;
				return;
			}

			// In a group the sender is the body's From URI. In a one-to-one chat the number comes
			// from the uri argument.
			if(group_id > 0){
				uri =  NgnMsrpUtil.getFromUri(msg );
				chat.number = uri;	
			} else {
				chat.number = NgnMsrpUtil.getNumberFromUri(uri);
			}


			KinLog.d("SmartChat:NgnSipService"," DisplayFirstMsrpMessage num : "+chat.number) ;

			chat.chatType = 2;
			chat.status = 6;
			chat.timestamp = NgnMsrpUtil.getCurrentTimeMillis();
			chat.groupId = group_id;
			chat.deliveryRequired =NgnMsrpUtil.isDeliveryRequired(new String(msg))?1:0;
			chat.displayedRequired = NgnMsrpUtil.isDisplayedRequired(new String(msg))?1:0;
			chat.retryCnt= NgnMsrpSession.DEFAULT_MSG_RETRY_CNT;
			

			KinLog.d("SmartChat:NgnSipService","eventChat.chatText : "+chat.chatText);

			// A message already stored with the same id and number is dropped before insertion, so
			// a repeated INVITE does not duplicate the chat entry.
			if(ProviderUtil.messageIdExistsInChatTable(NgnApplication.getContext(), id,chat.number)) {
				KinLog.i("SmartChat:NgnSipService", " DisplayFirstMsrpMessage message already exist");
				return;
			} else {
				Engine.getInstance().getDatabaseService().insertChatToDB(chat);
			}



			KinLog.i("SmartChat:NgnSipService"," DisplayFirstMsrpMessage: sending broadcast")  ;

			sendAppBroadcast(new Intent("com.selnevan.ello.ACTION_MESSAGING_EVENT_UPDATE"));
			// Delivery notifications go only to one-to-one chats that ask for them. While messages
			// to this party are still pending, the notification is queued in the pending cache
			// instead of being sent at once.
			if(group_id <= 0) {
				if(chat.deliveryRequired == 1) {
					String dateTime = NgnMsrpUtil.getDateTimeForMSRPMessage(chat.timestamp);
					String DM = NgnMsrpUtil.getNotificationMessage(id, true ,dateTime,uri,false);

					KinLog.d("SmartChat:NgnSipService","DisplayFirstCM DM : "+DM ) ;
					if(NgnPendingSipUtils.checkForPendingMessages(uri)) {
						KinLog.d("SmartChat:NgnSipService", "NgnPendingSipUtils.checkForPendingMessages : true");
						NgnPendingSipUtils.addEntryToCache(id, uri, NgnPendingSipUtils.DELIVERED_MESSAGE_TOBE_SENT, NgnPendingSipUtils.DISPLAYED_NEED_NOT_SEND, NgnPendingSipUtils.SIP_MSG_TOBE_SENT, 0, true,false,false,false);
					} else {
						// send delivered notification message
						NgnPendingSipUtils.sendSipMessage(uri, 0, NgnPendingSipUtils.DELIVERED_MESSAGE_TOBE_SENT,NgnPendingSipUtils.DISPLAYED_NEED_NOT_SEND, id, true,false,false,false);	
					}
				}
			}
		}
	}
	
	/**
	 * This function is called when 404 error response is recieved for an
	 * INVITE sent to a group chat session.
	 * It resets the group's conference id to the configured conference factory.
	 *
	 */
	private static void handle404ResponseForInvite(int groupId){
		// A negative group id is only logged; the group's conference id is still overwritten with
		// the configured conference factory URI.
		if(groupId < 0){
			KinLog.e("SmartChat:NgnSipService","404 is recieved for an invalid session");			
		}
		String config_fact = NgnEngine.getInstance().getConfigurationService().getString("RCS_CONF_FACT.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", "sip:Conference-Factory@conference.example");
		ProviderUtil.updateGroupInfo(NgnApplication.getContext(),groupId, config_fact,null,null);
	}
	
	/**
	 * This function is called when an error is send by remote.
	 *
	 */
	private static void handleInviteError(String Uri,NgnMsrpSession session){
		KinLog.d("SmartChat:NgnSipService","handleInviteError , toUri: "+Uri);
		// Undoes the first-message bookkeeping of a failed one-to-one chat INVITE. The first
		// message id recorded for the remote number is removed from the session's sending list and
		// from sFirstMessageId, then set to status 1 in the provider. Nothing happens when no
		// first message is recorded for that number.
		String toUri = null;
		toUri = NgnMsrpUtil.getNumberFromUri(Uri);

		String messageId = NgnMsrpSession.sFirstMessageId.get(toUri);
		if( messageId != null) {

			if(session.sendingMessagesList != null ) {
				KinLog.d("SmartChat:NgnSipService","Recieved errror response , sending message list is not null");
				synchronized (session.sendingMessagesList ){
					session.sendingMessagesList.remove( messageId);
				}
			}
			NgnMsrpSession.sFirstMessageId.remove( toUri);
			KinLog.i("SmartChat:NgnSipService","received other than 200: Updating the messageId "+  messageId);
			ProviderUtil.updateChatMessageStatus(NgnApplication.getContext(), messageId, 1,NgnMsrpSession.DEFAULT_MSG_RETRY_CNT);
		}

	}
	
	static void clearCallOnConferenceFail(long sessionId) {
		
		KinLog.i("SmartChat:NgnSipService","clearCallOnConferenceFail: "+ sessionId );
		// Nothing is hung up unless sessionId names a live AV session. When it does, every AV
		// session, not only that one, is checked, and each whose remote URI matches the stored
		// focus URI or the configured factory URI (reduced to its number and rebuilt as a SIP URI)
		// is hung up.
		boolean is_conference = false;
		String ConferenceUri = null;
		
		String conf_fact_uri = NgnEngine.getInstance().getConfigurationService().getString("WIFI_CALLING_CONFERENCE_FACT_URI.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", NgnConfigurationEntry.DEFAULT_WIFI_CALLING_CONFERENCE_FACT_URI); 
		if(conf_fact_uri != null) {
			ConferenceUri = NgnUriUtils.makeValidSipUri(NgnMsrpUtil.getNumberFromUri(conf_fact_uri));
		}
		
		NgnAVSession avSession = NgnAVSession.getSession(sessionId);
		if(avSession != null) {
			Collection<NgnAVSession> mysessions = NgnAVSession.getSessions().values();
			Iterator<NgnAVSession> myiterator =  mysessions.iterator(); 
			
			while(myiterator.hasNext()){
				avSession = myiterator.next();
				KinLog.d("SmartChat:NgnSipService","remote URI for the session: "+ avSession.getRemotePartyUri());
				if((avSession.getRemotePartyUri().equalsIgnoreCase(Conference_URI) ||
					(avSession.getRemotePartyUri().equalsIgnoreCase(ConferenceUri)))){
					is_conference = true;
					KinLog.d("SmartChat:NgnSipService", "Conference call");
					avSession.hangUpCall();
				}
			}
		} else {
			KinLog.d("SmartChat:NgnSipService", "Call is not for conference call");
		}
		
		// The TOAST_CONFERNECE_FAILED toast is shown only if at least one conference session was hung up.
		if(is_conference) {
			KinLog.d("SmartChat:NgnSipService", "display toast");
			RegistrationRulesUtil.showToastForRegFeat(RegistrationRulesUtil.TOAST_CONFERNECE_FAILED, NgnApplication.getContext());
		}
	}
	
	/**
	 * This function stores the conference id for a group chat in the database.
	 * @param groupId id of the group
	 * @param conferenceId conference id to store
	 *
	 */
	private static void updateConferenceIdForGroupChat(int groupId, String conferenceId) {
		
		if (groupId < 0) {
			KinLog.e("SmartChat:NgnSipService", "updateConferenceIdForGroupChat called for an invalid session");
		} else {
			KinLog.i("SmartChat:NgnSipService", "updateConferenceIdForGroupChat for a Group session");
			KinLog.i("SmartChat:NgnSipService", "updateConferenceIdForGroupChat groupId= " + groupId);
			
			ProviderUtil.updateGroupInfo(NgnApplication.getContext(), groupId, conferenceId, null, null);
		}
	}
	// Broadcast a messaging event message to the application
		private void broadcastMessagingEvent(NgnMessagingEventArgs args, String from, String date){
			// The sender and date go as separate extras beside the embedded args; the date is the
			// moment of the broadcast, not a header value.
			Intent intent = new Intent("SmartChat:NgnMessagingEventArgs.ACTION_MESSAGING_EVENT");
			intent.putExtra("SmartChat:NgnMessagingEventArgsfrom",from);
			intent.putExtra("SmartChat:NgnMessagingEventArgsdate",date);
			intent.putExtra(NgnMessagingEventArgs.EXTRA_EMBEDDED, args);
			sendAppBroadcast(intent);
		}
		
		private void broadcastPublicationEvent(NgnPublicationEventArgs args){
			Intent intent = new Intent("SmartChat:NgnPublicationEventArgs.ACTION_PUBLICATION_EVENT");
			intent.putExtra(NgnPublicationEventArgs.EXTRA_EMBEDDED, args);
			sendAppBroadcast(intent);
		}

		private void broadcastSubscriptionEvent(NgnSubscriptionEventArgs args){
			Intent intent = new Intent("SmartChat:NgnSubscriptionEventArgs.ACTION_SUBSCRIBTION_EVENT");
			intent.putExtra(NgnSubscriptionEventArgs.EXTRA_EMBEDDED, args);
			sendAppBroadcast(intent);
		}

		/**
		 * This function finds the caller ID from the message passed.
		 * ReferredBy or P-Asserted-Identity or From has primary info about callerid
		 * @param sipMessage :message from which callar id is to be foun out 
		 * @return String containing the caller id obtained from sip-message.
		 */
		public static String getCallerId(SipMessage sipMessage , boolean IsGroupChatMessage, boolean IsVoiceCall) {
			String myCallerId = null;
			// Header order is referred-by, then P-Asserted-Identity, then the compact From header
			// f. A referred-by value loses its first and last characters and any parameters, so
			// <sip:+15550100@host;user=phone> becomes sip:+15550100@host.
			if(sipMessage != null){
				// fetch callerid from referred-by header
				myCallerId = sipMessage.getSipHeaderValue("referred-by");
				KinLog.i("SmartChat:NgnSipService"," referred-by " + myCallerId);
				if(myCallerId != null) {
					// remove the <> symbols from the string.
					myCallerId= myCallerId.substring(1,myCallerId.length() - 1);
					KinLog.i("SmartChat:NgnSipService"," referred-by after <> " + myCallerId);
					if(myCallerId.contains(";")){
						myCallerId = myCallerId.substring(0,myCallerId.indexOf(";"));
					}
					KinLog.i("SmartChat:NgnSipService"," referred-by after ; " + myCallerId);
				} else { 
					myCallerId = sipMessage.getSipHeaderValue("P-Asserted-Identity");
					
					KinLog.i("SmartChat:NgnSipService"," P-Asserted-Identity " + myCallerId);
					// Voice calls keep P-Asserted-Identity as received, even when null. Group
					// chats drop a value containing rcse-standfw and return null; one-to-one chats
					// replace a missing or rcse-standfw value with From.
					if(!IsVoiceCall) {
						if (IsGroupChatMessage) {
							// for group chat, a forwarded P-Asserted-Identity gives no caller id
							if(myCallerId != null && myCallerId.contains("rcse-standfw")){
								myCallerId = null;
							}
						} else { // for 1-1 chat
							if(myCallerId == null){
								myCallerId = sipMessage.getSipHeaderValue("f");
								KinLog.i("SmartChat:NgnSipService"," From " + myCallerId);
							} else if(myCallerId != null && myCallerId.contains("rcse-standfw")){ //p-asserted is rcse-standfw,
								myCallerId = sipMessage.getSipHeaderValue("f");
								KinLog.i("SmartChat:NgnSipService"," From " + myCallerId);
							}
						}
					}
				}	
			}
			return myCallerId;	
		}

		private static int getSessionType(InviteEvent e){
			// This function determines the session type and returns it as a session type code
			SipMessage message = e.getSipMessage();
			
			String Accept_Contact = message.getSipHeaderValue("Accept-Contact");
			KinLog.d("SmartChat:NgnSipService","getSessionType : Accept-Contact : "+Accept_Contact);
			
			String ContentType = message.getSipHeaderValue("c");
			
			tsip_request_type_t request_type = message.getRequestType();
			
			twrap_media_type_t type = e.getMediaType();
			
			// The codes match SessionType: 1 WIFI_CALL, 2 ELLO_CALL, 3 CHAT, 5 SMS_IP, 6 NONE; 4
			// is never produced here. For INVITE, Accept-Contact decides when present and is
			// tested in the order MMTel, IP call, OMA IM; without it the SDP media type decides.
			// For MESSAGE, the 3GPP SMS tag or content type gives 5, and OMA IM or message/cpim
			// gives 3.
			int ret = 6; // unknown session
			
			// For reliable , we mainly rely on Accept_Contact header, if its not there we will use SDP info to determine the session type	
			if(request_type == tsip_request_type_t.tsip_INVITE){
				
				if(Accept_Contact == null) {
					if( type == twrap_media_type_t.twrap_media_audio){
						ret = 1;  // for audio session we may get features info / media type as audio
					} else if( type == twrap_media_type_t.twrap_media_msrp) {
						ret = 3; // may be 1-1 chat invite or Group chat invite.
					} 
				} else if(Accept_Contact.contains("urn%3Aurn-7%3A3gpp-service.ims.icsi.mmtel"))
					ret = 1; 
				else if(Accept_Contact.contains("+g.gsma.rcs.ipcall"))
					ret = 2;
				else if( Accept_Contact.contains("+g.oma.sip-im"))
					ret = 3;
			} else if(request_type == tsip_request_type_t.tsip_MESSAGE){					
				
				if(Accept_Contact == null) {
					/**
					 * 	For chat, if the content-type is not specified,any UE shall
					*	support the Accept-Contact header field with the g.oma.sip-im feature tag
					*/
					if(ContentType != null){
						if(ContentType.equalsIgnoreCase("application/vnd.3gpp.sms"))
							ret = 5; 
						else if(ContentType.equalsIgnoreCase("message/cpim"))
							ret = 3; // for a standalone msrp message
					}
					
				} else if(Accept_Contact.contains("+g.3gpp.smsip"))
					ret = 5;  // standalone SMS.
				else if( Accept_Contact.contains("+g.oma.sip-im"))
					ret = 3; // for a standalone msrp message

			}
			return ret;
		}

	public static NgnNotificationMessageInfo parseNotifyXML(String notify)
	
	{
		int index = 0, indexEnd = 0;
		String temp = null;
		String temp1 = null;
		String temp2 = null;
		String selfNum = null;
		String selfUrl = null;
		NgnNotificationMessageInfo notifyInfo = new NgnNotificationMessageInfo();
		KinLog.i("SmartChat:NgnSipService","parseNotifyXML");
		
		selfUrl = Engine.getInstance().getConfigurationService().getString("IDENTITY_IMPU.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", "");
		selfNum = NgnMsrpUtil.getNumberFromUri(selfUrl);
		
		// Works on the text between the first 'registration' and the first '/registration', so the
		// opening tag must come before the closing one: a body lacking either yields null. That
		// text must contain the user's own number from IMPU, or the result is null.
		index = notify.indexOf("registration");
		indexEnd = notify.indexOf("/registration");
		

		if (index >= indexEnd)
		{
			KinLog.i("SmartChat:NgnSipService", "parsing complete ");
			notifyInfo = null;
			return  notifyInfo;
		}
		
		if(index > 0 && indexEnd > 0)
		{
			temp = notify.substring(index, indexEnd);
			if(!temp.contains(selfNum))
			{
				return notifyInfo= null;
			}
			
			// Each value is read by skipping the attribute name and its opening quote and stopping
			// at the next quote, so state="active" gives active. The first state= belongs to the
			// registration element; the contact's state, event and expires are then read from the
			// text after 'contact id='.
			index = temp.indexOf("state=");
			if(index > 0)
			{
				temp1 = "state=";
				temp2 = temp.substring(Math.min(index + temp1.length() + 1, temp.length()));
				indexEnd = temp2.indexOf("\"");
				if(indexEnd < 0)
				{
					KinLog.i("SmartChat:NgnSipService", "registration state is not present");
					notifyInfo = null;
					return notifyInfo;
				}
				notifyInfo.regState = temp2.substring(0, indexEnd);
				
				if(notifyInfo.regState.trim().equalsIgnoreCase("terminated"))
				{
					KinLog.d("SmartChat:NgnSipService", "Registration state received as terminated");
				}

				index = temp.indexOf("contact id=");
				if(index > 0 )
				{
					temp1 = "contact id=";
					temp = temp.substring(index + temp1.length());
					KinLog.i("SmartChat:NgnSipService", "first temp string is : " + temp);
				
					if(temp == null)
					{
						notifyInfo = null;
						return notifyInfo;
					}
					
					// each attribute is searched in the whole contact element
					index = temp.indexOf("state=");
					if(index > 0)
					{
					
						temp1 = "state=";
						temp2 = temp.substring(Math.min(index + temp1.length() + 1, temp.length()));
						KinLog.d("SmartChat:NgnSipService", "String after state: " + temp2);
						indexEnd = temp2.indexOf("\"");
						notifyInfo.contactState = indexEnd >= 0 ? temp2.substring(0, indexEnd) : null;
						KinLog.d("SmartChat:NgnSipService", "State Value: " + notifyInfo.contactState);
					}
					else
					{
						notifyInfo.contactState = null;
					}
					index = temp.indexOf("event=");
					if(index > 0)
					{
					
						temp1 = "event=";
						temp2 = temp.substring(Math.min(index + temp1.length() + 1, temp.length()));
						KinLog.d("SmartChat:NgnSipService", "String after event: " + temp2);
						indexEnd = temp2.indexOf("\"");
						notifyInfo.event = indexEnd >= 0 ? temp2.substring(0, indexEnd) : null;
						KinLog.d("SmartChat:NgnSipService", "Event Value: " + notifyInfo.event);
						// expires is read only for an active contact whose event is shortened. Any
						// other combination, a missing value or a non-numeric value gives
						// expiryTime 0, and OnSubscriptionEvent then starts no expiry timer.
						if(("active".equalsIgnoreCase(notifyInfo.contactState)) && ("shortened".equalsIgnoreCase(notifyInfo.event)))
						{
							index = temp.indexOf("expires=");
							if(index > 0)
							{
								temp1 = "expires=";
								temp2 = temp.substring(Math.min(index + temp1.length() + 1, temp.length()));
								KinLog.d("SmartChat:NgnSipService", "String after expire: " + temp2);
								indexEnd = temp2.indexOf("\"");
								temp1 = indexEnd >= 0 ? temp2.substring(0, indexEnd) : "";
								KinLog.d("SmartChat:NgnSipService", "expire Value: " + temp1);
								try
								{
									notifyInfo.expiryTime = Integer.parseInt(temp1.trim());
								}
								catch (NumberFormatException e)
								{
									notifyInfo.expiryTime = 0;
								}
							
							}
							else
							{
								notifyInfo.expiryTime = 0;
							}
						}
						else
						{
							notifyInfo.expiryTime = 0;
						}
					}
					else
					{
						notifyInfo.event = null;
						notifyInfo.expiryTime = 0;
					}
				}
				else
				{
						KinLog.i("SmartChat:NgnSipService", "contact id is not present ");
						notifyInfo = null;
						return notifyInfo;
			
				}
			}
			else
			{
				KinLog.i("SmartChat:NgnSipService", "registration state is not present");
				notifyInfo = null;
				return notifyInfo;
			}
		}
		else
		{
			KinLog.i("SmartChat:NgnSipService", "notify does not contain self num");
			notifyInfo = null;
			return notifyInfo;
		}
		return notifyInfo;
	}
	
	
	public static NgnCamelSetUpInfo parseCamelSetUpXML(String notify)
	
	{
		int index = 0, indexEnd = 0;
		String temp = null;
		NgnCamelSetUpInfo notifyInfo = new NgnCamelSetUpInfo();
		String duration = null;
		KinLog.d("SmartChat:NgnSipService","parseCamelSetUpXML");
		
		// The duration keeps the text after 'tone duration=' up to and including the first s. For
		// tone duration="500ms" that is "500ms: it contains m, so isMS is set, and the Scanner,
		// skipping non-digits, reads 500. For "2s, isMS is false and the duration is 2. Without a
		// duration, the partly filled result is returned.
		index = notify.indexOf("tone duration=");
		if(index > 0)
		{
			temp = notify.substring(index+"tone duration=".length());
			KinLog.d("SmartChat:NgnSipService", "Sip info first substring: " + temp);
			indexEnd = temp.indexOf("s");
			if(indexEnd > 0)
			{
				duration = temp.substring(0,indexEnd +1);
				KinLog.d("SmartChat:NgnSipService", "Sip info duration: " + duration);
			}
			// The frequency runs up to the next space. The attenuation lies between atten= and the
			// next />, searched in what remains after the frequency when one was found.
			index = temp.indexOf("tone1 freq=");
			if(index > 0)
			{
				temp = temp.substring(index+"tone1 freq=".length());
				indexEnd = temp.indexOf(" ");
				if(indexEnd >= 0)
				{
					notifyInfo.frequency = temp.substring(0,indexEnd);
					KinLog.d("SmartChat:NgnSipService", "Sip info frequency: " + notifyInfo.frequency);
				}
			}

			index = temp.indexOf("atten=");
			indexEnd = temp.indexOf("/>");
			if(index > 0 && indexEnd > 0 && index + "atten=".length() <= indexEnd)
			{
				
				notifyInfo.attenuation = temp.substring(index+"atten=".length(),indexEnd);
				KinLog.d("SmartChat:NgnSipService", "Sip info atten: " + notifyInfo.attenuation);
			}
			
		}
		

		
		if(duration == null)
		{
			KinLog.d("SmartChat:NgnSipService", "Sip info duration is not present");
			return notifyInfo;
		}
		
		if(duration.contains("m"))
		{
			notifyInfo.isMS = true;
		}
		else
		{
			notifyInfo.isMS = false;
		}
	     Scanner scan = new Scanner(duration);
	     scan.useDelimiter("\\D+");
	     if(!scan.hasNextInt())
	     {
	    	 KinLog.d("SmartChat:NgnSipService", "Sip info duration is not a number: " + duration);
	    	 return notifyInfo;
	     }
	     notifyInfo.duration = scan.nextInt();
	     KinLog.d("SmartChat:NgnSipService", "Sip Info duration in integer format: " + notifyInfo.duration);
		
		return notifyInfo;
	}

	
	
/**
 * True only when the active network is mobile or WiMAX. Wi-Fi, any other type and no active
 * network all give false.
 */
public static boolean checkCellularConnectivity()
	{
		boolean isCallServiceAvailable = false; 
		KinLog.i("SmartChat:NgnSipService", "checkCellularConnectivity");
		
		boolean connected = false;
		
		 NetworkInfo  mWifi = NgnApplication.getConnectivityManager().getActiveNetworkInfo();
	
		
	
		if (mWifi == null) {
			KinLog.e("SmartChat:NgnSipService", "Failed to get Network information");
		}
		else
		{
			int netType = mWifi.getType();
			int netSubType = mWifi.getSubtype();
			KinLog.d("SmartChat:NgnSipService",String.format("netType : %d and netSubType : %d",netType,netSubType));
		
			if(netType == ConnectivityManager.TYPE_MOBILE)
			{
				connected = true;
			}
	
			else if(netType == ConnectivityManager.TYPE_WIMAX )
			{
				connected = true;
			}
	
		

			/* Check for connected option*/
			if(connected == true) 
			{
				isCallServiceAvailable = true;
				KinLog.i("SmartChat:NgnSipService", "connected == true");
			}

			/* Check for network connectivity */
			if(!isCallServiceAvailable) 
			{
				KinLog.i("SmartChat:NgnSipService", "call service not available");
			}else
			{
				KinLog.i("SmartChat:NgnSipService", "call service available");
			}
		}
		return isCallServiceAvailable;
	}
	

	
	
	public static String convertTelToSipUri(String TelUri){
		String convSipUri = null;
		String domain = null;
		String modifiedTelStr = null;
		
		KinLog.i("SmartChat:NgnSipService", "In convertTelToSipUri");
		
		 domain = Engine.getInstance().getConfigurationService().getString("NETWORK_REALM.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", "sipdomain.example");
		
		 if(TelUri != null)
		 {
			 
			// Spaces, parentheses and dashes are removed and # is escaped as %23. A number
			// starting with + becomes a global SIP URI: +1 (555) 010-0199 gives
			// sip:+15550100199@<realm>;user=phone. Any other number gets the realm as
			// phone-context: 555-0199 gives sip:5550199;phone-context=<realm>@<realm>;user=phone.
			// A null input returns null.
			if((TelUri.startsWith("+")))
			{
				
				modifiedTelStr = TelUri.replace(" ", "");
				modifiedTelStr = modifiedTelStr.replace("(", "");
				modifiedTelStr = modifiedTelStr.replace(")", "");
				modifiedTelStr = modifiedTelStr.replace("-", "");
				modifiedTelStr = modifiedTelStr.replace("#", "%23");
				
				convSipUri = String.format("sip:%s@%s;user=phone",modifiedTelStr, domain);
				KinLog.i("SmartChat:NgnSipService", "In convertTelToSipUri ,Modified TelString to International format is " + convSipUri);
			}
			
			else
			{
				modifiedTelStr = TelUri.replace(" ", "");
				modifiedTelStr = modifiedTelStr.replace("(", "");
				modifiedTelStr = modifiedTelStr.replace(")", "");
				modifiedTelStr = modifiedTelStr.replace("-", "");
				modifiedTelStr = modifiedTelStr.replace("#", "%23");
				
				convSipUri = String.format("sip:%s;phone-context=%s@%s;user=phone",modifiedTelStr, domain,domain);
				KinLog.i("SmartChat:NgnSipService", "In convertTelToSipUri , Modified TelString to National format is " + convSipUri);
			}
		}
		else
		{
			KinLog.i("SmartChat:NgnSipService", "In convertTelToSipUri , TelString is null");
		}
		return convSipUri;
	}
	
	/**
	 * Receives every callback of the stacks NgnSipService creates and turns them into session
	 * state changes, SIP responses and broadcasts. Its static members also own the alarm timers
	 * and their public expiry handlers. Events carry stack session ids, which are matched against
	 * the REGISTER session and the AV, MSRP, publication, subscription and messaging registries.
	 */
	public static class MySipCallback extends SipCallback {
		private static final int DCS8BITDATA = 1;
		private static final int DCSUCS2BITDATA = 2;
		/**
		 * Each alarm is identified by its action. All PendingIntents below share request code 0,
		 * so the distinct actions are what keep them apart, and cancelling one leaves the others
		 * set.
		 */
		static Intent intent = new Intent("com.selnevan.ello.ALARM_RECEIVED_PING");
		static Intent keepaliveintent = new Intent("com.selnevan.ello.ALARM_KEEP_ALIVE");
		static Intent cwtimerIntent = new Intent("com.selnevan.ello.CALL_WAITING_TIMER");
		static Intent refreshintent = new Intent("com.selnevan.ello.ALARM_RECEIVED_REFRESH");
		static Intent Subscriberefreshintent = new Intent("com.selnevan.ello.INTENT_ALARM_SUBSCRIBE_RECEIVED_REFRESH");
		static Intent regretryintent = new Intent("com.selnevan.ello.ALARM_REGISTRATION_RETRY");
		static Intent msgResendintent = new Intent("com.selnevan.ello.ALARM_MESSAGE_RESEND_ALL");
		static Intent keepalivemissintent = new Intent("com.selnevan.ello.ALARM_KEEP_ALIVE_MISSED");
		static Intent qosUpdatemissintent = new Intent("com.selnevan.ello.ALARM_QOS_UPDATE_MISSED");
		static Intent wIFiMsgResendintent = new Intent("com.selnevan.ello.WIFI_MESSAGE_RESEND");
		static Intent wIFiRpAckTimeoutintent = new Intent("com.selnevan.ello.WIFI_RP_ACK_TIMEOUT");
		static Intent stackStopIntent = new Intent("com.selnevan.ello.INTENT_ALARM_STACK_STOP");
		static Intent dpdIntent = new Intent("com.selnevan.ello.ALARM_IPSEC_DPD");

		/* Broadcasts fired by the alarm timers */
		private static final PendingIntent mAlarmDPD = PendingIntent.getBroadcast(NgnApplication.getContext(), 0, dpdIntent, 0);
		/**
		 * Created during class initialisation from NgnApplication's context, so that context must
		 * be available before MySipCallback is first loaded.
		 */
		private static final PendingIntent mAlarmSender = PendingIntent.getBroadcast(NgnApplication.getContext(), 0, refreshintent, 0);
		private static final PendingIntent mAlarmSubscribe = PendingIntent.getBroadcast(NgnApplication.getContext(), 0, Subscriberefreshintent, 0);
		private static final PendingIntent mAlarmRegRetry = PendingIntent.getBroadcast(NgnApplication.getContext(), 0, regretryintent, 0);
		private static final PendingIntent mAlarmResendMessages = PendingIntent.getBroadcast(NgnApplication.getContext(), 0, msgResendintent, 0);
		private static final PendingIntent mAlarmWIFIRPACKMessage = PendingIntent.getBroadcast(NgnApplication.getContext(), 0, wIFiRpAckTimeoutintent, 0);
		private static final PendingIntent mkeepA = PendingIntent.getBroadcast(NgnApplication.getContext(), 0, keepaliveintent, 0);
		private static final PendingIntent mkeepAmiss = PendingIntent.getBroadcast(NgnApplication.getContext(), 0, keepalivemissintent, 0);
		private static final PendingIntent mQosUpdateMiss = PendingIntent.getBroadcast(NgnApplication.getContext(), 0, qosUpdatemissintent, 0);
		private static final PendingIntent mAlarmResendWiFiMessages = PendingIntent.getBroadcast(NgnApplication.getContext(), 0, wIFiMsgResendintent, 0);
		private static final PendingIntent mCWTimer = PendingIntent.getBroadcast(NgnApplication.getContext(), 0, cwtimerIntent, 0);
		private static final PendingIntent mClearStack = PendingIntent.getBroadcast(NgnApplication.getContext(), 0, stackStopIntent, 0);

		/**
		 * Maps a message reference parsed from an outgoing MESSAGE branch in its SUB form to that
		 * MESSAGE's Call-ID. An incoming RP-ACK removes the entry for its reference.
		 */
		private static final NgnObservableHashMap<Integer, String> mWiFiMsgCallIDmap = new NgnObservableHashMap<Integer, String>(true);
		/**
		 * Set when a conference SUBSCRIBE is sent. The next conference-info NOTIFY then sends
		 * REFERs to the participants and clears it.
		 */
		private static boolean isConference = false;
		private final NgnSipService mSipService;

		public MySipCallback(NgnSipService sipService) {
			super();
			this.mSipService = sipService;
		}
			    
		@Override
		public int OnDialogEvent(DialogEvent e) {
			// __code is the SIP response code when the event carries a response and the event code
			// otherwise; the switch itself is on the event code. Sessions are looked up by stack
			// id in the order REGISTER, AV, MSRP, publication, subscription, and only the first
			// match is updated. The result is always 0.
			final String phrase = e.getPhrase();
			short code = e.getCode();
			final SipSession session = e.getBaseSession();
			NgnSipSession mySession = null;
			if (session != null) {
				final long sessionId = session.getId();
				final SipMessage message = e.getSipMessage();
				short __code = (message != null && message.isResponse()) ? message.getResponseCode() : code;
				KinLog.d("SmartChat:NgnSipService", String.format("OnDialogEvent (%d,%s,%d)", __code, phrase, sessionId));
				
				switch (code) {
					/* === Connecting === */
					case tsip_event_code_dialog_connecting:
					{
						// Events that arrive while a stack exists but is not STARTED are dropped,
						// so late events from a stopping stack do not change session state.
						if (mSipStack != null && mSipStack.getState() != STACK_STATE.STARTED){
							 KinLog.e("SmartChat:NgnSipService","Ignoring inbound dialog connecting events when stack is not started");
							break;
						}
						
						if (mRegSession != null && mRegSession.getId() == sessionId) {
							mRegSession.setConnectionState(ConnectionState.CONNECTING);
							mSipService.broadcastRegistrationEvent(new NgnRegistrationEventArgs(sessionId,
									NgnRegistrationEventTypes.REGISTRATION_INPROGRESS, code, phrase));
						} else if ((mySession = NgnAVSession.getSession(sessionId)) != null) {
							((NgnAVSession)mySession).setConnectionState(ConnectionState.CONNECTING);
							((NgnAVSession)mySession).setState(InviteState.INPROGRESS);
	    					KinLog.e("SmartChat:NgnSipService","InviteState.INPROGRESS callCategory"+((NgnAVSession)mySession).getCallCategory());
	    					// Calls of category 1 are not counted. Others increment the stack's
	    					// call counter here, and the terminated case decrements it under the
	    					// same condition.
	    					if ((NgnAVSession)mySession != null && ((NgnAVSession)mySession).getCallCategory()!= 1 ){
	    						KinLog.d("SmartChat:NgnSipService","OnDialogEvent call count increment");
	    						
	    						e.incrCallCount();
	    					}
							mSipService.broadcastInviteEvent(new NgnInviteEventArgs(sessionId,
									NgnInviteEventTypes.INPROGRESS, ((NgnAVSession)mySession).getMediaType(), phrase),
									__code,
									((NgnAVSession)mySession).getRemotePartyUri(),((NgnAVSession)mySession).getCallCategory());
						}
						else if ((mySession = NgnMsrpSession.getSession(sessionId)) != null) {
							((NgnMsrpSession)mySession).setConnectionState(ConnectionState.CONNECTING);
							((NgnMsrpSession)mySession).setState(InviteState.INPROGRESS);
							mSipService.broadcastInviteEvent(new NgnInviteEventArgs(sessionId,
									NgnInviteEventTypes.INPROGRESS, ((NgnMsrpSession)mySession).getMediaType(), phrase),
									__code,
									((NgnMsrpSession)mySession).getRemotePartyUri());
						}
						else if ((mySession = NgnPublicationSession.getSession(sessionId)) != null) {
							((NgnPublicationSession)mySession).setConnectionState(ConnectionState.CONNECTING);
							mSipService.broadcastPublicationEvent(new NgnPublicationEventArgs(sessionId,
									NgnPublicationEventTypes.PUBLICATION_INPROGRESS, code, phrase));
						}
						else if ((mySession = NgnSubscriptionSession.getSession(sessionId)) != null) {
							((NgnSubscriptionSession)mySession).setConnectionState(ConnectionState.CONNECTING);
							mSipService.broadcastSubscriptionEvent(new NgnSubscriptionEventArgs(sessionId,
									NgnSubscriptionEventTypes.SUBSCRIPTION_INPROGRESS, code, phrase,
										null,null, ((NgnSubscriptionSession)mySession).getEventPackage()));
						}
						
						break;
					}

					/* === Connected === */
					case tsip_event_code_dialog_connected:
					{
						// Connected events from a stack that is not STARTED change nothing, but
						// the RCS registration analytics call after the block still runs.
						if (mSipStack != null && mSipStack.getState() != STACK_STATE.STARTED){
							 KinLog.e("SmartChat:NgnSipService","Ignoring inbound dialog connecting events when stack is not started");
						}
						else {
							Engine.getInstance();
							
							boolean isKeepEnabled = Engine.getInstance().getConfigurationService().getBoolean("NETWORK_USE_KEEPALIVE.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", true);
							// This phrase marks a successful refresh REGISTER. Only the refresh
							// alarm and keep-alive are re-armed and the wake lock taken by the
							// refresh handler released; session state and broadcasts are left
							// alone.
							if(phrase.equalsIgnoreCase("Periodic SIP Register")){
								KinLog.i("SmartChat:NgnSipService","Read the refresh value");
								gRefresh = message.getRefreshValue();
								setAlarmTimer(gRefresh*1000);
								if(isKeepEnabled){
									int tmp = message.getKeepAlive(); 
									KinLog.i("SmartChat:NgnSipService","message.keepalive in case of periodicReg : "+tmp);
								
									// A keep-alive value from the response between 1 and 20
									// seconds is raised to 20. Zero, negative values and exactly
									// 21 fall back to the configured ping timer, and values above
									// 21 are used as is. So 15 gives 20, 0 gives the configured
									// value, and 30 stays 30.
									if (tmp > 0 && tmp < 21){
											tmp = 20;
									}else if(tmp <= 21){
											tmp = mSipService.mConfigurationService.getInt("NETWORK_PING_TIMER.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", NgnConfigurationEntry.DEFAULT_NETWORK_PING_TIMER);
									}
									gPingTimer = tmp;
									KinLog.i("SmartChat:NgnSipService","Sending keep alive after periodic reg pingTimer = "+gPingTimer);
									setKeepAliveTimer();
								}
								if(mRegistrationLock != null && mRegistrationLock.isHeld()){
									KinLog.i("SmartChat:NgnSipService","BENCHMARKING Wakelock mRegistrationLock Released wake lock");
									mRegistrationLock.release();
								}
							}
							
							else if (mRegSession != null && mRegSession.getId() == sessionId) {
								// A first REGISTER has succeeded. The lock is released first,
								// since the rest of this block only sets timers and state.
								if(mRegistrationLock != null && mRegistrationLock.isHeld()){
									KinLog.i("SmartChat:NgnSipService","BENCHMARKING Wakelock mRegistrationLock Released wake lock");
									mRegistrationLock.release();
								}
								mRegSession.setConnectionState(ConnectionState.CONNECTED);
								if(SCRemoteTestUtil.getRemoteTestInProgress()){
									SCTestResponseSender.notifyRegnStatus("Registered");							
								 }
								
								String _defaultIdentity =   mSipStack.getPreferredIdentity();
								if(!NgnStringUtils.isNullOrEmpty(_defaultIdentity)){
									mSipService.setDefaultIdentity(_defaultIdentity);
								}
								// State is set before the broadcast so that
								// broadcastRegistrationEvent logs the active-feature analytics. A
								// success also resets the retry back-off to its start value and
								// cancels any pending retry alarm.
								isAppRegistered = true;
								isAppDeRegistered = false;
								gRegRetryTime = ALARM_REG_RETRY_INTERVAL_START;
								isRegistering = false;
								 gPscfHost = mPreferences.getPcscfHost()+":"+mPreferences.getPcscfPort();

								 gServiceRoute = message.getSipHeaderValue("Service-Route");
								
								RegistrationRulesUtil.updateRegistrationStatus();
								mSipService.broadcastRegistrationEvent(new NgnRegistrationEventArgs(sessionId,
										NgnRegistrationEventTypes.REGISTRATION_OK, __code, phrase));
								stopAlarmTimerRegRetry();								
								gRefresh = message.getRefreshValue();
								setAlarmTimer(gRefresh*1000);
								// The route is host:port;Service-Route when the network sent one,
								// for example pcscf.example:<port>;<service-route>, and
								// host:port;lr otherwise.
								if (gServiceRoute != null) {
									 routeHeader = mPreferences.getPcscfHost()+":"+mPreferences.getPcscfPort() + ";" + gServiceRoute;
										}
									else {
										routeHeader = mPreferences.getPcscfHost()+":"+mPreferences.getPcscfPort()+";lr";
									}
								if(isKeepEnabled){
									int tmp = message.getKeepAlive(); 
									KinLog.i("SmartChat:NgnSipService","message.keepalive "+tmp);
										
										if(tmp > 0 && tmp < 21){
											tmp = 20;
										}else if(tmp <= 21){
											tmp = mSipService.mConfigurationService.getInt("NETWORK_PING_TIMER.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", NgnConfigurationEntry.DEFAULT_NETWORK_PING_TIMER);
										}
									gPingTimer = tmp;
									KinLog.i("SmartChat:NgnSipService","Sending keep alive = "+gPingTimer);
									setKeepAliveTimer();
								}
								// After each registration, pending delivered and displayed
								// notifications are sent, and a new reg-event SUBSCRIBE is created
								// for the registered From URI. Its 200 response arms the
								// subscription refresh alarm.
								ProviderUtil.sendDisplayDeliveredNotificationOnReregister(NgnApplication.getContext());
								String uri = mRegSession.getFromUri() ;
								regSubscribeSession = NgnSubscriptionSession.createOutgoingSession(mSipStack, mRegSession.getFromUri(), EventPackageType.Reg);
								
								if (regSubscribeSession.subscribe()) {
									KinLog.i("SmartChat:NgnSipService","Sending Subscribe Successfull");
								}
								else {
									KinLog.w("SmartChat:NgnSipService","Sending Subscribe UnSuccessfull");
								}
								
							}
							else if ((mySession = NgnAVSession.getSession(sessionId)) != null) {
								// A Trigger Handover phrase only requests an automatic handout
								// when handout is configured as automatic, and it returns before
								// the session state changes or the analytics call runs.
								if(phrase.equalsIgnoreCase("Trigger Handover")){
									int hoStatus =  Engine.getInstance().getConfigurationService().getInt("HANDOUT_STATUS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", NgnConfigurationEntry.DEFAULT_HANDOUT_STATUS);
									KinLog.e("SmartChat:NgnSipService","Trigger Handover hoStatus: "+hoStatus);
									if(hoStatus == AVChat.HANDOUT_AUTOMATIC){
										Intent intent = new Intent("com.selnevan.ello.TRIGGER_HANDOUT_AUTOMATIC");
										NgnApplication.getContext().sendBroadcast(intent);
									}
									return 0;
									}
								((NgnAVSession)mySession).setConnectionState(ConnectionState.CONNECTED);
								((NgnAVSession)mySession).setState(InviteState.INCALL);
								String remotePartyUri = null;
								// A mobile-terminated Wi-Fi or home line call with no caller id is
								// shown as Private Number.
								if(TextUtils.isEmpty(((NgnAVSession)mySession).getCallerId()) && ((NgnAVSession)mySession).isMTVoiceCall && (((NgnAVSession)mySession).getCallCategory()== 2 || ((NgnAVSession)mySession).getCallCategory()== 3))
								{
									KinLog.d("SmartChat:NgnSipService", " SET  PRIAVTE_NUMBER_STRING : "+ ((NgnAVSession)mySession).getCallerId() );
									remotePartyUri="Private Number";
								}else
								{
								    remotePartyUri=((NgnAVSession)mySession).getRemotePartyUri();
								}
								RegistrationRulesUtil.runRSSITimer();
								KinLog.d("SmartChat:NgnSipService", "mySession.getRemotePartyUri() : "+ remotePartyUri + " myAVSession.sessionID " + ((NgnAVSession)mySession).getId()+" callCategory "+((NgnAVSession)mySession).getCallCategory());
								mSipService.broadcastInviteEvent(new NgnInviteEventArgs(sessionId,
										NgnInviteEventTypes.CONNECTED, ((NgnAVSession)mySession).getMediaType(), phrase),
										__code,
										remotePartyUri,((NgnAVSession)mySession).getCallCategory());
								
								
							}
							else if ((mySession = NgnMsrpSession.getSession(sessionId)) != null) {
								((NgnMsrpSession)mySession).setConnectionState(ConnectionState.CONNECTED);
								((NgnMsrpSession)mySession).setState(InviteState.INCALL);
								String remotePartyUri=((NgnMsrpSession)mySession).getRemotePartyUri();
								
								KinLog.d("SmartChat:NgnSipService", "mySession.getRemotePartyUri() : "+ remotePartyUri );
								
								mSipService.broadcastInviteEvent(new NgnInviteEventArgs(sessionId,
										NgnInviteEventTypes.CONNECTED, ((NgnMsrpSession)mySession).getMediaType(), phrase),
										__code,
										remotePartyUri);
							}
							else if ((mySession = NgnPublicationSession.getSession(sessionId)) != null) {
								((NgnPublicationSession)mySession).setConnectionState(ConnectionState.CONNECTED);
								mSipService.broadcastPublicationEvent(new NgnPublicationEventArgs(sessionId,
										NgnPublicationEventTypes.PUBLICATION_OK, __code, phrase));
							}
							else if ((mySession = NgnSubscriptionSession.getSession(sessionId)) != null) {
								((NgnSubscriptionSession)mySession).setConnectionState(ConnectionState.CONNECTED);
								mSipService.broadcastSubscriptionEvent(new NgnSubscriptionEventArgs(sessionId,
										NgnSubscriptionEventTypes.SUBSCRIPTION_OK, __code, phrase, null,null,
											((NgnSubscriptionSession)mySession).getEventPackage()));
							}
						}
						
						AnalyticsLogger.logRcsRegister();
						break;
					}

					/* === Terminating === */
					case tsip_event_code_dialog_terminating:
					{
						// The refresh and resend alarms stop as soon as the REGISTER dialog begins
						// terminating, before the terminated event arrives.
						if (mRegSession != null && mRegSession.getId() == sessionId) {
							KinLog.i("SmartChat:NgnSipService", "tsip_event_code_dialog_terminating for register dialog received");
							
							mRegSession.setConnectionState(ConnectionState.TERMINATING);
							
							isAppRegistered = false;
							isRegistering = false;
							stopRegRefreshAlarmTimer();
									
							stopResendMessagesAlarm();
							stopAlarmForWiFiRPACKMessage();
							stopResendWiFiMessagesAlarm();
							mSipService.broadcastRegistrationEvent(new NgnRegistrationEventArgs(sessionId,
									NgnRegistrationEventTypes.UNREGISTRATION_INPROGRESS, code, phrase));
							
						}
						else if ((mySession = NgnAVSession.getSession(sessionId)) != null ||
									(mySession = NgnMsrpSession.getSession(sessionId)) != null) {
							
							int connNetType = NgnNetworkService.getNetworkTypeConnect();
							KinLog.i("SmartChat:NgnSipService", "connNetType is "+connNetType);
							try{
								KinLog.i("SmartChat:NgnSipService", "WiFiCallEnd Analytics");
								if(mIcrInstance == null){
									mIcrInstance =AppLibIntf.getCarrierRulesInstance();
								}
								
								// Analytics here depend only on the AV session's state. INPROGRESS
								// reports a failed call; INCALL reports a normal end with the
								// event's jitter and packet loss, tagged MT or MO by call
								// direction. MSRP sessions have no state here and report nothing.
								InviteState sessionState = (mySession instanceof NgnAVSession) ? ((NgnAVSession)mySession).getState() : null;
								KinLog.i("SmartChat:NgnSipService", "Session state"+sessionState);
								if (sessionState == InviteState.INPROGRESS){
									
									KinLog.i("SmartChat:NgnSipService", "WiFiCallEnd due to call disconnected from Mo side when wifi call is in progress state ");
									mIcrInstance.onCallFailed("FAILED",connNetType);
								}else if(sessionState == InviteState.INCALL)
								{
									int avgJitter = (int)e.getJitter();
									int packetLoss = e.getPacketLoss();
									KinLog.i("SmartChat:NgnSipService", "WiFiCallEnd Due to Handover triggered avgJitter: "+avgJitter);
									KinLog.i("SmartChat:NgnSipService", "WifiCallAnalytics UI term packetLoss: "+packetLoss);
									KinLog.i("SmartChat:NgnSipService", "WiFiCallEnd due to 200 OK response for BYE sent avgJitter: "+avgJitter);
									if (((NgnAVSession)mySession) != null){
										if(((NgnAVSession)mySession).isMTVoiceCall){
											mIcrInstance.onCallEnd(((NgnAVSession)mySession).wifiCallEventId, "NORMAL", e.getPacketLoss(), avgJitter, AnalyticsUtil.EventType.MT,connNetType);
									}else{
										   mIcrInstance.onCallEnd(((NgnAVSession)mySession).wifiCallEventId, "NORMAL", e.getPacketLoss(), avgJitter, AnalyticsUtil.EventType.MO,connNetType);
									}
								}else{
									KinLog.i("SmartChat:NgnSipService", "myAVSession is null, not updating wificall anaytics");
								}
							}	
						}catch(UnknownWifiCallIDException e1){
						KinLog.i("SmartChat:NgnSipService", "onWiFiCallEnd Analytics Exception");
						e1.printStackTrace();
						}
							
							// Every AV or MSRP session found gets TERMINATING and a TERMWAIT
							// broadcast, whatever the analytics did.
							mySession.setConnectionState(ConnectionState.TERMINATING);
							((NgnInviteSession)mySession).setState(InviteState.TERMINATING);
							mSipService.broadcastInviteEvent(new NgnInviteEventArgs(sessionId,
									NgnInviteEventTypes.TERMWAIT, ((NgnInviteSession)mySession).getMediaType(), phrase),
									__code);
							
						}
						else if ((mySession = NgnPublicationSession.getSession(sessionId)) != null) {
							((NgnPublicationSession)mySession).setConnectionState(ConnectionState.TERMINATING);
							mSipService.broadcastPublicationEvent(new NgnPublicationEventArgs(sessionId,
									NgnPublicationEventTypes.UNPUBLICATION_INPROGRESS, code, phrase));
						}
						else if ((mySession = NgnSubscriptionSession.getSession(sessionId)) != null) {
							((NgnSubscriptionSession)mySession).setConnectionState(ConnectionState.TERMINATING);
							mSipService.broadcastSubscriptionEvent(new NgnSubscriptionEventArgs(sessionId,
									NgnSubscriptionEventTypes.UNSUBSCRIPTION_INPROGRESS, code, phrase, null, null,
										((NgnSubscriptionSession)mySession).getEventPackage()));
						}
						break;
					}
					
					/* === Transport error === */
					case tsip_event_code_dialog_transport_error:
					{
						KinLog.i("SmartChat:NgnSipService", "tsip_event_code_dialog_transport_error");
						// Any active AV session makes this count as a timed-out call for
						// analytics, whichever dialog failed, and sets the invite transport-error
						// flag that the registration-terminated handler checks.
						if(NgnAVSession.hasActiveSession()){
							//send event for carrier rules
							int connNetType = NgnNetworkService.getNetworkTypeConnect();
							if(mIcrInstance == null){
								mIcrInstance =AppLibIntf.getCarrierRulesInstance();
							}
							mIcrInstance.onCallFailed(AnalyticsUtil.CallFailed_TimeOut,connNetType);
							transportErrForInviteDlg = true;
							KinLog.d("SmartChat:NgnSipService","Transport error jitterBuffer: "+e.getJitter());
							KinLog.d("SmartChat:NgnSipService","Transport error packetloss: "+e.getPacketLoss());
						}
						if((mySession = NgnAVSession.getSession(sessionId)) != null){
							((NgnInviteSession)mySession).setState(InviteState.NONE);
						}
						// A REGISTER transport error ends the attempt: the lock is released,
						// isRegistering cleared, and the flag set that keeps terminated MSRP
						// sessions from being released.
						if (mRegSession != null && mRegSession.getId() == sessionId) {
							KinLog.i("SmartChat:NgnSipService","Registration");
							if(mRegistrationLock != null && mRegistrationLock.isHeld()){
								KinLog.d("SmartChat:NgnSipService","BENCHMARKING Wakelock mRegistrationLock released");
								mRegistrationLock.release();
							}
							transportErrForRegDlg = true;
						    isRegistering = false;
						}
						break;
					}
						
					/* === Terminated === */
					case tsip_event_code_dialog_terminated:
					{
						NgnAVSession myAVSession = null;
						// Registration or deregistration finished. All registration timers stop,
						// state is cleared and UNREGISTRATION_OK is broadcast, whatever the cause
						// of the termination.
						if (mRegSession != null && mRegSession.getId() == sessionId) {
							KinLog.i("SmartChat:NgnSipService","Registration/De-Registration");
							if(mRegistrationLock != null && mRegistrationLock.isHeld()){
								KinLog.d("SmartChat:NgnSipService","BENCHMARKING Wakelock mRegistrationLock  released");
								mRegistrationLock.release();
							}
							mRegSession.setConnectionState(ConnectionState.TERMINATED);
							if(SCRemoteTestUtil.getRemoteTestInProgress()){
								SCTestResponseSender.notifyRegnStatus("Deregistered");
							    }
							stopRegRefreshAlarmTimer();
							stopKeepAliveAlarmTimer();
							stopKeepAlivetimeoutTimer();
							stopQosUpdateTimeOutTimer();
							
							stopResendMessagesAlarm();
							stopResendWiFiMessagesAlarm();
							stopSubscribeRefAlarmTimer();
					    	isRegistering = false;
							isAppRegistered = false;
							
							
							int connNetType = NgnNetworkService.getNetworkTypeConnect();
							// After an INVITE transport error without a handover, every AV session
							// still listed is reported as ending abnormally. The flag is cleared
							// first so that this happens only once.
							if (transportErrForInviteDlg && !HandOverUtil.isHOTrigger()) {
								transportErrForInviteDlg = false;
								for(int index=0;index < NgnAVSession.getSize();index++)
								{
									NgnAVSession myAvSession=NgnAVSession.getSession(index);
								if(myAvSession != null){
								KinLog.i("SmartChat:NgnSipService", "connNetType"+connNetType);
								try{
									KinLog.i("SmartChat:NgnSipService", "WiFiCallEnd due to transport error , when wifi call is in Connected state");
									if(mIcrInstance == null){
										mIcrInstance =AppLibIntf.getCarrierRulesInstance();
									}
									
									if (myAvSession.isMTVoiceCall){
										mIcrInstance.onCallEnd(myAvSession.wifiCallEventId, "ABNORMAL", 1, 1, AnalyticsUtil.EventType.MT,connNetType);
									}else{
										mIcrInstance.onCallEnd(myAvSession.wifiCallEventId, "ABNORMAL", 1, 1, AnalyticsUtil.EventType.MO,connNetType);
									}	
										
									}catch(UnknownWifiCallIDException e1){
									KinLog.i("SmartChat:NgnSipService", "onWiFiCallEnd Analytics Exception");
									e1.printStackTrace();
									}
								}
								}
							}
						
							
						    RegistrationRulesUtil.updateRegistrationStatus();
							mSipService.broadcastRegistrationEvent(new NgnRegistrationEventArgs(sessionId,
									NgnRegistrationEventTypes.UNREGISTRATION_OK, __code, phrase));
							KinLog.i("SmartChat:NgnSipService","Deregistered: call markAllOutboxSmsAsFailed ");
							
							if (regSubscribeSession != null) {
								regSubscribeSession.delete();
							 regSubscribeSession = null;
							}
							RegistrationRulesUtil.resetRegReqFeatureTags();
							// isAppDeRegistered becomes true only when this termination completes
							// a deregistration; a registration lost for other reasons leaves it
							// unchanged.
							if (isDeRegistering) {
								isAppDeRegistered = true;
								isDeRegistering = false;
							}
							RegistrationRulesUtil.resetRegResFeatureTags();
							isAppRegistered = false;
							new Thread(new Runnable() {
								@Override
								public void run() {
									AnalyticsLogger.logRcsRegister();
								}
							}).start();
							
						}
						else if (NgnMessagingSession.hasSession(sessionId)) {
							KinLog.i("SmartChat:NgnSipService","PagerMode IM");
							NgnMessagingSession.releaseSession(sessionId);
						}
						else if ((myAVSession = NgnAVSession.getSession(sessionId)) != null ||
									(mySession = NgnMsrpSession.getSession(sessionId)) != null) {
							KinLog.i("SmartChat:NgnSipService","Audio/Video/MSRP(Chat, FileTransfer)");
							if (myAVSession != null){
								// With two sessions listed, the ending call was one of a
								// call-waiting pair, so the call-waiting timer is stopped.
								if (NgnAVSession.getSize() == 2){
									KinLog.i("SmartChat:NgnSipService", "Call waiting call disconnected");
									stopCWAlarmTimer();
								}
								// When this call ended while its hold was still in progress, the
								// waiting call is accepted here, as the hold-success handler would
								// otherwise have done.
								if (myAVSession.getState() == InviteState.HOLD_INPROGRESS){
									KinLog.i("SmartChat:NgnSipService", "Entered in race condition");
									NgnAVSession callWaitingSession = NgnAVSession.getCallWaitingSession();
									if (callWaitingSession != null){
										KinLog.d("SmartChat:NgnSipService", "Accept call waiting after hold success");
										callWaitingSession.acceptCall();
									}
								}
								
								//WiFiCall Analytices Session state 
								try{
									KinLog.i("SmartChat:NgnSipService", "WiFiCallEnd Analytics");
									
									int connNetType = NgnNetworkService.getNetworkTypeConnect();
									KinLog.i("SmartChat:NgnSipService", "connNetType"+connNetType);
									InviteState sessionState = myAVSession.getState();
									KinLog.i("SmartChat:NgnSipService", "Session state"+sessionState);
									if(mIcrInstance == null){
										mIcrInstance =AppLibIntf.getCarrierRulesInstance();
									}
									// A call ending because of a handover is always reported as MO
									// with network type 1, whatever its direction.
									if(HandOverUtil.isHOTrigger()){
										
										transportErrForInviteDlg = false;
										int avgJitter = (int)e.getJitter();
										KinLog.i("SmartChat:NgnSipService", "WiFiCallEnd Due to Handover triggered avgJitter: "+avgJitter);
										int packetLoss = e.getPacketLoss();
										KinLog.i("SmartChat:NgnSipService", "WifiCallAnalytics UI term packetLoss: "+packetLoss);
										
										mIcrInstance.onCallEnd(myAVSession.wifiCallEventId, "HANDOVER", e.getPacketLoss(), avgJitter, AnalyticsUtil.EventType.MO,1);
										RegistrationRulesUtil.onNotifyDeactivated();
									}else if (sessionState == InviteState.RINGING || sessionState == InviteState.INPROGRESS){
										 KinLog.i("SmartChat:NgnSipService", "WiFiCall Failed recieved 4xx/5xx/6xx ,when wifi call is in Ringing/Progess state");
										 mIcrInstance.onCallFailed("FAILED", connNetType);	
									}
									else if(sessionState == InviteState.INCALL)
									{
										int avgJitter = (int)e.getJitter();
										int packetLoss = e.getPacketLoss();
										KinLog.i("SmartChat:NgnSipService", "WiFiCallEnd Due to Handover triggered avgJitter: "+avgJitter);
										KinLog.i("SmartChat:NgnSipService", "WifiCallAnalytics UI term packetLoss: "+packetLoss);
										KinLog.i("SmartChat:NgnSipService", "WiFiCallEnd due to 200 OK response for BYE recieved avgJitter: "+avgJitter);
										KinLog.i("SmartChat:NgnSipService", "WiFiCallEnd due to 200 OK response for BYE recieved avgJitter: "+avgJitter);
										if(myAVSession.isMTVoiceCall){
											mIcrInstance.onCallEnd(myAVSession.wifiCallEventId, "NORMAL", e.getPacketLoss(), avgJitter, AnalyticsUtil.EventType.MT,connNetType);
										}else{
											mIcrInstance.onCallEnd(myAVSession.wifiCallEventId, "NORMAL", e.getPacketLoss(), avgJitter, AnalyticsUtil.EventType.MO,connNetType);
										}
									}
								}catch(UnknownWifiCallIDException e1){
								KinLog.i("SmartChat:NgnSipService", "onWiFiCallEnd Analytics Exception");
								e1.printStackTrace();
								}
			
								myAVSession.setConnectionState(ConnectionState.TERMINATED);
								myAVSession.setState(InviteState.TERMINATED);
								// Matches the increment made for categories other than 1 when the
								// dialog was connecting.
								if (myAVSession.getCallCategory()!= 1 ){
									KinLog.d("SmartChat:NgnSipService","OnDialogEvent call count decrement");
									
								    e.dcrCallCount();
								}
								boolean isMTCalltype = myAVSession.isMTVoiceCall;
								
								long duration =myAVSession.getSessionTime();
								KinLog.d("SmartChat:NgnSipService", " myAVSession.getCallerId(): "+ myAVSession.getCallerId() );
								KinLog.d("SmartChat:NgnSipService", " myAVSession.isMTVoiceCall: "+ myAVSession.isMTVoiceCall );
								KinLog.d("SmartChat:NgnSipService", " myAVSession.isMTVoiceCall: " + isMTCalltype);
								String remotePartyUri=null;
								if(TextUtils.isEmpty(myAVSession.getCallerId()) && isMTCalltype && (myAVSession.getCallCategory()== 2 || myAVSession.getCallCategory()== 3))
								{
									KinLog.d("SmartChat:NgnSipService", " SET  PRIAVTE_NUMBER_STRING : "+ myAVSession.getCallerId() );
									remotePartyUri="Private Number";
								}else
								{
								    remotePartyUri=myAVSession.getRemotePartyUri();
								}
								
								KinLog.d("SmartChat:NgnSipService", "myAvSession.getRemotePartyUri() : "+ remotePartyUri + " myAvSession.getSessionId" + myAVSession.getId());
								
								
								String conf_fact_uri = NgnEngine.getInstance().getConfigurationService().getString(
						            	"WIFI_CALLING_CONFERENCE_FACT_URI.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", NgnConfigurationEntry.DEFAULT_WIFI_CALLING_CONFERENCE_FACT_URI);
								String ConferenceUri=null;
								if (conf_fact_uri != null){
									ConferenceUri	= NgnUriUtils.makeValidSipUri(NgnMsrpUtil.getNumberFromUri(conf_fact_uri));
								}
								
								 // Conference sessions are recognised by the stored focus URI or
								 // the configured factory URI; they also clear the single-call
								 // state before being released. Other calls are only released.
								 if ( remotePartyUri.equalsIgnoreCase(Conference_URI) || remotePartyUri.equalsIgnoreCase(ConferenceUri)) {
									 
									 KinLog.d("SmartChat:NgnSipService", "terminate for merge call");
									if(NgnAVSession.conference_Member != null){
									 synchronized(NgnAVSession.conference_Member){
										 Iterator<Map.Entry<String, Long>> entries = NgnAVSession.conference_Member.entrySet().iterator();
										 while (entries.hasNext()) {
										     Map.Entry<String, Long> entry = entries.next();
									    	     String key = entry.getKey();
									    	     duration = entry.getValue();
											 NgnAVSession.conference_Member.remove(remotePartyUri);
										 }
									 }
								  }
									NgnAVSession.clearSingleCallSession();
									NgnAVSession.releaseSession(myAVSession);
								 }
								 else {
									 KinLog.d("SmartChat:NgnSipService", "Recived Bye for 1-1 normal call");
									 NgnAVSession.releaseSession(myAVSession);
									 if(NgnAVSession.getSize() == 1){
										 NgnAVSession sess = NgnAVSession.getConferenceSession();
										 if(sess != null && sess.getState() != InviteState.TERMINATING){
											 KinLog.d("SmartChat:NgnSipService", "Received BYE for both first and second calls");
										 }
									 }					
								 }
								
							
								int callCount=NgnAVSession.getSize();
								KinLog.d("SmartChat:NgnSipService", " AVSession.getSize() " + callCount);
								// Music resumes through the standard music-service command intent
								// only when this was the last session and it recorded music
								// playing when the call arrived.
								if(callCount == 0){
								if(myAVSession.wasMusicPlaying){
								    KinLog.d("SmartChat:NgnSipService", "  music resume ");
								    Intent intent = new Intent("com.android.music.musicservicecommand");
									intent.putExtra("command", "play");
								    NgnApplication.getContext().sendBroadcast(intent);
								}else{
								    KinLog.d("SmartChat:NgnSipService", "  music no need to resume ");
								}
							}
								// USSD sessions end with a USSD response instead of a TERMINATED
								// event. A code below 299, or equal to the dialog-terminated event
								// constant, with a body is Success, with the body's NUL bytes
								// turned into line feeds. An empty body or any other code is
								// Failure.
								if(myAVSession.isUSSD)
								{
									KinLog.d("SmartChat:NgnSipService", "Terminated came for USSD code: " + __code);
									if((__code < 299) || (__code == tsip_event_code_dialog_terminated)){
										
										byte[] ussdContent=message.getSipContent();
		 
		 
										  if(ussdContent == null|| ussdContent.length == 0){
										   KinLog.e("SmartChat:NgnSipService", "Invalid MESSAGE");
										   mSipService.broadcastUssdResponse(null,NgnIntentUtils.UssdResponseType.Failure,__code);	
											   
										    }else{
										       // NUL bytes in the USSD body are replaced by line feeds
										       byte temp[] = new byte[ussdContent.length];
										       int count = 0;
										    	for(int i=0;i<ussdContent.length;i++)
										    	{
										    		if(ussdContent[i] == 0x00)
										    			temp[count++] = 0x0A;
										    		else	
										    		    temp[count++] = ussdContent[i];
										    	}
										    	ByteArrayOutputStream outStr = new ByteArrayOutputStream();
										    	
										    	outStr.write(temp,0,temp.length);
											   
											    String xmlContent = new String(""+outStr);
											  
											    KinLog.d("SmartChat:NgnSipService", "Response XML: " + xmlContent);
											   
										    	mSipService.broadcastUssdResponse(xmlContent,NgnIntentUtils.UssdResponseType.Success,__code);
											} 
								
									}else{
										mSipService.broadcastUssdResponse(null,NgnIntentUtils.UssdResponseType.Failure,__code);
									}
								}else{

							   // This overload carries the call direction and the session duration
							   // read before the session was released.
							   mSipService.broadcastInviteEvent(new NgnInviteEventArgs(sessionId,
									NgnInviteEventTypes.TERMINATED, myAVSession.getMediaType(), phrase),
									__code,
									remotePartyUri,myAVSession.getCallCategory(),isMTCalltype,duration);
								}
							}else {
								mySession.setConnectionState(ConnectionState.TERMINATED);
								((NgnMsrpSession)mySession).setState(InviteState.TERMINATED);
								String remotePartyUri=mySession.getRemotePartyUri();
								
								KinLog.d("SmartChat:NgnSipService", "mySession.getRemotePartyUri() : "+ remotePartyUri + "mySession.getSessionId" + mySession.getId());
								
								mSipService.broadcastInviteEvent(new NgnInviteEventArgs(sessionId,
									NgnInviteEventTypes.TERMINATED, ((NgnMsrpSession)mySession).getMediaType(), phrase),
									__code,
									remotePartyUri);
							NgnAVSession.releaseSession(myAVSession);
								
							}
							
							if (mySession instanceof NgnMsrpSession) {
								KinLog.i("SmartChat:NgnSipService","NgnMsrpSession terminated");
								NgnMsrpSession mMsrpSession = (NgnMsrpSession) mySession;
								KinLog.d("SmartChat:NgnSipService","msrpSession.msrpState : "+  mMsrpSession.msrpState);
								KinLog.d("SmartChat:NgnSipService","sipCode : "+  __code);
							
								// An MSRP session that was still connecting and ended with a
								// non-2xx code is marked FAILED. Then all its pending and sending
								// messages are marked failed whatever the code.
								if (MSRPConnectionState.CONNECTING == mMsrpSession.msrpState &&
									(__code < 200 || __code > 299)) {
									mMsrpSession.msrpState = MSRPConnectionState.FAILED;
								}
								
								mMsrpSession.markAllPendingMessagesAsFailed();
								mMsrpSession.markAllSendingMessagesAsFailed();
								
								// The MSRP session is released only while the stack is running and
								// the REGISTER dialog had no transport error.
								if (mSipStack.getState() == STACK_STATE.STARTED && !transportErrForRegDlg ) {
							NgnMsrpSession.releaseSession((NgnMsrpSession) mySession);
								}
							}
							
						}
						else if ((mySession = NgnPublicationSession.getSession(sessionId)) != null) {
							KinLog.i("SmartChat:NgnSipService","Publication");
							// The event type depends on the state before this event: TERMINATING
							// means the end was requested (UNPUBLICATION_OK); any other state
							// means the dialog failed (PUBLICATION_NOK). The subscription branch
							// below follows the same rule.
							ConnectionState previousState = ((NgnPublicationSession)mySession).getConnectionState();
							((NgnPublicationSession)mySession).setConnectionState(ConnectionState.TERMINATED);
							mSipService.broadcastPublicationEvent(new NgnPublicationEventArgs(sessionId,
									previousState == ConnectionState.TERMINATING ?
											NgnPublicationEventTypes.UNPUBLICATION_OK :
												NgnPublicationEventTypes.PUBLICATION_NOK,
												__code, phrase));
						}
						else if ((mySession = NgnSubscriptionSession.getSession(sessionId)) != null) {
							KinLog.i("SmartChat:NgnSipService","Subscription");
							ConnectionState previousState = ((NgnSubscriptionSession)mySession).getConnectionState();
							((NgnSubscriptionSession)mySession).setConnectionState(ConnectionState.TERMINATED);
							mSipService.broadcastSubscriptionEvent(new NgnSubscriptionEventArgs(sessionId,
									previousState == ConnectionState.TERMINATING ?
											NgnSubscriptionEventTypes.UNSUBSCRIPTION_OK :
												NgnSubscriptionEventTypes.SUBSCRIPTION_NOK,
												__code, phrase, null,null,
												((NgnSubscriptionSession)mySession).getEventPackage()));
						}
						else if ((mySession = NgnMessagingSession.getSession(sessionId)) != null) {
							KinLog.i("SmartChat:NgnSipService","NgnMessagingSession 3GPP");
							NgnMessagingSession.releaseSession(sessionId);
						}
						break;
					}
					default:
						break;
				}
			}
			return 0;
		}

		/* (non-Javadoc)
		 * @see org.doubango.tinyWRAP.SipCallback#OnRegistrationEvent(org.doubango.tinyWRAP.RegistrationEvent)
		 */
		@Override
		public int OnRegistrationEvent(RegistrationEvent e) 
		{
			tsip_register_event_type_t type = e.getType();
			String phrase = e.getPhrase();
			SipSession session = e.getBaseSession(); 
			short code = e.getCode();
			if(session != null)
			{
				long sessionId = session.getId();
				SipMessage message = e.getSipMessage();

				KinLog.d("SmartChat:NgnSipService", "OnRegistrationEvent: " + phrase);
				KinLog.d("SmartChat:NgnSipService", "my code : " + code);
				switch(type){
				// Every REGISTER response updates the registration feature tags from its Contact
				// header and rewrites the stored home line URI, falling back to the default when
				// none is found.
				case tsip_ao_register:

					INgnConfigurationService mConfigurationService = NgnEngine.getInstance().getConfigurationService();
					String selfUri = mConfigurationService.getString("IDENTITY_IMPU.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry",
							"");
					String contactHeader =message.getContactHeader();
					KinLog.i("SmartChat:NgnSipService", "contactHeader : " + contactHeader);
					
					RegistrationRulesUtil.updateRegResFeatureTags(contactHeader);

					//Get OwnSipUri from P-Associated-Header.
					String associateUri = message.getSipHeaderValue("P-Associated-URI", 0);
					KinLog.d("SmartChat:NgnSipService", "associateUri index 0 : " + associateUri);
					String homeLineUri = null;
					if(associateUri != null) {
						associateUri=associateUri.replaceAll("<", "").replaceAll(">", "");
						KinLog.i("SmartChat:NgnSipService", "Sip or Tel Recieved in 200 OK  of register request" + associateUri);

						if(associateUri.contains("tel:"))
							associateUri = NgnSipService.convertTelToSipUri(NgnUriUtils.getValidPhoneNumberForMessage(associateUri)); 

						mRegSession.setFromUri(associateUri);

						//1st attempt
						String temp = NgnMsrpUtil.getNumberFromUri(associateUri);
						
						if(selfUri.contains(temp.trim()))
						{
							//2nd Attempt
							associateUri = message.getSipHeaderValue("P-Associated-URI", 1);
							KinLog.i("SmartChat:NgnSipService", "associateUri index 1 : " + associateUri);
							if(associateUri != null){
								associateUri=associateUri.replaceAll("<", "").replaceAll(">", "");
								if(selfUri.contains(NgnMsrpUtil.getNumberFromUri(associateUri).trim()))
								{
									//3rd attempt
									associateUri = message.getSipHeaderValue("P-Associated-URI", 2);
									KinLog.i("SmartChat:NgnSipService", "associateUri index 2 : " + associateUri);
									if(associateUri != null){
										associateUri=associateUri.replaceAll("<", "").replaceAll(">", "");
										if(selfUri.contains(NgnMsrpUtil.getNumberFromUri(associateUri).trim()))
										{
											//3 attempt Fail
											KinLog.i("SmartChat:NgnSipService", "Check 3 attempt didnt get homeline uri");
										}
										else
										{
											KinLog.i("SmartChat:NgnSipService", "home line uri got in 3rd attempt: "+associateUri);
											homeLineUri = associateUri;
										}
									}
								}
								else
								{
									//2nd attempt got homeline uri 
									KinLog.i("SmartChat:NgnSipService", "home line uri got in 2nd attempt: "+associateUri);
									homeLineUri = associateUri;
								}
							}
						}
						else
						{
							//1stAttempt got homeline Uri
							KinLog.i("SmartChat:NgnSipService", "home line uri got in 1st attempt: "+associateUri);
							homeLineUri = associateUri;
						}
					}
					KinLog.i("SmartChat:NgnSipService", "home line uri before writting in persistance:  "+homeLineUri);
					if(homeLineUri != null){
						mConfigurationService.putString("HOME_LINE_URI.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", homeLineUri);
					}else {
						mConfigurationService.putString("HOME_LINE_URI.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", NgnConfigurationEntry.DEFAULT_HOME_LINE_URI);
					}
					if(!mConfigurationService.commit()){
						KinLog.e("SmartChat:NgnSipService", "Failed to Commit() Home Line URI");
					}

					// A 403 marks the registration as forbidden. Like a 408, it is broadcast as
					// UNREGISTRATION_OK so that listeners treat the user as not registered.
					if(code == 403)
					{
						isforbiddenRegistration = true;
						// Broadcast unregister event
						mSipService.broadcastRegistrationEvent(new NgnRegistrationEventArgs(sessionId, NgnRegistrationEventTypes.UNREGISTRATION_OK, code, phrase));
					}
					if(code == 408)
					{
						//Broadcast unregister event
						mSipService.broadcastRegistrationEvent(new NgnRegistrationEventArgs(sessionId, NgnRegistrationEventTypes.UNREGISTRATION_OK, code, phrase));
					}

					break;
				default:
					break;
				}
			}

			return 0;
		}

    @Override
    public int OnInviteEvent(InviteEvent e) {
      // Events from a stack that exists but is not STARTED are ignored with 0. Every refusal below
      // answers the INVITE, then deletes both the ActionConfig and the native session.
      if (mSipStack != null && mSipStack.getState() != NgnSipStack.STACK_STATE.STARTED) {
        KinLog.e("SmartChat:NgnSipService",
            "Ignoring inbound invite events when stack is not started");
        return 0;
      }

      SipMessage message;
      final tsip_invite_event_type_t type = e.getType();
      final short code = e.getCode();
      final String phrase = e.getPhrase();
      InviteSession session = e.getSession();
      final int gError = e.getErrorVal();
      String msrppacket = null;

      switch (type) {
        case tsip_i_newcall: {
          KinLog.d("SmartChat:NgnSipService", "tsip_i_newcall ");
          // A new call must arrive without a session, because ownership is taken below per media
          // type; a session already attached is hung up.
          if (session != null) {
            KinLog.e("SmartChat:NgnSipService", "Invalid incoming session");
            session.hangup();
            return -1;
          }

          message = e.getSipMessage();
          if (message == null) {
            KinLog.e("SmartChat:NgnSipService", "Invalid message");
            return -1;
          }

          KinLog.d("SmartChat:NgnSipService", "getSessionType :called ");
          int sType = NgnSipService.getSessionType(e);
          boolean isMoQosReserved = true;
          int callCategory = -1;

          // This is the raw media type from the event. Voice, video, USSD, SMS and file transfer
          // all take the call-session path, MSRP takes the chat path, and anything else returns 0.
          final twrap_media_type_t sessionType = e.getMediaType();
          if (phrase.contains("0")) {
            // A phrase containing 0 means QoS is not reserved at the MO side
            isMoQosReserved = false;
            KinLog.i("SmartChat:NgnSipService", "Mo Side  QOS is not reserved");
          }

          NgnAVSession avSession = null;
          switch (sessionType) {
            case twrap_media_audio:
            case twrap_media_video:
            case twrap_media_audiovideo:
            case twrap_media_t38video:
            case twrap_media_ussduri:
            case twrap_media_sms:
            case twrap_media_fthttp: {

              session = e.takeCallSessionOwnership();
              if (session == null) {
                KinLog.e("SmartChat:NgnSipService", "Failed to take audio/video session ownership");
                return -1;
              }
              boolean isMusicPlaying = false;
              final String caller = NgnSipService.getCallerId(message, false, true);

              // A missing caller id is replaced by Private Number, which later also serves as the
              // msisdn in call logs.
              final String caller1 = (caller != null) ? caller : "Private Number";
              KinLog.i("SmartChat:NgnSipService", "caller : " + caller1);

              /*
               * If the Feature-Caps header is present, it carries the STN number
               * between '<' and '>'.
               * */
              String stnNumUri = message.getSipHeaderValue("Feature-Caps");
              String stnNum = null;
              if (!NgnStringUtils.isNullOrEmpty(stnNumUri)) {
                KinLog.i("SmartChat:NgnSipService", "stnNumUri = " + stnNumUri);
                // The STN number is the text between the first < and the first >. endIndex > 1
                // requires at least one character inside, so <+15550100> gives +15550100 before
                // validation, while <> gives nothing.
                final int startIndex = stnNumUri.indexOf('<') + 1;
                final int endIndex = stnNumUri.indexOf('>');
                if (endIndex > 1) {
                  stnNum = NgnUriUtils.getValidPhoneNumber(stnNumUri.substring(startIndex, endIndex));
                }

                KinLog.i("SmartChat:NgnSipService", "On receiving INVITE stnNumber: " + stnNum);
              } else {
                KinLog.i("SmartChat:NgnSipService", "Feature-Caps header not received");
              }

              // Session type 2 is an Ello call (category 1) and needs that feature and
              // registration. Types 1 and 6 compare the Request-URI number with the home line
              // number: a match is a home line call (category 3), and a caller containing the
              // user's own number is refused with 486. Anything else is a Wi-Fi call (category 2),
              // which needs MMTel in the registration response and a Request-URI with the user's
              // own number. Other refusals answer 503, and other types 400.
              if (sType == 2) {
                if (!FeaturesUtil.isElloCallingFeatureEnabled(NgnApplication.getContext())
                    || !isAppRegistered) {
                  KinLog.e("SmartChat:NgnSipService",
                      "ello call service is not available return from here");
                  ActionConfig config = new ActionConfig();
                  config.setResponseLine((short) 503, "Service Unavailable");
                  session.hangup(config);
                  config.delete();
                  session.delete();
                  return -1;
                }
                callCategory = 1;
                KinLog.e("SmartChat:NgnSipService", "setCallCategory Ello");
              } else if ((sType == 1) || (sType == 6)) {
                String selfNum = NgnMsrpUtil.getNumberFromUri(Engine.getInstance().getConfigurationService().getString(
                    "IDENTITY_IMPU.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", ""));
                String ReqUri = message.getRequestUri();
                KinLog.i("SmartChat:NgnSipService", "reqUri = " + ReqUri);
                String num = null;
                if (ReqUri != null) {
                  num = NgnMsrpUtil.getNumberFromUri(ReqUri);
                  KinLog.i("SmartChat:NgnSipService", "Num from ReqUri:" + num);
                }

                String homeNumUri = Engine.getInstance().getConfigurationService().getString
                    ("HOME_LINE_URI.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry",
                        NgnConfigurationEntry.DEFAULT_HOME_LINE_URI);
                String homeNum = null;
                if (homeNumUri != null) {
                  homeNum = NgnMsrpUtil.getNumberFromUri(homeNumUri);
                }
                if ((num != null) && (homeNum != null) && num.equals(homeNum)) {
                  if (!FeaturesUtil.isHomeLineCallingFeatureEnabled(NgnApplication.getContext())) {
                    KinLog.e("SmartChat:NgnSipService",
                        "home line service is not available return from here");
                    ActionConfig config = new ActionConfig();
                    config.setResponseLine((short) 503, "Service Unavailable");
                    session.hangup(config);
                    config.delete();
                    session.delete();
                    return -1;
                  }
                  //if caller is same as sim selfUri hang up
                  if ((caller1 != null) && caller1.contains(selfNum)) {
                    ActionConfig config = new ActionConfig();
                    config.setResponseLine((short) 486, "User Busy");
                    session.hangup(config);
                    config.delete();
                    session.delete();
                    return -1;
                  }
                  callCategory = 3;
                  // Home line and Wi-Fi calls raise the stack's call counter as soon as their
                  // category is known.
                  e.incrCallCount();
                  KinLog.i("SmartChat:NgnSipService", "setCallCategory as HOMELINE");
                } else {
                  if (!FeaturesUtil.isWiFiCallingFeatureEnabled(NgnApplication.getContext())
                      || !isAppRegistered
                      || !RegistrationRulesUtil.FeatureTagTypeForRegRes.isRegResWithMmtell) {
                    KinLog.e("SmartChat:NgnSipService",
                        "wi-fi calling service is not avilable return from here");
                    ActionConfig config = new ActionConfig();
                    config.setResponseLine((short) 503, "Service Unavailable");
                    session.hangup(config);
                    config.delete();
                    session.delete();
                    return -1;
                  }
                  KinLog.d("SmartChat:NgnSipService", "WifI Call selfNum: " + selfNum
                      + " num: " + num);
                  if ((num == null) || (selfNum == null) || (!num.equals(selfNum))) {
                    KinLog.e("SmartChat:NgnSipService", "wificall is NOT to SELFURI");
                    ActionConfig config = new ActionConfig();
                    config.setResponseLine((short) 503, "Service Unavailable");
                    session.hangup(config);
                    config.delete();
                    session.delete();
                    return -1;
                  }
                  callCategory = 2;
                  e.incrCallCount();

                  KinLog.i("SmartChat:NgnSipService", "setCallCategory WiFi");
                }
              } else {
                ActionConfig config = new ActionConfig();
                config.setResponseLine((short) 400, "Bad Request");
                session.hangup(config);
                config.delete();
                session.delete();
                return -1;
              }

              if (session != null) {
                final long sessionId = session.getId();
                boolean isPreconidtion = NgnEngine.getInstance().getConfigurationService().getBoolean(
                    "NETWORK_USE_PRECONDITION.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", false);
                KinLog.i("SmartChat:NgnSipService",
                    "DP_DEBUG Precondition : " + isPreconidtion);

                // With preconditions on and QoS not yet reserved by the caller, this INVITE only
                // starts the QoS-update timer (seconds converted to ms) and returns 0 with no
                // broadcast. A non-positive timer skips the timer but still returns. When the
                // timer expires, handleQosUpdateTimeoutExpiry hangs up sessions left in
                // PRECONDITION.
                if (isPreconidtion) {
                  if (!isMoQosReserved) {
                    int qosUpdateTimer = NgnEngine.getInstance().getConfigurationService()
                        .getInt("NETWORK_QOS_UPDATE_TIMEOUT.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", NgnConfigurationEntry.DEFAULT_NETWORK_QOS_UPDATE_TIMEOUT);

                    if (qosUpdateTimer > 0) {
                      KinLog.d("SmartChat:NgnSipService",
                          "QOS is not reserved at MO side,UPDATE should recive within confured timer, so Starting timer for seconds " + qosUpdateTimer);
                      setQosUpdateTimeOutTimer(qosUpdateTimer * 1000);

                      avSession = NgnAVSession.getSession(sessionId);
                      if (avSession != null) {
                        avSession.setState(NgnInviteSession.InviteState.PRECONDITION);
                      }
                    }
                    KinLog.d("SmartChat:NgnSipService",
                        "This Invite recvd only to start qos update timer , so returning from here, no need to give it to UI");
                    return 0;
                  } else {
                    KinLog.d("SmartChat:NgnSipService", "QOS is reserved at MO side");
                  }
                }
              }

              //Pullback call failure when cellular call exists & Pullback Disabled
              boolean isCellCall = NgnNetworkService.isCellularCallExists(NgnApplication.getContext());
              // During a cellular call with pullback disabled, the call is refused with 480 before
              // any session object is created.
              if (isCellCall && !RegistrationRulesUtil.isPullbackEnabled()) {
                KinLog.i("SmartChat:NgnSipService",
                    "Cellular call is active and pullback is disabled");
                ActionConfig config = new ActionConfig();
                config.setResponseLine((short) 480, "Temporarily Unavailable");
                session.hangup(config);
                config.delete();
                session.delete();
                return -1;
              }

              //There can not be a case where category gets remain unset (i.e. -1)
              //so taking care of this is just added as a part of paranoia
              if (callCategory == -1) {
                KinLog.e("SmartChat:NgnSipService",
                    "call Category not set return from here");
                ActionConfig config = new ActionConfig();
                config.setResponseLine((short) 400, "Bad request");
                session.hangup(config);
                config.delete();
                session.delete();
                return -1;
              }


              // A third call is refused as busy and logged as a call event for the caller. Private
              // Number is logged as is; other callers are reduced to their number.
              if (NgnAVSession.getSize() == 2) {
                //Two Call In Progress reject with error response
                KinLog.e("SmartChat:NgnSipService",
                    "Call Session size is 2 decrement call count");
                ActionConfig config = new ActionConfig();
                config.setResponseLine((short) 486, "User Busy");
                session.hangup(config);
                config.delete();
                session.delete();
                String msisdn;
                if (caller1.equalsIgnoreCase("Private Number")) {
                  msisdn = caller1;
                } else {
                  msisdn = NgnMsrpUtil.getNumberFromUri(caller1);
                }

                NativeService.insertVoiceChatEvent(0L,
                    1, msisdn, true, callCategory);
                return -1;
              } else {
                KinLog.i("SmartChat:NgnSipService",
                    "NgnAVSession.getSize() : " + NgnAVSession.getSize());

                // With one call already present, the new one is refused as busy when the
                // categories differ, the existing call is still being set up (incoming, in
                // progress or ringing), the new call is an Ello call, or the existing session is
                // USSD; USSD refusals are not logged. Otherwise the existing call's music flag is
                // carried over, so whichever call ends last can resume music.
                if (NgnAVSession.getSize() == 1) {
                  avSession = NgnAVSession.getPreviousSession();
                  final NgnInviteSession.InviteState sessionState = avSession.getState();
                  KinLog.i("SmartChat:NgnSipService",
                      "Existing session call Category is " + avSession.getCallCategory()
                          + " State: " + sessionState);
                  isMusicPlaying = avSession.wasMusicPlaying;
                  if ((avSession.getCallCategory() != callCategory) ||
                      (sessionState == NgnInviteSession.InviteState.INCOMING) ||
                      (sessionState == NgnInviteSession.InviteState.INPROGRESS) ||
                      (sessionState == NgnInviteSession.InviteState.RINGING) ||
                      (callCategory == 1) || avSession.isUSSD) {
                    KinLog.i("SmartChat:NgnSipService",
                        "Call State not matched or USSD session is running send error response");
                    ActionConfig config = new ActionConfig();
                    config.setResponseLine((short) 486, "User Busy");
                    session.hangup(config);
                    config.delete();
                    session.delete();
                    if (!avSession.isUSSD) {
                      String msisdn;
                      if (caller1.equalsIgnoreCase("Private Number")) {
                        msisdn = caller1;
                      } else {
                        msisdn = NgnMsrpUtil.getNumberFromUri(caller1);
                      }

                      NativeService.insertVoiceChatEvent(0L,
                          1, msisdn, true, callCategory);
                    }
                    return -1;
                  }
                }

                String fromTag = message.getSipTagValue("from");
                String toTag = message.getSipTagValue("to");
                String callId = message.getSipHeaderValue("call-id");
                String Contact = message.getContactHeader();
                String contentType = message.getSipHeaderValue("Content-Type");


                KinLog.d("SmartChat:NgnSipService",
                    "Incoming INIVIE:From tag is " + fromTag + " to-Tag: " + toTag);
                KinLog.d("SmartChat:NgnSipService",
                    "Incoming INIVIE:callId header is " + callId);
                KinLog.d("SmartChat:NgnSipService",
                    "On receive call Content-Type: " + contentType);

                if (Contact != null) {
                  KinLog.d("SmartChat:NgnSipService", "Incoming Invite:Contact header is " + Contact);

                  // A Contact with isfocus marks a conference focus calling in. It is accepted at
                  // once, and no NgnAVSession is created or broadcast for it.
                  if (Contact.contains("isfocus")) {
                    KinLog.d("SmartChat:NgnSipService", "Incoming Invite:Auto Accept Conference call");
                    session.accept();
                    return 0;
                  }
                }

                // Create new session
                avSession = NgnAVSession.takeIncomingSession(mSipService.getSipStack(),
                    (CallSession) session, sessionType, message, callCategory, caller1);
                // Category and caller are set again on the new session, together with the dialog
                // identifiers the 200 handler also fills for outgoing calls.
                avSession.setCallCategory(callCategory);
                avSession.setCallerId(caller1);
                avSession.wasMusicPlaying = isMusicPlaying;
                avSession.callId = callId;
                avSession.fromTag = fromTag;
                avSession.toTag = toTag;
                KinLog.d("SmartChat:NgnSipService",
                    " avSession.wasMusicPlaying " + avSession.wasMusicPlaying + " isMusicPlaying ");

                /*
                 * Add stnNumber that has been received in the Feature-Caps header of INVITE
                 * and map it with NgnAVSession_ID to use it later if required.
                 * */
                NgnAVSession.sSessionSTN.put(avSession.getId(), stnNum);

                /*
                 * Handle Call Waiting Scenario.
                 */
                if ((NgnAVSession.getSize() == 2) ||
                    ((contentType != null) && contentType.contains("multipart"))) {
                  // The new session is already counted, so a size of 2 means this is the second
                  // call; a multipart body also marks call waiting. The call-waiting timer rejects
                  // the call with 480 if it is not answered in time.
                  KinLog.e("SmartChat:NgnSipService", "receive second call");
                  avSession.setState(NgnInviteSession.InviteState.CALLWAITING);

                  // broadcast "call waiting" event
                  mSipService.broadcastInviteEvent(new NgnInviteEventArgs(avSession.getId(),
                      NgnInviteEventTypes.CALLWAITING, avSession.getMediaType(), phrase), callCategory);

                  // Start Call Waiting timer if new call is session is "Call Waiting"
                  startCWTimer();
                } else {
                  // broadcast "incoming" event
                  mSipService.broadcastInviteEvent(new NgnInviteEventArgs(avSession.getId(),
                      NgnInviteEventTypes.INCOMING, avSession.getMediaType(), phrase), callCategory);
                }

              }

              return 0;
            }
            case twrap_media_msrp: {
              NgnMsrpSession msrpSession;
              boolean isGroupChat = false;
              LinkedHashSet<NgnPhoneNumber> phoneNumbers = null;
              KinLog.i("SmartChat:NgnSipService", "twrap_media_msrp");
              session = e.takeMsrpSessionOwnership();
              if (session == null) {
                KinLog.e("SmartChat:NgnSipService", "Failed to take MSRP session ownership");
                return -1;
              }
              /*
               *  If CHAT feature is not supported then return reject with default Error
               *  code as 503.
               */
              if (!FeaturesUtil.isChatFeatureEnabled(NgnApplication.getContext())) {
                KinLog.w("SmartChat:NgnSipService",
                    "CHAT feature not supported return from here");
                ActionConfig config = new ActionConfig();
                config.setResponseLine((short) 503, "Service Unavailable");
                session.hangup(config);
                config.delete();
                session.delete();
                return -1;
              }

              // The chat must be addressed to the user's own number; the check passes when either
              // number cannot be extracted.
              String toNum = message.getSipHeaderValue("to");
              String num = NgnMsrpUtil.getNumberFromUri(toNum);
              KinLog.e("SmartChat:NgnSipService", "To Uri num:" + num);

              String selfNumUri = Engine.getInstance().getConfigurationService().getString(
                  "IDENTITY_IMPU.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", "");
              String selfNum = NgnMsrpUtil.getNumberFromUri(selfNumUri);
              KinLog.e("SmartChat:NgnSipService", "Self Uri num:" + selfNum);

              if ((num != null) && (selfNum != null) && (!num.equals(selfNum))) {
                KinLog.e("SmartChat:NgnSipService", "msrp chat is NOT to SELFURI");
                ActionConfig config = new ActionConfig();
                config.setResponseLine((short) 503, "Service Unavailable");
                session.hangup(config);
                config.delete();
                session.delete();
                return -1;
              }

              byte[] bytes = message.getSipContent();
              String filterByteString = null;
              if ((bytes == null) || (bytes.length == 0)) {
                KinLog.e("SmartChat:NgnSipService", "Invalid MESSAGE");
                session.hangup();
                session.delete();
                return -1;
              }

              //Replace '\0' to '\n'
              byte[] filterByte = new byte[bytes.length];
              int k = 0;
              for (int index = 0; index < bytes.length; index++) {
                if (bytes[index] == '\0') {
                  filterByte[k++] = '\n';
                } else {
                  filterByte[k++] = bytes[index];
                }
              }

              ByteArrayOutputStream resList = new ByteArrayOutputStream();
              resList.write(filterByte, 0, filterByte.length);
              String resourceXML = resList.toString();
              KinLog.d("SmartChat:NgnSipService", "Received templist List XML : " + resourceXML);

              // A resource-list body marks a group chat invitation, which needs both the chat and
              // group chat features; without them it is refused with 503.
              if (resourceXML.contains("Content-Type: application/resource-lists+xml")) {
                isGroupChat = true;
                KinLog.i("SmartChat:NgnSipService", "GroupChat is true");
                KinLog.d("SmartChat:NgnSipService", "Received recipient List XML : " + resourceXML);

                if (FeaturesUtil.isChatFeatureEnabled(NgnApplication.getContext())
                    && FeaturesUtil.isGroupChatFeatureEnabled(NgnApplication.getContext())) {
                  int foundEntry = 0;
                  phoneNumbers = new LinkedHashSet<NgnPhoneNumber>();
                  // The inviter comes from referred-by with its first and last characters
                  // stripped, or from From. A From equal to the conference factory with no
                  // referred-by is refused with 488 and returns 0.
                  String refValue = message.getSipHeaderValue("referred-by");
                  if (refValue == null) {
                    refValue = message.getSipHeaderValue("From");
                    String config_fact = NgnEngine.getInstance().getConfigurationService()
                        .getString("RCS_CONF_FACT.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry",
                            "sip:Conference-Factory@conference.example");
                    if (refValue.equalsIgnoreCase(config_fact)) {
                      KinLog.i("SmartChat:NgnSipService",
                          "Referred by is not there and from URI is same as conference URI");
                      ActionConfig config = new ActionConfig();
                      config.setResponseLine((short) 488, "Not Acceptable");
                      session.hangup(config);
                      config.delete();
                      session.delete();

                      return 0;
                    }
                  } else {
                    refValue = refValue.substring(1, refValue.length() - 1);
                    KinLog.i("SmartChat:NgnSipService", "Referred value after mod: " + refValue);
                  }

                  // Each pass takes the text from the next 'entry' to the following '>' and reads
                  // the number from what follows the first '<' in it, or from the whole slice when
                  // there is none, since indexOf then gives -1. Once no entry is left, the inviter
                  // is added in E.164 form without dashes and the user's own number removed. The
                  // LinkedHashSet keeps first-seen order and ignores repeats.
                  do {
                    foundEntry = resourceXML.indexOf("entry", foundEntry);
                    if (foundEntry == -1) {
                      String e4FormatselfNumber = DtoUtils.ConvertNumberToE164(NgnMsrpUtil.getSelfNumber());
                      e4FormatselfNumber = e4FormatselfNumber.replace("-", "");
                      KinLog.d("SmartChat:NgnSipService", "e4FormatselfNumber : " + e4FormatselfNumber);
                      refValue = NgnMsrpUtil.getNumberFromUri(refValue);
                      KinLog.i("SmartChat:NgnSipService", "Referred value: " + refValue);
                      String e4FormatreferedBy = DtoUtils.ConvertNumberToE164(refValue);
                      e4FormatreferedBy = e4FormatreferedBy.replace("-", "");
                      KinLog.d("SmartChat:NgnSipService", "e4FormatreferedBy : " + e4FormatreferedBy);

                      NgnPhoneNumber nph = new NgnPhoneNumber(e4FormatreferedBy);
                      if (!phoneNumbers.contains(nph)) {
                        phoneNumbers.add(nph);
                      } else {
                        KinLog.i("SmartChat:NgnSipService",
                            "Referred value is already member of list");
                      }
                      phoneNumbers.remove(new NgnPhoneNumber(e4FormatselfNumber));
                      break;
                    }

                    int foundClosingAngledBracket = resourceXML.indexOf(">", foundEntry);
                    String sub = resourceXML.substring(foundEntry, foundClosingAngledBracket);
                    KinLog.d("SmartChat:NgnSipService", "URI : " + sub.substring(sub.indexOf("<") + 1));
                    num = sub.substring(sub.indexOf("<") + 1);
                    String number = NgnMsrpUtil.getNumberFromUri(num);
                    phoneNumbers.add(new NgnPhoneNumber(number));
                    foundEntry = foundClosingAngledBracket;
                  } while (true);
                } else {
                  KinLog.w("SmartChat:NgnSipService",
                      "GROUP CHAT feature not supported return from here");
                  ActionConfig config = new ActionConfig();
                  config.setResponseLine((short) 503, "Service Unavailable");
                  session.hangup(config);
                  config.delete();
                  session.delete();
                  return -1;
                }
              } else {
                KinLog.i("SmartChat:NgnSipService", "Received recipient List XML is NULL");
                KinLog.i("SmartChat:NgnSipService", "isGroupChat is FALSE");
                // For a one-to-one chat, the first SIP message embedded in the body is kept so
                // that its text can be stored even if the session is refused.
                filterByteString = resList.toString();
                msrppacket = NgnMsrpUtil.getSipInviteMessage("" + filterByteString);
                KinLog.i("SmartChat:NgnSipService", "First SIP message: " + msrppacket);
              }
              if (isGroupChat) {
                msrpSession = NgnMsrpSession.takeIncomingSession(mSipService.getSipStack(),
                    (MsrpSession) session, message, phoneNumbers);
              } else {
                msrpSession = NgnMsrpSession.takeIncomingSession(mSipService.getSipStack(),
                    (MsrpSession) session, message, null);
              }

              // When no MSRP session could be created, a one-to-one first message is still stored.
              // The INVITE is refused with 503 when it has no SDP and with 486 otherwise, and 0 is
              // returned.
              if (msrpSession == null) {
                if (msrppacket != null) {
                  KinLog.d("SmartChat:NgnSipService", "deferreed Msg : " + msrppacket);
                  String fromUri = message.getSipHeaderValue("From");
                  mSipService.displayFirstMsrpMessage(fromUri, null, 0, msrppacket);
                }
                ActionConfig config = new ActionConfig();
                if (message.getSdpMessage() == null) {
                  config.setResponseLine((short) 503, "Service Unavailable");
                  session.hangup(config);
                } else {
                  config.setResponseLine((short) 486, "Busy Here");
                  session.hangup(config);
                }
                config.delete();
                session.delete();
                return 0;
              }

              // Only chat sessions are accepted here. Other MSRP media types are announced as
              // incoming and left for the user to accept.
              if ((msrpSession != null) && (msrpSession.getMediaType() == NgnMediaType.Chat)) {
                KinLog.i("SmartChat:NgnSipService", "Calling accept");
                msrpSession.accept();
                KinLog.d("SmartChat:NgnSipService", " After Calling accept msrpState is : "
                    + msrpSession.msrpState);
                String fromUri = msrpSession.getToUri();
                mSipService.displayFirstMsrpMessage(fromUri, msrpSession, msrpSession.getGroupId(),
                    msrppacket);
              }
              // broadcast "incoming" event
              mSipService.broadcastInviteEvent(
                  new NgnInviteEventArgs(msrpSession.getId(),
                      NgnInviteEventTypes.INCOMING, msrpSession.getMediaType(), phrase));
            }
            break;
            default: {
              KinLog.e("SmartChat:NgnSipService", "Invalid media type");
              return 0;
            }
          }

          break;
        }

        case tsip_i_request: {
          SipMessage sipMessage = e.getSipMessage();
          NgnSipSession mySession;
          KinLog.d("SmartChat:NgnSipService", "Receivng gError : " + gError);
          KinLog.d("SmartChat:NgnSipService", "onInviteEvent : " + phrase);
          // In-dialog requests on an existing INVITE session. A session id of 0 is ignored.
          if (session != null) {
            long sessionID = session.getId();
            if (sessionID != 0L) {
              // For a chat session, an ACK or a media start failure triggers display of deferred
              // messages, and an error value of -1 hangs the chat up. For a group session the
              // route header is taken from the second Record-Route value, or from the first when
              // there is only one.
              if ((phrase.compareToIgnoreCase("Incoming ACK") == 0)
                  || (phrase.compareToIgnoreCase("Failed to Start Media Session") == 0)) {
                mySession = NgnMsrpSession.getSession(session.getId());
                if ((mySession != null)
                    && (((NgnInviteSession) mySession).getMediaType() == NgnMediaType.Chat)) {
                  KinLog.d("SmartChat:NgnSipService", "calling method to display deferred messages");
                  if (gError == -1) {
                    KinLog.w("SmartChat:NgnSipService", "Calling Hangup");
                    ((NgnMsrpSession) mySession).hangUp();
                  }
                  if (NgnMsrpSession.isGroupSession(mySession.getId())) {
                    KinLog.d("SmartChat:NgnSipService", "receive ACK for group session");
                    routeHeader = sipMessage.getSipHeaderValue("Record-Route", 1L);
                    if (routeHeader == null) {
                      routeHeader = sipMessage.getSipHeaderValue("Record-Route");
                    }
                    NgnGroupInfo groupInfo = ProviderUtil.getGroupInfoFromDB(NgnApplication.getContext(),
                        mySession.getGroupId());
                    KinLog.d("SmartChat:NgnSipService", "ACK received conferenceId=  " + groupInfo.conferenceId);
                  }
                }
              }

              if (sipMessage != null) {
                mySession = NgnAVSession.getSession(sessionID);
                if (mySession != null) {
                  // An ACK while the call is already INCALL is broadcast as CONNECTED_ACK with
                  // code 200.
                  if (phrase.equalsIgnoreCase("Incoming ACK")
                      && (NgnAVSession.getSession(sessionID).getState() == NgnInviteSession.InviteState.INCALL)) {
                    KinLog.d("SmartChat:NgnSipService", "Broadcast Incoming ACK");
                    NgnAVSession avSession = NgnAVSession.getSession(sessionID);
                    mSipService.broadcastInviteEvent(new NgnInviteEventArgs(sessionID,
                        NgnInviteEventTypes.CONNECTED_ACK, avSession.getMediaType(), phrase), (short) 200,
                        avSession.getRemotePartyUri(), avSession.getCallCategory());
                  }

                  String contentType;
                  // Of in-dialog INFO, only these three content types are handled: device info is
                  // broadcast, the MSML dialog starts the SIP info tone, and USSD XML becomes an
                  // intermediate USSD response.
                  if (sipMessage.getRequestType() == tsip_request_type_t.tsip_INFO) {
                    contentType = sipMessage.getSipHeaderValue("c");
                    KinLog.d("SmartChat:NgnSipService", "Content Type receive: " + contentType);
                    if (NgnStringUtils.equals(contentType, "doubango/device-info", true)) {
                      byte[] content = sipMessage.getSipContent();
                      if (content != null) {
                        String[] values = new String(content).split("\r\n");
                        for (String value : values) {
                          if (value != null) {
                            String[] kvp = value.split(":");
                            int length = kvp.length;
                          }
                        }
                        mSipService.broadcastInviteEvent(new NgnInviteEventArgs(session.getId(),
                            NgnInviteEventTypes.REMOTE_DEVICE_INFO_CHANGED,
                            ((NgnInviteSession) mySession).getMediaType(), phrase));
                      }
                    } else if (NgnStringUtils.equals(contentType,
                        "application/vnd.radisys.msml-dialog-base+xml", true)) {
                      byte[] content = sipMessage.getSipContent();
                      String tempString = new String(content);
                      KinLog.d("SmartChat:NgnSipService", "OnInviteEvent SipContent : " + tempString);
                      NgnEngine.getInstance().getSoundService().startSIPInfoTone();
                    } else if (NgnStringUtils.equals(contentType, "application/vnd.3gpp.ussd+xml", true)) {
                      byte[] content = sipMessage.getSipContent();
                      String responseXml = new String(content);
                      KinLog.d("SmartChat:NgnSipService", "OnInviteEvent Info SipContent : " + responseXml);
                      mSipService.broadcastUssdResponse(responseXml,
                          NgnIntentUtils.UssdResponseType.Intermediate, (short) 0);
                    }
                  }

                  // A NOTIFY inside the INVITE dialog reports either a REFER outcome as a sipfrag
                  // or conference membership as conference-info.
                  if (sipMessage.getRequestType() == tsip_request_type_t.tsip_NOTIFY) {
                    contentType = sipMessage.getSipHeaderValue("c");
                    KinLog.d("SmartChat:NgnSipService",
                        "Sip Notify Content Type receive on invite dialog: " + contentType);
                    byte[] content = sipMessage.getSipContent();
                    String tempString = new String(content);
                    if (NgnStringUtils.equals(contentType, "message/sipfrag", true)) {
                      KinLog.d("SmartChat:NgnSipService", "Tsip_Notify: xml Schema: " + tempString);
                      // A fragment containing 100 is provisional and ignored. One with neither 200
                      // nor 503 ends this call; the counter then resets when exactly one result
                      // came before, and otherwise counts this failure. A fragment with 200 or 503
                      // counts as a success and stores the participant URI with the call's session
                      // time. These are substring checks on the whole fragment.
                      if (tempString.contains("100")) {
                        KinLog.d("SmartChat:NgnSipService", "Received 100 Trying");
                        break;
                      }
                      if (!tempString.contains("200") && !tempString.contains("503")) {
                        KinLog.d("SmartChat:NgnSipService", "Received non-2xx response end the call");
                        session.hangup();
                        if (conferenceParticipantCount == 1) {
                          KinLog.d("SmartChat:NgnSipService", "success response for one and failure for another");
                          conferenceParticipantCount = 0;
                          break;
                        }
                        conferenceParticipantCount++;
                        break;
                      }
                      conferenceParticipantCount++;
                      long call_Duration = ((NgnAVSession) mySession).getSessionTime();
                      KinLog.d("SmartChat:NgnSipService", "Received 200 OK for Sip refer count: "
                          + conferenceParticipantCount + " CallDuration: " + call_Duration);
                      synchronized (NgnAVSession.conference_Member) {
                        NgnAVSession.conference_Member.put(((NgnAVSession) mySession).getRemotePartyUri(),
                            call_Duration);
                        KinLog.d("SmartChat:NgnSipService",
                            "NgnAVSession.conference_Member.get(((NgnAVSession)mySession).getRemotePartyUri()): "
                                + String.valueOf(NgnAVSession.conference_Member.get(
                                    ((NgnAVSession) mySession).getRemotePartyUri()))
                                + "(NgnAVSession)mySession).getRemotePartyUri(): "
                                + ((NgnAVSession) mySession).getRemotePartyUri());
                      }
                      if (conferenceParticipantCount == MAX_CONF_PARTICIPANTS) {
                        KinLog.d("SmartChat:NgnSipService", "Notify received for both participant");
                        conferenceParticipantCount = 0;
                      }
                      break;
                    }

                    // Each user entity yields a URI and a status. For user
                    // entity="sip:+15550100@host" state="full" the URI runs from two characters
                    // after the first = to two characters before state, giving sip:+15550100@host.
                    // The status is connected when the entry, up to its closing user>, contains
                    // connected but not disconnected.
                    if (NgnStringUtils.equals(contentType, "application/conference-info+xml", true)) {
                      KinLog.d("SmartChat:NgnSipService", "Receive notify request for Conference");
                      ArrayList<String> uri_array = new ArrayList<String>();
                      ArrayList<String> status_array = new ArrayList<String>();
                      int foundEntry = 0;
                      KinLog.d("SmartChat:NgnSipService", "Tsip_Notify: xml Schema: " + tempString);
                      while (true) {
                        foundEntry = tempString.indexOf("user entity", foundEntry);
                        // Once every entry is read, each departed participant that is still a
                        // conference member is logged with a duration equal to the current time
                        // minus the stored value and removed from the member map. A pending
                        // conference REFER is then sent once.
                        if (foundEntry == -1) {
                          // Log call events for participants that left the conference
                          for (int i1 = 0; i1 < status_array.size(); i1++) {
                            String temp = status_array.get(i1);
                            KinLog.d("SmartChat:NgnSipService", "temp_status: " + temp);
                            if (temp.equalsIgnoreCase("Terminated")
                                || temp.equalsIgnoreCase("Terminate")
                                || temp.equalsIgnoreCase("disconnected")) {
                              String temp_Uri = NgnMsrpUtil.getValidSipUri(uri_array.get(i1));
                              KinLog.d("SmartChat:NgnSipService", "temp_status URI: "
                                  + uri_array.get(i1) + " temp_URI: " + temp_Uri);
                              synchronized (NgnAVSession.conference_Member) {
                                Iterator<Map.Entry<String, Long>> entries =
                                    NgnAVSession.conference_Member.entrySet().iterator();
                                while (entries.hasNext()) {
                                  Map.Entry<String, Long> entry = entries.next();
                                  String uri = entry.getKey();
                                  long callTime = entry.getValue().longValue();
                                  KinLog.d("SmartChat:NgnSipService", "duration: " + callTime);
                                  if (uri.equalsIgnoreCase(temp_Uri)) {
                                    long duration = new Date().getTime() - callTime;
                                    NativeService.insertVoiceChatEvent(duration, 4, uri_array.get(i1), true, 2);
                                    NgnAVSession.conference_Member.remove(uri);
                                    break;
                                  }
                                }
                              }
                            }
                          }
                          if (isConference) {
                            KinLog.d("SmartChat:NgnSipService", "Seding REFER to conference participants");
                            NgnAVSession.sendRefer(sessionID);
                            isConference = false;
                          }
                          break;
                        }

                        int foundClosingAngledBracket = tempString.indexOf(">", foundEntry);
                        int end_user_entity = tempString.indexOf("user>", foundEntry);
                        String sub = (foundClosingAngledBracket != -1)
                            ? tempString.substring(foundEntry, foundClosingAngledBracket) : null;
                        int equalsIndex = (sub != null) ? sub.indexOf("=") : -1;
                        int stateIndex = (sub != null) ? sub.indexOf("state") : -1;
                        // A malformed entry moves the search to the end of the body, so the next
                        // indexOf returns -1 and parsing finishes with the entries already
                        // collected.
                        if ((sub == null) || (end_user_entity == -1) || (equalsIndex == -1)
                            || ((stateIndex - 2) < (equalsIndex + 2))) {
                          KinLog.e("SmartChat:NgnSipService", "Malformed conference-info user entry");
                          foundEntry = tempString.length();
                          continue;
                        }
                        String Uri = sub.substring(equalsIndex + 2, stateIndex - 2);
                        String status;
                        if ((tempString != null)
                            && tempString.substring(foundEntry, end_user_entity).contains("connected")
                            && !tempString.substring(foundEntry, end_user_entity).contains("disconnected")) {
                          status = "connected";
                        } else {
                          status = "disconnected";
                        }
                        uri_array.add(Uri);
                        status_array.add(status);
                        KinLog.d("SmartChat:NgnSipService", "URI ==>" + Uri);
                        KinLog.d("SmartChat:NgnSipService", "status ==>" + status);
                        foundEntry = end_user_entity + 5;
                      }
                    }
                  }
                }
              }
            }
          }
          break;
        }

        case tsip_ao_request: {
          // Responses to requests sent by this side in an INVITE dialog. A 200 to a SUBSCRIBE
          // marks the session REFERRED, and a 3xx to 6xx hands the refer failure to a separate
          // thread.
          long sessionId = (session != null) ? session.getId() : -1;
          SipMessage msg = e.getSipMessage();
          KinLog.d("SmartChat:NgnSipService", "Received tsip_ao_request reqType = "
              + msg.getRequestType());
          if (msg.getRequestType() == tsip_request_type_t.tsip_SUBSCRIBE) {
            if (code == 200) {
              KinLog.d("SmartChat:NgnSipService", "200 OK for subscribe is received");
              NgnAVSession.getSession(sessionId).setReferredState(NgnInviteSession.ReferredState.REFERRED);
            } else if ((code >= 300) && (code <= 699)) {
              KinLog.d("SmartChat:NgnSipService", "3XX-6XX response is received for subscribe");
              Thread referHandlerThread = new Thread(new MySipCallback.ReferFinalResponseHandler(sessionId));
              referHandlerThread.start();
            }
          } else {
            if (sessionId >= 0) {
              NgnSipSession mySession = NgnAVSession.getSession(sessionId);
              if (mySession == null) {
                mySession = NgnMsrpSession.getSession(sessionId);
              }

              if (mySession == null) {
                break;
              }

              String pEarlyMedia;
              KinLog.d("SmartChat:NgnSipService", "Code value: " + code);
              // Local ringback is requested through a RINGING broadcast only for an AV session,
              // only when P-Early-Media is absent or contains neither sendonly nor sendrecv, and
              // only when no ringback was recorded yet. The session goes to RINGING in every case,
              // and P-Early-Media and Accept are removed from the session's headers.
              if (code == 180) {//Ringing
                pEarlyMedia = msg.getSipHeaderValue("P-Early-Media");

                if (pEarlyMedia != null) {
                  pEarlyMedia = pEarlyMedia.toLowerCase();
                }

                if (((pEarlyMedia == null) || ((pEarlyMedia != null) &&
                    !(pEarlyMedia.contains("sendonly") || pEarlyMedia.contains("sendrecv")))) &&
                    (mySession instanceof NgnAVSession) && !((NgnAVSession) mySession).isRBTPlayed()) {
                  KinLog.d("SmartChat:NgnSipService", "P-Early-Media is not present , so start local ringbacktone");
                  mSipService.broadcastInviteEvent(new NgnInviteEventArgs(mySession.getId(),
                      NgnInviteEventTypes.RINGING, ((NgnInviteSession) mySession).getMediaType(), phrase), code);
                }
                KinLog.d("SmartChat:NgnSipService", "remove header on 180");
                ((NgnInviteSession) mySession).setState(NgnInviteSession.InviteState.RINGING);
                session.removeHeader("P-Early-Media");
                session.removeHeader("Accept");
              } else if (code == 183) {
                pEarlyMedia = msg.getSipHeaderValue("P-Early-Media");

                if (pEarlyMedia != null) {
                  pEarlyMedia = pEarlyMedia.toLowerCase();
                }

                if ((pEarlyMedia != null) && (pEarlyMedia.contains("sendonly") || pEarlyMedia.contains("sendrecv"))) {
                  KinLog.d("SmartChat:NgnSipService", "P-Early-Media is present , so stop local ringbacktone if its ringing");
                  if (NgnAVSession.hasCallRingingOrEarlyMediaSession()) {
                    NgnEngine.getInstance().getSoundService().stopRingBackTone();
                  }
                } else if (mySession instanceof NgnAVSession) {
                  ((NgnAVSession) mySession).setRBTPlayed();
                }
                KinLog.d("SmartChat:NgnSipService", "remove header on 183");
                session.removeHeader("P-Early-Media");
                session.removeHeader("Accept");
              } else if ((code >= 300) && (code <= 699)) {
                KinLog.e("SmartChat:NgnSipService", "Received " + phrase);
                int connNetType = NgnNetworkService.getNetworkTypeConnect();

                if (mIcrInstance == null) {
                  mIcrInstance = AppLibIntf.getCarrierRulesInstance();
                }
                mIcrInstance.onCallFailed(AnalyticsUtil.CallFailed_2xx, connNetType);

                if (NgnMsrpSession.isGroupSession(mySession.getId())) {
                  handle404ResponseForInvite(mySession.getGroupId());
                } else {
                  NgnMsrpSession msrpSession = NgnMsrpSession.getSession(sessionId);
                  if (null != msrpSession) {
                    handleInviteError(mySession.getRemotePartyUri(), msrpSession);
                  }
                }

                String toUri = msg.getSipHeaderValue("To");
                KinLog.d("SmartChat:NgnSipService", "Receive error for Invite: " + toUri);
                clearCallOnConferenceFail(sessionId);
              } else if (code == 200) {
                KinLog.e("SmartChat:NgnSipService", "Recieved 200 OK for INVITE sessionId = " + mySession.getId() + "sessionId = " + sessionId);
                if (NgnMsrpSession.isGroupSession(mySession.getId())) {
                  int groupId = mySession.getGroupId();
                  KinLog.e("SmartChat:NgnSipService", "Recieved 200 OK for Group session INVITE");
                  String conferenceId = null;
                  if (msg != null) {
                    String Contact = msg.getSipHeaderValue("Contact");
                    KinLog.d("SmartChat:NgnSipService", "Contact header is " + Contact);
                    int end = Contact.lastIndexOf(">");
                    KinLog.d("SmartChat:NgnSipService", "Contact.lastIndexOf(>)=  " + end);
                    if (end > 0) {
                      conferenceId = Contact.substring(1, Contact.lastIndexOf(">"));
                    }
                    KinLog.d("SmartChat:NgnSipService", "conferenceId=  " + conferenceId);
                    if (conferenceId != null) {
                      updateConferenceIdForGroupChat(groupId, conferenceId);
                    }
                    KinLog.i("SmartChat:NgnSipService", "Route Header value received in Invite 200Ok: " + routeHeader);
                  } else {
                    KinLog.d("SmartChat:NgnSipService", "msg  is null ");
                  }
                } else {
                  if (NgnAVSession.hasSession(mySession.getId())) {
                    KinLog.i("SmartChat:NgnSipService", "Recieved 200 OK for AV INVITE sessionId = " + mySession.getId() + "sessionId = "
                        + sessionId);
                    NgnAVSession avSession = NgnAVSession.getSession(mySession.getId());
                    if (msg != null) {
                      String Contact = msg.getContactHeader();
                      KinLog.d("SmartChat:NgnSipService", "Contact header is " + Contact);
                      // Conference_URI is the Contact text from its last sip: to its first ;, kept
                      // only when both are found after position 0. IR92_3WC set to false
                      // subscribes to the conference package inside the INVITE dialog, true uses a
                      // separate subscription to the conference id, and any other value sends no
                      // subscription.
                      if (Contact.contains("isfocus") && NgnAVSession.isConferenceCallRunning()) {
                        String conferenceId = null;
                        int start = 0;
                        int end = 0;
                        String iR92_3Wc = Engine.getInstance().getConfigurationService().getString(
                            "IR92_3WC.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", "false");
                        KinLog.d("SmartChat:NgnSipService", "iR923Wc= " + iR92_3Wc);

                        String Contact_hdr = msg.getSipHeaderValue("Contact");
                        KinLog.d("SmartChat:NgnSipService", "Contact header is " + Contact_hdr);
                        end = Contact_hdr.lastIndexOf(">");
                        KinLog.d("SmartChat:NgnSipService", "Contact_hdr.lastIndexOf(>)=  " + end);
                        if (end > 0) {
                          conferenceId = Contact_hdr.substring(1, Contact_hdr.lastIndexOf(">"));
                        }
                        KinLog.d("SmartChat:NgnSipService", "conferenceId=  " + conferenceId);

                        start = Contact.lastIndexOf("sip:");
                        end = Contact.indexOf(";");
                        KinLog.d("SmartChat:NgnSipService", "Contact.lastIndexOf(;)=  " + end);
                        if (start > 0 && end > 0) {
                          Conference_URI = Contact.substring(start, end);
                        }
                        KinLog.d("SmartChat:NgnSipService", "Conference_URI=  " + Conference_URI);

                        AVChat.conferenceCallConnected(session.getId());
                        avSession.addHeader("Accept", "application/conference-info+xml");

                        if (iR92_3Wc.equalsIgnoreCase("false")) {
                          KinLog.i("SmartChat:NgnSipService", "Sending Subscribe over INVITE Dialog");
                          avSession.addHeader("Event", "conference");
                          if (avSession.sendSubscribe()) {
                            KinLog.i("SmartChat:NgnSipService", "Sending Subscribe Successfull");
                            avSession.removeHeader("Event");
                            isConference = true;
                          } else {
                            KinLog.w("SmartChat:NgnSipService", "Sending Subscribe UnSuccessfull");
                          }
                        } else if (iR92_3Wc.equalsIgnoreCase("true")) {
                          NgnSubscriptionSession gCSubscribeSession = NgnSubscriptionSession.createOutgoingSession(mSipStack, conferenceId,
                              NgnSubscriptionSession.EventPackageType.Conference);
                          KinLog.i("SmartChat:NgnSipService", "Sending Subscribe over Separate Dialog");
                          if (gCSubscribeSession.subscribe()) {
                            KinLog.i("SmartChat:NgnSipService", "Sending Subscribe Successfull");
                            isConference = true;
                          } else {
                            KinLog.w("SmartChat:NgnSipService", "Sending Subscribe UnSuccessfull");
                          }
                        }
                      } else {

                        ((NgnAVSession) mySession).callId = msg.getSipHeaderValue("call-id");
                        ((NgnAVSession) mySession).fromTag = msg.getSipTagValue("from");
                        ((NgnAVSession) mySession).toTag = msg.getSipTagValue("to");

                        // For an ordinary call, the dialog identifiers and any STN number in the
                        // 200 are stored on the session, as the incoming-call path does.
                        KinLog.d("SmartChat:NgnSipService", "From tag is " + ((NgnAVSession) mySession).fromTag + " toTag: "
                            + ((NgnAVSession) mySession).toTag);
                        KinLog.d("SmartChat:NgnSipService", "callId header is " + ((NgnAVSession) mySession).callId);

                        /*If the Feature-Caps header is present, it carries the STN number
                         * between '<' and '>'*/
                        String stnNumUri = msg.getSipHeaderValue("Feature-Caps");
                        String stnNum = null;
                        if (!NgnStringUtils.isNullOrEmpty(stnNumUri)) {
                          final int startIndex = stnNumUri.indexOf('<') + 1;
                          final int endIndex = stnNumUri.indexOf('>');
                          if (endIndex > 1) {
                            stnNum = NgnUriUtils.getValidPhoneNumber(stnNumUri.substring(startIndex, endIndex));

                            /*Map stnNumber with NgnAVSession_ID*/
                            avSession = NgnAVSession.getSession(sessionId);
                            NgnAVSession.sSessionSTN.put(avSession.getId(), stnNum);
                          }
                          KinLog.i("SmartChat:NgnSipService", "Stack ID : " + sessionId + " Java object ID: " + avSession.getId());
                        }

                        KinLog.i("SmartChat:NgnSipService", "On receiving INVITE 200 OK stnNumber: " + stnNum);
                      }
                    }
                  } else {
                    // A 200 to a one-to-one chat INVITE confirms the first message: it leaves the
                    // sending list and sFirstMessageId and is given status 1.
                    String toUri = NgnMsrpUtil.getNumberFromUri(mySession.getRemotePartyUri());
                    String messageId = NgnMsrpSession.sFirstMessageId.get(toUri);
                    KinLog.d("SmartChat:NgnSipService", "Recieved 200 OK , messageId: " + messageId
                        + " toUri: " + toUri);
                    NgnMsrpSession msrpSession = NgnMsrpSession.getSession(sessionId);
                    if (msrpSession != null) {
                      if (msrpSession.sendingMessagesList != null) {
                        KinLog.d("SmartChat:NgnSipService", "Recieved 200 OK , sending message list is not null");
                        synchronized (msrpSession.sendingMessagesList) {
                          msrpSession.sendingMessagesList.remove(messageId);
                        }
                      }

                      if (messageId != null) {
                        NgnMsrpSession.sFirstMessageId.remove(toUri);

                        INgnDatabaseService dbService = NgnEngine.getInstance().getDatabaseService();
                        dbService.updateChatMessageStatus(messageId, 1,
                            NgnMsrpSession.DEFAULT_MSG_RETRY_CNT);
                      }
                    }
                  }
                }
              } else if (code > 299) {
                NgnMsrpSession msrpSession = NgnMsrpSession.getSession(sessionId);
                if (!NgnMsrpSession.isGroupSession(mySession.getId()) && (null != msrpSession)) {
                  handleInviteError(mySession.getRemotePartyUri(), msrpSession);
                }

                String toUri = msg.getSipHeaderValue("To");
                KinLog.d("SmartChat:NgnSipService", "Receive error for Invite: " + toUri);
                clearCallOnConferenceFail(sessionId);
              }

              // broadcast "sip" event
              mSipService.broadcastInviteEvent(new NgnInviteEventArgs(mySession.getId(),
                  NgnInviteEventTypes.SIP_RESPONSE, ((NgnInviteSession) mySession).getMediaType(),
                  phrase), code);
            }
          }
          break;
        }

        // The transfer was accepted, so REFERs now go to the conference participants of this
        // session.
        case tsip_o_ect_accepted: {
          KinLog.d("SmartChat:NgnSipService", "Receive tsip_o_ect_accepted: ");
          long sessionId = (session != null) ? session.getId() : -1;

          KinLog.d("SmartChat:NgnSipService", "Seding REFER to conference participants");
          NgnAVSession.sendRefer(sessionId);
          break;
        }

        //Requester
        case tsip_o_ect_notify: {
          // Counts transfer NOTIFY outcomes like the sipfrag handler: Trying is ignored, OK counts
          // a success, and anything else hangs up and applies the same reset-or-count rule.
          KinLog.d("SmartChat:NgnSipService", "Receive tsip_o_ect_notify: ");
          long sessionId = (session != null) ? session.getId() : -1;
          KinLog.d("SmartChat:NgnSipService", "Tsip_Notify: xml Schema phrase: " + phrase);
          if (phrase.contains("Trying")) {
            // The SIP status code is 100, so the participant is not counted as having accepted the call
            KinLog.d("SmartChat:NgnSipService", "Received 100 Trying");
          } else if (phrase.contains("OK")) {
            conferenceParticipantCount++;
            if (conferenceParticipantCount == MAX_CONF_PARTICIPANTS) {
              KinLog.d("SmartChat:NgnSipService", "Notify received for both participant");
              conferenceParticipantCount = 0;
            }
          } else {
            KinLog.d("SmartChat:NgnSipService", "Received non-2xx response end the call");
            session.hangup();
            if ((conferenceParticipantCount == 1)) {
              KinLog.d("SmartChat:NgnSipService", "success response for one and failure for another");
              conferenceParticipantCount = 0;
            } else {
              conferenceParticipantCount++;
            }
          }
          break;
        }

        case tsip_m_early_media: {
          // The media events from here on look the session up as AV first and MSRP second, and do
          // nothing when neither knows the id.
          NgnSipSession mySession = NgnAVSession.getSession(session.getId());
          if (mySession == null) {
            mySession = NgnMsrpSession.getSession(session.getId());
            if (mySession == null) {
              break;
            }
          }
          ((NgnInviteSession) mySession).setState(NgnInviteSession.InviteState.EARLY_MEDIA);
          mSipService.broadcastInviteEvent(new NgnInviteEventArgs(session.getId(),
              NgnInviteEventTypes.EARLY_MEDIA, ((NgnInviteSession) mySession).getMediaType(),
              phrase));
          break;
        }

        case tsip_m_updating: {
          NgnSipSession mySession = NgnAVSession.getSession(session.getId());
          if (mySession == null) {
            mySession = NgnMsrpSession.getSession(session.getId());
            if (mySession == null) {
              break;
            }
          }
          mSipService.broadcastInviteEvent(new NgnInviteEventArgs(session.getId(),
              NgnInviteEventTypes.MEDIA_UPDATING, ((NgnInviteSession) mySession).getMediaType(),
              phrase));
          break;
        }

        case tsip_m_updated: {
          NgnSipSession mySession = NgnAVSession.getSession(session.getId());
          if (mySession == null) {
            mySession = NgnMsrpSession.getSession(session.getId());
            if (mySession == null) {
              break;
            }
          }

          if (mySession instanceof NgnAVSession) {
            NgnAVSession.handleMediaUpdate(mySession.getId(), e.getMediaType());
          }
          mSipService.broadcastInviteEvent(new NgnInviteEventArgs(session.getId(),
              NgnInviteEventTypes.MEDIA_UPDATED, ((NgnInviteSession) mySession).getMediaType(),
              phrase));
          break;
        }

        case tsip_m_local_hold_ok: {
          NgnSipSession mySession = NgnAVSession.getSession(session.getId());
          if (mySession == null) {
            mySession = NgnMsrpSession.getSession(session.getId());
            if (mySession == null) {
              break;
            }
          }

          KinLog.d("SmartChat:NgnSipService", "Receive hold resposne as hold success");
          ((NgnInviteSession) mySession).setLocalHold(true);
          ((NgnInviteSession) mySession).setState(NgnInviteSession.InviteState.HOLD);
          // After a successful hold, a waiting call is accepted. The hold broadcast is skipped
          // while a conference call runs.
          NgnAVSession avSession = NgnAVSession.getCallWaitingSession();
          if (avSession != null) {
            KinLog.d("SmartChat:NgnSipService", "Accept call waiting after hold success");
            avSession.acceptCall();
          }
          if (!NgnAVSession.isConferenceCallRunning()) {
            mSipService.broadcastInviteEvent(new NgnInviteEventArgs(session.getId(),
                NgnInviteEventTypes.LOCAL_HOLD_OK, ((NgnInviteSession) mySession).getMediaType(),
                phrase));
          }
          break;
        }

        case tsip_m_local_hold_nok: {
          long sessionID = session.getId();
          NgnSipSession mySession = NgnAVSession.getSession(sessionID);
          if (mySession == null) {
            mySession = NgnMsrpSession.getSession(sessionID);
            if (mySession == null) {
              break;
            }
          }
          KinLog.d("SmartChat:NgnSipService", "Receive hold resposne as hold failure");
          NgnMediaType mediaType = ((NgnInviteSession) mySession).getMediaType();
          // When the failed hold belongs to one of two calls, that call is hung up and the MCS
          // unhold flag cleared. A waiting call is still accepted afterwards.
          if (NgnAVSession.getSize() == 2) {
            session.hangup();
            session.delete();
            AVChat.isMCSUnhold = false;
          }
          // Check for call waiting
          NgnAVSession avSession = NgnAVSession.getCallWaitingSession();
          if (avSession != null) {
            KinLog.d("SmartChat:NgnSipService", "Accept call waiting after hold failure");
            avSession.acceptCall();
          }

          mSipService.broadcastInviteEvent(new NgnInviteEventArgs(sessionID,
              NgnInviteEventTypes.LOCAL_HOLD_NOK, mediaType, phrase));
          break;
        }

        case tsip_m_local_resume_ok: {
          NgnSipSession mySession = NgnAVSession.getSession(session.getId());
          if (mySession == null) {
            mySession = NgnMsrpSession.getSession(session.getId());
            if (mySession == null) {
              break;
            }
          }
          KinLog.d("SmartChat:NgnSipService", "Receive resume resposne as resume success");
          ((NgnInviteSession) mySession).setLocalHold(false);
          ((NgnInviteSession) mySession).setState(NgnInviteSession.InviteState.INCALL);
          if (AVChat.isMCSUnhold) {
            AVChat.isMCSUnhold = false;
          }
          mSipService.broadcastInviteEvent(new NgnInviteEventArgs(session.getId(),
              NgnInviteEventTypes.LOCAL_RESUME_OK, ((NgnInviteSession) mySession).getMediaType(),
              phrase));
          break;
        }

        case tsip_m_local_resume_nok: {
          long sessionID = session.getId();
          NgnSipSession mySession = NgnAVSession.getSession(sessionID);
          if (mySession == null) {
            mySession = NgnMsrpSession.getSession(sessionID);
            if (mySession == null) {
              break;
            }
          }
          KinLog.d("SmartChat:NgnSipService", "Receive resume resposne as resume failure");
          NgnMediaType mediaType = ((NgnInviteSession) mySession).getMediaType();

          // A failed resume ends the call when two calls exist or an MCS unhold was in progress;
          // the failure is broadcast either way.
          if ((NgnAVSession.getSize() == 2) || AVChat.isMCSUnhold) {
            KinLog.i("SmartChat:NgnSipService", "Background CALL Resume failed hence clearing the session");
            session.hangup();
            session.delete();
          }
          mSipService.broadcastInviteEvent(new NgnInviteEventArgs(sessionID,
              NgnInviteEventTypes.LOCAL_RESUME_NOK, mediaType, phrase));
          break;
        }

        case tsip_m_remote_hold: {
          NgnSipSession mySession = NgnAVSession.getSession(session.getId());
          if (mySession == null) {
            mySession = NgnMsrpSession.getSession(session.getId());
            if (mySession == null) {
              break;
            }
          }
          ((NgnInviteSession) mySession).setRemoteHold(true);
          ((NgnInviteSession) mySession).setState(NgnInviteSession.InviteState.REMOTEHOLD);
          mSipService.broadcastInviteEvent(new NgnInviteEventArgs(session.getId(),
              NgnInviteEventTypes.REMOTE_HOLD, ((NgnInviteSession) mySession).getMediaType(),
              phrase));
          break;
        }

        case tsip_m_remote_resume: {
          NgnSipSession mySession = NgnAVSession.getSession(session.getId());
          if (mySession == null) {
            mySession = NgnMsrpSession.getSession(session.getId());
            if (mySession == null) {
              break;
            }
          }

          ((NgnInviteSession) mySession).setRemoteHold(false);
          ((NgnInviteSession) mySession).setState(NgnInviteSession.InviteState.INCALL);
          mSipService.broadcastInviteEvent(new NgnInviteEventArgs(session.getId(),
              NgnInviteEventTypes.REMOTE_RESUME, ((NgnInviteSession) mySession).getMediaType(),
              phrase));
          break;
        }

        default:
          break;
      }

      return 0;
    }

    /**
     * Runs off the callback thread after a refer-related SUBSCRIBE fails. For an AV session it
     * resets the refer state on both the referring and the referred session, clears the E.164
     * request flag when CTI is enabled, and resumes and restarts the suspended media, so the call
     * continues without transfer.
     */
    static class ReferFinalResponseHandler implements Runnable {
      long sessionId;

      ReferFinalResponseHandler(long sessId) {
        sessionId = sessId;
      }

      @Override
      public void run() {
        if (sessionId >= 0) {
          NgnSipSession mySession = NgnAVSession.getSession(sessionId);
          if (mySession == null) {
            mySession = NgnMsrpSession.getSession(sessionId);
          }

          if (mySession == null) {
            return;
          }

          if (NgnMsrpSession.isGroupSession(mySession.getId())) {
            KinLog.d("SmartChat:NgnSipService", "Get 3xx-6xx response for Refer in a Group Chat");
          } else if (NgnAVSession.hasSession(mySession.getId())) {
            KinLog.d("SmartChat:NgnSipService", "Receive 3XX-6XX for REFER session");

            NgnMediaType mediaType = NgnMediaType.AudioVideo;
            NgnAVSession avSession = (NgnAVSession) mySession;
            NgnAVSession remoteSession = NgnAVSession.getSession(NgnAVSession.mReferSessionId);
            if (null != remoteSession) {
              remoteSession.resetReferParams();
            }
            mediaType = avSession.getMediaType();
            avSession.resetReferParams();

            if (FeaturesUtil.isCTIFeatureEnabled(NgnApplication.getContext())) {
              if (avSession != null) {
                KinLog.d("SmartChat:NgnSipService", "resetting isElloToE164Request flag");
                avSession.isElloToE164Request = false;
              }
            }
            KinLog.w("SmartChat:NgnSipService",
                "Call will not be transferred;Send start media event ");
            mySession.getMediaSessionMgr().mediaMgrUnSuspend();
            NgnAVSession.sendStartMedia(sessionId, mediaType);
          }
        }
      }
    }

		// RP causes after which an SMS delivery may be retried
		boolean is_temporary_sms_rp_error(int cause){
			KinLog.d("SmartChat:NgnSipService", "is_temporary_sms_rp_error : cause : " + cause);
			return (cause == 27)
					|| (cause == 41)
					|| (cause == 42)
					|| (cause == 47)
					|| (cause == 111)
					|| (cause == 127)
					|| (cause == 38)
					|| (cause == 130)
					|| (cause == 143)
					|| (cause == 159)
					|| (cause == 175)
					|| (cause == 192)
					|| (cause == 194)
					|| (cause == 255);
		}

		/**
		 * Only protocol identifier 0 is accepted; any other value leads to the SMS-DELIVER being
		 * refused.
		 */
		boolean isPIDSupported(int pid){
			KinLog.d("SmartChat:NgnSipService", "isPIDSupported : pid : " + pid);
			return pid == 0;
		}

		/**
		 * Cuts an MMS notification PDU after its content-location field. Bytes are copied up to
		 * the first 0x83 marker and then up to and including the next 0x00, so 01 02 83 61 62 00
		 * 7F gives 01 02 83 61 62 00. Without a marker the whole payload is kept, and without a
		 * closing 0x00 everything after the marker is kept.
		 */
		private void processSMSDeliverPayloadContent(byte[] pushData) {

			KinLog.i("SmartChat:NgnSipService", "processSMSDeliverPayloadContent : pushData : "+pushData);
			final byte START_OF_CONTENT_LOCATION = (byte) 0x83; //When Content Location Found in MMS PDU
			final byte END_OF_CONTENT_LOCATION = (byte) 0x0;    //When Content Location End near by in MMS PDU
			int pushDataLoc = 0;
			byte tempPdu[] = null;
			int pduLen = 0;
			int connNetType=0;
			int pushDataLen = pushData.length;

			KinLog.i("SmartChat:NgnSipService", "pushDataLen : "+pushDataLen);
			tempPdu = new byte[pushDataLen];

			for(pushDataLoc = 0; pushDataLoc < pushDataLen; pushDataLoc++)
			{
				KinLog.i("SmartChat:NgnSipService", "pushData : "+String.format("%02x", pushData[pushDataLoc] & 0xff));
				tempPdu[pushDataLoc] = pushData[pushDataLoc];
				pduLen++;

				if(tempPdu[pushDataLoc] == START_OF_CONTENT_LOCATION)
				{
					KinLog.i("SmartChat:NgnSipService", "Content Location Start Data Point");

					for(int conLocationIndex=pushDataLoc+1; conLocationIndex < pushDataLen ; conLocationIndex++){
						KinLog.i("SmartChat:NgnSipService", "pushData : "+String.format("%02x", pushData[conLocationIndex] & 0xff));
						tempPdu[conLocationIndex] = pushData[conLocationIndex];
						pduLen++;

						if(tempPdu[conLocationIndex] == END_OF_CONTENT_LOCATION)
						{
							KinLog.i("SmartChat:NgnSipService", "Content Location End Data Point");
							break;
						}
					}
					break;
				}
			}

			KinLog.i("SmartChat:NgnSipService", "pduLen : "+pduLen);
			byte mmsPdu[] = new byte[pduLen];

			System.arraycopy(tempPdu, 0, mmsPdu, 0, pduLen);

			// Analytics to track the volume of MMS processed over wifi
            connNetType = NgnNetworkService.getNetworkTypeConnect();
            KinLog.i("SmartChat:NgnSipService", "connNetType " + connNetType);
            AnalyticsUtil.onMMSEvent(AnalyticsUtil.EventType.MT, connNetType);
            KinLog.i("SmartChat:NgnSipService", "Analytical Recieved MMS over wifi  is Updated");
			AppLibIntf.mAppInstance.processSMSForWifiMMSReceived(NgnApplication.getContext(), mmsPdu);
		}


		@Override
		public int OnMessagingEvent(MessagingEvent e) {			
			if(mSipStack !=null && mSipStack.getState() != NgnSipStack.STACK_STATE.STARTED) {
				KinLog.e("SmartChat:NgnSipService","Ignoring inbound messaging events when stack is not started");
				return 0;
			}

			// tsip_i_message carries chat notifications, 3GPP SMS over IP or other content.
			// tsip_ao_message reports responses to MESSAGEs this side sent, which settle Wi-Fi SMS
			// sends. The result is 0 on every path except failed session ownership.
			tsip_message_event_type_t type = e.getType();
			ByteArrayOutputStream mIMDNmessage = new ByteArrayOutputStream();
			KinLog.d("SmartChat:NgnSipService", "OnMessagingEvent : type : "+type);
			switch(type){
			case tsip_i_message:
			{
				KinLog.d("SmartChat:NgnSipService", "MsgEvent: tsip_i_message");
				SipMessage message = e.getSipMessage();
				if (message == null) {
					return 0;
				}
				String To_uri_header = message.getSipHeaderValue("t");
				String toNumber =  NgnMsrpUtil.getNumberFromUri(To_uri_header);
				String selfNumUri = Engine.getInstance().getConfigurationService().
						getString("IDENTITY_IMPU.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", "");
				String selfNum = NgnMsrpUtil.getNumberFromUri(selfNumUri);

				KinLog.e("SmartChat:NgnSipService","To Uri:"+To_uri_header);
				KinLog.e("SmartChat:NgnSipService","To Number:"+toNumber);
				KinLog.e("SmartChat:NgnSipService","selfNumUri:"+selfNumUri);
				KinLog.e("SmartChat:NgnSipService","selfNum:"+selfNum);

				// A MESSAGE not addressed to the user's own number is dropped with no response;
				// the numbers from To and IMPU must be equal strings.
				if(selfNum.compareTo(toNumber) != 0){
					KinLog.e("SmartChat:NgnSipService", "OnMessagingEvent: The TO-URI address is not equivalent to SELF-URI, dropping message");
					return 0;
				}

				// The event's session is used when present, otherwise ownership is taken. Below,
				// every path either accepts or rejects through the wrapper, except the early
				// returns for an invalid origin or SMSC address.
				MessagingSession session = e.getSession();
				if (session == null) {
					session = e.takeSessionOwnership();
				}
				if (session == null) {
					KinLog.e("SmartChat:NgnSipService", "Failed to take session ownership");
					return -1;
				}
				// Take ownership
				NgnMessagingSession imSession = NgnMessagingSession.takeIncomingSession(mSipStack, session, message);

				String from = message.getSipHeaderValue("f");
				String contentType = message.getSipHeaderValue("c");
				byte[] bytes = message.getSipContent();
				byte[] content = null;
				if(bytes == null || bytes.length ==0 ) {
					KinLog.e("SmartChat:NgnSipService", "Invalid MESSAGE");
					imSession.reject();
					imSession.decRef();
					return 0;
				} else{

					String callID = message.getSipHeaderValue("call-id");	
					KinLog.i("SmartChat:NgnSipService", "Call-ID for received message: " + callID);

					mIMDNmessage.write(bytes, 0, bytes.length);
					// Every non-empty body is offered to the IMDN parser first, whatever its
					// content type.
					mSipService.updateIMDNotification(mIMDNmessage+"");
					if(NgnStringUtils.equals(contentType, "application/vnd.3gpp.sms", true)) {

						KinLog.i("SmartChat:NgnSipService", " received SMS_3GPP message ");
						ByteBuffer buffer = ByteBuffer.allocateDirect(bytes.length);
						buffer.put(bytes);
						String SMSC = null;
						String SMSC_from_PAI =SMSC;
						SMSC_from_PAI =  message.getSipHeaderValue("P-Asserted-Identity");									
						KinLog.i("SmartChat:NgnSipService", "SMSC from PAI: " + SMSC_from_PAI);
						SMSC = SMSC_from_PAI;

						// The whole body is decoded as an RP message. RP-DATA is an incoming
						// SMS-DELIVER, and RP-ACK and RP-ERROR settle an SMS this side sent.
						SMSData smsData = SMSEncoder.decode(buffer, buffer.capacity(), false);
						if(smsData != null) {
							twrap_sms_type_t smsType = smsData.getType();
							if(smsType == twrap_sms_type_t.twrap_sms_type_rpdata) {
								long payLength = smsData.getPayloadLength();
								KinLog.e("SmartChat:NgnSipService","payLength"+payLength);
								String origPhoneNumber = smsData.getOA();									
								KinLog.e("SmartChat:NgnSipService","OrigPhoneNumber = "+origPhoneNumber);
								boolean isMWI =smsData.getMwiMsg();
								int MsgClass = smsData.getMsgClass();
								int dcs = smsData.getDcs();
								int pid = smsData.getPid();
								int portNo = smsData.getPortNumber();
								int errorCause = 0XFF;

								if(isMWI)
									KinLog.i("SmartChat:NgnSipService", " MWI Received ");
								if(null != origPhoneNumber) {
									from = NgnUriUtils.makeValidSipUri(origPhoneNumber);
								}
								else {
									origPhoneNumber = NgnUriUtils.getValidPhoneNumber(from);
									if(origPhoneNumber == null) {
										KinLog.e("SmartChat:NgnSipService", "Invalid destination address");
										return 0;
									}
								}
								KinLog.i("SmartChat:NgnSipService",  "3GPP SMSIP MsgClass: "+MsgClass);
								String temp = new String(mIMDNmessage+"");
								KinLog.i("SmartChat:NgnSipService",  "3GPP SMSIP temp : "+temp+ " temp len"+temp.length());

								String timeStamp_header = null;
								if(temp.length() > 40){
									timeStamp_header = temp.substring(32, 38);
									KinLog.i("SmartChat:NgnSipService",  "Service center timestamp from header: "+ timeStamp_header);
								}

								// The SMSC comes from P-Asserted-Identity. When that yields no
								// phone number, the configured SMSC is used, and when that fails
								// too the MESSAGE is dropped with no response.
								String SMSCPhoneNumber = NgnUriUtils.getValidPhoneNumber(SMSC);
								if(SMSCPhoneNumber == null) {
									SMSC = NgnEngine.getInstance().getConfigurationService().
											getString("RCS_SMSC.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", "sip:+331000000000@smsc.example");
									SMSCPhoneNumber = NgnUriUtils.getValidPhoneNumber(SMSC);
									
									if(SMSCPhoneNumber == null) {
										KinLog.e("SmartChat:NgnSipService", "Invalid IP-SM-GW address");
										return 0;
									}
									
								}
								KinLog.i("SmartChat:NgnSipService",  "SMS-DELIVER Pid: "+pid +"DCS = "+dcs+" portNo: "+portNo);
								// An unsupported PID records RP cause 0x8F, which the error check
								// below turns into a refusal.
								if(isPIDSupported(pid) ==false ){
									errorCause = 0x8F;
								}
								
								if(SMSC == null) {
									imSession.reject(400, "Bad Request");
									return 0;
								}
								if(!SMSC.contains("sip:")) {
									imSession.reject(400, "Bad Request");
									return 0;
								}


								// MWI messages alternate. The first is refused (480 plus an
								// RP-error report when pullback is enabled, 488 otherwise) and
								// sets bMWIRecv; the next is accepted and clears it, and so on.
								if(isMWI) { //Process MWI
									if(bMWIRecv == false){
									KinLog.i("SmartChat:NgnSipService",  "MWI Recvd setting bMWIRecv to true");
										bMWIRecv = true;
										if(RegistrationRulesUtil.isPullbackEnabled()) {
											imSession.reject(480, "Temporarily Unavailable");
											RegistrationRulesUtil.onRPError();
										}else {
											imSession.reject(488, "Not Acceptable");
										}
									}else {
										KinLog.i("SmartChat:NgnSipService",  "MWI Received when bMWIRecv is set to true, Not roving out ");
										bMWIRecv = false;	
										imSession.accept();
									}
									return 0;
								}

								if(errorCause != 0xFF ) {

									KinLog.i("SmartChat:NgnSipService",  "Message Received with Error");
									if(RegistrationRulesUtil.isPullbackEnabled()) {				
										imSession.reject(480, "Temporarily Unavailable");
										RegistrationRulesUtil.onRPError();
									} else {
										imSession.reject(488, "Not Acceptable");
									}
									return 0;
								}
								else {//Process normal SMS-DELIVER

									// Class-2 messages are accepted only on the MMS port; any
									// other class-2 message is refused the same way as an RP
									// error.
									if(MsgClass==2 && portNo != STANDARD_MMS_APP_PORT)
									{
										KinLog.i("SmartChat:NgnSipService",  "Unsupported msg class received");
										if(RegistrationRulesUtil.isPullbackEnabled()) {										
											imSession.reject(480, "Temporarily Unavailable");
											RegistrationRulesUtil.onRPError();
											return 0;
										} else {
											imSession.reject(488, "Not Acceptable"); 
											return 0;
										}										 
									}
									
									// The SIP MESSAGE is accepted before the RP reply, so any
									// RP-level refusal travels as a separate MESSAGE to the SMSC.
									imSession.accept();
									ActionConfig config = new ActionConfig();
									// When this app is not the default SMS app, the network gets
									// an RP-ERROR carrying errorCause (still 0xFF on this path),
									// and the message is not stored.
									if(UIUtils.isDefaultSmsApp() == false)
									{													
										int mr = smsData.getMR();
										RPMessage rpError = null;
										rpError = SMSEncoder.encodeError(mr, SMSCPhoneNumber, origPhoneNumber, false, errorCause);
										if(rpError != null) {
											long err_len = rpError.getPayloadLength();
											if(err_len > 0) {
												buffer = ByteBuffer.allocateDirect((int)err_len);
												long len = rpError.getPayload(buffer, buffer.capacity());
												MessagingSession m = new MessagingSession(mSipService.getSipStack());
												m.setToUri(SMSC);
												m.addHeader("Content-Type", "application/vnd.3gpp.sms");
												m.addHeader("Transfer-Encoding", "binary");
												m.addCaps("+g.3gpp.smsip");
												// The RP reply is routed through the P-CSCF and
												// Service-Route captured at registration, and refers
												// back to the received MESSAGE by its Call-ID.
												if(gServiceRoute!=null)
													m.addHeader("Route",gPscfHost+";"+gServiceRoute);
												else
													m.addHeader("Route",gPscfHost+";lr");
												KinLog.i("SmartChat:NgnSipService", "NgnSipService.RouteHeader in RPACK response is " + routeHeader);
												m.addHeader("In-Reply-To",callID);
												m.send(buffer, len, config);
												m.delete();

											}
											rpError.delete();
										}
									}
									else
									{
										// The RP-ACK is sent before the payload is read, so a
										// payload that fails the checks below is already
										// acknowledged.
										if(isPIDSupported(pid) ==  true)
										{

										RPMessage rpACK = SMSEncoder.encodeACK(smsData.getMR(), SMSCPhoneNumber, origPhoneNumber, false);											
										if(rpACK != null) {
											long ack_len = rpACK.getPayloadLength();
											if(ack_len > 0) {
												buffer = ByteBuffer.allocateDirect((int)ack_len);
												long len = rpACK.getPayload(buffer, buffer.capacity());
												MessagingSession m = new MessagingSession(mSipService.getSipStack());
												m.setToUri(SMSC);
												m.addHeader("Content-Type", "application/vnd.3gpp.sms");
												m.addHeader("In-Reply-To", callID);
												m.addCaps("+g.3gpp.smsip");		
												if(gServiceRoute!=null)
													m.addHeader("Route",gPscfHost+";"+gServiceRoute);
												else
													m.addHeader("Route",gPscfHost+";lr");
												m.send(buffer, len, config);
												m.delete();
											}
											rpACK.delete();
										}
										// The length must fit an int for the direct buffer and
										// byte array, and zero means there is nothing to store.
										if(payLength <=0) {
											KinLog.i("SmartChat:NgnSipService",  "payLength is zero ");
											return 0;
										}
										if(payLength > Integer.MAX_VALUE) {
											KinLog.e("SmartChat:NgnSipService",  "Invalid payLength "+payLength);
											return 0;
										}

										buffer = ByteBuffer.allocateDirect((int) payLength);	
										byte[] pdu = new byte[(int) payLength];	
									
										payLength = smsData.getPayload(buffer, buffer.capacity());
										String mmsContentType = smsData.getContentType();
										KinLog.i("SmartChat:NgnSipService",  "SMS-DELIVER payload contentType : " + mmsContentType);

										// DCS 2: UCS2 payload
										if(dcs == 2)
										{
											buffer.get(pdu,0,(int)payLength);
											String text = NgnMessagingSession.getUserDataUCS2(((int) payLength), pdu);
											KinLog.i("SmartChat:NgnSipService",  "SMS-DELIVER payload buffer after ucs2: " + text);
											// The fixed self-message used by the CS procedure is
											// swallowed after the RP-ACK and not stored.
											if ((text != null) && (text.equalsIgnoreCase(SendSMSMessage.selfMesForCSProcedure))) {
												KinLog.i("SmartChat:NgnSipService",  "CS Procedure SMS received over WI-FI");
												return 0;
											}
												int connNetType = NgnNetworkService.getNetworkTypeConnect();		
												KinLog.i("SmartChat:NgnSipService",  "connNetType "+connNetType);
												AnalyticsUtil.onSMSEvent(AnalyticsUtil.EventType.MT, connNetType);
												KinLog.i("SmartChat:NgnSipService",  "WifiUsage Analytical,Wifi SMS recieved on wifi is updated");
												// Received texts go straight into the platform SMS
												// inbox (type 1) with the SMSC as service center.
												// They are marked read when the number belongs to a
												// visible CDV, which also suppresses the new-message
												// notification.
												ContentValues values = new ContentValues();
												long time = System.currentTimeMillis();
												NgnPhoneNumber phoneNumber = new NgnPhoneNumber(origPhoneNumber);
												String e164Num = phoneNumber.getE164Number();
												boolean isNumberFromVisibleCdv = UIUtils.isNumberFromVisibleCdv(e164Num);
												KinLog.i("SmartChat:NgnSipService",  "isNumberFromVisibleCdv : "+isNumberFromVisibleCdv);

												values.put("address", e164Num);
												values.put("date", time);
												if(isNumberFromVisibleCdv)
													values.put("read", "1");
												else
													values.put("read", "0");
												values.put("type", 1);
												values.put("body", text);
												values.put("service_center", SMSC);
												values.put("protocol", "0");
												values.put("status", "-1");
												Uri uri = Uri.parse("content://sms/");
												Uri result = NgnApplication.getContext().getContentResolver().insert(uri,values);
												int msg_id = Integer.parseInt(result.getLastPathSegment());
												int IsGroup = 0;
												NgnEngine.getInstance().getIxvoliaMessagingService().insertWifiEventToSCDB(msg_id,
														IsGroup,-1);
												IxvoliaMessagingUtil.sendMessageUpdateBroadcast(e164Num, "received");										
												if(!isNumberFromVisibleCdv){
													if (NgnEngine.getInstance().getConfigurationService()
														.getBoolean("NOTIFICATION_SETTINGS_PLAYTONE_VIBRATE_SMSMMS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", true)) {
														IxvoliaMessagingUtil.sendNotificationUpdateBroacast(true, true);
													}
													else {
														 IxvoliaMessagingUtil.sendNotificationUpdateBroacast(false, true);
													}
												}
												if(SCRemoteTestUtil.getRemoteTestInProgress()) {
													SCTestResponseSender.notifyRecvSMS(e164Num, text);
												}
										}//end of if dcs == ucs2
										else if (dcs == 1 && mmsContentType != null && mmsContentType.contains("vnd.wap.mms-message")) {
											KinLog.i("SmartChat:NgnSipService",  "receive MT MMS");
											if (payLength > 0) {
												content = new byte[(int)payLength];
												buffer.get(content, 0, (int)payLength);
											}
											processSMSDeliverPayloadContent(content);
											return 0;
										} else {
											// Any other coding is stored as the payload bytes
											// decoded with the platform default charset.
											ByteArrayOutputStream mMsgStream = new ByteArrayOutputStream();
											if(payLength <= 0) {
											KinLog.i("SmartChat:NgnSipService",  "received Wi-Fi Msg : pay load Length is ZERO");
												return 0;
											}
											content = new byte[(int) payLength];
											buffer.get(content, 0, (int) payLength);
											mMsgStream.write(content, 0,(int) payLength);
											if (mMsgStream.toString().equalsIgnoreCase(SendSMSMessage.selfMesForCSProcedure)) {
												KinLog.i("SmartChat:NgnSipService",  "CS Procedure SMS received over WI-FI");
												return 0;
											}
											int connNetType = NgnNetworkService.getNetworkTypeConnect();		
											KinLog.i("SmartChat:NgnSipService",  "connNetType "+connNetType);
											AnalyticsUtil.onSMSEvent(AnalyticsUtil.EventType.MT, connNetType);
											KinLog.i("SmartChat:NgnSipService",  "WifiUsage Analytical,Wifi SMS recieved on wifi is updated");
											ContentValues values = new ContentValues();		
											long time = System.currentTimeMillis();
											NgnPhoneNumber phoneNumber = new NgnPhoneNumber(origPhoneNumber);
											String e164Num = phoneNumber.getE164Number();
											boolean isNumberFromVisibleCdv = UIUtils.isNumberFromVisibleCdv(e164Num);
											KinLog.i("SmartChat:NgnSipService",  "isNumberFromVisibleCdv : "+isNumberFromVisibleCdv);

											values.put("address", e164Num);
											values.put("date", time);
											if(isNumberFromVisibleCdv)
												values.put("read", "1");
											else
												values.put("read", "0");
											values.put("type", 1);
											values.put("body", mMsgStream.toString());
											values.put("service_center", SMSC);
											values.put("protocol", "0");
											values.put("status", "-1");
											Uri uri = Uri.parse("content://sms/");
											Uri result = NgnApplication.getContext().getContentResolver().insert(uri,values);
											int msg_id = Integer.parseInt(result.getLastPathSegment());
											int IsGroup = 0;
											NgnEngine.getInstance().getIxvoliaMessagingService().insertWifiEventToSCDB(msg_id,
													IsGroup,-1);
											IxvoliaMessagingUtil.sendMessageUpdateBroadcast(e164Num, "received");										
											if(!isNumberFromVisibleCdv){
												if (NgnEngine.getInstance().getConfigurationService()
													.getBoolean("NOTIFICATION_SETTINGS_PLAYTONE_VIBRATE_SMSMMS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", true)) {
													 IxvoliaMessagingUtil.sendNotificationUpdateBroacast(true, true);
												}
												else {
													 IxvoliaMessagingUtil.sendNotificationUpdateBroacast(false, true);
												}
											}
											if(SCRemoteTestUtil.getRemoteTestInProgress()) {
												SCTestResponseSender.notifyRecvSMS(e164Num, mMsgStream.toString());
											}
										}
										}
										else
										{
											RPMessage rpError = SMSEncoder.encodeError(smsData.getMR(), SMSCPhoneNumber, origPhoneNumber, false, errorCause);
											if(rpError != null) {
												long err_len = rpError.getPayloadLength();
												if(err_len > 0) {
													buffer = ByteBuffer.allocateDirect((int)err_len);
													long len = rpError.getPayload(buffer, buffer.capacity());
													MessagingSession m = new MessagingSession(mSipService.getSipStack());
													m.setToUri(SMSC);
													if(gServiceRoute!=null)
														m.addHeader("Route",gPscfHost+";"+gServiceRoute);
													else
														m.addHeader("Route",gPscfHost+";lr");
													m.addHeader("Content-Type", "application/vnd.3gpp.sms");
													m.addHeader("Transfer-Encoding", "binary");
													m.addHeader("In-Reply-To",callID);
													m.addCaps("+g.3gpp.smsip");
													m.send(buffer, len, config);
													m.delete();
												}
												rpError.delete();
											}
										}
									} 
									config.delete();
								} //end of processing normal sms deliver
							} else if(smsType == twrap_sms_type_t.twrap_sms_type_ack) {
								// RP-ACK for an SMS this side sent: the message reference ties it
								// back to the destination number and message id kept when the SMS
								// was sent.
								int mrNumAck = smsData.getMR();
								int msgId = 0;
								String replyTo = message.getSipHeaderValue("In-Reply-To");
								KinLog.i("SmartChat:NgnSipService",  "RP-ACK/SUBMIT REPORT  mrNum : "+mrNumAck+"replyTo: "+replyTo);
								// The Call-ID stored for this reference from the outgoing branch
								// is removed, so the map holds only unacknowledged sends.
								if (!mWiFiMsgCallIDmap.isEmpty()) {
									String callID_FromMsgRP = mWiFiMsgCallIDmap.get(mrNumAck);
									mWiFiMsgCallIDmap.remove(mrNumAck);
								}
								// Here SMSC is the raw P-Asserted-Identity value; the configured
								// fallback applies only to SMS-DELIVER.
								if(SMSC == null) {
									imSession.reject(400, "Bad Request");
									return 0;
								}
								if(!SMSC.contains("sip:")) {
									imSession.reject(400, "Bad Request");
									return 0;
								}

								String dstNumber = null;
								// Both lookup entries are removed under their map locks, so a
								// repeated RP-ACK for the same reference finds nothing.
								synchronized (NgnMessagingSession.mWiFiNumMrmap) {
									if ((NgnMessagingSession.mWiFiNumMrmap.isEmpty()== false) && (NgnMessagingSession.mWiFiNumMrmap.containsKey(mrNumAck) == true)) {
										dstNumber = NgnMessagingSession.mWiFiNumMrmap.get(mrNumAck);								
										NgnMessagingSession.mWiFiNumMrmap.remove(mrNumAck);
										
									}
								}
								synchronized (NgnMessagingSession.mWiFiMsdIdMrmap) {
									if ((NgnMessagingSession.mWiFiMsdIdMrmap.isEmpty()== false) && (NgnMessagingSession.mWiFiMsdIdMrmap.containsKey(mrNumAck) == true)) {
										msgId = NgnMessagingSession.mWiFiMsdIdMrmap.get(mrNumAck);
										NgnMessagingSession.mWiFiMsdIdMrmap.remove(mrNumAck);									
									}
								}
								KinLog.d("SmartChat:NgnSipService", "DStnumber for RP-ACK: "+dstNumber);
								boolean updateDB =true;
								/* Stop the alarm waiting for the RP-ACK message */
								stopAlarmForWiFiRPACKMessage();
								// While a long message is sent in chunks, each RP-ACK only
								// triggers the next chunk.
								if(SendSMSMessage.mChunkMessages != null) {
									imSession.accept();
									SendSMSMessage.sendNextChunkSms();
									return 0;
								} 
								int groupID =0;
								String messageTest = null;
								// For a broadcast to a group, each RP-ACK removes the first
								// pending member. While members remain, the next one is sent and
								// the usual success handling is skipped; the last one clears the
								// cache and marks the group message sent.
								if(SendSMSMessage.wifiGroupCache !=null) {
									SendSMSMessage.wifiGroupCache.memberList.remove(SendSMSMessage.wifiGroupCache.memberList.iterator().next());
									messageTest = SendSMSMessage.wifiGroupCache.messageText;
									KinLog.d("SmartChat:NgnSipService", "Broadcast message memberList: "+SendSMSMessage.wifiGroupCache.memberList);
									SendSMSMessage.updateBroadcastWifiSmsStateSentInNative(msgId);
									NgnEngine.getInstance().getIxvoliaMessagingService().
													updateWifiEventToSCDB(msgId, -1);									
									if(SendSMSMessage.wifiGroupCache.memberList.size() > 0) {
										imSession.accept();
										SendSMSMessage.sendSmstoNextGroupMember(false);
										updateDB =false;
										
									}
									else {
										groupID = SendSMSMessage.wifiGroupCache.groupId;
										SendSMSMessage.wifiGroupCache = null;
										SendSMSMessage.updateBroadcastWiFiSmsStateSent(groupID, msgId);
									}
								}
								else {
									KinLog.d("SmartChat:NgnSipService", "Wifi Group cache is null");
								}
								KinLog.d("SmartChat:NgnSipService", "Wifi messaage GroupID "+groupID);
								if(updateDB == true) {
									// Only an RP-ACK whose reference equals the expected SMS_MR
									// counts as success, and it triggers a resend of pending Wi-Fi
									// SMS. Any other reference is refused with 488 and the message
									// is marked failed with event status 128.
									if(mrNumAck == NgnMessagingSession.SMS_MR) {
										imSession.accept();
										if(groupID > 0) {
											SendSMSMessage.updateBroadcastWifiSmsStateSentInNative(msgId);
											SendSMSMessage.updateBroadcastWiFiSmsStateSent(groupID, msgId);
										}else {
											SendSMSMessage.updateWiFiSmsStateSent(msgId);
										}
										if(SCRemoteTestUtil.getRemoteTestInProgress()) {
											SCTestResponseSender.notifySMSStatus("success");
										}
										NgnEngine.getInstance().getIxvoliaMessagingService().
												updateWifiEventToSCDB(msgId, -1);									
										int connNetType = NgnNetworkService.getNetworkTypeConnect();		
										KinLog.i("SmartChat:NgnSipService",  "connNetType "+connNetType);
										AnalyticsUtil.onSMSEvent(AnalyticsUtil.EventType.MO, connNetType);
										KinLog.i("SmartChat:NgnSipService",  "Analytical for wifiUsage, Wifi SMS sent Sucessfully is updated");
										KinLog.d("SmartChat:NgnSipService", "Resend pending messages");
										 SendSMSMessage.resendAllPendingWiFiSms();
									}
									else {
										KinLog.i("SmartChat:NgnSipService",  "RP-ACK/SUBMIT REPORT  TP-MR = "+mrNumAck+" expected MR = "+NgnMessagingSession.SMS_MR);
										imSession.reject(488, "Not Acceptable");
										if(groupID <= 0) {
											SendSMSMessage.updateWiFiSmsAsFailed(msgId);
										}else {
											SendSMSMessage.updateBroadcastWiFiSmsAsFailed(msgId, groupID, dstNumber, messageTest);
										}										
										NgnEngine.getInstance().getIxvoliaMessagingService().
													updateWifiEventToSCDB(msgId, 128);
										}
								
								}
							} else if(smsType == twrap_sms_type_t.twrap_sms_type_error) {
										// RP-ERROR for an SMS this side sent: the MESSAGE is
										// accepted, chunked sending is abandoned, the RP-ACK wait
										// stops, and the message is marked failed with status 128.
										int mrNumError = smsData.getMR();
										int rpCause = smsData.getCause();
										KinLog.i("SmartChat:NgnSipService",  "RP-ERROR/SUBMIT ERROR : mrNum : "+mrNumError+" Error Cause: "+rpCause);
										if(SMSC == null) {
											imSession.reject(400, "Bad Request");
											return 0;
										}
										if(!SMSC.contains("sip:")) {
											imSession.reject(400, "Bad Request");
											return 0;
										}

										imSession.accept();
										int msgId = 0 ;
										String dstNumber = null;
										synchronized (NgnMessagingSession.mWiFiNumMrmap) {
											if ((NgnMessagingSession.mWiFiNumMrmap.isEmpty()== false) && (NgnMessagingSession.mWiFiNumMrmap.containsKey(mrNumError) == true)) {
												dstNumber = NgnMessagingSession.mWiFiNumMrmap.get(mrNumError);										
												NgnMessagingSession.mWiFiNumMrmap.remove(mrNumError);
												
											}
											KinLog.i("SmartChat:NgnSipService",  "Dst number for RP-Error: "+dstNumber);
											// RP cause 10: messages to the destination are barred
											if(rpCause == 10)
											{
												String msg = String.format("Message are barred to %s",dstNumber);
												Intent msgBarredIntent = new Intent("com.selnevan.ello.TOAST_DISPLAY_MSG_BARRED");
												msgBarredIntent.putExtra("display-text", msg);
												NgnApplication.getContext().sendBroadcast(msgBarredIntent);												
											}
										}
										if(SCRemoteTestUtil.getRemoteTestInProgress()) {
											SCTestResponseSender.notifySMSStatus("non-2xx");
										}
										synchronized (NgnMessagingSession.mWiFiMsdIdMrmap) {
											if ((NgnMessagingSession.mWiFiMsdIdMrmap.isEmpty()== false) && (NgnMessagingSession.mWiFiMsdIdMrmap.containsKey(mrNumError) == true)) {
												msgId = NgnMessagingSession.mWiFiMsdIdMrmap.get(mrNumError);											
												NgnMessagingSession.mWiFiMsdIdMrmap.remove(mrNumError);
												
											}
										}
										if(SendSMSMessage.mChunkMessages != null)
										{
											KinLog.i("SmartChat:NgnSipService",  "Resetting mChunkmessages if it is not null ,when RP error is received");
											SendSMSMessage.mChunkMessages = null;
										}
										stopAlarmForWiFiRPACKMessage();
										NgnEngine.getInstance().getIxvoliaMessagingService().
											updateWifiEventToSCDB(msgId, 128);
										// In a group broadcast the failed member is recorded and
										// the next member is tried. After the last member the
										// cache clears and pending Wi-Fi SMS are resent.
										if(SendSMSMessage.wifiGroupCache !=null) {
											KinLog.i("SmartChat:NgnSipService",  "Failed for group member");
											String failedNum = SendSMSMessage.wifiGroupCache.sentNumber;
											int groupId = SendSMSMessage.wifiGroupCache.groupId;
											KinLog.d("SmartChat:NgnSipService", "Failed Number: "+failedNum);
											KinLog.i("SmartChat:NgnSipService",  "Received error for group messages");
											SendSMSMessage.updateBroadcastWiFiSmsAsFailed(msgId, groupId, failedNum, SendSMSMessage.wifiGroupCache.messageText);
											SendSMSMessage.updateBroadcastWifiSmsStateSentInNative(msgId);
											SendSMSMessage.wifiGroupCache.retrycnt= 0;
											SendSMSMessage.wifiGroupCache.memberList.remove(SendSMSMessage.wifiGroupCache.memberList.iterator().next());										
											KinLog.d("SmartChat:NgnSipService", "memberList size: "+SendSMSMessage.wifiGroupCache.memberList.size());
											if(SendSMSMessage.wifiGroupCache.memberList.size() >= 1) {
												SendSMSMessage.sendSmstoNextGroupMember(false);											
											}
											else {
												SendSMSMessage.updateBroadcastWiFiSmsStateSent(SendSMSMessage.wifiGroupCache.groupId, msgId);										
												SendSMSMessage.wifiGroupCache = null;											
												SendSMSMessage.resendAllPendingWiFiSms();
											}										
										}
										else
										{
											SendSMSMessage.updateWiFiSmsAsFailed(msgId);	
											SendSMSMessage.resendAllPendingWiFiSms();
										}
									}
								}

				}
				else{
					KinLog.i("SmartChat:NgnSipService",  "Enter else case");
					imSession.accept();
					content = bytes;

				}
				}
				if(content != null)
					mSipService.broadcastMessagingEvent(new NgnMessagingEventArgs(session.getId(), NgnMessagingEventTypes.INCOMING, e.getPhrase(), content, contentType),from,  NgnDateTimeUtils.now());

				break;
			}
			case tsip_ao_message:
			{
				MessagingSession session = e.getSession();
				SipMessage message = e.getSipMessage();
				short code = e.getCode();
				String phrase = e.getPhrase();
				int intMr = -1;
				String branch = null;
				KinLog.d("SmartChat:NgnSipService",  "OnMessagingEvent phrase: "+phrase);

				// Unless the response is a transport error, the top Via branch of the MESSAGE that
				// was sent carries the ids. A final response passes the branch after its first
				// seven characters to the pending-SIP utilities as the message id. The number
				// after the first . becomes the message reference, and a SUB form overrides it and
				// records the Call-ID. Branch z9hG4bKabc.7 gives id abc.7 and reference 7;
				// z9hG4bKSUB12 gives reference 12.
				if (!phrase.equalsIgnoreCase("Transport_error"))
				{
				branch = message.getBranchValue();
				
					if(code >= 200)
					{
						if(message !=null) {
						KinLog.d("SmartChat:NgnSipService", "Message request branch value : "+branch+"  Code "+code);
						// message id follows the first 7 characters of the branch
						String messageId= branch.substring(7);
						KinLog.d("SmartChat:NgnSipService", "messageId received in 200Ok: "+messageId);
						String destNumber = message.getSipHeaderValue("To");
						KinLog.d("SmartChat:NgnSipService", "messageId received in 200Ok dstNo.: "+destNumber);
						
						NgnPendingSipUtils.handle200Ok(messageId,NgnMsrpUtil.getNumberFromUri(destNumber));
						NgnPendingSipUtils.updateOtherCacheAndDB(messageId);
						}

					}
					
				
				if(branch.contains(".")) {
					String msgMr = branch.substring(branch.indexOf(".") + 1,
							branch.length());
					intMr = Integer.parseInt(msgMr);
				}
				KinLog.i("SmartChat:NgnSipService", "OnMessageEvent: mrNum: "+intMr +"  retryAck: "+retryAckMr);
				if(branch.contains("SUB")){
					String msgMr = branch.substring(branch.indexOf("SUB") + 3,
											branch.length());
					intMr = Integer.parseInt(msgMr);
					String aocallID =  message.getSipHeaderValue("call-ID");	
				
					mWiFiMsgCallIDmap.put(intMr, aocallID);
					}
				}

				if(phrase.equalsIgnoreCase("Transport_error") && SCRemoteTestUtil.getRemoteTestInProgress()) {
					SCTestResponseSender.notifySMSStatus("timeout");
				}
				// Final responses are broadcast as SUCCESS for 2xx and FAILURE otherwise, with an
				// empty body.
				if(session != null) {
					if(code >= 200) {
						if (message != null) {
							KinLog.i("SmartChat:NgnSipService", "OnMessageEvent Broadcast event");
							mSipService.broadcastMessagingEvent(new NgnMessagingEventArgs(session.getId(), 
									((code >= 200 && code <=299) ? NgnMessagingEventTypes.SUCCESS : NgnMessagingEventTypes.FAILURE),
									e.getPhrase(), new byte[0], null),
									message.getSipHeaderValue("f"), 
									NgnDateTimeUtils.now());	
						}
					}
				}
				// A response for the reference awaiting an RP-ACK retry is reported as an RP error
				// once, and the sentinel is restored.
				if(retryAckMr >=0 && (retryAckMr == intMr)){
					RegistrationRulesUtil.onRPError();
					retryAckMr = -1;
					if(SCRemoteTestUtil.getRemoteTestInProgress()) {
						SCTestResponseSender.notifySMSStatus("non-2xx");
					}
				}
				// A failed final response with a known reference marks that SMS failed, advances
				// or clears a group broadcast, records status 128, and resends pending Wi-Fi SMS.
				if(session!= null && code > 299 && message != null) {
							if(intMr>=0){
										KinLog.d("SmartChat:NgnSipService",  "tsip_ao_message :  branch:"+branch+"  intMr:"+intMr);
										int msgId = 0 ;
										synchronized (NgnMessagingSession.mWiFiMsdIdMrmap) {
											if ((NgnMessagingSession.mWiFiMsdIdMrmap.isEmpty()== false) && (NgnMessagingSession.mWiFiMsdIdMrmap.containsKey(intMr) == true)) {
												msgId = NgnMessagingSession.mWiFiMsdIdMrmap.get(intMr);											
												NgnMessagingSession.mWiFiMsdIdMrmap.remove(intMr);
												
											}
										}
										KinLog.d("SmartChat:NgnSipService", "Error response for msg-Id: "+msgId);
										if(SendSMSMessage.wifiGroupCache != null) {
											SendSMSMessage.updateBroadcastWiFiSmsAsFailed(msgId, SendSMSMessage.wifiGroupCache.groupId, SendSMSMessage.wifiGroupCache.sentNumber, SendSMSMessage.wifiGroupCache.messageText);
											SendSMSMessage.updateBroadcastWifiSmsStateSentInNative(msgId);
											if(SendSMSMessage.wifiGroupCache.memberList.size() <= 1)
											{
												SendSMSMessage.updateBroadcastWiFiSmsStateSent(SendSMSMessage.wifiGroupCache.groupId, msgId);
												SendSMSMessage.wifiGroupCache = null;
												KinLog.d("SmartChat:NgnSipService", "Clear the Wifi group cache");
											}
											else {
											SendSMSMessage.wifiGroupCache.memberList.remove(SendSMSMessage.wifiGroupCache.memberList.iterator().next());
											}
											KinLog.d("SmartChat:NgnSipService", "Received error response for Broadcast message");										
										}
										else {	
											SendSMSMessage.updateWiFiSmsAsFailed(msgId);
											if(SCRemoteTestUtil.getRemoteTestInProgress()) {
												SCTestResponseSender.notifySMSStatus("non-2xx");
											}
										}
										NgnEngine.getInstance().getIxvoliaMessagingService().
											updateWifiEventToSCDB(msgId, 128);
										SendSMSMessage.resendAllPendingWiFiSms();
							}
							KinLog.d("SmartChat:NgnSipService",  "MsgEvent: tsip_i_message");
				}
				else {
					// Any other outcome, provisional responses included, starts the wait for the
					// network's RP-ACK. The alarm is not restarted while one is already running or
					// while unregistered.
					KinLog.d("SmartChat:NgnSipService", "received success response for message");	
					startAlarmForWiFiRPACKMessage();
				}
				break;

			}

			default:
				break;
			}
			return 0;
		}

		@Override
		public int OnStackEvent(StackEvent e) {
			// The started and stopped events drive the registration cycle: started triggers
			// register, and stopped resets all registration state and usually arms the retry
			// alarm. The event always returns 0.
			short code = e.getCode();
			KinLog.i("SmartChat:NgnSipService", "OnStackEvent: code = "+code);
			switch (code) {
				case tsip_event_code_stack_started: // stack started
				{
					/*
			     * Registration Start Timer is started  on tsip_event_code_stack_stopped. 
			     * This trigger is for retrying after registration due to this.
			     * On the Stack stated, Timer is stopped  
			     */
						mSipStack.setState(NgnSipStack.STACK_STATE.STARTED);
						// Any pending stack-stop cleanup and registration retry are cancelled,
						// since the stack is now running.
						wifiDisabledDueToVoipCall = false;
						KinLog.i("SmartChat:NgnSipService", "Stack started");
						stopStackStopTimer();
						stopAlarmTimerRegRetry();

						// Sends the REGISTER that registerHandle deferred until the stack started.
						new Thread(new Runnable(){
							@Override
							public void run() {
								// isReRegister true skips registerHandle's already-registered and
								// retry-alarm checks. The call goes through the engine's SIP
								// service, and nothing registers when no feature capabilities are
								// available.
								RegistrationRulesUtil.FeatureCapsSupported featCapsSupp = RegistrationRulesUtil.getFeatureCapsSupportedStatus();
								if(featCapsSupp != null) {
									Engine.getInstance().getSipService().register(true, NgnApplication.getContext(), featCapsSupp);
								}
							}
						}).start();
						break;
					}
				case 954: { // stack failed to start
					String phrase = e.getPhrase();
					KinLog.e("SmartChat:NgnSipService", String.format("Failed to start the stack. \nAdditional info:\n%s", phrase));
					// The stack is marked STOPPED so that the next attempt starts it again, and
					// all registration state is reset before the retry alarm fires.
					mSipStack.setState(NgnSipStack.STACK_STATE.STOPPED);
					stopStackStopTimer();
					setAlarmTimerForRegRetry();
					resetParameters();
					break;
				}

				case 955: { // stack failed to stop
					KinLog.e("SmartChat:NgnSipService", "Failed to stop the stack");
					// The stack is treated as still running, and a retry alarm is armed so that
					// registration is attempted again.
					mSipStack.setState(NgnSipStack.STACK_STATE.STARTED);
					setAlarmTimerForRegRetry();
					break;
				}
				case tsip_event_code_stack_stopped: { // stack stopped
						mSipStack.setState(NgnSipStack.STACK_STATE.STOPPED);
						transportErrForRegDlg = false;
						KinLog.i("SmartChat:NgnSipService", "Stack stopped");
						// SMS still in the outbox cannot be sent once the stack is down, so they
						// are all marked failed.
						IxvoliaMessagingService.markAllOutboxSmsAsFailed();
						if(mSipStack.getIPSecState() == NgnSipStack.IPSEC_STATE.TUNNEL_UP){
							Engine.getInstance().getSipService().ipsecCloseTunnel();
						}else{
							KinLog.i("SmartChat:NgnSipService", "OnStackEvent SIM Status==> "+simReady);
							KinLog.i("SmartChat:NgnSipService", "OnStackEvent RegistrationRulesUtil.isRSSIHysterisisTimerRunning ==> "+RegistrationRulesUtil.isRSSIHysterisisTimerRunning);
							KinLog.i("SmartChat:NgnSipService", "OnStackEvent NgnEngine.getInstance().isStarted() ==> "+NgnEngine.getInstance().isStarted());
							KinLog.i("SmartChat:NgnSipService", "OnStackEvent RegistrationRulesUtil.isSocTimerRunning() ==> "+RegistrationRulesUtil.isSocTimerRunning());
							// A retry is armed only with a ready SIM, no RSSI hysteresis or SOC
							// timer running, and the engine started; otherwise no retry is
							// scheduled here.
							if(simReady && !RegistrationRulesUtil.isRSSIHysterisisTimerRunning && NgnEngine.getInstance().isStarted() && !RegistrationRulesUtil.isSocTimerRunning() ){
								KinLog.i("SmartChat:NgnSipService", "OnStackEvent tinyWRAPConstants.tsip_event_code_stack_stopped simReady true ");
								setAlarmTimerForRegRetry();
							}else{
								KinLog.i("SmartChat:NgnSipService", "OnStackEvent tinyWRAPConstants.tsip_event_code_stack_stopped simReady false ");
							}
						}
						// Runs after the tunnel or retry decision, and deletes the REGISTER
						// session so that the next started stack registers from scratch.
						resetParameters();
						break;
					}

				case 956: { // stack disconnected
					KinLog.i("SmartChat:NgnSipService", "Stack disconnected");
					isRegistering = false;
					//stop keep alive interval timer and keep alive timeout timer
					stopKeepAliveAlarmTimer();
					stopKeepAlivetimeoutTimer();
					//stop qos update timer 
				    stopQosUpdateTimeOutTimer();
					KinLog.i("SmartChat:NgnSipService", "StackState = "+mSipStack.getState());
					new Thread(new Runnable(){
						@Override
						public void run() {
						}
					}).start();
					break;
				}

				case tsip_event_code_stack_keepalive_received: { // keepalive received
					KinLog.i("SmartChat:NgnSipService", "Stack keepalive received");
					//stop keepalive timeout timer 
					stopKeepAlivetimeoutTimer();
					break;
				}
				case tsip_event_code_ipsec_intf_up: { // IPSec interface up
					// The tunnel's local address arrives as the event phrase and is stored in the
					// preferences. registerHandle keeps that address for the IPSec transports
					// instead of asking the network service.
					mSipStack.setIPSecState(NgnSipStack.IPSEC_STATE.TUNNEL_UP);
					KinLog.i("SmartChat:NgnSipService", "IPSec Tunnel is uplocal ip"+e.getPhrase());
					mPreferences.setLocalIP(e.getPhrase());
					new Thread(new Runnable(){
						@Override
						public void run() {
							// IPSec tunnel is established, so the stack can be started
							mSipService.start();
						}
					}).start();
					break;
				}
				case tsip_event_code_ipsec_intf_down: { // IPSec interface down
					/*
					 * Registration Start Timer is started  on tsip_event_code_stack_stopped or tsip_event_code_ipsec_dst_unreachable.
					 * This trigger is for retrying after registration due to this.
					 * On the Stack stated, Timer is stopped
					 */
					mSipStack.setIPSecState(NgnSipStack.IPSEC_STATE.TUNNEL_DOWN);
					// A tunnel going down arms a retry under the same conditions as a stack stop.
					if(simReady && !RegistrationRulesUtil.isRSSIHysterisisTimerRunning && NgnEngine.getInstance().isStarted() && !RegistrationRulesUtil.isSocTimerRunning() ){
						KinLog.i("SmartChat:NgnSipService", "OnStackEvent tinyWRAPConstants.tsip_event_code_ipsec_intf_down simReady true ");
						setAlarmTimerForRegRetry();
					}else{
						KinLog.i("SmartChat:NgnSipService", "OnStackEvent tinyWRAPConstants.tsip_event_code_ipsec_intf_down simReady fasle ");
					}
					break;
				}
				case 960: { // IPSec destination unreachable
					KinLog.i("SmartChat:NgnSipService", "ipsec dst unreachable");
					isRegistering = false;
					//stop keep alive interval timer and keep alive timeout timer
					stopKeepAliveAlarmTimer();
					stopKeepAlivetimeoutTimer();
					//stop qos update timer 
				    stopQosUpdateTimeOutTimer();
					mSipStack.setIPSecState(NgnSipStack.IPSEC_STATE.TUNNEL_DOWN);
					KinLog.i("SmartChat:NgnSipService", "StackState = "+mSipStack.getState());
					RegistrationRulesUtil.setCurrentRegStatus(RegistrationRulesUtil.RegistrationStatus.STATUS_NOT_REGISTERED);
					// While the stack is still active, the retry decision runs on a separate
					// thread; a stopped, stopping or never-started stack decides inline.
					if(mSipStack.getState() != NgnSipStack.STACK_STATE.STOPPING && mSipStack.getState() != NgnSipStack.STACK_STATE.STOPPED 
							&& mSipStack.getState() != NgnSipStack.STACK_STATE.NONE){
						new Thread(new Runnable(){
							@Override
							public void run() {
								if(simReady && !RegistrationRulesUtil.isRSSIHysterisisTimerRunning && NgnEngine.getInstance().isStarted() && !RegistrationRulesUtil.isSocTimerRunning() ){
									KinLog.i("SmartChat:NgnSipService", "OnStackEvent tinyWRAPConstants.tsip_event_code_ipsec_intf_down simReady true ");
									setAlarmTimerForRegRetry();
								}else{
									KinLog.i("SmartChat:NgnSipService", "OnStackEvent tinyWRAPConstants.tsip_event_code_ipsec_intf_down simReady false ");
								}
							}
						}).start();
					}else{
						KinLog.i("SmartChat:NgnSipService","Stack is already stopped or in the stopping state");
						if(simReady && !RegistrationRulesUtil.isRSSIHysterisisTimerRunning && NgnEngine.getInstance().isStarted() && !RegistrationRulesUtil.isSocTimerRunning ){
							KinLog.i("SmartChat:NgnSipService", "OnStackEvent tinyWRAPConstants.tsip_event_code_ipsec_intf_down simReady true ");
							setAlarmTimerForRegRetry();
						}else{
							KinLog.i("SmartChat:NgnSipService", "OnStackEvent tinyWRAPConstants.tsip_event_code_ipsec_intf_down simReady false ");
						}
					}

					break;
				}
				case 961 : { // shorten the IPSec dead peer detection interval
					// The DPD alarm is re-armed at the shorter period; setIpsecDPDTimer cancels
					// the previous schedule first.
					setIpsecDPDTimer(ALARM_TIMER_DPD_ACK_PENDING);
					break;
				}
				case tsip_event_code_ipsec_dpd_normal:{ // restore the normal IPSec dead peer detection interval
					setIpsecDPDTimer(ALARM_TIMER_DPD_IDLE);
					break;
				}
				default:
					break;
			}
			return 0;
		}

		@Override
		public int OnSubscriptionEvent(SubscriptionEvent e) {
			if(mSipStack != null && mSipStack.getState() != NgnSipStack.STACK_STATE.STARTED)
			{
				KinLog.e("SmartChat:NgnSipService", "Ignoring inbound subscribe events when stack is not started");
				return 0;
			}
			// Events from a stack that exists but is not STARTED are ignored. Otherwise SUBSCRIBE
			// responses set the refresh timer, and incoming NOTIFYs are parsed by content type and
			// always broadcast.
			tsip_subscribe_event_type_t type = e.getType();
			SubscriptionSession _session = e.getSession();
			short code = e.getCode();
			String phrase = e.getPhrase();
			KinLog.i("SmartChat:NgnSipService", "OnSubscriptionEvent type: "+type);
			switch(type){
			case tsip_ao_subscribe:
			{
				KinLog.d("SmartChat:NgnSipService", "Subscribe response received");
				SipMessage message = e.getSipMessage();
				// The refresh alarm fires at half the granted expiry, taken from Expires or else
				// from the last expires= in Contact, so 600 gives 300000 ms. A missing or
				// non-numeric value schedules nothing.
				if(code == 200) {
					KinLog.d("SmartChat:NgnSipService", "200 OK for subscribe is received");
					String expireValue = message.getSipHeaderValue("Expires");
					KinLog.d("SmartChat:NgnSipService", "Subscribe response expire header: " + expireValue);
					if(expireValue == null) {
						String contactHeader = message.getSipHeaderValue("Contact");
						KinLog.d("SmartChat:NgnSipService", "Subscribe response contact: " + contactHeader);
						if(contactHeader != null && contactHeader.contains("expires")) {
							int expiresIndex = contactHeader.lastIndexOf("expires=");
							if(expiresIndex >= 0) {
								expireValue = contactHeader.substring(expiresIndex + "expires=".length(), contactHeader.length());
							}
						}
					}
					KinLog.i("SmartChat:NgnSipService", "Final expire value: " + expireValue);
					if(expireValue != null){
						try {
							int expireTimer = Integer.parseInt(expireValue.trim());
							KinLog.d("SmartChat:NgnSipService", "Subscribe response received expire value: "+expireTimer+" string: "+expireValue);
							setSubscribeTimer((expireTimer/2)*1000);
						} catch (NumberFormatException nfe) {
							KinLog.e("SmartChat:NgnSipService", "Invalid expire value in subscribe response: " + expireValue);
						}
					}
					// A 200 to a conference SUBSCRIBE marks the running conference session as
					// REFERRED.
					if(isConference) {
						NgnAVSession.getSession(NgnAVSession.getConferenceSession().getId()).setReferredState(NgnInviteSession.ReferredState.REFERRED);
					}
				} else if (code >= 300 && code <=699) {
					KinLog.d("SmartChat:NgnSipService", "3XX-6XX response is received for subscribe");
					if(isConference) {
						new Thread(new Runnable(){
							@Override
							public void run() {
							}
						}).start();
					}
				}
			}
			break;
		case tsip_i_notify:{
			SipMessage message = e.getSipMessage();
			if(message != null && _session != null){
				String contentType = message.getSipHeaderValue("c");
				String confUri = message.getSipHeaderValue("From");
				byte[] content = message.getSipContent();
				if(content !=null){
					String tempString = new String(content);
					KinLog.d("SmartChat:NgnSipService", "SipContent : "+tempString);
					KinLog.d("SmartChat:NgnSipService", "Conference Uri received in Notify: "+confUri);
					// Registration-state NOTIFYs are parsed by parseNotifyXML, and nothing is
					// acted on unless all of event, contact state and registration state were
					// found.
					if(NgnStringUtils.equals(contentType, "application/reginfo+xml", true)){
						KinLog.i("SmartChat:NgnSipService","Notify for registration");
						NgnNotificationMessageInfo messageInfo = NgnSipService.parseNotifyXML(tempString);
						if(messageInfo!=null && messageInfo.event!=null && messageInfo.contactState!=null && messageInfo.regState!=null){
							KinLog.d("SmartChat:NgnSipService", "Notification message detail : ContactState : "+messageInfo.contactState+" Event : "+messageInfo.event+" ExpiryTime : "+messageInfo.expiryTime);
							// During a cellular call, a non-zero expiry from a shortened
							// registration starts the notify-expiry timer.
							if(NgnNetworkService.isCellularCallExists(NgnApplication.getContext()) && messageInfo.expiryTime != 0){
								KinLog.d("SmartChat:NgnSipService", "Cellular Call exist. Start notifiy expiry timer");
								RegistrationRulesUtil.startAlarmForNotifyExpiryTimer(messageInfo.expiryTime);
							}
							if(messageInfo.event.equalsIgnoreCase("shortened")){
								KinLog.i("SmartChat:NgnSipService", "Notify received for shortened");
								if(SCRemoteTestUtil.getRemoteTestInProgress()){
									SCTestResponseSender.notifyRegnStatus("Shortened");
								}
							}
							//If the trigger is coming from the handover timer, the notify will not process any action.
							if(!HandOverUtil.isHOTrigger()){
								// A terminated contact or registration counts as deactivation;
								// otherwise a shortened or deactivated event is passed to the
								// registration rules.
								if(messageInfo.contactState.equalsIgnoreCase("terminated") || messageInfo.regState.equalsIgnoreCase("terminated")){
									KinLog.i("SmartChat:NgnSipService", "Notify received for terminated");
									RegistrationRulesUtil.onNotifyDeactivated();
								}else{
									if(messageInfo.event.equalsIgnoreCase("shortened")){
										KinLog.i("SmartChat:NgnSipService", "Notify received for shortened");
										RegistrationRulesUtil.onNotifyShortened();
									}else if(messageInfo.event.equalsIgnoreCase("deactivated")){
										KinLog.i("SmartChat:NgnSipService", "Notify received for deactivated");
										RegistrationRulesUtil.onNotifyDeactivated();
									}
								}
							}
						}else{
							KinLog.e("SmartChat:NgnSipService", "After pasrsingNotifyXML message info or some of the parameters are null");
						}
					}else if(NgnStringUtils.equals(contentType, "application/watcherinfo+xml", true)){


					}
					else if(NgnStringUtils.equals(contentType, "application/conference-info+xml", true)) {
						KinLog.d("SmartChat:NgnSipService","Receive notify request for Conference");
						ArrayList<String> uri_array = new ArrayList<String>();
						ArrayList<String> status_array = new ArrayList<String>();
						String URI;
						String status;
						String temp_URI;
						int found =0;
						// Each entry's URI runs from two characters after the first = to the last
						// quote of the tag, so <user entity="sip:a@x"> gives sip:a@x. When no
						// double quote follows the status element, the status is the text between
						// <status> and the next '<'.
						while((found = tempString.indexOf("user entity", found)) != -1){
							int i = tempString.indexOf(">", found);
							String sub = tempString.substring(found, i);
							int j = sub.lastIndexOf("\"");
							if(j < 1){
								j = sub.lastIndexOf(" state") -1;
							}
							URI = sub.substring(sub.indexOf("=")+2, j);
							int k = tempString.indexOf("<status>",found);
							int m = tempString.indexOf(">", k);
							sub = tempString.substring(m);
							KinLog.i("SmartChat:NgnSipService", "sub string: "+sub);
							j = sub.lastIndexOf("\"");
							if(j < 1){
								j = sub.indexOf("<");
							}
							KinLog.i("SmartChat:NgnSipService", "index value for status: "+j);
							status = sub.substring(1, j);
							uri_array.add(URI);
							status_array.add(status);
							KinLog.d("SmartChat:NgnSipService","URI ==>" +URI);
							KinLog.d("SmartChat:NgnSipService","status ==>" +status);
							found = i;
						}
						String temp_status;
						// Departed participants are logged and removed from the member map exactly
						// as in the in-dialog conference NOTIFY.
						for(int k= 0; k<status_array.size(); k++){
							temp_status = status_array.get(k);
							KinLog.d("SmartChat:NgnSipService", "temp_status: "+temp_status);
							if(temp_status.equalsIgnoreCase("Terminated") || temp_status.equalsIgnoreCase("Terminate") || temp_status.equalsIgnoreCase("disconnected")){
								long duration = 0;
								temp_URI = uri_array.get(k);
								temp_URI = NgnMsrpUtil.getValidSipUri(temp_URI);
								KinLog.d("SmartChat:NgnSipService", "temp_status URI: "+uri_array.get(k)+" temp_URI: "+temp_URI);
								//Acquire lock to conference_Member
								synchronized(NgnAVSession.conference_Member)
								{
									Iterator<Map.Entry<String, Long>> entries = NgnAVSession.conference_Member .entrySet().iterator();
									while (entries.hasNext()) {
										Map.Entry<String, Long> entry = entries.next();
										String uri = entry.getKey();
										duration = entry.getValue();
										KinLog.d("SmartChat:NgnSipService", "duration: "+duration);
										if(uri.equalsIgnoreCase(temp_URI)){
											duration = new Date().getTime() - duration;
											NativeService.insertVoiceChatEvent(duration,4, uri_array.get(k), true, 2);
											NgnAVSession.conference_Member.remove(uri);
											break;
										}
									}
								}
							}
						}
						// Any pending conference REFER is sent to the current conference session
						// once, and the flag cleared.
						if(isConference) {
							KinLog.d("SmartChat:NgnSipService","Seding REFER to conference participants");
							NgnAVSession sess = NgnAVSession.getConferenceSession();
							if(sess != null) {
								NgnAVSession.sendRefer(sess.getId());
							}
							isConference = false;
						}
					}else if(NgnStringUtils.equals(contentType, "application/vnd.radisys.msml-dialog-base+xml", true)) {
						KinLog.i("SmartChat:NgnSipService","Sip Info received for Camel setup");
						NgnSipService.parseCamelSetUpXML(tempString);
					}

					// Every NOTIFY with a body is broadcast; the event package is None when no
					// subscription object knows the id.
					NgnSubscriptionSession ngnSession = NgnSubscriptionSession.getSession(_session.getId());
					NgnSubscriptionEventArgs eargs = new NgnSubscriptionEventArgs(
							_session.getId(),
							NgnSubscriptionEventTypes.INCOMING_NOTIFY,
							code, 
							phrase, 
							content, 
							contentType,
							(ngnSession == null) ? NgnSubscriptionSession.EventPackageType.None : ngnSession.getEventPackage());	
					mSipService.broadcastSubscriptionEvent(eargs);
				}
			}
			
		}

		break;
		default:
			break;
		}
			return 0;
		}

		/**
		 * Replaces any pending refresh alarm with one interval ms ahead on the elapsed-time clock.
		 * ELAPSED_REALTIME does not wake the device, so a refresh that falls due during sleep
		 * fires at the next wake-up.
		 */
		public static void setAlarmTimer(int interval) {
			KinLog.d("SmartChat:NgnSipService","setAlarmTimer AlarmEvent for interval : " +interval);
			AlarmManager alarmManager = (AlarmManager) NgnApplication.getContext().getSystemService(Context.ALARM_SERVICE);
			alarmManager.cancel(mAlarmSender);
			alarmManager.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + interval,mAlarmSender);
		}
		
		/**
		 * An interval of 0 leaves any existing subscription alarm untouched.
		 */
		public static void setSubscribeTimer(int interval) {
			KinLog.d("SmartChat:NgnSipService","setSubscribeTimer AlarmEvent for interval : " +interval);
			if (interval != 0) {
			    AlarmManager alarmManager = (AlarmManager) NgnApplication.getContext().getSystemService(Context.ALARM_SERVICE);
			    alarmManager.cancel(mAlarmSubscribe);
			    alarmManager.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + interval,mAlarmSubscribe);
			}
		}
		
		/**
		 * Uses RTC_WAKEUP so keep-alives wake the device; the period is gPingTimer seconds from
		 * now, and any earlier keep-alive alarm is cancelled.
		 */
		public static void setKeepAliveTimer() {
			KinLog.d("SmartChat:NgnSipService","setKeepAliveTimer ");
			if (NgnApplication.getContext() != null) {
			    KinLog.d("SmartChat:NgnSipService","setKeepAliveTimer context is not null");
			    AlarmManager alarmManager = (AlarmManager)NgnApplication.getContext().getSystemService(Context.ALARM_SERVICE);
			    alarmManager.cancel(mkeepA);
			    alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + gPingTimer* 1000,mkeepA);
			}
		}
        
        /**
         * The call-waiting timeout is configured in seconds; on expiry handleCWTimerExpiry rejects
         * the waiting call with 480.
         */
        public static void startCWTimer()
        {
            KinLog.d("SmartChat:NgnSipService","startCWTimer");
            int interval = Engine.getInstance().getConfigurationService().getInt(
                    "CALL_WAITING_TIME.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", NgnConfigurationEntry.DEFAULT_CALL_WAITING_TIME);
            Context context = NgnApplication.getContext();
            if(context != null)
            {
                KinLog.d("SmartChat:NgnSipService","startCWTimer context is not null interval: "+interval);
                AlarmManager am = (AlarmManager) context
                        .getSystemService(Context.ALARM_SERVICE);
                am.cancel(mCWTimer);
                am.set(AlarmManager.RTC,
                        System.currentTimeMillis()
                                + interval * 1000, mCWTimer);
            }
        }
        
        /**
         * Chat-capable means either the full CPM set (session, deferred and msg in the ICSI) or an
         * rcse.im IARI. Either argument being null gives false.
         */
        public boolean getRemotePartyChatStatus(String iari, String icsi) {
            boolean chatCapability = false;
            if (iari == null || icsi == null) {
                KinLog.d("SmartChat:NgnSipService", "received data is null");
            } else {
                boolean cpm_session = false, cpm_def = false, cpm_msg = false, rcse_im = false;
                if (icsi != null) {
                    cpm_session = icsi.contains("cpm.session");
                    cpm_def = icsi.contains("cpm.deferred");
                    cpm_msg = icsi.contains("cpm.msg");
                }
                if (iari != null) {
                    rcse_im = iari.contains("rcse.im");
                }

                KinLog.d("SmartChat:NgnSipService", "Variable values " + "cpmSession: " + cpm_session + " cpmDef: "
                        + cpm_def + " cpmMsg: " + cpm_msg + " rcse: " + rcse_im);

                if ((cpm_session && cpm_def && cpm_msg) || (rcse_im)) {
                    chatCapability = true;
                }
            }

            return chatCapability;
        }

        /**
         * IP-call capability is a plain substring test for the GSMA IP-call tag in the ICSI.
         */
        public boolean getRemotePartyCallStatus(String icsi) {
            boolean callCapability = false;
            if (icsi == null) {
                callCapability = false;
            } else {
                callCapability = icsi.contains("g.gsma.rcs.ipcall");
                KinLog.d("SmartChat:NgnSipService", "Variable values " + "g.gsma.rcs.ipcall: " + callCapability);
            }
            return callCapability;
        }

        /**
         * Any ICSI containing video counts as video-capable.
         */
        public boolean getRemotePartyVideoCallStatus(String icsi) {
            boolean videoCapability = false;
            if (icsi == null) {
                videoCapability = false;
            } else {
                videoCapability = icsi.contains("video");
                KinLog.d("SmartChat:NgnSipService", "Variable values " + "mmtel: " + videoCapability);
            }
            return videoCapability;
        }

        /**
         * The interval is in milliseconds here, unlike the keep-alive period itself; a keep-alive
         * received before expiry cancels this alarm.
         */
        public static void setKeepAliveTimeOutTimer(int interval)
        {
            KinLog.d("SmartChat:NgnSipService","setKeepAliveTimeOutTimer AlarmEvent for interval : "+interval);
            Context context = NgnApplication.getContext();
            if(context != null)
            {
                KinLog.d("SmartChat:NgnSipService","setKeepAliveTimeOutTimer context is not null");
                AlarmManager am = (AlarmManager) context
                        .getSystemService(Context.ALARM_SERVICE);
                am.cancel(mkeepAmiss);
                am.set(AlarmManager.RTC,
                        System.currentTimeMillis()
                                + interval, mkeepAmiss);
            }
        }

        public static void stopKeepAlivetimeoutTimer()
        {
            Context context = NgnApplication.getContext();
            if(context != null)
            {
                AlarmManager am = (AlarmManager) context
                        .getSystemService(Context.ALARM_SERVICE);
                KinLog.i("SmartChat:NgnSipService","stopKeepAlvietimeoutTimer AlarmEvent");
                am.cancel(mkeepAmiss);
            }
        }

        public static void setQosUpdateTimeOutTimer(int interval)
        {
            KinLog.d("SmartChat:NgnSipService","setQosUpdateTimeOutTimer AlarmEvent for interval : "+interval);
            Context context = NgnApplication.getContext();
            if(context != null)
            {
                KinLog.d("SmartChat:NgnSipService","setQosUpdateTimeOutTimer context is not null");
                AlarmManager am = (AlarmManager) context
                        .getSystemService(Context.ALARM_SERVICE);
                am.cancel(mQosUpdateMiss);
                am.set(AlarmManager.RTC,
                        System.currentTimeMillis()
                                + interval, mQosUpdateMiss);
            }
        }

        public static void stopQosUpdateTimeOutTimer()
        {
            Context context = NgnApplication.getContext();
            if(context != null)
            {
                AlarmManager am = (AlarmManager) context
                        .getSystemService(Context.ALARM_SERVICE);
                KinLog.i("SmartChat:NgnSipService","stopQosUpdateTimeOutTimer AlarmEvent");
                am.cancel(mQosUpdateMiss);
            }
        }


        public static void stopKeepAliveAlarmTimer()
        {
            Context context = NgnApplication.getContext();
            if(context != null)
            {
                AlarmManager am = (AlarmManager) context
                        .getSystemService(Context.ALARM_SERVICE);
                KinLog.i("SmartChat:NgnSipService","stopKeepAliveAlarmTimer AlarmEvent");
                am.cancel(mkeepA);
            }
        }

        /**
         * Starts the repeating IPSec DPD timer.
         *
         * @param interval
         *            DPD timer interval
         */
        public static void setIpsecDPDTimer(int interval) {
            // The repeating alarm starts at the current time, so the first DPD broadcast is due at
            // once and then repeats every interval ms.
            KinLog.d("SmartChat:NgnSipService", "setIpsecDPDTimer AlarmEvent for interval : " + interval);
            Context context = NgnApplication.getContext();
            if (context != null)
            {
                KinLog.d("SmartChat:NgnSipService", "setIpsecDPDTimer context is not null");
                AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                am.cancel(mAlarmDPD);
                am.setRepeating(AlarmManager.RTC, System.currentTimeMillis(), interval, mAlarmDPD);
            }
        }

        /**
         * Stops the IPSec DPD timer.
         */
        public static void stopIpsecDPDTimer() {
            KinLog.d("SmartChat:NgnSipService", "stopIpsecDPDTimer");
            Context context = NgnApplication.getContext();
            if (context != null)
            {
                KinLog.d("SmartChat:NgnSipService", "stopIpsecDPDTimer context is not null");
                AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                am.cancel(mAlarmDPD);
            }
        }
        /**
         * Each call made while no retry alarm is pending doubles gRegRetryTime before scheduling.
         * From the 5 s start the alarms come after 10, 20, 40, 80 and 160 s. The next doubling
         * reaches the 5-minute cap, so the time resets to 5 s and a configuration pull is
         * requested instead of an alarm. Calls while an alarm is pending change nothing.
         */
        public static void setAlarmTimerForRegRetry() {
            KinLog.d("SmartChat:NgnSipService", "SetAlarmTimer RegRetry AlarmEvent for interval - before checking timer started: " + gRegRetryTime);
            if(!(bRegRetryAlarmRunning)) {
                // Exponential back-off, capped at five minutes
                gRegRetryTime = Math.min(gRegRetryTime << 1, TimeUnit.MINUTES.toMillis(5));
                KinLog.d("SmartChat:NgnSipService", "setAlarmTimer RegRetry AlarmEvent for interval : " + gRegRetryTime);
                if (gRegRetryTime >= TimeUnit.MINUTES.toMillis(5)) {
                    bRegRetryAlarmRunning = false;
                    gRegRetryTime = 5000L;
                    KinLog.i("SmartChat:NgnSipService", "Too many failures invoking Configuration Pull");
                    ConfigurationPullOnVersion.getConfigurationPullOnVersionInst()
                            .ActivationVersionValidityTimerExpiry();
                } else {
                    Context context = NgnApplication.getContext();
                    bRegRetryAlarmRunning = true;
                    AlarmManager am = (AlarmManager) context
                            .getSystemService(Context.ALARM_SERVICE);
                    am.cancel(mAlarmRegRetry);
                    am.set(AlarmManager.ELAPSED_REALTIME,
                            SystemClock.elapsedRealtime() + gRegRetryTime, mAlarmRegRetry);
                } 
            } 
        }

        /**
         * Not started while one is already pending or while unregistered. nextInt(10000) plus 3000
         * gives a delay of 3000 to 12999 ms.
         */
        public static void startAlarmForResendMessages() { 
            if (bMsgResendAlarmRunning == true) {
                KinLog.i("SmartChat:NgnSipService", "AlarmForResendMessages Already running");
                return;
            }
            boolean registered = Engine.getInstance().getSipService().isRegistered();
            if (!registered) {
                KinLog.i("SmartChat:NgnSipService", "AlarmForResendMessages Not starting as we are deregistered");
                return;
            } 
            Context context = NgnApplication.getContext();
            long ResendAlarmTime = random.nextInt(10000) +
                    3000;
            if(context != null)
            {
                
                AlarmManager am = (AlarmManager) context
                        .getSystemService(Context.ALARM_SERVICE);
                am.cancel(mAlarmResendMessages);
                am.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime()
                           + ResendAlarmTime, mAlarmResendMessages);
                 bMsgResendAlarmRunning = true;
            }
         }

        /**
         * The RP-ACK wait is configured in seconds. A received RP-ACK or RP-ERROR cancels it, and
         * registration termination stops it.
         */
        public static void startAlarmForWiFiRPACKMessage() {            
            if (bWiFiRPACKMsgAlarmRunning) {
                KinLog.i("SmartChat:NgnSipService", "startAlarmForWiFiRPACKMessage Already running");
                return;
            }
            boolean registered = Engine.getInstance().getSipService().isRegistered();
            if (!registered) {
                KinLog.i("SmartChat:NgnSipService", "startAlarmForWiFiRPACKMessage Not starting as we are deregistered");
                return;
            }
            Context context = NgnApplication.getContext();

            if (context != null) {
                long rpack_timeout = NgnEngine.getInstance().getConfigurationService().
                        getInt("RP_ACK_TIMER_CONFIG_PREFS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", NgnConfigurationEntry.DEFAULT_RP_ACK_TIMER_CONFIG_PREFS);
                KinLog.i("SmartChat:NgnSipService", "startAlarmForWiFiRPACKMessage rpack_timeout " + rpack_timeout);
                long ResendAlarmTime = 1000 * rpack_timeout;

                AlarmManager am = (AlarmManager) context
                        .getSystemService(Context.ALARM_SERVICE);
                am.cancel(mAlarmWIFIRPACKMessage);
                am.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime()
                        + ResendAlarmTime, mAlarmWIFIRPACKMessage);
                bWiFiRPACKMsgAlarmRunning = true;
            }
        }

        /**
         * Clearing the running flag here allows the next MESSAGE success response to arm the wait
         * again.
         */
        public static void stopAlarmForWiFiRPACKMessage() {
            Context context = NgnApplication.getContext();
            if (context != null) {
                AlarmManager am = (AlarmManager) context
                        .getSystemService(Context.ALARM_SERVICE);
                KinLog.i("SmartChat:NgnSipService", "stopAlarmForWiFiRPACKMessage AlarmEvent");
                am.cancel(mAlarmWIFIRPACKMessage);
                bWiFiRPACKMsgAlarmRunning = false;
            }
        }

        public static void stopResendMessagesAlarm()
        {
            Context context = NgnApplication.getContext();
            if(context != null)
            {
                AlarmManager am = (AlarmManager) context
                        .getSystemService(Context.ALARM_SERVICE);
                KinLog.i("SmartChat:NgnSipService","stopResendMessagesAlarm AlarmEvent");
                am.cancel(mAlarmResendMessages);
                bMsgResendAlarmRunning = false;
            }
        }

        public static void stopCWAlarmTimer()
        {
            Context context = NgnApplication.getContext();
            if(context != null)
            {
                AlarmManager am = (AlarmManager) context
                        .getSystemService(Context.ALARM_SERVICE);
                KinLog.i("SmartChat:NgnSipService","stopCWAlarmTimer AlarmEvent");
                am.cancel(mCWTimer);
            }
        }

        public static void stopRegRefreshAlarmTimer()
        {
            Context context = NgnApplication.getContext();
            if(context != null)
            {
                AlarmManager am = (AlarmManager) context
                        .getSystemService(Context.ALARM_SERVICE);
                KinLog.i("SmartChat:NgnSipService","stopRegRefreshAlarmTimer AlarmEvent");
                am.cancel(mAlarmSender);

            }
        }

        public static void stopSubscribeRefAlarmTimer()
        {
            Context context = NgnApplication.getContext();
            if(context != null)
            {
                AlarmManager am = (AlarmManager) context
                        .getSystemService(Context.ALARM_SERVICE);
                KinLog.i("SmartChat:NgnSipService","stopSubscribeRefAlarmTimer AlarmEvent");
                am.cancel(mAlarmSubscribe);
            }
        }
        public static void startResendWiFiMessagesAlarm() {
            long ResendWiFiAlarmTime = 0;
            KinLog.i("SmartChat:NgnSipService", "Enter startResendWiFiMessagesAlarm ");
            if (bWiFiMsgResendAlarmRunning == true) {
                KinLog.i("SmartChat:NgnSipService", "startResendWiFiMessagesAlarm Already running");
                return;
            }
            boolean registered = Engine.getInstance().getSipService().isRegistered();

            if (!registered) {
                KinLog.i("SmartChat:NgnSipService", "mAlarmResendWiFiMessages Not starting as we are deregistered");
                return;
            }
            Context context = NgnApplication.getContext();
            ResendWiFiAlarmTime = random.nextInt(10000) +
                    3000;
            if (context != null) {

                AlarmManager am = (AlarmManager) context
                        .getSystemService(Context.ALARM_SERVICE);
                am.cancel(mAlarmResendWiFiMessages);
                am.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime()
                        + ResendWiFiAlarmTime, mAlarmResendWiFiMessages);
                bWiFiMsgResendAlarmRunning = true;
            }
        }

        public static void stopResendWiFiMessagesAlarm() {
            Context context = NgnApplication.getContext();
            if (context != null) {
                AlarmManager am = (AlarmManager) context
                        .getSystemService(Context.ALARM_SERVICE);
                KinLog.i("SmartChat:NgnSipService", "stopResendWiFiMessagesAlarm AlarmEvent");
                am.cancel(mAlarmResendWiFiMessages);
                bWiFiMsgResendAlarmRunning = false;
            }
        }

        /**
         * Only logs; the ping schedule keeps no alarm to cancel.
         */
        public static void stopAlarmTimer() {
            KinLog.i("SmartChat:NgnSipService", "stopAlarmTimer AlarmEvent");
        }

        public static void stopAlarmTimerRegRetry() {
            Context context = NgnApplication.getContext();
            if (context != null) {
                AlarmManager am = (AlarmManager) context
                        .getSystemService(Context.ALARM_SERVICE);
                KinLog.i("SmartChat:NgnSipService", "stopAlarmTimerRegRetry AlarmEvent");
                am.cancel(mAlarmRegRetry);
                bRegRetryAlarmRunning = false;
            }
        }

        /**
         * Rejects an unanswered waiting call with 480 once the engine's second phase has started.
         */
        public static void handleCWTimerExpiry()
        {
            KinLog.i("SmartChat:NgnSipService","handleCWTimerExpiry Enter");
            if (!Engine.getInstance().isPhase2Started())
            {
                KinLog.i("SmartChat:NgnSipService","Dont handle alarm, since engine is not started");
            }
            else
            {
                NgnAVSession CWSession = NgnAVSession.getCallWaitingSession();
                if(CWSession != null)
                {
                    CWSession.rejectCall(480, "Temporarily Unavailable");
                }
            }
        }

        /**
         * Sends REGISTER again on the existing session unless the stack is stopping. The wake lock
         * taken here is released when the REGISTER dialog connects, fails or terminates.
         */
        public static void regRefreshPullback()
        {
            KinLog.i("SmartChat:NgnSipService","regRefreshPullback Enter");
            if (!Engine.getInstance().isPhase2Started())
            {
                KinLog.i("SmartChat:NgnSipService","Dont handle pullback register, since engine is not started");
            }
            else if (mSipStack == null || mSipStack.getState() != NgnSipStack.STACK_STATE.STOPPING) {
                TelephonyManager mTelephonyManager =
                        (TelephonyManager) NgnApplication.getContext().getSystemService(Context.TELEPHONY_SERVICE);

                if (mTelephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA ||
                        (mTelephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_GSM &&
                                (mTelephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY))) {
                    simReady = true;
                }

                if (mRegistrationLock != null && !mRegistrationLock.isHeld()) {
                    KinLog.i("SmartChat:NgnSipService", "BENCHMARKING Wakelock mRegistrationLock " +
                            " Acquired wake lock for registration");
                    mRegistrationLock.acquire();
                }
                if (mRegSession != null && simReady) {
                    mRegSession.register();
                }
            }
        }

        /**
         * Runs only while the stack is STARTED or absent and the activation date has not passed.
         * Network type 5 also counts as SIM-ready. The refresh REGISTER's connected event releases
         * the wake lock.
         */
        public static void handleRefreshAlarmExpiry()
        {
            KinLog.i("SmartChat:NgnSipService","handleRefreshAlarmExpiry Enter");
            if (!Engine.getInstance().isPhase2Started())
            {
                KinLog.i("SmartChat:NgnSipService","Dont handle alarm, since engine is not started");
            }
            else if (mSipStack == null || mSipStack.getState() == NgnSipStack.STACK_STATE.STARTED) {
                if(!calculateAppExpiryDate())
                {
                    KinLog.i("SmartChat:NgnSipService","Date crossed can't do periodic register");
                    return;
                } else {
                    TelephonyManager mTelephonyManager =
                            (TelephonyManager) NgnApplication.getContext().getSystemService(Context.TELEPHONY_SERVICE);

                    if (NgnNetworkService.getNetworkTypeConnect() == 5 ||
                            mTelephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA ||
                            (mTelephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_GSM &&
                                    (mTelephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY))) {
                        simReady = true;
                    }

                    if (mRegistrationLock != null && !mRegistrationLock.isHeld()) {
                        KinLog.i("SmartChat:NgnSipService", "BENCHMARKING Wakelock mRegistrationLock " +
                                " Acquired wake lock for registration");
                        mRegistrationLock.acquire();
                    }
                    if (mRegSession != null && simReady) {
                        mRegSession.register();
                    }
                }
            }
        }

        /**
         * Returns null when the text does not match the format; callers treat null as no date.
         */
        public static Date convertStringToDate(String indate, SimpleDateFormat format)
        {
            Date date = null;
            try
            {
                date = format.parse(indate);
            }
            catch (ParseException ex)
            {
                KinLog.i("SmartChat:NgnSipService", " Error: " + ex);
            }
            KinLog.d("SmartChat:NgnSipService", " Date is: " + indate);
            return date;
        }

        /**
         * Returns false only when both dates parse and the current UTC time is later than the
         * expiry. An empty or unparsable expiry allows registration.
         */
        public static boolean calculateAppExpiryDate() {
            String expiryDate = Engine.getInstance().getConfigurationService().
                    getString("ACTIVATION_EXPIRY.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", "");
            KinLog.d("SmartChat:NgnSipService", "expiry Date: " + expiryDate);
            if (!TextUtils.isEmpty(expiryDate)) {
                Calendar cal = Calendar.getInstance();
                KinLog.d("SmartChat:NgnSipService", "Current time => " + cal.getTime());
                // The trailing 'Z' marks UTC, so both the current time and the expiry are read
                // in UTC. Formatting now and parsing it back
                // truncates it to whole seconds, matching the expiry's precision.
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
                format.setTimeZone(TimeZone.getTimeZone("UTC"));
                String currentDate = format.format(cal.getTime());
                KinLog.d("SmartChat:NgnSipService", "Formatted Date Time => " + currentDate);
                Date date1 = convertStringToDate(currentDate, format);
                Date date2 = convertStringToDate(expiryDate, format);
                if (date1 != null && date2 != null && date1.compareTo(date2) > 0) {
                    KinLog.i("SmartChat:NgnSipService", "AlarmExpiry: expiry date crossed, Can't register");
                    return false;
                }
            }
            return true;
        }
		private static final String TAG = "SmartChat:NgnSipService";

		/**
		 * The running flag is cleared first so that the setAlarmTimerForRegRetry calls below can
		 * schedule the next back-off step. A deregistration pending after a transport error takes
		 * priority over registering.
		 */
		public static void handleRegRetryAlarmExpiry() {
			KinLog.i(TAG,"handleRegRetryAlarmExpiry Enter");
			if(!Engine.getInstance().isPhase2Started()) {
				KinLog.i(TAG,"Dont handle alarm, since engine is not started");
				return;
			}
			bRegRetryAlarmRunning = false;
			Boolean sendRegister = false;
			Boolean startData = false;
			KinLog.i(TAG,"handleRegRetryAlarmExpiry isTransportErrorForDeRegister " + isTransportErrorForDeRegister);
			if(isTransportErrorForDeRegister) {
				KinLog.i(TAG,"On alarm expire sending deregister");
				Engine.getInstance().getSipService().deRegister();
				isTransportErrorForDeRegister = false;
			}
			else {
				
				if(Engine.getInstance().getSipService().isRegistered()) {
					KinLog.i(TAG,"We are already registered");
				}
				else {
					ConnectivityManager connectivityManager = (ConnectivityManager) NgnApplication.getContext()
							.getSystemService(Context.CONNECTIVITY_SERVICE);
					NetworkInfo networkInfo = NgnApplication.getConnectivityManager().getActiveNetworkInfo();
					
					// Phone types 2 and 1 are the platform's CDMA and GSM values. A known cell
					// location means cellular service, so a HIPRI mobile connection is requested.
					// Every branch here only schedules another retry instead of registering.
					if (networkInfo == null) {
						// No active network: check whether CDMA or GSM cell info is ready
						KinLog.e(TAG,"Failed to get Active Network information, Checking whether we have cellular coverage");
						TelephonyManager telephonyManager = (TelephonyManager) NgnApplication.getContext()
								.getSystemService(Context.TELEPHONY_SERVICE);
						int phonetype = telephonyManager.getPhoneType();
						KinLog.d(TAG,"phonetype : " + phonetype);
						if (phonetype == 2) {
							CdmaCellLocation cdmacellLocation = (CdmaCellLocation) telephonyManager
									.getCellLocation();
							if (cdmacellLocation != null) {
								startData = true;
								KinLog.i(TAG,"CDMA Regsitered");
							}
						} else if (phonetype == 1) {
							GsmCellLocation gsmcellLocation = (GsmCellLocation) telephonyManager
									.getCellLocation();
							if (gsmcellLocation != null) {
								startData = true;
								KinLog.i(TAG,"GSM Regsitered");

							}
						} else {
							KinLog.i(TAG,"Network Not Available or Unknown");
						}
						if (startData) {
							if (connectivityManager == null) {
								KinLog.e(TAG,"ConnectivityManager is null, cannot try to force a data connection");
								setAlarmTimerForRegRetry();
							} else {
								int resultInt = connectivityManager.startUsingNetworkFeature(
										ConnectivityManager.TYPE_MOBILE, "enableHIPRI");
								if (-1 == resultInt) {
									KinLog.e(TAG,"Wrong result of startUsingNetworkFeature, maybe problems");
									// Retry once the alarm timer expires
									setAlarmTimerForRegRetry();

								} else {
									KinLog.i(TAG,"startUsingNetworkFeature returned success");
									setAlarmTimerForRegRetry();
								}
							}
						} else {
							// Failed to get CellInfo - So we should retry
							// after next retry timer expires
							// Alarm Timer Should be restarted
							KinLog.e(TAG,"Failed to get Cell Info, Retry after next retry timer expiry");
							setAlarmTimerForRegRetry();
						}

					} else {
	
						// Connected Wi-Fi, or connected mobile or WiMAX, sets sendRegister. An
						// available but unconnected mobile network requests HIPRI and retries
						// later. The registration rules then get the verdict, which is false for
						// every other case.
						int netType = networkInfo.getType();
						if (netType == ConnectivityManager.TYPE_WIFI) {
							if (networkInfo.isConnected() && networkInfo.isAvailable()) {
								NetworkInfo.DetailedState detailedState = networkInfo
										.getDetailedState();
									if (detailedState == NetworkInfo.DetailedState.CONNECTED) {
										KinLog.i(TAG,"WiFi is connected sending Register");
										sendRegister = true;
									}
								}
						} else if (netType == ConnectivityManager.TYPE_MOBILE
								|| netType == ConnectivityManager.TYPE_WIMAX) {
							if (networkInfo.isAvailable()) {
								KinLog.i(TAG,"Cellular Network is available");
								if (networkInfo.isConnected()
										&& networkInfo.getDetailedState() == NetworkInfo.DetailedState.CONNECTED) {
									KinLog.i(TAG,"Cellular Network is available and Connected");
									sendRegister = true;
								} else {
									if (connectivityManager == null) {
										KinLog.e(TAG,"ConnectivityManager is null, cannot try to force a data connection");
										setAlarmTimerForRegRetry();
										return;
									} else {
										int resultInt = connectivityManager.startUsingNetworkFeature(
												ConnectivityManager.TYPE_MOBILE, "enableHIPRI");
										if (-1 == resultInt) {
											KinLog.w(TAG,"Wrong result of startUsingNetworkFeature, maybe problems");
											setAlarmTimerForRegRetry();
											return;
										}
										KinLog.i(TAG,"startUsingNetworkFeature returned success");
										// Retry once the alarm timer expires
										setAlarmTimerForRegRetry();
										return;
									} // else connection Manager == NULL
								} // else connection state
							} // if cellular n.w is available
						} // else
						RegistrationRulesUtil.onRegRetryExpiry(sendRegister);
					}
				}
			}
		}

		/**
		 * Clears all registration state after the stack stops or fails to start: flags, refresh,
		 * keep-alive and QoS timers, the REGISTER and reg-event sessions, the network service,
		 * message timers, and every MSRP and AV session. Deleting mRegSession is what lets
		 * registerHandle build a fresh one after the next stack start.
		 */
		public void resetParameters() {
			KinLog.i(TAG,"resetParameters Enter");
			isAppRegistered = false;
			isRegistering = false;
			isDeRegistering = false;
			stopRegRefreshAlarmTimer();
			stopKeepAliveAlarmTimer();	
			stopKeepAlivetimeoutTimer();
			stopQosUpdateTimeOutTimer();
			if ( mRegSession != null) {
				mRegSession.delete();
				mRegSession = null;
			}
			
			if(regSubscribeSession != null) {
				regSubscribeSession.delete();
				regSubscribeSession = null;
			}
			
			mSipService.mNetworkService.release();
		    stopResendMessagesAlarm();
		    stopResendWiFiMessagesAlarm();
		    stopAlarmForWiFiRPACKMessage();
		    stopSubscribeRefAlarmTimer();
		    NgnMsrpSession.releaseAllSession();
			NgnAVSession.releaseAllSessions();
		    
			if (mRegistrationLock != null && mRegistrationLock.isHeld()) {
					KinLog.i(TAG,"BENCHMARKING Wakelock mRegistrationLock  Released wake lock");
					mRegistrationLock.release();
			}   
			KinLog.i(TAG,"resetParameters Leave");
		}
		
		
		public static void stopStackStopTimer() {
			Context obj = NgnApplication.getContext();
			if(obj!=null)
			{ 
				AlarmManager alarmManager = (AlarmManager) NgnApplication.getContext().
						getSystemService(Context.ALARM_SERVICE);
				KinLog.i(TAG,"stopStackStopTimer AlarmEvent");
				alarmManager.cancel(mClearStack);
				bStackCleanupAlarmRunning = false;
			}		
		}
		
		/**
		 * Arms the stack-cleanup alarm gStackStopTimer seconds ahead, replacing any earlier one.
		 */
		public static void setStackStopTimer()
		{
			KinLog.d(TAG, "setStackStopTimer interval : " + gStackStopTimer + "Seconds");
			AlarmManager alarmManager = (AlarmManager) NgnApplication.getContext()
					.getSystemService(Context.ALARM_SERVICE);
			    alarmManager.cancel(mClearStack);
			alarmManager.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime()
					+ gStackStopTimer*1000, mClearStack);
			bStackCleanupAlarmRunning = true;
		}

		/**
		 * Counts consecutive ping attempts: the first and second failures only log, and the third
		 * failure or any success resets the count to 0. So fail, fail, fail resets after the third
		 * attempt, and fail, success resets after the second.
		 */
		public static void handleAlarmExpiry() {
			KinLog.i(TAG, "handleAlarmExpiry Enter");
			boolean pingResult = doPing();
			pingCount++;
			KinLog.i(TAG, "pingCount : " + pingCount);
			if (!pingResult && pingCount < 3) {
				KinLog.w(TAG, "Ping failed - reshedule after "+" Secs");
			} else {
				if (pingResult) {
					KinLog.i(TAG, "Ping succeeded reshedule after 30 secs");
				} else {
					KinLog.e(TAG, "Ping failed for 3 max schedule");
					stopAlarmTimer();
				}
				pingCount = 0;
			}

		} // handleAlarmExpiry

		/**
		 * The next keep-alive alarm is armed before sending, so the cycle continues even if
		 * sending fails. A sent keep-alive also arms the pong timeout (configured in seconds); a
		 * received keep-alive cancels it, and its expiry stops the stack.
		 */
		public static void handlekeepAliveAlarmExpiry() {
			KinLog.i(TAG, "handlekeepAliveAlarmExpiry Enter");
			
			if(!Engine.getInstance().isPhase2Started()) {
				KinLog.i(TAG,"Dont handle alarm, since engine is not started");
				return;
			}

			boolean ret = false;

			INgnConfigurationService mConfigurationService = NgnEngine.getInstance()
					.getConfigurationService();
			mConfigurationService.getString("NETWORK_PCSCF_HOST.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry",
					"sip-proxy.example");
            mConfigurationService.getInt("NETWORK_PCSCF_PORT.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry",
            		NgnConfigurationEntry.DEFAULT_NETWORK_PCSCF_PORT);
			// Real time timer
			MySipCallback.setKeepAliveTimer();

			if (mSipStack != null) {
				ret = mSipStack.sendkeepAlive();  //This API will send the kepalive

				KinLog.i(TAG, "handlekeepAliveAlarmExpiry ret: " + ret);
				int ints = mConfigurationService
						.getInt("NETWORK_PONG_TIMER.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry",
								NgnConfigurationEntry.DEFAULT_NETWORK_PONG_TIMER);
               
				if (ret && (ints > 0) ) {
				 setKeepAliveTimeOutTimer(ints * 1000);
				}
			}

		}
		
		/**
		 * Re-subscribes through the stored reg-event subscription, and stops the periodic timer
		 * once that subscription is gone.
		 */
		public static void handleSubscribeAlarmExpiry() {
			KinLog.i(TAG, "handleSubscribeAlarmExpiry");
			
			if(!Engine.getInstance().isPhase2Started()) {
				KinLog.i(TAG,"Dont handle alarm, since engine is not started");
				return;
			}

			if(mSipStack != null && mSipStack.getState() == NgnSipStack.STACK_STATE.STOPPING) {
				return;
			}
	    	
				
			if(regSubscribeSession != null) {
				regSubscribeSession.subscribe();
			} else { //to stop periodic Timer if SIP session object is cleared
				KinLog.i(TAG,"Subscriber session variable is null");
				MySipCallback.stopSubscribeRefAlarmTimer();
			}

		  }
		
		  /**
		   * DPD runs only while the tunnel is up; otherwise the repeating alarm is cancelled. The
		   * stack's DPD work runs off the alarm thread.
		   */
		  public static void handleDPDAlarmExpiry() {
				KinLog.i(TAG, "handleDPDAlarmExpiry");
				
				if(!Engine.getInstance().isPhase2Started()) {
					KinLog.i(TAG,"Dont handle alarm, since engine is not started");
					return;
				}

				if(mSipStack != null && mSipStack.getState() == NgnSipStack.STACK_STATE.STOPPING) {
					return;
				}
						if(mSipStack != null && mSipStack.getIPSecState() != NgnSipStack.IPSEC_STATE.TUNNEL_UP) {
							 stopIpsecDPDTimer();
						}
						else
						{
							final Thread DPDThread = new Thread(new Runnable() {
								@Override
								public void run(){
									mSipStack.ipsecAlarmExpiry();
								}});
								DPDThread.start();
						}
			  }

		/**
		 * No keep-alive answer came in time. The stack is stopped off this thread when it is
		 * starting or started, and the stopped event then resets state and may arm a registration
		 * retry.
		 */
		public static void handlekeepAliveTimeoutExpiry() {
			KinLog.i(TAG, "handlekeepAliveTimeoutExpiry Enter");

			if(!Engine.getInstance().isPhase2Started()) {
				KinLog.i(TAG,"Dont handle alarm, since engine is not started");
				return;
			}
			final Thread stackStopThread = new Thread(new Runnable() {
				@Override
				public void run() {
					if (mSipStack.getState() == NgnSipStack.STACK_STATE.STARTING
							|| mSipStack.getState() == NgnSipStack.STACK_STATE.STARTED) {
						KinLog.i(TAG, "handlekeepAliveTimeoutExpiry Stack stop");
						mSipStack.stop();
					}
				}
			});
			stackStopThread.start();
		}
		
		/**
		 * Calls still waiting for the caller's QoS UPDATE are hung up once the timer expires.
		 */
		public static void handleQosUpdateTimeoutExpiry() {
			KinLog.i(TAG, "handleQosUpdateTimeoutExpiry Enter");
			
			if(!Engine.getInstance().isPhase2Started()) {
				KinLog.i(TAG,"Dont handle alarm, since engine is not started");
				return;
			}
			
			final Thread QosTerminateThread = new Thread(new Runnable() {
				@Override
				public void run(){
					
					Collection<NgnAVSession> mysessions = NgnAVSession.getSessions().values();
					for(NgnAVSession session : mysessions) {
						
						KinLog.d(TAG, "INVITE State for the session " + session.getState());
						if(session.getState() == NgnInviteSession.InviteState.PRECONDITION)
							{
							   session.hangUpCall();
							}
						
					}
				}});
				QosTerminateThread.start();
			
		}
		
		
	
		// check if sim card is loaded/valid
		public static void handleSimStateChangedEvent(String myString) {
				// ABSENT, LOCKED and NOT_READY clear simReady, stop the message, keep-alive, QoS,
				// refresh and retry timers, and stop the stack through unRegister. READY, IMSI and
				// LOADED re-evaluate simReady and, when unregistered, force it true and register
				// with isReRegister set. Other states are ignored.
				if(myString.equals("ABSENT") ||
						myString.equals("LOCKED") ||
						myString.equals("NOT_READY")) {
					
					            KinLog.d(TAG, "handleSimStateChangedEvent sim ABSENT stopStack");
					            simReady = false;
		                        stopResendMessagesAlarm();
							    stopKeepAliveAlarmTimer();
							    stopKeepAlivetimeoutTimer();
								stopQosUpdateTimeOutTimer();
							    stopRegRefreshAlarmTimer();
							    stopAlarmTimerRegRetry();
							    stopResendWiFiMessagesAlarm();
							    Engine.getInstance().getSipService().unRegister();
					           
								}
					
					   else if(myString.equals("READY")||
							 myString.equals("IMSI") || myString.equals("LOADED")) {
						   
                                    TelephonyManager mTelephonyManager = (TelephonyManager) NgnApplication.getContext()
                                    		.getSystemService(Context.TELEPHONY_SERVICE);
                                    
                                    if (mTelephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA ||
                                    		(mTelephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_GSM &&
                                            mTelephonyManager.getSimState() == TelephonyManager. SIM_STATE_READY )){
                                            simReady = true;
                                    }

									
									
									KinLog.d(TAG, "handleSimStateChangedEvent sim READY Before Register");
		                   			if(!Engine.getInstance().getSipService().isRegistered()) {
		       							KinLog.i(TAG, "handleSimStateChangedEvent : The device is not registered, "
		       									+ "so trigger for the registration" );
		       							simReady = true;
		       						    stopResendMessagesAlarm();
		       						    stopKeepAliveAlarmTimer();	
		       						    stopKeepAlivetimeoutTimer();	
		       						    stopQosUpdateTimeOutTimer();
		       							stopRegRefreshAlarmTimer();
		       							stopAlarmTimerRegRetry();
		       							stopResendWiFiMessagesAlarm();
		       			        	    RegistrationRulesUtil.FeatureCapsSupported featCapsSupp = RegistrationRulesUtil.getFeatureCapsSupportedStatus();
		       			        	    if(featCapsSupp != null) {
		       			        	    	Engine.getInstance().getSipService().register(true, NgnApplication.getContext(), featCapsSupp);
		       			        	    }
		       			        	    else {
		       			        	    	KinLog.i(TAG, "Skipped Registration, feature tag is null");
		       			        	    }
		       						}
		       						
							 
					   }
		}

		/**
		 * Runs the system ping for one packet against the configured P-CSCF host, with a
		 * 100-second deadline. The output is read to the end before waitFor, so the process cannot
		 * stall on a full pipe. Exit status 0 means reachable, and any exception gives false.
		 */
		public static boolean doPing() {
			boolean result = false;
			String out = "";
			boolean pingInProgress = false;
			INgnConfigurationService mConfigurationService = NgnEngine.getInstance()
					.getConfigurationService();
			String mProxyHost = mConfigurationService.getString("NETWORK_PCSCF_HOST.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry",
					"sip-proxy.example");

			KinLog.d(TAG, "doPing : ipAddress : " + mProxyHost);
			String ipAddress = mProxyHost;

			try {
				if (!pingInProgress) {
					KinLog.i(TAG, "pingInProgress");
					java.lang.Process p = Runtime.getRuntime().exec(
							"ping -c 1 -w 100 " + ipAddress + "\r\n\r\n");
					p.getOutputStream().close();
					BufferedReader inBuffer = new BufferedReader(new InputStreamReader(
							p.getInputStream()));
					String line = null;
					try {
						while ((line = inBuffer.readLine()) != null) {
							out += line + "\n";
						}
						out += " out.";
						KinLog.d(TAG, out);
					} catch (IOException e) {
						KinLog.i(TAG, "IOException : " + e.toString());
						e.printStackTrace();
						p.destroy();
						return false;
					}

					int status = p.waitFor();
					p.destroy();

					if (status == 0) {

						result = true;
						out = ipAddress + " succeeded.";
						KinLog.d(TAG, out);
					} else {

						result = false;
						out = ipAddress + " failed.";
						KinLog.i(TAG, out);
					}

				} else {
					KinLog.i(TAG, "pingInProgress");
				}

			} catch (UnknownHostException e) {
				KinLog.e(TAG, "Ping test Fail: Unknown Host");
				return false;
			} catch (IOException e) {
				KinLog.e(TAG, "Ping test Fail:  IOException");
				return false;
			} catch (InterruptedException e) {
				KinLog.e(TAG, "Ping test Fail: InterruptedException");
				return false;
			} 

			return result;
		}
	}

	 
	 
	
	
	/**
	 * Names the codes that getSessionType returns; GROUP_CHAT is defined here but not produced by
	 * that method.
	 */
	public class SessionType {
		public static final int WIFI_CALL = 1;
		public static final int ELLO_CALL = 2;
		public static final int CHAT = 3;
		public static final int GROUP_CHAT = 4;
		public static final int SMS_IP = 5;
		public static final int NONE = 6;
	}
}

package com.selnevan.ello.ngn.services.impl;

import android.content.Context;
import android.os.PowerManager;
import android.telephony.TelephonyManager;
import com.selnevan.ello.ICarrierRules;
import com.selnevan.ello.activation.dto.KinLog;
import com.selnevan.ello.ngn.NgnApplication;
import com.selnevan.ello.ngn.NgnEngine;
import com.selnevan.ello.ngn.services.INgnConfigurationService;
import com.selnevan.ello.ngn.services.INgnSipService;
import com.selnevan.ello.ngn.sip.NgnSipPrefrences;
import com.selnevan.ello.ngn.sip.NgnSipStack;
import com.selnevan.ello.ngn.utils.NgnConfigurationEntry;
import com.selnevan.ello.ui.util.AVChat;
import com.selnevan.ello.ui.util.FeaturesUtil;
import com.selnevan.ello.ui.util.RegistrationRulesUtil;
import org.doubango.tinyWRAP.DDebugCallback;
import org.doubango.tinyWRAP.SipStack;
import org.doubango.tinyWRAP.tinyWRAPConstants;

/**
 * Keeps one SIP stack and one preference set in static fields shared by every instance. The static
 * isRegistering and isDeRegistering flags gate every register() call.
 */
public class NgnSipService implements INgnSipService, tinyWRAPConstants {

	private static PowerManager.WakeLock mRegistrationLock;
	private final MySipCallback mSipCallback = new MySipCallback(this);
	private final DDebugCallback mDebugCallback = new DDebugCallback();
	public static NgnSipStack mSipStack;
	private static NgnSipPrefrences mPreferences;
	private final INgnConfigurationService mConfigurationService;
	public static boolean isRegistering = false;
	public static boolean isDeRegistering = false;
	public static boolean simReady = false;
	private static ICarrierRules mIcrInstance = null;

	/**
	 * Registers to the IMS network.
	 * @return true if registration or IPSec tunnel setup was started, false otherwise.
	 */
	@Override
	public boolean register(boolean isReRegister, Context context, final RegistrationRulesUtil.FeatureCapsSupported featCapsSupp) {
		KinLog.i("SmartChat:NgnSipService", "register()");
		TelephonyManager mTelephonyManager = null;
		boolean status = false;

		if (context == null)
			context = NgnApplication.getContext();

		// A register() made while a de-registration or registration is under way returns false and
		// leaves the stack, preferences and status untouched.
		if (isDeRegistering) {	
			KinLog.i("SmartChat:NgnSipService", "De-Registration inProgress, return from here");
			return status;
		} else if (isRegistering) {
			KinLog.i("SmartChat:NgnSipService", "Registration inProgress, return from here");
			return status;
		} else {
			mTelephonyManager = (TelephonyManager)(context.getSystemService(Context.TELEPHONY_SERVICE));
			if ((mTelephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA) || 
					(mTelephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_GSM) &&
					(mTelephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY)) {
				simReady = true;
			}
			// During an active AV session this sets NgnNetworkService.isWiFiOrHomelineCallActive
			// and returns false, before any status, preference or stack change.
			if(AVChat.isActiveSession()){
				KinLog.i("SmartChat:NgnSipService", "AvgRSSI reaches Roveout threshold Either of Wi-Fi,homeline Call is in progress,register device when call got disconnected with ipcall and rcschat.");
				NgnNetworkService.isWiFiOrHomelineCallActive = true;
				return status;
			}


			if (FeaturesUtil.isIPCallingEnabled()) {
				RegistrationRulesUtil.setCurrentRegStatus(RegistrationRulesUtil.RegistrationStatus.STATUS_CONNECTING_WIFI_OR_LTE);
			} else {
				RegistrationRulesUtil.setCurrentRegStatus(RegistrationRulesUtil.RegistrationStatus.STATUS_CONNECTING);
			}	
				// Preferences are reloaded from configuration on every attempt, so changed
				// settings apply to the next register without rebuilding the stack. The transport
				// defaults to "tcp".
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

				// The transport is matched ignoring case. TCP, UDP and TLS register directly; any
				// other value takes the IPSec tunnel branches below.
				if (mPreferences.getTransport().equalsIgnoreCase("TCP") ||
						mPreferences.getTransport().equalsIgnoreCase("UDP") ||
						mPreferences.getTransport().equalsIgnoreCase("TLS")) { 
					KinLog.i("SmartChat:NgnSipService", "Secure Transport Over IPSec Not Enabled");
					KinLog.d("SmartChat:NgnSipService", String.format("realm : '%s', impu : '%s', impi : '%s'", 
							mPreferences.getRealm(), mPreferences.getIMPU(), mPreferences.getIMPI()));
					// The stack is built only once. Later calls reuse it and push the current
					// realm, IMPI and IMPU into it instead.
					if (mSipStack == null) {
						mSipStack = new NgnSipStack(mSipCallback, mPreferences.getRealm(), mPreferences.getIMPI(), mPreferences.getIMPU());
						mSipStack.setDebugCallback(mDebugCallback);
						int levelFromSettings = NgnEngine.getInstance().getConfigurationService().getInt("LOG_LEVEL_SETTINGS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", 3);
						KinLog.d("SmartChat:NgnSipService", "Starting log level: "+levelFromSettings);
						int levelSizeFromSettings = NgnEngine.getInstance().getConfigurationService().getInt(NgnConfigurationEntry.LOGSIZE, NgnConfigurationEntry.DEFAULT_LOGSIZE);
						mSipStack.setDebugPathAndFileSize(context.getFilesDir().getAbsolutePath(), levelSizeFromSettings);
						// Settings level 3, which is also the default, maps to stack debug level
						// 2. Every other value maps to 4.
						if (levelFromSettings == 3) {
							mSipStack.setDebuglevel(2);
						} else {
							mSipStack.setDebuglevel(4);
						}
						SipStack.setCodecs_2(mConfigurationService.getInt("MEDIA_CODECS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry",
								NgnConfigurationEntry.DEFAULT_MEDIA_CODECS));
						// Carrier codec priority runs after setCodecs_2, and only when the stack
						// is first created.
						if(mIcrInstance != null) {
							mIcrInstance.setCarrierSpecificCodecPriority();
						} else {
							KinLog.e("SmartChat:NgnSipService", "CarrierRuleInstance is null");
						}
					}
					else {
						// Realm, IMPI and IMPU are set in that order, and the first failure stops.
						// Each failure clears both progress flags and releases the registration
						// wake lock, if held, before returning false.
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
					// The state is marked ONGOING before the parameters are set, so a repeated
					// register() takes the ONGOING branch instead of opening another tunnel.
					mSipStack.setIPSecState(NgnSipStack.IPSEC_STATE.TUNNEL_ONGOING);
					if(!SetIPSecParameters(context)) {
						KinLog.i("SmartChat:NgnSipService", "Error setting up ipsec parameters");
						return false;
					}
					pImei = getIPSECIDi();
					// Without an IDi the tunnel cannot be opened, so this returns false.
					if(pImei == null) return false;
					mSipStack.ipsecOpenTunnel(pImei, mPreferences.getIpsecFQDN(), mPreferences.getIpsecKey(), mPreferences.getIpsecpwd());
					// True here only means the tunnel was requested. Registration itself happens
					// on a later call, once the state is TUNNEL_UP.
					return true;
				}
				else {
					// Reached only when no stack exists yet. It is built here so the tunnel has a
					// stack to open on.
					if (mSipStack == null) {
						KinLog.d("SmartChat:NgnSipService", String.format("realm : '%s', impu : '%s', impi : '%s'", 
								mPreferences.getRealm(), mPreferences.getIMPU(), mPreferences.getIMPI()));
						mSipStack = new NgnSipStack(mSipCallback, mPreferences.getRealm(), mPreferences.getIMPI(), mPreferences.getIMPU());
						mSipStack.setDebugCallback(mDebugCallback);
						int levelFromSettings = NgnEngine.getInstance().getConfigurationService().getInt("LOG_LEVEL_SETTINGS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", 3);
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

		// During a cellular call with pullback enabled, registration proceeds only with no chat or
		// IP call registration response pending. It also needs chat or Ello calling enabled;
		// otherwise status stays false.
		if (NgnNetworkService.isCellularCallExists(NgnApplication.getContext()) && RegistrationRulesUtil.isPullbackEnabled()) {
			/* Set isCellularCallActive to true. */
			NgnNetworkService.isCellularCallActive = true;
			/* A cellular call is in progress: register only if no registration response
			 * towards the chat or IP call feature tag is pending. */
			if (!(RegistrationRulesUtil.FeatureTagTypeForRegRes.isRegResWithChat) 
					&& !(RegistrationRulesUtil.FeatureTagTypeForRegRes.isRegResWithIpCall)) {
				/* Register with chat and IP calling only, without Wi-Fi calling and Wi-Fi SMS. */
				if(featCapsSupp.isChatFeatureEnabled || featCapsSupp.isElloCallingFeatureEnabled) {
					// This clears the Wi-Fi calling and Wi-Fi SMS flags on the caller's own
					// featCapsSupp object, so the caller sees the change.
					featCapsSupp.isWiFiCallingFeatureEnabled = false;
					featCapsSupp.isWiFiSMSEnabled = false;
					status = registerHandle(false,isReRegister,context, featCapsSupp);
				}
			}
		} else if (!FeaturesUtil.isWiFiCallingEnabledOverCellular() && (checkCellularConnectivity()) 
				&& FeaturesUtil.isMMTelOnlyFeatureEnabled()) {
			// An MMTel-only setup on cellular, without Wi-Fi calling over cellular, does not
			// register, and status stays false.
			KinLog.i("SmartChat:NgnSipService", "For MMTEL do not register over cellular");
		} else {
			status = registerHandle(false,isReRegister, context, featCapsSupp); 
		}

	}return status;
	}
}

package com.selnevan.ello.ngn.services.impl;

import android.content.Context;
import android.os.ConditionVariable;
import android.os.PowerManager;
import android.telephony.TelephonyManager;
import com.selnevan.ello.activation.ServiceActivationUtil;
import com.selnevan.ello.activation.dto.KinLog;
import com.selnevan.ello.ngn.NgnApplication;
import com.selnevan.ello.ngn.NgnEngine;
import com.selnevan.ello.ngn.services.INgnConfigurationService;
import com.selnevan.ello.ngn.services.INgnNetworkService;
import com.selnevan.ello.ngn.services.INgnSipService;
import com.selnevan.ello.ngn.sip.NgnPresenceStatus;
import com.selnevan.ello.ngn.sip.NgnRegistrationSession;
import com.selnevan.ello.ngn.sip.NgnSipPrefrences;
import com.selnevan.ello.ngn.sip.NgnSipStack;
import com.selnevan.ello.ngn.utils.NgnConfigurationEntry;
import com.selnevan.ello.ngn.utils.NgnStringUtils;
import com.selnevan.ello.ui.util.AVChat;
import java.util.UUID;
import org.doubango.tinyWRAP.DDebugCallback;
import org.doubango.tinyWRAP.SipStack;
import org.doubango.tinyWRAP.tinyWRAPConstants;

/**
 * SIP service whose stack, registration session, wake lock and progress flags are static, so every
 * instance shares one registration state.
 */
public class NgnSipService implements INgnSipService, tinyWRAPConstants {
	
	private static NgnSipPrefrences mPreferences;
	public static NgnRegistrationSession mRegSession;
	private static PowerManager.WakeLock mRegistrationLock;
	public static NgnSipStack mSipStack;
	public static boolean isRegistering = false;
	
	/// De-Registration Changes
	
	public static boolean bStackCleanupAlarmRunning = false;
	public static boolean transportErrForRegDlg = false;
	public static boolean isDeRegistering = false;
	public static boolean simReady = false;
	private ConditionVariable mCondHackAoR;
	private final DDebugCallback mDebugCallback = new DDebugCallback();
	private final MySipCallback mSipCallback = new MySipCallback(this);
	private final INgnConfigurationService mConfigurationService;
	private final INgnNetworkService mNetworkService;
	
	/**
	 * Returns false without touching the stack while a registration or de-registration is in
	 * progress, or while a Wi-Fi call is active and no cellular call exists. Otherwise it hands
	 * off and returns true, whatever the handler's result.
	 */
	@Override
	public boolean deRegister() {
		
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
		// The cellular check comes first, so a cellular call lets de-registration go ahead even if
		// an AVChat session is also active.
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
	 * Rebuilds or refreshes the stack configuration, then sends UNREGISTER only if the stack is
	 * already started. If it is not, the stack is started in the background and this returns
	 * false. True means only that the UNREGISTER request was sent.
	 */
	private boolean deRegisterHandle(Context context){
		
		KinLog.i("SmartChat:NgnSipService", "deRegisterHandle");
		transportErrForRegDlg = false;
		if(context == null)
			context = NgnApplication.getContext();
		
		TelephonyManager mTelephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		// This sets simReady only to true and never clears it.
		if(mTelephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA || 
				(mTelephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_GSM && mTelephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY)){
			simReady = true;
		}

		// This returns before isDeRegistering is set and before the wake lock is taken, so nothing
		// needs undoing.
		if(!ServiceActivationUtil.isServiceActive(context)) {
			return false;
		}
		
		
		// A stopping stack cannot be reconfigured, so the work is deferred. The stop timer is
		// armed only if a cleanup alarm is not already running.
		if (mSipStack != null && mSipStack.getState() == NgnSipStack.STACK_STATE.STOPPING) {
			KinLog.w("SmartChat:NgnSipService", "Stack is being stopped, will retry once the stack is stopped");
			if (!bStackCleanupAlarmRunning)
				MySipCallback.setStackStopTimer();
			return false;
		}
		
		
		// This is set before any stack work so that a concurrent deRegister() call is turned away.
		isDeRegistering = true;
		// WakeLocks count references by default. Acquiring only when not held keeps a single
		// release() enough.
		if (mRegistrationLock!=null && !mRegistrationLock.isHeld()) {
			KinLog.i("SmartChat:NgnSipService", "BENCHMARKING Wakelock mRegistration Acquired wake lock for de-registration");
			mRegistrationLock.acquire();
		}
		
		
		// Create the stack if not already done, otherwise refresh its identity
		mPreferences.setRealm(mConfigurationService.getString("NETWORK_REALM.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", "realm.example"));
		mPreferences.setIMPI(mConfigurationService.getString("IDENTITY_IMPI.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", ""));
		mPreferences.setIMPU(mConfigurationService.getString("IDENTITY_IMPU.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", ""));
		KinLog.d("SmartChat:NgnSipService", String.format("realm : \'%s\', impu : \'%s\', impi : \'%s\'", mPreferences.getRealm(), mPreferences.getIMPU(), mPreferences.getIMPI()));
		if(mSipStack == null) {
			mSipStack = new NgnSipStack(this.mSipCallback, mPreferences.getRealm(),
					mPreferences.getIMPI(), mPreferences.getIMPU());
			mSipStack.setDebugCallback(this.mDebugCallback);
			
			INgnConfigurationService configService = NgnEngine.getInstance().getConfigurationService();
			int logLevel = configService.getInt("LOG_LEVEL_SETTINGS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", 
											3);
			KinLog.d("SmartChat:NgnSipService", "Starting log level: " + logLevel);
			// Maps settings 0, 1 and 2 to stack levels 2, 3 and 4. Any other value, including the
			// default 3, leaves the stack's own level unchanged.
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
			// Each identity setter failure clears isDeRegistering and releases the wake lock
			// before returning.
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
				// Takes the text after the first ':', e.g. "sip:realm.example" becomes
				// "realm.example". With no colon, indexOf gives -1, so the whole realm is used.
				String domain = realm.substring(realm.indexOf(':') +1);
				// One-element array that dnsSrv fills in as an out-parameter.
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
				int port = mConfigurationService.getInt("NATT_STUN_PORT.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", 3478);
				KinLog.d("SmartChat:NgnSipService", String.format("STUN2 - server : %s and port : %d", server, port));
				mSipStack.setSTUNServer(server, port);
			}
		}
		else{
			KinLog.i("SmartChat:NgnSipService", "STUN=no");
			// Clears any STUN server left from an earlier configuration.
			mSipStack.setSTUNServer(null, 0);
		}
		

		// Proxy-CSCF, transport and routing settings
		mPreferences.setPcscfHost(mConfigurationService.getString("NETWORK_PCSCF_HOST.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", "pcscf.realm.example"));
		mPreferences.setPcscfPort(mConfigurationService.getInt("NETWORK_PCSCF_PORT.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", 6000));
		mPreferences.setTransport(mConfigurationService.getString("NETWORK_TRANSPORT.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry",
																	"tcp"));
		mPreferences.setTlsPort(mConfigurationService.getInt("NETWORK_TLS_PORT.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", 6001));
		mPreferences.setResponseRouting(mConfigurationService.getString("NETWORK_RESPONSE_ROUTING.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", "proxy"));
		mPreferences.setIPVersion(mConfigurationService.getString("NETWORK_IP_VERSION.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", "ipv4"));
		KinLog.d("SmartChat:NgnSipService", String.format("pcscf-host : \'%s\', pcscf-port : \'%d\', transport : \'%s\', response routing : %s, ipversion : \'%s\' , tlsport : %d",
				mPreferences.getPcscfHost(), mPreferences.getPcscfPort(), mPreferences.getTransport(), mPreferences.getResponseRouting(), mPreferences.getIPVersion(), mPreferences.getTlsPort()));
		// Stays 0 unless the transport resolves to TCP (P-CSCF port) or TLS (TLS port). UDP and
		// UDPoIPSec pass 0.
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
	    // For the IPsec transports this is skipped, so setLocalIP below uses whatever local IP was
	    // stored earlier.
	    mPreferences.setLocalIP(mNetworkService.getLocalIP(mIpv6));
	    }
	   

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
			if (mRegistrationLock!=null && mRegistrationLock.isHeld()) {
				KinLog.i("SmartChat:NgnSipService", "BENCHMARKING Wakelock mRegistrationLock Released wake lock");
				mRegistrationLock.release();
			}
			return false;
		}
		// A case-insensitive "proxy" selects mode 1. Any other value selects mode 0.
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
        // Discovery is enabled only for "DNS NAPTR+SRV", ignoring case. The default "None"
        // disables it.
        mSipStack.setDnsDiscovery(NgnStringUtils.equals(mType, "DNS NAPTR+SRV", true));
		
		mSipStack.setEarlyIMS(mConfigurationService.getBoolean("NETWORK_USE_EARLY_IMS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", false));

		// SigComp identifier
		if(mConfigurationService.getBoolean("NETWORK_USE_SIGCOMP.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", false)){
			// A fresh random UUID is generated on every call, so the SigComp id changes each time.
			// An existing session picks it up at the setSigCompId call below.
			String compId = String.format("urn:uuid:%s", UUID.randomUUID().toString());
			mSipStack.setSigCompId(compId);
		}else{
			mSipStack.setSigCompId(null);
		}

		
		String privKey = mConfigurationService.getString("SECURITY_TLS_PRIVKEY_FILE_PATH.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", NgnConfigurationEntry.DEFAULT_SECURITY_TLS_PRIVKEY_FILE_PATH);
		
		String pubKey = mConfigurationService.getString("SECURITY_TLS_PUBKEY_FILE_PATH.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", NgnConfigurationEntry.DEFAULT_SECURITY_TLS_PUBKEY_FILE_PATH);
		String caKey = mConfigurationService.getString("SECURITY_TLS_CA_FILE_NAME.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", "sbcca.crt");
		// The CA file is copied from assets into the app files directory, and the stack is given
		// that copy's full path, e.g. "sbcca.crt" becomes filesDir + "/sbcca.crt".
		NgnStringUtils.copyFileFromassetsToData(context, caKey);
		caKey = context.getFilesDir().getPath()+"/"+caKey;
		
		boolean verify = mConfigurationService.getBoolean("SECURITY_TLS_VERIFY_CERTS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", true);
		KinLog.d("SmartChat:NgnSipService", String.format("TLS - pvk=\'%s\' pbk=\'%s\' ca=\'%s\' verify=%s", privKey, pubKey, caKey, verify));
		if(!mSipStack.setSSLCertificates(privKey, pubKey, caKey, verify)){
			KinLog.e("SmartChat:NgnSipService", "Failed to set TLS certificates");
			return false;
		}
		
		
		KinLog.i("SmartChat:NgnSipService", "DeregisterHandle : Checking State : "+mSipStack.getState());
		// UNREGISTER can only be sent on a started stack.
		if(mSipStack.getState() == NgnSipStack.STACK_STATE.STARTED){
			KinLog.i("SmartChat:NgnSipService", "DeregisterHandle : Stack is already started");
			
			boolean xcapToBeEnabled = this.mConfigurationService.getBoolean("XCAP_ENABLED.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", false);
			mPreferences.setXcapEnabled(xcapToBeEnabled);
			
			boolean presToBeEnabled = this.mConfigurationService.getBoolean("RCS_USE_PRESENCE.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", false);
			mPreferences.setPresenceEnabled(presToBeEnabled);
			
			boolean mwiToBeEnabled = this.mConfigurationService.getBoolean("RCS_USE_MWI.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", false);
			mPreferences.setMWI(mwiToBeEnabled);
			
			// The session is created once and reused. Its From URI is refreshed from the current
			// IMPU on every call.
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
					// Object.wait requires the monitor to be held. This waits up to the configured
					// timeout (default 2000 ms) unless notified. An interrupt is only logged, and
					// the variable is dropped afterwards, so the next call creates a new one.
					synchronized (mCondHackAoR) {
						mCondHackAoR.wait(mConfigurationService.getInt("NATT_HACK_AOR_TIMEOUT.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", 2000));
					}
				}catch(InterruptedException ie){
					KinLog.e("SmartChat:NgnSipService", "InterruptedException : "+ie.getMessage());
				}
				mCondHackAoR = null;
			}
			
			KinLog.d("SmartChat:NgnSipService", "simReady : " + simReady);

			// If UNREGISTER cannot be sent, the wake lock is released, the stack is stopped
			// through unRegister() and the flag is cleared.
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
			// The thread re-checks the state and does nothing if the stack is already starting or
			// stopping, so repeated calls do not start it twice.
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
			// The refresh alarm is stopped and the retry alarm is armed. Both progress flags are
			// cleared before returning false, even though a start was requested.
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
		
		// The stack is stopped only when registered or registering, and the stop runs on a
		// separate thread. This always returns true.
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
		KinLog.i("SmartChat:NgnSipService", "ipsecCloseTunnel");
		
		// Runs on a separate thread. The DPD timer is stopped only after the tunnel close call
		// returns, while this method has already returned true.
		new Thread(new Runnable() {
	    	@Override
			public void run() {
				mSipStack.ipsecCloseTunnel();
				MySipCallback.stopIpsecDPDTimer();
			}
	    }).start();
		
		return true;
	}
	
	/**
	 * Presence publishing is not performed. Both overloads always return false.
	 */
	@Override
	public boolean PresencePublish() {
		return false;
	}

	@Override
	public boolean PresencePublish(NgnPresenceStatus status) {
		return false;
	}
	
}

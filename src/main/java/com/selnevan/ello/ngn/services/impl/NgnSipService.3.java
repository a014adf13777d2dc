package com.selnevan.ello.ngn.services.impl;

import android.content.Context;
import android.os.ConditionVariable;
import android.os.PowerManager;
import com.selnevan.ello.activation.ServiceActivationUtil;
import com.selnevan.ello.activation.dto.KinLog;
import com.selnevan.ello.ngn.NgnApplication;
import com.selnevan.ello.ngn.NgnEngine;
import com.selnevan.ello.ngn.services.INgnConfigurationService;
import com.selnevan.ello.ngn.services.INgnNetworkService;
import com.selnevan.ello.ngn.services.INgnSipService;
import com.selnevan.ello.ngn.sip.NgnRegistrationSession;
import com.selnevan.ello.ngn.sip.NgnSipPrefrences;
import com.selnevan.ello.ngn.sip.NgnSipStack;
import com.selnevan.ello.ngn.utils.NgnConfigurationEntry;
import com.selnevan.ello.ngn.utils.NgnStringUtils;
import com.selnevan.ello.ui.util.RegistrationRulesUtil;
import java.util.UUID;
import org.doubango.tinyWRAP.MediaSessionMgr;
import org.doubango.tinyWRAP.tinyWRAPConstants;
import org.doubango.tinyWRAP.tmedia_srtp_mode_t;

/**
 * Holds the SIP stack, the registration session and the registration flags in static fields, so
 * every instance and caller shares one registration state.
 */
public class NgnSipService implements INgnSipService, tinyWRAPConstants {

    public static NgnSipStack mSipStack;
    public static NgnRegistrationSession mRegSession;
    private static NgnSipPrefrences mPreferences;
    private static PowerManager.WakeLock mRegistrationLock;
    public static boolean isRegistering = false;
    public static boolean bStackCleanupAlarmRunning = false;
    public static boolean transportErrForRegDlg =   false;
    public static boolean isDeRegistering = false;
    private final INgnConfigurationService mConfigurationService;
    private final INgnNetworkService mNetworkService;
    private ConditionVariable mCondHackAoR;

    public static boolean bRegRetryAlarmRunning = false;
    
    public static boolean simReady = false;

    /**
     * Prepares the stack from configuration and sends REGISTER. Returns true only when REGISTER
     * was sent or a stack start was scheduled. Once isRegistering is set, every failure exit below
     * must clear it and release the wake lock, except the certificate exit.
     */
    private boolean registerHandle(boolean isAlarm, boolean intentFromActivationSuccess, Context context,RegistrationRulesUtil.FeatureCapsSupported  fcs) {
        /* get activation service value to ensure that registration is performed on services includes activation service */

        KinLog.i("SmartChat:NgnSipService", "registerHandle : isRedirect : " + isAlarm + " isReRegister : " + intentFromActivationSuccess);
        // Cleared at the start of every attempt, so a transport error seen earlier does not carry
        // over into this attempt.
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

            // A call that follows activation success skips the three duplicate guards and proceeds
            // even when already registered or registering.
            if (!intentFromActivationSuccess) {
                if (isRegistered()) {
                    KinLog.i("SmartChat:NgnSipService" , "Already registered");
                    return false;
                }
                if (isRegistering) {
                    KinLog.i("SmartChat:NgnSipService" , "register request already sent");
                    return false;
                }
                // While a retry alarm is pending, only alarm-driven calls get through; other
                // callers leave the retry to that alarm.
                if (!isAlarm && bRegRetryAlarmRunning) {
                    KinLog.i("SmartChat:NgnSipService" , "RetryAlarmRunning is true");
                    return false;
                }
            }

            // A new start cannot begin while the stack is stopping. The cleanup alarm is armed at
            // most once, guarded by bStackCleanupAlarmRunning.
            if (mSipStack != null && mSipStack.getState() == NgnSipStack.STACK_STATE.STOPPING) {
                KinLog.w("SmartChat:NgnSipService", "Stack is being stopped, will retry once the stack is stopped");
                if (!bStackCleanupAlarmRunning) {
                    MySipCallback.setStackStopTimer();
                }
                return false;
            }

            if (!MySipCallback.calculateAppExpiryDate()) {
                KinLog.i("SmartChat:NgnSipService" , "Date crossed can't do periodic register");
                return false;
            }
            /* set the flag of isRegistering, used to prevent multiple send REGISTER action in different actions.*/
            isRegistering = true;

            // Acquired only when not already held, so at most one acquire is outstanding and the
            // single release on each exit path frees it.
            if (null != mRegistrationLock && !mRegistrationLock.isHeld()) {
                KinLog.i("SmartChat:NgnSipService", "BENCHMARKING Wakelock mRegistrationLock Acquired wake lock for registration");
                mRegistrationLock.acquire();
            }

            mSipStack.setPassword(mConfigurationService.getStringSecure("IDENTITY_PASSWORD.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry",
                    ""));

            mSipStack.setAMF(mConfigurationService.getString("SECURITY_IMSAKA_AMF.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", "0x0000"));

            mSipStack.setOperatorId(mConfigurationService.getString("SECURITY_IMSAKA_OPID.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", "0x00000000000000000000000000000000"));

            KinLog.i("SmartChat:NgnSipService", "setting TLS");

            mSipStack.setTLSSecAgree(mConfigurationService.getBoolean("NETWORK_USE_SECAGREE_TLS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", false));

            KinLog.i("SmartChat:NgnSipService", "TLS PORT" + mPreferences.getTlsPort());
            mSipStack.setTlsPort(mConfigurationService.getInt("NETWORK_TLS_PORT.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", 6001));

            // Checked after the credentials and TLS settings are pushed, so those calls run even
            // on a stack that then proves invalid.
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
                    // Everything after the first ':' is taken, so "sip:example.org" gives
                    // "example.org" and the query becomes "_stun._udp.example.org". A realm with
                    // no ':' is used whole, because indexOf returns -1 and -1 + 1 = 0.
                    String domain = realm.substring(realm.indexOf(':') + 1);
                    // One-element array used as an out-parameter for the discovered port. It stays
                    // 0 unless dnsSrv writes it.
                    int port[] = new int[1];
                    String server = mSipStack.dnsSrv(String.format("_stun._udp.%s", domain), port);

                    // A discovery failure is only logged. The server and port from the query are
                    // still passed to setSTUNServer.
                    if (server == null) {
                        KinLog.w("SmartChat:NgnSipService", "STUN discovery has failed");
                    }
                    KinLog.d("SmartChat:NgnSipService" , String.format("STUN1 - server : %s and port : %d",server,port[0]));
                    mSipStack.setSTUNServer(server, port[0]);
                } else {
                    String server = mConfigurationService.getString("NATT_STUN_SERVER.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", "numb.viagenie.ca");
                    int port = mConfigurationService.getInt("NATT_STUN_PORT.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", 3478);
                    KinLog.d("SmartChat:NgnSipService" , String.format("STUN2 - server : %s and port : %d",server,port));
                    mSipStack.setSTUNServer(server, port);
                }
            } else {
                KinLog.i("SmartChat:NgnSipService" , "STUN=no");
                // With STUN off, a null server and port 0 are passed.
                mSipStack.setSTUNServer(null, 0);
            }

            /* set the P-CSFC parameters */
            mPreferences.setPcscfHost(mConfigurationService.getString("NETWORK_PCSCF_HOST.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", "pcscf.example"));
            mPreferences.setPcscfPort(mConfigurationService.getInt("NETWORK_PCSCF_PORT.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", 6000));
            mPreferences.setTransport(mConfigurationService.getString("NETWORK_TRANSPORT.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", "tcp"));
            mPreferences.setTlsPort(mConfigurationService.getInt("NETWORK_TLS_PORT.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", 6001));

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
            // TCP, UDP and their IPSec variants use the P-CSCF port (default 6000), and TLS uses
            // the TLS port (default 6001). Any other transport string leaves the port at 0.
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
                final boolean ipv6 = NgnStringUtils.equals(mPreferences.getIPVersion(), "ipv6", true);
                mPreferences.setLocalIP(mNetworkService.getLocalIP(ipv6));
            }
            String strTransport = transport;

            // update transport if IPSec enabled
            if (strTransport.equalsIgnoreCase("TCPoIPSec"))
                strTransport = "TCP";
            if (strTransport.equalsIgnoreCase("UDPoIPSec"))
                strTransport = "UDP";

            // Failing to set the proxy ends the attempt with the flags cleared and the wake lock
            // released.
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
            // Any response-routing value other than "proxy" (case-insensitive) selects via routing
            // (0).
            if (isProxyRouting) {
                KinLog.i("SmartChat:NgnSipService", "It is Proxy Response-Routing");
                mSipStack.setResRouting(1);
            } else {
                KinLog.i("SmartChat:NgnSipService", "It is Via Response-Routing");
                mSipStack.setResRouting(0);
            }
            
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

            boolean isKeepAlive = mConfigurationService.getBoolean("NETWORK_USE_KEEPALIVE.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", true);

            KinLog.i("SmartChat:NgnSipService", "DP_DEBUG Send Keep feature : " + isKeepAlive);

            if (isKeepAlive) {
                mSipStack.setKeepfeature(true);
            } else {
                mSipStack.setKeepfeature(false);
            }

            /*QOS*/
            boolean isPrecondition = NgnEngine.getInstance().getConfigurationService().getBoolean("NETWORK_USE_PRECONDITION.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", false);

            KinLog.i("SmartChat:NgnSipService", "DP_DEBUG Send Precondition : " + isPrecondition);

            if (isPrecondition) {
                mSipStack.setQoS(true);
            } else {
                mSipStack.setQoS(false);
            }

            NgnStringUtils.equals(mPreferences.getIPVersion(), "ipv6", true);
            mPreferences.getLocalIP();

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

            final String discoverType = mConfigurationService.getString("NETWORK_PCSCF_DISCOVERY.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", "None");

            // Only the exact value "DNS NAPTR+SRV", in any case, turns on DNS discovery. The
            // default "None" and every other value turn it off.
            final boolean isDNSNAPTR = NgnStringUtils.equals(discoverType, "DNS NAPTR+SRV", true);
            mSipStack.setDnsDiscovery(isDNSNAPTR);
            mSipStack.setEarlyIMS(mConfigurationService.getBoolean("NETWORK_USE_EARLY_IMS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", false));

            if (mConfigurationService.getBoolean("NETWORK_USE_SIGCOMP.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", false)) {
                // A new random UUID is generated on every call with SigComp enabled, giving for
                // example "urn:uuid:" followed by 36 characters.
                final String sigcomp_id = String.format("urn:uuid:%s", UUID.randomUUID().toString());
                mSipStack.setSigCompId(sigcomp_id);
            } else {
                mSipStack.setSigCompId(null);
            }

            String pvFile = mConfigurationService.getString("SECURITY_TLS_PRIVKEY_FILE_PATH.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", NgnConfigurationEntry.DEFAULT_SECURITY_TLS_PRIVKEY_FILE_PATH);
            String pbFile = mConfigurationService.getString("SECURITY_TLS_PUBKEY_FILE_PATH.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", NgnConfigurationEntry.DEFAULT_SECURITY_TLS_PUBKEY_FILE_PATH);
            String caFile = mConfigurationService.getString("SECURITY_TLS_CA_FILE_NAME.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", "sbcca.crt");

            final boolean bVerifyCerts = mConfigurationService.getBoolean("SECURITY_TLS_VERIFY_CERTS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", true);

            // the CA file is copied from the assets into the app's files directory
            NgnStringUtils.copyFileFromassetsToData(context, caFile);
            // The stack receives an absolute path, for example the files directory plus
            // "/sbcca.crt" for the default name.
            caFile = context.getFilesDir().getPath() + "/" + caFile;

            KinLog.d("SmartChat:NgnSipService", String.format("TLS - pvk='%s' pbk='%s' ca='%s' verify=%s", pvFile, pbFile, caFile, bVerifyCerts));
            // This exit leaves isRegistering set and the wake lock as it was.
            if (!mSipStack.setSSLCertificates(pvFile, pbFile, caFile, bVerifyCerts)) {
                KinLog.e("SmartChat:NgnSipService", "Failed to set TLS certificates");
                return false;
            }

            KinLog.i("SmartChat:NgnSipService", "registerHandle : Checking State : "+mSipStack.getState());
            // No REGISTER is sent on this path. The start runs on a separate thread and re-checks
            // the state so that a start or stop already in progress is left alone. The refresh
            // alarm is replaced by a retry alarm, and the method returns true.
            if (mSipStack.getState() != NgnSipStack.STACK_STATE.STARTED) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        if (mSipStack.getState() != NgnSipStack.STACK_STATE.STARTING && mSipStack.getState() != NgnSipStack.STACK_STATE.STOPPING) {
                            KinLog.i("SmartChat:NgnSipService", "Calling Stack Start");
                            mSipStack.start();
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
                return true;
            } else if (mSipStack.getState() == NgnSipStack.STACK_STATE.STARTED && mRegSession != null) {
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

            // A reused session is given the stack's current SigComp id, because setSigCompId above
            // may have replaced it with a new UUID.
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
                int sessionTimer = mConfigurationService.getInt("QOS_SIP_CALLS_TIMEOUT.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", 3600);
                KinLog.d("SmartChat:NgnSipService", "SmartChat :: Session Timer value : " + sessionTimer);
                if (MediaSessionMgr.defaultsSetInviteSessionTimers(sessionTimer, "UAC")) {
                    KinLog.d("SmartChat:NgnSipService", "Session Timer is SET");
                } else {
                    KinLog.d("SmartChat:NgnSipService", "Session Timer is not set");
                }
            }

            // with the AoR hack enabled, wait for the configured timeout before registering
            mPreferences.setHackAoR(mConfigurationService.getBoolean("NATT_HACK_AOR.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", false));

            // The ConditionVariable is created on demand and used here only as a plain monitor.
            // Object.wait blocks the calling thread for up to the configured timeout, default 2000
            // ms, or until the thread is notified or interrupted.
            if (mPreferences.isHackAoR()) {
                if (mCondHackAoR == null) {
                    mCondHackAoR = new ConditionVariable();
                }
                try {
                    synchronized (mCondHackAoR) {
                        mCondHackAoR.wait(mConfigurationService.getInt("NATT_HACK_AOR_TIMEOUT.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", 2000));
                    }
                } catch (InterruptedException e1) {
                    // An interrupt is logged and registration continues.
                    KinLog.e("SmartChat:NgnSipService", "InterruptedException : " + e1.getMessage());
                }
                // Cleared after each wait, so the next call creates a new monitor.
                mCondHackAoR = null;
            }

            /* SET SRTP mode */
            KinLog.i("SmartChat:NgnSipService", "registerHandle :MediaSesionMgr-DefaultSetRTPMode");
            final INgnConfigurationService configurationService = NgnEngine.getInstance().getConfigurationService();
            org.doubango.tinyWRAP.MediaSessionMgr.defaultsSetSRtpMode(tmedia_srtp_mode_t.valueOf(configurationService.getString("SECURITY_SRTP_MODE.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", NgnConfigurationEntry.DEFAULT_SECURITY_SRTP_MODE)));
            KinLog.d("SmartChat:NgnSipService", "simReady : " + simReady);
            if (mRegSession != null) {
                // When REGISTER cannot be sent, unRegister runs before the flags are cleared and
                // the wake lock is released.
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
            // On success isRegistering stays true and the wake lock stays held.
            return true;
        }
        else{
            // An inactive service returns false without touching the flags or the wake lock.
            return false;
        }
    }
}

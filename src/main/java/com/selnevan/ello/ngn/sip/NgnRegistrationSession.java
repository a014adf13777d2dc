/*
 * Builds the SIP REGISTER session that wraps a native RegistrationSession. The constructor does
 * all the setup: it sets the expiry and silent hangup, adds feature capability tags and security
 * headers, and records which feature tags were sent. It records them in the static flags of
 * RegistrationRulesUtil.FeatureTagTypeForRegReq, so those flags reflect the most recently built
 * session that was given non-null feature caps. After that, register, unregister and setLocation
 * pass straight through to the wrapped session, and getSession hands it to the NgnSipSession base.
 */
package com.selnevan.ello.ngn.sip;

import com.selnevan.ello.activation.dto.KinLog;
import com.selnevan.ello.ngn.NgnEngine;
import com.selnevan.ello.ngn.utils.NgnConfigurationEntry;
import com.selnevan.ello.ui.util.RegistrationRulesUtil;
import com.selnevan.ello.ui.util.UIUtils;

import org.doubango.tinyWRAP.RegistrationSession;
import org.doubango.tinyWRAP.SipSession;

public class NgnRegistrationSession extends NgnSipSession {
    private final static String TAG = "SmartChat:NgnRegistrationSession";

    private static final String IPCALL_TAG = "+g.gsma.rcs.ipcall";
    private static final String SMS_TAG = "+g.3gpp.smsip";
    /**
     * Opens with a double quote but does not close it; the constructor appends the closing quote
     * once all ICSI values have been joined.
     */
    private static final String CHAT_TYPE_TAGS = "\"urn%3Aurn-7%3A3gpp-service.ims.icsi.oma.cpm.session,urn%3Aurn-7%3A3gpp-service.ims.icsi.oma.cpm.msg,urn%3Aurn-7%3A3gpp-service.ims.icsi.oma.cpm.deferred";
    private static final String MMTEL_TAG = "urn%3Aurn-7%3A3gpp-service.ims.icsi.mmtel";
	/**
	 * Created once in the constructor and returned by getSession, so base-class calls and the
	 * register calls here act on the same native session.
	 */
	private final RegistrationSession mSession;

	public NgnRegistrationSession(final NgnSipStack SipStack, final RegistrationRulesUtil.FeatureCapsSupported featCapsSupp) {
		super(SipStack);
		
		mSession = new RegistrationSession(SipStack);
		super.setSigCompId(SipStack.getSigCompId());
		// The expiry comes from the configuration service and falls back to
		// DEFAULT_NETWORK_REGISTRATION_TIMEOUT when the key is unset.
		mSession.setExpires(NgnEngine.getInstance()
                .getConfigurationService()
                .getInt("NETWORK_REGISTRATION_TIMEOUT.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", NgnConfigurationEntry.DEFAULT_NETWORK_REGISTRATION_TIMEOUT));
		mSession.setSilentHangup(true);

		String icsiRegistratrationTags = "";
		
		// With null feature caps, no chat, MMTel, IP-call or SMS tags are added, and the static
		// FeatureTagTypeForRegReq flags keep their earlier values.
		if(featCapsSupp != null) {
		    KinLog.d(TAG, "featCapsSupp.isChatFeatureEnabled : "+featCapsSupp.isChatFeatureEnabled);
	        if (featCapsSupp.isChatFeatureEnabled) {
	        	super.addCaps("+g.3gpp.iari-ref=\"urn%3Aurn-7%3A3gpp-application.ims.iari.rcse.im\"");
	        	icsiRegistratrationTags += CHAT_TYPE_TAGS;
	        	RegistrationRulesUtil.FeatureTagTypeForRegReq.isRegReqWithChat = true;
	        }else{
	        	RegistrationRulesUtil.FeatureTagTypeForRegReq.isRegReqWithChat = false;
	        }
	        
	        KinLog.d(TAG, "featCapsSupp.isWiFiCallingFeatureEnabled : "+featCapsSupp.isWiFiCallingFeatureEnabled+
                    " featCapsSupp.isHomeLineCallingFeatureEnabled : "+featCapsSupp.isHomeLineCallingFeatureEnabled);
	        if (featCapsSupp.isWiFiCallingFeatureEnabled) {
	        	// Only the first ICSI value gets the opening quote. With chat on and WiFi calling
	        	// on, the string becomes the chat URNs, a comma, then MMTEL_TAG. With chat off and
	        	// WiFi calling on, it is a quote followed by MMTEL_TAG.
	        	if(icsiRegistratrationTags.equalsIgnoreCase("")) {
	        		icsiRegistratrationTags += "\"" + MMTEL_TAG;
	        	}else {
	        		icsiRegistratrationTags += "," + MMTEL_TAG;
	        	}
	            RegistrationRulesUtil.FeatureTagTypeForRegReq.isRegReqWithMmtell = true;
	        }else{
	            RegistrationRulesUtil.FeatureTagTypeForRegReq.isRegReqWithMmtell = false;
	        }
	        
	        
	        // Closing the quote only when something was appended keeps an empty string empty. That
	        // lets the next check skip the icsi-ref capability entirely.
	        if(!icsiRegistratrationTags.equalsIgnoreCase("")) {
	        	icsiRegistratrationTags += "\"";
	        }
	        
	        KinLog.d(TAG,"icsiRegistratrationTags : "+icsiRegistratrationTags);
	        if(!icsiRegistratrationTags.isEmpty()) {
	        	// Every ICSI value goes into one +g.3gpp.icsi-ref capability, enclosed in a single
	        	// pair of quotes.
	        	super.addCaps("+g.3gpp.icsi-ref=" + icsiRegistratrationTags);
	        }
	        
	        KinLog.d(TAG,"featCapsSupp.isElloCallingFeatureEnabled : "+featCapsSupp.isElloCallingFeatureEnabled);

	        if (featCapsSupp.isElloCallingFeatureEnabled) {
	        	KinLog.d(TAG,"isElloCallingFeatureEnabled : send the ipcall tag in registration request");
	        	super.addCaps(IPCALL_TAG);
	        	RegistrationRulesUtil.FeatureTagTypeForRegReq.isRegReqWithIpCall = true;
	        }else{
	        	RegistrationRulesUtil.FeatureTagTypeForRegReq.isRegReqWithIpCall = false;
			}

	        KinLog.d(TAG,"featCapsSupp.isWiFiSMSEnabled : "+featCapsSupp.isWiFiSMSEnabled);

	        if (featCapsSupp.isWiFiSMSEnabled) {
	        	KinLog.d(TAG,"isWiFiSMSEnabled : send the sms tag in registration request");
	        	super.addCaps(SMS_TAG);
	        	RegistrationRulesUtil.FeatureTagTypeForRegReq.isRegReqWithWiFiSms = true;
	        }else{
	        	RegistrationRulesUtil.FeatureTagTypeForRegReq.isRegReqWithWiFiSms = false;
			}
	        
		}
		
		// Added whether or not feature caps were supplied.
		super.addCaps("reg-id=1");		
		
        final String headerValue = RegistrationRulesUtil.getPANI();
        // The P-Access-Network-Info header is added, and the location is set on the wrapped
        // session, only when RegistrationRulesUtil.getPANI returns a non-null value.
        if (headerValue != null) {
            KinLog.d(TAG, "PANI headerValue : "+headerValue);
            super.addHeader("P-Access-Network-Info", headerValue);
            setLocation(200.0,200.0,200.0);
        }  
		super.addCaps("+sip.instance", UIUtils.getSipInstance());
		
        final boolean secAgreeTLS = NgnEngine.getInstance().getConfigurationService().getBoolean(
                "NETWORK_USE_SECAGREE_TLS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", false);
        
        KinLog.d("SmartChat/NgnSipStack","secAgreeTLS Status: "+secAgreeTLS);
        
        final boolean useSecHeaders = NgnEngine.getInstance().getConfigurationService().getBoolean(
        		"UseSecurityHeaderscom.ixvolia.ello.ngn.utils.NgnConfigurationEntry", NgnConfigurationEntry.DEFAULT_USE_SECURITY_HEADERS);
        
        // Chooses headers from the two settings. With both on, Security-Client carries tls,
        // sdes-srtp and mediasec, and Require and Proxy-Require list both mediasec and sec-agree.
        // With only security headers on, tls and sec-agree are left out. With only sec-agree TLS
        // on, only tls and sec-agree are sent. With neither on, no security headers are added.
        if(useSecHeaders && secAgreeTLS) {
        	super.addHeader("Security-Client", "tls;sdes-srtp;mediasec");
        	super.addHeader("Require", "mediasec;sec-agree");
        	super.addHeader("Proxy-Require", "mediasec;sec-agree");
        	
        }else if(useSecHeaders){
        	super.addHeader("Security-Client", "sdes-srtp;mediasec");
        	super.addHeader("Require", "mediasec");
        	super.addHeader("Proxy-Require", "mediasec");
        	
        }else if(secAgreeTLS){
        	super.addHeader("Require", "sec-agree");
        	super.addHeader("Security-Client", "tls");
        	super.addHeader("Proxy-Require", "sec-agree");
        }
        
        
	}
	
	public boolean register() {
	    // Returns the native register_ result unchanged.
	    return mSession.register_();
	}
	
	public boolean setLocation(double longitude, double latitude, double altitude) {
	    return mSession.setLocation(longitude, latitude, altitude);
	}
	
	public boolean unregister() {
	    return mSession.unRegister();
	}

	@Override
	protected SipSession getSession() {
		return mSession;
	}
}

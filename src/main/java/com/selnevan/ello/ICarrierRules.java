/*
 * Declares the hooks a carrier-specific rule set supplies: a pre-registration check returning a
 * code, PANI and SMS-format strings, number classification, codec setup, and call-end and handover
 * callbacks that feed analytics and may throw UnknownWifiCallIDException.
 */
package com.selnevan.ello;

import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;

import com.selnevan.ello.analytics.AnalyticsUtil;
import com.selnevan.ello.analytics.UnknownWifiCallIDException;

public interface ICarrierRules {

	/**
	 * Apply Carrier specific registration rules 
	 * @return 
	 * 			OK_TO_REGISTER  (0)	- ok to REGISTER
	 *			Non zero value denotes the error code.
	 *			REGCODE_ERR_AIRPLANE_MODE		(-1) - airplane mode
	 */
	public int applyCarrierRegistrationRules();
	public String getCarrierSpecificPani(GsmCellLocation loc, CdmaCellLocation cloc, String pani);
	public String getCarrierSpecificMTSMSFormatForActivation();
	
	/**
	 * Callers compare the rules result against OK_TO_REGISTER; any other value, such as this -1,
	 * blocks registration as an error code.
	 */
	public final static int REGCODE_ERR_AIRPLANE_MODE = -1;
	public final static int OK_TO_REGISTER = 0;
	
	public int onPreRegistration();
	public void onCallFailed(String remoteUri, int enumerationCode );
	public boolean isLocalServiceNumber(String number);  
	public boolean isEmergencyNumber(String number);
	public void setCarrierSpecificCodecs();
	public void setCarrierSpecificCodecPriority();
	public void onCallEnd(long creationTime, String remoteUri, int enumerationCode, int mediaType, AnalyticsUtil.EventType type, int dropMediaType) throws UnknownWifiCallIDException;
	public void onWiFiCallHandOverFailed(long creationTime) throws UnknownWifiCallIDException;
	public String getCarrierSpecificUSSDLanguauge();
}

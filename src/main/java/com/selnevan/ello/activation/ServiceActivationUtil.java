/*
 * Groups static helpers for service activation: a connectivity probe, SIM and activation checks,
 * phone-number cleanup and formatting, device-derived strings and a file download.
 * isInternetConnectivity first checks that the active network is connected, and only then calls
 * checkURLAccess. checkURLAccess requests two public URLs through getInternetConnectivityInfo,
 * which stores the host each request answered from in the shared static fields urlHost1 and
 * urlHost2. The activation state is one IMSI string kept in the engine's configuration service
 * under a fixed key: a non-empty value means activation completed, a match with the SIM's IMSI
 * means active, and deactivation writes an empty string. Number helpers strip formatting
 * characters and then cut a fixed-length MSISDN, parse to E.164 with libphonenumber, or reformat
 * with Android's PhoneNumberUtils.
 */
package com.selnevan.ello.activation;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.SpannableStringBuilder;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.selnevan.ello.Engine;
import com.selnevan.ello.activation.dto.DtoUtils;
import com.selnevan.ello.activation.dto.KinLog;
import com.selnevan.ello.ngn.NgnApplication;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;

public class ServiceActivationUtil {

	private static final String TAG = "SmartChat:ServiceActivationUtil";

	public static final String INTENT_EXTRA_START_DIALER     = "start_dialer";
	public static final String INTENT_EXTRA_OPERATOR_TRIAL_CODE = "operator_trial_code"; 
	public static final String INTENT_EXTRA_SIM_CHANGED      = "sim_changed";

	public static String servActivationNumber = "";
	public String appRef;
	public String userName;
	public String userPwd;
	public String discoverserver;
	public String discoverpwd;
	public String version;
	public String appId;
	public String validity;
	public String domain;
	public String pcscfAddressType;
	public String pcscfAddress;
	public String pcscfport;
	public String tlsPort;
	public String wifiSignalling;
	public String confFacUri;
	public String authType;
	public String impu;
	public String impi;
	public String realm;
	public String name;
	public String token;

	/**
	 * These hold the host of the google.com and yahoo.com probe connections, written by
	 * getInternetConnectivityInfo and compared by checkURLAccess. An empty string means that probe
	 * never got as far as a response code, for example after a connect failure or timeout.
	 */
	private static String urlHost1;
	private static String urlHost2;

	/**
	 * Result of a probe: internet reachable, no internet, or a network that answers but intercepts
	 * requests, detected by a 302 status or by both probes answering from one host.
	 */
	public enum ICTState {
		ICT_CONNECTED,
		ICT_FAILED,
		ICT_CAPTIVE_PORTAL
	};

	/**
	 * Any non-zero stored value counts as on. A missing setting throws SettingNotFoundException
	 * instead of defaulting to off.
	 */
	public static boolean isAirplaneModeOn(Context context) throws Settings.SettingNotFoundException {
		KinLog.i(TAG, "Enter isAirplaneModeOn");
		return 0 != Settings.System.getInt(context.getContentResolver(), Settings.System.AIRPLANE_MODE_ON);
	}

	/**
	 * Falls back to the application context when context is null. Returns ICT_FAILED without any
	 * HTTP request in three cases: there is no active network, its type is not WIFI, ETHERNET,
	 * MOBILE or WIMAX, or its detailed state is not CONNECTED. Otherwise the verdict comes from
	 * checkURLAccess, which makes two blocking network requests with 5000 ms connect and read
	 * timeouts each, so Android does not allow it on the main thread.
	 */
	public static ICTState isInternetConnectivity(Context context)  {
		KinLog.i(TAG, "Enter isInternetConnectivity");

		ConnectivityManager oConnectivityManager;

		if (context == null) {
			oConnectivityManager = (ConnectivityManager) NgnApplication.getContext().getSystemService(
					Context.CONNECTIVITY_SERVICE);
		} else {
			oConnectivityManager = (ConnectivityManager) context.getSystemService(
					Context.CONNECTIVITY_SERVICE);
		}

		NetworkInfo oActiveNetInfo = oConnectivityManager.getActiveNetworkInfo();
		if (oActiveNetInfo == null) {
			KinLog.i(TAG, "InternetConnectivity FAILED : No Active Network");
			return ICTState.ICT_FAILED;
		}

		// bCheckInternet stays false for any network type the switch does not list, which makes
		// the method fail below.
		int networkType = oActiveNetInfo.getType();
		boolean bCheckInternet = false;
		NetworkInfo.DetailedState oDetailedState;

		switch (networkType) {
		// Wi-Fi also needs isConnected and isAvailable before its detailed state is checked; the
		// other types check the detailed state only.
		case ConnectivityManager.TYPE_WIFI:
			if ( oActiveNetInfo != null &&
			oActiveNetInfo.isConnected()  && oActiveNetInfo.isAvailable()) {
				oDetailedState = oActiveNetInfo.getDetailedState();
				if (oDetailedState == NetworkInfo.DetailedState.CONNECTED) {
					KinLog.i(TAG, "Internet Connectivity : TYPE_WIFI");
					bCheckInternet = true;
				}
			}

			break;
		case ConnectivityManager.TYPE_ETHERNET:
			oDetailedState = oActiveNetInfo.getDetailedState();
			if (oDetailedState == NetworkInfo.DetailedState.CONNECTED) {
				KinLog.i(TAG, "Internet Connectivity : TYPE_ETHERNET");
				bCheckInternet = true;
			}
			break;																 

		case ConnectivityManager.TYPE_MOBILE:
		case ConnectivityManager.TYPE_WIMAX:
			oDetailedState = oActiveNetInfo.getDetailedState();
			if (oDetailedState == NetworkInfo.DetailedState.CONNECTED) {
				KinLog.i(TAG, "Internet Connectivity : TYPE_MOBILE/TYPE_WIMAX");
				bCheckInternet = true;
			}
			break;

		}

		if (bCheckInternet == false) {
			KinLog.i(TAG, "Network not Connected to WIFI and Cellular");
			return ICTState.ICT_FAILED;
		}

		return checkURLAccess();
	}

	/**
	 * Runs both probes one after the other and judges mainly by the recorded hosts, compared
	 * ignoring case. Examples: both hosts empty gives ICT_FAILED. Equal hosts, such as one portal
	 * host answering both requests, give ICT_CAPTIVE_PORTAL. Only the first host recorded gives
	 * ICT_CONNECTED if it contains google, otherwise ICT_FAILED. Two different non-empty hosts
	 * give ICT_CAPTIVE_PORTAL if either probe returned that state, else ICT_CONNECTED.
	 */
	private static ICTState checkURLAccess() {

		KinLog.i(TAG, "Enter checkURLAccess");

		// Both fields are cleared first because getInternetConnectivityInfo writes a host only
		// after reading a response code. Hosts left over from an earlier round would otherwise
		// count as fresh answers.
		urlHost1 = "";
		urlHost2 = "";

		/* Ping to Google and Yahoo host */
		ICTState oICT_Google = getInternetConnectivityInfo("http://google.com");
		ICTState oICT_Yahoo  = getInternetConnectivityInfo("http://yahoo.com");

		KinLog.d(TAG, "ICT Thread : urlHost1 : " + urlHost1);
		KinLog.d(TAG, "ICT Thread : urlHost2 : " + urlHost2);

		/** 1.1 if both hosts are empty, internet conn failed case */
		if(urlHost1.equalsIgnoreCase("") && urlHost2.equalsIgnoreCase("")){
			KinLog.w(TAG, "urlHost1 = urlHost2 = null");
			return ICTState.ICT_FAILED;
		}
		/** 1.2 if both hosts are the same -> Captive Portal Case */
		else if(urlHost2.equalsIgnoreCase(urlHost1)){
			KinLog.i(TAG, "urlHost1 == urlHost2");
			return ICTState.ICT_CAPTIVE_PORTAL;
		}
		/** 1.3 if hosts are not the same */
		else{
			/** 1.3.1 only Google answered, check its host */
			if(!urlHost1.equalsIgnoreCase("") && urlHost2.equalsIgnoreCase("")){
				if(urlHost1.contains("google")){
					KinLog.i(TAG, "urlHost1 contains google");
					return ICTState.ICT_CONNECTED;
				}
				else{
					KinLog.w(TAG, "urlHost1 not contains google");
					return ICTState.ICT_FAILED;
				}
			}
			/** 1.3.2 only Yahoo answered, check its host */
			else if(urlHost1.equalsIgnoreCase("") && !urlHost2.equalsIgnoreCase("")){
				if(urlHost2.contains("yahoo")){
					KinLog.i(TAG, "urlHost2 contains yahoo");
					return ICTState.ICT_CONNECTED;
				}
				else{
					KinLog.w(TAG, "urlHost2 not contains yahoo");
					return ICTState.ICT_FAILED;
				}
			}
			else if((oICT_Google == ICTState.ICT_CAPTIVE_PORTAL)
					|| (oICT_Yahoo == ICTState.ICT_CAPTIVE_PORTAL)){
				KinLog.i(TAG, "urlHost1 != urlHost2 and both are connected");
				return ICTState.ICT_CAPTIVE_PORTAL;
			}
			else if(urlHost2.equalsIgnoreCase(urlHost1)){
				if((oICT_Google == ICTState.ICT_CONNECTED) 
						|| (oICT_Yahoo == ICTState.ICT_CONNECTED)){
					if((oICT_Google == ICTState.ICT_FAILED) 
							&& (oICT_Yahoo == ICTState.ICT_FAILED)){
						KinLog.i(TAG, "urlHost1 and urlHost2 are not connected");
						return ICTState.ICT_FAILED;
					}
					else{
						KinLog.i(TAG, "Default failure case");
						return ICTState.ICT_FAILED;
					}
				}
			}
			else{
				KinLog.i(TAG, "urlHost1 != urlHost2 and both are connected");
				return ICTState.ICT_CONNECTED;
			}
		}
		return ICTState.ICT_FAILED;
	}

	/**
	 * Connects with a fixed User-Agent, caches off and 5000 ms connect and read timeouts, then
	 * maps the status: 200 to ICT_CONNECTED, 302 to ICT_CAPTIVE_PORTAL, anything else to
	 * ICT_FAILED. Any exception, including timeouts, unknown hosts and malformed URLs, also gives
	 * ICT_FAILED. As a side effect, when the argument equals one of the two probe URLs, ignoring
	 * case, the connection's host goes into urlHost1 or urlHost2.
	 */
	public static ICTState getInternetConnectivityInfo(String szURLAddress) {

		KinLog.d(TAG, "getInternetConnectivityInfo Enter with urlAddress : "+szURLAddress);
		URL oURL = null;
		HttpURLConnection oHttpConnection = null;
		URLConnection oURLConnection = null;

		try {
			oURL = new URL(szURLAddress);
			try {       			
				KinLog.i(TAG, "Opening URL Connection");
				oURLConnection = oURL.openConnection();

				// The cast holds only for http or https URLs; other schemes throw
				// ClassCastException, which the generic Exception handler turns into ICT_FAILED.
				oHttpConnection = (HttpURLConnection) oURLConnection;
				oHttpConnection.setRequestProperty("User-Agent", "Mozilla/5.0");
				oHttpConnection.setUseCaches(false);

				KinLog.i(TAG, "Setting Connect/Read Timeout");
				oHttpConnection.setConnectTimeout(5000);
				oHttpConnection.setReadTimeout(5000);
				try {
					oHttpConnection.connect();
					KinLog.d(TAG, "httpConnection = "+oHttpConnection);

					try {
						int responseCode = oHttpConnection.getResponseCode();
						KinLog.d(TAG, "responseCode = "+responseCode);
						KinLog.d(TAG, "url.getHost() = "+oURL.getHost());
						KinLog.d(TAG, "httpConnection.getURL().getHost() = "+oHttpConnection.getURL().getHost());

						// The host is stored before the status is checked, so a non-200 answer
						// still marks the probe as having responded.
						if(szURLAddress.equalsIgnoreCase("http://google.com")){
							urlHost1 = oHttpConnection.getURL().getHost();
						}
						else if(szURLAddress.equalsIgnoreCase("http://yahoo.com")){
							urlHost2 = oHttpConnection.getURL().getHost();
						}

						if (responseCode == HttpURLConnection.HTTP_OK)
						{
							KinLog.i(TAG, "Internet Connectivity Connected");
							oHttpConnection.disconnect();
							KinLog.i(TAG, "Disconnect HTTP Connection");
							return ICTState.ICT_CONNECTED;
						}
						else if (responseCode == HttpURLConnection.HTTP_MOVED_TEMP) // for hotspot Captive Portal
						{ 
							KinLog.i(TAG, "Internet Connectivity 302 Found");
							oHttpConnection.disconnect();
							KinLog.i(TAG, "Disconnect HTTP Connection");
							return ICTState.ICT_CAPTIVE_PORTAL;
						}
						else if( !((responseCode == HttpURLConnection.HTTP_OK) || 
								(responseCode == HttpURLConnection.HTTP_MOVED_TEMP)) ){ // other than HTTP_OK and HTTP_MOVED_TEMP, return failure 
							KinLog.i(TAG, "Internet Connectivity Failed");
							oHttpConnection.disconnect();
							KinLog.i(TAG, "Disconnect HTTP Connection");
							return ICTState.ICT_FAILED;
						}


					} catch (IOException e1) {
						KinLog.e(TAG, "return ICTState.FAILED : responseCode IOException : e1 "+e1.toString());
						oHttpConnection.disconnect();

						KinLog.w(TAG, "Disconnect HTTP Connection");
						return ICTState.ICT_FAILED;
					}
				}
				catch (SocketTimeoutException se) {
					KinLog.e(TAG, "Internet Connectivity Test Failed : SocketTimeoutException : se "+se.toString());
					return ICTState.ICT_FAILED;
				}
				finally  {
					KinLog.w(TAG, "Finally Disconnect HTTP Connection !");
					if(oHttpConnection != null){
						oHttpConnection.disconnect();

					}
				}

			}
			catch (IOException e) {
				KinLog.e(TAG, "Internet Connectivity Test Failed : IO Exception Opening URL Connection: e "+e.toString());
				return ICTState.ICT_FAILED;
			}

		} 

		catch (MalformedURLException me) {
			KinLog.e(TAG, "Internet Connectivity Test Failed : MalformedURLException : me "+me.toString());        	 
			return ICTState.ICT_FAILED;
		}
		catch (Exception ge) {
			KinLog.e(TAG, "Internet Connectivity Test Failed : Exception : ge "+ge.toString());
			ge.printStackTrace();
			return ICTState.ICT_FAILED;
		}    

		return ICTState.ICT_FAILED;
	}

	/* return the host's address as an int, first byte lowest. */
	public static int lookupHost(String hostname) {
		InetAddress inetAddress;
		try {
			// Resolves through DNS and may block; a literal address string is parsed without a
			// lookup.
			inetAddress = InetAddress.getByName(hostname);
		} catch (UnknownHostException e) {
			return -1;
		}
		byte[] addrBytes;
		int addr;
		addrBytes = inetAddress.getAddress();
		addr = ((addrBytes[3] & 0xff) << 24)
				| ((addrBytes[2] & 0xff) << 16)
				| ((addrBytes[1] & 0xff) << 8)
				|  (addrBytes[0] & 0xff);
		return addr;
	}


	/**
	 * Active means the SIM's IMSI is readable and exactly equals the IMSI stored at activation. A
	 * null context or a null IMSI gives false.
	 */
	public static boolean isServiceActive(Context context) {

		KinLog.i(TAG, "Enter isServiceActive");
		boolean isActive = false;
		if(context != null){
			TelephonyManager mTelephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
			String imsi = mTelephonyManager.getSubscriberId();
			KinLog.d(TAG, "imsi is : "+imsi);
			if(imsi!=null) {
				String key = "ACTIVATION_IMSI.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry";
				String val = "";
				String storedImsiStr = Engine.getInstance().getConfigurationService().getString(key, val);
				isActive = storedImsiStr.equals(imsi);
				KinLog.d(TAG, "Service activation isActive : "+isActive);
			}
		}
		return isActive;
	}

	/**
	 * Checks only that some IMSI was stored and ignores the SIM now inserted. Unlike
	 * isServiceActive it stays true after a SIM swap until deactivateService clears the value.
	 */
	public static boolean isServiceActivationComplete(Context context) {

		KinLog.i(TAG, "Enter isServiceActivationComplete");
		String activated = Engine.getInstance().getConfigurationService()
				.getString("ACTIVATION_IMSI.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", "");
		if(!activated.equalsIgnoreCase("")) {
			KinLog.d(TAG, "Service isServiceActivationComplete isActive : true complete");
			return true;
		} else {
			KinLog.i(TAG, "Exit return value  false isServiceActivationComplete");
			return false;
		}
	}

	/**
	 * CDMA phones always give false; on other phones a null subscriber ID is taken to mean the SIM
	 * is absent.
	 */
	public static boolean checkSimAbsent(Context context) {
		boolean rc = false;
		TelephonyManager mTelephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		//check phone SIM mode GSM or CDMA  - if CDMA return
		if(mTelephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA){
			KinLog.i(TAG, "checkSimAbsent  phone sim mode is CDMA");
		}
		//else check whether the SIM is absent
		else{
			String imsi = mTelephonyManager.getSubscriberId();


			if(null == imsi ){
				KinLog.i(TAG, "SIM imsi null in checkSimAbsent ");
				rc = true;
			}
		}
		return rc;

	}

	/**
	 * Returns true, meaning nothing to act on, for CDMA phones and when no IMSI can be read.
	 * Returns false when the stored IMSI is empty. Otherwise returns true only if the SIM's IMSI
	 * equals the stored one.
	 */
	public static boolean checkSimNotChanged(Context context) {
		KinLog.i(TAG, "Enter checkSimNotChanged");
		TelephonyManager mTelephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);

		//check phone SIM mode GSM or CDMA  - if CDMA return
		if(mTelephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA){
			KinLog.i(TAG, "checkOnSimChange  phone sim mode is CDMA");
			return true;
		}
		//else check SIM Might Absent or out service changed 
		else{
			String imsi = mTelephonyManager.getSubscriberId();

			if(null == imsi ){
				KinLog.i(TAG, "SIM imsi null in checkOnSimChange so always true ,go to stand alone mode");
				return true;
			}

			//check the stored IMSI from DB
			String key = "ACTIVATION_IMSI.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry";
			String val = "";
			String storedImsiStr = Engine.getInstance().getConfigurationService().getString(key, val);
			KinLog.i(TAG, "checkOnSimChange SIM imsi "+imsi+"and stored IMSI "+storedImsiStr);

			if(storedImsiStr == ""){
				KinLog.d(TAG, "checkOnSimChange stored IMSI from CONFIG is null");
				return false;
			}
			else{/* Changed SIM device check sim changed or no sim*/
				boolean rv = storedImsiStr.equals(imsi);
				KinLog.i(TAG, "Exit checkSimNotChanged");
				return rv;
			}
		}

	}

	/**
	 * After the stored IMSI is cleared, isServiceActive and isServiceActivationComplete return
	 * false. The context argument is not read.
	 */
	public static void deactivateService(Context mContext) {
		KinLog.i(TAG, "Enter deactivateService");
		Engine.getInstance().getConfigurationService()
				.putString("ACTIVATION_IMSI.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", "", true);
	}

	public static void deactivateServiceForImsi(Context mContext) {
		KinLog.i(TAG, "Enter deactivateServiceForImsi");
		deactivateService(mContext);

	}


	/**
	 * Check if Access code is valid i.e four characters and numeric.
	 * @param accessCode
	 * @return boolean
	 */
	public static boolean isAccessCodeValid(String accessCode) {
		// Accepts exactly four characters that Integer.parseInt accepts. So "0123" passes and
		// "12a4" fails, and signed values such as "-123" or "+123" also pass because parseInt
		// takes a leading sign.
		KinLog.i(TAG,"Enter isAccessCodeValid ");
		try{ if(null != accessCode){ 
			if(accessCode.length() == 4){
				Integer.parseInt(accessCode);
				return true;
			}
		}
		return false;
		}catch(NumberFormatException nfe){
			return false;
		}
	}

	/**
	 * Extracts MSISDN from complete phonenumber 
	 * @param completeNumber : MSISDN to be processed
	 * @param isBelgium : Flag to tell that given MISDN is of Belgium country 
	 * @return String : formatted MSISDN
	 */
	public static String getMsisdn(String completeNumber, boolean isBelgium) {
		KinLog.d(TAG, "Enter getMsisdn completeNumber: " + completeNumber);

		if (completeNumber == null) {
			return null;
		}

		if (completeNumber.startsWith("+")) {
			// number already carries a country code, return it unchanged
			return completeNumber;
		}

		// Belgian MSISDNs keep their last 9 digits, all others their last 10.
		int lengthOfMsisdn = 0;
		if (isBelgium) {
			lengthOfMsisdn = 9;
		} else {
			lengthOfMsisdn = 10;
		}

		// remove non-numeric characters
		completeNumber = completeNumber.replaceAll("\\D+","");
		KinLog.d(TAG, "Digits only from MSISDN : " + completeNumber);

		// extract last <lengthOfMsisdn> digits of MSISDN
		String msisdn = completeNumber;
		// Example: "0032 (0)470 12 34 56" reduces to the digits 00320470123456, and with isBelgium
		// the last nine give 470123456. Inputs shorter than the target length come back as all
		// their digits.
		if (completeNumber.length() >= lengthOfMsisdn) {
			msisdn = completeNumber.substring(completeNumber.length() - lengthOfMsisdn);
			KinLog.d(TAG, "Extracted MSISDN portion : " + msisdn);
		} else {
			KinLog.d(TAG, "MSISDN length <10 : " + completeNumber);
		}
		return msisdn;
	}


	/**
	 * Returns null if either argument is null. Otherwise it strips formatting and returns that
	 * stripped text unchanged unless it is all ASCII digits, so input with a leading + also
	 * returns at that point. All-digit text is parsed in the region libphonenumber maps to the
	 * country code, after any + is removed from the code. Example: "0470 12 34 56" with "+32" is
	 * parsed in the region for 32. If parsing fails, the original unstripped argument is returned.
	 */
	public static String getNumberInE164Format(String completeNumber, String coutryCode, boolean isBelgium) {

		KinLog.d(TAG, "Enter getNumberInE164Format completeNumber : "+completeNumber+ " coutryCode : "+coutryCode);

		if(completeNumber == null || coutryCode == null) {
			return null;
		}

		String numberToFormat = getUnFormattedNumber(completeNumber);

		if (!numberToFormat.matches("[0-9]+")) {
			// non-numeric destinations are returned unformatted
			KinLog.d(TAG, "1.1 Cannot parse numberToFormat returning.., " + numberToFormat);
			return numberToFormat;
		}else{
			if(!numberToFormat.startsWith("+")){
				Phonenumber.PhoneNumber newNumber = null ;
				PhoneNumberUtil pNumUtils = PhoneNumberUtil.getInstance();
				String countryCodeNumberString = null;
				countryCodeNumberString=coutryCode.replace("+","");
				try { 
					// An unknown country code maps to the unknown region, and parsing a national
					// number there throws NumberParseException, which leads to returning
					// completeNumber below.
					String regionIso = pNumUtils.getRegionCodeForCountryCode(Integer.parseInt(countryCodeNumberString)) ;
					newNumber = pNumUtils.parse(numberToFormat, regionIso);
				} catch (NumberParseException e) {
					KinLog.d(TAG, "getInE164Format: 3.Cannot parse newNumber " + newNumber+" coutryCode:"+countryCodeNumberString+" numToFormat"+numberToFormat+" Region Code"+pNumUtils.getRegionCodeForCountryCode(Integer.parseInt(countryCodeNumberString)));
				}
				// Create the digits with + for e164 formatting
				if(newNumber!=null){
					KinLog.d(TAG, "getInE164Format: 2.numberToFormat CC"+newNumber.getCountryCode()+",National Number "+newNumber.getNationalNumber());
					String resultE164Number = DtoUtils.buildE164Number(newNumber); 
					// Adds a leading + when the string from DtoUtils.buildE164Number does not
					// start with one.
					char c = resultE164Number.charAt(0);
					if(c!='+'){
						resultE164Number='+'+resultE164Number;
					}
					KinLog.d(TAG, "getInE164Format: resultE164Number "+resultE164Number);
					KinLog.d(TAG, "getInE164Format EXIT");
					return resultE164Number; 
				}
			}

		}

		return completeNumber;
	}


	/**
	 * FORMAT_UNKNOWN only removes dashes; any other format type goes to
	 * PhoneNumberUtils.formatNumber, which edits the builder in place.
	 */
	public static String getFormattedNumber(String number,int formatType) {

		SpannableStringBuilder sEditable = new SpannableStringBuilder();
		sEditable.clear();
		sEditable.append(number);

		if (formatType == PhoneNumberUtils.FORMAT_UNKNOWN) {
			removeDashes(sEditable);
		} else {
			PhoneNumberUtils.formatNumber(sEditable, formatType);

		}

		return sEditable.toString();
	}


	/**
	 * Deletes in place and advances p only when nothing was removed, because a deletion shifts the
	 * next character into position p. For "1--2" this gives "12".
	 */
	private static void removeDashes(Editable text) {

		KinLog.i(TAG, "Enter removeDashes");
		int p = 0; 
		while (p < text.length()) {
			if (text.charAt(p) == '-' )
				text.delete(p, p+1);    
			else p++;
		}
	}


	public static String getFormattedNumberForBelgium(String number) {

		if(number == null){
			return null;
		}

		SpannableStringBuilder sEditable = new SpannableStringBuilder();
		sEditable.clear();
		sEditable.append(number);

		// The length test below counts the characters left once dashes are removed. The four inserts need
		// at least 10 characters left once dashes are removed, or insert throws
		// IndexOutOfBoundsException.
		removeDashes(sEditable);

		// numbers of 12 or more characters are grouped as +CC-NNN-NN-NN-NN...
		if (sEditable.length() >= 12 ) { 
			// Each position allows for the dashes already inserted. For "+32470123456" (12
			// characters) dashes go in at 3, 7, 10 and 13, giving "+32-470-12-34-56".
			sEditable.insert(3,"-"); 
			sEditable.insert(7,"-"); 
			sEditable.insert(10,"-"); 
			sEditable.insert(12 + 1, "-"); 

			number = sEditable.toString();
		} 						
		// Shorter numbers come back exactly as passed in, dashes included, because number is
		// reassigned only inside the branch.
		return number;
	}


	/**
	 * Joins the first two and the ninth and tenth IMEI characters around a fixed middle part. The
	 * IMEI therefore needs at least 10 characters, or substring throws
	 * StringIndexOutOfBoundsException.
	 */
	public static String getSecrectKey(Context mContext){
		TelephonyManager mTelephonyManager = (TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE);
		String imei = mTelephonyManager.getDeviceId();
		KinLog.d(TAG, "imei = "+imei);
		if(null == imei) {
			// fall back to a fixed IMEI when the device reports none
			imei = "352762050050532";
		}
		String secrect_key = imei.substring(0, 2) + "<SECRET_KEY_PART>" + imei.substring(8, 10);
		KinLog.d(TAG, "secret key generated");
		return secrect_key;
	}

	public static String getManufature(Context mContext){
		String Manufature = Build.MANUFACTURER;
		KinLog.d(TAG, "Manufature Name = "+Manufature);
		return Manufature;
	}

	public static String getTerminalVendor(Context mContext){
		String terminal_vendor = ServiceActivationUtil.getManufature(mContext);
		// Keeps at most four characters of Build.MANUFACTURER: "abcdef" becomes "abcd", and
		// shorter names pass through unchanged.
		if(terminal_vendor.length() > 4) {
			terminal_vendor = terminal_vendor.substring(0,4);
		}
		KinLog.d(TAG, "terminal_vendor = "+terminal_vendor);
		return terminal_vendor;
	}

	/** Strips spaces, dashes and parentheses from a number */
	public static String getUnFormattedNumber(String msisdn){
		
		// Null or empty input gives an empty string. Otherwise, for example, "+32 (0)470-12"
		// becomes "+32047012"; dots, slashes and other characters are kept.
		String 	finalCode="";		
		int i=0;							
		// strip
		if((msisdn!=null)&&!(msisdn.equals(""))){															
			while(i < msisdn.length()){		
				if(			msisdn.charAt(i)==' '
						|| 	msisdn.charAt(i)=='-'
						||	msisdn.charAt(i)=='('
						||	msisdn.charAt(i)==')'){		
					i++;			
				}					
				else{									
					finalCode=finalCode+ msisdn.charAt(i);						
					i++;															
				}				
			}										
		}	
		return finalCode;																										
	}


	/**
	 * Used in downloadAFile's finally block, where a stream may already be closed or never opened.
	 * A failure to close is logged and not rethrown.
	 */
	private static void closeQuietly(Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
				KinLog.e(TAG, "IOException on close " + e.getMessage());
			}
		}
	}

	/**
	 * Download a file
	 * 
	 * @param certurl  - url of the file one wants to download
	 * @param filename - file name
	 *  
	 * @return path - file downloaded path, or null if the url is empty, the connection could not be opened or the transfer failed
	 */
	public static String downloadAFile(Context ctx, String certurl, String filename) {
		
		KinLog.d(TAG, "Enter DownloadFile Certurl: " + certurl +" filename: " +filename);

		String path =  null;
		// One buffer of CHUNK_SIZE bytes is reused for every read, and each write copies only the
		// count bytes that read returned.
		int CHUNK_SIZE    = 100000; // 100 KB
		DataInputStream dis = null;
		OutputStream output = null;
		try {
			URLConnection conn = null;
			// An empty URL returns null before any connection is opened.
			if(!certurl.isEmpty()) {
				URL updateURL = new URL(certurl);
				conn = updateURL.openConnection();
			} else {
				return null;
			}
			// A 2000 ms timeout on connect or read raises SocketTimeoutException, an IOException,
			// so path comes back null.
			conn.setConnectTimeout(2000);
			conn.setReadTimeout(2000);
			conn.setAllowUserInteraction(false);
			conn.setDoOutput(false);
			dis = new DataInputStream(conn.getInputStream());
			// The path is set before the copy and reset to null if an I/O error interrupts the
			// transfer. An error while opening the connection leaves it null. The file goes
			// into the app's private files directory, replacing any existing one.
			path = ctx.getFilesDir().getPath() + "/" + filename;
			output = new BufferedOutputStream(new FileOutputStream(path));
			byte data[] = new byte[CHUNK_SIZE];
			int count;
			while ((count = dis.read(data)) != -1) {
				output.write(data, 0, count);
				KinLog.d(TAG, "DownloadFile output written to path :" + path);
			}       
			output.flush();   
			// The streams are closed here after a full copy and again by closeQuietly in the
			// finally block.
			output.close();   
			dis.close();
        } catch (MalformedURLException mue) {
 			KinLog.e(TAG, "MalformedURLException " + mue.getMessage()); 
 			mue.printStackTrace();
        } catch (FileNotFoundException fne) {
 			KinLog.e(TAG, "FileNotFoundException " + fne.getMessage());
 			fne.printStackTrace();  
        } catch (IOException ioe) {
			path = null;
 			KinLog.e(TAG, "IOException " + ioe.getMessage()); 
 			ioe.printStackTrace();
        }finally{
			closeQuietly(output);
			closeQuietly(dis);
 			KinLog.d(TAG, "DownloadFile Certurl: " + "Finally");
        }

		return path;
	}	

}

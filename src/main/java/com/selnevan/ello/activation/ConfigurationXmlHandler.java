/*
 * Builds a ConfigurationDetails object from an XML configuration document delivered through SAX
 * callbacks. startDocument creates a fresh target object. startElement then reads each parm
 * element's name and value attributes and copies the value into the matching field, sometimes
 * converted to an int, float, boolean or flag string. getConfigurationDetails hands the filled
 * object back after parsing. Two flags shared between startElement and endElement record whether
 * parsing is inside a VERS or TOKEN characteristic, so the ambiguous validity parm lands in the
 * right field; element text is never read, only attributes carry values.
 */
package com.selnevan.ello.activation;

import com.selnevan.ello.activation.dto.KinLog;
import com.selnevan.ello.ui.util.AVChat;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Per-parse state lives in instance fields that every callback reads and writes, so two parses
 * running through one instance at the same time would mix their results.
 */
public class ConfigurationXmlHandler extends DefaultHandler {

	/**
	 * Log tag passed to every KinLog.d call below.
	 */
	private final static String TAG = "SmartChat:ConfigurationXmlHandler";

	/**
	 * The three MMI_COMMAND values are what the MMICommandRouting parm is mapped to in
	 * mmiCmdRouting: routeOverCellular gives 1, routeOverIP gives 2, and any other text gives 0.
	 */
	public static int MMI_COMMAND_DISABLED = 0;

	public static int MMI_COMMAND_ROUTEOVERCELLULAR = 1;

	public static int MMI_COMMAND_ROUTEOVERIP = 2;

	/**
	 * Replaced by startDocument and filled in place by startElement; it stays null until the first
	 * parse starts.
	 */
	private ConfigurationDetails configurationDetails;

	// Set while inside a VERS / TOKEN characteristic, so that a "validity"
	// parm is assigned to the matching field.
	private boolean versionValidity = false;

	/**
	 * Counterpart of versionValidity for a TOKEN characteristic; endElement clears it only on a
	 * closing characteristic while versionValidity is already false.
	 */
	private boolean tokenValidity = false;

	/**
	 * Returns the object of the most recent parse, so call it after the parser returns; a later
	 * parse with this handler replaces the reference, but an object already handed out is not
	 * swapped.
	 */
	public ConfigurationDetails getConfigurationDetails() {
		return configurationDetails;
	}

	@Override
	public void startDocument() throws SAXException {

		// A new object per document means values from an earlier parse never carry into this one,
		// and fields no parm sets keep whatever defaults ConfigurationDetails gives them.
		// versionValidity and tokenValidity are not touched here, so they start as the previous
		// parse left them.
		configurationDetails = new ConfigurationDetails();
	}

	/**
	 * Nothing to finish, because every value was stored as its element started.
	 */
	@Override
	public void endDocument() throws SAXException {		
	}

	/**
	 * Dispatches one element through a single if/else chain, so only the first matching branch
	 * runs. Matching uses localName, which SAX fills only when the parser is namespace aware; with
	 * an empty localName no branch matches and nothing is stored. A parm repeated later in the
	 * document overwrites the earlier value. Numeric parms go through Integer.parseInt or
	 * Float.parseFloat, which throw an unchecked exception on a missing or non-numeric value; that
	 * exception leaves this method and ends the parse with the object only partly filled.
	 */
	@Override
	public void startElement(String namespaceURI, String localName,
			String qName, Attributes atts) throws SAXException {

		// The version parm is taken wherever it appears, before any VERS check. Its name is
		// compared case-sensitively, as are all names up to NetworkName, after which most branches
		// ignore case.
		if (localName.equals("parm")
				&& atts.getValue("name") != null
				&& atts.getValue("name").equals(
						"version")) {

			configurationDetails.version = atts.getValue("value");
			
			KinLog.d(TAG, "configurationDetails.version : "
					+ configurationDetails.version);

		} else if (localName.equals("characteristic")
				&& atts.getValue("type").equals(
						"VERS")) {

			// Any characteristic element reaching the VERS test must carry a type attribute,
			// because its value is dereferenced without a null check. The flag stays set until
			// endElement sees a closing characteristic.
			versionValidity = true;

		} else if (localName.equals("parm")
				&& atts.getValue("name") != null
				&& atts.getValue("name").equals(
						"validity") && versionValidity) {

			// Reached only for a validity parm while versionValidity is set. Because this branch
			// precedes the TOKEN one, a validity parm inside both kinds of characteristic goes to
			// this field. A validity parm with neither flag set matches no branch and is dropped.
			configurationDetails.validity = atts
					.getValue("value");
			
			KinLog.d(TAG, "configurationDetails.validity : "
					+ configurationDetails.validity);

		} else if (localName.equals("characteristic")
				&& atts.getValue("type").equals(
						"TOKEN")) {

			// Tested only after VERS, so a characteristic typed VERS never sets this flag.
			tokenValidity = true;

		} else if (localName.equals("parm")
				&& atts.getValue("name") != null
				&& atts.getValue("name").equals(
						"token")) {

			// The token parm is not gated by tokenValidity, so it is read wherever it appears in
			// the document.
			configurationDetails.token = atts.getValue("value");
			
			// Only the arrival is logged, not the token itself; userPwd, discoveryPwd and EAPPwd
			// follow the same pattern.
			KinLog.d(TAG, "configurationDetails.token received");

		} else if (localName.equals("parm")
				&& atts.getValue("name") != null
				&& atts.getValue("name").equals(
						"validity") && tokenValidity) {

			// For example, a parm named validity with value V inside a characteristic of type
			// TOKEN stores V here, while the same parm inside a VERS characteristic goes to
			// validity instead.
			configurationDetails.tokenValidity = atts.getValue("value");
			
			KinLog.d(TAG, "configurationDetails.tokenValidity : "
					+ atts.getValue("value"));

		}else if (localName.equals("parm")
				&& atts.getValue("name") != null
				&& atts.getValue("name").equals(
						"AppID")) {

			configurationDetails.appId = atts.getValue("value");
			KinLog.d(TAG, "configurationDetails.appId : "
					+ configurationDetails.appId);

		} else if (localName.equals("parm")
				&& atts.getValue("name") != null
				&& atts.getValue("name").equals(
						"Name")) {

			// Matches a parm whose name attribute is exactly Name with a capital N; name or NAME
			// would fall through.
			configurationDetails.name = atts.getValue("value");
			KinLog.d(TAG, "configurationDetails.name : "
					+ configurationDetails.name);
		} else if (localName.equals("parm")
				&& atts.getValue("name") != null
				&& atts.getValue("name").equals(
						"AppRef")) {

			configurationDetails.appRef = atts.getValue("value");
			
			KinLog.d(TAG, "configurationDetails.appRef : "
					+ configurationDetails.appRef);
		} else if (localName.equals("parm")
				&& atts.getValue("name") != null
				&& atts.getValue("name").equals("Private_User_Identity")) {

			configurationDetails.impi = atts.getValue("value");

			KinLog.d(TAG, "configurationDetails.impi : "
					+ configurationDetails.impi);
		} else if (localName.equals("parm")
				&& atts.getValue("name") != null
				&& atts.getValue("name").equals("Public_User_Identity")) {

			configurationDetails.impu = atts.getValue("value");

			KinLog.d(TAG, "configurationDetails.impu : "
					+ configurationDetails.impu);
		} else if (localName.equals("parm")
				&& atts.getValue("name") != null
				&& atts.getValue("name").equals(
						"Home_network_domain_name")) {

			configurationDetails.domain = atts.getValue("value");

			KinLog.d(TAG, "configurationDetails.domain : "
					+ configurationDetails.domain);
		} else if (localName.equals("parm")
				&& atts.getValue("name") != null
				&& atts.getValue("name").equals("Address")) {

			// Address and AddressType are separate exact-case names, and because equals compares
			// the whole string, Address never catches AddressType.
			configurationDetails.pcscfAddress = atts
					.getValue("value");

			KinLog.d(TAG, "configurationDetails.pcscfAddress : "
					+ configurationDetails.pcscfAddress);
		} else if (localName.equals("parm")
				&& atts.getValue("name") != null
				&& atts.getValue("name").equals("AddressType")) {

			configurationDetails.pcscfAddressType = atts
					.getValue("value");
			
			KinLog.d(TAG, "configurationDetails.pcscfAddressType : "
					+ configurationDetails.pcscfAddressType);
		} else if (localName.equals("parm")
				&& atts.getValue("name") != null
				&& atts.getValue("name").equals(
						"AuthType")) {

			configurationDetails.authType = atts.getValue("value");

			KinLog.d(TAG, "configurationDetails.authType : "
					+ configurationDetails.authType);
		} else if (localName.equals("parm")
				&& atts.getValue("name") != null
				&& atts.getValue("name").equals("Realm")) {

			configurationDetails.realm = atts.getValue("value");
			
			KinLog.d(TAG, "configurationDetails.realm : "
					+ configurationDetails.realm);
		} else if (localName.equals("parm")
				&& atts.getValue("name") != null
				&& atts.getValue("name").equals(
						"UserName")) {

			configurationDetails.userName = atts
					.getValue("value");
			
			KinLog.d(TAG, "configurationDetails.userName : "
					+ configurationDetails.userName);
		} else if (localName.equals("parm")
				&& atts.getValue("name") != null
				&& atts.getValue("name").equals(
						"UserPwd")) {

			configurationDetails.userPwd = atts.getValue("value");
			
			KinLog.d(TAG, "configurationDetails.userPwd received");
		} else if (localName.equals("parm")
				&& atts.getValue("name") != null
				&& atts.getValue("name").equals(
						"PCSCFPort")) {

			configurationDetails.pcscfport = atts.getValue("value");
			KinLog.d(TAG, "configurationDetails.pcscfport : "
					+ configurationDetails.pcscfport);
		} else if (localName.equals("parm")
				&& atts.getValue("name") != null
				&& atts.getValue("name").equals(
						"TLSPort")) {

			configurationDetails.tlsPort = atts.getValue("value");
			
			KinLog.d(TAG, "configurationDetails.tlsPort : "
					+ configurationDetails.tlsPort);
		} else if (localName.equals("parm")
				&& atts.getValue("name") != null
				&& atts.getValue("name").equals(
						"conf-fcty-uri")) {

			configurationDetails.confFacUri = atts.getValue("value");
			
			KinLog.d(TAG, "configurationDetails.confFacUri : "
					+ configurationDetails.confFacUri);
		} else if (localName.equals("parm")
				&& atts.getValue("name") != null
				&& atts.getValue("name").equals(
						"wifiSignalling")) {

			// substring(4) keeps everything from index 4 on, so a value of abcdTCP yields TCP. A
			// value shorter than four characters throws StringIndexOutOfBoundsException and a
			// missing value throws NullPointerException, either of which stops the parse.
			String transType = atts.getValue("value");
			// drop the 4-character prefix in front of the transport type
			configurationDetails.wifiSignalling = transType.substring(4);
			
			KinLog.d(TAG, "configurationDetails.wifiSignalling : "
					+ configurationDetails.wifiSignalling);
		} else if (localName.equals("parm")
				&& atts.getValue("name") != null
				&& atts.getValue("name").equals(
						"wifiRTMedia")) {
			configurationDetails.wifiRTMedia = atts.getValue("value");
			KinLog.d(TAG, "configurationDetails.wifiRTMedia : "
					+ configurationDetails.wifiRTMedia);

		} else if (localName.equals("parm")
				&& atts.getValue("name") != null
				&& atts.getValue("name").equals(
						"ChatAuth")) {

			// Only 1 sets true and only 0 sets false; any other text leaves isChatServiceEnb as it
			// was, which on a fresh object is its ConfigurationDetails default. GroupChatAuth,
			// SMS_Over_IP_Networks_Indication and DiscoveryAuth follow the same rule.
			String chatService = atts.getValue("value");

			if (chatService.equalsIgnoreCase("1")) {
				configurationDetails.isChatServiceEnb = true;
			} else if (chatService.equalsIgnoreCase("0")) {
				configurationDetails.isChatServiceEnb = false;
			}
			
			KinLog.d(TAG, "configurationDetails.isChatServiceEnb : "
					+ configurationDetails.isChatServiceEnb);
		} else if (localName.equals("parm")
				&& atts.getValue("name") != null
				&& atts.getValue("name").equals(
						"GroupChatAuth")) {

			String groupChatService = atts.getValue("value");

			if (groupChatService.equalsIgnoreCase("1")) {
				configurationDetails.isGroupChatServiceEnb = true;
			} else if (groupChatService.equalsIgnoreCase("0")) {
				configurationDetails.isGroupChatServiceEnb = false;
			}
			
			KinLog.d(TAG, "configurationDetails.isGroupChatServiceEnb : "
					+ configurationDetails.isGroupChatServiceEnb);

		} else if (localName.equals("parm")
				&& atts.getValue("name") != null
				&& atts.getValue("name").equals(
						"rcsIPVoiceCallAuth")) {

			// rcsIPVoiceCallAuth, VoiceCallAuth and SecondLineCallAuth are stored as raw strings,
			// unlike ChatAuth, so whoever reads these fields must interpret the text.
			configurationDetails.elloCallingService = atts
					.getValue("value");

			KinLog.d(TAG, "configurationDetails.elloCallingService : "
					+ configurationDetails.elloCallingService);
		} else if (localName.equals("parm")
				&& atts.getValue("name") != null
				&& atts.getValue("name").equals(
						"VoiceCallAuth")) {

			configurationDetails.wifiCallingService = atts
					.getValue("value");

			KinLog.d(TAG, "configurationDetails.wifiCallingService : "
					+ configurationDetails.wifiCallingService);
		} else if (localName.equals("parm")
				&& atts.getValue("name") != null
				&& atts.getValue("name").equals(
						"SecondLineCallAuth")) {

			configurationDetails.homeLineCallingService = atts
					.getValue("value");

			KinLog.d(TAG, "configurationDetails.homeLineCallingService : "
					+ configurationDetails.homeLineCallingService);
		} else if (localName.equals("parm")
				&& atts.getValue("name") != null
				&& atts.getValue("name").equals(
						"discoveryServer")) {

			configurationDetails.discoverserver = atts
					.getValue("value");

			KinLog.d(TAG, "configurationDetails.discoverserver : "
					+ configurationDetails.discoverserver);
		} else if (localName.equals("parm")
				&& atts.getValue("name") != null
				&& atts.getValue("name").equals(
						"discoveryPwd")) {

			configurationDetails.discoverpwd = atts
					.getValue("value");

			KinLog.d(TAG, "configurationDetails.discoverpwd received");
		} else if (localName.equals("parm")
				&& atts.getValue("name") != null
				&& atts.getValue("name").equalsIgnoreCase(
						"NetworkName")) {

			// From here on most names are compared with equalsIgnoreCase, so networkname or
			// NETWORKNAME match too; NumberExpansionAuth and SMS_SegmentSize are the exceptions
			// that still need exact case.
			configurationDetails.networkName = atts
					.getValue("value");

			KinLog.d(TAG, "configurationDetails.networkName : "
					+ configurationDetails.networkName);
		} else if (localName.equals("parm")
				&& atts.getValue("name") != null
				&& atts.getValue("name").equalsIgnoreCase(
						"SMS_Over_IP_Networks_Indication")) {

			String wifiSMSService = atts.getValue("value");

			if (wifiSMSService.equalsIgnoreCase("1")) {
				configurationDetails.isWifiSMS = true;
			} else if (wifiSMSService.equalsIgnoreCase("0")) {
				configurationDetails.isWifiSMS = false;
			}
			
			KinLog.d(TAG, "configurationDetails.isWifiSMS : "
					+ configurationDetails.isWifiSMS);
		} else if (localName.equals("parm")
				&& atts.getValue("name") != null
				&& atts.getValue("name").equalsIgnoreCase(
						"DiscoveryAuth")) {

			String discovery = atts.getValue("value");

			if (discovery.equalsIgnoreCase("1")) {
				configurationDetails.isDiscovery = true;
			} else if (discovery.equalsIgnoreCase("0")) {
				configurationDetails.isDiscovery = false;
			}
			
			KinLog.d(TAG, "configurationDetails.isDiscovery : "
					+ configurationDetails.isDiscovery);
		} else if (localName.equals("parm")
				&& atts.getValue("name") != null
				&& atts.getValue("name").equalsIgnoreCase(
						"SM-SC_Uri")) {
			configurationDetails.mSMS_service_centre_uri = atts
					.getValue("value");
			
			KinLog.d(TAG, "configurationDetails.mSMS_service_centre_uri : "
					+ configurationDetails.mSMS_service_centre_uri);
		} else if (localName.equals("parm")
				&& atts.getValue("name") != null
				&& atts.getValue("name").equalsIgnoreCase(
						"Timer_TR1M")) {

			// Integer.parseInt accepts only an optional sign and decimal digits, so 3000 parses
			// but 3000ms or 3.5 throws; every int field below shares this rule.
			configurationDetails.mRP_Ack_timer = 
					Integer.parseInt(atts.getValue("value"));
			
			KinLog.d(TAG, "configurationDetails.mRP_Ack_timer : "
					+ configurationDetails.mRP_Ack_timer);

		} else if (localName.equals("parm")
				&& atts.getValue("name") != null
				&& atts.getValue("name").equalsIgnoreCase(
						"roveInWiFiRSSI")) {

			// A negative value such as -75 parses as written, since parseInt accepts a leading
			// minus sign.
			configurationDetails.mroveInWiFiRSSI = Integer.parseInt(atts
					.getValue("value"));
			
			KinLog.d(TAG, "configurationDetails.mroveInWiFiRSSI : "
					+ configurationDetails.mroveInWiFiRSSI);
		}else if (localName.equals("parm")
				&& atts.getValue("name") != null
				&& atts.getValue("name").equalsIgnoreCase(
						"MaxUsers")) {
			configurationDetails.mMaxUsers = Integer.parseInt(atts.getValue("value"));
			
			KinLog.d(TAG, "configurationDetails.mMaxUsers : "
					+ configurationDetails.mMaxUsers);
		} else if (localName.equals("parm")
				&& atts.getValue("name") != null
				&& atts.getValue("name").equalsIgnoreCase(
						"roveOutWiFiRSSI")) {

			configurationDetails.mroveOutWiFiRSSI = Integer.parseInt(atts
					.getValue("value"));
			
			KinLog.d(TAG, "configurationDetails.mroveOutWiFiRSSI : "
					+ configurationDetails.mroveOutWiFiRSSI);
		} else if (localName.equals("parm")
				&& atts.getValue("name") != null
				&& atts.getValue("name").equalsIgnoreCase(
						"roveInCellularRSSI")) {

			configurationDetails.mroveInCellularRSSI = Integer.parseInt(atts
					.getValue("value"));
			
			KinLog.d(TAG, "configurationDetails.mroveInCellularRSSI : "
					+ configurationDetails.mroveInCellularRSSI);
		} else if (localName.equals("parm")
				&& atts.getValue("name") != null
				&& atts.getValue("name").equalsIgnoreCase(
						"DefaultCellIdentity")) {

			configurationDetails.mDefaultCellId = atts
					.getValue("value");
			
			KinLog.d(TAG, "configurationDetails.mDefaultCellId : "
					+ configurationDetails.mDefaultCellId);
		} else if (localName.equals("parm")
				&& atts.getValue("name") != null
				&& atts.getValue("name").equalsIgnoreCase(
						"AccessType")) {

			configurationDetails.mAccesstype = atts
					.getValue("value");
			
			KinLog.d(TAG, "configurationDetails.mAccesstype : "
					+ configurationDetails.mAccesstype);
		} else if (localName.equals("parm")
				&& atts.getValue("name") != null
				&& atts.getValue("name").equalsIgnoreCase(
						"PullbackAuth")) {

			// Unlike ChatAuth, the result is the string true or false rather than a boolean, and
			// values other than 1 or 0 leave the field unchanged.
			String pullBackService = atts.getValue("value");

			if (pullBackService.equalsIgnoreCase("1")) {
				configurationDetails.isPullBackService = "true";
			} else if (pullBackService.equalsIgnoreCase("0")) {
				configurationDetails.isPullBackService = "false";
			}
			KinLog.d(TAG, "configurationDetails.isPullBackService : "
					+ configurationDetails.isPullBackService);
		} else if (localName.equals("parm")
				&& atts.getValue("name") != null
				&& atts.getValue("name").equalsIgnoreCase(
						"roveInTimer")) {

			// The roveInTimer parm feeds mHysteresisTimer; the field name differs from the parm
			// name, so trace it by the parm name.
			configurationDetails.mHysteresisTimer = Integer.parseInt(atts
					.getValue("value"));
			
			KinLog.d(TAG, "configurationDetails.mHysteresisTimer : "
					+ configurationDetails.mHysteresisTimer);
		} else if (localName.equals("parm")
				&& atts.getValue("name") != null
				&& atts.getValue("name").equals(
						"NumberExpansionAuth")) {
			// Here every value other than 1, including 0 and 2, gives false, so this field is
			// always set once the parm appears. A parm without a value attribute throws
			// NullPointerException at this call.
			if (atts.getValue("value").equalsIgnoreCase("1")) {
				configurationDetails.mNumberExpansionAuth = "true";
			} else {
				configurationDetails.mNumberExpansionAuth = "false";
			}
			
			KinLog.d(TAG, "configurationDetails.mNumberExpansionAuth : "
					+ configurationDetails.mNumberExpansionAuth);
		} else if (localName.equals("parm")
				&& atts.getValue("name") != null
				&& atts.getValue("name").equalsIgnoreCase(
						"MinDigits")) {

			configurationDetails.mMinDigits = Integer.parseInt(atts
					.getValue("value"));
			
			KinLog.d(TAG, "configurationDetails.mMinDigits : "
					+ configurationDetails.mMinDigits);
		} else if (localName.equals("parm")
				&& atts.getValue("name") != null
				&& atts.getValue("name").equalsIgnoreCase(
						"LocationInfoAuth")) {

			configurationDetails.locationInfo = atts
					.getValue("value");
			
			KinLog.d(TAG, "configurationDetails.locationInfo : "
					+ configurationDetails.locationInfo);
		} else if (localName.equals("parm")
				&& atts.getValue("name") != null
				&& atts.getValue("name").equalsIgnoreCase(
						"expiry")) {

			// Stored as raw text with no date parsing, so any format passes through as given.
			configurationDetails.expiryDate = atts
					.getValue("value");
			
			KinLog.d(TAG, "configurationDetails.deadlineDate : "
					+ configurationDetails.expiryDate);
		} else if (localName.equals("parm")
				&& atts.getValue("name") != null
				&& atts.getValue("name").equalsIgnoreCase(
						"Timer_CW")) {

			configurationDetails.mCallWaitingTime = Integer.parseInt(atts
					.getValue("value"));
			
			KinLog.d(TAG, "configurationDetails.mCallWaitingTime : "
					+ configurationDetails.mCallWaitingTime);
		} else if (localName.equals("parm")
				&& atts.getValue("name") != null
				&& atts.getValue("name").equalsIgnoreCase(
						"MMSC_URL")) {

			configurationDetails.mmscURL = atts.getValue("value");
			
			KinLog.d(TAG, "configurationDetails.mmscURL : "
					+ configurationDetails.mmscURL);

		} else if (localName.equals("parm")
				&& atts.getValue("name") != null
				&& atts.getValue("name").equalsIgnoreCase(
						"MMS_PROXY")) {

			configurationDetails.mmsProxy = atts.getValue("value");
			KinLog.d(TAG, "configurationDetails.mmsProxy : "
					+ configurationDetails.mmsProxy);

		} else if (localName.equals("parm")
				&& atts.getValue("name") != null
				&& atts.getValue("name").equalsIgnoreCase(
						"MMS_Port")) {

			configurationDetails.mmsPort = Integer.parseInt(atts
					.getValue("value"));
			
			KinLog.d(TAG, "configurationDetails.mmsPort : "
					+ configurationDetails.mmsPort);

		} else if (localName.equals("parm")
				&& atts.getValue("name") != null
				&& atts.getValue("name").equalsIgnoreCase(
						"MMS_MaxSize")) {

			// The parm is read in units of 1024 and scaled here, so 300 becomes 307200. int
			// arithmetic wraps silently, so any value above 2097151 turns into a different,
			// possibly negative, number.
			configurationDetails.mmsMaxFileSize = Integer.parseInt(atts
					.getValue("value")) * 1024;
			
			KinLog.d(TAG, "configurationDetails.mmsMaxFileSize : "
					+ configurationDetails.mmsMaxFileSize);

		} else if (localName.equals("parm")
				&& atts.getValue("name") != null
				&& atts.getValue("name").equalsIgnoreCase(
						"Conference_Factory_URI")) {

			configurationDetails.conferenceFactoryUri = atts
					.getValue("value");
			
			KinLog.d(TAG, "configurationDetails.conferenceFactoryUri : "
					+ configurationDetails.conferenceFactoryUri);

		} else if (localName.equals("parm")
				&& atts.getValue("name") != null
				&& atts.getValue("name").equalsIgnoreCase(
						"HandoutToCS")) {

			// automatic and manual match ignoring case; any other text, including an empty string,
			// selects AVChat.HANDOUT_DISABLED, so hoStatus is always set once the parm appears.
			String temp = atts.getValue("value");
			if (temp.equalsIgnoreCase("automatic")) {
				configurationDetails.hoStatus = AVChat.HANDOUT_AUTOMATIC;
			} else if (temp.equalsIgnoreCase("manual")) {
				configurationDetails.hoStatus = AVChat.HANDOUT_MANUAL;
			} else {
				configurationDetails.hoStatus = AVChat.HANDOUT_DISABLED;
			}
			
			KinLog.d(TAG, "configurationDetails.hoStatus : "
					+ configurationDetails.hoStatus);

		} else if (localName.equals("parm")
				&& atts.getValue("name") != null
				&& atts.getValue("name").equalsIgnoreCase(
						"HandoutToCSWiFiRSSI")) {

			configurationDetails.hoToWifiRssi = Integer.parseInt(atts
					.getValue("value"));
			
			KinLog.d(TAG, "configurationDetails.hoToWifiRssi : "
					+ configurationDetails.hoToWifiRssi);

		} else if (localName.equals("parm")
				&& atts.getValue("name") != null
				&& atts.getValue("name").equalsIgnoreCase(
						"HandoutToCSDlJitter")) {

			// The jitter threshold is the only float parm; Float.parseFloat also accepts forms
			// such as 1.5 or 2e1.
			configurationDetails.mHandoverJitterThreshold = Float
					.parseFloat(atts.getValue("value"));
			
			KinLog.d(TAG, "configurationDetails.mHandoverJitterThreshold : "
					+ configurationDetails.mHandoverJitterThreshold);

		} else if (localName.equals("parm")
				&& atts.getValue("name") != null
				&& atts.getValue("name").equalsIgnoreCase(
						"HandoutToCSDlPktLoss")) {

			configurationDetails.mHandoverPacketLossThreshold = Integer
					.parseInt(atts.getValue("value"));
			
			KinLog.d(TAG, "configurationDetails.mHandoverPacketLossThreshold : "
					+ configurationDetails.mHandoverPacketLossThreshold);

		} else if (localName.equals("parm")
				&& atts.getValue("name") != null
				&& atts.getValue("name").equals(
						"SMS_SegmentSize")) {

			configurationDetails.smsSegmentSize = Integer.parseInt(atts
					.getValue("value"));
			
			KinLog.d(TAG, "configurationDetails.smsSegmentSize : "
					+ configurationDetails.smsSegmentSize);

		} else if (localName.equals("parm")
				&& atts.getValue("name") != null
				&& atts.getValue("name").equalsIgnoreCase(
						"CellIdValidity")) {

			configurationDetails.mPaniValidityTime = Integer.parseInt(atts
					.getValue("value"));
			
			KinLog.d(TAG, "configurationDetails.mPaniValidityTime : "
					+ configurationDetails.mPaniValidityTime);

		} else if (localName.equals("parm")
				&& atts.getValue("name") != null
				&& atts.getValue("name").equalsIgnoreCase(
						"Maximum Group MMS Recipients")) {

			// The parm name contains spaces, which must match exactly; only letter case is
			// ignored.
			configurationDetails.mMaxGroupRecipients = Integer.parseInt(atts
					.getValue("value"));
			
			KinLog.d(TAG, "configurationDetails.mMaxGroupRecipients : "
					+ configurationDetails.mMaxGroupRecipients);

		} else if (localName.equals("parm")
				&& atts.getValue("name") != null
				&& atts.getValue("name").equalsIgnoreCase(
						"roveOutSmsAddress")) {

			configurationDetails.roveOutSMSAddress = atts.getValue("value");
			
			KinLog.d(TAG, "configurationDetails.roveOutSMSAddress : "
					+ configurationDetails.roveOutSMSAddress + " :" + atts.getValue("name"));

		} else if (localName.equals("parm")
				&& atts.getValue("name") != null
				&& atts.getValue("name").equalsIgnoreCase(
						"MMICommandRouting")) {

			// The raw text is logged before mapping, so an unrecognised routing value still shows
			// in the log even though it maps to MMI_COMMAND_DISABLED. Case is ignored, so
			// routeovercellular maps to 1.
			String mmiRouteValue = atts.getValue("value");
			
			KinLog.d(TAG, "configurationDetails.mmiRouteValue "+mmiRouteValue);
			if (mmiRouteValue.equalsIgnoreCase("routeOverCellular")) {
				configurationDetails.mmiCmdRouting = MMI_COMMAND_ROUTEOVERCELLULAR;
			} else if (mmiRouteValue.equalsIgnoreCase("routeOverIP")) {
				configurationDetails.mmiCmdRouting = MMI_COMMAND_ROUTEOVERIP;
			} else  {
				configurationDetails.mmiCmdRouting = MMI_COMMAND_DISABLED;
			} 
			KinLog.d(TAG, "configurationDetails.mmiCmdRouting : "
					+ configurationDetails.mmiCmdRouting);

		} else if (localName.equals("parm")
				&& atts.getValue("name") != null
				&& atts.getValue("name").equalsIgnoreCase(
						"MMICommandRoveOutTime")) {

			configurationDetails.mMmiCmdRoveOutTime = Integer.parseInt(atts
					.getValue("value"));
			
			KinLog.d(TAG, "configurationDetails.mMmiCmdRoveOutTime : "
					+ configurationDetails.mMmiCmdRoveOutTime);

		} else if (localName.equals("parm")
				&& atts.getValue("name") != null
				&& atts.getValue("name").equalsIgnoreCase(
						"SBCCert_URL")) {

			configurationDetails.mSBCCert_url = atts.getValue("value");
			
			KinLog.d(TAG, "configurationDetails.SBCCert_url : "
					+ configurationDetails.mSBCCert_url + " :" + atts.getValue("name"));

		} else if (localName.equals("parm")
				&& atts.getValue("name") != null
				&& atts.getValue("name").equalsIgnoreCase(
						"SeGWCert_URL")) {

			configurationDetails.mSeGWCert_url = atts.getValue("value");
			
			KinLog.d(TAG, "configurationDetails.SeGWCert_url : "
					+ configurationDetails.mSeGWCert_url + " :" + atts.getValue("name"));

		} else if (localName.equals("parm")
				&& atts.getValue("name") != null
				&& atts.getValue("name").equalsIgnoreCase(
						"SeGW_Address")) {

			configurationDetails.mSeGWFQDN = atts.getValue("value");
			
			KinLog.d(TAG, "configurationDetails.mSeGWFQDN : "
					+ configurationDetails.mSeGWFQDN + " :" + atts.getValue("name"));

		} else if (localName.equals("parm")
				&& atts.getValue("name") != null
				&& atts.getValue("name").equalsIgnoreCase(
						"EAPMethod")) {

			configurationDetails.mEAPMethod = atts.getValue("value");
			
			KinLog.d(TAG, "configurationDetails.eapMethod : "
					+ configurationDetails.mEAPMethod + " :" + atts.getValue("name"));

		} else if (localName.equals("parm")
				&& atts.getValue("name") != null
				&& atts.getValue("name").equalsIgnoreCase(
						"EAPPwd")) {

			configurationDetails.mEAPPassword = atts.getValue("value");
			
			KinLog.d(TAG, "configurationDetails.eapPswd received :"
					+ atts.getValue("name"));

		} else if (localName.equals("parm")
				&& atts.getValue("name") != null
				&& atts.getValue("name").equalsIgnoreCase(
						"IKEEncryptionAlgorithm")) {

			configurationDetails.mIKEEncryptionAlgorithm = atts.getValue("value");
			
			KinLog.d(TAG, "configurationDetails.ikeEncryptionAlgo : "
					+ configurationDetails.mIKEEncryptionAlgorithm + " :" + atts.getValue("name"));

		} else if (localName.equals("parm")
				&& atts.getValue("name") != null
				&& atts.getValue("name").equalsIgnoreCase(
						"IKEPseudorandomFunction")) {

			configurationDetails.mIKEPseudoRandomFunction = atts.getValue("value");
			
			KinLog.d(TAG, "configurationDetails.pseudoRandomFunction : "
					+ configurationDetails.mIKEPseudoRandomFunction + " :" + atts.getValue("name"));

		} else if (localName.equals("parm")
				&& atts.getValue("name") != null
				&& atts.getValue("name").equalsIgnoreCase(
						"IKEDiffieHellmanGroup")) {

			// The Diffie-Hellman group is stored as a number, whereas the IKE and ESP algorithm
			// parms stay strings.
			configurationDetails.mIKEDiffiHellmanGroup = Integer.parseInt(atts.getValue("value"));
			
			KinLog.d(TAG, "configurationDetails.ikeDiffieHellmanGroup  : "
					+ configurationDetails.mIKEDiffiHellmanGroup + " :" + atts.getValue("name"));

		} else if (localName.equals("parm")
				&& atts.getValue("name") != null
				&& atts.getValue("name").equalsIgnoreCase(
						"ESPEncryptionAlgorithm")) {

			configurationDetails.mESPEncryptionAlgorithm = atts.getValue("value");
			
			KinLog.d(TAG, "configurationDetails.espEncryption : "
					+ configurationDetails.mESPEncryptionAlgorithm + " :" + atts.getValue("name"));

		} else if (localName.equals("parm")
				&& atts.getValue("name") != null
				&& atts.getValue("name").equalsIgnoreCase(
						"ESPIntegrityAlgorithm")) {

			configurationDetails.mESPIntegrityAlgorithm = atts.getValue("value");
			
			KinLog.d(TAG, "configurationDetails.espIntegrity : "
					+ configurationDetails.mESPIntegrityAlgorithm + " :" + atts.getValue("name"));

		} else if (localName.equals("parm")
				&& atts.getValue("name") != null
				&& atts.getValue("name").equalsIgnoreCase(
						"SIPSignallingDSCP")) {

			configurationDetails.mSIPSignalingDSCP = Integer.parseInt(atts.getValue("value"));
			
			KinLog.d(TAG, "configurationDetails..mSIPSignalingDSCP : "
					+ configurationDetails.mSIPSignalingDSCP + " :" + atts.getValue("name"));

		} else if (localName.equals("parm")
				&& atts.getValue("name") != null
				&& atts.getValue("name").equalsIgnoreCase(
						"RTMediaDSCP")) {

			configurationDetails.mRTMediaDSCP = Integer.parseInt(atts.getValue("value"));
			
			KinLog.d(TAG, "configurationDetails.rtmediaDSCP : "
					+ configurationDetails.mRTMediaDSCP + " :" + atts.getValue("name"));

		} else if (localName.equals("parm")
				&& atts.getValue("name") != null
				&& atts.getValue("name").equalsIgnoreCase(
						"IKEIntegrityAlgorithm")) {

			// Last branch of the chain: a parm whose name matches none of the above, and any
			// element that is neither parm nor characteristic, is ignored without error.
			configurationDetails.mIKEIntegrityAlgorithm = atts
					.getValue("value");
			
			KinLog.d(TAG, "configurationDetails.mIKEIntegrityAlgorithm  : "
					+ configurationDetails.mIKEIntegrityAlgorithm + " :" + atts.getValue("name"));

		} 
	}

	/**
	 * Clears at most one flag per closing characteristic, checking the version flag first, and
	 * ignores all other closing elements. A characteristic nested inside VERS or TOKEN clears the
	 * flag when it closes. A validity parm placed after that nested element, but still inside the
	 * same outer characteristic, is then no longer assigned. With both flags set, two closing
	 * characteristics are needed to clear them.
	 */
	@Override
	public void endElement(String namespaceURI, String localName, String qName)
			throws SAXException {
		if (localName.equals("characteristic")
				&& versionValidity) {

			KinLog.d(TAG, "version validity reset");
			versionValidity = false;
		} else if (localName.equals("characteristic")
				&& tokenValidity) {

			KinLog.d(TAG, "token validity reset");
			tokenValidity = false;
		}
	}
}

/*
 * Holds one set of provisioning values as public fields, checks them against fixed ranges and
 * value lists, and writes them into the engine's configuration store. A caller fills the fields
 * and calls validateActivationParams, which runs the checks in a fixed order and returns 0 or the
 * code of the first failing check. The caller then calls saveConfigurationInEngMenu with a
 * configuration service. That method first rewrites the two stored activation URLs and the
 * operator mode through getModifiedURL and commits them, then copies each field to its key,
 * mapping -1 sentinels and empty strings to defaults or skipping them, and commits again.
 * Certificate checks read PEM files from the app's files directory, and a debug toast is posted to
 * the main thread.
 */
package com.selnevan.ello.activation;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.webkit.URLUtil;

import com.selnevan.ello.Engine;
import com.selnevan.ello.activation.dto.KinLog;
import com.selnevan.ello.ngn.NgnApplication;
import com.selnevan.ello.ngn.services.INgnConfigurationService;
import com.selnevan.ello.ngn.services.impl.NgnSipService;
import com.selnevan.ello.ngn.utils.NgnConfigurationEntry;
import com.selnevan.ello.ngn.utils.NgnStringUtils;
import com.selnevan.ello.ngn.utils.NgnUriUtils;
import com.selnevan.ello.ui.util.AVChat;
import com.selnevan.ello.ui.util.AppLibIntf;
import com.selnevan.ello.ui.util.UIUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.doubango.tinyWRAP.tmedia_srtp_mode_t;

/**
 * Both validateActivationParams and saveConfigurationInEngMenu take the instance to work on as a
 * parameter, so one object can check or save another. The only instance fields any method reads
 * from this object itself are the two PEM marker lines used by verifyCertificates.
 */
public class ConfigurationDetails
{

    /**
     * Decimal text. Validation parses it with Integer.parseInt, so non-numeric text throws
     * NumberFormatException instead of returning code 1. An empty value passes, is still stored,
     * and triggers the debug toast when saving.
     */
    public String version;
    /**
     * Decimal number of seconds. Saving stores a positive value and also adds it, times 1000, to
     * the current millisecond clock to give the absolute expiry time.
     */
    public String validity;
    /**
     * Passes validation at up to 24 characters. It is stored only when non-empty, so an empty
     * token leaves any token stored earlier in place.
     */
    public String token;
    //OPSS tags
    public String impi;
    /**
     * Must be at most 64 characters and also pass NgnUriUtils.isValidSipUri. By contrast, impi
     * only needs an @ within 64 characters.
     */
    public String impu;
    //SIP tags.
    public String domain;
    /**
     * Realm, userName and userPwd share one rule: null or empty passes, otherwise at most 64
     * characters.
     */
    public String realm;
    /**
     * Stored under the PCSCF host key. Validation checks only its length, at most 64 characters.
     */
    public String pcscfAddress;
    /**
     * Neither validated nor saved by any method in this class.
     */
    public String pcscfAddressType;
    /**
     * Besides its own keys, the user name is passed as the last argument of putStringSecure for
     * both the display name and the password, and it is written to a secure backup key.
     */
    public String userName;
    public String userPwd;
    /**
     * A port kept as text. Validation and saving each parse it with Integer.parseInt, and values
     * from 0 to 65535 pass.
     */
    public String pcscfport;
    /**
     * Parsed like pcscfport. When present, it is saved as the TLS port, and it enables the TLS
     * security-agreement flag only if wifiSignalling is TLS.
     */
    public String tlsPort;
    /**
     * Only Digest, in any letter case, or an empty value passes validation.
     */
    public String authType;
    //RCSIMS tags
    public String appId;
    /**
     * appId, appRef and name are neither validated nor saved here.
     */
    public String appRef;
    /**
     * Stored as a long under the activation date key, with no check.
     */
    public long date;
    public String name;

    //RCS tags
    public String networkName;
    /**
     * Saved whenever it is non-null, even if empty. conferenceFactoryUri is a separate field that
     * is checked for an @ and saved only when non-empty.
     */
    public String confFacUri;
    //RCS_NMS tags
    public String discoverserver;
    /**
     * The discovery server and password are stored with plain putString and are not validated.
     */
    public String discoverpwd;
    /**
     * Copied to two discovery preference keys. As a boolean it always passes validation.
     */
    public boolean isDiscovery;
    //RCS_MSG tags
    public String mSMS_service_centre_uri;
    /**
     * -1 means absent, otherwise it must be 70 to 140. It is saved as is, so -1 can reach the
     * store.
     */
    public int smsSegmentSize = -1;
    /**
     * Written to three Wi-Fi SMS preference keys with the same value.
     */
    public boolean isWifiSMS;
    //RCS_CHATOR tags
    public boolean isChatServiceEnb;
    /**
     * Chat and group-chat flags are each written to three preference keys. The RP-ACK timer below
     * is -1 when absent, otherwise 35 to 45.
     */
    public boolean isGroupChatServiceEnb;
    /**
     * Saved as is, including -1.
     */
    public int mRP_Ack_timer = -1;

    // RCS-MSG Tags
    public String mNumberExpansionAuth;
    //SETTINGS Tags
    public int mMinDigits = -1;

    //AVCHAT CALLING SERVICES
    public String elloCallingService;
    /**
     * The three calling-service strings hold decimal bit masks that saveConfigurationInEngMenu
     * decodes. They are never validated, so non-numeric text throws NumberFormatException during
     * saving.
     */
    public String wifiCallingService;
    public String homeLineCallingService;
    /**
     * The three enable flags are outputs of the save step. A mask of 0 sets the flag false and any
     * other value sets it true. A flag is left untouched when its mask string is null.
     */
    public boolean isElloCallingEnb;
    public boolean isWiFiCallingEnb;
    public boolean isHomeLineCallingEnb;
    /**
     * Not read or written by any method in this class.
     */
    public boolean isSocailSnapShotEnabled;

    //SETTINGS Tags
    // Used for handoff to wi-fi and call is currently on 3G network
    public int mHysteresisTimer = -1;
    /**
     * -1 when absent. Validation allows 10 to 60, and saving stores only positive values.
     */
    public int mCallWaitingTime = -1;
    /**
     * Any non-empty text passes validation, but saving sets the location flag only for "1" (true)
     * or "0" (false). Other text leaves the stored flag as it was.
     */
    public String locationInfo;

    /**
     * UTC time in the pattern yyyy-MM-dd'T'HH:mm:ss'Z'. It is stored only when non-empty.
     */
    public String expiryDate;
    // SETTINGS Tags

    public int mMaxUsers = -1;
    /**
     * Saved as is, including null, with no validation.
     */
    public String imsi; //RCSIMS
    /**
     * Not validated. It is stored only when greater than zero.
     */
    public int mPaniValidityTime = -1;
    /**
     * Not validated. It is stored only when greater than zero.
     */
    public int mMaxGroupRecipients = -1;

    //MMI command configured timer value
    public int mMmiCmdRoveOutTime = 60;

    /**
     * Starts at 0, and validation accepts only one of the three ConfigurationXmlHandler routing
     * constants or -1. The rove-out time above starts at 60, inside its accepted range of 30 to
     * 180.
     */
    public int mmiCmdRouting = 0;

    /**
     * Stored under the cell ID key with no validation.
     */
    public String mDefaultCellId;

    //PULL_BACK and ACCESS_TYPE
    public String mAccesstype;
    /**
     * Text, not a boolean. It passes only as "true" or "false" in any case, and it is stored
     * whenever non-null.
     */
    public String isPullBackService;

    /**
     * The three RSSI fields are -1 when absent, otherwise -200 to 0. Because -1 is also inside
     * that range, the two meanings cannot be told apart once stored, since saving writes the value
     * directly.
     */
    public int mroveInWiFiRSSI = -1;
    public int mroveOutWiFiRSSI = -1;
    public int mroveInCellularRSSI = -1;
    /**
     * Must hold only digits or a plus sign, per UIUtils.hasNumbersOrPlusOnly. It is stored only
     * when non-empty.
     */
    public String roveOutSMSAddress;
    /**
     * Validation only requires an @ somewhere in the text.
     */
    public String conferenceFactoryUri;

    /**
     * Must be at most 64 characters and pass URLUtil.isValidUrl. When saving, a non-empty value
     * also turns the group MMS flag on.
     */
    public String mmscURL;
    public String mmsProxy;
    /**
     * -1 or a port from 0 to 65535. It is saved as is.
     */
    public int mmsPort = -1;
    /**
     * -1 or 0 to 10240000. When saving, it is used only if positive and mmscURL is non-null,
     * otherwise 307200 is stored.
     */
    public int mmsMaxFileSize = -1;
    /**
     * Must be -1 or one of the three AVChat handout constants.
     */
    public int hoStatus = -1;
    /**
     * -1 or -200 to 0, saved as is.
     */
    public int hoToWifiRssi = -1;
    /**
     * Validation allows -1, 2 or 14. When saving, -1 is replaced by
     * NgnConfigurationEntry.DEFAULT_IKE_DIFFIEHELLMANGROUP.
     */
    public int mIKEDiffiHellmanGroup = -1;
    /**
     * Both DSCP fields are -1 or 0 to 56. When saving, -1 is replaced by the NgnConfigurationEntry
     * defaults.
     */
    public int mSIPSignalingDSCP = -1;
    public int mRTMediaDSCP = -1;

    /**
     * SIP transport: TCP, TLS, UDP, UDPoIPSec or TCPoIPSec, in any case. It is stored as the
     * network transport even when null.
     */
    public String wifiSignalling;
    /**
     * RTP or SRTP, in any case. Only SRTP changes anything when saving: it sets the SRTP mode to
     * mandatory.
     */
    public String wifiRTMedia;

    /**
     * The two path fields are only saved, and an empty path is stored as "DEFAULT". The two URL
     * fields are only validated, and their text decides which local PEM file is checked.
     */
    public String mSBCCert_Path;
    public String mSBCCert_url;
    public String mSeGWCert_Path;
    public String mSeGWCert_url;
    /**
     * PEM markers that verifyCertificates compares exactly against the first and last lines of a
     * certificate file.
     */
    private String beginLine = "-----BEGIN CERTIFICATE-----";
    private String endLine = "-----END CERTIFICATE-----";

    /**
     * Validation accepts EAP-MD5 or EAP-MSCHAPv2, matched case-sensitively.
     */
    public String mEAPMethod;
    /**
     * Passes when shorter than 65 characters. It is stored with plain putString, only when
     * non-empty.
     */
    public String mEAPPassword;
    public String mIKEEncryptionAlgorithm;
    public String mIKEIntegrityAlgorithm;
    public String mIKEPseudoRandomFunction;
    public String mESPIntegrityAlgorithm;
    public String mESPEncryptionAlgorithm;
    /**
     * At most 64 characters. It is stored under the IPsec FQDN key only when non-empty.
     */
    public String mSeGWFQDN;

    /**
     * key and tokenValidity are not used by any method in this class.
     */
    public String key;
    public String tokenValidity;
    /**
     * -1 or 0 to 100, saved as is.
     */
    public int mHandoverPacketLossThreshold = -1;
    /**
     * A float, compared exactly with -1 for the absent case, otherwise 0.0 to 1000. It is stored
     * with putFloat.
     */
    public float mHandoverJitterThreshold = -1;

    /**
     * Log tag used by most log calls in the class. A few calls pass their own literal tag.
     */
    private static final String TAG = "SmartChat:ConfigurationDetails";

    //RCS OPSS Tags
    public static final String TOKEN = "token";
    /**
     * None of these tag-name constants is referenced by a method in this class, so changing one
     * alters nothing in validation or saving here.
     */
    public static final String VALIDITY = "validity";
    public static final String IMPU = "Public_User_Identity";
    public static final String IMPI = "Private_User_Identity";
    public static final String VERSION = "version";
    public static final String DOMAIN = "Home_network_domain_name";
    public static final String REALM = "Realm";
    // SIP Tags
    public static final String PCSCF_ADDRESS = "Address";
    public static final String PCSCF_ADDRESS_TYPE = "AddressType";
    public static final String USERNAME = "UserName";
    public static final String USERPWD = "UserPwd";
    public static final String PCSCF_PORT = "PCSCFPort";
    public static final String AUTH_TYPE = "AuthType";
    public static final String TLS_PORT = "TLSPort";
    public static final String WIFI_SIGNALLING = "wifiSignalling";
    public static final String WIFI_RT_MEDIA = "wifiRTMedia";
    //RCS IMS TAGS
    public static final String APP_ID = "AppID";
    public static final String APP_REF = "AppRef";
    public static final String NAME = "Name";
    public static final String EXPIRY_DATE = "expiry";

    //RCS TAGS
    public static final String NETWORK_NAME = "NetworkName";
    public static final String CONF_FACT_URI = "conf-fcty-uri";
    public static final String CONFERENCE_FACTORY_URI = "Conference_Factory_URI";
    // RCS NMS URLS TAG
    public static final String DISCOVER_PWD = "discoveryPwd";
    public static final String DISCOVER_SERVER = "discoveryServer";
    public static final String DISCOVERY = "DiscoveryAuth";
    // RCS MSG Tags
    public static final String SM_SC_URI = "SM-SC_Uri";
    public static final String WIFI_SMS = "SMS_Over_IP_Networks_Indication";
    public static final String SMS_SEGMENT_SIZE = "SMS_SegmentSize";
    // RCS CHATOR Features Tags
    public static final String CHAT_SERVICE = "ChatAuth";
    public static final String RP_ACK_TIMER = "Timer_TR1M";
    public static final String GROUP_CHAT_SERVICE = "GroupChatAuth";
    // RCS SETTINGS Tag
    public static final String HYSTERESIS_TIMER = "roveInTimer";
    public static final String CALL_WAITING_TIME = "Timer_CW";

    // RCS MSG CONVERSION TAG
    public static final String NUMBER_EXPANSION_AUTH = "NumberExpansionAuth";
    public static final String MIN_DIGITS = "MinDigits";
    public static final String ELLO_CALLING_SERVICE = "rcsIPVoiceCallAuth";
    public static final String WIFI_CALLING_SERVICE = "VoiceCallAuth";
    public static final String HOMELINE_CALLING_SERVICE = "SecondLineCallAuth";
    // RCS SETTINGS TAG
    public static final String LOCATION_INFO = "LocationInfoAuth";
    // RCS IMS TAG
    public static final String MAX_USERS_IMS_CONF = "MaxUsers";
    // PANI support
    public static final String CELLIDVALIDITY_TIME = "CellIdValidity";
    public static final String MMICOMMAND_ROUTING = "MMICommandRouting";
    public static final String MMICOMMAND_ROVEOUT_TIME = "MMICommandRoveOutTime";
    public static final String DEFAULT_CELL_ID = "DefaultCellIdentity";
    public static final String MAX_GROUP_MMS_RECIPIENTS = "Maximum Group MMS Recipients";
    public static final String ACCESS_TYPE = "AccessType";
    public static final String PULL_BACK_SERVICE = "PullbackAuth";
    public static final String ROVEIN_WIFI_RSSI = "roveInWiFiRSSI";
    public static final String ROVEOUT_WIFI_RSSI = "roveOutWiFiRSSI";
    public static final String ROVEIN_CELLULAR_RSSI = "roveInCellularRSSI";
    public static final String ROVE_OUT_SMS_ADDRESS = "roveOutSmsAddress";
    public static final String MMSC_URL = "MMSC_URL";
    public static final String MMS_PROXY = "MMS_PROXY";
    public static final String MMS_PORT = "MMS_Port";
    public static final String MMS_MAX_FILE_SIZE = "MMS_MaxSize";
    public static final String HO_STATUS = "HandoutToCS";
    public static final String HO_TO_CS_RSSI = "HandoutToCSWiFiRSSI";
    public static final String HO_TO_CS_PACKETLOSS = "HandoutToCSDlPktLoss";
    public static final String HO_TO_CS_JITTER = "HandoutToCSDlJitter";

    // SECURITY TAGS
    public static final String SBC_CERT_URL = "SBCCert_URL";
    public static final String SeGW_CERT_URL = "SeGWCert_URL";

    //Security Tags
    public static final String SeGW_FQDN = "SeGW_Address";

    // EAP method tags.
    public static final String EAP_METHOD = "EAPMethod";
    public static final String EAP_PASSWORD = "EAPPwd";

    //IKE ALGO tags
    public static final String IKE_PSEUDO_RANDOM_FUNCTION = "IKEPseudorandomFunction";
    public static final String IKE_ENCRYPTION_ALGORITHM = "IKEEncryptionAlgorithm";
    public static final String IKE_INTEGRITY_ALGORITHM = "IKEIntegrityAlgorithm";
    public static final String IKE_DIFFIEHELLMANGROUP = "IKEDiffieHellmanGroup";

    //ESP ALGO tags
    public static final String ESP_ENCRYPTION_ALGORITHM = "ESPEncryptionAlgorithm";
    public static final String ESP_INTEGRITY_ALGORITHM = "ESPIntegrityAlgorithm";


    //DSCP TAGS
    public static final String SIP_SIGNALING_DSCP = "SIPSignallingDSCP";
    public static final String RTMEDIA_DSCP = "RTMediaDSCP";

    /**
     * Validate the information coming from RCS service.
     *
     * @param configActivationDetails
     * @return 0 when every parameter is valid, otherwise the code of the first invalid parameter
     */
    public int validateActivationParams(ConfigurationDetails configActivationDetails) {

        // Checks run in this fixed order, and the first failure returns its code, so later fields
        // are not examined. Codes are not contiguous, for example 15 to 17 and 20 to 23 are never
        // returned, so callers must match the exact numbers. For example, version "3" with
        // validity "-5" returns 2. Text fields parsed with Integer.parseInt throw
        // NumberFormatException here instead of producing a code.
        KinLog.d("ConfigurationDetails", "Enter validateActivationParams");

        //Validate Version Info
        if(!validate_Version(configActivationDetails.version))
            return 1;

        // Receives the validity seconds as text. The same non-negative integer rule as the version
        // applies.
        if(!validate_Validity(configActivationDetails.validity))
            return 2;

        if(!validate_Token(configActivationDetails.token))
            return 3;

        if(!validate_PrivateUserIdentity(configActivationDetails.impi))
            return 4;

        if(!validate_PublicUserIdentity(configActivationDetails.impu))
            return 5;

        if(!validate_PCSCFAddress(configActivationDetails.pcscfAddress))
            return 6;

        if(!validate_AuthType(configActivationDetails.authType))
            return 7;

        if(!validate_Realm(configActivationDetails.realm))
            return 8;

        if(!validate_UserName(configActivationDetails.userName))
            return 9;

        if(!validate_UserPwd(configActivationDetails.userPwd))
            return 10;

        if(!validate_PCSCFPort(configActivationDetails.pcscfport))
            return 11;

        if(!validate_wifiSignalling(configActivationDetails.wifiSignalling))
            return 12;

        if(!validate_wifiRTMedia(configActivationDetails.wifiRTMedia))
            return 13;

        if(!validate_TLSPort(configActivationDetails.tlsPort))
            return 14;

        // The four boolean checks (codes 18, 19, 25 and 26) can never fail, because a boolean is
        // always true or false.
        if(!validate_ChatAuth(configActivationDetails.isChatServiceEnb))
            return 18;

        if(!validate_GroupChatAuth(configActivationDetails.isGroupChatServiceEnb))
            return 19;

        if(!validate_NetworkName(configActivationDetails.networkName))
            return 24;

        if(!validate_DiscoveryAuth(configActivationDetails.isDiscovery))
            return 25;

        if(!validate_SMSOverIPNetworksIndication(configActivationDetails.isWifiSMS))
            return 26;

        if(!validate_SMSSegmentSize(configActivationDetails.smsSegmentSize))
            return 27;

        if(!validate_SMSCUri(configActivationDetails.mSMS_service_centre_uri))
            return 28;

        if(!validate_TimerTR1M(configActivationDetails.mRP_Ack_timer))
            return 29;

        if(!validate_TimerCW(configActivationDetails.mCallWaitingTime))
            return 30;

        if(!validate_AccessType(configActivationDetails.mAccesstype))
            return 32;

        if(!validate_PullbackAuth(configActivationDetails.isPullBackService))
            return 33;

        if(!validate_NumberExpansionAuth(configActivationDetails.mNumberExpansionAuth))
            return 34;

        // The rove-in timer check fails for 0 or 61, for example, and returns 36. -1 passes as
        // absent.
        if(!validate_roveInTimer(configActivationDetails.mHysteresisTimer))
            return 36;

        if(!validate_roveInWiFiRSSI(configActivationDetails.mroveInWiFiRSSI))
            return 37;

        if(!validate_roveOutWiFiRSSI(configActivationDetails.mroveOutWiFiRSSI))
            return 38;

        if(!validate_roveInCellularRSSI(configActivationDetails.mroveInCellularRSSI))
            return 39;

        if(!validate_roveOutSmsAddress(configActivationDetails.roveOutSMSAddress))
            return 40;

        if(!validate_ConferenceFactoryURI(configActivationDetails.conferenceFactoryUri))
            return 41;

        if(!validate_MaxUsers(configActivationDetails.mMaxUsers))
            return 42;

        if(!validate_LocationInfoAuth(configActivationDetails.locationInfo))
            return 44;

        if(!validate_Expiry(configActivationDetails.expiryDate))
            return 45;

        if(!validate_MMSCURL(configActivationDetails.mmscURL))
            return 46;

        if(!validate_MMSProxy(configActivationDetails.mmsProxy))
            return 47;

        if(!validate_MMSPort(configActivationDetails.mmsPort))
            return 48;

        if(!validate_MMSMaxsize(configActivationDetails.mmsMaxFileSize))
            return 49;

        if(!validate_HandoutToCS(configActivationDetails.hoStatus))
            return 50;

        if(!validate_HandoutToCSWiFiRSSI(configActivationDetails.hoToWifiRssi))
            return 51;

        if(!validate_HandoverPacketLossThreshold(configActivationDetails.mHandoverPacketLossThreshold))
            return 55;

        if(!validate_HandoverJitterThreshold(configActivationDetails.mHandoverJitterThreshold))
            return 56;

        if(!validate_MmiCommandRouting(configActivationDetails.mmiCmdRouting))
            return 58;


        if(!validate_MmiRoveOutTime(configActivationDetails.mMmiCmdRoveOutTime))
            return 59;


        // Both certificate checks use validate_certificate, which picks the PEM file by searching
        // the URL text for SBC or SeGW. So the outcome of code 60 or 61 follows that text, not
        // which field is being checked.
        if(!validate_certificate(configActivationDetails.mSBCCert_url))
            return 60;

        if(!validate_certificate(configActivationDetails.mSeGWCert_url))
            return 61;

        if(!validate_SignallingTrafficDCSPtag(configActivationDetails.mSIPSignalingDSCP))
            return 62;

        if(!validate_VoiceTrafficDCSPtag(configActivationDetails.mRTMediaDSCP))
            return 63;

        if(!validate_EAPMethod(configActivationDetails.mEAPMethod))
            return 64;

        if(!validate_EAPPassword(configActivationDetails.mEAPPassword))
            return 65;

            /*
            Validate IKEv2 parameters
             */
        if(!validate_IKEEncryptionAlgorithm(configActivationDetails.mIKEEncryptionAlgorithm))
            return 66;

        if(!validate_IKEIntegrityAlgorithm(configActivationDetails.mIKEIntegrityAlgorithm))
            return 67;

        if(!validate_IKEPseudoRandomFunction(configActivationDetails.mIKEPseudoRandomFunction))
            return 68;

        if(!validate_IKEDiffiHellmanGroup(configActivationDetails.mIKEDiffiHellmanGroup))
            return 69;

        if(!validate_ESPEncryptionAlgorithm(configActivationDetails.mESPEncryptionAlgorithm))
            return 70;

        if(!validate_ESPIntegrityAlgorithm(configActivationDetails.mESPIntegrityAlgorithm))
            return 71;

        if(!validate_SeGWFQDN(configActivationDetails.mSeGWFQDN))
            return 72;




        // Reached only when every check above passed, including fields that were absent.
        return 0;
    }

    /**
     * Null or empty passes. Otherwise any integer of 0 or more passes, so "0" passes and "-1"
     * fails, giving code 1.
     */
    private boolean validate_Version(String version) {
        KinLog.d(TAG, "enter validate_Version");
        if (NgnStringUtils.isNullOrEmpty(version))
            return true;
        else if(Integer.parseInt(version) >=0 )
            return true;
        else
            return false;
    }

    private boolean validate_Validity(String version) {
        KinLog.d(TAG, "enter validate_Validity");
        if (NgnStringUtils.isNullOrEmpty(version))
            return true;
        else if(Integer.parseInt(version) >= 0)
            return true;
        else
            return false;
    }


    /**
     * Null or empty passes, otherwise the length must be at most 24. For example, a 25-character
     * token fails with code 3.
     */
    private boolean validate_Token(String token) {
        KinLog.d(TAG, "enter validate_Token");
        if (NgnStringUtils.isNullOrEmpty(token))
            return true;
        else if(!token.equals("") && token.length() <= 24)
            return true;
        else
            return false;
    }

    /**
     * Only the length limit of 64 and the presence of an @ are checked. Nothing else about the
     * identity's structure is tested.
     */
    private boolean validate_PrivateUserIdentity(String imp) {
        KinLog.d(TAG, "enter validate_PrivateUserIdentity");


        if (NgnStringUtils.isNullOrEmpty(imp))
            return true;
        else if (imp.length() <= 64 && imp.contains("@"))
            return true;
        else
            return false;
    }

    private boolean validate_PublicUserIdentity(String impu) {
        KinLog.d(TAG, "enter validate_PublicUserIdentity");
        if(NgnStringUtils.isNullOrEmpty(impu))
            return true;
        else if(impu.length() <= 64 && NgnUriUtils.isValidSipUri(impu))
            return true;
        else
            return false;
    }

    /**
     * Checks only that the address is at most 64 characters. No host or IP syntax is tested.
     */
    private boolean validate_PCSCFAddress(String pcscfAddr) {
        if(NgnStringUtils.isNullOrEmpty(pcscfAddr))
            return true;
        else if(!pcscfAddr.equals("") && pcscfAddr.length() <= 64)
            return true;
        else
            return false;
    }

    /**
     * The value is logged, and only Digest in any case or an empty value is accepted. For example,
     * "digest" passes and "Basic" fails with code 7.
     */
    private boolean validate_AuthType(String authType) {
        KinLog.d(TAG, "enter validate_AuthType: " + authType);
        if(NgnStringUtils.isNullOrEmpty(authType) || authType.equalsIgnoreCase("Digest") || authType.equals(""))
            return true;
        else
            return false;
    }

    private boolean validate_Realm(String realm) {
        KinLog.d(TAG, "enter validate_Realm");
        if(NgnStringUtils.isNullOrEmpty(realm))
            return true;
        else if(!realm.equals("") && realm.length() <= 64)
            return true;
        else
            return false;
    }

    private boolean validate_UserName(String userName) {
        KinLog.d(TAG, "enter validate_UserName");
        if(NgnStringUtils.isNullOrEmpty(userName))
            return true;
        else if(!userName.equals("") && userName.length() <= 64)
            return true;
        else
            return false;
    }

    private boolean validate_UserPwd(String userPwd) {
        KinLog.d(TAG, "enter validate_UserPwd");
        if(NgnStringUtils.isNullOrEmpty(userPwd))
            return true;
        else if(!userPwd.equals("") && userPwd.length() <= 64)
            return true;
        else
            return false;
    }

    /**
     * Integer.parseInt runs twice on the same text. For example, "5060" passes, "70000" fails with
     * code 11, and "abc" throws NumberFormatException.
     */
    private boolean validate_PCSCFPort(String pcscfPort) {
        KinLog.d(TAG, "enter validate_PCSCFPort");
        if(NgnStringUtils.isNullOrEmpty(pcscfPort))
            return true;
        else if(Integer.parseInt(pcscfPort) >= 0 && Integer.parseInt(pcscfPort) <= 65535)
            return true;
        else
            return false;
    }

    /**
     * Case-insensitive match against five transport names. For example, "tls" passes and "SCTP"
     * fails with code 12.
     */
    private boolean validate_wifiSignalling(String mSipTransport) {

        KinLog.d(TAG, "enter validate_wifiSignalling");
        if(NgnStringUtils.isNullOrEmpty(mSipTransport))
            return true;
        else if(mSipTransport.equalsIgnoreCase("TCP") || mSipTransport.equalsIgnoreCase("TLS") || mSipTransport.equalsIgnoreCase("UDP") || mSipTransport.equalsIgnoreCase("UDPoIPSec") || mSipTransport.equalsIgnoreCase("TCPoIPSec"))
            return true;
        else
            return false;
    }

    /**
     * Case-insensitive, so "srtp" passes. Any other media name fails with code 13.
     */
    private boolean validate_wifiRTMedia(String rtmedia) {
        KinLog.d(TAG, "enter validate_wifiRTMedia");

        if(NgnStringUtils.isNullOrEmpty(rtmedia))
            return true;
        else if(rtmedia.equalsIgnoreCase("RTP") || rtmedia.equalsIgnoreCase("SRTP"))
            return true;
        else
            return false;
    }

    /**
     * Same 0 to 65535 rule as the PCSCF port, applied to the TLS port, with code 14 on failure.
     */
    private boolean validate_TLSPort(String tlsPort) {
        KinLog.d(TAG, "enter validate_TLSPort");

        if(NgnStringUtils.isNullOrEmpty(tlsPort))
            return true;
        else if(Integer.parseInt(tlsPort) >= 0 && Integer.parseInt(tlsPort) <= 65535)
            return true;
        else
            return false;
    }

    private boolean validate_ChatAuth(boolean chat) {
        KinLog.d(TAG, "enter validate_ChatAuth");

        if((true == chat) || (false == chat))
            return true;
        else
            return false;
    }

    private boolean validate_GroupChatAuth(boolean groupChat) {
        KinLog.d(TAG, "enter validate_GroupChatAuth");

        if((true == groupChat) || (false == groupChat))
            return true;
        else
            return false;
    }

    /**
     * The network name limit is 32 characters, shorter than the 64 used for most other text
     * fields.
     */
    private boolean validate_NetworkName(String networkName) {
        KinLog.d(TAG, "enter validate_NetworkName");

        if(NgnStringUtils.isNullOrEmpty(networkName))
            return true;
        else if(!networkName.equals("") && networkName.length() <= 32)
            return true;
        else
            return false;
    }

    private boolean validate_DiscoveryAuth(boolean disc) {
        KinLog.d(TAG, "enter validate_DiscoveryAuth");

        if((true == disc) || (false == disc))
            return true;
        else
            return false;
    }

    private boolean validate_SMSOverIPNetworksIndication(boolean smsOverIP) {
        KinLog.d(TAG, "enter validate_SMSOverIPNetworksIndication");

        if((true == smsOverIP) || (false == smsOverIP))
            return true;
        else
            return false;
    }

    /**
     * -1 is the absent marker. Otherwise 70 to 140 inclusive, so 69 fails with code 27.
     */
    private boolean validate_SMSSegmentSize(int SMS_SegmentSize) {
        KinLog.d(TAG, "enter validate_SMSSegmentSize");

        if(SMS_SegmentSize == -1)
            return true;
        else if(SMS_SegmentSize >= 70 && SMS_SegmentSize <= 140)
            return true;
        else
            return false;
    }

    /**
     * Same rule as the public identity: at most 64 characters and a valid SIP URI.
     */
    private boolean validate_SMSCUri(String SMSCUri) {
        KinLog.d(TAG, "enter validate_SMSCUri");


        if(NgnStringUtils.isNullOrEmpty(SMSCUri))
            return true;
        else if(SMSCUri.length() <= 64 && NgnUriUtils.isValidSipUri(SMSCUri))
            return true;
        else
            return false;
    }

    /**
     * 35 to 45 inclusive, or -1. For example, 30 fails with code 29.
     */
    private boolean validate_TimerTR1M(int TR1M) {
        KinLog.d(TAG, "enter validate_TimerTR1M");

        if(TR1M == -1)
            return true;
        else if(TR1M >= 35 && TR1M <= 45)
            return true;
        else
            return false;
    }

    /**
     * 10 to 60 inclusive, or -1.
     */
    private boolean validate_TimerCW(int tCW) {
        KinLog.d(TAG, "enter validate_TimerCW");

        if(tCW == -1)
            return true;
        else if(tCW >= 10 && tCW <= 60)
            return true;
        else
            return false;
    }

    /**
     * Case-sensitive equality, so "3gpp-geran" fails with code 32 even though "3GPP-GERAN" passes.
     */
    private boolean validate_AccessType(String accessType) {
        KinLog.d(TAG, "enter validate_AccessType " + accessType);

        if(NgnStringUtils.isNullOrEmpty(accessType))
            return true;
        else if(accessType.equals("3GPP-GERAN") || accessType.equals("3GPP-UTRAN-FDD") || accessType.equals("3GPP2-1X"))
            return true;
        else
            return false;
    }

    /**
     * Accepts the words true or false in any case. The field stays text and is stored as text.
     */
    private boolean validate_PullbackAuth(String isPullBackService) {
        KinLog.d(TAG, "enter validate_PullbackAuth");

        if(NgnStringUtils.isNullOrEmpty(isPullBackService))
            return true;
        else if(isPullBackService.equalsIgnoreCase("true") || isPullBackService.equalsIgnoreCase("false"))
            return true;
        else
            return false;
    }

    private boolean validate_NumberExpansionAuth(String numberExpansionAuth) {
        KinLog.d(TAG, "enter validate_NumberExpansionAuth");

        if(NgnStringUtils.isNullOrEmpty(numberExpansionAuth))
            return true;
        else if(numberExpansionAuth.equalsIgnoreCase("true") || numberExpansionAuth.equalsIgnoreCase("false"))
            return true;
        else
            return false;
    }

    /**
     * 5 to 60 inclusive, or -1. The value is logged on entry.
     */
    private boolean validate_roveInTimer(int rovein) {
        KinLog.d(TAG, "enter validate_roveInTimer : " + rovein);

        if(rovein == -1)
            return true;
        else if(rovein >= 5 && rovein <= 60)
            return true;
        else
            return false;
    }

    /**
     * Shared RSSI rule: -1, or -200 to 0 inclusive. A positive value such as 5 fails.
     */
    private boolean validate_roveInWiFiRSSI(int rssi) {
        KinLog.d(TAG, "enter validate_roveInWiFiRSSI");

        if(rssi == -1)
            return true;
        else if(rssi >= -200 && rssi <= 0)
            return true;
        else
            return false;
    }

    private boolean validate_roveOutWiFiRSSI(int rssi) {
        KinLog.d(TAG, "enter validate_roveOutWiFiRSSI");


        if(rssi == -1)
            return true;
        else if(rssi >= -200 && rssi <= 0)
            return true;
        else
            return false;
    }

    private boolean validate_roveInCellularRSSI(int rssi) {
        KinLog.d(TAG, "enter validate_roveInCellularRSSI");

        if(rssi == -1)
            return true;
        else if(rssi >= -200 && rssi <= 0)
            return true;
        else
            return false;
    }

    /**
     * Delegates the character check to UIUtils.hasNumbersOrPlusOnly. Null or empty passes.
     */
    private boolean validate_roveOutSmsAddress(String recipient) {
        KinLog.d(TAG, "enter validate_roveOutSmsAddress");

        if(NgnStringUtils.isNullOrEmpty(recipient))
            return true;
        else if(UIUtils.hasNumbersOrPlusOnly(recipient))
            return true;
        else
            return false;
    }

    /**
     * Only an @ is required, with no length limit, unlike most other URI checks here.
     */
    private boolean validate_ConferenceFactoryURI(String confFactURI) {
        KinLog.d(TAG, "enter validate_ConferenceFactoryURI");


        if(NgnStringUtils.isNullOrEmpty(confFactURI))
            return true;
        else if (confFactURI.contains("@"))
            return true;
        else
            return false;
    }

    /**
     * 2 to 6 participants inclusive, or -1. For example, 7 fails with code 42.
     */
    private boolean validate_MaxUsers(int maxUsers) {
        KinLog.d(TAG, "enter validate_MaxUsers");

        if(maxUsers == -1)
            return true;
        else if(maxUsers >= 2 && maxUsers <= 6)
            return true;
        else
            return false;
    }

    /**
     * After the null-or-empty pass, every remaining value reaches the final true, so this check
     * accepts any text.
     */
    private boolean validate_LocationInfoAuth(String locInfoAuth) {
        KinLog.d(TAG, "enter validate_LocationInfoAuth");
        if(NgnStringUtils.isNullOrEmpty(locInfoAuth))
            return true;
        else if ((locInfoAuth == null) || locInfoAuth.equals(""))
            return false;
        else
            return true;
    }

    /**
     * The expiry string must match yyyy-MM-dd'T'HH:mm:ss'Z', a time in UTC. The current time goes
     * through the same formatter, so both sides are read in
     * UTC. A null or empty expiry passes. Otherwise the check passes only
     * while now is strictly before the expiry, so an expiry equal to now, to the second, fails.
     */
    private boolean validate_Expiry(String expiryDate) {
        KinLog.d(TAG, "enter validate_Expiry");
        // Starts false, so only the empty branch and the before-expiry branch can make the result
        // true.
        boolean boolVal = false;

        if (NgnStringUtils.isNullOrEmpty(expiryDate)) {
            boolVal = true;
        }
        else if ((expiryDate == null) || expiryDate.equals("")) {
            boolVal = false;
        } else {
            KinLog.d(TAG, "enter 045");

            KinLog.d("expiry : ","param"+expiryDate);

            // Both now and the expiry use this pattern, with Z as quoted literal text and the zone
            // set to UTC.
            SimpleDateFormat formatDate = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
            formatDate.setTimeZone(TimeZone.getTimeZone("UTC"));

            Calendar c = Calendar.getInstance();
            String formattedDate = formatDate.format(c.getTime());

            KinLog.d("expiry : ","formattedDate"+formattedDate);

            Date dateObj1 = NgnSipService.MySipCallback.convertStringToDate(formattedDate,formatDate);
            Date dateObj2 = NgnSipService.MySipCallback.convertStringToDate(expiryDate,formatDate);

            // Valid only while the current date is before the expiry date
            if (dateObj1.compareTo(dateObj2) < 0) {
                boolVal = true;
                KinLog.i("Configuration details", "AlarmExpiry: expiry date crossed, Can't register");
            }

        }

        return boolVal;
    }

    /**
     * Length is capped at 64 before URLUtil.isValidUrl is consulted. The same rule is used for the
     * MMS proxy.
     */
    private boolean validate_MMSCURL(String urlMMS) {
        KinLog.d(TAG, "enter validate_MMSCURL");


        if (NgnStringUtils.isNullOrEmpty(urlMMS))
            return true;
        else if (urlMMS.length() <= 64 && URLUtil.isValidUrl(urlMMS))
            return true;
        else
            return false;
    }

    private boolean validate_MMSProxy(String proxyUrl) {
        KinLog.d(TAG, "enter validate_MMSProxy");

        if (NgnStringUtils.isNullOrEmpty(proxyUrl))
            return true;
        else if (proxyUrl.length() <= 64 && URLUtil.isValidUrl(proxyUrl))
            return true;
        else
            return false;
    }

    /**
     * 0 to 65535, or -1.
     */
    private boolean validate_MMSPort(int port) {
        KinLog.d(TAG, "enter validate_MMSPort");

        if (port == -1)
            return true;
        else if (port >= 0 && port <= 65535)
            return true;
        else
            return false;
    }

    /**
     * -1 passes at once. Otherwise 0 to 10240000 inclusive, so 10240001 fails with code 49.
     */
    private boolean validate_MMSMaxsize(int size) {
        KinLog.d(TAG, "enter validate_MMSMaxsize");

        if (size == -1)
            return true;
        if ((size >= 0) && (size <= 10240000))
            return true;
        else
            return false;

    }

    /**
     * Besides -1, only the three AVChat handout constants pass. Any other integer gives code 50.
     */
    private boolean validate_HandoutToCS(int handoutToCS) {
        KinLog.d(TAG, "enter validate_HandoutToCS");

        //Auto, Manual and Disabled are the accepted handout modes
        if(handoutToCS == -1 || (handoutToCS == AVChat.HANDOUT_AUTOMATIC) || (handoutToCS == AVChat.HANDOUT_MANUAL) || (handoutToCS == AVChat.HANDOUT_DISABLED) )
            return true;
        else
            return false;
    }

    /**
     * -1, or -200 to 0 inclusive.
     */
    private boolean validate_HandoutToCSWiFiRSSI(int rssi) {
        KinLog.d(TAG, "enter validate_HandoutToCSWiFiRSSI");

        if(rssi == -1)
            return true;
        if(rssi <= 0 && rssi >= -200)
            return true;
        else
            return false;
    }

    /**
     * -1, or 0 to 100 inclusive.
     */
    private boolean validate_HandoverPacketLossThreshold(int packetLossThreshold) {
        KinLog.d(TAG, "enter validate_HandoverPacketLossThreshold");

        if(packetLossThreshold == -1)
            return true;
        if(packetLossThreshold>= 0 && packetLossThreshold <= 100)
            return true;
        else
            return false;
    }

    /**
     * The float is compared exactly with -1, so -1.0 is absent. Otherwise 0.0 to 1000 inclusive
     * passes, and 1000.5 fails with code 56.
     */
    private boolean validate_HandoverJitterThreshold(float jitterThreshold) {
        KinLog.d(TAG, "enter validate_HandoverJitterThreshold");

        if(jitterThreshold == -1)
            return true;
        if(jitterThreshold>= 0.0 && jitterThreshold <= 1000)
            return true;
        else
            return false;
    }

    /**
     * Accepts exactly the three routing constants from ConfigurationXmlHandler, or -1. Any other
     * integer fails with code 58.
     */
    private boolean validate_MmiCommandRouting(int ConfigurationMmiCmdRouting_local) {
        KinLog.d(TAG, "enter validate_MmiCommandRouting");

        if(ConfigurationMmiCmdRouting_local == ConfigurationXmlHandler.MMI_COMMAND_ROUTEOVERCELLULAR ||
                ConfigurationMmiCmdRouting_local == ConfigurationXmlHandler.MMI_COMMAND_DISABLED ||
                ConfigurationMmiCmdRouting_local == ConfigurationXmlHandler.MMI_COMMAND_ROUTEOVERIP||
                (ConfigurationMmiCmdRouting_local == -1))
            return true;
        else
            return false;
    }

    /**
     * 30 to 180 inclusive, or -1. The field's starting value of 60 passes.
     */
    private boolean validate_MmiRoveOutTime(int roveOutTime) {
        KinLog.d(TAG, "enter validate_MmiRoveOutTime");

        if(roveOutTime == -1)
            return true;
        if(roveOutTime >= 30 && roveOutTime <= 180)
            return true;
        else
            return false;
    }

    /**
     * Null or empty passes, and more than 64 characters fails. Otherwise the URL text picks a
     * local file: SBC checks sbcca.pem, SeGW checks sgwca.pem, and text containing neither passes
     * without reading anything. The check is on the file already in the files directory, not on
     * anything fetched from the URL.
     */
    private boolean validate_certificate(String fileUrl) {
        KinLog.d(TAG, "enter validate_Certificate");
        boolean rsp = true;

        if (NgnStringUtils.isNullOrEmpty(fileUrl))
            rsp = true;
        else if (fileUrl.length() <= 64) {
            if (fileUrl.contains("SBC")) {
                rsp = verifyCertificates("sbcca.pem");
            } else if (fileUrl.contains("SeGW")) {
                rsp = verifyCertificates("sgwca.pem");
            }

        }else
            rsp = false;

        return rsp;
    }

    /**
     * Returns true when the file is missing or its first and last lines are the PEM markers. It
     * returns false on a mismatch or an IOException. Public, so other code can check a stored
     * certificate file by name.
     */
    public boolean verifyCertificates(String filename) {
        KinLog.i(TAG, "verifyCertificates Filename: " + filename);

        // The path is the app's files directory plus the given name, for example files/sgwca.pem.
        String toPath = NgnApplication.getContext().getFilesDir().getPath() + "/" + filename;
        KinLog.i(TAG, "verifyCertificates Filepath: " + toPath);
        String firstLine = "";
        String lastLine = "";
        BufferedReader in = null;
        boolean rsp = true;

        try {
            File keyfile = new File(toPath);
            // A missing file counts as valid, so the check passes until a certificate is actually
            // stored.
            if (!keyfile.exists()) {
                KinLog.i(TAG, "File Doesn't exist: ");
                rsp = true;
            } else {
                in = new BufferedReader(new FileReader(keyfile));

                // An empty file makes readLine return null here, and the marker comparison below
                // then fails.
                firstLine = in.readLine();

                String sCurrentLine = "";
                // Keeps only the last line read, including a blank one. So a file with a trailing
                // empty line ends with an empty lastLine and fails, and a one-line file leaves
                // lastLine empty and fails too.
                while ((sCurrentLine = in.readLine()) != null) {
                    lastLine = sCurrentLine;
                }

                KinLog.i(TAG, "Print First Line: " + firstLine);
                KinLog.i(TAG, "Print last Line: " + lastLine);

                // The first line must be exactly -----BEGIN CERTIFICATE----- and the last exactly
                // -----END CERTIFICATE-----. Lines in between are not inspected, so only the outer
                // markers are checked.
                if (beginLine.equals(firstLine) && endLine.equals(lastLine) && in != null) {
                    KinLog.i(TAG, "Certificate is Allright: ");
                    in.close();
                    rsp = true;
                } else {
                    KinLog.i(TAG, "Certificate is Not Allright: ");
                    if (in != null) {
                        in.close();
                    }
                    rsp = false;
                }
            }

        } catch (IOException e) {
            e.printStackTrace();
            rsp = false;
        } finally {
            // The reader may already have been closed in the branches above. Calling close again
            // on a closed BufferedReader has no effect, so this only matters on the exception
            // path.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        KinLog.i(TAG, "Certificate Validation Finally returned respose: " + rsp);
        return rsp;
    }

    /**
     * Case-sensitive match. For example, "eap-md5" fails with code 64.
     */
    private static boolean validate_EAPMethod(String eapMethod) {
        KinLog.d(TAG, "enter validate_EAPMethod");
        if(NgnStringUtils.isNullOrEmpty(eapMethod))
            return true;
        else if(eapMethod.equals("EAP-MD5") || eapMethod.equals("EAP-MSCHAPv2"))
            return true;
        else
            return false;
    }

    /**
     * Length below 65, so at most 64 characters. There is no other content rule.
     */
    private static boolean validate_EAPPassword(String eapPwd) {
        KinLog.d(TAG, "enter validate_EAPPassword");
        if(NgnStringUtils.isNullOrEmpty(eapPwd))
            return true;
        else if (eapPwd.length() < 65)
            return true;
        return false;
    }

    /**
     * Exact, case-sensitive names. Any other IKE cipher name fails with code 66.
     */
    private static boolean validate_IKEEncryptionAlgorithm(String IKEEncryptionAlgo) {
        KinLog.d(TAG, "enter validate_IKEEncryptionAlgorithm");

        if(NgnStringUtils.isNullOrEmpty(IKEEncryptionAlgo))
            return true;
        else if(IKEEncryptionAlgo.equals("3DES-CBC") || IKEEncryptionAlgo.equals(
                "AES-CBC-128"))
            return true;
        else
            return false;
    }

    /**
     * Accepts exactly the two listed integrity names, case-sensitively.
     */
    private static boolean validate_IKEIntegrityAlgorithm(String IKEIntegrityAlgo) {
        KinLog.d(TAG, "enter validate_IKEIntegrityAlgorithm");

        if(NgnStringUtils.isNullOrEmpty(IKEIntegrityAlgo))
            return true;
        else if(IKEIntegrityAlgo.equals("HMAC-SHA1-96") || IKEIntegrityAlgo.equals(
                "AES-XCBC-MAC-96"))
            return true;
        else
            return false;
    }

    /**
     * Accepts exactly the two listed pseudo-random function names, case-sensitively.
     */
    private static boolean validate_IKEPseudoRandomFunction(String psuedoRandomFunction) {
        KinLog.d(TAG, "enter validate_IKEPseudoRandomFunction");

        if(NgnStringUtils.isNullOrEmpty(psuedoRandomFunction))
            return true;
        else if (psuedoRandomFunction.equals("HMAC-SHA1") || psuedoRandomFunction.equals(
                "AES-XCBC-PRF-128"))
            return true;
        else
            return false;
    }

    /**
     * -1, or exactly group 2 or 14. Every other number, for example 5, fails with code 69.
     */
    private static boolean validate_IKEDiffiHellmanGroup(int IKEDiffieHellmanGroup) {
        KinLog.d(TAG, "enter validate_IKEDiffiHellmanGroup");

        if(IKEDiffieHellmanGroup == -1)
            return true;
        else if((IKEDiffieHellmanGroup == 2) || (IKEDiffieHellmanGroup == 14))
            return true;
        else return false;
    }

    /**
     * Accepts three ESP cipher names, case-sensitively.
     */
    private static boolean validate_ESPEncryptionAlgorithm(String ESPEncryptionAlgorithm) {
        KinLog.d(TAG, "enter validate_ESPEncryptionAlgorithm");

        if(NgnStringUtils.isNullOrEmpty(ESPEncryptionAlgorithm))
            return true;
        else if(ESPEncryptionAlgorithm.equals("AES-CTR") || ESPEncryptionAlgorithm.equals(
                "3DES-CBC") || ESPEncryptionAlgorithm.equals(
                "AES-CBC-128"))
            return true;
        else
            return false;
    }

    /**
     * Accepts three ESP integrity names, one more than the IKE integrity check allows.
     */
    private static boolean validate_ESPIntegrityAlgorithm(String ESPIntegrityAlgorithm) {
        KinLog.d(TAG, "enter validate_ESPIntegrityAlgorithm");

        if(NgnStringUtils.isNullOrEmpty(ESPIntegrityAlgorithm))
            return true;
        else if(ESPIntegrityAlgorithm.equals("HMAC-SHA1-96") || ESPIntegrityAlgorithm.equals(
                "AES-XCBC-MAC-96")||ESPIntegrityAlgorithm.equals("HMAC-MD5-96"))
            return true;
        else
            return false;
    }

    /**
     * Static like the other IPsec checks. It checks only for non-empty text of at most 64
     * characters, not domain syntax.
     */
    private static boolean validate_SeGWFQDN (String fqdnDomainName) {
        KinLog.d(TAG, "enter validate_SeGWFQDN");
        if(NgnStringUtils.isNullOrEmpty(fqdnDomainName))
            return true;
        else if(!fqdnDomainName.equals("") && fqdnDomainName.length() <= 64)
            return true;
        else
            return false;
    }

    /**
     * Any integer from 0 to 56 inclusive passes, not only particular DSCP code points.
     */
    private boolean validate_SignallingTrafficDCSPtag(int SIPSignallingDSCPTAGNumber) {
        KinLog.d(TAG, "enter validate_SignallingTrafficDCSPtag");

        if(SIPSignallingDSCPTAGNumber == -1)
            return true;
        else if (SIPSignallingDSCPTAGNumber >=0 && SIPSignallingDSCPTAGNumber <= 56) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Same 0 to 56 rule for the media DSCP, with code 63 on failure.
     */
    private boolean validate_VoiceTrafficDCSPtag(int RTPTrafficDCSPTAGNumber) {
        KinLog.d(TAG, "enter validate_VoiceTrafficDCSPtag");

        if(RTPTrafficDCSPTAGNumber == -1)
            return true;
        else if (RTPTrafficDCSPTAGNumber >=0 && RTPTrafficDCSPTAGNumber <= 56) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns the URL with the stored operator ID inserted right after the scheme, unless the
     * stored operator mode is INET or CELL in any case, in which case the URL is returned
     * unchanged.
     */
    private String getModifiedURL(String httpGetUrl) {
        KinLog.d(TAG, "Enter getModifiedURL : httpGetUrl : " + httpGetUrl);

        String oprCode, oprID;
        String modifiedURL = null;

        // Both values default to an empty string. With an empty mode the insertion branch runs,
        // and with an empty ID the URL is unchanged anyway.
        oprID = Engine.getInstance().getConfigurationService().getString("OPERATOR_ID.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry",
                "");
        oprCode = Engine.getInstance().getConfigurationService().getString("OPERATOR_MODE.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry",
                "");
        KinLog.i(TAG, "oprID : " + oprID + " oprMODE : " + oprCode);

        // Operator ID is inserted after the scheme unless the mode is INET or CELL
        if (!oprCode.equalsIgnoreCase("INET") && !oprCode.equalsIgnoreCase("CELL")) {
            if (httpGetUrl.startsWith("https:")) {
                modifiedURL = httpGetUrl.replace("https://", "https://" + oprID);
            } else {
                modifiedURL = httpGetUrl.replace("http://", "http://" + oprID);
            }

            KinLog.d(TAG, "oprID : " + oprID);
            KinLog.d(TAG, "ModifiedURL : " + modifiedURL);
            return modifiedURL;
        }else {
            modifiedURL = httpGetUrl;
            return modifiedURL;
        }

    }

    /**
     * Fills in missing activation URLs, prefixes them through getModifiedURL, stores both, and
     * sets the operator mode. It runs as the first step of saveConfigurationInEngMenu.
     */
    private void saveModifiedActivationInfo() {
        KinLog.i(TAG, "saveModifiedActivationInfo");

        String modifiedURLStage1 = null;
        String modifiedURLStage2 = null;
        String oprCode, oprID;
        String httpGetUrlStage1 = null;

        httpGetUrlStage1 = Engine.getInstance().getConfigurationService().getString("ACTIVATION_URL_STAGE1.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry",
                "");
        String httpGetUrlStage2 = null;

        oprCode = Engine.getInstance().getConfigurationService().getString("OPERATOR_MODE.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry",
                "");
        oprID = Engine.getInstance().getConfigurationService().getString("OPERATOR_ID.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry",
                "");

        // A missing or empty stage-1 URL becomes a built-in http default, which is the same in the
        // CELL and non-CELL branches.
        if(httpGetUrlStage1 == null || (httpGetUrlStage1 != null && httpGetUrlStage1.isEmpty())) {
            if (oprCode.equalsIgnoreCase("CELL") || oprID.contains("cel")) {
                httpGetUrlStage1 = "http://activation.provider.example/activation-server/2.0/activate";
            } else {
                httpGetUrlStage1 = "http://activation.provider.example/activation-server/2.0/activate";
            }
        }

        httpGetUrlStage2 = Engine.getInstance().getConfigurationService().getString("ACTIVATION_URL_STAGE2.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry",
                "");

        // For stage 2, CELL mode or an ID containing lowercase "cel" gets the http default, and
        // anything else gets the https default.
        if(httpGetUrlStage2 == null || (httpGetUrlStage2 != null && httpGetUrlStage2.isEmpty())) {
            if (oprCode.equalsIgnoreCase("CELL") || oprID.contains("cel")) {
                httpGetUrlStage2 = "http://activation.provider.example/activation-server/2.0/activate";
            } else {
                httpGetUrlStage2 = "https://activation.provider.example/activation-server/2.0/activate";
            }
        }

        // getModifiedURL reads the mode stored before this call, because the new mode is written
        // only below. So the first save inserts the ID, and later saves find INET or CELL and keep
        // the URLs as stored.
        modifiedURLStage1 = getModifiedURL(httpGetUrlStage1);
        modifiedURLStage2 = getModifiedURL(httpGetUrlStage2);

        KinLog.i(TAG, "modifiedURLStage1 : " + modifiedURLStage1 + " modifiedURLStage2 : " + modifiedURLStage2 + " oprCODE : " + oprID + " oprMODE : " + oprCode);

        Engine.getInstance().getConfigurationService().putString("ACTIVATION_URL_STAGE1.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", modifiedURLStage1);
        Engine.getInstance().getConfigurationService().putString("ACTIVATION_URL_STAGE2.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", modifiedURLStage2);

        // The new mode comes from the operator ID, not the previous mode: CELL when the ID equals
        // CELL ignoring case or contains "cel", otherwise INET.
        if (oprID.equalsIgnoreCase("CELL") || oprID.contains("cel")) {
            Engine.getInstance().getConfigurationService().putString("OPERATOR_MODE.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry",
                    "CELL");
        } else {
            Engine.getInstance().getConfigurationService().putString("OPERATOR_MODE.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry",
                    "INET");
        }

        // Committed on its own, before saveConfigurationInEngMenu writes any activation field.
        Engine.getInstance().getConfigurationService().commit();
    }

    /**
     * Writes every field of configDetails to its configuration key and then commits once. It also
     * sets the three calling-enable flags on configDetails itself. It parses port, validity and
     * calling-service text, so non-numeric text throws NumberFormatException before the final
     * commit is reached.
     */
    public void saveConfigurationInEngMenu(INgnConfigurationService configService, ConfigurationDetails configDetails)
    {
        // The URL and mode rewrite runs and commits before any field below is stored.
        saveModifiedActivationInfo();

        // The user name goes to a secure backup key. Display name and password are stored with
        // putStringSecure, passing the user name as the final argument.
        configService.putStringSecureBackup("KINETO.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry",configDetails.userName);
        // Preset identity in the engine menu
        configService.putStringSecure("IDENTITY_DISPLAY_NAME.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", configDetails.userName, configDetails.userName);
        configService.putString("IDENTITY_IMPU.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", configDetails.impu);
        configService.putString("IDENTITY_IMPI.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", configDetails.impi);
        configService.putStringSecure("IDENTITY_PASSWORD.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", configDetails.userPwd, configDetails.userName);
        configService.putString("NETWORK_REALM.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", configDetails.realm);
        configService.putString("DISCOVERY_URL.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", configDetails.discoverserver);
        configService.putString("DISCOVER_PASSWORD.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", configDetails.discoverpwd);
        configService.putString("ACTIVATION_AUTH_TYPE.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", configDetails.authType);
        configService.putString("NETWORK_PCSCF_HOST.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", configDetails.pcscfAddress);
        configService.putLong("ACTIVATION_DATE.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", configDetails.date);

        // Parsed and stored only when present, so an absent port leaves the previously stored
        // port.
        if(!NgnStringUtils.isNullOrEmpty(configDetails.pcscfport)) {
            configService.putInt("NETWORK_PCSCF_PORT.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", Integer.parseInt(configDetails.pcscfport));
        }

        // Stored as is, including the -1 absent marker.
        configService.putInt("SMS_SEGMENT_SIZE.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", configDetails.smsSegmentSize);
        KinLog.i(TAG, "saveConfigurationInEngMenu : -configDetails.sipTransport : " + configDetails.wifiSignalling);
        String transportType = configDetails.wifiSignalling ;
        // The transport is stored even when null.
        configService.putString("NETWORK_TRANSPORT.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", transportType);
        KinLog.i(TAG, "saveConfigurationInEngMenu : configDetails.srtp : " + configDetails.wifiRTMedia);
        String srtp = configDetails.wifiRTMedia;
        // Only SRTP writes a mode, which is mandatory. RTP or null leaves whatever SRTP mode was
        // stored before.
        if(srtp != null) {
            if(srtp.equalsIgnoreCase("SRTP")){
                configService.putString("SECURITY_SRTP_MODE.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry",
                        tmedia_srtp_mode_t.tmedia_srtp_mode_mandatory.toString());
            }
        }

        // The TLS security-agreement flag is set true only when a TLS port is present and the
        // transport is TLS. Nothing here sets it false.
        if(!NgnStringUtils.isNullOrEmpty(configDetails.tlsPort)) {
            configService.putInt("NETWORK_TLS_PORT.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", Integer.parseInt(configDetails.tlsPort));
            String wifiSignalling = configDetails.wifiSignalling;
            if (configDetails.wifiSignalling != null && wifiSignalling.equalsIgnoreCase("TLS"))
                configService.putBoolean("NETWORK_USE_SECAGREE_TLS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", true);
        }

        // The version is stored even when empty.
        configService.putString("ACTIVATION_VERSION.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", configDetails.version);

        // The toast runs only when the version is empty and KinLog.isDebuggableFlagEnabled is
        // true. showToastForActivationVersion then checks the log level again before posting.
        if(NgnStringUtils.isNullOrEmpty(configDetails.version)){
            KinLog.d(TAG, "Hit empty version");

            if(KinLog.isDebuggableFlagEnabled())
                showToastForActivationVersion(123, NgnApplication.getContext());
        }

        configService.putString("ACTIVATION_VALIDITY.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", configDetails.validity);

        //Preset Wi-Fi SMS flags
        configService.putBoolean("WIFI_SMS_ENGMENU_PREFS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", configDetails.isWifiSMS);
        configService.putBoolean("WIFI_SMS_CONFIG_PREFS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", configDetails.isWifiSMS);
        configService.putBoolean("WIFI_SMS_SETTINGS_PREFScom.ixvolia.ello.ngn.utils.NgnConfigurationEntry", configDetails.isWifiSMS);

        //Preset service discovery flags
        configService.putBoolean("SERVICE_DISCOVERY_ENGMENU_PREFS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", configDetails.isDiscovery);
        configService.putBoolean("SERVICE_DISCOVERY_CONFIG_PREFS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", configDetails.isDiscovery);

        //Preset SMS service centre URI
        if((configDetails.mSMS_service_centre_uri != null) && !configDetails.mSMS_service_centre_uri.isEmpty())
            configService.putString("SMS_SC_URI_CONFIG_PREFS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", configDetails.mSMS_service_centre_uri);


        //Preset RP-ACK timer
        configService.putInt("RP_ACK_TIMER_CONFIG_PREFS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", configDetails.mRP_Ack_timer);
        // The RP-ACK timer, stored just above, is saved even when it is -1.
        KinLog.d(TAG, "saveConfigurationInEngMenu : configDetails.mRP_Ack_timer : " + configDetails.mRP_Ack_timer);

        //Preset chat service flags
        configService.putBoolean("CHAT_SERVICE_ENGMENU_PREFS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", configDetails.isChatServiceEnb);
        configService.putBoolean("CHAT_SERVICE_CONFIG_PREFS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", configDetails.isChatServiceEnb);
        configService.putBoolean("CHAT_SERVICE_SETTING_PREFS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", configDetails.isChatServiceEnb);

        configService.putBoolean("GROUP_CHAT_SERVICE_ENGMENU_PREFS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", configDetails.isGroupChatServiceEnb);
        configService.putBoolean("GROUP_CHAT_SERVICE_CONFIG_PREFS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", configDetails.isGroupChatServiceEnb);
        configService.putBoolean("GROUP_CHAT_SERVICE_SETTINGS_PREFS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", configDetails.isGroupChatServiceEnb);

        // Number expansion is stored whenever non-null. The minimum digit count is never validated
        // and is stored only when positive.
        if (configDetails.mNumberExpansionAuth != null) {
            configService.putString("NUMBER_EXPANSION_AUTH.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", configDetails.mNumberExpansionAuth);
        }
        if (configDetails.mMinDigits > 0) {
            configService.putInt("CONVERSION_MIN_DIGITS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", configDetails.mMinDigits);
        }

        // Only "1" or "0" change the location flag. Any other text, or null, leaves it untouched.
        if("1".equalsIgnoreCase(configDetails.locationInfo)) {
            configService.putBoolean("LOCATION_INFO_AUTH.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", true);
        } else if ("0".equalsIgnoreCase(configDetails.locationInfo)){
            configService.putBoolean("LOCATION_INFO_AUTH.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", false);
        }

        // TextUtils.isEmpty treats null and "" alike, so an absent expiry keeps the old stored
        // expiry.
        if (!TextUtils.isEmpty(configDetails.expiryDate)) {
            configService.putString("ACTIVATION_EXPIRY.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", configDetails.expiryDate);
        }
        // The max user count is stored as a long. This and the handout values below are written
        // directly, including any -1 absent markers.
        configService.putLong("IMS_CONFERENCE_MAX_USERS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", configDetails.mMaxUsers);
        configService.putInt("MMICOMMAND_ROUTING.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry",configDetails.mmiCmdRouting);
        configService.putInt("MMICOMMAND_ROVEOUT_TIME.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry",configDetails.mMmiCmdRoveOutTime);
        configService.putInt("HANDOUT_STATUS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", configDetails.hoStatus);
        configService.putInt("THRESHOLD_HANDOUT_WIFI_RSSI.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", configDetails.hoToWifiRssi);
        configService.putInt("HANDOUT_PACKET_LOSS_THRESHOLD.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", configDetails.mHandoverPacketLossThreshold);
        configService.putFloat("HANDOUT_JITTER_THRESHOLD.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", configDetails.mHandoverJitterThreshold);

        // PANI validity is stored only when positive, so 0 or -1 keeps the previous value.
        if(configDetails.mPaniValidityTime > 0) {
            KinLog.i(TAG, "saveConfigurationInEngMenu configDetails.mPaniValidityTime : " + configDetails.mPaniValidityTime);
            configService.putInt("PANI_VALIDITY_TIMER.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", configDetails.mPaniValidityTime);
        }
        KinLog.i(TAG, "saveConfigurationInEngMenu : configDetails.mMaxGroupRecipients : " + configDetails.mMaxGroupRecipients);
        // The group recipient limit is logged, then stored only when positive.
        if(configDetails.mMaxGroupRecipients > 0)
            configService.putInt("ACTIVATION_MAX_GROUP_RECIPIENTS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", configDetails.mMaxGroupRecipients);

        // Each calling service value is a bit mask: lowest bit Wi-Fi, then 3G, HSPA and LTE
        if (configDetails.elloCallingService != null) {
            KinLog.i(TAG, "configDetails.elloCallingService : " + configDetails.elloCallingService);
            // Integer.toBinaryString gives the shortest binary form, and each check below reads a
            // bit by counting from the right end of that string. For example, "5" becomes "101":
            // Wi-Fi true, 3G false, HSPA true, and LTE false because the length is not 4. Values
            // of 16 or more, and negative values whose form has 32 digits, match no test, so all
            // four flags are written false while the service stays enabled.
            String str = Integer.toBinaryString(Integer.parseInt(configDetails.elloCallingService));
            KinLog.i(TAG, "elloCallingService : " +  str);
            int len = str.length();
            KinLog.i(TAG, "elloCallingServiceLen : " +  len);

            // "0" disables the service and skips the per-bearer keys, leaving their stored values
            // as they were.
            if(len ==1 && str.charAt(0) == '0') {
                configDetails.isElloCallingEnb = false;
            } else {
                configDetails.isElloCallingEnb = true;

                // The Wi-Fi bit is the rightmost digit at each possible length from 1 to 4.
                if((len ==1 && str.charAt(0) == '1') || (len == 2 && str.charAt(1) == '1') || (len == 3 && str.charAt(2) == '1') || (len == 4 && str.charAt(3) == '1')) {
                    configService.putBoolean("ELLO_CALLING_WIFI_ENGMENU_PREFS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", true);
                    configService.putBoolean("ELLO_CALLING_WIFI_CONFIG_PREFS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", true);
                }
                else
                {
                    configService.putBoolean("ELLO_CALLING_WIFI_ENGMENU_PREFS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", false);
                    configService.putBoolean("ELLO_CALLING_WIFI_CONFIG_PREFS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", false);

                }

                // The 3G bit is second from the right. It is absent for a one-digit mask, so "1"
                // writes false.
                if ((len == 2 && str.charAt(0) == '1') || (len == 3 && str.charAt(1) == '1') || (len == 4 && str.charAt(2) == '1'))
                {
                    configService.putBoolean("ELLO_CALLING_3G_ENGMENU_PREFS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", true);
                    configService.putBoolean("ELLO_CALLING_3G_CONFIG_PREFS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", true);
                } else {
                    configService.putBoolean("ELLO_CALLING_3G_ENGMENU_PREFS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", false);
                    configService.putBoolean("ELLO_CALLING_3G_CONFIG_PREFS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", false);
                }
                // The HSPA bit is third from the right, for example "100" (4) sets only HSPA.
                if ((len == 3 && str.charAt(0) == '1') || (len == 4 && str.charAt(1) == '1')) {
                    configService.putBoolean("ELLO_CALLING_HSPA_ENGMENU_PREFS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", true);
                    configService.putBoolean("ELLO_CALLING_HSPA_CONFIG_PREFS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", true);
                } else{
                    configService.putBoolean("ELLO_CALLING_HSPA_ENGMENU_PREFS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", false);
                    configService.putBoolean("ELLO_CALLING_HSPA_CONFIG_PREFS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", false);
                }
                // The LTE bit exists only with exactly four digits, for example "1000" (8).
                if (len == 4 && str.charAt(0) == '1') {
                    configService.putBoolean("ELLO_CALLING_LTE_ENGMENU_PREFS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", true);
                    configService.putBoolean("ELLO_CALLING_LTE_CONFIG_PREFS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", true);
                } else{
                    configService.putBoolean("ELLO_CALLING_LTE_ENGMENU_PREFS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", false);
                    configService.putBoolean("ELLO_CALLING_LTE_CONFIG_PREFS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", false);
                }
            }

            // The overall enable flag is written to three keys whenever the mask string was
            // non-null.
            configService.putBoolean("ELLO_CALLING_ENGMENU_PREFS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", configDetails.isElloCallingEnb);
            configService.putBoolean("ELLO_CALLING_CONFIG_PREFS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", configDetails.isElloCallingEnb);
            configService.putBoolean("ELLO_CALLING_SETTINGS_PREFScom.ixvolia.ello.ngn.utils.NgnConfigurationEntry", configDetails.isElloCallingEnb);
        }

        if (configDetails.wifiCallingService != null) {
            // Decoded exactly like the calling mask above, writing the Wi-Fi calling keys.
            String str = Integer.toBinaryString(Integer.parseInt(configDetails.wifiCallingService));
            int len = str.length();

            if(len ==1 && str.charAt(0) == '0') {
                configDetails.isWiFiCallingEnb = false;

            } else {
                configDetails.isWiFiCallingEnb = true;

                if((len ==1 && str.charAt(0) == '1') || (len == 2 && str.charAt(1) == '1') || (len == 3 && str.charAt(2) == '1') || (len == 4 && str.charAt(3) == '1')) {
                    configService.putBoolean("WIFI_CALLING_WIFI_ENGMENU_PREFS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", true);
                    configService.putBoolean("WIFI_CALLING_WIFI_CONFIG_PREFS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", true);
                }
                else
                {
                    configService.putBoolean("WIFI_CALLING_WIFI_ENGMENU_PREFS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", false);
                    configService.putBoolean("WIFI_CALLING_WIFI_CONFIG_PREFS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", false);

                }

                if ((len == 2 && str.charAt(0) == '1') || (len == 3 && str.charAt(1) == '1') || (len == 4 && str.charAt(2) == '1'))
                {
                    configService.putBoolean("WIFI_CALLING_3G_ENGMENU_PREFS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", true);
                    configService.putBoolean("WIFI_CALLING_3G_CONFIG_PREFS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", true);
                } else {
                    configService.putBoolean("WIFI_CALLING_3G_ENGMENU_PREFS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", false);
                    configService.putBoolean("WIFI_CALLING_3G_CONFIG_PREFS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", false);
                }
                if ((len == 3 && str.charAt(0) == '1') || (len == 4 && str.charAt(1) == '1')) {
                    configService.putBoolean("WIFI_CALLING_HSPA_ENGMENU_PREFS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", true);
                    configService.putBoolean("WIFI_CALLING_HSPA_CONFIG_PREFS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", true);
                } else{
                    configService.putBoolean("WIFI_CALLING_HSPA_ENGMENU_PREFS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", false);
                    configService.putBoolean("WIFI_CALLING_HSPA_CONFIG_PREFS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", false);
                }
                if (len == 4 && str.charAt(0) == '1') {
                    configService.putBoolean("WIFI_CALLING_LTE_ENGMENU_PREFS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", true);
                    configService.putBoolean("WIFI_CALLING_LTE_CONFIG_PREFS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", true);
                } else{
                    configService.putBoolean("WIFI_CALLING_LTE_ENGMENU_PREFS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", false);
                    configService.putBoolean("WIFI_CALLING_LTE_CONFIG_PREFS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", false);
                }
            }

            configService.putBoolean("WIFI_CALLING_ENGMENU_PREFS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", configDetails.isWiFiCallingEnb);
            configService.putBoolean("WIFI_CALLING_CONFIG_PREFS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", configDetails.isWiFiCallingEnb);
            configService.putBoolean("WIFI_CALLING_SETTINGS_PREFScom.ixvolia.ello.ngn.utils.NgnConfigurationEntry", configDetails.isWiFiCallingEnb);
        }

        if (configDetails.homeLineCallingService != null) {
            // Decoded exactly like the other two masks, writing the home-line calling keys.
            String str = Integer.toBinaryString(Integer.parseInt(configDetails.homeLineCallingService));
            int len = str.length();

            if(len ==1 && str.charAt(0) == '0') {
                configDetails.isHomeLineCallingEnb = false;

            } else {
                configDetails.isHomeLineCallingEnb = true;

                if((len ==1 && str.charAt(0) == '1') || (len == 2 && str.charAt(1) == '1') || (len == 3 && str.charAt(2) == '1') || (len == 4 && str.charAt(3) == '1')) {
                    configService.putBoolean("HOME_LINE_CALLING_WIFI_ENGMENU_PREFS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", true);
                    configService.putBoolean("HOME_LINE_CALLING_WIFI_CONFIG_PREFS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", true);
                }
                else
                {
                    configService.putBoolean("HOME_LINE_CALLING_WIFI_ENGMENU_PREFS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", false);
                    configService.putBoolean("HOME_LINE_CALLING_WIFI_CONFIG_PREFS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", false);

                }

                if ((len == 2 && str.charAt(0) == '1') || (len == 3 && str.charAt(1) == '1') || (len == 4 && str.charAt(2) == '1'))
                {
                    configService.putBoolean("HOME_LINE_CALLING_3G_ENGMENU_PREFS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", true);
                    configService.putBoolean("HOME_LINE_CALLING_3G_CONFIG_PREFS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", true);
                } else {
                    configService.putBoolean("HOME_LINE_CALLING_3G_ENGMENU_PREFS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", false);
                    configService.putBoolean("HOME_LINE_CALLING_3G_CONFIG_PREFS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", false);
                }
                if ((len == 3 && str.charAt(0) == '1') || (len == 4 && str.charAt(1) == '1')) {
                    configService.putBoolean("HOME_LINE_CALLING_HSPA_ENGMENU_PREFS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", true);
                    configService.putBoolean("HOME_LINE_CALLING_HSPA_CONFIG_PREFS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", true);
                } else{
                    configService.putBoolean("HOME_LINE_CALLING_HSPA_ENGMENU_PREFS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", false);
                    configService.putBoolean("HOME_LINE_CALLING_HSPA_CONFIG_PREFS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", false);
                }
                if (len == 4 && str.charAt(0) == '1') {
                    configService.putBoolean("HOME_LINE_CALLING_LTE_ENGMENU_PREFS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", true);
                    configService.putBoolean("HOME_LINE_CALLING_LTE_CONFIG_PREFS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", true);
                } else{
                    configService.putBoolean("HOME_LINE_CALLING_LTE_ENGMENU_PREFS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", false);
                    configService.putBoolean("HOME_LINE_CALLING_LTE_CONFIG_PREFS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", false);
                }
            }

            configService.putBoolean("HOME_LINE_CALLING_ENGMENU_PREFS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", configDetails.isHomeLineCallingEnb);
            configService.putBoolean("HOME_LINE_CALLING_CONFIG_PREFS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", configDetails.isHomeLineCallingEnb);
            configService.putBoolean("HOME_LINE_CALLING_SETTINGS_PREFScom.ixvolia.ello.ngn.utils.NgnConfigurationEntry", configDetails.isHomeLineCallingEnb);
        }

        String networkName = configDetails.networkName;
        // The network name is stored even when null.
        configService.putString("NETWORK_NAME.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", networkName);

        if (configDetails.confFacUri != null) {
            configService.putString("RCS_CONF_FACT.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", configDetails.confFacUri);
        }
        // Saved only when non-empty, unlike confFacUri just above, which is saved whenever
        // non-null.
        if (!NgnStringUtils.isNullOrEmpty(configDetails.conferenceFactoryUri)) {
            configService.putString("WIFI_CALLING_CONFERENCE_FACT_URI.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry",
                    configDetails.conferenceFactoryUri);
        }

        // IMSI, default cell ID and access type are stored as given, including null.
        configService.putString("ACTIVATION_IMSI.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", configDetails.imsi);
        configService.putString("NETWORK_CELL_ID.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", configDetails.mDefaultCellId);
        //Access type and pull-back settings
        configService.putString("ACCESS_TYPE.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", configDetails.mAccesstype);

        // Stored as text whenever non-null.
        if (configDetails.isPullBackService != null) {
            configService.putString("PULL_BACK_SERVICE.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", configDetails.isPullBackService);
        }
        // Zero or -1 keeps the previously stored timer. The same rule applies to the call waiting
        // time below.
        if (configDetails.mHysteresisTimer > 0) {
            configService.putInt("NETWORK_HYSTERESIS_TIMER.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", configDetails.mHysteresisTimer);
        }

        if (configDetails.mCallWaitingTime > 0) {
            configService.putInt("CALL_WAITING_TIME.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", configDetails.mCallWaitingTime);
        }

        // Update Timer for SOC features
        configService.putInt("NETWORK_SOC_TIMER.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", 100);
        // The SOC timer above is always set to 100. The three rove thresholds are stored as given,
        // including -1.
        configService.putInt("THRESHOLD_ROVEIN_CONFIG_SETTINGS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", configDetails.mroveInWiFiRSSI);
        configService.putInt("THRESHOLD_ROVEOUT_CONFIG_SETTINGS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", configDetails.mroveOutWiFiRSSI);
        configService.putInt("THRESHOLD_ROVEIN_CELLULAR_ENGMENU.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", configDetails.mroveInCellularRSSI);
        // The MMSC URL is stored as given, possibly null.
        configService.putString("MMSC_URL_CONFIG_SETTINGS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", configDetails.mmscURL);

        // Reduces to non-null and non-empty: group MMS is on only when an MMSC URL was provided.
        if(configDetails.mmscURL != null && ((configDetails.mmscURL == null) || !configDetails.mmscURL.isEmpty())) {
            configService.putBoolean("MMS_GROUP_MMS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", true);
        } else {
            configService.putBoolean("MMS_GROUP_MMS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", false);
        }

        configService.putString("MMS_PROXY_CONFIG_SETTINGS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", configDetails.mmsProxy);
        configService.putInt("MMS_PORT_CONFIG_SETTINGS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", configDetails.mmsPort);

        // For example, a size of 500000 with an MMSC URL is stored. A size of -1, or any size
        // without an MMSC URL, stores 307200.
        if((configDetails.mmsMaxFileSize > 0) && (configDetails.mmscURL != null)) {
            configService.putInt("MMS_MAX_FILE_SIZE_CONFIG_SETTINGS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", configDetails.mmsMaxFileSize);
        } else {
            configService.putInt("MMS_MAX_FILE_SIZE_CONFIG_SETTINGS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", 307200);
        }

        // For example, validity "3600" stores 3600 as the timer and now plus 3,600,000 ms as the
        // absolute time. Zero or a negative validity stores neither.
        if(!NgnStringUtils.isNullOrEmpty(configDetails.validity) && Long.parseLong(configDetails.validity) > 0) {
            configService.putLong("ACTIVATION_VERSION_VALIDITY_TIMER.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry",
                    Long.parseLong(configDetails.validity));
            configService.putLong("ABSOLUTE_TIME.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry",
                    System.currentTimeMillis() + (Long.parseLong(configDetails.validity) * 1000));
        }

        // An empty token is skipped, so any earlier token stays stored.
        if(configDetails.token != null && !configDetails.token.isEmpty()){
            configService.putString("ACTIVATION_TOKEN.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", configDetails.token);
        }

        // Stored under the NgnConfigurationEntry constant key only when non-empty.
        if (configDetails.roveOutSMSAddress != null && !configDetails.roveOutSMSAddress.isEmpty())
            configService.putString(NgnConfigurationEntry.ROVEOUT_SMS_ADDRESS, configDetails.roveOutSMSAddress);

        // An empty certificate path is stored as the literal "DEFAULT", never as empty.
        if((configDetails.mSBCCert_Path != null) && !configDetails.mSBCCert_Path.isEmpty()) {
            KinLog.i(TAG, "Saved Certificate Path when not null "+configDetails.mSBCCert_Path);
            configService.putString("SBCCert_PATHcom.ixvolia.ello.ngn.utils.NgnConfigurationEntry",configDetails.mSBCCert_Path);
        } else {
            //Whenever certificate empty, it will set as a default value
            configService.putString("SBCCert_PATHcom.ixvolia.ello.ngn.utils.NgnConfigurationEntry", "DEFAULT");
        }

        // An empty FQDN leaves the previously stored IPsec FQDN.
        if((configDetails.mSeGWFQDN != null)&&(!configDetails.mSeGWFQDN.isEmpty())){
            configService.putString("IPSEC_FQDN.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry",configDetails.mSeGWFQDN);
        }

        if((configDetails.mSeGWCert_Path != null) && !configDetails.mSeGWCert_Path.isEmpty()){
            KinLog.i(TAG, "Saved Certificate Path when not null "+configDetails.mSeGWCert_Path);
            configService.putString("SeGWCert_PATHcom.ixvolia.ello.ngn.utils.NgnConfigurationEntry",configDetails.mSeGWCert_Path);
        }else {
            // The local sgwca.pem path is built only for the log line. The stored value is still
            // "DEFAULT".
            String toPath = NgnApplication.getContext().getFilesDir().getPath() + "/" + "sgwca.pem";
            configService.putString("SeGWCert_PATHcom.ixvolia.ello.ngn.utils.NgnConfigurationEntry", "DEFAULT");
            KinLog.i(TAG, "Saved Certificate Path "+toPath);
        }

        if((configDetails.mEAPMethod != null)&&(!configDetails.mEAPMethod.isEmpty())){
            configService.putString("EAPMethodcom.ixvolia.ello.ngn.utils.NgnConfigurationEntry",configDetails.mEAPMethod);
        }

        if((configDetails.mEAPMethod != null)&&(!configDetails.mEAPMethod.isEmpty())){
            configService.putString("EAPMethodcom.ixvolia.ello.ngn.utils.NgnConfigurationEntry",configDetails.mEAPMethod);
        }

        // The EAP password is stored only when non-empty.
        if((configDetails.mEAPPassword != null)&&(!configDetails.mEAPPassword.isEmpty())){
            configService.putString("EAPPwdcom.ixvolia.ello.ngn.utils.NgnConfigurationEntry",configDetails.mEAPPassword);
        }

        if((configDetails.mIKEEncryptionAlgorithm != null)&&(!configDetails.mIKEEncryptionAlgorithm.isEmpty())){
            configService.putString("IKEEncryptionAlgorithmcom.ixvolia.ello.ngn.utils.NgnConfigurationEntry",configDetails.mIKEEncryptionAlgorithm);
        }

        if((configDetails.mIKEIntegrityAlgorithm != null)&&(!configDetails.mIKEIntegrityAlgorithm.isEmpty())){
            configService.putString("IKEIntegrityAlgorithmcom.ixvolia.ello.ngn.utils.NgnConfigurationEntry",configDetails.mIKEIntegrityAlgorithm);
        }

        if((configDetails.mIKEPseudoRandomFunction != null)&&(!configDetails.mIKEPseudoRandomFunction.isEmpty())){
            configService.putString("IKEPseudorandomFunctioncom.ixvolia.ello.ngn.utils.NgnConfigurationEntry",configDetails.mIKEPseudoRandomFunction);
        }

        // -1 maps to the default Diffie-Hellman group constant. Any other value is stored
        // directly.
        if(configDetails.mIKEDiffiHellmanGroup == -1) {
            configService.putInt("IKEDiffieHellmanGroupcom.ixvolia.ello.ngn.utils.NgnConfigurationEntry", NgnConfigurationEntry.DEFAULT_IKE_DIFFIEHELLMANGROUP);
        } else {
            configService.putInt("IKEDiffieHellmanGroupcom.ixvolia.ello.ngn.utils.NgnConfigurationEntry", configDetails.mIKEDiffiHellmanGroup);
        }

        if((configDetails.mESPEncryptionAlgorithm != null)&&(!configDetails.mESPEncryptionAlgorithm.isEmpty())){
            configService.putString("ESPEncryptionAlgorithmcom.ixvolia.ello.ngn.utils.NgnConfigurationEntry",configDetails.mESPEncryptionAlgorithm);
        }

        if((configDetails.mESPIntegrityAlgorithm != null)&&(!configDetails.mESPIntegrityAlgorithm.isEmpty())){
            configService.putString("ESPIntegrityAlgorithmcom.ixvolia.ello.ngn.utils.NgnConfigurationEntry",configDetails.mESPIntegrityAlgorithm);
        }

        // -1 selects NgnConfigurationEntry.DEFAULT_SIP_SIGNALING_DSCP, and the media DSCP below
        // follows the same rule.
        if(configDetails.mSIPSignalingDSCP == -1) {
            configService.putInt("SIPSignallingDSCPcom.ixvolia.ello.ngn.utils.NgnConfigurationEntry", NgnConfigurationEntry.DEFAULT_SIP_SIGNALING_DSCP);
        }else{
            configService.putInt("SIPSignallingDSCPcom.ixvolia.ello.ngn.utils.NgnConfigurationEntry",configDetails.mSIPSignalingDSCP);
        }

        if(configDetails.mRTMediaDSCP == -1) {
            configService.putInt("RTPMediaDSCPcom.ixvolia.ello.ngn.utils.NgnConfigurationEntry", NgnConfigurationEntry.DEFAULT_RTPMEDIA_DSCP);
        }else{
            configService.putInt("RTPMediaDSCPcom.ixvolia.ello.ngn.utils.NgnConfigurationEntry",configDetails.mRTMediaDSCP);
        }

        // A failed commit is only logged. The method still returns normally, and the field changes
        // to configDetails remain.
        if(!configService.commit()){
            KinLog.e(TAG, "Failed to Commit() configuration in saveConfigurationInEngMenu");
        }
    }

    /**
     * Posts a toast with the given ID through AppLibIntf.mAppInstance. It returns early when the
     * log level is below DEBUG.
     */
    public static void showToastForActivationVersion(final int toastID, final Context context) {
        KinLog.i(TAG, "showToastForActivationVersion Enter " + KinLog.get_loglevel());

        if (KinLog.get_loglevel() < KinLog.DEBUG) {
            KinLog.i(TAG, "showToastForActivationVersion return");
            return;
        }

        // The Runnable runs on the main looper, so this method can be called from any thread.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {

            @Override
            public void run() {
                // The app instance is checked when the Runnable runs, not when it is posted. A
                // null instance only logs.
                if (AppLibIntf.mAppInstance != null) {
                    KinLog.i(TAG, "showToastForActivationVersion call toast");
                    AppLibIntf.mAppInstance.displayToast(toastID, context);
                } else {
                    KinLog.i(TAG, "AppLibIntf.mAppInstance == null, cannot display toast");
                }
            }
        });
    }
}

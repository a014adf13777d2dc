/*
 * Defines the names and starting values of the settings this client keeps in Android
 * SharedPreferences. It holds only static fields, with no methods and no instance state. Most
 * constants above the defaults section are keys, each built as a setting name plus
 * SHARED_PREF_NAME. A few are plain values that stored text is compared against, such as
 * OPERATOR_MODE_CELL or USE_IR92_3WC. The DEFAULT_ fields supply fallbacks, and each one's Java
 * type fixes which accessor its key must be read with. Several keys and defaults are not final, so
 * other code can reassign them while the process runs.
 */
package com.selnevan.ello.ngn.utils;

import com.selnevan.ello.ngn.sip.NgnPresenceStatus;

import org.doubango.tinyWRAP.tdav_codec_id_t;
import org.doubango.tinyWRAP.tmedia_bandwidth_level_t;
import org.doubango.tinyWRAP.tmedia_pref_video_size_t;
import org.doubango.tinyWRAP.tmedia_profile_t;
import org.doubango.tinyWRAP.tmedia_qos_strength_t;
import org.doubango.tinyWRAP.tmedia_qos_stype_t;
import org.doubango.tinyWRAP.tmedia_srtp_mode_t;

/**
 * Holder of static constants only. A final primitive or String field whose initializer uses only
 * literals and other such constants is a compile-time constant. javac copies its value into every
 * class that reads it, so editing that text or number affects only classes compiled afterwards.
 * Fields initialized through method calls are read from this class at run time instead, and so are
 * the non-final fields. The method-call ones are the swigValue() and toString() defaults.
 */
public class NgnConfigurationEntry {
    // Name of the shared preferences file; also used as the suffix of every preference key
    public static final String SHARED_PREF_NAME = "com.ixvolia.ello.ngn.utils.NgnConfigurationEntry";

    /**
     * Every key is built as the setting name, a dot, then SHARED_PREF_NAME. NETWORK_PCSCF_PORT,
     * for example, becomes "NETWORK_PCSCF_PORT.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry".
     * The string is what gets persisted. Renaming the Java constant is harmless, but editing the
     * quoted text makes previously stored values unreachable. A key must also be written and read
     * with one value type throughout: SharedPreferences throws ClassCastException when getInt,
     * getBoolean or getString meets an entry stored as a different type.
     */
    public static final String ELLO_APP_VERSION = "ELLO_APP_VERSION." + SHARED_PREF_NAME;
    public static final String ELLO_APP_FIRST_TIME_LAUNCH = "ELLO_APP_FIRST_TIME_LAUNCH." + SHARED_PREF_NAME;

    public static final String GENERAL_SHOW_WELCOME_SCREEN = "GENERAL_SHOW_WELCOME_SCREEN." + SHARED_PREF_NAME;
    /**
     * This is one key, but the defaults section has three heights for it, suffixed HDPI, MDPI and
     * XHDPI (350, 220 and 447). The key can hold only one number at a time, so the caller must
     * pick one of these fallbacks when it reads.
     */
    public static final String GENERAL_EMOTICONS_KEYBOARD_HEIGHT = "GENERAL_EMOTICONS_KEYBOARD_HEIGHT." + SHARED_PREF_NAME;
    public static final String GENERAL_TEXT_LIMIT_PER_MESSAGE = "GENERAL_TEXT_LIMIT_PER_MESSAGE." + SHARED_PREF_NAME;
    public static final String GENERAL_EMOTICONS_LIMIT_PER_MESSAGE = "GENERAL_EMOTICONS_LIMIT_PER_MESSAGE." + SHARED_PREF_NAME;
    public static final String CONVERSION_MIN_DIGITS = "CONVERSION_MIN_DIGITS." + SHARED_PREF_NAME;

    /**
     * The RCS_ flags have boolean defaults further down, and all of them are false except
     * DEFAULT_RCS_USE_MSRP_FAILURE. RCS_AVATAR_PATH, RCS_CONF_FACT, RCS_FREE_TEXT and RCS_SMSC
     * have String defaults instead, so these four are read with getString, not getBoolean.
     */
    public static final String RCS_AVATAR_PATH = "RCS_AVATAR_PATH." + SHARED_PREF_NAME;
    public static final String RCS_CONF_FACT = "RCS_CONF_FACT." + SHARED_PREF_NAME;
    public static final String RCS_FREE_TEXT = "RCS_FREE_TEXT." + SHARED_PREF_NAME;
    public static final String RCS_HACK_SMS = "RCS_HACK_SMS." + SHARED_PREF_NAME;
    public static final String RCS_SMSC = "RCS_SMSC." + SHARED_PREF_NAME;
    public static final String RCS_USE_BINARY_SMS = "RCS_USE_BINARY_SMS." + SHARED_PREF_NAME;
    public static final String RCS_USE_MSRP_FAILURE = "RCS_USE_MSRP_FAILURE." + SHARED_PREF_NAME;
    public static final String RCS_USE_MSRP_SUCCESS = "RCS_USE_MSRP_SUCCESS." + SHARED_PREF_NAME;
    public static final String RCS_USE_MWI = "RCS_USE_MWI." + SHARED_PREF_NAME;
    public static final String RCS_USE_OMAFDR = "RCS_USE_OMAFDR." + SHARED_PREF_NAME;
    public static final String RCS_USE_PARTIAL_PUB = "RCS_USE_PARTIAL_PUB." + SHARED_PREF_NAME;
    public static final String RCS_USE_PRESENCE = "RCS_USE_PRESENCE." + SHARED_PREF_NAME;
    public static final String RCS_USE_RLS = "RCS_USE_RLS." + SHARED_PREF_NAME;
    
    /**
     * The defaults give the NETWORK_ keys mixed types. NETWORK_PCSCF_PORT, NETWORK_TLS_PORT and
     * every NETWORK_*_TIMER, *_TIMEOUT and *_TIMEOUT_VALUE key are ints. NETWORK_PCSCF_HOST,
     * NETWORK_TRANSPORT, NETWORK_REALM, NETWORK_PCSCF_DISCOVERY and NETWORK_IP_VERSION are
     * Strings. The NETWORK_USE_ flags are booleans, and only 3G, WIFI and KEEPALIVE default to
     * true.
     */
    public static final String NETWORK_USE_3G = "NETWORK_USE_3G." + SHARED_PREF_NAME;
    public static final String NETWORK_USE_WIFI = "NETWORK_USE_WIFI." + SHARED_PREF_NAME;
    public static final String NETWORK_USE_PRECONDITION = "NETWORK_USE_PRECONDITION." + SHARED_PREF_NAME;
    public static final String NETWORK_USE_EARLY_IMS = "NETWORK_USE_EARLY_IMS." + SHARED_PREF_NAME;
    public static final String NETWORK_PCSCF_HOST = "NETWORK_PCSCF_HOST." + SHARED_PREF_NAME;
    public static final String NETWORK_PCSCF_PORT = "NETWORK_PCSCF_PORT." + SHARED_PREF_NAME;
    public static final String NETWORK_USE_SECAGREE_TLS = "NETWORK_USE_SECAGREE_TLS." + SHARED_PREF_NAME;
    public static final String NETWORK_USE_SIGCOMP = "NETWORK_USE_SIGCOMP." + SHARED_PREF_NAME;
    public static final String NETWORK_USE_KEEPALIVE = "NETWORK_USE_KEEPALIVE." + SHARED_PREF_NAME;
    public static final String NETWORK_TRANSPORT = "NETWORK_TRANSPORT." + SHARED_PREF_NAME;
    public static final String NETWORK_PONG_TIMER = "NETWORK_PONG_TIMER." + SHARED_PREF_NAME;
    public static final String NETWORK_PING_TIMER = "NETWORK_PING_TIMER." + SHARED_PREF_NAME;
    public static final String NETWORK_REGISTRATION_TIMEOUT = "NETWORK_REGISTRATION_TIMEOUT." + SHARED_PREF_NAME;
    public static final String NETWORK_HYSTERESIS_TIMER = "NETWORK_HYSTERESIS_TIMER." + SHARED_PREF_NAME;
    public static final String NETWORK_QOS_UPDATE_TIMEOUT = "NETWORK_QOS_UPDATE_TIMEOUT." + SHARED_PREF_NAME;
    public static final String NETWORK_REALM = "NETWORK_REALM." + SHARED_PREF_NAME;
    public static final String NETWORK_PCSCF_DISCOVERY = "NETWORK_PCSCF_DISCOVERY." + SHARED_PREF_NAME;
    public static final String NETWORK_SOC_TIMER = "NETWORK_SOC_TIMER." + SHARED_PREF_NAME;
    public static final String NETWORK_TLS_PORT = "NETWORK_TLS_PORT." + SHARED_PREF_NAME;
    public static final String NETWORK_IP_VERSION = "NETWORK_IP_VERSION." + SHARED_PREF_NAME;
    public static final String NETWORK_SESSION_TIMER_TIMEOUT_VALUE = "NETWORK_SESSION_TIMER_TIMEOUT_VALUE." + SHARED_PREF_NAME;
    
    public static final String QOS_USE_SESSION_TIMERS = "QOS_USE_SESSION_TIMERS." + SHARED_PREF_NAME;
    /**
     * This key has no dot between the name and the suffix, so it is stored as
     * "QOS_SIP_SESSIONS_TIMEOUTcom.ixvolia.ello.ngn.utils.NgnConfigurationEntry". Adding the dot now
     * would point at a different, empty entry.
     */
    public static final String QOS_SIP_SESSIONS_TIMEOUT = "QOS_SIP_SESSIONS_TIMEOUT" + SHARED_PREF_NAME;
    public static final String QOS_SIP_CALLS_TIMEOUT = "QOS_SIP_CALLS_TIMEOUT." + SHARED_PREF_NAME;
    /**
     * Text case differs between related defaults. QOS_REFRESHER defaults to upper-case "UAC",
     * while DEFAULT_NETWORK_SESSION_TIMER_REFRESHER is lower-case "uac". An equals() comparison
     * between the two fails, so any code that matches them must normalise case or use
     * equalsIgnoreCase.
     */
    public static final String QOS_REFRESHER = "QOS_REFRESHER." + SHARED_PREF_NAME;
    public static final String QOS_PREF_VIDEO_SIZE = "QOS_PREF_VIDEO_SIZE." + SHARED_PREF_NAME;
    public static final String QOS_PRECOND_BANDWIDTH_LEVEL = "QOS_PRECOND_BANDWIDTH_LEVEL." + SHARED_PREF_NAME;
    public static final String QOS_PRECOND_STRENGTH = "QOS_PRECOND_STRENGTH." + SHARED_PREF_NAME;
    public static final String QOS_PRECOND_TYPE = "QOS_PRECOND_TYPE." + SHARED_PREF_NAME;
    
    /**
     * Every NATT_ flag defaults to false: ICE, STUN, STUN discovery and the AOR option all read as
     * false until something is written. NATT_STUN_SERVER and NATT_STUN_PORT still have defaults, a
     * host name and int 3478. NATT_HACK_AOR_TIMEOUT is an int defaulting to 2000.
     */
    public static final String NATT_USE_ICE = "NATT_USE_ICE." + SHARED_PREF_NAME;
    public static final String NATT_STUN_SERVER = "NATT_STUN_SERVER." + SHARED_PREF_NAME;
    public static final String NATT_STUN_PORT = "NATT_STUN_PORT." + SHARED_PREF_NAME;
    public static final String NATT_STUN_DISCO = "NATT_STUN_DISCO." + SHARED_PREF_NAME;
    public static final String NATT_USE_STUN = "NATT_USE_STUN." + SHARED_PREF_NAME;
    public static final String NATT_HACK_AOR = "NATT_HACK_AOR." + SHARED_PREF_NAME;
    public static final String NATT_HACK_AOR_TIMEOUT = "NATT_HACK_AOR_TIMEOUT." + SHARED_PREF_NAME;
    
    /**
     * MEDIA_CODECS holds a single int that combines codec ids, as DEFAULT_MEDIA_CODECS shows.
     * MEDIA_PROFILE holds the text of a tinyWRAP enum. Both ATTENUATION keys have float defaults
     * (1.0f), so they are read with getFloat, while both GAIN keys and the resampler quality have
     * int defaults.
     */
    public static final String MEDIA_CODECS = "MEDIA_CODECS." + SHARED_PREF_NAME;
    public static final String MEDIA_PROFILE = "MEDIA_PROFILE." + SHARED_PREF_NAME;
    public static final String MEDIA_AUDIO_RESAMPLER_QUALITY = "MEDIA_AUDIO_RESAMPLER_QUALITY." + SHARED_PREF_NAME;
    public static final String MEDIA_AUDIO_PRODUCER_GAIN = "MEDIA_AUDIO_PRODUCER_GAIN." + SHARED_PREF_NAME;
    public static final String MEDIA_AUDIO_PRODUCER_ATTENUATION = "MEDIA_AUDIO_PRODUCER_ATTENUATION." + SHARED_PREF_NAME;
    public static final String MEDIA_AUDIO_CONSUMER_GAIN = "MEDIA_AUDIO_CONSUMER_GAIN." + SHARED_PREF_NAME;
    public static final String MEDIA_AUDIO_CONSUMER_ATTENUATION = "MEDIA_AUDIO_CONSUMER_ATTENUATION." + SHARED_PREF_NAME;

    public static final String OPERATOR_ID = "OPERATOR_ID." + SHARED_PREF_NAME;
    /**
     * OPERATOR_MODE is compared against the plain values OPERATOR_MODE_CELL ("CELL") and
     * OPERATOR_MODE_INET ("INET") defined further down. Its default is the empty string, which
     * equals neither, so an unset mode matches neither branch of such a comparison.
     */
    public static final String OPERATOR_MODE = "OPERATOR_MODE." + SHARED_PREF_NAME;
    public static final String CLIENT_OS = "CLIENT_OS." + SHARED_PREF_NAME;
    public static final String CLIENT_VERSION = "CLIENT_VERSION." + SHARED_PREF_NAME;
    /**
     * CLIENT_VERSION has a String default, "1.0", but CLIENT_VERSION_NAME has an int default, 0.
     * The first is therefore read as text and the second as a number, whatever the names suggest.
     */
    public static final String CLIENT_VERSION_NAME = "CLIENT_VERSION_NAME." + SHARED_PREF_NAME;
    public static final String CLIENT_PRODUCT_ID = "CLIENT_PRODUCT_ID." + SHARED_PREF_NAME;
    public static final String IDENTITY_DISPLAY_NAME = "IDENTITY_DISPLAY_NAME." + SHARED_PREF_NAME;
    /**
     * Each IDENTITY_ key, including the display name and password, defaults to "" rather than
     * null. With these fallbacks, getString on a fresh install returns a non-null empty String, so
     * an unset identity shows up under an isEmpty check, not a null check.
     */
    public static final String IDENTITY_IMPI = "IDENTITY_IMPI." + SHARED_PREF_NAME;
    public static final String IDENTITY_IMPU = "IDENTITY_IMPU." + SHARED_PREF_NAME;
    public static final String IDENTITY_PASSWORD = "IDENTITY_PASSWORD." + SHARED_PREF_NAME;
    public static final String GENERAL_ENUM_DOMAIN = "GENERAL_ENUM_DOMAIN." + SHARED_PREF_NAME;
    public static final String COUNTRYCODE = "COUNTRYCODE." + SHARED_PREF_NAME;
    /**
     * This is a value, not a key: it has no SHARED_PREF_NAME suffix. DEFAULT_RESPONSE_ROUTING in
     * the defaults section holds the same text, "proxy", so both fields compare equal to that
     * stored value. The key itself is NETWORK_RESPONSE_ROUTING, below.
     */
    public static final String DEFALUT_RESPONSE_ROUTING = "proxy";
    public static final String DISCOVERY_URL = "DISCOVERY_URL." + SHARED_PREF_NAME;
    public static final String ACTIVATION_URL_STAGE1 = "ACTIVATION_URL_STAGE1." + SHARED_PREF_NAME;
    public static final String ACTIVATION_URL_STAGE2 = "ACTIVATION_URL_STAGE2." + SHARED_PREF_NAME;
    public static final String NETWORK_RESPONSE_ROUTING = "NETWORK_RESPONSE_ROUTING." + SHARED_PREF_NAME;


    public static final String ACCESS_TYPE = "ACCESS_TYPE." + SHARED_PREF_NAME;
    /**
     * Most ACTIVATION_ keys, and ACCESS_TYPE, default to "". The exceptions are ACTIVATION_DATE
     * (long 0), ACTIVATION_STATUS (boolean false), ACTIVATION_MIN_VERSION ("3.0"),
     * ACTIVATION_MAX_GROUP_RECIPIENTS (int 10) and ACTIVATION_VERSION_VALIDITY_TIMER (long
     * 1728000L). ACTIVATION_PCSCF_PORT is a String, while NETWORK_PCSCF_PORT is an int, so the two
     * ports cannot share one accessor.
     */
    public static final String ACTIVATION_AUTH_TYPE = "ACTIVATION_AUTH_TYPE." + SHARED_PREF_NAME;
    public static final String ACTIVATION_MSISDN = "ACTIVATION_MSISDN." + SHARED_PREF_NAME;
    public static final String ACTIVATION_SEGW_FQDN = "ACTIVATION_SEGW_FQDN." + SHARED_PREF_NAME;
    public static final String ACTIVATION_PCSCF_PORT = "ACTIVATION_PCSCF_PORT." + SHARED_PREF_NAME;
    public static final String ACTIVATION_IMSI = "ACTIVATION_IMSI." + SHARED_PREF_NAME;
    public static final String ACTIVATION_EXPIRY = "ACTIVATION_EXPIRY." + SHARED_PREF_NAME;
    public static final String ACTIVATION_DATE = "ACTIVATION_DATE." + SHARED_PREF_NAME;
    public static final String ACTIVATION_VALIDITY = "ACTIVATION_VALIDITY." + SHARED_PREF_NAME;
    public static final String ACTIVATION_STATUS = "ACTIVATION_STATUS." + SHARED_PREF_NAME;
    public static final String ACTIVATION_TOKEN = "ACTIVATION_TOKEN." + SHARED_PREF_NAME;
    public static final String ACTIVATION_VERSION = "ACTIVATION_VERSION." + SHARED_PREF_NAME;
    public static final String ACTIVATION_MIN_VERSION = "ACTIVATION_MIN_VERSION." + SHARED_PREF_NAME;
    public static final String ACTIVATION_VERSION_VALIDITY_TIMER = "ACTIVATION_VERSION_VALIDITY_TIMER." + SHARED_PREF_NAME;
    public static final String PANI_VALIDITY_TIMER = "PANI_VALIDITY_TIMER." + SHARED_PREF_NAME;
    public static final String ACTIVE_REFRESH_TIMER = "ACTIVE_REFRESH_TIMER." + SHARED_PREF_NAME;
    public static final String CALL_WAITING_TIME = "CALL_WAITING_TIME." + SHARED_PREF_NAME;
    public static final String ACTIVATION_MAX_GROUP_RECIPIENTS = "ACTIVATION_MAX_GROUP_RECIPIENTS." + SHARED_PREF_NAME;
    /**
     * By their defaults, the keys from GENERAL_AEC to GENERAL_INTERCEPT_OUTGOING_CALLS are
     * booleans, with two exceptions: GENERAL_ECHO_TAIL is an int (200) and
     * GENERAL_AUDIO_PLAY_LEVEL is a float (1.0f). Of the booleans, only GENERAL_VAD defaults to
     * false.
     */
    public static final String GENERAL_AEC = "GENERAL_AEC." + SHARED_PREF_NAME;
    public static final String GENERAL_VAD = "GENERAL_VAD." + SHARED_PREF_NAME;
    public static final String GENERAL_USE_ECHO_TAIL_ADAPTIVE = "GENERAL_USE_ECHO_TAIL_ADAPTIVE." + SHARED_PREF_NAME;
    public static final String GENERAL_NR = "GENERAL_NR." + SHARED_PREF_NAME;
    public static final String GENERAL_USE_FFC = "GENERAL_USE_FFC." + SHARED_PREF_NAME;
    public static final String GENERAL_ECHO_TAIL = "GENERAL_ECHO_TAIL." + SHARED_PREF_NAME;
    public static final String GENERAL_AUDIO_PLAY_LEVEL = "GENERAL_AUDIO_PLAY_LEVEL." + SHARED_PREF_NAME;
    public static final String GENERAL_AUTOSTART = "GENERAL_AUTOSTART." + SHARED_PREF_NAME;
    public static final String GENERAL_AUTOSTART_VIDEO = "GENERAL_AUTOSTART_VIDEO." + SHARED_PREF_NAME;
    public static final String GENERAL_FULL_SCREEN_VIDEO = "GENERAL_FULL_SCREEN_VIDEO." + SHARED_PREF_NAME;
    public static final String GENERAL_INTERCEPT_OUTGOING_CALLS = "GENERAL_INTERCEPT_OUTGOING_CALLS." + SHARED_PREF_NAME;

    /**
     * NOTIFICATION_DISPLAY_NAME, NOTIFICATION_TICKER_TEXT, NOTIFICATION_NUMBER and
     * NOTIFICATION_SNIPPET have null String defaults, so reads with those fallbacks return null
     * until the first write. NOTIFICATION_NUMBER is text despite its name. NOTIFICATION_TIME_STAMP
     * has a long default of 0, so it is read with getLong.
     */
    public static final String NOTIFICATION_DISPLAY_NAME = "NOTIFICATION_DISPLAY_NAME." + SHARED_PREF_NAME;
    public static final String NOTIFICATION_TICKER_TEXT = "NOTIFICATION_TICKER_TEXT." + SHARED_PREF_NAME;
    public static final String NOTIFICATION_TIME_STAMP = "NOTIFICATION_TIME_STAMP." + SHARED_PREF_NAME;
    public static final String NOTIFICATION_NUMBER = "NOTIFICATION_NUMBER." + SHARED_PREF_NAME;

    public static final String NOTIFICATION_SNIPPET = "NOTIFICATION_SNIPPET." + SHARED_PREF_NAME;

    /**
     * MMS_AUTO_RETRIEVE_SETTING_STATE and MMS_GROUP_MMS default to true, but the roaming
     * auto-retrieve flag defaults to false. MMS_PORT_CONFIG_SETTINGS and
     * MMS_MAX_FILE_SIZE_CONFIG_SETTINGS are ints (0 and 307200). MMS_PROXY_CONFIG_SETTINGS is a
     * String defaulting to null, and MMSC_URL_CONFIG_SETTINGS is a String defaulting to "".
     */
    public static final String MMS_AUTO_RETRIEVE_SETTING_STATE = "MMS_AUTO_RETRIEVE_SETTING_STATE." + SHARED_PREF_NAME;
    public static final String MMS_GROUP_MMS = "MMS_GROUP_MMS." + SHARED_PREF_NAME;
    
    public static final String MMS_ROAMING_AUTO_RETRIEVE_SETTING_STATE = "MMS_ROAMING_AUTO_RETRIEVE_SETTING_STATE." + SHARED_PREF_NAME;
    public static final String MMS_MAX_FILE_SIZE_CONFIG_SETTINGS = "MMS_MAX_FILE_SIZE_CONFIG_SETTINGS." + SHARED_PREF_NAME;
    public static final String MMS_PROXY_CONFIG_SETTINGS = "MMS_PROXY_CONFIG_SETTINGS." + SHARED_PREF_NAME;
    public static final String MMS_PORT_CONFIG_SETTINGS = "MMS_PORT_CONFIG_SETTINGS." + SHARED_PREF_NAME;
    public static final String MMSC_URL_CONFIG_SETTINGS = "MMSC_URL_CONFIG_SETTINGS." + SHARED_PREF_NAME;

    /**
     * Stored as a String whose default is null. ACTIVATION_DATE is a long, so the two date keys
     * are not read the same way.
     */
    public static final String EXPIRY_POPUP_DISPLAY_DATE = "EXPIRY_POPUP_DISPLAY_DATE." + SHARED_PREF_NAME;

    public static final String DISCOVER_MSISDN = "DISCOVER_MSISDN." + SHARED_PREF_NAME;
    public static final String DISCOVER_PASSWORD = "DISCOVER_PASSWORD." + SHARED_PREF_NAME;


    public static final String DISCOVER_ADDED_CONTACTS = "DISCOVER_ADDED_CONTACTS." + SHARED_PREF_NAME;
    public static final String DISCOVER_DELETED_CONTACTS = "DISCOVER_DELETED_CONTACTS." + SHARED_PREF_NAME;
    public static final String DISCOVERY_AUTH_CONFIRMATION = "DISCOVERY_AUTH_CONFIRMATION." + SHARED_PREF_NAME;

    /**
     * HANDOUT_STATUS and HANDOUT_PACKET_LOSS_THRESHOLD have int defaults, 0 and 100, but
     * HANDOUT_JITTER_THRESHOLD's default is the double 1000. SharedPreferences has no getDouble or
     * putDouble. That threshold must therefore be kept as a float, a long or a String, and
     * converted to and from double.
     */
    public static final String HANDOUT_STATUS = "HANDOUT_STATUS." + SHARED_PREF_NAME;
    public static final String HANDOUT_JITTER_THRESHOLD = "HANDOUT_JITTER_THRESHOLD." + SHARED_PREF_NAME;
    public static final String HANDOUT_PACKET_LOSS_THRESHOLD = "HANDOUT_PACKET_LOSS_THRESHOLD." + SHARED_PREF_NAME;
    /**
     * TIME_DELTA and ABSOLUTE_TIME both default to long 0, so they are read with getLong. A value
     * written with putInt under either key would not read back through getLong.
     */
    public static final String TIME_DELTA = "TIME_DELTA." + SHARED_PREF_NAME;
    public static final String ABSOLUTE_TIME = "ABSOLUTE_TIME." + SHARED_PREF_NAME;
    /**
     * A key that is not final. Assigning a new string to it at run time redirects every later read
     * and write to a different stored entry. Text saved under the old key stays there but is no
     * longer reached through this field.
     */
    public static String ROVEOUT_SMS_ADDRESS = "ROVEOUT_SMS_ADDRESS." + SHARED_PREF_NAME;

    public static final String SMART_CHAT_DB_PULL_PATH = "SMART_CHAT_DB_PULL_PATH." + SHARED_PREF_NAME;


    public static final String RCS_STATUS = "RCS_STATUS." + SHARED_PREF_NAME;

    public static final String CALL_DIRECTION = "CALL_DIRECTION." + SHARED_PREF_NAME;

    public static final String HOME_LINE_URI = "HOME_LINE_URI." + SHARED_PREF_NAME;
    public static final String GCM_SENDER_ID = "GCM_SENDER_ID." + SHARED_PREF_NAME;
    public static final String ELLO_APP_VERSION_NAME = "ELLO_APP_VERSION_NAME." + SHARED_PREF_NAME;
    public static final String PREF_SELECTED_WALLPAPER = "PREF_SELECTED_WALLPAPER." + SHARED_PREF_NAME;

    /**
     * The stored key text is "GENERAL_EVENT_UPDATED", without "CHAT", so existing data sits under
     * that text. Its default, DEFAULT_GENERAL_EVENT_CHAT_UPDATED, is boolean false.
     */
    public static final String GENERAL_EVENT_CHAT_UPDATED = "GENERAL_EVENT_UPDATED." + SHARED_PREF_NAME;
    public static final String IMS_CONFERENCE_MAX_USERS = "IMS_CONFERENCE_MAX_USERS." + SHARED_PREF_NAME;
    public static final String WIFI_CALLING_CONFERENCE_FACT_URI = "WIFI_CALLING_CONFERENCE_FACT_URI." + SHARED_PREF_NAME;
    public static final String SMS_SEGMENT_SIZE = "SMS_SEGMENT_SIZE." + SHARED_PREF_NAME;
    /**
     * SETTINGS_VIEW_CONTACT_NAME_AS and SETTINGS_SORT_LIST store ints drawn from the
     * VIEW_CONTACT_NAME_AS_ and SORT_LIST_BY_ constants defined further down. LOG_LEVEL_SETTINGS
     * is also an int, with a default of 3.
     */
    public static final String SETTINGS_VIEW_CONTACT_NAME_AS = "SETTINGS_VIEW_CONTACT_NAME_AS." + SHARED_PREF_NAME;
    public static final String SETTINGS_SORT_LIST = "SETTINGS_SORT_LIST." + SHARED_PREF_NAME;
    public static final String LOG_LEVEL_SETTINGS = "LOG_LEVEL_SETTINGS." + SHARED_PREF_NAME;
    public static final String DISCOVERY_STATUS = "DISCOVERY_STATUS." + SHARED_PREF_NAME;
    /**
     * CALL_STN_NUMBER and CALL_STN_REMOTENUMBER default to "". CALL_DURATION defaults to long 0,
     * so it is read with getLong.
     */
    public static final String CALL_STN_NUMBER = "CALL_STN_NUMBER." + SHARED_PREF_NAME;
    public static final String CALL_STN_REMOTENUMBER = "CALL_STN_REMOTENUMBER." + SHARED_PREF_NAME;
    public static final String CALL_DURATION = "CALL_DURATION." + SHARED_PREF_NAME;
    public static final String REGISTER_SUBSCRIBE_URL = "REGISTER_SUBSCRIBE_URL." + SHARED_PREF_NAME;
    public static final String PULL_BACK_SERVICE = "PULL_BACK_SERVICE." + SHARED_PREF_NAME;

    /**
     * This key has no dot before the suffix, so the stored text is the name immediately followed
     * by SHARED_PREF_NAME. Its default, DEFAULT_GENERAL_SEND_DEVICE_INFO, is false.
     */
    public static final String GENERAL_SEND_DEVICE_INFO = "GENERAL_SEND_DEVICE_INFO" + SHARED_PREF_NAME;
    /**
     * Not a key but a final compile-time constant. The compiler may drop code inside an if on this
     * flag, so changing it only takes effect after the classes that test it are rebuilt.
     */
    public static final boolean NWMONITOR_MODE = false;

    /**
     * A separate stored entry from CALL_STN_NUMBER, although both default to "". Writing one does
     * not change the other.
     */
    public static final String ENGMENU_CALL_STN_NUMBER="ENGMENU_CALL_STN_NUMBER."+SHARED_PREF_NAME;
    public static final String LOCATION_INFO_AUTH = "LOCATION_INFO_AUTH." + SHARED_PREF_NAME;
    public static final String NUMBER_EXPANSION_AUTH = "NUMBER_EXPANSION_AUTH." + SHARED_PREF_NAME;

    /**
     * Plain values that the OPERATOR_MODE entry is compared against; neither of them is a key. The
     * comparison is case-sensitive unless the caller says otherwise, so a stored "cell" would not
     * equal OPERATOR_MODE_CELL.
     */
    public static final String OPERATOR_MODE_CELL = "CELL";
    public static final String OPERATOR_MODE_INET = "INET";

    /**
     * The view and sort settings both use 0 and 1, so a stored int means first name or last name
     * only in light of which key it came from. The defaults further down pair view-by-first-name
     * (0) with sort-by-last-name (1).
     */
    public static final int SORT_LIST_BY_FIRST_NAME = 0;
    public static final int SORT_LIST_BY_LAST_NAME = 1;
    public static final int VIEW_CONTACT_NAME_AS_FIRST_NAME = 0;
    public static final int VIEW_CONTACT_NAME_AS_LAST_NAME = 1;

    /**
     * A fixed number, not a preference key, so nothing stored can change it. Like other
     * compile-time constants, a new value reaches only classes recompiled after the edit.
     */
    public static final int MT_SMS_TIMEOUT_IN_SEC = 30;

    /**
     * All four THRESHOLD_ keys have int defaults: -201 for both ROVEIN and ROVEOUT config
     * settings, -200 for the handout RSSI, and 0 for the cellular engineering-menu value.
     */
    public static final String THRESHOLD_ROVEIN_CELLULAR_ENGMENU = "THRESHOLD_ROVEIN_CELLULAR_ENGMENU."+SHARED_PREF_NAME;
    public static final String THRESHOLD_ROVEIN_CONFIG_SETTINGS = "THRESHOLD_ROVEIN_CONFIG_SETTINGS."+SHARED_PREF_NAME;
    public static final String THRESHOLD_ROVEOUT_CONFIG_SETTINGS = "THRESHOLD_ROVEOUT_CONFIG_SETTINGS."+SHARED_PREF_NAME;
    public static final String THRESHOLD_HANDOUT_WIFI_RSSI = "THRESHOLD_HANDOUT_WIFI_RSSI."+SHARED_PREF_NAME;

    public static final String IPSEC_FQDN = "IPSEC_FQDN."+SHARED_PREF_NAME;
    public static final String IPSEC_PSKEY = "IPSEC_PSKEY."+SHARED_PREF_NAME;
    /**
     * IPSEC_PASSWORD is the same String as IPSEC_PSKEY, so both names read and write one stored
     * entry. A write through either name is visible through the other.
     */
    public static final String IPSEC_PASSWORD = IPSEC_PSKEY;

    public static final String SECURITY_IMSAKA_OPID = "SECURITY_IMSAKA_OPID."+SHARED_PREF_NAME;
    public static final String SECURITY_IMSAKA_AMF = "SECURITY_IMSAKA_AMF."+SHARED_PREF_NAME;
    /**
     * SECURITY_TLS_VERIFY_CERTS defaults to true. SECURITY_SRTP_MODE defaults to a tinyWRAP enum's
     * text. The two TLS key-file paths default to null. The two CA file-name keys default to names
     * ending in .crt, while the .pem defaults named *_FILE_PATH further down have no matching key
     * in this class.
     */
    public static final String SECURITY_TLS_VERIFY_CERTS = "SECURITY_TLS_VERIFY_CERTS."+SHARED_PREF_NAME;
    public static final String SECURITY_SRTP_MODE = "SECURITY_SRTP_MODE."+SHARED_PREF_NAME;
    public static final String SECURITY_IPSEC_CA_FILE_NAME = "SECURITY_IPSEC_CA_FILE_NAME."+SHARED_PREF_NAME;
    public static final String SECURITY_TLS_CA_FILE_NAME = "SECURITY_TLS_CA_FILE_NAME."+SHARED_PREF_NAME;
    public static final String SECURITY_TLS_PRIVKEY_FILE_PATH = "SECURITY_TLS_PRIVKEY_FILE_PATH."+SHARED_PREF_NAME;
    public static final String SECURITY_TLS_PUBKEY_FILE_PATH = "SECURITY_TLS_PUBKEY_FILE_PATH."+SHARED_PREF_NAME;

    /**
     * XCAP_ENABLED defaults to false. XCAP_XCAP_ROOT and XCAP_USERNAME have String defaults, and
     * XCAP_PASSWORD defaults to null, so reading the password with its fallback gives null until
     * it is set.
     */
    public static final String XCAP_ENABLED = "XCAP_ENABLED."+SHARED_PREF_NAME;
    public static final String XCAP_XCAP_ROOT = "XCAP_XCAP_ROOT."+SHARED_PREF_NAME;
    public static final String XCAP_USERNAME = "XCAP_USERNAME."+SHARED_PREF_NAME;
    public static final String XCAP_PASSWORD = "XCAP_PASSWORD."+SHARED_PREF_NAME;
    /**
     * MMICOMMAND_ROUTING and MMICOMMAND_ROVEOUT_TIME are ints, defaulting to 0 and 60.
     */
    public static final String MMICOMMAND_ROUTING = "MMICOMMAND_ROUTING."+SHARED_PREF_NAME;
    public static final String MMICOMMAND_ROVEOUT_TIME = "MMICOMMAND_ROVEOUT_TIME."+SHARED_PREF_NAME;
    /**
     * These two are the stored texts for the IR92_3WC key, "false" and "true" as Strings. That
     * makes IR92_3WC a String entry: it is read with getString and compared with equals, not read
     * with getBoolean.
     */
    public static final String NOT_USE_IR92_3WC =   "false";
    public static final String USE_IR92_3WC =   "true";
    public static final String IR92_3WC =   "IR92_3WC."+SHARED_PREF_NAME;
    public static final String NETWORK_NAME = "NETWORK_NAME." + SHARED_PREF_NAME;
    public static final String NETWORK_CELL_ID = "NETWORK_CELL_ID."+SHARED_PREF_NAME;
    /**
     * The CONFIG, ENGMENU and SETTINGS keys from here to the chat block form a grid. It crosses
     * ELLO_CALLING, WIFI_CALLING and HOME_LINE_CALLING with no access suffix, 3G, HSPA, LTE and
     * WIFI. Every default for this grid is boolean false, so each one reads as off until written.
     */
    public static final String ELLO_CALLING_CONFIG_PREFS = "ELLO_CALLING_CONFIG_PREFS."+SHARED_PREF_NAME;
    public static final String ELLO_CALLING_3G_CONFIG_PREFS = "ELLO_CALLING_3G_CONFIG_PREFS."+SHARED_PREF_NAME;
    public static final String ELLO_CALLING_HSPA_CONFIG_PREFS = "ELLO_CALLING_HSPA_CONFIG_PREFS."+SHARED_PREF_NAME;
    public static final String ELLO_CALLING_LTE_CONFIG_PREFS = "ELLO_CALLING_LTE_CONFIG_PREFS."+SHARED_PREF_NAME;
    public static final String ELLO_CALLING_WIFI_CONFIG_PREFS = "ELLO_CALLING_WIFI_CONFIG_PREFS."+SHARED_PREF_NAME;
    public static final String WIFI_CALLING_CONFIG_PREFS = "WIFI_CALLING_CONFIG_PREFS."+SHARED_PREF_NAME;
    public static final String WIFI_CALLING_3G_CONFIG_PREFS = "WIFI_CALLING_3G_CONFIG_PREFS."+SHARED_PREF_NAME;
    public static final String WIFI_CALLING_HSPA_CONFIG_PREFS = "WIFI_CALLING_HSPA_CONFIG_PREFS."+SHARED_PREF_NAME;
    public static final String WIFI_CALLING_LTE_CONFIG_PREFS = "WIFI_CALLING_LTE_CONFIG_PREFS."+SHARED_PREF_NAME;
    public static final String WIFI_CALLING_WIFI_CONFIG_PREFS = "WIFI_CALLING_WIFI_CONFIG_PREFS."+SHARED_PREF_NAME;
    public static final String HOME_LINE_CALLING_CONFIG_PREFS = "HOME_LINE_CALLING_CONFIG_PREFS."+SHARED_PREF_NAME;
    public static final String HOME_LINE_CALLING_3G_CONFIG_PREFS = "HOME_LINE_CALLING_3G_CONFIG_PREFS."+SHARED_PREF_NAME;
    public static final String HOME_LINE_CALLING_HSPA_CONFIG_PREFS = "HOME_LINE_CALLING_HSPA_CONFIG_PREFS."+SHARED_PREF_NAME;
    public static final String HOME_LINE_CALLING_LTE_CONFIG_PREFS = "HOME_LINE_CALLING_LTE_CONFIG_PREFS."+SHARED_PREF_NAME;
    public static final String HOME_LINE_CALLING_WIFI_CONFIG_PREFS = "HOME_LINE_CALLING_WIFI_CONFIG_PREFS."+SHARED_PREF_NAME;
    /**
     * These three SETTINGS keys, and WIFI_SMS_SETTINGS_PREFS below, have no dot before the suffix,
     * unlike the CONFIG and ENGMENU keys around them. Their stored text must stay exactly as
     * written.
     */
    public static final String WIFI_CALLING_SETTINGS_PREFS = "WIFI_CALLING_SETTINGS_PREFS"+SHARED_PREF_NAME;
    public static final String ELLO_CALLING_SETTINGS_PREFS = "ELLO_CALLING_SETTINGS_PREFS"+SHARED_PREF_NAME;
    public static final String HOME_LINE_CALLING_SETTINGS_PREFS = "HOME_LINE_CALLING_SETTINGS_PREFS"+SHARED_PREF_NAME;
    /**
     * An int key whose default, DEFAULT_RP_ACK_TIMER_CONFIG_PREFS, is 0.
     */
    public static final String RP_ACK_TIMER_CONFIG_PREFS = "RP_ACK_TIMER_CONFIG_PREFS."+SHARED_PREF_NAME;
    public static final String CALL_NO_CONVERSION = "CALL_NO_CONVERSION."+SHARED_PREF_NAME;
    public static final String WIFI_SMS_CONFIG_PREFS = "WIFI_SMS_CONFIG_PREFS."+SHARED_PREF_NAME;
    public static final String WIFI_SMS_SETTINGS_PREFS = "WIFI_SMS_SETTINGS_PREFS"+SHARED_PREF_NAME;
    public static final String WIFI_CALLING_LTE_ENGMENU_PREFS = "WIFI_CALLING_LTE_ENGMENU_PREFS."+SHARED_PREF_NAME;
    public static final String WIFI_CALLING_HSPA_ENGMENU_PREFS = "WIFI_CALLING_HSPA_ENGMENU_PREFS."+SHARED_PREF_NAME;
    public static final String WIFI_CALLING_3G_ENGMENU_PREFS = "WIFI_CALLING_3G_ENGMENU_PREFS."+SHARED_PREF_NAME;
    public static final String WIFI_CALLING_WIFI_ENGMENU_PREFS = "WIFI_CALLING_WIFI_ENGMENU_PREFS."+SHARED_PREF_NAME;
    public static final String WIFI_CALLING_ENGMENU_PREFS = "WIFI_CALLING_ENGMENU_PREFS."+SHARED_PREF_NAME;
    public static final String WIFI_SMS_ENGMENU_PREFS = "WIFI_SMS_ENGMENU_PREFS."+SHARED_PREF_NAME;
    public static final String ELLO_CALLING_LTE_ENGMENU_PREFS = "ELLO_CALLING_LTE_ENGMENU_PREFS."+SHARED_PREF_NAME;
    public static final String ELLO_CALLING_HSPA_ENGMENU_PREFS = "ELLO_CALLING_HSPA_ENGMENU_PREFS."+SHARED_PREF_NAME;
    public static final String ELLO_CALLING_3G_ENGMENU_PREFS = "ELLO_CALLING_3G_ENGMENU_PREFS."+SHARED_PREF_NAME;
    public static final String ELLO_CALLING_WIFI_ENGMENU_PREFS = "ELLO_CALLING_WIFI_ENGMENU_PREFS."+SHARED_PREF_NAME;
    public static final String ELLO_CALLING_ENGMENU_PREFS = "ELLO_CALLING_ENGMENU_PREFS."+SHARED_PREF_NAME;
    public static final String HOME_LINE_CALLING_LTE_ENGMENU_PREFS = "HOME_LINE_CALLING_LTE_ENGMENU_PREFS."+SHARED_PREF_NAME;
    public static final String HOME_LINE_CALLING_HSPA_ENGMENU_PREFS = "HOME_LINE_CALLING_HSPA_ENGMENU_PREFS."+SHARED_PREF_NAME;
    public static final String HOME_LINE_CALLING_3G_ENGMENU_PREFS = "HOME_LINE_CALLING_3G_ENGMENU_PREFS."+SHARED_PREF_NAME;
    public static final String HOME_LINE_CALLING_WIFI_ENGMENU_PREFS = "HOME_LINE_CALLING_WIFI_ENGMENU_PREFS."+SHARED_PREF_NAME;
    public static final String HOME_LINE_CALLING_ENGMENU_PREFS = "HOME_LINE_CALLING_ENGMENU_PREFS."+SHARED_PREF_NAME;
    /**
     * A value, not a key: it is plain URI text with no suffix. The key is SMS_SC_URI_CONFIG_PREFS
     * on the next line, and this field only supplies text a caller can fall back to.
     */
    public static final String DEFAUL_SMS_SC_URI_CONFIG_PREFS = "sip:+15550100000@172.18.50.46";
    public static final String SMS_SC_URI_CONFIG_PREFS = "SMS_SC_URI_CONFIG_PREFS."+SHARED_PREF_NAME;
    /**
     * The default for this key is DEFAULT_USER_CONF_DEFAULT_SMS_SETTING (false), whose name ends
     * without _PREFS.
     */
    public static final String USER_CONF_DEFAULT_SMS_SETTING_PREFS = "USER_CONF_DEFAULT_SMS_SETTING_PREFS."+SHARED_PREF_NAME;

    public static final String CHAT_SERVICE_CONFIG_PREFS = "CHAT_SERVICE_CONFIG_PREFS."+SHARED_PREF_NAME;
    public static final String CHAT_SERVICE_ENGMENU_PREFS = "CHAT_SERVICE_ENGMENU_PREFS."+SHARED_PREF_NAME;
    /**
     * The stored text reads "CHAT_SERVICE_SETTING_PREFS", singular, while the Java name is plural.
     * Existing entries are found by the singular text.
     */
    public static final String CHAT_SERVICE_SETTINGS_PREFS = "CHAT_SERVICE_SETTING_PREFS."+SHARED_PREF_NAME;
    public static final String GROUP_CHAT_SERVICE_CONFIG_PREFS = "GROUP_CHAT_SERVICE_CONFIG_PREFS."+SHARED_PREF_NAME;
    public static final String GROUP_CHAT_SERVICE_ENGMENU_PREFS = "GROUP_CHAT_SERVICE_ENGMENU_PREFS."+SHARED_PREF_NAME;
    public static final String GROUP_CHAT_SERVICE_SETTINGS_PREFS = "GROUP_CHAT_SERVICE_SETTINGS_PREFS."+SHARED_PREF_NAME;
    public static final String SERVICE_DISCOVERY_CONFIG_PREFS = "SERVICE_DISCOVERY_CONFIG_PREFS."+SHARED_PREF_NAME;
    public static final String SERVICE_DISCOVERY_ENGMENU_PREFS = "SERVICE_DISCOVERY_ENGMENU_PREFS."+SHARED_PREF_NAME;
    /**
     * Of the chat, group-chat, service-discovery and snapshot flags here, all default to false
     * except SERVICE_DISCOVERY_ENGMENU_PREFS, whose default is true.
     */
    public static final String SOCIAL_SNAPSHOT_PREFS = "SOCIAL_SNAPSHOT_PREFS."+SHARED_PREF_NAME;

    /**
     * The defaults give these mixed types. RINGTONE is a String (""), VIBRATE an int drawn from
     * the VIBRATE_ constants, and PLAYTONE_VIBRATE_SMSMMS and SETTING_STATE booleans defaulting to
     * true. MULTIPLE_CONTACT is a boolean defaulting to false.
     */
    public static final String NOTIFICATION_SETTINGS_RINGTONE = "NOTIFICATION_SETTINGS_RINGTONE." + SHARED_PREF_NAME;
    public static final String NOTIFICATION_SETTINGS_VIBRATE = "NOTIFICATION_SETTINGS_VIBRATE." + SHARED_PREF_NAME;
    public static final String NOTIFICATION_SETTINGS_PLAYTONE_VIBRATE_SMSMMS = "NOTIFICATION_SETTINGS_PLAYTONE_VIBRATE_SMSMMS." + SHARED_PREF_NAME;
    public static final String NOTIFICATION_MULTIPLE_CONTACT = "NOTIFICATION_MULTIPLE_CONTACT." + SHARED_PREF_NAME;
    public static final String NOTIFICATION_SETTING_STATE = "NOTIFICATION_SETTING_STATE." + SHARED_PREF_NAME;
    public static final int VIBRATE_ALWAYS = 0;
    public static final int VIBRATE_ONLY_WHEN_SILENT = 1;
    /**
     * VIBRATE_NEVER is the third stored int for NOTIFICATION_SETTINGS_VIBRATE. The valid range is
     * therefore 0 to 2.
     */
    public static final int VIBRATE_NEVER = 2;
    /**
     * An int counter key whose default is 0.
     */
    public static final String NOTIFICATION_TOTAL_EVENTS = "NOTIFICATION_TOTAL_EVENTS."+SHARED_PREF_NAME;

    /**
     * The name of a separate preferences file. It is written out in full rather than built from
     * SHARED_PREF_NAME, so changing SHARED_PREF_NAME would not move this file along with it.
     */
    public static final String BACKUP_SHARED_PREF_NAME = "com.ixvolia.ello.ngn.utils.NgnConfigurationEntry.BACKUP";
    public static final String ENCRYPTION_KEY_BACKUP = "<BACKUP_ENCRYPTION_KEY>";
    /**
     * Built as ENCRYPTION_KEY_BACKUP, a dot, then SHARED_PREF_NAME. Editing either part changes
     * the stored key text.
     */
    public static final String BACKUP_HASH_KEY = ENCRYPTION_KEY_BACKUP+"."+SHARED_PREF_NAME;

	/**
	 * The stored text begins "PREF_LAST_DIALED_NUM", not the Java name. Its default,
	 * DEFAULT_LAST_DIALED_NUM, is null.
	 */
	public static final String LAST_DIALED_NUM = "PREF_LAST_DIALED_NUM."+SHARED_PREF_NAME;
    /**
     * A boolean key defaulting to false, so it reads as not done on a fresh install.
     */
    public static final String GENERAL_APPLICATION_INIT_DONE = "GENERAL_APPLICATION_INIT_DONE."+SHARED_PREF_NAME;

	/**
	 * A plain value with no suffix, not a key. Exact-text comparisons against it must include the
	 * space and the plus sign. DEFAULT_NETWORK_PCSCF_DISCOVERY is a different text, "None".
	 */
	public static final String PCSCF_DISCOVERY_DNS_SRV = "DNS NAPTR+SRV";


    /**
     * These keys use mixed-case names and no dot before the suffix. EAP_METHOD, for example, is
     * "EAPMethodcom.ixvolia.ello.ngn.utils.NgnConfigurationEntry". Keep each text exactly as it is,
     * or stored values are no longer found.
     */
    public static final String EAP_METHOD = "EAPMethod"+SHARED_PREF_NAME;
    public static final String EAP_PASSWORD = "EAPPwd"+SHARED_PREF_NAME;
    public static final String IKE_LIFETIME = "IKELifeTime"+SHARED_PREF_NAME;
    public static final String IKE_ENCRYPTION_ALGORITHM = "IKEEncryptionAlgorithm"+SHARED_PREF_NAME;
    public static final String IKE_INTEGRITY_ALGORITHM = "IKEIntegrityAlgorithm"+SHARED_PREF_NAME;
    public static final String IKE_PSEUDO_RANDOM_FUNCTION = "IKEPseudorandomFunction"+SHARED_PREF_NAME;
    public static final String IKE_DIFFIEHELLMANGROUP = "IKEDiffieHellmanGroup"+SHARED_PREF_NAME;
    public static final String ESP_ENCRYPTION_ALGORITHM = "ESPEncryptionAlgorithm"+SHARED_PREF_NAME;
    public static final String ESP_INTEGRITY_ALGORITHM = "ESPIntegrityAlgorithm"+SHARED_PREF_NAME;
    /**
     * The IKE and ESP lifetimes default to Strings ("28800"). IKE_DIFFIEHELLMANGROUP's default is
     * an int (2), so that one key in this block is read with getInt while the rest are read with
     * getString.
     */
    public static final String ESP_LIFETIME = "ESPLifeTime"+SHARED_PREF_NAME;
    public static final String USE_SECURITY_HEADERS = "UseSecurityHeaders"+SHARED_PREF_NAME;
    public static final String SBC_CERT_URL = "SBCCert_URL"+SHARED_PREF_NAME;
    public static final String SBC_CERT_PATH = "SBCCert_PATH"+SHARED_PREF_NAME;
    public static final String SeGW_CERT_URL = "SeGWCert_URL"+SHARED_PREF_NAME;
    public static final String SeGW_CERT_PATH = "SeGWCert_PATH"+SHARED_PREF_NAME;
    public static final String SIP_SIGNALING_DSCP = "SIPSignallingDSCP"+SHARED_PREF_NAME;
    public static final String RTPMEDIA_DSCP = "RTPMediaDSCP"+SHARED_PREF_NAME;

    /**
     * These four keys are not final, so each can be redirected at run time in the same way as
     * ROVEOUT_SMS_ADDRESS. VERSION_CODE and LOGSIZE have int defaults, ANALYTICS_KEY a String, and
     * FLAG_VERSION_VALIDITY a Boolean.
     */
    public static String VERSION_CODE = "VERSION_CODE."+SHARED_PREF_NAME;
    /**
     * A plain value, not a key: there is no suffix. It holds the same text as DEFAULT_IDLE_DPD
     * further down.
     */
    public static String IDLE_DPD = "60";
    public static String ANALYTICS_KEY = "ANALYTICS_KEY."+SHARED_PREF_NAME;
    public static String LOGSIZE = "LOGSIZE."+SHARED_PREF_NAME;
    public static String FLAG_VERSION_VALIDITY = "FLAG_VERSION_VALIDITY."+SHARED_PREF_NAME;

    // defaults
    public static final boolean DEFAULT_WIFI_SMS_CONFIG_PREFS = false;
    /**
     * No code in this class ties a default to its key. The pairing holds only as long as callers
     * pass the matching DEFAULT_ field as the fallback of the matching accessor. For example,
     * getBoolean(WIFI_SMS_CONFIG_PREFS, DEFAULT_WIFI_SMS_CONFIG_PREFS) returns false until a value
     * is stored.
     */
    public static final boolean DEFAULT_WIFI_SMS_SETTINGS_PREFS = false;
    public static final boolean DEFAULT_WIFI_CALLING_LTE_ENGMENU_PREFS = false;
    public static final boolean DEFAULT_WIFI_CALLING_HSPA_ENGMENU_PREFS = false;
    public static final boolean DEFAULT_WIFI_CALLING_3G_ENGMENU_PREFS = false;
    public static final boolean DEFAULT_WIFI_CALLING_WIFI_ENGMENU_PREFS = false;
    public static final boolean DEFAULT_WIFI_CALLING_ENGMENU_PREFS = false;
    public static final boolean DEFAULT_WIFI_SMS_ENGMENU_PREFS = false;
    public static final boolean DEFAULT_WIFI_CALLING_LTE_CONFIG_PREFS = false;
    public static final boolean DEFAULT_WIFI_CALLING_HSPA_CONFIG_PREFS = false;
    public static final boolean DEFAULT_WIFI_CALLING_3G_CONFIG_PREFS = false;
    public static final boolean DEFAULT_WIFI_CALLING_WIFI_CONFIG_PREFS = false;
    public static final boolean DEFAULT_WIFI_CALLING_CONFIG_PREFS = false;
    public static final boolean DEFAULT_ELLO_CALLING_CONFIG_PREFS = false;
    public static final boolean DEFAULT_ELLO_CALLING_3G_CONFIG_PREFS = false;
    public static final boolean DEFAULT_ELLO_CALLING_HSPA_CONFIG_PREFS = false;
    public static final boolean DEFAULT_ELLO_CALLING_LTE_CONFIG_PREFS = false;
    public static final boolean DEFAULT_ELLO_CALLING_WIFI_CONFIG_PREFS = false;
    public static final boolean DEFAULT_ELLO_CALLING_3G_ENGMENU_PREFS = false;
    public static final boolean DEFAULT_ELLO_CALLING_HSPA_ENGMENU_PREFS = false;
    public static final boolean DEFAULT_ELLO_CALLING_LTE_ENGMENU_PREFS = false;
    public static final boolean DEFAULT_ELLO_CALLING_WIFI_ENGMENU_PREFS = false;
    public static final boolean DEFAULT_ELLO_CALLING_ENGMENU_PREFS = false;
    public static final boolean DEFAULT_HOME_LINE_CALLING_3G_CONFIG_PREFS = false;
    public static final boolean DEFAULT_HOME_LINE_CALLING_HSPA_CONFIG_PREFS = false;
    public static final boolean DEFAULT_HOME_LINE_CALLING_LTE_CONFIG_PREFS = false;
    public static final boolean DEFAULT_HOME_LINE_CALLING_WIFI_CONFIG_PREFS = false;
    public static final boolean DEFAULT_HOME_LINE_CALLING_CONFIG_PREFS = false;
    public static final boolean DEFAULT_HOME_LINE_CALLING_3G_ENGMENU_PREFS = false;
    public static final boolean DEFAULT_HOME_LINE_CALLING_HSPA_ENGMENU_PREFS = false;
    public static final boolean DEFAULT_HOME_LINE_CALLING_LTE_ENGMENU_PREFS = false;
    public static final boolean DEFAULT_HOME_LINE_CALLING_WIFI_ENGMENU_PREFS = false;
    public static final boolean DEFAULT_HOME_LINE_CALLING_ENGMENU_PREFS = false;

    public static final boolean DEFAULT_CHAT_SERVICE_CONFIG_PREFS = false;
    public static final boolean DEFAULT_GROUP_CHAT_SERVICE_CONFIG_PREFS = false;
    public static final boolean DEFAULT_SERVICE_DISCOVERY_CONFIG_PREFS = false;
    public static final boolean DEFAULT_SOCIAL_SNAPSHOT_PREFS = false;
    public static final boolean DEFAULT_USER_CONF_DEFAULT_SMS_SETTING = false;
    /**
     * Not final, like its key SC_REMOTE_TEST_IN_PROGRESS_PREF. Any code can reassign the fallback
     * itself, and later readers then see the new value.
     */
    public static boolean DEFAULT_SC_REMOTE_TEST_IN_PROGRESS_PREF = false;

    public static final String DEFAULT_LAST_DIALED_NUM = null;
    public static final String DEFAULT_CALL_STN_NUMBER = "";
    public static final String DEFAULT_CALL_STN_REMOTENUMBER = "";
	public static final String DEFAULT_ENGMENU_CALL_STN_NUMBER = "";
    /**
     * The long defaults here and below, such as CALL_DURATION, ACTIVATION_DATE, TIME_DELTA and
     * ABSOLUTE_TIME, require getLong and putLong. An entry written with putInt would not be
     * returned by getLong.
     */
    public static final long DEFAULT_CALL_DURATION = 0;
	
    public static final boolean DEFAULT_GENERAL_APPLICATION_INIT_DONE = false;
    /**
     * Defaults to true, so the first read on a fresh install reports a first launch until false is
     * written.
     */
    public static final boolean DEFAULT_ELLO_APP_FIRST_TIME_LAUNCH = true;

    public static final boolean DEFAULT_GENERAL_SHOW_WELCOME_SCREEN = true;
    public static final String DEFAULT_OPERATOR_ID = "ExampleOperator";
    public static final String DEFAULT_OPERATOR_MODE="";
    public static final String DEFAULT_CLIENT_OS = "Android";
    public static final String DEFAULT_CLIENT_VERSION = "1.0";
    public static final String DEFAULT_CLIENT_PRODUCT_ID = "Ello";
    public static final String DEFAULT_IDENTITY_DISPLAY_NAME = "";
    public static final String DEFAULT_IDENTITY_IMPI = "";
    public static final String DEFAULT_IDENTITY_IMPU = "";
    public static final String DEFAULT_IDENTITY_PASSWORD = "";
    public static final String DEFAULT_GENERAL_ENUM_DOMAIN = "e164.org";
	public static final String DEFAULT_COUNTRYCODE = "US";

    public static final boolean DEFAULT_RCS_HACK_SMS = false;
    public static final boolean DEFAULT_RCS_USE_BINARY_SMS = false;
    public static final boolean DEFAULT_RCS_USE_BINARY_SM = false;
    public static final boolean DEFAULT_RCS_USE_MSRP_SUCCESS = false;
    public static final boolean DEFAULT_RCS_USE_MSRP_FAILURE = true;
    public static final boolean DEFAULT_RCS_USE_MWI = false;
    public static final boolean DEFAULT_RCS_USE_OMAFDR = false;
    public static final boolean DEFAULT_RCS_USE_PARTIAL_PUB = false;
    public static final boolean DEFAULT_RCS_USE_PRESENCE = false;
    public static final boolean DEFAULT_RCS_USE_RLS = false;
    public static final String DEFAULT_RCS_SMSC = "sip:+331000000000@operator.example";
    public static final String DEFAULT_RCS_FREE_TEXT = "Hello world";
    public static final String DEFAULT_RCS_CONF_FACT = "sip:Conference-Factory@ims.example";
    /**
     * SMS_SEGMENT_SIZE is an int key with this default of 90. DEFAULT_TEXT_LIMIT_PER_MESSAGE
     * (10000) goes with GENERAL_TEXT_LIMIT_PER_MESSAGE, and DEFAULT_TEXT_LIMIT_PER_SMS_MESSAGE
     * (512) has no key of its own here.
     */
    public static final int DEFAULT_SMS_SEGMENT_SIZE = 90;
    public static final int DEFAULT_TEXT_LIMIT_PER_MESSAGE = 10000;
    public static final int DEFAULT_TEXT_LIMIT_PER_SMS_MESSAGE = 512;
    public static final int DEFAULT_GENERAL_EMOTICONS_KEYBOARD_HEIGHT_HDPI = 350;
    public static final int DEFAULT_GENERAL_EMOTICONS_KEYBOARD_HEIGHT_MDPI = 220;
    public static final int DEFAULT_GENERAL_EMOTICONS_KEYBOARD_HEIGHT_XHDPI = 447;
    public static final int DEFAULT_EMOTICONS_LIMIT_PER_MESSAGE = 50;
    public static final int DEFAULT_CONVERSION_MIN_DIGITS = 6;
    public static final String DEFAULT_RCS_AVATAR_PATH = "";
    /**
     * An NgnPresenceStatus value, not a String or int. It cannot be passed directly as a
     * SharedPreferences fallback and must be converted to and from whatever form RCS_STATUS is
     * stored in.
     */
    public static final NgnPresenceStatus DEFAULT_RCS_STATUS = NgnPresenceStatus.Online;
    public static final String DEFAULT_DISCOVER_ADDED_CONTACTS = null;
    public static final String DEFAULT_DISCOVER_DELETED_CONTACTS = null;

    public static final boolean DEFAULT_DISCOVERY_STATUS = false;
    public static final boolean DEFAULT_DISCOVERY_AUTH_CONFIRMATION = false;
    public static final boolean DEFAULT_LOCATION_INFO_AUTH = false;
    /**
     * The default is the String "true", not a boolean. DEFAULT_LOCATION_INFO_AUTH just above is a
     * real boolean, so these two AUTH keys are read with different accessors.
     */
    public static final String DEFAULT_NUMBER_EXPANSION_AUTH = "true";

    /**
     * A null fallback, so getString(HOME_LINE_URI, DEFAULT_HOME_LINE_URI) returns null until a URI
     * is stored.
     */
    public static final String DEFAULT_HOME_LINE_URI = null;
    public static final boolean DEFAULT_NETWORK_USE_3G = true;
    public static final boolean DEFAULT_NETWORK_USE_WIFI = true;
    public static final boolean DEFAULT_NETWORK_USE_PRECONDITION = false;
    public static final boolean DEFAULT_NETWORK_USE_EARLY_IMS = false;
    public static final String DEFAULT_NETWORK_PCSCF_HOST = "demo1.ims.example";
    /**
     * 6000 here and 6001 for DEFAULT_NETWORK_TLS_PORT are separate int entries. Changing one does
     * not move the other.
     */
    public static final int DEFAULT_NETWORK_PCSCF_PORT = 6000;
    public static final boolean DEFAULT_NETWORK_USE_SECAGREE_TLS = false;
    public static final boolean DEFAULT_NETWORK_USE_SIGCOMP = false;
    public static final boolean DEFAULT_NETWORK_USE_KEEPALIVE = true;
    public static final String DEFAULT_NETWORK_TRANSPORT = "tcp";
    public static final int DEFAULT_NETWORK_PONG_TIMER = 0;
    public static final int DEFAULT_NETWORK_PING_TIMER = 120;
    public static final int DEFAULT_NETWORK_REGISTRATION_TIMEOUT = 600;
    public static final int DEFAULT_NETWORK_HYSTERESIS_TIMER = 15;
    public static final int DEFAULT_NETWORK_QOS_UPDATE_TIMEOUT = 15;
    public static final String DEFAULT_NETWORK_REALM = "ims.example";
    public static final String DEFAULT_NETWORK_PCSCF_DISCOVERY = "None";
    public static final int DEFAULT_NETWORK_SOC_TIMER = 100;
    public static final int DEFAULT_NETWORK_TLS_PORT = 6001;
    public static final String DEFAULT_NETWORK_IP_VERSION = "ipv4";
    public static final String DEFAULT_NETWORK_CELL_ID = "31012000102FFFFFFF";
    public static final String DEFAULT_NETWORK_SESSION_TIMER_REFRESHER = "uac";
    /**
     * An int of 0 for NETWORK_SESSION_TIMER_TIMEOUT_VALUE.
     * DEFAULT_NETWORK_SESSION_TIMER_REFRESHER, just above, has no key with a matching name in this
     * class.
     */
    public static final int DEFAULT_NETWORK_SESSION_TIMER_TIMEOUT_VALUE = 0;

    public static final String DEFAULT_IPSEC_FQDN = "segw94.ims.example";
    /**
     * This is the four-letter String "null", not the null reference. A null check on the result of
     * getString with this fallback is false, so only an equals comparison with this text spots the
     * default.
     */
    public static final String DEFAULT_IPSEC_PSKEY = "null";

    public static final boolean DEFAULT_QOS_USE_SESSION_TIMERS = true;
    /**
     * An int default for the key that has no dot in its text. 600000 fits within int range, so
     * getInt works.
     */
    public static final int DEFAULT_QOS_SIP_SESSIONS_TIMEOUT = 600000;
    public static final int DEFAULT_QOS_SIP_CALLS_TIMEOUT = 3600;
    public static final String DEFAULT_QOS_REFRESHER = "UAC";
    public static final String DEFAULT_RESPONSE_ROUTING = "proxy";
    public static final int DEFAULT_THRESHOLD_ROVEIN_CELLULAR_ENGMENU = 0;
    public static final int DEFAULT_THRESHOLD_ROVEOUT_CONFIG_SETTINGS = -201;
    public static final int DEFAULT_THRESHOLD_ROVEIN_CONFIG_SETTINGS = -201;
    public static final int DEFAULT_THRESHOLD_HANDOUT_WIFI_RSSI = -200;

    /**
     * QOS_PRECOND_BANDWIDTH_LEVEL defaults to an int taken from swigValue(), while the three
     * defaults below take the enum's toString() text. That makes the bandwidth level an int entry
     * and the video size, strength and type String entries. Because these call methods, they are
     * set when this class is initialized rather than inlined into other classes.
     */
    public static final int DEFAULT_QOS_PRECOND_BANDWIDTH_LEVEL = tmedia_bandwidth_level_t.tmedia_bl_unrestricted.swigValue();
    public static final String DEFAULT_QOS_PREF_VIDEO_SIZE = tmedia_pref_video_size_t.tmedia_pref_video_size_cif.toString();
    public static final String DEFAULT_QOS_PRECOND_STRENGTH = tmedia_qos_strength_t.tmedia_qos_strength_none.toString();
    public static final String DEFAULT_QOS_PRECOND_TYPE = tmedia_qos_stype_t.tmedia_qos_stype_none.toString();

    public static final boolean DEFAULT_NATT_USE_ICE = false;
    public static final String DEFAULT_NATT_STUN_SERVER = "numb.viagenie.ca";
    public static final int DEFAULT_NATT_STUN_PORT = 3478;
    public static final boolean DEFAULT_NATT_STUN_DISCO = false;
    public static final boolean DEFAULT_NATT_USE_STUN = false;
    public static final boolean DEFAULT_NATT_HACK_AOR = false;
    public static final int DEFAULT_NATT_HACK_AOR_TIMEOUT = 2000;

    public static final String DEFAULT_SECURITY_IMSAKA_AMF = "0x0000";
    public static final String DEFAULT_SECURITY_IMSAKA_OPID = "0x00000000000000000000000000000000";
    public static final String DEFAULT_SECURITY_IPSEC_CA_FILE_NAME = "sgwca.crt";
    public static final String DEFAULT_SECURITY_IPSEC_CA_FILE_PATH = "sgwca.pem";
    public static final String DEFAULT_SECURITY_TLS_CA_FILE_NAME = "sbcca.crt";
    public static final String DEFAULT_SECURITY_TLS_CA_FILE_PATH = "sbcca.pem";
    public static final boolean DEFAULT_SECURITY_TLS_VERIFY_CERTS = true;
    /**
     * The SRTP mode is kept as the tinyWRAP enum's text, like the QoS Strings above. Changing the
     * enum's naming would leave stored text that no longer matches.
     */
    public static final String DEFAULT_SECURITY_SRTP_MODE = tmedia_srtp_mode_t.tmedia_srtp_mode_none.toString();
    public static final String DEFAULT_SECURITY_TLS_PRIVKEY_FILE_PATH = null;
    public static final String DEFAULT_SECURITY_TLS_PUBKEY_FILE_PATH = null;

    public static final boolean DEFAULT_XCAP_ENABLED = false;
    public static final String DEFAULT_XCAP_ROOT = "http://doubango.org:8080/services";
    public static final String DEFAULT_XCAP_USERNAME = "sip:johndoe@doubango.org";
    public static final String DEFAULT_XCAP_PASSWORD = null;

    public static final String DEFAULT_MEDIA_PROFILE = tmedia_profile_t.tmedia_profile_default.toString();
    /**
     * An int mask made by OR-ing the swigValue() of twelve codec ids. The ids are PCMA, PCMU, the
     * two AMR-NB and two AMR-WB variants, G.729AB, H.264 BP, VP8, H.263+, H.263 and G.722. A test
     * such as (mask & id) != 0 finds a codec only if each id occupies its own bits.
     */
    public static final int DEFAULT_MEDIA_CODECS = (
            tdav_codec_id_t.tdav_codec_id_pcma.swigValue() |
                    tdav_codec_id_t.tdav_codec_id_pcmu.swigValue() |
                    tdav_codec_id_t.tdav_codec_id_amr_nb_oa.swigValue() |
                    tdav_codec_id_t.tdav_codec_id_amr_nb_be.swigValue() |
                    tdav_codec_id_t.tdav_codec_id_g729ab.swigValue() |
                    tdav_codec_id_t.tdav_codec_id_amr_wb_oa.swigValue() |
                    tdav_codec_id_t.tdav_codec_id_amr_wb_be.swigValue() |
                    tdav_codec_id_t.tdav_codec_id_h264_bp.swigValue() |
                    tdav_codec_id_t.tdav_codec_id_vp8.swigValue() |
                    tdav_codec_id_t.tdav_codec_id_h263p.swigValue() |
                    tdav_codec_id_t.tdav_codec_id_h263.swigValue() |
                    tdav_codec_id_t.tdav_codec_id_g722.swigValue()
    );
    /**
     * Gains and the resampler quality are ints, and both attenuations are floats defaulting to
     * 1.0f. DEFAULT_MEDIA_AUDIO_PRODUCER_GAIN_S2 (3) is a second producer-gain number that no key
     * here names.
     */
    public static final int DEFAULT_MEDIA_AUDIO_RESAMPLER_QUALITY = 0;
    public static final int DEFAULT_MEDIA_AUDIO_PRODUCER_GAIN = 0;
    public static final int DEFAULT_MEDIA_AUDIO_PRODUCER_GAIN_S2 = 3;
    public static final float DEFAULT_MEDIA_AUDIO_PRODUCER_ATTENUATION = 1.0f;
    public static final int DEFAULT_MEDIA_AUDIO_CONSUMER_GAIN = 0;
    public static final float DEFAULT_MEDIA_AUDIO_CONSUMER_ATTENUATION = 1.0f;

    /**
     * ACTIVE_REFRESH_TIMER is an int defaulting to 30. DEFAULT_RECEIVER_ACTIVE_REFRESH_TIMER (120)
     * is a separate number with no key of its own.
     */
    public static final int DEFAULT_ACTIVE_REFRESH_TIMER = 30;
    public static final int DEFAULT_RECEIVER_ACTIVE_REFRESH_TIMER = 120;
    /**
     * Not final, so other code can reassign the fallback that CALL_DIRECTION reads with.
     */
    public static boolean DEFAULT_CALL_DIRECTION = false;

    public static final int DEFAULT_HANDOUT_STATUS = 0;
    public static final double DEFAULT_HANDOUT_JITTER_THRESHOLD = 1000;
    public static final int DEFAULT_HANDOUT_PACKET_LOSS_THRESHOLD = 100;
    public static final int DEFAULT_MMICOMMAND_ROUTING = 0;
    public static final int DEFAULT_MMICOMMAND_ROVEOUT_TIME = 60;




    /**
     * DEFAULT_USE_SECURITY_HEADERS and DEFAULT_VERSION_CODE are not final, unlike most defaults.
     * DEFAULT_VERSION_CODE's -1 differs from any stored code that is zero or positive, so it marks
     * an entry never written.
     */
    public static boolean DEFAULT_USE_SECURITY_HEADERS = false;
    public static final int     DEFAULT_ELLO_APP_VERSION = 0;
    public static int     DEFAULT_VERSION_CODE = -1;
    public static final int     DEFAULT_CALL_WAITING_TIME = 30;
    public static final String  DEFAULT_ELLO_APP_VERSION_NAME = null;
    public static final int    DEFAULT_ACTIVATION_MAX_GROUP_RECIPIENTS = 10;
    public static final int     DEFAULT_RP_ACK_TIMER_CONFIG_PREFS = 0;
    /**
     * An int, so CLIENT_VERSION_NAME is read with getInt. DEFAULT_ELLO_APP_VERSION_NAME above is a
     * null String for a different key.
     */
    public static final int     DEFAULT_CLIENT_VERSION_NAME = 0;
    public static final String  DEFAULT_ACCESS_TYPE = "";
    public static final String  DEFAULT_ACTIVATION_AUTH_TYPE = "";
    public static final String  DEFAULT_ACTIVATION_MSISDN = "";
    public static final String  DEFAULT_ACTIVATION_SEGW_FQDN = "";
    /**
     * A String ("") for a port, unlike DEFAULT_NETWORK_PCSCF_PORT, which is an int.
     */
    public static final String  DEFAULT_ACTIVATION_PCSCF_PORT = "";
    public static final String  DEFAULT_ACTIVATION_IMSI = "";
    public static final String  DEFAULT_ACTIVATION_EXPIRY = "";
    public static final long    DEFAULT_ACTIVATION_DATE = 0;
    public static final String  DEFAULT_ACTIVATION_VALIDITY = "";
    public static final boolean DEFAULT_ACTIVATION_STATUS = false;
    public static final String  DEFAULT_ACTIVATION_TOKEN = "";
    public static final String  DEFAULT_ACTIVATION_VERSION = "";
    public static final String  DEFAULT_ACTIVATION_MIN_VERSION = "3.0";
    /**
     * ACTIVATION_URL_STAGE1 and ACTIVATION_URL_STAGE2 have four default Strings, split by INET and
     * CELLULAR prefixes. The CELLULAR stage-2 value is the only one with an https scheme; the
     * other three use http.
     */
    public static final String  DEFAULT_INET_ACTIVATION_URL_STAGE1 = "http://activation.example/activation-server/2.0/activate";
    public static final String  DEFAULT_INET_ACTIVATION_URL_STAGE2 = "http://activation.example/activation-server/2.0/activate";
    public static final String  DEFAULT_CELLULAR_ACTIVATION_URL_STAGE1 = "http://activation.example/activation-server/2.0/activate";
    public static final String  DEFAULT_CELLULAR_ACTIVATION_URL_STAGE2 = "https://activation.example/activation-server/2.0/activate";
    /**
     * DISCOVERY_URL falls back to null, so a read gives null until a URL is stored.
     */
    public static final String  DEFAULT_DISCOVERY_URL = null;
    /**
     * The contact and subscriber URLs end with "?". Callers append query parameters straight after
     * them and must not add a second question mark.
     */
    public static final String  DEFAULT_GET_CONTACT_URL = "http://qa-server-1.discovery.example/discovery-server/1.0/contact?";
    public static final String  DEFAULT_REGISTER_SUBSCRIBE_URL = "http://qa-server-1.discovery.example/discovery-server/1.0/subscriber?";
    public static final String  DEFAULT_UPLOAD_CONTACT_URL = "http://qa-server-1.discovery.example/discovery-server/1.0/contact?";

    /**
     * A long, so ACTIVATION_VERSION_VALIDITY_TIMER is read with getLong, while PANI_VALIDITY_TIMER
     * below is an int.
     */
    public static final long    DEFAULT_ACTIVATION_VERSION_VALIDITY_TIMER = 1728000L;
    public static final int     DEFAULT_PANI_VALIDITY_TIMER = 30;

    /**
     * A String "false", not a boolean. PULL_BACK_SERVICE is read with getString and compared by
     * text.
     */
    public static final String DEFAULT_PULL_BACK_SERVICE = "false";

    public static final boolean DEFAULT_CHAT_SERVICE_SETTINGS_PREFS = false;
    public static final boolean DEFAULT_GROUP_CHAT_SERVICE_SETTINGS_PREFS = false;
    public static final boolean DEFAULT_ELLO_CALLING_SETTINGS_PREFS = false;
    public static final boolean DEFAULT_HOME_LINE_CALLING_SETTINGS_PREFS = false;
    public static final boolean DEFAULT_WIFI_CALLING_SETTINGS_PREFS = false;

    public static final boolean DEFAULT_CHAT_SERVICE_ENGMENU_PREFS = false;
    public static final boolean DEFAULT_GROUP_CHAT_SERVICE_ENGMENU_PREFS = false;
    /**
     * The only true default among the service CONFIG, ENGMENU and SETTINGS flags in this section.
     */
    public static final boolean DEFAULT_SERVICE_DISCOVERY_ENGMENU_PREFS = true;

    public static final boolean DEFAULT_GENERAL_AEC = true;
    public static final boolean DEFAULT_GENERAL_VAD = false;
    public static final int DEFAULT_GENERAL_ECHO_TAIL  = 200;
    public static final boolean DEFAULT_GENERAL_USE_ECHO_TAIL_ADAPTIVE  = true;
    public static final boolean DEFAULT_GENERAL_NR = true;
    public static final boolean DEFAULT_GENERAL_USE_FFC = true;
    /**
     * A float, so GENERAL_AUDIO_PLAY_LEVEL is read with getFloat. GENERAL_ECHO_TAIL above is an
     * int.
     */
    public static final float DEFAULT_GENERAL_AUDIO_PLAY_LEVEL  = 1.0f;
    public static final boolean DEFAULT_GENERAL_AUTOSTART  = true;
    public static final boolean DEFAULT_GENERAL_AUTOSTART_VIDEO = true;
    public static final boolean DEFAULT_GENERAL_FULL_SCREEN_VIDEO = true;
    public static final boolean DEFAULT_GENERAL_INTERCEPT_OUTGOING_CALLS = true;
    public static final boolean DEFAULT_GENERAL_EVENT_CHAT_UPDATED = false;
    public static final boolean DEFAULT_GENERAL_SEND_DEVICE_INFO = false;
    /**
     * A key that is not final, with a mixed-case name and no dot before the suffix. Its default is
     * DEFAULT_SC_REMOTE_TEST_IN_PROGRESS_PREF.
     */
    public static String SC_REMOTE_TEST_IN_PROGRESS_PREF = "RemoteTestInProgress" + SHARED_PREF_NAME;

    public static final String DEFAULT_NOTIFICATION_DISPLAY_NAME = null;
    public static final String DEFAULT_NOTIFICATION_TICKER_TEXT = null;
    public static final String DEFAULT_NOTIFICATION_NUMBER = null;

    public static final String DEFAULT_NOTIFICATION_SNIPPET = null;
    public static final String DEFAULT_PREF_SELECTED_WALLPAPER = null;

    public static final boolean DEFAULT_MMS_AUTO_RETRIEVE_SETTING_STATE = true;
    public static final boolean DEFAULT_MMS_GROUP_MMS = true;

    public static final String DEFAULT_MMS_PROXY_CONFIG_SETTINGS = null;
    public static final int DEFAULT_MMS_PORT_CONFIG_SETTINGS = 0;
    public static final String DEFAULT_MMSC_URL_CONFIG_SETTINGS = "";
    /**
     * An int default for MMS_MAX_FILE_SIZE_CONFIG_SETTINGS, so the key is read with getInt.
     */
    public static final int DEFAULT_MMS_MAX_FILE_SIZE_CONFIG_SETTINGS = 307200;

    public static final boolean DEFAULT_MMS_ROAMING_AUTO_RETRIEVE_SETTING_STATE = false;


    /**
     * Set from the named constants above, so these two defaults are 0 (view by first name) and 1
     * (sort by last name).
     */
    public static final int DEFAULT_SETTINGS_VIEW_CONTACT_NAME_AS = VIEW_CONTACT_NAME_AS_FIRST_NAME;
    public static final int DEFAULT_SETTINGS_SORT_LIST = SORT_LIST_BY_LAST_NAME;
    public static final int DEFAULT_LOG_LEVEL_SETTINGS = 3;

    public static final String DEFAULT_NOTIFICATION_SETTINGS_RINGTONE = "";
    /**
     * Holds the same empty text as DEFAULT_NOTIFICATION_SETTINGS_RINGTONE, but it is a separate
     * field; changing one leaves the other as it was.
     */
    public static final String DEFAULT_RINGTONE = "";
    public static final int DEFAULT_NOTIFICATION_SETTINGS_VIBRATE = VIBRATE_ONLY_WHEN_SILENT;        // 0 = ALWAYS, 1 = ONLY WHEN SILENT
    public static final boolean DEFAULT_NOTIFICATION_SETTINGS_PLAYTONE_VIBRATE_SMSMMS = true;
    public static final boolean DEFAULT_NOTIFICATION_MULTIPLE_CONTACT = false;
    public static final boolean DEFAULT_NOTIFICATION_SETTING_STATE = true;
    public static final int DEFAULT_NOTIFICATION_TOTAL_EVENTS = 0;

    /**
     * An int default of 3 for IMS_CONFERENCE_MAX_USERS.
     */
    public static final int DEFAULT_IMS_CONFERENCE_MAX_USERS = 3;

    /**
     * These fallbacks are all null Strings. Reads of the matching keys return null until a value
     * is written.
     */
    public static final String DEFAULT_WIFI_CALLING_CONFERENCE_FACT_URI = null;

    public static final String DEFAULT_GCM_SENDER_ID = null;
    public static final String DEFAULT_DISCOVER_MSISDN = null;
    public static final String DEFAULT_DISCOVER_PASSWORD = null;
    public static final String DEFAULT_EXPIRY_POPUP_DISPLAY_DATE = null;

    public static final long    DEFAULT_TIME_DELTA = 0;
    public static final long    DEFAULT_ABSOLUTE_TIME = 0;
    /**
     * Not final, so the fallback for ROVEOUT_SMS_ADDRESS can be reassigned at run time, just as
     * the key itself can.
     */
    public static String DEFAULT_ROVEOUT_SMS_ADDRESS = "";

    public static final String DEFAULT_SMART_CHAT_DB_PULL_PATH = "//sdcard//Download//smartchat.db";

    public static final long   DEFAULT_NOTIFICATION_TIME_STAMP = 0;

    /**
     * The certificate path and URL defaults are non-final nulls, so reads of the SBC and SeGW cert
     * keys give null until something is stored or these fields are reassigned.
     */
    public static String DEFAULT_SBC_CERT_PATH = null;
    public static String DEFAULT_SeGW_CERT_PATH = null;

    public static String DEFAULT_ANALYTICS_KEY = "";
    /**
     * An int, so LOGSIZE is read with getInt. Like the key, this default is not final.
     */
    public static int DEFAULT_LOGSIZE = 50000;

    public static String DEFAULT_SBC_CERT_URL = null;
    public static String DEFAULT_SeGW_CERT_URL = null;
    /**
     * Defaults for the mixed-case EAP, IKE and ESP keys, and none of them is final. Algorithm
     * names and lifetimes are Strings; only the Diffie-Hellman group is an int.
     */
    public static String DEFAULT_EAP_METHOD = "md5";
    public static String DEFAULT_EAP_PASSWORD = "<EAP_PASSWORD>";
    public static String DEFAULT_IKE_LIFETIME = "28800";
    public static String DEFAULT_IKE_ENCRYPTION_ALGORITHM = "3DES-CBC";
    public static String DEFAULT_IKE_INTEGRITY_ALGORITHM = "HMAC-SHA1-96";
    public static String DEFAULT_IKE_PSEUDO_RANDOM_FUNCTION = "HMAC-SHA1";
    public static int DEFAULT_IKE_DIFFIEHELLMANGROUP = 2;
    public static String DEFAULT_ESP_ENCRYPTION_ALGORITHM = "AES-CBC-128";
    public static String DEFAULT_ESP_INTEGRITY_ALGORITHM = "HMAC-SHA1-96";
    public static String DEFAULT_ESP_LIFETIME = "28800";


    /**
     * An int with no key in this class, so no stored setting changes it.
     */
    public static final int DEFAULT_DISC_BACKOFF = 10000;
    public static String DEFAULT_IDLE_DPD = "60";
    /**
     * Int defaults for SIP_SIGNALING_DSCP and RTPMEDIA_DSCP. Both are non-final, and both lie
     * within 0 to 63, the range of a six-bit DSCP field.
     */
    public static int DEFAULT_SIP_SIGNALING_DSCP = 32;
    public static int DEFAULT_RTPMEDIA_DSCP = 46;

    /**
     * A boxed Boolean rather than a boolean. It unboxes automatically where a boolean is needed,
     * which works only while the field is not null.
     */
    public static Boolean DEFAULT_FLAG_VERSION_VALIDITY = false;

    /**
     * Equal to SHARED_PREF_NAME and private, so only code inside this class can refer to it.
     */
    private static final String TAG = SHARED_PREF_NAME;
}

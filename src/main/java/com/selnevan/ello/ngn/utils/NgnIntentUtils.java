/*
 * Collects the string constants used as Android intent action names and extra keys, plus two small
 * enums and a few int codes, in one interface with no behaviour. Every field of an interface is
 * implicitly public, static and final. Each one here is a compile-time constant that javac copies
 * into the classes that read it, so a changed value reaches those classes only after they are
 * recompiled. Senders and receivers match on the exact string text.
 */
package com.selnevan.ello.ngn.utils;

public interface NgnIntentUtils {

	/**
	 * Kinds of database change; as a member of an interface the enum is implicitly public and
	 * static. Declaration order fixes ordinal(), so reordering changes any ordinal that was stored
	 * or sent.
	 */
	public enum DBChangeType{
		UPDATE,
		INSERT,
		DELETE,
		BULK;
	}

	/**
	 * Declared without modifiers, yet as an interface field it is still public, static and final
	 * like the rest.
	 */
	public String ACTION_GROUP_DELIVERY_STATUS_UPDATE = "com.selnevan.ello.GROUP_DELIVERY_STATUS_UPDATE";

	/**
	 * Constant names are mixed case, so valueOf accepts only Success, Failure and Intermediate; a
	 * lower-case string makes it throw IllegalArgumentException.
	 */
	public enum UssdResponseType{
		Success,
		Failure,
		Intermediate;
	}

	/**
	 * These two use the prefix com.ixvolia.ello. rather than com.selnevan.ello., and receivers must
	 * match that exact text. Concatenating literals still gives a compile-time constant.
	 */
	public static final String ACTION_DRAFT_CREATED = "com.ixvolia.ello."+"draftscreated";
	public static final String ACTION_DRAFT_REFRESH = "com.ixvolia.ello."+"draftsrefresh";

	/**
	 * Extras are looked up by key text alone, so two keys clash only if their strings are equal;
	 * these are bare lowercase words without a package prefix.
	 */
	public static final String EXTRA_CONTACT_ID = "contact_id";
	public static final String EXTRA_IS_GROUP = "is_group";
	public static final String EXTRA_GROUP_ID = "group_id";
	public static final String EXTRA_GROUP_NAME = "group_name";
	public static final String EXTRA_THREAD_ID = "thread_id";
	public static final String EXTRA_CONTACT_NAME = "contact_name";
	public static final String EXTRA_CONTACT_NUMBER = "contact_number";
	public static final String EXTRA_SESSION_ID = "session_id";
	public static final String EXTRA_MESSAGE_ID = "message_id";
	public static final String EXTRA_CALL_TYPE = "voice_call_type";
    public static final String EXTRA_CALL_CATEGORY = "call_category";
	public static final String EXTRA_IS_MT_VOICE_CALL = "is_mt_voice_call";
	public static final String EXTRA_LAUNCH_FROM_DIALER = "launch_from_dialer";
	public static final String EXTRA_DISPLAY_TNC = "display_t_and_c";
	public static final String EXTRA_DISPLAY_PRIVACY_PLCY = "display_privacy_policy";

	/**
	 * The text ends in ACTION_DB_UPDATE, not SMART_CHAT_DB_UPDATE; receivers compare the string
	 * value, never the Java name.
	 */
	public static final String ACTION_SMART_CHAT_DB_UPDATE = "com.selnevan.ello.ACTION_DB_UPDATE";

	public static final String EXTRA_TYPE = "type";
	public static final String EXTRA_COMMAND = "command";
	public static final String EXTRA_DB_CHANGE_TYPE = "db_change_type";
	public static final String EXTRA_IS_CONTACT_UPDATE = "is_contact_update";
	public static final String EXTRA_IS_GROUP_RELATED_UPDATE = "is_group_rltd_update";
	public static final String EXTRA_RECEIVER = "receiver";

	/**
	 * Each string here has different text, so equals comparisons never confuse two of them;
	 * EXTRA_TYPE_MOSMS_INTENT's text is smscallintent and EXTRA_REFRESH_TIME's is refreshTime, and
	 * matches need that exact text.
	 */
	public static final String EXTRA_TYPE_SHORTCUT = "shortcut";
	public static final String EXTRA_TYPE_NOTIFY = "notify";
	public static final String EXTRA_TYPE_INCOMING = "incoming";
	public static final String EXTRA_TYPE_DECLINE = "decline";
	public static final String EXTRA_TYPE_FINISH = "finish";
	public static final String EXTRA_TYPE_MOCALL_INTENT = "mocallintent";
	public static final String EXTRA_TYPE_MOSMS_INTENT = "smscallintent";
	public static final String EXTRA_MEMBER_LIST = "member_list";
	public static final String EXTRA_TAB = "tab";
	public static final String EXTRA_REFRESH_TIME = "refreshTime";

	/**
	 * Both keys are camel case, and EXTRA_DATA's text is responseXML; reading with any other
	 * literal finds no extra.
	 */
	public static final String EXTRA_RESPONSE_TYPE = "responseType";
	public static final String EXTRA_DATA = "responseXML";

	/**
	 * The same fields as the contact and session keys above, but each key has a bg_ prefix, so
	 * both sets can travel in one intent without overwriting each other.
	 */
	public static final String EXTRA_BG_CALL_CONTACT_NAME = "bg_contact_name";
	public static final String EXTRA_BG_CALL_CONTACT_NUMBER = "bg_contact_number";
	public static final String EXTRA_BG_CALL_CONTACT_ID = "bg_contact_id";
	public static final String EXTRA_BG_CALL_SESSION_ID = "bg_session_id";

	public static final String EXTRA_EVENT_TYPE = "event_type";
	public static final String EXTRA_EVENT_ID = "event_id";

	public static final String EXTRA_IS_MMI_ALERT = "is_mmi_alert_msg";
	public static final String EXTRA_MMI_MSG = "mmi_msg";

	/**
	 * Unlike most keys here, these two carry the com.selnevan.ello. prefix inside the key text.
	 */
	public static final String EXTRA_USSD_SESSIONID = "com.selnevan.ello.ussd_sessionid";
	public static final String EXTRA_USSD_CODE = "com.selnevan.ello.ussd_code";

	public static final String EXTRA_IS_ACTIVE = "active";
	public static final String EXTRA_IS_USSD_PROGRESSDIALOG = "is_ussd_progress_dialog";
	public static final String EXTRA_FROM_URI = "from_uri";
	public static final String EXTRA_MESSAGE_BODY = "message_body";
	public static final String EXTRA_DURATION = "duration";

	public static final String EXTRA_IS_CALL_WAITING = "is_call_waiting";
	public static final String EXTRA_NUMBER_DIALED = "number_dialed";
	public static final String EXTRA_OTP = "otp";

	public static final String EXTRA_OPEN_CDV = "open_cdv";
	public static final String EXTRA_MSISDN = "msisdn";

	public static final String EXTRA_OPEN_GCDV = "open_gcdv";

	public static final String EXTRA_WIFI_CALLING_STATUS = "wifi_calling_status";

	/**
	 * Android framework action strings rather than app-defined ones; they must stay exactly equal
	 * to the platform values or a filter built from them never matches.
	 */
	public static final String INTENT_WIFI_STATE_CHANGED = "android.net.wifi.STATE_CHANGE";
	public static final String INTENT_CONNECTIVITY_CHANGE = "android.net.conn.CONNECTIVITY_CHANGE";

	/**
	 * An int, not a String; nothing here says what unit 5000 is counted in, so check its users
	 * before changing it.
	 */
	public static final int INTENT_PROCESSING_DELAY = 5000;

	public static final String INTENT_RECEIVED_IS_COMPOSING = "com.selnevan.ello.INTENT_RECEIVED_IS_COMPOSING";

	/**
	 * Framework-namespace actions; MY_PACKAGE_REPLACED is the standard broadcast an app receives
	 * after its own package is updated.
	 */
	public static final String INTENT_SIM_STATE_CHANGED = "android.intent.action.SIM_STATE_CHANGED";
	public static final String INTENT_MY_PACKAGE_REPLACED = "android.intent.action.MY_PACKAGE_REPLACED";

	public static final String INTENT_ACTION_INSTALL_SHORTCUT = "com.android.launcher.action.INSTALL_SHORTCUT";
	public static final String INTENT_ACTION_ANALYTICS_SUMMARY_SUBMIT = "com.selnevan.ello.ACTION_ANALYTICS_SUMMARY_SUBMIT";
	public static final String INTENT_ACTION_NEWDAY_EVENT_ANALYTICS = "com.selnevan.ello.ACTION_NEWDAY_EVENT_ANALYTICS";
	public static final String INTENT_ACTION_CONTACT_CHANGE_ON_REBOOT = "com.selnevan.ello.ACTION_CONTACT_CHANGE_ON_REBOOT";

	public final static String ACTION_DEFAULT_NUMBER_UPDATE = "com.selnevan.ello.ACTION_DEFAULT_NUMBER_UPDATE";

	public static final String INTENT_ACTION_START_ENGINE_PHASE2_INTENT = "com.selnevan.ello.ACTION_START_ENGINE_PHASE2_INTENT";
	/**
	 * This one also uses the com.ixvolia.ello. prefix, not com.selnevan.ello.
	 */
	public static final String INTENT_ACTION_NOTIFICATION_INTENT = "com.ixvolia.ello.ACTION_NOTIFICATION_INTENT";

	/**
	 * Most alarm actions are com.selnevan.ello.ALARM_ plus the constant's suffix, but
	 * WIFI_RP_ACK_TIMEOUT and WIFI_MESSAGE_RESEND omit ALARM_, so copy the value, not the name,
	 * when matching.
	 */
	public static final String INTENT_ALARM_KEEP_ALIVE = "com.selnevan.ello.ALARM_KEEP_ALIVE";
	public static final String INTENT_ALARM_KEEP_ALIVE_MISSED = "com.selnevan.ello.ALARM_KEEP_ALIVE_MISSED";
	public static final String INTENT_ALARM_IPSEC_DPD = "com.selnevan.ello.ALARM_IPSEC_DPD";
	public static final String INTENT_ALARM_RECEIVED_PING = "com.selnevan.ello.ALARM_RECEIVED_PING";
	public static final String INTENT_ALARM_REGISTRATION_RETRY = "com.selnevan.ello.ALARM_REGISTRATION_RETRY";
	public static final String INTENT_ALARM_SENDER_ID_RETRY = "com.selnevan.ello.ALARM_SENDER_ID_RETRY";
	public static final String INTENT_ALARM_RECEIVED_REFRESH = "com.selnevan.ello.ALARM_RECEIVED_REFRESH";
	public static final String INTENT_ALARM_SINGLE_CALL_CLEAR = "com.selnevan.ello.ALARM_SINGLE_CALL_CLEAR";
	public static final String INTENT_ALARM_SOC_TIMER = "com.selnevan.ello.ALARM_SOC_TIMER";
	public static final String INTENT_ALARM_WIFI_RP_ACK_TIMEOUT = "com.selnevan.ello.WIFI_RP_ACK_TIMEOUT";
	public static final String INTENT_ALARM_WIFI_MESSAGE_RESEND = "com.selnevan.ello.WIFI_MESSAGE_RESEND";
	public static final String INTENT_ALARM_NOTIFY_EXPIRY_TIMER = "com.selnevan.ello.ALARM_NOTIFY_EXPIRY_TIMER";
	public static final String INTENT_ALARM_MESSAGE_RESEND_ALL = "com.selnevan.ello.ALARM_MESSAGE_RESEND_ALL";
	/**
	 * The text ends in ALARM_MMS_DOWNLOADING while the constant is named MMS_SEND_RECV; receivers
	 * see only the text.
	 */
	public static final String INTENT_ALARM_MMS_SEND_RECV = "com.selnevan.ello.ALARM_MMS_DOWNLOADING";
	public static final String INTENT_ALARM_RSSI_POLLING = "com.selnevan.ello.ALARM_RSSI_POLLING";

	/**
	 * The text of INTENT_ALARM_ACTIVATION_VERSION_VALIDITY_TIMER drops ACTIVATION.
	 * INTENT_APP_RESTART_TIMER's text starts with ALARM_. The last two constants keep
	 * INTENT_ALARM_ inside their text.
	 */
	public static final String INTENT_ALARM_QOS_UPDATE_MISSED = "com.selnevan.ello.ALARM_QOS_UPDATE_MISSED";
	public static final String INTENT_ALARM_HYSTERESIS_TIMER = "com.selnevan.ello.ALARM_HYSTERESIS_TIMER";
	public static final String INTENT_ALARM_ACTIVATION_VERSION_VALIDITY_TIMER = "com.selnevan.ello.ALARM_VERSION_VALIDITY_TIMER";
	public static final String INTENT_APP_RESTART_TIMER = "com.selnevan.ello.ALARM_APP_RESTART_TIMER";
	public static final String INTENT_ALARM_STACK_STOP = "com.selnevan.ello.INTENT_ALARM_STACK_STOP";
	public static final String INTENT_ALARM_SUBSCRIBE_RECEIVED_REFRESH = "com.selnevan.ello.INTENT_ALARM_SUBSCRIBE_RECEIVED_REFRESH";

	/**
	 * INTENT_ENGINE_NOT_YET_STARTED's text starts with ALARM_. The SMS actions after it are
	 * distinct strings, so sent, last-segment-sent and delivery can be registered for separately.
	 */
	public static final String INTENT_ENGINE_NOT_YET_STARTED = "com.selnevan.ello.ALARM_ENGINE_NOT_YET_STARTED";
	public static final String INTENT_RO_SMS_SENT_ACTION = "com.selnevan.ello.RO_SMS_SENT";
	public static final String INTENT_SMS_SENT_ACTION = "com.selnevan.ello.SMS_SENT";
	public static final String INTENT_SMS_SENT_ACTION_LAST_SEG = "com.selnevan.ello.SMS_SENT_LAST_SEG";
	public static final String INTENT_SMS_DELIVERY_MSG = "com.selnevan.ello.SMS_DELIVERY";

	public static final String INTENT_CALL_WAITING_TIMER = "com.selnevan.ello.CALL_WAITING_TIMER";

	public static final String INTENT_FINISH_CONVERSATION_LISTS = "com.selnevan.ello.INTENT_FINISH_CONVERSATION_LISTS";

	public static final String INTENT_USSD_RESPONSE = "com.selnevan.ello.USSD_RESPONSE";
	public static final String INTENT_USSSD_EXPIRY_TIMER = "com.selnevan.ello.ALARM_USSD_EXPIRY_TIMER";
	public static final String INTENT_USSD_DISMISS_PROGRESS = "com.selnevan.ello.DISMISS_USSD_PROGRESS";
	public static final String INTENT_CACHE_UPDATE_ON_SETTINGS_CHANGE = "com.selnevan.ello.INTENT_CACHE_UPDATE_ON_SETTINGS_CHANGE";
	public static final String INTENT_TOAST_DISPLAY_MSG_BARRED = "com.selnevan.ello.TOAST_DISPLAY_MSG_BARRED";
	public static final String INTENT_TRIGGER_HANDOUT_AUTOMATIC = "com.selnevan.ello.TRIGGER_HANDOUT_AUTOMATIC";

	/**
	 * Three distinct action strings, so a receiver registered for one is not triggered by the
	 * others.
	 */
	public static final String INTENT_FINISH_SERVICE_ACTIVATION_ACTIVATE = "com.selnevan.ello.INTENT_FINISH_SERVICE_ACTIVATION_ACTIVATE";
	public static final String INTENT_FINISH_SERVICE_ACTIVATION_NUM_VER = "com.selnevan.ello.INTENT_FINISH_SERVICE_ACTIVATION_NUM_VER";
	public static final String INTENT_FINISH_SERVICE_ACTIVATION_START = "com.selnevan.ello.INTENT_FINISH_SERVICE_ACTIVATION_START";
	public static final String INTENT_REGISTRATION_STATE_CHANGED = "com.selnevan.ello.INTENT_REGISTRATION_STATE_CHANGED";
	public static final String INTENT_SETTINGS_CHANGE = "com.selnevan.ello.INTENT_SETTINGS_CHANGE";
	public static final String INTENT_WIFI_CALLING_STATE_CHANGED = "com.selnevan.ello.INTENT_WIFI_CALLING_STATE_CHANGED";
	public static final String INTENT_VOICE_CHAT_TERMINATED = "com.selnevan.ello.INTENT_VOICE_CHAT_TERMINATED";
	public static final String INTENT_QUICKBOOT_POWERON = "android.intent.action.QUICKBOOT_POWERON";

    public static final String ASK_TO_ENABLE = "ask_to_enable";
    public static final String AP_LIST_CHANGED = "com.selnevan.ello.INTENT_AP_LIST_CHANGED";

    /**
     * Int codes rather than strings, kept distinct so a switch over them can tell them apart; any
     * new code needs an unused value.
     */
    public final static int ID_OBSERVER_CONTENT_CHANGED=1001;
	public final static int CONTACTS_LOADED=1002;
}

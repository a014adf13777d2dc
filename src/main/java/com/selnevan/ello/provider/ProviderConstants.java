package com.selnevan.ello.provider;

import android.net.Uri;

/**
 * Class that contains the URI's and columns corresponding to the different
 * provider tables.
 */
public class ProviderConstants 
{
	/**
     * Exception message for unsupported URI
     */
    public static final String UNSUPPORTED_URI = "Unsupported uri";
	
	/**
	 * The authority of the provider tables.
	 */
	public static String AUTHORITY = "smart-chat";
	
	/**
	 * contains column names and the URI for the address table.
	 */
	public static class Address 
	{
		public static final Uri CONTENT_URI = Uri.parse("content://"
				+ AUTHORITY + "/address");
		
		/**
		 * TABLE and the column strings are compile-time constants, so Java copies their values
		 * into calling classes at compile time; a renamed column takes effect in callers only
		 * after they are recompiled. The int codes in the inner classes below behave the same way.
		 */
		public static final String TABLE = "address";
		
		// columns
		public static final String _ID = "_id";
		public static final String FAVORITE = "favorite";
        /**
         * The same contact_id string as SocialUser.CONTACT_ID; UserInfo.QUERY_BY_CONTACT_ID
         * reaches user_info rows through this column.
         */
        public static final String CONTACT_ID = "contact_id";
				
	}
	
	/**
	 * Describes a table of cache entries keyed by _id, holding the cached file's name and the
	 * bookkeeping columns lru, expire_after, tags and created.
	 */
	public static class CacheEntryConst {
		

		public static final Uri CONTENT_URI = Uri.parse("content://"
				+ AUTHORITY + "/cache-entry");
		
		/**
		 * The URI path and the table name differ here (cache-entry against cache_entry), as they
		 * do for several tables below, so a path segment cannot be reused as a table name.
		 */
		public static final String TABLE = "cache_entry";

		// columns
		public static final String _ID = "_id"; 
		public static final String FILE_NAME = "file_name"; 
		public static final String LRU = "lru"; 
		public static final String EXPIRE_AFTER = "expire_after"; 
		public static final String TAGS = "tags"; 
		public static final String CREATED = "created"; 
		
	}
	
	/**
	 * columns and URI for the remembered-ap table (Wi-Fi networks and their Wi-Fi calling state).
	 */
	public static class RememberedAP {
		
		/**
		 * The path remembered-ap maps to the table remembered_ap, hyphen against underscore.
		 */
		public static final Uri CONTENT_URI = Uri.parse("content://"
				+ AUTHORITY + "/remembered-ap");
		
		public static final String TABLE = "remembered_ap";
		
		// columns
		public static final String _ID = "_id";
		public static final String SSID = "ssid";
		/**
		 * 1 when Wi-Fi calling is enabled on the network, 0 when it is not.
		 */
		public static final String STATE = "state";
		
	}
	
	// URIs for custom queries
	public static final Uri ADDRESS_CONTACT_ID_URI = Uri.parse("content://"+ 
			AUTHORITY + "/address/contact");
	
	/**
	 * These custom-query URIs share the authority but use paths that no nested class's CONTENT_URI
	 * uses. address/contact and address/msisdn extend the address path, so they must stay distinct
	 * from Address.CONTENT_URI.
	 */
	public static final Uri ADDRESS_MSISDN_URI = Uri.parse("content://"+ 
			AUTHORITY + "/address/msisdn");
	
	public static final Uri ADDRESS_INFO_URI = Uri.parse("content://"+ 
			AUTHORITY + "/address-info/contact");
	
	public static final Uri RECENT_CONVERSATIONS_URI = Uri.parse("content://"+ 
			AUTHORITY + "/recent-conversations");
	
	public static final Uri ALL_CONTACTS_URI = Uri.parse("content://"+ 
			AUTHORITY + "/all-contacts");
	
	/**
	 * A separate path from ALL_TABLES_URI further down; the two are not interchangeable.
	 */
	public static final Uri ALL_NON_RCS_TABLES_URI = Uri.parse("content://"+ 
			AUTHORITY + "/all-non-rcs-tables");
	
	/**
	 * The path is group-info-complete, not group-info, so it does not collide with
	 * GroupInfo.CONTENT_URI.
	 */
	public static final Uri GROUP_INFO_URI = Uri.parse("content://"+ 
			AUTHORITY + "/group-info-complete");
	
	public static final Uri GROUP_EVENT_INFO_URI = Uri.parse("content://"+ 
			AUTHORITY + "/group-event-info");
	
	/**
	 * Group variants exist only for chat, long chat, MMS and SMS; calls and voice chat each have a
	 * single unread-count URI.
	 */
	public static final Uri GROUP_CHAT_UNREAD_COUNT_URI = Uri.parse("content://" + AUTHORITY + "/group-chat-unread-count");
	public static final Uri GROUP_LONGCHAT_UNREAD_COUNT_URI = Uri.parse("content://" + AUTHORITY + "/group-longchat-unread-count");
	public static final Uri GROUP_MMS_UNREAD_COUNT_URI = Uri.parse("content://" + AUTHORITY + "/group-mms-unread-count");
	public static final Uri GROUP_SMS_UNREAD_COUNT_URI = Uri.parse("content://" + AUTHORITY + "/group-sms-unread-count");
	public static final Uri SMS_UNREAD_COUNT_URI = Uri.parse("content://" + AUTHORITY + "/sms-unread-count");
	public static final Uri MMS_UNREAD_COUNT_URI = Uri.parse("content://" + AUTHORITY + "/mms-unread-count");
	public static final Uri CALL_UNREAD_COUNT_URI = Uri.parse("content://" + AUTHORITY + "/call-unread-count");
	public static final Uri CHAT_UNREAD_COUNT_URI = Uri.parse("content://" + AUTHORITY + "/chat-unread-count");
	public static final Uri LONGCHAT_UNREAD_COUNT_URI = Uri.parse("content://" + AUTHORITY + "/longchat-unread-count");
	public static final Uri VOICECHAT_UNREAD_COUNT_URI = Uri.parse("content://" + AUTHORITY + "/voicechat-unread-count");
	/**
	 * Path event-by-user, unrelated to any table path in the nested classes.
	 */
	public static final Uri QUERY_EVENT_BY_USER_URI = Uri.parse("content://" + AUTHORITY + "/event-by-user");
	public static final Uri ALL_TABLES_URI = Uri.parse("content://" + AUTHORITY + "/all-tables");
	public static final Uri GROUP_CONVERSATIONS_DETAILS_URI = Uri.parse("content://" + AUTHORITY + "/group-conversation-details");
	/**
	 * The path message-group-delivery-status differs from GroupDeliveryStatus.CONTENT_URI, which
	 * ends in group-delivery-status.
	 */
	public static final Uri GROUP_DELIVERY_STATUS_BY_MSG_ID_URI = Uri.parse("content://" + AUTHORITY + "/message-group-delivery-status");
	
	/**
	 * contains columns and URI's for user-info table.
	 */
	public static class UserInfo {
		
		public static final Uri CONTENT_URI = Uri.parse("content://"
				+ AUTHORITY + "/user-info");
		
		public static final String TABLE = "user_info";
		
		// columns
		public static final String _ID = "_id";
		public static final String NUMBER = "number";
		public static final String TYPE = "type";
		public static final String E164_NUMBER = "e164_number";
		/**
		 * Holds an address row's _id. QUERY_BY_CONTACT_ID filters on it with one ? argument, the
		 * contact id, and its subquery returns every address _id for that contact, so a contact
		 * with two addresses yields the user_info rows of both.
		 */
		public static final String ADDRESS_ID = "address_id";
		/**
		 * The PresenceStatus codes below start at 1, so a 0 in a column holding them matches none
		 * of them.
		 */
		public static final String PRESENCE_STATUS = "presence_status";
		public static final String STATUS_MESSAGE = "status_message";
		public static final String CURRENT_LOCATION = "current_location";
		public static final String CURRENT_TIMESTAMP = "current_timestamp";
		/**
		 * The constant names and the stored strings differ (is_default_msg_num,
		 * is_default_call_num), so queries should use the constants, not strings derived from the
		 * names.
		 */
		public static final String IS_DEFAULT_MSG_NUMBER = "is_default_msg_num";
		public static final String IS_DEFAULT_CALL_NUMBER = "is_default_call_num";
		/**
		 * Codes for these two flags are in IsRCSUser and SmartChatUser, both 0 for no and 1 for
		 * yes.
		 */
		public static final String IS_RCS_USER = "is_rcs_user";
		public static final String IS_SMART_CHAT_USER = "is_smart_chat_user";
		
		// Query string
		public static final String QUERY_BY_CONTACT_ID = "address_id in " +
				"( select _id from address where contact_id = ? ) ";
		
		// Number types. The values correspond to the android CommonDataKinds.Phone numbers.
		public class NumberType {
			/**
			 * CUSTOM is 0, so a row whose type column holds 0 reads as a custom type, not as an
			 * unset one. The codes run without gaps from 0 to 20.
			 */
			public static final int CUSTOM = 0;
			public static final int HOME = 1;
			public static final int MOBILE = 2;
			public static final int WORK = 3;
			public static final int FAX_WORK = 4;
			public static final int FAX_HOME = 5;
			public static final int PAGER = 6;
			public static final int OTHER = 7;
			public static final int CALLBACK = 8;
			public static final int CAR = 9;
			public static final int COMPANY_MAIN = 10;
			public static final int ISDN = 11;
			public static final int MAIN = 12;
			public static final int OTHER_FAX = 13;
			public static final int RADIO = 14;
			public static final int TELEX = 15;
			public static final int TTY_TDD = 16;
			public static final int WORK_MOBILE = 17;
			public static final int WORK_PAGER = 18;
			public static final int ASSISTANT = 19;
			public static final int MMS = 20;
		}
				
		// Is rcs user values
		public class IsRCSUser {
			/**
			 * NO is 0 and YES is 1; SmartChatUser below uses the same pair.
			 */
			public static final int NO = 0;
			public static final int YES = 1;
		}
		
		// Is smart chat values
		public class SmartChatUser {
			public static final int NO = 0;
			public static final int YES = 1;
		}
		
		// Presence Status Values
		public class PresenceStatus {
			/**
			 * Numbering starts at 1; there is no code for 0.
			 */
			public static final int AVAILABLE = 1;
			public static final int BUSY = 2;
			public static final int AWAY = 3;
			public static final int OFFLINE = 4;
		}
		
	}
	
	/**
	 * columns and URI's for social-user table.
	 */
	public static class SocialUser {
		
		public static final Uri CONTENT_URI = Uri.parse("content://"
				+ AUTHORITY + "/social-user");
		
		public static final String TABLE = "social_user";
		
		// columns
		public static final String _ID = "_id";
		/**
		 * Same column string as Address.CONTACT_ID.
		 */
		public static final String CONTACT_ID = "contact_id";
		public static final String PROVIDER = "provider";
		public static final String DISPLAY_NAME = "display_name";
		public static final String PROVIDER_USER_ID = "provider_user_id";
		
	}
	
	/**
	 * columns and URI's for capability-status table.
	 */
	public static class CapabilityStatus {
		
		public static final Uri CONTENT_URI = Uri.parse("content://"
				+ AUTHORITY + "/capability-status");
		
		public static final String TABLE = "capability_status";
		
		// columns
		public static final String _ID = "_id";
		/**
		 * Holds one code from Status. The codes run 1 to 12 in sequence, not as bit flags, so a
		 * row holds one capability and a user with several has several rows.
		 */
		public static final String STATUS = "status";
		public static final String USER_ID = "user_id";
		
		// Capability status values
		public class Status {
			/**
			 * Sequential from 1; a capability added later should take 13 so existing stored codes
			 * keep their meaning.
			 */
			public static final int IMAGE_SHARE = 1;
			public static final int VIDEO_SHARE = 2;
			public static final int CHAT = 3;
			public static final int FILE_TRANSFER = 4;
			public static final int IP_BASED_STANDALONE_MESSAGING = 5;
			public static final int VIDEO_SHARED_OUTSIDE_CALL = 6;
			public static final int SOCIAL_PRESENCE_INFO = 7;
			public static final int IP_VOICE_CALL = 8;
			public static final int IP_VIDEO_CALL = 9;
			public static final int GEOLOCATION_PUSH = 10;
			public static final int GEOLOCATION_PULL = 11;
			public static final int SERVICE_PROVIDER_SPECIFIC_SERVICE = 12;
		}
		
	}	
	
	/**
	 * columns and URI's for status-message table.
	 */
	public static class StatusMessage {
		
		public static final Uri CONTENT_URI = Uri.parse("content://"
				+ AUTHORITY + "/status-message");
		
		public static final String TABLE = "status_message";
		
		// columns
		public static final String _ID = "_id";
		/**
		 * Same address_id string as UserInfo.ADDRESS_ID; STATUS_TYPE holds a StatusType code.
		 */
		public static final String ADDRESS_ID = "address_id";
		public static final String STATUS_TYPE = "status_type";
		public static final String STATUS_MESSAGE = "status_message";
		
		// Status types
		public class StatusType {
			/**
			 * Numbering starts at 1; 0 matches no status type.
			 */
			public static final int FACEBOOK = 1;
			public static final int TWITTER = 2;
			public static final int GOOGLE_PLUS = 3;
			public static final int LINKED_IN = 4;
		}
		
	}
	
	/**
	 * columns and URI's for sms table.
	 */
	public static class Sms {
		
		public static final Uri CONTENT_URI = Uri.parse("content://"
				+ AUTHORITY + "/sms");
		
		public static final String TABLE = "sms";
		
		// columns
		public static final String _ID = "_id";
		/**
		 * A separate column from _ID. GroupDeliveryStatus.WHERE_MEMBERID_FROM_MESSAGEID_SMS looks
		 * rows up by this message_id, not by _id.
		 */
		public static final String MESSAGE_ID = "message_id";
		public static final String NUMBER = "number";
		public static final String TIMESTAMP = "timestamp";
		public static final String STATUS = "status";
		public static final String READ = "read";
		public static final String SMS_TEXT = "sms_text";
		public static final String LOCKED = "locked";
		public static final String FAILED_URI = "failed_uri";
		/**
		 * The same group_id string appears in Mms, Chat, LongChat and GroupMembers; the
		 * GroupDeliveryStatus selections join on it.
		 */
		public static final String GROUP_ID = "group_id";
		public static final String SMS_TYPE = "sms_type";
		public static final String SMS_PATH = "sms_path";
		public static final String SMS_MR = "sms_mr";
		/**
		 * The stored string is retrycnt, the same string Chat and LongChat use.
		 */
		public static final String RETRY_CNT = "retrycnt";
		
		// SMS statuses
		public class SmsStatus {
			/**
			 * SENT through DRAFT run 1 to 7, so 0 matches no status. DRAFT is status 7 here but
			 * type 3 in SmsType, so the two columns hold different numbers for it.
			 */
			public static final int SENT = 1;
			public static final int SENDING = 2;
			public static final int FAILED = 3;
			public static final int DELIVERED = 4;
			public static final int NONE = 5;
			public static final int QUEUED = 6;
			public static final int DRAFT = 7;
		}
		
		//SMS types
		public class SmsType {
			/**
			 * MO is 1 and MT is 2, the same order as Chat.ChatType and Mms.MmsType but the reverse
			 * of Call.CallType.
			 */
			public static final int MO = 1;
			public static final int MT = 2;
			public static final int DRAFT = 3;
		}
		/* 
		 * SMS PATHS
		 */
		public class smsPath {
			/**
			 * Codes for the SMS_PATH column; 0 matches neither path.
			 */
			public static final int CELLULAR = 1;
			public static final int MMTEL = 2;
		}
	
		/**
		 * UNREAD is 0 and READ is 1, the same pair as the read codes of Mms, Chat, LongChat, Call
		 * and VoiceChat.
		 */
		public class SmsRead {
				public static final int UNREAD = 0;
				public static final int READ = 1;
		}
	}
	
	/**
	 * columns and URI's for msgid-mapping table.
	 */
	public static class SmsMessageIdMapping {
		
		public static final Uri CONTENT_URI = Uri.parse("content://"
				+ AUTHORITY + "/msgid-mapping");
		
		public static final String TABLE = "msgid_mapping";
		
		// columns
		public static final String _ID = "_id";
		/**
		 * The stored string is msg_id, not message_id as in Sms, so a selection built with
		 * Sms.MESSAGE_ID finds no column here.
		 */
		public static final String MESSAGE_ID = "msg_id";
		public static final String _CONTACTNUMBER = "_contactnumber";
		public static final String THREAD_ID = "thread_id";
		public static final String MAP_MESSAGEID = "map_messageid";
		public static final String _STATE = "_state";
		
		
	}
	
	
	/**
	 * columns and URI's for mms table.
	 */
	public static class Mms {
		
		public static final Uri CONTENT_URI = Uri.parse("content://"
				+ AUTHORITY + "/mms");
		
		public static final String TABLE = "mms";
		
		// columns
		public static final String _ID = "_id";
		/**
		 * Mms has no message_id column; GroupDeliveryStatus.WHERE_MEMBERID_FROM_MESSAGEID_MMS
		 * matches on this pdu_id instead.
		 */
		public static final String PDU_ID = "pdu_id";
		public static final String TIMESTAMP = "timestamp";
		public static final String NUMBER = "number";
		public static final String STATUS = "status";
		public static final String READ = "read";
		public static final String MMS_TYPE = "mms_type";
		public static final String ATTACHMENT_URI = "attachment_uri";
		public static final String ATTACHMENT_CONTENT_TYPE = "attachment_ct";
		public static final String MMS_TEXT = "mms_text";
		public static final String MMS_SUBJECT = "mms_sub";
		public static final String LOCKED = "locked";
		public static final String DELIVERY_STATUS = "d_status";
		public static final String CONTENT_LOCATION = "content_loc";
		public static final String READ_REPORT_STATUS = "rr_status";
		public static final String EXP_TIME = "exp_time";
		/**
		 * The stored string is size, as in DeferredMessage, while LongChat.SIZE stores _size.
		 */
		public static final String SIZE = "size";
		public static final String GROUP_ID = "group_id";
		
		// MMS statuses
		public class Status {
			/**
			 * Numbering differs from Sms.SmsStatus: FAILED is 2 here but 3 there, while DELIVERED
			 * is 4 in both. Codes must be read with the class of the table they came from.
			 */
			public static final int SENT = 1;
			public static final int FAILED = 2;
			public static final int PENDING = 3;
			public static final int DELIVERED = 4;
			public static final int READ = 5;
			public static final int NONE = 6;
			public static final int NOTIFICATION = 7;
			public static final int DOWNLOAD_IN_PROGRESS = 8;
			public static final int DRAFT = 9;
		}
		
		//MMS types
		public class MmsType {
			/**
			 * Same numbers as Sms.SmsType: MO 1, MT 2, DRAFT 3.
			 */
			public static final int MO = 1;
			public static final int MT = 2;
			public static final int DRAFT = 3;
		}
		
		/**
		 * MMS READ STATUS
		 */
		public class MmsRead {
			public static final int UNREAD = 0;
			public static final int READ = 1;
		}
	}
	
	
	/**
	 * columns and URI's for chat table.
	 */
	public static class Chat {
		
		public static final Uri CONTENT_URI = Uri.parse("content://"
				+ AUTHORITY + "/chat");
		
		public static final String TABLE = "chat";
		
		// columns
		public static final String _ID = "_id";
		public static final String MESSAGE_ID = "message_id";
		/**
		 * Three timestamp columns, TIMESTAMP, TIMESTAMP_LOCAL and TIMESTAMP_NETWORK, each a
		 * separate column; LongChat has the same three.
		 */
		public static final String TIMESTAMP = "timestamp";
		public static final String TIMESTAMP_LOCAL = "timestamp_local";
		public static final String TIMESTAMP_NETWORK = "timestamp_network";
		public static final String NUMBER = "number";
		public static final String STATUS = "status";
		public static final String READ = "read";
		public static final String CHAT_TEXT = "chat_text";
		public static final String CHAT_TYPE = "chat_type";
		/**
		 * Each of these four flags takes a 1/0 pair from the matching ChatDeliveryRequired,
		 * ChatDeliverySentStatus, ChatDisplayedRequired and ChatDisplaySentStatus classes below.
		 */
		public static final String DELIVERY_REQUIRED = "delivery_required";
		public static final String DELIVERY_SENT = "delivery_sent";
		public static final String DISPLAYED_REQUIRED = "displayed_required";
		public static final String DISPLAYED_SENT = "displayed_sent";
		public static final String LOCKED = "locked";
		public static final String GROUP_ID = "group_id";
		public static final String RETRY_CNT = "retrycnt";
		/**
		 * Runs 1 to 6 with NONE last, so 0 matches no status; LongChat.LongChatStatus uses the
		 * same numbers.
		 */
		public class ChatStatus {
			public static final int SENT = 1;
			public static final int SENDING = 2;
			public static final int FAILED = 3;
			public static final int DELIVERED = 4;
			public static final int DISPLAYED = 5;
			public static final int NONE = 6;
		}
		
		/**
		 * MO 1 and MT 2, the reverse of Call.CallType, where MT is 1.
		 */
		public class ChatType {
			public static final int MO = 1;
			public static final int MT = 2;
		}
		
		/**
		 * YES is 1 and NO is 0, so the flag can be tested as nonzero.
		 */
		public class ChatDeliveryRequired {
			public static final int YES = 1;
			public static final int NO = 0;
		}
		
        public class ChatRead {
			public static final int UNREAD = 0;
			public static final int READ = 1;
        }
		/**
		 * SENT is 1 and NOT_SENT is 0.
		 */
		public class ChatDeliverySentStatus {
			public static final int SENT = 1;
			public static final int NOT_SENT = 0;
		}
		
		public class ChatDisplayedRequired {
			public static final int YES = 1;
			public static final int NO = 0;
		}
		
		/**
		 * SENT is 1 and NOT_SENT is 0, the same pair as ChatDeliverySentStatus.
		 */
		public class ChatDisplaySentStatus {
			public static final int SENT = 1;
			public static final int NOT_SENT = 0;
		}
	}
	
	
	/**
	 * columns and URI's for call table.
	 */
	public static class Call {
		
		public static final Uri CONTENT_URI = Uri.parse("content://"
				+ AUTHORITY + "/call");
		
		public static final String TABLE = "call";
		
		// columns
		public static final String _ID = "_id";
		public static final String CALL_ID = "call_id";
		public static final String NUMBER = "number";
		/**
		 * CALL_DURATION and CALL_START_TIMESTAMP use the same strings as the VoiceChat columns.
		 */
		public static final String CALL_DURATION = "call_duration";
		public static final String CALL_START_TIMESTAMP = "call_start_timestamp";
		public static final String CALL_TYPE = "call_type";
		public static final String READ = "read";
		public static final String LOCKED = "locked";
		/* 
		 * CALL PATH COLUMN
		 */
		public static final String CALL_PATH = "call_path";
		
		/**
		 * MT is 1 and MO is 2, unlike the message tables. MISSED 3, DECLINE_MO 4 and DECLINE_MT 5
		 * share their numbers with Conversations.EventType's MISSED_CALL and decline codes.
		 */
		public class CallType {
			public static final int MT = 1;
			public static final int MO = 2;
			public static final int MISSED = 3;
			public static final int DECLINE_MO = 4;
			public static final int DECLINE_MT = 5;
		}
		public class CallRead {
			public static final int UNREAD = 0;
			public static final int READ = 1;
		}
		/* 
		 * CALL PATH
		 */
		public class callPath {
			/**
			 * Codes for the CALL_PATH column. VoiceChat.CallCategory also uses 2 and 3 for Wi-Fi
			 * and homeline, but its 1 is ELLO, not CELLULAR.
			 */
			public static final int CELLULAR = 1;
			public static final int WIFI = 2;
			public static final int HOMELINE = 3;
		}
	}
	
	/**
	 * columns and URI's for deferred-message table.
	 */
	public static class DeferredMessage {

		public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/deferred-message");

		public static final String TABLE = "deferred_message";

		// columns
		public static final String _ID = "_id";
		public static final String NUMBER = "number";
		public static final String _DATA = "_data";
		public static final String SIZE = "size";

	}	
	
	/**
	 * columns and URI's for group table.
	 */
	public static class GroupInfo {
		
		public static final Uri CONTENT_URI = Uri.parse("content://"
				+ AUTHORITY + "/group-info");
		
		public static final String TABLE = "group_info";
		
		// columns
		public static final String _ID = "_id";
		public static final String THREAD_ID = "thread_id";
		public static final String GROUP_NAME = "group_name";
		/**
		 * The stored string is is_favorite, while Address uses favorite.
		 */
		public static final String IS_FAVORITE = "is_favorite";
		public static final String _DATA = "_data";
		public static final String _CONTRIBUTIONID = "_contributionid";
		public static final String _CONFERENCEID = "_conferenceid";
		public static final String _CONVERSATIONID = "_conversationid";
		
		
	}
	
	/**
	 * columns and URI's for tracker table.
	 */
	public static class Tracker {
		
		public static final Uri CONTENT_URI = Uri.parse("content://"
				+ AUTHORITY + "/tracker");
		
		public static final String TABLE = "tracker";
		
		// columns
		public static final String _ID = "_id";
		public static final String CATEGORY = "category";
		public static final String ACTION = "action";
		public static final String LABEL = "label";
		public static final String START_TM = "start_tm";
		public static final String END_TM = "end_tm";
		public static final String VALUE1 = "value1";
		public static final String VALUE1_UNITS = "value1_units";
		public static final String VALUE2 = "value2";
		public static final String VALUE2_UNITS = "value2_units";
		/**
		 * The first three selections below match only rows whose posted_tm is NULL or 0.
		 */
		public static final String POSTED_TM = "posted_tm";
		public static final String LAST_UPDATE_TM = "last_update_tm";
			
		/**
		 * Takes four arguments in order: category, action, label and an exact start time. The
		 * column names are upper case, which SQLite matches case-insensitively against the
		 * lower-case columns. This field and the other selections here are not final, so any code
		 * can reassign them.
		 */
		public static String WHERE_CAT_ACT_LBL_TM = " CATEGORY = ? " +
				" AND ACTION = ? " +
				" AND LABEL = ? " +
				" AND START_TM = ? " +
				" AND (POSTED_TM IS NULL OR POSTED_TM = 0)";
		
		/**
		 * Same four arguments as WHERE_CAT_ACT_LBL_TM, but the start time is a lower bound.
		 * Passing 1000 matches start_tm 1000 and 1500 but not 999.
		 */
		public static String WHERE_CAT_ACT_LBL_GETM = " CATEGORY = ? " +
				" AND ACTION = ? " +
				" AND LABEL = ? " +
				" AND START_TM >= ? " +
				" AND (POSTED_TM IS NULL OR POSTED_TM = 0)";
		
		/**
		 * Two arguments, a start and an end time, both inclusive: bounds 100 and 200 match
		 * start_tm 100 and 200.
		 */
		public static String WHERE_BETWEEN_TIMES = " start_tm >= ? " +
				" AND start_tm <= ? " +
				" AND (POSTED_TM IS NULL OR POSTED_TM = 0)";
		
		/**
		 * Five arguments: category, action, label, then an inclusive start and end time. There is
		 * no posted_tm filter, so posted rows match too.
		 */
		public static String WHERE_CAT_ACT_LBL_BETWEEN_TIMES = 
				" CATEGORY = ? " +
				" AND ACTION = ? " +
				" AND LABEL = ? " +
				" AND START_TM >= ? " +
				" AND START_TM <= ? ";
		
		/**
		 * One argument, a strictly exclusive upper bound, with no posted_tm filter: passing 500
		 * matches start_tm 499 but not 500.
		 */
		public static String WHERE_BEFORE_TIME = " start_tm < ? ";
		
	}
	
	/**
	 * columns and URI's for group-members table.
	 */
	public static class GroupMembers {

		public static final Uri CONTENT_URI = Uri.parse("content://"
				+ AUTHORITY + "/group-members");

		public static final String TABLE = "group_members";

		// columns
		public static final String _ID = "_id";
		/**
		 * The selections in GroupDeliveryStatus test number and group_id, the two columns declared
		 * here.
		 */
		public static final String NUMBER = "number";
		public static final String GROUP_ID = "group_id";
		
	}
		
	/**
	 * Repeats the Chat columns and adds _DATA, CONTENT_TYPE and SIZE; the URI path is long-chat
	 * and the table long_chat.
	 */
	public static class LongChat {

		public static final Uri CONTENT_URI = Uri.parse("content://"
				+ AUTHORITY + "/long-chat");

		public static final String TABLE = "long_chat";

		// columns
		public static final String _ID = "_id";
		public static final String _DATA = "_data";
		public static final String MESSAGE_ID = "message_id";
		public static final String TIMESTAMP = "timestamp";
		public static final String TIMESTAMP_LOCAL = "timestamp_local";
		public static final String TIMESTAMP_NETWORK = "timestamp_network";
		public static final String NUMBER = "number";
		public static final String STATUS = "status";
		public static final String READ = "read";
		public static final String CHAT_TEXT = "chat_text";
		public static final String CHAT_TYPE = "chat_type";
		public static final String CONTENT_TYPE = "content_type";
		public static final String DELIVERY_REQUIRED = "delivery_required";
		public static final String DELIVERY_SENT = "delivery_sent";
		public static final String DISPLAYED_REQUIRED = "displayed_required";
		public static final String DISPLAYED_SENT = "displayed_sent";
		public static final String LOCKED = "locked";
		public static final String GROUP_ID = "group_id";
		/**
		 * The stored string is _size, not size as in Mms and DeferredMessage.
		 */
		public static final String SIZE = "_size";
		public static final String RETRY_CNT = "retrycnt";
		
		/**
		 * Same numbers as Chat.ChatStatus, 1 to 6.
		 */
		public class LongChatStatus {
			public static final int SENT = 1;
			public static final int SENDING = 2;
			public static final int FAILED = 3;
			public static final int DELIVERED = 4;
			public static final int DISPLAYED = 5;
			public static final int NONE = 6;
		}

		/**
		 * Same MO 1, MT 2 as Chat.ChatType.
		 */
		public class ChatType {
			public static final int MO = 1;
			public static final int MT = 2;
		}

		/**
		 * YES is 1 and NO is 0, as in the Chat flag classes; the sent and displayed pairs below
		 * match too.
		 */
		public class LongChatDeliveryRequired {
			public static final int YES = 1;
			public static final int NO = 0;
		}

        public class LongChatRead {
			public static final int UNREAD = 0;
			public static final int READ = 1;
        }
		public class LongChatDeliverySentStatus {
			public static final int SENT = 1;
			public static final int NOT_SENT = 0;
		}

		public class LongChatDisplayedRequired {
			public static final int YES = 1;
			public static final int NO = 0;
		}

		public class LongChatDisplaySentStatus {
			public static final int SENT = 1;
			public static final int NOT_SENT = 0;
		}
	}	

	public static class VoiceChat {

		public static final Uri CONTENT_URI = Uri.parse("content://"
				+ AUTHORITY + "/voice-chat");

		public static final String TABLE = "voice_chat";

		// columns
    	public static final String _ID 					= "_id";
    	/**
    	 * Holds a CallCategory code.
    	 */
    	public static final String CALL_CATEGORY		= "call_category";
    	public static final String NUMBER 				= "number";
    	public static final String CALL_DURATION 		= "call_duration";
    	public static final String CALL_START_TIMESTAMP = "call_start_timestamp";
    	public static final String CALL_TYPE 			= "call_type";
    	public static final String READ 				= "read";
    	public static final String LOCKED 				= "locked";
		
		/**
		 * Same numbers as Call.CallType, with MT 1 and MO 2.
		 */
		public class VoiceChatType {
			public static final int MT = 1;
			public static final int MO = 2;
			public static final int MISSED = 3;
			public static final int DECLINE_MO = 4;
			public static final int DECLINE_MT = 5;
		}
		
		public class VoiceChatRead {
			public static final int UNREAD = 0;
			public static final int READ = 1;
		}
		
		/**
		 * Starts at 1; 2 and 3 match Call.callPath's WIFI and HOMELINE.
		 */
		public class CallCategory{
			public static final int ELLO = 1;
			public static final int WIFI = 2;
			public static final int HOMELINE = 3;
		}
		

	}
	
	public static class Conversations {

		public static final Uri CONTENT_URI = Uri.parse("content://"
				+ AUTHORITY + "/conversations");

		public static final String TABLE = "conversations";

		// columns
		public static final String _ID = "_id";
		public static final String GROUP_ID = "group_id";
		public static final String ADDRESS_ID = "address_id";
		/**
		 * The stored string is multi_con_addrs, shorter than the constant name.
		 */
		public static final String MULTI_CONTACT_ADDRESSES = "multi_con_addrs";
		public static final String TIMESTAMP = "timestamp";
		/**
		 * Takes a Conversations.EventType code, which is numbered differently from
		 * ConversationDetail.EventType: 1 is MESSAGE here but SMS there, and 3 is MISSED_CALL here
		 * but MMS there.
		 */
		public static final String EVENT_TYPE = "event_type";
		public static final String EVENT_DIRECTION = "event_direction";
		public static final String ATTACHMENT_TYPE = "attachment_type";
		public static final String SNIPPET = "snippet";
		
				
		/**
		 * MESSAGE covers all message kinds in one code; 2 to 5 carry the call outcomes.
		 */
		public class EventType{
	    	public static final int MESSAGE 	= 1;
	    	public static final int	CALL		= 2;
	    	public static final int	MISSED_CALL	= 3;
	    	public static final int DECLINE_MO = 4;
	    	public static final int DECLINE_MT = 5;
	    }
		
		/**
		 * DRAFT is 3, as in Sms.SmsType and Mms.MmsType.
		 */
		public class EventDirection {
			public static final int MO		= 1;
			public static final int MT		= 2;
			public static final int DRAFT	= 3;
		}
	    
		/**
		 * NONE is 8, not 0, so a column defaulting to 0 matches no attachment type.
		 */
		public class AttachmentType {			
			public static final int IMAGE 		= 1;
			public static final int VIDEO	 	= 2;
			public static final int AUDIO		= 3;
			public static final int CONTACT		= 4;
			public static final int LOCATION	= 5;
			public static final int UNKNOWN		= 6;
			public static final int TEXT		= 7;
			public static final int NONE		= 8;
		}
		
		
		
	}
	
	public static class ConversationDetail {

		public static final Uri CONTENT_URI = Uri.parse("content://"
				+ AUTHORITY + "/conversation-detail");

		public static final String TABLE = "conversation_detail";

		// columns
		public static final String _ID = "_id";
		public static final String EVENT_ID = "event_id";	//message table id or call table id or anything
		public static final String USER_ID = "user_id";		//for which user
		public static final String NUMBER = "number";		//from which number
		public static final String TIMESTAMP = "timestamp";
		public static final String TIMESTAMP_LOCAL = "timestamp_local";
		public static final String EVENT_TYPE = "event_type";
		public static final String CONVERSATION_ID = "conversation_id";
		
		/**
		 * Holds only the column name with no direction, so SQL sorts ascending, oldest timestamp
		 * first.
		 */
		public static final String ORDER_BY_TIMESTAMP = TIMESTAMP;
		/**
		 * One argument, an address id. The subquery finds the user_info rows for that address, and
		 * the outer test keeps detail rows whose user_id is among them.
		 */
		public static final String QUERY_BY_ADDRESS_ID = USER_ID + " in ( " +
															"select _id from user_info " +
															"where address_id = ? ) ";

		/**
		 * Two arguments: an EventType code and a conversation id. The outer _id is compared with
		 * event_id values, so the selection runs against the event table itself: arguments 1 and
		 * 42 select rows whose _id is the event_id of a conversation_detail row with event_type 1
		 * and conversation_id 42.
		 */
		public static final String MARK_ALL_NATIVE_SMS = "_id in " +
									"(select event_id from conversation_detail cd" +
									" where cd.event_type = ? and cd.conversation_id = ?)";
		/**
		 * The same text as MARK_ALL_NATIVE_SMS apart from spacing; the event type arrives as the
		 * first argument, just as there.
		 */
		public static final String MARK_ALL_NATIVE_CALL = "_id in " +
									"(select event_id from conversation_detail cd " +
									"where cd.event_type = ? and cd.conversation_id = ?)";
		
		/**
		 * The event type is written in as 3, the value of EventType.MMS below, so this selection
		 * takes a single argument, the conversation id.
		 */
		public static final String MARK_ALL_NATIVE_MMS = "_id in " +
									"(select event_id from conversation_detail cd " +
									"where cd.event_type = 3 and cd.conversation_id = ?)";
		
		/**
		 * The same shape as MARK_ALL_NATIVE_SMS, with two arguments: event type, then conversation
		 * id.
		 */
		public static final String MARK_ALL = "_id in " +
											  "( select event_id from conversation_detail cd" +
										      " where     cd.event_type = ? and cd.conversation_id = ?)";
		
		/**
		 * UNLOCKED is 0 and LOCKED is 1.
		 */
		public class LockStatus{
			public static final int UNLOCKED	= 0;
	    	public static final int LOCKED		= 1;
	    }
		
	    /**
	     * Wi-Fi and homeline kinds get their own codes, 8 to 11, separate from the plain SMS and
	     * call codes 1 and 2.
	     */
	    public class EventType{

			public static final int SMS = 1;
	    	public static final int	CALL		= 2;
	    	public static final int	MMS		= 3;
	    	public static final int CHAT = 4;
	    	public static final int VOICE_CHAT = 5;
	    	public static final int VIDEO_CHAT = 6;
	    	public static final int LONG_CHAT = 7;
	    	public static final int WIFI_VOICE_CHAT = 8;
	    	public static final int HOMELINE_VOICE_CHAT = 9;
	    	public static final int WIFI_SMS = 10;
	    	public static final int WIFI_CELL_CALL = 11;
	    }
	}
	
	public static class GroupDeliveryStatus{
		 
		public static final Uri CONTENT_URI = Uri.parse("content://"
				+ AUTHORITY + "/group-delivery-status");
		
		public static final String TABLE = "group_delivery_status";
		
		// columns
		public static final String _ID = "_id";
		public static final String MESSAGE_ID = "message_id";
		public static final String MEMBER_ID = "member_id";
		public static final String DELIVERY_STATUS = "delivery_status";
		
		/**
		 * UNDELIVERED is 0, so a row inserted with 0 starts undelivered.
		 */
		public class GroupMessageDeliveryStatus{
			public static final int UNDELIVERED = 0;
			public static final int DELIVERED = 1;
			
		}
		
		/**
		 * Two arguments: a member number, then a message id. The subquery finds the group of that
		 * SMS, and the outer test keeps rows with that number in that group.
		 */
		public static String WHERE_MEMBERID_FROM_MESSAGEID_SMS = " number = ? " +
				" AND group_id IN " + 
				"(select group_id from sms where message_id = ?)";
		
		/**
		 * The same shape as the SMS selection, resolving the group through the chat table's
		 * message_id.
		 */
		public static String WHERE_MEMBERID_FROM_MESSAGEID_CHAT = " number = ? " +
				" AND group_id IN " + 
				"(select group_id from chat where message_id = ?)";
		
		/**
		 * Resolves the group through mms.pdu_id, since Mms has no message_id column; the second
		 * argument is a PDU id.
		 */
		public static String WHERE_MEMBERID_FROM_MESSAGEID_MMS = " number = ? " +
				" AND group_id IN " + 
				"(select group_id from mms where pdu_id = ?)";
		
		/**
		 * The same shape, resolving the group through long_chat's message_id.
		 */
		public static String WHERE_MEMBERID_FROM_MESSAGEID_LONG_CHAT = " number = ? " +
				" AND group_id IN " + 
				"(select group_id from long_chat where message_id = ?)";
	}
	
	/**
	 * The URI path and the table name are the same string, callsAnalyticsTracker, in mixed case.
	 */
	public static class CallsAnalyticsTracker{
		 
		public static final Uri CONTENT_URI = Uri.parse("content://"
				+ AUTHORITY + "/callsAnalyticsTracker");
		
		public static final String TABLE = "callsAnalyticsTracker";
		
		// columns
		public static final String _ID = "_id";
		/**
		 * START_TM and END_TM use the same strings as Tracker's columns.
		 */
		public static final String START_TM = "start_tm";
		public static final String END_TM = "end_tm";
		public static final String ENDCAUSE = "endCause";
		public static final String PACKETLOSS_PERCENTAGE = "packetLossPercentage";
		public static final String AVG_JITTER = "avgJitter";
		public static final String HANDOVER_ATTEMPTS = "handlOverAttempts";
		public static final String CONNECTION_TYPE = "connection_type";

		
	}
	
	/**
	 * The path and the table name are both registrationAnalyticsTracker.
	 */
	public static class RegistrationAnalyticsTracker{
		 
		public static final Uri CONTENT_URI = Uri.parse("content://"
				+ AUTHORITY + "/registrationAnalyticsTracker");
		
		public static final String TABLE = "registrationAnalyticsTracker";
		
		// columns
		public static final String _ID = "_id";
		public static final String START_TM = "start_tm";
		public static final String END_TM = "end_tm";
		public static final String MACRO_SRENGTH = "macro_strength";
		public static final String ROAMING_STATUS = "roaming_status";
		public static final String STATUS = "status";
		public static final String CONNECTION_TYPE = "connection_type";
		

		
	}
	
	/**
	 * The path is wifiUsageAnalyticsTracker; the columns come in MT and MO pairs for calls,
	 * minutes, SMS and MMS.
	 */
	public static class WiFiUsageAnalyticsTracker{
		 
		public static final Uri CONTENT_URI = Uri.parse("content://"
				+ AUTHORITY + "/wifiUsageAnalyticsTracker");
		
		public static final String TABLE = "wifiUsageAnalyticsTracker";
		
		// columns
		public static final String _ID = "_id";
		public static final String REGISTERED_APS = "registeredAPS";
		public static final String CONNECTED_APS = "connectedAPS";
		public static final String WIFI_USAGE_DATE = "wifiUsageDate";
		public static final String WIFI_CALL_MINS_TOTAL_MT = "wiFiCallMinsTotalMT";
		public static final String WIFI_CALL_MINS_TOTAL_MO = "wiFiCallMinsTotalMO";
		public static final String WIFI_SMS_NUM_MT = "wifi_sms_num_MT";
		public static final String WIFI_SMS_NUM_MO = "wifi_sms_num_MO";
		public static final String WIFI_MMS_NUM_MT = "wifi_mms_num_MT";
		public static final String WIFI_MMS_NUM_MO = "wifi_mms_num_MO";
		public static final String WIFI_CALLS_NUM_MT= "wifi_calls_num_MT";
		public static final String WIFI_CALLS_NUM_MO = "wifi_calls_num_MO";
		public static final String CELLULAR_CALLS_NUM_MT = "cellular_calls_num_MT";
		public static final String CELLULAR_CALLS_NUM_MO = "cellular_calls_num_MO";
		public static final String CELLULAR_MMS_NUM_MT = "cellular_mms_num_MT";
		public static final String CELLULAR_MMS_NUM_MO = "cellular_mms_num_MO";
		public static final String CELLULAR_CALL_MINUTE_TOTAL_MT = "cellularCallMinutesTotalMT";
		public static final String CELLULAR_CALL_MINUTE_TOTAL_MO = "cellularCallMinutesTotalMO";
		public static final String REGISTRATION_TIME_TOTAL = "registrationTimeTotal";
		public static final String WIFI_CONNECTED_TIME_TOTAL = "wifiConnectedTimeTotal";

		

		
	}

	/**
	 * The path and the table name are both mobileDataUsageAnalyticsTracker; the columns pair MT
	 * and MO counts and hold separate 3G, HSPA and LTE time totals.
	 */
	public static class MobileDataUsageAnalyticsTracker{
		 
		public static final Uri CONTENT_URI = Uri.parse("content://"
				+ AUTHORITY + "/mobileDataUsageAnalyticsTracker");
		
		public static final String TABLE = "mobileDataUsageAnalyticsTracker";
		
		// columns
		public static final String _ID = "_id";
		public static final String MOBILE_USAGE_DATE = "mobileUsageDate";
		public static final String MOBILE_CALL_MINS_TOTAL_MT = "mobileCallMinsTotalMT";
		public static final String MOBILE_CALL_MINS_TOTAL_MO = "mobileCallMinsTotalMO";
		public static final String MOBILE_SMS_NUM_MT = "mobile_sms_num_MT";
		public static final String MOBILE_SMS_NUM_MO = "mobile_sms_num_MO";
		public static final String MOBILE_MMS_NUM_MT= "mobile_mms_num_MT";
		public static final String MOBILE_MMS_NUM_MO = "mobile_mms_num_MO";
		public static final String MOBILE_CALLS_NUM_MT = "mobile_calls_num_MT";
		public static final String MOBILE_CALLS_NUM_MO = "mobile_calls_num_MO";
		public static final String REGISTRATION_3G_TIME_TOTAL = "registration3GTimeTotal";
		public static final String REGISTRATION_HSPA_TIME_TOTAL = "registrationHSPATimeTotal";
		public static final String REGISTRATION_LTE_TIME_TOTAL = "registrationLTETimeTotal";
		public static final String MOBILE_CONNECTED_TIME_TOTAL = "mobileConnectedTimeTotal";

		
		
		
	}
	
	public static class WifiEvents {
		public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/wifi-events");
		
		public static final String TABLE = "wifi_events";
		
	    // Columns
		public static final String _ID = "_id";
		public static final String EVENT_ID = "event_id";
		public static final String STATUS = "status";
		public static final String ISGROUP = "is_group";
		
        /**
         * MMS is 2 here but 3 in ConversationDetail.EventType, so the two sets of codes cannot be
         * swapped.
         */
        public class EventType{

			public static final int SMS = 1;
	    	public static final int	MMS		= 2;
	    }
		 
	    /**
	     * The values are not sequential, so stored codes must be compared exactly, not by range.
	     * COMPLETE is 0, so a status column holding 0 reads as complete, and NONE is -1.
	     */
	    public class Status {	    	
	    	public static final int SMS_MESSAGE_STATUS_PENDING = 64;
	    	public static final int SMS_MESSAGE_STATUS_SENDING = 32;
	    	public static final int SMS_MESSAGE_STATUS_STATUS_FAILED = 128;
	    	public static final int SMS_MESSAGE_STATUS_COMPLETE = 0;
	    	public static final int SMS_MESSAGE_STATUS_STATUS_NONE = -1;
	    }

	}	

}

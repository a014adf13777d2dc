/*
 * Exposes one SQLite database through Android's ContentProvider interface. A static UriMatcher
 * maps each path under ProviderConstants.AUTHORITY to an integer code, and delete, insert, query
 * and update each switch on that code to pick a table or a statement built here. Every operation
 * gets its database from the helper stored in onCreate, so onCreate must run first. Most write
 * branches call notifyChange on a matching content URI; some insert and delete branches do not.
 * Besides plain table access, query serves joins, per-number and per-group unread counts, and a
 * newest-message-per-group union built by getLastGroupConversation; an unmatched URI throws
 * UnsupportedOperationException.
 */
package com.selnevan.ello.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.selnevan.ello.activation.dto.KinLog;

import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * A single instance serves every registered URI. The helper field is its only instance state; the
 * matcher and codes are static and shared.
 */
public class SmartChatProvider extends ContentProvider
{
   /**
    * Log tag passed to KinLog from getType, onCreate and the two bulk-delete catch blocks.
    */
   private static final String TAG = "SmartChat:SmartChatProvider";
   /**
    * Assigned once in onCreate; delete, insert, query, update and getLastGroupConversation all
    * dereference it, so none of them may run before onCreate.
    */
   private SQLiteOpenHelper   mOpenHelper;
   /**
    * NO_MATCH is -1, and no switch below has a case for -1, so any unregistered URI falls to a
    * default branch and throws UnsupportedOperationException.
    */
   private static final UriMatcher sURLMatcher = new UriMatcher(
         UriMatcher.NO_MATCH);
   /**
    * Match codes returned by sURLMatcher.match. They only need to be distinct, not contiguous or
    * ordered: codes run 0 to 8 and 10 to 49, and 9 is never assigned.
    */
   private static final int URI_ADDRESS_CONTACT_ID = 0;
   private static final int URI_ADDRESS_INFO_CONTACT = 1;
   private static final int URI_ADDRESS_NON_CONTACT = 2;
   /**
    * Code for the bare address path; the two address forms with a numeric suffix use codes 0 and 1
    * instead.
    */
   private static final int URI_ADDRESS = 10;
   private static final int URI_USER_INFO = 3;
   private static final int URI_USER_CAPABILITY = 4;
   private static final int URI_EVENT_CALL = 5;
   private static final int URI_EVENT_SMS = 6;
   private static final int URI_CONVERSATIONS = 7;
   private static final int URI_CONVERSATION_DETAIL = 8;
   private static final int URI_RECENT_CONVERSATIONS = 11;
   private static final int URI_ALL_CONTACTS = 12;
   private static final int URI_ALL_NON_RCS_TABLES = 13;
   private static final int URI_EVENT_CHAT = 14;
   private static final int URI_EVENT_VOICE_CHAT = 15;
   private static final int URI_EVENT_MMS = 16;
   private static final int URI_EVENT_LONG_CHAT = 17;
   private static final int URI_LONG_CHAT_DATA = 18;
   private static final int URI_GROUP_INFO_COMPLETE = 19;
   private static final int URI_GROUP_INFO = 20;
   private static final int URI_GROUP_MEMBERS = 21;
   private static final int URI_GROUP_INFO_DATA = 22;
   private static final int URI_GROUP_EVENT_INFO = 23;
   private static final int URI_GROUP_UNREAD_COUNT_CHAT = 24;
   private static final int URI_GROUP_UNREAD_COUNT_LONGCHAT = 25;
   private static final int URI_QUERY_EVENT_BY_USER = 26;
   private static final int URI_DEF_MSG_DATA = 27;
   private static final int URI_TRACKER = 28;
   private static final int URI_ALL_TABLES = 29;
   private static final int URI_SMS_UNREAD_COUNT_CHAT = 30;
   private static final int URI_MMS_UNREAD_COUNT_CHAT = 31;
   private static final int URI_CALL_UNREAD_COUNT_CHAT = 32;
   private static final int URI_CHAT_UNREAD_COUNT_CHAT = 33;
   private static final int URI_LONGCHAT_UNREAD_COUNT_CHAT = 34;
   private static final int URI_VOICECHAT_UNREAD_COUNT_CHAT = 35;
   private static final int URI_GROUP_CONVERSATION_DETAILS = 36;
   private static final int URI_SOCIAL_USER = 37;
   private static final int URI_GROUP_DELIVERY_STATUS = 38;
   private static final int URI_MSG_GROUP_DELIVERY_STATUS = 39;
   private static final int URI_CACHE_ENTRY = 40;
   private static final int URI_REMEMBERED_AP = 41;
   private static final int URI_GROUP_UNREAD_COUNT_MMS = 42;
   private static final int URI_REGISTRATION_ANALYTICS = 43;
   private static final int URI_CALLS_ANALYTICS = 44;
   private static final int URI_WIFIUSAGE_ANALYTICS = 45;
   private static final int URI_GROUP_UNREAD_COUNT_SMS = 46;
   private static final int URI_SMS_MESSAGEID_MAPPING = 47;
   private static final int URI_WIFI_EVENT = 48;
   private static final int URI_MOBILEDATAUSAGE_ANALYTICS = 49;

   /**
    * Registers every path once, at class load. In UriMatcher a '#' segment matches only digits, so
    * address/contact/12 yields URI_ADDRESS_CONTACT_ID while address/contact/abc yields NO_MATCH.
    * Each of the four CRUD methods handles only some of these codes, so a registered code with no
    * case in a given method still throws there.
    */
   static
   {
      //address table related URIs
      //only for contacts
      sURLMatcher.addURI(ProviderConstants.AUTHORITY, "address/contact/#",
            URI_ADDRESS_CONTACT_ID);
      //for contacts
      sURLMatcher.addURI(ProviderConstants.AUTHORITY, "address-info/contact/#",
            URI_ADDRESS_INFO_CONTACT);
      //for non contacts 
      sURLMatcher.addURI(ProviderConstants.AUTHORITY,
            "address/non-contact",
            URI_ADDRESS_NON_CONTACT);
      sURLMatcher.addURI(ProviderConstants.AUTHORITY,
            "user-info",
            URI_USER_INFO);
      // Handled only by insert, which ignores the trailing number and writes the caller's values
      // to capability_status as given.
      sURLMatcher.addURI(ProviderConstants.AUTHORITY,
            "user/capability/#",
            URI_USER_CAPABILITY);
      // The event tables (call, sms, chat, voice-chat, mms, long-chat) are each served by all four
      // CRUD methods.
      sURLMatcher.addURI(ProviderConstants.AUTHORITY,
            "call",
            URI_EVENT_CALL);
      sURLMatcher.addURI(ProviderConstants.AUTHORITY,
            "sms",
            URI_EVENT_SMS);
      sURLMatcher.addURI(ProviderConstants.AUTHORITY,
            "conversations",
            URI_CONVERSATIONS);
      sURLMatcher.addURI(ProviderConstants.AUTHORITY,
            "conversation-detail",
            URI_CONVERSATION_DETAIL);
      sURLMatcher.addURI(ProviderConstants.AUTHORITY,
            "address",
            URI_ADDRESS);
      sURLMatcher.addURI(ProviderConstants.AUTHORITY,
            "recent-conversations",
            URI_RECENT_CONVERSATIONS);
      sURLMatcher.addURI(ProviderConstants.AUTHORITY,
            "all-contacts",
            URI_ALL_CONTACTS);
      // Handled only by delete, which clears a fixed list of tables in one transaction and ignores
      // selection.
      sURLMatcher.addURI(ProviderConstants.AUTHORITY,
            "all-tables",
            URI_ALL_TABLES);
      // Also delete-only; clears a smaller fixed set of tables than all-tables.
      sURLMatcher.addURI(ProviderConstants.AUTHORITY,
            "all-non-rcs-tables",
            URI_ALL_NON_RCS_TABLES);
      sURLMatcher.addURI(ProviderConstants.AUTHORITY,
            "chat",
            URI_EVENT_CHAT);
      sURLMatcher.addURI(ProviderConstants.AUTHORITY,
            "voice-chat",
            URI_EVENT_VOICE_CHAT);
      sURLMatcher.addURI(ProviderConstants.AUTHORITY,
            "mms",
            URI_EVENT_MMS);
      sURLMatcher.addURI(ProviderConstants.AUTHORITY,
            "long-chat",
            URI_EVENT_LONG_CHAT);
      // Handled only by query, which reads the trailing digits as the long_chat row _id.
      sURLMatcher.addURI(ProviderConstants.AUTHORITY,
            "long-chat/#",
            URI_LONG_CHAT_DATA);
      // Served by all four methods; its insert and delete branches send no change notification.
      sURLMatcher.addURI(ProviderConstants.AUTHORITY,
            "deferred-message",
            URI_DEF_MSG_DATA);
      sURLMatcher.addURI(ProviderConstants.AUTHORITY,
            "group-info",
            URI_GROUP_INFO);
      // Handled only by query and by openFile through query; the trailing digits select one
      // group_info row by _id.
      sURLMatcher.addURI(ProviderConstants.AUTHORITY,
            "group-info/#",
            URI_GROUP_INFO_DATA);
      sURLMatcher.addURI(ProviderConstants.AUTHORITY,
            "group-members",
            URI_GROUP_MEMBERS);
      // Query-only; returns groups joined to their members.
      sURLMatcher.addURI(ProviderConstants.AUTHORITY,
            "group-info-complete",
            URI_GROUP_INFO_COMPLETE);
      sURLMatcher.addURI(ProviderConstants.AUTHORITY,
            "group-event-info",
            URI_GROUP_EVENT_INFO);
      // Because of the '#', the trailing segment is always digits, and query splices it straight
      // into its SQL as the group id.
      sURLMatcher.addURI(ProviderConstants.AUTHORITY,
            "group-chat-unread-count/#",
            URI_GROUP_UNREAD_COUNT_CHAT);
      sURLMatcher.addURI(ProviderConstants.AUTHORITY,
            "group-longchat-unread-count/#",
            URI_GROUP_UNREAD_COUNT_LONGCHAT);
      sURLMatcher.addURI(ProviderConstants.AUTHORITY,
            "group-mms-unread-count/#",
            URI_GROUP_UNREAD_COUNT_MMS);
      // Query-only; joins users to conversation details.
      sURLMatcher.addURI(ProviderConstants.AUTHORITY,
            "event-by-user",
            URI_QUERY_EVENT_BY_USER);
      sURLMatcher.addURI(ProviderConstants.AUTHORITY,
            "tracker",
            URI_TRACKER);
      // These per-number unread-count paths carry no number in the path; query reads the E.164
      // number from selectionArgs[0] instead.
      sURLMatcher.addURI(ProviderConstants.AUTHORITY,
            "sms-unread-count",
            URI_SMS_UNREAD_COUNT_CHAT);
      sURLMatcher.addURI(ProviderConstants.AUTHORITY,
            "mms-unread-count",
            URI_MMS_UNREAD_COUNT_CHAT);
      sURLMatcher.addURI(ProviderConstants.AUTHORITY,
            "call-unread-count",
            URI_CALL_UNREAD_COUNT_CHAT);
      sURLMatcher.addURI(ProviderConstants.AUTHORITY,
            "chat-unread-count",
            URI_CHAT_UNREAD_COUNT_CHAT);
      sURLMatcher.addURI(ProviderConstants.AUTHORITY,
            "longchat-unread-count",
            URI_LONGCHAT_UNREAD_COUNT_CHAT);
      sURLMatcher.addURI(ProviderConstants.AUTHORITY,
            "voicechat-unread-count",
            URI_VOICECHAT_UNREAD_COUNT_CHAT);
      // Query-only; the group id comes from selectionArgs[0], not from the path.
      sURLMatcher.addURI(ProviderConstants.AUTHORITY,
              "group-conversation-details",
              URI_GROUP_CONVERSATION_DETAILS);
      sURLMatcher.addURI(ProviderConstants.AUTHORITY,
              "social-user",
              URI_SOCIAL_USER);
      sURLMatcher.addURI(ProviderConstants.AUTHORITY,
              "group-delivery-status",
              URI_GROUP_DELIVERY_STATUS);
      // Query-only; the message id comes from selectionArgs, which must hold exactly one value.
      sURLMatcher.addURI(ProviderConstants.AUTHORITY,
              "message-group-delivery-status",
              URI_MSG_GROUP_DELIVERY_STATUS);
      sURLMatcher.addURI(ProviderConstants.AUTHORITY,
              "cache-entry",
              URI_CACHE_ENTRY);
      sURLMatcher.addURI(ProviderConstants.AUTHORITY,
              "remembered-ap",
              URI_REMEMBERED_AP);
      // The analytics tracker paths use the same camelCase spelling as the tables they reach.
      sURLMatcher.addURI(ProviderConstants.AUTHORITY, "registrationAnalyticsTracker",
              URI_REGISTRATION_ANALYTICS);
      sURLMatcher.addURI(ProviderConstants.AUTHORITY, "callsAnalyticsTracker",
              URI_CALLS_ANALYTICS);
      sURLMatcher.addURI(ProviderConstants.AUTHORITY, "wifiUsageAnalyticsTracker",
              URI_WIFIUSAGE_ANALYTICS);
      // Same pattern as the other group unread-count paths: the trailing digits become the group
      // id in the SQL built by query.
      sURLMatcher.addURI(ProviderConstants.AUTHORITY,
            "group-sms-unread-count/#",
            URI_GROUP_UNREAD_COUNT_SMS);
      sURLMatcher.addURI(ProviderConstants.AUTHORITY,
              "msgid-mapping",
              URI_SMS_MESSAGEID_MAPPING);
      sURLMatcher.addURI(ProviderConstants.AUTHORITY,
              "wifi-events",
              URI_WIFI_EVENT);
      sURLMatcher.addURI(ProviderConstants.AUTHORITY, "mobileDataUsageAnalyticsTracker",
              URI_MOBILEDATAUSAGE_ANALYTICS);
   }

   /**
    * Deletes from the table mapped to the URI's code and returns the row count from
    * SQLiteDatabase.delete. With a null selection, every row is removed but the count returned is
    * 0; a caller needing the count of a full clear should pass "1" as the selection. The two
    * bulk-clear codes always return -1.
    */
   @Override
   public int delete(Uri uri, String selection, String[] selectionArgs)
   { 
      // Holds the affected-row count despite its name. It stays -1 on the two bulk-clear branches,
      // which discard the counts of their individual deletes.
      int tableID = -1;
      int idxUri = sURLMatcher.match(uri);
      // Opened before matching, so an unsupported URI still opens the writable database before the
      // default branch throws.
      SQLiteDatabase db = mOpenHelper.getWritableDatabase();
      switch(idxUri)
      {
      case URI_ADDRESS:
         tableID = db.delete("address",
               selection,
               selectionArgs);
         // Notifies the table's own content URI, whatever the exact request URI was. The null
         // observer argument means no registered observer is skipped.
         getContext().getContentResolver().notifyChange(ProviderConstants.Address.CONTENT_URI, null);
         break;
      case URI_USER_INFO:
         tableID = db.delete("user_info",
               selection,
               selectionArgs);
         getContext().getContentResolver().notifyChange(ProviderConstants.UserInfo.CONTENT_URI, null);
         break;                
      case URI_EVENT_CALL:
         tableID = db.delete("call",
               selection,
               selectionArgs);
         getContext().getContentResolver().notifyChange(ProviderConstants.Call.CONTENT_URI, null);
         break;
      case URI_EVENT_SMS:
         tableID = db.delete("sms",
               selection,
               selectionArgs);
         getContext().getContentResolver().notifyChange(ProviderConstants.Sms.CONTENT_URI, null);
         break;
      case URI_CONVERSATIONS:
         tableID = db.delete("conversations",
               selection,
               selectionArgs);
         getContext().getContentResolver().notifyChange(ProviderConstants.Conversations.CONTENT_URI, null);
         break;
      case URI_CONVERSATION_DETAIL:
         tableID = db.delete("conversation_detail",
               selection,
               selectionArgs);
         getContext().getContentResolver().notifyChange(ProviderConstants.ConversationDetail.CONTENT_URI, null);
         break;
      case URI_EVENT_CHAT:
         tableID = db.delete("chat",
               selection,
               selectionArgs);
         getContext().getContentResolver().notifyChange(ProviderConstants.Chat.CONTENT_URI, null);
         break;
      case URI_GROUP_MEMBERS:
         tableID = db.delete("group_members",
               selection,
               selectionArgs);
         getContext().getContentResolver().notifyChange(ProviderConstants.GroupMembers.CONTENT_URI, null);
         break;
      case URI_GROUP_INFO:
         tableID = db.delete("group_info",
               selection,
               selectionArgs);
         getContext().getContentResolver().notifyChange(ProviderConstants.GroupInfo.CONTENT_URI, null);
         break;
      case URI_EVENT_VOICE_CHAT:
         tableID = db.delete("voice_chat",
               selection,
               selectionArgs);
         getContext().getContentResolver().notifyChange(ProviderConstants.VoiceChat.CONTENT_URI, null);
         break;
      case URI_EVENT_LONG_CHAT:
         tableID = db.delete("long_chat",
               selection,
               selectionArgs);
         getContext().getContentResolver().notifyChange(ProviderConstants.LongChat.CONTENT_URI, null);
         break;
      case URI_EVENT_MMS:
         tableID = db.delete("mms",
               selection,
               selectionArgs);
         getContext().getContentResolver().notifyChange(ProviderConstants.Mms.CONTENT_URI, null);
         break;
      // Unlike the other single-table deletes, this branch sends no change notification, so
      // observers of deferred messages are not told of removals.
      case URI_DEF_MSG_DATA:
         tableID = db.delete("deferred_message",
               selection,
               selectionArgs);

         break;

      case URI_TRACKER:
         tableID = db.delete("tracker",
               selection,
               selectionArgs);
         getContext().getContentResolver().notifyChange(ProviderConstants.Tracker.CONTENT_URI, null);
         break;
      // Clears seven core tables in one transaction and ignores selection and selectionArgs. If
      // any delete throws, setTransactionSuccessful is never reached, endTransaction rolls all
      // seven back, and the error is only logged, so the caller still gets -1 and no exception. No
      // change notification is sent.
      case URI_ALL_NON_RCS_TABLES:
         // Everything until endTransaction runs as one unit; no other writer sees a half-cleared
         // state.
         db.beginTransaction();
         try
         {
            db.delete("address", null, null);
            db.delete("user_info", null, null);
            db.delete("conversations", null, null);
            db.delete("conversation_detail", null, null);
            db.delete("call", null, null);
            db.delete("sms", null, null);
            db.delete("mms", null, null);
            // Must stay the last statement in the try block, so that a failure in any earlier
            // delete leaves the transaction unmarked.
            db.setTransactionSuccessful();
         }
         catch(Throwable ex)
         {
            // The Throwable is swallowed here; only its toString text is kept, through KinLog.e.
            KinLog.e(TAG,  "URI_ALL_TABLES : delete table exception : " + ex.toString());
         }finally {
            // Runs on both paths: it commits only if setTransactionSuccessful was reached and
            // otherwise rolls back every delete above.
            db.endTransaction();
         }
	break;
      // Same all-or-nothing pattern over a wider list: the seven core tables plus
      // capability_status, status_message, the group tables, the chat tables, deferred_message and
      // wifi_events. social_user, tracker, cache_entry, remembered_ap, msgid_mapping,
      // group_delivery_status and the analytics tables are left as they are. No change
      // notification is sent.
      case URI_ALL_TABLES:
         db.beginTransaction();
         try
         {
            db.delete("address", null, null);
            db.delete("user_info", null, null);
            db.delete("conversations", null, null);
            db.delete("conversation_detail", null, null);
            db.delete("call", null, null);
            db.delete("sms", null, null);
            db.delete("mms", null, null);
            db.delete("capability_status", null, null);
            db.delete("status_message", null, null);
            db.delete("group_info", null, null);
            db.delete("group_members", null, null);
            db.delete("conversations", null, null);
            db.delete("conversation_detail", null, null);
            db.delete("conversation_detail", null, null);
            db.delete("chat", null, null);
            db.delete("voice_chat", null, null);
            db.delete("long_chat", null, null);
            db.delete("deferred_message", null, null);
            db.delete("wifi_events", null, null);
            // Reached only if every delete above succeeded; otherwise endTransaction discards them
            // all.
            db.setTransactionSuccessful();
         }
         catch(Throwable ex)
         {
            // As in the previous branch, a failure is logged and the method still returns -1
            // without throwing.
            KinLog.e(TAG,  "URI_ALL_TABLES : delete table exception : " + ex.toString());
         }finally {
            db.endTransaction();
         }
         break;
      // From here on, each branch deletes with the caller's selection from one table and notifies
      // that table's content URI.
      case URI_SOCIAL_USER:
    	  tableID = db.delete("social_user",
               selection,
               selectionArgs);
         getContext().getContentResolver().notifyChange(ProviderConstants.SocialUser.CONTENT_URI, null);
    	  break;
      case URI_GROUP_DELIVERY_STATUS:
    	  tableID = db.delete("group_delivery_status",
                  selection,
                  selectionArgs);
         getContext().getContentResolver().notifyChange(ProviderConstants.GroupDeliveryStatus.CONTENT_URI, 
        		 null);
    	  break;
      case URI_CACHE_ENTRY:
          tableID = db.delete("cache_entry",
                    selection,
                    selectionArgs);
          getContext().getContentResolver().notifyChange(ProviderConstants.CacheEntryConst.CONTENT_URI, 
                    null);
          break;
      case URI_REMEMBERED_AP:
          // Rows are deleted only where the caller's selection matches; a null selection clears
          // the table.
          tableID = db.delete("remembered_ap", selection, selectionArgs);
          getContext().getContentResolver().notifyChange(
                    ProviderConstants.RememberedAP.CONTENT_URI,
                    null);
          break;
      // The analytics tables follow the same delete-then-notify pattern as the message tables.
      case URI_REGISTRATION_ANALYTICS:
        tableID = db.delete("registrationAnalyticsTracker", selection, selectionArgs);
    	getContext().getContentResolver().notifyChange(ProviderConstants.RegistrationAnalyticsTracker.CONTENT_URI, null);
		break;
      case URI_CALLS_ANALYTICS:
        tableID = db.delete("callsAnalyticsTracker", selection, selectionArgs);
		getContext().getContentResolver().notifyChange(ProviderConstants.CallsAnalyticsTracker.CONTENT_URI, null);
		break;
      case URI_WIFIUSAGE_ANALYTICS:
        tableID = db.delete("wifiUsageAnalyticsTracker", selection, selectionArgs);
		getContext().getContentResolver().notifyChange(ProviderConstants.WiFiUsageAnalyticsTracker.CONTENT_URI, null);
		break;
      // Deletes from msgid_mapping, the table reached through the msgid-mapping path.
      case URI_SMS_MESSAGEID_MAPPING:
    	  tableID = db.delete("msgid_mapping",
                  selection,
                  selectionArgs);
          getContext().getContentResolver().notifyChange(ProviderConstants.SmsMessageIdMapping.CONTENT_URI, null);
          break;
      case URI_WIFI_EVENT:
    	  tableID = db.delete("wifi_events",
                  selection,
                  selectionArgs);
          getContext().getContentResolver().notifyChange(ProviderConstants.WifiEvents.CONTENT_URI, null);
          break;
      case URI_MOBILEDATAUSAGE_ANALYTICS:
          tableID = db.delete("mobileDataUsageAnalyticsTracker", selection, selectionArgs);
          getContext().getContentResolver().notifyChange(ProviderConstants.MobileDataUsageAnalyticsTracker.CONTENT_URI, null);
          break;
      // Reached for NO_MATCH and for registered codes without a delete branch, such as
      // URI_ADDRESS_CONTACT_ID, URI_LONG_CHAT_DATA or URI_USER_CAPABILITY. The caller gets an
      // exception rather than a count of zero.
      default:
         throw new UnsupportedOperationException("Unsupported uri");
      }
      // A normal delete returns the number of rows removed, possibly 0; -1 means a bulk clear ran.
      return tableID;
   }

   /**
    * Returns null for every URI, so ContentResolver.getType gives callers no MIME type; the method
    * only logs that it was entered.
    */
   @Override
   public String getType(Uri uri)
   {
      KinLog.i(TAG, "Enter getType");
      return null;
   }

   /**
    * Inserts one row into the table mapped to the URI's code and returns that table's content URI
    * with the new row id appended. SQLiteDatabase.insert returns -1 on failure without throwing,
    * so a failed insert returns a URI ending in /-1 rather than null. Every case either assigns
    * result or throws.
    */
   @Override
   public Uri insert(Uri uri, ContentValues values)
   {
      Uri result = null;
      int idxUri = sURLMatcher.match(uri);
      SQLiteDatabase db = mOpenHelper.getWritableDatabase();
      // Overwritten by the insert in every matched case; -1 is also what insert reports on
      // failure.
      long id = -1;
      switch(idxUri)
      {      
      //insert only for contact id
      case URI_ADDRESS_CONTACT_ID:
    	 // The trailing digits of address/contact/# become the contact_id value; for example,
    	 // address/contact/42 inserts a row with contact_id "42".
    	 String contactId = uri.getLastPathSegment();
         // A fresh ContentValues is built, so the caller's values argument is ignored on this
         // path.
         ContentValues contValues = new ContentValues();
         contValues.put("contact_id", contactId);
         // Only contact_id is supplied; every other address column gets its table default or NULL.
         id = db.insert("address", null, contValues);
         // Built on Address.CONTENT_URI rather than on the request path, so the last segment is
         // the new row's _id, not the contact id.
         result = Uri.withAppendedPath(ProviderConstants.Address.CONTENT_URI, "" + id);
         getContext().getContentResolver().notifyChange(ProviderConstants.Address.CONTENT_URI, null);
         break;
      // General address insert: the caller's values are passed through unchanged.
      case URI_ADDRESS:
         id = db.insert("address", null, values);
         result = Uri.withAppendedPath(ProviderConstants.Address.CONTENT_URI, "" + id);
         getContext().getContentResolver().notifyChange(ProviderConstants.Address.CONTENT_URI, null);
         break;
      case URI_USER_INFO:
         id = db.insert("user_info", null, values);
         result = Uri.withAppendedPath(ProviderConstants.UserInfo.CONTENT_URI, "" + id);
         getContext().getContentResolver().notifyChange(ProviderConstants.UserInfo.CONTENT_URI, null);
         break;      
      // The user id in the path is not used; any id column must already be in values.
      case URI_USER_CAPABILITY:
         id = db.insert("capability_status", null, values);
         result = Uri.withAppendedPath(ProviderConstants.CapabilityStatus.CONTENT_URI, "" + id);
         getContext().getContentResolver().notifyChange(ProviderConstants.CapabilityStatus.CONTENT_URI, null);
         break;
      case URI_EVENT_CALL:
         id = db.insert("call", null, values);
         result = Uri.withAppendedPath(ProviderConstants.Call.CONTENT_URI, "" + id);
         getContext().getContentResolver().notifyChange(ProviderConstants.Call.CONTENT_URI, null);
         break;      
      case URI_EVENT_SMS:
         id = db.insert("sms", null, values);
         result = Uri.withAppendedPath(ProviderConstants.Sms.CONTENT_URI, "" + id);
         getContext().getContentResolver().notifyChange(ProviderConstants.Sms.CONTENT_URI, null);
         break;     
      case URI_CONVERSATIONS:
         id = db.insert("conversations", null, values);
         result = Uri.withAppendedPath(ProviderConstants.Conversations.CONTENT_URI, "" + id);
         getContext().getContentResolver().notifyChange(ProviderConstants.Conversations.CONTENT_URI, null);
         break;
      // Same pattern as above: insert, build the returned URI from the new row id, then notify the
      // table URI.
      case URI_CONVERSATION_DETAIL:
         id = db.insert("conversation_detail", null, values);
         result = Uri.withAppendedPath(ProviderConstants.ConversationDetail.CONTENT_URI,
               "" + id);
         getContext().getContentResolver().notifyChange(ProviderConstants.ConversationDetail.CONTENT_URI,
               null);
         break;
      case URI_EVENT_CHAT:
         id = db.insert("chat", null, values);
         result = Uri.withAppendedPath(ProviderConstants.Chat.CONTENT_URI, "" + id);
         getContext().getContentResolver().notifyChange(ProviderConstants.Chat.CONTENT_URI, null);
         break;
      case URI_GROUP_MEMBERS:
         id = db.insert("group_members", null, values);
         result = Uri.withAppendedPath(ProviderConstants.GroupMembers.CONTENT_URI, "" + id);
         getContext().getContentResolver().notifyChange(ProviderConstants.GroupMembers.CONTENT_URI, null);
         break;
      case URI_GROUP_INFO:
         id = db.insert("group_info", null, values);
         result = Uri.withAppendedPath(ProviderConstants.GroupInfo.CONTENT_URI, "" + id);
         getContext().getContentResolver().notifyChange(ProviderConstants.GroupInfo.CONTENT_URI, null);
         break;
      case URI_EVENT_VOICE_CHAT:
         id = db.insert("voice_chat", null, values);
         result = Uri.withAppendedPath(ProviderConstants.VoiceChat.CONTENT_URI, "" + id);
         getContext().getContentResolver().notifyChange(ProviderConstants.VoiceChat.CONTENT_URI, null);
         break;
      case URI_EVENT_LONG_CHAT:
         id = db.insert("long_chat", null, values);
         result = Uri.withAppendedPath(ProviderConstants.LongChat.CONTENT_URI, "" + id);
         getContext().getContentResolver().notifyChange(ProviderConstants.LongChat.CONTENT_URI, null);
         break;
      case URI_EVENT_MMS:
         id = db.insert("mms", null, values);
         result = Uri.withAppendedPath(ProviderConstants.Mms.CONTENT_URI, "" + id);
         getContext().getContentResolver().notifyChange(ProviderConstants.Mms.CONTENT_URI, null);
         break;
      // From this case on, only the msgid_mapping insert calls notifyChange; observers of the
      // other tables below are not told of new rows.
      case URI_DEF_MSG_DATA:
         id = db.insert("deferred_message", null, values);
         result = Uri.withAppendedPath(ProviderConstants.DeferredMessage.CONTENT_URI, "" + id);
         break;

      // Insert without notification; the tracker table is still notified on update and delete.
      case URI_TRACKER:
         id = db.insert("tracker", null, values);
         result = Uri.withAppendedPath(ProviderConstants.Tracker.CONTENT_URI, "" + id);
         break;
      case URI_SOCIAL_USER:
    	  id = db.insert("social_user", null, values);
          result = Uri.withAppendedPath(ProviderConstants.SocialUser.CONTENT_URI, "" + id);
          break;
      case URI_GROUP_DELIVERY_STATUS:
    	  id = db.insert("group_delivery_status", null, values);
          result = Uri.withAppendedPath(ProviderConstants.GroupDeliveryStatus.CONTENT_URI, "" + id);
          break;
      case URI_CACHE_ENTRY:
          id = db.insert("cache_entry", null, values);
          result = Uri.withAppendedPath(ProviderConstants.CacheEntryConst.CONTENT_URI, "" + id);
          break;
      case URI_REMEMBERED_AP:
          id = db.insert("remembered_ap", null, values);
          result = Uri.withAppendedPath(ProviderConstants.RememberedAP.CONTENT_URI, "" + id);
          break;
      case URI_REGISTRATION_ANALYTICS:
    	  id = db.insert("registrationAnalyticsTracker", null, values);
          result = Uri.withAppendedPath(ProviderConstants.RegistrationAnalyticsTracker.CONTENT_URI,
              "" + id);
          break;
      case URI_CALLS_ANALYTICS:
    	  id = db.insert("callsAnalyticsTracker", null, values);
          result = Uri.withAppendedPath(ProviderConstants.CallsAnalyticsTracker.CONTENT_URI,
              "" + id);
          break;
      case URI_WIFIUSAGE_ANALYTICS:
    	  id = db.insert("wifiUsageAnalyticsTracker", null, values);
          result = Uri.withAppendedPath(ProviderConstants.WiFiUsageAnalyticsTracker.CONTENT_URI,
              "" + id);
          break;
      // The only insert in this lower group that notifies observers.
      case URI_SMS_MESSAGEID_MAPPING:
    	  id = db.insert("msgid_mapping", null, values);
          result = Uri.withAppendedPath(ProviderConstants.SmsMessageIdMapping.CONTENT_URI, "" + id);
          getContext().getContentResolver().notifyChange(ProviderConstants.SmsMessageIdMapping.CONTENT_URI, null);
          break;
      case URI_WIFI_EVENT:
    	  id = db.insert("wifi_events", null, values);
          result = Uri.withAppendedPath(ProviderConstants.WifiEvents.CONTENT_URI, "" + id);
          break;
      case URI_MOBILEDATAUSAGE_ANALYTICS:
          id = db.insert("mobileDataUsageAnalyticsTracker", null, values);
          result = Uri.withAppendedPath(ProviderConstants.MobileDataUsageAnalyticsTracker.CONTENT_URI,
                  "" + id);
          break;
      // Also reached by query-only codes such as the unread-count, join and delivery-status paths,
      // and by group-members updates' sibling codes that have no insert case.
      default:
         throw new UnsupportedOperationException("Unsupported uri");
      }
      return result;
   }

   /**
    * Stores the helper that every CRUD method depends on. This method requests no database itself;
    * each operation opens one through getReadableDatabase or getWritableDatabase.
    */
   @Override
   public boolean onCreate()
   {
      KinLog.d(TAG, "Enter onCreate");
      mOpenHelper = SmartChatDatabaseHelper.getInstance(getContext());
      return false;
   }

   /**
    * Dispatches on the match code to one of three styles: a plain db.query on one table with the
    * caller's projection, selection and sort; a SQLiteQueryBuilder over a join with a projection
    * map; or rawQuery with SQL built here, where some cases take their parameters from
    * selectionArgs instead of the URI. The cursor is the caller's to close, and no notification
    * URI is set on it.
    */
   @Override
   public Cursor query(Uri uri,
         String[] projection,
         String selection,
         String[] selectionArgs,
         String sortOrder)
   {
      Cursor cursor = null;
      SQLiteDatabase db = mOpenHelper.getReadableDatabase();
      // Created on every call but configured only by the join, limit and grouping cases; the plain
      // cases leave it unused.
      SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
      // Only the recent-conversations case sets a limit.
      String limit = null;

      switch(sURLMatcher.match(uri))
      {
      // Plain single-table queries like this one pass projection, selection, selectionArgs and
      // sortOrder straight through, with no grouping.
      case URI_ADDRESS: 
          cursor = db.query("address",
        		  projection,
        		  selection,
        		  selectionArgs,
        		  null,
        		  null,
        		  sortOrder);
         break;
      case URI_USER_INFO:
         cursor = db.query("user_info",
               projection,
               selection,
               selectionArgs,
               null,
               null,
               sortOrder);
         break;     
      case URI_EVENT_CALL:
         cursor = db.query("call",
               projection,
               selection,
               selectionArgs,
               null,
               null,
               sortOrder);
         break;
      case URI_EVENT_SMS:
         cursor = db.query("sms",
               projection,
               selection,
               selectionArgs,
               null,
               null,
               sortOrder);
         break;      
      case URI_CONVERSATIONS:
         cursor = db.query("conversations",
               projection,
               selection,
               selectionArgs,
               null,
               null,
               sortOrder);
         break;
      case URI_CONVERSATION_DETAIL:
         cursor = db.query("conversation_detail",
               projection,
               selection,
               selectionArgs,
               null,
               null,
               sortOrder);
         break;
      case URI_EVENT_CHAT:
         cursor = db.query("chat",
               projection,
               selection,
               selectionArgs,
               null,
               null,
               sortOrder);
         break;
      case URI_EVENT_VOICE_CHAT:
         cursor = db.query("voice_chat",
               projection,
               selection,
               selectionArgs,
               null,
               null,
               sortOrder);
         break;
      case URI_EVENT_MMS:
         cursor = db.query("mms",
               projection,
               selection,
               selectionArgs,
               null,
               null,
               sortOrder);
         break;
      case URI_EVENT_LONG_CHAT:
         cursor = db.query("long_chat",
               projection,
               selection,
               selectionArgs,
               null,
               null,
               sortOrder);
         break;
      case URI_LONG_CHAT_DATA:
         // Declared in this case but reused by later cases, because all switch cases share one
         // scope. Each later case assigns it before reading it.
         String id = uri.getLastPathSegment();
         // Ignores the caller's selection and selectionArgs; only projection and sortOrder pass
         // through. For example, long-chat/17 returns the long_chat row with _id 17, or an empty
         // cursor.
         cursor = db.query("long_chat",
               projection,
               "_id = ?",
               new String[]{id}, null, null, sortOrder);
         break; 

      // Counterpart of insert's contact path: it always returns only the _id column, whatever
      // projection was requested. For example, address/contact/42 yields the _id of each address
      // row with contact_id 42; an empty cursor means none exists yet.
      case URI_ADDRESS_CONTACT_ID:
         // Manually query address table on contact id
         String contact_id = uri.getLastPathSegment();
         String query = "contact_id = ?";
         String[] projection_query = {"_id"};
         cursor = db.query("address",
        		 projection_query,
               query,
               new String[]{contact_id},
               null,
               null,
               sortOrder);
         break;

      case URI_ALL_CONTACTS:  
    	  // Inner join, so an address without a user_info row is left out, and an address with two
    	  // user_info rows appears twice.
    	  qb.setTables("address addr JOIN user_info usr ON addr._id = usr.address_id");

    	  // Maps client column names to qualified expressions so names stay unambiguous across the
    	  // join. SQLiteQueryBuilder rejects a requested column that is not a key of this map, and
    	  // a null projection selects every mapped expression.
    	  HashMap<String, String> mProjectionMap_ALL_CONTACTS = new HashMap<String, String>();
    	  // The address key is requested as _id but returned under the name address_id, so cursors
    	  // from this path carry no column named _id.
    	  mProjectionMap_ALL_CONTACTS.put("_id", "addr._id as address_id");
    	  mProjectionMap_ALL_CONTACTS.put("contact_id", "addr.contact_id as contact_id");
    	  mProjectionMap_ALL_CONTACTS.put("favorite", "addr.favorite as favorite");
    	  mProjectionMap_ALL_CONTACTS.put("number", "usr.number as number");
    	  mProjectionMap_ALL_CONTACTS.put("e164_number", "usr.e164_number as e164_number");
    	  mProjectionMap_ALL_CONTACTS.put("type", "usr.type as type");         
    	  qb.setProjectionMap(mProjectionMap_ALL_CONTACTS);

    	  cursor = qb.query(db,
    			  projection,
    			  selection,
    			  selectionArgs,
    			  null,
    			  null,
    			  sortOrder);            
    	  break;

      // The builder appends LIMIT 20 after the caller's sortOrder; with a null sortOrder, which 20
      // rows come back is up to SQLite.
      case URI_RECENT_CONVERSATIONS:
         qb.setTables("conversations");
         limit = "20";               
         cursor = qb.query(db,
               projection,
               selection,
               selectionArgs,
               null,
               null,
               sortOrder,
               limit);
         break;
      case URI_GROUP_INFO_COMPLETE:
         // Left outer join keeps groups that have no members; such a group gives one row with a
         // null member_number. A group with three members gives three rows that repeat the group
         // columns.
         qb.setTables("group_info gr LEFT OUTER JOIN group_members member ON gr._id = member.group_id");

         HashMap<String, String> mProjectionMap_GROUP_INFO = new HashMap<String, String>();
         mProjectionMap_GROUP_INFO.put("_id", "gr._id as group_id");
         mProjectionMap_GROUP_INFO.put("group_name", "gr.group_name as group_name");
         mProjectionMap_GROUP_INFO.put("is_favorite", "gr.is_favorite as is_favorite");
         mProjectionMap_GROUP_INFO.put("_data", "gr._data as _data");         
         // Requested as number but returned under the name member_number.
         mProjectionMap_GROUP_INFO.put("number", "member.number as member_number");        
         qb.setProjectionMap(mProjectionMap_GROUP_INFO);

         cursor = qb.query(db,
               projection,
               selection,
               selectionArgs,
               null,
               null,
               sortOrder);
         break;
      case URI_GROUP_INFO:
         cursor = db.query("group_info",
               projection,
               selection,
               selectionArgs,
               null,
               null,
               sortOrder);
         break;
      case URI_GROUP_MEMBERS:
         cursor = db.query("group_members",
               projection,
               selection,
               selectionArgs,
               null,
               null,
               sortOrder);
         break;
      case URI_GROUP_INFO_DATA:
         // The trailing digits of group-info/# pick one row by _id; the caller's selection is
         // ignored.
         id = uri.getLastPathSegment();
         cursor = db.query("group_info",
               projection,
               "_id = ?",
               new String[]{id},
               null,
               null,
               sortOrder);
         break;
      case URI_GROUP_EVENT_INFO:
         id = uri.getLastPathSegment();
         // The last path segment is passed on as the group id.
         cursor = getLastGroupConversation(id);
         break;
      // Returns one row for the group, with read_count as SUM(read) and total_count as COUNT(read)
      // over rows whose read is not null. If read holds 0 or 1, unread equals total_count minus
      // read_count; for example, 5 messages with 3 read give 3 and 5. A group with no rows gives
      // an empty cursor, since GROUP BY yields no group.
      case URI_GROUP_UNREAD_COUNT_SMS:
          id = uri.getLastPathSegment();
          String sql_sms = "select distinct group_id as group_id,SUM(read) as read_count,COUNT(read) as"
                  +" total_count from sms where group_id = " + id + " group by group_id";
          cursor = db.rawQuery(sql_sms, null);
          break;
      // Same read and total sums as the sms case, over chat rows for the group.
      case URI_GROUP_UNREAD_COUNT_CHAT:
         id = uri.getLastPathSegment();
         String sql_chat = "select distinct group_id as group_id,SUM(read) as read_count,COUNT(read) as"
               +" total_count from chat where group_id = " + id + " group by group_id";
         cursor = db.rawQuery(sql_chat, null);
         break;
      // Same read and total sums, over mms rows for the group.
      case URI_GROUP_UNREAD_COUNT_MMS:
          id = uri.getLastPathSegment();
          String sql_mms = "select distinct group_id as group_id,SUM(read) as read_count,COUNT(read) as"
                +" total_count from mms where group_id = " + id + " group by group_id";
          cursor = db.rawQuery(sql_mms, null);
          break;
      // Same read and total sums, over long_chat rows for the group.
      case URI_GROUP_UNREAD_COUNT_LONGCHAT:
         id = uri.getLastPathSegment();
         String sql_long_chat = "select distinct group_id as group_id,SUM(read) as read_count,"
               +"COUNT(read) as total_count from long_chat where group_id = " + id 
               +" group by group_id";
         cursor = db.rawQuery(sql_long_chat, null);
         break;
      // Inner join of user_info to conversation_detail. Grouping by event_id and event_type yields
      // one row per event, even when several users are linked to it. Ungrouped columns such as
      // number and timestamp then come from one row of each group, and SQLite does not say which.
      case URI_QUERY_EVENT_BY_USER:

         qb.setTables("user_info u1 INNER JOIN conversation_detail cd ON u1._id = cd.user_id");
         // Passed as the GROUP BY clause; the builder has no HAVING here.
         String groupby = "event_id, event_type";

         HashMap<String, String> mProjectionMap_EVENT_BY_USER = new HashMap<String, String>();
         mProjectionMap_EVENT_BY_USER.put("number", "u1.number as number");
         mProjectionMap_EVENT_BY_USER.put("event_id", "cd.event_id as event_id");
         mProjectionMap_EVENT_BY_USER.put("event_type", "cd.event_type as event_type");   
         mProjectionMap_EVENT_BY_USER.put("timestamp", "cd.timestamp as timestamp");
         mProjectionMap_EVENT_BY_USER.put("conversation_id", "cd.conversation_id as conversation_id");
         qb.setProjectionMap(mProjectionMap_EVENT_BY_USER);

         cursor = qb.query(db,
               projection,
               selection,
               selectionArgs,
               groupby,
               null,
               sortOrder);         
         break;

      case URI_DEF_MSG_DATA:
         cursor = db.query("deferred_message",
               projection,
               selection,
               selectionArgs,
               null,
               null,
               sortOrder);
         break;
      case URI_TRACKER:
         cursor = db.query("tracker",
               projection,
               selection,
               selectionArgs,
               null,
               null,
               sortOrder);
         break;
      // Counts unread sms for one person. The subquery takes the event ids with event_type 1, the
      // value this code pairs with sms, for one user_info row whose e164_number equals
      // selectionArgs[0]; LIMIT 1 means only one such user is used even if several share the
      // number. Sms rows among those ids with read = 0 are then counted. selection and projection
      // are ignored, and selectionArgs must hold at least one element.
      case URI_SMS_UNREAD_COUNT_CHAT:
         String smsNumber = selectionArgs[0];
         String sub_query = "select event_id from conversation_detail where event_type = 1 "
               + "AND user_id in (select _id from user_info where e164_number = ? limit 1 )"; 
         String sms_query = "select count (*) as unread_count from sms where _id in ("
               + sub_query + ") AND read = 0";
         // String.valueOf turns a null number into the text "null", which is then bound as an
         // ordinary string.
         cursor = db.rawQuery(sms_query, new String[]{String.valueOf(smsNumber)});
         break;
      // Same shape as the sms count, using event_type 3 and the mms table.
      case URI_MMS_UNREAD_COUNT_CHAT:
         String mmsNumber = selectionArgs[0];
         String mms_sub_query = "select event_id from conversation_detail where event_type = 3 "
               + "AND user_id in (select _id from user_info where e164_number = ? limit 1 )"; 
         String mms_query = "select count (*) as unread_count  from mms where _id in ("
               + mms_sub_query + ") AND read = 0";
         cursor = db.rawQuery(mms_query, new String[]{String.valueOf(mmsNumber)});
         break;
      // Same shape, using event_type 2 and the call table.
      case URI_CALL_UNREAD_COUNT_CHAT:
         String callNumber = selectionArgs[0];
         String call_sub_query = "select event_id from conversation_detail where event_type = 2 "
               + "AND user_id in (select _id from user_info where e164_number = ? limit 1 )"; 
         String call_query = "select count (*) as unread_count "
               + "from call where _id in ("
               + call_sub_query + ") AND read = 0";
         cursor = db.rawQuery(call_query, new String[]{String.valueOf(callNumber)});
         break;
      // Same shape, using event_type 4 and the chat table.
      case URI_CHAT_UNREAD_COUNT_CHAT:
         String chatNumber = selectionArgs[0];
         String chat_sub_query = "select event_id from conversation_detail where event_type = 4 "
               + "AND user_id in (select _id from user_info where e164_number = ? limit 1 )"; 
         String chat_query = "select count (*) as unread_count  from chat where _id in ("
               + chat_sub_query + ") AND read = 0";
         cursor = db.rawQuery(chat_query, new String[]{String.valueOf(chatNumber)});
         break;
      // Same shape, using event_type 7 and the long_chat table.
      case URI_LONGCHAT_UNREAD_COUNT_CHAT:
         String longChatNumber = selectionArgs[0];
         String longChat_sub_query = "select event_id from conversation_detail where event_type = 7 "
               + "AND user_id in (select _id from user_info where e164_number = ? limit 1 )"; 
         String longChat_query = "select count (*) as unread_count  from long_chat where _id in ("
               + longChat_sub_query + ") AND read = 0";
         cursor = db.rawQuery(longChat_query, new String[]{String.valueOf(longChatNumber)});
         break;
      // Same shape, using event_type 5 and the voice_chat table.
      case URI_VOICECHAT_UNREAD_COUNT_CHAT:
         String voiceChatNumber = selectionArgs[0];
         String voiceChat_sub_query = "select event_id from conversation_detail where event_type = 5 "
               + "AND user_id in (select _id from user_info where e164_number = ? limit 1 )"; 
         String voiceChat_query = "select count (*) as unread_count  from voice_chat where _id in ("
               + voiceChat_sub_query + ") AND read = 0";
         cursor = db.rawQuery(voiceChat_query, new String[]{String.valueOf(voiceChatNumber)});
         break;
      // Merges chat rows, tagged with type 4, and long_chat rows, tagged with type 7, for the
      // group id in selectionArgs[0]. The id is bound twice because the SQL has two placeholders.
      // UNION drops rows that are identical in all four columns, and the final ORDER BY sorts the
      // merged result oldest first.
      case URI_GROUP_CONVERSATION_DETAILS:
         String group_id = selectionArgs[0];
         String group_chat_query = "select "
               + "c._id as event_id"
               + ", c.timestamp as timestamp"
               + ", c.number as number"
               + " ,4 as type"
               + " from chat c where group_id = ?"
               + " union select l._id as event_id"
               + ", l.timestamp as timestamp"
               + ", l.number as number"
               + ", 7 as type"
               + " from long_chat l where group_id = ?"
               + " order by timestamp asc";
         cursor = db.rawQuery(group_chat_query,
               new String[]{String.valueOf(group_id), String.valueOf(group_id)});
         break;
      case URI_SOCIAL_USER:
         cursor = db.query("social_user",
               projection,
               selection,
               selectionArgs,
               null,
               null,
               sortOrder);
         break;
      // Plain query on the delivery-status table itself; for per-member numbers, use the
      // message-group variant below.
      case URI_GROUP_DELIVERY_STATUS:
    	  cursor = db.query("group_delivery_status",
                  projection,
                  selection,
                  selectionArgs,
                  null,
                  null,
                  sortOrder);
          break;
      // Joins each delivery status to its member. The WHERE clause is fixed to gds.message_id = ?,
      // so the caller's selection is ignored but selectionArgs must supply exactly the one message
      // id.
      case URI_MSG_GROUP_DELIVERY_STATUS:
          qb.setTables("group_delivery_status gds JOIN group_members gm ON gds.member_id = gm._id");

          HashMap<String, String> mProjectionMap_GDS = new HashMap<String, String>();
          mProjectionMap_GDS.put("number", "gm.number as number");     
          mProjectionMap_GDS.put("delivery_status", "gds.delivery_status as delivery_status");
          // Only number and delivery_status can be requested; a null projection returns both.
          qb.setProjectionMap(mProjectionMap_GDS);
          cursor = qb.query(db,
                projection,
                "gds.message_id = ?",
                selectionArgs,
                null,
                null,
                sortOrder);
          break;
      case URI_CACHE_ENTRY:
            cursor = db.query("cache_entry",
                      projection,
                      selection,
                      selectionArgs,
                      null,
                      null,
                      sortOrder);
            break;
      case URI_REMEMBERED_AP:
          cursor = db.query("remembered_ap",
                  projection,
                  selection,
                  selectionArgs,
                  null,
                  null,
                  sortOrder);
          break;
      case URI_REGISTRATION_ANALYTICS:
        cursor = db.query("registrationAnalyticsTracker",
                  projection,
                  selection,
                  selectionArgs,
                  null,
                  null,
                  sortOrder);
    	break;
      case URI_CALLS_ANALYTICS:
          cursor = db.query("callsAnalyticsTracker",
                  projection,
                  selection,
                  selectionArgs,
                  null,
                  null,
                  sortOrder);
        break;
      case URI_WIFIUSAGE_ANALYTICS:
          cursor = db.query("wifiUsageAnalyticsTracker",
                  projection,
                  selection,
                  selectionArgs,
                  null,
                  null,
                  sortOrder);
        break;
      case URI_SMS_MESSAGEID_MAPPING:
          cursor = db.query("msgid_mapping",
                  projection,
                  selection,
                  selectionArgs,
                  null,
                  null,
                  sortOrder);
          break;
      case URI_WIFI_EVENT:
          cursor = db.query("wifi_events",
                  projection,
                  selection,
                  selectionArgs,
                  null,
                  null,
                  sortOrder);
          break;
      case URI_MOBILEDATAUSAGE_ANALYTICS:
          cursor = db.query("mobileDataUsageAnalyticsTracker",
                  projection,
                  selection,
                  selectionArgs,
                  null,
                  null,
                  sortOrder);
          break;
      // Reached for NO_MATCH and for insert-only codes such as user/capability/#.
      default:
         throw new UnsupportedOperationException("Unsupported uri");
      }
      // Every matched case assigns cursor before the switch ends.
      return cursor;

   }

   /**
    * Builds one statement that returns, per table, the newest chat, long_chat and mms row for a
    * group, reshaped to the columns event_type, text, timestamp and content_type, and sorts them
    * newest first. Each subquery filters on the group id, groups by group_id and keeps rows where
    * timestamp equals MAX(timestamp). A single group id gives at most one row per table, so at
    * most three rows.
    */
   private Cursor getLastGroupConversation(String group_id) {
      //Get the base database
      final SQLiteDatabase db = mOpenHelper.getReadableDatabase();

      // A HashSet keeps each name once, so after the adds below this set holds chat_type,
      // chat_text, timestamp and content_type.
      Set<String> CHAT_COLUMNS = new HashSet<String>();
      // List of columns union'd together from the previous query
      // (Intersection of chat columns to event columns)      
      CHAT_COLUMNS.add("chat_type");         //event as type

      CHAT_COLUMNS.add("chat_text");        //event as text

      CHAT_COLUMNS.add("chat_text");

      // Ends up holding chat_type, chat_text, timestamp and content_type; only the last two match
      // union column names.
      Set<String> LONG_CHAT_COLUMNS = new HashSet<String>();
      // List of columns union'd together from the previous query
      // (Intersection of long chat columns to event columns)      
      CHAT_COLUMNS.add("chat_type");                          //event as type

      CHAT_COLUMNS.add("chat_text");                          //event as text

      CHAT_COLUMNS.add("timestamp");

      CHAT_COLUMNS.add("content_type");

      LONG_CHAT_COLUMNS.add("chat_type");

      LONG_CHAT_COLUMNS.add("chat_text");

      LONG_CHAT_COLUMNS.add("timestamp");

      LONG_CHAT_COLUMNS.add("content_type");

      //MMS
      Set<String> MMS_COLUMNS = new HashSet<String>();
      // List of columns union'd together from the previous query
      // (Intersection of mms columns to event columns)      
      MMS_COLUMNS.add("mms_type");                                      //event as type

      // Of the four mms names, only timestamp matches a union column name.
      MMS_COLUMNS.add("mms_text");

      MMS_COLUMNS.add("timestamp");

      // attachment_ct is not named content_type, so it does not feed the content_type union
      // column.
      MMS_COLUMNS.add("attachment_ct"); // event as content type

      // List of columns as they should appear in the final result
      String[] UNION_COLUMNS = { "event_type",
            "text",
            "timestamp",
            "content_type"};

      // One builder per source table, because buildUnionSubQuery reads its table from the builder
      // it is called on.
      SQLiteQueryBuilder chatQueryBuilder = new SQLiteQueryBuilder();
      SQLiteQueryBuilder longChatQueryBuilder = new SQLiteQueryBuilder();
      SQLiteQueryBuilder mmsQueryBuilder = new SQLiteQueryBuilder();


      // Build the text messages query
      chatQueryBuilder.setTables("chat");
      // Build the long messages query
      longChatQueryBuilder.setTables("long_chat");
      // Build the mms messages query
      mmsQueryBuilder.setTables("mms");


      // latest group chat entry
      String group_chat_query = chatQueryBuilder.buildUnionSubQuery("group_id", UNION_COLUMNS,
            CHAT_COLUMNS,
            1,
            "chat",
            "group_id = " + group_id,
            "group_id",
            "timestamp = MAX(timestamp)");
      // latest group long chat entry
      String group_long_chat_query = longChatQueryBuilder.buildUnionSubQuery("group_id", UNION_COLUMNS,
            LONG_CHAT_COLUMNS,
            1,
            "longchat",
            "group_id = " + group_id,
            "group_id",
            "timestamp = MAX(timestamp)");
      // buildUnionSubQuery writes a union column by name when its index is at most the offset 1 or
      // its name is in the column set, and writes NULL AS that column otherwise. For mms this
      // gives event_type, text and timestamp by name and NULL for content_type; for chat and
      // long_chat all four pass by name.
      String mms_query = mmsQueryBuilder.buildUnionSubQuery("group_id", UNION_COLUMNS,
            MMS_COLUMNS,
            1,
            "mms",
            "group_id = " + group_id,
            "group_id",
            "timestamp = MAX(timestamp)");

      SQLiteQueryBuilder unionQueryBuilder = new SQLiteQueryBuilder();
      // With distinct set, buildUnionQuery joins the subqueries with UNION instead of UNION ALL,
      // so identical rows coming from different tables collapse into one.
      unionQueryBuilder.setDistinct(true);

      // Create the final query
      String sql = unionQueryBuilder.buildUnionQuery(new String[] { group_chat_query, group_long_chat_query, mms_query }, null, null);

      SQLiteQueryBuilder outerQueryBuilder = new SQLiteQueryBuilder();
      // Wrapping the union as a derived table lets the outer ORDER BY apply to the combined rows.
      // For example, newest chat at 1000, long chat at 900 and mms at 1200 come out as mms, chat,
      // long chat.
      outerQueryBuilder.setTables("(" + sql + ")");

      // Null columns select *, so the result has exactly the four union columns.
      String outerQuery =  outerQueryBuilder.buildQuery(null, null,null, null, null, "timestamp DESC", null);
      // The SQL has no placeholders, because the group id was written into each subquery, so the
      // argument array is empty.
      return db.rawQuery(outerQuery, new String[] {});
   }

   /**
    * Applies values to rows matching selection in the mapped table and returns the count from
    * SQLiteDatabase.update. It then notifies that table's content URI even when zero rows changed.
    * The set of codes differs from insert's: group members, capability and contact-id paths have
    * no update case.
    */
   @Override
   public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
   {
      int up_count = 0;
      // SQLiteOpenHelper.getReadableDatabase normally returns the same read-write database as
      // getWritableDatabase; it returns a read-only one only when the database cannot be opened
      // for writing, and an update on that would throw.
      SQLiteDatabase db = mOpenHelper.getReadableDatabase();
      int idxUri = sURLMatcher.match(uri);
      switch(idxUri)
      {
      case URI_USER_INFO:
         // A null selection updates every row in user_info, and the returned count reflects that.
         up_count = db.update("user_info", values, selection, selectionArgs);
         getContext().getContentResolver().notifyChange(ProviderConstants.UserInfo.CONTENT_URI, null);
         break;    
      case URI_ADDRESS:
         up_count = db.update("address", values, selection, selectionArgs);
         getContext().getContentResolver().notifyChange(ProviderConstants.Address.CONTENT_URI, null);
         break;      
      case URI_EVENT_CALL:
         up_count = db.update("call", values, selection, selectionArgs);
         getContext().getContentResolver().notifyChange(ProviderConstants.Call.CONTENT_URI, null);
         break;
      case URI_EVENT_SMS:
         up_count = db.update("sms", values, selection, selectionArgs);
         getContext().getContentResolver().notifyChange(ProviderConstants.Sms.CONTENT_URI, null);
         break;
      case URI_CONVERSATIONS:
         up_count = db.update("conversations", values, selection, selectionArgs);
         getContext().getContentResolver().notifyChange(ProviderConstants.Conversations.CONTENT_URI, null);
         break;
      case URI_CONVERSATION_DETAIL:
         up_count = db.update("conversation_detail", values, selection, selectionArgs);
         getContext().getContentResolver().notifyChange(ProviderConstants.ConversationDetail.CONTENT_URI, null);
         break;
      case URI_EVENT_CHAT:
         up_count = db.update("chat", values, selection, selectionArgs);
         getContext().getContentResolver().notifyChange(ProviderConstants.Chat.CONTENT_URI, null);
         break;
      case URI_EVENT_VOICE_CHAT:
         up_count = db.update("voice_chat", values, selection, selectionArgs);
         getContext().getContentResolver().notifyChange(ProviderConstants.VoiceChat.CONTENT_URI, null);
         break;
      case URI_EVENT_MMS:
         up_count = db.update("mms", values, selection, selectionArgs);
         getContext().getContentResolver().notifyChange(ProviderConstants.Mms.CONTENT_URI, null);
         break;
      case URI_EVENT_LONG_CHAT:
         up_count = db.update("long_chat", values, selection, selectionArgs);
         getContext().getContentResolver().notifyChange(ProviderConstants.LongChat.CONTENT_URI, null);
         break;

      // Unlike insert and delete, updates to deferred_message do notify observers.
      case URI_DEF_MSG_DATA:
         up_count = db.update("deferred_message", values, selection, selectionArgs);
         getContext().getContentResolver().notifyChange(ProviderConstants.DeferredMessage.CONTENT_URI, null);
         break;
      // Tracker rows notify on update and delete, but not on insert.
      case URI_TRACKER:
         up_count = db.update("tracker", values, selection, selectionArgs);
         getContext().getContentResolver().notifyChange(ProviderConstants.Tracker.CONTENT_URI, null);
         break;
      case URI_GROUP_INFO:
         up_count = db.update("group_info", values, selection, selectionArgs);
         getContext().getContentResolver().notifyChange(ProviderConstants.GroupInfo.CONTENT_URI, null);
         break;
      case URI_SOCIAL_USER:
    	  up_count = db.update("social_user", values, selection, selectionArgs);
          getContext().getContentResolver().notifyChange(ProviderConstants.SocialUser.CONTENT_URI, null);
          break;
      case URI_GROUP_DELIVERY_STATUS:
    	  up_count = db.update("group_delivery_status",
                  values,
                  selection,
                  selectionArgs);
          getContext().getContentResolver().notifyChange(ProviderConstants.GroupDeliveryStatus.CONTENT_URI,
        		  null);
          break;
      case URI_CACHE_ENTRY:
          up_count = db.update("cache_entry",
                    values,
                    selection,
                    selectionArgs);
            getContext().getContentResolver().notifyChange(ProviderConstants.CacheEntryConst.CONTENT_URI,
                      null);
            break;
      case URI_REMEMBERED_AP:
          up_count = db.update("remembered_ap",
                    values,
                    selection,
                    selectionArgs);
          getContext().getContentResolver().notifyChange(ProviderConstants.RememberedAP.CONTENT_URI,
                    null);
            break;
      case URI_REGISTRATION_ANALYTICS:
    	  up_count = db.update("registrationAnalyticsTracker", values, selection, selectionArgs);
          getContext().getContentResolver().notifyChange(ProviderConstants.RegistrationAnalyticsTracker.CONTENT_URI, null);
        break;
      case URI_CALLS_ANALYTICS:
    	  up_count = db.update("callsAnalyticsTracker", values, selection, selectionArgs);
          getContext().getContentResolver().notifyChange(ProviderConstants.CallsAnalyticsTracker.CONTENT_URI, null);
        break;
      case URI_WIFIUSAGE_ANALYTICS:
    	  up_count = db.update("wifiUsageAnalyticsTracker", values, selection, selectionArgs);
          getContext().getContentResolver().notifyChange(ProviderConstants.WiFiUsageAnalyticsTracker.CONTENT_URI, null);
        break;
      // msgid_mapping notifies on every kind of write: insert, update and delete.
      case URI_SMS_MESSAGEID_MAPPING:
          up_count = db.update("msgid_mapping", values, selection, selectionArgs);
          getContext().getContentResolver().notifyChange(ProviderConstants.SmsMessageIdMapping.CONTENT_URI, null);
          break;
      case URI_WIFI_EVENT:
          up_count = db.update("wifi_events", values, selection, selectionArgs);
          getContext().getContentResolver().notifyChange(ProviderConstants.WifiEvents.CONTENT_URI, null);
          break;
      case URI_MOBILEDATAUSAGE_ANALYTICS:
          up_count = db.update("mobileDataUsageAnalyticsTracker", values, selection, selectionArgs);
          getContext().getContentResolver().notifyChange(ProviderConstants.MobileDataUsageAnalyticsTracker.CONTENT_URI, null);
          break;
      // Group members, capability, contact-id and every query-only code land here.
      default:
         throw new UnsupportedOperationException("Unsupported uri");
      }

      // Holds the number of rows changed, 0 if none matched.
      return up_count;

   }

   // Caller is responsible for closing the file object
   @Override
   public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException
   {
      // openFileHelper queries this provider for the _data column of the URI, requires exactly one
      // row, and opens the path stored there in the given mode. Through query's dispatch,
      // group-info/# is a path whose single row carries _data. Zero or several rows, or a null
      // path, raise FileNotFoundException, while an unmatched URI propagates query's
      // UnsupportedOperationException.
      ParcelFileDescriptor fd = openFileHelper(uri, mode);
      return fd;
   }
}

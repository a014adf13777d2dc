/*
 * Sends outgoing text messages either through the phone's cellular SmsManager or, when the caller
 * asks for it and the app is registered with Wi‑Fi messaging enabled, as binary messages over a
 * SIP messaging session, and each outgoing message is first stored as a row in the system SMS
 * content provider. Wi‑Fi text is cut by divideMessageInChunks: the first chunk is sent at once
 * and the rest wait in the static mChunkMessages, which sendNextChunkSms drains one chunk per
 * call. Wi‑Fi group messages store one provider row per member and link those rows in a mapping
 * table keyed by the first row id. The static wifiGroupCache then lets the members be sent one
 * after another through sendSmstoNextGroupMember. A new Wi‑Fi message is stored as queued, and not
 * sent, while another is in sending state; markSendingSMSAsFailed and resendAllPendingWiFiSms fail
 * the current message and move on to the next one.
 */
package com.selnevan.ello.ui.util;

import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Telephony;
import android.telephony.SmsManager;
import android.widget.Toast;

import com.selnevan.ello.activation.KinetoPhoneStateListener;
import com.selnevan.ello.activation.dto.KinLog;
import com.selnevan.ello.analytics.AnalyticsLogger;
import com.selnevan.ello.ngn.NgnApplication;
import com.selnevan.ello.ngn.NgnEngine;
import com.selnevan.ello.ngn.model.NgnEventSMS;
import com.selnevan.ello.ngn.model.NgnPhoneNumber;
import com.selnevan.ello.ngn.services.INgnConfigurationService;
import com.selnevan.ello.ngn.services.INgnSipService;
import com.selnevan.ello.ngn.services.impl.NgnSipService;
import com.selnevan.ello.ngn.sip.NgnMessagingSession;
import com.selnevan.ello.ngn.sip.NgnSipStack;
import com.selnevan.ello.ngn.utils.NgnConfigurationEntry;
import com.selnevan.ello.ngn.utils.NgnMsrpUtil;
import com.selnevan.ello.provider.ProviderUtil;
import com.selnevan.ello.remotetester.SCRemoteTestUtil;
import com.selnevan.ello.remotetester.SCTestResponseSender;
import com.selnevan.ello.services.messaging.impl.IxvoliaMessagingService;
import com.selnevan.ello.services.messaging.util.IxvoliaMessagingUtil;
import com.selnevan.ello.ui.model.ChunkMessageDetail;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;

/**
 * Every member is static, so the chunk cache and group cache below are shared by all callers in
 * the process rather than kept per conversation.
 */
public class SendSMSMessage
{
    private static final String TAG = "SmartChat::SendSMSMessage";
    /**
     * Holds the chunks of the current Wi‑Fi message that are still unsent. It is set only when a
     * message splits into more than one chunk, and it is reset to null once the last chunk goes
     * out or the sending message is marked failed.
     */
    public static ChunkMessageDetail mChunkMessages = null;
    /**
     * Non-null while a Wi‑Fi group send is in progress. Its presence switches
     * markSendingSMSAsFailed and resendAllPendingWiFiSms from single-message handling to
     * per-member group handling.
     */
    public static SendSMSMessage.GroupCache wifiGroupCache = null;
    /**
     * forceLocationUpdate sends this text, and sendSMS compares against it to choose the direct
     * SmsManager path even when this app is not the default SMS app.
     */
    public static String selfMesForCSProcedure = "Self SMS for CS Procedure";
    
    /**
     * Takes the Wi‑Fi path only when the caller's selection, the registration flag and the Wi‑Fi
     * SMS feature are all true. Any one of them being false sends the message over cellular
     * instead.
     */
    public static void sendSMSFromEllo(Context mContext, String number, String message, boolean selection)
    {
        if(selection&& NgnSipService.isAppRegistered && FeaturesUtil.isWiFiSMSEnabled(mContext))
        {
            KinLog.i(TAG," Sending Segment :");    
            sendWiFiSms(mContext, number, message);    
        }
        else 
        {
            sendSms(mContext, number, message);   
        }
    }
    
    static void sendSms(Context mContext, String number, String message)
    {     
        KinLog.d(TAG, "Enter sendSms");
        SmsManager smsManager = SmsManager.getDefault();      
        // divideMessage returns the carrier-sized parts of the text. An empty list means nothing
        // is stored and nothing is sent.
        ArrayList<String> messages = smsManager.divideMessage(message);
        int messageCount = messages.size();
        if (messageCount == 0)
        {
            KinLog.i(TAG,"SmsMessageSender.sendMessage: divideMessage returned empty messages. Original message is \"" +
                    message + "\""); 
            return;
        }
        String mNumberExpAuth = NgnEngine.getInstance().getConfigurationService().getString(
                "NUMBER_EXPANSION_AUTH.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry",
                "true");
        int conversionMinDigits= NgnEngine.getInstance().getConfigurationService().getInt("CONVERSION_MIN_DIGITS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", NgnConfigurationEntry.DEFAULT_CONVERSION_MIN_DIGITS);
        // The number is expanded to E.164 only when the config value equals "true" (any case) and
        // the number is longer than the configured minimum. For example, with a minimum of 7, a
        // 10-character number is converted and a 5-character short code is left as typed.
        if((mNumberExpAuth.equalsIgnoreCase("true"))&&(number.length() > conversionMinDigits))
        {
            number = UIUtils.getE164Number(number);
        }
        long timestamp = System.currentTimeMillis();
        KinLog.d(TAG, " messageCount : " + messageCount);
        //Get Msg id of current message 
        ContentValues mContentVal = new ContentValues();
        mContentVal.put("address", number);
        mContentVal.put("date", timestamp+"");
        mContentVal.put("read", "1"); 
        mContentVal.put("type", 4);
        mContentVal.put("status", "64"); 
        mContentVal.put("body", message);
        Uri mSmsUri = Uri.parse("content://sms/");
        Uri uri = NgnApplication.getContext().getContentResolver().insert(mSmsUri, mContentVal);
        // Listeners are told the message is sending as soon as the row exists, before SmsManager
        // is even called.
        IxvoliaMessagingUtil.sendMessageUpdateBroadcast(number,"sending");
        ArrayList<PendingIntent> deliveryIntents = new ArrayList<PendingIntent>(messageCount);
        ArrayList<PendingIntent> sentIntents = new ArrayList<PendingIntent>(messageCount);
        Intent broadcast;
        
        for (int i = 0; i < messageCount; i++) 
        {
            // The request code and flags are both 0. PendingIntents with equal action, data and
            // component resolve to the same object, so all parts of one message share a delivery
            // intent, while different messages stay apart because each has its own row uri.
            deliveryIntents.add(PendingIntent.getBroadcast(mContext, 0,
                    new Intent("com.selnevan.ello.SMS_DELIVERY", uri, mContext,
                            MessageStatusReceiver.class), 0));       
            // Only the final part carries the last-segment action, which lets the receiver tell
            // when the whole multipart message has gone out. A toast is shown at that point if
            // cellular service is unavailable.
            if(i == (messageCount - 1))
            {    
                broadcast=new Intent("com.selnevan.ello.SMS_SENT_LAST_SEG", uri, mContext, 
                        MessageStatusReceiver.class);    
                // last segment of the message
                if(!KinetoPhoneStateListener.isCellularServiceAvailable)
                     RegistrationRulesUtil.showToastForRegFeat (115, NgnApplication.getContext());
                KinLog.d(TAG,"Send SMS_SENT_ACTION_LAST_SEG smsUri:"+uri); 
            }
            else
            {
                broadcast=new Intent("com.selnevan.ello.SMS_SENT", uri, mContext, 
                    MessageStatusReceiver.class); 
                KinLog.d(TAG,"Send SMS_SENT_ACTION smsUri:"+uri); 
            }
            sentIntents.add(PendingIntent.getBroadcast(mContext, 0, broadcast, 0));
        }
        // A failure thrown by sendMultipartTextMessage is only logged. The row stays in the
        // outbox, and the analytics count is skipped because logAppMoSms comes after the call.
        try
        {
            smsManager.sendMultipartTextMessage(number, null, messages,
                        sentIntents, deliveryIntents);
            AnalyticsLogger.logAppMoSms();
        }
        catch (Exception ex)
        {
            KinLog.e(TAG,"SmsMessageSender.sendMessage: caught " + ex +
                    " from SmsManager.sendTextMessage()");
        }
    }
    
    static void sendWiFiSms(Context mContext, String number, String message)
    {                
        // Unlike the cellular path, this path strips spaces and dashes before the length check.
        // For example, "555 123-4567" becomes a 10-character number that can pass the
        // minimum-length test.
        KinLog.d(TAG, " Enter sendWiFiSms number : " + number + " message : " + message);           
        //Removing blank space from number if any
        number = number.replace(" ", "").trim();
        //Removing dashes from number if any
        number = number.replace("-", "").trim();  
        //Check if number expansion is enabled in config parameters
        String mNumberExpAuth = NgnEngine.getInstance().getConfigurationService().getString(
                "NUMBER_EXPANSION_AUTH.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry",
                "true");  
        int conversionMinDigits= NgnEngine.getInstance().getConfigurationService().getInt("CONVERSION_MIN_DIGITS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", NgnConfigurationEntry.DEFAULT_CONVERSION_MIN_DIGITS);
        if((mNumberExpAuth.equalsIgnoreCase("true"))&&(number.length() > conversionMinDigits))
        {               
            number = UIUtils.getE164Number(number);
        }
        // The text is trimmed, so a whitespace-only message is logged and dropped: no row is
        // stored and nothing is sent.
        message = message.trim();
        if(message.length() <= 0)
        {           
            KinLog.d(TAG, "SendWifiSMS msg is empty");            
        }
        else
        {  
            // By default the row is stored with outbox type 4 and status 32. If another message is
            // already in sending state, the row is stored with queued type 6 and status 64 instead
            // and is left for a later resend.
            int type = 4;
            int status = 32;
                   
            boolean SendQueueWifiSMSFlag =IxvoliaMessagingService.isMessageInSendingState(mContext);                      
            if(SendQueueWifiSMSFlag)
            {
                 type = 6;
                 status = 64;
            }          
            HashMap<String, String> extraParm = new HashMap<String, String>();   
            long timestamp = System.currentTimeMillis();
            ContentValues mContentVal = new ContentValues();
            mContentVal.put("address", number);
            mContentVal.put("date", timestamp+"");
            mContentVal.put("read", "1");
            mContentVal.put("status", status);             
            mContentVal.put("body", message);        
            Uri mSmsUri = Uri.parse("content://sms/");
            mContentVal.put("type", type);
            Uri uri = NgnApplication.getContext().getContentResolver().insert(mSmsUri, mContentVal);           
            // The id parsed from the last segment of the inserted row's uri is reused as the event
            // id in the app database, so both stores describe the same message.
            int msg_id = Integer.parseInt(uri.getLastPathSegment());
            NgnEngine.getInstance().getIxvoliaMessagingService().insertWifiEventToSCDB(msg_id, 0, status);
            IxvoliaMessagingUtil.sendMessageUpdateBroadcast(number,"sending");
            // The message is sent immediately only when nothing else was sending. Queued rows are
            // picked up later by resendAllPendingWiFiSms through getNextPendingSmsFromNativeDB.
            if(!SendQueueWifiSMSFlag)
            {
                sendSmsRequestToNetwork(null,message,msg_id,false,number);
            }
        } 
    }
    
    public static void SendBroadcastSMS(Context mContext, LinkedHashSet<NgnPhoneNumber> memberList, String message,boolean selection)
    {   
        KinLog.i(TAG," SendBroadcastSMS called");
        //On KitKat and later, broadcast is only supported when we are the default SMS app
        if(UIUtils.hasKitKat() && !UIUtils.isDefaultSmsApp())
        {
            KinLog.i(TAG,"not default app");
            Toast.makeText(mContext, "Feature Not supported", Toast.LENGTH_SHORT).show();
        }
        else 
        {
        // Unlike the single-recipient entry point, this routing checks neither the registration
        // flag nor the Wi‑Fi feature setting; the caller's selection alone decides.
        if(selection)
        {
            KinLog.i(TAG," Sending broadcast Segment :");
            SendBroadcastSMSOverWifi(mContext, memberList, message);
        }
        else
        { 
            SendBroadcastSMSOverCellular(mContext, memberList,message);
        }
      }
    }
    
    /**
     * memberListSet must hold at least one member, because iterator().next() throws
     * NoSuchElementException on an empty set.
     */
    public static void SendBroadcastSMSOverCellular(Context mContext, LinkedHashSet<NgnPhoneNumber> memberListSet, String message)
    {
        KinLog.d(TAG, " Enter SendBroadcastSMSOverCellular");   
        ArrayList<MappedMessageId> mappedMsgList = new ArrayList<MappedMessageId>();  
        HashMap<Integer, ArrayList<MappedMessageId>> mMsgIdMapList = new HashMap<Integer, ArrayList<MappedMessageId>> ();
        int mCount = 0, mFirstMsgId = 0;
        SmsManager smsManager = SmsManager.getDefault();      
        ArrayList<String> messages = smsManager.divideMessage(message);
        int messageCount = messages.size();
        if (messageCount == 0)
        {
            KinLog.i(TAG,"SmsBroadcastMessageSender.sendMessage: divideMessage returned empty messages. Original message is \"" +
                    message + "\""); 
            return;
        }
        // Only the first member's number is expanded, and it is used only for the final update
        // broadcast. Each member's row and send use that member's own number as stored.
        String number = memberListSet.iterator().next().getNumber();
        KinLog.i(TAG,"SendBroadcastSMSOverCellular first number: "+number); 
        //Check if number expansion is enabled in config parameters
        String mNumberExpAuth = NgnEngine.getInstance().getConfigurationService().getString(
                "NUMBER_EXPANSION_AUTH.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry",
                "true");  
        int conversionMinDigits= NgnEngine.getInstance().getConfigurationService().getInt("CONVERSION_MIN_DIGITS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", NgnConfigurationEntry.DEFAULT_CONVERSION_MIN_DIGITS);
        if((mNumberExpAuth.equalsIgnoreCase("true"))&&(number.length() > conversionMinDigits))
        {
            number = UIUtils.getE164Number(number);
        }
        int threadId;
        ArrayList<NgnPhoneNumber> memList = new ArrayList<NgnPhoneNumber>(memberListSet);
        // A single thread id is fetched for the whole member set, so every member's row lands in
        // the same group conversation.
        threadId    = IxvoliaMessagingUtil.getOrCreateThreadId(NgnApplication.getContext(),new LinkedHashSet<NgnPhoneNumber>(memList));       
        long timestamp = System.currentTimeMillis();
        KinLog.d(TAG, " messageCount : " + messageCount);
        // One ContentValues object is reused: only the address changes in each loop pass, and
        // every other column stays identical across members.
        ContentValues mContentVal = new ContentValues();        
        mContentVal.put("date", timestamp+"");
        mContentVal.put("read", "1"); 
        mContentVal.put("type", 4);
        mContentVal.put("status", 64); 
        mContentVal.put("body", message);
        mContentVal.put("thread_id", threadId); 
        Uri mSmsUriLoc = Uri.parse("content://sms/");
        // Members are handled in the set's iteration order. Each gets its own provider row, a
        // mapping entry and an independent multipart send.
        for (NgnPhoneNumber member : memberListSet)
        {
            mCount++;                     
            mContentVal.put("address", member.getNumber());
            Uri uri = NgnApplication.getContext().getContentResolver().insert(mSmsUriLoc, mContentVal);
            int msg_id =  Integer.parseInt(uri.getLastPathSegment());
            // The first member's row id becomes the key that ties all member rows together in the
            // mapping table.
            if(mCount == 1)
                mFirstMsgId = msg_id;
            MappedMessageId mappedMsgId = new MappedMessageId();    
            mappedMsgId.mMsgId = msg_id;
            mappedMsgId.mNumber = member.getNumber();
            mappedMsgId.mStatus = 2;
            mappedMsgId.threadId = threadId;
            mappedMsgList.add(mappedMsgId); 
           
            sendCellularToGroupMember(message, member.getNumber(), uri);           
        }    
        
        KinLog.d(TAG, "Adding into messageIdMapList");
        // The map holds a single entry, first id to every member's mapping, and the member count
        // is passed along with it.
        mMsgIdMapList.put(mFirstMsgId, mappedMsgList);
        NgnEngine.getInstance().getIxvoliaMessagingService().insertGrpMsgInSmsMessageIdMappingTable(mMsgIdMapList,memberListSet.size());
        IxvoliaMessagingUtil.sendMessageUpdateBroadcast(number,"sending");
    }
    /**
     * Sends to one group member using a provider row that already exists, so the sent and delivery
     * intents report on that member's own row. No number expansion or empty-text check is done
     * here.
     */
    public static void sendCellularToGroupMember(String message, String number, Uri uri)
    {
        KinLog.d(TAG, "sendCellularToGroupMember count: ");
        Context mContext = NgnApplication.getContext();
        KinLog.d(TAG, "sent number is : " + number +" msg_id: "+uri.getLastPathSegment());
        SmsManager smsManager = SmsManager.getDefault();      
        
        // The text is split again for each member, so every member receives the same parts.
        ArrayList<String> messages = smsManager.divideMessage(message);
        int messageCount = messages.size();        
        ArrayList<PendingIntent> deliveryIntents = new ArrayList<PendingIntent>(messageCount);
        ArrayList<PendingIntent> sentIntents = new ArrayList<PendingIntent>(messageCount);
        Intent broadcast;
        for (int i = 0; i < messageCount; i++) 
        {            
            deliveryIntents.add(PendingIntent.getBroadcast(mContext, 0,
                                    new Intent("com.selnevan.ello.SMS_DELIVERY", uri, mContext,
                                            MessageStatusReceiver.class), 0));
            if(i == (messageCount - 1))
            {    
                broadcast=new Intent("com.selnevan.ello.SMS_SENT_LAST_SEG", uri, mContext, 
                        MessageStatusReceiver.class);    
                // last segment of the message
                if(!KinetoPhoneStateListener.isCellularServiceAvailable)
                     RegistrationRulesUtil.showToastForRegFeat (115, NgnApplication.getContext());
                KinLog.d(TAG,"Send SMS_SENT_ACTION_LAST_SEG smsUri:"+uri); 
            }
            else
            {
                broadcast=new Intent("com.selnevan.ello.SMS_SENT", uri, mContext, 
                    MessageStatusReceiver.class); 
                KinLog.d(TAG,"Send SMS_SENT_ACTION smsUri:"+uri); 
            }
            sentIntents.add(PendingIntent.getBroadcast(mContext, 0, broadcast, 0));
        }
        
        try
        {
            smsManager.sendMultipartTextMessage(number, null, messages, sentIntents, deliveryIntents);
            AnalyticsLogger.logAppMoSms();
        }
        catch (Exception ex)
        {
            KinLog.e(TAG,"SmsMessageSender.sendMessage: caught " + ex +
                   " from SmsManager.sendTextMessage()");
        }
    }
    
    public static void SendBroadcastSMSOverWifi(Context mContext, LinkedHashSet<NgnPhoneNumber> memberListSet, String message)
    {   
        KinLog.d(TAG, " Enter SendBroadcastSMSOverWifi");               
        ArrayList<MappedMessageId> mappedMsgList = new ArrayList<MappedMessageId>();  
        HashMap<Integer, ArrayList<MappedMessageId>> mMsgIdMapList = new HashMap<Integer, ArrayList<MappedMessageId>> (); 
        int mCount = 0, mFirstMsgId = 0;
        int threadId;
        // The first member in set order, with spaces and dashes stripped and possibly expanded, is
        // the recipient of the first network send and becomes the cache's sentNumber.
        String number = memberListSet.iterator().next().getNumber();
        number = number.replace(" ", "").trim();
        number = number.replace("-", "").trim();  
        KinLog.d(TAG, "SendBroadcastSMSOverWifi number: "+number);
        //Check if number expansion is enabled in config parameters
        String mNumberExpAuth = NgnEngine.getInstance().getConfigurationService().getString(
                "NUMBER_EXPANSION_AUTH.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry",
                "true");  
        int conversionMinDigits= NgnEngine.getInstance().getConfigurationService().getInt("CONVERSION_MIN_DIGITS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", NgnConfigurationEntry.DEFAULT_CONVERSION_MIN_DIGITS);
        if((mNumberExpAuth.equalsIgnoreCase("true"))&&(number.length() > conversionMinDigits))
        {               
            number = UIUtils.getE164Number(number);
        }   
          ArrayList<NgnPhoneNumber> memList = new ArrayList<NgnPhoneNumber>(memberListSet);
          threadId    = IxvoliaMessagingUtil.getOrCreateThreadId(NgnApplication.getContext(),new LinkedHashSet<NgnPhoneNumber>(memList));
            long timestamp = System.currentTimeMillis();
        // The queued decision matches sendWiFiSms: if another message is sending, every member's
        // row is stored with queued type 6 and status 64.
        int type = 4;
       int status = 32;
         boolean SendQueueWifiSMSFlag =IxvoliaMessagingService.isMessageInSendingState(mContext);                
            
         if(SendQueueWifiSMSFlag)
         {
         type = 6;
         status = 64;
        }
            ContentValues mContentVal = new ContentValues();
            mContentVal.put("date", timestamp+"");
            mContentVal.put("read", "1"); 
            mContentVal.put("type", type);
            mContentVal.put("status", status); 
            mContentVal.put("body", message);
            mContentVal.put("thread_id", threadId); 
            Uri mSmsUriLocal = Uri.parse("content://sms/");
        // Rows are inserted in set order. With a fresh sequence of provider ids, consecutive
        // members receive ascending ids, which sendSmstoNextGroupMember later relies on when it
        // steps the cached id.
        for (NgnPhoneNumber member : memberListSet)
        {
           mCount++;                        
            mContentVal.put("address", member.getNumber());
            Uri uri = NgnApplication.getContext().getContentResolver().insert(mSmsUriLocal, mContentVal);
            int msg_id =  Integer.parseInt(uri.getLastPathSegment());
            // In the app database only the first member's event starts at the row status (32, or
            // 64 when queued); the others start at 64.
            if(mCount == 1)
            {
                mFirstMsgId = msg_id;
                NgnEngine.getInstance().getIxvoliaMessagingService().insertWifiEventToSCDB(msg_id, 0, status);
            }
            else
            {
                NgnEngine.getInstance().getIxvoliaMessagingService().insertWifiEventToSCDB(msg_id, 0, 64);
            }
            MappedMessageId mappedMsgId = new MappedMessageId();    
            mappedMsgId.mMsgId = msg_id;
            mappedMsgId.mNumber = member.getNumber();
            mappedMsgId.mStatus = 2;
            mappedMsgId.threadId = threadId;
            mappedMsgList.add(mappedMsgId); 
        }    
        
        KinLog.d(TAG, "Adding into messageIdMapList");
        // The mapping is keyed by the first member's row id, the same id that is sent first and
        // stored as the cache's msgId.
        mMsgIdMapList.put(mFirstMsgId, mappedMsgList);
        NgnEngine.getInstance().getIxvoliaMessagingService().insertGrpMsgInSmsMessageIdMappingTable(mMsgIdMapList,memberListSet.size());        
        IxvoliaMessagingUtil.sendMessageUpdateBroadcast(number,"sending");
        // The cache holds the caller's own set object, not a copy, so markSendingSMSAsFailed
        // removing the head also shrinks the set the caller passed in.
        if(!SendQueueWifiSMSFlag)
        {
            wifiGroupCache=new GroupCache();
            wifiGroupCache.memberList=memberListSet;
            wifiGroupCache.messageText=message;
            // retrycnt starts at 1 for the first attempt, and msgId starts at the first member's
            // row so that the group send begins with that member.
            wifiGroupCache.status=4;
            wifiGroupCache.retrycnt=1;
            wifiGroupCache.msgId=mFirstMsgId;
            wifiGroupCache.groupId=threadId;
            wifiGroupCache.sentNumber=number;
            sendSmsRequestToNetwork(null, message, mFirstMsgId, false,number);
        }
        else
        {
            // A queued group creates no cache. It is picked up later by resendAllPendingWiFiSms,
            // which rebuilds the cache in retryBroadcastSMSOverWifi.
            KinLog.d(TAG, "Already message is in sending state");  
        }
    }
    
    /**
     * Re-sends an existing provider row over cellular. No row is inserted, and the number is used
     * exactly as passed, with no expansion.
     */
    public static void SendNextSMSfromDatabase(Context mContext,String number,String message,int MsgID)
    {
        KinLog.d(TAG, " Enter sendSms:");
        SmsManager smsManager = SmsManager.getDefault();      
        ArrayList<String> messages = smsManager.divideMessage(message);
        int messageCount = messages.size();
        if (messageCount == 0)
        {
            KinLog.i(TAG,"SmsMessageSender.sendMessage: divideMessage returned empty messages. Original message is \"" +
                    message + "\""); 
            return;
        }
        KinLog.d(TAG, " messageCount : " + messageCount);
        
        // The uri carries the row id, so the sent and delivery intents point at this specific row
        // rather than at the whole table.
        Uri uri = Uri.parse("content://sms/" + MsgID);
        String oldSelection = "_id = ? ";
        
            ContentValues mContentValues = new ContentValues();            
            // The row's type is set back to outbox (4) before sending, taking it out of the queued
            // state.
            mContentValues.put("type", 4);
            NgnApplication.getContext().getContentResolver().update(uri, mContentValues, oldSelection, new String[]{MsgID+""});
    
        ArrayList<PendingIntent> deliveryIntents = new ArrayList<PendingIntent>(messageCount);
        ArrayList<PendingIntent> sentIntents = new ArrayList<PendingIntent>(messageCount);
        Intent broadcast;
        // As in sendSms, only the last part carries the last-segment action. Unlike sendSms, no
        // toast is shown here when cellular service is unavailable.
        for (int i = 0; i < messageCount; i++) 
        {
            deliveryIntents.add(PendingIntent.getBroadcast(mContext, 0,
                    new Intent("com.selnevan.ello.SMS_DELIVERY", uri, mContext,
                            MessageStatusReceiver.class), 0));       
            if(i == (messageCount - 1))
            {    
                broadcast=new Intent("com.selnevan.ello.SMS_SENT_LAST_SEG", uri, mContext, 
                        MessageStatusReceiver.class);    
                // last segment of the message
                KinLog.d(TAG,"Send SMS_SENT_ACTION_LAST_SEG smsUri:"+uri); 
            }
            else
            {
                broadcast=new Intent("com.selnevan.ello.SMS_SENT", uri, mContext, 
                    MessageStatusReceiver.class); 
                KinLog.d(TAG,"Send SMS_SENT_ACTION smsUri:"+uri); 
            }
            sentIntents.add(PendingIntent.getBroadcast(mContext, 0, broadcast, 0));
        }
        try
        {
            smsManager.sendMultipartTextMessage(number, null, messages,
                    sentIntents, deliveryIntents);
            AnalyticsLogger.logAppMoSms();
        }
        catch (Exception ex)
        {
            KinLog.e(TAG,"SmsMessageSender.sendMessage: caught " + ex +
                    " from SmsManager.sendTextMessage()");
        }
    
    }
    /**
     * Resends one stored single-recipient Wi‑Fi message that came back from the pending queue,
     * using a fresh outgoing SIP session to its number.
     */
    public static void retryWiFiSms(NgnEventSMS mNgnEventSMS)
    {                
        KinLog.d(TAG, " Enter retryWiFiSms: msgId : " + mNgnEventSMS.messageId); 
        boolean retry;
        INgnSipService mSipService = NgnEngine.getInstance().getSipService();
        String sipUri ;
        NgnMessagingSession mMessagingSession  = null;
        sipUri = NgnMsrpUtil.getValidSipUri(mNgnEventSMS.number);
        // A session is created only when a SIP stack exists and is not stopping. Otherwise
        // mMessagingSession stays null, the null check below skips the send, and both databases
        // are left untouched.
        if (mSipService.getSipStack() != null 
                && mSipService.getSipStack().getState() != NgnSipStack.STACK_STATE.STOPPING) {
            //Creating an outgoing messaging session          
            mMessagingSession = NgnMessagingSession.createOutgoingSession(NgnSipService.mSipStack,sipUri);        
            if (mMessagingSession == null) {
                KinLog.w(TAG, "Failed to create outgoing session");
                return;
            }  
        }  
        
        if (mNgnEventSMS.smsText == null) {
            KinLog.w(TAG, "empty message");
        }
        else
        {
            
            // The retry flag passed to the network is true whenever the event already has a
            // non-zero retry count.
            if (mNgnEventSMS.retryCnt == 0)
                retry = false;
            else
                retry = true;
            if (mMessagingSession != null)
            {
                // A queued row is moved back to outbox type 4 and sent with retry forced to false,
                // because this is its first real attempt.
                if (mNgnEventSMS.status == 6) { //If message is in queued state, UI needs to be updated
                    Uri uri = Uri.parse("content://sms/");
                    String oldSelection = "_id = ? ";
                    
                    ContentValues mContentValues = new ContentValues();            
                    mContentValues.put("type", 4);
                    NgnApplication.getContext().getContentResolver().update(uri, mContentValues, oldSelection, new String[]{mNgnEventSMS.messageId+""});
                    retry = false;
                }     
                // The app-database event is set to 32 before the send, marking it as the message
                // currently in flight.
                NgnEngine.getInstance().getIxvoliaMessagingService().updateWifiEventToSCDB(mNgnEventSMS.messageId, 32); 
                sendSmsRequestToNetwork(mMessagingSession, mNgnEventSMS.smsText, mNgnEventSMS.messageId,  retry,mNgnEventSMS.number);       
            }
        }
    }
    
    /**
     * Resends a stored group message. The member list is rebuilt from the event's thread id, so
     * the thread must resolve to at least one address or iterator().next() throws.
     */
    private static void retryBroadcastSMSOverWifi(NgnEventSMS mNgnEventSMS)
    {                
        KinLog.d(TAG, " Enter retryBroadcastSMSOverWifi: msgId : " + mNgnEventSMS.messageId + " groupId: "+mNgnEventSMS.groupId); 
        boolean retry;
        INgnSipService mSipService = NgnEngine.getInstance().getSipService();
        String sipUri ;
        NgnMessagingSession mMessagingSession  = null;
        ArrayList<NgnPhoneNumber> addressList = IxvoliaMessagingUtil.getAddressFromThreadId(mNgnEventSMS.threadId);
        LinkedHashSet<NgnPhoneNumber> memberList = new LinkedHashSet<NgnPhoneNumber>(addressList);
        KinLog.d(TAG, " group member list: "+memberList);
        // Spaces and dashes are stripped from the first member's number before its SIP uri is
        // built; no E.164 expansion is applied on this path.
        String number = memberList.iterator().next().getNumber().replace(" ", "").trim().replace("-", "").trim();
        sipUri = NgnMsrpUtil.getValidSipUri(number);
        KinLog.d(TAG, " Sip URI for first member: "+sipUri);
       
        if (mSipService.getSipStack() != null 
                && mSipService.getSipStack().getState() != NgnSipStack.STACK_STATE.STOPPING) {
            //Creating an outgoing messaging session          
            mMessagingSession = NgnMessagingSession.createOutgoingSession(NgnSipService.mSipStack,sipUri);        
            if (mMessagingSession == null) {
                KinLog.w(TAG, "Failed to create outgoing session");
                return;
            }  
        }  
        
        if (mNgnEventSMS.smsText == null) {
            KinLog.w(TAG, "empty message");
        }
        else
        { 
            if (mNgnEventSMS.retryCnt == 0)
                retry = false;
            else
                retry = true;
            if (mMessagingSession != null)
            {
                // For a queued message, the event is reset to status 2 with retry count 1 and sent
                // as a first attempt. Any other message has its stored retry count raised by one
                // instead.
                if (mNgnEventSMS.status == 6) { //If message is in queued state, UI needs to be updated
                    Uri uri = Uri.parse("content://sms/");
                    String oldSelection = "_id = ? ";
                    
                    ContentValues mContentValues = new ContentValues();            
                    mContentValues.put("type", 4);
                    NgnApplication.getContext().getContentResolver().update(uri, mContentValues, oldSelection, new String[]{mNgnEventSMS.messageId+""});
                    NgnEventSMS mEvent = new NgnEventSMS();
                    mEvent.messageId = mNgnEventSMS.messageId;
                    mEvent.status = 2;
                    mEvent.groupId = mNgnEventSMS.groupId;
                    KinLog.w(TAG, "queued to sending");
                    mEvent.retryCnt = 1;
                    ProviderUtil.updateSmsEvent(NgnApplication.getContext(), mEvent, true);
                    retry = false;
                }   
                else
                {
                    ProviderUtil.updateWiFiSmsRetryCount(mNgnEventSMS.number, mNgnEventSMS.messageId, mNgnEventSMS.retryCnt + 1);
                }
                NgnEngine.getInstance().getIxvoliaMessagingService().updateWifiEventToSCDB(mNgnEventSMS.messageId, 32);    
                // The cache is rebuilt from the thread's full member list, so later failures and
                // next-member sends start again from the first member at this event's message id.
                wifiGroupCache=new GroupCache();
                wifiGroupCache.memberList=memberList;
                wifiGroupCache.messageText=mNgnEventSMS.smsText;
                wifiGroupCache.status=4;
                wifiGroupCache.sentNumber=memberList.iterator().next().getNumber();
                wifiGroupCache.groupId=mNgnEventSMS.groupId;
                wifiGroupCache.retrycnt=mNgnEventSMS.retryCnt + 1;
                wifiGroupCache.msgId=mNgnEventSMS.messageId;
                // The SIP uri is passed in the number argument, so the chunk cache stores the uri
                // form, which sendNextChunkSms passes through getNumberFromUri.
                sendSmsRequestToNetwork(mMessagingSession, mNgnEventSMS.smsText, mNgnEventSMS.messageId,  retry, sipUri);       
            }
        }
    }
        
    /**
     * Cuts the text into chunks for Wi‑Fi sending. Pure ASCII windows use the full segment size,
     * while windows with emoji or characters above 127 are cut near half that size.
     */
    public static ArrayList<String>  divideMessageInChunks(String message)
    {
        ArrayList<String> strings = new ArrayList<String>();
        int index = 0;
        int length = message.length();
        int segSize;
        String tempMsg;
        INgnConfigurationService mCfgService = NgnEngine.getInstance().getConfigurationService();
        segSize=mCfgService.getInt("SMS_SEGMENT_SIZE.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", 
                NgnConfigurationEntry.DEFAULT_SMS_SEGMENT_SIZE);
        
        KinLog.d(TAG, "divideMessageInChunks length: "+length);
        KinLog.d(TAG, "divideMessageInChunks message: "+message);
        // A configured size of -1 falls back to 90.
        if(segSize==-1)
        {
            segSize=90;
        }
        KinLog.i(TAG, "divideMessageInChunks: SegmentSize: "+segSize);
        KinLog.i(TAG,"SMSSegmentSizeSMS_SEGMENT_SIZE.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry Default size 90");
        
        while (index < length) {
            int offset = index;
            // Each pass examines a window of at most segSize characters starting at index. The
            // chunk actually taken from it can be shorter, and index moves forward by that chunk's
            // length.
            tempMsg = message.substring(offset, Math.min(offset + segSize, length)); 
            ArrayList<Integer> emojiList = AppLibIntf.mAppInstance.countEmojiWithLocation(tempMsg);
            KinLog.d(TAG, "Number of Emojis in tempMsg: "+emojiList.size());
            
            boolean wordFound=false;
            int segmentDiff = 10;           
            // midPoint is (segSize - 10) / 2. For example, a segment size of 90 gives midPoint 40,
            // so emoji and non-ASCII chunks are cut near 36 to 39 characters.
            int midPoint=(segSize-segmentDiff)/2;   
            KinLog.i(TAG, "midPoint is "+midPoint);
            if (emojiList.size()!=0)
            {
                // Only the first emoji location decides where the chunk is cut
                for(int i : emojiList)
                {
                   KinLog.i(TAG, "Location of emoji: "+i+"  index: "+index);
                       // The first two branches together cut before the first emoji when it lies
                       // at or beyond midPoint-3. With midPoint 40, an emoji at 50 gives a
                       // 50-character chunk, one at 38 gives 38 characters, and one at 12 falls
                       // through to the checks below.
                       if(i>midPoint-1)
                       {
                           strings.add(tempMsg.substring(0, i));
                           index += i;
                           wordFound = true;
                           break;
                       }   
                       else if((i>=midPoint-3) && (i<=midPoint-1))
                       {
                           strings.add(tempMsg.substring(0, i));
                           index += i ;
                           wordFound = true;
                           break;
                       }
                       else
                       {
                           break;
                       }
                   }              
                
               if(!wordFound)
               {
                   // Otherwise the chunk is cut before any emoji found at midPoint-1 down to
                   // midPoint-4 (39, 38, 37 or 36 for midPoint 40), checked in that order. If none
                   // is found, the cut falls at midPoint-1 characters.
                   if(emojiList.contains(midPoint-1)) 
                   {                          
                          strings.add(tempMsg.substring(0, midPoint-1));
                          index += midPoint-1;
                   }
                   else if(emojiList.contains(midPoint-2))
                   {
                          strings.add(tempMsg.substring(0, midPoint-2));
                          index += midPoint-2;
                   }
                   else if(emojiList.contains(midPoint-3))
                   {
                          strings.add(tempMsg.substring(0, midPoint-3));
                          index += midPoint-3;
                   }
                   else if(emojiList.contains(midPoint-4))
                   {
                          strings.add(tempMsg.substring(0, midPoint-4));
                          index += midPoint-4;
                   }
                   else
                   {
                       strings.add(tempMsg.substring(0, Math.min(midPoint-1, tempMsg.length())));
                       // index advances by midPoint-1 even when the window was shorter than that.
                       // The loop then ends, because index has passed the message length.
                       index += midPoint -1;
                   }
                   wordFound = true;
               }
            }
            if(!wordFound)
            {
             
                // Without emoji, a window with any character above 127 gives a chunk of midPoint-1
                // characters, while a pure ASCII window is taken whole. For example, 200 ASCII
                // characters at size 90 give chunks of 90, 90 and 20.
                if(isExtendedAsciiExists(tempMsg))
                {
               
                    strings.add(tempMsg.substring(0, Math.min(midPoint-1, tempMsg.length())));
                    index += midPoint-1;
                }
                else 
                {
                strings.add(tempMsg);
                index += segSize;
               }
            }
        }
        return strings;
    }
    
    /**
     * Sends the next cached chunk of the current Wi‑Fi message over a newly created session.
     * mChunkMessages must be non-null when this is called, because its number is read first.
     */
    public static void sendNextChunkSms()
    {
        KinLog.d(TAG, " Enter sendNextChunkSms ");      
        INgnSipService mSipService = NgnEngine.getInstance().getSipService();
        NgnMessagingSession mMessagingSession  = null;
        String sipUri ;        
        String number = NgnMsrpUtil.getNumberFromUri(mChunkMessages.remotePartyNumber);
        KinLog.d(TAG, " number: "+number);
        sipUri = NgnMsrpUtil.getValidSipUri(number);
        KinLog.d(TAG, " SipUri number: "+sipUri);
        // If the SIP stack is missing or stopping, the method returns with the cache untouched, so
        // a later call can still send the same chunk.
        if (mSipService.getSipStack() == null 
                || mSipService.getSipStack().getState() == NgnSipStack.STACK_STATE.STOPPING) {
            return;
        } 
        else
        {                   
            mMessagingSession = NgnMessagingSession.createOutgoingSession(NgnSipService.mSipStack,sipUri);        
            if (mMessagingSession == null) {
                KinLog.w(TAG, "Failed to create outgoing session");
                return;
            }  
        }
        if (mMessagingSession != null)
        {             
            String mSMSC = NgnEngine.getInstance().getConfigurationService().getString("SMS_SC_URI_CONFIG_PREFS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry","sip:+15555550123@172.18.50.46");
            if( (mChunkMessages.chunkMessage) != null && 
                    ((mChunkMessages.chunkMessage).size() > 0) )
            { 
                ArrayList<Integer>uniCodes = AppLibIntf.mAppInstance.getTextAndEmojiCount((mChunkMessages.chunkMessage).get(0));
                int countEmoji = uniCodes.get(0);//getting the emoji count from the collected uni code
                // A chunk is sent with the binary flag true when it holds any emoji or any
                // character above 127, matching the test in sendSmsRequestToNetwork.
                if(countEmoji > 0 || isExtendedAsciiExists(mChunkMessages.chunkMessage.get(0)))
                {               
                    mMessagingSession.SendBinaryMessage(mChunkMessages.chunkMessage.get(0),mSMSC,mChunkMessages.msg_id,true,false);
                }
                else
                {                    
                    mMessagingSession.SendBinaryMessage(mChunkMessages.chunkMessage.get(0),mSMSC,mChunkMessages.msg_id,false,false);
                }                
                // The sent chunk is removed from the front of the list. When the list empties, the
                // cache is reset to null so that callers can treat null as meaning there is
                // nothing left to send.
                mChunkMessages.chunkMessage.remove(0);
            }
            if(((mChunkMessages.chunkMessage).size() == 0))
            {
                mChunkMessages = null;
            }
        }    
       
    }
    
    /**
     * Sends the cached group text to the member at the head of wifiGroupCache.memberList. The
     * cache must be non-null, and markSendingSMSAsFailed advances the head by removing the
     * finished member.
     */
    public static void sendSmstoNextGroupMember(boolean retry)
    {
        KinLog.d(TAG, " Enter sendSmstoNextGroupMember retry: "+retry);
        GroupCache cache=wifiGroupCache;
        INgnSipService mSipService = NgnEngine.getInstance().getSipService();
        NgnMessagingSession mMessagingSession  = null;
        String number = cache.memberList.iterator().next().getNumber().replace(" ", "").trim().replace("-", "").trim();
        //Check if number expansion is enabled in config parameters
        String mNumberExpAuth = NgnEngine.getInstance().getConfigurationService().getString(
                "NUMBER_EXPANSION_AUTH.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry",
                "true");  
        int conversionMinDigits= NgnEngine.getInstance().getConfigurationService().getInt("CONVERSION_MIN_DIGITS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", NgnConfigurationEntry.DEFAULT_CONVERSION_MIN_DIGITS);
        if((mNumberExpAuth.equalsIgnoreCase("true"))&&(number.length() > conversionMinDigits))
        {               
            number = UIUtils.getE164Number(number);
        }
        KinLog.d(TAG, "sendSmstoNextGroupMember number: "+number+ " msgId: "+cache.msgId);
        String sipUri = NgnMsrpUtil.getValidSipUri(number);
        if (mSipService.getSipStack() != null 
                && mSipService.getSipStack().getState() != NgnSipStack.STACK_STATE.STOPPING) {
            mMessagingSession = NgnMessagingSession.createOutgoingSession(NgnSipService.mSipStack,sipUri);        
            if (mMessagingSession == null) {
                KinLog.w(TAG, "Failed to create outgoing session");
                return;
            }  
        }  
        // A retry raises the attempt count, while a first send to a member resets it to 1.
        if(retry)
        {
            wifiGroupCache.retrycnt++;
        }
        else
        {
            wifiGroupCache.retrycnt=1;
        }
        KinLog.d(TAG, "sendSmstoNextGroupMember sentNum: "+cache.sentNumber);
        // When the head member differs from the last number sent and this is not a retry, msgId is
        // raised by one to reach that member's row, relying on the member rows having been
        // inserted in set order.
        if((! cache.sentNumber.equalsIgnoreCase(number)) && !retry)
        {
            wifiGroupCache.msgId++;
        }
       
        if (mMessagingSession != null)//Make retry as false here
        {
            sendSmsRequestToNetwork(mMessagingSession, cache.messageText, cache.msgId,  false,number); 
            // sentNumber records the head number as stored, without stripping or expansion, after
            // the request is handed to the session.
            wifiGroupCache.sentNumber=(cache.memberList.iterator().next().getNumber());
        }
    }
    
    /**
     * Splits the text, sends the first chunk and caches any remaining chunks. The message must
     * produce at least one chunk, because strings.get(0) throws on an empty list.
     */
    private static void sendSmsRequestToNetwork(NgnMessagingSession mSession,String message,int msg_id,boolean retry, String number)
    {
        number=number.trim();
        KinLog.i(TAG,"sendSmsRequestToNetwork number : "+number );
        ArrayList<String> strings = divideMessageInChunks(message);       
        String mSMSC = NgnEngine.getInstance().getConfigurationService().getString("SMS_SC_URI_CONFIG_PREFS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry","sip:+15555550123@172.18.50.46");
        // If the caller supplied no session, one is created for the number's SIP uri, but only
        // when the stack is present and not stopping.
        if(mSession == null)
        {    
            String sipUri = NgnMsrpUtil.getValidSipUri(number);         
            INgnSipService mSipService = NgnEngine.getInstance().getSipService();         
            if (mSipService.getSipStack() != null 
                    && mSipService.getSipStack().getState() != NgnSipStack.STACK_STATE.STOPPING) {
                //Creating an outgoing messaging session          
                mSession = NgnMessagingSession.createOutgoingSession(NgnSipService.mSipStack, sipUri);        
                if (mSession == null) {
                    KinLog.w(TAG, "Failed to create messaging session");
                    return;
                }              
            }
            KinLog.d(TAG, "Messaging session is created for URI: "+sipUri);                                               
        }      
        
        // With no session available, nothing is sent and no chunk cache is created.
        if(mSession == null)
        {
            KinLog.w(TAG, "No messaging session, SIP stack not available");
            return;
        }
        ArrayList<Integer>uniCodes = AppLibIntf.mAppInstance.getTextAndEmojiCount(strings.get(0));
        KinLog.d(TAG, " Enter retryWiFiSms: msgId : retry = "+retry);   
        int countEmoji = uniCodes.get(0);//getting the emoji count from the collected uni code
        // The binary flag is chosen from the first chunk alone, using either its emoji count or a
        // character above 127.
        if(countEmoji > 0 || isExtendedAsciiExists(strings.get(0)))
        {
            mSession.SendBinaryMessage(strings.get(0),mSMSC,msg_id,true,retry);
        }
        else
        {
            mSession.SendBinaryMessage(strings.get(0),mSMSC,msg_id,false,retry);
        }
        // Only a message with more than one chunk sets mChunkMessages. A single-chunk message
        // leaves the field as it was.
        strings.remove(0);
        if(strings.size()>0)
        {
            mChunkMessages = new ChunkMessageDetail();
            mChunkMessages.chunkMessage = strings;
            mChunkMessages.msg_id=msg_id;  
            mChunkMessages.remotePartyNumber = number;
            KinLog.d(TAG, "Add number in chunk cache: "+number);
        }
     
    }  
   
    /**
     * Marks one row as queued in both stores: provider type 6 and app event status 6. No update
     * broadcast is sent.
     */
    public static void updateWiFiSmsAsQUEUED(int msgId)
    {
        KinLog.i(TAG, " Enter updateWiFiSmsAsQUEUED: msgId : " + msgId);
        ContentValues mContentValues = new ContentValues();
        mContentValues.put("type", 6);
        Uri uri = Uri.parse("content://sms/");
        String oldSelection = "_id = ? ";
        NgnApplication.getContext().getContentResolver()
                .update(uri, mContentValues, oldSelection, new String[]{msgId+""});        
        NgnEventSMS mEvent = new NgnEventSMS();
        mEvent.messageId = msgId;
        mEvent.status = 6;
        ProviderUtil.updateSmsEvent(NgnApplication.getContext(), mEvent, true);

    }
    /**
     * Sets the provider row to failed type 5 with status 128, then reads the row's address back so
     * the error broadcast can name the number. The number stays null if no row has this id.
     */
    public static void updateWiFiSmsAsFailed(int msgId)
    {
        KinLog.i(TAG, " Enter updateWiFiSmsAsFailed: msgId : " + msgId);           
        
        ContentValues mValues = new ContentValues();            
        mValues.put("type", 5);
        mValues.put("status", 128);
        Uri uri = Uri.parse("content://sms/");
        String oldSelection = "_id = ? ";
        NgnApplication.getContext().getContentResolver().update(uri, mValues, oldSelection, new String[]{msgId+""});
        // The query runs after the update and uses the same id selection. The cursor is closed in
        // finally, even if reading the address fails.
        Cursor cur = NgnApplication.getContext().getContentResolver()
                .query(uri, null, oldSelection, new String[]{msgId+""}, null);
        String number = null;
        try {   
            if (null != cur) {
                if (cur.getCount() > 0) {                        
                    cur.moveToNext();            
                    number = cur.getString(cur.getColumnIndex("address")); 
                }
            }
        } finally {
            if (null != cur) {
                cur.close();
            }
        }
        KinLog.i(TAG, " Exit updateWiFiSmsAsFailed: msgId : " + msgId);
        IxvoliaMessagingUtil.sendMessageUpdateBroadcast(number,"error");
    }
    /**
     * Sets the row to sent type 2 with status -1, then reads its address back for the "sent"
     * broadcast, as updateWiFiSmsAsFailed does.
     */
    public static void updateWiFiSmsStateSent(int msgId)
    {
        KinLog.d(TAG, " Enter updateWiFiSmsStateSent:");
        String oldSelection = "_id = ? ";    
        Uri uri = Uri.parse("content://sms/");
        ContentValues mContentValues = new ContentValues();            
        mContentValues.put("type", 2);
        mContentValues.put("status", "-1");    
        NgnApplication.getContext().getContentResolver().update(uri, mContentValues, oldSelection, new String[]{msgId+""});
        Cursor cur = NgnApplication.getContext().getContentResolver()
                .query(uri, null, oldSelection, new String[]{msgId+""}, null);
        String number = null;
        try {   
            if (null != cur) {
                if (cur.getCount() > 0) {                        
                    cur.moveToNext();            
                    number = cur.getString(cur.getColumnIndex("address")); 
                }
            }
        } finally {
            if (null != cur) {
                cur.close();
            }
        }
        IxvoliaMessagingUtil.sendMessageUpdateBroadcast(number,"sent");
    }
    /**
     * Puts the row back into queued type 6 but broadcasts "sending" for its number. The status
     * column is not changed.
     */
    public static void updateWiFiSmsStateSending(int msgId)
    {
        KinLog.d(TAG, " Enter updateWiFiSmsStateSent:");
        String oldSelection = "_id = ? ";    
        Uri uri = Uri.parse("content://sms/");
        ContentValues mContentValues = new ContentValues();            
        mContentValues.put("type", 6);
        NgnApplication.getContext().getContentResolver().update(uri, mContentValues, oldSelection, new String[]{msgId+""});
        Cursor cur = NgnApplication.getContext().getContentResolver()
                .query(uri, null, oldSelection, new String[]{msgId+""}, null);
        String number = null;
        try {   
            if (null != cur) {
                if (cur.getCount() > 0) {                        
                    cur.moveToNext();            
                    number = cur.getString(cur.getColumnIndex("address")); 
                }
            }
        } finally {
            if (null != cur) {
                cur.close();
            }
        }
        IxvoliaMessagingUtil.sendMessageUpdateBroadcast(number,"sending");
    }
    
    /**
     * Records one member's success only in the mapping table, with status 1. The broadcast carries
     * no number.
     */
    public static void updateBroadcastWiFiSmsStateSent(int gId,int msgId)
    {
        KinLog.d(TAG, " Enter updateBroadcastWiFiSmsStateSent:");
        NgnEventSMS mEvent = new NgnEventSMS();
        mEvent.groupId = gId;
        mEvent.messageId = msgId;
        mEvent.status = 1;
        NgnEngine.getInstance().getIxvoliaMessagingService().updateSMSStatusInMsgIdMapTable(msgId,mEvent.status);
        IxvoliaMessagingUtil.sendMessageUpdateBroadcast(null,"sent");

    }
    /**
     * Sets a group member's provider row to sent type 2 with status -1, without querying the row
     * or sending any broadcast.
     */
    public static void updateBroadcastWifiSmsStateSentInNative(int msg_id)
    {
        KinLog.d(TAG, " Enter updateBroadcastWifiSmsStateSentInNative: "+msg_id);
        String oldSelection = "_id = ? ";    
        Uri uri = Uri.parse("content://sms/");
        ContentValues mContentValues = new ContentValues();            
        mContentValues.put("type", 2);
        mContentValues.put("status", "-1");
        NgnApplication.getContext().getContentResolver().update(uri, mContentValues, oldSelection, new String[]{msg_id+""});
        KinLog.d(TAG, " Exit updateBroadcastWifiSmsStateSentInNative: ");
    }

    /**
     * Marks a member's mapping entry with status 3. Further work happens only if the id is still
     * in the mapping table.
     */
    public static void updateBroadcastWiFiSmsAsFailed(int msgId, int groupId, String number, String message)
    {
        KinLog.i(TAG, " Enter updateWiFiSmsAsFailed: msgId : " + msgId+" groupId: "+groupId);
        NgnEngine.getInstance().getIxvoliaMessagingService().updateSMSStatusInMsgIdMapTable(msgId, 3);
        if(IxvoliaMessagingUtil.isMessageIdExistsInMappingTable(msgId))
        {
            NgnEngine.getInstance().getIxvoliaMessagingService().insertBroadcastMessageAsFailedInNative(number,msgId);
            INgnConfigurationService configService = NgnEngine.getInstance().getConfigurationService();
            // Numbers that isNumberFromVisibleCdv matches get no notification update. For every
            // other number, the tone-and-vibrate setting, which defaults to true, is passed as the
            // first argument.
            boolean isFeedBackContact = UIUtils.isNumberFromVisibleCdv(number);
            if(!isFeedBackContact)
            {
                if(configService.getBoolean("NOTIFICATION_SETTINGS_PLAYTONE_VIBRATE_SMSMMS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", 
                        true)) 
                {   
                    IxvoliaMessagingUtil.sendNotificationUpdateBroacast(true, true);
                }
                else
                {
                    IxvoliaMessagingUtil.sendNotificationUpdateBroacast(false, true);                
                }
            }
        }        
        // The error broadcast is sent whether or not the mapping entry existed.
        IxvoliaMessagingUtil.sendMessageUpdateBroadcast(null,"error");   
    }
    
    /**
     * State of the Wi‑Fi group send in progress, shared between the send, failure and resend
     * methods.
     */
    public static class GroupCache
    {
        /**
         * Members not yet finished. The head of the set is the member being sent to now.
         */
        public LinkedHashSet<NgnPhoneNumber> memberList;
        public String messageText;
        public int status;
        /**
         * Attempt count for the current member: 1 on a first send, raised by one on each retry.
         */
        public int retrycnt;
        /**
         * Provider row id of the current member. It starts at the first member's row and is
         * stepped by one for each new member.
         */
        public int msgId;
        public int groupId;
        /**
         * Number most recently sent to, compared against the head member to decide whether msgId
         * must advance.
         */
        public String sentNumber;
    }
    
    public static class QueuedMsg
    {
        public String number;
        public String message;
        public int msgId; 
    }
    
    /**
     * One member's row within a group message. Both broadcast paths create it with mStatus 2 and
     * store it in the mapping table under the first member's row id.
     */
    public static class MappedMessageId
    {
        public int mMsgId;  
        public String mNumber; 
        public int mStatus;
        public int threadId;
    }
    public static void markSendingSMSAsFailed()
    {
        KinLog.i(TAG, " Enter markSendingSMSAsFailed:");
        int msgId = IxvoliaMessagingService.getMsgIdOfSendingMessage(NgnApplication.getContext());
        // -1 means no message is in sending state, so nothing changes.
        if (msgId != -1)
        {
            // Leftover chunks are dropped so that sendNextChunkSms cannot continue a message that
            // has failed.
            if(mChunkMessages!=null)
            {
                KinLog.i(TAG, "Resetting mChunkmessages if it is not null ,since failed");
                mChunkMessages = null;
            }
            NgnEngine.getInstance().getIxvoliaMessagingService().updateWifiEventToSCDB(msgId, 128);
                   
            // In a group send, the failure is recorded for the current member, that member's
            // provider row is moved to the sent type, and the group then advances.
            if(wifiGroupCache != null)
            {   
                updateBroadcastWiFiSmsAsFailed(msgId, wifiGroupCache.groupId, wifiGroupCache.sentNumber, wifiGroupCache.messageText);
                updateBroadcastWifiSmsStateSentInNative(msgId);
                // When the last member fails, the group is also recorded as sent and the cache is
                // cleared. Otherwise the head member is removed, so the next
                // sendSmstoNextGroupMember targets the following member.
                if(wifiGroupCache.memberList.size() <= 1)
                {
                    updateBroadcastWiFiSmsStateSent(wifiGroupCache.groupId,msgId);
                    wifiGroupCache = null;
                    KinLog.d(TAG, "Clear the Wifi group cache");
                }
                else
                {
                    wifiGroupCache.memberList.remove(wifiGroupCache.memberList.iterator().next());
                }
                KinLog.d(TAG, "RP ACK Timeout for Broadcast message");
            }
            else
            {
                // A single message is marked failed in the provider, and a remote test in progress
                // is told the send did not succeed.
                updateWiFiSmsAsFailed(msgId);
                if(SCRemoteTestUtil.getRemoteTestInProgress())
                   SCTestResponseSender.notifySMSStatus("non-2xx"); 
            }
        }         
    }
    /**
     * Fails whatever message is currently sending, then starts the next piece of work: the next
     * group member if a group is in progress, otherwise the next pending message from the
     * provider.
     */
    public static boolean resendAllPendingWiFiSms()
    {                
        KinLog.i(TAG, " Enter resendAllPendingWiFiSms:");
        boolean hasMoreMsgs = true;
        NgnEventSMS mNgnEventSMS;   
        markSendingSMSAsFailed();
        if(wifiGroupCache != null)
        {
            KinLog.d(TAG, "Need to resend Broadcast message");  
            // retry is false here, so the attempt count resets to 1 and msgId advances when the
            // head member has changed.
            sendSmstoNextGroupMember(false);  
        }
        else
        {
            mNgnEventSMS = IxvoliaMessagingService.getNextPendingSmsFromNativeDB();                                 
            if(mNgnEventSMS != null)
            {     
                // A pending message whose thread is a group goes through the broadcast retry,
                // which rebuilds wifiGroupCache. All other messages are retried singly.
                boolean isGroup = IxvoliaMessagingUtil.isThreadIdForGroup(mNgnEventSMS.threadId, NgnApplication.getContext());
                KinLog.i(TAG, " Enter resendAllPendingWiFiSms, isGroup: "+isGroup);
                KinLog.i(TAG, " Enter resendAllPendingWiFiSms:"+mNgnEventSMS.smsText + "retryCnt ="+mNgnEventSMS.retryCnt+" groupId: "+mNgnEventSMS.groupId); 
                if(isGroup)
                {
                    retryBroadcastSMSOverWifi(mNgnEventSMS);
                }
                else
                {
                    retryWiFiSms(mNgnEventSMS);
                }
            }
            else
            {
                KinLog.i(TAG, " No more messages to resend");
                hasMoreMsgs = false;
            }
        }          
        // Returns false only when no group is in progress and the provider has no pending message
        // left; starting another group member counts as more work.
        return hasMoreMsgs;        
    }
    
    /**
     * Returns true as soon as any UTF-16 unit above 127 is found. For example, "café" gives true
     * and "hello" gives false; emoji are stored as surrogate units above 127, so they also give
     * true, and an empty string gives false.
     */
    public static boolean isExtendedAsciiExists(String message)
    {
        KinLog.d(TAG, " Enter isExtendedAsciiExists:");       
        for (int i = 0; i < message.length(); ++i)
        {
            char c = message.charAt(i);
            int value = (int) c;
            if (value > 127)// extended ascii
            {
                KinLog.d(TAG, " isExtendedAsciiExists message contains special char "+ message);
                return true;
            }
        }
        return false;        
    }
    
   
    /**
     * Sends the fixed self-message over cellular, either to the configured address or to the
     * user's own number. It returns true whatever happens to the send.
     */
    public static boolean forceLocationUpdate()
    {
    	KinLog.i(TAG, "forceLocationUpdate enter");
    	String msg=selfMesForCSProcedure;
        INgnConfigurationService mConfigurationService = NgnEngine
                .getInstance().getConfigurationService();
        String selfNumUri = mConfigurationService.getString(NgnConfigurationEntry.ROVEOUT_SMS_ADDRESS,
                NgnConfigurationEntry.DEFAULT_ROVEOUT_SMS_ADDRESS);
        KinLog.i(TAG, "forceLocationUpdate enter" + selfNumUri);
       
        
        // The configured address is used when present. If it is null or empty, the user's own
        // number is taken from the identity config entry through getNumberFromUri.
        if (null != selfNumUri && !selfNumUri.isEmpty())// use selfSMSAddress if avaialble
        {
        	KinLog.i(TAG, "forceLocationUpdate received selfSMSAddress");
            KinLog.d(TAG, "RoveOut SMS Number is "+ selfNumUri+ " : " +selfNumUri);
            sendSMS(selfNumUri, msg);
            
        }else {  
        	KinLog.i(TAG, "forceLocationUpdate no selfSMSAddress");  
            // send the SMS to our own number
            KinLog.d(TAG, "Didn't receive ConfigurationEntryCode");  
            String selfNumUri1 = mConfigurationService.getString(
                    "IDENTITY_IMPU.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry",
                    "");
            String selfNumber = NgnMsrpUtil.getNumberFromUri(selfNumUri1);  
            sendSMS(selfNumber,msg);            
        }
        return true; 
    }   
    
    private static void sendSMS(String number, String message)
    {
    	KinLog.i(TAG, "Enter sendSMS message: " + message);
    	// The message is handed to the default SMS app only when this app is not the default and
    	// the text differs from the self-message. forceLocationUpdate passes exactly that text, so
    	// its sends take the direct path.
    	if (!UIUtils.isDefaultSmsApp() && !message.equalsIgnoreCase(selfMesForCSProcedure)) {

            sendSMSViaOtherDefaultApp(number, message);
        } else {      
        	try {     
        	 	android.telephony.SmsManager smsManager = android.telephony.SmsManager.getDefault();
        	    Context context = NgnApplication.getContext();
        		// The sent intent carries no data uri, because no provider row is stored for this
        		// message, and no delivery intent is requested.
        		Intent sentIntent = new Intent ("com.selnevan.ello.RO_SMS_SENT", null,context, MessageStatusReceiver.class);
        	    smsManager.sendTextMessage(number, null, message, PendingIntent.getBroadcast(context, 0, sentIntent, 0), null);
        	    KinLog.d(TAG, "Message sent succesfully"); 
            }
            catch (Exception ex) {
            	KinLog.w(TAG, "Failed to send SMS");
            	ex.printStackTrace();
            }
        }
    }
    
    /**
     * Opens the default SMS app with the number and text filled in; the user's own action in that
     * app does the sending.
     */
    private static void sendSMSViaOtherDefaultApp(String number, String smsMsg) {
        KinLog.i(TAG, "Enter sendSMSViaOtherDefaultApp");
        Context context = NgnApplication.getContext();
        String smsTo = "smsto:"+number;
        String defaultSmsPackageName = Telephony.Sms.getDefaultSmsPackage(context);
        Uri uri = Uri.parse(smsTo);
        
        Intent sendIntent = new Intent(Intent.ACTION_SENDTO, uri);
        sendIntent.putExtra("sms_body", smsMsg);
        // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from the application
        // context, not from an activity.
        sendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        
        // The intent is restricted to the default SMS package only when one is known. Otherwise
        // Android chooses which app handles it.
        if (defaultSmsPackageName != null)
        {
            sendIntent.setPackage(defaultSmsPackageName);
        }
        context.startActivity(sendIntent);         
        KinLog.i(TAG, "Exit sendMsgAsIntent");
    }
}

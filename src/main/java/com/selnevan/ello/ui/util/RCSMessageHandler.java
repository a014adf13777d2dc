/*
 * Serialises outgoing RCS chat work onto one background HandlerThread: start() creates the thread
 * and its SendMessageHandler, and callers post Messages whose what code picks a single or group
 * send, a replay of one MSRP session's pending queues, a resend of stored unsent chats, or a Wi-Fi
 * SMS resend. Each send finds an existing MSRP session for the peer or group, releases it if it is
 * neither negotiating nor fully connected, and creates a new outgoing one if none is left. It then
 * records the message id and timestamp in the session's sending map and sends the message. A
 * failed first send while the SIP stack is not STARTED or the app is unregistered updates the
 * message's database status, starts the resend alarm and releases the session. The resend path
 * merges every stored unsent message into one TreeMap keyed by timestamp, so the four message
 * kinds are sent oldest first.
 */
package com.selnevan.ello.ui.util;

import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.selnevan.ello.Engine;
import com.selnevan.ello.activation.dto.DtoUtils;
import com.selnevan.ello.activation.dto.KinLog;
import com.selnevan.ello.analytics.AnalyticsLogger;
import com.selnevan.ello.ngn.NgnApplication;
import com.selnevan.ello.ngn.NgnEngine;
import com.selnevan.ello.ngn.media.NgnMediaType;
import com.selnevan.ello.ngn.model.NgnEventChat;
import com.selnevan.ello.ngn.model.NgnEventLongChat;
import com.selnevan.ello.ngn.model.NgnGroupPendingLongMessage;
import com.selnevan.ello.ngn.model.NgnGroupPendingMessage;
import com.selnevan.ello.ngn.model.NgnMessageInfo;
import com.selnevan.ello.ngn.model.NgnPendingLongMessage;
import com.selnevan.ello.ngn.model.NgnPendingMessage;
import com.selnevan.ello.ngn.model.NgnPendingMessageInfo;
import com.selnevan.ello.ngn.model.NgnPhoneNumber;
import com.selnevan.ello.ngn.model.NgnUnsentMessagesInfo;
import com.selnevan.ello.ngn.services.INgnCacheService;
import com.selnevan.ello.ngn.services.INgnDatabaseService;
import com.selnevan.ello.ngn.services.INgnSipService;
import com.selnevan.ello.ngn.services.impl.NgnSipService;
import com.selnevan.ello.ngn.sip.NgnInviteSession.InviteState;
import com.selnevan.ello.ngn.sip.NgnMsrpSession;
import com.selnevan.ello.ngn.sip.NgnMsrpSession.MSRPConnectionState;
import com.selnevan.ello.ngn.sip.NgnSipStack.STACK_STATE;
import com.selnevan.ello.ngn.utils.NgnMsrpUtil;
import com.selnevan.ello.ngn.utils.NgnStringUtils;
import com.selnevan.ello.provider.ProviderUtil;
import com.selnevan.ello.ui.model.AttachmentInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.TreeMap;

/**
 * Owns the background thread and the handler that posts to it. start() must run before
 * getHandler() returns anything usable, and stop() clears the handler again. The mMsrpSession and
 * mSipService fields are written by the send methods, which all run on the handler thread.
 */
public class RCSMessageHandler{
	
	/**
	 * Also used as the name of the HandlerThread created in start(), so the thread is identifiable
	 * in thread dumps.
	 */
	public static final String TAG = "SmartChat::MessageHandler";

	/**
	 * Values of Message.what understood by SendMessageHandler.handleMessage. SEND_SINGLE_MESSAGE
	 * and SEND_GROUP_MESSAGE expect a Parcelable under "message_info" in the message's data
	 * Bundle, and SEND_PENDING_MESSAGES expects a long under "sessionId".
	 */
	public static final int SEND_SINGLE_MESSAGE = 1;
	public static final int SEND_GROUP_MESSAGE = 2;    
	/**
	 * Handled by the outer triggerAllUnsentMessages, which resends chats that are stored as
	 * unsent.
	 */
	public static final int RESEND_MESSAGES = 3;
	public static final int SEND_PENDING_MESSAGES = 4;
	/**
	 * Delegated wholly to SendSMSMessage.resendAllPendingWiFiSms; this class keeps no state for
	 * it.
	 */
	public static final int WIFI_RESEND_MESSAGES = 5;

	/**
	 * Session chosen by the most recent single or group send. Each send method overwrites it and
	 * may release it and set it to null. The resend methods use a local variable of the same name,
	 * so they leave this field untouched.
	 */
	private NgnMsrpSession mMsrpSession;
	/**
	 * Re-read from NgnEngine at the start of each send method instead of being set once in
	 * start().
	 */
	private INgnSipService mSipService;
	/**
	 * Null until start() and again after stop(); getHandler() returns it as it is.
	 */
	private SendMessageHandler mSendMessageHandler = null;
	/**
	 * Kept so that stop() can quit the loop; stop() does not set it back to null.
	 */
	private Looper mMessageSendLooper = null;


	/**
	 * The thread runs at background priority. getLooper() blocks until the new thread has prepared
	 * its looper, so the handler is bound to a live queue when it is built. Each call starts a
	 * fresh thread and replaces both fields. Always returns true.
	 */
	public boolean start() {
		KinLog.i(TAG, "handleMessage : start");
		HandlerThread thread = new HandlerThread(TAG, android.os.Process.THREAD_PRIORITY_BACKGROUND);
		thread.start();
		mMessageSendLooper = thread.getLooper();
		mSendMessageHandler = new SendMessageHandler(mMessageSendLooper);
		return true;
	}

	/**
	 * The handler reference is cleared first, so getHandler() returns null from then on.
	 * Looper.quit() ends the loop without delivering messages that are still queued, so posted
	 * sends that have not started yet are dropped. Always returns true.
	 */
	public boolean stop() {
		mSendMessageHandler = null;
		if (mMessageSendLooper != null) {
			mMessageSendLooper.quit();
		}
		return true;
	}

	/**
	 * May return null before start() or after stop(), so callers must check it before posting.
	 */
	public SendMessageHandler getHandler() {
		return mSendMessageHandler;
	}

	/**
	 * Puts value under the first key from timeStamp upward that is not already taken.
	 */
	private static <T> void putAtFreeTimestamp(TreeMap<Long, T> map, long timeStamp, T value) {
		while (map.containsKey(timeStamp)) {
			timeStamp++;
		}
		map.put(timeStamp, value);
	}

	/**
	 * Runs every case on the looper thread from start(), one message at a time in the order they
	 * were posted. Sends therefore never overlap each other, though the MSRP sessions they touch
	 * may also be used by other threads, which is why they are locked.
	 */
	public class SendMessageHandler extends Handler {

		public SendMessageHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			KinLog.d(TAG, "handleMessage : msg.what : "+ msg.what);
			// Unknown what codes fall through to default and are ignored.
			switch (msg.what) {
			case SEND_SINGLE_MESSAGE:
				Bundle data = msg.getData();
				// triggerRCSMessage dereferences this object directly, so the bundle must hold it
				// under this key.
				RcsMessageInfo rcsMessageInfo = data.getParcelable("message_info");
				triggerRCSMessage(rcsMessageInfo);
				break;
			case SEND_GROUP_MESSAGE:
				Bundle groupData = msg.getData();
				GroupRcsMessageInfo groupRcsMessageInfo = groupData.getParcelable("message_info");
				triggerRCSGroupMessage(groupRcsMessageInfo);            		
				break;
			case RESEND_MESSAGES:
				triggerAllUnsentMessages();
				break;
			case SEND_PENDING_MESSAGES:
				Bundle pendingMessagesData = msg.getData();
				// Bundle.getLong returns 0 when the key is absent, and that value is then looked
				// up as a session id.
				long sessionId = pendingMessagesData.getLong("sessionId");
				sendAllPendingMessages(sessionId);
				break;
			case WIFI_RESEND_MESSAGES:
				SendSMSMessage.resendAllPendingWiFiSms();
				break;

			default:
				break;
			}
		}

		/**
		 * Chooses between the text path and the attachment path. For an attachment, the two
		 * branches differ only in the final boolean, which depends on whether the attachment URI's
		 * path contains a fixed package string.
		 */
		private void triggerRCSMessage(RcsMessageInfo rcsMessageInfo) {
			KinLog.d(TAG, "triggerRCSMessage");
			if(rcsMessageInfo.mAttachmentInfo == null){
				sendRCSChat(rcsMessageInfo.mNumber, rcsMessageInfo.mMessage, rcsMessageInfo.mMessageId, rcsMessageInfo.mTimestamp);
			}else if(rcsMessageInfo.mAttachmentInfo.mAttachmentModel.getAttachmentUri().getPath().contains("com.ixvolia.ello")){
				sendRCSChatAttach(rcsMessageInfo.mNumber, rcsMessageInfo.mMessage, rcsMessageInfo.mMessageId, rcsMessageInfo.mAttachmentInfo, rcsMessageInfo.mTimestamp, true);
			}else{
				sendRCSChatAttach(rcsMessageInfo.mNumber, rcsMessageInfo.mMessage, rcsMessageInfo.mMessageId, rcsMessageInfo.mAttachmentInfo, rcsMessageInfo.mTimestamp, false);
			}
		}
		
		/**
		 * Sends one text chat to a single number over MSRP. It returns early on a null number or
		 * an empty message, both without touching the database. Otherwise it reuses, replaces or
		 * creates the session, then records and sends the message. The failure handling further
		 * down runs only when a session was available.
		 */
		private void sendRCSChat(String Inputnumber, String message, String messageId, long timeStamp) {
        	
    		KinLog.i(TAG,"Enter sendRCSChat for Inputnumber before conversion: "+Inputnumber);
    		// Refreshed here because the sip service is used below to check the stack before a
    		// session is created.
    		mSipService = NgnEngine.getInstance().getSipService();
    		
    		if(Inputnumber == null){
    			KinLog.i(TAG,"Enter sendRCSChat Inputnumber is NULL, so returning ");
    			return;
    		}
    		// An empty message returns via the else branch with only a log line, so it is never
    		// stored as failed.
    		if(message.length() > 0){
    			
    			// The raw input number is used as it is here; the resend paths convert it to E.164
    			// first.
    			final String validUri = NgnMsrpUtil.getValidSipUri(Inputnumber);
    			KinLog.d(TAG,"validUri in sendRCSChat  "+validUri);
    			
    			if(!NgnStringUtils.isNullOrEmpty(validUri))
    			{
    				// Looks up a session already set up for this URI, or null if there is none.
    				mMsrpSession = NgnMsrpSession.hasSendRecvSession(validUri);
    				// A session that is still negotiating (INVITE in progress or MSRP connecting)
    				// is kept, so no second session is opened for the same peer while one is being
    				// set up.
    				if(mMsrpSession != null && (mMsrpSession.getState() == InviteState.INPROGRESS || mMsrpSession.msrpState == MSRPConnectionState.CONNECTING)){
    					KinLog.i(TAG,"MSRP Session is Setting Up");
    				}else if(mMsrpSession != null && (!mMsrpSession.isActive() || !mMsrpSession.isConnected() || (mMsrpSession.msrpState != MSRPConnectionState.CONNECTED))){
    					KinLog.i(TAG,"Releasing the existing Session");
    					synchronized(mMsrpSession){
    						NgnMsrpSession.releaseSession(mMsrpSession);
    						mMsrpSession = null;
    					}
    				}
    				if(mMsrpSession == null){
    					KinLog.i(TAG,"Creating Outgoing Session");
    					// A session is created only when a stack exists and is not stopping.
    					// Otherwise mMsrpSession stays null and the method ends without sending,
    					// updating the database or scheduling a resend.
    					if(mSipService.getSipStack() != null && mSipService.getSipStack().getState() != STACK_STATE.STOPPING){
    						// Creation uses the static NgnSipService.mSipStack, not the instance
    						// returned by mSipService.getSipStack() that was just checked.
    						mMsrpSession = NgnMsrpSession.createOutgoingSession(NgnSipService.mSipStack, NgnMediaType.Chat, validUri, false);
    						
    						if(mMsrpSession == null)
    						{
    							KinLog.w(TAG,"Failed to create MSRP session");
    						}
    					}
    				}else{
    					KinLog.i(TAG,"Outgoing Session already exists");
    				}
    			}else{
    				KinLog.i(TAG,"makeValidSipUri("+validUri+") has failed");
    			}
    			// When no session could be found or created, nothing below runs.
    			if(mMsrpSession != null){
 
                    // Locks the session so the payload build, the map update and the send happen
                    // as one step with respect to other threads that lock the same session.
                    synchronized (mMsrpSession) {
                        mMsrpSession.setContext(NgnApplication.getContext());
                        
                        // The payload combines the id, the text and the original timestamp passed
                        // in with the message.
                        final String data = NgnMsrpUtil.getDataMessage(messageId, message, timeStamp);
                        
                        // The map is created lazily on first use and is then shared by every later
                        // send on this session.
                        if (mMsrpSession.sendingMessagesList == null) {
                        	mMsrpSession.sendingMessagesList = new HashMap<>();
                        }
    
                        synchronized (mMsrpSession.sendingMessagesList) {
                        	
                            // The id-to-timestamp entry is in place before sendMessage runs. The
                            // destination is the raw input number.
                            mMsrpSession.sendingMessagesList.put(messageId, timeStamp);
                            mMsrpSession.setToNumber(Inputnumber);
                        
                        }
                        AnalyticsLogger.logAppMoRcs();
                        NgnEngine.getInstance().getConfigurationService();
                        // The boolean result is used only by the offline check below.
                        boolean result = mMsrpSession.sendMessage(data, messageId, timeStamp);
                        KinLog.d(TAG,"result: "+result);

                        // sending failed while offline: mark as failed and schedule a resend
                        if(!result && (NgnSipService.mSipStack.getState() != STACK_STATE.STARTED || !NgnSipService.isAppRegistered)){
                            // This branch runs only when the send failed and the stack is not
                            // STARTED or the app is not registered. A failure while online leaves
                            // the stored status unchanged.
                            NgnEngine.getInstance().getDatabaseService().updateChatMessageStatus(messageId, 2, 1);
                            // Schedules the resend alarm; triggerAllUnsentMessages later clears
                            // the running flag for that alarm.
                            NgnSipService.MySipCallback.startAlarmForResendMessages();
                            if(mMsrpSession != null){
                                // Releasing the session means the next send to this peer creates a
                                // new one instead of reusing a broken session.
                                NgnMsrpSession.releaseSession(mMsrpSession);
                                mMsrpSession = null;
                            }
                        }
                    }
    			}
    			
    			KinLog.i(TAG,"Exit sendRCSChat");
    		}else{
    			KinLog.i(TAG,"Enter sendRCSChat message length is zero, so returning ");
    			return;
    		}
			
		}

		/**
		 * The attachment counterpart of sendRCSChat, with a few differences. The stack state is
		 * not checked before a session is created. The file is read fully into memory, and the
		 * payload goes through sendLongMessage with the long-message map and the long-chat status
		 * table. The message text is not part of the payload.
		 */
		private void sendRCSChatAttach(String Inputnumber, String message, String messageId, AttachmentInfo mAttachmentInfo, final long timestamp, boolean isResend) {
        	
    		KinLog.i(TAG,"Enter sendRCSChatAttach for number before conversion: "+Inputnumber);
    		mSipService = NgnEngine.getInstance().getSipService();
    		
    		// Only a null number stops the method early; there is no length check because the
    		// content comes from a file.
    		if(Inputnumber == null){
    			KinLog.i(TAG,"Enter sendRCSChatAttach Inputnumber is NULL, so returning ");
    			return;
    		}
    		
    		KinLog.i(TAG,"Enter sendRCSChatAttach for number : "+Inputnumber);
    		
    		// As in sendRCSChat, the number is not converted to E.164 before the URI is built.
    		final String validUri = NgnMsrpUtil.getValidSipUri(Inputnumber);
    		KinLog.d(TAG,"validUri in sendRCSChatAttach  "+validUri);
    		
    		if(!NgnStringUtils.isNullOrEmpty(validUri))
    			{
    				mMsrpSession = NgnMsrpSession.hasSendRecvSession(validUri);
    				if(mMsrpSession != null && (mMsrpSession.getState() == InviteState.INPROGRESS || mMsrpSession.msrpState == MSRPConnectionState.CONNECTING)){
    					KinLog.i(TAG,"MSRP Session is Setting Up");
    				}else if(mMsrpSession != null && (!mMsrpSession.isActive() || !mMsrpSession.isConnected() || (mMsrpSession.msrpState != MSRPConnectionState.CONNECTED))){
    					KinLog.i(TAG,"Releasing Existing Session");
    					// Unlike sendRCSChat, the release here is not done inside a synchronized
    					// block on the session.
    					NgnMsrpSession.releaseSession(mMsrpSession);
    					mMsrpSession = null;
    				}
    				if(mMsrpSession == null){
    					KinLog.i(TAG,"Creating Outgoing Session");
    					// Unlike the text path, there is no stack null or STOPPING check before
    					// this call.
    					mMsrpSession = NgnMsrpSession.createOutgoingSession(NgnSipService.mSipStack, NgnMediaType.Chat, validUri, false);
    					if(mMsrpSession == null)
    					{
    						KinLog.w(TAG,"Failed to create MSRP session");
    					}
    				}else{
    					KinLog.i(TAG,"Outgoing Session already exists");
    				}
    			}else{
    				KinLog.i(TAG,"makeValidSipUri("+validUri+") has failed");
    			}
    				
    		if(mMsrpSession != null){
                synchronized (mMsrpSession) {
                    mMsrpSession.setContext(NgnApplication.getContext());
                    
                    // The whole file is read into one byte array, so the attachment's size sets
                    // the memory needed here.
                    File file = new File(mAttachmentInfo.mAttachmentImagePath);
                    byte[] myBytes = UIUtils.read(file);

                    // The payload is built from the message id, the original timestamp, the file
                    // bytes and the attachment model's content type.
                    final byte[] dataMessageContent = NgnMsrpUtil.getDataMessage(messageId, timestamp, myBytes, mAttachmentInfo.mAttachmentModel.getAttachmentContentType());

                    
                    if (mMsrpSession.sendingLongMessagesList == null) {
                    	mMsrpSession.sendingLongMessagesList = new HashMap<>();
                    }

                    synchronized (mMsrpSession.sendingLongMessagesList) {
                    	
                    	// Recorded in the long-message map, which is kept apart from the text map
                    	// filled by sendRCSChat.
                    	mMsrpSession.sendingLongMessagesList.put(messageId, timestamp);
                    
                    }
                    AnalyticsLogger.logAppMoRcs();
                    // Sent as "message/cpim" with a null second content type. The result only
                    // feeds the offline check below.
                    boolean result = mMsrpSession.sendLongMessage(dataMessageContent , "message/cpim", null, messageId, timestamp);

                    KinLog.d(TAG,"result: "+result);
                    
                    // Same offline rule as the text path, but the long-chat status table is
                    // updated instead.
                    if(!result && (NgnSipService.mSipStack.getState() != STACK_STATE.STARTED || !NgnSipService.isAppRegistered)){
                        INgnDatabaseService mDBService = NgnEngine.getInstance().getDatabaseService();
                        mDBService.updateLongChatMessageStatus(messageId, 2, 1);
                        NgnSipService.MySipCallback.startAlarmForResendMessages();
                        if(mMsrpSession != null)
                        {
                            NgnMsrpSession.releaseSession(mMsrpSession);
                            mMsrpSession = null;
                        }
                    }
                }
    		}
		}

		/**
		 * Group counterpart of triggerRCSMessage. The same path check on the attachment URI
		 * chooses the value of the last boolean passed to sendGroupRCSChatAttach.
		 */
		private void triggerRCSGroupMessage(GroupRcsMessageInfo groupRcsMessageInfo) {
			KinLog.d(TAG, "triggerRCSGroupMessage");
			if(groupRcsMessageInfo.mAttachmentInfo == null){
				sendGroupRCSChat(groupRcsMessageInfo.mMessage, groupRcsMessageInfo.mMessageId, groupRcsMessageInfo.mTimestamp, groupRcsMessageInfo.mGroupId);
			}else if(groupRcsMessageInfo.mAttachmentInfo.mAttachmentModel.getAttachmentUri().getPath().contains("com.ixvolia.ello")){
				sendGroupRCSChatAttach(groupRcsMessageInfo.mMessage, groupRcsMessageInfo.mMessageId, groupRcsMessageInfo.mAttachmentInfo, groupRcsMessageInfo.mTimestamp, groupRcsMessageInfo.mGroupId, true);
			}else{
				sendGroupRCSChatAttach(groupRcsMessageInfo.mMessage, groupRcsMessageInfo.mMessageId, groupRcsMessageInfo.mAttachmentInfo, groupRcsMessageInfo.mTimestamp, groupRcsMessageInfo.mGroupId, false);
			}
		}
		
		/**
		 * Sends a text chat to a group. It builds a set of SIP URIs from the group's cached member
		 * numbers, reuses or creates the group's last sendrecv session, and sends once to all
		 * URIs. Unlike the single path, the offline failure handling below also runs when no
		 * session was available.
		 */
		private void sendGroupRCSChat(String message, String messageId,final long timeStamp, final int groupId) {
        	
    		KinLog.i(TAG,"Enter sendGroupRCSChat");
			mSipService = NgnEngine.getInstance().getSipService();
			INgnCacheService cacheService = NgnEngine.getInstance().getCacheService();
        	
        	// The empty set created here is replaced straight away by the cache result, which may
        	// be null.
        	LinkedHashSet<NgnPhoneNumber> memList = new LinkedHashSet<NgnPhoneNumber>();
			memList = cacheService.getGroupMemberListById(groupId);
        	
        	String privateId;
        	String e4FormatNum;
        	String validUri;
        	
        	HashSet<String> memListSipUri = new HashSet<String>(); 
    		// A group unknown to the cache returns here with only a log line and no database
    		// update.
    		if(memList == null){
    			KinLog.i(TAG,"Enter sendRCSChat memList is NULL, so returning ");
    			return;
    		}
    		if(message.length() > 0){
            	Iterator<NgnPhoneNumber> ite = memList.iterator();
            	// Each member number is converted to E.164 and then to a SIP URI. Numbers that
            	// yield a null or empty URI are skipped, and duplicate URIs collapse because the
            	// target is a HashSet.
            	while(ite.hasNext()){
            		privateId = ite.next().getNumber();
            	    e4FormatNum = DtoUtils.ConvertNumberToE164(privateId);
    				validUri = NgnMsrpUtil.getValidSipUri(e4FormatNum);
    				if(!NgnStringUtils.isNullOrEmpty(validUri))
    				{
    					KinLog.d(TAG,"validUri in sendRCSChat  "+validUri);
    					memListSipUri.add(validUri);
    				}
            	}
    			
    			// The group's latest session is a candidate only if its attribute is "sendrecv".
    			// Other sessions are ignored here but not released.
    			mMsrpSession = NgnMsrpSession.getLastGroupSession(groupId);
    			if(mMsrpSession != null && !mMsrpSession.mAttribute.equals("sendrecv")){mMsrpSession = null;}
    			if(mMsrpSession != null && (mMsrpSession.getState() == InviteState.INPROGRESS || mMsrpSession.msrpState == MSRPConnectionState.CONNECTING)){
    				KinLog.i(TAG,"MSRP Session is Setting Up");
    			}else if(mMsrpSession != null && (!mMsrpSession.isActive() || !mMsrpSession.isConnected() || (mMsrpSession.msrpState != MSRPConnectionState.CONNECTED))){
    				KinLog.i(TAG,"Releasing the existing Session");
    				NgnMsrpSession.releaseSession(mMsrpSession);
    				mMsrpSession = null;
    			}
    			if(mMsrpSession == null){
    				KinLog.i(TAG,"Creating Group Outgoing Session");
    				if(mSipService.getSipStack() != null && mSipService.getSipStack().getState() != STACK_STATE.STOPPING){
    					// The new session is built from the member list itself, not from the URI
    					// set computed above.
    					mMsrpSession = NgnMsrpSession.createOutgoingGroupSession(NgnSipService.mSipStack, NgnMediaType.Chat, groupId, memList);
    					if(mMsrpSession == null)
    					{
    						KinLog.w(TAG,"Failed to create MSRP session");
    					}
    				}
    			}else{
    				KinLog.i(TAG,"Outgoing Session already exists");
    			}
    			// Starts false so that a missing session counts as a failed send in the check
    			// after the block.
    			boolean result = false;
    			if(mMsrpSession != null){
                    synchronized (mMsrpSession) {
                       mMsrpSession.setContext(NgnApplication.getContext());

                        // Sender identity read from configuration; if the key is absent, an empty
                        // string is used.
                        String fromUri = Engine.getInstance().getConfigurationService().getString("IDENTITY_IMPU.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", "");
                        
                    	// Unlike the single payload, the group payload also carries the sender
                    	// URI.
                    	final String data = NgnMsrpUtil.formGroupDataMessage(messageId, message, timeStamp, fromUri); 
                        
                        if (mMsrpSession.sendingMessagesList == null) {
                        	mMsrpSession.sendingMessagesList = new HashMap<>();
                        }

                        synchronized (mMsrpSession.sendingMessagesList) {
                        	mMsrpSession.sendingMessagesList.put(messageId, timeStamp);
                        }
						AnalyticsLogger.logAppMoRcsGroup();
                        // Sent once with the whole URI set as recipients, using the message's
                        // original timestamp.
                        result = mMsrpSession.sendGroupMessage(data, messageId, memListSipUri, timeStamp);
                        KinLog.d(TAG,"result : "+result);
    				}
    			}
    			// Treats a null stack as offline too. When no session could be created and the
    			// stack is down, the message is still marked and the alarm started.
    			if (!result && ((NgnSipService.mSipStack == null || NgnSipService.mSipStack.getState() != STACK_STATE.STARTED) || (!NgnSipService.isAppRegistered))){
                    INgnDatabaseService mDBService = NgnEngine.getInstance().getDatabaseService();
                    mDBService.updateChatMessageStatus(messageId, 2, 1);
                    NgnSipService.MySipCallback.startAlarmForResendMessages();
                    if(mMsrpSession != null){
                        NgnMsrpSession.releaseSession(mMsrpSession);
                        mMsrpSession = null;
                    }
                }
    			KinLog.i(TAG,"Exit sendGroupRCSChat");
    		}else{
    			KinLog.i(TAG,"Enter sendRCSChat message length is zero, so returning ");
    			return;
    		}
			
		}

		/**
		 * Attachment counterpart of sendGroupRCSChat. It uses the same member-URI and session
		 * selection, with no message-length check. The file bytes and the sender URI go into a
		 * group attachment payload sent through sendLongGroupMessage.
		 */
		private void sendGroupRCSChatAttach(String message, String messageId, AttachmentInfo mGroupAttachmentInfo, final long timeStamp, final int groupId, boolean isResend) {
        	
    		KinLog.i(TAG,"Enter sendGroupRCSChatAttach");

			mSipService = NgnEngine.getInstance().getSipService();
			INgnCacheService cacheService = NgnEngine.getInstance().getCacheService();
			
			LinkedHashSet<NgnPhoneNumber> memList = new LinkedHashSet<NgnPhoneNumber>();
			memList = cacheService.getGroupMemberListById(groupId);
			
			String privateId;
			String e4FormatNum;
			String validUri;

			HashSet<String> memListSipUri = new HashSet<String>(); 
			if(memList == null){
				KinLog.i(TAG,"Enter sendRCSChat memList is NULL, so returning ");
				return;
			}
			Iterator<NgnPhoneNumber> ite = memList.iterator();
			while(ite.hasNext()){
				privateId = ite.next().getNumber();
				e4FormatNum = DtoUtils.ConvertNumberToE164(privateId);
				validUri = NgnMsrpUtil.getValidSipUri(e4FormatNum);
				if(!NgnStringUtils.isNullOrEmpty(validUri))
				{
					KinLog.d(TAG,"validUri in sendRCSChat  "+validUri);
					memListSipUri.add(validUri);
				}
			}

			// Same rule as the text path: only a "sendrecv" session can be reused.
			mMsrpSession = NgnMsrpSession.getLastGroupSession(groupId);
			if(mMsrpSession != null && !mMsrpSession.mAttribute.equals("sendrecv")){mMsrpSession = null;}
			if(mMsrpSession != null && (mMsrpSession.getState() == InviteState.INPROGRESS || mMsrpSession.msrpState == MSRPConnectionState.CONNECTING)){
				KinLog.i(TAG,"MSRP Session is Setting Up");
			}else if(mMsrpSession != null && (!mMsrpSession.isActive() || !mMsrpSession.isConnected() || (mMsrpSession.msrpState != MSRPConnectionState.CONNECTED))){
				KinLog.i(TAG,"Releasing the existing Session");
				NgnMsrpSession.releaseSession(mMsrpSession);
				mMsrpSession = null;
			}
			if(mMsrpSession == null){
				KinLog.i(TAG,"Creating Group Outgoing Session");
				if(mSipService.getSipStack() != null && mSipService.getSipStack().getState() != STACK_STATE.STOPPING){
					mMsrpSession = NgnMsrpSession.createOutgoingGroupSession(NgnSipService.mSipStack, NgnMediaType.Chat, groupId, memList);
					if(mMsrpSession == null)
					{
						KinLog.w(TAG,"Failed to create MSRP session");
					}
				}
			}else{
				KinLog.i(TAG,"Outgoing Session already exists");
			}
			boolean result = false;
			if(mMsrpSession != null){
				synchronized (mMsrpSession) {
					mMsrpSession.setContext(NgnApplication.getContext());

					// Reads the whole attachment into memory before the payload is built.
					File file = new File(mGroupAttachmentInfo.mAttachmentImagePath);
					byte[] myBytes = UIUtils.read(file);
					String contentType = mGroupAttachmentInfo.mAttachmentModel.getAttachmentContentType();

					String fromUri = Engine.getInstance().getConfigurationService().getString("IDENTITY_IMPU.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", "");

					// The payload carries the id, the timestamp, the file bytes, the content type
					// and the sender URI.
					final byte[] dataMessageContent = NgnMsrpUtil.formDataMessageForGroupAttachment(messageId, timeStamp, myBytes, contentType, fromUri);

					if (mMsrpSession.sendingLongMessagesList == null) {
						mMsrpSession.sendingLongMessagesList = new HashMap<>();
					}

					synchronized (mMsrpSession.sendingLongMessagesList) {

						mMsrpSession.sendingLongMessagesList.put(messageId, timeStamp);

					}
				
					AnalyticsLogger.logAppMoRcsGroup();
					result = mMsrpSession.sendLongGroupMessage(dataMessageContent, "message/cpim", null, messageId, memListSipUri, timeStamp);

					KinLog.d(TAG,"result: "+result);
				}
			}
			// Same offline rule as sendGroupRCSChat, but the long-chat status is updated. This
			// check reads mSipStack without a null test.
			if (!result && ((NgnSipService.mSipStack.getState() != STACK_STATE.STARTED) || (!NgnSipService.isAppRegistered))){
				INgnDatabaseService mDBService = NgnEngine.getInstance().getDatabaseService();
				mDBService.updateLongChatMessageStatus(messageId, 2, 1);
				NgnSipService.MySipCallback.startAlarmForResendMessages();
				if(mMsrpSession != null){
					NgnMsrpSession.releaseSession(mMsrpSession);
					mMsrpSession = null;
					return;
				}
			} 
		}
		
		/**
		 * Replays every message queued on session sessionId, in timestamp order across all four
		 * queues. Each queue is copied under its own lock, and only while the session is
		 * connected. The sends happen after the locks are released, and the sent entries are
		 * then removed under the same locks.
		 */
		public void sendAllPendingMessages(long sessionId) {
    		// Nothing is sent or removed when the session id is unknown.
    		KinLog.i(TAG, "Enter sendAllPendingMessages : sessionId : "+sessionId);
    		NgnPendingMessageInfo pendingMessageInfo;
    		TreeMap<Long, NgnPendingMessageInfo> timestampPendingMessageInfoMap = new TreeMap<Long, NgnPendingMessageInfo>();
    		ArrayList<Object> collectedPendingMessages = new ArrayList<Object>();
    		
    		NgnMsrpSession mSession = NgnMsrpSession.getSession(sessionId);
    		
    		if(mSession == null){
    			KinLog.d(TAG, "mSession == null, return from here");
    			return;
    		}
	
		// A missing queue only logs. An empty queue is skipped silently, and a non-empty queue on
		// a disconnected session is left intact for a later call.
		if(mSession.mPendingMessages != null){
			synchronized (mSession.mPendingMessages) {
				if(mSession.mPendingMessages.size() > 0){
					// Connection is checked separately for each queue while its lock is held, so a
					// session that drops midway can have some queues collected and others left
					// untouched.
					if(mSession.isConnected()){

						for (NgnPendingMessage pendingMsg : mSession.mPendingMessages) {
							KinLog.i(TAG, "updating pending ind messages");
							// The original queue object is kept so that removeAll can take exactly
							// these entries out of the queue afterwards.
							collectedPendingMessages.add(pendingMsg);
							pendingMessageInfo = new NgnPendingMessageInfo();
							pendingMessageInfo.chatText = pendingMsg.getMessage();
							pendingMessageInfo.contentType = pendingMsg.getContentType();
							pendingMessageInfo.wContentType = pendingMsg.getWContentType();
							pendingMessageInfo.messageId = pendingMsg.getMessageId();
							pendingMessageInfo.timeStamp = pendingMsg.getTimeStamp();
							// Event types 1 to 4 set here select the matching send call in the
							// switch below: 1 chat, 2 long chat, 3 group chat, 4 group long chat.
							pendingMessageInfo.eventType = 1;
							// On a clash the entry moves to the next free millisecond. For
							// example, if a chat and a long chat both have timestamp 5000, the
							// chat collected first stays at 5000 and the long chat goes to 5001,
							// so it is sent second.
							if(timestampPendingMessageInfoMap.containsKey(pendingMessageInfo.timeStamp)){
								putAtFreeTimestamp(timestampPendingMessageInfoMap, pendingMessageInfo.timeStamp+1,
										pendingMessageInfo);
							}else{
								timestampPendingMessageInfoMap.put(pendingMessageInfo.timeStamp,
										pendingMessageInfo);
							}
						}
    					KinLog.i(TAG, "timestampPendingMessageInfoMap.size() after updating pending ind messages : "+timestampPendingMessageInfoMap.size());

					}else{
						KinLog.w(TAG, "There are pending messages but we are not connected");
					}
				}
			}
    		}else{
				KinLog.i(TAG, "no Chat Messages Pending");
    		}
    		
    		if(mSession.mPendingLongMessages != null){
			synchronized (mSession.mPendingLongMessages) {
				if(mSession.mPendingLongMessages.size() > 0){
					if(mSession.isConnected()){

						for (NgnPendingLongMessage pendingLongMsg : mSession.mPendingLongMessages) {
							KinLog.i(TAG, "updating pending ind Long messages");
							collectedPendingMessages.add(pendingLongMsg);
							pendingMessageInfo = new NgnPendingMessageInfo();
							pendingMessageInfo.longChatText = pendingLongMsg.getMessage();
							pendingMessageInfo.contentType = pendingLongMsg.getContentType();
							pendingMessageInfo.wContentType = pendingLongMsg.getWContentType();
							pendingMessageInfo.messageId = pendingLongMsg.getMessageId();
							pendingMessageInfo.timeStamp = pendingLongMsg.getTimeStamp();
							// Long messages fill longChatText rather than chatText, which is why
							// case 2 below reads that field.
							pendingMessageInfo.eventType = 2;
							if(timestampPendingMessageInfoMap.containsKey(pendingMessageInfo.timeStamp)){
								putAtFreeTimestamp(timestampPendingMessageInfoMap, pendingMessageInfo.timeStamp+1,
										pendingMessageInfo);
							}else{
								timestampPendingMessageInfoMap.put(pendingMessageInfo.timeStamp,
										pendingMessageInfo);
							}
						}
    					KinLog.i(TAG, "timestampPendingMessageInfoMap.size() after updating pending ind long messages : "+timestampPendingMessageInfoMap.size());

					}else{
						KinLog.w(TAG, "There are pending long messages but we are not connected");
					}
				}
			}
    		}else{
				KinLog.i(TAG, "no Long Chat Messages Pending");
    		}
    		
    		if(mSession.mGroupPendingMessages != null){
			synchronized (mSession.mGroupPendingMessages) {
				if(mSession.mGroupPendingMessages.size() > 0){
					if(mSession.isConnected()){
						for (NgnGroupPendingMessage pendingMsg : mSession.mGroupPendingMessages) {
							KinLog.i(TAG, "updating pending group messages");
							collectedPendingMessages.add(pendingMsg);
							pendingMessageInfo = new NgnPendingMessageInfo();
							pendingMessageInfo.chatText = pendingMsg.getmMessage();
							pendingMessageInfo.contentType = pendingMsg.getmContentType();
							pendingMessageInfo.wContentType = pendingMsg.getmWContentType();
							pendingMessageInfo.messageId = pendingMsg.getMessageId();
							// Group entries also carry the member list, which is passed to
							// sendGroupMessage in case 3.
							pendingMessageInfo.mMemList = pendingMsg.getmMemList();
							pendingMessageInfo.timeStamp = pendingMsg.getTimeStamp();
							pendingMessageInfo.eventType = 3;
							if(timestampPendingMessageInfoMap.containsKey(pendingMessageInfo.timeStamp)){
								putAtFreeTimestamp(timestampPendingMessageInfoMap, pendingMessageInfo.timeStamp+1,
										pendingMessageInfo);
							}else{
								timestampPendingMessageInfoMap.put(pendingMessageInfo.timeStamp,
										pendingMessageInfo);
							}
						}
    					KinLog.i(TAG, "timestampPendingMessageInfoMap.size() after updating pending group messages : "+timestampPendingMessageInfoMap.size());

					}else{
						KinLog.w(TAG, "There are pending messages but we are not connected");
					}
				}
			}
    		}else{
				KinLog.i(TAG, "no Group Chat Messages Pending");
    		}
    		
    		if(mSession.mGroupPendingLongMessages != null){
			synchronized (mSession.mGroupPendingLongMessages) {
				if(mSession.mGroupPendingLongMessages.size() > 0){
					if(mSession.isConnected()){

						for (NgnGroupPendingLongMessage pendingMsg : mSession.mGroupPendingLongMessages) {
							KinLog.i(TAG, "updating pending long group messages");
							collectedPendingMessages.add(pendingMsg);
							pendingMessageInfo = new NgnPendingMessageInfo();
							pendingMessageInfo.longChatText = pendingMsg.getmMessage();
							pendingMessageInfo.contentType = pendingMsg.getmContentType();
							pendingMessageInfo.wContentType = pendingMsg.getmWContentType();
							// This queue's entries expose their id and timestamp through
							// getmMessageId and getmTimeStamp, unlike the other three queues.
							pendingMessageInfo.messageId = pendingMsg.getmMessageId();
							pendingMessageInfo.mMemList = pendingMsg.getmMemList();
							pendingMessageInfo.timeStamp = pendingMsg.getmTimeStamp();
							pendingMessageInfo.eventType = 4;
							if(timestampPendingMessageInfoMap.containsKey(pendingMessageInfo.timeStamp)){
								putAtFreeTimestamp(timestampPendingMessageInfoMap, pendingMessageInfo.timeStamp+1,
										pendingMessageInfo);
							}else{
								timestampPendingMessageInfoMap.put(pendingMessageInfo.timeStamp,
										pendingMessageInfo);
							}
						}
    					KinLog.i(TAG, "timestampPendingMessageInfoMap.size() after updating pending long group messages : "+timestampPendingMessageInfoMap.size());
    					
    					KinLog.i(TAG, "mGroupPendingLongMessages cleared");
					}else{
						KinLog.w(TAG, "There are pending messages but we are not connected");
					}
				}else{
					KinLog.i(TAG, "mGroupPendingLongMessages.size() == 0");
				}
			}
    		}else{
				KinLog.i(TAG, "no Group Long Chat Messages Pending");
    		}
    		
    		
    		KinLog.i(TAG, "timestampPendingMessageInfoMap.size() : "+timestampPendingMessageInfoMap.size());
    		// When nothing was collected, the removal step below is skipped as well.
    		if(timestampPendingMessageInfoMap.size() > 0){
    		KinLog.i(TAG, "Sending pending message...");
    		// TreeMap iterates keys in ascending order, so the oldest message across all four
    		// queues is sent first.
    		for(Long timestamp : timestampPendingMessageInfoMap.keySet()){
    			pendingMessageInfo = timestampPendingMessageInfoMap.get(timestamp);
    			KinLog.d(TAG, "pendingMessageInfo.eventType : "+pendingMessageInfo.eventType);
    			switch (pendingMessageInfo.eventType) {
				case 1: // chat
		      		KinLog.d(TAG, "pendingMessageInfo.chatText : "+pendingMessageInfo.chatText+
		      				" pendingMessageInfo.contentType : "+pendingMessageInfo.contentType+
		      				" pendingMessageInfo.wContentType : "+pendingMessageInfo.wContentType+
		      				" pendingMessageInfo.messageId : "+pendingMessageInfo.messageId+
		      				" pendingMessageInfo.timeStamp : "+pendingMessageInfo.timeStamp);
					// This sendMessage overload takes the stored content types, not the
					// id/text/timestamp form used by sendRCSChat. Its return value is ignored, so
					// an entry is removed from its queue whatever the outcome.
					mSession.sendMessage(pendingMessageInfo.chatText, pendingMessageInfo.contentType,
							pendingMessageInfo.wContentType, pendingMessageInfo.messageId,
							pendingMessageInfo.timeStamp);
					break;

				case 2: // long chat
		      		KinLog.d(TAG, "pendingMessageInfo.longChatText : "+pendingMessageInfo.longChatText+
		      				" pendingMessageInfo.contentType : "+pendingMessageInfo.contentType+
		      				" pendingMessageInfo.wContentType : "+pendingMessageInfo.wContentType+
		      				" pendingMessageInfo.messageId : "+pendingMessageInfo.messageId+
		      				" pendingMessageInfo.timeStamp : "+pendingMessageInfo.timeStamp);
					// Resends the stored long-message content with both of its content types.
					mSession.sendLongMessage(pendingMessageInfo.longChatText, pendingMessageInfo.contentType,
							pendingMessageInfo.wContentType, pendingMessageInfo.messageId,
							pendingMessageInfo.timeStamp);
					break;

				case 3: // group chat
		      		KinLog.d(TAG, "pendingMessageInfo.chatText : "+pendingMessageInfo.chatText+
		      				" pendingMessageInfo.contentType : "+pendingMessageInfo.contentType+
		      				" pendingMessageInfo.wContentType : "+pendingMessageInfo.wContentType+
		      				" pendingMessageInfo.messageId : "+pendingMessageInfo.messageId+
		      				" pendingMessageInfo.mMemList : "+pendingMessageInfo.mMemList+
		      				" pendingMessageInfo.timeStamp : "+pendingMessageInfo.timeStamp);
					// Resends to the member list stored with the queued entry, not to a fresh
					// cache lookup.
					mSession.sendGroupMessage(pendingMessageInfo.chatText, pendingMessageInfo.contentType,
							pendingMessageInfo.wContentType, pendingMessageInfo.messageId,
							pendingMessageInfo.mMemList, pendingMessageInfo.timeStamp);
					break;

				case 4: // group long chat
		      		KinLog.d(TAG, "pendingMessageInfo.longChatText : "+pendingMessageInfo.longChatText+
		      				" pendingMessageInfo.contentType : "+pendingMessageInfo.contentType+
		      				" pendingMessageInfo.wContentType : "+pendingMessageInfo.wContentType+
		      				" pendingMessageInfo.messageId : "+pendingMessageInfo.messageId+
		      				" pendingMessageInfo.mMemList : "+pendingMessageInfo.mMemList+
		      				" pendingMessageInfo.timeStamp : "+pendingMessageInfo.timeStamp);
					// Sends the group long message with its stored content and member list.
					mSession.sendLongGroupMessage(pendingMessageInfo.longChatText, pendingMessageInfo.contentType,
							pendingMessageInfo.wContentType, pendingMessageInfo.messageId,
							pendingMessageInfo.mMemList, pendingMessageInfo.timeStamp);
					break;

				default:
					break;
				}
    		}
    		// The collected entries are removed from their queues only after all of them have been
    		// sent, and only when at least one entry was collected.
    		if(mSession.mPendingMessages != null){
    			synchronized (mSession.mPendingMessages) {
    				mSession.mPendingMessages.removeAll(collectedPendingMessages);
    			}
    		}
    		if(mSession.mPendingLongMessages != null){
    			synchronized (mSession.mPendingLongMessages) {
    				mSession.mPendingLongMessages.removeAll(collectedPendingMessages);
    			}
    		}
    		if(mSession.mGroupPendingMessages != null){
    			synchronized (mSession.mGroupPendingMessages) {
    				mSession.mGroupPendingMessages.removeAll(collectedPendingMessages);
    			}
    		}
    		if(mSession.mGroupPendingLongMessages != null){
    			synchronized (mSession.mGroupPendingLongMessages) {
    				mSession.mGroupPendingLongMessages.removeAll(collectedPendingMessages);
    			}
    		}

    		}else{
				
    			KinLog.i(TAG, "no messages in the pending list");
    		}
			
		}
		
		
	}
	
	//===================Resend Failed Messages=====================//
	
	private void triggerAllUnsentMessages() {
    	// Entry point for RESEND_MESSAGES on the handler thread. The resend-alarm flag is cleared
    	// before the engine check, so it is reset even when the resend is skipped.
    	KinLog.i(TAG,"triggerAllUnsentMessages");
		//Reset bMsgResendAlarmRunning flag
    	NgnSipService.bMsgResendAlarmRunning = false;
		// If phase 2 has not started, stored unsent messages are left as they are until a later
		// trigger.
		if(Engine.getInstance().isPhase2Started())
		{
			sendAllUnsentMessages();
		}else{
			KinLog.i(TAG,"Dont handle alarm, since engine is not started");
		}
		
	}
	
	private void sendAllUnsentMessages() {
    	// Gathers four kinds of stored unsent messages: chats per number (type 1), chats per group
    	// (3), long chats per number (2) and long chats per group (4). Entries whose retry count
    	// is within the limit go into one TreeMap keyed by timestamp, and the loop at the end
    	// resends them in that order.
    	KinLog.i(TAG,"sendAllUnsentMessages");
    	
    	// Holds only the latest resend result, which is logged and then discarded.
    	Integer status = -1;
    	int retryCnt;
        NgnMessageInfo unSentMessageInfo;
    	TreeMap<Long, NgnMessageInfo> timestampUnsentMessageInfoMap = new TreeMap<Long, NgnMessageInfo>();
        // The first query supplies both the per-number and the per-group text chat maps.
        NgnUnsentMessagesInfo unsentMessageInfo =ProviderUtil.getAllChatUnsentMessages(NgnApplication.getContext());
        INgnCacheService cacheService = NgnEngine.getInstance().getCacheService();
        
        HashMap <NgnPhoneNumber, ArrayList <NgnEventChat>> phoneNumberUnsentChatInfoMap =   unsentMessageInfo.getmNumberChatsMap();
        Set <NgnPhoneNumber> unsentChatPhoneNumberList=phoneNumberUnsentChatInfoMap.keySet();
        
        KinLog.i(TAG, "Resend All Chat list size = "+phoneNumberUnsentChatInfoMap.size());
        if((phoneNumberUnsentChatInfoMap != null)) {
            if(phoneNumberUnsentChatInfoMap.size() > 0){
                Iterator<NgnPhoneNumber> phoneNumberListItr = unsentChatPhoneNumberList.iterator();
                ArrayList <NgnEventChat> eventChatList;
                while (phoneNumberListItr.hasNext()) {
                    NgnPhoneNumber number=phoneNumberListItr.next();
                    eventChatList =   phoneNumberUnsentChatInfoMap.get(number);
                    // Numbers with an empty list are skipped.
                    if(eventChatList.size() > 0){
                    	KinLog.i(TAG, "Enter eventChatList size = "+eventChatList.size());
                    	Iterator<NgnEventChat> eventChatItr = eventChatList.iterator();
                        
                    	while(eventChatItr.hasNext()){
                    		NgnEventChat chatdetail = eventChatItr.next();
                    		retryCnt = chatdetail.retryCnt;
                    		unSentMessageInfo = new NgnMessageInfo();
                    		unSentMessageInfo.timestamp = chatdetail.timestamp;
                    		unSentMessageInfo.eventType = 1;
                    		unSentMessageInfo.number = chatdetail.number;
                    		unSentMessageInfo.chatText = chatdetail.chatText;
                    		unSentMessageInfo.retryCnt =  retryCnt;
                    		unSentMessageInfo.messageId = chatdetail.messageId;
                 			
                    		// Entries over NgnMsrpSession.MAX_CHAT_RETRY_CNT are left out and stay
                    		// unsent in storage; the limit itself is inclusive.
                    		if(retryCnt <= NgnMsrpSession.MAX_CHAT_RETRY_CNT){
                 				KinLog.i(TAG, "Resending snippet : "+chatdetail.chatText+" to "+chatdetail.number+
                 						" for "+retryCnt+" time ");
                 				// a message sharing a timestamp is stored at the next free millisecond after it
                 				if(!timestampUnsentMessageInfoMap.containsKey(chatdetail.timestamp)){
                     				timestampUnsentMessageInfoMap.put(unSentMessageInfo.timestamp, unSentMessageInfo);
                 				}else{
                 					putAtFreeTimestamp(timestampUnsentMessageInfoMap, unSentMessageInfo.timestamp+1, unSentMessageInfo);
                 				}
                 			}
                    	}
                    }
                }
            }
        }


        HashMap <Integer,ArrayList <NgnEventChat>> groupIDUnsentChatInfoMap =   unsentMessageInfo.getmGroupIdChatsMap();
        Set <Integer> unsentChatGroupIDList=groupIDUnsentChatInfoMap.keySet();

        KinLog.i(TAG, "Resend All group Chat list size = "+groupIDUnsentChatInfoMap.size());
        if((groupIDUnsentChatInfoMap != null)) {
            if(groupIDUnsentChatInfoMap.size() > 0){
                Iterator<Integer> ite = unsentChatGroupIDList.iterator();
                ArrayList <NgnEventChat> eventChatList;
                while (ite.hasNext()) {
                	int groupId=ite.next();
                    eventChatList =   groupIDUnsentChatInfoMap.get(groupId);
                    if(eventChatList.size() > 0){
                    	KinLog.i(TAG, "Enter eventChatList size = "+eventChatList.size());
                    	Iterator<NgnEventChat> eventChatItr = eventChatList.iterator();
                        
                    	while(eventChatItr.hasNext()){
                    		NgnEventChat chatdetail = eventChatItr.next();
                    		retryCnt = chatdetail.retryCnt;
                    		unSentMessageInfo = new NgnMessageInfo();
                    		unSentMessageInfo.timestamp = chatdetail.timestamp;
                    		// Group entries record the group id instead of a number, and the
                    		// members are looked up again at send time.
                    		unSentMessageInfo.eventType = 3;
                    		unSentMessageInfo.chatText = chatdetail.chatText;
                    		unSentMessageInfo.messageId = chatdetail.messageId;
                    		unSentMessageInfo.groupId = groupId;
                    		unSentMessageInfo.retryCnt =  retryCnt;
                 			
                    		// Same inclusive retry limit as for per-number chats.
                    		if(retryCnt <= NgnMsrpSession.MAX_CHAT_RETRY_CNT){
                 				KinLog.i(TAG, "Resending snippet : "+chatdetail.chatText+" to "+chatdetail.number+
                 						" for "+retryCnt+" time ");
                 				if(!timestampUnsentMessageInfoMap.containsKey(chatdetail.timestamp)){
                     				timestampUnsentMessageInfoMap.put(unSentMessageInfo.timestamp, unSentMessageInfo);
                 				}else{
                 					putAtFreeTimestamp(timestampUnsentMessageInfoMap, unSentMessageInfo.timestamp+1, unSentMessageInfo);
                 				}
                 			}
                    	}
                    }
                }
            }
        }

    	// The object is replaced by the long-chat query result, which supplies the two long-chat
    	// maps used below.
    	unsentMessageInfo =ProviderUtil.getAllUnsentLongChatMessages(NgnApplication.getContext());
        HashMap <NgnPhoneNumber, ArrayList <NgnEventLongChat>> phoneNumberUnSentLongChatInfoMap =   unsentMessageInfo.getmNumberLongChatsMap();
        Set <NgnPhoneNumber> unsentLongChatPhoneNumberList=phoneNumberUnSentLongChatInfoMap.keySet();
        
        KinLog.i(TAG, "Resend All Long Chat list size = "+phoneNumberUnSentLongChatInfoMap.size());
        if((phoneNumberUnSentLongChatInfoMap != null)) {
            if(phoneNumberUnSentLongChatInfoMap.size() > 0){
                Iterator<NgnPhoneNumber> phoneNumberListItr = unsentLongChatPhoneNumberList.iterator();
                ArrayList <NgnEventLongChat> longChatList;
                while (phoneNumberListItr.hasNext()) {
                    NgnPhoneNumber number=phoneNumberListItr.next();
                    longChatList =   phoneNumberUnSentLongChatInfoMap.get(number);
                    if(longChatList.size() > 0){
                    	KinLog.i(TAG, "Enter eventLongChatList size = "+longChatList.size());
                    	Iterator <NgnEventLongChat> lonGChatItr = longChatList.iterator();
                        
                    	while(lonGChatItr.hasNext()){
                    		NgnEventLongChat chatdetail = lonGChatItr.next();
                    		int retryLongChatCnt = chatdetail.retryCnt;
                    		unSentMessageInfo = new NgnMessageInfo();
                    		unSentMessageInfo.timestamp = chatdetail.timestamp;
                    		unSentMessageInfo.eventType = 2;
                    		unSentMessageInfo.number = chatdetail.number;
                    		unSentMessageInfo.chatText = chatdetail.chatText;
                    		unSentMessageInfo.messageId = chatdetail.messageId;
                    		unSentMessageInfo.contentType = chatdetail.contentType;
                    		// Long chats keep the file path and content type, because resending
                    		// reads the file again from disk.
                    		unSentMessageInfo.filePath = chatdetail.filePath;
                    		unSentMessageInfo.retryCnt =  retryLongChatCnt;
                 			// Same inclusive retry limit as the text chats.
                 			if(retryLongChatCnt <= NgnMsrpSession.MAX_CHAT_RETRY_CNT){
                 				KinLog.i(TAG, "Resending Long Chat : filepath = "+chatdetail.filePath+" to "+chatdetail.number+
                 						" for "+retryLongChatCnt+" time ");
                 				if(!timestampUnsentMessageInfoMap.containsKey(chatdetail.timestamp)){
                     				timestampUnsentMessageInfoMap.put(unSentMessageInfo.timestamp, unSentMessageInfo);
                 				}else{
                 					putAtFreeTimestamp(timestampUnsentMessageInfoMap, unSentMessageInfo.timestamp+1, unSentMessageInfo);
                 				}
                 			}
                    	}
                    }
                }
            }
        }

        HashMap <Integer,ArrayList <NgnEventLongChat>> groupIDUnSentLongChatInfoMap =   unsentMessageInfo.getmGroupIdLongChatsMap();
        // Unlike the three maps above, this map is null-checked before its key set is read.
        if((groupIDUnSentLongChatInfoMap != null)) {
        	Set <Integer> unsentLongChatGroupIDList=groupIDUnSentLongChatInfoMap.keySet();

            if((groupIDUnSentLongChatInfoMap.size() > 0)){
            	KinLog.i(TAG, "Resend All Long group Chat list size = "+groupIDUnSentLongChatInfoMap.size());
                Iterator<Integer> ite = unsentLongChatGroupIDList.iterator();
                ArrayList <NgnEventLongChat> longChatList;
                while (ite.hasNext()) {
                	int groupId=ite.next();
                    longChatList =  groupIDUnSentLongChatInfoMap.get(groupId);
                    if(longChatList.size() > 0){
                    	KinLog.i(TAG, "Enter eventLongChatList size = "+longChatList.size());
                    	Iterator<NgnEventLongChat> lonGChatItr = longChatList.iterator();
                        
                    	while(lonGChatItr.hasNext()){
                    		NgnEventLongChat chatdetail = lonGChatItr.next();
                    		int retryLongChatCnt = chatdetail.retryCnt;
                    		unSentMessageInfo = new NgnMessageInfo();
                    		unSentMessageInfo.timestamp = chatdetail.timestamp;
                    		unSentMessageInfo.eventType = 4;
                    		unSentMessageInfo.chatText = chatdetail.chatText;
                    		unSentMessageInfo.messageId = chatdetail.messageId;
                    		unSentMessageInfo.groupId = groupId;
                    		unSentMessageInfo.contentType = chatdetail.contentType;
                    		unSentMessageInfo.filePath = chatdetail.filePath;
                    		unSentMessageInfo.retryCnt =  retryLongChatCnt;
                 			// Same inclusive retry limit as the other three kinds.
                 			if(retryLongChatCnt <= NgnMsrpSession.MAX_CHAT_RETRY_CNT){
                 				KinLog.i(TAG, "Resending Long Chat: filepath = "+chatdetail.filePath+" to "+chatdetail.number
                 						+" for "+retryLongChatCnt+" time ");
                 				if(!timestampUnsentMessageInfoMap.containsKey(chatdetail.timestamp)){
                     				timestampUnsentMessageInfoMap.put(unSentMessageInfo.timestamp, unSentMessageInfo);
                 				}else{
                 					putAtFreeTimestamp(timestampUnsentMessageInfoMap, unSentMessageInfo.timestamp+1, unSentMessageInfo);
                 				}
                 			}
                    	}
                    }
                }
            }
        }
        
    	KinLog.i(TAG, "timestampUnsentMessageInfoMap.size() : "+timestampUnsentMessageInfoMap.size());
    	
    	// One pass over all four kinds in ascending timestamp order. Colliding timestamps were
    	// shifted forward by putAtFreeTimestamp, so no entry is lost.
    	for(Long timestamp : timestampUnsentMessageInfoMap.keySet()){
    		// Replaced by the cache lookup in the group cases; unused in the other cases.
    		LinkedHashSet<NgnPhoneNumber> groupMembersList = new LinkedHashSet<NgnPhoneNumber>();
    		unSentMessageInfo = timestampUnsentMessageInfoMap.get(timestamp);
    		KinLog.d(TAG, "unSentMessageInfo.eventType : "+unSentMessageInfo.eventType);
    		switch (unSentMessageInfo.eventType) {
			case 1: // chat
				KinLog.d(TAG, "unSentMessageInfo.number : "+unSentMessageInfo.number+" unSentMessageInfo.chatText : "+unSentMessageInfo.chatText+
						" unSentMessageInfo.messageId : "+unSentMessageInfo.messageId+" unSentMessageInfo.retryCnt : "+unSentMessageInfo.retryCnt);
				status =  resendRCSChat(unSentMessageInfo.number, unSentMessageInfo.chatText, unSentMessageInfo.messageId, unSentMessageInfo.retryCnt);
				break;

			case 3: // group chat
		    	KinLog.d(TAG, "unSentMessageInfo.chatText : "+unSentMessageInfo.chatText+
						" unSentMessageInfo.messageId : "+unSentMessageInfo.messageId+
						" unSentMessageInfo.groupId : "+unSentMessageInfo.groupId+
						" unSentMessageInfo.retryCnt : "+unSentMessageInfo.retryCnt);
		    	// Members come from the current cache, so someone who joined after the original
		    	// send is included. A null result makes resendGroupRCSChat return -1.
		    	groupMembersList = cacheService.getGroupMemberListById(unSentMessageInfo.groupId);
				status = resendGroupRCSChat(groupMembersList, unSentMessageInfo.chatText, unSentMessageInfo.messageId, unSentMessageInfo.groupId, unSentMessageInfo.retryCnt);
				break;

			case 2: // long chat
				KinLog.d(TAG, "unSentMessageInfo.number : "+unSentMessageInfo.number+" unSentMessageInfo.chatText : "+unSentMessageInfo.chatText+
						" unSentMessageInfo.messageId : "+unSentMessageInfo.messageId+" unSentMessageInfo.contentType : "+unSentMessageInfo.contentType+
						" unSentMessageInfo.filePath : "+unSentMessageInfo.filePath+
						" unSentMessageInfo.retryCnt : "+unSentMessageInfo.retryCnt);
				status =  resendRCSChatAttach(unSentMessageInfo.number, unSentMessageInfo.chatText, unSentMessageInfo.messageId,
						unSentMessageInfo.contentType, unSentMessageInfo.filePath, unSentMessageInfo.retryCnt);
					break;

			case 4: // group long chat
				KinLog.d(TAG, "unSentMessageInfo.chatText : "+unSentMessageInfo.chatText+
						" unSentMessageInfo.messageId : "+unSentMessageInfo.messageId+
						" unSentMessageInfo.groupId : "+unSentMessageInfo.groupId+
						" unSentMessageInfo.contentType : "+unSentMessageInfo.contentType+
						" unSentMessageInfo.filePath : "+unSentMessageInfo.filePath+
						" unSentMessageInfo.retryCnt : "+unSentMessageInfo.retryCnt);
				// A null member list makes resendGroupRCSChatAttach return -1.
				groupMembersList = cacheService.getGroupMemberListById(unSentMessageInfo.groupId);
				status = resendGroupRCSChatAttach(groupMembersList, unSentMessageInfo.chatText, unSentMessageInfo.messageId,
						unSentMessageInfo.groupId, unSentMessageInfo.contentType, unSentMessageInfo.filePath, unSentMessageInfo.retryCnt);
					break;

			default:
				break;
			}
    		KinLog.d(TAG, "resendStatus : "+status);
    		
    	}
        
	}
    
    
    /**
     * Resends one text chat. It returns -1 for a null number, a stack that is not STARTED, or a
     * number that yields no valid URI. In every other case it returns 0, even when no session was
     * available or the send failed, because the status update below runs regardless.
     */
    private Integer  resendRCSChat(String Inputnumber, String message, final String messageId, final Integer retrycnt) {
    	
    	KinLog.i(TAG,"Enter resendRCSChat for Inputnumber before conversion: "+Inputnumber);
		
		if(Inputnumber == null){
			KinLog.i(TAG,"Enter resendRCSChat Inputnumber is NULL, so returning ");
			return -1;
		}
		// Requires the stack to be fully STARTED, which is stricter than the STOPPING check used
		// by the group paths.
		if(NgnEngine.getInstance().getSipService().getSipStack().getState() != STACK_STATE.STARTED){
			KinLog.i(TAG,"Enter resendRCSChat SIP Stack not Started, so returning ");
			return -1;
		}
		
		NgnEngine.getInstance().getConfigurationService();
		// The stored number is converted to E.164 before the URI is built, unlike sendRCSChat.
		final String number  = DtoUtils.ConvertNumberToE164(Inputnumber);
		KinLog.i(TAG," resendRCSChat for number : "+number);
		final String validUri = NgnMsrpUtil.getValidSipUri(number);
		KinLog.d(TAG,"validUri in resendRCSChat  "+validUri);
		
		if(!NgnStringUtils.isNullOrEmpty(validUri))
		{
			INgnDatabaseService mDBService;
			// A local variable; the outer mMsrpSession field is not changed by the resend path.
			NgnMsrpSession mMsrpSession = NgnMsrpSession.hasSendRecvSession(validUri);
			if(mMsrpSession != null && (mMsrpSession.getState() == InviteState.INPROGRESS || mMsrpSession.msrpState == MSRPConnectionState.CONNECTING)){
				KinLog.i(TAG,"MSRP Session is Setting Up");
			}else if(mMsrpSession != null && (!mMsrpSession.isActive() || !mMsrpSession.isConnected() || (mMsrpSession.msrpState != MSRPConnectionState.CONNECTED))){
				KinLog.i(TAG,"Releasing the existing Session");
				NgnMsrpSession.releaseSession(mMsrpSession);
				mMsrpSession = null;
			}
			if(mMsrpSession == null){
				KinLog.i(TAG,"Creating Outgoing Session");
				// Repeats the stack test with a null check, because creation needs a STARTED
				// stack.
				if(NgnEngine.getInstance().getSipService().getSipStack() != null &&
						NgnEngine.getInstance().getSipService().getSipStack().getState() == STACK_STATE.STARTED){
					mMsrpSession = NgnMsrpSession.createOutgoingSession(NgnSipService.mSipStack, NgnMediaType.Chat, validUri, false);
					
					if(mMsrpSession == null)
					{
						KinLog.w(TAG,"Failed to create MSRP session");
					}
				}
			}else{
				KinLog.i(TAG,"Outgoing Session already exists");
			}
			// A fresh current time is used, so the resent payload and the sending-map entry carry
			// the resend time, not the original message time.
			final long timeStamp = NgnMsrpUtil.getCurrentTimeMillis();
			
			if(mMsrpSession != null){
				
    			    synchronized (mMsrpSession) {

                        mMsrpSession.setContext(NgnApplication.getContext());
                        final String data = NgnMsrpUtil.getDataMessage(messageId, message, timeStamp);
                        	
                        if (mMsrpSession.sendingMessagesList == null) {
                        	mMsrpSession.sendingMessagesList = new HashMap<>();
                        }

                        synchronized (mMsrpSession.sendingMessagesList) {
                        	mMsrpSession.sendingMessagesList.put(messageId, timeStamp);
                        }
                        
                        final boolean result = mMsrpSession.sendMessage(data, messageId, timeStamp);
                        KinLog.d(TAG,"result: "+result);
                        // The destination is set after the send, using the E.164 number.
                        mMsrpSession.setToNumber(number);
                    }
   							
			}
			
			mDBService = NgnEngine.getInstance().getDatabaseService();
			// Runs whether or not a session existed or the send succeeded, passing on the retry
			// count it was given.
			mDBService.updateChatMessageStatus(messageId, 2, retrycnt);
			
			KinLog.i(TAG,"Exit ResendRCSChat");
			return 0;
		}else{
			KinLog.i(TAG,"makeValidSipUri("+validUri+") has failed");
			return -1;
		}
	}
	
	/**
	 * Resends one attachment. It returns -1 for a null number or when the file path or content
	 * type is null. In every other case it updates the long-chat status and returns 0, even when
	 * the URI is invalid or no session could be created.
	 */
	private int resendRCSChatAttach(String Innumber, final String message, final String messageId, final String contentType, String absolutePath, final int retrycnt) {
    	
		KinLog.i(TAG,"Enter resendRCSChatAttach for number before conversion: "+Innumber);
		NgnMsrpSession mMsrpSession = null;
		
		if(Innumber == null){
			KinLog.i(TAG,"Enter resendRCSChatAttach Inputnumber is NULL, so returning ");
			return -1;
		}
		// Converted to E.164 before the URI is built, as in resendRCSChat.
		final String number = DtoUtils.ConvertNumberToE164(Innumber);
		
		KinLog.i(TAG,"Enter resendRCSChatAttach for number : "+number);
		
		final String validUri = NgnMsrpUtil.getValidSipUri(number);
		
		// The timestamp is taken now, so the resent attachment carries the resend time.
		final long timestamp = NgnMsrpUtil.getCurrentTimeMillis();
			
		// Both the path and the content type are needed, to read the file and to label the
		// payload.
		if((absolutePath != null) && (contentType != null)){
			INgnDatabaseService mDBService;
			KinLog.d(TAG,"validUri in resendRCSChatAttach  "+validUri);
				
			if(!NgnStringUtils.isNullOrEmpty(validUri))
			{
				mMsrpSession = NgnMsrpSession.hasSendRecvSession(validUri);
				if(mMsrpSession != null && (mMsrpSession.getState() == InviteState.INPROGRESS || mMsrpSession.msrpState == MSRPConnectionState.CONNECTING)){
					KinLog.i(TAG,"MSRP Session is Setting Up");
				}else if(mMsrpSession != null && (!mMsrpSession.isActive() || !mMsrpSession.isConnected() || (mMsrpSession.msrpState != MSRPConnectionState.CONNECTED))){
					KinLog.i(TAG,"Releasing Existing Session");
					synchronized(mMsrpSession)
					{
						NgnMsrpSession.releaseSession(mMsrpSession);
						mMsrpSession = null;
					}
				}
				if(mMsrpSession == null){
					KinLog.i(TAG,"Creating Outgoing Session");
					// No stack-state check is made before this creation call, unlike
					// resendRCSChat.
					mMsrpSession = NgnMsrpSession.createOutgoingSession(NgnSipService.mSipStack, NgnMediaType.Chat, validUri, false);
					if(mMsrpSession == null)
					{
						KinLog.w(TAG,"Failed to create MSRP session");
					}
				}else{
					KinLog.i(TAG,"Outgoing Session already exists");
				}
			}else{
				KinLog.i(TAG,"makeValidSipUri("+validUri+") has failed");
			}
			
			if(mMsrpSession != null){
				synchronized (mMsrpSession) {
	                mMsrpSession.setContext(NgnApplication.getContext());
	                // Reads the attachment again from the stored path, fully into memory.
	                File file = new File(absolutePath);
	                byte[] myBytes = UIUtils.read(file);    
	                
	                final byte[] dataMessageContent = NgnMsrpUtil.getDataMessage(messageId, timestamp, myBytes, contentType);
	    
	                if (mMsrpSession.sendingLongMessagesList == null) {
	                	mMsrpSession.sendingLongMessagesList = new HashMap<>();
	                }
	    
	                synchronized (mMsrpSession.sendingLongMessagesList) {
	                	
	                	mMsrpSession.sendingLongMessagesList.put(messageId, timestamp);
	                
	                }
	    
	                boolean result = mMsrpSession.sendLongMessage(dataMessageContent, "message/cpim", null, messageId, timestamp);

				    KinLog.d(TAG,"result: "+result);
                }
			}
			mDBService = NgnEngine.getInstance().getDatabaseService();
			// Runs whether or not a session existed, as in resendRCSChat.
			mDBService.updateLongChatMessageStatus(messageId, 2, retrycnt);
			return 0;
		}else{
			KinLog.e(TAG,"Enter resendRCSChatAttach absolutePath == null or contentType == null , so returning ");
			return -1;
		}
	}
    
    /**
     * Resends a group text chat to the given member list. It returns -1 for a null list or an
     * empty message. Otherwise it returns 0 after updating the status, whether or not a session
     * was available and whatever the send returned.
     */
    private int resendGroupRCSChat(LinkedHashSet<NgnPhoneNumber> memList, String message, final String messageId, final int groupId, final int retryCount) {
    	
		KinLog.i(TAG,"Enter resendGroupRCSChat for memList before conversion: "+memList);
		
		String privateId;
		String e4FormatNum;
		String validUri;
		
		if(memList == null){
			KinLog.i(TAG,"Enter resendGroupRCSChat memList is NULL, so returning ");
			return -1;
		}
		if(message.length() > 0){
			
			// Member numbers are turned into E.164 SIP URIs; invalid ones are skipped and
			// duplicates collapse.
			HashSet<String> memListSipUri = new HashSet<String>();
			Iterator<NgnPhoneNumber> ite = memList.iterator();
			while(ite.hasNext()){
				privateId = ite.next().getNumber();
	    	    e4FormatNum = DtoUtils.ConvertNumberToE164(privateId);
				validUri = NgnMsrpUtil.getValidSipUri(e4FormatNum);
				if(!NgnStringUtils.isNullOrEmpty(validUri))
				{
					KinLog.d(TAG,"validUri in sendRCSChat  "+validUri);
					memListSipUri.add(validUri);
				}
			}
	    	NgnMsrpSession mMsrpSession = NgnMsrpSession.getLastGroupSession(groupId);
			// Only a "sendrecv" session is reused, as on the first-send path.
			if(mMsrpSession != null && !mMsrpSession.mAttribute.equals("sendrecv")){mMsrpSession = null;}
			if(mMsrpSession != null && (mMsrpSession.getState() == InviteState.INPROGRESS || mMsrpSession.msrpState == MSRPConnectionState.CONNECTING)){
				KinLog.i(TAG,"MSRP Session is Setting Up");
			}else if(mMsrpSession != null && (!mMsrpSession.isActive() || !mMsrpSession.isConnected() || (mMsrpSession.msrpState != MSRPConnectionState.CONNECTED))){
				KinLog.i(TAG,"Releasing the existing Session");
				NgnMsrpSession.releaseSession(mMsrpSession);
				mMsrpSession = null;
			}
			if(mMsrpSession == null){
				KinLog.i(TAG,"Creating Group Outgoing Session");
				// Only a STOPPING stack blocks creation here, not every non-STARTED state as in
				// resendRCSChat.
				if(NgnEngine.getInstance().getSipService().getSipStack() != null && NgnEngine.getInstance().getSipService().getSipStack().getState() != STACK_STATE.STOPPING){
					mMsrpSession = NgnMsrpSession.createOutgoingGroupSession(NgnSipService.mSipStack, NgnMediaType.Chat, groupId, memList);
					if(mMsrpSession == null)
					{
						KinLog.w(TAG,"Failed to create MSRP session");
					}
				}
			}else{
				KinLog.i(TAG,"Outgoing Session already exists");
			}
			
			// A fresh timestamp, so the resent payload carries the resend time.
			final long timeStamp = NgnMsrpUtil.getCurrentTimeMillis();
			if(mMsrpSession != null){
	                synchronized (mMsrpSession) {

                    mMsrpSession.setContext(NgnApplication.getContext());

                    // The sender URI is read from configuration; if the key is absent, an empty
                    // string is used.
                    String fromUri = Engine.getInstance().getConfigurationService().getString("IDENTITY_IMPU.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", "");

                    final String data = NgnMsrpUtil.formGroupDataMessage(messageId, message, timeStamp, fromUri);
        
                    if (mMsrpSession.sendingMessagesList == null) {
                    	mMsrpSession.sendingMessagesList = new HashMap<>();
                    }
    
                    synchronized (mMsrpSession.sendingMessagesList) {
                    	
                        mMsrpSession.sendingMessagesList.put(messageId, timeStamp);
                    
                    }
                    boolean result = mMsrpSession.sendGroupMessage(data, messageId, memListSipUri, timeStamp);
                    KinLog.d(TAG,"result : "+result);
                } 
			}
			
			INgnDatabaseService mDBService = NgnEngine.getInstance().getDatabaseService();
			// Runs whether or not a session existed or the send succeeded.
			mDBService.updateChatMessageStatus(messageId, 2, retryCount);
			
			KinLog.i(TAG,"Exit resendGroupRCSChat");
			return 0;
		}else{
			KinLog.i(TAG,"Enter resendGroupRCSChat message length is zero, so returning ");
			return -1;
		}
    }
    
    /**
     * Resends a group attachment to the given members. It returns -1 only for a null list and
     * otherwise always returns 0, with no checks on the message, the path or the content type.
     */
    private int resendGroupRCSChatAttach(LinkedHashSet<NgnPhoneNumber> memList, String message, final String messageId ,final int groupId, final String contentType, String absolutePath ,final int retrycnt) {
        	
		KinLog.i(TAG,"Enter resendGroupRCSChatAttach for groupId before conversion: "+groupId);
		
		String privateId;
    	String e4FormatNum;
    	String validUri;
		if(memList == null){
			KinLog.i(TAG,"Enter resendGroupRCSChatAttach memList is NULL, so returning ");
			return -1;
		}

    		HashSet<String> memListSipUri = new HashSet<String>();
			Iterator<NgnPhoneNumber> ite = memList.iterator();
			while(ite.hasNext()){
				privateId = ite.next().getNumber();
	    	    e4FormatNum = DtoUtils.ConvertNumberToE164(privateId);
				validUri = NgnMsrpUtil.getValidSipUri(e4FormatNum);
				if(!NgnStringUtils.isNullOrEmpty(validUri))
				{
					KinLog.d(TAG,"validUri in sendRCSChat  "+validUri);
					memListSipUri.add(validUri);
				}
			}
    		// A local variable that shadows the outer field; the same "sendrecv" and state rules
    		// as the other group paths apply.
    		NgnMsrpSession mMsrpSession = NgnMsrpSession.getLastGroupSession(groupId);
    		if(mMsrpSession != null && !mMsrpSession.mAttribute.equals("sendrecv")){mMsrpSession = null;}
    		if(mMsrpSession != null && (mMsrpSession.getState() == InviteState.INPROGRESS || mMsrpSession.msrpState == MSRPConnectionState.CONNECTING)){
				KinLog.i(TAG,"MSRP Session is Setting Up");
			}else if(mMsrpSession != null && (!mMsrpSession.isActive() || !mMsrpSession.isConnected() || (mMsrpSession.msrpState != MSRPConnectionState.CONNECTED))){
				KinLog.i(TAG,"Releasing the existing Session");
				NgnMsrpSession.releaseSession(mMsrpSession);
				mMsrpSession = null;
			}
			if(mMsrpSession == null){
				KinLog.i(TAG,"Creating Group Outgoing Session");
				// The stack is checked through Engine.getInstance() rather than NgnEngine, as the
				// other paths do; only a STOPPING state blocks creation.
				if(Engine.getInstance().getSipService().getSipStack() != null && Engine.getInstance().getSipService().getSipStack().getState() != STACK_STATE.STOPPING){
					mMsrpSession = NgnMsrpSession.createOutgoingGroupSession(NgnSipService.mSipStack, NgnMediaType.Chat, groupId, memList);
					
					if(mMsrpSession == null)
					{
						KinLog.w(TAG,"Failed to create MSRP session");
					}
				}
			}else{
				KinLog.i(TAG,"Outgoing Session already exists");
			}
			
			// A fresh timestamp, so the resent attachment carries the resend time.
			final long timeStamp = NgnMsrpUtil.getCurrentTimeMillis();
			
			if(mMsrpSession != null){
                synchronized (mMsrpSession) {
                    mMsrpSession.setContext(NgnApplication.getContext());
                    // The stored absolute path is read fully into memory.
                    File file = new File(absolutePath);
                    byte[] myBytes = UIUtils.read(file);    
                	
                    String contntType = contentType;
                    String fromUri = Engine.getInstance().getConfigurationService().getString("IDENTITY_IMPU.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", "");

                    // The group attachment payload also carries the sender URI taken from
                    // configuration.
                    final byte[] dataMessageContent = NgnMsrpUtil.formDataMessageForGroupAttachment(messageId, timeStamp, myBytes, contntType, fromUri);

                    if (mMsrpSession.sendingLongMessagesList == null) {
                    	mMsrpSession.sendingLongMessagesList = new HashMap<>();
                    }
        
                    synchronized (mMsrpSession.sendingLongMessagesList) {
                    	
                    	mMsrpSession.sendingLongMessagesList.put(messageId, timeStamp);
                    
                    }
        
                    boolean result = mMsrpSession.sendLongGroupMessage(dataMessageContent, "message/cpim", null, messageId, memListSipUri, timeStamp);
                     
				    KinLog.d(TAG,"result: "+result);
                }
			}
			
			INgnDatabaseService mDBService = NgnEngine.getInstance().getDatabaseService();
			// Runs whether or not a session existed, passing on the retry count it was given.
			mDBService.updateLongChatMessageStatus(messageId, 2, retrycnt);
		return 0;
    }
	 
}

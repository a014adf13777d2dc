/*
 * Tracks outgoing SIP delivered and displayed notifications in the shared
 * NgnMsrpSession.pendingSipMessages map, which maps a state record to a destination number, and
 * sends them one at a time. sendSipMessage builds and sends a notification, then marks its record
 * as sent (sendingState 1). handle200Ok later removes or advances that record, updates the
 * database through updateOtherCacheAndDB, and sends the next waiting delivered notification, or
 * failing that the next displayed one. checkForPendingMessages keeps a number from getting a new
 * notification while an earlier one still awaits its 200 OK. State values are 0 for to be sent, 1
 * for sent and -1 for displayed not needed.
 */
package com.selnevan.ello.ngn.utils;

import com.selnevan.ello.activation.dto.KinLog;
import com.selnevan.ello.ngn.NgnEngine;
import com.selnevan.ello.ngn.model.NgnPendingSipMessages;
import com.selnevan.ello.ngn.services.INgnDatabaseService;
import com.selnevan.ello.ngn.sip.NgnMessagingSession;
import com.selnevan.ello.ngn.sip.NgnMsrpSession;

import java.util.Iterator;
import java.util.Map.Entry;

public class NgnPendingSipUtils {
	
	private static final String TAG = "SmartChat :NgnPendingSipUtils"; 
	
	//Global variables for Send, Delivered and Displayed messages
	public static int SIP_MSG_SENT = 1;
	public static int SIP_MSG_TOBE_SENT = 0;
	public static int DELIVERED_MESSAGE_SENT = 1;
	public static int DELIVERED_MESSAGE_TOBE_SENT = 0;
	public static int DISPLAYED_MESSAGE_SENT = 1;
	public static int DISPLAYED_MESSAGE_TOBE_SENT = 0;
	/**
	 * Marks a record that only needs a delivered notification; handle200Ok drops such a record
	 * when its 200 OK arrives, whatever its delivered value.
	 */
	public static int DISPLAYED_NEED_NOT_SEND = -1;
	
	/**
	 * This Method checks whether any sent messages to the given number
	 * are still waiting for their 200 Ok
	 * @param number
	 * @return true if any pending state of either deliver/display  
	 * false if no messages pending
	 */
	public static boolean checkForPendingMessages(String number) {
		//Check in NgnMsrpSession class whether any messages pending
		//for the number
		KinLog.d(TAG, "Enter checkForPendingMessages : "+ number);
		// Locks the shared map as the other methods do; because Java monitors are reentrant,
		// handle200Ok can call this while it already holds the lock.
		synchronized(NgnMsrpSession.pendingSipMessages){
			Iterator<Entry<NgnPendingSipMessages, String>> iter = NgnMsrpSession.pendingSipMessages.entrySet().iterator();
			while (iter.hasNext()) {
				Entry<NgnPendingSipMessages, String> e = iter.next();
				final NgnPendingSipMessages key = e.getKey();
				String num = e.getValue();
				// A record counts as pending only once sent (sendingState 1) with delivered or
				// displayed still 0. For example delivered 1, displayed 0, sendingState 1 returns
				// true, while delivered 1, displayed -1 returns false. The number must match
				// exactly, case included.
				if (key.delivered == DELIVERED_MESSAGE_TOBE_SENT 
						&& key.sendingState == SIP_MSG_SENT && num.equals(number)) {
					KinLog.d(TAG, " Exit checkForPendingMessages for delivered state true");
					return true;
				} else if (key.displayed == DISPLAYED_MESSAGE_TOBE_SENT 
						&& key.sendingState == SIP_MSG_SENT && num.equals(number)) {
					KinLog.d(TAG, " Exit checkForPendingMessages for displayed state true");
					return true;
				}
			}	
		}
		KinLog.d(TAG, "Exit checkForPendingMessages state false");
		return false;
	}
	
	/**
	 * Upon receiving message Listeners need to populate the cache with 
	 * NgnPendingSipMessages and the destination number.
	 * @param messageId
	 * @param destinationNumber
	 * @param delivered
	 * @param displayed
	 * @param sendingState
	 * @param groupId
	 */
	public static void addEntryToCache (String messageId, String destinationNumber, int delivered, 
			int displayed, int sendingState, int groupId, boolean chatDelivery, 
			boolean longChatDelivery, boolean chatDisplay, boolean longChatDisplay) { 
		KinLog.d(TAG, "Enter addEntryToCache : messageId :"+messageId 
				+" destinationNumber :" +destinationNumber+" delivered :"+delivered
				+ " displayed :" + displayed + " sendingState :" + sendingState + " groupId :"+ groupId);
		// Without a number nothing is stored, so no notification for that message is tracked.
		if (destinationNumber == null) {
			KinLog.d(TAG, "destinationNumber : "+ destinationNumber);
			return;
		}
		if (NgnMsrpSession.pendingSipMessages != null) {
			synchronized(NgnMsrpSession.pendingSipMessages){
				Iterator<Entry<NgnPendingSipMessages, String>> iter = NgnMsrpSession.pendingSipMessages.entrySet().iterator();
				while (iter.hasNext()) {
					Entry<NgnPendingSipMessages, String> e = iter.next();
					final NgnPendingSipMessages key = e.getKey();
					final String msgId = key.messageId;
					// Id and number are matched ignoring case, unlike checkForPendingMessages and
					// handle200Ok, which compare exactly; the old record is dropped so the new one
					// replaces it rather than sitting beside it.
					if (msgId.equalsIgnoreCase(messageId) 
							&& e.getValue().equalsIgnoreCase(destinationNumber)) {
						KinLog.d(TAG, "Entry already exists for the message ID : "+msgId);
						iter.remove();
						break;
					} else if (key.groupId > 0 && key.displayed == 0) {
						//For GroupMessages we didn't need to check for displayed state
						KinLog.d(TAG, "Don't make an entry for displayed as it is a Group ");
						iter.remove();
						break;
					}
				}
				NgnPendingSipMessages penSipMessages = new NgnPendingSipMessages();
				penSipMessages.messageId = messageId;
				penSipMessages.delivered = delivered; 
				penSipMessages.displayed = displayed; 
				penSipMessages.sendingState = sendingState; 
				penSipMessages.groupId = groupId;
				penSipMessages.chatDelivery = chatDelivery; 
				penSipMessages.chatDisplay = chatDisplay;
				penSipMessages.longChatDelivery = longChatDelivery;
				penSipMessages.longChatDisplay = longChatDisplay;
				
				// The new record is stored under the destination number whether or not an old one
				// was removed.
				NgnMsrpSession.pendingSipMessages.put(penSipMessages, destinationNumber);
				KinLog.d(TAG, "Size :"+NgnMsrpSession.pendingSipMessages.size());
			}
		}
		KinLog.d(TAG, "Exit addEntryToCache");
	}  
	
	/**
	 * This Method Handling 200 OK for any pending state messages,
	 * updates the caches and sends the next pending delivered or
	 * displayed message, if any
	 *
	 */
	public static void handle200Ok(String messageId, String destNumber) {
		KinLog.d(TAG, "Enter handle200Ok destNumber : " +destNumber + " messageId: "+ messageId);
		
		if (NgnMsrpSession.pendingSipMessages != null)	{
			synchronized(NgnMsrpSession.pendingSipMessages){ 
				KinLog.d(TAG, "NgnMsrpSession.pendingSipMessages");
				Iterator<Entry<NgnPendingSipMessages, String>> iter = NgnMsrpSession.pendingSipMessages.entrySet().iterator();
				while (iter.hasNext()){
					//Find the entry acknowledged by this 200 OK
					Entry<NgnPendingSipMessages, String> e = iter.next();
					final NgnPendingSipMessages key = e.getKey();
					final String num = e.getValue();
					
					// Only a record already sent is acknowledged; one still waiting (sendingState
					// 0) with the same id is left for a later send.
					if (num.equals(destNumber) && key.messageId.equals(messageId) 
							&& key.sendingState == SIP_MSG_SENT) { // If this time message has been sent
						KinLog.d(TAG, "Enter key.sendingState");
						//Scenario 1: Delivered Message has been sent and no Displayed is needed, remove the entry
						if (key.delivered == DELIVERED_MESSAGE_SENT 
								&& key.displayed == DISPLAYED_NEED_NOT_SEND) {
							//Remove the Key value pair
							KinLog.d(TAG, "Enter key.delivered == DELIVERED_MESSAGE_SENT");
							iter.remove();
						} 
						//Scenario 2: Delivered Message to be sent and no Displayed is needed, remove the entry
						else if ((key.delivered == DELIVERED_MESSAGE_TOBE_SENT 
								&& key.displayed == DISPLAYED_NEED_NOT_SEND)) {
							//Remove the Key value pair
							KinLog.d(TAG, "Enter key.delivered == DELIVERED_MESSAGE_TOBE_SENT");
							iter.remove();
						} 
						//Scenario 3: Delivered Message sent and Displayed Message to be sent, remove the entry
						else if (key.delivered == DELIVERED_MESSAGE_SENT 
								&& key.displayed == DISPLAYED_MESSAGE_TOBE_SENT){
							KinLog.d(TAG, "Enter key.delivered == DELIVERED_MESSAGE_SENT " +
									"key.displayed == DISPLAYED_MESSAGE_TOBE_SENT");	
							KinLog.d(TAG, " NgnMsrpSession.pendingSipMessages.size() + "+ NgnMsrpSession.pendingSipMessages.size());
							iter.remove();
							KinLog.d(TAG, " NgnMsrpSession.pendingSipMessages.size()1 + "+ NgnMsrpSession.pendingSipMessages.size());
						}
						//Scenario 4: Remove the entry and add it again with delivered as sent and
						//the Displayed Message still to be sent
						else if (key.delivered == DELIVERED_MESSAGE_TOBE_SENT
								&& key.displayed == DISPLAYED_MESSAGE_TOBE_SENT){
							KinLog.d(TAG, "Enter key.delivered == DELIVERED_MESSAGE_TOBE_SENT)" +
									" && (key.displayed == DISPLAYED_MESSAGE_TOBE_SENT");	
							// The record is taken out before its fields change and then put back,
							// so the map holds it again with delivered 1 and sendingState 0,
							// making it the displayed notification to send next; the loop stops at
							// once because the map was changed outside the iterator.
							NgnPendingSipMessages tempKey = key;
							iter.remove();
							tempKey.delivered = DELIVERED_MESSAGE_SENT;	
							tempKey.sendingState = SIP_MSG_TOBE_SENT; 	
							NgnMsrpSession.pendingSipMessages.put(tempKey, destNumber);
							break;
						}
					}
				}
				KinLog.d(TAG, " NgnMsrpSession.pendingSipMessages.size() + "+ NgnMsrpSession.pendingSipMessages.size());
			}
		}
		// Runs even when no record matched, so a 200 OK still updates the database through the
		// notification caches.
		updateOtherCacheAndDB(messageId);
		if (NgnMsrpSession.pendingSipMessages != null)	{
			synchronized(NgnMsrpSession.pendingSipMessages){
				Iterator<Entry<NgnPendingSipMessages, String>> nextIterator = NgnMsrpSession.pendingSipMessages.entrySet().iterator();
				while(nextIterator.hasNext()){
					Entry<NgnPendingSipMessages, String> nextDel = nextIterator.next();
					final NgnPendingSipMessages nextSipKey = nextDel.getKey();
					final String nextNum = nextDel.getValue();
					KinLog.d(TAG, "nextNum : "+ nextNum);
					// The first delivered-to-be-sent record in the map's iteration order ends the
					// method whether or not it is sent, so displayed notifications wait while any
					// delivered one is queued. For example, if that record's number still has a
					// sent record awaiting its 200 OK, checkForPendingMessages returns true and
					// nothing goes out now.
					if (nextSipKey.delivered == DELIVERED_MESSAGE_TOBE_SENT){
						KinLog.d(TAG, "nextKey.delivered == DELIVERED_MESSAGE_TOBE_SENT "+ nextSipKey.messageId+ nextSipKey.displayed + nextSipKey.delivered + nextSipKey.groupId);
						if (!checkForPendingMessages(nextNum)){
							sendSipMessage(NgnMsrpUtil.getValidSipUri(nextNum), nextSipKey.groupId, nextSipKey.delivered, 
									nextSipKey.displayed, nextSipKey.messageId, nextSipKey.chatDelivery, nextSipKey.longChatDelivery, 
									nextSipKey.chatDisplay, nextSipKey.longChatDisplay);
						}
						// Returning straight after sendSipMessage also keeps this iterator from
						// being used once that call has changed the map.
						return;
					}
				}
			}
		}
		
		//put condition if there are only displayed message pending in queue
		if (NgnMsrpSession.pendingSipMessages != null)	{
			synchronized(NgnMsrpSession.pendingSipMessages){
				KinLog.d(TAG, "for next display NgnMsrpSession.pendingSipMessages");
				Iterator<Entry<NgnPendingSipMessages, String>> nextIter = NgnMsrpSession.pendingSipMessages.entrySet().iterator();
				while(nextIter.hasNext()){
					Entry<NgnPendingSipMessages, String> nextDis = nextIter.next();
					final NgnPendingSipMessages nextKey = nextDis.getKey();
					final String nextPhNum = nextDis.getValue();
					KinLog.d(TAG, "nextPhNum : " + nextPhNum);
					// Only reached when no record has delivered 0; picks a record such as the one
					// scenario 4 put back, with delivered 1 and displayed 0.
					if (nextKey.delivered == DELIVERED_MESSAGE_SENT && nextKey.displayed == DISPLAYED_MESSAGE_TOBE_SENT){
						KinLog.d(TAG, "nextKey.displayed == DISPLAYED_MESSAGE_TOBE_SENT");
						if (!checkForPendingMessages(nextPhNum)){
							sendSipMessage(NgnMsrpUtil.getValidSipUri(nextPhNum), nextKey.groupId,
									nextKey.delivered, nextKey.displayed, nextKey.messageId, nextKey.chatDelivery, 
									nextKey.longChatDelivery, nextKey.chatDisplay, nextKey.longChatDisplay);
						}
						return;
					}
				}
			}
		}
		KinLog.d(TAG, "Exit handle200Ok");
	}
	/**
	 * This Method creates Delivered or Displayed Message to be sent based on input 
	 * and sends the Sip message to the destinationUri in parameter
	 * @param destinationUri Uri for the destination party
	 * @param groupInfo Integer for groupChat ID
	 * @param delivered State of the delivered message
	 * @param displayed State of the displayed message
	 */
	public static void sendSipMessage(String destinationUri, int groupInfo, 
			int delivered, int displayed, String messageId, boolean chatDelivery, 
			boolean longChatDelivery, boolean chatDisplay, boolean longChatDisplay){
		KinLog.d(TAG, "Enter sendSipMessage  destinationUri :"+ destinationUri);
		
		long timestamp = NgnMsrpUtil.getCurrentTimeMillis();
		String deliveredMessage = null;
		String dnMessageId;
		String timeStampStr = NgnMsrpUtil.getDateTimeForMSRPMessage(timestamp);
		
		// The four branches choose the notification type and whether it is for a group: delivered
		// 0 passes true, delivered 1 passes false, and the last argument is groupInfo > 0. When
		// displayed is 1, or delivered is neither 0 nor 1, no message is built and nothing below
		// is sent or cached.
		if (delivered == DELIVERED_MESSAGE_TOBE_SENT && displayed != DISPLAYED_MESSAGE_SENT && groupInfo > 0){
			deliveredMessage = NgnMsrpUtil.getNotificationMessage(messageId, true, timeStampStr, destinationUri, true);
		} else if (delivered == DELIVERED_MESSAGE_TOBE_SENT && displayed != DISPLAYED_MESSAGE_SENT && groupInfo <= 0){
			deliveredMessage = NgnMsrpUtil.getNotificationMessage(messageId, true, timeStampStr, destinationUri, false);
		} else if (delivered == DELIVERED_MESSAGE_SENT && displayed != DISPLAYED_MESSAGE_SENT && groupInfo > 0){
			deliveredMessage = NgnMsrpUtil.getNotificationMessage(messageId, false, timeStampStr, destinationUri, true);
		} else if (delivered == DELIVERED_MESSAGE_SENT && displayed != DISPLAYED_MESSAGE_SENT && groupInfo <= 0){
			deliveredMessage = NgnMsrpUtil.getNotificationMessage(messageId, false, timeStampStr, destinationUri, false);
		} 
		
		dnMessageId = NgnMsrpUtil.getIMDNmessageid(deliveredMessage);
		//Create an Outgoing Message Session and Send the Message
		NgnMessagingSession imSession = NgnMessagingSession.createOutgoingSession(NgnEngine.getInstance().getSipService().getSipStack(), destinationUri);
		
		// Sending, session release and cache updates happen only when both the notification text
		// and the session exist.
		if (deliveredMessage != null && imSession != null)
		{
			KinLog.d(TAG, "Send SIP Message");
			imSession.sendTextMessage(deliveredMessage, "message/cpim");
			NgnMessagingSession.releaseSession(imSession);
			// Records the IMDN id under the original message id so updateOtherCacheAndDB can
			// update the database when this send is acknowledged.
			putValuesToCaches(chatDelivery, longChatDelivery, chatDisplay, longChatDisplay, dnMessageId, messageId);
			
			// Delivered branch: after sending, the record for this id and number is marked sent
			// (sendingState 1) so handle200Ok can acknowledge it.
			if (delivered == DELIVERED_MESSAGE_TOBE_SENT && displayed != DISPLAYED_MESSAGE_SENT){
				Iterator<Entry<NgnPendingSipMessages, String>> iter = NgnMsrpSession.pendingSipMessages.entrySet().iterator();
				NgnPendingSipMessages tempKey = new NgnPendingSipMessages();
				boolean found = false;
				
				KinLog.d(TAG, "details "+delivered+ " " + displayed +" "+groupInfo+ " "+messageId );
				
				// Runs at most once because of the break, and only when the map had no entries as
				// the iterator was created; it then stores a fresh sent record for this message.
				while (!iter.hasNext()){
					KinLog.d(TAG, "delivered while");
					tempKey.sendingState = SIP_MSG_SENT;
					tempKey.messageId = messageId;
					tempKey.delivered = delivered;
					tempKey.displayed = displayed;
					tempKey.groupId = groupInfo;
					tempKey.chatDelivery = chatDelivery; 
					tempKey.chatDisplay = chatDisplay;
					tempKey.longChatDelivery = longChatDelivery;
					tempKey.longChatDisplay = longChatDisplay;
					synchronized(NgnMsrpSession.pendingSipMessages){
					NgnMsrpSession.pendingSipMessages.put(tempKey,  NgnMsrpUtil.getNumberFromUri(destinationUri));
					}
					break;
				}
				KinLog.d(TAG, "crossed while loop");
				
				// Looks for the waiting record (sendingState 0) for this id and number and puts it
				// back as sent; the loop breaks right after the put so the iterator is not
				// advanced over a changed map.
				while (iter.hasNext()){
					KinLog.d(TAG, "delivered hasnext while");
					
					Entry<NgnPendingSipMessages, String> e = iter.next();
					final NgnPendingSipMessages key = e.getKey();
					final String num = e.getValue();
					
					KinLog.d(TAG," "+key.messageId +" "+ messageId + " " + num +" "+ NgnMsrpUtil.getNumberFromUri(destinationUri) +" "+ key.sendingState +" "+ SIP_MSG_TOBE_SENT );
					
					if (key.messageId.equalsIgnoreCase(messageId) && num.equalsIgnoreCase(NgnMsrpUtil.getNumberFromUri(destinationUri)) 
							&& key.sendingState == SIP_MSG_TOBE_SENT){
						KinLog.d(TAG, "size of cache before removing : "+NgnMsrpSession.pendingSipMessages.size());
						tempKey = key;
						iter.remove();
						if (tempKey != null){
							tempKey.sendingState = SIP_MSG_SENT;
							synchronized(NgnMsrpSession.pendingSipMessages){
							NgnMsrpSession.pendingSipMessages.put(tempKey, NgnMsrpUtil.getNumberFromUri(destinationUri));
							}	
							found = true;
							break;
						}
					}
				}
				// With no waiting record, addEntryToCache stores one with displayed -1 and
				// sendingState 1. For example, a delivered notification for message m1 with no
				// queued record leaves delivered 0, displayed -1, which scenario 2 in handle200Ok
				// then removes.
				if (!found)
					addEntryToCache(messageId, NgnMsrpUtil.getNumberFromUri(destinationUri), DELIVERED_MESSAGE_TOBE_SENT, 
							DISPLAYED_NEED_NOT_SEND, SIP_MSG_SENT, groupInfo, chatDelivery, longChatDelivery, chatDisplay, 
							longChatDisplay);
				
				KinLog.d(TAG, "size of cache after removing : "+NgnMsrpSession.pendingSipMessages.size());
			}
			else if (delivered == DELIVERED_MESSAGE_SENT && displayed == DISPLAYED_MESSAGE_TOBE_SENT){
				Iterator<Entry<NgnPendingSipMessages, String>> iter = NgnMsrpSession.pendingSipMessages.entrySet().iterator();
				NgnPendingSipMessages tempKey = new NgnPendingSipMessages();
				boolean found = false;
				while (!iter.hasNext()){
					KinLog.d(TAG, "displayed while");
					
					tempKey.sendingState = SIP_MSG_SENT;
					tempKey.messageId = messageId;
					tempKey.delivered = delivered;
					tempKey.displayed = displayed;
					tempKey.groupId = groupInfo;
					tempKey.chatDelivery = chatDelivery; 
					tempKey.chatDisplay = chatDisplay;
					tempKey.longChatDelivery = longChatDelivery;
					tempKey.longChatDisplay = longChatDisplay;
					synchronized(NgnMsrpSession.pendingSipMessages){
					NgnMsrpSession.pendingSipMessages.put(tempKey,  NgnMsrpUtil.getNumberFromUri(destinationUri));
					}	
					break;
				}
				while (iter.hasNext()){
					KinLog.d(TAG, "hasnext while");
					Entry<NgnPendingSipMessages, String> e = iter.next();
					final NgnPendingSipMessages key = e.getKey();
					final String num = e.getValue();
					if (key.messageId.equalsIgnoreCase(messageId) && num.equalsIgnoreCase(NgnMsrpUtil.getNumberFromUri(destinationUri))  
							&& key.sendingState == SIP_MSG_TOBE_SENT){
						KinLog.d(TAG, "size of cache before removing :1 "+NgnMsrpSession.pendingSipMessages.size());
						tempKey = key;
						iter.remove();
						KinLog.d(TAG, "size of cache after removing : "+NgnMsrpSession.pendingSipMessages.size());
						if (tempKey != null){
							tempKey.sendingState = SIP_MSG_SENT;
							synchronized(NgnMsrpSession.pendingSipMessages){
								NgnMsrpSession.pendingSipMessages.put(tempKey, NgnMsrpUtil.getNumberFromUri(destinationUri));
								}	
							found = true;
							break;
						}
					}
				}
				// Falls back to a record with delivered 1, displayed 0 and sendingState 1, which
				// scenario 3 in handle200Ok removes on acknowledgment.
				if (!found)
					addEntryToCache(messageId, NgnMsrpUtil.getNumberFromUri(destinationUri), DELIVERED_MESSAGE_SENT, 
							DISPLAYED_MESSAGE_TOBE_SENT, SIP_MSG_SENT, groupInfo, chatDelivery, longChatDelivery, chatDisplay, 
							longChatDisplay);
			}
		}
		KinLog.d(TAG, "Exit sendSipMessage ");
	}
	/**
	 * Stores the IMDN message ID in the notification caches selected by the flags
	 * @param chatDelivery
	 * @param longChatDelivery
	 * @param chatDisplay
	 * @param longChatDisplay
	 * @param imdnMsgId
	 * @param messageID
	 */
	private static void putValuesToCaches(boolean chatDelivery, boolean longChatDelivery, 
			boolean chatDisplay, boolean longChatDisplay, String imdnMsgId, String messageID){
		KinLog.d(TAG, "Enter putValuesToCaches");
		// Each flag is checked separately, so one id can land in several caches, each mapping the
		// original message id to the IMDN id.
		if (chatDelivery)
			NgnMsrpSession.sChatDeliveryNotification.put(messageID, imdnMsgId);
		if (longChatDelivery)
			NgnMsrpSession.sLongChatDeliveryNotification.put(messageID, imdnMsgId);
		if (chatDisplay)
			NgnMsrpSession.sChatDisplayNotification.put(messageID, imdnMsgId);
		if (longChatDisplay)
			NgnMsrpSession.sLongChatDisplayNotification.put(messageID, imdnMsgId);
		KinLog.d(TAG, "Exit putValuesToCaches ");
	}
	/**
	 * This method is used for updating db and existing cache notification status in case of Sip messages
	 * after receiving 200 ok for send requests of NOTIFY
	 * @param messageId
	 */
public static void updateOtherCacheAndDB(String messageId){
		
		KinLog.d(TAG, "Enter updateOtherCacheAndDB");
		INgnDatabaseService DbService = NgnEngine.getInstance().getDatabaseService();
		// The caches are checked in a fixed order and only the first one holding the id is
		// handled, so an id in both a delivery and a display cache needs two calls to clear both;
		// delivery updates pass true and display updates pass false.
		if (NgnMsrpSession.sChatDeliveryNotification.containsKey(messageId)){
			DbService.updateChatNotificationStatus(messageId, true, 1);
			NgnMsrpSession.sChatDeliveryNotification.remove(messageId);
			}
		else if (NgnMsrpSession.sLongChatDeliveryNotification.containsKey(messageId)){
			DbService.updateLongChatNotificationStatus(messageId, true, 1);
			NgnMsrpSession.sLongChatDeliveryNotification.remove(messageId);
			}
		else if (NgnMsrpSession.sChatDisplayNotification.containsKey(messageId)){
			DbService.updateChatNotificationStatus(messageId, false, 1);
			NgnMsrpSession.sChatDisplayNotification.remove(messageId);
			}
		else if (NgnMsrpSession.sLongChatDisplayNotification.containsKey(messageId)){
			DbService.updateLongChatNotificationStatus(messageId, false, 1);
			NgnMsrpSession.sLongChatDisplayNotification.remove(messageId);
			}
		KinLog.d(TAG, "Exit updateOtherCacheAndDB");
	}
	
}

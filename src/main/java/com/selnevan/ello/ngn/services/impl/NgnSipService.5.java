package com.selnevan.ello.ngn.services.impl;
import android.content.Intent;

import com.selnevan.ello.Engine;
import com.selnevan.ello.activation.dto.KinLog;
import com.selnevan.ello.analytics.AnalyticsLogger;
import com.selnevan.ello.ngn.NgnApplication;
import com.selnevan.ello.ngn.NgnEngine;
import com.selnevan.ello.ngn.events.NgnInviteEventArgs;
import com.selnevan.ello.ngn.events.NgnMessagingEventArgs;
import com.selnevan.ello.ngn.events.NgnPublicationEventArgs;
import com.selnevan.ello.ngn.events.NgnRegistrationEventArgs;
import com.selnevan.ello.ngn.events.NgnSubscriptionEventArgs;
import com.selnevan.ello.ngn.model.NgnEventChat;
import com.selnevan.ello.ngn.services.INgnDatabaseService;
import com.selnevan.ello.ngn.services.INgnSipService;
import com.selnevan.ello.ngn.sip.NgnAVSession;
import com.selnevan.ello.ngn.sip.NgnMsrpSession;
import com.selnevan.ello.ngn.utils.NgnConfigurationEntry;
import com.selnevan.ello.ngn.utils.NgnIntentUtils;
import com.selnevan.ello.ngn.utils.NgnMsrpUtil;
import com.selnevan.ello.ngn.utils.NgnPendingSipUtils;
import com.selnevan.ello.ngn.utils.NgnUriUtils;
import com.selnevan.ello.provider.ProviderUtil;
import com.selnevan.ello.ui.util.FeaturesUtil;
import com.selnevan.ello.ui.util.RegistrationRulesUtil;
import java.util.Collection;
import java.util.Iterator;
import org.doubango.tinyWRAP.InviteEvent;
import org.doubango.tinyWRAP.SipMessage;
import org.doubango.tinyWRAP.tinyWRAPConstants;
import org.doubango.tinyWRAP.tsip_request_type_t;
import org.doubango.tinyWRAP.twrap_media_type_t;

/**
 * Turns SIP, chat and USSD events into broadcasts delivered only inside this app. The two static
 * fields are shared by every instance: isAppRegistered gates the analytics calls, and
 * Conference_URI is one of the two URIs that mark a call as a conference.
 */
public class NgnSipService implements INgnSipService, tinyWRAPConstants {
	public static boolean isAppRegistered = false;
	public static String Conference_URI = "";
	
	private static void sendAppBroadcast(Intent intent) {
		// Setting the package limits delivery to receivers in this app's own package, so other
		// installed apps never get these intents.
		intent.setPackage(NgnApplication.getContext().getPackageName());
		NgnApplication.getContext().sendBroadcast(intent);
	}
	
	
	private void broadcastRegistrationEvent(NgnRegistrationEventArgs args){
		Intent intent = new Intent("SmartChat:NgnRegistrationEventArgs.ACTION_REGISTRATION_CHANGED");
		intent.putExtra(NgnRegistrationEventArgs.EXTRA_EMBEDDED, args);
		sendAppBroadcast(intent);
		
		Intent wificallingStatusIntent = new Intent("com.selnevan.ello.INTENT_WIFI_CALLING_STATE_CHANGED");
		// The status extra is always true. Receivers must read the real registration state from
		// the embedded args.
		wificallingStatusIntent.putExtra("wifi_calling_status", true);
		wificallingStatusIntent.putExtra(NgnRegistrationEventArgs.EXTRA_EMBEDDED, args);
		
		/**
		 * Log an 'active' event for each enabled calling feature while the app is registered
		 */
		if(FeaturesUtil.isElloCallingFeatureEnabled(NgnApplication.getContext())
				&& isAppRegistered) {
			AnalyticsLogger.logElloActive();
		}
		if(FeaturesUtil.isWiFiCallingFeatureEnabled(NgnApplication.getContext())
				&& isAppRegistered) {
			AnalyticsLogger.logWifiActive();
		}
		if(FeaturesUtil.isHomeLineCallingFeatureEnabled(NgnApplication.getContext())
				&& isAppRegistered) {
			AnalyticsLogger.logHomeActive();
		}
		
		// The Wi-Fi calling intent is built above but sent only after the analytics calls.
		sendAppBroadcast(wificallingStatusIntent);
		KinLog.d("SmartChat:NgnSipService","INTENT_WIFI_CALLING_STATE_CHANGED sent");
	}
	
	private void broadcastInviteEvent(NgnInviteEventArgs args,short sipCode, String remoteUri, int callCategory){
		KinLog.d("SmartChat:NgnSipService","broadcastInviteEvent NgnInviteEventArgs msg : "+args + " sipCode: "+sipCode + " remoteUri: "+ remoteUri + " callCategory"+ callCategory);
		Intent intent = new Intent(NgnInviteEventArgs.ACTION_INVITE_EVENT);
		intent.putExtra(NgnInviteEventArgs.EXTRA_EMBEDDED, args);
		intent.putExtra("sipCode", sipCode);
		intent.putExtra("remoteUri", remoteUri);
		intent.putExtra("callCategory", callCategory);
		sendAppBroadcast(intent);
	}
	
	/**
	 * This function sends a broadcast message to display the USSD response message.
	 *
	 * @param responseXml String containing the response XML.
	 * @param responseType Response type for whether the response is to be displayed
	 * @param ussdCode ussd code to display
	 */	
	private void broadcastUssdResponse(String responseXml, NgnIntentUtils.UssdResponseType responseType, short ussdCode){
		KinLog.d("SmartChat:NgnSipService","broadcastUssdResponse");
		Intent intent = new Intent("com.selnevan.ello.USSD_RESPONSE");
		intent.putExtra("responseXML", responseXml);
		intent.putExtra("responseType", responseType);
		intent.putExtra("com.selnevan.ello.ussd_code", ussdCode);
		sendAppBroadcast(intent);
	}
	
	private void broadcastInviteEvent(NgnInviteEventArgs args,short sipCode, String remoteUri, int callCategory, boolean callPath, long callTime){
		KinLog.d("SmartChat:NgnSipService","broadcastInviteEvent NgnInviteEventArgs msg : "+args + " sipCode: "+sipCode + " remoteUri: "+ remoteUri + " callCategory"+ callCategory);
		Intent intent = new Intent(NgnInviteEventArgs.ACTION_INVITE_EVENT);
		intent.putExtra(NgnInviteEventArgs.EXTRA_EMBEDDED, args);
		intent.putExtra("sipCode", sipCode);
		intent.putExtra("remoteUri", remoteUri);
		intent.putExtra("callCategory", callCategory);
		intent.putExtra("callPath", callPath);
		intent.putExtra("callTime", callTime);
		sendAppBroadcast(intent);
	}
	
	private void broadcastInviteEvent(NgnInviteEventArgs args,short sipCode, String remoteUri){
		KinLog.d("SmartChat:NgnSipService","broadcastInviteEvent NgnInviteEventArgs msg : "+args + " sipCode: "+sipCode + " remoteUri: "+ remoteUri);
		Intent intent = new Intent(NgnInviteEventArgs.ACTION_INVITE_EVENT);
		intent.putExtra(NgnInviteEventArgs.EXTRA_EMBEDDED, args);
		intent.putExtra("sipCode", sipCode);
		intent.putExtra("remoteUri", remoteUri);
		sendAppBroadcast(intent);
	}

	
	private void broadcastInviteEvent(NgnInviteEventArgs args,short sipCode){
		KinLog.d("SmartChat:NgnSipService","broadcastInviteEvent sipCode ");
		Intent intent = new Intent(NgnInviteEventArgs.ACTION_INVITE_EVENT);
		intent.putExtra(NgnInviteEventArgs.EXTRA_EMBEDDED, args);
		intent.putExtra("sipCode", sipCode);
		sendAppBroadcast(intent);
	}
	
	private void broadcastInviteEvent(NgnInviteEventArgs args){
		KinLog.d("SmartChat:NgnSipService","broadcastInviteEvent  ");
		Intent intent = new Intent(NgnInviteEventArgs.ACTION_INVITE_EVENT);
		intent.putExtra(NgnInviteEventArgs.EXTRA_EMBEDDED, args);
		intent.putExtra("sipCode", 0);
		sendAppBroadcast(intent);
	}

	private void broadcastInviteEvent(NgnInviteEventArgs args, int CallCategory){
		KinLog.d("SmartChat:NgnSipService","broadcastInviteEvent  : callCategory" + CallCategory);
		
		Intent intent = new Intent(NgnInviteEventArgs.ACTION_INVITE_EVENT);
		intent.putExtra(NgnInviteEventArgs.EXTRA_EMBEDDED, args);
		intent.putExtra("call_category", CallCategory);
		intent.putExtra("sipCode", 0);
		sendAppBroadcast(intent);
	}
	
	/* Below are the methods for handling 
	 * RCS CHAT features.
	 */
	/**
	 * This function parses the notification message received and updates the chat database.
	 *
	 * @param msg String containing the notification message .
	 */	
	private void updateIMDNotification(String msg) {
		KinLog.d("SmartChat:NgnSipService","updateIMDNotification msg : "+msg);

		// String.valueOf turns a null msg into the text "null", so getMessageType never receives
		// null.
		int msgtype = NgnMsrpUtil.getMessageType(String.valueOf(msg));

		// Only type 3 (delivered) and type 4 (displayed) change the database. Any other type is
		// only logged.
		if((msgtype == 4) ||(msgtype == 3) ){

			KinLog.d("SmartChat:NgnSipService","updateIMDNotification: Received msg type : "+ msgtype );

			    String messageId = NgnMsrpUtil.getNotimessageid(msg);

			KinLog.d("SmartChat:NgnSipService","Final messageId : "+ messageId);

			String remoteParty =  NgnMsrpUtil.getFromUri(String.valueOf(msg));

			KinLog.i("SmartChat:NgnSipService","fromUri : "+ remoteParty);
			if(msgtype == 3) {
				// Delivered: update group chat delivery status and the message status

				INgnDatabaseService db = NgnEngine.getInstance().getDatabaseService();
				// The per-member group delivery status is recorded against the sender's URI before
				// the message status is changed.
				db.updateGroupMessageDeliveryStatus(messageId,remoteParty);

				// Status 4 is written for delivered and status 5 for displayed, to both the chat
				// and long-chat tables, with the retry count reset to the default.
				db.updateChatMessageStatus(messageId, 4, NgnMsrpSession.DEFAULT_MSG_RETRY_CNT);
				db.updateLongChatMessageStatus(messageId, 4,NgnMsrpSession.DEFAULT_MSG_RETRY_CNT);

			} else if(msgtype == 4) {
				// Displayed: update the message status

				INgnDatabaseService db = NgnEngine.getInstance().getDatabaseService();
				db.updateChatMessageStatus(messageId, 5, NgnMsrpSession.DEFAULT_MSG_RETRY_CNT);
				db.updateLongChatMessageStatus(messageId, 5,NgnMsrpSession.DEFAULT_MSG_RETRY_CNT);
			}
		} else {// Not for Delivered/Displayed
			KinLog.d("SmartChat:NgnSipService","updateIMDNotification: Not for delivered msg : "+ msgtype );
		}
	}
	
	/**
	 * Saves the first MSRP text message of a session as an incoming chat, tells the UI, and for a
	 * one-to-one chat sends or queues a delivered notification. A null msg is ignored.
	 */
	private void displayFirstMsrpMessage(String uri, NgnMsrpSession mySession,int group_id, String msg){
		KinLog.i("SmartChat:NgnSipService","displayFirstMsrpMessage : toUri : "+uri + " groupId: "+group_id);
		if(msg == null) {
			KinLog.i("SmartChat:NgnSipService","Message is null hence return from method");
			return;
		}
		int mesg_type = NgnMsrpUtil.getMessageType(msg);

		int ContentLength =  msg.lastIndexOf("Content-Length" );
		// A missing Content-Length is only logged. Processing continues.
		if(ContentLength < 0) {
			KinLog.e("SmartChat:NgnSipService","ContentLength < 0, return from here");
		}

		// Only a plain UTF-8 text body whose message type is 1 is stored. Anything else is logged
		// and dropped.
		int contenttype = msg.lastIndexOf("Content-Type: text/plain; charset=utf-8"); 
		if( contenttype < 0) {
			KinLog.e("SmartChat:NgnSipService","Not getting text as first MSRP packet");
		} else if(mesg_type != 1) {
			KinLog.e("SmartChat:NgnSipService","displayFirstMsrpMessage: Not normal msg : "+   mesg_type);
		} else {
			KinLog.i("SmartChat:NgnSipService","DisplayFirstMsrpMessage");
			String id = NgnMsrpUtil.getIMDNmessageid(msg);

			KinLog.d("SmartChat:NgnSipService"," DisplayFirstMsrpMessage id : "+id ) ;


			/* Now save the message into the local database*/
			NgnEventChat chat = new NgnEventChat();
			chat.messageId = id;
			chat.chatText  = NgnMsrpUtil.getNormalMessage(new String(msg));

			if(chat.chatText == null){
				KinLog.d("SmartChat:NgnSipService"," DisplayFirstMsrpMessage Data is null, so returning" ) ;
				return;
			}

			// For a group (group_id > 0) the sender comes from the message itself and is stored as
			// the full URI. A one-to-one chat stores only the number taken from the session URI.
			if(group_id > 0){
				uri =  NgnMsrpUtil.getFromUri(msg );
				chat.number = uri;	
			} else {
				chat.number = NgnMsrpUtil.getNumberFromUri(uri);
			}


			KinLog.d("SmartChat:NgnSipService"," DisplayFirstMsrpMessage num : "+chat.number) ;

			chat.chatType = 2;
			chat.status = 6;
			chat.timestamp = NgnMsrpUtil.getCurrentTimeMillis();
			chat.groupId = group_id;
			chat.deliveryRequired =NgnMsrpUtil.isDeliveryRequired(new String(msg))?1:0;
			chat.displayedRequired = NgnMsrpUtil.isDisplayedRequired(new String(msg))?1:0;
			chat.retryCnt= NgnMsrpSession.DEFAULT_MSG_RETRY_CNT;
			

			KinLog.d("SmartChat:NgnSipService","eventChat.chatText : "+chat.chatText);

			// A message with the same id and number already stored is a duplicate. It causes no
			// insert, no broadcast and no notification, so a repeated first packet is not shown
			// twice.
			if(ProviderUtil.messageIdExistsInChatTable(NgnApplication.getContext(), id,chat.number)) {
				KinLog.i("SmartChat:NgnSipService", " DisplayFirstMsrpMessage message already exist");
				return;
			} else {
				Engine.getInstance().getDatabaseService().insertChatToDB(chat);
			}



			KinLog.i("SmartChat:NgnSipService"," DisplayFirstMsrpMessage: sending broadcast")  ;

			sendAppBroadcast(new Intent("com.selnevan.ello.ACTION_MESSAGING_EVENT_UPDATE"));
			// Delivered notifications are sent only for one-to-one chats, and only when the sender
			// asked for one. Here uri is still the session URI.
			if(group_id <= 0) {
				if(chat.deliveryRequired == 1) {
					String dateTime = NgnMsrpUtil.getDateTimeForMSRPMessage(chat.timestamp);
					String DM = NgnMsrpUtil.getNotificationMessage(id, true ,dateTime,uri,false);

					KinLog.d("SmartChat:NgnSipService","DisplayFirstCM DM : "+DM ) ;
					// While messages to this URI are pending, the notification is put in the
					// pending cache rather than sent now.
					if(NgnPendingSipUtils.checkForPendingMessages(uri)) {
						KinLog.d("SmartChat:NgnSipService", "NgnPendingSipUtils.checkForPendingMessages : true");
						NgnPendingSipUtils.addEntryToCache(id, uri, NgnPendingSipUtils.DELIVERED_MESSAGE_TOBE_SENT, NgnPendingSipUtils.DISPLAYED_NEED_NOT_SEND, NgnPendingSipUtils.SIP_MSG_TOBE_SENT, 0, true,false,false,false);
					} else {
						// send delivered notification message
						NgnPendingSipUtils.sendSipMessage(uri, 0, NgnPendingSipUtils.DELIVERED_MESSAGE_TOBE_SENT,NgnPendingSipUtils.DISPLAYED_NEED_NOT_SEND, id, true,false,false,false);	
					}
				}
			}
		}
	}
	
	/**
	 * This function is called when 404 error response is recieved for an
	 * INVITE sent to a group chat session.
	 * It resets the group's conference id to the configured conference factory.
	 *
	 */
	private static void handle404ResponseForInvite(int groupId){
		// A negative groupId is only logged. The group is still updated with that id.
		if(groupId < 0){
			KinLog.e("SmartChat:NgnSipService","404 is recieved for an invalid session");			
		}
		// The default factory URI is used when no RCS conference factory is configured.
		String config_fact = NgnEngine.getInstance().getConfigurationService().getString("RCS_CONF_FACT.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", "sip:Conference-Factory@conference.example");
		ProviderUtil.updateGroupInfo(NgnApplication.getContext(),groupId, config_fact,null,null);
	}
	
	/**
	 * This function is called when an error is send by remote.
	 *
	 */
	private static void handleInviteError(String Uri,NgnMsrpSession session){
		KinLog.d("SmartChat:NgnSipService","handleInviteError , toUri: "+Uri);
		String toUri = null;
		// sFirstMessageId is keyed by the bare number, not the full URI.
		toUri = NgnMsrpUtil.getNumberFromUri(Uri);

		// If no first message is recorded for this peer, an error response changes nothing.
		String messageId = NgnMsrpSession.sFirstMessageId.get(toUri);
		if( messageId != null) {

			if(session.sendingMessagesList != null ) {
				KinLog.d("SmartChat:NgnSipService","Recieved errror response , sending message list is not null");
				// The list object itself is the lock held while removing from it.
				synchronized (session.sendingMessagesList ){
					session.sendingMessagesList.remove( messageId);
				}
			}
			NgnMsrpSession.sFirstMessageId.remove( toUri);
			KinLog.i("SmartChat:NgnSipService","received other than 200: Updating the messageId "+  messageId);
			// Status 1 is written for the first message once its pending entries are cleared.
			ProviderUtil.updateChatMessageStatus(NgnApplication.getContext(), messageId, 1,NgnMsrpSession.DEFAULT_MSG_RETRY_CNT);
		}

	}
	
	/**
	 * Runs only when a session with this id still exists. It then hangs up every session whose
	 * remote URI matches Conference_URI or the configured conference factory, not just the given
	 * session.
	 */
	static void clearCallOnConferenceFail(long sessionId) {
		
		KinLog.i("SmartChat:NgnSipService","clearCallOnConferenceFail: "+ sessionId );
		boolean is_conference = false;
		String ConferenceUri = null;
		
		String conf_fact_uri = NgnEngine.getInstance().getConfigurationService().getString("WIFI_CALLING_CONFERENCE_FACT_URI.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", NgnConfigurationEntry.DEFAULT_WIFI_CALLING_CONFERENCE_FACT_URI); 
		if(conf_fact_uri != null) {
			ConferenceUri = NgnUriUtils.makeValidSipUri(NgnMsrpUtil.getNumberFromUri(conf_fact_uri));
		}
		
		NgnAVSession avSession = NgnAVSession.getSession(sessionId);
		if(avSession != null) {
			Collection<NgnAVSession> mysessions = NgnAVSession.getSessions().values();
			Iterator<NgnAVSession> myiterator =  mysessions.iterator(); 
			
			while(myiterator.hasNext()){
				// avSession is reused as the loop variable. The session looked up by id only
				// decides whether the loop runs.
				avSession = myiterator.next();
				KinLog.d("SmartChat:NgnSipService","remote URI for the session: "+ avSession.getRemotePartyUri());
				if((avSession.getRemotePartyUri().equalsIgnoreCase(Conference_URI) ||
					(avSession.getRemotePartyUri().equalsIgnoreCase(ConferenceUri)))){
					is_conference = true;
					KinLog.d("SmartChat:NgnSipService", "Conference call");
					avSession.hangUpCall();
				}
			}
		} else {
			KinLog.d("SmartChat:NgnSipService", "Call is not for conference call");
		}
		
		// Toast 117 is shown only if at least one conference session was hung up.
		if(is_conference) {
			KinLog.d("SmartChat:NgnSipService", "display toast");
			RegistrationRulesUtil.showToastForRegFeat(117, NgnApplication.getContext());
		}
	}
	
	/**
	 * This function stores the conference id for a group chat in the database.
	 * @param groupId id of the group
	 * @param conferenceId conference id to store
	 *
	 */
	private static void updateConferenceIdForGroupChat(int groupId, String conferenceId) {
		
		// Only negative ids are skipped. Zero is still written.
		if (groupId < 0) {
			KinLog.e("SmartChat:NgnSipService", "updateConferenceIdForGroupChat called for an invalid session");
		} else {
			KinLog.i("SmartChat:NgnSipService", "updateConferenceIdForGroupChat for a Group session");
			KinLog.i("SmartChat:NgnSipService", "updateConferenceIdForGroupChat groupId= " + groupId);
			
			ProviderUtil.updateGroupInfo(NgnApplication.getContext(), groupId, conferenceId, null, null);
		}
	}
	// Broadcast a messaging event message to the application
		private void broadcastMessagingEvent(NgnMessagingEventArgs args, String from, String date){
			Intent intent = new Intent("SmartChat:NgnMessagingEventArgs.ACTION_MESSAGING_EVENT");
			intent.putExtra("SmartChat:NgnMessagingEventArgsfrom",from);
			intent.putExtra("SmartChat:NgnMessagingEventArgsdate",date);
			intent.putExtra(NgnMessagingEventArgs.EXTRA_EMBEDDED, args);
			sendAppBroadcast(intent);
		}
		
		private void broadcastPublicationEvent(NgnPublicationEventArgs args){
			Intent intent = new Intent("SmartChat:NgnPublicationEventArgs.ACTION_PUBLICATION_EVENT");
			intent.putExtra(NgnPublicationEventArgs.EXTRA_EMBEDDED, args);
			sendAppBroadcast(intent);
		}

		private void broadcastSubscriptionEvent(NgnSubscriptionEventArgs args){
			Intent intent = new Intent("SmartChat:NgnSubscriptionEventArgs.ACTION_SUBSCRIBTION_EVENT");
			intent.putExtra(NgnSubscriptionEventArgs.EXTRA_EMBEDDED, args);
			sendAppBroadcast(intent);
		}

		/**
		 * This function finds the caller ID from the message passed.
		 * ReferredBy or P-Asserted-Identity or From has primary info about callerid
		 * @param sipMessage :message from which callar id is to be foun out 
		 * @return String containing the caller id obtained from sip-message.
		 */
		public static String getCallerId(SipMessage sipMessage , boolean IsGroupChatMessage, boolean IsVoiceCall) {
			String myCallerId = null;
			if(sipMessage != null){
				// fetch callerid from referred-by header
				myCallerId = sipMessage.getSipHeaderValue("referred-by");
				KinLog.i("SmartChat:NgnSipService"," referred-by " + myCallerId);
				if(myCallerId != null) {
					// remove the <> symbols from the string.
					myCallerId= myCallerId.substring(1,myCallerId.length() - 1);
					KinLog.i("SmartChat:NgnSipService"," referred-by after <> " + myCallerId);
					if(myCallerId.contains(";")){
						myCallerId = myCallerId.substring(0,myCallerId.indexOf(";"));
					}
					KinLog.i("SmartChat:NgnSipService"," referred-by after ; " + myCallerId);
				} else { 
					myCallerId = sipMessage.getSipHeaderValue("P-Asserted-Identity");
					
					KinLog.i("SmartChat:NgnSipService"," P-Asserted-Identity " + myCallerId);
					// For voice calls P-Asserted-Identity is returned as it is, even when it is
					// null.
					if(!IsVoiceCall) {
						if (IsGroupChatMessage) {
							// for group chat, a forwarded P-Asserted-Identity gives no caller id
							if(myCallerId != null && myCallerId.contains("rcse-standfw")){
								myCallerId = null;
							}
						} else { // for 1-1 chat
							if(myCallerId == null){
								// "f" is the compact form of the From header. Its value is
								// returned without stripping brackets or parameters.
								myCallerId = sipMessage.getSipHeaderValue("f");
								KinLog.i("SmartChat:NgnSipService"," From " + myCallerId);
							} else if(myCallerId != null && myCallerId.contains("rcse-standfw")){ //p-asserted is rcse-standfw,
								myCallerId = sipMessage.getSipHeaderValue("f");
								KinLog.i("SmartChat:NgnSipService"," From " + myCallerId);
							}
						}
					}
				}	
			}
			return myCallerId;	
		}

		/**
		 * Codes returned: 1 mmtel or audio call, 2 RCS IP call, 3 chat, 5 SMS, 6 unknown. Requests
		 * other than INVITE and MESSAGE always give 6.
		 */
		private static int getSessionType(InviteEvent e){
			// This function determines the session type and returns it as a session type code
			SipMessage message = e.getSipMessage();
			
			String Accept_Contact = message.getSipHeaderValue("Accept-Contact");
			KinLog.d("SmartChat:NgnSipService","getSessionType : Accept-Contact : "+Accept_Contact);
			
			// "c" is the compact form of the Content-Type header.
			String ContentType = message.getSipHeaderValue("c");
			
			tsip_request_type_t request_type = message.getRequestType();
			
			twrap_media_type_t type = e.getMediaType();
			
			int ret = 6; // unknown session
			
			// For reliable , we mainly rely on Accept_Contact header, if its not there we will use SDP info to determine the session type	
			if(request_type == tsip_request_type_t.tsip_INVITE){
				
				// The media type is used only when Accept-Contact is absent. When the header is
				// present, the SDP media type is ignored.
				if(Accept_Contact == null) {
					if( type == twrap_media_type_t.twrap_media_audio){
						ret = 1;  // for audio session we may get features info / media type as audio
					} else if( type == twrap_media_type_t.twrap_media_msrp) {
						ret = 3; // may be 1-1 chat invite or Group chat invite.
					} 
				} else if(Accept_Contact.contains("urn%3Aurn-7%3A3gpp-service.ims.icsi.mmtel"))
					ret = 1; 
				else if(Accept_Contact.contains("+g.gsma.rcs.ipcall"))
					ret = 2;
				else if( Accept_Contact.contains("+g.oma.sip-im"))
					ret = 3;
			} else if(request_type == tsip_request_type_t.tsip_MESSAGE){					
				
				if(Accept_Contact == null) {
					/**
					 * 	For chat, if the content-type is not specified,any UE shall
					*	support the Accept-Contact header field with the g.oma.sip-im feature tag
					*/
					if(ContentType != null){
						// The comparison is an exact, case-insensitive match on the whole header.
						// A Content-Type that carries parameters matches neither value and gives
						// 6.
						if(ContentType.equalsIgnoreCase("application/vnd.3gpp.sms"))
							ret = 5; 
						else if(ContentType.equalsIgnoreCase("message/cpim"))
							ret = 3; // for a standalone msrp message
					}
					
				} else if(Accept_Contact.contains("+g.3gpp.smsip"))
					ret = 5;  // standalone SMS.
				else if( Accept_Contact.contains("+g.oma.sip-im"))
					ret = 3; // for a standalone msrp message

			}
			return ret;
		}

}

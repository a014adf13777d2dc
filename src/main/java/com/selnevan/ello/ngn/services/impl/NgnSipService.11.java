package com.selnevan.ello.ngn.services.impl;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;

import com.selnevan.ello.Engine;
import com.selnevan.ello.activation.dto.KinLog;
import com.selnevan.ello.analytics.AnalyticsUtil;
import com.selnevan.ello.ngn.NgnApplication;
import com.selnevan.ello.ngn.NgnEngine;
import com.selnevan.ello.ngn.events.NgnMessagingEventArgs;
import com.selnevan.ello.ngn.events.NgnMessagingEventTypes;
import com.selnevan.ello.ngn.model.NgnPhoneNumber;
import com.selnevan.ello.ngn.services.INgnSipService;
import com.selnevan.ello.ngn.sip.NgnMessagingSession;
import com.selnevan.ello.ngn.sip.NgnSipStack;
import com.selnevan.ello.ngn.utils.NgnDateTimeUtils;
import com.selnevan.ello.ngn.utils.NgnMsrpUtil;
import com.selnevan.ello.ngn.utils.NgnObservableHashMap;
import com.selnevan.ello.ngn.utils.NgnPendingSipUtils;
import com.selnevan.ello.ngn.utils.NgnStringUtils;
import com.selnevan.ello.ngn.utils.NgnUriUtils;
import com.selnevan.ello.remotetester.SCRemoteTestUtil;
import com.selnevan.ello.remotetester.SCTestResponseSender;
import com.selnevan.ello.services.messaging.util.IxvoliaMessagingUtil;
import com.selnevan.ello.ui.util.RegistrationRulesUtil;
import com.selnevan.ello.ui.util.SendSMSMessage;
import com.selnevan.ello.ui.util.UIUtils;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

import org.doubango.tinyWRAP.ActionConfig;
import org.doubango.tinyWRAP.MessagingEvent;
import org.doubango.tinyWRAP.MessagingSession;
import org.doubango.tinyWRAP.RPMessage;
import org.doubango.tinyWRAP.SMSData;
import org.doubango.tinyWRAP.SMSEncoder;
import org.doubango.tinyWRAP.SipCallback;
import org.doubango.tinyWRAP.SipMessage;
import org.doubango.tinyWRAP.tinyWRAPConstants;
import org.doubango.tinyWRAP.tsip_message_event_type_t;
import org.doubango.tinyWRAP.twrap_sms_type_t;

public class NgnSipService implements INgnSipService, tinyWRAPConstants{

	public static NgnSipStack mSipStack;
	public static String routeHeader=null;
	public static String gServiceRoute =null;
	public static String gPscfHost=null;
	private static int retryAckMr=-1;
	public static boolean bMWIRecv = false;
	// Native library's callback
	public static class MySipCallback extends SipCallback{

		static Intent intent = new Intent("com.selnevan.ello.ALARM_RECEIVED_PING");
		private final NgnSipService mSipService;
		private static final NgnObservableHashMap<Integer, String> mWiFiMsgCallIDmap = new NgnObservableHashMap<Integer, String>(true);


		@Override
		public int OnMessagingEvent(MessagingEvent e) {			
			if(mSipStack !=null && mSipStack.getState() != NgnSipStack.STACK_STATE.STARTED) {
				KinLog.e("SmartChat:NgnSipService","Ignoring inbound messaging events when stack is not started");
				return 0;
			}

			tsip_message_event_type_t type = e.getType();
			ByteArrayOutputStream mIMDNmessage = new ByteArrayOutputStream();
			KinLog.d("SmartChat:NgnSipService", "OnMessagingEvent : type : "+type);
			switch(type){
			case tsip_i_message:
			{
				KinLog.d("SmartChat:NgnSipService", "MsgEvent: tsip_i_message");
				SipMessage message = e.getSipMessage();
				if (message == null) {
					return 0;
				}
				String To_uri_header = message.getSipHeaderValue("t");
				String toNumber =  NgnMsrpUtil.getNumberFromUri(To_uri_header);
				String selfNumUri = Engine.getInstance().getConfigurationService().
						getString("IDENTITY_IMPU.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", "");
				String selfNum = NgnMsrpUtil.getNumberFromUri(selfNumUri);

				KinLog.e("SmartChat:NgnSipService","To Uri:"+To_uri_header);
				KinLog.e("SmartChat:NgnSipService","To Number:"+toNumber);
				KinLog.e("SmartChat:NgnSipService","selfNumUri:"+selfNumUri);
				KinLog.e("SmartChat:NgnSipService","selfNum:"+selfNum);

				if(selfNum.compareTo(toNumber) != 0){
					KinLog.e("SmartChat:NgnSipService", "OnMessagingEvent: The TO-URI address is not equivalent to SELF-URI, dropping message");
					return 0;
				}

				MessagingSession session = e.getSession();
				if (session == null) {
					session = e.takeSessionOwnership();
				}
				if (session == null) {
					KinLog.e("SmartChat:NgnSipService", "Failed to take session ownership");
					return -1;
				}
				// Take ownership
				NgnMessagingSession imSession = NgnMessagingSession.takeIncomingSession(mSipStack, session, message);

				String from = message.getSipHeaderValue("f");
				String contentType = message.getSipHeaderValue("c");
				byte[] bytes = message.getSipContent();
				byte[] content = null;
				if(bytes == null || bytes.length ==0 ) {
					KinLog.e("SmartChat:NgnSipService", "Invalid MESSAGE");
					imSession.reject();
					imSession.decRef();
					return 0;
				} else{

					String callID = message.getSipHeaderValue("call-id");	
					KinLog.i("SmartChat:NgnSipService", "Call-ID for received message: " + callID);

					mIMDNmessage.write(bytes, 0, bytes.length);
					mSipService.updateIMDNotification(mIMDNmessage+"");
					if(NgnStringUtils.equals(contentType, "application/vnd.3gpp.sms", true)) {

						KinLog.i("SmartChat:NgnSipService", " received SMS_3GPP message ");
						ByteBuffer buffer = ByteBuffer.allocateDirect(bytes.length);
						buffer.put(bytes);
						String SMSC = null;
						String SMSC_from_PAI =SMSC;
						SMSC_from_PAI =  message.getSipHeaderValue("P-Asserted-Identity");									
						KinLog.i("SmartChat:NgnSipService", "SMSC from PAI: " + SMSC_from_PAI);
						SMSC = SMSC_from_PAI;

						SMSData smsData = SMSEncoder.decode(buffer, buffer.capacity(), false);
						if(smsData != null) {
							twrap_sms_type_t smsType = smsData.getType();
							if(smsType == twrap_sms_type_t.twrap_sms_type_rpdata) {
								long payLength = smsData.getPayloadLength();
								KinLog.e("SmartChat:NgnSipService","payLength"+payLength);
								String origPhoneNumber = smsData.getOA();									
								KinLog.e("SmartChat:NgnSipService","OrigPhoneNumber = "+origPhoneNumber);
								boolean isMWI =smsData.getMwiMsg();
								int MsgClass = smsData.getMsgClass();
								int dcs = smsData.getDcs();
								int pid = smsData.getPid();
								int portNo = smsData.getPortNumber();
								int errorCause = 0XFF;

								if(isMWI)
									KinLog.i("SmartChat:NgnSipService", " MWI Received ");
								if(null != origPhoneNumber) {
									from = NgnUriUtils.makeValidSipUri(origPhoneNumber);
								}
								else {
									origPhoneNumber = NgnUriUtils.getValidPhoneNumber(from);
									if(origPhoneNumber == null) {
										KinLog.e("SmartChat:NgnSipService", "Invalid destination address");
										return 0;
									}
								}
								KinLog.i("SmartChat:NgnSipService",  "3GPP SMSIP MsgClass: "+MsgClass);
								String temp = new String(mIMDNmessage+"");
								KinLog.i("SmartChat:NgnSipService",  "3GPP SMSIP temp : "+temp+ " temp len"+temp.length());

								String timeStamp_header = null;
								if(temp.length() > 40){
									timeStamp_header = temp.substring(32, 38);
									KinLog.i("SmartChat:NgnSipService",  "Service center timestamp from header: "+ timeStamp_header);
								}

								String SMSCPhoneNumber = NgnUriUtils.getValidPhoneNumber(SMSC);
								if(SMSCPhoneNumber == null) {
									SMSC = NgnEngine.getInstance().getConfigurationService().
											getString("RCS_SMSC.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", "sip:+331000000000@smsc.example");
									SMSCPhoneNumber = NgnUriUtils.getValidPhoneNumber(SMSC);
									
									if(SMSCPhoneNumber == null) {
										KinLog.e("SmartChat:NgnSipService", "Invalid IP-SM-GW address");
										return 0;
									}
									
								}
								KinLog.i("SmartChat:NgnSipService",  "SMS-DELIVER Pid: "+pid +"DCS = "+dcs+" portNo: "+portNo);
								if(isPIDSupported(pid) ==false ){
									errorCause = 0x8F;
								}
								
								if(SMSC == null) {
									imSession.reject(400, "Bad Request");
									return 0;
								}
								if(!SMSC.contains("sip:")) {
									imSession.reject(400, "Bad Request");
									return 0;
								}


								if(isMWI) { //Process MWI
									if(bMWIRecv == false){
									KinLog.i("SmartChat:NgnSipService",  "MWI Recvd setting bMWIRecv to true");
										bMWIRecv = true;
										if(RegistrationRulesUtil.isPullbackEnabled()) {
											imSession.reject(480, "Temporarily Unavailable");
											RegistrationRulesUtil.onRPError();
										}else {
											imSession.reject(488, "Not Acceptable");
										}
									}else {
										KinLog.i("SmartChat:NgnSipService",  "MWI Received when bMWIRecv is set to true, Not roving out ");
										bMWIRecv = false;	
										imSession.accept();
									}
									return 0;
								}

								if(errorCause != 0xFF ) {

									KinLog.i("SmartChat:NgnSipService",  "Message Received with Error");
									if(RegistrationRulesUtil.isPullbackEnabled()) {				
										imSession.reject(480, "Temporarily Unavailable");
										RegistrationRulesUtil.onRPError();
									} else {
										imSession.reject(488, "Not Acceptable");
									}
									return 0;
								}
								else {//Process normal SMS-DELIVER

									if(MsgClass==2 && portNo != 2948)
									{
										KinLog.i("SmartChat:NgnSipService",  "Unsupported msg class received");
										if(RegistrationRulesUtil.isPullbackEnabled()) {										
											imSession.reject(480, "Temporarily Unavailable");
											RegistrationRulesUtil.onRPError();
											return 0;
										} else {
											imSession.reject(488, "Not Acceptable"); 
											return 0;
										}										 
									}
									
									imSession.accept();
									ActionConfig config = new ActionConfig();
									if(UIUtils.isDefaultSmsApp() == false)
									{													
										int mr = smsData.getMR();
										RPMessage rpError = null;
										rpError = SMSEncoder.encodeError(mr, SMSCPhoneNumber, origPhoneNumber, false, errorCause);
										if(rpError != null) {
											long err_len = rpError.getPayloadLength();
											if(err_len > 0) {
												buffer = ByteBuffer.allocateDirect((int)err_len);
												long len = rpError.getPayload(buffer, buffer.capacity());
												MessagingSession m = new MessagingSession(mSipService.getSipStack());
												m.setToUri(SMSC);
												m.addHeader("Content-Type", "application/vnd.3gpp.sms");
												m.addHeader("Transfer-Encoding", "binary");
												m.addCaps("+g.3gpp.smsip");
												if(gServiceRoute!=null)
													m.addHeader("Route",gPscfHost+";"+gServiceRoute);
												else
													m.addHeader("Route",gPscfHost+";lr");
												KinLog.i("SmartChat:NgnSipService", "NgnSipService.RouteHeader in RPACK response is " + routeHeader);
												m.addHeader("In-Reply-To",callID);
												m.send(buffer, len, config);
												m.delete();

											}
											rpError.delete();
										}
									}
									else
									{
										if(isPIDSupported(pid) ==  true)
										{

										RPMessage rpACK = SMSEncoder.encodeACK(smsData.getMR(), SMSCPhoneNumber, origPhoneNumber, false);											
										if(rpACK != null) {
											long ack_len = rpACK.getPayloadLength();
											if(ack_len > 0) {
												buffer = ByteBuffer.allocateDirect((int)ack_len);
												long len = rpACK.getPayload(buffer, buffer.capacity());
												MessagingSession m = new MessagingSession(mSipService.getSipStack());
												m.setToUri(SMSC);
												m.addHeader("Content-Type", "application/vnd.3gpp.sms");
												m.addHeader("In-Reply-To", callID);
												m.addCaps("+g.3gpp.smsip");		
												if(gServiceRoute!=null)
													m.addHeader("Route",gPscfHost+";"+gServiceRoute);
												else
													m.addHeader("Route",gPscfHost+";lr");
												m.send(buffer, len, config);
												m.delete();
											}
											rpACK.delete();
										}
										if(payLength <=0) {
											KinLog.i("SmartChat:NgnSipService",  "payLength is zero ");
											return 0;
										}
										if(payLength > Integer.MAX_VALUE) {
											KinLog.e("SmartChat:NgnSipService",  "Invalid payLength "+payLength);
											return 0;
										}

										buffer = ByteBuffer.allocateDirect((int) payLength);	
										byte[] pdu = new byte[(int) payLength];	
									
										payLength = smsData.getPayload(buffer, buffer.capacity());
										String mmsContentType = smsData.getContentType();
										KinLog.i("SmartChat:NgnSipService",  "SMS-DELIVER payload contentType : " + mmsContentType);

										// DCS 2: UCS2 payload
										if(dcs == 2)
										{
											buffer.get(pdu,0,(int)payLength);
											String text = NgnMessagingSession.getUserDataUCS2(((int) payLength), pdu);
											KinLog.i("SmartChat:NgnSipService",  "SMS-DELIVER payload buffer after ucs2: " + text);
											if ((text != null) && (text.equalsIgnoreCase(SendSMSMessage.selfMesForCSProcedure))) {
												KinLog.i("SmartChat:NgnSipService",  "CS Procedure SMS received over WI-FI");
												return 0;
											}
												int connNetType = NgnNetworkService.getNetworkTypeConnect();		
												KinLog.i("SmartChat:NgnSipService",  "connNetType "+connNetType);
												AnalyticsUtil.onSMSEvent(AnalyticsUtil.EventType.MT, connNetType);
												KinLog.i("SmartChat:NgnSipService",  "WifiUsage Analytical,Wifi SMS recieved on wifi is updated");
												ContentValues values = new ContentValues();
												long time = System.currentTimeMillis();
												NgnPhoneNumber phoneNumber = new NgnPhoneNumber(origPhoneNumber);
												String e164Num = phoneNumber.getE164Number();
												boolean isNumberFromVisibleCdv = UIUtils.isNumberFromVisibleCdv(e164Num);
												KinLog.i("SmartChat:NgnSipService",  "isNumberFromVisibleCdv : "+isNumberFromVisibleCdv);

												values.put("address", e164Num);
												values.put("date", time);
												if(isNumberFromVisibleCdv)
													values.put("read", "1");
												else
													values.put("read", "0");
												values.put("type", 1);
												values.put("body", text);
												values.put("service_center", SMSC);
												values.put("protocol", "0");
												values.put("status", "-1");
												Uri uri = Uri.parse("content://sms/");
												Uri result = NgnApplication.getContext().getContentResolver().insert(uri,values);
												int msg_id = Integer.parseInt(result.getLastPathSegment());
												int IsGroup = 0;
												NgnEngine.getInstance().getIxvoliaMessagingService().insertWifiEventToSCDB(msg_id,
														IsGroup,-1);
												IxvoliaMessagingUtil.sendMessageUpdateBroadcast(e164Num, "received");										
												if(!isNumberFromVisibleCdv){
													if (NgnEngine.getInstance().getConfigurationService()
														.getBoolean("NOTIFICATION_SETTINGS_PLAYTONE_VIBRATE_SMSMMS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", true)) {
														IxvoliaMessagingUtil.sendNotificationUpdateBroacast(true, true);
													}
													else {
														 IxvoliaMessagingUtil.sendNotificationUpdateBroacast(false, true);
													}
												}
												if(SCRemoteTestUtil.getRemoteTestInProgress()) {
													SCTestResponseSender.notifyRecvSMS(e164Num, text);
												}
										}//end of if dcs == ucs2
										else if (dcs == 1 && mmsContentType != null && mmsContentType.contains("vnd.wap.mms-message")) {
											KinLog.i("SmartChat:NgnSipService",  "receive MT MMS");
											if (payLength > 0) {
												content = new byte[(int)payLength];
												buffer.get(content, 0, (int)payLength);
											}
											processSMSDeliverPayloadContent(content);
											return 0;
										} else {
											ByteArrayOutputStream mMsgStream = new ByteArrayOutputStream();
											if(payLength <= 0) {
											KinLog.i("SmartChat:NgnSipService",  "received Wi-Fi Msg : pay load Length is ZERO");
												return 0;
											}
											content = new byte[(int) payLength];
											buffer.get(content, 0, (int) payLength);
											mMsgStream.write(content, 0,(int) payLength);
											if (mMsgStream.toString().equalsIgnoreCase(SendSMSMessage.selfMesForCSProcedure)) {
												KinLog.i("SmartChat:NgnSipService",  "CS Procedure SMS received over WI-FI");
												return 0;
											}
											int connNetType = NgnNetworkService.getNetworkTypeConnect();		
											KinLog.i("SmartChat:NgnSipService",  "connNetType "+connNetType);
											AnalyticsUtil.onSMSEvent(AnalyticsUtil.EventType.MT, connNetType);
											KinLog.i("SmartChat:NgnSipService",  "WifiUsage Analytical,Wifi SMS recieved on wifi is updated");
											ContentValues values = new ContentValues();		
											long time = System.currentTimeMillis();
											NgnPhoneNumber phoneNumber = new NgnPhoneNumber(origPhoneNumber);
											String e164Num = phoneNumber.getE164Number();
											boolean isNumberFromVisibleCdv = UIUtils.isNumberFromVisibleCdv(e164Num);
											KinLog.i("SmartChat:NgnSipService",  "isNumberFromVisibleCdv : "+isNumberFromVisibleCdv);

											values.put("address", e164Num);
											values.put("date", time);
											if(isNumberFromVisibleCdv)
												values.put("read", "1");
											else
												values.put("read", "0");
											values.put("type", 1);
											values.put("body", mMsgStream.toString());
											values.put("service_center", SMSC);
											values.put("protocol", "0");
											values.put("status", "-1");
											Uri uri = Uri.parse("content://sms/");
											Uri result = NgnApplication.getContext().getContentResolver().insert(uri,values);
											int msg_id = Integer.parseInt(result.getLastPathSegment());
											int IsGroup = 0;
											NgnEngine.getInstance().getIxvoliaMessagingService().insertWifiEventToSCDB(msg_id,
													IsGroup,-1);
											IxvoliaMessagingUtil.sendMessageUpdateBroadcast(e164Num, "received");										
											if(!isNumberFromVisibleCdv){
												if (NgnEngine.getInstance().getConfigurationService()
													.getBoolean("NOTIFICATION_SETTINGS_PLAYTONE_VIBRATE_SMSMMS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", true)) {
													 IxvoliaMessagingUtil.sendNotificationUpdateBroacast(true, true);
												}
												else {
													 IxvoliaMessagingUtil.sendNotificationUpdateBroacast(false, true);
												}
											}
											if(SCRemoteTestUtil.getRemoteTestInProgress()) {
												SCTestResponseSender.notifyRecvSMS(e164Num, mMsgStream.toString());
											}
										}
										}
										else
										{
											RPMessage rpError = SMSEncoder.encodeError(smsData.getMR(), SMSCPhoneNumber, origPhoneNumber, false, errorCause);
											if(rpError != null) {
												long err_len = rpError.getPayloadLength();
												if(err_len > 0) {
													buffer = ByteBuffer.allocateDirect((int)err_len);
													long len = rpError.getPayload(buffer, buffer.capacity());
													MessagingSession m = new MessagingSession(mSipService.getSipStack());
													m.setToUri(SMSC);
													if(gServiceRoute!=null)
														m.addHeader("Route",gPscfHost+";"+gServiceRoute);
													else
														m.addHeader("Route",gPscfHost+";lr");
													m.addHeader("Content-Type", "application/vnd.3gpp.sms");
													m.addHeader("Transfer-Encoding", "binary");
													m.addHeader("In-Reply-To",callID);
													m.addCaps("+g.3gpp.smsip");
													m.send(buffer, len, config);
													m.delete();
												}
												rpError.delete();
											}
										}
									} 
									config.delete();
								} //end of processing normal sms deliver
							} else if(smsType == twrap_sms_type_t.twrap_sms_type_ack) {
								int mrNumAck = smsData.getMR();
								int msgId = 0;
								String replyTo = message.getSipHeaderValue("In-Reply-To");
								KinLog.i("SmartChat:NgnSipService",  "RP-ACK/SUBMIT REPORT  mrNum : "+mrNumAck+"replyTo: "+replyTo);
								if (!mWiFiMsgCallIDmap.isEmpty()) {
									String callID_FromMsgRP = mWiFiMsgCallIDmap.get(mrNumAck);
									mWiFiMsgCallIDmap.remove(mrNumAck);
								}
								if(SMSC == null) {
									imSession.reject(400, "Bad Request");
									return 0;
								}
								if(!SMSC.contains("sip:")) {
									imSession.reject(400, "Bad Request");
									return 0;
								}

								String dstNumber = null;
								synchronized (NgnMessagingSession.mWiFiNumMrmap) {
									if ((NgnMessagingSession.mWiFiNumMrmap.isEmpty()== false) && (NgnMessagingSession.mWiFiNumMrmap.containsKey(mrNumAck) == true)) {
										dstNumber = NgnMessagingSession.mWiFiNumMrmap.get(mrNumAck);								
										NgnMessagingSession.mWiFiNumMrmap.remove(mrNumAck);
										
									}
								}
								synchronized (NgnMessagingSession.mWiFiMsdIdMrmap) {
									if ((NgnMessagingSession.mWiFiMsdIdMrmap.isEmpty()== false) && (NgnMessagingSession.mWiFiMsdIdMrmap.containsKey(mrNumAck) == true)) {
										msgId = NgnMessagingSession.mWiFiMsdIdMrmap.get(mrNumAck);
										NgnMessagingSession.mWiFiMsdIdMrmap.remove(mrNumAck);									
									}
								}
								KinLog.d("SmartChat:NgnSipService", "DStnumber for RP-ACK: "+dstNumber);
								boolean updateDB =true;
								/* Stop the alarm waiting for the RP-ACK message */
								stopAlarmForWiFiRPACKMessage();
								if(SendSMSMessage.mChunkMessages != null) {
									imSession.accept();
									SendSMSMessage.sendNextChunkSms();
									return 0;
								} 
								int groupID =0;
								String messageTest = null;
								if(SendSMSMessage.wifiGroupCache !=null) {
									SendSMSMessage.wifiGroupCache.memberList.remove(SendSMSMessage.wifiGroupCache.memberList.iterator().next());
									messageTest = SendSMSMessage.wifiGroupCache.messageText;
									KinLog.d("SmartChat:NgnSipService", "Broadcast message memberList: "+SendSMSMessage.wifiGroupCache.memberList);
									SendSMSMessage.updateBroadcastWifiSmsStateSentInNative(msgId);
									NgnEngine.getInstance().getIxvoliaMessagingService().
													updateWifiEventToSCDB(msgId, -1);									
									if(SendSMSMessage.wifiGroupCache.memberList.size() > 0) {
										imSession.accept();
										SendSMSMessage.sendSmstoNextGroupMember(false);
										updateDB =false;
										
									}
									else {
										groupID = SendSMSMessage.wifiGroupCache.groupId;
										SendSMSMessage.wifiGroupCache = null;
										SendSMSMessage.updateBroadcastWiFiSmsStateSent(groupID, msgId);
									}
								}
								else {
									KinLog.d("SmartChat:NgnSipService", "Wifi Group cache is null");
								}
								KinLog.d("SmartChat:NgnSipService", "Wifi messaage GroupID "+groupID);
								if(updateDB == true) {
									if(mrNumAck == NgnMessagingSession.SMS_MR) {
										imSession.accept();
										if(groupID > 0) {
											SendSMSMessage.updateBroadcastWifiSmsStateSentInNative(msgId);
											SendSMSMessage.updateBroadcastWiFiSmsStateSent(groupID, msgId);
										}else {
											SendSMSMessage.updateWiFiSmsStateSent(msgId);
										}
										if(SCRemoteTestUtil.getRemoteTestInProgress()) {
											SCTestResponseSender.notifySMSStatus("success");
										}
										NgnEngine.getInstance().getIxvoliaMessagingService().
												updateWifiEventToSCDB(msgId, -1);									
										int connNetType = NgnNetworkService.getNetworkTypeConnect();		
										KinLog.i("SmartChat:NgnSipService",  "connNetType "+connNetType);
										AnalyticsUtil.onSMSEvent(AnalyticsUtil.EventType.MO, connNetType);
										KinLog.i("SmartChat:NgnSipService",  "Analytical for wifiUsage, Wifi SMS sent Sucessfully is updated");
										KinLog.d("SmartChat:NgnSipService", "Resend pending messages");
										 SendSMSMessage.resendAllPendingWiFiSms();
									}
									else {
										KinLog.i("SmartChat:NgnSipService",  "RP-ACK/SUBMIT REPORT  TP-MR = "+mrNumAck+" expected MR = "+NgnMessagingSession.SMS_MR);
										imSession.reject(488, "Not Acceptable");
										if(groupID < 0) {
											SendSMSMessage.updateWiFiSmsAsFailed(msgId);
										}else {
											SendSMSMessage.updateBroadcastWiFiSmsAsFailed(msgId, groupID, dstNumber, messageTest);
										}										
										NgnEngine.getInstance().getIxvoliaMessagingService().
													updateWifiEventToSCDB(msgId, 128);
										}
								
								}
							} else if(smsType == twrap_sms_type_t.twrap_sms_type_error) {
										int mrNumError = smsData.getMR();
										int rpCause = smsData.getCause();
										KinLog.i("SmartChat:NgnSipService",  "RP-ERROR/SUBMIT ERROR : mrNum : "+mrNumError+" Error Cause: "+rpCause);
										if(SMSC == null) {
											imSession.reject(400, "Bad Request");
											return 0;
										}
										if(!SMSC.contains("sip:")) {
											imSession.reject(400, "Bad Request");
											return 0;
										}

										imSession.accept();
										int msgId = 0 ;
										String dstNumber = null;
										synchronized (NgnMessagingSession.mWiFiNumMrmap) {
											if ((NgnMessagingSession.mWiFiNumMrmap.isEmpty()== false) && (NgnMessagingSession.mWiFiNumMrmap.containsKey(mrNumError) == true)) {
												dstNumber = NgnMessagingSession.mWiFiNumMrmap.get(mrNumError);										
												NgnMessagingSession.mWiFiNumMrmap.remove(mrNumError);
												
											}
											KinLog.i("SmartChat:NgnSipService",  "Dst number for RP-Error: "+dstNumber);
											// RP cause 10: messages to the destination are barred
											if(rpCause == 10)
											{
												String msg = String.format("Message are barred to %s",dstNumber);
												Intent msgBarredIntent = new Intent("com.selnevan.ello.TOAST_DISPLAY_MSG_BARRED");
												msgBarredIntent.putExtra("display-text", msg);
												NgnApplication.getContext().sendBroadcast(msgBarredIntent);												
											}
										}
										if(SCRemoteTestUtil.getRemoteTestInProgress()) {
											SCTestResponseSender.notifySMSStatus("non-2xx");
										}
										synchronized (NgnMessagingSession.mWiFiMsdIdMrmap) {
											if ((NgnMessagingSession.mWiFiMsdIdMrmap.isEmpty()== false) && (NgnMessagingSession.mWiFiMsdIdMrmap.containsKey(mrNumError) == true)) {
												msgId = NgnMessagingSession.mWiFiMsdIdMrmap.get(mrNumError);											
												NgnMessagingSession.mWiFiMsdIdMrmap.remove(mrNumError);
												
											}
										}
										if(SendSMSMessage.mChunkMessages != null)
										{
											KinLog.i("SmartChat:NgnSipService",  "Resetting mChunkmessages if it is not null ,when RP error is received");
											SendSMSMessage.mChunkMessages = null;
										}
										stopAlarmForWiFiRPACKMessage();
										NgnEngine.getInstance().getIxvoliaMessagingService().
											updateWifiEventToSCDB(msgId, 128);
										if(SendSMSMessage.wifiGroupCache !=null) {
											KinLog.i("SmartChat:NgnSipService",  "Failed for group member");
											String failedNum = SendSMSMessage.wifiGroupCache.sentNumber;
											int groupId = SendSMSMessage.wifiGroupCache.groupId;
											KinLog.d("SmartChat:NgnSipService", "Failed Number: "+failedNum);
											KinLog.i("SmartChat:NgnSipService",  "Received error for group messages");
											SendSMSMessage.updateBroadcastWiFiSmsAsFailed(msgId, groupId, failedNum, SendSMSMessage.wifiGroupCache.messageText);
											SendSMSMessage.updateBroadcastWifiSmsStateSentInNative(msgId);
											SendSMSMessage.wifiGroupCache.retrycnt= 0;
											SendSMSMessage.wifiGroupCache.memberList.remove(SendSMSMessage.wifiGroupCache.memberList.iterator().next());										
											KinLog.d("SmartChat:NgnSipService", "memberList size: "+SendSMSMessage.wifiGroupCache.memberList.size());
											if(SendSMSMessage.wifiGroupCache.memberList.size() >= 1) {
												SendSMSMessage.sendSmstoNextGroupMember(false);											
											}
											else {
												SendSMSMessage.updateBroadcastWiFiSmsStateSent(SendSMSMessage.wifiGroupCache.groupId, msgId);										
												SendSMSMessage.wifiGroupCache = null;											
												SendSMSMessage.resendAllPendingWiFiSms();
											}										
										}
										else
										{
											SendSMSMessage.updateWiFiSmsAsFailed(msgId);	
											SendSMSMessage.resendAllPendingWiFiSms();
										}
									}
								}

				}
				else{
					KinLog.i("SmartChat:NgnSipService",  "Enter else case");
					imSession.accept();
					content = bytes;

				}
				}
				if(content != null)
					mSipService.broadcastMessagingEvent(new NgnMessagingEventArgs(session.getId(), NgnMessagingEventTypes.INCOMING, e.getPhrase(), content, contentType),from,  NgnDateTimeUtils.now());

				break;
			}
			case tsip_ao_message:
			{
				MessagingSession session = e.getSession();
				SipMessage message = e.getSipMessage();
				short code = e.getCode();
				String phrase = e.getPhrase();
				int intMr = -1;
				String branch = null;
				KinLog.d("SmartChat:NgnSipService",  "OnMessagingEvent phrase: "+phrase);

				if (!phrase.equalsIgnoreCase("Transport_error"))
				{
				branch = message.getBranchValue();
				
					if(code >= 200)
					{
						if(message !=null) {
						KinLog.d("SmartChat:NgnSipService", "Message request branch value : "+branch+"  Code "+code);
						// message id follows the first 7 characters of the branch
						String messageId= branch.substring(7);
						KinLog.d("SmartChat:NgnSipService", "messageId received in 200Ok: "+messageId);
						String destNumber = message.getSipHeaderValue("To");
						KinLog.d("SmartChat:NgnSipService", "messageId received in 200Ok dstNo.: "+destNumber);
						
						NgnPendingSipUtils.handle200Ok(messageId,NgnMsrpUtil.getNumberFromUri(destNumber));
						NgnPendingSipUtils.updateOtherCacheAndDB(messageId);
						}

					}
					
				
				if(branch.contains(".")) {
					String msgMr = branch.substring(branch.indexOf(".") + 1,
							branch.length());
					intMr = Integer.parseInt(msgMr);
				}
				KinLog.i("SmartChat:NgnSipService", "OnMessageEvent: mrNum: "+intMr +"  retryAck: "+retryAckMr);
				if(branch.contains("SUB")){
					String msgMr = branch.substring(branch.indexOf("SUB") + 3,
											branch.length());
					intMr = Integer.parseInt(msgMr);
					String aocallID =  message.getSipHeaderValue("call-ID");	
				
					mWiFiMsgCallIDmap.put(intMr, aocallID);
					}
				}

				if(phrase.equalsIgnoreCase("Transport_error") && SCRemoteTestUtil.getRemoteTestInProgress()) {
					SCTestResponseSender.notifySMSStatus("timeout");
				}
				if(session != null) {
					if(code >= 200) {
						if (message != null) {
							KinLog.i("SmartChat:NgnSipService", "OnMessageEvent Broadcast event");
							mSipService.broadcastMessagingEvent(new NgnMessagingEventArgs(session.getId(), 
									((code >= 200 && code <=299) ? NgnMessagingEventTypes.SUCCESS : NgnMessagingEventTypes.FAILURE),
									e.getPhrase(), new byte[0], null),
									message.getSipHeaderValue("f"), 
									NgnDateTimeUtils.now());	
						}
					}
				}
				if(retryAckMr >=0 && (retryAckMr == intMr)){
					RegistrationRulesUtil.onRPError();
					retryAckMr = -1;
					if(SCRemoteTestUtil.getRemoteTestInProgress()) {
						SCTestResponseSender.notifySMSStatus("non-2xx");
					}
				}
				if(session!= null && code > 299 && message != null) {
							if(intMr>=0){
										KinLog.d("SmartChat:NgnSipService",  "tsip_ao_message :  branch:"+branch+"  intMr:"+intMr);
										int msgId = 0 ;
										synchronized (NgnMessagingSession.mWiFiMsdIdMrmap) {
											if ((NgnMessagingSession.mWiFiMsdIdMrmap.isEmpty()== false) && (NgnMessagingSession.mWiFiMsdIdMrmap.containsKey(intMr) == true)) {
												msgId = NgnMessagingSession.mWiFiMsdIdMrmap.get(intMr);											
												NgnMessagingSession.mWiFiMsdIdMrmap.remove(intMr);
												
											}
										}
										KinLog.d("SmartChat:NgnSipService", "Error response for msg-Id: "+msgId);
										if(SendSMSMessage.wifiGroupCache != null) {
											SendSMSMessage.updateBroadcastWiFiSmsAsFailed(msgId, SendSMSMessage.wifiGroupCache.groupId, SendSMSMessage.wifiGroupCache.sentNumber, SendSMSMessage.wifiGroupCache.messageText);
											SendSMSMessage.updateBroadcastWifiSmsStateSentInNative(msgId);
											if(SendSMSMessage.wifiGroupCache.memberList.size() <= 1)
											{
												SendSMSMessage.updateBroadcastWiFiSmsStateSent(SendSMSMessage.wifiGroupCache.groupId, msgId);
												SendSMSMessage.wifiGroupCache = null;
												KinLog.d("SmartChat:NgnSipService", "Clear the Wifi group cache");
											}
											else {
											SendSMSMessage.wifiGroupCache.memberList.remove(SendSMSMessage.wifiGroupCache.memberList.iterator().next());
											}
											KinLog.d("SmartChat:NgnSipService", "Received error response for Broadcast message");										
										}
										else {	
											SendSMSMessage.updateWiFiSmsAsFailed(msgId);
											if(SCRemoteTestUtil.getRemoteTestInProgress()) {
												SCTestResponseSender.notifySMSStatus("non-2xx");
											}
										}
										NgnEngine.getInstance().getIxvoliaMessagingService().
											updateWifiEventToSCDB(msgId, 128);
										SendSMSMessage.resendAllPendingWiFiSms();
							}
							KinLog.d("SmartChat:NgnSipService",  "MsgEvent: tsip_i_message");
				}
				else {
					KinLog.d("SmartChat:NgnSipService", "received success response for message");	
					startAlarmForWiFiRPACKMessage();
				}
				break;

			}

			default:
				break;
			}
			return 0;
		}


	}
	

}

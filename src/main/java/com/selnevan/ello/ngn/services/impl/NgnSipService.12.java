package com.selnevan.ello.ngn.services.impl;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.SystemClock;

import com.selnevan.ello.Engine;
import com.selnevan.ello.NativeService;
import com.selnevan.ello.activation.dto.KinLog;
import com.selnevan.ello.ngn.NgnApplication;
import com.selnevan.ello.ngn.NgnEngine;
import com.selnevan.ello.ngn.events.NgnNotificationMessageInfo;
import com.selnevan.ello.ngn.events.NgnSubscriptionEventArgs;
import com.selnevan.ello.ngn.events.NgnSubscriptionEventTypes;
import com.selnevan.ello.ngn.services.INgnSipService;
import com.selnevan.ello.ngn.sip.NgnAVSession;
import com.selnevan.ello.ngn.sip.NgnInviteSession;
import com.selnevan.ello.ngn.sip.NgnSipPrefrences;
import com.selnevan.ello.ngn.sip.NgnSipStack;
import com.selnevan.ello.ngn.sip.NgnSubscriptionSession;
import com.selnevan.ello.ngn.utils.NgnMsrpUtil;
import com.selnevan.ello.ngn.utils.NgnStringUtils;
import com.selnevan.ello.remotetester.SCRemoteTestUtil;
import com.selnevan.ello.remotetester.SCTestResponseSender;
import com.selnevan.ello.services.messaging.impl.IxvoliaMessagingService;
import com.selnevan.ello.ui.util.HandOverUtil;
import com.selnevan.ello.ui.util.RegistrationRulesUtil;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import org.doubango.tinyWRAP.SipCallback;
import org.doubango.tinyWRAP.SipMessage;
import org.doubango.tinyWRAP.StackEvent;
import org.doubango.tinyWRAP.SubscriptionEvent;
import org.doubango.tinyWRAP.SubscriptionSession;
import org.doubango.tinyWRAP.tinyWRAPConstants;
import org.doubango.tinyWRAP.tsip_subscribe_event_type_t;

public class NgnSipService implements INgnSipService,tinyWRAPConstants{
	public static NgnSipStack mSipStack;
	private static NgnSipPrefrences mPreferences;
	// keep alive interval in seconds
	private static int gPingTimer = 0;
	public static boolean isRegistering = false;
	public static boolean transportErrForRegDlg = false;
	public static boolean wifiDisabledDueToVoipCall = false;
	public static boolean simReady = false;


	public static class MySipCallback extends SipCallback {
		private final NgnSipService mSipService;
		private final static PendingIntent mAlarmSender = PendingIntent.getBroadcast(NgnApplication.getContext(), 0, refreshintent, 0);
		private final static PendingIntent mAlarmSubscribe = PendingIntent.getBroadcast(NgnApplication.getContext(), 0, Subscriberefreshintent, 0);
		private final static PendingIntent mkeepA = PendingIntent.getBroadcast(NgnApplication.getContext(), 0, keepaliveintent, 0);
		private static boolean isConference = false;

		@Override
		public int OnStackEvent(StackEvent e) {
			short code = e.getCode();
			KinLog.i("SmartChat:NgnSipService", "OnStackEvent: code = "+code);
			switch (code) {
				case 951: // stack started
				{
					/*
			     * Registration Start Timer is started  on tsip_event_code_stack_stopped. 
			     * This trigger is for retrying after registration due to this.
			     * On the Stack stated, Timer is stopped  
			     */
						mSipStack.setState(NgnSipStack.STACK_STATE.STARTED);
						wifiDisabledDueToVoipCall = false;
						KinLog.i("SmartChat:NgnSipService", "Stack started");
						stopStackStopTimer();
						stopAlarmTimerRegRetry();

						new Thread(new Runnable(){
							@Override
							public void run() {
								
							}
						}).start();
						break;
					}
				case 954: { // stack failed to start
					String phrase = e.getPhrase();
					KinLog.e("SmartChat:NgnSipService", String.format("Failed to start the stack. \nAdditional info:\n%s", phrase));
					mSipStack.setState(NgnSipStack.STACK_STATE.STOPPED);
					stopStackStopTimer();
					setAlarmTimerForRegRetry();
					mSipService.resetParameters();
					break;
				}

				case 955: { // stack failed to stop
					KinLog.e("SmartChat:NgnSipService", "Failed to stop the stack");
					mSipStack.setState(NgnSipStack.STACK_STATE.STARTED);
					setAlarmTimerForRegRetry();
					break;
				}
				case 953: { // stack stopped
						mSipStack.setState(NgnSipStack.STACK_STATE.STOPPED);
						transportErrForRegDlg = false;
						KinLog.i("SmartChat:NgnSipService", "Stack stopped");
						IxvoliaMessagingService.markAllOutboxSmsAsFailed();
						if(mSipStack.getIPSecState() == NgnSipStack.IPSEC_STATE.TUNNEL_UP){
							Engine.getInstance().getSipService().ipsecCloseTunnel();
						}else{
							KinLog.i("SmartChat:NgnSipService", "OnStackEvent SIM Status==> "+simReady);
							KinLog.i("SmartChat:NgnSipService", "OnStackEvent RegistrationRulesUtil.isRSSIHysterisisTimerRunning ==> "+RegistrationRulesUtil.isRSSIHysterisisTimerRunning);
							KinLog.i("SmartChat:NgnSipService", "OnStackEvent NgnEngine.getInstance().isStarted() ==> "+NgnEngine.getInstance().isStarted());
							KinLog.i("SmartChat:NgnSipService", "OnStackEvent RegistrationRulesUtil.isSocTimerRunning() ==> "+RegistrationRulesUtil.isSocTimerRunning());
							if(simReady && !RegistrationRulesUtil.isRSSIHysterisisTimerRunning && NgnEngine.getInstance().isStarted() && !RegistrationRulesUtil.isSocTimerRunning() ){
								KinLog.i("SmartChat:NgnSipService", "OnStackEvent tinyWRAPConstants.tsip_event_code_stack_stopped simReady true ");
								setAlarmTimerForRegRetry();
							}else{
								KinLog.i("SmartChat:NgnSipService", "OnStackEvent tinyWRAPConstants.tsip_event_code_stack_stopped simReady false ");
							}
						}
						mSipService.resetParameters();
						break;
					}

				case 956: { // stack disconnected
					KinLog.i("SmartChat:NgnSipService", "Stack disconnected");
					isRegistering = false;
					//stop keep alive interval timer and keep alive timeout timer
					stopKeepAliveAlarmTimer();
					stopKeepAlivetimeoutTimer();
					//stop qos update timer 
				    stopQosUpdateTimeOutTimer();
					KinLog.i("SmartChat:NgnSipService", "StackState = "+mSipStack.getState());
					new Thread(new Runnable(){
						@Override
						public void run() {
						}
					}).start();
					break;
				}

				case 957: { // keepalive received
					KinLog.i("SmartChat:NgnSipService", "Stack keepalive received");
					//stop keepalive timeout timer 
					stopKeepAlivetimeoutTimer();
					break;
				}
				case 958: { // IPSec interface up
					mSipStack.setIPSecState(NgnSipStack.IPSEC_STATE.TUNNEL_UP);
					KinLog.i("SmartChat:NgnSipService", "IPSec Tunnel is uplocal ip"+e.getPhrase());
					mPreferences.setLocalIP(e.getPhrase());
					new Thread(new Runnable(){
						@Override
						public void run() {
							// IPSec tunnel is established, so the stack can be started
							mSipService.start();
						}
					}).start();
					break;
				}
				case 959: { // IPSec interface down
					/*
					 * Registration Start Timer is started  on tsip_event_code_stack_stopped or tsip_event_code_ipsec_dst_unreachable.
					 * This trigger is for retrying after registration due to this.
					 * On the Stack stated, Timer is stopped
					 */
					mSipStack.setIPSecState(NgnSipStack.IPSEC_STATE.TUNNEL_DOWN);
					if(simReady && !RegistrationRulesUtil.isRSSIHysterisisTimerRunning && NgnEngine.getInstance().isStarted() && !RegistrationRulesUtil.isSocTimerRunning() ){
						KinLog.i("SmartChat:NgnSipService", "OnStackEvent tinyWRAPConstants.tsip_event_code_ipsec_intf_down simReady true ");
						setAlarmTimerForRegRetry();
					}else{
						KinLog.i("SmartChat:NgnSipService", "OnStackEvent tinyWRAPConstants.tsip_event_code_ipsec_intf_down simReady fasle ");
					}
					break;
				}
				case 960: { // IPSec destination unreachable
					KinLog.i("SmartChat:NgnSipService", "ipsec dst unreachable");
					isRegistering = false;
					//stop keep alive interval timer and keep alive timeout timer
					stopKeepAliveAlarmTimer();
					stopKeepAlivetimeoutTimer();
					//stop qos update timer 
				    stopQosUpdateTimeOutTimer();
					mSipStack.setIPSecState(NgnSipStack.IPSEC_STATE.TUNNEL_DOWN);
					KinLog.i("SmartChat:NgnSipService", "StackState = "+mSipStack.getState());
					RegistrationRulesUtil.setCurrentRegStatus(RegistrationRulesUtil.RegistrationStatus.STATUS_NOT_REGISTERED);
					if(mSipStack.getState() != NgnSipStack.STACK_STATE.STOPPING && mSipStack.getState() != NgnSipStack.STACK_STATE.STOPPED 
							&& mSipStack.getState() != NgnSipStack.STACK_STATE.NONE){
						new Thread(new Runnable(){
							@Override
							public void run() {
								if(simReady && !RegistrationRulesUtil.isRSSIHysterisisTimerRunning && NgnEngine.getInstance().isStarted() && !RegistrationRulesUtil.isSocTimerRunning() ){
									KinLog.i("SmartChat:NgnSipService", "OnStackEvent tinyWRAPConstants.tsip_event_code_ipsec_intf_down simReady true ");
									setAlarmTimerForRegRetry();
								}else{
									KinLog.i("SmartChat:NgnSipService", "OnStackEvent tinyWRAPConstants.tsip_event_code_ipsec_intf_down simReady false ");
								}
							}
						}).start();
					}else{
						KinLog.i("SmartChat:NgnSipService","Stack is already stopped or in the stopping state");
						if(simReady && !RegistrationRulesUtil.isRSSIHysterisisTimerRunning && NgnEngine.getInstance().isStarted() && !RegistrationRulesUtil.isSocTimerRunning ){
							KinLog.i("SmartChat:NgnSipService", "OnStackEvent tinyWRAPConstants.tsip_event_code_ipsec_intf_down simReady true ");
							setAlarmTimerForRegRetry();
						}else{
							KinLog.i("SmartChat:NgnSipService", "OnStackEvent tinyWRAPConstants.tsip_event_code_ipsec_intf_down simReady false ");
						}
					}

					break;
				}
				case 961 : { // shorten the IPSec dead peer detection interval
					setIpsecDPDTimer(10000);
					break;
				}
				case 962:{ // restore the normal IPSec dead peer detection interval
					setIpsecDPDTimer(59000);
					break;
				}
				default:
					break;
			}
			return 0;
		}

		@Override
		public int OnSubscriptionEvent(SubscriptionEvent e) {
			if(mSipStack != null && mSipStack.getState() != NgnSipStack.STACK_STATE.STARTED)
			{
				KinLog.e("SmartChat:NgnSipService", "Ignoring inbound subscribe events when stack is not started");
				return 0;
			}
			tsip_subscribe_event_type_t type = e.getType();
			SubscriptionSession _session = e.getSession();
			short code = e.getCode();
			String phrase = e.getPhrase();
			KinLog.i("SmartChat:NgnSipService", "OnSubscriptionEvent type: "+type);
			switch(type){
			case tsip_ao_subscribe:
			{
				KinLog.d("SmartChat:NgnSipService", "Subscribe response received");
				SipMessage message = e.getSipMessage();
				if(code == 200) {
					KinLog.d("SmartChat:NgnSipService", "200 OK for subscribe is received");
					String expireValue = message.getSipHeaderValue("Expires");
					KinLog.d("SmartChat:NgnSipService", "Subscribe response expire header: " + expireValue);
					if(expireValue == null) {
						String contactHeader = message.getSipHeaderValue("Contact");
						KinLog.d("SmartChat:NgnSipService", "Subscribe response contact: " + contactHeader);
						if(contactHeader != null && contactHeader.contains("expires")) {
							int expiresIndex = contactHeader.lastIndexOf("expires=");
							if(expiresIndex >= 0) {
								expireValue = contactHeader.substring(expiresIndex + "expires=".length(), contactHeader.length());
							}
						}
					}
					KinLog.i("SmartChat:NgnSipService", "Final expire value: " + expireValue);
					if(expireValue != null){
						try {
							int expireTimer = Integer.parseInt(expireValue.trim());
							KinLog.d("SmartChat:NgnSipService", "Subscribe response received expire value: "+expireTimer+" string: "+expireValue);
							setSubscribeTimer((expireTimer/2)*1000);
						} catch (NumberFormatException nfe) {
							KinLog.e("SmartChat:NgnSipService", "Invalid expire value in subscribe response: " + expireValue);
						}
					}
					if(isConference) {
						NgnAVSession.getSession(NgnAVSession.getConferenceSession().getId()).setReferredState(NgnInviteSession.ReferredState.REFERRED);
					}
				} else if (code >= 300 && code <=699) {
					KinLog.d("SmartChat:NgnSipService", "3XX-6XX response is received for subscribe");
					if(isConference) {
						new Thread(new Runnable(){
							@Override
							public void run() {
							}
						}).start();
					}
				}
			}
			break;
		case tsip_i_notify:{
			SipMessage message = e.getSipMessage();
			if(message != null && _session != null){
				String contentType = message.getSipHeaderValue("c");
				String confUri = message.getSipHeaderValue("From");
				byte[] content = message.getSipContent();
				if(content !=null){
					String tempString = new String(content);
					KinLog.d("SmartChat:NgnSipService", "SipContent : "+tempString);
					KinLog.d("SmartChat:NgnSipService", "Conference Uri received in Notify: "+confUri);
					if(NgnStringUtils.equals(contentType, "application/reginfo+xml", true)){
						KinLog.i("SmartChat:NgnSipService","Notify for registration");
						NgnNotificationMessageInfo messageInfo = NgnSipService.parseNotifyXML(tempString);
						if(messageInfo!=null && messageInfo.event!=null && messageInfo.contactState!=null && messageInfo.regState!=null){
							KinLog.d("SmartChat:NgnSipService", "Notification message detail : ContactState : "+messageInfo.contactState+" Event : "+messageInfo.event+" ExpiryTime : "+messageInfo.expiryTime);
							if(NgnNetworkService.isCellularCallExists(NgnApplication.getContext()) && messageInfo.expiryTime != 0){
								KinLog.d("SmartChat:NgnSipService", "Cellular Call exist. Start notifiy expiry timer");
								RegistrationRulesUtil.startAlarmForNotifyExpiryTimer(messageInfo.expiryTime);
							}
							if(messageInfo.event.equalsIgnoreCase("shortened")){
								KinLog.i("SmartChat:NgnSipService", "Notify received for shortened");
								if(SCRemoteTestUtil.getRemoteTestInProgress()){
									SCTestResponseSender.notifyRegnStatus("Shortened");
								}
							}
							//If the trigger is coming from the handover timer, the notify will not process any action.
							if(!HandOverUtil.isHOTrigger()){
								if(messageInfo.contactState.equalsIgnoreCase("terminated") || messageInfo.regState.equalsIgnoreCase("terminated")){
									KinLog.i("SmartChat:NgnSipService", "Notify received for terminated");
									RegistrationRulesUtil.onNotifyDeactivated();
								}else{
									if(messageInfo.event.equalsIgnoreCase("shortened")){
										KinLog.i("SmartChat:NgnSipService", "Notify received for shortened");
										RegistrationRulesUtil.onNotifyShortened();
									}else if(messageInfo.event.equalsIgnoreCase("deactivated")){
										KinLog.i("SmartChat:NgnSipService", "Notify received for deactivated");
										RegistrationRulesUtil.onNotifyDeactivated();
									}
								}
							}
						}else{
							KinLog.e("SmartChat:NgnSipService", "After pasrsingNotifyXML message info or some of the parameters are null");
						}
					}else if(NgnStringUtils.equals(contentType, "application/watcherinfo+xml", true)){


					}
					else if(NgnStringUtils.equals(contentType, "application/conference-info+xml", true)) {
						KinLog.d("SmartChat:NgnSipService","Receive notify request for Conference");
						ArrayList<String> uri_array = new ArrayList<String>();
						ArrayList<String> status_array = new ArrayList<String>();
						String URI;
						String status;
						String temp_URI;
						int found =0;
						while((found = tempString.indexOf("user entity", found)) != -1){
							int i = tempString.indexOf(">", found);
							String sub = tempString.substring(found, i);
							int j = sub.lastIndexOf("\"");
							if(j < 1){
								j = sub.lastIndexOf(" state") -1;
							}
							URI = sub.substring(sub.indexOf("=")+2, j);
							int k = tempString.indexOf("<status>",found);
							int m = tempString.indexOf(">", k);
							sub = tempString.substring(m);
							KinLog.i("SmartChat:NgnSipService", "sub string: "+sub);
							j = sub.lastIndexOf("\"");
							if(j < 1){
								j = sub.indexOf("<");
							}
							KinLog.i("SmartChat:NgnSipService", "index value for status: "+j);
							status = sub.substring(1, j);
							uri_array.add(URI);
							status_array.add(status);
							KinLog.d("SmartChat:NgnSipService","URI ==>" +URI);
							KinLog.d("SmartChat:NgnSipService","status ==>" +status);
							found = i;
						}
						String temp_status;
						for(int k= 0; k<status_array.size(); k++){
							temp_status = status_array.get(k);
							KinLog.d("SmartChat:NgnSipService", "temp_status: "+temp_status);
							if(temp_status.equalsIgnoreCase("Terminated") || temp_status.equalsIgnoreCase("Terminate") || temp_status.equalsIgnoreCase("disconnected")){
								long duration = 0;
								temp_URI = uri_array.get(k);
								temp_URI = NgnMsrpUtil.getValidSipUri(temp_URI);
								KinLog.d("SmartChat:NgnSipService", "temp_status URI: "+uri_array.get(k)+" temp_URI: "+temp_URI);
								//Acquire lock to conference_Member
								synchronized(NgnAVSession.conference_Member)
								{
									Iterator<Map.Entry<String, Long>> entries = NgnAVSession.conference_Member .entrySet().iterator();
									while (entries.hasNext()) {
										Map.Entry<String, Long> entry = entries.next();
										String uri = entry.getKey();
										duration = entry.getValue();
										KinLog.d("SmartChat:NgnSipService", "duration: "+duration);
										if(uri.equalsIgnoreCase(temp_URI)){
											duration = new Date().getTime() - duration;
											NativeService.insertVoiceChatEvent(duration,4, uri_array.get(k), true, 2);
											NgnAVSession.conference_Member.remove(uri);
											break;
										}
									}
								}
							}
						}
						if(isConference) {
							KinLog.d("SmartChat:NgnSipService","Seding REFER to conference participants");
							NgnAVSession sess = NgnAVSession.getConferenceSession();
							if(sess != null) {
								NgnAVSession.sendRefer(sess.getId());
							}
							isConference = false;
						}
					}else if(NgnStringUtils.equals(contentType, "application/vnd.radisys.msml-dialog-base+xml", true)) {
						KinLog.i("SmartChat:NgnSipService","Sip Info received for Camel setup");
						NgnSipService.parseCamelSetUpXML(tempString);
					}

					NgnSubscriptionSession ngnSession = NgnSubscriptionSession.getSession(_session.getId());
					NgnSubscriptionEventArgs eargs = new NgnSubscriptionEventArgs(
							_session.getId(),
							NgnSubscriptionEventTypes.INCOMING_NOTIFY,
							code, 
							phrase, 
							content, 
							contentType,
							(ngnSession == null) ? NgnSubscriptionSession.EventPackageType.None : ngnSession.getEventPackage());	
					mSipService.broadcastSubscriptionEvent(eargs);
				}
			}
			
		}

		break;
		default:
			break;
		}
			return 0;
		}

		public static void setAlarmTimer(int interval) {
			KinLog.d("SmartChat:NgnSipService","setAlarmTimer AlarmEvent for interval : " +interval);
			AlarmManager alarmManager = (AlarmManager) NgnApplication.getContext().getSystemService(Context.ALARM_SERVICE);
			alarmManager.cancel(mAlarmSender);
			alarmManager.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + interval,mAlarmSender);
		}
		
		public static void setSubscribeTimer(int interval) {
			KinLog.d("SmartChat:NgnSipService","setSubscribeTimer AlarmEvent for interval : " +interval);
			if (interval != 0) {
			    AlarmManager alarmManager = (AlarmManager) NgnApplication.getContext().getSystemService(Context.ALARM_SERVICE);
			    alarmManager.cancel(mAlarmSubscribe);
			    alarmManager.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + interval,mAlarmSubscribe);
			}
		}
		
		public static void setKeepAliveTimer() {
			KinLog.d("SmartChat:NgnSipService","setKeepAliveTimer ");
			if (NgnApplication.getContext() != null) {
			    KinLog.d("SmartChat:NgnSipService","setKeepAliveTimer context is not null");
			    AlarmManager alarmManager = (AlarmManager)NgnApplication.getContext().getSystemService(Context.ALARM_SERVICE);
			    alarmManager.cancel(mkeepA);
			    alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + gPingTimer* 1000,mkeepA);
			}
		}
	}
}

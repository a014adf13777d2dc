package com.selnevan.ello.ngn.services.impl;
import android.content.Intent;
import android.os.PowerManager;
import android.text.TextUtils;

import com.selnevan.ello.Engine;
import com.selnevan.ello.ICarrierRules;
import com.selnevan.ello.activation.dto.KinLog;
import com.selnevan.ello.analytics.AnalyticsLogger;
import com.selnevan.ello.analytics.AnalyticsUtil;
import com.selnevan.ello.analytics.UnknownWifiCallIDException;
import com.selnevan.ello.ngn.NgnApplication;
import com.selnevan.ello.ngn.NgnEngine;
import com.selnevan.ello.ngn.events.NgnInviteEventArgs;
import com.selnevan.ello.ngn.events.NgnInviteEventTypes;
import com.selnevan.ello.ngn.events.NgnPublicationEventArgs;
import com.selnevan.ello.ngn.events.NgnPublicationEventTypes;
import com.selnevan.ello.ngn.events.NgnRegistrationEventArgs;
import com.selnevan.ello.ngn.events.NgnRegistrationEventTypes;
import com.selnevan.ello.ngn.events.NgnSubscriptionEventArgs;
import com.selnevan.ello.ngn.events.NgnSubscriptionEventTypes;
import com.selnevan.ello.ngn.services.INgnConfigurationService;
import com.selnevan.ello.ngn.services.INgnSipService;
import com.selnevan.ello.ngn.sip.NgnAVSession;
import com.selnevan.ello.ngn.sip.NgnInviteSession;
import com.selnevan.ello.ngn.sip.NgnInviteSession.InviteState;
import com.selnevan.ello.ngn.sip.NgnMessagingSession;
import com.selnevan.ello.ngn.sip.NgnMsrpSession;
import com.selnevan.ello.ngn.sip.NgnMsrpSession.MSRPConnectionState;
import com.selnevan.ello.ngn.sip.NgnPublicationSession;
import com.selnevan.ello.ngn.sip.NgnRegistrationSession;
import com.selnevan.ello.ngn.sip.NgnSipPrefrences;
import com.selnevan.ello.ngn.sip.NgnSipSession;
import com.selnevan.ello.ngn.sip.NgnSipSession.ConnectionState;
import com.selnevan.ello.ngn.sip.NgnSipStack;
import com.selnevan.ello.ngn.sip.NgnSipStack.STACK_STATE;
import com.selnevan.ello.ngn.sip.NgnSubscriptionSession;
import com.selnevan.ello.ngn.sip.NgnSubscriptionSession.EventPackageType;
import com.selnevan.ello.ngn.utils.NgnConfigurationEntry;
import com.selnevan.ello.ngn.utils.NgnIntentUtils;
import com.selnevan.ello.ngn.utils.NgnMsrpUtil;
import com.selnevan.ello.ngn.utils.NgnStringUtils;
import com.selnevan.ello.ngn.utils.NgnUriUtils;
import com.selnevan.ello.provider.ProviderUtil;
import com.selnevan.ello.remotetester.SCRemoteTestUtil;
import com.selnevan.ello.remotetester.SCTestResponseSender;
import com.selnevan.ello.ui.util.AVChat;
import com.selnevan.ello.ui.util.AppLibIntf;
import com.selnevan.ello.ui.util.HandOverUtil;
import com.selnevan.ello.ui.util.RegistrationRulesUtil;
import java.io.ByteArrayOutputStream;
import java.util.Iterator;
import java.util.Map;
import org.doubango.tinyWRAP.DialogEvent;
import org.doubango.tinyWRAP.SipCallback;
import org.doubango.tinyWRAP.SipMessage;
import org.doubango.tinyWRAP.SipSession;
import org.doubango.tinyWRAP.tinyWRAPConstants;

/**
 * SIP service over the tinyWRAP stack. Registration state, timers and the registration dialog are
 * held in static fields, so every instance and the callback below share one registration.
 */
public class NgnSipService implements INgnSipService, tinyWRAPConstants {

	private final INgnConfigurationService mConfigurationService;
	
	/**
	 * Static so that MySipCallback, a static nested class, can reach the stack and the
	 * registration session without holding a service instance.
	 */
	public static NgnSipStack mSipStack;
	private static NgnSipPrefrences mPreferences;
	public static NgnRegistrationSession mRegSession;
	private static NgnSubscriptionSession regSubscribeSession;
	
	/**
	 * Released on Connected, Transport error and Terminated for the registration dialog, and only
	 * while it is held, so a second release on the same dialog never happens.
	 */
	private static PowerManager.WakeLock mRegistrationLock;
		
	private static int gPingTimer = 0; 
	private static int gRefresh = 0;
	
	/**
	 * isAppRegistered becomes true only on Connected for the registration dialog. Transport error
	 * never sets it false; only Terminating and Terminated do.
	 */
	public static boolean isAppRegistered = false;
	public static boolean isRegistering = false;
	public static String routeHeader = null;
	public static String gServiceRoute = null;
	public static String gPscfHost = null;
	static public boolean transportErrForRegDlg = false;
	static public boolean transportErrForInviteDlg = false;

	public static boolean isDeRegistering = false;
	/**
	 * Starts true. It is cleared on a successful registration and set true again only on
	 * Terminated when isDeRegistering was set beforehand.
	 */
	public static boolean isAppDeRegistered = true;
	/**
	 * Reset to 5000 on every successful registration, so a retry delay grown elsewhere starts over
	 * once the client is registered.
	 */
	public static long gRegRetryTime = 5000l;
	
	public static String Conference_URI = "";
	private static ICarrierRules mIcrInstance =null;
	
	/**
	 * Receives dialog events from the native stack and turns them into session state changes,
	 * analytics calls and broadcasts.
	 */
	public static class MySipCallback extends SipCallback {
		private final NgnSipService mSipService;
		
		static Intent intent = new Intent("com.selnevan.ello.ALARM_RECEIVED_PING");
			    
		/**
		 * Matches the event's session id against the registration session, then AV, MSRP,
		 * publication and subscription sessions in that order, and acts on the first match only.
		 * Events without a base session are dropped. Always returns 0.
		 */
		@Override
		public int OnDialogEvent(DialogEvent e) {
			final String phrase = e.getPhrase();
			short code = e.getCode();
			final SipSession session = e.getBaseSession();
			NgnSipSession mySession = null;
			if (session != null) {
				final long sessionId = session.getId();
				final SipMessage message = e.getSipMessage();
				// If the event carries a SIP response, its status code is used; otherwise the
				// dialog event code is used. Broadcasts report this value, while the switch uses
				// the raw dialog event code.
				short __code = (message != null && message.isResponse()) ? message.getResponseCode() : code;
				KinLog.d("SmartChat:NgnSipService", String.format("OnDialogEvent (%d,%s,%d)", __code, phrase, sessionId));
				
				// Cases follow the dialog event codes labelled below. Any other code is ignored.
				switch (code) {
					/* === Connecting === */
					case 900:
					{
						// The guard applies only when a stack exists. With mSipStack null,
						// connecting events are still processed.
						if (mSipStack != null && mSipStack.getState() != STACK_STATE.STARTED){
							 KinLog.e("SmartChat:NgnSipService","Ignoring inbound dialog connecting events when stack is not started");
							break;
						}
						
						if (mRegSession != null && mRegSession.getId() == sessionId) {
							mRegSession.setConnectionState(ConnectionState.CONNECTING);
							mSipService.broadcastRegistrationEvent(new NgnRegistrationEventArgs(sessionId,
									NgnRegistrationEventTypes.REGISTRATION_INPROGRESS, code, phrase));
						} else if ((mySession = NgnAVSession.getSession(sessionId)) != null) {
							((NgnAVSession)mySession).setConnectionState(ConnectionState.CONNECTING);
							((NgnAVSession)mySession).setState(InviteState.INPROGRESS);
	    					KinLog.e("SmartChat:NgnSipService","InviteState.INPROGRESS callCategory"+((NgnAVSession)mySession).getCallCategory());
	    					// Paired with the decrement on Terminated. Both skip category 1, so a
	    					// category 1 call never changes the count.
	    					if ((NgnAVSession)mySession != null && ((NgnAVSession)mySession).getCallCategory()!= 1 ){
	    						KinLog.d("SmartChat:NgnSipService","OnDialogEvent call count increment");
	    						
	    						e.incrCallCount();
	    					}
							mSipService.broadcastInviteEvent(new NgnInviteEventArgs(sessionId,
									NgnInviteEventTypes.INPROGRESS, ((NgnAVSession)mySession).getMediaType(), phrase),
									__code,
									((NgnAVSession)mySession).getRemotePartyUri(),((NgnAVSession)mySession).getCallCategory());
						}
						else if ((mySession = NgnMsrpSession.getSession(sessionId)) != null) {
							((NgnMsrpSession)mySession).setConnectionState(ConnectionState.CONNECTING);
							((NgnMsrpSession)mySession).setState(InviteState.INPROGRESS);
							mSipService.broadcastInviteEvent(new NgnInviteEventArgs(sessionId,
									NgnInviteEventTypes.INPROGRESS, ((NgnMsrpSession)mySession).getMediaType(), phrase),
									__code,
									((NgnMsrpSession)mySession).getRemotePartyUri());
						}
						else if ((mySession = NgnPublicationSession.getSession(sessionId)) != null) {
							((NgnPublicationSession)mySession).setConnectionState(ConnectionState.CONNECTING);
							mSipService.broadcastPublicationEvent(new NgnPublicationEventArgs(sessionId,
									NgnPublicationEventTypes.PUBLICATION_INPROGRESS, code, phrase));
						}
						else if ((mySession = NgnSubscriptionSession.getSession(sessionId)) != null) {
							((NgnSubscriptionSession)mySession).setConnectionState(ConnectionState.CONNECTING);
							mSipService.broadcastSubscriptionEvent(new NgnSubscriptionEventArgs(sessionId,
									NgnSubscriptionEventTypes.SUBSCRIPTION_INPROGRESS, code, phrase,
										null,null, ((NgnSubscriptionSession)mySession).getEventPackage()));
						}
						
						break;
					}

					/* === Connected === */
					case 901:
					{
						// Ignored events still fall through to logRcsRegister after this if/else.
						if (mSipStack != null && mSipStack.getState() != STACK_STATE.STARTED){
							 KinLog.e("SmartChat:NgnSipService","Ignoring inbound dialog connecting events when stack is not started");
						}
						else {
							Engine.getInstance();
							
							boolean isKeepEnabled = Engine.getInstance().getConfigurationService().getBoolean("NETWORK_USE_KEEPALIVE.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", true);
							// Checked before the session id. A periodic re-register only re-arms
							// the refresh and keep-alive timers and releases the wake lock. It
							// sends no REGISTRATION_OK and no new reg subscription.
							if(phrase.equalsIgnoreCase("Periodic SIP Register")){
								KinLog.i("SmartChat:NgnSipService","Read the refresh value");
								gRefresh = message.getRefreshValue();
								// The refresh value is multiplied by 1000, so a refresh of 600 is
								// passed as 600000.
								setAlarmTimer(gRefresh*1000);
								if(isKeepEnabled){
									int tmp = message.getKeepAlive(); 
									KinLog.i("SmartChat:NgnSipService","message.keepalive in case of periodicReg : "+tmp);
								
									// Keep-alive clamp: 1..20 becomes 20. Zero, negatives and
									// exactly 21 fall back to NETWORK_PING_TIMER (default 120).
									// Values above 21 are used as received, e.g. 30 stays 30.
									if (tmp > 0 && tmp < 21){
											tmp = 20;
									}else if(tmp <= 21){
											tmp = mSipService.mConfigurationService.getInt("NETWORK_PING_TIMER.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", 120);
									}
									gPingTimer = tmp;
									KinLog.i("SmartChat:NgnSipService","Sending keep alive after periodic reg pingTimer = "+gPingTimer);
									setKeepAliveTimer();
								}
								if(mRegistrationLock != null && mRegistrationLock.isHeld()){
									KinLog.i("SmartChat:NgnSipService","BENCHMARKING Wakelock mRegistrationLock Released wake lock");
									mRegistrationLock.release();
								}
							}
							
							else if (mRegSession != null && mRegSession.getId() == sessionId) {
								if(mRegistrationLock != null && mRegistrationLock.isHeld()){
									KinLog.i("SmartChat:NgnSipService","BENCHMARKING Wakelock mRegistrationLock Released wake lock");
									mRegistrationLock.release();
								}
								mRegSession.setConnectionState(ConnectionState.CONNECTED);
								if(SCRemoteTestUtil.getRemoteTestInProgress()){
									SCTestResponseSender.notifyRegnStatus("Registered");							
								 }
								
								// The preferred identity is applied only when non-empty, so an
								// empty value leaves the current default identity in place.
								String _defaultIdentity =   mSipStack.getPreferredIdentity();
								if(!NgnStringUtils.isNullOrEmpty(_defaultIdentity)){
									mSipService.setDefaultIdentity(_defaultIdentity);
								}
								isAppRegistered = true;
								isAppDeRegistered = false;
								// Registration succeeded, so the retry delay goes back to its
								// starting value before the retry alarm is stopped below.
								gRegRetryTime = 5000L;
								isRegistering = false;
								 // Host and port joined with a colon, e.g. host "h" and port 5060
								 // give "h:5060".
								 gPscfHost = mPreferences.getPcscfHost()+":"+mPreferences.getPcscfPort();

								 gServiceRoute = message.getSipHeaderValue("Service-Route");
								
								RegistrationRulesUtil.updateRegistrationStatus();
								mSipService.broadcastRegistrationEvent(new NgnRegistrationEventArgs(sessionId,
										NgnRegistrationEventTypes.REGISTRATION_OK, __code, phrase));
								// The retry alarm is stopped before the refresh alarm is armed, so
								// the two never run together after a successful registration.
								stopAlarmTimerRegRetry();								
								gRefresh = message.getRefreshValue();
								setAlarmTimer(gRefresh*1000);
								// With a Service-Route the header is "host:port;<Service-Route
								// value>". Without one it falls back to "host:port;lr".
								if (gServiceRoute != null) {
									 routeHeader = mPreferences.getPcscfHost()+":"+mPreferences.getPcscfPort() + ";" + gServiceRoute;
										}
									else {
										routeHeader = mPreferences.getPcscfHost()+":"+mPreferences.getPcscfPort()+";lr";
									}
								if(isKeepEnabled){
									int tmp = message.getKeepAlive(); 
									KinLog.i("SmartChat:NgnSipService","message.keepalive "+tmp);
										
										if(tmp > 0 && tmp < 21){
											tmp = 20;
										}else if(tmp <= 21){
											tmp = mSipService.mConfigurationService.getInt("NETWORK_PING_TIMER.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", 120);
										}
									gPingTimer = tmp;
									KinLog.i("SmartChat:NgnSipService","Sending keep alive = "+gPingTimer);
									setKeepAliveTimer();
								}
								ProviderUtil.sendDisplayDeliveredNotificationOnReregister(NgnApplication.getContext());
								String uri = mRegSession.getFromUri() ;
								// A new reg-event subscription is created on every successful
								// registration. Terminated for the registration dialog deletes it
								// and clears the field.
								regSubscribeSession = NgnSubscriptionSession.createOutgoingSession(mSipStack, mRegSession.getFromUri(), EventPackageType.Reg);
								
								if (regSubscribeSession.subscribe()) {
									KinLog.i("SmartChat:NgnSipService","Sending Subscribe Successfull");
								}
								else {
									KinLog.w("SmartChat:NgnSipService","Sending Subscribe UnSuccessfull");
								}
								
							}
							else if ((mySession = NgnAVSession.getSession(sessionId)) != null) {
								// A handover trigger arrives as a Connected event on the call's
								// dialog. It returns before any state change or broadcast, and
								// only raises the automatic handout intent when HANDOUT_STATUS is
								// automatic.
								if(phrase.equalsIgnoreCase("Trigger Handover")){
									int hoStatus =  Engine.getInstance().getConfigurationService().getInt("HANDOUT_STATUS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", 0);
									KinLog.e("SmartChat:NgnSipService","Trigger Handover hoStatus: "+hoStatus);
									if(hoStatus == AVChat.HANDOUT_AUTOMATIC){
										Intent intent = new Intent("com.selnevan.ello.TRIGGER_HANDOUT_AUTOMATIC");
										NgnApplication.getContext().sendBroadcast(intent);
									}
									return 0;
									}
								((NgnAVSession)mySession).setConnectionState(ConnectionState.CONNECTED);
								((NgnAVSession)mySession).setState(InviteState.INCALL);
								String remotePartyUri = null;
								// An incoming call in category 2 or 3 with an empty caller id is
								// shown as "Private Number" instead of its remote URI. Terminated
								// applies the same rule.
								if(TextUtils.isEmpty(((NgnAVSession)mySession).getCallerId()) && ((NgnAVSession)mySession).isMTVoiceCall && (((NgnAVSession)mySession).getCallCategory()== 2 || ((NgnAVSession)mySession).getCallCategory()== 3))
								{
									KinLog.d("SmartChat:NgnSipService", " SET  PRIAVTE_NUMBER_STRING : "+ ((NgnAVSession)mySession).getCallerId() );
									remotePartyUri="Private Number";
								}else
								{
								    remotePartyUri=((NgnAVSession)mySession).getRemotePartyUri();
								}
								RegistrationRulesUtil.runRSSITimer();
								KinLog.d("SmartChat:NgnSipService", "mySession.getRemotePartyUri() : "+ remotePartyUri + " myAVSession.sessionID " + ((NgnAVSession)mySession).getId()+" callCategory "+((NgnAVSession)mySession).getCallCategory());
								mSipService.broadcastInviteEvent(new NgnInviteEventArgs(sessionId,
										NgnInviteEventTypes.CONNECTED, ((NgnAVSession)mySession).getMediaType(), phrase),
										__code,
										remotePartyUri,((NgnAVSession)mySession).getCallCategory());
								
								
							}
							else if ((mySession = NgnMsrpSession.getSession(sessionId)) != null) {
								((NgnMsrpSession)mySession).setConnectionState(ConnectionState.CONNECTED);
								((NgnMsrpSession)mySession).setState(InviteState.INCALL);
								String remotePartyUri=((NgnMsrpSession)mySession).getRemotePartyUri();
								
								KinLog.d("SmartChat:NgnSipService", "mySession.getRemotePartyUri() : "+ remotePartyUri );
								
								mSipService.broadcastInviteEvent(new NgnInviteEventArgs(sessionId,
										NgnInviteEventTypes.CONNECTED, ((NgnMsrpSession)mySession).getMediaType(), phrase),
										__code,
										remotePartyUri);
							}
							else if ((mySession = NgnPublicationSession.getSession(sessionId)) != null) {
								((NgnPublicationSession)mySession).setConnectionState(ConnectionState.CONNECTED);
								mSipService.broadcastPublicationEvent(new NgnPublicationEventArgs(sessionId,
										NgnPublicationEventTypes.PUBLICATION_OK, __code, phrase));
							}
							else if ((mySession = NgnSubscriptionSession.getSession(sessionId)) != null) {
								((NgnSubscriptionSession)mySession).setConnectionState(ConnectionState.CONNECTED);
								mSipService.broadcastSubscriptionEvent(new NgnSubscriptionEventArgs(sessionId,
										NgnSubscriptionEventTypes.SUBSCRIPTION_OK, __code, phrase, null,null,
											((NgnSubscriptionSession)mySession).getEventPackage()));
							}
						}
						
						// Runs for every Connected event, including ignored ones and those for
						// non-registration dialogs.
						AnalyticsLogger.logRcsRegister();
						break;
					}

					/* === Terminating === */
					case 902:
					{
						if (mRegSession != null && mRegSession.getId() == sessionId) {
							KinLog.i("SmartChat:NgnSipService", "tsip_event_code_dialog_terminating for register dialog received");
							
							mRegSession.setConnectionState(ConnectionState.TERMINATING);
							
							isAppRegistered = false;
							isRegistering = false;
							// Terminating stops the refresh and resend alarms only. Keep-alive,
							// QoS and subscribe-refresh timers keep running until Terminated.
							stopRegRefreshAlarmTimer();
									
							stopResendMessagesAlarm();
							stopAlarmForWiFiRPACKMessage();
							stopResendWiFiMessagesAlarm();
							mSipService.broadcastRegistrationEvent(new NgnRegistrationEventArgs(sessionId,
									NgnRegistrationEventTypes.UNREGISTRATION_INPROGRESS, code, phrase));
							
						}
						else if ((mySession = NgnAVSession.getSession(sessionId)) != null ||
									NgnMsrpSession.getSession(sessionId) != null) {
							
							// The call's state is read here, before it is set to TERMINATING
							// below. An INPROGRESS call is reported as failed, an INCALL call as a
							// normal end.
							int connNetType = NgnNetworkService.getNetworkTypeConnect();
							KinLog.i("SmartChat:NgnSipService", "connNetType is "+connNetType);
							try{
								KinLog.i("SmartChat:NgnSipService", "WiFiCallEnd Analytics");
								if(mIcrInstance == null){
									mIcrInstance =AppLibIntf.getCarrierRulesInstance();
								}
								
								InviteState sessionState = ((NgnAVSession)mySession).getState();
								KinLog.i("SmartChat:NgnSipService", "Session state"+sessionState);
								if (sessionState == InviteState.INPROGRESS){
									
									KinLog.i("SmartChat:NgnSipService", "WiFiCallEnd due to call disconnected from Mo side when wifi call is in progress state ");
									mIcrInstance.onCallFailed("FAILED",connNetType);
								}else if(sessionState == InviteState.INCALL)
								{
									int avgJitter = (int)e.getJitter();
									int packetLoss = e.getPacketLoss();
									KinLog.i("SmartChat:NgnSipService", "WiFiCallEnd Due to Handover triggered avgJitter: "+avgJitter);
									KinLog.i("SmartChat:NgnSipService", "WifiCallAnalytics UI term packetLoss: "+packetLoss);
									KinLog.i("SmartChat:NgnSipService", "WiFiCallEnd due to 200 OK response for BYE sent avgJitter: "+avgJitter);
									if (((NgnAVSession)mySession) != null){
										if(((NgnAVSession)mySession).isMTVoiceCall){
											mIcrInstance.onCallEnd(((NgnAVSession)mySession).wifiCallEventId, "NORMAL", e.getPacketLoss(), avgJitter, AnalyticsUtil.EventType.MT,connNetType);
									}else{
										   mIcrInstance.onCallEnd(((NgnAVSession)mySession).wifiCallEventId, "NORMAL", e.getPacketLoss(), avgJitter, AnalyticsUtil.EventType.MO,connNetType);
									}
								}else{
									KinLog.i("SmartChat:NgnSipService", "myAVSession is null, not updating wificall anaytics");
								}
							}	
						}catch(UnknownWifiCallIDException e1){
						// Analytics failures are logged and do not stop the state change and
						// TERMWAIT broadcast that follow.
						KinLog.i("SmartChat:NgnSipService", "onWiFiCallEnd Analytics Exception");
						e1.printStackTrace();
						}
							
							((NgnAVSession)mySession).setConnectionState(ConnectionState.TERMINATING);
							((NgnAVSession)mySession).setState(InviteState.TERMINATING);
							// TERMWAIT tells listeners the call is ending. Release happens only on
							// Terminated.
							mSipService.broadcastInviteEvent(new NgnInviteEventArgs(sessionId,
									NgnInviteEventTypes.TERMWAIT, ((NgnAVSession)mySession).getMediaType(), phrase),
									__code);
							
						}
						else if ((mySession = NgnPublicationSession.getSession(sessionId)) != null) {
							((NgnPublicationSession)mySession).setConnectionState(ConnectionState.TERMINATING);
							mSipService.broadcastPublicationEvent(new NgnPublicationEventArgs(sessionId,
									NgnPublicationEventTypes.UNPUBLICATION_INPROGRESS, code, phrase));
						}
						else if ((mySession = NgnSubscriptionSession.getSession(sessionId)) != null) {
							((NgnSubscriptionSession)mySession).setConnectionState(ConnectionState.TERMINATING);
							mSipService.broadcastSubscriptionEvent(new NgnSubscriptionEventArgs(sessionId,
									NgnSubscriptionEventTypes.UNSUBSCRIPTION_INPROGRESS, code, phrase, null, null,
										((NgnSubscriptionSession)mySession).getEventPackage()));
						}
						break;
					}
					
					/* === Transport error === */
					case 702:
					{
						KinLog.i("SmartChat:NgnSipService", "tsip_event_code_dialog_transport_error");
						// With any active call, the transport error is reported as a timeout
						// failure and flagged for the registration Terminated handler.
						if(NgnAVSession.hasActiveSession()){
							//send event for carrier rules
							int connNetType = NgnNetworkService.getNetworkTypeConnect();
							if(mIcrInstance == null){
								mIcrInstance =AppLibIntf.getCarrierRulesInstance();
							}
							mIcrInstance.onCallFailed(AnalyticsUtil.CallFailed_TimeOut,connNetType);
							// Consumed and cleared when the registration dialog later terminates,
							// unless a handover is in progress.
							transportErrForInviteDlg = true;
							KinLog.d("SmartChat:NgnSipService","Transport error jitterBuffer: "+e.getJitter());
							KinLog.d("SmartChat:NgnSipService","Transport error packetloss: "+e.getPacketLoss());
						}
						// The call's invite state goes back to NONE, so later handlers see neither
						// INPROGRESS nor INCALL for it.
						if((mySession = NgnAVSession.getSession(sessionId)) != null){
							((NgnInviteSession)mySession).setState(InviteState.NONE);
						}
						if (mRegSession != null && mRegSession.getId() == sessionId) {
							KinLog.i("SmartChat:NgnSipService","Registration");
							if(mRegistrationLock != null && mRegistrationLock.isHeld()){
								KinLog.d("SmartChat:NgnSipService","BENCHMARKING Wakelock mRegistrationLock released");
								mRegistrationLock.release();
							}
							// While set, terminated MSRP sessions are not released (see the MSRP
							// branch below).
							transportErrForRegDlg = true;
						    isRegistering = false;
						}
						break;
					}
						
					/* === Terminated === */
					case 903:
					{
						NgnAVSession myAVSession = null;
						if (mRegSession != null && mRegSession.getId() == sessionId) {
							KinLog.i("SmartChat:NgnSipService","Registration/De-Registration");
							if(mRegistrationLock != null && mRegistrationLock.isHeld()){
								KinLog.d("SmartChat:NgnSipService","BENCHMARKING Wakelock mRegistrationLock  released");
								mRegistrationLock.release();
							}
							mRegSession.setConnectionState(ConnectionState.TERMINATED);
							if(SCRemoteTestUtil.getRemoteTestInProgress()){
								SCTestResponseSender.notifyRegnStatus("Deregistered");
							    }
							// Every registration-related timer is stopped here, because none of
							// them has a dialog to act on after deregistration.
							stopRegRefreshAlarmTimer();
							stopKeepAliveAlarmTimer();
							stopKeepAlivetimeoutTimer();
							stopQosUpdateTimeOutTimer();
							
							stopResendMessagesAlarm();
							stopResendWiFiMessagesAlarm();
							stopSubscribeRefAlarmTimer();
					    	isRegistering = false;
							isAppRegistered = false;
							
							
							int connNetType = NgnNetworkService.getNetworkTypeConnect();
							// After a transport error on a call, each remaining call is reported
							// as an abnormal end. The flag is cleared first so this runs once per
							// error.
							if (transportErrForInviteDlg && !HandOverUtil.isHOTrigger()) {
								transportErrForInviteDlg = false;
								for(int index=0;index < NgnAVSession.getSize();index++)
								{
									NgnAVSession myAvSession=NgnAVSession.getSession(index);
								if(myAvSession != null){
								KinLog.i("SmartChat:NgnSipService", "connNetType"+connNetType);
								try{
									KinLog.i("SmartChat:NgnSipService", "WiFiCallEnd due to transport error , when wifi call is in Connected state");
									if(mIcrInstance == null){
										mIcrInstance =AppLibIntf.getCarrierRulesInstance();
									}
									
									if (myAvSession.isMTVoiceCall){
										mIcrInstance.onCallEnd(myAvSession.wifiCallEventId, "ABNORMAL", 1, 1, AnalyticsUtil.EventType.MT,connNetType);
									}else{
										mIcrInstance.onCallEnd(myAvSession.wifiCallEventId, "ABNORMAL", 1, 1, AnalyticsUtil.EventType.MO,connNetType);
									}	
										
									}catch(UnknownWifiCallIDException e1){
									KinLog.i("SmartChat:NgnSipService", "onWiFiCallEnd Analytics Exception");
									e1.printStackTrace();
									}
								}
								}
							}
						
							
						    RegistrationRulesUtil.updateRegistrationStatus();
							mSipService.broadcastRegistrationEvent(new NgnRegistrationEventArgs(sessionId,
									NgnRegistrationEventTypes.UNREGISTRATION_OK, __code, phrase));
							KinLog.i("SmartChat:NgnSipService","Deregistered: call markAllOutboxSmsAsFailed ");
							
							// Deletes the subscription created on Connected, so the next
							// registration starts with a fresh one.
							if (regSubscribeSession != null) {
								regSubscribeSession.delete();
							 regSubscribeSession = null;
							}
							RegistrationRulesUtil.resetRegReqFeatureTags();
							// isAppDeRegistered is set only when deregistration was requested. A
							// network-driven termination leaves it false.
							if (isDeRegistering) {
								isAppDeRegistered = true;
								isDeRegistering = false;
							}
							RegistrationRulesUtil.resetRegResFeatureTags();
							isAppRegistered = false;
							// Logged off the callback thread.
							new Thread(new Runnable() {
								@Override
								public void run() {
									AnalyticsLogger.logRcsRegister();
								}
							}).start();
							
						}
						else if (NgnMessagingSession.hasSession(sessionId)) {
							// Pager-mode messaging sessions are released as soon as their dialog
							// terminates.
							KinLog.i("SmartChat:NgnSipService","PagerMode IM");
							NgnMessagingSession.releaseSession(sessionId);
						}
						else if ((myAVSession = NgnAVSession.getSession(sessionId)) != null ||
									(mySession = NgnMsrpSession.getSession(sessionId)) != null) {
							KinLog.i("SmartChat:NgnSipService","Audio/Video/MSRP(Chat, FileTransfer)");
							if (myAVSession != null){
								// Two sessions at this point means a waiting call is ending, so
								// the call-waiting alarm is stopped.
								if (NgnAVSession.getSize() == 2){
									KinLog.i("SmartChat:NgnSipService", "Call waiting call disconnected");
									stopCWAlarmTimer();
								}
								// The call ended while a hold was in progress, so any waiting call
								// is accepted here instead of waiting for the hold to finish.
								if (myAVSession.getState() == InviteState.HOLD_INPROGRESS){
									KinLog.i("SmartChat:NgnSipService", "Entered in race condition");
									NgnAVSession callWaitingSession = NgnAVSession.getCallWaitingSession();
									if (callWaitingSession != null){
										KinLog.d("SmartChat:NgnSipService", "Accept call waiting after hold success");
										callWaitingSession.acceptCall();
									}
								}
								
								//WiFiCall Analytices Session state 
								try{
									// Analytics read the call's state before it is set to
									// TERMINATED below. Moving these lines after that would make
									// every call match no branch.
									KinLog.i("SmartChat:NgnSipService", "WiFiCallEnd Analytics");
									
									int connNetType = NgnNetworkService.getNetworkTypeConnect();
									KinLog.i("SmartChat:NgnSipService", "connNetType"+connNetType);
									InviteState sessionState = myAVSession.getState();
									KinLog.i("SmartChat:NgnSipService", "Session state"+sessionState);
									if(mIcrInstance == null){
										mIcrInstance =AppLibIntf.getCarrierRulesInstance();
									}
									// A handover takes priority over the call's state and also
									// clears the transport-error flag, so the registration handler
									// will not report this call as abnormal.
									if(HandOverUtil.isHOTrigger()){
										
										transportErrForInviteDlg = false;
										int avgJitter = (int)e.getJitter();
										KinLog.i("SmartChat:NgnSipService", "WiFiCallEnd Due to Handover triggered avgJitter: "+avgJitter);
										int packetLoss = e.getPacketLoss();
										KinLog.i("SmartChat:NgnSipService", "WifiCallAnalytics UI term packetLoss: "+packetLoss);
										
										mIcrInstance.onCallEnd(myAVSession.wifiCallEventId, "HANDOVER", e.getPacketLoss(), avgJitter, AnalyticsUtil.EventType.MO,1);
										RegistrationRulesUtil.onNotifyDeactivated();
									}else if (sessionState == InviteState.RINGING || sessionState == InviteState.INPROGRESS){
										 KinLog.i("SmartChat:NgnSipService", "WiFiCall Failed recieved 4xx/5xx/6xx ,when wifi call is in Ringing/Progess state");
										 mIcrInstance.onCallFailed("FAILED", connNetType);	
									}
									else if(sessionState == InviteState.INCALL)
									{
										int avgJitter = (int)e.getJitter();
										int packetLoss = e.getPacketLoss();
										KinLog.i("SmartChat:NgnSipService", "WiFiCallEnd Due to Handover triggered avgJitter: "+avgJitter);
										KinLog.i("SmartChat:NgnSipService", "WifiCallAnalytics UI term packetLoss: "+packetLoss);
										KinLog.i("SmartChat:NgnSipService", "WiFiCallEnd due to 200 OK response for BYE recieved avgJitter: "+avgJitter);
										KinLog.i("SmartChat:NgnSipService", "WiFiCallEnd due to 200 OK response for BYE recieved avgJitter: "+avgJitter);
										if(myAVSession.isMTVoiceCall){
											mIcrInstance.onCallEnd(myAVSession.wifiCallEventId, "NORMAL", e.getPacketLoss(), avgJitter, AnalyticsUtil.EventType.MT,connNetType);
										}else{
											mIcrInstance.onCallEnd(myAVSession.wifiCallEventId, "NORMAL", e.getPacketLoss(), avgJitter, AnalyticsUtil.EventType.MO,connNetType);
										}
									}
								}catch(UnknownWifiCallIDException e1){
								KinLog.i("SmartChat:NgnSipService", "onWiFiCallEnd Analytics Exception");
								e1.printStackTrace();
								}
			
								// Set only after analytics have read the previous state.
								myAVSession.setConnectionState(ConnectionState.TERMINATED);
								myAVSession.setState(InviteState.TERMINATED);
								// Matches the increment on Connecting. Both skip category 1.
								if (myAVSession.getCallCategory()!= 1 ){
									KinLog.d("SmartChat:NgnSipService","OnDialogEvent call count decrement");
									
								    e.dcrCallCount();
								}
								boolean isMTCalltype = myAVSession.isMTVoiceCall;
								
								// Read before the session is released. For a conference it may be
								// replaced with a value from conference_Member below.
								long duration =myAVSession.getSessionTime();
								KinLog.d("SmartChat:NgnSipService", " myAVSession.getCallerId(): "+ myAVSession.getCallerId() );
								KinLog.d("SmartChat:NgnSipService", " myAVSession.isMTVoiceCall: "+ myAVSession.isMTVoiceCall );
								KinLog.d("SmartChat:NgnSipService", " myAVSession.isMTVoiceCall: " + isMTCalltype);
								String remotePartyUri=null;
								if(TextUtils.isEmpty(myAVSession.getCallerId()) && isMTCalltype && (myAVSession.getCallCategory()== 2 || myAVSession.getCallCategory()== 3))
								{
									KinLog.d("SmartChat:NgnSipService", " SET  PRIAVTE_NUMBER_STRING : "+ myAVSession.getCallerId() );
									remotePartyUri="Private Number";
								}else
								{
								    remotePartyUri=myAVSession.getRemotePartyUri();
								}
								
								KinLog.d("SmartChat:NgnSipService", "myAvSession.getRemotePartyUri() : "+ remotePartyUri + " myAvSession.getSessionId" + myAVSession.getId());
								
								
								// The conference factory URI is normalised the same way remote
								// URIs are, so the equality checks below compare like forms.
								String conf_fact_uri = NgnEngine.getInstance().getConfigurationService().getString(
						            	"WIFI_CALLING_CONFERENCE_FACT_URI.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", NgnConfigurationEntry.DEFAULT_WIFI_CALLING_CONFERENCE_FACT_URI);
								String ConferenceUri=null;
								if (conf_fact_uri != null){
									ConferenceUri	= NgnUriUtils.makeValidSipUri(NgnMsrpUtil.getNumberFromUri(conf_fact_uri));
								}
								
								 // A call to either conference URI is treated as the merged call.
								 // It clears the single-call session as well as releasing this
								 // one.
								 if ( remotePartyUri.equalsIgnoreCase(Conference_URI) || remotePartyUri.equalsIgnoreCase(ConferenceUri)) {
									 
									 KinLog.d("SmartChat:NgnSipService", "terminate for merge call");
									if(NgnAVSession.conference_Member != null){
									 synchronized(NgnAVSession.conference_Member){
										 Iterator<Map.Entry<String, Long>> entries = NgnAVSession.conference_Member.entrySet().iterator();
										 while (entries.hasNext()) {
										     Map.Entry<String, Long> entry = entries.next();
									    	     String key = entry.getKey();
									    	     duration = entry.getValue();
											 NgnAVSession.conference_Member.remove(remotePartyUri);
										 }
									 }
								  }
									NgnAVSession.clearSingleCallSession();
									NgnAVSession.releaseSession(myAVSession);
								 }
								 else {
									 KinLog.d("SmartChat:NgnSipService", "Recived Bye for 1-1 normal call");
									 NgnAVSession.releaseSession(myAVSession);
									 if(NgnAVSession.getSize() == 1){
										 NgnAVSession sess = NgnAVSession.getConferenceSession();
										 if(sess != null && sess.getState() != InviteState.TERMINATING){
											 KinLog.d("SmartChat:NgnSipService", "Received BYE for both first and second calls");
										 }
									 }					
								 }
								
							
								// Counted after release. Music is resumed only when no call
								// remains and music was playing when this call began.
								int callCount=NgnAVSession.getSize();
								KinLog.d("SmartChat:NgnSipService", " AVSession.getSize() " + callCount);
								if(callCount == 0){
								if(myAVSession.wasMusicPlaying){
								    KinLog.d("SmartChat:NgnSipService", "  music resume ");
								    Intent intent = new Intent("com.android.music.musicservicecommand");
									intent.putExtra("command", "play");
								    NgnApplication.getContext().sendBroadcast(intent);
								}else{
								    KinLog.d("SmartChat:NgnSipService", "  music no need to resume ");
								}
							}
								// USSD sessions get a USSD response broadcast instead of a
								// TERMINATED invite event.
								if(myAVSession.isUSSD)
								{
									KinLog.d("SmartChat:NgnSipService", "Terminated came for USSD code: " + __code);
									// Any code below 299, or the Terminated code itself, counts as
									// success and the body is parsed. Anything else is reported as
									// a failure with no body.
									if((__code < 299) || (__code == 903)){
										
										byte[] ussdContent=message.getSipContent();
		 
		 
										  // A missing or empty body is reported as a failure even
										  // though the code looked successful.
										  if(ussdContent == null|| ussdContent.length == 0){
										   KinLog.e("SmartChat:NgnSipService", "Invalid MESSAGE");
										   mSipService.broadcastUssdResponse(null,NgnIntentUtils.UssdResponseType.Failure,__code);	
											   
										    }else{
										       // NUL bytes in the USSD body are replaced by line feeds
										       byte temp[] = new byte[ussdContent.length];
										       int count = 0;
										    	for(int i=0;i<ussdContent.length;i++)
										    	{
										    		if(ussdContent[i] == 0x00)
										    			temp[count++] = 0x0A;
										    		else	
										    		    temp[count++] = ussdContent[i];
										    	}
										    	ByteArrayOutputStream outStr = new ByteArrayOutputStream();
										    	
										    	outStr.write(temp,0,temp.length);
											   
											    // ByteArrayOutputStream.toString() decodes with the
											    // platform default charset.
											    String xmlContent = new String(""+outStr);
											  
											    KinLog.d("SmartChat:NgnSipService", "Response XML: " + xmlContent);
											   
										    	mSipService.broadcastUssdResponse(xmlContent,NgnIntentUtils.UssdResponseType.Success,__code);
											} 
								
									}else{
										mSipService.broadcastUssdResponse(null,NgnIntentUtils.UssdResponseType.Failure,__code);
									}
								}else{

							   mSipService.broadcastInviteEvent(new NgnInviteEventArgs(sessionId,
									NgnInviteEventTypes.TERMINATED, myAVSession.getMediaType(), phrase),
									__code,
									remotePartyUri,myAVSession.getCallCategory(),isMTCalltype,duration);
								}
							}else {
								mySession.setConnectionState(ConnectionState.TERMINATED);
								((NgnMsrpSession)mySession).setState(InviteState.TERMINATED);
								String remotePartyUri=mySession.getRemotePartyUri();
								
								KinLog.d("SmartChat:NgnSipService", "mySession.getRemotePartyUri() : "+ remotePartyUri + "mySession.getSessionId" + mySession.getId());
								
								mSipService.broadcastInviteEvent(new NgnInviteEventArgs(sessionId,
									NgnInviteEventTypes.TERMINATED, ((NgnMsrpSession)mySession).getMediaType(), phrase),
									__code,
									remotePartyUri);
							NgnAVSession.releaseSession(myAVSession);
								
							}
							
							if (mySession instanceof NgnMsrpSession) {
								KinLog.i("SmartChat:NgnSipService","NgnMsrpSession terminated");
								NgnMsrpSession mMsrpSession = (NgnMsrpSession) mySession;
								KinLog.d("SmartChat:NgnSipService","msrpSession.msrpState : "+  mMsrpSession.msrpState);
								KinLog.d("SmartChat:NgnSipService","sipCode : "+  __code);
							
								// A session still connecting its MSRP transport when the dialog
								// ends without a 2xx is marked FAILED, e.g. code 486 gives FAILED
								// and 200 leaves the state unchanged.
								if (MSRPConnectionState.CONNECTING == mMsrpSession.msrpState &&
									(__code < 200 || __code > 299)) {
									mMsrpSession.msrpState = MSRPConnectionState.FAILED;
								}
								
								// Queued and in-flight messages are failed whatever the final code
								// was, since the session cannot deliver them any more.
								mMsrpSession.markAllPendingMessagesAsFailed();
								mMsrpSession.markAllSendingMessagesAsFailed();
								
								// Released only while the stack is started and no registration
								// transport error is flagged.
								if (mSipStack.getState() == STACK_STATE.STARTED && !transportErrForRegDlg ) {
							NgnMsrpSession.releaseSession((NgnMsrpSession) mySession);
								}
							}
							
						}
						else if ((mySession = NgnPublicationSession.getSession(sessionId)) != null) {
							KinLog.i("SmartChat:NgnSipService","Publication");
							// Read before it is overwritten. Terminated after our own Terminating
							// is a normal unpublish; any other path is reported as
							// PUBLICATION_NOK. The subscription branch uses the same rule.
							ConnectionState previousState = ((NgnPublicationSession)mySession).getConnectionState();
							((NgnPublicationSession)mySession).setConnectionState(ConnectionState.TERMINATED);
							mSipService.broadcastPublicationEvent(new NgnPublicationEventArgs(sessionId,
									previousState == ConnectionState.TERMINATING ?
											NgnPublicationEventTypes.UNPUBLICATION_OK :
												NgnPublicationEventTypes.PUBLICATION_NOK,
												__code, phrase));
						}
						else if ((mySession = NgnSubscriptionSession.getSession(sessionId)) != null) {
							KinLog.i("SmartChat:NgnSipService","Subscription");
							ConnectionState previousState = ((NgnSubscriptionSession)mySession).getConnectionState();
							((NgnSubscriptionSession)mySession).setConnectionState(ConnectionState.TERMINATED);
							mSipService.broadcastSubscriptionEvent(new NgnSubscriptionEventArgs(sessionId,
									previousState == ConnectionState.TERMINATING ?
											NgnSubscriptionEventTypes.UNSUBSCRIPTION_OK :
												NgnSubscriptionEventTypes.SUBSCRIPTION_NOK,
												__code, phrase, null,null,
												((NgnSubscriptionSession)mySession).getEventPackage()));
						}
						else if ((mySession = NgnMessagingSession.getSession(sessionId)) != null) {
							KinLog.i("SmartChat:NgnSipService","NgnMessagingSession 3GPP");
							NgnMessagingSession.releaseSession(sessionId);
						}
						break;
					}
					default:
						break;
				}
			}
			// The return value is the same for every event, handled or not.
			return 0;
		}
	}
}

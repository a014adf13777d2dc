/*
 * Runs as a background service that watches telephony state, reacts to the engine's registration
 * and invite broadcasts, and starts the engine off the main thread. Each onStartCommand registers
 * the phone state listener, but only the first start after process launch or onDestroy creates and
 * registers the receiver and launches StartNativeServiceTask, guarded by the static
 * isNativeServiceStarted flag. For calls, the receiver drives tones, the wake lock and
 * connect/disconnect notices per invite state; on TERMINATED it reduces the end to one CALL_EVENT_
 * code, stores it via insertVoiceChatEvent and rebroadcasts it. insertVoiceChatEvent turns that
 * code into a stored call type and writes either a voice chat record or a call record plus a
 * native call log entry.
 */
package com.selnevan.ello;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.PowerManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.selnevan.ello.activation.KinetoPhoneStateListener;
import com.selnevan.ello.activation.ServiceActivationUtil;
import com.selnevan.ello.activation.dto.KinLog;
import com.selnevan.ello.analytics.AnalyticsLogger;
import com.selnevan.ello.analytics.AnalyticsUtil;
import com.selnevan.ello.logging.LoggerService;
import com.selnevan.ello.ngn.NgnApplication;
import com.selnevan.ello.ngn.NgnEngine;
import com.selnevan.ello.ngn.NgnNativeService;
import com.selnevan.ello.ngn.events.NgnEventArgs;
import com.selnevan.ello.ngn.events.NgnInviteEventArgs;
import com.selnevan.ello.ngn.events.NgnRegistrationEventArgs;
import com.selnevan.ello.ngn.media.NgnMediaType;
import com.selnevan.ello.ngn.model.NgnEventCall;
import com.selnevan.ello.ngn.model.NgnEventVoiceChat;
import com.selnevan.ello.ngn.services.INgnConfigurationService;
import com.selnevan.ello.ngn.services.INgnDatabaseService;
import com.selnevan.ello.ngn.services.impl.NgnNetworkService;
import com.selnevan.ello.ngn.sip.NgnAVSession;
import com.selnevan.ello.ngn.utils.NgnMsrpUtil;
import com.selnevan.ello.provider.ProviderUtil;
import com.selnevan.ello.remotetester.SCRemoteTestUtil;
import com.selnevan.ello.ui.util.AVChat;
import com.selnevan.ello.ui.util.AppLibIntf;
import com.selnevan.ello.ui.util.FeaturesUtil;
import com.selnevan.ello.ui.util.HandOverUtil;
import com.selnevan.ello.ui.util.RegistrationRulesUtil;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public class NativeService extends NgnNativeService {
	private static final String TAG = "SmartChat:NativeService";
	/**
	 * Built from the canonical class name plus a suffix, so the action string is tied to this
	 * class's package path.
	 */
	public static final String ACTION_STATE_EVENT = NativeService.class.getCanonicalName()+".ACTION_STATE_EVENT";
	/** The signature permission a sender needs to reach the app's own event receivers. */
	public static final String INTERNAL_BROADCAST_PERMISSION = "com.selnevan.ello.permission.INTERNAL_BROADCAST";
	/**
	 * Engine singleton taken at construction; the receiver and the background start task both act
	 * on it.
	 */
	private final NgnEngine mEngine;
	/**
	 * Created only on the first start, registered in onStartCommand, and unregistered and nulled
	 * in onDestroy.
	 */
	private BroadcastReceiver mBroadcastReceiver;
	/**
	 * Static so it outlives a single service instance in the process; it stops repeated
	 * onStartCommand calls from registering a second receiver or starting the engine twice, and
	 * onDestroy resets it.
	 */
	private static boolean isNativeServiceStarted = false;
	/**
	 * Kept in fields so onDestroy can detach the same listener with LISTEN_NONE.
	 */
	KinetoPhoneStateListener listener;
	TelephonyManager mTeleManager;

	/**
	 * Time of the latest call end in milliseconds; set on TERMINATED and put back to 0 once no
	 * session stays active.
	 */
	private long mEndTime = 0;

	/**
	 * Single screen-waking lock created in onCreate; plain acquire() holds it with no timeout,
	 * acquire(10) holds it for only 10 ms.
	 */
	private PowerManager.WakeLock mWakeLock;

	/**
	 * End-of-call codes chosen by the TERMINATED branch of the receiver and mapped to stored call
	 * types by insertVoiceChatEvent.
	 */
	public static final int CALL_EVENT_MISSED_CALL = 1;
	public static final int CALL_EVENT_DECLINE_MO = 2;
	public static final int CALL_EVENT_DECLINE_MT = 3;
	public static final int CALL_EVENT_TERMINATED = 4;
	public static final int CALL_EVENT_BUSY_HERE = 5;
	public static final int CALL_EVENT_CALL_DROPED = 6;
	public static final int CALL_EVENT_TEMP_UNAVAILABLE = 7;

	/**
	 * Ids returned by the native call log insert; the set is created on the first successful
	 * insert and ids of -1 are never added.
	 */
	public static Set<Integer> mCallLogUri;

	public NativeService() {
		super();
		mEngine = Engine.getInstance();
	}

	// Platform callbacks
	/**
	 * OnCreate Function
	 **/
	@Override
	public void onCreate() {
		super.onCreate();
		KinLog.i(TAG, "onCreate()");

		PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		if (powerManager != null && mWakeLock == null) {
			// SCREEN_BRIGHT with ACQUIRE_CAUSES_WAKEUP turns the screen on when the lock is taken,
			// and ON_AFTER_RELEASE keeps it lit briefly after release; the null check keeps a
			// second onCreate from replacing an existing lock.
			mWakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, TAG);
		}
		// Starts the logging service through the application context when its static flag says it
		// is not running.
		if(!LoggerService.isServiceStarted) {
			KinLog.d(TAG, "Logger service not started, start the service");
			NgnApplication.getContext().startService(new Intent(NgnApplication.getContext(), LoggerService.class));
		}
	}

	/**
	 * OnStart Function: registers the phone state listener and the event
	 * receivers, then starts the engine in the background
	 **/

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		KinLog.i(TAG, "onStartCommand()");

		// Set roamming and signal strength listeners
		listener = KinetoPhoneStateListener.getInstance();
		// This runs on every start, before the started check, so the singleton listener is
		// re-initialised and re-registered for these four event kinds each time.
		listener.initRoaming();
		mTeleManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		mTeleManager.listen(listener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS|PhoneStateListener.LISTEN_CELL_LOCATION|PhoneStateListener.LISTEN_MESSAGE_WAITING_INDICATOR|PhoneStateListener.LISTEN_SERVICE_STATE);




		if(isNativeServiceStarted)
		{
			KinLog.w(TAG, "Service already started : return from here");

		}
		else
		{
			isNativeServiceStarted = true;
			// A null intent, as the system passes when restarting a sticky service, leaves
			// bootComplete false, so the task treats it as a normal start.
			boolean bootComplete = false;

			if(intent != null){
				bootComplete = intent.getBooleanExtra("boot_complete", false);
			}

			// Handles registration and invite events from the engine for as long as the service is
			// registered.
			mBroadcastReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(final Context context, final Intent intent) {
					final String action = intent.getAction();
					if ("SmartChat:NgnRegistrationEventArgs.ACTION_REGISTRATION_CHANGED".equals(action)) {
						final NgnRegistrationEventArgs args = intent
								.getParcelableExtra(NgnEventArgs.EXTRA_EMBEDDED);
						if (args == null) {
							KinLog.e(TAG, "Invalid event args");
							return;
						}
						KinLog.d(TAG, "Inside onReceive event type = "+args.getEventType());
						// Only UNREGISTRATION_OK acts, asking RegistrationRulesUtil whether the
						// app may end; other registration states are ignored.
						switch(args.getEventType()) {
						case UNREGISTRATION_OK:
							RegistrationRulesUtil.isOKToTerminateApp(context);
							break;
						default:
							break;
						}
					}
					else if ("SmartChat:NgnMessagingEventArgs.ACTION_MESSAGING_EVENT".equals(action)) {
					}
					else if ("SmartChat:NgnMsrpEventArgs.ACTION_MSRP_EVENT".equals(action)) {
					} else if (NgnInviteEventArgs.ACTION_INVITE_EVENT.equals(action)) {
						KinLog.i(TAG, "NgnInviteEventArgs.ACTION_INVITE_EVENT");
						final NgnInviteEventArgs args = intent.getParcelableExtra(NgnInviteEventArgs.EXTRA_EMBEDDED);
						if (args == null) {
							KinLog.e(TAG, "Invalid event args");
							return;
						}
						final NgnMediaType mediaType = args.getMediaType();
						final long sessionID = args.getSessionId();
						// The session is looked up by id and can be null, so every use below
						// checks it first.
						final NgnAVSession avSession = NgnAVSession.getSession(sessionID);

						KinLog.d(TAG, "avSession : "+avSession);
						KinLog.d(TAG, "args.getEventType() : "+args.getEventType());

						switch (args.getEventType()) {
						case INCOMING:
						case CALLWAITING:

							// For an incoming or waiting audio/video call the screen is woken with
							// no timeout; when already held, release then acquire keeps the hold
							// count unchanged instead of stacking another hold.
							if (NgnMediaType.isAudioVideoType(mediaType)) {
								if (avSession != null) {
									AVChat.receiveCall(context, avSession);

									if(mWakeLock != null)
									{

										if(!mWakeLock.isHeld()) {
											KinLog.i(TAG, "acquiring wake lock for max millisec for incoming");
											mWakeLock.acquire();
										} else {
											KinLog.i(TAG, "releaseing and acquiring wake lock");
											mWakeLock.release();
											mWakeLock.acquire();
										}
									}

									// A non-null result is taken as another call already in
									// progress, so the call waiting tone plays instead of the
									// ringtone.
									NgnAVSession activeCall = NgnAVSession.getActiveCall(avSession.getId());

									AnalyticsLogger.logAppMtVoip();
									if (activeCall == null) {
										mEngine.getSoundService().startRingTone();
										AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
										KinLog.i(TAG," Play ring tone isPlay: "+audio.isMusicActive());
										// Whether music was playing is saved on the session, and
										// if so a pause command is broadcast to the music service
										// before the ringtone plays over it.
										avSession.wasMusicPlaying = audio.isMusicActive();
										if(avSession.wasMusicPlaying)
										{
											final Intent musicPlayer = new Intent("com.android.music.musicservicecommand");  
											musicPlayer.putExtra("command", "pause");  
											NativeService.this.sendBroadcast(musicPlayer); 
										}
									}
									else
									{
										NgnEngine.getInstance().getSoundService().startCallWaitingTone();
									}
								}
								else {
									KinLog.w(TAG, "avSession == nulll");
								}
							}else if (NgnMediaType.isFileTransfer(mediaType)){
								if(mWakeLock != null)
								{
									if(!mWakeLock.isHeld()) {
										// File transfer and chat invites only wake the device for
										// 10 ms and only when the lock is not already held.
										mWakeLock.acquire(10);
									}
								}
							}


							else if (NgnMediaType.isChat(mediaType)) {
								if(mWakeLock != null)
								{
									if(!mWakeLock.isHeld()) {
										mWakeLock.acquire(10);
									}
								}
							}

							break;

						case INPROGRESS:
							if (NgnMediaType.isAudioVideoType(mediaType)) {
							} else if (NgnMediaType.isFileTransfer(mediaType)){
							}

							else if (NgnMediaType.isChat(mediaType)) {
							}

							break;

						case RINGING:
							if (NgnMediaType.isAudioVideoType(mediaType)) {
								// A remote ringing state starts the ringback tone and holds the
								// lock with no timeout, as for incoming calls.
								mEngine.getSoundService().startRingBackTone();
								if(mWakeLock != null)
								{
									if(!mWakeLock.isHeld()) {
										KinLog.i(TAG, "acquiring wake lock for max millisec for 180 ringing");
										mWakeLock.acquire();
									} else {
										KinLog.i(TAG, "releaseing and acquiring wake lock");
										mWakeLock.release();
										mWakeLock.acquire();
									}
								}
							}
							else if (NgnMediaType.isFileTransfer(mediaType)){
							}

							else if (NgnMediaType.isChat(mediaType)) {
							}

							break;

						case CONNECTED:
							if (NgnMediaType.isAudioVideoType(mediaType)) {
								if(mWakeLock != null)
								{
									if(!mWakeLock.isHeld()) {
										KinLog.i(TAG, "acquiring wake lock for 10 millisec for connected");
										mWakeLock.acquire(10); 
									}
								}

								if (avSession != null) {
									// The connect time stored here is what TERMINATED later
									// subtracts from the end time to get the call duration.
									avSession.setSessionTime(new Date().getTime());

									int connNetType = NgnNetworkService.getNetworkTypeConnect();
									KinLog.i(TAG, "connNetType "+connNetType);
									 

									KinLog.d(TAG, "onWiFiCall Started");

									// The analytics id is saved on the session, with MT or MO
									// chosen by the session's isMTVoiceCall flag.
									if( avSession.isMTVoiceCall )
										avSession.wifiCallEventId = AnalyticsUtil.onCallStarted(AnalyticsUtil.EventType.MT, connNetType);
									else
										avSession.wifiCallEventId = AnalyticsUtil.onCallStarted(AnalyticsUtil.EventType.MO, connNetType);
								}
								// All three tones stop because any of them may still be playing
								// when the call connects, whichever side placed it.
								mEngine.getSoundService().stopRingBackTone();
								mEngine.getSoundService().stopRingTone();
								mEngine.getSoundService().stopCallWaitingTone();

								final String msisdn = NgnMsrpUtil.getNumberFromUri(intent.getStringExtra("remoteUri"));
								KinLog.d(TAG, "msisdn : "+msisdn);
								// The number parsed from the remoteUri extra is passed with the
								// session id to the app instance.
								AppLibIntf.mAppInstance.connectCall(msisdn, sessionID);
							}else if (NgnMediaType.isFileTransfer(mediaType)){}
							else if (NgnMediaType.isChat(mediaType)) {}

							break;

						case TERMINATED:
							if (NgnMediaType.isAudioVideoType(mediaType)) {
								final String phrase = args.getPhrase();
								KinLog.d(TAG, "phrase : "+phrase);

								// callTime is the fallback start time when the session is gone;
								// callPath true means MT and is passed on as isMTVoiceCall;
								// sipCode defaults to 0 when absent.
								final String remoteUri = intent.getStringExtra("remoteUri");
								final long callTime = intent.getLongExtra("callTime", 0);
								final boolean callPath = intent.getBooleanExtra("callPath", false);
								final short sipCode = intent.getShortExtra("sipCode", (short) 0);
								KinLog.d(TAG, "remoteUri : "+remoteUri);
								KinLog.d(TAG, "sipCode : "+sipCode);

								if (avSession != null) {
									KinLog.d(TAG, "state : "+avSession.getState());
								}
								String msisdn;
								// The literal "Private Number" is kept as the number instead of
								// being parsed from a URI.
								if(remoteUri.equals("Private Number"))
									msisdn = "Private Number";
								else
									msisdn = NgnMsrpUtil.getNumberFromUri(remoteUri);

								KinLog.d(TAG, "msisdn : "+msisdn);

								long mStartTime = 0;
								long duration;

								TelephonyManager mTeleManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

								if( mTeleManager.getCallState() != TelephonyManager.CALL_STATE_OFFHOOK && mTeleManager.getCallState() != TelephonyManager.CALL_STATE_RINGING ) {
								}


								// Example: a session connected at 1,000,000 ms and ended at
								// 1,045,500 ms gives a duration of 45,500 ms.
								mEndTime = new Date().getTime();

								if(avSession != null) {
									mStartTime = avSession.getSessionTime();
									duration = mEndTime - mStartTime;
								}
								else {
									mStartTime = callTime;
									duration = mEndTime - mStartTime;
								}

								KinLog.d(TAG, "duration : "+duration+" mStartTime: "+mStartTime);

								int eventType = 0;

								// Tests run in order and the first match wins: a 603 code counts
								// as a decline even when the phrase reads "Call Terminated", while
								// a 486 code with phrase "Call Terminated" becomes
								// CALL_EVENT_TERMINATED because the terminated test comes first.
								if((phrase.contains("Decline") || phrase.contains("decline")) || sipCode == 603) {
									if(callPath)
									{
										eventType = CALL_EVENT_DECLINE_MT;
									}
									else
									{
										eventType = CALL_EVENT_DECLINE_MO;
									}
								} else if(phrase.equalsIgnoreCase("Call Missed")) {
									eventType = CALL_EVENT_MISSED_CALL;
								} else if(phrase.equalsIgnoreCase("Call Cancelled") && callPath ) {
									eventType = CALL_EVENT_MISSED_CALL;
								} else if(phrase.equalsIgnoreCase("Temporarily Unavailable")){
									eventType = CALL_EVENT_TEMP_UNAVAILABLE;

								} else if(phrase.equalsIgnoreCase("Call Terminated")) {
									// A terminated MT call with no start time never connected, so
									// it is recorded as a decline instead.
									if(mStartTime == 0 && callPath) {
										eventType = CALL_EVENT_DECLINE_MT;

									}else {
										eventType = CALL_EVENT_TERMINATED;
									}
								} else if(phrase.equalsIgnoreCase("Busy Here") || phrase.equalsIgnoreCase("User Busy") || sipCode == 486) {
									eventType = CALL_EVENT_BUSY_HERE;
								}else if(phrase.equalsIgnoreCase("Request Cancelled")){
									eventType = CALL_EVENT_TERMINATED;
								}  else if(phrase.equalsIgnoreCase("Transport error")) {
									KinLog.i(TAG,"Call Dropped");
									eventType = CALL_EVENT_CALL_DROPED;
								} else {
									eventType = CALL_EVENT_TERMINATED;
								}

								final INgnConfigurationService configService = NgnEngine.getInstance()
										.getConfigurationService();
								// The STN number and handover flag are only read for logging here.
								String stnNumber = configService.getString("CALL_STN_REMOTENUMBER.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry",
										"");

								boolean triggerHO = HandOverUtil.isHOTrigger();
								KinLog.d(TAG, " getView Call stn: "+stnNumber+" triggerHO: "+ triggerHO);

								KinLog.d(TAG, "myAvSession.getRemotePartyUri() : "+remoteUri +" mStartTime: "+mStartTime);
								// Defaults to 1 when absent, which sends insertVoiceChatEvent down
								// its voice chat branch.
								int callCategory = intent.getIntExtra("callCategory", 1);
								KinLog.d(TAG, "eventType : "+eventType+" callCategory "+callCategory);

								// Terminated and dropped calls keep their real duration, except
								// that a zero start time forces 0, since end minus 0 would give
								// the whole epoch time.
								if(eventType == CALL_EVENT_TERMINATED  || 
										eventType == CALL_EVENT_CALL_DROPED) {
									if(mStartTime == 0) {
										KinLog.d(TAG, "mStarttime is 0 so setting duration to 0!");
										duration = 0;
									}
									NativeService.insertVoiceChatEvent(duration, eventType, msisdn, callPath, callCategory);

									// The broadcast carries the same values that were just stored,
									// plus the session id.
									final Intent insertVoiceChatIntent = new Intent("com.selnevan.ello.INTENT_VOICE_CHAT_TERMINATED");
									insertVoiceChatIntent.putExtra("duration", duration);
									insertVoiceChatIntent.putExtra("event_type", eventType);
									insertVoiceChatIntent.putExtra("msisdn", msisdn);
									insertVoiceChatIntent.putExtra("is_mt_voice_call", callPath);
									insertVoiceChatIntent.putExtra("call_category", callCategory);
									insertVoiceChatIntent.putExtra("session_id", sessionID);
									context.sendBroadcast(insertVoiceChatIntent);
								}
								else if (eventType == CALL_EVENT_DECLINE_MO || eventType == CALL_EVENT_DECLINE_MT ||
										eventType == CALL_EVENT_MISSED_CALL || eventType == CALL_EVENT_BUSY_HERE ||
										eventType == CALL_EVENT_TEMP_UNAVAILABLE) {
									// Declined, missed, busy and unavailable calls never
									// connected, so they are stored and broadcast with duration 0.
									NativeService.insertVoiceChatEvent(0, eventType, msisdn, callPath, callCategory);
									final Intent insertVoiceChatIntent = new Intent("com.selnevan.ello.INTENT_VOICE_CHAT_TERMINATED");
									insertVoiceChatIntent.putExtra("duration", 0L);
									insertVoiceChatIntent.putExtra("event_type", eventType);
									insertVoiceChatIntent.putExtra("msisdn", msisdn);
									insertVoiceChatIntent.putExtra("is_mt_voice_call", callPath);
									insertVoiceChatIntent.putExtra("call_category", callCategory);
									insertVoiceChatIntent.putExtra("session_id", sessionID);
									context.sendBroadcast(insertVoiceChatIntent);
								}

								// Ends an indefinite hold from ringing or incoming: a free lock is
								// taken for 10 ms, and a held one is released and retaken for 10
								// ms once no session is active.
								if(mWakeLock != null && !mWakeLock.isHeld()) {
									KinLog.i(TAG, "acquiring wake lock for 10 millisec for terminated");
									mWakeLock.acquire(10);
								} else if (!AVChat.isActiveSession()) {
									mWakeLock.release();
									mWakeLock.acquire(10);
								}
								
								// During a remote test the hangup is reported as MT only for an MT
								// decline, and as MO for every other code.
								if(SCRemoteTestUtil.getRemoteTestInProgress())
								{
									if (eventType == CALL_EVENT_DECLINE_MT)
										SCRemoteTestUtil.remoteHangup(msisdn, sessionID, "MT");
									else
										SCRemoteTestUtil.remoteHangup(msisdn, sessionID, "MO");
								}
								else
									AppLibIntf.mAppInstance.disconnectCall(msisdn, sessionID);

								// A call still waiting becomes the only incoming call, so its
								// waiting tone gives way to the normal ringtone.
								if (AVChat.hasCallWaitingSession()) {
									KinLog.i(TAG, "There was a Call Waiting session. Stop call waiting tone and start ringtone");
									mEngine.getSoundService().stopCallWaitingTone();
									mEngine.getSoundService().startRingTone();
								}
								else
									mEngine.getSoundService().stopCallWaitingTone();

								// Each tone is stopped only when no session still needs it, so
								// ending one call leaves another call's tone alone.
								if (!AVChat.hasRingingSession()) {
									KinLog.i(TAG, "There is no ringing session stop ringback tone");
									mEngine.getSoundService().stopRingBackTone();
								}

								if (!AVChat.isIncomingSession()) {
									KinLog.i(TAG, "There is no ringing session stop ringback tone");
									mEngine.getSoundService().stopRingTone();
								}

								// With no active session left, all tones stop, the end time
								// resets, and speaker and mute are reset on the session or, if it
								// is gone, directly on AudioManager.
								if (!AVChat.isActiveSession()){
									mEngine.getSoundService().stopRingBackTone();
									mEngine.getSoundService().stopRingTone();
									mEngine.getSoundService().stopCallWaitingTone();
									mEndTime =0;

									if (avSession != null) {
										KinLog.i(TAG, "avsession != null, SpeakerPhone is ON, turn OFF SpeakerPhone");
										avSession.setSpeakerphoneOn(false);
										avSession.setMicrophoneMute(false);
									}
									else {
										KinLog.i(TAG, "avsession == null, SpeakerPhone is ON, turn OFF SpeakerPhone");
										AudioManager audiomanager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
										audiomanager.setSpeakerphoneOn(false);
										audiomanager.setMicrophoneMute(false);
									}
								}
							}else if (NgnMediaType.isFileTransfer(mediaType)){
							}

							else if (NgnMediaType.isChat(mediaType)) {
							}

							break;
						default:
							break;
						}
					}
				}
			};
			// Register Broadcast receivers
			final IntentFilter intentFilter = new IntentFilter();
			// The filter holds the same four actions the receiver tests for.
			intentFilter.addAction("SmartChat:NgnRegistrationEventArgs.ACTION_REGISTRATION_CHANGED");
			intentFilter.addAction(NgnInviteEventArgs.ACTION_INVITE_EVENT);
			intentFilter.addAction("SmartChat:NgnMessagingEventArgs.ACTION_MESSAGING_EVENT");
			intentFilter.addAction("SmartChat:NgnMsrpEventArgs.ACTION_MSRP_EVENT");
			// From API 33 the receiver is registered as not exported; older versions instead
			// demand that senders hold INTERNAL_BROADCAST_PERMISSION.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				registerReceiver(mBroadcastReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
			} else {
				registerReceiver(mBroadcastReceiver, intentFilter, INTERNAL_BROADCAST_PERMISSION, null);
			}

			// The service itself is the context, and the boot flag decides whether the task may
			// skip the engine start.
			NativeServiceInfo nativeServiceInfo = new NativeServiceInfo(this,bootComplete);


			StartNativeServiceTask task = new StartNativeServiceTask();
			task.execute(nativeServiceInfo);


		}
		// Tell the system to restart the service if it's killed
		return START_STICKY;
	}

	/**
	 * OnDestroy Function
	 **/
	@Override
	public void onDestroy() {
		// Teardown undoes onStartCommand so a later start can register everything again.
		KinLog.i(TAG, "onDestroy()");

		// Unregister Broadcast receivers
		if (mBroadcastReceiver != null) {
			unregisterReceiver(mBroadcastReceiver);
			mBroadcastReceiver = null;
		}


		if (mWakeLock != null) {
			// The lock is released and nulled only while held; a lock that is not held stays in
			// the field.
			if(mWakeLock.isHeld()) {
				mWakeLock.release();
				mWakeLock = null;
			}
		}

		
		if(mTeleManager != null) {
			mTeleManager.listen(listener, PhoneStateListener.LISTEN_NONE);
		}


		// Clearing the static flag lets the next onStartCommand create a new receiver and start
		// the engine again.
		isNativeServiceStarted = false;
		super.onDestroy();
	}

	/**
	 * Stores one ended call; duration is in milliseconds, eventType is one of the CALL_EVENT_
	 * codes, and callCategory 1 picks a voice chat record while any other value picks a call
	 * record.
	 */
	public static void insertVoiceChatEvent(long duration, int eventType, String msisdn, boolean isMTVoiceCall, int callCategory) {
		KinLog.d(TAG, "insertVoiceChatEvent() : isMTVoiceCall : "+isMTVoiceCall+" msisdn : "+msisdn);
		final INgnDatabaseService dbService = NgnEngine.getInstance().getDatabaseService();

		long tempDuration = 0;

		// Milliseconds become whole seconds by integer division, so 45,500 gives 45 and anything
		// under 1000 gives 0.
		if(duration != 0)
			tempDuration = duration / 1000;

		KinLog.d(TAG, "tempDuration : "+tempDuration);
		long timeStamp = NgnMsrpUtil.getCurrentTimeMillis();
		// Subtracting the duration from the current time gives the call's start, such as 2,000,000
		// − 45,500 = 1,954,500.
		timeStamp = timeStamp - duration;

		// Map the call event to the stored call type
		if(callCategory == 1) {
			final NgnEventVoiceChat eventVoiceChat = new NgnEventVoiceChat();
			eventVoiceChat.callStartTimestamp = timeStamp;
			KinLog.d(TAG, "eventType : "+eventType);
			// Mapping: MO decline 4, MT decline 5, missed 3, and terminated, dropped or
			// unavailable 1 for MT or 2 for MO; unmatched codes leave callType at its default.
			switch (eventType) {
			case NativeService.CALL_EVENT_DECLINE_MO:
				eventVoiceChat.callType = 4;
				break;

			case NativeService.CALL_EVENT_DECLINE_MT:
				eventVoiceChat.callType = 5;
				break;

			case NativeService.CALL_EVENT_MISSED_CALL:
				eventVoiceChat.callType = 3;
				break;

			case NativeService.CALL_EVENT_TERMINATED:
				if(isMTVoiceCall)
					eventVoiceChat.callType = 1;
				else
					eventVoiceChat.callType = 2;
				break;

			case NativeService.CALL_EVENT_BUSY_HERE:
				KinLog.i (TAG, "CALL_EVENT_BUSY_HERE");
				// The busy tone plays here whether the call was MT or MO.
				NgnEngine.getInstance().getSoundService().startBusyTone();
				if(isMTVoiceCall) {
					// An MT busy gives 5 when no in-progress, incoming or remote-ringing session
					// remains, otherwise 3; MO busy gives 4.
					if( !AVChat.isInProgressSession() && !AVChat.isIncomingSession() && !AVChat.isRemoteRingingingSession())
						eventVoiceChat.callType = 5;
					else
						eventVoiceChat.callType = 3;
				}
				else
					eventVoiceChat.callType = 4;
				break;

			case NativeService.CALL_EVENT_CALL_DROPED:
				// Dropped and unavailable calls both play the call drop tone before the type is
				// set.
				NgnEngine.getInstance().getSoundService().startCallDropTone();
				if(isMTVoiceCall)
					eventVoiceChat.callType = 1;
				else
					eventVoiceChat.callType = 2;
				break;

			case NativeService.CALL_EVENT_TEMP_UNAVAILABLE:
				NgnEngine.getInstance().getSoundService().startCallDropTone();
				if(isMTVoiceCall)
					eventVoiceChat.callType = 1;
				else
					eventVoiceChat.callType = 2;

				break;

			default:
				break;
			}

			KinLog.d(TAG, "eventVoiceChat.callType : "+eventVoiceChat.callType);
			eventVoiceChat.callCategory = callCategory;
			eventVoiceChat.number = msisdn;
			eventVoiceChat.callDuration = tempDuration;
			// Voice chat records are stored with read set to 1, while call records below use 0.
			eventVoiceChat.read = 1;
			dbService.insertVoiceChatToDB(eventVoiceChat);
		}else {
			final NgnEventCall eventWiFiCall = new NgnEventCall();
			eventWiFiCall.callStartTimestamp = timeStamp;
			KinLog.d(TAG, "eventType : "+eventType);
			switch (eventType) {
			case NativeService.CALL_EVENT_DECLINE_MO:
				eventWiFiCall.callType = 4;
				break;

			case NativeService.CALL_EVENT_DECLINE_MT:
				eventWiFiCall.callType = 5;
				break;

			case NativeService.CALL_EVENT_MISSED_CALL:
				eventWiFiCall.callType = 3;
				break;
			// Unlike the voice chat branch, an MT busy here gives 1 with no remaining session or 3
			// otherwise, and an MO busy gives 2.
			case NativeService.CALL_EVENT_BUSY_HERE:
				KinLog.i (TAG, "CALL_EVENT_BUSY_HERE");
				NgnEngine.getInstance().getSoundService().startBusyTone();
				if(isMTVoiceCall) {
					if( !AVChat.isInProgressSession() && !AVChat.isIncomingSession() && !AVChat.isRemoteRingingingSession())
						eventWiFiCall.callType = 1;
					else
						eventWiFiCall.callType = 3;
				}
				else
					eventWiFiCall.callType = 2;
				break;

			case NativeService.CALL_EVENT_CALL_DROPED:
				NgnEngine.getInstance().getSoundService().startCallDropTone();
				if(isMTVoiceCall)
					eventWiFiCall.callType = 1;
				else
					eventWiFiCall.callType = 2;
				break;

			case NativeService.CALL_EVENT_TEMP_UNAVAILABLE:
				NgnEngine.getInstance().getSoundService().startCallDropTone();
				if(isMTVoiceCall)
					eventWiFiCall.callType = 1;
				else
					eventWiFiCall.callType = 2;
				break;
			case NativeService.CALL_EVENT_TERMINATED:
				if(isMTVoiceCall)
					eventWiFiCall.callType = 1;
				else
					eventWiFiCall.callType = 2;
			break;

			default:
				break;
			}

			KinLog.d(TAG, "eventWiFiCall.callType : "+eventWiFiCall.callType);

			// Only categories 2 and 3 set callPath; any other category leaves it at its default.
			if(callCategory == 2) {
				eventWiFiCall.callPath = 2;
			} else if(callCategory == 3) {
				eventWiFiCall.callPath = 3;
			}

			eventWiFiCall.number = msisdn;
			eventWiFiCall.callDuration = (int) tempDuration;
			eventWiFiCall.read = 0;

			// The native provider returns -1 when no row was made; then the id is not tracked and
			// callId stays unset.
			int callId = ProviderUtil.insertWiFiCallEventToNativeDB(eventWiFiCall);

			if( -1 != callId )
			{
				if( null == mCallLogUri )
				{
					mCallLogUri = new HashSet<Integer>();
				}
	
				// Additions lock on the set itself, so any other code that reads the set while
				// adding should lock on the same object.
				synchronized(mCallLogUri)
				{
					mCallLogUri.add(callId);
				}
				KinLog.d(TAG, "mCallLogUri.size() : "+mCallLogUri.size());
				eventWiFiCall.callId = callId;
			}

			// The record goes to the app database whether or not the native insert succeeded.
			dbService.insertWiFiCallEventToDB(eventWiFiCall);
		}
	}

	/**
	 * Carries the context and the boot flag from onStartCommand to StartNativeServiceTask.
	 */
	class NativeServiceInfo{
		Context context;
		boolean bootComplete = false;
		NativeServiceInfo(Context con,boolean btComp) {
			context = con;
			bootComplete = btComp;
		}
	}

	private class StartNativeServiceTask extends AsyncTask<NativeServiceInfo, Void, Void> {


		@Override
		protected Void doInBackground(final NativeServiceInfo... params) {
			KinLog.i(TAG, "doInBackground()");


			// On a boot-triggered start the engine is left alone if it is already starting,
			// because the app was opened first.
			if(params[0].bootComplete && mEngine.isStarting()) {
				KinLog.w(TAG, "User has already tapped on the application, so do not start engine again");
			}
			else {
				KinLog.i(TAG, "Triggering mEngine.start() if not started");

				final SharedPreferences pref = getApplicationContext().getSharedPreferences("com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", Context.MODE_PRIVATE);
				if (pref.getString("ACTIVATION_IMSI.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry","").equals("")) {
				}
				pref.getBoolean("DISCOVERY_AUTH_CONFIRMATION.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", false);
				// When start() returns true, the follow-up checks run on a new thread so
				// doInBackground can return at once.
				if (mEngine.start()) {

					new Thread(new Runnable() {

						public void run() {

								
								// With discovery supported, contact authorisation must be complete
								// before the activation check; without it only activation is
								// checked.
								if(FeaturesUtil.isDiscoveryFeatureSupported()) {
									if ( FeaturesUtil.isContactAuthCompleted()){
										if (ServiceActivationUtil.isServiceActivationComplete(NgnApplication.getContext())) {

											KinLog.i(TAG, "Starting RSSI timer to Trigger register request");
											int connNetType = NgnNetworkService.getNetworkTypeConnect();
											KinLog.i(TAG, "connNetType "+connNetType);
						
											// Startup analytics take the current network type,
											// then registration rules restart.
											AnalyticsUtil.onStartUp(connNetType);
											RegistrationRulesUtil.onAppReStart();
								
										}
										else
										{
											KinLog.i(TAG, "No need to start RSSI timer as activation is not completed");
										}
									}
									else
									{
										KinLog.i(TAG, "Do not Trigger register request as Contact auth not done");
									}
									
								}
								else
								{
									if (ServiceActivationUtil.isServiceActivationComplete(NgnApplication.getContext())) {

										KinLog.i(TAG, "Starting RSSI timer to Trigger register request");
										int connNetType = NgnNetworkService.getNetworkTypeConnect();
										KinLog.i(TAG, "connNetType "+connNetType);
					
										AnalyticsUtil.onStartUp(connNetType);
										RegistrationRulesUtil.onAppReStart();
							
									}
									else
									{
										KinLog.i(TAG, "No need to start RSSI timer as activation is not completed");
									}
								}
						}
					}).start();
				}
			}

			return null;
		}
	}

}

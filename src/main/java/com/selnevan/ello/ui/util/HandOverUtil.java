/*
 * Drives the handout of an active Wi-Fi call to the cellular network. prepHandoverCall checks the
 * call and network conditions, saves the call details in configuration, sets the trigger flag and
 * returns the STN number. startHandout stores the remote party and STN, then either places the
 * handover at once or, when pullback is enabled, forces a location update and arms a 15-second
 * timer. The handover is then placed by handoverCall, which cancels the timer, or the timer fires
 * handleHOTimer, which reports failure. All state lives in static fields shared by these methods,
 * and the timer and deferred work run on the main looper.
 */
package com.selnevan.ello.ui.util;

import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Handler;
import android.os.Looper;

import com.selnevan.ello.activation.KinetoPhoneStateListener;
import com.selnevan.ello.activation.dto.KinLog;
import com.selnevan.ello.analytics.AnalyticsUtil;
import com.selnevan.ello.analytics.UnknownWifiCallIDException;
import com.selnevan.ello.ngn.NgnApplication;
import com.selnevan.ello.ngn.NgnEngine;
import com.selnevan.ello.ngn.services.INgnConfigurationService;
import com.selnevan.ello.ngn.sip.NgnAVSession;
import com.selnevan.ello.ngn.utils.NgnConfigurationEntry;
import com.selnevan.ello.ngn.utils.NgnMsrpUtil;
import com.selnevan.ello.remotetester.SCRemoteTestUtil;
import com.selnevan.ello.remotetester.SCTestResponseSender;

import java.util.Date;

/**
 * Presentation layer for Handover / Handout to/from legacy cellular networks
 * 
 */
public class HandOverUtil {

	private static final String TAG = "HandoverUtil";

	/**
	 * Set by startHandout and read by the deferred runnable in handoverCall, which resets both to
	 * null after its attempt so a later handover cannot reuse stale numbers.
	 */
	private static String handoverNumber = null;
	private static String stnNumber = null;
	/**
	 * prepHandoverCall sets this only when an STN was found, and refuses a new handout while it is
	 * true; onHOWifiCallTerminated acts only while it is true.
	 */
	public static boolean triggerHO = false;
	/**
	 * True from runHOTimer until cancelHOTimer or handleHOTimer; MessageStatusReceiver reads it to
	 * decide whether an RO SMS result should place the handover.
	 */
	private static boolean bIsHOTimerRunning = false;
	private static Handler myHandler = null;
	private static Runnable myRunnable = null;

	// Timer to handle HO
	private static final int ALARM_TIMER_HO_CALL_ALERT = 15000;
	private static final int LONG_WAIT_TIMER = 3000;
	private static final int SHORT_WAIT_TIMER = 100;
	
	/**
	 * The handler and runnable are created lazily and reused; because cancelHOTimer and
	 * handleHOTimer null them, the next arming builds a fresh pair bound to the main looper.
	 */
	private static void runHOTimer() {
		KinLog.i(TAG, "inside runHOTimer");
		if (myHandler == null) {
			myHandler = new Handler(Looper.getMainLooper());
			myRunnable = new Runnable() {
				public void run() {
					KinLog.i(TAG, "HO Timer fired!!!!");
					HandOverUtil.handleHOTimer();
				}
			};
		}
		myHandler.postDelayed(myRunnable, ALARM_TIMER_HO_CALL_ALERT);
		bIsHOTimerRunning = true;
	}

	/**
	 * Runs when 15000 ms pass without handoverCall cancelling the timer: it reports the failure to
	 * the remote test and to analytics, clears the timer state and the trigger, then shows the
	 * failure toast.
	 */
	public static void handleHOTimer() {
		KinLog.i(TAG, "inside handleHOTimer");
		
		if (SCRemoteTestUtil.getRemoteTestInProgress()){
			SCTestResponseSender.notifyHandoutStatus("RO SMS Failed");
		}
		try {
			KinLog.i(TAG,
					"Tigger HO Failed so calling wificallhandover failed");
			NgnAVSession avSession = NgnAVSession.getSession(0);
			if (avSession != null)
				AnalyticsUtil.onWiFiCallHandOverFailed(avSession.wifiCallEventId);
		} catch (UnknownWifiCallIDException e1) {
			KinLog.i(TAG, "onWiFiCallEnd Analytics Exception");
			e1.printStackTrace();
		}
		
		// delete the HO_TIMER
		if(bIsHOTimerRunning && myHandler!=null)
		{
			// No removeCallbacks is needed here because the runnable has already fired. The
			// trigger is reset only inside this block, so a direct call with no timer armed leaves
			// triggerHO unchanged but still shows the toast.
			myHandler = null;
			myRunnable = null;
			bIsHOTimerRunning = false;

			// Sets the HO Trigger to false
			HandOverUtil.setHOTrigger(false);
		}

		displayHOFailedMessage();
	}
	
	/**
	 * Posting to the main looper lets this be called from any thread; when the app instance has
	 * not been set, only a log line is written.
	 */
	private static void displayHOFailedMessage() {
		KinLog.i(TAG, "inside displayHOFailedMessager");
		final Context context = NgnApplication.getContext();		
		final android.os.Handler handler = new android.os.Handler(Looper.getMainLooper());			
		handler.post( new Runnable() {				
			@Override
			public void run() {
				if(AppLibIntf.mAppInstance !=null)
					AppLibIntf.mAppInstance.displayToast(118, context);	
				else 
					KinLog.i(TAG, "AppLibIntf.mAppInstance == null, cannot display toast");
			}
		});
	}

	/**
	 * With no timer armed, the null checks skip removal and only the fields are reset.
	 */
	public static void cancelHOTimer() { 
		KinLog.i(TAG, "inside cancelHOTimer");
		if( myHandler!=null && myRunnable !=null)
		{
			myHandler.removeCallbacks(myRunnable);
		}
		myHandler = null;
		myRunnable = null;
		bIsHOTimerRunning = false;
	}

	public static boolean isHOTimerRunning(){
		return bIsHOTimerRunning;
	}

	/**
	 * The generator plays at volume 100 on the music stream and is released 3000 ms later, so its
	 * native resources are freed after the tone.
	 */
	private static void playHandoutTone() {
		final ToneGenerator mToneGen = new ToneGenerator(AudioManager.STREAM_MUSIC,100);
		mToneGen.startTone(27);
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			@Override
			public void run() {
				mToneGen.release();
			}
		}, LONG_WAIT_TIMER);
	}

	/**
	 * With pullback enabled, the handover waits for handoverCall, for example from
	 * MessageStatusReceiver after the RO SMS result, or for the timer to expire. Otherwise it is
	 * placed right away.
	 */
	public static void startHandout(final String remoteParty, final String stn) { 
		KinLog.i(TAG, "Inside startHandout. setting remoteParty = " + remoteParty + " stnNumber = " + stn);
		HandOverUtil.handoverNumber = remoteParty;
		HandOverUtil.stnNumber = stn;

		if (RegistrationRulesUtil.isPullbackEnabled()) {
			SendSMSMessage.forceLocationUpdate();
			runHOTimer();

		}
		else {
			HandOverUtil.handoverCall();
		}
	}

	/**
	 * The timer is cancelled first so handleHOTimer cannot report failure afterwards. Both numbers
	 * are required, and the call itself is placed 100 ms later on the main looper.
	 */
	public static void handoverCall() {
		KinLog.i(TAG, "Inside handover call");
		if (RegistrationRulesUtil.isPullbackEnabled()) {
			HandOverUtil.cancelHOTimer();
		}
		if (HandOverUtil.handoverNumber != null && HandOverUtil.stnNumber != null) {
			int waitTimer = SHORT_WAIT_TIMER;
			if (SCRemoteTestUtil.getRemoteTestInProgress()){
				SCTestResponseSender.notifyHandoutStatus("RO SMS Success");
			}
			new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
				@Override
				public void run() {
					KinLog.i(TAG, "making handoverCall after a delay of 0.1 seconds");
					// Only a true result is reported to the remote test. The numbers are cleared
					// whatever the outcome.
					boolean ret = AppLibIntf.mAppInstance.handoverCall(HandOverUtil.handoverNumber, HandOverUtil.stnNumber);
					if (ret && SCRemoteTestUtil.getRemoteTestInProgress()){
						SCTestResponseSender.notifyHandoutStatus("HO Success");
					}
					HandOverUtil.handoverNumber = null; // reset the handover number
					HandOverUtil.stnNumber = null;
				}
			}, waitTimer);
		} else {
			KinLog.i(TAG, "did not call handover because handoverNumber is " +HandOverUtil.handoverNumber+"stnNumber is "+HandOverUtil.stnNumber );
			// Only a missing STN is reported to the remote test; a missing remote party is just
			// logged.
			if (HandOverUtil.stnNumber == null && SCRemoteTestUtil.getRemoteTestInProgress()){
				SCTestResponseSender.notifyHandoutStatus("RO STN Failed");
			}
		}
	}

	/**
	 * Passed as the duration when it is not known; onHOWifiCallTerminated then skips storing it.
	 */
	public static final long UNKNOWN_WIFI_CALL_DURATION = -1L;
	/**
	 * Synchronization mechanism for hand over timer type 1 situation
	 * 
	 * @return boolean
	 */
	public static boolean isHOTrigger() {
		KinLog.i(TAG, "HOtrigger : HandoverUtil triggerHO : " + triggerHO);
		return triggerHO;
	}

	/**
	 * Synchronization mechanism for hand over timer type 1 situation
	 */
	public static void setHOTrigger(boolean state) {
		KinLog.i(TAG, "setHOTrigger : " + state);
		triggerHO = state;
	}

	/**
	 * Does nothing unless a handout trigger is set. It stores the duration unless it is -1, and
	 * notifies RegistrationRulesUtil of deactivation in either case.
	 */
	public static void onHOWifiCallTerminated(long duration, String stn) {
		KinLog.i(TAG, "onWifiCallTerminated entered ");
		if (isHOTrigger()) {
			if(duration != UNKNOWN_WIFI_CALL_DURATION){
				KinLog.i(TAG, "onWifiCallTerminated saving in the db duration = : "+ duration+ " stn = "+stn);
				// Save criteria in the config 
				INgnConfigurationService configService = NgnEngine.getInstance().getConfigurationService();
				// save this in the db
				configService.putLong("CALL_DURATION.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", duration);
				configService.commit();				
			}			

			RegistrationRulesUtil.onNotifyDeactivated();
		}
	}

	/**
	 * Checks, in this order, whether a handout is already triggered, whether there is more than
	 * one session, cellular service, the handout setting and a live session. Any failed check
	 * returns null, as does a muted or held call. Otherwise it saves the STN, duration, direction
	 * and remote number and returns the STN.
	 */
	public static String prepHandoverCall() {
		KinLog.i(TAG, "Inside prepHandoverCall");
		long sessionID = NgnAVSession.getActiveSessionId();
		long holdSessionID = AVChat.getHoldCallSessionId();
		NgnAVSession avSession = null;
		String remoteParty = "";
		String stnNum = null;		
		long mStartTime, mEndTime, duration;
		INgnConfigurationService configService = NgnEngine.getInstance().getConfigurationService();
		int hoStatus = configService.getInt("HANDOUT_STATUS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", NgnConfigurationEntry.DEFAULT_HANDOUT_STATUS);
		KinLog.i(TAG, "triggerHandOutCall sessionID:  " +sessionID +  " holdSEssion: "+ holdSessionID + " triggerHO: "+ triggerHO+ " hoStatus: "+ hoStatus);
		// check for handout conditions
		if( HandOverUtil.isHOTrigger() == true){
			KinLog.d(TAG, " Handout is already triggered");			
		}
		//More than one session is there cant trigger handout
		else if(NgnAVSession.getSize() > 1 ){
			KinLog.d(TAG, "More than one session is there cant trigger handout");
		}
		//Cellular Srvc is not there
		else if(!KinetoPhoneStateListener.isCellularServiceAvailable){
			KinLog.d(TAG, "Cant trigger handout as no cellular NW");
			AppLibIntf.mAppInstance.displayToast(115,NgnApplication.getContext());				
		} else {			
			// A session id of 0 means no such session, so both ids at 0 means there is nothing to
			// transfer.
			if( hoStatus == AVChat.HANDOUT_DISABLED || 
					(sessionID ==0 && holdSessionID ==0)){
				KinLog.i(TAG, " Call can't transferas there is no session or HANDOUT is disabled.");	
			} else {
				mEndTime = new Date().getTime();
				// find the call which has been placed just now
				if( sessionID !=0){
					avSession = NgnAVSession.getSession(sessionID);
				}
				else if( holdSessionID !=0){
					avSession = NgnAVSession.getSession(holdSessionID);
				}

				if( avSession == null){
					KinLog.d(TAG, "Didn't find correct session");
				}
				else if( avSession.isOnMute()){
					KinLog.d(TAG, "Cant trigger handout as call is on Mute");				
					if(avSession.isMuteDisplay==false){
						AppLibIntf.mAppInstance.displayToast(119,NgnApplication.getContext());
						avSession.isMuteDisplay = true;      
						if(hoStatus == AVChat.HANDOUT_AUTOMATIC) {
							playHandoutTone();
						}
					}                  
				}			
				else if( holdSessionID !=0){
					// An active session is preferred above, so a held session blocks the handout
					// even when an active one was picked, and the hold flag is set on that picked
					// session. The toast and tone happen once per session.
					KinLog.d(TAG, "Cant trigger handout as call is on hold");				
					if(avSession.isHoldDisplay==false){
						AppLibIntf.mAppInstance.displayToast(120,NgnApplication.getContext());
						avSession.isHoldDisplay = true;      
						if(hoStatus == AVChat.HANDOUT_AUTOMATIC) {
							playHandoutTone();
						}
					}                  
				}			
				else{
					remoteParty = NgnMsrpUtil.getNumberFromUri(avSession.getRemotePartyUri());		
					// Reached only when no call is held, so sessionID is the nonzero active
					// session here.
					stnNum = NgnAVSession.getSTNNumber(sessionID);								
					KinLog.i(TAG, "Transfer call to cellular stnNum: "+stnNum + " REmotePArty: "+remoteParty);
					// An empty configured fallback becomes null, so the trigger below and the
					// caller both see "no STN" the same way.
					if(stnNum == null) { // fall back to the engineering menu STN number
						stnNum = configService.getString("ENGMENU_CALL_STN_NUMBER.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", "");
						if(stnNum == null || stnNum.isEmpty()){
							stnNum = null;
						}
					}

					// Example: established at 1,000,000 ms and now 1,045,000 ms gives a stored
					// duration of 45,000 ms.
					mStartTime = avSession.getSessionTime(); // call established time	

					// find the duration of the call so far
					duration = mEndTime - mStartTime;

					// save to db for later record fetch
					configService.putString("CALL_STN_NUMBER.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", stnNum);
					configService.putLong("CALL_DURATION.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", duration);
					configService.putBoolean("CALL_DIRECTION.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", avSession.isMTVoiceCall);
					configService.putString("CALL_STN_REMOTENUMBER.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", remoteParty);
					// The details are saved even when no STN was found, but the trigger is set
					// only when there is one.
					configService.commit();

					// set the hand over trigger when there is an STN to hand out to
					HandOverUtil.setHOTrigger(stnNum != null);
				}
			}
		}
		return stnNum;
	}

}

/*
 * Holds the process-wide state for a remote test mode: an on/off flag backed by a shared
 * preference, plus call and messaging bookkeeping such as the in-call flag, the last number, MMS
 * recipients, a session id and a call count. It also defines the intent action strings, extra keys
 * and status, reason and call-state texts that the test command receiver and SCTestResponseSender
 * exchange. The call and phone-state hooks check the flag first; when it is on, they update the
 * bookkeeping and report a call state through SCTestResponseSender. The flag is read lazily from
 * preferences on first access, and toggling it writes the preference before the in-memory copy.
 */
package com.selnevan.ello.remotetester;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;

import com.selnevan.ello.activation.dto.KinLog;
import com.selnevan.ello.ngn.NgnApplication;
import com.selnevan.ello.ngn.sip.NgnAVSession;
import com.selnevan.ello.ngn.utils.NgnConfigurationEntry;
import com.selnevan.ello.ngn.utils.NgnMsrpUtil;

import java.util.ArrayList;

public class SCRemoteTestUtil {

	private static final String TAG = "SCRemoteTestUtil";

	public static final String remoteTestingCode = "##274**";

	//A static variable to hold the current testing status.
	//This variable is initialized from the SC_REMOTE_TEST_IN_PROGRESS_PREF preference.
	private static int isRemoteTestInProgress = -1;

	//Command event intents
	public static final String NOTIFY_SIP_REG_STATUS= "com.ixvolia.ello.NOTIFY_SIP_REG_STATUS";
	/**
	 * Carries the same action string as NOTIFY_SIP_REG_STATUS, so either constant produces an
	 * identical intent action.
	 */
	public static final String NOTIFY_REG_STATUS = "com.ixvolia.ello.NOTIFY_SIP_REG_STATUS";
	public static final String NOTIFY_CALL_STATE= "com.ixvolia.ello.NOTIFY_CALL_STATE";
	public static final String NOTIFY_CALL_TERMINATED = "com.ixvolia.ello.NOTIFY_CALL_TERMINATED";
	public static final String NOTIFY_CALL_FAILED = "com.ixvolia.ello.NOTIFY_CALL_FAILED";
	public static final String NOTIFY_TERMINATE_CALL_FAILED = "com.ixvolia.ello.NOTIFY_TERMINATE_CALL_FAILED";
	public static final String NOTIFY_RECV_SMS = "com.ixvolia.ello.NOTIFY_RECV_SMS";
	public static final String NOTIFY_SEND_SMS_STATUS = "com.ixvolia.ello.NOTIFY_SEND_SMS_STATUS";
	public static final String NOTIFY_HO_STATUS = "com.ixvolia.ello.NOTIFY_HO_STATUS";
	public static final String NOTIFY_SEND_MMS_STATUS = "com.ixvolia.ello.NOTIFY_SEND_MMS_STATUS";
	public static final String NOTIFY_RECV_MMS = "com.ixvolia.ello.NOTIFY_RECV_MMS";

	//Registration status values
	public static final String REG_STATUS_REGISTERED = "Registered";
	public static final String REG_STATUS_DEREGISTERED = "Deregistered";
	public static final String REG_STATUS_SHORTENED = "Shortened";


	//Command intents
	public static final String CMD_SEND_SMS = "com.ixvolia.ello.CMD_SEND_SMS";
	/**
	 * SCTestRequestReceiver.onReceive compares the incoming action against these with equals, one
	 * branch per command.
	 */
	public static final String CMD_SEND_MMS = "com.ixvolia.ello.CMD_SEND_MMS";
	public static final String CMD_MAKE_CALL = "com.ixvolia.ello.CMD_MAKE_CALL";
	public static final String CMD_ANSWER_CALL = "com.ixvolia.ello.CMD_ANSWER_CALL";
	public static final String CMD_TERMINATE_CALL = "com.ixvolia.ello.CMD_TERMINATE_CALL";
	public static final String CMD_MERGE_CALL = "com.ixvolia.ello.CMD_MERGE_CALL";
	public static final String CMD_TRIGGER_RO_HO = "com.ixvolia.ello.CMD_TRIGGER_RO_HO";
	public static final String CMD_TRIGGER_RI = "com.ixvolia.ello.CMD_TRIGGER_RI";

	//Status and reason values
	public static final String SMS_STATUS_SUCCESS = "success";
	/**
	 * The success text is the same string as MMS_STATUS_SUCCESS, so a receiver cannot tell SMS and
	 * MMS success apart by this value alone.
	 */
	public static final String SMS_STATUS_FAILURE_NON_2XX = "non-2xx";
	public static final String SMS_STATUS_FAILURE_TIMEOUT = "timeout";	
	
	public static final String MMS_STATUS_SUCCESS = "success";
	public static final String MMS_STATUS_APN_FAILURE = "APN setup failure";
	public static final String MMS_STATUS_UPLOAD_FAILURE = "upload failure";

	/**
	 * These are the reason texts passed to the notify methods; for example,
	 * REASON_REACHED_MAX_NUM_CALLS is sent when the call count is already 2 and another call is
	 * requested.
	 */
	public static final String REASON_GENERIC_FAILURE = "generic failure";
	public static final String REASON_TRANSPORT_FAILURE = "transport failure";
	public static final String REASON_REACHED_MAX_NUM_CALLS = "reached max calls";
	public static final String REASON_REMOTE_TERMINATION = "remote termination";
	public static final String REASON_NOT_REGISTERED = "not registered";
	public static final String REASON_NOT_IN_CALL = "not in call";
	public static final String REASON_AS_REQUESTED = "as requested";
	public static final String REASON_TERMINATION = "terminated";
	public static final String REASON_ALREADY_IN_CALL = "already in call";


	//HO status
	public static final String HO_SUCCESS = "HO Success";
	public static final String HO_SMS_STATUS_SUCCESS = "RO SMS Success";
	public static final String HO_SMS_STATUS_FAILURE = "RO SMS Failed";
	public static final String HO_SMS_STATUS_STN_FAILURE = "RO STN Failed";

	
	// call states list
	public static final String IDLE_STATE = "idle";
	/**
	 * These are the values sent through notifyCallState: recieveCall reports alerting, callStarted
	 * and off-hook report active, the ringing phone state reports ringing, and hangup or the idle
	 * phone state report idle.
	 */
	public static final String ALERTING_STATE = "alerting";
	public static final String HOLDING_STATE = "holding";
	public static final String RINGING_STATE = "ringing";
	public static final String ACTIVE_STATE = "active";
		
	//Intent data items
	public static final String E164 = "E164";
	public static final String E164Arr = "E164Arr";
	public static final String STATUS = "Status";
	public static final String TEXT = "Text";
	public static final String REASON = "Reason";	
	public static final String CALLSTATE = "CallState";
	public static final String COMMAND = "Command";
	public static final String HO = "Handout";
	/**
	 * The receiver only tests the COMMAND extra for equality with accept; any other value, not
	 * only reject, takes the rejection path.
	 */
	public static final String COMMAND_ACCEPT = "accept";
	public static final String COMMAND_REJECT = "reject";
	
		
	// Helper variables for notifying events
	public static int numCalls = 0;
	/**
	 * callStarted sets this number; the other hooks leave it as it is.
	 */
	public static String activeCallNum = "";
	public static String ringingCallNum = "";
	
	private static boolean isCallInProgress = false;
	private static boolean isSMSInProgress = false;
	/**
	 * The call path (setIsCallInProgress) and the SMS path (setSMSNumber) both overwrite this one
	 * field, so getInCallNumber and getSMSNumber return whichever number was set last.
	 */
	private static String e164Num  = null;
	private static ArrayList<String> e164Arr = null;
	/**
	 * recieveCall records the incoming session here, and the receiver uses it to answer or reject
	 * that call, resetting it to 0 after a successful accept or reject.
	 */
	public static long sessionID = 0;

	
	public static boolean getIsCallInProgress()
	{
		return isCallInProgress;
	}
	
	public static int getNumberOfCalls()
	{
		return numCalls;
	}

	
	public static String getInCallNumber()
	{
		return e164Num;
	}

	
	public static String getSMSNumber()
	{
		return e164Num;
	}

	public static void setSMSNumber(String num)
	{
		  e164Num = num;
	}
	   
	public static void setMMSNumbers(ArrayList<String> arr)
	{
		  e164Arr = null;		  
		  e164Arr = new ArrayList<String>();
		  // Only the last assignment has an effect: the caller's list object itself is kept, so
		  // later changes to that list show through getMMSNumbers.
		  e164Arr = arr;
	}
	   
	public static ArrayList<String>  getMMSNumbers()
	{
		return e164Arr;
	}
	
	/**
	 * Toggle isRemoteTestInProgress value and returns the new value
	 */
	public static boolean toggleIsRemoteTestInProgress(){
		KinLog.d(TAG, "toggleIsremoteTestInProgress");
		// Reads the current value, loading the preference first if needed, then writes its
		// negation to both the preference and the cache; for example, a stored false becomes true
		// and true is returned.
		setRemoteTestInProgress(!getRemoteTestInProgress());

		return getRemoteTestInProgress();
	}

	/**
	 * Getter for remoteTestInProgress variable
	 */
	public static boolean getRemoteTestInProgress(){

		// The cache uses -1 for not yet loaded, 0 for off and 1 for on, so the preference is read
		// at most once per process unless the setter runs first.
		if(isRemoteTestInProgress < 0){
			//If remoteTestInProgress is not initialized yet, reads the corresponding preference
			KinLog.d(TAG, "isremoteTestInProgress is not initialized.");
			// Uses the same preferences file name as setRemoteTestInProgress, so a value committed
			// there is what this read sees after a restart.
			SharedPreferences pref = NgnApplication.getContext().getSharedPreferences("com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", 0);
			boolean isRemoteTestInProgressPref = pref.getBoolean(
					NgnConfigurationEntry.SC_REMOTE_TEST_IN_PROGRESS_PREF,
					NgnConfigurationEntry.DEFAULT_SC_REMOTE_TEST_IN_PROGRESS_PREF);
			if(isRemoteTestInProgressPref){
				isRemoteTestInProgress=1;
			}else{
				isRemoteTestInProgress=0;
			}
		}

		return (isRemoteTestInProgress>0)?true:false;
	}

	/**
	 * Private setter for the remoteTestInProgress variable.
	 */
	private static void setRemoteTestInProgress(boolean torf){
		KinLog.d(TAG, "setRemoteTestInProgress: Setting it to "+torf);
		
		//Updates the SC_REMOTE_TEST_IN_PROGRESS_PREF preference 
		SharedPreferences ngnConfigurationPref = 
				NgnApplication.getContext().getSharedPreferences("com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", 0);
		SharedPreferences.Editor editor = ngnConfigurationPref.edit();
		editor.putBoolean(NgnConfigurationEntry.SC_REMOTE_TEST_IN_PROGRESS_PREF, torf);
		// commit writes synchronously before the in-memory flag changes; its boolean result is not
		// checked, so the cache is updated even if the write fails.
		editor.commit();

		//Updates the in-memory variable
		if(torf){
			isRemoteTestInProgress = 1;
		}else{
			isRemoteTestInProgress = 0;
		}
	}

	/**
	 * Package-private so the receiver can call it too; it always sets both the in-call flag and
	 * the shared number together.
	 */
	static void setIsCallInProgress(String number, boolean is)
	{
		isCallInProgress = is;
		e164Num = number;
	}
	
	/**
	 * Unlike the other hooks, this does not check the test flag; it reports idle whenever it is
	 * called.
	 */
	public static void remoteHangup(String number, long sessionID, String path){

		KinLog.i(TAG,"Inside remote Hangup # = "+number);
		setIsCallInProgress(number,false);

		// Send a call state			
		SCTestResponseSender.notifyCallState(number, IDLE_STATE);
		
	}

	public static void recieveCall(Context context, NgnAVSession avSession,
			long sessionID) {

		if(!getRemoteTestInProgress()){
			KinLog.d( TAG, "recieveCall is called when remote test is not set. not processing");
			return;
		}


		// The number is taken from the remote party URI. The session id is stored so that a later
		// answer command can accept or reject this exact session.
		String number =NgnMsrpUtil.getNumberFromUri(avSession.getRemotePartyUri());
		SCRemoteTestUtil.sessionID = sessionID;
		KinLog.i(TAG,"Inside receiveCall # = "+number);
		setIsCallInProgress(number,true);

		// Send a call state
		SCTestResponseSender.notifyCallState(number, ALERTING_STATE);
	}

	public static void callStarted(String phoneNum)	{

		if(!getRemoteTestInProgress()){
			KinLog.d( TAG, "callStarted is called when remote test is not set. not processing");
			return;
		}

		String callState = ACTIVE_STATE;
		// Records the active number and reports active, without changing the in-call flag or the
		// shared number.
		activeCallNum = phoneNum;
		// Send a call state
		SCTestResponseSender.notifyCallState(phoneNum, callState);

	}

	public static void handlePhoneStateChanged(Context context, Intent intent) {

		if(!getRemoteTestInProgress()){
			KinLog.d(TAG, "handlePhoneStateChagned is called when remote test is not set. not processing");
			return;
		}

		String newState = null;
		// This local variable hides the static field of the same name; the off-hook branch
		// therefore qualifies the field with the class name to read the stored number.
		String e164Num =  null;
		
		if(intent.hasExtra(TelephonyManager.EXTRA_STATE)) {
			newState = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
		}			  

		KinLog.i(TAG,"Inside handlePhoneStatedChanged with state = "+newState);

		if(!getRemoteTestInProgress()) {
			KinLog.i(TAG,"Not processing handlePhoneStatedChanged as we are not in testing mode ");
			return;
		} else if ((newState != null) && (TelephonyManager.EXTRA_STATE_IDLE.equals(newState))) {
			// On idle, the shared number is reset to an empty string and the idle state is
			// reported with that empty number.
			setIsCallInProgress("",false);
			// Send a call state
			SCTestResponseSender.notifyCallState("", IDLE_STATE);

		} else if ((newState != null) && (TelephonyManager.EXTRA_STATE_RINGING.equals(newState))) {
			TelephonyManager mTeleManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
			mTeleManager.getCallState();
			// The ringing number comes from the "incoming_number" extra and may be null; it is
			// stored while the in-call flag stays false until off-hook.
			e164Num = intent.getStringExtra("incoming_number");
			setIsCallInProgress(e164Num,false);
			// Send a call state
			SCTestResponseSender.notifyCallState(e164Num, RINGING_STATE);
			
		} else if((newState != null) && (TelephonyManager.EXTRA_STATE_OFFHOOK.equals(newState))) {
			// Off-hook marks a call in progress and reports active for whatever number was stored
			// last, for example by the ringing branch or by CMD_MAKE_CALL.
			isCallInProgress  = true;
			// Send a call state for the stored call number
			String callState = ACTIVE_STATE;
			SCTestResponseSender.notifyCallState(SCRemoteTestUtil.e164Num, callState);

		}		
	}

}

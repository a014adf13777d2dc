/*
 * Runs a two-stage cellular service activation over the mobile network and reports each outcome as
 * a message code to the handlers of the ServiceActivationStart context it was built with.
 * beginMmsConnectivity switches Wi-Fi off and asks for the mobile HIPRI feature. Once that feature
 * is active, it runs CellularActivationRequestTask, which reads the IMSI and MSISDN, sends the
 * stage 1 request and keeps the Set-Cookie value. CellularActivationResponseTask, obtained through
 * returnCellularActivationResponseTask, sends the stage 2 request with that cookie, maps the
 * status or exception to an activation code, downloads two certificates and saves the validated
 * configuration. Fields carry the cookie, IMSI, key and MSISDN from one task to the other. A wake
 * lock, a twenty-second timer and the remembered Wi-Fi state are released or restored by whichever
 * path ends the attempt.
 */
package com.sellalor.wificall.activation.ui;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.CountDownTimer;
import android.os.PowerManager;
import android.telephony.TelephonyManager;
import android.view.View;

import com.sellalor.wificall.ui.Utils;
import com.selnevan.ello.Engine;
import com.selnevan.ello.activation.ConfigurationDetails;
import com.selnevan.ello.activation.HttpUtil;
import com.selnevan.ello.activation.KinetoPhoneStateListener;
import com.selnevan.ello.activation.ServiceActivationUtil;
import com.selnevan.ello.activation.XmlParser;
import com.selnevan.ello.activation.dto.KinLog;
import com.selnevan.ello.ngn.NgnApplication;
import com.selnevan.ello.ngn.utils.NgnStringUtils;
import com.selnevan.ello.ui.util.NetworkUtils;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.conn.ConnectTimeoutException;
import org.xml.sax.SAXException;

/**
 * 
 * Runs the cellular service activation: switches Wi-Fi off, brings up the mobile
 * network, sends the stage 1 request, then requests and parses the configuration.
 * 
 *  - Comes up with a suitable error code on how the activation has resulted.
 *  - Downloads the SBC and Server Gateway certificates and stores them in local storage.
 *  - Saves the validated configuration.
 *  
 *  alreadySending Variable is used to make sure that the connectivity receiver is
 *  registered while we wait for a mobile network that is not already in Active state
 */

public class CellularActivationHelper implements KinetoPhoneStateListener.KinetoCellularServiceListener
{
	private static final String TAG = "SmartChat:CellularActivation";
	
	/**
	 * Result of validateActivationParams in stage 2; any non-zero value turns the outcome into
	 * ERROR_HTTP_VALIDATE_ERROR and the configuration is not saved.
	 */
	private int activation_errcode;
	/**
	 * Filled by the stage 1 task from ServiceActivationUtil.getSecrectKey and copied into
	 * configDetails.key in stage 2.
	 */
	private String cipherKey;
	/**
	 * Value of the last Set-Cookie header seen in the stage 1 response; stage 2 sends it back, and
	 * it stays null if stage 1 never received one.
	 */
	private String mCookie;
	/**
	 * Subscriber ID read during stage 1 and stored on the parsed configuration in stage 2.
	 */
	private String imsi;
	/**
	 * Starts empty; stage 1 fills it from the device line number with a plus sign in front, and
	 * both stages write it to the configuration service.
	 */
	private String msisdn = "";
	private ConnectivityManager mConnMgr;
	/**
	 * Bounds the wait for the mobile network in beginMmsConnectivity; its onFinish tears the
	 * attempt down.
	 */
	private MMSTimer countDownTimer;
	/**
	 * Connectivity receiver registered while the HIPRI request is still pending; it unregisters
	 * itself once the feature is ready, and the timer unregisters it otherwise.
	 */
	private BroadcastReceiver receiver = null;
	private Context classContext;
	/**
	 * True only while the receiver is registered, so MMSTimer.onFinish unregisters it at most
	 * once; unregistering a receiver that is not registered throws IllegalArgumentException.
	 */
	private boolean alreadySending = false;
	AlertDialog alertDialog;
	/**
	 * Stage 2 parse result, completed with certificate paths, IMSI, key and time before it is
	 * validated and saved.
	 */
	private ConfigurationDetails configDetails;
	/**
	 * Replaced on each call to returnCellularActivationResponseTask.
	 */
	public CellularActivationResponseTask mTaskResponse;
	/**
	 * Replaced on each call to returnCellularActivationRequestTask, including the calls made from
	 * the connectivity paths.
	 */
	public CellularActivationRequestTask mTask;
	/**
	 * Partial wake lock that is not reference counted, so one release frees it however many times
	 * it was acquired.
	 */
	private PowerManager.WakeLock mWakeLock;
	/**
	 * Set only when beginMmsConnectivity turned Wi-Fi off; every teardown path checks it before
	 * turning Wi-Fi back on.
	 */
	private boolean mWasWifiActive;
	
	/**
	 * NOT_INITIALIZED until the first onCellularStateChanged call; after that it is AVAILABLE or
	 * UNAVAILABLE.
	 */
	private enum CellularServiceAvailableState {NOT_INITIALIZED, AVAILABLE, UNAVAILABLE};
	private CellularServiceAvailableState mCellularServiceAvailableState = CellularServiceAvailableState.NOT_INITIALIZED;

	private enum HttpResponseState {NOT_INITIALIZED, INITIALIZED};
	private HttpResponseState mHttpResponseState = HttpResponseState.NOT_INITIALIZED;
	/**
	 * State from the previous callback, so handleActivation runs only when the reported
	 * availability changes.
	 */
	private CellularServiceAvailableState mPrevCellularServiceAvailableState = CellularServiceAvailableState.NOT_INITIALIZED;

	//Failure Error Codes
	private static final int ERROR_HTTP_AUTHORIZATION_FAILED = 1004;
	private static final int ERROR_HTTP_REQUEST_TIMEOUT = 1005;
	private static final int ERROR_HTTP_GET_ERROR = 1006;
	private static final int ERROR_HTTP_NOT_FOUND = 1007;
	private static final int ERROR_HTTP_VALIDATE_ERROR = 1010;
	/**
	 * Sent to the stage 1 handler when the HIPRI request returns -1, when it throws, or when the
	 * timer runs out.
	 */
	private static final int MMS_CONNECTION_FAILURE = 1111;
	/**
	 * Stage 1 result when neither a saved MSISDN nor a device line number is available; no request
	 * is sent in that case.
	 */
	private static final int MMS_MSISDN_FAILURE = 2222;
	//Successful Activation Code
	private static final int ACTIVATION_COMPLETED = 1001;
	//Error Codes
    private static final int ERROR_SIM_CARD_NOT_PRESENT = 6005;
    /**
     * Sent by checkRoaming to the stage 1 handler.
     */
    private static final int ERROR_IS_ROAMING = 5005;
    private static final int ERROR_OTP_INVALID_RETRY = 1009;
    /**
     * HTTP status from the stage 2 request that the switch in CellularActivationResponseTask maps
     * to ERROR_OTP_INVALID_RETRY.
     */
    private static final int INVALID_ACCESS_CODE_RESPONSE = 511;
   
	/**
	 * The context must be a ServiceActivationStart, because every report casts it to reach that
	 * class's handlers; any other context fails with ClassCastException at the first report.
	 */
	public CellularActivationHelper(Context c)
	{
		this.classContext = c;
	}

	/**
	 * A new instance is made each time because an AsyncTask can be executed only once; a second
	 * execute on the same instance throws IllegalStateException.
	 */
	public CellularActivationRequestTask returnCellularActivationRequestTask()
	{
		KinLog.i(TAG,"Enter CellularActivation Return New Task");
		mTask = this.new CellularActivationRequestTask();
		return mTask;
	}

	/**
	 * Returns the stage 2 task unstarted; the caller is expected to execute it after stage 1 has
	 * filled the cookie, IMSI and key.
	 */
	public CellularActivationResponseTask returnCellularActivationResponseTask()
	{
		KinLog.i(TAG,"Enter CellularActivation Return New Task");
		this.mTaskResponse = this.new CellularActivationResponseTask();
		return this.mTaskResponse;
	}
	private String appendOpTrialCode(String httpGetUrl) {
		
		KinLog.d(TAG,"Enter appendOpTrailCode");
		String oprID = Utils.getServiceActivationOprCode();

		if (httpGetUrl.contains(oprID) == false) {
			if(httpGetUrl.startsWith("https:")) {
		        httpGetUrl = httpGetUrl.replace("https://","https://" + oprID);
			}
			else {
				httpGetUrl = httpGetUrl.replace("http://","http://" + oprID);
			}
			KinLog.d(TAG, "ModifiedURL : " + httpGetUrl);
		}

        return httpGetUrl;
        }
	/**
	 * Checks whether the device is roaming and reports ERROR_IS_ROAMING if it is
	 */
	public boolean checkRoaming()
	{
		// Only the roaming case sends a message; a false return sends nothing and leaves the
		// caller to carry on.
		TelephonyManager teleManager = (TelephonyManager)NgnApplication.getContext().getSystemService(Context.TELEPHONY_SERVICE);
		boolean mIsRoaming = teleManager.isNetworkRoaming();
		if(mIsRoaming)
		{
			int statuscode = ERROR_IS_ROAMING;
			((ServiceActivationStart)classContext).cellularActivationEventHandlerStage1.
			sendMessage(((ServiceActivationStart)classContext).cellularActivationEventHandlerStage1.obtainMessage(statuscode));
		}
		KinLog.d(TAG,"Roaming Status is "+mIsRoaming);
		return mIsRoaming;
	}
	
	/**
	 * Used by the connectivity receiver once HIPRI is active; the wake lock stays held through
	 * stage 1 and is freed by endMmsConnectivity.
	 */
	public void startCellularActivationTask()
	{
		createWakeLock();
		acquireWakeLock();
		CellularActivationRequestTask mTaskRequest = returnCellularActivationRequestTask();
		mTaskRequest.execute();
	}
	
	/**
	 * Entry point for an attempt. Failures are reported here both when the feature request returns
	 * -1 and when it throws; beginMmsConnectivity has already cancelled the timer and restored
	 * Wi-Fi in both cases. Any other result sends nothing here, because the outcome then comes
	 * from the tasks or the timer.
	 */
	public void triggerMMSConnectivity()
	{
		try 
		{
	            if(beginMmsConnectivity() == -1)
				{
					int statuscode = MMS_CONNECTION_FAILURE;
					((ServiceActivationStart)classContext).cellularActivationEventHandlerStage1.
					sendMessage(((ServiceActivationStart)classContext).cellularActivationEventHandlerStage1.obtainMessage(statuscode));
				}
		} 
		catch (IOException e) 
		{
			KinLog.w(TAG, "Attempt to extend use of MMS connectivity failed: " + e.getMessage());
			int statuscode = MMS_CONNECTION_FAILURE;
			((ServiceActivationStart)classContext).cellularActivationEventHandlerStage1.
			sendMessage(((ServiceActivationStart)classContext).cellularActivationEventHandlerStage1.obtainMessage(statuscode));
		}
	}
	
	private synchronized void createWakeLock() 
	{
		// Create a new wake lock if we haven't made one yet.
	    if (mWakeLock == null) 
	    {
        // Make sure we get the CPU and won't be suspended while the activation runs.
	    	PowerManager pm = (PowerManager)NgnApplication.getContext().getSystemService(Context.POWER_SERVICE);
	    	mWakeLock =  pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "CellularActivationHelper");
	    	mWakeLock.setReferenceCounted(false);
	    	KinLog.d(TAG,"CellularActivationHelper createWakeLock "+"created with reference count false");
        }
    }
	
	 /**
	  * Relies on createWakeLock having run first, otherwise mWakeLock is null; because the lock is
	  * not reference counted, repeated acquires do not stack.
	  */
	 private void acquireWakeLock() 
	 {
		 KinLog.d(TAG,"BENCHMARKING Wakelock mWakeLock " +  " CellularActivationHelper acquireWakeLock");
	     mWakeLock.acquire();
     }
	 
	 private void releaseWakeLock() 
	 {
		 // The guard lets this run more than once, or before a lock exists, without doing
		 // anything.
		 if (mWakeLock != null && mWakeLock.isHeld()) 
		 {
			 KinLog.d(TAG,"BENCHMARKING Wakelock mWakeLock " +  " CellularActivationHelper releaseWakeLock");
			 mWakeLock.release();
		 }
     }

	 private void restoreWifi()
	 {
		 if (mWasWifiActive)
		 {
			 WifiManager wifiManager = (WifiManager)NgnApplication.getContext().getSystemService(Context.WIFI_SERVICE);
			 wifiManager.setWifiEnabled(true);
		 }
	 }
	 
	// Turns Wi-Fi off and requests the mobile HIPRI network feature. If it is not active yet,
	// waits for the CONNECTIVITY_ACTION broadcast before starting the activation request.
	
	 protected int beginMmsConnectivity() throws IOException 
	 {
		KinLog.d(TAG,"beginMmsConnectivity");
		// Twenty-second limit on bringing up the mobile network, ticking once a second with no
		// work per tick. It is cancelled once the request task is started (here or in the
		// receiver) or when setup fails; otherwise onFinish reports MMS_CONNECTION_FAILURE.
		countDownTimer = new MMSTimer(20000, 1000);
    	countDownTimer.start();
        
        // Stays 0 only when the feature request itself returns 0.
        int result = 0;
        
        WifiManager wifiManager =(WifiManager)NgnApplication.getContext().getSystemService(Context.WIFI_SERVICE);
        
    	// Wi-Fi is switched off so the activation requests go over the mobile network.
    	// mWasWifiActive lets whichever path ends the activation turn it back on afterwards.
    	if(wifiManager.isWifiEnabled()){
    		mWasWifiActive = true;
    		wifiManager.setWifiEnabled(false);
    		KinLog.d(TAG, "Wifi was enabled, now Off.");
    	}else{
    		KinLog.d(TAG, "Wifi was already Off.");
    	}
		try
		{
        	createWakeLock();
        	mConnMgr = (android.net.ConnectivityManager)NgnApplication.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
			// This platform call returns -1 on failure, 0 when the feature is already active, and
			// another value when the request has started and completion is announced by a
			// connectivity broadcast.
			result = mConnMgr.startUsingNetworkFeature (ConnectivityManager.TYPE_MOBILE, "enableHIPRI");

			KinLog.d(TAG,"beginMmsConnectivity: result : " + result);
			if (result == -1)
			{
				// Error
				countDownTimer.cancel();
				restoreWifi();
				return result;
			}
			else
			if (result == 0) 
			{
				KinLog.d(TAG,"MMS Connection Already Active ");
				// The feature is already up, so stage 1 starts at once under the wake lock, and
				// the timer is cancelled so it cannot tear the attempt down.
				acquireWakeLock();
				CellularActivationRequestTask mTaskRequest = returnCellularActivationRequestTask();
				mTaskRequest.execute();
				countDownTimer.cancel();
				// Already Active
	                 return result;
	        }
			else
	        {
				KinLog.d(TAG,"Extending MMS connectivity returned " + result +
					" instead of APN_ALREADY_ACTIVE");
				
				// Just wait for connectivity startup without looping.
				IntentFilter filter = new IntentFilter();
				filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
				receiver = new BroadcastReceiver() {
					@Override
					public void onReceive(Context context, Intent intent) 
					{
						String action = intent.getAction();
						if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) 
						{
		                    NetworkInfo mNetworkInfo = (NetworkInfo) intent
		                            .getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
		                    // Broadcasts about other network types, or about a mobile network that
		                    // is not connected, are ignored and the wait continues.
		                    if (mNetworkInfo != null
		                            && mNetworkInfo.getType() == ConnectivityManager.TYPE_MOBILE
		                            && mNetworkInfo.isConnected()) 
		                    {
		                            // Re-issuing the request is how readiness is checked; 0 means
		                            // the feature is now active.
		                            int result = mConnMgr.startUsingNetworkFeature(
		                                    ConnectivityManager.TYPE_MOBILE, "enableHIPRI");
		                            if (result == 0) 
									{
										KinLog.d(TAG,"Received Action: " + action + " Result is " + result);
										KinLog.d(TAG,"Ready to send Message Now");
										// Stage 1 starts, the receiver unregisters itself and
										// clears alreadySending, and the timer is cancelled; other
										// results leave the receiver waiting for the next
										// broadcast.
										startCellularActivationTask();
										NgnApplication.getContext().unregisterReceiver(this);
										alreadySending = false;
										countDownTimer.cancel();
										
									} 
							        else if(result == 1)
								    {
								    	KinLog.d(TAG,"Received Action: " + action + " Result is " + result);
									    // Acquire a temporary wakelock since we will retry
									    acquireWakeLock();
								    }
		                    } 
		               } 
				    }
				};
				// Registered on the application context, the same context that both unregister
				// calls use.
				NgnApplication.getContext().registerReceiver(receiver, filter);
				// Set only after registration succeeds, so the timer never unregisters a receiver
				// that was not registered.
				alreadySending = true;
	        }

		} 
		catch (Exception e) 
		{
	           // Any failure, including one thrown by the platform calls, cancels the timer and
	           // restores Wi-Fi before it is rethrown as IOException for triggerMMSConnectivity to
	           // report.
	           countDownTimer.cancel();
	           restoreWifi();
	           throw new IOException("Cannot establish MMS connectivity");
	    }
		KinLog.d(TAG, "Exit Begin MMS Connectivity ");
	    return result;
   }
	 
	 /**
	  * Shared teardown for both task endings and the timer; stopping the feature is skipped if
	  * beginMmsConnectivity never got a ConnectivityManager, and the finally block frees the wake
	  * lock even if stopping throws.
	  */
	 protected void endMmsConnectivity()
	 {
		 try 
		 {
			 KinLog.d(TAG,"endMmsConnectivity");
			 if (mConnMgr != null) {
	             mConnMgr.stopUsingNetworkFeature(
	                     ConnectivityManager.TYPE_MOBILE, "enableHIPRI");
			 }
		 }
		 finally 
		 {
	            releaseWakeLock();
		 }
	}
	/**
	 * Logs every header and parses the response body with XmlParser. A null result is turned into
	 * ERROR_HTTP_GET_ERROR by the caller, whose finally block shuts down the connection after
	 * parsing.
	 */
	private ConfigurationDetails handleConfigurationResponse(HttpResponse response)
			throws IllegalStateException, IOException, ParserConfigurationException, SAXException {

		HttpEntity responseEntity = response.getEntity();
		InputStream content = responseEntity.getContent();
		
		Header[] headerArray = response.getAllHeaders();
		for(Header header : headerArray )
		{
			KinLog.d(TAG,"header name : " + header.getName());
			KinLog.d(TAG,"header value : " + header.getValue());
		}
			
		ConfigurationDetails configurationDetails = XmlParser.parseConfigurationXml(content);

		return configurationDetails;
	} 
	/**
	 * Maps the flag to AVAILABLE or UNAVAILABLE and calls handleActivation only on a change. For
	 * example, the calls true, true, false run it on the first and third calls, since the first
	 * always differs from NOT_INITIALIZED.
	 */
	@Override
	public void onCellularStateChanged(boolean isCellularServiceAvailable) {	
		KinLog.d(TAG,"onCellularStateChanged : isCellularServiceAvailable: " + isCellularServiceAvailable);
		mCellularServiceAvailableState = CellularServiceAvailableState.UNAVAILABLE;
		if(isCellularServiceAvailable){
			mCellularServiceAvailableState = CellularServiceAvailableState.AVAILABLE;
		}	  
		KinLog.d(TAG,"mCellularServiceAvailableState: " + mCellularServiceAvailableState +
				" mPrevCellularServiceAvailableState: " + mPrevCellularServiceAvailableState);
		if(mPrevCellularServiceAvailableState != mCellularServiceAvailableState){	
			KinLog.d(TAG,"Call handleActivation as cellular service state has changed!");
			handleActivation();
		}
		mPrevCellularServiceAvailableState = mCellularServiceAvailableState;
	}
	
	/**
	 * Acts only when both states have left NOT_INITIALIZED, then resets mHttpResponseState to
	 * NOT_INITIALIZED; otherwise it only logs.
	 */
	private void handleActivation(){	
		KinLog.d(TAG,"Enter handleActivation(). http state : " + mHttpResponseState);
		KinLog.d(TAG,"Enter handleActivation(). cellular state : " + mCellularServiceAvailableState);
		if((mHttpResponseState != HttpResponseState.NOT_INITIALIZED) && (mCellularServiceAvailableState != CellularServiceAvailableState.NOT_INITIALIZED))
		{
			if(mCellularServiceAvailableState == CellularServiceAvailableState.UNAVAILABLE){
				KinLog.d(TAG,"Enter cellular service not available condition ");
				new View.OnClickListener() {
					public void onClick(View v) 
					{
					}
				};
			}
			mHttpResponseState = HttpResponseState.NOT_INITIALIZED;
		}
		else{
			KinLog.d(TAG,"http ok response has not been received!!  http response: " + mHttpResponseState
					+ ".  cellular serv: " + mCellularServiceAvailableState);
		}
		
	}
	/**
	 * Stage 2: fetches the configuration and turns the outcome into one activation code for the
	 * stage 2 handler.
	 */
	public class CellularActivationResponseTask extends AsyncTask<Void, Void, Integer> 
	{
		@Override
		public void onPreExecute() 
		{
			KinLog.d(TAG,"Enter CellularActivationResponseTask PreExecute");
			super.onPreExecute();
		}
		@Override
		public Integer doInBackground(Void... params) 
		{
			KinLog.d(TAG,"Enter CellularActivationResponseTask doInBackground");
			// Kept when the response is null and no exception was recorded; the switch then sends
			// it through its default branch, which yields ERROR_HTTP_GET_ERROR again.
			int result = ERROR_HTTP_GET_ERROR;
			HttpResponse response = null;
			String httpGetUrl = Utils.getServiceActivationURLStage2();
			String modifiedGetUrl = httpGetUrl;
			String oprCODE = Utils.getServiceActivationOprCode();
			
			// The operator code is added to the URL for every mode except CELL, compared without
			// regard to case; stage 1 applies the same rule.
			if(!(Utils.getServiceActivationOprMode().equalsIgnoreCase("CELL")))
			{
				 modifiedGetUrl = appendOpTrialCode(httpGetUrl);
			}
			 
			KinLog.d(TAG,"Stage -2 modifiedGetUrl is : " + modifiedGetUrl);
			KinLog.d(TAG,"Stage -2 Cookie is : " + (mCookie != null ? "set" : "null"));
			/*
			 * httpCellularConfigurationRequest: sends the stage 2 request with the
			 * cookie from stage 1. The status code of the response is used to
			 * determine the error and success.
			 */
			response = HttpUtil.httpCellularConfigurationRequest(classContext, modifiedGetUrl, mCookie, oprCODE);
			// A real response uses its own status code; without one, the recorded exception is
			// turned into a pseudo status so the same switch can map it.
			if (response != null) {
				int statusCode = response.getStatusLine().getStatusCode();
				result = statusCode;
			} else if (HttpUtil.exceptionType != null) {
            	
            	// Key and certificate failures map to 403. ConnectTimeoutException is tested
            	// before IOException because it is a subtype of it and would otherwise fall into
            	// the message checks.
            	if (HttpUtil.exceptionType instanceof KeyManagementException
							|| HttpUtil.exceptionType instanceof UnrecoverableKeyException
							|| HttpUtil.exceptionType instanceof KeyStoreException
							|| HttpUtil.exceptionType instanceof NoSuchAlgorithmException
							|| HttpUtil.exceptionType instanceof CertificateException) 
            	{
						
						// It is possible that during makeSSLsession, if trust mgr
						// fails
						// to succeed
						// then these exceptions can occur.
						// This means that cer found in Certs folder lacks the
						// capability
						// to
						// be called trust materials.
						result = 403;
            	} 
            	else if (HttpUtil.exceptionType instanceof ConnectTimeoutException) 
            	{
					// ConnectTimeOut
					result = 408;
				} 
            	else if (HttpUtil.exceptionType instanceof IOException) 
            	{
					// This may be happen due many reasons like issue with
					// dns,
					// network connection etc.
					// On to solution part,some exception of IOexception type
					// include
					// badcertificate,cannot resolve host etc.
					// So need to parse them specifically.
					if (HttpUtil.exceptionType.getMessage() == null)
					{
						// No message to parse, treated as a network io exception.
						result = 408;
					}
					else
					if (HttpUtil.exceptionType.getMessage().contains("KeyStore integrity check failed")) 
					{
						// To give error 403 in case of bad cert.
						result = 403;
					}
					else if(HttpUtil.exceptionType.getMessage().contains("Unable to resolve host"))					
					{
						// To show error 404 in case of cannot resolve host
						KinLog.e(TAG, "Unable to resolve host ");
						result = 404;
					} 
					else {
						// Some other network io exceptions-timeout etc.
						result = 408;
					}

				} 
            	else 
            	{
					// Any recorded exception that is not an IOException or a key/certificate error
					// maps to 404, which becomes ERROR_HTTP_NOT_FOUND.
					result = 404;
				}
				// exceptionType is a static field on HttpUtil, so it is cleared here to keep a
				// later request from reading this failure.
				HttpUtil.exceptionType = null;
			}
			KinLog.d(TAG,"HTTP Response2 is : " + response);
			KinLog.d(TAG,"statusCode is : " + result);
			
			// Logs every non-200 outcome, including those with a null response.
			if(result != 200)
				NetworkUtils.logHttpResponse(response);
			
			// Maps statuses to activation codes; for example, 408 becomes
			// ERROR_HTTP_REQUEST_TIMEOUT (1005) and 511 becomes ERROR_OTP_INVALID_RETRY (1009).
			switch (result) {
			case 200:
				try {
					// Any parse exception or a null parse result sets ERROR_HTTP_GET_ERROR, and
					// the check after the finally block then skips the certificate download.
					configDetails = handleConfigurationResponse(response);
					if (configDetails == null) {
						KinLog.w(TAG, "Invalid response");
						result = ERROR_HTTP_GET_ERROR;
					}
				} 
				catch (IllegalStateException e) 
				{
					KinLog.e(TAG, "ServiceActivationResponseTask IllegalStateException " + e);
					result = ERROR_HTTP_GET_ERROR;
				} 
				catch (ParserConfigurationException e) 
				{
					KinLog.e(TAG, "ServiceActivationResponseTask ParserConfigurationException " + e);
					result = ERROR_HTTP_GET_ERROR;
				} 
				catch (SAXException e) 
				{
					KinLog.e(TAG, "ServiceActivationResponseTask SAXException " + e);
					result = ERROR_HTTP_GET_ERROR;
				} 
				catch (IOException e) 
				{
					KinLog.e(TAG, "ServiceActivationResponseTask IOException " + e);
					result = ERROR_HTTP_GET_ERROR;
				} 
				finally 
				{
					// Runs whether parsing succeeds or throws.
					HttpUtil.shutdownConnection();
				}
				if (result != 200) {
					break;
				}
				KinLog.i(TAG,"Certificates URL : " + configDetails.mSBCCert_url + "---" + configDetails.mSeGWCert_url);
				
				// Each certificate is downloaded only when its URL was present in the
				// configuration; otherwise its path keeps whatever the parser set.
				if(configDetails.mSBCCert_url != null){
					configDetails.mSBCCert_Path = ServiceActivationUtil.downloadAFile(NgnApplication.mContext ,configDetails.mSBCCert_url, "sbcca.pem");
				}
				KinLog.d(TAG,"configDetails.mSBCCert_Path is : " + configDetails.mSBCCert_Path);

				if(configDetails.mSeGWCert_url != null){
					configDetails.mSeGWCert_Path = ServiceActivationUtil.downloadAFile(NgnApplication.mContext ,configDetails.mSeGWCert_url, "sgwca.pem");
				}
    			
    			// set MSISDN
    			Engine.getInstance().getConfigurationService().putString(
    	    			"ACTIVATION_MSISDN.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", msisdn, true);
    			
    			// These values come from stage 1 in the same helper instance; if stage 1 did not
    			// run here, they are still null when validation runs.
    			configDetails.imsi = imsi;
    			configDetails.key = cipherKey;
    			configDetails.date = System.currentTimeMillis();
    			
				// Zero means valid: only then is the configuration saved and ACTIVATION_COMPLETED
				// returned.
				activation_errcode = configDetails.validateActivationParams(configDetails);
				KinLog.i(TAG,"activation_errcode : " + activation_errcode);
				if(activation_errcode != 0){
					KinLog.i(TAG,"Invalid parameters from activation");
					result = ERROR_HTTP_VALIDATE_ERROR;
				}	
				else
				{
					KinLog.i(TAG,"Valid parameters from activation");
					configDetails.saveConfigurationInEngMenu(Engine.getInstance().getConfigurationService(),configDetails);
					result = ACTIVATION_COMPLETED;
				}
				break;
		
			// Both statuses, including the 403 produced for key and certificate failures, report
			// the same authorization error.
			case 401:
			case 403:
				result = ERROR_HTTP_AUTHORIZATION_FAILED;
				break;
			case 404:
				result = ERROR_HTTP_NOT_FOUND;
				break;
			case 408:
				result = ERROR_HTTP_REQUEST_TIMEOUT;
				break;
			case INVALID_ACCESS_CODE_RESPONSE:
				result = ERROR_OTP_INVALID_RETRY;
				break;
			default:
				result = ERROR_HTTP_GET_ERROR;
				break;
			}
			return result;
		}
		
		@Override
		public void onPostExecute(Integer result) 
		{
			// Runs on the main thread and reports the code first; after that, the mobile feature
			// and wake lock are ended and Wi-Fi is turned back on if it was on before, whatever
			// the result.
			KinLog.d(TAG,"Enter CellularActivationResponseTask onPostExecute: result : " + result);
			((ServiceActivationStart)classContext).cellularActivationEventHandlerStage2.
			sendMessage(((ServiceActivationStart)classContext).cellularActivationEventHandlerStage2.obtainMessage(result));
			endMmsConnectivity();
			// Re-Enable Wifi
	        if (mWasWifiActive) {
	        	final WifiManager wifiManager = (WifiManager) NgnApplication.getContext().getSystemService(Context.WIFI_SERVICE);
	        	wifiManager.setWifiEnabled(true);
	        	
	        	KinLog.d(TAG, "Wifi is back online.");
	        }
			super.onPostExecute(result);
		}
	}
	/**
	 * Stage 1: collects the subscriber identity, sends the first request and keeps the cookie for
	 * stage 2.
	 */
	public class CellularActivationRequestTask extends AsyncTask<Void, Void, Integer> 
	{
		/**
		 * Ends as 0 on a received response, MMS_MSISDN_FAILURE without an MSISDN, or
		 * ERROR_HTTP_NOT_FOUND when no response came back.
		 */
		Integer httpResponse;
		@Override
		public void onPreExecute() 
		{
			KinLog.d(TAG,"Enter CellularActivationRequestTask onPreExecute");
			super.onPreExecute();
		}
		@Override
		public Integer doInBackground(Void... params) 
		{
			KinLog.d(TAG,"Enter CellularActivationRequestTask doInBackground");
			String httpGetUrl = Utils.getServiceActivationURLStage1();
			KinLog.d(TAG,"HTTP Cellular Stage 1 URL is : " + httpGetUrl);
			
			// Stays the raw stage 1 URL when the operator mode is CELL.
			String modifiedUrl = Utils.getServiceActivationURLStage1();
			
			if(!(Utils.getServiceActivationOprMode().equalsIgnoreCase("CELL")))
			{
				modifiedUrl = appendOpTrialCode(httpGetUrl);
			}
			KinLog.d(TAG,"HTTP Cellular Stage 1 Modified URL is : " + modifiedUrl);
			
			HttpResponse response = null;
			
			// Fetched before the MSISDN check, so it is set even when no request is sent.
			cipherKey = ServiceActivationUtil.getSecrectKey(classContext);
			
			// Get IMSI
			TelephonyManager mTelephonyManager=(TelephonyManager) classContext.getSystemService(Context.TELEPHONY_SERVICE);
		    imsi = mTelephonyManager.getSubscriberId();
		    
		    // Get MSISDN from Device line number if not saved
		    if(msisdn == ""){
		    	String lineNumber = mTelephonyManager.getLine1Number();
		    	if(!NgnStringUtils.isNullOrEmpty(lineNumber)){
		    		// For a line number such as "15550100", msisdn becomes "+15550100".
		    		msisdn = "+";
		    		msisdn = msisdn.concat(lineNumber);
		    	}
		    }
			
			if(NgnStringUtils.isNullOrEmpty(msisdn))
			{	
				httpResponse = MMS_MSISDN_FAILURE;
			}
			else{
				
			// Saved before the request is sent, so it stays stored even if stage 1 fails; stage 2
			// stores it again.
			Engine.getInstance().getConfigurationService().putString(
		    			"ACTIVATION_MSISDN.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", msisdn, true);
			    
			// The request is told whether the phone is CDMA; both branches send the same URL and
			// MSISDN.
			if((mTelephonyManager.getPhoneType()) == TelephonyManager.PHONE_TYPE_CDMA){
				KinLog.d(TAG,"CDMA Phone MSISDN " + msisdn);
				response = HttpUtil.httpCellularActivationStage1Request(classContext, modifiedUrl, true, msisdn);
			}else{
				KinLog.d(TAG,"Not CDMA Phone: ");
				response = HttpUtil.httpCellularActivationStage1Request(classContext, modifiedUrl, false, msisdn);
			}
		
			if (response != null) {
				KinLog.d(TAG,"HTTP Response1 is " + response);
				Header[] headerArray = response.getAllHeaders();
				// Each Set-Cookie header overwrites mCookie, so the last one wins; cookie values
				// are masked in the log.
				for (int i = 0; i < headerArray.length; i++) {
					boolean isCookie = headerArray[i].getName().contains("Set-Cookie");
					KinLog.d(TAG, headerArray[i].getName()
							+ "*** " + (isCookie ? "<hidden>" : headerArray[i].getValue()) + "\r\n");
					/*
					 * The stage 1 response sets [Set-Cookie], which is sent
					 * with the stage 2 request
					 */
					if (isCookie) {
						KinLog.d(TAG, "cookie received\r\n");
						mCookie = headerArray[i].getValue();
					}
				}
				// Any non-null response counts as success here, whatever its HTTP status.
				httpResponse = 0;
			} else {
				 	httpResponse = ERROR_HTTP_NOT_FOUND;
			}
			}
			return httpResponse;
		}
		@Override
		public void onPostExecute(Integer result) 
		{
			// On failure, teardown happens before the stage 1 handler receives the code; on
			// success nothing is torn down, because stage 2 still needs the connection.
			KinLog.d(TAG,"PostExecute Request Task result = " + result);
			super.onPostExecute(result);
			// On success the mobile feature and wake lock are kept for stage 2, whose
			// onPostExecute ends them. On failure they are released and Wi-Fi is restored here.
			if(result != 0){
				endMmsConnectivity();
				restoreWifi();
			}
			((ServiceActivationStart)classContext).cellularActivationEventHandlerStage1.
			sendMessage(((ServiceActivationStart)classContext).cellularActivationEventHandlerStage1.obtainMessage(result));
		}
	}
	/**
	 * Deadline for bringing up the mobile network; ticks do nothing, and all the work happens when
	 * the time runs out.
	 */
	private class MMSTimer extends CountDownTimer
	{
	    public MMSTimer(long millisInFuture, long countDownInterval) 
	    {
	        super(millisInFuture, countDownInterval);
	    }
	    @Override
	    public void onTick(long millisUntilFinished) 
	    {
	    	
	    }
	    @Override
	    public void onFinish() 
	    {
	    	KinLog.d(TAG,"Timer Finished");
	    	// The receiver clears alreadySending after unregistering itself, so this unregisters
	    	// it only if it is still waiting.
	    	if(alreadySending)
			{
				NgnApplication.getContext().unregisterReceiver(receiver);
			}
	    	// Same teardown as the stage 2 ending: the feature and wake lock are ended, Wi-Fi is
	    	// turned back on if it was on, and MMS_CONNECTION_FAILURE is reported to the stage 1
	    	// handler.
	    	endMmsConnectivity();
	    	if(mWasWifiActive)
				{
					WifiManager wifiManager =(WifiManager)NgnApplication.getContext().getSystemService(Context.WIFI_SERVICE);
					wifiManager.setWifiEnabled(true);
				}
			int statuscode = MMS_CONNECTION_FAILURE;
			((ServiceActivationStart)classContext).cellularActivationEventHandlerStage1.
			sendMessage(((ServiceActivationStart)classContext).cellularActivationEventHandlerStage1.obtainMessage(statuscode));
	    }
	}
}

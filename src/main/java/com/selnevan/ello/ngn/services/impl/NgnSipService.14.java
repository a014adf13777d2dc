package com.selnevan.ello.ngn.services.impl;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.PowerManager;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;

import com.selnevan.ello.Engine;
import com.selnevan.ello.activation.dto.KinLog;
import com.selnevan.ello.ngn.NgnApplication;
import com.selnevan.ello.ngn.NgnEngine;
import com.selnevan.ello.ngn.services.INgnConfigurationService;
import com.selnevan.ello.ngn.services.INgnNetworkService;
import com.selnevan.ello.ngn.services.INgnSipService;
import com.selnevan.ello.ngn.sip.NgnAVSession;
import com.selnevan.ello.ngn.sip.NgnInviteSession;
import com.selnevan.ello.ngn.sip.NgnMsrpSession;
import com.selnevan.ello.ngn.sip.NgnRegistrationSession;
import com.selnevan.ello.ngn.sip.NgnSipStack;
import com.selnevan.ello.ngn.sip.NgnSubscriptionSession;
import com.selnevan.ello.ui.util.RegistrationRulesUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.UnknownHostException;
import java.util.Collection;
import org.doubango.tinyWRAP.SipCallback;
import org.doubango.tinyWRAP.tinyWRAPConstants;

public class NgnSipService implements INgnSipService, tinyWRAPConstants {
	



	/**
	 * Counts consecutive ping failures across handleAlarmExpiry calls and is reset to 0 by success
	 * or by the third failure.
	 */
	private static int pingCount = 0;
	
	public static boolean isAppRegistered = false;
	public static boolean isRegistering = false;
	
	private final INgnNetworkService mNetworkService;
	private final INgnConfigurationService mConfigurationService;

	/**
	 * Converted to milliseconds when the stack-stop alarm is set.
	 */
	private static int gStackStopTimer = 15;// gStackStopTimer is in seconds
	public static NgnRegistrationSession mRegSession;
	private static PowerManager.WakeLock mRegistrationLock;
	public static boolean bStackCleanupAlarmRunning = false;
	public static NgnSipStack mSipStack;

	public static boolean isDeRegistering = false;
	public static boolean isTransportErrorForDeRegister = false;
	public static boolean bRegRetryAlarmRunning = false;

	private static NgnSubscriptionSession regSubscribeSession;

	public static boolean simReady = false;

	 
	 
	
	
	public class SessionType {
		public static final int WIFI_CALL = 1;
		public static final int ELLO_CALL = 2;
		public static final int CHAT = 3;
		public static final int GROUP_CHAT = 4;
		public static final int SMS_IP = 5;
		public static final int NONE = 6;
	}

	public static class MySipCallback extends SipCallback {
		private static final String TAG = "SmartChat:NgnSipService";
		/**
		 * Built once when the class loads, with request code 0 and flags 0. setStackStopTimer and
		 * stopStackStopTimer both use this same PendingIntent, so cancel() matches the alarm that
		 * set() scheduled. The application context must exist before this class is first touched.
		 */
		private static final PendingIntent mClearStack = PendingIntent
				.getBroadcast(NgnApplication.getContext(), 0, stackStopIntent, 0);
		private final NgnSipService mSipService;

		public MySipCallback(NgnSipService sipService) {
			super();
			mSipService = sipService;
		}

		public static void handleRegRetryAlarmExpiry() {
			KinLog.i(TAG,"handleRegRetryAlarmExpiry Enter");
			if(!Engine.getInstance().isPhase2Started()) {
				KinLog.i(TAG,"Dont handle alarm, since engine is not started");
				return;
			}
			// The retry alarm has fired, so the flag is cleared before any branch below re-arms
			// it.
			bRegRetryAlarmRunning = false;
			Boolean sendRegister = false;
			Boolean startData = false;
			KinLog.i(TAG,"handleRegRetryAlarmExpiry isTransportErrorForDeRegister " + isTransportErrorForDeRegister);
			// A pending deregister takes priority over registering, and the flag is consumed here
			// so it acts only once.
			if(isTransportErrorForDeRegister) {
				KinLog.i(TAG,"On alarm expire sending deregister");
				Engine.getInstance().getSipService().deRegister();
				isTransportErrorForDeRegister = false;
			}
			else {
				
				if(Engine.getInstance().getSipService().isRegistered()) {
					KinLog.i(TAG,"We are already registered");
				}
				else {
					ConnectivityManager connectivityManager = (ConnectivityManager) NgnApplication.getContext()
							.getSystemService(Context.CONNECTIVITY_SERVICE);
					NetworkInfo networkInfo = NgnApplication.getConnectivityManager().getActiveNetworkInfo();
					
					// With no active network, cell location decides whether it is worth forcing a
					// mobile data connection.
					if (networkInfo == null) {
						// No active network: check whether CDMA or GSM cell info is ready
						KinLog.e(TAG,"Failed to get Active Network information, Checking whether we have cellular coverage");
						TelephonyManager telephonyManager = (TelephonyManager) NgnApplication.getContext()
								.getSystemService(Context.TELEPHONY_SERVICE);
						int phonetype = telephonyManager.getPhoneType();
						KinLog.d(TAG,"phonetype : " + phonetype);
						// 2 and 1 match TelephonyManager.PHONE_TYPE_CDMA and PHONE_TYPE_GSM. Any
						// other phone type leaves startData false.
						if (phonetype == 2) {
							CdmaCellLocation cdmacellLocation = (CdmaCellLocation) telephonyManager
									.getCellLocation();
							if (cdmacellLocation != null) {
								startData = true;
								KinLog.i(TAG,"CDMA Regsitered");
							}
						} else if (phonetype == 1) {
							GsmCellLocation gsmcellLocation = (GsmCellLocation) telephonyManager
									.getCellLocation();
							if (gsmcellLocation != null) {
								startData = true;
								KinLog.i(TAG,"GSM Regsitered");

							}
						} else {
							KinLog.i(TAG,"Network Not Available or Unknown");
						}
						if (startData) {
							if (connectivityManager == null) {
								KinLog.e(TAG,"ConnectivityManager is null, cannot try to force a data connection");
								setAlarmTimerForRegRetry();
							} else {
								// Asks for the high-priority mobile route, and -1 means the
								// request failed. Either way no REGISTER is sent here; the retry
								// alarm is re-armed, and the next expiry checks the network again.
								int resultInt = connectivityManager.startUsingNetworkFeature(
										ConnectivityManager.TYPE_MOBILE, "enableHIPRI");
								if (-1 == resultInt) {
									KinLog.e(TAG,"Wrong result of startUsingNetworkFeature, maybe problems");
									// Retry once the alarm timer expires
									setAlarmTimerForRegRetry();

								} else {
									KinLog.i(TAG,"startUsingNetworkFeature returned success");
									setAlarmTimerForRegRetry();
								}
							}
						} else {
							// Failed to get CellInfo - So we should retry
							// after next retry timer expires
							// Alarm Timer Should be restarted
							KinLog.e(TAG,"Failed to get Cell Info, Retry after next retry timer expiry");
							setAlarmTimerForRegRetry();
						}

					} else {
	
						int netType = networkInfo.getType();
						// Wi-Fi counts only when it is connected, available and in DetailedState
						// CONNECTED. Otherwise sendRegister stays false.
						if (netType == ConnectivityManager.TYPE_WIFI) {
							if (networkInfo.isConnected() && networkInfo.isAvailable()) {
								NetworkInfo.DetailedState detailedState = networkInfo
										.getDetailedState();
									if (detailedState == NetworkInfo.DetailedState.CONNECTED) {
										KinLog.i(TAG,"WiFi is connected sending Register");
										sendRegister = true;
									}
								}
						} else if (netType == ConnectivityManager.TYPE_MOBILE
								|| netType == ConnectivityManager.TYPE_WIMAX) {
							if (networkInfo.isAvailable()) {
								KinLog.i(TAG,"Cellular Network is available");
								if (networkInfo.isConnected()
										&& networkInfo.getDetailedState() == NetworkInfo.DetailedState.CONNECTED) {
									KinLog.i(TAG,"Cellular Network is available and Connected");
									sendRegister = true;
								} else {
									// These early returns skip onRegRetryExpiry, and each one
									// re-arms the retry timer first, so the cycle continues.
									if (connectivityManager == null) {
										KinLog.e(TAG,"ConnectivityManager is null, cannot try to force a data connection");
										setAlarmTimerForRegRetry();
										return;
									} else {
										int resultInt = connectivityManager.startUsingNetworkFeature(
												ConnectivityManager.TYPE_MOBILE, "enableHIPRI");
										if (-1 == resultInt) {
											KinLog.w(TAG,"Wrong result of startUsingNetworkFeature, maybe problems");
											setAlarmTimerForRegRetry();
											return;
										}
										KinLog.i(TAG,"startUsingNetworkFeature returned success");
										// Retry once the alarm timer expires
										setAlarmTimerForRegRetry();
										return;
									} // else connection Manager == NULL
								} // else connection state
							} // if cellular n.w is available
						} // else
						// Also reached with false when Wi-Fi is not fully connected, mobile is
						// unavailable, or the network type is neither, so RegistrationRulesUtil
						// sees every expiry that was not deferred above.
						RegistrationRulesUtil.onRegRetryExpiry(sendRegister);
					}
				}
			}
		}

		/**
		 * Clears the static state flags, stops all timers, and deletes and nulls both sessions, so
		 * later callers never reuse a deleted session. Network, MSRP and AV resources are released
		 * as well.
		 */
		public void resetParameters() {
			KinLog.i(TAG,"resetParameters Enter");
			isAppRegistered = false;
			isRegistering = false;
			isDeRegistering = false;
			stopRegRefreshAlarmTimer();
			stopKeepAliveAlarmTimer();	
			stopKeepAlivetimeoutTimer();
			stopQosUpdateTimeOutTimer();
			if ( mRegSession != null) {
				mRegSession.delete();
				mRegSession = null;
			}
			
			if(regSubscribeSession != null) {
				regSubscribeSession.delete();
				regSubscribeSession = null;
			}
			
			mSipService.mNetworkService.release();
		    stopResendMessagesAlarm();
		    stopResendWiFiMessagesAlarm();
		    stopAlarmForWiFiRPACKMessage();
		    stopSubscribeRefAlarmTimer();
		    NgnMsrpSession.releaseAllSession();
			NgnAVSession.releaseAllSessions();
		    
			// isHeld() is checked first because releasing a reference-counted wake lock that is
			// not held throws a RuntimeException.
			if (mRegistrationLock != null && mRegistrationLock.isHeld()) {
					KinLog.i(TAG,"BENCHMARKING Wakelock mRegistrationLock  Released wake lock");
					mRegistrationLock.release();
			}   
			KinLog.i(TAG,"resetParameters Leave");
		}
		
		
		public static void stopStackStopTimer() {
			Context obj = NgnApplication.getContext();
			if(obj!=null)
			{ 
				AlarmManager alarmManager = (AlarmManager) NgnApplication.getContext().
						getSystemService(Context.ALARM_SERVICE);
				KinLog.i(TAG,"stopStackStopTimer AlarmEvent");
				alarmManager.cancel(mClearStack);
				bStackCleanupAlarmRunning = false;
			}		
		}
		
		public static void setStackStopTimer()
		{
			KinLog.d(TAG, "setStackStopTimer interval : " + gStackStopTimer + "Seconds");
			AlarmManager alarmManager = (AlarmManager) NgnApplication.getContext()
					.getSystemService(Context.ALARM_SERVICE);
			    alarmManager.cancel(mClearStack);
			// Cancelling first keeps at most one stack-stop alarm pending. ELAPSED_REALTIME counts
			// from boot and does not wake the device. With the default of 15 seconds, the alarm
			// fires 15 * 1000 = 15000 ms from now.
			alarmManager.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime()
					+ gStackStopTimer*1000, mClearStack);
			bStackCleanupAlarmRunning = true;
		}

		public static void handleAlarmExpiry() {
			KinLog.i(TAG, "handleAlarmExpiry Enter");
			boolean pingResult = doPing();
			pingCount++;
			KinLog.i(TAG, "pingCount : " + pingCount);
			// pingCount is static and persists across alarm expiries. For example, failure,
			// failure, failure gives counts 1, 2 and 3, and the third failure stops the alarm
			// timer. A success at any point, or that third failure, resets the count to 0.
			if (!pingResult && pingCount < 3) {
				KinLog.w(TAG, "Ping failed - reshedule after "+" Secs");
			} else {
				if (pingResult) {
					KinLog.i(TAG, "Ping succeeded reshedule after 30 secs");
				} else {
					KinLog.e(TAG, "Ping failed for 3 max schedule");
					stopAlarmTimer();
				}
				pingCount = 0;
			}

		} // handleAlarmExpiry

		public static void handlekeepAliveAlarmExpiry() {
			KinLog.i(TAG, "handlekeepAliveAlarmExpiry Enter");
			
			if(!Engine.getInstance().isPhase2Started()) {
				KinLog.i(TAG,"Dont handle alarm, since engine is not started");
				return;
			}

			boolean ret = false;

			INgnConfigurationService mConfigurationService = NgnEngine.getInstance()
					.getConfigurationService();
			mConfigurationService.getString("NETWORK_PCSCF_HOST.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry",
					"sip-proxy.example");
            mConfigurationService.getInt("NETWORK_PCSCF_PORT.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry",
            		6000);
			// Real time timer
			NgnSipService.setKeepAliveTimer();

			if (mSipStack != null) {
				ret = mSipStack.sendkeepAlive();  //This API will send the kepalive

				KinLog.i(TAG, "handlekeepAliveAlarmExpiry ret: " + ret);
				// The pong timer is in seconds, and a value of 0 or less disables the timeout. For
				// example, 10 arms a 10000 ms timeout, and only after a successful send.
				int ints = mConfigurationService
						.getInt("NETWORK_PONG_TIMER.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry",
								0);
               
				if (ret && (ints > 0) ) {
				 setKeepAliveTimeOutTimer(ints * 1000);
				}
			}

		}
		
		public static void handleSubscribeAlarmExpiry() {
			KinLog.i(TAG, "handleSubscribeAlarmExpiry");
			
			if(!Engine.getInstance().isPhase2Started()) {
				KinLog.i(TAG,"Dont handle alarm, since engine is not started");
				return;
			}

			// While the stack is stopping, this expiry is ignored and the periodic timer is left
			// as is.
			if(mSipStack != null && mSipStack.getState() == NgnSipStack.STACK_STATE.STOPPING) {
				return;
			}
	    	
				
			if(regSubscribeSession != null) {
				regSubscribeSession.subscribe();
			} else { //to stop periodic Timer if SIP session object is cleared
				KinLog.i(TAG,"Subscriber session variable is null");
				NgnSipService.stopSubscribeRefAlarmTimer();
			}

		  }
		
		  public static void handleDPDAlarmExpiry() {
				KinLog.i(TAG, "handleDPDAlarmExpiry");
				
				if(!Engine.getInstance().isPhase2Started()) {
					KinLog.i(TAG,"Dont handle alarm, since engine is not started");
					return;
				}

				if(mSipStack != null && mSipStack.getState() == NgnSipStack.STACK_STATE.STOPPING) {
					return;
				}
						// When the IPsec tunnel is not up, there is nothing to probe, so the DPD
						// timer is stopped. Otherwise the probe runs on a separate thread.
						if(mSipStack != null && mSipStack.getIPSecState() != NgnSipStack.IPSEC_STATE.TUNNEL_UP) {
							 stopIpsecDPDTimer();
						}
						else
						{
							final Thread DPDThread = new Thread(new Runnable() {
								@Override
								public void run(){
									mSipStack.ipsecAlarmExpiry();
								}});
								DPDThread.start();
						}
			  }

		public static void handlekeepAliveTimeoutExpiry() {
			KinLog.i(TAG, "handlekeepAliveTimeoutExpiry Enter");

			if(!Engine.getInstance().isPhase2Started()) {
				KinLog.i(TAG,"Dont handle alarm, since engine is not started");
				return;
			}
			// Stopping the stack runs on its own thread, so this alarm handler does not wait on
			// it. The stack is stopped only from STARTING or STARTED.
			final Thread stackStopThread = new Thread(new Runnable() {
				@Override
				public void run() {
					if (mSipStack.getState() == NgnSipStack.STACK_STATE.STARTING
							|| mSipStack.getState() == NgnSipStack.STACK_STATE.STARTED) {
						KinLog.i(TAG, "handlekeepAliveTimeoutExpiry Stack stop");
						mSipStack.stop();
					}
				}
			});
			stackStopThread.start();
		}
		
		public static void handleQosUpdateTimeoutExpiry() {
			KinLog.i(TAG, "handleQosUpdateTimeoutExpiry Enter");
			
			if(!Engine.getInstance().isPhase2Started()) {
				KinLog.i(TAG,"Dont handle alarm, since engine is not started");
				return;
			}
			
			final Thread QosTerminateThread = new Thread(new Runnable() {
				@Override
				public void run(){
					
					// Only calls still in PRECONDITION when the QoS timer expires are hung up.
					// Sessions in other states are untouched.
					Collection<NgnAVSession> mysessions = NgnAVSession.getSessions().values();
					for(NgnAVSession session : mysessions) {
						
						KinLog.d(TAG, "INVITE State for the session " + session.getState());
						if(session.getState() == NgnInviteSession.InviteState.PRECONDITION)
							{
							   session.hangUpCall();
							}
						
					}
				}});
				QosTerminateThread.start();
			
		}
		
		
	
		// check if sim card is loaded/valid
		public static void handleSimStateChangedEvent(String myString) {
				// ABSENT, LOCKED and NOT_READY stop every timer and unregister. READY, IMSI and
				// LOADED may trigger registration. Any other state string is ignored.
				if(myString.equals("ABSENT") ||
						myString.equals("LOCKED") ||
						myString.equals("NOT_READY")) {
					
					            KinLog.d(TAG, "handleSimStateChangedEvent sim ABSENT stopStack");
					            simReady = false;
		                        stopResendMessagesAlarm();
							    stopKeepAliveAlarmTimer();
							    stopKeepAlivetimeoutTimer();
								stopQosUpdateTimeOutTimer();
							    stopRegRefreshAlarmTimer();
							    stopAlarmTimerRegRetry();
							    stopResendWiFiMessagesAlarm();
							    Engine.getInstance().getSipService().unRegister();
					           
								}
					
					   else if(myString.equals("READY")||
							 myString.equals("IMSI") || myString.equals("LOADED")) {
						   
                                    TelephonyManager mTelephonyManager = (TelephonyManager) NgnApplication.getContext()
                                    		.getSystemService(Context.TELEPHONY_SERVICE);
                                    
                                    // On CDMA, any of these states marks the SIM ready. On GSM,
                                    // the SIM must also report SIM_STATE_READY.
                                    if (mTelephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA ||
                                    		(mTelephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_GSM &&
                                            mTelephonyManager.getSimState() == TelephonyManager. SIM_STATE_READY )){
                                            simReady = true;
                                    }

									
									
									KinLog.d(TAG, "handleSimStateChangedEvent sim READY Before Register");
		                   			if(!Engine.getInstance().getSipService().isRegistered()) {
		       							KinLog.i(TAG, "handleSimStateChangedEvent : The device is not registered, "
		       									+ "so trigger for the registration" );
		       							// When unregistered, simReady is set true here regardless
		       							// of the phone-type check above.
		       							simReady = true;
		       						    stopResendMessagesAlarm();
		       						    stopKeepAliveAlarmTimer();	
		       						    stopKeepAlivetimeoutTimer();	
		       						    stopQosUpdateTimeOutTimer();
		       							stopRegRefreshAlarmTimer();
		       							stopAlarmTimerRegRetry();
		       							stopResendWiFiMessagesAlarm();
		       			        	    // Registration needs the feature caps, so a null result
		       			        	    // skips it.
		       			        	    RegistrationRulesUtil.FeatureCapsSupported featCapsSupp = RegistrationRulesUtil.getFeatureCapsSupportedStatus();
		       			        	    if(featCapsSupp != null) {
		       			        	    	Engine.getInstance().getSipService().register(true, NgnApplication.getContext(), featCapsSupp);
		       			        	    }
		       			        	    else {
		       			        	    	KinLog.i(TAG, "Skipped Registration, feature tag is null");
		       			        	    }
		       						}
		       						
							 
					   }
		}

		public static boolean doPing() {
			boolean result = false;
			String out = "";
			boolean pingInProgress = false;
			INgnConfigurationService mConfigurationService = NgnEngine.getInstance()
					.getConfigurationService();
			String mProxyHost = mConfigurationService.getString("NETWORK_PCSCF_HOST.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry",
					"sip-proxy.example");

			KinLog.d(TAG, "doPing : ipAddress : " + mProxyHost);
			String ipAddress = mProxyHost;

			try {
				if (!pingInProgress) {
					KinLog.i(TAG, "pingInProgress");
					// -c 1 sends one echo request, and -w 100 caps the run at 100 seconds. Output
					// is drained before waitFor() so the child process cannot block on a full
					// pipe.
					java.lang.Process p = Runtime.getRuntime().exec(
							"ping -c 1 -w 100 " + ipAddress + "\r\n\r\n");
					BufferedReader inBuffer = new BufferedReader(new InputStreamReader(
							p.getInputStream()));
					String line = null;
					try {
						while ((line = inBuffer.readLine()) != null) {
							out += line + "\n";
						}
						out += " out.";
						KinLog.d(TAG, out);
					} catch (IOException e) {
						KinLog.i(TAG, "IOException : " + e.toString());
						e.printStackTrace();
						// A read failure returns false without waiting for the process exit
						// status.
						return false;
					}

					int status = p.waitFor();

					// An exit status of 0 means a reply was received, and any other status counts
					// as a failure.
					if (status == 0) {

						result = true;
						out = ipAddress + " succeeded.";
						KinLog.d(TAG, out);
					} else {

						result = false;
						out = ipAddress + " failed.";
						KinLog.i(TAG, out);
					}

				} else {
					KinLog.i(TAG, "pingInProgress");
				}

			} catch (UnknownHostException e) {
				KinLog.e(TAG, "Ping test Fail: Unknown Host");
				return false;
			} catch (IOException e) {
				KinLog.e(TAG, "Ping test Fail:  IOException");
				return false;
			} catch (InterruptedException e) {
				KinLog.e(TAG, "Ping test Fail: InterruptedException");
				return false;
			} 

			return result;
		}
		
	
	}

	

}

package com.selnevan.ello.ngn.services.impl;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.selnevan.ello.Engine;
import com.selnevan.ello.activation.dto.KinLog;
import com.selnevan.ello.ngn.NgnApplication;
import com.selnevan.ello.ngn.events.NgnCamelSetUpInfo;
import com.selnevan.ello.ngn.events.NgnNotificationMessageInfo;
import com.selnevan.ello.ngn.services.INgnSipService;
import com.selnevan.ello.ngn.utils.NgnMsrpUtil;
import com.selnevan.ello.ngn.utils.NgnObservableHashMap;
import java.util.Scanner;
import org.doubango.tinyWRAP.SipCallback;
import org.doubango.tinyWRAP.tinyWRAPConstants;

/**
 * Parses SIP message bodies by plain substring search rather than an XML parser, so results depend
 * on the first occurrence of each attribute name and on values being double-quoted.
 */
public class NgnSipService implements INgnSipService, tinyWRAPConstants{

	public static NgnNotificationMessageInfo parseNotifyXML(String notify)
	
	{
		int index = 0, indexEnd = 0;
		String temp = null;
		String temp1 = null;
		String temp2 = null;
		String selfNum = null;
		String selfUrl = null;
		NgnNotificationMessageInfo notifyInfo = new NgnNotificationMessageInfo();
		KinLog.i("SmartChat:NgnSipService","parseNotifyXML");
		
		selfUrl = Engine.getInstance().getConfigurationService().getString("IDENTITY_IMPU.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", "");
		selfNum = NgnMsrpUtil.getNumberFromUri(selfUrl);
		
		index = notify.indexOf("registration");
		indexEnd = notify.indexOf("/registration");
		

		// "/registration" contains "registration", so when the only match is inside the closing
		// tag, index lands one past indexEnd. With neither present both are -1. Either way nothing
		// is parsed and null is returned.
		if (index >= indexEnd)
		{
			KinLog.i("SmartChat:NgnSipService", "parsing complete ");
			notifyInfo = null;
			return  notifyInfo;
		}
		
		// A match at position 0 is treated the same as no match.
		if(index > 0 && indexEnd > 0)
		{
			temp = notify.substring(index, indexEnd);
			// A registration element that does not mention the user's own number yields null.
			if(!temp.contains(selfNum))
			{
				return notifyInfo= null;
			}
			
			// The first state= in the registration slice is taken as the registration's own state,
			// so it must come before any contact attributes.
			index = temp.indexOf("state=");
			if(index > 0)
			{
				temp1 = "state=";
				// The +1 skips the opening quote, and Math.min keeps substring in range when the
				// attribute ends the text. For state="active" the value read up to the next quote
				// is active.
				temp2 = temp.substring(Math.min(index + temp1.length() + 1, temp.length()));
				indexEnd = temp2.indexOf("\"");
				if(indexEnd < 0)
				{
					KinLog.i("SmartChat:NgnSipService", "registration state is not present");
					notifyInfo = null;
					return notifyInfo;
				}
				notifyInfo.regState = temp2.substring(0, indexEnd);
				
				if(notifyInfo.regState.trim().equalsIgnoreCase("terminated"))
				{
					KinLog.d("SmartChat:NgnSipService", "Registration state received as terminated");
				}

				index = temp.indexOf("contact id=");
				if(index > 0 )
				{
					temp1 = "contact id=";
					// From here temp is everything after contact id=, so the contact's state,
					// event and expires are the first ones found after it.
					temp = temp.substring(index + temp1.length());
					KinLog.i("SmartChat:NgnSipService", "first temp string is : " + temp);
				
					if(temp == null)
					{
						notifyInfo = null;
						return notifyInfo;
					}
					
					// each attribute is searched in the whole contact element
					index = temp.indexOf("state=");
					if(index > 0)
					{
					
						temp1 = "state=";
						temp2 = temp.substring(Math.min(index + temp1.length() + 1, temp.length()));
						KinLog.d("SmartChat:NgnSipService", "String after state: " + temp2);
						indexEnd = temp2.indexOf("\"");
						notifyInfo.contactState = indexEnd >= 0 ? temp2.substring(0, indexEnd) : null;
						KinLog.d("SmartChat:NgnSipService", "State Value: " + notifyInfo.contactState);
					}
					else
					{
						notifyInfo.contactState = null;
					}
					index = temp.indexOf("event=");
					if(index > 0)
					{
					
						temp1 = "event=";
						temp2 = temp.substring(Math.min(index + temp1.length() + 1, temp.length()));
						KinLog.d("SmartChat:NgnSipService", "String after event: " + temp2);
						indexEnd = temp2.indexOf("\"");
						notifyInfo.event = indexEnd >= 0 ? temp2.substring(0, indexEnd) : null;
						KinLog.d("SmartChat:NgnSipService", "Event Value: " + notifyInfo.event);
						// expiryTime is read only for an active contact whose event is shortened.
						// Every other path, and a non-numeric expires, leaves it 0.
						if(("active".equalsIgnoreCase(notifyInfo.contactState)) && ("shortened".equalsIgnoreCase(notifyInfo.event)))
						{
							index = temp.indexOf("expires=");
							if(index > 0)
							{
								temp1 = "expires=";
								temp2 = temp.substring(Math.min(index + temp1.length() + 1, temp.length()));
								KinLog.d("SmartChat:NgnSipService", "String after expire: " + temp2);
								indexEnd = temp2.indexOf("\"");
								temp1 = indexEnd >= 0 ? temp2.substring(0, indexEnd) : "";
								KinLog.d("SmartChat:NgnSipService", "expire Value: " + temp1);
								try
								{
									notifyInfo.expiryTime = Integer.parseInt(temp1.trim());
								}
								catch (NumberFormatException e)
								{
									notifyInfo.expiryTime = 0;
								}
							
							}
							else
							{
								notifyInfo.expiryTime = 0;
							}
						}
						else
						{
							notifyInfo.expiryTime = 0;
						}
					}
					else
					{
						notifyInfo.event = null;
						notifyInfo.expiryTime = 0;
					}
				}
				else
				{
						KinLog.i("SmartChat:NgnSipService", "contact id is not present ");
						notifyInfo = null;
						return notifyInfo;
			
				}
			}
			else
			{
				KinLog.i("SmartChat:NgnSipService", "registration state is not present");
				notifyInfo = null;
				return notifyInfo;
			}
		}
		else
		{
			KinLog.i("SmartChat:NgnSipService", "notify does not contain self num");
			notifyInfo = null;
			return notifyInfo;
		}
		return notifyInfo;
	}
	
	
	public static NgnCamelSetUpInfo parseCamelSetUpXML(String notify)
	
	{
		int index = 0, indexEnd = 0;
		String temp = null;
		NgnCamelSetUpInfo notifyInfo = new NgnCamelSetUpInfo();
		String duration = null;
		KinLog.d("SmartChat:NgnSipService","parseCamelSetUpXML");
		
		index = notify.indexOf("tone duration=");
		if(index > 0)
		{
			temp = notify.substring(index+"tone duration=".length());
			KinLog.d("SmartChat:NgnSipService", "Sip info first substring: " + temp);
			// The duration ends at the first 's' and includes it, so duration="500ms" gives "500ms
			// with its opening quote. If that 's' is at position 0, duration stays null.
			indexEnd = temp.indexOf("s");
			if(indexEnd > 0)
			{
				duration = temp.substring(0,indexEnd +1);
				KinLog.d("SmartChat:NgnSipService", "Sip info duration: " + duration);
			}
			// The following searches run on the text after tone duration=. The frequency keeps
			// whatever comes before the next space.
			index = temp.indexOf("tone1 freq=");
			if(index > 0)
			{
				temp = temp.substring(index+"tone1 freq=".length());
				indexEnd = temp.indexOf(" ");
				if(indexEnd >= 0)
				{
					notifyInfo.frequency = temp.substring(0,indexEnd);
					KinLog.d("SmartChat:NgnSipService", "Sip info frequency: " + notifyInfo.frequency);
				}
			}

			index = temp.indexOf("atten=");
			indexEnd = temp.indexOf("/>");
			// atten= must come before the first "/>" so the substring bounds are valid. Otherwise
			// attenuation stays unset.
			if(index > 0 && indexEnd > 0 && index + "atten".length() <= indexEnd)
			{
				
				notifyInfo.attenuation = temp.substring(index+"atten".length(),indexEnd);
				KinLog.d("SmartChat:NgnSipService", "Sip info atten: " + notifyInfo.attenuation);
			}
			
		}
		

		
		// Without a duration, frequency and attenuation may still have been filled in.
		if(duration == null)
		{
			KinLog.d("SmartChat:NgnSipService", "Sip info duration is not present");
			return notifyInfo;
		}
		
		// Any 'm' marks the value as milliseconds: "500ms gives isMS true, while "2s gives false.
		if(duration.contains("m"))
		{
			notifyInfo.isMS = true;
		}
		else
		{
			notifyInfo.isMS = false;
		}
	     Scanner scan = new Scanner(duration);
	     // Treating each run of non-digits as a delimiter skips the leading quote and the unit, so
	     // "500ms yields 500.
	     scan.useDelimiter("\\D+");
	     if(!scan.hasNextInt())
	     {
	    	 KinLog.d("SmartChat:NgnSipService", "Sip info duration is not a number: " + duration);
	    	 return notifyInfo;
	     }
	     notifyInfo.duration = scan.nextInt();
	     KinLog.d("SmartChat:NgnSipService", "Sip Info duration in integer format: " + notifyInfo.duration);
		
		return notifyInfo;
	}

	
	
public static boolean checkCellularConnectivity()
	{
		boolean isCallServiceAvailable = false; 
		KinLog.i("SmartChat:NgnSipService", "checkCellularConnectivity");
		
		boolean connected = false;
		
		 // mWifi holds the active network of any type, not only Wi-Fi.
		 NetworkInfo  mWifi = NgnApplication.getConnectivityManager().getActiveNetworkInfo();
	
		
	
		if (mWifi == null) {
			KinLog.e("SmartChat:NgnSipService", "Failed to get Network information");
		}
		else
		{
			int netType = mWifi.getType();
			int netSubType = mWifi.getSubtype();
			KinLog.d("SmartChat:NgnSipService",String.format("netType : %d and netSubType : %d",netType,netSubType));
		
			// Only mobile and WiMAX count. Wi-Fi, Ethernet or no active network all give false.
			if(netType == ConnectivityManager.TYPE_MOBILE)
			{
				connected = true;
			}
	
			else if(netType == ConnectivityManager.TYPE_WIMAX )
			{
				connected = true;
			}
	
		

			/* Check for connected option*/
			if(connected == true) 
			{
				isCallServiceAvailable = true;
				KinLog.i("SmartChat:NgnSipService", "connected == true");
			}

			/* Check for network connectivity */
			if(!isCallServiceAvailable) 
			{
				KinLog.i("SmartChat:NgnSipService", "call service not available");
			}else
			{
				KinLog.i("SmartChat:NgnSipService", "call service available");
			}
		}
		return isCallServiceAvailable;
	}
	

	
	
	public static String convertTelToSipUri(String TelUri){
		String convSipUri = null;
		String domain = null;
		String modifiedTelStr = null;
		
		KinLog.i("SmartChat:NgnSipService", "In convertTelToSipUri");
		
		 // The realm falls back to sipdomain.example when none is configured.
		 domain = Engine.getInstance().getConfigurationService().getString("NETWORK_REALM.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", "sipdomain.example");
		
		 if(TelUri != null)
		 {
			 
			if((TelUri.startsWith("+")))
			{
				
				modifiedTelStr = TelUri.replace(" ", "");
				modifiedTelStr = modifiedTelStr.replace("(", "");
				modifiedTelStr = modifiedTelStr.replace(")", "");
				modifiedTelStr = modifiedTelStr.replace("-", "");
				// '#' is percent-encoded because it is reserved in URIs. Other punctuation, such
				// as dots, is kept.
				modifiedTelStr = modifiedTelStr.replace("#", "%23");
				
				// "+1 (555) 010-0199" becomes sip:+15550100199@realm;user=phone.
				convSipUri = String.format("sip:%s@%s;user=phone",modifiedTelStr, domain);
				KinLog.i("SmartChat:NgnSipService", "In convertTelToSipUri ,Modified TelString to International format is " + convSipUri);
			}
			
			else
			{
				modifiedTelStr = TelUri.replace(" ", "");
				modifiedTelStr = modifiedTelStr.replace("(", "");
				modifiedTelStr = modifiedTelStr.replace(")", "");
				modifiedTelStr = modifiedTelStr.replace("-", "");
				modifiedTelStr = modifiedTelStr.replace("#", "%23");
				
				// Numbers without a leading '+' are made local to the realm: "555-0100" becomes
				// sip:5550100;phone-context=realm@realm;user=phone.
				convSipUri = String.format("sip:%s;phone-context=%s@%s;user=phone",modifiedTelStr, domain,domain);
				KinLog.i("SmartChat:NgnSipService", "In convertTelToSipUri , Modified TelString to National format is " + convSipUri);
			}
		}
		else
		{
			KinLog.i("SmartChat:NgnSipService", "In convertTelToSipUri , TelString is null");
		}
		// Null input gives null.
		return convSipUri;
	}
	
	public static class MySipCallback extends SipCallback {
		private static final int DCS8BITDATA = 1;
		private static final int DCSUCS2BITDATA = 2;
		/**
		 * These static fields are built when the class is first loaded, so
		 * NgnApplication.getContext() must already return a context by then. Every PendingIntent
		 * below uses request code 0 and differs only by these action strings. Two sharing an
		 * action would resolve to the same PendingIntent.
		 */
		static Intent intent = new Intent("com.selnevan.ello.ALARM_RECEIVED_PING");
		static Intent keepaliveintent = new Intent("com.selnevan.ello.ALARM_KEEP_ALIVE");
		static Intent cwtimerIntent = new Intent("com.selnevan.ello.CALL_WAITING_TIMER");
		static Intent refreshintent = new Intent("com.selnevan.ello.ALARM_RECEIVED_REFRESH");
		static Intent Subscriberefreshintent = new Intent("com.selnevan.ello.INTENT_ALARM_SUBSCRIBE_RECEIVED_REFRESH");
		static Intent regretryintent = new Intent("com.selnevan.ello.ALARM_REGISTRATION_RETRY");
		static Intent msgResendintent = new Intent("com.selnevan.ello.ALARM_MESSAGE_RESEND_ALL");
		static Intent keepalivemissintent = new Intent("com.selnevan.ello.ALARM_KEEP_ALIVE_MISSED");
		static Intent qosUpdatemissintent = new Intent("com.selnevan.ello.ALARM_QOS_UPDATE_MISSED");
		static Intent wIFiMsgResendintent = new Intent("com.selnevan.ello.WIFI_MESSAGE_RESEND");
		static Intent wIFiRpAckTimeoutintent = new Intent("com.selnevan.ello.WIFI_RP_ACK_TIMEOUT");
		static Intent stackStopIntent = new Intent("com.selnevan.ello.INTENT_ALARM_STACK_STOP");
		static Intent dpdIntent = new Intent("com.selnevan.ello.ALARM_IPSEC_DPD");

		/* Broadcasts fired by the alarm timers */
		private static final PendingIntent mAlarmDPD = PendingIntent.getBroadcast(NgnApplication.getContext(), 0, dpdIntent, 0);
		private static final PendingIntent mAlarmSender = PendingIntent.getBroadcast(NgnApplication.getContext(), 0, refreshintent, 0);
		private static final PendingIntent mAlarmSubscribe = PendingIntent.getBroadcast(NgnApplication.getContext(), 0, Subscriberefreshintent, 0);
		private static final PendingIntent mAlarmRegRetry = PendingIntent.getBroadcast(NgnApplication.getContext(), 0, regretryintent, 0);
		private static final PendingIntent mAlarmResendMessages = PendingIntent.getBroadcast(NgnApplication.getContext(), 0, msgResendintent, 0);
		private static final PendingIntent mAlarmWIFIRPACKMessage = PendingIntent.getBroadcast(NgnApplication.getContext(), 0, wIFiRpAckTimeoutintent, 0);
		private static final PendingIntent mkeepA = PendingIntent.getBroadcast(NgnApplication.getContext(), 0, keepaliveintent, 0);
		private static final PendingIntent mkeepAmiss = PendingIntent.getBroadcast(NgnApplication.getContext(), 0, keepalivemissintent, 0);
		private static final PendingIntent mQosUpdateMiss = PendingIntent.getBroadcast(NgnApplication.getContext(), 0, qosUpdatemissintent, 0);
		private static final PendingIntent mAlarmResendWiFiMessages = PendingIntent.getBroadcast(NgnApplication.getContext(), 0, wIFiMsgResendintent, 0);
		private static final PendingIntent mCWTimer = PendingIntent.getBroadcast(NgnApplication.getContext(), 0, cwtimerIntent, 0);
		private static final PendingIntent mClearStack = PendingIntent.getBroadcast(NgnApplication.getContext(), 0, stackStopIntent, 0);

		private static final NgnObservableHashMap<Integer, String> mWiFiMsgCallIDmap = new NgnObservableHashMap<Integer, String>(true);
		private static boolean isConference = false;
		private final NgnSipService mSipService;

		/**
		 * Private, so only code inside NgnSipService can create callbacks.
		 */
		private MySipCallback(NgnSipService sipService) {
			mSipService = sipService;
		}
	}
	
}

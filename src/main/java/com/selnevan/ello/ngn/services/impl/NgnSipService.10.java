package com.selnevan.ello.ngn.services.impl;

import com.selnevan.ello.activation.dto.KinLog;
import com.selnevan.ello.analytics.AnalyticsUtil;
import com.selnevan.ello.ngn.NgnApplication;
import com.selnevan.ello.ngn.services.INgnSipService;
import com.selnevan.ello.ui.util.AppLibIntf;
import org.doubango.tinyWRAP.SipCallback;
import org.doubango.tinyWRAP.tinyWRAPConstants;

public class NgnSipService implements INgnSipService, tinyWRAPConstants{

	public static  class MySipCallback extends SipCallback {

		// RP causes after which an SMS delivery may be retried
		boolean is_temporary_sms_rp_error(int cause){
			KinLog.d("SmartChat:NgnSipService", "is_temporary_sms_rp_error : cause : " + cause);
			return (cause == 27)
					|| (cause == 41)
					|| (cause == 42)
					|| (cause == 47)
					|| (cause == 111)
					|| (cause == 127)
					|| (cause == 38)
					|| (cause == 130)
					|| (cause == 143)
					|| (cause == 159)
					|| (cause == 175)
					|| (cause == 192)
					|| (cause == 194)
					|| (cause == 255);
		}

		/**
		 * Only protocol identifier 0 is reported as supported.
		 */
		boolean isPIDSupported(int pid){
			KinLog.d("SmartChat:NgnSipService", "isPIDSupported : pid : " + pid);
			return pid == 0;
		}

		/**
		 * An empty payload yields an empty PDU that is still logged, counted in analytics and
		 * passed on.
		 */
		private void processSMSDeliverPayloadContent(byte[] pushData) {

			KinLog.i("SmartChat:NgnSipService", "processSMSDeliverPayloadContent : pushData : "+pushData);
			final byte START_OF_CONTENT_LOCATION = (byte) 0x83; //When Content Location Found in MMS PDU
			final byte END_OF_CONTENT_LOCATION = (byte) 0x0;    //When Content Location End near by in MMS PDU
			int pushDataLoc = 0;
			byte tempPdu[] = null;
			int pduLen = 0;
			int connNetType=0;
			int pushDataLen = pushData.length;

			KinLog.i("SmartChat:NgnSipService", "pushDataLen : "+pushDataLen);
			tempPdu = new byte[pushDataLen];

			// Copies bytes up to and including the first 0x83 marker, then up to and including the
			// next 0x00. With no marker the whole payload is kept; with no terminator copying runs
			// to the end.
			for(pushDataLoc = 0; pushDataLoc < pushDataLen; pushDataLoc++)
			{
				KinLog.i("SmartChat:NgnSipService", "pushData : "+String.format("%02x", pushData[pushDataLoc] & 0xff));
				tempPdu[pushDataLoc] = pushData[pushDataLoc];
				pduLen++;

				if(tempPdu[pushDataLoc] == START_OF_CONTENT_LOCATION)
				{
					KinLog.i("SmartChat:NgnSipService", "Content Location Start Data Point");

					for(int conLocationIndex=pushDataLoc+1; conLocationIndex < pushDataLen ; conLocationIndex++){
						KinLog.i("SmartChat:NgnSipService", "pushData : "+String.format("%02x", pushData[conLocationIndex] & 0xff));
						tempPdu[conLocationIndex] = pushData[conLocationIndex];
						pduLen++;

						if(tempPdu[conLocationIndex] == END_OF_CONTENT_LOCATION)
						{
							KinLog.i("SmartChat:NgnSipService", "Content Location End Data Point");
							break;
						}
					}
					// Stops after the first content location so trailing bytes are dropped. For
					// example, 10 bytes with 0x83 at index 3 and 0x00 at index 6 give pduLen 7.
					break;
				}
			}

			KinLog.i("SmartChat:NgnSipService", "pduLen : "+pduLen);
			// pduLen counts only copied bytes, never exceeding pushDataLen, so the arraycopy stays
			// in bounds.
			byte mmsPdu[] = new byte[pduLen];

			System.arraycopy(tempPdu, 0, mmsPdu, 0, pduLen);

			// Analytics to track the volume of MMS processed over wifi
            connNetType = NgnNetworkService.getNetworkTypeConnect();
            KinLog.i("SmartChat:NgnSipService", "connNetType " + connNetType);
            AnalyticsUtil.onMMSEvent(AnalyticsUtil.EventType.MT, connNetType);
            KinLog.i("SmartChat:NgnSipService", "Analytical Recieved MMS over wifi  is Updated");
			AppLibIntf.mAppInstance.processSMSForWifiMMSReceived(NgnApplication.getContext(), mmsPdu);
		}
	}
}

package com.sellalor.wificall.carrier;

import android.content.Context;
import android.net.ConnectivityManager;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;

import com.sellalor.wificall.R;
import com.sellalor.wificall.ui.SmartChatApplication;
import com.selnevan.ello.Engine;
import com.selnevan.ello.ICarrierRules;
import com.selnevan.ello.activation.dto.KinLog;
import com.selnevan.ello.analytics.AnalyticsUtil;
import com.selnevan.ello.analytics.UnknownWifiCallIDException;
import com.selnevan.ello.ngn.NgnApplication;
import com.selnevan.ello.ngn.NgnEngine;
import com.selnevan.ello.ngn.services.INgnConfigurationService;
import com.selnevan.ello.ngn.services.INgnLocationService;
import com.selnevan.ello.ui.util.AppLibIntf;

import java.util.Arrays;

import org.doubango.tinyWRAP.SipStack;
import org.doubango.tinyWRAP.tdav_codec_id_t;

public class SellalorCarrierRules implements
                ICarrierRules {
        private final static String TAG = "SellalorCarrierRules";

        public static final String ACTIVATION_URL_STAGE1 = "https://activation.example/activation-server/2.0/activate";
        public static final String ACTIVATION_URL_STAGE2 = "https://activation.example/activation-server/2.0/activate";
        public static final String OPERATOR_CODE = "polk";
        public static final String OPERATOR_MODE = "INET";
        public static final String policyWebAddress = "http://www.operator.example/wifi_calling_aplikacja/";
        public static final String tocWebAddress = "http://www.operator.example/wifi_calling_usluga/";

        private static final boolean DEFAULT_NETWORK_USE_PRECONDITION = true;

        /**
         * A bitmask that enables both PCMA and PCMU, combined by OR of their codec IDs.
         */
        public static final int CARRIER_SPECIFIC_MEDIA_CODECS = tdav_codec_id_t.tdav_codec_id_pcma.swigValue() | tdav_codec_id_t.tdav_codec_id_pcmu.swigValue();

        private static SellalorCarrierRules _instance = null;
        private static INgnConfigurationService mConfigurationService;
        private static final String MT_SMS_FORMAT_ELLO  ="Your ello Access code is: ";
        
        private static final String USSD_LANG = "pl";
        
        // Flurry Analytics key
        private static final String mFlurryKey = "YOUR_FLURRY_KEY";

        @Override
        public int onPreRegistration( ) {
                /* Nothing available yet */
                return 0;
        }

        private void CarrierRules () {
                /* Empty. Do nothing */
        }

        public static SellalorCarrierRules getInstance ( ) {
                /* Lazily create the single shared instance */
                if (_instance == null) {
                        _instance = new SellalorCarrierRules();
                }
                return _instance;
        }

        /*
       * API to initialize any carrier specific settings
       */
        public void initializeCarrier ( ) {
                // Registers the shared instance first, then writes configuration defaults. Steps
                // that check for existing values keep user or server settings, while the 3WC and
                // precondition steps always overwrite theirs.
                KinLog.i(TAG, "initializeCarrier");
                NgnApplication.setPackageName(SmartChatApplication.sPackageName);
                NgnApplication.setFlurryKey(mFlurryKey);
                AppLibIntf.registerWithCarrierRulesInstance(SellalorCarrierRules.getInstance());
                persistActivationInfo();
                setCarrierSpecificCodecs();
                setCarrierSpecific3WCSettings();
                setCarrierSpecificKeepAlive();
                setCarrierSpecificUsageOfSRTPSecurityHeaders();
                setPrecondition();
        }

        private void persistActivationInfo ( ) {
                KinLog.i(TAG, "Enter persistActivationInfo");

                NgnEngine mEngine = Engine.getInstance();
                final INgnConfigurationService configService = Engine.getInstance().getConfigurationService();

                // Only the STAGE1 key is checked, yet both activation URLs are written together. A
                // stored STAGE1 value therefore also keeps whatever STAGE2 holds.
                if (configService.getString("ACTIVATION_URL_STAGE1.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", "").isEmpty()) {
                        mEngine.getConfigurationService().putString(
                                "ACTIVATION_URL_STAGE1.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry",
                                ACTIVATION_URL_STAGE1);

                        mEngine.getConfigurationService().putString(
                                "ACTIVATION_URL_STAGE2.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry",
                                ACTIVATION_URL_STAGE2);

                } else {
                        KinLog.i(TAG, "It is already set, we are not going to reset it");
                }

                // Each operator value is written only when nothing is stored, so values saved
                // earlier survive every restart.
                if (configService.getString("OPERATOR_MODE.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", "").isEmpty()) {
                        mEngine.getConfigurationService().putString(
                                "OPERATOR_MODE.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry",
                                OPERATOR_MODE);
                } else {
                        KinLog.i(TAG, "It is already set, we are not going to reset it");
                }

                if (configService.getString("OPERATOR_ID.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", "").isEmpty()) {
                        mEngine.getConfigurationService().putString(
                                "OPERATOR_ID.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry",
                                OPERATOR_CODE);
                } else {
                        KinLog.i(TAG, "It is already set, we are not going to reset it");
                }

                // A single commit persists all three groups of writes above.
                mEngine.getConfigurationService().commit();

        }

        /*
         * API to apply any registration rules based on carrier specification
         */
        @Override
        public int applyCarrierRegistrationRules ( ) {
                /* Nothing available yet. */
                return 0;

        }

        /**
         *  This is to get the C-PANI header for
         *  WIFI access
         *
         * @param macAddr - Mac address of connected WLAN
         * @return  C-PANI header
         */
        public String getCarrierSpecificWLANPaniHeader (String macAddr) {
                String paniHeader = null;
                // The MAC address is appended as given, with no reformatting or validation.
                paniHeader = String.format("%s%s","IEEE-802.11;i-wlan-node-id=",macAddr);

                return paniHeader;
        }

        /**
         *  This is to get the C-PANI header for
         *  LTE access
         *
         * @param tac  Tracking area code or TAC is a unique identification used in some telecommunications that identifies a location area, within a network.
         * @param eci  The ECI is used to identify the E-UTRAN Cell Global Identifier.
         * @param mcc  Mobile Country code
         * @param mnc  Mobile Network Code
         * @param mnclen length of the MNC
         * @return C-PANI header
         */
        public String getCarrierSpecificLTEPaniHeader( int tac, int eci, int mcc, int mnc, int mnclen) {
                String paniHeader = null;
                KinLog.i(TAG, "cellID: string: "+eci);

                if (mnclen == 2) {
                        KinLog.i(TAG, "mnclen is 2");
                        // The MNC is zero-padded to the length it had in the operator string, TAC
                        // to 4 hex digits and ECI to 7 hex digits. For example, mcc 260, mnc 3,
                        // tac 171 and eci 100 give "26003" + "00AB" + "0000064".
                        paniHeader = String.format("%d%02d%04X%07X", mcc, mnc, tac, eci);
                } else if (mnclen == 3) {
                        paniHeader = String.format("%d%03d%04X%07X", mcc, mnc, tac, eci);
                } else {
                        paniHeader = String.format("%d%d%04X%07X", mcc, mnc, tac, eci);
                }
                // The prefix text is used exactly as written here, including the space after the
                // semicolon.
                paniHeader = String.format("%s%s", "3GPP-E-UTRAN-FDD; utran-cell-id-3gpp=", paniHeader);

                return paniHeader;
        }

        /**
         * This is to get the C-PANI header for
         * GSM access
         *
         * @param cellID  The cell identity of the GSM/UMTS
         * @param lac  location area code
         * @param mcc  Mobile Country code
         * @param mnclen  length of the MNC
         * @param mnc  Mobile Network Code
         * @return  C-PANI header
         */

        public String getCarrierSpecificGSMPaniHeader(int cellID, int lac, int mcc, int mnclen, int mnc) {
                String paniHeader = null;
                String stringCellId = String.valueOf(cellID);
                KinLog.i(TAG, "cellID: string: "+stringCellId+" Length: "+stringCellId.length());

                // Cell IDs below 65536 fit in 16 bits and are sent as a GERAN CGI with the cell ID
                // padded to 4 hex digits. Larger IDs are sent as a UTRAN cell ID padded to 7 hex digits.
                // For example, cellID 70000 becomes "0011170".
                if (Integer.parseInt(stringCellId) < 65536) {
                        if (mnclen == 2) {
                                KinLog.i(TAG, "mnclen is 2");
                                // With mcc 260, mnc 1, lac 6699 and cellID 4660, this gives
                                // "26001" + "1A2B" + "1234", so the header is
                                // "3GPP-GERAN;cgi-3gpp=260011A2B1234".
                                paniHeader = String.format("%d%02d%04X%04X", mcc, mnc, lac, cellID);
                        } else if (mnclen == 3) {
                                paniHeader = String.format("%d%03d%04X%04X", mcc, mnc, lac, cellID);
                        } else {
                                // When mnclen is neither 2 nor 3, the MNC is written without zero
                                // padding, so any leading zero is lost.
                                paniHeader = String.format("%d%d%04X%04X", mcc, mnc, lac, cellID);
                        }
                        paniHeader = String.format("%s%s", "3GPP-GERAN;cgi-3gpp=", paniHeader);
                } else {
                        if (mnclen == 2) {
                                paniHeader = String.format("%d%02d%04X%07X", mcc, mnc, lac, cellID);
                        } else if (mnclen == 3) {
                                paniHeader = String.format("%d%03d%04X%07X", mcc, mnc, lac, cellID);
                        } else {
                                paniHeader = String.format("%d%d%04X%07X", mcc, mnc, lac, cellID);
                        }
                        paniHeader = String.format("%s%s", "3GPP-UTRAN-FDD;utran-cell-id-3gpp=", paniHeader);
                }
                return paniHeader;
        }

        /**
         * This is to get the C-PANI header for
         * CDMA1X access
         *
         * @param sid   System Identification Number
         * @param nid   Network Identification Number
         * @param pzid  Packet Zone ID - is assigned by the operators but for our use it is set as 0
         * @param bid   Base station ID
         * @return  C-PANI header
         */
        public String getCarrierSpecificCDMAPaniHeader ( int sid, int nid, int pzid, int bid) {
                String paniHeader = null;
                // Each field is fixed-width hex. For example, sid 4, nid 1, pzid 0 and bid 10 give
                // "3GPP2-1X;ci-3gpp2=0004000100000A".
                paniHeader = String.format("%s%04X%04X%02X%04X",
                        "3GPP2-1X;ci-3gpp2=", sid, nid, pzid, bid);
                return paniHeader;
        }


        /**
         *  This is to get the C-PANI header information
         * @param gsmCellLoc  object which has LAC (Location Area Code) and CID (Cell identity) of UMTS/GSM access
         * @param cdmaCellLoc object which has BID (Base station ID), RID (Network defined registration area), NID (Network identity), SID (System identifier)
         * @param macAddress MAC address of the connected Wi-Fi network (not used).
         * @return   complete Co-pani header.
         */

        @Override
        public String getCarrierSpecificPani( GsmCellLocation gsmCellLoc, CdmaCellLocation cdmaCellLoc,
                                              String macAddress) {

                String paniHeader = null;
                KinLog.i(TAG, "Enter getCoveragePani ()");

                INgnLocationService locationService = NgnEngine.getInstance().getLocationService();

                TelephonyManager telephonyMgr = (TelephonyManager) NgnApplication.getContext()
                        .getSystemService(Context.TELEPHONY_SERVICE);
                ConnectivityManager mConnMgr = (ConnectivityManager) NgnApplication.getContext().getSystemService(
                        Context.CONNECTIVITY_SERVICE);
                if (mConnMgr != null) {
                        mConnMgr.getActiveNetworkInfo();

                        // Check if the type of phone is GSM.
                        if (telephonyMgr != null &&
                                telephonyMgr.getPhoneType() == TelephonyManager.PHONE_TYPE_GSM) {
                                KinLog.i(TAG, "GSM Phone Type");
                                // will store the cell Identity received from gsm cell location
                                int cellID = 0;
                                // will store the location area code received from location service.
                                int lac = 0;
                                if (gsmCellLoc != null) {
                                        // A cell ID of -1 means unknown. In that case no header is
                                        // built and null is returned.
                                        if (gsmCellLoc.getCid() != -1) {
                                                cellID = gsmCellLoc.getCid();
                                                // The LAC comes from the location service, not from
                                                // gsmCellLoc. Only the cell ID is read from the cell
                                                // location.
                                                lac = locationService.getLAC();
                                                String networkOperator = telephonyMgr.getNetworkOperator();
                                                try {
                                                        // The operator string is MCC (3 digits) followed by
                                                        // MNC (2 or 3 digits). A string of 4 characters or
                                                        // fewer leaves the header null.
                                                        if (networkOperator.length() > 4) {
                                                                int mcc = Integer.parseInt(networkOperator.substring(0, 3));
                                                                int mnc = Integer.parseInt(networkOperator.substring(3));
                                                                // The MNC length is taken from the string, not from
                                                                // the parsed number, so "26001" keeps its leading
                                                                // zero: mcc 260, mnc 1, mnclen 2, which is formatted
                                                                // back as "01".
                                                                int mnclen = networkOperator.substring(3).length();

                                                                KinLog.i(TAG, "GSM-- CellId: " + cellID + " LAC: " + lac
                                                                        + " MCC: " + mcc + " MNC: " + mnc);

                                                                paniHeader = getCarrierSpecificGSMPaniHeader(cellID, lac, mcc, mnclen, mnc);
                                                        }
                                                } catch (Exception e) {
                                                        KinLog.d(TAG, "networkOperator " + networkOperator);
                                                        // Any parse failure on the operator string makes the
                                                        // whole PANI lookup return null rather than a
                                                        // partial header.
                                                        return null;
                                                }
                                        }
                                }

                        } else if (telephonyMgr != null &&
                                telephonyMgr.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA) {

                                KinLog.i(TAG, "CDMA Phone Type");

                                // will store the base station id (BID) of the
                                // cdma cell location.
                                int bid = 0;

                                // will store the system id of the cdma cell
                                // location.
                                int sid = 0;

                                // will store the network Id of the cdma cell
                                // location.
                                int nid = 0;

                                // packet zone id, always 0
                                int pzid = 0;

                                if (cdmaCellLoc != null) {
                                        if (cdmaCellLoc.getBaseStationId() != -1) {

                                                bid = cdmaCellLoc.getBaseStationId();
                                                nid = cdmaCellLoc.getNetworkId();
                                                // A missing NID or SID aborts with null. A missing
                                                // BID only skips building the header, which also
                                                // ends in null.
                                                if (nid == -1) {
                                                        return null;
                                                }
                                                sid = cdmaCellLoc.getSystemId();
                                                if (sid == -1) {
                                                        return null;
                                                }

                                                KinLog.i(TAG, "CDMA-- BID: " + bid + " NID: " + nid + " SID: " + sid
                                                        + " pzid: " + pzid);

                                                paniHeader = getCarrierSpecificCDMAPaniHeader(sid, nid, pzid, bid);

                                        }
                                }

                        }

                        KinLog.i(TAG, "Exit getCarrierSpecificPani()");
                } else {
                        KinLog.d(TAG, "Not able to get the connectivity manager");
                }

                return paniHeader;

        }


        /**
         * This makes sure that the Carrier specific codecs are set when UE
         * registers for the first time in case not set already.
         */
        @Override
        public void setCarrierSpecificCodecs ( ) {
                KinLog.i(TAG, "Enter setCarrierSpecificCodecs()");
                mConfigurationService = Engine.getInstance().getConfigurationService();
                int setCodec;
                setCodec = mConfigurationService.getInt("MEDIA_CODECS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", 0);
                // A stored value of 0 is treated as unset. Any nonzero codec mask already saved is
                // left untouched.
                if (setCodec == 0) {
                        mConfigurationService.putInt("MEDIA_CODECS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", CARRIER_SPECIFIC_MEDIA_CODECS);

                        if (!mConfigurationService.commit()) {
                                KinLog.e(TAG, "Failed to Commit() CarrierSpecificCodecs");
                        }
                }
                KinLog.i(TAG, "Exit setCarrierSpecificCodecs()");
        }

        /**
         * This makes sure that the Carrier specific IR92_3WC settings are set
         * when UE registers for the first time.
         */
        public void setCarrierSpecific3WCSettings ( ) {
                KinLog.i(TAG, "Enter setCarrierSpecific3WCSettings()");
                mConfigurationService = Engine.getInstance().getConfigurationService();
                // Unlike the codec and activation defaults, this value is overwritten with "false"
                // on every call, whatever was stored before.
                mConfigurationService.putString("IR92_3WC.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", "false");
                if (!mConfigurationService.commit()) {
                        KinLog.e(TAG, "Failed to Commit() setCarrierSpecific3WCSettings");
                }
                KinLog.i(TAG, "Exit setCarrierSpecific3WCSettings()");
        }


        public void setPrecondition ( ) {

                KinLog.i(TAG, "Enter setPrecondition()");
                mConfigurationService = Engine.getInstance().getConfigurationService();

                // This is also written unconditionally on every call, so the stored precondition
                // flag always ends up true after initialization.
                mConfigurationService.putBoolean("NETWORK_USE_PRECONDITION.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", SellalorCarrierRules.DEFAULT_NETWORK_USE_PRECONDITION);
                if (!mConfigurationService.commit()) {
                        KinLog.e(TAG, "Failed to Commit() setPrecondition");
                }

                KinLog.i(TAG, "Exit setPrecondition()");
        }

        /**
         * This makes sure that the Carrier specific keepalive settings are set
         * when UE registers for the first time.
         */
        private void setCarrierSpecificKeepAlive ( ) {
                KinLog.i(TAG, "Enter setCarrierSpecificKeepAlive()");
                mConfigurationService = Engine.getInstance().getConfigurationService();
                // The stored value is read with a default of true. True is written back only when
                // the value is absent or already true, so an explicit false is never changed here.
                boolean isKeep = mConfigurationService.getBoolean("NETWORK_USE_KEEPALIVE.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", true);
                if (isKeep) {
                        mConfigurationService.putBoolean("NETWORK_USE_KEEPALIVE.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", true);
                        if (!mConfigurationService.commit()) {
                                KinLog.e(TAG, "Failed to Commit() setCarrierSpecificKeepAlive");
                        }
                }

                KinLog.i(TAG, "Exit setCarrierSpecificKeepAlive()");
        }


        public void setCarrierSpecificUsageOfSRTPSecurityHeaders ( ) {
                KinLog.i(TAG, "Enter setCarrierSpecificUsageOfSRTPSecurityHeaders()");
                mConfigurationService = Engine.getInstance().getConfigurationService();
                // The key must match exactly the one read elsewhere. The same rule as for
                // keepalive applies: an explicit false stays false.
                boolean securityHeader = mConfigurationService.getBoolean("UseSecurityHeaderscom.ixvolia.ello.ngn.utils.NgnConfigurationEntry", true);
                KinLog.i(TAG, "Enter setCarrierSpecificUsageOfSRTPSecurityHeaders() " + securityHeader);
                if (securityHeader) {
                        mConfigurationService.putBoolean("UseSecurityHeaderscom.ixvolia.ello.ngn.utils.NgnConfigurationEntry", true);
                        if (!mConfigurationService.commit()) {
                                KinLog.e(TAG, "Failed to Commit() setCarrierSpecificUsageOfSRTPSecurityHeaders");
                        }
                }

                KinLog.i(TAG, "Exit setCarrierSpecificUsageOfSRTPSecurityHeaders()");
        }

        /**
         * This is to make sure that the Carrier specific codec priority settings
         * are set.
         */

        @Override
        public void setCarrierSpecificCodecPriority ( ) {
                KinLog.i(TAG, "Enter setCarrierSpecificCodecPriority()");

                /* Set Carrier specific codec priority
                 * Numerical values represent the priority (lower the better)
                 */
                SipStack.setCodecPriority(tdav_codec_id_t.tdav_codec_id_pcma, 0);
                // PCMA gets priority 0 and PCMU priority 1, so PCMA is preferred when both are
                // offered.
                SipStack.setCodecPriority(tdav_codec_id_t.tdav_codec_id_pcmu, 1);


                KinLog.i(TAG, "Exit setCarrierSpecificCodecPriority()");
        }


        @Override
        public void onCallFailed (String sipCause, int callDirection) {
                AnalyticsUtil.onCallFailed(sipCause, callDirection);
        }

        @Override
        public void onCallEnd (long wifiCallEventId, String sipCause, int audioPacketLossPercentage,
                               int videoPercentagePktLoss, AnalyticsUtil.EventType eventType, int callDirection)
                throws UnknownWifiCallIDException {
                AnalyticsUtil.onCallEnd(wifiCallEventId, sipCause, audioPacketLossPercentage,
                        videoPercentagePktLoss, eventType, callDirection);
        }

        @Override
        public void onWiFiCallHandOverFailed (long wifiCallEventId) 
                throws UnknownWifiCallIDException {
            AnalyticsUtil.onWiFiCallHandOverFailed(wifiCallEventId);                   
        }

        @Override
        public String getCarrierSpecificMTSMSFormatForActivation ( ) {
                return MT_SMS_FORMAT_ELLO;
        }
        
        
        /**
         * Returns if received dial string is emergency number
         */
		@Override
        public boolean isEmergencyNumber(String inputNum) {
                String[] emergencyNumberArray = NgnApplication.getContext().getResources()
                        .getStringArray(R.array.emergencyNumber_list);
                KinLog.d(TAG, "is emergency numbesize: " + emergencyNumberArray.length);

                // The platform check runs first. The resource list only adds numbers the platform
                // does not know, and matching is exact, so a formatted or spaced number must
                // appear in that form in the list.
                return (PhoneNumberUtils.isEmergencyNumber(inputNum)) ||
						((emergencyNumberArray != null)
						 && (emergencyNumberArray.length > 0)
						 && (Arrays.asList(emergencyNumberArray).contains(inputNum)));
        }

        @Override
        public boolean isLocalServiceNumber(String inputNum) {
               String[] localServiceArray = NgnApplication.getContext().getResources()
					.getStringArray(R.array.localService_list);
               KinLog.d(TAG, "is LSN numbesize: " + localServiceArray.length);

               // Any 5-character number starting with "19" counts as a local service number
               // without consulting the resource list. Other numbers must match a list entry
               // exactly.
               return ((inputNum.startsWith("19")) && (inputNum.length() == 5)) ||
                                  ((localServiceArray != null) && (localServiceArray.length > 0) &&
                                                  (Arrays.asList(localServiceArray).contains(inputNum)));
        }

        public String[] getPLMNList(Context context) {
                KinLog.d(TAG, "getPLMNList");

                // Returns the resource array as-is. Order and contents come entirely from the
                // resource.
                String[] plmnArray = context.getResources().getStringArray(
                        R.array.plmn_list);
                return plmnArray;
        }

		@Override
		public String getCarrierSpecificUSSDLanguauge() {
			return USSD_LANG;
		}
}

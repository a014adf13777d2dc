/*
 * Decides whether app features (discovery, chat, group chat, Wi-Fi SMS, and Ello, Wi-Fi and
 * home-line calling) are available by combining boolean flags read from Engine's configuration
 * service under fixed keys. Many checks need both a settings flag and an engineering-menu flag.
 * The calling checks then match per-network flags against the connection type from
 * NgnNetworkService, or the cellular subtype from NetworkUtils. A Wi-Fi match also needs the
 * connected SSID to be marked active through ProviderUtil, which the setDefaultValues methods seed
 * with the current SSID. The class keeps no fields besides TAG, so each answer reflects what
 * configuration holds at the moment of the call.
 */
package com.selnevan.ello.ui.util;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.selnevan.ello.Engine;
import com.selnevan.ello.activation.dto.KinLog;
import com.selnevan.ello.analytics.AnalyticsLogger;
import com.selnevan.ello.ngn.NgnApplication;
import com.selnevan.ello.ngn.services.impl.NgnNetworkService;
import com.selnevan.ello.provider.ProviderUtil;

public class FeaturesUtil {
	
	/**
	 * Log tag passed to every KinLog call in this class.
	 */
	public static final String TAG="SmartChat:FeaturesUtil";
	/**
	 * Returns the discovery engineering-menu flag unchanged; unlike the other flags here it
	 * defaults to true, so a key never stored counts as supported.
	 */
	public static boolean isDiscoveryFeatureSupported(){
    	
    	KinLog.d(TAG, "Enter isDiscoveryFeatureSupported");
    	boolean discoveryEngMenuPrefs =  Engine.getInstance().getConfigurationService().getBoolean(
                "SERVICE_DISCOVERY_ENGMENU_PREFS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", true);
    	
    	KinLog.d(TAG, "discoveryEngMenuPrefs : "+discoveryEngMenuPrefs);
    	return discoveryEngMenuPrefs;
    }
	public static boolean isContactAuthCompleted(){
		KinLog.d(TAG, "Enter isDiscoveryAuthCompleted");
		// The authorisation flag defaults to false, so a device that never stored it is treated as
		// not yet confirmed.
		boolean contactAuthPrefs=Engine.getInstance().getConfigurationService().getBoolean("DISCOVERY_AUTH_CONFIRMATION.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", false);
		KinLog.i(TAG, "contact Authentication : "+contactAuthPrefs);
		return contactAuthPrefs;
	}
	/**
	 * True only when the chat and Ello calling engineering flags are both off while Wi-Fi calling
	 * is on in both the engineering menu and settings. Example: chat false, Ello false, Wi-Fi
	 * engineering true and Wi-Fi settings true gives true; turning chat on makes it false.
	 */
	public static boolean isMMTelOnlyFeatureEnabled() {
    	KinLog.d(TAG, "Enter isMMTelOnlyFeatureEnabled");
		boolean isIPMessaging = Engine.getInstance().getConfigurationService().getBoolean(
                "CHAT_SERVICE_ENGMENU_PREFS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", false);
		boolean isIPCalling = Engine.getInstance().getConfigurationService().getBoolean(
                "ELLO_CALLING_ENGMENU_PREFS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", false);
		
		boolean isWiFiCalling = Engine.getInstance().getConfigurationService().getBoolean(
                "WIFI_CALLING_ENGMENU_PREFS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", false);

		boolean isWifiCallingFromSetting = Engine.getInstance().getConfigurationService().getBoolean(
                "WIFI_CALLING_SETTINGS_PREFScom.ixvolia.ello.ngn.utils.NgnConfigurationEntry", false);


		return (!isIPMessaging && !isIPCalling && isWiFiCalling && isWifiCallingFromSetting) ? true :false;
	}
	/**
	 * Wi-Fi SMS needs its engineering-menu flag plus a settings flag, and the settings flag can be
	 * forced on by the pull-back service value.
	 */
	public static boolean isWiFiSMSEnabled(Context currentApplicationContext) {
    	KinLog.d(TAG, "Enter isWiFiSMSEnabled");
		boolean wifiSMSEngMenuPrefs = Engine.getInstance().getConfigurationService().getBoolean(
                "WIFI_SMS_ENGMENU_PREFS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", false);
		boolean wifiFromSettingPrefs = Engine.getInstance().getConfigurationService().getBoolean(
                "WIFI_SMS_SETTINGS_PREFScom.ixvolia.ello.ngn.utils.NgnConfigurationEntry", false);

		// The pull-back value is stored as a string rather than a boolean, and its default is the
		// text false.
		String pullbackserviceStatus = Engine.getInstance().getConfigurationService().getString(
					"PULL_BACK_SERVICE.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", "false");

		// The comparison ignores case, so TRUE or True also force the settings flag on; any other
		// text leaves the flag as read.
		if(pullbackserviceStatus.equalsIgnoreCase("true")) {
			wifiFromSettingPrefs = true;
		}
		boolean isFeatureStatus = false;
		KinLog.i(TAG, "wifiSMSEngMenuPrefs and wifiFromSettingPrefs : "+wifiSMSEngMenuPrefs+wifiFromSettingPrefs);
		// Example: engineering flag true, settings flag false, pull-back true gives true;
		// engineering flag false gives false whatever the others hold.
		if(wifiSMSEngMenuPrefs  && wifiFromSettingPrefs){
			KinLog.d(TAG, "wifiSMSEngMenuPrefs and wifiFromSettingPrefs return TRUE");
			isFeatureStatus  = true;
		}else {
			KinLog.d(TAG, "wifiSMSEngMenuPrefs or wifiFromSettingPrefs return FALSE");
		}
	
		return isFeatureStatus;
	}
    /**
     * Chat is on only when the settings flag and the engineering-menu flag are both true; a key
     * never stored counts as false.
     */
    public static boolean isChatFeatureEnabled(Context currentApplicationContext) {
    	
    	boolean isFeatureStatus = false; 
    	KinLog.d(TAG, "Enter isChatFeatureEnabled");
    	boolean chatSettingsPrefs =  Engine.getInstance().getConfigurationService().getBoolean(
                "CHAT_SERVICE_SETTING_PREFS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", false);
    	boolean chatEngMenuPrefs =  Engine.getInstance().getConfigurationService().getBoolean(
                "CHAT_SERVICE_ENGMENU_PREFS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", false);

    	KinLog.i(TAG, "chatSettingsPrefs : "+chatSettingsPrefs+" chatEngMenuPrefs : "+chatEngMenuPrefs);
    	if(chatSettingsPrefs  && chatEngMenuPrefs){
    		KinLog.d(TAG, "isChatFeatureEnabled return TRUE");
    		isFeatureStatus  = true;
    	}else {
    		KinLog.d(TAG, "isChatFeatureEnabled return FALSE");
    	}
    		

		return isFeatureStatus;
	}
    /**
     * Group chat stacks on chat: it needs isChatFeatureEnabled to be true plus both group-chat
     * flags.
     */
    public static boolean isGroupChatFeatureEnabled(Context currentApplicationContext) {
    	boolean isFeatureStatus = false; 
    	KinLog.d(TAG, "Enter isGroupChatFeatureEnabled");
    	// Both group flags are read and logged before the chat check runs, so the log shows them
    	// even when chat is off.
    	boolean groupChatSettingsPrefs =  Engine.getInstance().getConfigurationService().getBoolean(
                "GROUP_CHAT_SERVICE_SETTINGS_PREFS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", false);
    	boolean groupChatEngMenuPrefs =  Engine.getInstance().getConfigurationService().getBoolean(
                "GROUP_CHAT_SERVICE_ENGMENU_PREFS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", false);
    	KinLog.i(TAG, "groupChatSettingsPrefs : "+groupChatSettingsPrefs + " groupChatEngMenuPrefs :"+groupChatEngMenuPrefs);
		// isChatFeatureEnabled is evaluated first, and by short-circuit evaluation a false result
		// decides the outcome without the group flags being tested.
		if(isChatFeatureEnabled(currentApplicationContext) &&  groupChatSettingsPrefs &&  groupChatEngMenuPrefs){
			KinLog.d(TAG, "isGroupChatFeatureEnabled return TRUE");
			isFeatureStatus  = true;
		}else {
			KinLog.d(TAG, "isGroupChatFeatureEnabled return FALSE");
		}

		return isFeatureStatus;
	}
    
    /**
     * Ello calling has one master flag, then one flag per network kind. The current connection
     * type must match an enabled kind, and a Wi-Fi match also needs the connected SSID to be
     * active.
     */
    public static boolean isElloCallingFeatureEnabled(Context currentApplicationContext) {
    	KinLog.d(TAG, "Enter isElloCallingFeatureEnabled");
		boolean isFeatureStatus = true;
		boolean elloCallingEngMenuPrefs = Engine.getInstance().getConfigurationService().getBoolean(
                "ELLO_CALLING_ENGMENU_PREFS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", false);

		KinLog.i(TAG, "elloCallingEngMenuPrefs : "+elloCallingEngMenuPrefs);
		// With the master flag off, the per-network flags are never read and the result is false.
		if(elloCallingEngMenuPrefs) {
			boolean elloCallingWiFiEngMenuPrefs = Engine.getInstance().getConfigurationService().getBoolean(
                    "ELLO_CALLING_WIFI_ENGMENU_PREFS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", false);
			boolean elloCalling3GEngMenuPrefs = Engine.getInstance().getConfigurationService().getBoolean(
                    "ELLO_CALLING_3G_ENGMENU_PREFS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", false);
			boolean elloCallingHSPAEngMenuPrefs = Engine.getInstance().getConfigurationService().getBoolean(
                    "ELLO_CALLING_HSPA_ENGMENU_PREFS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", false);
			boolean elloCallingLTEEngMenuPrefs = Engine.getInstance().getConfigurationService().getBoolean(
                    "ELLO_CALLING_LTE_ENGMENU_PREFS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", false);

			KinLog.i(TAG, "elloCallingWiFiEngMenuPrefs : "+elloCallingWiFiEngMenuPrefs+
					" elloCalling3GEngMenuPrefs : "+elloCalling3GEngMenuPrefs+
					" elloCallingHSPAEngMenuPrefs : "+elloCallingHSPAEngMenuPrefs+
					" elloCallingLTEEngMenuPrefs : "+elloCallingLTEEngMenuPrefs);

			// The connection type is compared with fixed numbers: 1 pairs with the Wi-Fi flag, 2
			// with 3G, 3 with LTE and 4 with HSPA. Any other value, 5 included, yields false here.
			int connNetType = NgnNetworkService.getNetworkTypeConnect();
			if((elloCallingWiFiEngMenuPrefs && connNetType == 1)||(elloCalling3GEngMenuPrefs && connNetType == 2) || (elloCallingHSPAEngMenuPrefs && connNetType == 4) || (elloCallingLTEEngMenuPrefs && connNetType == 3)) {
				KinLog.d(TAG, "isElloCallingFeatureEnabled return TRUE");
				isFeatureStatus = true;
				// Only the Wi-Fi case consults the access-point state. Example: Wi-Fi flag true
				// and type 1 but the SSID not active gives false, while LTE flag true and type 3
				// gives true with no SSID lookup.
				if(elloCallingWiFiEngMenuPrefs && connNetType == 1) {
					//check AP status 
					boolean currentStatus = getCurrentWifiAPStatus(currentApplicationContext);
					if(currentStatus) {
						isFeatureStatus = true;
						KinLog.d(TAG, "isElloCallingFeatureEnabled return TRUE");
					}else {
						isFeatureStatus = false;
						KinLog.d(TAG, "isElloCallingFeatureEnabled return FALSE");
					}
				} else {
					isFeatureStatus = true;
					KinLog.d(TAG, "isElloCallingFeatureEnabled return TRUE");
				}
			}else {
				isFeatureStatus = false;
				KinLog.d(TAG, "isElloCallingFeatureEnabled return FALSE");
			}
		} else {
			KinLog.d(TAG, "isElloCallingFeatureEnabled return FALSE");
			isFeatureStatus = false;
		}
		return isFeatureStatus;
	}
    
    /**
     * CTI (an Ello call handed on to an E.164 number) runs over Ello calling, so it follows that feature.
     */
    public static boolean isCTIFeatureEnabled(Context currentApplicationContext) {
        return isElloCallingFeatureEnabled(currentApplicationContext);
    }

    /**
     * Unlike isWiFiCallingFeatureEnabled, this looks only at the two Wi-Fi calling flags, with no
     * network type or SSID check; both must be true.
     */
    public static boolean isWiFiCallingEnabled(Context currentApplicationContext){
    	
    	KinLog.d(TAG, "Enter isWiFiCallingEnabled");
    	boolean isFeatureStatus = false;
    	boolean wifiCallingSettingsMenuPrefs = Engine.getInstance().getConfigurationService().getBoolean(
                "WIFI_CALLING_SETTINGS_PREFScom.ixvolia.ello.ngn.utils.NgnConfigurationEntry", false);
    	boolean wifiCallingEngMenuPrefs = Engine.getInstance().getConfigurationService().getBoolean(
                "WIFI_CALLING_ENGMENU_PREFS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", false);
    	KinLog.i(TAG, "wifiCallingSettingsMenuPrefs : "+wifiCallingSettingsMenuPrefs+
    			" wifiCallingEngMenuPrefs : "+wifiCallingEngMenuPrefs);
    	if (wifiCallingSettingsMenuPrefs && wifiCallingEngMenuPrefs) {
    		KinLog.i(TAG , "Both from settings and engmenu, wifi calling is  true: returning true");
    		isFeatureStatus = true;
    		
    	}else {
    		KinLog.i(TAG , "Any of the wifi calling in settings and engmenu is false. returning false. ");
    		isFeatureStatus = false;
    	}
    	return isFeatureStatus ;
    }
    /**
     * The result depends on the Wi-Fi calling engineering flag and the three cellular per-network
     * flags. It is true when the engineering flag is on and at least one of the LTE, HSPA or 3G
     * flags is on, whatever network is current.
     */
    public static boolean isIPCallingEnabled(){
    	
    	KinLog.d(TAG, "Enter isIPCallingEnabled");
    	boolean ret = false;
    	boolean wifiCallingSettingsMenuPrefs = Engine.getInstance().getConfigurationService().getBoolean(
                "WIFI_CALLING_SETTINGS_PREFScom.ixvolia.ello.ngn.utils.NgnConfigurationEntry", false);
    	boolean wifiCallingEngMenuPrefs = Engine.getInstance().getConfigurationService().getBoolean(
                "WIFI_CALLING_ENGMENU_PREFS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", false);
    	KinLog.i(TAG, "wifiCallingSettingsMenuPrefs : "+wifiCallingSettingsMenuPrefs+
    			" wifiCallingEngMenuPrefs : "+wifiCallingEngMenuPrefs);
    	if (wifiCallingEngMenuPrefs) {
    		boolean wifiCallingWiFiEngMenuPrefs = Engine.getInstance().getConfigurationService().getBoolean(
                    "WIFI_CALLING_WIFI_ENGMENU_PREFS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", false);
    		boolean wifiCalling3GEngMenuPrefs = Engine.getInstance().getConfigurationService().getBoolean(
                    "WIFI_CALLING_3G_ENGMENU_PREFS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", false);
    		boolean wifiCallingHSPAEngMenuPrefs = Engine.getInstance().getConfigurationService().getBoolean(
                    "WIFI_CALLING_HSPA_ENGMENU_PREFS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", false);
    		boolean wifiCallingLTEEngMenuPrefs = Engine.getInstance().getConfigurationService().getBoolean(
                    "WIFI_CALLING_LTE_ENGMENU_PREFS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", false);
    		KinLog.i(TAG, "wifiCallingWiFiEngMenuPrefs : "+wifiCallingWiFiEngMenuPrefs+
					" wifiCalling3GEngMenuPrefs : "+wifiCalling3GEngMenuPrefs+
					" wifiCallingHSPAEngMenuPrefs : "+wifiCallingHSPAEngMenuPrefs+
					" wifiCallingLTEEngMenuPrefs : "+wifiCallingLTEEngMenuPrefs);
    		// Example: engineering flag on and only the LTE flag on gives true; engineering flag
    		// on and only the Wi-Fi per-network flag on gives false.
    		if (wifiCallingLTEEngMenuPrefs || wifiCallingHSPAEngMenuPrefs || wifiCalling3GEngMenuPrefs ) {
    			ret = true;
    		}
    	}
    	return ret ;
    }
    /**
     * Decides whether Wi-Fi calling may run on the current cellular bearer. Both Wi-Fi calling
     * flags and the Wi-Fi per-network flag must be on, and the cellular subtype must fall in a
     * group whose flag is on.
     */
    public static boolean isWiFiCallingEnabledOverCellular(){
    	
    	KinLog.d(TAG, "Enter isWiFiCallingEnabledOverCellular");
    	boolean ret = false;
    	boolean wifiCallingSettingsMenuPrefs = Engine.getInstance().getConfigurationService().getBoolean(
                "WIFI_CALLING_SETTINGS_PREFScom.ixvolia.ello.ngn.utils.NgnConfigurationEntry", false);
    	boolean wifiCallingEngMenuPrefs = Engine.getInstance().getConfigurationService().getBoolean(
                "WIFI_CALLING_ENGMENU_PREFS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", false);
    	KinLog.i(TAG, "wifiCallingSettingsMenuPrefs : "+wifiCallingSettingsMenuPrefs+
    			" wifiCallingEngMenuPrefs : "+wifiCallingEngMenuPrefs);
    	// The subtype is fetched before the flag checks, so a result of -1 returns false without
    	// reading any per-network flag.
    	int subNetType = NetworkUtils.getCellularNetType();
    	// no cellular network
    	if(subNetType == -1) {
    		return ret ;
    	}
    	if (wifiCallingSettingsMenuPrefs && wifiCallingEngMenuPrefs) {
    		boolean wifiCallingWiFiEngMenuPrefs = Engine.getInstance().getConfigurationService().getBoolean(
                    "WIFI_CALLING_WIFI_ENGMENU_PREFS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", false);
    		boolean wifiCalling3GEngMenuPrefs = Engine.getInstance().getConfigurationService().getBoolean(
                    "WIFI_CALLING_3G_ENGMENU_PREFS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", false);
    		boolean wifiCallingHSPAEngMenuPrefs = Engine.getInstance().getConfigurationService().getBoolean(
                    "WIFI_CALLING_HSPA_ENGMENU_PREFS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", false);
    		boolean wifiCallingLTEEngMenuPrefs = Engine.getInstance().getConfigurationService().getBoolean(
                    "WIFI_CALLING_LTE_ENGMENU_PREFS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", false);
    		KinLog.i(TAG, "wifiCallingWiFiEngMenuPrefs : "+wifiCallingWiFiEngMenuPrefs+
					" wifiCalling3GEngMenuPrefs : "+wifiCalling3GEngMenuPrefs+
					" wifiCallingHSPAEngMenuPrefs : "+wifiCallingHSPAEngMenuPrefs+
					" wifiCallingLTEEngMenuPrefs : "+wifiCallingLTEEngMenuPrefs);
    		// Each cellular group is tested only inside the Wi-Fi per-network flag; with that flag
    		// off the method returns false whatever the other flags hold.
    		if (wifiCallingWiFiEngMenuPrefs) {
    			// Subtypes 13, 14 and 15 pair with the LTE flag, 8, 9 and 10 with HSPA, and 3 with
    			// 3G. Example: subtype 9 with HSPA on gives true; subtype 9 with only LTE on gives
    			// false; any unlisted subtype gives false.
    			if ((subNetType == 13 || subNetType == 15 || subNetType == 14) && wifiCallingLTEEngMenuPrefs) {
	    			ret = true;
	    		} else if(((subNetType == 8) || (subNetType == 9) || (subNetType == 10)) && wifiCallingHSPAEngMenuPrefs){
	    			ret = true;
	    		} else if(subNetType == 3 && wifiCalling3GEngMenuPrefs){
	    			ret = true;
	    		}
    		} 
    	}
    	return ret ;
    }

    /**
     * Same shape as the Ello calling check, but gated on both Wi-Fi calling flags up front, and
     * connection type 5 is accepted without any per-network flag.
     */
    public static boolean isWiFiCallingFeatureEnabled(Context currentApplicationContext) {
    	
    	KinLog.d(TAG, "Enter isWiFiCallingFeatureEnabled");
		boolean isFeatureStatus = false;
		boolean wifiCallingSettingsMenuPrefs = Engine.getInstance().getConfigurationService().getBoolean(
                "WIFI_CALLING_SETTINGS_PREFScom.ixvolia.ello.ngn.utils.NgnConfigurationEntry", false);
		boolean wifiCallingEngMenuPrefs = Engine.getInstance().getConfigurationService().getBoolean(
                "WIFI_CALLING_ENGMENU_PREFS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", false);
		KinLog.i(TAG, "wifiCallingSettingsMenuPrefs : "+wifiCallingSettingsMenuPrefs+
				" wifiCallingEngMenuPrefs : "+wifiCallingEngMenuPrefs);
		if(wifiCallingSettingsMenuPrefs && wifiCallingEngMenuPrefs) {
			boolean wifiCallingWiFiEngMenuPrefs = Engine.getInstance().getConfigurationService().getBoolean(
                    "WIFI_CALLING_WIFI_ENGMENU_PREFS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", false);
			boolean wifiCalling3GEngMenuPrefs = Engine.getInstance().getConfigurationService().getBoolean(
                    "WIFI_CALLING_3G_ENGMENU_PREFS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", false);
			boolean wifiCallingHSPAEngMenuPrefs = Engine.getInstance().getConfigurationService().getBoolean(
                    "WIFI_CALLING_HSPA_ENGMENU_PREFS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", false);
			boolean wifiCallingLTEEngMenuPrefs = Engine.getInstance().getConfigurationService().getBoolean(
                    "WIFI_CALLING_LTE_ENGMENU_PREFS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", false);

			KinLog.i(TAG, "wifiCallingWiFiEngMenuPrefs : "+wifiCallingWiFiEngMenuPrefs+
					" wifiCalling3GEngMenuPrefs : "+wifiCalling3GEngMenuPrefs+
					" wifiCallingHSPAEngMenuPrefs : "+wifiCallingHSPAEngMenuPrefs+
					" wifiCallingLTEEngMenuPrefs : "+wifiCallingLTEEngMenuPrefs);

			int connNetType = NgnNetworkService.getNetworkTypeConnect();
			// Type 5 passes regardless of the flags and lands in the non-Wi-Fi branch, so it
			// yields true with no SSID lookup. Example: type 5 with all per-network flags off
			// still gives true.
			if((connNetType == 5) || (wifiCallingWiFiEngMenuPrefs && connNetType == 1) || (wifiCalling3GEngMenuPrefs && connNetType == 2) || (wifiCallingHSPAEngMenuPrefs && connNetType  == 4) || (wifiCallingLTEEngMenuPrefs && connNetType == 3)) {
				// The SSID check applies only when the match came from the Wi-Fi flag with type 1.
				if(wifiCallingWiFiEngMenuPrefs && connNetType == 1) {

					//check AP status
					boolean currentStatus = getCurrentWifiAPStatus(currentApplicationContext);
					if(currentStatus) {
						isFeatureStatus = true;
						KinLog.d(TAG, "isWiFiCallingFeatureEnabled return TRUE");
					}else {
						isFeatureStatus = false;
						KinLog.d(TAG, "isWiFiCallingFeatureEnabled return FALSE");
					}
				}else {
					isFeatureStatus = true;
					KinLog.d(TAG, "isWiFiCallingFeatureEnabled return TRUE");
				}
			}else {
				// isFeatureStatus starts false, so this branch and the outer else need no
				// assignment.
				KinLog.d(TAG, "isWiFiCallingFeatureEnabled return FALSE");
			}
		} else {
			
			KinLog.d(TAG, "isWiFiCallingFeatureEnabled return FALSE");
		}
		return isFeatureStatus;
	}

	/**
	 * Home-line calling follows the Ello calling rule, but needs the settings and engineering
	 * flags both up front. Like Ello calling, it does not accept type 5.
	 */
	public static boolean isHomeLineCallingFeatureEnabled(Context currentApplicationContext) {
		KinLog.d(TAG, "Enter isHomeLineCallingFeatureEnabled");
		boolean isFeatureStatus = true;
		boolean homeLineCallingSettingsPrefs = Engine.getInstance().getConfigurationService().getBoolean(
                "HOME_LINE_CALLING_SETTINGS_PREFScom.ixvolia.ello.ngn.utils.NgnConfigurationEntry", false);
		boolean homeLineCallingEngMenuPrefs = Engine.getInstance().getConfigurationService().getBoolean(
                "HOME_LINE_CALLING_ENGMENU_PREFS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", false);
		KinLog.d(TAG, "homeLineCallingSettingsPrefs : "+homeLineCallingSettingsPrefs+
				" homeLineCallingEngMenuPrefs : "+homeLineCallingEngMenuPrefs);
		if(homeLineCallingSettingsPrefs && homeLineCallingEngMenuPrefs) {
			boolean homeLineCallingWiFiEngMenuPrefs = Engine.getInstance().getConfigurationService().getBoolean(
                    "HOME_LINE_CALLING_WIFI_ENGMENU_PREFS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", false);
			boolean homeLineCalling3GEngMenuPrefs = Engine.getInstance().getConfigurationService().getBoolean(
                    "HOME_LINE_CALLING_3G_ENGMENU_PREFS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", false);
			boolean homeLineCallingHSPAEngMenuPrefs = Engine.getInstance().getConfigurationService().getBoolean(
                    "HOME_LINE_CALLING_HSPA_ENGMENU_PREFS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", false);
			boolean homeLineCallingLTEEngMenuPrefs = Engine.getInstance().getConfigurationService().getBoolean(
                    "HOME_LINE_CALLING_LTE_ENGMENU_PREFS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", false);

			KinLog.i(TAG, "homeLineCallingWiFiEngMenuPrefs : "+homeLineCallingWiFiEngMenuPrefs+
					" homeLineCalling3GEngMenuPrefs : "+homeLineCalling3GEngMenuPrefs+
					" homeLineCallingHSPAEngMenuPrefs : "+homeLineCallingHSPAEngMenuPrefs+
					" homeLineCallingLTEEngMenuPrefs : "+homeLineCallingLTEEngMenuPrefs);

			int connNetType = NgnNetworkService.getNetworkTypeConnect();
			// Same pairing of type to flag as the other calling checks: 1 Wi-Fi, 2 3G, 3 LTE, 4
			// HSPA.
			if((homeLineCallingWiFiEngMenuPrefs && connNetType == 1) || (homeLineCalling3GEngMenuPrefs && connNetType == 2) || (homeLineCallingHSPAEngMenuPrefs && connNetType == 4) || (homeLineCallingLTEEngMenuPrefs && connNetType == 3)) {
				if(homeLineCallingWiFiEngMenuPrefs && connNetType == 1) {

					//check AP status
					boolean currentStatus = getCurrentWifiAPStatus(currentApplicationContext);
					if(currentStatus) {
						isFeatureStatus = true;
						KinLog.d(TAG, "isHomeLineCallingFeatureEnabled return TRUE");
					}else {
						isFeatureStatus = false;
						KinLog.d(TAG, "isHomeLineCallingFeatureEnabled return FALSE");
					}
				}else {
					isFeatureStatus = true;
					KinLog.d(TAG, "isHomeLineCallingFeatureEnabled return TRUE");
				}
			}else {
				isFeatureStatus = false;
				KinLog.d(TAG, "isHomeLineCallingFeatureEnabled return FALSE");
			}
		} else {
			isFeatureStatus = false;
			KinLog.d(TAG, "isHomeLineCallingFeatureEnabled return FALSE");
		}
		return isFeatureStatus;
	}

	/**
	 * Sends the Ello-enabled analytics event only when the config, engineering-menu and settings
	 * flags are all true. Nothing is remembered here between calls, so each qualifying call
	 * reaches AnalyticsLogger again.
	 */
	public static void writeElloCallingEnabledPrefsDataToAnalystics()
	{
		KinLog.d(TAG, "Enter writeElloCallingEnabledPrefsDataToAnalystics");
		boolean elloCallingConfigPrefs=Engine.getInstance().getConfigurationService().getBoolean("ELLO_CALLING_CONFIG_PREFS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", false);
		boolean elloCallingEngMenuPrefs=Engine.getInstance().getConfigurationService().getBoolean("ELLO_CALLING_ENGMENU_PREFS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", false);
		boolean elloCallingSettingsPrefs=Engine.getInstance().getConfigurationService().getBoolean("ELLO_CALLING_SETTINGS_PREFScom.ixvolia.ello.ngn.utils.NgnConfigurationEntry", false);
		KinLog.d(TAG, "elloCallingConfigPrefs : "+elloCallingConfigPrefs+
	    		" elloCallingEngMenuPrefs : "+elloCallingEngMenuPrefs+
	    		" elloCallingSettingsPrefs : "+elloCallingSettingsPrefs);
		if(elloCallingConfigPrefs && elloCallingEngMenuPrefs && elloCallingSettingsPrefs){
			AnalyticsLogger.logElloEnabled();
		}
		KinLog.d(TAG, "Exit writeElloCallingEnabledPrefsDataToAnalystics");
	}

	/**
	 * Wi-Fi calling counterpart of the Ello analytics method, sending logWifiEnabled under the
	 * same three-flag rule.
	 */
	public static void writeWiFiCallingEnabledPrefsDataToAnalystics()
	{
		KinLog.d(TAG, "Enter writeWiFiCallingEnabledPrefsDataToAnalystics");
		boolean wifiCallingConfigPrefs=Engine.getInstance().getConfigurationService().getBoolean("WIFI_CALLING_CONFIG_PREFS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", false);
		boolean wifiCallingEngMenuPrefs=Engine.getInstance().getConfigurationService().getBoolean("WIFI_CALLING_ENGMENU_PREFS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", false);
		boolean wifiCallingSettingsPrefs=Engine.getInstance().getConfigurationService().getBoolean("WIFI_CALLING_SETTINGS_PREFScom.ixvolia.ello.ngn.utils.NgnConfigurationEntry", false);
		KinLog.d(TAG, "wifiCallingConfigPrefs : "+wifiCallingConfigPrefs+
	    		" wifiCallingEngMenuPrefs : "+wifiCallingEngMenuPrefs+
	    		" wifiCallingSettingsPrefs : "+wifiCallingSettingsPrefs);
		if(wifiCallingConfigPrefs && wifiCallingEngMenuPrefs && wifiCallingSettingsPrefs){
			AnalyticsLogger.logWifiEnabled();
		}
		KinLog.d(TAG, "Exit writeWiFiCallingEnabledPrefsDataToAnalystics");
	}

	/**
	 * Same three-flag rule as the Wi-Fi calling version, using the home-line calling keys.
	 */
	public static void writeHomeLineCallingEnabledPrefsDataToAnalystics()
	{
		KinLog.d(TAG, "Enter writeHomeLineCallingEnabledPrefsDataToAnalystics");
		// The local names say wifiCalling, yet every key read here is a home-line key.
		boolean wifiCallingConfigPrefs=Engine.getInstance().getConfigurationService().getBoolean("HOME_LINE_CALLING_CONFIG_PREFS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", false);
		boolean wifiCallingEngMenuPrefs=Engine.getInstance().getConfigurationService().getBoolean("HOME_LINE_CALLING_ENGMENU_PREFS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", false);
		boolean wifiCallingSettingsPrefs=Engine.getInstance().getConfigurationService().getBoolean("HOME_LINE_CALLING_SETTINGS_PREFScom.ixvolia.ello.ngn.utils.NgnConfigurationEntry", false);
		KinLog.d(TAG, "wifiCallingConfigPrefs : "+wifiCallingConfigPrefs+
	    		" wifiCallingEngMenuPrefs : "+wifiCallingEngMenuPrefs+
	    		" wifiCallingSettingsPrefs : "+wifiCallingSettingsPrefs);
		if(wifiCallingConfigPrefs && wifiCallingEngMenuPrefs && wifiCallingSettingsPrefs){
			AnalyticsLogger.logHomeEnabled();
		}
		KinLog.d(TAG, "Exit writeHomeLineCallingEnabledPrefsDataToAnalystics");
	}

	/**
	 * Seeds the access-point store with the network the device is on now. The SSID from the
	 * application context's WifiManager is stripped of quotes and stored through
	 * ProviderUtil.addNewApToDatabase with 1 as the third argument. getCurrentWifiAPStatus later
	 * queries that provider through getStateOfSSID.
	 */
	public static void setDefaultValuesForElloCalling() {

		KinLog.d(TAG, "Enter setDefaultValuesForElloCalling");
		WifiManager mWifiManager = (WifiManager) NgnApplication.getContext().getSystemService(
				Context.WIFI_SERVICE);
		WifiInfo info = mWifiManager.getConnectionInfo();
		String ssid = removeDoubleQuotes(info.getSSID());
		KinLog.d(TAG, "Current ssid : "+ssid);
			// removeDoubleQuotes passes null through unchanged, so a null SSID skips the insert.
			if (ssid != null) {
				KinLog.d(TAG, "add values");
				ProviderUtil.addNewApToDatabase(NgnApplication.getContext(),ssid, 1);
				KinLog.d(TAG, "values added");
			}else {
				KinLog.d(TAG, "ssid NULL");
			}
		KinLog.d(TAG, "Exit setDefaultValuesForElloCalling");
	}

	/**
	 * Same steps as setDefaultValuesForElloCalling, storing the current SSID with the same third
	 * argument.
	 */
	public static void setDefaultValuesForWifiCalling() {

		KinLog.d(TAG, "Enter setDefaultValuesForWifiCalling");
		WifiManager mWifiManager = (WifiManager) NgnApplication.getContext().getSystemService(
				Context.WIFI_SERVICE);
		WifiInfo info = mWifiManager.getConnectionInfo();
		String ssid = removeDoubleQuotes(info.getSSID());
		KinLog.d(TAG, "Current ssid : "+ssid);
			if (ssid != null) {
				KinLog.d(TAG, "add values");
				ProviderUtil.addNewApToDatabase(NgnApplication.getContext(),ssid, 1);
				KinLog.d(TAG, "values added");
			}else {
				KinLog.d(TAG, "ssid NULL");
			}
		KinLog.d(TAG, "Exit setDefaultValuesForWifiCalling");
	}

	/**
	 * Same steps again for home-line calling; the stored entry does not differ from the Ello and
	 * Wi-Fi versions.
	 */
	public static void setDefaultValuesForHomeLineCalling() {

		KinLog.d(TAG, "Enter setDefaultValuesForHomeLineCalling");
		WifiManager mWifiManager = (WifiManager) NgnApplication.getContext().getSystemService(
				Context.WIFI_SERVICE);
		WifiInfo info = mWifiManager.getConnectionInfo();
		String ssid = removeDoubleQuotes(info.getSSID());
		KinLog.d(TAG, "Current ssid : "+ssid);
			if (ssid != null) {
				KinLog.d(TAG, "add values");
				ProviderUtil.addNewApToDatabase(NgnApplication.getContext(),ssid, 1);
				KinLog.d(TAG, "values added");
			}else {
				KinLog.d(TAG, "ssid NULL");
			}
		KinLog.d(TAG, "Exit setDefaultValuesForHomeLineCalling");
	}
	/**
	 * Get the current info about the Wi-Fi AP - Active or Inactive
	 * @param currentApplicationContext
	 * @return
	 */
	public static boolean getCurrentWifiAPStatus(Context currentApplicationContext) {
		// Returns false when the Wi-Fi service is missing or disabled, or when there is no
		// connection info. It also returns false when ProviderUtil reports the SSID as not active.
		// Only a true state from getStateOfSSID makes it true.
		KinLog.d(TAG, "Enter getCurrentWifiAPStatus");
		boolean isStatus = false;
		// Uses the caller's context, whereas the setDefaultValues methods use
		// NgnApplication.getContext().
		WifiManager mWifiManager = (WifiManager) currentApplicationContext
				.getSystemService(Context.WIFI_SERVICE);
		if (mWifiManager != null && mWifiManager.isWifiEnabled()) {
			WifiInfo info = mWifiManager.getConnectionInfo();
			if (info != null) {
				// Quotes are stripped so that the lookup uses the same form as the SSID stored by
				// the setDefaultValues methods.
				String ssid = removeDoubleQuotes(info.getSSID());
				KinLog.d(TAG, "getServiceStatus : current ssid : "+ssid);
				boolean apState = ProviderUtil.getStateOfSSID(currentApplicationContext, ssid);
				KinLog.d(TAG, "getServiceStatus : apState : "+apState);
				if(apState) {
					KinLog.d(TAG, "updateStatus : Active ssid : "+ssid);
					isStatus = true;
				}
					else {
						KinLog.d(TAG, "updateStatus : Inactive ssid : "+ssid);
					}
			}else {
				KinLog.d(TAG, "getConnectionInfo is null");
			}
		}
		return isStatus;
	}
	/**
	 * Strips one pair of double quotes only when the string both starts and ends with one, and
	 * returns null for null. Example: "Home" with both quotes becomes Home, while Home followed by
	 * a lone quote is returned unchanged.
	 */
	public static String removeDoubleQuotes(String string) {
		KinLog.d(TAG, "removeDoubleQuotes string : "+string);
		if(string != null) {
			KinLog.d(TAG, "removeDoubleQuotes string : is Not NULL");
			int length = string.length();
			// The length test keeps charAt from running on an empty string, which comes back
			// unchanged.
			if ((length > 0) && (string.charAt(0) == '"')
					&& (string.charAt(length - 1) == '"')) {
				string = string.substring(1, length - 1);
			}
		}else {
			KinLog.d(TAG, "removeDoubleQuotes string : is NULL");
			string = null;
		}
		return string;
	}
    /**
     * Unlike the other checks, this reads static fields of
     * RegistrationRulesUtil.FeatureTagTypeForRegRes rather than configuration. It returns true
     * when either the chat field or the IP call field is set.
     */
    public static boolean isOptionsRequired()
    {
    	KinLog.d(TAG, "Enter isOptionsRequired()");
    	
    	// The fields are read as they stand at call time; this method never sets them.
    	boolean isIPMessaging= RegistrationRulesUtil.FeatureTagTypeForRegRes.isRegResWithChat;
    	boolean isIPCalling= RegistrationRulesUtil.FeatureTagTypeForRegRes.isRegResWithIpCall;
    	KinLog.d(TAG, "isIPMessaging  isIPCalling : "+isIPMessaging+isIPCalling);
    	if(isIPCalling || isIPMessaging){
    	   return true;
    	}else{
    	   return false;
    	   }
    }
	
}

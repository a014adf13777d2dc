package com.selnevan.ello.ngn.services.impl;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import com.selnevan.ello.activation.dto.KinLog;
import com.selnevan.ello.analytics.AnalyticsUtil;
import com.selnevan.ello.ngn.NgnApplication;
import com.selnevan.ello.ngn.NgnEngine;
import com.selnevan.ello.ngn.services.INgnNetworkService;
import com.selnevan.ello.ngn.utils.NgnIntentUtils;
import com.selnevan.ello.provider.ProviderUtil;
import com.selnevan.ello.ui.util.AppLibIntf;
import com.selnevan.ello.ui.util.FeaturesUtil;
import com.selnevan.ello.ui.util.RegistrationRulesUtil;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Follows the device's connectivity. Network types: 0 none or other cellular, 1 Wi-Fi, 2 3G,
 * 3 LTE, 4 HSPA, 5 Ethernet.
 */
public class NgnNetworkService implements INgnNetworkService {
	private static final String TAG = "SmartChat:NgnNetworkService";

	private static final int NETWORK_TYPE_NONE = 0;
	private static final int NETWORK_TYPE_WIFI = 1;
	private static final int NETWORK_TYPE_3G = 2;
	private static final int NETWORK_TYPE_LTE = 3;
	private static final int NETWORK_TYPE_HSPA = 4;
	private static final int NETWORK_TYPE_ETHERNET = 5;

	/** Call-state flags set and cleared by the SIP service and the registration rules. */
	public static boolean isWiFiOrHomelineCallActive = false;
	public static boolean isCellularCallActive = false;

	/** The type last recorded by setNetworkTypeConnect. */
	private static int sNetworkTypeConnect = NETWORK_TYPE_NONE;

	private WifiManager.WifiLock mWifiLock;

	public NgnNetworkService() {
	}

	@Override
	public boolean start() {
		KinLog.i(TAG, "Starting...");
		setNetworkTypeConnect();
		return true;
	}

	@Override
	public boolean stop() {
		KinLog.i(TAG, "Stopping...");
		release();
		return true;
	}

	private static ConnectivityManager getConnectivityManager() {
		return (ConnectivityManager) NgnApplication.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	private static WifiManager getWifiManager() {
		return (WifiManager) NgnApplication.getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
	}

	/**
	 * The type of the network the device is connected through now.
	 */
	public static int getNetworkTypeConnect() {
		NetworkInfo info = getConnectivityManager().getActiveNetworkInfo();
		if (info == null || !info.isConnected()) {
			return NETWORK_TYPE_NONE;
		}
		switch (info.getType()) {
		case ConnectivityManager.TYPE_WIFI:
			return NETWORK_TYPE_WIFI;
		case ConnectivityManager.TYPE_ETHERNET:
			return NETWORK_TYPE_ETHERNET;
		case ConnectivityManager.TYPE_MOBILE:
			return getMobileNetworkType(info.getSubtype());
		default:
			return NETWORK_TYPE_NONE;
		}
	}

	private static int getMobileNetworkType(int subtype) {
		switch (subtype) {
		case TelephonyManager.NETWORK_TYPE_LTE:
		case TelephonyManager.NETWORK_TYPE_NR:
			return NETWORK_TYPE_LTE;
		case TelephonyManager.NETWORK_TYPE_HSDPA:
		case TelephonyManager.NETWORK_TYPE_HSUPA:
		case TelephonyManager.NETWORK_TYPE_HSPA:
		case TelephonyManager.NETWORK_TYPE_HSPAP:
			return NETWORK_TYPE_HSPA;
		case TelephonyManager.NETWORK_TYPE_UMTS:
		case TelephonyManager.NETWORK_TYPE_EVDO_0:
		case TelephonyManager.NETWORK_TYPE_EVDO_A:
		case TelephonyManager.NETWORK_TYPE_EVDO_B:
		case TelephonyManager.NETWORK_TYPE_EHRPD:
		case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
			return NETWORK_TYPE_3G;
		default:
			return NETWORK_TYPE_NONE;
		}
	}

	/**
	 * Records the current network type and returns it.
	 */
	public static synchronized int setNetworkTypeConnect() {
		sNetworkTypeConnect = getNetworkTypeConnect();
		KinLog.d(TAG, "setNetworkTypeConnect : " + sNetworkTypeConnect);
		return sNetworkTypeConnect;
	}

	public static boolean isDataConnected() {
		NetworkInfo info = getConnectivityManager().getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * The MAC address (BSSID) of the access point the device is connected to, or null.
	 */
	public static String getWifiMacAddress() {
		WifiManager wifiManager = getWifiManager();
		WifiInfo info = (wifiManager != null) ? wifiManager.getConnectionInfo() : null;
		if (info == null || info.getNetworkId() == -1) {
			return null;
		}
		return info.getBSSID();
	}

	/**
	 * True while the phone has a cellular call ringing, dialling or up.
	 */
	public static boolean isCellularCallExists(Context context) {
		TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		try {
			return telephonyManager != null && telephonyManager.getCallState() != TelephonyManager.CALL_STATE_IDLE;
		} catch (SecurityException e) {
			KinLog.e(TAG, "No permission to read the call state: " + e.getMessage());
			return false;
		}
	}

	/**
	 * Compares the network with the one recorded before and hands the change to the registration
	 * rules: Wi-Fi or Ethernet established, Wi-Fi or Ethernet lost, mobile data established.
	 */
	@Override
	public void handleConnectivityChange() {
		final int previous;
		final int current;
		synchronized (NgnNetworkService.class) {
			previous = sNetworkTypeConnect;
			current = setNetworkTypeConnect();
		}
		KinLog.i(TAG, "handleConnectivityChange previous : " + previous + " current : " + current);
		if (previous == current) {
			return;
		}
		final Context context = NgnApplication.getContext();
		final boolean wasWifi = previous == NETWORK_TYPE_WIFI || previous == NETWORK_TYPE_ETHERNET;
		final boolean isWifi = current == NETWORK_TYPE_WIFI || current == NETWORK_TYPE_ETHERNET;
		if (wasWifi && !isWifi) {
			release();
			RegistrationRulesUtil.onWiFiLost();
		}
		if (isWifi) {
			rememberNewAccessPoint(context);
			RegistrationRulesUtil.onWiFiEstablish(context);
		} else if (current != NETWORK_TYPE_NONE) {
			RegistrationRulesUtil.onMobileDataConnectionEstablished(context);
		}
		if (current != NETWORK_TYPE_NONE) {
			AnalyticsUtil.onConnectionEstablished(current);
		}
	}

	/**
	 * A Wi-Fi network met for the first time is remembered: with Wi-Fi calling on and the user
	 * prompted to confirm it when "ask to enable" is set, else with Wi-Fi calling off.
	 */
	private static void rememberNewAccessPoint(Context context) {
		WifiInfo info = getWifiManager().getConnectionInfo();
		String ssid = (info != null) ? FeaturesUtil.removeDoubleQuotes(info.getSSID()) : null;
		if (!ProviderUtil.isSSIDValid(ssid) || ProviderUtil.isSSIDSavedInDB(context, ssid)) {
			return;
		}
		boolean ask = NgnEngine.getInstance().getConfigurationService().getBoolean(NgnIntentUtils.ASK_TO_ENABLE, true);
		KinLog.i(TAG, "new access point : " + ssid + " ask to enable : " + ask);
		ProviderUtil.addNewApToDatabase(context, ssid, ask ? 1 : 0);
		context.sendBroadcast(new Intent(NgnIntentUtils.AP_LIST_CHANGED));
		if (ask && AppLibIntf.mAppInstance != null) {
			AppLibIntf.mAppInstance.startEnbWiFiCallingActivity(context, ssid);
		}
	}

	/**
	 * The local address of the active network, IPv6 or IPv4 as asked; any non-loopback address of
	 * that family when the active network gives none. On Wi-Fi the radio is kept at full power for
	 * the SIP stack that binds to this address, until release().
	 */
	@Override
	public String getLocalIP(boolean ipv6) {
		List<InetAddress> addresses = new ArrayList<InetAddress>();
		ConnectivityManager connectivityManager = getConnectivityManager();
		Network network = connectivityManager.getActiveNetwork();
		LinkProperties linkProperties = (network != null) ? connectivityManager.getLinkProperties(network) : null;
		if (linkProperties != null) {
			for (LinkAddress linkAddress : linkProperties.getLinkAddresses()) {
				addresses.add(linkAddress.getAddress());
			}
		}
		String address = pickAddress(addresses, ipv6);
		if (address == null) {
			try {
				addresses.clear();
				for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
					if (networkInterface.isUp()) {
						addresses.addAll(Collections.list(networkInterface.getInetAddresses()));
					}
				}
				address = pickAddress(addresses, ipv6);
			} catch (SocketException e) {
				KinLog.e(TAG, "getLocalIP: " + e.getMessage());
			}
		}
		if (getNetworkTypeConnect() == NETWORK_TYPE_WIFI) {
			acquireWifiLock();
		}
		KinLog.d(TAG, "getLocalIP(" + ipv6 + ") : " + address);
		return address;
	}

	private static String pickAddress(List<InetAddress> addresses, boolean ipv6) {
		for (InetAddress address : addresses) {
			if (address.isLoopbackAddress() || address.isLinkLocalAddress()) {
				continue;
			}
			if (ipv6 && address instanceof Inet6Address) {
				String text = address.getHostAddress();
				int scope = text.indexOf('%');
				return (scope > 0) ? text.substring(0, scope) : text;
			}
			if (!ipv6 && address instanceof Inet4Address) {
				return address.getHostAddress();
			}
		}
		return null;
	}

	private synchronized void acquireWifiLock() {
		if (mWifiLock == null) {
			WifiManager wifiManager = getWifiManager();
			if (wifiManager == null) {
				return;
			}
			mWifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, TAG);
			mWifiLock.setReferenceCounted(false);
		}
		if (!mWifiLock.isHeld()) {
			mWifiLock.acquire();
			KinLog.d(TAG, "Wi-Fi lock acquired");
		}
	}

	@Override
	public synchronized void release() {
		if (mWifiLock != null && mWifiLock.isHeld()) {
			mWifiLock.release();
			KinLog.d(TAG, "Wi-Fi lock released");
		}
	}
}

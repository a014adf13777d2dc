/*
 * Static helpers that read ConnectivityManager and WifiManager through the application context to
 * report Wi-Fi state and the cellular subtype. Others log an HTTP response body together with the
 * device's first non-loopback IP address.
 */
package com.selnevan.ello.ui.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import com.selnevan.ello.activation.dto.KinLog;
import com.selnevan.ello.ngn.NgnApplication;

import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.util.EntityUtils;

public class NetworkUtils {
	public static final String TAG = "SmartChat:NetworkUtils";
	
	/**
	 * Returns false when the connectivity service is unavailable or no Wi-Fi network info exists.
	 */
	public static boolean isDeviceConnectedToWifi(){
		ConnectivityManager connManager = (ConnectivityManager)NgnApplication.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		if(connManager != null){
			NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);	     
			if(mWifi != null && mWifi.isConnected()){
				return true;
			}
		}
		return false;
	}
	
	// 0 - ConnectivityManager.TYPE_MOBILE
	// 6 - ConnectivityManager.TYPE_WIMAX
	// -1 is returned when there is no connected mobile or WiMAX network
	public static int getCellularNetType() {
		// The subtype is returned only when the active network is mobile or type 6. If Wi-Fi is
		// the active network, the result is -1 even when mobile data is also up.
		ConnectivityManager connManager = (ConnectivityManager) NgnApplication
				.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connManager == null) {
			return -1;
		}
		NetworkInfo mNetwork = connManager.getActiveNetworkInfo();
		if (mNetwork != null && mNetwork.isConnected()) {
			int netType = mNetwork.getType();
			int netSubType = mNetwork.getSubtype();
			KinLog.d(TAG, String.format("netType : %d and netSubType : %d",
					netType, netSubType));			
			// 6 is WiMAX
			if (netType == ConnectivityManager.TYPE_MOBILE || netType == 6) {
				return netSubType;
			}
		}
		return -1;
	}

	public static boolean isWifiEnabled(){
		WifiManager wifi = (WifiManager)NgnApplication.getContext().getSystemService(Context.WIFI_SERVICE);
		if(wifi!=null && wifi.isWifiEnabled()){
			return true;
		}
		return false;
	}

	/**
	 * EntityUtils.toString consumes the entity's content, so the body cannot be read again
	 * afterwards. Parse and IO errors are only printed.
	 */
	public static void logHttpResponse(HttpResponse response){
		KinLog.d(TAG, "logHttpResponse enter");
		HttpEntity entity = response.getEntity();

		String result_str;
		try {
			result_str = EntityUtils.toString(entity);
			KinLog.d(TAG, "The error response = " + result_str);
			KinLog.d(TAG, "The device IP =  " + getDeviceIP());
		} catch (ParseException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}                           
	}

	/**
	 * Returns the first non-loopback address in interface enumeration order, which may be IPv6 or
	 * link-local. Any exception yields the fixed failure text instead of null.
	 */
	public static String getDeviceIP(){
		try {
			for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
				NetworkInterface intf = en.nextElement();
				for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
					InetAddress inetAddress = enumIpAddr.nextElement();
					if (!inetAddress.isLoopbackAddress()) {
						return inetAddress.getHostAddress().toString();
					}
				}
			}
		} catch (Exception ex) {
			KinLog.d(TAG, "Exception while finding device IP. Exception = "
					+ ex.getMessage());
		}
		return "failed to get Device IP";
	}
}

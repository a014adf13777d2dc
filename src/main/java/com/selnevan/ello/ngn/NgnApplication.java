package com.selnevan.ello.ngn;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Environment;
import android.util.DisplayMetrics;

import com.selnevan.ello.activation.dto.KinLog;
import com.selnevan.ello.ngn.services.INgnConfigurationService;
import com.selnevan.ello.ngn.utils.NgnConfigurationEntry;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

/**
 * Static access to the application context and to facts about the app and the device. The
 * application object hands its context over through setAppContext before the engine is built.
 */
public class NgnApplication {
	private static final String TAG = "SmartChat:NgnApplication";

	public static Context mContext;
	public static String selfNumberWithoutCC;

	private static String sPackageName;
	private static String sFlurryKey;
	private static int sDeviceWidth;
	private static int sDeviceHeight;

	/**
	 * Configuration pairs copied from the server-provided value to the engineering-menu value when
	 * an older install that had only the former is upgraded.
	 */
	private static final String[][] CONFIG_TO_ENGMENU = {
		{NgnConfigurationEntry.ELLO_CALLING_CONFIG_PREFS, NgnConfigurationEntry.ELLO_CALLING_ENGMENU_PREFS},
		{NgnConfigurationEntry.ELLO_CALLING_WIFI_CONFIG_PREFS, NgnConfigurationEntry.ELLO_CALLING_WIFI_ENGMENU_PREFS},
		{NgnConfigurationEntry.ELLO_CALLING_3G_CONFIG_PREFS, NgnConfigurationEntry.ELLO_CALLING_3G_ENGMENU_PREFS},
		{NgnConfigurationEntry.ELLO_CALLING_HSPA_CONFIG_PREFS, NgnConfigurationEntry.ELLO_CALLING_HSPA_ENGMENU_PREFS},
		{NgnConfigurationEntry.ELLO_CALLING_LTE_CONFIG_PREFS, NgnConfigurationEntry.ELLO_CALLING_LTE_ENGMENU_PREFS},
		{NgnConfigurationEntry.WIFI_CALLING_CONFIG_PREFS, NgnConfigurationEntry.WIFI_CALLING_ENGMENU_PREFS},
		{NgnConfigurationEntry.WIFI_CALLING_WIFI_CONFIG_PREFS, NgnConfigurationEntry.WIFI_CALLING_WIFI_ENGMENU_PREFS},
		{NgnConfigurationEntry.WIFI_CALLING_3G_CONFIG_PREFS, NgnConfigurationEntry.WIFI_CALLING_3G_ENGMENU_PREFS},
		{NgnConfigurationEntry.WIFI_CALLING_HSPA_CONFIG_PREFS, NgnConfigurationEntry.WIFI_CALLING_HSPA_ENGMENU_PREFS},
		{NgnConfigurationEntry.WIFI_CALLING_LTE_CONFIG_PREFS, NgnConfigurationEntry.WIFI_CALLING_LTE_ENGMENU_PREFS},
		{NgnConfigurationEntry.HOME_LINE_CALLING_CONFIG_PREFS, NgnConfigurationEntry.HOME_LINE_CALLING_ENGMENU_PREFS},
		{NgnConfigurationEntry.HOME_LINE_CALLING_WIFI_CONFIG_PREFS, NgnConfigurationEntry.HOME_LINE_CALLING_WIFI_ENGMENU_PREFS},
		{NgnConfigurationEntry.HOME_LINE_CALLING_3G_CONFIG_PREFS, NgnConfigurationEntry.HOME_LINE_CALLING_3G_ENGMENU_PREFS},
		{NgnConfigurationEntry.HOME_LINE_CALLING_HSPA_CONFIG_PREFS, NgnConfigurationEntry.HOME_LINE_CALLING_HSPA_ENGMENU_PREFS},
		{NgnConfigurationEntry.HOME_LINE_CALLING_LTE_CONFIG_PREFS, NgnConfigurationEntry.HOME_LINE_CALLING_LTE_ENGMENU_PREFS},
		{NgnConfigurationEntry.WIFI_SMS_CONFIG_PREFS, NgnConfigurationEntry.WIFI_SMS_ENGMENU_PREFS},
		{NgnConfigurationEntry.CHAT_SERVICE_CONFIG_PREFS, NgnConfigurationEntry.CHAT_SERVICE_ENGMENU_PREFS},
		{NgnConfigurationEntry.GROUP_CHAT_SERVICE_CONFIG_PREFS, NgnConfigurationEntry.GROUP_CHAT_SERVICE_ENGMENU_PREFS},
		{NgnConfigurationEntry.SERVICE_DISCOVERY_CONFIG_PREFS, NgnConfigurationEntry.SERVICE_DISCOVERY_ENGMENU_PREFS},
	};

	public static void setAppContext(Context context) {
		mContext = context;
	}

	public static Context getContext() {
		return mContext;
	}

	public static void setPackageName(String packageName) {
		sPackageName = packageName;
	}

	/**
	 * The context's package name once a context is set, otherwise the one given to setPackageName.
	 */
	public static String getPackageName() {
		if (mContext != null) {
			return mContext.getPackageName();
		}
		return sPackageName;
	}

	public static void setFlurryKey(String flurryKey) {
		sFlurryKey = flurryKey;
	}

	public static String getFlurryKey() {
		return sFlurryKey;
	}

	private static PackageInfo getPackageInfo() {
		try {
			return mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			KinLog.e(TAG, "Package not found: " + e.getMessage());
			return null;
		}
	}

	/**
	 * From the package manager; the copy stored by UpdateAppVersion when the package can't be read.
	 */
	public static int getVersionCode() {
		PackageInfo info = getPackageInfo();
		if (info != null) {
			return info.versionCode;
		}
		return NgnEngine.getInstance().getConfigurationService().getInt(NgnConfigurationEntry.ELLO_APP_VERSION,
				NgnConfigurationEntry.DEFAULT_ELLO_APP_VERSION);
	}

	/**
	 * From the package manager; the copy stored by UpdateAppVersionName when the package has none.
	 */
	public static String getVersionName() {
		PackageInfo info = getPackageInfo();
		if (info != null && info.versionName != null) {
			return info.versionName;
		}
		return NgnEngine.getInstance().getConfigurationService().getString(NgnConfigurationEntry.ELLO_APP_VERSION_NAME,
				NgnConfigurationEntry.DEFAULT_ELLO_APP_VERSION_NAME);
	}

	public static void UpdateAppVersion(int versionCode) {
		KinLog.d(TAG, "UpdateAppVersion : " + versionCode);
		INgnConfigurationService configurationService = NgnEngine.getInstance().getConfigurationService();
		configurationService.putInt(NgnConfigurationEntry.ELLO_APP_VERSION, versionCode, true);
	}

	public static void UpdateAppVersionName(Context context, String versionName) {
		KinLog.d(TAG, "UpdateAppVersionName : " + versionName);
		context.getSharedPreferences(NgnConfigurationEntry.SHARED_PREF_NAME, Context.MODE_PRIVATE).edit()
				.putString(NgnConfigurationEntry.ELLO_APP_VERSION_NAME, versionName).commit();
	}

	/**
	 * Older versions kept only the server-provided feature flags. Each such stored flag is copied to
	 * the engineering-menu flag that the feature checks read.
	 */
	public static void saveConfigurationOnAppUpgrade() {
		KinLog.i(TAG, "Enter saveConfigurationOnAppUpgrade");
		INgnConfigurationService configurationService = NgnEngine.getInstance().getConfigurationService();
		SharedPreferences prefs = mContext.getSharedPreferences(NgnConfigurationEntry.SHARED_PREF_NAME,
				Context.MODE_PRIVATE);
		for (String[] pair : CONFIG_TO_ENGMENU) {
			if (prefs.contains(pair[0])) {
				boolean value = prefs.getBoolean(pair[0], false);
				KinLog.d(TAG, pair[1] + " <- " + value);
				configurationService.putBoolean(pair[1], value);
			}
		}
		configurationService.commit();
	}

	public static int getSDKVersion() {
		return Build.VERSION.SDK_INT;
	}

	/**
	 * Width is the shorter side of the display and height the longer, whatever the orientation.
	 */
	public static void setDeviceWidthAndHeight(Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		sDeviceWidth = Math.min(metrics.widthPixels, metrics.heightPixels);
		sDeviceHeight = Math.max(metrics.widthPixels, metrics.heightPixels);
		KinLog.d(TAG, "device width : " + sDeviceWidth + " height : " + sDeviceHeight);
	}

	public static int getDeviceWidth() {
		return sDeviceWidth;
	}

	public static int getDeviceHeight() {
		return sDeviceHeight;
	}

	/**
	 * Reads the CPU feature flags of the kernel: "neon" on 32-bit ARM, "asimd" on 64-bit ARM.
	 */
	public static boolean isCpuNeon() {
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new FileReader("/proc/cpuinfo"));
			String line;
			while ((line = reader.readLine()) != null) {
				String lower = line.toLowerCase();
				if (lower.startsWith("features") && (lower.contains(" neon") || lower.contains(" asimd"))) {
					return true;
				}
			}
		} catch (IOException e) {
			KinLog.e(TAG, "Can't read cpuinfo: " + e.getMessage());
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					KinLog.e(TAG, "close: " + e.getMessage());
				}
			}
		}
		return false;
	}

	/**
	 * The OpenSL ES audio plugin is a 32-bit ARM library and OpenSL ES came with Android 2.3, so it
	 * can be used only by a 32-bit ARM process on API 9 or later.
	 */
	public static boolean isSLEs2Supported() {
		String arch = System.getProperty("os.arch", "");
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD && arch.startsWith("arm");
	}

	public static boolean isHTC() {
		return "HTC".equalsIgnoreCase(Build.MANUFACTURER);
	}

	/**
	 * Mounted external storage on a device not made by Samsung.
	 */
	public static boolean isExternalStorageAllowed() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
				&& !"samsung".equalsIgnoreCase(Build.MANUFACTURER);
	}

	public static ConnectivityManager getConnectivityManager() {
		return (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	/**
	 * After the first completed start (which clears the first-launch flag) the whole engine starts
	 * at once; on the first launch the two phases are started one after the other.
	 */
	public static boolean isStartPhase2OfEngine(Context context) {
		boolean firstLaunch = NgnEngine.getInstance().getConfigurationService().getBoolean(
				NgnConfigurationEntry.ELLO_APP_FIRST_TIME_LAUNCH, NgnConfigurationEntry.DEFAULT_ELLO_APP_FIRST_TIME_LAUNCH);
		KinLog.d(TAG, "isStartPhase2OfEngine firstLaunch : " + firstLaunch);
		return !firstLaunch;
	}
}

/*
 * Lets the user switch three MMS options: automatic retrieval, automatic retrieval while roaming,
 * and group MMS. Each state lives in INgnConfigurationService under a fixed key; onCreate reads
 * them and pushes them through the setters, and onClick flips the stored value through the same
 * setters. The two retrieve setters write the flag, commit it and re-run MMSLibWrapper.initMMSLib
 * with the MMSC URL, proxy, port and size limit loaded in initView, so initView must run before
 * them. Group MMS is offered only when an MMSC URL is configured.
 */
package com.sellalor.wificall.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ToggleButton;

import com.sellalor.wificall.R;
import com.ixvolia.mmslib.MMSLibWrapper;
import com.selnevan.ello.activation.dto.KinLog;
import com.selnevan.ello.mmslib.MMSApnSettings;
import com.selnevan.ello.ngn.NgnEngine;
import com.selnevan.ello.ngn.services.INgnConfigurationService;
import com.selnevan.ello.ngn.utils.NgnConfigurationEntry;
import com.selnevan.ello.ui.util.UIUtils;

public class MMSSettingsScreen extends Activity implements View.OnClickListener {
	private static final String TAG = "SmartChat::MMSSettingsScreen";
	private INgnConfigurationService ngnConfigService = null;
	/**
	 * Filled by initView from configuration and passed to initMMSLib by both retrieve setters.
	 */
	String mmscURL = null;
	String mmsProxy = null;
	int mmsPort = 0;
	/**
	 * Stays -1 until initView reads the configured size limit.
	 */
	int mmsMaxFileSize = -1;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		KinLog.i(TAG, "onCreate");
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.mms_settings_screen);
		// initView and every setter use this field, so it must be set before initView runs.
		ngnConfigService = NgnEngine.getInstance().getConfigurationService();
		// Loads mmscURL, proxy, port and size before the setters below pass them to initMMSLib.
		initView();
		// These defaults (true for auto retrieve, false for roaming, true for group MMS) match the
		// ones in onClick, so a key never written reads the same in both places.
		if (ngnConfigService.getBoolean("MMS_AUTO_RETRIEVE_SETTING_STATE.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", 
				true)){
			setAutoRetrieveSettings(true);
		}else{
			setAutoRetrieveSettings(false);
		}
		if(ngnConfigService.getBoolean("MMS_ROAMING_AUTO_RETRIEVE_SETTING_STATE.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", 
				false)){
			setRoamingAutoRetrieveSettings(true);
		}else{
			setRoamingAutoRetrieveSettings(false);
		}
		
		KinLog.i(TAG, "MMSCSURL is "+mmscURL);
		ToggleButton tglGrpMMS = (ToggleButton) findViewById(R.id.mms_group_messaging_toggle);
		// With no MMSC URL, group MMS is stored as false and its toggle is disabled with no click
		// listener, so the user cannot turn it on.
		if(mmscURL == null || mmscURL.equals("")){
			setGroupMMSSettings(false);
			tglGrpMMS.setEnabled(false);
		}else{
			if (ngnConfigService.getBoolean("MMS_GROUP_MMS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", 
					true)){
				setGroupMMSSettings(true);
			}else{
				setGroupMMSSettings(false);
			}
			tglGrpMMS.setEnabled(true);
			tglGrpMMS.setOnClickListener(this);
		}
	}

	private void initView() {
		KinLog.i(TAG, "initView");
		// When UIUtils.hasKitKat() is false both retrieve rows are hidden, though their toggles
		// still get listeners and the setters still run.
		if (!UIUtils.hasKitKat()) {
			View roamingAutoRetrieveLayout = findViewById(R.id.roaming_auto_retrieve_layout);
			roamingAutoRetrieveLayout.setVisibility(View.GONE);
			
			View autoRetrieveLayout = findViewById(R.id.auto_retrieve_layout);
			autoRetrieveLayout.setVisibility(View.GONE);
		}
		ToggleButton tglAutoRetrieveBtn = (ToggleButton) findViewById(R.id.auto_retrieve_toggle);
		tglAutoRetrieveBtn.setEnabled(true);
		tglAutoRetrieveBtn.setOnClickListener(this);
		
		ToggleButton tglRoamingAutoRetrieveBtn = (ToggleButton) findViewById(R.id.roaming_auto_retrieve_toggle);
		// Roaming retrieval depends on auto retrieval, so its toggle is enabled only when the
		// stored auto flag is true; setAutoRetrieveSettings keeps this in step later.
		if(ngnConfigService.getBoolean("MMS_AUTO_RETRIEVE_SETTING_STATE.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", 
				true)){
			tglRoamingAutoRetrieveBtn.setEnabled(true);
		}else{
			tglRoamingAutoRetrieveBtn.setEnabled(false);
		}
		tglRoamingAutoRetrieveBtn.setOnClickListener(this);

		INgnConfigurationService ngnConfigService = NgnEngine.getInstance().getConfigurationService();
		// An empty-string default stands for no MMSC URL, which onCreate tests for when deciding
		// whether to offer group MMS.
		mmscURL = ngnConfigService.getString("MMSC_URL_CONFIG_SETTINGS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry",
				"");
		mmsProxy = ngnConfigService.getString("MMS_PROXY_CONFIG_SETTINGS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry",
				NgnConfigurationEntry.DEFAULT_MMS_PROXY_CONFIG_SETTINGS);
		mmsPort = ngnConfigService.getInt("MMS_PORT_CONFIG_SETTINGS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry",
				NgnConfigurationEntry.DEFAULT_MMS_PORT_CONFIG_SETTINGS);
		mmsMaxFileSize = ngnConfigService.getInt("MMS_MAX_FILE_SIZE_CONFIG_SETTINGS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", 
				NgnConfigurationEntry.DEFAULT_MMS_MAX_FILE_SIZE_CONFIG_SETTINGS);
	}

	/**
	 * Sets the toggle, enables the roaming toggle only when on, stores and commits the flag, then
	 * reinitialises the MMS library with this value and the stored roaming flag. For example,
	 * passing false while roaming is stored true calls initMMSLib with false, true.
	 */
	private void setAutoRetrieveSettings(boolean autoRetrieveEnabled) {
		KinLog.d(TAG, "setAutoRetrieveSettings : autoRetrieveEnabled : "+autoRetrieveEnabled);
		ToggleButton tglAutoRetrieveBtn = (ToggleButton) findViewById(R.id.auto_retrieve_toggle);
		ToggleButton tglRoamingAutoRetrieveBtn = (ToggleButton) findViewById(R.id.roaming_auto_retrieve_toggle);
		MMSLibWrapper mmsLibWrapper = MMSLibWrapper.getInstance();
		if(autoRetrieveEnabled){
			tglAutoRetrieveBtn.setChecked(true);
			tglRoamingAutoRetrieveBtn.setEnabled(true);
			ngnConfigService.putBoolean("MMS_AUTO_RETRIEVE_SETTING_STATE.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", true);
			ngnConfigService.commit();
		}else{ 
			tglAutoRetrieveBtn.setChecked(false);
			tglRoamingAutoRetrieveBtn.setEnabled(false);
			ngnConfigService.putBoolean("MMS_AUTO_RETRIEVE_SETTING_STATE.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", false);
			ngnConfigService.commit();
		}
		boolean autoRoamingRetrieveEnabled = 
				ngnConfigService.getBoolean("MMS_ROAMING_AUTO_RETRIEVE_SETTING_STATE.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", 
						false);
		String selfNumber = Utils.getSelfNumber();
		mmsLibWrapper.initMMSLib(SmartChatApplication.getContext(), mmscURL, 
				mmsProxy, mmsPort, mmsMaxFileSize, autoRetrieveEnabled, autoRoamingRetrieveEnabled, selfNumber);    		
	}

	/**
	 * Mirrors setAutoRetrieveSettings for the roaming flag; the stored auto flag, defaulting to
	 * true, supplies the other retrieve argument to initMMSLib.
	 */
	private void setRoamingAutoRetrieveSettings(
			boolean autoRoamingAutoRetrieveEnabled) {
		KinLog.d(TAG, "setRoamingAutoRetrieveSettings : autoRoamingAutoRetrieveEnabled : "+autoRoamingAutoRetrieveEnabled);
		ToggleButton tglRoamingAutoRetrieveBtn = (ToggleButton) findViewById(R.id.roaming_auto_retrieve_toggle);
		MMSLibWrapper mmsLibWrapper = MMSLibWrapper.getInstance();
		if(autoRoamingAutoRetrieveEnabled){
			tglRoamingAutoRetrieveBtn.setChecked(true);
			ngnConfigService.putBoolean("MMS_ROAMING_AUTO_RETRIEVE_SETTING_STATE.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", true);
			ngnConfigService.commit();
		}else{ 
			tglRoamingAutoRetrieveBtn.setChecked(false);
			ngnConfigService.putBoolean("MMS_ROAMING_AUTO_RETRIEVE_SETTING_STATE.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", false);
			ngnConfigService.commit();
		}
		boolean autoRetrieveEnabled = 
				ngnConfigService.getBoolean("MMS_AUTO_RETRIEVE_SETTING_STATE.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", 
						true);
		String selfNumber = Utils.getSelfNumber();
		mmsLibWrapper.initMMSLib(SmartChatApplication.getContext(), mmscURL, 
				mmsProxy, mmsPort, mmsMaxFileSize, autoRetrieveEnabled, autoRoamingAutoRetrieveEnabled, selfNumber);    		
		
	}

	/**
	 * Stores only the group flag and, unlike the retrieve setters, does not reinitialise the MMS
	 * library.
	 */
	private void setGroupMMSSettings(boolean groupMMSEnabled) {
		KinLog.d(TAG, "Entered setGroupMMSSettings : groupMMSEnabled : "+groupMMSEnabled);
		ToggleButton tglGrpMMS = (ToggleButton) findViewById(R.id.mms_group_messaging_toggle);
		if(groupMMSEnabled){
			tglGrpMMS.setChecked(true);
			ngnConfigService.putBoolean("MMS_GROUP_MMS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", true);
			ngnConfigService.commit();
		}else{ 
			tglGrpMMS.setChecked(false);
			ngnConfigService.putBoolean("MMS_GROUP_MMS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", false);
			ngnConfigService.commit();
		}
	}

	@Override
	public void onClick(View v) {
		// Each case reads the stored state, not the toggle's checked state, and applies its
		// inverse, so the stored value drives the toggle. The setter's setChecked then overrides
		// the flip the button made on its own.
		switch (v.getId()) {
		case R.id.auto_retrieve_toggle:
			KinLog.i(TAG, "MMSSettingsScreen: onClick auto_retrieve_toggle");
			if (ngnConfigService.getBoolean(
					"MMS_AUTO_RETRIEVE_SETTING_STATE.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", 
					true)) {
				setAutoRetrieveSettings(false);
			} else {
				setAutoRetrieveSettings(true);
			}
			break;

		case R.id.roaming_auto_retrieve_toggle:
			KinLog.i(TAG, "MMSSettingsScreen: onClick roaming_auto_retrieve_toggle");
			if(ngnConfigService.getBoolean(
					"MMS_ROAMING_AUTO_RETRIEVE_SETTING_STATE.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", 
					false)){
				setRoamingAutoRetrieveSettings(false);
			}else{
				setRoamingAutoRetrieveSettings(true);
			}
			break;

		case R.id.mms_group_messaging_toggle:
			KinLog.i(TAG, "MMSSettingsScreen: onClick mms_group_messaging_toggle");
			if(ngnConfigService.getBoolean(
					"MMS_GROUP_MMS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", 
					true)){
				setGroupMMSSettings(false);
			}else{
				setGroupMMSSettings(true);
			}
			break;

		default:
			break;

		}
	}

	/**
	 * 
	 * @return MMSApnSettings
	 */
	public MMSApnSettings getAPNSettingsFromDevice() {
		KinLog.i(TAG, "getAPNSettingsFromDevice");
		// Matches the mcc and mnc from the device configuration against six fixed pairs and
		// returns the MMSApnSettings constant of the first matching branch. Any other pair returns
		// null, including an mnc of 0 when the configuration has none. For example, mcc 404 with
		// mnc 86 selects the constant on that branch.
		MMSApnSettings mmsAPNSettings = null;
		int mcc = SmartChatApplication.getContext().getResources()
				.getConfiguration().mcc;
		int mnc = SmartChatApplication.getContext().getResources()
				.getConfiguration().mnc;
		KinLog.i(TAG, "mcc : " + mcc + " mnc : " + mnc);
		if (mcc == 310 && mnc == 410) {
			mmsAPNSettings = MMSApnSettings.ATT310410;
		} else if (mcc == 310 && mnc == 120) {
			mmsAPNSettings = MMSApnSettings.SprintApn310120;
		} else if (mcc == 310 && mnc == 260) {
			mmsAPNSettings = MMSApnSettings.TMobileApn310260;
		} else if (mcc == 310 && mnc == 10) {
			mmsAPNSettings = MMSApnSettings.VerizonApn310012;
		} else if (mcc == 404 && mnc == 86) {
			mmsAPNSettings = MMSApnSettings.Vodafone404086;
		} else if (mcc == 404 && mnc == 45) {
			mmsAPNSettings = MMSApnSettings.Airtel404045;
		}
		return mmsAPNSettings;
	}

	@Override
	public void onDestroy() {
		KinLog.i(TAG, "onDestroy");
		super.onDestroy();
	}

	@Override
	public void onPause() {
		KinLog.i(TAG, "onPause");
		super.onPause();
	}

	@Override
	public void onResume() {
		KinLog.i(TAG, "onResume");
		super.onResume();
	}
}

/*
 * Activity for the Wi-Fi calling settings screen: a Wi-Fi calling toggle, a home-line calling
 * checkbox that depends on it, an "ask before enabling" checkbox, and a list of remembered access
 * points loaded from the provider database. Each control is loaded from the Engine configuration
 * service and writes back to it when changed, and changes are passed on to RegistrationRulesUtil
 * or trigger a SIP re-registration. List refreshes go through myViewUpdateHandler: onStart posts
 * UPDATE_AP_LIST, which refreshes the database and then posts AP_LIST_UPDATED to redraw, and the
 * broadcast receiver posts the same redraw when the list changes. onResume reloads every control
 * from configuration and may show a default-SMS-app dialog, using the static isDefaultPopUpVisible
 * flag to check the result when the screen resumes after approval.
 */
package com.sellalor.wificall.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.sellalor.wificall.R;
import com.sellalor.wificall.ui.factory.DialogFactory;
import com.selnevan.ello.Engine;
import com.selnevan.ello.activation.dto.KinLog;
import com.selnevan.ello.ngn.NgnApplication;
import com.selnevan.ello.ngn.NgnEngine;
import com.selnevan.ello.ngn.services.INgnSipService;
import com.selnevan.ello.provider.ProviderUtil;
import com.selnevan.ello.ui.util.AVChat;
import com.selnevan.ello.ui.util.AccessPointItem;
import com.selnevan.ello.ui.util.FeaturesUtil;
import com.selnevan.ello.ui.util.RegistrationRulesUtil;
import com.selnevan.ello.ui.util.UIUtils;

import java.util.ArrayList;

/**
 * wi-fi calling settings screen,managing wi-fi calling
 */

public class WiFiCallingSettingsScreen extends Activity {

	/**
	 * Log Tag
	 */
	private static final String TAG = "SmartChat:WiFiCallingSettingsScreen";

	/**
	 * AP List updated
	 */
	public static final int AP_LIST_UPDATED = 2;

	/**
	 * No AP Found 
	 */
	public static final int NO_AP_FOUND = 3;

	/**
	 * Update AP List
	 */
	public static final int UPDATE_AP_LIST = 4;

	/**
	 * Dismissed in both onPause and onDestroy whenever it is non-null.
	 */
	private Dialog alertDialog = null;

	/**
	 * Flag to check if receiver is registered or not 
	 */
	private boolean mReceiverRegistered = false;

	/**
	 * Mirrors the "ask_to_enable" configuration key, which reads as true when the key is absent.
	 */
	private CheckBox askBeforeEnablingChkBx;

	private CheckBox enableWifiCallingChkBx;

	/**
	 * The layout, toggle, check box and divider references below are bound once in initView, and
	 * later methods assume they are non-null.
	 */
	private LinearLayout wifiCallingLayout;
	private ToggleButton enableWifiCallingToggleBtn;
	private ImageView lineWifi;
	private LinearLayout homeLineCallingLayout;
	private CheckBox enableHomeLineCallingChkBx;
	private ImageView lineHome;

	/**
	 * Replaced with a fresh database result on every showList call, and the adapter built in that
	 * call shares this same list instance.
	 */
	private ArrayList<AccessPointItem> mApList;

	/**
	 * Built in onResume only when the default-SMS prompt is needed, dismissed by its own button
	 * and back-key handlers, and dismissed again in onPause if still showing.
	 */
	private AlertDialog cellularServiceDialog;
	private static final String DEFAULT_SMS_APP_POPUP_SHOWN = "default_sms_app_popup_shown";
	/**
	 * Static, so the value survives into the next onResume after the user approves and comes back
	 * from the system default-SMS prompt, even if a new Activity instance handles that resume.
	 */
	private static boolean isDefaultPopUpVisible = false;

	private ImageButton settingsMenu = null;


	/**
	 * Created with the no-argument constructor, so it is bound to the Looper of the thread that
	 * builds the Activity, and every UI update it makes runs on that thread in posting order.
	 */
	final Handler myViewUpdateHandler = new Handler(){

		public void handleMessage(Message msg) {
			KinLog.d(TAG, "myViewUpdateHandler handleMessage : " + msg.what);
			switch (msg.what) {
			case AP_LIST_UPDATED:
			// Both codes take the same path because showList itself switches between the list and
			// the no-AP message depending on whether the database list is empty.
			case NO_AP_FOUND:
				showList();
				break;

			// Refreshes the database first, and updateAPList then posts AP_LIST_UPDATED so the
			// redraw runs after the new rows are stored.
			case UPDATE_AP_LIST:
				updateAPList();
				break;

			default:
				break;
			}
		}
	};

	View.OnClickListener optionsMenuListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			showOptionMenu();
		}
	};

	/**
	 * Sets up the title-less layout, binds the views, draws the stored AP list, registers the
	 * receiver, and loads both calling controls before wiring the options menu button.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)  {
		KinLog.i(TAG, "onCreate");
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.wifi_calling_settings_screen);

		// Finishing here, before any view is bound or the receiver is registered, leaves
		// mReceiverRegistered false, so onDestroy skips the unregister call.
		if( getIntent().getBooleanExtra( "EXIT", false)) {
			KinLog.i(TAG, "Exit WiFiCallingSettingsScreen Activity()");
			finish();
			return;
		}

		// initView must run before the update methods below, because they dereference the view
		// fields it assigns.
		initView();
		showList();

		// The three actions match the branches in mEventReceiver, where only the AP-list and
		// registration-state actions lead to any update.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.selnevan.ello.INTENT_AP_LIST_CHANGED");

		intentFilter.addAction("com.selnevan.ello.INTENT_WIFI_CALLING_STATE_CHANGED");

		intentFilter.addAction("com.selnevan.ello.INTENT_REGISTRATION_STATE_CHANGED");

		// The flag is set immediately after registration so that onDestroy unregisters only when
		// registration really happened.
		registerReceiver(mEventReceiver, intentFilter);
		mReceiverRegistered = true;

		// The toggle is loaded before the home-line box because that box's enabled state depends
		// on the same Wi-Fi calling preference.
		updateToggleButtonForWiFiCalling();

		updateCheckBoxForHomeLineCalling();

		settingsMenu = (ImageButton) findViewById( R.id.wifi_calling_settings_menu );
		settingsMenu.setOnClickListener(optionsMenuListener);

	}

	private void initView() {

		KinLog.i(TAG, "initView");

		wifiCallingLayout = (LinearLayout)findViewById(R.id.wifi_calling_enable_layout);

		enableWifiCallingToggleBtn = (ToggleButton)findViewById(R.id.wifiEnable_toggle);

		lineWifi     = (ImageView) findViewById(R.id.linewifi);

		homeLineCallingLayout = (LinearLayout)findViewById(R.id.home_line_calling_enable_layout);

		enableHomeLineCallingChkBx  = (CheckBox)findViewById(R.id.homeLineEnableCheckbox);

		lineHome = (ImageView) findViewById(R.id.linehome);

		askBeforeEnablingChkBx = (CheckBox)findViewById(R.id.manage_wifi_checkbox);
		// Reads as true when the key has never been written, so the box starts checked on first
		// use.
		boolean autoEnable = Engine.getInstance()
				.getConfigurationService()
				.getBoolean("ask_to_enable",
						true);
		KinLog.i(TAG, "WIFI_SERVICE ASK_TO_ENABLE : "+autoEnable);
		if(autoEnable) {
			askBeforeEnablingChkBx.setChecked(true);
		} else {
			askBeforeEnablingChkBx.setChecked(false);
		}
		// Attached after the initial setChecked, so loading the stored value does not trigger a
		// write back to configuration.
		askBeforeEnablingChkBx.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked) {
					KinLog.i(TAG, "Ask before Enabling : checked");
					Engine.getInstance().getConfigurationService().putBoolean("ask_to_enable", true);
				}
				else {
					KinLog.i(TAG, "Ask before Enabling : UNchecked");
					Engine.getInstance().getConfigurationService().putBoolean("ask_to_enable", false);
				}
				// Persists the value written just above, in either branch.
				NgnEngine.getInstance().getConfigurationService().commit();

			}});
	}

	/**
	 * Reloads the access points from the database on every call instead of reusing mApList, so the
	 * screen always shows what is stored.
	 */
	private void showList() {
		KinLog.i(TAG, "Enter showList");

		// get list view from layout file and get inflated view 
		ListView rememberedNetworkList = (ListView)findViewById(R.id.rememberedNetworksList);

		View noApMsg = findViewById(R.id.no_ap_msg);

		// Skips all work when the layout has no list view with this id.
		if(rememberedNetworkList != null) {
			mApList = ProviderUtil.getAPListFromDB(this);

			KinLog.i(TAG, "APList is " + mApList);
			// With no stored APs, the no_ap_msg row is reused as a notice: its check box and
			// status text are hidden, and its header shows the no-AP string.
			if(mApList.size() == 0) {
				// enable no ap message
				KinLog.i(TAG, "show error_msg_no_ap");
				// show no ap exits msg
				rememberedNetworkList.setVisibility(View.GONE);
				noApMsg.setVisibility(View.VISIBLE);
				CheckBox chkBx = (CheckBox) noApMsg.findViewById(R.id.remembered_network_checkbox);
				chkBx.setVisibility(View.GONE);
				TextView msgHeader = (TextView) noApMsg.findViewById(R.id.remembered_network_header);
				msgHeader.setText(getString(R.string.error_msg_no_ap));
				TextView msgStatus = (TextView) noApMsg.findViewById(R.id.remembered_network_status);
				msgStatus.setVisibility(View.GONE);
			} else {
				KinLog.i(TAG, "setAdapter");
				// show ap list
				rememberedNetworkList.setVisibility(View.VISIBLE);
				noApMsg.setVisibility(View.GONE);
				// A new adapter is created on every refresh, and it is given the same list
				// instance that was just loaded.
				rememberedNetworkList.setAdapter(new RememberedNetworksAdapter(this, mApList));
			}
		}

		KinLog.i(TAG, "Exit showList");
	}

	/**
	 * Runs on the handler's thread, and the database update finishes before the redraw message is
	 * queued.
	 */
	private  void updateAPList() {
		KinLog.i(TAG, "Enter updateAPList");
		// update db with newest ap list
		ProviderUtil.updateRemberedAPListInDb(this);
		// update ui with updated data
		Message message = myViewUpdateHandler.obtainMessage(AP_LIST_UPDATED);
		myViewUpdateHandler.sendMessage(message);
	}

	/**
	 * Checks the toggle from the stored Wi-Fi calling preference and installs the listener that
	 * persists changes and updates registration rules.
	 */
	private void updateToggleButtonForWiFiCalling() {

		boolean wifiCallingSettingsPrefs = Engine.getInstance().getConfigurationService().getBoolean(
				"WIFI_CALLING_SETTINGS_PREFScom.ixvolia.ello.ngn.utils.NgnConfigurationEntry",
				false);


		boolean isWifiCallingSupported = Engine.getInstance().getConfigurationService().getBoolean(
				"WIFI_CALLING_ENGMENU_PREFS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry",
				false);

		KinLog.d(TAG, "updateCheckBoxForWiFiCalling : wifiCallingSettingsPrefs : " + wifiCallingSettingsPrefs 
				+ " isWifiCallingSupported : "+ isWifiCallingSupported);


		if(enableWifiCallingToggleBtn != null) {

			// The enabled state is only changed when the preference is on; when it is off, only
			// the checked state is cleared and the enabled state stays as it was.
			if (wifiCallingSettingsPrefs)
			{
				enableWifiCallingToggleBtn.setChecked(true);
				// While an AV session is active, the toggle keeps its checked state but cannot be
				// switched.
				if( AVChat.isActiveSession()) {
					enableWifiCallingToggleBtn.setEnabled(false);


				}
				else {
					enableWifiCallingToggleBtn.setEnabled(true);
				}

			}
			else {
				enableWifiCallingToggleBtn.setChecked(false);
			}

			// Calling this again from onResume replaces the previous listener, because a view
			// holds only one checked-change listener.
			enableWifiCallingToggleBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){

				
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

					// Checking stores and commits the preference before notifying
					// RegistrationRulesUtil and analytics, and then allows the home-line box to be
					// changed.
					if(isChecked) {

						KinLog.i(TAG, "Wifi calling : checked : start RSSI Polling");
						Engine.getInstance().getConfigurationService()
								.putBoolean(
										"WIFI_CALLING_SETTINGS_PREFScom.ixvolia.ello.ngn.utils.NgnConfigurationEntry",
										true);



						NgnEngine.getInstance().getConfigurationService().commit();

						RegistrationRulesUtil.onWifiCallingSelected();
						
						FeaturesUtil.writeWiFiCallingEnabledPrefsDataToAnalystics();

						enableHomeLineCallingChkBx.setEnabled(true);

					} else {

						KinLog.i(TAG, "Wifi calling : Unchecked : stop RSSI Polling");
						Engine.getInstance().getConfigurationService()
						.putBoolean(
								"WIFI_CALLING_SETTINGS_PREFScom.ixvolia.ello.ngn.utils.NgnConfigurationEntry",
								false);

						NgnEngine.getInstance().getConfigurationService().commit();

						KinLog.i(TAG, "Wifi calling : Unchecked : sending deregister");

						// Unchecking stores false, asks the registration rules to deregister using
						// this Activity, and disables the home-line box.
						RegistrationRulesUtil.onWifiCallingDeselected(WiFiCallingSettingsScreen.this);

						enableHomeLineCallingChkBx.setEnabled(false);
					}
				}});


		} else {
			KinLog.w(TAG, "enableWifiCallingToggleBtn == null");
		}
	}



	/**
	 * The home-line box is enabled only when the Wi-Fi calling preference and both support flags
	 * are true. For example, with the preference true, Wi-Fi support true and home-line support
	 * false, it is disabled. Its checked state comes only from its own preference.
	 */
	private void updateCheckBoxForHomeLineCalling() {

		boolean wifiCallingSettingsPrefs = Engine.getInstance().getConfigurationService().getBoolean(
				"WIFI_CALLING_SETTINGS_PREFScom.ixvolia.ello.ngn.utils.NgnConfigurationEntry",
				false);

		boolean isWifiCallingSupported = Engine.getInstance().getConfigurationService().getBoolean(
				"WIFI_CALLING_ENGMENU_PREFS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry",
				false);

		boolean homeCallsettingPrefs = Engine.getInstance().getConfigurationService().getBoolean(
				"HOME_LINE_CALLING_SETTINGS_PREFScom.ixvolia.ello.ngn.utils.NgnConfigurationEntry",
				false);

		boolean isHomeLineCallingSupported = Engine.getInstance().getConfigurationService().getBoolean(
				"HOME_LINE_CALLING_ENGMENU_PREFS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry",
				false);

		KinLog.d(TAG, "updateCheckBoxForHomeLineCalling : wifiCallingSettingsPrefs : " + wifiCallingSettingsPrefs 
				+ " isWifiCallingSupported : "+ isWifiCallingSupported 
				+ " homeCallsettingPrefs : " + homeCallsettingPrefs
				+ " isHomeLineCallingSupported : " + isHomeLineCallingSupported );


		if(wifiCallingSettingsPrefs && isWifiCallingSupported &&  isHomeLineCallingSupported)
		{
			enableHomeLineCallingChkBx.setEnabled(true);
		} else {
			enableHomeLineCallingChkBx.setEnabled(false);
		}

		if(enableHomeLineCallingChkBx != null) {

			if (homeCallsettingPrefs)
			{
				enableHomeLineCallingChkBx.setChecked(true);
			}
			else
			{
				enableHomeLineCallingChkBx.setChecked(false);
			}

			// Like the Wi-Fi toggle, this listener is replaced on every call and is attached after
			// setChecked, so loading the stored value writes nothing.
			enableHomeLineCallingChkBx.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){

				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

					if(isChecked) {
						KinLog.i(TAG, "HomeLine calling : checked");

						Engine.getInstance().getConfigurationService()
						.putBoolean(
								"HOME_LINE_CALLING_SETTINGS_PREFScom.ixvolia.ello.ngn.utils.NgnConfigurationEntry",
								true);
						FeaturesUtil.writeHomeLineCallingEnabledPrefsDataToAnalystics();
					} else {

						KinLog.i(TAG, "HomeLine calling : Unchecked");
						Engine.getInstance().getConfigurationService()
						.putBoolean(
								"HOME_LINE_CALLING_SETTINGS_PREFScom.ixvolia.ello.ngn.utils.NgnConfigurationEntry",
								false);
					}
					// Commits in both branches before re-registering, so the register call sees
					// the new value.
					Engine.getInstance().getConfigurationService().commit();


					KinLog.i(TAG, "Re-Register");
					// With no SIP service available, the change is stored but no registration
					// happens.
					INgnSipService mINgnSipService =  Engine.getInstance().getSipService();
					if(mINgnSipService!=null){
						// The current feature capabilities are fetched just before registering, so
						// they reflect the preference committed above.
						RegistrationRulesUtil.FeatureCapsSupported featCapsSupp = RegistrationRulesUtil.getFeatureCapsSupportedStatus();
						// The first register argument carries the current registration state: true
						// when already registered and false otherwise, with all other arguments
						// unchanged.
						if(mINgnSipService.isRegistered()){
							mINgnSipService.register(true, NgnApplication.getContext(), featCapsSupp);
						} else {
							mINgnSipService.register(false, NgnApplication.getContext(), featCapsSupp);
						}
					}
				}});


		} else {
			KinLog.w(TAG, "enablehomeLineCallingChkBx == null");
		}
	}


	/**
	 * Posting rather than calling lets onStart return first, and the database refresh and redraw
	 * run later on the handler thread, after onCreate has already drawn the list from the stored
	 * data.
	 */
	@Override
	protected void onStart(){
		super.onStart();


		Message message = myViewUpdateHandler.obtainMessage(UPDATE_AP_LIST);
		myViewUpdateHandler.sendMessage(message);


	}

	/**
	 * Reloads every control from configuration each time the screen comes back, refreshes the
	 * status text, and then runs the default-SMS-app check.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		KinLog.d(TAG, "onResume");

		// Sets row visibility and checked state before the two update methods below install fresh
		// listeners.
		updateWifiSettings();

		updateToggleButtonForWiFiCalling();

		updateCheckBoxForHomeLineCalling();


		updateWifiCallingStatus();



		// True only after the approve button was pressed, so this branch checks the result of the
		// system prompt instead of prompting again, and clears the flag first so the check runs
		// once.
		if(isDefaultPopUpVisible) {
			isDefaultPopUpVisible = false;

			// On KitKat and later, if the app is still not the default SMS app, the registration
			// rules are told messaging is off and the screen finishes, though the preference write
			// below still runs.
			if (UIUtils.hasKitKat() && UIUtils.isDefaultSmsApp() == false){
				KinLog.v(TAG,"onResume() enter toast block");

				RegistrationRulesUtil.onDefaultMessagingDisabled(WiFiCallingSettingsScreen.this);
				finish();

			}



			// Cleared in both outcomes of the check above.
			Engine.getInstance().getConfigurationService().putBoolean("USER_CONF_DEFAULT_SMS_SETTING_PREFS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", false);
			Engine.getInstance().getConfigurationService().commit();
		} else {
			// The dialog is considered only on KitKat and later, when the app is not the default
			// SMS app and Wi-Fi SMS is enabled for this context.
			if (UIUtils.hasKitKat() && UIUtils.isDefaultSmsApp() == false && FeaturesUtil.isWiFiSMSEnabled(this)) {
				// Approve records the user choice, asks the system to make this app the default
				// SMS app, sets the notification preference, and raises the flag that the next
				// onResume checks.
				final View.OnClickListener approveButton = new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {

						KinLog.i(TAG,"Approve Button clicked");

						Engine.getInstance().getConfigurationService().putBoolean("USER_CONF_DEFAULT_SMS_SETTING_PREFS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", true);
						Engine.getInstance().getConfigurationService().commit();

						UIUtils.setDefaultSmsApp(WiFiCallingSettingsScreen.this);

						Engine.getInstance().getConfigurationService().putBoolean(
								"NOTIFICATION_SETTINGS_PLAYTONE_VIBRATE_SMSMMS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", true);

						isDefaultPopUpVisible = true;
						cellularServiceDialog.dismiss();
					}
				};
				// Cancel records the user choice, tells the registration rules that default
				// messaging is off, and closes the screen.
				final View.OnClickListener cancelButton = new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {

						KinLog.i(TAG, "Cancel Button clicked");

						Engine.getInstance().getConfigurationService().putBoolean("USER_CONF_DEFAULT_SMS_SETTING_PREFS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", true);
						Engine.getInstance().getConfigurationService().commit();

						RegistrationRulesUtil.onDefaultMessagingDisabled(WiFiCallingSettingsScreen.this);

						cellularServiceDialog.dismiss();
						finish();

					}
				};

				// Whether SMS over IP is configured decides between asking the user with the
				// dialog and calling roveInWhenSMSoIPNotEnabled directly.
				final boolean isSMSOverIPEnabled;
				isSMSOverIPEnabled = Engine.getInstance()
										.getConfigurationService()
										.getBoolean(
												"WIFI_SMS_CONFIG_PREFS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry",
												false);
				KinLog.i(TAG,"SMS_OVER_IP value is "+isSMSOverIPEnabled);

				if(isSMSOverIPEnabled) {
					// The factory result is cast to AlertDialog so it can be kept in
					// cellularServiceDialog and dismissed from the button handlers.
					cellularServiceDialog = ((AlertDialog)DialogFactory.dialogWithTwoButtonsAndBoldMessage(
							WiFiCallingSettingsScreen.this, 
							getString(R.string.title_default_sms_app),
							getString(R.string.message_default_sms_app), null,
							approveButton, cancelButton, 0, R.string.yes, R.string.no));

					// With outside touches disabled, the dialog can only be left through its
					// buttons or the back key.
					cellularServiceDialog.setCanceledOnTouchOutside(false);
					cellularServiceDialog.show();

					// Returns true for every key, so no key event reaches the dialog's default
					// handling, and only the back key runs the same path as cancel.
					cellularServiceDialog.setOnKeyListener(new Dialog.OnKeyListener() {
						@Override
						public boolean onKey(DialogInterface arg0, int keyCode,
								KeyEvent event) {
							if (keyCode == KeyEvent.KEYCODE_BACK) {

								KinLog.i(TAG, "Back Button clicked");

								Engine.getInstance().getConfigurationService().putBoolean("USER_CONF_DEFAULT_SMS_SETTING_PREFS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", true);
								Engine.getInstance().getConfigurationService().commit();

								RegistrationRulesUtil.onDefaultMessagingDisabled(WiFiCallingSettingsScreen.this);

								cellularServiceDialog.dismiss();
								finish();
								
							}
							// Return true to consume the event.
							return true;
						}
					});
				} else {
					// Reached when SMS over IP is not configured: no dialog is shown and the
					// registration rules are called directly.
					KinLog.i(TAG, "App is Default SMS APP");
					RegistrationRulesUtil.roveInWhenSMSoIPNotEnabled();
				}
			} 
		}


	}

	/**
	 * Always shows the Wi-Fi calling row and hides the home-line row and its divider, whatever the
	 * support flags are. It then sets the toggle from the preference and applies the same
	 * three-flag rule to the home-line box.
	 */
	private void updateWifiSettings() {
		boolean isWifiCallingSupported = Engine.getInstance().getConfigurationService().getBoolean(
				"WIFI_CALLING_ENGMENU_PREFS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry",
				false);
		boolean wifiCallingSettingsPrefs = Engine.getInstance().getConfigurationService().getBoolean(
				"WIFI_CALLING_SETTINGS_PREFScom.ixvolia.ello.ngn.utils.NgnConfigurationEntry",
				false);

		boolean isHomeLineCallingSupported = Engine.getInstance().getConfigurationService().getBoolean(
				"HOME_LINE_CALLING_ENGMENU_PREFS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry",
				false);

		KinLog.d(TAG, "updateWifiSettings :  isWifiCallingSupported : " + isWifiCallingSupported
				+ "  isHomeLineCallingSupported : " + isHomeLineCallingSupported);
		lineWifi.setVisibility(View.VISIBLE);
		wifiCallingLayout.setVisibility(View.VISIBLE);
		homeLineCallingLayout.setVisibility(View.GONE);
		lineHome.setVisibility(View.GONE);

		if(wifiCallingSettingsPrefs)
			enableWifiCallingToggleBtn.setChecked(true);
		else
			enableWifiCallingToggleBtn.setChecked(false);
		if(isWifiCallingSupported && isHomeLineCallingSupported && wifiCallingSettingsPrefs)
			enableHomeLineCallingChkBx.setEnabled(true);
		else
			enableHomeLineCallingChkBx.setEnabled(false);

	}

	/**
	 * Gives the row whose id is passed back its normal header colour and the screen background.
	 * For the Wi-Fi calling row, the status text is restored too. Any other id is ignored.
	 */
	private void actionUp(int resId) 
	{
		KinLog.d(TAG,"actionUp : resId : "+ resId);

		switch(resId) {

		case R.id.wifi_calling_enable_layout:
		{

			TextView wifiCallingEnableHeader = (TextView) findViewById(R.id.wifi_calling_enable_header);
			wifiCallingEnableHeader.setTextColor(getResources().getColor(R.color.settings_list_item_header));

			TextView wifiCallingEnableStatus = (TextView) findViewById(R.id.wifi_calling_enable_status);
			wifiCallingEnableStatus.setTextColor(getResources().getColor(R.color.settings_list_item_message));

			LinearLayout wifiCallingEnableLayout = (LinearLayout) findViewById(R.id.wifi_calling_enable_layout);
			wifiCallingEnableLayout.setBackgroundColor(getResources().getColor(R.color.settings_screen_bg));


		}
		break;

		case R.id.manage_wifi_enable_layout:
		{

			TextView manageWiFiCallingCallingEnableHeader = (TextView) findViewById(R.id.manage_wifi_enable_header);
			manageWiFiCallingCallingEnableHeader.setTextColor(getResources().getColor(R.color.settings_list_item_header));

			LinearLayout manageWiFiCallingLayout = (LinearLayout) findViewById(R.id.manage_wifi_enable_layout);
			manageWiFiCallingLayout.setBackgroundColor(getResources().getColor(R.color.settings_screen_bg));
			break;


		}
		case R.id.home_line_calling_enable_layout:
		{
			TextView homeLineCallingEnableHeader = (TextView) findViewById(R.id.home_line_calling_enable_header);
			homeLineCallingEnableHeader.setTextColor(getResources().getColor(R.color.settings_list_item_header));

			LinearLayout homeLineCallingEnableLayout = (LinearLayout) findViewById(R.id.home_line_calling_enable_layout);
			homeLineCallingEnableLayout.setBackgroundColor(getResources().getColor(R.color.settings_screen_bg));
		}
		break;
		}

	}

	/**
	 * Gives the row whose id is passed its pressed look: white text and the pressed background
	 * drawable. Any other id is ignored.
	 */
	private void actionDown(int resId) 
	{
		KinLog.d(TAG,"actionDown : resId : "+ resId);

		switch (resId)
		{
		case R.id.wifi_calling_enable_layout:
		{

			TextView wifiCallingEnableHeader = (TextView) findViewById(R.id.wifi_calling_enable_header);
			wifiCallingEnableHeader.setTextColor(getResources().getColor(R.color.white));

			TextView wifiCallingEnableStatus = (TextView) findViewById(R.id.wifi_calling_enable_status);
			wifiCallingEnableStatus.setTextColor(getResources().getColor(R.color.white));

			LinearLayout wifiCallingEnableLayout = (LinearLayout) findViewById(R.id.wifi_calling_enable_layout);
			wifiCallingEnableLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.conversation_list_background_pressed));
			break;
		}

		case R.id.manage_wifi_enable_layout:
		{

			TextView manageWiFiCallingCallingEnableHeader = (TextView) findViewById(R.id.manage_wifi_enable_header);
			manageWiFiCallingCallingEnableHeader.setTextColor(getResources().getColor(R.color.white));

			LinearLayout manageWiFiCallingLayout = (LinearLayout) findViewById(R.id.manage_wifi_enable_layout);
			manageWiFiCallingLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.conversation_list_background_pressed));

		}
			break;

		case R.id.home_line_calling_enable_layout:
		{
			TextView homeLineCallingEnableHeader = (TextView) findViewById(R.id.home_line_calling_enable_header);
			homeLineCallingEnableHeader.setTextColor(getResources().getColor(R.color.white));

			LinearLayout homeLineCallingEnableLayout = (LinearLayout) findViewById(R.id.home_line_calling_enable_layout);
			homeLineCallingEnableLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.conversation_list_background_pressed));
		}
		break;
		}
	}


	/**
	 * Every menu position opens AboutView, since the click handler never reads the position.
	 */
	private void showOptionMenu() {
		KinLog.i(TAG, "menuItemView : onClick");
		final WifiCallingSettingsOptionMenuAdapter adapter =  new WifiCallingSettingsOptionMenuAdapter(this);

		new AlertDialog.Builder(this).setAdapter(adapter, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int position) 
			{
				Intent aboutIntent = new Intent(WiFiCallingSettingsScreen.this, AboutView.class);
				startActivity(aboutIntent);				
			}
		}).create().show();
	}

	/**
	 * Dismisses the dialog before calling super, then unregisters the receiver only if onCreate
	 * registered it. Clearing the flag keeps a second call from unregistering twice.
	 */
	@Override
	public void onDestroy() {

		KinLog.i(TAG, "onDestroy Enter");
		if( alertDialog != null){
			alertDialog.dismiss();
		}

		super.onDestroy();
		if(mReceiverRegistered) {
			unregisterReceiver(mEventReceiver);
			mReceiverRegistered = false;
		}
	}

	/**
	 * Dismisses any open dialog when the screen leaves the foreground, and onResume builds the
	 * default-SMS dialog again if it is still needed.
	 */
	@Override
	public void onPause() {

		KinLog.i(TAG, "onPause Enter");
		if(cellularServiceDialog!= null && cellularServiceDialog.isShowing())
			cellularServiceDialog.dismiss();
		if( alertDialog != null){
			alertDialog.dismiss();
		}

		super.onPause();

	}

	/**
	 * The base ArrayAdapter is given no items, so getCount and getView read mNetworkList directly,
	 * and changes to that list show up on the next redraw.
	 */
	public class RememberedNetworksAdapter extends ArrayAdapter<AccessPointItem>
	{	
		private static final String TAG = "SmartChat:RememberedNetworksAdapter";

		Context mContext;
		ArrayList<AccessPointItem> mNetworkList;

		public RememberedNetworksAdapter(Context context, ArrayList<AccessPointItem> networkList)
		{
			super(context, R.layout.remembered_network_list_item);
			KinLog.i(TAG, "new RememberedNetworksAdapter");

			mContext = context;
			mNetworkList = networkList;
		}

		/**
		 * Returning false makes every row non-selectable as a list item, while the check box
		 * inside each row still takes taps.
		 */
		public boolean isEnabled(int position) {

			return false;
		}

		/**
		 * Inflates a new row for each position, fills in its name, status text and check box from
		 * the AccessPointItem, and wires the check box to the database and the registration rules.
		 */
		@Override
		public View getView( int position, View convertView, ViewGroup parent) {

			KinLog.i(TAG, "getView position : "+position );
			LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(LAYOUT_INFLATER_SERVICE);
			View listItem = inflater.inflate(R.layout.remembered_network_list_item, parent, false);

			// The holder is local to this row. The listener captures it so that only this row's
			// status text changes when its box is toggled.
			final ItemViewHolder holder = new ItemViewHolder();
			final AccessPointItem item = mNetworkList.get(position);

			KinLog.i(TAG, "getView name : "+ item.getName());

			holder.networkHeader = (TextView)listItem.findViewById(R.id.remembered_network_header);
			holder.networkHeader.setText(item.getName());

			holder.networkStatus = (TextView)listItem.findViewById(R.id.remembered_network_status);
			holder.networkCheckBox = (CheckBox)listItem.findViewById(R.id.remembered_network_checkbox);

			WifiManager mWifiManager = (WifiManager)SmartChatApplication.getContext().getSystemService(Context.WIFI_SERVICE);
			WifiInfo wInfo = mWifiManager.getConnectionInfo();

			FeaturesUtil.removeDoubleQuotes(wInfo.getSSID());

			SharedPreferences pref = NgnApplication.getContext().getSharedPreferences(
					"com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", Context.MODE_PRIVATE);
			String simImsi = pref.getString("ACTIVATION_IMSI.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", "");
			if( simImsi.equals("") ) {

			}

			// Disable Ap item while an AV session is active
			if( AVChat.isActiveSession() )
			{
				holder.networkCheckBox.setEnabled(false);
				listItem.setEnabled(false);
			}
			else {
				listItem.setEnabled(true);
			}


			// A stored status of true shows the box checked with the enabled text, and false shows
			// it unchecked with the disabled text.
			if(item.getStatus()) // Remembered Network is Enabled
			{	
				holder.networkCheckBox.setChecked(true);
				holder.networkStatus.setText(mContext.getResources().getString(R.string.remembered_network_status_enabled));
				KinLog.i(TAG, "remembered_network_enabled : "+item.getName());
			}
			else // Remembered Network is Disabled
			{
				holder.networkCheckBox.setChecked(false);
				holder.networkStatus.setText(mContext.getResources().getString(R.string.remembered_network_status_disabled));
				KinLog.i(TAG, "remembered_network_disabled : "+item.getName());


			}

			// Attached after setChecked, so drawing the row never writes to the database.
			holder.networkCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){

				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					KinLog.i(TAG, "onCheckedChanged : isChecked: "+ isChecked 
							+" item.getName() : " + item.getName());
					// ssid stays null when Wi-Fi is off or there is no connection info, and then
					// no registration rule is called below.
					String ssid = null;
					WifiManager mWifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
					if (mWifiManager != null && mWifiManager.isWifiEnabled()) {
						WifiInfo info = mWifiManager.getConnectionInfo();
						if (info != null) {
							// Android returns the SSID of a UTF-8 network wrapped in double
							// quotes, so they are removed before comparing with the stored AP
							// name.
							ssid = FeaturesUtil.removeDoubleQuotes(info.getSSID());
							KinLog.d(TAG, "getServiceStatus : current ssid : " + ssid);
						}
					}
					if(isChecked)
					{
						holder.networkStatus.setText(mContext.getResources().getString(R.string.remembered_network_status_enabled));
						// The new state is stored as 1 for enabled and 0 for disabled, keyed by
						// the AP name.
						ProviderUtil.updateAPState(mContext, item.getName(), 1);

						// The registration rules are notified only when the changed AP is the one
						// currently connected, compared case-insensitively. For example, connected
						// "Home" and row "HOME" match.
						if( ssid != null && item != null && ssid.equalsIgnoreCase(item.getName()) )
							RegistrationRulesUtil.onAPEnabled();
					}
					else
					{
						holder.networkStatus.setText(mContext.getResources().getString(R.string.remembered_network_status_disabled));
						ProviderUtil.updateAPState(mContext, item.getName(), 0);

						if( ssid != null && item != null && ssid.equalsIgnoreCase(item.getName()) ) {
							KinLog.i(TAG, "Wifi calling : Unchecked : stop RSSI Polling");
							RegistrationRulesUtil.onAPDisabled();
						}
					}
				}});

			return listItem;
		}


		/**
		 * Returns 0 when no list was supplied, so the list view draws no rows and getView is never
		 * asked for a position.
		 */
		@Override
		public int getCount()
		{
			int size = 0;

			if( mNetworkList != null)
			{
				size = mNetworkList.size();
				KinLog.i(TAG, "getCount : size : " + size);
			}
			else
				KinLog.i(TAG, "getCount : "+size);

			return size;
		}

	}

	/**
	 * Holds the three views of one row so the check box listener can update that row's status
	 * text.
	 */
	private class ItemViewHolder
	{
		TextView networkHeader;
		TextView networkStatus;
		CheckBox networkCheckBox;
	}

	/**
	 * Registered without a handler, so onReceive runs on the main thread and may touch views
	 * directly.
	 */
	private  BroadcastReceiver mEventReceiver = new BroadcastReceiver(){

		@Override
		public void onReceive(Context context, Intent intent) {


			String action = intent.getAction();

			KinLog.d(TAG, "mEventReceiver onReceive : action : "+action);



			// AP List Changed
			if(action.equals("com.selnevan.ello.INTENT_AP_LIST_CHANGED"))
			{


					
					// Only redraws from the database and does not refresh it first as
					// UPDATE_AP_LIST does, so the sender is expected to have stored the new list
					// already.
					Message message = myViewUpdateHandler.obtainMessage(AP_LIST_UPDATED);
					myViewUpdateHandler.sendMessage(message);

				
			} else if(action.equals("com.selnevan.ello.INTENT_WIFI_CALLING_STATE_CHANGED")){

			} else if(action.equals("com.selnevan.ello.INTENT_REGISTRATION_STATE_CHANGED")) {
				// Wi-fi calling status : registered or deRegistered
				updateWifiCallingStatus();

			}

		}
	};

	/**
	 * Turns the current registration status into the Wi-Fi calling status text, adding the
	 * connected SSID where relevant. For example, STATUS_REGISTERED with SSID "Cafe" shows the
	 * wifi_active_on string followed by " Cafe".
	 */
	private void updateWifiCallingStatus() {
		String ssid = Utils.getConnectedAPName();

		// A null SSID becomes an empty string so the text does not end in the word "null".
		if(ssid == null || ssid.isEmpty()) {
			ssid = "";
		}
		RegistrationRulesUtil.RegistrationStatus reg_status= RegistrationRulesUtil.getCurrentRegStatus();
		KinLog.i(TAG, "Registration Status = "+ reg_status);

		TextView wifiCallingEnableStatus = (TextView) findViewById(R.id.wifi_calling_enable_status);
		switch (reg_status) {

		case STATUS_REGISTERED:
			wifiCallingEnableStatus.setText(getString(R.string.wifi_active_on) + " " + ssid);
			break;

		case STATUS_DEREGISTERED_WIFI_NOT_ENABLED:
			wifiCallingEnableStatus.setText(getString(R.string.not_connected_to_wifi));
			break;

		// Both deregistered cases, Wi-Fi off and Wi-Fi not connected, show the same not-connected
		// text.
		case STATUS_DEREGISTERED_WIFI_NOT_CONNECTED:
			wifiCallingEnableStatus.setText(getString(R.string.not_connected_to_wifi));
			break;

		case STATUS_NOT_REGISTERED_AP_NOT_ENABLED:
			// The SSID is shown only if ProviderUtil accepts it as valid; otherwise the status
			// text is cleared.
			if( ProviderUtil.isSSIDValid(ssid)){
				wifiCallingEnableStatus.setText(getString(R.string.ap_not_enabled) + " " + ssid);
			} else {
				wifiCallingEnableStatus.setText("");
			}

			break;
		case STATUS_CONNECTING:
			wifiCallingEnableStatus.setText(getString(R.string.registering_on) + " " +ssid );
			break;

		case STATUS_NOT_REGISTERED:
			wifiCallingEnableStatus.setText(getString(R.string.error_unable_to_register_for_service));
			break;

		case STATUS_NOT_REGISTERED_CS_CALL_ACTIVE:
			wifiCallingEnableStatus.setText(getString(R.string.cellularcallactive_notrovedin));
			break;

		case STATUS_NOT_REGISTERED_MSG_PROCESSING:
			wifiCallingEnableStatus.setText(getString(R.string.unsupposrtedsms_mms_processing));
			break;

		case STATUS_WIFI_CALLING_NOT_ENABLED:
			wifiCallingEnableStatus.setText(getString(R.string.wiFi_calling_disabled));
			break;

		case STATUS_NOT_REGISTERED_FORBIDDEN:
			wifiCallingEnableStatus.setText(getString(R.string.wifi_calling_forbidden));
			break;

		case STATUS_CELLULAR_FIRST_NEEDED:
			wifiCallingEnableStatus.setText(getString(R.string.strong_cellular_signal));
			break;

		// Any status without a case here leaves the previous text in place.
		default: 
			break;

		}
	}
}

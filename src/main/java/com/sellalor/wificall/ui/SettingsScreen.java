/*
 * Builds a settings screen from a header and a footer layout, shows or hides the Wi-Fi messaging,
 * MMS and default-SMS rows from values in the engine's configuration service, and opens
 * sub-screens or a two-choice dialog when a row is tapped. onCreate calls initView once to inflate
 * and wire the rows, and onResume re-applies visibility and the toggle state each time the screen
 * returns to the foreground. Every row tap goes through one listener that runs actionDown and then
 * actionUp with the tapped view's id. actionDown also handles the dialog's choices and stores them
 * through the configuration service. onPause registers or deregisters SIP for messaging over
 * Wi-Fi, depending on whether the app is the default SMS app.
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
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.sellalor.wificall.R;
import com.sellalor.wificall.Screens.ServiceStatusView;
import com.selnevan.ello.Engine;
import com.selnevan.ello.activation.dto.KinLog;
import com.selnevan.ello.ngn.NgnApplication;
import com.selnevan.ello.ngn.NgnEngine;
import com.selnevan.ello.ngn.events.NgnEventArgs;
import com.selnevan.ello.ngn.events.NgnRegistrationEventArgs;
import com.selnevan.ello.ngn.events.NgnRegistrationEventTypes;
import com.selnevan.ello.ngn.services.INgnConfigurationService;
import com.selnevan.ello.ngn.services.INgnSipService;
import com.selnevan.ello.ui.util.AVChat;
import com.selnevan.ello.ui.util.FeaturesUtil;
import com.selnevan.ello.ui.util.RegistrationRulesUtil;
import com.selnevan.ello.ui.util.UIUtils;

/**
 * Activity whose UI state lives in the view fields below, and whose stored choices are read and
 * written through the engine's configuration service.
 */
public class SettingsScreen extends Activity
{
	/**
	 * Records which preference the display-options dialog is editing. It is assigned in actionUp
	 * and read in actionDown when a choice is tapped. When it is null or ViewContactNameAs, the
	 * name-order key is written, not the sort key.
	 */
	private ViewType mViewType = null;
	private static final String TAG = "SmartChat:SettingsScreen";
	/**
	 * Holds the most recent display-options dialog so that a choice, the cancel button, onPause
	 * and onDestroy can dismiss it. Each call to showDisplayOptionsDialog replaces it.
	 */
	private Dialog alertDialog = null;
	private View settingsHeader;
	private View settingsFooter;
	/**
	 * Both radio buttons are assigned only in showDisplayOptionsDialog and are replaced each time
	 * a new dialog is inflated.
	 */
	private RadioButton listItem1RadioBtn = null;
	private RadioButton listItem2RadioBtn = null;
	private ImageView lineMsgSettings;
	private ToggleButton toggleHO, enableWifiMessagingToggleBtn;
	private RelativeLayout wifiCallingLayout, mmsMessagingLayout;
	private RelativeLayout wifiMessagingLayout;
	private RelativeLayout hoStatusLayout;
	private TextView HOHeader;
	private ImageButton settingsMenu = null;
	/**
	 * Reset to the inactive string on each onResume and passed as an extra when the status screen
	 * is opened.
	 */
	private String wifiStatusTxt;
	private String homeLineStatusTxt;
	/**
	 * Set only after the receiver is actually registered. An activity that finished early because
	 * of the EXIT extra therefore skips unregisterReceiver in onDestroy.
	 */
	private boolean mReceiverRegistered = false;

	/**
	 * Selects which stored preference the two-row dialog shows and edits. showDisplayOptionsDialog
	 * fills in titles and values only for SortListBy and ViewContactNameAs.
	 */
	private enum ViewType
	{
		SortListBy, ViewContactNameAs, ManageLocations
	}
  
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		KinLog.i(TAG,"onCreate");
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.settings_screen);
		Intent intent = getIntent();
		// An EXIT extra set to true closes the activity immediately, without building views or
		// registering the receiver. With no extra, the default false lets the normal setup run.
		boolean isExit = intent.getBooleanExtra("EXIT",false);
		if(isExit)
		{
			KinLog.i(TAG,"Exit Settings Screen Activity()");
			finish();
		} else {
			// initView must run before the receiver and the menu button are set up. The visibility
			// logic in onResume also depends on the fields it assigns.
			initView();
		
			// Listens for the access-point-list and Wi-Fi-calling-state broadcasts. mEventReceiver
			// acts only on the second one.
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("com.selnevan.ello.INTENT_AP_LIST_CHANGED");
			intentFilter.addAction("com.selnevan.ello.INTENT_WIFI_CALLING_STATE_CHANGED");
			registerReceiver(mEventReceiver, intentFilter);
			mReceiverRegistered = true;
			
			settingsMenu = (ImageButton) findViewById(R.id.settings_menu);
			settingsMenu.setOnClickListener(optionsMenuListener);
			// The menu button is wired to showOptionMenu but hidden right away, so it can be
			// tapped only if something makes it visible again.
			settingsMenu.setVisibility(View.GONE);
		}
	}
	
	View.OnClickListener optionsMenuListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			showOptionMenu();
		}
	};

	/**
	 * Inflates the header and footer with no parent, binds their rows to clickListner, applies the
	 * first visibility rules, and then appends both views to the container. The activity-wide
	 * findViewById calls in actionUp and actionDown can only find these rows after that append.
	 */
	private void initView()
	{
		KinLog.i(TAG, "initView");
		
		settingsHeader = getLayoutInflater().inflate(R.layout.settings_screen_header, null);
		settingsFooter = getLayoutInflater().inflate(R.layout.settings_screen_footer, null);
	
		wifiMessagingLayout = (RelativeLayout)settingsHeader.findViewById(R.id.wifi_messaging_layout);
		enableWifiMessagingToggleBtn = (ToggleButton)settingsHeader.findViewById(R.id.wifi_messaging_enable_toggle);
		wifiMessagingLayout.setOnClickListener(clickListner);
		// When pullback is enabled, the messaging row is hidden and none of the Wi-Fi preferences
		// are read.
		if(RegistrationRulesUtil.isPullbackEnabled()){
			KinLog.i(TAG, "Pull Back Service enabled, Hide Messaging");
			wifiMessagingLayout.setVisibility(View.GONE);
		}else{
			boolean wifiMessagingSettingsPrefs = Engine.getInstance()
					.getConfigurationService().getBoolean(
							"WIFI_SMS_SETTINGS_PREFScom.ixvolia.ello.ngn.utils.NgnConfigurationEntry", false);
			boolean isWiFiCallingSettingsEnabled = Engine.getInstance().getConfigurationService().getBoolean(
					"WIFI_CALLING_SETTINGS_PREFScom.ixvolia.ello.ngn.utils.NgnConfigurationEntry", false);
			boolean isWifiMessagingSupported  = Engine.getInstance()
					.getConfigurationService().getBoolean(
							"WIFI_SMS_ENGMENU_PREFS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry",
							false);
			
			// Three cases follow. With calling off, the row is hidden. With calling on and
			// messaging unsupported, the row is hidden and unchecked. With calling on and
			// messaging supported, the row is shown, and the toggle is checked only if the user's
			// setting is already true. Supported but not opted in leaves it unchecked.
			if(isWiFiCallingSettingsEnabled){
				wifiMessagingLayout.setVisibility(View.VISIBLE);
				if(isWifiMessagingSupported && wifiMessagingSettingsPrefs){
					enableWifiMessagingToggleBtn.setChecked(true);
					// Writes true back and commits while the toggle is checked, so the stored
					// setting matches the checked state.
					Engine.getInstance().getConfigurationService()
							.putBoolean(
									"WIFI_SMS_SETTINGS_PREFScom.ixvolia.ello.ngn.utils.NgnConfigurationEntry", true);
					NgnEngine.getInstance().getConfigurationService()
							.commit();
				}
				else if(!isWifiMessagingSupported){
					KinLog.i(TAG, "WiFi SMS is Disabled from Engmenu, Hide Messaging");
					enableWifiMessagingToggleBtn.setChecked(false);
					wifiMessagingLayout.setVisibility(View.GONE);
				}
			}else{
				KinLog.i(TAG, "WiFi calling is disabled, Hide Messaging");
				wifiMessagingLayout .setVisibility(View.GONE);
			}
		}
		
		final TextView viewContactNameAsType = (TextView)settingsHeader.findViewById(R.id.view_contact_names_as_type);
		final LinearLayout viewContactNameAsLayout = (LinearLayout)settingsHeader.findViewById(R.id.view_contact_names_as_layout);
		viewContactNameAsLayout.setOnClickListener(clickListner);
		final RelativeLayout manageMessageLayout = (RelativeLayout)settingsHeader.findViewById(R.id.manage_text_mm_message_layout);
		manageMessageLayout.setOnClickListener(clickListner);
		final int i = Build.VERSION.SDK_INT; 
		mmsMessagingLayout = (RelativeLayout)settingsHeader.findViewById(R.id.mms_message_layout);
		mmsMessagingLayout.setOnClickListener(clickListner);
		// MMSC preference visibility set based on MMSC URL availability.
		String mmscURL =  NgnEngine
				.getInstance().getConfigurationService().getString(
						"MMSC_URL_CONFIG_SETTINGS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", "");
		KinLog.d(TAG,"initView mmscURL: "+mmscURL);
		if(mmscURL != null && !(mmscURL.equals(""))){
			mmsMessagingLayout.setVisibility(View.VISIBLE);
		} 
		else {
			mmsMessagingLayout.setVisibility(View.GONE);
		}
		
		lineMsgSettings = (ImageView)settingsHeader.findViewById(R.id.message_setting_seperator);
		final RelativeLayout aboutLayout = (RelativeLayout)settingsFooter.findViewById(R.id.about_view_layout);
		aboutLayout.setOnClickListener(clickListner);
		final RelativeLayout statusLayout = (RelativeLayout)settingsFooter.findViewById(R.id.status_view_layout);
		statusLayout.setOnClickListener(clickListner);
		
		// The status row is hidden here, so its click case in actionUp and actionDown is reached
		// only if it is made visible elsewhere.
		statusLayout.setVisibility(View.GONE);		
		
		// A stored 0 (also the default when nothing is stored) shows first-name-first. Any other
		// value shows last-name-first. For example, after the dialog stores 1, the next initView
		// shows the last-name-first label.
		final int viewContactNameAs = NgnEngine.getInstance().getConfigurationService().getInt(
				"SETTINGS_VIEW_CONTACT_NAME_AS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", 0);	
		if (viewContactNameAs == 0) 
		{
			viewContactNameAsType.setText(getResources().getString(
					R.string.view_contact_name_as_first_name_first));
		} else 
		{
			viewContactNameAsType.setText(getResources().getString(
					R.string.view_contact_name_as_last_name_first));
		}
		
		// Header and footer go into the same container in this order, so the footer rows always
		// sit below the header rows.
		LinearLayout myLayout = (LinearLayout) findViewById(R.id.manage_social_snapshot_layout);
		myLayout.addView(settingsHeader);
		myLayout.addView(settingsFooter);
	}
	
	/**
	 * Runs on each onResume on KitKat or later. It shows the default-SMS row and its separator,
	 * and updates the row's label from the current default-SMS state. It also tells
	 * RegistrationRulesUtil whether default messaging is on or off, so that notification repeats
	 * on every resume.
	 */
	private void defaultSms() 
	{
		KinLog.i(TAG, "defaultSms()");
		View v = findViewById(R.id.request_default_sms_layout);
		v.setVisibility(View.VISIBLE);
		lineMsgSettings.setVisibility(View.VISIBLE);
		v.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				// A tap asks to become the default SMS app only when the app is not already the
				// default. Otherwise the tap does nothing.
				if(!UIUtils.isDefaultSmsApp())
				{
					UIUtils.setDefaultSmsApp(SettingsScreen.this);
					KinLog.d(TAG, "setDefault SMS app and register over SMSOIP");
				}
				
			}
		});
		
		TextView tv = (TextView)findViewById(R.id.default_sms_request);
		if(UIUtils.isDefaultSmsApp())
		{
			tv.setText(SettingsScreen.this.getString(R.string.kitkat_sms_is_default));
			KinLog.d(TAG, "Ello is default App");
			RegistrationRulesUtil.onDefaultMessagingEnabled();
			
		}
		else
		{
			tv.setText(SettingsScreen.this.getString(R.string.kitkat_sms_is_not_default));
			KinLog.d(TAG, "Ello is not default App");
			RegistrationRulesUtil.onDefaultMessagingDisabled(SettingsScreen.this);
		}
	}
	
	@Override
	protected void onStart() 
	{
		super.onStart();
	}

	@Override
	protected void onResume() {
		// The steps run in order, and the later pullback/calling/messaging block makes the final
		// decision on the messaging row's visibility. For example, with calling disabled and
		// messaging supported, updateWifiSettings first shows the row and the later block hides it
		// again.
		super.onResume();
		KinLog.d(TAG, "onResume");
		
		updateWifiSettings();
		// Both status strings start from the inactive text on every resume. Nothing in this class
		// changes them afterwards, so the status screen receives them as they are here.
		wifiStatusTxt = getString(R.string.ello_inactive);
		
		homeLineStatusTxt = getString(R.string.ello_inactive);
		
		if(UIUtils.hasKitKat())
		{
			defaultSms();
		}
		
		// Re-syncs the toggle with the stored setting, which a sub-screen may have changed while
		// this screen was paused.
		updateToggleButtonForWiFiMessaging();
		if(RegistrationRulesUtil.isPullbackEnabled()){
			KinLog.i(TAG, "Pull Back Service enabled, Hide Messaging");
			wifiMessagingLayout.setVisibility(View.GONE);
		}else{
		boolean isWiFiCallingSettingsEnabled = Engine.getInstance().getConfigurationService().getBoolean(
				"WIFI_CALLING_SETTINGS_PREFScom.ixvolia.ello.ngn.utils.NgnConfigurationEntry", false);
		boolean isWifiMessagingSupported  = Engine.getInstance()
				.getConfigurationService().getBoolean(
						"WIFI_SMS_ENGMENU_PREFS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry",
						false);
		// Unlike initView, both calling and messaging support must be true here for the row to be
		// shown. The user's own setting plays no part in visibility.
		if(isWiFiCallingSettingsEnabled && isWifiMessagingSupported){
			KinLog.i(TAG, "WiFi Calling is enabled, Show Messaging");
			wifiMessagingLayout.setVisibility(View.VISIBLE);
		}else{
			KinLog.i(TAG, "WiFi calling is disabled or SMSOIP is not activated from server, Hide Messaging");
			wifiMessagingLayout.setVisibility(View.GONE);
		}
		}
		// MMSC preference visibility set based on MMSC URL availability.
		String mmscURL =  NgnEngine
				.getInstance().getConfigurationService().getString(
						"MMSC_URL_CONFIG_SETTINGS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", "");
		KinLog.d(TAG,"onResume mmscURL: "+mmscURL);
		// Repeats initView's MMSC rule so that a URL stored while this screen was away shows or
		// hides the row on return.
		if(mmscURL != null && !(mmscURL.equals(""))){
			mmsMessagingLayout.setVisibility(View.VISIBLE);
		} 
		else {
			mmsMessagingLayout.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Reads the calling and home-line flags without using the results. Messaging row visibility
	 * follows only the messaging-supported flag, and onResume may override it right after.
	 */
	private void updateWifiSettings(){
		Engine.getInstance().getConfigurationService().getBoolean(
				"WIFI_CALLING_ENGMENU_PREFS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry",
				false);
		Engine.getInstance().getConfigurationService().getBoolean(
				"HOME_LINE_CALLING_ENGMENU_PREFS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry",
				false);
		final boolean isWifiMessagingSupported  = Engine.getInstance().getConfigurationService().getBoolean(
				"WIFI_SMS_ENGMENU_PREFS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry",
				false);
		KinLog.d(TAG, "updateWifiSettings :  isWifiMessagingSupported : "+isWifiMessagingSupported);
		if(isWifiMessagingSupported){
			wifiMessagingLayout.setVisibility(View.VISIBLE);
		}
		else{
			wifiMessagingLayout.setVisibility(View.GONE);
		}
	}
	/**
	 * Sets the toggle from two stored flags. It is checked only when the user setting and the
	 * supported flag are both true, and in that case it is disabled while an AVChat session is
	 * active. When it is unchecked, its enabled state is left as it was.
	 */
	private void updateToggleButtonForWiFiMessaging() {
		
		final boolean wifiMessagingSettingsPrefs  = Engine.getInstance().getConfigurationService().getBoolean(
				"WIFI_SMS_SETTINGS_PREFScom.ixvolia.ello.ngn.utils.NgnConfigurationEntry",
				false);
		//check if Wi-Fi Messaging is supported
		final boolean isWifiMessagingSupported  = Engine.getInstance().getConfigurationService().getBoolean(
				"WIFI_SMS_ENGMENU_PREFS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry",
				false);
		
		KinLog.d(TAG, "updateToggleButtonForWiFiMessaging : wifiMessagingSettingsPrefs : "+wifiMessagingSettingsPrefs+" isWifiMessagingSupported : "+isWifiMessagingSupported);
		if(enableWifiMessagingToggleBtn != null){
				enableWifiMessagingToggleBtn.setOnCheckedChangeListener(null);
				// For example, setting true and supported false leaves the toggle unchecked, even
				// though the stored setting says true.
				if(wifiMessagingSettingsPrefs && isWifiMessagingSupported){
					enableWifiMessagingToggleBtn.setChecked(true);
					if(AVChat.isActiveSession())
						enableWifiMessagingToggleBtn.setEnabled(false);
					else
						enableWifiMessagingToggleBtn.setEnabled(true);				
				}else{
					enableWifiMessagingToggleBtn.setChecked(false);
				}
				// The listener is detached before setChecked and attached again after it, so the
				// programmatic state change above never writes the preference on any pass.
				enableWifiMessagingToggleBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() 
				{
					@Override
					public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) 
					{
						// A user tap stores the new setting and commits it before notifying
						// RegistrationRulesUtil, so the registration logic sees the updated value.
						if(isChecked){
							KinLog.i(TAG, "Wifi Messaging : checked : Receive SMS over Wi-Fi");
							Engine.getInstance().getConfigurationService()
									.putBoolean(
											"WIFI_SMS_SETTINGS_PREFScom.ixvolia.ello.ngn.utils.NgnConfigurationEntry", true);
							NgnEngine.getInstance().getConfigurationService()
									.commit();
							RegistrationRulesUtil.onWifiSMSSelected(SettingsScreen.this);
						}
						else{
							KinLog.i(TAG, "Wifi Messaging : Unchecked : stop RSSI Polling");
							Engine.getInstance().getConfigurationService()
									.putBoolean(
											"WIFI_SMS_SETTINGS_PREFScom.ixvolia.ello.ngn.utils.NgnConfigurationEntry", false);
							NgnEngine.getInstance().getConfigurationService()
									.commit();
							KinLog.i(TAG, "Wifi calling : Unchecked : sending deregister");
							RegistrationRulesUtil.onWifiSMSDeselected(SettingsScreen.this);
						}	
					}
				});
		}else{
			KinLog.w(TAG, "enableWifiCallingToggleBtn == null");
		}
	}

	/**
	 * Both handlers get the same id on one click. actionDown applies the pressed colours or
	 * records a dialog choice, and actionUp then restores the normal colours and opens the
	 * matching screen. For example, a tap on the About row briefly turns its text white with the
	 * pressed background, then resets it and starts AboutView.
	 */
	private final View.OnClickListener clickListner = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			int resId = v.getId();
			actionDown(resId);
			actionUp(resId);
		}
	};
	
	/**
	 * Handles only the rows on the main screen. Dialog choice ids fall to the default case here
	 * because actionDown has already dealt with them.
	 */
	private void actionUp(int resId) 
	{
		KinLog.d(TAG, "actionUp : resId : " + resId);

		switch (resId) 
		{
				
			case R.id.wifi_messaging_layout:
				TextView wifiCallingMesHeader = (TextView) findViewById(R.id.wifi_calling_header);
				wifiCallingMesHeader.setTextColor(getResources().getColor(R.color.settings_list_item_header));	
				RelativeLayout wifiCallingMesLayout = (RelativeLayout) findViewById(R.id.wifi_messaging_layout);
				wifiCallingMesLayout.setBackgroundColor(getResources().getColor(R.color.settings_screen_bg));
				Intent wifiCallingMesSettingsIntent = new Intent(SettingsScreen.this, WiFiCallingSettingsScreen.class);
				startActivity(wifiCallingMesSettingsIntent);
				break;
						
			case R.id.view_contact_names_as_layout:
				TextView viewContactNameAsHeader = (TextView)findViewById(R.id.view_contact_names_as_header);
				viewContactNameAsHeader.setTextColor(getResources().getColor(R.color.settings_list_item_header));
				TextView viewContactNameAsType = (TextView)findViewById(R.id.view_contact_names_as_type);
				viewContactNameAsType.setTextColor(getResources().getColor(R.color.settings_list_item_message));
				final LinearLayout viewContactNameAsLayout = (LinearLayout)findViewById(R.id.view_contact_names_as_layout);
				viewContactNameAsLayout.setBackgroundColor(getResources().getColor(R.color.settings_screen_bg));
				// The dialog is shown before mViewType is assigned. This works because its choices
				// can only be tapped after this handler returns, and by then actionDown reads the
				// updated value.
				showDisplayOptionsDialog(ViewType.ViewContactNameAs);
				mViewType = ViewType.ViewContactNameAs;
				break;
			
			case R.id.manage_text_mm_message_layout:
				TextView manageMessageHeader = (TextView)findViewById(R.id.manage_text_mm_message_text);
				manageMessageHeader.setTextColor(getResources().getColor(R.color.settings_list_item_header));
				ImageView manageMessageImage = (ImageView)findViewById(R.id.manage_text_mm_message_image);
				manageMessageImage.setImageResource(R.drawable.ic_second_level_preference_normal);
				final RelativeLayout manageMessageLayout = (RelativeLayout)findViewById(R.id.manage_text_mm_message_layout);
				manageMessageLayout.setBackgroundColor(getResources().getColor(R.color.settings_screen_bg));
				Intent notificationSettingIntent = new Intent(SettingsScreen.this, NotificationsSettingsScreen.class);  
				startActivity(notificationSettingIntent);
				break;

			case R.id.mms_message_layout:
				TextView mmsMessageText = (TextView)findViewById(R.id.mms_message_text);
				mmsMessageText.setTextColor(getResources().getColor(R.color.settings_list_item_header));
				ImageView mmsMessageImage = (ImageView)findViewById(R.id.mms_message_image);
				mmsMessageImage.setImageResource(R.drawable.ic_second_level_preference_normal);
				final RelativeLayout mmsMesLayout = (RelativeLayout)findViewById(R.id.mms_message_layout);
				mmsMesLayout.setBackgroundColor(getResources().getColor(R.color.settings_screen_bg));
				Intent mmsSettingsIntent = new Intent(SettingsScreen.this, MMSSettingsScreen.class);
				startActivity(mmsSettingsIntent);
				break;
			case R.id.about_view_layout:
				TextView aboutHeader = (TextView)findViewById(R.id.about_text);
				aboutHeader.setTextColor(getResources().getColor(R.color.settings_list_item_header));
				ImageView aboutImage = (ImageView)findViewById(R.id.about_image);
				aboutImage.setImageResource(R.drawable.ic_second_level_preference_normal);
				RelativeLayout aboutLayout = (RelativeLayout)findViewById(R.id.about_view_layout);
				aboutLayout.setBackgroundColor(getResources().getColor(R.color.settings_screen_bg));
				Intent aboutIntent = new Intent(SettingsScreen.this, AboutView.class);
				startActivity(aboutIntent);
				break;
			case R.id.status_view_layout:
				TextView statusHeader = (TextView)findViewById(R.id.status_text);
				statusHeader.setTextColor(getResources().getColor(R.color.settings_list_item_header));
				ImageView statusImage = (ImageView)findViewById(R.id.status_image);
				statusImage.setImageResource(R.drawable.ic_second_level_preference_normal);
				RelativeLayout statusLayout = (RelativeLayout)findViewById(R.id.status_view_layout);
				statusLayout.setBackgroundColor(getResources().getColor(R.color.settings_screen_bg));
				Intent statusIntent = new Intent(SettingsScreen.this, ServiceStatusView.class);
				// The two extras carry the status strings set in onResume, under the keys the
				// status screen reads.
				statusIntent.putExtra("wifiStatus",wifiStatusTxt);
				statusIntent.putExtra("homelineStatus",homeLineStatusTxt);
				KinLog.d(TAG, wifiStatusTxt+":::"+homeLineStatusTxt);
				startActivity(statusIntent);
				break;
			default:
				break;
		}
	}
	
	/**
	 * Covers two kinds of id. Dialog rows and radio buttons store a choice, commit it, dismiss the
	 * dialog and broadcast a settings-change intent. Screen rows only get their pressed colours
	 * and drawables.
	 */
	private void actionDown(int resId) {
		KinLog.d(TAG, "actionDown : resId : " + resId);
		final TextView viewContactNameAsType = (TextView)findViewById(R.id.view_contact_names_as_type);
		final INgnConfigurationService ngnConfigService = NgnEngine.getInstance().getConfigurationService();
		
		switch (resId) 
		{
			// The row and its radio button share one case so that a tap on either makes the same
			// choice. The explicit setChecked calls keep the two buttons mutually exclusive,
			// because they sit in separate layouts.
			case R.id.display_option_list_item1_layout :
			case R.id.display_options_list_item1_radio_button:
				listItem1RadioBtn.setChecked(true);
				listItem2RadioBtn.setChecked(false);
				// Item 1 always stores 0, and the key depends on mViewType. For example, in the
				// name dialog, tapping item 1 stores 0 under the name-order key and sets the
				// header label to first-name-first.
				if(mViewType == ViewType.SortListBy)
				{
					ngnConfigService.putInt(
							"SETTINGS_SORT_LIST.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", 0);
				}
				else
				{
					ngnConfigService.putInt(
							"SETTINGS_VIEW_CONTACT_NAME_AS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", 0);
					viewContactNameAsType.setText(getResources().getString(R.string.view_contact_name_as_first_name_first));
					
				}
				ngnConfigService.commit();
				if(alertDialog != null)
				{
					alertDialog.dismiss();
				}
				// The broadcast is sent through the application context so that other components
				// can pick up the new sort or name order. It goes out after the commit, so
				// listeners read the new value.
				Intent intent = new Intent("com.selnevan.ello.INTENT_SETTINGS_CHANGE");
				NgnApplication.getContext().sendBroadcast(intent);
				break;
				
			case R.id.display_option_list_item2_layout:
			case R.id.display_options_list_item2_radio_button:
				listItem2RadioBtn.setChecked(true);
				listItem1RadioBtn.setChecked(false);
				// Item 2 mirrors item 1 but stores 1. In the name dialog it also switches the
				// header label to last-name-first.
				if(mViewType == ViewType.SortListBy)
				{
					ngnConfigService.putInt(
							"SETTINGS_SORT_LIST.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", 1);
				}
				else
				{
					ngnConfigService.putInt(
							"SETTINGS_VIEW_CONTACT_NAME_AS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", 1);
					viewContactNameAsType.setText(getResources().getString(R.string.view_contact_name_as_last_name_first));
				}
				ngnConfigService.commit();
				if(alertDialog != null)
				{
					alertDialog.dismiss();
				}
				Intent intent1 = new Intent("com.selnevan.ello.INTENT_SETTINGS_CHANGE");
				NgnApplication.getContext().sendBroadcast(intent1);
				break;
				
			case R.id.wifi_messaging_layout:
				TextView wifiCallingMesHeader = (TextView) findViewById(R.id.wifi_calling_header);
				wifiCallingMesHeader.setTextColor(getResources().getColor(R.color.white));	
				RelativeLayout wifiCallingMesLayout = (RelativeLayout) findViewById(R.id.wifi_messaging_layout);
				wifiCallingMesLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.conversation_list_background_pressed));
				break;
							
			case R.id.view_contact_names_as_layout:
				TextView viewContactNameAsHeader = (TextView)findViewById(R.id.view_contact_names_as_header);
				viewContactNameAsHeader.setTextColor(getResources().getColor(R.color.white));
				viewContactNameAsType.setTextColor(getResources().getColor(R.color.white));
				final LinearLayout viewContactNameAsLayout = (LinearLayout)findViewById(R.id.view_contact_names_as_layout);
				viewContactNameAsLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.conversation_list_background_pressed));
				break;
			
			case R.id.manage_text_mm_message_layout:
				TextView manageMessageHeader = (TextView)findViewById(R.id.manage_text_mm_message_text);
				manageMessageHeader.setTextColor(getResources().getColor(R.color.white));
				ImageView manageMessageImage = (ImageView)findViewById(R.id.manage_text_mm_message_image);
				manageMessageImage.setImageResource(R.drawable.ic_second_level_preference_pressed);
				final RelativeLayout manageMessageLayout = (RelativeLayout)findViewById(R.id.manage_text_mm_message_layout);
				manageMessageLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.conversation_list_background_pressed));
				break;
			
			case R.id.mms_message_layout:
				TextView mmsMessageText = (TextView)findViewById(R.id.mms_message_text);
				mmsMessageText.setTextColor(getResources().getColor(R.color.white));
				ImageView mmsMessageImage = (ImageView)findViewById(R.id.mms_message_image);
				mmsMessageImage.setImageResource(R.drawable.ic_second_level_preference_pressed);
				final RelativeLayout mmsMesLayout = (RelativeLayout)findViewById(R.id.mms_message_layout);
				mmsMesLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.conversation_list_background_pressed));
				break;
			
			case R.id.about_view_layout:
				TextView aboutHeader = (TextView)findViewById(R.id.about_text);
				aboutHeader.setTextColor(getResources().getColor(R.color.white));
				ImageView aboutImage = (ImageView)findViewById(R.id.about_image);
				aboutImage.setImageResource(R.drawable.ic_second_level_preference_pressed);
				RelativeLayout aboutLayout = (RelativeLayout)findViewById(R.id.about_view_layout);
				aboutLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.conversation_list_background_pressed));
				break;
			case R.id.status_view_layout:
				TextView statusHeader = (TextView)findViewById(R.id.status_text);
				statusHeader.setTextColor(getResources().getColor(R.color.white));
				ImageView statusImage = (ImageView)findViewById(R.id.status_image);
				statusImage.setImageResource(R.drawable.ic_second_level_preference_pressed);
				RelativeLayout statusLayout = (RelativeLayout)findViewById(R.id.status_view_layout);
				statusLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.conversation_list_background_pressed));
				break;
			default:
				break;
		}
	}
	
	@Override
	public void onDestroy()
	{
		KinLog.i(TAG, "onDestroy Enter");
		// Dismissing before super.onDestroy keeps the dialog from outliving its window. The
		// receiver is then unregistered only if onCreate registered it.
		if(alertDialog != null)
		{
			alertDialog.dismiss();
		}
		super.onDestroy();
		
		if(mReceiverRegistered){
			unregisterReceiver(mEventReceiver);
			mReceiverRegistered = false;
		}
	}

	@Override
	public void onPause()
	{
		KinLog.i(TAG, "onPause Enter");
		if(alertDialog != null)
		{
			alertDialog.dismiss();
		}
		
		// Re-checks registration when the user leaves the screen, which may have changed the
		// default-SMS app. As default app, while registered without the Wi-Fi SMS feature tag and
		// with Wi-Fi SMS enabled, it registers again with the current feature capabilities. As
		// non-default app, while registered with that tag, it deregisters.
		final INgnSipService sipService = Engine.getInstance().getSipService();
		if(UIUtils.isDefaultSmsApp())
		{
			if(sipService != null && sipService.isRegistered() && 
					!(RegistrationRulesUtil.FeatureTagTypeForRegRes.isRegResWithWiFiSms) && FeaturesUtil.isWiFiSMSEnabled(NgnApplication.getContext()))
			{
				RegistrationRulesUtil.FeatureCapsSupported featCapsSupp = RegistrationRulesUtil.getFeatureCapsSupportedStatus();
				KinLog.d(TAG, "setDefault SMS app and register over SMSOIP");
				sipService.register(true, NgnApplication.getContext(), featCapsSupp);
			}
		}
		else
		{
			if(sipService != null && sipService.isRegistered() && 
					(RegistrationRulesUtil.FeatureTagTypeForRegRes.isRegResWithWiFiSms) && FeaturesUtil.isWiFiSMSEnabled(NgnApplication.getContext()))
			{
				KinLog.d(TAG, "deRegister for SMSOIP");
				sipService.deRegister();
			}
		}
		// The registration work runs before super.onPause, while the activity is still fully in
		// the paused-entry state.
		super.onPause();
	}

	
	/**
	 * Builds a list dialog from WifiCallingSettingsOptionMenuAdapter. Tapping any entry opens
	 * AboutView, whatever its position.
	 */
	private void showOptionMenu(){
		KinLog.i(TAG, "menuItemView : onClick");
		WifiCallingSettingsOptionMenuAdapter adapter = new WifiCallingSettingsOptionMenuAdapter(this);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		AlertDialog optionsDialog = builder
				.setAdapter(adapter, new DialogInterface.OnClickListener() {	
					@Override
					public void onClick(DialogInterface arg0, int position) {
						Intent aboutIntent = new Intent(SettingsScreen.this, AboutView.class);
						startActivity(aboutIntent);
					}
		}).create();
		optionsDialog.show();
	}
	
	
	/**
	 * Inflates a fresh two-row dialog each time, rebinds both radio buttons to the shared click
	 * listener, and checks the one matching the stored value. The defaults differ: sort order
	 * reads 1 when unset, so item 2 starts checked, while name order reads 0, so item 1 starts
	 * checked.
	 */
	private void showDisplayOptionsDialog(ViewType viewType) 
	{
		KinLog.d(TAG, "showDisplayOptionsDialog() : viewType : " + viewType);

		final LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		KinLog.d(TAG, "inflator : " + inflater);
		final View mView = inflater.inflate(R.layout.settings_list_item_display_options, null);
		final TextView alertDialogTitle = (TextView) mView.findViewById(R.id.display_options_alert_title);
		
		listItem1RadioBtn = (RadioButton) mView.findViewById(R.id.display_options_list_item1_radio_button);
		listItem1RadioBtn.setOnClickListener(clickListner);
		final TextView listItem1Text = (TextView) mView.findViewById(R.id.display_options_list_item1_text);
		final RelativeLayout listItem1Layout = (RelativeLayout) mView.findViewById(R.id.display_option_list_item1_layout);
		listItem1Layout.setOnClickListener(clickListner);
		
		listItem2RadioBtn = (RadioButton) mView.findViewById(R.id.display_options_list_item2_radio_button);
		listItem2RadioBtn.setOnClickListener(clickListner);
		final TextView listItem2Text = (TextView) mView.findViewById(R.id.display_options_list_item2_text);
		final RelativeLayout listItem2Layout = (RelativeLayout) mView.findViewById(R.id.display_option_list_item2_layout);
		listItem2Layout.setOnClickListener(clickListner);
			
		
		final Button alertDialogCancelBtn = (Button) mView.findViewById(R.id.alert_dialog_cancel);
		// Cancel only dismisses the dialog. Nothing is written, so the stored preference stays as
		// it was.
		alertDialogCancelBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if(alertDialog != null)
				{
					alertDialog.dismiss();
				}
			}
		});
		final INgnConfigurationService ngnConfigService = NgnEngine.getInstance().getConfigurationService();
		if(viewType == ViewType.SortListBy)
		{
			alertDialogTitle.setText(R.string.str_sort_list_by);
			listItem1Text.setText(getResources().getString(R.string.sort_list_by_first_name));
			listItem2Text.setText(getResources().getString(R.string.sort_list_by_last_name));
			int sortListType = ngnConfigService.getInt(
											"SETTINGS_SORT_LIST.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", 1);
			if(sortListType == 0)
			{
				listItem1RadioBtn.setChecked(true);
				listItem2RadioBtn.setChecked(false);
			}
			else
			{
				listItem1RadioBtn.setChecked(false);
				listItem2RadioBtn.setChecked(true);
			}
		} 
		else if(viewType == ViewType.ViewContactNameAs)
		{
			alertDialogTitle.setText(R.string.str_view_contact_name_as);
			listItem1Text.setText(getResources().getString(R.string.view_contact_name_as_first_name_first));
			listItem2Text.setText(getResources().getString(R.string.view_contact_name_as_last_name_first));
			final int viewContactNameAs = ngnConfigService.getInt(
										"SETTINGS_VIEW_CONTACT_NAME_AS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", 0);
			if(viewContactNameAs == 0)
			{
				listItem1RadioBtn.setChecked(true);
				listItem2RadioBtn.setChecked(false);
			}
			else
			{
				listItem1RadioBtn.setChecked(false);
				listItem2RadioBtn.setChecked(true);
			}
		}
		
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(mView);
		// The dialog is kept in alertDialog so that actionDown can close it once a choice has been
		// stored.
		alertDialog = builder.create();
		alertDialog.show();
	}

	/**
	 * Acts only on the Wi-Fi-calling-state broadcast, and only when its embedded registration
	 * event is an unregistration that succeeded. It then logs the SIP code as 403, 408 or other.
	 * The access-point-list broadcast reaches it but is only logged.
	 */
	private BroadcastReceiver mEventReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			final String action = intent.getAction();
			KinLog.d(TAG, "mEventReceiver onReceive : action : " + action);
			if(action.equals("com.selnevan.ello.INTENT_WIFI_CALLING_STATE_CHANGED"))
			{
				// The event arguments arrive as a parcelable under NgnEventArgs.EXTRA_EMBEDDED. A
				// missing extra yields null, and the null check skips it.
				final NgnRegistrationEventArgs args = intent.getParcelableExtra(NgnEventArgs.EXTRA_EMBEDDED);
				if(args != null && args.getEventType() == NgnRegistrationEventTypes.UNREGISTRATION_OK){
					short code = args.getSipCode();
					if(code == 403){
						KinLog.d(TAG, "403 error");
					}
					else if(code == 408){
						KinLog.d(TAG, "408 error");
					}else{
						KinLog.d(TAG, "inactive");
					}
				}
			}
			
		}
	};
	
	
}

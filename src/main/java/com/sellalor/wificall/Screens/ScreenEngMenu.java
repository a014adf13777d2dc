/*
 * Builds an engineering settings screen from the screen_eng_menu preference resource, fills each
 * preference from the engine's configuration service, and writes user changes back to that
 * service. Some rows only open other settings screens. Checkboxes write their new state in click
 * listeners. Text fields are checked in onSharedPreferenceChanged, which onCreate registers and
 * onDestroy unregisters. Change listeners and text watchers set mComputeConfiguration, and onPause
 * commits once when it is set. Unchecking the activation box opens a confirmation dialog whose OK
 * path stops the engine, deletes the local database, clears stored status flags and ends the
 * process.
 */
package com.sellalor.wificall.Screens;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.content.pm.ApplicationInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.DetailedState;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.Toast;

import com.sellalor.wificall.R;
import com.sellalor.wificall.ui.ConversationLists;
import com.sellalor.wificall.ui.factory.DialogFactory;
import com.selnevan.ello.activation.ServiceActivationUtil;
import com.selnevan.ello.activation.dto.KinLog;
import com.selnevan.ello.ngn.NgnApplication;
import com.selnevan.ello.ngn.NgnEngine;
import com.selnevan.ello.ngn.services.INgnConfigurationService;
import com.selnevan.ello.ngn.services.INgnSipService;
import com.selnevan.ello.ngn.utils.NgnConfigurationEntry;
import com.selnevan.ello.ui.util.RegistrationRulesUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;

/**
 * Implements OnSharedPreferenceChangeListener so that text preferences, once saved by their edit
 * dialogs, reach onSharedPreferenceChanged, which validates them and copies accepted values into
 * the configuration service.
 */
public class ScreenEngMenu extends PreferenceActivity implements OnSharedPreferenceChangeListener{
    private static final String TAG="SmartChat::ScreenEngMenu";
	/**
	 * These keys must match the preference keys in the screen_eng_menu resource; if one is
	 * missing, findPreference returns null and onCreate throws a NullPointerException at the next
	 * call on that preference.
	 */
	private final static String USE_3G_PREF = "use_3g";
    private final static String SECURITY_PREF = "security_settings";
    private final static String NETWORK_PREF = "network_settings";
    private final static String MOBILITY_PREF = "mobility_settings";
    private final static String ACCOUNTS_PREF = "account_settings";
    private final static String DEBUG_PREF = "debug_settings";
    private final static String ACTIVATION_PREF = "activation_settings";
    private final static String CODECS_PREF = "codecs_settings";
    private final static String ENHANCED_SERVICE_PREF  = "enhanced_service_settings";
    private final static String SMARTCHAT_DB_PULL_PREF  = "smart_chat_db_pull";
    private final static String MMI_CMD_ROUTING  = "mmi_cmd_routing";
	private final static String LOG_LEVEL_PREF = "log_level_settings";
	private final static String IMS_SECURITY_PREF = "ims_security";
    private final static String SET_ACTIVE_REFRESH_TIMER = "active_refresh_timer";
    private final static String NUMBER_EXPANSION_AUTH = "number_expansion_auth";
    private final static String SET_MIN_DIGITS = "min_digits";
    private final static String CALL_WAITING_TIME = "call_waiting_timer";
    private final static String ROVEOUT_SMS_ADDRESS = "roveout_sms_address";
    private final static String ANALYTICS_KEY = "analytics_key";
    private final static String LOGSIZE = "logsize";
    private final static String MMI_CMD_ROVEOUT_TIME = "mmi_cmd_roveout_time";
    private final static String CALL_STN_NUMBER = "call_stn_number";
    /**
     * One or more plus signs or digits. For example "+30" matches and Integer.parseInt gives 30,
     * while "3+0" matches but fails to parse, so its value falls back to 0 and is rejected by the
     * range check.
     */
    private static final String PATTERN = "^[+0-9]+$";
    private static final String HO_PATTERN = "^[+0-9]-$";
    /**
     * Inclusive bounds for the call waiting time; the "10 to 60" text shown in the error dialog is
     * written out separately and has to be changed along with these.
     */
    private static final int MAX_CALL_WAITING_TIME = 60;
    private static final int MIN_CALL_WAITING_TIME = 10;

    /**
     * Looked up in onCreate and kept so that onSharedPreferenceChanged can read their current text
     * or reset it to the stored value.
     */
    private EditTextPreference activeRefreshTimePref = null;
    private EditTextPreference setMinimumDigits = null;
    private EditTextPreference callWaitingTimePref = null;
    private EditTextPreference mmiCmdRoveOutTimePref = null;
    private EditTextPreference roveoutSMSAddressPref = null;
    private EditTextPreference analyticsKey = null;
    private EditTextPreference logsize = null;
    /**
     * Marks configuration changes that have not been committed yet. It is set by the checkbox
     * change listeners and the text watchers, and onPause clears it after one commit. Paths that
     * call commit themselves do not touch it.
     */
    private boolean mComputeConfiguration = false;
    /**
     * Returning true lets the checkbox take its new state; the value itself is written by the
     * use3g click listener in onCreate, and only the commit is left to onPause.
     */
    private final OnPreferenceChangeListener use3gOnCheckedChangeListener = new OnPreferenceChangeListener() {
    	@Override
    	public boolean onPreferenceChange(Preference preference, Object newValue) {
    		mComputeConfiguration = true;
    		return true;
    	}
    };
    
    @SuppressWarnings("unused")
	private final OnPreferenceChangeListener enableSocialSnapShotOnCheckedChangeListener = new OnPreferenceChangeListener() {
    	@Override
    	public boolean onPreferenceChange(Preference preference, Object newValue) {
    		mComputeConfiguration = true;
    		return true;
    	}
    };
    
    @SuppressWarnings("unused")
	private final OnPreferenceChangeListener useWifiChangeListener = new OnPreferenceChangeListener() {
    	@Override
    	public boolean onPreferenceChange(Preference preference, Object newValue) {
    		mComputeConfiguration = true;
    		return true;
    	}
    };
    
    
    /**
     * Attached to the IMS security checkbox; like the 3G listener it only marks a pending commit
     * and accepts the change.
     */
    private final OnPreferenceChangeListener imsSecurityOnCheckedChangeListener = new OnPreferenceChangeListener() {
    	@Override
    	public boolean onPreferenceChange(Preference preference, Object newValue) {
    		mComputeConfiguration = true;
    		return true;
    	}
    };
   
     
	
    /**
     * Fetched once in the constructor and shared by every listener and dialog on this screen.
     */
    private final INgnConfigurationService configurationService;
    
    private final INgnSipService mINgnSipService;

	/**
	 * Both services come from the engine singleton while the activity is being constructed, before
	 * onCreate, so the engine must already be reachable at that point.
	 */
	public ScreenEngMenu() {
		super();

		this.configurationService = NgnEngine.getInstance()
				.getConfigurationService();
		this.mINgnSipService = NgnEngine.getInstance().getSipService();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before every findPreference call below, which looks up preferences loaded from
		// this resource.
		addPreferencesFromResource(R.xml.screen_eng_menu);
		setTitle(R.string.str_engmenu_title);

		// Registered before the setText calls further down, so any stored value that differs from
		// the saved preference text also passes through onSharedPreferenceChanged.
		getPreferenceScreen().getSharedPreferences()
		.registerOnSharedPreferenceChangeListener(this);
  
        @SuppressWarnings("deprecation")
		PreferenceScreen root = getPreferenceManager().createPreferenceScreen(this);
        root.setKey("root");

		/*
		 * Codecs
		 */
		Preference codecs = getPreferenceScreen().findPreference(
				ScreenEngMenu.CODECS_PREF);
		// Returning true tells the preference framework the click is handled; the same pattern is
		// used by the other buttons that open sub-screens.
		codecs.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(
					Preference preference) {
				startActivity(new Intent(ScreenEngMenu.this,
						ScreenCodecs.class));
				return true;
			}
		});


		/*
		 * Security button
		 */
		Preference security = getPreferenceScreen()
				.findPreference(ScreenEngMenu.SECURITY_PREF);
		security.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				startActivity(new Intent(ScreenEngMenu.this,
						ScreenSecurity.class));
				return true;
			}
		});
		
        
        /*
		 * Network button
		 */
		Preference network = getPreferenceScreen()
				.findPreference(ScreenEngMenu.NETWORK_PREF);
		network.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				startActivity(new Intent(ScreenEngMenu.this,
						ScreenNetwork.class));
				return true;
			}
		});

		
		/*
		 * Mobility button
		 */
		Preference mobility = getPreferenceScreen()
				.findPreference(ScreenEngMenu.MOBILITY_PREF);
		mobility.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				startActivity(new Intent(ScreenEngMenu.this,
						ScreenMobility.class));
				return true;
			}
		});
		
		// Starts unchecked when no stored value exists. By the time the click listener runs, the
		// framework has already toggled the box, so isChecked gives the new state. The write is
		// kept in memory until onPause commits, because the change listener has set
		// mComputeConfiguration.
		final CheckBoxPreference imsSecurityPref = (CheckBoxPreference)getPreferenceScreen().findPreference(ScreenEngMenu.IMS_SECURITY_PREF);
		imsSecurityPref.setChecked(this.configurationService
				.getBoolean("NETWORK_USE_EARLY_IMS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", false));
		imsSecurityPref
				.setOnPreferenceChangeListener(imsSecurityOnCheckedChangeListener);
		imsSecurityPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				configurationService.putBoolean("NETWORK_USE_EARLY_IMS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", imsSecurityPref.isChecked());
				return true;
			}
		});
		
		/* Accounts */
        Preference accounts = getPreferenceScreen().findPreference(ScreenEngMenu.ACCOUNTS_PREF);    
        accounts.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				startActivity(new Intent(ScreenEngMenu.this, ScreenIdentity.class));
				return true;
			}
    	});
        
		/* Use 3G */
		final CheckBoxPreference use3g = (CheckBoxPreference) getPreferenceScreen()
				.findPreference(ScreenEngMenu.USE_3G_PREF);
		// Unlike IMS security, this one starts checked when nothing is stored.
		use3g.setChecked(this.configurationService
				.getBoolean("NETWORK_USE_3G.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", true));
        use3g.setOnPreferenceChangeListener(use3gOnCheckedChangeListener);
    	use3g.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				configurationService.putBoolean("NETWORK_USE_3G.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", use3g.isChecked());
				return true;
			}
		});
    	
    	/*
		 * Enhanced calling button
		 */
		Preference enhancedService = getPreferenceScreen()
				.findPreference(ScreenEngMenu.ENHANCED_SERVICE_PREF);
		// Gets -1 when the stored log level matches none of the four levels that setLogLevel
		// checks.
		int logLevel = setLogLevel();
		enhancedService.setDefaultValue(logLevel);
		enhancedService.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				startActivity(new Intent(ScreenEngMenu.this,
						ScreenEnhancedCalling.class));
				return true;
			}
		});
    	
        /* Activation service */
    	final CheckBoxPreference activationPref = (CheckBoxPreference) getPreferenceScreen()
				.findPreference(ScreenEngMenu.ACTIVATION_PREF);
		// The checkbox starts from the activation utility's view of the service, not from the
		// ACTIVATION_STATUS entry that the click handler writes.
		activationPref.setChecked(ServiceActivationUtil.isServiceActive(this));
		
		activationPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {

						// Unchecked means the user asks to deactivate the service
						boolean isChecked = activationPref.isChecked();
						if (!isChecked) {
				
							KinLog.i(TAG,"!activationPref.isChecked()");
							// Cancel restores the box to checked and enabled and closes the
							// dialog. The cancel listener below calls this same handler, so back
							// or an outside touch acts like Cancel.
							final OnClickListener negListener = new OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									KinLog.i(TAG,"onClick cancel");
									activationPref.setChecked(true);
									activationPref.setEnabled(true);
									dialog.dismiss();
								}

							};

							// OK tears everything down in this order: disable the box, deactivate
							// the service, unregister SIP if the service exists, stop the engine,
							// then delete the database and its journal. A failure during the
							// deletions is only logged, so the flags are still reset. Each flag is
							// committed on its own, and System.exit then ends the process, so
							// onPause and onDestroy do not run after it.
							final OnClickListener posListener = new OnClickListener() {

								/*
								 * @see
								 * android.content.DialogInterface.OnClickListener
								 * #onClick(android.content.DialogInterface, int)
								 */
								@Override
								public void onClick(DialogInterface dialog, int which) {
									KinLog.i(TAG,"onClick ok");
									activationPref.setEnabled(false);
									KinLog.i(TAG,"onSharedPreferenceChanged eSerAct not checked");
									ServiceActivationUtil.deactivateService(ScreenEngMenu.this);
									if (mINgnSipService != null) {
										mINgnSipService.unRegister();
									}
									NgnEngine.getInstance().stop();
									try{
										ScreenEngMenu.this.deleteDatabase("smartchat.db");
										// java.io.File collapses the doubled separators into
										// single slashes. A missing journal file makes delete
										// return false, and that result is ignored.
										File f = new File("//data//data//"+ ScreenEngMenu.this.getPackageName() + "//databases//smartchat.db-journal");
										f.delete();
									}catch(Exception e){
										KinLog.e(TAG,"Exception while closing application : "+e.toString());
									}
									NgnEngine.getInstance().getConfigurationService().putBoolean("ACTIVATION_STATUS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", false);
									NgnEngine.getInstance().getConfigurationService().commit();
									NgnEngine.getInstance().getConfigurationService().putBoolean("GENERAL_APPLICATION_INIT_DONE.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", false);
									NgnEngine.getInstance().getConfigurationService().commit();
									NgnEngine.getInstance().getConfigurationService().putBoolean("GENERAL_EVENT_UPDATED.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", false);
									NgnEngine.getInstance().getConfigurationService().commit();
									NgnEngine.getInstance().getConfigurationService().putBoolean("DISCOVERY_STATUS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", false);
									NgnEngine.getInstance().getConfigurationService().commit();
									ConversationLists.done(ScreenEngMenu.this);
									System.exit(0);
								}

							};

							// The negative listener is passed before the positive one, matching
							// the order of the button labels, Cancel then OK.
							final AlertDialog mAlertDialog = (AlertDialog) DialogFactory
									.dialogWithTwoButtonsWithoutLayout(
											ScreenEngMenu.this,
											R.string.alert_title_deactivate_service,
											R.string.alert_message_deactivate_service,
											negListener, posListener,
											android.R.string.cancel,
											android.R.string.ok);
							mAlertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
								@Override
								public void onCancel(DialogInterface dialog) {
									negListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
								}
							});
							mAlertDialog.show();
						}
						// This runs as soon as the box is clicked, before the dialog is answered.
						// The status is stored as unchecked right away, and the box stays disabled
						// while unchecked. Only Cancel, or dismissing the dialog, re-enables it.
						configurationService.putBoolean("ACTIVATION_STATUS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", activationPref.isChecked());
						if (activationPref.isChecked()) {
							activationPref.setEnabled(true);

						} else {
							activationPref.setEnabled(false);
						}

						return true;
					}
				});
		/*
		 * MMI Command Routing
		 */
		Preference mMmiCmdRoutingPrefs = getPreferenceScreen().findPreference(MMI_CMD_ROUTING);
		// Opens the routing choice dialog; the choice is committed there, not in onPause.
		mMmiCmdRoutingPrefs.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				MMICommandRoutingSettings();
				return true;
			}
		});
		
		/*
		 * MmiCmdRoveOut time
		 */
		
		this.mmiCmdRoveOutTimePref = (EditTextPreference) getPreferenceScreen().findPreference(MMI_CMD_ROVEOUT_TIME);
		// The signed flag lets a minus sign through, so negative input reaches
		// onSharedPreferenceChanged and fails its 30 to 180 check there.
		mmiCmdRoveOutTimePref.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_SIGNED);
		// Any typing in the edit dialog marks a pending commit, even if the dialog is then
		// dismissed without saving.
		addConfigurationListener(mmiCmdRoveOutTimePref.getEditText());	

		int mmiCmdRoveOutTime =configurationService.getInt("MMICOMMAND_ROVEOUT_TIME.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", NgnConfigurationEntry.DEFAULT_MMICOMMAND_ROVEOUT_TIME);
		mmiCmdRoveOutTimePref.setText(Integer.toString(mmiCmdRoveOutTime));
		
		/*
		 * Log level Settings
		 */
		Preference logLevelPrefs = getPreferenceScreen().findPreference(LOG_LEVEL_PREF);
		logLevelPrefs.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				LogLevelSettings();
				return true;
			}
		});	

		// Enabled only while checked: if the service is inactive when the screen opens, the box is
		// greyed out and cannot be switched on from here.
		if (activationPref.isChecked()) {
			activationPref.setEnabled(true);

		} else {
			activationPref.setEnabled(false);
		}
		// The stored path, or the default under the Download folder, is shown as the text. This
		// key has no branch in onSharedPreferenceChanged, so an edited path is stored only when
		// the row is clicked.
		EditTextPreference smartChatDBPullPref = (EditTextPreference) getPreferenceScreen().findPreference(SMARTCHAT_DB_PULL_PREF);
		addConfigurationListener(smartChatDBPullPref.getEditText());	
		String dbPath = configurationService.getString("SMART_CHAT_DB_PULL_PATH.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry","//sdcard//Download//smartchat.db");
		smartChatDBPullPref.setText(dbPath);
		// The preference opens its edit dialog before this listener runs, so the copy uses the
		// text saved before this edit. A new path takes effect on the next click.
		smartChatDBPullPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				configurationService.putString("SMART_CHAT_DB_PULL_PATH.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", smartChatDBPullPref.getText());
				KinLog.i(TAG,"onPreferenceClick for SMARTCHAT_DB_PULL_PREF");
				startSmartChatDBPull(ScreenEngMenu.this, smartChatDBPullPref.getText());
				return true;
			}
    	});
		
		/**
		 * Active refresh timer
		 */
		this.activeRefreshTimePref = (EditTextPreference) getPreferenceScreen().findPreference(SET_ACTIVE_REFRESH_TIMER);
		// This write happens after the listener was registered, so if the saved text differs it
		// fires onSharedPreferenceChanged, which stores the same value again.
		activeRefreshTimePref.setText(Integer.toString(configurationService.getInt(
				"ACTIVE_REFRESH_TIMER.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", NgnConfigurationEntry.DEFAULT_ACTIVE_REFRESH_TIMER)));
		
		/**
		 * For changing NumberExpansionAuth parameter
		 */
		final CheckBoxPreference setNoConversionPreference = (CheckBoxPreference) getPreferenceScreen().findPreference(NUMBER_EXPANSION_AUTH);
		// Stored as a string rather than a boolean; any value other than "true", ignoring case,
		// leaves the box unchecked. The click handler writes "true" or "false" and commits
		// straight away.
		String numExp   = configurationService.getString("NUMBER_EXPANSION_AUTH.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", "true");
		if(numExp.equalsIgnoreCase("true")){
			setNoConversionPreference.setChecked(true);
		} else {
			setNoConversionPreference.setChecked(false);
		}
		setNoConversionPreference.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				if(setNoConversionPreference.isChecked()){ 
					configurationService.putString("NUMBER_EXPANSION_AUTH.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", "true");
				} else {
					configurationService.putString("NUMBER_EXPANSION_AUTH.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", "false");
				}
				configurationService.commit();
				return true;
			}
		});
		
		/**
		 * Minimum numerical digit validation before sending the request for conversion
		 */
		setMinimumDigits = (EditTextPreference) getPreferenceScreen().findPreference(SET_MIN_DIGITS);
		// The empty-string concatenation turns the stored int into the preference text; as with
		// the refresh timer, a differing value passes through onSharedPreferenceChanged.
		setMinimumDigits.setText(configurationService
				.getInt("CONVERSION_MIN_DIGITS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", NgnConfigurationEntry.DEFAULT_CONVERSION_MIN_DIGITS)+"");
		 
		 
        /**
         * Call waiting timer
         */
		this.callWaitingTimePref = (EditTextPreference) getPreferenceScreen().findPreference(CALL_WAITING_TIME);
		int callWaitingTime =configurationService.getInt("CALL_WAITING_TIME.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", NgnConfigurationEntry.DEFAULT_CALL_WAITING_TIME);
		callWaitingTimePref.setText(callWaitingTime+"");

		/*
		 * Rove out SMS Address
		 */
		 roveoutSMSAddressPref = (EditTextPreference) getPreferenceScreen().findPreference(ROVEOUT_SMS_ADDRESS);
		 // This key comes from a NgnConfigurationEntry constant, unlike the literal keys above;
		 // onSharedPreferenceChanged writes it back under the same constant.
		 String storedRoveOutAddress = configurationService.getString(NgnConfigurationEntry.ROVEOUT_SMS_ADDRESS, NgnConfigurationEntry.DEFAULT_ROVEOUT_SMS_ADDRESS);
		 KinLog.d(TAG, "RoveOut SMS Address  : " + storedRoveOutAddress);
		 roveoutSMSAddressPref.setText(storedRoveOutAddress);

		/*
		 * LogSize
		 */
		 logsize = (EditTextPreference) getPreferenceScreen().findPreference(LOGSIZE);
		 int logSizeRead = configurationService.getInt(NgnConfigurationEntry.LOGSIZE, NgnConfigurationEntry.DEFAULT_LOGSIZE);
		 KinLog.d(TAG, "LogSize  : " + logSizeRead);
		 logsize.setText(logSizeRead+"");
        /* Debug*/
        Preference debug = getPreferenceScreen().findPreference(DEBUG_PREF);        
        // Shows "true" or "false" depending on whether the FLAG_DEBUGGABLE bit is set in the
        // installed app's flags.
        debug.setSummary(
				String.valueOf(
						(this.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0));       
    }

	/**
	 * Maps the stored level to an index: VERBOSE gives 3, DEBUG 1, INFO 2 and ERROR 0. Any other
	 * value, for example WARN, leaves the result at -1.
	 */
	private int setLogLevel() {
		KinLog.i(TAG, "Enter setLogLevel");
        int setLogLevel = -1;
        int logLevel = NgnEngine.getInstance().getConfigurationService().getInt("LOG_LEVEL_SETTINGS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", NgnConfigurationEntry.DEFAULT_LOG_LEVEL_SETTINGS);
        KinLog.d(TAG, "logLevel : " + logLevel);
        
        /* Map the 'API' log level to the corresponding integer value */
        if(logLevel == KinLog.VERBOSE){
        	setLogLevel = 3;
        }
        else if(logLevel == KinLog.DEBUG){
        	setLogLevel = 1;
        }
        else if(logLevel == KinLog.INFO){
        	setLogLevel = 2;
        }
        /* The 'RELEASE' level is stored as ERROR */
        else if(logLevel == KinLog.ERROR){
        	setLogLevel = 0;
        }
        KinLog.i(TAG, "Exit  setLogLevel : " + setLogLevel);
		return setLogLevel;
	}
	
	 /**
	  * Shows a single-choice list of four levels. The preselected row comes from the stored level:
	  * VERBOSE 3, DEBUG 2, INFO 1, ERROR or WARN 0. Any other stored level passes -1, which
	  * preselects nothing. Picking a row applies and saves the level, commits the configuration
	  * and closes the dialog.
	  */
	 public void LogLevelSettings() {
			KinLog.i(TAG, "LogLevelSettings");

			final CharSequence[] level = {"Release", "Info", "Debug", "Verbose" };
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Choose Log Level");
			NgnEngine.getInstance().getSipService();
			final INgnConfigurationService configService = NgnEngine.getInstance() .getConfigurationService();
			int logLevel = configService.getInt("LOG_LEVEL_SETTINGS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", NgnConfigurationEntry.DEFAULT_LOG_LEVEL_SETTINGS);

			KinLog.d(TAG, "logLevel : " + logLevel);
			int setLogLevel = -1;
			if (logLevel == KinLog.VERBOSE) {
				setLogLevel = 3;
			} else if (logLevel == KinLog.DEBUG) {
				setLogLevel = 2;
			} else if (logLevel == KinLog.INFO) {
				setLogLevel = 1;
			} else if (logLevel == KinLog.ERROR || logLevel == KinLog.WARN) {
				setLogLevel = 0;
			}

			// The item index is the position in the level array, so the switch cases below must
			// follow the same order: 0 Release, 1 Info, 2 Debug, 3 Verbose.
			builder.setSingleChoiceItems(level, setLogLevel,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int item) {
							KinLog.d(TAG, "item : " + item);
							switch (item) {
							case 0:
								KinLog.w(TAG, "Log Level set : Release");
								// Release is saved as WARN with SIP level 2, which the
								// preselection above maps back to row 0 the next time the dialog
								// opens. The other three choices use SIP level 4.
								setLogLevelSettings(KinLog.WARN, 2);
								RegistrationRulesUtil.cancelNotification();
								break;
							case 1:
								KinLog.w(TAG, "Log Level set : Info");
								setLogLevelSettings(KinLog.INFO, 4);
								RegistrationRulesUtil.cancelNotification();
								break;
							case 2:
								KinLog.w(TAG, "Log Level set : Debug");
								setLogLevelSettings(KinLog.DEBUG, 4);
								RegistrationRulesUtil.cancelNotification();
								break;
							case 3:
								KinLog.w(TAG, "Log Level set : Verbose");
								setLogLevelSettings(KinLog.VERBOSE, 4);
								// getActiveNetworkInfo returns null when no network is active,
								// which the null check below covers. The RSSI polling notification
								// is created only when Wi-Fi is the active network and fully
								// connected. Every non-verbose choice cancels it.
								final ConnectivityManager conMan = (ConnectivityManager) NgnApplication.getContext().getSystemService( Context.CONNECTIVITY_SERVICE);
								NetworkInfo netInfo = conMan .getActiveNetworkInfo();
								if (netInfo != null
										&& netInfo.getType() == ConnectivityManager.TYPE_WIFI) {
									DetailedState detailedState = netInfo .getDetailedState();
									KinLog.d(TAG, "onClick : detailedState : " + detailedState);
									if (detailedState == DetailedState.CONNECTED) {
										KinLog.i(TAG,"Log Level set : Verbose  CreateNotification");
										RegistrationRulesUtil.createNotificationForRSSIPolling(NgnApplication.getContext());
									}
								}
								break;
							}
							configService.commit();
							dialog.dismiss();
							return;
						}
					});
			AlertDialog alert = builder.create();
			alert.show();
		}
	 
	 /**
	  * The chosen row index is stored directly as the routing value, so the array order must match
	  * the stored numbers: 0 disabled, 1 cellular, 2 IP. The stored value preselects the matching
	  * row when the dialog opens.
	  */
	 public void MMICommandRoutingSettings() {
			KinLog.i(TAG, "MMICommandRoutingSettings");

			final CharSequence[] level = {"disabled", "routeOverCellular", "routeOverIP" };
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(R.string.str_mmi_cmd_routing_selection));
			final INgnConfigurationService configService = NgnEngine.getInstance().getConfigurationService();
			int mmiCmdRouting = configService.getInt("MMICOMMAND_ROUTING.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", NgnConfigurationEntry.DEFAULT_MMICOMMAND_ROUTING );

			builder.setSingleChoiceItems(level, mmiCmdRouting,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int item) {
								configService.putInt("MMICOMMAND_ROUTING.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", item);
								configService.commit();
								dialog.dismiss();
								return;
							
						}
					});
			AlertDialog alert = builder.create();
			alert.show();
		}
	 
	 /**
	  * Static so it can be called without this screen. It changes the running logger first, then
	  * saves the app and SIP levels through the logger.
	  */
	 public static void setLogLevelSettings(int logLevel, int sipLogLevel) {
			KinLog.d(TAG, "Enter setLogLevelSettings" + logLevel + " sipLogLevel: " + sipLogLevel);
			KinLog.set_loglevel(logLevel);
			KinLog.saveLogChangesIntoDB(logLevel, sipLogLevel);
		}
	 
	 /**
	  * Copies the app database to the given path on a background thread; a null or empty path
	  * returns without starting the thread.
	  */
	 private void startSmartChatDBPull(final Context context,
				final String path) {
		 	if (path == null || path.length() <= 0)
		 		return;
			final Thread pushDB = new Thread(new Runnable() {
				public void run() {
					// Toast needs a Looper on the calling thread. It is prepared here, and loop()
					// at the end keeps the thread running so the toast can be shown. Nothing in
					// this method quits that loop.
					Looper.prepare();
					try {
						File sd = Environment.getExternalStorageDirectory();
						File data = Environment.getDataDirectory();

						// When external storage is not writable, nothing is copied and no toast
						// appears.
						if (sd.canWrite()) {
							// Resolved against the data directory. For example, with data at /data
							// the source becomes /data/data/<package>/databases/smartchat.db after
							// File collapses the slashes.
							String currentDBPath = "data//"+ ScreenEngMenu.this.getPackageName() + "//databases//smartchat.db";
							File currentDB = new File(data, currentDBPath);
							File backupDB = new File(path);

							// The nested finally blocks close the destination and then the source
							// even when the transfer throws. The exception then reaches the outer
							// catch, which logs it and shows its text in a toast.
							FileChannel src = new FileInputStream(currentDB).getChannel();
							try {
							FileChannel dst = new FileOutputStream(backupDB).getChannel();
							try {
							// Copies src.size() bytes starting at position 0. FileOutputStream has
							// already truncated any existing file at the target path, so the
							// result is a full replacement.
							dst.transferFrom(src, 0, src.size());
							} finally {
								dst.close();
							}
							} finally {
								src.close();
							}
							Toast.makeText(ScreenEngMenu.this.getBaseContext(),
									 backupDB.toString(),
									Toast.LENGTH_LONG).show();
						}
					} catch (Exception e) {
						KinLog.e(TAG, "failed to pull DB : " + e.toString());
						Toast.makeText(ScreenEngMenu.this.getBaseContext(),
								e.toString(), Toast.LENGTH_LONG).show();
					}
					Looper.loop();
				}
			});
			pushDB.start();
		}
	 
	 /**
	  * Only onTextChanged does anything; it marks a pending commit for onPause.
	  */
	 private void addConfigurationListener(final EditText editText) {
			editText.addTextChangedListener(new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) { mComputeConfiguration = true; }
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
				@Override
				public void afterTextChanged(Editable s) { }
			});
	 }
    
	 @Override
	 protected void onPause(){
		// The flag is cleared even when commit fails, so a failed commit is logged but not retried
		// on the next pause.
		if(mComputeConfiguration){
			if(!this.configurationService.commit()){
				KinLog.e(TAG, "Failed to Commit() configuration");
			}
			mComputeConfiguration = false;
		}
		super.onPause();
	}

/**
 * The first four keys are matched exactly and the last three with contains, so any key that
 * contains "logsize", for example, takes that branch. Keys that match no branch are ignored.
 */
@Override
public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
	KinLog.i(TAG, "Enter onSharedPreferenceChanged");
	
	// Text that does not parse becomes -1. Any value of 30 or more is stored and committed, with
	// no upper limit; for example "45" is stored as 45, while "20" shows the invalid-time dialog.
	if (key.equals(SET_ACTIVE_REFRESH_TIMER)) {
		int time;
		try {
			time = Integer.parseInt(activeRefreshTimePref.getText());
		} catch (NumberFormatException e) {
			time = -1;
		}
		
		KinLog.i(TAG, "onPreferenceClick for ACTIVE_REFRESH_TIMER :" + time);
		if (time >= 30) {
			configurationService.putInt("ACTIVE_REFRESH_TIMER.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry",
					Integer.parseInt(activeRefreshTimePref.getText()));
			configurationService.commit();
		} else {
			new AlertDialog.Builder(this)
					.setTitle(R.string.str_invalid_time)
					.setMessage(R.string.enter_valid_time)
					.setPositiveButton(R.string.ok_button, null)
					.show();
		}
	} else if (key.equals(SET_MIN_DIGITS)) {
		String minDigits = setMinimumDigits.getText();
		KinLog.i(TAG, "onSharedPreferenceChanged for SET_MIN_DIGITS :" + minDigits);
		KinLog.i(TAG, "onPreferenceClick for SET_MIN_DIGITS entered has only digit :" + minDigits);
		int num;
		try {
			// Text that does not parse becomes -1, and the check below accepts only 6 or more. For
			// example "5" is rejected: setText puts back the stored value, which re-enters this
			// method with that value, and then the dialog is shown.
			num = Integer.parseInt(setMinimumDigits.getText());
		} catch (NumberFormatException e) {
			
			num = -1;
			KinLog.i(TAG, "onPreferenceClick received NumberFormatException");
		}
		if (num != -1 && num >= 6) {
			KinLog.i(TAG, "onPreferenceClick for SET_MIN_DIGITS");
			configurationService.putInt("CONVERSION_MIN_DIGITS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", num);
			configurationService.commit();
		} else {
			
			KinLog.i(TAG,"onPreferenceClick for SET_MIN_DIGITS entered more than 10");
			setMinimumDigits.setText(configurationService.getInt("CONVERSION_MIN_DIGITS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", NgnConfigurationEntry.DEFAULT_CONVERSION_MIN_DIGITS)+"");
			new AlertDialog.Builder(this)
					.setTitle(R.string.set_valid_min_digits)
					.setMessage(R.string.enter_valid_min_digits)
					.setPositiveButton(R.string.ok_button, null)
					.show();
		}
	} else if (key.equals(CALL_WAITING_TIME)) {	
		
		// Text must pass PATTERN before it is parsed; a failed check or parse leaves 0. For
		// example "45" is stored, while "5" or "abc" restores the stored time, re-entering this
		// method through setText, and shows the 10 to 60 range message.
		boolean isNumber =	callWaitingTimePref.getText().matches(PATTERN);
		
		int callWaitingTime = 0;
		if(isNumber){
			try {
				callWaitingTime = Integer.parseInt(callWaitingTimePref.getText());
			} catch (NumberFormatException e) {
				callWaitingTime = 0;
			}
		} 

		KinLog.i(TAG, "onPreferenceClick for CALL_WAITING_TIME : "+ callWaitingTime);
		if (callWaitingTime >= MIN_CALL_WAITING_TIME && callWaitingTime <= MAX_CALL_WAITING_TIME) {
			KinLog.i(TAG,"callWaitingTime : "+ callWaitingTime);
			configurationService.putInt("CALL_WAITING_TIME.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry",callWaitingTime);
			configurationService.commit();
		} else {
			callWaitingTime = configurationService.getInt("CALL_WAITING_TIME.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry",NgnConfigurationEntry.DEFAULT_CALL_WAITING_TIME);
			callWaitingTimePref.setText(callWaitingTime+"");
			String range = "10 to 60";
			new AlertDialog.Builder(ScreenEngMenu.this)
					.setTitle(R.string.str_invalid_time)
					.setMessage(
							getString(R.string.enter_valid_call_waiting_time,range))
					.setPositiveButton(R.string.ok_button, null)
					.show();
		}
	} else if (key.equals(MMI_CMD_ROVEOUT_TIME)) {
		
		// Empty text is rolled back to the stored time straight away. Text that does not parse is
		// rolled back inside the catch and set to -1, which then also fails the 30 to 180 check,
		// so it is rolled back a second time and the dialog shown.
		if(!mmiCmdRoveOutTimePref.getText().equals("")){
			int mmi_roveout_time = 0;
			
			try {
				mmi_roveout_time = Integer.parseInt(mmiCmdRoveOutTimePref.getText());
			} catch (NumberFormatException e) {
				mmi_roveout_time = -1;
				// Undo it with the old value
				mmiCmdRoveOutTimePref.setText(Integer.toString(
						configurationService.getInt(
								"MMICOMMAND_ROVEOUT_TIME.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", 
								NgnConfigurationEntry.DEFAULT_MMICOMMAND_ROVEOUT_TIME)));
				KinLog.i(TAG, "onPreferenceClick received NumberFormatException");
			}
			
			KinLog.d(TAG, "Mmi cmd Rove out time : " + mmi_roveout_time);
			// Inclusive range. For example 30 and 180 are stored, while -10, which the signed
			// input type allows, is rejected.
			if(mmi_roveout_time >= 30 && mmi_roveout_time <= 180)
			{
				configurationService.putInt("MMICOMMAND_ROVEOUT_TIME.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry",mmi_roveout_time);
				configurationService.commit();
			}
			else{
				// Roll-back to show the old value
				mmiCmdRoveOutTimePref.setText(Integer.toString(
						configurationService.getInt(
								"MMICOMMAND_ROVEOUT_TIME.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", 
								NgnConfigurationEntry.DEFAULT_MMICOMMAND_ROVEOUT_TIME)));
				new AlertDialog.Builder(this)
				.setTitle(R.string.str_invalid_mmi_roveout_time)
				.setMessage(R.string.str_enter_valid_mmi_roveout_time)
				.setPositiveButton(R.string.ok_button, null)
				.show();
			}
		}else{
			mmiCmdRoveOutTimePref.setText(Integer.toString(configurationService.getInt(
					"MMICOMMAND_ROVEOUT_TIME.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", 
					NgnConfigurationEntry.DEFAULT_MMICOMMAND_ROVEOUT_TIME)));
			new AlertDialog.Builder(this)
			.setTitle(R.string.str_invalid_mmi_roveout_time)
			.setMessage(R.string.str_enter_valid_mmi_roveout_time)
			.setPositiveButton(R.string.ok_button, null)
			.show();
		}
	}else if (key.contains(ROVEOUT_SMS_ADDRESS))
	{
		// The text is stored exactly as entered, with no format check.
		roveoutSMSAddressPref = (EditTextPreference) getPreferenceScreen().findPreference(ROVEOUT_SMS_ADDRESS);
		String storedRoveOutAddress = roveoutSMSAddressPref.getText();
		KinLog.d(TAG, "RoveOut SMS Address  : " + storedRoveOutAddress);
		configurationService.putString(NgnConfigurationEntry.ROVEOUT_SMS_ADDRESS, storedRoveOutAddress);
		configurationService.commit();
	}
	else if (key.contains(ANALYTICS_KEY))
	{
		analyticsKey = (EditTextPreference) getPreferenceScreen().findPreference(ANALYTICS_KEY);
		String storedAnalyticsKey = analyticsKey.getText();
		// The log records only whether a value is now stored, never the key itself.
		KinLog.i(TAG, "ANALYTICS_KEY updated");
		configurationService.putString(NgnConfigurationEntry.ANALYTICS_KEY, storedAnalyticsKey);
		configurationService.commit();
		KinLog.i(TAG, "ANALYTICS_KEY stored : " + (configurationService.getString(NgnConfigurationEntry.ANALYTICS_KEY, null) != null));
	}
	else if (key.contains(LOGSIZE))
	{
		logsize = (EditTextPreference) getPreferenceScreen().findPreference(LOGSIZE);
		int logSize;
		try {
			// Text that does not parse returns without storing anything or resetting the field.
			// Any integer that does parse, including zero or a negative number, is stored and
			// committed.
			logSize = Integer.parseInt(logsize.getText());
		} catch (NumberFormatException e) {
			KinLog.i(TAG, "onSharedPreferenceChanged received NumberFormatException for LOGSIZE");
			return;
		}
		KinLog.i(TAG, "LogSize  : " + logSize);
		configurationService.putInt(NgnConfigurationEntry.LOGSIZE, logSize);
		configurationService.commit();
		KinLog.i(TAG, "LOGSIZE  : " + logSize + "----" + configurationService.getInt(NgnConfigurationEntry.LOGSIZE, 0));
	}
}

@Override
protected void onDestroy() {
	// Matches the registration in onCreate, so no preference callbacks reach this activity after
	// it is destroyed.
	getPreferenceScreen().getSharedPreferences()
	.unregisterOnSharedPreferenceChangeListener(this);
	super.onDestroy();
}

@Override
protected void onResume() {
	super.onResume();
}	
}

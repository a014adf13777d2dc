/*
 * Builds an engineering settings screen of checkboxes for chat, group chat, SMS over WiFi and
 * three calling features, each calling feature with per-radio sub-options, and stores every choice
 * as a boolean in the NGN configuration service. On creation the fragment inflates the preference
 * XML, binds each checkbox by key, loads its stored value with false as default, and attaches a
 * click listener. Each listener writes the new value, commits, and calls sendReRegister, which
 * asks the SIP service to register again with the current feature capabilities. Master checkboxes
 * gate their sub-options through the update methods, and the MMTel-only flag limits what those
 * methods enable.
 */
package com.sellalor.wificall.Screens;

import android.content.Context;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;

import com.sellalor.wificall.R;
import com.selnevan.ello.Engine;
import com.selnevan.ello.activation.dto.KinLog;
import com.selnevan.ello.ngn.NgnApplication;
import com.selnevan.ello.ngn.NgnEngine;
import com.selnevan.ello.ngn.services.INgnConfigurationService;
import com.selnevan.ello.ngn.services.INgnSipService;
import com.selnevan.ello.ui.util.FeaturesUtil;
import com.selnevan.ello.ui.util.RegistrationRulesUtil;

/**
 * Activity shell that places the preference fragment over its content view and owns the static
 * groupCheckBox flag raised by the fragment's chat listeners.
 */
public class ScreenEnhancedCalling extends PreferenceActivity {
        /**
         * Holds every checkbox as a field. All of them start as null and are bound only in
         * onCreate, so no update method or listener may run before onCreate has finished binding
         * them.
         */
        public static class ScreenEnhancedCallingPreferenceFragment extends PreferenceFragment{ 
            private static final String TAG = "SmartChat::ScreenEnhancedCalling";
            /**
             * Static, so one value is shared by every instance of the fragment and is overwritten
             * whenever one is constructed. The only reader in this code is the WiFi calling
             * listener, which hands it to RegistrationRulesUtil when WiFi calling is switched off.
             */
            static Context mContext;
            /**
             * Captured once in onCreate from FeaturesUtil. When true, the chat and ELLO calling
             * masters are disabled. The WiFi and home line update methods do not read this field;
             * they query FeaturesUtil again on each call.
             */
            private boolean isMMTelEnableFlag = false;
            
            /**
             * Chat master. Its checked state alone decides whether groupChat can be clicked.
             */
            CheckBoxPreference chat = null;
            CheckBoxPreference wifiSMS = null;
            CheckBoxPreference groupChat = null;
            
            /**
             * These keys must match the keys declared in R.xml.screen_enhanced_calling. If one is
             * missing there, findPreference returns null and the first setChecked on that field
             * throws a NullPointerException.
             */
            private static final String CHAT = "chat";
            private static final String WIFI_SMS = "wifi_sms";
            private static final String GROUP_CHAT = "group_chat";
            
            //START : Engmenu Changes for ELLO Calling
            CheckBoxPreference elloCalling = null;
            /**
             * Per-radio sub-options of ELLO calling. They are enabled only while elloCalling is
             * checked, and unlike the WiFi and home line groups they have no MMTel-only
             * restriction.
             */
            CheckBoxPreference elloCallingOverWiFi = null;
            CheckBoxPreference elloCallingOver3G = null;
            CheckBoxPreference elloCallingOverHSPA = null;
            CheckBoxPreference elloCallingOverLTE = null;
            
            /**
             * Keys for the ELLO master and its four sub-options. They are used only for lookup;
             * the stored values live under separate configuration keys written in the listeners.
             */
            private static final String ELLO_CALLING = "ello_calling";
            private static final String ELLO_CALLING_OVER_WIFI = "ello_calling_over_wifi";
            private static final String ELLO_CALLING_OVER_3G = "ello_calling_over_3g";
            private static final String ELLO_CALLING_OVER_HSPA = "ello_calling_over_hspa";
            private static final String ELLO_CALLING_OVER_LTE = "ello_calling_over_lte";
            
            /**
             * WiFi calling master. Besides its own four sub-options, it also enables or disables
             * the homeLineCalling master.
             */
            CheckBoxPreference wifiCalling = null;
            /**
             * In MMTel-only mode only the WiFi sub-option of this group is enabled; 3G, HSPA and
             * LTE stay disabled even when the master is checked.
             */
            CheckBoxPreference wifiCallingOverWiFi = null;
            CheckBoxPreference wifiCallingOver3G = null;
            CheckBoxPreference wifiCallingOverHSPA = null;
            CheckBoxPreference wifiCallingOverLTE = null;
            
            private static final String WIFI_CALLING = "wifi_calling";
            private static final String WIFI_CALLING_OVER_WIFI = "wifi_calling_over_wifi";
            private static final String WIFI_CALLING_OVER_3G = "wifi_calling_over_3g";
            private static final String WIFI_CALLING_OVER_HSPA = "wifi_calling_over_hspa";
            private static final String WIFI_CALLING_OVER_LTE = "wifi_calling_over_lte";
            
            /**
             * Home line calling master. It is enabled only while wifiCalling is checked, and its
             * sub-options need both masters checked.
             */
            CheckBoxPreference homeLineCalling = null;
            CheckBoxPreference homeLineCallingOverWiFi = null;
            CheckBoxPreference homeLineCallingOver3G = null;
            CheckBoxPreference homeLineCallingOverHSPA = null;
            CheckBoxPreference homeLineCallingOverLTE = null;
            
            private static final String HOME_LINE_CALLING = "home_line_calling";
            private static final String HOME_LINE_CALLING_OVER_WIFI = "home_line_calling_over_wifi";
            private static final String HOME_LINE_CALLING_OVER_3G = "home_line_calling_over_3g";
            private static final String HOME_LINE_CALLING_OVER_HSPA = "home_line_calling_over_hspa";
            private static final String HOME_LINE_CALLING_OVER_LTE = "home_line_calling_over_lte";
            //END : Engmenu Changes for ELLO Calling
            
            final INgnConfigurationService mConfigurationService = NgnEngine.getInstance().getConfigurationService();

            /**
             * Field initialisers run before this body, so mConfigurationService has already been
             * fetched from the NgnEngine singleton. The engine must therefore be available
             * whenever the fragment is instantiated, including when the framework re-creates it
             * through this no-argument constructor.
             */
            public ScreenEnhancedCallingPreferenceFragment(){
                mContext = this.getActivity();
            }
			/**
			 * Used by the hosting activity, which passes itself. The context goes into the shared
			 * static field, not into this instance.
			 */
			public ScreenEnhancedCallingPreferenceFragment(Context context){
                ScreenEnhancedCallingPreferenceFragment.mContext = context;
            }
            /**
             * Binds all checkboxes, loads their stored states, applies the enable rules and
             * installs the listeners. Each master's update method must run after that master's
             * setChecked so its dependents match the stored state. CheckBoxPreference toggles
             * itself before calling a click listener, so every listener below reads the value the
             * user just chose.
             */
            @Override
            public void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);
                // Must come first: every findPreference call below searches the hierarchy this
                // inflates.
                addPreferencesFromResource(R.xml.screen_enhanced_calling);
                
                // Each cast assumes the key names a CheckBoxPreference in the XML; any other
                // preference type under the same key fails here with ClassCastException.
                chat = (CheckBoxPreference) getPreferenceScreen().findPreference(CHAT);
                wifiSMS = (CheckBoxPreference) getPreferenceScreen().findPreference(WIFI_SMS);
                groupChat = (CheckBoxPreference) getPreferenceScreen().findPreference(GROUP_CHAT);
                
                //START : Engmenu Changes for ELLO Calling
                elloCalling = (CheckBoxPreference) getPreferenceScreen().findPreference(ELLO_CALLING);
                elloCallingOverWiFi = (CheckBoxPreference) getPreferenceScreen().findPreference(ELLO_CALLING_OVER_WIFI);
                elloCallingOver3G = (CheckBoxPreference) getPreferenceScreen().findPreference(ELLO_CALLING_OVER_3G);
                elloCallingOverHSPA = (CheckBoxPreference) getPreferenceScreen().findPreference(ELLO_CALLING_OVER_HSPA);
                elloCallingOverLTE = (CheckBoxPreference) getPreferenceScreen().findPreference(ELLO_CALLING_OVER_LTE);
                
                wifiCalling = (CheckBoxPreference) getPreferenceScreen().findPreference(WIFI_CALLING);
                wifiCallingOverWiFi = (CheckBoxPreference) getPreferenceScreen().findPreference(WIFI_CALLING_OVER_WIFI);
                wifiCallingOver3G = (CheckBoxPreference) getPreferenceScreen().findPreference(WIFI_CALLING_OVER_3G);
                wifiCallingOverHSPA = (CheckBoxPreference) getPreferenceScreen().findPreference(WIFI_CALLING_OVER_HSPA);
                wifiCallingOverLTE = (CheckBoxPreference) getPreferenceScreen().findPreference(WIFI_CALLING_OVER_LTE);
                
                homeLineCalling = (CheckBoxPreference) getPreferenceScreen().findPreference(HOME_LINE_CALLING);
                homeLineCallingOverWiFi = (CheckBoxPreference) getPreferenceScreen().findPreference(HOME_LINE_CALLING_OVER_WIFI);
                homeLineCallingOver3G = (CheckBoxPreference) getPreferenceScreen().findPreference(HOME_LINE_CALLING_OVER_3G);
                homeLineCallingOverHSPA = (CheckBoxPreference) getPreferenceScreen().findPreference(HOME_LINE_CALLING_OVER_HSPA);
                homeLineCallingOverLTE = (CheckBoxPreference) getPreferenceScreen().findPreference(HOME_LINE_CALLING_OVER_LTE);
                //END : Engmenu Changes for ELLO Calling
                
                isMMTelEnableFlag = FeaturesUtil.isMMTelOnlyFeatureEnabled();
                // In MMTel-only mode the chat and ELLO masters are disabled before their values
                // are loaded. setChecked still shows the stored value, so a stored true leaves
                // chat ticked but unclickable, and updateChatSettings then still enables
                // groupChat.
                if(isMMTelEnableFlag){
                    updateEntriesForMMTelFeature();
                }
                
                // With default false, a key that has never been written leaves the box unchecked.
                chat.setChecked(mConfigurationService.getBoolean(
                        "CHAT_SERVICE_ENGMENU_PREFS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry",
                        false));
                
                // Must follow setChecked so groupChat's enabled state matches the loaded chat
                // value rather than the XML default.
                updateChatSettings();
                
                chat.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                    
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        KinLog.i(TAG, "chat setOnPreferenceClickListener : chat.isChecked() : " + chat.isChecked());
                        // Moves groupChat's enabled state to follow the new chat value. The group
                        // chat value itself is not changed, so unticking chat leaves its stored
                        // group chat choice in place, only unclickable.
                        updateChatSettings();
                        // Writes two keys with the same value: the ENGMENU key, which this screen
                        // reads back on load, and a SETTING key that is not read anywhere in this
                        // screen.
                        mConfigurationService.putBoolean("CHAT_SERVICE_ENGMENU_PREFS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", chat.isChecked());
                        mConfigurationService.putBoolean("CHAT_SERVICE_SETTING_PREFS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", chat.isChecked());
                        // Raises the activity-wide static flag. Only this listener and the group
                        // chat listener set it, and nothing here resets it.
                        ScreenEnhancedCalling.groupCheckBox = true;  
                        // Persists both puts. sendReRegister runs after this, so anything it reads
                        // from configuration already includes the change.
                        mConfigurationService.commit();
                        ScreenEnhancedCallingPreferenceFragment.this.sendReRegister();
                        // Returning true marks the click as handled, so the framework does no
                        // further default handling for it.
                        return true;
                    }
                });
                
                // groupChat was already enabled or disabled by updateChatSettings above; only its
                // checked value is loaded here.
                groupChat.setChecked(mConfigurationService.getBoolean(
                            "GROUP_CHAT_SERVICE_ENGMENU_PREFS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry",
                            false));

                groupChat.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                    
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        KinLog.i(TAG, "groupChat setOnPreferenceClickListener : groupChat.isChecked() : " + groupChat.isChecked());
                        // Like the chat listener, this writes the ENGMENU key read on load plus a
                        // second SETTINGS key, both with the same value.
                        mConfigurationService.putBoolean("GROUP_CHAT_SERVICE_ENGMENU_PREFS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", groupChat.isChecked());
                        mConfigurationService.putBoolean("GROUP_CHAT_SERVICE_SETTINGS_PREFS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", groupChat.isChecked());
                        ScreenEnhancedCalling.groupCheckBox = true; 
                        mConfigurationService.commit();
                        ScreenEnhancedCallingPreferenceFragment.this.sendReRegister();
                        return true;
                    }
                });
                
                // SMS over WiFi has no master and no dependents, so it is always clickable.
                wifiSMS.setChecked(mConfigurationService.getBoolean(
                        "WIFI_SMS_ENGMENU_PREFS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry",
                        false));

                // Unlike the chat listeners, this one writes a single key and leaves groupCheckBox
                // untouched.
                wifiSMS.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                    
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        KinLog.i(TAG, "wifiSMS setOnPreferenceClickListener : wifiSMS.isChecked() : " + wifiSMS.isChecked());
                        mConfigurationService.putBoolean("WIFI_SMS_ENGMENU_PREFS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", wifiSMS.isChecked());
                        mConfigurationService.commit();
                        ScreenEnhancedCallingPreferenceFragment.this.sendReRegister();
                        return true;
                    }
                });
                
                //START : Engmenu Changes for ELLO Calling
                
                //START : ELLO Calling
                elloCalling.setChecked(mConfigurationService.getBoolean(
                        "ELLO_CALLING_ENGMENU_PREFS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry",
                        false));
                
                // Must follow the setChecked above. The sub-options follow only the master's
                // checked state, so in MMTel-only mode a stored true still enables them even
                // though the master itself is disabled.
                updateElloCallingRatSettings();
                
                elloCalling.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                    
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        KinLog.i(TAG, "elloCalling setOnPreferenceClickListener : elloCalling.isChecked() : " + elloCalling.isChecked());
                        // Refreshes the sub-options before saving. Unticking the master keeps the
                        // sub-options' stored values; their checkboxes only become unclickable.
                        updateElloCallingRatSettings();
                        mConfigurationService.putBoolean(
                                "ELLO_CALLING_ENGMENU_PREFS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry",
                                elloCalling.isChecked());
                        mConfigurationService.commit();
                        ScreenEnhancedCallingPreferenceFragment.this.sendReRegister();
                        return true;
                    }
                });
                
                elloCallingOverWiFi.setChecked(mConfigurationService.getBoolean(
                        "ELLO_CALLING_WIFI_ENGMENU_PREFS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry",
                        false));

                // Pattern shared by all twelve per-radio boxes: store, commit, re-register, then
                // apply feature defaults and write analytics only if both this box and its master
                // are checked. Example: with the master ticked, the user ticks WiFi, so true is
                // stored and the defaults are applied. If the user then unticks it, false is
                // stored and nothing is reverted.
                elloCallingOverWiFi.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                    
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        KinLog.i(TAG, "elloCallingOverWiFi setOnPreferenceClickListener : elloCallingOverWiFi.isChecked() : " + elloCallingOverWiFi.isChecked());
                        mConfigurationService.putBoolean(
                                "ELLO_CALLING_WIFI_ENGMENU_PREFS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", 
                                elloCallingOverWiFi.isChecked());
                        mConfigurationService.commit();
                        ScreenEnhancedCallingPreferenceFragment.this.sendReRegister();
                        // Since a disabled preference ignores clicks, and these boxes are disabled
                        // while the master is unchecked, the master test normally passes whenever
                        // this listener runs.
                        if(elloCallingOverWiFi.isChecked()&&(elloCalling.isChecked())){
                            KinLog.i(TAG, "elloCalling.isChecked()");
                            FeaturesUtil.setDefaultValuesForElloCalling();
                            FeaturesUtil.writeElloCallingEnabledPrefsDataToAnalystics();
                        }
                        return true;
                    }
                });
                
                elloCallingOver3G.setChecked(mConfigurationService.getBoolean(
                        "ELLO_CALLING_3G_ENGMENU_PREFS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry",
                        false));

                elloCallingOver3G.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                    
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        KinLog.i(TAG, "elloCallingOver3G setOnPreferenceClickListener : elloCallingOver3G.isChecked() : " + elloCallingOver3G.isChecked());
                        mConfigurationService.putBoolean(
                                "ELLO_CALLING_3G_ENGMENU_PREFS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", 
                                elloCallingOver3G.isChecked());
                        mConfigurationService.commit();
                        ScreenEnhancedCallingPreferenceFragment.this.sendReRegister();
                        // Same pattern as the WiFi sub-option, for the 3G key.
                        if(elloCallingOver3G.isChecked()&&elloCalling.isChecked()){
                            KinLog.i(TAG, "elloCalling.isChecked()");
                            FeaturesUtil.setDefaultValuesForElloCalling();
                            FeaturesUtil.writeElloCallingEnabledPrefsDataToAnalystics();
                        }
                        return true;
                    }
                });
                
                elloCallingOverHSPA.setChecked(mConfigurationService.getBoolean(
                        "ELLO_CALLING_HSPA_ENGMENU_PREFS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry",
                        false));

                elloCallingOverHSPA.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                    
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        KinLog.i(TAG, "elloCallingOverHSPA setOnPreferenceClickListener : elloCallingOverHSPA.isChecked() : " + elloCallingOverHSPA.isChecked());
                        mConfigurationService.putBoolean(
                                "ELLO_CALLING_HSPA_ENGMENU_PREFS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", 
                                elloCallingOverHSPA.isChecked());
                        mConfigurationService.commit();
                        ScreenEnhancedCallingPreferenceFragment.this.sendReRegister();
                        // Same pattern, for the HSPA key.
                        if(elloCallingOverHSPA.isChecked()&&elloCalling.isChecked()){
                            KinLog.i(TAG, "elloCalling.isChecked()");
                            FeaturesUtil.setDefaultValuesForElloCalling();
                            FeaturesUtil.writeElloCallingEnabledPrefsDataToAnalystics();
                        }
                        return true;
                    }
                });
                
                elloCallingOverLTE.setChecked(mConfigurationService.getBoolean(
                        "ELLO_CALLING_LTE_ENGMENU_PREFS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry",
                        false));

                elloCallingOverLTE.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                    
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        KinLog.i(TAG, "elloCallingOverLTE setOnPreferenceClickListener : elloCallingOverLTE.isChecked() : " + elloCallingOverLTE.isChecked());
                        mConfigurationService.putBoolean(
                                "ELLO_CALLING_LTE_ENGMENU_PREFS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", 
                                elloCallingOverLTE.isChecked());
                        mConfigurationService.commit();
                        ScreenEnhancedCallingPreferenceFragment.this.sendReRegister();
                        // Same pattern, for the LTE key.
                        if(elloCallingOverLTE.isChecked()&&elloCalling.isChecked()){
                            KinLog.i(TAG, "elloCalling.isChecked()");
                            FeaturesUtil.setDefaultValuesForElloCalling();
                            FeaturesUtil.writeElloCallingEnabledPrefsDataToAnalystics();
                        }
                        return true;
                    }
                });
                //END : ELLO Calling
                
                //START : WiFi Calling
                wifiCalling.setChecked(mConfigurationService.getBoolean(
                        "WIFI_CALLING_ENGMENU_PREFS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry",
                        false));
                
                // Sets the WiFi sub-options and the home line master's enabled state from the
                // stored WiFi calling value loaded just above.
                updateWiFiCallingRatSettings();
                // Runs before homeLineCalling's stored value is loaded further down, so this pass
                // uses the XML default for the home line checkbox. The later call after the home
                // line setChecked recomputes it with the stored value.
                updateHomeLineCallingRatSettings();
                
                wifiCalling.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                    
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                    		KinLog.i(TAG, "wifiCalling setOnPreferenceClickListener : wifiCalling.isChecked() : " + wifiCalling.isChecked());
                        // Refreshes the WiFi sub-options and the home line master, then the home
                        // line sub-options, which also depend on WiFi calling being checked.
                        updateWiFiCallingRatSettings();
                        updateHomeLineCallingRatSettings();
                        // Unlike the other masters, this one writes a literal true or false in
                        // each branch and starts or stops the RSSI polling through
                        // RegistrationRulesUtil. Deselecting passes the shared static context.
                        if(wifiCalling.isChecked())
                        {
                        	mConfigurationService.putBoolean("WIFI_CALLING_ENGMENU_PREFS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", true);
					mConfigurationService.commit(); // commit the data before starting the RSSI polling
					KinLog.i(TAG, "wifiCalling is checked from engmenu so starting the RSSI Polling");		
					RegistrationRulesUtil.onWifiCallingSelected();
                            // Sets the same home line enabled state that
                            // updateWiFiCallingRatSettings has just applied for a checked master.
                            homeLineCalling.setEnabled(true);
                        }
                        else
                        {
                        	mConfigurationService.putBoolean("WIFI_CALLING_ENGMENU_PREFS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", false);
                            mConfigurationService.commit();
                            KinLog.i(TAG, "wifiCalling is unchecked from engmennu so stopping the RSSI Polling");
                            RegistrationRulesUtil.onWifiCallingDeselected(ScreenEnhancedCallingPreferenceFragment.mContext);
                            // Keeps the home line master unclickable while WiFi calling is off.
                            // Its stored value is left unchanged.
                            homeLineCalling.setEnabled(false);
                        }
                        // Runs after either branch, so re-registration happens only after polling
                        // has been started or stopped.
                        ScreenEnhancedCallingPreferenceFragment.this.sendReRegister();
                        return true;
                    }
                });
                
                // Loaded after updateWiFiCallingRatSettings, which set enabled states only; the
                // order of these two steps does not matter for the sub-options.
                wifiCallingOverWiFi.setChecked(mConfigurationService.getBoolean(
                        "WIFI_CALLING_WIFI_ENGMENU_PREFS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry",
                        false));
                

                // Same pattern as the ELLO sub-options, using WiFi calling defaults and analytics.
                // In MMTel-only mode this is the only clickable box in the group.
                wifiCallingOverWiFi.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                    
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        KinLog.i(TAG, "wifiCallingOverWiFi setOnPreferenceClickListener : wifiCallingOverWiFi.isChecked() : " + wifiCallingOverWiFi.isChecked());
                        mConfigurationService.putBoolean(
                                "WIFI_CALLING_WIFI_ENGMENU_PREFS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", 
                                wifiCallingOverWiFi.isChecked());
                        mConfigurationService.commit();
                        ScreenEnhancedCallingPreferenceFragment.this.sendReRegister();
                        if(wifiCallingOverWiFi.isChecked()&&wifiCalling.isChecked()){
                            KinLog.i(TAG, "wifiCalling.isChecked()");
                            FeaturesUtil.setDefaultValuesForWifiCalling();
                            FeaturesUtil.writeWiFiCallingEnabledPrefsDataToAnalystics();
                        }
                        return true;
                    }
                });
                
                wifiCallingOver3G.setChecked(mConfigurationService.getBoolean(
                        "WIFI_CALLING_3G_ENGMENU_PREFS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry",
                        false));
                

                // Disabled in MMTel-only mode even with the master checked, so this listener runs
                // only outside that mode.
                wifiCallingOver3G.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                    
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        KinLog.i(TAG, "wifiCallingOver3G setOnPreferenceClickListener : wifiCallingOver3G.isChecked() : " + wifiCallingOver3G.isChecked());
                        mConfigurationService.putBoolean(
                                "WIFI_CALLING_3G_ENGMENU_PREFS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", 
                                wifiCallingOver3G.isChecked());
                        mConfigurationService.commit();
                        ScreenEnhancedCallingPreferenceFragment.this.sendReRegister();
                        if(wifiCallingOver3G.isChecked()&&wifiCalling.isChecked()){
                            KinLog.i(TAG, "wifiCalling.isChecked()");
                            FeaturesUtil.setDefaultValuesForWifiCalling();
                            FeaturesUtil.writeWiFiCallingEnabledPrefsDataToAnalystics();
                        }
                        return true;
                    }
                });
                
                wifiCallingOverHSPA.setChecked(mConfigurationService.getBoolean(
                        "WIFI_CALLING_HSPA_ENGMENU_PREFS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry",
                        false));
                

                // Same pattern, for the HSPA key; also disabled in MMTel-only mode.
                wifiCallingOverHSPA.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                    
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                    		KinLog.i(TAG, "wifiCallingOverHSPA setOnPreferenceClickListener : wifiCallingOverHSPA.isChecked() : " + wifiCallingOverHSPA.isChecked());
                        mConfigurationService.putBoolean(
                                "WIFI_CALLING_HSPA_ENGMENU_PREFS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", 
                                wifiCallingOverHSPA.isChecked());
                        mConfigurationService.commit();
                        ScreenEnhancedCallingPreferenceFragment.this.sendReRegister();
                        if(wifiCallingOverHSPA.isChecked()&&wifiCalling.isChecked()){
                        	KinLog.i(TAG, "wifiCalling.isChecked()");
                            FeaturesUtil.setDefaultValuesForWifiCalling();
                            FeaturesUtil.writeWiFiCallingEnabledPrefsDataToAnalystics();
                        }
                        return true;
                    }
                });
                
                wifiCallingOverLTE.setChecked(mConfigurationService.getBoolean(
                        "WIFI_CALLING_LTE_ENGMENU_PREFS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry",
                        false));
                

                // Same pattern, for the LTE key; also disabled in MMTel-only mode.
                wifiCallingOverLTE.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                    
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                    		KinLog.i(TAG, "wifiCallingOverLTE setOnPreferenceClickListener : wifiCallingOverLTE.isChecked() : " + wifiCallingOverLTE.isChecked());
                        mConfigurationService.putBoolean(
                                "WIFI_CALLING_LTE_ENGMENU_PREFS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", 
                                wifiCallingOverLTE.isChecked());
                        mConfigurationService.commit();
                        ScreenEnhancedCallingPreferenceFragment.this.sendReRegister();
                        if(wifiCallingOverLTE.isChecked()&&wifiCalling.isChecked()){
                        	KinLog.i(TAG, "wifiCalling.isChecked()");
                            FeaturesUtil.setDefaultValuesForWifiCalling();
                            FeaturesUtil.writeWiFiCallingEnabledPrefsDataToAnalystics();
                        }
                        return true;
                    }
                });
                //END : WiFi Calling
                
                //START : Home Line Calling
                homeLineCalling.setChecked(mConfigurationService.getBoolean(
                        "HOME_LINE_CALLING_ENGMENU_PREFS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry",
                        false));
                
                // Recomputes the home line sub-options now that the stored home line value is
                // loaded. The earlier pass ran with the XML default, so without this the
                // sub-options could stay enabled or disabled wrongly.
                updateHomeLineCallingRatSettings();
                    
                // The refresh combines the new home line state with wifiCalling's current state.
                // Example: both ticked gives the four sub-options enabled, or only WiFi in
                // MMTel-only mode.
                homeLineCalling.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                    
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                    		KinLog.i(TAG, "homeLineCalling setOnPreferenceClickListener : homeLineCalling.isChecked() : " + homeLineCalling.isChecked());
                        updateHomeLineCallingRatSettings();
                        mConfigurationService.putBoolean(
                                "HOME_LINE_CALLING_ENGMENU_PREFS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry",
                                homeLineCalling.isChecked());
                        mConfigurationService.commit();
                        // Re-registers even when only the master changed, with the sub-option
                        // values left exactly as stored.
                        ScreenEnhancedCallingPreferenceFragment.this.sendReRegister();
                        return true;
                    }
                });
                
                homeLineCallingOverWiFi.setChecked(mConfigurationService.getBoolean(
                        "HOME_LINE_CALLING_WIFI_ENGMENU_PREFS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry",
                        false));
                

                // The condition tests only homeLineCalling, not wifiCalling. These boxes are
                // enabled only while both masters are checked, which covers the WiFi side.
                homeLineCallingOverWiFi.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                    
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                    		KinLog.i(TAG, "homeLineCallingOverWiFi setOnPreferenceClickListener : homeLineCallingOverWiFi.isChecked() : " + homeLineCallingOverWiFi.isChecked());
                        mConfigurationService.putBoolean(
                                "HOME_LINE_CALLING_WIFI_ENGMENU_PREFS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry",
                                homeLineCallingOverWiFi.isChecked());
                        mConfigurationService.commit();
                        ScreenEnhancedCallingPreferenceFragment.this.sendReRegister();
                        if(homeLineCallingOverWiFi.isChecked()&&homeLineCalling.isChecked()){
                        	KinLog.i(TAG, "homeLineCalling.isChecked()");
                            FeaturesUtil.setDefaultValuesForHomeLineCalling();
                            FeaturesUtil.writeHomeLineCallingEnabledPrefsDataToAnalystics();
                        }
                        return true;
                    }
                });
                
                homeLineCallingOver3G.setChecked(mConfigurationService.getBoolean(
                        "HOME_LINE_CALLING_3G_ENGMENU_PREFS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry",
                        false));
                

                // Same pattern, for the 3G key; disabled in MMTel-only mode.
                homeLineCallingOver3G.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                    
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                    		KinLog.i(TAG, "homeLineCallingOver3G setOnPreferenceClickListener : homeLineCallingOver3G.isChecked() : " + homeLineCallingOver3G.isChecked());
                        mConfigurationService.putBoolean(
                                "HOME_LINE_CALLING_3G_ENGMENU_PREFS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry",
                                homeLineCallingOver3G.isChecked());
                        mConfigurationService.commit();
                        ScreenEnhancedCallingPreferenceFragment.this.sendReRegister();
                        if(homeLineCallingOver3G.isChecked()&&homeLineCalling.isChecked()){
                        	KinLog.i(TAG, "homeLineCalling.isChecked()");
                            FeaturesUtil.setDefaultValuesForHomeLineCalling();
                            FeaturesUtil.writeHomeLineCallingEnabledPrefsDataToAnalystics();
                        }
                        return true;
                    }
                });
                
                homeLineCallingOverHSPA.setChecked(mConfigurationService.getBoolean(
                        "HOME_LINE_CALLING_HSPA_ENGMENU_PREFS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry",
                        false));
                

                // Same pattern, for the HSPA key; disabled in MMTel-only mode.
                homeLineCallingOverHSPA.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                    
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                    		KinLog.i(TAG, "homeLineCallingOverHSPA setOnPreferenceClickListener : homeLineCallingOverHSPA.isChecked() : " + homeLineCallingOverHSPA.isChecked());
                        mConfigurationService.putBoolean(
                                "HOME_LINE_CALLING_HSPA_ENGMENU_PREFS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry",
                                homeLineCallingOverHSPA.isChecked());
                        mConfigurationService.commit();
                        ScreenEnhancedCallingPreferenceFragment.this.sendReRegister();
                        if(homeLineCallingOverHSPA.isChecked()&&homeLineCalling.isChecked()){
                        	KinLog.i(TAG, "homeLineCalling.isChecked()");
                            FeaturesUtil.setDefaultValuesForHomeLineCalling();
                            FeaturesUtil.writeHomeLineCallingEnabledPrefsDataToAnalystics();
                        }
                        return true;
                    }
                });
                
                homeLineCallingOverLTE.setChecked(mConfigurationService.getBoolean(
                        "HOME_LINE_CALLING_LTE_ENGMENU_PREFS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry",
                        false));
                

                // Same pattern, for the LTE key; disabled in MMTel-only mode.
                homeLineCallingOverLTE.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                    
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                    		KinLog.i(TAG, "homeLineCallingOverLTE setOnPreferenceClickListener : homeLineCallingOverLTE.isChecked() : " + homeLineCallingOverLTE.isChecked());
                        mConfigurationService.putBoolean(
                                "HOME_LINE_CALLING_LTE_ENGMENU_PREFS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry",
                                homeLineCallingOverLTE.isChecked());
                        mConfigurationService.commit();
                        ScreenEnhancedCallingPreferenceFragment.this.sendReRegister();
                        if(homeLineCallingOverLTE.isChecked()&&homeLineCalling.isChecked()){
                        	KinLog.i(TAG, "homeLineCalling.isChecked()");
                            FeaturesUtil.setDefaultValuesForHomeLineCalling();
                            FeaturesUtil.writeHomeLineCallingEnabledPrefsDataToAnalystics();
                        }
                        return true;
                    }
                });
                //END : Home Line Calling
                
                //END : Engmenu Changes for ELLO Calling
            }
            
            /**
             * Called once, from onCreate, only in MMTel-only mode. Nothing in this code re-enables
             * these two masters afterwards.
             */
            private void updateEntriesForMMTelFeature(){
                KinLog.i(TAG,"Enter updateEntriesForMMTelFeature");
                chat.setEnabled(false);
                elloCalling.setEnabled(false);
            }
            
             /**
              * Group chat is clickable only while chat is checked. Its checked value is never
              * changed here.
              */
             final void updateChatSettings(){
                 KinLog.i(TAG, "updateChatSettings : chat.isChecked() : " + chat.isChecked());
                if(chat.isChecked()){
                    groupChat.setEnabled(true);
                }
                else{
                    groupChat.setEnabled(false);
                }
            }
             
             /**
              * All four ELLO sub-options simply mirror the master's checked state as their enabled
              * state.
              */
             final void updateElloCallingRatSettings(){
            	 	KinLog.i(TAG, "updateElloCallingRatSettings : elloCalling.isChecked() : " + elloCalling.isChecked());
            	 	if(elloCalling.isChecked()){
            	 		elloCallingOverWiFi.setEnabled(true);
                    elloCallingOver3G.setEnabled(true);
                    elloCallingOverHSPA.setEnabled(true);
                    elloCallingOverLTE.setEnabled(true);
            	 	}
            	 	else{
            	 		elloCallingOverWiFi.setEnabled(false);
            	 		elloCallingOver3G.setEnabled(false);
            	 		elloCallingOverHSPA.setEnabled(false);
            	 		elloCallingOverLTE.setEnabled(false);
            	 	}
             }
             
             /**
              * Master unchecked: all four sub-options and the home line master are disabled.
              * Master checked in MMTel-only mode: only the WiFi sub-option is enabled. Master
              * checked otherwise: all four are enabled. The home line master is enabled whenever
              * this master is checked. The home line sub-options are handled separately.
              */
             final void updateWiFiCallingRatSettings(){
                 
                 KinLog.i(TAG, "updateWiFiCallingRatSettings : wifiCalling.isChecked() : " + wifiCalling.isChecked());
                if(wifiCalling.isChecked()){
                    if(FeaturesUtil.isMMTelOnlyFeatureEnabled()){
                        wifiCallingOverWiFi.setEnabled(true);
                        wifiCallingOver3G.setEnabled(false);
                        wifiCallingOverHSPA.setEnabled(false);
                        wifiCallingOverLTE.setEnabled(false);
                    }
                    else{
                        wifiCallingOverWiFi.setEnabled(true);
                        wifiCallingOver3G.setEnabled(true);
                        wifiCallingOverHSPA.setEnabled(true);
                        wifiCallingOverLTE.setEnabled(true);
                    }
                    
                    homeLineCalling.setEnabled(true);
                }
                
                else{
                    wifiCallingOverWiFi.setEnabled(false);
                    wifiCallingOver3G.setEnabled(false);
                    wifiCallingOverHSPA.setEnabled(false);
                    wifiCallingOverLTE.setEnabled(false);
                    
                    homeLineCalling.setEnabled(false);
                }
             }
             /**
              * Enables sub-options only when both home line and WiFi calling are checked. Example:
              * home line ticked and WiFi calling unticked disables all four; both ticked in
              * MMTel-only mode enables only the WiFi sub-option.
              */
             final void updateHomeLineCallingRatSettings(){
            	 	
            	KinLog.i(TAG, "updateHomeLineCallingRatSettings : homeLineCalling.isChecked() : " + homeLineCalling.isChecked());
            	 	
            	if(homeLineCalling.isChecked() && wifiCalling.isChecked()){
                    if(FeaturesUtil.isMMTelOnlyFeatureEnabled()){
                    		homeLineCallingOverWiFi.setEnabled(true);
                    		homeLineCallingOver3G.setEnabled(false);
                    		homeLineCallingOverHSPA.setEnabled(false);
                    		homeLineCallingOverLTE.setEnabled(false);
                    }
                    else{
                    		homeLineCallingOverWiFi.setEnabled(true);
                    		homeLineCallingOver3G.setEnabled(true);
                    		homeLineCallingOverHSPA.setEnabled(true);
                    		homeLineCallingOverLTE.setEnabled(true);
                    }
                }
                
                else{
                		homeLineCallingOverWiFi.setEnabled(false);
                		homeLineCallingOver3G.setEnabled(false);
                		homeLineCallingOverHSPA.setEnabled(false);
                		homeLineCallingOverLTE.setEnabled(false);
                }
             }
             
             /**
              * Called after every committed change. It does nothing if the SIP service is absent,
              * and only logs an error if feature capabilities are null. Otherwise its first
              * argument to register equals the current registration state: true when already
              * registered, false when not.
              */
             final void sendReRegister(){
                 KinLog.i(TAG, "sendReRegister()");
                 // Fetched from the Engine singleton on every call rather than cached, so each
                 // click uses whatever service is current.
                 final INgnSipService mINgnSipService = Engine.getInstance().getSipService();
                 if(mINgnSipService != null){
                     // Read at call time, so the capabilities reflect configuration as it stands
                     // after the caller's commit.
                     RegistrationRulesUtil.FeatureCapsSupported featCapsSupp = RegistrationRulesUtil.getFeatureCapsSupportedStatus();
                     if(featCapsSupp != null){
                         if(!mINgnSipService.isRegistered()){
                             mINgnSipService.register(false, NgnApplication.getContext(), featCapsSupp);
                         }
                         else{
                             mINgnSipService.register(true, NgnApplication.getContext(), featCapsSupp);
                         }
                     }
                     else{
                         KinLog.e(TAG, "featCapsSupp is null");
                     }
                     
                 }
             }
             
        }
    
	/**
	 * Set only to true in this code, by the chat and group chat listeners. Because it is static,
	 * it outlives any single activity instance, and nothing here resets it.
	 */
	public static boolean groupCheckBox = false;
	/**
	 * Hosts the preference fragment in the activity's content area.
	 */
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On re-creation the superclass has already restored the earlier fragment. replace swaps
        // it for the new one instead of stacking a second fragment in the same container.
        getFragmentManager().beginTransaction()
        .replace(android.R.id.content, new ScreenEnhancedCallingPreferenceFragment(this)).commit();
    }

}

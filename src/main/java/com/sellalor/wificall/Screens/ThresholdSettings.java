/*
 * Edits four handover settings as preferences: the rove-in and rove-out thresholds in dBm, a
 * hysteresis timer, and a rove-in cellular RSSI. The values themselves are stored in the engine's
 * configuration service. onCreate loads each value from that service, or its default, into the
 * preference widgets. onSharedPreferenceChanged then parses each edited value and writes it back
 * with putInt followed by commit. Empty or unparsable text in either edit field restores the
 * stored value instead of saving. Typing in those fields sets a flag that makes onPause commit the
 * configuration once more.
 */
package com.sellalor.wificall.Screens;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.widget.EditText;

import com.sellalor.wificall.R;
import com.selnevan.ello.activation.dto.KinLog;
import com.selnevan.ello.ngn.NgnEngine;
import com.selnevan.ello.ngn.services.INgnConfigurationService;
import com.selnevan.ello.ngn.utils.NgnConfigurationEntry;

/** Settings page to set threshold values. */
public class ThresholdSettings extends PreferenceActivity implements
        SharedPreferences.OnSharedPreferenceChangeListener {
    private static final String TAG = "SmartChat::ThresholdSettings";

    /**
     * Preference keys; they must match the keys in the screen_threshold XML, because both
     * findPreference and the change handler look preferences up by these strings.
     */
    private static final String ROVE_IN_PREF = "eThreshrovein";
    private static final String ROVE_OUT_PREF = "eThreshroveout";
    private static final String HYSTERESIS_TIMER = "hysteresis_timer";
    private static final String ROVEIN_CELLULAR_RSSI = "roveInCellularRSSI";

    private ListPreference roveInList = null;
    private ListPreference roveOutList = null;

    /**
     * Values read from the configuration service in onCreate; they are used only to seed the two
     * list preferences.
     */
    private int mRoveInconfigVal;
    private int mRoveOutconfigVal;
    /**
     * Last value picked in each list, kept as the string the list returned.
     */
    private String mRoveInVal;
    private String mRoveOutVal;
    /**
     * Obtained in onCreate from the engine singleton; every read and write of a setting below goes
     * through it.
     */
    private INgnConfigurationService mConfigurationService = null;
    private EditTextPreference hysteresisTimerPref = null;
    private EditTextPreference roveInCellularRSSIPref = null;
    /**
     * Set by any keystroke in either edit field; onPause reads it to decide whether to commit
     * again, then clears it.
     */
    private boolean mComputeConfiguration = false;


    @Override
    protected void onCreate( final Bundle savedInstanceState ) {
        KinLog.d( TAG, "Enter onCreate " );
        super.onCreate( savedInstanceState );

        setTitle( R.string.str_ro_ri_settings_title );
        // Must come before every findPreference call; the lookups below cast to the preference
        // types declared in that XML.
        addPreferencesFromResource( R.xml.screen_threshold );
        // Registered before the values are loaded, so when setConfigValues or setText stores a
        // value that differs from the saved preference, onSharedPreferenceChanged fires and writes
        // that same value back to the configuration service.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener( this );
        mConfigurationService = NgnEngine.getInstance().getConfigurationService();
        mRoveInconfigVal = mConfigurationService.getInt( "THRESHOLD_ROVEIN_CONFIG_SETTINGS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", NgnConfigurationEntry.DEFAULT_THRESHOLD_ROVEIN_CONFIG_SETTINGS );
        mRoveOutconfigVal = mConfigurationService.getInt( "THRESHOLD_ROVEOUT_CONFIG_SETTINGS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", NgnConfigurationEntry.DEFAULT_THRESHOLD_ROVEOUT_CONFIG_SETTINGS );
        setConfigValues( mRoveInconfigVal, mRoveOutconfigVal );
        hysteresisTimerPref = (EditTextPreference) getPreferenceScreen().findPreference( HYSTERESIS_TIMER );
        // Signed number input lets negative readings such as -80 be typed; a lone "-" can still be
        // entered, and the change handler turns it away.
        hysteresisTimerPref.getEditText().setInputType( InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED );
        // The watcher only marks the page as edited for onPause; the value itself is saved by the
        // preference change handler.
        addConfigurationListener( hysteresisTimerPref.getEditText() );
        // Shows the stored timer, or its default when none is stored; the int is turned into text
        // because the widget holds strings.
        hysteresisTimerPref.setText( Integer.toString( mConfigurationService.getInt( "NETWORK_HYSTERESIS_TIMER.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", NgnConfigurationEntry.DEFAULT_NETWORK_HYSTERESIS_TIMER ) ) );
        roveInCellularRSSIPref = (EditTextPreference) getPreferenceScreen().findPreference( ROVEIN_CELLULAR_RSSI );
        roveInCellularRSSIPref.getEditText().setInputType( InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED );
        addConfigurationListener( roveInCellularRSSIPref.getEditText() );
        roveInCellularRSSIPref.setText( Integer.toString( mConfigurationService.getInt( "THRESHOLD_ROVEIN_CELLULAR_ENGMENU.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", NgnConfigurationEntry.DEFAULT_THRESHOLD_ROVEIN_CELLULAR_ENGMENU ) ) );
    }

    // Set the rove-in / rove-out values when the page is first displayed
    public void setConfigValues( final int mRoveInconfigVal, final int mRoveOutconfigVal ) {
        KinLog.d( TAG, "Enetr setConfigValues" );
        KinLog.d( TAG, " mRoveInconfigVal : " + mRoveInconfigVal + "mRoveOutconfigVal : " + mRoveOutconfigVal );

        // Lists hold strings, so each int is converted with ""+value before setValue selects the
        // matching entry; a value of -75 gives the summary "Threshold set to -75 dBm".
        roveInList = (ListPreference) getPreferenceScreen().findPreference( ROVE_IN_PREF );
        roveInList.setValue( "" + mRoveInconfigVal );
        roveInList.setSummary( "Threshold set to " + mRoveInconfigVal + " dBm" );

        roveOutList = (ListPreference) getPreferenceScreen().findPreference( ROVE_OUT_PREF );
        roveOutList.setValue( "" + mRoveOutconfigVal );
        roveOutList.setSummary( "Threshold set to " + mRoveOutconfigVal + " dBm" );
    }

    // Store the values that the user has changed
    public void onSharedPreferenceChanged( final SharedPreferences sharedPreferences, final String key ) {
        KinLog.d( TAG, "Enter onSharedPreferenceChanged " );
        // Called for every changed key in this screen's shared preferences, including values this
        // class sets itself; each branch handles one of the four keys, and any other key does
        // nothing.
        if ( key.equals( ROVE_IN_PREF ) ) {
            KinLog.d( TAG, "Key ::" + key );
            final ListPreference roveInList = (ListPreference) getPreferenceScreen().findPreference( key );
            // The list's entry values must be integer strings, because the Integer.parseInt used
            // to save them has no catch, unlike the two text branches. Each save is a putInt
            // followed by an immediate commit.
            mRoveInVal = roveInList.getValue().toString();
            KinLog.d( TAG, "mRoveInVal ::" + mRoveInVal );
            roveInList.setSummary( "Threshold set to " + mRoveInVal + " dBm" );

            // Set config value
            mConfigurationService.putInt( "THRESHOLD_ROVEIN_CONFIG_SETTINGS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", Integer.parseInt( mRoveInVal ) );
            // Commit persistent settings
            mConfigurationService.commit();

        } else if ( key.equals( ROVE_OUT_PREF ) ) {
            KinLog.d( TAG, "Key ::" + key );
            roveOutList = (ListPreference) getPreferenceScreen().findPreference( key );
            mRoveOutVal = roveOutList.getValue().toString();
            KinLog.d( TAG, "mRoveOutVal ::" + mRoveOutVal );
            roveOutList.setSummary( "Threshold set to " + mRoveOutVal + " dBm" );

            // Set config value
            mConfigurationService.putInt( "THRESHOLD_ROVEOUT_CONFIG_SETTINGS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", Integer.parseInt( mRoveOutVal ) );
            // Commit persistent settings
            mConfigurationService.commit();
        } else if ( key.equals( HYSTERESIS_TIMER ) ) {
            int hysteresis_timer;

            // Save the value in the configuration service
            if ( !hysteresisTimerPref.getText().equals( "" ) ) {
                try {
                    // For example, "30" is saved as 30, while "-" throws NumberFormatException and
                    // the catch puts the stored timer back without saving.
                    hysteresis_timer = Integer.parseInt( hysteresisTimerPref.getText() );
                } catch ( final NumberFormatException e ) {
                    // Set the preference back to the stored value, which stays as it is
                    hysteresisTimerPref.setText( Integer.toString( mConfigurationService.getInt( "NETWORK_HYSTERESIS_TIMER.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", NgnConfigurationEntry.DEFAULT_NETWORK_HYSTERESIS_TIMER ) ) );
                    // Returning skips the write. The restoring setText fires this handler once
                    // more with the stored number, which is then parsed and committed unchanged.
                    return;
                }

                // Set config value
                mConfigurationService.putInt( "NETWORK_HYSTERESIS_TIMER.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", hysteresis_timer );
                // Commit persistent settings
                mConfigurationService.commit();
            } else {
                // An emptied field is refilled from the configuration service instead of being
                // saved; the refill again re-enters this handler with a valid number.
                hysteresisTimerPref.setText( Integer.toString( mConfigurationService.getInt( "NETWORK_HYSTERESIS_TIMER.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", NgnConfigurationEntry.DEFAULT_NETWORK_HYSTERESIS_TIMER ) ) );
            }
        } else if ( key.equals( ROVEIN_CELLULAR_RSSI ) ) {
            // Save the value in the configuration service
            int rovein_cellular_rssi;
            // Same rules as the timer: empty text or text that does not parse restores the stored
            // value, and anything else is saved and committed.
            if ( !roveInCellularRSSIPref.getText().equals( "" ) ) {
                try {
                    rovein_cellular_rssi = Integer.parseInt( roveInCellularRSSIPref.getText() );
                } catch ( final NumberFormatException e ) {
                    // Set the preference back to the stored value, which stays as it is
                    roveInCellularRSSIPref.setText( Integer.toString( mConfigurationService.getInt( "THRESHOLD_ROVEIN_CELLULAR_ENGMENU.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", NgnConfigurationEntry.DEFAULT_THRESHOLD_ROVEIN_CELLULAR_ENGMENU ) ) );
                    return;
                }

                KinLog.d( TAG, "rovein cellular rssi : " + rovein_cellular_rssi );
                // Set config value
                mConfigurationService.putInt( "THRESHOLD_ROVEIN_CELLULAR_ENGMENU.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", rovein_cellular_rssi );
                // Commit persistent settings
                mConfigurationService.commit();
            } else {
                roveInCellularRSSIPref.setText( Integer.toString( mConfigurationService.getInt( "THRESHOLD_ROVEIN_CELLULAR_ENGMENU.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", NgnConfigurationEntry.DEFAULT_THRESHOLD_ROVEIN_CELLULAR_ENGMENU ) ) );
            }
        }
    }

    @Override
    protected void onDestroy() {
        KinLog.d( TAG, "Enter onDestroy " );
        // Pairs with the registration in onCreate, so no change callback arrives after the
        // activity is destroyed.
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener( this );
        super.onDestroy();
    }

    /**
     * Attaches a watcher to a preference dialog's edit field; only onTextChanged does anything,
     * recording that the user typed.
     */
    private void addConfigurationListener( final EditText editText ) {
        editText.addTextChangedListener( new TextWatcher() {

            @Override
            public void afterTextChanged( final Editable s ) {
            }

            @Override
            public void beforeTextChanged( final CharSequence s, final int start, final int count, final int after ) {
            }

            @Override
            public void onTextChanged( final CharSequence s, final int start, final int before, final int count ) {
                // Set even if the dialog is later cancelled or the text ends up unchanged; the
                // only effect is an extra commit in onPause.
                mComputeConfiguration = true;
            }
        } );
    }

    @Override
    protected void onPause() {
        // Commits once more only after typing. A false return from commit is only logged, and the
        // flag is cleared either way, so the next pause does not commit again unless there is new
        // typing.
        if ( mComputeConfiguration ) {
            if ( !mConfigurationService.commit() ) {
                KinLog.e( TAG, "Failed to Commit() configuration" );
            }
            mComputeConfiguration = false;
        }
        super.onPause();
    }
}

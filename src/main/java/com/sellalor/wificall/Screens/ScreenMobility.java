/*
 * Shows a mobility menu built from screen_mobility whose two entries each open a further settings
 * screen: one opens ThresholdSettings and the other opens ScreenHandover. The screen stores no
 * settings of its own.
 */
package com.sellalor.wificall.Screens;

import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import com.sellalor.wificall.R;

public class ScreenMobility extends PreferenceActivity {
	private static final String RO_RI_PREF = "ro_ri_settings";
	private static final String HO_PREF = "ho_settings";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
        
        setTitle(R.string.str_mobility_title);
        
        addPreferencesFromResource(R.xml.screen_mobility);
        
        // Looked up by key, so the key must exist in screen_mobility or the listener call below
        // throws.
        Preference ro_riPref =
                this.getPreferenceScreen().findPreference(RO_RI_PREF);
        
        ro_riPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
        	@Override
			public boolean onPreferenceClick(Preference preference) {
				// Opens the threshold settings screen on top of this one. Returning true marks the
				// click as handled.
				startActivity(new Intent(ScreenMobility.this,ThresholdSettings.class));
				return true;
			}                    
        });
        
        Preference hoPref =
                this.getPreferenceScreen().findPreference(HO_PREF);
        
        hoPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
        	@Override
			public boolean onPreferenceClick(Preference preference) {
				// Opens the handover editor, which saves its own changes when it pauses.
				startActivity(new Intent(ScreenMobility.this,ScreenHandover.class));
				return true;
			}                    
        });
        
		
	}

}

/*
 * Shows an audio codec settings screen whose PCMA and PCMU checkboxes mirror single bits of one
 * integer codec mask kept in the shared configuration service. The mask is read once when the
 * activity is constructed. Each checkbox click flips its bit in that in-memory copy, writes the
 * whole mask back and commits it. Only after a successful commit is the stored mask handed to the
 * native SIP stack, so the stack and the saved settings change together.
 */
package com.sellalor.wificall.Screens;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import com.sellalor.wificall.R;
import com.selnevan.ello.activation.dto.KinLog;
import com.selnevan.ello.ngn.NgnEngine;
import com.selnevan.ello.ngn.services.INgnConfigurationService;
import com.selnevan.ello.ngn.utils.NgnConfigurationEntry;

import org.doubango.tinyWRAP.SipStack;
import org.doubango.tinyWRAP.tdav_codec_id_t;

public class ScreenCodecs extends PreferenceActivity {
	private static final String TAG = "SmartChat::ScreenCodecs";
	
	CheckBoxPreference codecPCMAPref = null;
	CheckBoxPreference codecPCMuPref = null;
	CheckBoxPreference codecG729Pref = null;
	CheckBoxPreference codecAMRNBBEPref = null;
	CheckBoxPreference codecAMRNBOAPref = null;
	CheckBoxPreference codecAMRWBBEPref = null;
	CheckBoxPreference codecAMRWBOAPref = null;
	CheckBoxPreference codecG722Pref = null;
	CheckBoxPreference codeciLBCPref = null;
	
	private static final String CODEC_PCMA_PREF = "codec_pcma";
	private static final String CODEC_PCMU_PREF = "codec_pcmu";
	private static final String CODEC_G729_PREF = "codec_g729";
	private static final String CODEC_AMR_NB_BE_PREF = "codec_amr_nb_be";
	private static final String CODEC_AMR_NB_OA_PREF = "codec_amr_nb_oa";
	private static final String CODEC_AMR_WB_BE_PREF = "codec_amr_wb_be";
	private static final String CODEC_AMR_WB_OA_PREF = "codec_amr_wb_oa";
	private static final String CODEC_G722_PREF = "codec_g722";
	private static final String CODEC_iLBC_PREF = "codec_ilbc";
	
	/**
	 * Field initializers run when the activity object is constructed, before onCreate, so the
	 * engine singleton must already be usable at that point.
	 */
	private final INgnConfigurationService mConfigurationService = NgnEngine.getInstance().getConfigurationService();
	/**
	 * In-memory copy of the codec bitmask, read only once per activity instance. Every click
	 * writes back this whole copy, so a mask changed elsewhere while the screen is open is
	 * overwritten by the next click.
	 */
	private int mCodecs = mConfigurationService.getInt("MEDIA_CODECS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry",
			NgnConfigurationEntry.DEFAULT_MEDIA_CODECS);
	
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setTitle(R.string.str_codecs_title);
        addPreferencesFromResource(R.xml.screen_codecs);
        
        // findPreference looks up by key, so the key must match an entry in screen_codecs or the
        // cast yields null and the next call throws.
        codecPCMAPref = (CheckBoxPreference)
                this.getPreferenceScreen().findPreference(CODEC_PCMA_PREF);
        
        // A codec is shown as enabled only when all bits of its id are set in the mask. For
        // example, if the id were 8 and the mask 12, then 12 & 8 == 8 and the box is checked.
        codecPCMAPref.setChecked((tdav_codec_id_t.tdav_codec_id_pcma.swigValue() & mCodecs) == tdav_codec_id_t.tdav_codec_id_pcma.swigValue());
        
        // The checkbox flips its own checked state on click. The listener keeps the mask in step
        // by flipping the same bit: with mask 12 and id 8 the result is 4, and clicking again
        // gives 12.
        codecPCMAPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
        	@Override
			public boolean onPreferenceClick(Preference preference) {
				// Toggle the PCMA bit in the codec mask
				if((mCodecs & tdav_codec_id_t.tdav_codec_id_pcma.swigValue()) == tdav_codec_id_t.tdav_codec_id_pcma.swigValue())
				  mCodecs &= ~tdav_codec_id_t.tdav_codec_id_pcma.swigValue();
				else
				  mCodecs |= tdav_codec_id_t.tdav_codec_id_pcma.swigValue();	
				
				// The full mask is stored, not just the changed bit. A failed commit is only
				// logged: the in-memory mask keeps the flip, but the native stack is left
				// unchanged.
				mConfigurationService.putInt("MEDIA_CODECS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", mCodecs);
				// Commit changes
				if (!mConfigurationService.commit()) {
					KinLog.e(TAG,"Failed to Compute() configuration");
				} else {
					// The mask is re-read from configuration rather than passing mCodecs, so the
					// stack receives exactly what was stored, or the default if the key is absent.
					KinLog.i(TAG, "PCMA SipStack.setCodecs_2 called");
					// Use configured codecs
				    SipStack.setCodecs_2(mConfigurationService.getInt("MEDIA_CODECS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry",
						NgnConfigurationEntry.DEFAULT_MEDIA_CODECS));
				}
					
				// Returning true marks the click as handled by this listener.
				return true;
			}     
        });
        
        codecPCMuPref = (CheckBoxPreference)
                this.getPreferenceScreen().findPreference(CODEC_PCMU_PREF);
        
        // Same all-bits test as for PCMA, applied to the PCMU id.
        codecPCMuPref.setChecked((tdav_codec_id_t.tdav_codec_id_pcmu.swigValue() & mCodecs) == tdav_codec_id_t.tdav_codec_id_pcmu.swigValue());
        
        // Mirrors the PCMA handler: flip the PCMU bit, store the whole mask, commit, and push it
        // to the stack only if the commit succeeded.
        codecPCMuPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
        	@Override
			public boolean onPreferenceClick(Preference preference) {
				// Toggle the PCMU bit in the codec mask
				if((mCodecs & tdav_codec_id_t.tdav_codec_id_pcmu.swigValue()) == tdav_codec_id_t.tdav_codec_id_pcmu.swigValue())
				  mCodecs &= ~tdav_codec_id_t.tdav_codec_id_pcmu.swigValue();
				else
				  mCodecs |= tdav_codec_id_t.tdav_codec_id_pcmu.swigValue();	
				
				mConfigurationService.putInt("MEDIA_CODECS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", mCodecs);
				// Commit changes
				if (!mConfigurationService.commit()) {
					KinLog.e(TAG, "Failed to Compute() configuration");
				} else {
					KinLog.i(TAG, "PCMU SipStack.setCodecs_2 called");
					// Use configured codecs
				    SipStack.setCodecs_2(mConfigurationService.getInt("MEDIA_CODECS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry",
						NgnConfigurationEntry.DEFAULT_MEDIA_CODECS));
				}
				return true;
			}
        });
	}

}

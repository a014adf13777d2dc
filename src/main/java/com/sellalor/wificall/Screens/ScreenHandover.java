/*
 * Edits the handover thresholds and mode with plain widgets instead of preferences. onCreate fills
 * four text fields and a status spinner from the configuration service, and only then attaches
 * change listeners. Those listeners set a shared dirty flag, which onPause reads to decide whether
 * to write the values back and commit them. Fields that do not parse keep their stored value.
 */
package com.sellalor.wificall.Screens;

import android.app.Activity;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import com.sellalor.wificall.R;
import com.selnevan.ello.activation.dto.KinLog;
import com.selnevan.ello.ngn.NgnEngine;
import com.selnevan.ello.ngn.services.INgnConfigurationService;
import com.selnevan.ello.ngn.utils.NgnConfigurationEntry;
import com.selnevan.ello.ngn.utils.NgnStringUtils;

public class ScreenHandover extends Activity{
	private static final String TAG = "SmartChat::ScreenHandover";
	
	private static final String CALL_STN_NUMBER = "call_stn_number";
	private static final String HANDOUT_RSSI = "handout_rssi";
	private static final String HANDOUT_STATUS = "handout_status";
	private EditText mEthandoverRSSI;
	private EditText mEtStn;
	private EditText mEtjitter;
	private EditText mEtPacket;
	private Spinner mHoStatus;
	
	/**
	 * Dirty flag: set by any text change or spinner selection, and cleared after onPause has
	 * saved.
	 */
	private boolean mComputeConfiguration = false;
	
	/**
	 * Spinner labels. A label's position is the number stored as the handout status: 0 Disabled, 1
	 * Automatic, 2 Manual.
	 */
	private static final String[] sSpinnerStatusItems = new String[] {
		"Disabled",
		"Automatic",
		"Manual"
    };
	
	private EditTextPreference handoutThresholdPref = null;
	private EditTextPreference callStnNumberPref = null;
	private EditTextPreference packetLossThresholdPref = null;
	private EditTextPreference jitterThresholdPref = null;
	
	private final INgnConfigurationService mConfigurationService = NgnEngine.getInstance().getConfigurationService();
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.screen_handover);

		setTitle(R.string.str_hoStatus_title);
		
		mEthandoverRSSI = (EditText)findViewById(R.id.screen_handover_editText_HandoverRSSI);
		mEtStn = (EditText)findViewById(R.id.screen_handover_editText_stn);
		mEtjitter = (EditText)findViewById(R.id.screen_handover_editText_jitter);
		mEtPacket = (EditText)findViewById(R.id.screen_handover_editText_packetLoss);
		mHoStatus = (Spinner) findViewById(R.id.screen_handover_spinner_status);
		
		// The fields are filled before their watchers are attached, so loading the stored values
		// does not mark the screen dirty.
		mEthandoverRSSI.setText(Integer.toString(mConfigurationService.getInt("THRESHOLD_HANDOUT_WIFI_RSSI.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry",
				NgnConfigurationEntry.DEFAULT_THRESHOLD_HANDOUT_WIFI_RSSI)));
		
		mEtStn.setText(mConfigurationService.getString("ENGMENU_CALL_STN_NUMBER.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry",
				""));
		// The jitter threshold is a float with a literal fallback of 1000, so it shows as "1000.0"
		// when unset.
		mEtjitter.setText(Float.toString(mConfigurationService.getFloat("HANDOUT_JITTER_THRESHOLD.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry",
				1000)));
		mEtPacket.setText(Integer.toString(mConfigurationService.getInt("HANDOUT_PACKET_LOSS_THRESHOLD.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry",
				NgnConfigurationEntry.DEFAULT_HANDOUT_PACKET_LOSS_THRESHOLD)));
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, 
				android.R.layout.simple_spinner_item, sSpinnerStatusItems);
		
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mHoStatus.setAdapter(adapter);
		// The stored status indexes the label array directly, so it must be 0 to 2.
		// getSpinnerIndex then finds that label's position, which is the same number because the
		// labels are distinct.
		mHoStatus.setSelection(getSpinnerIndex(sSpinnerStatusItems[mConfigurationService.getInt("HANDOUT_STATUS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry",
				NgnConfigurationEntry.DEFAULT_HANDOUT_STATUS)], sSpinnerStatusItems));
		
		//Add configuration listener	
		addConfigurationListener(mEthandoverRSSI);
		
		// These attach after the initial values are set, for the same reason as the RSSI field.
		addConfigurationListener(mEtStn);
		addConfigurationListener(mEtjitter);
		addConfigurationListener(mEtPacket);
		
		addConfigurationListener(mHoStatus);
	}
	
	@Override
	protected void onPause() {
		// Nothing is written unless some widget changed since the last save.
		if (mComputeConfiguration) {
		// Empty or non-numeric text (an empty RSSI field, "1.5" in an int field) keeps the
		// stored value.
		try {
			mConfigurationService.putInt("THRESHOLD_HANDOUT_WIFI_RSSI.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry",
					Integer.parseInt(mEthandoverRSSI.getText().toString().trim()));
		} catch (NumberFormatException e) {
			KinLog.e(TAG, "Invalid RSSI threshold: " + mEthandoverRSSI.getText());
		}
		// The STN number is saved as trimmed text with no validation, so an empty field stores an
		// empty string.
		mConfigurationService.putString("ENGMENU_CALL_STN_NUMBER.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry",
				mEtStn.getText().toString().trim());
		try {
			mConfigurationService.putFloat("HANDOUT_JITTER_THRESHOLD.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry",
					Float.parseFloat(mEtjitter.getText().toString().trim()));
		} catch (NumberFormatException e) {
			KinLog.e(TAG, "Invalid jitter threshold: " + mEtjitter.getText());
		}
		try {
			mConfigurationService.putInt("HANDOUT_PACKET_LOSS_THRESHOLD.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry",
					Integer.parseInt(mEtPacket.getText().toString().trim()));
		} catch (NumberFormatException e) {
			KinLog.e(TAG, "Invalid packet loss threshold: " + mEtPacket.getText());
		}
		// The status is saved as the selected position, matching how onCreate maps the stored
		// number back to a label.
		mConfigurationService.putInt("HANDOUT_STATUS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", 
				mHoStatus.getSelectedItemPosition());

		// Commit changes
		if (!mConfigurationService.commit()) {
			KinLog.e(TAG,"Failed to Commit() configuration");
			}
			// Cleared even when the commit fails, so a later pause does not retry until something
			// is edited again.
			mComputeConfiguration = false;
		}
		super.onPause();
		
	}
	
	/**
	 * Linear scan returning the position of the first label that NgnStringUtils.equals matches. If
	 * nothing matches, it falls back to 0, the first entry ("Disabled").
	 */
	protected int getSpinnerIndex(String value, String[] values) {
		for (int i = 0; i < values.length; i++) {
			if (NgnStringUtils.equals(value, values[i], true)) {
				return i;
			}
		}
		return 0;
	}
	
	/**
	 * Each keystroke counts as a change, even one that restores the original text, so the save in
	 * onPause still runs.
	 */
	private void addConfigurationListener(final EditText et) {
		et.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start,
					int before, int count) {
				// Only this callback sets the flag. The before and after callbacks are
				// deliberately empty.
				mComputeConfiguration = true;
			}
		});
	}
	
	protected void addConfigurationListener(final Spinner sp) {
		sp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// Any selection event marks the screen dirty, including choosing the item that is
				// already stored.
				mComputeConfiguration = true;
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}	
		});
	}

}

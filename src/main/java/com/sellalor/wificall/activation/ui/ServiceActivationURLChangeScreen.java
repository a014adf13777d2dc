/*
 * Lets the user view and edit the service activation settings: the stage 1 and stage 2 URLs, the
 * operator code, and the operator mode, which is either "CELL" or "INET" and is picked with two
 * radio buttons. onCreate picks a layout by display width, binds the views and fills them from the
 * values Utils returns. The radio listener and the copy button change only the oprMode field and
 * the text fields. Nothing is stored until back is pressed, when saveEnteredData writes the fields
 * to the engine's configuration service, but only if a mode is set.
 */
package com.sellalor.wificall.activation.ui;

import android.app.Activity;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;

import com.sellalor.wificall.R;
import com.sellalor.wificall.ui.Utils;
import com.selnevan.ello.Engine;
import com.selnevan.ello.activation.dto.KinLog;
import com.selnevan.ello.ngn.services.INgnConfigurationService;
import com.selnevan.ello.ngn.utils.NgnStringUtils;

public class ServiceActivationURLChangeScreen extends Activity {
	EditText mETStage1URL;
	EditText mETStage2URL;
	EditText mETOpCode;
	private static final String TAG = "SmartChat:ServiceActivationURLChangeScreen";
	/**
	 * Set in onCreate to match the chosen layout: 1 for widths up to 480 pixels, 2 above.
	 */
	private int screenSize = 1; // default value 1 for normal screen, 2 for
								// large screen
	private RadioButton cellularRadioButton = null;
	private RadioButton internetRadioButton = null;
	private String stage1URL = null;
	private String stage2URL = null;
	private String oprCode = null;
	/**
	 * Holds "CELL", "INET" or whatever mode value was loaded; saveEnteredData stores nothing while
	 * it is null or empty.
	 */
	private String oprMode = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		KinLog.i(TAG, "onCreate");
		Point size = new Point();
		int Measuredwidth = 0;
		int Measuredheight = 0;
		WindowManager windowManager = this.getWindowManager();
		// API 13 and later use Display.getSize; older releases use getWidth and getHeight. Both
		// give the default display's size in pixels.
		if (android.os.Build.VERSION.SDK_INT >= 13) {
			windowManager.getDefaultDisplay().getSize(size);
			Measuredwidth = size.x;
			Measuredheight = size.y;
		} else {
			Display display = windowManager.getDefaultDisplay();
			Measuredwidth = display.getWidth();
			Measuredheight = display.getHeight();
		}
		KinLog.d(TAG, "Measuredwidth =" + Measuredwidth + " Measuredheight= "
				+ Measuredheight);
		// A display 480 pixels wide gets the normal layout and one 481 wide gets the large one, so
		// both layouts must define every view id looked up below.
		if (Measuredwidth <= 480) {
			screenSize = 1;
			setContentView(R.layout.service_activation_urlchange_screen_normal);

		} else {
			screenSize = 2;
			setContentView(R.layout.service_activation_urlchange_screen);
		}
		mETStage1URL = (EditText) findViewById(R.id.ser_act_edit_access_url_stage1);
		mETStage2URL = (EditText) findViewById(R.id.ser_act_edit_access_url_stage2);
		mETOpCode = (EditText) findViewById(R.id.ser_act_opcode);
		cellularRadioButton = (RadioButton) findViewById(R.id.cellular_radio_button);
		cellularRadioButton.setOnClickListener(clickListner);
		internetRadioButton = (RadioButton) findViewById(R.id.internet_radio_button);
		internetRadioButton.setOnClickListener(clickListner);
		// Prefilling the fields means unchanged values are written back as they are when the
		// screen is saved.
		stage1URL = Utils.getServiceActivationURLStage1();
		stage2URL = Utils.getServiceActivationURLStage2();
		oprCode = Utils.getServiceActivationOprCode();
		oprMode = Utils.getServiceActivationOprMode();
		mETStage1URL.setText(stage1URL);
		mETStage2URL.setText(stage2URL);
		mETOpCode.setText(oprCode);
		// Any mode other than "CELL" or "INET" leaves both buttons unchecked, and oprMode keeps
		// that value until a button is tapped.
		if (oprMode.equals("CELL")) {
			cellularRadioButton.setChecked(true);
			internetRadioButton.setChecked(false);
		} else if (oprMode.equals("INET")) {
			cellularRadioButton.setChecked(false);
			internetRadioButton.setChecked(true);
		} else {
			cellularRadioButton.setChecked(false);
			internetRadioButton.setChecked(false);
		}

		Button copyButton = (Button) findViewById(R.id.btn_copy_url);
		copyButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Overwrites stage 2 with the current stage 1 text; it is only kept if back is
				// pressed afterwards.
				mETStage2URL.setText(mETStage1URL.getText().toString());
			}
		});

	}

	/**
	 * Shared by both radio buttons. Any id other than the cellular button counts as internet, and
	 * both buttons are set by hand so that exactly one stays checked.
	 */
	private final View.OnClickListener clickListner = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			if (v.getId() == R.id.cellular_radio_button) {
				oprMode = "CELL";
				cellularRadioButton.setChecked(true);
				internetRadioButton.setChecked(false);

			} else {
				oprMode = "INET";
				internetRadioButton.setChecked(true);
				cellularRadioButton.setChecked(false);

			}
			KinLog.i(TAG, "Selected Operator Mode : " + oprMode);
		}

	};

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	public void onBackPressed() {
		KinLog.i(TAG, "back button pressed");
		// Saves before super.onBackPressed finishes the activity, so edits are kept only when
		// leaving by back.
		saveEnteredData();
		super.onBackPressed();

	}

	/**
	 * With an empty mode, none of the four values is written, the URLs included; otherwise all are
	 * put and then committed once.
	 */
	public void saveEnteredData() {
		KinLog.i(TAG, "Enter SaveEnteredData currentOPMode is  " + oprMode);
		if (!NgnStringUtils.isNullOrEmpty(oprMode)) {
			INgnConfigurationService mConfigurationService = Engine
					.getInstance().getConfigurationService();
			mConfigurationService.putString(
					"OPERATOR_MODE.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", oprMode);
			mConfigurationService.putString(
					"ACTIVATION_URL_STAGE1.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry",
					mETStage1URL.getText().toString());
			String mStage2URL = mETStage2URL.getText().toString();
			// An empty stage 2 URL falls back to the stage 1 URL
			if ((mStage2URL == null) || mStage2URL.isEmpty()) {
				mConfigurationService.putString(
						"ACTIVATION_URL_STAGE2.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry",
						mETStage1URL.getText().toString());
			}else{
				mConfigurationService.putString(
						"ACTIVATION_URL_STAGE2.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry",
						mStage2URL);
			}
			// The operator code is stored even when the field is empty.
			mConfigurationService
					.putString(
							"OPERATOR_ID.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry",
							mETOpCode.getText().toString());
			KinLog.d(TAG, "Persisted Items are oprMode : "
					+ oprMode
					+ " URL1 :  "
					+ mETStage1URL.getText().toString()
					+ " URL2 : "
					+ mETStage2URL.getText().toString()
					+ " Code : "
					+ mETOpCode.getText().toString());
			mConfigurationService.commit();
		}

	}

}

/*
 * Builds an about screen that picks a layout by display width, shows the package version name, and
 * links to terms and privacy pages. On KitKat and later, when the app is not the default SMS app
 * and WiFi SMS is enabled, it may offer a dialog to become the default. A long press on the
 * version text opens a password dialog, and the matching text launches the engineering menu
 * activity. The dialog fields are read by click listeners that are built before the dialogs exist,
 * so each dialog is assigned before it is shown. A handler can also show and dismiss a
 * network-error popup.
 */
package com.sellalor.wificall.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.sellalor.wificall.R;
import com.sellalor.wificall.Screens.ScreenEngMenu;
import com.sellalor.wificall.ui.factory.DialogFactory;
import com.selnevan.ello.Engine;
import com.selnevan.ello.activation.dto.KinLog;
import com.selnevan.ello.ui.util.FeaturesUtil;
import com.selnevan.ello.ui.util.RegistrationRulesUtil;
import com.selnevan.ello.ui.util.UIUtils;

public class AboutView extends Activity {

	private static final String TAG = "SmartChat:AboutView";
	private AlertDialog cellularServiceDialog;
	/**
	 * Static, so the value lasts across instances of this activity in the same process; only the
	 * approve button sets it to true.
	 */
	private static boolean isDefaultPopUpVisible = false;
	private static final int TNC_POPUP_DISMISS = 1;
	private static final int TNC_POPUP_CREATE_NETWORK_ERROR = 2;

	private static final int TNC_POPUP_DISMISS_TIME = 3000;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView, which comes later in this method; requesting a window
		// feature after content is set throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		int Measuredheight = 0;
		int Measuredwidth = 0;
		Point size = new Point();
		WindowManager w = getWindowManager();

		// Display.getSize exists from API 13, so older devices fall back to the deprecated
		// getWidth and getHeight.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			w.getDefaultDisplay().getSize(size);
			Measuredwidth = size.x;
			Measuredheight = size.y;
		} else {
			Display d = w.getDefaultDisplay();
			Measuredwidth = d.getWidth();
			Measuredheight = d.getHeight();
		}

		KinLog.d(TAG, "Measuredwidth =" + Measuredwidth
				+ " Measuredheight= " + Measuredheight);

		// The width is in pixels: a 480x800 screen gets the normal layout, while a 720-wide screen
		// gets about_view_layout.
		if (Measuredwidth <= 480) {
			setContentView(R.layout.about_view_layout_normal);
		} else {
			setContentView(R.layout.about_view_layout);
		}

		TextView tv = (TextView) findViewById(R.id.str_version);

		// If the package lookup fails this stays a single space, so the label is followed by two
		// spaces.
		String version = " ";
		try {
			version = getPackageManager().getPackageInfo(
					getPackageName(), 0).versionName;
			// The check looks for "Android" anywhere, but the substring always drops the first
			// eight characters, so "Android-2.1" becomes "2.1".
			if (version.contains("Android"))
				version = version.substring(("Android-").length());
		} catch (PackageManager.NameNotFoundException e) {
			KinLog.e(TAG, "Get version name exception");
			e.printStackTrace();
		}

		String mString = getString(R.string.str_version);
		String result = new StringBuilder(mString).append(" ")
				.append(version).toString();
		tv.setText(result);
		tv.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				KinLog.i(TAG, "onLongClick");
				askEngMenuPwd();
				// Returning false leaves the long press unconsumed, so the framework may still
				// treat the release as a normal click.
				return false;
			}
		});

		TextView tv_tnc_view = (TextView) findViewById(R.id.tnc_view);
		
		tv_tnc_view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent startTAndCIntent = new Intent(
						AboutView.this, TermsAndConditionsActivity.class);
				// Both links open the same activity, and the boolean extra tells it which document
				// to show.
				startTAndCIntent.putExtra("display_t_and_c", true);
				startActivity(startTAndCIntent);
			}
		});
		
		TextView tv_pp_view = (TextView) findViewById(R.id.pp_view);
		tv_pp_view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent startTAndCIntent = new Intent(
						AboutView.this, TermsAndConditionsActivity.class);
				startTAndCIntent.putExtra("display_privacy_policy", true);
				startActivity(startTAndCIntent);
			}
		});
		
		if (UIUtils.hasKitKat() && !UIUtils.isDefaultSmsApp() && FeaturesUtil.isWiFiSMSEnabled(this)){
			showDefaultAppUI();
		}
	}
	/**
	 * Configuration key that all three dialog exits (approve, decline, back) set to true and
	 * commit.
	 */
	private static final String DEFAULT_SMS_UI_ACTION_IND = "USER_CONF_DEFAULT_SMS_SETTING_PREFS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry";
	/*
	 * This method will show UI to approve or disapprove this app as the
	 * default messaging application.
	 */
	private void showDefaultAppUI() {

		// Approving records the choice, asks the system to make this app the default SMS app, and
		// turns on a notification setting; the activity stays open.
		android.view.View.OnClickListener PositiveActionListener = new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				KinLog.i(TAG, "Approve Button clicked");
				Engine.getInstance().getConfigurationService()
						.putBoolean(DEFAULT_SMS_UI_ACTION_IND, true);
				Engine.getInstance().getConfigurationService().commit();

				UIUtils.setDefaultSmsApp(AboutView.this);

				Engine.getInstance()
						.getConfigurationService()
						.putBoolean(
								"NOTIFICATION_SETTINGS_PLAYTONE_VIBRATE_SMSMMS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry",
								true);

				isDefaultPopUpVisible = true;
				cellularServiceDialog.dismiss();
			}
		};
		
		// Declining records the choice, runs the disabled-messaging rules, and closes this
		// activity as well as the dialog.
		android.view.View.OnClickListener NegativeActionListener = new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				KinLog.i(TAG, "Cancel Button clicked");
				Engine.getInstance().getConfigurationService()
						.putBoolean(DEFAULT_SMS_UI_ACTION_IND, true);
				Engine.getInstance().getConfigurationService().commit();

				RegistrationRulesUtil.onDefaultMessagingDisabled(AboutView.this);
				cellularServiceDialog.dismiss();
				finish();
			}
		};

		boolean isSMSOverIPEnabled = Engine.getInstance()
				.getConfigurationService().getBoolean("WIFI_SMS_CONFIG_PREFS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", false);

		//If Sms over IP has been disabled, there is no need for approving or disapproving.
		//Display no UI.
		KinLog.i(TAG, "SMS_OVER_IP value is "+isSMSOverIPEnabled);
		// The setting is read with false as the default, so the dialog appears only when WiFi SMS
		// has been stored as on.
		if (isSMSOverIPEnabled) {
			cellularServiceDialog = (AlertDialog) DialogFactory
					.dialogWithTwoButtonsAndBoldMessage(this,
							getString(R.string.title_default_sms_app),
							getString(R.string.message_default_sms_app), null,
							PositiveActionListener, NegativeActionListener, 0,
							R.string.yes, R.string.no);
	
			// Touching outside the dialog does not close it, so the user has to make a choice.
			cellularServiceDialog.setCanceledOnTouchOutside(false);
			cellularServiceDialog.show();
	
			// Returns true for every key, so the dialog's own back handling never runs; back takes
			// the same path as the No button.
			cellularServiceDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					if(keyCode == KeyEvent.KEYCODE_BACK) {
						KinLog.i(TAG, "Back Button clicked");
						Engine.getInstance().getConfigurationService()
								.putBoolean(DEFAULT_SMS_UI_ACTION_IND, true);
						Engine.getInstance().getConfigurationService().commit();
	
						RegistrationRulesUtil.onDefaultMessagingDisabled(AboutView.this);
						cellularServiceDialog.dismiss();
						finish();
					}
					return true;
				}
			 });
		} else {
			RegistrationRulesUtil.roveInWhenSMSoIPNotEnabled();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		KinLog.i(TAG, "onPause Enter");
	}

	@Override
	protected void onResume() {

		KinLog.i(TAG, "onResume");
		ImageView notificationImg = (ImageView) findViewById(R.id.about_screen_wifi_icon);
		// The header icon follows the IP calling feature flag, and it is checked on every resume
		// so it reflects changes made while the screen was in the background.
		if(notificationImg != null && FeaturesUtil.isIPCallingEnabled()) {
			notificationImg.setBackgroundResource(R.drawable.status_notification_ello_call);
		} else if (notificationImg != null) {
			notificationImg.setBackgroundResource(R.drawable.ic_launcher_wifi_calling);
		}
		super.onResume();
	}

	/**
	 * Package-level field read by the OK and Cancel listeners; it is assigned before show, so it
	 * is set by the time either button can be clicked.
	 */
	AlertDialog alertDialog = null;

	private void askEngMenuPwd() {
		DialogFactory mDialogFactory = 
				new DialogFactory (AboutView.this, R.id.default_ok, R.id.default_cancel);

		final EditText t = (EditText) mDialogFactory.view.findViewById(R.id.body_text);

		View.OnClickListener mOkClick = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (t != null) {
					String Pwd = t.getText().toString();
					// The comparison is exact and case-sensitive; any other input only logs and
					// closes the dialog.
					if (Pwd.equals("engmenu")) {
						showEngMenu();
					} else
						KinLog.i(TAG, "Wrong password entered");
					// Cancel happens inside the null check, so if the layout has no body_text
					// field, OK does nothing and the dialog stays open.
					alertDialog.cancel();
				}
			}
		};

		View.OnClickListener mCancelClick = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				alertDialog.cancel();
			}
		};

		alertDialog = (AlertDialog) mDialogFactory.getDialogWithTwoButtons(AboutView.this, mOkClick, mCancelClick);
		alertDialog.show();
	}

	private void showEngMenu() {
		Intent intent = new Intent(AboutView.this, ScreenEngMenu.class);
		startActivity(intent);
	}

	/**
	 * Created during construction on the main thread, so messages run on the main looper. Message
	 * 2 builds a popup with no buttons, and message 1 dismisses the most recent popup that was
	 * built.
	 */
	Handler mTncAlertHanlder = new Handler() {
		AlertDialog mAlert = null;

		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case TNC_POPUP_DISMISS:
				if (mAlert != null) {
					mAlert.dismiss();
				}
				break;

			case TNC_POPUP_CREATE_NETWORK_ERROR: {
				// The constructor that takes a theme id needs API 11.
				AlertDialog.Builder builderNetwork = new AlertDialog.Builder(
						AboutView.this, AlertDialog.THEME_HOLO_LIGHT);

				LayoutInflater inflaterNetwork = LayoutInflater
						.from(builderNetwork.getContext());
				View customDialogViewNetwork = inflaterNetwork.inflate(
						R.layout.custom_alert_popup_no_button, null, false);
				((TextView) customDialogViewNetwork
						.findViewById(R.id.alertText))
						.setText(R.string.network_error);

				builderNetwork.setView(customDialogViewNetwork);

				// Each network-error message replaces mAlert, so a later dismiss closes only the
				// newest popup.
				mAlert = builderNetwork.create();
				mAlert.show();
			}
				break;
			}
		}
	};

}

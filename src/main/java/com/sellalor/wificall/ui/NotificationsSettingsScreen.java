/*
 * Drives a settings screen for notifications: an on/off toggle, a notification-tone row and a
 * vibrate row, all backed by the engine's configuration service. initView reads the stored values
 * and paints the rows. Touches on the rows go through one shared touch listener to actionDown,
 * which gives the pressed look and saves vibrate choices, and to actionUp, which restores the look
 * and opens a dialog. The ringtone dialog lists the default tone, a silent entry and the system
 * notification tones, and saves the picked URI on OK. Dialogs and preview playback are closed in
 * onPause and onDestroy, and onResume refreshes the tone label.
 */
package com.sellalor.wificall.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.sellalor.wificall.R;
import com.selnevan.ello.activation.dto.KinLog;
import com.selnevan.ello.ngn.NgnApplication;
import com.selnevan.ello.ngn.NgnEngine;
import com.selnevan.ello.ngn.services.INgnConfigurationService;
import com.selnevan.ello.ui.util.UIUtils;

public class NotificationsSettingsScreen extends Activity implements View.OnClickListener {

	private final static String TAG = "SmartChat::NotificationsSettingsScreen";

	/**
	 * Set in onCreate before initView and used by nearly every method, so none of them may run
	 * before onCreate.
	 */
	private INgnConfigurationService ngnConfigService = null;
	/**
	 * Replaced each time the ringtone dialog opens and null until the first time. This is why
	 * onPause, onDestroy and the cancel listener check it before stopping preview playback.
	 */
	private RingtonePickerListAdapter ringtoneListAdapter;

	/**
	 * Bound only by showVibrateModeDialog to views in the vibrate dialog, and null before it first
	 * opens. actionDown uses them for the vibrate option ids, which only that dialog's views can
	 * send.
	 */
	private RadioButton listItem1RadioBtn = null;
	private RadioButton listItem2RadioBtn = null;   
	private RadioButton listItem3RadioBtn = null;

	/**
	 * Each holds the most recently created dialog of its kind, or null if none has been shown yet;
	 * the lifecycle methods dismiss them.
	 */
	private Dialog alertDialogVibrate = null;
	private Dialog alertDialogRingtone = null;

	
	/**
	 * Shared by the two settings rows and the six option views of the vibrate dialog, so the
	 * handler routes by view id. Touch-down goes to actionDown and touch-up to actionUp, while
	 * moves and cancels are ignored.
	 */
	private final View.OnTouchListener touchListner = new View.OnTouchListener() {
		@Override
		public boolean onTouch(final View v, MotionEvent event) {
			 
			
			int action = event.getAction();

			KinLog.d(TAG, "OnTouchListener touchListner; action : "
					+ action);

			switch (action) {
			case MotionEvent.ACTION_UP:
				actionUp(v.getId());
				break;

			case MotionEvent.ACTION_DOWN:
				actionDown(v.getId());
				break;

			default:
				break;
			}
			// return true indicates that we processed the event and don't need
			// any other callback
			return true;
		}
	};

	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		KinLog.i(TAG, "onCreate");
		super.onCreate(savedInstanceState);
		// Must come before setContentView, because Android only accepts window features requested
		// before the content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.notification_settings_screen);
		ngnConfigService = NgnEngine.getInstance().getConfigurationService();

		// initView reads ngnConfigService, so the service lookup above must stay first.
		initView();
	}

	private void initView() {
		KinLog.i(TAG, "initView");

		// The toggle is handled by onClick, while the two rows use touch events so actionDown can
		// give them a pressed look on touch-down.
		final ToggleButton tglNotificationBtn = (ToggleButton) findViewById(R.id.notification_toggle);
		tglNotificationBtn.setEnabled(true);
		tglNotificationBtn.setOnClickListener(this);
		
		final TextView notificationToneHeader = (TextView) findViewById(R.id.notification_tone_header);
		notificationToneHeader
				.setTextColor(getResources().getColor(
						R.color.settings_list_item_message));

		final TextView notificationToneType = (TextView) findViewById(R.id.notification_tone_type);
		notificationToneType.setTextColor(getResources().getColor(
				R.color.settings_list_item_message));

		final LinearLayout notificationToneLayout = (LinearLayout) findViewById(R.id.notification_tone_layout);
		notificationToneLayout.setOnTouchListener(touchListner);
		
		// Fills the tone label from the stored ringtone value; onResume calls the same method
		// again.
		setNotificationType();

		final TextView vibrateHeader = (TextView) findViewById(R.id.vibrate_header);
		vibrateHeader.setTextColor(getResources().getColor(
				R.color.settings_list_item_message));

		final TextView vibrateType = (TextView) findViewById(R.id.vibrate_type);
		vibrateType.setTextColor(getResources().getColor(
				R.color.settings_list_item_message));

		final LinearLayout vibrateLayout = (LinearLayout) findViewById(R.id.vibrate_layout);
		vibrateLayout.setOnTouchListener(touchListner);

		// Vibrate modes are stored as 0 (always), 1 (only when silent) and 2 (never), with 1 used
		// when nothing is stored. Any other value leaves the label as the layout set it.
		final int vibrateMode = ngnConfigService.getInt(
				"NOTIFICATION_SETTINGS_VIBRATE.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry",
				1);

		switch (vibrateMode) {
		case 0:
			vibrateType
					.setText(R.string.vibrate_settings_list_item_always);
			break;
		case 1:
			vibrateType
					.setText(R.string.vibrate_settings_list_item_only_when_silent);
			break;
		case 2:
			vibrateType
					.setText(R.string.vibrate_settings_list_item_never);
			break;

		default:
			break;
		}
		
		// Notifications count as enabled when nothing is stored. Passing false as the second
		// argument applies the colors, enabled state and stored flag without sending the update
		// broadcast that a user toggle sends.
		boolean tglState = ngnConfigService.getBoolean("NOTIFICATION_SETTING_STATE.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry",
											true);
		if (tglState) {
			setNotifications(true,false);
		} else {
			setNotifications(false,false);
		}
		
	}

	// set Display text on Notification Tone
	private void setNotificationType() {
		// Resolves the label in three cases. An empty stored value means the system default
		// notification tone. A value equal to the silent string resource shows the silent label.
		// Anything else is parsed as a URI and its title is looked up through RingtoneManager,
		// with the ringtone_picker_default_ringtone_silent text shown when no ringtone or title is
		// found.
		KinLog.i(TAG, "setNotificationType");

		final String ringtonePrefUri = ngnConfigService.getString(
				"NOTIFICATION_SETTINGS_RINGTONE.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry",
				"");
		KinLog.i(TAG, "ringtonePrefUri : " + ringtonePrefUri);

		Uri ringToneUri;
		if (ringtonePrefUri != null) {
			if (ringtonePrefUri.isEmpty()) {
				ringToneUri = RingtoneManager
						.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			} else {
				ringToneUri = Uri.parse(ringtonePrefUri);
			}
		} else {
			ringToneUri = RingtoneManager
					.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION); 
		}
		
		final TextView notificationToneType = (TextView) findViewById(R.id.notification_tone_type);
		// The silent choice is stored as the text of the silent string resource, not as a real
		// URI, so it is recognized by comparing against that text, ignoring case.
		if(!ringtonePrefUri.equalsIgnoreCase(getResources().getString(
				R.string.ringtone_picker_silent_ringtone))){
			Ringtone ringtone = RingtoneManager.getRingtone(
					NotificationsSettingsScreen.this, ringToneUri);
			if (ringtone != null) {
				String ringtoneTitle = ringtone
						.getTitle(NotificationsSettingsScreen.this);
				if (ringtoneTitle != null && !ringtoneTitle.isEmpty()) {
					notificationToneType.setText(ringtoneTitle);
				} else {
					notificationToneType
							.setText(getResources()
									.getString(
											R.string.ringtone_picker_default_ringtone_silent));
				}
			} else {
				notificationToneType
						.setText(getResources()
								.getString(
										R.string.ringtone_picker_default_ringtone_silent));
			}
		}else{
			notificationToneType
			.setText(getResources()
					.getString(
							R.string.ringtone_picker_silent_ringtone));
		}
	}

	/**
	 * Runs on touch-up: restores the normal colors and background of a settings row and opens that
	 * row's dialog. Touch-ups on the vibrate dialog's options do nothing here, since actionDown
	 * already applied those choices.
	 */
	private void actionUp(int resId) {
		KinLog.d(TAG, "actionUp : resId : " + resId);

		final TextView notificationToneHeader = (TextView) findViewById(R.id.notification_tone_header);
		final TextView notificationToneType = (TextView) findViewById(R.id.notification_tone_type);
		final LinearLayout notificationToneLayout = (LinearLayout) findViewById(R.id.notification_tone_layout);

		final TextView vibrateHeader = (TextView) findViewById(R.id.vibrate_header);
		final LinearLayout vibrateLayout = (LinearLayout) findViewById(R.id.vibrate_layout);
		final TextView vibrateType = (TextView) findViewById(R.id.vibrate_type);

		switch (resId) {

		case R.id.notification_tone_layout:
			notificationToneHeader.setTextColor(getResources().getColor(
					R.color.settings_list_item_header));
			notificationToneType.setTextColor(getResources().getColor(
					R.color.settings_list_item_message));
			notificationToneLayout.setBackgroundColor(getResources().getColor(
					R.color.settings_screen_bg));
			showRingtoneDialog();
			break;
		case R.id.vibrate_layout:
			vibrateHeader.setTextColor(getResources().getColor(
					R.color.settings_list_item_header));
			vibrateType.setTextColor(getResources().getColor(
					R.color.settings_list_item_message));
			vibrateLayout.setBackgroundColor(getResources().getColor(
					R.color.settings_screen_bg));
			showVibrateModeDialog();
			break;
		case R.id.vibrate_option_list_always_layout:
		case R.id.vibrate_options_list_always_radio_button:
		case R.id.vibrate_option_list_only_when_silent_layout:
		case R.id.vibrate_options_list_only_when_silent_radio_button:
		case R.id.vibrate_option_list_never_layout:
		case R.id.vibrate_options_list_never_radio_button:
			break;
		default:
			break;
		}
	}

	/**
	 * Runs on touch-down. A settings row gets the pressed look; a vibrate option checks only its
	 * own radio button, updates the row label and stores the matching mode number. Each option has
	 * two ids, its row layout and its radio button, so a touch on either one counts.
	 */
	private void actionDown(int resId) {
		KinLog.d(TAG, "actionDown : resId : " + resId);

		final TextView notificationToneHeader = (TextView) findViewById(R.id.notification_tone_header);
		final TextView notificationToneType = (TextView) findViewById(R.id.notification_tone_type);
		final LinearLayout notificationToneLayout = (LinearLayout) findViewById(R.id.notification_tone_layout);

		final TextView vibrateHeader = (TextView) findViewById(R.id.vibrate_header);
		final LinearLayout vibrateLayout = (LinearLayout) findViewById(R.id.vibrate_layout);
		final TextView vibrateType = (TextView) findViewById(R.id.vibrate_type);

		switch (resId) {

		case R.id.notification_tone_layout:
			notificationToneHeader.setTextColor(getResources().getColor(
					R.color.white));
			notificationToneType.setTextColor(getResources().getColor(
					R.color.white));
			notificationToneLayout.setBackgroundDrawable(getResources()
					.getDrawable(
							R.drawable.conversation_list_background_pressed));
			break;
		case R.id.vibrate_layout:
			vibrateHeader.setTextColor(getResources()
					.getColor(R.color.white));
			vibrateType.setTextColor(getResources()
					.getColor(R.color.white));
			vibrateLayout.setBackgroundDrawable(getResources()
					.getDrawable(
							R.drawable.conversation_list_background_pressed));
			break;
		case R.id.vibrate_option_list_always_layout:
		case R.id.vibrate_options_list_always_radio_button:
			// Relies on showVibrateModeDialog having bound the radio button fields; these ids only
			// exist in that dialog's layout.
			listItem1RadioBtn.setChecked(true);
			listItem2RadioBtn.setChecked(false);
			listItem3RadioBtn.setChecked(false);
			vibrateType
					.setText(R.string.vibrate_settings_list_item_always);
			ngnConfigService
					.putInt(
							"NOTIFICATION_SETTINGS_VIBRATE.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry",
							0);
			break;

		case R.id.vibrate_option_list_only_when_silent_layout:
		case R.id.vibrate_options_list_only_when_silent_radio_button:
			listItem1RadioBtn.setChecked(false);
			listItem2RadioBtn.setChecked(true);
			listItem3RadioBtn.setChecked(false);
			vibrateType
					.setText(R.string.vibrate_settings_list_item_only_when_silent);
			ngnConfigService
					.putInt(
							"NOTIFICATION_SETTINGS_VIBRATE.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry",
							1);
			break;

		case R.id.vibrate_option_list_never_layout:
		case R.id.vibrate_options_list_never_radio_button:
			listItem1RadioBtn.setChecked(false);
			listItem2RadioBtn.setChecked(false);
			listItem3RadioBtn.setChecked(true);
			vibrateType
					.setText(R.string.vibrate_settings_list_item_never);
			ngnConfigService
					.putInt(
							"NOTIFICATION_SETTINGS_VIBRATE.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry",
							2);
			break;
		default:
			break;
		}
		
		// Runs after every touch-down whatever the id, so a row press also commits and dismisses
		// the last vibrate dialog if there is one. For an option touch this closes the open dialog
		// right after the choice is stored.
		ngnConfigService.commit();
		if(alertDialogVibrate!=null)
		alertDialogVibrate.dismiss();
	}

	/**
	 * Builds a fresh vibrate dialog from a newly inflated layout each time, rebinding the three
	 * radio button fields and attaching the shared touch listener to each option's layout and
	 * radio button. The stored mode, 1 by default, checks one radio button and rewrites the row
	 * label before the dialog is shown.
	 */
	public void showVibrateModeDialog() {
		
		KinLog.i(TAG, "showVibrateModeDialog()");
		
		LayoutInflater inflator = (LayoutInflater) this
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		KinLog.d(TAG, "inflator : " + inflator);
		View mView = inflator.inflate(
				R.layout.settings_list_item_vibrate_mode_options, null);


	
		listItem1RadioBtn = (RadioButton) mView
				.findViewById(R.id.vibrate_options_list_always_radio_button);
		listItem1RadioBtn.setOnTouchListener(touchListner);
		RelativeLayout listItem1Layout = (RelativeLayout) mView
				.findViewById(R.id.vibrate_option_list_always_layout);
		listItem1Layout.setOnTouchListener(touchListner);

		listItem2RadioBtn = (RadioButton) mView
				.findViewById(R.id.vibrate_options_list_only_when_silent_radio_button);
		listItem2RadioBtn.setOnTouchListener(touchListner);
		RelativeLayout listItem2Layout = (RelativeLayout) mView
				.findViewById(R.id.vibrate_option_list_only_when_silent_layout);
		listItem2Layout.setOnTouchListener(touchListner);

		listItem3RadioBtn = (RadioButton) mView
				.findViewById(R.id.vibrate_options_list_never_radio_button);
		listItem3RadioBtn.setOnTouchListener(touchListner);
		RelativeLayout listItem3Layout = (RelativeLayout) mView
				.findViewById(R.id.vibrate_option_list_never_layout);
		listItem3Layout.setOnTouchListener(touchListner);

		Button alertDialogVibrateCancelBtn = (Button) mView
				.findViewById(R.id.alert_dialog_cancel);
		// The cancel button only closes the dialog and stores nothing, because choices were
		// already saved on touch-down.
		alertDialogVibrateCancelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(alertDialogVibrate!=null){
				alertDialogVibrate.dismiss();
				}
			}
		});

		final int vibrateMode = ngnConfigService.getInt(
				"NOTIFICATION_SETTINGS_VIBRATE.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry",
				1);
		final TextView vibrateType = (TextView) findViewById(R.id.vibrate_type);
		switch (vibrateMode) {
		case 0:
			listItem1RadioBtn.setChecked(true);
			listItem2RadioBtn.setChecked(false);
			listItem3RadioBtn.setChecked(false);
			vibrateType
					.setText(R.string.vibrate_settings_list_item_always);
			break;
		case 1:
			listItem1RadioBtn.setChecked(false);
			listItem2RadioBtn.setChecked(true);
			listItem3RadioBtn.setChecked(false);
			vibrateType
					.setText(R.string.vibrate_settings_list_item_only_when_silent);
			break;
		case 2:
			listItem1RadioBtn.setChecked(false);
			listItem2RadioBtn.setChecked(false);
			listItem3RadioBtn.setChecked(true);
			vibrateType
					.setText(R.string.vibrate_settings_list_item_never);
			break;

		default:
			break;
		}

		AlertDialog.Builder builderVibrate = new AlertDialog.Builder(this);

		

		builderVibrate.setView(mView);
		alertDialogVibrate = builderVibrate.create();
		alertDialogVibrate.show();
		
	}

	/**
	 * Builds the tone list in a fixed order: index 0 is the system default notification tone,
	 * index 1 is the silent entry, and the system's notification tones follow from index 2. The
	 * stored value decides which index starts selected.
	 */
	private void showRingtoneDialog() {
		KinLog.i(TAG, "showRingtoneDialog()");
		ringtoneListAdapter = new RingtonePickerListAdapter(
				NotificationsSettingsScreen.this);

		// Stays -1 when the stored value matches none of the entries.
		int selectionIndex = -1;
		View view = getLayoutInflater().inflate(
				R.layout.settings_list_layout_ringtone_picker, null);
		ListView ringtoneList = (ListView) view
				.findViewById(R.id.ringtone_picker_list);

		// Setting the notification type makes the cursor below list only notification tones.
		RingtoneManager ringtoneManager = new RingtoneManager(this);
		ringtoneManager.setType(RingtoneManager.TYPE_NOTIFICATION);

		final String ringtonePrefUri = ngnConfigService.getString(
				"NOTIFICATION_SETTINGS_RINGTONE.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry",
				"");

		RingToneInfo ringToneDefaultPreference = new RingToneInfo();
		Uri ringtoneDefaultUri = RingtoneManager
				.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		// The default entry stores the default URI itself, not the tone it currently points to, so
		// setNotificationType resolves it to whatever the default is at the time it runs.
		ringToneDefaultPreference.ringtoneUri = ringtoneDefaultUri.toString();

		Ringtone ringtone = RingtoneManager.getRingtone(this,
				ringtoneDefaultUri);
		if (ringtone != null) {
			String ringtoneTitle = ringtone.getTitle(NotificationsSettingsScreen.this);
			if (ringtoneTitle != null && !ringtoneTitle.isEmpty()) {
				ringToneDefaultPreference.ringtoneName = ringtoneTitle;
			} else {
				ringToneDefaultPreference.ringtoneName = getResources()
						.getString(R.string.ringtone_picker_default_ringtone_silent);
			}
			KinLog.d(TAG, "ringtoneTitle : " + ringtoneTitle);
		} else {
			ringToneDefaultPreference.ringtoneName = getResources().getString(
					R.string.ringtone_picker_default_ringtone_silent);
		}
		
		ringtoneListAdapter.add(ringToneDefaultPreference);
		
		RingToneInfo ringToneSilentPreference = new RingToneInfo();
		ringToneSilentPreference.ringtoneUri = getResources().getString(
				R.string.ringtone_picker_silent_ringtone);
		ringToneSilentPreference.ringtoneName = getResources().getString(
				R.string.ringtone_picker_silent_ringtone);
		
		ringtoneListAdapter.add(ringToneSilentPreference);
		
		// An empty stored value, or one equal to the default URI, selects index 0; the silent
		// string selects index 1. Both comparisons ignore case.
		if ((ringtonePrefUri != null && ringtonePrefUri.isEmpty())
				|| ringtonePrefUri
						.equalsIgnoreCase(ringToneDefaultPreference.ringtoneUri)) {
			selectionIndex = 0;
		}else if (ringtonePrefUri
				.equalsIgnoreCase(ringToneSilentPreference.ringtoneUri)) {
			selectionIndex = 1;
		}

		// RingtoneManager's cursor has the row id in column 0, the title in column 1 and the base
		// URI in column 2, so each tone URI is built as base URI, a slash, then the id.
		Cursor ringtonesCursor = ringtoneManager.getCursor();
		if (ringtonesCursor != null) {
			try {
				if (ringtonesCursor.getCount() > 0) {
					while (ringtonesCursor.moveToNext()) {
						RingToneInfo ringTonePreference = new RingToneInfo();
						String path = ringtonesCursor.getString(2) + "/"
								+ ringtonesCursor.getInt(0);
						KinLog.d(TAG, "path : " + path);
						ringTonePreference.ringtoneUri = path;

						if (ringtonePrefUri
								.equalsIgnoreCase(ringTonePreference.ringtoneUri)) {
							// The adapter's count before the add equals the index this entry will
							// get. For example, the third cursor row follows default, silent and
							// two tones, so the count is 4 and the entry lands at index 4.
							selectionIndex = ringtoneListAdapter.getCount();
						}

						String ringToneTitle = ringtonesCursor.getString(1);
						ringTonePreference.ringtoneName = ringToneTitle;
						KinLog.d(TAG, "ringToneTitle : " + ringToneTitle);

						ringtoneListAdapter.add(ringTonePreference);
					}
				}
			} catch (Exception e) {
				// A failure while reading rows is only logged. Entries added before it stay in the
				// list, and the dialog still opens.
				KinLog.e(TAG, "Exception in ringtoneManager cursor: "
						+ e.getMessage());
			}
		}

		KinLog.d(TAG, "selectionIndex : " + selectionIndex);
		ringtoneListAdapter.setSelectedIndex(selectionIndex);

		ringtoneList.setAdapter(ringtoneListAdapter);

		AlertDialog.Builder builderRingtone = new AlertDialog.Builder(this);

		builderRingtone.setView(view);
		alertDialogRingtone = builderRingtone.create();
		// Cancelling with the back key or a touch outside the dialog skips both buttons, so
		// playback from the adapter is stopped here as well.
		alertDialogRingtone.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				KinLog.i(TAG, "onCancel");
				if (ringtoneListAdapter != null) {
					ringtoneListAdapter.stopRingTonePlay();
				}
			}
		});

		Button okButton = (Button) view
				.findViewById(R.id.alert_dialog_ringtone_picker_ok);
		// Saves the adapter's current selection: its name goes to the row label and its URI string
		// goes to configuration, committed at once. setNotificationType later reads that same key.
		okButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				KinLog.d(TAG, "okButton");

				final TextView notificationToneType = (TextView) findViewById(R.id.notification_tone_type);

				RingToneInfo ringTonePreference = ringtoneListAdapter
						.getItem(ringtoneListAdapter.getSelectedIndex());
				notificationToneType.setText(ringTonePreference.ringtoneName);
				ngnConfigService.putString(
						"NOTIFICATION_SETTINGS_RINGTONE.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry",
						ringTonePreference.ringtoneUri);
				ngnConfigService.commit();
				ringtoneListAdapter.stopRingTonePlay();

				alertDialogRingtone.dismiss();
			}
		});

		Button cancelButton = (Button) view
				.findViewById(R.id.alert_dialog_ringtone_picker_cancel);
		// dismiss() does not fire the cancel listener, so both buttons stop preview playback
		// themselves.
		cancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				KinLog.d(TAG, "cancelButton");
				ringtoneListAdapter.stopRingTonePlay();
				alertDialogRingtone.dismiss();
			}
		});

		alertDialogRingtone.show();
		
	}

	/**
	 * Applies the on or off state. It sets the toggle's checked state, enables or disables both
	 * rows with matching text colors, and stores and commits the flag. The update broadcast is
	 * sent only when isInit is true, with playTone and displayTicker both false.
	 */
	private void setNotifications(boolean notificationEnabled, boolean isInit) {
		KinLog.d(TAG, "setNotifications : notificationEnabled : "
				+ notificationEnabled + " isInit : " + isInit);
		
		final TextView notificationToneHeader = (TextView) findViewById(R.id.notification_tone_header);
		final TextView notificationToneType = (TextView) findViewById(R.id.notification_tone_type);
		final LinearLayout notificationToneLayout = (LinearLayout) findViewById(R.id.notification_tone_layout);

		final TextView vibrateHeader = (TextView) findViewById(R.id.vibrate_header);
		final LinearLayout vibrateLayout = (LinearLayout) findViewById(R.id.vibrate_layout);
		final ToggleButton tglNotificationBtn = (ToggleButton) findViewById(R.id.notification_toggle);
		final TextView vibrateType = (TextView) findViewById(R.id.vibrate_type);
	
		if (notificationEnabled) {
			tglNotificationBtn.setChecked(true);
			notificationToneLayout.setEnabled(true);
			vibrateLayout.setEnabled(true);

			vibrateHeader.setTextColor(getResources().getColor(
					R.color.settings_list_item_header));
			vibrateType.setTextColor(getResources().getColor(
					R.color.settings_list_item_message));

			notificationToneHeader.setTextColor(getResources().getColor(
					R.color.settings_list_item_header));
			notificationToneType.setTextColor(getResources().getColor(
					R.color.settings_list_item_message));

			
			 // When UIUtils reports the app as the default SMS app, true is passed without reading
			 // the stored SMS/MMS tone-and-vibrate flag, which itself defaults to true.
			 if(UIUtils.isDefaultSmsApp()){
	        	  setPlayToneVibrateMode(true);
	          }else{
	        	  // If SMS/MMS PlayTone and Vibration is enabled
			boolean playtoneVibMode = ngnConfigService.getBoolean(
					"NOTIFICATION_SETTINGS_PLAYTONE_VIBRATE_SMSMMS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry",
					true);
			if (playtoneVibMode) {
				setPlayToneVibrateMode(true);
			} else {
				setPlayToneVibrateMode(false);
			}
	          }

			ngnConfigService.putBoolean(
					"NOTIFICATION_SETTING_STATE.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", true);
			ngnConfigService.commit();
            
		} else {
			tglNotificationBtn.setChecked(false);
			// A disabled view does not pass touches to its OnTouchListener, so the rows cannot
			// open their dialogs while notifications are off.
			notificationToneLayout.setEnabled(false);
			vibrateLayout.setEnabled(false);

			vibrateHeader.setTextColor(getResources().getColor(R.color.settings_text_disabled));
			vibrateType.setTextColor(getResources().getColor(R.color.settings_text_disabled));

			notificationToneHeader.setTextColor(getResources().getColor(
					R.color.settings_text_disabled));
			notificationToneType.setTextColor(getResources().getColor(
					R.color.settings_text_disabled));
	
			ngnConfigService.putBoolean(
					"NOTIFICATION_SETTING_STATE.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", false);
			ngnConfigService.commit();
		}
		if (isInit) {
			sendBroadcastUpdateNotification(false, false);
		}
	}



	private void setPlayToneVibrateMode(boolean playtoneVibMode) {
	  KinLog.d(TAG, "setPlayToneVibrateMode : playtoneVibMode : " + playtoneVibMode);
	 
	}

	/**
	 * Broadcasts the update action with playTone and displayTicker as boolean extras, sent through
	 * the application context from NgnApplication rather than through this activity.
	 */
	private void sendBroadcastUpdateNotification(boolean playTone,
			boolean displayTicker) {
		Intent myIntent = new Intent("com.selnevan.ello.ACTION_UPDATE_NOTIFICATION");
		myIntent.putExtra("displayTicker", displayTicker);
		myIntent.putExtra("playTone", playTone);
		NgnApplication.getContext().sendBroadcast(myIntent);
	}

	@Override
	public void onClick(View v) {

		// Flips the stored state, not the toggle's own checked state. The ToggleButton has already
		// changed itself on click, and setNotifications then sets it to match the value it writes.
		// Passing true makes the change broadcast.
		switch (v.getId()) {
		case R.id.notification_toggle:
			KinLog.i(TAG, "NotificationsSettingsScreen: onClick notification_tone_header");
			boolean tglState = ngnConfigService.getBoolean("NOTIFICATION_SETTING_STATE.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", true);
			if (tglState) {
				setNotifications(false,true);
			} else {
				setNotifications(true,true);
			}
			break;

		default:
			break;
		}
	}

	@Override
	public void onDestroy() {
		// Stops preview playback and dismisses both dialogs so none outlives the activity window.
		// onPause does the same, so leaving the screen closes an open picker without saving it.
		KinLog.i(TAG, "onDestroy");
		if (ringtoneListAdapter != null) {
			ringtoneListAdapter.stopRingTonePlay();
		}
		if(alertDialogVibrate!=null)
		alertDialogVibrate.dismiss();
		if(alertDialogRingtone!=null)
		alertDialogRingtone.dismiss();

		super.onDestroy();
	}
	
	@Override
	public void onPause() {
	    KinLog.i(TAG, "onPause");


		if (ringtoneListAdapter != null) {
			ringtoneListAdapter.stopRingTonePlay();
		}
		if(alertDialogVibrate!=null)
		alertDialogVibrate.dismiss();
		if(alertDialogRingtone!=null)
		alertDialogRingtone.dismiss();
	    
		super.onPause();
	}

	@Override
	public void onResume() {
		// Refreshes the tone label each time the screen comes back to the front, so it follows the
		// stored value.
		KinLog.i(TAG, "onResume");
		setNotificationType();
		super.onResume();
	}
	
	/**
	 * Holds one picker entry: the label shown in the list and the URI string saved as the tone.
	 * The silent entry uses the silent string resource for both.
	 */
	public class RingToneInfo {
		String ringtoneName;
		String ringtoneUri;
	}
}

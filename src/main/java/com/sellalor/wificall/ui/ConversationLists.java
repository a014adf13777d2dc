/*
 * Shows the recent conversations list with a tab pager, a header with new-message and options
 * buttons, and broadcast receivers that rebuild the list whenever messaging, call, contact, cache
 * or draft events arrive. onCreate builds the adapters and the draft receiver, onStart registers
 * the other three receivers, onResume refreshes the list and runs the default-SMS prompt and the
 * client expiry check, and onStop and onDestroy undo the registrations in the same pairs. Draft
 * updates go out to a background service and come back through onReceiveResult. Static flags carry
 * popup, foreground and expiry-notification state across instances, so one instance's actions
 * affect what the next one shows.
 */
package com.sellalor.wificall.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.sellalor.wificall.R;
import com.sellalor.wificall.Screens.ScreenEnhancedCalling;
import com.sellalor.wificall.message.BaseDraftHelperService;
import com.sellalor.wificall.message.DraftMessageResultReceiver;
import com.sellalor.wificall.ui.factory.DialogFactory;
import com.selnevan.ello.Engine;
import com.selnevan.ello.activation.ConfigurationPullOnVersion;
import com.selnevan.ello.activation.dto.KinLog;
import com.selnevan.ello.ngn.NgnApplication;
import com.selnevan.ello.ngn.NgnEngine;
import com.selnevan.ello.ngn.events.NgnEventArgs;
import com.selnevan.ello.ngn.events.NgnRegistrationEventArgs;
import com.selnevan.ello.ngn.model.NgnConversations;
import com.selnevan.ello.ngn.services.INgnConfigurationService;
import com.selnevan.ello.ngn.services.impl.NgnSipService;
import com.selnevan.ello.ngn.utils.NgnConfigurationEntry;
import com.selnevan.ello.provider.ProviderUtil;
import com.selnevan.ello.ui.util.FeaturesUtil;
import com.selnevan.ello.ui.util.RegistrationRulesUtil;
import com.selnevan.ello.ui.util.UIUtils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Handles clicks for its two header buttons itself, and receives draft service results through
 * onReceiveResult.
 */
public class ConversationLists extends FragmentActivity implements View.OnClickListener,
		DraftMessageResultReceiver.DraftResultReceiver {

	private static final String TAG = "SmartChat:ConversationLists";

	/**
	 * Positions clicked in the options dialog, matched in showOptionMenu; the HELP case opens the
	 * settings screen.
	 */
	private static final int ADD_CONTACT = 0;
	private static final int ADD_GROUP = 1;
	private static final int HELP = 2;
	/**
	 * Days added to today to get warningDate; an expiry date later than that shows nothing.
	 * Example: if today is day N, warningDate is day N+21, so an expiry on day N+30 clears the
	 * notification while one on day N+10 leads to a warning.
	 */
	private static final int WARNING_POPUP_TIME = 21;

	/**
	 * Shared by the default-SMS prompt and the cellular service popup, so whichever was created
	 * last is the one onPause dismisses.
	 */
	private AlertDialog cellularServiceDialog;
	private RecentsConversationAdapter mRecentsConversationAdapter = null;
	private ConversationListsPagerAdapter mListsPagerAdapter = null;
	/**
	 * Guards the three unregisterReceiver calls in onStop, which would throw for a receiver that
	 * was not registered.
	 */
	private boolean mReceiverRegistered = false;
	/**
	 * Static cache of the configured expiry text; it is read from configuration only while empty,
	 * so a value loaded once stays for the rest of the process.
	 */
	public static String configVersionDate = null;
	public static Date warningDate = null;
	/**
	 * Set whenever createNotification posts; cleared when the user opens the store from a dialog,
	 * after which a same-day expiry check posts the notification again.
	 */
	public static boolean isExpiryNotification = false;

	/**
	 * True from onCreate or onStart until onStop, onDestroy or done().
	 */
	public static boolean bAppOnForeGround = false;
	/**
	 * One ID for both posting and cancelling, so each new post replaces the previous expiry
	 * notification and clearNotification removes it.
	 */
	private static int SMARTCHATVERSIONNOTIFICATIONS = 10;
	/**
	 * Static so the static clearNotification can reach it; stays null until the first
	 * createNotification in this process.
	 */
	private static NotificationManager mNotificationManager = null;
	private static Notification.Builder notification = null;
	private static RemoteViews versionNotification = null;
	/**
	 * Holds whichever of the warning or expiry dialogs was shown last; isWarningPopUp and
	 * isClientVersionPopVisible tell which one it is.
	 */
	private AlertDialog mAlertDialog;
	private static boolean isWarningPopUp = false;
	/**
	 * Set by the approve button of the default-SMS prompt so the next onResume checks the outcome
	 * instead of prompting again.
	 */
	private static boolean isDefaultPopUpVisible = false;
	/**
	 * True once the expiry dialog is shown, which blocks showing it again; cleared by the back key
	 * or when the current date is no longer past expiry.
	 */
	private static boolean isClientVersionPopVisible = false;
	/**
	 * Starts true and is false only between onCreate, onStart, onResume or onNewIntent and onStop;
	 * mSipReceiver ignores broadcasts while it is true.
	 */
	private static boolean isActivityFinished = true;
	private boolean mDraftReceiverRegistered = false;
	/**
	 * A new receiver is made for each draft request; onDestroy detaches the activity from the last
	 * one.
	 */
	private DraftMessageResultReceiver mReceiver;
	private ListView listView = null;
	private ImageButton adHocMessage = null;
	private ImageButton settingsMenu = null;
	private Dialog progressDialog;

	/**
	 * updateConversationList calls this on every entry in the pager adapter's listeners list, so
	 * the other tabs reload each time the recents list does.
	 */
	public interface ConversationListsRefreshListener {
		public void onRefreshConversations();
	}

	/**
	 * An intent with EXIT set finishes the activity; any other intent is stored so getIntent
	 * returns it, and the activity is marked active again.
	 */
	@Override
	public void onNewIntent(Intent intent) {
		KinLog.i(TAG, "onNewIntent()");

		if (intent.getBooleanExtra("EXIT", false)) {
			KinLog.i(TAG, "Exit CLV Activity()");
			finish();
		} else {
			isActivityFinished = false;

			KinLog.i(TAG, "isActivityFinished : " + isActivityFinished);
			setIntent(intent);
			invalidateOptionsMenu();
		}

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		KinLog.i(TAG, "onSaveInstanceState()");
	}

	/**
	 * The list is rebuilt before any dialog is shown, and super.onResume is called only after the
	 * prompts and dismissals below.
	 */
	@Override
	protected void onResume() {
		KinLog.i(TAG, "onResume()");
		isActivityFinished = false;

		updateConversationList();
		// A flag set elsewhere asks this screen to close once; resetting it after finish keeps the
		// next resume from closing again.
		if (ScreenEnhancedCalling.groupCheckBox) {
			KinLog.d(TAG, "ScreenEnhancedCalling.groupCheckBox : true");
			finish();
			ScreenEnhancedCalling.groupCheckBox = false;
		} else {
			KinLog.d(TAG, "ScreenEnhancedCalling.groupCheckBox : false");
		}
		invalidateOptionsMenu();

		// Runs on every resume, so the popups and the notification follow the current date each
		// time the screen returns.
		displayClientVersionPopUp(this, true);

		// Reached on the first resume after the user answered yes: if the app is still not the
		// default SMS app on KitKat or later, disabled messaging is reported and the activity
		// finishes. In both cases the stored flag is reset to false.
		if (isDefaultPopUpVisible) {
			isDefaultPopUpVisible = false;
			if (UIUtils.hasKitKat() && !UIUtils.isDefaultSmsApp()) {
				KinLog.v(TAG, "onResume() enter toast block");
				RegistrationRulesUtil.onDefaultMessagingDisabled(this);
				finish();
			}
			Engine.getInstance()
					.getConfigurationService()
					.putBoolean(
							"USER_CONF_DEFAULT_SMS_SETTING_PREFS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry",
							false);
			Engine.getInstance().getConfigurationService().commit();
		} else {
			// While the app is not the default SMS app on KitKat or later, the prompt is built
			// again on each resume, because onPause dismisses it.
			if (UIUtils.hasKitKat() && !UIUtils.isDefaultSmsApp()) {
				// Yes stores the flag, asks to become the default SMS app, turns on the
				// tone-and-vibrate key and marks the prompt as answered so the next onResume
				// checks the result.
				View.OnClickListener approveButton = new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						KinLog.i(TAG, "Approve Button clicked");

						Engine.getInstance()
								.getConfigurationService()
								.putBoolean(
										"USER_CONF_DEFAULT_SMS_SETTING_PREFS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry",
										true);
						Engine.getInstance().getConfigurationService().commit();

						UIUtils.setDefaultSmsApp(ConversationLists.this);

						Engine.getInstance()
								.getConfigurationService()
								.putBoolean(
										"NOTIFICATION_SETTINGS_PLAYTONE_VIBRATE_SMSMMS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry",
										true);
						isDefaultPopUpVisible = true;
						cellularServiceDialog.dismiss();
					}
				};
				// No stores the flag, reports disabled messaging and closes the activity.
				View.OnClickListener cancelButton = new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						KinLog.i(TAG, "Cancel Button clicked");

						Engine.getInstance()
								.getConfigurationService()
								.putBoolean(
										"USER_CONF_DEFAULT_SMS_SETTING_PREFS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry",
										true);
						Engine.getInstance().getConfigurationService().commit();
						RegistrationRulesUtil
								.onDefaultMessagingDisabled(ConversationLists.this);
						cellularServiceDialog.dismiss();
						finish();
					}
				};

				cellularServiceDialog = (AlertDialog) DialogFactory
						.dialogWithTwoButtonsAndBoldMessage(this,
								getString(R.string.str_default_sms_title),
								getString(R.string.str_default_sms_messaging),
								null, approveButton, cancelButton, 0,
								R.string.yes, R.string.no);

				// With outside touches ignored, the dialog closes only through its buttons or the
				// back key handled below.
				cellularServiceDialog.setCanceledOnTouchOutside(false);
				cellularServiceDialog.show();

				// The back key gets the same handling as the No button; returning true for every
				// key stops the dialog from acting on keys itself.
				cellularServiceDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

					@Override
					public boolean onKey(DialogInterface arg0, int keyCode,
							KeyEvent event) {
						switch (keyCode) {
						case KeyEvent.KEYCODE_BACK:
							KinLog.i(TAG, "Back Button clicked");

							Engine.getInstance()
									.getConfigurationService()
									.putBoolean(
											"USER_CONF_DEFAULT_SMS_SETTING_PREFS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry",
											true);
							Engine.getInstance().getConfigurationService()
									.commit();
							RegistrationRulesUtil
									.onDefaultMessagingDisabled(ConversationLists.this);
							cellularServiceDialog.dismiss();
							finish();

							break;
						}
						return true;
					}
				});
			} else {
				KinLog.i(TAG, "App is Default SMS APP");
			}
		}

		// Cleared after dismissal so a later resume does not dismiss it again.
		if (progressDialog != null) {
			KinLog.i(TAG, "Dismiss CLV progressbar from here");

			progressDialog.dismiss();
			progressDialog = null;
		}

		KinLog.i(TAG, "Exit onResume()");

		super.onResume();
	}

	/**
	 * Starts the draft service with command 4 and a fresh result receiver; the reply reaches
	 * onReceiveResult, where result code 3 rebuilds the list. Called from onCreate and from every
	 * draft broadcast.
	 */
	private void getUpdatedRecentsForDraft() {
		KinLog.d(TAG, "getUpdatedRecentsForDraft");

		// The Handler is created on the main thread, so results are posted there and
		// onReceiveResult can update the list directly.
		mReceiver = new DraftMessageResultReceiver(new android.os.Handler());
		mReceiver.setReceiver(this);
		Intent service = new Intent(this, BaseDraftHelperService.class);
		// Command asking the draft service for the updated draft list
		service.putExtra("command", 4);
		service.putExtra("receiver", mReceiver);
		startService(service);

	}

	/**
	 * Both popup flags are static, so they are cleared here to let the next instance show its
	 * dialogs again.
	 */
	@Override
	public void onBackPressed() {
		KinLog.d(TAG, "Back button pressed");
		isClientVersionPopVisible = false;
		isWarningPopUp = false;
		super.onBackPressed();
	}

	/**
	 * The dialog is dismissed on pause so it does not stay attached to a hidden activity; onResume
	 * builds the default-SMS prompt again if it is still needed.
	 */
	@Override
	protected void onPause() {
		KinLog.i(TAG, "onPause()");
		super.onPause();

		if (cellularServiceDialog != null) {

			if (cellularServiceDialog.isShowing()) {
				cellularServiceDialog.dismiss();
			}

		}
	}

	/**
	 * The receivers registered here live only while the activity is started, and onStop removes
	 * them.
	 */
	@Override
	protected void onStart() {
		KinLog.i(TAG, "onStart()");

		super.onStart();

		bAppOnForeGround = true;
		isActivityFinished = false;
		// Listens for the broadcast sent by done(), so the static call closes a started instance.
		registerReceiver(finishActivityReceiver, new IntentFilter(
				"com.selnevan.ello.INTENT_FINISH_CONVERSATION_LISTS"));

		registerForEvents();
		registerForSipEvents();

		mReceiverRegistered = true;

		KinLog.i(TAG, "isActivityFinished : " + isActivityFinished);
	}

	/**
	 * isActivityFinished is set here so that mSipReceiver ignores anything delivered before the
	 * unregistering below.
	 */
	@Override
	protected void onStop() {
		KinLog.i(TAG, "onStop()");

		super.onStop();
		isActivityFinished = true;
		KinLog.i(TAG, "isActivityFinished : " + isActivityFinished);
		bAppOnForeGround = false;

		if (mReceiverRegistered) {

			unregisterReceiver(finishActivityReceiver);
			unregisterReceiver(mEventReceiver);
			unregisterReceiver(mSipReceiver);

			mReceiverRegistered = false;
		}

	}

	/**
	 * mEventReceiver compares each incoming action with its own list of names and rebuilds the
	 * conversation list when one matches.
	 */
	private void registerForEvents() {
		KinLog.i(TAG, "registerForEvents()");

		IntentFilter intentFilter = new IntentFilter();

		intentFilter.addAction("com.selnevan.ello.ACTION_CACHE_UPDATE");
		intentFilter.addAction("com.selnevan.ello.ACTION_MESSAGING_EVENT_UPDATE");
		intentFilter.addAction("com.selnevan.ello.ACTION_CALL_EVENT_UPDATE");
		intentFilter.addAction("com.selnevan.ello.ACTION_CONTACT_UPDATE");
		intentFilter
				.addAction("com.selnevan.ello.INTENT_CACHE_UPDATE_ON_SETTINGS_CHANGE");
		KinLog.i(TAG, "register for converaation cache Update");
		intentFilter.addAction("com.selnevan.ello.INTENT_CONVERSATION_CACHE_UPDATE");
		intentFilter.addAction("CELLULAR_SERVICE_STATUS");
		intentFilter.addAction("com.ixvolia.discover.intent.INTENT_DISCOVERY_UPDATE");

		registerReceiver(mEventReceiver, intentFilter);

	}

	/* Method called for displaying client version popup */
	/*
	 * If current date is before warning popup time no warning popup display
	 * else if current date is before configured date there will be popup with
	 * two buttons else there will be popup with one button
	 */
	public void displayClientVersionPopUp(final Context context,
			boolean bIsNotificationDisplay) {
		// Keeps state in static fields and in the stored popup date, so the warning dialog appears
		// at most once per local day while the notification can still be posted again.
		KinLog.i(TAG, "displayClientVersionPopUp()");

		INgnConfigurationService configService = NgnEngine.getInstance()
				.getConfigurationService();
		// The configured value is read only while the static cache is empty.
		if (TextUtils.isEmpty(configVersionDate)) {
			configVersionDate = configService
					.getString(
							"ACTIVATION_EXPIRY.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry",
							"");
		}

		KinLog.i(TAG, "displayClientVersionPopUp: " + configVersionDate);

		// An empty expiry means none is configured: no popup appears and the current notification
		// is left as it is.
		if (!TextUtils.isEmpty(configVersionDate)) {
			String previousDate = configService
					.getString(
							"EXPIRY_POPUP_DISPLAY_DATE.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry",
							NgnConfigurationEntry.DEFAULT_EXPIRY_POPUP_DISPLAY_DATE);

			KinLog.v(TAG, "displayClientVersionPopUp PrevDate: " + previousDate);

			// Get current date time
			Calendar cal = Calendar.getInstance();
			KinLog.d("SmartChat:ConversationLists", "Current time => "
					+ cal.getTime());

			// The quoted 'Z' marks UTC, so every time here is read and written in
			// UTC. configVersionDate must use this exact pattern, or
			// convertStringToDate returns null for it.
			SimpleDateFormat df = new SimpleDateFormat(
					"yyyy-MM-dd'T'HH:mm:ss'Z'");
			df.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
			// Formatting and then parsing drops the milliseconds, so curDate has whole seconds: a
			// current time of 10:15:30.750 UTC becomes 10:15:30.000.
			String formattedDate = df.format(cal.getTime());
			KinLog.d("SmartChat:ConversationLists", "Formatted Date Time => "
					+ formattedDate);

			Date curDate = convertStringToDate(formattedDate, df);

			// df2 uses the default time zone, unlike df, so trackDate is the local calendar day
			// that is compared with the stored popup date.
			SimpleDateFormat df2 = new SimpleDateFormat("yyyy-MM-dd");
			String trackDate = df2.format(cal.getTime());

			KinLog.v(TAG, "track Date => " + trackDate);

			// Date at the end of the warning period
			cal.add(Calendar.DATE, WARNING_POPUP_TIME);
			warningDate = convertStringToDate(df.format(cal.getTime()), df);

			KinLog.v(TAG, "displayClientVersionPopUp warningdate => "
					+ warningDate);
			KinLog.v(TAG, "displayClientVersionPopUp curDate: " + curDate);
			KinLog.v(TAG, "displayClientVersionPopUp PrevDate: " + previousDate);

			// Expiry date from the configuration
			Date deadLinedate = convertStringToDate(configVersionDate, df);
			KinLog.v(TAG, "displayClientVersionPopUp DeadLDate: " + deadLinedate);

			// Uses the default time zone and locale; the result goes into both the warning text
			// and the notification text.
			DateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy");
			String dateToDisplay = dateFormat.format(deadLinedate);
			KinLog.v(TAG, "displayClientVersionPopUp dateToDisplay: "
					+ dateToDisplay);

			/* Check the date difference */
			if ((deadLinedate.compareTo(warningDate) > 0)) {

				KinLog.i(TAG,
						"Date difference is more cant display the popup");

				clearNotification();

			} else {
				KinLog.d(TAG, "isWarningPopUp: " + isWarningPopUp);

				/* App Is Expired */
				if ((curDate.compareTo(deadLinedate) > 0)) {
					if (NgnSipService.isAppRegistered) {
						Engine.getInstance().getSipService().unRegister();
					}

					if (!isClientVersionPopVisible) {
						if (isWarningPopUp && mAlertDialog != null) {
							KinLog.i(TAG, "Clearing previous popup");
							isWarningPopUp = false;
							mAlertDialog.dismiss();
						}
						previousDate = null;
						displayExpiryDatePopUp(context);

						/* create App Expire Notification in the status bar */
						createNotification(
								context,
								context.getString(R.string.notification_expire_message_38));
					}
				} else { /*
						 * Check whether the popup is already displayed is
						 * previous date
						 */

					if (isClientVersionPopVisible && mAlertDialog != null) {
						KinLog.d(TAG, "Clear the App expire pop up");
						isClientVersionPopVisible = false;
						mAlertDialog.dismiss();
					}

					// This branch and the next do the same thing: they show the warning unless one
					// is already open, record today and post the notification.
					if (previousDate == null) {

						if (!isWarningPopUp) {
							displayPopUp(dateToDisplay, context);
						}

						previousDate = trackDate;

						String versionUpdateMessage = context
								.getString(R.string.notification_version_update_message)
								+ "  " + dateToDisplay;

						/* create Update version Notification in the status bar */
						createNotification(context, versionUpdateMessage);

					} else if (!trackDate.equalsIgnoreCase(previousDate)) {
						if (!isWarningPopUp) {
							displayPopUp(dateToDisplay, context);
						}

						previousDate = trackDate;

						String versionUpdateMessage = context
								.getString(R.string.notification_version_update_message)
								+ "  " + dateToDisplay;

						/* create Update version Notification in the status bar */
						createNotification(context, versionUpdateMessage);
					}

					else {

						// this case means popup is already displayed

						/* create Update version Notification in the status bar */
						if (!isExpiryNotification) {
							// isExpiryNotification is false at process start and after the store
							// is opened from a dialog button, so only then is the notification
							// posted again on a day whose popup was already shown.
							String versionUpdateMessage = context
									.getString(R.string.notification_version_update_message)
									+ "  " + dateToDisplay;
							createNotification(context, versionUpdateMessage);
						}
					}
				}
				// Saving today's date makes later checks on the same day, even after a restart,
				// skip the popup; the expired branch writes nothing.
				if (previousDate != null) {
					configService.putString(
							"EXPIRY_POPUP_DISPLAY_DATE.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry",
							previousDate);
					configService.commit();
				}
			}
		}
	}

	/* Method to convert the string to date with particular format */
	public static Date convertStringToDate(String docTime, SimpleDateFormat df) {
		// A text that does not match df's pattern gives null; the ParseException is only logged,
		// so callers get null rather than an exception.
		Date convertedDate = null;
		try {
			convertedDate = df.parse(docTime);
		} catch (ParseException e) {
			KinLog.i(TAG, " Error : " + e);
		}
		KinLog.i(TAG, docTime);
		return convertedDate;
	}

	/* Method to display the popup */
	public void displayPopUp(String dateToDisplay, final Context context) {
		// Both buttons and a back-key cancel clear isWarningPopUp. The update button opens the
		// store app page and falls back to the store web page.
		KinLog.i(TAG, "displayPopUp()");
		String message = context
				.getString(R.string.version_update_message_38)
				+ " "
				+ dateToDisplay;
		View.OnClickListener negListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mAlertDialog.dismiss();
				isWarningPopUp = false;
			}
		};
		View.OnClickListener posListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mAlertDialog.dismiss();
				isWarningPopUp = false;

				final String appPackageName = SmartChatApplication.sPackageName;

				KinLog.v(TAG, " ConversationList: posListerner:  "
						+ appPackageName);
				// startActivity throws ActivityNotFoundException when no installed app handles the
				// market URI, which leads to the web fallback.
				try {

					Intent i = new Intent(
							Intent.ACTION_VIEW,
							Uri.parse("market://details?id=" + appPackageName));

					// Clearing this lets the next same-day check post the notification again.
					isExpiryNotification = false;
					startActivity(i);
				} catch (ActivityNotFoundException anfe) {
					Intent i = new Intent(
							Intent.ACTION_VIEW,
							Uri.parse("http://play.google.com/store/apps/details?id="
									+ appPackageName));
					startActivity(i);
				}
			}
		};

		mAlertDialog = (AlertDialog) DialogFactory
				.dialogWithTwoButtonsAndBoldMessage(context,
						context.getString(R.string.update_ello_38), message,
						null, posListener, negListener, 0,
						R.string.update_button, R.string.alert_button_cancel);

		mAlertDialog.show();
		// Set after show; displayClientVersionPopUp reads it so that warnings do not stack.
		isWarningPopUp = true;

		// Whenever user cancels the alert dialog with back press
		mAlertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface arg0) {
				isWarningPopUp = false;
				mAlertDialog.dismiss();

			}
		});
	}

	/* Method to disply the expiry date popup when the client is expired */
	public void displayExpiryDatePopUp(final Context context) {
		// Sets isClientVersionPopVisible, but nothing here clears it; onBackPressed and the
		// warning-period branch do.
		KinLog.i(TAG, "displayExpiryDatePopUp()");
		// Called when the client version is expired. The single button opens
		// the store page.
		View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mAlertDialog.dismiss();
				final String appPackageName = SmartChatApplication.sPackageName;

				KinLog.v(TAG, " ConversationList: posListerner:  "
						+ appPackageName);

				isExpiryNotification = false;
				try {

					Intent i = new Intent(
							Intent.ACTION_VIEW,
							Uri.parse("market://details?id=" + appPackageName));
					startActivity(i);
				} catch (ActivityNotFoundException anfe) {
					Intent i = new Intent(
							Intent.ACTION_VIEW,
							Uri.parse("http://play.google.com/store/apps/details?id="
									+ appPackageName));
					startActivity(i);
				}
			}
		};

		isClientVersionPopVisible = true;
		mAlertDialog = (AlertDialog) DialogFactory.getDialogWithPositiveButton(
				context, R.string.deadline_expire_message_38, listener,
				R.string.update_ello_38, 0, R.string.update_button);
		mAlertDialog.show();
	}

	/* Method to create the notification in the status bar */
	private void createNotification(Context context, String message) {

		// Posts an ongoing notification with a custom layout whose tap opens the store page; it
		// sets isExpiryNotification, and the fixed ID makes each post replace the last.
		KinLog.i(TAG, "createNotification : message : " + message);
		mNotificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);

		notification = new Notification.Builder(context);
		KinLog.v(TAG, "createNotification() : ");

		int iconId = R.drawable.status_notification;
		isExpiryNotification = true;

		/*
		 * We need to set both the icon and the description of the notification
		 */
		notification.setSmallIcon(iconId).setOngoing(true);

		versionNotification = new RemoteViews(SmartChatApplication.getContext()
				.getPackageName(), R.layout.wifi_notification);
		versionNotification.setImageViewResource(R.id.notification_avatar,
				iconId);
		versionNotification.setTextViewText(R.id.notification_title,
				context.getString(R.string.update_ello_38));
		versionNotification.setTextViewText(R.id.notification_duration, message);

		notification.setContent(versionNotification);

		final String packageName = SmartChatApplication.sPackageName;

		KinLog.i(TAG, "createNotification() packageName: " + packageName);

		int notifyID = SMARTCHATVERSIONNOTIFICATIONS;

		Intent notificationIntent = new Intent(
				Intent.ACTION_VIEW,
				Uri.parse("market://details?id=" + packageName));
		notificationIntent
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_SINGLE_TOP
						| Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// With request code 0 and FLAG_UPDATE_CURRENT, the same PendingIntent is reused each time
		// and updated with the latest intent.
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
				notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		notification.setContentIntent(contentIntent);

		/* trigger the notification */
		mNotificationManager.notify(notifyID, notification.getNotification());

	}

	/* Method to clear the status bar notification */
	public static void clearNotification() {
		// Static so it can be called without an instance; it does nothing until createNotification
		// has set the manager in this process.
		KinLog.d(TAG, "clearNotification()");
		if (mNotificationManager != null)
			mNotificationManager.cancel(SMARTCHATVERSIONNOTIFICATIONS);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		KinLog.i(TAG, "onConfigurationChanged()");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		KinLog.i(TAG, "onCreate()");

		// Without a started engine, the launcher screen is opened instead; super.onCreate is still
		// called before returning, because an Activity must call through to it.
		if (!Engine.getInstance().isPhase2Started()) {
			KinLog.i(TAG, "Engine is not started, so exiting");
			finish();
			startActivity(new Intent(NgnApplication.getContext(),
					MessagesLauncher.class));
			super.onCreate(savedInstanceState);
			return;
		}

		// The theme is set before super.onCreate and setContentView so that it applies to the
		// inflated views.
		this.setTheme(R.style.CustomTheme);

		super.onCreate(savedInstanceState);

		if (getIntent().getBooleanExtra("EXIT", false)) {
			KinLog.i(TAG, "Exit CLV Activity()");
			finish();
		} else {
			bAppOnForeGround = true;

			// requestWindowFeature must come before setContentView, or the framework throws.
			requestWindowFeature(Window.FEATURE_NO_TITLE);


            setContentView(R.layout.conversation_list_view_layout);

			adHocMessage = (ImageButton) findViewById(R.id.conversation_list_adhoc_message);
			adHocMessage.setOnClickListener(this);

			settingsMenu = (ImageButton) findViewById(R.id.conversation_list_settings);
			settingsMenu.setOnClickListener(this);

			// If the package lookup fails, 0 is stored as the app version.
			int versionCode = 0;

			try {
				versionCode = getPackageManager().getPackageInfo(
						getPackageName(), 0).versionCode;
			} catch (PackageManager.NameNotFoundException e) {
				KinLog.e(TAG, "Error found:  " + e);
			}

			KinLog.v(TAG, "On CLV versioncode : " + versionCode);

			NgnEngine.getInstance()
					.getConfigurationService()
					.putInt("ELLO_APP_VERSION.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry",
							versionCode);
			NgnEngine.getInstance().getConfigurationService().commit();

			Notifications.clearNotifications(this);

			// Unlike the receivers in onStart, this one stays registered until onDestroy, so draft
			// changes are caught while the screen is stopped.
			registerForDraftEvents();
			mDraftReceiverRegistered = true;

			ConfigurationPullOnVersion.getConfigurationPullOnVersionInst().startActivationVersionValidityTimer();

			listView = (ListView) findViewById(R.id.conversation_list);

			LinearLayout emptyView = (LinearLayout) findViewById(R.id.empty);
			// The ListView shows this view while its adapter is empty.
			listView.setEmptyView(emptyView);

			mRecentsConversationAdapter = new RecentsConversationAdapter(this,
					getLayoutInflater(), getSupportFragmentManager());
			listView.setAdapter(mRecentsConversationAdapter);

			// Its listeners list is what updateConversationList notifies after each rebuild.
			mListsPagerAdapter = new ConversationListsPagerAdapter(this,
					(ViewPager) findViewById(R.id.conversation_lists_pager),
					(ViewGroup) findViewById(R.id.conversation_list_tabs));

			// First draft request; the reply rebuilds the list through onReceiveResult.
			getUpdatedRecentsForDraft();

			isActivityFinished = false;
		}

	}

	/**
	 * Clears the adapter and refills it from the provider's recent conversations, hides the list
	 * when there are none, then notifies the pager listeners. It touches views, so callers run it
	 * on the main thread.
	 */
	private void updateConversationList() {

		KinLog.i(TAG, "updateConversationList()");
		mRecentsConversationAdapter.clear();

		List<NgnConversations> mNgnConversation = new ArrayList<NgnConversations>();
		mNgnConversation.addAll(ProviderUtil.getRecentConversations());

		if (mNgnConversation != null) {
			mRecentsConversationAdapter.addAll(mNgnConversation);
		}

		if (mNgnConversation.size() > 0) {
			if (listView.getVisibility() == View.GONE) {
				listView.setVisibility(View.VISIBLE);
			}
		} else {
			listView.setVisibility(View.GONE);
		}

		mRecentsConversationAdapter.notifyDataSetChanged();

		// The other tabs reload in the background.
		for (ConversationListsRefreshListener listener : mListsPagerAdapter.listeners) {
			listener.onRefreshConversations();
		}

	}

	/**
	 * Only the settings and new-message buttons are handled; other ids are ignored.
	 */
	@Override
	public void onClick(View view) {
		int id = view.getId();
		switch (id) {
		case R.id.conversation_list_settings:
			KinLog.i(TAG, "onClick : Settings");
			showOptionMenu();
			break;
		case R.id.conversation_list_adhoc_message:
			KinLog.i(TAG, "onClick : AdHoc Message");
			ConversationListUtil.startActivity(this, ConversationListUtil.SCREEN_NEW_MESSAGE, 0);
			break;
		}
	}

	/**
	 * The version and group-chat checks decide which entries the adapter shows. With both true,
	 * position 1 opens the group screen and 2 opens settings; otherwise position 1 falls into the
	 * settings case.
	 */
	private void showOptionMenu() {

		KinLog.i(TAG, "menuItemView : onClick");
		boolean isICSOrAbove = false ;
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.ICE_CREAM_SANDWICH)
		{
			isICSOrAbove=true ;
		}
		
		KinLog.d(TAG, "isICSOrAbove : "+isICSOrAbove);
		
			boolean isGroupChatSupported= false;
		
			if(FeaturesUtil.isGroupChatFeatureEnabled(getApplicationContext())){
					isGroupChatSupported =true ;
			}
		
		ConversationListOptionMenuAdapter mAdapter = new ConversationListOptionMenuAdapter(
				this, isICSOrAbove, isGroupChatSupported);

		  
		android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
				
		// Copied to final locals so the anonymous listener can capture them.
		final boolean icsOrAbove = isICSOrAbove;
		final boolean groupChatSupported = isGroupChatSupported;
		
		builder.setAdapter(mAdapter, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface arg0, int position) {
				
				switch (position) {
				case ADD_CONTACT:
					KinLog.i(TAG, "Add Contact");
					ConversationListUtil
							.startContactActivity(ConversationLists.this, null);
					break;
				case ADD_GROUP:
				if(icsOrAbove && groupChatSupported){
				        KinLog.i(TAG, "Add Group");
				        ConversationListUtil.startActivity(ConversationLists.this,
                                ConversationListUtil.SCREEN_ADD_GROUP, 0);
				break;
				        
				}
				// Without group support the second entry is Settings
				case HELP:
					KinLog.i(TAG, "Settings");
					ConversationListUtil.startActivity(ConversationLists.this,
							ConversationListUtil.SCREEN_SETTINGS, 0);
					break;
				}
			}
		}).create().show();
	}

	/**
	 * Detaching the activity from the result receiver keeps a late service reply from calling into
	 * a destroyed activity; the draft receiver from onCreate is removed here.
	 */
	@Override
	protected void onDestroy() {
		KinLog.i(TAG, "onDestroy()");
		bAppOnForeGround = false;
		super.onDestroy();

		if (mReceiver != null) {
			mReceiver.setReceiver(null);
		}

		if (mDraftReceiverRegistered) {
			unregisterReceiver(mDraftEventReceiver);
			mDraftReceiverRegistered = false;

		}
	}

	/**
	 * Broadcasts the finish action, so only a started instance, whose receiver is registered in
	 * onStart, closes. It always returns true.
	 */
	public static boolean done(Context context) {
		KinLog.i(TAG, "Enter done");

		bAppOnForeGround = false;
		Intent finishServiceActivationActivateIntent = new Intent(
				"com.selnevan.ello.INTENT_FINISH_CONVERSATION_LISTS");
		context.sendBroadcast(finishServiceActivationActivateIntent);
		return true;

	}

	/**
	 * Reuses cellularServiceDialog, so this popup replaces the field's earlier dialog and is also
	 * dismissed by onPause.
	 */
	public void showCellularServPopUp() {
		KinLog.i(TAG, "showCellularServPopUp()  ");

		View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cellularServiceDialog.cancel();
			}
		};
		cellularServiceDialog = (AlertDialog) DialogFactory
				.getDialogWithPositiveButton(this,
						R.string.str_cell_service_not_avail, listener, 0, 0,
						R.string.ok_button);
		cellularServiceDialog.show();
	}

	/**
	 * Broadcast receiver that finishes this activity
	 */
	private final BroadcastReceiver finishActivityReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			KinLog.i(TAG, "Enter finishActivityReceiver");
			finish();
		}
	};

	/**
	 * The menu key opens the options dialog and then still passes the event to super for its
	 * default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			showOptionMenu();
		}
		return super.onKeyDown(keyCode, event);
	}


	/**
	 * Inspects broadcasts only while the activity is active; for a registration change it reads
	 * the embedded event args and logs when they are missing.
	 */
	private final BroadcastReceiver mSipReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			KinLog.i(TAG, "mSipReceiver : onReceive Enter; isActivityFinished : "+isActivityFinished);


			if (!isActivityFinished) {


			String action = intent.getAction();
			KinLog.d(TAG, "mSipReceiver onReceive : action : " + action);

			// Registration Event
			if ("SmartChat:NgnRegistrationEventArgs.ACTION_REGISTRATION_CHANGED"
					.equals(action)) {
				NgnRegistrationEventArgs args = intent
						.getParcelableExtra(NgnEventArgs.EXTRA_EMBEDDED);

				if (args == null) {
					KinLog.e(TAG, "Invalid event args");
				}
			}
			}else {
				KinLog.i(TAG, "mSipReceiver : out of loop :: isActivityFinished : "+isActivityFinished);


			}
		}
	};

	/**
	 * Registered in onStart and removed in onStop together with the other two receivers.
	 */
	private void registerForSipEvents() {
		KinLog.i(TAG, "registerForSipEvents()");

		IntentFilter intentFilter = new IntentFilter();
		intentFilter
				.addAction("SmartChat:NgnRegistrationEventArgs.ACTION_REGISTRATION_CHANGED");
		intentFilter
				.addAction("com.selnevan.ello.INTENT_WIFI_CALLING_STATE_CHANGED");

		registerReceiver(mSipReceiver, intentFilter);
	}

	/**
	 * Runs on the main thread, so it rebuilds the list directly when the action is one of the
	 * listed names.
	 */
	private final BroadcastReceiver mEventReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			KinLog.i(TAG, "mEventReceiver : onReceive Enter");
			String action = intent.getAction();

			KinLog.d(TAG, "onReceive : action : " + action);

			if (action.equals("com.selnevan.ello.ACTION_CACHE_UPDATE")
					|| action.equals("com.selnevan.ello.ACTION_MESSAGING_EVENT_UPDATE")
					|| action.equals("com.selnevan.ello.ACTION_CALL_EVENT_UPDATE")
					|| action.equals("com.selnevan.ello.ACTION_CONTACT_UPDATE")
					|| action
							.equals("com.selnevan.ello.INTENT_CACHE_UPDATE_ON_SETTINGS_CHANGE")
					|| action.equals("com.ixvolia.discover.intent.INTENT_DISCOVERY_UPDATE")
					|| action
							.equals("com.selnevan.ello.INTENT_CONVERSATION_CACHE_UPDATE")) {
				updateConversationList();

			}
		}

	};

	/**
	 * Registered once in onCreate; the paired unregister is in onDestroy.
	 */
	private void registerForDraftEvents() {
		KinLog.d(TAG, "Enter registerForDraftEvents");
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.ixvolia.ello.draftscreated");
		intentFilter.addAction("com.ixvolia.ello.draftsrefresh");
		registerReceiver(mDraftEventReceiver, intentFilter);
	}

	/**
	 * A drafts-created broadcast also shows a saved-as-draft toast; every delivery then requests
	 * the updated drafts, whose reply arrives in onReceiveResult.
	 */
	private final BroadcastReceiver mDraftEventReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			KinLog.i(TAG, "mDraftEventReceiver : onReceive Enter");

			if (intent != null) {
				// Check if showed toast notification
				if (intent.getAction().equals(
						"com.ixvolia.ello.draftscreated")) {
					Toast.makeText(ConversationLists.this,
							R.string.str_toast_saved_as_draft, Toast.LENGTH_SHORT)
							.show();
				}
			}

			getUpdatedRecentsForDraft();

		}
	};

	/**
	 * Only code 3 rebuilds the list; any other result code is ignored.
	 */
	@Override
	public void onReceiveResult(int resultCode, Bundle resultData) {
		KinLog.d(TAG, "Enter onReceiveResult resultCode: " + resultCode);

		switch (resultCode) {
		// Result of the draft list request
		case 3:
			updateConversationList();
			break;
		}

	}

}

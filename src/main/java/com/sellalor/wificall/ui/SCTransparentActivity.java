/*
 * Runs the screen for a USSD exchange. It shows either a single MMI error alert, or a spinner
 * while a USSD request is pending, and then reacts to response broadcasts. mEventReceiver passes
 * each response to handleUSSDResponse, which parses it into a USSDResponse. The result becomes
 * either an input dialog that sends the user's reply on the same session, or a final message
 * dialog. Showing or dismissing the spinner and hanging up always go through ussdEventHandler.
 * ussdSessionId links the reply, the session lookup and the hang-up, and pausing the activity ends
 * the whole exchange.
 */
package com.sellalor.wificall.ui;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.sellalor.wificall.R;
import com.sellalor.wificall.ui.factory.DialogFactory;
import com.selnevan.ello.activation.XmlParser;
import com.selnevan.ello.activation.dto.KinLog;
import com.selnevan.ello.mmi.USSDResponse;
import com.selnevan.ello.ngn.NgnApplication;
import com.selnevan.ello.ngn.NgnEngine;
import com.selnevan.ello.ngn.sip.NgnAVSession;
import com.selnevan.ello.ngn.utils.NgnConfigurationEntry;
import com.selnevan.ello.ngn.utils.NgnIntentUtils;
import com.selnevan.ello.ui.util.AVChat;
import com.selnevan.ello.ui.util.RegistrationRulesUtil;
import com.selnevan.ello.ui.util.UIUtils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;

public class SCTransparentActivity extends Activity {

	private static final String TAG = "SmartChat:SCTransparentActivity";
	/**
	 * Set only after registerReceiver succeeds, so onDestroy never unregisters a receiver that was
	 * not registered.
	 */
	private boolean mReceiverRegistered = false;
	private String mUssdChoice = null;
	private ProgressDialog mProgressDialog;
	private EditText mTextEntry;
	private AlertDialog mPopUpDialog;
	/**
	 * Message codes for ussdEventHandler; their order in the handler's queue is the order they
	 * were posted.
	 */
	private final int SHOW_PROGRESS_DIALOG = 1;
	private final int DISMISS_PROGRESS_DIALOG = 2;
	private final int HANGUP_USSD = 3;
	/**
	 * Read from the launching intent with a default of 0. A value of 0 makes the send listener do
	 * nothing and makes hangUpUSSDCall skip the hang-up.
	 */
	private long ussdSessionId;
	static Intent ussdProgressExpiryIntent = new Intent("com.selnevan.ello.ALARM_USSD_EXPIRY_TIMER");
	/**
	 * Built once from the application context when the class loads, with request code 0. The same
	 * PendingIntent comes back each time, so cancel followed by set in displayUSSDProgressBar
	 * replaces any earlier alarm instead of adding a second one.
	 */
	private static final PendingIntent mAlarmSocExpiry = PendingIntent
			.getBroadcast(NgnApplication.getContext(), 0, ussdProgressExpiryIntent, 0);
	/**
	 * Compared as strings with USSDResponse.getUssdError in the Success branch of
	 * handleUSSDResponse.
	 */
	private String USSD_ERROR_UNSPECIFIED = "1";
	private String USSD_ERROR_LANGUAGE_ALPHABET_NOT_SUPPORT = "2";
	private String USSD_ERROR_UNEXPECTED_DATAVALUE = "3";
	/**
	 * Of all Failure codes, only this one can lead to handing the command back to
	 * RegistrationRulesUtil.
	 */
	private final short USSD_ERROR_404_NOTFOUND = 404;
	private String mPhoneNumber = null;
	private Button mSendBtn;
	private Intent activityIntent = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registered before the extras are read, so a response broadcast that arrives while the
		// spinner is shown can still be handled.
		registerForEvents();
		activityIntent = getIntent();
		if (activityIntent != null) {
			Bundle mBundle = activityIntent.getExtras();
			if (mBundle != null) {
				// Missing flags read as false; if neither flag is set, nothing is shown and the
				// activity stays open with no dialog.
				boolean isMMIAlertMsg = mBundle.getBoolean("is_mmi_alert_msg");
				KinLog.d(TAG, "isMMIAlertMsg : " + isMMIAlertMsg);
				boolean isUSSDProgressDialog = mBundle
						.getBoolean("is_ussd_progress_dialog");
				KinLog.d(TAG, "isUSSDProgressDialog : " + isUSSDProgressDialog);
				if (isMMIAlertMsg) {
					// In this branch "mmi_msg" holds a string resource id for DialogFactory. In
					// the progress branch the same key holds the phone number as a String.
					int mmiAlertMsg = mBundle.getInt("mmi_msg");
					View.OnClickListener listener = new View.OnClickListener() {
						public void onClick(View v) {
							mPopUpDialog.cancel();
							finish();
						}
					};
					mPopUpDialog = (AlertDialog) DialogFactory
							.getDialogWithPositiveButton(this, mmiAlertMsg,
									listener, R.string.alert_title_mmi_error, 0, R.string.ok_button);
					mPopUpDialog.show();
				} else if (isUSSDProgressDialog) {
					if (mBundle.getString("mmi_msg") != null) {
						mPhoneNumber = mBundle.getString("mmi_msg");
						KinLog.d(TAG, "mPhoneNumber : " + mPhoneNumber);
					}
					ussdSessionId = mBundle.getLong("com.selnevan.ello.ussd_sessionid", 0);
					// Posted rather than called directly, so the spinner and its alarm are built
					// when the handler runs on the main thread after onCreate returns.
					ussdEventHandler.sendMessage(ussdEventHandler.obtainMessage(SHOW_PROGRESS_DIALOG));
				}
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	private void displayUssdInfoPopUpDialog(String infoMsg) {
		KinLog.d(TAG, "Enter displayUssdInfoPopUpDialog");
		// The spinner is dismissed first so that the input dialog takes its place on screen.
		ussdEventHandler.sendMessage(ussdEventHandler
				.obtainMessage(DISMISS_PROGRESS_DIALOG));
		mPopUpDialog = DialogFactory.getDialogWithTwoButtonsTextViewandEditbox(this,
				infoMsg, R.string.send, R.string.cancel, sendButtonListener,
				cancelButtonListener);

		// requestFeature must run before the dialog's content is installed, and that happens
		// during show, so it comes first.
		mPopUpDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		mPopUpDialog.show();
		mPopUpDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				boolean result = false;
				switch (keyCode) {
				// Back behaves like Cancel: it closes the dialog, hangs up the session and
				// finishes.
				case KeyEvent.KEYCODE_BACK:
					mPopUpDialog.cancel();
					ussdEventHandler.sendMessage(ussdEventHandler
							.obtainMessage(HANGUP_USSD));
					finish();
					result = true;
					break;
				default:
					break;
				}
				return result;
			}
		});
		mTextEntry = (EditText) mPopUpDialog.findViewById(R.id.body_text_ussd);
		mTextEntry.addTextChangedListener(new TextWatcher() {

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			public void afterTextChanged(Editable s) {
				// Send stays enabled only while the entry holds at least one character.
				if ((null != s) && !s.toString().isEmpty()) {
					mSendBtn.setEnabled(true);
				} else {
					mSendBtn.setEnabled(false);
				}
			}
		});
		mSendBtn = (Button) mPopUpDialog.findViewById(R.id.default_send);
	}

	View.OnClickListener sendButtonListener = new View.OnClickListener() {
		public void onClick(View v) {
			if (mTextEntry != null) {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				if (imm != null) {
					imm.hideSoftInputFromWindow(mTextEntry.getWindowToken(), 0);
				}
				mUssdChoice = mTextEntry.getText().toString();
				KinLog.d(TAG, "onclick Ussd furtherInfo mUssdChoice:: "
						+ mUssdChoice + " ussdSessionId: " + ussdSessionId);
				// With empty input or a session id of 0 nothing happens and the dialog stays open;
				// a session that can no longer be found is only logged.
				if (mUssdChoice != null && !mUssdChoice.isEmpty() && ussdSessionId != 0) {
					NgnAVSession avSession = NgnAVSession
							.getSession(ussdSessionId);
					if (avSession != null) {
						if (mPopUpDialog != null) {
							mPopUpDialog.cancel();
						}
						String ussdXML = UIUtils.formUSSDXml(mUssdChoice);
						// The XML bytes are copied into a direct buffer of exactly their length
						// before being handed to sendInfo.
						byte[] ussdData = ussdXML.getBytes();
						ByteBuffer byteBuffer = ByteBuffer
								.allocateDirect(ussdData.length);
						byteBuffer.put(ussdData);
						boolean sendInfoResult = avSession.sendInfo(
								byteBuffer,
								"application/vnd.3gpp.ussd+xml");
						KinLog.d(TAG,
								"sendListener onclick sendInfoResult: "
										+ sendInfoResult);
						// The spinner is shown again, with a fresh expiry alarm, while the next
						// response from the network is awaited.
						ussdEventHandler.sendMessage(ussdEventHandler
								.obtainMessage(SHOW_PROGRESS_DIALOG));
					} else {
						KinLog.e(TAG, "sendListener onclick avSession is Null ");
					}
				}
			}
		}
	};

	View.OnClickListener cancelButtonListener = new View.OnClickListener() {
		public void onClick(View v) {
			if (mPopUpDialog != null)
				mPopUpDialog.cancel();
			// Cancel ends the exchange: it closes the dialog, hangs up the session and finishes
			// the activity.
			ussdEventHandler.sendMessage(ussdEventHandler
					.obtainMessage(HANGUP_USSD));
			finish();
		}
	};

	private void displayUSSDProgressBar() {
		KinLog.d(TAG, "Enter displayUSSDProgressBar");
		// Each call replaces mProgressDialog, so dismissUSSDProgressbar only ever closes the
		// latest spinner.
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				boolean result = false;
				switch (keyCode) {
				case KeyEvent.KEYCODE_BACK:
					ussdEventHandler.sendMessage(ussdEventHandler
							.obtainMessage(DISMISS_PROGRESS_DIALOG));
					ussdEventHandler.sendMessage(ussdEventHandler
							.obtainMessage(HANGUP_USSD));
					finish();
					result = true;
					break;
				default:
					break;
				}
				return result;
			}
		});
		mProgressDialog.setMessage(getString(R.string.str_ussd_progress));
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mProgressDialog.setIndeterminate(true);
		// With setCancelable(false), the key listener above is the only way Back ends the spinner,
		// and it also hangs up and finishes.
		mProgressDialog.setCancelable(false);
		mProgressDialog.show();

		// Schedule the expiry broadcast for the USSD progress
		int ussdProgressTimer = NgnEngine
				.getInstance()
				.getConfigurationService()
				.getInt("NETWORK_SOC_TIMER.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry",
						NgnConfigurationEntry.DEFAULT_NETWORK_SOC_TIMER)
				* 2000;
		// For example, a configured value of 30 gives 30 * 2000 = 60000 ms, so the expiry
		// broadcast fires one minute after elapsedRealtime.
		AlarmManager mAlarmMgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		mAlarmMgr.cancel(mAlarmSocExpiry);
		mAlarmMgr.set(AlarmManager.ELAPSED_REALTIME, SystemClock
				.elapsedRealtime()
				+ ussdProgressTimer, mAlarmSocExpiry);
	}

	/**
	 * The null check makes repeated DISMISS messages harmless, for example when onPause posts one
	 * after a dialog has already closed the spinner.
	 */
	private void dismissUSSDProgressbar() {
		KinLog.d(TAG, "Enter dismissUSSDProgressbar");
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
	}

	/**
	 * Shows the final message of an exchange. Both OK and Back close it, hang up the session and
	 * finish the activity.
	 */
	private void displayUssdByeResponseDialog(String ussdByeResponse) {
		KinLog.d(TAG, "enter displayUssdByeResponseDialog ussdByeResponse: "
				+ ussdByeResponse);
		ussdEventHandler.sendMessage(ussdEventHandler
				.obtainMessage(DISMISS_PROGRESS_DIALOG));
		android.view.View.OnClickListener positiveButtonListener = new View.OnClickListener() {
			public void onClick(View v) {
				if (mPopUpDialog != null) {
					mPopUpDialog.cancel();
				}
				ussdEventHandler.sendMessage(ussdEventHandler
						.obtainMessage(HANGUP_USSD));
				finish();
			}
		};
		mPopUpDialog = (AlertDialog) DialogFactory.getDialogWithPositiveButton(
				this, ussdByeResponse, positiveButtonListener,0,0,R.string.ok_button);
		mPopUpDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				boolean result = false;
				switch (keyCode) {
				case KeyEvent.KEYCODE_BACK:
					if (mPopUpDialog != null) {
						mPopUpDialog.cancel();
					}
					ussdEventHandler.sendMessage(ussdEventHandler
							.obtainMessage(HANGUP_USSD));
					finish();
					result = true;
					break;
				default:
					break;
				}
				return result;
			}
		});
		mPopUpDialog.show();
	}

	/**
	 * The no-argument Handler constructor binds to the looper of the thread that creates the
	 * activity, which is the main thread. Dialog work therefore runs there even when a message is
	 * posted from a listener.
	 */
	private final Handler ussdEventHandler = new Handler() {
		public void handleMessage(Message msg) {
			KinLog.d(TAG, "progressDialogHandler called : msg.what : "
					+ msg.what);
			switch (msg.what) {
			case SHOW_PROGRESS_DIALOG: {
				displayUSSDProgressBar();
				break;
			}
			case DISMISS_PROGRESS_DIALOG: {
				dismissUSSDProgressbar();
				break;
			}
			case HANGUP_USSD: {
				hangUpUSSDCall(ussdSessionId);
				break;
			}
			default:
				super.handleMessage(msg);
				break;
			}
		}
	};

	private void registerForEvents() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.selnevan.ello.DISMISS_USSD_PROGRESS");
		intentFilter.addAction("com.selnevan.ello.USSD_RESPONSE");
		// On Android 13 and later, RECEIVER_NOT_EXPORTED keeps other apps from delivering these
		// actions; earlier versions use the two-argument form.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(mEventReceiver, intentFilter,
					Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(mEventReceiver, intentFilter);
		}
		mReceiverRegistered = true;
	}

	private final BroadcastReceiver mEventReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			KinLog.d(TAG, "mEventReceiver onReceive : action : " + action);
			if (action.equals("com.selnevan.ello.DISMISS_USSD_PROGRESS")) {
				KinLog.d(TAG,
						"mEventReceiver onReceive : action USSD Dismiss ");
				ussdEventHandler.sendMessage(ussdEventHandler
						.obtainMessage(DISMISS_PROGRESS_DIALOG));
			} else if (action.equals("com.selnevan.ello.USSD_RESPONSE")) {
				// Any exception, including a failure while parsing the response XML, ends in the
				// invalid-MMI dialog instead of escaping onReceive.
				try {
					String mUssdStrResponse = intent
							.getStringExtra("responseXML");
					// A missing code defaults to 0, which falls outside the range checked in the
					// Failure branch.
					short mUssdCode = intent
							.getShortExtra(
									"com.selnevan.ello.ussd_code",
									(short) 0);
					NgnIntentUtils.UssdResponseType ussdResponseType = (NgnIntentUtils.UssdResponseType) intent
							.getSerializableExtra("responseType");
					KinLog.d(TAG,
							"mEventReceiver onReceive : mUssdStrResponse: "
									+ mUssdStrResponse
									+ " ussdResponseType: "
									+ ussdResponseType + " mUssdCode: "
									+ mUssdCode);
					handleUSSDResponse(mUssdStrResponse, ussdResponseType,
							mUssdCode);
				} catch (Exception e) {
					KinLog.e(
							TAG,
							"exception in handling USSD response "
									+ e.getMessage());
					displayUssdByeResponseDialog(getString(R.string.str_invalid_mmi));
				}
			}
		}
	};

	/**
	 * Turns one response broadcast into the next screen. Intermediate asks the user for input,
	 * Success shows the network text or an error message, and Failure either hands a 404 back or
	 * shows an error.
	 */
	private void handleUSSDResponse(String mStrUssdResponse,
			NgnIntentUtils.UssdResponseType ussdResponseType, short mUssdCode)
			throws Exception {
		USSDResponse mUssdResponse = null;
		// A null or empty response leaves mUssdResponse null, so Intermediate and Success then
		// show the invalid-MMI text.
		if (mStrUssdResponse != null && !mStrUssdResponse.isEmpty()) {
			InputStream is = new ByteArrayInputStream(
					mStrUssdResponse.trim().getBytes());
			mUssdResponse = XmlParser.parseUSSDResponseXml(is);
			KinLog.d(TAG, "ussdresponse.getUssdInfo() : "
					+ mUssdResponse.getUssdInfo());
			KinLog.d(TAG, "ussdresponse.getUssdError() : "
					+ mUssdResponse.getUssdError());
		}
		// A null type shows nothing, and the spinner stays until a dismiss broadcast arrives or
		// the activity pauses.
		if (ussdResponseType != null) {
			switch (ussdResponseType) {
			case Intermediate:
				KinLog.d(TAG,
						"handleUSSDResponse Case Intermediate");
				if (mUssdResponse != null
						&& mUssdResponse.getUssdInfo() != null) {
					displayUssdInfoPopUpDialog(mUssdResponse.getUssdInfo());
				} else {
					displayUssdByeResponseDialog(getString(R.string.str_invalid_mmi));
				}
				break;
			case Success:
				KinLog.d(TAG, "handleUSSDResponse Case Success");
				// Info text takes precedence over an error value when both are present.
				if (mUssdResponse != null
						&& mUssdResponse.getUssdInfo() != null) {
					displayUssdByeResponseDialog(mUssdResponse.getUssdInfo());
				} else if (mUssdResponse != null
						&& mUssdResponse.getUssdError() != null) {
					// Error "3" is the only value mapped to the unknown-application message; every
					// other error shows the invalid-MMI text.
					if (mUssdResponse.getUssdError().equals(
							USSD_ERROR_UNSPECIFIED)) {
						displayUssdByeResponseDialog(getString(R.string.str_invalid_mmi));
					} else if (mUssdResponse.getUssdError().equals(
							USSD_ERROR_LANGUAGE_ALPHABET_NOT_SUPPORT)) {
						displayUssdByeResponseDialog(getString(R.string.str_invalid_mmi));
					} else if (mUssdResponse.getUssdError().equals(
							USSD_ERROR_UNEXPECTED_DATAVALUE)) {
						displayUssdByeResponseDialog(getString(R.string.str_unknown_application));
					} else {
						displayUssdByeResponseDialog(getString(R.string.str_invalid_mmi));
					}
				} else {
					displayUssdByeResponseDialog(getString(R.string.str_invalid_mmi));
				}
				break;
			case Failure:
				KinLog.d(
						TAG,
						"handleUSSDResponse Case Failure mUssdCode: "
								+ mUssdCode);
				// For example, 486 passes this check but is not 404, so it shows the invalid-MMI
				// text; 200 fails the check and shows the same text. Only 404 is handled
				// differently.
				if ((mUssdCode > 299 && mUssdCode <= 699)
						|| (mUssdCode == 903)) {
					if (mUssdCode == USSD_ERROR_404_NOTFOUND) {
						KinLog.d(
								TAG,
								"Handle 404 not found response to Invite.Retry USSD command over cellular");
						ussdEventHandler.sendMessage(ussdEventHandler
								.obtainMessage(DISMISS_PROGRESS_DIALOG));
						// A 404 with a known number hangs up, closes any dialog, passes the number
						// to RegistrationRulesUtil with true, and finishes. Without a number it
						// falls back to the error dialog.
						if (mPhoneNumber != null && !mPhoneNumber.isEmpty()) {
							ussdEventHandler.sendMessage(ussdEventHandler
									.obtainMessage(HANGUP_USSD));
							if (mPopUpDialog != null) {
								mPopUpDialog.cancel();
							}
							RegistrationRulesUtil.onMMICommandProcessingStarted(
									mPhoneNumber, true);
							finish();
						} else {
							displayUssdByeResponseDialog(getString(R.string.str_invalid_mmi));
						}
					} else {
						String mUssdError = getString(R.string.str_invalid_mmi);
						displayUssdByeResponseDialog(mUssdError);
					}
				} else {
					String mUssdError = getString(R.string.str_invalid_mmi);
					displayUssdByeResponseDialog(mUssdError);
				}
				break;
			default:
				break;
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The flag check keeps unregisterReceiver from running twice or running without a
		// registration.
		if (mReceiverRegistered) {
			unregisterReceiver(mEventReceiver);
			mReceiverRegistered = false;
		}
	}

	private void hangUpUSSDCall(final long sessionId) {
		KinLog.d(TAG, "Enter hangUpUSSDCall");
		long hangUpCallId = sessionId;
		// A session id of 0 means no session was given, so no hang-up is attempted.
		if (hangUpCallId != 0) {
			AVChat.hangUpCall(hangUpCallId);
		}
	}

	@Override
	protected void onPause() {
		// Any pause, including the screen going off or another app coming to the front, ends the
		// exchange: the spinner is dismissed, the session is hung up, and the activity finishes.
		super.onPause();
		ussdEventHandler.sendMessage(ussdEventHandler
				.obtainMessage(DISMISS_PROGRESS_DIALOG));
		ussdEventHandler.sendMessage(ussdEventHandler
				.obtainMessage(HANGUP_USSD));
		if (mPopUpDialog != null) {
			mPopUpDialog.cancel();
		}
		finish();
	}

}

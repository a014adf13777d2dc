/*
 * Drives the phone-number step of service activation. The screen collects the user's number,
 * formats it and offers a country picker. A stage-one AsyncTask checks airplane mode, SMS
 * capability and connectivity, then sends an OTP request; a stage-two AsyncTask fetches, validates
 * and stores the configuration. Each task posts its integer result to a main-thread Handler, which
 * shows an error dialog or moves on; a stage-one OK is combined with cellular-state callbacks in
 * handleActivation to launch the activate screen with the session cookie. Fields such as mCookie,
 * numberEntered and isFinishInProcess carry state between the tasks, handlers and lifecycle
 * methods, and a finish broadcast ends the screen.
 */
package com.sellalor.wificall.activation.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.Selection;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.sellalor.wificall.R;
import com.sellalor.wificall.ui.EditTextBackEvent;
import com.sellalor.wificall.ui.EditTextImeBackListener;
import com.sellalor.wificall.ui.PhoneNumberFormattingTextWatcher;
import com.sellalor.wificall.ui.Utils;
import com.sellalor.wificall.ui.factory.DialogFactory;
import com.selnevan.ello.Engine;
import com.selnevan.ello.GlobalBroadcastReceiver;
import com.selnevan.ello.activation.ConfigurationDetails;
import com.selnevan.ello.activation.CountryCodeFinder;
import com.selnevan.ello.activation.CountryCodes;
import com.selnevan.ello.activation.HttpUtil;
import com.selnevan.ello.activation.KinetoPhoneStateListener;
import com.selnevan.ello.activation.ServiceActivationUtil;
import com.selnevan.ello.activation.ServiceActivationUtil.ICTState;
import com.selnevan.ello.activation.XmlParser;
import com.selnevan.ello.activation.dto.KinLog;
import com.selnevan.ello.analytics.AnalyticsUtil;
import com.selnevan.ello.ngn.NgnApplication;
import com.selnevan.ello.ngn.NgnEngine;
import com.selnevan.ello.ngn.NgnWorkerService;
import com.selnevan.ello.ngn.model.NgnPhoneNumber;
import com.selnevan.ello.ngn.services.impl.NgnNetworkService;
import com.selnevan.ello.ui.util.RegistrationRulesUtil;
import com.selnevan.ello.ui.util.UIUtils;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.conn.ConnectTimeoutException;
import org.xml.sax.SAXException;

/**Activity Class for Service Activation verification 
 * 
 */
@SuppressLint("ValidFragment")
public class ServiceActivationNumberVerification extends Activity implements KinetoPhoneStateListener.KinetoCellularServiceListener{
	private final static String TAG = "SmartChat:ServiceActivationNumberVerification";
	/**
	 * Static so the static startWelcomeScreenActivity can read it. startActivationActivate sets it
	 * to the unformatted number, and stage two sends it as the number parameter and stores it as
	 * the activation MSISDN.
	 */
	private static String numberEntered;
	/**
	 * Current stage-one request task. startPhase2Engine cancels the previous one before replacing
	 * it, and the Back key on the progress dialog cancels it.
	 */
	private ServiceActivationRequestTask mServiceActivationTask;
	/**
	 * Shared "please wait" dialog, created once in onCreate, shown and dismissed only through
	 * progressDialogHandler, and released and nulled in onDestroy.
	 */
	private AlertDialog mProgressDialog;

	/**
	 * Raw text of the number field, copied in startActivationActivate and passed to the activate
	 * screen as the "msisdn" extra; the local of the same name in onCreate is a separate variable.
	 */
	private String msisdn;

	private Spinner mSpinnerCountryCodes;
	/**
	 * Subscriber id read in stage two and copied into the configuration details before validation.
	 */
	private String imsi;
	private EditTextBackEvent mEditTextPhoneNumber;

	/**
	 * Last stage-one result code, written in onPostExecute after the result message is posted.
	 */
	private int http_result = -1;
	/**
	 * Sent as the access code parameter of the stage-two configuration request.
	 */
	private String accessCode = "1234";

	/**
	 * Formats the number as it is typed. The spinner listener replaces it whenever another country
	 * is picked, so the old instance has to be removed first or two formatters would act on the
	 * same text.
	 */
	private PhoneNumberFormattingTextWatcher mFormattingTextWatcher = null;

	/**
	 * Set in onSaveInstanceState and cleared in onStart, onRestart and onResume. Every
	 * dialog-building branch checks it together with isFinishing, so no dialog is built after
	 * state has been saved.
	 */
	private boolean isFinishInProcess = false;
	/**
	 * True while the number confirmation dialog or the validation error dialog is up; onStop and
	 * onSaveInstanceState dismiss the fragment only when it is set.
	 */
	private boolean showDialog = false;
	private PhoneNumberVerificationDialogFragment dialog;
	
	/**
	 * Holds the "select a country" dialog raised by the Continue button, kept apart from
	 * alertDialog.
	 */
	private Dialog mDialog = null;
	/**
	 * Set only by screenLockedReceiver, when the screen turns off while a stage-one request is
	 * running.
	 */
	private boolean isScreenOff = false;
	/**
	 * Set true in stage-one onPreExecute and reset to false just before the user starts a new
	 * request.
	 */
	private boolean serviceActivationEventHandlerInProgress = false;
	/**
	 * Secret key from ServiceActivationUtil, copied into the configuration details in stage two.
	 */
	private String cipherKey;
	
	/**
	 * Request codes for the settings screens; onStart, onRestart and onResume pass them to
	 * finishActivity.
	 */
	private static int WIFI_SETTINGS_INTENT_ID = 100;
	private static int WIRELESS_SETTINGS_INTENT_ID = 101;
	/**
	 * Session cookie from the stage-one Set-Cookie header. It stays null until an OK response
	 * arrives, then goes to both the activate screen and the stage-two request.
	 */
	private String mCookie = null;
	/**
	 * Result of validateActivationParams. Zero means valid; any other value is formatted into the
	 * validation error dialog.
	 */
	private int activation_errcode;
	private ConfigurationDetails configDetails;
	
	/**
	 * Cellular availability as last reported by KinetoPhoneStateListener. NOT_INITIALIZED lasts
	 * until the first callback, and handleActivation treats it like AVAILABLE because it only
	 * checks for UNAVAILABLE.
	 */
	private enum CellularServiceAvailableState{
		NOT_INITIALIZED,
		AVAILABLE,
		UNAVAILABLE
	}
	/**
	 * INITIALIZED only between a stage-one OK and the next handleActivation call, which resets it.
	 * This makes a cellular change launch the activate screen at most once per OK.
	 */
	private enum HttpResponseState{
		NOT_INITIALIZED,
		INITIALIZED
	}
	
	private CellularServiceAvailableState mCellularServiceAvailableState = CellularServiceAvailableState.NOT_INITIALIZED;
	private HttpResponseState mHttpResponseState = HttpResponseState.NOT_INITIALIZED;
	/**
	 * Previous cellular state, compared in onCellularStateChanged so repeated callbacks with the
	 * same value do nothing.
	 */
	private CellularServiceAvailableState mPrevCellularServiceAvailableState = CellularServiceAvailableState.NOT_INITIALIZED;
	/**
	 * Single slot for whichever alert is on screen. Each branch overwrites it, and the click
	 * listeners dismiss whatever it holds at click time.
	 */
	AlertDialog alertDialog;

	/**
	 * Finishes this activity when the done broadcast arrives. It is registered in onCreate and
	 * unregistered in onDestroy, so any instance alive in between finishes.
	 */
	private final BroadcastReceiver finishActivityReceiver = new BroadcastReceiver() {
		@Override
        public void onReceive(Context context, Intent intent) {
			KinLog.i(TAG, "Enter finishActivityReceiver");
			finish();
        }
	};

	/**
	 * Message codes for progressDialogHandler; they are separate from the result codes because
	 * they go to a different Handler.
	 */
	private static final int SHOW_PROGRESS_DIALOG = 1;
	private static final int DISMISS_PROGRESS_DIALOG = 2;

	private EditText editOpTrialCode;

	/** Built-in Http Error codes */
    private static final int ERROR_HTTP_GET_ERROR = 1006;
    /**
     * Codes without a suffix are stage-two results, handled by
     * serviceActivationResponseEventHandler. ERROR_OTP_INVALID_RETRY is returned when the server
     * answers with INVALID_ACCESS_CODE_RESPONSE.
     */
    private static final int ERROR_HTTP_NOT_FOUND = 1007;
    private static final int ERROR_HTTP_AUTHORIZATION_FAILED = 1010;
    private static final int ERROR_HTTP_REQUEST_TIMEOUT = 1011;
    /**
     * Raw HTTP status used by the stage-two server for a rejected access code, matched directly in
     * the status switch.
     */
    private static final int INVALID_ACCESS_CODE_RESPONSE = 511;
    private static final int ERROR_OTP_INVALID_RETRY = 1013;

	/** Message bus */
	
    private static final int ERROR_AIRPLANE_MODE_ON = 1001;
    /**
     * Results of the checks run before a request. Stage one returns all of them; stage two reuses
     * the two connectivity codes.
     */
    private static final int ERROR_ICT_FAILED = 1002;
    private static final int ERROR_ICT_CAPTIVE_PORTAL = 1004;
    private static final int ERROR_SIM_CARD_NOT_PRESENT = 1005;
    
    /**
     * The PHASE1 codes and HTTP_RESPONSE_OK are stage-one results handled by
     * serviceActivationEventHandler. None of them equals a stage-two code, so each handler can
     * switch on msg.what alone.
     */
    private static final int ERROR_HTTP_REQUEST_TIMEOUT_PHASE1 = 1101;
    private static final int ERROR_HTTP_NOT_FOUND_PHASE1 = 1102;
    private static final int ERROR_HTTP_GET_ERROR_PHASE1 = 1103;
    private static final int ERROR_HTTP_AUTHORIZATION_FAILED_PHASE1 = 1104;
    private static final int HTTP_RESPONSE_OK = 1105;
    /**
     * Posted from the background thread just before the OTP request; no case in
     * serviceActivationEventHandler matches it, so it reaches the default branch.
     */
    private static final int SENDING_HTTP_REQUEST = 1106;
    private static final int ERROR_INVALID_ACCESS_CODE = 1008;
    private static final int ACTIVATION_COMPLETED = 1009;
    private static final int ERROR_HTTP_VALIDATE_ERROR = 1012;
    
	/**
	 * Handles stage-one results on the main thread. Each error case queues a dismissal of the
	 * progress dialog, then shows a dialog unless the activity is finishing; HTTP_RESPONSE_OK
	 * hands over to handleActivation.
	 */
	private final Handler serviceActivationEventHandler = new Handler(){
		@Override
		public void handleMessage(Message msg){
			KinLog.d(TAG, "serviceActivationEventHandler called : msg.what : "+ msg.what);
			switch (msg.what) {
			case ERROR_AIRPLANE_MODE_ON:
				KinLog.i(TAG, "handleMessage : ERROR_AIRPLANE_MODE_ON");
				// The dismissal is queued even when finishing, so the spinner does not stay up
				// after a result.
				progressDialogHandler.sendMessage(progressDialogHandler.obtainMessage(DISMISS_PROGRESS_DIALOG));
				if (isFinishing() || isFinishInProcess) {
					KinLog.i(TAG,"finish is in progress do not create dialog");
					break;
				}

				// Opens the wireless settings so the user can turn airplane mode off; the request
				// code lets the lifecycle callbacks finish that screen when the user comes back.
				OnClickListener listener = new OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivityForResult(intent,WIRELESS_SETTINGS_INTENT_ID);
						alertDialog.dismiss();
					}
				};
				alertDialog = (AlertDialog) DialogFactory.getDialogWithPositiveButton(ServiceActivationNumberVerification.this,
						R.string.alert_message_airplane_mode,listener,
						R.string.alert_title_airplane_mode, android.R.drawable.ic_dialog_alert,R.string.ok_button);
				alertDialog.show();
				break;

			case ERROR_ICT_FAILED:
				KinLog.i(TAG, "handleMessage : ERROR_ICT_FAILED");
				progressDialogHandler.sendMessage(progressDialogHandler.obtainMessage(DISMISS_PROGRESS_DIALOG));
				if (isFinishing() || isFinishInProcess) {
					KinLog.i(TAG,"showICTFailedDialog finish is in progress do not create dialog");
					break;
				}
				
				listener = new OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivityForResult(intent,WIRELESS_SETTINGS_INTENT_ID);
						alertDialog.dismiss();
					}
				};

				alertDialog = (AlertDialog) DialogFactory.getDialogWithPositiveButton(
						ServiceActivationNumberVerification.this, R.string.alert_message_internet_connection, listener,
						R.string.alert_title_internet_connection, android.R.drawable.ic_dialog_alert,R.string.ok_button);
				alertDialog.show();
				
				break;

			case ERROR_ICT_CAPTIVE_PORTAL:
				KinLog.i(TAG, "handleMessage : ERROR_ICT_CAPTIVE_PORTAL");
				progressDialogHandler.sendMessage(progressDialogHandler.obtainMessage(DISMISS_PROGRESS_DIALOG));
				if (isFinishing() || isFinishInProcess) {
					KinLog.i(TAG,"finish is in progress do not create dialog");
					break;
				}

				// Opening a web page in the browser lets the user get past a captive portal
				// sign-in before trying again.
				listener = new OnClickListener() {
					@Override
					public void onClick(View v) {
						Uri uriUrl = Uri.parse("http://www.google.com/");
						Intent launchBrowser = new Intent(Intent.ACTION_VIEW,uriUrl);
						startActivity(launchBrowser);
						alertDialog.dismiss();
					}
				};

				alertDialog = (AlertDialog) DialogFactory.getDialogWithPositiveButton(ServiceActivationNumberVerification.this,
						R.string.alert_message_no_internet_access, listener,
						R.string.alert_title_no_internet_access, android.R.drawable.ic_dialog_alert,R.string.ok_button);
				alertDialog.show();
				break;

			case ERROR_SIM_CARD_NOT_PRESENT:
				KinLog.i(TAG, "handleMessage : ERROR_SIM_CARD_NOT_PRESENT");
				progressDialogHandler.sendMessage(progressDialogHandler.obtainMessage(DISMISS_PROGRESS_DIALOG));
				if (isFinishing() || isFinishInProcess) {
					KinLog.i(TAG,"finish is in progress do not create dialog");
					break;
				}

				// Without a phone type that can receive SMS the activation cannot continue, so
				// this dialog's button closes the screen.
				listener = new OnClickListener() {
					@Override
					public void onClick(View v) {
						alertDialog.dismiss();
						finish();
					}
				};
				alertDialog = (AlertDialog) DialogFactory.getDialogWithPositiveButton(
						ServiceActivationNumberVerification.this,R.string.alert_message_simcard_error_1,
						listener,R.string.alert_title_simcard_error,
						android.R.drawable.ic_dialog_alert,R.string.ok_button);
				alertDialog.show();
				break;
				
			case ERROR_HTTP_REQUEST_TIMEOUT_PHASE1:
				KinLog.i(TAG, "handleMessage : ERROR_HTTP_REQUEST_TIMEOUT_PHASE1");
				progressDialogHandler.sendMessage(progressDialogHandler.obtainMessage(DISMISS_PROGRESS_DIALOG));
				if (isFinishing() || isFinishInProcess) {
					KinLog.i(TAG,"showICTFailedDialog finish is in progress do not create dialog");
					break;
				}

				// A stage-one timeout only informs the user; they retry by pressing Continue
				// again.
				listener = new OnClickListener() {
					@Override
					public void onClick(View v) {
						alertDialog.dismiss();
					}
				};
				alertDialog = (AlertDialog) DialogFactory.getDialogWithPositiveButton(
						ServiceActivationNumberVerification.this,R.string.alert_message_activation_error_no_connection_response,listener,
						R.string.alert_title_activation_error_no_response, android.R.drawable.ic_dialog_alert,R.string.ok_button);
				alertDialog.show();
				break;
				
			case ERROR_HTTP_NOT_FOUND_PHASE1:
			case ERROR_HTTP_GET_ERROR_PHASE1:
				KinLog.i(TAG, "handleMessage : ERROR_HTTP_NOT_FOUND_PHASE1 | ERROR_HTTP_GET_ERROR_PHASE1");
				progressDialogHandler.sendMessage(progressDialogHandler.obtainMessage(DISMISS_PROGRESS_DIALOG));
				if (isFinishing() || isFinishInProcess) {
					KinLog.i(TAG,"showICTFailedDialog finish is in progress do not create dialog");
					break;
				}
				// In any mode other than INET the user may enter an operator trial code instead.
				// OPTrialCodelistener saves it and restarts stage one, reading the code from
				// editOpTrialCode, which is looked up only after the dialog is shown.
				String oprMODE = Utils.getServiceActivationOprMode();
				if(!oprMODE.equalsIgnoreCase("INET"))
				{
					alertDialog = DialogFactory.getDialogWithPositiveButtonandEditbox(
							ServiceActivationNumberVerification.this, R.string.alert_title_operator_trail_error,
							OPTrialCodelistener,R.string.alert_message_operator_trail_error,
							R.string.str_btn_continue);
					alertDialog.show();
					// The edit box is fetched after show() because the dialog's content views
					// exist by then.
					editOpTrialCode = (EditText) alertDialog.findViewById(R.id.editCode);
				}
				else
				{
					listener = new OnClickListener() {
						@Override
						public void onClick(View v) {
							KinLog.i(TAG, "ERROR_HTTP_NOT_FOUND_PHASE1:dismiss");
							alertDialog.dismiss();
						}
					};

					alertDialog = (AlertDialog) DialogFactory.getDialogWithPositiveButton(
							ServiceActivationNumberVerification.this,R.string.alert_message_activation_error_http,listener,
							R.string.alert_title_activation_error,android.R.drawable.ic_dialog_alert,R.string.ok_button);
					alertDialog.show();	
				}
				break;
				
			case ERROR_HTTP_AUTHORIZATION_FAILED_PHASE1:
				KinLog.i(TAG, "handleMessage : ERROR_HTTP_AUTHORIZATION_FAILED_PHASE1");
				progressDialogHandler.sendMessage(progressDialogHandler.obtainMessage(DISMISS_PROGRESS_DIALOG));
				if (isFinishing() || isFinishInProcess) {
					KinLog.i(TAG,"showICTFailedDialog finish is in progress do not create dialog");
					break;
				}

				listener = new OnClickListener() {
					@Override
					public void onClick(View v) {
						KinLog.i(TAG, "ERROR_HTTP_AUTHORIZATION_FAILED_PHASE1 :AlertDialog.dismiss");
						// The null check and reset make a second click after dismissal do nothing.
						if(alertDialog != null)
						{
							alertDialog.dismiss();
							alertDialog = null;
						}
					}
				};
				alertDialog = (AlertDialog) DialogFactory.getDialogWithPositiveButton(ServiceActivationNumberVerification.this,
						R.string.alert_message_activation_error, listener, R.string.alert_title_activation_error,
						android.R.drawable.ic_dialog_alert,R.string.ok_button);
				alertDialog.show();
				break;
				
			// Marks the OTP step as done and lets handleActivation decide, from the cellular
			// state, whether to launch the activate screen now or after a warning.
			case HTTP_RESPONSE_OK:
				KinLog.i(TAG, "handleMessage : INITIAL_CHECKS_DONE");
				mHttpResponseState=HttpResponseState.INITIALIZED;
				handleActivation(); 
				break;

			default:
				super.handleMessage(msg);
				break;
			}
		}

	};

	/**
	 * Handles stage-two results on the main thread. The connectivity, access-code and validation
	 * cases do not dismiss the progress dialog here, since the task's onPostExecute already queued
	 * that.
	 */
	public Handler serviceActivationResponseEventHandler = new Handler(){
		@Override
		public void handleMessage(Message msg){
			KinLog.d(TAG, "serviceActivationEventHandler called : msg.what : "+ msg.what);
			switch (msg.what) {
			
			case ERROR_ICT_FAILED:
				KinLog.i(TAG, "handleMessage : ERROR_ICT_FAILED");
				if (isFinishing() || isFinishInProcess) {
					KinLog.i(TAG,"showAccessCodeErrorDialog, finish is in progress do not create dialog");
					break;
				}
				// Unlike the stage-one variant, this one adds a Cancel button, starts settings
				// without FLAG_ACTIVITY_NEW_TASK, and uses the WIFI request code.
				OnClickListener listener = new OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS);
						startActivityForResult(intent,WIFI_SETTINGS_INTENT_ID);
						alertDialog.dismiss();
					}
				};

				OnClickListener cancelBtn = new OnClickListener() {
					@Override
					public void onClick(View v) {
						alertDialog.dismiss();
					}
				};
				alertDialog = (AlertDialog) DialogFactory.dialogWithTwoButtons(ServiceActivationNumberVerification.this,getString(R.string.alert_title_internet_connection),
						getString(R.string.alert_message_internet_connection),listener,
						cancelBtn,0,R.string.settings_hint,android.R.string.cancel);
				alertDialog.show();
				KinLog.i(TAG, "ERROR_ICT_FAILED::alertDialog");
				break;

			case ERROR_ICT_CAPTIVE_PORTAL:
				KinLog.i(TAG, "handleMessage : ERROR_ICT_CAPTIVE_PORTAL");
				if (isFinishing() || isFinishInProcess) {
					KinLog.i(TAG,"ERROR_ICT_CAPTIVE_PORTAL, finish is in progress do not create dialog");
					break;
				}

				listener = new OnClickListener() {
					@Override
					public void onClick(View v) {
						Uri uriUrl = Uri.parse("http://www.google.com/");
						Intent launchBrowser = new Intent(Intent.ACTION_VIEW,uriUrl);
						startActivity(launchBrowser);
						alertDialog.dismiss();
						// After the browser is opened, the Retry button on the main screen is
						// revealed so the user can try again on return.
						displayRetry();
					}
				};
				alertDialog = (AlertDialog) DialogFactory.getDialogWithPositiveButton(ServiceActivationNumberVerification.this,
						R.string.alert_message_no_internet_access, listener,
						R.string.alert_title_no_internet_access, android.R.drawable.ic_dialog_alert,R.string.retry);
				alertDialog.show();
				break;

			case ERROR_HTTP_GET_ERROR:
			case ERROR_HTTP_NOT_FOUND:
				KinLog.i(TAG, "handleMessage : ERROR_HTTP_GET_ERROR | ERROR_HTTP_NOT_FOUND");
				progressDialogHandler.sendMessage(progressDialogHandler.obtainMessage(DISMISS_PROGRESS_DIALOG));
				if (isFinishing() || isFinishInProcess) {
					KinLog.i(TAG,"showHttpRequestTimeout, finish is in progress do not create dialog");
					break;
				}
				listener = new OnClickListener() {
					@Override
					public void onClick(View v) {
						alertDialog.dismiss();
					}
				};
				alertDialog = (AlertDialog) DialogFactory.getDialogWithPositiveButton(ServiceActivationNumberVerification.this,
						R.string.alert_message_activation_error_http, listener, R.string.alert_title_activation_error,
						android.R.drawable.ic_dialog_alert,R.string.retry);
				alertDialog.show();
				break;

			case ERROR_HTTP_AUTHORIZATION_FAILED:
				KinLog.i(TAG, "handleMessage : ERROR_HTTP_AUTHORIZATION_FAILED");
				progressDialogHandler.sendMessage(progressDialogHandler.obtainMessage(DISMISS_PROGRESS_DIALOG));
				if (isFinishing() || isFinishInProcess) {
					KinLog.i(TAG,"showAuthorizationFailed, finish is in progress do not create dialog");
					break;
				}
				listener = new OnClickListener() {
					@Override
					public void onClick(View v) {
						alertDialog.dismiss();
					}
				};
				alertDialog = (AlertDialog) DialogFactory.getDialogWithPositiveButton(ServiceActivationNumberVerification.this,
						R.string.alert_message_activation_error, listener, R.string.alert_title_activation_error,
						android.R.drawable.ic_dialog_alert,R.string.retry);
				alertDialog.show();
				break;

			case ERROR_HTTP_REQUEST_TIMEOUT:
				KinLog.i(TAG, "handleMessage : ERROR_HTTP_REQUEST_TIMEOUT");
				progressDialogHandler.sendMessage(progressDialogHandler.obtainMessage(DISMISS_PROGRESS_DIALOG));
				if (isFinishing() || isFinishInProcess) {
					KinLog.i(TAG,"showHttpRequestTimeout, finish is in progress do not create dialog");
					break;
				}

				listener = new OnClickListener() {
					@Override
					public void onClick(View v) {
						alertDialog.dismiss();
					}
				};
				alertDialog = (AlertDialog) DialogFactory.getDialogWithPositiveButton(ServiceActivationNumberVerification.this,
						R.string.alert_message_activation_error_no_response, listener,
						R.string.alert_title_activation_error, android.R.drawable.ic_dialog_alert,R.string.retry);
				alertDialog.show();
				break;

			case ERROR_INVALID_ACCESS_CODE:
			case ERROR_OTP_INVALID_RETRY:
				KinLog.i(TAG, "handleMessage : ERROR_OTP_INVALID_RETRY|| ERROR_INVALID_ACCESS_CODE");
				if (isFinishing() || isFinishInProcess) {
					KinLog.i(TAG,"showAccessCodeErrorDialog, finish is in progress do not create dialog");
					break;
				}
				// Closing the dialog reveals the Retry button and message on the main screen
				// through displayRetry.
				listener = new OnClickListener() {
					@Override
					public void onClick(View v) {
						alertDialog.dismiss();
						displayRetry();
					}
				};
				alertDialog = (AlertDialog) DialogFactory.getDialogWithPositiveButton(ServiceActivationNumberVerification.this,
						R.string.alert_message_activation_error_invalid_access_code, listener,
						R.string.alert_title_activation_error, android.R.drawable.ic_dialog_alert,R.string.retry);
				alertDialog.show();
				break;
				
			// The order matters. The engine and analytics are set up, the activation flag is
			// persisted, the earlier start screen is closed, and the welcome screen is started
			// with numberEntered. Only then is the finish broadcast sent, so this screen closes
			// last.
			case ACTIVATION_COMPLETED:
				KinLog.i(TAG, "handleMessage : ACTIVATION_COMPLETED");
				NgnEngine.initMMSLib();
				int connNetType = NgnNetworkService.getNetworkTypeConnect();
				KinLog.i(TAG,"connNetType "+connNetType);			 	
				AnalyticsUtil.onStartUp(connNetType);		
				RegistrationRulesUtil.onActivationCompleted();
				updatePersistence();
				clearTask(ServiceActivationNumberVerification.this);
				startWelcomeScreenActivity(ServiceActivationNumberVerification.this);
				done(ServiceActivationNumberVerification.this);
				break;
				
			case ERROR_HTTP_VALIDATE_ERROR:
				KinLog.i(TAG,"handleMessage : ERROR_HTTP_VALIDATE_ERROR");
				// showDialog is set before the finish check, so onStop and onSaveInstanceState act
				// as if a dialog is up even when this one is skipped.
				showDialog=true; 
				if (isFinishing() || isFinishInProcess) {
					KinLog.i(TAG,"showAccessCodeErrorDialog, finish is in progress do not create dialog");
					break;
				}				
				listener = new OnClickListener() {
					@Override
					public void onClick(View v) {
						KinLog.i(TAG,"handleMessage : ERROR_HTTP_VALIDATE_ERROR : clicked retry");
						alertDialog.dismiss();									
					}
				};				
				// activation_errcode is formatted into the message so the user can see which
				// validation check failed.
				alertDialog = (AlertDialog) DialogFactory.dialogWithCancelButton(ServiceActivationNumberVerification.this,
						listener,R.string.validation_error_title,
						getString(R.string.validation_error_config_error,activation_errcode),R.string.retry);				
				alertDialog.show();
				// Any dismissal, by button or otherwise, broadcasts done and ends the activity, so
				// a failed validation never leaves the user on this screen.
				alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {					
					@Override
					public void onDismiss(DialogInterface dialog) {
						KinLog.i(TAG,"handleMessage : ERROR_HTTP_VALIDATE_ERROR : clicked retry");
						showDialog=false;
						done(ServiceActivationNumberVerification.this);
					}
				});
				
				break;
			default:
				super.handleMessage(msg);
				break;
			}
		}
	};

	/**
	 * All show and dismiss calls for mProgressDialog go through this Handler, giving the tasks'
	 * pre and post steps and both result handlers one path on the main thread.
	 */
	private final Handler progressDialogHandler = new Handler(){
		@Override
		public void handleMessage(Message msg){
			switch (msg.what) {
			case SHOW_PROGRESS_DIALOG:
				KinLog.i(TAG, "handleMessage : SHOW_PROGRESS_DIALOG");
				showProgressDialog();
				break;
			case DISMISS_PROGRESS_DIALOG:
				KinLog.i(TAG, "handleMessage : DISMISS_PROGRESS_DIALOG");
				// mProgressDialog is null after onDestroy, so late dismiss messages do nothing.
				if(mProgressDialog != null){
					mProgressDialog.dismiss();
				}
				break;
			default:
				super.handleMessage(msg);
				break;
			}
		}
	};

	/**
	 * Keeps the spinner in step with a country prefix typed into the number. Before each edit it
	 * records which country the text matched, and after the edit it moves the spinner if the match
	 * changed. For example, going from no match (-1) to index 4 selects spinner position 5,
	 * because position zero holds no country.
	 */
	TextWatcher phoneNumberChangeWatcher = new TextWatcher() {
		int beforeCountryIndex = -1;

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			beforeCountryIndex = CountryCodeFinder.getIndexForCountry(s.toString());
		}

		@Override
		public void afterTextChanged(Editable s) {
			int afterCountryIndex = CountryCodeFinder.getIndexForCountry(s.toString());
			KinLog.d(TAG, "afterCountryIndex : "+ afterCountryIndex + " beforeCountryIndex: "+ beforeCountryIndex);
			// Text that no longer matches any country (-1) leaves the spinner where it is.
			if(beforeCountryIndex != afterCountryIndex && afterCountryIndex > -1){
				mSpinnerCountryCodes.setSelection(afterCountryIndex+1);
			}
		}
	};

	/**
	 * Handles the operator trial code dialog. It hides the keyboard, stores the lowercased code as
	 * the operator id in the configuration, commits it, and restarts stage one.
	 */
	View.OnClickListener OPTrialCodelistener = new View.OnClickListener(){
		@Override
		public void onClick (View v){
			InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
			if (imm != null) {
			    imm.hideSoftInputFromWindow(editOpTrialCode.getWindowToken(), 0);
			}
			String oprID = editOpTrialCode.getText().toString().toLowerCase();
			KinLog.d(TAG, "oprID : " +oprID);
			// The commit follows the put so the value is saved before stage one is started again.
			Engine.getInstance().getConfigurationService().putString("OPERATOR_ID.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", oprID);
			Engine.getInstance().getConfigurationService().commit();
			startPhase2Engine();
			alertDialog.dismiss();
		}
	};
    
    /**
     * Records a screen-off event only while a stage-one request is in progress; it is registered
     * in onStart.
     */
    private final BroadcastReceiver screenLockedReceiver = new BroadcastReceiver() {
    	@Override
        public void onReceive(Context context, Intent intent) {
    		KinLog.i(TAG, "Enter screenLockedReceiver");
    		if(intent.getAction().equals(Intent.ACTION_SCREEN_OFF)){
    			if(serviceActivationEventHandlerInProgress){
    				isScreenOff = true;
    				KinLog.i(TAG, "isScreenOff :: true");
    			}
    			KinLog.i(TAG, "isScreenOff :: false");
    		}
        }
    };


	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	/** Called when the activity is first created */

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Builds the screen. It registers for the finish broadcast and cellular changes, picks a
		// layout by width, fills the country spinner and preselects the SIM or network country. It
		// then prefills the number from the SIM line number and wires the field and the Continue
		// button.
		super.onCreate(savedInstanceState);

		KinLog.i(TAG, "Enter onCreate");

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Registered before any dialog can call done; unregistered in onDestroy.
		registerReceiver(finishActivityReceiver, new IntentFilter("com.selnevan.ello.INTENT_FINISH_SERVICE_ACTIVATION_NUM_VER"));
		// The matching removal in onDestroy keeps the singleton listener from holding this
		// activity afterwards.
		KinetoPhoneStateListener.getInstance().addCellularStateListener(this);
		Point size = new Point();
		int Measuredwidth = 0;
		int Measuredheight = 0;
		
		WindowManager w = getWindowManager();
		// Display.getSize exists from API level 13; older builds fall back to getWidth and
		// getHeight.
		if(Build.VERSION.SDK_INT >= 13)
		{
			w.getDefaultDisplay().getSize(size);
			Measuredwidth = size.x;
			Measuredheight = size.y;
		}
		else
		{
			Display d= w.getDefaultDisplay();
			Measuredwidth = d.getWidth();
			Measuredheight = d.getHeight();
		}
		KinLog.d(TAG,"Measuredwidth =" + Measuredwidth + " Measuredheight= " + Measuredheight);

		// Widths of 480 pixels or less get the compact layout; for example, a 480-wide display
		// uses the normal variant and a 720-wide one the full layout.
		if(Measuredwidth <= 480)
		{
			setContentView(R.layout.service_activation_number_verification_normal);
		}
		else
		{
			setContentView(R.layout.service_activation_number_verification);
		}
		

		isFinishInProcess = false;
		mSpinnerCountryCodes = (Spinner)findViewById(R.id.ser_act_countryCodes);
		TelephonyManager mTelephonymanager = (TelephonyManager)getSystemService (Context.TELEPHONY_SERVICE);
		createProgressDialog();

		String msisdn = mTelephonymanager.getLine1Number();
		KinLog.d(TAG, "Msisdn is : " + msisdn);
		KinLog.d(TAG, "IMSI is : " + mTelephonymanager.getSubscriberId());
		KinLog.d(TAG, "Country code is " + mTelephonymanager.getSimCountryIso());

		// The map must be filled before the ISO code from getCountryIso is looked up in
		// mCountryMap below.
		CountryCodes.fillCountryMap();

		String[] spinnerArray = getResources().getStringArray(R.array.country_arrays);

		ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, spinnerArray);
		mSpinnerCountryCodes.setAdapter(spinnerArrayAdapter);

		// Reformats the number when the user picks another country. Position zero strips
		// formatting. Any other position uses the country of a typed prefix if there is one, else
		// the picked country, and installs a new formatting watcher for it.
		mSpinnerCountryCodes.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int index, long arg3) {
				KinLog.d(TAG, "Index is : " + index);

				// Spinner positions are one ahead of CountryCodes indices because position zero is
				// not a country; position 3 maps to index 2.
				String countryRegionCode = CountryCodes.getCountryRegionCodeByIndex(index-1);
				
				KinLog.d(TAG, "selected countryRegionCode is : " + countryRegionCode);
				if(mEditTextPhoneNumber != null && mEditTextPhoneNumber.getText() != null && !mEditTextPhoneNumber.getText().equals("")){
					// The current formatter is removed first so the setText calls below are not
					// formatted again, or by the previous country.
					mEditTextPhoneNumber.removeTextChangedListener(mFormattingTextWatcher);
					if(index == 0){
						
						// The cursor keeps its old offset, clamped to the new length because
						// stripping separators shortens the text. For example, offset 9 in "12 34
						// 5678" becomes 8 in "12345678".
						int start = mEditTextPhoneNumber.getSelectionEnd();
						KinLog.d(TAG, "start :: "+ start);
						mEditTextPhoneNumber.setText(getUnFormattedNumber(mEditTextPhoneNumber.getText().toString()));
						Spannable s = mEditTextPhoneNumber.getText();
						if (s.length() < start) start = s.length();
						mEditTextPhoneNumber.setSelection(start);						
					}
					else{						
						// A prefix typed into the number overrides the spinner choice.
						int enteredCountryIso = CountryCodeFinder.getIndexForCountry(mEditTextPhoneNumber.getText().toString());
						if(enteredCountryIso > -1){
							countryRegionCode = CountryCodes.getCountryRegionCodeByIndex(enteredCountryIso);
						}					
						if(countryRegionCode != null){
							KinLog.d(TAG, "countryRegionCode is : " + countryRegionCode);
							mFormattingTextWatcher = new PhoneNumberFormattingTextWatcher(countryRegionCode.toUpperCase());
							mEditTextPhoneNumber.addTextChangedListener(mFormattingTextWatcher);
							int cursorPosition = mEditTextPhoneNumber.getSelectionEnd();
							KinLog.d(TAG, "cursorPosition :: "+ cursorPosition);
							mEditTextPhoneNumber.setText(getFormattedNumber(mEditTextPhoneNumber.getText().toString(), countryRegionCode.toUpperCase()));
							
							Spannable s = mEditTextPhoneNumber.getText();
							if (s.length() < cursorPosition) cursorPosition = s.length();
							mEditTextPhoneNumber.setSelection(cursorPosition);
						}
					}
				
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
				KinLog.w(TAG, "Nothing has been selected");
			}
		});
		// Belgium is flagged so that ServiceActivationUtil.getMsisdn can treat that country's
		// number differently.
		boolean isBelgium = false;
		String countryIso = getCountryIso();
		if (countryIso != null){
			// Only countries found in the map move the spinner, but a formatter is still built
			// from any non-null ISO code.
			if (CountryCodes.mCountryMap.containsKey(countryIso)){
				if(countryIso.equals("be")){
					KinLog.d(TAG, "be");
					isBelgium = true;
				}
				else{
					KinLog.d(TAG, "!be");
					isBelgium = false;
				}
				KinLog.d(TAG, "set selection ");
				// Map values are CountryCodes indices, so adding one gives the spinner position.
				mSpinnerCountryCodes.setSelection(CountryCodes.mCountryMap.get(countryIso)+1);
			}
			mFormattingTextWatcher = new PhoneNumberFormattingTextWatcher(countryIso.toUpperCase());
		}
		else{
			KinLog.d(TAG, "set selection 0");
			mSpinnerCountryCodes.setSelection(0);
			mFormattingTextWatcher = new PhoneNumberFormattingTextWatcher();
		}

		mEditTextPhoneNumber = (EditTextBackEvent)findViewById(R.id.phone_number_edit);

		// The SIM's line number, when present, prefills the field, formatted for the country when
		// one is known.
		if(msisdn != null && ! msisdn.equals("")){
			SpannableStringBuilder sEditable  = new SpannableStringBuilder();

			String extractedMsisdn = ServiceActivationUtil.getMsisdn(msisdn, isBelgium);

			if(countryIso != null){
				String formattedNumber =  getFormattedNumber(extractedMsisdn, countryIso);
				sEditable.append(formattedNumber);
			}
			else{
				sEditable.append(extractedMsisdn);
			}

			mEditTextPhoneNumber.setText(sEditable);
		}

		// Touching the field hides the icon and text areas to make room for the keyboard;
		// returning false lets the field still handle the touch.
		mEditTextPhoneNumber.setOnTouchListener(new View.OnTouchListener(){

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				LinearLayout iconsLayout = (LinearLayout)findViewById(R.id.service_activation_number_verification_icons_layout);
				LinearLayout textLayout = (LinearLayout)findViewById(R.id.service_activation_number_verification_text_layout);
				KinLog.i(TAG,"typeMessage onTouch");
				if(event.getAction() == MotionEvent.ACTION_UP){
					iconsLayout.setVisibility(View.GONE);
					textLayout.setVisibility(View.GONE);
				}
				return false;
			}
		});

		// Enter brings the areas back; returning false leaves the key event to the field.
		mEditTextPhoneNumber.setOnKeyListener(new View.OnKeyListener(){

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				LinearLayout iconsLayout = (LinearLayout)findViewById(R.id.service_activation_number_verification_icons_layout);
				LinearLayout textLayout = (LinearLayout)findViewById(R.id.service_activation_number_verification_text_layout);
				if(event.getKeyCode() == KeyEvent.KEYCODE_ENTER){
					iconsLayout.setVisibility(View.VISIBLE);
					textLayout.setVisibility(View.VISIBLE);
				}
				return false;
			}
		});

		// Closing the keyboard with Back also brings the areas back.
		mEditTextPhoneNumber.setOnEditTextImeBackListener(new EditTextImeBackListener(){
			@Override
			public void onImeBack(EditText ctrl, String text) {
				KinLog.i(TAG, "onImeBack");
				LinearLayout iconsLayout = (LinearLayout)findViewById(R.id.service_activation_number_verification_icons_layout);
				LinearLayout textLayout = (LinearLayout)findViewById(R.id.service_activation_number_verification_text_layout);
				iconsLayout.setVisibility(View.VISIBLE);
				textLayout.setVisibility(View.VISIBLE);
			}
		});
		// Added after the prefill, so the initial text is formatted by getFormattedNumber rather
		// than by this watcher.
		mEditTextPhoneNumber.addTextChangedListener(mFormattingTextWatcher);
		// The keyboard stays hidden until the user taps the field.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		Button mContinueButton = (Button)findViewById(R.id.btn_number_verify_continue);
		
		// Validates the input and starts the request. It restores the hidden areas and hides the
		// keyboard, then requires non-empty text that UIUtils accepts as a phone number and a
		// country from either the spinner or a typed prefix. Only then does it start stage one;
		// otherwise a toast or dialog explains the problem.
		mContinueButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				LinearLayout iconsLayout = (LinearLayout)findViewById(R.id.service_activation_number_verification_icons_layout);
				LinearLayout textLayout = (LinearLayout)findViewById(R.id.service_activation_number_verification_text_layout);
				iconsLayout.setVisibility(View.VISIBLE);
				textLayout.setVisibility(View.VISIBLE);
				InputMethodManager imm = (InputMethodManager)getSystemService(Activity.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(mEditTextPhoneNumber.getApplicationWindowToken(), 0);
				UIUtils utilObj = new UIUtils();
				int selectedIndex = mSpinnerCountryCodes.getSelectedItemPosition();
				if(mEditTextPhoneNumber != null && mEditTextPhoneNumber.getText() != null && !mEditTextPhoneNumber.getText().toString().equals("")
						&& utilObj.isPhoneNumber(mEditTextPhoneNumber.getText().toString())){
					int enteredCountryIndex = CountryCodeFinder.getIndexForCountry(mEditTextPhoneNumber.getText().toString());
					// Position zero with no recognized prefix means no country is known, so the
					// number could not be put into international form.
					if(selectedIndex == 0 && enteredCountryIndex < 0){
						OnClickListener listener = new OnClickListener() {
							@Override
							public void onClick(View v) {
								mDialog.dismiss();
							}
						};
						mDialog = DialogFactory.getDialogWithPositiveButton(ServiceActivationNumberVerification.this,
								R.string.alert_message_select_country, listener,
								0, 0, R.string.ok_button);
						mDialog.show();
					}
					else{					
						// Cleared before the new task starts; its onPreExecute sets it again.
						serviceActivationEventHandlerInProgress = false;
						startPhase2Engine();
					}
				}
				else{
					Toast.makeText(ServiceActivationNumberVerification.this, getString(R.string.alert_phone_number_invalid), Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	/**
	 * Sets the persisted activation flag to true; called when activation completes, before the
	 * welcome screen starts.
	 */
	private void updatePersistence() {
		KinLog.d(TAG, "updatePersistence");
		Engine.getInstance().getConfigurationService().putBoolean("ACTIVATION_STATUS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", true);
	}
	/**
	 * Clear task to remove the activity forms task 
	 * stack.
	 */
	private void clearTask(Context context) {
		// Delegates to ServiceActivationStart.done with the same context.
		KinLog.i(TAG, "Enter clearTask");
		ServiceActivationStart.done(context);		
	}

	/**
	 * display Retry button.
	 */
	private void displayRetry(){
		// Shows the Retry button and replaces the message text. It touches views, and its callers
		// here are click listeners, which run on the main thread.
		KinLog.i(TAG, "Enter displayRetry");
		Button mBtn = (Button) findViewById(R.id.btn_nocode);
		mBtn.setVisibility(View.VISIBLE);
		TextView mTv = (TextView) findViewById(R.id.ser_act_number_verification_message);	
		mTv.setGravity(Gravity.CENTER);
		mTv.setText(R.string.progress_dialog_retry);
	}

	/**
	 * Static, so it needs no instance state beyond the static numberEntered. A missing welcome
	 * activity is logged instead of thrown.
	 */
	private static void startWelcomeScreenActivity(Context context){
		try{
			Intent startIntent = new Intent(context, ServiceActivationWelcomeScreen.class);
			startIntent.putExtra("number", numberEntered);
			context.startActivity(startIntent);	
		}catch (ActivityNotFoundException e) {
			KinLog.e(TAG, "startDialerActivity: " + e);
		}
	}
	
	private String appendOpTrailCode(String httpGetUrl, String oprID){
		KinLog.d(TAG, "Enter appendOpTrailCode");

		if(!httpGetUrl.contains(oprID)){
			String modifiedURL = null;
			if(httpGetUrl.startsWith("https:")){
				oprID = "https://"+oprID;
				modifiedURL = httpGetUrl.replace("https://", oprID);
			}
			else{
				oprID = "http://"+oprID;
				modifiedURL = httpGetUrl.replace("http://", oprID);
			}
			KinLog.d(TAG,"ModifiedURL : "+ modifiedURL);
			httpGetUrl = modifiedURL;
		}
		return httpGetUrl;
	}
	
	/**
	 * Logs every header and parses the body XML into ConfigurationDetails. The caller is left to
	 * close the connection, which stage two does in a finally block.
	 */
	private ConfigurationDetails handleConfigurationResponse(HttpResponse response)
	throws  IllegalStateException, IOException, ParserConfigurationException, SAXException{
		
		HttpEntity responseEntity = response.getEntity();
		InputStream is = responseEntity.getContent();
		Header[] allHeaders =  response.getAllHeaders();
		
		for (Header h : allHeaders)
		{	
			KinLog.d(TAG, "header name : "+h.getName());
			KinLog.d(TAG, "header value : "+h.getValue());
		}
		
		return XmlParser.parseConfigurationXml(is);
	}

	/**
	 * create progress dialog.
	 */
	private void createProgressDialog() {
		// Built once in onCreate. The key listener lets Back cancel the running stage-one task and
		// close the dialog.
		KinLog.i(TAG, "createProgressDialog()");
		mProgressDialog = (AlertDialog) DialogFactory
				.progressDialog(ServiceActivationNumberVerification.this,
						getString(R.string.progress_dialog_please_wait));
		mProgressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				KinLog.i(TAG, "onDismiss");

			}
		});
		mProgressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				boolean consumed = false;
				KinLog.i(TAG, "onKeyDown");
				switch (keyCode) {
				case KeyEvent.KEYCODE_BACK:
					KinLog.d(TAG, "KEYCODE_BACK");
					if ( mServiceActivationTask != null) {
						KinLog.d(TAG, "mServiceActivationTask != null");
						// After cancel(true), AsyncTask calls onCancelled instead of
						// onPostExecute, so no result message follows a cancelled request.
						mServiceActivationTask.cancel(true);
					}
					progressDialogHandler.sendMessage(progressDialogHandler.obtainMessage(DISMISS_PROGRESS_DIALOG));
					consumed = true;
					break;
				}
				return consumed; // Only the back key is consumed
			}
		});
	}

	/**
	 * show the progress dialog.
	 */
	public void showProgressDialog() {
		KinLog.i(TAG, "showProgressDialog()");
		if (mProgressDialog != null) {
			// Made non-cancelable so only the Back handling in the key listener can close it
			// early.
			mProgressDialog.setCancelable(false);
			mProgressDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
			mProgressDialog.show();
		} else {
			KinLog.e(TAG, "progressDialog == null : cannot show progress dialog");
		}
	}

	/** start Activation.
	 * 
	 */
	private void startActivationActivate() {		
		
		// Launches the activate screen with the stage-one cookie, the raw field text and the
		// unformatted international number. numberEntered is set here and is also read by the
		// stage-two request and the welcome screen.
		if(mEditTextPhoneNumber != null && mEditTextPhoneNumber.getText() != null && !mEditTextPhoneNumber.getText().equals("")){
			msisdn = mEditTextPhoneNumber.getText().toString();
		}
		String number = getMsisdnForAlert();
		// Separators are stripped; for example "+1 (23) 4-5" becomes "+12345".
		numberEntered = getUnFormattedNumber(number);
		Intent activateIntent = new Intent(this, ServiceActivationActivate.class);
		activateIntent.putExtra("cookie", mCookie);
		activateIntent.putExtra("msisdn", msisdn);
		activateIntent.putExtra("number", numberEntered);
		startActivity(activateIntent);
	}

	/** reset progress dialog.
	 * 
	 */
	private void resetProgressDialog() {
		// Resets a progress bar only if the current layout has one.
		ProgressBar mProgressBar = (ProgressBar) findViewById(R.id.progress);
		if (mProgressBar != null) {
			mProgressBar.setProgress(0);
		}
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onSaveInstanceState(android.os.Bundle)
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		KinLog.i(TAG, "Enter onSaveInstanceState");
		// Set before the superclass saves state, so the result handlers stop creating dialogs from
		// here on.
		isFinishInProcess = true;
		// The confirmation fragment is dismissed here rather than left for the framework to
		// restore.
		if(showDialog && dialog != null)
			dialog.dismiss();
		super.onSaveInstanceState(outState);
		KinLog.i(TAG, "Exit onSaveInstanceState");
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	public void onDestroy() {
		KinLog.i(TAG, "OnDestroy");
		// Dismissing before destruction avoids a leaked window, and nulling the field makes later
		// progressDialogHandler messages do nothing.
		if(mProgressDialog != null){
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
		// Both receivers and the cellular listener are released here, matching their registration
		// in onCreate and onStart.
		unregisterReceiver(screenLockedReceiver);
		unregisterReceiver(finishActivityReceiver);
		KinetoPhoneStateListener.getInstance().removeCellularStateListener(this);
		super.onDestroy();
	}

	@Override
	public void onResume() {	
		KinLog.i(TAG, "onResume");
		isFinishInProcess = false;
		// Asks the system to finish any settings screen this activity started with these request
		// codes.
		finishActivity(WIFI_SETTINGS_INTENT_ID);
		finishActivity(WIRELESS_SETTINGS_INTENT_ID);
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		// If the field had hidden the icon or text area, both are shown again and the keyboard is
		// closed, so the screen looks normal on return.
		LinearLayout iconsLayout = (LinearLayout)findViewById(R.id.service_activation_number_verification_icons_layout);
		LinearLayout textLayout = (LinearLayout)findViewById(R.id.service_activation_number_verification_text_layout);
		if((iconsLayout.getVisibility() == View.GONE) || (textLayout.getVisibility() == View.GONE))
		{
			iconsLayout.setVisibility(View.VISIBLE);
			textLayout.setVisibility(View.VISIBLE);
			InputMethodManager imm = (InputMethodManager)getSystemService(Activity.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(mEditTextPhoneNumber.getApplicationWindowToken(), 0);		
		}
		super.onPause();
	}

	@Override
	protected void onStart() {
		KinLog.i(TAG,"onStart Enter");
		isFinishInProcess = false;
		finishActivity(WIFI_SETTINGS_INTENT_ID);
		finishActivity(WIRELESS_SETTINGS_INTENT_ID);
		super.onStart();
		// The country-tracking watcher is added here, after the prefill in onCreate, so prefilling
		// does not move the spinner.
		mEditTextPhoneNumber.addTextChangedListener(phoneNumberChangeWatcher);
		IntentFilter screenLockFilter = new IntentFilter();
		screenLockFilter.addAction(Intent.ACTION_SCREEN_OFF);
		// Screen-off events are watched from start until onDestroy unregisters the receiver.
		registerReceiver(screenLockedReceiver, screenLockFilter);		
	}

	@Override
	protected void onRestart() {
		KinLog.i(TAG,"onRestart Enter");
		isFinishInProcess = false;
		finishActivity(WIFI_SETTINGS_INTENT_ID);
		finishActivity(WIRELESS_SETTINGS_INTENT_ID);
		super.onRestart();
	}
	
	/**
	 * On stop, dismiss the dialog
	 * @see android.app.Activity#onStop()
	 */
	@Override
	 protected void onStop(){		
		 KinLog.i(TAG,"onStop Enter");		 
		 super.onStop();
		 KinLog.i(TAG,"onStop Enter : "+showDialog);
		 // A confirmation dialog still marked as showing is dismissed when the screen is no longer
		 // visible.
		 if(showDialog && dialog != null)
			 dialog.dismiss();
	 }

	/** get Msisdn format Alert.
	 * 
	 * @return Msisdn
	 */
	public String getMsisdnForAlert(){
		// Builds the display form of the entered number. It converts the text to E.164 with the
		// spinner's country calling code, then formats it for the region from a typed prefix or
		// the spinner; Belgium uses its own formatter. If conversion yields null, the raw text is
		// formatted instead. Stage one strips this result back to digits for the OTP request.
		KinLog.i(TAG, "Enter getMsisdnForAlert");
		String completeNumber = mEditTextPhoneNumber.getText().toString();
		int selectedIndex = mSpinnerCountryCodes.getSelectedItemPosition();
		KinLog.d(TAG, " selectedIndex: "+ selectedIndex);
		// The spinner position is shifted down by one to a CountryCodes index.
		String countryCode = CountryCodes.getCountryCodeByIndex(selectedIndex-1);
		
		KinLog.d(TAG, " countryCode: "+ countryCode);
		String countryRegionCode = getCountryRegionCodeSelectedOrEntered();
             KinLog.d(TAG, " countryRegionCode: "+ countryRegionCode);
		boolean isBelgium = countryRegionCode.equalsIgnoreCase("be");
		String numberInE164Format = ServiceActivationUtil.getNumberInE164Format(completeNumber, countryCode, isBelgium);

		if(isBelgium){
			numberInE164Format = ServiceActivationUtil.getFormattedNumberForBelgium(numberInE164Format);
		}
		else{

			if(numberInE164Format != null){
				KinLog.d(TAG, "numberInE164Format is null");
				numberInE164Format = getFormattedNumber(numberInE164Format, countryRegionCode);
			}
			else{
				KinLog.d(TAG, "numberInE164Format is NOT null");
				numberInE164Format = getFormattedNumber(completeNumber, countryRegionCode);
			}
		}
		return numberInE164Format;
	}

	/**
	 * Shows the confirmation fragment and sets showDialog so the lifecycle methods can dismiss it.
	 */
	private void showPhoneNumberVerificationDialog(){
		KinLog.i(TAG, "Enter showPhoneNumberVerificationDialog");
		dialog = new PhoneNumberVerificationDialogFragment(ServiceActivationNumberVerification.this);		
		dialog.show(getFragmentManager(), TAG);
		showDialog=true;
	}
	
	/**
	 * Opens wireless settings with the WIFI request code, logging rather than failing when no
	 * settings activity exists.
	 */
	public void WifiSettingsIntent(){
		try {
			Intent intent = new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivityForResult(intent,WIFI_SETTINGS_INTENT_ID);
			
		} catch (ActivityNotFoundException e) {
			KinLog.e(TAG, "WifiSettingsIntent: ", e);
		}
	}

	/**
	 * Broadcasts the request to finish this activity.
	 */
	public static boolean done(Context context) {
		// Sends the finish broadcast received by finishActivityReceiver; it always returns true.
		KinLog.i(TAG, "Enter done");
		Intent finishServiceActivationNumberVerificationIntent = new Intent("com.selnevan.ello.INTENT_FINISH_SERVICE_ACTIVATION_NUM_VER");
		context.sendBroadcast(finishServiceActivationNumberVerificationIntent);
		return true;
	}

	/** 
	 * get SIM_Country Iso country code, falling back to the network country code
	 * @return
	 */
	private String getCountryIso() {
		// Tries the SIM country first and the network country second, returning null when both are
		// missing or empty. The result is compared to lowercase keys such as "be".
		TelephonyManager mTelephonymanager = (TelephonyManager)getSystemService (Context.TELEPHONY_SERVICE);

		if(mTelephonymanager.getSimCountryIso() != null && ! mTelephonymanager.getSimCountryIso().equals("")){
			return mTelephonymanager.getSimCountryIso();
		}

		else if(mTelephonymanager.getNetworkCountryIso() != null && ! mTelephonymanager.getNetworkCountryIso().equals("")){
			return mTelephonymanager.getNetworkCountryIso();
		}
		else{
			return null;
		}
	}

	/** get formatted number based on country
	 * 
	 * @param msisdn
	 * @param countryIso
	 * @return
	 */
	public static String getFormattedNumber(String msisdn, String countryIso){	
		
		// Returns an empty string for null or empty input. Otherwise countryIso must be non-null,
		// since it is uppercased before UIUtils.reformatString.
		String formattedNumber = "";
		if(msisdn != null && ! msisdn.equals("")){
			UIUtils mUtil = new UIUtils();			
			formattedNumber = mUtil.reformatString(msisdn, countryIso.toUpperCase());			
		}
		return formattedNumber;
	}

	/** get unformatted number
	 * 
	 *@param String msisdn 
	 * @return String
	 */
	public static String getUnFormattedNumber(String msisdn){		
		// Drops spaces, hyphens and parentheses and keeps every other character, including a
		// leading plus; null or empty input gives an empty string.
		String finalCode = "";
		if(msisdn != null && ! msisdn.equals("")){
			for(int i = 0; i < msisdn.length(); i++){
				if(msisdn.charAt(i) == ' ' || msisdn.charAt(i) == '-' || msisdn.charAt(i) == '(' || msisdn.charAt(i) == ')' )
				{
					continue;
				}
				else{
					finalCode = finalCode +  msisdn.charAt(i);
				}
			}
		}
		return finalCode;
	}

	/** get user selected or entered country region code
	 * 
	 * @return String
	 */
	private String getCountryRegionCodeSelectedOrEntered(){
		// A prefix typed into the number wins over the spinner, and with neither, null is
		// returned. Spinner position 1 maps to index 0; the result is uppercased.
		String countryRegionCode = null;
		int enteredCountryIso = CountryCodeFinder.getIndexForCountry(mEditTextPhoneNumber.getText().toString());
		if(enteredCountryIso > -1){
			countryRegionCode = CountryCodes.getCountryRegionCodeByIndex(enteredCountryIso);
		}
		else{
			int index = mSpinnerCountryCodes.getSelectedItemPosition();
			if(index > 0){
				countryRegionCode = CountryCodes.getCountryRegionCodeByIndex(index-1);
			}
		}
		return (countryRegionCode != null ? countryRegionCode.toUpperCase() : null);
	}

	/**
	 * Append the operator id to the URL
	 */
	private String appendOpTrailCode(String httpGetUrl){
		// Same insertion as the two-argument overload, but it takes the operator id from
		// Utils.getServiceActivationOprCode. Stage one uses this version, while stage two passes
		// in the id it has already read.
		KinLog.d(TAG, "Enter appendOpTrailCode");
		String oprID = Utils.getServiceActivationOprCode();

		if(!httpGetUrl.contains(oprID)){
			String httpURLWithCode;
			String modifiedURL = null;
			if(httpGetUrl.startsWith("https:")){
				httpURLWithCode = "https://"+oprID;
				modifiedURL = httpGetUrl.replace("https://", httpURLWithCode);
			}
			else{
				httpURLWithCode = "http://"+oprID;
				modifiedURL = httpGetUrl.replace("http://", httpURLWithCode);
			}
			KinLog.d(TAG,"oprID : "+ oprID);
			KinLog.d(TAG,"ModifiedURL : "+ modifiedURL);
			httpGetUrl = modifiedURL;
		}
		return httpGetUrl;
	}


	/**
	 * AsyncTask that runs the initial checks and sends the OTP request
	 * to the activation server.
	 */
	private class ServiceActivationRequestTask extends AsyncTask<Void, Void, Integer> {
		/**
		 * Copy of the code returned from doInBackground, set on every return path after the
		 * initial checks.
		 */
		Integer httpResponse;

		public ServiceActivationRequestTask(){

		}

		@Override
		protected void onPreExecute() {			
			// onPreExecute runs on the main thread before doInBackground, so the progress dialog
			// is requested before the checks start.
			KinLog.i(TAG, "Enter ServiceActivationRequestTask onPreExecute");
			progressDialogHandler.sendMessage(progressDialogHandler
					.obtainMessage(SHOW_PROGRESS_DIALOG));
			serviceActivationEventHandlerInProgress = true;
			super.onPreExecute();
		}

		@Override
		protected Integer doInBackground(Void... arg0) {
			KinLog.i(TAG, "Enter ServiceActivationRequestTask doInBackground");
			try {
				// The checks run in order and stop at the first failure: airplane mode, then a
				// phone type able to receive SMS, then internet reachability. Only when all pass
				// is the OTP request sent.
				if (ServiceActivationUtil.isAirplaneModeOn(ServiceActivationNumberVerification.this)) {
					return ERROR_AIRPLANE_MODE_ON;
				}
				TelephonyManager teleManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
				boolean canReceiveSMS = true;
				 
				// PHONE_TYPE_NONE or PHONE_TYPE_SIP means there is no cellular radio, so an SMS
				// code could not arrive.
				if(teleManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE || teleManager.getPhoneType() == TelephonyManager.PHONE_TYPE_SIP)
						canReceiveSMS = false;

				if(!canReceiveSMS){
					return ERROR_SIM_CARD_NOT_PRESENT;
				}
				ICTState mICTState = ServiceActivationUtil.isInternetConnectivity(ServiceActivationNumberVerification.this);
				if (mICTState == ICTState.ICT_FAILED) {
					return ERROR_ICT_FAILED;
				}
				if (mICTState == ICTState.ICT_CAPTIVE_PORTAL) {
					return ERROR_ICT_CAPTIVE_PORTAL;
				}

				serviceActivationEventHandler.sendMessage(serviceActivationEventHandler.obtainMessage(SENDING_HTTP_REQUEST));

				String httpGetUrl = Utils.getServiceActivationURLStage1();
				String oprMODE = Utils.getServiceActivationOprMode();
				// Outside INET mode, the operator code is inserted into the stage-one URL.
				if(!oprMODE.equalsIgnoreCase("INET"))
				{
					httpGetUrl = appendOpTrailCode(httpGetUrl);						
				}
				KinLog.d(TAG, "httpGetUrl : " + httpGetUrl);				
				
				String number = getMsisdnForAlert();
				number = getUnFormattedNumber(number);
				KinLog.d(TAG, "msisdn used in OTP Request is : " + number);
				String terminal_sw_version = teleManager.getDeviceSoftwareVersion();
				String terminal_model = Build.MODEL;
				HttpResponse response = HttpUtil.httpOTPRequest(ServiceActivationNumberVerification.this,httpGetUrl,number,terminal_model,terminal_sw_version);
				
				int statusCode = 0;
				// When no response arrives, a synthetic HTTP status is built from the exception
				// HttpUtil recorded. Key and certificate errors give 403 and connect timeouts give
				// 408. An IOException gives 403, 404 or 408 depending on its message, and anything
				// else gives 404. For example, a ConnectTimeoutException gives 408, which maps to
				// ERROR_HTTP_REQUEST_TIMEOUT_PHASE1.
				if(response != null){
					KinLog.e(TAG,"statusCode from network is "+ response.getStatusLine().getStatusCode());
					statusCode = response.getStatusLine().getStatusCode();
				}
				else if(HttpUtil.exceptionType != null){
					KinLog.d(TAG, "HttpUtil.exceptionType "+HttpUtil.exceptionType);
					if(HttpUtil.exceptionType instanceof KeyManagementException ||
							HttpUtil.exceptionType instanceof UnrecoverableKeyException ||
							HttpUtil.exceptionType instanceof KeyStoreException ||
							HttpUtil.exceptionType instanceof NoSuchAlgorithmException ||
							HttpUtil.exceptionType instanceof CertificateException){
						KinLog.e(TAG, "HttpUtil.exceptionType " +HttpUtil.exceptionType);
						statusCode = 403;
					}
					else if(HttpUtil.exceptionType instanceof ConnectTimeoutException){
						statusCode = 408;
						KinLog.d(TAG, "HttpUtil.exceptionType : ConnectTimeoutException");
					}
					else if(HttpUtil.exceptionType instanceof IOException){
						// String.valueOf turns a null message into "null", which matches neither
						// text, so the 408 branch is taken.
						if(String.valueOf(HttpUtil.exceptionType.getMessage()).contains("KeyStore integrity check failed")){
							KinLog.e(TAG, "KeyStore integrity check failed ");
							statusCode = 403;
						}
						else if(String.valueOf(HttpUtil.exceptionType.getMessage()).contains("Unable to resolve host")){
							KinLog.e(TAG, "Unable to resolve host ");
							statusCode = 404;
						}else {
							statusCode = 408;
						}
					}
					else{
						statusCode = 404;
					}
					// Cleared so the next request does not see this exception.
					HttpUtil.exceptionType = null;
				}
				KinLog.d(TAG, "statusCode is : " + statusCode);
				switch(statusCode){
				case HttpStatus.SC_OK:
				{
					// Only a real response can produce 200, so response is non-null here. If
					// several Set-Cookie headers arrive, the last one becomes mCookie.
					KinLog.d(TAG, "SC_OK called");
					Header[] headers = response.getAllHeaders();
					for(int i=0;i<headers.length;i++){
						if (headers[i].getName().contains("Set-Cookie")){
							KinLog.d(TAG, "cookie received: " + headers[i].getName() + "\r\n");
							mCookie = headers[i].getValue();
						}
						else{
							KinLog.d(TAG, headers[i] + " "+headers[i].getName() +" " +headers[i].getValue()+"\r\n");
						}
					}
					
					httpResponse=HTTP_RESPONSE_OK; 
					return HTTP_RESPONSE_OK; 
				}
				case HttpStatus.SC_NOT_FOUND:
				{
					// A real error response has its body consumed before returning, so the
					// connection can be reused; a synthetic status has no response to drain.
					if(response != null && response.getStatusLine().getStatusCode() == HttpStatus.SC_NOT_FOUND) {
						HttpEntity responseEntity = response.getEntity();
						if (responseEntity != null) {
							try {
								responseEntity.consumeContent();
							} catch (IOException e) {
								KinLog.e(TAG, "IOException ", e);
							}
						}
					}
					httpResponse = ERROR_HTTP_NOT_FOUND_PHASE1;
					return ERROR_HTTP_NOT_FOUND_PHASE1;
				}	
				case HttpStatus.SC_FORBIDDEN:
				case HttpStatus.SC_UNAUTHORIZED:
				{
					if(response != null && (response.getStatusLine().getStatusCode() == HttpStatus.SC_FORBIDDEN || 
							response.getStatusLine().getStatusCode() == HttpStatus.SC_UNAUTHORIZED)) {
						HttpEntity responseEntity = response.getEntity();
						if (responseEntity != null) {
							try {
								responseEntity.consumeContent();
							} catch (IOException e) {
								KinLog.e(TAG, "IOException ", e);
							}
						}
					}
					httpResponse = ERROR_HTTP_AUTHORIZATION_FAILED_PHASE1;
					return ERROR_HTTP_AUTHORIZATION_FAILED_PHASE1;
				}
				case HttpStatus.SC_REQUEST_TIMEOUT:
				{
					if(response != null && response.getStatusLine().getStatusCode() == HttpStatus.SC_REQUEST_TIMEOUT) {
						HttpEntity responseEntity = response.getEntity();
						if (responseEntity != null) {
							try {
								responseEntity.consumeContent();
							} catch (IOException e) {
								KinLog.e(TAG, "IOException ", e);
							}
						}
					}
					httpResponse= ERROR_HTTP_REQUEST_TIMEOUT_PHASE1; 
					return ERROR_HTTP_REQUEST_TIMEOUT_PHASE1;
				}
				default:
				{
					httpResponse = ERROR_HTTP_GET_ERROR_PHASE1;
					return ERROR_HTTP_GET_ERROR_PHASE1;
				}
				}
			} catch (Settings.SettingNotFoundException e) {
				// A settings lookup failure during the airplane-mode check falls through to the
				// airplane-mode error below.
				KinLog.e(TAG,"ServiceActivationRequestTask SettingNotFoundException " +e);
			} 
			httpResponse = ERROR_AIRPLANE_MODE_ON;
			return ERROR_AIRPLANE_MODE_ON;
		}

		@Override
		protected void onPostExecute(Integer result) {
			KinLog.i(TAG, "Enter onPostExecute");
			// The result code becomes msg.what, so serviceActivationEventHandler can switch on it
			// directly.
			serviceActivationEventHandler.sendMessage(serviceActivationEventHandler.obtainMessage(result));
			http_result = result;	
			super.onPostExecute(result);
		}
		
	}

	/**
	 * Stage two. Once connectivity is confirmed, it requests the configuration with the access
	 * code, cookie and number, then parses and validates it, downloads certificates and stores
	 * everything. It returns a code for serviceActivationResponseEventHandler.
	 */
	private class ServiceActivationResponseTask extends AsyncTask<Void, Void, Integer>{
		@Override
		protected void onPreExecute() {
			progressDialogHandler.sendMessage(progressDialogHandler
					.obtainMessage(SHOW_PROGRESS_DIALOG));
			super.onPreExecute();
		}

		@Override
		protected Integer doInBackground(Void... arg0) {
			KinLog.i(TAG, "Enter ServiceActivationResponseTask doInBackground");
			// ERROR_HTTP_GET_ERROR is the fallback result, kept when parsing throws and no later
			// step sets another code.
			int resultCode = ERROR_HTTP_GET_ERROR;
			ICTState mICTState = ServiceActivationUtil.isInternetConnectivity(ServiceActivationNumberVerification.this);
			if (mICTState == ICTState.ICT_FAILED) {
				resultCode = ERROR_ICT_FAILED;
			}
			else if (mICTState == ICTState.ICT_CAPTIVE_PORTAL) {
				resultCode = ERROR_ICT_CAPTIVE_PORTAL;
			}
			else{
				// The key and IMSI are read before the request and attached to the configuration
				// only on success.
				cipherKey = ServiceActivationUtil.getSecrectKey(ServiceActivationNumberVerification.this);
				TelephonyManager mTelephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
				imsi = mTelephonyManager.getSubscriberId();		

				String httpGetUrl = Utils.getServiceActivationURLStage2();
				KinLog.d(TAG,"ActivationUrl is : "+ httpGetUrl);

				String oprMODE = Utils.getServiceActivationOprMode();				
				KinLog.d(TAG,"oprMODE : "+ oprMODE);
				String oprID = Utils.getServiceActivationOprCode();
				KinLog.d(TAG,"oprID : "+ oprID);

				if(!oprMODE.equalsIgnoreCase("INET"))
				{
					httpGetUrl = appendOpTrailCode(httpGetUrl,oprID);
				}
				KinLog.d(TAG,"httpGetUrl : "+ httpGetUrl);
				KinLog.d(TAG,"Stage2 Cookie is  : "+ (mCookie != null ? "set" : "null"));
				HttpResponse response;
				
				response = HttpUtil.httpConfigurationRequest(ServiceActivationNumberVerification.this,httpGetUrl, accessCode, mCookie, numberEntered);

				// A missing response with no recorded exception leaves statusCode at
				// ERROR_HTTP_GET_ERROR, which no case matches, so the default branch gives the
				// same result.
				int statusCode = ERROR_HTTP_GET_ERROR;
				if(response != null){
					statusCode = response.getStatusLine().getStatusCode();
				}
				else if(HttpUtil.exceptionType != null){
					// Same exception-to-status mapping as stage one.
					if(HttpUtil.exceptionType instanceof KeyManagementException ||
							HttpUtil.exceptionType instanceof UnrecoverableKeyException ||
							HttpUtil.exceptionType instanceof KeyStoreException ||
							HttpUtil.exceptionType instanceof NoSuchAlgorithmException ||
							HttpUtil.exceptionType instanceof CertificateException){
						statusCode = 403;
					}
					else if(HttpUtil.exceptionType instanceof ConnectTimeoutException){
						statusCode = 408;
					}
					else if(HttpUtil.exceptionType instanceof IOException){
						if(String.valueOf(HttpUtil.exceptionType.getMessage()).contains("KeyStore integrity check failed")){
							statusCode = 403;
				}
						else if(String.valueOf(HttpUtil.exceptionType.getMessage()).contains("Unable to resolve host")){
							KinLog.e(TAG, "Unable to resolve host ");
							statusCode = 404;
		}
						else {
							statusCode = 408;
		}
					}
					else{
						statusCode = 404;
					}
					HttpUtil.exceptionType = null;
				}
				KinLog.d(TAG, "statusCode is : " + statusCode);
				switch(statusCode){
				case HttpStatus.SC_OK:
				{
					KinLog.d(TAG,"200 OK received for activation");					
					try {						 
						 // A null parse result or any parsing exception ends this case with
						 // ERROR_HTTP_GET_ERROR, and the finally block shuts the connection down
						 // in every case.
						 configDetails = handleConfigurationResponse(response);							
						 if(configDetails == null){
							 KinLog.w(TAG,"Invalid response");
							 resultCode = ERROR_HTTP_GET_ERROR;
							 break;
						 } 
					} catch (IllegalStateException e) {
							KinLog.e(TAG,"ServiceActivationResponseTask IllegalStateException " +e);
							break;
						} catch (ParserConfigurationException e) {
							KinLog.e(TAG,"ServiceActivationResponseTask ParserConfigurationException " +e);
							break;
						} catch (SAXException e) {
							KinLog.e(TAG,"ServiceActivationResponseTask SAXException " +e);
							break;
						} catch (IOException e) {
							KinLog.e(TAG,"ServiceActivationResponseTask IOException " +e);
							break;
						} finally {
							HttpUtil.shutdownConnection();
						}
					 //SBC
					 if(configDetails.mSBCCert_url != null){
						 configDetails.mSBCCert_Path = ServiceActivationUtil.downloadAFile(NgnApplication.mContext,configDetails.mSBCCert_url,"sbcca.pem");
					 }
					 KinLog.d(TAG,"configDetails.mSBCCert_Path is : "+configDetails.mSBCCert_Path);
					 //SeGW
					if(configDetails.mSeGWCert_url != null){
						configDetails.mSeGWCert_Path = ServiceActivationUtil.downloadAFile(NgnApplication.mContext,configDetails.mSeGWCert_url,"sgwca.pem");
					}						
					// The entered number is saved before validation, so it is stored even when
					// validation then fails.
					Engine.getInstance().getConfigurationService().putString("ACTIVATION_MSISDN.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", numberEntered,true);
					configDetails.imsi = imsi;
					configDetails.key = cipherKey;
					configDetails.date = System.currentTimeMillis();
					// A zero code saves the configuration, sets the self number and completes
					// activation; any other code becomes ERROR_HTTP_VALIDATE_ERROR.
					activation_errcode = configDetails.validateActivationParams(configDetails);
					KinLog.i(TAG,"activation_errcode : "+activation_errcode);
					if(activation_errcode == 0){
						KinLog.i(TAG,"Valid parameters from activation");
						configDetails.saveConfigurationInEngMenu(Engine.getInstance().getConfigurationService(),configDetails);
						NgnApplication.selfNumberWithoutCC = UIUtils.getSelfNumberWithoutCC();
						resultCode = ACTIVATION_COMPLETED;
					}
					else{		
						KinLog.i(TAG,"Invalid parameters from activation");
						resultCode = ERROR_HTTP_VALIDATE_ERROR;
					}
					break;
				} 
				case HttpStatus.SC_UNAUTHORIZED:
				case HttpStatus.SC_FORBIDDEN:
				{
					resultCode = ERROR_HTTP_AUTHORIZATION_FAILED;
					break;
				}
				case HttpStatus.SC_NOT_FOUND:
				{
					resultCode = ERROR_HTTP_NOT_FOUND;
					break;
				}
				case HttpStatus.SC_REQUEST_TIMEOUT:
				{
					resultCode = ERROR_HTTP_REQUEST_TIMEOUT;
					break;
				}
				case INVALID_ACCESS_CODE_RESPONSE:
				{
					// A reply with the rejected-access-code status is shown as an invalid-code
					// dialog with a Retry button.
					resultCode =  ERROR_OTP_INVALID_RETRY;
					break;
				}
				default:
				{
					resultCode = ERROR_HTTP_GET_ERROR;
				}
				}
			}
			return resultCode;
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			KinLog.i(TAG, "Enter ServiceActivationResponseTask onPostExecute");
			progressDialogHandler.sendMessage(progressDialogHandler
					.obtainMessage(DISMISS_PROGRESS_DIALOG));
			// The message is obtained from the other handler, but Handler.sendMessage retargets it
			// to serviceActivationResponseEventHandler, which is the one that handles it.
			serviceActivationResponseEventHandler.sendMessage(serviceActivationEventHandler.obtainMessage(result));		
			super.onPostExecute(result);
		}
	}

	@Override
	public void onCellularStateChanged(boolean isCellularServiceAvailable) {
		// Acts only when the state changes. For example, UNAVAILABLE followed by AVAILABLE calls
		// handleActivation, while two AVAILABLE callbacks in a row call it at most once. The first
		// callback always counts as a change from NOT_INITIALIZED.
		KinLog.d(TAG, "onCellularStateChanged : isCellularServiceAvailable: " + isCellularServiceAvailable);
		mCellularServiceAvailableState=isCellularServiceAvailable ? CellularServiceAvailableState.AVAILABLE : CellularServiceAvailableState.UNAVAILABLE;
		KinLog.d(TAG, "mCellularServiceAvailableState: " + mCellularServiceAvailableState +" mPrevCellularServiceAvailableState: " + mPrevCellularServiceAvailableState); 
		if(mPrevCellularServiceAvailableState != mCellularServiceAvailableState){
			KinLog.d(TAG,"Call handleActivation as cellular service state has changed!");
			handleActivation(); 			
		}	
		mPrevCellularServiceAvailableState = mCellularServiceAvailableState;		
	}
	
	/**
	 * Acts only after a stage-one OK. With no cellular service it warns first and starts the
	 * activate screen once the user confirms; otherwise, including before any cellular report, it
	 * starts the screen at once. The HTTP state is reset at the end, so later cellular changes do
	 * nothing until the next OK.
	 */
	private void handleActivation(){
		KinLog.d(TAG, "Enter handleActivation(). http state : "+mHttpResponseState);
		KinLog.d(TAG, "Enter handleActivation(). cellular state : "+mCellularServiceAvailableState);
		if(mHttpResponseState == HttpResponseState.NOT_INITIALIZED){
			KinLog.d(TAG, "http ok response has not been received!!  http response: "+mHttpResponseState+". " +" cellular serv: "+mCellularServiceAvailableState);  
			return;			
		}
		if(CellularServiceAvailableState.UNAVAILABLE==mCellularServiceAvailableState){
			KinLog.d(TAG, "Enter cellular service not available condition ");
			OnClickListener listener = new OnClickListener() {
				@Override
				public void onClick(View v) {
					alertDialog.dismiss();
					startActivationActivate();
				}
			};
			progressDialogHandler.sendMessage(progressDialogHandler.obtainMessage(DISMISS_PROGRESS_DIALOG));
			alertDialog = (AlertDialog) DialogFactory.getDialogWithPositiveButton(ServiceActivationNumberVerification.this,
					R.string.dialog_msg_no_cellular_service,listener,
					R.string.dialog_title_no_cellular_service, -1,R.string.ok_button);
			alertDialog.show();
		}else{
			KinLog.d(TAG, "start startActivationActivate");
			startActivationActivate();
		}
		mHttpResponseState=HttpResponseState.NOT_INITIALIZED;
	}

	/**
	 * Formats with PhoneNumberUtils and turns deleting a lone hyphen into deleting the digit
	 * beside it. For example, a backspace just after the hyphen in "555-1234" records start 3,
	 * backward. The edited "5551234" then loses index 2, giving "551234" before reformatting.
	 */
	class PhoneNumberTextWatcher implements TextWatcher {
		/** Formatting type for this instance. */
		private int sFormatType;

		/**
		 * mFormatting blocks re-entry, since the edits made in afterTextChanged fire this watcher
		 * again.
		 */
		private boolean mFormatting;
		private boolean mDeletingHyphen;
		private int mHyphenStart;
		private boolean mDeletingBackward;

		/** Use one of {@link PhoneNumberUtils#FORMAT_UNKNOWN},
		 *  {@link PhoneNumberUtils#FORMAT_NANP}, or
		 *  {@link PhoneNumberUtils#FORMAT_JAPAN}. */
		public PhoneNumberTextWatcher(int formatType) {
			sFormatType = formatType;
		}

		/** Use one of {@link PhoneNumberUtils#FORMAT_UNKNOWN},
		 *  {@link PhoneNumberUtils#FORMAT_NANP}, or
		 *  {@link PhoneNumberUtils#FORMAT_JAPAN}. */
		public void setFormatType(int formatType) {
			sFormatType = formatType;
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}

		@Override
		public synchronized void afterTextChanged(Editable text) {
			// format
			if (!mFormatting) {
				mFormatting = true;
				if (mDeletingHyphen && mHyphenStart > 0) {
					KinLog.d(TAG, "Enter deleting hyphen" + " mHyphenStart : "+ mHyphenStart);
					if (mDeletingBackward) {
						// The bounds are checked against the current length because the text may
						// have shrunk since beforeTextChanged.
						if (mHyphenStart - 1  < text.length()) {
							text.delete(mHyphenStart - 1, mHyphenStart);
						}
					} else if (mHyphenStart < text.length()) {
						text.delete(mHyphenStart, mHyphenStart + 1);
					}
					KinLog.d(TAG,"text : "+text);
				}
				PhoneNumberUtils.formatNumber(text, sFormatType);
				mFormatting = false;
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start,
				int count, int after) {
			// deleting a hyphen?
			if (!mFormatting) {
				int selStart = Selection.getSelectionStart(s);
				int selEnd = Selection.getSelectionEnd(s);
				// All conditions must hold: the text is longer than one character, one character
				// is removed with nothing inserted, that character is a hyphen, and there is no
				// selection.
				if (s.length() > 1 // Short edits
						&& count == 1 // Deleting char(s)
						&& after == 0 // To empty string
						&& s.charAt(start) == '-' // a hyphen
						&& selStart == selEnd) { // There is no selection
					mDeletingHyphen = true;
					mHyphenStart = start;
					// Check if the user is deleting forward or backward
					if (selStart == start + 1) {
						mDeletingBackward = true;
					} else {
						mDeletingBackward = false;
					}
				} else {
					mDeletingHyphen = false;
				}
			}
		}
	}

	/**
	 * Confirmation dialog showing the number in display form. Approve restarts stage one and the
	 * phase-two worker, then at once starts the stage-two task; Cancel only closes the dialog. It
	 * is an inner class bound to this activity instance, which the ValidFragment suppression on
	 * the activity covers.
	 */
	public class PhoneNumberVerificationDialogFragment extends DialogFragment{
		public static final String TAG = "SmartChat:PhoneNumberVerificationDialogFragment";
		public PhoneNumberVerificationDialogFragment(Context activity){
			KinLog.i(TAG, "newInstance()");
		}
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			AlertDialog.Builder customBuilder = new AlertDialog.Builder(
					getActivity(), AlertDialog.THEME_HOLO_LIGHT);
			
			View customDialogView = LayoutInflater.from(customBuilder.getContext()).inflate(R.layout.two_button_layout, null, false);
			// The number is built the same way as for the OTP request, so the user confirms what
			// will be sent.
			String number = getMsisdnForAlert();
			KinLog.d(TAG, "showPhoneNumberVerificationDialog number : "+ number);

			TextView mTextView = (TextView) customDialogView.findViewById(R.id.alert_message);
			mTextView.setText(getString(R.string.alert_message_phone_number_verification,number));
			Button approveButton = (Button) customDialogView.findViewById(R.id.approve_button);
			customDialogView.setBackgroundColor(getResources().getColor(android.R.color.transparent));
			approveButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) { 
					KinLog.d(TAG, "Approve Button:: onClicked()");
					serviceActivationEventHandlerInProgress = false;
					startPhase2Engine();
					dismiss();					
					showDialog = false;
					ServiceActivationResponseTask mServiceActivationResponseTask = new ServiceActivationResponseTask();
					mServiceActivationResponseTask.execute();
				}
			});

			Button cancelButton = (Button) customDialogView.findViewById(R.id.cancel_button);

			cancelButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					dismiss();
					showDialog=false;
				}
			});
			customBuilder.setView(customDialogView);
			// The created dialog is also kept in alertDialog, shared with the other alerts.
			alertDialog = customBuilder.create();
			return alertDialog;
		}	
	}

	private void startPhase2Engine() {
		// Stores the display number for ServiceActivationUtil and resets the progress bar. It then
		// replaces any running stage-one task with a new one, sets the country for NgnPhoneNumber
		// and starts the worker service with the phase-two action. The task's own work runs on a
		// background thread after execute returns.
		ServiceActivationUtil.servActivationNumber = getMsisdnForAlert();
		resetProgressDialog();
		if ( mServiceActivationTask != null) {
			KinLog.d(TAG, "mServiceActivationTask != null");
			mServiceActivationTask.cancel(true);
		}
		mServiceActivationTask = new ServiceActivationRequestTask();
		if ( mServiceActivationTask != null ) {
			mServiceActivationTask.execute();
		}
		NgnPhoneNumber.setCountryCode(getCountryRegionCodeSelectedOrEntered());
		Intent startPhase2Engine = new Intent("com.selnevan.ello.ACTION_START_ENGINE_PHASE2_INTENT");
		startPhase2Engine.setClass(ServiceActivationNumberVerification.this, NgnWorkerService.class);
		GlobalBroadcastReceiver.startWorkerService(ServiceActivationNumberVerification.this, startPhase2Engine);
	}
}

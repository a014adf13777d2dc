/*
 * Runs the last step of service activation. The user types an access code, or an incoming SMS
 * supplies a four-character one, and a background task sends it with the saved cookie and number
 * to the activation server. Creating the screen starts a 30-second wait for that SMS, shown as a
 * progress bar that advances one step per second. onNewIntent parses SMS PDUs handed in through an
 * intent extra and, on a match, cancels the wait and posts MT_SMS_RECEIVED.
 * ServiceActivationResponseTask turns the outcome into an integer that
 * serviceActivationEventHandler uses either to finish activation and open the welcome screen or to
 * show an error dialog with a retry path. Related activation screens are closed by broadcast
 * through the static done methods.
 */
package com.sellalor.wificall.activation.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.provider.Settings;
import android.telephony.SmsMessage;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.sellalor.wificall.R;
import com.sellalor.wificall.ui.EditTextBackEvent;
import com.sellalor.wificall.ui.EditTextImeBackListener;
import com.sellalor.wificall.ui.SmartChatApplication;
import com.sellalor.wificall.ui.Utils;
import com.sellalor.wificall.ui.factory.DialogFactory;
import com.selnevan.ello.Engine;
import com.selnevan.ello.ICarrierRules;
import com.selnevan.ello.activation.ConfigurationDetails;
import com.selnevan.ello.activation.HttpUtil;
import com.selnevan.ello.activation.ServiceActivationUtil;
import com.selnevan.ello.activation.ServiceActivationUtil.ICTState;
import com.selnevan.ello.activation.XmlParser;
import com.selnevan.ello.activation.dto.KinLog;
import com.selnevan.ello.analytics.AnalyticsUtil;
import com.selnevan.ello.ngn.NgnApplication;
import com.selnevan.ello.ngn.NgnEngine;
import com.selnevan.ello.ngn.services.impl.NgnNetworkService;
import com.selnevan.ello.ui.util.AppLibIntf;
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

/**
 * Holds number and isWaitingForMTSMS in static fields, so their values are shared by every
 * instance of this screen and outlive any single one of them.
 */
public class ServiceActivationActivate extends Activity {
	private static final String TAG = "SmartChat:ServiceActivationActivate"; //$NON-NLS-1$
	/**
	 * Message code for the once-per-second progress tick. It is kept apart from the 1001-1109
	 * result codes because both kinds of message go through serviceActivationEventHandler.
	 */
	private static final int UPDATE_PROGRESS_DIALOG_MT_SMS_IN_PROGRESS = 5;
	/**
	 * Default prefix of the access-code SMS. A message body is matched against it only when its
	 * length equals this prefix length plus MT_SMS_OTP_LENGTH.
	 */
	private static final String MT_SMS_FORMAT = "Your Smart VoIP Access code is: ";
	/**
	 * 30,000 ms. onCreate divides this by 1000 to give the progress bar a maximum of 30 steps.
	 */
	private static final int MT_SMS_TIMEOUT = 30*1000; // milliseconds
	/**
	 * Request codes that onStart, onRestart and onResume pass to finishActivity. The
	 * connectivity-failure dialog launches the wireless settings screen with
	 * WIFI_SETTINGS_INTENT_ID.
	 */
	private static final int WIFI_SETTINGS_INTENT_ID = 100;
	private static final int WIRELESS_SETTINGS_INTENT_ID = 101;
	/**
	 * Number of code characters taken right after the SMS prefix, both for the length check in
	 * onNewIntent and in extractCode.
	 */
	private static final int MT_SMS_OTP_LENGTH = 4;
	/**
	 * Fetched on first use in onNewIntent and then reused by later instances, because the field is
	 * static. It supplies the carrier-specific SMS prefix that is tried after MT_SMS_FORMAT.
	 */
	private static ICarrierRules mIcrInstance = null;
	
	/**
	 * Set to true in onSaveInstanceState and back to false in onCreate, onStart, onRestart and
	 * onResume. Each error case in serviceActivationEventHandler checks it together with
	 * isFinishing() and shows no dialog while it is true.
	 */
	private boolean isFinishInProcess = false ;
	/**
	 * Taken from the "cookie" extra when it is present, otherwise left null. It is passed
	 * unchanged to httpConfigurationRequest.
	 */
	private String mCookie = null;
	private String msisdn ;
	private final int SHOW_PROGRESS_DIALOG = 1;
	private final int DISMISS_PROGRESS_DIALOG = 2;
	/**
	 * 1 when the display width is 480 px or less, otherwise 2. It picks the layout in onCreate and
	 * the title text size in SingleButtonDialogFragment.
	 */
	private int screenSize = 1;
	/**
	 * True only while the configuration-validation error dialog is up. onStop uses it to dismiss
	 * that dialog, and the dialog's dismiss listener then restarts the activation flow.
	 */
	private boolean showDialog = false;
	
	/**
	 * Created once in onCreate and set to null in onDestroy, so the handler and showProgressDialog
	 * check it for null before use.
	 */
	private AlertDialog progressDialog;
	/**
	 * Holds the most recent error dialog. Each error case replaces it, and every click listener
	 * dismisses through this field, so a listener acts on whichever dialog is current when it
	 * runs.
	 */
	private AlertDialog alertDialog;
	/**
	 * Result of validateActivationParams. 0 means the parameters are valid; any other value is put
	 * into the validation error message.
	 */
	private int activation_errcode;
	private ConfigurationDetails configDetails;
	/**
	 * Static so that the static startWelcomeScreenActivity can forward it. onCreate only assigns
	 * it when the "number" extra exists, so otherwise a value from an earlier instance stays. It
	 * is also sent with the request and saved as the activation number.
	 */
	private static String number;
	/**
	 * True from startMTSmsTimer until cancelMTSmsTimer runs or the timer-expiry message is
	 * handled. onNewIntent parses SMS only while it is true.
	 */
	public static boolean isWaitingForMTSMS = false;
	
	private ProgressBar mProgressBar;
	/**
	 * cipherKey and imsi are filled in by the background task and copied onto configDetails before
	 * validation, because the server response does not carry them.
	 */
	private String cipherKey;
	private String imsi;
	
	/**
	 * Result codes returned by ServiceActivationResponseTask and posted as msg.what to
	 * serviceActivationEventHandler. MT_SMS_RECEIVED and MT_SMS_TIMER_EXPIRED come from the SMS
	 * path instead.
	 */
	private static final int ACTIVATION_COMPLETED = 1001;
	private static final int ERROR_ICT_FAILED = 1002;
	private static final int ERROR_ICT_CAPTIVE_PORTAL = 1003;
	private static final int ERROR_HTTP_AUTHORIZATION_FAILED = 1004;
	private static final int ERROR_HTTP_REQUEST_TIMEOUT = 1005;
	private static final int ERROR_HTTP_GET_ERROR = 1006;
	private static final int ERROR_HTTP_NOT_FOUND = 1007;
	private static final int ERROR_INVALID_ACCESS_CODE = 1008;
	private static final int ERROR_OTP_INVALID_RETRY = 1009;
	private static final int ERROR_HTTP_VALIDATE_ERROR = 1010;
	private static final int MT_SMS_RECEIVED = 1107;
	private static final int MT_SMS_TIMER_EXPIRED = 1109;

	/**
	 * HTTP status that the server uses for a wrong access code. doInBackground maps it to
	 * ERROR_OTP_INVALID_RETRY.
	 */
	private static final int INVALID_ACCESS_CODE_RESPONSE = 511;
	
	/**
	 * Registered in onCreate for the action that done() broadcasts, so any screen, including this
	 * one, can close it by calling ServiceActivationActivate.done. It is unregistered in
	 * onDestroy.
	 */
	private final BroadcastReceiver finishActivityReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			KinLog.i(TAG, "Enter finishActivityReceiver"); //$NON-NLS-1$
			finish();
		}
	};

	// Shows and dismisses the progress dialog
	private final Handler progressDialogHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			KinLog.d(TAG, "progressDialogHandler called : msg.what : "+msg.what);
			switch (msg.what) {
				case SHOW_PROGRESS_DIALOG:
					KinLog.i(TAG, "handleMessage : SHOW_PROGRESS_DIALOG");
					showProgressDialog();
					break;
				case DISMISS_PROGRESS_DIALOG:
					KinLog.i(TAG, "handleMessage : DISMISS_PROGRESS_DIALOG");
					// progressDialog is null after onDestroy, so a dismiss that is still queued
					// then does nothing.
					if (progressDialog != null) {
						progressDialog.dismiss();
				}
					break;
				default:
					super.handleMessage(msg);
					break;
			}
		}
	};
	
    /**
     * Created as an activity field, so it is bound to the main thread's looper. Every result, SMS
     * event and progress tick is handled here on the UI thread.
     */
    public Handler serviceActivationEventHandler = new Handler() {
    	@Override
 		public void handleMessage(Message msg) {
    		KinLog.d(TAG, "serviceActivationEventHandler called : msg.what : "+msg.what);
    		switch (msg.what) {
    			case UPDATE_PROGRESS_DIALOG_MT_SMS_IN_PROGRESS:
					KinLog.i(TAG, "handleMessage : UPDATE_PROGRESS_DIALOG_MT_SMS_IN_PROGRESS");
					
					if(mProgressBar != null) {
						KinLog.d(TAG, "current progress = "+ mProgressBar.getProgress() + " mProgressBar.getMax(): " +mProgressBar.getMax());
						// Each tick adds one step and posts the next tick one second later, so the
						// bar moves once per second. The chain stops only when cancelMTSmsTimer,
						// the timer-expiry case or onDestroy removes the pending tick.
						if(mProgressBar.getProgress() <= mProgressBar.getMax()){
							mProgressBar.incrementProgressBy(1);
							mProgressBar.invalidate();
							serviceActivationEventHandler.sendMessageDelayed(serviceActivationEventHandler.
									obtainMessage(UPDATE_PROGRESS_DIALOG_MT_SMS_IN_PROGRESS), 1000);

							}
					}
					break;
					
				case ACTIVATION_COMPLETED:
    				KinLog.i(TAG, "handleMessage : ACTIVATION_COMPLETED");
    				
    				/* Initialize MMS Lib*/
    	    		NgnEngine.initMMSLib();
    	    		// Reads the current connection type so the analytics start-up call can record
    	    		// it.
    	    		int connNetType = NgnNetworkService.getNetworkTypeConnect();
    	    		KinLog.i(TAG,"connNetType " + connNetType);
    	    		AnalyticsUtil.onStartUp(connNetType);
                	// Order matters here: the activation flag is saved, the earlier activation
                	// screens are closed by broadcast, and the welcome screen is started with
                	// number before this screen closes itself through its own broadcast.
                	RegistrationRulesUtil.onActivationCompleted();
    				updatePersistence();
    				clearTask(ServiceActivationActivate.this);
    				startWelcomeScreenActivity(ServiceActivationActivate.this);
    				done(ServiceActivationActivate.this);
    				break;

				// onPostExecute has already queued DISMISS_PROGRESS_DIALOG ahead of this message,
				// so this case needs no dismiss of its own.
				case ERROR_ICT_FAILED:
					KinLog.i(TAG, "handleMessage : ERROR_ICT_FAILED");
					
					    // Skips the dialog while the activity is finishing or after its state was
					    // saved, so no window is attached to a screen that is going away.
					    if(!isFinishing() && !isFinishInProcess) {

					    	// Opens the wireless settings for a result so that onResume can close
					    	// that screen later. It then dismisses the dialog and switches the
					    	// page to its retry state.
					    	OnClickListener settingListener = new OnClickListener() {
					    		public void onClick(View v) {
					    			Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
					    			startActivityForResult(intent, WIFI_SETTINGS_INTENT_ID);
					    			alertDialog.dismiss();
					    			displayRetry();
					    		}
					    	};

					    	OnClickListener cancelListener = new OnClickListener() {
					    		public void onClick(View v) {
					    			alertDialog.dismiss();
					    		}
					    	};
					    	alertDialog = (AlertDialog) DialogFactory.dialogWithTwoButtons(ServiceActivationActivate.this, 
					    			getString(R.string.alert_title_internet_connection),
					    			getString(R.string.alert_message_internet_connection),
					    			settingListener, cancelListener, 0, R.string.settings_hint, android.R.string.cancel);

					    	alertDialog.show();
					    	KinLog.i(TAG, "ERROR_ICT_FAILED::alertDialog");

					    } else {
					    	KinLog.i(TAG, "showAccessCodeErrorDialog, finish is in progress do not create dialog");
					    }
					break;

				// No working internet access, such as a captive portal. The button opens a fixed
				// web page in a browser so the user can get past the portal, then shows the retry
				// state.
				case ERROR_ICT_CAPTIVE_PORTAL:
					KinLog.i(TAG, "handleMessage : ERROR_ICT_CAPTIVE_PORTAL");
					
					    if(!isFinishing() && !isFinishInProcess) {
					    	OnClickListener listener = new OnClickListener() {
					    		public void onClick(View v) {
					    			Uri uriUrl = Uri.parse("http://www.google.com/"); //$NON-NLS-1$
					    			Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
					    			startActivity(launchBrowser);
					    			alertDialog.dismiss();
					    			displayRetry();
					    		}
					    	};
					    	// Only a positive button is offered, so the browser path is the only
					    	// choice this dialog gives.
					    	alertDialog = (AlertDialog) DialogFactory.getDialogWithPositiveButton(ServiceActivationActivate.this,
					    			R.string.alert_message_no_internet_access, listener, R.string.alert_title_no_internet_access,android.R.drawable.ic_dialog_alert, R.string.retry);
					    	alertDialog.show();
					    } else {
					    	KinLog.i(TAG, "ERROR_ICT_CAPTIVE_PORTAL, finish is in progress do not create dialog");
					    }
					break;

				// Reached for HTTP 401/403 and for the key, certificate or keystore failures that
				// doInBackground maps to 403. Retry returns to number verification and closes this
				// screen.
				case ERROR_HTTP_AUTHORIZATION_FAILED:
					KinLog.i(TAG, "handleMessage : ERROR_HTTP_AUTHORIZATION_FAILED");
					progressDialogHandler.sendMessage(progressDialogHandler.obtainMessage(DISMISS_PROGRESS_DIALOG));
					if(!isFinishing() && !isFinishInProcess) {
						OnClickListener listener = new OnClickListener() {
							public void onClick(View v) {
								alertDialog.dismiss();
								startServiceActivationNumberVerification(ServiceActivationActivate.this);
							}
						};

						alertDialog = (AlertDialog) DialogFactory.getDialogWithPositiveButton(ServiceActivationActivate.this, 
								R.string.alert_message_activation_error, listener, R.string.alert_title_activation_error, android.R.drawable.ic_dialog_alert, R.string.retry);
						alertDialog.show();
					} else {
						KinLog.i(TAG, "showAuthorizationFailed, finish is in progress do not create dialog");
					}
					break;

				// Retry only closes the dialog. The typed code stays in the field, so the user can
				// press Activate again on this same screen.
				case ERROR_HTTP_REQUEST_TIMEOUT:
					KinLog.i(TAG, "handleMessage : ERROR_HTTP_REQUEST_TIMEOUT");
					progressDialogHandler.sendMessage(progressDialogHandler.obtainMessage(DISMISS_PROGRESS_DIALOG));
					if(!isFinishing() && !isFinishInProcess) {
						OnClickListener listener = new OnClickListener() {
							public void onClick(View v) {
								alertDialog.dismiss();
							}
						};

						alertDialog = (AlertDialog) DialogFactory.getDialogWithPositiveButton(ServiceActivationActivate.this, 
								R.string.alert_message_activation_error_no_response, listener, R.string.alert_title_activation_error, android.R.drawable.ic_dialog_alert, R.string.retry);
						alertDialog.show();
					} else {
						KinLog.i(TAG, "showHttpRequestTimeout, finish is in progress do not create dialog");
					}
					break;

				// Falls through on purpose. A generic failure, an unparsable response and an
				// unknown host all send the user back to number verification.
				case ERROR_HTTP_GET_ERROR:
					/* no break; */
				case ERROR_HTTP_NOT_FOUND:
					KinLog.i(TAG, "handleMessage : ERROR_HTTP_GET_ERROR | ERROR_HTTP_NOT_FOUND");
					progressDialogHandler.sendMessage(progressDialogHandler.obtainMessage(DISMISS_PROGRESS_DIALOG));
					if(!isFinishing() && !isFinishInProcess) {
						OnClickListener listener = new OnClickListener() {
							public void onClick(View v) {
								alertDialog.dismiss();
								startServiceActivationNumberVerification(ServiceActivationActivate.this);
							}
						};
						alertDialog = (AlertDialog) DialogFactory.getDialogWithPositiveButton(ServiceActivationActivate.this, 
								R.string.alert_message_activation_error_http, listener, R.string.alert_title_activation_error, android.R.drawable.ic_dialog_alert, R.string.retry);
						alertDialog.show();
					} else {
						KinLog.i(TAG, "showHttpRequestTimeout, finish is in progress do not create dialog");
					}
					break;
				// Covers both a code that fails the local check and the server's 511 reply. Retry
				// keeps this screen and only switches it to the retry state.
				case ERROR_INVALID_ACCESS_CODE:
					/* no break; */
    			case ERROR_OTP_INVALID_RETRY:
    					KinLog.i(TAG, "handleMessage : ERROR_OTP_INVALID_RETRY|| ERROR_INVALID_ACCESS_CODE");
					if(!isFinishing() && !isFinishInProcess) {
						OnClickListener listener = new OnClickListener () {
							public void onClick(View v) {
								
								alertDialog.dismiss();
								displayRetry();
							}
						};
						alertDialog = (AlertDialog)DialogFactory.getDialogWithPositiveButton(ServiceActivationActivate.this,
								R.string.alert_message_activation_error_invalid_access_code, listener, R.string.alert_title_activation_error, android.R.drawable.ic_dialog_alert ,R.string.retry);
						alertDialog.show();
					} else {
				    	KinLog.i(TAG, "showAccessCodeErrorDialog, finish is in progress do not create dialog");
				    }
					break;
					
				// Clicking retry and dismissing the dialog any other way, including the dismiss in
				// onStop, both close this screen and number verification and then restart from
				// ServiceActivationStart.
				case ERROR_HTTP_VALIDATE_ERROR:
					KinLog.i(TAG, "handleMessage : ERROR_HTTP_VALIDATE_ERROR");
					showDialog = true;
					if(!isFinishing() && !isFinishInProcess) {
						OnClickListener listener = new OnClickListener () {
							public void onClick(View v) {
								KinLog.i(TAG, "handleMessage : ERROR_HTTP_VALIDATE_ERROR : clicked retry");
								alertDialog.dismiss();
								done(ServiceActivationActivate.this);
								ServiceActivationNumberVerification.done(ServiceActivationActivate.this);
							    Intent startIntent = new Intent(ServiceActivationActivate.this, ServiceActivationStart.class);
							    startActivity(startIntent);
							}
						};
						// The validation error code is formatted into the message text so the user
						// sees which check failed.
						alertDialog = (AlertDialog) DialogFactory.dialogWithCancelButton(ServiceActivationActivate.this, listener, R.string.validation_error_title,
								getString(R.string.validation_error_config_error,activation_errcode),R.string.retry);
						   alertDialog.show();
						   alertDialog.setOnDismissListener(new OnDismissListener() {
							@Override
							public void onDismiss(DialogInterface dialog) {
								KinLog.i(TAG,"handleMessage : ERROR_HTTP_VALIDATE_ERROR : clicked retry");
								showDialog = false;
								done(ServiceActivationActivate.this);
								ServiceActivationNumberVerification.done(ServiceActivationActivate.this);
							    Intent startIntent = new Intent(ServiceActivationActivate.this, ServiceActivationStart.class);
							    startActivity(startIntent);
							}
						});
					} else {
				    	KinLog.i(TAG, "showAccessCodeErrorDialog, finish is in progress do not create dialog");
				    }
					break;
				
				// onNewIntent has already put the code into the field, so the bar is filled and
				// the same task that the Activate button runs is started.
				case MT_SMS_RECEIVED:
					KinLog.i(TAG, "handleMessage : MT_SMS_RECEIVED ");
					mProgressBar.setProgress(mProgressBar.getMax());
					ServiceActivationResponseTask mServiceActivationResponseTask = new ServiceActivationResponseTask();
			        mServiceActivationResponseTask.execute();
			        break;
				
				// Acts only while still waiting. If the SMS arrived or Activate was pressed first,
				// the flag is already false and a late expiry does nothing.
				case MT_SMS_TIMER_EXPIRED:
					KinLog.i(TAG, "handleMessage : MT_SMS_TIMER_EXPIRED");
					if(isWaitingForMTSMS) {
						isWaitingForMTSMS = false;
						serviceActivationEventHandler.removeMessages(UPDATE_PROGRESS_DIALOG_MT_SMS_IN_PROGRESS);
						displayRetry();
					}
				break;
					
    			default:
    				super.handleMessage(msg);
    				break;
    		}
    	}
    };
	

	@Override
    protected void onCreate(Bundle savedInstanceState) {
 		super.onCreate(savedInstanceState);
		KinLog.i(TAG, "Enter onCreate"); //$NON-NLS-1$
		
		// Must come before setContentView, because window features cannot be requested after
		// content has been set.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		//   Register Intent Receiver to finish service activation activated
		this.registerReceiver(this.finishActivityReceiver, 
				new IntentFilter("com.selnevan.ello.INTENT_FINISH_SERVICE_ACTIVATION_ACTIVATE")); //$NON-NLS-1$
        
        Point size = new Point();
        int Measuredwidth = 0;
        int Measuredheight = 0;
        WindowManager w = getWindowManager();
        // Display.getSize exists from API 13. Older devices use the width and height getters
        // instead.
        if (Build.VERSION.SDK_INT >= 13){
            w.getDefaultDisplay().getSize(size);
            Measuredwidth = size.x;
            Measuredheight = size.y;
        }else{
            Display d = w.getDefaultDisplay();
            Measuredwidth = d.getWidth();
            Measuredheight = d.getHeight();
        }
        KinLog.d(TAG,"Measuredwidth ="+Measuredwidth+" Measuredheight= "+Measuredheight);
        // For example, a 480-pixel-wide display gets the compact layout and screenSize 1, while a
        // 720-pixel-wide one gets the full layout and screenSize 2.
        if(Measuredwidth <= 480){
        	screenSize = 1;
        	setContentView (R.layout.service_activation_activate_normal);
        }else{
        	screenSize = 2;	
        	setContentView (R.layout.service_activation_activate);
        }
        isFinishInProcess = false;
        // Built after setContentView so it is ready before the first SHOW_PROGRESS_DIALOG can
        // arrive.
        createProgressDialog();
        
        final EditTextBackEvent mEditTextAccessCode = (EditTextBackEvent)findViewById(R.id.ser_act_edit_access_code);
        final LinearLayout iconsLayout = (LinearLayout) findViewById(R.id.service_activation_activate_icons_layout);
        final LinearLayout textLayout = (LinearLayout) findViewById(R.id.service_activation_activate_text_layout);
        // On finger-up the icon and text blocks are hidden to make room for the keyboard.
        // Returning false lets the field still handle the touch and take focus.
        mEditTextAccessCode.setOnTouchListener(new OnTouchListener() { 
            @Override
                public boolean onTouch(View v, MotionEvent event) {
                KinLog.i(TAG, "typeMessage onTouch"); //$NON-NLS-1$
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    iconsLayout.setVisibility(View.GONE);
                    textLayout.setVisibility(View.GONE);
                }
                return false;
            }
        });
        // Enter brings the hidden blocks back. Returning false lets the key event go on to the
        // field.
        mEditTextAccessCode.setOnKeyListener(new View.OnKeyListener() {
				
				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					 if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER){
						     iconsLayout.setVisibility(View.VISIBLE);
			                 textLayout.setVisibility(View.VISIBLE);
			        }
					return false;
				}
			});
        // Closing the keyboard with back also brings the hidden blocks back, since that key never
        // reaches the key listener above.
        mEditTextAccessCode.setOnEditTextImeBackListener(new EditTextImeBackListener() {
            @Override
            public void onImeBack(EditText ctrl, String text) {
                  KinLog.i(TAG, "onImeBack");
                  iconsLayout.setVisibility(View.VISIBLE);
                  textLayout.setVisibility(View.VISIBLE);
            }
        });
        if (Build.VERSION.SDK_INT > 9) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }
        
        // Each extra is copied only when present, so a missing extra leaves the field at its
        // current value.
        if (getIntent() != null && getIntent().getStringExtra("cookie") != null) { //$NON-NLS-1$
        	mCookie = getIntent().getStringExtra("cookie"); //$NON-NLS-1$
        }
        
        if (getIntent() != null && getIntent().getStringExtra("msisdn") != null) { //$NON-NLS-1$
        	msisdn = getIntent().getStringExtra("msisdn"); //$NON-NLS-1$
        }
        
        if (getIntent() != null && getIntent().getStringExtra("number") != null) { //$NON-NLS-1$
        	number = getIntent().getStringExtra("number"); //$NON-NLS-1$
        }
        
        KinLog.d(TAG,"msisdn : "+msisdn+" number: "+number+" cookie present : "+(mCookie != null));
        
        Button activateButton = (Button) findViewById(R.id.btn_activate); 
        activateButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				EditTextBackEvent mEditTextAccessCode = 
	    				(EditTextBackEvent)findViewById(R.id.ser_act_edit_access_code);
				// Only an empty field is rejected here. isAccessCodeValid runs later inside the
				// background task.
				if(mEditTextAccessCode.getText().toString().equals("")){
					Toast.makeText(ServiceActivationActivate.this, R.string.toast_please_enter_an_access_code, Toast.LENGTH_SHORT).show();
				}else{
					onActivationButtonClick();
				}
			}
		});
        Button noCodeButton = (Button) findViewById(R.id.btn_nocode); 
        noCodeButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// Shuts down any HTTP connection still open before the screen hands over to number
				// verification.
				HttpUtil.shutdownConnection();
				startServiceActivationNumberVerification(ServiceActivationActivate.this);
			}
		});         
        
        mProgressBar  = (ProgressBar) findViewById(R.id.progress);
		// one progress step per second of the MT SMS timeout
		mProgressBar.setMax(MT_SMS_TIMEOUT / 1000);
        // The 30-second wait starts as soon as the screen is created, and the first progress tick
        // is sent right away.
        startMTSmsTimer();
        serviceActivationEventHandler.sendMessage(serviceActivationEventHandler.obtainMessage(UPDATE_PROGRESS_DIALOG_MT_SMS_IN_PROGRESS));
	}
	private String appendOpTrailCode(String httpGetUrl, String opTrailCode) {
		KinLog.d(TAG, "Enter appendOpTrailCode"); //$NON-NLS-1$
		String ModifiedURL = null;
		if (! httpGetUrl.contains(opTrailCode)) {
			if (httpGetUrl.startsWith("https:")) {//$NON-NLS-1$
				String httpURLWithCode = "https://" + opTrailCode; //$NON-NLS-1$
				ModifiedURL = httpGetUrl.replace("https://", httpURLWithCode); //$NON-NLS-1$
			} else {
				String httpURLWithCode = "http://" + opTrailCode; //$NON-NLS-1$
				ModifiedURL = httpGetUrl.replace("http://", httpURLWithCode); //$NON-NLS-1$
			}
			KinLog.d(TAG, "ModifiedURL : " + ModifiedURL); //$NON-NLS-1$
			httpGetUrl = ModifiedURL;
		}
		return httpGetUrl;
	}
	@Override
	protected void onSaveInstanceState(Bundle outState){
		KinLog.i(TAG, "Enter onSaveInstanceState"); //$NON-NLS-1$
		isFinishInProcess = true;
		super.onSaveInstanceState(outState);
		KinLog.i(TAG, "Exit onSaveInstanceState");
	}

	private void createProgressDialog() {
		KinLog.i(TAG, "createProgressDialog()");
		
		progressDialog = (AlertDialog) DialogFactory.progressDialog(this, getString(R.string.progress_dialog_please_wait));
	}

	public void showProgressDialog() {
		KinLog.i(TAG, "showProgressDialog()");
		if(progressDialog != null) {
			// Not cancelable, so back cannot close the dialog while the activation request is
			// running.
			progressDialog.setCancelable(false);
			progressDialog.getWindow().addFlags(2);
			progressDialog.show();
		}else{
			KinLog.e(TAG, "progressDialog == null : cannot show progress dialog");
		}
	}
	
	private void updatePersistence() {
		KinLog.d(TAG,"updatePersistence");
		/* ACTIVATION_STATUS is boolean which should set to be true on successful activation.*/
		Engine.getInstance().getConfigurationService().
        putBoolean("ACTIVATION_STATUS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry",true);	
	}

	/**
	 * Logs every response header and then parses the entity stream as configuration XML. A null
	 * result from the parser is treated by the caller as an invalid response, and the caller's
	 * finally block shuts the connection down.
	 */
	private ConfigurationDetails handleConfigurationResponse(HttpResponse response) throws
		IllegalStateException, IOException,	ParserConfigurationException, SAXException {
		
		HttpEntity responseEntity = response.getEntity();
		InputStream is = responseEntity.getContent();
		
		Header[] headers = response.getAllHeaders();

		for(Header header:headers) {
			KinLog.d(TAG,"header name : "+header.getName());
			KinLog.d(TAG,"header value : "+header.getValue());
		}
		return XmlParser.parseConfigurationXml(is);
	}
	
	/**
	 * Closes the start and number-verification screens by broadcast, leaving this screen for the
	 * caller to close.
	 */
	private void clearTask(final Context context) {
		KinLog.i(TAG, "Enter clearTask"); //$NON-NLS-1$
		ServiceActivationStart.done(context);
		ServiceActivationNumberVerification.done(context);
	}
	
	/**
	 * Static, so it reads the static number field. A missing welcome activity is only logged.
	 */
	private static void startWelcomeScreenActivity(final Context mContext) {
		try {
	
	        Intent startIntent = new Intent(mContext, ServiceActivationWelcomeScreen.class);
	        startIntent.putExtra("number", number);
	        mContext.startActivity(startIntent);
		} catch (ActivityNotFoundException e) {
	        KinLog.e(TAG, "startDialerActivity: " + e);
		}
	}      
	
	/**
	 * The done() broadcasts are delivered asynchronously, so the new number-verification screen is
	 * started before this screen and any old verification screen actually finish.
	 */
	private void startServiceActivationNumberVerification(final Context mContext) {
		try {
			done(mContext);
			ServiceActivationNumberVerification.done(mContext);
		    Intent startIntent = new Intent(mContext, ServiceActivationNumberVerification.class);
		    mContext.startActivity(startIntent);
		} catch (ActivityNotFoundException e) {
			KinLog.e(TAG, "startServiceActiviateStart: " + e); //$NON-NLS-1$
		}
	}

    @Override
    public void onResume() {
    	KinLog.i(TAG, "onResume Enter"); //$NON-NLS-1$
    	// The flag is cleared, and any settings screen started with these request codes is closed,
    	// when the user comes back. activityResumed records the visibility that onNewIntent
    	// checks.
    	isFinishInProcess = false ;
    	finishActivity(WIFI_SETTINGS_INTENT_ID);
    	finishActivity(WIRELESS_SETTINGS_INTENT_ID);
    	SmartChatApplication.activityResumed();
    	super.onResume();
    }
    
    @Override
	protected void onPause() {
                // If the access-code field had collapsed the icon and text blocks, they are shown
                // again and the keyboard is hidden, so the screen comes back in its normal layout.
                final LinearLayout iconsLayout = (LinearLayout) findViewById(R.id.service_activation_activate_icons_layout);
                final LinearLayout textLayout = (LinearLayout) findViewById(R.id.service_activation_activate_text_layout);
        		final EditTextBackEvent mEditTextAccessCode = (EditTextBackEvent)findViewById(R.id.ser_act_edit_access_code);

                if(iconsLayout.getVisibility() == View.GONE || textLayout.getVisibility() == View.GONE) {
                    iconsLayout.setVisibility(View.VISIBLE);
                    textLayout.setVisibility(View.VISIBLE);
                    InputMethodManager imm = (InputMethodManager)getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(mEditTextAccessCode.getApplicationWindowToken(), 0);
                }
            super.onPause();
    }
    
	@Override
    protected void onStart() {
    	KinLog.i(TAG, "onStart Enter"); 
    	// Same reset as in onResume, repeated at start and restart so the flag is false before any
    	// queued result reaches the handler.
    	isFinishInProcess = false ;
    	finishActivity(WIFI_SETTINGS_INTENT_ID);
    	finishActivity(WIRELESS_SETTINGS_INTENT_ID);
    	super.onStart();
    } 
	@Override
    protected void onRestart() {
    	KinLog.i(TAG, "onRestart Enter"); //$NON-NLS-1$
    	isFinishInProcess = false ;
    	finishActivity(WIFI_SETTINGS_INTENT_ID);
    	finishActivity(WIRELESS_SETTINGS_INTENT_ID);
    	super.onRestart();
    }  
    
	@Override
    public void onDestroy() {
    	KinLog.i(TAG, "OnDestroy"); //$NON-NLS-1$
		// Dismissing here stops the progress dialog from outliving its window.
		if(progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
		// Pending ticks and the expiry message are removed so the handler does not reach into the
		// views after destruction.
		serviceActivationEventHandler.removeMessages(UPDATE_PROGRESS_DIALOG_MT_SMS_IN_PROGRESS);
		serviceActivationEventHandler.removeMessages(MT_SMS_TIMER_EXPIRED);
     	unregisterReceiver(finishActivityReceiver);
        super.onDestroy();
    }  
	@Override
    public void onBackPressed() {
		// Stops the SMS wait and any open HTTP connection and returns to number verification
		// before the default back action finishes this screen.
		KinLog.i(TAG,"onBackPressed()");
		cancelMTSmsTimer();
		HttpUtil.shutdownConnection();
		startServiceActivationNumberVerification(ServiceActivationActivate.this);
        super.onBackPressed();
    }
    /**
     * Static so other screens can close this one. It broadcasts the action that
     * finishActivityReceiver listens for and returns true unconditionally.
     */
    public static boolean done(final Context context) {
    	KinLog.i(TAG, "Enter done"); //$NON-NLS-1$
    	Intent finishServiceActivationActivateIntent = 
    			new Intent("com.selnevan.ello.INTENT_FINISH_SERVICE_ACTIVATION_ACTIVATE");//$NON-NLS-1$
    	context.sendBroadcast(finishServiceActivationActivateIntent);
		return true;
	}
    
    /**
     * Posts a single expiry message due after MT_SMS_TIMEOUT. The progress ticks are started
     * separately by onCreate.
     */
    private void startMTSmsTimer() {
		KinLog.i(TAG,"Enter startMTSmsTimer");
		isWaitingForMTSMS = true;
		serviceActivationEventHandler.sendMessageDelayed(
				serviceActivationEventHandler.obtainMessage(MT_SMS_TIMER_EXPIRED),MT_SMS_TIMEOUT);
	}
    /**
     * Removes both the ticks and the expiry message, leaving the bar at its current position.
     */
    private void cancelMTSmsTimer() {
		KinLog.i(TAG,"Enter cancelMTSmsTimer");
		isWaitingForMTSMS = false;
		serviceActivationEventHandler.removeMessages(UPDATE_PROGRESS_DIALOG_MT_SMS_IN_PROGRESS);
		serviceActivationEventHandler.removeMessages(MT_SMS_TIMER_EXPIRED);
	}
    /**
     * Switches the page from waiting to retry: the no-code button is shown, the progress bar is
     * hidden, and the centred message asks the user to retry.
     */
    private void displayRetry() {
		KinLog.i(TAG,"Enter displayRetry");
		Button mNoCodeButton = (Button) findViewById(R.id.btn_nocode);
		mNoCodeButton.setVisibility(View.VISIBLE);
        ProgressBar mProgressBar  = (ProgressBar) findViewById(R.id.progress);
        mProgressBar.setVisibility(View.GONE);
        TextView retryText = (TextView)findViewById(R.id.ser_act_number_verification_message);
        retryText.setGravity(Gravity.CENTER);
        retryText.setText(R.string.progress_dialog_retry);
	}
    @Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		KinLog.i(TAG,"Enter onNewIntent");
		if(mIcrInstance == null)
			mIcrInstance = AppLibIntf.getCarrierRulesInstance();
		
		if(isWaitingForMTSMS) {
			if(SmartChatApplication.isActivityVisible() == false) {
				KinLog.i(TAG,"Enter isActivityVisible() : "+SmartChatApplication.isActivityVisible());
				moveTaskToBack(true);
			}
			
			Bundle bun = null;
			String str = null;
			Object[] pdus = null;
			SmsMessage[] msgs = null;
			String mOTP = null;
			if (intent != null) {
				bun = intent.getBundleExtra("sms_message"); //$NON-NLS-1$
				if (bun != null) {
					pdus = (Object[]) bun.get("pdus"); //$NON-NLS-1$
					msgs = new SmsMessage[pdus.length];
					str = ""; //$NON-NLS-1$
					// Each PDU becomes one SmsMessage. Its body is tested by exact length, first
					// against MT_SMS_FORMAT and then against the carrier prefix. A later matching
					// PDU overwrites the code taken from an earlier one.
					for (int i = 0; i < msgs.length; i++) {
						msgs[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);
						str += " SMS from " + msgs[i].getOriginatingAddress(); //$NON-NLS-1$
						str += " :"; //$NON-NLS-1$
						str += "\n"; //$NON-NLS-1$
						KinLog.d(TAG, "Sms message details : " + str); //$NON-NLS-1$
						String smsFormatStr = mIcrInstance.getCarrierSpecificMTSMSFormatForActivation();
						try {
							// For example, a body made of MT_SMS_FORMAT followed by "1234" is
							// exactly prefix length plus 4 long, so extractCode returns "1234".
							if (msgs[i].getMessageBody().length() == MT_SMS_FORMAT.length() + MT_SMS_OTP_LENGTH) {
									KinLog.d(TAG, "Checking Sms for MT_SMS_FORMAT");
									mOTP = extractCode(msgs[i].getMessageBody(), MT_SMS_FORMAT);
							} else if (msgs[i].getMessageBody().length() == smsFormatStr.length() + MT_SMS_OTP_LENGTH) {
									KinLog.d(TAG, "Checking Sms for MT_SMS_FORMAT_ELLO");
									mOTP = extractCode(msgs[i].getMessageBody(), smsFormatStr);
							} else {
								KinLog.d(TAG, "Ignore SMS..");
							}
						} catch (Exception e) {
							KinLog.e(TAG,"Exception in parsing MT SMS",e);
						}
					}
				}
			}
			// A code was found. The wait is cancelled so the expiry cannot switch the page to
			// retry, the code is shown with the cursor at its end, and MT_SMS_RECEIVED starts the
			// request.
			if(mOTP != null) {
				cancelMTSmsTimer();
				EditTextBackEvent mEditTextAccessCode = (EditTextBackEvent)findViewById(R.id.ser_act_edit_access_code);
				mEditTextAccessCode.setText(mOTP);
				mEditTextAccessCode.setSelection(mOTP.length());
				serviceActivationEventHandler.sendMessage(serviceActivationEventHandler
						.obtainMessage(MT_SMS_RECEIVED));
			}
		}
	}
    /**
     * Compares the prefix case-insensitively against the start of the message and returns the
     * MT_SMS_OTP_LENGTH characters that follow it. Text after those characters is ignored, and the
     * result is null when the message is too short or the prefix does not match. For example,
     * format "Code: " and message "code: 5678xyz" give "5678".
     */
    public static String extractCode(String message, String msgFormatInput) {
		String mOTP = null;
		String prependSmsString= msgFormatInput;
		String actualMsgToParse= null;
		if(message.length()<prependSmsString.length()+MT_SMS_OTP_LENGTH) {
			return null;
		}

        prependSmsString= prependSmsString.toLowerCase();
        actualMsgToParse= message.substring(0, prependSmsString.length());
        actualMsgToParse= actualMsgToParse.toLowerCase();
        KinLog.d(TAG, "messagePart : " + actualMsgToParse);
        if (prependSmsString.equals(actualMsgToParse))  {
			mOTP=message.substring(prependSmsString.length(), prependSmsString.length()+ MT_SMS_OTP_LENGTH);
			KinLog.d(TAG, "oneTimePassword extracted"); //$NON-NLS-1$
		}
		return mOTP;
	}
    
    private void onActivationButtonClick() {
		KinLog.i(TAG, "Enter onActivationButtonClick");
		// Stopping the SMS wait first keeps a late SMS or timer expiry from starting a second
		// request or switching the page to retry.
		isWaitingForMTSMS = false;
        cancelMTSmsTimer();
        final LinearLayout iconsLayout = (LinearLayout) findViewById(R.id.service_activation_activate_icons_layout);
        final LinearLayout textLayout = (LinearLayout) findViewById(R.id.service_activation_activate_text_layout);
        iconsLayout.setVisibility(View.VISIBLE);
        textLayout.setVisibility(View.VISIBLE);
        InputMethodManager imm = (InputMethodManager)getSystemService(
            Context.INPUT_METHOD_SERVICE);
        EditTextBackEvent mEditTextAccessCode = (EditTextBackEvent)findViewById(R.id.ser_act_edit_access_code);
        // The layout is restored and the keyboard hidden before the task shows its progress
        // dialog.
        imm.hideSoftInputFromWindow(mEditTextAccessCode.getApplicationWindowToken(), 0);
		ServiceActivationResponseTask mServiceActivationResponseTask = 
				new ServiceActivationResponseTask();
        mServiceActivationResponseTask.execute();
	}
	
	/**
	 * Runs one activation request. onPreExecute and onPostExecute run on the UI thread and
	 * doInBackground on a worker thread. Its only output is the integer result code that is posted
	 * to serviceActivationEventHandler.
	 */
	private class ServiceActivationResponseTask extends AsyncTask<Void, Void, Integer> {
		protected void onPreExecute() {
			progressDialogHandler.sendMessage(progressDialogHandler.obtainMessage(SHOW_PROGRESS_DIALOG));
			super.onPreExecute();
		}
		
		/**
		 * Checks the code, then internet connectivity, then builds the stage-2 URL and sends the
		 * request. The HTTP status, or an exception recorded by HttpUtil, is turned into one of
		 * the result codes.
		 */
		protected Integer doInBackground(Void... arg0) {
			KinLog.i(TAG, "Enter ServiceActivationResponseTask doInBackground"); //$NON-NLS-1$
			int activation_status;
			EditTextBackEvent mEditTextAccessCode = 
				(EditTextBackEvent)findViewById(R.id.ser_act_edit_access_code);
			if(mEditTextAccessCode != null && !(mEditTextAccessCode.getText().toString().equals(""))
										   && (ServiceActivationUtil.
											   isAccessCodeValid(mEditTextAccessCode.getText().toString()))) {
				ICTState mICTState = ServiceActivationUtil.isInternetConnectivity(ServiceActivationActivate.this);				
				// A connectivity failure or captive portal returns early without any HTTP request.
				if(mICTState == ICTState.ICT_FAILED) {
					activation_status = ERROR_ICT_FAILED;
				} else if(mICTState == ICTState.ICT_CAPTIVE_PORTAL) {
					activation_status = ERROR_ICT_CAPTIVE_PORTAL;
				} else {
					cipherKey = ServiceActivationUtil.getSecrectKey(ServiceActivationActivate.this);
					/* Get IMSI */
					TelephonyManager mTelephonyManager= (TelephonyManager) ServiceActivationActivate.this
							.getSystemService(Context.TELEPHONY_SERVICE);
					imsi =mTelephonyManager.getSubscriberId();
					
					String httpGetUrl = Utils.getServiceActivationURLStage2();
					KinLog.d(TAG, "ActivationUrl is : " + httpGetUrl); //$NON-NLS-1$
					/* Operator code is added to the URL unless the operation mode is INET */
					String oprMODE = Utils.getServiceActivationOprMode();
					KinLog.d(TAG, "oprMODE : " + oprMODE); //$NON-NLS-1$
					String oprID = Utils.getServiceActivationOprCode();
					KinLog.d(TAG, "oprID : " + oprID); //$NON-NLS-1$
					// When the operation mode is anything other than INET, compared
					// case-insensitively, the operator code is put into the host part of the URL.
					if (!oprMODE.equalsIgnoreCase("INET")) { //$NON-NLS-1$
						httpGetUrl = appendOpTrailCode(httpGetUrl, oprID);
					}
					KinLog.d(TAG, "httpGetUrl : " + httpGetUrl); //$NON-NLS-1$
					KinLog.d(TAG, "Stage2 Cookie present : " + (mCookie != null));

					HttpResponse response = HttpUtil
							.httpConfigurationRequest(ServiceActivationActivate.this,
									httpGetUrl, mEditTextAccessCode
											.getText().toString(),
									mCookie,number);
					// Starts as an internal code rather than an HTTP status. When there is no
					// response and no recorded exception, it falls to the switch default and
					// becomes ERROR_HTTP_GET_ERROR.
					int statusCode = ERROR_HTTP_GET_ERROR;
					if(response != null) {
						statusCode = response.getStatusLine().getStatusCode();
					} else {
						// Maps the failure recorded by HttpUtil to an HTTP status: key and
						// certificate errors become 403, a connect timeout 408, an IOException
						// about keystore integrity 403, an unresolved host 404, any other
						// IOException 408, and anything else 404. ConnectTimeoutException is
						// itself an IOException, so it must be tested before the IOException
						// branch.
						if(HttpUtil.exceptionType != null) {
							if((HttpUtil.exceptionType instanceof KeyManagementException)
								|| (HttpUtil.exceptionType instanceof UnrecoverableKeyException)
								|| (HttpUtil.exceptionType instanceof KeyStoreException)
								|| (HttpUtil.exceptionType instanceof NoSuchAlgorithmException)
								|| (HttpUtil.exceptionType instanceof CertificateException)) {
								statusCode = HttpStatus.SC_FORBIDDEN;
							} else if(HttpUtil.exceptionType instanceof ConnectTimeoutException) {
								statusCode = HttpStatus.SC_REQUEST_TIMEOUT;
							} else if(HttpUtil.exceptionType instanceof IOException) {
								if(String.valueOf(HttpUtil.exceptionType.getMessage()).contains("KeyStore integrity check failed")) {
									statusCode = HttpStatus.SC_FORBIDDEN;
								} else if(String.valueOf(HttpUtil.exceptionType.getMessage()).contains("Unable to resolve host")) {
									KinLog.e(TAG,"Unable to resolve host ");
									statusCode = HttpStatus.SC_NOT_FOUND;
								} else {
									statusCode = HttpStatus.SC_REQUEST_TIMEOUT;
								}
							} else {
								statusCode = HttpStatus.SC_NOT_FOUND;
							}
							// The shared exception is cleared so the next request does not see a
							// stale cause.
							HttpUtil.exceptionType = null;
						}
					}
					KinLog.d(TAG, "statusCode is : "+statusCode); //$NON-NLS-1$
					// 401 and 403 share the authorization-failure result. 511 means a wrong code,
					// and any status not listed becomes ERROR_HTTP_GET_ERROR.
					switch (statusCode) {
						
						case HttpStatus.SC_UNAUTHORIZED:
						case HttpStatus.SC_FORBIDDEN:
								activation_status = ERROR_HTTP_AUTHORIZATION_FAILED;
								break;
						
						case HttpStatus.SC_REQUEST_TIMEOUT:
								activation_status = ERROR_HTTP_REQUEST_TIMEOUT;
								break;
						
						case HttpStatus.SC_NOT_FOUND:
								activation_status = ERROR_HTTP_NOT_FOUND;
								break;
								
						case HttpStatus.SC_OK:
								KinLog.d(TAG,"200 OK received for activation"); //$NON-NLS-1$
								// A break inside a catch block leaves the whole switch with an
								// error code. The finally block shuts the connection down on
								// success and on every failure.
								try {
									configDetails = handleConfigurationResponse(response);
									if(configDetails == null) {
										KinLog.w(TAG, "Invalid response"); //$NON-NLS-1$
										activation_status = ERROR_HTTP_GET_ERROR;
										break;
									}
								} catch (IllegalStateException e) {
									KinLog.e(TAG, "ServiceActivationResponseTask IllegalStateException " + e); //$NON-NLS-1$
									activation_status = ERROR_HTTP_GET_ERROR;
									break;
								} catch (ParserConfigurationException e) {
									KinLog.e(TAG, "ServiceActivationResponseTask ParserConfigurationException " + e); //$NON-NLS-1$
									activation_status = ERROR_HTTP_GET_ERROR;
									break;
								} catch (SAXException e) {
									KinLog.e(TAG, "ServiceActivationResponseTask SAXException " + e); //$NON-NLS-1$
									activation_status = ERROR_HTTP_GET_ERROR;
									break;
								} catch (IOException e) {
									KinLog.e(TAG, "ServiceActivationResponseTask IOException " + e); //$NON-NLS-1$
									activation_status = ERROR_HTTP_GET_ERROR;
									break;
								}finally {
									HttpUtil.shutdownConnection();
								} 
								// Each certificate is downloaded only when the response gave its
								// URL, and is saved under a fixed file name whose path is kept on
								// configDetails.
								if(configDetails.mSBCCert_url != null) {
									configDetails.mSBCCert_Path = ServiceActivationUtil.downloadAFile(NgnApplication.mContext,
												configDetails.mSBCCert_url, "sbcca.pem");
								}
								KinLog.d(TAG, "configDetails.mSBCCert_Path is : "+configDetails.mSBCCert_Path);
								if(configDetails.mSeGWCert_url != null) {
									configDetails.mSeGWCert_Path = ServiceActivationUtil.downloadAFile(NgnApplication.mContext,
											configDetails.mSeGWCert_url, "sgwca.pem");
    							}
								// The number is saved as the activation number before validation,
								// whatever the validation result.
								Engine.getInstance().getConfigurationService().putString(
										"ACTIVATION_MSISDN.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", number, true);
								/* Adding a parameters that are not actually parsed from server response*/
								configDetails.imsi = imsi;
								configDetails.key = cipherKey;
								configDetails.date = System.currentTimeMillis();
								/* Validating and storing activation params */
								activation_errcode = configDetails.validateActivationParams(configDetails);
								KinLog.i(TAG, "activation_errcode : " + activation_errcode);
								// Only a zero error code saves the configuration and refreshes the
								// self number without country code. Any other code leads to the
								// validation error dialog.
								if(activation_errcode == 0) {
									KinLog.i(TAG, "Valid parameters from activation");
									configDetails.saveConfigurationInEngMenu(Engine.getInstance().getConfigurationService(), configDetails);
									NgnApplication.selfNumberWithoutCC = UIUtils.getSelfNumberWithoutCC();
									activation_status = ACTIVATION_COMPLETED;
									
								} else {
									KinLog.i(TAG, "Invalid parameters from activation");
									activation_status = ERROR_HTTP_VALIDATE_ERROR;
								}
								
								break;
						
						case INVALID_ACCESS_CODE_RESPONSE:
								activation_status = ERROR_OTP_INVALID_RETRY;
								break;
								
						default:
								activation_status = ERROR_HTTP_GET_ERROR;
							
					}
				}
			} else {
				activation_status = ERROR_INVALID_ACCESS_CODE;
			}
			return activation_status;
		}

		/**
		 * Both handlers run on the main looper. The dismiss is queued before the result, so the
		 * progress dialog is dismissed before the result is handled.
		 */
		protected void onPostExecute(Integer result) {
			KinLog.i(TAG, "Enter ServiceActivationResponseTask onPostExecute");
			progressDialogHandler.sendMessage(progressDialogHandler.obtainMessage(DISMISS_PROGRESS_DIALOG));
			serviceActivationEventHandler.sendMessage(serviceActivationEventHandler.obtainMessage(result));
			super.onPostExecute(result);
		}
	}
	@Override
    protected void onStop() {
        // Dismissing the validation dialog here fires its dismiss listener, which closes the
        // activation screens and starts ServiceActivationStart.
        if(showDialog && alertDialog != null) {
        	alertDialog.dismiss();
        	showDialog = false;
        }
        KinLog.i(TAG, "Enter onStop");
        // Records that the screen has stopped. This is the visibility state that onNewIntent
        // reads.
        SmartChatApplication.activityStopped();
        super.onStop();
    }
    /**
     * An inner, non-static fragment, so it reads the outer activity's screenSize. Title, message
     * and click listener are set only through setProperties, which has to be called before the
     * dialog is created.
     */
    @SuppressLint("ValidFragment")
	public class SingleButtonDialogFragment extends DialogFragment {
    	
		public static final String TAG = "SmartChat:SingleButtonDialogFragment";
    	View.OnClickListener mListener;
    	String mTitle;
    	String mMessage;
    	public SingleButtonDialogFragment() {
    		// empty constructor required for DialogFragment
    		KinLog.i(TAG, "SingleButtonDialogFragment()");
		}

		public void setProperties(String title, String message,OnClickListener listener) {
			mListener = listener;
			mMessage  = message;
			mTitle = title;
        	
        }
    	
    	@Override
    	public Dialog onCreateDialog(Bundle savedInstanceState) {
    		
    		// Builds the dialog from a custom single-button layout. The title size is 18 for the
    		// compact layout and 20 otherwise, and the button runs mListener, which has to dismiss
    		// the dialog itself if that is needed.
    		Builder customBuilder =  new AlertDialog.Builder(getActivity(),AlertDialog.THEME_HOLO_LIGHT);
    		View customDialogView = LayoutInflater.from(customBuilder.getContext()).
			inflate(R.layout.custom_alert_popup_single_button, null, false);

    		TextView mTitleView = (TextView)customDialogView.findViewById(R.id.alert_title);
    		if(screenSize  == 1){
    			mTitleView.setTextSize(18);
    		}else{
    			mTitleView.setTextSize(20);
    		}
    			
    		mTitleView.setText(mTitle);
    		
    		TextView mTextView = (TextView)customDialogView.findViewById(R.id.alert_message);
    		mTextView.setText(mMessage);

    		Button button = (Button)customDialogView.findViewById(R.id.ok_button);
    		button.setOnClickListener(mListener);
    		customBuilder.setView(customDialogView);
    		AlertDialog multiNumberAlertDialog = customBuilder.create();
    		return multiNumberAlertDialog;

    	}
    }
}

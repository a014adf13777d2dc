/*
 * Runs the first screen of service activation. The screen has a terms-acceptance toggle, a
 * continue button, and clickable terms-and-conditions and privacy-policy links. Once the terms are
 * accepted and the SIM checks pass, the continue button sends the user to one of three paths,
 * chosen from the configured stage-1 URL and operating mode: number verification, cellular
 * activation, or an operator-code prompt. Each resume starts a background connectivity probe, and
 * its result decides whether the links open a page or show a network-error popup. Cellular
 * activation shows a progress dialog and receives result codes as messages on two public handlers,
 * one per stage; the flag isStage1Failed decides whether the stage-2 response task runs.
 * Completion persists the status, opens the welcome screen and broadcasts the finish intent, which
 * the receiver registered in onCreate uses to close this screen.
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
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.Display;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.sellalor.wificall.R;
import com.sellalor.wificall.carrier.SellalorCarrierRules;
import com.sellalor.wificall.ui.AboutView;
import com.sellalor.wificall.ui.ConversationLists;
import com.sellalor.wificall.ui.TermsAndConditionsActivity;
import com.sellalor.wificall.ui.Utils;
import com.sellalor.wificall.ui.factory.DialogFactory;
import com.selnevan.ello.Engine;
import com.selnevan.ello.GlobalBroadcastReceiver;
import com.selnevan.ello.activation.ServiceActivationUtil;
import com.selnevan.ello.activation.dto.KinLog;
import com.selnevan.ello.analytics.AnalyticsUtil;
import com.selnevan.ello.ngn.NgnApplication;
import com.selnevan.ello.ngn.NgnEngine;
import com.selnevan.ello.ngn.NgnWorkerService;
import com.selnevan.ello.ngn.services.INgnSipService;
import com.selnevan.ello.ngn.services.impl.NgnNetworkService;
import com.selnevan.ello.ui.util.RegistrationRulesUtil;
import com.selnevan.ello.ui.util.UIUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;



/**
 * Most error paths share one alert slot, one progress dialog and a few flags. Those fields are
 * written from button listeners and handler callbacks, and all of them run on the main thread.
 */
public class ServiceActivationStart extends Activity {

    private static final String TAG = "SmartChat:ServiceActivationStart";

    /**
     * Shared slot for the most recently shown alert. Each new alert overwrites it, and listeners
     * read the field when clicked, so they dismiss whatever dialog is stored there at that moment.
     */
    AlertDialog alertDialog;
    /**
     * True while the terms toggle is checked. The continue button shows the terms popup when this
     * is false and starts activation when it is true.
     */
    private boolean isbutPressed = false;
    private SingleButtonDialogFragment simChangeDialog = null;
    /**
     * Starts at ICT_FAILED, so the links show the network-error popup until a background probe
     * reports ICT_CONNECTED. It is written from the AsyncTask worker thread and read in span
     * clicks on the UI thread.
     */
    private ServiceActivationUtil.ICTState state = ServiceActivationUtil.ICTState.ICT_FAILED;

    /**
     * Two values count as stage-1 success: 0 here and HTTP_RESPONSE_OK (1105) below. The stage-1
     * handler treats both the same way.
     */
    private static final int HTTP_RESPONSE_OK_CELLULAR = 0;
    /**
     * Stage-2 success code. The stage-2 handler lets it fall through to the ACTIVATION_COMPLETED
     * branch.
     */
    private static final int HTTP_RESPONSE_CELLULAR_OK = 200;
    /**
     * Message codes read only by mTncAlertHanlder. Their numbers overlap other codes, but no other
     * handler switches on them.
     */
    private static final int TNC_POPUP_CREATE = 0;
    private static final int   TNC_POPUP_DISMISS = 1;
    private static final int TNC_POPUP_CREATE_NETWORK_ERROR = 2;
    /**
     * Delay before the popup is dismissed: 3.0*1000 cast to int gives 3000 ms.
     */
    private static final int TNC_POPUP_DISMISS_TIME = (int)(3.0*1000);
    /**
     * Reloaded from the string-array resource each time the operator-code dialog's button is
     * pressed.
     */
    private String[] cellular_activation_code_array;
    private static int WIFI_SETTINGS_INTENT_ID = 100;
    /**
     * Request code passed to startActivityForResult when the airplane-mode alert opens the
     * wireless settings.
     */
    private static int WIRELESS_SETTINGS_INTENT_ID = 101;
    /**
     * Message codes for progressDialogHandler.
     */
    private static final int SHOW_PROGRESS_DIALOG = 1;
    private static final int DISMISS_PROGRESS_DIALOG = 2;
    /**
     * Stage-1 result codes. ERROR_AIRPLANE_MODE_ON shares the value 1001 with
     * ACTIVATION_COMPLETED, but each is matched in a different handler, so they do not collide.
     */
    private static final int ERROR_AIRPLANE_MODE_ON = 1001;
    private static final int ERROR_IS_ROAMING = 5005;
    private static final int ERROR_SIM_CARD_NOT_PRESENT = 6005;
    private static final int ERROR_HTTP_REQUEST_TIMEOUT_PHASE1 = 1101;
    private static final int HTTP_RESPONSE_OK = 1105;
    private static final int ERROR_HTTP_NOT_FOUND_PHASE1 = 1102;
    private static final int MMS_CONNECTION_FAILURE = 1111;
    private static final int MMS_MSISDN_FAILURE = 2222;
    private static final int CELLULAR_ERROR_WIFI_CONNECTED = 1201;
    private static final int ERROR_HTTP_AUTHORIZATION_FAILED_PHASE1 = 1104;
    private static final int ERROR_HTTP_GET_ERROR_PHASE1 = 1103;
    /**
     * Stage-2 result codes, matched only in cellularActivationEventHandlerStage2.
     */
    private static final int ACTIVATION_COMPLETED = 1001;
    private static final int ERROR_HTTP_REQUEST_TIMEOUT = 1005;
    private static final int ERROR_HTTP_NOT_FOUND = 1007;
    private static final int ERROR_HTTP_GET_ERROR = 1006;
    private static final int ERROR_HTTP_AUTHORIZATION_FAILED = 1004;

    private GestureDetector mGestureDetector;
    /**
     * Counts taps on the Wi-Fi icon toward the hidden URL-change screen. onResume resets it to 0,
     * so the taps must happen within one visible session.
     */
    private int clickCount = 0;
    private ImageView messageIcon;
    /**
     * Created in onCreate with this activity. Used to check roaming, start the cellular request,
     * bring up MMS connectivity and hand back the response task.
     */
    private CellularActivationHelper cellularActivationHelper;
    private AlertDialog mProgressDialog;
    private INgnSipService mINgnSipService;
    /**
     * Set by stage-1 errors and by the SIM-error alert. Cleared when cellular activation is
     * triggered and after a stage-1 success is handled. While it is true, a stage-1 success does
     * not execute the response task.
     */
    private boolean isStage1Failed = false;
    private boolean OPERATOR_TRAIL = false;
    /**
     * Last operator trial code entered, lowercased before it is compared and stored.
     */
    private String code = null;
    /**
     * Bound only after the operator-code dialog is shown. The listener that reads it belongs to
     * that dialog.
     */
    private EditText editOpTrialCode;

    /**
     * Read only by the progress dialog's back-key handler, which cancels it when it is non-null.
     */
    private CellularActivationHelper.CellularActivationRequestTask mTaskRequest;
    /**
     * Fetched from the helper when stage 1 succeeds, then executed unless a stage-1 error was
     * recorded.
     */
    private CellularActivationHelper.CellularActivationResponseTask mTaskResponse;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        KinLog.i(TAG, "onCreate Enter");
        super.onCreate(savedInstanceState);
        KinLog.d(TAG, "getCallingActivity() : " + getCallingActivity());
        KinLog.d(TAG, "getCallingPackage() : " + getCallingPackage());

        // The receiver is registered before anything else, so a done() broadcast from this or
        // another screen finishes this instance. onDestroy must unregister it.
        registerReceiver(finishActivityReceiver,
                new IntentFilter("com.selnevan.ello.INTENT_FINISH_SERVICE_ACTIVATION_START"));
        // Close all necessary Activities
        clearTask(this);
        // A recreated activity starts with the terms unaccepted, matching the unchecked toggle
        // image set below.
        isbutPressed = false;
        // Window features must be requested before setContentView, which is why this precedes the
        // layout choice.
        requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
        int  Measuredwidth = 0;
        int  Measuredheight = 0;

        Point size = new Point();
        WindowManager w = getWindowManager();

        // API 13 and later report the size through Display.getSize. Older versions read the
        // deprecated width and height getters. Both give pixels.
        if(Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB_MR2)
        {
            w.getDefaultDisplay().getSize(size);

            Measuredwidth = size.x;
            Measuredheight = size.y;
        }
        else
        {
            Display d = w.getDefaultDisplay();
            Measuredwidth = d.getWidth();
            Measuredheight = d.getHeight();
        }

        KinLog.d(TAG, "Measuredwidth =" + Measuredwidth + " Measuredheight= " + Measuredheight);
        // Picks the compact layout for widths up to 480 px. For example, 480x800 gets
        // service_activation_start_normal and 720x1280 gets service_activation_start.
        if(Measuredwidth<=480) {
            setContentView(R.layout.service_activation_start_normal);
        } else {
            setContentView(R.layout.service_activation_start);
        }
        // The helper and the SIP service must exist before any click can reach
        // triggerCellularActivation or handleSimChange.
        cellularActivationHelper = new CellularActivationHelper(this);
        mINgnSipService = Engine.getInstance().getSipService();

        Button btnContinue = (Button) findViewById(R.id.btn_continue);
        btnContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Terms not accepted: show the no-button popup now and queue its dismissal 3000 ms
                // later on the same handler.
                if (!isbutPressed) {
                    KinLog.i(TAG, "isbutPressed false");
                    Message message = mTncAlertHanlder.obtainMessage(TNC_POPUP_CREATE);
                    mTncAlertHanlder.sendMessage(message);
                    // Create creation and dismiss timing message and send it to AlertHadler
                    message = mTncAlertHanlder.obtainMessage(TNC_POPUP_DISMISS);
                    mTncAlertHanlder.sendMessageDelayed(message, TNC_POPUP_DISMISS_TIME);
                } else {
                    KinLog.i(TAG, "isbutPressed true");
                    // The SIM checks run against the carrier's PLMN list. A false result shows the
                    // SIM error alert and stops activation.
                    String[] plmnList = SellalorCarrierRules.getInstance().getPLMNList(ServiceActivationStart.this);
                    boolean simCheck = UIUtils.performSIMChecks(UIUtils.SIMCheckType.ACTIVATION_SIM_CHECK, plmnList);

                    if (!simCheck) {
                        // Show alert for Sim error
                        displayAlertForSimError();
                    } else {
                        String httpGetUrl = Utils.getServiceActivationURLStage1();
                        String oprMODE = Utils.getServiceActivationOprMode();
                        KinLog.d(TAG, "httpGetUrl : " +  httpGetUrl + " oprMODE : " + oprMODE);
                        // True only when the URL is non-null and non-empty.
                        if(httpGetUrl != null && (httpGetUrl == null || !httpGetUrl.isEmpty())) {
                            // With a URL: "INET" goes to number verification, "CELL" to cellular
                            // activation, and any other mode to the operator-code prompt. Without
                            // a URL, "INET" is not honoured, so only "CELL" avoids the prompt. The
                            // comparisons ignore case: "cell" triggers cellular either way.
                            if(oprMODE.equalsIgnoreCase("INET")) {
                                startSerActNumVerActivity();
                            } else  if (oprMODE.equalsIgnoreCase("CELL")) {
                                triggerCellularActivation();
                            } else {
                                enterOpertorTrialCode();
                            }

                        } else {
                            if(oprMODE.equalsIgnoreCase("CELL")) {
                                triggerCellularActivation();
                            } else {
                                enterOpertorTrialCode();
                            }
                        }
                    }
                }

            }
        });

        // Check the intent for SIM change
        Intent intent = getIntent();
        // A "sim_changed" extra set to true on the launching intent unregisters SIP and shows the
        // SIM-change alert. onNewIntent repeats this check for later intents.
        if (intent != null) {
            KinLog.i(TAG, "intent != null");
            if (intent.getBooleanExtra("sim_changed", false)) {
                KinLog.i(TAG, "INTENT_EXTRA_SIM_CHANGED");
                handleSimChange();
            }
        }

        // Tracks whether the terms are accepted. The image and isbutPressed change together on
        // each tap.
        final ImageButton btnTerms = (ImageButton) findViewById(R.id.btn_accept);
        // Start with the unchecked image
        btnTerms.setBackgroundResource(R.drawable.btn_terms_condition_unchecked);
        btnTerms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
               // The image is reset to unchecked first and set to checked only when the flag turns
               // on. The visible state therefore follows the flag: a tap from unchecked sets both
               // to checked, and the next tap clears both.
               btnTerms.setBackgroundResource(R.drawable.btn_terms_condition_unchecked);
                if (isbutPressed) {
                    KinLog.i(TAG, "isbutPressed true");
                    isbutPressed = false;
                } else {
                    KinLog.i(TAG, "isbutPressed false");
                    btnTerms.setBackgroundResource(R.drawable.btn_terms_condition_checked);
                    isbutPressed = true;
                }
            }
        });

        // Only the terms and privacy phrases, taken from resources, become links inside the body
        // text.
        final TextView serviceActivationMessage = (TextView) findViewById(R.id.ser_act_start_message_new);
        List<String> clickableWords = new ArrayList<String>();
        clickableWords.add(getResources().getString(R.string.terms_and_conditions));
        clickableWords.add(getResources().getString(R.string.privacy_policy));

        // LinkMovementMethod is needed for a TextView to deliver clicks to ClickableSpans. Without
        // it the spans show but do nothing.
        serviceActivationMessage.setMovementMethod(LinkMovementMethod.getInstance());
        serviceActivationMessage.setText(addClickablePart(
                getResources().getString(R.string.str_SerActStartMessage_body), clickableWords),
                TextView.BufferType.SPANNABLE);

        // Set default sms setting to true
        Engine.getInstance().getConfigurationService().putBoolean(
                "USER_CONF_DEFAULT_SMS_SETTING_PREFS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", true);
        // commit writes the default SMS preference set just above.
        Engine.getInstance().getConfigurationService().commit();

        // Hidden entry to the URL-change screen. Taps 1 to 4 raise clickCount from 0 to 4, and the
        // fifth tap finds 4, resets it to 0 and starts the screen.
        messageIcon = (ImageView)findViewById(R.id.service_activation_start_wifi_icon);
        messageIcon.setOnClickListener(new View.OnClickListener() {
            @Override

            public void onClick(View view) {
                KinLog.i(TAG, "WiFiIcon clicked ");
                if(clickCount < 4) {

                    clickCount = clickCount + 1;
                    KinLog.i(TAG, "WiFiIcon clicked ClickCount is " + clickCount);

                } else {
                    clickCount = 0;
                    KinLog.i(TAG, "WiFiIcon clicked ClickCount is " + clickCount +" launch Activity");
                    Intent urlChangeIntent = new Intent(ServiceActivationStart.this, ServiceActivationURLChangeScreen.class);
                    startActivity(urlChangeIntent);
                }

            }
        });

    }

    /**
     * Each resume starts a new probe task, because an AsyncTask instance can execute only once.
     * The link behaviour updates only after the probe finishes in the background.
     */
    @Override
    protected void onResume() {
        KinLog.i(TAG, "Enter onResume");

        // The stage-1 URL is only logged here. The continue button reads it again when pressed.
        String httpGetUrl = Utils.getServiceActivationURLStage1();
        KinLog.i(TAG, "HTTPGetURL is " + httpGetUrl);

        ServiceActivationStartResponseTask serviceActivationStartResponseTask = new ServiceActivationStartResponseTask();
        serviceActivationStartResponseTask.execute();

        clickCount = 0;
        super.onResume();
    }

    /**
     * Handles intents delivered to an instance that already exists. Only "sim_changed" set to true
     * has an effect.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        KinLog.i(TAG, "Enter onNewIntent");

        // Check the intent for SIM change
        if (intent != null && intent.getBooleanExtra("sim_changed", false)) {
            handleSimChange();
        }
    }

      /**
     * Handles SIM change.
     */
    private void handleSimChange() {
        // SIP is unregistered only when the engine supplied a service in onCreate. The call to
        // ConversationLists.done runs before the alert is shown.
        KinLog.i(TAG, "Enter handleSimChange");
        if (mINgnSipService != null) {
            mINgnSipService.unRegister();
        }
        ConversationLists.done(this);
        // Alert that SIM change is detected
        displayAlertForSimChange();
    }
    /**
     * Displays Alert for SIM change detection.
     */
    private void displayAlertForSimChange() {
        KinLog.i(TAG, "Enter displayAlertForSimChange");
        // The alert is skipped while the activity is finishing, because its window may already be
        // going away.
        if (!isFinishing()) {
            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    KinLog.i(TAG, "Kineto: displayAlertForSimChange on OK");
                    alertDialog.dismiss();
                }
            };
            alertDialog = (AlertDialog) DialogFactory.getDialogWithPositiveButton(this,
                    R.string.alert_message_sim_not_activated, listener,
                    R.string.alert_title_sim_not_activated, android.R.drawable.ic_dialog_alert,R.string.ok_button);
            alertDialog.show();
        }
    }
    /**
     * Displays Alert for SIM check failure.
     */
    private void displayAlertForSimError() {

        KinLog.i(TAG, "Enter displayAlertForSimCheck Failure");
        if (!isFinishing()) {
            // The progress dialog is dismissed before the error alert appears, so the alert is not
            // shown under a dimmed progress window.
            progressDialogHandler.sendMessage(progressDialogHandler.obtainMessage(DISMISS_PROGRESS_DIALOG));

            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    alertDialog.dismiss();
                }
            };
            alertDialog = (AlertDialog) DialogFactory.getDialogWithPositiveButton(this,
                    R.string.alert_message_simcard_error, listener,
                    R.string.alert_title_activation_error_http, android.R.drawable.ic_dialog_alert,R.string.ok_button);
            alertDialog.show();
            // Marks stage 1 as failed, so a later stage-1 success message does not execute the
            // response task.
            isStage1Failed = true;
        }
    }
    /**
     * Dismisses the SIM change dialog and unregisters the finish receiver.
     */
    @Override
    protected void onDestroy() {
        // simChangeDialog is only cleaned up here. It is dismissed and cleared when set.
        if (simChangeDialog != null) {
            simChangeDialog.dismiss();
            simChangeDialog = null;
        }

        // Pairs with registerReceiver in onCreate. Unregistering a receiver that is not registered
        // throws IllegalArgumentException, so each create must be matched by exactly one destroy.
        unregisterReceiver(finishActivityReceiver);
        super.onDestroy();
    }

    /**
     * Close all older activities which may be opened during service
     * activation.
     */
    private void clearTask(Context context) {
        // Close all non-first-level Activities if they are started
        ServiceActivationNumberVerification.done(context);
        // Together with the call above, this lets a fresh start screen close any later activation
        // screens still open.
        ServiceActivationActivate.done(context);
    }

    /**
     * BroadcastReceiver that finishes this Activity on the
     * finish-service-activation-start intent.
     */
    private final BroadcastReceiver finishActivityReceiver = new BroadcastReceiver() {

        /**
         * @see
         *      android.content.BroadcastReceiver#onReceive(android.content.Context,
         *      android.content.Intent)
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // Dismisses any progress dialog before finishing, so it does not outlive the activity
            // window.
            KinLog.i(TAG, "Enter finishActivityReceiver");
            progressDialogHandler.sendMessage(progressDialogHandler.obtainMessage(DISMISS_PROGRESS_DIALOG));
            finish();
        }
    };

    /**
     * Dialog fragment with a custom single-button layout. setProperties must be called before the
     * dialog is created. The title, message and listener live only in fields and are not saved as
     * fragment arguments.
     */
    @SuppressLint("ValidFragment")
    public class SingleButtonDialogFragment extends DialogFragment {

        public static final String TAG = "SmartChat:SingleButtonDialogFragment";
        String   mTitle;
        String   mMessage;
        View.OnClickListener mListener;

        public SingleButtonDialogFragment() {
            KinLog.i(TAG, "SingleButtonDialogFragment()");
        }

        public void setProperties(String title, String message, View.OnClickListener listener) {
            mListener = listener;
            mMessage  = message;
            mTitle    = title;
        }
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // The dialog body is built from the custom layout, with the caller's text in its title
            // and message views.
            AlertDialog.Builder customBuilder = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_LIGHT);
            LayoutInflater inflater = LayoutInflater.from(customBuilder.getContext());
            View customDialogView = inflater.inflate((R.layout.custom_alert_popup_single_button), null, false);

            TextView mTitleView = (TextView)customDialogView.findViewById(R.id.alert_title);
            mTitleView.setText(mTitle);
            TextView mTextView = (TextView)customDialogView.findViewById(R.id.alert_message);
            mTextView.setText(mMessage);
            Button button = (Button)customDialogView.findViewById(R.id.ok_button);
            // The OK button runs only the caller's listener. Nothing here dismisses the dialog, so
            // the listener must do it.
            button.setOnClickListener(mListener);
            customBuilder.setView(customDialogView);
            AlertDialog multiNumberAlertDialog = customBuilder.create();
            return multiNumberAlertDialog;
        }
    }
    /**
     * The menu is cleared first, so it holds one item, About, with id 1000.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.clear();
        menu.add(0, 1000, 0, R.string.menu_about);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Any selected non-null item opens the About screen, whatever its id.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (null != item) {
            Intent i = new Intent(ServiceActivationStart.this, AboutView.class);
            startActivity(i);
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows the short no-button popups. mAlert holds only the popup created most recently, and
     * that is the one a dismiss message closes.
     */
    Handler mTncAlertHanlder = new Handler(){
        AlertDialog mAlert = null;
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case TNC_POPUP_CREATE:
                    KinLog.i(TAG, "isbutPressed false");
                    AlertDialog.Builder builder = new AlertDialog.Builder(ServiceActivationStart.this,AlertDialog.THEME_HOLO_LIGHT);
                    LayoutInflater inflater = LayoutInflater.from(builder.getContext());
                    View customDialogView = inflater.inflate((R.layout.custom_alert_popup_no_button), null, false);
                    TextView mTitleView = (TextView)customDialogView.findViewById(R.id.alertText);
                    mTitleView.setText(R.string.terms_and_condition_popup);
                    builder.setView(customDialogView);
                    mAlert = builder.create();
                    mAlert.show();
                    break;

                // mAlert is null when no popup has been created yet, so the check lets a dismiss
                // message arrive harmlessly.
                case TNC_POPUP_DISMISS:
                    if (mAlert != null) {
                        mAlert.dismiss();
                    }
                    break;
                // Uses the same layout as the terms popup but shows the network-error text. It is
                // used when a link is clicked without confirmed connectivity.
                case TNC_POPUP_CREATE_NETWORK_ERROR:
                    AlertDialog.Builder builderNetwork = new AlertDialog.Builder(ServiceActivationStart.this,AlertDialog.THEME_HOLO_LIGHT);
                    LayoutInflater inflaterNetwork = LayoutInflater.from(builderNetwork.getContext());
                    View customDialogViewNetwork = inflaterNetwork.inflate((R.layout.custom_alert_popup_no_button), null, false);
                    TextView mTitleViewNetwork = (TextView)customDialogViewNetwork.findViewById(R.id.alertText);
                    mTitleViewNetwork.setText(R.string.network_error);
                    builderNetwork.setView(customDialogViewNetwork);
                    mAlert = builderNetwork.create();
                    mAlert.show();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Passes the "start_dialer" extra on to number verification only when the launching intent
     * carries it as true.
     */
    private void startSerActNumVerActivity() {
        KinLog.i(TAG, "startSerActNumVerActivity()");
        Intent serviceActivation = new Intent(this, ServiceActivationNumberVerification.class);
        if (getIntent() != null &&
                getIntent().getBooleanExtra(
                        "start_dialer", false)) {
            serviceActivation.putExtra(
                    "start_dialer", true);
        }
        startActivity(serviceActivation);
    }

    /**
     * Reads the operator trial code. A code found in the cellular resource array, or equal to
     * "cell", is stored as the operator id and starts cellular activation. Any other non-empty
     * code, or an empty one, is stored and leads to number verification.
     */
    View.OnClickListener OPTrialCodelistener = new View.OnClickListener() {

        @Override
        public void onClick(android.view.View v) {

            // The soft keyboard is hidden first, because it belongs to the edit box inside the
            // dialog about to close.
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(editOpTrialCode.getWindowToken(), 0);
            }
            // Lowercasing means entries in the resource array must be lowercase to match. For
            // example, "CELL" becomes "cell" and also passes the equalsIgnoreCase test.
            code = editOpTrialCode.getText().toString().toLowerCase();
            cellular_activation_code_array  = getResources().getStringArray(R.array.cellular_activation_operator_code);
            KinLog.d(TAG, "Operator Trial code:: " + code);
            if (code != null && !code.isEmpty()) {
                if ((cellular_activation_code_array != null && Arrays.asList(cellular_activation_code_array).contains(code)) || code.equalsIgnoreCase("CELL")) {
                    KinLog.d(TAG, "Operator Trial code is for Cellular");
                    Engine.getInstance().getConfigurationService()
                            .putString(
                                    "OPERATOR_ID.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry",
                                    code );
                    Engine.getInstance().getConfigurationService().commit();
                    // This branch does not dismiss the dialog itself. triggerCellularActivation
                    // dismisses the stored alert when it is showing.
                    triggerCellularActivation();
                } else {
                    KinLog.d(TAG, "Operator Trial code is for INET");
                    alertDialog.dismiss();
                    Engine.getInstance().getConfigurationService()
                            .putString(
                                    "OPERATOR_ID.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry",
                                    code);
                    Engine.getInstance().getConfigurationService().commit();
                    Intent serviceActivation = new Intent(ServiceActivationStart.this, ServiceActivationNumberVerification.class);
                    if (getIntent() != null &&
                            getIntent().getBooleanExtra(
                                    "start_dialer", false)) {
                        serviceActivation.putExtra(
                                "start_dialer", true);
                    }
                    // Same start as startSerActNumVerActivity, including the conditional
                    // "start_dialer" extra.
                    startActivity(serviceActivation);
                }

            } else {
                // An empty entry is still written as the operator id before number verification
                // starts.
                alertDialog.dismiss();
                Engine.getInstance().getConfigurationService()
                    .putString(
                             "OPERATOR_ID.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry",
                             code );
                Engine.getInstance().getConfigurationService().commit();
                Intent serviceActivation = new Intent(ServiceActivationStart.this, ServiceActivationNumberVerification.class);
                if (getIntent() != null &&
                        getIntent().getBooleanExtra(
                                "start_dialer", false)) {
                    serviceActivation.putExtra(
                            "start_dialer", true);
                }
                startActivity(serviceActivation);
            }
        }
    };

    /**
     * Runs the connectivity probe off the UI thread. The three known results are copied into
     * state; any other result leaves the previous value.
     */
    public class ServiceActivationStartResponseTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {

            ServiceActivationUtil.ICTState mICTState = ServiceActivationUtil.isInternetConnectivity(ServiceActivationStart.this);
            if (mICTState == ServiceActivationUtil.ICTState.ICT_FAILED) {
                state = ServiceActivationUtil.ICTState.ICT_FAILED;
            } else if (mICTState == ServiceActivationUtil.ICTState.ICT_CAPTIVE_PORTAL) {
                state = ServiceActivationUtil.ICTState.ICT_CAPTIVE_PORTAL;
            } else if (mICTState == ServiceActivationUtil.ICTState.ICT_CONNECTED) {
                state = ServiceActivationUtil.ICTState.ICT_CONNECTED;
            }
            return null;
        }

    }

    /*******************************************************Supporting method*****************************************************************/
    private boolean isCellularNetworkConnected() {
        ConnectivityManager mConnMgr = null;
        boolean ret = false;


        Context context = NgnApplication.getContext();

        if (context != null) {
            mConnMgr = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
        }

        NetworkInfo networkInfo = null;

        if (mConnMgr != null) {
            KinLog.d(TAG, "connection mgr is not null");
            networkInfo = mConnMgr.getActiveNetworkInfo();
        }



        if (networkInfo != null && networkInfo.getType() != ConnectivityManager.TYPE_WIFI
                && networkInfo.isConnected()) {
            ret = true;
        }

        return ret;
    }


    private enum ConnectedNetworkState {
        NONE,
        WIFI,
        MOBILE
    }

/*=========================================Cellular Act==========================================*/
    public void triggerCellularActivation(){
        KinLog.i(TAG, "triggerCellularActivation()");
        // Dismisses the operator-code dialog or any leftover error alert, so the progress dialog
        // is not stacked on it.
        if (alertDialog != null && alertDialog.isShowing()) {
            alertDialog.dismiss();
        }

        if( !(cellularActivationHelper.checkRoaming())) {
            isStage1Failed = false;
            startPhase2Engine();
            // Creates a new progress dialog each time and replaces mProgressDialog, so DISMISS
            // messages close the current one.
            createProgressDialog();
            progressDialogHandler.sendMessage(progressDialogHandler.obtainMessage(SHOW_PROGRESS_DIALOG));
            if (isCellularNetworkConnected()) {
                cellularActivationHelper.startCellularActivationTask();
            } else {

                // Enable MMS connectivity
                cellularActivationHelper.triggerMMSConnectivity();
            }
        }
    }

    /****************************************************Operator trial code**********************************************/
    private void enterOpertorTrialCode(){
        KinLog.d(TAG, "entered enterOpertorTrialCode");
        alertDialog = DialogFactory.getDialogWithPositiveButtonandEditbox(this,
                R.string.alert_title_operator_trail,
                OPTrialCodelistener,
                R.string.alert_message_operator_trail,
                R.string.str_btn_continue);
        alertDialog.show();
        // The edit box is looked up after show(), because an AlertDialog's content views are not
        // available to findViewById before the dialog is created.
        editOpTrialCode = (EditText) alertDialog.findViewById(R.id.editCode);
    }

    /**
     * The explicit class restricts this action intent to NgnWorkerService. The start itself goes
     * through GlobalBroadcastReceiver.startWorkerService.
     */
    private void startPhase2Engine() {
        Intent startPhase2Engine = new Intent("com.selnevan.ello.ACTION_START_ENGINE_PHASE2_INTENT");
        startPhase2Engine.setClass(this, NgnWorkerService.class);
        GlobalBroadcastReceiver.startWorkerService(this, startPhase2Engine);
    }

    /**
     * Handles stage-1 result codes. On success it runs the response task unless a failure was
     * flagged. Error codes dismiss the progress dialog, show an alert and flag the failure, except
     * airplane mode, which offers the wireless settings without flagging. The roaming case neither
     * dismisses the progress dialog nor skips the flag.
     */
    public final Handler cellularActivationEventHandlerStage1 = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            KinLog.d(TAG, "cellularActivationRequestEventHandler stage1 called : msg.what : " + msg.what);

            switch (msg.what) {
                case HTTP_RESPONSE_OK:
                    case HTTP_RESPONSE_OK_CELLULAR:
                    KinLog.i(TAG, "handleMessage Cellular : 200 OK");
                    mTaskResponse = cellularActivationHelper.returnCellularActivationResponseTask();
                    if(mTaskResponse == null)
                    KinLog.d(TAG, "No Response Task");
                    else
                    {
                        if(!isStage1Failed) {
                            // An AsyncTask instance may be executed only once; a second execute on
                            // the same instance throws IllegalStateException.
                            mTaskResponse.execute();
                        }
                        KinLog.d(TAG, "YES Response Task");
                    }
                    // Cleared after each success message, so one failure suppresses at most one
                    // later response task.
                    isStage1Failed = false;
                    break;
                case ERROR_AIRPLANE_MODE_ON:
                    KinLog.i(TAG, "handleMessage : ERROR_AIRPLANE_MODE_ON");

                    progressDialogHandler.sendMessage(progressDialogHandler.obtainMessage(DISMISS_PROGRESS_DIALOG));
                    View.OnClickListener listener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The OK button opens the system wireless settings so airplane mode
                            // can be turned off before retrying.
                            Intent wirelessSettingsIntent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
                            wirelessSettingsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivityForResult(wirelessSettingsIntent, WIRELESS_SETTINGS_INTENT_ID);
                            alertDialog.dismiss();
                        }
                    };
                    alertDialog = (AlertDialog) DialogFactory.getDialogWithPositiveButton(ServiceActivationStart.this,
                            R.string.alert_message_airplane_mode, listener,
                            R.string.alert_title_airplane_mode, android.R.drawable.ic_dialog_alert,R.string.ok_button);
                    alertDialog.show();
                    break;
                // ERROR_HTTP_NOT_FOUND is a stage-2 code, but this handler also maps it to the
                // HTTP error alert.
                case ERROR_HTTP_NOT_FOUND:
                    case ERROR_HTTP_NOT_FOUND_PHASE1:
                    case ERROR_HTTP_GET_ERROR_PHASE1:
                    KinLog.i(TAG, "handleMessage : ERROR_HTTP_NOT_FOUND_PHASE1 | ERROR_HTTP_GET_ERROR_PHASE1");
                    progressDialogHandler.sendMessage(progressDialogHandler.obtainMessage(DISMISS_PROGRESS_DIALOG));
                    View.OnClickListener listenerHTTPError = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            KinLog.i(TAG, "ERROR_HTTP_NOT_FOUND_PHASE1:dismiss");
                            alertDialog.dismiss();
                        }
                    };
                    alertDialog = (AlertDialog) DialogFactory.getDialogWithPositiveButton(ServiceActivationStart.this,
                            R.string.alert_message_activation_error_http, listenerHTTPError,
                            R.string.alert_title_activation_error, android.R.drawable.ic_dialog_alert,R.string.ok_button);
                    alertDialog.show();
                    isStage1Failed = true;
                    break;
                case ERROR_HTTP_REQUEST_TIMEOUT_PHASE1:
                    KinLog.i(TAG,
                            "handleMessage : ERROR_HTTP_REQUEST_TIMEOUT_PHASE1");
                    progressDialogHandler
                            .sendMessage(progressDialogHandler
                                    .obtainMessage(DISMISS_PROGRESS_DIALOG));
                    View.OnClickListener listenerHTTPTimeout = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            alertDialog.dismiss();
                        }
                    };
                    alertDialog = (AlertDialog) DialogFactory
                            .getDialogWithPositiveButton(
                                    ServiceActivationStart.this,
                                    R.string.alert_message_activation_error_no_connection_response,
                                    listenerHTTPTimeout,
                                    R.string.alert_title_activation_error_no_response,
                                    android.R.drawable.ic_dialog_alert,
                                    R.string.ok_button);
                    alertDialog.show();
                    isStage1Failed = true;
                    break;

                case ERROR_HTTP_AUTHORIZATION_FAILED_PHASE1:
                    KinLog.i(TAG,"handleMessage : ERROR_HTTP_AUTHORIZATION_FAILED_PHASE1");
                    progressDialogHandler.sendMessage(progressDialogHandler.obtainMessage(DISMISS_PROGRESS_DIALOG));
                    View.OnClickListener listenerHTTPAuthentication = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            KinLog.i(TAG, "ERROR_HTTP_AUTHORIZATION_FAILED_PHASE1 :AlertDialog.dismiss");
                            alertDialog.dismiss();
                            // Nulls the slot after dismissing, so the next
                            // triggerCellularActivation sees no alert to dismiss.
                            alertDialog = null;
                        }
                    };
                    alertDialog = (AlertDialog) DialogFactory.getDialogWithPositiveButton(ServiceActivationStart.this,
                            R.string.alert_message_activation_error, listenerHTTPAuthentication,
                            R.string.alert_title_activation_error, android.R.drawable.ic_dialog_alert,R.string.ok_button);
                    alertDialog.show();
                    isStage1Failed = true;

                    break;
                // No DISMISS message is sent here, so any visible progress dialog stays open
                // behind the roaming alert.
                case ERROR_IS_ROAMING:
                    KinLog.i(TAG, "handleMessage : ERROR_IS_ROAMING");
                    View.OnClickListener listenerCellularActivationHelper_isRoaming = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            alertDialog.dismiss();
                        }
                    };
                    alertDialog = (AlertDialog) DialogFactory.getDialogWithPositiveButton(ServiceActivationStart.this,
                            R.string.alert_message_cellularActivation_error_isRoaming, listenerCellularActivationHelper_isRoaming,
                            R.string.alert_title_activation_error, android.R.drawable.ic_dialog_alert,R.string.ok_button);
                    alertDialog.show();
                    isStage1Failed = true;
                    break;
                case MMS_CONNECTION_FAILURE:
                    KinLog.i(TAG, "handleMessage : MMS_CONNECTION_FAILURE");

                    progressDialogHandler.sendMessage(progressDialogHandler.obtainMessage(DISMISS_PROGRESS_DIALOG));
                    View.OnClickListener listenerMMSConnectivity = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            KinLog.i(TAG, "MMS_CONNECTION_FAILURE");
                            alertDialog.dismiss();
                        }
                    };
                    alertDialog = (AlertDialog) DialogFactory.getDialogWithPositiveButton(ServiceActivationStart.this,
                            R.string.alert_message_activation_error_MMS, listenerMMSConnectivity,
                            R.string.alert_title_activation_error, android.R.drawable.ic_dialog_alert,R.string.ok_button);
                    alertDialog.show();
                    isStage1Failed = true;
                    break;

                case MMS_MSISDN_FAILURE:
                    KinLog.i(TAG, "handleMessage : MMS_MSISDN_FAILURE");

                    progressDialogHandler.sendMessage(progressDialogHandler.obtainMessage(DISMISS_PROGRESS_DIALOG));
                    View.OnClickListener listenerMSISDN = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            KinLog.i(TAG, "MMS_CONNECTION_FAILURE");
                            alertDialog.dismiss();
                        }
                    };
                    alertDialog = (AlertDialog) DialogFactory.getDialogWithPositiveButton(ServiceActivationStart.this,
                            R.string.alert_message_activation_error_MSISDN, listenerMSISDN,
                            R.string.alert_title_activation_error, android.R.drawable.ic_dialog_alert,R.string.ok_button);
                    alertDialog.show();
                    isStage1Failed = true;
                    break;

                case CELLULAR_ERROR_WIFI_CONNECTED:
                    KinLog.i(TAG, "handleMessage : CELLULAR_ERROR_WIFI_CONNECTED");
                    progressDialogHandler.sendMessage(progressDialogHandler.obtainMessage(DISMISS_PROGRESS_DIALOG));
                    View.OnClickListener listenerCELLULAR_WIFICONNECTED = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            alertDialog.dismiss();
                        }
                    };
                    alertDialog = (AlertDialog) DialogFactory.getDialogWithPositiveButton(ServiceActivationStart.this,
                            R.string.alert_message_WiFiOn_error, listenerCELLULAR_WIFICONNECTED,
                            R.string.alert_title_activation_error_http, android.R.drawable.ic_dialog_alert,R.string.ok_button);
                    alertDialog.show();
                    isStage1Failed = true;
                    break;
                case ERROR_SIM_CARD_NOT_PRESENT:
                    KinLog.i(TAG, "handleMessage : ERROR_SIM_CARD_NOT_PRESENT");
                    progressDialogHandler.sendMessage(progressDialogHandler.obtainMessage(DISMISS_PROGRESS_DIALOG));
                    View.OnClickListener listenerSimCardError = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            alertDialog.dismiss();
                        }
                    };
                    alertDialog = (AlertDialog) DialogFactory.getDialogWithPositiveButton(ServiceActivationStart.this,
                            R.string.alert_message_simcard_error, listenerSimCardError,
                            R.string.alert_title_activation_error_http, android.R.drawable.ic_dialog_alert,R.string.ok_button);
                    alertDialog.show();
                    isStage1Failed = true;
                    break;
                default:
                    super.handleMessage(msg);
                    break;
            }
        }
    };

    /**
     * Handles stage-2 result codes. Its own alertDialog field shadows the activity's, so these
     * alerts are not reached by triggerCellularActivation's dismiss check. Its error cases do not
     * set isStage1Failed.
     */
    public Handler   cellularActivationEventHandlerStage2 = new Handler() {
        AlertDialog alertDialog;
        @Override
        public void handleMessage(Message msg) {
            KinLog.d(TAG, "cellularActivationResponseEventHandler called stage 2: msg.what : " + msg.what);
            switch (msg.what) {
                // 200 falls through to the completion branch.
                case HTTP_RESPONSE_CELLULAR_OK:

                    case ACTIVATION_COMPLETED:
                    KinLog.i(TAG, "handleMessage : ACTIVATION_COMPLETED");
                    // Completion order: init the MMS library, close the progress dialog, report
                    // the network type to analytics, notify the registration rules, persist the
                    // status, open the welcome screen, then broadcast done, which makes the
                    // receiver finish this activity.
                    NgnEngine.initMMSLib();
                    progressDialogHandler.sendMessage(progressDialogHandler.obtainMessage(DISMISS_PROGRESS_DIALOG));
                    int connNetType = NgnNetworkService.getNetworkTypeConnect();
                    KinLog.i(TAG, "connNetType " + connNetType);
                    AnalyticsUtil.onStartUp(connNetType);
                    RegistrationRulesUtil.onActivationCompleted();
                    updatePersistence();
                    ServiceActivationStart.startWelcomeScreenActivity(ServiceActivationStart.this);
                    ServiceActivationStart.done(ServiceActivationStart.this);
                    break;
                case ERROR_HTTP_AUTHORIZATION_FAILED:
                    KinLog.i(TAG, "handleMessage : ERROR_HTTP_AUTHORIZATION_FAILED");
                    progressDialogHandler.sendMessage(progressDialogHandler.obtainMessage(DISMISS_PROGRESS_DIALOG));
                    View.OnClickListener listenerHTTPAuthentication = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            alertDialog.dismiss();
                        }
                    };
                    alertDialog = (AlertDialog) DialogFactory.getDialogWithPositiveButton(ServiceActivationStart.this,
                            R.string.alert_message_activation_error, listenerHTTPAuthentication,
                            R.string.alert_title_activation_error, android.R.drawable.ic_dialog_alert,R.string.ok_button);
                    alertDialog.show();
                    break;
                case ERROR_HTTP_REQUEST_TIMEOUT:
                    KinLog.i(TAG, "handleMessage : ERROR_HTTP_REQUEST_TIMEOUT");
                    progressDialogHandler.sendMessage(progressDialogHandler.obtainMessage(DISMISS_PROGRESS_DIALOG));
                    View.OnClickListener listenerHTTPTimeout = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            alertDialog.dismiss();
                        }
                    };
                    alertDialog = (AlertDialog) DialogFactory.getDialogWithPositiveButton(ServiceActivationStart.this,
                            R.string.alert_message_activation_error_no_response, listenerHTTPTimeout,
                            R.string.alert_title_activation_error, android.R.drawable.ic_dialog_alert,R.string.ok_button);
                    alertDialog.show();
                    break;
                case ERROR_HTTP_GET_ERROR:
                    case ERROR_HTTP_NOT_FOUND:
                    KinLog.i(TAG, "handleMessage : ERROR_HTTP_GET_ERROR | ERROR_HTTP_NOT_FOUND");
                    progressDialogHandler.sendMessage(progressDialogHandler.obtainMessage(DISMISS_PROGRESS_DIALOG));
                    View.OnClickListener listenerHTTPError = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            alertDialog.dismiss();
                        }
                    };
                    alertDialog = (AlertDialog) DialogFactory.getDialogWithPositiveButton(ServiceActivationStart.this,
                            R.string.alert_message_activation_error_http, listenerHTTPError,
                            R.string.alert_title_activation_error, android.R.drawable.ic_dialog_alert,R.string.ok_button);
                    alertDialog.show();
                    break;
                default:
                    super.handleMessage(msg);
                    break;
            }
        }
    };
    /**
     * The dialog has no cancel route except the back key handled below, because showProgressDialog
     * makes it non-cancelable.
     */
    public void createProgressDialog() {
        KinLog.i(TAG, "createProgressDialog()");
        mProgressDialog = (AlertDialog) DialogFactory.progressDialog(this,getString(R.string.progress_dialog_please_wait));

        mProgressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {

                KinLog.i(TAG, "onDismiss");

            }
        });

        mProgressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                boolean handled = true;
                KinLog.i(TAG, "onKeyDown");
                switch (keyCode) {
                    case KeyEvent.KEYCODE_BACK:
                        KinLog.d(TAG, "KEYCODE_BACK");

                        // The back key cancels the request task, interrupting it if running, when
                        // one is set. The progress dialog then closes either way.
                        if (mTaskRequest != null) {
                            KinLog.d(TAG, "mServiceActivationTask != null");
                            mTaskRequest.cancel(true);
                        }
                        progressDialogHandler.sendMessage(progressDialogHandler.obtainMessage(DISMISS_PROGRESS_DIALOG));
                        break;
                    default:
                        // Returning false leaves other keys to the dialog's default handling.
                        handled = false;
                        break;
                }
                return handled;
            }
        });
    }

    /**
     * Built while the activity is constructed on the main thread, so its messages run on the UI
     * thread. Dialogs are shown and dismissed there even when the request comes from elsewhere.
     */
    public final Handler progressDialogHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SHOW_PROGRESS_DIALOG:
                    KinLog.i(TAG, "handleMessage : SHOW_PROGRESS_DIALOG");
                    showProgressDialog();
                    break;
                case DISMISS_PROGRESS_DIALOG:
                    KinLog.i(TAG, "handleMessage : DISMISS_PROGRESS_DIALOG");
                    // A DISMISS before any dialog was created does nothing.
                    if (mProgressDialog != null)
                        mProgressDialog.dismiss();
                    break;
                default:
                    super.handleMessage(msg);
                    break;
            }
        }
    };

    /**
     * runOnUiThread runs the block immediately when called on the UI thread and posts it
     * otherwise. Cancelable and dim are set again on each show.
     */
    public void showProgressDialog() {
        KinLog.i(TAG, "showProgressDialog()");

        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (mProgressDialog != null) {
                    mProgressDialog.setCancelable(false);
                    mProgressDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                    mProgressDialog.show();
                } else {
                    KinLog.e(TAG, "progressDialog == null : cannot show progress dialog");
                }
            }
        });
    }

    /**
     * Persists the activation status.
     */
    private void updatePersistence() {
        // Sets the activation-status flag and commits it. This happens only on stage-2 completion,
        // just before the welcome screen opens.
        Engine.getInstance().getConfigurationService()
                .putBoolean("ACTIVATION_STATUS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", true);
        Engine.getInstance().getConfigurationService().commit();
    }

    /**
     * Start Welcome screen activity.
     *
     * @param mContext the Context of the application
     */
    private static void startWelcomeScreenActivity(Context mContext) {
        try {
            Intent startIntent = new Intent(mContext, ServiceActivationWelcomeScreen.class);
            startIntent.putExtra("number", "");
            mContext.startActivity(startIntent);
        } catch (ActivityNotFoundException e) {
            KinLog.e(TAG, "startDialerActivity: " + e);
        }
    }

    /**
     * Send a signal to finish the Activity.
     *
     * @param context the Context of the application
     * @return <code>true</code>.
     */
    public static boolean done(Context context) {
        KinLog.i(TAG, "Enter done");
        Intent finishServiceActivationStartIntent = new Intent(
                "com.selnevan.ello.INTENT_FINISH_SERVICE_ACTIVATION_START");
        context.sendBroadcast(finishServiceActivationStartIntent);
        return true;
    }
   /*****************************************************Clickable TNC and privacy**********************************************/

    private SpannableStringBuilder addClickablePart(String str, List<String> clickableWords) {
        SpannableStringBuilder ssb = new SpannableStringBuilder(str);

        for (String clickableWord: clickableWords) {
            int idx1 = str.indexOf(clickableWord);
            while (idx1 != -1) {
                final int idx2 = idx1 + clickableWord.length();
                final String clickString = str.substring(idx1, idx2);
                ClickableSpan clickableSpan = new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        // The matched text decides the target screen. The current state, not the
                        // state when the span was built, decides between the page and the
                        // network-error popup.
                        if(clickString.contains(getResources().getString(R.string.terms_and_conditions))){
                            if (state == ServiceActivationUtil.ICTState.ICT_CONNECTED) {
                                Intent startTAndCIntent = new Intent(ServiceActivationStart.this,
                                        TermsAndConditionsActivity.class);
                                startTAndCIntent.putExtra("display_t_and_c", true);
                                startActivity(startTAndCIntent);
                            } else{
                                // Without confirmed connectivity it shows the network-error popup
                                // and queues its dismissal after 3000 ms.
                                Message message = mTncAlertHanlder.obtainMessage(TNC_POPUP_CREATE_NETWORK_ERROR);
                                mTncAlertHanlder.sendMessage(message);
                                // Create creation and dismiss timing message and send it to AlertHadler
                                message = mTncAlertHanlder.obtainMessage(TNC_POPUP_DISMISS);
                                mTncAlertHanlder.sendMessageDelayed(message, TNC_POPUP_DISMISS_TIME);
                            }
                        } else if(clickString.contains(getResources().getString(R.string.privacy_policy))){
                            if (state == ServiceActivationUtil.ICTState.ICT_CONNECTED) {
                                Intent startTAndCIntent = new Intent(ServiceActivationStart.this,
                                        TermsAndConditionsActivity.class);
                                startTAndCIntent.putExtra("display_privacy_policy", true);
                                startActivity(startTAndCIntent);
                            } else{
                                Message message = mTncAlertHanlder.obtainMessage(TNC_POPUP_CREATE_NETWORK_ERROR);
                                mTncAlertHanlder.sendMessage(message);
                                // Create creation and dismiss timing message and send it to AlertHadler
                                message = mTncAlertHanlder.obtainMessage(TNC_POPUP_DISMISS);
                                mTncAlertHanlder.sendMessageDelayed(message, TNC_POPUP_DISMISS_TIME);
                            }
                        }

                    }
                };
                // Flags 0 are passed as the span flags. Each occurrence gets its own span object
                // capturing its own clickString.
                ssb.setSpan(clickableSpan, idx1, idx2, 0);
                // Searching again from idx2 finds later occurrences without re-matching the same
                // one.
                idx1 = str.indexOf(clickableWord, idx2);
            }
        }
        return ssb;
    }
}

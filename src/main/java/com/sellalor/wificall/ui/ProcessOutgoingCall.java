/*
 * Decides, for each outgoing-call broadcast that carries a dialled number, whether the call goes
 * over cellular, goes over IP, or is swallowed. onReceive first screens out handover triggers,
 * emergency numbers and reserved debug codes. When the app is registered and a calling feature
 * applies, it then checks call limits and may expand the number to E.164 form. From there it sends
 * MMI codes through handleMMICommandRouting, local service numbers to cellular, and other numbers
 * to AVChat and the in-call service. Paths that take over the number call setResultData(null),
 * which cancels the number the broadcast would otherwise pass on to the native dialler. Paths that
 * leave the result alone let the ordinary cellular call go ahead.
 */
package com.sellalor.wificall.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.sellalor.wificall.R;
import com.sellalor.wificall.incallui.TelephoneService;
import com.selnevan.ello.Engine;
import com.selnevan.ello.ICarrierRules;
import com.selnevan.ello.activation.KinetoPhoneStateListener;
import com.selnevan.ello.activation.dto.KinLog;
import com.selnevan.ello.logging.LoggerService;
import com.selnevan.ello.mmi.GsmMmiCodeParser;
import com.selnevan.ello.ngn.NgnApplication;
import com.selnevan.ello.ngn.NgnEngine;
import com.selnevan.ello.ngn.media.NgnMediaType;
import com.selnevan.ello.ngn.services.impl.NgnSipService;
import com.selnevan.ello.ngn.sip.NgnAVSession;
import com.selnevan.ello.ngn.utils.NgnConfigurationEntry;
import com.selnevan.ello.remotetester.SCRemoteTestUtil;
import com.selnevan.ello.ui.util.AVChat;
import com.selnevan.ello.ui.util.AppLibIntf;
import com.selnevan.ello.ui.util.FeaturesUtil;
import com.selnevan.ello.ui.util.HandOverUtil;
import com.selnevan.ello.ui.util.RegistrationRulesUtil;
import com.selnevan.ello.ui.util.UIUtils;

public class ProcessOutgoingCall extends BroadcastReceiver {
    private static final String TAG = ("SmartChat:" + ProcessOutgoingCall.class.getSimpleName());
    /**
     * Values of the configured MMI routing mode, compared in handleMMICommandRouting: 1 sends
     * codes to cellular, 0 refuses them with an alert, and 2 sends them over IP unless they only
     * interrogate.
     */
    private int MMI_COMMAND_ROUTEOVERCELLULAR = 1;
    private int MMI_COMMAND_DISABLED = 0;
    private int MMI_COMMAND_ROUTEOVERIP = 2;

    @Override
    public void onReceive(Context context, Intent intent) {
        boolean mWiFiCallingFlag;
        boolean mHomeLineCallingFlag;
        String mHomeLineUri;
        String action = intent.getAction();

        KinLog.d(TAG, "Enter onReceive : Action : " + action);

        // A null number skips all processing, so the broadcast result is left unchanged.
        String phoneNumber = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
        KinLog.d(TAG, "phoneNumber : " + phoneNumber);
        if (phoneNumber != null) {
            // During a handover trigger the receiver returns before any check, so the number goes
            // on to the native dialler untouched.
            if (HandOverUtil.isHOTrigger()) {
                KinLog.d(TAG, "REturn from ProcessOutgoing Call WO doing anything");
                return;
            }
            mWiFiCallingFlag = FeaturesUtil.isWiFiCallingFeatureEnabled(context);
            mHomeLineCallingFlag = FeaturesUtil.isHomeLineCallingFeatureEnabled(context);
            mHomeLineUri = Engine.getInstance().getConfigurationService().getString("HOME_LINE_URI.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry",
                    NgnConfigurationEntry.DEFAULT_HOME_LINE_URI);
            boolean featureCodeDialed = (phoneNumber.contains("*") || phoneNumber.contains("#")) ? true : false;
            KinLog.i(TAG, "featureCodeDialed : " + featureCodeDialed);
            ICarrierRules icrInstance = AppLibIntf.getCarrierRulesInstance();
            // Emergency numbers are tested before reserved codes and IP routing, so they are never
            // cleared here and always reach the cellular dialler; with pullback enabled,
            // RegistrationRulesUtil is told that processing began, with a null number.
            if (icrInstance != null && icrInstance.isEmergencyNumber(phoneNumber)) {
                KinLog.i(TAG, "EmergencyNumber : Place over Cellular");
                if (RegistrationRulesUtil.isPullbackEnabled()) {
                    RegistrationRulesUtil.onMMICallProcessingStarted(null);
                }
            } else if (handleReservedNumbers(context, phoneNumber)) {
                // A reserved debug code was consumed, so the native dial is cancelled.
                setResultData(null);
                return;
            } else if (RegistrationRulesUtil.FeatureTagTypeForRegRes.isRegResWithMmtell && NgnSipService.isAppRegistered
                    && phoneNumber != null
                    && ((mWiFiCallingFlag && (!mHomeLineCallingFlag || mHomeLineUri == null))
                    || (!mWiFiCallingFlag && mHomeLineCallingFlag && mHomeLineUri != null)
                    || (mWiFiCallingFlag && mHomeLineCallingFlag && mHomeLineUri != null))) {

                // Reached only when the registration result has mmtell, the app is registered, and
                // the feature cases reduce to either Wi-Fi calling on with no usable home line, or
                // home line calling on with a non-null URI; with two sessions already open a third
                // call is refused.
                if (NgnAVSession.getSize() == 2) {
                    KinLog.i(TAG, "Can't allow more than 2 Call");
                    Toast.makeText(context, context.getString(R.string.toast_cannot_add_call), Toast.LENGTH_LONG).show();
                    setResultData(null);
                    return;
                }

                // A ringing, incoming or in-progress session blocks any new call, including MMI
                // codes.
                if (AVChat.hasRingingSession()
                        || AVChat.isIncomingSession()
                        || AVChat.isInProgressSession()) {
                    KinLog.i(TAG, "Unable to place the call while another call is active");
                    Toast.makeText(context, context.getString(R.string.toast_incorrect_state), Toast.LENGTH_LONG).show();
                    setResultData(null);
                    return;
                }

                // number expansion we might do when making call from native dialler
                String numExpAuth = NgnEngine
                        .getInstance()
                        .getConfigurationService()
                        .getString(
                                "NUMBER_EXPANSION_AUTH.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry",
                                "true");

                int miniDigits = NgnEngine
                        .getInstance()
                        .getConfigurationService()
                        .getInt("CONVERSION_MIN_DIGITS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry",
                                NgnConfigurationEntry.DEFAULT_CONVERSION_MIN_DIGITS);

                String number = phoneNumber;
                // Expansion needs the config string to equal "true" ignoring case and the number
                // to be strictly longer than the minimum; with a minimum of 7, an 8-digit number
                // is converted and a 7-digit one is kept as dialled.
                if (numExpAuth.equalsIgnoreCase("true")) {
                    if (number.length() > miniDigits) {
                        number = UIUtils.getE164Number(phoneNumber);
                    }
                }

                // A non-null parser marks the expanded number as an MMI code, so the code is
                // parsed after expansion, not in its raw dialled form.
                GsmMmiCodeParser mGsmMmiParser = GsmMmiCodeParser
                        .newFromDialString(number, NgnApplication.getContext(), false);
                if (mGsmMmiParser != null) {
                    // MMI codes are refused while an IP call is active: the dial is cancelled and
                    // a toast explains why.
                    if (AVChat.isActiveSession()) {
                        setResultData(null);
                        Toast.makeText(context, R.string.toast_msg_during_wifi_call, Toast.LENGTH_SHORT).show();

                    } else {
                        KinLog.d(TAG,
                                "GsmMmiParser is NOT Null,Route MMI over IP or cellular ");
                        handleMMICommandRouting(context, number, mGsmMmiParser);
                    }

                } else if (icrInstance != null && icrInstance.isLocalServiceNumber(phoneNumber)) {
                    // Local service numbers keep the broadcast result, and are either handed to
                    // the pullback flow or passed to Utils.routeOverCellularNetwork.
                    KinLog.i(TAG, "The numbers dialed are emergency or local service numbers. Processing over cellular.");
                    if (RegistrationRulesUtil.isPullbackEnabled()) {
                        RegistrationRulesUtil.onMMICallProcessingStarted(number);
                    } else {
                        Utils.routeOverCellularNetwork(number, false);
                    }

                } else {
                    KinLog.i(TAG, "Process Outgoing call consumed. Initiate call via InCallUI");


                    // The native dial is cancelled before makeCall, so the number is placed only
                    // once; the session id that makeCall returns goes to TelephoneService together
                    // with the number.
                    setResultData(null);
                    long avSessionId;
                    avSessionId = AVChat
                            .makeCall(number, NgnMediaType.Audio,
                                    2, false);

                    Intent moCallIntent = new Intent("com.ixvolia.ello.incallui.TelephoneService.ACTION_PLACE_MO_CALL");
                    moCallIntent.putExtra("com.ixvolia.ello.incallui.TelephoneService.EXTRA_NUMBER", number);
                    moCallIntent.putExtra("com.ixvolia.ello.incallui.TelephoneService.EXTRA_SESSIONID", avSessionId);
                    moCallIntent.setClass(SmartChatApplication.getContext(), TelephoneService.class);
                    SmartChatApplication.getContext().startService(moCallIntent);
                }
            } else if (!RegistrationRulesUtil.FeatureTagTypeForRegRes.isRegResWithMmtell && phoneNumber != null) {
                // Without mmtell registration, only MMI codes are acted on: a rove-out timer
                // starts and the code is passed to cellular; any other number falls through with
                // its result unchanged.
                KinLog.d(TAG, "App is not registered on Wifi: phoneNumber: " + phoneNumber);
                GsmMmiCodeParser mGsmMmiParser = GsmMmiCodeParser
                        .newFromDialString(phoneNumber, NgnApplication.getContext(), false);

                if (mGsmMmiParser != null) {
                    KinLog.d(TAG, "GsmMmiParser is NOT Null, MMI code is dialled.Start MMIRoveoutTimer and place call over cellular");

                    RegistrationRulesUtil.startMmiRoveOutTimer();
                    Utils.routeOverCellularNetwork(phoneNumber, false);
                }
            }
        }

    }

    /**
     * @param context
     * @param dialString
     * @return If true then it has been handled else false
     */
    public boolean handleReservedNumbers(Context context, String dialString) {
        // Only exact whole-string matches count, and only when the debuggable flag is on;
        // otherwise false is returned and onReceive keeps processing the number.
        boolean handled = false;

        if (!KinLog.isDebuggableFlagEnabled()) {
            KinLog.d(TAG, "Debuggable flag not enabled. Not enabling debug or send log features.");
        } else if (dialString.equals("##7363**")) {
            /*
             * Send the log files
			 */
            LoggerService.sendSmartChatLogs();

            handled = true;
        } else if (dialString.equals("##564**")) {
            /*
             * Toggle between debug and release log levels
			 */
            KinLog.toggleDebugNReleaseLogs();
            // The toast reports the level that results from the toggle; any level other than DEBUG
            // or WARN shows no toast.
            if (KinLog.get_loglevel() == KinLog.DEBUG) {
                String toastText = context.getString(R.string.toast_logLevelSet);
                Toast.makeText(context,
                        toastText + " DEBUG",
                        Toast.LENGTH_SHORT).show();
            } else if (KinLog.get_loglevel() == KinLog.WARN) {
                String toastText = context.getString(R.string.toast_logLevelSet);
                Toast.makeText(context,
                        toastText + " RELEASE",
                        Toast.LENGTH_SHORT).show();
            }

            handled = true;
        } else if (dialString.equals("##274**")) {
            /*
             * Toggle the remote test state
			 */

            setResultData(null);

            // The toggle returns the new state, which picks the toast text.
            boolean isSet = SCRemoteTestUtil.toggleIsRemoteTestInProgress();
            if (isSet) {
                Toast.makeText(context, "API is set", Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(context, "API is   reset**", Toast.LENGTH_LONG).show();
            }
            handled = true;
        }

        return handled;
    }

    /**
     * Asks SCTransparentActivity to show an alert, passing the message as a string resource id
     * under "mmi_msg".
     */
    private void showMMIAlertDialog(Context context, int mAlertMsg) {
        KinLog.d(TAG, "start showMMIAlertDialog  ");

        Intent intentDialogActivity = new Intent(context,
                SCTransparentActivity.class);
        intentDialogActivity.putExtra("is_mmi_alert_msg", true);
        intentDialogActivity.putExtra("mmi_msg", mAlertMsg);
        // A new task is needed because the context comes from a broadcast receiver, not from an
        // activity.
        intentDialogActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        context.startActivity(intentDialogActivity);

    }

    /**
     * Applies the configured routing mode to a parsed MMI code; it is called only when no IP call
     * is active.
     */
    private void handleMMICommandRouting(Context context, String number, GsmMmiCodeParser mGsmMmiParser) {

        KinLog.d(TAG, "Enter handleMMICommandRouting");
        // A value other than 0, 1 or 2 matches no branch, so nothing happens and the number keeps
        // its broadcast result.
        int mmiCmdRouting = NgnEngine.getInstance().getConfigurationService().getInt("MMICOMMAND_ROUTING.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", NgnConfigurationEntry.DEFAULT_MMICOMMAND_ROUTING);

        if (mmiCmdRouting == MMI_COMMAND_ROUTEOVERCELLULAR) {
            KinLog.d(TAG, "mmiCmdRouting is set to routeOverCellular");

            // With no cellular service the code cannot be sent there, so the dial is cancelled and
            // a failure alert is shown.
            if (!KinetoPhoneStateListener.isCellularServiceAvailable) {
                setResultData(null);
                showMMIAlertDialog(context,
                        R.string.str_mmi_failed_nocellularservice);

            } else {
                // The pullback flow takes the number when enabled; otherwise it goes straight to
                // routeOverCellularNetwork.
                if (RegistrationRulesUtil.isPullbackEnabled()) {
                    RegistrationRulesUtil.onMMICommandProcessingStarted(number, false);
                } else {
                    Utils.routeOverCellularNetwork(number, false);
                }
            }
            return;
        } else if (mmiCmdRouting == MMI_COMMAND_DISABLED) {
            KinLog.d(TAG, "mmiCmdRouting is set to disabled");
            setResultData(null);
            showMMIAlertDialog(context,
                    R.string.str_mmi_notsupported_wifi);

        } else if (mmiCmdRouting == MMI_COMMAND_ROUTEOVERIP) {
            KinLog.d(TAG, "mmiCmdRouting is set to routeOverIP");

            // Codes that do not interrogate go over IP; interrogate codes take the same cellular
            // path as mode 1.
            if (!mGsmMmiParser.isInterrogate()) {
                KinLog.d(TAG, "mmiCmd is not Interrogate");
                setResultData(null);
                routeUSSDCalloverIP(context, number);
            } else {
                KinLog.d(TAG, "mmiCmd is not Interrogate");

                if (!KinetoPhoneStateListener.isCellularServiceAvailable) {
                    setResultData(null);
                    showMMIAlertDialog(context,
                            R.string.str_mmi_failed_nocellularservice);

                } else {

                    if (RegistrationRulesUtil.isPullbackEnabled()) {
                        RegistrationRulesUtil.onMMICommandProcessingStarted(number, false);
                    } else {
                        Utils.routeOverCellularNetwork(number, false);
                    }
                }
            }
        }
    }

    private void routeUSSDCalloverIP(Context context, String number) {
        KinLog.d(TAG, "Enter routeUSSDCalloverIP");
        try {
            long sessionId;
            // The last argument is true here and false for ordinary calls placed from onReceive.
            // The caller has already cleared the result, so if makeCall throws, the error is
            // logged and no dialog appears.
            sessionId = AVChat.makeCall(number, NgnMediaType.Audio,
                    2, true);

            showUSSDProgressBarDialog(context, number, sessionId);
        } catch (Exception e) {
            KinLog.e(TAG, "Error in routing Ussd Call over IP: " + e);
        }
    }

    /**
     * Reuses the "mmi_msg" key, here holding the dialled string rather than a resource id, and
     * adds the USSD session id so the activity can track the call.
     */
    private void showUSSDProgressBarDialog(Context context, String number, long SessionId) {
        KinLog.d(TAG, "Enter showUSSDProgressBarDialog");
        Intent intentDialogActivity = new Intent(context,
                SCTransparentActivity.class);
        intentDialogActivity.putExtra("is_ussd_progress_dialog", true);
        intentDialogActivity.putExtra("mmi_msg", number);
        intentDialogActivity.putExtra("com.selnevan.ello.ussd_sessionid", SessionId);
        intentDialogActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        context.startActivity(intentDialogActivity);

    }

}

package com.sellalor.wificall.incallui;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.ixvolia.android.services.telephony.common.Call;
import com.sellalor.wificall.ui.SmartChatApplication;
import com.selnevan.ello.activation.dto.KinLog;
import com.selnevan.ello.ui.util.FeaturesUtil;
import com.selnevan.ello.ui.util.RegistrationRulesUtil;
import com.selnevan.ello.ui.util.SendSMSMessage;

/**
 * Reply by text to a declined call: a canned reply is sent through the app's own SMS sending; for
 * a custom reply the conversation with the caller is opened.
 */
public class RejectWithTextMessageManager {

    private static final String TAG = "SmartChat:RejectWithTextMessageManager";

    /**
     * True from a decline with a custom reply until the declined call has ended, so that the ended
     * call does not bring the in-call screen back over the conversation.
     */
    public static boolean rejectWithCustomMessage = false;

    /**
     * A reply needs the caller's number.
     */
    public static boolean allowRespondViaSmsForCall(Call call) {
        return call != null && call.getNumberPresentation() == Call.PRESENTATION_ALLOWED
                && !TextUtils.isEmpty(call.getNumber());
    }

    /**
     * Sends message to number; a null message opens the conversation for a custom reply once the
     * declined call has ended (onCallDisconnected).
     */
    public static void rejectCallWithMessage(String number, String message) {
        KinLog.i(TAG, "rejectCallWithMessage : custom : " + (message == null));
        final Context context = SmartChatApplication.getContext();
        if (message == null) {
            rejectWithCustomMessage = true;
        } else {
            rejectWithCustomMessage = false;
            final boolean viaWifi = FeaturesUtil.isWiFiSMSEnabled(context)
                    && RegistrationRulesUtil.FeatureTagTypeForRegRes.isRegResWithWiFiSms;
            SendSMSMessage.sendSMSFromEllo(context, number, message, viaWifi);
        }
    }

    /**
     * A call has ended: after a decline with a custom reply the conversation with the caller opens
     * (TelephoneService opens it only while no call is active).
     */
    static void onCallDisconnected(String number) {
        if (rejectWithCustomMessage) {
            rejectWithCustomMessage = false;
            final Context context = SmartChatApplication.getContext();
            final Intent intent = new Intent(TelephoneService.ACTION_LAUNCH_CDV);
            intent.setPackage(context.getPackageName());
            intent.putExtra("number", number);
            context.sendBroadcast(intent);
        }
    }
}

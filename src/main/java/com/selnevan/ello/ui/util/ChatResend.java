/*
 * Posts resend requests to the Handler owned by the NgnEngine message handler, through one lazily
 * created ChatResend instance. Callers take the instance from getChatResendInst and call one of
 * three methods. One posts RCSMessageHandler.RESEND_MESSAGES; the other two stop an alarm in
 * NgnSipService.MySipCallback and then post RCSMessageHandler.WIFI_RESEND_MESSAGES. Each method
 * checks the engine, its message handler and the Handler for null before posting, and only logs a
 * warning when any of them is missing.
 */
package com.selnevan.ello.ui.util;

import android.os.Message;

import com.selnevan.ello.Engine;
import com.selnevan.ello.activation.dto.KinLog;
import com.selnevan.ello.ngn.NgnEngine;
import com.selnevan.ello.ngn.services.INgnSipService;
import com.selnevan.ello.ngn.services.impl.NgnSipService;

public class ChatResend {

    private static final String TAG = "SmartChat::ChatResend";
    /**
     * Holds the single instance; it is assigned both by the constructor and by getChatResendInst.
     */
    private static ChatResend mChatResendInst = null;

    private ChatResend() {
        mChatResendInst = this;
    }

    public static ChatResend getChatResendInst() {
        // Created on the first request; later calls return the same object.
        if(mChatResendInst == null)
            mChatResendInst = new ChatResend();

        return mChatResendInst;
    }

    /**
     * Posts RCSMessageHandler.RESEND_MESSAGES only when the engine, its message handler and the Handler all exist. Otherwise
     * the request is dropped after a warning.
     */
    public void resendMessageHandler(){
        KinLog.i(TAG, "resendMessageHandler");
        if (NgnEngine.getInstance() != null && NgnEngine.getInstance().getMessageHandler() != null &&
                NgnEngine.getInstance().getMessageHandler().getHandler() != null){
            Message toNativeHandler = NgnEngine.getInstance().getMessageHandler().getHandler().obtainMessage(RCSMessageHandler.RESEND_MESSAGES);
            NgnEngine.getInstance().getMessageHandler().getHandler().sendMessage(toNativeHandler);
        }else{
            KinLog.w(TAG, "handler is null");
        }

    }

    public void rpAckWiFiMessageHandler() {
        KinLog.i(TAG, "rpAckWiFiMessageHandler");
        INgnSipService mINgnSipService = Engine.getInstance().getSipService();
        // An unregistered SIP service is only logged; the alarm is still stopped and the message
        // still posted.
        if (mINgnSipService != null && !mINgnSipService.isRegistered()) {
            KinLog.i(TAG,"rpAckWiFiMessageHandler Not Registered");
        }
        // Runs before the handler check, so the alarm is stopped even when the message is then
        // dropped.
        NgnSipService.MySipCallback.stopAlarmForWiFiRPACKMessage();
        if (NgnEngine.getInstance() != null && NgnEngine.getInstance().getMessageHandler() != null &&
                NgnEngine.getInstance().getMessageHandler().getHandler() != null) {
            // The message is obtained from and sent to the same Handler, so it lands in that
            // Handler's own queue.
            Message toNativeHandler = NgnEngine.getInstance().getMessageHandler().getHandler().obtainMessage(RCSMessageHandler.WIFI_RESEND_MESSAGES);
            NgnEngine.getInstance().getMessageHandler().getHandler().sendMessage(toNativeHandler);
        } else {
            KinLog.w(TAG, "handler is null");
        }
    }

    /**
     * Posts the same RCSMessageHandler.WIFI_RESEND_MESSAGES as rpAckWiFiMessageHandler. The two differ in which alarm they stop,
     * and this one stops its alarm before the registration check.
     */
    public void resendWiFiMessageHandler() {
        KinLog.i(TAG, "resendWiFiMessageHandler");
        NgnSipService.MySipCallback.stopResendWiFiMessagesAlarm();
        INgnSipService mINgnSipService = Engine.getInstance().getSipService();
        if (mINgnSipService != null && !mINgnSipService.isRegistered()) {
            KinLog.i(TAG,"rpAckWiFiMessageHandler Not Registered");
        }
        if (NgnEngine.getInstance() != null && NgnEngine.getInstance().getMessageHandler() != null &&
                NgnEngine.getInstance().getMessageHandler().getHandler() != null) {
            Message toNativeHandler = NgnEngine.getInstance().getMessageHandler().getHandler().obtainMessage(RCSMessageHandler.WIFI_RESEND_MESSAGES);
            NgnEngine.getInstance().getMessageHandler().getHandler().sendMessage(toNativeHandler);
        }else{
            KinLog.w(TAG, "handler is null");
        }
    }
}

/*
 * Sends one message to several recipients, either as a single group MMS or as separate SMS
 * messages. A lazily created shared instance is obtained through getInstance. sendMessage acts
 * only when there are more than one recipient. With the group-messaging setting on (default true),
 * the message always goes as group MMS. With it off, text-only messages go as broadcast SMS and
 * messages with a bitmap still go as group MMS. It reads the same configuration key and default as
 * the draft helper, so both classify group text alike.
 */
package com.sellalor.wificall.message;

import android.content.Context;
import android.graphics.Bitmap;

import com.ixvolia.mmslib.MMSLibWrapper;
import com.selnevan.ello.activation.dto.KinLog;
import com.selnevan.ello.analytics.AnalyticsUtil;
import com.selnevan.ello.ngn.NgnEngine;
import com.selnevan.ello.ngn.model.NgnPhoneNumber;
import com.selnevan.ello.ngn.services.impl.NgnNetworkService;
import com.selnevan.ello.ngn.services.impl.NgnSipService;
import com.selnevan.ello.ui.util.FeaturesUtil;
import com.selnevan.ello.ui.util.SendSMSMessage;

import java.util.LinkedHashSet;

public class MessageSender {
    private static final String TAG = "SmartChat::MessageSender";
    private static MessageSender mInstance = null;

    /**
     * Creates the instance on first call and returns the same one afterward.
     */
    public static MessageSender getInstance() {
        if( mInstance == null ) {
            mInstance = new MessageSender();
        }
        return mInstance;
    }

    public void sendMessage(Context ctx, Bitmap scaledBitmap,
                            String[] sendingTo, String subject, String text) {
        KinLog.i(TAG, "sendMessage");
        // With zero or one recipient nothing is sent and nothing is logged beyond the entry line.
        if(sendingTo.length > 1 ) {
            KinLog.i(TAG, "Multiple Recipients");
            boolean isGroupMessaging = NgnEngine.getInstance().getConfigurationService().getBoolean("MMS_GROUP_MMS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry",
                    true);
            if (isGroupMessaging) {
                KinLog.i(TAG, "Group Messaging Enabled");
                sendGroupMMS(ctx,scaledBitmap,sendingTo,subject,text);
            } else {
                KinLog.i(TAG, "Group Messaging not Enabled");
                if (scaledBitmap == null) {
                    KinLog.i(TAG, "The message is text only (no attachment). Send the message as separate SMS messages");
                    sendBroadCastSMS(sendingTo, text, ctx);
                } else {
                    KinLog.i(TAG, "The message has an attachment, send it as a single group MMS message.");
                    sendGroupMMS(ctx,scaledBitmap,sendingTo,subject,text);
                }
            }
        }
    }


    /**
     * Duplicate recipients collapse in the LinkedHashSet while first-seen order is kept.
     * sendViaWifi is true only when Wi-Fi SMS is enabled and the app is SIP-registered; otherwise
     * false is passed on.
     */
    private void sendBroadCastSMS(String[] to, String msg,Context ctx) {
        LinkedHashSet<NgnPhoneNumber> recipients = new LinkedHashSet<NgnPhoneNumber>();
        for (String recipient : to) {
            KinLog.d(TAG, "sendBroadCastSMS recipient : " + recipient);
            recipients.add(new NgnPhoneNumber(recipient));
        }

        KinLog.i(TAG, "sendBroadCastSMS : memberList.size() : " + recipients.size());

        boolean sendViaWifi         = false;
        if((FeaturesUtil.isWiFiSMSEnabled(ctx)) && NgnSipService.isAppRegistered){
            sendViaWifi             = true;
        }
        SendSMSMessage.SendBroadcastSMS(ctx, recipients, msg, sendViaWifi);
    }


    /**
     * Sends through the MMS library first. The analytics event with the connected network type is
     * recorded only while SIP-registered.
     */
    private void sendGroupMMS(Context ctx, Bitmap scaledBitmap, final String[] sendingTo, String subject, String textBody) {

        KinLog.i(TAG, "sendGroupMMS");
        MMSLibWrapper.getInstance().sendGroupMMSMessage(ctx,
                scaledBitmap,
                sendingTo,
                subject,
                textBody);

        if(NgnSipService.isAppRegistered) {
            int connNetType  = NgnNetworkService.getNetworkTypeConnect();
            KinLog.i(TAG, "connNetType " + connNetType);
            AnalyticsUtil.onMMSEvent(AnalyticsUtil.EventType.MO, connNetType);
        }
    }

}

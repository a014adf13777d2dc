package com.selnevan.ello;

import android.annotation.TargetApi;
import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.provider.Telephony;
import android.telephony.SmsMessage;

import com.selnevan.ello.activation.dto.KinLog;
import com.selnevan.ello.ngn.NgnApplication;
import com.selnevan.ello.ngn.NgnEngine;
import com.selnevan.ello.services.messaging.util.IxvoliaMessagingUtil;
import com.selnevan.ello.ui.util.AppLibIntf;
import com.selnevan.ello.ui.util.SendSMSMessage;
import com.selnevan.ello.ui.util.UIUtils;

/**
 * Handles incoming SMS intents one at a time on a background HandlerThread and releases the wake
 * lock taken in SmsReceiver after each job.
 */
public class SmsReceiverService extends Service {
	private static final String TAG = "SmartChat::SmsReceiverService";
	private Looper mServiceLooper;
    private ServiceHandler mServiceHandler;
    
    @Override
    public void onCreate() {
    	KinLog.i(TAG, "Enter onCreate");
    	// Start up the thread running the service.  Note that we create a
        // separate thread because the service normally runs in the process's
        // main thread, which we don't want to block.  We also make it
        // background priority so CPU-intensive work will not disrupt our UI.
        HandlerThread thread = new HandlerThread(TAG, Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();
        
        mServiceLooper = thread.getLooper();
        mServiceHandler = new ServiceHandler(mServiceLooper);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	KinLog.i(TAG, "Enter onStartCommand");
    	// For each start request, send a message to start a job and deliver the
        // start ID so we know which request we're stopping when we finish the job
        Message msg = mServiceHandler.obtainMessage();
        // Carrying startId lets the handler pass it to finishStartingService, which stops the
        // service only after the latest request.
        msg.arg1 = startId;
        msg.obj = intent;
        mServiceHandler.sendMessage(msg);
        
        // If we get killed, after returning from here, do not restart
        return START_NOT_STICKY;
    }
    
    @Override
    public void onDestroy() {
    	mServiceLooper.quit();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // We don't provide binding, so return null
        return null;
    }
    
    private final class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }
        
        @TargetApi(Build.VERSION_CODES.KITKAT)
        @Override
        public void handleMessage(Message msg) {
            int serviceId = msg.arg1;
            Intent intent = (Intent) msg.obj;
            
            if (intent != null) {
            	String action = intent == null ? null : intent.getAction();
                KinLog.i(TAG, "intent != null; action = " + action);
            	if (Telephony.Sms.Intents.SMS_RECEIVED_ACTION.equals(action)) {
                    // Below KitKat, or when another app is the default SMS app, the platform
                    // stores the message itself, so this branch only removes the CS procedure text
                    // and broadcasts updates without inserting anything.
                    if(!UIUtils.hasKitKat() || (UIUtils.hasKitKat() && !UIUtils.isDefaultSmsApp())) {
	                	handleSmsReceieved(intent);
		                try {
							// This runs on the handler thread, so the 500 ms pause delays only
							// later queued jobs, not the UI.
							Thread.sleep(500);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
	                    SmsMessage[] msgs = Telephony.Sms.Intents.getMessagesFromIntent(intent);
	                    for (SmsMessage aMsg : msgs) {
	                        String messageBody = aMsg.getMessageBody();
	                        String number = aMsg.getOriginatingAddress();
	                        if (messageBody != null && messageBody.equalsIgnoreCase(SendSMSMessage.selfMesForCSProcedure)) {
	                            KinLog.i(TAG,"CS Procedure SMS received. Do not update into Native DB");
	                        } else {
		                        //Broadcast the message update
		                        IxvoliaMessagingUtil.sendMessageUpdateBroadcast(number, "received");
		                        //Send Notifications
		                        sendNotificationUpdateBroadcast(number);
		                        // The parts of one multipart message are announced once.
		                        break;
	                        }
	                    }
                    }
                } else if (Telephony.Sms.Intents.SMS_DELIVER_ACTION.equals(action)) {
                	// SMS_DELIVER_ACTION reaches only the default SMS app, which must write each
                	// received message to the inbox itself.
                	handleSmsReceieved(intent);
                	SmsMessage[] msgs = Telephony.Sms.Intents.getMessagesFromIntent(intent);
                	// The parts of a multipart message arrive together and are joined into one body.
                	String messageBody = null;
                	for (SmsMessage part : msgs) {
                		String partBody = part.getMessageBody();
                		if (partBody != null) {
                			messageBody = messageBody == null ? partBody : messageBody + partBody;
                		}
                	}
                    if (msgs.length > 0) {
                    	SmsMessage aMsg = msgs[0];
                    	KinLog.d(TAG, "messageBody : "+messageBody);
                    	// A message whose body matches the CS procedure text, ignoring case, is
                    	// neither stored nor announced.
                    	if (messageBody != null && messageBody.equalsIgnoreCase(SendSMSMessage.selfMesForCSProcedure)) {
                            KinLog.i(TAG,"CS Procedure SMS received. Do not update into Native DB");
                        } else {
                    		//Add to Native
                		    ContentValues values = new ContentValues();
                		    String number = aMsg.getOriginatingAddress();
                		    values.put("address", number);
                		    values.put("body", messageBody);
                		    // Messages from a visible CDV number go in as already read;
                		    // sendNotificationUpdateBroadcast also skips notifying for them.
                		    boolean isFromMyService = UIUtils.isNumberFromVisibleCdv(number);
                		    if(isFromMyService){
                		    	values.put("read", 1);
                		    }else{
                		    	values.put("read", 0);
                		    }
                		    getContentResolver().insert(Telephony.Sms.Inbox.CONTENT_URI, values);
                		    //Broadcast the message update
                		    IxvoliaMessagingUtil.sendMessageUpdateBroadcast(number, "received");
                		    //Send Notifications
                		    sendNotificationUpdateBroadcast(number);
                        }
                    }
                }
            }
            // NOTE: We MUST not call stopSelf() directly, since we need to
            // make sure the wake lock acquired by SmsReceiver is released.
            SmsReceiver.finishStartingService(SmsReceiverService.this, serviceId);
        }
    }
    
    /**
     * Deletes stored copies of the CS procedure message and, while the activation flag is set,
     * passes the intent extras on to the activation screen.
     */
    private void handleSmsReceieved(Intent intent){
    	KinLog.i(TAG, "Inside handleSmsReceieved");
        // Extracting SMS Data from receiver object
		Bundle bun = intent.getExtras();
        // Looping all SMSs received to delete the CS procedure SMS
        SmsMessage[] msgs = Telephony.Sms.Intents.getMessagesFromIntent(intent);
        for (SmsMessage aMsg : msgs) {
            String messageBody = aMsg.getMessageBody();
            if (messageBody != null && messageBody.equalsIgnoreCase(SendSMSMessage.selfMesForCSProcedure)) {
                KinLog.i(TAG,"CS Procedure SMS received. Delete it from Native DB");
                
                // Deleting the CS procedure SMS
                Uri uriSMSURI = Uri.parse("content://sms/");
                // The delete matches every row with exactly this body, not only the message just
                // received, and runs once for each matching part.
                int delRow = NgnApplication.getContext().getContentResolver().delete(uriSMSURI, "body = ?", new String[] { SendSMSMessage.selfMesForCSProcedure });
                KinLog.d(TAG, "No of deleted rows : delRow : "+delRow);
            }
        }
		// With no extras or with the flag clear, nothing is forwarded and the message is only
		// logged.
		if (bun != null && AppLibIntf.mAppInstance.getServActActivateMTSMSFlag()) {
			KinLog.i(TAG, "Sending SMS for service activation");
			AppLibIntf.mAppInstance.startServActActivateActivity(this, bun);
		} else {
			KinLog.e(TAG, "Freak SMS received");
		}
    }
    
    /**
     * No notification is sent for visible CDV numbers; for others the vibrate/tone setting, which
     * defaults to true when unset, sets the first flag.
     */
    private void sendNotificationUpdateBroadcast(String number) {
    	KinLog.i(TAG, "sendNotificationUpdateBroadcast : number : "+number);
    	boolean isNumberFromVisibleCdv = UIUtils.isNumberFromVisibleCdv(number);
    	if(!isNumberFromVisibleCdv){
    		boolean vibrateTone = NgnEngine.getInstance().getConfigurationService().getBoolean("NOTIFICATION_SETTINGS_PLAYTONE_VIBRATE_SMSMMS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", true); 
        	if(vibrateTone){
        		IxvoliaMessagingUtil.sendNotificationUpdateBroacast(true, true);
        	}else{
        		IxvoliaMessagingUtil.sendNotificationUpdateBroacast(false, true);
        	}
    	}
    }
}

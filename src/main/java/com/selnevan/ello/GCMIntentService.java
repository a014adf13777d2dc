/*
 * Receives GCM callbacks and forwards registration, incoming-message and error events as messages
 * to one shared background handler, which drives ServiceDiscovery. A registration stores the id in
 * CommonUtilities and sends it to the server if discovery has not completed. A message carrying an
 * MSISDN triggers a contact request only when discovery and the GCM service are both up. Errors
 * restart GCM and register again, and the sender id comes from configuration.
 */
package com.selnevan.ello;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;
import com.selnevan.ello.activation.ServiceDiscovery;
import com.selnevan.ello.activation.dto.KinLog;
import com.selnevan.ello.gcmclient.CommonUtilities;
import com.selnevan.ello.ngn.NgnEngine;
import com.selnevan.ello.ngn.utils.NgnConfigurationEntry;

/**
 * GCM intent service that hands registration, message and error events
 * over to a background handler.
 */
public class GCMIntentService extends GCMBaseIntentService {
	private final static String TAG = "SmartChat:GCMIntentService";
	/**
	 * Written by onMessage. Each posted message carries its own number, which the handler thread reads.
	 */
	private static String MSISDN = null;
	/**
	 * Static and created once, so every service instance shares it. getGCMhandler returns it.
	 */
	private static GCMHandler mGCMHandler;
	/**
	 * Message codes for GCMHandler; obtainMessage places each one in msg.what, which the switch
	 * reads.
	 */
	private static final int GCM_REG_COMPLETED = 1;
	private static final int GCM_MSG_RECEIVED = 2;
	private static final int DISC_GCM_REG_RETRY = 3;
	private Looper handleGCMLooper;

	public GCMIntentService() {
		KinLog.d(TAG, "Enter GCMIntentService: ");
		// The first instance starts the shared background thread, and getLooper waits until that
		// thread's looper exists.
		if (mGCMHandler == null) {
			HandlerThread handleGCMThread = new HandlerThread(
					"GCMIntentServiceThread", Process.THREAD_PRIORITY_BACKGROUND);
			handleGCMThread.start();
			mGCMHandler = new GCMHandler(handleGCMThread.getLooper());
		}
		handleGCMLooper = mGCMHandler.getLooper();
	}

	public static Handler getGCMhandler()
	{
		return mGCMHandler;
	}

	@Override
	protected void onRegistered(Context context, String regId) {
		KinLog.d(TAG, "Device registered: regId : " + regId);
		// The id is stored before the message is posted, so the handler thread reads the new value
		// when GCM_REG_COMPLETED runs.
		CommonUtilities.REGN_ID=regId;
		CommonUtilities.RegnStatus=true;

		KinLog.d(TAG, "Device registered: regId : " + CommonUtilities.REGN_ID);
		mGCMHandler.sendMessage(mGCMHandler.obtainMessage(GCM_REG_COMPLETED));
		
	}

	@Override
	protected void onUnregistered(Context context, String regId) {
		KinLog.i(TAG, "Device unregistered");
		if (!GCMRegistrar.isRegisteredOnServer(context)) {
			KinLog.i(TAG, "Ignoring unregister callback");
		}
	}

	@Override
	protected void onMessage(Context context, Intent intent) {

		KinLog.i(TAG, "Received message");

		Bundle extras = intent.getExtras();
		// MSISDN is the only extra read, and a message without it posts nothing to the handler.
		String msg =extras.getString("MSISDN");
		KinLog.d(TAG, "Received message from GCM server : " + msg);

		KinLog.i(TAG, "OnMessage : Calling updateSmartChatUser");
		MSISDN=msg;
		
		if(MSISDN!=null)
			mGCMHandler.sendMessage(mGCMHandler.obtainMessage(GCM_MSG_RECEIVED, MSISDN));
	}

	@Override
	protected void onDeletedMessages(Context context, int total) {
		KinLog.i(TAG, "Received deleted messages notification");
	}

	@Override
	public void onError(Context context, String errorId) {
		KinLog.d(TAG, "Received error: " + errorId);
		mGCMHandler.sendMessage(mGCMHandler.obtainMessage(DISC_GCM_REG_RETRY));
	}

	@Override
	protected boolean onRecoverableError(Context context, String errorId) {
		KinLog.d(TAG, "Received recoverable error: " + errorId);
		// The retry is posted first, and then the base class decides what value to return to GCM.
		mGCMHandler.sendMessage(mGCMHandler.obtainMessage(DISC_GCM_REG_RETRY));
		return super.onRecoverableError(context, errorId);
	}

	@Override
	protected String[] getSenderIds(Context context) {
		String senderid = null;
		KinLog.d(TAG, "getSenderIds called ");

		// Falls back to DEFAULT_GCM_SENDER_ID when no value is stored under this key.
		senderid = NgnEngine.getInstance().getConfigurationService().getString(
				"GCM_SENDER_ID.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry",
				NgnConfigurationEntry.DEFAULT_GCM_SENDER_ID);

		if (senderid == null) {
			KinLog.e(TAG, "getSenderIds: SENDER ID is NULL");
			return null;
		} else {
			String[] recId = { senderid };
			return recId;
		}
	}

	private class GCMHandler extends Handler {
		public GCMHandler(Looper looper) {
			super(looper);
		}

		public void handleMessage(Message msg) {
			KinLog.d(TAG,"GCM handler called : msg.what : "+msg.what);

			switch (msg.what) {
			case GCM_REG_COMPLETED: {	

				// The id is sent only while discovery is still incomplete, so a re-registration
				// after discovery has finished does nothing here.
				if(ServiceDiscovery.getDiscoveryServiceInst().discoverCompleted== false)
				{
					GCMRegCompletedHandler();
				}
				break;
			}
			case GCM_MSG_RECEIVED:
			{
				KinLog.i(TAG, "handleMessage : GCM_MSG_RECEIVED");

				if(ServiceDiscovery.getDiscoveryServiceInst().discoverCompleted==true 
						&& ServiceDiscovery.getDiscoveryServiceInst().gcmserviceStarted==true )
				{
					KinLog.i(TAG, "handleMessage : GCM_MSG_RECEIVED, Calling getContactInformation");
					// A new task is created for every message, and execute is then called on it
					// with the MSISDN carried in msg.obj.
					ServiceDiscovery.getDiscoveryServiceInst().createSendContactReqTask();
					ServiceDiscovery.getDiscoveryServiceInst().mSendContactReqTask.execute((String) msg.obj);
				}
				break;
			}

			case DISC_GCM_REG_RETRY:
			{
				KinLog.i(TAG,"handleMessage : DISC_GCM_REG_RETRY,restart the GCM service");
				// Stop, start and register run in this order so that registration happens on a
				// freshly started GCM service.
				ServiceDiscovery.getDiscoveryServiceInst().stopGCMService();
				ServiceDiscovery.getDiscoveryServiceInst().startGCMService();
				ServiceDiscovery.getDiscoveryServiceInst().startGCMRegister();
				break;
			}
			default:
				// Unknown codes fall through to Handler's default handleMessage, which does
				// nothing.
				super.handleMessage(msg);
			}
		}
	}

	/**
	 * Static and public, so it can also be called off the handler thread; it builds a fresh
	 * send-registration task and runs it.
	 */
	public static void GCMRegCompletedHandler()
	{	
		KinLog.i(TAG, "handleMessage : SendRegIdToServer");
		ServiceDiscovery.getDiscoveryServiceInst().createSendRegIdTask();
		ServiceDiscovery.getDiscoveryServiceInst().mSendRegIdTask.execute();
	}	
}

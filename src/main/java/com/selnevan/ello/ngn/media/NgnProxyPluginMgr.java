package com.selnevan.ello.ngn.media;

import com.selnevan.ello.activation.dto.KinLog;

/**
 * Set up once after the proxy audio and video plugins are registered with the stack. The app
 * itself keeps no proxy producer or consumer, so there is nothing to attach beyond marking the
 * middleware ready.
 */
public class NgnProxyPluginMgr {
	private static final String TAG = "SmartChat:NgnProxyPluginMgr";
	private static boolean sInitialized = false;

	public static synchronized void Initialize() {
		if (!sInitialized) {
			sInitialized = true;
			KinLog.i(TAG, "Proxy plugin manager initialized");
		}
	}
}

/*
 * Subclass of NgnEngine that supplies the singleton, logs and swallows exceptions from starting,
 * and names NativeService as the native service class.
 */
package com.selnevan.ello;

import com.selnevan.ello.activation.dto.KinLog;
import com.selnevan.ello.ngn.NgnEngine;
import com.selnevan.ello.ngn.NgnNativeService;

public class Engine extends NgnEngine {

	private static final String TAG = "SmartChat:Engine";
	
	/**
	 * Creates an Engine into sInstance on the first call, and later calls return that same object.
	 */
	public static NgnEngine getInstance(){
		if(sInstance == null)
			sInstance = new Engine();
		return sInstance;
	}	
	
	public Engine() {
		super();
	}

	@Override
	public boolean start() {		
		// Stays false if super.start throws, so callers see a failed start rather than an
		// exception.
		boolean retVal = false;
		try {
			retVal =super.start();
		} catch (Exception e) {	
			KinLog.e(TAG, "Exception starting service");
			e.printStackTrace();
		}
		return retVal;
	}

	@Override
	public boolean stop() {
		boolean retVal = false;
		retVal = super.stop();
		return retVal;
	}
	
	@Override
	public Class<? extends NgnNativeService> getNativeServiceClass() {
			KinLog.i(TAG, "returning NativeService");
			return NativeService.class;
	};

}

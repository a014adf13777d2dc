/*
 * Lifecycle contract for SMS and MMS events, shaped like the call service. It has load and state
 * queries, separate observable lists for SMS and MMS, and callbacks for the beginning and end of
 * loading. Unlike the call service, it declares no release method.
 */
package com.selnevan.ello.ngn.services;

import com.selnevan.ello.ngn.model.NgnEventMms;
import com.selnevan.ello.ngn.model.NgnEventSMS;
import com.selnevan.ello.ngn.utils.NgnCallbackFunc;
import com.selnevan.ello.ngn.utils.NgnObservableList;

public interface INgnMessagingService extends INgnBaseService {

	public final static String ACTION_MESSAGING_EVENT_UPDATE = "com.selnevan.ello.ACTION_MESSAGING_EVENT_UPDATE";
	
	public boolean load();
	public boolean isReady();
	public boolean isLoading();
	
	public NgnObservableList<NgnEventSMS> getObservableSms();
	public NgnObservableList<NgnEventMms> getObservableMms();
	
	public void setOnBeginLoadCallback(NgnCallbackFunc<Object> onBeginLoadCallback);
	public void setOnEndLoadCallback(NgnCallbackFunc<Object> onEndLoadCallback);
}

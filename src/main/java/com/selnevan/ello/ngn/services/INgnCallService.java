/*
 * Lifecycle contract for call events: load and state queries, an observable call list that can be
 * released, and callbacks set for the beginning and end of a load.
 */
package com.selnevan.ello.ngn.services;

import com.selnevan.ello.ngn.model.NgnEventCall;
import com.selnevan.ello.ngn.utils.NgnCallbackFunc;
import com.selnevan.ello.ngn.utils.NgnObservableList;

public interface INgnCallService extends INgnBaseService {

	public final static String ACTION_CALL_EVENT_UPDATE = "com.selnevan.ello.ACTION_CALL_EVENT_UPDATE";
	
	public boolean load();
	public boolean isReady();
	public boolean isLoading();
	
	public NgnObservableList<NgnEventCall> getObservableCalls();
	public void releaseObservableCalls();
	
	public void setOnBeginLoadCallback(NgnCallbackFunc<Object> onBeginLoadCallback);
	public void setOnEndLoadCallback(NgnCallbackFunc<Object> onEndLoadCallback);
}

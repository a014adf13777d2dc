/*
 * Observable base; its helper calls setChanged first, without which notifyObservers sends nothing.
 */
package com.selnevan.ello.ngn.utils;

import java.util.Observable;

public abstract class NgnObservableObject extends Observable {
	protected void setChangedAndNotifyObservers(Object data){
		super.setChanged();
		super.notifyObservers(data);
	}
}

/*
 * Wraps an ArrayList and, after each add or clear, calls setChangedAndNotifyObservers with the
 * added element or null. When watching is on, it registers itself on each Observable element it
 * adds and unregisters on clear. update() forwards those element notifications with their data.
 */
package com.selnevan.ello.ngn.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * A list that notifies its observers on every change; if watchValueChanged is set, it relays
 * notifications from Observable elements too.
 */
public class NgnObservableList<T> extends NgnObservableObject implements Observer {
	private final List<T> mList;
	private final boolean mWatchValueChanged;

	public NgnObservableList(boolean watchValueChanged) {
		super();
		mList = new ArrayList<T>();
		mWatchValueChanged = watchValueChanged;
	}

	public boolean add(T object) {
		boolean added = mList.add(object);
		watch(object);
		super.setChangedAndNotifyObservers(object);
		return added;
	}

	public boolean add(Collection<T> objects) {
		boolean added = mList.addAll(objects);
		for (T object : objects) {
			watch(object);
		}
		// A bulk add sends one notification with null rather than one per element.
		super.setChangedAndNotifyObservers(null);
		return added;
	}

	public void clear() {
		if (mWatchValueChanged) {
			for (T object : mList) {
				if (object instanceof Observable) {
					((Observable) object).deleteObserver(this);
				}
			}
		}
		mList.clear();
		super.setChangedAndNotifyObservers(null);
	}

	public List<T> getList() {
		// Returns the live list, so changes made through it send no notification.
		return mList;
	}

	private void watch(T object) {
		if (mWatchValueChanged && (object instanceof Observable)) {
			((Observable) object).addObserver(this);
		}
	}

	@Override
	public void update(Observable observable, Object data) {
		super.setChangedAndNotifyObservers(data);
	}
}

/*
 * Wraps a private HashMap so that each put or remove notifies Observers with the replaced or
 * removed value. With watchValueChanged true, it also observes stored Observable values, stops
 * observing replaced or removed ones, and relays their notifications through update.
 */
package com.selnevan.ello.ngn.utils;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

public class NgnObservableHashMap<K, V> extends NgnObservableObject implements Observer {
	private final HashMap<K, V> mHashMap;
	private final boolean mWatchValueChanged;
	
	public NgnObservableHashMap(boolean watchValueChanged){
		super();
		mHashMap = new HashMap<K, V>();
		mWatchValueChanged = watchValueChanged;
	}
	
	/**
	 * A null value is ignored: nothing is stored, no one is notified, and null is returned. A
	 * first insert notifies with null.
	 */
	public V put(K key, V object){
		V prev = null;
		if(object == null){
			return prev;
		}
		else{
			prev = mHashMap.put(key, object);
			if((prev != null) && mWatchValueChanged && (prev instanceof Observable)){
				((Observable)prev).deleteObserver(this);
			}
			if(mWatchValueChanged && (object instanceof Observable)){
				((Observable)object).addObserver(this);
			}
			super.setChangedAndNotifyObservers(prev);
			return prev;
		}
	}
	
	public V get(K key){
		return mHashMap.get(key);
	}
	
	/**
	 * Walks entries in HashMap order, which is unspecified and can shift after any put; a position
	 * past the end returns null.
	 */
	public V getAt(int position){
		int i = 0;
		for(Map.Entry<K, V> e : mHashMap.entrySet()){
			if(i == position){
				return e.getValue();
			}
			i++;
		}
		return null;
	}
	
	public Collection<V> values(){
		return mHashMap.values();
	}
	
	/**
	 * Notifies even when the key was absent, passing null.
	 */
	public V remove(K key){
		V prev = mHashMap.remove(key);
		if((prev != null) && mWatchValueChanged && (prev instanceof Observable)){
			((Observable)prev).deleteObserver(this);
		}
		super.setChangedAndNotifyObservers(prev);
		return prev;
	}
	
	public boolean isEmpty(){
		return mHashMap.isEmpty();
	}
	
	public boolean containsKey(K key){
		return mHashMap.containsKey(key);
	}
	
	public Set<Map.Entry<K, V>> entrySet(){
		return mHashMap.entrySet();
	}
	
	public int size(){
		return mHashMap.size();
	}
	
	@Override
	public void update(Observable observable, Object data) {
		super.setChangedAndNotifyObservers(data);
	}
}

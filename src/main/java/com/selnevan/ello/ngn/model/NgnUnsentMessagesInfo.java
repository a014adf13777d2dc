package com.selnevan.ello.ngn.model;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Unsent chats and long chats, keyed by the recipient's number or by the group id.
 */
public class NgnUnsentMessagesInfo {
	private HashMap<NgnPhoneNumber, ArrayList<NgnEventChat>> mNumberChatsMap = new HashMap<NgnPhoneNumber, ArrayList<NgnEventChat>>();
	private HashMap<NgnPhoneNumber, ArrayList<NgnEventLongChat>> mNumberLongChatsMap = new HashMap<NgnPhoneNumber, ArrayList<NgnEventLongChat>>();
	private HashMap<Integer, ArrayList<NgnEventChat>> mGroupIdChatsMap = new HashMap<Integer, ArrayList<NgnEventChat>>();
	private HashMap<Integer, ArrayList<NgnEventLongChat>> mGroupIdLongChatsMap = new HashMap<Integer, ArrayList<NgnEventLongChat>>();

	public HashMap<NgnPhoneNumber, ArrayList<NgnEventChat>> getmNumberChatsMap() {
		return mNumberChatsMap;
	}

	public void setmNumberChatsMap(HashMap<NgnPhoneNumber, ArrayList<NgnEventChat>> numberChatsMap) {
		mNumberChatsMap = numberChatsMap;
	}

	public HashMap<NgnPhoneNumber, ArrayList<NgnEventLongChat>> getmNumberLongChatsMap() {
		return mNumberLongChatsMap;
	}

	public void setmNumberLongChatsMap(HashMap<NgnPhoneNumber, ArrayList<NgnEventLongChat>> numberLongChatsMap) {
		mNumberLongChatsMap = numberLongChatsMap;
	}

	public HashMap<Integer, ArrayList<NgnEventChat>> getmGroupIdChatsMap() {
		return mGroupIdChatsMap;
	}

	public void setmGroupIdChatsMap(HashMap<Integer, ArrayList<NgnEventChat>> groupIdChatsMap) {
		mGroupIdChatsMap = groupIdChatsMap;
	}

	public HashMap<Integer, ArrayList<NgnEventLongChat>> getmGroupIdLongChatsMap() {
		return mGroupIdLongChatsMap;
	}

	public void setmGroupIdLongChatsMap(HashMap<Integer, ArrayList<NgnEventLongChat>> groupIdLongChatsMap) {
		mGroupIdLongChatsMap = groupIdLongChatsMap;
	}
}

/*
 * Four maps sort unsent messages by chat kind and by whether they go to one number or a group;
 * callers fill and read them.
 */
package com.selnevan.ello.ngn.model;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Unsent chats and long chats, keyed by the recipient's number or by the group id.
 */
public class NgnUnsentMessagesInfo {
	/**
	 * Keyed by NgnPhoneNumber, whose equals and hashCode use the E.164 key, so one recipient
	 * written in two formats shares one list.
	 */
	private HashMap<NgnPhoneNumber, ArrayList<NgnEventChat>> mNumberChatsMap = new HashMap<NgnPhoneNumber, ArrayList<NgnEventChat>>();
	private HashMap<NgnPhoneNumber, ArrayList<NgnEventLongChat>> mNumberLongChatsMap = new HashMap<NgnPhoneNumber, ArrayList<NgnEventLongChat>>();
	private HashMap<Integer, ArrayList<NgnEventChat>> mGroupIdChatsMap = new HashMap<Integer, ArrayList<NgnEventChat>>();
	private HashMap<Integer, ArrayList<NgnEventLongChat>> mGroupIdLongChatsMap = new HashMap<Integer, ArrayList<NgnEventLongChat>>();

	/**
	 * The getters hand out the live maps; callers change them directly, and nothing here copies or
	 * locks them.
	 */
	public HashMap<NgnPhoneNumber, ArrayList<NgnEventChat>> getmNumberChatsMap() {
		return mNumberChatsMap;
	}

	public HashMap<NgnPhoneNumber, ArrayList<NgnEventLongChat>> getmNumberLongChatsMap() {
		return mNumberLongChatsMap;
	}

	public HashMap<Integer, ArrayList<NgnEventChat>> getmGroupIdChatsMap() {
		return mGroupIdChatsMap;
	}

	public HashMap<Integer, ArrayList<NgnEventLongChat>> getmGroupIdLongChatsMap() {
		return mGroupIdLongChatsMap;
	}
}

package com.selnevan.ello.ngn.model;

import java.util.LinkedHashSet;

/**
 * Unread messages of one conversation thread, for the notifications.
 */
public class NgnUnreadEventInfo {
	public int contactId;
	public int eventCount;
	public int eventType;
	public int isGroupMessage;
	public LinkedHashSet<NgnPhoneNumber> memberList;
	public String number;
	public String snippet;
	public int threadId;
	public long timestamp;
}

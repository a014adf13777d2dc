/*
 * Mutable holder for one thread's summary; readStatus starts at -1, and every other field starts
 * at Java's default.
 */
package com.selnevan.ello.services.messaging.model;

public class IxvoliaThreadInfo {
	public int threadId;
	public String snippet;
	public int readStatus = -1;
	public long timestamp;
	public boolean isGroupMessage;

	//Group Message Impl
	public String number;
	public int unreadCount;
	public int isGroup;
	public int groupId;
	public String recipientIds;
}

/*
 * Holds one message's id, number, text, file, retry count and timestamp, with the nested EventType
 * constants 1 to 4 for the int eventType field.
 */
package com.selnevan.ello.ngn.model;

public class NgnMessageInfo {

	public static class EventType{
		public static final int RCS_CHAT = 1;
		public static final int RCS_ATTACMENT = 2;
		public static final int GROUP_CHAT = 3;
		public static final int GROUP_ATTACHMENT = 4;
	}
	
	public int eventType;
	public String messageId;
	public String number;
	public String chatText;
	public int retryCnt;
	public int groupId;
	public long timestamp;
	public String filePath;
	public String contentType;
}

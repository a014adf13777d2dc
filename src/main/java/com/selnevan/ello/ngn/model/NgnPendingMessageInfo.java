package com.selnevan.ello.ngn.model;

import java.util.HashSet;

/**
 * A queued chat of any kind (eventType 1 chat, 2 long chat, 3 group chat, 4 group long chat) as
 * gathered for sending in time order.
 */
public class NgnPendingMessageInfo {
	public String messageId;
	public String chatText;
	public byte[] longChatText;
	public String contentType;
	public String wContentType;
	public int eventType;
	public long timeStamp;
	public HashSet<String> mMemList;
}

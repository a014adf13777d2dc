package com.selnevan.ello.ngn.model;

/**
 * State of the IMDN notifications owed for one received message: whether its SIP MESSAGE is sent,
 * the delivered and displayed states, the group and which caches the notification belongs to.
 */
public class NgnPendingSipMessages {
	public String messageId;
	public int groupId;
	public int sendingState;
	public int delivered;
	public int displayed;
	public boolean chatDelivery;
	public boolean chatDisplay;
	public boolean longChatDelivery;
	public boolean longChatDisplay;
}

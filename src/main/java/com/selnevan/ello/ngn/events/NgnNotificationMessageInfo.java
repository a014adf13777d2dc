package com.selnevan.ello.ngn.events;

/**
 * What a reg-event NOTIFY body says about the registration: its state, the contact's state, the
 * contact event and the expiry in seconds (0 when absent).
 */
public class NgnNotificationMessageInfo {
	public String regState;
	public String contactState;
	public String event;
	public int expiryTime;
}

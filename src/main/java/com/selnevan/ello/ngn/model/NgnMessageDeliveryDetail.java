/*
 * Holds one recipient's name parts, contact id, isSmartChatUser flag and an int isDelivered value.
 */
package com.selnevan.ello.ngn.model;

public class NgnMessageDeliveryDetail {

	public int contactId;
	public String displayName;
	public String firstName;
	public String middleName;
	public String prefix;
	public String lastName;
	public boolean isMultiContact;
    public String suffix;
	public int isDelivered;
	public boolean isSmartChatUser;
}

package com.selnevan.ello.activation.dto;

public class PhoneBookContactRequest extends PhoneBookContact
{
	private String type;

	public PhoneBookContactRequest()
	{

	}

	public PhoneBookContactRequest(String subId, String typeArg)
	{
		super(subId);
		type = typeArg;
	}

	public String getType()
	{
		return type;
	}

	public void setType(String typeArg)
	{
		type = typeArg;
	}

	@Override
	public String toString()
	{
		return "Number=" + getPhoneNumber() + "," + "Type=" + type;
	}

	/**
	 * Type is not compared. The other object must be a PhoneBookContact, and equality then
	 * depends only on the phone number.
	 */
	@Override
	public boolean equals(Object contact)
	{
		boolean isEquals = false;
		if (contact != null && contact instanceof PhoneBookContact)
		{
			isEquals = super.equals(contact);
		}
		return isEquals;
	}
}

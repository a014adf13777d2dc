package com.selnevan.ello.activation.dto;

public class PhoneBookContactResponse extends PhoneBookContact
{
	private String capability;

	public PhoneBookContactResponse()
	{
	}

	public PhoneBookContactResponse(String subId, String capArg)
	{
		super(subId);
		capability = capArg;
	}

	public String getCapability()
	{
		return capability;
	}

	public void setCapability(String capArg)
	{
		capability = capArg;
	}

	@Override
	public String toString()
	{
		return "Number=" + getPhoneNumber() + "Capability=" + getCapability();
	}

	/**
	 * Capability is not compared. The other object must be a PhoneBookContact, and
	 * equality then depends only on the phone number.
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

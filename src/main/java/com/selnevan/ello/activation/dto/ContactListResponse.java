/*
 * Holds phone-book contacts returned with their capability, plus a separately stored count. Adding
 * contacts leaves the count as it is. It changes only through setNumberOfContacts or
 * updateNumberOfContacts, so callers that add contacts call updateNumberOfContacts afterwards.
 */
package com.selnevan.ello.activation.dto;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class ContactListResponse
{
	protected int numberOfContacts;
	protected ArrayList<PhoneBookContactResponse> contacts;

	public ContactListResponse()
	{
		numberOfContacts = 0;
		contacts = new ArrayList<PhoneBookContactResponse>();
	}

	public int getNumberOfContacts()
	{
		return numberOfContacts;
	}

	public void setNumberOfContacts(int countArg)
	{
		numberOfContacts = countArg;
	}

	public List<PhoneBookContactResponse> getContacts()
	{
		return Collections.unmodifiableList(contacts);
	}

	/**
	 * The count is not touched here: after three adds on a new object, getNumberOfContacts still
	 * returns 0 until updateNumberOfContacts runs.
	 */
	public void addContact(PhoneBookContactResponse contactArg)
	{
		contacts.add(contactArg);
	}

	public void addContacts(Collection<PhoneBookContactResponse> contactsArg)
	{
		contacts.addAll(contactsArg);
	}

	public void updateNumberOfContacts()
	{
		numberOfContacts = contacts.size();
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("Number of contacts=").append(getNumberOfContacts());
		sb.append("\n");
		for (PhoneBookContactResponse res : contacts)
		{
			sb.append(res.toString());
			sb.append("\n");
		}
		sb.append("\n");
		return sb.toString();
	}

}

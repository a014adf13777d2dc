/*
 * Holds phone-book contacts to send, with a count that the add methods keep equal to the list
 * size. Callers read the contacts through a read-only view. setNumberOfContacts can set a count
 * that differs from the list until updateContactsCount is called.
 */
package com.selnevan.ello.activation.dto;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class ContactListRequest
{
	protected int numberOfContacts;
	/**
	 * Only the add methods change this list; getContacts hands out an unmodifiable view of it.
	 */
	protected ArrayList<PhoneBookContactRequest> contacts;

	public ContactListRequest()
	{
		numberOfContacts = 0;
		contacts = new ArrayList<PhoneBookContactRequest>();
	}

	public int getNumberOfContacts()
	{
		return numberOfContacts;
	}

	public void setNumberOfContacts(int countArg)
	{
		numberOfContacts = countArg;
	}

	public List<PhoneBookContactRequest> getContacts()
	{
		return Collections.unmodifiableList(contacts);
	}

	public void addContact(PhoneBookContactRequest contactArg)
	{
		contacts.add(contactArg);

		numberOfContacts = contacts.size();
	}

	public void addContacts(Collection<PhoneBookContactRequest> contactsArg)
	{
		contacts.addAll(contactsArg);

		numberOfContacts = contacts.size();
	}

	public void updateContactsCount()
	{
		numberOfContacts = contacts.size();
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		// The header prints the stored count, not contacts.size(), so after a setNumberOfContacts
		// call it can differ from the number of contact lines printed below it.
		sb.append("Number of contacts=").append(getNumberOfContacts());
		sb.append("\n");
		for (PhoneBookContactRequest req : contacts)
		{
			sb.append(req.toString());
			sb.append("\n");
		}
		sb.append("\n");
		return sb.toString();
	}
}

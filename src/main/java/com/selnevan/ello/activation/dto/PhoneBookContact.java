/*
 * Base contact identified only by its phone number. equals and hashCode both depend on the number,
 * so contacts with the same number collapse in sets and maps, even across subclasses with
 * differing extra fields.
 */
package com.selnevan.ello.activation.dto;

public class PhoneBookContact {

	private String phoneNumber;

	public PhoneBookContact() {

	}


	public PhoneBookContact(String subId) {
		phoneNumber = subId;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public void setPhoneNumber(String noArg) {
		phoneNumber = noArg;
	}

	@Override
	public String toString() {
		return "Number=" + phoneNumber;
	}

	@Override
	public boolean equals(Object contact) {
		boolean isEquals = false;
		// Two contacts whose numbers are null are equal only when they are the same instance.
		if (contact != null && contact instanceof PhoneBookContact) {
			if (contact == this)
				isEquals = true;
			else if (phoneNumber != null && ((PhoneBookContact) contact).getPhoneNumber() != null
					&& phoneNumber.equals(((PhoneBookContact) contact).getPhoneNumber())) {
				isEquals = true;
			}
		}
		return isEquals;

	}

	@Override
	public int hashCode() {
		// Falls back to the identity hash when the number is null, matching equals, which treats
		// such a contact as equal only to itself.
		int hashcode = super.hashCode();
		if (phoneNumber != null)
			hashcode = phoneNumber.hashCode();
		return hashcode;
	}
}

/*
 * Declares a callback that receives a set of contact phone numbers and an integer change type.
 */
package com.selnevan.ello.activation;

import com.selnevan.ello.ngn.model.NgnPhoneNumber;

import java.util.HashSet;

public interface ContactCallbackFunc {
	void handleContactChange(final HashSet<NgnPhoneNumber> contactPhoneNumbers, int typeOfChange);
}

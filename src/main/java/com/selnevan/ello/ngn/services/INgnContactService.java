/*
 * Declares the contact store: setting the begin-load, new-number, end-load and update callbacks,
 * loading and its state, and looking contacts up by id, URI, phone number or MSISDN, plus a sorted
 * list and an observable list that can be released.
 */
package com.selnevan.ello.ngn.services;

import com.selnevan.ello.activation.ContactCallbackFunc;
import com.selnevan.ello.ngn.model.NgnContact;
import com.selnevan.ello.ngn.model.NgnPhoneNumber;
import com.selnevan.ello.ngn.utils.NgnCallbackFunc;
import com.selnevan.ello.ngn.utils.NgnObservableList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public interface INgnContactService extends INgnBaseService {

	/**
	 * Keyed by NgnPhoneNumber, so a hash lookup matches any number with the same E.164 key; each
	 * value lists integers for that number.
	 */
	public HashMap<NgnPhoneNumber, List<Integer>> getNumberContactMap();

	public void setOnBeginLoadCallback(NgnCallbackFunc<Object> callback);

	public void setOnNewPhoneNumberCallback(NgnCallbackFunc<String> callback);

	public void setOnEndLoadCallback(NgnCallbackFunc<Object> callback);

	public void setOnContactUpdateCallback(ContactCallbackFunc callback);

	public boolean load();

	public List<NgnContact> getSortedContactList();

	public boolean isLoading();

	public boolean isReady();

	public NgnObservableList<NgnContact> getObservableContacts();

	public NgnContact newContact(int id, String displayName);

	public NgnContact getContactByUri(String uri);

	public NgnContact getContactByPhoneNumber(String anyPhoneNumber);

	public NgnContact getContactById(int contactId);

	public void releaseObservableContacts();

	public ArrayList<Integer> getContactsByNumber(NgnPhoneNumber number);

	public ArrayList<NgnContact> getContactListByNumber(NgnPhoneNumber number);

	public boolean isContactIdExists(int contactId);

	public List<NgnPhoneNumber> getContactInformation(int contactId);

	public NgnContact getContactFromMSISDN(String number);

	public String getDisplayName(String msisdn);
}

package com.sellalor.wificall.ui;

import com.selnevan.ello.ngn.model.NgnPhoneNumber;

/**
 * As-you-type phone number formatter. Without a region it formats for the app's country region
 * (NgnPhoneNumber) instead of the device locale.
 */
public class PhoneNumberFormattingTextWatcher extends android.telephony.PhoneNumberFormattingTextWatcher {

	public PhoneNumberFormattingTextWatcher() {
		this(NgnPhoneNumber.getCountryRegionCode());
	}

	/**
	 * @param countryCode ISO 3166-1 two-letter region code; null throws IllegalArgumentException
	 */
	public PhoneNumberFormattingTextWatcher(String countryCode) {
		super(countryCode);
	}
}

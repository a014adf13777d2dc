/*
 * Holds one phone number and decides which numbers are the same by an E.164 key: getE164Number
 * prefers the stored form, else formats the text with libphonenumber for the country region code,
 * which getCountryRegionCode resolves from settings, the SIM or the own number and caches in a
 * static field. equals, hashCode and compareTo all go through getKey, so hash maps, hash sets and
 * sorted maps keyed by numbers merge formats sharing one E.164 form. The class also parcels itself
 * and asks the provider whether it is a default call or message number.
 */
package com.selnevan.ello.ngn.model;

import android.content.Context;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.telephony.TelephonyManager;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.selnevan.ello.activation.dto.KinLog;
import com.selnevan.ello.ngn.NgnApplication;
import com.selnevan.ello.ngn.NgnEngine;
import com.selnevan.ello.ngn.services.INgnConfigurationService;
import com.selnevan.ello.ngn.utils.NgnConfigurationEntry;
import com.selnevan.ello.ngn.utils.NgnMsrpUtil;
import com.selnevan.ello.ngn.utils.NgnPredicate;
import com.selnevan.ello.ngn.utils.NgnStringUtils;
import com.selnevan.ello.provider.ProviderConstants;

/**
 * A phone number with its contact type and label. Two numbers are equal when their E.164 forms
 * are equal (the stored one from the contacts provider, else one computed with the country region
 * code); a number that can't be put in E.164 form compares by its text.
 */
public class NgnPhoneNumber implements Parcelable, Comparable<NgnPhoneNumber> {
	private static final String TAG = "SmartChat:NgnPhoneNumber";

	/**
	 * Upper-cased region code cached after the first successful lookup or setCountryCode; the
	 * default is never stored here, so a later call looks again.
	 */
	private static String sCountryRegionCode;

	private final String mNumber;
	private final String mE164Number;
	private final String mDescription;
	private final PhoneType mPhoneType;
	/**
	 * Mutable flag that takes no part in equality or ordering.
	 */
	private boolean mIsSmartChat;
	/**
	 * Lazily computed E.164 form; it stays null until computed, and also when parsing failed, in
	 * which case each call parses again.
	 */
	private String mE164Computed;

	public enum PhoneType {
		HOME(Phone.TYPE_HOME),
		MOBILE(Phone.TYPE_MOBILE),
		WORK(Phone.TYPE_WORK),
		OTHER(Phone.TYPE_OTHER);

		private final int mAndroidType;

		PhoneType(int androidType) {
			mAndroidType = androidType;
		}
	}

	public NgnPhoneNumber(String number) {
		this(PhoneType.OTHER, number, null, null);
	}

	public NgnPhoneNumber(String number, String e164Number) {
		this(PhoneType.OTHER, number, e164Number, null);
	}

	public NgnPhoneNumber(PhoneType type, String number, String description) {
		this(type, number, null, description);
	}

	public NgnPhoneNumber(PhoneType type, String number, String e164Number, String description) {
		mPhoneType = type;
		mNumber = number;
		mE164Number = e164Number;
		mDescription = description;
	}

	/**
	 * Reads fields in the order writeToParcel writes them; the computed E.164 is not carried and
	 * is worked out again on demand.
	 */
	public NgnPhoneNumber(Parcel in) {
		mNumber = in.readString();
		mE164Number = in.readString();
		mDescription = in.readString();
		mPhoneType = PhoneType.valueOf(in.readString());
		mIsSmartChat = in.readInt() != 0;
	}

	public static final Parcelable.Creator<NgnPhoneNumber> CREATOR = new Parcelable.Creator<NgnPhoneNumber>() {
		@Override
		public NgnPhoneNumber createFromParcel(Parcel in) {
			return new NgnPhoneNumber(in);
		}

		@Override
		public NgnPhoneNumber[] newArray(int size) {
			return new NgnPhoneNumber[size];
		}
	};

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mNumber);
		dest.writeString(mE164Number);
		dest.writeString(mDescription);
		dest.writeString(mPhoneType.name());
		dest.writeInt(mIsSmartChat ? 1 : 0);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public String getNumber() {
		return mNumber;
	}

	public PhoneType getPhoneType() {
		return mPhoneType;
	}

	/**
	 * The ContactsContract Phone.TYPE_* value of this number's type.
	 */
	public int getAndroidPhoneType() {
		return mPhoneType.mAndroidType;
	}

	public String getE164NumberStored() {
		return mE164Number;
	}

	/**
	 * The stored E.164 number, else the number formatted as E.164 for the country region code;
	 * null when the number can't be parsed.
	 */
	public synchronized String getE164Number() {
		// Synchronized so the lazy cache is filled by one thread at a time. A stored value wins
		// even when parsing mNumber would give something else.
		if (!NgnStringUtils.isNullOrEmpty(mE164Number)) {
			return mE164Number;
		}
		if (mE164Computed == null) {
			mE164Computed = toE164(mNumber);
		}
		return mE164Computed;
	}

	public boolean getIsSmartChat() {
		return mIsSmartChat;
	}

	public void setIsSmartChat(boolean isSmartChat) {
		mIsSmartChat = isSmartChat;
	}

	public boolean isDefaultCallingNumber() {
		return isDefaultNumber(ProviderConstants.UserInfo.IS_DEFAULT_CALL_NUMBER);
	}

	public boolean isDefaultMessagingNumber() {
		return isDefaultNumber(ProviderConstants.UserInfo.IS_DEFAULT_MSG_NUMBER);
	}

	private boolean isDefaultNumber(String column) {
		// A number without text is never a default.
		if (mNumber == null) {
			return false;
		}
		Cursor cursor = null;
		try {
			// Matches the raw number text, not its E.164 form, against UserInfo rows whose flag
			// column is 1; any such row makes it a default. The finally block closes the cursor on
			// every path.
			cursor = NgnApplication.getContext().getContentResolver().query(ProviderConstants.UserInfo.CONTENT_URI,
					new String[] { ProviderConstants.UserInfo._ID },
					ProviderConstants.UserInfo.NUMBER + " = ? AND " + column + " = 1",
					new String[] { mNumber }, null);
			return cursor != null && cursor.getCount() > 0;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Key used by equals, hashCode and compareTo: the E.164 form, or the raw text when none can be
	 * made. With region US, "(650) 555-0100" and "+1 650-555-0100" both key to "+16505550100".
	 */
	private String getKey() {
		String e164 = getE164Number();
		return (e164 != null) ? e164 : mNumber;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof NgnPhoneNumber)) {
			return false;
		}
		String key = getKey();
		String otherKey = ((NgnPhoneNumber) o).getKey();
		// Two numbers without text (both keys null) count as equal.
		return (key == null) ? otherKey == null : key.equals(otherKey);
	}

	@Override
	public int hashCode() {
		// Hashes the same key equals compares, so equal numbers land in the same bucket.
		String key = getKey();
		return (key == null) ? 0 : key.hashCode();
	}

	/** Orders by the key equals uses, so a TreeMap keyed by numbers (NgnGroupInfo) holds one entry per number. */
	@Override
	public int compareTo(NgnPhoneNumber other) {
		String key = getKey();
		String otherKey = other.getKey();
		if (key == null || otherKey == null) {
			// A null key sorts before any other, and two null keys compare as 0.
			return (key == null) ? (otherKey == null ? 0 : -1) : 1;
		}
		return key.compareTo(otherKey);
	}

	@Override
	public String toString() {
		return mNumber;
	}

	public static boolean isEqual(String number1, String number2) {
		// A null on either side gives false, even when both are null; otherwise both are wrapped
		// as OTHER numbers and compared by key.
		if (number1 == null || number2 == null) {
			return false;
		}
		return new NgnPhoneNumber(number1).equals(new NgnPhoneNumber(number2));
	}

	public static PhoneType fromAndroid2LocalType(int androidType) {
		switch (androidType) {
		case Phone.TYPE_HOME:
			return PhoneType.HOME;
		case Phone.TYPE_MOBILE:
			return PhoneType.MOBILE;
		case Phone.TYPE_WORK:
			return PhoneType.WORK;
		// Any other Android type, a fax type for instance, becomes OTHER, so getAndroidPhoneType
		// then gives TYPE_OTHER, not the original value.
		default:
			return PhoneType.OTHER;
		}
	}

	private static String toE164(String number) {
		// Null or empty text has no E.164 form.
		if (NgnStringUtils.isNullOrEmpty(number)) {
			return null;
		}
		PhoneNumberUtil util = PhoneNumberUtil.getInstance();
		try {
			// A number with a leading + carries its own country code; others are read in the
			// numbering plan of the country region code. A parse error yields null, and getKey
			// then falls back to the text.
			Phonenumber.PhoneNumber parsed = util.parse(number, getCountryRegionCode());
			return util.format(parsed, PhoneNumberUtil.PhoneNumberFormat.E164);
		} catch (NumberParseException e) {
			return null;
		}
	}

	/**
	 * The region chosen at activation (setCountryCode) or stored before; else the SIM's country
	 * when the SIM is ready, else the region of the own number, which is then stored; else the
	 * configured default.
	 */
	public static synchronized String getCountryRegionCode() {
		if (sCountryRegionCode != null) {
			return sCountryRegionCode;
		}
		INgnConfigurationService configurationService = NgnEngine.getInstance().getConfigurationService();
		// A saved code wins over anything read from the device.
		String code = configurationService.getString(NgnConfigurationEntry.COUNTRYCODE, null);
		if (NgnStringUtils.isNullOrEmpty(code)) {
			code = getCountryCodeFromDevice();
			if (!NgnStringUtils.isNullOrEmpty(code)) {
				// A code found on the device is saved, so later lookups skip the device.
				configurationService.putString(NgnConfigurationEntry.COUNTRYCODE, code, true);
			} else {
				KinLog.d(TAG, "No country region code known, using the default");
				// The default is returned without caching, so the next call tries the settings and
				// the device again.
				return NgnConfigurationEntry.DEFAULT_COUNTRYCODE;
			}
		}
		// Upper-cased because the SIM gives a lower-case ISO code while libphonenumber regions are
		// upper case.
		sCountryRegionCode = code.toUpperCase();
		return sCountryRegionCode;
	}

	public static synchronized void setCountryCode(String countryRegionCode) {
		KinLog.d(TAG, "setCountryCode : " + countryRegionCode);
		// Empty input is ignored and keeps the current code.
		if (NgnStringUtils.isNullOrEmpty(countryRegionCode)) {
			return;
		}
		// Replaces the cache and the saved setting together; numbers whose E.164 form was already
		// computed keep their old key.
		sCountryRegionCode = countryRegionCode.toUpperCase();
		NgnEngine.getInstance().getConfigurationService().putString(NgnConfigurationEntry.COUNTRYCODE,
				sCountryRegionCode, true);
	}

	private static String getCountryCodeFromDevice() {
		Context context = NgnApplication.getContext();
		TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		// The SIM country is used only once the SIM is ready.
		if (telephonyManager != null && telephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY) {
			String iso = telephonyManager.getSimCountryIso();
			if (!NgnStringUtils.isNullOrEmpty(iso)) {
				return iso;
			}
		}
		String selfNumber = NgnMsrpUtil.getSelfNumber();
		if (NgnStringUtils.isNullOrEmpty(selfNumber)) {
			return null;
		}
		PhoneNumberUtil util = PhoneNumberUtil.getInstance();
		try {
			// Falls back to the own number; parsing with no region works only when it starts with
			// +, otherwise the parse error gives null.
			String region = util.getRegionCodeForCountryCode(util.parse(selfNumber, null).getCountryCode());
			// Non-geographic numbers (region 001) and the unknown region ZZ give no usable region,
			// so null is returned.
			return PhoneNumberUtil.REGION_CODE_FOR_NON_GEO_ENTITY.equals(region) || "ZZ".equals(region) ? null : region;
		} catch (NumberParseException e) {
			return null;
		}
	}

	/**
	 * Accepts a number of any type whose text is not empty.
	 */
	public static class PhoneNumberFilterByAnyValid implements NgnPredicate<NgnPhoneNumber> {
		@Override
		public boolean apply(NgnPhoneNumber phoneNumber) {
			// A null number object is rejected as well as empty text.
			return phoneNumber != null && !NgnStringUtils.isNullOrEmpty(phoneNumber.getNumber());
		}
	}
}

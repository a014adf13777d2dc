/*
 * Rewrites a phone number into E.164 form with libphonenumber. When the number carries no country
 * code, a reference MSISDN read from configuration supplies the region. ConvertNumberToE164
 * fetches the reference and calls getInE164Format, which tries up to three parses in turn. It
 * returns the first result that isValidNumber accepts, built by buildE164Number and prefixed with
 * '+'. When no attempt yields a valid number, the input comes back unchanged.
 */
package com.selnevan.ello.activation.dto;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber.PhoneNumber;
import com.selnevan.ello.Engine;
import com.selnevan.ello.ngn.utils.NgnConfigurationEntry;

public class DtoUtils {
	
	public static String TAG = "Activation:DtoUtils";

	/**
	 * Shared libphonenumber parser and validator used by every method here.
	 */
	private static PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();

	public static String ConvertNumberToE164(String numberToFormatArg) {
		//Initializations
		KinLog.d(TAG, "ConvertNumberToE164 ENTER");
		String refMsIsdnArg = null;

		//Obtain reference MSISDN

		refMsIsdnArg = Engine.getInstance().getConfigurationService().getString(
                "DISCOVER_MSISDN.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", NgnConfigurationEntry.DEFAULT_DISCOVER_MSISDN);
		KinLog.i(TAG, "ConvertNumberToE164::Reference MSISDN=" + refMsIsdnArg + ", number to parse is " + numberToFormatArg);

		//If we have reference MSISDN then proceed with actual algorithm
		if (refMsIsdnArg == null || numberToFormatArg == null) {
			KinLog.i(TAG, "ConvertNumberToE164:: One of them is null Reference MSISDN=" + refMsIsdnArg +
					", Or number to parse  " + numberToFormatArg);
		} else {
			numberToFormatArg = getInE164Format(refMsIsdnArg, numberToFormatArg);
		}

		return numberToFormatArg;
	}

	/**
	 * numberToFormat must be non-null, since the failure path calls matches on it.
	 */
	public static String getInE164Format(String referenceNumber, String numberToFormat) {
		KinLog.d(TAG, "getInE164Format ENTER");
		KinLog.d(TAG, "getInE164Format:Reference MSISDN=" +
				referenceNumber + ", target phone number=" + numberToFormat);

		String resultE164Number = numberToFormat;
		PhoneNumber parsedNumber = null;
		PhoneNumber parsedRefNumber = null;
		PhoneNumber parsedRefNumberForRegionCode = null;

		// 1. try to parse the given number without a default region
		try {
			// With a null default region, libphonenumber only accepts text in international form
			// starting with '+'. National numbers throw and go on to step 2.
			parsedNumber = phoneUtil.parse(numberToFormat, null);
		} catch (final NumberParseException e) {
			KinLog.d(TAG, "getInE164Format: 1.Cannot parse numberToFormat " + numberToFormat);
			// After a failed parse, only all-digit input continues to the region-based steps; text
			// containing, for example, spaces or dashes is returned as is.
			String regex = "[0-9]+";
			if (!numberToFormat.matches(regex)) {
				KinLog.d(TAG, "1.1 Cannot parse numberToFormat returning.., " + numberToFormat);
				return numberToFormat;
			}
		}

		// parsedNumber is null here exactly when step 1 threw. A number that parses but fails
		// validation skips steps 2 and 3 and falls through to the final return of the original
		// text.
		if (parsedNumber != null) {
			KinLog.d(TAG, "getInE164Format: 1.numberToFormat CC " + parsedNumber.getCountryCode() + ", National Number " + parsedNumber.getNationalNumber());
			if (isValidNumber(parsedNumber)) {
				resultE164Number = buildE164Number(parsedNumber);
				// buildE164Number never adds a '+', so this check always prepends one.
				if (resultE164Number.charAt(0) != '+')
					resultE164Number = "+" + resultE164Number;
				KinLog.d(TAG, "getInE164Format: resultE164Number " + resultE164Number);
				KinLog.d(TAG, "getInE164Format EXIT");

				return resultE164Number;
			}
		} else { // 2. if the number is not parsable, try to parse it according region code provided in reference number
			// The reference is forced into international form so that it can be parsed without a
			// default region.
			if (referenceNumber.isEmpty() || referenceNumber.charAt(0) != '+')
				referenceNumber = "+" + referenceNumber;

			try {// parse reference number without a default region
				parsedRefNumber = phoneUtil.parse(referenceNumber, null);
			} catch (final NumberParseException e) {
				KinLog.d(TAG, "getInE164Format: 2.Cannot parse referenceNumber " + referenceNumber);
			}

			if (parsedRefNumber == null) {
				KinLog.i(TAG, "getInE164Format: 2.Cannot parse referenceNumber " + referenceNumber);
			} else {
				KinLog.d(TAG, "getInE164Format: 2.Ref Number CC " + parsedRefNumber.getCountryCode() + ", National Number "
						+ parsedRefNumber.getNationalNumber() + ", Region Code " +
						phoneUtil.getRegionCodeForCountryCode(parsedRefNumber.getCountryCode()));
				try {// parse according to region code of reference number
					// The region comes from the reference's country code. For example, country
					// code 44 maps to "GB", so 07911123456 parses to national number 7911123456
					// and ends as "+447911123456".
					parsedNumber = phoneUtil.parse(numberToFormat,
							phoneUtil.getRegionCodeForCountryCode(parsedRefNumber.getCountryCode()));
				} catch (final NumberParseException e) {
					KinLog.d(TAG, "getInE164Format: 2.Cannot parse numberToFormat " + numberToFormat);
				}
				if (parsedNumber != null) {
					KinLog.d(TAG, "getInE164Format: 2.numberToFormat CC" + parsedNumber.getCountryCode() + ","
							+ "National Number " + parsedNumber.getNationalNumber());
					if (isValidNumber(parsedNumber)) {
						resultE164Number = buildE164Number(parsedNumber);
						if (resultE164Number.charAt(0) != '+')
							resultE164Number = "+" + resultE164Number;
						KinLog.d(TAG, "getInE164Format: resultE164Number " + resultE164Number);
						KinLog.d(TAG, "getInE164Format EXIT");
						return resultE164Number;
					}
				}
				// 3. if the number is not parsable according to previous steps, try to parse it
				// according to the region of the reference number, provided it has an NDC
				int refNDCLen = 0;
				// Step 3 runs only when step 2 gave no valid number and the reference has a
				// national destination code; a length of 0 or less ends with the original number.
				refNDCLen = phoneUtil.getLengthOfNationalDestinationCode(parsedRefNumber);
				if (refNDCLen <= 0) {
					KinLog.w(TAG, "getInE164Format: 3. Ref Number NDC not found");
					KinLog.d(TAG, "getInE164Format: resultE164Number " + resultE164Number);
					KinLog.d(TAG, "getInE164Format EXIT");
					return resultE164Number;
				}

				final long refNationalNumber = parsedRefNumber.getNationalNumber();
				final String refNDC = Long.toString(refNationalNumber).substring(0, refNDCLen);
				KinLog.d(TAG, "getInE164Format: 3.Reference Number NDC " + refNDC);

				try {// parse numberToFormat according to region of reference number
					// Unlike step 2, the region here is derived from the whole reference number
					// rather than only its country code. This can pick a different region where
					// several regions share one country code.
					parsedRefNumberForRegionCode = phoneUtil.parse(numberToFormat,
							phoneUtil.getRegionCodeForNumber(parsedRefNumber));
				} catch (final NumberParseException parseEx) {
					KinLog.d(TAG, "getInE164Format: 3.Cannot parse newNumber " + parseEx);
				}
				if (parsedRefNumberForRegionCode != null) {
					KinLog.d(TAG, "getInE164Format: 3.numberToFormat CC " + parsedRefNumberForRegionCode.getCountryCode()
							+ " National Number " + parsedRefNumberForRegionCode.getNationalNumber());
					if (isValidNumber(parsedRefNumberForRegionCode)) {
						resultE164Number = buildE164Number(parsedRefNumberForRegionCode);
						if (resultE164Number.charAt(0) != '+')
							resultE164Number = "+" + resultE164Number;
						KinLog.d(TAG, "getInE164Format: resultE164Number " + resultE164Number);
						KinLog.d(TAG, "getInE164Format EXIT");
						return resultE164Number;
					}
				}
			}
		}
		KinLog.d(TAG, "getInE164Format: resultE164Number " + resultE164Number);
		KinLog.d(TAG, "getInE164Format EXIT");
		return resultE164Number;
	}


	public static String buildE164Number(PhoneNumber numberArg) {
		final StringBuilder sb = new StringBuilder();
		final String e164Number;
		// Concatenates the country code and national number with no separator or '+': 44 and
		// 7911123456 give "447911123456", and callers add the '+'.
		sb.append(numberArg.getCountryCode());
		sb.append(numberArg.getNationalNumber());
		e164Number = sb.toString();
		return e164Number;
	}

	private static boolean isValidNumber(PhoneNumber phoneNumber) {
		// A number must pass the length-based isPossibleNumber check before the full validity
		// check for its region is made.
		if (phoneUtil.isPossibleNumber(phoneNumber)) {
			final String e164Number = buildE164Number(phoneNumber);
			KinLog.d(TAG, "MSISDN is PossibleNumber " + e164Number);
			if (phoneUtil.isValidNumber(phoneNumber)) {
				KinLog.d(TAG, "MSISDN " + " isValidNumber" + e164Number);
				return true;
			} else {
				KinLog.d(TAG, "MSISDN " + e164Number + " NOT isValidNumber ");
			}
		} else {
			KinLog.d(TAG, "MSISDN NOT isPossibleNumber" + phoneNumber);
		}
		return false;
	}

}

package com.selnevan.ello.ngn.utils;

import com.selnevan.ello.ngn.NgnEngine;

import java.util.regex.Pattern;

/**
 * Helpers for sip:, sips: and tel: URIs and the phone numbers they carry.
 */
public class NgnUriUtils {

	private static final Pattern SIP_URI = Pattern.compile("^sips?:([^@\\s<>]+@)?[A-Za-z0-9.\\-]+(:[0-9]+)?(;[^\\s<>]*)?$",
			Pattern.CASE_INSENSITIVE);
	private static final Pattern PHONE_NUMBER = Pattern.compile("^\\+?[0-9]+$");
	private static final Pattern DIAL_STRING = Pattern.compile("^\\+?[0-9*#]+$");
	private static final String VISUAL_SEPARATORS = "[\\s\\-.()]";

	public static boolean isValidSipUri(String uri) {
		return uri != null && SIP_URI.matcher(uri.trim()).matches();
	}

	/**
	 * The user part of a sip:, sips: or tel: URI (angle brackets removed); null when there is none.
	 */
	public static String getUserName(String uri) {
		if (NgnStringUtils.isNullOrEmpty(uri)) {
			return null;
		}
		String s = uri.trim().replace("<", "").replace(">", "");
		String lower = s.toLowerCase();
		if (lower.startsWith("tel:")) {
			s = s.substring(4);
			int params = s.indexOf(';');
			return (params >= 0) ? s.substring(0, params) : s;
		}
		if (lower.startsWith("sip:")) {
			s = s.substring(4);
		} else if (lower.startsWith("sips:")) {
			s = s.substring(5);
		} else {
			return null;
		}
		int at = s.indexOf('@');
		return (at > 0) ? s.substring(0, at) : null;
	}

	/**
	 * The phone number (digits with an optional leading '+') a URI or a plain number carries, with
	 * visual separators and parameters removed; null when it carries none.
	 */
	public static String getValidPhoneNumber(String uri) {
		return extractNumber(uri, PHONE_NUMBER);
	}

	/**
	 * As getValidPhoneNumber, but the number may also hold the dial characters '*' and '#'.
	 */
	public static String getValidPhoneNumberForMessage(String uri) {
		return extractNumber(uri, DIAL_STRING);
	}

	private static String extractNumber(String uri, Pattern pattern) {
		if (NgnStringUtils.isNullOrEmpty(uri)) {
			return null;
		}
		String user = uri.contains(":") ? getUserName(uri) : uri;
		if (user == null) {
			return null;
		}
		int params = user.indexOf(';');
		if (params >= 0) {
			user = user.substring(0, params);
		}
		user = user.replaceAll(VISUAL_SEPARATORS, "");
		return pattern.matcher(user).matches() ? user : null;
	}

	/**
	 * A sip: or sips: URI is returned as it is; a tel: URI or a bare user becomes a sip: URI in the
	 * configured realm.
	 */
	public static String makeValidSipUri(String uri) {
		if (NgnStringUtils.isNullOrEmpty(uri)) {
			return null;
		}
		String s = uri.trim();
		String lower = s.toLowerCase();
		if (lower.startsWith("sip:") || lower.startsWith("sips:")) {
			return s;
		}
		if (lower.startsWith("tel:")) {
			s = getValidPhoneNumberForMessage(s);
			if (s == null) {
				return null;
			}
		}
		if (s.contains("@")) {
			return "sip:" + s;
		}
		String realm = NgnEngine.getInstance().getConfigurationService().getString(NgnConfigurationEntry.NETWORK_REALM,
				NgnConfigurationEntry.DEFAULT_NETWORK_REALM);
		return "sip:" + s + "@" + realm;
	}
}

package com.selnevan.ello.mmi;

import android.content.Context;

import com.selnevan.ello.activation.dto.KinLog;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Tells MMI strings (3GPP TS 22.030 section 6.5) from numbers to call. A supplementary-service
 * procedure is a prefix (*, #, *#, **, ##), a service code, up to four '*'-separated information
 * fields and a closing '#'. Any other string ending in '#', and a short code of one or two
 * characters outside a call, is a USSD string.
 */
public class GsmMmiCodeParser {
	private static final String TAG = "SmartChat:GsmMmiCodeParser";

	private static final String ACTION_INTERROGATE = "*#";

	/** Groups: 1 action, 2 service code, 3 information fields, 4 what follows the closing '#'. */
	private static final Pattern SS_PATTERN = Pattern.compile(
			"(\\*#|\\*\\*|##|\\*|#)(\\d{2,3})((?:\\*[^*#]*){0,4})#(.*)");

	/** The procedure prefix, or null for a USSD string. */
	private final String mAction;
	private final String mServiceCode;
	private final String mDialString;

	private GsmMmiCodeParser(String action, String serviceCode, String dialString) {
		mAction = action;
		mServiceCode = serviceCode;
		mDialString = dialString;
	}

	/**
	 * Parses a dialled string. Returns null when it is a number to call, including a procedure
	 * followed by a number such as "*31#0123456" (CLIR for that one call).
	 * @param inCall true while a call is up, when one or two characters are call control, not USSD
	 */
	public static GsmMmiCodeParser newFromDialString(String dialString, Context context, boolean inCall) {
		if (dialString == null || dialString.length() == 0) {
			return null;
		}
		GsmMmiCodeParser parser = null;
		Matcher m = SS_PATTERN.matcher(dialString);
		if (m.matches()) {
			String rest = m.group(4);
			if (rest.length() == 0) {
				parser = new GsmMmiCodeParser(m.group(1), m.group(2), dialString);
			} else if (dialString.endsWith("#")) {
				parser = new GsmMmiCodeParser(null, null, dialString);
			}
		} else if (dialString.endsWith("#")) {
			parser = new GsmMmiCodeParser(null, null, dialString);
		} else if (!inCall && isShortCode(dialString)) {
			parser = new GsmMmiCodeParser(null, null, dialString);
		}
		KinLog.d(TAG, "newFromDialString : " + dialString + " -> " + parser);
		return parser;
	}

	/** One or two characters, except two digits beginning with '1', which are set up as a call. */
	private static boolean isShortCode(String dialString) {
		if (dialString.length() > 2 || dialString.startsWith("+")) {
			return false;
		}
		return !(dialString.length() == 2 && dialString.charAt(0) == '1' && Character.isDigit(dialString.charAt(1)));
	}

	/** True for an interrogation procedure (*#SC...#). */
	public boolean isInterrogate() {
		return ACTION_INTERROGATE.equals(mAction);
	}

	@Override
	public String toString() {
		return mAction == null ? "USSD " + mDialString : "SS " + mAction + mServiceCode;
	}
}

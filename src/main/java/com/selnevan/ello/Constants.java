/*
 * Holds shared constants: millisecond unit multiples, date format patterns, loader ids, a
 * preference key, a letter pattern and a content type.
 */
package com.selnevan.ello;

import java.text.SimpleDateFormat;
import java.util.regex.Pattern;

public class Constants {

	public static final String NULL = "null";
	public static final String HTML_NEWLINE = "<br/>";
	public static final int MS_PER_SEC = 1000;
	public static final int MS_PER_MIN = 60 * MS_PER_SEC;
	public static final int MS_PER_HOUR = 60 * MS_PER_MIN;
	/**
	 * The chained products give 24 * 60 * 60 * 1000 = 86,400,000, which fits in an int.
	 */
	public static final int MS_PER_DAY = 24 * MS_PER_HOUR;

	public static SimpleDateFormat HHmmss = new SimpleDateFormat("HH:mm:ss");
	/**
	 * Two patterns carry the Z zone offset, one with milliseconds and one without, while
	 * yyyyMMMddHHmmss has no zone and uses the formatter's default time zone.
	 */
	public static SimpleDateFormat yyyyMMMddHHmmssSSSZ = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
	public static SimpleDateFormat yyyyMMMddHHmmssZ = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
	public static SimpleDateFormat yyyyMMMddHHmmss = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
	public static SimpleDateFormat MMMM = new SimpleDateFormat("MMMM");
	public static SimpleDateFormat DATE_TWITTER = new SimpleDateFormat("EEE MMM dd HH:mm:ss ZZZZZ yyyy");

	public static final int LOADER_MATCH_USER = 100;
	public static final int LOADER_SNAPSHOT = 101;

	public class StartLogPreferences {
		public static final String START_LOG = "StartLog";
	}

	/**
	 * Matches a single ASCII letter, so find() tells whether a string contains any letter at all.
	 */
	public static final Pattern ATOZ_PATTERN = Pattern.compile("[a-zA-Z]");

	public static String HTML_CONTENT_TYPE = "text/html";

	static {
		// Lenient parsing lets DATE_TWITTER roll out-of-range field values over instead of
		// rejecting them.
		DATE_TWITTER.setLenient(true);
	}

}

package com.selnevan.ello.ngn.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class NgnDateTimeUtils {

	/**
	 * The current local date and time as "yyyy-MM-dd HH:mm:ss".
	 */
	public static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
	}
}

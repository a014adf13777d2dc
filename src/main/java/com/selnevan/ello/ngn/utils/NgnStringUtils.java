/*
 * String helpers that treat null input gently, plus a routine that streams an asset into the app's
 * private files directory and reports success as a boolean instead of throwing.
 */
package com.selnevan.ello.ngn.utils;

import android.content.Context;

import com.selnevan.ello.activation.dto.KinLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class NgnStringUtils {
	private static final String TAG = "SmartChat:NgnStringUtils";

	public static String nullValue() {
		return "";
	}

	public static boolean isNullOrEmpty(String s) {
		return s == null || s.length() == 0;
	}

	/**
	 * False when either string is null.
	 */
	public static boolean equals(String s1, String s2, boolean ignoreCase) {
		if (s1 == null || s2 == null) {
			return false;
		}
		return ignoreCase ? s1.equalsIgnoreCase(s2) : s1.equals(s2);
	}

	/**
	 * A null value also yields the default, since Integer.parseInt throws NumberFormatException
	 * for null; input is not trimmed, so "12a" and " 7" both return defaultValue.
	 */
	public static int parseInt(String value, int defaultValue) {
		try {
			return Integer.parseInt(value);
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	/**
	 * Copies the asset of that name into the app's files directory under the same name.
	 */
	public static boolean copyFileFromassetsToData(Context context, String fileName) {
		InputStream in = null;
		OutputStream out = null;
		try {
			in = context.getAssets().open(fileName);
			// FileOutputStream truncates an existing file of that name, so a repeated copy
			// overwrites the earlier one instead of appending to it.
			out = new FileOutputStream(new File(context.getFilesDir(), fileName));
			byte[] buffer = new byte[4096];
			int read;
			// Copies in 4 KB chunks until read returns -1, writing only the count actually read,
			// so the last partial chunk adds no extra bytes.
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
			return true;
		} catch (IOException e) {
			KinLog.e(TAG, "Failed to copy asset " + fileName + " : " + e.getMessage());
			return false;
		} finally {
			// A failure while closing is only logged; it does not change the true or false already
			// chosen above.
			try {
				if (in != null) {
					in.close();
				}
				if (out != null) {
					out.close();
				}
			} catch (IOException e) {
				KinLog.e(TAG, "close: " + e.getMessage());
			}
		}
	}
}

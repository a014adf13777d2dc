/*
 * Keeps a JSON log of app starts in its own SharedPreferences file and decides whether the app is
 * restarting too often. logStart loads the log and checks it, marking the new entry as RECOVERY
 * when the limit is exceeded. It then purges old START entries, appends the new entry and saves
 * the log.
 */
package com.sellalor.wificall.recovery.impl;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.selnevan.ello.activation.dto.KinLog;
import com.selnevan.ello.ngn.NgnApplication;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class StartLogger {
	public static final int MAX_STARTS = 9;

	private static String TAG = "SmartChat:StartLogger";
	/**
	 * A window of 3 minutes (180000 ms) in which starts are counted.
	 */
	public static final int MAX_START_INTERVAL_MS = 3 * 60 * 1000;

	static Type startStateListType = new TypeToken<ArrayList<StartState>>() {
	}.getType();
	static Gson gson = new Gson();

	public static synchronized boolean logStart() {
		KinLog.i(TAG, "Enter logStart()");
		long now = System.currentTimeMillis();
		StartState thisStart = new StartState(now, StartState.State.START);
		// First record the start.
		List<StartState> startLog = getStartLog();
		if (startLog == null) {
			startLog = new ArrayList<StartState>();
		}
		// The check runs on the log before this start is appended, so the current start is not
		// counted.
		boolean isStartExceeded = isStartExceeded(startLog, now);
		if (isStartExceeded) {
			thisStart.setState(StartState.State.RECOVERY);
		}
		purgeStartLog(startLog, now);
		startLog.add(thisStart);
		saveStartLog(startLog);
		return isStartExceeded;
	}

	public static boolean isStartExceeded(List<StartState> startLog, long now) {
		boolean isExceeded = false;
		int countStartWithinInterval = 0;

		long maxLookBack = now - MAX_START_INTERVAL_MS;
		// Entries are appended in time order, so each RECOVERY entry resets the count and only
		// starts after the latest recovery are counted. Exceeding MAX_STARTS takes ten earlier
		// starts inside the window: the count then reaches 10, and the eleventh start returns
		// true.
		for (StartState startState : startLog) {
			// See if this is within our allowable time frame
			if (startState.getTimeInMs() >= maxLookBack) {
				countStartWithinInterval++;
			}

			// If there was a recovery consider all of those starts muted.
			if (StartState.State.RECOVERY == startState.getState()) {
				countStartWithinInterval = 0;
			}
		}

		if (countStartWithinInterval > MAX_STARTS) {
			isExceeded = true;
		}
		return isExceeded;
	}

	public static List<StartState> purgeStartLog(List<StartState> startLog, long now) {
		long maxLookBack = now - MAX_START_INTERVAL_MS;
		Iterator<StartState> itr = startLog.iterator();
		while (itr.hasNext()) {
			StartState startState = itr.next();
			if (startState.getTimeInMs() < maxLookBack) {
				// RECOVERY entries are kept whatever their age, so isStartExceeded can still reset
				// the count on them.
				if (StartState.State.RECOVERY != startState.getState()) {
					itr.remove();
				}
			}
		}
		return startLog;
	}

	public static List<StartState> getStartLog() {
		// Gson parses the default "null" as a JSON null, so a missing log yields null, which
		// logStart replaces with an empty list.
		String startLogString = getStartLogPreferences().getString("StartLog", "null");
		List<StartState> startLog = gson.fromJson(startLogString, startStateListType);
		return startLog;
	}

	public static boolean saveStartLog(List<StartState> startLog) {
		SharedPreferences preferences = getStartLogPreferences();
		SharedPreferences.Editor editor = preferences.edit();
		String startLogString = gson.toJson(startLog, startStateListType);
		editor.putString("StartLog", startLogString);
		return editor.commit();

	}

	private static SharedPreferences getStartLogPreferences() {
		return NgnApplication.getContext().getSharedPreferences(StartLogger.class.getName(), Context.MODE_PRIVATE);
	}

}

/*
 * Holds one start record for the start log that Gson serialises: a timestamp in milliseconds, its
 * formatted text, and a state.
 */
package com.sellalor.wificall.recovery.impl;

import com.selnevan.ello.Constants;

import java.util.Date;

public class StartState {
	public static enum State {
		START, RECOVERY, DONTSTART
	}

	private long timeInMs;
	private String timeString;
	private State state;

	public StartState(long millis, State state) {
		super();
		this.setTimeInMs(millis);
		this.state = state;
	}

	public long getTimeInMs() {
		return timeInMs;
	}

	public void setTimeInMs(long millis) {
		this.timeInMs = millis;
		// timeString is set only here, which keeps it in step with timeInMs.
		this.timeString = Constants.yyyyMMMddHHmmssSSSZ.format(new Date(millis));
	}

	public State getState() {
		return state;
	}

	public void setState(State state) {
		this.state = state;
	}

}

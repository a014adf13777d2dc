package com.selnevan.ello.ngn.events;

import android.os.Parcelable;

/**
 * Base of the event arguments that travel as the EXTRA_EMBEDDED extra of the engine's broadcasts.
 */
public abstract class NgnEventArgs implements Parcelable {
	public static final String EXTRA_EMBEDDED = "SmartChat:NgnEventArgs.EXTRA_EMBEDDED";

	@Override
	public int describeContents() {
		return 0;
	}
}

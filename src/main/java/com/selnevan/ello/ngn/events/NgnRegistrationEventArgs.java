/*
 * Carries one registration session event through a broadcast as a Parcel: session id, event type,
 * SIP status code and phrase, written and read in the same order.
 */
package com.selnevan.ello.ngn.events;

import android.os.Parcel;
import android.os.Parcelable;

public class NgnRegistrationEventArgs extends NgnEventArgs {
	public static final String ACTION_REGISTRATION_CHANGED = "SmartChat:NgnRegistrationEventArgs.ACTION_REGISTRATION_CHANGED";

	private final long mSessionId;
	private final NgnRegistrationEventTypes mType;
	private final short mSipCode;
	private final String mPhrase;

	public NgnRegistrationEventArgs(long sessionId, NgnRegistrationEventTypes type, short sipCode, String phrase) {
		mSessionId = sessionId;
		mType = type;
		mSipCode = sipCode;
		mPhrase = phrase;
	}

	private NgnRegistrationEventArgs(Parcel in) {
		mSessionId = in.readLong();
		// valueOf needs a name this enum still has, and writing needs a non-null type because
		// name() is called on it.
		mType = NgnRegistrationEventTypes.valueOf(in.readString());
		// writeInt widens the short code and the cast narrows it back, so a value like 401 comes
		// through as it was sent.
		mSipCode = (short) in.readInt();
		mPhrase = in.readString();
	}

	public static final Parcelable.Creator<NgnRegistrationEventArgs> CREATOR = new Parcelable.Creator<NgnRegistrationEventArgs>() {
		@Override
		public NgnRegistrationEventArgs createFromParcel(Parcel in) {
			return new NgnRegistrationEventArgs(in);
		}

		@Override
		public NgnRegistrationEventArgs[] newArray(int size) {
			return new NgnRegistrationEventArgs[size];
		}
	};

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(mSessionId);
		dest.writeString(mType.name());
		dest.writeInt(mSipCode);
		dest.writeString(mPhrase);
	}

	public long getSessionId() {
		return mSessionId;
	}

	public NgnRegistrationEventTypes getEventType() {
		return mType;
	}

	public short getSipCode() {
		return mSipCode;
	}

	public String getPhrase() {
		return mPhrase;
	}
}

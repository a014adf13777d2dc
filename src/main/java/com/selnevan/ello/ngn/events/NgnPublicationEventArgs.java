/*
 * Carries one publication session event through a broadcast as a Parcel: session id, event type,
 * SIP status code and phrase, in that order on both sides.
 */
package com.selnevan.ello.ngn.events;

import android.os.Parcel;
import android.os.Parcelable;

public class NgnPublicationEventArgs extends NgnEventArgs {
	public static final String ACTION_PUBLICATION_EVENT = "SmartChat:NgnPublicationEventArgs.ACTION_PUBLICATION_EVENT";

	private final long mSessionId;
	private final NgnPublicationEventTypes mType;
	private final short mSipCode;
	private final String mPhrase;

	public NgnPublicationEventArgs(long sessionId, NgnPublicationEventTypes type, short sipCode, String phrase) {
		mSessionId = sessionId;
		mType = type;
		mSipCode = sipCode;
		mPhrase = phrase;
	}

	private NgnPublicationEventArgs(Parcel in) {
		mSessionId = in.readLong();
		// The type travels as its name and must not be null when written.
		mType = NgnPublicationEventTypes.valueOf(in.readString());
		// The short code is written with writeInt and narrowed back; every short fits in an int,
		// so a code such as 200 returns unchanged.
		mSipCode = (short) in.readInt();
		mPhrase = in.readString();
	}

	public static final Parcelable.Creator<NgnPublicationEventArgs> CREATOR = new Parcelable.Creator<NgnPublicationEventArgs>() {
		@Override
		public NgnPublicationEventArgs createFromParcel(Parcel in) {
			return new NgnPublicationEventArgs(in);
		}

		@Override
		public NgnPublicationEventArgs[] newArray(int size) {
			return new NgnPublicationEventArgs[size];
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

	public NgnPublicationEventTypes getEventType() {
		return mType;
	}

	public short getSipCode() {
		return mSipCode;
	}

	public String getPhrase() {
		return mPhrase;
	}
}

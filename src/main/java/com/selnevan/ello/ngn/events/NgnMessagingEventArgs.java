/*
 * Carries one messaging session event, with an optional payload and its content type, through a
 * broadcast as a Parcel. Writer and reader handle the five fields in the same fixed order, so a
 * change on one side must be matched on the other.
 */
package com.selnevan.ello.ngn.events;

import android.os.Parcel;
import android.os.Parcelable;

public class NgnMessagingEventArgs extends NgnEventArgs {
	public static final String ACTION_MESSAGING_EVENT = "SmartChat:NgnMessagingEventArgs.ACTION_MESSAGING_EVENT";

	private final long mSessionId;
	private final NgnMessagingEventTypes mType;
	private final String mPhrase;
	private final byte[] mPayload;
	private final String mContentType;

	public NgnMessagingEventArgs(long sessionId, NgnMessagingEventTypes type, String phrase, byte[] payload, String contentType) {
		mSessionId = sessionId;
		mType = type;
		mPhrase = phrase;
		mPayload = payload;
		mContentType = contentType;
	}

	private NgnMessagingEventArgs(Parcel in) {
		mSessionId = in.readLong();
		// The type is sent as its name and must not be null when written.
		mType = NgnMessagingEventTypes.valueOf(in.readString());
		mPhrase = in.readString();
		// createByteArray gives back null when a null payload was written, so a missing payload
		// survives the round trip.
		mPayload = in.createByteArray();
		mContentType = in.readString();
	}

	public static final Parcelable.Creator<NgnMessagingEventArgs> CREATOR = new Parcelable.Creator<NgnMessagingEventArgs>() {
		@Override
		public NgnMessagingEventArgs createFromParcel(Parcel in) {
			return new NgnMessagingEventArgs(in);
		}

		@Override
		public NgnMessagingEventArgs[] newArray(int size) {
			return new NgnMessagingEventArgs[size];
		}
	};

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(mSessionId);
		dest.writeString(mType.name());
		dest.writeString(mPhrase);
		dest.writeByteArray(mPayload);
		dest.writeString(mContentType);
	}

	public long getSessionId() {
		return mSessionId;
	}

	public NgnMessagingEventTypes getEventType() {
		return mType;
	}

	public String getPhrase() {
		return mPhrase;
	}

	/**
	 * Returns the held array itself, not a copy; changes by the caller show in this event.
	 */
	public byte[] getPayload() {
		return mPayload;
	}

	public String getContentType() {
		return mContentType;
	}
}

/*
 * Carries one INVITE session event through a broadcast: session id, event type, media type and
 * phrase are written to a Parcel and read back by CREATOR in the same order. Enums travel as their
 * name() text and come back through valueOf, so renaming a constant breaks parcels built with the
 * old name.
 */
package com.selnevan.ello.ngn.events;

import android.os.Parcel;
import android.os.Parcelable;

import com.selnevan.ello.ngn.media.NgnMediaType;

public class NgnInviteEventArgs extends NgnEventArgs {
	public static final String ACTION_INVITE_EVENT = "SmartChat:NgnInviteEventArgs.ACTION_INVITE_EVENT";

	private final long mSessionId;
	private final NgnInviteEventTypes mType;
	private final NgnMediaType mMediaType;
	private final String mPhrase;

	public NgnInviteEventArgs(long sessionId, NgnInviteEventTypes type, NgnMediaType mediaType, String phrase) {
		mSessionId = sessionId;
		mType = type;
		mMediaType = mediaType;
		mPhrase = phrase;
	}

	private NgnInviteEventArgs(Parcel in) {
		mSessionId = in.readLong();
		// The type must be non-null when written, since writeToParcel calls name() on it; a name
		// valueOf does not know throws.
		mType = NgnInviteEventTypes.valueOf(in.readString());
		String mediaType = in.readString();
		// The media type is optional: null travels as a null string and comes back null.
		mMediaType = (mediaType == null) ? null : NgnMediaType.valueOf(mediaType);
		mPhrase = in.readString();
	}

	public static final Parcelable.Creator<NgnInviteEventArgs> CREATOR = new Parcelable.Creator<NgnInviteEventArgs>() {
		@Override
		public NgnInviteEventArgs createFromParcel(Parcel in) {
			return new NgnInviteEventArgs(in);
		}

		@Override
		public NgnInviteEventArgs[] newArray(int size) {
			return new NgnInviteEventArgs[size];
		}
	};

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(mSessionId);
		dest.writeString(mType.name());
		dest.writeString(mMediaType == null ? null : mMediaType.name());
		dest.writeString(mPhrase);
	}

	public long getSessionId() {
		return mSessionId;
	}

	public NgnInviteEventTypes getEventType() {
		return mType;
	}

	public NgnMediaType getMediaType() {
		return mMediaType;
	}

	public String getPhrase() {
		return mPhrase;
	}
}

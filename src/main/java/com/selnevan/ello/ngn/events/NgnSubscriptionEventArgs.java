/*
 * Carries one subscription session event through a broadcast as a Parcel: session id, type, SIP
 * code, phrase, content bytes with their content type, and the event package. Writer and reader
 * list the seven fields in the same order, so a field added to one must be added to the other at
 * the same place.
 */
package com.selnevan.ello.ngn.events;

import android.os.Parcel;
import android.os.Parcelable;

import com.selnevan.ello.ngn.sip.NgnSubscriptionSession.EventPackageType;

public class NgnSubscriptionEventArgs extends NgnEventArgs {
	public static final String ACTION_SUBSCRIBTION_EVENT = "SmartChat:NgnSubscriptionEventArgs.ACTION_SUBSCRIBTION_EVENT";

	private final long mSessionId;
	private final NgnSubscriptionEventTypes mType;
	private final short mSipCode;
	private final String mPhrase;
	private final byte[] mContent;
	private final String mContentType;
	private final EventPackageType mEventPackage;

	public NgnSubscriptionEventArgs(long sessionId, NgnSubscriptionEventTypes type, short sipCode, String phrase,
			byte[] content, String contentType, EventPackageType eventPackage) {
		mSessionId = sessionId;
		mType = type;
		mSipCode = sipCode;
		mPhrase = phrase;
		mContent = content;
		mContentType = contentType;
		mEventPackage = eventPackage;
	}

	private NgnSubscriptionEventArgs(Parcel in) {
		mSessionId = in.readLong();
		mType = NgnSubscriptionEventTypes.valueOf(in.readString());
		// The code goes out as an int and is cast back to short without loss.
		mSipCode = (short) in.readInt();
		mPhrase = in.readString();
		// A null content array comes back as null.
		mContent = in.createByteArray();
		mContentType = in.readString();
		String eventPackage = in.readString();
		// The event package is optional: null travels as a null string, otherwise as its name,
		// which valueOf must still know.
		mEventPackage = (eventPackage == null) ? null : EventPackageType.valueOf(eventPackage);
	}

	public static final Parcelable.Creator<NgnSubscriptionEventArgs> CREATOR = new Parcelable.Creator<NgnSubscriptionEventArgs>() {
		@Override
		public NgnSubscriptionEventArgs createFromParcel(Parcel in) {
			return new NgnSubscriptionEventArgs(in);
		}

		@Override
		public NgnSubscriptionEventArgs[] newArray(int size) {
			return new NgnSubscriptionEventArgs[size];
		}
	};

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(mSessionId);
		dest.writeString(mType.name());
		dest.writeInt(mSipCode);
		dest.writeString(mPhrase);
		dest.writeByteArray(mContent);
		dest.writeString(mContentType);
		dest.writeString(mEventPackage == null ? null : mEventPackage.name());
	}

	public long getSessionId() {
		return mSessionId;
	}

	public NgnSubscriptionEventTypes getEventType() {
		return mType;
	}

	public short getSipCode() {
		return mSipCode;
	}

	public String getPhrase() {
		return mPhrase;
	}

	/**
	 * Returns the held array itself, not a copy.
	 */
	public byte[] getContent() {
		return mContent;
	}

	public String getContentType() {
		return mContentType;
	}

	public EventPackageType getEventPackage() {
		return mEventPackage;
	}
}

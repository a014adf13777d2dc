/*
 * Parcelable holder for one RCS message: its attachment, number, text, id and timestamp. The
 * CREATOR rebuilds instances through the Parcel constructor, which delegates to readFromParcel.
 * Reading must follow the exact order used by writeToParcel.
 */
package com.selnevan.ello.ui.util;

import android.os.Parcel;
import android.os.Parcelable;

import com.selnevan.ello.ui.model.AttachmentInfo;

public class RcsMessageInfo implements Parcelable {

	AttachmentInfo mAttachmentInfo;
	String mNumber;
	String mMessage;
	long mTimestamp;
	String mMessageId;
	
	public RcsMessageInfo(AttachmentInfo attachInfo, String rcsNumber, String message, String messageid, long timestamp)
	{
		mAttachmentInfo = attachInfo;
		mNumber = rcsNumber;
		mMessage = message;
		mTimestamp = timestamp;
		mMessageId = messageid;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	public RcsMessageInfo(Parcel in) {
		readFromParcel( in );
		}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The field order is attachment, number, message, timestamp, id; readFromParcel must match
		// it exactly.
		dest.writeParcelable(mAttachmentInfo, 0);
	    dest.writeString(mNumber);
	    dest.writeString(mMessage);
	    dest.writeLong(mTimestamp);
	    dest.writeString(mMessageId);
	}
	
	public static final Parcelable.Creator<RcsMessageInfo> CREATOR 
	= new Parcelable.Creator<RcsMessageInfo>() {
	public RcsMessageInfo createFromParcel(Parcel in) {
	
		return new RcsMessageInfo(in); 
		}
	
	public RcsMessageInfo[] newArray(int size) {
	return new RcsMessageInfo[size];
	}
	};

	public void readFromParcel(Parcel in) {
		// This class's loader is used to unmarshal the AttachmentInfo; a null attachment written
		// by writeParcelable is read back as null.
		ClassLoader loader = this.getClass().getClassLoader();
		mAttachmentInfo = in.readParcelable(loader);
		mNumber = in.readString();
		mMessage = in.readString();
		mTimestamp = in.readLong();
		mMessageId = in.readString();
	}
	
}

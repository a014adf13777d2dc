/*
 * Models one call record that Android can pass between components as a Parcel. writeToParcel and
 * readFromParcel walk the fields in the same fixed order, and CREATOR rebuilds instances through
 * the Parcel constructor.
 */
package com.selnevan.ello.ngn.model;

import android.os.Parcel;
import android.os.Parcelable;

public class NgnEventCall implements android.os.Parcelable{

	public int id;
	public int callId;
	public int callType;
    public String number;
    public int locked;
    public int read;
    public long callStartTimestamp;
	public int callDuration;
	public int callPath;
	
    public static final Parcelable.Creator<NgnEventCall> CREATOR = new Parcelable.Creator<NgnEventCall>() {
        @Override
        public NgnEventCall createFromParcel(Parcel in) {
        	return new NgnEventCall(in);
        }

        @Override
        public NgnEventCall[] newArray(int size) {
            return new NgnEventCall[size];
        }
    };

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The write order must match readFromParcel exactly: id, callId, start timestamp,
		// duration, type, number, locked, read. A Parcel carries no field names, so reordering
		// either method alone shifts every later value into the wrong field.
		dest.writeInt(id);
        dest.writeInt(callId);
    	dest.writeLong(callStartTimestamp);
        dest.writeInt(callDuration);
        dest.writeInt(callType);
        dest.writeString(number);
        dest.writeInt(locked);
        dest.writeInt(read);
	}
	
	public NgnEventCall(Parcel in){
        readFromParcel(in);
    }
	
    public NgnEventCall(){}

	public void readFromParcel(Parcel in) {
		id = in.readInt();
        callId = in.readInt();
        callStartTimestamp = in.readLong();
        callDuration = in.readInt();
        callType = in.readInt();
        number = in.readString();
        locked = in.readInt();
        read = in.readInt();
	}

}

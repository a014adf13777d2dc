/*
 * Models one voice chat call record and moves it through an Android Parcel. It writes id, start
 * time, duration, type, number, locked, read and category in an order that readFromParcel repeats.
 */
package com.selnevan.ello.ngn.model;

import android.os.Parcel;
import android.os.Parcelable;

public class NgnEventVoiceChat implements android.os.Parcelable{

    public static final Parcelable.Creator<NgnEventVoiceChat> CREATOR = new Parcelable.Creator<NgnEventVoiceChat>() {
        @Override
        public NgnEventVoiceChat createFromParcel(Parcel in) {
            return new NgnEventVoiceChat(in);
        }

        @Override
        public NgnEventVoiceChat[] newArray(int size) {
            return new NgnEventVoiceChat[size];
        }
    };
    public int id;
    public int callType;
    public String number;
    public int locked;
    public int read;
    public long callStartTimestamp;
	/**
	 * Unlike the int duration in NgnEventCall, this one is a long, so it must stay paired with
	 * writeLong and readLong. An int read here would take only four of the eight bytes and shift
	 * every later field.
	 */
	public long callDuration;
	public int callCategory;

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(id);
    	dest.writeLong(callStartTimestamp);
        dest.writeLong(callDuration);
        dest.writeInt(callType);
        dest.writeString(number);
        dest.writeInt(locked);
        dest.writeInt(read);
        dest.writeInt(callCategory);
	}

	public NgnEventVoiceChat(Parcel in){
        readFromParcel(in);
    }
	
    public NgnEventVoiceChat(){}

	public void readFromParcel(Parcel in) {
		id = in.readInt();
        callStartTimestamp = in.readLong();
        callDuration = in.readLong();
        callType = in.readInt();
        number = in.readString();
        locked = in.readInt();
        read = in.readInt(); 
        callCategory = in.readInt();
	}

}

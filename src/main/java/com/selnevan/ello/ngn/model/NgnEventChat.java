/*
 * Models one chat message that can be written to and read back from an Android Parcel. It carries
 * the message id, group, local and network timestamps, status, text, and delivery and displayed
 * report flags. writeToParcel and readFromParcel must visit the fields in the same order, and
 * CREATOR uses the Parcel constructor.
 */
package com.selnevan.ello.ngn.model;

import android.os.Parcel;
import android.os.Parcelable;

public class NgnEventChat implements android.os.Parcelable{

    public static final Parcelable.Creator<NgnEventChat> CREATOR = new Parcelable.Creator<NgnEventChat>() {
        @Override
        public NgnEventChat createFromParcel(Parcel in) {
            return new NgnEventChat(in);
        }

        @Override
        public NgnEventChat[] newArray(int size) {
            return new NgnEventChat[size];
        }
    };
    public int id;
	public String messageId;
	public int groupId;
    public String number;
    public long timestamp;
    public long timestampNetwork;
    public int status;

    public String chatText;
    public int chatType;
    public int deliveryRequired;
    public int displayedRequired;
    public int deliverySent;
    public int displayedSent;
    public int retryCnt;
    public int read;

	/**
	 * Returns 0 because no file descriptors are flattened into the parcel.
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The parcel order differs from the field declaration order: number follows chatType, and
		// read comes before retryCnt. readFromParcel mirrors this, so a change to one method must
		// be made to the other at the same position.
		dest.writeInt(id);
		dest.writeString(messageId);
		dest.writeInt(groupId);
        dest.writeLong(timestamp);
    	dest.writeLong(timestampNetwork);
        dest.writeInt(status);
        dest.writeString(chatText);
        dest.writeInt(chatType);
        dest.writeString(number);
        dest.writeInt(deliveryRequired);
        dest.writeInt(displayedRequired);
        dest.writeInt(deliverySent);
        dest.writeInt(displayedSent);
        dest.writeInt(read);
        dest.writeInt(retryCnt);
	}

	public NgnEventChat(Parcel in){
        readFromParcel(in);
    }
	
    public NgnEventChat(){}

	public void readFromParcel(Parcel in) {
		id = in.readInt();
		messageId = in.readString();
		groupId = in.readInt();
        timestamp = in.readLong();
        timestampNetwork = in.readLong();
        status = in.readInt();
        chatText = in.readString();
        chatType = in.readInt();
        number = in.readString();
        deliveryRequired = in.readInt();
        displayedRequired = in.readInt();
        deliverySent = in.readInt();
        displayedSent = in.readInt();
        read = in.readInt();
        retryCnt = in.readInt();
	}

}

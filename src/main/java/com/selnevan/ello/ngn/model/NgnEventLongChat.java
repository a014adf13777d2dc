/*
 * Models one chat message with an attached file, adding a content type and a file path to the chat
 * fields, and moves it through an Android Parcel. writeToParcel and readFromParcel use one fixed
 * field order, and CREATOR builds instances through the constructor that calls readFromParcel.
 */
package com.selnevan.ello.ngn.model;

import android.os.Parcel;
import android.os.Parcelable;

public class NgnEventLongChat implements android.os.Parcelable{

    public static final Parcelable.Creator<NgnEventLongChat> CREATOR = new Parcelable.Creator<NgnEventLongChat>() {
        @Override
        public NgnEventLongChat createFromParcel(Parcel in) {
            return new NgnEventLongChat(in);
        }

        @Override
        public NgnEventLongChat[] newArray(int size) {
            return new NgnEventLongChat[size];
        }
    };
    public int id;
	public String messageId;
	public int groupId;
    public long timestamp;
    /**
     * Both timestamps are long, so they travel as writeLong and readLong pairs. Switching either
     * one to an int call would cut the value and shift every field after it.
     */
    public long timestampNetwork;
    public int status;

    public String contentType;
    public String chatText;
    public String filePath;
    public int chatType;
    public String number;
    public int deliveryRequired;
    public int displayedRequired;
    public int deliverySent;
    public int displayedSent;
    public int retryCnt;
    public int read;

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
        // The sequence is id, messageId, groupId, both timestamps, status, contentType, chatText,
        // filePath, chatType, number, the four report flags, read, retryCnt. readFromParcel must
        // read the same types at the same positions, because a string read as an int misaligns
        // everything after it.
        dest.writeInt(id);
        dest.writeString(messageId);
        dest.writeInt(groupId);
        dest.writeLong(timestamp);
        dest.writeLong(timestampNetwork);
        dest.writeInt(status);
        dest.writeString(contentType);
        dest.writeString(chatText);
        dest.writeString(filePath);
        dest.writeInt(chatType);
        dest.writeString(number);
        dest.writeInt(deliveryRequired);
        dest.writeInt(displayedRequired);
        dest.writeInt(deliverySent);
        dest.writeInt(displayedSent);
        dest.writeInt(read);
        dest.writeInt(retryCnt);
	}

	public NgnEventLongChat(Parcel in){
        readFromParcel(in);
    }
	
    public NgnEventLongChat(){}

	public void readFromParcel(Parcel in) {
        id = in.readInt();
        messageId = in.readString();
        groupId = in.readInt();
        timestamp = in.readLong();
        timestampNetwork = in.readLong();
        status = in.readInt();
        contentType = in.readString();
        chatText = in.readString();
        filePath = in.readString();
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

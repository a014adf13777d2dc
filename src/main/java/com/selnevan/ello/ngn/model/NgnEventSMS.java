/*
 * Models one SMS message with its id, text, type, status, thread and group, and moves it through
 * an Android Parcel. The MESSAGE_TYPE constants name the int values 0 to 6. writeToParcel and
 * readFromParcel share one field order, and CREATOR uses the Parcel constructor.
 */
package com.selnevan.ello.ngn.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.LinkedHashSet;

public class NgnEventSMS implements android.os.Parcelable {

    public static final int MESSAGE_TYPE_ALL = 0;
    public static final int MESSAGE_TYPE_INBOX = 1;
    public static final int MESSAGE_TYPE_SENT = 2;
    public static final int MESSAGE_TYPE_DRAFT = 3;
    public static final int MESSAGE_TYPE_OUTBOX = 4;
    public static final int MESSAGE_TYPE_FAILED = 5;
    public static final int MESSAGE_TYPE_QUEUED = 6;
    public static final Parcelable.Creator<NgnEventSMS> CREATOR = new Parcelable.Creator<NgnEventSMS>() {
        @Override
        public NgnEventSMS createFromParcel(Parcel in) {
            return new NgnEventSMS(in);
        }

        @Override
        public NgnEventSMS[] newArray(int size) {
            return new NgnEventSMS[size];
        }
    };
    public int id;
    public int messageId;
    public long timestamp;
    public String smsText;
    public int smsType;
    public String number;
    public int status;
    public int locked;
    public int read;
    public int smsPath;
    public int retryCnt;
    public int groupId;
    public int threadId;
    public int isGroupSMS;
    public String failedUri;
    public int contactId;
    /**
     * memberList and unreadCount are not written to the parcel, so after a round trip they are
     * null and 0.
     */
    public LinkedHashSet<NgnPhoneNumber> memberList;
    public int unreadCount;

    public NgnEventSMS() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order is id, messageId, timestamp, text, type, number, smsPath, then status, locked,
        // read, retryCnt, groupId, threadId, isGroupSMS, failedUri, contactId. smsPath sits before
        // status here even though it is declared after read, and readFromParcel copies that.
        dest.writeInt(id);
        dest.writeInt(messageId);
        dest.writeLong(timestamp);
        dest.writeString(smsText);
        dest.writeInt(smsType);
        dest.writeString(number);
        dest.writeInt(smsPath);
        dest.writeInt(status);
        dest.writeInt(locked);
        dest.writeInt(read);
        dest.writeInt(retryCnt);
        dest.writeInt(groupId);
        dest.writeInt(threadId);
        dest.writeInt(isGroupSMS);
        dest.writeString(failedUri);
        dest.writeInt(contactId);
    }

    public void readFromParcel(Parcel in) {
        id = in.readInt();
        messageId = in.readInt();
        timestamp = in.readLong();
        smsText = in.readString();
        smsType = in.readInt();
        number = in.readString();
        smsPath = in.readInt();
        status = in.readInt();
        locked = in.readInt();
        read = in.readInt();
        retryCnt = in.readInt();
        groupId = in.readInt();
        threadId = in.readInt();
        isGroupSMS = in.readInt();
        failedUri = in.readString();
        contactId = in.readInt();

    }
    
    /**
     * CREATOR uses this constructor to build and fill an instance in one call. readFromParcel can
     * also refill an existing object.
     */
    public NgnEventSMS(Parcel in){
        readFromParcel(in);
    }

}

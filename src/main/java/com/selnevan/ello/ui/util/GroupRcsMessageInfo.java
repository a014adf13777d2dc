/*
 * Carries one group message (attachment, text, timestamp, message id and group id) across a
 * Parcel. CREATOR rebuilds an object through the Parcel constructor, which fills every field by
 * calling readFromParcel. writeToParcel produces the matching sequence on the sending side.
 */
package com.selnevan.ello.ui.util;

import android.os.Parcel;
import android.os.Parcelable;

import com.selnevan.ello.ui.model.AttachmentInfo;

public class GroupRcsMessageInfo implements Parcelable {

    int mGroupId;
    String mMessageId;
    /**
     * Used by CREATOR; the Parcel must be positioned at data written by writeToParcel.
     */
    public GroupRcsMessageInfo(Parcel in) {
        readFromParcel(in);
    }

    public GroupRcsMessageInfo(AttachmentInfo info, String message,
                               String messageId, long timestamp, int groupId) {
        mAttachmentInfo = info;
        mMessage = message;
        mTimestamp = timestamp;
        mMessageId = messageId;
        mGroupId = groupId;
    }

    public static final Parcelable.Creator<GroupRcsMessageInfo> CREATOR = new Parcelable.Creator<GroupRcsMessageInfo>() {
        public GroupRcsMessageInfo createFromParcel(Parcel in) {
            return new GroupRcsMessageInfo(in);
        }

        public GroupRcsMessageInfo[] newArray(int size) {
            return new GroupRcsMessageInfo[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Fields are written in this order: attachment, message, timestamp, message id, group id. readFromParcel
     * must read them in exactly the same order, or every later value is misread.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Passes 0 rather than the incoming flags, so the attachment is always written without
        // them.
        dest.writeParcelable(mAttachmentInfo, 0);
        dest.writeString(mMessage);
        dest.writeLong(mTimestamp);
        dest.writeString(mMessageId);
        dest.writeInt(mGroupId);
    }

    private void readFromParcel(Parcel in) {

        // The class loader lets readParcelable find the concrete attachment class; a null
        // attachment written earlier comes back as null.
        ClassLoader cl = getClass().getClassLoader();

        mAttachmentInfo = in.readParcelable(cl);
        mMessage = in.readString();
        mTimestamp = in.readLong();
        mMessageId = in.readString();
        mGroupId = in.readInt();
    }

    /**
     * These three fields are part of the parceled state even though they are declared after the
     * methods.
     */
    AttachmentInfo mAttachmentInfo;
    String mMessage;
    long mTimestamp;

}

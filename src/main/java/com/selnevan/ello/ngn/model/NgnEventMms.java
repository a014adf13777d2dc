/*
 * Models one MMS message, with box constants, a DeliveryStatus enum, and fields for text, subject,
 * attachment, thread, group and content URIs. It moves through an Android Parcel by writing some
 * of its fields in a fixed order that readFromParcel reads back. The attachment travels as a
 * nested Parcelable.
 */
package com.selnevan.ello.ngn.model;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.selnevan.ello.ui.model.AttachmentInfo;

import java.util.LinkedHashSet;
import java.util.List;

public class NgnEventMms implements android.os.Parcelable{

    public static final int MESSAGE_BOX_INBOX = 1;
    public static final int MESSAGE_BOX_SENT = 2;
    public static final int MESSAGE_BOX_DRAFTS = 3;
    public static final int MESSAGE_BOX_OUTBOX = 4;
    public static final int MESSAGE_BOX_FAILED = 5;
    public static final Parcelable.Creator<NgnEventMms> CREATOR = new Parcelable.Creator<NgnEventMms>() {
        @Override
        public NgnEventMms createFromParcel(Parcel in) {
            return new NgnEventMms(in);
        }

        @Override
        public NgnEventMms[] newArray(int size) {
            return new NgnEventMms[size];
        }
    };
    public int id;
	public int pduId;
    public long timestamp;
	public String mmsText;
	public AttachmentInfo mAttachmentInfo;
	public int mmsType;
	public String mmsSubject;
    public String number;
    public int status;

    public int locked;
    public int read;
    public int size;
    public long expTime;
    public int threadId;
    public int isGroupMMS;
    public int groupId;
    public int contactId;
    public Uri partUri;
	public LinkedHashSet<NgnPhoneNumber> memberList;
    public Uri contentUri;
    public List<Uri> textContentUriList;
    public String contentType;
    public enum DeliveryStatus{NONE,INFO,FAILED,PENDING,RECEIVED}
    public String contentUrl;
    public int unreadCount;

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Only the scalar and string fields through contactId, plus mAttachmentInfo, enter the
		// parcel. partUri, memberList, contentUri, textContentUriList, contentType, contentUrl and
		// unreadCount are not written, so an instance rebuilt by CREATOR holds null or 0 in them.
		dest.writeInt(id);
		dest.writeInt(pduId);
		dest.writeLong(timestamp);
        dest.writeString(mmsText);
        dest.writeInt(mmsType);
        dest.writeString(mmsSubject);
        dest.writeString(number);
        dest.writeInt(status);
        // Written as a nested Parcelable with flags 0. writeParcelable accepts a null
        // mAttachmentInfo, which comes back as null.
        dest.writeParcelable(mAttachmentInfo,0);
        dest.writeInt(locked);
        dest.writeInt(read);
        dest.writeInt(size);
        dest.writeLong(expTime);
        dest.writeInt(threadId);
        dest.writeInt(isGroupMMS);
        dest.writeInt(groupId);
        dest.writeInt(contactId);
	}

	public NgnEventMms(Parcel in){
        readFromParcel(in);
    }
	
    public NgnEventMms(){}

	public void readFromParcel(Parcel in) {
		// The loader of this class is passed to readParcelable so the AttachmentInfo class can be
		// found when the nested object is rebuilt. It must be read at the same position it was
		// written, right after status.
		ClassLoader loader = getClass().getClassLoader();
		id = in.readInt();
		pduId = in.readInt();
		timestamp = in.readLong();
        mmsText = in.readString();
        mmsType = in.readInt();
        mmsSubject = in.readString();
        number = in.readString();
        status = in.readInt();
        mAttachmentInfo = (AttachmentInfo) in.readParcelable(loader);
        locked = in.readInt();
        read = in.readInt();
        size = in.readInt();
        expTime = in.readLong();
        threadId = in.readInt();
        isGroupMMS = in.readInt();
        groupId = in.readInt();
        contactId = in.readInt();
	}

}

/*
 * A Parcelable holding one draft's recipients, text, attachment uri and type, contact id, number
 * and thread (group) id. Callers use it to carry that data to BaseDraftHelperService.
 * writeToParcel and the Parcel constructor must keep the same field order. contactId and groupId
 * default to -1, which the helper reads as not yet known.
 */
package com.sellalor.wificall.message;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.selnevan.ello.ngn.model.NgnPhoneNumber;

import java.util.ArrayList;

public class DraftsMessageModel implements Parcelable {
    /**
     * May be null. The parcel writes a flag byte first, so null and an empty list stay distinct
     * after a round trip.
     */
    private ArrayList<NgnPhoneNumber> mMemberList;
    private Uri mAttachmentUri;
    private String mMessage;
    /**
     * getConversationDetail tests for exactly -1 to choose the group lookup, so other non-positive
     * values count as a contact id there.
     */
    private int mContactId = -1;
    private int mGroupId = -1;
    private NgnPhoneNumber mNumber;
    public String mAttachmentType;

    public DraftsMessageModel() {
    }

    /**
     * Reads in writeToParcel's order: flag, list, uri, type, message, contactId, number, groupId.
     * Reordering either side shifts every later field.
     */
    protected DraftsMessageModel(Parcel in) {
        if (in.readByte() == 0x01) {
            mMemberList = new ArrayList<NgnPhoneNumber>();
            in.readList(mMemberList, NgnPhoneNumber.class.getClassLoader());
        } else {
            mMemberList = null;
        }
        // readValue pairs with writeValue, which records a type marker, so a null uri or number
        // comes back as null.
        mAttachmentUri = (Uri) in.readValue(Uri.class.getClassLoader());
        mAttachmentType = in.readString();
        mMessage = in.readString();
        mContactId = in.readInt();
        mNumber = (NgnPhoneNumber) in.readValue(NgnPhoneNumber.class.getClassLoader());
        mGroupId = in.readInt();
    }

    public ArrayList<NgnPhoneNumber> getMemberList() {
        return mMemberList;
    }

    public void setMemberList(final ArrayList<NgnPhoneNumber> memberList) {
        this.mMemberList = memberList;
    }

    public Uri getAttachmentUri() {
        return mAttachmentUri;
    }

    public void setAttachmentUri(final Uri attachmentUri) {
        this.mAttachmentUri = attachmentUri;
    }

    public String getMessage() {
        return mMessage;
    }

    public void setMessage(final String message) {
        this.mMessage = message;
    }


    public int getContactId() {
        return mContactId;
    }

    public void setContactId(final int contactId) {
        this.mContactId = contactId;
    }

    public NgnPhoneNumber getNgnPhoneNumber() {
        return mNumber;
    }

    public void setNgnPhoneNumber(final NgnPhoneNumber number) {
        this.mNumber = number;
    }

    public int getGroupId() {
        return mGroupId;
    }

    public void setGroupId(final int groupId) {
        this.mGroupId = groupId;
    }

    public void setAttachmentType(final String attachmentType) {
        this.mAttachmentType = attachmentType;
    }

    public String getAttachmentType() {
        return mAttachmentType;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Flag 0 means null with nothing after it; flag 1 is followed by the list.
        if (mMemberList == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeList(mMemberList);
        }
        dest.writeValue(mAttachmentUri);
        dest.writeString(mAttachmentType);
        dest.writeString(mMessage);
        dest.writeInt(mContactId);
        dest.writeValue(mNumber);
        dest.writeInt(mGroupId);
    }

    /**
     * Bundle.getParcelable uses CREATOR to rebuild the model, which is why the service sets the
     * class loader first.
     */
    public static final Parcelable.Creator<DraftsMessageModel> CREATOR = new Parcelable.Creator<DraftsMessageModel>() {
        @Override
        public DraftsMessageModel createFromParcel(Parcel in) {
            return new DraftsMessageModel(in);
        }

        @Override
        public DraftsMessageModel[] newArray(int size) {
            return new DraftsMessageModel[size];
        }
    };
}

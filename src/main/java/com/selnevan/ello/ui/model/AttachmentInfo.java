/*
 * Bundles an attachment's type string, its model and an image path into one Parcelable, so the set
 * can be passed between Android components. writeToParcel and readFromParcel walk the three fields
 * in the same order, and that order is the whole wire format. The static getAttachmentType turns a
 * MIME-like content type into an integer code by asking each model class's type test in turn.
 */
package com.selnevan.ello.ui.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.selnevan.ello.activation.dto.KinLog;

public class AttachmentInfo implements Parcelable {

	private static final String TAG = "SmartChat:AttachmentInfo";

	// Codes returned by getAttachmentType
	public static final int IMAGE_ATTACHMENT = 1;
	public static final int VIDEO_ATTACHMENT = 2;
	public static final int AUDIO_ATTACHMENT = 3;
	public static final int CONTACT_ATTACHMENT = 4;
	public static final int UNKNOWN_ATTACHMENT = 6;
	public static final int TEXT_ATTACHMENT = 7;

	public String mAttachmentType;
	public IAttachmentModel mAttachmentModel;
	public String mAttachmentImagePath;

	/**
	 * The type tests run in order and the first match wins. A null input returns 8 and a location
	 * match returns 5; neither value has a named constant in this class.
	 */
	public static int getAttachmentType(String contentType) {

		KinLog.d(TAG, "Enter getAttachmentType: contentType : " + contentType);

		// 8 when no content type is given
		int type = 8;

		if (contentType != null) {
			if (ImageAttachmentModel.isImageType(contentType))
				type = 1;
			else if (VideoAttachmentModel.isVideoType(contentType))
				type = 2;
			else if (AudioAttachmentModel.isAudioType(contentType))
				type = 3;
			else if (ContactAttachmentModel.isContactType(contentType))
				type = 4;
			else if (LocationAttachmentModel.isLocationType(contentType))
				type = 5;
			else if (TextAttachmentModel.isTextType(contentType))
				type = 7;
			else
				// unknown content type
				type = 6;
		}

		return type;
	}

	public AttachmentInfo() {

	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {

		dest.writeString(mAttachmentType);
		// Writes the model through its own Parcelable CREATOR, so it is read back as its concrete
		// model class.
		dest.writeParcelable(mAttachmentModel, 0);
		dest.writeString(mAttachmentImagePath);
	}

	public AttachmentInfo(Parcel in) {
		readFromParcel(in);
	}

	public void readFromParcel(Parcel in) {

		// readParcelable needs a class loader that can find the concrete model class named in the
		// parcel.
		ClassLoader classLoader = getClass().getClassLoader();
		// Must read in the same order writeToParcel writes: type, then model, then path.
		mAttachmentType = in.readString();
		mAttachmentModel = in.readParcelable(classLoader);
		mAttachmentImagePath = in.readString();

	}

	public static final Parcelable.Creator<AttachmentInfo> CREATOR = new Parcelable.Creator<AttachmentInfo>() {
		public AttachmentInfo createFromParcel(Parcel _in) {
			return new AttachmentInfo(_in);
		}

		public AttachmentInfo[] newArray(int size) {
			return new AttachmentInfo[size];
		}
	};

}

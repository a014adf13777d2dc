/*
 * Carries a file path, a number, a size and a row id. It flattens them into an Android Parcel in
 * the order id, path, number, size, and readFromParcel reads them back in that same order.
 */
package com.selnevan.ello.ngn.model;

import android.os.Parcel;
import android.os.Parcelable;

public class NgnEventDeferred implements android.os.Parcelable{

    public static final Parcelable.Creator<NgnEventDeferred> CREATOR = new Parcelable.Creator<NgnEventDeferred>() {
        @Override
        public NgnEventDeferred createFromParcel(Parcel in) {
            return new NgnEventDeferred(in);
        }

        @Override
        public NgnEventDeferred[] newArray(int size) {
            return new NgnEventDeferred[size];
        }
    };
    public int id;
	public String filePath;
    public String number;
    /**
     * size is an int and travels through writeInt and readInt, so a value above Integer.MAX_VALUE
     * cannot be held here.
     */
    public int size;

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(id);
		dest.writeString(filePath);
		dest.writeString(number);
		dest.writeInt(size);
	}

	public NgnEventDeferred(Parcel in){
        readFromParcel(in);
    }
	
    public NgnEventDeferred(){}

	public void readFromParcel(Parcel in) {
		id = in.readInt();
		filePath = in.readString();
        number = in.readString();
		size = in.readInt();
	}

}

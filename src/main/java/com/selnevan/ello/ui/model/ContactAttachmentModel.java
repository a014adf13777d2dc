/*
 * Wraps a contact card attachment as a content URI plus a vCard content type, so it can travel in
 * a parcel and be copied to a file. Two constructors set the type to "text/x-vCard", built either
 * from a URI or from an MMS part id. The plain-URI constructor leaves the type null. The parcel
 * format is the URI followed by the type string. copyFile streams the URI's bytes into a file and
 * logs errors instead of throwing them. The private name lookup picks its column by checking
 * whether the URI belongs to MMS.
 */
package com.selnevan.ello.ui.model;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.selnevan.ello.activation.dto.KinLog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ContactAttachmentModel implements IAttachmentModel {

	private final static String TAG = "SmartChat:ContactAttachmentModel";
	private Uri contactUri = null;
	private String contentType;
	/**
	 * getAttachmentName always returns this fixed label, not the contact's real name.
	 */
	private final String contactName = "Contact";

	public ContactAttachmentModel(Context context, Uri uri) {
		this.contactUri = uri;
		this.contentType = "text/x-vCard";
	}

	public ContactAttachmentModel(Context context, String path) {
		this.contactUri = Uri.parse("content://mms/part/" + path);
		this.contentType = "text/x-vCard";
	}

	/**
	 * contentType stays null here, so getAttachmentContentType returns null for objects built this
	 * way.
	 */
	public ContactAttachmentModel(Uri uri) {
		this.contactUri = uri;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {

		// The read order in readFromParcel must match: URI first, then content type.
		dest.writeParcelable(contactUri, 0);
		dest.writeString(contentType);
	}

	public ContactAttachmentModel(Parcel in) {
		readFromParcel(in);
	}

	public void readFromParcel(Parcel in) {

		ClassLoader classLoader = getClass().getClassLoader();
		contactUri = in.readParcelable(classLoader);
		contentType = in.readString();

	}

	public static final Parcelable.Creator<ContactAttachmentModel> CREATOR = new Parcelable.Creator<ContactAttachmentModel>() {
		public ContactAttachmentModel createFromParcel(Parcel _in) {
			return new ContactAttachmentModel(_in);
		}

		public ContactAttachmentModel[] newArray(int size) {
			return new ContactAttachmentModel[size];
		}
	};

	public Bitmap getImageBitmap() {
		return null;
	}

	@Override
	public Uri getAttachmentUri() {

		return contactUri;
	}

	@Override
	public String getAttachmentName() {

		// return the contactName
		return contactName;

	}

	@Override
	public Bitmap getAttachmentBitmap() {

		return null;
	}

	/**
	 * Returns null if the query gives no cursor or no rows. Otherwise it reads only the first row.
	 */
	private String getContactName(final Context context, final Uri uri) {
		String name = null;

		// query for everything (name)
		ContentResolver cr = context.getContentResolver();
		Cursor cursor = cr.query(uri, null, null, null, null);

		try {
			if (null != cursor && cursor.getCount() > 0) {
				// A fresh cursor sits before the first row, so this moves it onto row one.
				cursor.moveToNext();

				if (isMmsUri(uri)) {
					// MMS part rows keep the name in the "cl" column. Other providers use
					// "display_name".
					name = cursor.getString(cursor.getColumnIndex("cl"));
				} else {
					name = cursor
							.getString(cursor
									.getColumnIndex("display_name"));
				}
			}
		} finally {
			// Closing in finally frees the cursor even when a column read throws.
			if (null != cursor) {
				cursor.close();
			}
		}

		return name;
	}

	private boolean isMmsUri(Uri uri2) {
		if (uri2 != null) {
			return uri2.getAuthority().startsWith("mms");
		}
		return false;
	}

	@Override
	public String getAttachmentContentType() {

		return contentType;
	}

	public static boolean isContactType(String contentType) {

		// The match is exact and case-sensitive, so "text/x-vcard" in lowercase returns false.
		return null != contentType
				&& contentType.equals("text/x-vCard");
	}

	/**
	 * Copies in 1024-byte chunks until read returns -1 at end of stream. Failures are only logged,
	 * so the caller gets no signal and may be left with a partly written destination file.
	 */
	@Override
	public void copyFile(Context context, Uri uri, File fileDestination,
			boolean isResizeRequired) 
	{

		InputStream inStream = null;
		OutputStream outStream = null;
		 
    	try {
         	ContentResolver cr = context.getContentResolver();
         	 
         	inStream = cr.openInputStream(uri);
         	outStream = new FileOutputStream(fileDestination);
         	byte[] buffer = new byte[1024];
         	int length;
         	//copy the file content in bytes 
         	while ((length = inStream.read(buffer)) > 0){
         	           
         		outStream.write(buffer, 0, length);
         	}
         	
         	KinLog.i(TAG, "File copied.");
         
        }catch(FileNotFoundException fnfe){
        	
        	KinLog.e(TAG, fnfe.getMessage() +" in the specified directory.");
        }catch(IOException ioe){
        	
        	KinLog.e(TAG, ioe.getMessage());
        }
    	finally
    	{
    		// Each stream is closed in its own try, so a failure while closing the input still
    		// lets the output be closed.
    		if(inStream!=null)
    		{
    			try {
					inStream.close();
				} catch (IOException e) {
					KinLog.e(TAG, e.getMessage());
				}
    		}
    		
    		if(outStream!=null)
    		{
    			 try {
    		           outStream.close();
			        } catch (IOException e) {
			        	
			        	KinLog.e(TAG, e.getMessage());
			        }
    		}
    	}
		
		

	}

}

/*
 * Holds the plain-text body of an MMS part and carries it across Parcels. The Context constructor
 * looks the part up in the MMS part provider and reads the body either inline from the row or by
 * streaming the part's stored data. The Parcel constructor and CREATOR rebuild an instance from
 * the content type and text that writeToParcel wrote, in that order. Its content type is always
 * the text/plain constant, and its display name is the text body itself.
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

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

/**
 * This is the class for modeling the text attachment.
 */
public class TextAttachmentModel implements IAttachmentModel
{
	/**
	 * The text body for the text attachment type.
	 */
	private String text;
	
	/**
	 * Tag to be used for debugging/logging purpose.
	*/
	private static final String TAG = "SmartChat:TextAttachmentModel";
		
	/**
	 * Constant declaring the content type as text.
	 */
	public static final String TEXT_TYPE = "text/plain";
	
	/**
	 * The mms part String declaration.
	 */
	private static final String CONTENT_MMS_PART = "content://mms/part/";
	
	/**
	 * Constructor for text attachment.
	 */
	public TextAttachmentModel(Parcel source) {
	    // Rebuilds the fields from a Parcel written by writeToParcel, so the read order in
	    // readFromParcel must mirror the write order.
	    readFromParcel(source);
	}
	
	@Override
	public int describeContents() {
	    return 0;
	}

	/**
	 * The content type of the attachment.
	 */
	private String contentType;

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The order contentType then text must match readFromParcel; swapping either side would
		// put the text into contentType.
		dest.writeString(contentType);
		dest.writeString(text);
	}
	
    public void readFromParcel(Parcel in) {
        contentType = in.readString();
        text = in.readString();
    }
    
	/**
	 * Constructor for text attachment.
	 */
	public TextAttachmentModel(Context context, String mmsPartId) {
		// Loads the body when the object is built, so text is null if the part row is missing or
		// the query returns no cursor.
		text = getText(context, mmsPartId);
	}
	
	/**
	 * Text attachments have no URI.
	 * @return null
	 */
	@Override
	public Uri getAttachmentUri() {
		return null;
	}
	
	/**
	 * Get the text from the part identified by mmsPartId.
	 * @param context
	 * @param mmsPartId
	 * @return
	 */
	private String getText(Context context, String mmsPartId) {
		
		KinLog.i(TAG, "Enter getText: partId : " + mmsPartId);
		Uri partURI  = Uri.parse(CONTENT_MMS_PART + mmsPartId);
		String textBody = null;
		ContentResolver cr = context.getContentResolver();
		Cursor cursor = cr.query(partURI, null, null, null, null);
		try {
			if (cursor != null) {
				if (cursor.getCount() > 0) {
					// Only the first row is read; a part id matches at most the one part it names.
					cursor.moveToNext();
					String path = cursor.getString(cursor.getColumnIndex("_data"));
					// A non-null _data column means the body is kept as stored data and must be
					// streamed; otherwise it sits inline in the text column.
					if (path != null) {
						textBody = getMmsText(mmsPartId, context);
					} else {
						textBody = cursor.getString(cursor.getColumnIndex("text"));
					}
				}
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		
		KinLog.i(TAG, "Exit getText:");
		
		return textBody;
	}
	
	/**
	 * Get the text body of MMS using id.
	 * @param id
	 * @return
	 */
	private String getMmsText(String id, Context context) {
		
		ContentResolver resolver = context.getContentResolver();
		Uri partURI = Uri.parse(CONTENT_MMS_PART + id);
		InputStream is = null;
		StringBuilder sb = new StringBuilder();
		try{
			is = resolver.openInputStream(partURI);
			if (is != null) {
				InputStreamReader isr = new InputStreamReader(is, "UTF-8");
				BufferedReader reader = new BufferedReader(isr);
				// readLine strips line terminators, so a newline is appended between lines.
				String temp = reader.readLine();
				// Lines are joined with '\n' and nothing is added after the last one, so "a\nb\n"
				// comes back as "a\nb".
				while (temp != null) {
					sb.append(temp);
					temp = reader.readLine();
					if (temp != null) {
						sb.append('\n');
					}
				 }
			}
		}catch(IOException e){} 
		finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					//empty
				}
			}
		}
		// An IOException while reading ends the loop quietly, so the result is whatever was read
		// so far, possibly an empty string, but never null.
		return sb.toString();
	}

	
	@Override
	public String getAttachmentName() {
		// The name shown for a text attachment is the whole body text.
		return text;
	}

	@Override
	public Bitmap getAttachmentBitmap() {
		return null;
	}

	@Override
	public String getAttachmentContentType() {
		return TEXT_TYPE;
	}

	@Override
	public void copyFile(Context context, Uri src, File dest, boolean resize)
	{
		InputStream is = null;
		OutputStream os = null;
		try {
			ContentResolver cs = context.getContentResolver();
			    is = cs.openInputStream(src); 
			    os = new FileOutputStream(dest);
			    byte[] buff = new byte[1024];
			    int len;
			    // Bytes are copied unchanged in 1 KB chunks until read returns no more data; the
			    // resize flag is not used.
			    while( (len = is.read(buff)) > 0 ) {
			        os.write(buff, 0, len);
			    }
			    KinLog.i(TAG,"File copied.");
			} catch (FileNotFoundException ex) {
				KinLog.e(TAG, ex.getMessage() + " in the specified directory.");
			    // The finally block still runs before this return, so any stream that was opened
			    // gets closed.
			    return;
			} catch (IOException e) {
				KinLog.e(TAG, e.getMessage());
			} finally {
				if (is != null) {
					try {
						is.close();
					} catch (IOException e) {
						KinLog.e(TAG, e.getMessage());
					}
				}
				if (os != null) {
					try {
						os.close();
					} catch (IOException e) {
						KinLog.e(TAG, e.getMessage());
					}
				}
			}
	}

	
	public static boolean isTextType(String contentType) {
		// Only an exact, case-sensitive match counts, so "Text/Plain", "text/html" and null all
		// give false.
		return  contentType != null && contentType.equals(TEXT_TYPE);

	}
	
	/**
	 * Used by Parcel readers to rebuild instances through the Parcel constructor.
	 */
	public static final Parcelable.Creator<TextAttachmentModel> CREATOR = new Parcelable.Creator<TextAttachmentModel>() {
        public TextAttachmentModel createFromParcel(Parcel in) {
            return new TextAttachmentModel(in);
        }

        public TextAttachmentModel[] newArray(int size) {
            return new TextAttachmentModel[size];
        }
    };
}

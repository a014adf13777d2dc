/*
 * Models an audio attachment as a URI, a display name and a MIME type. These are filled from a
 * file URI's extension, from a content provider's type and name columns, or from an MMS part row.
 * The three fields are written to and read from a Parcel in the same order, and the bitmap
 * accessor returns null. copyFile streams the source bytes into a destination file and deletes a
 * partial file when reading or writing fails.
 */
package com.selnevan.ello.ui.model;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import com.selnevan.ello.activation.dto.KinLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * This is the class for modeling the audio attachment. It has no bitmap.
 */
public class AudioAttachmentModel implements IAttachmentModel {

	private static final String TAG = "SmartChat:AudioAttachmentModel";

	private static final String AUDIO_PREFIX = "audio/";
	private static final String APPLICATION_OGG = "application/ogg";

	private Uri audioUri = null;
	/**
	 * Stays "Audio" whenever readName finds no usable column, for example when the query returns a
	 * null cursor or no row.
	 */
	private String audioName = "Audio";
	private String contentType;

	/**
	 * Convenience constructor for a temporary instance; only the URI is set.
	 */
	public AudioAttachmentModel(Uri inUri) {
		audioUri = inUri;
	}

	/**
	 * Audio picked for sending.
	 */
	public AudioAttachmentModel(Context inContext, Uri inUri) {
		audioUri = inUri;
		ContentResolver resolver = inContext.getContentResolver();
		// A null scheme means a bare path such as "/sdcard/a.mp3". No provider is queried here:
		// "mp3" is mapped to its MIME type, and the type stays null when the extension has no
		// mapping.
		if (inUri.getScheme() == null || ContentResolver.SCHEME_FILE.equals(inUri.getScheme())) {
			audioName = inUri.getLastPathSegment();
			contentType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
					MimeTypeMap.getFileExtensionFromUrl(inUri.toString()));
		} else {
			// For content URIs the provider supplies the type, and the name comes from its
			// DISPLAY_NAME column with "name" as the fallback.
			contentType = resolver.getType(inUri);
			readName(resolver, inUri, OpenableColumns.DISPLAY_NAME);
		}
		KinLog.d(TAG, "New AudioModel : " + audioName + " " + contentType + " " + inUri);
	}

	/**
	 * Received MMS part.
	 */
	public AudioAttachmentModel(Context inContext, String inPartId, String type) {
		// The caller supplies the type because only the name is read from the part row.
		contentType = type;
		audioUri = Uri.parse("content://mms/part/" + inPartId);
		readName(inContext.getContentResolver(), audioUri, "cl");
	}

	public AudioAttachmentModel(Parcel source) {
		readFromParcel(source);
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Write order must match readFromParcel.
		dest.writeParcelable(audioUri, 0);
		dest.writeString(audioName);
		dest.writeString(contentType);
	}

	public void readFromParcel(Parcel in) {
		// Reads in the order writeToParcel wrote: URI, then name, then type.
		audioUri = in.readParcelable(getClass().getClassLoader());
		audioName = in.readString();
		contentType = in.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/** Takes the name from the first row's column, falling back to "name" (MMS parts). */
	private void readName(ContentResolver resolver, Uri uri, String column) {
		Cursor c = resolver.query(uri, null, null, null, null);
		if (c == null) {
			return;
		}
		try {
			if (c.moveToFirst()) {
				int index = c.getColumnIndex(column);
				// Falls back when the column is absent (index -1) or holds null in the first row.
				if (index < 0 || c.getString(index) == null) {
					index = c.getColumnIndex("name");
				}
				if (index >= 0 && c.getString(index) != null) {
					audioName = c.getString(index);
				}
			}
		} finally {
			c.close();
		}
	}

	@Override
	public Uri getAttachmentUri() {
		return audioUri;
	}

	@Override
	public String getAttachmentName() {
		return audioName;
	}

	@Override
	public Bitmap getAttachmentBitmap() {
		return null;
	}

	@Override
	public String getAttachmentContentType() {
		return contentType;
	}

	/**
	 * True for audio/* types (amr, 3gpp, mpeg/mp3, wav, ogg, aac, midi...) and application/ogg.
	 */
	public static boolean isAudioType(String contentType) {
		if (contentType == null) {
			return false;
		}
		// Lower-casing lets "AUDIO/AMR" match as "audio/amr". "application/ogg" matches exactly,
		// while "video/ogg" is rejected.
		String type = contentType.toLowerCase();
		return type.startsWith(AUDIO_PREFIX) || type.equals(APPLICATION_OGG);
	}

	/**
	 * Copies the raw bytes; isResizeRequired does not apply to audio.
	 */
	@Override
	public void copyFile(Context context, Uri src, File dest, boolean isResizeRequired) {
		InputStream is = null;
		OutputStream os = null;
		try {
			is = context.getContentResolver().openInputStream(src);
			os = new FileOutputStream(dest);
			// Copies 4096-byte chunks until read returns -1, writing only the len bytes actually
			// read.
			byte[] buff = new byte[4096];
			int len;
			while ((len = is.read(buff)) != -1) {
				os.write(buff, 0, len);
			}
			KinLog.i(TAG, "File copied.");
		} catch (IOException e) {
			KinLog.e(TAG, "copyFile : " + e);
			// Removes the truncated copy. The IOException is not rethrown, so a caller sees only
			// that dest is absent.
			if (dest.exists() && !dest.delete()) {
				KinLog.e(TAG, "copyFile : could not delete " + dest);
			}
		} finally {
			// Each stream is closed in its own try so that a failing input close still lets the
			// output close.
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

	/**
	 * Parcelable requires this CREATOR to rebuild instances through the Parcel constructor.
	 */
	public static final Parcelable.Creator<AudioAttachmentModel> CREATOR = new Parcelable.Creator<AudioAttachmentModel>() {
		public AudioAttachmentModel createFromParcel(Parcel in) {
			return new AudioAttachmentModel(in);
		}

		public AudioAttachmentModel[] newArray(int size) {
			return new AudioAttachmentModel[size];
		}
	};
}

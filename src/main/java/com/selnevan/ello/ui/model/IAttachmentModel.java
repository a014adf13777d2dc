/*
 * Shared contract for attachment kinds. Each one can be parcelled and reports a name, URI, bitmap
 * and content type, and each can copy its content into a file, which may raise a message-size
 * exception.
 */
package com.selnevan.ello.ui.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Parcelable;

import com.selnevan.ello.ui.util.ExceedMessageSizeException;

import java.io.File;

public interface IAttachmentModel extends Parcelable {

	Bitmap getAttachmentBitmap();

	String getAttachmentName();

	Uri getAttachmentUri();

	void copyFile(Context context, Uri uri, File fileDestination, boolean isResizeRequired) throws ExceedMessageSizeException;

	String getAttachmentContentType();

}

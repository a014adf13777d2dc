package com.selnevan.ello.ui.model;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import com.selnevan.ello.activation.dto.KinLog;
import com.selnevan.ello.ngn.NgnEngine;
import com.selnevan.ello.ngn.utils.NgnConfigurationEntry;
import com.selnevan.ello.ui.util.ExceedMessageSizeException;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * This is the class for modeling the image attachment.
 */
public class ImageAttachmentModel implements IAttachmentModel {

	private static final String TAG = "SmartChat:ImageAttachmentModel";

	private static final String IMAGE_PREFIX = "image/";
	private static final String IMAGE_PNG = "image/png";

	/** Longest side of the decoded bitmap; larger images are subsampled. */
	private static final int MAX_BITMAP_SIDE = 1280;

	/** Smallest longest side copyFile scales down to before it gives up. */
	private static final int MIN_COMPRESSED_SIDE = 160;

	private Uri imageUri = null;
	private String imageName = "Image";
	private String contentType;
	private Bitmap bitmap;
	/** Size in bytes of the image data, 0 when unknown. */
	private long size;

	/**
	 * Convenience constructor for a temporary instance; only the URI is set.
	 */
	public ImageAttachmentModel(Uri inUri) {
		imageUri = inUri;
	}

	/**
	 * Image picked for sending (gallery, document or file URI).
	 */
	public ImageAttachmentModel(Context inContext, Uri inUri) {
		this(inContext, inUri, null);
	}

	/**
	 * Image at a URI, e.g. a received RCS file; contentType null takes it from the provider or the
	 * image data.
	 */
	public ImageAttachmentModel(Context inContext, Uri inUri, String inContentType) {
		imageUri = inUri;
		contentType = inContentType;
		ContentResolver resolver = inContext.getContentResolver();
		if (contentType == null && !isFileUri(inUri)) {
			contentType = resolver.getType(inUri);
		}
		queryName(resolver, inUri);
		load(resolver);
	}

	/**
	 * MMS part. getAttachmentUri is null when the part does not exist.
	 */
	public ImageAttachmentModel(Context inContext, String inPartId) {
		this(inContext, inPartId, null);
	}

	public ImageAttachmentModel(Context inContext, String inPartId, String inContentType) {
		contentType = inContentType;
		ContentResolver resolver = inContext.getContentResolver();
		Uri partUri = Uri.parse("content://mms/part/" + inPartId);
		Cursor c = resolver.query(partUri, null, null, null, null);
		if (c == null) {
			KinLog.w(TAG, "No MMS part " + inPartId);
			return;
		}
		try {
			if (!c.moveToFirst()) {
				KinLog.w(TAG, "No MMS part " + inPartId);
				return;
			}
			imageUri = partUri;
			if (contentType == null) {
				contentType = getColumn(c, "ct");
			}
			String name = getColumn(c, "cl");
			if (name == null) {
				name = getColumn(c, "name");
			}
			if (name != null) {
				imageName = name;
			}
		} finally {
			c.close();
		}
		load(resolver);
	}

	public ImageAttachmentModel(Parcel source) {
		readFromParcel(source);
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Write order must match readFromParcel. The bitmap, up to MAX_BITMAP_SIDE square, is left
		// out to keep parcels small; an unparcelled instance has none.
		dest.writeParcelable(imageUri, 0);
		dest.writeString(contentType);
		dest.writeString(imageName);
		dest.writeLong(size);
	}

	public void readFromParcel(Parcel in) {
		ClassLoader loader = getClass().getClassLoader();
		imageUri = in.readParcelable(loader);
		contentType = in.readString();
		imageName = in.readString();
		size = in.readLong();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public Uri getAttachmentUri() {
		return imageUri;
	}

	@Override
	public String getAttachmentName() {
		return imageName;
	}

	@Override
	public Bitmap getAttachmentBitmap() {
		return bitmap;
	}

	@Override
	public String getAttachmentContentType() {
		return contentType;
	}

	public void setContentType(String inContentType) {
		contentType = inContentType;
	}

	/** Size in bytes of the image data, 0 when it could not be read. */
	public long getAttachmentSize() {
		return size;
	}

	public static boolean isImageType(String contentType) {
		return contentType != null && contentType.toLowerCase().startsWith(IMAGE_PREFIX);
	}

	/**
	 * A file path for a file, media or document URI, or null when the provider gives none.
	 */
	public static String getPath(Context context, Uri uri) {
		if (uri == null) {
			return null;
		}
		if (isFileUri(uri)) {
			return uri.getPath();
		}
		Uri queryUri = uri;
		if (DocumentsContract.isDocumentUri(context, uri)
				&& "com.android.providers.media.documents".equals(uri.getAuthority())) {
			// Document id "image:123" names row 123 of the media store.
			String docId = DocumentsContract.getDocumentId(uri);
			queryUri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
					Long.parseLong(docId.substring(docId.indexOf(':') + 1)));
		}
		Cursor c = context.getContentResolver().query(queryUri,
				new String[] { MediaStore.Images.Media.DATA }, null, null, null);
		if (c == null) {
			return null;
		}
		try {
			return c.moveToFirst() ? getColumn(c, MediaStore.Images.Media.DATA) : null;
		} finally {
			c.close();
		}
	}

	/**
	 * Copies the image to fileDestination. With isResizeRequired the image is re-encoded (PNG stays
	 * PNG, anything else becomes JPEG), lowering JPEG quality and then the dimensions until it fits
	 * the configured MMS size limit.
	 * @throws ExceedMessageSizeException when the image cannot be read or made small enough
	 */
	@Override
	public void copyFile(Context context, Uri uri, File fileDestination, boolean isResizeRequired)
			throws ExceedMessageSizeException {
		ContentResolver resolver = context.getContentResolver();
		if (!isResizeRequired) {
			InputStream is = null;
			OutputStream os = null;
			try {
				is = openStream(resolver, uri);
				os = new FileOutputStream(fileDestination);
				byte[] buffer = new byte[4096];
				int read;
				while ((read = is.read(buffer)) != -1) {
					os.write(buffer, 0, read);
				}
			} catch (IOException e) {
				KinLog.e(TAG, "copyFile : " + e);
			} finally {
				close(is);
				close(os);
			}
			return;
		}

		int maxSize = NgnEngine.getInstance().getConfigurationService()
				.getInt("MMS_MAX_FILE_SIZE_CONFIG_SETTINGS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", NgnConfigurationEntry.DEFAULT_MMS_MAX_FILE_SIZE_CONFIG_SETTINGS);
		BitmapFactory.Options bounds = readBounds(resolver, uri);
		Bitmap source = bounds == null ? null : decode(resolver, uri, bounds);
		if (source == null) {
			throw new ExceedMessageSizeException("Image cannot be decoded: " + uri);
		}
		boolean png = IMAGE_PNG.equalsIgnoreCase(contentType);
		Bitmap.CompressFormat format = png ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
		Bitmap current = source;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		while (true) {
			// PNG is lossless, so only smaller dimensions make it smaller.
			for (int quality = png ? 100 : 90; quality >= (png ? 100 : 40); quality -= 10) {
				out.reset();
				current.compress(format, quality, out);
				KinLog.d(TAG, "copyFile : " + current.getWidth() + "x" + current.getHeight()
						+ " quality " + quality + " -> " + out.size() + " bytes, limit " + maxSize);
				if (out.size() <= maxSize) {
					writeFile(fileDestination, out);
					return;
				}
			}
			int width = current.getWidth() * 3 / 4;
			int height = current.getHeight() * 3 / 4;
			if (Math.max(width, height) < MIN_COMPRESSED_SIDE) {
				throw new ExceedMessageSizeException("Image does not fit in " + maxSize + " bytes");
			}
			current = Bitmap.createScaledBitmap(current, width, height, true);
		}
	}

	private static void writeFile(File fileDestination, ByteArrayOutputStream data) throws ExceedMessageSizeException {
		OutputStream os = null;
		try {
			os = new FileOutputStream(fileDestination);
			data.writeTo(os);
		} catch (IOException e) {
			throw new ExceedMessageSizeException("Cannot write " + fileDestination + ": " + e);
		} finally {
			close(os);
		}
	}

	/** Reads size, content type (when unknown) and bitmap once imageUri is set. */
	private void load(ContentResolver resolver) {
		size = measure(resolver, imageUri);
		BitmapFactory.Options bounds = readBounds(resolver, imageUri);
		if (bounds != null) {
			if (contentType == null) {
				contentType = bounds.outMimeType;
			}
			bitmap = decode(resolver, imageUri, bounds);
		}
		KinLog.d(TAG, "Image " + imageUri + " type " + contentType + " size " + size + " bitmap " + bitmap);
	}

	private void queryName(ContentResolver resolver, Uri uri) {
		if (isFileUri(uri)) {
			imageName = uri.getLastPathSegment();
			return;
		}
		Cursor c = resolver.query(uri, null, null, null, null);
		if (c == null) {
			return;
		}
		try {
			if (c.moveToFirst()) {
				String name = getColumn(c, OpenableColumns.DISPLAY_NAME);
				if (name == null) {
					name = getColumn(c, "cl");
				}
				if (name != null) {
					imageName = name;
				}
			}
		} finally {
			c.close();
		}
	}

	private static boolean isFileUri(Uri uri) {
		return uri.getScheme() == null || ContentResolver.SCHEME_FILE.equals(uri.getScheme());
	}

	private static InputStream openStream(ContentResolver resolver, Uri uri) throws IOException {
		if (isFileUri(uri)) {
			return new FileInputStream(uri.getPath());
		}
		InputStream is = resolver.openInputStream(uri);
		if (is == null) {
			throw new IOException("No stream for " + uri);
		}
		return is;
	}

	private static long measure(ContentResolver resolver, Uri uri) {
		if (isFileUri(uri)) {
			return new File(uri.getPath()).length();
		}
		AssetFileDescriptor afd = null;
		try {
			afd = resolver.openAssetFileDescriptor(uri, "r");
			if (afd != null && afd.getLength() != AssetFileDescriptor.UNKNOWN_LENGTH) {
				return afd.getLength();
			}
		} catch (IOException | RuntimeException e) {
			KinLog.d(TAG, "No descriptor for " + uri + ": " + e);
		} finally {
			close(afd);
		}
		InputStream is = null;
		long total = 0;
		try {
			is = openStream(resolver, uri);
			byte[] buffer = new byte[8192];
			int read;
			while ((read = is.read(buffer)) != -1) {
				total += read;
			}
		} catch (IOException e) {
			KinLog.e(TAG, "Cannot read " + uri + ": " + e);
			total = 0;
		} finally {
			close(is);
		}
		return total;
	}

	/** Decodes the image, subsampled so that its longest side is at most MAX_BITMAP_SIDE. */
	private static Bitmap decode(ContentResolver resolver, Uri uri, BitmapFactory.Options bounds) {
		if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
			return null;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = 1;
		while (Math.max(bounds.outWidth, bounds.outHeight) / options.inSampleSize > MAX_BITMAP_SIDE) {
			options.inSampleSize *= 2;
		}
		InputStream is = null;
		try {
			is = openStream(resolver, uri);
			return BitmapFactory.decodeStream(is, null, options);
		} catch (IOException e) {
			KinLog.e(TAG, "Cannot decode " + uri + ": " + e);
		} catch (OutOfMemoryError oom) {
			KinLog.e(TAG, "Out of memory decoding " + uri);
		} finally {
			close(is);
		}
		return null;
	}

	private static BitmapFactory.Options readBounds(ContentResolver resolver, Uri uri) {
		InputStream is = null;
		try {
			is = openStream(resolver, uri);
			BitmapFactory.Options bounds = new BitmapFactory.Options();
			bounds.inJustDecodeBounds = true;
			BitmapFactory.decodeStream(is, null, bounds);
			return bounds;
		} catch (IOException e) {
			KinLog.e(TAG, "Cannot open " + uri + ": " + e);
			return null;
		} finally {
			close(is);
		}
	}

	private static String getColumn(Cursor c, String column) {
		int index = c.getColumnIndex(column);
		return index < 0 ? null : c.getString(index);
	}

	private static void close(Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (IOException e) {
				KinLog.e(TAG, e.getMessage());
			}
		}
	}

	public static final Parcelable.Creator<ImageAttachmentModel> CREATOR = new Parcelable.Creator<ImageAttachmentModel>() {
		public ImageAttachmentModel createFromParcel(Parcel in) {
			return new ImageAttachmentModel(in);
		}

		public ImageAttachmentModel[] newArray(int size) {
			return new ImageAttachmentModel[size];
		}
	};
}

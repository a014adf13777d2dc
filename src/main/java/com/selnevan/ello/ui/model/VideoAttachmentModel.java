/*
 * Describes a video attachment with its URI, display name, content type and a thumbnail bitmap.
 * Each constructor fills only part of the state. The sending constructor gets the name and content
 * type from a content query and builds the thumbnail from the MediaStore file path. The two
 * receiving constructors copy the video into a timestamped temporary file on external storage,
 * build a thumbnail from it and delete the copy. Parcelling carries only the URI, thumbnail and
 * content type. copyFile and isVideoType work apart from the instance state.
 */
package com.selnevan.ello.ui.model;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.selnevan.ello.activation.dto.KinLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.SoftReference;
import java.sql.Date;
import java.text.SimpleDateFormat;

/**
 * This is the class for modeling the video attachment.
 */
public class VideoAttachmentModel implements IAttachmentModel {
	/**
	 * Member for storing video attachment URI.
	 */
	private Uri videoUri = null;
	
	/**
	 * Member for storing video attachment name.
	 */
	private String videoName = "Video";
	
	/**
	 * Tag to be used for debugging/logging purpose.
	 */
	private static final String TAG = "SmartChat:VideoAttachmentModel";
	
	/**
	 * The Constant declaring the content type as Video.
	 */
	private static final String VIDEO_UNSPECIFIED = "video/*";
	private static final String VIDEO_3G2 = "video/3gpp2";
	private static final String VIDEO_3GPP = "video/3gpp";
	private static final String VIDEO_H263 = "video/h263";
	private static final String VIDEO_MP4 = "video/mp4";
	
	/**
	 * Member for storing the video thumbnail bitmap.
	 */
	private Bitmap thumbnail;
	
    /**
     * Variable for storing a SoftReference to cached thumbnail bitmap.
     */
	private SoftReference<Bitmap> mBitmapCache = new SoftReference<Bitmap>(null);
	
	
	/**
	 * The content type of the attachment.
	 */
	private String contentType;
	
	/**
	 * Directory for temporary video files.
	 */
	private static final File DIR = new File(Environment.getExternalStorageDirectory(), "smartchat");
	
	/**
	 * Temporary video file used for creating the thumbnail.
	 */
	File file = null;
	
	/**
	 * Constructor for creating video object used for sending.
	 * @param inContext
	 * @param inUri
	 */
	public VideoAttachmentModel(Context inContext, Uri inUri) {
		videoUri = inUri;
		// getVideoName also sets contentType from the mime_type column for non-MMS URIs, so this
		// call fills two fields.
		videoName = getVideoName(inContext, inUri);
		// getPath turns the content URI into a file path through the MediaStore DATA column,
		// because the thumbnail utility needs a path rather than a URI.
		thumbnail = ThumbnailUtils.createVideoThumbnail(getPath(inUri, inContext), MediaStore.Images.Thumbnails.MINI_KIND);
	}
	
	/**
	 * Constructor for creating video object used for receiving.
	 * @param inContext
	 * @param inUri
	 * @param type
	 */
	public VideoAttachmentModel(Context inContext, Uri inUri, String type) {
		// contentType must be set before getTmpFile, because the file extension is taken from it;
		// a null type would throw there.
		contentType = type;
		file = getTmpFile();
		thumbnail = getMmsVideoThumbnailForChat(inUri, inContext);	
	}

	/**
	 * Constructor for creating video object used for receiving.
	 * @param inContext
	 * @param inPartId
	 * @param type
	 */
	public VideoAttachmentModel(Context inContext, String inPartId, String type) {
		contentType = type;
		file = getTmpFile();
		// getMmsVideoThumbnail also stores the part URI in videoUri, so this constructor gets its
		// URI as a side effect.
		thumbnail = getMmsVideoThumbnail(inPartId, inContext);	
	}

	/**
	 * Convenience constructor for creating temporary instance. 
	 * @param inUri
	 */
	public VideoAttachmentModel(Uri inUri) {
		// Leaves thumbnail and contentType null and keeps the default name "Video".
		videoUri = inUri;
	}
	
	/**
	 * Constructor for video attachment.
	 */
	public VideoAttachmentModel(Parcel source) {
	    // videoName and file are not in the parcel, so a rebuilt instance has the default name
	    // "Video" and no temporary file.
	    readFromParcel(source);
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Write order URI, thumbnail, content type must match readFromParcel.
		dest.writeParcelable(videoUri, 0);
		dest.writeParcelable(thumbnail, 0);
		dest.writeString(contentType);
	}
		
    public void readFromParcel(Parcel in) {
        ClassLoader loader = getClass().getClassLoader();
        videoUri = in.readParcelable(loader);
        thumbnail = in.readParcelable(loader);
        contentType = in.readString();
    }
   
	@Override
	public int describeContents() {
	    return 0;
	}
	
	/**
	 * Get the temporary file for the video copy
	 * @return file
	 */
	private File getTmpFile() {
		Date timeNow = new Date(System.currentTimeMillis());
		SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd-HHmmss"); 
		KinLog.d(TAG, "TMP_DIR file path : "+ DIR.getAbsolutePath());
		DIR.mkdirs();
		// The name is the current time to the second plus "-video." plus the subtype, so
		// "video/mp4" gives a name ending in "-video.mp4".
		File tmpFile = new File(DIR, formatter.format(timeNow)+"-video."+ contentType.substring(contentType.lastIndexOf('/') + 1));
		KinLog.d(TAG, "tmpFile path : "+ tmpFile.getAbsolutePath());
		
		return tmpFile;
	}
	
	/**
	 * Get the thumbnail image from video
	 * @param _id
	 * @param context
	 * @return bitmap
	 */
	private Bitmap getMmsVideoThumbnail(String _id, Context context) {
	    
		KinLog.i(TAG, "Enter getMmsVideoThumbnail");
	    
	    InputStream is = null;
	    FileOutputStream os = null;
	    // Starts from the cached bitmap, so a failed copy returns that value instead of a new
	    // thumbnail.
	    Bitmap bitmap = mBitmapCache.get();
		ContentResolver resolver = context.getContentResolver();
		Uri partURI = Uri.parse("content://mms/part/" + _id);
		videoUri = partURI;
		try{
            is = resolver.openInputStream(partURI);
            // The part stream is copied to a real file because createVideoThumbnail accepts only a
            // file path.
            os = new FileOutputStream(file);
            byte[] buffer = new byte[4096];
            int read = -1;
            
            while ((read = is.read(buffer)) != -1) {
                os.write(buffer, 0, read);
            }
            bitmap = ThumbnailUtils.createVideoThumbnail(file.getAbsolutePath(),
                    MediaStore.Images.Thumbnails.MINI_KIND);
            // The copy is removed right after the thumbnail is made; the bitmap needs nothing more
            // from it.
            file.delete();
            if (bitmap != null) {
                mBitmapCache = new SoftReference<Bitmap>(bitmap);
            }
        } catch (java.io.IOException e) {
            KinLog.e(TAG, "Copying video part failed : " + e.getMessage());
            file.delete();
            
        } catch (OutOfMemoryError oom) {
            //empty
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    //empty
                }
            }
            if(os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                    //empty
                }
            }
        }
		
		KinLog.i(TAG, "Exit getMmsVideoThumbnail");
		return bitmap;
	}
	
	/**
	 * Get the thumbnail image from video
	 * @param uri
	 * @param context
	 * @return bitmap
	 */
	private Bitmap getMmsVideoThumbnailForChat(Uri uri, Context context) {
	    
		KinLog.i(TAG, "Enter getMmsVideoThumbnail");
	    
	    InputStream is = null;
	    FileOutputStream os = null;
	    Bitmap bitmap = mBitmapCache.get();
	    // The URI's path is opened as a local file directly, not through the content resolver, so
	    // it must name a readable file.
	    String uriPath = uri.getPath();	    
	    try{
	        File filePathDest = new File(uriPath);
            is = new FileInputStream(filePathDest);  
            os = new FileOutputStream(file);
            byte[] buffer = new byte[4096];
            int read = -1;
            
            while ((read = is.read(buffer)) != -1) {
                os.write(buffer, 0, read);
            }
            bitmap = ThumbnailUtils.createVideoThumbnail(file.getAbsolutePath(),
                    MediaStore.Images.Thumbnails.MINI_KIND);
            file.delete();
            if (bitmap != null) {
                mBitmapCache = new SoftReference<Bitmap>(bitmap);
            }
        } catch (java.io.IOException e) {
          KinLog.e(TAG, "Copying video file failed : " + e.getMessage());
          file.delete();
         } catch (OutOfMemoryError oom) {
           //empty
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    //empty
                }
            }
            if(os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                    //empty
                }
            }
        }
		
		KinLog.i(TAG, "Exit getMmsVideoThumbnail");
		return bitmap;
	}
	
	 public String getPath(Uri uri, Context context) {
	        String[] projection = { MediaStore.Images.Media.DATA };
	        String path = null;
	        // Reads the path from the DATA column of the first row; a null cursor gives a null
	        // path.
	        Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
	        if(cursor!=null){
	            try {
	                cursor.moveToFirst();
	                int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
	                path = cursor.getString(column_index);
	            } finally {
	                if (cursor != null) {
	                    cursor.close();
	                }
	            }
	        }else if(cursor != null) {
                cursor.close();
            }
	        return path;
	    }

	@Override
	public Uri getAttachmentUri() {
		return videoUri;
	}

	/**
	 * Helper method to get the video file name.
	 * @param inContext
	 * @param inUri
	 * @return
	 */
	private String getVideoName(Context inContext, Uri inUri) {
        String mSrc = null;
        ContentResolver cr = inContext.getContentResolver();
        Cursor c = cr.query(inUri, null, null, null, null);
        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    // For MMS parts the name comes from the "cl" column; other URIs take the last
                    // segment of _data, so "/sdcard/DCIM/clip.3gp" gives "clip.3gp".
                    if (isMmsUri(inUri)) {
                        mSrc = c.getString(c.getColumnIndexOrThrow("cl"));
                    } else {
                        String path = c.getString(c.getColumnIndexOrThrow("_data"));
                        mSrc = path.substring(path.lastIndexOf('/') + 1);

                        String mContentType = c.getString(c.getColumnIndexOrThrow("mime_type"));
                        // The field takes the mime_type value as read; the 3GPP check below
                        // changes only the local copy that is logged.
                        contentType = mContentType;
                        if (mContentType.equals(VIDEO_MP4)) {
                            // Treat .3gp/.3gpp/.3g2 files reported as mp4 as 3gpp
                            if (!TextUtils.isEmpty(mSrc)) {
                                int i = mSrc.lastIndexOf(".");
                                if (i != -1) {
                                    try {
                                        // For "clip.3gp", i points at the dot and the extension is
                                        // "3gp", which matches case-insensitively.
                                        String extension = mSrc.substring(i+1);
                                        if (!TextUtils.isEmpty(extension) &&
                                                (extension.equalsIgnoreCase("3gp") ||
                                                   extension.equalsIgnoreCase("3gpp") ||
                                                    extension.equalsIgnoreCase("3g2"))) {
                                            mContentType = VIDEO_3GPP;
                                        }
                                    } catch (IndexOutOfBoundsException e) {
										KinLog.e(TAG, "IndexOutOfBoundsException : " + e.toString());
                                    }
                                }
                            }
                        }
						KinLog.d(TAG, "New VideoModel created :  mSrc : " + mSrc + " mContentType : " + mContentType + " mUri : " + inUri);
                    }
                }

            } finally {
                c.close();
            }
        }
		
		return mSrc;
    }
	
    private boolean isMmsUri(Uri uri) {
        return uri != null && uri.getAuthority().startsWith("mms");
    }
	
	/**
	 * Get the video file name.
	 * @return
	 */
	@Override
	public String getAttachmentName() {
		return videoName;
	}
	
	@Override
	public Bitmap getAttachmentBitmap() {
		return thumbnail;
	}

	@Override
	public String getAttachmentContentType() {
		return contentType;
	}
	
	/**
	 * Video type check for determining the type of the assigned MMS.
	 * @param contentType The content type of the MMS.
	 * @return true if is video type, otherwise false.
	 */
	public static boolean isVideoType(String contentType) {
		// Only exact, case-sensitive matches against the five listed types count, so "video/webm"
		// and null give false.
		return  contentType != null &&  (
				contentType.equals(VIDEO_UNSPECIFIED)
			||	contentType.equals(VIDEO_3G2)
			||  contentType.equals(VIDEO_3GPP)
			||  contentType.equals(VIDEO_H263)
			||  contentType.equals(VIDEO_MP4));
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
			// Bytes are copied unchanged in 1 KB chunks; the resize flag is not used, and both
			// streams are closed in finally even after an error.
			while( (len = is.read(buff)) > 0 ) {
				os.write(buff, 0, len);
			}
			KinLog.i(TAG, "File copied.");
		} catch (FileNotFoundException ex) {
			KinLog.e(TAG, ex.getMessage() + " in the specified directory.");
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
    
	/**
	 * Used by Parcel readers to rebuild instances through the Parcel constructor.
	 */
	public static final Parcelable.Creator<VideoAttachmentModel> CREATOR = new Parcelable.Creator<VideoAttachmentModel>() {
        public VideoAttachmentModel createFromParcel(Parcel in) {
            return new VideoAttachmentModel(in);
        }

        public VideoAttachmentModel[] newArray(int size) {
            return new VideoAttachmentModel[size];
        }
    };

}

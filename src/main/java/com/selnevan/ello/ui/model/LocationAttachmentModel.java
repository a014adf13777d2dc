/*
 * Describes the device's current location as a text attachment. The Context constructor asks the
 * engine's location service for a fix, reverse-geocodes it, and keeps the first address as a
 * dash-joined name. Only that name goes into the parcel. The content type is the fixed word
 * "location", which isLocationType matches. The model has no URI or bitmap. copyFile streams from
 * a given URI into a file and logs failures instead of throwing them.
 */
package com.selnevan.ello.ui.model;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.selnevan.ello.activation.dto.KinLog;
import com.selnevan.ello.ngn.NgnEngine;
import com.selnevan.ello.ngn.services.INgnLocationService;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Locale;

public class LocationAttachmentModel implements IAttachmentModel {

	private final static String TAG = "SmartChat:LocationAttachmentModel";
	private String locationName;
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {

		dest.writeString(locationName);
	}
	
	public LocationAttachmentModel(Parcel in) {
		readFromParcel(in);
	}

	public void readFromParcel(Parcel in) {
	
        locationName = in.readString();
	}

	public static final Parcelable.Creator<LocationAttachmentModel> CREATOR = new Parcelable.Creator<LocationAttachmentModel>() {
		public LocationAttachmentModel createFromParcel(Parcel _in) {
			return new LocationAttachmentModel(_in);
		}

		public LocationAttachmentModel[] newArray(int size) {
			return new LocationAttachmentModel[size];
		}
	};

	

	/**
	 * locationName stays null when there is no fix, when geocoding throws, or when geocoding finds
	 * no address.
	 */
	public LocationAttachmentModel(Context context) {
		
		Geocoder gcd = new Geocoder(context, Locale.getDefault());
		List<Address> addresses = null;

		INgnLocationService locService = NgnEngine.getInstance().getLocationService();
		Location local = locService.getCurrentLocation();

		if (local != null) {
			try {
				// Up to 100 results are requested, but only the first is used.
				addresses = gcd.getFromLocation(local.getLatitude(), local.getLongitude(), 100);
			} catch (IOException e) {
				// Leaves addresses null, so the name is not set.
				e.printStackTrace();
			}

			StringBuilder returnAddress = new StringBuilder();
			
			if ((addresses != null) && (addresses.size() > 0)) {
				// String concatenation turns a null part into the text "null". For example,
				// feature "12" with no locality gives "12-null-" followed by the area and the
				// country.
				returnAddress.append(addresses.get(0).getFeatureName() + "-"
						+ addresses.get(0).getLocality() + "-"
						+ addresses.get(0).getAdminArea() + "-"
						+ addresses.get(0).getCountryName());

				KinLog.d(TAG, "Location is : " + returnAddress);
				locationName = returnAddress.toString();
			}
		}
	}

	@Override
	public Uri getAttachmentUri() {

		return null;
	}

	@Override
	public String getAttachmentName() {

		return locationName;
	}

	@Override
	public Bitmap getAttachmentBitmap() {

		return null;
	}

	@Override
	public String getAttachmentContentType() {

		// Fixed value for every instance, and the exact string isLocationType checks for.
		return "location";
	}

	public static boolean isLocationType(String contentType) {

		return null != contentType
				&& contentType.equals("location");
	}

	/**
	 * Same chunked copy as the contact model. Errors are logged, both streams are closed in
	 * finally, and nothing is thrown to the caller.
	 */
	@Override
	public void copyFile(Context context, Uri uri, File fileDestination, boolean isResizeRequired) {
		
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
    		// Each stream is closed in its own try, so a failure on the input still lets the
    		// output close.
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

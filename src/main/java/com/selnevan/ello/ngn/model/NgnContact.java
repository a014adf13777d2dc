/*
 * Models one address-book contact: its id, display name and name parts, phone numbers, photo
 * reference, and favorite and SmartChat flags. It can be passed between components as a
 * Parcelable. Phone numbers live in one list with mobile numbers pushed to the front, and the
 * primary-number, display-number and lookup helpers all read that list. The name helpers build a
 * first-name-first or last-name-first string from the five name parts and fall back to the stored
 * display name. Photos are read from the system contacts provider by contact id; the thumbnail is
 * cached on the object and the high-resolution one is decoded on each call.
 */
package com.selnevan.ello.ngn.model;

import android.content.ContentUris;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import com.selnevan.ello.activation.dto.KinLog;
import com.selnevan.ello.ngn.NgnApplication;
import com.selnevan.ello.ngn.utils.NgnListUtils;
import com.selnevan.ello.ngn.utils.NgnObservableObject;
import com.selnevan.ello.ngn.utils.NgnPredicate;
import com.selnevan.ello.ngn.utils.NgnStringUtils;
import com.selnevan.ello.ui.util.UIUtils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class NgnContact extends NgnObservableObject implements Parcelable 
{
    private static final String TAG = "SmartChat:NgnContact";
    
	private String mDisplayName;
	private List<NgnPhoneNumber> mPhoneNumbers;
	/**
	 * Contacts-provider row id; getPhoto and getPhotoBg append it to the Contacts content URI.
	 */
	private int mId;
	private String mSortinKey;
	private int mFavorite;
	
	/**
	 * Zero means no photo, and both photo getters skip the provider lookup in that case.
	 */
	private int mPhotoId;
	/**
	 * Thumbnail cache that getPhoto fills lazily; it is carried across parcels inside a Bundle.
	 */
	private Bitmap mPhoto;
	private int mIsSmartChatUser;
	private String mPrefix;
	private String mFirstName;
	private String mMiddleName;
	private String mLastName;
	private String mSuffix;
	
	/**
	 * Rebuilds contacts through the Parcel constructor; newArray returns an array whose slots
	 * start null.
	 */
	public static final Parcelable.Creator<NgnContact> CREATOR = new Parcelable.Creator<NgnContact>() {
		@Override
		public NgnContact createFromParcel(Parcel in) {
			return new NgnContact(in);
		}
		
		@Override
		public NgnContact[] newArray(int size) {
			return new NgnContact[size];
		}
	};
	
	
	/**
	 * readFromParcel uses this to rebuild each NgnPhoneNumber in the typed list through its Parcel
	 * constructor, so it must read exactly what NgnPhoneNumber writes.
	 */
	public static final Parcelable.Creator<NgnPhoneNumber> PHONE_NUMBER_CREATOR = new Parcelable.Creator<NgnPhoneNumber>() {
		
		@Override
		public NgnPhoneNumber createFromParcel(Parcel in) {
			return new NgnPhoneNumber(in);
		}
		
		@Override
		public NgnPhoneNumber[] newArray(int size) {
			return new NgnPhoneNumber[size];
		}
	};
	

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The field order here is the wire format. readFromParcel reads the same values in the
		// same order, so any field added, removed or moved must change in both methods, or every
		// later field is read shifted.
		dest.writeInt(this.mId);
		dest.writeString(this.mDisplayName);
		dest.writeTypedList(this.mPhoneNumbers);
		dest.writeInt(this.mPhotoId);
		// The photo goes in a Bundle under the key "photo" so the reading side fetches it by that
		// key; a null photo comes back as null.
		Bundle bundle = new Bundle();
		bundle.putParcelable("photo", this.mPhoto);
		dest.writeBundle(bundle);
		dest.writeInt(this.mFavorite);
		
		dest.writeString(this.mPrefix);
		dest.writeString(this.mFirstName);
		dest.writeString(this.mMiddleName);
		dest.writeString(this.mLastName);
		dest.writeString(this.mSuffix);
		
		dest.writeInt(this.mIsSmartChatUser);
	}
	
	@Override
	public int describeContents() {
		// Zero means the parcel holds no file descriptors or other special objects.
		return 0;
	}
	
	/**
	 * Rebuilds a contact from a parcel written by writeToParcel; the phone list is still null
	 * here, so readFromParcel creates it.
	 */
	public NgnContact(Parcel in) {
		readFromParcel(in);
	}
	
	public void readFromParcel(Parcel in) {
		
		this.mId = in.readInt();
		this.mDisplayName = in.readString();
		// readTypedList needs an existing list to fill
		if (this.mPhoneNumbers == null) {
			this.mPhoneNumbers = new ArrayList<NgnPhoneNumber>();
		}
		in.readTypedList(this.mPhoneNumbers, PHONE_NUMBER_CREATOR);
		this.mPhotoId = in.readInt();

		// The cast holds because writeToParcel stored either a Bitmap or null under this key.
		this.mPhoto = (Bitmap) in.readBundle().get("photo");
		this.mFavorite = in.readInt();
		
		this.mPrefix = in.readString();
		this.mFirstName = in.readString();
		this.mMiddleName = in.readString();
		this.mLastName = in.readString();
		this.mSuffix = in.readString();
		
		this.mIsSmartChatUser = in.readInt();
	}
	
	public NgnContact(int id, String displayName) {
		super();
		this.mId = id;
		this.mDisplayName = displayName;
		
		// Starts empty so the add methods and the list readers never see null.
		this.mPhoneNumbers = new ArrayList<NgnPhoneNumber>();
	}
	
	public int getId() {
		return mId;
	}
	
	public List<NgnPhoneNumber> getPhoneNumbers() {
		return this.mPhoneNumbers;
	}
	
	public String getPrimaryNumber() {
		// Takes the number of the first list entry that PhoneNumberFilterByAnyValid accepts. The
		// add methods put MOBILE entries at the front, so an accepted mobile number wins over
		// other types. A null lookup gives null.
		final NgnPhoneNumber primaryNumber = NgnListUtils.getFirstOrDefault(this.mPhoneNumbers, 
				new NgnPhoneNumber.PhoneNumberFilterByAnyValid());
		return (primaryNumber != null) ? primaryNumber.getNumber() : null;
	}
	
	public void addPhoneNumber(NgnPhoneNumber.PhoneType type, String number, String description){
		NgnPhoneNumber phoneNumber = new NgnPhoneNumber(type, number, description);
		// Mobile numbers go to index 0 and others to the end. Adding HOME a, MOBILE b, MOBILE c
		// yields [c, b, a], so the newest mobile comes first.
		if(type == NgnPhoneNumber.PhoneType.MOBILE){
			mPhoneNumbers.add(0, phoneNumber);
		}
		else{
			mPhoneNumbers.add(phoneNumber);
		}
	}
	
	public void addPhoneNumberWithE164Number(NgnPhoneNumber.PhoneType type, String number, String e164Number, String description){
		NgnPhoneNumber phoneNumber = new NgnPhoneNumber(type, number, e164Number, description);
		// Same ordering rule as addPhoneNumber, but the E.164 form is stored too.
		if(type == NgnPhoneNumber.PhoneType.MOBILE){
			mPhoneNumbers.add(0, phoneNumber);
		}
		else{
			mPhoneNumbers.add(phoneNumber);
		}
	}
	
	public void setDisplayName(String name) {
		this.mDisplayName = name;
		// Only this setter notifies observers, passing the new name; the name-part setters change
		// state silently.
		super.setChangedAndNotifyObservers(name);
	}
	
	public String getDisplayName() {
		// Null or empty names are replaced by NgnStringUtils.nullValue(), so callers get that
		// value instead of null.
		return NgnStringUtils.isNullOrEmpty(this.mDisplayName) ? NgnStringUtils.nullValue() : mDisplayName;
	}
	
	
	/**
	 * Returns the display name with the first name shown first.
	 * Used when UIUtils.isViewContactNameAsFirstNameFirst() is true.
	 */
	public String getDisplayByFirstName() {

	    KinLog.i(TAG, "Enter getDisplayByFirstName");
	    
	    String prefix = getPrefix();
	    String firstName = getFirstName();
	    String middleName = getMiddleName();
	    String lastName = getLastName();
	    String suffix = getSuffix();
	    
	    // A part is skipped when it is null, empty or the literal text null in any case;
	    // whitespace-only parts are kept. Parts are joined by a space and the suffix by a comma
	    // and space, so prefix Dr, first Ana, last Ruiz and suffix Jr give "Dr Ana Ruiz, Jr".
	    StringBuffer sb = new StringBuffer();
	    
	    // prefix
	    if (prefix != null && ! prefix.equalsIgnoreCase("null") && ! prefix.isEmpty() ) {
	    	sb.append(prefix);
	    } 
	    
	    // firstname
	    if (firstName != null && ! firstName.equalsIgnoreCase("null") && ! firstName.isEmpty() ) {
	    	// A separator is added only after an earlier part was written, so a missing prefix
	    	// leaves no leading space.
	    	if (sb.length() > 0) {
	    		sb.append(" ");
	    	} 
	    	sb.append(firstName);
	    } 
	    
	    // middlename
	    if (middleName != null && ! middleName.equalsIgnoreCase("null") && ! middleName.isEmpty() ) {
	    	if (sb.length() > 0) {
	    		sb.append(" ");
	    	} 
	    	sb.append(middleName);
	    }
	    
	    // last name
	    if (lastName != null && ! lastName.equalsIgnoreCase("null") && ! lastName.isEmpty() ) {
	    	if (sb.length() > 0) {
	    		sb.append(" ");
	    	} 
	    	sb.append(lastName);
	    }
	    
	    // suffix
	    if (suffix != null && ! suffix.equalsIgnoreCase("null") && ! suffix.isEmpty() ) {
	    	if (sb.length() > 0) {
	    		sb.append(", ");
	    	}
	    	sb.append(suffix);
	    } 
	    
	    String retVal;
	    
	    // With no usable parts, the result falls back to the stored display name, or to
	    // NgnStringUtils.nullValue() when that is null or empty, as getDisplayName does.
	    if(sb.length()>0) {
	    	retVal = sb.toString();
	    }
	    else if((NgnStringUtils.isNullOrEmpty(mDisplayName))) {
	    	retVal= NgnStringUtils.nullValue();
	    } else {
	    	retVal = mDisplayName;
	    }
		
	    KinLog.d(TAG, "displayName : " + retVal);

	    return retVal;
	}
	
	
	/**
	 * Returns the display name with the last name shown first.
	 * Used when UIUtils.isViewContactNameAsFirstNameFirst() is false.
	 */
	public String getDisplayByLastName() {

	    KinLog.i(TAG, "Enter getDisplayByLastName");
	    
	    String prefix = getPrefix();
	    String firstName = getFirstName();
	    String middleName = getMiddleName();
	    String lastName = getLastName();
	    String suffix = getSuffix();
	    
	    // Uses the same skip rules as getDisplayByFirstName, but the last name follows the prefix,
	    // and a comma and space come before the first name whenever anything was written before
	    // it. Prefix Dr, first Ana, middle Lee, last Ruiz and suffix Jr give "Dr Ruiz, Ana Lee,
	    // Jr".
	    StringBuffer sb = new StringBuffer();
	    
	    // prefix
	    if (prefix != null && ! prefix.equalsIgnoreCase("null") && ! prefix.isEmpty() ) {
	    	sb.append(prefix);
	    } 
	    
	    // last name
	    if (lastName != null && ! lastName.equalsIgnoreCase("null") && ! lastName.isEmpty() ) {
	    	if (sb.length() > 0) {
	    		sb.append(" ");
	    	} 
	    	sb.append(lastName);
	    }
	    
	    // firstname
	    if (firstName != null && ! firstName.equalsIgnoreCase("null") && ! firstName.isEmpty() ) {
	    	if (sb.length() > 0) {
	    		sb.append(",");
	    		sb.append(" ");
	    	} 
	    	sb.append(firstName);
	    } 
	    
	    // middlename
	    if (middleName != null && ! middleName.equalsIgnoreCase("null") && ! middleName.isEmpty() ) {
	    	if (sb.length() > 0) {
	    		sb.append(" ");
	    	} 
	    	sb.append(middleName);
	    }
	    
	    // suffix
	    if (suffix != null && ! suffix.equalsIgnoreCase("null") && ! suffix.isEmpty() ) {
	    	if (sb.length() > 0) {
	    		sb.append(", ");
	    	}
	    	sb.append(suffix);
	    } 
	    
	    String retVal;
	    
	    // Same fallback as getDisplayByFirstName when every part was skipped.
	    if(sb.length()>0) {
	    	retVal = sb.toString();
	    }
	    else if((NgnStringUtils.isNullOrEmpty(mDisplayName))) {
	    	retVal= NgnStringUtils.nullValue();
	    } else {
	    	retVal = mDisplayName;
	    }
		
	    KinLog.d(TAG, "displayName : " + retVal);

	    return retVal;
	}
	
	/**
	 * Returns the display name either First name first or last name first depending on UIUtils.isViewContactNameAsFirstNameFirst() flag
	 */
	public String getDisplayNameByOrder() {
		KinLog.i(TAG, "Enter getDisplayNameByOrder");
		// The global view setting is read on each call, so the result follows any later change to
		// that setting.
		return (UIUtils.isViewContactNameAsFirstNameFirst() ? getDisplayByFirstName() : getDisplayByLastName());
	} 
	

	public String getPrefix() {
		return mPrefix;
	}

	public String getFirstName() {
		return mFirstName;
	}

	public String getMiddleName() {
		return mMiddleName;
	}

	public String getLastName() {
		return mLastName;
	}

	public String getSuffix() {
		return mSuffix;
	}
	
    public void  setPhotoId(int photoId) {
        this.mPhotoId = photoId;
    }

	public void setPrefix(String prefix) {
		this.mPrefix = prefix;
	}

	public void setFirstName(String firstName) {
		this.mFirstName = firstName;
	}

	public void setMiddleName(String middleName) {
		this.mMiddleName = middleName;
	}

	public void setLastName(String lastName) {
		this.mLastName = lastName;
	}

	public void setSuffix(String suffix) {
		this.mSuffix = suffix;
	}
	
	/**
	 * Copies only the five name parts, not the display name, id or numbers, and notifies no
	 * observers; contact must be non-null.
	 */
	public void setDisplayNameInfo(NgnContact contact) {
 		this.mPrefix = contact.getPrefix();
		this.mFirstName = contact.getFirstName();
		this.mMiddleName = contact.getMiddleName();
		this.mLastName = contact.getLastName();
		this.mSuffix = contact.getSuffix();
    }
	
    public Bitmap getPhoto() {
        // Loads the thumbnail only when a photo id is set and nothing is cached yet; after a
        // successful decode, later calls return the cached bitmap without querying the provider.
        if(mPhotoId != 0 && null == mPhoto) {
        	InputStream photoDataStream = null;
        	try {
                final Uri contactPhotoUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, mId);
                KinLog.d(TAG, "contactPhotoUri : " + contactPhotoUri);
                // The photo is located by the contact id, not the photo id. A null stream leaves
                // mPhoto null, so the next call queries again.
                photoDataStream = ContactsContract.Contacts.openContactPhotoInputStream(NgnApplication.getContext().getContentResolver(), contactPhotoUri);

                if (photoDataStream != null) {  
                    mPhoto = BitmapFactory.decodeStream(photoDataStream);
            		photoDataStream.close();
                }
            } catch (Exception e) { 
                e.printStackTrace();
            }
        }
        return this.mPhoto;
    }
    
    public Bitmap getPhotoBg() {
        // Unlike getPhoto, nothing is cached: each call opens and decodes the photo again, so
        // callers should keep the result.
        Bitmap mPhotoBg = null;
        if (mPhotoId != 0) {
            try {
                final Uri contactPhotoUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, mId);
                KinLog.d(TAG, "contactPhotoUri : " + contactPhotoUri);
            	// The true argument asks the provider for the high-resolution display photo when
            	// one exists.
            	InputStream photoDataStream = ContactsContract.Contacts.openContactPhotoInputStream(NgnApplication.getContext().getContentResolver(), contactPhotoUri, true);

                if (photoDataStream != null) {
                    mPhotoBg = BitmapFactory.decodeStream(photoDataStream);
                    photoDataStream.close();

                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return mPhotoBg;
    }
    
    public String getDisplayNumber(){
    	KinLog.i(TAG, "Enter getDisplayNumber");
    	
    	// An empty or missing list gives null, not the UNKNOWN marker used below.
    	if (mPhoneNumbers == null || mPhoneNumbers.size() == 0) {
    	    KinLog.e(TAG, "mPhoneNumbers == null || mPhoneNumbers.size() == 0");
    	    return null;
    	}
    	
    	// Returned when numbers exist but none is mobile, home or work; a list holding only an
    	// OTHER-type number yields UNKNOWN.
    	String mPhoneNumber = "UNKNOWN";
		
    	// Keyed by Android phone type, so when several numbers share a type, the last one in list
    	// order replaces the others.
    	HashMap<Integer, NgnPhoneNumber> phoneNumberMap = new HashMap<Integer, NgnPhoneNumber>();
    	for(NgnPhoneNumber item : mPhoneNumbers){
    	    phoneNumberMap.put(item.getAndroidPhoneType(), item);
    	}
    	
    	// prefer mobile, then home, then work
    	NgnPhoneNumber mNgnPhoneNumber = phoneNumberMap.get(Phone.TYPE_MOBILE);
    	// For numbers [HOME x, WORK y] the mobile key is missing, so the home branch picks x ahead
    	// of y.
    	if (mNgnPhoneNumber != null) {
    	    mPhoneNumber = mNgnPhoneNumber.getNumber();
    	} else {
    	    NgnPhoneNumber mNgnPhoneNumber2 = phoneNumberMap.get(Phone.TYPE_HOME);
    	    if (mNgnPhoneNumber2 != null) {
    		mPhoneNumber = mNgnPhoneNumber2.getNumber();
    	    } else {
    		NgnPhoneNumber mNgnPhoneNumber3 = phoneNumberMap.get(Phone.TYPE_WORK);
    		if (mNgnPhoneNumber3 != null) {
    	    	mPhoneNumber = mNgnPhoneNumber3.getNumber();
    		}
    	    }
    	}
    	
    	KinLog.d(TAG, "Returning mPhoneNumber : " + mPhoneNumber);
    	return mPhoneNumber;
    }
    
    /**
     * Matches a contact when any of its numbers equals the given one under NgnPhoneNumber.isEqual;
     * a contact with no numbers never matches.
     */
    public static class ContactFilterByAnyPhoneNumber implements NgnPredicate<NgnContact> 
	{
		private final String mPhoneNumber;
		
		public ContactFilterByAnyPhoneNumber(final String phoneNumber){
			this.mPhoneNumber = phoneNumber;
		}
		
		@Override
		public boolean apply(NgnContact contact) {
			for(NgnPhoneNumber phoneNumer : contact.getPhoneNumbers()){
				if(NgnPhoneNumber.isEqual(this.mPhoneNumber, phoneNumer.getNumber())){
					return true;
				}
			}
			return false;
		}
	}

    /**
     * Stored as an int and parcelled as it is; no range is checked here.
     */
    public void setFavorite(int favorite) {
    	this.mFavorite = favorite;
    }
    public int getFavorite() {
    	return this.mFavorite;
    }

    public int getPhotoId() {
    	return this.mPhotoId;
    }
    public boolean isPhoneNumberPartOf(String phNo) {
    	boolean retRes = false;
    	// Null or blank input returns false at once. The match is a plain case-insensitive compare
    	// of the stored number and does not go through NgnPhoneNumber.isEqual, so the same number
    	// written with different formatting does not match. The first match ends the scan.
    	if(phNo == null || phNo.trim().equals("")) {
    		return retRes;
    	}
    	Iterator<NgnPhoneNumber> it = this.mPhoneNumbers.iterator();
    	while(it.hasNext()) {
    		NgnPhoneNumber eachNumber=  it.next();
    		if(eachNumber.getNumber().equalsIgnoreCase(phNo)) {
    			return true; //match found!
    		}
    	}
    	return retRes;
    }
    
    public void updatePhoneNumber(String phNo, boolean smartCharArg) {
    	// Same input check and matching as isPhoneNumberPartOf. Only the first matching entry gets
    	// the flag, later duplicates keep theirs, and with no match nothing changes.
    	if(phNo == null || phNo.trim().equals("")) {
    		return;
    	}
    	Iterator<NgnPhoneNumber> it = this.mPhoneNumbers.iterator();
    	while(it.hasNext()) {
    		NgnPhoneNumber eachNumber=  it.next();
    		if(eachNumber.getNumber().equalsIgnoreCase(phNo)) {
    			eachNumber.setIsSmartChat(smartCharArg);
    			return;
    		}
    	}
    	
    }
	public void setSortingKey(String sortinKey)
	{
		// Kept only in memory; writeToParcel does not include this key.
		this.mSortinKey = sortinKey;
	}
    
	public String getSortingKey() 
	{
		return this.mSortinKey;
	}
	
	/*
	 * Sets the flag marking this contact as a SmartChat user.
	 */
	public void setIsSmartUser(int val) {
		this.mIsSmartChatUser = val;
	}
	
	/*
	 * Gets the flag marking this contact as a SmartChat user.
	 */
	public int getIsSmartUser() {
		return this.mIsSmartChatUser;
	}
}

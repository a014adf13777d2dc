/*
 * Fills the ambiguous-contact dialog's list with one row per NgnAmbiguousEvent, each showing the
 * contact photo and display name. MultiContactAlertDialogFragment builds this adapter, adds the
 * sorted events, and calls getView directly to measure one row's height. Tapping the photo opens
 * the contact in the system contacts viewer. Tapping the name starts ConversationDetailFragment
 * with the contact's name and id, and also the dialed number and call settings when the dialog
 * came from the ad hoc dialer. Either tap then dismisses the dialog and notifies the caller's
 * listener if one was given.
 */
package com.sellalor.wificall.ui;

import android.content.ActivityNotFoundException;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.sellalor.wificall.R;
import com.selnevan.ello.activation.dto.KinLog;
import com.selnevan.ello.ngn.NgnEngine;
import com.selnevan.ello.ngn.model.NgnAmbiguousEvent;
import com.selnevan.ello.ngn.model.NgnContact;

/*
 * Multi Contact List Adapter.
 */
public class MultiContactListAdapter extends ArrayAdapter<NgnAmbiguousEvent> {
	private static final String TAG = "SmartChat::MultiContactListAdapter";
	/**
	 * Dismisses the owning dialog. It is called without a null check, so the constructor must
	 * receive a non-null listener; the fragment always passes one.
	 */
	private final MultiContactAlertDialogFragment.DismissDialogClickListener mDismissDialogClickListener;
	/**
	 * Optional listener from whoever opened the dialog. It may be null and is checked before each
	 * call.
	 */
	private final MultiContactAlertDialogFragment.DismissDialogClickListener mCallerDismissListener;
	private final boolean mIsFromAdHocDialer;
	private final boolean mLaunchMo;
	private final int mCallCategory;
	/**
	 * Number the dialog was opened for. It is forwarded only when mIsFromAdHocDialer is true.
	 */
	private final String number;
	
	public MultiContactListAdapter(MultiContactAlertDialogFragment dialogFragment, 
            boolean isFromAdHocDialer,
            boolean launchMO,
            int callCategory,
            String number,
            MultiContactAlertDialogFragment.DismissDialogClickListener callerDismissDialogClickListener,
            MultiContactAlertDialogFragment.DismissDialogClickListener dismissDialogClickListener) {
        // The fragment's activity becomes the adapter's context, so the adapter must be built
        // while the fragment is attached, as it is in onCreateDialog.
        super(dialogFragment.getActivity(), R.layout.multi_contact_list_item_layout);
        KinLog.i(TAG, "MultiContactListAdapter()");
        mDismissDialogClickListener = dismissDialogClickListener;
        mIsFromAdHocDialer = isFromAdHocDialer;
        mLaunchMo = launchMO;
        mCallCategory = callCategory;
        mCallerDismissListener = callerDismissDialogClickListener; 
        this.number = number;
}
	
	@Override
	public View getView(final int position, final View convertView, ViewGroup parent) {
		KinLog.i(TAG, "getView()");
		View view = convertView;
		if(view == null) {
			LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(R.layout.multi_contact_list_item_layout, parent, false);
		}

		final NgnAmbiguousEvent item = getItem(position);
		ImageView photoView = (ImageView)view.findViewById(R.id.photo);
		TextView nameView = (TextView)view.findViewById(R.id.name);
				
		// A photo is looked up only for positive contact ids. A missing contact or a contact
		// without a photo falls back to the default picture.
		if (item.contactId > 0) {
            NgnContact contact = NgnEngine.getInstance().getContactService().getContactById(item.contactId);
            if(contact != null) {
                Bitmap bitmap = contact.getPhoto();
                if(bitmap != null) {
                	Bitmap bitmapContactPhoto = Utils.getRoundedCornerBitmap(bitmap, bitmap.getWidth(), bitmap.getHeight(), 1, 1);
                	photoView.setImageBitmap(bitmapContactPhoto);
                }
                else{
    	    		photoView.setImageResource(R.drawable.ic_contact_picture);
    	    	}
            } else{
        		photoView.setImageResource(R.drawable.ic_contact_picture);
        	}
		}
		photoView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				KinLog.i(TAG, "contactPhoto : onClick()");
				try {
					// Appends the id to the Contacts content URI; for example, id 42 yields that
					// URI with /42 on the end. If no viewer exists, the error is logged and the
					// dialog is still dismissed.
					Uri contactURI = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, item.contactId);
					Intent intentAddContact = new Intent(Intent.ACTION_VIEW, contactURI);
					getContext().startActivity(intentAddContact);
				}
				catch(ActivityNotFoundException e) {
					KinLog.e(TAG, "showAddContactActivity: " + e.toString());
				}
				// The dialog's own listener runs first, then the caller's, so both are told after
				// either tap.
				mDismissDialogClickListener.onDismissClick();
				if(mCallerDismissListener != null) {
					mCallerDismissListener.onDismissClick();
				}
			}
		});
		nameView.setText(item.displayName);
	    nameView.setOnClickListener(new View.OnClickListener() {	
	    	public void onClick(View v) { 
	    		KinLog.i(TAG, "contactName : onClick()");
	            Intent intent = new Intent(getContext(), ConversationDetailFragment.class);
				intent.putExtra("contact_name", item.displayName);
				intent.putExtra("contact_id", item.contactId);
	    		// These extras are sent only for ad hoc dialer launches; otherwise the target gets
	    		// just the name and id.
	    		if (mIsFromAdHocDialer) {
					intent.putExtra("number_dialed", number);
					intent.putExtra("launch_from_dialer", mLaunchMo);
					intent.putExtra("call_category", mCallCategory);
	    		}
	    		getContext().startActivity(intent);
				mDismissDialogClickListener.onDismissClick();
				if(mCallerDismissListener != null) {
					mCallerDismissListener.onDismissClick();
				}
	    	}
      	});
		return view;
	}
}

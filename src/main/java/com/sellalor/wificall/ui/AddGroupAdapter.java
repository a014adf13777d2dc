/*
 * Adapts NgnConversations items into rows for group members, each with a name, an optional
 * formatted number, a picture, a status icon and a delete button. getView reuses row views through
 * a ViewHolder, alternates background colours by position, and looks up device contact ids for
 * each number to decide what the row shows. Taps on the contact info or the picture go to
 * showContactActivity, which opens either the contact insert screen or a contact view. The delete
 * button passes the member's number to a listener supplied by the owning fragment.
 */
package com.sellalor.wificall.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sellalor.wificall.R;
import com.selnevan.ello.activation.dto.KinLog;
import com.selnevan.ello.ngn.NgnEngine;
import com.selnevan.ello.ngn.model.NgnConversations;
import com.selnevan.ello.ngn.model.NgnPhoneNumber;
import com.selnevan.ello.ui.util.FeaturesUtil;
import com.selnevan.ello.ui.util.UIUtils;

import java.util.List;

public class AddGroupAdapter extends ArrayAdapter<NgnConversations> {

	public static final String TAG = "SmartChat::AddGroupAdapter";
	private FragmentManager mFragmentManager;
	AddGroupFragment.DeleteMemberListener mDeleteMemberListener;

	public AddGroupAdapter(Context context, FragmentManager fragmentManager, AddGroupFragment.DeleteMemberListener deleteMemberListener) {
		// The adapter starts empty and gets its items through ArrayAdapter's add methods; getView
		// inflates the row layout itself.
		super(context,R.layout.add_group_message_list_item_layout);
		KinLog.d(TAG, "AddGroupAdapter()");
		this.mFragmentManager = fragmentManager;
		this.mDeleteMemberListener = deleteMemberListener;
	}

	/**
	 * Holds the row's child views, stored in the row's tag, so recycled rows skip repeated
	 * findViewById calls.
	 */
	static class ViewHolder {
		LinearLayout contactInfo;
		TextView contactName;
		TextView contactNumber;
		ImageView contactPicture;
		ImageButton deleteMember;
		ImageView elloStatus;
	}

	@SuppressLint("NewApi")
	@Override
	public View getView(final int position, View result, ViewGroup parent) {

		KinLog.i(TAG, "getView()");

		ViewHolder holder;
		
		// Recycled rows keep the previous item's view state, so a property stays as it was unless
		// this method sets it again.
		if(result == null) {
			LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			result = inflater.inflate(R.layout.add_group_message_list_item_layout, parent, false);
			
			holder = new ViewHolder();
			holder.contactInfo = (LinearLayout)result.findViewById(R.id.contact_info);
			holder.contactName = (TextView)result.findViewById(R.id.contact_name);
			holder.contactNumber = (TextView)result.findViewById(R.id.contact_number);
			holder.contactPicture = (ImageView)result.findViewById(R.id.contact_picture);
			holder.deleteMember = (ImageButton)result.findViewById(R.id.delete_member);
			holder.elloStatus = (ImageView)result.findViewById(R.id.ello_status);
			result.setTag(holder);
		}  else {
			holder = (ViewHolder)result.getTag();
		}
		

			// Even positions (0, 2, 4) get the even colour and odd positions get the odd one;
			// setBackground needs API 16, so older devices use setBackgroundDrawable.
			if (position % 2 == 0) {
				if (Build.VERSION.SDK_INT >= 16) {
					result.setBackground(getContext()
							.getResources()
							.getDrawable(R.color.converstion_list_even_bg));
				} else {
					result.setBackgroundDrawable(getContext()
							.getResources()
							.getDrawable(R.color.converstion_list_even_bg));
				}
			} else {
				if (Build.VERSION.SDK_INT >= 16) {
					result.setBackground(getContext()
							.getResources()
							.getDrawable(R.color.converstion_list_odd_bg));
				} else {
					result.setBackgroundDrawable(getContext()
							.getResources()
							.getDrawable(R.color.converstion_list_odd_bg));
				}
			}

		final NgnConversations conversationItem = getItem(position);
		// A null result means the lookup found no device contact for this number.
		List<Integer> contactIdList = UIUtils
				.getContactIdsForNgnPhoneNumber(new NgnPhoneNumber(
						conversationItem.number));

		holder.contactName.setVisibility(View.VISIBLE);
		holder.contactName.setText(conversationItem.displayName);

		// The number is hidden only when there is no stored contact id and no lookup match, since
		// the name already shows the raw number; otherwise the reformatted number appears under
		// the name.
		if (conversationItem.contactId <= 0 && contactIdList == null) {
			holder.contactNumber.setVisibility(View.GONE);
		} else {
			holder.contactNumber.setVisibility(View.VISIBLE);
			UIUtils utilObj = new UIUtils();
			holder.contactNumber.setText(utilObj
					.reformatString(conversationItem.number));
		}

		holder.contactInfo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				KinLog.i(TAG, "Click on ContactInfo ");
				showContactActivity(conversationItem);
			}
		});

		// Changes the background colour of the list item while it is touched.
		final View v = result;
		// Returning false lets the touch go on to the click listener, so the row is both
		// highlighted and clickable.
		holder.contactInfo.setOnTouchListener(new View.OnTouchListener() {
			Utils utilObj = new Utils();

			@Override
			public boolean onTouch(View view, MotionEvent event) {
				KinLog.d(TAG, "onTouch  event action = " + event.getAction());
				utilObj.changeItemColor(v, event, getContext());
				return false;
			}
		});

		// Disable member deletion when the group id is 1
		if (conversationItem.groupId == 1) {
			holder.deleteMember.setVisibility(View.GONE);
		}
		
		// The listener gets the number rather than the position, so the fragment identifies the
		// member by number.
		holder.deleteMember.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
               if(mDeleteMemberListener != null){
                    mDeleteMemberListener.onDeleteMember(conversationItem.number);
               }
			}

		});
		
		// Show always the contact picture
		holder.contactPicture.setVisibility(View.VISIBLE);
		
		
		if (conversationItem.contactId <= 0 && contactIdList == null) {
			if (conversationItem.contactId <= 0) {
					// An unknown number shows the add-contact placeholder and no status icon.
					holder.contactPicture.setImageResource(R.drawable.ic_add_contact_picture);
				holder.elloStatus.setVisibility(View.GONE);
			}
		} else {
			// Enable the Ello Icon only for Ello (Discoverable Users).
			if(NgnEngine.getInstance().getDatabaseService().isSmartChatUser(conversationItem.number) 
					&& FeaturesUtil.isDiscoveryFeatureSupported()) {
				holder.elloStatus.setVisibility(View.VISIBLE);
			} else {
				holder.elloStatus.setVisibility(View.GONE);
			}
			
			// Set Contact thumbnail picture
				holder.contactPicture.setImageBitmap(conversationItem.contactPicture);
		}

		
		/**
		 * 
		 * Show Contact Detail or Add Contact
		 * 
		 */
		holder.contactPicture.setOnClickListener(new View.OnClickListener() {
			AlertDialog alertDialog;
			@Override
			public void onClick(View v) {
				KinLog.i(TAG, "Click on ContactPicture ");
				KinLog.d(TAG, "conversationItem.isMultiContact : " + conversationItem.isMultiContact);
				showContactActivity(conversationItem);
			}
		});
		return result;
	}

	/**
	 * Runs the contact lookup again at tap time, so the result reflects the contacts at the moment
	 * of the click rather than when the row was drawn.
	 */
	private void showContactActivity(final NgnConversations conversationdetail) {
		KinLog.d(TAG, "conversationdetail.number : "
				+ conversationdetail.number);
		List<Integer> contactIdList = UIUtils
				.getContactIdsForNgnPhoneNumber(new NgnPhoneNumber(
						conversationdetail.number));
		try {
			// Unknown numbers open the contact insert screen prefilled with the number; several
			// matches open the first id from the lookup; otherwise the stored contactId is opened,
			// or the single matched id when no contactId is stored.
			if (conversationdetail.contactId <= 0 && contactIdList == null) {

				KinLog.i(TAG, "Add Contact Activity");
				Intent intentAddContact = new Intent(Intent.ACTION_INSERT,
						ContactsContract.Contacts.CONTENT_URI);
				intentAddContact.putExtra(ContactsContract.Intents.Insert.PHONE,
						conversationdetail.number);
				getContext().startActivity(intentAddContact);

			} else if (contactIdList != null && contactIdList.size() > 1) {
					// With more than one entry, the iterator's first element is the element at
					// index 0 of the lookup list.
					int firstMultiContactId = contactIdList.iterator().next();

					KinLog.i(TAG,
							"Contact exists launch multi contact detail activity firstContactId: "
									+ firstMultiContactId);

					Uri contactUri = ContentUris.withAppendedId(
							ContactsContract.Contacts.CONTENT_URI, firstMultiContactId);

					Intent intentDisplayContact = new Intent(Intent.ACTION_VIEW,
							contactUri);

					getContext().startActivity(intentDisplayContact);
			} else {
				
				KinLog.i(TAG, "Display Contact Activity");
				long displayContactId = conversationdetail.contactId;
				// Handles a single match when no contact id is stored: a contactId of 0 with a
				// list of [42] opens contact 42.
				if (displayContactId <= 0 && contactIdList != null && !contactIdList.isEmpty()) {
					displayContactId = contactIdList.get(0);
				}
				Uri contactUri = ContentUris.withAppendedId(
						ContactsContract.Contacts.CONTENT_URI, displayContactId);

				Intent intentDisplayContact = new Intent(Intent.ACTION_VIEW,
						contactUri);

				getContext().startActivity(intentDisplayContact);
			}
		} catch (ActivityNotFoundException e) {
			KinLog.e(TAG, "Contact Activity " + e.toString());
		}
	}
}

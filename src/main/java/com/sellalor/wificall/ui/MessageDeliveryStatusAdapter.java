/*
 * Binds each recipient's delivery detail of a message to a list row: a name, a photo, a badge for
 * the feature flag and a delivered mark. Rows are reused through a ViewHolder kept in the view's
 * tag, and rows alternate background color by position. The caller fills the adapter with clear
 * and add.
 */
package com.sellalor.wificall.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sellalor.wificall.R;
import com.selnevan.ello.activation.dto.KinLog;
import com.selnevan.ello.ngn.NgnEngine;
import com.selnevan.ello.ngn.model.NgnContact;
import com.selnevan.ello.ngn.model.NgnMessageDeliveryDetail;
import com.selnevan.ello.ui.util.FeaturesUtil;

public class MessageDeliveryStatusAdapter extends ArrayAdapter<NgnMessageDeliveryDetail> {
	
	/**
	 * Stored with setTag on a new row so a reused row skips the findViewById lookups.
	 */
	private static class ViewHolder {
		
		ImageView contactPhoto;
		ImageView deliveryState ;
		TextView contactName;
		LinearLayout contactInfo;
		
	}
	private static final String TAG = "SmartChat::MessageDeliveryStatusAdapter";
	
	
    public MessageDeliveryStatusAdapter(Context context) {
        super(context, R.layout.message_delivery_status_list_item_layout);
        KinLog.i(TAG, "MessageDeliveryStatusAdapter()");
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        
    	KinLog.i(TAG, "getView()");
    	
    		View listItem;
    		final ViewHolder holder;

    		// A new row is inflated only when no reused view is passed in.
    		if (convertView == null) {
    			LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    			listItem = inflater.inflate(R.layout.message_delivery_status_list_item_layout, parent, false);
      			holder = new ViewHolder();
      			holder.contactPhoto = (ImageView) listItem.findViewById(R.id.photo);
      			holder.contactName = (TextView) listItem.findViewById(R.id.name);
      			holder.deliveryState = (ImageView)listItem.findViewById(R.id.delivery_state);
      			holder.contactInfo = (LinearLayout)listItem.findViewById(R.id.contact_info);
    		
    			listItem.setTag(holder);
    		}
    		else{
    			
    			listItem = convertView; 
    			holder = (ViewHolder)listItem.getTag();
    		}


    		// Even positions get the even color and odd ones the odd color. For example, position
    		// 3 gives 3%2 = 1, so it is odd. The color is set on every bind because a reused row
    		// may carry the other one.
    		if(position%2==0){
    			// setBackground exists from JELLY_BEAN on. Older versions use
    			// setBackgroundDrawable.
    			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
    				listItem.setBackground(getContext().getResources().getDrawable(R.color.converstion_list_even_bg));
    			}
    			else{
    				listItem.setBackgroundDrawable(getContext().getResources().getDrawable(R.color.converstion_list_even_bg));
    			}
    		}else{
    			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
    				listItem.setBackground(getContext().getResources().getDrawable(R.color.converstion_list_odd_bg));
    			}
    			else{
    				listItem.setBackgroundDrawable(getContext().getResources().getDrawable(R.color.converstion_list_odd_bg));
    			}
    		}

    		NgnMessageDeliveryDetail messageDeliveryStatus = getItem(position);

    		// Looked up on each bind because the holder does not keep it.
    		ImageView elloUser = (ImageView) listItem.findViewById(R.id.ello_status);
    		// Shown only when the recipient flag and the feature check are both true.
    		if (messageDeliveryStatus.isSmartChatUser && FeaturesUtil.isDiscoveryFeatureSupported()) {
    			elloUser.setVisibility(View.VISIBLE);
    		}
    		else {
    			elloUser.setVisibility(View.GONE);
    		}
    		
    		holder.contactName.setText(messageDeliveryStatus.displayName );
			// A multi-contact row gets the group icon. A contactId above 0 uses the contact's
			// photo with rounded corners, or the plain contact icon when there is no photo or
			// rounding returns null. Zero or negative ids get the add-contact icon. Every branch
			// sets an image, so a reused row never keeps the old photo.
			if(messageDeliveryStatus.isMultiContact){
				holder.contactPhoto.setImageResource(R.drawable.ic_multiple_contacts_picture);
			}				
			else if(messageDeliveryStatus.contactId > 0){
				
				NgnContact ngnContact = NgnEngine.getInstance().getContactService().getContactById(messageDeliveryStatus.contactId);
				
				if(null != ngnContact && null != ngnContact.getPhoto()){
					Bitmap bitmap = Utils.getRoundedCornerBitmap(ngnContact.getPhoto(),ngnContact.getPhoto().getWidth(),ngnContact.getPhoto().getHeight(),1,1);
					
					if(null!=bitmap){
						holder.contactPhoto.setImageBitmap(bitmap);
					}
					else{
						
						holder.contactPhoto.setImageResource(R.drawable.ic_contact_picture);

					}
				}
				else{
					
					holder.contactPhoto.setImageResource(R.drawable.ic_contact_picture);
				}	
			}
			else{

				holder.contactPhoto.setImageResource(R.drawable.ic_add_contact_picture);
			}

			KinLog.d(TAG,"messageDeliveryStatus.isDelivered : " + messageDeliveryStatus.isDelivered);
			// isDelivered is an int. Only the value 1 shows the mark, and any other value hides
			// it.
			if (1 == messageDeliveryStatus.isDelivered) {
				holder.deliveryState.setVisibility(View.VISIBLE);
			}
			else {
				holder.deliveryState.setVisibility(View.GONE);
			}
    		
    		return listItem;
    }
}

/*
 * Renders search-result rows for an ad hoc message picker and turns a tap on a row into a chosen
 * contact number. getView binds each NgnConversations item in one of three ways, chosen by
 * eventType: 15 splits the display name around the typed snippet, 20 shows the name and splits the
 * phone number around the snippet, and any other value shows the name alone. Each bind also
 * attaches touch and click listeners that capture that item. The click path looks the contact up
 * in the engine's contact list and then hands a name, number and contact id to the
 * SelectNumberListener, through a chooser dialog when the contact has several numbers. Contact
 * photos are drawn with rounded corners and looked up in a small access-ordered map that
 * notifyDataSetChanged empties.
 */
package com.sellalor.wificall.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.telephony.PhoneNumberUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sellalor.wificall.R;
import com.sellalor.wificall.ui.factory.DialogFactory;
import com.selnevan.ello.activation.dto.KinLog;
import com.selnevan.ello.ngn.NgnEngine;
import com.selnevan.ello.ngn.model.NgnContact;
import com.selnevan.ello.ngn.model.NgnConversations;
import com.selnevan.ello.ngn.model.NgnPhoneNumber;
import com.selnevan.ello.ngn.utils.NgnObservableList;
import com.selnevan.ello.provider.ProviderUtil;
import com.selnevan.ello.ui.util.FeaturesUtil;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AddHocMessageListAdapter extends ArrayAdapter<NgnConversations>{

    private static final String TAG = "SmartChat::AddHocMessageListAdapter";
    /**
     * Receives the display name, number and contact id that a row click settles on.
     */
    private AdHocMessageFragment.SelectNumberListener		mSelectNumberListener;
    
    boolean isDiscovAuthEnabled = FeaturesUtil.isDiscoveryFeatureSupported();
    
    public AddHocMessageListAdapter(Context context, AdHocMessageFragment.SelectNumberListener selectNumberListener) {
        // The layout id passed to super is the same one that getView inflates itself.
        super(context, R.layout.ad_hoc_message_list_item_layout);
        KinLog.d(TAG, "AllConversationAdapter()");

        mSelectNumberListener = selectNumberListener;
    }

    private static final int CACHE_SIZE = 6;
    /**
     * Holds the child views looked up once when a row is inflated; it is stored as the row's tag
     * so a recycled row skips the findViewById calls.
     */
    public static class ViewHolder {
    	ImageView contactPhoto;
    	LinearLayout searchDetails;
    	LinearLayout relativeLayout;
    	TextView contactName;
    	TextView contactName1;
    	TextView contactName2;
    	TextView contactName3;
    	
    	TextView contactNum1;
    	TextView contactNum2;
    	TextView contactNum3;
    	ImageView elloUser;
    }
	@Override
	public void notifyDataSetChanged() {
        // super runs first, and the photo map is emptied afterwards so that a rebind cannot show a
        // photo kept for the old data; the clear is synchronized on the map itself.
        super.notifyDataSetChanged();

        // Clear cached contact photos so they are rebuilt
        if (mContactPhotoCache != null) {
            synchronized (mContactPhotoCache) {
                mContactPhotoCache.clear();
            }
        }
    }
	/**
	 * The third constructor argument true makes the map access-ordered, so each get moves an entry
	 * to the end, and removeEldestEntry drops the least recently used entry once there are more
	 * than CACHE_SIZE (6) entries.
	 */
	private LinkedHashMap<Integer, Bitmap> mContactPhotoCache = new LinkedHashMap<Integer, Bitmap> (10, 1.0f, true) { 
		@Override
		protected boolean removeEldestEntry(Map.Entry eldest) { 
			return size() > CACHE_SIZE;
		} 
	};
	/**
	 * Returns the map entry for contactId when there is one; otherwise it builds a rounded-corner
	 * bitmap at image's own width and height, so image must be non-null, which getView checks
	 * before calling.
	 */
	public Bitmap getCachedMessageItem(Bitmap image, int contactId) {
		KinLog.d(TAG, "Enter getCachedMessageItem contactId ="+contactId);
		Bitmap item = mContactPhotoCache.get(contactId);
		if(item == null) {
			item = Utils.getRoundedCornerBitmap(image,image.getWidth(), image.getHeight(), 1, 1); 
		}
		return item;
	}

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        KinLog.d(TAG, "getView()");
		ViewHolder holder = null;
		
    	// A null convertView means a fresh row to inflate and wire into a holder; otherwise the
    	// holder stored earlier in the tag is reused.
    	if (convertView == null) {
        	LayoutInflater mInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	    convertView = mInflater.inflate(R.layout.ad_hoc_message_list_item_layout, parent, false);
    	    
    	    holder = new ViewHolder();
    	    
    	    holder.relativeLayout = (LinearLayout)convertView.findViewById(R.id.serach_view);
			holder.contactPhoto = (ImageView) convertView.findViewById(R.id.search_list_photo);
			holder.searchDetails = (LinearLayout) convertView.findViewById(R.id.search_detail);
	    	holder.contactName1 = (TextView) convertView.findViewById(R.id.search_name1);
	    	holder.contactName2 = (TextView) convertView.findViewById(R.id.search_name2);
	    	holder.contactName3 = (TextView) convertView.findViewById(R.id.search_name3);
	    	holder.contactName = (TextView) convertView.findViewById(R.id.search_name);
	    	holder.contactNum1 = (TextView) convertView.findViewById(R.id.search_num1);
	    	holder.contactNum2 = (TextView) convertView.findViewById(R.id.search_num2);
	    	holder.contactNum3 = (TextView) convertView.findViewById(R.id.search_num3);
	    	holder.elloUser = (ImageView) convertView.findViewById(R.id.ello_status);
	    	
	    	convertView.setTag(holder);
        } else {
        	holder = (ViewHolder) convertView.getTag();
        }
        
    	final NgnConversations conversationItem = getItem(position);
		// Final copy of the row so the touch listener below can recolour it.
		final View v = convertView;
    	   	
    	// A nonzero rowColor is used as a drawable resource id for the row background, and zero
    	// falls back to the section header background.
    	if(0 != conversationItem.rowColor) {
    		KinLog.v(TAG, "0 != conversationItem.rowColor");
    		convertView.setBackgroundDrawable(this.getContext().getResources().getDrawable(conversationItem.rowColor));
    	}else {
    		KinLog.v(TAG, "0 == conversationItem.rowColor");
    		convertView.setBackgroundDrawable(this.getContext().getResources().getDrawable(R.drawable.section_header_background));
    	}

    	// Listeners are replaced on every bind, so a recycled row always acts on the item at its
    	// current position.
    	holder.searchDetails.setOnTouchListener(new View.OnTouchListener() {
    		Utils utilObj = new Utils();	
    		
    		@Override
    		public boolean onTouch(View view, MotionEvent event) {
    			KinLog.d(TAG, "onTouch  event action = "+event.getAction());
    			// the whole row view is recoloured, not only the touched child
    			this.utilObj.changeItemColor(v, event,getContext());
    			// Returning false leaves the touch unconsumed, so the click listener set later on
    			// the same view still receives the tap.
    			return false;
    		}
    	});
    	
    	// Name-match row: the display name is split into text before the match, the match and text
    	// after it, each in its own TextView.
    	if(conversationItem.eventType == 15) {
    		KinLog.v(TAG, " eventType 15");

    		holder.relativeLayout.setVisibility(View.VISIBLE);
    		holder.contactName.setText("");
    		holder.contactName.setVisibility(View.GONE);
    		holder.contactName1.setVisibility(View.VISIBLE);
			holder.contactName2.setVisibility(View.VISIBLE);
    		holder.contactName3.setVisibility(View.VISIBLE);
    		
    		
    		int startIndex =0;
    		String str1 = null ,str2= null, str3 = null;
    		KinLog.v(TAG, "searchSnippet= "+conversationItem.searchSnippet+" displayname ="+
    				conversationItem.displayName+ "startIndex ="+startIndex+ "snippet len" +conversationItem.searchSnippet.length());
    		
    		// Both strings are upper-cased, so the match ignores case while the shown pieces keep
    		// the name's own casing. Example: name "John Smith" and snippet "sm" give startIndex
    		// 5.
    		startIndex = conversationItem.displayName.toUpperCase().indexOf(conversationItem.searchSnippet.toUpperCase());
    		
    		// A match at the very start leaves the first piece empty; "Jo" in "John" gives "Jo"
    		// and "hn".
    		if (0 == startIndex)
    		{
    			//snippet match found at first position
    			holder.contactName1.setText("");
    			
    			int start = conversationItem.searchSnippet.length();
    			int end = conversationItem.displayName.length();
    			str2 = conversationItem.displayName.substring(0,start);
    			
    			holder.contactName2.setText(str2);
    			
    			str3 = conversationItem.displayName.substring(start,end);
    			holder.contactName3.setText(str3);
    			
    			KinLog.v(TAG, "snippet at first place str1 = "+str2+" &str2 = "+str3+"start ="+start+" end="+end);
    		}
    		else{
    			
    			if(' ' == conversationItem.searchSnippet.charAt(0) )
    			KinLog.i(TAG, "snippet start with space");
    			
    			str1 = conversationItem.displayName.substring(0,startIndex);
    			if (str1.length() > 0)
    			{
    				holder.contactName1.setText(str1);
    				
    				str2 = conversationItem.displayName.substring(startIndex,startIndex+conversationItem.searchSnippet.length());
    				// True when at least one character follows the match. Continuing "John Smith"
    				// with "sm": 2+5+1=8 <= 10, giving "John ", "Sm" and "ith".
    				if(conversationItem.searchSnippet.length()+startIndex+1 <= conversationItem.displayName.length())
    				{
    					holder.contactName2.setText(str2);
    					str3 = conversationItem.displayName.substring(startIndex+conversationItem.searchSnippet.length(), conversationItem.displayName.length());
    		    		if (str3!= null && str3.length() > 0)
    		    		{
    		    			holder.contactName3.setText(str3);
    		    		}
    		    		else
    		    		{
    		    			holder.contactName3.setText("");
    		    		}
    				}
    				else
    				{
    					holder.contactName2.setText(str2);
    					holder.contactName3.setText("");
    				}
    				
    				
    				KinLog.v(TAG, "snippet at middle place str1= "+str1+" str2="+str2+"&str3"+str3);
    			}
    		}
    		// Number views are hidden because a recycled row may still show them from a
    		// number-match bind.
    		holder.contactNum1.setVisibility(View.GONE);
    		holder.contactNum2.setVisibility(View.GONE);
    		holder.contactNum3.setVisibility(View.GONE);

    	}
    	else if (conversationItem.eventType == 20){
    		
    		// Number-match row: only the full name is shown, and the phone number is split around
    		// the snippet across the three number views.
    		KinLog.i(TAG, " Received Event type 20");
    		holder.relativeLayout.setVisibility(View.VISIBLE);
    		holder.contactName1.setText("");
    		holder.contactName2.setText("");
    		holder.contactName3.setText("");
    		
    		holder.contactName1.setVisibility(View.GONE);
    		holder.contactName2.setVisibility(View.GONE);
    		holder.contactName3.setVisibility(View.GONE);
    		
			String num2 =null, num3 = null;
			holder.contactNum1.setVisibility(View.GONE);
			holder.contactNum2.setVisibility(View.GONE);
			holder.contactNum3.setVisibility(View.GONE);
			holder.contactName.setVisibility(View.VISIBLE);
			holder.contactName.setText(conversationItem.displayName);
			
				// When the snippet is the whole number, the complete number appears in the middle
				// view alone.
				if(conversationItem.number.contentEquals(conversationItem.searchSnippet)){
					KinLog.i(TAG, " snippet has full number");
					holder.contactNum2.setVisibility(View.VISIBLE);
					holder.contactNum2.setText(conversationItem.number);
				}
				else{
					
					// Unlike the name match, this search is case-sensitive. Example: number
					// "5551234" and snippet "512" give startIndex 2, so num1 "55", num2 "512" and
					// num3 "34".
					int startIndex = conversationItem.number.indexOf(conversationItem.searchSnippet);
					if (0 == startIndex)
					{
						//snippet match found at first position
						num2 = conversationItem.number.substring(conversationItem.searchSnippet.length());
						KinLog.i(TAG, " snippet Matched first digits num1:"+conversationItem.searchSnippet+" num2:"+num2);
						holder.contactNum2.setText(conversationItem.searchSnippet);
						holder.contactNum3.setText(num2);
						holder.contactNum2.setVisibility(View.VISIBLE);
						holder.contactNum3.setVisibility(View.VISIBLE);
					}
					else{	
						String num1 = conversationItem.number.substring(0,startIndex);
						if (num1.length() > 0)
						{
							num2 = conversationItem.number.substring(startIndex,startIndex+conversationItem.searchSnippet.length());
							KinLog.i(TAG, " snippet Matched middle digits num1:"+num1+" num2:"+num2);
							holder.contactNum1.setText(num1);
							holder.contactNum1.setVisibility(View.VISIBLE);
							
							if(conversationItem.searchSnippet.length()+startIndex <= conversationItem.number.length())
							{
								num3 = conversationItem.number.substring(startIndex+conversationItem.searchSnippet.length(), conversationItem.number.length());
								holder.contactNum2.setText(num2);
								holder.contactNum2.setVisibility(View.VISIBLE);
								
								if (num3!= null && num3.length() > 0)
			    		    	{
									KinLog.i(TAG, " snippet Matched middle digits num3:"+num3);
			    		    		holder.contactNum3.setText(num3);
			    		    	}
			    		    	else
			    		    	{
			    		    		KinLog.i(TAG, " snippet Matched middle digits to end");
			    		    		holder.contactNum3.setText("");
			    		    	}
								// The trailing view is made visible even when it holds "" because
								// the match reaches the end of the number.
								holder.contactNum3.setVisibility(View.VISIBLE);
							}
							else{
								KinLog.d(TAG, "snippet at middle place num1= "+num1+" num2 : "+num2+" &num3 : "+num3);
								holder.contactName2.setText(num2);
			    		    	holder.contactName3.setText("");
							}
							KinLog.v(TAG, "snippet at middle place num1= "+holder.contactName1.getText().toString()+
									" num2 : "+holder.contactName2.getText().toString()+" &num3 : "+holder.contactName3.getText().toString());
						}
					}	
				}
    	}
    	
    	else
    	{
    		// Any other event type shows just the display name; the split-name views are emptied
    		// and hidden so that a recycled row shows no leftovers.
    		KinLog.d(TAG, " no eventType ");
    		holder.relativeLayout.setVisibility(View.VISIBLE);
    		holder.contactName1.setText("");
    		holder.contactName2.setText("");
    		holder.contactName3.setText("");
    		
    		holder.contactName1.setVisibility(View.GONE);
    		holder.contactName2.setVisibility(View.GONE);
    		holder.contactName3.setVisibility(View.GONE);
    		holder.contactName.setVisibility(View.VISIBLE);
    		holder.contactName.setText(conversationItem.displayName);
    		
    	}

		holder.searchDetails.setOnClickListener( new View.OnClickListener(){
			// Kept on the listener so that the dialog's item-click handler can dismiss the dialog
			// it belongs to.
			AlertDialog dialog = null;

			@Override
			public void onClick(View v) {	
				KinLog.i(TAG, "searchDetails onClick");
				
			
				NgnObservableList<NgnContact> mNgnContactsList = NgnEngine.getInstance().getContactService().getObservableContacts();
				
				ArrayList<String> contactNum   = new ArrayList<String>();
				ArrayList<String> contactType   = new ArrayList<String>();
					
				contactNum.clear();
				contactType.clear();
				
				// The loop runs while holding the observable list's lock.
				synchronized (mNgnContactsList){
					
					for (NgnContact mNgnContact : mNgnContactsList.getList()) {
						int tempContactId = mNgnContact.getId();
						// Contacts are matched by id against the item's contactId; every contact
						// with that id is handled.
						if(tempContactId == conversationItem.contactId){
							KinLog.v(TAG, "conversationItem.contactId non null="+conversationItem.contactId);
							List<NgnPhoneNumber> phoneNumbers = mNgnContact.getPhoneNumbers();
							
							// More than one number opens a chooser dialog; otherwise the first
							// number is passed straight to the listener.
							if(phoneNumbers.size() > 1) {
								for(NgnPhoneNumber  phoneNumber : phoneNumbers) {
									
									String type = null;
									String number = null;
									
									// A null number is skipped, so the numbers after it still
									// appear in the dialog.
									if(null == phoneNumber.getNumber()){
										KinLog.i(TAG, " phoneNumber.getNumber() is null");
										continue;
									}
									number = phoneNumber.getNumber();
									if(phoneNumber.getPhoneType() == NgnPhoneNumber.PhoneType.HOME){
										type = "HOME";
									}
									else if(phoneNumber.getPhoneType() == NgnPhoneNumber.PhoneType.WORK){
										type = "WORK";   
									}
									else if(phoneNumber.getPhoneType() == NgnPhoneNumber.PhoneType.MOBILE){
										type = "MOBILE";   
									}
									else {
										KinLog.i(TAG, "contact type is not valid");
										type = "OTHER";
									}
									
									// Numbers are formatted for display here and normalized again
									// when one is picked.
									number = PhoneNumberUtils.formatNumber(number);
									
									// contactNum and contactType are filled in step, so index i of
									// the dialog's list refers to the same entry in both.
									contactNum.add(number);
									contactType.add(type);
								}
								MultiNumContactListAdapter mContactNumListAdapter = new MultiNumContactListAdapter(getContext(),contactNum,contactType);

								AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {
									@Override
									public void onItemClick(AdapterView<?> adapterView, View view, final int i, long l) {
										// The picked row's formatted number is normalized before
										// it goes to the listener together with the row's name and
										// contact id.
										String Number = ProviderUtil.getNormalizedNumber(contactNum.get(i));
		    		
							    		mSelectNumberListener.onSelectNumber(conversationItem.displayName, Number, conversationItem.contactId);
							    		
										dialog.dismiss();										
									}
								};
								
								String str = conversationItem.displayName;
								dialog = (AlertDialog)DialogFactory.dialogWithTitle(getContext(), mContactNumListAdapter, listener, str, getContext().getString(R.string.select_messaging_number));
								// The default title area is removed, and this is requested before
								// show().
								dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
								KinLog.i(TAG, "dialog.show()");
								dialog.show();
							} else {
								// The chosen number is written back onto the conversation item
								// before the callback.
								conversationItem.number = mNgnContact.getPhoneNumbers().get(0).getNumber();
								mSelectNumberListener.onSelectNumber(conversationItem.displayName, conversationItem.number, conversationItem.contactId);
							}
						}
					}
				}
			}
		});
			
	     holder.elloUser.setVisibility(View.GONE);

		// Rows with a picture get the rounded photo for their contactId, and rows without one get
		// the default contact image.
		if(conversationItem.contactPicture != null) {
			Bitmap bitmap = getCachedMessageItem(conversationItem.contactPicture,conversationItem.contactId);
			holder.contactPhoto.setImageBitmap(bitmap);
		}
		else {
			holder.contactPhoto.setImageResource(R.drawable.ic_contact_picture);
		}
		
        return convertView;
    }
}

/*
 * Adapts a list of NgnConversations into search result rows for a dialer screen, and reuses row
 * views through a ViewHolder kept in each view's tag. Each row is either a letter label (the
 * display name in capitals over a divider line) or a contact entry with name, photo, up to three
 * number fragments and a discovery badge. Contact entries open a detail screen on click and
 * recolor the row on touch. Rounded contact photos are read from a small access-ordered map, which
 * each notifyDataSetChanged call empties while holding that map's lock.
 */
package com.sellalor.wificall.ui;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sellalor.wificall.R;
import com.selnevan.ello.activation.dto.KinLog;
import com.selnevan.ello.ngn.NgnApplication;
import com.selnevan.ello.ngn.NgnEngine;
import com.selnevan.ello.ngn.model.NgnConversations;
import com.selnevan.ello.ngn.model.NgnPhoneNumber;
import com.selnevan.ello.ui.util.FeaturesUtil;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SearchConversationDialerList extends ArrayAdapter<NgnConversations>{
	//Log TAG
    private static final String TAG = "SmartChat::SearchConversationDialerList";
    /**
     * Upper bound on entries kept in the photo map; once a put makes it hold seven, the least
     * recently accessed entry is removed.
     */
    private static final int  CACHE_SIZE = 6;
	
	public String searchLetter="";
	public String prevSearchLetter="";
	public boolean isDiscoverySup;
	
	/**
	 * The third constructor argument true makes iteration follow access order, so get() refreshes
	 * an entry and removeEldestEntry drops the least recently used bitmap.
	 */
	private LinkedHashMap<Integer, Bitmap> mContactPhotoCache = new LinkedHashMap<Integer, Bitmap>(10, 1f, true) {
		@Override
		protected boolean removeEldestEntry(Map.Entry eldest) {
			// Called after each put; returning true removes one eldest entry, so the map never
			// holds more than CACHE_SIZE.
			return this.size() > CACHE_SIZE;
		}
	};
	
	/**
	 * Holds the row's child views, found once at inflation, so getView on a recycled row skips the
	 * findViewById calls.
	 */
	private static class ViewHolder {
	    TextView contactName;
	    ImageView contactPhoto;
		TextView contactNum1;
		TextView contactNum2;
		TextView contactNum3;
	    TextView searchAlphText;
	    LinearLayout searchList;
	    ImageView elloUser;
	    LinearLayout relativeLayout;
	    ImageView searchLine;
	}
    
	public SearchConversationDialerList(Context context) {
        super(context, R.layout.search_list_dialer_item_layout);
        // Read once here, so the whole adapter uses the flag's value at construction time.
        isDiscoverySup = FeaturesUtil.isDiscoveryFeatureSupported();
        KinLog.i(TAG, "SearchConversationDialerList()");
      
    }
	
	public void notifyDataSetChanged() { 
        super.notifyDataSetChanged();
        // Empties the photo map after each data refresh, so a bitmap lives only until the next
        // data change; the map itself is the lock object.
        if (mContactPhotoCache != null) {
        	synchronized (mContactPhotoCache) {
        		mContactPhotoCache.clear();
			}
        }
	}
	
	/**
	 * Returns the bitmap stored for contactId if there is one; otherwise builds a rounded-corner
	 * copy of contactImg at its full width and height. contactImg must be non-null when no entry
	 * exists, because its size is read; getView calls this only with a non-null picture.
	 */
	public Bitmap getCachedMessageItem(Bitmap contactImg, int contactId) {
		KinLog.d(TAG, "Enter getCachedMessageItem contactId ="+contactId);
		Bitmap pic = mContactPhotoCache.get(Integer.valueOf(contactId));
        if (pic == null) {
	        pic = Utils.getRoundedCornerBitmap(contactImg, contactImg.getWidth(), contactImg.getHeight(), 1, 1);
        }

        return pic;
	}
	
	@Override
    public View getView(final int position, View convertView, final ViewGroup parent) 
    {
		KinLog.i(TAG, "getView()");
        View view;
        ViewHolder holder;
                
        // A null convertView means there is no row to recycle, so the layout is inflated and a new
        // holder is bound to it.
        if (convertView == null) 
        {
            LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = vi.inflate(R.layout.search_list_dialer_item_layout,parent,false);
            holder = new ViewHolder();

            holder.relativeLayout = (LinearLayout) view.findViewById(R.id.serach_view);
            holder.searchAlphText = (TextView) view.findViewById(R.id.search_alphabet);
            holder.searchLine = (ImageView) view.findViewById(R.id.search_line);
			holder.contactPhoto = (ImageView) view.findViewById(R.id.search_list_photo);
			holder.contactName = (TextView)view.findViewById(R.id.search_name);
			holder.contactNum1 = (TextView)view.findViewById(R.id.search_num1);
			holder.contactNum2 = (TextView)view.findViewById(R.id.search_num2);
			holder.contactNum3 = (TextView)view.findViewById(R.id.search_num3);
			holder.searchList = (LinearLayout)view.findViewById(R.id.search_detail);
			holder.elloUser = (ImageView)view.findViewById(R.id.ello_status);
			view.setTag(holder);
					
        } else
        {
        	view = convertView;
        	// Recycled rows keep the visibility and text of their previous item, which is why each
        	// branch below resets the views it depends on.
        	holder = (ViewHolder) view.getTag();
        }
  
        final NgnConversations conversationItem = getItem(position);
        // A nonzero isHeader renders a contact entry (or a label when eventType is 10); zero
        // renders the plain letter label in the else branch.
        if(conversationItem.isHeader != 0)
        {
        	KinLog.d(TAG, "conversationItem.isHeader != 0");
        	// rowColor is used as a drawable resource id; 0 falls back to the section header
        	// background.
        	if(0 != conversationItem.rowColor)
        	{
        		KinLog.v(TAG, "0 != conversationItem.rowColor");
        		view.setBackgroundDrawable(getContext().getResources().getDrawable(conversationItem.rowColor));
        	}
        	else
        	{
        		KinLog.v(TAG, "0 == conversationItem.rowColor");
        		view.setBackgroundDrawable(getContext().getResources().getDrawable(R.drawable.section_header_background));
        	}
        	// Hides all optional views first, so a recycled row never shows number fragments or a
        	// label left from another item; the branches turn back on only what they need.
        	holder.searchAlphText.setVisibility(View.GONE);
    		holder.searchLine.setVisibility(View.GONE);
    		holder.contactNum1.setVisibility(View.GONE);
    		holder.contactNum2.setVisibility(View.GONE);
    		holder.contactNum3.setVisibility(View.GONE);
        	// eventType 10 draws the row like a letter label, e.g. displayName "anna" shows
        	// "ANNA", and hides the contact detail layout.
        	if(conversationItem.eventType == 10)
        	{
        		holder.searchAlphText.setText(conversationItem.displayName.toUpperCase());
        		holder.searchAlphText.setVisibility(View.VISIBLE);
    			holder.searchLine.setVisibility(View.VISIBLE);
    			holder.relativeLayout.setVisibility(View.GONE);
        	}
        	else if(conversationItem.eventType == 20)
        	{
        		KinLog.v(TAG, " Received Event type 20 for snippet = "+conversationItem.searchSnippet+ " number : "+conversationItem.number);
        		holder.relativeLayout.setVisibility(View.VISIBLE);
				holder.contactName.setVisibility(View.VISIBLE);

				holder.contactName.setText(conversationItem.displayName);
				// With no search snippet, the whole number goes in the first number view.
				if(conversationItem.searchSnippet.equals(""))
				{
					KinLog.v(TAG, " no search");
					holder.contactNum1.setVisibility(View.VISIBLE);
					holder.contactNum1.setText(conversationItem.number);
				}
				else
				{
					// When the snippet equals the whole number, the number is shown alone in the
					// second view, e.g. number "5550100" with snippet "5550100".
					if(conversationItem.number.contentEquals(conversationItem.searchSnippet))
					{
						KinLog.v(TAG, " snippet has full number");
						holder.contactNum2.setVisibility(View.VISIBLE);
						holder.contactNum2.setText(conversationItem.number);
						
					}
					else
					{
						// Otherwise each non-null, non-empty fragment num1, num2 and num3 goes
						// into its own view; empty fragments stay hidden from the reset above.
						if(( conversationItem.num1 != null) && (conversationItem.num1.length() > 0))
						{
							holder.contactNum1.setText(conversationItem.num1);
							holder.contactNum1.setVisibility(View.VISIBLE);
							
						}
						
						if((conversationItem.num2 != null) &&(conversationItem.num2.length() > 0))
						{
							holder.contactNum2.setText(conversationItem.num2);
							holder.contactNum2.setVisibility(View.VISIBLE);
						}
						if((conversationItem.num3 != null) &&(conversationItem.num3.length() > 0))
						{
							KinLog.v(TAG, " snippet Matched middle digits num3:"+conversationItem.num3);
							holder.contactNum3.setText(conversationItem.num3);
							holder.contactNum3.setVisibility(View.VISIBLE);
						}
						
						KinLog.v(TAG, "snippet at middle place num1= "+holder.contactNum1.getText()+" num2 : "+holder.contactNum2.getText()+" &num3 : "+holder.contactNum3.getText());
					}
				}
				
        	}
        	else
    		{
        		// Any other eventType shows only the name, and all number views stay hidden.
        		KinLog.i(TAG, " no eventType ");
        		holder.relativeLayout.setVisibility(View.VISIBLE);
				holder.contactName.setVisibility(View.VISIBLE);
				holder.contactName.setText(conversationItem.displayName);
        	}
        	// open conversation detail screen
        	holder.searchList.setOnClickListener(new View.OnClickListener() {
				// The listener captures this row's item, so a click opens the conversation that
				// was bound at that time; the listener is replaced each time the row is rebound.
				public void onClick(View v) {
					showConversationDetailScreen(conversationItem);
				}
			});
        	
        	// change item color on touch
        	final View v = view;
        	holder.searchList.setOnTouchListener(new View.OnTouchListener() {
    			Utils utilObj = new Utils();
    			@Override
    			public boolean onTouch(View arg0, MotionEvent event) {
    				KinLog.d(TAG, "onTouch  event action = "+event.getAction());
    				utilObj.changeItemColor(v, event, getContext());
    				// Returning false leaves the event unconsumed, so the click listener above
    				// still receives the tap.
    				return false;
    			}
    		});
        	
        	
        	// Without a picture the default contact icon is set, which also overwrites a photo
        	// left from a recycled row.
        	if(conversationItem.contactPicture != null )
        	{

        		Bitmap bitmapPic = getCachedMessageItem(conversationItem.contactPicture,conversationItem.contactId); 
				holder.contactPhoto.setImageBitmap(bitmapPic);
        	}
        	else
        	{
        		holder.contactPhoto.setImageResource(R.drawable.ic_contact_picture);
        	}
        	
       		 // discovery
    		holder.elloUser.setVisibility(View.GONE);
    		// The badge is hidden first. It is shown only when discovery is supported and some
    		// number of this contact is flagged by getIsSmartChat and equals the conversation
    		// number exactly as a string. A contactId of 0 or less skips the lookup, and the loop
    		// stops at the first match.
    		if(conversationItem.contactId > 0)
    		{
    		    // This contact service lookup runs on every bind of the row.
    		    List<NgnPhoneNumber> contactList=NgnEngine.getInstance().getContactService().getContactInformation(conversationItem.contactId);
                if ( contactList != null ) 
                {
                	for (NgnPhoneNumber phnum : contactList) 
                	{
                		if((phnum.getIsSmartChat()) && isDiscoverySup)
                		{
                			if (phnum.getNumber().equals(conversationItem.number)) 
                			{
                				KinLog.v(TAG, "Contact is Ello user");
                				holder.elloUser.setVisibility(View.VISIBLE);
                				break;
                			}
                		}
                	}
                }
    		}
        }	
        else
        {
        	// Label row: the display name in capitals over the section background, with the
        	// contact detail layout hidden.
        	KinLog.d(TAG, "conversationItem.isHeader == 0");
    		view.setBackgroundDrawable(getContext().getResources().getDrawable(R.drawable.section_header_background));
    		holder.searchAlphText.setText(conversationItem.displayName.toUpperCase());
    		holder.searchAlphText.setVisibility(View.VISIBLE);
    		holder.searchLine.setVisibility(View.VISIBLE);
    		holder.relativeLayout.setVisibility(View.GONE);
        }

        return view;
    }
	
	/**
	 * used to open conversation detail screen for the given conversation item
	 * 
	 * @param conversationdetail
	 */
	private void showConversationDetailScreen(
			NgnConversations conversationdetail) {
		KinLog.d(TAG, "conversationdetail.number ="+conversationdetail.number);
		try {
            // Carries the name, number and contact id as extras under the keys contact_name,
            // contact_number and contact_id; the intent names ConversationDetailFragment as its
            // target class.
            Intent intentConversationDetail = new Intent(
            		NgnApplication.getContext(), ConversationDetailFragment.class);
            intentConversationDetail.putExtra("contact_name",
            		conversationdetail.displayName);
            intentConversationDetail.putExtra("contact_number",
            		conversationdetail.number);
            intentConversationDetail.putExtra("contact_id",
            		conversationdetail.contactId);
    		getContext().startActivity(intentConversationDetail);
        } catch (ActivityNotFoundException e) {
            // A missing activity is only logged, and the click then does nothing visible.
            KinLog.e(TAG, "showConversationDetailScreen : ActivityNotFoundException : " + e.toString());
        }
	}
}

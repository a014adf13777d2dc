/*
 * Binds contact rows for a people picker list and supplies a letter index for fast scrolling. The
 * isHeader field of each PeoplePicker item picks one of three row kinds: 0 is a letter header, 1
 * is a search hit whose name is split into three text views around the typed text, and any other
 * value shows the plain name. Tapping a row without a snippet passes the contact's name, first
 * phone number and id to the PickPersonListener. addIndex must run, with one string per row in row
 * order, before the SectionIndexer methods are used, because it builds both the letter-to-position
 * map and the sections array.
 */
package com.sellalor.wificall.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.sellalor.wificall.R;
import com.selnevan.ello.activation.dto.KinLog;
import com.selnevan.ello.ngn.model.NgnContact;
import com.selnevan.ello.ngn.model.NgnPhoneNumber;
import com.selnevan.ello.ui.util.CaseInsensitiveMap;
import com.selnevan.ello.ui.util.FeaturesUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Set;

public class PeoplePickerAdapter extends ArrayAdapter<PeoplePickerAdapter.PeoplePicker> implements SectionIndexer {
	private static final String TAG = "SmartChat::PeoplePickerAdapter";
	/**
	 * Maps a first character to the lowest position, in the list given to addIndex, whose string
	 * starts with it.
	 */
	private final CaseInsensitiveMap alphaIndexer;
	/**
	 * Sorted section keys with "#" moved last; null until addIndex runs.
	 */
	private String[] sections;
	private PeoplePickerFragment.PickPersonListener mPickPersonListener;

	public PeoplePickerAdapter(Context context,
			PeoplePickerFragment.PickPersonListener pickPersonListener) {
		super(context,R.layout.search_list_item_layout);
		KinLog.i(TAG, "PeoplePickerAdapter()");
		alphaIndexer = new CaseInsensitiveMap();
		mPickPersonListener = pickPersonListener;

	}
	@Override
	public View getView(final int position, View view, ViewGroup parent) {
		KinLog.i(TAG,"getView()");
		// A recycled row reuses the ViewHolder stored in its tag, so every visibility and text a
		// row kind depends on is set again below rather than assumed from inflation.
		ViewHolder holder;
		if(view == null) {
			LayoutInflater mInflater = (LayoutInflater) getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = mInflater.inflate(R.layout.search_list_item_layout, parent,false);

			holder = new ViewHolder();

			holder.timeStamp = (TextView) view.findViewById(R.id.timestamp);
			holder.contactSnipet = (TextView) view.findViewById(R.id.snipet);
			holder.contactDetails = (LinearLayout) view.findViewById(R.id.contact_info);
			holder.searchList = (RelativeLayout) view.findViewById(R.id.search_list);
			holder.searchAlphText = (TextView) view.findViewById(R.id.search_alphabet);
			holder.contactPhoto = (ImageView) view.findViewById(R.id.photo);
			holder.contactName1 = (TextView) view.findViewById(R.id.search_name1);
			holder.contactName2 = (TextView) view.findViewById(R.id.search_name2);
			holder.contactName3 = (TextView) view.findViewById(R.id.search_name3);
			holder.contactName = (TextView)(view).findViewById(R.id.search_name);

			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}

		final PeoplePicker peoplePickerItem = getItem(position);

		// Any nonzero isHeader takes its background from the item's rowColor drawable id; header
		// rows always use the section header background.
		if(peoplePickerItem.isHeader != 0) {
			view.setBackgroundDrawable(getContext().getResources().getDrawable(peoplePickerItem.rowColor));
		} else {
			view.setBackgroundDrawable(getContext().getResources().getDrawable(R.drawable.section_header_background));
		} //end of if else

		// The letter text is hidden first so a recycled header view does not leave it showing on a
		// contact row.
		holder.searchAlphText.setVisibility(View.GONE);
		if(peoplePickerItem.isHeader == 0) {
			KinLog.i(TAG,"isHeader 0, eventType 10 (Header) : "+ peoplePickerItem.displayName);
			holder.searchAlphText.setText(peoplePickerItem.displayName.toUpperCase());
			holder.searchAlphText.setVisibility(View.VISIBLE);
			((View)holder.searchList).setVisibility(View.GONE);
		} else {
			if(peoplePickerItem.isHeader == 1) {
				KinLog.i(TAG," isHeader 1, snippet found");
				((View)holder.searchList).setVisibility(View.VISIBLE);
				holder.contactName.setText("");
				holder.contactName.setVisibility(View.GONE);
				holder.contactName1.setVisibility(View.VISIBLE);
				holder.contactName2.setVisibility(View.VISIBLE);
				holder.contactName3.setVisibility(View.VISIBLE);
				String str1 = null;
				String str2 = null;
				String str3 = null;
				int start = 0;
				int end = 0;
				KinLog.d(TAG , "searchSnippet= " + peoplePickerItem.searchSnippet+ " displayname =" + peoplePickerItem.displayName+
						" startIndex =" +start + " snippet len"+ peoplePickerItem.searchSnippet.length() + " peoplePickerItem.rowColor:" + peoplePickerItem.rowColor);
				// The match ignores case, but the text shown keeps the name's own case. Example:
				// name "Anna" with snippet "an" gives start 0, so contactName1 is empty,
				// contactName2 gets "An" and contactName3 gets "na".
				start = peoplePickerItem.displayName.toUpperCase().indexOf(peoplePickerItem.searchSnippet.toUpperCase());
				if(start == 0) {
					holder.contactName1.setText("");
					end = peoplePickerItem.searchSnippet.length();
					str1 = peoplePickerItem.displayName.substring(0,end);
					holder.contactName2.setText(str1);
					start = end;
					end = peoplePickerItem.displayName.length();
					str2 = peoplePickerItem.displayName.substring(start, end);
					holder.contactName3.setText(str2);
					KinLog.d(TAG ,"searchSnippet at first place str1 = " + str1 +" &str2 = "+ str2 + " start =" + start + " end="+ end);
				} else {
					// A leading space is only logged; the shift below drops the match's first
					// character whatever it is.
					if(peoplePickerItem.searchSnippet.charAt(0) == ' ') {
						KinLog.i(TAG,"searchSnippet start with space");
					}
					// Example: name "Bob Anna" with snippet " an" gives start 3, so str1 is "Bob".
					// start then becomes 4 and end 6, so str2 is "An". end becomes 7, and str3 is
					// "na", taken from index 6.
					str1 = peoplePickerItem.displayName.substring(0, start);
					if(str1.length() > 0) {
						holder.contactName1.setText(str1);
						// The highlighted part skips the first character of the match
						start = start+1;
						end = start + peoplePickerItem.searchSnippet.length() - 1;
						str2 = peoplePickerItem.displayName.substring(start, end);
						end = end +1;
						// end now points one past the match, so passing the name length means the
						// match reached the last character and nothing follows it. Example: "Bob
						// An" with " an" gives end 7 against length 6, so contactName3 is cleared.
						if(end > peoplePickerItem.displayName.length()) {
							holder.contactName2.setText(str2);
							holder.contactName3.setText("");
						} else {
							holder.contactName2.setText(str2);
							str3 = peoplePickerItem.displayName.substring(end-1, peoplePickerItem.displayName.length());
							if(str3 != null && str3.length() > 0) {
								holder.contactName3.setText(str3);
							} else {
								holder.contactName3.setText("");
							}//end of if else
						}//end of  if else
						KinLog.d(TAG ,"searchSnippet at middle place str1= " + str1 +" str2="+ str2 +"&str3" +str3);
					}//end of if
				}//end of if else
			} else {
				// Any isHeader other than 0 or 1 shows the whole name in the single contactName
				// view and hides the three split views.
				KinLog.i(TAG,"isHeader 2");
				((View)holder.searchList).setVisibility(View.VISIBLE);
				holder.contactName1.setText("");
				holder.contactName2.setText("");
				holder.contactName3.setText("");
				holder.contactName1.setVisibility(View.GONE);
				holder.contactName2.setVisibility(View.GONE);
				holder.contactName3.setVisibility(View.GONE);
				(holder.contactName).setVisibility(View.VISIBLE);
				(holder.contactName).setText(peoplePickerItem.displayName);
			}
			// A contact photo is drawn with rounded corners through Utils.getRoundedCornerBitmap;
			// a contact without one gets the default contact picture.
			Bitmap contPhoto =  peoplePickerItem.ngnContact.getPhoto();
			if(contPhoto == null) {
				(holder.contactPhoto).setImageResource(R.drawable.ic_contact_picture);
			} else {
				KinLog.d(TAG, "Contact image size = " + contPhoto.getByteCount());
				Bitmap bitmapContactPhoto = Utils.getRoundedCornerBitmap(contPhoto,contPhoto.getWidth() ,contPhoto.getHeight(), 1, 1);
				KinLog.d(TAG, "Contact image after rounded corner image size image size = " + bitmapContactPhoto.getByteCount());
				holder.contactPhoto.setImageBitmap(bitmapContactPhoto);
			}

			// Looked up on each bind rather than cached in the holder. It is shown only when the
			// item is marked as a SmartChat user and the discovery feature is supported.
			ImageView elloUser = (ImageView)view.findViewById(R.id.ello_status);
			if(peoplePickerItem.isSmartChatUser && FeaturesUtil.isDiscoveryFeatureSupported()) {
				elloUser.setVisibility(View.VISIBLE);
			} else {
				elloUser.setVisibility(View.GONE);
			}
			// The listener only logs, but setting it makes the photo take its own taps instead of
			// passing them to the row's click listener.
			holder.contactPhoto.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View photo) {
					KinLog.i(TAG,"contactPhoto : onClick()");
				}

			});

			final View itemView = view;
			// Listeners are set on every bind because a recycled view would otherwise still point
			// at its previous item. For a row without a snippet, each touch event goes to
			// changeItemColor, and on ACTION_UP the contact is sent to the listener. true is
			// returned only then, so other events continue to the view's default handling.
			holder.contactDetails.setOnTouchListener( new View.OnTouchListener() {
				public Utils utilObj = new Utils();
				public boolean onTouch (View v, MotionEvent event) { 
					KinLog.d(TAG,"onTouch  event = "+event);
					boolean requestConsumed = false;
					if(peoplePickerItem.snippet == null || peoplePickerItem.snippet.isEmpty()) {
						KinLog.d(TAG,"onTouch  changing color");
						utilObj.changeItemColor(itemView, event, getContext());
						if(event.getAction() == MotionEvent.ACTION_UP) {
							KinLog.d(TAG,"name = " +peoplePickerItem.displayName);
							// get(0) requires the contact to have at least one phone number.
							String searchNum = peoplePickerItem.ngnContact.getPhoneNumbers().get(0).getNumber();
							KinLog.d(TAG,"searchNum = " +searchNum);
							mPickPersonListener.onSelectPerson(peoplePickerItem.displayName, searchNum, peoplePickerItem.ngnContact.getId());
							requestConsumed = true;
						}//end of if
					}//end of if
					return requestConsumed;
				} 
			});

			holder.timeStamp.setVisibility(View.GONE);

			// Makes the same selection as the touch path above, for clicks on the row itself.
			view.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					KinLog.d(TAG,"name = " +peoplePickerItem.displayName);
					String searchNum = peoplePickerItem.ngnContact.getPhoneNumbers().get(0).getNumber();
					KinLog.d(TAG,"searchNum = " +searchNum);
					mPickPersonListener.onSelectPerson(peoplePickerItem.displayName, searchNum, peoplePickerItem.ngnContact.getId());
				}
			});

			// A row with a snippet shows it and turns off clicking for the row and its contact
			// details, so only snippet-free rows can be picked by click.
			if(peoplePickerItem.snippet == null || peoplePickerItem.snippet.isEmpty() ) {
				holder.contactSnipet.setVisibility(View.GONE);
				holder.contactDetails.setClickable(true);
				view.setClickable(true);
			} else {
				holder.contactSnipet.setVisibility(View.VISIBLE);
				holder.contactSnipet.setText(peoplePickerItem.snippet);
				holder.contactDetails.setClickable(false);
				view.setClickable(false);
			}//end of if else
		}//end of if else

		return view;
	}

	public int getPositionForSection(int section) {
		String letter;
		// A section number past the end is clamped to the last section. Example: with sections {A,
		// B, #}, section 5 returns the position stored for "#".
		if(sections.length <= section){
			letter = sections[sections.length - 1];
		} else {
			letter = sections[section];
		}
		return alphaIndexer.get(letter) ;
	}

	public int getSectionForPosition(int position) {
		// Every position reports section 0.
		return 0;
	}

	public Object[] getSections() {
		KinLog.i(TAG,"getSections");
		return sections;
	}

	public void addIndex( ArrayList<String> objects) {
		KinLog.i(TAG,"addIndex");
		alphaIndexer.clear();
		int size = objects.size();
		// Walks backwards so each later put overwrites with a smaller index, leaving the first
		// position of each key. Example: {"Al", "Bo", "Ann"} ends with A mapped to 0 and B to 1.
		for (int i=size-1; i>=0; i--) {
			String element = objects.get(i);
			alphaIndexer.put(element.substring(0, 1), i);
		}

		Set<String> keys = alphaIndexer.keySet();
		Iterator<String> it = keys.iterator();
		ArrayList<String> keyList = new ArrayList<String>();
		while(it.hasNext())
		{
			String key = it.next();
			keyList.add(key);
			KinLog.d(TAG,"key ="+key);
		}
		// In String order "#" comes before letters and digits, so after sorting it can only be
		// first.
		Collections.sort(keyList);
		// Move the "#" section from the front to the end
		if("#".equals(keyList.get(0))) {
			String temp = keyList.get(0);
			int i = 0;
			// Shifts every key one place left and writes "#" into the freed last slot. Example:
			// {#, A, B} becomes {A, B, #}.
			for(i=0;i < keyList.size() -1; i++) {
				keyList.set(i, keyList.get(i+1));
			}
			keyList.set(i, temp);
		}

		sections = new String[keyList.size()];
		KinLog.d(TAG,"section length = "+ sections.length);
		keyList.toArray(sections);
	}

	/**
	 * One list row. The class is inner rather than static, so each instance is created through an
	 * adapter instance. isHeader picks the row kind, and rowColor is a drawable resource id used
	 * as the row background.
	 */
	public class PeoplePicker {
		public NgnContact ngnContact;
		public String suffix,firstName,middleName,lastName, prefix,sortingKey,
		displayName, searchSnippet,snippet ;
		public boolean isSmartChatUser;
		public int isHeader;
		public int rowColor;
	}

	/**
	 * Caches the child views found at inflation so recycled rows skip findViewById.
	 */
	private static class ViewHolder{
		TextView timeStamp , contactSnipet,contactName1,contactName2
		,contactName3,searchAlphText, contactName;
		LinearLayout contactDetails;
		RelativeLayout searchList;
		ImageView contactPhoto;
	}
}

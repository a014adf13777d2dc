/*
 * Runs a screen for creating a contact group with a name, a favorite flag, an optional photo and
 * members chosen through a separate people-picker activity. Chosen members live in
 * mNgnConversation and are mirrored into AddGroupAdapter, sorted by display name, with nMemCount
 * following the adapter's row count. Photo choices, crop results and picked contacts all come back
 * through onActivityResult, which routes bitmaps into setGroupPhoto and numbers into the member
 * list. On Done the name, member count and member set are validated before an unnamed group with
 * the same members is updated, or a new group is written to the database and then the cache. A
 * contact-update broadcast re-resolves every member's contact details.
 */
package com.sellalor.wificall.ui;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.sellalor.wificall.R;
import com.sellalor.wificall.ui.factory.DialogFactory;
import com.selnevan.ello.Engine;
import com.selnevan.ello.activation.dto.DtoUtils;
import com.selnevan.ello.activation.dto.KinLog;
import com.selnevan.ello.ngn.NgnApplication;
import com.selnevan.ello.ngn.NgnEngine;
import com.selnevan.ello.ngn.model.NgnContact;
import com.selnevan.ello.ngn.model.NgnConversations;
import com.selnevan.ello.ngn.model.NgnGroupInfo;
import com.selnevan.ello.ngn.model.NgnPhoneNumber;
import com.selnevan.ello.ngn.services.INgnCacheService;
import com.selnevan.ello.ngn.services.INgnDatabaseService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.TreeMap;

@SuppressLint("InlinedApi")
public class AddGroupFragment extends FragmentActivity implements View.OnClickListener{

	private final static String TAG = "SmartChat::AddGroupFragment";
	/**
	 * Done is refused while fewer members than this are listed; with 0 or 1 member
	 * isMemberListLimitLess returns true and a dialog is shown instead.
	 */
	private static final int MIN_MEMBER_LIST = 2;
	/**
	 * After a pick brings the adapter count to this value or more, the add button and count label
	 * are hidden and the max-limit hint is shown; deleteMember makes them visible again.
	 */
	private static final int MAX_MEMBER_LIST = 30;
	/**
	 * Handed to AddGroupAdapter so a row's delete action reaches deleteMember with that row's
	 * number.
	 */
	interface DeleteMemberListener {
		void onDeleteMember(final String deleteNumber);
	}
	/**
	 * Holds whichever dialog was shown last; the cancel listeners and the photo menu dismiss
	 * through this field, so it is reassigned before every show.
	 */
	AlertDialog alertDialog;

	/**
	 * These three values are row positions in the photo option menu, matched against onItemClick's
	 * position, not request codes.
	 */
	private static final int TAKE_PICTURE = 0;
	private static final int CHOOSE_PICTURE = 1;
	private static final int REMOVE_PICTURE = 2;
	private static final int SELECT_CONTACT = 20;
	/**
	 * Width and height in pixels asked of the crop and picker activities through the outputX and
	 * outputY extras.
	 */
	private static final int ICON_SIZE = 96;
	/**
	 * Request code for the document-picker result; it only meets requestCode in onActivityResult,
	 * never a menu position.
	 */
	private static final int GALLERY_KITKAT_INTENT = 1;
	private static final int REQUEST_CODE_TAKE_PICTURE = 10;
	private static final int REQUEST_CODE_CHOOSE_PHOTO = 11;
	private static final int PHOTO_PICKED_WITH_DATA = 12;

	private EditTextBackEvent editGroupName = null;
	private AddGroupAdapter mAddGroupAdapter;
	private ListView mListView;
	private ImageButton addMember = null;
	private TextView memberCount = null;
	private TextView memberHint = null;
	/**
	 * Filled and passed to createGroup when no existing group has the same members; its mBitmap is
	 * kept in step with bitmap by setGroupPhoto and onRemovePicture.
	 */
	private final NgnGroupInfo groupInfo = new NgnGroupInfo();
	/**
	 * Cached adapter row count, refreshed after every add and delete; drives the minimum check on
	 * Done, the count label and the fast-scroll and max-limit thresholds.
	 */
	private int nMemCount = 0;
	private boolean isGroupPhotoPresent = false;
	private boolean isGroupFavorite = false;
	private boolean mReceiverRegistered = false;
	/**
	 * The source list of chosen members; the adapter is rebuilt from it, and it serves as the lock
	 * in deleteMember, SELECT_CONTACT and setGroupMemberList. It is only created inside onCreate's
	 * action-bar branch.
	 */
	private List<NgnConversations> mNgnConversation = null;
	/**
	 * Rounded group photo from setGroupPhoto; it is attached to the group object only for the
	 * database call on Done.
	 */
	private Bitmap bitmap = null;

	/**
	 * TreeMap key that orders names with compareToIgnoreCase, so "ann" and "Ann" count as the same
	 * key; this is why SELECT_CONTACT appends a counter when a name is already present.
	 */
	class DisplayName implements Comparable<DisplayName>{
		String displayName;
		DisplayName(String disp){
			displayName = disp;
		}
		@Override
		public int compareTo(DisplayName o1) {
			return this.displayName.compareToIgnoreCase(o1.displayName);
		}		
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		KinLog.i(TAG, "onCreate()");
		// The theme is set before super.onCreate and setContentView so the window and inflated
		// views pick it up.
		setTheme(R.style.AddGroupTheme);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_group_layout); //set layout on creation

		ActionBar mActionBar = getActionBar();
		// All view wiring, the adapter and the receiver registration happen in the else branch, so
		// with no action bar none of those fields are set and no receiver is registered.
		if(mActionBar == null){
			KinLog.e(TAG,"null == mActionBar");
		}else{

			// Set action bar
			mActionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
			mActionBar.setCustomView(R.layout.add_group_actionbar_layout);
			mActionBar.setDisplayShowCustomEnabled(true);
			mActionBar.setDisplayShowTitleEnabled(false);
			mActionBar.setDisplayUseLogoEnabled(false);
			mActionBar.setDisplayShowHomeEnabled(false);

			// Row deletions from the adapter are routed to deleteMember, which rebuilds both the
			// member list and the adapter.
			mAddGroupAdapter = new AddGroupAdapter(this,this.getSupportFragmentManager(),new DeleteMemberListener() {
				@Override
				public void onDeleteMember(final String deleteNumber) {
					deleteMember(deleteNumber);
				}
			});

			mListView = (ListView)findViewById(android.R.id.list);

			mNgnConversation = new ArrayList<NgnConversations>();
			Button doneButton = (Button)findViewById(R.id.done);
			doneButton.setOnClickListener(this);
			Button cancelButton = (Button)findViewById(R.id.cancel);
			cancelButton.setOnClickListener(this);
			ImageButton addGroupPhoto = (ImageButton)findViewById(R.id.add_group_photo);
			addGroupPhoto.setOnClickListener(this);
			ImageButton setFavorite = (ImageButton)findViewById(R.id.favorite);
			setFavorite.setOnClickListener(this);

			addMember = (ImageButton)findViewById(R.id.add_member);
			addMember.setOnClickListener(this);

			memberCount = (TextView)findViewById(R.id.member_count);
			// Starts the label at the initial count of 0.
			memberCount.setText(getString(R.string.group_member_count,nMemCount));

			memberHint = (TextView)findViewById(R.id.member_hint);
			
			editGroupName = (EditTextBackEvent)findViewById(R.id.group_name);
			editGroupName.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
			// Places the cursor after any text already in the field.
			editGroupName.setSelection(this.editGroupName.getText().length());

			// On finger lift the field shows its cursor, drops its hint, switches to the input
			// text colour and takes focus; returning false lets the EditText still handle the
			// touch itself.
			editGroupName.setOnTouchListener(new View.OnTouchListener(){
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					KinLog.i(TAG,"onTouch");
					if (event.getAction() == MotionEvent.ACTION_UP){
						editGroupName.setCursorVisible(true);
						editGroupName.setHint("");
						editGroupName.setTextColor(getResources().getColor(R.color.message_input_text));
						editGroupName.setFocusable(true);
						editGroupName.setFocusableInTouchMode(true);
						editGroupName.requestFocus();
					}
					return false;
				}
			});

			editGroupName.addTextChangedListener(new TextWatcher() {

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					// Once the text is emptied the hint returns and the cursor hides, undoing what
					// the touch listener set up.
					if(s.toString().length() == 0){
						KinLog.i(TAG, "empty text");
						editGroupName.setHint(R.string.enter_group_name);
						editGroupName.setCursorVisible(false); 
					}
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {

				}

				@Override
				public void afterTextChanged(Editable s) {
				}  
			});
			// registerForEvents sets mReceiverRegistered, which onDestroy checks before
			// unregistering.
			registerForEvents();
		}
	}

	@Override
	protected void onDestroy() {
		KinLog.i(TAG, "onDestroy()");
		// unregisterReceiver throws IllegalArgumentException for a receiver that was never
		// registered, so the flag guards the call.
		if(mReceiverRegistered){
			unregisterReceiver(mEventReceiver);
		}
		super.onDestroy();
	}

	private boolean isMemberListLimitLess(){
		KinLog.i(TAG,"isMemberListLimitLess()");
		if(nMemCount < MIN_MEMBER_LIST)
			return true;
		return false;
	}

	/**
	 * Builds the current member numbers as typed, without E.164 conversion, into a LinkedHashSet
	 * that keeps pick order and drops entries NgnPhoneNumber's equals treats as equal, then asks
	 * the cache for a group with exactly those members. onClick treats a null result as no match.
	 */
	private NgnGroupInfo getGroupWithMemberList(){
		KinLog.i(TAG,"getGroupWithMemberList()");
		INgnCacheService ngnCacheService = Engine.getInstance().getCacheService();
		LinkedHashSet<NgnPhoneNumber> memberSet = new LinkedHashSet<NgnPhoneNumber>() ;
		for (final NgnConversations ngnConversations : mNgnConversation) {
			NgnPhoneNumber ngnPhoneNumber =  new NgnPhoneNumber(ngnConversations.number);
			memberSet.add(ngnPhoneNumber);
		}

		KinLog.d(TAG, "memberSet.size() : "+memberSet.size());
		for (NgnPhoneNumber memSet : memberSet){
			KinLog.d(TAG, "memberSet.number : "+memSet.getNumber());
		}
		return ngnCacheService.getGroupWithSameMembers(memberSet);
	}

	/**
	 * Sends the current members as a Bundle whose keys and values are both the number, under
	 * "member_list", only when at least one member exists; the chosen number comes back under
	 * SELECT_CONTACT. A missing picker activity is only logged.
	 */
	private void showPeoplePicker(){

		KinLog.i(TAG,"showPeoplePicker");
		try {
			Intent intentPeoplePickerFragment = new Intent(this,PeoplePickerFragment.class);
			if((mNgnConversation != null) && (mNgnConversation.size() > 0)){
				Bundle bundle = new Bundle();
				for (final NgnConversations conversation : mNgnConversation) {
					bundle.putString(conversation.number, conversation.number);
				}
				intentPeoplePickerFragment.putExtra("member_list", bundle);
			}
			startActivityForResult(intentPeoplePickerFragment, SELECT_CONTACT);
		} 
		catch (android.content.ActivityNotFoundException e) {
			KinLog.e(TAG,"ActivityNotFoundException : "+e.toString());
		}        
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.cancel:
		{
			KinLog.i(TAG, "cancel button clicked");
			finish();
		}
		break;

		case R.id.done:
		{
			KinLog.i(TAG, "done button clicked");
			// Done runs three checks in order: name already used, too few members, same member set
			// in a named group. The first one that fails shows a dialog and breaks out, leaving
			// the screen open.
			final INgnCacheService cacheService = Engine.getInstance().getCacheService();
			final INgnDatabaseService dataBaseService = Engine.getInstance().getDatabaseService();
			String groupName = editGroupName.getText().toString();
			//dismiss dialogs
			View.OnClickListener cancelButton = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					alertDialog.dismiss();					
				}
			};

			if(cacheService.isGroupWithSameNameExists(groupName, 0)){
				KinLog.i(TAG, "Group Name Exist");
				alertDialog = (AlertDialog) DialogFactory.dialogWithCancelButton(this,
						cancelButton,
						R.string.add_group_alert_dialog_title_group_name,
						getString(R.string.add_group_alert_dialog_message_group_name),
						R.string.alert_button_cancel);
				alertDialog.show();
				break;				
			}else if(isMemberListLimitLess()){
				KinLog.i(TAG, "MemberList Limit is less than 2");
				alertDialog = (AlertDialog) DialogFactory.dialogWithCancelButton(this,
						cancelButton,
						R.string.add_group_alert_dialog_title_group_members,
						getString(R.string.add_group_alert_dialog_message_group_members),
						R.string.alert_button_cancel);
				alertDialog.show();
				break;			
			}else{
				NgnGroupInfo info = getGroupWithMemberList();
				// A named group that already has exactly these members blocks creation; its name
				// is placed into the dialog message.
				if((info != null) && (!info.isUnNamed)){
					KinLog.i(TAG, "MemberList Exist");
					alertDialog = (AlertDialog) DialogFactory.dialogWithCancelButton(this,
							cancelButton,
							R.string.add_group_alert_dialog_title_duplicate_group,
							getString(R.string.add_group_alert_dialog_message_duplicate_group,info.groupName),
							R.string.alert_button_cancel);
					alertDialog.show();
					break;	
				}else{

					// An unnamed group with the same members is reused: it takes the typed name,
					// favorite flag and photo, and isUnNamed is recomputed, so an empty name
					// leaves it unnamed.
					if((info != null) && (info.isUnNamed)){
						info.groupName = groupName;
						info.favorite = isGroupFavorite?1:0;
						if(groupName.isEmpty())
							info.isUnNamed = true;
						else
							info.isUnNamed = false;

						// The bitmap is attached only for the database write and cleared before
						// the cache update, so the cached group object does not keep the photo.
						info.mBitmap = bitmap;
						dataBaseService.updateGroup(info,false);
						info.mBitmap = null;
						cacheService.updateCacheOnUpdateGroup(info,false);
					}else{
						KinLog.d(TAG, "groupName : "+groupName+" isGroupFavorite : "+isGroupFavorite);
						// Members are keyed by NgnPhoneNumber after E.164 conversion, so two
						// picked numbers that convert to the same string end up as one key; every
						// member gets the value 1.
						TreeMap<NgnPhoneNumber,Integer> groupInfoNumberSmartChatMap = new TreeMap<NgnPhoneNumber,Integer>();
						groupInfo.groupName = groupName;
						groupInfo.favorite = isGroupFavorite?1:0;
						if(groupName.isEmpty())
							groupInfo.isUnNamed = true;
						else
							groupInfo.isUnNamed = false;
						
						String number;
						for (final NgnConversations ngnConversations : mNgnConversation) {
							number = DtoUtils.ConvertNumberToE164(ngnConversations.number);
							final NgnPhoneNumber ngnPhoneNumber =  new NgnPhoneNumber(number);
							groupInfoNumberSmartChatMap.put(ngnPhoneNumber,1);
							KinLog.i(TAG, "groupInfoNumberSmartChatMap.size() : "+groupInfoNumberSmartChatMap.size());
						}
						
						groupInfo.memberInfoMap = groupInfoNumberSmartChatMap;
						groupInfo.mBitmap = bitmap;
						// The database returns the new group id, which must be copied into
						// groupInfo before the cache is updated.
						int groupId = dataBaseService.createGroup(groupInfo);
						groupInfo.mBitmap = null;
						groupInfo.groupId = groupId;
						cacheService.updateCacheOnCreateGroup(groupInfo);

					}					
				}
				// Only reached after an update or a create; every failed check breaks out before
				// this line.
				finish();
			}
		}
		break;

		case R.id.add_group_photo:
		{
			KinLog.i(TAG, "add_group_photo button clicked");
			KinLog.d(TAG, "isGroupPhotoPresent : "+isGroupPhotoPresent);

			AddGroupPhotoOptionMenuAdapter addGroupPhotoAdapter = new AddGroupPhotoOptionMenuAdapter(this,isGroupPhotoPresent);
			AdapterView.OnItemClickListener menuItemClickListener = new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					KinLog.d(TAG, "position : "+position);
					// Each option launches its flow or clears the photo and then closes the menu
					// dialog through the shared alertDialog field.
					switch (position) {
					case TAKE_PICTURE: {
						KinLog.i(TAG, "Take picture");
						// No output URI is supplied, so the camera's result is handled by the
						// REQUEST_CODE_TAKE_PICTURE branch, which crops a returned URI or uses the
						// "data" thumbnail.
						final Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
						startActivityForResult(intent, REQUEST_CODE_TAKE_PICTURE);
						alertDialog.dismiss();
						break;
					}
					case CHOOSE_PICTURE:
						KinLog.i(TAG, "Choose picture");
						doPickPhotoFromGallery();
						alertDialog.dismiss();

						break;

					case REMOVE_PICTURE:
						KinLog.i(TAG, "Remove Picture");
						onRemovePicture();
						alertDialog.dismiss();
						break;

					default:
						break;
					}
				}
			};
			alertDialog = (AlertDialog) DialogFactory.dialogWithTitle(this, addGroupPhotoAdapter, menuItemClickListener, getString(R.string.menu_choose), null);
			alertDialog.show();
		}
		break;

		case R.id.favorite:
		{
			KinLog.i(TAG, "favorite button clicked");
			ImageButton setFavorite = (ImageButton)findViewById(R.id.favorite);
			// Toggles both the icon and the flag; Done writes the flag into the group as favorite
			// 1 or 0.
			if(isGroupFavorite){
				setFavorite.setImageResource(R.drawable.ic_nonfavorite);
				isGroupFavorite = false;
			}else{
				setFavorite.setImageResource(R.drawable.ic_favorite);
				isGroupFavorite = true;
			}
		}
		break;

		case R.id.add_member:
			KinLog.i(TAG, "add_member button clicked");
			showPeoplePicker();
			break;

		default:
			break;
		}
	}


	/**
	 * Rebuilds the list through a TreeMap keyed by number, which drops the deleted number,
	 * collapses duplicate numbers and reorders the list by number. The adapter is then refilled in
	 * display-name order. Example: members 555 "Bo" and 123 "Al", delete 555, and both the list
	 * and the adapter hold only 123.
	 */
	public void deleteMember(final String deleteNumber) {
		KinLog.d(TAG, "deleteMember : number : "+deleteNumber);
		final TreeMap<String, NgnConversations> displayNameConversationMap = new TreeMap<String, NgnConversations>();

		/* delete smartchat contact from member list */
		KinLog.i(TAG, "mNgnConversation.size() before delete : "+mNgnConversation.size());
		final TreeMap<String, NgnConversations> numberConversationMap = new TreeMap<String, NgnConversations>();
		synchronized(mNgnConversation){
			for (final NgnConversations ngnConversations : mNgnConversation){
				numberConversationMap.put(ngnConversations.number, ngnConversations);
			}
			numberConversationMap.remove(deleteNumber);
			mNgnConversation.clear();
			for(String number : numberConversationMap.keySet()){
				mNgnConversation.add(numberConversationMap.get(number));
			}
			KinLog.i(TAG, "mNgnConversation.size() after delete : "+mNgnConversation.size());

			for (final NgnConversations ngnConversations : mNgnConversation) {

				// The key is displayName, a NUL and the number, so equal names stay separate and
				// sort by number, for example "Ann\0 123" before "Ann\0 555". Unlike DisplayName
				// this ordering is case-sensitive.
				displayNameConversationMap.put(ngnConversations.displayName + '\0' + ngnConversations.number, ngnConversations);

				KinLog.i(TAG,"mConversationTree.size() : "+displayNameConversationMap.size());
			}
		}
		mAddGroupAdapter.clear();
		for(String displayName : displayNameConversationMap.keySet()){
			mAddGroupAdapter.add(displayNameConversationMap.get(displayName));
		}
		nMemCount = mAddGroupAdapter.getCount();
		
		// Below 8 rows, fast scroll is no longer forced visible, mirroring the 8-or-more check
		// after a pick.
		if(nMemCount < 8)
			mListView.setFastScrollAlwaysVisible(false);
		
		// Brings back the count label and add button that a pick may have hidden at the maximum,
		// since a deletion leaves room to add.
		memberCount.setVisibility(View.VISIBLE);
		addMember.setVisibility(View.VISIBLE);
		memberHint.setText(getString(R.string.group_member_hint));
		memberCount.setText(getString(R.string.group_member_count,nMemCount));
		mListView.setAdapter(mAddGroupAdapter); //populate list to list view
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		KinLog.d(TAG, "Enter onActivityResult : requestCode : "+requestCode+" resultCode : "+resultCode);
		if(resultCode == Activity.RESULT_OK){
			switch (requestCode) {
			case REQUEST_CODE_CHOOSE_PHOTO:
			{
				KinLog.d(TAG, "REQUEST_CODE_CHOOSE_PHOTO");
				// The gallery intent asked for return-data, so the cropped bitmap is read from the
				// "data" extra and shown directly.
				Bitmap photo = data.getParcelableExtra("data");
				setGroupPhoto(photo);
			}
			break;

			case REQUEST_CODE_TAKE_PICTURE:
			{
				// The camera result URI goes through the crop activity. Its bitmap then comes back
				// under PHOTO_PICKED_WITH_DATA. Without a URI, the thumbnail in the "data" extra
				// is set directly.
				final Uri imageUri = data.getData();  
				KinLog.d(TAG, "REQUEST_CODE_TAKE_PICTURE uri : "+imageUri);
				if(imageUri == null){
					setGroupPhoto((Bitmap) data.getParcelableExtra("data"));
				}else{
					doCropPhoto(imageUri);
				}
			}
			break;

			// The document picker returns a URI, which goes through the crop activity; its bitmap
			// arrives later under PHOTO_PICKED_WITH_DATA.
			case GALLERY_KITKAT_INTENT:
			{
				Uri uri = null;
				KinLog.d(TAG, "REQUEST_CODE_CROP_PICTURE uri : "+uri+" Model is "+Build.MODEL+" Manufacturer is "+Build.MANUFACTURER);
				uri = data.getData();  
				doCropPhoto(uri);
			}
			break;  

			case PHOTO_PICKED_WITH_DATA:
			{
				// The crop activity was asked for return-data, so its result bitmap is in the
				// "data" extra.
				Bitmap photo = data.getParcelableExtra("data");
				setGroupPhoto(photo);	
			}
			break;
			case SELECT_CONTACT:
			{
				KinLog.i(TAG, "SELECT_CONTACT");
				final TreeMap<DisplayName, NgnConversations> displayNameConvMap = new TreeMap<DisplayName, NgnConversations>();
				final TreeMap<DisplayName, NgnConversations> displayNumConvMap = new TreeMap<DisplayName, NgnConversations>();

				NgnConversations ngnConversation = new NgnConversations();
				// The people picker returns one number per result; its contacts are resolved here
				// to pick a display name and picture.
				ngnConversation.number = data.getStringExtra("number");
				final NgnPhoneNumber num = new NgnPhoneNumber(ngnConversation.number);
				final ArrayList<NgnContact> contactList = NgnEngine.getInstance().getContactService().getContactListByNumber(num);
				// Keying by contact id drops a contact that the lookup lists more than once.
				final HashMap<Integer,NgnContact> contactmap = new HashMap<Integer,NgnContact>();
				final StringBuffer displayNameBuffer = new StringBuffer();

				if(null != contactList){
					for (final NgnContact contact : contactList) {
						contactmap.put(contact.getId(),contact);
					}
				}
				if(contactmap.size()>0){
					KinLog.i(TAG, "contactList size for num :"+ngnConversation.number+" is : "+contactList.size());
					// Several contacts share the number: their names are joined with "; ", for
					// example "Ann; Bob", in HashMap iteration order, and the row gets the
					// multi-contact picture.
					if(contactmap.size()>1){
						for (Integer cId : contactmap.keySet()){
							KinLog.i(TAG, "contact.getId() : "+cId);

							if(displayNameBuffer.length()>0){
								displayNameBuffer.append("; ");
							}
							displayNameBuffer.append(contactmap.get(cId).getDisplayNameByOrder());
						}
						ngnConversation.isMultiContact = true;
						ngnConversation.displayName = displayNameBuffer.toString();
						ngnConversation.contactPicture = BitmapFactory.decodeResource(getResources(),R.drawable.ic_multiple_contacts_picture);
					}else{

						// Exactly one contact: its id, favorite state and ordered name are copied,
						// and its photo is rounded, or a default picture is used.
						final NgnContact contact = contactmap.get(contactmap.keySet().iterator().next());
						ngnConversation.contactId = contact.getId();
						ngnConversation.isFavorite = Engine.getInstance().getDatabaseService().isContactFavorite(contact.getId());
						ngnConversation.displayName = contact.getDisplayNameByOrder();
						ngnConversation.isMultiContact = false;
						if(contact.getPhoto()!= null){
							ngnConversation.contactPicture = Utils.getRoundedCornerBitmap(contact.getPhoto(), contact.getPhoto().getWidth(), contact.getPhoto().getHeight(), 1, 1);
						}else{
							ngnConversation.contactPicture = BitmapFactory.decodeResource(getResources(),R.drawable.ic_contact_picture);

						}
					}
				}else{
					// An unknown number gets contact id 0, the add-contact picture and the number
					// itself as its name.
					ngnConversation.contactId = 0;
					ngnConversation.contactPicture = BitmapFactory.decodeResource(getResources(),R.drawable.ic_add_contact_picture);
					ngnConversation.displayName = ngnConversation.number;
					ngnConversation.isMultiContact = false;
				}
				// The new member is appended and then the adapter is rebuilt from the whole list,
				// so rows are re-sorted on every pick.
				synchronized(mNgnConversation){
					mNgnConversation.add(ngnConversation);
					KinLog.i(TAG, "mNgnConversation.size() : "+mNgnConversation.size());

					// Counts name collisions only and is appended to the key, so three members
					// named "Ann" are keyed "Ann", "Ann0" and "Ann1". Because DisplayName ignores
					// case, "ann" also collides with "Ann".
					int count = 0;
					for (final NgnConversations ngnConversations : mNgnConversation){
						// Members with a null or blank name go into neither map, so they get no
						// row and are not counted in nMemCount.
						if(ngnConversations.displayName != null && ngnConversations.displayName.trim().length() > 0){

							// The first non-space character picks the bucket: names starting with
							// a letter go to displayNameConvMap, all others, such as digits or
							// '+', to displayNumConvMap. Letter names are listed first, then the
							// rest, each sorted case-insensitively.
							final char searchChar = ngnConversations.displayName.trim().charAt(0);
							
							if(!displayNameConvMap.containsKey(new DisplayName(ngnConversations.displayName)) && !displayNumConvMap.containsKey(new DisplayName(ngnConversations.displayName))){
								if(!Character.isLetter(searchChar)){
									displayNumConvMap.put(new DisplayName(ngnConversations.displayName),ngnConversations);		
								}else{
									displayNameConvMap.put(new DisplayName(ngnConversations.displayName),ngnConversations);
								}
							}
							else{
								if(!Character.isLetter(searchChar)){
									displayNumConvMap.put(new DisplayName(ngnConversations.displayName+count),ngnConversations);	
								}else{
									displayNameConvMap.put(new DisplayName(ngnConversations.displayName+count),ngnConversations);
								}
								count++;
							}
							KinLog.i(TAG,"mConversationTree.size() : "+displayNameConvMap.size()+displayNumConvMap.size());
						}
						// The adapter is cleared and refilled on every pass of the outer loop; the
						// last pass holds every member that has a name.
						mAddGroupAdapter.clear();
						for(DisplayName displayName : displayNameConvMap.keySet()){
							KinLog.i(TAG,"displayNameConvMap  displayName: "+displayName.displayName);
							mAddGroupAdapter.add(displayNameConvMap.get(displayName));
						}
						for(DisplayName displayName : displayNumConvMap.keySet()){
							KinLog.i(TAG,"displayNumConvMap  displayName: "+displayName.displayName);
							mAddGroupAdapter.add(displayNumConvMap.get(displayName));
						}
					}				
				}
				nMemCount = mAddGroupAdapter.getCount();
				// At 8 or more rows fast scroll is forced visible; deleteMember turns it off again
				// below 8.
				if(nMemCount >= 8)
					mListView.setFastScrollAlwaysVisible(true);
				
				// At MAX_MEMBER_LIST the add button and count are hidden so no further picks can
				// start; below it the count label is refreshed instead.
				if(nMemCount >= MAX_MEMBER_LIST){
					memberCount.setVisibility(View.GONE);
					addMember.setVisibility(View.GONE);
					memberHint.setText(getString(R.string.group_member_hint_max_limit));
				}else{
					memberCount.setText(getString(R.string.group_member_count,nMemCount));
				}
				mListView.setAdapter(mAddGroupAdapter); //populate list to list view
			}
			break;
			default:
				break;
			}
		}
	}

	/**
	 * Listens only for the contact-update action; setting the flag lets onDestroy know an
	 * unregister is needed.
	 */
	private void registerForEvents(){
		KinLog.i(TAG, "registerForEvents()");
		// ngn notifs
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.selnevan.ello.ACTION_CONTACT_UPDATE");
		registerReceiver(mEventReceiver, intentFilter);
		mReceiverRegistered = true;
	}

	/**
	 * Registered without a handler, so onReceive runs on the main thread and can touch the adapter
	 * directly.
	 */
	private final BroadcastReceiver mEventReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			KinLog.i(TAG,"mEventReceiver : onReceive Enter");
			final String action = intent.getAction();
			KinLog.d(TAG,"onReceive : action : "+action);
			if (action.equals("com.selnevan.ello.ACTION_CONTACT_UPDATE")){
				setGroupMemberList();
				mAddGroupAdapter.notifyDataSetChanged();
			}
		}
	};

	/**
	 * Re-resolves each member's contacts and updates the conversation objects in place, then
	 * re-adds them in mNgnConversation order rather than the sorted order the other paths use. The
	 * multi-contact branch keeps the existing picture, and a single contact's photo is used
	 * without rounding.
	 */
	private void setGroupMemberList(){
		KinLog.i(TAG, "Enter setGroupMemberList()");
		mAddGroupAdapter.clear();
		synchronized(mNgnConversation){
			for (final NgnConversations ngnConversation : mNgnConversation) {
				KinLog.i(TAG, "ngnConversation");
				final NgnPhoneNumber num = new NgnPhoneNumber(ngnConversation.number);
				final ArrayList<NgnContact> contactList = NgnEngine.getInstance().getContactService().getContactListByNumber(num);
				final HashMap<Integer,NgnContact> contactmap = new HashMap<Integer,NgnContact>();
				final StringBuffer displayNameBuffer = new StringBuffer();

				if(null != contactList){
					for (final NgnContact contact : contactList) {
						contactmap.put(contact.getId(),contact);
					}
				}

				if(contactmap.size()>0){
					KinLog.i(TAG, "contactList size for num :"+num.getNumber()+" is : "+contactList.size());
					if(contactmap.size()>1){
						for (Integer cId : contactmap.keySet()){
							KinLog.i(TAG, "contact.getId() : "+cId);

							if(displayNameBuffer.length()>0){
								displayNameBuffer.append("; ");
							}
							final NgnContact con= contactmap.get(cId);
							displayNameBuffer.append((con).getDisplayNameByOrder());
						}
						ngnConversation.isMultiContact = true;
						ngnConversation.displayName = displayNameBuffer.toString();	
					}else{
						final NgnContact contact = contactmap.get(contactmap.keySet().iterator().next());

						ngnConversation.contactId = contact.getId();
						ngnConversation.isFavorite = Engine.getInstance().getDatabaseService().isContactFavorite(contact.getId());
						ngnConversation.displayName = contact.getDisplayNameByOrder();
						ngnConversation.isMultiContact = false;
						if(contact.getPhoto()!= null){
							ngnConversation.contactPicture = contact.getPhoto();
						}else{
							ngnConversation.contactPicture = BitmapFactory.decodeResource(getResources(),R.drawable.ic_contact_picture);
						}

					}
					// The stored number is rewritten from num.getNumber() for both known and
					// unknown members.
					ngnConversation.number = num.getNumber();
					mAddGroupAdapter.add(ngnConversation);
				}else{
					ngnConversation.number = num.getNumber();
					ngnConversation.contactId = 0;
					ngnConversation.contactPicture = BitmapFactory.decodeResource(getResources(),R.drawable.ic_add_contact_picture);
					ngnConversation.displayName = num.getNumber();
					ngnConversation.isMultiContact = false;
					mAddGroupAdapter.add(ngnConversation);
				}
			}
		}
		KinLog.d(TAG, "Exit setGroupMemberList() size = "+mAddGroupAdapter.getCount());
	}

	/**
	 * Asks a crop activity for a square 1:1 crop scaled to ICON_SIZE pixels, with return-data so
	 * the bitmap comes back in the "data" extra.
	 */
	private Intent getCropImageIntent(Uri photoUri) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(photoUri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", ICON_SIZE);
		intent.putExtra("outputY", ICON_SIZE);
		intent.putExtra("return-data", true);
		return intent;
	}

	/**
	 * Any exception while starting the crop, including no activity handling it, ends in a toast
	 * rather than a crash.
	 */
	private void doCropPhoto(Uri photoUri){
		try {
			final Intent intent = getCropImageIntent(photoUri);
			startActivityForResult(intent, PHOTO_PICKED_WITH_DATA);
		} 
		catch (Exception e) {
			KinLog.e(TAG, "Cannot crop image"+e);
			Toast.makeText(this, SmartChatApplication.getInstance().getResources().getString(R.string.toast_photo_picker_not_found), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * On API 19 or later with that one manufacturer string, the document picker is used and its
	 * URI cropped afterwards; every other device gets the GET_CONTENT intent, whose bitmap is read
	 * directly under REQUEST_CODE_CHOOSE_PHOTO.
	 */
	private void doPickPhotoFromGallery(){
		try {
			String manufacturer = Build.MANUFACTURER ;
			KinLog.d(TAG, "REQUEST_CODE_CHOOSE_PHOTO "+manufacturer+" build version is "+Build.VERSION.SDK_INT);
			// This code is to determine if the phone is a kitkat.  HTC on Kitkat has different intent to pick photo.
			if((Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)&& (manufacturer.equals("HTC"))){
				KinLog.d(TAG, "REQUEST_CODE_CHOOSE_PHOTO HTC and kitkat");
				final Intent intent  = getPhotoPickIntentKitkat();
				startActivityForResult(intent, GALLERY_KITKAT_INTENT);
			}
			else{
				KinLog.d(TAG, "REQUEST_CODE_CHOOSE_PHOTO Samsung");
				final Intent intent = getPhotoPickIntent();
				startActivityForResult(intent, REQUEST_CODE_CHOOSE_PHOTO);
			}
		} catch (android.content.ActivityNotFoundException e) {
			Toast.makeText(this , SmartChatApplication.getInstance().getResources().getString(R.string.toast_photo_picker_not_found), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * GET_CONTENT for any image type, with the crop extras asking the picker to return a square
	 * bitmap of ICON_SIZE pixels in "data".
	 */
	private Intent getPhotoPickIntent() {
		final Intent intent = new Intent(Intent.ACTION_GET_CONTENT, null);
		intent.setType("image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);              
		intent.putExtra("outputX", ICON_SIZE);      
		intent.putExtra("outputY", ICON_SIZE);      
		intent.putExtra("return-data", true);       

		return intent;
	}

	/**
	 * Limited to openable image/jpeg documents; its result is handled by URI and then sent to
	 * doCropPhoto.
	 */
	private Intent getPhotoPickIntentKitkat() {
		// Photo picker intent for new kitkat API. Open Gallery
		final Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT, null);
		intent.addCategory(Intent.CATEGORY_OPENABLE); 
		intent.setType("image/jpeg"); 
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);              
		intent.putExtra("outputX", ICON_SIZE);      
		intent.putExtra("outputY", ICON_SIZE);      
		intent.putExtra("return-data", true);       

		return intent;
	}

	@SuppressLint("NewApi")
	private void setGroupPhoto(Bitmap photo){

		// A null bitmap, for example a result without a "data" extra, only shows a toast and keeps
		// the current photo.
		if(photo != null){
			bitmap = photo;
			bitmap = Utils.getRoundedCornerBitmap(bitmap, bitmap.getWidth(), bitmap.getHeight(), 1, 1);
			BitmapDrawable background = new BitmapDrawable(getResources(),bitmap);
			ImageButton addGroupPhoto = (ImageButton)findViewById(R.id.add_group_photo);
			// setBackground exists from API 16; earlier versions fall back to
			// setBackgroundDrawable.
			if(Build.VERSION.SDK_INT >= 16){   //SDK 16 is Jelly Bean
				addGroupPhoto.setBackground(background);
			}else{
				addGroupPhoto.setBackgroundDrawable(background);
			}
			isGroupPhotoPresent = true;
			groupInfo.mBitmap = bitmap;
		}else{
			KinLog.d(TAG, "Group Imported Profile Image is Null");
			Toast.makeText(this, SmartChatApplication.getInstance().getResources().getString(R.string.toast_failed_to_import_image),Toast.LENGTH_LONG).show();
		}
	}
	@SuppressLint("NewApi")
	private void onRemovePicture(){
		BitmapDrawable drawable = (BitmapDrawable) NgnApplication.getContext().getResources().getDrawable(R.drawable.btn_add_group_photo_default);
		ImageButton addGroupPhoto = (ImageButton)findViewById(R.id.add_group_photo);
		if(Build.VERSION.SDK_INT >= 16){ //SDK 16 is Jelly Bean
			addGroupPhoto.setBackground(drawable);
		}else{
			addGroupPhoto.setBackgroundDrawable(drawable);
		}
		isGroupPhotoPresent = false;
		groupInfo.mBitmap = null;
		bitmap = null;
	}
}

/*
 * Displays and edits one group, chosen by the "group_id" extra: the group's name, favorite flag
 * and photo, plus a sorted list of its members, with a way to delete the group. onCreate loads the
 * group from the cache service and calls setGroupMemberList to fill the adapter. Favorite toggles
 * and photo changes stay in this activity's fields until Done, which writes them with the name
 * into groupInfo, updates the database and then the cache, and returns RESULT_OK. Photos come back
 * through onActivityResult, sometimes after a crop step, and reach setGroupPhoto. A broadcast
 * receiver, registered at the end of onCreate and unregistered in onDestroy, refreshes the list on
 * contact and discovery updates.
 */
package com.sellalor.wificall.ui;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.sellalor.wificall.R;
import com.sellalor.wificall.ui.factory.DialogFactory;
import com.selnevan.ello.Engine;
import com.selnevan.ello.activation.dto.KinLog;
import com.selnevan.ello.ngn.NgnApplication;
import com.selnevan.ello.ngn.NgnEngine;
import com.selnevan.ello.ngn.model.NgnContact;
import com.selnevan.ello.ngn.model.NgnConversations;
import com.selnevan.ello.ngn.model.NgnGroupInfo;
import com.selnevan.ello.ngn.model.NgnPhoneNumber;
import com.selnevan.ello.ngn.model.NgnSortingKeyDetail;
import com.selnevan.ello.provider.ProviderConstants;
import com.selnevan.ello.ui.util.UIUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.TreeMap;

public class GroupProfileFragment extends FragmentActivity implements OnClickListener
{
    private static final String TAG = "SmartChat::GroupProfileFragment";
    /**
     * CHOOSE_PICTURE, REMOVE_PICTURE and TAKE_PICTURE are row positions in the photo option
     * dialog. They are not request codes, which are the separate values 10, 11 and 12.
     */
    private static final int CHOOSE_PICTURE = 1;
    private static final int REMOVE_PICTURE = 2;
    private static final int REQUEST_CODE_TAKE_PICTURE = 10;
    private static final int REQUEST_CODE_CHOOSE_PHOTO = 11;
    private static final int PHOTO_PICKED_WITH_DATA = 12;
    /**
     * Width and height in pixels that the crop and pick intents ask for, with a 1:1 aspect ratio.
     */
    private static final int ICON_SIZE = 96;
    private static final int TAKE_PICTURE = 0;
    /**
     * Shared by every dialog this activity shows. Each listener dismisses whatever dialog this
     * field refers to, which is the dialog most recently assigned here.
     */
    AlertDialog alertDialog;
    private EditTextBackEvent editGroupName = null;
    /**
     * Passed to the photo option adapter when the photo dialog is built. onCreate, setGroupPhoto
     * and onRemovePicture keep it in step with what the button shows.
     */
    private boolean isGroupPhotoPresent = false;
    /**
     * Pending favorite state, copied into groupInfo.favorite only on Done. setGroupMemberList
     * re-reads it from groupInfo.favorite every time it runs, including runs started by the
     * receiver.
     */
    private boolean isGroupFavorite = false;
    /**
     * Set only once the receiver is registered. onCreate can return early, before registering,
     * when there is no action bar, so onDestroy must check this flag.
     */
    private boolean mReceiverRegistered = false;
    private NgnGroupInfo groupInfo = null;
    private int groupId;
    /**
     * Rounded working copy of the group photo. Done stores it as groupInfo.mBitmap, and null means
     * the group has no photo.
     */
    private Bitmap bitmap = null;
    private AddGroupAdapter mAddGroupAdapter;
    /* 
     * Broadcast Receiver for receiving contact and discovery updates.
     */
    private final BroadcastReceiver mEventReceiver = new BroadcastReceiver() 
    {
        // A contact update rebuilds every row, because names, pictures and numbers come from the
        // contact service. A discovery update only redraws the rows already in the adapter.
        @Override public void onReceive(Context context, Intent intent) 
        {
            KinLog.i(TAG, "mEventReceiver : onReceive Enter");

            String action = intent.getAction();
            KinLog.d(TAG, "onReceive : action : " + action);
            if(action.equals("com.selnevan.ello.ACTION_CONTACT_UPDATE"))
            {
                setGroupMemberList();
                mAddGroupAdapter.notifyDataSetChanged();
            }
            else if(action.equals("com.ixvolia.discover.intent.INTENT_DISCOVERY_UPDATE"))
            {
                mAddGroupAdapter.notifyDataSetChanged();
            }
        }
    };
    
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        KinLog.i(TAG, "onCreate()");
        // The theme is set before super.onCreate so that it applies to the inflated layout and the
        // action bar.
        setTheme(R.style.AddGroupTheme);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.group_profile_layout);
        
        ActionBar mActionBar = getActionBar();
        if(null == mActionBar)
        {
            KinLog.e(TAG, "null == mActionBar");
            // Returning here leaves the list empty, the buttons without listeners and the receiver
            // unregistered.
            return;
        }
        mActionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        mActionBar.setCustomView(R.layout.add_group_actionbar_layout);
        mActionBar.setDisplayShowCustomEnabled(true);
        mActionBar.setDisplayShowTitleEnabled(false);
        mActionBar.setDisplayUseLogoEnabled(false);
        mActionBar.setDisplayShowHomeEnabled(false);
        
        TextView title = (TextView)findViewById(R.id.add_group);
        title.setText(R.string.group_profile);
        ListView mListView = (ListView) findViewById(android.R.id.list);
        // The adapter must exist before setGroupMemberList and before the receiver is registered,
        // because both use it.
        mAddGroupAdapter = new AddGroupAdapter(this, 
                                               getSupportFragmentManager(),
                                               null);

        ImageButton setFavorite = (ImageButton)findViewById(R.id.favorite);
        setFavorite.setOnClickListener(this);
        editGroupName = (EditTextBackEvent) findViewById(R.id.group_name);
        editGroupName.setInputType(InputType.TYPE_CLASS_TEXT |
                InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        editGroupName.setSelection(editGroupName.getText().length());
        Bundle bundle = getIntent().getExtras();
        // Bundle.getInt returns 0 when the extra is missing.
        groupId = bundle.getInt("group_id");
        KinLog.d(TAG, "getIntent() groupId = " + groupId);
        
        // This lookup must find a group for groupId: setGroupMemberList and the name field below
        // dereference groupInfo straight away.
        groupInfo = NgnEngine.getInstance().getCacheService().getGroupInfoById(groupId);
        
        setGroupMemberList();
        mListView.setAdapter(mAddGroupAdapter);

        Button doneButton = (Button)findViewById(R.id.done);
        doneButton.setOnClickListener(this);
        Button cancelButton = (Button)findViewById(R.id.cancel);
        cancelButton.setOnClickListener(this);
        Button deleteGroup = (Button)findViewById(R.id.delete_group);
        deleteGroup.setOnClickListener(this);
        ImageButton addGroupPhoto = (ImageButton)findViewById(R.id.add_group_photo);
        addGroupPhoto.setOnClickListener(this);

        bitmap = Engine.getInstance().getDatabaseService().getGroupPhotoById(groupId);
        // A stored photo is rounded and shown on the photo button. The flag is set so that the
        // option dialog is built as if a photo is present.
        if(bitmap != null)
        {
            bitmap = Utils.getRoundedCornerBitmap(bitmap, 
                                                  bitmap.getWidth(), 
                                                  bitmap.getHeight(),
                     1,
                     1);
            BitmapDrawable background = new BitmapDrawable(bitmap);
            addGroupPhoto.setBackgroundDrawable(background);
            isGroupPhotoPresent = true;
        }
        // The text is set before the watcher is attached, so filling in the stored name does not
        // trigger the watcher.
        editGroupName.setText(groupInfo.groupName);
        editGroupName.addTextChangedListener(new TextWatcher() 
        {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) 
            {
                // Clearing the field shows the hint and hides the cursor. The touch listener below
                // undoes both.
                if(s.toString().length()==0)
                {
                    KinLog.i(TAG, "empty text");
                    editGroupName.setHint(R.string.enter_group_name);
                    editGroupName.setCursorVisible(false);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        editGroupName.setOnTouchListener(new OnTouchListener() 
        {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                KinLog.i(TAG, "onTouch");
                if(event.getAction() == MotionEvent.ACTION_UP)
                {
                    editGroupName.setCursorVisible(true);
                    editGroupName.setHint("");
                    editGroupName.setTextColor(getResources().getColor(R.color.message_input_text));
                    editGroupName.setFocusable(true);
                    editGroupName.setFocusableInTouchMode(true);
                    editGroupName.requestFocus();

                }
                // Returning false leaves the touch unconsumed, so the EditText still does its own
                // handling, such as placing the cursor and opening the keyboard.
                return false;
            }
        });

        // Registered last, after the adapter and list exist, because onReceive uses the adapter.
        registerForEvents();
    }
    
    /**
     * Method to register for events.
     */
    private void registerForEvents()
    {
        KinLog.i(TAG, "registerForEvents()");
        /* Register for receiving contact update events.*/
        IntentFilter intentFilter = new IntentFilter();
        
        intentFilter.addAction("com.selnevan.ello.ACTION_CONTACT_UPDATE");
        intentFilter.addAction("com.ixvolia.discover.intent.INTENT_DISCOVERY_UPDATE");
        registerReceiver(mEventReceiver, intentFilter);
        mReceiverRegistered = true;
    }
    
    /**
     * Method to get number from e164 number.
     * @param e164Num
     * @return the stored number, or null if none is found
     */
    public String getNumberFromE164(String e164Num)
    {
        KinLog.d(TAG, "Enter getNumberFromE164() : e164Num : " + e164Num);
        String number = null;

        ContentResolver cr = getContentResolver();
        // Looks up rows of the UserInfo provider whose e164_number equals the argument. Only the
        // "number" column of the first matching row is used.
        Cursor cursor = cr.query(ProviderConstants.UserInfo.CONTENT_URI, null,
                "e164_number = ? ", 
                new String[]{e164Num}, null);

        // A null cursor or zero rows leaves number null, so callers fall back to the e164 value
        // itself.
        if(cursor != null)
        {
            try 
            {
                if (cursor.getCount() > 0) 
                {
                    cursor.moveToFirst();
                    // getColumnIndexOrThrow throws IllegalArgumentException if the provider has no
                    // "number" column.
                    number = cursor.getString(cursor.getColumnIndexOrThrow("number"));
                }
            } 
            finally 
            {
                if (cursor != null) 
                {
                    cursor.close();
                }
            }
        }
        KinLog.d(TAG, "Exit getNumberFromE164() : number :  : " + number);
        return number;
    }
    
    /**
     * Rebuilds the member rows from groupInfo.memberInfoMap and also refreshes the favorite icon
     * and flag. It runs from onCreate and from every contact update broadcast.
     */
    private void setGroupMemberList()
    {
        KinLog.i(TAG, "Enter setGroupMemberList()");

        ImageButton setFavorite = (ImageButton)findViewById(R.id.favorite);
        if(groupInfo.favorite==1)
        {
            setFavorite.setImageResource(R.drawable.ic_favorite);
            isGroupFavorite = true;
        }
        else
        {
            setFavorite.setImageResource(R.drawable.ic_nonfavorite);
            isGroupFavorite = false;
        }

        // The adapter is cleared first so that repeated runs replace the rows instead of adding
        // more.
        mAddGroupAdapter.clear();

        NgnConversations ngnConversation=null;

        // Both maps are ordered by DisplayName, which compares without regard to case. Rows from
        // displayNameConvMap, which holds members with contacts and unknown members whose display
        // text starts with a letter, are added before those from displayNumConvMap, which holds
        // every other unknown member.
        TreeMap<DisplayName, NgnConversations> displayNameConvMap = new TreeMap<DisplayName, NgnConversations>();
        TreeMap<DisplayName, NgnConversations> displayNumConvMap = new TreeMap<DisplayName, NgnConversations>();
        // Shared suffix counter for clashing keys. It is never reset inside the loop, so suffixes
        // keep rising across both maps and both branches.
        int count = 0;
        for(NgnPhoneNumber num : groupInfo.memberInfoMap.keySet())
        {
            ArrayList<NgnContact> contactList = null;
            contactList = NgnEngine.getInstance().getContactService().getContactListByNumber(num);
            ngnConversation = new NgnConversations();
            // Keying by contact id collapses duplicates when the contact service returns the same
            // contact more than once for a number.
            HashMap<Integer, NgnContact> contactmap = new HashMap<Integer, NgnContact>();

            StringBuffer displayNameBuffer = new StringBuffer();
            if(null != contactList)
            {
                for(NgnContact contact : contactList)
                {
                    contactmap.put(contact.getId(), contact);
                }
            }
            if(null != contactmap && contactmap.size() > 0)
            {
                Bitmap bitmap = null;

                KinLog.d(TAG, "contactList size for num :"+ num.getNumber() + " is : " + contactList.size());

                // A number shared by several contacts becomes one row whose name joins theirs with
                // "; ", for example "Ann; Bob". The names follow HashMap iteration order, not
                // sorted order. No picture or contactId is set on this row here.
                if(contactmap.size() > 1)
                {
                    for(Integer cId : contactmap.keySet())
                    {
                        KinLog.i(TAG, "contact.getId() : " + cId);
                        if(displayNameBuffer.length() > 0)
                        {
                            displayNameBuffer.append("; ");
                        }
                        displayNameBuffer.append(contactmap.get(cId).getDisplayNameByOrder());
                    }
                    ngnConversation.isMultiContact = true;
                    ngnConversation.displayName = displayNameBuffer.toString();
                }
                else
                {
                    NgnContact contact = contactmap.get(contactmap.keySet().iterator().next());
                    ngnConversation.contactId = contact.getId();
                    ngnConversation.isFavorite = Engine.getInstance().getDatabaseService().isContactFavorite(contact.getId());
                    ngnConversation.displayName = contact.getDisplayNameByOrder();
                    ngnConversation.firstName = contact.getFirstName();
                    ngnConversation.lastName = contact.getLastName();
                    ngnConversation.middleName = contact.getMiddleName();
                    ngnConversation.prefix = contact.getPrefix();
                    ngnConversation.suffix = contact.getSuffix();

                    ngnConversation.isMultiContact = false;
                    if (contact.getPhoto() != null)
                    {   
                        bitmap = contact.getPhoto();
                    }
                    else
                    {
                        bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_contact_picture);
                    }
                    // The picture is the contact's photo, or the default contact picture when it
                    // has none, and it is rounded either way.
                    ngnConversation.contactPicture = Utils.getRoundedCornerBitmap(bitmap, 
                            bitmap.getWidth(),
                            bitmap.getHeight(),
                            1,
                            1);
                }
                // Looks the contact up again by the row's contactId. When one is found, its first
                // stored phone number replaces the member's number, which requires that the
                // contact has at least one phone number.
                NgnContact contact = NgnEngine.getInstance().getContactService().getContactById(ngnConversation.contactId);

                if (contact != null)
                {
                    ngnConversation.number = contact.getPhoneNumbers().get(0).getNumber();
                    KinLog.d(TAG, "ngnConversation.number :" + ngnConversation.number);
                }
                else
                {
                    ngnConversation.number = num.getNumber();
                }

                Engine.getInstance().getCacheService();
                // The sort key is built from the name parts and from the app's first-name or
                // last-name ordering setting.
                Boolean sortListByFirstName = UIUtils.isSortByFirstName();
                KinLog.d(TAG, "sortListByFirstName : "+sortListByFirstName);

                NgnSortingKeyDetail sortingKeyDetail = new NgnSortingKeyDetail();
                sortingKeyDetail.displayName = ngnConversation.displayName;
                sortingKeyDetail.firstName = ngnConversation.firstName;
                sortingKeyDetail.middleName = ngnConversation.middleName;
                sortingKeyDetail.lastName = ngnConversation.lastName;
                sortingKeyDetail.prefix = ngnConversation.prefix;
                sortingKeyDetail.suffix = ngnConversation.suffix;
                sortingKeyDetail.isSortingByFirstName = sortListByFirstName;

                String sortingKey = UIUtils.getSortingKey(sortingKeyDetail);

                // A key already present, compared without regard to case, gets the counter
                // appended. Two members keyed "smith" become "smith" and "smith0", and a later
                // clash with count at 1 gives "smith1". Only displayNameConvMap is checked here.
                if (displayNameConvMap.containsKey(new DisplayName(sortingKey)))
                {
                    displayNameConvMap.put(new DisplayName(sortingKey + count), ngnConversation);
                    count++;
                }
                else
                {
                    displayNameConvMap.put(new DisplayName(sortingKey), ngnConversation);
                }
            }
            else
            {
                // A member with no contact shows its stored local number if the provider has one,
                // otherwise the raw member number, with the add-contact picture and contactId 0.
                ngnConversation.number =  getNumberFromE164(num.getNumber());
                if (ngnConversation.number == null)
                {
                    ngnConversation.number = num.getNumber();
                }
                ngnConversation.contactId = 0;
                ngnConversation.isFavorite = false;
                ngnConversation.contactPicture = BitmapFactory.decodeResource(getResources(), R.drawable.ic_add_contact_picture);
                ngnConversation.displayName = ngnConversation.number ;
                ngnConversation.isMultiContact = false;
                // Here the clash check covers both maps, because the row can go to either one. The
                // map is chosen by whether the first character after trimming is a letter:
                // "+15551234" goes to the number map.
                if (displayNameConvMap.containsKey(new DisplayName(ngnConversation.displayName)) || 
                        displayNumConvMap.containsKey(new DisplayName(ngnConversation.displayName)))
                {
                    // A null or empty display text is put in neither map, so that member gets no
                    // row.
                    if(null != ngnConversation.displayName && ngnConversation.displayName.length() > 0)
                    {
                        if(!Character.isLetter(ngnConversation.displayName.trim().charAt(0)))
                        {
                            displayNumConvMap.put(new DisplayName(ngnConversation.displayName + count), ngnConversation);
                            count++;
                        }
                        else
                        {
                            displayNameConvMap.put(new DisplayName(ngnConversation.displayName + count), ngnConversation);
                            count++;
                        }                       
                    }
                }
                else
                {
                    if(null != ngnConversation.displayName && ngnConversation.displayName.length() > 0)
                    {
                        if(!Character.isLetter(ngnConversation.displayName.trim().charAt(0)))
                        {
                            displayNumConvMap.put(new DisplayName(ngnConversation.displayName), ngnConversation);
                        }
                        else
                        {
                            displayNameConvMap.put(new DisplayName(ngnConversation.displayName), ngnConversation);
                        }
                    }
                }
            }
            // Set after the row is placed. The maps hold the same object, so the row added to the
            // adapter carries this value.
            ngnConversation.groupId  = 1;
        }

        // TreeMap iteration is in ascending key order, so the rows appear alphabetically, ignoring
        // case, with all number-only rows after them.
        for(DisplayName displayName : displayNameConvMap.keySet())
        {
            mAddGroupAdapter.add(displayNameConvMap.get(displayName));
        }

        for(DisplayName displayName : displayNumConvMap.keySet())
        {
            mAddGroupAdapter.add(displayNumConvMap.get(displayName));
        }
        KinLog.d(TAG, "Exit setGroupMemberList() size = " + mAddGroupAdapter.getCount());
    }
    
    @Override
    public void onClick(View v)
    {
        KinLog.i(TAG,"Enter onClick");
        int id = v.getId();
        // Looked up on every click but used only by the favorite case.
        ImageButton setFavorite = (ImageButton)findViewById(R.id.favorite);
        switch(id)
        {
        case R.id.cancel:
            KinLog.i(TAG, "cancel button clicked");
            // Finishing without setResult gives the caller the default RESULT_CANCELED.
            finish();
            break;

        case R.id.done:
            KinLog.i(TAG, "Done button clicked");
            // groupInfo.favorite is updated before the name check, so it changes in memory even
            // when the duplicate-name dialog stops the save.
            if(isGroupFavorite)
            {
                groupInfo.favorite = 1;
            }
            else
            {
                groupInfo.favorite = 0;
            }
            String grpName = editGroupName.getText().toString();
            // The cache service is asked about this name together with this groupId. If it reports
            // a clash, a dialog with a single cancel button is shown and the activity stays open.
            if(NgnEngine.getInstance().getCacheService().isGroupWithSameNameExists(grpName, groupId))
            {
                KinLog.i(TAG, "Display alert for unique name");
                final OnClickListener cancelButton = new OnClickListener()
                {
                    public void onClick(View paramView)
                    {
                        alertDialog.dismiss();
                    }
                };
                // pop up dialog
                alertDialog = (AlertDialog) DialogFactory.dialogWithCancelButton(GroupProfileFragment.this, 
                        cancelButton,
                        R.string.add_group_alert_dialog_title_group_name, 
                        getString(R.string.add_group_alert_dialog_message_group_name),
                        R.string.alert_button_cancel);
                alertDialog.show();
            }
            else
            {
                //Update the group info in the database and cache
                KinLog.i(TAG, "Update group info");
                groupInfo.groupName= grpName;
                // An empty name is allowed and marks the group as unnamed instead of being
                // rejected.
                if(grpName.length()==0)
                {
                    groupInfo.isUnNamed = true;
                }
                else
                {
                    groupInfo.isUnNamed = false;
                }
                // After a removal, bitmap is null, so the saved group has no photo.
                groupInfo.mBitmap = bitmap;
                
                // The database is written before the cache is updated. The caller gets the group
                // id back with RESULT_OK.
                Engine.getInstance().getDatabaseService().updateGroup(groupInfo, false);
                NgnEngine.getInstance().getCacheService().updateCacheOnUpdateGroup(groupInfo, false);
                
                Intent intent = new Intent();
                intent.putExtra("group_id", groupId);
                
                setResult(RESULT_OK, intent);
                finish();
            }
            break;

        case R.id.add_group_photo:
            KinLog.i(TAG, "add_group_photo button clicked");
            KinLog.d(TAG, "isGroupPhotoPresent : " + isGroupPhotoPresent);

            // Built with the current photo flag, which the option adapter receives when the dialog
            // opens.
            AddGroupPhotoOptionMenuAdapter listAdapter = 
            new AddGroupPhotoOptionMenuAdapter(GroupProfileFragment.this, isGroupPhotoPresent);

            OnItemClickListener listener = new OnItemClickListener()
            {	
                @Override
                public void onItemClick(AdapterView<?> parent, View v,int position, long id)
                {
                    KinLog.d(TAG, "position : "+position);
                    // Positions 0, 1 and 2 match TAKE_PICTURE, CHOOSE_PICTURE and REMOVE_PICTURE.
                    // The alertDialog dismissed in each case is this option dialog, since it is
                    // assigned below before any row can be clicked.
                    switch (position)
                    {
                    case TAKE_PICTURE:
                        KinLog.i(TAG, "Take picture");
                        // The camera result comes back under REQUEST_CODE_TAKE_PICTURE and is
                        // handled in onActivityResult.
                        Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
                        startActivityForResult(intent, REQUEST_CODE_TAKE_PICTURE);
                        alertDialog.dismiss();
                        break;
                    case CHOOSE_PICTURE:
                        KinLog.i(TAG, "Choose picture");
                        KinLog.i(TAG, "Choose picture");
                        doPickPhotoFromGallery();
                        alertDialog.dismiss();
                        break;
                    case REMOVE_PICTURE:
                        KinLog.i(TAG, "Remove Picture");
                        onRemovePicture();
                        alertDialog.dismiss();
                        break;
                    }
                };
            };
            alertDialog = (AlertDialog) DialogFactory.dialogWithTitle(GroupProfileFragment.this, 
                    listAdapter, 
                    listener, 
                    getString(R.string.menu_choose), 
                    null);
            alertDialog.show();
            break;

        case R.id.favorite:
            KinLog.i(TAG, "favorite button clicked");
            // Changes only the icon and the local flag. Nothing is saved until Done.
            if(isGroupFavorite)
            {
                setFavorite.setImageResource(R.drawable.ic_nonfavorite);
                isGroupFavorite = false;
            }
            else
            {
                setFavorite.setImageResource(R.drawable.ic_favorite);
                isGroupFavorite = true;
            }
            break;
            
        case R.id.delete_group:
            KinLog.i(TAG, "Delete group button clicked");
            final OnClickListener approveButton = new OnClickListener()
            {
                public void onClick(View paramView)
                {
                    KinLog.i(TAG, "Delete group confirmed");
                    // The group is deleted in the database once the user confirms. The result adds
                    // the extra "type" = "finish", which is the only difference from the result
                    // Done returns.
                    NgnEngine.getInstance().getDatabaseService().deleteGroup(groupId);
                    alertDialog.dismiss();
                    Intent intent = new Intent();
                    intent.putExtra("group_id", groupId);
                    intent.putExtra("type", "finish");
                    setResult(RESULT_OK, intent);
                    finish();
                }
            };
            
            final OnClickListener cancelButton = new OnClickListener()
            {
                @Override
                public void onClick(View v) {
                    KinLog.i(TAG, "Delete group not confirmed");
                    alertDialog.dismiss();
                }
            };
            alertDialog = (AlertDialog) DialogFactory.dialogWithTwoButtons(GroupProfileFragment.this, 
            		getString(R.string.delete_group_alert_title)
                                                      , getString(R.string.delete_group_message)
                                                      , approveButton
                                                      , cancelButton
                                                      , android.R.drawable.ic_dialog_alert
                                                      , R.string.ok_button
                                                      , R.string.alert_button_cancel);
            alertDialog.show();
            break;

        default:
            break;
        }
    }
 
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        KinLog.d(TAG, "Enter onActivityResult : requestCode : " + requestCode + 
                      " resultCode : " + resultCode);
        
        Bitmap photo;
        
        // A cancelled or failed pick, camera or crop leaves the current photo as it is.
        if (resultCode != RESULT_OK)
        {
            return;
        }
        
        switch (requestCode)
        {
            // A camera result with a URI is sent on for cropping, and the final bitmap arrives
            // later under PHOTO_PICKED_WITH_DATA. Without a URI the returned thumbnail is used.
            case REQUEST_CODE_TAKE_PICTURE:
            {
                // The returned intent must not be null here: a successful camera result is read
                // through data without a check.
                Uri imageUri = data.getData();
                KinLog.d(TAG, "REQUEST_CODE_TAKE_PICTURE uri : "+imageUri);
                if (imageUri == null)
                {
                    photo = data.getParcelableExtra("data");
                    setGroupPhoto(photo);
                }
                else
                {
                    doCropPhoto(imageUri);
                }
            }
            break;

            case REQUEST_CODE_CHOOSE_PHOTO:
                KinLog.d(TAG, "REQUEST_CODE_CHOOSE_PHOTO");
                // When the picker honours "return-data", the chosen and cropped image comes back
                // as a Bitmap in the "data" extra; otherwise the returned URI is sent for cropping.
                photo = data.getParcelableExtra("data");
                if (photo == null && data.getData() != null)
                {
                    doCropPhoto(data.getData());
                }
                else
                {
                    setGroupPhoto(photo);
                }
                break;
            
            case PHOTO_PICKED_WITH_DATA:
                // Final step of the crop flow: getCropImageIntent asks for "return-data", so the
                // cropped 96x96 bitmap arrives in the "data" extra. A missing bitmap makes
                // setGroupPhoto show a toast.
                photo = data.getParcelableExtra("data");
                setGroupPhoto(photo);
                break;
        }
    }

    @Override
    protected void onDestroy()
    {
        // unregisterReceiver throws IllegalArgumentException for a receiver that was never
        // registered, which happens when onCreate returned early.
        if (mReceiverRegistered)
        {
            unregisterReceiver(mEventReceiver);
        }
        super.onDestroy();
    }

    /**
     * Constructs an intent for image cropping.
     * @param photoUri
     * @return cropImageIntent
     */
    private Intent getCropImageIntent(Uri photoUri) 
    {
        // Asks a crop activity for a square 96x96 crop returned as a Bitmap in the "data" extra.
        // That result is read under PHOTO_PICKED_WITH_DATA.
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
     * Launches the crop activity for the given photo.
     * @param photoUri
     */
    private void doCropPhoto(Uri photoUri)
    {
        try
        {
            // Launch gallery to crop the photo
            Intent intent = getCropImageIntent(photoUri);
            // Catching Exception also covers ActivityNotFoundException when no app handles the
            // crop action. In that case only a toast is shown and the photo stays unchanged.
            startActivityForResult(intent, PHOTO_PICKED_WITH_DATA);
        }
        
        catch (Exception e)
        {
            KinLog.e(TAG, "Cannot crop image" + e);
            Toast.makeText(this, SmartChatApplication.getInstance().getResources().getString(R.string.toast_photo_picker_not_found),
                    Toast.LENGTH_LONG).show();
        }
    }
    
    /**
     * Picks a picture from the gallery.
     */
    private void doPickPhotoFromGallery()
    {
        try
        {
            // Launch picker to choose photo
            final Intent intent = getPhotoPickIntent();
            // If no picker app exists, a toast is shown instead. Only ActivityNotFoundException is
            // caught here.
            startActivityForResult(intent, REQUEST_CODE_CHOOSE_PHOTO);
        }

        catch (ActivityNotFoundException e)
        {
            Toast.makeText(this, SmartChatApplication.getInstance().getResources().getString(R.string.toast_photo_picker_not_found),
                    Toast.LENGTH_LONG).show();
        }
    }
    
    /**
     * Constructs an intent for picking and cropping an image.
     * @return photoPickIntent
     * 
     */
    private Intent getPhotoPickIntent()
    {
        // Carries the same crop extras as getCropImageIntent. Pickers that honour them return a
        // cropped Bitmap, and others return a URI that onActivityResult sends for cropping.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT, null);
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
     * Set the picture to group profile
     * @param photo
     * 
     */
    @SuppressLint("NewApi")
    private void setGroupPhoto(Bitmap photo)
    {
        // A null bitmap leaves the current photo unchanged and shows a toast.
        if (photo == null)
        {
            KinLog.d(TAG, "Group Imported Profile Image is Null");
            Toast.makeText(this, SmartChatApplication.getInstance().getResources().getString(R.string.toast_failed_to_import_image),
                    Toast.LENGTH_LONG).show();
            return;
        }
        // The photo is rounded before display, matching the way onCreate shows a stored photo.
        bitmap = photo;
        bitmap = Utils.getRoundedCornerBitmap(bitmap, 
                                              bitmap.getWidth(), 
                                              bitmap.getHeight(),
           1, 
           1);
  
        BitmapDrawable background = new BitmapDrawable(this.getResources(), bitmap);
        ImageButton addGroupPhoto = (ImageButton)findViewById(R.id.add_group_photo);
        // View.setBackground exists only from API 16 (Jelly Bean). Older devices use
        // setBackgroundDrawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) 
        {
            addGroupPhoto.setBackground(background);
        }
        else
        {
            addGroupPhoto.setBackgroundDrawable(background);
        }
        isGroupPhotoPresent = true;
        // groupInfo.mBitmap is set at once, and Done sets it again from bitmap before saving.
        groupInfo.mBitmap = bitmap;
    }
    
    /**
     * Remove group picture on local
     */
    @SuppressLint("NewApi")
    private void onRemovePicture()
    {
        // Restores the default button image. The cast requires this resource to load as a
        // BitmapDrawable.
        BitmapDrawable drawable = (BitmapDrawable) NgnApplication.getContext().getResources().
                                                  getDrawable(R.drawable.btn_add_group_photo_default);
        ImageButton addGroupPhoto = (ImageButton)findViewById(R.id.add_group_photo);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) 
        {
            addGroupPhoto.setBackground(drawable);
        }
        else
        {
            addGroupPhoto.setBackgroundDrawable(drawable);
        }
        isGroupPhotoPresent = false;
        groupInfo.mBitmap = null;
        // Clearing bitmap makes Done save the group without a photo, and the option dialog built
        // next is told no photo is present.
        bitmap = null;
    }
    

    
    /**
     * This class implements sorting for group members
     */
    class DisplayName implements Comparable<DisplayName>
    {
        /**
         * TreeMap keys for member rows. Only compareTo is defined, and that is what the TreeMap
         * uses to decide order and key equality.
         */
        String displayName = null;
        
        DisplayName(String disp)
        {
            this.displayName = disp;
        }
        
        @Override
        public int compareTo(DisplayName another) 
        {
            // Case is ignored: "alice" sorts before "Bob", and "ANN" and "ann" compare as equal,
            // which is how the clash checks in setGroupMemberList see them as the same key.
            return displayName.compareToIgnoreCase(another.displayName);
        }
    }
}

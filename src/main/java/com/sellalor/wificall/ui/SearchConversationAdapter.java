/*
 * Shows search results over conversations as list rows and indexes them by first letter for fast
 * scrolling. Each row is one of three kinds: an uppercase letter header, a name with the matched
 * search text split across three text views, or a plain name. Non-header rows then get a photo, a
 * status badge, a timestamp, a snippet and an event icon, each chosen from the item's fields.
 * Tapping a row opens a one-to-one or group detail screen. In ad hoc mode it instead reports a
 * phone number through SelectContactListener, asking through a dialog first when the contact has
 * several numbers. addIndex must run with one label per row before the section methods are used,
 * since it builds the arrays they read.
 */
package com.sellalor.wificall.ui;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.telephony.PhoneNumberUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.sellalor.wificall.R;
import com.sellalor.wificall.ui.emoji.EmoticonsParser;
import com.sellalor.wificall.ui.factory.DialogFactory;
import com.selnevan.ello.activation.dto.KinLog;
import com.selnevan.ello.ngn.NgnApplication;
import com.selnevan.ello.ngn.NgnEngine;
import com.selnevan.ello.ngn.model.NgnContact;
import com.selnevan.ello.ngn.model.NgnConversations;
import com.selnevan.ello.ngn.model.NgnPhoneNumber;
import com.selnevan.ello.ngn.utils.NgnObservableList;
import com.selnevan.ello.provider.ProviderUtil;
import com.selnevan.ello.ui.util.CaseInsensitiveMap;
import com.selnevan.ello.ui.util.FeaturesUtil;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Adapter over NgnConversations items that also acts as a SectionIndexer; sections and
 * alphaIndexer are rebuilt together by addIndex.
 */
public class SearchConversationAdapter extends ArrayAdapter<NgnConversations> implements SectionIndexer {
    private static final String TAG = "SmartChat::SearchConversationAdapter";
    /**
     * Fixed at construction; when true, releasing a row selects a phone number through
     * mSelectContactListener instead of opening a detail screen.
     */
    private final boolean mIsFromAdhoc;
    private final SelectContactListener mSelectContactListener;
    public String searchLetter = "";
    public String prevSearchLetter = "";
    /**
     * Replaced on each ad hoc release for a contact with more than one number; it backs the number
     * choice dialog.
     */
    private MultiNumContactListAdapter mContactNumListAdapter = null;
    /**
     * Access-ordered maps trimmed to CACHE_SIZE entries, keyed by contact id and by group id; both
     * are emptied on every notifyDataSetChanged.
     */
    private LinkedHashMap<Integer, Bitmap> mContactPhotoCache;
    private LinkedHashMap<Integer, Bitmap> mGroupPhotoCache;
    /**
     * Upper bound for each photo cache; adding a seventh entry evicts the least recently accessed
     * one.
     */
    private static final int CACHE_SIZE = 6;
    /**
     * Read once in the constructor; a contact's status badge is shown only while this is true.
     */
    private final boolean isDiscoverySup;
    /**
     * Sorted first letters from addIndex, with # moved to the end; null until addIndex runs.
     */
    private String[] sections;
    /**
     * Maps each first letter to the lowest list index whose label starts with it.
     */
    private final CaseInsensitiveMap alphaIndexer;

    public SearchConversationAdapter(Context context, SelectContactListener listener, boolean isFromAdhoc) {
        super(context, R.layout.search_list_item_layout);
        KinLog.i(TAG, "SearchConversationAdapter()");
        isDiscoverySup = FeaturesUtil.isDiscoveryFeatureSupported();

        // The third argument true gives access order, so each get moves its entry to the end, and
        // removeEldestEntry drops the least recently used entry once size exceeds CACHE_SIZE.
        mContactPhotoCache = new LinkedHashMap<Integer, Bitmap>(10, 1.0f, true){
        protected boolean removeEldestEntry(Map.Entry eldest){
        return size() > CACHE_SIZE; }};

        // Same eviction rule, keyed by group id so that a group and a contact with the same
        // numeric id never share an entry.
        mGroupPhotoCache = new LinkedHashMap<Integer, Bitmap>(10, 1.0f, true){
          protected boolean removeEldestEntry(Map.Entry eldest){
          return size() > CACHE_SIZE; }};

        alphaIndexer = new CaseInsensitiveMap();
        mSelectContactListener = listener;
        mIsFromAdhoc = isFromAdhoc;
    }

    @Override
    public void notifyDataSetChanged() {
        // After the super call, both caches are cleared, each under its own map lock, so later
        // lookups miss and round the item's current picture again.
        super.notifyDataSetChanged();

        if(mContactPhotoCache != null) {
            synchronized (mContactPhotoCache) {
                mContactPhotoCache.clear();
            }
        }
        if(mGroupPhotoCache != null) {
            synchronized(mGroupPhotoCache) {
                mGroupPhotoCache.clear();
            }
        }
    }

    /**
     * Returns the cached bitmap for contactId if present; on a miss it rounds the corners of image
     * at its full width and height. image must be non-null, because its size is read on a miss.
     */
    public Bitmap getCachedContactImage(Bitmap image, int contactId) {
        KinLog.d(TAG, "Enter getCachedContactImage contactId =" + contactId );
        Bitmap item = mContactPhotoCache.get(contactId);
        if(item == null) {
            item = Utils.getRoundedCornerBitmap(image,image.getWidth(), image.getHeight(), 1, 1);
        }
        return item;
    }

    /**
     * Same lookup as getCachedContactImage, run against the group cache and keyed by groupId.
     */
    public Bitmap getCachedGroupImage(Bitmap image, int groupId) {
        KinLog.d(TAG, "Enter getCachedGroupImage groupId =" + groupId );
        Bitmap item = mGroupPhotoCache.get(groupId);
        if(item == null) {
            item = Utils.getRoundedCornerBitmap(image,image.getWidth(), image.getHeight(), 1, 1);
        }
        return item;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        KinLog.i(TAG, "getView()");
        ViewHolder holder;
        // A recycled view is reused only when it carries a ViewHolder tag; otherwise the layout is
        // inflated, its child views are looked up once, and they are stored in the tag.
        if (convertView != null && convertView.getTag() != null) {
            holder = (ViewHolder) convertView.getTag();
        } else {
            LayoutInflater mInflater = (LayoutInflater) getContext().getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);

            convertView = mInflater.inflate(R.layout.search_list_item_layout, parent, false);
            holder = new ViewHolder();
            holder.timeStamp = (TextView) convertView.findViewById(R.id.timestamp);
            holder.contactSnipet = (TextViewEllipsized) convertView.findViewById(R.id.snipet);
            holder.event = (ImageView) convertView.findViewById(R.id.event);
            holder.contactDetails = (LinearLayout) convertView.findViewById(R.id.contact_info);
            holder.searchList = (RelativeLayout) convertView.findViewById(R.id.search_list);
            holder.searchAlphText = (TextView) convertView.findViewById(R.id.search_alphabet);
            holder.contactPhoto = (ImageView) convertView.findViewById(R.id.photo);
            holder.contactName1 = (TextView) convertView.findViewById(R.id.search_name1);
            holder.contactName2 = (TextView) convertView.findViewById(R.id.search_name2);
            holder.contactName3 = (TextView) convertView.findViewById(R.id.search_name3);
            holder.contactName = (TextView) convertView.findViewById(R.id.search_name);
            convertView.setTag(holder);
        }

        final NgnConversations conversationItem = getItem(position);
        // Rows whose isHeader is not 0 use rowColor when it is a non-zero resource id, and the
        // section header drawable otherwise; isHeader 0 rows always use the section header
        // drawable.
        if(conversationItem.isHeader != 0) {
            KinLog.d(TAG, "conversationItem.isHeader != 0" );
            if(0 != conversationItem.rowColor) {
                KinLog.d(TAG, "0 != conversationItem.rowColor" );
                convertView.setBackgroundDrawable(getContext().getResources().getDrawable(conversationItem.rowColor));
            } else {
                KinLog.d(TAG, "0 == conversationItem.rowColor" );
                convertView.setBackgroundDrawable(getContext().getResources().getDrawable(R.drawable.section_header_background));
            }
        } else {
            KinLog.d(TAG, "conversationItem.isHeader == 0" );
            convertView.setBackgroundDrawable(getContext().getResources().getDrawable(R.drawable.section_header_background));
        }
        // Hidden by default so a recycled row never keeps a letter header; only the isHeader 0
        // branch shows it again.
        holder.searchAlphText.setVisibility(View.GONE);
        // isHeader 0 marks a letter header: its displayName is shown uppercase and the whole
        // contact area is hidden.
        if (conversationItem.isHeader == 0) {
            KinLog.i(TAG, "isHeader 0, eventType 10 (Header)");
            holder.searchAlphText.setText(conversationItem.displayName.toUpperCase());
            holder.searchAlphText.setVisibility(View.VISIBLE);
            holder.searchList.setVisibility(View.GONE);
        } else {
            // isHeader 1 is a search hit. The name is split into leading, matched and trailing
            // text across contactName1, 2 and 3, and the plain contactName view is hidden.
            if(conversationItem.isHeader == 1) {
                KinLog.i(TAG, " isHeader 1, snippet found");
                holder.searchList.setVisibility(View.VISIBLE);
                holder.contactName.setText("");
                holder.contactName.setVisibility(View.GONE);
                holder.contactName1.setVisibility(View.VISIBLE);
                holder.contactName2.setVisibility(View.VISIBLE);
                holder.contactName3.setVisibility(View.VISIBLE);

                int startIndex = 0;
                KinLog.d(TAG, "searchSnippet= " + conversationItem.searchSnippet + " displayname =" + conversationItem.displayName + " startIndex =" + startIndex
                        + " snippet len" + conversationItem.searchSnippet.length());

                String str3 = null;
                // The match is case-insensitive because both the name and the snippet are
                // uppercased before indexOf.
                startIndex = conversationItem.displayName.toUpperCase().indexOf(conversationItem.searchSnippet.toUpperCase()); /* find start index of the search snippet*/

                // Example: name Anna with snippet an gives startIndex 0 and start 2, so
                // contactName2 shows An and contactName3 shows na.
                if (startIndex == 0) { // searchSnippet is the starting string of the display name
                    holder.contactName1.setText(""); //empty string for leading text

                    int start = conversationItem.searchSnippet.length();
                    String str1 = conversationItem.displayName.substring(0, start); // substring for highlighted text
                    holder.contactName2.setText(str1);

                    int end = conversationItem.displayName.length();
                    String str2 = conversationItem.displayName.substring(start,end);   // substring for trailing text

                    holder.contactName3.setText(str2);

                    KinLog.d(TAG, "searchSnippet at first place str1 = " + str1 + " &str2 = " + str2 + " start =" + start + " end=" +end);
                } else {
                    if(conversationItem.searchSnippet.charAt(0) == ' ') {
                        KinLog.i(TAG, "searchSnippet start with space");
                    }
                    // Example: name Anna Bell (length 9) with snippet " Be" (length 3) gives
                    // startIndex 4. str1 is Anna and str2 is substring(5, 7) = Be, skipping the
                    // character at startIndex. Since 4 + 3 + 1 = 8 <= 9, str3 is substring(7, 9) =
                    // ll.
                    String str1 = conversationItem.displayName.substring(0,startIndex); // sub string for leading text
                    if(str1.length() > 0 ) {
                        holder.contactName1.setText(str1);
                      /* sub string for highlighted text in str2*/
                        String str2 = conversationItem.displayName.substring(startIndex+1,startIndex+conversationItem.searchSnippet.length());

                        // When the snippet end plus one fits within the name, the rest of the name
                        // from the snippet end is shown as trailing text; otherwise the trailing
                        // view is cleared.
                        if (startIndex+conversationItem.searchSnippet.length() + 1 <= conversationItem.displayName.length()) {
                            holder.contactName2.setText(str2);

                        /* sub string for trailing text in str3*/
                            str3 = conversationItem.displayName.substring(startIndex+conversationItem.searchSnippet.length()
                                    ,conversationItem.displayName.length());
                            if ( str3 != null && str3.length() > 0 ) {
                                holder.contactName3.setText(str3);
                            } else {
                                holder.contactName3.setText("");
                            }
                        } else {
                            holder.contactName2.setText(str2);
                      /* Clear the trailing text */

                            holder.contactName3.setText("");
                        }
                        KinLog.d(TAG, "searchSnippet at middle place " +
                                "str1= " + str1 + " str2=" + str2 + "&str3" + str3);
                    }
                }
            } else {
                KinLog.i(TAG, "no eventType");
                // Any isHeader value other than 0 or 1 lands here and shows only the unsplit name.
                holder.searchList.setVisibility(View.VISIBLE);

                /* Empty string for each TextView so that it does not contain old data */
                holder.contactName1.setText("");
                holder.contactName2.setText("");
                holder.contactName3.setText("");

                /* Only the plain name TextView is shown */
                holder.contactName1.setVisibility(View.GONE);
                holder.contactName2.setVisibility(View.GONE);
                holder.contactName3.setVisibility(View.GONE);
                holder.contactName.setVisibility(View.VISIBLE);

                /* Set Display name to plain Name */
                holder.contactName.setText(conversationItem.displayName);
            }
            // Photo order: the multi-contact icon first, then the contact id, then the group id,
            // then the add-contact avatar when neither id is positive.
            if(conversationItem.isMultiContact) {
                holder.contactPhoto.setImageResource(R.drawable.ic_multiple_contacts_picture);
            } else if (conversationItem.contactId > 0) {
                if ( conversationItem.contactPicture != null ) {
                    Bitmap bitmap = getCachedContactImage(conversationItem.contactPicture, conversationItem.contactId);
                    holder.contactPhoto.setImageBitmap(bitmap);
                } else {
                    holder.contactPhoto.setImageResource(R.drawable.ic_contact_picture);
                }
            } else if (conversationItem.groupId > 0) {
                if ( conversationItem.contactPicture != null ) {
                    Bitmap bitmapContactPhoto = getCachedGroupImage(conversationItem.contactPicture, conversationItem.groupId);
                    KinLog.d(TAG, "group image after rounded corner image size = " + bitmapContactPhoto.getByteCount());
                    // A group picture is set as the view's background with the foreground image
                    // cleared, whereas a contact picture is set as the image itself.
                    BitmapDrawable btimap = new BitmapDrawable(bitmapContactPhoto);
                    holder.contactPhoto.setBackgroundDrawable(btimap);
                    holder.contactPhoto.setImageBitmap(null);
                } else {
                    holder.contactPhoto.setImageResource(R.drawable.ic_group_holo_light);
                }
            } else {
                // The image is cleared so the add-contact background shows through.
                holder.contactPhoto.setImageBitmap(null);
                holder.contactPhoto.setBackgroundResource(R.drawable.ic_avatar_add_contact);
            }


            // The badge is looked up directly rather than through the holder, and hidden first, so
            // a recycled row shows it only when this contact qualifies.
            final ImageView elloUser = (ImageView)convertView.findViewById(R.id.ello_status);

            elloUser.setVisibility(View.GONE);
            if (conversationItem.contactId > 0) {

                // Queries the contact service on every bind. The loop stops at the first number
                // flagged as a SmartChat user, and the badge stays hidden when discovery is
                // unsupported.
                final List<NgnPhoneNumber> numberList = NgnEngine.getInstance().getContactService().getContactInformation(conversationItem.contactId);
                if (numberList != null) {

                    for(NgnPhoneNumber phnum : numberList){
                        if (phnum.getIsSmartChat() && isDiscoverySup) {
                            KinLog.i(TAG, "Contact is Ello user");
                            elloUser.setVisibility(View.VISIBLE);
                            break;
                        }
                    }
                } else {
                    KinLog.w(TAG, "numberList is null");
                }
            }

            // A tap on the photo or on the details area opens the group detail screen when groupId
            // is positive, otherwise the one-to-one detail screen.
            holder.contactPhoto.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    KinLog.i(TAG, "contactPhoto : onClick()");
                    KinLog.d(TAG,"conversationItem.groupId = " + conversationItem.groupId);
                    if(conversationItem.groupId > 0) {
                        showGroupConversationDetailScreen(conversationItem);
                    } else {
                        showConversationDetailScreen(conversationItem);
                    }
                }
            });
            holder.contactDetails.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    KinLog.d(TAG, "conversationItem.groupId = " + conversationItem.groupId);
                    if (conversationItem.groupId > 0) {
                        showGroupConversationDetailScreen(conversationItem);
                    } else {
                        showConversationDetailScreen(conversationItem);
                    }
                }
            });
            // Captured so the touch listener can recolor the whole row, not just the touched
            // child.
            final View result = convertView;
            // The row color follows every touch event. On release the listener either opens the
            // detail screen or, in ad hoc mode, selects a number. Returning true for the release
            // means the view's own click handling never receives it.
            holder.contactDetails.setOnTouchListener(new View.OnTouchListener() {
                Utils utilObj = new Utils();

                // Held as a field of this listener so the item click listener below can dismiss
                // it; it is assigned before show, so it is set by the time a number can be picked.
                private AlertDialog dialog = null;

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    KinLog.d(TAG, "onTouch  event = " + event);
                    utilObj.changeItemColor(result, event, getContext());
                    // Outside ad hoc mode, every event is consumed by the return true at the end.
                    if (!mIsFromAdhoc) {
                        if (event.getAction() == MotionEvent.ACTION_UP) {
                            KinLog.d(TAG, "conversationItem.groupId = " + conversationItem.groupId);
                            if (conversationItem.groupId > 0) {
                                showGroupConversationDetailScreen(conversationItem);
                            } else {
                                showConversationDetailScreen(conversationItem);
                            }
                        }
                    } else {
                        if (mIsFromAdhoc && event.getAction() == MotionEvent.ACTION_UP) {
                            KinLog.d(TAG, "name = " + conversationItem.displayName + " contactid = " + conversationItem.contactId);
                            final ArrayList<String> contactNum = new ArrayList<String>();
                            ArrayList<String> contactType = new ArrayList<String>();
                            contactNum.clear();
                            contactType.clear();

                            // Scans all contacts under the list's lock for the one whose id
                            // matches the row; the number is chosen from that contact's phone
                            // numbers.
                            final NgnObservableList<NgnContact> mNgnContactsList = NgnEngine.getInstance().getContactService().getObservableContacts();
                            synchronized (mNgnContactsList) {
                                for (NgnContact mNgnContact : mNgnContactsList.getList()) {
                                    final int tempContactId = mNgnContact.getId();
                                    if (tempContactId == conversationItem.contactId) {
                                        final List<NgnPhoneNumber> phoneNumbers = mNgnContact.getPhoneNumbers();
                                        String searchNum;
                                        // With two or more numbers the user picks one from a
                                        // dialog. With exactly one, that number is passed straight
                                        // to the listener without formatting or normalizing.
                                        if (phoneNumbers.size() > 1) {
                                            for (NgnPhoneNumber phoneNumber : phoneNumbers) {

                                                // Null numbers are skipped entirely, so contactNum
                                                // and contactType stay in step with each other and
                                                // with the dialog rows.
                                                if(phoneNumber.getNumber() == null) {
                                                    KinLog.w(TAG, " phoneNumber.getNumber() is null");
                                                    continue;
                                                }
                                                searchNum = phoneNumber.getNumber();

                                                String type;
                                                // Any phone type other than HOME, MOBILE or WORK is
                                                // labelled OTHER.
                                                if(phoneNumber.getPhoneType() == NgnPhoneNumber.PhoneType.HOME) {
                                                    type = "HOME";
                                                } else if(phoneNumber.getPhoneType() == NgnPhoneNumber.PhoneType.MOBILE) {
                                                    type = "MOBILE";
                                                } else if(phoneNumber.getPhoneType() == NgnPhoneNumber.PhoneType.WORK) {
                                                    type = "WORK";
                                                } else {
                                                    KinLog.w(TAG, "contact type is not valid");
                                                    type = "OTHER";
                                                }

                                                // The formatted number is what the dialog shows, and
                                                // what the click handler reads back by position
                                                // before normalizing it.
                                                searchNum = PhoneNumberUtils.formatNumber(searchNum);
                                                contactNum.add(searchNum);
                                                contactType.add(type);
                                            }
                                            mContactNumListAdapter = new MultiNumContactListAdapter(getContext(), contactNum, contactType);
                                            // listener for ListView

                                            final AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {
                                                @Override
                                                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                                                    KinLog.i(TAG, "mContactNumListAdapter onItemClick ");
                                                    // position indexes contactNum directly because the
                                                    // dialog's adapter was built from that same list.
                                                    final String searchNum = contactNum.get(position);
                                                    dialog.dismiss();
                                                    // Set number for multicontact
                                                    final String normalizedNumber =
                                                            ProviderUtil.getNormalizedNumber(searchNum);
                                                    mSelectContactListener.onSelectContact(conversationItem.displayName,normalizedNumber,conversationItem.contactId);
                                                }
                                            };
                                            final String str = conversationItem.displayName;
                                            dialog =
                                                    (AlertDialog) DialogFactory.dialogWithTitle(getContext(),
                                                            mContactNumListAdapter,
                                                            listener,
                                                            str,
                                                            getContext().getString(R.string.select_messaging_number));

                                            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                            KinLog.i(TAG, "dialog.show()");
                                            dialog.show();
                                        } else {
                                            searchNum = mNgnContact.getPhoneNumbers().get(0).getNumber();
                                            mSelectContactListener.onSelectContact(conversationItem.displayName, searchNum, conversationItem.contactId);
                                        }
                                    }
                                }
                            }
                            // An ad hoc release is consumed; other ad hoc events return false so
                            // the view handles them normally.
                            return true;
                        }
                        return false;
                    }
                    return true;
                }
            });

            // A zero timestamp hides the time view. Otherwise items from today show the time, so a
            // 14:05 timestamp shows 2:05 pm, and older items show the date.
            long lTimeStamp  = conversationItem.timestamp;
            // Both strings are formatted before the zero check, each with SimpleDateFormat's
            // default time zone.
            String dateFormat = setDateFormat(lTimeStamp);
            String timeFormat = setTimeFormat(lTimeStamp);

            if (0 == lTimeStamp) {
                holder.timeStamp.setVisibility(View.GONE);

            } else {
                holder.timeStamp.setVisibility(View.VISIBLE);

                boolean isToday = DateUtils.isToday(lTimeStamp);
                if (isToday) {
                    holder.timeStamp.setText(timeFormat);
                } else {
                    holder.timeStamp.setText(dateFormat);
                }
            }

            // A multi-contact missed call (eventType 3) shows the number. A message (eventType 1)
            // with a non-empty snippet shows that snippet with smiley spans sized to the view's
            // text. Every other row hides the snippet.
            if(conversationItem.isMultiContact
                    && conversationItem.eventType == 3) {
                KinLog.i(TAG, "EventDirection.MISSED_CALL ");
                holder.contactSnipet.setVisibility(View.VISIBLE);
                holder.contactSnipet.setText(conversationItem.number);
            } else if (conversationItem.eventType == 1
                    && conversationItem.snippet != null && !conversationItem.snippet.isEmpty()) {
                KinLog.i(TAG, "Event type MESSAGE ");
                holder.contactSnipet.setVisibility(View.VISIBLE);

                if((conversationItem.snippet != null) && !conversationItem.snippet.isEmpty()) {
                    holder.contactSnipet.setText(EmoticonsParser.getInstance().addSmileySpans(getContext(), conversationItem.snippet, holder.contactSnipet.getTextSize()));

                }
            } else {
                holder.contactSnipet.setVisibility(View.GONE);
            }

            KinLog.d(TAG,"conversationItem.eventType : " + conversationItem.eventType);
            KinLog.d(TAG,"conversationItem.conversationDetailEventType : " + conversationItem.conversationDetailEventType);
            // The icon is chosen by eventType: 1 is a message, 2 a call, 3 a missed call, and any
            // other value hides the icon.
            switch (conversationItem.eventType) {
                case 1: // message
                    // Hidden first so a message without a known attachment shows no icon;
                    // attachment types 1 to 5 map to the picture, video, song, contact and
                    // location icons.
                    holder.event.setVisibility(View.GONE);
                    // Attachment icon only for detail event types 3 and 7
                    if((conversationItem.conversationDetailEventType == 3
                            || conversationItem.conversationDetailEventType == 7)
                            && conversationItem.attachmentType != 0){
                        KinLog.d(TAG,"conversationItem.attachmentType : " + conversationItem.attachmentType);
                        switch (conversationItem.attachmentType) {
                            case 1:
                                holder.event.setVisibility(View.VISIBLE);
                                holder.event.setImageResource(R.drawable.ic_event_attachment_picture_small);
                                break;
                            case 2:
                                holder.event.setVisibility(View.VISIBLE);
                                holder.event.setImageResource(R.drawable.ic_event_attachment_video_small);
                                break;
                            case 3:
                                holder.event.setVisibility(View.VISIBLE);
                                holder.event.setImageResource(R.drawable.ic_event_attachment_song_small);
                                break;
                            case 4:
                                holder.event.setVisibility(View.VISIBLE);
                                holder.event.setImageResource(R.drawable.ic_event_attachment_contact_small);
                                break;
                            case 5:
                                holder.event.setVisibility(View.VISIBLE);
                                holder.event.setImageResource(R.drawable.ic_event_attachment_location_small);
                                break;
                            default:
                                break;
                        }
                    }
                    break;
                case 2: // call
                    holder.event.setVisibility(View.VISIBLE);
                    // Detail event type 5 selects the ello call icon; any other value uses the
                    // plain call icon.
                    if (conversationItem.conversationDetailEventType == 5) {
                        holder.event.setImageResource(R.drawable.ic_event_ello_call_small);
                    } else {
                        holder.event.setImageResource(R.drawable.ic_event_call_small);
                    }
                    break;
                case 3: // missed call
                    holder.event.setVisibility(View.VISIBLE);
                    // Detail event type 5 selects the red ello missed call icon; any other value
                    // uses the plain red missed call icon.
                    if (conversationItem.conversationDetailEventType == 5) {
                        holder.event.setImageResource(R.drawable.ic_event_ello_call_missed_small_red);
                    } else {
                        holder.event.setImageResource(R.drawable.ic_event_missed_call_small_red);
                    }
                    break;
                default:
                    holder.event.setVisibility(View.GONE);
            }
        }

        return convertView;
    }

    /**
     * Builds a new formatter on each call with pattern h:mm a and replaces the AM/PM markers with
     * lowercase am and pm, so 14:05 becomes 2:05 pm.
     */
    private static String setTimeFormat(long lTimeStamp) {
        KinLog.i(TAG, "setTimeFormat() : lTimeStamp : " + lTimeStamp);
        String standardPattern = "h:mm a";

        SimpleDateFormat TIME_FORMAT = new SimpleDateFormat(standardPattern);
        DateFormatSymbols sym = TIME_FORMAT.getDateFormatSymbols();
        sym.setAmPmStrings(new String[] {"am", "pm"});
        TIME_FORMAT.setDateFormatSymbols(sym);
        return TIME_FORMAT.format(new Date(lTimeStamp));
    }

    /**
     * Formats the timestamp as two-digit month, day and year separated by slashes, building a new
     * formatter on each call.
     */
    private static String setDateFormat(long lTimeStamp) {
        KinLog.i(TAG, "setDateFormat() : lTimeStamp : " + lTimeStamp);
        String standardPattern = "MM/dd/yy";
        SimpleDateFormat DATE_FORMAT = new SimpleDateFormat(standardPattern);
        return DATE_FORMAT.format(new Date(lTimeStamp));
    }

    /**
     * Opens the one-to-one detail screen with name, number, contact id and thread id as extras.
     * CLEAR_TOP with SINGLE_TOP brings an existing instance forward, finishing the activities
     * above it, instead of stacking another. A missing activity is only logged.
     */
    private void showConversationDetailScreen(NgnConversations conversationdetail) {

        KinLog.d(TAG,"showConversationDetailScreen: conversationdetail.number =" + conversationdetail.number);

        try {
            Intent intentConverstaionDetail = new Intent(NgnApplication.getContext(), ConversationDetailFragment.class);
            intentConverstaionDetail.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP );
            intentConverstaionDetail.putExtra("contact_name", conversationdetail.displayName);
            intentConverstaionDetail.putExtra("contact_number", conversationdetail.number);
            intentConverstaionDetail.putExtra("contact_id",conversationdetail.contactId);
            intentConverstaionDetail.putExtra("thread_id", conversationdetail.threadId);
            getContext().startActivity(intentConverstaionDetail);
        } catch (ActivityNotFoundException e) {
            KinLog.e(TAG,"showConversationDetailScreen : ActivityNotFoundException : " + e.toString());
        }
    }

    /**
     * Opens the group detail screen with only the group id as an extra; any exception during the
     * start is logged and swallowed.
     */
    private void showGroupConversationDetailScreen(NgnConversations conversationdetail) {
        KinLog.d(TAG,"showGroupConversationDetailScreen: conversationdetail.groupId =" + conversationdetail.groupId);
        try {
            Intent intentConverstaionDetail = new Intent(getContext(), GroupConversationDetailFragment.class);
            intentConverstaionDetail.putExtra("group_id",conversationdetail.groupId);
            getContext().startActivity(intentConverstaionDetail);
        } catch (Exception e) {
            KinLog.e(TAG, "showGroupConversationDetailScreen: "+ e.toString());
        }
    }

    @Override
    public int getPositionForSection(int section) {
        String letter;
        if (sections.length <= section) {
            letter = sections[sections.length - 1];
        } else {
            letter = sections[section];
        }
        return alphaIndexer.get(letter);
    }

    @Override
    public int getSectionForPosition(int position) {
        return 0;
    }

    @Override
    public Object[] getSections() {
        KinLog.i(TAG, "getSections");
        return sections;
    }

    /**
     * Rebuilds the letter index from one label per row, in the adapter's item order. Walking from
     * the end lets a later put for the same letter overwrite an earlier one, leaving each letter
     * at its lowest index: Amy, Ann, Bob gives A to 0 and B to 2. objects must be non-empty and
     * each label non-empty, because the first key and the first character are read.
     */
    public void addIndex(ArrayList<String> objects) {
        KinLog.i(TAG, "addIndex");
        ArrayList<String> myElements = objects;
        alphaIndexer.clear();
        for (int i = myElements.size() - 1; i >= 0; i--) {
            String element = myElements.get(i);
            // We store the first letter of the word, and its index.
            alphaIndexer.put(element.substring(0, 1), i);
        }

        // The keys are copied out and sorted in natural String order, in which # comes before
        // digits and letters.
        Set<String> keys = alphaIndexer.keySet();

        Iterator<String> it = keys.iterator();

        ArrayList<String> keyList = new ArrayList<String>();

        while (it.hasNext()) {
            String key = it.next();
            keyList.add(key);
        }
        Collections.sort(keyList);

        /**  If the first letter of list is # then
         * it is saved in string temp,
         * the rest of the strings are shifted left by one and
         * # is moved to the last position of the list
         **/
        if("#".equals(keyList.get(0))) {
            // Example: sorted keys #, A, B become A, B, #. The loop shifts each key one place
            // left, then writes # into the last slot.
            String temp = keyList.get(0);
            int i = 0;
            for(i=0;i<keyList.size()-1;i++) {
                keyList.set(i, keyList.get(i+1));
            }
            keyList.set(i,temp);
        }

        // sections is replaced with a new array, so getSections and getPositionForSection see the
        // new index once this returns.
        sections = new String[keyList.size()];     // simple conversion to an array of object
        KinLog.d(TAG,"section length = " +  sections.length);
        keyList.toArray(sections);
    }

    /**
     * Callback that a number was selected for a contact.
     */
    public interface SelectContactListener {
        /**
         * Called with the row's display name, the chosen number and the contact id. A number
         * picked in the dialog is normalized first; the only number of a single-number contact is
         * passed as stored.
         */
        public void onSelectContact(String name, String number, int contactId);
    }


    /**
     * Child views looked up once per inflated row and kept as the row's tag, so recycled rows skip
     * findViewById.
     */
    private static class ViewHolder {
        TextView timeStamp;
        TextViewEllipsized contactSnipet;
        ImageView event;
        LinearLayout contactDetails;
        RelativeLayout searchList;
        TextView searchAlphText;
        ImageView contactPhoto;
        TextView contactName;
        TextView contactName1;
        TextView contactName2;
        TextView contactName3;
        ImageView elloUser;
    }
}

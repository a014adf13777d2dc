package com.sellalor.wificall.ui;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.provider.ContactsContract;
import android.support.v4.app.FragmentManager;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.sellalor.wificall.R;
import com.sellalor.wificall.ui.emoji.EmoticonsParser;
import com.sellalor.wificall.ui.factory.DialogFactory;
import com.selnevan.ello.activation.dto.KinLog;
import com.selnevan.ello.ngn.NgnEngine;
import com.selnevan.ello.ngn.model.NgnConversations;
import com.selnevan.ello.ngn.model.NgnPhoneNumber;
import com.selnevan.ello.services.messaging.util.IxvoliaMessagingUtil;
import com.selnevan.ello.ui.util.FeaturesUtil;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;

/**
 * Static helpers of the conversation lists: the row of one conversation, the screens opened by
 * code and the contacts app.
 */
public final class ConversationListUtil {

	private static final String TAG = "SmartChat:ConversationListUtil";

	/** Screen codes of startActivity. */
	public static final int SCREEN_NEW_MESSAGE = 3;
	public static final int SCREEN_SETTINGS = 6;
	public static final int SCREEN_CONTACT_DETAIL = 10;
	public static final int SCREEN_ADD_GROUP = 12;

	/**
	 * Set when a row opens a conversation, so a second tap does not open it twice. The detail
	 * screens clear it through resetItemClickable.
	 */
	private static boolean sItemClicked = false;

	private static AlertDialog sContextMenuDialog;

	private ConversationListUtil() {
	}

	public static void resetItemClickable() {
		sItemClicked = false;
	}

	/** Day format of the date breakers in the conversation screens. */
	public static SimpleDateFormat getDateFormat() {
		return new SimpleDateFormat("EEE, dd MMM yyyy");
	}

	/** Time of day, for example "3:05 pm", or "15:05" when the device uses the 24-hour clock. */
	public static String setTimeFormat(Context context, long timestamp) {
		if (DateFormat.is24HourFormat(context)) {
			return new SimpleDateFormat("H:mm").format(new Date(timestamp));
		}
		SimpleDateFormat timeFormat = new SimpleDateFormat("h:mm a");
		DateFormatSymbols symbols = timeFormat.getDateFormatSymbols();
		symbols.setAmPmStrings(new String[] {"am", "pm"});
		timeFormat.setDateFormatSymbols(symbols);
		return timeFormat.format(new Date(timestamp));
	}

	/**
	 * Opens the screen of the code: 3 new message, 6 settings, 10 the contacts app's detail of
	 * contact id, 12 add group.
	 */
	public static void startActivity(Context context, int screenCode, int id) {
		KinLog.i(TAG, "startActivity screenCode : " + screenCode + " id : " + id);
		Intent intent;
		switch (screenCode) {
		case SCREEN_NEW_MESSAGE:
			intent = new Intent(context, AdHocMessageFragment.class);
			break;
		case SCREEN_SETTINGS:
			intent = new Intent(context, SettingsScreen.class);
			break;
		case SCREEN_CONTACT_DETAIL:
			intent = new Intent(Intent.ACTION_VIEW,
					ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id));
			break;
		case SCREEN_ADD_GROUP:
			intent = new Intent(context, AddGroupFragment.class);
			break;
		default:
			KinLog.w(TAG, "startActivity : unknown screenCode " + screenCode);
			return;
		}
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			KinLog.e(TAG, "startActivity : " + e.toString());
		}
	}

	/**
	 * Opens the contacts app to add a contact: a new empty one for a null number, otherwise a new
	 * or an existing contact with the number filled in.
	 */
	public static void startContactActivity(Context context, String number) {
		KinLog.i(TAG, "startContactActivity number : " + number);
		Intent intent;
		if (number == null) {
			intent = new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI);
		} else {
			intent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
			intent.setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);
			intent.putExtra(ContactsContract.Intents.Insert.PHONE, number);
		}
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			KinLog.e(TAG, "startContactActivity : " + e.toString());
		}
	}

	/**
	 * Fills the conversation_list_item_layout row of the adapter's item at position. Tapping the
	 * row opens the conversation, tapping the photo the contact (or the add-contact screen, the
	 * contact chooser of a number shared by several contacts, or the group's profile), and a long
	 * press offers the row's menu.
	 */
	public static View setAdapterView(final Context context, int position, View convertView, ViewGroup parent,
			final ArrayAdapter<NgnConversations> adapter, final FragmentManager fragmentManager, LayoutInflater inflater) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.conversation_list_item_layout, parent, false);
		}
		final NgnConversations item = adapter.getItem(position);
		final String displayName = getDisplayName(item);

		ImageView photo = (ImageView) convertView.findViewById(R.id.photo);
		TextView name = (TextView) convertView.findViewById(R.id.contact_name);
		TextView snippet = (TextView) convertView.findViewById(R.id.snipet);
		TextView timeStamp = (TextView) convertView.findViewById(R.id.timestamp);
		ImageView event = (ImageView) convertView.findViewById(R.id.event);
		TextView unreadCount = (TextView) convertView.findViewById(R.id.unread_count);
		ImageView draftIcon = (ImageView) convertView.findViewById(R.id.drafticon);
		ImageView elloStatus = (ImageView) convertView.findViewById(R.id.ello_status);
		View contactInfo = convertView.findViewById(R.id.contact_info);

		name.setText(displayName);

		if (item.isMultiContact) {
			photo.setImageResource(R.drawable.ic_multiple_contacts_picture);
		} else if (item.groupId > 0) {
			if (item.contactPicture != null) {
				photo.setImageBitmap(Utils.getRoundedCornerBitmap(item.contactPicture,
						item.contactPicture.getWidth(), item.contactPicture.getHeight(), 1, 1));
			} else {
				photo.setImageResource(R.drawable.ic_avatar_group);
			}
		} else if (item.contactId > 0) {
			if (item.contactPicture != null) {
				photo.setImageBitmap(Utils.getRoundedCornerBitmap(item.contactPicture,
						item.contactPicture.getWidth(), item.contactPicture.getHeight(), 1, 1));
			} else {
				photo.setImageResource(R.drawable.ic_contact_picture);
			}
		} else {
			photo.setImageResource(R.drawable.ic_avatar_add_contact);
		}

		if (item.snippet != null && !item.snippet.isEmpty()) {
			snippet.setVisibility(View.VISIBLE);
			if (EmoticonsParser.getInstance() != null) {
				snippet.setText(EmoticonsParser.getInstance().addSmileySpans(context, item.snippet, snippet.getTextSize()));
			} else {
				snippet.setText(item.snippet);
			}
		} else {
			snippet.setVisibility(View.GONE);
		}

		if (0 == item.timestamp) {
			timeStamp.setVisibility(View.GONE);
		} else {
			timeStamp.setVisibility(View.VISIBLE);
			if (DateUtils.isToday(item.timestamp)) {
				timeStamp.setText(setTimeFormat(context, item.timestamp));
			} else {
				timeStamp.setText(new SimpleDateFormat("MM/dd/yy").format(new Date(item.timestamp)));
			}
		}

		setEventIcon(event, item);

		// Without an unread-count column only the read flag of the platform thread is known
		// (0 = unread); conversations without a thread keep the default 0.
		if (item.unreadCount > 0) {
			unreadCount.setVisibility(View.VISIBLE);
			unreadCount.setText(String.valueOf(item.unreadCount));
		} else if (item.threadId > 0 && item.readStatus == 0) {
			unreadCount.setVisibility(View.VISIBLE);
			unreadCount.setText("");
		} else {
			unreadCount.setVisibility(View.GONE);
		}

		// eventDirection 3 is a draft (SMS and MMS draft box).
		draftIcon.setVisibility(item.eventDirection == 3 ? View.VISIBLE : View.GONE);

		elloStatus.setVisibility(item.isSmartChatUser && FeaturesUtil.isDiscoveryFeatureSupported()
				? View.VISIBLE : View.GONE);

		contactInfo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openConversation(context, item, displayName);
			}
		});
		contactInfo.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				showContextMenu(context, item, displayName);
				return true;
			}
		});
		photo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				KinLog.i(TAG, "photo onClick contactId : " + item.contactId + " groupId : " + item.groupId);
				if (item.groupId > 0) {
					showGroupProfile(context, item);
				} else if (item.isMultiContact) {
					new MultiContactAlertDialogFragment(item.number).show(fragmentManager, TAG);
				} else if (item.contactId > 0) {
					startActivity(context, SCREEN_CONTACT_DETAIL, item.contactId);
				} else {
					startContactActivity(context, item.number);
				}
			}
		});
		return convertView;
	}

	private static String getDisplayName(NgnConversations item) {
		if (item.groupId > 0 && (item.isUnNamedGroup || item.displayName == null || item.displayName.isEmpty())
				&& item.memberList != null && !item.memberList.isEmpty()) {
			return Utils.createGroupNameFromMemberList(item.memberList);
		}
		if (item.displayName != null && !item.displayName.isEmpty()) {
			return item.displayName;
		}
		return item.number;
	}

	/** Attachment icons of messages, and the call icons. */
	private static void setEventIcon(ImageView event, NgnConversations item) {
		int icon = 0;
		if (item.eventType == 1) {
			if (item.conversationDetailEventType == 3 || item.conversationDetailEventType == 7) {
				switch (item.attachmentType) {
				case 1:
					icon = R.drawable.ic_event_attachment_picture_small;
					break;
				case 2:
					icon = R.drawable.ic_event_attachment_video_small;
					break;
				case 3:
					icon = R.drawable.ic_event_attachment_song_small;
					break;
				case 4:
					icon = R.drawable.ic_event_attachment_contact_small;
					break;
				case 5:
					icon = R.drawable.ic_event_attachment_location_small;
					break;
				default:
					break;
				}
			}
		} else if (item.eventType == 2) {
			icon = item.conversationDetailEventType == 5 ? R.drawable.ic_event_ello_call_small : R.drawable.ic_event_call_small;
		} else if (item.eventType == 3) {
			icon = item.conversationDetailEventType == 5 ? R.drawable.ic_event_ello_call_missed_small_red
					: R.drawable.ic_event_missed_call_small_red;
		}
		if (icon != 0) {
			event.setVisibility(View.VISIBLE);
			event.setImageResource(icon);
		} else {
			event.setVisibility(View.GONE);
		}
	}

	private static void openConversation(Context context, NgnConversations item, String displayName) {
		KinLog.i(TAG, "openConversation sItemClicked : " + sItemClicked + " groupId : " + item.groupId);
		if (sItemClicked) {
			return;
		}
		sItemClicked = true;
		Intent intent;
		if (item.groupId > 0) {
			intent = new Intent(context, GroupConversationDetailFragment.class);
			intent.putExtra("group_id", item.groupId);
			// A group kept by the app has no platform thread until its first message; the screen needs one.
			intent.putExtra("thread_id", item.threadId > 0 || item.memberList == null ? item.threadId
					: IxvoliaMessagingUtil.getOrCreateThreadId(context, item.memberList));
			if (item.memberList != null) {
				intent.putExtra("member_list", new ArrayList<NgnPhoneNumber>(item.memberList));
			}
		} else {
			intent = new Intent(context, ConversationDetailFragment.class);
			intent.putExtra("contact_name", displayName);
			intent.putExtra("contact_number", item.number);
			intent.putExtra("contact_id", item.contactId);
			// A person with no conversation yet gets the thread of their number, as an smsto: link does.
			intent.putExtra("thread_id", item.threadId > 0 ? item.threadId : IxvoliaMessagingUtil.getOrCreateThreadId(context,
					new LinkedHashSet<NgnPhoneNumber>(Collections.singleton(new NgnPhoneNumber(item.number)))));
		}
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			KinLog.e(TAG, "openConversation : " + e.toString());
			sItemClicked = false;
		}
	}

	/**
	 * A group the app keeps opens its profile; a group thread of the platform only has its list
	 * of members.
	 */
	private static void showGroupProfile(Context context, NgnConversations item) {
		Intent intent;
		if (NgnEngine.getInstance().getCacheService().getGroupInfoById(item.groupId) != null) {
			intent = new Intent(context, GroupProfileFragment.class);
		} else {
			intent = new Intent(context, RecipientFragment.class);
			intent.putExtra("member_list", item.memberList != null
					? new ArrayList<NgnPhoneNumber>(item.memberList) : new ArrayList<NgnPhoneNumber>());
		}
		intent.putExtra("group_id", item.groupId);
		context.startActivity(intent);
	}

	/**
	 * Long-press menu of a row: the group's profile, the contact's details or adding the number to
	 * the contacts; a home-screen shortcut; and for a contact, adding to or removing from the
	 * favorites.
	 */
	private static void showContextMenu(final Context context, final NgnConversations item, final String displayName) {
		final boolean isGroup = item.groupId > 0;
		final ArrayList<Integer> menuItems = new ArrayList<Integer>();
		boolean isFavorite = false;
		if (isGroup) {
			menuItems.add(ConversationListContextMenuAdapter.VIEW_GROUP_PROFILE);
		} else if (item.contactId > 0) {
			menuItems.add(ConversationListContextMenuAdapter.VIEW_CONTACT_DETAILS);
		} else {
			menuItems.add(ConversationListContextMenuAdapter.ADD_TO_CONTACT);
		}
		menuItems.add(ConversationListContextMenuAdapter.CREATE_SHORTCUT);
		if (!isGroup && item.contactId > 0) {
			isFavorite = NgnEngine.getInstance().getDatabaseService().isContactFavorite(item.contactId);
			menuItems.add(isFavorite ? ConversationListContextMenuAdapter.REMOVE_FROM_FAVORITES
					: ConversationListContextMenuAdapter.ADD_TO_FAVORITES);
		}

		AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				int menuItem = menuItems.get(position);
				KinLog.d(TAG, "context menu item : " + menuItem);
				switch (menuItem) {
				case ConversationListContextMenuAdapter.VIEW_GROUP_PROFILE:
					showGroupProfile(context, item);
					break;
				case ConversationListContextMenuAdapter.VIEW_CONTACT_DETAILS:
					startActivity(context, SCREEN_CONTACT_DETAIL, item.contactId);
					break;
				case ConversationListContextMenuAdapter.ADD_TO_CONTACT:
					startContactActivity(context, item.number);
					break;
				case ConversationListContextMenuAdapter.CREATE_SHORTCUT:
					if (isGroup) {
						Utils.homeScreenShortcut(context, item.groupId, displayName, null, item.threadId, true, true);
					} else {
						Utils.homeScreenShortcut(context, item.contactId, displayName, item.number, item.threadId, false, true);
					}
					break;
				case ConversationListContextMenuAdapter.ADD_TO_FAVORITES:
				case ConversationListContextMenuAdapter.REMOVE_FROM_FAVORITES:
					boolean favorite = menuItem == ConversationListContextMenuAdapter.ADD_TO_FAVORITES;
					NgnEngine.getInstance().getDatabaseService().updateFavoriteUnfavoriteToDB(item.contactId, favorite);
					item.isFavorite = favorite;
					break;
				default:
					break;
				}
				sContextMenuDialog.dismiss();
			}
		};
		sContextMenuDialog = (AlertDialog) DialogFactory.dialogWithTitleAndList(context,
				new ConversationListContextMenuAdapter(context, menuItems), listener, displayName);
		sContextMenuDialog.show();
	}
}

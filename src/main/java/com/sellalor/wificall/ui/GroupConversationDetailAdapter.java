/*
 * Adapts the one-to-one bubble adapter to a group conversation. getView lets the superclass build
 * each row, then adds a sender-name label above incoming (direction 2) message bubbles, or
 * attaches a long-press menu to outgoing (direction 1) bubbles of event type 4. The group id is
 * set in the constructor and can be replaced through setGroupConversationDetailFragment. It is
 * read only when a menu tap opens the delivery-status screen. Each menu choice goes to the resend
 * listener, the clipboard, the delivery-status screen or ConversationDetailUtil, and then closes
 * the dialog held in alertDialog.
 */
package com.sellalor.wificall.ui;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.app.FragmentManager;
import android.view.ContextMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sellalor.wificall.R;
import com.sellalor.wificall.ui.factory.DialogFactory;
import com.selnevan.ello.activation.dto.KinLog;
import com.selnevan.ello.ngn.NgnEngine;
import com.selnevan.ello.ngn.model.NgnContact;
import com.selnevan.ello.ngn.model.NgnConversationDetail;
import com.selnevan.ello.ui.util.ConversationDetailUtil;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * Bubbles of a group conversation. They are drawn as in a one-to-one conversation; incoming
 * bubbles also name their sender, and the menu of an outgoing chat message offers its delivery
 * status per member.
 */
public class GroupConversationDetailAdapter extends ConversationDetailAdapter {

	private static final String TAG = "SmartChat::GroupConversationDetailAdapter";

	/** eventType of the date breaker rows the group screen inserts. */
	private static final int DATE_BREAKER = 5;

	/**
	 * Kept here as well as passed to super, because the chat menu built in this class calls it
	 * directly for MENU_RESEND.
	 */
	private final ConversationDetailFragment.ResendMessageClickListener mResendMessageClickListener;

	/**
	 * Read at tap time inside the menu listener, so a later setGroupConversationDetailFragment
	 * call also changes menus that are already open.
	 */
	private int mGroupId;

	public GroupConversationDetailAdapter(Context context, int groupId,
			ConversationDetailFragment.ResendMessageClickListener resendMessageClickListener,
			FragmentManager fragmentManager) {
		super(context, -1, null, resendMessageClickListener);
		KinLog.i(TAG, "GroupConversationDetailAdapter() groupId : " + groupId);
		mGroupId = groupId;
		mResendMessageClickListener = resendMessageClickListener;
	}

	public void setGroupConversationDetailFragment(int groupId) {
		KinLog.d(TAG, "setGroupConversationDetailFragment groupId : " + groupId);
		mGroupId = groupId;
	}

	/** The group screen keeps one thumbnail cache for its MMS and long chat bubbles. */
	public void updateThumbnailCache(LinkedHashMap<Integer, Bitmap> thumbnailCache) {
		// The same map is passed for both caches the superclass takes.
		updateThumbnailCache(thumbnailCache, thumbnailCache);
	}

	@Override
	public int getItemViewType(int position, NgnConversationDetail conversationDetailItem) {
		// Date breaker rows are answered before the superclass classifies the row.
		if (conversationDetailItem.eventType == DATE_BREAKER) {
			// Same row type number as the one-to-one date breaker.
			return DATE_BREAKER;
		}
		return super.getItemViewType(position, conversationDetailItem);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The superclass inflates and fills the row; this method only adds to its message_block.
		View result = super.getView(position, convertView, parent);
		final NgnConversationDetail item = getItem(position);
		// Date breakers and non-message rows have no message_block, so they are returned
		// untouched.
		if (item.eventType == DATE_BREAKER || !isMessage(item)) {
			return result;
		}
		LinearLayout block = (LinearLayout) result.findViewById(R.id.message_block);
		if (item.eventDirection == 2) {
			TextView sender = new TextView(getContext());
			sender.setTextAppearance(getContext(), R.style.BubbleGroupSenderNameText);
			sender.setText(getSenderName(item));
			// Index 0 puts the name above the existing bubble content.
			block.addView(sender, 0);
		} else if (item.eventDirection == 1 && item.conversationDetailEventType == 4) {
			block.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
				@Override
				public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
					// No items are added to the platform menu; the long press opens this class's
					// own list dialog instead.
					showChatMenu(item);
				}
			});
		}
		return result;
	}

	/** SMS, MMS, chat, long chat and Wi-Fi SMS rows, which have a message_block bubble. */
	private static boolean isMessage(NgnConversationDetail item) {
		switch (item.conversationDetailEventType) {
		case 1:
		case 3:
		case 4:
		case 7:
		case 10:
			// A message type with any direction other than 1 or 2 still counts as no message.
			return item.eventDirection == 1 || item.eventDirection == 2;
		default:
			return false;
		}
	}

	/**
	 * Prefers the contact found by the row's number, then a non-empty displayName, and finally the
	 * raw number, which can itself be null.
	 */
	private String getSenderName(NgnConversationDetail item) {
		if (item.number != null) {
			NgnContact contact = NgnEngine.getInstance().getContactService().getContactByPhoneNumber(item.number);
			if (contact != null) {
				return contact.getDisplayNameByOrder();
			}
		}
		if (item.displayName != null && !item.displayName.isEmpty()) {
			return item.displayName;
		}
		return item.number;
	}

	/**
	 * Menu of an outgoing group chat bubble: copy, resend when it failed (status 3), delivery
	 * status, lock or unlock, delete.
	 */
	private void showChatMenu(final NgnConversationDetail item) {
		// Captured when the menu opens, so the lock toggle and the label shown both use the state
		// at that moment.
		final boolean wasLocked = item.locked == 1;
		ArrayList<Integer> menuItemList = new ArrayList<Integer>();
		menuItemList.add(BubbleMessageContextMenuAdapter.MENU_COPY);
		if (item.status == 3) {
			menuItemList.add(BubbleMessageContextMenuAdapter.MENU_RESEND);
		}
		menuItemList.add(BubbleMessageContextMenuAdapter.MENU_DELIVERED);
		menuItemList.add(wasLocked ? BubbleMessageContextMenuAdapter.MENU_UNLOCK : BubbleMessageContextMenuAdapter.MENU_LOCK);
		menuItemList.add(BubbleMessageContextMenuAdapter.MENU_DELETE);

		AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The tag's menuItem is used rather than the position, because MENU_RESEND is
				// present only for status 3. Positions therefore shift: DELIVERED is row 2 with
				// resend and row 1 without.
				BubbleMessageContextMenuAdapter.ViewHolder viewHolder = (BubbleMessageContextMenuAdapter.ViewHolder) view.getTag();
				KinLog.d(TAG, "group chat menu item : " + viewHolder.menuItem);
				switch (viewHolder.menuItem) {
				case BubbleMessageContextMenuAdapter.MENU_COPY:
					((ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE)).setText(item.snippet);
					break;
				case BubbleMessageContextMenuAdapter.MENU_RESEND:
					mResendMessageClickListener.onResendMessageClick(item);
					break;
				case BubbleMessageContextMenuAdapter.MENU_DELIVERED:
					Intent intent = new Intent(getContext(), MessageDeliveryStatusFragment.class);
					intent.putExtra("group_id", mGroupId);
					// The delivery-status screen receives the event id as a String, not a number.
					intent.putExtra("message_id", String.valueOf(item.eventId));
					getContext().startActivity(intent);
					break;
				case BubbleMessageContextMenuAdapter.MENU_LOCK:
				case BubbleMessageContextMenuAdapter.MENU_UNLOCK:
					// The old state is passed so the util can flip it, whichever of lock or unlock
					// was shown.
					ConversationDetailUtil.lockUnlockEvent(item, wasLocked);
					break;
				case BubbleMessageContextMenuAdapter.MENU_DELETE:
					ConversationDetailUtil.deleteEvent(-1, item.number, item);
					break;
				default:
					break;
				}
				// Runs after every choice, including unknown ones, so any tap closes the menu.
				alertDialog.dismiss();
			}
		};
		// Assigned before show(); the listener reads the field when tapped, so it dismisses the
		// dialog shown most recently.
		alertDialog = (AlertDialog) DialogFactory.dialogWithTitleAndList(getContext(),
				new BubbleMessageContextMenuAdapter(getContext(), menuItemList), listener, null);
		alertDialog.show();
	}
}

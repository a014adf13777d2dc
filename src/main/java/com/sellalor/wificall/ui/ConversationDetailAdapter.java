/*
 * Builds one row view per conversation event for a conversation's detail list, covering SMS, MMS,
 * calls, chats, long chats with attachments, and date separators. getView classifies each item
 * through getItemViewType into a view-type constant, inflates the matching layout and fills it. It
 * also attaches long-press menus whose choices call ConversationDetailUtil, the fragment's resend
 * listener, saveAttachment or the clipboard. Attachment thumbnails come from getCachedMessageItem,
 * which keeps two access-ordered maps capped at CACHE_SIZE entries: one for long chat and one for
 * every other type. notifyDataSetChanged clears both maps, and updateThumbnailCache can swap them
 * for maps supplied by the caller. Message menus share the alertDialog field, and the static
 * listViewPos records the last position rendered.
 */
package com.sellalor.wificall.ui;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.sellalor.wificall.R;
import com.sellalor.wificall.ui.emoji.EmoticonsParser;
import com.sellalor.wificall.ui.factory.DialogFactory;
import com.ixvolia.mmslib.MMSLibWrapper;
import com.selnevan.ello.activation.KinetoPhoneStateListener;
import com.selnevan.ello.activation.dto.KinLog;
import com.selnevan.ello.ngn.NgnApplication;
import com.selnevan.ello.ngn.model.NgnConversationDetail;
import com.selnevan.ello.ngn.model.NgnEventMms;
import com.selnevan.ello.provider.ProviderConstants;
import com.selnevan.ello.provider.ProviderUtil;
import com.selnevan.ello.services.messaging.util.IxvoliaMessagingUtil;
import com.selnevan.ello.ui.model.AttachmentInfo;
import com.selnevan.ello.ui.model.ImageAttachmentModel;
import com.selnevan.ello.ui.model.VideoAttachmentModel;
import com.selnevan.ello.ui.util.AVChat;
import com.selnevan.ello.ui.util.ConversationDetailUtil;
import com.selnevan.ello.ui.util.FeaturesUtil;
import com.selnevan.ello.ui.util.RegistrationRulesUtil;
import com.selnevan.ello.ui.util.UIUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Items are NgnConversationDetail objects held in the ArrayAdapter's own list. getView never
 * reuses convertView, so each call inflates a fresh row and creates a fresh holder.
 */
public class ConversationDetailAdapter extends ArrayAdapter<NgnConversationDetail>
{
	private static final String TAG = "SmartChat::ConversationDetailAdapter";

	//CONST_TYPE
	private static final int INVALID = 0;
	/**
	 * View-type codes returned by getItemViewType, where each MO/MT pair is the outgoing and
	 * incoming form of one event kind. INVALID (0) sends getView to its default "unknown message"
	 * row.
	 */
	private static final int SMS_MO = 1;
	private static final int SMS_MT = 2;
	private static final int CALL_MO = 3;
	private static final int CALL_MT = 4;
	/**
	 * Chosen only by the date-separator check at the end of getItemViewType, which overrides
	 * whatever the switch picked.
	 */
	private static final int DATE_BREAKER = 5;
	private static final int CHAT_MO = 6;
	private static final int CHAT_MT = 7;
	private static final int VOICE_CHAT_MO = 8;
	private static final int VOICE_CHAT_MT = 9;
	private static final int MMS_MO = 10;
	private static final int MMS_MT = 11;
	/**
	 * Only these two types read and fill the long-chat thumbnail map in getCachedMessageItem;
	 * every other type uses the MMS map.
	 */
	private static final int LONG_CHAT_MO = 12;
	private static final int LONG_CHAT_MT = 13;
	private static final int WIFI_VOICE_CHAT_MO = 15;
	private static final int WIFI_VOICE_CHAT_MT = 16;
	private static final int HOMELINE_VOICE_CHAT_MO = 18;
	private static final int HOMELINE_VOICE_CHAT_MT = 19;
	private static final int WIFI_SMS_MO = 20;
	private static final int WIFI_SMS_MT = 21;

	/**
	 * Upper bound for each thumbnail map: removeEldestEntry drops the least recently used bitmap
	 * as soon as a put makes the size 26.
	 */
	private static final int CACHE_SIZE = 25;
	/**
	 * Receives resend requests from the message menus. It must be non-null by the time a Resend
	 * entry is picked, because resendMessage calls it directly.
	 */
	private ConversationDetailFragment.ResendMessageClickListener mResendMessageClickListener;
	/**
	 * Long-chat thumbnails keyed by event id, kept as an access-ordered LRU map built in the
	 * constructor. Every read, write and clear synchronizes on the map object itself.
	 */
	private LinkedHashMap<Integer,Bitmap> mRCSMessageItemCache;
	/**
	 * Same LRU shape as the long-chat map, used for MMS thumbnails and for any other view type
	 * passed to getCachedMessageItem.
	 */
	private LinkedHashMap<Integer,Bitmap> mMMSMessageItemCache;
	/**
	 * contactId and number identify the conversation and are passed unchanged to
	 * ConversationDetailUtil.deleteEvent from every delete menu entry.
	 */
	private int contactId = -1;
	private String number = null;

	/**
	 * Static, so every instance shares it: it holds whichever position getView rendered last,
	 * which after scrolling is not necessarily the top visible row.
	 */
	private static int listViewPos;
	/**
	 * getView sets this to true at the start of every call; this class never sets it to false and
	 * never reads it.
	 */
	public boolean isChangeReflected = true;
	/**
	 * Holds the most recently shown list menu. Message, chat and MMS menu handlers dismiss this
	 * field after acting, so it has to still refer to the dialog the choice came from. Call and
	 * voice-chat menus use a local dialog instead.
	 */
	AlertDialog alertDialog;

	/**
	 * The layout id handed to ArrayAdapter is never used for inflation here, because getView
	 * inflates its own layout for each view type.
	 */
	public ConversationDetailAdapter(Context context, int contactId, String number, ConversationDetailFragment.ResendMessageClickListener resendMessageClickListener)
	{
		super(context, R.layout.conversation_detail_item_sms_send_layout);
		KinLog.i(TAG,"ConversationDetailAdapter()");
		this.contactId = contactId;
		this.number = number;
		mResendMessageClickListener = resendMessageClickListener;
		// Initial capacity 10, load factor 1 and accessOrder true make iteration run from least to
		// most recently accessed, so get() also refreshes an entry. Example: with 25 entries,
		// putting a 26th evicts the one touched longest ago.
		mRCSMessageItemCache = new LinkedHashMap<Integer,Bitmap>(10 , 1 , true){
			@Override
			protected boolean removeEldestEntry(Map.Entry eldest) {
				return size() > CACHE_SIZE;
			}
		};
		// A second map with the same eviction rule, so the two caches cap independently at 25
		// each, 50 bitmaps in all.
		mMMSMessageItemCache = new LinkedHashMap<Integer,Bitmap>(10 , 1 , true){
			@Override
			protected boolean removeEldestEntry(Map.Entry eldest) {
				return size() > CACHE_SIZE;
			}
		};
	}

	/**
	 * Clearing both caches after the list changes makes the next getView rebuild every thumbnail
	 * from its attachment, instead of reusing a bitmap stored under the same event id.
	 */
	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
		if(mRCSMessageItemCache != null){
			synchronized (mRCSMessageItemCache){
				mRCSMessageItemCache.clear();
			}
		}
		if(mMMSMessageItemCache != null){
			synchronized (mMMSMessageItemCache){
				mMMSMessageItemCache.clear();
			}
		}
	}

	/**
	 * Each synchronized block locks the current map, clears it and then points the field at the
	 * caller's map, so later callers lock the new map. If a field is already null, its replacement
	 * is skipped. The installed maps keep whatever eviction rule the caller built them with.
	 */
	public void updateThumbnailCache(LinkedHashMap<Integer, Bitmap> thumbnailCache, LinkedHashMap<Integer, Bitmap> mMMSthumbnailCache) {
		KinLog.i(TAG,"Enter updateThumbnailCache");
		if(mRCSMessageItemCache != null){
			synchronized (mRCSMessageItemCache){
				KinLog.i(TAG,"Updating thumbnail cache");
				mRCSMessageItemCache.clear();
				mRCSMessageItemCache = thumbnailCache;
			}
		}
		if(mMMSMessageItemCache != null){
			synchronized (mMMSMessageItemCache){
				KinLog.i(TAG,"Updating thumbnail cache");
				mMMSMessageItemCache.clear();
				mMMSMessageItemCache = mMMSthumbnailCache;
			}
		}
		KinLog.i(TAG,"Exit updateThumbnailCache");
	}

	/**
	 * A new holder is created on every getView call and lives only for that call. Each view-type
	 * branch fills just the fields it uses and leaves the rest null.
	 */
	private static class HeaderViewHolder {
		TextView messageTimeStamp;
		TextView snippet;
		TextView mmsText;
		ImageView lockIndicator;
		TextView dateBreaker;
		TextView timeStamp;
		TextView number;
		TextView numberExtra;
		TextView callDuration;
		TextView mmsSubject;
		ImageView wifiIcon;
		ImageView callType;
		ImageView callLockIndicator;
		ImageView deliveredIndicator;
		ImageView chatDeliveredIndicator;
		ImageView isTyping;
		ImageView imageAttachmentView;
		ImageView videoThumbnailView;
		FrameLayout mmsAttachmentLayout;
		FrameLayout videoAttachmentLayout; 
		LinearLayout block;
		View numberLayout;
		View numberLine;
		View numberLineExtra;
	}

	/**
	 * Returns the thumbnail for msgId from the cache that matches viewType, building it on a miss
	 * when attachmentType and attachmentUri are both non-null. Only attachment kinds 1 and 2
	 * produce a bitmap; other kinds return null and store nothing. The map's lock is held while
	 * the bitmap is decoded, so concurrent callers wait.
	 */
	public Bitmap getCachedMessageItem(int msgId, final String attachmentType, final Uri attachmentUri , int viewType) {

		KinLog.d(TAG,"Enter getCachedMessageItem viewType =" + viewType + " msgId:" + msgId +" attachmentType:" + attachmentType +" attachmentUri:" + attachmentUri);

		Bitmap item  = null;
		// Long-chat types use one cache and every other type uses the other. Both branches follow
		// the same look-up, build and store steps.
		switch (viewType){
			case LONG_CHAT_MO:
			case LONG_CHAT_MT:
				// A null result is never stored, so a failed decode is tried again on the next
				// call for the same id.
				if(mRCSMessageItemCache != null){
					synchronized (mRCSMessageItemCache){
						item = mRCSMessageItemCache.get(msgId);
						if(item == null && attachmentType != null && attachmentUri != null) {
							KinLog.w(TAG,"item == null");
							switch (AttachmentInfo.getAttachmentType(attachmentType)) {
								case 1: // image

									// Long-chat models receive the full attachment URI, while the
									// branch below passes only the URI's last path segment.
									ImageAttachmentModel imageModel = new ImageAttachmentModel(getContext(), attachmentUri, attachmentType);
									if(imageModel.getAttachmentBitmap() != null){
										item = imageModel.getAttachmentBitmap();
									}
									KinLog.i(TAG, "AttachmentType.IMAGE");
									break;

								case 2: // video
									VideoAttachmentModel videoModel = new VideoAttachmentModel(getContext(), attachmentUri, attachmentType);
									if(videoModel.getAttachmentBitmap() != null){
										item = videoModel.getAttachmentBitmap();
									}
									break;

								default:
									break;
							}

							if(item != null) mRCSMessageItemCache.put(msgId, item);
						}
					}
				}
				break;

			default:
				// Every view type other than the two long-chat types lands here, including MMS_MO
				// and MMS_MT from getView.
				if(mMMSMessageItemCache != null){
					synchronized (mMMSMessageItemCache){
						item = mMMSMessageItemCache.get(msgId);
						if(item == null && attachmentType != null && attachmentUri != null) {
							switch (AttachmentInfo.getAttachmentType(attachmentType)) {
								case 1: // image

									// Only the last segment of the URI is handed over; for
									// example, a URI ending in /part/17 passes the string "17".
									ImageAttachmentModel imageModel = new ImageAttachmentModel(getContext(), attachmentUri.getLastPathSegment(), attachmentType);
									if(imageModel.getAttachmentBitmap() != null){
										item = imageModel.getAttachmentBitmap();
									}
									KinLog.i(TAG,"AttachmentType.IMAGE");
									break;

								case 2: // video
									VideoAttachmentModel videoModel = new VideoAttachmentModel(getContext(), attachmentUri.getLastPathSegment(), attachmentType);
									if(videoModel.getAttachmentBitmap() != null){
										item = videoModel.getAttachmentBitmap();
									}
									break;

								default:
									break;
							}

							if(item != null) mMMSMessageItemCache.put(msgId, item);
						}
					}
				}
		}

		return item;
	}

	/**
	 * Delegates to the fragment-supplied listener. The item is passed as it is, so for MMS the
	 * listener sees the fields getView rewrote from the MMS parts.
	 */
	private void resendMessage(NgnConversationDetail ngnConversationDetail) {
		KinLog.i(TAG, "resendMessage()");
		mResendMessageClickListener.onResendMessageClick(ngnConversationDetail);
	}

	private void forwardMessage(NgnConversationDetail ngnConversationDetail) {
		KinLog.i(TAG, "forwardMessage()");
	}

	/**
	 * Copies an attachment to a Download folder under the public Pictures directory, naming it
	 * with a millisecond timestamp. Long chat reads from the long-chat provider row for eventId;
	 * other types read from attachmentUri. conversationDetail.attachmentType must be non-null,
	 * because the file extension is cut from it.
	 */
	private void saveAttachment(NgnConversationDetail conversationDetail, boolean isLongChat)
	{
		KinLog.i(TAG,"saveAttachment()");
		// Only a mounted, writable volume passes isExternalStorageAvailable, so read-only media
		// gets the same no-SD-card toast as missing media.
		if (!isExternalStorageAvailable()) {
			Toast.makeText(NgnApplication.getContext(), R.string.toast_no_sdcard, Toast.LENGTH_LONG).show();
		} else {
			// Target folder on external storage
			String setAttachmentPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)+ File.separator + "Download";

			File projDir = new File(setAttachmentPath);
			if (!projDir.exists()) {
				// The result of mkdirs is ignored. If the folder cannot be created, opening the
				// output stream later throws FileNotFoundException and the failure toast appears.
				projDir.mkdirs();
			}else{
				KinLog.i(TAG, "directory already exists");
			}

			final String contentType = conversationDetail.attachmentType;
			// The extension is the MIME subtype: "image/jpeg" yields "jpeg". A type with no slash
			// has indexOf -1, so the substring starts at 0 and the whole type becomes the
			// extension.
			final String fileExtension = contentType.substring(contentType.indexOf("/") + 1, contentType.length());

			KinLog.d(TAG,"contentType : " + contentType + " fileExtension : " + fileExtension);

			long timestamp = System.currentTimeMillis();
			// Example: at 1700000000123 ms with type "video/mp4", the file becomes
			// 1700000000123.mp4 inside projDir.
			String fileName = timestamp+"."+fileExtension;
			fileName = projDir  + File.separator + fileName;
			KinLog.i(TAG, "fileName = "+fileName);

			final File outputFile = new File(fileName);
			try {
				// The extension comes from message data. Canonicalising both paths and requiring
				// projDir plus a separator as the prefix rejects any name, such as one whose
				// extension contains "../", that resolves outside the folder.
				if (!outputFile.getCanonicalPath().startsWith(projDir.getCanonicalPath() + File.separator)) {
					KinLog.e(TAG, "Attachment file name resolves outside the target directory");
					return;
				}
			} catch (IOException e) {
				KinLog.e(TAG, e.getMessage());
				return;
			}
			InputStream in = null;
			OutputStream out = null;
			try {

				ContentResolver contentResolver = getContext().getContentResolver();

				// isLongChat chooses the byte source; the MMS and long-chat menu in getView always
				// passes false.
				if(!isLongChat) {
					in = contentResolver.openInputStream(conversationDetail.attachmentUri);
				}  else {

					// The long-chat source is the provider content URI with the event id appended;
					// eventId 42 gives that URI followed by "/42".
					Uri dataUri = Uri.withAppendedPath(ProviderConstants.LongChat.CONTENT_URI, conversationDetail.eventId +"");
					KinLog.d(TAG, "saveAttachment dataUri : dataUri : " + dataUri);

					in = contentResolver.openInputStream(dataUri);

				}

				// The output file is opened only after the input stream opened, so an unreadable
				// source leaves no empty file behind.
				out = new FileOutputStream(outputFile);

				byte[] buf = new byte[1024];
				int len;
				// read returns -1 at the end of the stream, which ends the loop; a zero-length
				// read would also stop it. Chunks of up to 1024 bytes are written as soon as they
				// are read.
				while ((len = in.read(buf)) > 0) {
					out.write(buf, 0, len);
				}

				KinLog.i(TAG, "File copied.");
				Toast.makeText(getContext(), "File Saved Succesfully", Toast.LENGTH_SHORT).show();

			} catch (FileNotFoundException e) {
				// FileNotFoundException covers both a missing source and a target that cannot be
				// created, and it shows a toast. Other IOExceptions are only logged, with nothing
				// shown to the user.
				KinLog.e(TAG, e.getMessage() + " in the specified directory.");
				Toast.makeText(getContext(), "Unable to save attachment", Toast.LENGTH_SHORT).show();
			} catch (IOException e) {
				KinLog.e(TAG, e.getMessage());
			}
			finally
			{
				// Each stream is closed in its own try, so a failing close on one stream does not
				// stop the other from closing.
				if (in != null)
					try {
						in.close();
					} catch (IOException e) {
						KinLog.e(TAG, e.getMessage());
					}
				if (out != null)
					try {
						out.close();
					} catch (IOException e) {
						KinLog.e(TAG, e.getMessage());
					}
			}

			// This media-index step runs even after a failed copy, because neither catch block
			// returns. On KitKat and later the single file is scanned; earlier releases get a
			// media-mounted broadcast for the whole external storage root.
			if(UIUtils.hasKitKat() ){
				KinLog.e(TAG, "Kitkat version");
				MediaScannerConnection .scanFile(NgnApplication.getContext(),new String[] { fileName }, null, new MediaScannerConnection.OnScanCompletedListener() {
					@Override
					public void onScanCompleted(String path, Uri uri) {
						KinLog.i(TAG,"Scanned:: "+path + " uri:: "+ uri);
					}

				});

			}else {
				getContext().sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED,Uri.parse("file://"+ Environment.getExternalStorageDirectory())));

			}

		}
	}

	/**
	 * Uses android.content.ClipboardManager.setText to place plain text on the clipboard; the
	 * snippet is passed straight through, including null.
	 */
	private void copyToClipboard(String text){

		ClipboardManager clip = (ClipboardManager)getContext().getSystemService(Context.CLIPBOARD_SERVICE);

		clip.setText(text);

	}

	/**
	 * Maps an item to a view-type constant from conversationDetailEventType and eventDirection.
	 * This two-argument form is separate from ArrayAdapter's getItemViewType(int), and only
	 * getView calls it here. For SMS, MMS and WiFi SMS, a direction other than 1 or 2 leaves
	 * INVALID. For calls and chats, any direction other than 1 counts as incoming. Unlisted event
	 * types, such as 6, also stay INVALID.
	 */
	public int getItemViewType(int position, NgnConversationDetail conversationDetailItem)
	{
		KinLog.d(TAG, "getItemViewType : position : " + position + " conversationDetailItem.conversationDetailEventType: " + conversationDetailItem.conversationDetailEventType );
		int itemType = INVALID;
		// eventDirection: 1 = outgoing, 2 = incoming, anything else = draft
		switch(conversationDetailItem.conversationDetailEventType)
		{
		case 1: // SMS
			if(conversationDetailItem.eventDirection == 1)
			{
				itemType = SMS_MO;
			}
			else if(conversationDetailItem.eventDirection == 2)
			{
				itemType = SMS_MT;
			}else{
				KinLog.d(TAG, "SMS conversationDetailItem is draft");
			}
			break;

		case 3: // MMS
			if(conversationDetailItem.eventDirection == 1)
			{
				itemType = MMS_MO;
			}
			else if(conversationDetailItem.eventDirection == 2)
			{
				itemType = MMS_MT;
			}else{
				KinLog.d(TAG, "MMS conversationDetailItem is draft");

			}
			break;

		case 10: // WiFi SMS
			if(conversationDetailItem.eventDirection == 1)
			{
				itemType = WIFI_SMS_MO;
			}
			else if(conversationDetailItem.eventDirection == 2)
			{
				itemType = WIFI_SMS_MT;
			}else{
				KinLog.d(TAG, "WIFI_SMS conversationDetailItem is draft");
			}
			break;

		case 2: // cellular call
			if(conversationDetailItem.eventDirection == 1)
			{
				itemType = CALL_MO;
			}
			else
			{
				itemType = CALL_MT;
			}
			break;

		case 8: // WiFi call

			if(conversationDetailItem.eventDirection == 1)
			{
				itemType = WIFI_VOICE_CHAT_MO;
			}
			else
			{
				itemType = WIFI_VOICE_CHAT_MT;
			}
			break;

		case 9: // homeline call

			if(conversationDetailItem.eventDirection == 1)
			{
				itemType = HOMELINE_VOICE_CHAT_MO;
			}
			else
			{
				itemType = HOMELINE_VOICE_CHAT_MT;
			}
			break;

		case 4: // RCS chat
			if(conversationDetailItem.eventDirection == 1)
			{
				itemType = CHAT_MO;
			}
			else
			{
				itemType = CHAT_MT;
			}
			break;

		case 7: // RCS long chat
			if(conversationDetailItem.eventDirection == 1)
			{
				itemType = LONG_CHAT_MO;
			}
			else
			{
				itemType = LONG_CHAT_MT;
			}
			break;

		case 5: // RCS voice chat
			if(conversationDetailItem.eventDirection == 1)
			{
				itemType = VOICE_CHAT_MO;
			}
			else
			{
				itemType = VOICE_CHAT_MT;
			}
			break;

		default:
			break;
		}

		// The fragment's date separators carry eventType 2 and no conversationDetailEventType; a
		// call's eventType 2 means answered, so only an item without an event type is a breaker.
		if(conversationDetailItem.conversationDetailEventType == 0 && conversationDetailItem.eventType == 2) itemType = DATE_BREAKER;

		// Examples: type 2 with eventType 2 stays CALL_MO or CALL_MT; type 0 with eventType 2
		// becomes DATE_BREAKER; type 0 with eventType 1 stays INVALID.
		return itemType;
	}

	/**
	 * Writes the shared static position. getView calls it before building each row, so getPosition
	 * reports the last row built by any instance.
	 */
	public static void setPosition(int pos)
	{
		listViewPos = pos;
	}

	public static int getPosition()
	{
		return listViewPos;
	}

	/**
	 * Builds the row for position from scratch. It classifies the item, inflates the matching send
	 * or receive layout, binds text, indicators and status backgrounds, and attaches long-press
	 * menus. Snippet text for every branch that found a snippet view is set after the switch.
	 */
	@Override
	public View getView(final int position, View convertView, ViewGroup parent)
	{
		KinLog.d(TAG,"getView() : position " + position +  " convertView : " + convertView );
		isChangeReflected = true;
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		setPosition(position);
		View result = null;
		final HeaderViewHolder holder;

		final int viewType;
		final NgnConversationDetail conversationDetailItem = getItem(position);
		boolean isMultiNumberContact = false;
		// A contact counts as multi-number only when the fragment's static number list has more
		// than one entry and this item carries a number. Only the call branch shows its number
		// rows when this holds.
		if(ConversationDetailFragment.cdvNumberList != null && ConversationDetailFragment.cdvNumberList.size() > 1){
			if(conversationDetailItem.number != null )
				isMultiNumberContact = true;
		}
		// The duration and time strings are computed for every item, including date breakers that
		// use neither.
		String lDuration = UIUtils.formatDuration(conversationDetailItem.callDuration);
		String timeFormat = ConversationListUtil.setTimeFormat(getContext(), conversationDetailItem.timestamp);
		holder = new HeaderViewHolder();
		viewType = getItemViewType(position , conversationDetailItem );
		KinLog.d(TAG, "viewType : "+ viewType + "  snippet :" + conversationDetailItem.snippet );

		// Context menu items: 0 save attachment, 1 resend, 3 delete, 4/5 lock toggle, 7 copy
		switch (viewType)
		{
		case DATE_BREAKER:
			KinLog.i(TAG,"Inflating conversation_detail_item_date_breaker_layout");
			result = inflater.inflate(R.layout.conversation_detail_item_date_breaker_layout, parent, false);
			holder.dateBreaker = (TextView) result.findViewById(R.id.date_breaker);
			// The snippet step after the switch skips this row, because holder.snippet stays null
			// for date breakers.
			holder.dateBreaker.setText(conversationDetailItem.dateBreaker);
			break;

		case SMS_MO:
		case SMS_MT:
		case WIFI_SMS_MO:
		case WIFI_SMS_MT:
			// Cellular and WiFi SMS share layouts and bindings; only the WiFi indicator treats
			// them differently.
			if(viewType == SMS_MO || viewType == WIFI_SMS_MO)
			{
				KinLog.i(TAG,"Inflating conversation_detail_item_sms_send_layout");
				result = inflater.inflate(R.layout.conversation_detail_item_sms_send_layout, parent, false);
			}
			else if(viewType == SMS_MT || viewType == WIFI_SMS_MT)
			{
				KinLog.i(TAG,"Inflating conversation_detail_item_sms_send_layout");
				result = inflater.inflate(R.layout.conversation_detail_item_sms_receive_layout, parent, false);
			}
			holder.wifiIcon = (ImageView) result.findViewById(R.id.wifi_sms_indicator);
			holder.messageTimeStamp = (TextView) result.findViewById(R.id.date_view);
			holder.snippet = (TextView) result.findViewById(R.id.snippet);
			holder.lockIndicator = (ImageView) result.findViewById(R.id.locked_indicator);
			holder.deliveredIndicator = (ImageView) result.findViewById(R.id.delivered_indicator);
			holder.block = (LinearLayout) result.findViewById(R.id.message_block);
			holder.block.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {

				@Override
				public void onCreateContextMenu(ContextMenu menu, View v,
						ContextMenu.ContextMenuInfo menuInfo) {

					// Menus are suppressed while the fragment's DTMF keypad is showing; a long
					// press then opens nothing.
					if(!ConversationDetailFragment.isDTMFKeyPadVisible){
						KinLog.i(TAG, "mesBlock : onCreateContextMenu");

						boolean isLocked = false;
						if(conversationDetailItem.locked==1){
							isLocked = true;
						}
						KinLog.d(TAG, "isLocked : " + isLocked);
						boolean isSMSFailed = false;
						// Status 3 is the failed state here and adds Resend (1). Copy (7) and
						// Delete (3) always appear, with 4 when unlocked or 5 when locked.
						// Example: a locked, failed SMS gives 7, 1, 5, 3.
						if(3 == conversationDetailItem.status){
							isSMSFailed = true;
						}
						KinLog.d(TAG, "isSMSFailed : " + isSMSFailed);
						ArrayList<Integer> menuItemList = new ArrayList<Integer>();
						if (!isLocked && isSMSFailed) {

							menuItemList.add(7);
							menuItemList.add(1);
							menuItemList.add(4);
							menuItemList.add(3);

						}else if (isLocked && isSMSFailed) {

							menuItemList.add(7);
							menuItemList.add(1);
							menuItemList.add(5);
							menuItemList.add(3);

						}else if (isLocked && !isSMSFailed){

							menuItemList.add(7);
							menuItemList.add(5);
							menuItemList.add(3);

						}else if(!isLocked && !isSMSFailed){

							menuItemList.add(7);
							menuItemList.add(4);
							menuItemList.add(3);				

						}

						BubbleMessageContextMenuAdapter adapter = new BubbleMessageContextMenuAdapter(ConversationDetailAdapter.this.getContext(), menuItemList);

						final boolean wasLocked = isLocked;
						AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {

							@Override
							public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {

								KinLog.d(TAG, "position : "+position);
								// The handler switches on the menu id stored in the clicked row's
								// tag, not on position, because entries are left out and their
								// order varies.
								BubbleMessageContextMenuAdapter.ViewHolder viewHolder=(BubbleMessageContextMenuAdapter.ViewHolder)arg1.getTag();
								switch (viewHolder.menuItem) {
								case 1:

									KinLog.i(TAG, "Resend the SMS Event");
									resendMessage(conversationDetailItem);
									alertDialog.dismiss();
									break;

								case 7:

									KinLog.i(TAG, "Copy the SMS Event");
									copyToClipboard(conversationDetailItem.snippet);
									alertDialog.dismiss();
									break;

								case 4:

									KinLog.i(TAG, "Unlock the SMS Event");
									// Entries 4 and 5 make the same call, passing the wasLocked
									// value captured when the menu opened.
									ConversationDetailUtil.lockUnlockEvent(conversationDetailItem , wasLocked);
									alertDialog.dismiss();
									break;

								case 5:

									KinLog.i(TAG, "Lock the SMS Event");
									ConversationDetailUtil.lockUnlockEvent(conversationDetailItem , wasLocked);
									alertDialog.dismiss();
									break;								

								case 3:

									KinLog.i(TAG, "Delete the SMS Event");
									ConversationDetailUtil.deleteEvent(contactId, number, conversationDetailItem);
									alertDialog.dismiss();
									break;

								default:
									break;
								}
							}
						};

						// The dialog is stored in the shared field so the item listener above can
						// dismiss it after acting.
						alertDialog = (AlertDialog)DialogFactory.dialogWithTitleAndList(ConversationDetailAdapter.this.getContext(), adapter, listener, null);

						alertDialog.show();

					}
				}
			});

			KinLog.d(TAG, "conversationDetailItem.locked : "+conversationDetailItem.locked);
			if(conversationDetailItem.locked==1)
				holder.lockIndicator.setVisibility(View.VISIBLE);
			else
				holder.lockIndicator.setVisibility(View.GONE);

			// The WiFi SMS icon shows only when IP calling is disabled; with IP calling enabled it
			// stays hidden on every SMS row.
			if((viewType==WIFI_SMS_MO || viewType==WIFI_SMS_MT) && !FeaturesUtil.isIPCallingEnabled()){

				KinLog.d(TAG,"visibility");
				holder.wifiIcon.setVisibility(View.VISIBLE);
			}
			else holder.wifiIcon.setVisibility(View.GONE);

			// A zero timestamp hides the time view instead of showing a formatted time for zero.
			if(0 == conversationDetailItem.timestamp) holder.messageTimeStamp.setVisibility(View.GONE);
			else{
				holder.messageTimeStamp.setVisibility(View.VISIBLE);
				holder.messageTimeStamp.setText(timeFormat);
			}

			if(holder.snippet == null) KinLog.w(TAG, "null == holder.snippet");

			// Links are set up on the view here, while the snippet text itself is only set after
			// the switch.
			Utils.enableLinks(holder.snippet, getContext());
			holder.deliveredIndicator.setVisibility(View.GONE);
			KinLog.d(TAG, "SMS.status : " + conversationDetailItem.status);
			// Status backgrounds are 1 for normal, 2 and 6 for sending, and 3 for error. Any other
			// status keeps the bubble the layout defines.
			switch(conversationDetailItem.status)
			{
			case 1:
				holder.block.setBackgroundDrawable(getContext().getResources().getDrawable(R.drawable.bubble_mo_smsmms));
				break;

			case 2:
			case 6:
				holder.block.setBackgroundDrawable(getContext().getResources().getDrawable(R.drawable.bubble_mo_smsmms_sending));
				break;

			case 3:
				holder.block.setBackgroundDrawable(getContext().getResources().getDrawable(R.drawable.bubble_mo_smsmms_error));
				break;

			default:
				break;
			}
			break;

		case CALL_MO:
		case CALL_MT:
		case WIFI_VOICE_CHAT_MO:
		case WIFI_VOICE_CHAT_MT:
		case HOMELINE_VOICE_CHAT_MO:
		case HOMELINE_VOICE_CHAT_MT:

			// Cellular, WiFi and homeline calls share the send and receive call layouts;
			// type-specific icons are chosen further down.
			if(viewType == CALL_MO || viewType == WIFI_VOICE_CHAT_MO || viewType == HOMELINE_VOICE_CHAT_MO){
				KinLog.i(TAG,"Inflating conversation_detail_item_call_send_multi_number_layout");
				result = inflater.inflate(R.layout.conversation_detail_item_call_send_layout, parent, false);
			}else if(viewType == CALL_MT || viewType == WIFI_VOICE_CHAT_MT || viewType == HOMELINE_VOICE_CHAT_MT){
				KinLog.i(TAG,"Inflating conversation_detail_item_call_receive_multi_number_layout");
				result = inflater.inflate(R.layout.conversation_detail_item_call_receive_layout, parent, false);
			}

			holder.numberLayout = result.findViewById(R.id.numberLayout);
			holder.number = (TextView) result.findViewById(R.id.number);
			holder.numberExtra = (TextView) result.findViewById(R.id.numberExtra);
			holder.numberLine = result.findViewById(R.id.number_breaker_line);
			holder.numberLineExtra = result.findViewById(R.id.number_breaker_lineExtra);

			holder.callType = (ImageView) result.findViewById(R.id.call_type_indicator);
			holder.callDuration = (TextView) result.findViewById(R.id.duration);
			holder.timeStamp = (TextView) result.findViewById(R.id.date_view);
			holder.block = (LinearLayout) result.findViewById(R.id.call_block);
			holder.callLockIndicator = (ImageView) result.findViewById(R.id.call_locked_indicator);
			holder.wifiIcon = (ImageView) result.findViewById(R.id.wifi_call_indicator);


			// The WiFi call icon is adjusted only when the MMTel-only feature is on. Outgoing WiFi
			// calls always show it; incoming ones show it only when IP calling is off. Without
			// that feature, the icon keeps its layout visibility.
			if(FeaturesUtil.isMMTelOnlyFeatureEnabled())
			{
				if (viewType == WIFI_VOICE_CHAT_MO || viewType == WIFI_VOICE_CHAT_MT) {

					if(!FeaturesUtil.isIPCallingEnabled() || viewType ==WIFI_VOICE_CHAT_MO){
						holder.wifiIcon.setVisibility(View.VISIBLE);
					}else{
						holder.wifiIcon.setVisibility(View.GONE);
					}

				} else {
					holder.wifiIcon.setVisibility(View.GONE);
				}

			}

			holder.block.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {

				@Override
				public void onCreateContextMenu(ContextMenu menu, View v,
						ContextMenu.ContextMenuInfo menuInfo) {

					if(!ConversationDetailFragment.isDTMFKeyPadVisible){
						KinLog.i(TAG, "callBlock : onCreateContextMenu");

						boolean isLocked = false;
						if(conversationDetailItem.locked==1){
							isLocked = true;
						}

						KinLog.d(TAG, "isLocked : " + isLocked);

						// Call rows use a fixed two-entry adapter built from the locked state.
						// Clicks arrive by position, 0 for delete and 1 for the lock toggle. The
						// builder's list closes its own dialog, so alertDialog is not involved.
						BubbleCallContextMenuAdapter adapter = new BubbleCallContextMenuAdapter(ConversationDetailAdapter.this.getContext(), isLocked);

						AlertDialog.Builder builder = new AlertDialog.Builder(ConversationDetailAdapter.this.getContext());

						final boolean wasLocked = isLocked;
						builder.setAdapter(adapter, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface arg0, int position) {

								switch (position) {

								case 0:

									KinLog.i(TAG, "Delete the Call Event");
									ConversationDetailUtil.deleteEvent(contactId, number, conversationDetailItem);
									break;

								case 1:

									KinLog.i(TAG, "Lock/Unlock the Call Event");
									ConversationDetailUtil.lockUnlockEvent(conversationDetailItem, wasLocked);
									break;

								default:
									break;
								}
							}
						});

						AlertDialog dialog = builder.create();
						dialog.show();

					}
				}
			});

			if(holder.number != null )
			{
				if(conversationDetailItem.number != null)
				{
					// A new UIUtils instance is created for each row to call reformatString; a
					// null number leaves the field blank.
					UIUtils utilObj = new UIUtils();
					String formattedNumber = utilObj.reformatString(conversationDetailItem.number);
					holder.number.setText(formattedNumber);
				} else {
					holder.number.setText("");
				}
			}
			KinLog.d(TAG, "conversationDetailItem.locked : "+conversationDetailItem.locked);
			if(conversationDetailItem.locked==1)
				holder.callLockIndicator.setVisibility(View.VISIBLE);
			else
				holder.callLockIndicator.setVisibility(View.GONE);

			if(0 == conversationDetailItem.timestamp) holder.timeStamp.setVisibility(View.GONE);
			else{
				holder.timeStamp.setVisibility(View.VISIBLE);
				holder.timeStamp.setText(timeFormat);
			}

			// eventType: 2 = answered, 3 = missed, 4/5 = declined
			holder.callType.setVisibility(View.VISIBLE);
			if(viewType == CALL_MO || viewType == CALL_MT){

				// For cellular calls, anything other than answered shows the missed icon. Only
				// missed (3) hides the duration view; declined calls keep it visible, with the
				// empty text set below.
				if(conversationDetailItem.eventType == 2)
					holder.callType.setImageResource(R.drawable.ic_conversation_cellular_call_display);
				else
					holder.callType.setImageResource(R.drawable.ic_conversation_cellular_call_missed);
				if(conversationDetailItem.eventType == 3)
					holder.callDuration.setVisibility(View.GONE);
			}
			else if(viewType == WIFI_VOICE_CHAT_MO || viewType == WIFI_VOICE_CHAT_MT){

				// WiFi and homeline icons distinguish answered, missed and declined; any other
				// eventType leaves the layout's default icon.
				if(conversationDetailItem.eventType == 2)
					holder.callType.setImageResource(R.drawable.ic_conversation_wif_call_display);
				else if(conversationDetailItem.eventType == 3)
					holder.callType.setImageResource(R.drawable.ic_conversation_wifi_call_missed);
				else if((conversationDetailItem.eventType == 4) || (conversationDetailItem.eventType == 5))
					holder.callType.setImageResource(R.drawable.ic_conversation_wifi_call_declined);

			}else if(viewType == HOMELINE_VOICE_CHAT_MO || viewType == HOMELINE_VOICE_CHAT_MT){

				if(conversationDetailItem.eventType == 2)
					holder.callType.setImageResource(R.drawable.ic_conversation_home_call_display);
				else if(conversationDetailItem.eventType == 3)
					holder.callType.setImageResource(R.drawable.ic_conversation_home_call_missed);
				else if((conversationDetailItem.eventType == 4) || (conversationDetailItem.eventType == 5))
					holder.callType.setImageResource(R.drawable.ic_conversation_home_call_declined);

			}

			// Duration appears only for answered calls; lDuration comes from
			// UIUtils.formatDuration applied to callDuration.
			if(conversationDetailItem.eventType == 2) holder.callDuration.setText(lDuration);
			else holder.callDuration.setText("");

			// With a single number, every number view is hidden; otherwise the formatted number
			// set above stays visible.
			if(!isMultiNumberContact){
				holder.numberLayout.setVisibility(View.GONE);
				holder.number.setVisibility(View.GONE);
				holder.numberExtra.setVisibility(View.GONE);
				holder.numberLine.setVisibility(View.GONE);
				holder.numberLineExtra.setVisibility(View.GONE);
			}

			break;

		case CHAT_MO:
		case CHAT_MT:
			// Chat rows use separate send and receive layouts. Only the send layout's delivered
			// indicator is looked up, so chatDeliveredIndicator is non-null only for CHAT_MO.
			if(viewType == CHAT_MO){

				KinLog.i(TAG,"Inflating conversation_detail_item_chat_send_layout");
				result = inflater.inflate(R.layout.conversation_detail_item_chat_send_layout, parent, false);
			}
			else{

				KinLog.i(TAG,"Inflating conversation_detail_item_chat_receive_layout");
				result = inflater.inflate(R.layout.conversation_detail_item_chat_receive_layout, parent, false);
			}

			holder.messageTimeStamp = (TextView) result.findViewById(R.id.date_view);
			holder.snippet = (TextView) result.findViewById(R.id.snippet);
			holder.lockIndicator = (ImageView) result.findViewById(R.id.locked_indicator);
			if(viewType == CHAT_MO)
				holder.chatDeliveredIndicator = (ImageView) result.findViewById(R.id.delivered_indicator);
			holder.block = (LinearLayout) result.findViewById(R.id.message_block);
			holder.block.setVisibility(View.VISIBLE);
			holder.block.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {

				@Override
				public void onCreateContextMenu(ContextMenu menu, View v,
						ContextMenu.ContextMenuInfo menuInfo) {

					if(!ConversationDetailFragment.isDTMFKeyPadVisible){
						KinLog.i(TAG, "mesBlock : onCreateContextMenu");

						boolean isLocked = false;
						if(conversationDetailItem.locked==1){
							isLocked = true;
						}

						boolean isChatFailed = false;
						// The chat menu follows the SMS rules: status 3 adds Resend, and the lock
						// state picks entry 4 or 5.
						if(3 == conversationDetailItem.status){
							isChatFailed = true;
						}

						KinLog.i(TAG,"isChatFailed : "+isChatFailed+" isLocked : "+isLocked);

						ArrayList<Integer> menuItemList = new ArrayList<Integer>();
						if (!isLocked && isChatFailed) {

							menuItemList.add(7);
							menuItemList.add(1);
							menuItemList.add(4);
							menuItemList.add(3);

						}else if (isLocked && isChatFailed) {

							menuItemList.add(7);
							menuItemList.add(1);
							menuItemList.add(5);
							menuItemList.add(3);

						}else if (isLocked && !isChatFailed){

							menuItemList.add(7);
							menuItemList.add(5);
							menuItemList.add(3);

						}else if (!isLocked && !isChatFailed){

							menuItemList.add(7);
							menuItemList.add(4);
							menuItemList.add(3);				

						}

						BubbleMessageContextMenuAdapter adapter = new BubbleMessageContextMenuAdapter(ConversationDetailAdapter.this.getContext(), menuItemList);

						final boolean wasLocked = isLocked;
						AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {

							@Override
							public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {

								KinLog.d(TAG, "position : "+position);
								BubbleMessageContextMenuAdapter.ViewHolder viewHolder=(BubbleMessageContextMenuAdapter.ViewHolder)arg1.getTag();
								switch (viewHolder.menuItem) {

								case 1:

									KinLog.i(TAG, "Resend the SMS Event");
									resendMessage(conversationDetailItem);
									alertDialog.dismiss();
									break;

								case 7:

									KinLog.i(TAG, "Copy the SMS Event");
									copyToClipboard(conversationDetailItem.snippet);
									alertDialog.dismiss();
									break;

								case 4:

									KinLog.i(TAG, "Unlock the SMS Event");
									ConversationDetailUtil.lockUnlockEvent(conversationDetailItem , wasLocked);
									alertDialog.dismiss();
									break;

								case 5:

									KinLog.i(TAG, "Lock the SMS Event");
									ConversationDetailUtil.lockUnlockEvent(conversationDetailItem , wasLocked);
									alertDialog.dismiss();
									break;								

								case 3:

									KinLog.i(TAG, "Delete the SMS Event");
									ConversationDetailUtil.deleteEvent(contactId, number, conversationDetailItem);
									alertDialog.dismiss();
									break;

								default:
									break;
								}
							}
						};

						alertDialog = (AlertDialog)DialogFactory.dialogWithTitleAndList(ConversationDetailAdapter.this.getContext(), adapter, listener, null);
						alertDialog.show();
					}
				}
			});

			KinLog.d(TAG, "conversationDetailItem.locked : "+conversationDetailItem.locked);
			if(conversationDetailItem.locked==1)
				holder.lockIndicator.setVisibility(View.VISIBLE);
			else
				holder.lockIndicator.setVisibility(View.GONE);

			if(0 == conversationDetailItem.timestamp) holder.messageTimeStamp.setVisibility(View.GONE);
			else{
				holder.messageTimeStamp.setVisibility(View.VISIBLE);
				holder.messageTimeStamp.setText(timeFormat);
			}

			if(holder.snippet == null) KinLog.w(TAG, "null == holder.snippet");

			Utils.enableLinks(holder.snippet, getContext());

			if(viewType == CHAT_MO){

				holder.chatDeliveredIndicator.setVisibility(View.GONE);
				KinLog.d(TAG, "conversationDetailItem.status : " + conversationDetailItem.status);
				// Outgoing chat backgrounds are 1 and 6 for normal, 2 for sending and 3 for error;
				// incoming rows keep the layout's bubble.
				switch(conversationDetailItem.status)
				{
				case 1:
					holder.block.setBackgroundDrawable(getContext().getResources().getDrawable(R.drawable.bubble_mo_rcs));
					break;

				case 2:
					holder.block.setBackgroundDrawable(getContext().getResources().getDrawable(R.drawable.bubble_mo_rcs_sending));
					break;

				case 3:
					holder.block.setBackgroundDrawable(getContext().getResources().getDrawable(R.drawable.bubble_mo_rcs_error));
					break;

				case 6:
					holder.block.setBackgroundDrawable(getContext().getResources().getDrawable(R.drawable.bubble_mo_rcs));
					break;

				default:
					break;
				}
			}

			break;

		case VOICE_CHAT_MO:
		case VOICE_CHAT_MT:
			// Voice chat reuses the call-row widgets and the two-entry call menu, but always hides
			// the number views whatever the contact has.
			if(viewType == VOICE_CHAT_MO){

				KinLog.i(TAG,"Inflating conversation_detail_item_chat_send_layout");
				result = inflater.inflate(R.layout.conversation_detail_item_voice_chat_send_layout, parent, false);
			}
			else if(viewType == VOICE_CHAT_MT){

				KinLog.i(TAG,"Inflating conversation_detail_item_voice_chat_receive_layout");
				result = inflater.inflate(R.layout.conversation_detail_item_voice_chat_receive_layout, parent, false);
			}
			holder.numberLayout = result.findViewById(R.id.numberLayout);
			holder.number = (TextView) result.findViewById(R.id.number);
			holder.numberExtra = (TextView) result.findViewById(R.id.numberExtra);
			holder.numberLine = result.findViewById(R.id.number_breaker_line);
			holder.numberLineExtra = result.findViewById(R.id.number_breaker_lineExtra);
			holder.callType = (ImageView) result.findViewById(R.id.call_type_indicator);
			holder.callDuration = (TextView) result.findViewById(R.id.duration);
			holder.timeStamp = (TextView) result.findViewById(R.id.date_view);
			holder.block = (LinearLayout) result.findViewById(R.id.call_block);
			holder.callLockIndicator = (ImageView) result.findViewById(R.id.call_locked_indicator);
			holder.block.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {

				@Override
				public void onCreateContextMenu(ContextMenu menu, View v,
						ContextMenu.ContextMenuInfo menuInfo) {

					if(!ConversationDetailFragment.isDTMFKeyPadVisible){
						KinLog.i(TAG, "voicechat : onCreateContextMenu");

						boolean isLocked = false;
						if(conversationDetailItem.locked==1){
							isLocked = true;
						}

						KinLog.d(TAG, "isLocked : " + isLocked);

						BubbleCallContextMenuAdapter adapter = new BubbleCallContextMenuAdapter(ConversationDetailAdapter.this.getContext(), isLocked);

						AlertDialog.Builder builder = new AlertDialog.Builder(ConversationDetailAdapter.this.getContext());

						final boolean wasLocked = isLocked;
						builder.setAdapter(adapter, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface arg0, int position) {

								switch (position) {

								case 0:

									KinLog.i(TAG, "Delete the Voice Chat Event");
									ConversationDetailUtil.deleteEvent(contactId, number, conversationDetailItem);
									break;

								case 1:

									KinLog.i(TAG, "Lock/Unlock the Voice Chat Event");
									ConversationDetailUtil.lockUnlockEvent(conversationDetailItem, wasLocked);
									break;

								default:
									break;
								}
							}
						});

						AlertDialog dialog = builder.create();
						dialog.show();
					}
				}
			});

			if(holder.number != null )
			{
				if(conversationDetailItem.number != null)
				{
					UIUtils utilObj = new UIUtils();
					String formattedNumber = utilObj.reformatString(conversationDetailItem.number);
					holder.number.setText(formattedNumber);
				} else {
					holder.number.setText("");
				}
			}
			KinLog.d(TAG, "conversationDetailItem.locked : "+conversationDetailItem.locked);
			if(conversationDetailItem.locked==1)
				holder.callLockIndicator.setVisibility(View.VISIBLE);
			else
				holder.callLockIndicator.setVisibility(View.GONE);

			if(0 == conversationDetailItem.timestamp) holder.timeStamp.setVisibility(View.GONE);
			else{
				holder.timeStamp.setVisibility(View.VISIBLE);
				holder.timeStamp.setText(timeFormat);
			}

			holder.callType.setVisibility(View.VISIBLE);
			KinLog.d(TAG, "conversationDetailItem.eventType : "+conversationDetailItem.eventType);
			if(viewType == VOICE_CHAT_MO || viewType == VOICE_CHAT_MT){
				// Icons follow the same codes as WiFi calls: 2 answered, 3 missed, 4 or 5
				// declined.
				if(conversationDetailItem.eventType == 2)
					holder.callType.setImageResource(R.drawable.ic_conversation_ello_call_display);
				else if(conversationDetailItem.eventType == 3)
					holder.callType.setImageResource(R.drawable.ic_conversation_ello_call_missed);
				else if((conversationDetailItem.eventType == 4) || (conversationDetailItem.eventType == 5))
					holder.callType.setImageResource(R.drawable.ic_conversation_ello_call_declined);
			}
			if(conversationDetailItem.eventType == 2) holder.callDuration.setText(lDuration);
			else holder.callDuration.setText("");

			if(!isMultiNumberContact || viewType ==VOICE_CHAT_MO || viewType ==VOICE_CHAT_MT){
				holder.numberLayout.setVisibility(View.GONE);
				holder.number.setVisibility(View.GONE);
				holder.numberExtra.setVisibility(View.GONE);
				holder.numberLine.setVisibility(View.GONE);
				holder.numberLineExtra.setVisibility(View.GONE);
			}

			break;

		case MMS_MO:
		case MMS_MT:
		case LONG_CHAT_MO:
		case LONG_CHAT_MT:

			// Long chat and MMS share this branch, and one of the two if-chains inflates the
			// layout. holder.mmsSubject is looked up only for MMS types, so it stays null for long
			// chat; every later use of it sits behind an MMS type check.
			if(viewType == LONG_CHAT_MO){

				KinLog.i(TAG,"Inflating conversation_detail_item_long_chat_send_layout");
				result = inflater.inflate(R.layout.conversation_detail_item_long_chat_send_layout, parent, false);
			}
			else if(viewType == LONG_CHAT_MT){

				KinLog.i(TAG,"Inflating conversation_detail_item_long_chat_receive_layout");
				result = inflater.inflate(R.layout.conversation_detail_item_long_chat_receive_layout, parent, false);
			}


			if(viewType == MMS_MO)
			{
				KinLog.i(TAG,"Inflating conversation_detail_item_mms_send_layout");
				result = inflater.inflate(R.layout.conversation_detail_item_mms_send_layout, parent, false);	
			}
			else if(viewType == MMS_MT)
			{
				KinLog.i(TAG,"Inflating conversation_detail_item_mms_receive_layout");	
				result = inflater.inflate(R.layout.conversation_detail_item_mms_receive_layout, parent, false);
			}

			holder.messageTimeStamp = (TextView) result.findViewById(R.id.date_view);
			holder.snippet = (TextView) result.findViewById(R.id.attachment_text);
			holder.lockIndicator = (ImageView) result.findViewById(R.id.locked_indicator);
			holder.deliveredIndicator = (ImageView) result.findViewById(R.id.delivered_indicator);
			if(viewType == LONG_CHAT_MO)
				holder.chatDeliveredIndicator = (ImageView) result.findViewById(R.id.delivered_indicator);

			if(viewType == MMS_MO || viewType == MMS_MT){

				// The MMS parts are fetched on every bind and written back into the item,
				// replacing snippet, attachmentUri and attachmentType. The menus and the save and
				// view handlers then work from these rewritten fields.
				NgnEventMms eventMms = IxvoliaMessagingUtil.getMMSParts(conversationDetailItem.partUri, conversationDetailItem.pduId);
				conversationDetailItem.snippet = eventMms.mmsText;
				conversationDetailItem.attachmentUri = eventMms.contentUri;
				conversationDetailItem.attachmentType = eventMms.contentType;

				KinLog.i(TAG, "getMMSParts : "+eventMms.mmsText + eventMms.contentUri);

				holder.mmsSubject = (TextView) result.findViewById(R.id.attachment_subject);

				KinLog.d(TAG, "MMS : mmsSubject: "+conversationDetailItem.mmsSubject + " snippet: " + conversationDetailItem.snippet);

				// A null or empty subject hides the subject line; otherwise the subject text is
				// shown.
				if(conversationDetailItem.mmsSubject != null){
					if(!conversationDetailItem.mmsSubject.isEmpty()){
						holder.mmsSubject.setText(conversationDetailItem.mmsSubject);
						holder.mmsSubject.setVisibility(View.VISIBLE);
					}else{
						holder.mmsSubject.setVisibility(View.GONE);
					}
				}else{
					holder.mmsSubject.setVisibility(View.GONE);
				}
			}

			holder.block = (LinearLayout) result.findViewById(R.id.message_block);
		
			// Long-chat bubbles are set by direction here; for outgoing ones, the status switch
			// near the end of the branch may replace it.
			if(viewType == LONG_CHAT_MT) holder.block.setBackgroundDrawable(getContext().getResources().getDrawable(R.drawable.bubble_mt_rcs));
			else if(viewType == LONG_CHAT_MO) holder.block.setBackgroundDrawable(getContext().getResources().getDrawable(R.drawable.bubble_mo_rcs));

			holder.mmsAttachmentLayout = (FrameLayout) result.findViewById(R.id.attachment_frame);
			holder.videoAttachmentLayout = (FrameLayout) result.findViewById(R.id.video_layout);
			holder.videoThumbnailView = (ImageView) result.findViewById(R.id.attached_video);			
			holder.imageAttachmentView = (ImageView) result.findViewById(R.id.attached_thumbnail);

			// The download widgets are looked up for every MMS and long-chat row, but they only
			// become visible in the download path below.
			LinearLayout downloadLyt=(LinearLayout) result.findViewById(R.id.download_layout);
			ImageView downloadImg = (ImageView) result.findViewById(R.id.download_image);
			TextView downloadText = (TextView) result.findViewById(R.id.download_text);
			TextView downloadSizeText = (TextView) result.findViewById(R.id.download_size_text);
			final ProgressBar pb = (ProgressBar) result.findViewById(R.id.download_spinner);
			ProviderUtil.mMsMsg tempMMSObj = getMMSDetail(conversationDetailItem.size,conversationDetailItem.pduId);
			final ProviderUtil.mMsMsg mmsObj = tempMMSObj;
			int size = 0;

			KinLog.d(TAG, "MMS :conversationDetailItem.status: "+conversationDetailItem.status);

			// status 7 = notification received, 8 = download in progress
			if( (viewType == MMS_MT) && ((conversationDetailItem.status == 7)||(conversationDetailItem.status == 8)) && 
					((conversationDetailItem.attachmentType == null) || conversationDetailItem.attachmentType.equalsIgnoreCase("Unknown")) && mmsObj.size>0 ) {

				KinLog.d(TAG, "MMS : conversationDetailItem.attachmentUri : "+ conversationDetailItem.attachmentUri);
				KinLog.d(TAG, "MMS : conversationDetailItem.attachmentType : "+ conversationDetailItem.attachmentType);
				KinLog.d(TAG, "MMS : Enter to display Download button");

				// Reached only for an incoming MMS in status 7 or 8 whose parts gave no usable
				// type and whose size is positive. Here the block's own click is turned off and
				// the download layout takes over.
				downloadLyt.setVisibility(View.VISIBLE);
				downloadLyt.setClickable(true);
				holder.block.setClickable(false);
				holder.mmsSubject.setVisibility(View.GONE);
				holder.snippet.setVisibility(View.GONE);
				if(mmsObj != null){
					KinLog.d(TAG, "mmsObj.size : "+ mmsObj.size);
					KinLog.d(TAG, "mmsObj.uri : "+ mmsObj.uri);
					// With a non-empty URI, the download layout is enabled and the thumbnail view
					// disabled; an empty URI disables the download layout.
					if ((mmsObj.uri != null) && (!mmsObj.uri.isEmpty())) {
						KinLog.d(TAG, "MMS : Disable download button");
						downloadLyt.setEnabled(true);
						holder.imageAttachmentView.setEnabled(false);
					}
					else 
						downloadLyt.setEnabled(false);

					size = mmsObj.size;
				}


				// Status 8 shows the spinner and makes the layout non-clickable, so a download
				// already under way cannot be started again.
				if(conversationDetailItem.status == 8) {
					KinLog.d(TAG, "MMS :Mms.Status.DOWNLOAD_IN_PROGRESS");			
					pb.setVisibility(View.VISIBLE);
					downloadImg.setVisibility(View.GONE);
					downloadLyt.setClickable(false);
					// Sizes of 1024 bytes or more are shown in whole KB using integer division, so
					// 1536 shows 1 and 2048 shows 2; smaller sizes show the byte count.
					if (size >= 1024) {
						downloadText.setText(getContext().getResources().getString(R.string.mms_downloading));
						downloadSizeText.setText((size / 1024) + getContext().getResources().getString(R.string.str_size_KB));
					} else {
						downloadText.setText(getContext().getResources().getString(R.string.mms_downloading));
						downloadSizeText.setText(size + getContext().getResources().getString(R.string.str_size_bytes));
					}
				} else {/*else display the download button*/
					KinLog.d(TAG, "MMS :Mms.Status.NOTIFICATION");
					if (size >= 1024) {
						downloadImg.setVisibility(View.VISIBLE);
						downloadText.setText(getContext().getResources().getString(R.string.mms_download));
						downloadSizeText.setText((size / 1024) + getContext().getResources().getString(R.string.str_size_KB));

					} else {
						downloadImg.setVisibility(View.VISIBLE);
						downloadText.setText(getContext().getResources().getString(R.string.mms_download));
						downloadSizeText.setText(size + getContext().getResources().getString(R.string.str_size_bytes));

					}
				}

				// The click handler captures mmsObj, pb and the download views from this bind, so
				// it updates this row's widgets.
				downloadLyt.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Checks run in order. The app must be the default SMS app, AVChat must
						// not report an active session while pullback is enabled, and cellular
						// service and data must both be available. Failing the last check shows a
						// download-failed toast.
						if (!UIUtils.isDefaultSmsApp())
						{
							Toast.makeText(getContext(), SmartChatApplication.getInstance().getResources().getString(R.string.toast_ello_is_not_a_default_app), Toast.LENGTH_LONG).show();

						}
						else if (AVChat.isActiveSession() && (RegistrationRulesUtil.isPullbackEnabled()))
						{
							Toast.makeText(getContext(), SmartChatApplication.getInstance().getResources().getString(R.string.toast_mms_attachment_during_wifi_call), Toast.LENGTH_LONG).show();
							KinLog.i(TAG, "MMS feature is not available during WiFi call.");
						}
						else if(KinetoPhoneStateListener.isCellularServiceAvailable && UIUtils.isDataConnected()){

							KinLog.d(TAG, "Download click mmsObj.size : "+ mmsObj.size+" loc : "+ mmsObj.uri);

							// When registration included MMTel and pullback is enabled, the
							// registration rules are told MMS processing has started before the
							// download is requested.
							if(RegistrationRulesUtil.FeatureTagTypeForRegRes.isRegResWithMmtell && RegistrationRulesUtil.isPullbackEnabled())
								RegistrationRulesUtil.onMMSProcessingStarted();

							if(mmsObj != null) {
								MMSLibWrapper.getInstance().downloadMMSMessage(getContext(),mmsObj.uri);
							}

							// The row switches to the downloading state right after the request is
							// made; this does not wait for or depend on the download's outcome.
							pb.setVisibility(View.VISIBLE);
							downloadImg.setVisibility(View.GONE);
							downloadLyt.setClickable(false);

							if (mmsObj.size >= 1024) {
								downloadText.setText(getContext().getResources().getString(R.string.mms_downloading));
								downloadSizeText.setText((mmsObj.size / 1024) + getContext().getResources().getString(R.string.str_size_KB));
							} else {
								downloadText.setText(getContext().getResources().getString(R.string.mms_downloading));
								downloadSizeText.setText(mmsObj.size + getContext().getResources().getString(R.string.str_size_bytes));

							}

						} else

							Toast.makeText(getContext(), getContext().getResources().getString(R.string.mms_download_failed), Toast.LENGTH_LONG).show();
					}
				});

			} 
			else {
				KinLog.d(TAG, "conversationDetailItem.attachmentUri != null");

				if(viewType == MMS_MT || viewType == MMS_MO){

					// The subject text was set earlier from mmsSubject; here only its visibility
					// and link handling are applied, and the same goes for the body.
					if(conversationDetailItem.mmsSubject != null && !conversationDetailItem.mmsSubject.isEmpty()){
						holder.mmsSubject.setVisibility(View.VISIBLE);					
						Utils.enableLinks(holder.mmsSubject, getContext());
						KinLog.d(TAG, "conversationDetailItem.mmsSubject : "+conversationDetailItem.mmsSubject);
					}else{
						holder.mmsSubject.setVisibility(View.GONE);
					}

					if(conversationDetailItem.snippet != null && !conversationDetailItem.snippet.isEmpty()){
						holder.snippet.setVisibility(View.VISIBLE);
						Utils.enableLinks(holder.snippet, getContext());
						KinLog.d(TAG, "conversationDetailItem.snippet : "+conversationDetailItem.snippet);
					}else{
						holder.snippet.setVisibility(View.GONE);
					}
				}

				// Tapping the bubble opens the attachment with ACTION_VIEW and read/write grants.
				// Long chat uses the provider URI built from eventId; other types use
				// attachmentUri.
				holder.block.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {

						Intent it = new Intent(Intent.ACTION_VIEW);

						if(conversationDetailItem.conversationDetailEventType == 7) {
							KinLog.d(TAG, "ACTION_VIEW conversationDetailItem.eventId" + conversationDetailItem.eventId);

							Uri dataUri = Uri.withAppendedPath(ProviderConstants.LongChat.CONTENT_URI, conversationDetailItem.eventId +"");
							KinLog.i(TAG, "ACTION_VIEW dataUri : dataUri : " + dataUri);


							it.setDataAndType(dataUri, conversationDetailItem.attachmentType);
							it.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
							it.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

							KinLog.i(TAG, "dataUri = " + dataUri+ " attachmentType = "+conversationDetailItem.attachmentType);
						} else {
							KinLog.i(TAG, "attachmentUri = "+conversationDetailItem.attachmentUri+ " attachmentType = "+conversationDetailItem.attachmentType);

							it.setDataAndType(conversationDetailItem.attachmentUri, conversationDetailItem.attachmentType);
							it.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
							it.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
						}



						// Every activity that can handle the intent is checked. When one belongs
						// to the fixed list of gallery packages below, the intent is pinned to it
						// with setClassName. A later match overrides an earlier one, and with no
						// match the system chooses the handler.
						List<ResolveInfo> resolvedActivities = SmartChatApplication.getContext().getPackageManager().queryIntentActivities(it, 0);
						for (ResolveInfo resolveInfo : resolvedActivities) 
						{
							ActivityInfo activityInfo = resolveInfo.activityInfo;
							KinLog.d(TAG, "activityInfo.packageName : " + activityInfo.packageName +  " activityInfo.name : "+ activityInfo.name);
							if (activityInfo != null &&  activityInfo.packageName != null && activityInfo.name != null) 
							{
								// Prefer a known gallery application for viewing the attachment
								if( activityInfo.packageName.equalsIgnoreCase("com.google.android.gallery3d") ||
										activityInfo.packageName.equalsIgnoreCase("com.android.gallery3d") ||
										activityInfo.packageName.equalsIgnoreCase("com.htc.album") ||
										activityInfo.packageName.equalsIgnoreCase("com.cooliris.media") ||
										activityInfo.packageName.equalsIgnoreCase("com.sec.android.gallery3d") ||
										activityInfo.packageName.equalsIgnoreCase("com.intel.android.gallery.media")) 
								{

									it.setClassName(activityInfo.packageName, activityInfo.name);

								}

							}
						}

						try {

							// ActivityNotFoundException is caught, so an attachment type that
							// nothing can open produces a toast instead of a crash.
							getContext().startActivity(it);

						} catch (ActivityNotFoundException ex) {

							KinLog.e(TAG, "Could not view image : " + ex.toString());
							Toast.makeText(getContext(), getContext().getText(R.string.toast_activity_not_found), Toast.LENGTH_SHORT).show();

						}
					}
				});

			}

			holder.block.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {

				@Override
				public void onCreateContextMenu(ContextMenu menu, View v,
						ContextMenu.ContextMenuInfo menuInfo) {

					if(!ConversationDetailFragment.isDTMFKeyPadVisible){
						KinLog.i(TAG, "mmsBlock : onCreateContextMenu");
						boolean isLocked = false;
						if (conversationDetailItem.locked == 1) {
							isLocked = true;
						}

						KinLog.d(TAG, "isLocked : "+isLocked);

						boolean isMMSFailed = false;
						boolean hasAttachment = false;
						// Failure depends on type: MMS counts only status 2 as failed, while long
						// chat counts status 2 or 3. An MMS needs both a type and a URI to offer
						// Save; long chat needs only a type.
						if( (viewType == MMS_MT) || (viewType == MMS_MO) ) {
							if(2 == conversationDetailItem.status){
								isMMSFailed = true;
							}
							if(conversationDetailItem.attachmentType != null && conversationDetailItem.attachmentUri != null)
								hasAttachment = true;

						} else {

							if (2 == conversationDetailItem.status || 3 == conversationDetailItem.status) {
								isMMSFailed = true;
							}

							if(!(conversationDetailItem.attachmentType == null))
								hasAttachment = true;
						}

						KinLog.d(TAG, "isMMSFailed : "+isMMSFailed+" hasAttachment :"+hasAttachment);
						ArrayList<Integer> menuItemsList = new ArrayList<Integer>();

						// Entries appear in this order: Save (0) if there is an attachment, Resend
						// (1) if failed, then Delete (3), then 4 when unlocked or 5 when locked.
						// Example: an unlocked, failed MMS with an attachment gives 0, 1, 3, 4.
						if(hasAttachment && isMMSFailed && isLocked){

							menuItemsList.add(0);
							menuItemsList.add(1);
							menuItemsList.add(3);
							menuItemsList.add(5);

						}else if(hasAttachment && isMMSFailed && !isLocked){

							menuItemsList.add(0);
							menuItemsList.add(1);
							menuItemsList.add(3);
							menuItemsList.add(4);

						}else if(hasAttachment && !isMMSFailed && isLocked){

							menuItemsList.add(0);
							menuItemsList.add(3);
							menuItemsList.add(5);

						}else if(hasAttachment && !isMMSFailed && !isLocked){

							menuItemsList.add(0);
							menuItemsList.add(3);
							menuItemsList.add(4);

						}else if(!hasAttachment && isMMSFailed && isLocked){

							menuItemsList.add(1);
							menuItemsList.add(3);
							menuItemsList.add(5);

						}else if(!hasAttachment && isMMSFailed && !isLocked){

							menuItemsList.add(1);
							menuItemsList.add(3);
							menuItemsList.add(4);

						}else if(!hasAttachment && !isMMSFailed && isLocked){

							menuItemsList.add(3);
							menuItemsList.add(5);

						}else if(!hasAttachment && !isMMSFailed && !isLocked){

							menuItemsList.add(3);
							menuItemsList.add(4);

						}

						BubbleMessageContextMenuAdapter adapter = new BubbleMessageContextMenuAdapter(ConversationDetailAdapter.this.getContext(), menuItemsList);
						final boolean wasLocked = isLocked;
						AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {

							@Override
							public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {

								KinLog.d(TAG, "position : "+position);
								
								BubbleMessageContextMenuAdapter.ViewHolder viewHolder=(BubbleMessageContextMenuAdapter.ViewHolder)arg1.getTag();
								switch (viewHolder.menuItem) {

								case 0:

									KinLog.i(TAG, "Save attachment for MMS");
									// Save always passes isLongChat as false, so saving from a
									// long-chat row reads attachmentUri rather than the long-chat
									// provider URI.
									saveAttachment(conversationDetailItem,false);
									alertDialog.dismiss();
									break;

								case 1:

									KinLog.i(TAG, "Resend the Chat Event");
									resendMessage(conversationDetailItem);
									alertDialog.dismiss();
									break;

								case 4:

									KinLog.i(TAG, "Lock the MMS Event");
									ConversationDetailUtil.lockUnlockEvent(conversationDetailItem , wasLocked);
									alertDialog.dismiss();
									break;

								case 5:

									KinLog.i(TAG, "Unlock the MMS Event");
									ConversationDetailUtil.lockUnlockEvent(conversationDetailItem , wasLocked);
									alertDialog.dismiss();
									break;								

								case 3:

									KinLog.i(TAG, "Delete the MMS Event");
									ConversationDetailUtil.deleteEvent(contactId, number, conversationDetailItem);
									alertDialog.dismiss();
									break;

								default:
									break;
								}
							}
						};

						alertDialog = (AlertDialog)DialogFactory.dialogWithTitleAndList(ConversationDetailAdapter.this.getContext(), adapter, listener, null);
						alertDialog.show();
					}
				}

			});

			// The attachment frame is always visible for MMS and long chat; the type switch below
			// decides which child inside it shows.
			holder.mmsAttachmentLayout.setVisibility(View.VISIBLE);

			if(conversationDetailItem.locked==1)
				holder.lockIndicator.setVisibility(View.VISIBLE);
			else
				holder.lockIndicator.setVisibility(View.GONE);

			if(0 == conversationDetailItem.timestamp) holder.messageTimeStamp.setVisibility(View.GONE);
			else{
				holder.messageTimeStamp.setVisibility(View.VISIBLE);
				holder.messageTimeStamp.setText(timeFormat);
			}


			// For an incoming MMS with neither body nor subject, both text views are hidden and
			// the time is right-aligned using wrap-content params.
			if((conversationDetailItem.snippet == null || conversationDetailItem.snippet.isEmpty()) && (conversationDetailItem.mmsSubject == null || conversationDetailItem.mmsSubject.isEmpty())) {

				KinLog.w(TAG, "null == holder.snippet"); 

				if(viewType == MMS_MT){
					holder.snippet.setVisibility(View.GONE);
					holder.mmsSubject.setVisibility(View.GONE);
					LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
					layoutParams.gravity = Gravity.RIGHT;
					holder.messageTimeStamp.setLayoutParams(layoutParams);
				}
			}

			if(conversationDetailItem.attachmentType != null)
			{
				KinLog.d(TAG, "conversationDetailItem.attachmentType = "+conversationDetailItem.attachmentType);
				KinLog.d(TAG, "conversationDetailItem.attachmentUri = "+conversationDetailItem.attachmentUri);
				// The attachment kind comes from AttachmentInfo.getAttachmentType. Images get a
				// scaled bitmap, other kinds get a fixed icon, and a null type hides both the
				// image and video areas.
				switch(AttachmentInfo.getAttachmentType(conversationDetailItem.attachmentType))
				{
				case 1: // image
					final int deviceScaledWidth = UIUtils.getDeviceScaledWidth(getContext());
					final int deviceScaledHeight = UIUtils.getDeviceScaledHeight(getContext());

					// A positive eventId goes through the cache, so the bitmap is decoded once per
					// id; otherwise the model is built directly and nothing is cached.
					if(conversationDetailItem.eventId > 0){
						Bitmap imgBitmap = getCachedMessageItem(conversationDetailItem.eventId, conversationDetailItem.attachmentType, conversationDetailItem.attachmentUri , viewType);
						if(imgBitmap != null){
							int imageWidth = imgBitmap.getWidth();
							int imageHeight = imgBitmap.getHeight();
							int targetImageWidth = 0;
							int targetImageHeight = 0;

							// Landscape images take the scaled device width and keep their aspect
							// ratio: 800x600 with width 480 gives 480x360. Portrait or square
							// images take the scaled height: 600x800 with height 640 gives
							// 480x640. Integer division truncates.
							if (imageWidth > imageHeight) {
								targetImageWidth = deviceScaledWidth;
								targetImageHeight = (imageHeight * targetImageWidth) / imageWidth;
							} else {
								targetImageHeight = deviceScaledHeight;
								targetImageWidth = (imageWidth * targetImageHeight) / imageHeight;
							}

							KinLog.d(TAG, "imageWidth : "+imageWidth + " imageHeight : "+imageHeight + " targetImageWidth : " + targetImageWidth + " targetImageHeight : "+ targetImageHeight);
							FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(targetImageWidth,targetImageHeight);
							holder.imageAttachmentView.setLayoutParams(layoutParams);
							holder.imageAttachmentView.setImageBitmap(imgBitmap);
						}else{
							KinLog.w(TAG,"getCachedMessageItem()  returns null");
						}
					}else{

						ImageAttachmentModel imageModel;
						if(conversationDetailItem.conversationDetailEventType == 7) {
							imageModel = new ImageAttachmentModel(getContext(),conversationDetailItem.attachmentUri,conversationDetailItem.attachmentType);
						} else {
							// Non-long-chat items pass the last URI segment, as
							// getCachedMessageItem does; this path needs attachmentUri to be
							// non-null.
							imageModel = new ImageAttachmentModel(getContext(),conversationDetailItem.attachmentUri.getLastPathSegment(),conversationDetailItem.attachmentType);
						}

						if(imageModel != null && imageModel.getAttachmentBitmap() != null){

							int imageWidth = imageModel.getAttachmentBitmap().getWidth();
							int imageHeight = imageModel.getAttachmentBitmap().getHeight();
							int targetImageWidth = 0;
							int targetImageHeight = 0;

							if (imageWidth > imageHeight) {
								targetImageWidth = deviceScaledWidth;
								targetImageHeight = (imageHeight * targetImageWidth) / imageWidth;
							} else {
								targetImageHeight = deviceScaledHeight;
								targetImageWidth = (imageWidth * targetImageHeight) / imageHeight;
							}

							KinLog.d(TAG, "imageWidth : "+imageWidth + " imageHeight : "+imageHeight + " targetImageWidth : " + targetImageWidth + " targetImageHeight : "+ targetImageHeight);
							FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(targetImageWidth,targetImageHeight);
							holder.imageAttachmentView.setLayoutParams(layoutParams);
							holder.imageAttachmentView.setImageBitmap(imageModel.getAttachmentBitmap());

						}else{
							KinLog.w(TAG,"imageModel.getAttachmentBitmap()   returns null");
						}
					}

					holder.videoAttachmentLayout.setVisibility(View.GONE); 
					holder.imageAttachmentView.setVisibility(View.VISIBLE);
					break;
					
					case 2: // video
					
					holder.imageAttachmentView.setImageDrawable(getContext().getResources().getDrawable(R.drawable.ic_attachment_video));					
					holder.videoAttachmentLayout.setVisibility(View.GONE); 
					holder.imageAttachmentView.setVisibility(View.VISIBLE);
					break;

				case 3: // audio

					holder.imageAttachmentView.setImageDrawable(getContext().getResources().getDrawable(R.drawable.ic_attachement_voice_msg));

					holder.videoAttachmentLayout.setVisibility(View.GONE);
					holder.imageAttachmentView.setVisibility(View.VISIBLE);
					break;

				case 4: // contact

					holder.imageAttachmentView.setImageDrawable(getContext().getResources().getDrawable(R.drawable.ic_attachement_contact_msg));

					holder.videoAttachmentLayout.setVisibility(View.GONE);
					holder.imageAttachmentView.setVisibility(View.VISIBLE);
					break;

				case 5: // location

					holder.imageAttachmentView.setImageDrawable(getContext().getResources().getDrawable(R.drawable.ic_attachement_location));

					holder.videoAttachmentLayout.setVisibility(View.GONE);
					holder.imageAttachmentView.setVisibility(View.VISIBLE);
					break;

				case 6: // file

					holder.imageAttachmentView.setImageDrawable(getContext().getResources().getDrawable(R.drawable.ic_attachement_file_msg));

					// Files are the only kind that shows the video frame and hides the image view.
					holder.videoAttachmentLayout.setVisibility(View.VISIBLE);
					holder.imageAttachmentView.setVisibility(View.GONE);
					break;

				default:
					holder.videoAttachmentLayout.setVisibility(View.GONE); 
					holder.imageAttachmentView.setVisibility(View.GONE);
					break;

				}
			}else{
				holder.videoAttachmentLayout.setVisibility(View.GONE); 
				holder.imageAttachmentView.setVisibility(View.GONE);
			}

			// Outgoing MMS and long chat hide the delivered indicator; for LONG_CHAT_MO, both
			// indicator fields refer to the same view.
			if(viewType == MMS_MO || viewType == LONG_CHAT_MO)
			{
				holder.deliveredIndicator.setVisibility(View.GONE);
			}

			// Outgoing long chat bubble reflects the message status
			if(conversationDetailItem.conversationDetailEventType == 7 && viewType == LONG_CHAT_MO)
			{
				holder.chatDeliveredIndicator.setVisibility(View.GONE);
				KinLog.d(TAG, "LogChat.status : " + conversationDetailItem.status);
				// Outgoing long-chat backgrounds are 1 and 6 for normal, 2 for sending and 3 for
				// error.
				switch(conversationDetailItem.status)
				{
				case 1:
					holder.block.setBackgroundDrawable(getContext().getResources().getDrawable(R.drawable.bubble_mo_rcs));
					break;

				case 2:
					holder.block.setBackgroundDrawable(getContext().getResources().getDrawable(R.drawable.bubble_mo_rcs_sending));
					break;

				case 3:
					holder.block.setBackgroundDrawable(getContext().getResources().getDrawable(R.drawable.bubble_mo_rcs_error));
					break;

				case 6:
					holder.block.setBackgroundDrawable(getContext().getResources().getDrawable(R.drawable.bubble_mo_rcs));
					break;

				default:
					break;
				}
			}

			// The MMS mapping differs from SMS: 1 is normal, 2 error, 3 sending and 6 the incoming
			// bubble, and it applies to both directions.
			if(conversationDetailItem.conversationDetailEventType == 3)               
			{

				KinLog.d(TAG, "Mms.status : " + conversationDetailItem.status);

				switch(conversationDetailItem.status){

				case 1:
					holder.block.setBackgroundDrawable(getContext().getResources().getDrawable(R.drawable.bubble_mo_smsmms));
					break;

				case 2:
					holder.block.setBackgroundDrawable(getContext().getResources().getDrawable(R.drawable.bubble_mo_smsmms_error));
					break;

				case 3:
					holder.block.setBackgroundDrawable(getContext().getResources().getDrawable(R.drawable.bubble_mo_smsmms_sending));
					break;

				case 6:
					holder.block.setBackgroundDrawable(getContext().getResources().getDrawable(R.drawable.bubble_mt_smsmms));
					break;


				default:
					break;

				}

			}

			break;

		// INVALID and unlisted types land here and show a generic unknown-message row with no
		// menu. A non-empty item snippet still overwrites that text below.
		default:
			KinLog.i(TAG,"Default: Inflating conversation_detail_item_sms_send_layout");
			result = inflater.inflate(R.layout.conversation_detail_item_sms_send_layout, parent, false);
			holder.messageTimeStamp = (TextView) result.findViewById(R.id.date_view);
			holder.snippet = (TextView) result.findViewById(R.id.snippet);
			holder.lockIndicator = (ImageView) result.findViewById(R.id.locked_indicator);
			holder.deliveredIndicator = (ImageView) result.findViewById(R.id.delivered_indicator);
			holder.block = (LinearLayout) result.findViewById(R.id.message_block);
			holder.snippet.setText(getContext().getResources().getString(R.string.str_unknown_msg));
			holder.snippet.setVisibility(View.VISIBLE);
			holder.messageTimeStamp.setVisibility(View.GONE);
			holder.lockIndicator.setVisibility(View.GONE);
			holder.deliveredIndicator.setVisibility(View.GONE);
			break;

		}
		// Runs for every branch that set holder.snippet, which for MMS and long chat is the
		// attachment text view. Before KitKat, when an EmoticonsParser instance exists, the text
		// is wrapped with smiley spans sized to the view's text size; otherwise plain text is set.
		if(holder.snippet != null && (conversationDetailItem.snippet != null && !conversationDetailItem.snippet.isEmpty())){

		if(EmoticonsParser.getInstance() != null && !UIUtils.hasKitKat()){
			holder.snippet.setText(EmoticonsParser.getInstance().addSmileySpans(getContext(), conversationDetailItem.snippet, holder.snippet.getTextSize()));
		} else {
			holder.snippet.setText(conversationDetailItem.snippet);
		}
		}

		return result;
	}


	/**
	 * Returns true only for MEDIA_MOUNTED, since both flags must be true; read-only and every
	 * other state give false.
	 */
	public static boolean isExternalStorageAvailable()
	{
		boolean mExternalStorageAvailable = false;
		boolean mExternalStorageWriteable = false;
		String state = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(state)) 
		{
			mExternalStorageAvailable = mExternalStorageWriteable = true;
		} 
		else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) 
		{
			mExternalStorageAvailable = true;
			mExternalStorageWriteable = false;
		} 
		else 
		{
			mExternalStorageAvailable = mExternalStorageWriteable = false;
		}

		return (mExternalStorageAvailable && mExternalStorageWriteable);
	}

	/**
	 * Reads the mobile-data setting by calling getMobileDataEnabled through reflection on the
	 * ConnectivityManager's class. Any exception, including a missing method or a null result
	 * being unboxed, gives false. It reports the setting, not whether a connection is up.
	 */
	boolean isDataConnected(){
		ConnectivityManager mConnMgr = (ConnectivityManager) NgnApplication.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);

		boolean mobileDataEnabled=false; // Assume disabled
		try {
			Class<?> cmClass = Class.forName(mConnMgr.getClass().getName());
			Method method = cmClass.getDeclaredMethod("getMobileDataEnabled");
			method.setAccessible(true); // Make the hidden method callable
			mobileDataEnabled = (Boolean)method.invoke(mConnMgr);
			KinLog.i(TAG, "getMobileDataEnabled is " + mobileDataEnabled);

		} catch (Exception e) {
			// Hidden API not accessible; treat mobile data as disabled
		}
		return mobileDataEnabled;
	}
	
	public static ProviderUtil.mMsMsg getMMSDetail(int size , int pduId){

		KinLog.i(TAG,"getMMSDetail : size : "+size + " pduId : " + pduId);
		ProviderUtil.mMsMsg mmsObj = new ProviderUtil.mMsMsg();
		mmsObj.size = size;
		mmsObj.uri = "content://mms/"+pduId;
		return mmsObj;
		
	}
}

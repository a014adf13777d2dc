/*
 * Reads SMS and MMS data from the Android telephony content providers and turns provider rows into
 * the app's event, phone-number and attachment objects. There are three ways to find a thread's or
 * message's addresses: the sms table filtered by thread (and optionally date), an MMS message's
 * addr sub-table filtered by PduHeader address type, or the conversation's recipient_ids resolved
 * through canonical addresses. getSMSEvents maps one already-positioned cursor row into an
 * NgnEventSMS with a derived direction and status, while getMMSParts and getMmsText collect an
 * MMS's text and attachment URIs. Many methods take their context from NgnApplication.getContext()
 * rather than from an argument, and each query closes its cursor in a finally block. The broadcast
 * helpers only fire intents, and sTimeStampComparator orders conversation details by ascending
 * timestamp.
 */
package com.selnevan.ello.services.messaging.util;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.selnevan.ello.activation.dto.KinLog;
import com.selnevan.ello.ngn.NgnApplication;
import com.selnevan.ello.ngn.model.NgnConversationDetail;
import com.selnevan.ello.ngn.model.NgnConversationEvent;
import com.selnevan.ello.ngn.model.NgnConversations;
import com.selnevan.ello.ngn.model.NgnEventMms;
import com.selnevan.ello.ngn.model.NgnEventSMS;
import com.selnevan.ello.ngn.model.NgnPhoneNumber;
import com.selnevan.ello.provider.ProviderConstants;
import com.selnevan.ello.provider.ProviderUtil;
import com.selnevan.ello.ui.model.AttachmentInfo;
import com.selnevan.ello.ui.model.AudioAttachmentModel;
import com.selnevan.ello.ui.model.ContactAttachmentModel;
import com.selnevan.ello.ui.model.ImageAttachmentModel;
import com.selnevan.ello.ui.model.TextAttachmentModel;
import com.selnevan.ello.ui.model.VideoAttachmentModel;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;

public class IxvoliaMessagingUtil {

	
	private static final String TAG = "SmartChat:IxvoliaMessagingUtil";
   	
	public static final String CONTENT_MMS_SMS = "content://mms-sms/";
	public static final String CONTENT_PART = "content://mms/part";

	public static final String CONTENT_SMS = "content://sms/";
	public static final String CONTENT_MMS = "content://mms/";

	public static final String CONTENT_THREADS = "content://threads";

	public static final String CONTENT_MMS_CANONICAL_ADDRESSES = "content://mms-sms/canonical-addresses";
	public static final String CONTENT_MMS_CANONICAL_ADDRESS = "content://mms-sms/canonical-address";

	public static final String CONTENT_SMS_MMS_THREADID = "content://mms-sms/threadID";

	/**
	 * This simple conversation view is the one getRecipientIdForThread queries for the
	 * recipient_ids column.
	 */
	public static final String CONTENT_SMS_MMS_CONVERSATION = "content://mms-sms/conversations?simple=true";
	public static final String CONTENT_SMS_THREAD = "content://mms-sms/conversations";
	public static final String CANONICAL_ADDRESS = "address";
	public static final String CANONICAL_ADDRESS_ID = "_id";

	public static final String CONTENT_MMS_PENDING = "content://mms-sms/pending";

	/**
	 * Column of the sms table that getSMSEvents compares against the SMS_MESSAGE_TYPE_* values
	 * below to choose direction and status.
	 */
	public static final String SMS_MESSAGE_TYPE = "type";
	
	public static final int SMS_MESSAGE_TYPE_ALL = 0;
	public static final int SMS_MESSAGE_TYPE_INBOX = 1;
	public static final int SMS_MESSAGE_TYPE_SENT = 2;
	public static final int SMS_MESSAGE_TYPE_DRAFT = 3;
	public static final int SMS_MESSAGE_TYPE_OUTBOX = 4;
	public static final int SMS_MESSAGE_TYPE_FAILED = 5;
	public static final int SMS_MESSAGE_TYPE_QUEUED = 6;
	
	// pending status
	public static final String MESSAGE_STATUS = "status";

	/**
	 * getSMSEvents reads these against the status column: NONE leaves the type-based status alone,
	 * values above PENDING (for example FAILED, 128) and values below SENDING (for example
	 * COMPLETE, 0) override it, and SENDING or PENDING themselves leave it unchanged.
	 */
	public static final int SMS_MESSAGE_STATUS_STATUS_NONE = -1;
	public static final int SMS_MESSAGE_STATUS_SENDING = 32;
	public static final int SMS_MESSAGE_STATUS_STATUS_FAILED = 128;
	public static final int SMS_MESSAGE_STATUS_COMPLETE = 0;
	public static final int SMS_MESSAGE_STATUS_PENDING = 64;
	
	public static final String MESSAGE_READ_COUNT = "readcount";
	public static final String MESSAGE_UNREAD_COUNT = "unread_count";
	public static final String MESSAGE_COUNT = "message_count";

	public static final String MESSAGE_UNREAD_MESSAGE_COUNT = "unread_message_count";
	public static final String MESSAGE_BODY = "body";

	public static final String MMS_MESSAGE_PART_ID = "_id";
	public static final String MMS_MESSAGE_PART_PDU_ID = "mid";
	public static final String MMS_MESSAGE_PART_CT = "ct";
	
	public static final String MMS_MESSAGE_TYPE = "m_type";
	
	public static final String MMS_MESSAGE_MESSAGE_BOX = "msg_box";
	
	public static final String MMS_MESSAGE_READ = "read";
	public static final String MMS_MESSAGE_DATE = "date";
	public static final String MMS_MESSAGE_SIZE = "m_size";
	public static final String MMS_MESSAGE_THREAD_ID = "thread_id";
	public static final String MMS_MESSAGE_ID = "_id";
	public static final String MMS_MESSAGE_ADDRESS = "address";
	public static final String MMS_MESSAGE_EXP_TIME = "exp";
	public static final String MMS_MESSAGE_CONTENT_LOCATION = "ct_l";
	public static final String MMS_MESSAGE_SUB = "sub";
	public static final String MMS_MESSAGE_ERROR_TYPE = "err_type";
	/**
	 * Same column name as SMS_MESSAGE_TYPE, but read from an MMS addr table, where it holds the
	 * PduHeader values defined next.
	 */
	public static final String MMS_MESSAGE_ADDRESS_TYPE = "type";
	// Match values from PduHeader
	public static final int MMS_ADDRESS_TYPE_PDUHEADER_TO = 151; //(0x97)
	public static final int MMS_ADDRESS_TYPE_PDUHEADER_FROM = 137; //(0X89)
	public static final String MMS_MESSAGE_LOCKED = "locked";

	// Used fetch read/sent status
	public static final String CONTENT_MMS_REPORT_STATUS = "content://mms/report-status";

	/**
	 * The order matters because getMmsReportStatus reads delivery_status as column 1 and
	 * read_status as column 2 by position, not by name.
	 */
	private static final String[] MMS_REPORT_STATUS_PROJECTION = new String[] {
			"address", "delivery_status",
			"read_status" };
	
	
	public static final String MMS_RECIPIENT_ADDRESS = "recipient_address";
	public static final String MMS_RECIPIENT_IDS = "recipient_ids";

	public static final String MMS_SMS_SNIPPET = "snippet";
	
	/**
	 * Copies the summary fields of the newest event onto its conversation; memberList is assigned
	 * by reference, so the conversation and the event end up sharing one list object.
	 */
	public static void setEventToConversation(final NgnConversations conversation, final NgnConversationEvent event){
		
		Log.i(TAG, "setEventToConversation()");
		conversation.timestamp = event.timestamp;
		conversation.snippet = event.snippet;
		conversation.eventDirection = event.eventDirection;
		conversation.eventType = event.eventType;
		conversation.conversationDetailEventType = event.conversationDetailType;
		conversation.attachmentType = event.attachmentType;
		conversation.threadId = event.threadId;
		conversation.memberList = event.memberList;
		conversation.unreadCount = event.unreadCount;
		conversation.readStatus = event.readStatus;
		
	}
	
	/**
	 * Being static synchronized, concurrent calls from different threads run one at a time on the
	 * class lock. Results keep first-seen order, and repeats are dropped according to
	 * NgnPhoneNumber's equals and hashCode.
	 */
	public static synchronized LinkedHashSet<NgnPhoneNumber> getAddressForThreadId(int threadId, long timeStamp, Context context) {

		KinLog.i(TAG, "getAddressForThreadId : thread Id : "+threadId+" timeStamp : "+timeStamp);
		
		Cursor addressCursor = null;

		LinkedHashSet<NgnPhoneNumber> addressList = new LinkedHashSet<NgnPhoneNumber>();
		
		// With threadId 7 and timeStamp 0, every sms row of thread 7 is read; with a positive
		// timeStamp, only rows whose date equals it exactly are read, usually a single message.
		if(timeStamp > 0){
			String whereClause = "(" + MMS_MESSAGE_THREAD_ID + " = ? AND "
					+ MMS_MESSAGE_DATE + " = ?" + ")";
			
			String[] whereClauseArgs = new String[] {
					String.valueOf(threadId),
					String.valueOf(timeStamp)
					
			};

			addressCursor = context.getContentResolver().query(
					Uri.parse(CONTENT_SMS), null, whereClause, whereClauseArgs,
					null);

		}else{

		addressCursor = context.getContentResolver().query(
		Uri.parse(CONTENT_SMS), null, MMS_MESSAGE_THREAD_ID + " = ?",
				new String[] { new StringBuilder(String.valueOf(threadId))
						.toString() }, null);
		}
		try {

			// A null or empty cursor skips the loop, so the caller gets an empty set, never null.
			if (addressCursor != null && addressCursor.getCount() > 0
					&& addressCursor.moveToFirst()) {
				KinLog.d(TAG, "SMS addresses count : " + addressCursor.getCount());

				do {
					String number = addressCursor.getString(addressCursor
							.getColumnIndex(MMS_MESSAGE_ADDRESS));
					KinLog.i(TAG, "number : " + number);
					if (number != null) {
						boolean isPhoneNumber = false;
						try {
							// If normalization throws NumberFormatException, number keeps its raw
							// value and is still added below.
							number = ProviderUtil.getNormalizedNumber(number);
						} catch (NumberFormatException nfe) {
							nfe.printStackTrace();
							if (isPhoneNumber == false) {
								KinLog.i(TAG, "Name inside catch");
							}
						}

						// A null returned by normalization drops that row instead of adding an
						// entry built from null.
						if (number != null) {
							addressList.add(new NgnPhoneNumber(number));
						}
					}
				} while (addressCursor.moveToNext());
			}
		} finally {
			if (addressCursor != null) {
				addressCursor.close();
			}
		}
		KinLog.i(TAG, "addressList size : "+addressList.size());
		return addressList;
	}
	
	/**
	 * Reads only the row the caller has already positioned and never moves the cursor. Rows with
	 * no address and draft rows give null, so callers must check the result.
	 */
	public static NgnEventSMS getSMSEvents(Cursor cursor) {

		NgnEventSMS mNgnEventSMS = new NgnEventSMS();
		mNgnEventSMS.number = cursor.getString(cursor.getColumnIndex(MMS_MESSAGE_ADDRESS));
		int type = cursor.getInt(cursor.getColumnIndex(SMS_MESSAGE_TYPE));
		if(mNgnEventSMS.number == null || type == SMS_MESSAGE_TYPE_DRAFT){
			
			mNgnEventSMS = null;
			return mNgnEventSMS;
		}else{
			// Unlike the address lookups, a NumberFormatException from normalization is not caught
			// here and reaches the caller.
			mNgnEventSMS.number = ProviderUtil.getNormalizedNumber(mNgnEventSMS.number);
			
			mNgnEventSMS.smsText = cursor.getString(cursor.getColumnIndex(MESSAGE_BODY));
			mNgnEventSMS.messageId = cursor.getInt(cursor
					.getColumnIndex(MMS_MESSAGE_ID));
			// Only inbox rows become smsType 2; every other type (sent, outbox, failed, queued and
			// so on) becomes 1 and takes the outgoing branch below.
			mNgnEventSMS.smsType = (type == SMS_MESSAGE_TYPE_INBOX) ? 2
					: 1;
			mNgnEventSMS.timestamp = cursor.getLong(cursor
					.getColumnIndex(MMS_MESSAGE_DATE));
			mNgnEventSMS.locked = cursor.getInt(cursor.getColumnIndex(MMS_MESSAGE_LOCKED));
			mNgnEventSMS.threadId = cursor.getInt(cursor.getColumnIndex(MMS_MESSAGE_THREAD_ID));
			// For outgoing rows the status is set first from the type and then may be overridden
			// by the status column. Examples: type SENT with status COMPLETE (0) gives 1 and then
			// 4 because 0 < 32; type FAILED with status NONE stays 3; type SENT with status 128
			// becomes 3; type OUTBOX with status 64 stays 2.
			if(mNgnEventSMS.smsType == 1){
				int status = cursor.getInt(cursor.getColumnIndex(MESSAGE_STATUS));
				
				if(type == SMS_MESSAGE_TYPE_OUTBOX ){ // check outbox
					mNgnEventSMS.status = 2;
				}else if(type == SMS_MESSAGE_TYPE_FAILED){ //failed messages
					mNgnEventSMS.status = 3;
				}else if(type == SMS_MESSAGE_TYPE_SENT){
					mNgnEventSMS.status = 1;
				}else if(type == SMS_MESSAGE_TYPE_QUEUED){
					mNgnEventSMS.status = 6;
				}
				
				
				// If the type matches none of the four cases above and the status is NONE, status
				// keeps whatever default NgnEventSMS gives it.
				if(status != SMS_MESSAGE_STATUS_STATUS_NONE){
					
					if(status > SMS_MESSAGE_STATUS_PENDING){
						mNgnEventSMS.status = 3;
					}else if(status < SMS_MESSAGE_STATUS_SENDING){
						mNgnEventSMS.status = 4;
					}
					
				}
				// Outgoing messages are always marked read (1); incoming ones get status 5 and
				// take read from the provider's read column.
				mNgnEventSMS.read = 1;
			}else{
				mNgnEventSMS.status = 5;
				mNgnEventSMS.read = cursor.getInt(cursor.getColumnIndex(MMS_MESSAGE_READ));
			}
			
			KinLog.i(TAG, "mNgnEventSMS status : "+mNgnEventSMS.status+" mNgnEventSMS.smsText "+mNgnEventSMS.smsText);
		}

		return mNgnEventSMS;
	}
	
	/**
	 * Starts from the caller's status and folds each report row over it in cursor order, so a
	 * later row can overwrite an earlier one. Delivery values 0x0 and 0x82 keep the previous
	 * value, 0x81 and 0x86 give 4, any other value gives 2, and a read_status of 0x80 then
	 * replaces that with 5. For example, one row with delivery 0x81 and read 0 returns 4, while
	 * rows (0x7, 0) then (0x82, 0x80) return 5.
	 */
	public static int getMmsReportStatus(int currentMmsStatus, int msgId) {
		int readStatus = currentMmsStatus;

		Uri reportsUri = Uri.withAppendedPath(Uri.parse(CONTENT_MMS_REPORT_STATUS), String.valueOf(msgId));
		Context context = NgnApplication.getContext();
		ContentResolver resolver = context.getContentResolver();
		Cursor localCursor = resolver.query(reportsUri, MMS_REPORT_STATUS_PROJECTION, null, null, null);
		try {
			// With a null cursor or no rows, currentMmsStatus is returned unchanged.
			if (localCursor != null && localCursor.getCount() > 0) {
				  while(localCursor.moveToNext()){
					int deliveryStatus = localCursor.getInt(1);
					KinLog.d(TAG,"deliveryStatus : "+deliveryStatus);
					int tempReadStatus = localCursor.getInt(2);
					switch(deliveryStatus) {
					case 0x0:
					case 0x82:
						// status stays unchanged
						break;
					case 0x81:
					case 0x86:
						readStatus = 4;
						break;
					default:
						readStatus = 2;
						break;
					}
					KinLog.v(TAG,"readStatus : "+tempReadStatus);
					switch (tempReadStatus) {
					case 0x80:
						readStatus = 5;
						break;
					}   
					    
				  }
			}
		} finally {
			if (localCursor != null) {
				localCursor.close();
			}

		}
		return readStatus;
	}
	/**
	 * For received messages (mmsType 2), FROM and TO addresses are kept unless they match
	 * selfNumber as a substring in either direction. For sent messages (1), only TO addresses are
	 * kept, and any other mmsType keeps nothing. With mmsType 2, selfNumber must be non-null
	 * because contains is called on it. For example, with selfNumber "12345", the address
	 * "+4412345" contains it and is excluded. The placeholder "insert-address-token" and empty
	 * strings are always skipped.
	 */
	public static LinkedHashSet<NgnPhoneNumber> getAddressNumber(int id, Context context, int mmsType,String selfNumber) {
		
		KinLog.i(TAG, "getAddressNumber : id : "+id+" mmsType : "+mmsType);
		
		LinkedHashSet<NgnPhoneNumber> addressList = new LinkedHashSet<NgnPhoneNumber>();

		ContentResolver cr = context.getContentResolver();
		String selectionAdd = new String("msg_id =" + id);
		String uriStr = new String(CONTENT_MMS + id + "/addr");
		Uri uriAddress = Uri.parse(uriStr);
		Cursor cAdd = cr.query(uriAddress, null, selectionAdd, null, null);
		try {

			if (cAdd != null && cAdd.getCount() > 0
					&& cAdd.moveToFirst()) {
				KinLog.d(TAG, "MMS addresses count : " + cAdd.getCount());
				do {
					String number = cAdd.getString(cAdd
							.getColumnIndex(IxvoliaMessagingUtil.MMS_MESSAGE_ADDRESS));
					KinLog.d(TAG, "number : "+number);
					Integer type = cAdd.getInt(cAdd
							.getColumnIndex(IxvoliaMessagingUtil.MMS_MESSAGE_ADDRESS_TYPE));
					
					KinLog.d(TAG, "type : "+type+" mmsType : "+mmsType);
					
					// mmsType 2: received, 1: sent
					if (number != null
							&& ((mmsType == 2
							&& (type == IxvoliaMessagingUtil.MMS_ADDRESS_TYPE_PDUHEADER_FROM || type == IxvoliaMessagingUtil.MMS_ADDRESS_TYPE_PDUHEADER_TO) && !(number
							.contains(selfNumber)
							|| selfNumber.contains(number))) || (mmsType == 1 && (type == IxvoliaMessagingUtil.MMS_ADDRESS_TYPE_PDUHEADER_TO)))
							&& !number.equals("insert-address-token")
							&& !number.isEmpty()){
						boolean isPhoneNumber = false;
						 // As in getAddressForThreadId, a NumberFormatException leaves the raw
						 // number in place, and that number is then added.
						 try {
				             number = ProviderUtil.getNormalizedNumber(number);
				         } 
				         catch (NumberFormatException nfe) {
				             nfe.printStackTrace();
				             if (isPhoneNumber == false) {
									KinLog.i(TAG, "Name inside catch");
				            }
				         }
						 if (number != null) {
							 addressList.add(new NgnPhoneNumber(number));
						 }	
					}

				} while (cAdd.moveToNext());
			}
		} finally {
			if (cAdd != null) {
				cAdd.close();
			}

		}
		
		KinLog.i(TAG, "addressList size : "+addressList.size());

		return addressList;
	}

	
	/**
	 * Reads the whole part stream as UTF-8 line by line and joins the lines without separators, so
	 * "a\nb" comes back as "ab". An IOException is swallowed and whatever was read so far is
	 * returned; a null stream or a failure before reading gives an empty string.
	 */
	public static String getMmsText(Uri partURI) {
		InputStream is = null;
		Context context = NgnApplication.getContext();
		StringBuilder sb = new StringBuilder();
		try {
			is = context.getContentResolver().openInputStream(partURI);
			if (is != null) {
				InputStreamReader isr = new InputStreamReader(is, "UTF-8");
				BufferedReader reader = new BufferedReader(isr);
				String temp = reader.readLine();
				while (temp != null) {
					sb.append(temp);
					temp = reader.readLine();
				}
			}
		} catch (IOException e) {
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
				}
			}
		}
		return sb.toString();
	}
	
	/**
	 * Looks at every part row whose mid equals pduId. Each non-text part overwrites contentUri and
	 * contentType, so only the last such part in cursor order is kept. Text parts either add their
	 * inline text to mmsText or, when no text value is found, have their URI added to
	 * textContentUriList, which stays null unless that happens. mmsText is an empty string when no
	 * inline text is found.
	 */
	public static NgnEventMms getMMSParts(Uri partsUri, int pduId) {
		
		KinLog.i(TAG, "getMMSParts : " + partsUri.toString() + " pduId : "
				+ pduId);
		
		Context context = NgnApplication.getContext();
		ContentResolver resolver = context.getContentResolver();
		
		String whereClause = IxvoliaMessagingUtil.MMS_MESSAGE_PART_PDU_ID + " = " + pduId;
		Cursor localCursor = resolver.query(partsUri, null, whereClause, null, null);
		StringBuffer mmsText = new StringBuffer();
		NgnEventMms ngnEventMms = new NgnEventMms();
		try {
			// there might be multiple parts in the parts table associate with
			// the pduId
			if (localCursor != null && localCursor.getCount() > 0 && localCursor.moveToFirst()) {
				do {
					String partId = localCursor.getString(localCursor
							.getColumnIndex(IxvoliaMessagingUtil.MMS_MESSAGE_PART_ID));
					String contentType = localCursor
							.getString(localCursor
									.getColumnIndex(IxvoliaMessagingUtil.MMS_MESSAGE_PART_CT));
					KinLog.d(TAG, "contentType : " + contentType);
					Uri contentURI = Uri.parse(CONTENT_PART + "/" + partId);
					String body = null;
					
					// Attachment types not listed in this switch are silently ignored.
					switch(AttachmentInfo.getAttachmentType(contentType)){
					case AttachmentInfo.AUDIO_ATTACHMENT:
					case AttachmentInfo.IMAGE_ATTACHMENT:
					case AttachmentInfo.VIDEO_ATTACHMENT:
					case AttachmentInfo.CONTACT_ATTACHMENT:
					case AttachmentInfo.UNKNOWN_ATTACHMENT:
						ngnEventMms.contentUri = contentURI;
						ngnEventMms.contentType = contentType;
						break;
					case AttachmentInfo.TEXT_ATTACHMENT:
						body = null;
						Cursor bodyCursor = resolver.query(contentURI, null,
								null, null, null);
						try{
						if (bodyCursor != null && bodyCursor.getCount() > 0) {
							bodyCursor.moveToNext();
							body = localCursor.getString(bodyCursor
									.getColumnIndex("text"));
						}
						}finally{
							if(bodyCursor != null){
								bodyCursor.close();
							}
						}
						
						if (body != null) {
							KinLog.d(TAG, "body : "+body);
							// Parts are joined with a newline only between entries, so text parts
							// "Hi" and "there" give "Hi\nthere" with no leading or trailing
							// newline.
							if (mmsText != null && mmsText.length() > 0) {
								mmsText.append("\n");
							}
							mmsText.append(body);
						} else {
							
							if (ngnEventMms.textContentUriList == null) {
								ngnEventMms.textContentUriList = new ArrayList<Uri>();  
							}
							
							ngnEventMms.textContentUriList.add(contentURI);
						}
						break;
					}
				} while (localCursor.moveToNext());
			}
			
			if(mmsText != null){
				ngnEventMms.mmsText = mmsText.toString();
			}
		} finally {
			if (localCursor != null) {
				localCursor.close();
			}
		}
		return ngnEventMms;
	}
	
    /**
     * Sends the messaging-update broadcast carrying messageStatus as the "message_status" extra;
     * number only appears in the log line.
     */
    public static void sendMessageUpdateBroadcast(String number,String messageStatus){
    	KinLog.i(TAG, "Enter sendDBUpdateBroadcast : number : "+number+" messageStatus : "+messageStatus);
		if(number != null ){
    		Intent intent = new Intent("com.selnevan.ello.INTENT_MESSAGING_EVENT_UPDATE");
    		intent.putExtra("message_status", messageStatus);
    		NgnApplication.getContext().sendBroadcast(intent);
		}else{
			Intent intent = new Intent("com.selnevan.ello.INTENT_MESSAGING_EVENT_UPDATE");
    		intent.putExtra("message_status", messageStatus);
    		NgnApplication.getContext().sendBroadcast(intent);
		}
    	
    }
    
    /**
     * Receivers of this action read the "playTone" and "displayTicker" boolean extras to decide
     * how to refresh the notification.
     */
    public static void sendNotificationUpdateBroacast(boolean playTone, boolean displayTicker){
    	KinLog.d(TAG, "Enter sendNotificationUpdateBroacast");
    	
    	Intent intent = new Intent("com.selnevan.ello.ACTION_UPDATE_NOTIFICATION");
    	intent.putExtra("displayTicker", displayTicker);
    	intent.putExtra("playTone", playTone);
    	NgnApplication.getContext().sendBroadcast(intent); 
    }
    
    /**
     * Wraps a model matching the MIME-style type in an AttachmentInfo. The result is null for
     * unknown types and for images whose model yields no attachment URI, while video, audio,
     * contact and text always produce an object. Only the image model gets its content type
     * through setContentType; video and audio receive it in the constructor, and contact and text
     * models are given none.
     */
    public static AttachmentInfo getAttachmentInfo(String mAttachmentType, String mAttachmentData){
    	AttachmentInfo attachmentInfo = null;
    	switch (AttachmentInfo.getAttachmentType(mAttachmentType)) {
    	case AttachmentInfo.IMAGE_ATTACHMENT:
    		final ImageAttachmentModel imageAttachmentModel = new ImageAttachmentModel(NgnApplication.getContext(),mAttachmentData);
    		KinLog.d(TAG, "imageAttachmentModel.getAttachmentUri() : "+imageAttachmentModel.getAttachmentUri());
    		if(imageAttachmentModel.getAttachmentUri() != null){
    			attachmentInfo = new AttachmentInfo();
    			attachmentInfo.mAttachmentType = mAttachmentType;
    			imageAttachmentModel.setContentType(mAttachmentType);
    			attachmentInfo.mAttachmentModel = imageAttachmentModel;
    		}
			break;
		case  AttachmentInfo.VIDEO_ATTACHMENT:
			final VideoAttachmentModel videoAttachmentModel = new VideoAttachmentModel(NgnApplication.getContext(), mAttachmentData, mAttachmentType);
			// The chained assignment makes videoAttachmentInfo and the returned attachmentInfo the
			// same object.
			final AttachmentInfo videoAttachmentInfo = attachmentInfo = new AttachmentInfo();
			videoAttachmentInfo.mAttachmentType = mAttachmentType;
			videoAttachmentInfo.mAttachmentModel = videoAttachmentModel;
			
			break;
		case  AttachmentInfo.AUDIO_ATTACHMENT:
			final AudioAttachmentModel audioAttachmentModel = new AudioAttachmentModel(NgnApplication.getContext(), mAttachmentData, mAttachmentType);
			final AttachmentInfo audioAttachmentInfo = attachmentInfo = new AttachmentInfo();
			audioAttachmentInfo.mAttachmentType = mAttachmentType;
			audioAttachmentInfo.mAttachmentModel = audioAttachmentModel;
			
			break;
		case  AttachmentInfo.CONTACT_ATTACHMENT:
			final ContactAttachmentModel contactAttachmentModel = new ContactAttachmentModel(NgnApplication.getContext(),mAttachmentData);
			attachmentInfo = new AttachmentInfo();
			attachmentInfo.mAttachmentType = mAttachmentType;
			attachmentInfo.mAttachmentModel = contactAttachmentModel;
			
			break;
		case  AttachmentInfo.UNKNOWN_ATTACHMENT:
			break;
		case  AttachmentInfo.TEXT_ATTACHMENT:
			final TextAttachmentModel textAttachmentModel = new TextAttachmentModel(NgnApplication.getContext(),mAttachmentData);
			final AttachmentInfo textAttachmentInfo = attachmentInfo = new AttachmentInfo();
			textAttachmentInfo.mAttachmentType = mAttachmentType;
			textAttachmentInfo.mAttachmentModel = textAttachmentModel;
			
			break;
		default:
			KinLog.v(TAG, "Attachment type is unknown");
			break;
		}
    	return attachmentInfo;
    }
    
    /**
     * Method used to check if the specified messageId exists in the SmsMessageIdMapping Table
     * @param msgId
     * @return
     */
    public static boolean isMessageIdExistsInMappingTable(int msgId){
    	KinLog.v(TAG, "isMessageIdExistsInMappingTable : msgId : "+msgId);
    	boolean isMessageIdExists = false;
    	final Context context = NgnApplication.getContext();
    	// Only the row count is read, and no columns. A null cursor and an empty result both give
    	// false.
    	final Cursor mapMsgIdCursor = context.getContentResolver().query(ProviderConstants.SmsMessageIdMapping.CONTENT_URI, null, 
    			"map_messageid = ?", 
    			new String[]{new StringBuilder(String.valueOf(msgId)).toString()}, null);
    	if(mapMsgIdCursor != null){
    		try{
    			if(mapMsgIdCursor.getCount() > 0){
        			isMessageIdExists = true;
        		}
    		}finally{
    			if(mapMsgIdCursor != null){
    				mapMsgIdCursor.close();
    			}
    		}
    	}
    	KinLog.v(TAG, "isMessageIdExists : "+isMessageIdExists);
    	return isMessageIdExists;
    }
    
    /**
     * Method used to get the threadId from the SmsMessageIdMapping table
     * @param msgId
     * @return
     */
    public static int getThreadIdFromMsgId(int msgId){
    	KinLog.v(TAG, "getThreadIdFromMsgId : msgId : "+msgId);
    	// -1 is returned when the cursor is null or no mapping row exists; if several rows match,
    	// the first in provider order wins.
    	int threadId = -1;
    	final Context context = NgnApplication.getContext();
    	final Cursor mapMsgIdCursor = context.getContentResolver().query(ProviderConstants.SmsMessageIdMapping.CONTENT_URI, null, 
    			"map_messageid = ?", 
    			new String[]{new StringBuilder(String.valueOf(msgId)).toString()}, null);
    	if(mapMsgIdCursor != null){
    		try{
    			if(mapMsgIdCursor.getCount() > 0){
        			mapMsgIdCursor.moveToFirst();
        			threadId = mapMsgIdCursor.getInt(mapMsgIdCursor.getColumnIndex("thread_id"));
        		}
    		}finally{
    			if(mapMsgIdCursor != null){
    				mapMsgIdCursor.close();
    			}
    		}
    	}
    	KinLog.v(TAG, "threadId : "+threadId);
    	return threadId;
    }
    
    
    /**
     * Returns the first FROM address of a received MMS. For any mmsType other than 2, it always
     * returns null.
     */
    public static NgnPhoneNumber getSenderAddressForMessageId(int id,	Context context, int mmsType) {
		
		KinLog.i(TAG, "getSenderAddressForMessageId : id : "+id+" mmsType : "+mmsType);		
		NgnPhoneNumber fromNgnPhoneNumber = null;
		
		ContentResolver cr = context.getContentResolver();
		String selectionAdd = new String("msg_id =" + id);
		String uriStr = new String(CONTENT_MMS + id + "/addr");
		Uri uriAddress = Uri.parse(uriStr);
		Cursor cAdd = cr.query(uriAddress, null, selectionAdd, null, null);
		try {

			if (cAdd != null && cAdd.getCount() > 0
					&& cAdd.moveToFirst()) {
				KinLog.d(TAG, "MMS addresses count : " + cAdd.getCount());
				do {
					
					Integer type = cAdd.getInt(cAdd
							.getColumnIndex(IxvoliaMessagingUtil.MMS_MESSAGE_ADDRESS_TYPE));
					
					KinLog.d(TAG, "type : "+type+" mmsType : "+mmsType);
					
					// mmsType 2: received
					if ((mmsType == 2	&& (type == IxvoliaMessagingUtil.MMS_ADDRESS_TYPE_PDUHEADER_FROM))){
						String number = cAdd.getString(cAdd
								.getColumnIndex(IxvoliaMessagingUtil.MMS_MESSAGE_ADDRESS));
						if( number != null){
							
							KinLog.d(TAG, "number : "+number);
							
							try {
					             number = ProviderUtil.getNormalizedNumber(number);
					         } 
					         catch (NumberFormatException nfe) {
					             nfe.printStackTrace();
					         }
							
					         if (number != null) {
					        	 fromNgnPhoneNumber = new NgnPhoneNumber(number);
							 }	
					         
					         // The loop ends at the first FROM row with a non-null address, even
					         // if normalization turned it into null, so later FROM rows are never
					         // tried.
					         break;
						}
					}
					
				} while (cAdd.moveToNext());
			}
		} finally {
			if (cAdd != null) {
				cAdd.close();
			}

		}

		return fromNgnPhoneNumber;
	
    }
    
    /**
     * recipientId must be a decimal integer string, or Integer.parseInt throws
     * NumberFormatException. The method returns column 0 of the first canonical-address row; the
     * early return still closes the cursor through finally.
     */
    private static String getAddressFromRecipientId(String recipientId) {
		
    	KinLog.i(TAG, "getAddressFromRecipientId : recipientId : "+recipientId);
    	
		final Context context = NgnApplication.getContext();
		final Uri uri = ContentUris.withAppendedId(Uri.parse(CONTENT_MMS_CANONICAL_ADDRESS), Integer.parseInt(recipientId));
		final Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
		if(cursor != null){
			try{
			if(cursor.moveToFirst()){
				return cursor.getString(0);			
			}
			}finally{
				if(cursor != null){
					cursor.close();
				}
			}
		}
		return null;
	}
    
    
	/**
	 * recipient_ids comes back as a single space-separated string of canonical address ids,
	 * returned unparsed. The result is null when the thread has no row.
	 */
	private static String getRecipientIdForThread(int threadId) {
		KinLog.d(TAG, "getRecipientIdForThread");
		
		String recipientId = null;
		String selection = "_id = ?";
		String[] selectionArgs = new String[] {String.valueOf(threadId)};

		final Context context = NgnApplication.getContext();
		final Cursor cursor = context.getContentResolver().query(Uri.parse(CONTENT_SMS_MMS_CONVERSATION), new String[] {MMS_RECIPIENT_IDS}, selection, selectionArgs, null);
		if(cursor != null){
			try{
			if(cursor.getCount() > 0 && cursor.moveToFirst()){
				recipientId = cursor.getString(0);
			}
			}finally{
				if(cursor != null){
					cursor.close();
				}
			}
		}
		KinLog.d(TAG, "getRecipientIdForThread recipientId : "+recipientId);
		return recipientId;
	}
	
	/**
     * This method retrieves the address(es) for the given thread_id.
     *
     * @param threadId The thread_id for which the address(es) need to be fetched.
     * @return returns a list of addresses for the given thread_id.
     */
    public static ArrayList<NgnPhoneNumber> getAddressFromThreadId(int threadId) {
    	
    	KinLog.i(TAG, "getAddressFromThreadId : threadId : "+threadId);
    	
    	ArrayList<NgnPhoneNumber> addressList = new ArrayList<NgnPhoneNumber>();
		
		// When the thread has no recipient_ids the method returns null, not an empty list.
		// Addresses are neither normalized nor null-checked, so an id without a canonical row
		// still adds an entry built from null, and repeated ids give repeated entries.
		final String recipientIds = getRecipientIdForThread(threadId);
		KinLog.i(TAG, "recipientIds : "+recipientIds);
		if (recipientIds != null) {
			// A value of "3 17" splits into ids "3" and "17", which means two canonical-address
			// lookups and two list entries in that order.
			final String[] recipients = recipientIds.split(" ");
			for (String recipientId : recipients) {
				final String address = getAddressFromRecipientId(recipientId);
				KinLog.i(TAG, "address : "+address);
				addressList.add(new NgnPhoneNumber(address));
			}
		}else{
			KinLog.i(TAG, "Invalid Thread Id");
			return null;
		}
			
		KinLog.i(TAG, "addressList.size() : "+addressList.size());
		
		return addressList;
	}
    
    /**
     * This method checks the number of recipients
     * 
     * @param threadId The thread_id for which the address(es) need to be fetched.
     * @return returns true if multiple recipients exists.
     */
    public static boolean isThreadIdForGroup(int threadId, Context context){
    	
    	// A thread counts as a group only when its sms rows yield more than one distinct address,
    	// so a thread with only MMS rows has zero addresses and returns false. The lookup uses
    	// NgnApplication's context rather than the context argument.
    	KinLog.i(TAG, "isThreadIdForGroup : thread Id : "+threadId);
		boolean isThreadIdForGroup = false;
    	LinkedHashSet<NgnPhoneNumber> addressList = getAddressForThreadId(threadId, 0, NgnApplication.getContext());
    	if(addressList != null && addressList.size() > 1){
    		isThreadIdForGroup = true;
    	}
		
    	return isThreadIdForGroup;
    }
    
    /**
     * This method will retrieve or else create new thread id for sending the message
     * @param context
     * @param recipients
     * @return
     * @throws IllegalArgumentException
     */
    public static int getOrCreateThreadId(Context context, LinkedHashSet<NgnPhoneNumber> recipients) {
    	KinLog.d(TAG, "getOrCreateThreadId Method called");
        Uri.Builder uriBuilder = Uri.parse(CONTENT_SMS_MMS_THREADID).buildUpon();

        KinLog.d(TAG, "getOrCreateThreadId Method recipients.size() : "+recipients.size());
        
        for (NgnPhoneNumber recipient : recipients) {
        	KinLog.d(TAG, "getOrCreateThreadId Second recipient: "+recipient);
            
            uriBuilder.appendQueryParameter("recipient", recipient.getNumber());
        }

        Uri uri = uriBuilder.build();
        Cursor cursor = context.getContentResolver().query(uri, new String[]{"_id"}, null, null, null);
        if (cursor != null) {
        	KinLog.d(TAG, "getOrCreateThreadId Method cursor is Not Null threadCursor.getCount() : "+cursor.getCount());
        	try{
            if (cursor.moveToFirst()) {
            	KinLog.d(TAG, "getOrCreateThreadId Method return threadCursor value : "+cursor.getLong(0));
                return (int) cursor.getLong(0);
            }
        	}finally{
        		if(cursor != null){
        			cursor.close();
        		}
        	}
        }

        throw new IllegalArgumentException("Unable to find or allocate a thread ID.");
    }
    /**
     * Sorts conversation details oldest first. Long.compare avoids the overflow that subtracting
     * two long timestamps and casting to int could cause; for example, 1000 against 2000 gives a
     * negative value, so the 1000 entry sorts earlier.
     */
    public static final Comparator<NgnConversationDetail> sTimeStampComparator = new Comparator<NgnConversationDetail>() {

		@Override
		public int compare(NgnConversationDetail timeStampSrc,
				NgnConversationDetail timeStampDst) {
			return Long.compare(timeStampSrc.timestamp,timeStampDst.timestamp);
		}
	};
}

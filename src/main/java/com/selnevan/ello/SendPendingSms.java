/*
 * Finds rows in the device SMS provider marked pending (status -1, type 6), moves each to the
 * outbox (type 4, status 64, read) and hands its body to SmsManager as a multipart send. Each part
 * gets a delivery PendingIntent and a sent PendingIntent aimed at MessageStatusReceiver, carrying
 * the row's own URI; the last part uses a distinct sent action. If the send call throws, the row
 * is put back to pending so a later call picks it up. The static isPendingSmsSending flag is
 * raised for the length of a send() call.
 */
package com.selnevan.ello;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import com.selnevan.ello.activation.dto.KinLog;
import com.selnevan.ello.analytics.AnalyticsLogger;
import com.selnevan.ello.ngn.NgnApplication;
import com.selnevan.ello.ui.util.MessageStatusReceiver;

import java.util.ArrayList;

/**
 * Sends pending SMS. Messages in the native store with status -1 and type 6
 * are moved to the outbox and then sent.
 * 
 */
public class SendPendingSms {
	/**
	 * Public static flag, set at the start of send() and cleared at its end, so other classes can
	 * see whether a pass is running.
	 */
	public static boolean isPendingSmsSending = false;

	private static final String TAG = "SmartChat::SendPendingSms";

	/**
	 * Returns false only when the operator string is empty; a null operator or any non-empty value
	 * yields true.
	 */
	public static boolean hasCellularConnectivity(Context mContext) {
		TelephonyManager tel = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
		if ((tel.getNetworkOperator() == null) || !tel.getNetworkOperator().equals("")) {
			return true;
		}
		return false;

	}

	@TargetApi(19)
	public static void send() {
		Cursor cursor = null;
		KinLog.d(TAG, "INSIDE send()");
		isPendingSmsSending = true;
		String BOX = "content://sms/";
		Uri uri = Uri.parse(BOX);
		String projections[] = { "_id", "address", "body" };
		// Pending rows are matched on both columns, with status and type compared as quoted text.
		String where = "status = '-1' AND " + "type = '6'";
		cursor = NgnApplication.getContext().getContentResolver().query(uri, projections, where, null, null);
		try {
			if (cursor != null) {
				if (cursor.getCount() > 0) {
					KinLog.d(TAG, "Total Pending SMS: " + cursor.getCount());
					for (int i = 0; i < cursor.getCount(); i++) {
						if (cursor.moveToPosition(i)) {
							String id_SMS_table = cursor.getString(cursor.getColumnIndex("_id"));
							String address = cursor.getString(cursor.getColumnIndex("address"));
							String messageBody = cursor.getString(cursor.getColumnIndex("body"));
							KinLog.d(TAG, "address,message" + address + "," + messageBody);
							// Per-row URI placed in every status intent below, so reports for
							// different rows can be told apart.
							Uri messageUri = Uri.parse("content://sms/" + id_SMS_table);
							ContentValues contentValues = new ContentValues();
							// The row leaves the pending state before sending, so a pass started
							// during this one no longer selects it.
							contentValues.put("read", 1);
							contentValues.put("type", 4);
							contentValues.put("status", "64");
							String SMS_STATUS = "_id = ? ";
							NgnApplication.getContext().getContentResolver()
									.update(uri, contentValues, SMS_STATUS, new String[] { id_SMS_table + "" });

							SmsManager smsManager = SmsManager.getDefault();

							// divideMessage splits the body into parts that each fit one SMS; a
							// body that yields no parts is skipped, and its row stays in the
							// outbox.
							ArrayList<String> messages = smsManager.divideMessage(messageBody);
							final int messageCount = messages.size();
							if (messageCount == 0) {
								KinLog.i(TAG, "SmsMessageSender.sendMessage: divideMessage returned " + "empty messages. Original message is \"" + messageBody + "\"");
								continue;
							}
							final ArrayList<PendingIntent> deliveryIntents = new ArrayList<PendingIntent>(messageCount);
							final ArrayList<PendingIntent> sentIntents = new ArrayList<PendingIntent>(messageCount);

							// One delivery intent and one sent intent are built per part, in part
							// order, since sendMultipartTextMessage pairs each list entry with the
							// part at the same index.
							for (int j = 0; j < messageCount; j++) {

								// Multi-part message
								deliveryIntents.add(PendingIntent.getBroadcast(NgnApplication.getContext(), 0, new Intent("com.selnevan.ello.SMS_DELIVERY", messageUri, NgnApplication.getContext(),
										MessageStatusReceiver.class), 0));

								final Intent sentIntent;
								// With three parts, j = 0 and 1 get SMS_SENT and j = 2 gets
								// SMS_SENT_LAST_SEG, so the receiver can tell when the final part
								// has gone out.
								if (j == messageCount - 1) {
									// The last part gets the last-segment sent action.
									sentIntent = new Intent("com.selnevan.ello.SMS_SENT_LAST_SEG", messageUri, NgnApplication.getContext(), MessageStatusReceiver.class);
									KinLog.d(TAG, "Send SMS_SENT_ACTION_LAST_SEG smsUri:" + messageUri);
								} else {
									// Earlier parts get the plain sent action.
									sentIntent = new Intent("com.selnevan.ello.SMS_SENT", messageUri, NgnApplication.getContext(), MessageStatusReceiver.class);
									KinLog.d(TAG, "Send SMS_SENT_ACTION smsUri:" + messageUri);
								}
								sentIntents.add(PendingIntent.getBroadcast(NgnApplication.getContext(), 0, sentIntent, 0));
							}
							try {
								KinLog.d(TAG, "sendMultipartTextMessage");
								smsManager.sendMultipartTextMessage(address, null, messages, sentIntents, deliveryIntents);

								// Analytics counts the message only when the send call returns
								// without throwing.
								AnalyticsLogger.logAppMoSms();
							} catch (Exception ex) {
								KinLog.e(TAG, "SmsMessageSender.sendMessage: caught " + ex  + " from SmsManager.sendTextMessage()");
								// Put the row back to pending so a later pass sends it again.
								contentValues.put("type", 6);
								contentValues.put("status", "-1");
								NgnApplication.getContext().getContentResolver()
										.update(uri, contentValues, SMS_STATUS, new String[] { id_SMS_table + "" });
							}
						}
					}
				}
			}
		} catch (Exception e) {
			// Any failure here stops the remaining rows of this pass; the cursor is still closed
			// in the finally block.
			KinLog.e(TAG, e.getMessage());
			e.printStackTrace();
		} finally {
			if(cursor != null && !cursor.isClosed()){
				cursor.close();
			}

		}
		isPendingSmsSending = false;
	}
}

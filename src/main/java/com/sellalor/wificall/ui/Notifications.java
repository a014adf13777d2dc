/*
 * Builds two status-bar notifications. The first shows unread messages, gathered from the platform
 * messaging service and the app database. The second is an ongoing notification for the Wi-Fi
 * calling registration state. createNotification and clearNotifications share the static counters
 * valueWhenCleared and sNotifiedCount, which suppress re-posting for unread messages the user has
 * already dismissed. Both notifications are built through newBuilder, which registers the channel
 * on API 26 and later. Each notification id is also used as its PendingIntent request code, so the
 * two content intents do not overwrite each other.
 */
package com.sellalor.wificall.ui;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Vibrator;

import com.ixvolia.android.incallui.StatusBarNotifier;
import com.sellalor.wificall.R;
import com.sellalor.wificall.Screens.ServiceStatusView;
import com.selnevan.ello.activation.dto.KinLog;
import com.selnevan.ello.ngn.NgnApplication;
import com.selnevan.ello.ngn.NgnEngine;
import com.selnevan.ello.ngn.model.NgnContact;
import com.selnevan.ello.ngn.model.NgnPhoneNumber;
import com.selnevan.ello.ngn.model.NgnUnreadEventInfo;
import com.selnevan.ello.ngn.services.INgnConfigurationService;
import com.selnevan.ello.ngn.utils.NgnConfigurationEntry;
import com.selnevan.ello.provider.ProviderUtil;
import com.selnevan.ello.ui.util.RegistrationRulesUtil;
import com.selnevan.ello.ui.util.UIUtils;

import java.util.ArrayList;

/**
 * Status-bar notifications of the unread messages and of the Wi-Fi calling state.
 */
public class Notifications {

	private static final String TAG = "SmartChat:Notifications";

	/**
	 * Also used as the PendingIntent request code for this notification.
	 */
	private static final int UNREAD_MESSAGES_NOTIFICATION_ID = 1;
	private static final int WIFI_CALLING_NOTIFICATION_ID = 2;

	/** Silent channel: the tone and vibration of new messages follow the app's own settings. */
	private static final String CHANNEL_ID = "smartchat_notifications";

	private static final long[] VIBRATE_PATTERN = new long[] {0, 250, 250, 250};

	/**
	 * Unread count when the user last saw the messages (notification cleared). Short of a new
	 * message, a notification is posted again only when the count grows beyond it.
	 */
	public static int valueWhenCleared = 0;

	/** Unread count of the notification last posted. */
	private static int sNotifiedCount = 0;

	/** Unread messages of the platform threads and unread events of the app's own conversations. */
	private static ArrayList<NgnUnreadEventInfo> getUnreadInfo() {
		// Platform entries come first, then app entries; a null list from either source is
		// skipped, so both being null gives an empty list and a total of 0.
		ArrayList<NgnUnreadEventInfo> unreadInfo = new ArrayList<NgnUnreadEventInfo>();
		ArrayList<NgnUnreadEventInfo> nativeInfo = NgnEngine.getInstance().getIxvoliaMessagingService().getUnreadMessageInfo();
		if (nativeInfo != null) {
			unreadInfo.addAll(nativeInfo);
		}
		ArrayList<NgnUnreadEventInfo> appInfo = NgnEngine.getInstance().getDatabaseService().getUnreadInfoList();
		if (appInfo != null) {
			unreadInfo.addAll(appInfo);
		}
		return unreadInfo;
	}

	private static int getTotalCount(ArrayList<NgnUnreadEventInfo> unreadInfo) {
		int total = 0;
		for (NgnUnreadEventInfo info : unreadInfo) {
			total += info.eventCount;
		}
		return total;
	}

	public static int getTotalUnreadCount() {
		return getTotalCount(getUnreadInfo());
	}

	/**
	 * Posts, updates or removes the unread-messages notification. playTone plays the chosen tone
	 * and vibrates as the settings say; displayTicker adds the ticker text.
	 */
	public static void createNotification(Context context, boolean playTone, boolean displayTicker) {
		INgnConfigurationService config = NgnEngine.getInstance().getConfigurationService();
		ArrayList<NgnUnreadEventInfo> unreadInfo = getUnreadInfo();
		int total = getTotalCount(unreadInfo);
		KinLog.i(TAG, "createNotification total : " + total + " valueWhenCleared : " + valueWhenCleared
				+ " playTone : " + playTone + " displayTicker : " + displayTicker);

		// Lowers the baseline when messages were read elsewhere. For example, after clearing at 3
		// unread, a drop to 1 sets it to 1, so the next message (total 2) is notified.
		if (total < valueWhenCleared) {
			valueWhenCleared = total;
		}
		// With nothing unread, or notifications turned off in settings, the notification is
		// removed and sNotifiedCount is reset to 0. A clear right after this therefore records 0.
		if (total == 0 || !config.getBoolean(NgnConfigurationEntry.NOTIFICATION_SETTING_STATE,
				NgnConfigurationEntry.DEFAULT_NOTIFICATION_SETTING_STATE)) {
			getNotificationManager(context).cancel(UNREAD_MESSAGES_NOTIFICATION_ID);
			sNotifiedCount = 0;
			return;
		}
		// Suppresses re-posting of the count the user dismissed. For example, after clearing at 3,
		// a call with total 3 returns here unless displayTicker is true, while total 4 posts
		// again.
		if (total == valueWhenCleared && !displayTicker) {
			KinLog.i(TAG, "No message since the notification was cleared");
			return;
		}

		String title;
		String text;
		Intent intent;
		// One entry means one thread: its sender is the title, its snippet (or the multimedia text
		// when the snippet is empty) is the body, and the tap opens that thread. With several
		// entries, the title carries the total, the body lists senders as "A, B", and the tap
		// opens the conversation list.
		if (unreadInfo.size() == 1) {
			NgnUnreadEventInfo info = unreadInfo.get(0);
			title = getSenderName(info);
			text = (info.snippet == null || info.snippet.isEmpty())
					? context.getString(R.string.multimedia_message) : info.snippet;
			intent = getConversationIntent(context, info, title);
		} else {
			title = context.getString(R.string.notification_unread_msg, total);
			StringBuilder senders = new StringBuilder();
			for (NgnUnreadEventInfo info : unreadInfo) {
				if (senders.length() > 0) {
					senders.append(", ");
				}
				senders.append(getSenderName(info));
			}
			text = senders.toString();
			intent = new Intent(context, ConversationLists.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		}
		// Required because the PendingIntent may start the activity from outside an activity
		// context.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		Notification.Builder builder = newBuilder(context)
				.setSmallIcon(R.drawable.status_notification)
				.setContentTitle(title)
				.setContentText(text)
				.setNumber(total)
				.setWhen(System.currentTimeMillis())
				.setAutoCancel(true)
				.setContentIntent(PendingIntent.getActivity(context, UNREAD_MESSAGES_NOTIFICATION_ID, intent,
						PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
		if (displayTicker) {
			builder.setTicker(context.getString(R.string.notification_unread_ticker_msg, title));
		}
		getNotificationManager(context).notify(UNREAD_MESSAGES_NOTIFICATION_ID, builder.build());
		// Remembered so clearNotifications can mark exactly this count as seen.
		sNotifiedCount = total;

		// Outside the default SMS app the tone of SMS/MMS is the platform app's, unless enabled here.
		if (playTone && (UIUtils.isDefaultSmsApp() || config.getBoolean(
				NgnConfigurationEntry.NOTIFICATION_SETTINGS_PLAYTONE_VIBRATE_SMSMMS,
				NgnConfigurationEntry.DEFAULT_NOTIFICATION_SETTINGS_PLAYTONE_VIBRATE_SMSMMS))) {
			alert(context, config);
		}
	}

	/** Removes the unread-messages notification; the messages count as seen. */
	public static void clearNotifications(Context context) {
		KinLog.i(TAG, "clearNotifications");
		getNotificationManager(context).cancel(UNREAD_MESSAGES_NOTIFICATION_ID);
		// After this, createNotification stays silent until the unread total differs from the
		// count that was on screen.
		valueWhenCleared = sNotifiedCount;
	}

	/** Removes the ongoing-call notification. */
	public static void clearActiveCallNotifications(Context context) {
		KinLog.i(TAG, "clearActiveCallNotifications");
		StatusBarNotifier.getInstance().clearInCallNotification(context);
	}

	/**
	 * Shows the Wi-Fi calling state as an ongoing notification, green while registered and red
	 * otherwise. It is removed when Wi-Fi calling is off or the state has no text.
	 */
	public static void createWifiCallingNotification() {
		Context context = NgnApplication.getContext();
		RegistrationRulesUtil.RegistrationStatus status = RegistrationRulesUtil.getCurrentRegStatus();
		// A null text means there is no state to show, so the notification is cancelled below.
		String statusText = Utils.getRegistationStaus();
		KinLog.i(TAG, "createWifiCallingNotification status : " + status + " text : " + statusText);

		if (statusText == null || status == RegistrationRulesUtil.RegistrationStatus.STATUS_WIFI_CALLING_NOT_ENABLED) {
			getNotificationManager(context).cancel(WIFI_CALLING_NOTIFICATION_ID);
			return;
		}
		// Only these two states give the green icon; every other state with text shows red.
		boolean isRegistered = status == RegistrationRulesUtil.RegistrationStatus.STATUS_REGISTERED
				|| status == RegistrationRulesUtil.RegistrationStatus.STATUS_REGISTERED_WIFI_OR_LTE;
		Intent intent = new Intent(context, ServiceStatusView.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		Notification notification = newBuilder(context)
				.setSmallIcon(isRegistered ? R.drawable.status_notification_wificall_green
						: R.drawable.status_notification_wificall_red)
				.setContentTitle(context.getString(R.string.wifi_calling_app_name))
				.setContentText(statusText)
				.setOngoing(true)
				.setWhen(0)
				.setContentIntent(PendingIntent.getActivity(context, WIFI_CALLING_NOTIFICATION_ID, intent,
						PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
				.build();
		getNotificationManager(context).notify(WIFI_CALLING_NOTIFICATION_ID, notification);
	}

	private static NotificationManager getNotificationManager(Context context) {
		return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	private static Notification.Builder newBuilder(Context context) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Called on every build; creating a channel whose id already exists is accepted by the
			// platform. IMPORTANCE_LOW keeps the channel from sounding, so any tone comes only
			// from alert().
			getNotificationManager(context).createNotificationChannel(new NotificationChannel(CHANNEL_ID,
					context.getString(R.string.notifications_header), NotificationManager.IMPORTANCE_LOW));
			return new Notification.Builder(context, CHANNEL_ID);
		}
		return new Notification.Builder(context);
	}

	/** Contact name, group name or number of the unread thread. */
	private static String getSenderName(NgnUnreadEventInfo info) {
		// A group name built from the members is used only when the group has a non-empty member
		// list. A group without members falls through to the contact lookup and then to the
		// number.
		if (info.isGroupMessage == 1 && info.memberList != null && !info.memberList.isEmpty()) {
			return Utils.createGroupNameFromMemberList(info.memberList);
		}
		if (info.contactId > 0) {
			NgnContact contact = NgnEngine.getInstance().getContactService().getContactById(info.contactId);
			if (contact != null) {
				return contact.getDisplayNameByOrder();
			}
		}
		return info.number;
	}

	private static Intent getConversationIntent(Context context, NgnUnreadEventInfo info, String name) {
		Intent intent;
		if (info.isGroupMessage == 1) {
			intent = new Intent(context, GroupConversationDetailFragment.class);
			// Group threads are opened by group id, looked up from the thread id, with a member
			// list that is empty rather than null.
			intent.putExtra("group_id", ProviderUtil.getGroupIdByThreadId(context, info.threadId));
			intent.putExtra("member_list", info.memberList != null
					? new ArrayList<NgnPhoneNumber>(info.memberList) : new ArrayList<NgnPhoneNumber>());
		} else {
			intent = new Intent(context, ConversationDetailFragment.class);
			intent.putExtra("contact_name", name);
			intent.putExtra("contact_number", info.number);
			intent.putExtra("contact_id", info.contactId);
		}
		intent.putExtra("thread_id", info.threadId);
		// Both branches add the thread id and type "notify" for the opened screen.
		intent.putExtra("type", "notify");
		return intent;
	}

	/**
	 * Plays the chosen notification tone (the default one when none was chosen, none when silent
	 * was chosen) and vibrates always, only in silent or vibrate ringer mode, or never.
	 */
	private static void alert(Context context, INgnConfigurationService config) {
		String tone = config.getString(NgnConfigurationEntry.NOTIFICATION_SETTINGS_RINGTONE,
				NgnConfigurationEntry.DEFAULT_NOTIFICATION_SETTINGS_RINGTONE);
		// Matching the silent picker entry plays nothing; an empty setting means the platform
		// default notification sound, and any other value is parsed as a ringtone URI.
		if (!tone.equalsIgnoreCase(context.getString(R.string.ringtone_picker_silent_ringtone))) {
			Uri toneUri = tone.isEmpty() ? RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION) : Uri.parse(tone);
			Ringtone ringtone = RingtoneManager.getRingtone(context, toneUri);
			// getRingtone may return null for a URI that cannot be played, in which case only
			// vibration can follow.
			if (ringtone != null) {
				ringtone.setStreamType(AudioManager.STREAM_NOTIFICATION);
				ringtone.play();
			}
		}
		int vibrateMode = config.getInt(NgnConfigurationEntry.NOTIFICATION_SETTINGS_VIBRATE,
				NgnConfigurationEntry.DEFAULT_NOTIFICATION_SETTINGS_VIBRATE);
		// Vibrate and silent ringer modes both count as silent, because anything other than
		// RINGER_MODE_NORMAL matches.
		boolean isSilent = ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).getRingerMode()
				!= AudioManager.RINGER_MODE_NORMAL;
		if (vibrateMode == NgnConfigurationEntry.VIBRATE_ALWAYS
				|| (vibrateMode == NgnConfigurationEntry.VIBRATE_ONLY_WHEN_SILENT && isSilent)) {
			((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(VIBRATE_PATTERN, -1);
		}
	}
}

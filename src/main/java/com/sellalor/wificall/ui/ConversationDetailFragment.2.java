package com.sellalor.wificall.ui;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.sellalor.wificall.R;
import com.sellalor.wificall.message.DraftMessageResultReceiver;
import com.sellalor.wificall.ui.emoji.EmoticonsViewHelper;
import com.sellalor.wificall.ui.emoji.SoftKeyboardChangeListener;
import com.selnevan.ello.activation.dto.KinLog;
import com.selnevan.ello.ngn.events.NgnEventArgs;
import com.selnevan.ello.ngn.events.NgnInviteEventArgs;
import com.selnevan.ello.ngn.events.NgnInviteEventTypes;
import com.selnevan.ello.ngn.events.NgnRegistrationEventArgs;
import com.selnevan.ello.ngn.events.NgnRegistrationEventTypes;
import com.selnevan.ello.ngn.media.NgnMediaType;
import com.selnevan.ello.ngn.sip.NgnMsrpSession;
import com.selnevan.ello.ngn.utils.NgnIntentUtils;
import com.selnevan.ello.ui.util.UIUtils;

@SuppressLint({ "ValidFragment", "NewApi" })
public class ConversationDetailFragment extends FragmentActivity implements
		View.OnClickListener, DraftMessageResultReceiver.DraftResultReceiver {

	public static boolean isDTMFKeyPadVisible = false;
	private static boolean isActivityFinished = false;
	private NgnMsrpSession mMsrpSession;
	private LinearLayout bottomIconBar = null;
	private EditTextBackEvent typeMessage = null;
	private ImageView btnCall = null;
	private LinearLayout keyboardBufferView;
	private EmoticonsViewHelper helper;
	private Dialog progressDialog;
	private long avSessionId;

	public ConversationDetailFragment() {

		super();
		KinLog.i("SmartChat::ConversationDetailFragment", "ConversationDetailFragment()");
	}

	// To handle the SIP related broadcasts
	private final BroadcastReceiver mSipReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			KinLog.i("SmartChat::ConversationDetailFragment",
					"mSipReceiver : onReceive Enter; isActivityFinished : "
							+ isActivityFinished);
			// The flag is static, so once it is set, SIP broadcasts are ignored by every instance
			// of this class, not just the one that set it.
			if (isActivityFinished) {

				KinLog.i("SmartChat::ConversationDetailFragment",
						"mSipReceiver : out of loop :: isActivityFinished : "
								+ isActivityFinished);
				return;
			}

			String action = intent.getAction();

			KinLog.d("SmartChat::ConversationDetailFragment", "mSipReceiver onReceive : action : " + action);

			/*
			 * Registration Event
			 */
			if ("SmartChat:NgnRegistrationEventArgs.ACTION_REGISTRATION_CHANGED"
					.equals(action)) {
				NgnRegistrationEventArgs args = intent
						.getParcelableExtra(NgnEventArgs.EXTRA_EMBEDDED);
				if (args == null) {
					KinLog.e("SmartChat::ConversationDetailFragment", "Invalid event args");
					return;
				}
				KinLog.d("SmartChat::ConversationDetailFragment",
						"Inside onReceive event type = " + args.getEventType());
				NgnRegistrationEventTypes type = args.getEventType();
				switch (type) {
				case REGISTRATION_OK:
					// REGISTRATION_NOK and UNREGISTRATION_OK both post code 1. The UI treats a
					// failed registration and an unregistration the same way.
					myViewUpdateHandler.sendMessage(myViewUpdateHandler
							.obtainMessage(0));
					break;
				case REGISTRATION_NOK:
					myViewUpdateHandler.sendMessage(myViewUpdateHandler
							.obtainMessage(1));
					break;
				case UNREGISTRATION_OK:
					myViewUpdateHandler.sendMessage(myViewUpdateHandler
							.obtainMessage(1));
					break;
				default:
					break;
				}
			}

			/*
			 * WiFi calling event
			 */
			else if ("com.selnevan.ello.INTENT_WIFI_CALLING_STATE_CHANGED"
					.equals(action)) {
				updateWiFiCallingButton();
			}

			/*
			 * Invite Event.
			 */
			else if (action.equals(NgnInviteEventArgs.ACTION_INVITE_EVENT)) {
				NgnInviteEventArgs args = intent
						.getParcelableExtra(NgnEventArgs.EXTRA_EMBEDDED);
				if (args == null) {
					KinLog.e("SmartChat::ConversationDetailFragment", "Invalid event args");
					return;
				}

				KinLog.e("SmartChat::ConversationDetailFragment",
						"Intent ACTION_INVITE_EVENT received for other session Id "
								+ args.getSessionId() + " My SessionId"
								+ avSessionId);

				// An avSessionId of 0 means no session is bound yet. Once bound, invite events
				// carrying any other session id are dropped here, before the send button or MSRP
				// state is touched.
				if (avSessionId != 0 && args.getSessionId() != avSessionId) {
					return;
				}

				// The first invite event that gets through binds this screen to its session id.
				// Every later event is filtered against that id.
				if (avSessionId == 0) {
					avSessionId = args.getSessionId();
				}

				NgnMediaType mediaType = args.getMediaType();
				KinLog.d("SmartChat::ConversationDetailFragment",
						"mediaType : " + mediaType + "args.getEventType() : "
								+ args.getEventType());
				// This runs for every invite event of the bound session, whatever its type, before
				// the event type is examined.
				updateSendButton();
				NgnInviteEventTypes evenType = args.getEventType();

				switch (evenType) {

				case CONNECTED:

					if (NgnMediaType.isMsrpType(mediaType)
							&& args.getEventType() == NgnInviteEventTypes.CONNECTED) {
						KinLog.i("SmartChat::ConversationDetailFragment", "Sending Pending MSRP messages if any");
						if (mMsrpSession != null) {
							// The state check and sendPendingMessages run under the session's own
							// monitor, so the check and the send happen under one lock.
							synchronized (mMsrpSession) {
								if (mMsrpSession.msrpState == NgnMsrpSession.MSRPConnectionState.CONNECTED) {
									KinLog.i("SmartChat::ConversationDetailFragment",
											"MSRP State is connected, send any pending messages");
									mMsrpSession.sendPendingMessages();
								}
							}

						}
					}
					break;
				case TERMINATED:
				case TERMWAIT:

					// Close the running session
					if (mMsrpSession == null) {
						KinLog.i("SmartChat::ConversationDetailFragment",
								"TERMINATED received while mMsrpSession is null ");
						return;
					}
					if (NgnMediaType.isMsrpType(mediaType)) {
						// Not for this session
						if (args.getSessionId() != mMsrpSession.getId()) {

							KinLog.i("SmartChat::ConversationDetailFragment",
									"TERMINATED is not for this session ");
							return;
						}
						closeRunningSession();
					}
					break;
				default:
					break;
				}
			}
		}
	};

	// Switch keyboard on click
	View.OnClickListener switchKeyboardListener = new View.OnClickListener(

	) {
		@Override
		public void onClick(View v) {

			KinLog.i("SmartChat::ConversationDetailFragment", "switchKeyboardListener:  onClick  ");

			// While the DTMF keypad is shown, taps on the keyboard switch are ignored.
			if (!isDTMFKeyPadVisible) {

				// Swap the keypad and soft-keyboard
				switchKeyboardAction();
				updateSendButton();
			} else {
				KinLog.i("SmartChat::ConversationDetailFragment",
						"DTMF keypad visible... Do not handle this touch");
			}
		}
	};

	// Hides the keyboard buffer once the soft keyboard is shown
	SoftKeyboardChangeListener softKeyboardChangeListener = new SoftKeyboardChangeListener() {

		public void onSoftKeyboardChange(boolean isSoftKeyboardVisible) {

			// Only the shown transition hides the buffer view. Hiding the soft keyboard leaves the
			// buffer view as it is.
			if (isSoftKeyboardVisible) {

				keyboardBufferView.setVisibility(View.GONE);

			}
		}
	};

	View.OnFocusChangeListener mOnFocusChangeListener = new View.OnFocusChangeListener() {

		public void onFocusChange(View v, boolean hasFocus) {

			if (hasFocus && !UIUtils.hasKitKat()
					&& helper.isSoftKeyboardVisible()) {
				KinLog.i("SmartChat::ConversationDetailFragment", "onFocusChange: isSoftKeyboardVisible true");
				keyboardBufferView.setVisibility(View.GONE);
			} else {

				KinLog.i("SmartChat::ConversationDetailFragment", "This is Kit Kat device");
			}
		}
	};

	View.OnClickListener optionsMenuListener = new View.OnClickListener() {

		public void onClick(View v) {

			showOptionMenu();
		}
	};
	
	// Message codes: 0 registered, 1 not registered, 3 hide the soft input and show the icon bar,
	// 4 refresh the list, 5 and 6 update the send button, 7 and 8 swap the call icon.
	final Handler myViewUpdateHandler = new Handler() {
		public void handleMessage(Message msg) {
			KinLog.d("SmartChat::ConversationDetailFragment", "myViewUpdateHandler handleMessage : " + msg.what);

			RelativeLayout typeMessageLayout = (RelativeLayout) findViewById(R.id.editTextLayout);

			switch (msg.what) {
			case 0:

				updateMenuItemStatus(0);
				setTransitionText();
				break;

			case 1:

				updateMenuItemStatus(1);
				setTransitionText();
				break;

			case 3:

				final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

				// The soft input is hidden through whichever view is currently shown, since a
				// window token is taken from a displayed view.
				if (typeMessage.isShown()) {

					imm.hideSoftInputFromWindow(typeMessage.getWindowToken(), 0);

				} else if (typeMessageLayout.isShown()) {

					imm.hideSoftInputFromWindow(
							typeMessageLayout.getWindowToken(), 0);
				}
				if (!bottomIconBar.isShown()) {

					updateVisibility(bottomIconBar, View.VISIBLE);
				}
				break;

			case 4:
				KinLog.i("SmartChat::ConversationDetailFragment", "REFRESH_LIST called");
				Bundle bundle = msg.getData();
				boolean isNeedsRefresh = bundle
						.getBoolean("needs_refresh");
				boolean isNoRefresh = bundle
						.getBoolean("no_refresh");
				// Missing keys fall back to defaults. The ids become -1, the booleans become
				// false, and the change type becomes BULK.
				int eventId = bundle.getInt("event_id", -1);
				int eventType = bundle
						.getInt("event_type", -1);
				int dbChangeType = bundle.getInt("db_change_type",
						NgnIntentUtils.DBChangeType.BULK.ordinal());
				refreshAllConversationDetailView(isNeedsRefresh, isNoRefresh,
						eventId, eventType, dbChangeType);

				break;

			case 5:

				updateSendButton();
				break;

			case 6:

				updateSendButton();
				break;

			case 7:
				if (btnCall != null) {
					btnCall.setImageResource(R.drawable.ic_wifi_call_normal);
				}
				break;

			case 8:
				if (btnCall != null) {
					btnCall.setImageResource(R.drawable.ic_call_normal);
				}
				break;

			default:
				break;
			}
		}
	};
	// Code 9 shows the progress dialog and code 10 dismisses it.
	private final Handler progressDialogHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			KinLog.d("SmartChat::ConversationDetailFragment", "progressDialogHandler called : msg.what : "
					+ msg.what);
			switch (msg.what) {

			case 9:

				KinLog.i("SmartChat::ConversationDetailFragment", "handleMessage : SHOW_PROGRESS_DIALOG");

				showProgressDialog();
				break;

			case 10:

				KinLog.i("SmartChat::ConversationDetailFragment", "handleMessage : DISMISS_PROGRESS_DIALOG");

				// Code 10 may arrive before any dialog has been created, so it must tolerate a
				// null dialog.
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
				break;

			default:
				// Any other code falls through to the default Handler behaviour.
				super.handleMessage(msg);
			}
		}
	};

}

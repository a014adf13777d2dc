package com.sellalor.wificall.ui;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.sellalor.wificall.R;
import com.sellalor.wificall.message.DraftMessageResultReceiver;
import com.sellalor.wificall.ui.emoji.EmoticonsViewHelper;
import com.sellalor.wificall.ui.factory.DialogFactory;
import com.selnevan.ello.activation.dto.KinLog;
import com.selnevan.ello.ngn.NgnEngine;
import com.selnevan.ello.ngn.model.NgnContact;
import com.selnevan.ello.ngn.model.NgnPhoneNumber;
import com.selnevan.ello.ngn.services.INgnContactService;
import com.selnevan.ello.services.messaging.util.IxvoliaMessagingUtil;
import com.selnevan.ello.ui.util.UIUtils;
import java.util.ArrayList;
import java.util.List;

@SuppressLint({ "ValidFragment", "NewApi" })
public class ConversationDetailFragment extends FragmentActivity implements
		View.OnClickListener,
		DraftMessageResultReceiver.DraftResultReceiver {

	private static final String TAG_CONVERSATIONDETAIL = "SmartChat::ConversationDetailFragment";
	private static String messageBkp = null;
	private static boolean isActivityFinished = false;
	public static String nonContactNumber = null;

	private AlertDialog alertDialog;
	private NgnContact contact;
	private boolean hasAttachment = false;
	private EmoticonsViewHelper helper;
	private ImageButton sendButton = null;
	private LinearLayout bottomIconBar = null;
	private ImageView attachedThumbnail = null;
	private EditTextBackEvent textMessageAttachment = null;
	private EditTextBackEvent editText = null;
	private Dialog progressDialog;
	private int contactId = -1;
	private boolean isSoftKBVisible = false;
	private boolean isEmojiVisible = false;
	private ImageButton switchKeyboardButton;
	private LinearLayout keyboardBufferView;
	private BitmapDrawable background = null;

	private String displayName;
	private TextView name = null;
	private List<NgnPhoneNumber> numberList  = null;
	private TextView numberDialedfld;

	private Bitmap contactPicture = null;
	private TextView transitionText = null;

	private Looper mMarkAsReadLooper;

	private MarkAsReadHandler mMarkAsReadHandler;

	private int mThreadId = -1;
	private String notify_type;
	// Taken from the engine singleton when the instance is constructed.
	private INgnContactService mNgnContactService =NgnEngine.getInstance().getContactService();
	boolean isForMoCall;
	// Pairs a number with its type, as chosen by Utils.getDefaultNumber.
	public static class DefaultNumber {
		int numberType;
		public String number;

		public DefaultNumber(int type, String num) {
			this.numberType = type;
			this.number = num;
		}
	}

	// Runs on the handler thread created in startHandlerThreads, away from the UI thread.
	private class MarkAsReadHandler extends Handler {

		public MarkAsReadHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			// Any message triggers the same work and its contents are ignored; contactId and
			// mThreadId are read when the message is handled, not when it was sent.
			NgnEngine.getInstance().getIxvoliaMessagingService().markMessagesAsRead(contactId, getCDVUri(), mThreadId);
			KinLog.i(TAG_CONVERSATIONDETAIL , "marked message as read conversationdetail");
			IxvoliaMessagingUtil.sendNotificationUpdateBroacast(false, false);
		}
	}

	private String getCDVUri() {
		String cdvUri = null;
		KinLog.d(TAG_CONVERSATIONDETAIL, "Enter getCDVUri");
		// A stored non-contact number wins over the contact's numbers; null comes back when there
		// is no number list or no default number can be chosen.
		if (ConversationDetailFragment.nonContactNumber != null) {
			cdvUri = ConversationDetailFragment.nonContactNumber;
		} else {
			if (numberList == null) {
				return cdvUri;
			}

			// A single number is used as it is; only several numbers go through the default-number
			// choice.
			if (numberList.size() == 1) {
				cdvUri = numberList.get(0).getNumber();
			} else {
				DefaultNumber defaultNumber =Utils.getDefaultNumber(numberList, false, true);
				if (defaultNumber == null) {
					KinLog.d(TAG_CONVERSATIONDETAIL, "defaultNumber is null, not sending options request");
					return cdvUri;
				}
				cdvUri = defaultNumber.number;
			}
		}
		KinLog.d(TAG_CONVERSATIONDETAIL, "Exit getCDVUri: " + cdvUri + " nonContactNumber: "+ ConversationDetailFragment.nonContactNumber );
		return cdvUri;
	}

	private void deleteImage() {
		KinLog.d(TAG_CONVERSATIONDETAIL, "Enter deleteImage");
		View.OnClickListener yesButton = new View.OnClickListener() {

			public void onClick(View v) {

				KinLog.d(TAG_CONVERSATIONDETAIL,
						"enableListener onClick");

				// The attachment is removed before the dialog is dismissed.
				removeAttachment();
				alertDialog.dismiss();
			}
		};

		View.OnClickListener noButton = new View.OnClickListener() {

			public void onClick(View v) {

				KinLog.d(TAG_CONVERSATIONDETAIL,
						"cancelButton onClick");
				// Resource id 0 removes the background from the thumbnail.
				attachedThumbnail.setBackgroundResource(0);

				alertDialog.dismiss();
			}
		};
		alertDialog = (AlertDialog) DialogFactory.dialogWithTwoButtonsAndBoldMessage(
				ConversationDetailFragment.this, getString(R.string.delete_msg_title), getString(R.string.delete_msg), null, yesButton,
				noButton, 0, R.string.yes, R.string.no);

		alertDialog.show();

	}

	private void setText(String text) {
		KinLog.i(TAG_CONVERSATIONDETAIL, "setText : before text : " + text);

		Display d;
		int Measuredwidth = 0;

		Point size = new Point();

		WindowManager w = getWindowManager();

		// Display.getSize exists from API 13; older devices fall back to getWidth.
		if (android.os.Build.VERSION.SDK_INT >= 13) {
			w.getDefaultDisplay().getSize(size);
			Measuredwidth = size.x;
		} else {
			d = w.getDefaultDisplay();
			Measuredwidth = d.getWidth();
		}

		int maxTextLen;
		if (Measuredwidth <= 480)
			maxTextLen = 16;
		else
			maxTextLen = 16;

		if (text.length() > maxTextLen) {

			// Keeps the trailing maxTextLen characters, e.g. a 20-character number with a limit of
			// 16 drops its first 4 and shows the last 16.
			int trimLength = text.length() - maxTextLen;
			text = text.substring(trimLength);
		}

		KinLog.i(TAG_CONVERSATIONDETAIL, "setText : after text : " + text);
		if (numberDialedfld != null) {
			numberDialedfld.setText(text);
		}
	}

	private void startHandlerThreads() {
		KinLog.i(TAG_CONVERSATIONDETAIL, "startHandlerThreads");

		progressDialog = DialogFactory
				.progressDialog(ConversationDetailFragment.this, getResources().getString(
						R.string.progress_creating_thumbnail));

		// Create handler thread for marking messages as read
		HandlerThread handleMarkAsReadThread = new HandlerThread(
				"MarkAsReadThread", Thread.MAX_PRIORITY);
		handleMarkAsReadThread.start();
		// getLooper() returns null unless the thread has been started, so start() must come first;
		// once started it waits until the looper is ready, so the handler below is always bound to
		// a live looper.
		mMarkAsReadLooper = handleMarkAsReadThread.getLooper();
		mMarkAsReadHandler = new MarkAsReadHandler(mMarkAsReadLooper);
	}

	private void updateDisplayInfoOnContactUpdate() {
		KinLog.i(TAG_CONVERSATIONDETAIL, "updateDisplayInfoOnContactUpdate");
		// The contact lookups and view updates all run on the UI thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				List<Integer> contactIdList =
						UIUtils.getContactIdsForNgnPhoneNumber(new NgnPhoneNumber(nonContactNumber));
				if (contactIdList != null && contactIdList.size() > 0) {

					// Only the first matching contact id is used when the number belongs to
					// several contacts.
					contactId = contactIdList.iterator().next();
					contact =mNgnContactService.getContactById(contactId);
					numberList=NgnEngine.getInstance().getContactService().getContactById(contactId).getPhoneNumbers();

					if(contact!=null)
					{
						if ( numberList.size() == 0 ||  contact.getPhoneNumbers()==null ||
								contact.getPhoneNumbers().size() == 0) {
							// Contact has no numbers
							KinLog.d(
									TAG_CONVERSATIONDETAIL,
									"numberListnumberList in the contact is zero....displaying toast and exiting.");
							Toast toast = Toast.makeText(
									ConversationDetailFragment.this,
									getString(R.string.no_contact), Toast.LENGTH_LONG);
							toast.show();
							isActivityFinished = true;
							// finish() does not stop this run; the display name, photo and send
							// listener below are still updated.
							finish();
						}
						displayName=contact.getDisplayNameByOrder();
					}

				}
				else {
					// No matching contact: the raw number becomes the display name and -1 marks it
					// as a non-contact.
					contactId = -1;
					displayName = ConversationDetailFragment.nonContactNumber;
				}

				refreshContactPhoto();
				refreshDisplayName();
				// The send listener is rebuilt so it targets the id and number resolved above; the
				// saved draft text is dropped afterwards.
				sendButton.setOnClickListener(new SendButtonListner(
						nonContactNumber,
						contactId));
				messageBkp = null;
			}

		});
	}

	private boolean setViewForContactOrNonContact() {
		KinLog.i(
				TAG_CONVERSATIONDETAIL,
				"setViewForContactOrNonContact "
						+ contactId);

		boolean isLauncedFromConversation = false;
		Bitmap thumbnail = null;

		NgnContact contact = null;

		// Both 0 and -1 count as "no contact id" here.
		if (contactId > 0) {
			contact=NgnEngine.getInstance().getContactService().getContactById(contactId);
			if (contact != null) {
				// isLauncedFromConversation is false at this point, so the contact's photo is
				// always taken when a contact exists.
				if (!isLauncedFromConversation) {
					thumbnail = contact.getPhoto();
				}
				displayName = contact.getDisplayName();
			} else {
				displayName = ConversationDetailFragment.nonContactNumber;
			}
		} else {
			ArrayList<NgnContact> contactList=NgnEngine.getInstance().getContactService().getContactListByNumber(new NgnPhoneNumber(nonContactNumber));

			if (contactList != null && contactList.size()>1) {
				contact = contactList.iterator().next();
				displayName = contact.getDisplayName();
			} else {
				displayName = ConversationDetailFragment.nonContactNumber;
			}
		}

		ActionBar mActionBar = getActionBar();
		RelativeLayout mview = (RelativeLayout) mActionBar.getCustomView();
		ImageButton conversationDetailPhoto = (ImageButton) mview
				.findViewById(R.id.conversation_detail_photo);

		if (thumbnail != null) {
			contactPicture = UIUtils.getRoundedCornerBitmap(
					thumbnail, thumbnail.getWidth(),
					thumbnail.getHeight(), 1, 1);
			background = new BitmapDrawable(contactPicture);
			conversationDetailPhoto.setBackgroundDrawable(background);
		} else {
			// Known contacts and the literal "Private Number" get the contact avatar; any other
			// number gets the add-contact avatar.
			if(contactId > 0)
			{
				conversationDetailPhoto.setBackgroundResource(R.drawable.ic_avatar_contact);
			}
			else if(displayName!=null && displayName.equals("Private Number"))
			{
				conversationDetailPhoto.setBackgroundResource(R.drawable.ic_avatar_contact);
			}
			else
			{
				conversationDetailPhoto.setBackgroundResource(R.drawable.ic_avatar_add_contact);
			}
		}
		sendButton
		.setOnClickListener(new SendButtonListner(
				ConversationDetailFragment.nonContactNumber,
				contactId));
		messageBkp = null;

		name = (TextView) mview
				.findViewById(R.id.conversation_detail_info);
		UIUtils utilObj = new UIUtils();
		name.setText(utilObj.reformatString(displayName));

		// Always returns true.
		return true;
	}

	private void switchKeyboardAction() {
		KinLog.i(TAG_CONVERSATIONDETAIL, "Enter switchKeyboardAction "
				+ "isSoftKBVisible: " + isSoftKBVisible + " isEmojiVisible:"
				+ isEmojiVisible);

		// From KitKat on, the emoji switch button is hidden and no keyboard state changes.
		if (!UIUtils.hasKitKat()) {
			if (!helper.isEmojiKeyboardVisible()) {
				helper.toggleEmojiKeyboard();
				KinLog.d(TAG_CONVERSATIONDETAIL, "Emoji keyboard is not visible");
				keyboardBufferView.setVisibility(View.GONE);
				isEmojiVisible = false;
				switchKeyboardButton.setVisibility(View.VISIBLE);
				switchKeyboardButton
						.setImageDrawable(getResources()
								.getDrawable(
										R.drawable.switch_keyboard_softkeyboard_imageview));

				if (!isSoftKBVisible) {
					KinLog.d(TAG_CONVERSATIONDETAIL, "Soft keyboard is not visible");
					InputMethodManager inputMethodManager = (InputMethodManager) this
							.getSystemService(Context.INPUT_METHOD_SERVICE);

					if (editText.isShown()) {
						KinLog.d(TAG_CONVERSATIONDETAIL, "editText.isShown");
						editText.setFocusable(true);
						editText.setFocusableInTouchMode(true);
						editText.requestFocus();
						inputMethodManager.showSoftInput(editText,
								InputMethodManager.SHOW_FORCED);
						// The icon bar is hidden while the soft keyboard is forced open, and the
						// visibility flag is set only when editText is actually shown.
						updateVisibility(bottomIconBar, View.GONE);
						isSoftKBVisible = true;
					}
				}
			} else { // handle Emojicons visible state
				KinLog.d(TAG_CONVERSATIONDETAIL, "Emoji keyboard is visible");
				helper.toggleEmojiKeyboard();
				updateViewFocus(editText, true);
				KinLog.d(TAG_CONVERSATIONDETAIL, "Emoji keyboard is visible");
				// With an attachment, focus goes to the attachment caption field; otherwise to the
				// main text field.
				if (hasAttachment && !textMessageAttachment.isFocused()) {
					textMessageAttachment.setFocusable(true);
					textMessageAttachment.setFocusableInTouchMode(true);
					textMessageAttachment.requestFocus();
					KinLog.d(TAG_CONVERSATIONDETAIL, "request forcus for typeTextMsgAttach");

				} else if (!editText.isFocused() && !hasAttachment) {
					editText.setFocusable(true);
					editText.setFocusableInTouchMode(true);
					editText.requestFocus();
					KinLog.d(TAG_CONVERSATIONDETAIL, "request forcus for typeTextMsg");
				}

				if (!isSoftKBVisible) {
					KinLog.d(
							TAG_CONVERSATIONDETAIL,
							"!isSoftKBVisible keyboardBufferView: "
									+ keyboardBufferView);

					// Size the buffer view to the keyboard height for its parent layout type
					if (keyboardBufferView.getParent() instanceof FrameLayout) {
						KinLog.d(TAG_CONVERSATIONDETAIL,
								"keyboardBufferView.getParent() instanceof FrameLayout");
						FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
								ViewGroup.LayoutParams.MATCH_PARENT,
								helper.getKeyboardHeight());
						keyboardBufferView.setLayoutParams(layoutParams);
					} else if (keyboardBufferView.getParent() instanceof RelativeLayout) {
						KinLog.d(TAG_CONVERSATIONDETAIL,
								"keyboardBufferView.getParent() instanceof RelativeLayout");
						RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
								ViewGroup.LayoutParams.MATCH_PARENT,
								helper.getKeyboardHeight());
						keyboardBufferView.setLayoutParams(layoutParams);
					} else if (keyboardBufferView.getParent() instanceof LinearLayout) {
						KinLog.d(TAG_CONVERSATIONDETAIL,
								"keyboardBufferView.getParent() instanceof LinearLayout");
						LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
								ViewGroup.LayoutParams.MATCH_PARENT,
								helper.getKeyboardHeight());
						keyboardBufferView.setLayoutParams(layoutParams);
					}
					keyboardBufferView.setVisibility(View.VISIBLE);

					if (editText.getText() != null
							&& !editText.getText().toString().isEmpty()) {
						KinLog.d(
								TAG_CONVERSATIONDETAIL,
								"editText.getText() != null && !editText.getText().toString().isEmpty() "
										+ "Length: "
										+ editText.getText().toString()
												.length());

						// Posted so the cursor is moved to the end after pending view updates have
						// run.
						editText.post(new Runnable() {
							public void run() {
								editText.setSelection(editText.getText()
										.toString().length());
							}
						});
					}
					updateSendButton();
					isEmojiVisible = true;
					switchKeyboardButton
							.setImageDrawable(getResources()
									.getDrawable(
											R.drawable.switch_keyboard_softkeyboard_imageview));
				}
			}
		} else {
			KinLog.i(
					TAG_CONVERSATIONDETAIL,
					"This is Kit Kat device donot show Emoticons icon");
			switchKeyboardButton.setVisibility(View.GONE);
		}
	}

	private void updateViewFocus(View view, boolean isFocused) {
		KinLog.d(TAG_CONVERSATIONDETAIL, "Enter updateViewFocus view:" + view + " enable:" + isFocused);
		InputMethodManager manager = (InputMethodManager) this
				.getSystemService(Context.INPUT_METHOD_SERVICE);

		if (isFocused) {
			view.setFocusable(isFocused);
			view.setFocusableInTouchMode(isFocused);

			// The soft keyboard is only forced open when the view actually took focus.
			if (view.requestFocus()) {
				KinLog.d(TAG_CONVERSATIONDETAIL, "Enter updateViewFocus requestFocus success");
				manager.showSoftInput(view, InputMethodManager.SHOW_FORCED);
			}
		} else {
			view.setFocusable(isFocused);
			view.setFocusableInTouchMode(isFocused);
			// Requires some view in this window to hold focus, because getCurrentFocus() is
			// dereferenced directly.
			manager.hideSoftInputFromWindow(this.getCurrentFocus()
					.getWindowToken(), 0);
		}
	}

	private void processIntentParams(Intent intent) {
		Bundle b = intent.getExtras();
		displayName = b.getString("contact_name");
		// This field is static, so it is shared by every instance and read by getCDVUri and the
		// send listener.
		nonContactNumber= b.getString("contact_number");
		// A missing extra reads as 0, which every contactId > 0 check treats as a non-contact; the
		// same default applies to mThreadId. The extras bundle itself must not be null.
		contactId = b.getInt("contact_id");
		isForMoCall = b.getBoolean("launch_from_dialer");
		transitionText = (TextView)findViewById(R.id.transition_text_cdv);
		mThreadId = b.getInt("thread_id");
		notify_type = b.getString("type");

		KinLog.d(
				TAG_CONVERSATIONDETAIL,
				"nonContactNumber : "
						+ nonContactNumber
						+ " contactId: "
						+ contactId
						+ " displayName: "
						+ displayName
						+ " mThreadId : "+ mThreadId);
	}

}

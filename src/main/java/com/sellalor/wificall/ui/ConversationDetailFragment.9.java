package com.sellalor.wificall.ui;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.os.PowerManager;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.Selection;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sellalor.wificall.R;
import com.sellalor.wificall.message.DraftMessageResultReceiver;
import com.sellalor.wificall.ui.emoji.EmoticonsViewHelper;
import com.selnevan.ello.activation.dto.KinLog;
import com.selnevan.ello.ngn.NgnApplication;
import com.selnevan.ello.ngn.NgnEngine;
import com.selnevan.ello.ngn.model.NgnConversationDetail;
import com.selnevan.ello.ngn.model.NgnPhoneNumber;
import com.selnevan.ello.ngn.services.impl.NgnSipService;
import com.selnevan.ello.ngn.sip.NgnAVSession;
import com.selnevan.ello.ngn.utils.NgnIntentUtils;
import com.selnevan.ello.provider.ProviderUtil;
import com.selnevan.ello.ui.model.AttachmentInfo;
import com.selnevan.ello.ui.model.IAttachmentModel;
import com.selnevan.ello.ui.model.ImageAttachmentModel;
import com.selnevan.ello.ui.model.VideoAttachmentModel;
import com.selnevan.ello.ui.util.AVChat;
import com.selnevan.ello.ui.util.ConversationDetailUtil;
import com.selnevan.ello.ui.util.FeaturesUtil;
import com.selnevan.ello.ui.util.RegistrationRulesUtil;
import com.selnevan.ello.ui.util.UIUtils;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * This class handles the display of conversation detail list and create conversation window
 *
 */
@SuppressLint({ "ValidFragment", "NewApi" })
public class ConversationDetailFragment extends FragmentActivity implements View.OnClickListener,
	DraftMessageResultReceiver.DraftResultReceiver {

    private static PowerManager.WakeLock mWakeLock;
    private static boolean isActivityFinished = false;
    public static String nonContactNumber = null;
    private boolean hasAttachment = false;
    private boolean isCompressInProgress = false;
    private ImageButton sendButton = null;
    private LinearLayout bottomIconBar = null;
    private EditTextBackEvent typeMessage = null;
    private FrameLayout mAttachmentLayout = null;
    private EditTextBackEvent textMessageAttachment = null;
    private EditTextBackEvent editText = null;
    private int contactId = -1;
    private ConversationDetailAdapter mConversationDetailAdapter;
    private ArrayList<NgnConversationDetail> mNgnConversationDetail = null;

    private boolean isSoftKBVisible = false;
    private boolean isEmojiVisible = false;

    private AttachmentInfo mAttachmentInfo = null;

    private boolean isTextInTypeMessage = false;
    private TextView transitionText = null;

    private NgnAVSession mAVSession;
    private Dialog progressDialog;
    private int mThreadId = -1;
	private EmoticonsViewHelper helper;
	private ImageButton switchKeyboardButton;
    
    private void hideAttachmentView() {

	if (mAttachmentLayout != null) {
	    mAttachmentLayout.setVisibility(View.GONE);
	}

	// Remove attachments in diff cases

	if (textMessageAttachment != null) {
	    // Caption text typed for the attachment is moved into the main field, with a newline only
	    // when the main field is not empty: "Hi" plus "pic" gives "Hi\npic". Clearing the caption
	    // afterwards keeps a second call from appending it again.
	    if (textMessageAttachment.getText() != null && !textMessageAttachment.getText().toString().isEmpty()) {
		KinLog.d("SmartChat::ConversationDetailFragment", "textMessageAttachment.getText().toString() : " + textMessageAttachment.getText().toString());
		KinLog.d("SmartChat::ConversationDetailFragment", "typeMessage.getText().toString() : " + typeMessage.getText().toString());

		CharSequence attachmentText = textMessageAttachment.getText().toString();

		if (typeMessage.getText().length() > 0) {
		    typeMessage.append("\n");
		}
		typeMessage.append(attachmentText);
		// Remove the text from the attachment EditText
		textMessageAttachment.setText("");
	    }
	    textMessageAttachment.setVisibility(View.GONE);
	}

	if (typeMessage != null) {
	    // Points editText and, before KitKat, the emoji helper at the main field before it is
	    // focused.
	    changeETReference(typeMessage);
	    typeMessage.setVisibility(View.VISIBLE);
	    // Concatenating with "" turns the Editable into a plain String, so the field gets an
	    // unstyled copy of its own text. setText also resets the selection, which is why the caret
	    // is moved to the end only afterwards.
	    typeMessage.setText("" + typeMessage.getText());

	    int position = typeMessage.length();
	    Editable eText = typeMessage.getText();
	    if (isSoftKBVisible || isEmojiVisible) {
		updateViewFocus(typeMessage, true);
	    }
	    Selection.setSelection(eText, position);
	}

	updateSendButton();
    }

    /**
     * Creates the attachment info if needed and replaces its model with the
     * given one.
     * 
     * @param attachmentModel
     *            {@link IAttachmentModel}
     * @return the {@link AttachmentInfo} holding the given attachment model
     */
    public AttachmentInfo createOrReplaceAttachment(final IAttachmentModel attachmentModel) {
	KinLog.i("SmartChat::ConversationDetailFragment", "Enter createOrReplaceAttachment ");
	hasAttachment = true;
	updateShareButton();

	// The existing AttachmentInfo is reused. The image path is reset so a path from the previous
	// model does not stick to the new one.
	if (mAttachmentInfo == null) {
	    mAttachmentInfo = new AttachmentInfo();
	}
	mAttachmentInfo.mAttachmentType = attachmentModel.getAttachmentContentType();
	mAttachmentInfo.mAttachmentModel = attachmentModel;
	mAttachmentInfo.mAttachmentImagePath = null;

	return mAttachmentInfo;
    }

    // hasAttachment must be cleared before hideAttachmentView, because that method ends in
    // updateSendButton, which reads the flag. mAttachmentInfo is dropped last.
    private void removeAttachment() {
	KinLog.i("SmartChat::ConversationDetailFragment", "Enter removeAttachment()");
	hasAttachment = false;
	updateShareButton();
	hideAttachmentView();
	mAttachmentInfo = null;
    }

    // Does nothing once isActivityFinished is set. While a compression runs, the button stays
    // disabled whatever else is true.
    private synchronized void updateSendButton() {
	KinLog.i("SmartChat::ConversationDetailFragment", "updateSendButton()");
	if (!isActivityFinished) {
	    if (isCompressInProgress) {
		KinLog.i("SmartChat::ConversationDetailFragment", "Image compression in progress");
		sendButton.setEnabled(false);
	    } else {

		setTransitionText();

		if (!FeaturesUtil.isWiFiCallingFeatureEnabled(NgnApplication.getContext())) {
		    KinLog.i("SmartChat::ConversationDetailFragment", "WiFiCallingFeature NOT Enabled");
		    if (!UIUtils.hasKitKat()) {
			if (isSoftKBVisible || isEmojiVisible) {
			    if (isTextInTypeMessage || hasAttachment) {
				sendButton.setEnabled(true);
			    } else {
				sendButton.setEnabled(false);
			    }
			    setSendImage();
			}
		    } else {
			if (isSoftKBVisible && (isTextInTypeMessage || hasAttachment)) {
			    sendButton.setEnabled(true);
			} else {
			    sendButton.setEnabled(false);
			}

			setSendImage();
		    }

		    // This block runs after the one above and calls setEnabled in every branch, so its
		    // result is the enabled state that holds. The idle state (no keyboard, no emoji panel,
		    // no text, no attachment) leaves the button enabled with the cellular image. Otherwise
		    // the button is enabled only when there is text or an attachment.
		    if (!isSoftKBVisible && !isEmojiVisible && !isTextInTypeMessage && !hasAttachment) {
			sendButton.setEnabled(true);
			sendButton.setImageResource(R.drawable.button_send_cellular_bg);
		    } else {
			if (isTextInTypeMessage || hasAttachment) {
			    sendButton.setEnabled(true);
			    setSendImage();
			} else {
			    sendButton.setEnabled(false);
			}
		    }
		} else { // wifi calling feature enabled
		    KinLog.i("SmartChat::ConversationDetailFragment", "WiFiCallingFeature Enabled");
		    KinLog.i("SmartChat::ConversationDetailFragment", "isSoftKBVisible : " + isSoftKBVisible + " isEmojiVisible : " + isEmojiVisible
			    + " isTextInTypeMessage : " + isTextInTypeMessage + " hasAttachment : " + hasAttachment);

		    if (!UIUtils.hasKitKat()) {
			if (isSoftKBVisible || isEmojiVisible) {
			    if (isTextInTypeMessage || (hasAttachment && !AVChat.isActiveSession())) {
				sendButton.setEnabled(true);
			    } else {
				sendButton.setEnabled(false);
			    }
			    setSendImage();
			}
		    } else {
			if (isSoftKBVisible && (isTextInTypeMessage || hasAttachment)) {
			    sendButton.setEnabled(true);
			} else {
			    sendButton.setEnabled(false);
			}
			setSendImage();
		    }

		    // Same rule as the non WiFi path. The difference is that the idle image is the WiFi
		    // one only while the app is registered and IP calling is off; in every other case it
		    // falls back to the cellular image.
		    if (!isSoftKBVisible && !isEmojiVisible && !isTextInTypeMessage && !hasAttachment) {
			if (NgnSipService.isAppRegistered && !FeaturesUtil.isIPCallingEnabled()) {
			    sendButton.setEnabled(true);
			    sendButton.setImageResource(R.drawable.button_send_wifi_bg);
			} else {
			    sendButton.setEnabled(true);
			    sendButton.setImageResource(R.drawable.button_send_cellular_bg);
			}
		    } else {
			if (isTextInTypeMessage || hasAttachment) {
			    sendButton.setEnabled(true);
			    setSendImage();
			} else {
			    sendButton.setEnabled(false);
			    setSendImage();
			}
		    }
		}
	    }
	}
    }

    /**
     * Builds the thumbnail caches of the RCS and MMS media messages of the
     * conversation and passes them to the adapter.
     * 
     */
    private void processMessageThumbnailAsync() {
	KinLog.i("SmartChat::ConversationDetailFragment", "Enter processMessageThumbnailAsync");
	// Access-ordered caches keeping at most 50 thumbnails each
	LinkedHashMap<Integer, Bitmap> mRCSMessageItemCache = new LinkedHashMap<Integer, Bitmap>(10,
		(float) 1.0,
		true) {
	    @Override
	    protected boolean removeEldestEntry(Map.Entry eldest) {
		return size() > 50;
	    }
	};
	LinkedHashMap<Integer, Bitmap> mMMSMessageItemCache = new LinkedHashMap<Integer, Bitmap>(
		10,
		(float) 1.0, true) {
	    @Override
	    protected boolean removeEldestEntry(Map.Entry eldest) {
		return size() > 50;
	    }
	};

	synchronized (mNgnConversationDetail) {
	    for (Iterator<NgnConversationDetail> conversationDetailIterator = mNgnConversationDetail.iterator(); conversationDetailIterator
		    .hasNext();) {
		NgnConversationDetail conversationDetailItem = conversationDetailIterator
			.next();
		KinLog.i("SmartChat::ConversationDetailFragment",
			" processMessageThumbnailAsync conversationDetailEventType: "
				+ conversationDetailItem.conversationDetailEventType);
		// Only event types 7 and 3 get thumbnails. Type 7 is built from the full attachment Uri
		// and goes to the RCS cache. Type 3 is built from the Uri's last path segment and goes to
		// the MMS cache.
		if ((conversationDetailItem.conversationDetailEventType == 7)
			|| (conversationDetailItem.conversationDetailEventType == 3)) {
		    NgnConversationDetail eventMessage = ProviderUtil.getEventById(this,
			    conversationDetailItem.conversationDetailEventType, conversationDetailItem.eventId);
		    Bitmap bitmap = null;
		    // Events missing an attachment type or Uri get no thumbnail. Only attachment types 1
		    // and 2 produce a bitmap; any other type leaves it null.
		    if ((eventMessage.attachmentType != null) && (eventMessage.attachmentUri != null)) {
			switch (AttachmentInfo.getAttachmentType(eventMessage.attachmentType)) {
			case 1:
			    KinLog.v("SmartChat::ConversationDetailFragment", "AttachmentType.IMAGE  conversationDetailEventType : " + conversationDetailItem.conversationDetailEventType);
			    ImageAttachmentModel imageUtil;
			    if (conversationDetailItem.conversationDetailEventType == 7) {
				imageUtil = new ImageAttachmentModel(
				    this, eventMessage.attachmentUri,
					eventMessage.attachmentType);
			    } else {
				imageUtil = new ImageAttachmentModel(this,
					eventMessage.attachmentUri.getLastPathSegment(),
					    eventMessage.attachmentType);
			    }
			    if (imageUtil.getAttachmentBitmap() != null) {
				bitmap = imageUtil.getAttachmentBitmap();
			    }
			    break;
			case 2:
			    KinLog.v("SmartChat::ConversationDetailFragment", "AttachmentType.VIDEO");
			    VideoAttachmentModel videoAttachmentUtil;
			    if (conversationDetailItem.conversationDetailEventType == 7) {
				videoAttachmentUtil = new VideoAttachmentModel(
				    this, eventMessage.attachmentUri,
					eventMessage.attachmentType);
			    } else {
				videoAttachmentUtil = new VideoAttachmentModel(
				    this,
					eventMessage.attachmentUri.getLastPathSegment(),
				    eventMessage.attachmentType);
			    }
			    if (videoAttachmentUtil.getAttachmentBitmap() != null) {
				bitmap = videoAttachmentUtil.getAttachmentBitmap();
			    }
			break;
			}
			// Keyed by eventId, so a later bitmap for the same event replaces the earlier one.
			// Once a cache holds more than 50 entries, putting a new one drops the least recently
			// accessed entry.
			if (bitmap != null) {
			    if (conversationDetailItem.conversationDetailEventType == 7) {
				mRCSMessageItemCache
				    .put((eventMessage.eventId), bitmap);
			    } else {
				mMMSMessageItemCache.put((eventMessage.eventId), bitmap);
			    }
			}
		    }
		}
	    }
	}
	// Without an adapter the freshly built caches are discarded.
	if (mConversationDetailAdapter != null) {
	    KinLog.d("SmartChat::ConversationDetailFragment", "mMessageItemCache size  : " + mRCSMessageItemCache.size()
		    + " mMMSMessageItemCache size:" + mMMSMessageItemCache.size());

	    mConversationDetailAdapter.updateThumbnailCache(mRCSMessageItemCache, mMMSMessageItemCache);
	}

	KinLog.i("SmartChat::ConversationDetailFragment", "Exit processMessageThumbnailAsync");
    }

    private void formConversationDetailList(final NgnPhoneNumber ngnPhoneNumber,
	    final int messageId,
	    final int eventType, final int dbChangeType) {

	KinLog.i("SmartChat::ConversationDetailFragment", "Enter formConversationDetailList");
	if (mNgnConversationDetail == null) {
	    mNgnConversationDetail = new ArrayList<NgnConversationDetail>();
	}
	synchronized (mNgnConversationDetail) {
	    mNgnConversationDetail = ConversationDetailUtil.formConversationDetailList(mNgnConversationDetail,
		    ngnPhoneNumber,
		    messageId, eventType, NgnIntentUtils.DBChangeType.BULK.ordinal(), contactId, nonContactNumber,
		    mThreadId);
	}

	setExistingMsrpSession();

	String currDateFormat;
	long lTimeStamp;
	SimpleDateFormat inputFormat = ConversationListUtil.getDateFormat();
	long prevDate = 0;
	// The adapter is used here without a null check, so it must exist before this method runs. It
	// is emptied and rebuilt from the whole list on each call.
	mConversationDetailAdapter.clear();

	if (mNgnConversationDetail != null) {
	    synchronized (mNgnConversationDetail) {
		if (mNgnConversationDetail.size() != 0) {

		    for (Iterator<?> mIterator = mNgnConversationDetail.iterator(); mIterator.hasNext();) {

			NgnConversationDetail ngnConversationDetail = (NgnConversationDetail) mIterator
				.next();
			KinLog.d("SmartChat::ConversationDetailFragment", "eventDirection: " + ngnConversationDetail.eventDirection);
			// Entries with eventDirection 3 are not shown and do not move prevDate. The date
			// separator therefore compares against the last shown message.
			if (ngnConversationDetail.eventDirection != 3) {
			    lTimeStamp = ngnConversationDetail.timestamp;
			    currDateFormat = inputFormat.format(new Date((lTimeStamp)));
			    if (UIUtils.iscurrDateAfterPrevDate(lTimeStamp, prevDate)) {
				// Date separator item shown before the first message of a new day
				NgnConversationDetail timeConversationDetail;
				// Separator row: eventType 2, with dateBreaker holding the date formatted by
				// ConversationListUtil's format.
				timeConversationDetail = new NgnConversationDetail();
				timeConversationDetail.eventType = 2;
				timeConversationDetail.dateBreaker = currDateFormat;
				mConversationDetailAdapter.add(timeConversationDetail);
			    }
			    prevDate = lTimeStamp;
			    mConversationDetailAdapter.add(ngnConversationDetail);
			}
		    }
		    KinLog.d("SmartChat::ConversationDetailFragment",
			    "mNgnConversationDetail size before updating cache : "
				    + mNgnConversationDetail.size());
		} else {
		    KinLog.i("SmartChat::ConversationDetailFragment", "Empty Thread. Displaying empty CDV");
		}
	    }
	}
	KinLog.i("SmartChat::ConversationDetailFragment", "Exit formConversationDetailList");
    }

    /**
     * Handler to handle the Device deregistration
     */
    private void handleDeviceDeregistered() {
	KinLog.i("SmartChat::ConversationDetailFragment", "Enter handleDeviceDeregistered");
	if (AVChat.isActiveSession()) {
	    KinLog.i("SmartChat::ConversationDetailFragment", "Active Session is present, reset the resources");
	    if (!isSoftKBVisible && !isEmojiVisible) {
		updateVisibility(bottomIconBar, View.VISIBLE);
	    }

	    // The wake lock is static, so it is released and cleared only if it is still held.
	    if ((mWakeLock != null) && mWakeLock.isHeld()) {
		mWakeLock.release();
		mWakeLock = null;
	    }
	    getWindow().clearFlags(
		    WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

	    NgnEngine.getInstance().getSoundService().stopRingBackTone();
	    NgnEngine.getInstance().getSoundService().stopRingTone();
	} else {
	    KinLog.i("SmartChat::ConversationDetailFragment", "No Active Session");
	}
	// The session reference and MSRP parameters are cleared whether or not a session was active.
	mAVSession = null;
	clearMSRPParameters();
	KinLog.i("SmartChat::ConversationDetailFragment", "Exit handleDeviceDeregistered");
    }

    /**
     * Method to show the progress dialog
     */
    public void showProgressDialog() {
	KinLog.i("SmartChat::ConversationDetailFragment", "showProgressDialog()");

	if (progressDialog != null) {
	    // The dialog is made non-cancelable on every show. If it was never created, nothing is
	    // shown and only a warning is logged.
	    progressDialog.setCancelable(false);
	    progressDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
	    progressDialog.show();

	} else {
	    KinLog.w("SmartChat::ConversationDetailFragment", "progressDialog == null : cannot show progress dialog");
	}
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
	KinLog.i("SmartChat::ConversationDetailFragment", "onKeyDown: called keyCode: " + keyCode);
	AudioManager audioManager = ((AudioManager) getSystemService(Context.AUDIO_SERVICE));
	switch (keyCode) {
	// Back marks the soft keyboard hidden first. Before KitKat, an open emoji panel is closed and
	// the key consumed, so the activity stays. On KitKat the emoji switch button is hidden and
	// back goes on to the default handling.
	case KeyEvent.KEYCODE_BACK:
	    KinLog.i("SmartChat::ConversationDetailFragment", "onKeyDown: KEYCODE_BACK");
	    isSoftKBVisible = false;
	    if (!UIUtils.hasKitKat()) {
		if (helper.isEmojiKeyboardVisible() || isEmojiVisible) {
		    helper.hideEmojiKeyboard();
		    isEmojiVisible = false;
			switchKeyboardButton.setVisibility(View.VISIBLE);
			switchKeyboardButton.setImageDrawable(getResources().getDrawable(
	    			R.drawable.switch_keyboard_emoticon_imageview));
		    return true;
		}
	    } else {
		KinLog.i("SmartChat::ConversationDetailFragment", "This is Kit Kat device donot show Emoticons icon");
		switchKeyboardButton.setVisibility(View.GONE);
	    }
	    break;
	case KeyEvent.KEYCODE_MENU:
	    showOptionMenu();
	    break;
	case KeyEvent.KEYCODE_VOLUME_UP:
	    KinLog.i("SmartChat::ConversationDetailFragment", "onKeyDown: Volume UP trigger");
	    // During an active session the volume keys change the voice call stream and are consumed;
	    // otherwise they get the default handling.
	    if (AVChat.isActiveSession()) {
		audioManager.adjustStreamVolume(AudioManager.STREAM_VOICE_CALL, AudioManager.ADJUST_RAISE,
			AudioManager.FLAG_SHOW_UI);
		return true;
	    }
	    break;
	case KeyEvent.KEYCODE_VOLUME_DOWN:
	    KinLog.i("SmartChat::ConversationDetailFragment", "onKeyDown: Volume down trigger");
	    if (AVChat.isActiveSession()) {
		audioManager.adjustStreamVolume(AudioManager.STREAM_VOICE_CALL, AudioManager.ADJUST_LOWER,
			AudioManager.FLAG_SHOW_UI);
		return true;
	    }
	    break;
	}

	return super.onKeyDown(keyCode, event);
    }

    @SuppressWarnings("deprecation")
    private void setSendImage() {
	KinLog.d("SmartChat::ConversationDetailFragment", "setSendImage()");
	sendButton.setImageResource(R.drawable.button_send_sms_bg);
    }

    private void setTextHintEllo() {
	KinLog.d("SmartChat::ConversationDetailFragment", "setTextHintEllo()");
	// The WiFi hint needs a registration result with WiFi SMS, a registered app and IP calling
	// off; otherwise the SMS hint is used.
	if (RegistrationRulesUtil.FeatureTagTypeForRegRes.isRegResWithWiFiSms && NgnSipService.isAppRegistered
		&& !FeaturesUtil.isIPCallingEnabled()) {
	    KinLog.d("SmartChat::ConversationDetailFragment", "setTextHintEllo() set hint text_message_hint_wifi");
	    typeMessage.setHint(R.string.text_message_hint_wifi);
	} else {
	    KinLog.d("SmartChat::ConversationDetailFragment", "setTextHintEllo() set hint text_message_hint");
	    typeMessage.setHint(R.string.text_sms_hint);
	}
    }
    
    private void setTransitionText() {
	KinLog.d("SmartChat::ConversationDetailFragment", "setTransitionText()");
	boolean isGroupMessaging = NgnEngine.getInstance().getConfigurationService()
		.getBoolean("MMS_GROUP_MMS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry",
			true);
	KinLog.d("SmartChat::ConversationDetailFragment", "isGroupMessaging : " + isGroupMessaging + " hasAttachment : " + hasAttachment);
	// With an attachment, the MMS hint and transition text are used whether or not group messaging
	// is on. The group MMS setting defaults to true.
	if (isGroupMessaging && hasAttachment) {
	    typeMessage.setHint(R.string.text_mms_hint);
	    transitionText.setText(R.string.transition_text_mms);
	} else {

	    if (hasAttachment) {
		typeMessage.setHint(R.string.text_mms_hint);
		transitionText.setText(R.string.transition_text_mms);
	    } else {
		setTextHintEllo();
		transitionText.setText(R.string.transition_text_sms);
	    }
	}
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
	super.onWindowFocusChanged(hasFocus);
	KinLog.i("SmartChat::ConversationDetailFragment", "Return onWindowFocusChanged, hasFocus: " + hasFocus + " isSoftKBVisible:" + isSoftKBVisible
		+ " isEmojiVisible:" + isEmojiVisible);
	ConversationListUtil.resetItemClickable();
	if (hasFocus && (isSoftKBVisible || isEmojiVisible)) {
	    KinLog.i("SmartChat::ConversationDetailFragment", "onWindowFocusChanged");
	    // Runs 200 ms later. It requests focus and sends a synthetic down/up tap at (0,0), then
	    // puts the caret at the end. Before KitKat, an open emoji panel is then closed and the
	    // keyboard switch button updated.
	    editText.postDelayed(new Runnable() {
		public void run() {
		    editText.requestFocus();
		    editText.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(),
			    SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, 0, 0));
		    editText.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(),
			    SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0));
		    int position = editText.length();
		    Editable eText = editText.getText();
		    Selection.setSelection(eText, position);

		    textMessageAttachment.setTag(false);
		    typeMessage.setTag(false);
		    if ((!UIUtils.hasKitKat() && isEmojiVisible)) {
			KinLog.d("SmartChat::ConversationDetailFragment", "isEmojiVisible so hide it");
			helper.hideEmojiKeyboardHandler();
			isEmojiVisible = false;
			switchKeyboardAction();
		    } else {
			KinLog.i("SmartChat::ConversationDetailFragment", "onWindowFocusChanged : isEmojiKeyboardVisible false");
		    }
		}
	    }, 200L);
	} else {
	    KinLog.i("SmartChat::ConversationDetailFragment", "Return onWindowFocusChanged, hasFocus false");
	}
    }

    // editText tracks the field currently being typed in. The emoji helper is retargeted only
    // before KitKat, where the emoji keyboard is used.
    private void changeETReference(EditTextBackEvent et) {
	editText = et;
	if (!UIUtils.hasKitKat()) {
	    helper.updateTargetEditText(et);
	} else {
	    KinLog.i("SmartChat::ConversationDetailFragment", "This is Kit Kat device");
	}
    }

}

package com.sellalor.wificall.ui;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.sellalor.wificall.R;
import com.sellalor.wificall.message.DraftMessageResultReceiver;
import com.selnevan.ello.activation.dto.KinLog;
import com.selnevan.ello.analytics.AnalyticsUtil;
import com.selnevan.ello.ngn.NgnApplication;
import com.selnevan.ello.ngn.NgnEngine;
import com.selnevan.ello.ngn.model.NgnConversationDetail;
import com.selnevan.ello.ngn.model.NgnPhoneNumber;
import com.selnevan.ello.ngn.services.impl.NgnNetworkService;
import com.selnevan.ello.ngn.services.impl.NgnSipService;
import com.selnevan.ello.ngn.utils.NgnMsrpUtil;
import com.selnevan.ello.services.messaging.util.IxvoliaMessagingUtil;
import com.selnevan.ello.ui.model.AttachmentInfo;
import com.selnevan.ello.ui.model.IAttachmentModel;
import com.selnevan.ello.ui.model.ImageAttachmentModel;
import com.selnevan.ello.ui.util.AVChat;
import com.selnevan.ello.ui.util.ExceedMessageSizeException;
import com.selnevan.ello.ui.util.FeaturesUtil;
import com.selnevan.ello.ui.util.RegistrationRulesUtil;
import com.selnevan.ello.ui.util.UIUtils;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

@SuppressLint({ "ValidFragment", "NewApi" })
public class ConversationDetailFragment extends FragmentActivity implements View.OnClickListener, DraftMessageResultReceiver.DraftResultReceiver {

	// Fields
	public static String nonContactNumber = null;

	private boolean hasAttachment = false;
	private boolean isCompressInProgress = false;

	private EditTextBackEvent typeMessage = null;

	private ImageView attachedThumbnail = null;
	private FrameLayout mAttachmentLayout = null;
	private ImageView mVideoPlayIcon = null;
	private EditTextBackEvent textMessageAttachment = null;
	private int contactId = -1;

	private List<NgnPhoneNumber> numberList = null;
	private IAttachmentModel mAttachmentModel = null;
	private int mThreadId = -1;

	// Click handling for the send button. It sends, calls, or shows a toast depending on
	// registration, pullback and what is pending in the editor.
	public class SendButtonListner implements View.OnClickListener {

		String mNonContactNumber;
		int mContactId;

		/**
		 * Handler() binds to the Looper of the thread that builds this listener. It throws if that
		 * thread has no Looper.
		 */
		private final Handler sendMMSHandler = new Handler() {
			// Sends the message once the delayed send request arrives
			@Override
			public void handleMessage(Message msg) {
				KinLog.d("SmartChat::ConversationDetailFragment", "sendMMSHandler called : msg.what : " + msg.what);

				// Only what == 11, posted by onClick, triggers a send. Other codes go to the
				// default handling.
				switch (msg.what) {
				case 11: {
					KinLog.i("SmartChat::ConversationDetailFragment", "handleMessage : SEND_MESSAGE");
					// Reads the static nonContactNumber and mThreadId when the message is handled,
					// not the mNonContactNumber captured in the constructor.
					ConversationDetailFragment.this.sendMessage(nonContactNumber, mThreadId);
					break;
				}
				default:
					super.handleMessage(msg);
				}

			}
		};

		public SendButtonListner(String pNonContactNumber, int pContactId) {
			mNonContactNumber = pNonContactNumber;
			mContactId = pContactId;
		}

		@Override
		public void onClick(View v) {
			KinLog.d("SmartChat::ConversationDetailFragment", "onClick() : mNonContactNumber : " + mNonContactNumber + " mContactId : " + mContactId);
			KinLog.i("SmartChat::ConversationDetailFragment", "isSoftKBVisible : " + isSoftKBVisible + "  isEmojiVisible :" + isEmojiVisible + "  isTextInTypeMessage :" + isTextInTypeMessage + "   hasAttachment :" + hasAttachment);
			// Sends at once when registered with Mmtell and there is text but no attachment, or
			// when Mmtell or pullback is off and there is text or an attachment. Any other case
			// falls to the branches below.
			if (RegistrationRulesUtil.FeatureTagTypeForRegRes.isRegResWithMmtell && isTextInTypeMessage && !hasAttachment
					|| (!RegistrationRulesUtil.FeatureTagTypeForRegRes.isRegResWithMmtell || !RegistrationRulesUtil.isPullbackEnabled())
					&& (hasAttachment || isTextInTypeMessage)) {

				sendMessage(nonContactNumber, mThreadId);
			} else if (!RegistrationRulesUtil.FeatureTagTypeForRegRes.isRegResWithMmtell && !RegistrationRulesUtil.isPullbackEnabled()
					|| !hasAttachment && !isTextInTypeMessage) {

				// Nothing to send here. Pending input, a visible keyboard or emoji panel, or
				// Ello-only calling shows a toast. Otherwise the button places a call.
				if (!FeaturesUtil.isWiFiCallingFeatureEnabled(getApplicationContext()) && FeaturesUtil.isElloCallingFeatureEnabled(getApplicationContext()) || isSoftKBVisible || isEmojiVisible || isTextInTypeMessage || hasAttachment) {
					// Alert for attachments not supported.
					Toast.makeText(ConversationDetailFragment.this, getString(R.string.str_attachments_not_supported), Toast.LENGTH_SHORT).show();
				} else {

					// A contact with several numbers calls the number mapped to this thread, not
					// nonContactNumber.
					if ((contactId > 0) && (numberList != null) && (numberList.size() > 1)) {
						KinLog.i("SmartChat::ConversationDetailFragment", "contactId > 0 && numberList != null && numberList.size() > 1");

						// Collect the numbers of numberList without duplicates.
						ArrayList<NgnPhoneNumber> tempNumberList = new ArrayList<NgnPhoneNumber>();
						for (NgnPhoneNumber phnum : numberList) {
							if (!tempNumberList.contains(phnum)) {
								tempNumberList.add(phnum);
							}
						}

						String defaultCallNumber = null;
						if (numberList.size() > 1) {
							try {

								defaultCallNumber = NgnEngine.getInstance().getIxvoliaMessagingService().getAddressFromThreadIdAddressMap(mThreadId);
								KinLog.d("SmartChat::ConversationDetailFragment", "sendMessage multi number defaultCallNumber: " + defaultCallNumber);
							} catch (NumberFormatException nfe) {
								KinLog.w("SmartChat::ConversationDetailFragment", "sendMessage Invalid thread Id so not proceeding.");
								nfe.printStackTrace();
							}
						}

						KinLog.d("SmartChat::ConversationDetailFragment", "defaultCallNumber : " + defaultCallNumber);

						if (defaultCallNumber != null) {
							makeCall(defaultCallNumber);
						}
						// Returns even when no call was made, so the single-number path below is
						// never reached for a multi-number contact.
						return;
					}
					if (nonContactNumber != null) {
						makeCall(nonContactNumber);
					} else {
						Toast.makeText(ConversationDetailFragment.this, getString(R.string.no_contact), Toast.LENGTH_LONG).show();
					}
				}
			} else if (AVChat.isActiveSession() && RegistrationRulesUtil.isPullbackEnabled()) {
				Toast.makeText(ConversationDetailFragment.this, R.string.toast_mms_attachment_during_wifi_call, Toast.LENGTH_SHORT).show();
				KinLog.i("SmartChat::ConversationDetailFragment", "MMS feature is not available during WiFi call.");
			} else {
				KinLog.d("SmartChat::ConversationDetailFragment", "App registered state : " + NgnSipService.isAppRegistered);
				if (NgnSipService.isAppRegistered) {
					int connNetType = NgnNetworkService.getNetworkTypeConnect();
					KinLog.i("SmartChat::ConversationDetailFragment", "connNetType " + connNetType);
					// On KitKat and later the outgoing MMS event is counted only when this is the
					// default SMS app. Earlier versions always count it. Either way it is counted
					// only while registered.
					if (UIUtils.hasKitKat()) {
						if (UIUtils.isDefaultSmsApp()) {
							AnalyticsUtil.onMMSEvent(AnalyticsUtil.EventType.MO, connNetType);
						}
					} else {
						AnalyticsUtil.onMMSEvent(AnalyticsUtil.EventType.MO, connNetType);
					}
				}
				if (Utils.isValidNumber(nonContactNumber)) {
					KinLog.d("SmartChat::ConversationDetailFragment", "Valid number so deregistering");
					RegistrationRulesUtil.onMMSProcessingStarted();
				}
				// Send the message after a short delay
				Message message = sendMMSHandler.obtainMessage(11);
				// The send runs 500 ms later on sendMMSHandler. By then onMMSProcessingStarted has
				// already been called for a valid nonContactNumber.
				sendMMSHandler.sendMessageDelayed(message, 500L);
			}
		}
	}

	private boolean isSoftKBVisible = false;
	private boolean isEmojiVisible = false;

	private AttachmentInfo mAttachmentInfo = null;

	// Pairs a number with its type code.
	public static class DefaultNumber {
		int numberType;
		public String number;

		public DefaultNumber(int type, String num) {
			numberType = type;
			number = num;
		}
	}

	private boolean isTextInTypeMessage = false;

	// Carries one compression job: source URI, destination file, image flag and the loaded model.
	private class ImageCompressionInfo {
		Uri mUri;
		File mFile;
		boolean mIsImage;
		ImageAttachmentModel mModel;

		public ImageCompressionInfo(Uri attachmentUri, File filePath, boolean isImageAttch, ImageAttachmentModel model) {
			mUri = attachmentUri;
			mFile = filePath;
			mIsImage = isImageAttch;
			mModel = model;
		}
	}

	// Input for CreateImageThumbnail. mIsMMSResend and mAttachTypeString choose how the model is
	// built.
	private class DisplayAttachmentInfo {
		Uri mAttachmentUri;
		boolean mIsMMSResend;
		String mAttachTypeString;

		public DisplayAttachmentInfo(String attachTypeString, boolean IsMMSResend, Uri attachmentUri) {
			mAttachmentUri = attachmentUri;
			mIsMMSResend = IsMMSResend;
			mAttachTypeString = attachTypeString;
			KinLog.i("SmartChat::ConversationDetailFragment", "DisplayAttachmentInfo: mAttachmentUri=" + mAttachmentUri + " mIsMMSResend=" + mIsMMSResend + " mAttachTypeString= " + mAttachTypeString);
		}
	}

	/**
	 * Asynchronous task that loads the image attachment in background and
	 * shows its thumbnail, compressing the image when it is too large for MMS.
	 */
	private class CreateImageThumbnail extends AsyncTask<DisplayAttachmentInfo, Void, ImageAttachmentModel> {

		Uri attachUri = null;
		boolean getFrmRcsPath = false;

		@Override
		protected void onPostExecute(final ImageAttachmentModel result) {

			KinLog.i("SmartChat::ConversationDetailFragment", "CreateImageThumbnail: onPostExecute() ");
			// Sent before the result is checked, so the 9 posted in onPreExecute is always
			// followed by 10, even when the attachment is rejected.
			progressDialogHandler.sendMessage(progressDialogHandler.obtainMessage(10));
			String contentType = result.getAttachmentContentType();
			final Bitmap bitmap = result.getAttachmentBitmap();
			KinLog.i("SmartChat::ConversationDetailFragment", "contentType : " + contentType + " isImage : " + ImageAttachmentModel.isImageType(contentType) + " size : " + result.getAttachmentSize() + " bitmap : " + bitmap);

			if (contentType != null && ImageAttachmentModel.isImageType(contentType) && result.getAttachmentSize() > 0 && bitmap != null) {

				mAttachmentModel = result;
				createOrReplaceAttachment(result);
				final FrameLayout.LayoutParams layoutParams;
				int imageWidth, imageHeight;

				int maxWidth = UIUtils.getDeviceScaledWidth(ConversationDetailFragment.this);
				int maxHeight = UIUtils.getDeviceScaledHeight(ConversationDetailFragment.this);

				imageWidth = bitmap.getWidth();
				imageHeight = bitmap.getHeight();

				int targetImageWidth;
				int targetImageHeight;

				// Scale the thumbnail to the device width or height, keeping
				// the aspect ratio
				if (imageWidth > imageHeight) {
					targetImageWidth = maxWidth;
					targetImageHeight = (imageHeight * maxWidth) / imageWidth;
				} else {
					targetImageHeight = maxHeight;
					targetImageWidth = (imageWidth * maxHeight) / imageHeight;
				}

				KinLog.d("SmartChat::ConversationDetailFragment", "imageWidth : " + imageWidth + " imageHeight : " + imageHeight + " targetImageWidth : " + targetImageWidth + " targetImageHeight : " + targetImageHeight);
				layoutParams = new FrameLayout.LayoutParams(targetImageWidth, targetImageHeight);
				attachedThumbnail.setLayoutParams(layoutParams);
				attachedThumbnail.setImageBitmap(bitmap);
				attachedThumbnail.setBackgroundResource(R.drawable.attachment_imageview_normal);

				// Show the textMessageAttachment which can handle the
				// attachments
				// as well as images.

				if (typeMessage != null) {
					typeMessage.setVisibility(View.GONE);

					// Moves typed text into the attachment editor before typeMessage is hidden, so
					// the text is kept.
					if (!typeMessage.getText().toString().isEmpty() && textMessageAttachment != null) {
						textMessageAttachment.setText(typeMessage.getText());
						typeMessage.setText("");
					}

				}

				if (textMessageAttachment != null) {
					textMessageAttachment.setVisibility(View.VISIBLE);
					changeETReference(textMessageAttachment);
				}

				if (mVideoPlayIcon != null)
					mVideoPlayIcon.setVisibility(View.GONE);
				if (mAttachmentLayout != null) {
					mAttachmentLayout.setVisibility(View.VISIBLE);
					mAttachmentLayout.setOnLongClickListener(new View.OnLongClickListener() {

						@Override
						public boolean onLongClick(View v) {
							Intent it = new Intent(Intent.ACTION_VIEW);
							// attachUri was set in doInBackground, which has finished before
							// onPostExecute runs.
							it.setDataAndType(attachUri, result.getAttachmentContentType());
							try {
								startActivity(it);
							} catch (ActivityNotFoundException ex) {
								KinLog.e("SmartChat::ConversationDetailFragment", "Could not display image : " + ex.toString());
								Toast.makeText(ConversationDetailFragment.this, getText(R.string.toast_activity_not_found), Toast.LENGTH_SHORT).show();
							}
							return true;
						}
					});
					// The default limit of 307200 (300 × 1024) applies when no setting exists. It
					// is compared with getAttachmentSize.
					int mmsMaxFileSize = NgnEngine.getInstance().getConfigurationService().getInt("MMS_MAX_FILE_SIZE_CONFIG_SETTINGS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", 307200);
					KinLog.d("SmartChat::ConversationDetailFragment", "result.getAttachmentSize() : " + result.getAttachmentSize());
					// Oversized images are copied and compressed into app storage.
					// isCompressInProgress stays true, and the send button is not refreshed until
					// CompressImageTask finishes.
					if (result.getAttachmentSize() > mmsMaxFileSize) {
						String suffix = null;
						String dirPath = null;
						String fileName = null;
						File filePathDest = null;

						// "image/png" gives "png". If there is no "/", indexOf returns -1 and the
						// whole content type becomes the suffix.
						int index = contentType.indexOf("/");
						suffix = contentType.substring(index + 1, contentType.length());
						long timeStamp = NgnMsrpUtil.getCurrentTimeMillis();

						KinLog.d("SmartChat::ConversationDetailFragment", "contentType = " + contentType + " fileExtension = " + suffix);

						dirPath = getFilesDir().getAbsolutePath() + File.separator + "RCSAttachment";
						KinLog.d("SmartChat::ConversationDetailFragment", "getAbsolutePath = " + getFilesDir().getAbsolutePath() + " dirPath = " + dirPath);

						File projDir = new File(dirPath);
						if (!projDir.exists()) {
							projDir.mkdirs();
						} else {
							KinLog.i("SmartChat::ConversationDetailFragment", "directory already exists");
						}

						// Names the file from the current millis, e.g. 123456 gives "123456.png".
						// Two compressions in the same millisecond map to the same path.
						fileName = new StringBuilder(String.valueOf(timeStamp)).append(".").append(suffix).toString();
						// mAttachmentInfo must already be set when an oversized image arrives.
						mAttachmentInfo.mAttachmentImagePath = projDir + "/" + fileName;
						KinLog.d("SmartChat::ConversationDetailFragment", "mAttachmentInfo.mAttachmentImagePath  : " + mAttachmentInfo.mAttachmentImagePath);

						filePathDest = new File(mAttachmentInfo.mAttachmentImagePath);
						ImageCompressionInfo messageInfo = new ImageCompressionInfo(attachUri, filePathDest, true, result);
						CompressImageTask asyncTask = new CompressImageTask();
						asyncTask.execute(messageInfo);
						isCompressInProgress = true;
					} else {
						isCompressInProgress = false;
						updateSendButton();
						KinLog.i("SmartChat::ConversationDetailFragment", "doInBackground size of the image = " + result.getAttachmentSize());
					}
				}

			} else {
				KinLog.w("SmartChat::ConversationDetailFragment", "The ImageAttachmentModel is null");
				Toast.makeText(ConversationDetailFragment.this, R.string.toast_file_not_supported, Toast.LENGTH_SHORT).show();
				isCompressInProgress = false;
				updateSendButton();
			}

			super.onPostExecute(result);
		}

		@Override
		protected ImageAttachmentModel doInBackground(DisplayAttachmentInfo... params) {
			KinLog.i("SmartChat::ConversationDetailFragment", "CreateImageThumbnail : doInBackground()");
			ImageAttachmentModel attachmentModel;
			attachUri = params[0].mAttachmentUri;
			// A resend builds the model from the URI's last path segment. A new attachment with a
			// known type uses the full URI and sets getFrmRcsPath. A null type uses the URI alone.
			if (params[0].mAttachTypeString != null) {
				if (params[0].mIsMMSResend) {
					KinLog.i("SmartChat::ConversationDetailFragment", "Resend the MMS message");
					attachmentModel = new ImageAttachmentModel(ConversationDetailFragment.this, params[0].mAttachmentUri.getLastPathSegment(), params[0].mAttachTypeString);
				} else {
					attachmentModel = new ImageAttachmentModel(ConversationDetailFragment.this, params[0].mAttachmentUri, params[0].mAttachTypeString);
					getFrmRcsPath = true;
				}

			} else {
				attachmentModel = new ImageAttachmentModel(ConversationDetailFragment.this, params[0].mAttachmentUri);

			}
			return attachmentModel;

		}

		@Override
		protected void onPreExecute() {
			KinLog.i("SmartChat::ConversationDetailFragment", "CreateImageThumbnail: onPreExecute() ");
			// Marks work in progress as soon as loading starts. onPostExecute clears it for small
			// or rejected images.
			isCompressInProgress = true;
			progressDialogHandler.sendMessage(progressDialogHandler.obtainMessage(9));
			super.onPreExecute();
		}

	}

	// Copies an oversized image to its destination file off the UI thread. Returns false only when
	// the copy exceeds the message size.
	private class CompressImageTask extends AsyncTask<ImageCompressionInfo, Void, Boolean> {
		@Override
		protected Boolean doInBackground(ImageCompressionInfo... params) {

			// A null source URI counts as success without copying anything.
			if (params[0].mUri != null) {
				KinLog.d("SmartChat::ConversationDetailFragment", " doInBackground params[0].mFile = " + params[0].mFile);
				try {
					params[0].mModel.copyFile(ConversationDetailFragment.this, params[0].mUri, params[0].mFile, params[0].mIsImage);
				} catch (ExceedMessageSizeException e) {
					return false;
				}
			}
			return true;
		}

		@Override
		protected void onPreExecute() {
			KinLog.i("SmartChat::ConversationDetailFragment", " doInBackground onPreExecute(): ");
			isCompressInProgress = true;
			Toast instructionToast = Toast.makeText(ConversationDetailFragment.this, R.string.toast_compression_inprogress, Toast.LENGTH_LONG);
			// The toast is centered instead of using its default position while the keyboard or
			// emoji panel is shown.
			if ((isSoftKBVisible) || (isEmojiVisible)) {

				instructionToast.setGravity(Gravity.CENTER, 0, 0);
			}
			instructionToast.show();
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (result) {
				KinLog.i("SmartChat::ConversationDetailFragment", " Image comprssed successfully ");
				updateShareButton();
			} else {
				Toast instructionToast = Toast.makeText(ConversationDetailFragment.this, R.string.toast_compression_fail, Toast.LENGTH_LONG);
				if ((isSoftKBVisible) || (isEmojiVisible)) {

					instructionToast.setGravity(Gravity.CENTER, 0, 0);
				}
				instructionToast.show();
				// On failure the attachment is dropped rather than left oversized.
				removeAttachment();
			}

			// Cleared on both outcomes, then the send button is recomputed from the new state.
			isCompressInProgress = false;
			updateSendButton();
			Toast.makeText(NgnApplication.getContext(), R.string.toast_converting_to_mm_message, Toast.LENGTH_SHORT).show();
			super.onPostExecute(result);
		}
	}

	/**
	 * Handler that marks the conversation's messages as read
	 */
	private class MarkAsReadHandler extends Handler {

		public MarkAsReadHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			NgnEngine.getInstance().getIxvoliaMessagingService().markMessagesAsRead(contactId, getCDVUri(), mThreadId);
			KinLog.i("SmartChat::ConversationDetailFragment", "marked message as read conversationdetail");
			IxvoliaMessagingUtil.sendNotificationUpdateBroacast(false, false);
		}
	}

	// A named worker that runs processMessageThumbnailAsync off the UI thread.
	class ThumbnailCacheThread extends Thread {
		public ThumbnailCacheThread() {
			super("ThumbnailCacheThread");
		}

		@Override
		public void run() {
			processMessageThumbnailAsync();
		}
	}

	protected interface ResendMessageClickListener {
		void onResendMessageClick(NgnConversationDetail cd);
	}

}

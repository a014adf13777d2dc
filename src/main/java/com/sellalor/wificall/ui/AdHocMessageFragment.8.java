package com.sellalor.wificall.ui;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.telephony.PhoneNumberUtils;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.i18n.phonenumbers.AsYouTypeFormatter;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.sellalor.wificall.R;
import com.sellalor.wificall.ui.adhoc.custom.views.BubbleEditText;
import com.sellalor.wificall.ui.factory.DialogFactory;
import com.selnevan.ello.activation.dto.KinLog;
import com.selnevan.ello.ngn.NgnApplication;
import com.selnevan.ello.ngn.NgnEngine;
import com.selnevan.ello.ngn.model.NgnPhoneNumber;
import com.selnevan.ello.ngn.utils.NgnMsrpUtil;
import com.selnevan.ello.ui.model.AttachmentInfo;
import com.selnevan.ello.ui.model.ImageAttachmentModel;
import com.selnevan.ello.ui.util.ExceedMessageSizeException;
import com.selnevan.ello.ui.util.UIUtils;

import java.io.File;

public class AdHocMessageFragment extends FragmentActivity implements View.OnClickListener, BubbleEditText.TokenListener
{
	/**
	 * Holds the current discard dialog so that both button listeners dismiss the one they belong
	 * to.
	 */
	AlertDialog dialog;
	private EditTextBackEvent typeTextMsg = null;
	private EditTextBackEvent typeTextMsgAttach = null;	
	private boolean hasAttachment = false;
	private AttachmentInfo mAttachmentInfo = null;
	private boolean isSoftKBVisible = false;
	private boolean isEmojiVisible = false;
	private boolean isCompressInProgress = false;
	private boolean isMMSToastAlreadyShown;
	private ImageView attachedThumbnail = null;
	private AddHocMessageListAdapter mAddHocMessageListAdapter;
	
	private Handler mHandler = new Handler();
	Runnable mSearchTask = new Runnable() {
			
		@Override
		public void run() {
			mSearchNumberFormattingTextWatcher.performSearch();
			}
	};
	private void handleDiscardEvent() {
		KinLog.d("SmartChat::AdHocMessageFrraagment", "Enter showDiscardDialog..");

		// The discard dialog appears only if either field holds text or an attachment exists.
		// Otherwise the activity simply finishes.
		String str = typeTextMsg.getText().toString() + typeTextMsgAttach.getText().toString();
		if ((str == null || str.isEmpty()) && hasAttachment == false){

			finish();
		} else {
			View.OnClickListener okBtnListner = new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					dialog.dismiss();
					finish();
				}
			};
			View.OnClickListener cancelBtnListner = new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					dialog.dismiss();
				}
			};
			dialog = (AlertDialog) DialogFactory.dialogWithTwoButtons(this, 
					getResources().getString(R.string.str_discard_dialog_title), 
					getResources().getString(R.string.str_discard_dialog_message), 
					okBtnListner, cancelBtnListner, 0, R.string.str_discard_dialog_ok_btn, R.string.str_discard_dialog_cancel_btn);
			dialog.show();
		}
	}

	private class ImageCompressionInfo{
		Uri mUri;
		File mFile;
		boolean mIsImage;
		ImageAttachmentModel mModel;
		public ImageCompressionInfo(Uri attachmentUri, File filePath, boolean isImageAttch, ImageAttachmentModel model){
			mUri = attachmentUri;
			mFile = filePath;
			mIsImage = isImageAttch;
			mModel = model;
		}
	}

	/**
	 * Copies the attachment into the destination file off the UI thread. The result is false only
	 * when the size limit is exceeded.
	 */
	private class CompressImageTask extends AsyncTask<ImageCompressionInfo, Void, Boolean>{
		@Override
		protected Boolean doInBackground(ImageCompressionInfo... params) {
			// A null URI skips the copy and still reports success.
			if(params[0].mUri != null){//copy the file..
				KinLog.d("SmartChat::AdHocMessageFrraagment", " doInBackground params[0].mFile = " + params[0].mFile);
				try{
					ImageAttachmentModel model = params[0].mModel;
					model.copyFile(AdHocMessageFragment.this, params[0].mUri, params[0].mFile, params[0].mIsImage);
				}catch (ExceedMessageSizeException e) {
					return false;
				}
			}
			return true;
		}
		@Override
		protected void onPreExecute() {
			KinLog.i("SmartChat::AdHocMessageFrraagment", " doInBackground onPreExecute(): ");
			isCompressInProgress = true;
			Toast lToast = Toast.makeText(AdHocMessageFragment.this, R.string.toast_compression_inprogress, Toast.LENGTH_LONG);
			// The toast is centred while the keyboard or emoji panel is showing.
			if(isSoftKBVisible || isEmojiVisible){
				lToast.setGravity(Gravity.CENTER, 0, 0);
			}
			lToast.show();
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if(result){
				KinLog.i("SmartChat::AdHocMessageFrraagment", " Image comprssed successfully ");
				updateShareButton();

			} else {
				Toast lToast = Toast.makeText(AdHocMessageFragment.this, R.string.toast_compression_fail, Toast.LENGTH_LONG);
				if(isSoftKBVisible || isEmojiVisible){
					lToast.setGravity(Gravity.CENTER, 0, 0);
				}
				lToast.show();
				removeAttachment();
			}
			// Cleared before updateSendButton so the button reflects the finished compression.
			isCompressInProgress =false;
			updateSendButton();
			// The conversion toast appears at most once per activity instance, after both success
			// and failure.
			if(!isMMSToastAlreadyShown){
				Toast.makeText(NgnApplication.getContext(), R.string.toast_converting_to_mm_message, Toast.LENGTH_SHORT).show();
				isMMSToastAlreadyShown = true;
			}
			super.onPostExecute(result);
		}
	}
	private class DisplayAttachmentInfo{
		Uri mAttachmentUri;

		public DisplayAttachmentInfo(Uri attachmentUri){
			mAttachmentUri = attachmentUri;
			KinLog.i("SmartChat::AdHocMessageFrraagment", "DisplayAttachmentInfo: mAttachmentUri : " +mAttachmentUri);
		}
	}
	/**
	 * Builds the attachment model off the UI thread, then shows the thumbnail and decides whether
	 * to compress.
	 */
	private class CreateImageThumbnail extends AsyncTask<DisplayAttachmentInfo, Void, ImageAttachmentModel>{
		Uri attachUri = null;
		@Override
		protected ImageAttachmentModel doInBackground(DisplayAttachmentInfo... params) {
			KinLog.i("SmartChat::AdHocMessageFrraagment", "CreateImageThumbnail: doInBackground()");
			// Saved for onPostExecute and the long-click viewer. AsyncTask runs doInBackground
			// before onPostExecute.
			attachUri = params[0].mAttachmentUri;
			ImageAttachmentModel imageAttachmentModel = new ImageAttachmentModel(AdHocMessageFragment.this, params[0].mAttachmentUri);
			return imageAttachmentModel;
		}

		@Override
		protected void onPreExecute() {
			KinLog.i("SmartChat::AdHocMessageFrraagment", "CreateImageThumbnail: onPreExecute() ");
			isCompressInProgress = true;
			// Paired with the 101 message sent at the start of onPostExecute.
			progressDialogHandler.sendMessage(progressDialogHandler.obtainMessage(100));
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(final ImageAttachmentModel result) {
			KinLog.i("SmartChat::AdHocMessageFrraagment", "CreateImageThumbnail: onPostExecute() ");
			progressDialogHandler.sendMessage(progressDialogHandler.obtainMessage(101));
			ImageView attachedThumbnail = (ImageView) findViewById(R.id.attached_thumbnail);
			ImageView mVideoPlayIcon = (ImageView) findViewById(R.id.video_play_icon);
			FrameLayout mAttachmentLayout = (FrameLayout) findViewById(R.id.attachment_layout);
			String contentType = result.getAttachmentContentType();
			Bitmap bitmap = result.getAttachmentBitmap();
			// The attachment is accepted only if it is an image type with a positive size and a
			// decoded bitmap. Otherwise the file is reported as unsupported.
			if( (contentType != null) && (ImageAttachmentModel.isImageType(contentType)) && 
					(result.getAttachmentSize() > 0)  && (bitmap != null) ) {
				createOrReplaceAttachment(result);
				int deviceScaledWidth = UIUtils.getDeviceScaledWidth(AdHocMessageFragment.this);
				int deviceScaledHeight = UIUtils.getDeviceScaledHeight(AdHocMessageFragment.this);

				int imageWidth = bitmap.getWidth();
				int imageHeight = bitmap.getHeight();
				int targetImageWidth = imageWidth;
				int targetImageHeight = imageHeight;

				if(imageWidth > imageHeight){
					targetImageWidth = deviceScaledWidth;
					// Keeps the aspect ratio by multiplying before dividing. For example,
					// 1600x1200 with a scaled width of 720 gives a height of 1200*720/1600 = 540.
					// Square images take the else branch and are fitted to the height.
					targetImageHeight = (imageHeight * targetImageWidth / imageWidth) ;
				} else {
					targetImageHeight = deviceScaledHeight;
					targetImageWidth = (imageWidth * targetImageHeight / imageHeight) ;
				}
				KinLog.d("SmartChat::AdHocMessageFrraagment", "imageWidth : " + imageWidth + " imageHeight : " + imageHeight 
						+ " targetImageWidth : " + targetImageWidth + " targetImageHeight : " + targetImageHeight);

				FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(targetImageWidth, targetImageHeight);
				attachedThumbnail.setLayoutParams(layoutParams);
				attachedThumbnail.setImageBitmap(bitmap);
				attachedThumbnail.setBackgroundResource(R.drawable.attachment_imageview_normal);

				if(typeTextMsg!=null){
					typeTextMsg.setVisibility(View.GONE);
					// Text typed before attaching moves into the attachment field, and the plain
					// field is emptied.
					if(!typeTextMsg.getText().toString().isEmpty()){
						if(typeTextMsgAttach!=null){
							typeTextMsgAttach.setText(typeTextMsg.getText());
							typeTextMsg.setText("");
						}
					}
				}
				if(typeTextMsgAttach!=null){
					typeTextMsgAttach.setVisibility(View.VISIBLE);
					changeETReference(typeTextMsgAttach);
				}

				if(mVideoPlayIcon!=null){
					mVideoPlayIcon.setVisibility(View.GONE);
				}
				if(mAttachmentLayout!=null){
					mAttachmentLayout.setVisibility(View.VISIBLE);
					mAttachmentLayout.setOnLongClickListener(new View.OnLongClickListener() {

						@Override
						public boolean onLongClick(View arg0) {
							Intent it = new Intent(Intent.ACTION_VIEW);
							it.setDataAndType(attachUri, result.getAttachmentContentType());
							try {
								startActivity(it);
							} catch (ActivityNotFoundException ex) {
								KinLog.e("SmartChat::AdHocMessageFrraagment", "Could not display image : " + ex.toString());
								Toast.makeText(AdHocMessageFragment.this, getText(R.string.toast_activity_not_found), Toast.LENGTH_SHORT).show();
							}
							// The long click is consumed even when no viewer activity exists.
							return true;
						}
					});					
					/**
					 *  compress the image if size of the attachment is
					 *  greater than the max file size config setting
					 */
					int mmsMaxFileSize = NgnEngine.getInstance().getConfigurationService()
							.getInt("MMS_MAX_FILE_SIZE_CONFIG_SETTINGS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", 
									307200);
					KinLog.d("SmartChat::AdHocMessageFrraagment", "result.getAttachmentSize() : " + result.getAttachmentSize());
					// Compression runs only above the configured limit. The default of 307200
					// bytes (300 * 1024) applies when the setting is absent, so an attachment of
					// exactly the limit is kept as is.
					if(result.getAttachmentSize() > mmsMaxFileSize){
						// Takes the extension from the MIME subtype, e.g. "image/jpeg" gives
						// "jpeg". Without a '/', indexOf returns -1 and the whole content type is
						// used.
						String fileExtension = contentType.substring(contentType.indexOf("/")+1, contentType.length());
						long timestamp = NgnMsrpUtil.getCurrentTimeMillis();
						KinLog.d("SmartChat::AdHocMessageFrraagment", "contentType = " + contentType + " fileExtension = " + fileExtension);
						String dir = getFilesDir().getAbsolutePath()
								+ File.separator
								+ "RCSAttachment";
						KinLog.d("SmartChat::AdHocMessageFrraagment", "getAbsolutePath = " + getFilesDir().getAbsolutePath() + " dirPath = " + dir);
						File projDir = new File(dir);
						if (!projDir.exists()) {
							projDir.mkdirs();
						} else {
							KinLog.i("SmartChat::AdHocMessageFrraagment", "directory already exists");							
						}
						// The file name is the current time in milliseconds plus the extension,
						// inside the RCSAttachment directory of internal storage.
						String fileName = timestamp + "." + fileExtension;
						mAttachmentInfo.mAttachmentImagePath = projDir+"/"+fileName;
						KinLog.d("SmartChat::AdHocMessageFrraagment", "mAttachmentInfo.mAttachmentImagePath  : " + mAttachmentInfo.mAttachmentImagePath);

						File filePathDest =  new File (mAttachmentInfo.mAttachmentImagePath);
						ImageCompressionInfo messageInfo = new ImageCompressionInfo(attachUri, filePathDest, true, result);
						CompressImageTask asyncTask = new CompressImageTask();
						asyncTask.execute(new ImageCompressionInfo[]{messageInfo});
						// Stays true until CompressImageTask.onPostExecute clears it. The send
						// button is not refreshed here, so it keeps its state while compression
						// runs.
						isCompressInProgress = true;
					} else {
						isCompressInProgress = false;
						updateSendButton();
						KinLog.i("SmartChat::AdHocMessageFrraagment","doInBackground size of the image = " + result.getAttachmentSize());
					}					
				}
			} else {
				KinLog.w("SmartChat::AdHocMessageFrraagment","The ImageAttachmentModel is null");
				Toast.makeText(AdHocMessageFragment.this, R.string.toast_file_not_supported, Toast.LENGTH_SHORT).show();
				isCompressInProgress = false;
				updateSendButton();
			}
			super.onPostExecute(result);
		}
	}
	private class SearchNumberFormattingTextWatcher implements TextWatcher{

		public static final String TAG = "SmartChat:SearchNumberFormattingTextWatcher";
		private final AsYouTypeFormatter mFormatter;
		private boolean mSelfChange = false;
		private boolean mStopFormatting;
		private Editable searchText;

		public SearchNumberFormattingTextWatcher(String countryCode) {
			KinLog.i(TAG, "SearchNumberFormattingTextWatcher called : countryCode = " + countryCode);
			// A null region is rejected before the formatter is requested.
			if (countryCode == null) {
				throw new IllegalArgumentException();
			}
			mFormatter = PhoneNumberUtil.getInstance().getAsYouTypeFormatter(countryCode);
		}

		public SearchNumberFormattingTextWatcher() {
			this(NgnPhoneNumber.getCountryRegionCode());
			KinLog.i(TAG, "SearchNumberFormattingTextWatcher called");
		}	

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			KinLog.i(TAG, "SearchNumberFormattingTextWatcher : beforeTextChanged >"+s);
			if (mSelfChange || mStopFormatting) {
				KinLog.i(TAG, "SearchNumberFormattingTextWatcher : beforeTextChanged > return = " + mSelfChange + " - " + mStopFormatting);
				return;
			}
			// In beforeTextChanged, count is the number of characters about to be replaced.
			// Deleting or overwriting a separator stops formatting.
			if (count > 0 && hasSeparator(s, start, count)) {
				KinLog.i(TAG, "SearchNumberFormattingTextWatcher : beforeTextChanged > mStopFormatting");
				stopFormatting();
			}
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			KinLog.i(TAG, "SearchNumberFormattingTextWatcher : onTextChanged >"+s);
			if (mSelfChange || mStopFormatting) {
				KinLog.i(TAG, "SearchNumberFormattingTextWatcher : onTextChanged > return");
				return;
			}
			// Here count is the number of characters just inserted. Typing or pasting a separator
			// stops formatting.
			if (count > 0 && hasSeparator(s, start, count)) {
				KinLog.i(TAG, "SearchNumberFormattingTextWatcher : onTextChanged > mStopFormatting");
				stopFormatting();
			}
		}

		@Override
		public synchronized void afterTextChanged(Editable s) {
			searchText = s;
			// Debounce: run the search once typing pauses
			mHandler.removeCallbacks(mSearchTask);
			mHandler.postDelayed(mSearchTask, 200);
		}

		/**
		 * Each non-separator is fed to the formatter one step late. This lets the cursor flag
		 * raised at curIndex attach to the last digit at or before the cursor. For "12-3" with
		 * cursor 3, curIndex 2 is the '-', so '2' is input with its position remembered. Returns
		 * null when s has no non-separator characters.
		 */
		private String reformat(CharSequence s, int cursor) {
			// The index of char to the left of the cursor.
			// e.g. if cursor is 0, curIndex is -1
			int curIndex = cursor - 1;
			String formatted = null;
			mFormatter.clear();
			char lastNonSeparator = 0;
			boolean hasCursor = false;
			int len = s.length();
			for (int i = 0; i < len; i++) {
				char c = s.charAt(i);
				if (PhoneNumberUtils.isNonSeparator(c)) {
					if (lastNonSeparator != 0) {
						formatted = getFormattedNumber(lastNonSeparator, hasCursor);
						hasCursor = false;
					}
					lastNonSeparator = c;
				}
				if (i == curIndex)
					hasCursor = true;
			}
			if (lastNonSeparator != 0) {
				formatted = getFormattedNumber(lastNonSeparator, hasCursor);
			}
			return formatted;
		}

		private String getFormattedNumber(char lastNonSeparator, boolean hasCursor) {
			return hasCursor ? mFormatter.inputDigitAndRememberPosition(lastNonSeparator)
					: mFormatter.inputDigit(lastNonSeparator);
		}

		private void stopFormatting() {
		}	

		/**
		 * Scans the half-open range [start, start + count) of s.
		 */
		private boolean hasSeparator(final CharSequence s, final int start, final int count) {
			for (int i = start; i < start + count; i++) {
				char c = s.charAt(i);
				if (!PhoneNumberUtils.isNonSeparator(c)) {
					return true;
				}
			}
			return false;
		}

		private void performSearch() {
			KinLog.i(TAG, "SearchNumberFormattingTextWatcher : afterTextChanged >"+searchText);

			boolean hasAlphabet = false;
			// The list is cleared before every search, so empty input leaves it empty.
			mAddHocMessageListAdapter.clear();
			if(searchText.toString().isEmpty()){
				KinLog.i(TAG,"searchContact afterTextChanged string is empty");					
			}else{		        	
				final String pattern = ",";
				// Commas and all whitespace are stripped only when a comma is present. " 12, 34 "
				// becomes "1234", but "12 34" keeps its inner space.
				String str = searchText.toString().trim();
	        	if(str.contains(pattern)){
	        		KinLog.d(TAG, "contains the pattern.");
	        		str = str.replaceAll(pattern, "").replaceAll("\\s+","");
	        	}
	        	KinLog.d(TAG, "str: " + str);
	        	KinLog.d(TAG, "str length: " + str.length());
	        	
				if (!str.isEmpty()) {
					KinLog.i(TAG, "SearchNumberFormattingTextWatcher : checking : str >" + str);
					for(int i = 0; i < str.length(); i++){
						char c = str.charAt(i);
						KinLog.i(TAG, "char at " + i + ": " + c);
						// Any Unicode letter switches to a name search. Strings of digits and
						// symbols such as '+' go to the number search.
						if (Character.isLetter(c)){
							hasAlphabet = true;
							break;
						}
					}
					if(hasAlphabet){

						KinLog.i(TAG, "SearchNumberFormattingTextWatcher : searchForName : str>"+str);
						searchForName(new String(str));
						// The early return skips the mStopFormatting update below, which only runs
						// for number searches or blank results.
						return;
						
					} else {
						
						KinLog.i(TAG, "SearchNumberFormattingTextWatcher : searchForNumber : str>"+str);
						searchForNumber(new String(str));
						
					}
				}
				if (mStopFormatting) {
					// str is empty here only when the text held nothing but commas and spaces.
					// Only then is formatting re-enabled.
					mStopFormatting = str.length() != 0;
					KinLog.i(TAG, "SearchNumberFormattingTextWatcher : mStopFormatting");
				} else if (mSelfChange) {
					KinLog.i(TAG, "SearchNumberFormattingTextWatcher : mSelfChange");
				}
			}
		}
	};

	interface SelectNumberListener{
		void onSelectNumber(String name, String number, int type);
	}
}

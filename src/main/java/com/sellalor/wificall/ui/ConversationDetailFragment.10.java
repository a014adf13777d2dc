package com.sellalor.wificall.ui;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.telephony.PhoneNumberUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.sellalor.wificall.R;
import com.sellalor.wificall.message.BaseDraftHelperService;
import com.sellalor.wificall.message.DraftMessageResultReceiver;
import com.sellalor.wificall.message.DraftsMessageModel;
import com.sellalor.wificall.ui.factory.DialogFactory;
import com.selnevan.ello.Engine;
import com.selnevan.ello.activation.dto.KinLog;
import com.selnevan.ello.ngn.NgnApplication;
import com.selnevan.ello.ngn.NgnEngine;
import com.selnevan.ello.ngn.model.NgnContact;
import com.selnevan.ello.ngn.model.NgnConversationDetail;
import com.selnevan.ello.ngn.model.NgnPhoneNumber;
import com.selnevan.ello.ngn.services.impl.NgnSipService;
import com.selnevan.ello.ngn.sip.NgnMsrpSession;
import com.selnevan.ello.ngn.utils.NgnConfigurationEntry;
import com.selnevan.ello.ngn.utils.NgnMsrpUtil;
import com.selnevan.ello.ui.model.AttachmentInfo;
import com.selnevan.ello.ui.model.IAttachmentModel;
import com.selnevan.ello.ui.util.AVChat;
import com.selnevan.ello.ui.util.FeaturesUtil;
import com.selnevan.ello.ui.util.RegistrationRulesUtil;
import com.selnevan.ello.ui.util.UIUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@SuppressLint({ "ValidFragment", "NewApi" })
public class ConversationDetailFragment extends FragmentActivity implements
		View.OnClickListener,
		DraftMessageResultReceiver.DraftResultReceiver {
	
	// These flags are static, so they are shared by every instance and visible from other classes.
	public static boolean isActivityResumed = false;
	private static boolean isActivityFinished = false;
	private boolean hasAttachment = false;

	public static AlertDialog homeLineCallDialog= null;

	private EditTextBackEvent typeMessage = null;
	private EditTextBackEvent textMessageAttachment = null;
	private ImageView btnCall = null;
	
	private NgnContact contact;
	// -1 means no saved contact. The photo logic treats only ids above 0 as contacts.
	private int contactId = -1;
	private String displayName;
	private BitmapDrawable background= null;
	private TextView name = null;

	private List<NgnPhoneNumber> numberList = null;

	private Bitmap contactPicture = null;
	// This number is used only when numberList is null, empty or starts with null.
	public static String nonContactNumber = null;
	private boolean isTextInTypeMessage = false;
	private ImageButton shareButton = null;
	private Uri mCameraImageUri;
	private AlertDialog alertDialog;

	private IAttachmentModel mAttachmentModel = null;
	private DraftMessageResultReceiver mDraftsReceiver;
	// Stays -1 until a thread is assigned. The draft requests and the thread check all use this
	// id.
	private int mThreadId = -1;
	private NgnMsrpSession mMsrpSession;

	/* cleanup MSRP parameters */
	private void clearMSRPParameters() {
		KinLog.i("SmartChat::ConversationDetailFragment", "Enter clearMSRPParameters");
		mMsrpSession = null;
	}

	/**
	 * Activity Paused
	 **/
	@Override
	protected void onPause() {
		super.onPause();
		isActivityResumed = false;

	}

	// Returns early until the button exists. All three conditions must hold for message 7, and any
	// failure sends message 8.
	private void updateWiFiCallingButton() {
		KinLog.d("SmartChat::ConversationDetailFragment","setWiFiCallingButton() ");
		if (btnCall == null) {
			return;
		}
		if (FeaturesUtil.isWiFiCallingFeatureEnabled(getApplicationContext())
				&& RegistrationRulesUtil.getCurrentRegStatus() ==
				RegistrationRulesUtil.RegistrationStatus.STATUS_REGISTERED
				&& RegistrationRulesUtil.FeatureTagTypeForRegRes.isRegResWithMmtell) {
			myViewUpdateHandler.sendMessage(myViewUpdateHandler.obtainMessage(7));
		} else {
			myViewUpdateHandler.sendMessage(myViewUpdateHandler.obtainMessage(8));
		}
	}

	// The action bar's custom view must be a RelativeLayout containing conversation_detail_info.
	// Otherwise the cast or the lookup fails.
	private void refreshDisplayName() {
		KinLog.i("SmartChat::ConversationDetailFragment", "refreshDisplayName" );
		ActionBar mActionBar = getActionBar();
		name = (TextView)((RelativeLayout)mActionBar.getCustomView()).findViewById(R.id.conversation_detail_info);
		UIUtils utilObj = new UIUtils();
		name.setText(utilObj.reformatString(displayName));
	}

	// Avatar choice: a stored photo is shown rounded. Without one, a saved contact (id above 0) or
	// the exact name "Private Number" gets the contact avatar. Any other number gets the
	// add-contact avatar.
	private void refreshContactPhoto() {
		KinLog.i("SmartChat::ConversationDetailFragment", "refreshContactPhoto" );
		Bitmap contactPhoto = null;

		if(contact != null) {
			KinLog.i("SmartChat::ConversationDetailFragment","fetching contact photo");

			contactPhoto = contact.getPhoto();
		}
		ActionBar mActionBar = getActionBar();
		ImageButton conversationDetailPhoto = (ImageButton) ((RelativeLayout)mActionBar.getCustomView()).findViewById(R.id.conversation_detail_photo);
		if(contactPhoto != null) {
			// making rounded image from the contact photo.
			contactPicture = UIUtils.getRoundedCornerBitmap(
					contactPhoto, contactPhoto.getWidth(),
					contactPhoto.getHeight(), 1, 1);
			
			background = new BitmapDrawable(contactPicture);
			conversationDetailPhoto.setBackgroundDrawable(background);
			
		} else {
			
			if(contactId > 0) {
				conversationDetailPhoto.setBackgroundResource(R.drawable.ic_avatar_contact);
				
			} else if(displayName != null && displayName.equals("Private Number")) {
				conversationDetailPhoto.setBackgroundResource(R.drawable.ic_avatar_contact);
			} else {
				conversationDetailPhoto.setBackgroundResource(R.drawable.ic_avatar_add_contact);
			}
		}
		
	}

	// Calls are routed in a fixed order, and the first match wins. Emergency numbers, and feature
	// codes without Wi-Fi calling, go to the dialer. Any other call is refused while the phone
	// state is nonzero. Then come Wi-Fi calling without a home line, the home line chooser, and
	// finally a cellular call.
	private void makeCall(final String num) {
		KinLog.i("SmartChat::ConversationDetailFragment", "Enter  makeCall num : "+ num );

		boolean mWiFiCallingFlag = false; 
		boolean mHomeLineCallingFlag = false;

		// Wi-Fi calling needs both the feature flag and a registration response carrying the
		// Mmtell tag.
		if(FeaturesUtil.isWiFiCallingFeatureEnabled(getApplicationContext())&&
				RegistrationRulesUtil.FeatureTagTypeForRegRes.isRegResWithMmtell){
			mWiFiCallingFlag = true;
		}		
		mHomeLineCallingFlag = FeaturesUtil.isHomeLineCallingFeatureEnabled(this);	
		String homeLineNumber = Engine.getInstance().getConfigurationService().getString("HOME_LINE_URI.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry",NgnConfigurationEntry.DEFAULT_HOME_LINE_URI);

		// Any '*' or '#' counts as a feature code. For example, "*21#" with Wi-Fi calling off goes
		// to the dialer.
		boolean featureCodeDialed=num.contains("*")||num.contains("#")?true:false;
		KinLog.i("SmartChat::ConversationDetailFragment", "makeCall featureCodeDialed : "+ featureCodeDialed );

		// Emergency numbers are checked first, so they never take the Wi-Fi path. ACTION_DIAL only
		// opens the dialer with the number filled in. It does not place the call.
		if(PhoneNumberUtils.isEmergencyNumber(num) || (!mWiFiCallingFlag && featureCodeDialed)) {
			KinLog.i("SmartChat::ConversationDetailFragment", "EmergencyNumber : Place over Cellular" );
			Intent callIntent = new Intent(Intent.ACTION_DIAL);
			callIntent.setData(Uri.parse("tel:" + num));
			// The activity is started from the application context rather than this activity,
			// which requires FLAG_ACTIVITY_NEW_TASK.
			callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			NgnApplication.getContext().startActivity(callIntent);
		} else if(AVChat.getPhoneState() != 0){
			KinLog.w("SmartChat::ConversationDetailFragment", "in cellular call" );
			Toast.makeText(NgnApplication.getContext(), 
					SmartChatApplication.getInstance().getResources().getString(R.string.toast_in_cellular_call),
					Toast.LENGTH_SHORT).show();
		} else if (mWiFiCallingFlag && !(mHomeLineCallingFlag && homeLineNumber != null) 
				&& NgnSipService.isAppRegistered){
			KinLog.i("SmartChat::ConversationDetailFragment", "makeCall : Wi-Fi Calling");
			initiateVoiceChat(num,2);
		} else if(mWiFiCallingFlag && mHomeLineCallingFlag && 
				homeLineNumber != null&& RegistrationRulesUtil.FeatureTagTypeForRegRes.isRegResWithMmtell){
			String numberHL = NgnMsrpUtil.getNumberFromUri(homeLineNumber);
			// Position 0 is the home line (mode 3) and position 1 is the mobile line (mode 2). The
			// labels, the icons and the switch cases must keep this same order.
			String [] menuItem = new String[2];
			menuItem[0] = NgnApplication.getContext().getResources().getString(
					R.string.home_line, numberHL.trim());
			menuItem[1] = NgnApplication.getContext().getResources().getString(
					R.string.mobile_line, NgnMsrpUtil.getSelfNumber());
			Bitmap[] mIcons = new Bitmap[2];
			mIcons[0]=BitmapFactory.decodeResource(getResources(), R.drawable.home);
			mIcons[1]=BitmapFactory.decodeResource(getResources(), R.drawable.phone);
			MenuItemListAdapter mMenuItemListAdapter = new MenuItemListAdapter(
					this, menuItem, mIcons);

			AdapterView.OnItemClickListener listener;
			listener = new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {

					switch (position) {
					case 0:
						KinLog.i("SmartChat::ConversationDetailFragment", "makeCall : Home Line Calling with Disambigous");
						initiateVoiceChat(num,3);
						// homeLineCallDialog is static, so this dismisses whichever chooser was
						// assigned last.
						homeLineCallDialog.dismiss();
						break;

					case 1:
						KinLog.i("SmartChat::ConversationDetailFragment", "makeCall : Wi-Fi Line Calling with Disambigous");
						initiateVoiceChat(num,2);
						homeLineCallDialog.dismiss();
						break;
					}
				}
			};
			homeLineCallDialog = (AlertDialog) DialogFactory
					.dialogWithTitleAndList(this, mMenuItemListAdapter, listener,
							getResources().getString(R.string.home_line_header));

			homeLineCallDialog.show();
		} else {
			KinLog.i("SmartChat::ConversationDetailFragment", "makeCall : Cellular Call" );
			initiateCall(num);
		}
	}

	// Returns null when the file is missing or unreadable.
	public static Bitmap getBitmapFromFile(Context ctx,
			String picturePath) {
		File file = new File(picturePath);
		Uri outputFileUri = Uri.fromFile(file);

		ByteArrayOutputStream os = new ByteArrayOutputStream();

		Bitmap b = null;
		try {
			b = MediaStore.Images.Media.getBitmap(
					ctx.getContentResolver(), outputFileUri);
			b.compress(Bitmap.CompressFormat.PNG, 90, os);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return b;
	}
		
	// When registration lacks the Mmtell tag and pullback is enabled, sharing is allowed only with
	// an empty text field and no attachment. For example, typed text disables the button. In every
	// other case the button is enabled.
	private void updateShareButton() {
		KinLog.d("SmartChat::ConversationDetailFragment", "updateShareButton()");
		KinLog.d("SmartChat::ConversationDetailFragment", "FeatureTagTypeForRegRes.isRegResWithMmtell : "+ RegistrationRulesUtil.FeatureTagTypeForRegRes.isRegResWithMmtell+
				"   hasAttachment : " + hasAttachment);
		if (shareButton != null) {
			if (!RegistrationRulesUtil.FeatureTagTypeForRegRes.isRegResWithMmtell && RegistrationRulesUtil.isPullbackEnabled()) {
				if(!RegistrationRulesUtil.FeatureTagTypeForRegRes.isRegResWithMmtell && hasAttachment){
					KinLog.d("SmartChat::ConversationDetailFragment", "setAttachmentButtonState: "+ "shareButton set to false because hasAttachment = "+hasAttachment);
					shareButton.setEnabled(false);
				} else if (!isTextInTypeMessage && !hasAttachment) {
					KinLog.d("SmartChat::ConversationDetailFragment", "setAttachmentButtonState: ");
					shareButton.setEnabled(true);
				} else {
					KinLog.d("SmartChat::ConversationDetailFragment", "setAttachmentButtonState: "+ "shareButton set to false"
							+ " because hasAttachment = "+hasAttachment +
							" or isTextIn = "+ isTextInTypeMessage);
					shareButton.setEnabled(false);
				}
			} else {
				KinLog.d("SmartChat::ConversationDetailFragment", "updateShareButton() : FeatureTagTypeForRegRes.isRegResWithMmtell");
				shareButton.setEnabled(true); 
            }
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The URI is saved only when set, so a restore must treat "cameraPictureUri" as optional.
		if (mCameraImageUri != null) {
			KinLog.d("SmartChat::ConversationDetailFragment", "mCameraImageUri != null");
			outState.putParcelable("cameraPictureUri", mCameraImageUri);
		}
	}

	@Override
	public void onReceiveResult(int resultCode, Bundle resultData) {
		KinLog.d("SmartChat::ConversationDetailFragment", "Enter onReceiveResult..");
		KinLog.d("SmartChat::ConversationDetailFragment", "resultCode : "+ resultCode);
		NgnConversationDetail conversationDetail = null;

		switch (resultCode) {
		case 2:
			conversationDetail = (NgnConversationDetail) resultData
			.getSerializable("ngnConversationDetail");
			displayDraftMessage(conversationDetail);
			break;
		}
	}

	// This uses the same number resolution as getDraftMessage. Several numbers resolve to the
	// thread's mapped address, a single number is used as is, and with no list the non-contact
	// number is used. Command 3 asks the service to delete the draft.
	private void deleteDraftMessage() {
		KinLog.d("SmartChat::ConversationDetailFragment", "Enter deleteDraftMessage");

		DraftsMessageModel draftsModel = new DraftsMessageModel();
		draftsModel.setGroupId(mThreadId);

		if(numberList != null && numberList.size() > 0 && numberList.get(0) != null) {
			if(numberList.size() > 1) {
				try {
					String messagingNumber =
						NgnEngine.getInstance().getIxvoliaMessagingService().
						getAddressFromThreadIdAddressMap(mThreadId);
					KinLog.i("SmartChat::ConversationDetailFragment", "getDraftMessage messagingNumber: "+messagingNumber);
					draftsModel.setNgnPhoneNumber(new NgnPhoneNumber(messagingNumber));

				} catch(NumberFormatException nfe) {
					KinLog.w("SmartChat::ConversationDetailFragment", "getDraftMessage Invalid thread Id so not proceeding.");
					nfe.printStackTrace();
				}
			} else {
				KinLog.i("SmartChat::ConversationDetailFragment", "getDraftMessage contactNumber: "+
						String.valueOf(numberList.get(0)));
				draftsModel.setNgnPhoneNumber(numberList.get(0));
			}
		} else if (nonContactNumber != null) {
			draftsModel.setNgnPhoneNumber(new NgnPhoneNumber(nonContactNumber));
		}

		Intent intent = new Intent(this, BaseDraftHelperService.class);
		intent.putExtra("command", 3);
		intent.putExtra("draftsDataModel", draftsModel);
		startService( intent );
	}

	private void displayDraftMessage(NgnConversationDetail conversationDetail) {
		KinLog.d("SmartChat::ConversationDetailFragment", "Enter displayDraftMessage..");
		// An empty or null snippet leaves the current text untouched.
		if( (conversationDetail != null)) {
			if(conversationDetail.snippet != null && (!(conversationDetail.snippet.isEmpty()))) {
				KinLog.d("SmartChat::ConversationDetailFragment", "snippet: "+conversationDetail.snippet);
				typeMessage.setText(conversationDetail.snippet);
			}

			if( (conversationDetail.attachmentUri != null)) {
				KinLog.d("SmartChat::ConversationDetailFragment", "attachmentUri: "+conversationDetail.attachmentUri);
				displayAttachmentView(conversationDetail.attachmentUri,
						AttachmentInfo.getAttachmentType(conversationDetail.attachmentType),
						false, null, 0);
			}
		}
	}

	// Command 2 fetches the draft. The result comes back through onReceiveResult on this receiver.
	private void getDraftMessage() {
		KinLog.d("SmartChat::ConversationDetailFragment", "Enter getDraftMessage..");
		mDraftsReceiver = new DraftMessageResultReceiver(new Handler());
		mDraftsReceiver.setReceiver(this);

		DraftsMessageModel draftsModel = new DraftsMessageModel();
		draftsModel.setGroupId(mThreadId);

		if(numberList != null && numberList.size() > 0 && numberList.get(0) != null) {
			if(numberList.size() > 1) {
				try {
					String messagingNumber =
						NgnEngine.getInstance().getIxvoliaMessagingService().
						getAddressFromThreadIdAddressMap(mThreadId);
					KinLog.i("SmartChat::ConversationDetailFragment", "getDraftMessage messagingNumber: "+messagingNumber);
					draftsModel.setNgnPhoneNumber(new NgnPhoneNumber(messagingNumber));

				} catch(NumberFormatException nfe) {
					KinLog.w("SmartChat::ConversationDetailFragment", "getDraftMessage Invalid thread Id so not proceeding.");
					nfe.printStackTrace();
				}
			} else {
				KinLog.i("SmartChat::ConversationDetailFragment", "getDraftMessage contactNumber: "+
						String.valueOf(numberList.get(0)));
				draftsModel.setNgnPhoneNumber(numberList.get(0));
			}
		} else if (nonContactNumber != null) {
			draftsModel.setNgnPhoneNumber(new NgnPhoneNumber(nonContactNumber));
		}


		Intent intent = new Intent(this, BaseDraftHelperService.class);
		intent.putExtra("draftsDataModel", draftsModel);
		intent.putExtra("command", 2);
		intent.putExtra("receiver", mDraftsReceiver);
		startService( intent );
	}

	// Command 1 stores the draft. With an attachment, the text is read from the attachment caption
	// field instead of the main field, and it is trimmed in both cases.
	private void saveDraftsMessage(){
		KinLog.d("SmartChat::ConversationDetailFragment", "Enter saveDraftsMessage..");

		ArrayList<NgnPhoneNumber> memberList = new ArrayList<NgnPhoneNumber>();

		if(numberList != null && numberList.size() > 0 && numberList.get(0) != null) {
			if(numberList.size() > 1) {
				try {
					String messagingNumber =
						NgnEngine.getInstance().getIxvoliaMessagingService().
						getAddressFromThreadIdAddressMap(mThreadId);
					KinLog.i("SmartChat::ConversationDetailFragment", "saveDraftsMessage multi number messagingNumber: "+messagingNumber);
					NgnPhoneNumber ngnPhoneNumber = new NgnPhoneNumber(messagingNumber);
					memberList.add(ngnPhoneNumber);
				} catch(NumberFormatException nfe) {
					KinLog.w("SmartChat::ConversationDetailFragment", "saveDraftsMessage Invalid thread Id so not proceeding.");
					nfe.printStackTrace();
				}
			} else {
				KinLog.d("SmartChat::ConversationDetailFragment", "saveDraftsMessage contactNumber: "+
						String.valueOf(numberList.get(0)));
				memberList.add(numberList.get(0));
			}
		} else if (nonContactNumber != null) {
			KinLog.d("SmartChat::ConversationDetailFragment", "saveDraftsMessage mNonContactNumber: "+nonContactNumber);
			memberList.add(new NgnPhoneNumber(nonContactNumber));
		} else {
			// No number is added, so the draft is saved with an empty member list.
			KinLog.d("SmartChat::ConversationDetailFragment", "should not come here.. Something wrong with contact!");
		}

		String message;
		if (!hasAttachment) {
			message = typeMessage.getText().toString().trim();
		} else {
			message = textMessageAttachment.getText().toString().trim();
		}

		KinLog.d("SmartChat::ConversationDetailFragment", "message: "+message);

		DraftsMessageModel draftsModel = new DraftsMessageModel();
		draftsModel.setGroupId(mThreadId);
		draftsModel.setMemberList(memberList);

		if(null != mAttachmentModel){
			KinLog.d("SmartChat::ConversationDetailFragment", "attachmentUri: "+mAttachmentModel.getAttachmentUri()+
					" attachment contentType: "+mAttachmentModel.getAttachmentContentType());
			draftsModel.setAttachmentUri(mAttachmentModel.getAttachmentUri());
			draftsModel.setAttachmentType(mAttachmentModel.getAttachmentContentType());
		}

		draftsModel.setMessage(message);

		Intent intent = new Intent(this, BaseDraftHelperService.class);
		intent.putExtra("command", 1);
		intent.putExtra("draftsDataModel", draftsModel);
		startService( intent );
		// This is cleared only after the intent is sent. A later save carries no attachment unless
		// a new model is set.
		mAttachmentModel = null;

	}

	/**
	 * Display Invalid Recipient dialog
	 */
	private void displayInvalidRecipientDialog() {
		KinLog.d("SmartChat::ConversationDetailFragment", "Enter displayInvalidRecipientDialog");

		if (alertDialog == null) {
			KinLog.d("SmartChat::ConversationDetailFragment", "Creating alert dialog.");

			LayoutInflater inflater = (LayoutInflater) getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
			View layout = inflater.inflate(R.layout.common_alert_dialog_single_but, null);
			TextView textView;

			//Code for setting the view of the dialog.
			textView = (TextView) layout.findViewById(R.id.body_text);
			textView.setText(R.string.str_invalid_recipient_msg);

			Button okButton = (Button) layout.findViewById(R.id.default_ok);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setView(layout);
			alertDialog = builder.create();

			okButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					alertDialog.cancel();
					alertDialog = null;
				}
			});
		}

		KinLog.d("SmartChat::ConversationDetailFragment", "alert dialog isShowing: "+alertDialog.isShowing());
		if(!alertDialog.isShowing()) {
			KinLog.d("SmartChat::ConversationDetailFragment", "Displaying alert dialog as it is not shown.");
			alertDialog.show();
		}
	}

	/**
	 * Check whether thread exists and if it does not, then close the conversation detail screen.
	 *
	 * @return whether the thread does not exist
	 */
	private boolean handleThreadIfNotExists() {
		boolean isThreadDoesNotExists =
			!(NgnEngine.getInstance().getIxvoliaMessagingService().checkIfThreadExists(mThreadId));
		KinLog.d("SmartChat::ConversationDetailFragment", "isThreadDoesNotExists: "+isThreadDoesNotExists);

		if (isThreadDoesNotExists) {
			Toast toast = Toast.makeText(this,
					getString(R.string.toast_no_conversation),
					Toast.LENGTH_LONG);

			toast.show();
			// conversation is not available with this threadId, so exit conversation detail
			isActivityFinished = true;
			finish();
		}

		return isThreadDoesNotExists;
	}
}

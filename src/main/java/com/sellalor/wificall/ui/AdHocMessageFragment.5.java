package com.sellalor.wificall.ui;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;
import com.sellalor.wificall.R;
import com.sellalor.wificall.ui.adhoc.custom.views.BubbleEditText;
import com.sellalor.wificall.ui.adhoc.data.AdHocContact;
import com.selnevan.ello.activation.dto.KinLog;
import com.selnevan.ello.ngn.NgnEngine;
import com.selnevan.ello.ngn.model.NgnContact;
import com.selnevan.ello.ngn.model.NgnConversations;
import com.selnevan.ello.ngn.model.NgnPhoneNumber;
import com.selnevan.ello.ngn.services.impl.NgnSipService;
import com.selnevan.ello.ngn.utils.NgnObservableList;
import com.selnevan.ello.ui.model.AttachmentInfo;
import com.selnevan.ello.ui.model.AudioAttachmentModel;
import com.selnevan.ello.ui.model.ContactAttachmentModel;
import com.selnevan.ello.ui.model.IAttachmentModel;
import com.selnevan.ello.ui.model.LocationAttachmentModel;
import com.selnevan.ello.ui.model.VideoAttachmentModel;
import com.selnevan.ello.ui.util.FeaturesUtil;
import com.selnevan.ello.ui.util.RegistrationRulesUtil;
import java.util.ArrayList;
import java.util.List;

public class AdHocMessageFragment extends FragmentActivity implements View.OnClickListener,
BubbleEditText.TokenListener
{
	private boolean isMMSToastAlreadyShown;

	private ImageButton sendButton = null;

	private ContactsBubbleEditText searchContact = null;

	private EditTextBackEvent typeTextMsg = null;
	
	private EditTextBackEvent typeTextMsgAttach = null;

	private boolean isTextInTypeMessage = false;

	private String sendToNumber = null;

	private String sendToName = null;
	private int sendTocontactId = 0;

	private boolean isContButtonVisible = false;

	private boolean hasAttachment = false;

	private AttachmentInfo mAttachmentInfo = null;

	private List<NgnContact> mSortedList = new ArrayList<NgnContact>();

	private boolean isCompressInProgress = false;

	private boolean mSipReceiverRegistered = false;	

	private class DisplayAttachmentInfo
	{
		Uri mAttachmentUri;

		public DisplayAttachmentInfo(Uri attachmentUri)
		{
			mAttachmentUri = attachmentUri;
			KinLog.i("SmartChat::AdHocMessageFrraagment",
					"DisplayAttachmentInfo: mAttachmentUri : "
							+ mAttachmentUri);
		}
	}

	private void displayAttachmentView(final Uri attachmentUri,
			final int attachmentType)
	{
		KinLog.d("SmartChat::AdHocMessageFrraagment",
				"Enter displayAttachmentView attachmentUri: " + attachmentUri
						+ " attachmentType : " + attachmentType);

		ImageView attachedThumbnail = (ImageView) findViewById(R.id.attached_thumbnail);
		FrameLayout mAttachmentLayout = (FrameLayout) findViewById(R.id.attachment_layout);
		final ImageView mVideoPlayIcon = (ImageView) findViewById(R.id.video_play_icon);

		// 1 image, 2 video, 3 audio, 4 vCard, 5 location
		switch (attachmentType)
		{
			case 1:
			{
				DisplayAttachmentInfo thumbnailInfo = new DisplayAttachmentInfo(
						attachmentUri);
				// Image thumbnails are built by an asynchronous task. The send button is enabled
				// here directly instead of waiting for the task.
				CreateImageThumbnail asyncTask1 = new CreateImageThumbnail();
				asyncTask1.execute(thumbnailInfo);
				sendButton.setEnabled(true);
				break;
			}

			case 2:
			{
				final VideoAttachmentModel videoModel = new VideoAttachmentModel(
						this, attachmentUri);
				
				createOrReplaceAttachment(videoModel);				
				attachedThumbnail.setImageBitmap(videoModel
						.getAttachmentBitmap());
				attachedThumbnail
						.setBackgroundResource(R.drawable.attachment_imageview_normal);

				// Typed text moves into the attachment text field and the plain field is emptied,
				// so the message is never held in both fields. hideAttachmentView moves it back.
				if (typeTextMsg != null)
				{
					typeTextMsg.setVisibility(View.GONE);
					
					if ((!typeTextMsg.getText().toString().isEmpty()) && (typeTextMsgAttach != null))
					{						
						typeTextMsgAttach.setText(typeTextMsg.getText());
						typeTextMsg.setText("");
					}					
				}

				if (typeTextMsgAttach != null)
				{
					typeTextMsgAttach.setVisibility(View.VISIBLE);
					changeETRef(typeTextMsgAttach);
				}
				if (mVideoPlayIcon != null)
					mVideoPlayIcon.setVisibility(View.VISIBLE);

				if (mAttachmentLayout != null)
				{
					mAttachmentLayout.setVisibility(View.VISIBLE);
					mAttachmentLayout
							.setOnLongClickListener(new View.OnLongClickListener()
							{
								// Returning true consumes the long click. If no installed app can
								// view the attachment's content type, a toast is shown instead.
								public boolean onLongClick(View v)
								{
									Intent it = new Intent(Intent.ACTION_VIEW);
									it.setDataAndType(attachmentUri,
											videoModel
													.getAttachmentContentType());
									try
									{
										startActivity(it);
									}
									catch (ActivityNotFoundException ex)
									{
										KinLog.e(
												"SmartChat::AdHocMessageFrraagment",
												"Could not play video : "
														+ ex.toString());
										Toast toast = Toast
												.makeText(
														AdHocMessageFragment.this,
														getText(R.string.toast_activity_not_found),
														Toast.LENGTH_SHORT);
										toast.show();
									}
									return true;
								}
							});
				}
				break;
			}
			case 3:
			{
				final AudioAttachmentModel audioModel = new AudioAttachmentModel(
						this, attachmentUri);
				
				createOrReplaceAttachment(audioModel);
				attachedThumbnail
						.setImageResource(R.drawable.ic_event_attachment_song_small);
				attachedThumbnail
						.setBackgroundResource(R.drawable.attachment_imageview_normal);

				audioModel.getAttachmentName();

				if (typeTextMsg != null)
				{
					typeTextMsg.setVisibility(View.GONE);
					
					if ((!typeTextMsg.getText().toString().isEmpty()) && (typeTextMsgAttach != null))
					{						
						typeTextMsgAttach.setText(typeTextMsg.getText());
						typeTextMsg.setText("");						
					}					
				}
				
				if (typeTextMsgAttach != null)
				{
					typeTextMsgAttach.setVisibility(View.VISIBLE);
					changeETRef(typeTextMsgAttach);
				}

				if (mAttachmentLayout != null)
				{
					mAttachmentLayout.setVisibility(View.VISIBLE);
					mAttachmentLayout
							.setOnLongClickListener(new View.OnLongClickListener()
							{
								public boolean onLongClick(View v)
								{
									Intent it = new Intent(Intent.ACTION_VIEW);
									it.setDataAndType(attachmentUri,
											audioModel
													.getAttachmentContentType());
									try
									{
										startActivity(it);
									}
									catch (ActivityNotFoundException ex)
									{
										KinLog.e(
												"SmartChat::AdHocMessageFrraagment",
												"ActivityNotFoundException : "
														+ ex.toString());
										Toast toast = Toast
												.makeText(
														AdHocMessageFragment.this,
														getText(R.string.toast_activity_not_found),
														Toast.LENGTH_SHORT);
										toast.show();										
									}
									return true;
								}
							});
				}
				if (mVideoPlayIcon != null)
					mVideoPlayIcon.setVisibility(View.GONE);
				break;
			}

			case 4:
			{

				attachedThumbnail
						.setImageResource(R.drawable.ic_event_attachment_vcard_small);
				attachedThumbnail
						.setBackgroundResource(R.drawable.attachment_imageview_normal);
				ContactAttachmentModel contactAttachmentModel = new ContactAttachmentModel(
						this, attachmentUri);
				createOrReplaceAttachment(contactAttachmentModel);
				String contactName = contactAttachmentModel
						.getAttachmentName();

				// A missing contact name is only logged. The contact attachment is still kept and
				// shown.
				if (contactName == null)
				{
					KinLog.w("SmartChat::AdHocMessageFrraagment",
							"contactName == null");
				}
				if (typeTextMsg != null)
				{
					typeTextMsg.setVisibility(View.GONE);
					
					if ((!typeTextMsg.getText().toString().isEmpty()) && (typeTextMsgAttach != null))
					{						
						typeTextMsgAttach.setText(typeTextMsg.getText());
						typeTextMsg.setText("");
					}
				}
				
				if (typeTextMsgAttach != null)
				{
					typeTextMsgAttach.setVisibility(View.VISIBLE);
					changeETRef(typeTextMsgAttach);
				}


				if (mAttachmentLayout != null)
				{
					mAttachmentLayout.setVisibility(View.VISIBLE);
					mAttachmentLayout
							.setOnLongClickListener(new View.OnLongClickListener()
							{
								public boolean onLongClick(View v)
								{
									Intent it = new Intent(Intent.ACTION_VIEW);
									// Only the data URI is set here, so the viewer is chosen from
									// the URI alone, with no explicit type.
									it.setData(attachmentUri);
									try
									{
										startActivity(it);
									}
									catch (ActivityNotFoundException ex)
									{
										KinLog.e(
												"SmartChat::AdHocMessageFrraagment",
												"Could not display contact : "
														+ ex.toString());
										Toast toast = Toast
												.makeText(
														AdHocMessageFragment.this,
														getText(R.string.toast_activity_not_found),
														Toast.LENGTH_SHORT);
										toast.show();
									}
									return true;
								}
							});
				}
				if (mVideoPlayIcon != null)
					mVideoPlayIcon.setVisibility(View.GONE);
				break;
			}
			// A location attachment gets no long-click viewer, unlike the video, audio and contact
			// cases.
			case 5:
			{
				LocationAttachmentModel locationModel = new LocationAttachmentModel(this);
				String locationName = locationModel.getAttachmentName();	
				
				// If no location name is found, nothing is attached and the views are left
				// unchanged. The focus and send-button updates after the switch still run.
				if (locationName == null)
				{
					Toast toast = Toast.makeText(this, "Location could not be detected", Toast.LENGTH_SHORT);
					toast.show();	
					break;
				}
				
				createOrReplaceAttachment(locationModel);
				attachedThumbnail.setBackgroundResource(R.drawable.attachment_imageview_normal);
				
				if (typeTextMsg != null)
				{
					typeTextMsg.setVisibility(View.GONE);
					
					if ((!typeTextMsg.getText().toString().isEmpty()) && (typeTextMsgAttach != null))
					{						
						typeTextMsgAttach.setText(typeTextMsg.getText());
						typeTextMsg.setText("");
					}					
				}
				
				if (mAttachmentLayout != null)
				{
					mAttachmentLayout.setVisibility(View.VISIBLE);
				}

				if (typeTextMsgAttach != null)
				{
					typeTextMsgAttach.setVisibility(View.VISIBLE);
					changeETRef(typeTextMsgAttach);
				}
				if (mVideoPlayIcon != null)
					mVideoPlayIcon.setVisibility(View.GONE);

			}
		}
		
		// Focus goes to the attachment text field only when it is visible. After a failed location
		// lookup it can still be hidden.
		if (typeTextMsgAttach != null){
			if (typeTextMsgAttach.getVisibility() == View.VISIBLE){
				typeTextMsgAttach.setFocusable(true);
				typeTextMsgAttach.setFocusableInTouchMode(true);
				typeTextMsgAttach.requestFocus();			
			}
		}
		
		updateSendButton();
		
		
	}
	
	/**
	 * Only one attachment is kept. The existing AttachmentInfo is reused and its model and type
	 * are overwritten, so the previous attachment is replaced rather than added. The same instance
	 * is returned.
	 */
	private AttachmentInfo createOrReplaceAttachment(IAttachmentModel attachmentModel){
		KinLog.i("SmartChat::AdHocMessageFrraagment",
				"Enter createOrReplaceAttachment ");
		
		// hasAttachment is set before updateShareButton runs, so that call sees the new
		// attachment.
		hasAttachment = true;
		typeTextMsgAttach.setFocusable(true);
		typeTextMsgAttach.setFocusableInTouchMode(true);
		typeTextMsgAttach.requestFocus();
				
		if (mAttachmentInfo == null)
			mAttachmentInfo = new AttachmentInfo();
		
		updateShareButton();
		
		mAttachmentInfo.mAttachmentType = attachmentModel.getAttachmentContentType();	
		mAttachmentInfo.mAttachmentModel = attachmentModel;
				
		return mAttachmentInfo;
	}

	/**
	 * The MMS toast flag is reset only when at most one recipient bubble remains. mAttachmentInfo
	 * is cleared after the views are restored.
	 */
	private void removeAttachment()
	{
		KinLog.i("SmartChat::AdHocMessageFrraagment",
				"Enter removeAttachment");
		
		if (searchContact.getObjects().size() <= 1)
			isMMSToastAlreadyShown  = false;		
		
		hasAttachment = false;
		updateShareButton();
		
		hideAttachmentView();
		
		mAttachmentInfo = null;		
	}

	private void hideAttachmentView()
	{
		FrameLayout mAttachmentLayout = (FrameLayout) findViewById(R.id.attachment_layout);
		if (mAttachmentLayout != null)
			mAttachmentLayout.setVisibility(View.GONE);

		if (typeTextMsgAttach != null)
		{
			if ((typeTextMsgAttach.getText() != null)
					&& !typeTextMsgAttach.getText().toString().isEmpty())
			{
				KinLog.d(
						"SmartChat::AdHocMessageFrraagment",
						"textMessageAttachment.getText().toString() ; "
								+ typeTextMsgAttach.getText().toString());
				KinLog.d(
						"SmartChat::AdHocMessageFrraagment",
						"typeMessage.getText().toString() ; "
								+ typeTextMsg.getText().toString());
				// Text typed while an attachment was shown moves back to the plain field. It is
				// joined to any text already there with a newline, so "hi" plus "there" becomes
				// "hi\nthere".
				CharSequence attachmentText = typeTextMsgAttach.getText()
						.toString();
				if (typeTextMsg.getText().length() > 0)
					typeTextMsg.append("\n");
				typeTextMsg.append(attachmentText);
				typeTextMsgAttach.setText("");
			}
			typeTextMsgAttach.setVisibility(View.GONE);
		}
		if (typeTextMsg != null)
		{
			typeTextMsg.setVisibility(View.VISIBLE);
			changeETRef(typeTextMsg);
			// Re-setting the text as a plain String drops any spans and fires the field's
			// TextWatchers again.
			typeTextMsg.setText("" + typeTextMsg.getText());
		}
		
		updateSendButton();
	}

	/**
	 * While compression is in progress, the button stays disabled regardless of content.
	 * Otherwise, either typed text or an attachment is enough to enable it. The button is looked
	 * up by id here, not taken from the sendButton field.
	 */
	private void updateSendButton()
	{
		KinLog.i("SmartChat::AdHocMessageFrraagment", "updateSendButton");
		setTransitionText();
		ImageButton sendButton = (ImageButton) findViewById(R.id.send_message);

		if (isCompressInProgress)
		{
			KinLog.i("SmartChat::AdHocMessageFrraagment",
					"Image compression in progress");
			sendButton.setEnabled(false);
		}
		else
		{
			if (!isTextInTypeMessage && !hasAttachment)
				sendButton.setEnabled(false);
			else
				sendButton.setEnabled(true);
		}
	}

	private void searchForName(String stringInput)
	{
		KinLog.i("SmartChat::AdHocMessageFrraagment",
				" Enter searchForName for stringInput : " + stringInput);
		// Suggestions are listed only while the contact button is hidden. Otherwise the recipient
		// field loses focusability and nothing is added.
		if (!isContButtonVisible)
		{

			int position = 0;
			KinLog.i("SmartChat::AdHocMessageFrraagment",
					" mSortedList size : " + mSortedList.size());
			for (NgnContact mNgnContact : mSortedList)
			{
				KinLog.i("SmartChat::AdHocMessageFrraagment",
						" displayname : " + mNgnContact.getDisplayName());
				// The match is a case-insensitive substring test, so "ann" matches "Joanna".
				if (mNgnContact.getDisplayName().toUpperCase()
						.contains(stringInput.toUpperCase()))
				{
					NgnConversations ngnConversation = new NgnConversations();
					ngnConversation.eventType = 15;
					ngnConversation.searchSnippet = stringInput;
					ngnConversation.displayName = mNgnContact.getDisplayName();
					ngnConversation.contactId = mNgnContact.getId();
					ngnConversation.contactPicture = mNgnContact.getPhoto();

					KinLog.i("SmartChat::AdHocMessageFrraagment",
							" Displayname : " + ngnConversation.displayName
									+ " starts with : " + stringInput);
					// Row colours alternate by position among the matches added in this call, not
					// by index in mSortedList.
					if (position % 2 == 0)
					{
						ngnConversation.rowColor = R.color.converstion_list_even_bg;
					}
					else
					{
						ngnConversation.rowColor = R.color.converstion_list_odd_bg;
					}
					// Results are appended to the adapter, which this method does not clear first.
					mAddHocMessageListAdapter.add(ngnConversation);
					position++;
				}

			}
			mAddHocMessageListAdapter.notifyDataSetChanged();
			KinLog.i("SmartChat::AdHocMessageFrraagment",
					" Exit searchForName ");
		}

		else
		{
			KinLog.d("SmartChat::AdHocMessageFrraagment",
					" return searchForName isContButtonVisible");
			searchContact.setFocusable(false);

		}

	}

	private AddHocMessageListAdapter mAddHocMessageListAdapter;

	private void searchForNumber(String numberSearched)
	{
		KinLog.i("SmartChat::AdHocMessageFrraagment",
				"Enter searchForNumber for numberSearched >" + numberSearched
						+ "<");

		String numberDialed = replaceExtraInput(numberSearched);

		KinLog.d("SmartChat::AdHocMessageFrraagment",
				"searchForNumber for numberDialed >" + numberDialed + "<");

		final NgnObservableList<NgnContact> mNgnContactsList = NgnEngine
				.getInstance().getContactService().getObservableContacts();

		if (!isContButtonVisible)
		{
			int position = 0;
			// Example: "600 123" is normalized to "600123", so numModified is "+600123". An input
			// that already starts with a plus gives a doubled plus here, and only the numberDialed
			// test can then match.
			final String numModified = "+" + numberDialed;
			// The contact service's list lock is held for the whole scan of mSortedList.
			synchronized (mNgnContactsList)
			{

				for (NgnContact mNgnContact : mSortedList)
				{

					int tempContactId = mNgnContact.getId();

					// Contacts with an id of 0 or below are never offered as number matches.
					if (tempContactId > 0)
					{
						List<NgnPhoneNumber> phoneNumbers = mNgnContact
								.getPhoneNumbers();

						// Only the first matching number of a contact is listed
						for (NgnPhoneNumber phoneNumber : phoneNumbers)
						{

							if (phoneNumber.getNumber().contains(numModified)
									|| phoneNumber.getNumber().contains(
											numberDialed))
							{
								NgnConversations ngnConversation = new NgnConversations();
								ngnConversation.eventType = 20;
								ngnConversation.contactId = tempContactId;
								ngnConversation.contactPicture = mNgnContact
										.getPhoto();

								// Numbers that begin with the plus-prefixed digits get numModified
								// as the snippet. Any other match gets the bare digits as the
								// snippet.
								if (phoneNumber.getNumber().startsWith(
										numModified))
								{
									ngnConversation.number = phoneNumber
											.getNumber();
									KinLog.v("SmartChat::AdHocMessageFrraagment",
											"searchForNumber added 1 >"
													+ ngnConversation.number
													+ "<");
									ngnConversation.searchSnippet = numModified;
									KinLog.v("SmartChat::AdHocMessageFrraagment",
											"searchsnippet for numModified : "
													+ ngnConversation.searchSnippet);
								}
								else
								{
									ngnConversation.number = phoneNumber
											.getNumber();
									KinLog.v("SmartChat::AdHocMessageFrraagment",
											"searchForNumber added 2 >"
													+ ngnConversation.number
													+ "<");
									ngnConversation.searchSnippet = numberDialed;
									KinLog.v("SmartChat::AdHocMessageFrraagment",
											"searchsnippet for numberDialed : "
													+ ngnConversation.searchSnippet);
								}

								ngnConversation.displayName = mNgnContact
										.getDisplayNameByOrder();
								ngnConversation.contactId = tempContactId;

								if (position % 2 == 0)
								{
									ngnConversation.rowColor = R.color.converstion_list_even_bg;
								}
								else
								{
									ngnConversation.rowColor = R.color.converstion_list_odd_bg;
								}
								ngnConversation.contactPicture = mNgnContact
										.getPhoto();
								mAddHocMessageListAdapter.add(ngnConversation);
								position++;
								break;
							}

						}
					}
				}
			}

			mAddHocMessageListAdapter.notifyDataSetChanged();
			KinLog.i("SmartChat::AdHocMessageFrraagment",
					"Exit searchForNumber");
		}

	}

	private String replaceExtraInput(String numberSearched)
	{

		String input = new String(numberSearched);
		KinLog.d("SmartChat::AdHocMessageFrraagment",
				"replaceExtraInput: numberSearched >" + input + "<");
		String temp = null;

		if (input.startsWith("+"))
		{
			temp = input.replaceAll("\\s", "")
					.replaceAll("\\D+", "");
			KinLog.d("SmartChat::AdHocMessageFrraagment",
					"replaceExtraInput: returning temp >" + temp + "<");
			temp = "+" + temp;
			KinLog.d("SmartChat::AdHocMessageFrraagment",
					"replaceExtraInput: after adding plus >" + temp + "<");
			return temp;
		}

		else
		{
			temp = input.replaceAll("\\s", "")
					.replaceAll("\\D+", "");
			KinLog.d("SmartChat::AdHocMessageFrraagment",
					"replaceExtraInput: returning temp >" + temp + "<");
			return temp;
		}
	}

	/**
	 * The contact is set only for the duration of performCompletion and cleared right after. The
	 * suggestion list is then emptied.
	 */
	public void setNumberForTofield(String name, String number, int contactId)
	{
		KinLog.d("SmartChat::AdHocMessageFrraagment",
				"Enter setNumberForTofield with name : " + name
						+ " & number : " + number);

		sendToName = name;
		sendToNumber = number;
		sendTocontactId = contactId;

		AdHocContact contact = new AdHocContact(sendToName, sendToNumber,
				sendTocontactId);

		searchContact.setSearchedContact(contact);
		searchContact.performCompletion();
		searchContact.setSearchedContact(null);

		mAddHocMessageListAdapter.clear();

	}

	/**
	 * Registers the SIP receiver for registration changed events.
	 */
	private void registerForSipEvents()
	{
		KinLog.i("SmartChat::AdHocMessageFrraagment",
				"registerForSipEvents()");

		IntentFilter intentFilter = new IntentFilter();

		intentFilter.addAction("SmartChat:NgnRegistrationEventArgs.ACTION_REGISTRATION_CHANGED");

		// The flag records the registration, because unregistering a receiver that was never
		// registered throws IllegalArgumentException.
		registerReceiver(mSipReceiver, intentFilter);
		mSipReceiverRegistered = true;

	}

	private void setTextHintEllo()
	{

		KinLog.d("SmartChat::AdHocMessageFrraagment",
				"setTextHintEllo() "
						+ FeaturesUtil.isIPCallingEnabled());
		// The Wi-Fi hint is used only when registered with Wi-Fi SMS and IP calling is off. Every
		// other combination gets the SMS hint.
		if (RegistrationRulesUtil.FeatureTagTypeForRegRes.isRegResWithWiFiSms
				&& NgnSipService.isAppRegistered
				&& !FeaturesUtil.isIPCallingEnabled())
		{
			KinLog.d("SmartChat::AdHocMessageFrraagment",
					"setTextHintEllo() set hint text_message_hint_wifi");

			typeTextMsg.setHint(R.string.text_message_hint_wifi);

		}
		else
		{
			KinLog.d("SmartChat::AdHocMessageFrraagment",
					"setTextHintEllo() set hint text_message_hint");
			typeTextMsg.setHint(R.string.text_sms_hint);

		}

	}

}

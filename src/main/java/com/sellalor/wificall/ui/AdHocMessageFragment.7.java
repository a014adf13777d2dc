package com.sellalor.wificall.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.Selection;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;
import com.sellalor.wificall.R;
import com.sellalor.wificall.message.MessageSender;
import com.sellalor.wificall.ui.adhoc.custom.views.BubbleEditText;
import com.sellalor.wificall.ui.adhoc.data.AdHocContact;
import com.sellalor.wificall.ui.emoji.EmoticonsParser;
import com.sellalor.wificall.ui.factory.DialogFactory;
import com.selnevan.ello.Engine;
import com.selnevan.ello.activation.KinetoPhoneStateListener;
import com.selnevan.ello.activation.dto.KinLog;
import com.selnevan.ello.ngn.NgnApplication;
import com.selnevan.ello.ngn.NgnEngine;
import com.selnevan.ello.ngn.model.NgnPhoneNumber;
import com.selnevan.ello.ngn.services.impl.NgnNetworkService;
import com.selnevan.ello.services.messaging.util.IxvoliaMessagingUtil;
import com.selnevan.ello.ui.model.AttachmentInfo;
import com.selnevan.ello.ui.util.FeaturesUtil;
import com.selnevan.ello.ui.util.RegistrationRulesUtil;
import com.selnevan.ello.ui.util.UIUtils;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * This activity composes a message to one or more recipients entered as contact bubbles. It reacts
 * to bubble add, remove, limit, duplicate and invalid events from BubbleEditText.
 */
public class AdHocMessageFragment extends FragmentActivity implements View.OnClickListener,
        BubbleEditText.TokenListener {

    /**
     * This field is static, so it is shared by all instances. It is saved under "cameraPictureUri"
     * on state save.
     */
    private static Uri mCameraImageUri;

    private EditTextBackEvent editText;

    private ImageButton shareButton;

    private ContactsBubbleEditText searchContact = null;

    private EditTextBackEvent typeTextMsg = null;

    private EditTextBackEvent typeTextMsgAttach = null;

    private String sendToNumber = null;

    private String sendToName = null;

    private int sendTocontactId = 0;

    private boolean hasAttachment = false;

    private AttachmentInfo mAttachmentInfo = null;

    private int maxEmojiLen = 0;

    private int maxTextLen = 0;

    ArrayList<String> recipientList = new ArrayList<String>();

    private Dialog progressDialog;

    private boolean isMMSToastAlreadyShown;

    /**
     * The default -1 is passed unchanged as "group_id" to the group detail screen.
     */
    public int groupId = -1;

    LinkedHashSet<NgnPhoneNumber> memberList = new LinkedHashSet<NgnPhoneNumber>();

    private boolean showInvalidRecipientDialog = true;

    private boolean isValidRecipient = true;

    AlertDialog dialog;

    private AlertDialog alertDialog;

    private AlertDialog.Builder builder;

    ImageButton addRecipient;

    public void handleSendIntent(Intent intent) {
        KinLog.i("SmartChat::AdHocMessageFrraagment", "handleSendIntent");

        String type = intent.getType();
        String messageText = intent.getStringExtra("sms_body");
        String number = intent.getStringExtra("address");
        String subject = intent.getStringExtra("subject");
        Uri imageUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        long fileSize = UIUtils.getFileSize(getContentResolver(), imageUri, false);
        int mmsMaxFileSize = NgnEngine.getInstance().getConfigurationService()
                .getInt("MMS_MAX_FILE_SIZE_CONFIG_SETTINGS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry",
                        307200);
        KinLog.i("SmartChat::AdHocMessageFrraagment", "type : " + type + " messageText : " + messageText
                + " number : "
                + number + " subject : " + subject + " imageUri : "
                + imageUri + " fileSize : " + fileSize + " mmsMaxFileSize: " + mmsMaxFileSize);

        int imageType = 6;

        // A null MIME type skips all checks and keeps imageType 6. Images have no size limit here.
        // Audio and video above the configured maximum (default 307200 = 300 × 1024) are rejected,
        // as are all other types.
        if (type != null) {
            if (type.startsWith("image/")) {
                imageType = 1;
            } else if (type.startsWith("audio/")) {
                if (fileSize > mmsMaxFileSize) {
                    Toast.makeText(this, R.string.toast_file_not_supported, Toast.LENGTH_SHORT)
                            .show();
                    return;
                }
                imageType = 3;
            } else if (type.startsWith("video/")) {
                if (fileSize > mmsMaxFileSize) {
                    Toast.makeText(this, R.string.toast_file_not_supported, Toast.LENGTH_SHORT)
                            .show();
                    return;
                }
                imageType = 2;
            } else {
                Toast.makeText(this, R.string.toast_file_not_supported, Toast.LENGTH_SHORT).show();
                return;
            }
        }

        displayAttachmentView(imageUri, imageType);
        // Incoming text moves into the attachment caption field and the plain field is emptied.
        // This runs only when the caption field exists, and typeTextMsg must then be non-null.
        if(messageText != null && typeTextMsgAttach != null)
        {
            typeTextMsgAttach.setText(messageText);
            typeTextMsg.setText("");
        }
    }

    public void showProgressDialog() {
        KinLog.i("SmartChat::AdHocMessageFrraagment", "showProgressDialog()");
        if (progressDialog != null) {
            // The dialog is made non-cancelable and the background dimmed before showing. A
            // missing dialog is only logged.
            progressDialog.setCancelable(false);
            progressDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            progressDialog.show();
        } else {
            KinLog.w("SmartChat::AdHocMessageFrraagment", "progressDialog == null : cannot show progress dialog");
        }
    }

    private void changeETReference(EditTextBackEvent et) {
        // editText follows whichever input field was last made active.
        editText = et;
        UIUtils.hasKitKat();
    }

    /*
     * Displays the Max Emoji Limit in Composer When User tries to enter more
     * Emoji
     */
    public void emojiRestrict(final CharSequence text, EditTextBackEvent et) {
        // Index 0 of the parsed counts is read as the emoji count; restrictText reads index 1 as
        // the text count.
        int countEmoji = (Integer) EmoticonsParser.getInstance().countTextAndEmoji(text.toString()).get(0);
        int emoticonsLimit = Engine.getInstance().getConfigurationService()
                .getInt("GENERAL_EMOTICONS_LIMIT_PER_MESSAGE.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", 50);

        Editable editable = et.getText();

        // maxEmojiLen is updated only when the count lands exactly on the limit. A later overflow
        // truncates back to that recorded length, which starts at 0.
        if (countEmoji == emoticonsLimit) {
            maxEmojiLen = editable.toString().length();
        }
        else if (countEmoji > emoticonsLimit) {
            int selEndIndex = Selection.getSelectionEnd(editable);
            String fullEmojiStr = editable.toString();
            String newStr = fullEmojiStr.substring(0, maxEmojiLen);
            et.setText(newStr);
            editable = et.getText();

            int newLen = editable.toString().length();

            // setText shortens the text, so the old cursor may point past the end. For example, a
            // cursor at 60 with a new length of 40 moves to 40.
            if (selEndIndex > newLen) {
                selEndIndex = editable.toString().length();
            }
            Selection.setSelection(editable, selEndIndex);

            Toast.makeText(
                    SmartChatApplication.getContext(),
                    SmartChatApplication.getContext().getString(
                            R.string.max_emoticons_in_message_reached, emoticonsLimit),
                    Toast.LENGTH_SHORT).show();
        }
    }

    /*
     * Displays the Max Text Limit in Composer When User tries to enter more
     * Text
     */
    public void restrictText(Editable text, EditTextBackEvent typeTextMsg) {
        int countText = (Integer) EmoticonsParser.getInstance().countTextAndEmoji(text.toString()).get(1);
        int textLimit = 0;
        // Both branches read the same key; only the fallback differs, 512 with MMTel-only enabled
        // and 10000 otherwise.
        if (FeaturesUtil.isMMTelOnlyFeatureEnabled()) {
            textLimit = Engine.getInstance().getConfigurationService()
                    .getInt("GENERAL_TEXT_LIMIT_PER_MESSAGE.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", 512);
        } else {
            textLimit = Engine.getInstance().getConfigurationService()
                    .getInt("GENERAL_TEXT_LIMIT_PER_MESSAGE.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", 10000);
        }

        Editable editable = typeTextMsg.getText();

        // This uses the same rule as emojiRestrict: maxTextLen is recorded only when the count
        // equals the limit exactly, and an overflow cuts back to that length.
        if (countText == textLimit) {
            maxTextLen = editable.toString().length();
        }
        else if (countText > textLimit) {
            int selEndIndex = Selection.getSelectionEnd(editable);
            String fullTextStr = editable.toString();
            String newStr = fullTextStr.substring(0, maxTextLen);
            typeTextMsg.setText(newStr);
            editable = typeTextMsg.getText();

            int newLen = editable.toString().length();

            if (selEndIndex > newLen) {
                selEndIndex = editable.toString().length();
            }
            Selection.setSelection(editable, selEndIndex);

            Toast.makeText(
                    SmartChatApplication.getContext(),
                    SmartChatApplication.getContext().getString(
                            R.string.max_text_char_in_message_reached, textLimit),
                    Toast.LENGTH_SHORT).show();
        }
    }

    private void updateShareButton() {
        KinLog.d("SmartChat::AdHocMessageFrraagment", "updateShareButton()");
        if (shareButton != null) {
            // The inner isRegResWithMmtell test repeats the outer one, so inside this branch only
            // hasAttachment decides. Sharing is disabled only when pullback is on, the
            // registration lacks MMTel and an attachment is already present.
            if (!RegistrationRulesUtil.FeatureTagTypeForRegRes.isRegResWithMmtell
                    && RegistrationRulesUtil.isPullbackEnabled()) {
                if (!RegistrationRulesUtil.FeatureTagTypeForRegRes.isRegResWithMmtell
                        && hasAttachment) {
                    KinLog.d("SmartChat::AdHocMessageFrraagment",
                            "setAttachmentButtonState: shareButton set to false because hasAttachment = "
                                    + hasAttachment);
                    shareButton.setEnabled(false);
                } else {
                    KinLog.d("SmartChat::AdHocMessageFrraagment", "setAttachmentButtonState: ");
                    shareButton.setEnabled(true);
                }
            } else {
                shareButton.setEnabled(true);
            }
        }
    }

    /*
     * Save the Instance State.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The superclass state is saved first, and the camera URI is added only when one exists.
        super.onSaveInstanceState(outState);
        if (mCameraImageUri != null) {
            KinLog.d("SmartChat::AdHocMessageFrraagment", "mCameraImageUri != null");
            outState.putParcelable("cameraPictureUri", mCameraImageUri);
        }
    }

    @Override
    public void onTokenAdded(Object token) {
        KinLog.d("SmartChat::AdHocMessageFrraagment", "onTokenAdded number of recipients: "
                + searchContact.getObjects().size());
        // The single-recipient fields are taken only from the first token added; later tokens
        // leave them unchanged.
        if (searchContact.getObjects().size() == 1) {
            sendToName = ((AdHocContact) token).getContactName();
            sendToNumber = ((AdHocContact) token).getContactNumber();
            sendTocontactId = ((AdHocContact) token).getContactId();
            KinLog.d("SmartChat::AdHocMessageFrraagment", "onTokenAdded sendToName: " + sendToName
                    + " sendToNumber: " + sendToNumber
                    + " sendTocontactId: " + sendTocontactId);
        }
        boolean isGroupMessaging = NgnEngine.getInstance().getConfigurationService().getBoolean(
                        "MMS_GROUP_MMS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", true);
        KinLog.d("SmartChat::AdHocMessageFrraagment",
                "isGroupMessaging : " + isGroupMessaging + " hasAttachment : " + hasAttachment
                        + " searchContact.getRecipientsCount() : "
                        + searchContact.getRecipientsCount());
        // The recipient-count check alone decides this, since a count of 2 already satisfies the
        // "more than one" test. The toast shows once, as the second recipient is added.
        // isMMSToastAlreadyShown is cleared in onTokenRemoved only when there is no attachment.
        if (isGroupMessaging && (hasAttachment || searchContact.getRecipientsCount() > 1)
                && searchContact.getRecipientsCount() == 2 && !isMMSToastAlreadyShown) {
            Toast.makeText(NgnApplication.getContext(), R.string.toast_converting_to_mm_message,
                    Toast.LENGTH_SHORT).show();
            isMMSToastAlreadyShown = true;
        }
        setTransitionText();
    }

    @Override
    public void onTokenRemoved(Object token) {
        KinLog.d("SmartChat::AdHocMessageFrraagment", "onTokenRemoved number of recipients: "
                + searchContact.getObjects().size());
        if (!hasAttachment) {
            isMMSToastAlreadyShown = false;
        }
        // The fields take the values of the contact just removed, not of any remaining recipient.
        // A null token resets them, with 0 as the empty contact id.
        if (token != null) {
            AdHocContact contact = (AdHocContact) token;
            sendToName = contact.getContactName();
            sendToNumber = contact.getContactNumber();
            sendTocontactId = contact.getContactId();
            KinLog.d("SmartChat::AdHocMessageFrraagment", "onTokenRemoved sendToName: " + sendToName
                    + " sendToNumber: " + sendToNumber
                    + " sendTocontactId: " + sendTocontactId);
        }
        else
        {
            sendToName      = null;
            sendToNumber    = null;
            sendTocontactId = 0;
        }
        setTransitionText();
    }

    @Override
    public void onTokenToBeRemoved(final Object token) {
        final String[] menuItem = getResources().getStringArray(
                R.array.adhoc_message_contact);
        final Bitmap mIcons[] = {
                BitmapFactory.decodeResource(getResources(), R.drawable.ic_menu_delete),
                BitmapFactory.decodeResource(getResources(), R.drawable.ic_menu_contact) };
        MenuItemListAdapter mMenuItemListAdapter = new MenuItemListAdapter(this, menuItem, mIcons);
        AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions follow the order of R.array.adhoc_message_contact and of mIcons: 0
                // deletes the bubble, 1 opens the contacts app.
                switch (position) {
                    case 0:
                        searchContact.removeObject(token);

                        dialog.dismiss();
                        break;
                    case 1:
                        if (token != null) {
                            AdHocContact contact = (AdHocContact) token;
                            String sendToNumber = contact.getContactNumber();
                            int sendTocontactId = contact.getContactId();
                            KinLog.d("SmartChat::AdHocMessageFrraagment",
                                    "ACTION_INSERT_OR_EDIT numberDialed : "
                                            + sendToNumber + " toString : "
                                            + sendToNumber);
                            KinLog.d("SmartChat::AdHocMessageFrraagment",
                                    "ACTION_INSERT_OR_EDIT sendTocontactId:" + sendTocontactId);
                            // A contact id of 0 or less means the recipient is not a stored
                            // contact, so the number is offered for insert or edit. Otherwise the
                            // existing contact is opened. Only the second path catches
                            // ActivityNotFoundException.
                            if (sendTocontactId <= 0) {
                                Intent intent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
                                intent.setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);
                                intent.putExtra(ContactsContract.Intents.Insert.PHONE, sendToNumber);
                                startActivity(intent);
                            } else {
                                try {
                                    Uri contactUri = ContentUris.withAppendedId(
                                            ContactsContract.Contacts.CONTENT_URI, sendTocontactId);
                                    Intent intentAddContact = new Intent(Intent.ACTION_VIEW,
                                            contactUri);
                                    startActivity(intentAddContact);
                                } catch (ActivityNotFoundException e) {
                                    KinLog.e("SmartChat::AdHocMessageFrraagment",
                                            "showAddContactActivity: " + e.toString());
                                }
                            }
                            dialog.dismiss();

                        }
                        dialog.dismiss();
                        break;
                    default:
                        break;
                }
            }
        };
        // The dialog field is replaced on each call, and the click listener dismisses whichever
        // dialog the field holds at click time.
        dialog = (AlertDialog) DialogFactory.dialogWithTitleAndList(this, mMenuItemListAdapter, listener, null);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.show();
        setTransitionText();
    }

    /**
     * sendGroupMms() - It is used to send group mms
     * based on attachments and number of members
     */
    public void sendGroupMms() {
        KinLog.d("SmartChat::AdHocMessageFrraagment", "sendGroupMms");

        List<Object> contactObjs = searchContact.getObjects();

        // Missing mobile data only produces a warning; sending still goes ahead.
        if (hasAttachment
                && !NgnNetworkService.isDataConnected()) {
            KinLog.d("SmartChat::AdHocMessageFrraagment", "Mobile data is off");
            Toast.makeText(this, getString(R.string.toast_no_mobile_data),
                    Toast.LENGTH_LONG).show();
        }
        KinLog.d("SmartChat::AdHocMessageFrraagment", "contactObjs.size() : " + contactObjs.size());

        Iterator<Object> it = contactObjs.iterator();

        while (it.hasNext()) {
            AdHocContact contactObj = (AdHocContact) it.next();
            recipientList.add(contactObj.getContactNumber());

        }
        KinLog.i("SmartChat::AdHocMessageFrraagment", "recipientList.size : " + recipientList.size());

        // The array holds the numbers as entered. It is replaced by the E.164 form before sending.
        String[] recipients = new String[recipientList.size()];
        String[] recepientList = recipientList.toArray(recipients);

        // The plain text and the attachment caption are joined with no separator.
        String messageText = typeTextMsg.getText().toString() + typeTextMsgAttach.getText().toString();
        KinLog.d("SmartChat::AdHocMessageFrraagment", "messageText : " + messageText);
        Bitmap image = null;
        if (hasAttachment && mAttachmentInfo != null) {
            // Without a file path the bitmap comes from the attachment model; otherwise it is
            // decoded from the file.
            if (mAttachmentInfo.mAttachmentImagePath == null) {
                KinLog.d("SmartChat::AdHocMessageFrraagment", "mAttachmentInfo.mAttachmentImagePath is null: ");
                image = mAttachmentInfo.mAttachmentModel.getAttachmentBitmap();
            } else {
                KinLog.d("SmartChat::AdHocMessageFrraagment", "mAttachmentInfo.mAttachmentImagePath : "
                        + mAttachmentInfo.mAttachmentImagePath);
                image = Utils.getBitmapFromFile(SmartChatApplication.getContext(),
                        mAttachmentInfo.mAttachmentImagePath);
            }
            KinLog.d("SmartChat::AdHocMessageFrraagment", "image : " + image);
        }

        boolean isGroupMessaging = NgnEngine.getInstance().getConfigurationService()
                .getBoolean("MMS_GROUP_MMS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", true);

        // Send only for a plain message without group messaging, or when
        // cellular service is available
        if (!isGroupMessaging && image == null
                || KinetoPhoneStateListener.isCellularServiceAvailable) {
            ArrayList<String> recepientsInE164Format = new ArrayList<String>();
            for (String recipient : recipientList) {
                KinLog.d("SmartChat::AdHocMessageFrraagment", "recipient : " + recipient);
                // memberList keeps the numbers as entered, de-duplicated in insertion order. Only
                // the list passed to the sender is converted to E.164.
                memberList.add(new NgnPhoneNumber(recipient));
                recepientsInE164Format.add((new NgnPhoneNumber(recipient)).getE164Number());
            }

            String[] recipientsFmt = new String[recepientsInE164Format.size()];
            recepientList = recepientsInE164Format.toArray(recipientsFmt);

            KinLog.d("SmartChat::AdHocMessageFrraagment", "recepientList.length : " + recepientList.length);
            MessageSender.getInstance().sendMessage(this, image, recepientList, null, messageText);
            // The composer is cleared and the detail screen opened only after a send. The detail
            // screen needs memberList, which the loop above fills.
            clearMessageComposer();
            showGroupConversationDetailFragment();
            finish();

        }
        else
        {
            KinLog.i("SmartChat::AdHocMessageFrraagment", "isCellularServiceAvailable unable to send mms: "
                    + KinetoPhoneStateListener.isCellularServiceAvailable);
        }
    }

    private void showGroupConversationDetailFragment() {
        KinLog.d("SmartChat::AdHocMessageFrraagment", "showGroupConversationDetailFragment");
        // An ArrayList copy keeps the set's insertion order for the "member_list" extra.
        ArrayList<NgnPhoneNumber> memList = new ArrayList<NgnPhoneNumber>(memberList);
        try {
            Intent intentGroupConverstaionDetail = new Intent(this, GroupConversationDetailFragment.class);
                intentGroupConverstaionDetail.putExtra("group_id", groupId);
                intentGroupConverstaionDetail.putExtra("member_list", memList);
                // The thread id is derived from memberList, so it must be filled before this call.
                int threadId = IxvoliaMessagingUtil.getOrCreateThreadId(NgnApplication.getContext(), memberList);
                intentGroupConverstaionDetail.putExtra("thread_id", threadId);
            startActivity(intentGroupConverstaionDetail);
        } catch (ActivityNotFoundException e) {
            KinLog.e("SmartChat::AdHocMessageFrraagment",
                    "showGroupConversationDetailFragment: " + e.toString());
        }

    }

    /** onMaximumRecipientLimitReached() - Disable/Enable add recipient button
     *  based on recipientCount
     *
     */
    @Override
    public void onMaximumRecipientLimitReached(int recipientCount) {
        KinLog.d("SmartChat::AdHocMessageFrraagment",
                "onMaximumRecipientLimitReached recipientCount: "
                        + recipientCount);
        int maxGroupUsers = NgnEngine.getInstance().getConfigurationService()
                .getInt("ACTIVATION_MAX_GROUP_RECIPIENTS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", 10);
        KinLog.i("SmartChat::AdHocMessageFrraagment", "MaxGroupUsers : " + maxGroupUsers);
        // The button changes state only at these two exact counts; other counts leave it as it is.
        // With the default 10, it is disabled at 10 and re-enabled when the count drops to 9.
        if (recipientCount == maxGroupUsers) {
            addRecipient.setClickable(false);
            addRecipient.setAlpha(0.5f);
        }
        if (recipientCount == (maxGroupUsers - 1)) {
            addRecipient.setClickable(true);
            addRecipient.setAlpha(1.0f);
        }
    }

    @Override
    public void handleDuplicateRecipient(Object token) {
        // The toast shows only if an equal token is already among the bubbles.
        if (searchContact.getObjects().contains(token)) {
            Toast.makeText(this, getString(R.string.str_duplicate_recipient), Toast.LENGTH_LONG)
                    .show();
        }

    }

    @Override
    public void handleInvalidRecipient(boolean isValidRecipient) {
        this.isValidRecipient = isValidRecipient;
        displayInvalidRecipientDialog();
    }

    private void displayInvalidRecipientDialog() {

        KinLog.d("SmartChat::AdHocMessageFrraagment", "Enter displayInvalidRecipientDialog");

        if (!isValidRecipient && showInvalidRecipientDialog) {
            // The dialog is built once and reused until OK is pressed. OK clears the field, so the
            // next invalid entry builds a fresh dialog.
            if (alertDialog == null) {
                KinLog.d("SmartChat::AdHocMessageFrraagment", "Creating alert dialog.");
                LayoutInflater inflater = (LayoutInflater) this
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View layout = inflater.inflate(R.layout.common_alert_dialog_single_but, null);

                TextView text = (TextView) layout.findViewById(R.id.body_text);
                text.setText(R.string.str_error_msg);
                Button okButton = (Button) layout.findViewById(R.id.default_ok);

                builder = new AlertDialog.Builder(this);
                builder.setView(layout);
                alertDialog = builder.create();

                okButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        alertDialog.cancel();
                        // This re-enables the contact field and puts focus back on it after the
                        // error is dismissed.
                        searchContact.setEnabled(true);
                        searchContact.requestFocus();
                        alertDialog = null;
                    }
                });
            }

            KinLog.d("SmartChat::AdHocMessageFrraagment", "alert dialog isShowing: " + alertDialog.isShowing());
            // This guard keeps repeated invalid-recipient callbacks from stacking the same dialog.
            if (!alertDialog.isShowing()) {
                KinLog.d("SmartChat::AdHocMessageFrraagment", "Displaying alert dialog as it is not shown.");
                alertDialog.show();
            }
        }
        else
        {
            KinLog.d("SmartChat::AdHocMessageFrraagment", "Not displaying alert dialog.");
        }
    }
}

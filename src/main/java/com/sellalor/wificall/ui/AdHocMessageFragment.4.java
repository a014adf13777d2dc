package com.sellalor.wificall.ui;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.CamcorderProfile;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.telephony.PhoneNumberUtils;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import com.sellalor.wificall.R;
import com.sellalor.wificall.ui.adhoc.custom.views.BubbleEditText;
import com.sellalor.wificall.ui.adhoc.data.AdHocContact;
import com.sellalor.wificall.ui.factory.DialogFactory;
import com.selnevan.ello.activation.dto.KinLog;
import com.selnevan.ello.ngn.NgnApplication;
import com.selnevan.ello.ngn.NgnEngine;
import com.selnevan.ello.ngn.model.NgnContact;
import com.selnevan.ello.ngn.model.NgnPhoneNumber;
import com.selnevan.ello.provider.ProviderUtil;
import com.selnevan.ello.ui.util.UIUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class AdHocMessageFragment extends FragmentActivity implements View.OnClickListener, BubbleEditText.TokenListener {

    /**
     * Static, so the URI is shared by all instances and outlives a recreated activity as long as
     * the process lives. Case 10 reads it back and then clears it.
     */
    private static Uri mCameraImageUri;
    private AlertDialog mDialog;
    AlertDialog dialog;

    private ContactsBubbleEditText searchContact = null;
    private String sendToNumber = null;
    private String sendToName = null;
    private int sendTocontactId = 0;

    private void handleShareButtonClick() {
        KinLog.i("SmartChat::AdHocMessageFrraagment", "Enter handleShareButtonClick");
        final ShareMenuAdapter shareMenuAdapter = new ShareMenuAdapter(this);

        AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                KinLog.d("SmartChat::AdHocMessageFrraagment", "position : " + position);
                Intent intent;

                switch (position) {
                    case 0:
                        KinLog.i("SmartChat::AdHocMessageFrraagment", "Take picture");
                        intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

                        // The camera only writes the full image to mCameraImageUri when
                        // EXTRA_OUTPUT is set. Without it, case 10 falls back to the thumbnail
                        // Bitmap in the "data" extra.
                        if (UIUtils.hasKitKat() && NgnApplication.isExternalStorageAllowed()) {
                            KinLog.d("SmartChat::AdHocMessageFrraagment", "On Kit-Kat devices and NonSamsung store camera content into External Media");
                            ContentValues values = new ContentValues();
                            values.put(MediaStore.Images.Media.TITLE, "camera.png");
                            mCameraImageUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                            intent.putExtra(MediaStore.EXTRA_OUTPUT, mCameraImageUri);
                            KinLog.i("SmartChat::AdHocMessageFrraagment", "Take picture mImageUri" + mCameraImageUri.getPath() + "----" + mCameraImageUri);
                        }

                        // Each request code must match its case in onActivityResult: 10 take
                        // picture, 12 choose picture, 11 shoot video, 13 choose video, 16 record
                        // audio, 14 song, 17 contact.
                        startActivityForResult(intent, 10);
                        // mDialog is assigned in handleShareButtonClick before show(), so it is
                        // set by the time any item can be clicked.
                        mDialog.dismiss();
                        break;

                    case 1:
                        KinLog.i("SmartChat::AdHocMessageFrraagment", "Choose picture");
                        if (UIUtils.hasKitKat()) {
                            // Multiple selection is allowed here, but case 12 reads the result
                            // through getData().
                            intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                            intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
                        }
                        else {
                            intent = new Intent(Intent.ACTION_GET_CONTENT);
                        }
                        intent.setType("image/*");
                        Intent wrapperIntent = Intent.createChooser(intent, null);
                        startActivityForResult(wrapperIntent, 12);
                        mDialog.dismiss();
                        break;

                    case 2:
                        KinLog.i("SmartChat::AdHocMessageFrraagment", "Shoot Video");

                        int durationLimit = getVideoCaptureDurationLimit();
                        intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);

                        // Quality 0 asks for low quality. The size limit is 1024 * 250 = 256,000
                        // bytes, and the duration comes from the low-quality camcorder profile.
                        intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);
                        intent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, 1024 * 250);
                        intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, durationLimit);

                        startActivityForResult(intent, 11);
                        mDialog.dismiss();
                        break;

                    case 3:
                        KinLog.i("SmartChat::AdHocMessageFrraagment", "Choose Video");
                        intent = new Intent(Intent.ACTION_GET_CONTENT);
                        intent.setType("video/*");
                        wrapperIntent = Intent.createChooser(intent, null);
                        startActivityForResult(wrapperIntent, 13);
                        mDialog.dismiss();
                        break;
                    case 4:
                        KinLog.i("SmartChat::AdHocMessageFrraagment", "Record audio");
                        intent = new Intent(MediaStore.Audio.Media.RECORD_SOUND_ACTION);
                        startActivityForResult(intent, 16);
                        mDialog.dismiss();
                        break;

                    case 5:
                        KinLog.i("SmartChat::AdHocMessageFrraagment", "Send song");
                        intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
                        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, false);
                        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
                        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_INCLUDE_DRM, false);
                        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, "Select audio");
                        wrapperIntent = Intent.createChooser(intent, null);
                        startActivityForResult(wrapperIntent, 14);
                        mDialog.dismiss();
                        break;
                    case 6:
                        KinLog.i("SmartChat::AdHocMessageFrraagment", "Contact");
                        intent = new Intent(Intent.ACTION_PICK);
                        intent.setType(ContactsContract.Contacts.CONTENT_TYPE);
                        wrapperIntent = Intent.createChooser(intent, null);
                        startActivityForResult(wrapperIntent, 17);
                        mDialog.dismiss();
                        break;
                    default:
                        break;
                }
            }
        };

        mDialog = (AlertDialog) DialogFactory.dialogWithTitle(this, shareMenuAdapter, itemClickListener,
                getString(R.string.menu_choose), null);
        mDialog.show();
    }

    /**
     * CamcorderProfile.duration is in seconds, matching what EXTRA_DURATION_LIMIT expects.
     */
    private int getVideoCaptureDurationLimit() {
        CamcorderProfile camcorder = CamcorderProfile.get(CamcorderProfile.QUALITY_LOW);
        return camcorder.duration;
    }

    private void showPhoneContactList() {
        KinLog.i("SmartChat::AdHocMessageFrraagment", "showPhoneContactList");
        Intent i = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
        startActivityForResult(i, 1);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent imagedata) {
        KinLog.d("SmartChat::AdHocMessageFrraagment", "Enter onActivityResult : requestCode : " + requestCode + " resultCode : " + resultCode);
        // Cancelled or failed results are ignored for every request code.
        if (resultCode == RESULT_OK) {

            switch (requestCode) {
            case 1:
                KinLog.d("SmartChat::AdHocMessageFrraagment", "Action Get Content : 1");
                Uri contactData = imagedata.getData();
                Cursor c = getContentResolver().query(contactData, null, null, null, null);

                String name = null;

                // If the cursor has no rows, name stays null.
                if (c.moveToFirst()) {
                    name = c.getString(c.getColumnIndexOrThrow(ContactsContract.Contacts.DISPLAY_NAME));
                }
                sendToName = name;
                sendTocontactId = c.getInt(c.getColumnIndexOrThrow(ContactsContract.Contacts._ID));

                NgnContact ngnContact = NgnEngine.getInstance().getContactService().getContactById(sendTocontactId);
                List<NgnPhoneNumber> contactPhoneNumberList = null;
                if (ngnContact != null) contactPhoneNumberList = ngnContact.getPhoneNumbers();

                // More than one number opens a chooser dialog. Zero or one number falls through to
                // the Phone table query below.
                if (contactPhoneNumberList != null && contactPhoneNumberList.size() > 1) {
                    KinLog.i("SmartChat::AdHocMessageFrraagment", "multi number for a contact");
                    ArrayList<String> contactNum = new ArrayList<String>();
                    ArrayList<String> contactType = new ArrayList<String>();

                    for (NgnPhoneNumber aphone : contactPhoneNumberList) {
                        // The first null number stops the loop, so it and any later entries are
                        // left out of both lists.
                        if (aphone.getNumber() == null) {
                            KinLog.i("SmartChat::AdHocMessageFrraagment", " phoneNumber.getNumber() is null");
                            break;
                        }
                        else {
                            String number = aphone.getNumber();
                            String type;
                            if (aphone.getPhoneType() == NgnPhoneNumber.PhoneType.HOME) type = "HOME";
                            else if (aphone.getPhoneType() == NgnPhoneNumber.PhoneType.WORK) type = "WORK";
                            else if (aphone.getPhoneType() == NgnPhoneNumber.PhoneType.MOBILE) type = "MOBILE";
                            else {
                                KinLog.i("SmartChat::AdHocMessageFrraagment", "contact type is not valid");
                                type = "OTHER";
                            }
                            // The formatted number is only for display. It is normalized again
                            // when picked, so both forms must refer to the same number.
                            number = PhoneNumberUtils.formatNumber(number);
                            contactNum.add(number);
                            // contactNum and contactType are filled in step so one adapter
                            // position indexes both.
                            contactType.add(type);
                        }
                    }

                    MultiNumContactListAdapter mContactNumListAdapter = new MultiNumContactListAdapter(this, contactNum, contactType);
                    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                            // Normalized back from the display format before it is used as the
                            // recipient number.
                            String number = ProviderUtil.getNormalizedNumber(
                                    contactNum.get(position));

                            setNumberForTofield(sendToName, number, sendTocontactId);
                            // dialog is assigned below before show(), so it is set when an item is
                            // clicked.
                            dialog.dismiss();
                        }
                    };

                    dialog = (AlertDialog) DialogFactory.dialogWithTitle(this,
                            mContactNumListAdapter, itemClickListener, sendToName,
                            getString(R.string.select_messaging_number));
                    // Must run before show(), because window features cannot be requested once the
                    // content is in place.
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    KinLog.i("SmartChat::AdHocMessageFrraagment", "dialog.show()");
                    dialog.show();
                }
                else {
                    // Numbers are only looked up when has_phone_number is positive. It is stored
                    // as a string and parsed here.
                    if (Integer.parseInt(c.getString(c.getColumnIndex("has_phone_number"))) > 0) {
                        Cursor pCur = getContentResolver().query(
                                ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                                ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
                                new String[]{String.valueOf(sendTocontactId)}, null);

                        // When the contact has several rows, the last row's number wins.
                        while (pCur.moveToNext()) {
                            String tempNum = pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                            // Strips parentheses, whitespace and hyphens, e.g. "(12) 345-678"
                            // becomes "12345678".
                            sendToNumber = tempNum.replaceAll("[()\\s-]+", "");
                        }
                    }
                    KinLog.d("SmartChat::AdHocMessageFrraagment", "Name: " + sendToName + "---Number: " + sendToNumber + "---ContactId: " + sendTocontactId);
                    AdHocContact adHoccontact = new AdHocContact(sendToName, sendToNumber, sendTocontactId);
                    // Runs before addObject so the new contact is checked against existing
                    // recipients first.
                    handleDuplicateRecipient(adHoccontact);
                    searchContact.addObject(adHoccontact);
                }
                break;

            case 10:
                Uri imageUri;

                // With EXTRA_OUTPUT set, the camera may return a null intent or no data URI. In
                // that case the stored URI is used and cleared so a later capture cannot pick it
                // up again.
                if (imagedata == null
                        || (imagedata != null && imagedata.getData() == null)) {

                    KinLog.d("SmartChat::AdHocMessageFrraagment", "REQUEST_CODE_TAKE_PICTURE uri with data null: " + mCameraImageUri);
                    imageUri = mCameraImageUri;
                    mCameraImageUri = null;
                }
                else {
                    KinLog.d("SmartChat::AdHocMessageFrraagment", "REQUEST_CODE_TAKE_PICTURE uri with data not null: " + imagedata.getData());
                    imageUri = imagedata.getData();
                    if (imageUri == null) {
                        // Only a Bitmap in the "data" extra is turned into a file. Any other extra
                        // leaves imageUri null.
                        if (imagedata.getExtras() != null)
                        {
                            Object obj = imagedata.getExtras().get("data");
                            if (obj instanceof Bitmap)
                            {
                                KinLog.d("SmartChat::AdHocMessageFrraagment", "imageUri = null, Create URI from Intent");
                                imageUri = createUriFromPhotoIntent(imagedata);
                            }
                        }
                    }
                }
                KinLog.d("SmartChat::AdHocMessageFrraagment", "REQUEST_CODE_TAKE_PICTURE uri : " + imageUri);
                // Attachment kinds passed on from this method are 1 image, 2 video, 3 audio and 4
                // contact.
                displayAttachmentView(imageUri, 1);
                break;
            case 11:
            case 13:
                Uri videoUri = imagedata.getData();
                KinLog.d("SmartChat::AdHocMessageFrraagment", "REQUEST_CODE_SHOOT_VIDEO||REQUEST_CODE_CHOOSE_VIDEO: videoUri : " + videoUri);
                displayAttachmentView(videoUri, 2);
                break;

            case 12:
                Uri imageuri = imagedata.getData();
                KinLog.d("SmartChat::AdHocMessageFrraagment", "REQUEST_CODE_CHOOSE_PHOTO; imageUri : " + imageuri);
                if (imageuri != null) {
                    displayAttachmentView(imageuri, 1);
                }
                else {
                    KinLog.e("SmartChat::AdHocMessageFrraagment", "REQUEST_CODE_CHOOSE_PHOTO; imageUri is NULL");
                }

                break;

            case 14:
                Uri uri = imagedata.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                KinLog.d("SmartChat::AdHocMessageFrraagment", "REQUEST_CODE_SEND_SONG: uri : " + uri);

                // Picking the default ringtone entry attaches nothing.
                if (Settings.System.DEFAULT_RINGTONE_URI.equals(uri)) {
                    KinLog.i("SmartChat::AdHocMessageFrraagment", "Settings.System.DEFAULT_RINGTONE_URI.equals(audioUri)");
                }
                else {
                    displayAttachmentView(uri, 3);
                }
                break;
            case 16:
                Uri audioUri = imagedata.getData();

                KinLog.d("SmartChat::AdHocMessageFrraagment", "audioUri : " + audioUri);
                displayAttachmentView(audioUri, 3);
                break;

            case 17:
                KinLog.i("SmartChat::AdHocMessageFrraagment", "REQUEST_CODE_SHARE_CONTACT");
                KinLog.d("SmartChat::AdHocMessageFrraagment", "contact data : " + imagedata.getData());
                Uri contact_data = imagedata.getData();
                displayAttachmentView(contact_data, 4);
                break;

            // Name, number and contact id come from extras. The id defaults to 0 when absent.
            case 20:
                sendToName = imagedata.getStringExtra("name");
                sendToNumber = imagedata.getStringExtra("number");
                // The same duplicate check and add order as case 1 applies here.
                sendTocontactId = imagedata.getIntExtra("contactId", 0);

                KinLog.d("SmartChat::AdHocMessageFrraagment", "Select Contact : name : " + sendToName + " sendToNumber : " + sendToNumber + " SendToConactId: " + sendTocontactId);
                AdHocContact contact = new AdHocContact(sendToName, sendToNumber, sendTocontactId);
                handleDuplicateRecipient(contact);
                searchContact.addObject(contact);
                break;

            default:
                break;
            }
        }
    }

    /**
     * Creates a Photo-JPEG file from the given Intent.
     *
     * @param intent to analyze for containing Bitmap
     * @return photo Uri
     */
    private static Uri createUriFromPhotoIntent(Intent intent) {
        // Callers check that the "data" extra is a Bitmap before calling.
        KinLog.d("SmartChat::AdHocMessageFrraagment", "createUriFromPhotoIntent");
        Uri uri = null;
        FileOutputStream fos = null;
        try {
            Bitmap photo = (Bitmap) intent.getExtras().get("data");
            KinLog.d("SmartChat::AdHocMessageFrraagment", "bitmap : " + photo);
            final File cacheDir = SmartChatApplication.getContext().getCacheDir();
            // A uniquely named "Photo-*.jpg" file in the app cache directory, so repeated captures
            // do not overwrite each other.
            File photoFile = File.createTempFile("Photo-", ".jpg", cacheDir);
            fos = new FileOutputStream(photoFile);
            // JPEG at quality 90 of the 0 to 100 scale.
            photo.compress(Bitmap.CompressFormat.JPEG, 90, fos);
            uri = Uri.fromFile(photoFile);
            KinLog.d("SmartChat::AdHocMessageFrraagment", "uri : " + uri);
        }
        catch (IOException e)
        {
            // On an IOException the method returns null, and the caller passes that null on to
            // displayAttachmentView.
            KinLog.e("SmartChat::AdHocMessageFrraagment", "Error creating temp file");
        }
        finally {
            // The stream is closed on both the success and the failure path. A close error is only
            // logged and does not change the returned URI.
            try {
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException e) {
                KinLog.e("SmartChat::AdHocMessageFrraagment", "Error closing temp file");
            }
        }
        return uri;
    }
}

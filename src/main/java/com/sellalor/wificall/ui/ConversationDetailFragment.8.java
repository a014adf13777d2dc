package com.sellalor.wificall.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.CamcorderProfile;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract.Contacts;
import android.provider.MediaStore;
import android.provider.Telephony;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.sellalor.wificall.R;
import com.sellalor.wificall.message.DraftMessageResultReceiver;
import com.sellalor.wificall.ui.factory.DialogFactory;
import com.selnevan.ello.activation.KinetoPhoneStateListener;
import com.selnevan.ello.activation.dto.DtoUtils;
import com.selnevan.ello.activation.dto.KinLog;
import com.selnevan.ello.analytics.AnalyticsLogger;
import com.selnevan.ello.ngn.NgnApplication;
import com.selnevan.ello.ui.model.AttachmentInfo;
import com.selnevan.ello.ui.model.AudioAttachmentModel;
import com.selnevan.ello.ui.model.ContactAttachmentModel;
import com.selnevan.ello.ui.model.IAttachmentModel;
import com.selnevan.ello.ui.model.LocationAttachmentModel;
import com.selnevan.ello.ui.model.VideoAttachmentModel;
import com.selnevan.ello.ui.util.FeaturesUtil;
import com.selnevan.ello.ui.util.RegistrationRulesUtil;
import com.selnevan.ello.ui.util.SendSMSMessage;
import com.selnevan.ello.ui.util.UIUtils;

@SuppressWarnings("deprecation")
@SuppressLint({"ValidFragment", "NewApi"})
public class ConversationDetailFragment extends FragmentActivity implements View.OnClickListener, 
                                                      DraftMessageResultReceiver.DraftResultReceiver{

    private EditTextBackEvent typeMessage = null;
    private ImageButton sendButton = null;
    private ImageView attachedThumbnail = null;
    private FrameLayout mAttachmentLayout = null;
    private ImageView mVideoPlayIcon = null;
    private EditTextBackEvent textMessageAttachment = null;

    private AttachmentInfo mAttachmentInfo = null;

    private Uri mCameraImageUri;

    private IAttachmentModel mAttachmentModel = null;

    private AlertDialog dialog;

    // Static, so the last recorded event id survives across instances of this screen.
    private static int event_Id = 0;

     // Bundles the arguments that CreateImageThumbnail needs into one object for its execute call.
     private class DisplayAttachmentInfo
    {
        Uri mAttachmentUri;
        boolean mIsMMSResend;
        String mAttachTypeString;

        public DisplayAttachmentInfo(String attachTypeString,boolean IsMMSResend,Uri attachmentUri) {
            mAttachmentUri = attachmentUri;
            mIsMMSResend = IsMMSResend;
            mAttachTypeString = attachTypeString;
            KinLog.i("SmartChat::ConversationDetailFragment", "DisplayAttachmentInfo: mAttachmentUri="+ mAttachmentUri + " mIsMMSResend="+mIsMMSResend +" mAttachTypeString= "+ mAttachTypeString);
        }
    }

    /**
     * Sends an MMS with the current attachment.
     * @param number recipient number
     * @param ResendFrmLongChat resend flag (not used here)
     */
    private void sendMms(String number, boolean ResendFrmLongChat){
        KinLog.d("SmartChat::ConversationDetailFragment", "Enter sendMms for number : "+ number);
        Intent sendIntent = null;
        // Without cellular service, the MMS is not sent and only a toast is shown.
        if(KinetoPhoneStateListener.isCellularServiceAvailable != true)
        {
             KinLog.i("SmartChat::ConversationDetailFragment","isCellularServiceAvailable unable to send mms: "+ KinetoPhoneStateListener.isCellularServiceAvailable);
                Toast.makeText(this, R.string.str_toast_unable_to_send_mms, Toast.LENGTH_LONG).show();

        }else {
            if(mAttachmentInfo != null){
                int attachType = AttachmentInfo.getAttachmentType(mAttachmentInfo.mAttachmentType);
                // Only attachment types 1 to 3 are handled. Any other value matches no case, so
                // nothing is sent and nothing is logged.
                switch(attachType){

                case 1:
                case 2:
                case 3:
                    // From KitKat on, only the default SMS app may write messages to the provider,
                    // so a non-default app hands the MMS to another app through an intent. Before
                    // KitKat it always sends directly.
                    if(UIUtils.hasKitKat())
                    {
                        if(UIUtils.isDefaultSmsApp())
                        {
                            sendMMSAsDefaultApp(number);
                        }
                        else{
                            /*if it is not the default SMS application, open intent fot example in jelly bean*/
                            String buildModel =  Build.MODEL ;
                            KinLog.d("SmartChat::ConversationDetailFragment", "buildModel : "+ buildModel);
                            // HTC devices get their own send action instead of ACTION_SEND.
                            if(NgnApplication.isHTC())
                            {
                            sendIntent = new Intent("android.intent.action.SEND_MSG");
                            }
                            else {
        
                                sendIntent = new Intent(Intent.ACTION_SEND);
                            }
                            sendIntent.putExtra(Intent.EXTRA_STREAM, mAttachmentInfo.mAttachmentModel.getAttachmentUri());
                            // The display path moves any typed text into the caption field and
                            // clears the main field, so joining the two here does not send the
                            // same words twice.
                            String messageText = typeMessage.getText().toString() + textMessageAttachment.getText().toString();
                            KinLog.d("SmartChat::ConversationDetailFragment", "messageText: "+ messageText);
                            if(!messageText.isEmpty()){
                                sendIntent.putExtra("sms_body", messageText);
                            }
                            else{
                                // With an empty text, a single space is sent instead, so the
                                // receiving app always gets an sms_body extra.
                                sendIntent.putExtra("sms_body", " ");
                            }
                            sendIntent.putExtra("address", number);
                            sendIntent.putExtra("exit_on_sent", true);
                            sendIntent.setType(mAttachmentInfo.mAttachmentType);
                            startActivity(sendIntent);
                            AnalyticsLogger.logAppMoMms();
                            KinLog.d("SmartChat::ConversationDetailFragment", "mAttachmentInfo.mAttachmentModel.getAttachmentUri() :: "+ (mAttachmentInfo.mAttachmentModel.getAttachmentUri()));
                        }
                    }
                    else
                    {
                        sendMMSAsDefaultApp(number);
                    }
                    mAttachmentModel = null;
                    AnalyticsLogger.logAppMoMms();
                    break;
                }
            }
        }
    }

    // Sends a text. It hands off to the default SMS app by intent when this app is not the
    // default, and sends directly otherwise.
    private void sendSMS(String number, String message) {
        KinLog.i("SmartChat::ConversationDetailFragment", "Enter sendSMS message: "+ message);
        boolean wifiSmsRequired = true;
        // Numbers longer than 20 characters are rejected with a toast before either send path
        // runs. The number must not be null, because length() is called on it.
        if(number.length()>20)
        {
            Toast.makeText(this, getResources().getString(R.string.str_max_digit_crossed), Toast.LENGTH_LONG).show();
            return;
        }
        if(!UIUtils.isDefaultSmsApp())
        {
            sendMsgAsIntent(number, message);
        }
        else{
            // Only the direct-send path converts the number to E.164. The intent path in
            // sendMsgAsIntent passes the number exactly as typed.
            if(!SmartChatDialer.checkIfNumberInE164Format(number)){
                KinLog.e("SmartChat::ConversationDetailFragment", "sendSMS message : NUmber is not formatted"+number);
                number = DtoUtils.ConvertNumberToE164(number);
            }
            else
            {
                KinLog.e("SmartChat::ConversationDetailFragment", "sendSMS message : NUmber is already formatted"+number);
            }
            // Wi-Fi delivery is requested only when the Wi-Fi SMS feature is enabled and the
            // registration response carries Wi-Fi SMS. If either is off, false is passed.
            SendSMSMessage.sendSMSFromEllo(this, number, message, (!FeaturesUtil.isWiFiSMSEnabled(getApplicationContext())||!RegistrationRulesUtil.FeatureTagTypeForRegRes.isRegResWithWiFiSms)?false:wifiSmsRequired);
        }
        
    }

    @SuppressLint("NewApi")
    private void sendMsgAsIntent(String number, String message) {
        KinLog.i("SmartChat::ConversationDetailFragment", "Enter sendMsgAsIntent");
        String smsTo = "smsto:"+number;
        // If no default SMS app is set, this returns null. The package is then left open, and any
        // app that handles smsto can take the intent.
        String defaultSmsPackageName = Telephony.Sms.getDefaultSmsPackage(NgnApplication.getContext());
        Uri uri = Uri.parse(smsTo);
        Intent sendIntent = new Intent(Intent.ACTION_SENDTO, uri);
        sendIntent.putExtra("sms_body", message);
        if (defaultSmsPackageName != null)
        {
            sendIntent.setPackage(defaultSmsPackageName);
        }
        startActivity(sendIntent);
        KinLog.i("SmartChat::ConversationDetailFragment", "Exit sendMsgAsIntent");
    }

    

    private void closeRunningSession() {
        KinLog.i("SmartChat::ConversationDetailFragment", " Enter closeRunningSession");
        this.clearMSRPParameters();
    }

    // Shows the attachment menu. Each case matches a row position in ShareMenuAdapter, so
    // reordering the adapter's rows changes which action each row starts.
    private void handleShareButtonClick() {
        KinLog.i("SmartChat::ConversationDetailFragment", "Enter handleShareButtonClick");
        ShareMenuAdapter adapter = new ShareMenuAdapter(this);

        AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                KinLog.d("SmartChat::ConversationDetailFragment", "position : "+position);
                switch(position){
                case 0:
                    KinLog.i("SmartChat::ConversationDetailFragment", "Take picture");
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    // With EXTRA_OUTPUT, the camera writes the full image to a new MediaStore row,
                    // and mCameraImageUri keeps that row for the result handler. Without it, the
                    // camera returns only a small bitmap in the result.
                    if(UIUtils.hasKitKat() && NgnApplication.isExternalStorageAllowed()){
                        KinLog.d("SmartChat::ConversationDetailFragment", "On Kit-Kat devices and NonSamsung store camera content into External Media");
                        ContentValues values = new ContentValues();
                        values.put(MediaStore.Images.Media.TITLE, "camera.png");
                        mCameraImageUri = getContentResolver().
                                insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, mCameraImageUri);
                        KinLog.i("SmartChat::ConversationDetailFragment", "Take picture mImageUri"+mCameraImageUri.getPath());
                    }
                    // Each request code is unique in this menu, so the result for each entry can
                    // be told apart when it comes back.
                    startActivityForResult(intent,10);
                    // The dialog field is assigned at the end of this method, before show(), so it
                    // is already set when any item can be clicked.
                    dialog.dismiss();
                    break;
                case 1:
                    KinLog.i("SmartChat::ConversationDetailFragment", "Choose picture");
                    Intent imageIntent;
                    if (UIUtils.hasKitKat()){
                        imageIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT);

                        // The KitKat document picker allows selecting several images and requests
                        // a persistable URI grant, so access can survive past this result.
                        imageIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                        imageIntent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
                    }
                    else{
                        imageIntent = new Intent(Intent.ACTION_GET_CONTENT);
                    }
                    imageIntent.setType("image/*");
                    String title = null;
                    Intent chooserIntent = Intent.createChooser(imageIntent, title);
                    startActivityForResult(chooserIntent,12);
                    dialog.dismiss();
                    break;
                case 2:
                    KinLog.i("SmartChat::ConversationDetailFragment", "Shoot Video");
                    // The camera app gets the same length limit as the device's low-quality
                    // camcorder profile. Both CamcorderProfile.duration and EXTRA_DURATION_LIMIT
                    // are in seconds.
                    int durationLimit = getVideoCaptureDurationLimit();
                    Intent videoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
                    // Quality 0 asks the camera app for low-quality video, to match the size and
                    // duration limits below.
                    videoIntent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);
                    // EXTRA_SIZE_LIMIT is in bytes, so 256 * 1000 is 256,000 bytes, a little under
                    // 256 KiB (262,144 bytes).
                    videoIntent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, 256 * 1000);  // 256 kB limit
                    videoIntent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, durationLimit);

                    startActivityForResult(videoIntent, 11);
                    dialog.dismiss();
                    break;
                case 3:
                    KinLog.i("SmartChat::ConversationDetailFragment", "Choose Video");
                    Intent videoIntent1 = new Intent(Intent.ACTION_GET_CONTENT);
                    videoIntent1.setType("video/*");
                    String title1 = null;
                    Intent chooserIntent1 = Intent.createChooser(videoIntent1, title1);
                    startActivityForResult(chooserIntent1,13);
                    dialog.dismiss();
                    break;
                case 4:
                    KinLog.i("SmartChat::ConversationDetailFragment", "Record audio");
                    // This action is given as a raw string, not a constant. It still needs a
                    // recorder app that handles it; startActivityForResult is not wrapped in a try
                    // here.
                    Intent recordAudioIntent = new Intent("android.provider.MediaStore.RECORD_SOUND");
                    startActivityForResult(recordAudioIntent, 16);
                    dialog.dismiss();
                    break;
                case 5:
                    KinLog.i("SmartChat::ConversationDetailFragment", "Send song");
                    // The ringtone picker is used to choose a song. Default and silent entries are
                    // hidden so that a real sound is returned, and DRM-protected sounds are
                    // excluded.
                    Intent pickMusicIntent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
                    pickMusicIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, false);
                    pickMusicIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
                    pickMusicIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_INCLUDE_DRM, false);
                    pickMusicIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, "Select audio");
                    Intent chooserIntent2 = Intent.createChooser(pickMusicIntent, null);
                    startActivityForResult(chooserIntent2, 14);
                    dialog.dismiss();
                    break;
                case 6:
                    KinLog.i("SmartChat::ConversationDetailFragment", "Contact");
                    Intent contactIntent = new Intent(Intent.ACTION_PICK);
                    contactIntent.setType(Contacts.CONTENT_TYPE);
                    Intent chooserIntent3 = Intent.createChooser(contactIntent, null);
                    startActivityForResult(chooserIntent3, 17);
                    dialog.dismiss();
                    break;
                }
            }
        };

        dialog = (AlertDialog)DialogFactory.dialogWithTitle(this, adapter, onItemClickListener,
                getString(R.string.menu_choose), null);

        dialog.show();
    }

    private int getVideoCaptureDurationLimit() {
        // Reads the low-quality profile of the default camera.
        CamcorderProfile camcorder = CamcorderProfile.get(CamcorderProfile.QUALITY_LOW);
        return camcorder.duration;
    }

    // Fills the attachment preview for a picked or resent attachment. Types: 1 builds an image
    // thumbnail, 2 is video, 3 is audio, 4 is contact, 5 is location. Any other value changes no
    // view, but the send button state is still refreshed.
    private void displayAttachmentView(final Uri attachmentUri, int attachmentType, boolean IsMMSResend, String attachTypeString, int eventId) {
        KinLog.d("SmartChat::ConversationDetailFragment", "Enter displayAttachmentView attachmentUri : "+ attachmentUri +" attachmentType : "+ attachmentType);
        
        switch(attachmentType){
        case 1: {
            if((attachTypeString != null)&&(IsMMSResend == false))
            {
                // The event id is recorded only for a fresh image (a type string is present and it
                // is not a resend). event_Id is static, so it is shared by every instance.
                event_Id = eventId;
                KinLog.d("SmartChat::ConversationDetailFragment", "event_Id : "+event_Id);
            }
            KinLog.d("SmartChat::ConversationDetailFragment", "attachTypeString = "+attachTypeString +" IsMMSResend = "+IsMMSResend +" attachmentUri= "+attachmentUri);
            DisplayAttachmentInfo thumbnailInfo = new  DisplayAttachmentInfo(attachTypeString, IsMMSResend, attachmentUri);
            CreateImageThumbnail asyncTask = new CreateImageThumbnail();
            // For images, the thumbnail is built by the task, and the send button is enabled right
            // away rather than waiting for it.
            asyncTask.execute(new DisplayAttachmentInfo[]{thumbnailInfo});
            sendButton.setEnabled(true);
            break;
        }
        case 2: {
            final VideoAttachmentModel videoModel = new VideoAttachmentModel(this, attachmentUri);
            mAttachmentModel = videoModel;
            createOrReplaceAttachment(videoModel);

            Bitmap imageThumbnail = videoModel.getAttachmentBitmap();

            attachedThumbnail.setImageBitmap(imageThumbnail);
            attachedThumbnail.setBackgroundResource(R.drawable.attachment_imageview_normal);
            if(typeMessage != null){
                typeMessage.setVisibility(View.GONE);
                // Moves typed text into the caption and clears the main field, so that the send
                // step does not send it twice.
                if(!typeMessage.getText().toString().isEmpty() && textMessageAttachment != null){
                    textMessageAttachment.setText(typeMessage.getText());
                    //To prevent double sending typed message and caption written.
                    typeMessage.setText("");
                }
            }
            if(textMessageAttachment != null){
                textMessageAttachment.setVisibility(View.VISIBLE);
                changeETReference(textMessageAttachment);
            }
            if (mVideoPlayIcon!=null){
                mVideoPlayIcon.setVisibility(View.VISIBLE);
            }
            if (mAttachmentLayout!=null){
                mAttachmentLayout.setVisibility(View.VISIBLE);
                mAttachmentLayout.setOnLongClickListener(new View.OnLongClickListener() {
                    public boolean onLongClick(View v) {
                        Intent intent = new Intent("android.intent.action.VIEW");
                        // A long press opens the attachment in a viewer. If no app can handle it,
                        // the user gets a toast instead of a crash.
                        intent.setDataAndType(attachmentUri, videoModel.getAttachmentContentType());

                        try {
                            startActivity(intent);
                        }
                        catch(ActivityNotFoundException ex) {
                            KinLog.e("SmartChat::ConversationDetailFragment", "Could not play video : "+ex.toString());
                            Toast.makeText(ConversationDetailFragment.this,
                                    getText(R.string.toast_activity_not_found), Toast.LENGTH_SHORT).show();
                        }

                        return true;
                    }
                
                });
            }
            break;
        }
        case 3: {
            final AudioAttachmentModel audioModel = new AudioAttachmentModel(this, attachmentUri);
            mAttachmentModel = audioModel;
            createOrReplaceAttachment(audioModel);

            attachedThumbnail.setImageResource(R.drawable.ic_attachement_song);
            attachedThumbnail.setBackgroundResource(R.drawable.attachment_imageview_normal);

            audioModel.getAttachmentName();
            if(typeMessage != null){
                typeMessage.setVisibility(View.GONE);
                if(!typeMessage.getText().toString().isEmpty() && textMessageAttachment != null){
                    textMessageAttachment.setText(typeMessage.getText());
                    //To prevent double sending typed message and caption written.
                    typeMessage.setText("");
                }
            }
            if(textMessageAttachment != null){
                textMessageAttachment.setVisibility(View.VISIBLE);
                changeETReference(textMessageAttachment);
            }
            if (mAttachmentLayout!=null){
                mAttachmentLayout.setVisibility(View.VISIBLE);
                mAttachmentLayout.setOnLongClickListener(new View.OnLongClickListener() {
                    public boolean onLongClick(View v) {
                        Intent intent = new Intent("android.intent.action.VIEW");
                        intent.setDataAndType(attachmentUri, audioModel.getAttachmentContentType());

                        try {
                            startActivity(intent);
                        }
                        catch(ActivityNotFoundException ex) {
                            KinLog.e("SmartChat::ConversationDetailFragment", "Could not play audio : "+ex.toString());
                            Toast.makeText(ConversationDetailFragment.this,
                                    getText(R.string.toast_activity_not_found), Toast.LENGTH_SHORT).show();
                        }

                        return true;
                    }
                });
            }
            if (mVideoPlayIcon!=null){
                mVideoPlayIcon.setVisibility(View.GONE);
            }
            break;
        }
        case 4: {
            attachedThumbnail.setImageResource(R.drawable.ic_event_attachment_vcard_small);
            attachedThumbnail.setBackgroundResource(R.drawable.attachment_imageview_normal);
            final ContactAttachmentModel contactAttachmentModel = new ContactAttachmentModel(this,
                    attachmentUri);
            mAttachmentModel = contactAttachmentModel;
            createOrReplaceAttachment(contactAttachmentModel);

            contactAttachmentModel.getAttachmentName();
            if(typeMessage != null){
                typeMessage.setVisibility(View.GONE);
                if(!typeMessage.getText().toString().isEmpty() && textMessageAttachment != null){
                    textMessageAttachment.setText(typeMessage.getText());
                    //To prevent double sending typed message and caption written.
                    typeMessage.setText("");
                }
            }
            if(textMessageAttachment != null){
                textMessageAttachment.setVisibility(View.VISIBLE);
                changeETReference(textMessageAttachment);
            }
            if (mAttachmentLayout!=null){
                mAttachmentLayout.setVisibility(View.VISIBLE);
                mAttachmentLayout.setOnLongClickListener(new View.OnLongClickListener() {
                    public boolean onLongClick(View v) {
                        Intent intent = new Intent("android.intent.action.VIEW");
                        // The contact viewer intent carries only the URI with no MIME type, so the
                        // system resolves the type from the URI.
                        intent.setData(attachmentUri);

                        try {
                            startActivity(intent);
                        }
                        catch(ActivityNotFoundException ex) {
                            KinLog.e("SmartChat::ConversationDetailFragment", "Could not display contact : "+ex.toString());
                            Toast.makeText(ConversationDetailFragment.this,
                                    getText(R.string.toast_activity_not_found), Toast.LENGTH_SHORT).show();
                        }

                        return true;
                    }
                });
            }
            if (mVideoPlayIcon!=null){
                mVideoPlayIcon.setVisibility(View.GONE);
            }
            break;
        }
        case 5: {
            LocationAttachmentModel locationModel = new LocationAttachmentModel(this);
            // A null name means no location fix. The break skips the whole preview, but
            // updateSendButton below still runs.
            if (locationModel.getAttachmentName() == null) {
                Toast.makeText(this,SmartChatApplication.getInstance().getResources().getString(R.string.toast_location_could_not_be_detected), Toast.LENGTH_SHORT).show();
                break;
            }
            createOrReplaceAttachment(locationModel);
            attachedThumbnail.setImageResource(R.drawable.ic_event_attachment_location_small);
            attachedThumbnail.setBackgroundResource(R.drawable.attachment_imageview_normal);
            if(typeMessage != null){
                typeMessage.setVisibility(View.GONE);
                if(!typeMessage.getText().toString().isEmpty() && textMessageAttachment != null){
                    textMessageAttachment.setText(typeMessage.getText());
                    //To prevent double sending typed message and caption written.
                    typeMessage.setText("");
                }
            }
            if (mAttachmentLayout!=null){
                mAttachmentLayout.setVisibility(View.VISIBLE);
            }
            if(textMessageAttachment != null){
                textMessageAttachment.setVisibility(View.VISIBLE);
                changeETReference(textMessageAttachment);
            }
            if (mVideoPlayIcon!=null){
                mVideoPlayIcon.setVisibility(View.GONE);            }
            break;
        }
        default: {
            break;
        }
        }

        // Runs for every attachment type, including the location case that fails and the default
        // case.
        updateSendButton();
    }
    
}

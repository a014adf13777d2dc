/*
 * Displays the call card for its presenter. The card's views are bound once in onViewCreated; the
 * presenter then pushes the primary call through setPrimary, the held call through setSecondary,
 * the state text through setCallState and the running duration through setPrimaryCallElapsedTime.
 * A conference call gets a fixed title and the conference picture instead of caller data, and an
 * empty name becomes the unknown string. Every photo goes through setDrawableToImageView, which
 * puts a default picture in place of null. The view fields must be bound before any setter runs.
 */
package com.ixvolia.android.incallui;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvolia.android.services.telephony.common.Call;

/**
 * The call card: name, number, number label, photo, state and elapsed time of the primary call,
 * and name and photo of the secondary (held) call.
 */
public class CallCardFragment extends BaseFragment<CallCardPresenter, CallCardPresenter.CallCardUi>
        implements CallCardPresenter.CallCardUi {

    /**
     * Shown and hidden with a fade by setPrimaryCallElapsedTime, whose choice to fade depends on
     * this view's current visibility, so any other code that changes the visibility also changes
     * whether a fade runs.
     */
    protected TextView mElapsedTime;

    private TextView mName;
    private TextView mPhoneNumber;
    private TextView mNumberLabel;
    private TextView mCallStateLabel;
    private TextView mCallTypeLabel;
    private ImageView mPhoto;
    private View mSecondaryCallInfo;
    private TextView mSecondaryCallName;
    private ImageView mSecondaryCallPhoto;

    @Override
    public CallCardPresenter createPresenter() {
        return new CallCardPresenter();
    }

    @Override
    public CallCardPresenter.CallCardUi getUi() {
        return this;
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.call_card;
    }

    /**
     * Picture used by setDrawableToImageView whenever a call has no photo; a subclass can override
     * it to change that default for both rows.
     */
    protected int getDefaultContactPhotoResource() {
        return R.drawable.picture_unknown;
    }

    /**
     * Gives the picture for a conference card on either row, in place of any contact photo.
     */
    protected Drawable getConferencePhoto(boolean isGeneric) {
        return getResources().getDrawable(R.drawable.picture_conference);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Each field is looked up once here, and the setters below use them without null checks,
        // so none of them may run before the view is created.
        mName = (TextView) view.findViewById(R.id.name);
        mPhoneNumber = (TextView) view.findViewById(R.id.phoneNumber);
        mNumberLabel = (TextView) view.findViewById(R.id.label);
        mCallStateLabel = (TextView) view.findViewById(R.id.callStateLabel);
        mCallTypeLabel = (TextView) view.findViewById(R.id.callTypeLabel);
        mElapsedTime = (TextView) view.findViewById(R.id.elapsedTime);
        mPhoto = (ImageView) view.findViewById(R.id.photo);
        mSecondaryCallInfo = view.findViewById(R.id.secondary_call_info);
        mSecondaryCallName = (TextView) view.findViewById(R.id.secondaryCallName);
        mSecondaryCallPhoto = (ImageView) view.findViewById(R.id.secondaryCallPhoto);
    }

    @Override
    public void setPrimary(String number, String name, boolean nameIsNumber, String label, Drawable photo,
            boolean isConference, boolean isGeneric, boolean isSipCall) {
        // A conference discards the caller data: number and label are set to null so setTextOrHide
        // hides both lines, and the photo becomes the conference picture.
        if (isConference) {
            name = getString(R.string.card_title_conf_call);
            photo = getConferencePhoto(isGeneric);
            number = null;
            label = null;
        } else if (TextUtils.isEmpty(name)) {
            name = getString(R.string.unknown);
        }
        mName.setText(name);
        // With nameIsNumber the name line already shows the number.
        setTextOrHide(mPhoneNumber, nameIsNumber ? null : number);
        setTextOrHide(mNumberLabel, label);
        // The call type line is shown just for SIP calls; its text is set only when it is shown,
        // so a hidden label keeps whatever text it had before.
        mCallTypeLabel.setVisibility(isSipCall ? View.VISIBLE : View.GONE);
        if (isSipCall) {
            mCallTypeLabel.setText(R.string.incall_call_type_label_sip);
        }
        setDrawableToImageView(mPhoto, photo);
    }

    @Override
    public void setSecondary(boolean show, String name, boolean nameIsNumber, String label, Drawable photo,
            boolean isConference, boolean isGeneric) {
        // Visibility is set before the early return, so show=false hides the row and leaves its
        // old name and photo in place until the next time it is shown.
        mSecondaryCallInfo.setVisibility(show ? View.VISIBLE : View.GONE);
        if (!show) {
            return;
        }
        // This row has only a name and a photo, so a conference replaces just those two.
        if (isConference) {
            name = getString(R.string.card_title_conf_call);
            photo = getConferencePhoto(isGeneric);
        } else if (TextUtils.isEmpty(name)) {
            name = getString(R.string.unknown);
        }
        mSecondaryCallName.setText(name);
        setDrawableToImageView(mSecondaryCallPhoto, photo);
    }

    @Override
    public void setCallState(int state, Call.DisconnectCause cause, boolean bluetoothOn, String gatewayLabel,
            String gatewayNumber, int callId) {
        // The IP variants of the incoming, hanging-up and ended titles depend on the static
        // Call.isIPCall flag being 1, not on state or callId.
        final boolean isIpCall = Call.isIPCall == 1;
        // 0 means no label; a state without a case here, such as IDLE, keeps 0 and the label is
        // hidden below.
        int labelId = 0;
        switch (state) {
            case Call.State.ACTIVE:
                labelId = R.string.card_title_in_call;
                break;
            case Call.State.INCOMING:
            case Call.State.CALL_WAITING:
                labelId = isIpCall ? R.string.card_title_incoming_call_ip : R.string.card_title_incoming_call;
                break;
            case Call.State.DIALING:
                labelId = R.string.card_title_dialing;
                break;
            case Call.State.REDIALING:
                labelId = R.string.card_title_redialing;
                break;
            case Call.State.ONHOLD:
                labelId = R.string.card_title_on_hold;
                break;
            case Call.State.DISCONNECTING:
                labelId = isIpCall ? R.string.card_title_hanging_up_ip : R.string.card_title_hanging_up;
                break;
            case Call.State.DISCONNECTED:
                labelId = isIpCall ? R.string.card_title_call_ended_ip : R.string.card_title_call_ended;
                break;
            case Call.State.CONFERENCED:
                labelId = R.string.card_title_conf_call;
                break;
            default:
                break;
        }
        Log.v(this, "setCallState " + state + " cause " + cause + " bluetoothOn " + bluetoothOn);
        if (labelId == 0) {
            mCallStateLabel.setVisibility(View.GONE);
            return;
        }
        mCallStateLabel.setText(labelId);
        // The Bluetooth icon goes in the start (left) slot; passing 0 clears an icon left over
        // from an earlier call.
        mCallStateLabel.setCompoundDrawablesWithIntrinsicBounds(bluetoothOn ? R.drawable.ic_in_call_bt_dk : 0, 0, 0, 0);
        mCallStateLabel.setVisibility(View.VISIBLE);
    }

    @Override
    public void setPrimaryCallElapsedTime(boolean show, String duration) {
        if (show) {
            // The fade runs only on a change from hidden to visible, so the presenter's
            // once-a-second updates just replace the text.
            if (mElapsedTime.getVisibility() != View.VISIBLE) {
                AnimationUtils.Fade.show(mElapsedTime);
            }
            mElapsedTime.setText(duration);
        } else if (mElapsedTime.getVisibility() == View.VISIBLE) {
            AnimationUtils.Fade.hide(mElapsedTime, View.GONE);
        }
    }

    @Override
    public void setPrimaryImage(Drawable image) {
        // A null image is ignored, which keeps the photo or default that setPrimary already set.
        if (image != null) {
            setDrawableToImageView(mPhoto, image);
        }
    }

    @Override
    public void setSecondaryImage(Drawable image) {
        if (image != null) {
            setDrawableToImageView(mSecondaryCallPhoto, image);
        }
    }

    /**
     * Shows photo in view, or the default contact picture when there is none.
     */
    protected void setDrawableToImageView(ImageView view, Drawable photo) {
        if (photo == null) {
            photo = getResources().getDrawable(getDefaultContactPhotoResource());
        }
        // The comparison is by reference, so setting the same Drawable object again is skipped.
        if (view.getDrawable() != photo) {
            view.setImageDrawable(photo);
        }
    }

    /**
     * Null and empty text both hide the view; otherwise the text is set and the view made visible
     * again, so a line hidden earlier comes back once it has text.
     */
    private static void setTextOrHide(TextView view, String text) {
        if (TextUtils.isEmpty(text)) {
            view.setVisibility(View.GONE);
        } else {
            view.setText(text);
            view.setVisibility(View.VISIBLE);
        }
    }
}

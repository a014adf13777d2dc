/*
 * Adds banner colours, animations and a hold button to the base in-call card, with its own layout
 * and placeholder photos. setPrimary records the id of the ringing or dialing call in
 * mPrimaryCallId, and setPrimaryImage later uses it to stop the waves once a real contact picture
 * is cached. setCallState calls the base first, then recolours the banner from the state number.
 * It starts the three-dots and waves animations for incoming and dialing states and stops them for
 * every other state. It also shows or hides a single Hold/Unhold button. The view lookups in
 * onViewCreated must run before any of these state methods.
 */
package com.ixvolia.custom.samui;

import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixvolia.android.incallui.AnimationUtils;
import com.ixvolia.android.incallui.CallCardFragment;
import com.ixvolia.android.incallui.CallCommandClient;
import com.ixvolia.android.incallui.CallList;
import com.ixvolia.android.incallui.ContactInfoCache;
import com.ixvolia.android.incallui.InCallActivity;
import com.ixvolia.android.incallui.R;
import com.ixvolia.android.services.telephony.common.Call;
import com.ixvolia.custom.DeviceInfo;

public class SS_CallCardFragment extends CallCardFragment {

    private static final String TAG = "SS_CallCardFragment";

    private RelativeLayout mPrimaryCallBanner;
    private ImageView mThreeDots;
    private ImageView mPhoto;
    private ImageView mWavesImage;
    /**
     * Non-null only while a waves animation runs; stopWavesAnimation treats null as nothing
     * running.
     */
    AnimationDrawable mWavesAnim;
    private LinearLayout mHoldButton;
    private TextView holdText;

    /**
     * -1 means no call recorded yet; only setPrimary sets it, and only when it gets no photo and
     * an incoming or outgoing call exists.
     */
    private int mPrimaryCallId = -1;

    @Override
    protected int getLayoutResource() {
        return R.layout.ss_call_card;
    }

    @Override
    protected int getDefaultContactPhotoResource() {
        return R.drawable.ss_picture_unknown;
    }

    @Override
    protected Drawable getConferencePhoto(boolean isGeneric) {
        // isGeneric is ignored, so every conference gets the same picture; getView() must already
        // exist, so this only works after the view is created.
        return getView().getResources().getDrawable(DeviceInfo.getDefaultConferencePictureResource());
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mPrimaryCallBanner = (RelativeLayout) view.findViewById(R.id.primary_call_banner);

        mPhoto = (ImageView) view.findViewById(R.id.photo);
        mWavesImage = (ImageView) view.findViewById(R.id.waves);
        mThreeDots = (ImageView) view.findViewById(R.id.threeDots);

        mHoldButton = (LinearLayout) view.findViewById(R.id.holdButton);
        holdText = (TextView) view.findViewById(R.id.holdText);

    }

    @Override
    public void setPrimary(String number, String name, boolean nameIsNumber, String label,
            Drawable photo, boolean isConference, boolean isGeneric, boolean isSipCall) {
        // Without a caller photo, the incoming call is preferred, then the outgoing one. If the
        // number minus separators equals that call's number, the incoming placeholder replaces the
        // null photo. For example, "555-1234" strips to "5551234" and matches a call number
        // "5551234".
        if (photo==null) {
            Call call = CallList.getInstance().getIncomingCall();
            if (call == null) {
                call = CallList.getInstance().getOutgoingCall();
            }
            if (call != null) {
                // Recorded even when the number does not match, so setPrimaryImage can still check
                // this call's cache entry.
                mPrimaryCallId = call.getCallId();
                if (number != null) {
                    String phonenumber = PhoneNumberUtils.stripSeparators(number);
                    if (phonenumber != null && phonenumber.equals(call.getNumber()))
                        photo = getResources().getDrawable(R.drawable.ss_picture_unknown_incoming);
                }
            }
        }

        super.setPrimary(number, name, nameIsNumber, label, photo, isConference, isGeneric,
                isSipCall);
    }

    @Override
    public void setPrimaryCallElapsedTime(boolean show, String callTimeElapsed) {

        // Fading only when not already visible avoids restarting the fade on every elapsed-time
        // tick; the text becomes the wifi label, a space, then the time.
        if (show) {
            // Show the time
            if (mElapsedTime.getVisibility() != View.VISIBLE) {
                AnimationUtils.Fade.show(mElapsedTime);
            }
            // Prefix the time with the wifi call label
            String wifiCallTimeElapsed = new StringBuilder(getResources().getString(
                    R.string.incall_type_wifi_call)).append(" ").append(callTimeElapsed).toString();
            mElapsedTime.setText(wifiCallTimeElapsed);
        } else {
            // hide the time
           mElapsedTime.setVisibility(View.GONE);
        }
    }
    @Override
    public void setCallState(int state, Call.DisconnectCause cause, boolean bluetoothOn,
                              String gatewayLabel, String gatewayNumber, final int callId) {
        // The base runs first, so the banner colour and animations set below are applied after it.
        super.setCallState(state, cause, bluetoothOn, gatewayLabel, gatewayNumber , callId);

        switch (state) {
            // incoming states
            case 3:
            case 4:
                mPrimaryCallBanner.setBackgroundColor(getResources().getColor(R.color
                        .ss_incall_call_banner_incoming_background));
                startThreeDotsAnimation();

                ContactInfoCache cache = ContactInfoCache.getInstance(getActivity());
                ContactInfoCache.ContactCacheEntry contactEntry = cache
                        .getInfo(callId);
                // Waves run only when a cache entry exists without a real picture; with no entry
                // at all they are not started.
                if (contactEntry != null && (contactEntry.photo == null
                        || !contactEntry.photoIsPicture)) {
                    startWavesAnimation(true);
                }

                break;
            // dialing state
            case 5:
                mPrimaryCallBanner.setBackgroundColor(getResources().getColor(R.color
                        .ss_incall_call_banner_dialing_background));
                startThreeDotsAnimation();

                ContactInfoCache cache2 = ContactInfoCache.getInstance(getActivity());
                ContactInfoCache.ContactCacheEntry contactEntry2 = cache2
                        .getInfo(callId);
                if (contactEntry2 != null && (contactEntry2.photo == null
                        || !contactEntry2.photoIsPicture)) {
                    // false loads the outgoing waves drawable instead of the one already in the
                    // layout.
                    startWavesAnimation(false);
                }
                break;
            // on hold
            case 7:
                mPrimaryCallBanner.setBackgroundColor(getResources().getColor(R.color
                        .ss_dark_gray));
                break;
            // disconnecting / disconnected
            case 8:
            case 9:
                mPrimaryCallBanner.setBackgroundColor(getResources().getColor(R.color
                        .ss_incall_call_banner_disconnect_background));
                break;
            // active
            case 2:
            // State 2 and any state not listed above, such as 10, get the active colour.
            default:
                mPrimaryCallBanner.setBackgroundColor(getResources().getColor(R.color
                        .ss_incall_call_banner_active_background));
                break;
        }

        Log.i(TAG, "State : " + state);
        // Leaving the incoming and dialing states resets the photo to a placeholder whenever there
        // is no real picture, including when the cache has no entry. It then stops both
        // animations.
        if (state != 3 && state != 4 && state != 5) {
            ContactInfoCache cache = ContactInfoCache.getInstance(getActivity());
            ContactInfoCache.ContactCacheEntry contactEntry = cache
                    .getInfo(callId);
            if (contactEntry == null || (contactEntry.photo == null
                    || !contactEntry.photoIsPicture)) {
                Log.i(TAG, "contactEntry == null || "
                        + "(contactEntry.photo == null || !contactEntry.photoIsPicture)");
                Call call = CallList.getInstance().getCall(callId);
                if (call != null && call.isConferenceCall()) {
                    mPhoto.setImageDrawable(getConferencePhoto(false));
                } else {
                    mPhoto.setImageDrawable(getResources().getDrawable(
                            getDefaultContactPhotoResource()));
                }
            }
            stopWavesAnimation();
            stopThreeDotsAnimation();
        }

        // When the call reports can(256), the block below is skipped and the hold button keeps
        // whatever visibility and listener it had.
        boolean manualHandoverAllowed = false;
        Call call = CallList.getInstance().getCall(callId);
        if (call != null && call.can(256)) {
            manualHandoverAllowed = true;
        }

        if (!manualHandoverAllowed) {
            // The listeners capture the state and id as they were at this call; each later
            // setCallState that reaches these branches installs a fresh listener.
            final int tempState = state;
            final int tempCallId = callId;
            // An active single call shows Hold. A tap is ignored while the dialpad is visible, and
            // the activity must be an InCallActivity for the cast to work.
            if (state == 2 &&
                    CallList.getInstance().getNumberOfCalls() == 1) {
                mHoldButton.setVisibility(View.VISIBLE);
                holdText.setText(R.string.ss_hold);
                holdText.setCompoundDrawablesWithIntrinsicBounds(
                        R.drawable.hold_icon, 0, 0, 0);
                mHoldButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (tempState != 7 &&
                                !((InCallActivity)getActivity()).isDialpadVisible()) {
                            CallCommandClient.getInstance().hold(tempCallId, true);
                            // The label flips to Unhold right after the request is sent, without
                            // waiting for the held state to arrive; tempState stays 2 until a new
                            // listener replaces this one.
                            holdText
                                    .setCompoundDrawablesWithIntrinsicBounds(
                                            R.drawable.unhold_icon, 0, 0, 0);
                            holdText.setText(R.string.ss_unhold);
                        }
                    }
                });
            } else if (state == 7 &&
                    CallList.getInstance().getNumberOfCalls() == 1) {

                mHoldButton.setVisibility(View.VISIBLE);
                holdText.setText(R.string.ss_unhold);
                holdText.setCompoundDrawablesWithIntrinsicBounds(
                        R.drawable.unhold_icon, 0, 0, 0);
                mHoldButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (tempState == 7) {
                            CallCommandClient.getInstance().hold(tempCallId, false);
                            holdText
                                    .setCompoundDrawablesWithIntrinsicBounds(
                                            R.drawable.hold_icon, 0, 0, 0);
                            holdText.setText(R.string.ss_hold);
                        }
                    }
                });
            } else if (state == 5 ||
                    state == 4 ||
                    state == 10 ||
                    state == 8 ||
                    state == 9 ||
                    CallList.getInstance().getNumberOfCalls() > 1) {
                mHoldButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void setPrimaryImage(Drawable image) {
        Log.i(TAG,"setPrimaryImage");

        // Stops the waves once the recorded call's cache entry holds a real picture. A null image
        // leaves the current photo in place.
        if (mPrimaryCallId != -1) {
            ContactInfoCache cache = ContactInfoCache.getInstance(getActivity());
            ContactInfoCache.ContactCacheEntry contactEntry = cache.getInfo(mPrimaryCallId);
            if (contactEntry != null && contactEntry.photo != null
                    && contactEntry.photoIsPicture)
                stopWavesAnimation();
        }
        if (image != null) {
            Log.i(TAG,"image != null");
            setDrawableToImageView(mPhoto, image);
        } else {
            Log.i(TAG,"image == null");
        }
    }

    /**
     * The threeDots view's drawable must be an AnimationDrawable, or the cast throws
     * ClassCastException.
     */
    private void startThreeDotsAnimation() {
        mThreeDots.setVisibility(View.VISIBLE);
        AnimationDrawable threeDotsDnimation = (AnimationDrawable) mThreeDots.getDrawable();
        threeDotsDnimation.start();
    }

    private void stopThreeDotsAnimation() {
        mThreeDots.setVisibility(View.GONE);
        AnimationDrawable threeDotsDnimation = (AnimationDrawable) mThreeDots.getDrawable();
        threeDotsDnimation.stop();
    }


    /**
     * Nulling the field makes a second call do nothing; the waves view is hidden only when an
     * animation was running.
     */
    private void stopWavesAnimation() {
        if (mWavesAnim != null) {
            mWavesAnim.stop();
            mWavesAnim = null;
            mWavesImage.setVisibility(View.GONE);
        }
    }

    /**
     * Incoming reuses the drawable already in the view. Outgoing loads the outgoing animation and
     * installs it in the view before starting it.
     */
    private void startWavesAnimation(boolean incoming) {
        mWavesImage.setVisibility(View.VISIBLE);
        if (incoming) {
            mWavesAnim = (AnimationDrawable) mWavesImage.getDrawable();
        } else {
            mWavesAnim = (AnimationDrawable) getResources().getDrawable(
                    R.drawable.ss_waves_animation_outgoing);
            mWavesImage.setImageDrawable(mWavesAnim);
        }
        mWavesAnim.start();
    }
}

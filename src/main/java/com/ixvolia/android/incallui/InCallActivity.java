/*
 * Hosts the in-call screen with one of two fragment sets, chosen by DeviceInfo.isSamsung(): the
 * SS_ set or the other set, each placed in the same five containers. onCreate adds the fragments
 * on first creation, keeps typed handles to the call button, dialpad and conference panel, and
 * registers with InCallPresenter. InCallPresenter then hears the foreground state from onResume
 * and onPause and is detached in onDestroy. Back presses close the dialpad, then the conference
 * panel, before leaving the screen. displayDialpad slides the dialpad under a flag that tracks the
 * target state, and displayBluetoothSettings opens or closes system Bluetooth screens by request
 * code.
 */
package com.ixvolia.android.incallui;

import android.app.Activity;
import android.app.FragmentManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;

import com.ixvolia.custom.DeviceInfo;
import com.ixvolia.custom.samui.SS_AnswerFragment;
import com.ixvolia.custom.samui.SS_CallButtonFragment;
import com.ixvolia.custom.samui.SS_CallCardFragment;
import com.ixvolia.custom.samui.SS_ConferenceManagerFragment;
import com.ixvolia.custom.taquaui.Ixvolia_AnswerFragment;
import com.ixvolia.custom.taquaui.Ixvolia_CallButtonFragment;
import com.ixvolia.custom.taquaui.Ixvolia_CallCardFragment;
import com.ixvolia.custom.taquaui.Ixvolia_ConferenceManagerFragment;
import com.ixvolia.custom.taquaui.Ixvolia_DialpadFragment;

/**
 * The in-call screen: call card, call buttons, answer widget, dialpad and conference manager,
 * in the Samsung style on a Samsung device and in the generic one otherwise.
 */
public class InCallActivity extends Activity {

    /** Codes of AudioModeProvider.AudioModeListener.updateBluetoothConnectionStatus. */
    private static final int BLUETOOTH_OFF = 1001;
    private static final int BLUETOOTH_ON_BUT_NOT_PAIRED = 1002;
    private static final int BLUETOOTH_DEVICE_CONNECTION_STATE_CHANGED = 1003;

    /**
     * Separate request codes let the connection-changed case close exactly the screens this
     * activity opened.
     */
    private static final int REQUEST_ENABLE_BLUETOOTH = 1;
    private static final int REQUEST_BLUETOOTH_SETTINGS = 2;

    private CallButtonFragment mCallButtonFragment;
    private DialpadFragment mDialpadFragment;
    private ConferenceManagerFragment mConferenceManagerFragment;
    /** The dialpad is shown or sliding in (its view is still visible while it slides out). */
    private boolean mDialpadVisible;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(this, "onCreate()...  this = " + this);

        // Lets the call screen appear over the lock screen and wakes the display, for example when
        // a call rings on a locked phone.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

        final boolean samsung = DeviceInfo.isSamsung();
        setContentView(samsung ? R.layout.ss_incall_screen : R.layout.ixvolia_incall_screen);

        final FragmentManager fragmentManager = getFragmentManager();
        // After a re-creation the fragment manager restores the fragments itself; adding them
        // again would stack a second set in the same containers.
        if (savedInstanceState == null) {
            fragmentManager.beginTransaction()
                    .add(R.id.callCardFragment, samsung ? new SS_CallCardFragment() : new Ixvolia_CallCardFragment())
                    .add(R.id.callButtonFragment,
                            samsung ? new SS_CallButtonFragment() : new Ixvolia_CallButtonFragment())
                    .add(R.id.answerFragment, samsung ? new SS_AnswerFragment() : new Ixvolia_AnswerFragment())
                    // The Samsung style has no dialpad of its own.
                    .add(R.id.dialpadFragment, samsung ? new DialpadFragment() : new Ixvolia_DialpadFragment())
                    .add(R.id.conferenceManagerFragment,
                            samsung ? new SS_ConferenceManagerFragment() : new Ixvolia_ConferenceManagerFragment())
                    .commit();
            // Runs the commit now, so the findFragmentById lookups below already see the new
            // fragments instead of null.
            fragmentManager.executePendingTransactions();
        }
        // These casts hold only while each added fragment extends the named base class; a mismatch
        // throws ClassCastException here.
        mCallButtonFragment = (CallButtonFragment) fragmentManager.findFragmentById(R.id.callButtonFragment);
        mDialpadFragment = (DialpadFragment) fragmentManager.findFragmentById(R.id.dialpadFragment);
        mConferenceManagerFragment =
                (ConferenceManagerFragment) fragmentManager.findFragmentById(R.id.conferenceManagerFragment);

        InCallPresenter.getInstance().setActivity(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent lets onResume read the extras of the latest launch, such as
        // the dialpad request.
        setIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Also started again after a call has ended, when the call may already be gone.
        if (InCallPresenter.getInstance().getInCallState() == InCallPresenter.InCallState.NO_CALLS) {
            Log.i(this, "onResume: no call left, finishing");
            finish();
            return;
        }
        // Reported only after the no-call check, so an activity that is finishing never reports
        // itself as showing.
        InCallPresenter.getInstance().onUiShowing(true);

        final Intent intent = getIntent();
        if (intent.getBooleanExtra(InCallPresenter.EXTRA_SHOW_DIALPAD, false)) {
            // The extra is removed once used, so later resumes with the same intent don't reopen
            // the dialpad.
            intent.removeExtra(InCallPresenter.EXTRA_SHOW_DIALPAD);
            mCallButtonFragment.displayDialpad(true);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        InCallPresenter.getInstance().onUiShowing(false);
    }

    @Override
    protected void onDestroy() {
        Log.d(this, "onDestroy()...  this = " + this);
        // Clearing the registration also marks the UI as not showing inside InCallPresenter.
        InCallPresenter.getInstance().setActivity(null);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back closes the top-most overlay first: the dialpad, then the conference panel, and only
        // then leaves the screen.
        if (isDialpadVisible()) {
            mCallButtonFragment.displayDialpad(false);
        } else if (mConferenceManagerFragment.isFragmentVisible()) {
            displayManageConferencePanel(false);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Slides the dialpad in or out.
     */
    public void displayDialpad(boolean showDialpad) {
        final View dialpad = mDialpadFragment.getView();
        // Does nothing before the dialpad's view exists or when it is already in the requested
        // state, so repeated calls don't restart the slide.
        if (dialpad == null || showDialpad == mDialpadVisible) {
            return;
        }
        // Set before the animation starts. A show request during a slide-out flips it back, and
        // the end listener then leaves the view visible.
        mDialpadVisible = showDialpad;
        final Animation animation = android.view.animation.AnimationUtils.loadAnimation(this,
                showDialpad ? R.anim.incall_dialpad_slide_in : R.anim.incall_dialpad_slide_out);
        if (showDialpad) {
            // Made visible first so the slide-in is drawn; a slide-out keeps the view visible
            // until its animation ends.
            dialpad.setVisibility(View.VISIBLE);
        } else {
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation a) {
                }

                @Override
                public void onAnimationRepeat(Animation a) {
                }

                @Override
                public void onAnimationEnd(Animation a) {
                    if (!mDialpadVisible) {
                        dialpad.setVisibility(View.GONE);
                    }
                }
            });
        }
        dialpad.startAnimation(animation);
    }

    public boolean isDialpadVisible() {
        return mDialpadVisible;
    }

    public void displayManageConferencePanel(boolean showPanel) {
        mConferenceManagerFragment.setVisible(showPanel);
    }

    /**
     * Bluetooth was asked for as the audio route: with Bluetooth off the user is asked to turn it
     * on, with no headset the Bluetooth settings open to pair one; once a headset connects, both
     * are closed.
     */
    public void displayBluetoothSettings(int state) {
        Log.d(this, "displayBluetoothSettings " + state);
        switch (state) {
            case BLUETOOTH_OFF:
                startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_ENABLE_BLUETOOTH);
                break;
            case BLUETOOTH_ON_BUT_NOT_PAIRED:
                startActivityForResult(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS), REQUEST_BLUETOOTH_SETTINGS);
                break;
            case BLUETOOTH_DEVICE_CONNECTION_STATE_CHANGED:
                // Both codes are finished because either screen may be open; finishActivity does
                // nothing for a code that has no open activity.
                finishActivity(REQUEST_ENABLE_BLUETOOTH);
                finishActivity(REQUEST_BLUETOOTH_SETTINGS);
                break;
            default:
                Log.w(this, "displayBluetoothSettings: unknown state " + state);
                break;
        }
    }
}

/*
 * Runs an incoming-call answer screen with two round buttons, answer and decline, each driven by a
 * swipe touch listener. While a button is held, its listener disables the other button, hides that
 * button's arrows and shows a scaling ring centred over the held button. A swipe or target hit
 * clears the reply drawer and asks the presenter to answer or decline. A sliding drawer in the
 * hosting activity holds reply texts: configureMessageDialog fills its list, and tapping a row's
 * icon rejects the call with that text. mTextResponsesForDisplay is shared state. When it is
 * non-null, onResume shows the drawer, and it is reset to null whenever the UI is hidden or a
 * choice is made.
 */
package com.ixvolia.custom.samui;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvolia.android.incallui.AnswerFragment;
import com.ixvolia.android.incallui.AnswerPresenter;
import com.ixvolia.android.incallui.CallList;
import com.ixvolia.android.incallui.Log;
import com.ixvolia.android.incallui.R;
import com.ixvolia.android.services.telephony.common.Call;
import com.ixvolia.custom.OnSwipeTouchListener;
import com.ixvolia.custom.SlidingDrawer;

import java.util.ArrayList;
import java.util.List;

public class SS_AnswerFragment extends AnswerFragment {
    private ImageView mAnswerBtn;
    private ImageView mAnswerArrows;
    private ImageView mDeclineBtn;
    private ImageView mDeclineArrows;
    private ImageView mAnswerBtnOuterCircle;
    private ImageView mDeclineBtnOuterCircle;
    private View mAnswerTouchArea;
    private ListView mDeclineWithMesgListView;
    private SlidingDrawer mSlidingDrawer;
    /**
     * Copy of the reply texts backing the drawer list; null means none are configured or they were
     * cleared, which onResume checks before showing the drawer.
     */
    private ArrayList<String> mTextResponsesForDisplay;
    private ArrayAdapter<String> mTextResponsesAdapter = null;

    /**
     * Creates the presenter for handling logic for the answer ui.
     */
    @Override
    public AnswerPresenter createPresenter() {
        return new AnswerPresenter();
    }

    @Override
    public AnswerPresenter.AnswerUi getUi() {
        return this;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState) {
        // The inflated root is both the returned fragment view and the area holding the answer and
        // decline buttons.
        mAnswerTouchArea = inflater.inflate(getLayoutResource(), container, false);
        Log.d(this, "Creating view for answer fragment ", this);
        Log.d(this, "Created from activity", getActivity());

        mAnswerBtn = (ImageView) mAnswerTouchArea.findViewById(R.id.answerBtn);
        mAnswerArrows = (ImageView) mAnswerTouchArea.findViewById(R.id.answerArrows);
        mDeclineBtn = (ImageView) mAnswerTouchArea.findViewById(R.id.delineBtn);
        mDeclineArrows = (ImageView) mAnswerTouchArea.findViewById(R.id.declineArrows);

        // Each listener gets the opposite button as its second constructor argument, and both
        // route onTarget to the same action as their swipe.
        mAnswerBtn.setOnTouchListener(new AnswerButtonTouchListener(getActivity(), mDeclineBtn));
        mDeclineBtn.setOnTouchListener(new DeclineButtonTouchListener(getActivity(), mAnswerBtn));

        return mAnswerTouchArea;
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.ss_answer_fragment;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The drawer belongs to the activity's layout, not this fragment's view, so it is looked
        // up from the activity on every resume.
        mSlidingDrawer = (SlidingDrawer) getActivity().findViewById(R.id.slidingDrawer);
        // Replies that survived from an earlier configureMessageDialog make the drawer visible
        // again, starting closed.
        if (mTextResponsesForDisplay != null) {
            mSlidingDrawer.setVisibility(View.VISIBLE);
            mSlidingDrawer.close();
        }
        // The list is re-read from the drawer here; configureMessageDialog looks up the same id
        // from the activity, so both reach the same list.
        mDeclineWithMesgListView = (ListView) mSlidingDrawer.findViewById(R.id.slidingDrawer_content);

    }

    @Override
    public void onDestroyView() {
        Log.d(this, "onDestroyView");
        super.onDestroyView();
    }

    @Override
    public void showAnswerUi(boolean show) {
        getView().setVisibility(show ? View.VISIBLE : View.GONE);
        Log.d(this, "Show answer UI: " + show);
        // Hiding also hides the drawer and drops the replies, so a later onResume will not bring
        // the drawer back.
        if (!show) {
            removeRejectCallWithMessage();
        }
    }

    @Override
    public void showTextButton(boolean show) {
    }

    @Override
    public void showMessageDialog() {

    }

    @Override
    public void configureMessageDialog(ArrayList<String> textResponses) {
        // Looked up from the activity, because the drawer content is not inside this fragment's
        // view.
        mDeclineWithMesgListView = (ListView) getActivity().findViewById(R.id.slidingDrawer_content);

        final LayoutInflater layoutInflator = getActivity().getLayoutInflater();

        // Inflated with the list as parent only for layout params; passing false keeps it
        // unattached until addHeaderView.
        final View header = layoutInflator.inflate(R.layout.ss_decline_with_message_drawer_list_header,
                mDeclineWithMesgListView, false);

        header.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View arg0) {
                // sendCustomMessage only looks up a call and logs when none is found; the
                // presenter is then asked to reject with a null message.
                sendCustomMessage();
                getPresenter().rejectCallWithMessage(null);
            }
        });

        Log.i(this, "mDeclineWithMesgListView : " + mDeclineWithMesgListView.getHeaderViewsCount());

        // This method can run more than once on the same list, so a header is added only when the
        // list has none. Later calls inflate a fresh header that is not added.
        if (mDeclineWithMesgListView.getHeaderViewsCount() == 0) {
            // Add the header only once.
            mDeclineWithMesgListView.addHeaderView(header);
        }

        // Copying the list keeps later changes to the caller's list out of the adapter, and the
        // non-null value marks replies as available.
        mTextResponsesForDisplay = new ArrayList<String>(textResponses);
        mTextResponsesAdapter = new DeclineWithMessageAdapter(getActivity(),
                R.layout.ss_decline_with_message_drawer_list_item, R.id.message_text,
                mTextResponsesForDisplay);
        mDeclineWithMesgListView.setAdapter(mTextResponsesAdapter);
        mDeclineWithMesgListView.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(final View v, final int keyCode, final KeyEvent event) {
                    // Back closes the drawer, but returning false lets the key event continue to
                    // other handlers.
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        if (mSlidingDrawer != null) {
                            mSlidingDrawer.close();
                        }
                    }
                    return false;
                }
        });
    }

    /**
     * Can be called repeatedly; the drawer is hidden only if onResume has already found it.
     */
    private void removeRejectCallWithMessage() {
        if (mSlidingDrawer != null) {
            mSlidingDrawer.setVisibility(View.GONE);
        }
        mTextResponsesForDisplay = null;
    }

    /**
     * Works out the on-screen gap between the centres of view and anchorView and writes it into
     * the view's margins.
     */
    private void centerView(final View view, final View anchorView) {
        final int[] screeenLocation = new int[2];
        anchorView.getLocationOnScreen(screeenLocation);

        // getWidth()/2 is integer division before the float add. An anchor at x=100 with width 81
        // gives a centre of 140, not 140.5.
        final float anchorViewCenterX = (float)screeenLocation[0] + anchorView.getWidth()/2;
        final float anchorViewCenterY = (float)screeenLocation[1] + anchorView.getHeight()/2;

        final int[] viewLocation = new int[2];
        view.getLocationOnScreen(viewLocation);

        final float viewCenterX = (float)viewLocation[0] + view.getWidth()/2;
        final float viewCenterY = (float)viewLocation[1] + view.getHeight()/2;

        // Example: anchor centre 140 and view centre 160 give marginLeft = -20, which is cast to
        // int below.
        final float marginLeft  = anchorViewCenterX - viewCenterX;
        final float marginTop   = anchorViewCenterY - viewCenterY;

        // Layout params are replaced when either axis is off by more than one pixel. If both
        // offsets are already within a pixel, the view is left as it is.
        if( Math.abs(marginLeft) > 1.0f || Math.abs(marginTop) > 1.0f) {
            final FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.WRAP_CONTENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT);
            lp.gravity  = Gravity.TOP | Gravity.LEFT;
            lp.leftMargin   = (int) marginLeft;
            // The right margin is minus half the view's width, for example -100 for a
            // 200-pixel-wide ring.
            lp.rightMargin  = view.getWidth()/2 * -1;
            lp.topMargin    = (int) marginTop;

            view.setLayoutParams(lp);
        }
    }

    private void sendCustomMessage() {
        // An incoming call is preferred; if there is none, the first call in state 4 is used
        // instead.
        Call call = CallList.getInstance().getIncomingCall();
        if (call == null) {
            call = CallList.getInstance().getFirstCallWithState(4);
        }
        if (call == null) {
            Log.e(this, "sendCustomMessage() can't find incoming Call object");
        }
    }

    /**
     * Drives the answer button: a hold shows the ring, and a swipe right or target hit answers.
     */
    private class AnswerButtonTouchListener extends OnSwipeTouchListener {

        public AnswerButtonTouchListener(final Context context) {
            super(context);
        }

        public AnswerButtonTouchListener(final Context context, final View target) {
            super(context, target);
        }

        @Override
        public void onSwipeRight() {
            // The reply drawer is cleared before answering, so it does not remain visible after
            // the call is taken.
            removeRejectCallWithMessage();
            getPresenter().onAnswer();
        }

        @Override
        public void onTarget() {
            onSwipeRight();
        }

        /**
         * Disabling decline and hiding its arrows lets only one button act per touch. The ring is
         * fetched from the activity on every press, then centred, shown and animated.
         */
        @Override
        public void onDown(){
            mDeclineBtn.setEnabled(false);
            mDeclineArrows.setVisibility(View.INVISIBLE);

            mAnswerBtnOuterCircle = (ImageView) getActivity().findViewById(R.id.answerBtnOuterCircle);
            centerView(mAnswerBtnOuterCircle, mAnswerBtn);

            mAnswerBtnOuterCircle.setVisibility(View.VISIBLE);

            final Animation scaleAnim = AnimationUtils.loadAnimation(getActivity(),
                    R.anim.ss_scale_answer_touch_ring);
            mAnswerBtnOuterCircle.startAnimation(scaleAnim);
        }

        @Override
        public void onUp() {
            // Assumes onDown ran first, since mAnswerBtnOuterCircle is only assigned there.
            mDeclineBtn.setEnabled(true);
            mDeclineArrows.setVisibility(View.VISIBLE);
            mAnswerBtnOuterCircle.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Mirror of the answer listener for the decline button, acting on a swipe left.
     */
    private class DeclineButtonTouchListener extends OnSwipeTouchListener {

        public DeclineButtonTouchListener(final Context context) {
            super(context);
        }

        public DeclineButtonTouchListener(final Context context, final View target) {
            super(context, target);
        }

        @Override
        public void onSwipeLeft() {
            // As with answering, the drawer and replies are cleared before the presenter declines.
            removeRejectCallWithMessage();
            getPresenter().onDecline();
        }

        @Override
        public void onTarget() {
            onSwipeLeft();
        }

        @Override
        public void onDown(){
            // Locks the answer button for the length of this touch, undone in onUp.
            mAnswerBtn.setEnabled(false);
            mAnswerArrows.setVisibility(View.INVISIBLE);

            mDeclineBtnOuterCircle = (ImageView) getActivity().findViewById(R.id.declineBtnOuterCircle);
            centerView(mDeclineBtnOuterCircle, mDeclineBtn);

            mDeclineBtnOuterCircle.setVisibility(View.VISIBLE);

            final Animation scaleAnim = AnimationUtils.loadAnimation(getActivity(),
                    R.anim.ss_scale_answer_touch_ring);
            mDeclineBtnOuterCircle.startAnimation(scaleAnim);
        }

        @Override
        public void onUp() {
            // Relies on onDown having assigned mDeclineBtnOuterCircle.
            mAnswerBtn.setEnabled(true);
            mAnswerArrows.setVisibility(View.VISIBLE);
            mDeclineBtnOuterCircle.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Builds each reply row from the drawer item layout, setting its text and a click action on
     * its icon.
     */
    private class DeclineWithMessageAdapter extends ArrayAdapter<String> {

        public DeclineWithMessageAdapter(final Context context, final int resource,
                final int textViewResourceId, final List<String> objects) {
            super(context, resource, textViewResourceId, objects);
        }

        @Override
        public View getView(final int position, final View convertView, final ViewGroup parent) {

            View view = convertView;
            // A recycled row is reused as it is; a new one is inflated only when convertView is
            // null.
            if (convertView == null) {
                final LayoutInflater layoutInflator = getActivity().getLayoutInflater();
                view = layoutInflator.inflate(R.layout.ss_decline_with_message_drawer_list_item, parent, false);
            }
            final TextView tv = (TextView) view.findViewById(R.id.message_text);
            tv.setText(this.getItem(position));
            final ImageView icon = (ImageView) view.findViewById(R.id.message_icon);
            // A new listener is set on every bind, so a recycled row's icon always holds the
            // position it is currently showing.
            icon.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(final View arg0) {
                    // The text is read from mTextResponsesForDisplay, the same list the adapter
                    // was built on, and this happens before removeRejectCallWithMessage nulls it.
                    getPresenter().rejectCallWithMessage(
                            mTextResponsesForDisplay.get(position));
                    removeRejectCallWithMessage();
                }
            });
            return view;
        }
    }
}

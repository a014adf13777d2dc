/*
 * Shows the answer widget of a ringing call and turns swipes on its handle into answer, decline or
 * text-reply commands for AnswerPresenter. The presenter drives the UI through the AnswerUi
 * methods: it shows or hides the widget, enables the upward swipe and supplies the reply texts
 * before any dialog is opened. The reply dialog is owned here and is dismissed whenever the widget
 * hides or its view is destroyed.
 */
package com.ixvolia.android.incallui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * Answer widget of a ringing call: the handle (glow_pad_view) is swiped right to answer, left to
 * decline and, when a text reply is offered, up to pick a reply.
 */
public class AnswerFragment extends BaseFragment<AnswerPresenter, AnswerPresenter.AnswerUi>
        implements AnswerPresenter.AnswerUi {

    /** Distance in dp a swipe must cover. */
    private static final int SWIPE_DISTANCE_DP = 80;

    /**
     * Set by the presenter; only while true does an upward swipe open the reply dialog.
     */
    private boolean mTextButtonShown;
    /**
     * Null until configureMessageDialog runs; showMessageDialog does nothing while it is null.
     */
    private ArrayList<String> mTextResponses;
    private AlertDialog mMessageDialog;

    @Override
    public AnswerPresenter createPresenter() {
        return new AnswerPresenter();
    }

    @Override
    public AnswerPresenter.AnswerUi getUi() {
        return this;
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.answer_fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = super.onCreateView(inflater, container, savedInstanceState);
        // Converts the swipe distance to pixels: at a density of 2.0 a swipe must cover 80 × 2 =
        // 160 px.
        final float minDistance = SWIPE_DISTANCE_DP * getResources().getDisplayMetrics().density;
        final GestureDetector detector = new GestureDetector(getActivity(),
                new GestureDetector.SimpleOnGestureListener() {
                    @Override
                    public boolean onDown(MotionEvent e) {
                        // Claiming the down event makes the detector receive the rest of the
                        // gesture, without which onFling is never reported.
                        return true;
                    }

                    @Override
                    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                        // The start event can be missing when the detector did not see the gesture
                        // begin, so no distance can be measured.
                        if (e1 == null) {
                            return false;
                        }
                        final float dx = e2.getX() - e1.getX();
                        final float dy = e2.getY() - e1.getY();
                        // A swipe counts as horizontal only when it moves more sideways than
                        // vertically; at density 2.0, dx = 200 and dy = -50 answers, dx = -200
                        // declines.
                        if (Math.abs(dx) > Math.abs(dy) && Math.abs(dx) > minDistance) {
                            if (dx > 0) {
                                getPresenter().onAnswer();
                            } else {
                                getPresenter().onDecline();
                            }
                            return true;
                        }
                        // dy is negative when moving up, so -dy must pass the minimum; a diagonal
                        // swipe that is mostly horizontal has already been taken above.
                        if (mTextButtonShown && -dy > minDistance) {
                            getPresenter().onText();
                            return true;
                        }
                        return false;
                    }
                });
        view.findViewById(R.id.glow_pad_view).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returns the detector's result, so the handle consumes only the events the
                // detector handles.
                return detector.onTouchEvent(event);
            }
        });
        return view;
    }

    @Override
    public void onDestroyView() {
        // Dismisses the dialog before the view goes, so it does not outlive the fragment's view.
        dismissMessageDialog();
        super.onDestroyView();
    }

    @Override
    public void showAnswerUi(boolean show) {
        // Showing or hiding the whole fragment view shows or hides the answer widget.
        getView().setVisibility(show ? View.VISIBLE : View.GONE);
        Log.d(this, "Show answer UI: " + show);
        if (!show) {
            dismissMessageDialog();
        }
    }

    @Override
    public void showTextButton(boolean show) {
        mTextButtonShown = show;
    }

    /**
     * Offers the configured replies and, last, a reply of the user's own.
     */
    @Override
    public void showMessageDialog() {
        if (mTextResponses == null) {
            return;
        }
        // Works on a copy, so appending the custom-message entry leaves mTextResponses unchanged;
        // the custom entry's index always equals mTextResponses.size().
        final ArrayList<String> items = new ArrayList<String>(mTextResponses);
        items.add(getString(R.string.respond_via_sms_custom_message));
        // Closes any dialog still open, so at most one is shown.
        dismissMessageDialog();
        mMessageDialog = new AlertDialog.Builder(getActivity())
                .setItems(items.toArray(new CharSequence[items.size()]), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // With three replies, indexes 0–2 send that reply and index 3, the custom
                        // entry, sends null so the user writes the reply.
                        getPresenter().rejectCallWithMessage(
                                which < mTextResponses.size() ? mTextResponses.get(which) : null);
                    }
                })
                .create();
        mMessageDialog.show();
    }

    @Override
    public void configureMessageDialog(ArrayList<String> textResponses) {
        // Keeps its own copy, so later changes to the caller's list do not change the offered
        // replies.
        mTextResponses = new ArrayList<String>(textResponses);
    }

    private void dismissMessageDialog() {
        if (mMessageDialog != null) {
            mMessageDialog.dismiss();
            mMessageDialog = null;
        }
    }
}

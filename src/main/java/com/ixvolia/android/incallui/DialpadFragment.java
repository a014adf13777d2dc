/*
 * Builds the in-call twelve-key dialpad and wires each key's touches to DialpadPresenter.
 * onViewCreated labels every key from parallel arrays and installs a touch listener on each. A
 * press calls processDtmf with that key's character, which appends it to the field and starts the
 * tone; a release or cancel calls stopTone. The view starts hidden, and
 * InCallActivity.displayDialpad later makes the same root view visible and slides it in.
 */
package com.ixvolia.android.incallui;

import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

/**
 * The in-call twelve-key dialpad: a key held down plays its DTMF tone until it is let go, and
 * its digit is added to the field above the keys. Hidden until the activity shows it.
 */
public class DialpadFragment extends BaseFragment<DialpadPresenter, DialpadPresenter.DialpadUi>
        implements DialpadPresenter.DialpadUi {

    /**
     * The four arrays are parallel: index i gives key i's view id, the DTMF character sent, and
     * its number and letter labels. All four must keep the same order and length (twelve).
     */
    private static final int[] KEY_IDS = { R.id.one, R.id.two, R.id.three, R.id.four, R.id.five, R.id.six,
            R.id.seven, R.id.eight, R.id.nine, R.id.star, R.id.zero, R.id.pound };
    private static final char[] KEY_DIGITS = { '1', '2', '3', '4', '5', '6', '7', '8', '9', '*', '0', '#' };
    private static final int[] KEY_NUMBERS = { R.string.dialpad_1_number, R.string.dialpad_2_number,
            R.string.dialpad_3_number, R.string.dialpad_4_number, R.string.dialpad_5_number,
            R.string.dialpad_6_number, R.string.dialpad_7_number, R.string.dialpad_8_number,
            R.string.dialpad_9_number, R.string.dialpad_star_number, R.string.dialpad_0_number,
            R.string.dialpad_pound_number };
    private static final int[] KEY_LETTERS = { R.string.dialpad_1_letters, R.string.dialpad_2_letters,
            R.string.dialpad_3_letters, R.string.dialpad_4_letters, R.string.dialpad_5_letters,
            R.string.dialpad_6_letters, R.string.dialpad_7_letters, R.string.dialpad_8_letters,
            R.string.dialpad_9_letters, R.string.dialpad_star_letters, R.string.dialpad_0_letters,
            R.string.dialpad_pound_letters };

    private TextView mDtmfDialerField;

    @Override
    public DialpadPresenter createPresenter() {
        return new DialpadPresenter();
    }

    @Override
    public DialpadPresenter.DialpadUi getUi() {
        return this;
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.dtmf_twelve_key_dialer_view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mDtmfDialerField = (TextView) view.findViewById(R.id.dtmfDialerField);
        for (int i = 0; i < KEY_IDS.length; i++) {
            final View key = view.findViewById(KEY_IDS[i]);
            ((TextView) key.findViewById(R.id.dialpad_key_number)).setText(KEY_NUMBERS[i]);
            ((TextView) key.findViewById(R.id.dialpad_key_letters)).setText(KEY_LETTERS[i]);
            // Copied into a final local, so each listener keeps its own key's character; for
            // example, index 9 sends '*'.
            final char digit = KEY_DIGITS[i];
            // Clickable, so that the key also receives the release of the touch.
            key.setClickable(true);
            key.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    final int action = event.getActionMasked();
                    if (action == MotionEvent.ACTION_DOWN) {
                        getPresenter().processDtmf(digit);
                    } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                        getPresenter().stopTone();
                    }
                    // Not consumed, so the key still shows its pressed state.
                    return false;
                }
            });
        }
        // Starts out gone, so the call screen opens without the dialpad.
        view.setVisibility(View.GONE);
    }

    @Override
    public void appendDigitsToField(char digit) {
        // Digits accumulate for the life of the view; nothing here clears the field.
        mDtmfDialerField.append(String.valueOf(digit));
    }
}

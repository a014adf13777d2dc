/*
 * In-call dialpad that keeps the base keypad logic and only supplies its own twelve-key layout.
 */
package com.ixvolia.custom.taquaui;

import com.ixvolia.android.incallui.DialpadFragment;
import com.ixvolia.android.incallui.R;

public class Ixvolia_DialpadFragment extends DialpadFragment {

    @Override
    protected int getLayoutResource() {
        return R.layout.ixvolia_dtmf_twelve_key_dialer_view;
    }
}

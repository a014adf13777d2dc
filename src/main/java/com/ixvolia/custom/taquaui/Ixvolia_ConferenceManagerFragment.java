/*
 * Conference manager screen that keeps all base behaviour and only swaps in its own ixvolia
 * layout.
 */
package com.ixvolia.custom.taquaui;

import com.ixvolia.android.incallui.ConferenceManagerFragment;
import com.ixvolia.android.incallui.R;

public class Ixvolia_ConferenceManagerFragment extends ConferenceManagerFragment{

    @Override
    protected int getLayoutResource() {
        return R.layout.ixvolia_conference_manager_fragment;
    }

}

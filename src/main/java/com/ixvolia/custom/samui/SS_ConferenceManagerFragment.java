/*
 * Conference manager screen that keeps all base behaviour and only supplies its own ss_ layout.
 */
package com.ixvolia.custom.samui;

import com.ixvolia.android.incallui.ConferenceManagerFragment;
import com.ixvolia.android.incallui.R;

public class SS_ConferenceManagerFragment extends ConferenceManagerFragment{

    @Override
    protected int getLayoutResource() {
        return R.layout.ss_conference_manager_fragment;
    }

}

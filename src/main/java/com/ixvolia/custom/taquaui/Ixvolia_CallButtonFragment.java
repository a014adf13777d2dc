/*
 * Call button panel with its own layout. The manage-conference and merge buttons never appear,
 * because both show methods are overridden with empty bodies.
 */
package com.ixvolia.custom.taquaui;

import com.ixvolia.android.incallui.CallButtonFragment;
import com.ixvolia.android.incallui.R;

public class Ixvolia_CallButtonFragment extends CallButtonFragment {

    @Override
    protected int getLayoutResource() {
        return R.layout.ixvolia_call_button_fragment;
    }
    /*
     * Erase functions for the conference and the Merge button
     *    */
    @Override
    public void showManageConferenceCallButton() {
    }

    @Override
    public void showGenericMergeButton() {
    }
}

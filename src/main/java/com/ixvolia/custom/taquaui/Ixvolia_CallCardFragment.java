/*
 * Call card that keeps the base behaviour, supplying its own layout and the generic
 * unknown-contact picture as the default photo.
 */
package com.ixvolia.custom.taquaui;

import com.ixvolia.android.incallui.CallCardFragment;
import com.ixvolia.android.incallui.R;

public class Ixvolia_CallCardFragment extends CallCardFragment {

    @Override
    protected int getLayoutResource() {
        return R.layout.ixvolia_call_card;
    }

    @Override
    protected int getDefaultContactPhotoResource() {
        return R.drawable.picture_unknown;
    }
}

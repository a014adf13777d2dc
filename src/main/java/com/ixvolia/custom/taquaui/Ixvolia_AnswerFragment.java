/*
 * Answer screen that reuses the base answer logic unchanged and only supplies its own layout
 * resource.
 */
package com.ixvolia.custom.taquaui;

import com.ixvolia.android.incallui.AnswerFragment;
import com.ixvolia.android.incallui.R;

public class Ixvolia_AnswerFragment extends AnswerFragment{

    @Override
    protected int getLayoutResource() {
        return R.layout.ixvolia_answer_fragment;
    }
}

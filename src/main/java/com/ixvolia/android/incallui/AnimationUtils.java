/*
 * Fades views in and out over FADE_DURATION_MS instead of switching their visibility at once. show
 * and hide each cancel the view's running animation before starting their own, so a late show or
 * hide overrides an earlier one.
 */
package com.ixvolia.android.incallui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

/**
 * Small view animations of the in-call screens.
 */
public class AnimationUtils {

    private static final int FADE_DURATION_MS = 300;

    private AnimationUtils() {
    }

    /**
     * Fades views in and out instead of switching their visibility at once.
     */
    public static class Fade {

        public static void show(final View view) {
            // Cancelling fires onAnimationCancel on a pending hide's listener, so that fade-out no
            // longer sets its visibility when it ends.
            view.animate().cancel();
            // A view already visible fades up from its current alpha; a view mid-fade-out at alpha
            // 0.4 climbs back to 1 without a jump.
            if (view.getVisibility() != View.VISIBLE) {
                view.setAlpha(0f);
                view.setVisibility(View.VISIBLE);
            }
            // Clears the listener so that a listener from an earlier hide is not run at the end of
            // this fade-in.
            view.animate().alpha(1f).setDuration(FADE_DURATION_MS).setListener(null);
        }

        /**
         * visibility: View.INVISIBLE or View.GONE, set once the view has faded out.
         */
        public static void hide(final View view, final int visibility) {
            view.animate().cancel();
            // A view that is not visible has nothing to fade, so it takes the target visibility at
            // once.
            if (view.getVisibility() != View.VISIBLE) {
                view.setVisibility(visibility);
                return;
            }
            view.animate().alpha(0f).setDuration(FADE_DURATION_MS).setListener(new AnimatorListenerAdapter() {
                private boolean mCanceled;

                @Override
                public void onAnimationCancel(Animator animation) {
                    mCanceled = true;
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    if (!mCanceled) {
                        view.setVisibility(visibility);
                        // Restores full alpha once hidden, so the view is opaque if its visibility
                        // is later set by other code.
                        view.setAlpha(1f);
                    }
                }
            });
        }
    }
}

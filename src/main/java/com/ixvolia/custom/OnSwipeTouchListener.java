/*
 * Turns touches on a view into swipe-left, swipe-right, down, up and on-target callbacks, which
 * are empty hooks for a subclass to fill in. onTouch reports the finger lifting, then passes every
 * event to a GestureDetector whose listener handles downs, flings and scrolls. A scroll that lands
 * inside an area grown 40 dp around the target view, or anywhere above its top, sets the shared
 * mOnTarget flag. The lift then also fires onTarget, and the fling that ends that gesture is not
 * taken as a swipe.
 */
package com.ixvolia.custom;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.ixvolia.android.incallui.Log;

public class OnSwipeTouchListener implements View.OnTouchListener {

    private final GestureDetector gestureDetector;
    /**
     * Minimum fling velocity in the X direction for a fling to be
     * recognized as a swipe.
     */
    private static final int SWIPE_VELOCITY_THRESHOLD = 20;
    /**
     * Minimum distance in the X direction for a fling to be
     * recognized as a swipe.
     */
    private static final int SWIPE_DISTANCE_THRESHOLD = dpToPx(160);

    /**
     * Set in the onScroll event when the finger has reached the target area.
     */
    private boolean mOnTarget = false;

    public OnSwipeTouchListener(Context ctx) {
        gestureDetector = new GestureDetector(ctx, new GestureListener());
    }

    public OnSwipeTouchListener(Context ctx, View lockCircle) {
        gestureDetector = new GestureDetector(ctx, new GestureListener(lockCircle));
    }

    public void onSwipeLeft() {
    }

    public void onTarget() {
    }

    public void onSwipeRight() {
    }

    public void onDown() {
    }

    public void onUp() {
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        // onUp always fires first, then onTarget if the last scroll was on the target. mOnTarget
        // is not reset here; it is cleared on the next down or an off-target scroll.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            if (mOnTarget) {
                onUp();
                onTarget();
            } else {
                onUp();
            }
        }

        // The detector gets the up event only after onUp and onTarget have run. A fling it reports
        // for this lift therefore still finds mOnTarget set, and clears it instead of swiping.
        return gestureDetector.onTouchEvent(event);
    }

    private final class GestureListener extends GestureDetector.SimpleOnGestureListener {

        private Rect mTargetRect;
        private View mTargetView;

        public GestureListener() {}

        public GestureListener(View targetView) {
            mTargetView = targetView;
        }

        @Override
        public boolean onDown(MotionEvent e) {
            // Each new gesture starts off target, so a flag left over from the previous lift
            // cannot leak into it.
            mOnTarget = false;
            OnSwipeTouchListener.this.onDown();
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

            boolean result = false;

            // don't treat the fling as a swipe if the last scroll was on target
            if (mOnTarget) {
                mOnTarget = false;
            } else {
                Log.v(this, "onFling()");
                float distanceX = e2.getX() - e1.getX();
                float distanceY = e2.getY() - e1.getY();
                // A swipe needs mostly horizontal travel, more than 160 dp of it, and over 20 px/s
                // of horizontal speed. At 320 dpi the distance bound is 320 px, so a 300 px flick
                // is ignored however fast it is.
                if (Math.abs(distanceX) > Math.abs(distanceY)
                        && Math.abs(distanceX) > SWIPE_DISTANCE_THRESHOLD
                        && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {

                    if (distanceX > 0) {
                        Log.v(this, "swiperight"
                                + " e1.x=" + e1.getX()
                                + " e2.x=" + e2.getX()
                                + " e1.y=" + e1.getY()
                                + " e2.y=" + e2.getY()
                                + " vX=" + velocityX
                                + " e2.rawX=" + e2.getRawX()
                                + " e2.rawY=" + e2.getRawY());
                        onSwipeRight();
                    } else {
                        onSwipeLeft();
                    }

                    result = true;
                }
            }

            return result;
        }

        /**
         * Marks the gesture as on target when the finger moves into the
         * expanded target area or above it.
         */
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {

            boolean consume = false;
            if (null != mTargetView) {

                // The target area is measured on the first scroll and kept for the listener's
                // lifetime, so it reflects where the view sat at that moment.
                if (null == mTargetRect) {
                    mTargetRect = getLocationRectangle(mTargetView);
                    expandTargetArea(mTargetRect, 40);
                    Log.v(this, "t.l=" + mTargetRect.left
                            + " t.r=" + mTargetRect.right
                            + " t.t=" + mTargetRect.top
                            + " t.b=" + mTargetRect.bottom);
                }

                final int rawX = (int) e2.getRawX();
                final int rawY = (int) e2.getRawY();

                Log.v(this, "e2.getRawX=" + rawX + " e2.getRawY=" + rawY);
                // True when the finger is above the area's top at any x other than exactly its
                // left or right edge, or is strictly inside the area. With the area spanning x
                // 100..300 and y 500..700, the points (50, 400) and (200, 600) count, while (200,
                // 750) and (100, 600) do not.
                if ((rawX < mTargetRect.left && rawY < mTargetRect.top) ||
                        (rawX > mTargetRect.left && rawX < mTargetRect.right
                                && rawY < mTargetRect.top) ||
                        (rawX > mTargetRect.right && rawY < mTargetRect.top) ||
                        (rawX > mTargetRect.left && rawX < mTargetRect.right
                                && rawY > mTargetRect.top
                                && rawY < mTargetRect.bottom)) {
                    Log.v(this, "on target e1.x=" + e1.getX()
                            + "   e2.x=" + e2.getX()
                            + "   e1.y=" + e1.getY()
                            + "   e2.y=" + e2.getY()
                            + "   e2.rawX=" + e2.getRawX()
                            + "   e2.rawY=" + e2.getRawY());
                    mOnTarget = true;
                    consume = true;
                } else {
                    // Moving off the area clears the flag, so only the last scroll position
                    // decides onTarget and whether a fling is suppressed.
                    mOnTarget = false;
                }
            }
            return consume;
        }
    }

    /**
     * Scales by densityDpi over the 160 dpi baseline, using the system display metrics, and
     * truncates the result. At 480 dpi, 160 dp gives 480 px.
     */
    private static int dpToPx(int dp) {
        float densityDPI = Resources.getSystem().getDisplayMetrics().densityDpi;
        float dpd = (densityDPI / 160.0f);
        return (int) ((float) dp * dpd);
    }

    private Rect getLocationRectangle(View v) {
        Rect rect = new Rect();
        int[] location = new int[2];
        v.getLocationOnScreen(location);
        rect.left = location[0];
        rect.right = location[0] + v.getWidth();
        rect.top = location[1];
        rect.bottom = location[1] + v.getHeight();
        return rect;
    }

    /**
     * Grows each side by the converted offset. At 240 dpi, 40 dp adds 60 px all round, so a view
     * 100 px wide becomes 220 px wide.
     */
    private static void expandTargetArea(Rect r, int offsetDp) {
        int compensation = dpToPx(offsetDp);
        r.left -= compensation;
        r.right += compensation;
        r.top -= compensation;
        r.bottom += compensation;
    }
}

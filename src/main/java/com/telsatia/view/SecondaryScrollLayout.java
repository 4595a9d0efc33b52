/*
 * A FrameLayout that turns horizontal drags into offsets for an OnSecondaryScrollListener once its
 * first child cannot scroll further in the positive horizontal direction, or whenever secondary
 * mode is set through setInSecondaryScroll. onInterceptTouchEvent records the down X and decides
 * when a drag begins, calling onScrollBegin; from then on it returns true so later events reach
 * onTouchEvent, which reports onScroll on each move and onScrollEnd on up or cancel. Each offset
 * is the current X minus the down X, so leftward drags give negative values.
 */
package com.telsatia.view;

import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

public class SecondaryScrollLayout extends FrameLayout {
    public interface OnSecondaryScrollListener {
        void onScrollBegin(final float offset);

        void onScroll(final float offset);

        void onScrollEnd(final float offset);
    }

    private float mInitialXDown;
    private float mDragSlop;
    /**
     * Slop in dp; the constructor converts it into mDragSlop in pixels.
     */
    private static float DRAG_SLOP = 5.0F;
    private boolean mIsDragging;

    private OnSecondaryScrollListener mOnSecondaryScrollListener = null;

    private int[] mConsumed = new int[2];
    /**
     * When set, rightward drags can also start and drag handling runs even while the child can
     * still scroll right.
     */
    private boolean mInSecondary = false;

    public SecondaryScrollLayout(Context context) {
        this(context, null, 0, 0);
    }

    public SecondaryScrollLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0, 0);
    }

    public SecondaryScrollLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public SecondaryScrollLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        mIsDragging = false;
        final DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Rounded to whole pixels, so 5 dp gives 15 px at a density of 3.
        mDragSlop = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, DRAG_SLOP, metrics));
    }

    public void setOnSecondaryScrollListener(OnSecondaryScrollListener secondaryScrollListener) {
        mOnSecondaryScrollListener = secondaryScrollListener;
    }

    public void setInSecondaryScroll(boolean isInSecondaryScroll) {
        mInSecondary = isInSecondaryScroll;
    }

    /**
     * Ranges are the first child's size beyond the padded inner size, floored at 0: a 2000 px tall
     * child in an 1800 px view with no padding gives 200.
     */
    protected int getScrollRangeY() {
        int scrollRange = 0;
        if (getChildCount() > 0) {
            final View child = getChildAt(0);
            scrollRange = Math.max(0,
                            child.getHeight() - (getHeight() - getPaddingBottom() - getPaddingTop()));
        }
        return scrollRange;
    }

    protected int getScrollRangeX() {
        int scrollRange = 0;
        if (getChildCount() > 0) {
            final View child = getChildAt(0);
            scrollRange = Math.max(0,
                            child.getWidth() - (getWidth() - getPaddingRight() - getPaddingLeft()));
        }
        return scrollRange;
    }

    View getTarget() {
        return getChildAt(0);
    }

    boolean canChildScrollRight() {
        final View target = getTarget();
        if (target != null) {
            // Direction 1 asks whether the child can still scroll to reveal more content on its
            // right.
            return ViewCompat.canScrollHorizontally(target, 1);
        } else {
            return false;
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean returnValue = false;

        // While the child can still scroll right and no drag or secondary mode is active, all
        // events but the down, whose position is kept, are left to the child.
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN || mIsDragging == true || mInSecondary == true || !canChildScrollRight()) {
            final int action = ev.getActionMasked();

            switch (action) {
                case MotionEvent.ACTION_DOWN: {
                    mIsDragging = false;
                    // The down position is kept only here; onTouchEvent never records it, so all
                    // offsets depend on this value.
                    mInitialXDown = ev.getX();
                    break;
                }
                case MotionEvent.ACTION_UP:
                    mIsDragging = false;
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (mIsDragging == false) {
                        // A drag starts on a leftward move beyond the slop, or in secondary mode a
                        // rightward one; onScrollBegin gets the offset that crossed it, for
                        // example -16 with a 15 px slop.
                        if (((ev.getX() - mInitialXDown) < -mDragSlop) || (mInSecondary == true && (ev.getX() - mInitialXDown) > mDragSlop)) {
                            mIsDragging = true;
                            if (mOnSecondaryScrollListener != null) {
                                mOnSecondaryScrollListener.onScrollBegin(ev.getX() - mInitialXDown);
                            }
                        }
                    }
                    break;
                case MotionEvent.ACTION_CANCEL:
                    mIsDragging = false;
                    break;
            }
            // Returning true takes the rest of the gesture from the child, which then receives a
            // cancel while later events come to onTouchEvent.
            returnValue = mIsDragging;
        }

        return returnValue;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean returnValue = false;
        // When FrameLayout's own handling consumes the event, as it can for a clickable layout, no
        // drag is reported for that event.
        if (super.onTouchEvent(event)) {
            returnValue = true;
        } else if (mIsDragging == true || mInSecondary == true || !canChildScrollRight()) {

            final int action = event.getActionMasked();

            // Only the intercept starts a drag; here moves are reported only while one is active,
            // and up or cancel ends it with a final onScrollEnd.
            switch (action) {
                case MotionEvent.ACTION_DOWN: {
                    mIsDragging = false;
                    break;
                }
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL: {
                    if (mIsDragging == true) {
                        if (mOnSecondaryScrollListener != null) {
                            mOnSecondaryScrollListener.onScrollEnd(event.getX() - mInitialXDown);
                        }
                    }
                    mIsDragging = false;
                    break;
                }
                case MotionEvent.ACTION_MOVE:
                    if (mIsDragging) {
                        if (mOnSecondaryScrollListener != null) {
                            mOnSecondaryScrollListener.onScroll(event.getX() - mInitialXDown);
                        }
                    }
                    break;
            }
            returnValue = mIsDragging;
        }

        return returnValue;
    }
}

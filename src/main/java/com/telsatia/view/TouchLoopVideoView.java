/*
 * A LoopVideoView whose double tap toggles between a zoomed CENTER_CROP and an unzoomed FIT_CENTER
 * scale, reporting each change to an OnZoomListener, and whose confirmed single tap is passed up
 * the view tree as a click. A touch listener feeds every event to a GestureDetector, whose
 * listener calls setZoomed or performClick.
 */
package com.telsatia.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class TouchLoopVideoView extends LoopVideoView {

    class GestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDown(MotionEvent e) {
            // Claiming the down lets the detector receive the rest of the gesture, which it needs
            // to recognize taps and double taps.
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            return setZoomed(!mIsZoomed);
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // Walks from this view through its parents, calling performClick until one reports
            // handling it; the walk stops at a null parent or at a parent that is not a View,
            // where the cast fails.
            View parent = TouchLoopVideoView.this;
            while (parent != null) {
                boolean clickHandled = parent.performClick();
                if (clickHandled) {
                    break;
                } else {
                    try {
                        parent = (View) parent.getParent();
                    } catch (ClassCastException ex) {
                        parent = null;
                    }
                }
            }
            return true;
        }
    }

    private GestureDetector mGestureDetector;
    private boolean mIsZoomed;
    private OnZoomListener mOnZoomListener;

    public TouchLoopVideoView(Context context) {
        super(context);
        sharedConstructing(context);
    }

    public TouchLoopVideoView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        sharedConstructing(context);
    }

    public TouchLoopVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        sharedConstructing(context);
    }

    public TouchLoopVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        sharedConstructing(context);
    }

    private void sharedConstructing(Context context) {
        setClickable(true);
        // Any scale type other than FIT_CENTER counts as zoomed, so a view styled FIT_XY switches
        // to FIT_CENTER on its first double tap.
        mIsZoomed = (getScaleType() != ScaleType.FIT_CENTER);

        mGestureDetector = new GestureDetector(context, new GestureListener());
        // When the detector reports an event handled, the view's own onTouchEvent is skipped for
        // that event.
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return mGestureDetector.onTouchEvent(event);
            }
        });

        mOnZoomListener = null;
    }

    public void setOnZoomListener(OnZoomListener onZoomListener) {
        mOnZoomListener = onZoomListener;
    }

    /**
     * Returns true only when the state changed, and that becomes onDoubleTap's result;
     * setScaleType re-measures the view, and the listener always receives a ratio of 0 and
     * isFromTap true.
     */
    boolean setZoomed(boolean isZoomed) {
        boolean zoomStatusChanged = false;

        // Avoid executing this code if the zoomed state hasn't really changed.
        if (mIsZoomed != isZoomed) {
            zoomStatusChanged = true;
            mIsZoomed = isZoomed;
            if (mIsZoomed == true) {
                setScaleType(ScaleType.CENTER_CROP);
            } else {
                setScaleType(ScaleType.FIT_CENTER);
            }

            if (mOnZoomListener != null) {
                if (mIsZoomed == true) {
                    mOnZoomListener.onZoomIn(0.0F, true);
                } else {
                    mOnZoomListener.onZoomOut(0.0F, true);
                }
            }
        }

        return zoomStatusChanged;
    }
}

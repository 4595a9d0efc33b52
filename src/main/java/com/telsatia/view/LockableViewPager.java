package com.telsatia.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A ViewPager whose swiping between pages can be locked, for example while a page scrolls
 * sideways itself. Pages can still be changed in code while it is locked.
 */
public class LockableViewPager extends ViewPager {

    private boolean mSwipeLocked = false;

    public LockableViewPager(Context context) {
        super(context);
    }

    public LockableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSwipeLocked(boolean locked) {
        mSwipeLocked = locked;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Not intercepting leaves touches to the children, so a page that scrolls sideways
        // receives them.
        return !mSwipeLocked && super.onInterceptTouchEvent(event);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches that reach the pager itself are refused too. setCurrentItem is unaffected.
        return !mSwipeLocked && super.onTouchEvent(event);
    }
}

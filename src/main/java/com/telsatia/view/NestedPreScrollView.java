/*
 * A NestedScrollView that takes upward nested scrolls and flings from a scrolling descendant for
 * itself until its own scroll offset reaches preScrollHeight, the top of a chosen child in this
 * view's coordinates. setPreScrollChild and each layout pass recompute that height, and
 * onNestedPreScroll and onNestedPreFling compare getScrollY against it.
 */
package com.telsatia.view;

import android.content.Context;
import android.graphics.Rect;
import android.support.v4.widget.NestedScrollView;
import android.util.AttributeSet;
import android.view.View;

public class NestedPreScrollView extends NestedScrollView {

    private int preScrollHeight = 0;

    private View preScrollChild = null;

    public NestedPreScrollView(Context context) {
        super(context);
    }

    public NestedPreScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NestedPreScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onNestedPreFling(View target, float velocityX, float velocityY) {
        boolean returnValue = false;

        // Below the threshold the fling, in either direction, is run by this view and reported as
        // consumed, so the descendant does not fling.
        if (getScrollY() < preScrollHeight) {
            fling((int) velocityY);
            returnValue = true;
        } else {
            returnValue = super.onNestedPreFling(target, velocityX, velocityY);
        }

        return returnValue;
    }

    @Override
    public void onNestedPreScroll(View target, int dx, int dy, int[] consumed) {
        super.onNestedPreScroll(target, dx, dy, consumed);

        // Only the part of dy the ancestors did not take in super is used, and only when it is
        // positive, meaning an upward scroll.
        int unconsumedY = dy - consumed[1];
        if (unconsumedY > 0 && getScrollY() < preScrollHeight) {
            int oldScrollY = getScrollY();
            scrollBy(0, unconsumedY);
            // The amount actually scrolled is added, since scrollBy clamps at the scroll range; it
            // is not capped at preScrollHeight, so with scrollY 100, preScrollHeight 120 and 30
            // left over, the view reaches 130 if the range allows and reports 30 consumed.
            consumed[1] += (getScrollY() - oldScrollY);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        if (preScrollChild != null) {
            computePreScrollHeightFromChild(preScrollChild);
        }
    }

    @Override
    protected boolean onRequestFocusInDescendants(int direction, Rect previouslyFocusedRect) {
        // Returning false keeps focus requests on this view from being passed to its descendants.
        return false;
    }

    public void computePreScrollHeightFromChild(View child) {
        Rect childRect = new Rect();
        child.getDrawingRect(childRect);
        // offsetDescendantRectToMyCoords throws IllegalArgumentException when child is not a
        // descendant of this view.
        offsetDescendantRectToMyCoords(child, childRect);
        int newPreScrollHeight = childRect.top;
        // A child at or above this view's top gives a threshold of 0, which turns off the
        // pre-scroll.
        if (newPreScrollHeight > 0) {
            setPreScrollHeight(newPreScrollHeight);
        } else {
            setPreScrollHeight(0);
        }
    }

    @Override
    public void scrollTo(int x, int y) {
        super.scrollTo(x, y);
    }

    public void setPreScrollHeight(int preScrollHeight) {
        this.preScrollHeight = preScrollHeight;
    }

    public void setPreScrollChild(View preScrollChild) {
        this.preScrollChild = preScrollChild;
        if(this.preScrollChild != null) {
            computePreScrollHeightFromChild(preScrollChild);
        } else {
            setPreScrollHeight(0);
        }
    }
}

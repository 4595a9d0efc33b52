/*
 * Builds and removes the on-screen view for one hint message. getHintView inflates the hint layout
 * once and keeps it through a weak reference, so later calls reuse the same view while it is
 * alive; it then points the arrow at the requested side and fills in the text. hideHintView
 * detaches that view and drops the reference, so the next show inflates anew. The preferred
 * location is only stored for callers to read.
 */
package com.telsatia.nom.hinting;

import android.content.Context;
import android.support.annotation.MainThread;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.telsatia.nom.R;

import java.lang.ref.WeakReference;

public class HintItem {

    public enum Position {
        top,
        bottom,
        left,
        right
    }

    private final String message;
    private final HintLocation location;
    /**
     * Cleared by hideHintView, and treated as empty once the view has been garbage collected.
     */
    private WeakReference<View> refView;

    HintItem(String message, HintLocation location) {
        this.message = message;
        this.location = location;
    }

    public HintLocation getPreferredDisplayLocation() {
        return location;
    }

    public boolean withAnimation() {
        return true;
    }

    @MainThread
    public View getHintView(Context context, ViewGroup parent, Position position) {
        // Without a context nothing can be inflated, so callers get null instead of a view.
        if (context == null) {
            return null;
        }

        View view = null;
        if (refView != null) {
            view = refView.get();
        }

        if (view == null) {
            // attachToRoot is false, so the parent only supplies layout params, and the caller
            // must add the view itself.
            view = LayoutInflater.from(context).inflate(R.layout.fragment_hint, parent, false);
            refView = new WeakReference<>(view);
        }

        View arrowView = view.findViewById(R.id.viewHintArrow);
        // Assumes the arrow sits inside a FrameLayout. position must not be null, because a switch
        // on a null enum throws.
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) arrowView.getLayoutParams();
        switch (position) {
            case top:
                lp.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
                arrowView.setBackgroundResource(R.drawable.hint_arrow_top);
                break;
            case bottom:
                lp.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
                arrowView.setBackgroundResource(R.drawable.hint_arrow_bottom);
                break;
            case left:
                lp.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
                arrowView.setBackgroundResource(R.drawable.hint_arrow_left);
                break;
            case right:
                lp.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
                arrowView.setBackgroundResource(R.drawable.hint_arrow_right);
                break;
        }
        arrowView.setLayoutParams(lp);

        TextView textView = (TextView) view.findViewById(R.id.textHint);
        textView.setText(message);

        return view;
    }

    @MainThread
    public void hideHintView() {
        if (refView == null) {
            return;
        }

        View view = refView.get();
        if (view == null) {
            refView = null;
            return;
        }

        ViewParent p = view.getParent();
        if (p != null && p instanceof ViewGroup) {
            ((ViewGroup)p).removeView(view);
        }
        refView.clear();
        refView = null;
    }
}

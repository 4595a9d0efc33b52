/*
 * Draws a network-loaded image and, while the present flag is set, strokes a circle over it in the
 * user_present color, sized to fit the view's smaller side. setPresent asks for a redraw only when
 * the flag actually changes.
 */
package com.telsatia.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;

import com.android.volley.toolbox.NetworkImageView;
import com.telsatia.nom.R;

/**
 * A user's photo that rings itself in the live color while the user is present, live in their
 * story.
 */
public class UserNetworkImageView extends NetworkImageView {

    private boolean mPresent = false;
    private final Paint mPresentPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public UserNetworkImageView(Context context) {
        this(context, null);
    }

    public UserNetworkImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public UserNetworkImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mPresentPaint.setStyle(Paint.Style.STROKE);
        mPresentPaint.setColor(ContextCompat.getColor(context, R.color.user_present));
        // The 3 is in density-independent pixels, so on a density-2 screen the stroke is 6 pixels
        // wide.
        mPresentPaint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
    }

    public void setPresent(boolean present) {
        if (mPresent != present) {
            mPresent = present;
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mPresent) {
            float inset = mPresentPaint.getStrokeWidth() / 2;
            // A stroke straddles its path, so the radius is pulled in by half the stroke width to
            // keep the ring inside the view. For a 100x80 view with a 6-pixel stroke, the radius
            // is 40 - 3 = 37.
            float radius = Math.min(getWidth(), getHeight()) / 2f - inset;
            canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius, mPresentPaint);
        }
    }
}

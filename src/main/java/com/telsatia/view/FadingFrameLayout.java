/*
 * Fades out the top edge of its own content by drawing the children into an offscreen layer and
 * multiplying that layer by a vertical transparent-to-opaque gradient. The fade height and its
 * distance from the top come from XML attributes or from dp defaults converted to pixels. Every
 * constructor runs commonInit before any drawing, because draw relies on the paints, shader and
 * matrix made there.
 */
package com.telsatia.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.widget.FrameLayout;

import com.telsatia.nom.R;
import com.telsatia.util.NomLog;

public class FadingFrameLayout extends FrameLayout {
    private static final String TAG = "FadingFrameLayout";

    /**
     * Given in dp and converted to pixels for the current display density in commonInit.
     */
    public static final int DEFAULT_FADE_HEIGHT = 100;
    private int mFadeHeight;
    public static final int DEFAULT_FADE_EDGE_OFFSET = 0;
    private int mFadeEdgeOffset;

    private Paint mPaint;
    private Shader mShader;
    private Matrix mShaderMatrix;
    private Paint mMaskPaint;


    public FadingFrameLayout(Context context) {
        super(context);
        commonInit(context, null, 0, 0);
    }

    public FadingFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        commonInit(context, attrs, 0, 0);
    }

    public FadingFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        commonInit(context, attrs, defStyle, 0);
    }

    @TargetApi(21)
    public FadingFrameLayout(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        commonInit(context, attrs, defStyle, defStyleRes);
    }


    private void commonInit (Context context, AttributeSet attrs, int defStyle, int defStyleRes) {

        final Resources res = context.getResources();
        final DisplayMetrics dm = res.getDisplayMetrics();
        // At a density of 2.0, the 100 dp default becomes 200 pixels.
        int default_height_in_physical_pixels =
                Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, DEFAULT_FADE_HEIGHT, dm));
        int default_edge_offset_in_physical_pixels =
                Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, DEFAULT_FADE_EDGE_OFFSET, dm));

        if (attrs == null) {
            mFadeHeight = default_height_in_physical_pixels;
            mFadeEdgeOffset = default_edge_offset_in_physical_pixels;

        } else {
            TypedArray values = context.getTheme()
                    .obtainStyledAttributes(attrs, R.styleable.FadingFrameLayout, defStyle, defStyleRes);

            try {
                // getDimensionPixelSize rounds and keeps a non-zero size at least one pixel, while
                // getDimensionPixelOffset truncates, so a zero offset stays zero.
                mFadeHeight = values.getDimensionPixelSize(R.styleable.FadingFrameLayout_fade_height, default_height_in_physical_pixels);
                mFadeEdgeOffset = values.getDimensionPixelOffset(R.styleable.FadingFrameLayout_fade_offset, default_edge_offset_in_physical_pixels);

            }finally {
                // In the finally block, the TypedArray is recycled even if reading an attribute
                // throws.
                values.recycle();
            }
        }

        // A FrameLayout with no background is flagged to skip drawing itself, which would bypass
        // the overridden draw and the fade with it.
        setWillNotDraw(false);

        mPaint = new Paint();
        mShaderMatrix = new Matrix();
        // One pixel tall, from fully transparent white to opaque white; CLAMP keeps everything
        // above the gradient transparent and everything below it opaque.
        mShader = new LinearGradient(0, 0, 0, 1.0f, 0xffffff, 0xffffffff, Shader.TileMode.CLAMP);
        mMaskPaint = new Paint();
        // MULTIPLY sets the result alpha to source alpha times content alpha, and white leaves the
        // colors unchanged, so only the content's opacity is scaled.
        mMaskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY));

    }

    @Override
    public void draw(Canvas canvas) {
        NomLog.d(TAG, "draw: start");
        int x_offset = 0;
        int y_offset = 0;
        final int width = getWidth();
        final int height = getHeight();

        // Drawing into an offscreen layer confines the multiply to this view's own content and
        // leaves whatever lies behind it untouched.
        int rc = canvas.saveLayer(x_offset, y_offset, x_offset + width, y_offset + height, mPaint);
        super.draw(canvas);

        // Clamped to between 1 and the view height; for example, a 150-pixel-tall view with a
        // 200-pixel fade height uses 150.
        int fadeHeight = Math.max(Math.min(height - y_offset, mFadeHeight), 1);
        int fadeTop = Math.max(Math.min(height - y_offset, mFadeEdgeOffset), 0);
        // our gradient is 1 pixel high and goes from transparent at the top to opaque;
        // stretch it over the fade height and move it down by the edge offset.
        mShaderMatrix.setScale(1, fadeHeight);
        mShaderMatrix.postTranslate( 0, fadeTop);

        mShader.setLocalMatrix(mShaderMatrix);
        mMaskPaint.setShader(mShader);
        // Content above fadeTop is multiplied by the clamped transparent color and vanishes,
        // content inside the gradient fades in, and content below the rectangle is never touched.
        canvas.drawRect(x_offset, y_offset, x_offset + width, y_offset + fadeHeight + fadeTop, mMaskPaint);

        // Restoring to the saved count composites the masked layer back onto the parent canvas.
        canvas.restoreToCount(rc);

        NomLog.d(TAG, "draw: end");
    }
}

/*
 * Plays a video in a VideoView that restarts itself after each completion, keeps a chosen volume
 * across preparation and restarts, and resizes its measured box to crop or stretch the picture.
 * The three MediaPlayer listeners installed by sharedVideoInit share state with the public
 * controls. onPrepared stores a weak player reference and applies desiredVolume, mute and unmute
 * update desiredVolume, and pause sets pauseLooping so the completion listener stops rescheduling.
 * onMeasure sets the offsets and view size that draw uses to clip to the centered part of an
 * enlarged measurement, and setScaleType forces a fresh measure.
 */
package com.telsatia.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.widget.VideoView;

import com.telsatia.nom.R;
import com.telsatia.util.NomLog;

import java.lang.ref.WeakReference;

public class LoopVideoView extends VideoView {

    class OnErrorListener implements MediaPlayer.OnErrorListener {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            NomLog.d("TouchLoopVideoView", "Error Playing Video: " + Integer.toString(what) + " - " + Integer.toString(extra));
            errorPlaying = true;

            // Returning true marks the error as handled, so VideoView shows no error dialog of its
            // own and the completion listener is not called, which means no restart is scheduled
            // after a failure.
            return true;
        }
    }

    class OnCompletionListener implements MediaPlayer.OnCompletionListener {
        @Override
        public void onCompletion(MediaPlayer mp) {
            // pauseLooping is checked here and again when the delayed restart runs, so a pause()
            // during the one-second RESTART_DELAY_MILLIS wait still cancels the restart.
            if (!pauseLooping) {
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!pauseLooping) {
                            start();
                        }
                    }
                }, RESTART_DELAY_MILLIS);
            }
        }
    }

    class OnPreparedListener implements MediaPlayer.OnPreparedListener {
        @Override
        public void onPrepared(MediaPlayer mp) {
            // The player is held only weakly, so getMediaPlayer returns null once it has been
            // collected; suspend and stopPlayback also clear this reference.
            mediaPlayerRef = new WeakReference<>(mp);
            videoWidth = mp.getVideoWidth();
            videoHeight = mp.getVideoHeight();
            // Applies the volume chosen before preparation; with the default desiredVolume of 0
            // the video starts muted.
            mp.setVolume(desiredVolume, desiredVolume);
        }
    }

    /**
     * Pixel offsets of the visible window inside an oversized measurement, set by onMeasure and
     * used by draw; viewWidth and viewHeight hold the size offered by the parent.
     */
    private int topAdjustment;
    private int leftAdjustment;
    private int viewWidth;
    private int viewHeight;

    private int videoWidth;
    private int videoHeight;
    private ScaleType scaleType;

    private boolean errorPlaying;
    /**
     * Set by pause and cleared by start; while set, a completion does not restart playback.
     */
    private boolean pauseLooping;
    private WeakReference<MediaPlayer> mediaPlayerRef;
    /**
     * Volume for both channels, applied on preparation and on each start that leaves the player
     * playing.
     */
    private float desiredVolume;

    private static final int RESTART_DELAY_MILLIS = 1000;

    public LoopVideoView(Context context) {
        super(context);
        sharedVideoInit(context, null, 0, 0);
    }

    public LoopVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        sharedVideoInit(context, attrs, 0, 0);
    }

    public LoopVideoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        sharedVideoInit(context, attrs, defStyle, 0);
    }

    public LoopVideoView(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        sharedVideoInit(context, attrs, defStyle, defStyleRes);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    public void draw(Canvas canvas) {
        // Limits drawing to a viewWidth by viewHeight window starting at the adjustment offsets,
        // so with cropping only the centered band of the enlarged measurement is drawn; with zero
        // offsets this is just the offered size.
        canvas.clipRect(leftAdjustment, topAdjustment, leftAdjustment + viewWidth, topAdjustment + viewHeight);
        NomLog.d("LoopVideoView", "draw: " + Integer.toString(leftAdjustment) + ", " + Integer.toString(topAdjustment) + ", " + Integer.toString(leftAdjustment + viewWidth) + ", " + Integer.toString(topAdjustment + viewHeight));
        super.draw(canvas);
    }

    @Override
    public void layout(int l, int t, int r, int b) {
        super.layout(l, t, r, b);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // After super.onMeasure the measured size is VideoView's aspect-preserving fit, and it is
        // taken as the video size for the scaling below.
        videoWidth = getMeasuredWidth();
        videoHeight = getMeasuredHeight();
        // getDefaultSize with a default of 0 gives the spec's size for EXACTLY and AT_MOST and 0
        // for UNSPECIFIED.
        viewWidth = getDefaultSize(0, widthMeasureSpec);
        viewHeight = getDefaultSize(0, heightMeasureSpec);
        // Reset on each pass so offsets from an earlier scale type or size do not carry over.
        leftAdjustment = 0;
        topAdjustment = 0;
        if (scaleType == ScaleType.FIT_XY) {
            setMeasuredDimension(viewWidth, viewHeight);
            NomLog.d("TouchLoopVideoView", "ScaleType: " + scaleType.toString() + " viewWidth: " + Integer.toString(viewWidth) + " viewHeight: " + Integer.toString(viewHeight));
        } else if (scaleType == ScaleType.CENTER_CROP) {
            NomLog.d("TouchLoopVideoView", "ScaleType: " + scaleType.toString() + " videoWidth: " + Integer.toString(videoWidth) + " videoHeight: " + Integer.toString(videoHeight));
            NomLog.d("TouchLoopVideoView", "ScaleType: " + scaleType.toString() + " viewWidth: " + Integer.toString(viewWidth) + " viewHeight: " + Integer.toString(viewHeight));
            // If the fitted video already spans the full width, it is scaled up to the full view
            // height and widened past the view. For example, a 1080 by 1920 view with a fitted
            // 1080 by 608 video gives newWidth (1080 / 608) * 1920 = 3410 and leftAdjustment (3410
            // - 1080) / 2 = 1165.
            if (videoWidth == viewWidth) {
                int newWidth = (int) (((float) videoWidth / (float) videoHeight) * viewHeight);
                setMeasuredDimension(newWidth, viewHeight);
                leftAdjustment = (newWidth - viewWidth) / 2;
                NomLog.d("TouchLoopVideoView", "ScaleType: " + scaleType.toString() + " newWidth: " + Integer.toString(newWidth) + " newHeight: " + Integer.toString(viewHeight));
            } else {
                // Otherwise the width is set to the view's and the height grows in proportion;
                // half the overflow becomes topAdjustment so the crop is centered vertically.
                int newHeight = (int) (((float) videoHeight / (float) videoWidth) * viewWidth);
                setMeasuredDimension(viewWidth, newHeight);
                topAdjustment = (newHeight - viewHeight) / 2;
                NomLog.d("TouchLoopVideoView", "ScaleType: " + scaleType.toString() + " newWidth: " + Integer.toString(viewWidth) + " newHeight: " + Integer.toString(newHeight));
            }
        } else if (scaleType == ScaleType.BEST_FIT) {
            // BEST_FIT crops as CENTER_CROP does only when both the fitted video and the view are
            // taller than wide; in every other case, as with FIT_CENTER below, VideoView's own
            // fitted measurement is kept.
            if (videoHeight > videoWidth && viewHeight > viewWidth) {
                NomLog.d("TouchLoopVideoView", "ScaleType: " + scaleType.toString() + " videoWidth: " + Integer.toString(videoWidth) + " videoHeight: " + Integer.toString(videoHeight));
                NomLog.d("TouchLoopVideoView", "ScaleType: " + scaleType.toString() + " viewWidth: " + Integer.toString(viewWidth) + " viewHeight: " + Integer.toString(viewHeight));
                if (videoWidth == viewWidth) {
                    int newWidth = (int) (((float) videoWidth / (float )videoHeight) * viewHeight);
                    setMeasuredDimension(newWidth, viewHeight);
                    leftAdjustment = (newWidth - viewWidth) / 2;
                    NomLog.d("TouchLoopVideoView", "ScaleType: " + scaleType.toString() + " newWidth: " + Integer.toString(newWidth) + " newHeight: " + Integer.toString(viewHeight));
                } else {
                    int newHeight = (int) (((float) videoHeight / (float) videoWidth) * viewWidth);
                    setMeasuredDimension(viewWidth, newHeight);
                    topAdjustment = (newHeight - viewHeight) / 2;
                    NomLog.d("TouchLoopVideoView", "ScaleType: " + scaleType.toString() + " newWidth: " + Integer.toString(viewWidth) + " newHeight: " + Integer.toString(newHeight));
                }
            } else {
                NomLog.d("TouchLoopVideoView", "ScaleType: " + scaleType.toString() + " videoWidth: " + Integer.toString(videoWidth) + " videoHeight: " + Integer.toString(videoHeight));
            }
        } else {
            NomLog.d("TouchLoopVideoView", "ScaleType: " + scaleType.toString() + " videoWidth: " + Integer.toString(videoWidth) + " videoHeight: " + Integer.toString(videoHeight));
        }
    }

    private void sharedVideoInit(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        if (attrs != null) {
            // Reads scale_type using the style arguments given to the constructor; the TypedArray
            // is recycled in finally even if reading throws.
            TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.LoopVideoView, defStyle, defStyleRes);
            try {
                int attrScaleType = a.getInteger(R.styleable.LoopVideoView_scale_type, 0);

                // Values 0 to 3 map to CENTER_CROP, FIT_XY, FIT_CENTER and BEST_FIT; any other
                // value, and a view built without attributes, gets CENTER_CROP.
                switch(attrScaleType) {
                    case 0:
                        scaleType = ScaleType.CENTER_CROP;
                        break;
                    case 1:
                        scaleType = ScaleType.FIT_XY;
                        break;
                    case 2:
                        scaleType = ScaleType.FIT_CENTER;
                        break;
                    case 3:
                        scaleType = ScaleType.BEST_FIT;
                        break;
                    default:
                        scaleType = ScaleType.CENTER_CROP;
                }
            } finally {
                a.recycle();
            }
        } else {
            scaleType = ScaleType.CENTER_CROP;
        }

        mediaPlayerRef = null;
        desiredVolume = 0.0f;
        videoWidth = 0;
        videoHeight = 0;
        errorPlaying = false;
        // VideoView keeps one listener of each kind, so a caller setting its own listener through
        // these setters replaces the looping, error and volume handling installed here.
        setOnErrorListener(new OnErrorListener());
        setOnPreparedListener(new OnPreparedListener());
        setOnCompletionListener(new OnCompletionListener());
        // SurfaceView skips draw by default; enabling it while the surface exists lets the clip in
        // draw apply, and it is disabled again when the surface is destroyed.
        getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                setWillNotDraw(false);
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {}

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                setWillNotDraw(true);
            }
        });
    }

    public ScaleType getScaleType() {
        return this.scaleType;
    }

    public void setScaleType(ScaleType scaleType) {
        // A fresh layout is needed because the crop size and offsets are computed only in
        // onMeasure.
        this.scaleType = scaleType;
        invalidate();
        requestLayout();
    }

    public MediaPlayer getMediaPlayer() {
        return mediaPlayerRef != null ? mediaPlayerRef.get() : null;
    }

    public void mute() {
        MediaPlayer mediaPlayer = getMediaPlayer();
        // Volume changes reach the player only while it is playing; otherwise the stored
        // desiredVolume is applied later by start or onPrepared.
        if (mediaPlayer != null && this.isPlaying()) {
            mediaPlayer.setVolume(0.0f, 0.0f);
        }
        this.desiredVolume = 0.0f;
    }

    public void unmute() {
        unmute(1.0f);
    }

    public void unmute(float desiredVolume) {
        MediaPlayer mediaPlayer = getMediaPlayer();
        if (mediaPlayer != null && this.isPlaying()) {
            mediaPlayer.setVolume(desiredVolume, desiredVolume);
        }
        this.desiredVolume = desiredVolume;
    }

    @Override
    public void pause() {
        pauseLooping = true;
        super.pause();
    }

    @Override
    public void start() {
        // The reference is read before super.start; if the player is not prepared yet it is null
        // and onPrepared applies the volume instead.
        MediaPlayer mediaPlayer = getMediaPlayer();
        pauseLooping = false;
        super.start();
        if (this.isPlaying() && mediaPlayer != null) {
            mediaPlayer.setVolume(desiredVolume, desiredVolume);
        }
    }

    @Override
    public void suspend() {
        // Clearing the reference makes the next startPlayback set the URI again.
        mediaPlayerRef = null;
        super.suspend();
    }

    @Override
    public void stopPlayback() {
        mediaPlayerRef = null;
        super.stopPlayback();
    }

    public void startPlayback(Uri videoUri) {
        MediaPlayer mediaPlayer = getMediaPlayer();
        // With a player reference present the given URI is ignored and the current video resumes;
        // without one the URI is set and start is requested before preparation, which VideoView
        // carries out once prepared.
        if (mediaPlayer == null) {
            setVideoURI(videoUri);
        }
        start();
    }

    /**
     * Only CENTER_CROP, FIT_XY and BEST_FIT change the measurement in onMeasure; FIT_CENTER keeps
     * VideoView's aspect fit.
     */
    public enum ScaleType {
        CENTER_CROP,
        FIT_XY,
        FIT_CENTER,
        BEST_FIT;
    }
}

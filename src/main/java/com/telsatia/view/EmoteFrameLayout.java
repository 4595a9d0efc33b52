/*
 * Throws a short-lived heart image across the frame: each call adds a new ImageView, animates its
 * position, alpha and scale together for animationDuration milliseconds, then removes it. Calls
 * are independent, so several emotes can fly at once, each with its own view and AnimatorSet.
 */
package com.telsatia.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.TimeInterpolator;
import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.telsatia.nom.R;

public class EmoteFrameLayout extends FrameLayout {
    public enum Emote {
        Love,
    }

    /**
     * Set to 2000 ms by every constructor; it is read at each tossEmote call, so a change affects
     * only later tosses.
     */
    public int animationDuration;

    public EmoteFrameLayout(Context context) {
        super(context);
        commonInit(context, null, 0, 0);
    }

    public EmoteFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        commonInit(context, attrs, 0, 0);
    }

    public EmoteFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        commonInit(context, attrs, defStyle, 0);
    }

    @TargetApi(21)
    public EmoteFrameLayout(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        commonInit(context, attrs, defStyle, defStyleRes);
    }


    private void commonInit (Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        animationDuration = 2000;
    }


    public void tossEmote(int start_x, int start_y, int end_x, int end_y, boolean big, Emote emote) {
        // TODO: Lookup correct image resource for emote.
        final ImageView emoteImage = new ImageView(getContext());
        emoteImage.setImageResource(R.drawable.button_heart_emote);

        // TODO: switch to using LayoutParams maybe?
        addView(emoteImage, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

        // Translation is measured from the image's layout position in this frame; x moves at a
        // constant rate from start_x to end_x.
        ObjectAnimator animator_x = ObjectAnimator.ofFloat(emoteImage, TRANSLATION_X, start_x, end_x);
        animator_x.setInterpolator(new LinearInterpolator());
        ObjectAnimator animator_y = ObjectAnimator.ofFloat(emoteImage, TRANSLATION_Y, start_y, end_y);
        animator_y.setInterpolator(new TimeInterpolator() {
            @Override
            public float getInterpolation(float input) {
                // Rises to the top at 80% of the time, then sinks back a little.
                final double slowdown_intensity = 1.25;
                // At input 0 this gives cos(-π/2) = 0, at 0.8 cos(0) = 1 so the image reaches
                // end_y, and at 1.0 cos(π/8) ≈ 0.92, ending about 8% of the way back toward
                // start_y.
                return (float)Math.cos((input * slowdown_intensity - 1.0) * (Math.PI * 0.5));
            }
        });

        ObjectAnimator animator_fade = ObjectAnimator.ofFloat(emoteImage, ALPHA, 0.0f, 1.0f);
        animator_fade.setInterpolator(new TimeInterpolator() {
            @Override
            public float getInterpolation(float input) {
                // Invisible for the first 10%, then jumps to half alpha and ramps to full by 25%
                // (0.5 + 0.15/0.3 = 1.0); by the end alpha drops to 1 - 0.9 = 0.1 before the view
                // is removed.
                if (input < 0.1f) input = 0.0f;
                    // fade in
                else if (input < 0.25f) input = 0.5f + (input-0.1f)/0.3f;
                    // fully visible
                else if (input < 0.8f) input = 1.0f;
                    // fade out
                else input = 1.0f - (input - 0.8f)/0.2f * 0.90f;
                return input;
            }
        });

        // Three keyframes, so interpolated progress 0.5 lands on the middle value: a big emote
        // runs 1.0, 1.5, 2.0 and a small one 1.0, 1.0, 1.5.
        ObjectAnimator animator_scale_x = ObjectAnimator.ofFloat(emoteImage, SCALE_X, 1.0f, big ? 1.5f : 1.0f, big ? 2.0f : 1.5f);
        ObjectAnimator animator_scale_y = ObjectAnimator.ofFloat(emoteImage, SCALE_Y, 1.0f, big ? 1.5f : 1.0f, big ? 2.0f : 1.5f);

        // Negative progress extrapolates below the first keyframe: for a big emote, -0.3 gives 1.0
        // - 0.6 × 0.5 = 0.7 scale at 10%, growing back to 1.0 at 25%; the last stretch reaches 0.5
        // + 0.2/0.4 = 1.0, the final keyframe.
        TimeInterpolator scale_interpolator = new TimeInterpolator() {
            @Override
            public float getInterpolation(float input) {
                //  time: 0.0-0.1  | 0.1-0.25  | 0.25-0.8 | 0.8-1.0
                //  prog: 0.0      | -0.3-0.0  | 0.5      | 0.5-1.0
                if (input < 0.1f) input = 0.0f;
                else if (input < 0.25f) input = (input - 0.25f) / 0.5f;
                else if (input < 0.8f) input = 0.5f;
                else input = 0.5f + (input - 0.8f)/0.4f;
                return input;
            }
        };
        animator_scale_x.setInterpolator(scale_interpolator);
        animator_scale_y.setInterpolator(scale_interpolator);

        final AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(animator_x, animator_y, animator_fade, animator_scale_x, animator_scale_y);
        // The duration set here overrides each child animator's own, so all five share one
        // timeline.
        animatorSet.setDuration(animationDuration);
        // Removing the view on both end and cancel keeps finished emotes from piling up as
        // children of the frame.
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                removeView(emoteImage);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                removeView(emoteImage);
            }
        });
        animatorSet.start();
    }
}

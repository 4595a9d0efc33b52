/*
 * Shows a live postcard to its host: it builds a PostcardViewModel from the postcard id in its
 * arguments, embeds a comment list as a child fragment, shows the live viewer count, animates love
 * emotes and flashes a live icon. onCreate decides whether there is a model, and onCreateView
 * registers view-model listeners that rewrite the viewer count and toss emotes as the love count
 * rises. onResume and onPause start and stop a timer that cycles the icon frames. shownEmoteLove
 * is shared by showNewEmotes and tossOwnerEmote, so loves already animated, including the user's
 * own, do not trigger another toss. When the id is not positive there is no model and no view is
 * returned.
 */
package com.telsatia.nom.post;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageSwitcher;
import android.widget.TextView;

import com.telsatia.nom.CommentListFragment;
import com.telsatia.nom.R;
import com.telsatia.view.EmoteFrameLayout;
import com.telsatia.viewmodel.NomViewModel;
import com.telsatia.viewmodel.PostcardViewModel;

import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

/**
 * A {@link Fragment} subclass.
 * Use the {@link LiveHostFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class LiveHostFragment extends Fragment {
    /**
     * Key under which newInstance stores the id and onCreate reads it back.
     */
    private static final String ARG_POSTCARD_ID = "postcard_id";

    private PostcardViewModel mPostcard;
    /**
     * Stays 0 when the fragment has no arguments, which onCreate treats as no postcard.
     */
    private int mPostcardId;

    // Live images to flash
    private static int[] liveImages = {
            R.drawable.live_video_icon_00100,
            R.drawable.live_video_icon_00101,
            R.drawable.live_video_icon_00102,
            R.drawable.live_video_icon_00103,
            R.drawable.live_video_icon_00104,
            R.drawable.live_video_icon_00105,
            R.drawable.live_video_icon_00106,
            R.drawable.live_video_icon_00107,
            R.drawable.live_video_icon_00108,
            R.drawable.live_video_icon_00109,
            R.drawable.live_video_icon_00110,
            R.drawable.live_video_icon_00111,
            R.drawable.live_video_icon_00112,
            R.drawable.live_video_icon_00113,
            R.drawable.live_video_icon_00114,
            R.drawable.live_video_icon_00115,
            R.drawable.live_video_icon_00116,
            R.drawable.live_video_icon_00117,
            R.drawable.live_video_icon_00118,
            R.drawable.live_video_icon_00119,
            R.drawable.live_video_icon_00120,
            R.drawable.live_video_icon_00121,
            R.drawable.live_video_icon_00122,
            R.drawable.live_video_icon_00123,
            R.drawable.live_video_icon_00124,
            R.drawable.live_video_icon_00125,
            R.drawable.live_video_icon_00126,
            R.drawable.live_video_icon_00127,
            R.drawable.live_video_icon_00128,
            R.drawable.live_video_icon_00129,
            R.drawable.live_video_icon_00130,
            R.drawable.live_video_icon_00131,
            R.drawable.live_video_icon_00132,
            R.drawable.live_video_icon_00133,
            R.drawable.live_video_icon_00134,
            R.drawable.live_video_icon_00135,
            R.drawable.live_video_icon_00136,
            R.drawable.live_video_icon_00137,
            R.drawable.live_video_icon_00138,
            R.drawable.live_video_icon_00139,
            R.drawable.live_video_icon_00140,
            R.drawable.live_video_icon_00141,
            R.drawable.live_video_icon_00142,
            R.drawable.live_video_icon_00143,
            R.drawable.live_video_icon_00144,
            R.drawable.live_video_icon_00145,
            R.drawable.live_video_icon_00146,
            R.drawable.live_video_icon_00147,
            R.drawable.live_video_icon_00148,
            R.drawable.live_video_icon_00149
    };

    /**
     * Index into liveImages of the frame shown now; it runs over the 50 frames and wraps back to
     * 0.
     */
    private int mLiveImageIndex = 0;

    // Timer for live image animation
    private Timer mImageSwitcherTimer;
    /**
     * Posted to the switcher on each timer tick, because the Timer runs its task on a background
     * thread and views may only be changed on the UI thread.
     */
    private Runnable mUpdateImageRunnable;

    private CommentListFragment mCommentsFragment;         // embedded comments

    private TextView     mLiveViewersCountView;
    private ImageSwitcher mImageSwitcher;
    private EmoteFrameLayout mEmotesView;

    /**
     * Love count already animated; showNewEmotes compares it with the model's count to decide
     * whether to toss.
     */
    private int shownEmoteLove;

    public LiveHostFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param postcardId Id of the postcard.
     *
     * @return A new instance of fragment LiveHostFragment.
     */
    public static LiveHostFragment newInstance(int postcardId) {
        LiveHostFragment fragment = new LiveHostFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_POSTCARD_ID, postcardId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mPostcardId = getArguments().getInt(ARG_POSTCARD_ID);
        }

        // Only a positive id gets a model; a missing argument (0) or a negative id leaves
        // mPostcard null, so onCreateView returns no view.
        if (mPostcardId > 0) {
            mPostcard = new PostcardViewModel(mPostcardId);
        }
        else {
            mPostcard = null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        if (mPostcard == null) {
            return null;
        }

        View view = inflater.inflate(R.layout.fragment_live_host, container, false);

        // Embedded comments fragment. The child manager ties it to this fragment's lifecycle and
        // keeps it when the view is made again, so one it kept is used.
        Fragment keptComments = getChildFragmentManager().findFragmentByTag("Comments");
        mCommentsFragment = keptComments != null ? (CommentListFragment) keptComments
                : CommentListFragment.newHostingInstance(mPostcardId);
        // Adding only when nothing was kept stops a re-created view from stacking a second
        // "Comments" child fragment.
        if (keptComments == null && mCommentsFragment != null) {

            FragmentManager fragmentManager = getChildFragmentManager();
            fragmentManager.beginTransaction()
                    .add(R.id.viewLiveComments, mCommentsFragment, "Comments")
                    .commit();
        }

        mImageSwitcher = (ImageSwitcher) view.findViewById(R.id.imageSwitcher);
        mLiveViewersCountView = (TextView) view.findViewById(R.id.textLiveViewersCount);

        mPostcard.onViewCountChange(this, new NomViewModel.OnUiChangeListener(getActivity()) {
            @Override
            public void onUiChange() {
                // The text is always rebuilt from the model's current count rather than adjusted
                // by a delta.
                mLiveViewersCountView.setText(Integer.toString(mPostcard.getViewCount()));
            }
        });

        // UI component for animated emotes
        mEmotesView = (EmoteFrameLayout) view.findViewById(R.id.viewEmoteAnimator);

        // Starting from the current total means loves that existed before this view was made are
        // never animated.
        shownEmoteLove = mPostcard.getEmoteLoves();

        mPostcard.onEmoteLovesChange(this, new NomViewModel.OnUiChangeListener(getActivity()) {
            @Override
            public void onUiChange() {
                showNewEmotes();
            }
        }, false);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        startLiveAnimation();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stopping here pairs with the start in onResume, so the timer thread runs only while the
        // fragment is in the foreground.
        stopLiveAnimation();
    }

    /**
     * Show any new love emotes received.
     */
    void showNewEmotes() {
        final int emoteLoves = mPostcard.getEmoteLoves();
        // If the count goes from 10 to 13, shownEmoteLove becomes 13 and one emote is tossed, not
        // three; no change or a drop tosses nothing.
        final int newLoves = emoteLoves - shownEmoteLove;

        if (newLoves > 0) {
            shownEmoteLove = emoteLoves;
            tossEmoteLove(false);
        }
    }

    /**
     * Show emote coming from this user with animation.
     */
    public void tossOwnerEmote() {
        // Counting the own love first means that when the model's count rises by this love,
        // showNewEmotes finds no new love and does not toss it a second time.
        shownEmoteLove++;
        tossEmoteLove(true);
    }

    /**
     * Start tossing one love emote from near the bottom-right corner of the emote view
     * to a random position in the fragment area.
     *
     * @param owner Whether this is emote coming from this user.
     */
    void tossEmoteLove(boolean owner) {
        Random rand = new Random();
        // The start point sits 100 px in from the right and bottom edges; for a 1000 by 800 view
        // that is (900, 700).
        final int startX = mEmotesView.getWidth() - 100;
        final int startY = mEmotesView.getHeight() - 100;

        // nextFloat gives a value from 0 up to 1, so endX falls from 70% to under 90% of startX
        // and topY from 25% to under 45% of startY; for a start of (900, 700) that is x 630 to 810
        // and a peak y of 175 to 315.
        final int endX = (int) ((0.7f + rand.nextFloat() * 0.2f) * startX);
        final int topY = (int) ((0.25f + rand.nextFloat() * 0.2f) * startY);

        mEmotesView.tossEmote(startX, startY, endX, topY, owner, EmoteFrameLayout.Emote.Love);
    }

    /**
     * Start image animation for showing live on the live icon.
     */
    void startLiveAnimation() {
        // Start image switching animation
        mLiveImageIndex = 0;

        mUpdateImageRunnable = new Runnable() {
            @Override
            public void run() {
                if (mImageSwitcher != null && mLiveImageIndex >= 0) {
                    // The index is increased before use, so the first tick shows frame 1, not
                    // frame 0.
                    mLiveImageIndex++;

                    // After frame 49 the index wraps to 0 so the animation loops endlessly.
                    if (mLiveImageIndex >= liveImages.length) {
                        mLiveImageIndex = 0;
                    }

                    mImageSwitcher.setImageResource(liveImages[mLiveImageIndex]);
                }
            }
        };

        mImageSwitcherTimer = new Timer("LiveImageSwitcherTimer");
        // Ticks every 33 ms after a 33 ms delay, about 30 frames per second, so one pass over the
        // 50 frames takes about 1.65 s.
        mImageSwitcherTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // Until onCreateView finds the switcher, and when no view was made at all, ticks
                // post nothing.
                if (mImageSwitcher != null) {
                    mImageSwitcher.post(mUpdateImageRunnable);
                }
            }
        }, 33, 33);
    }

    /**
     * Stop image animation for live view.
     */
    void stopLiveAnimation() {
        if (mImageSwitcherTimer != null) {
            // A cancelled Timer cannot schedule again, so the field is cleared and the next
            // onResume builds a fresh one through startLiveAnimation.
            mImageSwitcherTimer.cancel();
            mImageSwitcherTimer = null;
            mUpdateImageRunnable = null;
        }
    }

}

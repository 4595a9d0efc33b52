/*
 * Shows one postcard: its photo or looping video, the poster, the caption, the hearts and the
 * comment count. configurePostcard refills all of these each time the postcard loads or its hearts
 * or comments change. Being in view has two sources: the pager's user-visible hint or onAppear,
 * and the fragment's resume state. updateViewing combines them to report page appear and disappear
 * to HintManager, and start and stop viewing to the postcard model for postcards with positive
 * ids. Taps, zooms, play, pause and seeks are reported to HintManager as they happen, and as a
 * HintPresenter the fragment places hints over its single postcard.
 */
package com.telsatia.nom;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.telsatia.nom.hinting.HintItem;
import com.telsatia.nom.hinting.HintManager;
import com.telsatia.nom.hinting.HintPresenter;
import com.telsatia.service.NomApi;
import com.telsatia.util.NomLog;
import com.telsatia.view.OnZoomListener;
import com.telsatia.view.TouchLoopVideoView;
import com.telsatia.viewmodel.MediaViewModel;
import com.telsatia.viewmodel.NomViewModel;
import com.telsatia.viewmodel.PostcardViewModel;
import com.telsatia.viewmodel.StoryViewModel;
import com.telsatia.viewmodel.UserViewModel;
import com.telsatia.viewmodel.mock.MockStoryViewModel;

/**
 * One postcard full screen: its photo, or its video looping, with the poster, caption, hearts and
 * comments. It is shown alone or as a page of a StoryFragment, and counts as viewing the postcard
 * while it is the page in view. It presents the onboarding hints of its page and reports the
 * page's hint events. The host activity must implement OnInteractionListener.
 */
public class DetailsFragment extends Fragment implements HintPresenter, OnZoomListener {
    /**
     * Key for the postcard id, which onCreate resolves through findPostcard.
     */
    private static final String ARG_POSTCARD_ID = "postcard_id";

    public interface OnInteractionListener {
        /**
         * Returns true when the tap was handled.
         */
        boolean onDetailsClicked(DetailsFragment fragment, PostcardViewModel postcard);
        /**
         * Both calls return whether the host handled the request; only onDetailsClicked's result
         * is used here.
         */
        boolean onDetailsShowComments(DetailsFragment fragment, PostcardViewModel postcard);
        void onDetailsShare(PostcardViewModel postcard);
    }

    private OnInteractionListener mListener;
    private PostcardViewModel mPostcard;
    /**
     * True once the page is in view, set by onAppear or the pager's hint; startVideo requires it.
     */
    private boolean mAppeared;
    /**
     * Last viewing state reported, so updateViewing acts only on changes.
     */
    private boolean mViewing;

    private View mInfoView;
    private NetworkImageView mImageView;
    private TouchLoopVideoView mVideoView;
    private View mVideoControlsView;
    private ImageButton mPlayButton;
    private NetworkImageView mUserImageView;
    private TextView mUserNameView;
    private TextView mTitleView;
    private TextView mHeartsCountView;
    private TextView mCommentsView;

    NomApplication getNomApplication() {
        return (NomApplication) getActivity().getApplication();
    }

    public static DetailsFragment newInstance(int postcardId) {
        DetailsFragment fragment = new DetailsFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_POSTCARD_ID, postcardId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Null for id 0 or an unmatched mock id, which leaves the fragment without a view.
        mPostcard = findPostcard(getNomApplication(), getArguments().getInt(ARG_POSTCARD_ID));
    }

    /**
     * Negative ids are the onboarding story's mock postcards, which never reach the server; 0 is
     * none.
     */
    static PostcardViewModel findPostcard(NomApplication app, int postcardId) {
        PostcardViewModel found = null;
        // The mock story is loaded again on every lookup and scanned to the end, so the last
        // postcard with the id wins.
        if (postcardId < 0) {
            for (PostcardViewModel postcard : MockStoryViewModel
                    .loadMockOnboardingStory(app.getCurrentUserId()).getPostcards()) {
                if (postcard.getId() == postcardId) {
                    found = postcard;
                }
            }
        } else if (postcardId > 0) {
            // A new model holding only the id; its data arrives through the onFirstLoad callbacks
            // registered in onCreateView.
            found = new PostcardViewModel(postcardId);
        }
        return found;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (mPostcard == null) {
            return null;
        }
        final View view = inflater.inflate(R.layout.fragment_details, container, false);
        mInfoView = view.findViewById(R.id.viewDetailsInfo);
        mImageView = (NetworkImageView) view.findViewById(R.id.imageMedia);
        mImageView.setDefaultImageResId(R.drawable.media_placeholder);
        mVideoView = (TouchLoopVideoView) view.findViewById(R.id.videoMedia);
        mVideoView.setOnZoomListener(this);
        mVideoControlsView = view.findViewById(R.id.viewVideoControls);
        mPlayButton = (ImageButton) view.findViewById(R.id.buttonVideoPlay);
        mUserImageView = (NetworkImageView) view.findViewById(R.id.imageUser);
        mUserImageView.setDefaultImageResId(R.drawable.profile_photo_empty);
        mUserNameView = (TextView) view.findViewById(R.id.textName);
        mTitleView = (TextView) view.findViewById(R.id.textTitle);
        mHeartsCountView = (TextView) view.findViewById(R.id.textHeartsCount);
        mCommentsView = (TextView) view.findViewById(R.id.textCommentsCount);

        // A tap the story does not take toggles the caption and counts.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HintManager.onTap(DetailsFragment.this);
                // HintManager sees each tap first. The caption and counts toggle only when the
                // host returns false.
                if (!mListener.onDetailsClicked(DetailsFragment.this, mPostcard)) {
                    mInfoView.setVisibility(mInfoView.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                }
            }
        });
        mCommentsView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onDetailsShowComments(DetailsFragment.this, mPostcard);
            }
        });
        view.findViewById(R.id.textShare).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onDetailsShare(mPostcard);
            }
        });

        // A double tap zooms the photo in or out, as TouchLoopVideoView does the video; a single
        // tap is a tap on the page.
        final GestureDetector imageGestures = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Claiming the down event keeps the rest of the gesture coming to the detector.
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // Confirmed only when no second tap follows, so a double tap never also toggles
                // the caption. The single tap goes through the page's click handler above.
                return view.performClick();
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // CENTER_CROP is the zoomed-in state; any other scale type counts as zoomed out,
                // so the next double tap zooms in.
                boolean zoomIn = mImageView.getScaleType() != ImageView.ScaleType.CENTER_CROP;
                mImageView.setScaleType(zoomIn ? ImageView.ScaleType.CENTER_CROP : ImageView.ScaleType.FIT_CENTER);
                if (zoomIn) {
                    // Reported through the OnZoomListener methods, so photo and video zooms reach
                    // the hints the same way.
                    onZoomIn(0.0F, true);
                } else {
                    onZoomOut(0.0F, true);
                }
                return true;
            }
        });
        mImageView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return imageGestures.onTouchEvent(event);
            }
        });

        mPlayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mVideoView.isPlaying()) {
                    // The position is read before pausing, so the hint gets the point where
                    // playback stopped.
                    HintManager.onPause(DetailsFragment.this, mVideoView.getCurrentPosition());
                    mVideoView.pause();
                    mPlayButton.setImageResource(android.R.drawable.ic_media_play);
                } else {
                    mVideoView.start();
                    HintManager.onPlay(DetailsFragment.this);
                    mPlayButton.setImageResource(android.R.drawable.ic_media_pause);
                }
            }
        });
        ((SeekBar) view.findViewById(R.id.seekVideo)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    // Maps the bar to milliseconds through a long, because duration times progress
                    // can exceed the int range. For example, 3,600,000 ms at 1,000 of 1,000 gives
                    // 3.6 billion before dividing back down, and 60,000 ms at 25 of 100 seeks to
                    // 15,000.
                    int seekTo = (int) ((long) mVideoView.getDuration() * progress / seekBar.getMax());
                    // Reported before the jump, while getCurrentPosition still returns the old
                    // position.
                    HintManager.onSeekTo(DetailsFragment.this, mVideoView.getCurrentPosition(), seekTo);
                    mVideoView.seekTo(seekTo);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });

        // One listener for load, hearts and comment changes; each reruns the whole configuration.
        NomViewModel.OnUiChangeListener configure = new NomViewModel.OnUiChangeListener(getActivity()) {
            @Override
            public void onUiChange() {
                configurePostcard();
            }
        };
        mPostcard.onFirstLoad(this, configure);
        mPostcard.onHeartsChange(this, configure);
        mPostcard.getComments().onChange(this, configure);
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnInteractionListener) {
            mListener = (OnInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnInteractionListener");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resume and pause both go through updateViewing, since viewing also depends on the
        // pager's hint.
        updateViewing();
    }

    @Override
    public void onPause() {
        super.onPause();
        updateViewing();
        if (mVideoView != null) {
            // mVideoView is null when no view was created, for example for a missing postcard.
            mVideoView.stopPlayback();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
        if (mPostcard != null) {
            mPostcard.resetChangeHandlers(this);
            // Drops the handlers registered under this fragment on the postcard and on its comment
            // list.
            mPostcard.getComments().resetChangeHandlers(this);
        }
    }

    /**
     * A story's pager tells each page whether it is the one in view: the page in view appears,
     * and a page scrolled away stops its video.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // May arrive before onCreateView, while mVideoView is still null. mAppeared keeps the
        // state, so the video starts once configurePostcard runs.
        super.setUserVisibleHint(isVisibleToUser);
        mAppeared = isVisibleToUser;
        if (isVisibleToUser) {
            startVideo();
        } else if (mVideoView != null) {
            mVideoView.stopPlayback();
        }
        // Runs after the flag is stored, so a page scrolled away stops counting as viewed even
        // while it is still resumed.
        updateViewing();
    }

    /**
     * Called once the postcard is on screen; it may come before the view exists, and the video
     * then starts with it.
     */
    void onAppear() {
        // Unlike the pager hint, this never clears mAppeared.
        mAppeared = true;
        startVideo();
    }

    /**
     * The page in view also appears to the hints, at its hint position.
     */
    private void updateViewing() {
        // Both conditions must hold: a resumed page scrolled away, and a visible page whose
        // fragment is paused, each count as not viewing.
        boolean viewing = isResumed() && getUserVisibleHint();
        if (mPostcard != null && viewing != mViewing) {
            mViewing = viewing;
            if (viewing) {
                HintManager.onPageAppear(this, getHintPosition());
            } else {
                HintManager.onPageDisappear(this, getHintPosition());
            }
            // Mock postcards, whose ids are negative, still get the hints but are never reported
            // as viewed.
            if (mPostcard.getId() > 0) {
                if (viewing) {
                    mPostcard.startViewing(null);
                } else {
                    mPostcard.stopViewing(null);
                }
            }
        }
    }

    /**
     * A story's page is at the position its story gives; a postcard shown alone is page 0.
     */
    private int getHintPosition() {
        Fragment story = getParentFragment();
        // The story maps the postcard id to its page position.
        return story instanceof StoryFragment ? ((StoryFragment) story).getHintPosition(mPostcard.getId()) : 0;
    }

    private Uri getVideoUri() {
        // Null for a photo, for a postcard without media, and while the video data is missing.
        MediaViewModel media = mPostcard.hasMedia() ? mPostcard.getMedia() : null;
        if (media != null && media.isVideo() && media.getVideo() != null) {
            return media.getVideo().getVideoUri();
        }
        return null;
    }

    private void startVideo() {
        // Needs a view, an appearance and a video URI; otherwise nothing happens. A later call
        // from configurePostcard, onAppear or setUserVisibleHint tries again.
        Uri videoUri = mVideoView != null && mAppeared ? getVideoUri() : null;
        // A video that is already playing is not restarted, so repeated change callbacks do not
        // interrupt it.
        if (videoUri != null && !mVideoView.isPlaying()) {
            mVideoView.setVisibility(View.VISIBLE);
            mPlayButton.setImageResource(android.R.drawable.ic_media_pause);
            mVideoView.startPlayback(videoUri);
        }
    }

    private void configurePostcard() {
        Context context = getContext();
        // Change callbacks can arrive after detach, when getContext returns null, or before the
        // postcard has loaded.
        if (context == null || !mPostcard.isLoaded()) {
            return;
        }
        NomLog.d("DetailsFragment", "configurePostcard: " + mPostcard.getId());
        MediaViewModel media = mPostcard.hasMedia() ? mPostcard.getMedia() : null;
        String imageUrl = media != null ? media.getFullThumbnailUrl(context) : null;
        // An empty URL leaves the placeholder image in place.
        mImageView.setImageUrl(imageUrl != null ? imageUrl : "", NomApi.getImageLoader());
        // Controls appear only for a playable video; startVideo then begins it if the page has
        // appeared.
        mVideoControlsView.setVisibility(getVideoUri() != null ? View.VISIBLE : View.GONE);
        startVideo();

        UserViewModel user = mPostcard.getUser();
        String photoUrl = user != null ? user.getProfilePicUrl(context) : null;
        mUserImageView.setImageUrl(photoUrl != null ? photoUrl : "", NomApi.getImageLoader());
        mUserNameView.setText(user != null ? user.getDisplayName() : "");
        mTitleView.setText(mPostcard.getTitle());
        mHeartsCountView.setText(Integer.toString(mPostcard.getHearts()));
        // The comment count both selects the plural form and fills it in.
        mCommentsView.setText(getResources().getQuantityString(R.plurals.details_comments,
                mPostcard.getComments().size(), mPostcard.getComments().size()));
    }

    /* OnZoomListener: a double tap zooms all the way in (scale 2) or back out to fit (scale 1) */
    @Override
    public void onZoomIn(float scrollXRatio, boolean isFromTap) {
        // The scroll ratio is not used. Every zoom is reported to the hints at a fixed scale and
        // marked as coming from a tap.
        HintManager.onZoomIn(this, 2.0F, true);
    }

    @Override
    public void onZoomOut(float scrollXRatio, boolean isFromTap) {
        HintManager.onZoomOut(this, 1.0F, true);
    }

    /* HintPresenter */
    @Override
    public PresenterType getType() {
        // Decides which hints apply: the postcard counts as video whenever getVideoUri finds one.
        return getVideoUri() != null ? PresenterType.postcard_video : PresenterType.postcard_image;
    }

    /**
     * Exit-edge hints sit at the side the older pages come from; action and video-control hints
     * sit just above the caption bar that holds them; the rest sit in the middle.
     */
    @Override
    public boolean presentHint(HintItem hintItem) {
        ViewGroup parentView = (ViewGroup) getView();
        if (parentView == null) {
            // Without a view there is nowhere to add the hint, so it is declined.
            return false;
        }
        // Defaults for other display locations: the hint is drawn for position top and centred in
        // the page.
        HintItem.Position position = HintItem.Position.top;
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        switch (hintItem.getPreferredDisplayLocation()) {
            case exit_edge:
                position = HintItem.Position.right;
                lp.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
                break;
            case action_bar:
            case video_controls:
                position = HintItem.Position.bottom;
                lp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
                // Lifts the hint by the caption bar's current height, so that it sits just above
                // the bar.
                lp.bottomMargin = mInfoView.getHeight();
                break;
            default:
                break;
        }
        View hintView = hintItem.getHintView(getContext(), parentView, position);
        // A hint view held by another page is left alone and the hint is declined.
        if (hintView.getParent() != null && hintView.getParent() != parentView) {
            return false;
        }
        // A hint already in this page is left in place and still counts as presented.
        if (hintView.getParent() == null) {
            parentView.addView(hintView, lp);
        }
        return true;
    }

    @Override
    public PostcardViewModel getMainPostcard() {
        return mPostcard;
    }

    @Override
    public PostcardViewModel getPostcard(int position) {
        // A single-postcard page: every position returns the same postcard, and the count is 1.
        return mPostcard;
    }

    @Override
    public int getPostcardCount() {
        return 1;
    }

    @Override
    public StoryViewModel getMainStory() {
        return mPostcard.getStory();
    }
}

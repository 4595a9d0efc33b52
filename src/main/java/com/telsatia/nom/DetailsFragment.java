package com.telsatia.nom;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.telsatia.service.NomApi;
import com.telsatia.util.NomLog;
import com.telsatia.view.TouchLoopVideoView;
import com.telsatia.viewmodel.MediaViewModel;
import com.telsatia.viewmodel.NomViewModel;
import com.telsatia.viewmodel.PostcardViewModel;
import com.telsatia.viewmodel.UserViewModel;
import com.telsatia.viewmodel.mock.MockStoryViewModel;

/**
 * One postcard full screen: its photo, or its video looping, with the poster, caption, hearts and
 * comments. It is shown alone or as a page of a StoryFragment, and counts as viewing the postcard
 * while it is the page in view. The host activity must implement OnInteractionListener.
 */
public class DetailsFragment extends Fragment {
    private static final String ARG_POSTCARD_ID = "postcard_id";

    public interface OnInteractionListener {
        /**
         * Returns true when the tap was handled.
         */
        boolean onDetailsClicked(DetailsFragment fragment, PostcardViewModel postcard);
        boolean onDetailsShowComments(DetailsFragment fragment, PostcardViewModel postcard);
        void onDetailsShare(PostcardViewModel postcard);
    }

    private OnInteractionListener mListener;
    private PostcardViewModel mPostcard;
    private boolean mAppeared;
    private boolean mViewing;

    private View mInfoView;
    private NetworkImageView mImageView;
    private TouchLoopVideoView mVideoView;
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
        mPostcard = findPostcard(getNomApplication(), getArguments().getInt(ARG_POSTCARD_ID));
    }

    /**
     * Negative ids are the onboarding story's mock postcards, which never reach the server; 0 is
     * none.
     */
    static PostcardViewModel findPostcard(NomApplication app, int postcardId) {
        PostcardViewModel found = null;
        if (postcardId < 0) {
            for (PostcardViewModel postcard : MockStoryViewModel
                    .loadMockOnboardingStory(app.getCurrentUserId()).getPostcards()) {
                if (postcard.getId() == postcardId) {
                    found = postcard;
                }
            }
        } else if (postcardId > 0) {
            found = new PostcardViewModel(postcardId);
        }
        return found;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (mPostcard == null) {
            return null;
        }
        View view = inflater.inflate(R.layout.fragment_details, container, false);
        mInfoView = view.findViewById(R.id.viewDetailsInfo);
        mImageView = (NetworkImageView) view.findViewById(R.id.imageMedia);
        mImageView.setDefaultImageResId(R.drawable.media_placeholder);
        mVideoView = (TouchLoopVideoView) view.findViewById(R.id.videoMedia);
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
        updateViewing();
    }

    @Override
    public void onPause() {
        super.onPause();
        updateViewing();
        if (mVideoView != null) {
            mVideoView.stopPlayback();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
        if (mPostcard != null) {
            mPostcard.resetChangeHandlers(this);
            mPostcard.getComments().resetChangeHandlers(this);
        }
    }

    /**
     * A story's pager tells each page whether it is the one in view: the page in view appears,
     * and a page scrolled away stops its video.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        mAppeared = isVisibleToUser;
        if (isVisibleToUser) {
            startVideo();
        } else if (mVideoView != null) {
            mVideoView.stopPlayback();
        }
        updateViewing();
    }

    /**
     * Called once the postcard is on screen; it may come before the view exists, and the video
     * then starts with it.
     */
    void onAppear() {
        mAppeared = true;
        startVideo();
    }

    private void updateViewing() {
        boolean viewing = isResumed() && getUserVisibleHint();
        if (mPostcard != null && mPostcard.getId() > 0 && viewing != mViewing) {
            mViewing = viewing;
            if (viewing) {
                mPostcard.startViewing(null);
            } else {
                mPostcard.stopViewing(null);
            }
        }
    }

    private Uri getVideoUri() {
        MediaViewModel media = mPostcard.hasMedia() ? mPostcard.getMedia() : null;
        if (media != null && media.isVideo() && media.getVideo() != null) {
            return media.getVideo().getVideoUri();
        }
        return null;
    }

    private void startVideo() {
        Uri videoUri = mVideoView != null && mAppeared ? getVideoUri() : null;
        if (videoUri != null && !mVideoView.isPlaying()) {
            mVideoView.setVisibility(View.VISIBLE);
            mVideoView.startPlayback(videoUri);
        }
    }

    private void configurePostcard() {
        Context context = getContext();
        if (context == null || !mPostcard.isLoaded()) {
            return;
        }
        NomLog.d("DetailsFragment", "configurePostcard: " + mPostcard.getId());
        MediaViewModel media = mPostcard.hasMedia() ? mPostcard.getMedia() : null;
        String imageUrl = media != null ? media.getFullThumbnailUrl(context) : null;
        mImageView.setImageUrl(imageUrl != null ? imageUrl : "", NomApi.getImageLoader());
        startVideo();

        UserViewModel user = mPostcard.getUser();
        String photoUrl = user != null ? user.getProfilePicUrl(context) : null;
        mUserImageView.setImageUrl(photoUrl != null ? photoUrl : "", NomApi.getImageLoader());
        mUserNameView.setText(user != null ? user.getDisplayName() : "");
        mTitleView.setText(mPostcard.getTitle());
        mHeartsCountView.setText(Integer.toString(mPostcard.getHearts()));
        mCommentsView.setText(getResources().getQuantityString(R.plurals.details_comments,
                mPostcard.getComments().size(), mPostcard.getComments().size()));
    }
}

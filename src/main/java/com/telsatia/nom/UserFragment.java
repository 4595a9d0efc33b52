/*
 * Shows one user's profile: background and profile images, name, username, title, location,
 * description, a follow button and an embedded feed of recent stories. onCreate turns the argument
 * into a user view model. onCreateView binds views, hosts the recent-feed child fragment and calls
 * reloadUser, whose first-load callback runs configureUser to fill the views. configureUser also
 * registers listeners for the background image, the default channel's subscription state and the
 * recent stories. These listeners are registered with this fragment as owner after a reset on the
 * same model, and onDetach resets all handlers on mUser and nulls it. Follow taps go to the host
 * listener, and auto-play goes to the child feed.
 */
package com.telsatia.nom;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.telsatia.service.NomApi;
import com.telsatia.util.NomLog;
import com.telsatia.view.NestedPreScrollView;
import com.telsatia.viewmodel.ChannelViewModel;
import com.telsatia.viewmodel.CurrentUserViewModel;
import com.telsatia.viewmodel.Location;
import com.telsatia.viewmodel.MediaViewModel;
import com.telsatia.viewmodel.NomViewModel;
import com.telsatia.viewmodel.UserViewModel;
import com.telsatia.viewmodel.mock.MockStoryViewModel;

// Fragment = View + ViewModels

public class UserFragment extends Fragment
        implements AutoPlayable {

    /**
     * Key under which newInstance stores the user id for onCreate to read.
     */
    private static final String ARG_USER_ID = "user_id";

    /**
     * 0 stands for the current user, and onCreate replaces it with the logged-in user's id;
     * positive ids are real users and negative ids the mock onboarding user.
     */
    private int mUserId = 0;
    /**
     * Null when the resolved id is 0 and after onDetach.
     */
    private UserViewModel mUser;
    /**
     * Chooses between the profile actions and the other-user actions, and decides whether the
     * channel subscription is watched.
     */
    private boolean mIsCurrentUser;

    /**
     * Host activity, set in onAttach and cleared in onDetach; follow taps are dropped while it is
     * null.
     */
    private OnInteractionListener mListener;

    /**
     * Added through the child fragment manager; startAutoPlay and stopAutoPlay forward to it.
     */
    private UserRecentFeedFragment mUserRecentFeedFragment;

    private NetworkImageView mBackgroundImage;
    private NetworkImageView mUserImage;

    private TextView mTextName;
    private TextView mTextUsername;
    private TextView mTextTitle;
    private TextView mTextLocation;
    private TextView mTextDescription;

    private View mViewLocation;
    private View mViewNoRecentStories;
    private View mViewRecentStories;
    private View mViewRecentStoriesFeed;

    private View mActionProfileView;
    private View mActionUserView;
    private NestedPreScrollView scrollView;
    private ImageView mImageFlag;
    private ImageView mImageSubscribe;

    public UserFragment() {
        // Required empty public constructor
    }

    /**
     * Pass 0 to show the logged-in user.
     */
    public static UserFragment newInstance(int userId) {
        UserFragment fragment = new UserFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_USER_ID, userId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Needs an attached activity, because getActivity() returns null otherwise and this call
     * throws.
     */
    NomApplication getNomApplication() {
        NomApplication app = (NomApplication)getActivity().getApplicationContext();
        return app;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mUserId = getArguments().getInt(ARG_USER_ID);
        }
        // Example: newInstance(0) with logged-in user 17 gives mUserId 17, mIsCurrentUser true and
        // UserViewModel(17); newInstance(-1) gives the mock onboarding user with mIsCurrentUser
        // false.
        if (mUserId == 0) {
            mUserId = getNomApplication().getCurrentUserId();
            mIsCurrentUser = true;
        }
        else {
            mIsCurrentUser = false;
        }
        // If the current user id is itself 0, neither branch runs, mUser stays null and
        // onCreateView returns no view.
        if (mUserId > 0) {
            mUser = new UserViewModel(mUserId);
        }
        else if (mUserId < 0) {
            mUser = MockStoryViewModel
                    .loadMockOnboardingStory(getNomApplication().getCurrentUserId()).getUser();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        NomLog.d("UserFragment", "onCreateView.");

        if (mUser == null) {
            return null;
        }

        View view = inflater.inflate(
                R.layout.fragment_user, container, false);

        scrollView = (NestedPreScrollView)view.findViewById(R.id.preScrollView);
        mBackgroundImage = (NetworkImageView)view.findViewById(R.id.imageUserBackground);
        mUserImage = (NetworkImageView)view.findViewById(R.id.imageUser);
        mUserImage.setClipToOutline(true);
        // NetworkImageView shows this icon while the photo loads and whenever its URL is empty.
        mUserImage.setDefaultImageResId(R.drawable.icon_no_profile_photo);
        mTextName = (TextView)view.findViewById(R.id.textName);
        mTextUsername = (TextView)view.findViewById(R.id.textUsername);
        mTextTitle = (TextView)view.findViewById(R.id.textTitle);
        mViewLocation = view.findViewById(R.id.viewLocation);
        mTextLocation = (TextView)view.findViewById(R.id.textLocation);
        mTextDescription = (TextView)view.findViewById(R.id.textDescription);

        mViewNoRecentStories = view.findViewById(R.id.viewNoRecentStories);
        // Both story panels start hidden; the recent-stories first-load callback in configureUser
        // shows one of them.
        mViewNoRecentStories.setVisibility(View.GONE);
        mViewRecentStories = view.findViewById(R.id.viewRecentStories);
        mViewRecentStoriesFeed = view.findViewById(R.id.viewRecentStoriesFeed);
        mViewRecentStories.setVisibility(View.GONE);

        mActionProfileView = view.findViewById(R.id.viewActionProfile);
        mActionUserView = view.findViewById(R.id.viewActionUser);

        mImageFlag = (ImageView)view.findViewById(R.id.imageFlag);
        mImageFlag.setVisibility(View.GONE);

        mImageSubscribe = (ImageView)view.findViewById(R.id.imageSubscribe);

        // A tap reports the user model to the host, and the button image itself is redrawn by
        // updateSubscribed.
        mImageSubscribe.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onUserFollow(mUser);
                }
            }
        });

        // Your own profile shows the profile actions; anyone else's shows the user actions.
        if (mIsCurrentUser) {
            mActionProfileView.setVisibility(View.VISIBLE);
            mActionUserView.setVisibility(View.GONE);
        }
        else {
            mActionProfileView.setVisibility(View.GONE);
            mActionUserView.setVisibility(View.VISIBLE);
        }

        FragmentManager fragmentManager = getChildFragmentManager();

        // mUserId is nonzero here, because mUser is only set for a nonzero id, so the feed gets
        // the same real or mock user.
        mUserRecentFeedFragment = UserRecentFeedFragment.newInstance(mUserId);

        // commit() schedules the transaction, so the child feed is attached after this method
        // returns, not at once.
        fragmentManager.beginTransaction()
                .replace(R.id.viewRecentStoriesFeed,
                        mUserRecentFeedFragment, "RecentStories")
                .commit();

        // Called last, after every view field is bound, since configureUser writes into them.
        reloadUser();

        return view;
    }

    /**
     * Fills the views from a loaded user and registers the follow-on listeners; it runs from each
     * first-load callback set up by reloadUser.
     */
    protected void configureUser(final UserViewModel user) {
        final Context context = getContext();

        final MediaViewModel backgroundMedia = user.getBackgroundMedia();
        if (backgroundMedia != null) {
            // Clears this fragment's earlier handlers on the media, so a repeated configureUser
            // does not leave two background callbacks.
            backgroundMedia.resetChangeHandlers(this);
            backgroundMedia.onFirstLoad(this,
                    new NomViewModel.OnUiChangeListener(getActivity()) {
                        @Override
                        public void onUiChange() {
                            int desiredWidth = mBackgroundImage.getWidth();
                            int desiredHeight = mBackgroundImage.getHeight();

                            // Before layout the view measures 0 by 0, so the request falls back to
                            // 1440 by 600; a laid-out 1080 by 450 view asks for exactly that.
                            if (desiredWidth == 0) {
                                desiredWidth = 1440;
                            }
                            if (desiredHeight == 0) {
                                desiredHeight = 600;
                            }

                            String backgroundUrl =
                                    backgroundMedia.resizeThumbnailUrl(getContext(),
                                            desiredWidth, desiredHeight);
                            if (backgroundUrl != null) {
                                mBackgroundImage.setImageUrl(backgroundUrl, NomApi.getImageLoader());
                            } else {
                                // An empty URL makes NetworkImageView cancel any pending load and
                                // show its default image, and the background has none set.
                                mBackgroundImage.setImageUrl("", NomApi.getImageLoader());
                            }
                        }
                    });
        }
        else {
            mBackgroundImage.setImageUrl("", NomApi.getImageLoader());
        }

        String profileUrl = user.getProfileLargePicUrl(context);
        if (profileUrl != null) {
            mUserImage.setImageUrl(profileUrl, NomApi.getImageLoader());
        } else {
            mUserImage.setImageUrl("", NomApi.getImageLoader());
        }

        mTextName.setText(user.getName());
        // For example, username "ann" is shown as "@ann".
        mTextUsername.setText("@" + user.getUsername());

        // Title, location and description follow one rule: the text is set and visible when
        // present, and cleared and gone when null, so text from an earlier user never stays.
        String title = user.getTitle();
        if (title != null) {
            mTextTitle.setText(title);
            mTextTitle.setVisibility(View.VISIBLE);
        } else {
            mTextTitle.setText("");
            mTextTitle.setVisibility(View.GONE);
        }

        String locationName = null;

        // A missing location or a missing location_name both hide the location row.
        Location location = user.getLocation();
        if (location != null) {
            locationName = location.location_name;
        }

        if (locationName != null) {
            mTextLocation.setText(locationName);
            mViewLocation.setVisibility(View.VISIBLE);
        } else {
            mTextLocation.setText("");
            mViewLocation.setVisibility(View.GONE);
        }

        String description = user.getDescription();
        if (description != null) {
            mTextDescription.setText(description);
            mTextDescription.setVisibility(View.VISIBLE);
        }
        else {
            mTextDescription.setText("");
            mTextDescription.setVisibility(View.GONE);
        }

        // Draws the button from the current state at once; the listeners below only redraw it
        // after changes.
        updateSubscribed();

        // Only another user's channel is watched, so on your own profile the button keeps the
        // state drawn above.
        if (!mIsCurrentUser) {
            mUser.onDefaultChannelChange(this, new NomViewModel.OnUiChangeListener(getActivity()) {
                @Override
                public void onUiChange() {
                    // A change posted before onDetach can run after it, when mUser is gone; it is
                    // dropped, here, in the listener below and in reloadUser.
                    if (!isAdded()) {
                        return;
                    }
                    ChannelViewModel channel = mUser.getDefaultChannel();
                    if (channel != null) {
                        // When the default channel changes, the new channel's handlers for this
                        // fragment are cleared before the subscription listener is added, so
                        // repeated changes do not stack listeners.
                        channel.resetChangeHandlers(UserFragment.this);
                        CurrentUserViewModel currentUser = getNomApplication().getLoggedInUser();
                        channel.onSubscribedChange(UserFragment.this, currentUser,
                                new NomViewModel.OnUiChangeListener(getActivity()) {
                                    @Override
                                    public void onUiChange() {
                                        if (isAdded()) {
                                            updateSubscribed();
                                        }
                                    }
                                });
                    }
                }
            });
        }

        // When the list is empty, the placeholder is shown and the scroll view gets no pre-scroll
        // child; otherwise the feed panel is shown and its container becomes the pre-scroll child.
        final UserViewModel.UserRecentStories recentStories = user.getDetails().getRecentStories();

        recentStories.resetChangeHandlers(this);
        recentStories.onFirstLoad(this, new NomViewModel.OnUiChangeListener(getActivity()) {
            @Override
            public void onUiChange() {
                if (recentStories.isEmpty()) {
                    mViewNoRecentStories.setVisibility(View.VISIBLE);
                    mViewRecentStories.setVisibility(View.GONE);
                    scrollView.setPreScrollChild(null);
                } else {
                    mViewNoRecentStories.setVisibility(View.GONE);
                    mViewRecentStories.setVisibility(View.VISIBLE);
                    scrollView.setPreScrollChild(mViewRecentStoriesFeed);
                }
            }
        });
    }

    /**
     * Always makes the button visible. It shows "followed" only with a default channel, a
     * logged-in user and hasSubscribed returning true, so any missing piece reads as not followed;
     * mUser must be non-null.
     */
    public void updateSubscribed() {
        ChannelViewModel channel = mUser.getDefaultChannel();
        boolean hasSubscribed;

        mImageSubscribe.setVisibility(View.VISIBLE);
        CurrentUserViewModel currentUser = getNomApplication().getLoggedInUser();
        hasSubscribed = (channel != null) && (currentUser != null)
                && channel.hasSubscribed(currentUser, null);

        if (hasSubscribed) {
            mImageSubscribe.setImageResource(R.drawable.button_followed);
        } else {
            mImageSubscribe.setImageResource(R.drawable.button_unfollowed);
        }
    }

    /**
     * Needs a non-null mUser, so it can't run after onDetach; configureUser runs only while the
     * fragment is still added.
     */
    public void reloadUser() {
        mUser.resetChangeHandlers(this);
        mUser.onFirstLoad(this, new NomViewModel.OnUiChangeListener(getActivity()) {
            @Override
            public void onUiChange() {
                if (isAdded()) {
                    configureUser(mUser);
                }
            }
        });
    }

    @Override
    public void onAttach(Context context) {
        NomLog.d("UserFragment", "onAttach.");
        super.onAttach(context);
        // The host must implement OnInteractionListener; any other context fails here with a
        // RuntimeException.
        if (context instanceof OnInteractionListener) {
            mListener = (OnInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        NomLog.d("UserFragment", "onDetach.");
        super.onDetach();
        mListener = null;
        // Handlers are reset before mUser is dropped, so the model stops calling into this
        // fragment.
        if (mUser != null) {
            mUser.resetAllChangeHandlers();
            mUser = null;
        }
    }

    /**
     * Implemented by the host activity, which receives follow taps along with the shown user.
     */
    public interface OnInteractionListener {
        void onUserFollow(UserViewModel user);
    }

    @Override
    public void startAutoPlay() {
        // Null until the view is built, and when the user id was 0.
        if (mUserRecentFeedFragment != null) {
            mUserRecentFeedFragment.startAutoPlay();
        }
    }

    @Override
    public void stopAutoPlay() {
        // Same guard as startAutoPlay.
        if (mUserRecentFeedFragment != null) {
            mUserRecentFeedFragment.stopAutoPlay();
        }
    }
}

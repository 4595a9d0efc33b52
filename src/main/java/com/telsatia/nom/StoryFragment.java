/*
 * Builds a paged view of one story and keeps it in step with its view models. onCreate picks the
 * story model from the id argument. onCreateView inflates the layout and registers change handlers
 * that call configureStory, updatePages, showAlert and showRelated; onDetach resets them. Holding
 * the host's interactions depends on mBackStackCount: onResume and onPause attach and detach only
 * while it is negative, cover records the back stack size and detaches, and onBackStackChanged
 * reattaches once the stack returns to that size. The hint methods translate between the pager's
 * newest-first order and oldest-first hint positions.
 */
package com.telsatia.nom;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.telsatia.nom.hinting.HintItem;
import com.telsatia.nom.hinting.HintManager;
import com.telsatia.nom.hinting.HintPresenter;
import com.telsatia.service.NomApi;
import com.telsatia.util.NomLog;
import com.telsatia.view.EmoteFrameLayout;
import com.telsatia.viewmodel.AlertViewModel;
import com.telsatia.viewmodel.ChannelViewModel;
import com.telsatia.viewmodel.JSONListViewModel;
import com.telsatia.viewmodel.NomViewModel;
import com.telsatia.viewmodel.PostcardViewModel;
import com.telsatia.viewmodel.StoryViewModel;
import com.telsatia.viewmodel.UserViewModel;
import com.telsatia.viewmodel.mock.MockStoryViewModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

/**
 * A story's postcards, newest first, one DetailsFragment a page, opened at a chosen postcard. The
 * header opens the story's user and channel, the last page offers related stories, the channel's
 * alerts show under the header and love emotes fly over the pages. While shown it is the attached
 * story that takes the postcard interactions, and it appears to the onboarding hints as a story
 * whose pages present them. The host activity must implement OnInteractionListener.
 */
public class StoryFragment extends Fragment implements OnPostcardInteractionListener, ViewPager.OnPageChangeListener, HintPresenter,
        FragmentManager.OnBackStackChangedListener {
    /**
     * Bundle keys that newInstance writes and onCreate reads back; the two must stay in step.
     */
    private static final String ARG_STORY_ID = "story_id";
    private static final String ARG_POSTCARD_ID = "postcard_id";

    /**
     * onStoryAttach and onStoryDetach are sent only from attach and detach, and each show call is
     * made just after cover has let the story go.
     */
    public interface OnInteractionListener {
        void onStoryAttach(StoryViewModel story, OnPostcardInteractionListener listener);
        void onStoryShowStory(StoryViewModel story);
        void onStoryShowUser(StoryViewModel story);
        void onStoryShowChannel(StoryViewModel story);
        void onStoryDetach(StoryViewModel story);
    }

    /**
     * Set in onAttach and cleared in onDetach, so the click handlers that use it need the fragment
     * attached.
     */
    private OnInteractionListener mListener;
    /**
     * Null when the story id argument is 0; onCreateView then returns no view, and onResume,
     * onPause and onDetach skip their work.
     */
    private StoryViewModel mStory;
    private StoryViewModel.PostcardListViewModel mPostcards;
    /**
     * The postcard to open on; updatePages sets it to 0 once that postcard is found, and from then
     * on the pager stays where the user puts it.
     */
    private int mPostcardId;
    /**
     * -1 while this story holds the interactions; otherwise it is the back stack size recorded by
     * cover, which onBackStackChanged waits to see again.
     */
    private int mBackStackCount = -1;

    private ViewPager mViewPager;
    private View mHeaderView;
    private NetworkImageView mUserImageView;
    private TextView mUserNameView;
    private TextView mChannelView;
    private TextView mTitleView;
    private View mRelatedView;
    private LinearLayout mRelatedListView;
    private EmoteFrameLayout mEmotesView;
    /**
     * The child fragment showing the current alert, or null when none is shown; only showAlert
     * adds, updates or removes it.
     */
    private AlertFragment mAlertFragment;

    /**
     * The cast needs the fragment to be attached to an activity, which holds from onCreate on.
     */
    NomApplication getNomApplication() {
        return (NomApplication) getActivity().getApplication();
    }

    /**
     * A postcard id of 0 opens the story at its newest postcard.
     */
    public static StoryFragment newInstance(int storyId, int postcardId) {
        StoryFragment fragment = new StoryFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_STORY_ID, storyId);
        args.putInt(ARG_POSTCARD_ID, postcardId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int storyId = getArguments().getInt(ARG_STORY_ID);
        mPostcardId = getArguments().getInt(ARG_POSTCARD_ID);
        // Negative ids are the onboarding story, which never reaches the server.
        if (storyId < 0) {
            mStory = MockStoryViewModel.loadMockOnboardingStory(getNomApplication().getCurrentUserId());
        } else if (storyId > 0) {
            // Positive ids get a model for that story id; its data arrives later through the
            // onFirstLoad and onChange handlers.
            mStory = new StoryViewModel(storyId);
        }
        if (mStory != null) {
            mPostcards = mStory.getPostcards();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (mStory == null) {
            return null;
        }
        View view = inflater.inflate(R.layout.fragment_story, container, false);
        mViewPager = (ViewPager) view.findViewById(R.id.pagerStory);
        // The adapter reads mPostcards on each notifyDataSetChanged, so the page count follows the
        // list.
        mViewPager.setAdapter(new StoryPagerAdapter());
        mViewPager.addOnPageChangeListener(this);
        mHeaderView = view.findViewById(R.id.viewStoryHeader);
        mUserImageView = (NetworkImageView) view.findViewById(R.id.imageStoryUser);
        mUserImageView.setDefaultImageResId(R.drawable.profile_photo_empty);
        mUserNameView = (TextView) view.findViewById(R.id.textStoryUser);
        mChannelView = (TextView) view.findViewById(R.id.textStoryChannel);
        mTitleView = (TextView) view.findViewById(R.id.textStoryTitle);
        mRelatedView = view.findViewById(R.id.viewRelatedStories);
        mRelatedListView = (LinearLayout) view.findViewById(R.id.listRelatedStories);
        mEmotesView = (EmoteFrameLayout) view.findViewById(R.id.viewEmoteAnimator);

        // One handler serves both the photo and the name.
        View.OnClickListener showUser = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // cover runs before the host call, so the story has already let go when the user's
                // screen opens over it.
                cover();
                mListener.onStoryShowUser(mStory);
            }
        };
        mUserImageView.setOnClickListener(showUser);
        mUserNameView.setOnClickListener(showUser);
        mChannelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cover();
                mListener.onStoryShowChannel(mStory);
            }
        });

        mStory.onFirstLoad(this, new NomViewModel.OnUiChangeListener(getActivity()) {
            @Override
            public void onUiChange() {
                configureStory();
            }
        });
        mPostcards.onChange(this, new NomViewModel.OnUiChangeListener(getActivity()) {
            @Override
            public void onUiChange() {
                updatePages();
            }
        });
        // Runs once now, so postcards that are already loaded show and the chosen page is sought
        // without waiting for a change.
        updatePages();

        AlertViewModel alerts = mStory.getAlerts();
        if (alerts != null) {
            // A person is not alerted to what they do themselves.
            alerts.ignoreUser(getNomApplication().getLoggedInUser());
            alerts.onChange(this, new NomViewModel.OnUiChangeListener(getActivity()) {
                @Override
                public void onUiChange() {
                    showAlert(alerts);
                }
            });
        }

        // Only stories with a positive id show related stories, so the onboarding story never asks
        // for them.
        if (mStory.getId() > 0) {
            final StoryViewModel.RelatedViewModel related = mStory.getRelated();
            related.onFirstLoad(this, new NomViewModel.OnUiChangeListener(getActivity()) {
                @Override
                public void onUiChange() {
                    showRelated(related);
                }
            });
            // The handler is registered before this call, so showRelated is already in place for
            // the load this call starts.
            related.loadIfNotAvailable();
        }
        // Lets onBackStackChanged see overlays close; onDetach removes the listener again.
        getFragmentManager().addOnBackStackChangedListener(this);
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
        // While covered, the story stays let go here, and onBackStackChanged reattaches it
        // instead.
        if (mStory != null && mBackStackCount < 0) {
            attach();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // When covered, cover has already detached the story, so it is not detached a second time.
        if (mStory != null && mBackStackCount < 0) {
            detach();
        }
    }

    private void attach() {
        mListener.onStoryAttach(mStory, this);
        HintManager.onAppear(this);
    }

    private void detach() {
        mListener.onStoryDetach(mStory);
        HintManager.onDisappear(this);
    }

    /**
     * Overlays are added over each other, so this story neither pauses under a screen it opens nor
     * resumes when that screen closes. It lets go before opening one, recording the back stack size
     * as PostcardListFragment does, and takes the interactions again in onBackStackChanged.
     */
    private void cover() {
        // A second cover before the overlay closes keeps the first count and does not detach
        // again.
        if (mBackStackCount < 0) {
            // Example: with 2 entries on the stack, opening the overlay makes 3, and closing it
            // brings the count back to 2, which onBackStackChanged matches.
            mBackStackCount = getFragmentManager().getBackStackEntryCount();
            detach();
        }
    }

    /* FragmentManager.OnBackStackChangedListener */
    @Override
    public void onBackStackChanged() {
        FragmentManager fragmentManager = getFragmentManager();
        // The fragment manager can be null once the fragment is removed; any other count, such as
        // the overlay's own push, is passed over.
        if (mBackStackCount >= 0 && fragmentManager != null
                && fragmentManager.getBackStackEntryCount() == mBackStackCount) {
            mBackStackCount = -1;
            // If the fragment is paused when the overlay closes, onResume attaches it later, since
            // mBackStackCount is back to -1.
            if (isResumed()) {
                attach();
            }
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
        if (getFragmentManager() != null) {
            getFragmentManager().removeOnBackStackChangedListener(this);
        }
        if (mStory != null) {
            // Handlers were registered with this fragment as their owner, so each model drops them
            // by owner.
            mStory.resetChangeHandlers(this);
            mPostcards.resetChangeHandlers(this);
            if (mStory.getAlerts() != null) {
                mStory.getAlerts().resetChangeHandlers(this);
            }
        }
    }

    private void configureStory() {
        // A load can arrive after the fragment has lost its context; the header is then left
        // alone.
        Context context = getContext();
        if (context == null) {
            return;
        }
        UserViewModel user = mStory.getUser();
        String photoUrl = user != null ? user.getProfilePicUrl(context) : null;
        // A missing user or photo url passes an empty url, which makes the view show the default
        // image set in onCreateView.
        mUserImageView.setImageUrl(photoUrl != null ? photoUrl : "", NomApi.getImageLoader());
        mUserNameView.setText(user != null ? user.getDisplayName() : "");
        ChannelViewModel channel = mStory.getChannel();
        mChannelView.setText(channel != null ? channel.getTitle() : "");
        mTitleView.setText(mStory.getTitle());
    }

    /**
     * Until the chosen postcard has been found the pager waits on it; afterwards it keeps its
     * page as postcards arrive.
     */
    private void updatePages() {
        // The adapter is told first, so the pager knows the new count before setCurrentItem is
        // called.
        mViewPager.getAdapter().notifyDataSetChanged();
        int position = mPostcards.indexOf(mPostcardId);
        // Example: opened at postcard 42 with the list still empty, position is negative and
        // nothing happens; when 42 arrives at index 3, the pager moves to page 3 and mPostcardId
        // becomes 0, so later changes keep the current page.
        if (mPostcardId == 0 || position >= 0) {
            mPostcardId = 0;
            // At position 0 no jump is made, and the pager stays on its current page.
            if (position > 0) {
                mViewPager.setCurrentItem(position, false);
            }
            // Refreshes the related view for the current page, which may have become the last page
            // after the count changed.
            onPageSelected(mViewPager.getCurrentItem());
        }
    }

    private void showRelated(StoryViewModel.RelatedViewModel related) {
        // A load can come in after the fragment was let go, when the device turned.
        if (getContext() == null) {
            return;
        }
        // Seeded with this story's id, so it never lists itself; the set also drops a story that
        // appears in more than one list, keeping its first place.
        Set<Integer> shown = new HashSet<>();
        shown.add(mStory.getId());
        List<StoryViewModel> stories = new ArrayList<>();
        for (JSONListViewModel<StoryViewModel> list : Arrays.asList(related.getRelatedByOwner(),
                related.getRelatedByLocation(), related.getRelatedByViews(), related.getRelatedByHearts())) {
            for (StoryViewModel story : list) {
                if (shown.add(story.getId())) {
                    stories.add(story);
                }
            }
        }
        // Old rows are removed first, so a repeated call does not leave duplicate rows.
        mRelatedListView.removeAllViews();
        for (final StoryViewModel story : stories) {
            TextView storyView = (TextView) getLayoutInflater().inflate(R.layout.fragment_related_story, mRelatedListView, false);
            storyView.setText(story.getTitle());
            storyView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    cover();
                    mListener.onStoryShowStory(story);
                }
            });
            mRelatedListView.addView(storyView);
        }
        // The related view depends on the row count, so it is refreshed for the current page.
        onPageSelected(mViewPager.getCurrentItem());
    }

    /**
     * The host's own actions get the host's colours.
     */
    private void showAlert(AlertViewModel alerts) {
        AlertViewModel.Alert alert = alerts.getCurrentAlert();
        AlertViewModel.DisplayType type = alerts.getCurrentDisplayType();
        // With no display type there is nothing to act on yet, and a fragment that is not added
        // cannot use its child fragment manager.
        if (type == null || !isAdded()) {
            return;
        }
        // Hiding removes the alert fragment, so a later alert adds a fresh one.
        if (type == AlertViewModel.DisplayType.hide || alert == null) {
            if (mAlertFragment != null) {
                getChildFragmentManager().beginTransaction().remove(mAlertFragment).commit();
                mAlertFragment = null;
            }
            return;
        }
        UserViewModel owner = mStory.getUser();
        // host is true when the story owner's id is among the alert's user ids.
        boolean host = owner != null && Arrays.asList(alert.userIds).contains(owner.getId());
        // The first alert adds the child fragment into the alert slot; later alerts reuse it
        // through setAlert.
        if (mAlertFragment == null) {
            mAlertFragment = AlertFragment.newInstance(host, alert.getMessage(), 0);
            getChildFragmentManager().beginTransaction().add(R.id.viewStoryAlert, mAlertFragment).commit();
        } else {
            mAlertFragment.setAlert(host, alert.getMessage(), 0);
        }
    }

    /* OnPostcardInteractionListener */
    @Override
    public void onPostcardEmoteLove(int id) {
        NomLog.d("StoryFragment", "onPostcardEmoteLove: " + id);
        // mEmotesView stays null until onCreateView has run with a story.
        if (mEmotesView != null) {
            Random rand = new Random();
            int startX = mEmotesView.getWidth() - 100;
            int startY = mEmotesView.getHeight() - 100;
            // Example: on a 1000 by 800 view the emote starts at (900, 700), ends at an x from 630
            // up to 810 and rises to a y from 175 up to 315.
            int endX = (int) ((0.7f + rand.nextFloat() * 0.2f) * startX);
            int topY = (int) ((0.25f + rand.nextFloat() * 0.2f) * startY);
            mEmotesView.tossEmote(startX, startY, endX, topY, true, EmoteFrameLayout.Emote.Love);
        }
    }

    /**
     * A tap on a page shows or hides the story's header.
     */
    @Override
    public void onPostcardClicked(int id, DetailsFragment detailsFragment) {
        if (mHeaderView != null) {
            mHeaderView.setVisibility(mHeaderView.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
        }
    }

    /* ViewPager.OnPageChangeListener */
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

    @Override
    public void onPageSelected(int position) {
        // With no postcards, size() - 1 is -1, which matches no position, so the related view
        // stays hidden.
        boolean last = position == mPostcards.size() - 1;
        // Shown only on the last page, and only once related rows exist.
        mRelatedView.setVisibility(last && mRelatedListView.getChildCount() > 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onPageScrollStateChanged(int state) {}

    /**
     * Hint positions count from the story's oldest postcard, as the onboarding steps do, while the
     * pager shows the newest first.
     */
    int getHintPosition(int postcardId) {
        // Example: with 5 postcards, the newest at index 0 gets hint position 4 and the oldest at
        // index 4 gets 0.
        return mPostcards.size() - 1 - mPostcards.indexOf(postcardId);
    }

    /* HintPresenter */
    @Override
    public PresenterType getType() {
        return PresenterType.story;
    }

    /**
     * The story's pages present its hints.
     */
    @Override
    public boolean presentHint(HintItem hintItem) {
        return false;
    }

    @Override
    public PostcardViewModel getMainPostcard() {
        // Returns the pager's current page, or null when the list is empty.
        return mPostcards.size() > 0 ? mPostcards.get(mViewPager.getCurrentItem()) : null;
    }

    @Override
    public PostcardViewModel getPostcard(int position) {
        // Reverses the position as getHintPosition does: with 5 postcards, position 0 maps to
        // index 4, the oldest.
        return mPostcards.get(mPostcards.size() - 1 - position);
    }

    @Override
    public int getPostcardCount() {
        return mPostcards.size();
    }

    @Override
    public StoryViewModel getMainStory() {
        return mStory;
    }

    class StoryPagerAdapter extends FragmentStatePagerAdapter {
        StoryPagerAdapter() {
            // Pages are child fragments of this fragment, so their saved state is kept with it.
            super(getChildFragmentManager());
        }

        @Override
        public Fragment getItem(int position) {
            // Each page is built from the id of the postcard at that position when the pager asks
            // for it.
            return DetailsFragment.newInstance(mPostcards.get(position).getId());
        }

        @Override
        public int getCount() {
            return mPostcards.size();
        }

        /**
         * Pages are matched to postcards again whenever the list changes.
         */
        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes the pager rebuild every page on each notifyDataSetChanged, so a
            // page never keeps showing a postcard that has moved.
            return PagerAdapter.POSITION_NONE;
        }
    }
}

/*
 * Shows the trending postcard feed and serves as its hint presenter. onCreate builds the trending
 * FeedsViewModel that getPostcards and refreshFromServer read. updateDisplayPostcards rebuilds the
 * display list by filtering it, then putting the onboarding card and the user's newest postcard at
 * its head. onCreateView passes RecyclerView scroll events to a HintScrollHelper, which calls back
 * through the HintPresenter methods to learn which card is primary and whether a hint can be
 * shown, and presentHint places the hint view over the first card's image. onDetach releases the
 * change handlers and the mock onboarding story that these steps set up.
 */
package com.telsatia.nom;

import android.graphics.Rect;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.telsatia.nom.hinting.HintItem;
import com.telsatia.nom.hinting.HintPresenter;
import com.telsatia.nom.hinting.HintScrollHelper;
import com.telsatia.viewmodel.ChannelViewModel;
import com.telsatia.viewmodel.CurrentUserViewModel;
import com.telsatia.viewmodel.FeedsViewModel;
import com.telsatia.viewmodel.JSONListViewModel;
import com.telsatia.viewmodel.PostcardViewModel;
import com.telsatia.viewmodel.StoryViewModel;
import com.telsatia.viewmodel.mock.MockStoryViewModel;

public class TrendingFeedFragment extends PostcardListFragment implements HintPresenter {

    /**
     * Created in onCreate, so getPostcards and refreshFromServer may only run after it; onDetach
     * clears its handlers.
     */
    private FeedsViewModel mTrendingFeeds;

    /**
     * Set once an onboarding postcard has been put in the display list, so onDetach knows to reset
     * the mock onboarding story.
     */
    private boolean mOnboardingStoryLoaded;

    /**
     * Built anew in each onCreateView; the scroll listener feeds it the visible range and the
     * primary position.
     */
    private HintScrollHelper mHintScrollHelper;

    /**
     * Takes no arguments, since the feed is fixed to trending in onCreate.
     */
    @Nullable
    public static TrendingFeedFragment newInstance() {
        TrendingFeedFragment fragment = new TrendingFeedFragment();
        return fragment;
    }

    @Override
    public JSONListViewModel<PostcardViewModel> getPostcards() {
        return mTrendingFeeds.postcards;
    }

    /**
     * Runs stopRefreshing on both success and failure, so the caller's refresh indicator ends
     * either way.
     */
    @Override
    public void refreshFromServer(final Runnable stopRefreshing) {
        mTrendingFeeds.refreshFromServer(new FeedsViewModel.OnUiFeedsListener(getActivity()) {
            @Override
            public void onUiFeeds(FeedsViewModel feeds) {
                stopRefreshing.run();
            }
            @Override
            public void onUiLoadFailed() {
                stopRefreshing.run();
            }
        });
    }

    @Override
    public boolean shouldShowChannel(int channelId) {
        //Trending Feed can show anything
        return true;
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every display list this fragment builds starts from this trending feed's postcards,
        // which getPostcards returns.
        mTrendingFeeds = new FeedsViewModel(FeedsViewModel.Feed.trending);
        mOnboardingStoryLoaded = false;

        initPostcards();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        // The helper reaches back to this fragment for the card list, the main postcard and
        // presentHint.
        mHintScrollHelper = new HintScrollHelper() {
            @Override
            protected HintPresenter getPresenter() {
                return TrendingFeedFragment.this;
            }
        };

        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // Assumes the list uses a LinearLayoutManager, because any other manager makes
                // this cast throw; both positions are RecyclerView.NO_POSITION (-1) when nothing
                // is visible.
                LinearLayoutManager layoutManager = (LinearLayoutManager)mRecyclerView.getLayoutManager();
                int firstVisibleItem = layoutManager.findFirstVisibleItemPosition();
                int lastVisibleItem = layoutManager.findLastVisibleItemPosition();

                // A drag starting opens a hint scroll and settling to idle closes it;
                // SCROLL_STATE_SETTLING after a fling reports neither.
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    mHintScrollHelper.hintScrollBegin(firstVisibleItem, lastVisibleItem, mPrimaryVisiblePosition);
                }
                else if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    mHintScrollHelper.hintScrollEnd(firstVisibleItem, lastVisibleItem, mPrimaryVisiblePosition);
                }

            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy){
                LinearLayoutManager layoutManager = (LinearLayoutManager)mRecyclerView.getLayoutManager();
                int firstVisibleItem = layoutManager.findFirstVisibleItemPosition();
                int lastVisibleItem = layoutManager.findLastVisibleItemPosition();
                // Called for every scroll step with the pixel deltas, between the begin and end
                // calls above.
                mHintScrollHelper.hintScroll(firstVisibleItem, lastVisibleItem, mPrimaryVisiblePosition, dx, dy);
            }
        });

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Each release is guarded, as the feed, the onboarding story and the new postcard may
        // never have been set up.
        if (mTrendingFeeds != null) {
            mTrendingFeeds.resetAllChangeHandlers();
        }
        if (mOnboardingStoryLoaded) {
            MockStoryViewModel.resetMockOnboardingStory();
        }
        if (mNewPostcard != null) {
            mNewPostcard.resetAllChangeHandlers();
        }
    }

    /**
     * Model for the user's newest postcard, kept across rebuilds so a rebuild with the same id
     * reuses it, and replaced when the id changes.
     */
    private PostcardViewModel mNewPostcard;
    /**
     * Picks the newest postcard first: the listener's last created one if any, otherwise the first
     * postcard of the logged-in user's default channel's active story. It then filters the feed
     * and inserts the onboarding card and then the newest card, both at index 0. With both
     * present, the list reads [newest, onboarding, filtered cards...].
     */
    @Override
    void updateDisplayPostcards() {

        if (mListener != null) {
            if (mListener.getLastCreatedPostcard() != null) {
                PostcardViewModel lastCreatedPostcard = mListener.getLastCreatedPostcard();
                if (mNewPostcard == null) {
                    mNewPostcard = new PostcardViewModel(lastCreatedPostcard.getId());
                } else if (mNewPostcard.getId() != lastCreatedPostcard.getId()) {
                    mNewPostcard.resetAllChangeHandlers();
                    mNewPostcard = new PostcardViewModel(lastCreatedPostcard.getId());
                }
            }
        }

        // Fallback used only when the listener gave nothing; if any link of this chain is null or
        // the story has no postcards, no new postcard is shown.
        if (mNewPostcard == null) {
            CurrentUserViewModel currentUser = getNomApplication().getLoggedInUser();
            if (currentUser != null) {
                ChannelViewModel defaultChannel = currentUser.getDefaultChannel();
                if (defaultChannel != null) {
                    StoryViewModel activeStory = defaultChannel.getActiveStory();
                    if (activeStory != null) {
                        if (activeStory.getPostcards().size() > 0) {
                            PostcardViewModel lastCreatedPostcard = activeStory.getPostcards().get(0);
                            mNewPostcard = new PostcardViewModel(lastCreatedPostcard.getId());
                        }
                    }
                }
            }
        }

        // Without a story on the new postcard, the plain filter below is used instead.
        if (mNewPostcard != null && mNewPostcard.getStory() != null) {
            int newStoryId = mNewPostcard.getStory().getId();
            //The new story will be inserted as the first story
            filterPostcards(false, newStoryId);
        }

        else {
            filterPostcards(false);
        }

        if (getNomApplication().shouldShowOnboarding()) {
            MockStoryViewModel onboardingStory
                    = MockStoryViewModel.loadMockOnboardingStory(getNomApplication().getCurrentUserId());
            PostcardViewModel onboardingPostcard = null;
            // A mock onboarding story with no postcards adds nothing and leaves
            // mOnboardingStoryLoaded unchanged.
            if (onboardingStory.getPostcards().size() > 0) {
                onboardingPostcard = onboardingStory.getPostcards().get(0);
            }

            if (onboardingPostcard != null) {
                mDisplayPostcards.add(0, onboardingPostcard);
                mOnboardingStoryLoaded = true;
            }
        }

        if (mNewPostcard != null) {
            // Added after the onboarding card so it ends up above it at index 0; its id is kept in
            // mCreatedPostcardId.
            mDisplayPostcards.add(0, mNewPostcard);
            mCreatedPostcardId = mNewPostcard.getId();
        }
    }

    //HintPresenter
    @Override
    public PresenterType getType() {
        return PresenterType.feed;
    }

    @Override
    public StoryViewModel getMainStory() {
        // Always null here, because the feed has no single main story.
        return null;
    }

    @Override
    public PostcardViewModel getMainPostcard() {
        // No primary item yields null; otherwise the primary card is reported, the first one included.
        return mPrimaryVisiblePosition >= 0 ? mDisplayPostcards.get(mPrimaryVisiblePosition) : null;
    }

    @Override
    public int getPostcardCount() {
        return mDisplayPostcards.size();
    }

    @Override
    public PostcardViewModel getPostcard(int position) {
        // Reads the same display list as getMainPostcard; position must be in
        // 0..getPostcardCount()-1.
        return mDisplayPostcards.get(position);
    }

    @Override
    public boolean presentHint(HintItem hintItem) {
        // Stops when the fragment isn't attached or has no context, since the hint view needs both
        // a context and this fragment's view as parent.
        if (!isAdded()) {
            return false;
        }
        if (getContext() == null) {
            return false;
        }
        // A hint is shown only while the first card, or no card, is primary; for example, primary
        // position 2 returns false.
        if (mPrimaryVisiblePosition > 0) {
            return false;
        }

        ViewGroup parentView = (ViewGroup)getView();

        View hintView = hintItem.getHintView(getContext(), parentView, HintItem.Position.top);
        //The hint view is already attached to another parent
        ViewGroup oldParent = (ViewGroup)hintView.getParent();
        // A hint view held by another parent can't be shown here, so the call reports false.
        if (oldParent != null && oldParent != parentView) {
            return false;
        }
        // Adding a view that already has a parent throws, so the view is added only when it is not
        // yet this parent's child.
        if (oldParent != parentView) {
            parentView.addView(hintView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        Rect parentViewRect = new Rect();
        Rect imageRect = new Rect();
        parentView.getGlobalVisibleRect(parentViewRect);

        PostcardRecyclerViewAdapter.ViewHolder postcardViewHolder =
                (PostcardRecyclerViewAdapter.ViewHolder)mRecyclerView.findViewHolderForAdapterPosition(0);

        // Example: parent rect top 100 and left 0, image left 24 and bottom 700, giving
        // translation (24, 600). If card 0 has no holder yet, the hint keeps its untranslated spot
        // and true is still returned.
        if (postcardViewHolder != null) {
            postcardViewHolder.mPrimaryMediaView.getGlobalVisibleRect(imageRect);

            //Align the message with the left edge of the image
            int deltaX = imageRect.left - parentViewRect.left;
            //Place the message at the bottom of the image
            int deltaY = imageRect.bottom - parentViewRect.top;
            hintView.setTranslationX(deltaX);
            hintView.setTranslationY(deltaY);
        }

        return true;
    }
}

/*
 * Shows the postcard feed of a single channel on top of the list behaviour of its superclass. The
 * factory methods pack a channel id and optional postcard and comment ids into the fragment
 * arguments. onCreate reads them back, or only the saved channel id after recreation, picks the
 * initial display state, builds the channel view model and then calls initPostcards. The postcard
 * list and the server refresh are both served by that channel model, and onDetach clears its
 * change handlers.
 */
package com.telsatia.nom;

import android.os.Bundle;
import android.support.annotation.Nullable;

import com.telsatia.viewmodel.ChannelViewModel;
import com.telsatia.viewmodel.JSONListViewModel;
import com.telsatia.viewmodel.PostcardViewModel;
import com.telsatia.viewmodel.mock.MockStoryViewModel;

public class ChannelFeedFragment extends PostcardListFragment {
    /**
     * Key used both in the arguments bundle and in the saved instance state, so one read path
     * serves both.
     */
    private static final String ARG_CHANNEL_ID="channel_id";

    private ChannelViewModel mChannel;

    private int mChannelId;

    @Nullable
    public static ChannelFeedFragment newInstance(int channelId) {
        return newInstance(channelId, 0, 0);
    }

    @Nullable
    public static ChannelFeedFragment newInstance(int channelId, int postcardId) {
        return newInstance(channelId, postcardId, 0);
    }

    /**
     * Returns null unless channelId is positive, so newInstance(0) or newInstance(-3, 5) yields
     * null and callers must check. Passing 0 for postcardId or commentId means no selection.
     */
    @Nullable
    public static ChannelFeedFragment newInstance(int channelId, int postcardId, int commentId) {
        ChannelFeedFragment fragment = null;
        if (channelId > 0) {
            fragment = new ChannelFeedFragment();
            Bundle args = new Bundle();
            args.putInt(ARG_CHANNEL_ID, channelId);
            args.putInt(ARG_POSTCARD_ID, postcardId);
            args.putInt(ARG_COMMENT_ID, commentId);
            fragment.setArguments(args);
        }
        return fragment;
    }

    @Override
    public JSONListViewModel<PostcardViewModel> getPostcards() {
        // Valid only after onCreate has assigned mChannel.
        return mChannel.getPostcards();
    }

    @Override
    public void refreshFromServer(final Runnable stopRefreshing) {
        // Both the success and failure callbacks run stopRefreshing, so the refresh indicator ends
        // either way.
        mChannel.refreshFromServer(new ChannelViewModel.OnUiRefreshListener(getActivity()) {
            @Override
            public void onUiRefresh(ChannelViewModel channel) {
                stopRefreshing.run();
            }

            @Override
            public void onUiRefreshFailed() {
                stopRefreshing.run();
            }
        });
    }

    @Override
    public boolean shouldShowChannel(int channelId) {
        // Returns false only for the channel this feed is showing.
        return channelId != mChannelId;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After recreation only the channel id is restored; the postcard and comment selection and
        // the display state are set only on first creation from the arguments.
        if (savedInstanceState != null) {
            mChannelId = savedInstanceState.getInt(ARG_CHANNEL_ID);
        } else {
            Bundle args = getArguments();
            if (args != null) {
                mChannelId = args.getInt(ARG_CHANNEL_ID);
                mSelectPostcardId = args.getInt(ARG_POSTCARD_ID);
                mSelectCommentId = args.getInt(ARG_COMMENT_ID);
                // A comment selection takes precedence over a postcard selection.
                if (mSelectCommentId > 0) {
                    setDisplayState(DISPLAY_COMMENTS);
                } else if (mSelectPostcardId > 0) {
                    setDisplayState(DISPLAY_DETAILS);
                }
            }
        }
        // A channel id of 0, from missing arguments or missing saved state, falls back to the
        // channel of the current user's mock onboarding story.
        if (mChannelId > 0) {
            mChannel = new ChannelViewModel(mChannelId);
        } else {
            mChannel = MockStoryViewModel.loadMockOnboardingStory(getNomApplication().getCurrentUserId()).getChannel();
        }

        // Must come after mChannel is assigned, because getPostcards reads it.
        initPostcards();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // mChannel is still null if the fragment detaches before onCreate has run.
        if (mChannel != null) {
            mChannel.resetAllChangeHandlers();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(ARG_CHANNEL_ID, mChannelId);
    }

}

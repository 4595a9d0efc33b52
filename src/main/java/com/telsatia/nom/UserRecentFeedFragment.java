/*
 * Lists one user's recent postcards and is the feed embedded in UserFragment. onCreate resolves
 * the id argument into a user view model before initPostcards: a real user for positive ids and
 * the mock onboarding user for negative ones. getPostcards and refreshFromServer then read that
 * user's details, and onDetach drops the model's handlers.
 */
package com.telsatia.nom;

import android.os.Bundle;
import android.support.annotation.Nullable;

import com.telsatia.viewmodel.JSONListViewModel;
import com.telsatia.viewmodel.PostcardViewModel;
import com.telsatia.viewmodel.UserViewModel;
import com.telsatia.viewmodel.mock.MockStoryViewModel;

public class UserRecentFeedFragment extends PostcardListFragment {

    private static final String ARG_USER_ID = "user_id";

    private int mUserId;
    private UserViewModel mUser;

    /**
     * Returns null for id 0, which callers must handle; any other id, negative ones included, is
     * stored in the arguments.
     */
    @Nullable
    public static UserRecentFeedFragment newInstance(int userId) {
        UserRecentFeedFragment fragment;
        if (userId == 0) {
            fragment = null;
        }
        else {
            fragment =  new UserRecentFeedFragment();
            Bundle args = new Bundle();
            args.putInt(ARG_USER_ID, userId);
            fragment.setArguments(args);
        }
        return fragment;
    }

    @Override
    public JSONListViewModel<PostcardViewModel> getPostcards() {
        return mUser.getDetails().getRecentPostcards();
    }

    @Override
    public void refreshFromServer(final Runnable stopRefreshing) {
        // Ends the caller's refresh on success and failure alike.
        mUser.getDetails().refreshFromServer(
                new UserViewModel.DetailsViewModel.OnUiRefreshListener(getActivity()) {
            @Override
            public void onUiRefresh(UserViewModel.DetailsViewModel details) {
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
        //UserRecentFeed can show anything
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            mUserId = args.getInt(ARG_USER_ID);
        }
        // mUser stays null for id 0, so getPostcards and refreshFromServer need a nonzero id.
        if (mUserId > 0) {
            mUser = new UserViewModel(mUserId);
        }
        else if (mUserId < 0) {
            mUser = MockStoryViewModel
                    .loadMockOnboardingStory(getNomApplication().getCurrentUserId()).getUser();
        }

        initPostcards();
    }

    @Override
    public void onDetach() {
        // Resets every handler on the user model so its callbacks stop reaching this detached
        // fragment.
        super.onDetach();
        if (mUser != null) {
            mUser.resetAllChangeHandlers();
        }
    }
}

/*
 * Builds and holds one shared mock onboarding story from MockOnboardingData.
 * loadMockOnboardingStory records the current user id on every call but builds the story only
 * while no instance exists. resetMockOnboardingStory clears the instance's change handlers and
 * drops it, so the next load builds a new story. The constructor wraps the user, the channel and
 * each postcard, and each postcard refers back to this story; the getters return these prebuilt
 * objects through cacheObject.
 */
package com.telsatia.viewmodel.mock;

import com.telsatia.viewmodel.ChannelViewModel;
import com.telsatia.viewmodel.JSONViewModel;
import com.telsatia.viewmodel.StoryViewModel;
import com.telsatia.viewmodel.UserViewModel;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MockStoryViewModel extends StoryViewModel {
    static private MockStoryViewModel instance = null;

    static public synchronized MockStoryViewModel loadMockOnboardingStory(int currentUserId) {
        // Updated even when the cached instance is returned, so a later call with a different user
        // changes the id while the story stays the same.
        MockOnboardingData.currentUserId = currentUserId;
        if (instance != null) return instance;
        // Timestamps are day offsets from now. -30 days is beyond the int range of
        // currentTimeMillisWithDelta and wraps to about 19.7 days ahead.
        JSONObject userJSON = MockOnboardingData.loadOnboardingOwner(MockOnboardingData.currentTimeMillisWithDelta(-30), MockOnboardingData.currentTimeMillisWithDelta(-1));
        JSONObject channelJSON = MockOnboardingData.loadOnboardingChannel(MockOnboardingData.currentTimeMillisWithDelta(-10));
        JSONObject storyJSON = MockOnboardingData.loadOnboardingStory(MockOnboardingData.currentTimeMillisWithDelta(-1));
        ArrayList<JSONObject> postcardsJSON = new ArrayList<JSONObject>(3);
        JSONObject postcard1 = MockOnboardingData.loadStoryPostcard1(MockOnboardingData.currentTimeMillisWithDelta(-1));
        JSONObject postcard2 = MockOnboardingData.loadStoryPostcard2(MockOnboardingData.currentTimeMillisWithDelta(-1));
        JSONObject postcard3 = MockOnboardingData.loadStoryPostcard3(MockOnboardingData.currentTimeMillisWithDelta(-1));
        // Added in reverse, so the list reads postcard3, postcard2, postcard1.
        postcardsJSON.add(postcard3);
        postcardsJSON.add(postcard2);
        postcardsJSON.add(postcard1);
        instance = new MockStoryViewModel(storyJSON, userJSON, channelJSON, postcardsJSON);
        return instance;
    }

    static public synchronized void resetMockOnboardingStory() {
        if (instance != null) {
            // The change handlers are cleared before the reference is dropped; the next load then
            // builds a fresh story.
            instance.resetAllChangeHandlers();
            instance = null;
        }
    }

    private MockUserViewModel user;
    private MockChannelViewModel channel;
    private MockPostcardListViewModel postcards;

    public MockStoryViewModel(JSONObject jsonStory, JSONObject jsonUser, JSONObject jsonChannel, List<JSONObject> jsonPostcardsList) {
        super(jsonStory);
        // User and channel are set before the postcards are built, because each postcard reads its
        // channel and user from this story.
        user = new MockUserViewModel(jsonUser);
        channel = new MockChannelViewModel(jsonChannel);
        ArrayList<MockPostcardViewModel> postcardList = new ArrayList<MockPostcardViewModel>(jsonPostcardsList.size());
        for (JSONObject json : jsonPostcardsList) {
            try {
                MockPostcardViewModel postcard = new MockPostcardViewModel(json, this);
                postcardList.add(postcard);
            } catch (JSONException e) {
            }
        }
        postcards = new MockPostcardListViewModel(postcardList);
    }

    @Override
    public void updateData() {
        // Uses the same first-load pattern as the postcard: on the first load, all handlers are
        // notified for one round.
        boolean firstTime = !isLoaded();
        updateCache();
        if (isLoaded()) {
            notifyFirstLoad();
            notifyAllActive = (notifyAllActive || firstTime);
        }
        notifyChangeHandlers();
        notifyAllActive = false;
    }

    @Override
    public UserViewModel getUser() {
        // Each cached getter returns the instance built in the constructor, so recreating the
        // cache entry keeps the same object.
        return cacheObject("user", JSONViewModel.CacheUpdate.Delete, "id", new JSONViewModel.CachedObjectCreator<UserViewModel>() {
            @Override
            public UserViewModel create() {
                return user;
            }
        });
    }

    @Override
    public ChannelViewModel getChannel() {
        return cacheObject("channel", JSONViewModel.CacheUpdate.Delete, "id", new JSONViewModel.CachedObjectCreator<ChannelViewModel>() {
            @Override
            public ChannelViewModel create() {
                return channel;
            }
        });
    }

    @Override
    public PostcardListViewModel getPostcards() {
        return cacheObject("postcards", JSONViewModel.CacheUpdate.Delete, "id", new JSONViewModel.CachedObjectCreator<PostcardListViewModel>() {
            @Override
            public PostcardListViewModel create() {
                return postcards;
            }
        });
    }

    /**
     * Filled once, in the order given, and marked loaded; because updateList returns false, the
     * list never changes after that.
     */
    public class MockPostcardListViewModel extends PostcardListViewModel {

        public MockPostcardListViewModel(List<MockPostcardViewModel> postcards) {
            super();
            itemIds.clear();
            items.clear();
            for (MockPostcardViewModel postcard: postcards) {
                 itemIds.add(postcard.getId());
                 items.add(postcard);
            }
            loaded = true;
        }

        @Override
        public boolean updateList() {
            return false;
        }
    }
}

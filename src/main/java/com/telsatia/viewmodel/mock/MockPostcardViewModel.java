/*
 * Provides an in-memory postcard for the mock onboarding story. It wraps a postcard JSON, takes
 * its channel and user from the owning MockStoryViewModel, and keeps its comments in a local list
 * that never reloads. Each addComment variant builds comment JSON through MockOnboardingData,
 * wraps it in a MockCommentViewModel, appends it to that list (which fires the list's change
 * handlers) and then reports to the optional listener. Hearts are changed by writing the inherited
 * `object` JSON directly and then calling updateData, which refreshes the cache and notifies
 * change handlers.
 */
package com.telsatia.viewmodel.mock;

import com.telsatia.service.NomDataStore;
import com.telsatia.service.NomStore;
import com.telsatia.viewmodel.ChannelViewModel;
import com.telsatia.viewmodel.CurrentUserViewModel;
import com.telsatia.viewmodel.JSONViewModel;
import com.telsatia.viewmodel.MediaViewModel;
import com.telsatia.viewmodel.NomViewModel;
import com.telsatia.viewmodel.PostcardViewModel;
import com.telsatia.viewmodel.StoryViewModel;
import com.telsatia.viewmodel.UserPropsViewModel;
import com.telsatia.viewmodel.UserViewModel;

import org.json.JSONException;
import org.json.JSONObject;

public class MockPostcardViewModel extends PostcardViewModel {
    private MockStoryViewModel story;
    /**
     * Created once per postcard, so the same list instance, and every comment added to it, lasts
     * as long as the postcard.
     */
    private MockCommentsListViewModel comments;

    public MockPostcardViewModel(JSONObject jsonPostcard, MockStoryViewModel story) throws JSONException {
        super(jsonPostcard);
        this.story = story;
        // Must follow super, because getId() reads the JSON that super has just taken in.
        comments = new MockCommentsListViewModel(getId());
    }

    @Override
    public void updateData() {
        // Captured before updateCache, since updateCache can change isLoaded; on the first load
        // notifyAllActive is forced true for a single notify round and then reset to false.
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
    public StoryViewModel getStory() {
        return story;
    }

    @Override
    public ChannelViewModel getChannel() {
        return story.getChannel();
    }

    @Override
    public UserViewModel getUser() {
        return story.getUser();
    }

    @Override
    public CommentsListViewModel getComments() {
        // The creator hands back the existing list rather than building a new one, so deleting and
        // recreating the cache entry keeps earlier comments.
        return cacheObject("comments", JSONViewModel.CacheUpdate.Delete, "id", new JSONViewModel.CachedObjectCreator<CommentsListViewModel>() {
            @Override
            public CommentsListViewModel create() {
                return comments;
            }
        });
    }

    @Override
    public void addComment(String commentText, OnCommentListener listener) {
        // Null media id and type give a text-only comment.
        JSONObject json = MockOnboardingData.createNewComment(getId(), commentText, null, null);
        MockCommentViewModel newComment = new MockCommentViewModel(json);
        comments.add(newComment);
        if (listener != null) listener.onComment(this, newComment);
    }

    @Override
    public void addComment(String commentText, int mediaId, OnCommentListener listener) {
        JSONObject json = null;
        // A mediaId of 0 means no media. A non-zero id that the media store does not return leaves
        // json null, so nothing is added and the listener gets onCommentFailed.
        if (mediaId != 0) {
            JSONObject media = NomDataStore.storeItemById(NomStore.media, mediaId);
            if (media != null) json = MockOnboardingData.createNewComment(getId(), commentText, mediaId, media.optString("media_type"));
        } else {
            json = MockOnboardingData.createNewComment(getId(), commentText, null, null); //With a null media link
        }
        NomDataStore.storeItemById(NomStore.media, mediaId);
        if (json != null) {
            MockCommentViewModel newComment = new MockCommentViewModel(json);
            comments.add(newComment);
            if (listener != null) listener.onComment(this, newComment);
        } else {
            if (listener != null) listener.onCommentFailed(this);
        }
    }

    @Override
    public void addComment(String commentText, MediaViewModel media, OnCommentListener listener) {
        JSONObject json = null;
        if (media != null) {
            // The media's id and its raw type string go into the comment JSON.
            json = MockOnboardingData.createNewComment(getId(), commentText, media.getId(), media.getMediaType().toRawValue());
        } else {
            json = MockOnboardingData.createNewComment(getId(), commentText, null, null); //With a null media link
        }
        if (json != null) {
            MockCommentViewModel newComment = new MockCommentViewModel(json);
            comments.add(newComment);
            if (listener != null) listener.onComment(this, newComment);
        } else {
            if (listener != null) listener.onCommentFailed(this);
        }
    }

    @Override
    public boolean hasHearted(CurrentUserViewModel currentUser, UserPropsViewModel.OnBooleanValueListener listener) {
        boolean result;
        // With no current user the answer is false. In both branches the listener is called before
        // returning, with the same value that is returned.
        if (currentUser == null) {
            result = false;
            if (listener != null) listener.onValue(result);
        } else {
            result = object.optBoolean("has_hearted_current_user");
            if (listener != null) listener.onValue(result);
        }
        return result;
    }

    @Override
    public void onHeartedChange(Object group, CurrentUserViewModel currentUser, NomViewModel.OnChangeListener handler) {
        // With a null user no handler is registered, so the caller is never notified.
        if (currentUser != null) {
            onKeyChange(group, "has_hearted_current_user", handler);
        }
    }

    @Override
    public void addHeart(OnHeartListener listener) {
        try {
            // getHearts() is read before the put, so 4 hearts become 5; updateData then pushes the
            // change to handlers.
            object.put("hearts", getHearts() + 1);
            object.put("has_hearted_current_user", true);
            updateData();
            if (listener != null) listener.onHeart(true, this);
        } catch (JSONException e) {
            if (listener != null) listener.onHeartFailed(this);
        }
    }

    @Override
    public void removeHeart(OnHeartListener listener) {
        try {
            // For example, removing a heart when the count is 0 gives max(-1, 0) = 0.
            object.put("hearts", Math.max(getHearts() - 1, 0)); //No heart value should be negative!
            object.put("has_hearted_current_user", false);
            updateData();
            if (listener != null) listener.onHeart(false, this);
        } catch (JSONException e) {
            if (listener != null) listener.onHeartFailed(this);
        }
    }

    /**
     * Starts empty and already loaded, so it is never fetched. Comments come only through add,
     * which keeps itemIds and items in step.
     */
    class MockCommentsListViewModel extends CommentsListViewModel {
        public MockCommentsListViewModel(int postcardId) {
            super(postcardId);
            itemIds.clear();
            items.clear();
            loaded = true;
        }

        @Override
        public boolean updateList() {
            return false;
        }

        public void add(MockCommentViewModel vm) {
            this.itemIds.add(vm.getId());
            this.items.add(vm);
            notifyChangeHandlers();
            // notifyAllActive is cleared after each add, so the next update is not broadcast to
            // all handlers.
            notifyFirstLoad();
            notifyAllActive = false;
        }
    }
}

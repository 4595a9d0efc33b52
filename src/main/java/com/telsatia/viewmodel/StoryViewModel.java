/*
 * Wraps one story's JSON record from the stories store as a view model, exposing its fields and
 * lazily building linked view models (owner, channel, postcards, alerts, related stories) through
 * cacheObject, each under its own cache key and tied to a JSON field. Building a story from an id
 * starts a server load when isLoaded reports false, and the related view model does the same for
 * its owner list. Requests for more content and related refreshes report back through listener
 * interfaces, with abstract adapters that wrap each result in a Runnable for runOnUiThread on an
 * activity. The related lists are keyed by emptyId, not by the story id.
 */
package com.telsatia.viewmodel;

import android.app.Activity;
import android.support.annotation.Nullable;

import com.telsatia.service.NomApi;
import com.telsatia.service.NomApiError;
import com.telsatia.service.NomDataStore;
import com.telsatia.service.NomStore;
import com.telsatia.service.NomStoreFilter;
import com.telsatia.service.NomStoreFilterList;
import com.telsatia.service.NomStoryApi;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class StoryViewModel extends JSONViewModel implements NomViewModel.OnDemandLoader {
    /**
     * Both response callbacks are null, so no caller is told when or whether this load finishes.
     */
    static void loadStory(int id) {
        NomStoryApi api = new NomStoryApi();

        api.story(id, null, null);
    }

    public StoryViewModel(JSONObject props) {
        super(props, NomStore.stories);
    }

    /**
     * Building from an id alone fires a server load at once when isLoaded reports false, so
     * creating one view model per id in a list can issue one request per unloaded story.
     */
    public StoryViewModel(int id) {
        super(id, NomStore.stories);

        if (!isLoaded()) {
            loadFromServer();
        }
    }

    @Override
    public void loadFromServer() {
        loadStory(getId());
    }

    // MARK: - Properties
    public String getTitle() {
        return object.optString("title");
    }

    /**
     * Uses the same "title" key that getTitle reads, so the listener is tied to the value shown by
     * getTitle.
     */
    public void onTitleChange(Object group, NomViewModel.OnChangeListener listener) {
        onKeyChange(group, "title", listener);
    }

    public long getTimeCreatedMillis() {
        // optDouble yields NaN for a missing or non-numeric value, and NaN converts to 0 with
        // longValue; fractions are truncated, so 1500000000000.9 becomes 1500000000000.
        return Double.valueOf(object.optDouble("time_created")).longValue();
    }

    public @Nullable Location getLocation() {
        // Cached under "location" with CacheUpdate.Delete on the "location" field, while every
        // other cached prop in this file uses CacheUpdate.Update.
        return cacheObject("location", CacheUpdate.Delete, "location", new CachedObjectCreator<Location>() {
            @Override
            public Location create() {
                Location location = null;

                try {
                    // isNull is true both when the key is absent and when it holds JSON null, so
                    // either case leaves location null; a value that is not an object makes
                    // getJSONObject throw, which also ends in null.
                    if (!object.isNull("location")) {
                        location = new Location(object.getJSONObject("location"));
                    }
                } catch(JSONException e) {
                    location = null;
                }

                return location;
            }
        });
    }

    public void onLocationChange(Object group, NomViewModel.OnChangeListener listener) {
        onKeyChange(group, "location", listener);
    }

    // MARK: - Props
    public UserViewModel getUser() {
        // The owner is built from owner_id, and the cache entry is tied to that field; a missing
        // or non-integer owner_id makes getInt throw, so the result is null.
        return cacheObject("user", CacheUpdate.Update, "owner_id", new CachedObjectCreator<UserViewModel>() {
            @Override
            public UserViewModel create() {
                UserViewModel user = null;

                try {
                    user = new UserViewModel(object.getInt("owner_id"));
                } catch(JSONException e) {
                    user = null;
                }

                return user;
            }
        });
    }

    public ChannelViewModel getChannel() {
        return cacheObject("channel", CacheUpdate.Update, "channel_id", new CachedObjectCreator<ChannelViewModel>() {
            @Override
            public ChannelViewModel create() {
                ChannelViewModel channel = null;

                try {
                    // Same rule as getUser: without an integer channel_id the channel is null, and
                    // callers such as isLive must allow for that.
                    channel = new ChannelViewModel(object.getInt("channel_id"));
                } catch(JSONException e) {
                    channel = null;
                }

                return channel;
            }
        });
    }

    public boolean isLive() {
        boolean live = false;

        // True only when the channel exists, has an active entry, and that entry's current story
        // id equals this story's id; for example, story 42 is live only if the current story id is
        // 42.
        ChannelViewModel channel = getChannel();

        if (channel != null) {
            ChannelViewModel.ActiveChannelViewModel active = channel.getActive();

            if (active != null && active.getCurrentStoryId() == getId()) live = true;
        }

        return live;
    }

    /**
     * Inner, non-static class, so it holds the enclosing story and uses that story's id as the
     * filter id for storyPostcards.
     */
    public class PostcardListViewModel extends FilteredListViewModel<PostcardViewModel> {
        public PostcardListViewModel() {
            super(StoryViewModel.this.getId(), NomStoreFilter.storyPostcards);
        }

        @Override
        protected PostcardViewModel createViewModel(int id) {
            return new PostcardViewModel(id);
        }

        @Override
        protected List<Integer> orderItemIds(Set<Integer> itemIds) {
            // Copies the unordered set into a list and sorts it in descending order, so {3, 10, 7}
            // becomes [10, 7, 3] and higher ids come first.
            ArrayList<Integer> ordered = new ArrayList<Integer>(itemIds);

            Collections.sort(ordered, Collections.<Integer>reverseOrder());

            return ordered;
        }
    }

    public PostcardListViewModel getPostcards() {
        return cacheObject("postcards", CacheUpdate.Update, "id", new CachedObjectCreator<PostcardListViewModel>() {
            @Override
            public PostcardListViewModel create() {
                return new PostcardListViewModel();
            }
        });
    }

    public AlertViewModel getAlerts() {
        return cacheObject("alerts", CacheUpdate.Update, "id", new CachedObjectCreator<AlertViewModel>() {
            @Override
            public AlertViewModel create() {
                AlertViewModel alerts = null;

                try {
                    // Alerts are scoped to the story's channel and typed as story alerts for this
                    // story's id; without an integer channel_id the result is null.
                    int channelId = object.getInt("channel_id");

                    alerts = new AlertViewModel(channelId, AlertViewModel.AlertType.story, getId());
                } catch(JSONException e) {
                    alerts = null;
                }

                return alerts;
            }
        });
    }

    public RelatedViewModel getRelated() {
        return cacheObject("related", CacheUpdate.Update, "id", new CachedObjectCreator<RelatedViewModel>() {
            @Override
            public RelatedViewModel create() {
                RelatedViewModel related = new RelatedViewModel(getId());

                // Loads the related lists when the view model is first built, but only if the
                // owner list is not already in the data store.
                related.loadIfNotAvailable();

                return related;
            }
        });
    }

    // MARK: - Request more content
    public interface OnRequestMoreListener {
        void onRequestMore(StoryViewModel storyViewModel);
        void onRequestMoreFailed(StoryViewModel storyViewModel);
    }

    /**
     * Success true calls onRequestMore, while success false or a network error calls
     * onRequestMoreFailed; with a null listener the request still goes out and its outcome is
     * ignored.
     */
    public void requestMore(final OnRequestMoreListener listener) {
        NomStoryApi api = new NomStoryApi();

        api.requestMore(getId(), new NomStoryApi.StoryResponse() {
            @Override
            public void onResponse(boolean success, JSONObject story, JSONObject response) {
                if (success) {
                    if (listener != null) listener.onRequestMore(StoryViewModel.this);
                } else {
                    if (listener != null) listener.onRequestMoreFailed(StoryViewModel.this);
                }
            }
        }, new NomApi.NomErrorResponse() {
            @Override
            public void onErrorResponse(NomApiError error) {
                if (listener != null) listener.onRequestMoreFailed(StoryViewModel.this);
            }
        });
    }

    /**
     * Adapts background callbacks to UI hooks by wrapping them in Runnables for runOnUiThread; the
     * two hooks have package access, so subclasses must be in this package.
     */
    public abstract static class OnUiRequestMoreListener extends NomViewModel.OnUiListener implements OnRequestMoreListener {
        protected OnUiRequestMoreListener(Activity activity) {
            super(activity);
        }

        abstract void onUiRequestMore(StoryViewModel storyViewModel);
        abstract  void onUiRequestMoreFailed(final StoryViewModel storyViewModel);

        @Override
        public void onRequestMore(final StoryViewModel storyViewModel) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onUiRequestMore(storyViewModel);
                }
            });
        }

        @Override
        public void onRequestMoreFailed(final StoryViewModel storyViewModel) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            onUiRequestMoreFailed(storyViewModel);
                        }
                    });
                }
            });
        }
    }

    // MARK: - Marker class with dummy id to associate story with related props
    public static class RelatedViewModel extends JSONViewModel {
        /**
         * The id passed to super is not what getId returns, because getId is overridden to
         * emptyId; isLoaded, refreshFromServer and all four related lists below are therefore
         * keyed by emptyId.
         */
        RelatedViewModel(int id) {
            super(id, null);
        }

        @Override
        public int getId() {
            return emptyId;
        }

        @Override
        public boolean isLoaded() {
            // Counts as loaded when the data store holds an ordered list for
            // related_stories_by_owner under emptyId; the location, views and hearts lists are not
            // checked.
            return NomDataStore.storeOrderedListById(NomStoreFilterList.related_stories_by_owner, emptyId) != null;
        }

        public void loadIfNotAvailable() {
            if (!isLoaded()) {
                // A null listener means the outcome of this refresh is not reported.
                refreshFromServer(null);
            }
        }

        @Override
        public synchronized void onFirstLoad(Object group, NomViewModel.OnChangeListener listener) {
            // Delegates to the owner list, so first-load listeners fire when that list first
            // loads, whatever the state of the other three lists.
            getRelatedByOwner().onFirstLoad(group, listener);
        }

        // MARK: - Refresh
        public interface OnRefreshListener {
            void onRefresh(RelatedViewModel relatedViewModel);
            void onRefreshFailed();
        }

        public void refreshFromServer(final OnRefreshListener listener) {
            NomStoryApi api = new NomStoryApi();
            
            // Sends getId, which is emptyId; success false and a network error both end in
            // onRefreshFailed, and a null listener ignores both.
            api.related(getId(), new NomStoryApi.StoryResponse() {
                @Override
                public void onResponse(boolean success, JSONObject story, JSONObject response) {
                    if (listener != null) {
                        if (success) listener.onRefresh(RelatedViewModel.this);
                        else listener.onRefreshFailed();
                    }
                }
            }, new NomApi.NomErrorResponse() {
                @Override
                public void onErrorResponse(NomApiError error) {
                    if (listener != null) listener.onRefreshFailed();
                }
            });
        }

        /**
         * Same UI-thread adapter pattern as OnUiRequestMoreListener, but these hooks are public,
         * so subclasses can be in any package.
         */
        public static abstract class OnUiRefreshListener extends NomViewModel.OnUiListener implements OnRefreshListener {
            protected OnUiRefreshListener(Activity activity) {
                super(activity);
            }

            public abstract void onUiRefresh(RelatedViewModel relatedViewModel);
            public abstract void onUiRefreshFailed();

            @Override
            public void onRefresh(final RelatedViewModel relatedViewModel) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onUiRefresh(relatedViewModel);
                    }
                });
            }

            @Override
            public void onRefreshFailed() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onUiRefreshFailed();
                    }
                });
            }
        }

        // MARK: - Props
        public RelatedStoriesListViewModel getRelatedByOwner() {
            // Each of the four related lists has its own cache key and filter, and all of them use
            // emptyId as the list id.
            return cacheObject("relatedByOwner", CacheUpdate.Update, "id", new CachedObjectCreator<RelatedStoriesListViewModel>() {
                @Override
                public RelatedStoriesListViewModel create() {
                    return new RelatedStoriesListViewModel(getId(), NomStoreFilterList.related_stories_by_owner);
                }
            });
        }

        public RelatedStoriesListViewModel getRelatedByLocation() {
            return cacheObject("relatedByLocation", CacheUpdate.Update, "id", new CachedObjectCreator<RelatedStoriesListViewModel>() {
                @Override
                public RelatedStoriesListViewModel create() {
                    return new RelatedStoriesListViewModel(getId(), NomStoreFilterList.related_stories_by_location);
                }
            });
        }

        public RelatedStoriesListViewModel getRelatedByViews() {
            return cacheObject("relatedByViews", CacheUpdate.Update, "id", new CachedObjectCreator<RelatedStoriesListViewModel>() {
                @Override
                public RelatedStoriesListViewModel create() {
                    return new RelatedStoriesListViewModel(getId(), NomStoreFilterList.related_stories_by_views);
                }
            });
        }

        public RelatedStoriesListViewModel getRelatedByHearts() {
            return cacheObject("relatedByHearts", CacheUpdate.Update, "id", new CachedObjectCreator<RelatedStoriesListViewModel>() {
                @Override
                public RelatedStoriesListViewModel create() {
                    return new RelatedStoriesListViewModel(getId(), NomStoreFilterList.related_stories_by_hearts);
                }
            });
        }
    }

    public static class RelatedStoriesByOwner extends FilteredOrderedListViewModel<StoryViewModel> {
        RelatedStoriesByOwner(int id) {
            // Fixes the filter to related_stories_by_owner, while RelatedStoriesListViewModel
            // below takes the filter as an argument.
            super(id, NomStoreFilterList.related_stories_by_owner);
        }

        @Override
        protected StoryViewModel createViewModel(int id) {
            return new StoryViewModel(id);
        }
    }

    public static class RelatedStoriesListViewModel extends FilteredOrderedListViewModel<StoryViewModel> {
        public RelatedStoriesListViewModel(int id, NomStoreFilterList filter) {
            super(id, filter);
        }

        @Override
        protected StoryViewModel createViewModel(int id) {
            // Each item becomes a StoryViewModel built from its id, which starts a server load for
            // any story that is not yet loaded.
            return new StoryViewModel(id);
        }
    }
}

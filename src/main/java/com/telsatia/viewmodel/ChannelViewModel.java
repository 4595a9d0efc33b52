/*
 * Holds one channel's JSON record from the channels store and exposes its fields, its child view
 * models and its server actions. The getters read the held JSON object. The postcard list, active
 * state, current story and alerts are fetched through cacheObject under fixed names. Each action
 * (refresh, post, subscribe, viewer, start or stop viewing, typing or posting) builds a new
 * NomChannelApi and sends one request keyed on getId(). Every action reports a not-ok response and
 * an error response through the same failed callback of its listener interface. Each interface has
 * an abstract OnUi adapter that re-posts both callbacks through runOnUiThread, so Activity code
 * only implements the onUi methods.
 */
package com.telsatia.viewmodel;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.Nullable;

import com.telsatia.service.NomApi;
import com.telsatia.service.NomApiError;
import com.telsatia.service.NomChannelApi;
import com.telsatia.service.NomReferenceType;
import com.telsatia.service.NomRemoteMediaStore;
import com.telsatia.service.NomStore;
import com.telsatia.service.NomStoreFilter;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Meets OnDemandLoader by supplying loadFromServer, which re-requests this channel by its id.
 */
public class ChannelViewModel extends JSONWithUserPropsViewModel implements NomViewModel.OnDemandLoader {
    /**
     * Binds to the channels store by id, and starts a fetch at once if isLoaded() is false, so a
     * fresh instance may have no fields until that request completes.
     */
    public ChannelViewModel(int channelId) {
        super(channelId, NomStore.channels);
        if (!isLoaded()) {
            loadFromServer();
        }
    }

    /**
     * Wraps JSON the caller already has; unlike the id constructor it never starts a fetch.
     */
    public ChannelViewModel(JSONObject channel) {
        super(channel, NomStore.channels);
    }

    /**
     * Static so it needs only an id. Both callbacks are passed as null, so the caller is never
     * told whether or when the fetch succeeds.
     */
    static void loadChannel(int channelId) {
        NomChannelApi channelApi = new NomChannelApi();
        channelApi.channel(channelId, null, null);
    }

    @Override
    public void loadFromServer() {
        // Uses the id the superclass holds, so it reloads this same channel.
        loadChannel(getId());
    }

    public String getName() {
        // optString yields an empty string rather than null when the key is absent, which
        // getDisplayTitle relies on.
        return object.optString("name");
    }
    public String getTitle() {
        return object.optString("title");
    }
    /**
     * Falls back to the name when the title is empty. For example, title "" and name "cooking"
     * gives "cooking"; if both keys are absent the result is "".
     */
    public String getDisplayTitle() {
        String displayTitle = getTitle();
        if (displayTitle.isEmpty()) {
            displayTitle = getName();
        }
        return displayTitle;
    }

    public String getBannerUrl(Context context) {
        // Asks for a fixed 400 by 200 box, a 2:1 banner.
        return resizedBannerUrl(context, 400, 200);
    }

    /**
     * Returns null when banner_url is absent or JSON null, or when getString or the resize helper
     * throws; both exceptions are swallowed, so callers must handle null rather than catch.
     */
    public String resizedBannerUrl(Context context, int width, int height) {
        String url = null;
        try {
            // isNull is true for both an absent key and a JSON null, so getString is reached only
            // when a value is present. The image is cropped with ZoomFaces, and its format follows
            // the source URL.
            url = object.isNull("banner_url") ? null : NomRemoteMediaStore
                    .getResizedImageUrl(context, object.getString("banner_url"),
                            NomRemoteMediaStore.ImageResizeMode.ZoomFaces, width, height,
                            NomRemoteMediaStore.ImageFormat.derived_from_url);
        } catch (MalformedURLException | JSONException ignore) {}
        return url;
    }

    public PostcardListViewModel getPostcards() {
        // Cached under the name "postcards" with the "id" key and CacheUpdate.Update; the creator
        // only supplies a new list when cacheObject calls it.
        return cacheObject("postcards", CacheUpdate.Update, "id",
                new CachedObjectCreator<PostcardListViewModel>() {
                    @Override
                    public PostcardListViewModel create() {
                        return new PostcardListViewModel();
                    }
                });
    }

    /**
     * Inner rather than static so its constructor can read the enclosing channel's id. It lists
     * the postcards that NomStoreFilter.channelPostcards matches for that id.
     */
    public class PostcardListViewModel extends FilteredListViewModel<PostcardViewModel> {
        public PostcardListViewModel() {
            super(ChannelViewModel.this.getId(), NomStoreFilter.channelPostcards);
        }

        @Override
        protected PostcardViewModel createViewModel(int itemId) {
            // Each id becomes a PostcardViewModel built from the id alone.
            return new PostcardViewModel(itemId);
        }

        /**
         * The set's own order is ignored: ids are copied into a new list and sorted descending, so
         * {3, 10, 7} becomes [10, 7, 3].
         */
        @Override
        protected List<Integer> orderItemIds(Set<Integer> itemIds) {
            // order and return ids
            ArrayList<Integer> orderedList = new ArrayList<>(itemIds);
            Collections.sort(orderedList, Collections.<Integer>reverseOrder());
            return orderedList;
        }
    }

    public ActiveChannelViewModel getActive() {
        // Cached under the name "active" and keyed on "id", in the same way as the postcard list.
        return cacheObject("active", CacheUpdate.Update, "id",
                new CachedObjectCreator<ActiveChannelViewModel>() {
                    @Override
                    public ActiveChannelViewModel create() {
                        return new ActiveChannelViewModel();
                    }
                });
    }

    /**
     * Shortcut through getActive(); it is null whenever the active record has no current story.
     */
    @Nullable
    public StoryViewModel getActiveStory() {
        return getActive().getCurrentStory();
    }

    /**
     * Reads the active_channels store record that shares this channel's id, which is kept apart
     * from the channel record itself.
     */
    public class ActiveChannelViewModel extends JSONViewModel {
        protected ActiveChannelViewModel() {
            super(ChannelViewModel.this.getId(), NomStore.active_channels);
        }

        // if there is no current story, returns 0
        int getCurrentStoryId() {
            // A value that is present but is not an integer makes getInt throw, and the swallowed
            // exception also ends at 0.
            try {
                if (!object.isNull("current_story_id")) {
                    return object.getInt("current_story_id");
                }
            } catch (JSONException ignore) {}
            return 0;
        }

        @Nullable
        public StoryViewModel getCurrentStory() {
            // The cached story is keyed on "current_story_id". When that key changes the cached
            // StoryViewModel is repointed at the new id. The result is null when the key is
            // missing or null.
            return cacheObject("currentStory", CacheUpdate.Update, "current_story_id",
                    new CachedObjectCreator<StoryViewModel>() {
                        @Override
                        public StoryViewModel create() {
                            StoryViewModel currentStory = null;
                            try {
                                // An absent or JSON null id gives a null story. A non-integer id
                                // throws JSONException, which is swallowed, so that also returns
                                // null.
                                currentStory = object.isNull("current_story_id") ? null :
                                        new StoryViewModel(object.getInt("current_story_id"));
                            } catch (JSONException ignore) {}
                            return currentStory;
                        }
                    });
        }

        /**
         * Fires the listener, under the given group, when current_story_id changes; that is the
         * same key that drives the cached story above.
         */
        public void onStoryChange(Object group, OnChangeListener listener) {
            onKeyChange(group, "current_story_id", listener);
        }
    }

    public AlertViewModel getAlerts() {
        // Cached under "alerts"; the AlertViewModel gets the channel id, not this object.
        return cacheObject("alerts", CacheUpdate.Update, "id",
                new CachedObjectCreator<AlertViewModel>() {
                    @Override
                    public AlertViewModel create() {
                        return new AlertViewModel(getId());
                    }
                });
    }

    /**
     * Calls the activities endpoint for this channel. On success it hands back this view model,
     * not the channel JSON in the response, and the error JSON is ignored. With a null listener
     * the request is still sent and its outcome is dropped.
     */
    public void refreshFromServer(final OnRefreshListener listener) {
        NomChannelApi channelApi = new NomChannelApi();
        channelApi.activities(getId(), new NomChannelApi.ChannelResponse() {
            @Override
            public void onResponse(boolean ok, JSONObject channel, JSONObject error) {
                // Both branches need a listener, so a null one makes the response a no-op.
                if (listener != null) {
                    if (ok) {
                        listener.onRefresh(ChannelViewModel.this);
                    } else {
                        listener.onRefreshFailed();
                    }
                }
            }
        }, new NomApi.NomErrorResponse() {
            @Override
            public void onErrorResponse(NomApiError error) {
                // Transport or API failures end the same way as a not-ok response.
                if (listener != null) {
                    listener.onRefreshFailed();
                }
            }
        });
    }

    /**
     * Adapter for Activity code. The Activity goes to OnUiListener, whose runOnUiThread the
     * overrides below use, and subclasses implement only the two onUi methods.
     */
    public abstract static class OnUiRefreshListener extends NomViewModel.OnUiListener
            implements OnRefreshListener {
        public abstract void onUiRefresh(ChannelViewModel channel);
        public abstract void onUiRefreshFailed();

        protected OnUiRefreshListener(Activity activity) {
            super(activity);
        }

        @Override
        public void onRefresh(final ChannelViewModel channel) {
            // The channel must be final for the anonymous Runnable to capture it. The onUi call
            // then runs later on the UI thread, not inside this call.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onUiRefresh(channel);
                }
            });
        }

        @Override
        public void onRefreshFailed() {
            // Failure gets the same hop to the UI thread, so both outcomes reach onUi methods on
            // one thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onUiRefreshFailed();
                }
            });
        }
    }

    /**
     * Called from the NomChannelApi response handlers on whatever thread those run; use
     * OnUiRefreshListener to touch views.
     */
    public interface OnRefreshListener {
        public void onRefresh(ChannelViewModel channel);
        public void onRefreshFailed();
    }

    /**
     * Posts media with a message, without a location. continueStory is a boxed Boolean and is
     * passed on as is, null included.
     */
    public void addPost(final int mediaId, final String message, final Boolean continueStory,
                        final String storyTitle, final OnPostListener listener) {
        NomChannelApi channelApi = new NomChannelApi();
        channelApi.addPost(getId(), mediaId, message, continueStory, storyTitle,
                new NomChannelApi.PostResponse() {
                    @Override
                    public void onResponse(boolean ok, JSONObject post, JSONObject error) {
                        if (ok) {
                            try {
                                // Wraps the returned post. If this constructor throws
                                // JSONException, the post is reported as failed even though the
                                // server answered ok.
                                PostcardViewModel postViewModel = new PostcardViewModel(post);
                                if (listener != null) {
                                    listener.onPost(ChannelViewModel.this, postViewModel);
                                }
                            } catch (JSONException ignore) {
                                if (listener != null) {
                                    listener.onPostFailed(ChannelViewModel.this);
                                }
                            }
                        } else {
                            // A not-ok server answer; the error JSON is not passed on.
                            if (listener != null) {
                                listener.onPostFailed(ChannelViewModel.this);
                            }
                        }
                    }
                }, new NomApi.NomErrorResponse() {
                    @Override
                    public void onErrorResponse(NomApiError error) {
                        // Transport or API errors give the same onPostFailed as a rejected post.
                        if (listener != null) {
                            listener.onPostFailed(ChannelViewModel.this);
                        }
                    }
                });
    }

    /**
     * Same as the other overload, plus eight location fields read from location in a fixed order.
     * They are read before any request, so a null location throws NullPointerException and nothing
     * is sent.
     */
    public void addPost(final int mediaId, final String message, final Boolean continueStory,
                        final String storyTitle, Location location, final OnPostListener listener) {
        NomChannelApi channelApi = new NomChannelApi();
        channelApi.addPost(getId(), mediaId, message, continueStory, storyTitle,
                location.latitude, location.longitude, location.altitude, location.location_name,
                location.location_id, location.location_service, location.service_id,
                new NomChannelApi.PostResponse() {
                    @Override
                    public void onResponse(boolean ok, JSONObject post, JSONObject error) {
                        if (ok) {
                            try {
                                // Same parsing rule as the other overload: a JSONException here
                                // turns an accepted post into onPostFailed.
                                PostcardViewModel postViewModel = new PostcardViewModel(post);
                                if (listener != null) {
                                    listener.onPost(ChannelViewModel.this, postViewModel);
                                }
                            } catch (JSONException ignore) {
                                if (listener != null) {
                                    listener.onPostFailed(ChannelViewModel.this);
                                }
                            }
                        } else {
                            // Not-ok answer, reported with no detail.
                            if (listener != null) {
                                listener.onPostFailed(ChannelViewModel.this);
                            }
                        }
                    }
                }, new NomApi.NomErrorResponse() {
                    @Override
                    public void onErrorResponse(NomApiError error) {
                        // Error path, same outcome as a not-ok answer.
                        if (listener != null) {
                            listener.onPostFailed(ChannelViewModel.this);
                        }
                    }
                });
    }

    /**
     * onPost gets the new PostcardViewModel built from the server's answer. Failure gets only the
     * channel, with no cause.
     */
    public interface OnPostListener {
        public void onPost(ChannelViewModel channel, PostcardViewModel postcard);
        public void onPostFailed(ChannelViewModel channel);
    }

    /**
     * Moves both post callbacks to the UI thread. The postcard is captured final for the Runnable.
     */
    public abstract static class OnUiPostListener extends NomViewModel.OnUiListener
            implements OnPostListener {
        public abstract void onUiPost(ChannelViewModel channel, PostcardViewModel postcard);
        public abstract void onUiPostFailed(ChannelViewModel channel);

        protected OnUiPostListener(Activity activity) {
            super(activity);
        }

        @Override
        public void onPost(final ChannelViewModel channel, final PostcardViewModel postcard) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Runs later on the UI thread, by which time the calling request has already
                    // returned.
                    onUiPost(channel, postcard);
                }
            });
        }

        @Override
        public void onPostFailed(final ChannelViewModel channel) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The failed case hops threads just like success, so UI code sees one thread.
                    onUiPostFailed(channel);
                }
            });
        }
    }

    public int getSubscribers() {
        // optInt yields 0 when the key is absent or not numeric, so 0 can also mean no data yet.
        return object.optInt("subscribers");
    }

    /**
     * Fires the listener under the given group when the subscribers key changes, for example after
     * a refresh updates the count.
     */
    public void onSubscribersChange(Object group, OnChangeListener listener) {
        onKeyChange(group, "subscribers", listener);
    }

    /**
     * With no current user it calls the listener with false right away and returns false.
     * Otherwise both the return value and the listener come from the user's subscriber rating for
     * this channel id.
     */
    public boolean hasSubscribed(CurrentUserViewModel currentUser, UserPropsViewModel.OnBooleanValueListener listener) {
        if (currentUser == null) {
            if (listener != null) {
                listener.onValue(false);
            }
            return false;
        } else {
            return currentUser.getProperties()
                    .getUserRating(UserPropsViewModel.RatingType.subscriber, NomReferenceType.channel, getId(), listener);
        }
    }

    public void onSubscribedChange(Object group, CurrentUserViewModel currentUser,
                                   OnChangeListener listener) {
        // With a null user nothing is registered and nothing is reported. The group is first
        // passed through getUserGroup together with the user.
        if (currentUser != null) {
            currentUser.getProperties().onUserRatingChange(getUserGroup(currentUser, group),
                    UserPropsViewModel.RatingType.subscriber, NomReferenceType.channel, getId(), listener);
        }
    }

    /**
     * Success reports true. No local field such as the subscriber count is changed here; any
     * update must come from elsewhere.
     */
    public void addSubscriber(final OnSubscriberListener listener) {
        NomChannelApi channelApi = new NomChannelApi();
        channelApi.addSubscriber(getId(), new NomChannelApi.ChannelResponse() {
            @Override
            public void onResponse(boolean ok, JSONObject channel, JSONObject error) {
                if (listener != null) {
                    if (ok) {
                        listener.onSubscriber(true, ChannelViewModel.this);
                    } else {
                        listener.onSubscriberFailed(ChannelViewModel.this);
                    }
                }
            }
        }, new NomApi.NomErrorResponse() {
            @Override
            public void onErrorResponse(NomApiError error) {
                if (listener != null) {
                    listener.onSubscriberFailed(ChannelViewModel.this);
                }
            }
        });
    }

    /**
     * Mirror of addSubscriber. Success reports false, meaning no longer subscribed, and the local
     * count is not touched.
     */
    public void removeSubscriber(final OnSubscriberListener listener) {
        NomChannelApi channelApi = new NomChannelApi();
        channelApi.removeSubscriber(getId(), new NomChannelApi.ChannelResponse() {
            @Override
            public void onResponse(boolean ok, JSONObject channel, JSONObject error) {
                if (listener != null) {
                    if (ok) {
                        listener.onSubscriber(false, ChannelViewModel.this);
                    } else {
                        listener.onSubscriberFailed(ChannelViewModel.this);
                    }
                }
            }
        }, new NomApi.NomErrorResponse() {
            @Override
            public void onErrorResponse(NomApiError error) {
                if (listener != null) {
                    listener.onSubscriberFailed(ChannelViewModel.this);
                }
            }
        });
    }

    /**
     * The flag tells which request succeeded: true from addSubscriber and false from
     * removeSubscriber. Failure does not say which.
     */
    public interface OnSubscriberListener {
        public void onSubscriber(boolean subscribed, ChannelViewModel channel);
        public void onSubscriberFailed(ChannelViewModel channel);
    }

    /**
     * Moves both subscriber callbacks to the UI thread. Values are captured final for the
     * Runnables.
     */
    public abstract static class OnUiSubscriberListener extends OnUiListener
            implements OnSubscriberListener {
        public abstract void onUiSubscriber(boolean subscribed, ChannelViewModel channel);
        public abstract void onUiSubscriberFailed(ChannelViewModel channel);

        protected OnUiSubscriberListener(Activity activity) {
            super(activity);
        }

        @Override
        public void onSubscriber(final boolean subscribed, final ChannelViewModel channel) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Runs on the UI thread after the response handler has returned.
                    onUiSubscriber(subscribed, channel);
                }
            });
        }

        @Override
        public void onSubscriberFailed(final ChannelViewModel channel) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The failed case hops to the UI thread just like success.
                    onUiSubscriberFailed(channel);
                }
            });
        }
    }

    /**
     * Each start or stop method reports its pair, so one OnActionListener can serve all six. For
     * example, a successful stopTyping calls onAction(this, typing, stopping).
     */
    public enum Action {viewing, typing, posting}
    public enum ActionState {starting, stopping}

    /**
     * Uses the addViewer endpoint, which differs from startViewing, and reports through
     * OnViewerListener with true on success.
     */
    public void addViewer(final OnViewerListener listener) {
        NomChannelApi channelApi = new NomChannelApi();
        channelApi.addViewer(getId(), new NomChannelApi.ChannelResponse() {
            @Override
            public void onResponse(boolean ok, JSONObject channel, JSONObject error) {
                if (listener != null) {
                    if (ok) {
                        listener.onViewer(true, ChannelViewModel.this);
                    } else {
                        listener.onViewerFailed(ChannelViewModel.this);
                    }
                }
            }
        }, new NomApi.NomErrorResponse() {
            @Override
            public void onErrorResponse(NomApiError error) {
                if (listener != null) {
                    listener.onViewerFailed(ChannelViewModel.this);
                }
            }
        });
    }

    /**
     * Mirror of addViewer through the removeViewer endpoint. Success reports false.
     */
    public void removeViewer(final OnViewerListener listener) {
        NomChannelApi channelApi = new NomChannelApi();
        channelApi.removeViewer(getId(), new NomChannelApi.ChannelResponse() {
            @Override
            public void onResponse(boolean ok, JSONObject channel, JSONObject error) {
                if (listener != null) {
                    if (ok) {
                        listener.onViewer(false, ChannelViewModel.this);
                    } else {
                        listener.onViewerFailed(ChannelViewModel.this);
                    }
                }
            }
        }, new NomApi.NomErrorResponse() {
            @Override
            public void onErrorResponse(NomApiError error) {
                if (listener != null) {
                    listener.onViewerFailed(ChannelViewModel.this);
                }
            }
        });
    }

    /**
     * The viewing flag is true from addViewer and false from removeViewer. Failure does not say
     * which call failed.
     */
    public interface OnViewerListener {
        public void onViewer(boolean viewing, ChannelViewModel channel);
        public void onViewerFailed(ChannelViewModel channel);
    }

    /**
     * Moves both viewer callbacks to the UI thread, like the other OnUi adapters.
     */
    public abstract static class OnUiViewerListener extends OnUiListener
            implements OnViewerListener {
        public abstract void onUiViewer(boolean viewing, ChannelViewModel channel);
        public abstract void onUiViewerFailed(ChannelViewModel channel);

        protected OnUiViewerListener(Activity activity) {
            super(activity);
        }

        @Override
        public void onViewer(final boolean viewing, final ChannelViewModel channel) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Runs later on the UI thread with the captured flag and channel.
                    onUiViewer(viewing, channel);
                }
            });
        }

        @Override
        public void onViewerFailed(final ChannelViewModel channel) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The failed case hops threads just like success.
                    onUiViewerFailed(channel);
                }
            });
        }
    }

    /**
     * Sends the start-viewing request. Every outcome, even failure, carries viewing and starting,
     * so the listener can tell it apart from the other five actions.
     */
    public void startViewing(final OnActionListener listener) {
        NomChannelApi channelApi = new NomChannelApi();
        channelApi.startViewing(getId(), new NomChannelApi.ChannelResponse() {
            @Override
            public void onResponse(boolean ok, JSONObject channel, JSONObject error) {
                if (ok) {
                    if (listener != null) {
                        listener.onAction(ChannelViewModel.this, Action.viewing, ActionState.starting);
                    }
                } else {
                    if (listener != null) {
                        listener.onActionFailed(ChannelViewModel.this, Action.viewing, ActionState.starting);
                    }
                }
            }
        }, new NomApi.NomErrorResponse() {
            @Override
            public void onErrorResponse(NomApiError error) {
                if (listener != null) {
                    listener.onActionFailed(ChannelViewModel.this, Action.viewing, ActionState.starting);
                }
            }
        });
    }

    /**
     * Same pattern with viewing and stopping. A not-ok answer and a transport error give the same
     * onActionFailed.
     */
    public void stopViewing(final OnActionListener listener) {
        NomChannelApi channelApi = new NomChannelApi();
        channelApi.stopViewing(getId(), new NomChannelApi.ChannelResponse() {
            @Override
            public void onResponse(boolean ok, JSONObject channel, JSONObject error) {
                if (ok) {
                    if (listener != null) {
                        listener.onAction(ChannelViewModel.this, Action.viewing, ActionState.stopping);
                    }
                } else {
                    if (listener != null) {
                        listener.onActionFailed(ChannelViewModel.this, Action.viewing, ActionState.stopping);
                    }
                }
            }
        }, new NomApi.NomErrorResponse() {
            @Override
            public void onErrorResponse(NomApiError error) {
                if (listener != null) {
                    listener.onActionFailed(ChannelViewModel.this, Action.viewing, ActionState.stopping);
                }
            }
        });
    }

    /**
     * Typing start, reported as typing and starting.
     */
    public void startTyping(final OnActionListener listener) {
        NomChannelApi channelApi = new NomChannelApi();
        channelApi.startTyping(getId(), new NomChannelApi.ChannelResponse() {
            @Override
            public void onResponse(boolean ok, JSONObject channel, JSONObject error) {
                if (ok) {
                    if (listener != null) {
                        listener.onAction(ChannelViewModel.this, Action.typing, ActionState.starting);
                    }
                } else {
                    if (listener != null) {
                        listener.onActionFailed(ChannelViewModel.this, Action.typing, ActionState.starting);
                    }
                }
            }
        }, new NomApi.NomErrorResponse() {
            @Override
            public void onErrorResponse(NomApiError error) {
                if (listener != null) {
                    listener.onActionFailed(ChannelViewModel.this, Action.typing, ActionState.starting);
                }
            }
        });
    }

    /**
     * Typing stop, reported as typing and stopping.
     */
    public void stopTyping(final OnActionListener listener) {
        NomChannelApi channelApi = new NomChannelApi();
        channelApi.stopTyping(getId(), new NomChannelApi.ChannelResponse() {
            @Override
            public void onResponse(boolean ok, JSONObject channel, JSONObject error) {
                if (ok) {
                    if (listener != null) {
                        listener.onAction(ChannelViewModel.this, Action.typing, ActionState.stopping);
                    }
                } else {
                    if (listener != null) {
                        listener.onActionFailed(ChannelViewModel.this, Action.typing, ActionState.stopping);
                    }
                }
            }
        }, new NomApi.NomErrorResponse() {
            @Override
            public void onErrorResponse(NomApiError error) {
                if (listener != null) {
                    listener.onActionFailed(ChannelViewModel.this, Action.typing, ActionState.stopping);
                }
            }
        });
    }

    /**
     * Posting start; separate from addPost, which sends the content.
     */
    public void startPosting(final OnActionListener listener) {
        NomChannelApi channelApi = new NomChannelApi();
        channelApi.startPosting(getId(), new NomChannelApi.ChannelResponse() {
            @Override
            public void onResponse(boolean ok, JSONObject channel, JSONObject error) {
                if (ok) {
                    if (listener != null) {
                        listener.onAction(ChannelViewModel.this, Action.posting, ActionState.starting);
                    }
                } else {
                    if (listener != null) {
                        listener.onActionFailed(ChannelViewModel.this, Action.posting, ActionState.starting);
                    }
                }
            }
        }, new NomApi.NomErrorResponse() {
            @Override
            public void onErrorResponse(NomApiError error) {
                if (listener != null) {
                    listener.onActionFailed(ChannelViewModel.this, Action.posting, ActionState.starting);
                }
            }
        });
    }

    /**
     * Posting stop, reported as posting and stopping.
     */
    public void stopPosting(final OnActionListener listener) {
        NomChannelApi channelApi = new NomChannelApi();
        channelApi.stopPosting(getId(), new NomChannelApi.ChannelResponse() {
            @Override
            public void onResponse(boolean ok, JSONObject channel, JSONObject error) {
                if (ok) {
                    if (listener != null) {
                        listener.onAction(ChannelViewModel.this, Action.posting, ActionState.stopping);
                    }
                } else {
                    if (listener != null) {
                        listener.onActionFailed(ChannelViewModel.this, Action.posting, ActionState.stopping);
                    }
                }
            }
        }, new NomApi.NomErrorResponse() {
            @Override
            public void onErrorResponse(NomApiError error) {
                if (listener != null) {
                    listener.onActionFailed(ChannelViewModel.this, Action.posting, ActionState.stopping);
                }
            }
        });
    }

    /**
     * The action and state say which request the callback belongs to. Failures carry no error
     * detail.
     */
    public interface OnActionListener {
        public void onAction(ChannelViewModel channel, Action action, ActionState actionState);
        public void onActionFailed(ChannelViewModel channel, Action action, ActionState actionState);
    }

    /**
     * Moves both action callbacks to the UI thread, passing action and state through unchanged.
     */
    public abstract static class OnUiActionListener extends OnUiListener implements OnActionListener {
        public abstract void onUiAction(ChannelViewModel channel, Action action, ActionState actionState);
        public abstract void onUiActionFailed(ChannelViewModel channel, Action action, ActionState actionState);

        protected OnUiActionListener(Activity activity) {
            super(activity);
        }

        @Override
        public void onAction(final ChannelViewModel channel, final Action action, final ActionState actionState) {
            // All three values are captured final so the Runnable can pass them to onUiAction.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onUiAction(channel, action, actionState);
                }
            });
        }

        @Override
        public void onActionFailed(final ChannelViewModel channel, final Action action, final ActionState actionState) {
            // The failed case hops to the UI thread with the same values.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onUiActionFailed(channel, action, actionState);
                }
            });
        }
    }
}

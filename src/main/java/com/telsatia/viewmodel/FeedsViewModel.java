/*
 * Presents one feed, live or trending, as a list of postcard view models backed by a named store
 * list. The constructor picks the store list for the feed and forwards the list's first-load and
 * change events as this model's own, so isLoaded and LIST subscribers follow the list.
 * refreshFromServer asks the feed API for up to DEFAULT_FEED_LIMIT postcards and reports success
 * or failure to an OnFeedsListener.
 */
package com.telsatia.viewmodel;

import android.app.Activity;

import com.telsatia.service.NomApi;
import com.telsatia.service.NomApiError;
import com.telsatia.service.NomFeedApi;
import com.telsatia.service.NomStoreList;

import org.json.JSONArray;
import org.json.JSONObject;

public class FeedsViewModel extends LocalViewModel {

    public enum Feed {
        live,
        trending,
    }

    public interface OnFeedsListener {
        void onFeeds(FeedsViewModel feeds);
        void onLoadFailed();
    }

    private boolean loaded;

    public final Feed feed;

    public static abstract class OnUiFeedsListener extends OnUiListener implements OnFeedsListener {
        protected OnUiFeedsListener(Activity activity) {
            super(activity);
        }

        public abstract void onUiFeeds(FeedsViewModel feeds);
        public abstract void onUiLoadFailed();

        @Override
        public void onFeeds(final FeedsViewModel feeds) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onUiFeeds(feeds);
                }
            });
        }

        @Override
        public void onLoadFailed() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onUiLoadFailed();
                }
            });
        }
    }

    private static NomStoreList storeListFromFeed(Feed feed) {
        NomStoreList list;
        // Trending reads from the trending store list; live and any other value read from
        // feed_postcards.
        switch (feed) {
            case trending:
                list = NomStoreList.trending;
                break;

            case live:
            default:
                list = NomStoreList.feed_postcards;
                break;
        }
        return list;
    }

    /**
     * loaded stays false until the postcard list reports its first load, independent of whether
     * refreshFromServer has answered. This model is passed as the listener group for both
     * registrations.
     */
    public FeedsViewModel(Feed feed) {
        super();

        this.feed = feed;
        loaded = false;

        this.postcards = new FeedPostcardsListViewModel(storeListFromFeed(feed));
        this.postcards.onFirstLoad(this, new OnChangeListener() {
            @Override
            public void onChange() {
                // The flag is set before notifyFirstLoad so handlers calling isLoaded see true.
                loaded = true;
                notifyFirstLoad();
            }
        });
        this.postcards.onChange(this, new OnChangeListener() {
            @Override
            public void onChange() {
                // Any postcard list change is re-announced under the LIST key, which is what
                // onChange subscribes to.
                FeedsViewModel.this.notifyChangeHandlers(LIST);
            }
        });
    }
    
    private static final String LIST = "LIST";
    public final FeedPostcardsListViewModel postcards;
    public class FeedPostcardsListViewModel extends NamedListViewModel<PostcardViewModel> {
        FeedPostcardsListViewModel(NomStoreList list_id) {
            super(list_id);
        }
        @Override
        protected PostcardViewModel createViewModel(int itemId) {
            return new PostcardViewModel(itemId);
        }
    }

    //
    // Public Methods
    //
    private static final int DEFAULT_FEED_LIMIT = 50;

    // Start loading feeds.
    public void refreshFromServer(final OnFeedsListener onFeedsListener) {
        // Only trending and live issue a request; the callback receives this model, not the
        // response arrays.
        NomFeedApi feedApi = new NomFeedApi();
        NomFeedApi.FeedResponse feedResponse = new NomFeedApi.FeedResponse() {
            @Override
            public void onResponse(boolean success, JSONArray feed_postcards_obj, JSONObject response) {
                if (onFeedsListener != null) {
                    if (success) {
                        onFeedsListener.onFeeds(FeedsViewModel.this);
                    } else {
                        onFeedsListener.onLoadFailed();
                    }
                }
            }
        };
        NomApi.NomErrorResponse errorResponse = new NomApi.NomErrorResponse() {
            @Override
            public void onErrorResponse(NomApiError error) {
                if (onFeedsListener != null) {
                    onFeedsListener.onLoadFailed();
                }
            }
        };
        if (feed == Feed.trending) {
            feedApi.trending(DEFAULT_FEED_LIMIT, feedResponse, errorResponse);
        } else if (feed == Feed.live) {
            feedApi.live(DEFAULT_FEED_LIMIT, feedResponse, errorResponse);
        }
    }

    public static void loadFeed(Feed feed, final OnFeedsListener onFeedsListener) {
        // The new model is not returned; a caller only receives it through onFeeds when the
        // request succeeds.
        FeedsViewModel feeds = new FeedsViewModel(feed);
        feeds.refreshFromServer(onFeedsListener);
    }

    @Override
    public boolean isLoaded() {
        return loaded;
    }

    /**
     * Subscribing through onChange binds to list changes (LIST) and passes true for callOnSetup.
     */
    @Override
    public void onChange(Object group, OnChangeListener listener) {
        onKeyChange(group, LIST, listener, true);
    }
}

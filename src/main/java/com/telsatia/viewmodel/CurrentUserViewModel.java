/*
 * Models the signed-in user, whose id comes from the application. On top of UserViewModel it adds
 * cached user properties and a cached notification list, and it can create a default channel
 * through the current user API. follow and unfollow are never sent and always report failure. The
 * nested NotificationListViewModel lists the user's notifications with the highest id first and
 * can be refreshed from the server. Each action reports to a listener interface, and each UI
 * variant reposts those callbacks onto an activity's UI thread.
 */
package com.telsatia.viewmodel;

import android.app.Activity;

import com.telsatia.nom.NomApplication;
import com.telsatia.service.NomApi;
import com.telsatia.service.NomApiError;
import com.telsatia.service.NomCurrentUserApi;
import com.telsatia.service.NomStoreFilter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class CurrentUserViewModel extends UserViewModel {
    /**
     * The constructor is private, so this factory is the only way to get an instance, using
     * app.getCurrentUserId().
     */
    public static CurrentUserViewModel createCurrentUser(NomApplication app) {
        return new CurrentUserViewModel(app.getCurrentUserId());
    }

    private CurrentUserViewModel(int id) {
        super(id);
    }

    public UserPropsViewModel getProperties() {
        // Properties are cached with CacheUpdate.Delete on the id field, while notifications use
        // CacheUpdate.Update.
        return cacheObject("properties", CacheUpdate.Delete, "id", new CachedObjectCreator<UserPropsViewModel>() {
            @Override
            public UserPropsViewModel create() {
                return new UserPropsViewModel(getId());
            }
        });
    }

    public NotificationListViewModel getNotifications() {
        return cacheObject("notifications", CacheUpdate.Update, "id", new CachedObjectCreator<NotificationListViewModel>() {
            @Override
            public NotificationListViewModel create() {
                return new NotificationListViewModel(getId());
            }
        });
    }

    /*****************************
     * Actions
     *****************************/
    public void createDefaultChannel(final OnCreateChannelListener listener) {
        NomCurrentUserApi currentUserApi = new NomCurrentUserApi();
        // A ChannelViewModel is built from channelJson only when updated is true, even if there is
        // no listener; updated false and a network error both end in onCreateChannelFailed.
        currentUserApi.createDefaultChannel(new NomCurrentUserApi.CreateChannelResponse() {
            @Override
            public void onResponse(boolean updated, JSONObject ownerJson, JSONObject channelJson, JSONObject json) {
                if (updated) {
                    ChannelViewModel channel = new ChannelViewModel(channelJson);
                    if (listener != null) {
                        listener.onCreateChannel(channel);
                    }
                } else {
                    if (listener != null) {
                        listener.onCreateChannelFailed();
                    }
                }
            }
        }, new NomApi.NomErrorResponse() {
            @Override
            public void onErrorResponse(NomApiError error) {
                if (listener != null) {
                    listener.onCreateChannelFailed();
                }
            }
        });
    }

    @Override
    public void follow(OnFollowListener listener) {
        // No request is sent and failure is reported at once; listener is called without a null
        // check, so it must not be null.
        listener.onFollowFailed(this);
    }
    @Override
    public void unfollow(OnFollowListener listener) {
        // Like follow, this reports failure at once and needs a non-null listener.
        listener.onFollowFailed(this);
    }

    /*****************************
     * Listeners
     *****************************/
    public interface OnCreateChannelListener {
        void onCreateChannel(ChannelViewModel channel);
        void onCreateChannelFailed();
    }

    /**
     * Reposts both channel callbacks onto the activity's UI thread so subclasses can touch views
     * in onUiCreateChannel and onUiCreateChannelFailed.
     */
    public static abstract class OnUiCreateChannelListener extends OnUiListener implements OnCreateChannelListener {
        protected OnUiCreateChannelListener(Activity activity) {
            super(activity);
        }
        @Override
        public void onCreateChannel(final ChannelViewModel channel) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onUiCreateChannel(channel);
                }
            });
        }
        @Override
        public void onCreateChannelFailed() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onUiCreateChannelFailed();
                }
            });
        }
        public abstract void onUiCreateChannel(ChannelViewModel channel);
        public abstract void onUiCreateChannelFailed();
    }

    /**
     * Filters the store with NomStoreFilter.userNotifications for the given user id; the overrides
     * below set the order of ids and build one NotificationViewModel per id.
     */
    public static class NotificationListViewModel extends FilteredListViewModel<NotificationViewModel> {
        public NotificationListViewModel(int userId) {
            super(userId, NomStoreFilter.userNotifications);
        }

        @Override
        protected List<Integer> orderItemIds(Set<Integer> items) {
            // A Set has no order, so the ids are copied into a list and sorted in descending
            // order, e.g. {3, 10, 7} becomes [10, 7, 3].
            ArrayList<Integer> itemIds = new ArrayList<>(items);
            Collections.sort(itemIds, Collections.reverseOrder());
            return itemIds;
        }

        @Override
        protected NotificationViewModel createViewModel(int id) {
            return new NotificationViewModel(id);
        }

        /**
         * The listener receives this list rather than the fetched JSON; updated false and a
         * network error both give onRefreshFailed, and a null listener drops the result.
         */
        public void refreshFromServer(final OnRefreshListener listener) {
            NomCurrentUserApi currentUserApi = new NomCurrentUserApi();
            currentUserApi.notifications(new NomCurrentUserApi.NotificationsResponse() {
                @Override
                public void onResponse(boolean updated, JSONArray json, JSONObject notificationsObject) {
                    if (listener != null) {
                        if (updated) {
                            listener.onRefresh(NotificationListViewModel.this);
                        } else {
                            listener.onRefreshFailed();
                        }
                    }
                }
            }, new NomApi.NomErrorResponse() {
                @Override
                public void onErrorResponse(NomApiError error) {
                    if (listener != null) {
                        listener.onRefreshFailed();
                    }
                }
            });

        }

        public interface OnRefreshListener {
            void onRefresh(NotificationListViewModel notifications);
            void onRefreshFailed();
        }

        /**
         * Like the other UI listeners, this reposts refresh results to the activity's UI thread
         * and leaves onUiRefresh and onUiRefreshFailed to subclasses.
         */
        public static abstract class OnUiRefreshListener extends OnUiListener implements OnRefreshListener {
            protected OnUiRefreshListener(Activity activity) {
                super(activity);
            }
            @Override
            public void onRefresh(final NotificationListViewModel notifications) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onUiRefresh(notifications);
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
            public abstract void onUiRefresh(NotificationListViewModel notifications);
            public abstract void onUiRefreshFailed();
        }
    }
}

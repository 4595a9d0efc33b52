/*
 * Wraps one activity's JSON object and reads its fields for display. The constructor reads the
 * one-letter "type" code, picks the matching NomStore and hands both to the superclass, whose
 * `object` the getters then read. Linked media, user, channel, story and location models are built
 * on demand through cacheObject, each tied to the key whose changes affect it. The onXChange
 * methods register listeners through onKeyChange on those same keys.
 */
package com.telsatia.viewmodel;

import android.support.annotation.Nullable;

import com.telsatia.service.NomStore;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class ActivityViewModel extends JSONWithUserPropsViewModel {

    /**
     * Maps the one-letter "type" code to an ActivityType, e.g. "C" gives chat. Any code other than
     * P, C, D, U or S yields null rather than an error, while a missing "type" key makes getString
     * throw JSONException.
     */
    static ActivityType getActivityType(JSONObject jsonActivity) throws JSONException {
        String activityType = jsonActivity.getString("type");
        ActivityType type;
        switch (activityType) {
            case "P":
                type = ActivityType.postcard;
                break;
            case "C":
                type = ActivityType.chat;
                break;
            case "D":
                type = ActivityType.display;
                break;
            case "U":
                type = ActivityType.user;
                break;
            case "S":
                type = ActivityType.system;
                break;
            default:
                type = null;
                break;
        }
        return type;
    }

    /**
     * Postcards, chats and displays each have their own store, while user and system activities
     * share the activities store. An unknown type, null, has no store.
     */
    static NomStore getActivityStore(ActivityType activityType) {
        // The check is needed because a switch on a null enum throws NullPointerException.
        if (activityType == null) {
            return null;
        }
        NomStore store;
        switch (activityType) {
            case postcard:
                store = NomStore.postcards;
                break;
            case chat:
                store = NomStore.chats;
                break;
            case display:
                store = NomStore.displays;
                break;
            case user:
            case system:
                store = NomStore.activities;
                break;
            default:
                store = null;
                break;
        }
        return store;
    }

    /**
     * The store comes from the JSON's own type code, so an unknown code passes a null store to the
     * superclass, and a missing "type" throws before super runs.
     */
    ActivityViewModel(JSONObject jsonActivity) throws JSONException {
        super(jsonActivity, getActivityStore(getActivityType(jsonActivity)));
    }

    /**
     * Used when only the id is known, so the caller must supply the store that holds the item.
     */
    ActivityViewModel(int activityId, NomStore store) {
        super(activityId, store);
    }

    public String getTitle() {
        // The isNull check returns Java null for a missing or JSON-null title, rather than
        // whatever optString would give for those cases.
        return object.isNull("title") ? null : object.optString("title");
    }

    public void onTitleChange(Object group, OnChangeListener listener) {
        onKeyChange(group, "title", listener);
    }

    public boolean hasMedia() {
        // optInt gives 0 for a missing or non-numeric media_id, so 0 means no media; for example,
        // media_id 42 gives true.
        return object.optInt("media_id") != 0;
    }

    public MediaViewModel getMedia() {
        // The model is built from the embedded "media" object and not looked up by media_id. A
        // JSON-null or malformed "media" yields null because the JSONException is swallowed.
        return cacheObject("media", CacheUpdate.Update, "media_id", new CachedObjectCreator<MediaViewModel>() {
            @Override
            public MediaViewModel create() {
                MediaViewModel model = null;
                try {
                    if (!object.isNull("media")) {
                        model = new MediaViewModel(object.getJSONObject("media"));
                    }
                } catch (JSONException e) {
                }
                return model;
            }
        });
    }

    public void onMediaChange(Object group, OnChangeListener listener) {
        onKeyChange(group, "media_id", listener);
    }

    public UserViewModel getUser() {
        // Only owner_id is read. A missing owner_id makes getInt throw, the exception is caught
        // and the result is null; getChannel and getStory below follow the same pattern with their
        // own id keys.
        return cacheObject("user", CacheUpdate.Update, "owner_id", new CachedObjectCreator<UserViewModel>() {
            @Override
            public UserViewModel create() {
                UserViewModel model = null;
                try {
                    int userId = object.getInt("owner_id");
                    model = new UserViewModel(userId);
                } catch (JSONException e) {
                }
                return model;
            }
        });
    }

    public ChannelViewModel getChannel() {
        return cacheObject("channel", CacheUpdate.Update, "channel_id", new CachedObjectCreator<ChannelViewModel>() {
            @Override
            public ChannelViewModel create() {
                ChannelViewModel model = null;
                try {
                    int channelId = object.getInt("channel_id");
                    model = new ChannelViewModel(channelId);
                } catch (JSONException e) {
                }
                return model;
            }
        });
    }

    public StoryViewModel getStory() {
        return cacheObject("story", CacheUpdate.Update, "story_id", new CachedObjectCreator<StoryViewModel>() {
            @Override
            public StoryViewModel create() {
                StoryViewModel model = null;
                try {
                    int storyId = object.getInt("story_id");
                    model = new StoryViewModel(storyId);
                } catch (JSONException e) {
                }
                return model;
            }
        });
    }

    @Nullable
    public Location getLocation() {
        // Unlike the other cached objects, this one passes CacheUpdate.Delete and is tied to the
        // "location" key itself rather than to an id key.
        return cacheObject("location", CacheUpdate.Delete, "location", new CachedObjectCreator<Location>() {
            @Override
            public Location create() {
                Location location = null;
                try {
                    if (!object.isNull("location")) {
                        location = new Location(object.getJSONObject("location"));
                    }
                } catch (JSONException e) {
                }
                return location;
            }
        });
    }

    public void onLocationChange(Object group, OnChangeListener listener) {
        onKeyChange(group, "location", listener);
    }

    public long getTimeCreatedMillis() {
        // optDouble gives NaN for a missing key, and NaN converts to 0 as a long. Fractions are
        // truncated, so 1500.9 becomes 1500.
        return Double.valueOf(object.optDouble("time_created")).longValue();
    }

    public long getOffsetMillis() {
        // Behaves like getTimeCreatedMillis: a missing key gives 0, and fractions are truncated
        // toward zero.
        return Double.valueOf(object.optDouble("offset_msec")).longValue();
    }

    public enum ActivityType {
        postcard, chat, display, user, system
    }
}

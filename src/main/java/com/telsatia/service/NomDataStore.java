/*
 * Keeps a process-wide, in-memory cache of JSON items from API responses, keyed by store type and
 * item id, along with derived indexes: per-key id sets (FilterGroup), per-key ordered id lists
 * (FilterListGroup), named id lists (StoreIdsList) and per-user property maps. processApiResponse
 * is where responses come in. It walks every top-level key, routes it to the matching store,
 * user_props, list, association or filter-list handler, and records each change in an Updates
 * collector. Only after all keys are written does it fire the collected notifications to
 * StoreListener and UserPropsListener objects, which observer maps hold weakly. All state lives in
 * static fields that synchronized accessors build lazily, and resetDataStore drops it so the next
 * access starts empty.
 */
package com.telsatia.service;

import android.annotation.SuppressLint;

import com.telsatia.util.NomLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NomDataStore {
    /**
     * Maps store type to item id to the latest JSON object. getDataStore fills it with one empty
     * map per NomStore except none, so a null lookup means the store is none or not a NomStore at
     * all.
     */
    private static HashMap<NomStore, HashMap<Integer, JSONObject>> dataStoreInstance = null;
    /**
     * Store types whose presence as a top-level response key makes processApiResponse ask the
     * NomActiveUpdater to refresh, before any listener is notified.
     */
    private static NomStore[] activeStoreNames = { NomStore.active_channels, NomStore.active_users, NomStore.active_visitors };
    /**
     * Created on first use by getActiveUpdater; resetDataStore leaves it untouched, so one
     * instance lives across resets.
     */
    private static NomActiveUpdater activeUpdaterInstance = null;
    /**
     * Maps store type to item id to listeners, where item id 0 holds listeners for the whole
     * store. Because listeners are WeakHashMap keys, one with no other strong reference can
     * disappear without being unregistered; the Boolean value carries no meaning.
     */
    private static HashMap<NomStore, HashMap<Integer, WeakHashMap<StoreListener, Boolean>>> dataStoreObservers = null;
    /**
     * Filter registry built by getDataFilters. Each FilterGroup also owns its references and
     * listeners, so dropping this field discards both.
     */
    private static HashMap<NomStoreFilter, FilterGroup> dataFiltersInstance = null;
    /**
     * Registry of ordered per-key lists built by getDataFilterLists; each FilterListGroup owns its
     * lists and listeners.
     */
    private static HashMap<NomStoreFilterList, FilterListGroup> dataFilterListsInstance = null;
    /**
     * Named id lists built by getStoreIdsList, each tied to the store its ids belong to.
     */
    private static HashMap<NomStoreList, StoreIdsList> dataListsInstance = null;
    /**
     * Listeners per named list, created only when someone registers.
     */
    private static HashMap<NomStoreList, WeakHashMap<StoreListener, Boolean>> dataListsObservers = null;
    /**
     * Maps user id to property name to value. A value can be a JSONArray, JSONObject, plain value
     * or null after a del update.
     */
    private static HashMap<Integer, HashMap<String, Object>> userPropsInstance = null;
    // user id -> property name -(if "" then watching all changes)-> observer map
    private static HashMap<Integer, HashMap<String, WeakHashMap<UserPropsListener, Boolean>>> userPropsObservers = null;

    /**
     * Callback for item, store-wide, filter and list changes. item_id is the changed item's id, 0
     * for a store-wide or list change, or the filter key id when a FilterGroup or FilterListGroup
     * makes the call.
     */
    public interface StoreListener {
        void updateData(NomStore store, int item_id);
    }

    /**
     * Returns the object as storeData last stored it. It is the cached instance itself, not a
     * copy. Returns null when the store has no map or the id was never stored.
     */
    public static JSONObject storeItemById(NomStore nomStore, int item_id) {
        HashMap<NomStore, HashMap<Integer, JSONObject>> dataMap = getDataStore();
        HashMap<Integer, JSONObject> store = dataMap.get(nomStore);
        return store != null ? store.get(item_id) : null;
    }

    /**
     * Returns the live map held by the cache, not a copy, so later responses change what the
     * caller sees. Returns null for NomStore.none.
     */
    public static Map<Integer, JSONObject> storeByName(NomStore nomStore) {
        HashMap<NomStore, HashMap<Integer, JSONObject>> dataMap = getDataStore();
        return dataMap.get(nomStore);
    }

    /**
     * Gives the ids of items that carried key_id in the filter's field; for example, channelShows
     * with key 4 yields the ids of shows whose channel_id was 4. Returns null when no such item
     * has arrived yet. The returned set is the group's own instance.
     */
    public static Set<Integer> storeListById(NomStoreFilter nomFilter, int key_id) {
        HashMap<NomStoreFilter, FilterGroup> filterGroups = getDataFilters();
        FilterGroup filterGroup = filterGroups.get(nomFilter);
        return filterGroup != null ? filterGroup.itemIdsByKey(key_id) : null;
    }

    /**
     * Returns null until the list's key has appeared in a response, because StoreIdsList starts
     * with a null idList. After that, each update refills the same ArrayList in place.
     */
    public static List<Integer> storeListByName(NomStoreList nomList) {
        StoreIdsList storeList = getStoreIdsList(nomList);
        return storeList != null ? storeList.idList : null;
    }

    /**
     * Each update replaces the whole ordered list for a key with a new ArrayList, so a list a
     * caller obtained earlier keeps its old contents.
     */
    public static List<Integer> storeOrderedListById(NomStoreFilterList nomFilterList, int key_id) {
        HashMap<NomStoreFilterList, FilterListGroup> filterGroups = getDataFilterLists();
        FilterListGroup filterGroup = filterGroups.get(nomFilterList);
        return filterGroup != null ? filterGroup.itemIdsByKey(key_id) : null;
    }

    /**
     * Picks the JSON field that holds an item's id: show_id for show_archive and video_token, id
     * for every other store, and an empty name for none. storeData and FilterGroup.insertReference
     * both read ids through this, so a store keyed by a different field has to be listed here.
     */
    public static String storeItemIdName(NomStore nomStore) {
        String item_id_name;
        switch(nomStore) {
            case show_archive:
            case video_token:
                item_id_name = "show_id";
                break;
            case none:
                item_id_name = "";
                break;
            default:
                item_id_name = "id";
                break;
        }
        return item_id_name;
    }

    /**
     * Tells which store a named list's ids refer to, so a caller can resolve each id with
     * storeItemById. Returns null for a list that is not registered.
     */
    public static NomStore storeListNomStore(NomStoreList nomList) {
        StoreIdsList storeList = getStoreIdsList(nomList);
        return storeList != null ? storeList.store : null;
    }

    /**
     * Returns the store a filter group indexes, or null for an unregistered filter.
     */
    public static NomStore storeFilterNomStore(NomStoreFilter nomFilter) {
        HashMap<NomStoreFilter, FilterGroup> filterGroups = getDataFilters();
        FilterGroup filterGroup = filterGroups.get(nomFilter);
        return filterGroup != null ? filterGroup.store : null;
    }

    /**
     * Returns the store whose ids a filter list holds, or null for an unregistered filter list.
     */
    public static NomStore storeFilterListNomStore(NomStoreFilterList nomFilterList) {
        HashMap<NomStoreFilterList, FilterListGroup> filterGroups = getDataFilterLists();
        FilterListGroup filterGroup = filterGroups.get(nomFilterList);
        return filterGroup != null ? filterGroup.store : null;
    }

    /**
     * Goes through getUserProps, so asking about an unknown user creates and keeps an empty map
     * for that id. A null result means the property is absent or was deleted, since a del update
     * stores null under the name.
     */
    public static Object userPropForUser(int user_id, String prop_name) {
        HashMap<String, Object> userProps = getUserProps(user_id);
        return userProps.get(prop_name);
    }

    /**
     * Empties and drops every cache, index, list and observer map, and the next accessor call
     * rebuilds them. All registered listeners are lost and must register again, including those
     * held inside filter groups. The active updater is not reset.
     */
    public static synchronized void resetDataStore() {
        if (dataStoreInstance != null) {
            dataStoreInstance.clear();
            dataStoreInstance = null;
        }
        if (dataStoreObservers != null) {
            dataStoreObservers.clear();
            dataStoreObservers = null;
        }
        if (dataFiltersInstance != null) {
            dataFiltersInstance.clear();
            dataFiltersInstance = null;
        }
        if (dataFilterListsInstance != null) {
            dataFilterListsInstance.clear();
            dataFilterListsInstance = null;
        }
        if (dataListsInstance != null) {
            dataListsInstance.clear();
            dataListsInstance = null;
        }
        if (dataListsObservers != null) {
            dataListsObservers.clear();
            dataListsObservers = null;
        }
        if (userPropsInstance != null) {
            userPropsInstance.clear();
            userPropsInstance = null;
        }
        if (userPropsObservers != null) {
            userPropsObservers.clear();
            userPropsObservers = null;
        }
    }

    @SuppressLint("UseSparseArrays")
    private static synchronized HashMap<NomStore, HashMap<Integer, JSONObject>> getDataStore() {
        // Prefills one empty map per store type. registerDataListener and processApiResponse can
        // then treat a missing entry as an unsupported store.
        if (dataStoreInstance == null) {
            dataStoreInstance = new HashMap<NomStore, HashMap<Integer, JSONObject>>();
            for (NomStore store : NomStore.values()) {
                if (store != NomStore.none) {
                    dataStoreInstance.put(store, new HashMap<Integer, JSONObject>());
                }
            }
        }
        return dataStoreInstance;
    }

    /**
     * Creates the per-store map even when get_or_create is false; only the per-item map is left
     * uncreated. In that case the result is null, which lets notifiers skip items nobody watches.
     */
    private static synchronized WeakHashMap<StoreListener, Boolean> getStoreObservers(NomStore nomStore, int item_id, boolean get_or_create) {
        if (dataStoreObservers == null) {
            dataStoreObservers = new HashMap<NomStore, HashMap<Integer, WeakHashMap<StoreListener, Boolean>>>();
        }
        HashMap<Integer, WeakHashMap<StoreListener, Boolean>> observers = dataStoreObservers.get(nomStore);
        if (observers == null) {
            observers = new HashMap<Integer, WeakHashMap<StoreListener, Boolean>>();
            dataStoreObservers.put(nomStore, observers);
        }
        WeakHashMap<StoreListener, Boolean> item_observers = observers.get(item_id);
        if (item_observers == null && get_or_create) {
            // 0 is for any items
            item_observers = new WeakHashMap<StoreListener, Boolean>();
            observers.put(item_id, item_observers);
        }
        return item_observers;
    }

    public static synchronized void registerDataListener(StoreListener listener, NomStore nomStore) {
        registerDataListener(listener, nomStore, 0);
    }
    /**
     * Registration does nothing for a store without a data map, that is NomStore.none, because
     * getDataStore never creates one for it. An item_id of 0 subscribes to every change in the
     * store.
     */
    public static synchronized void registerDataListener(StoreListener listener, NomStore nomStore, int item_id) {
        HashMap<NomStore, HashMap<Integer, JSONObject>> dataMap = getDataStore();
        HashMap<Integer, JSONObject> store = dataMap.get(nomStore);
        if (store != null) {
            WeakHashMap<StoreListener, Boolean> observers = getStoreObservers(nomStore, item_id, true);
            observers.put(listener, true);
        }
    }
    public static synchronized void unregisterDataListener(StoreListener listener, NomStore nomStore) {
        unregisterDataListener(listener, nomStore, 0);
    }
    /**
     * Passes get_or_create false, so removing a listener that was never added creates no empty
     * observer map.
     */
    public static synchronized void unregisterDataListener(StoreListener listener, NomStore nomStore, int item_id) {
        HashMap<NomStore, HashMap<Integer, JSONObject>> dataMap = getDataStore();
        HashMap<Integer, JSONObject> store = dataMap.get(nomStore);
        if (store != null) {
            WeakHashMap<StoreListener, Boolean> observers = getStoreObservers(nomStore, item_id, false);
            if (observers != null) {
                observers.remove(listener);
            }
        }
    }

    /**
     * Each group indexes one store by one numeric field. A store can appear in several groups: a
     * stored postcard passes through channelPostcards, showPostcards, schedulesPostcards and
     * storyPostcards, and is indexed by each whose field it carries.
     */
    @SuppressLint("UseSparseArrays")
    private static synchronized HashMap<NomStoreFilter, FilterGroup> getDataFilters() {
        if (dataFiltersInstance == null) {
            dataFiltersInstance = new HashMap<NomStoreFilter, FilterGroup>();
            dataFiltersInstance.put(NomStoreFilter.channelShows,       new FilterGroup(NomStore.shows,      "channel_id"));
            dataFiltersInstance.put(NomStoreFilter.channelSchedules,   new FilterGroup(NomStore.schedules,  "channel_id"));
            dataFiltersInstance.put(NomStoreFilter.channelPostcards,   new FilterGroup(NomStore.postcards,  "channel_id"));
            dataFiltersInstance.put(NomStoreFilter.channelChats,       new FilterGroup(NomStore.chats,      "channel_id"));
            dataFiltersInstance.put(NomStoreFilter.channelViewers,     new FilterGroup(NomStore.viewers,    "channel_id"));

            dataFiltersInstance.put(NomStoreFilter.showPostcards,      new FilterGroup(NomStore.postcards,  "show_id"));
            dataFiltersInstance.put(NomStoreFilter.showChats,          new FilterGroup(NomStore.chats,      "show_id"));
            dataFiltersInstance.put(NomStoreFilter.showDisplays,       new FilterGroup(NomStore.displays,   "show_id"));
            dataFiltersInstance.put(NomStoreFilter.showViewers,        new FilterGroup(NomStore.viewers,    "show_id"));

            dataFiltersInstance.put(NomStoreFilter.userMedia,          new FilterGroup(NomStore.media,      "owner_id"));
            dataFiltersInstance.put(NomStoreFilter.userChannels,       new FilterGroup(NomStore.channels,   "owner_id"));

            dataFiltersInstance.put(NomStoreFilter.schedulesPostcards, new FilterGroup(NomStore.postcards,  "schedule_id"));

            dataFiltersInstance.put(NomStoreFilter.activityComments,   new FilterGroup(NomStore.comments,   "activity_id"));
            dataFiltersInstance.put(NomStoreFilter.activityAddlMedia,  new FilterGroup(NomStore.addl_media, "activity_id"));

            dataFiltersInstance.put(NomStoreFilter.userNotifications,  new FilterGroup(NomStore.notifications,  "user_id"));

            dataFiltersInstance.put(NomStoreFilter.storyPostcards,     new FilterGroup(NomStore.postcards,       "story_id"));
        }
        return dataFiltersInstance;
    }

    /**
     * key_id picks the field value to watch, such as a channel id for channelShows. Listeners
     * receive updateData(store, key_id) when an item with that value arrives.
     */
    public static synchronized void registerDataFilterListener(StoreListener listener, NomStoreFilter nomFilter, int key_id) {
        HashMap<NomStoreFilter, FilterGroup> filterGroups = getDataFilters();
        FilterGroup filterGroup = filterGroups.get(nomFilter);
        if (filterGroup != null) {
            filterGroup.addListener(listener, key_id);
        }
    }

    public static synchronized void unregisterDataFilterListener(StoreListener listener, NomStoreFilter nomFilter, int key_id) {
        HashMap<NomStoreFilter, FilterGroup> filterGroups = getDataFilters();
        FilterGroup filterGroup = filterGroups.get(nomFilter);
        if (filterGroup != null) {
            filterGroup.removeListener(listener, key_id);
        }
    }

    /**
     * Every related_stories group keys on story_id and reads its ordered ids from a stories array;
     * recent_locations and recent_stories key on user_id instead.
     */
    @SuppressLint("UseSparseArrays")
    private static synchronized HashMap<NomStoreFilterList, FilterListGroup> getDataFilterLists() {
        if (dataFilterListsInstance == null) {
            dataFilterListsInstance = new HashMap<NomStoreFilterList, FilterListGroup>();
            dataFilterListsInstance.put(NomStoreFilterList.recent_locations,
                    new FilterListGroup(NomStoreFilterList.recent_locations,
                                        NomStore.locations, "user_id", "locations"));
            dataFilterListsInstance.put(NomStoreFilterList.recent_stories,
                    new FilterListGroup(NomStoreFilterList.recent_stories,
                                        NomStore.stories, "user_id", "stories"));
            dataFilterListsInstance.put(NomStoreFilterList.related_stories_by_owner,
                    new FilterListGroup(NomStoreFilterList.related_stories_by_owner,
                            NomStore.stories, "story_id", "stories"));
            dataFilterListsInstance.put(NomStoreFilterList.related_stories_by_hearts,
                    new FilterListGroup(NomStoreFilterList.related_stories_by_hearts,
                            NomStore.stories, "story_id", "stories"));
            dataFilterListsInstance.put(NomStoreFilterList.related_stories_by_views,
                    new FilterListGroup(NomStoreFilterList.related_stories_by_views,
                            NomStore.stories, "story_id", "stories"));
            dataFilterListsInstance.put(NomStoreFilterList.related_stories_by_location,
                    new FilterListGroup(NomStoreFilterList.related_stories_by_location,
                            NomStore.stories, "story_id", "stories"));
        }
        return dataFilterListsInstance;
    }

    /**
     * key_id is the filterKey value whose ordered list the listener follows.
     */
    public static synchronized void registerDataFilterListListener(StoreListener listener, NomStoreFilterList nomFilterList, int key_id) {
        HashMap<NomStoreFilterList, FilterListGroup> filterGroups = getDataFilterLists();
        FilterListGroup filterGroup = filterGroups.get(nomFilterList);
        if (filterGroup != null) {
            filterGroup.addListener(listener, key_id);
        }
    }

    public static synchronized void unregisterDataFilterListListener(StoreListener listener, NomStoreFilterList nomFilterList, int key_id) {
        HashMap<NomStoreFilterList, FilterListGroup> filterGroups = getDataFilterLists();
        FilterListGroup filterGroup = filterGroups.get(nomFilterList);
        if (filterGroup != null) {
            filterGroup.removeListener(listener, key_id);
        }
    }

    /**
     * Builds the registry of named lists on the first call. Returns null for a list not registered
     * here, and processApiResponse then skips that key.
     */
    private static synchronized StoreIdsList getStoreIdsList(NomStoreList nomList) {
        if (dataListsInstance == null) {
            dataListsInstance = new HashMap<NomStoreList, StoreIdsList>();
            dataListsInstance.put(NomStoreList.owned_channels, new StoreIdsList(NomStore.channels));
            dataListsInstance.put(NomStoreList.editor_channels, new StoreIdsList(NomStore.channels));
            dataListsInstance.put(NomStoreList.post_channels, new StoreIdsList(NomStore.channels));
            dataListsInstance.put(NomStoreList.createshow_channels, new StoreIdsList(NomStore.channels));
            dataListsInstance.put(NomStoreList.nomcasts, new StoreIdsList(NomStore.shows));
            dataListsInstance.put(NomStoreList.upcoming_schedules, new StoreIdsList(NomStore.schedules));
            dataListsInstance.put(NomStoreList.preferred_channels, new StoreIdsList(NomStore.channels));
            dataListsInstance.put(NomStoreList.subscribed_channels, new StoreIdsList(NomStore.channels));
            dataListsInstance.put(NomStoreList.viewed_channels, new StoreIdsList(NomStore.channels));
            dataListsInstance.put(NomStoreList.preferred_postcards, new StoreIdsList(NomStore.postcards));
            dataListsInstance.put(NomStoreList.feed_postcard_ids, new StoreIdsList(NomStore.postcards));
            dataListsInstance.put(NomStoreList.preferred_schedule_postcards, new StoreIdsList(NomStore.postcards));
            dataListsInstance.put(NomStoreList.preferred_image_video_postcards, new StoreIdsList(NomStore.postcards));
            dataListsInstance.put(NomStoreList.feed_nomcasts, new StoreIdsList(NomStore.shows));
            dataListsInstance.put(NomStoreList.feed_postcards, new StoreIdsList(NomStore.postcards));
            dataListsInstance.put(NomStoreList.feed_subscribed_nomcasts, new StoreIdsList(NomStore.shows));
            dataListsInstance.put(NomStoreList.feed_subscribed_postcards, new StoreIdsList(NomStore.postcards));
            dataListsInstance.put(NomStoreList.trending, new StoreIdsList(NomStore.postcards));
        }
        StoreIdsList storeIds = dataListsInstance.get(nomList);
        return storeIds;
    }

    /**
     * Returns null when get_or_create is false and nobody has registered, so StoreListUpdates can
     * skip the list.
     */
    private static synchronized WeakHashMap<StoreListener, Boolean> getDataListObservers(NomStoreList nomList, boolean get_or_create) {
        if (dataListsObservers == null) {
            dataListsObservers = new HashMap<NomStoreList, WeakHashMap<StoreListener, Boolean>>();
        }
        WeakHashMap<StoreListener, Boolean> observers = dataListsObservers.get(nomList);
        if (observers == null && get_or_create) {
            observers = new WeakHashMap<StoreListener, Boolean>();
            dataListsObservers.put(nomList, observers);
        }
        return observers;
    }

    /**
     * Listeners get updateData with the list's store and id 0 whenever a response replaces that
     * list.
     */
    public static synchronized void registerDataListListener(StoreListener listener, NomStoreList nomList) {
        WeakHashMap<StoreListener, Boolean> observers = getDataListObservers(nomList, true);
        observers.put(listener, true);
    }

    public static synchronized void unregisterDataListListener(StoreListener listener, NomStoreList nomList) {
        WeakHashMap<StoreListener, Boolean> observers = getDataListObservers(nomList, false);
        if (observers != null) {
            observers.remove(listener);
        }
    }

    /**
     * Creates and keeps an empty map for any user id not seen before, so it never returns null.
     */
    @SuppressLint("UseSparseArrays")
    private static synchronized HashMap<String, Object> getUserProps(int user_id) {
        if (userPropsInstance == null) {
            userPropsInstance = new HashMap<Integer, HashMap<String, Object>>();
        }
        HashMap<String, Object> userProps = userPropsInstance.get(user_id);
        if (userProps == null) {
            userProps = new HashMap<String, Object>();
            userPropsInstance.put(user_id, userProps);
        }
        return userProps;
    }

    /**
     * The name "" holds listeners for all of a user's properties. As in getStoreObservers, the
     * per-user map is created even when get_or_create is false.
     */
    private static synchronized WeakHashMap<UserPropsListener, Boolean> getUserPropsObservers(int user_id, String name, boolean get_or_create) {
        if (userPropsObservers == null) {
            userPropsObservers = new HashMap<Integer, HashMap<String, WeakHashMap<UserPropsListener, Boolean>>>();
        }
        HashMap<String, WeakHashMap<UserPropsListener, Boolean>> user_observers = userPropsObservers.get(user_id);
        if (user_observers == null) {
            user_observers = new HashMap<String, WeakHashMap<UserPropsListener, Boolean>>();
            userPropsObservers.put(user_id, user_observers);
        }
        WeakHashMap<UserPropsListener, Boolean> prop_observers = user_observers.get(name);
        if (prop_observers == null && get_or_create) {
            prop_observers = new WeakHashMap<UserPropsListener, Boolean>();
            user_observers.put(name, prop_observers);
        }
        return prop_observers;
    }

    /**
     * Watching all properties uses the name "". Such listeners get updateUserProperty with a null
     * key once per response that changed any property of the user.
     */
    public static synchronized void registerUserPropsListener(UserPropsListener listener, int user_id) {
        registerUserPropsListener(listener, user_id, "");
    }
    public static synchronized void registerUserPropsListener(UserPropsListener listener, int user_id, String name) {
        WeakHashMap<UserPropsListener, Boolean> observers = getUserPropsObservers(user_id, name, true);
        observers.put(listener, true);
    }
    public static synchronized void unregisterUserPropsListener(UserPropsListener listener, int user_id) {
        unregisterUserPropsListener(listener, user_id, "");
    }
    public static synchronized void unregisterUserPropsListener(UserPropsListener listener, int user_id, String name) {
        WeakHashMap<UserPropsListener, Boolean> observers = getUserPropsObservers(user_id, name, false);
        if (observers != null) {
            observers.remove(listener);
        }
    }

    /**
     * key is the name of the changed property, or null for listeners registered on all properties.
     */
    public interface UserPropsListener {
        void updateUserProperty(int user_id, String key);
    }

    /**
     * Creates the single updater lazily and reuses it for every later response.
     */
    private static synchronized NomActiveUpdater getActiveUpdater() {
        if (activeUpdaterInstance == null) {
            activeUpdaterInstance = new NomActiveUpdater();
        }
        return activeUpdaterInstance;
    }

    /**
     * Tries each key in a fixed order: a NomStore with a data map, then user_props, a
     * NomStoreList, a NomStoreAssociation and a NomStoreFilterList. The first match wins, and a
     * key matching none is ignored. Data is written as it is read, but notifications wait until
     * every key is handled, so listeners only run once the whole response is in the caches.
     */
    public static void processApiResponse(JSONObject jData) {
        HashMap<NomStore, HashMap<Integer, JSONObject>> dataMap = getDataStore();
        Iterator<?> keys = jData.keys();

        // One collector per kind of change. Each gathers ids into sets, so an item that appears
        // twice in a response produces a single notification.
        DataStoreUpdates dataStoreUpdates = new DataStoreUpdates();
        FilterUpdates filterUpdates = new FilterUpdates();
        FilterListUpdates filterListUpdates = new FilterListUpdates();
        StoreListUpdates storeListUpdates = new StoreListUpdates();
        UserPropUpdates userPropUpdates = new UserPropUpdates();

        while (keys.hasNext()) {
            String key = (String)keys.next();
            NomStore nStore = NomStore.fromString(key);
            HashMap<Integer, JSONObject> store = dataMap.get(nStore);
            // dataMap.get accepts the null that an unknown key gives, so both results are checked
            // together here.
            if (nStore != null && store != null) {
                JSONArray jsonArray = jData.optJSONArray(key);
                if (jsonArray != null) {
                    int sz = jsonArray.length();
                    for (int ndx = 0; ndx < sz; ++ndx) {
                        JSONObject jItem = jsonArray.optJSONObject(ndx);
                        if (jItem != null) {
                            // storeData returns 0 for an item without a positive id. Such an item
                            // is neither stored nor indexed, and it triggers no notification.
                            int item_id = storeData(nStore, store, jItem);
                            if (item_id != 0) {
                                dataStoreUpdates.addUpdate(nStore, item_id);
                                // Filter groups see the item as received, not the object storeData
                                // merged. An __update__ item therefore indexes only by the fields
                                // it carries itself.
                                processDataFilters(filterUpdates, nStore, jItem);
                            }
                        }
                    }
                }
            }
            else if (key.equals("user_props")) {
                // Each array entry is one user's property object; entries that are not objects are
                // skipped.
                JSONArray jsonArray = jData.optJSONArray("user_props");
                if (jsonArray != null) {
                    int sz = jsonArray.length();
                    for (int ndx = 0; ndx < sz; ++ndx) {
                        JSONObject jProps = jsonArray.optJSONObject(ndx);
                        if (jProps != null) {
                            updateUserProps(userPropUpdates, jProps);
                        }
                    }
                }
            }
            else if (NomStoreList.fromString(key) != null) {
                // The array replaces the list's contents entirely, and the list's listeners are
                // told after the loop.
                NomStoreList nList = NomStoreList.fromString(key);
                JSONArray jsonArray = jData.optJSONArray(key);
                if (jsonArray != null) {
                    StoreIdsList storeIds = getStoreIdsList(nList);
                    if (storeIds != null) {
                        storeIds.updateIds(jsonArray);
                        storeListUpdates.addUpdate(nList);
                    }
                }
            }
            else if (NomStoreAssociation.fromString(key) != null) {
                NomStoreAssociation nAssociation = NomStoreAssociation.fromString(key);
                JSONArray jsonArray = jData.optJSONArray(key);
                // Indexes the entries into filter groups built for this association. The entries
                // are not written to the data caches.
                processAssociationFilters(filterUpdates, nAssociation, jsonArray);
            }
            else if (NomStoreFilterList.fromString(key) != null) {
                NomStoreFilterList nFilterList = NomStoreFilterList.fromString(key);
                JSONArray jsonArray = jData.optJSONArray(key);
                // Each entry that carries a key and an id array replaces that key's ordered list
                // in the matching group.
                processListFilters(filterListUpdates, nFilterList, jsonArray);
            }
        }

        // process updates for active objects
        boolean updateActiveObjects = false;
        // Checks only whether the key names are present, so even an empty array under one of these
        // keys triggers the refresh.
        for (NomStore nStore : activeStoreNames) {
            if (jData.has(nStore.name())) {
                updateActiveObjects = true;
                break;
            }
        }
        if (updateActiveObjects) {
            getActiveUpdater().updateActiveObjects();
        }

        // Notifies in this order: stores, filter groups, filter lists, named lists, then user
        // properties. A listener registered for several kinds can be called more than once for one
        // response.
        dataStoreUpdates.notifyChanged();
        filterUpdates.notifyChanged();
        filterListUpdates.notifyChanged();
        storeListUpdates.notifyChanged();
        userPropUpdates.notifyChanged();
    }

    /**
     * Without an __update__ field, the item replaces any cached object under its id. With one, the
     * cached fields are copied, the new top-level fields are laid over them, and each object
     * inside __update__ is merged one level deep into the field of the same name. Example: cached
     * {"id":5,"stats":{"views":3,"hearts":1}} and incoming
     * {"id":5,"__update__":{"stats":{"views":4}}} give {"id":5,"stats":{"views":4,"hearts":1}}.
     */
    static int storeData(NomStore nStore, HashMap<Integer, JSONObject> store, JSONObject jItem) {
        if (nStore != null && store != null && jItem != null) {
            String item_id_name = storeItemIdName(nStore);
            // optInt yields 0 when the id field is missing or not numeric, so such items skip to
            // the final return 0.
            final int item_id = jItem.optInt(item_id_name);
            if (item_id > 0) {
                if (jItem.has("__update__")) {
                    // Building a new object leaves the previously cached instance unchanged, so
                    // anyone holding it from storeItemById still sees the earlier values.
                    JSONObject jMerged = new JSONObject();
                    JSONObject jStored = store.get(item_id);
                    if (jStored != null) {
                        Iterator keys = jStored.keys();
                        while (keys.hasNext()) {
                            String key = (String)keys.next();
                            try {
                                jMerged.put(key, jStored.get(key));
                            } catch (JSONException je) {
                                jMerged.remove(key);
                            }
                        }
                    }
                    // Incoming fields override cached ones. __update__ is left out, so it is never
                    // stored.
                    Iterator keys = jItem.keys();
                    while (keys.hasNext()) {
                        String key = (String)keys.next();
                        if (!key.equals("__update__")) {
                            try {
                                jMerged.put(key, jItem.get(key));
                            } catch (JSONException je) {
                                jMerged.remove(key);
                            }
                        }
                    }
                    try {
                        JSONObject jupdates = jItem.getJSONObject("__update__");
                        keys = jupdates.keys();
                        while(keys.hasNext()) {
                            String key = (String)keys.next();
                            JSONObject jdatadelta = jupdates.getJSONObject(key);
                            if (jMerged.has(key)) {
                                // Copies the nested object through its string form before applying
                                // the delta, so the cached nested object is not changed in place.
                                // Delta keys overwrite keys of the same name; all other keys keep
                                // their cached values.
                                JSONObject jmdata = new JSONObject(jMerged.getJSONObject(key).toString());
                                Iterator subkeys = jdatadelta.keys();
                                while (subkeys.hasNext()) {
                                    String subkey = (String) subkeys.next();
                                    jmdata.put(subkey, jdatadelta.get(subkey));
                                }
                                jMerged.put(key, jmdata);
                            }
                            else {
                                // A field missing from the merged data takes the delta object as
                                // it is.
                                jMerged.put(key, jdatadelta);
                            }
                        }
                    }
                    catch (JSONException nje) {
                        // A failure, such as a delta that is not an object, stops the remaining
                        // __update__ entries. The object merged so far is still stored below.
                        NomLog.d("NomDataStore", "storeData __update__ exceptions: " + nje.toString());
                    }

                    store.put(item_id, jMerged);
                }
                else {
                    store.put(item_id, jItem);
                }
                return item_id;
            }
        }
        return 0;
    }

    /**
     * A group returns a positive key only when it indexes this store and the item carries a
     * positive value in the group's key field. That key becomes a pending filter notification.
     */
    static void processDataFilters(FilterUpdates filterUpdates, NomStore nStore, JSONObject jItem) {
        HashMap<NomStoreFilter, FilterGroup> filters = getDataFilters();
        for (FilterGroup filter : filters.values()) {
            int key_id = filter.filterJSONData(nStore, jItem);
            if (key_id > 0) {
                filterUpdates.addUpdate(filter, key_id);
            }
        }
    }

    /**
     * Only groups built with the association constructor can match, because the store constructor
     * sets association to null. Every object in the array is offered to each matching group.
     */
    static void processAssociationFilters(FilterUpdates filterUpdates, NomStoreAssociation nAssociation, JSONArray jsonArray) {
        HashMap<NomStoreFilter, FilterGroup> filters = getDataFilters();
        final int len = jsonArray.length();
        if (len > 0) {
            for (FilterGroup filter : filters.values()) {
                if (filter.association == nAssociation) {
                    for (int ndx = 0; ndx < len; ++ndx) {
                        JSONObject jItem = jsonArray.optJSONObject(ndx);
                        if (jItem != null) {
                            int key_id = filter.filterJSONData(nAssociation, jItem);
                            if (key_id > 0) {
                                filterUpdates.addUpdate(filter, key_id);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Finds the group registered for this filter list and gives it each object in the array. Each
     * object with a positive key and an array under the group's list field replaces that key's
     * ordered list.
     */
    static void processListFilters(FilterListUpdates filterUpdates, NomStoreFilterList nList, JSONArray jsonArray) {
        HashMap<NomStoreFilterList, FilterListGroup> filterLists = getDataFilterLists();
        final int len = jsonArray.length();
        if (len > 0) {
            for (FilterListGroup filterList : filterLists.values()) {
                if (filterList.list == nList) {
                    for (int ndx = 0; ndx < len; ++ndx) {
                        JSONObject jItem = jsonArray.optJSONObject(ndx);
                        if (jItem != null) {
                            int key_id = filterList.filterJSONData(nList, jItem);
                            if (key_id > 0) {
                                filterUpdates.addUpdate(filterList, key_id);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Files property data under the object's id, but applies values only when id equals owner_id;
     * otherwise only the id entry is seeded. Each field whose value is an object with an update
     * mode changes one property. append adds array elements to the stored array, update
     * shallow-merges into the stored object, del stores null, and any other mode stores value as
     * it is. Example: stored tags [1,2] with {"tags":{"update":"append","value":[3]}} become
     * [1,2,3].
     */
    static void updateUserProps(UserPropUpdates userPropUpdates, JSONObject jPropData) {
        if (jPropData != null) {
            // optInt gives 0 for a missing field, so an object lacking both id and owner_id is
            // filed under user 0 and passes the ownership check.
            final int props_user_id = jPropData.optInt("id");
            final int props_owner_id = jPropData.optInt("owner_id");
            HashMap<String, Object> userProps = getUserProps(props_user_id);
            // Seeds the id property once, so each user's map records its own id.
            if (!userProps.containsKey("id")) {
                userProps.put("id", new Integer(props_user_id));
            }

            // only process values if owned by user
            if (props_user_id == props_owner_id) {
                Iterator keys = jPropData.keys();
                while (keys.hasNext()) {
                    try {
                        String key = (String) keys.next();
                        JSONObject jItem = jPropData.optJSONObject(key);
                        if (jItem != null && jItem.has("update")) {
                            // parse updated value, if values are present
                            String value_update = jItem.getString("update");
                            if (value_update.equals("append")) {
                                JSONArray jValue = jItem.getJSONArray("value");
                                // Extends the stored array in place. A stored value that is not a
                                // JSONArray throws a ClassCastException, caught below, which
                                // leaves that property unchanged.
                                JSONArray userValue = (JSONArray) userProps.get(key);
                                if (jValue != null) {
                                    if (userValue == null) {
                                        userProps.put(key, jValue);
                                    } else {
                                        for (int ndx = 0; ndx < jValue.length(); ++ndx) {
                                            userValue.put(jValue.opt(ndx));
                                        }
                                        userProps.put(key, userValue);
                                    }
                                }
                            } else if (value_update.equals("update")) {
                                JSONObject jValue = jItem.getJSONObject("value");
                                JSONObject userValue = (JSONObject) userProps.get(key);
                                if (jValue != null) {
                                    if (userValue == null) {
                                        userProps.put(key, jValue);
                                    } else {
                                        // Incoming keys overwrite keys of the same name in the
                                        // stored object; other stored keys remain.
                                        Iterator valueKeys = jValue.keys();
                                        while (valueKeys.hasNext()) {
                                            String valueKey = (String) valueKeys.next();
                                            userValue.put(valueKey, jValue.get(valueKey));
                                        }
                                        userProps.put(key, userValue);
                                    }
                                }
                            }
                            else if (value_update.equals("del")) {
                                // The name stays in the map with a null value, so containsKey
                                // still finds it.
                                userProps.put(key, null);
                            } else {
                                userProps.put(key, jItem.get("value"));
                            }

                            // user properties updated
                            userPropUpdates.addUpdate(props_user_id, key);
                        }
                    } catch (Exception e) {
                        // A failure affects only the current key. Because addUpdate comes after
                        // the change, a failed property gets no notification, and the loop moves
                        // on to the next key.
                        NomLog.d("NomDataStore", "UPDATE PROPS EXCEPTION: " + e.toString());
                    }
                }
            }
        }
    }

    // collected updates, notified once the whole response has been processed
    private interface DelayedNotifier {
        void notifyChanged();
    }

    /**
     * Collects changed item ids per store during a response. notifyChanged calls each item's
     * listeners with its id, then the store-wide listeners once per store with id 0. Example:
     * shows items 7 and 9 give listeners of 7 the call (shows, 7), listeners of 9 the call (shows,
     * 9), and store-wide listeners a single (shows, 0).
     */
    private static class DataStoreUpdates implements DelayedNotifier {
        HashMap<NomStore, HashSet<Integer>> dataStoreUpdates;

        DataStoreUpdates() {
            dataStoreUpdates = new HashMap<NomStore, HashSet<Integer>>();
        }

        void addUpdate(NomStore store, int item_id) {
            HashSet<Integer> item_ids = dataStoreUpdates.get(store);
            if (item_ids == null) {
                item_ids = new HashSet<Integer>();
                dataStoreUpdates.put(store, item_ids);
            }
            item_ids.add(item_id);
        }

        public void notifyChanged() {
            for (Map.Entry<NomStore, HashSet<Integer>> entry : dataStoreUpdates.entrySet()) {
                NomStore store = entry.getKey();
                HashSet<Integer> item_ids = entry.getValue();
                for (int item_id : item_ids) {
                    WeakHashMap<StoreListener, Boolean> observers = getStoreObservers(store, item_id, false);
                    if (observers != null) {
                        // Listeners are called from a copy of the WeakHashMap's key set, so one may
                        // register or unregister on the same map from inside updateData.
                        Set<StoreListener> listeners = new HashSet<>(observers.keySet());
                        for (StoreListener listener : listeners) {
                            listener.updateData(store, item_id);
                        }
                    }
                }
                // Store-wide listeners for a store are called after all per-item listeners of that
                // store.
                if (!item_ids.isEmpty()) {
                    // notify any listeners for this store type
                    WeakHashMap<StoreListener, Boolean> observers = getStoreObservers(store, 0, false);
                    if (observers != null) {
                        Set<StoreListener> listeners = new HashSet<>(observers.keySet());
                        for (StoreListener listener : listeners) {
                            listener.updateData(store, 0);
                        }
                    }
                }
            }
        }
    }

    /**
     * Maps each value of filterKey to the ids of items that carried it, and keeps listeners per
     * value. A group is built for either a store or an association, since each constructor sets
     * the other field to null. References are only added: nothing here removes an id when an item
     * later carries a different key value.
     */
    private static class FilterGroup {
        // JSON data items that match the given filter criteria
        public final NomStore store;
        public final NomStoreAssociation association;
        // if the item has the field filterKey
        public final String filterKey;
        // they get associated with this key id
        private HashMap<Integer, HashSet<Integer>> referencesByKey;
        // and listened to here, to trigger certain operations
        public HashMap<Integer, WeakHashMap<StoreListener, Boolean>> observers;

        private FilterGroup(NomStore fromStore, String key) {
            store = fromStore;
            association = null;
            filterKey = key;
            referencesByKey = new HashMap<Integer, HashSet<Integer>>();
            observers = new HashMap<Integer, WeakHashMap<StoreListener, Boolean>>();
        }

        private FilterGroup(NomStoreAssociation fromAssociation, String key) {
            store = null;
            association = fromAssociation;
            filterKey = key;
            referencesByKey = new HashMap<Integer, HashSet<Integer>>();
            observers = new HashMap<Integer, WeakHashMap<StoreListener, Boolean>>();
        }

        private void addListener(StoreListener listener, int key_id) {
            WeakHashMap<StoreListener, Boolean> keyObservers = observers.get(key_id);
            if (keyObservers == null) {
                keyObservers = new WeakHashMap<StoreListener, Boolean>();
                observers.put(key_id, keyObservers);
            }
            keyObservers.put(listener, true);
        }

        private void removeListener(StoreListener listener, int key_id) {
            WeakHashMap<StoreListener, Boolean> keyObservers = observers.get(key_id);
            if (keyObservers != null) {
                keyObservers.remove(listener);
            }
        }

        /**
         * Listeners receive the key id, not the item ids, together with the group's store, which
         * is null for a group built from an association.
         */
        public void notifyChanged(Set<Integer> key_ids) {
            for (int key_id : key_ids) {
                WeakHashMap<StoreListener, Boolean> keyObservers = observers.get(key_id);
                if (keyObservers != null) {
                    Set<StoreListener> listeners = keyObservers.keySet();
                    for (StoreListener listener : listeners) {
                        listener.updateData(store, key_id);
                    }
                }
            }
        }

        public Set<Integer> itemIdsByKey(int key_id) {
            return referencesByKey.get(key_id);
        }

        /**
         * Creates the key's set even when the item has no positive id, so a key can map to an
         * empty set. Example: in channelShows, a show {"id":31,"channel_id":4} adds 31 to the set
         * for key 4.
         */
        public void insertReference(int key_id, JSONObject jItem) {
            HashSet<Integer> keyRefs = referencesByKey.get(key_id);
            if (keyRefs == null) {
                keyRefs = new HashSet<Integer>();
                referencesByKey.put(key_id, keyRefs);
            }
            String item_id_name = storeItemIdName(store);
            final int ref_item_id = jItem.optInt(item_id_name);
            if (ref_item_id > 0) {
                keyRefs.add(ref_item_id);
            }
        }

        /**
         * Returns the key so FilterUpdates can notify its listeners. A result of 0 means the item
         * was not indexed because the store differs or the key field is missing, zero or negative.
         */
        private int filterJSONData(NomStore nStore, JSONObject jItem) {
            if (store == nStore) {
                int key_id = jItem.optInt(filterKey);
                if (key_id > 0) {
                    insertReference(key_id, jItem);
                    return key_id;
                }
            }
            return 0;
        }

        private int filterJSONData(NomStoreAssociation nAssociation, JSONObject jItem) {
            if (association == nAssociation) {
                int key_id = jItem.optInt(filterKey);
                if (key_id > 0) {
                    insertReference(key_id, jItem);
                    return key_id;
                }
            }
            return 0;
        }
    }

    /**
     * Gathers key ids per filter group during a response, then hands each set to its group in one
     * call once the response is processed.
     */
    private static class FilterUpdates implements DelayedNotifier {
        HashMap<FilterGroup, HashSet<Integer>> filterUpdates;

        FilterUpdates() {
            filterUpdates = new HashMap<FilterGroup, HashSet<Integer>>();
        }

        void addUpdate(FilterGroup filter, int key_id) {
            HashSet<Integer> key_ids = filterUpdates.get(filter);
            if (key_ids == null) {
                key_ids = new HashSet<Integer>();
                filterUpdates.put(filter, key_ids);
            }
            key_ids.add(key_id);
        }

        public void notifyChanged() {
            for (Map.Entry<FilterGroup, HashSet<Integer>> entry : filterUpdates.entrySet()) {
                FilterGroup filter = entry.getKey();
                HashSet<Integer> key_ids = entry.getValue();
                filter.notifyChanged(key_ids);
            }
        }
    }

    /**
     * Unlike FilterGroup, each key holds an ordered list that every matching item replaces whole
     * instead of adding to.
     */
    private static class FilterListGroup {
        // Ordered JSON data items that match the given filter criteria
        public final NomStoreFilterList list;
        public final NomStore store;
        // items with filterKey will contain list ID data in listName...
        public final String filterKey;
        public final String listName;

        // e.g. an item { "user_id": 1, "locations": [54, 55, ...] }
        // user_id will be the filterKey => 1
        // locations is listName
        // and 54, 55... will be idsByKey => [54, 55...]

        // these id lists are ordered
        private HashMap<Integer, ArrayList<Integer>> idsByKey;
        // and listened to here, to trigger certain operations
        public HashMap<Integer, WeakHashMap<StoreListener, Boolean>> observers;

        private FilterListGroup(NomStoreFilterList fromList, NomStore forStore, String key, String name) {
            list = fromList;
            store = forStore;
            filterKey = key;
            listName = name;
            idsByKey = new HashMap<Integer, ArrayList<Integer>>();
            observers = new HashMap<Integer, WeakHashMap<StoreListener, Boolean>>();
        }

        private void addListener(StoreListener listener, int key_id) {
            WeakHashMap<StoreListener, Boolean> keyObservers = observers.get(key_id);
            if (keyObservers == null) {
                keyObservers = new WeakHashMap<StoreListener, Boolean>();
                observers.put(key_id, keyObservers);
            }
            keyObservers.put(listener, true);
        }

        private void removeListener(StoreListener listener, int key_id) {
            WeakHashMap<StoreListener, Boolean> keyObservers = observers.get(key_id);
            if (keyObservers != null) {
                keyObservers.remove(listener);
            }
        }

        /**
         * Each listener gets the group's store and the key whose list changed; it can read the new
         * list through storeOrderedListById.
         */
        public void notifyChanged(Set<Integer> key_ids) {
            for (int key_id : key_ids) {
                WeakHashMap<StoreListener, Boolean> keyObservers = observers.get(key_id);
                if (keyObservers != null) {
                    Set<StoreListener> listeners = keyObservers.keySet();
                    for (StoreListener listener : listeners) {
                        listener.updateData(store, key_id);
                    }
                }
            }
        }

        public List<Integer> itemIdsByKey(int key_id) {
            return idsByKey.get(key_id);
        }

        /**
         * Drops entries that are not positive numbers and keeps the order of the rest. Example:
         * {"story_id":12,"stories":[40,"x",41]} stores [40, 41] under key 12. A new ArrayList is
         * stored each time.
         */
        public void insertList(int key_id, JSONArray jsonArray) {
            ArrayList<Integer> idList = new ArrayList<Integer>(jsonArray.length());
            final int len = jsonArray.length();
            for (int ndx = 0; ndx < len; ++ndx) {
                final int ref_item_id = jsonArray.optInt(ndx);
                if (ref_item_id > 0) {
                    idList.add(ref_item_id);
                }
            }
            idsByKey.put(key_id, idList);
        }

        private int filterJSONData(NomStoreFilterList nList, JSONObject jItem) {
            if (list == nList) {
                int key_id = jItem.optInt(filterKey);
                JSONArray jsonArray = jItem.optJSONArray(listName);
                if (key_id > 0 && jsonArray != null) {
                    insertList(key_id, jsonArray);
                    return key_id;
                }
            }
            return 0;
        }
    }

    /**
     * Gathers key ids per filter-list group during a response, then passes each set to its group
     * once processing ends.
     */
    private static class FilterListUpdates implements DelayedNotifier {
        HashMap<FilterListGroup, HashSet<Integer>> filterUpdates;

        FilterListUpdates() {
            filterUpdates = new HashMap<FilterListGroup, HashSet<Integer>>();
        }

        void addUpdate(FilterListGroup filter, int key_id) {
            HashSet<Integer> key_ids = filterUpdates.get(filter);
            if (key_ids == null) {
                key_ids = new HashSet<Integer>();
                filterUpdates.put(filter, key_ids);
            }
            key_ids.add(key_id);
        }

        public void notifyChanged() {
            for (Map.Entry<FilterListGroup, HashSet<Integer>> entry : filterUpdates.entrySet()) {
                FilterListGroup filter = entry.getKey();
                HashSet<Integer> key_ids = entry.getValue();
                filter.notifyChanged(key_ids);
            }
        }
    }

    /**
     * Holds one ordered list of item ids; the ids refer to items in store and are resolved through
     * storeItemById.
     */
    private static class StoreIdsList {
        public final NomStore store;
        public ArrayList<Integer> idList;

        StoreIdsList(NomStore forStore) {
            store = forStore;
            idList = null;
        }

        /**
         * Clears and refills the same ArrayList, so callers of storeListByName that kept the list
         * see the new contents. Entries that getInt rejects are logged and skipped. An empty array
         * leaves an empty, non-null list.
         */
        public void updateIds(JSONArray jsonIdList) {
            if (idList == null) {
                idList = new ArrayList<Integer>();
            } else {
                idList.clear();
            }
            final int len = jsonIdList.length();
            for (int ndx = 0; ndx < len; ++ndx) {
                try {
                    idList.add(jsonIdList.getInt(ndx));
                } catch (JSONException e) {
                    NomLog.d("NomDataStore", "ID LIST EXCEPTION: " + e.toString());
                }
            }
        }
    }

    /**
     * Records which named lists a response replaced. Each list's listeners get updateData with the
     * list's store and id 0.
     */
    private static class StoreListUpdates implements DelayedNotifier {
        HashSet<NomStoreList> storeListUpdates;

        StoreListUpdates() {
            storeListUpdates = new HashSet<NomStoreList>();
        }

        void addUpdate(NomStoreList list) {
            storeListUpdates.add(list);
        }

        /**
         * Lists without an observer map are skipped and no map is created for them.
         */
        public void notifyChanged() {
            for (NomStoreList listName : storeListUpdates) {
                WeakHashMap<StoreListener, Boolean> observers = getDataListObservers(listName, false);
                if (observers != null) {
                    StoreIdsList storeList = getStoreIdsList(listName);
                    if (storeList != null) {
                        Set<StoreListener> listeners = observers.keySet();
                        for (StoreListener listener : listeners) {
                            listener.updateData(storeList.store, 0);
                        }
                    }
                }
            }
        }
    }

    /**
     * Records changed property names per user id. notifyChanged calls the listeners of each name,
     * then, once per user, the listeners registered on "" with a null key.
     */
    private static class UserPropUpdates implements DelayedNotifier {
        // user_id -> key names
        HashMap<Integer, HashSet<String>> userPropUpdates;

        UserPropUpdates() { userPropUpdates = new HashMap<Integer, HashSet<String>>(); }

        void addUpdate(int user_id, String key) {
            HashSet<String> keys = userPropUpdates.get(user_id);
            if (keys == null) {
                keys = new HashSet<String>();
                userPropUpdates.put(user_id, keys);
            }
            keys.add(key);
        }

        public void notifyChanged() {
            // for each user whose properties were updated
            for (Map.Entry<Integer, HashSet<String>> entry : userPropUpdates.entrySet()) {
                final int user_id = entry.getKey();
                HashSet<String> key_names = entry.getValue();
                // for each user property that was updated
                for (String name : key_names) {
                    WeakHashMap<UserPropsListener, Boolean> prop_observers = getUserPropsObservers(user_id, name, false);
                    if (prop_observers != null) {
                        Set<UserPropsListener> listeners = prop_observers.keySet();
                        for (UserPropsListener listener : listeners) {
                            listener.updateUserProperty(user_id, name);
                        }
                    }
                }
                // if any user properties were updated
                if (!key_names.isEmpty()) {
                    // All-property listeners are called once per user, after the per-name
                    // listeners, however many names changed.
                    WeakHashMap<UserPropsListener, Boolean> prop_observers = getUserPropsObservers(user_id, "", false);
                    if (prop_observers != null) {
                        Set<UserPropsListener> listeners = prop_observers.keySet();
                        for (UserPropsListener listener : listeners) {
                            listener.updateUserProperty(user_id, null);
                        }
                    }
                }
            }
        }
    }
}

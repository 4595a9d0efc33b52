/*
 * Wraps one JSON record, taken from a NomStore by id or supplied directly, and tells registered
 * listeners when it loads or when watched values change. Observers register handlers under an
 * owner object whose hash code picks a KeyHandlerGroup; restart activates a group and subscribes
 * to store updates, stop deactivates it, and the reset methods discard groups. Each store update
 * re-reads the record, reconciles the cache of child models built with cacheObject, then fires
 * first-load handlers and any change handlers whose values differ. Every lifecycle call is also
 * forwarded to the cached child models and, for UserPropsContainer subclasses, to their user-props
 * models.
 */
package com.telsatia.viewmodel;

import com.telsatia.service.NomDataStore;
import com.telsatia.service.NomStore;
import com.telsatia.util.NomLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONViewModel implements NomDataStore.StoreListener, NomViewModel {

    /**
     * Count of active handler groups that hold a store listener registration; restart adds one and
     * stop removes one, and the listener is dropped only when it falls to zero or below.
     */
    private int registered;
    /**
     * Keyed by the owner object's hashCode, so owners with equal hash codes share one group.
     */
    private final HashMap<Integer,KeyHandlerGroup> handlerGroups;

    // CACHED
    private final HashMap<String,CachedObjectData> cachedObjects;
    /**
     * How updateCache treats a cached child when the parent's value at its key changes: Keep only
     * records the new value, Delete drops the entry so the next cacheObject call rebuilds it, and
     * Update repoints the child at the new data.
     */
    public enum CacheUpdate { Keep, Delete, Update }
    public interface CachedObjectCreator<T> { T create(); }
    private class CachedObjectData {
        final CacheUpdate cacheUpdate;
        final String key;
        /**
         * Last seen value of key in the parent record, compared in updateCache to detect a change;
         * stays null when key is null.
         */
        Object oldValue;
        final Object object;
        CachedObjectData(CacheUpdate cacheUpdate, String key, Object oldValue, Object object) {
            this.cacheUpdate = cacheUpdate;
            this.key = key;
            this.oldValue = oldValue;
            this.object = object;
        }
    }

    protected final NomStore store;
    protected JSONObject object;
    /**
     * Id reported by getId while the record is empty or has no readable id field.
     */
    protected int emptyId;
    /**
     * When true, the next notifyChangeHandlers pass fires every active change handler even if its
     * value is unchanged; updateData clears it afterwards.
     */
    protected boolean notifyAllActive;

    JSONViewModel(JSONObject data, NomStore store) {
        this.store = store;
        this.object = data;
        this.registered = 0;
        this.notifyAllActive = false;
        this.handlerGroups = new HashMap<>();
        this.emptyId = 0;
        this.cachedObjects = new HashMap<>();
    }

    /**
     * Looks the record up by id when a store is given; an unknown id or a null store leaves an
     * empty object, so isLoaded is false and getId returns id.
     */
    JSONViewModel(int id, NomStore store) {
        this.emptyId = id;
        this.store = store;
        if (store != null) {
            this.object = NomDataStore.storeItemById(store, id);
        }
        if (this.object == null) this.object = new JSONObject();
        this.registered = 0;
        this.notifyAllActive = false;
        this.handlerGroups = new HashMap<>();
        this.cachedObjects = new HashMap<>();
    }

    /**
     * Every handler fires on the next notification. The store listener is removed while getId
     * still gives the old id and re-added under the new one, so the order of these steps matters.
     * If the record is still empty afterwards, OnDemandLoader subclasses are asked to fetch it.
     */
    void changeObject(int id) {
        notifyAllActive = true;
        if (store != null) {
            if (registered > 0) NomDataStore.unregisterDataListener(this, store, getId());
            emptyId = id;
            JSONObject newData = NomDataStore.storeItemById(store, id);
            if (newData != null) {
                object = newData;
            } else {
                object = new JSONObject();
            }
            if (registered > 0) NomDataStore.registerDataListener(this, store, getId());
            updateData();
        } else {
            emptyId = id;
            object = new JSONObject();
            updateData();
        }
        if (!isLoaded() && this instanceof OnDemandLoader) {
            ((OnDemandLoader) this).loadFromServer();
        }
    }

    /**
     * data must not be null. With a store, emptyId becomes the record's id field, or 0 when that
     * field is absent. Listener re-registration follows the same order as the id overload.
     */
    void changeObject(JSONObject data) {
        notifyAllActive = true;
        if (store != null) {
            if (registered > 0) NomDataStore.unregisterDataListener(this, store, getId());
            object = data;
            emptyId = data.optInt(NomDataStore.storeItemIdName(store));
            if (registered > 0) NomDataStore.registerDataListener(this, store, getId());
        } else {
            object = data;
        }
        updateData();
    }

    /**
     * Any empty record counts as not loaded, including one returned by the store with no fields.
     */
    public boolean isLoaded() {
        return (object.length() != 0);
    }

    /**
     * Falls back to emptyId when the record is empty or its id field is missing or not an integer.
     */
    public int getId() {
        if (isLoaded()) {
            try {
                return object.getInt(NomDataStore.storeItemIdName(store));
            } catch (JSONException e) { }
        }
        return emptyId;
    }

    /**
     * Store callback; updates for another store or another record id are ignored.
     */
    @Override
    public void updateData(NomStore updateStore, int id) {
        if (this.store == updateStore && this.getId() == id) {
            updateData();
        }
    }

    /**
     * firstLoad is taken before the refresh, so the pass in which the record first becomes
     * non-empty forces every change handler to fire. Without a store the object stays as it is and
     * only the cache is reconciled. notifyFirstLoad runs on each loaded pass, but each load
     * handler fires at most once.
     */
    public void updateData() {
        boolean firstLoad = !isLoaded();
        if (store != null) {
            JSONObject newData = NomDataStore.storeItemById(store, this.getId());
            if (newData != null) {
                object = newData;
                updateCache();
            }
        } else {
            updateCache();
        }
        if (isLoaded()) {
            notifyFirstLoad();
            notifyAllActive = notifyAllActive || firstLoad;
        }
        notifyChangeHandlers();
        notifyAllActive = false;
    }

    protected void notifyFirstLoad() {
        for (KeyHandlerGroup group : handlerGroups.values()) {
            if (group.active) {
                for (LoadHandlerData handlerData : group.loadHandlers) {
                    handlerData.notifyLoaded();
                }
            }
        }
    }

    protected void notifyChangeHandlers() {
        for (KeyHandlerGroup group : handlerGroups.values()) {
            if (group.active) {
                for (ChangeHandlerData handlerData : group.changeHandlers) {
                    Object newValue;
                    if (handlerData.key != null) {
                        newValue = handlerData.extractValue(object);
                    } else {
                        newValue = object;
                    }
                    // Skips the handler when no forced pass is active and the value is unchanged:
                    // both null, or both non-null and equal. For example, old 3 and new 3 is
                    // skipped, while old null and new 3, or old 3 and new null, fires.
                    if (!notifyAllActive && (newValue != null || handlerData.oldValue == null) && (newValue == null || handlerData.oldValue != null) && (newValue == null || newValue.equals(handlerData.oldValue))) continue;
                    handlerData.oldValue = newValue;
                    handlerData.notifyChanged();
                }
            }
        }
    }

    /**
     * Fires unconditionally for handlers registered on exactly this key; key must be non-null, and
     * handlers with a null key never match.
     */
    protected void notifyChangeHandlers(String key) {
        for (KeyHandlerGroup group : handlerGroups.values()) {
            if (group.active) {
                for (ChangeHandlerData handlerData : group.changeHandlers) {
                    if (key.equals(handlerData.key)) {
                        Object newValue = handlerData.extractValue(object);
                        handlerData.oldValue = newValue;
                        handlerData.notifyChanged();
                    }
                }
            }
        }
    }

    @Override
    public synchronized void onFirstLoad(final Object obj, final NomViewModel.OnChangeListener listener) {
        int hashCode = obj.hashCode();
        KeyHandlerGroup group = handlerGroups.get(hashCode);
        if (group == null) {
            group = new KeyHandlerGroup(hashCode);
            handlerGroups.put(hashCode, group);
        }
        if (!group.active) restart(obj);
        LoadHandlerData loadHandlerData = new LoadHandlerData(listener);
        group.loadHandlers.add(loadHandlerData);
        if (this.isLoaded()) loadHandlerData.notifyLoaded();
    }

    /**
     * A null key makes extractValue return the whole record, so this listener fires on any
     * difference the record's equals reports, and on every forced pass.
     */
    public synchronized void onAllChange(final Object obj, final NomViewModel.OnChangeListener listener) {
        onKeyChange(obj, null, listener, true);
    }

    @Override
    public synchronized void onChange(final Object obj, final NomViewModel.OnChangeListener listener) {
        onKeyChange(obj, NomDataStore.storeItemIdName(store), listener, true);
    }

    protected synchronized void onKeyChange(Object obj, String key, NomViewModel.OnChangeListener listener) {
        onKeyChange(obj, key, listener, true);
    }

    /**
     * oldValue is seeded from the current record, so later passes fire only on a real change. When
     * callOnSetup is true the listener also fires once immediately. An empty subkeys array is
     * treated the same as no subkeys.
     */
    protected synchronized void onKeyChange(Object obj, String key, NomViewModel.OnChangeListener listener, boolean callOnSetup, String... subkeys) {
        int hashCode = obj.hashCode();
        KeyHandlerGroup group = handlerGroups.get(hashCode);
        if (group == null) {
            group = new KeyHandlerGroup(hashCode);
            handlerGroups.put(hashCode, group);
        }
        if (!group.active) restart(obj);
        ChangeHandlerData handlerData = new ChangeHandlerData(key, null, listener, subkeys);
        handlerData.oldValue = handlerData.extractValue(object);
        group.changeHandlers.add(handlerData);
        if (callOnSetup) handlerData.notifyChanged();
    }

    /**
     * Creates the group without activating it; the group is returned as a plain Object so callers
     * can use it as the owner handle for nested models.
     */
    protected synchronized Object getOrCreateHandlerGroup(Object obj) {
        int hashCode = obj.hashCode();
        KeyHandlerGroup group = handlerGroups.get(hashCode);
        if (group == null) {
            group = new KeyHandlerGroup(hashCode);
            handlerGroups.put(hashCode, group);
        }
        return group;
    }

    @Override
    public synchronized void restart(final Object obj) {
        int hashCode = obj.hashCode();
        KeyHandlerGroup group = handlerGroups.get(hashCode);
        if (group != null && !group.active) {
            group.active = true;
            if (store != null) {
                NomDataStore.registerDataListener(this, store, this.getId());
                ++registered;
                updateData();
            }
            if (this instanceof UserPropsContainer) {
                UserPropsContainer propsContainer = (UserPropsContainer) this;
                Set<JSONUserPropsViewModel> models = propsContainer.getUserPropsViewModels();
                for (JSONUserPropsViewModel userPropsData : models) {
                    if (userPropsData!=null) {
                        userPropsData.restart(group);
                    }
                }
            }
        }
        restartCacheChangeHandlers(obj);
    }

    @Override
    public synchronized void stop(final Object obj) {
        stopCacheChangeHandlers(obj);
        int hashCode = obj.hashCode();
        KeyHandlerGroup group = handlerGroups.get(hashCode);
        if (group != null && group.active) {
            group.active = false;
            if (store != null) {
                --registered;
                if (registered <= 0) {
                    NomDataStore.unregisterDataListener(this, store, this.getId());
                }
            }
            if (this instanceof UserPropsContainer) {
                UserPropsContainer propsContainer = (UserPropsContainer) this;
                Set<JSONUserPropsViewModel> models = propsContainer.getUserPropsViewModels();
                for (JSONUserPropsViewModel userPropsData : models) {
                    if (userPropsData!=null) {
                        userPropsData.stop(group);
                    }
                }
            }
        }
    }

    @Override
    public synchronized void resetChangeHandlers(final Object obj) {
        stop(obj);
        resetCacheChangeHandlers(obj);
        int hashCode = obj.hashCode();
        KeyHandlerGroup group = handlerGroups.remove(hashCode);
        if (group != null && this instanceof UserPropsContainer) {
            UserPropsContainer propsContainer = (UserPropsContainer) this;
            Set<JSONUserPropsViewModel> models = propsContainer.getUserPropsViewModels();
            for (JSONUserPropsViewModel userPropsData : models) {
                if (userPropsData!=null) {
                    userPropsData.resetChangeHandlers(group);
                }
            }
        }
    }

    @Override
    public synchronized void resetAllChangeHandlers() {
        resetCacheAllChangeHandlers();
        if (store != null) {
            NomDataStore.unregisterDataListener(this, store, this.getId());
            registered = 0;
        }
        if (this instanceof UserPropsContainer) {
            UserPropsContainer propsContainer = (UserPropsContainer) this;
            Set<JSONUserPropsViewModel> models = propsContainer.getUserPropsViewModels();
            for (JSONUserPropsViewModel userPropsData : models) {
                if (userPropsData!=null) {
                    for (KeyHandlerGroup group : handlerGroups.values()) {
                        if (group!=null) {
                            userPropsData.resetChangeHandlers(group);
                        }
                    }
                }
            }
        }
        this.handlerGroups.clear();
    }

    /**
     * Returns the object already cached under id, calling creator only on the first request. On
     * later calls cacheUpdate, key and creator are ignored. The key's current value is recorded so
     * updateCache can detect changes, and the caller's T must match the stored object's type.
     */
    protected <T> T cacheObject(String id, CacheUpdate cacheUpdate, String key, CachedObjectCreator<T> creator) {
        CachedObjectData data = cachedObjects.get(id);
        T object;
        if (data!=null) {
            object = (T) data.object;
        } else {
            object = creator.create();
            Object oldValue = null;
            if (key!=null) {
                oldValue = this.object.opt(key);
            }
            data = new CachedObjectData(cacheUpdate, key, oldValue, object);
            cachedObjects.put(id, data);
        }
        return object;
    }

    /**
     * Runs on every refresh before handlers are notified, so a child model already points at new
     * data when listeners read it. An entry with a null key never counts as changed.
     */
    protected void updateCache() {
        Iterator<Map.Entry<String,CachedObjectData>> iter = cachedObjects.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<String,CachedObjectData> entry = iter.next();
            String id = entry.getKey();
            CachedObjectData data = entry.getValue();
            Object newValue = null;
            if (data.key!=null) {
                newValue = object.opt(data.key);
            }
            // Same unchanged test as in notifyChangeHandlers: continue when both values are null
            // or both are equal.
            if ((data.oldValue != null || newValue == null) && (data.oldValue == null || newValue != null) && (newValue == null || newValue.equals(data.oldValue))) continue;
            data.oldValue = newValue;
            if (data.cacheUpdate==CacheUpdate.Delete) {
                iter.remove();
                continue;
            } else if (data.cacheUpdate==CacheUpdate.Update) {
                try {
                    if (data.object == null) {
                        iter.remove();
                        continue;
                    }
                    if (data.object instanceof JSONViewModel) {
                        JSONViewModel model = (JSONViewModel) data.object;
                        // An embedded object replaces the child's data directly; otherwise the
                        // value is read as an id, e.g. key "owner" going from 5 to 7 calls
                        // changeObject(7).
                        if (newValue instanceof JSONObject) {
                            JSONObject newModel = object.getJSONObject(data.key);
                            model.changeObject(newModel);
                        } else {
                            int newModelId = object.getInt(data.key);
                            model.changeObject(newModelId);
                        }
                    } else if (data.object instanceof JSONListViewModel) {
                        int newModelId = object.getInt(data.key);
                        JSONListViewModel model = (JSONListViewModel) data.object;
                        model.changeList(newModelId);
                    }
                } catch (JSONException | ClassCastException e) {
                    iter.remove();
                }
            }
        }
    }

    /**
     * Starts each cached child model under the same owner, so children listen to the store while
     * the parent does. A cast failure is logged and the remaining entries are still processed.
     */
    private void restartCacheChangeHandlers(final Object obj) {
        Iterator<Map.Entry<String,CachedObjectData>> iter = cachedObjects.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<String,CachedObjectData> entry = iter.next();
            try {
                CachedObjectData data = entry.getValue();
                if ((data != null) && (data.object != null)) {
                    if (data.object instanceof JSONViewModel) {
                        JSONViewModel model = (JSONViewModel) data.object;
                        model.restart(obj);
                    } else if (data.object instanceof JSONListViewModel) {
                        JSONListViewModel model = (JSONListViewModel) data.object;
                        model.restart(obj);
                    } else if (data.object instanceof JSONUserPropsViewModel) {
                        JSONUserPropsViewModel model = (JSONUserPropsViewModel) data.object;
                        model.restart(obj);
                    }
                }
            } catch (ClassCastException e) {
                e.printStackTrace();
                NomLog.d("JSONViewModel", "CLASS CAST Exception: " + e.toString());
            }
        }
    }

    private void stopCacheChangeHandlers(final Object obj) {
        Iterator<Map.Entry<String,CachedObjectData>> iter = cachedObjects.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<String,CachedObjectData> entry = iter.next();
            try {
                CachedObjectData data = entry.getValue();
                if ((data != null) && (data.object != null)) {
                    if (data.object instanceof JSONViewModel) {
                        JSONViewModel model = (JSONViewModel) data.object;
                        model.stop(obj);
                    } else if (data.object instanceof JSONListViewModel) {
                        JSONListViewModel model = (JSONListViewModel) data.object;
                        model.stop(obj);
                    } else if (data.object instanceof JSONUserPropsViewModel) {
                        JSONUserPropsViewModel model = (JSONUserPropsViewModel) data.object;
                        model.stop(obj);
                    }
                }
            } catch (ClassCastException e) {
                e.printStackTrace();
                NomLog.d("JSONViewModel", "CLASS CAST Exception: " + e.toString());
            }
        }
    }

    private void resetCacheChangeHandlers(final Object obj) {
        Iterator<Map.Entry<String,CachedObjectData>> iter = cachedObjects.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<String,CachedObjectData> entry = iter.next();
            try {
                CachedObjectData data = entry.getValue();
                if ((data != null) && (data.object != null)) {
                    if (data.object instanceof JSONViewModel) {
                        JSONViewModel model = (JSONViewModel) data.object;
                        model.resetChangeHandlers(obj);
                    } else if (data.object instanceof JSONListViewModel) {
                        JSONListViewModel model = (JSONListViewModel) data.object;
                        model.resetChangeHandlers(obj);
                    } else if (data.object instanceof JSONUserPropsViewModel) {
                        JSONUserPropsViewModel model = (JSONUserPropsViewModel) data.object;
                        model.resetChangeHandlers(obj);
                    }
                }
            } catch (ClassCastException e) {
                e.printStackTrace();
                NomLog.d("JSONViewModel", "CLASS CAST Exception: " + e.toString());
            }
        }
    }

    private void resetCacheAllChangeHandlers() {
        Iterator<Map.Entry<String,CachedObjectData>> iter = cachedObjects.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<String,CachedObjectData> entry = iter.next();
            try {
                CachedObjectData data = entry.getValue();
                if ((data != null) && (data.object != null)) {
                    if (data.object instanceof JSONViewModel) {
                        JSONViewModel model = (JSONViewModel) data.object;
                        model.resetAllChangeHandlers();
                    } else if (data.object instanceof JSONListViewModel) {
                        JSONListViewModel model = (JSONListViewModel) data.object;
                        model.resetAllChangeHandlers();
                    } else if (data.object instanceof JSONUserPropsViewModel) {
                        JSONUserPropsViewModel model = (JSONUserPropsViewModel) data.object;
                        model.resetAllChangeHandlers();
                    }
                }
            } catch (ClassCastException e) {
                e.printStackTrace();
                NomLog.d("JSONViewModel", "CLASS CAST Exception: " + e.toString());
            }
        }
    }

    /**
     * The handlers registered by one owner. Notifications skip the group while active is false.
     */
    private class KeyHandlerGroup {
        boolean active;
        final int groupId;
        ArrayList<ChangeHandlerData> changeHandlers;
        ArrayList<LoadHandlerData> loadHandlers;
        KeyHandlerGroup(final int groupId) {
            this.active = false;
            this.groupId = groupId;
            this.changeHandlers = new ArrayList<>();
            this.loadHandlers = new ArrayList<>();
        }
    }

    private class ChangeHandlerData {
        final String key;
        final String[] subkeys;
        Object oldValue;
        final NomViewModel.OnChangeListener listener;

        ChangeHandlerData(String key, Object oldValue, final NomViewModel.OnChangeListener listener) {
            this.key = key;
            this.subkeys = null;
            this.oldValue = oldValue;
            this.listener = listener;
        }

        ChangeHandlerData(String key, Object oldValue, final NomViewModel.OnChangeListener listener, String[] subkeys) {
            this.key = key;
            if (subkeys != null && subkeys.length > 0) {
                this.subkeys = subkeys;
            } else {
                this.subkeys = null;
            }
            this.oldValue = oldValue;
            this.listener = listener;
        }

        /**
         * A null key yields the whole record. Without subkeys it yields the key's value. With
         * subkeys it walks nested objects: for key "user" and subkeys {"profile","name"} it
         * returns user.profile.name, and once a step is missing or not an object, every later step
         * yields null.
         */
        Object extractValue(JSONObject object) {
            Object extracted = object;
            if (key != null) {
                if (subkeys == null) {
                    extracted = object.opt(key);
                } else {
                    JSONObject subobj = object.optJSONObject(key);
                    extracted = null;
                    for (String subkey : subkeys) {
                        if (subobj != null) {
                            extracted = subobj.opt(subkey);
                            if (extracted instanceof JSONObject) {
                                subobj = (JSONObject) extracted;
                            } else {
                                subobj = null;
                            }
                        } else {
                            extracted = null;
                        }
                    }
                }
            }
            return extracted;
        }

        synchronized void notifyChanged() {
            listener.onChange();
        }
    }

    /**
     * needNotify makes each load handler fire at most once over its lifetime.
     */
    private class LoadHandlerData {
        boolean needNotify;
        final NomViewModel.OnChangeListener listener;

        LoadHandlerData(final NomViewModel.OnChangeListener listener) {
            this.needNotify = true;
            this.listener = listener;
        }

        synchronized void notifyLoaded() {
            if (needNotify) {
                needNotify = false;
                listener.onChange();
            }
        }
    }
}

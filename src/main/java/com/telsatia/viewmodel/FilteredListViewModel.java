/*
 * Keeps a sorted list of item ids taken from the data store for one filter and key, and builds
 * view models for them through the parent list class. Listeners are registered with the store per
 * filter and key, so changeList swaps them when the key changes. getUpdatedItemIds compares the
 * store's current set with the ids held and only reorders when membership has changed.
 */
package com.telsatia.viewmodel;

import com.telsatia.service.NomDataStore;
import com.telsatia.service.NomStoreFilter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONException;

public abstract class FilteredListViewModel<V extends JSONViewModel> extends JSONListViewModel<V> {

    protected NomStoreFilter storeFilter;
    protected int filterKey;

    FilteredListViewModel(int filterKey, NomStoreFilter storeFilter) {
        super(NomDataStore.storeFilterNomStore(storeFilter));
        this.storeFilter = storeFilter;
        this.filterKey = filterKey;
        updateList();
    }

    @Override
    protected void registerUpdateDataListener() {
        NomDataStore.registerDataFilterListener(this, storeFilter, filterKey);
    }

    @Override
    protected void unregisterUpdateDataListener() {
        NomDataStore.unregisterDataFilterListener(this, storeFilter, filterKey);
    }

    /**
     * The old key's listener must be unregistered before filterKey changes, because
     * unregisterUpdateDataListener reads the field; it is re-registered afterwards only if
     * registrations were active.
     */
    @Override
    public void changeList(int filterKey) throws JSONException {
        notifyAllActive = true;
        if (storeFilter != null) {
            if (registered > 0)
                unregisterUpdateDataListener();

            this.filterKey = filterKey;
            this.itemIds.clear();

            if (registered > 0)
                registerUpdateDataListener();

        } else {
            this.filterKey = filterKey;
            this.itemIds.clear();
        }
        updateData();
    }

    /**
     * Orders ids ascending; subclasses can override this for a different order.
     */
    protected List<Integer> orderItemIds(Set<Integer> newItemIds) {
        List<Integer> orderedItemIds = new ArrayList<>(newItemIds);
        Collections.sort(orderedItemIds);
        return orderedItemIds;
    }
    /**
     * Compares store ids with held ids by symmetric difference. Example: held [1,2,3], store
     * {2,3,4}: the set starts {2,3,4}, 1 is added, 2 and 3 removed, leaving {1,4}, so [2,3,4] is
     * returned. An empty difference returns the held list itself.
     */
    @Override
    protected List<Integer> getUpdatedItemIds() {
        List<Integer> newItemIds;

        Set<Integer> newUpdatedItemIds = NomDataStore.storeListById(storeFilter, filterKey);
        if (newUpdatedItemIds != null) {
            if (loaded) {
                // Determine items added or removed since the last update
                HashSet<Integer> diffSet = new HashSet<>(newUpdatedItemIds);
                for (Integer oldItemId : itemIds) {
                    if (newUpdatedItemIds.contains(oldItemId)) {
                        diffSet.remove(oldItemId);
                    } else {
                        diffSet.add(oldItemId);
                    }
                }
                if (diffSet.isEmpty()) {
                    newItemIds = itemIds;
                } else {
                    newItemIds = orderItemIds(newUpdatedItemIds);
                }
            } else {
                // The first non-null result marks the list loaded and always produces a freshly
                // ordered list.
                notifyAllActive = true;
                loaded = true;
                newItemIds = orderItemIds(newUpdatedItemIds);
            }
        } else if (itemIds.isEmpty()) {
            newItemIds = itemIds;
        } else {
            newItemIds = new ArrayList<Integer>();
        }

        return newItemIds;
    }
}

/*
 * A list view model whose ids are pushed in from JSON arrays rather than read from store update
 * events, so the update-listener hooks do nothing. updateList fills a pending id list and calls
 * the base updateList, and getUpdatedItemIds hands the pending list over once and then clears it.
 */
package com.telsatia.viewmodel;

import com.telsatia.service.NomDataStore;
import com.telsatia.service.NomStore;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class SimpleListViewModel<V extends JSONViewModel> extends JSONListViewModel<V> {

    SimpleListViewModel(NomStore store) {
        super(store);
    }

    SimpleListViewModel(int[] items, NomStore store) {
        super(items, store);
    }

    SimpleListViewModel(Collection<Integer> items, NomStore store) {
        super(items, store);
    }

    SimpleListViewModel(JSONArray items, NomStore store) {
        super(store);
        updateList(items, null);
    }

    @Override
    protected void registerUpdateDataListener() {}

    @Override
    protected void unregisterUpdateDataListener() {}

    /**
     * Holds ids waiting to be applied; null means no update is pending.
     */
    protected ArrayList<Integer> updatedItemIds = null;

    protected void clear() {
        updatedItemIds = new ArrayList<>();
        updateList();
    }

    protected void updateList(JSONArray items, String itemIdName) {

        // With no id field name given, the store's default item id name is used.
        if (itemIdName == null) itemIdName = NomDataStore.storeItemIdName(store);

        int len = items.length();
        updatedItemIds = new ArrayList<>(len);
        for (int ndx = 0; ndx < len; ++ndx) {
            // Entries that are not objects, or whose id field is missing or not an int, are
            // skipped through the caught JSONException, and ids of 0 or less are dropped.
            // [{"object_id":5},{"object_id":0},{}] gives [5].
            try {
                JSONObject jsonItem = items.getJSONObject(ndx);
                int itemId = jsonItem.getInt(itemIdName);
                if (itemId > 0) updatedItemIds.add(itemId);
            } catch (JSONException e) {
            }
        }

        updateList();
    }

    @Override
    protected List<Integer> getUpdatedItemIds() {
        List<Integer> ids;
        if (updatedItemIds != null) {
            ids = updatedItemIds;
            updatedItemIds = null;
            if (loaded) {
                if (equals(ids)) {
                    ids = itemIds;
                }
            }
            else {
                notifyAllActive = true;
                loaded = true;
            }
        }
        else {
            ids = itemIds;
        }

        return ids;
    }
}

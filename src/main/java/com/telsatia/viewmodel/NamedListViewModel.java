/*
 * Backs a list view model with a named store list from NomDataStore, listens for updates to that
 * list and rebuilds the item ids from it.
 */
package com.telsatia.viewmodel;

import com.telsatia.service.NomDataStore;
import com.telsatia.service.NomStoreList;

import java.util.ArrayList;
import java.util.List;

public abstract class NamedListViewModel<V extends JSONViewModel>
        extends JSONListViewModel<V> {

    protected NomStoreList storeList;
    NamedListViewModel(NomStoreList storeList) {
        super(NomDataStore.storeListNomStore(storeList));
        // Set before updateList runs, because getUpdatedItemIds reads storeList.
        this.storeList = storeList;
        updateList();
    }

    @Override
    protected void registerUpdateDataListener() {
        NomDataStore.registerDataListListener(this, storeList);
    }

    @Override
    protected void unregisterUpdateDataListener() {
        NomDataStore.unregisterDataListListener(this, storeList);
    }

    @Override
    protected List<Integer> getUpdatedItemIds() {
        List<Integer> updatedItems = NomDataStore.storeListByName(storeList);
        // On the first non-null list this marks the model loaded and sets notifyAllActive. When
        // the store has no list, it returns an empty list if items were showing and the current
        // ids otherwise.
        if (updatedItems != null) {
            if (loaded) {
                if (equals(updatedItems))
                    updatedItems = itemIds;
            } else {
                this.notifyAllActive = true;
                this.loaded = true;
            }
        } else if (!itemIds.isEmpty()) {
            updatedItems = new ArrayList<>();
        } else {
            updatedItems = itemIds;
        }
        return updatedItems;
    }
}

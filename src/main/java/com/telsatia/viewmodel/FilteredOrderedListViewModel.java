package com.telsatia.viewmodel;

import com.telsatia.service.NomDataStore;
import com.telsatia.service.NomStoreFilterList;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * List view model whose item ids come from the store's ordered list for one filter and one filter
 * key; the key can be switched later through changeList.
 */
public abstract class FilteredOrderedListViewModel<V extends JSONViewModel> extends JSONListViewModel<V> {

  protected NomStoreFilterList listFilter;
  protected int filterKey; // userId, itemId, etc

  FilteredOrderedListViewModel(int filterKey, NomStoreFilterList listFilter) {
    super(NomDataStore.storeFilterListNomStore(listFilter));

    this.listFilter = listFilter;
    this.filterKey = filterKey;

    // Fills items right away, so a new instance already holds whatever the store has for this key.
    updateList();
  }

  @Override
  protected void registerUpdateDataListener() {
    NomDataStore.registerDataFilterListListener(this, listFilter, filterKey);
  }

  @Override
  protected void unregisterUpdateDataListener() {
    NomDataStore.unregisterDataFilterListListener(this, listFilter, filterKey);
  }

  @Override
  public void changeList(int filterKey) throws JSONException {
    notifyAllActive = true;
    if (listFilter != null) {
      // move the store listener over to the new filter key
      if (registered > 0) {
        unregisterUpdateDataListener();
      }
      this.filterKey = filterKey;
      // Emptying the ids makes the next updateList see a new list even when the new key returns an
      // empty one.
      itemIds.clear();
      if (registered > 0) {
        registerUpdateDataListener();
      }
    }
    else {
      this.filterKey = filterKey;
      itemIds.clear();
    }
    // The old key's items go with its ids; when the new key has no items, handlers still hear
    // that the list is now empty.
    boolean hadItems = !items.isEmpty();
    items.clear();
    updateData();
    if (hadItems && items.isEmpty()) {
      notifyChangeHandlers();
    }
  }

  // retrieve new item list
  // superclass will determine if they've changed and update if necessary
  @Override
  protected List<Integer> getUpdatedItemIds() {
    List<Integer> updatedItemIds = NomDataStore.storeOrderedListById(listFilter, filterKey);
    if (updatedItemIds != null) {
      if (loaded) {
        // Returning the same itemIds object tells updateList that nothing changed, so the view
        // models are left alone.
        if (equals(updatedItemIds)) {
          updatedItemIds = itemIds;
        }
      }
      else {
        notifyAllActive = true; // first load... notify!!!
        loaded = true;
      }
    }
    else {
      // The store has no list yet: an empty itemIds is returned as is (no change), otherwise a new
      // empty list clears the items.
      if (itemIds.isEmpty()) {
        updatedItemIds = itemIds;
      }
      else {
        updatedItemIds = new ArrayList<>(); // have to create
      }
    }
    return updatedItemIds;
  }

}

/*
 * Keeps an ordered list of item ids with a parallel list of per-item view models, refreshed from a
 * store through the subclass's getUpdatedItemIds and createViewModel. Listeners are grouped by the
 * hashCode of a caller's key. Activating a group registers the store listener and counts it in
 * registered; stopping the last active group unregisters it. Each store callback runs updateData,
 * which rebuilds the list, fires load handlers once and calls change handlers whose last seen ids
 * differ. restart, stop and reset calls on the list are also passed to every item view model.
 */
package com.telsatia.viewmodel;

import android.support.annotation.NonNull;

import com.telsatia.service.NomDataStore;
import com.telsatia.service.NomStore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import org.json.JSONException;

public abstract class JSONListViewModel<V extends JSONViewModel>
    implements NomDataStore.StoreListener, NomViewModel, Iterable<V> {

  /**
   * Kept parallel with items: items.get(i) is the view model for itemIds.get(i), and updateList
   * rebuilds both together.
   */
  protected final ArrayList<Integer> itemIds;
  protected final ArrayList<V> items;

  protected final NomStore store;
  protected boolean loaded;
  /**
   * Raised by restart and lowered by stop only when store is non-null; the store listener stays
   * registered while it is above zero.
   */
  protected int registered; // number of active changehandler groups
  /**
   * When true, notifyChangeHandlers calls every handler in active groups even if its recorded ids
   * already match; updateData clears it after each pass.
   */
  protected boolean notifyAllActive; // for specific notify behaviors when several groups are active

  /**
   * Starts with no ids and loaded false; loaded has to be set by the subclass's getUpdatedItemIds
   * once real data arrives.
   */
  JSONListViewModel(NomStore store) {
    itemIds = new ArrayList<>();
    items = new ArrayList<>();
    this.store = store;
    loaded = false;
    registered = 0;
    notifyAllActive = false;
    handlerGroups = new HashMap<>();
  }

  /**
   * Ids are known up front, so the list counts as loaded at once; createViewModel runs inside this
   * constructor, before any subclass field initializers.
   */
  JSONListViewModel(int[] itemids, NomStore store) {
    itemIds = new ArrayList<>();
    items = new ArrayList<>();
    for (int itemId : itemids) {
      itemIds.add(itemId);
      items.add(createViewModel(itemId));
    }
    this.store = store;
    loaded = true;
    registered = 0;
    notifyAllActive = false;
    handlerGroups = new HashMap<>();
  }

  JSONListViewModel(Collection<Integer> itemIds, NomStore store) {
    // Copies the given collection, so later changes to the argument do not alter this list.
    this.itemIds = new ArrayList<>(itemIds);
    items = new ArrayList<>();
    for (Integer itemId: this.itemIds) {
      items.add(createViewModel(itemId));
    }
    this.store = store;
    loaded = true;
    registered = 0;
    notifyAllActive = false;
    handlerGroups = new HashMap<>();
  }

  /**
   * ArrayList<V> methods
   */

  public boolean isEmpty() {
    return items.isEmpty();
  }


  @NonNull
  @Override
  public Iterator<V> iterator() {
    return items.iterator();
  }


  public int size() {
    return items.size();
  }


  @NonNull
  public Object[] toArray() {
    return items.toArray();
  }


  @NonNull
  public V[] toArray(V[] array) {
    return items.toArray(array);
  }


  public boolean contains(V object) {
    return items.contains(object);
  }

  /**
   * Searches the id list, not the view models; the int is boxed and compared by value.
   */
  public boolean contains(int itemId) {
    return itemIds.contains(itemId);
  }

  public V get(int location) {
    return items.get(location);
  }


  public int indexOf(V object) {
    return items.indexOf(object);
  }

  /**
   * Because ids and items are parallel, the returned index can be passed straight to get.
   */
  public int indexOf(int itemId) {
    return itemIds.indexOf(itemId);
  }

  public boolean containsAll(Collection collection) {
    return items.containsAll(collection);
  }

  public int lastIndexOf(V object) {
    return items.lastIndexOf(object);
  }

  public ListIterator listIterator() {
    return items.listIterator();
  }

  @NonNull
  public ListIterator listIterator(int location) {
    return items.listIterator(location);
  }

  /**
   * Getters
   */

  public boolean equals(List<Integer> cmpItemIds) {
    // Compares ids by value and in order, so [3, 5] against [5, 3] is false; a null argument
    // throws NullPointerException.
    if (itemIds.size() == cmpItemIds.size()) {
      int len = itemIds.size();
      for (int ndx = 0; ndx < len; ndx++) {
        if (itemIds.get(ndx).intValue() != cmpItemIds.get(ndx).intValue()) {
          return false;
        }
      }
      return true;
    }
    return false;
  }


  // optionally update list information
  public void changeList (int listInfo) throws JSONException {
    // Default for lists with no changeable key; callers of changeList on such a list always get
    // this exception.
    throw new JSONException("changeList not supported");
  }


  // optionally validate update data
  protected boolean validateUpdateData(NomStore store, int item) {
    // Accepts an update only from the very store instance this list was built with; the item id is
    // ignored.
    if (this.store == store) {
      return true;
    }
    return false;
  }


  // retrieve new item list
  protected abstract List<Integer> getUpdatedItemIds();


  // create new JSONViewModel implementation
  protected abstract V createViewModel(int itemId);


  // register store listener
  protected abstract void registerUpdateDataListener();
  protected abstract void unregisterUpdateDataListener();


  // updates the itemId list if necessary... otherwise just leaves it as the last push list
  // implementations should set up the updated data item list if they resize the array
  // before this
  public boolean updateList() {
    List<Integer> updatedItemIds = getUpdatedItemIds();
    // Getting back the itemIds instance itself means no change; any other list, even with equal
    // contents, causes a rebuild and a true result.
    if (itemIds != updatedItemIds) {
      // Indexes current view models by id so those still listed are reused; for ids [1, 2]
      // becoming [2, 3], the model for 2 is kept, one for 3 is created and the one for 1 is
      // dropped.
      HashMap<Integer, V> existingViewModelById = new HashMap<>();
      for (V viewModel : items) {
        existingViewModelById.put(viewModel.getId(), viewModel);
      }
      items.clear();
      for (int updatedItemId : updatedItemIds) {
        V updatedItemViewModel = existingViewModelById.get(updatedItemId);
        if (updatedItemViewModel == null) {
          updatedItemViewModel = createViewModel(updatedItemId);
        }
        items.add(updatedItemViewModel);
      }
      existingViewModelById.clear();
      // Clearing before addAll works only because this branch excludes updatedItemIds being
      // itemIds itself.
      itemIds.clear();
      itemIds.addAll(updatedItemIds);
      return true;
    }
    return false;
  }


  public Integer[] getItemIds() {
    // Returns a fresh array each call, so handlers can keep it as a snapshot to compare against
    // later.
    return itemIds.toArray(new Integer[0]);
  }


  /**
   * data update callback
   */

  // force update... implementations must give access to their info, and these methods a listener
  @Override
  public void updateData(NomStore updatedStore, int updatedItemId) {
    // Store callback; runs the refresh only when validateUpdateData accepts the reporting store.
    if (validateUpdateData(updatedStore, updatedItemId)) {
      updateData();
    }
  }

  public void updateData() {
    boolean changed = updateList();
    if (loaded) {
      // Called on every update while loaded, but each load handler fires at most once because of
      // its needNotify flag.
      notifyFirstLoad();
    }
    if (changed) {
      // A changed list reaches every handler in active groups, not just those whose snapshot
      // differs.
      notifyAllActive = true; // ensures handlers get new item lists
      notifyChangeHandlers();
    }
    notifyAllActive = false; // done
  }


  /**
   * change handling
   */

  private class KeyHandlerGroup {

    /**
     * The hashCode of the key that created this group, also used as its map key.
     */
    final int groupId;
    ArrayList<ChangeHandlerData> changeHandlers;
    ArrayList<LoadHandlerData> loadHandlers;
    /**
     * Only active groups receive load and change notifications; restart and stop flip this flag.
     */
    boolean active = false;

    KeyHandlerGroup(int groupId) {
      this.groupId = groupId;
      changeHandlers = new ArrayList<>();
      loadHandlers = new ArrayList<>();
    }

  }

  /**
   * Keyed by key.hashCode(), so two distinct keys with equal hash codes share one group.
   */
  private final HashMap<Integer, KeyHandlerGroup> handlerGroups;


  protected void notifyFirstLoad() {
    // notify handlers if we loaded
    for (KeyHandlerGroup group : handlerGroups.values()) {
      if (group.active) {
        for (LoadHandlerData data : group.loadHandlers) {
          data.notifyLoaded();
        }
      }
    }
  }


  protected void notifyChangeHandlers() {
    // notify handlers if we changed
    Integer[] newItemIds = getItemIds();
    for (KeyHandlerGroup group : handlerGroups.values()) {
      if (group.active) {
        for (ChangeHandlerData data : group.changeHandlers) {
          // A handler is skipped when its last seen ids equal the current ones by content, unless
          // notifyAllActive forces the call.
          if (!notifyAllActive && Arrays.equals(newItemIds, data.oldValue)) {
            continue;
          }
          // The snapshot is stored before the call, so a handler that triggers another update is
          // compared against the new ids.
          data.oldValue = newItemIds;
          data.notifyChanged();
        }
      }
    }
  }


  @Override
  public synchronized void onFirstLoad(Object key, NomViewModel.OnChangeListener changeListener) {
    int groupId = key.hashCode();
    KeyHandlerGroup handlerGroup = this.handlerGroups.get(groupId);
    if (handlerGroup == null) {
      handlerGroup = new KeyHandlerGroup(groupId);
      this.handlerGroups.put(groupId, handlerGroup);
    }
    // The first handler for an inactive group activates it through restart, which may register the
    // store listener and run updateData before this handler is added.
    if (!handlerGroup.active) {
      restart(key);
    }
    LoadHandlerData data = new LoadHandlerData(changeListener);
    handlerGroup.loadHandlers.add(data);
    // If not yet loaded, the handler fires later, on the first updateData pass that sees loaded
    // true.
    if (loaded) {
      data.notifyLoaded();
    }
  }


  @Override
  public synchronized void onChange(Object key, NomViewModel.OnChangeListener changeListener) {
    // This form always calls the listener at once on registration.
    onListChange(key, changeListener, true);
  }


  public synchronized void onChange(Object key, NomViewModel.OnChangeListener changeListener, boolean notifyIfLoaded) {
    onListChange(key, changeListener, notifyIfLoaded);
  }


  // onFirstLoad or onListChange are the two ways to use changeListener
  protected synchronized void onListChange(Object key, NomViewModel.OnChangeListener changeListener, boolean notifyIfLoaded) {
    // Snapshot taken before restart, so if restart's update changes the list, this handler still
    // starts from the earlier ids.
    Integer[] storedItemIds = getItemIds();
    int groupId = key.hashCode();
    KeyHandlerGroup handlerGroup = this.handlerGroups.get(groupId);
    if (handlerGroup == null) {
      handlerGroup = new KeyHandlerGroup(groupId);
      this.handlerGroups.put(groupId, handlerGroup);
    }
    if (!handlerGroup.active) {
      restart(key);
    }
    ChangeHandlerData data = new ChangeHandlerData(storedItemIds, changeListener);
    handlerGroup.changeHandlers.add(data);
    // Despite its name, the flag alone decides; loaded is not checked, so the listener is called
    // even on an empty, unloaded list.
    if (notifyIfLoaded) {
      data.notifyChanged();
    }

  }


  private class LoadHandlerData {
    boolean needNotify = true;
    final NomViewModel.OnChangeListener listener;

    LoadHandlerData(NomViewModel.OnChangeListener changeListener) {
      listener = changeListener;
    }

    synchronized void notifyLoaded() {
      if (needNotify) {
        // Cleared before calling the listener, so a listener that triggers another update is not
        // called a second time.
        needNotify = false; // only load once
        listener.onChange();
      }
    }
  }


  private class ChangeHandlerData {
    Integer[] oldValue;
    final NomViewModel.OnChangeListener listener;

    ChangeHandlerData(Integer[] initialValue, OnChangeListener changeListener) {
      oldValue = initialValue;
      listener = changeListener;
    }

    synchronized void notifyChanged() {
      listener.onChange();
    }
  }


  @Override
  public synchronized void restart(Object key) {
    int groupId = key.hashCode();
    KeyHandlerGroup handlerGroup = this.handlerGroups.get(groupId);
    if (handlerGroup != null) {
      if (!handlerGroup.active) {
        handlerGroup.active = true;
        // Without a store the group becomes active but no listener is registered and no update is
        // run.
        if (store != null) {
          // start receiving update notifications, if we have a store
          registerUpdateDataListener();
          registered++;
          updateData();
        }
      }
    }
    // Item view models are restarted for this key whether or not the group was already active or
    // exists at all.
    restartListChangeHandlers(key);
  }


  @Override
  public synchronized void stop(Object key) {
    // Items are stopped even if this list has no group for the key.
    stopListChangeHandlers(key);
    int groupId = key.hashCode();
    KeyHandlerGroup handlerGroup = this.handlerGroups.get(groupId);
    if (handlerGroup != null) {
      if (handlerGroup.active) {
        handlerGroup.active = false;
        if (store != null) {
          // stop receiving update notifications
          registered--;
          // The listener is removed once no active group remains; since only active groups
          // decrement, the count stays in step with restart.
          if (registered <= 0) {
            unregisterUpdateDataListener();
          }
        }
      }
    }
  }


  @Override
  public synchronized void resetChangeHandlers(Object key) {
    stop(key);
    resetListChangeHandlers(key);
    int groupId = key.hashCode();
    // Removing the group makes the next onChange or onFirstLoad for this key start a fresh,
    // inactive group.
    this.handlerGroups.remove(groupId);
  }


  @Override
  public synchronized void resetAllChangeHandlers() {
    resetListAllChangeHandlers();
    if (store != null) {
      // Unregisters without first marking groups inactive, since every group is dropped just
      // below.
      unregisterUpdateDataListener();
      registered = 0;
    }
    this.handlerGroups.clear();
  }


  /* individual change handlers */


  private void restartListChangeHandlers(Object key) {
    // resume change handlers
    for (JSONViewModel item : items) {
      // Each item receives the same key, so an item's handlers are grouped under the same key as
      // the list's.
      item.restart(key);
    }
  }


  private void stopListChangeHandlers(Object key) {
    // pause change handlers
    for (JSONViewModel item : items) {
      item.stop(key);
    }
  }


  private void resetListChangeHandlers(Object key) {
    // clear change handlers
    for (JSONViewModel item : items) {
      item.resetChangeHandlers(key);
    }
  }


  private void resetListAllChangeHandlers() {
    // clear all change handlers
    for (JSONViewModel item : items) {
      item.resetAllChangeHandlers();
    }
  }


}

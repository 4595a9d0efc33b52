/*
 * Watches the properties of one user in NomDataStore and notifies listeners grouped by the
 * hashCode of a caller's key. Each group keeps, per property name, load handlers that fire once
 * when the property exists and change handlers that track one value within it, optionally at key
 * and subkey. restart and stop register the store listener as groups become active or inactive,
 * counting them in registered. Any store update for this user re-checks every handler of every
 * active group, whatever property changed.
 */
package com.telsatia.viewmodel;

import com.telsatia.service.NomDataStore;
import com.telsatia.util.NomLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class JSONUserPropsViewModel implements NomViewModel, NomDataStore.UserPropsListener {

  protected final int userId;
  /**
   * Raised when a group becomes active and lowered when one stops; the store listener is removed
   * when it reaches zero.
   */
  protected int registered; // number of active changehandler groups
  /**
   * When true, every change handler is called regardless of its stored value; updateData clears it
   * after each pass.
   */
  protected boolean notifyAllActive; // for specific notify behaviors when several groups are active

  public JSONUserPropsViewModel(int userId) {
    this.userId = userId;
    this.registered = 0;
    this.notifyAllActive = false;
    handlerGroups = new HashMap<>();
  }


  /**
   * data update callback
   */

  @Override
  public void updateUserProperty(int userId, String property) {
    // The changed property name is ignored, so every handler is re-evaluated against the store.
    if (this.userId == userId) {
      updateData();
    }
  }

  public void updateData() {
    notifyFirstLoad();
    notifyChangeHandlers();
    // Reset so any forced notification applies to this pass only.
    notifyAllActive = false;
  }


  /**
   * behavior
   */

  protected static boolean isPropKeyLoaded(Object prop, String key, String subkey) {
    // With a key, true only when prop is a JSONObject having that key, so {"name": null} counts as
    // loaded for "name"; subkey is not used; with a null key any non-null prop counts.
    boolean loaded = false;

    if (prop != null && key != null) {
      try {
        JSONObject jsonProp = (JSONObject) prop;

        loaded = jsonProp.has(key);

      } catch (ClassCastException e) {
        // A non-object prop with a key is logged and reported as not loaded.
        NomLog.d("JSONUserPropsViewModel", "Illegal cast: " + e.toString());
      }
    }
    else if (prop != null) {
      loaded = true;
    }

    return loaded;
  }


  /**
   * A null key or null prop returns prop unchanged; otherwise reads prop[key], or
   * prop[key][subkey] when subkey is given, so {"a": {"b": 5}} with key "a" and subkey "b" yields
   * 5.
   */
  protected static Object getPropKeyValue(Object prop, String key, String subkey) {
    Object retVal = null;

    if (prop != null && key != null) {
      try {
        JSONObject jsonProp = (JSONObject) prop;

        if (subkey != null) {
          // optJSONObject gives null when key is missing or is not an object, so the subkey lookup
          // then yields null.
          JSONObject jsonPropSub = jsonProp.optJSONObject(key);

          // note that the first key must be there to access the subkey data
          if (jsonPropSub != null && !jsonPropSub.isNull(subkey)) {
            retVal = jsonPropSub.opt(subkey);
          }
        }
        else {
          // isNull is true for a missing key and for JSON null, so both come back as null.
          if (!jsonProp.isNull(key)) {
            retVal = jsonProp.opt(key);
          }
        }

      } catch (ClassCastException e) {
        NomLog.d("JSONUserPropsViewModel", "Illegal cast: " + e.toString());
      }
    }
    else {
      retVal = prop;
    }

    return retVal;
  }


  /**
   * change handling
   */

  private class KeyHandlerGroup {

    final int groupId;
    boolean active = false;
    /**
     * Maps property name to the handlers watching it; the load map below is organised the same
     * way.
     */
    HashMap<String, ArrayList<ChangeHandlerData>> changePropertyHandlers;
    HashMap<String, ArrayList<LoadHandlerData>> loadPropertyHandlers;

    KeyHandlerGroup(int groupId) {
      this.groupId = groupId;
      this.changePropertyHandlers = new HashMap<>();
      this.loadPropertyHandlers = new HashMap<>();
    }

  }

  private final HashMap<Integer, KeyHandlerGroup> handlerGroups;


  protected void notifyFirstLoad() {
    // notify handlers if we loaded
    for (KeyHandlerGroup group : handlerGroups.values()) {
      if (group.active) {
        boolean groupHasProp;
        for (Map.Entry<String, ArrayList<LoadHandlerData>> entry : group.loadPropertyHandlers.entrySet()) {
          String property = entry.getKey();
          ArrayList<LoadHandlerData> handlers = entry.getValue();
          // Load handlers for a property fire once the store returns a non-null value for it;
          // until then they stay pending.
          Object prop = NomDataStore.userPropForUser(userId, property);
          groupHasProp = prop != null;
          if (groupHasProp) {
            for (LoadHandlerData data : handlers) {
              data.notifyLoaded();
            }
          }
        }
      }
    }
  }


  protected void notifyChangeHandlers() {
    // notify handlers if we changed
    for (KeyHandlerGroup group : handlerGroups.values()) {
      if (group.active) {
        for (Map.Entry<String, ArrayList<ChangeHandlerData>> entry : group.changePropertyHandlers.entrySet()) {
          String property = entry.getKey();
          ArrayList<ChangeHandlerData> handlers = entry.getValue();
          Object prop = NomDataStore.userPropForUser(userId, property);
          Object groupValue;
          // When the store has no value for the property, its handlers are not checked and keep
          // their old value, so a removal is not reported.
          if (prop != null) {
            for (ChangeHandlerData data : handlers) {
              groupValue = getPropKeyValue(prop, data.key, data.subkey);
              // Fires when the value turns null or non-null or differs by equals; an old value of
              // 3 and new value of 4 fires, 4 and 4 does not.
              if (notifyAllActive || (groupValue == null && data.oldValue != null)
                  || (groupValue != null && data.oldValue == null)
                  || (groupValue != null && !groupValue.equals(data.oldValue))) {
                // Stored before the call so the next pass compares against the value this handler
                // was just told about.
                data.oldValue = groupValue;
                data.notifyChanged();
              }
            }
          }
        }
      }
    }
  }


  @Override
  public void onFirstLoad(Object key, OnChangeListener changeListener) {
    // because a user might not be loaded, we need a way to know if we
    // have it
    this.onFirstLoad(key, "id", changeListener);
  }


  public synchronized void onFirstLoad(Object handlerGroup, String property,
      NomViewModel.OnChangeListener changeListener) {
    int groupId = handlerGroup.hashCode();
    KeyHandlerGroup keyHandlerGroup = this.handlerGroups.get(groupId);
    if (keyHandlerGroup == null) {
      keyHandlerGroup = new KeyHandlerGroup(groupId);
      this.handlerGroups.put(groupId, keyHandlerGroup);
    }
    if (!keyHandlerGroup.active) {
      // Activation runs updateData before this handler exists, so it is notified only by the check
      // below.
      restart(handlerGroup);
    }
    ArrayList<LoadHandlerData> propChangeHandlers = keyHandlerGroup.loadPropertyHandlers.get(property);
    if (propChangeHandlers == null) {
      propChangeHandlers = new ArrayList<>();
      keyHandlerGroup.loadPropertyHandlers.put(property, propChangeHandlers);
    }
    LoadHandlerData data = new LoadHandlerData(changeListener);
    propChangeHandlers.add(data);
    Object prop = NomDataStore.userPropForUser(userId, property);
    // Fires at once if the property is already in the store; otherwise it waits for a later
    // update.
    if (prop != null) {
      data.notifyLoaded();
    }
  }


  @Override
  public synchronized void onChange(Object handlerGroup, NomViewModel.OnChangeListener changeListener) {
    // because we don't always have a user, we need a way to know if we have it
    this.onKeyChange(handlerGroup, "id", null, null,  changeListener, true);
  }


  protected synchronized void onKeyChange(Object handlerGroup, String property, String key,
      NomViewModel.OnChangeListener changeListener) {
    onKeyChange(handlerGroup, property, key, null, changeListener, true);
  }


  protected synchronized void onKeyChange(Object handlerGroup, String property, String key, String subkey,
      NomViewModel.OnChangeListener changeListener) {
    onKeyChange(handlerGroup, property, key, subkey, changeListener, true);
  }


  // onFirstLoad or onKeyChange are the two ways to use changeListener
  protected synchronized void onKeyChange(Object handlerGroup, String property, String key, String subkey,
      NomViewModel.OnChangeListener changeListener, boolean notifyIfLoaded) {
    // The initial value is read before the group is restarted, so later comparisons start from
    // what the store held at registration.
    Object prop = NomDataStore.userPropForUser(userId, property);
    Object groupValue = getPropKeyValue(prop, key, subkey);
    int groupId = handlerGroup.hashCode();
    KeyHandlerGroup keyHandlerGroup = this.handlerGroups.get(groupId);
    if (keyHandlerGroup == null) {
      keyHandlerGroup = new KeyHandlerGroup(groupId);
      this.handlerGroups.put(groupId, keyHandlerGroup);
    }
    if (!keyHandlerGroup.active) {
      restart(handlerGroup);
    }
    ArrayList<ChangeHandlerData> propChangeHandlers = keyHandlerGroup.changePropertyHandlers.get(property);
    if (propChangeHandlers == null) {
      propChangeHandlers = new ArrayList<>();
      keyHandlerGroup.changePropertyHandlers.put(property, propChangeHandlers);
    }
    ChangeHandlerData data = new ChangeHandlerData(key, subkey, groupValue, changeListener);
    propChangeHandlers.add(data);
    // Called regardless of whether the property is loaded, since the flag alone decides.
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
        needNotify = false; // only load once
        listener.onChange();
      }
    }
  }


  private class ChangeHandlerData {
    final String key;
    final String subkey;
    Object oldValue;
    final NomViewModel.OnChangeListener listener;

    ChangeHandlerData(String propertyKey, String propertySubKey, Object initialValue, OnChangeListener changeListener) {
      key = propertyKey;
      subkey = propertySubKey;
      oldValue = initialValue;
      listener = changeListener;
    }

    synchronized void notifyChanged() {
      listener.onChange();
    }
  }


  @Override
  public synchronized void restart(Object handlerGroup) {
    int key = handlerGroup.hashCode();
    KeyHandlerGroup keyHandlerGroup = this.handlerGroups.get(key);
    if (keyHandlerGroup != null) {
      if (!keyHandlerGroup.active) {
        keyHandlerGroup.active = true;
        // start receiving update notifications
        NomDataStore.registerUserPropsListener(this, userId);
        registered++;
        updateData();
      }
    }
  }


  @Override
  public synchronized void stop(Object handlerGroup) {
    int key = handlerGroup.hashCode();
    KeyHandlerGroup keyHandlerGroup = this.handlerGroups.get(key);
    if (keyHandlerGroup != null) {
      if (keyHandlerGroup.active) {
        keyHandlerGroup.active = false;
        // stop receiving update notifications
        registered--;
        // Only active groups decrement, so the listener is removed when the last active group
        // stops.
        if (registered <= 0) {
          NomDataStore.unregisterUserPropsListener(this, userId);
        }
      }
    }
  }


  @Override
  public synchronized void resetChangeHandlers(Object handlerGroup) {
    // Stopping first keeps registered correct before the group is discarded.
    stop(handlerGroup);
    int key = handlerGroup.hashCode();
    this.handlerGroups.remove(key);
  }


  @Override
  public synchronized void resetAllChangeHandlers() {
    // Unregisters unconditionally and zeroes the count, since every group is dropped together.
    NomDataStore.unregisterUserPropsListener(this, userId);
    this.registered = 0;
    this.handlerGroups.clear();
  }

}

/*
 * Holds a store-less JSON record edited in memory. The updateObject overloads write one key and
 * return its previous value converted to the overload's type, or null when the key was absent.
 * Edits do not notify anyone by themselves: notifyUpdate runs the base refresh, which reconciles
 * cached children and fires handlers.
 */
package com.telsatia.viewmodel;

import org.json.JSONException;
import org.json.JSONObject;

abstract class LocalViewModel extends JSONViewModel {
    public LocalViewModel() {
        super(new JSONObject(), null);
    }

    /**
     * The previous value is converted by optInt, so a stored 2.7 comes back as 2 and unreadable
     * text as 0. If put throws, the key is removed rather than left holding the old value.
     */
    public Integer updateObject(String key, int data) {
        Integer oldData = null;
        try {
            if (object.has(key)) {
                oldData = object.optInt(key);
            }
            object.put(key, data);
        } catch (JSONException e) {
            object.remove(key);
        }
        return oldData;
    }

    public Boolean updateObject(String key, boolean data) {
        Boolean oldData = null;
        try {
            if (object.has(key)) {
                oldData = object.optBoolean(key);
            }
            object.put(key, data);
        } catch (JSONException e) {
            object.remove(key);
        }
        return oldData;
    }

    public String updateObject(String key, String data) {
        String oldData = null;
        try {
            if (object.has(key)) {
                oldData = object.optString(key);
            }
            object.put(key, data);
        } catch (JSONException e) {
            object.remove(key);
        }
        return oldData;
    }

    /**
     * optDouble gives NaN for a previous value that is not numeric.
     */
    public Double updateObject(String key, double data) {
        Double oldData = null;
        try {
            if (object.has(key)) {
                oldData = object.optDouble(key);
            }
            object.put(key, data);
        } catch (JSONException e) {
            object.remove(key);
        }
        return oldData;
    }

    public void removeObject(String key) {
        object.remove(key);
    }

    /**
     * Passing true fires every active change handler; passing false fires only those whose value
     * differs from what they last saw.
     */
    public void notifyUpdate(boolean all) {
        this.notifyAllActive = all;
        updateData();
    }
}

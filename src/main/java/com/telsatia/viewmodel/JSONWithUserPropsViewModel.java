/*
 * Adds tracking of the user-props models that a JSONViewModel forwards its handler-group lifecycle
 * to. The models are held as weak keys, so an entry disappears once nothing else references the
 * model; the base class skips null entries while iterating them.
 */
package com.telsatia.viewmodel;

import com.telsatia.service.NomStore;

import java.util.Set;
import java.util.WeakHashMap;

import org.json.JSONObject;

public abstract class JSONWithUserPropsViewModel extends JSONViewModel implements NomViewModel.UserPropsContainer {
    private final WeakHashMap<JSONUserPropsViewModel,Boolean> userProps;

    JSONWithUserPropsViewModel(JSONObject data, NomStore store) {
        super(data, store);
        userProps = new WeakHashMap<>();
    }

    JSONWithUserPropsViewModel(int id, NomStore store) {
        super(id, store);
        userProps = new WeakHashMap<>();
    }

    /**
     * Records the current user's props model so later restart, stop and reset calls reach it, then
     * returns this record's group for handlerGroup, creating it inactive when absent.
     */
    protected Object getUserGroup(CurrentUserViewModel userModel, Object handlerGroup) {
        JSONUserPropsViewModel model = userModel.getProperties();
        userProps.put(model, true);
        return getOrCreateHandlerGroup(handlerGroup);
    }

    @Override
    public Set<JSONUserPropsViewModel> getUserPropsViewModels() {
        // Returns a live view of the map's keys.
        return userProps.keySet();
    }

}

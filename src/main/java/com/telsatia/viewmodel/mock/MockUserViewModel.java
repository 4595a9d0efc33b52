/*
 * Wraps a user JSON for the mock onboarding story. updateData refreshes the cache and notifies
 * change handlers, and on the first load it notifies all of them for one round.
 */
package com.telsatia.viewmodel.mock;

import com.telsatia.viewmodel.UserViewModel;

import org.json.JSONObject;

public class MockUserViewModel extends UserViewModel {
    public MockUserViewModel(JSONObject jsonUser) {
        super(jsonUser);
    }

    @Override
    public void updateData() {
        boolean firstTime = !isLoaded();
        updateCache();
        if (isLoaded()) {
            notifyFirstLoad();
            notifyAllActive = (notifyAllActive || firstTime);
        }
        notifyChangeHandlers();
        notifyAllActive = false;
    }
}
